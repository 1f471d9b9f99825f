/*
 * Checks the favourites screen end to end. An article opened from the main tab is added with its
 * to_favs button and then again through FavoritesManager. The drawer's FAVORITES entry lists it
 * once, a tap reopens it, and a sideways swipe on its row asks for confirmation and deletes it.
 * touch() feeds the raw MotionEvents that a finger would give.
 */
package com.solnonix.primamedia.app;

import static com.solnonix.primamedia.app.ArticleTest.tap;
import static com.solnonix.primamedia.app.ArticleTest.text;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.FavoritesManager;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class FavoritesTest extends AppTest {

    @Test
    public void listsOpensAndDeletesBySwipe() throws Exception {
        startInRegion();
        ListView main = tabList(0);
        row(main, 2);
        tap(main, "Болельщики");
        await(() -> text(list(), "Клуб организует") != null);
        activity.findViewById(R.id.to_favs).performClick();
        // Added a second time, it stays one row.
        FavoritesManager.addToFavorites(activity, DataManager.getNews(activity, "2506"));

        tapDrawer(DMenuItem.FAVORITES.ordinal());
        ListView favs = list();
        // News 2506 was added twice, yet exactly one row is shown.
        assertEquals(1, favs.getChildCount());
        assertNotNull(text(favs.getChildAt(0), "Болельщики"));

        // Equal x for down and up makes a plain tap, which opens the article.
        touch(favs.getChildAt(0), 10, 10);
        await(() -> text(list(), "Клуб организует") != null);
        activity.findViewById(R.id.back).performClick();
        idle(500);

        // Moving from x 10 to 250 is the swipe; it raises a confirm dialog, and its positive
        // button removes the entry from both the list and FavoritesManager.
        touch(list().getChildAt(0), 10, 250);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, list().getCount());
        assertFalse(FavoritesManager.isInFavorites(activity, "2506"));
    }

    /** A finger down at fromX that moves sideways to toX and lifts there. */
    private static void touch(View row, float fromX, float toX) throws Exception {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        // The events carry times 0, 5 and 10 ms; the move is skipped when toX equals fromX, so the
        // row sees a tap rather than a drag.
        if (toX != fromX) row.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, toX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
        idle(300);
    }
}
