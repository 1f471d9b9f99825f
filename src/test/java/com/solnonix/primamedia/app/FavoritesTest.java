package com.solnonix.primamedia.app;

import static com.solnonix.primamedia.app.ArticleTest.list;
import static com.solnonix.primamedia.app.ArticleTest.tap;
import static com.solnonix.primamedia.app.ArticleTest.text;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.FavoritesManager;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class FavoritesTest extends AppTest {

    @Test
    public void listsOpensAndDeletesBySwipe() throws Exception {
        freshFavorites();
        startInRegion();
        tap((ListView) activity.findViewById(android.R.id.list), "Болельщики");
        await(() -> text(list(activity), "Клуб организует") != null);
        activity.findViewById(R.id.to_favs).performClick();
        // Added a second time, it stays one row.
        FavoritesManager.addToFavorites(activity, DataManager.getNews(activity, "2506"));

        drawer(activity, DMenuItem.FAVORITES);
        ListView favs = list(activity);
        assertEquals(1, favs.getChildCount());
        assertNotNull(text(favs.getChildAt(0), "Болельщики"));

        touch(favs.getChildAt(0), 10, 10);
        await(() -> text(list(activity), "Клуб организует") != null);
        activity.findViewById(R.id.back).performClick();
        idle(500);

        touch(list(activity).getChildAt(0), 10, 250);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, list(activity).getCount());
        assertFalse(FavoritesManager.isInFavorites(activity, "2506"));
    }

    /** The favourites database helper outlives a device; each device gets its own. */
    static void freshFavorites() throws Exception {
        Field helper = FavoritesManager.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Taps the drawer row of section. */
    static void drawer(MainActivity activity, DMenuItem section) throws Exception {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(section.ordinal()), section.ordinal(), section.ordinal());
        idle(500);
    }

    /** The screen on top. */
    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A finger down at fromX that moves sideways to toX and lifts there. */
    private static void touch(View row, float fromX, float toX) throws Exception {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        if (toX != fromX) row.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, toX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
        idle(300);
    }
}
