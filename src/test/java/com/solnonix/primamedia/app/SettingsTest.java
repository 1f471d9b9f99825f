/*
 * Walks through the settings list opened from the drawer, tapping rows by position and checking
 * where each effect lands: the stored text size and on-enter update flag in SettingsManager, the
 * drawer's rubric rows, DataManager's updating state, and the window's not-touchable flag around
 * the help dialog.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    @Test
    public void changesTextSizeRubricsOfflineUpdateAndHelp() throws Exception {
        startInRegion();
        ListView settings = settings();
        settings.findViewById(R.id.large_size).performClick();
        assertEquals(2, SettingsManager.getTextSize(activity));

        // Row 1 opens the rubric chooser; ticking position 2 and confirming leaves the drawer with
        // two rows beyond the DMenuItem entries, the last titled Экономика.
        tap(settings, 1);
        AlertDialog rubrics = (AlertDialog) ShadowDialog.getLatestDialog();
        rubrics.getListView().performItemClick(null, 2, 2);
        rubrics.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(DMenuItem.values().length + 2, drawer.getCount());
        assertEquals("Экономика", drawer.getItemAtPosition(drawer.getCount() - 1));

        // Row 2 toggles an update, so the first tap starts one and the second stops it.
        tap(settings, 2);
        assertTrue(DataManager.isUpdating());
        tap(settings, 2);
        assertFalse(DataManager.isUpdating());
        tap(settings, 3);
        assertFalse(SettingsManager.getOnEnterUpdateEnabled(activity));

        // Navigation help on: the window ignores touches until the help shows; off: it takes them.
        tap(settings, 4);
        assertTrue(untouchable());
        // Polls until the help_dialog fragment exists, its dialog is showing and the flag is
        // cleared.
        await(() -> {
            DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("help_dialog");
            return help != null && help.getDialog().isShowing() && !untouchable();
        });
        // Help is switched on explicitly and the list reopened through the drawer, so this tap of
        // row 4 must turn help off and leave the window touchable.
        SettingsManager.setNavigationHelpEnabled(activity, true);
        tap(settings(), 4);
        assertFalse(SettingsManager.getNavigationHelpEnabled(activity));
        assertFalse(untouchable());
    }

    private ListView settings() throws Exception {
        return (ListView) tapDrawer(DMenuItem.SETTINGS.ordinal()).getView();
    }

    /**
     * The clicked view is the child at the same index, so position must be among the rows laid
     * out.
     */
    private static void tap(ListView list, int position) throws Exception {
        list.performItemClick(list.getChildAt(position), position, position);
        idle(300);
    }

    private boolean untouchable() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }
}
