package com.solnonix.primamedia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobilein.pm.R;

import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.FavoritesManager;
import com.solnonix.primamedia.app.fragment.NewsSectionsFragment;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.util.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import portal.PortalServer;
import portal.StartApp;

/**
 * Each test runs on a new device (StartApp.device: the stand-in portal, location permissions and a
 * network location inside the first region) with the app's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected PortalServer portal;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void newDevice() throws Exception {
        resetStatics(DataManager.class, "regionId", "didLoadRegionsData", "regions", "regionData", "updater");
        resetStatics(LocalBroadcastManager.class, "mInstance");
        resetStatics(FavoritesManager.class, "dbHelper");
        // Its decoding thread's looper ends with the test that started it.
        resetStatics(ImageLoader.class, "mHandler");
        portal = StartApp.device(43.1, 131.9);
        // The help overlay has its own test; elsewhere it would cover the screen.
        SettingsManager.setNavigationHelpEnabled(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void stopDevice() {
        if (controller != null) {
            DataManager.stopAllDataUpdating(activity);
            controller.pause().stop().destroy();
        }
        portal.stop();
    }

    /** Sets the named static fields back to null or false. */
    private static void resetStatics(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** Starts MainActivity as Android does. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Starts the app and, as a new user does, accepts the located region with Done. */
    protected MainActivity startInRegion() throws Exception {
        start();
        regionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> DataManager.getRegionTitle(activity) != null && activity.findViewById(android.R.id.list) != null);
        idle(300);
        return activity;
    }

    /** Waits for the single-choice region dialog. */
    protected AlertDialog regionDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a drawer row, as the user does, and gives the screen then on top. */
    protected Fragment tapDrawer(int position) throws Exception {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        shadowOf(drawer).performItemClick(position);
        idle(500);
        return top();
    }

    /** The screen on top. */
    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list of the screen on top. */
    protected ListView list() {
        return (ListView) top().getView().findViewById(android.R.id.list);
    }

    /** Selects a section tab, as a tap on it does, and gives that page's list. */
    protected ListView tabList(int tab) throws Exception {
        View sections = top().getView();
        ((TabHost) sections.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        idle(100);
        ViewPager pager = sections.findViewById(R.id.pager);
        return ((NewsSectionsFragment.SectionsPagerAdapter) pager.getAdapter()).getCachedFragment(tab)
                .getView().findViewById(android.R.id.list);
    }

    /** Scrolls the list to a row and gives its view. */
    protected static View row(ListView list, int position) throws Exception {
        list.setSelection(position);
        idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The text of the region title in the toolbar. */
    protected String toolbarTitle() {
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                return String.valueOf(((TextView) toolbar.getChildAt(i)).getText());
            }
        }
        return null;
    }

    /** Runs the main looper until done is true; fails after 20 s. */
    protected static void await(Callable<Boolean> done) throws Exception {
        assertTrue("timed out", StartApp.runUntil(done, 20000));
    }

    /** Runs the main looper for a while (ms), for what the app posts with a delay. */
    protected static void idle(long millis) throws Exception {
        StartApp.runUntil(() -> false, millis);
    }
}
