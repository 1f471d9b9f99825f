package com.solnonix.primamedia.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobilein.pm.R;

/**
 * A header and one text on what the app does, both from the layout.
 */
public class AboutFragment extends BaseFragment {

    public AboutFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
