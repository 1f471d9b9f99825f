/*
 * Drives the article screen from the region's news list: the video link, other news of the rubric
 * and of the story, body text size, the comments count in the menu, comments, open-in-site and
 * share actions, the favorites star, and where links lead. The helpers find list rows and
 * TextViews by the start of their text and tap a TextView at the screen position of a given
 * substring, so link spans receive a real touch. A third test feeds several CommCount values to
 * the menu directly.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.FavoritesManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.News;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A tall screen lays out every row; native graphics place the text for taps on links. */
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleTest extends AppTest {

    /**
     * Appending "6" gives the page of news 2506, the id the favorites checks use.
     */
    static final String URL = "http://east.example/news/a/b/250";

    @Test
    public void showsTheArticleItsActionsLinksAndOtherNews() throws Exception {
        // The body text check further down expects 24 sp for this setting.
        SettingsManager.setTextSize(RuntimeEnvironment.getApplication(), 2); // large
        Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("http://video.example/watch/2505"));
        // Registers a resolver for the video intent, so the package manager finds an activity for
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(video, new ResolveInfo());
        startInRegion();
        tap(list(), "Мэр ответил");
        // Waits until the rubric's other news block has loaded before tapping inside the article.
        await(() -> text(list(), "Другие новости рубрики") != null);
        click(text(list(), "Главной темой"), "СМОТРЕТЬ ВИДЕО");
        // The started intent carries the same URI as the registered video intent.
        assertEquals(video.getData(), next().getData());

        // Another news of the rubric opens in place.
        tap(list(), "Болельщики");
        await(() -> text(list(), "Другие новости сюжета") != null && text(list(), "Другие новости рубрики") != null);
        assertNotNull(text(list(), "14 декабря"));
        assertNotNull(text(list(), "Болельщики готовятся"));
        // applyDimension turns 24 sp into pixels on the test display, since getTextSize returns
        // pixels; the tolerance is 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, activity.getResources().getDisplayMetrics()),
                text(list(), "Клуб организует").getTextSize(), 0.01);

        assertEquals("Комментарии: 16", comments());
        menu().performIdentifierAction(R.id.action_comments, 0);
        // The comments action opens the article's site page with the "#comments" fragment
        // appended.
        assertEquals(URL + "6#comments", next().getDataString());
        menu().performIdentifierAction(R.id.action_open_in_site, 0);
        assertEquals(URL + "6", next().getDataString());
        text(list(), "Поделиться").performClick();
        // The started intent carries the share intent in EXTRA_INTENT, and its text must end with
        // the article URL.
        assertTrue(((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(URL + "6"));

        View star = activity.findViewById(R.id.to_favs);
        // A first click adds news 2506 to favorites and a second removes it.
        star.performClick();
        assertTrue(FavoritesManager.isInFavorites(activity, "2506"));
        star.performClick();
        assertFalse(FavoritesManager.isInFavorites(activity, "2506"));

        // A link to another site opens the browser, one to a news of the region's site the app.
        click(text(list(), "Клуб организует"), "сайте фан-клуба");
        assertEquals("http://example.org/fans", next().getDataString());
        click(text(list(), "Клуб организует"), "команда одержала");
        await(() -> text(list(), "Хоккейный клуб") != null);
        // A link to a news of the region's site opens inside the app, so no activity starts and
        // the menu shows the linked news's count.
        assertNull(next());
        assertEquals("Комментарии: 18", comments());
    }

    @Test
    public void contentEndingWithTheVideoMarkerEndsWithTheLink() throws Exception {
        Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("http://video.example/watch/7705"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(video, new ResolveInfo());
        // Setting the region before start skips the region dialog, so the test waits for the list
        // itself.
        DataManager.setRegion(RuntimeEnvironment.getApplication(), "77");
        start();
        await(() -> DataManager.getRegionTitle(activity) != null && activity.findViewById(android.R.id.list) != null);
        idle(300);
        tap(list(), "Директор музея");
        await(() -> text(list(), "Выставка откроется") != null);
        click(text(list(), "Выставка откроется"), "СМОТРЕТЬ ВИДЕО");
        assertEquals(video.getData(), next().getData());
    }

    @Test
    public void menuShowsAPositiveCommentsCountOnly() throws Exception {
        start();
        // Each pair is a CommCount JSON value and the expected title: " 12 " shows 12, while null
        // and "0" show no number.
        for (String[] c : new String[][] {{"\" 12 \"", "Комментарии: 12"}, {"null", "Комментарии"}, {"\"0\"", "Комментарии"}}) {
            activity.setCurrentNews(new Gson().fromJson("{\"id\":\"1\",\"CommCount\":" + c[0] + "}", News.class));
            idle(100);
            assertEquals(c[1], comments());
        }
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String comments() {
        return menu().findItem(R.id.action_comments).getTitle().toString();
    }

    private Intent next() {
        // getNextStartedActivity consumes the intent and returns null when nothing has started
        // since the previous call.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the list row showing a text that starts with start. */
    static void tap(ListView list, String start) throws Exception {
        // Only rows currently laid out are searched; the position adds the first visible position
        // to the child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), start) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                idle(300);
                return;
            }
        }
        fail("no row " + start);
    }

    /** The TextView under view whose text starts with start. */
    static TextView text(View view, String start) {
        // Depth-first search that returns the first match in child order; text matches by prefix.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps, as a finger does, the part of the text that starts with start. */
    private static void click(TextView view, String start) throws Exception {
        // Adding 1 takes the x of the boundary after the substring's first character, so the tap
        // lands inside the span and not on its left edge, which borders the previous character.
        int offset = view.getText().toString().indexOf(start) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        // Vertical middle of the line; the total paddings move layout coordinates into view
        // coordinates.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN at 0 ms and UP at 10 ms make a short tap, and a link acts on the UP event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
