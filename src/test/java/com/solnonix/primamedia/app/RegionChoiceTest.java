/*
 * Tests the region choice at launch, driven by the shadow LocationManager. A last known location
 * outside every region leaves the list unchecked, and no location at all brings a locating
 * ProgressDialog. A later fix closes that dialog and checks its region, and leaving while locating
 * removes the update listeners. Picking a row stores region_id and shows a progress dialog until
 * the region's title appears, while cancelling the choice finishes the activity. shows() finds
 * visible text anywhere in a dialog's view tree.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 1: the located region, the choice by tapping, the locating wait, cancelling, a failed download. */
public class RegionChoiceTest extends AppTest {

    private static ShadowLocationManager locationManager() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static void lastKnownLocation(Location location) {
        // Only the network provider is set; null means no last known fix.
        locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Waits for the dialog that waits for a fix. */
    private ProgressDialog locating() throws Exception {
        // The latest dialog must also show the locating text, so an unrelated ProgressDialog does
        // not satisfy the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.locating)));
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search: true for a shown TextView whose text equals text exactly; otherwise the
     * children of a ViewGroup are searched in order, and any other view gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void outsideEveryRegionNothingIsCheckedAndATapPicksTheRegion() throws Exception {
        Location far = new Location(LocationManager.NETWORK_PROVIDER);
        // Latitude 10, longitude 10 lies outside both regions, so nothing is checked.
        far.setLatitude(10);
        far.setLongitude(10);
        lastKnownLocation(far);
        start();
        AlertDialog dialog = regionDialog();
        ListView list = dialog.getListView();
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        // With nothing checked, the dialog offers no visible confirm button, and a tap alone picks
        // the region.
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("west.example", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertFalse(dialog.isShowing());
        // Row 1, west.example, has region_id 77, stored in DataManager's PM_DATA preferences.
        assertEquals("77", activity.getSharedPreferences(DataManager.class.getName() + ".PM_DATA", 0)
                .getString("region_id", null));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> "west.example".equals(toolbarTitle()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutLocationItWaitsAndCancellingTheChoiceClosesTheApp() throws Exception {
        lastKnownLocation(null);
        start();
        ProgressDialog locating = locating();
        assertTrue(locating.isShowing());
        assertEquals(activity.getString(R.string.set_region_manually),
                locating.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        locating.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog dialog = regionDialog();
        assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
        assertFalse(activity.isFinishing());
        // Cancelling without a choice closes the app.
        dialog.cancel();
        await(activity::isFinishing);
    }

    @Test
    public void aFixWhileLocatingClosesTheWaitAndChecksItsRegion() throws Exception {
        lastKnownLocation(null);
        start();
        ProgressDialog locating = locating();
        Location east = new Location(LocationManager.NETWORK_PROVIDER);
        // 43.1, 131.9 lies in the first region, row 0.
        east.setLatitude(43.1);
        east.setLongitude(131.9);
        locationManager().simulateLocation(east);
        assertEquals(0, regionDialog().getListView().getCheckedItemPosition());
        assertFalse(locating.isShowing());
    }

    @Test
    public void leavingWhileLocatingStopsTheUpdates() throws Exception {
        lastKnownLocation(null);
        start();
        locating();
        // Location updates are requested while locating.
        assertFalse(locationManager().getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    /** A configuration change that the activity handles itself (no restart) keeps its receiver. */
    @Test
    public void afterAHandledConfigurationChangeTheRegionCanStillBeChosen() throws Exception {
        startInRegion();
        // Called directly, so the activity stays alive, as it does when it handles the change
        // itself.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        tapDrawer(DMenuItem.REGION.ordinal());
        // Row 0, the region in use, is checked.
        assertEquals(0, regionDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void aRegionThePortalDoesNotKnowShowsTheFailedDownload() throws Exception {
        // The portal answers 404 for region 99, so the news download fails.
        DataManager.setRegion(RuntimeEnvironment.getApplication(), "99");
        start();
        String failed = activity.getString(R.string.failed_to_download_news);
        await(() -> shows(activity.getWindow().getDecorView(), failed));
        // No region name is known, so the title stays empty.
        assertEquals("", toolbarTitle());
    }
}
