package com.solnonix.primamedia.app.fragment;

import android.support.v4.app.Fragment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Base of every screen. Knows whether it has been destroyed, and leaves without an animation once
 * MainActivity.clearFragmentsStack has set the "null_anim" argument.
 */
public class BaseFragment extends Fragment {

    private boolean destroyed;

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (getArguments() != null && getArguments().getBoolean("null_anim")) {
            Animation none = new AlphaAnimation(1, 1);
            none.setDuration(0);
            return none;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
