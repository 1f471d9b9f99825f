package com.solnonix.primamedia.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobilein.pm.R;

/**
 * A header and one text on who made the app, both from the layout.
 */
public class AboutDevFragment extends BaseFragment {

    public AboutDevFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_dev, container, false);
    }
}
