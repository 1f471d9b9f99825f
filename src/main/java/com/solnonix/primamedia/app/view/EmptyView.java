/*
 * Placeholder for missing content. It either shows a progress bar with a please-wait title, or
 * hides the bar and shows a given message. Both methods use children found in onFinishInflate, so
 * they must not be called before inflation finishes.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobilein.pm.R;

public class EmptyView extends LinearLayout {


    ProgressBar mProgressBar;
    TextView mTitle;

    public EmptyView(Context context) {
        super(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgress() {
        mProgressBar.setVisibility(VISIBLE);
        mTitle.setText(R.string.please_wait);
    }

    public void showMessage(int stringId) {
        mProgressBar.setVisibility(GONE);
        mTitle.setText(stringId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must supply children with the platform progress and title ids.
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mTitle = (TextView) findViewById(android.R.id.title);
    }
}
