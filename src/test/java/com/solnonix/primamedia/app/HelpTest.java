/*
 * Checks the navigation help overlay. With help enabled in SettingsManager, it appears as a
 * DialogFragment tagged help_dialog once the main list loads, and a tap on its window dismisses
 * it. Opening the main section again from the drawer does not bring it back.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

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
        // Lets 1100 ms of scheduled work run before the tap is sent.
        idle(1100);
        // A tap, as a finger gives it, on the overlay's window.
        View window = help().getDialog().getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(300);
        assertNull(help());
        tapDrawer(DMenuItem.MAIN.ordinal());
        idle(1500);
        assertNull(help());
    }

    /**
     * Gives null once the dialog fragment is no longer in the manager.
     */
    private DialogFragment help() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("help_dialog");
    }
}
