/*
 * Starts MainActivity and checks its base layout, then confirms that the region dialog preselects
 * its first entry and that accepting it puts that region's title, east.example, in the toolbar.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;

import com.mobilein.pm.R;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startsWithToolbarAndDrawer() {
        start();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
    }

    @Test
    public void offersTheLocatedRegionAndShowsItsTitle() throws Exception {
        start();
        AlertDialog dialog = regionDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "east.example".equals(toolbarTitle()));
    }
}
