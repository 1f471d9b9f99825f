/*
 * Opens the About and About the developer screens from the drawer, checks each screen's header and
 * text against string resources, then opens Main and checks that the back stack is empty.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.fragment.AboutDevFragment;
import com.solnonix.primamedia.app.fragment.AboutFragment;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;
import com.solnonix.primamedia.app.fragment.NewsSectionsFragment;

import org.junit.Test;

/** Job 13: the About and About the developer screens, opened from the drawer. */
public class AboutTest extends AppTest {

    /**
     * Reads the header_title and text views of the screen's view and checks that the view is
     * actually shown.
     */
    private void assertShows(Fragment screen, int title, int text) {
        assertEquals(activity.getString(title), ((TextView) screen.getView().findViewById(R.id.header_title)).getText().toString());
        assertEquals(activity.getString(text), ((TextView) screen.getView().findViewById(R.id.text)).getText().toString());
        assertTrue(screen.getView().isShown());
    }

    @Test
    public void aboutScreensOpenFromTheDrawerAndMainClearsThem() throws Exception {
        startInRegion();
        // Drawer rows follow DMenuItem order, so a section's ordinal is its row position.
        Fragment about = tapDrawer(DMenuItem.ABOUT.ordinal());
        assertTrue(about instanceof AboutFragment);
        assertShows(about, R.string.about_title, R.string.about_text);
        Fragment dev = tapDrawer(DMenuItem.ABOUT_DEV.ordinal());
        assertTrue(dev instanceof AboutDevFragment);
        assertShows(dev, R.string.about_dev_title, R.string.about_dev_text);
        assertTrue(tapDrawer(DMenuItem.MAIN.ordinal()) instanceof NewsSectionsFragment);
        // A count of zero shows that opening Main left neither About screen on the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
