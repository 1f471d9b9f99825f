/*
 * Drives the activity's navigation drawer through AppTest's helpers. drawer() reads the ListView
 * behind the navigation_drawer fragment, and rows() compares its items, in order, with the
 * expected labels. concat() builds those labels as the nine menu sections followed by the region's
 * rubrics. One test taps a rubric, then switches a rubric off in settings and checks that the
 * drawer rebuilds without it; the other checks the mail Intent started from the drawer.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;
import com.solnonix.primamedia.app.fragment.NewsSectionsFragment;
import com.solnonix.primamedia.app.fragment.SettingsFragment;

import org.junit.Test;

/** Job 2, the drawer, and job 14, send mail. */
public class DrawerTest extends AppTest {

    private ListView drawer() {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /**
     * Reads every item of the adapter, not only the visible children, and casts each one to
     * String, so each drawer item must be its label text.
     */
    private void rows(String... expected) {
        ListView list = drawer();
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = (String) list.getItemAtPosition(i);
        assertArrayEquals(expected, rows);
    }

    @Test
    public void listsSectionsAndRubricsAndOpensTheirTabs() throws Exception {
        startInRegion();
        assertEquals("east.example", toolbarTitle());
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(main instanceof NewsSectionsFragment);
        // The nine labels follow the order of ids, which the assertions treat as the drawer's
        // order before the rubrics.
        String[] sections = new String[9];
        int[] ids = {R.string.nav_main, R.string.nav_region, R.string.nav_subjects, R.string.nav_photo,
                R.string.nav_favorites, R.string.nav_settings, R.string.nav_about, R.string.nav_about_dev,
                R.string.nav_send_mail};
        for (int i = 0; i < 9; i++) sections[i] = activity.getString(ids[i]);
        rows(concat(sections, "Общество", "Экономика", "Спорт"));

        // The nine section rows sit at positions 0-8, so the rubrics are at 9, 10 and 11, and
        // position 10 is Экономика; tapping it keeps the same main fragment and moves its TabHost
        // to tab 4.
        assertSame(main, tapDrawer(10));
        assertEquals(4, ((TabHost) main.getView().findViewById(android.R.id.tabhost)).getCurrentTab());

        // Settings: the rubrics dialog, Общество switched off, Done.
        Fragment settings = tapDrawer(DMenuItem.SETTINGS.ordinal());
        assertTrue(settings instanceof SettingsFragment);
        // Row 1 of the settings list opens the rubrics dialog.
        shadowOf((ListView) settings.getView()).performItemClick(1);
        AlertDialog rubrics = regionDialog(); // the latest list dialog
        shadowOf(rubrics.getListView()).performItemClick(0);
        rubrics.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the drawer rebuild before its rows are read.
        idle(100);
        rows(concat(sections, "Экономика", "Спорт"));
    }

    @Test
    public void sendMailOffersAMailToTheRegion() throws Exception {
        startInRegion();
        tapDrawer(DMenuItem.SEND_MAIL.ordinal());
        // The mail goes through a chooser, so the ACTION_SENDTO Intent with the region's mailto
        // address is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@east.example", mail.getDataString());
    }

    private static String[] concat(String[] a, String... b) {
        // copyOf pads a with nulls up to the full length, then arraycopy fills those slots; for 9
        // sections and 3 rubrics, b lands at indexes 9 to 11 of a 12-item array.
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
