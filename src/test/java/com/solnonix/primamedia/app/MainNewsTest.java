/*
 * Exercises the main news tab reached through startInRegion and tabList(0). The banner, chat and
 * photo-strip rows start the browser or the gallery, a pull reloads the list with a new adapter, a
 * news row opens an article, and the rows come in a fixed order. pull() calls the
 * SwipeRefreshLayout's refresh listener directly, field() reads private fields by reflection, and
 * browsed() takes the next started ACTION_VIEW Intent.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.GalleryActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.Banner;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.fragment.NewsContentFragment;
import com.solnonix.primamedia.app.view.MainNewsPhotoGalleryView;
import com.solnonix.primamedia.app.view.NewsListItemView;
import com.solnonix.primamedia.app.view.TkImageView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainNewsTest extends AppTest {

    @Test
    public void rowsOpenArticleGalleryAndBrowserAndPullReloads() throws Exception {
        ListView list = mainList();
        // Row 4 is the banner: MAIN is at 0 and three common news fill 1-3.
        TkImageView banner = (TkImageView) row(list, 4);
        banner.performClick();
        String shown = null;
        // The row shows one of several banners, so the expected URL is found by matching its
        // private url field against each banner's Image.
        for (Banner b : DataManager.getBanners(activity)) {
            if (b.Image.equals(field(banner, TkImageView.class, "url"))) shown = b.Url;
        }
        assertEquals(shown, browsed());
        // Row 12 is the last row, the chat item, and it opens the chat page in the browser.
        list.performItemClick(row(list, 12), 12, 0);
        assertEquals(DataManager.getChat(activity).url, browsed());

        ViewPager strip = ((MainNewsPhotoGalleryView) row(list, 8)).getViewPager();
        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(DataManager.getPhotoNews(activity).get(0).id, gallery.getStringExtra("news"));

        ListAdapter before = list.getAdapter();
        SwipeRefreshLayout swipe = pull(list);
        // A reload sets a new adapter, so the wait needs both a different adapter and the spinner
        // stopped.
        await(() -> list.getAdapter() != before && !swipe.isRefreshing());

        list.performItemClick(row(list, 1), 1, 0);
        // Articles open as a NewsContentFragment under the tag dstack.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("dstack") instanceof NewsContentFragment);
    }

    /** A request that gets no answer is reported as failed, so the spinner stops. */
    @Test
    public void pullWithThePortalStoppedStopsTheSpinner() throws Exception {
        ListView list = mainList();
        portal.stop();
        SwipeRefreshLayout swipe = pull(list);
        await(() -> !swipe.isRefreshing());
    }

    /** MainFragment.ContentAdapter.fillItems: MAIN, common 0-2, BANNER, 3-5, PHOTO, 6-9, SUBJECTS, CHAT. */
    @Test
    public void rowsComeInTheirFixedOrder() throws Exception {
        ListView list = mainList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each view with no convertView reads every row, not only those laid out on
            // screen.
            View v = list.getAdapter().getView(i, null, list);
            rows.add(v instanceof NewsListItemView ? ((TextView) v.findViewById(R.id.title)).getText().toString()
                    : v.getClass().getSimpleName());
        }
        List<String> c = new ArrayList<>();
        for (News n : DataManager.getCommonNews(activity)) c.add(n.Title);
        // The expected list holds 13 rows with common news 0 to 7, so the banner is at 4, the
        // photo strip at 8 and the chat at 12, the positions used by the first test.
        assertEquals(Arrays.asList("MainNewsView", c.get(0), c.get(1), c.get(2), "TkImageView", c.get(3), c.get(4), c.get(5),
                "MainNewsPhotoGalleryView", c.get(6), c.get(7), "MainSubjectsView", "ChatItemView"), rows);
    }

    private ListView mainList() throws Exception {
        startInRegion();
        return tabList(0);
    }

    /** Pulls the list down, as the user does, and gives its SwipeRefreshLayout. */
    private static SwipeRefreshLayout pull(ListView list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
        return swipe;
    }

    /** The URL that the started ACTION_VIEW Intent opens. */
    private String browsed() {
        // Each call consumes the next started Intent, so calls must follow the order in which
        // activities were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static Object field(Object o, Class<?> type, String name) throws Exception {
        // getDeclaredField looks only in the given class, so type must be the class that declares
        // the field, such as SwipeRefreshLayout for mListener.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
