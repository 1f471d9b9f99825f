package com.solnonix.primamedia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the located region, the choice by tapping, the locating wait, cancelling, a failed download. */
public class RegionChoiceTest extends AppTest {

    private static void lastKnownLocation(Location location) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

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
        far.setLatitude(10);
        far.setLongitude(10);
        lastKnownLocation(far);
        start();
        AlertDialog dialog = regionDialog();
        ListView list = dialog.getListView();
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("west.example", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertFalse(dialog.isShowing());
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
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.locating)));
        ProgressDialog locating = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(locating.isShowing());
        assertEquals(activity.getString(R.string.set_region_manually),
                locating.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        locating.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog dialog = regionDialog();
        assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
        assertFalse(activity.isFinishing());
        dialog.cancel();
        await(activity::isFinishing);
    }

    @Test
    public void aRegionThePortalDoesNotKnowShowsTheFailedDownload() throws Exception {
        DataManager.setRegion(RuntimeEnvironment.getApplication(), "99");
        start();
        String failed = activity.getString(R.string.failed_to_download_news);
        await(() -> shows(activity.getWindow().getDecorView(), failed));
        assertEquals("", toolbarTitle());
    }
}
