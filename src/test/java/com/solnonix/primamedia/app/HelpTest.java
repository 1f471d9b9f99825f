package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Config(shadows = {HelpTest.RealTabHost.class, HelpTest.RealTabSpec.class})
public class HelpTest extends AppTest {

    /** Robolectric's ShadowTabHost adds no tab views; the overlay points at the subjects tab. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    public void showsOnceWhenTheMainListFirstHasRows() throws Exception {
        SettingsManager.setNavigationHelpEnabled(RuntimeEnvironment.getApplication(), true);
        startInRegion();
        await(() -> help() != null && help().getDialog().isShowing());
        idle(1100);
        ((ViewGroup) help().getView()).getChildAt(0).performClick();
        idle(300);
        assertNull(help());
        tapDrawer(DMenuItem.MAIN.ordinal());
        idle(1500);
        assertNull(help());
    }

    private DialogFragment help() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("help_dialog");
    }
}
