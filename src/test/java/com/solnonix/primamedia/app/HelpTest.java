package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HelpTest extends AppTest {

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
