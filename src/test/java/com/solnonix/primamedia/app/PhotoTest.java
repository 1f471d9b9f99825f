/*
 * Covers the photo tab and GalleryActivity. tapFirstPhotoNews() gets the gallery Intent for the
 * first photo news, and the tests start the gallery with Robolectric. The gallery shows one page
 * per image and keeps the description and PagesIndicator on the current page. It reports the
 * position as its result, and its menu finishes it so that the main activity opens the article.
 * The other tests check that photo lists stay per region and that a recreated gallery still shows
 * its photo.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.GalleryActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.NewsImage;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment.DMenuItem;
import com.solnonix.primamedia.app.fragment.NewsContentFragment;
import com.solnonix.primamedia.app.view.PagesIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class PhotoTest extends AppTest {

    /** Starts in the located region and taps the first photo news: gives the Intent that opens the gallery. */
    private Intent tapFirstPhotoNews() throws Exception {
        startInRegion();
        ListView list = tabList(2);
        // The photo tab holds two rows once loaded.
        await(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The gallery is not launched here; the Intent is taken from the shadow and the caller
        // starts it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void galleryShowsPagesReportsTheLastAndOpensTheArticle() throws Exception {
        Intent intent = tapFirstPhotoNews();
        assertEquals(DataManager.moreForType(activity, DataManager.MoreType.photo, null, null).get(0).id,
                intent.getStringExtra("news"));

        // setup() takes the activity through create, start, resume and visible.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        TextView description = (TextView) gallery.findViewById(R.id.description);
        PagesIndicator indicator = (PagesIndicator) gallery.findViewById(R.id.pages_indicator);
        // The first photo news has three images, one page each.
        await(() -> pager.getAdapter().getCount() == 3);
        List<NewsImage> images = DataManager.getNews(gallery, intent.getStringExtra("news")).Images;
        assertEquals(images.get(0).Description, description.getText().toString());
        assertEquals(3, indicator.getPagesCount());

        pager.setCurrentItem(2); // where two swipes end
        idle(100);
        assertEquals(images.get(2).Description, description.getText().toString());
        assertEquals(2, indicator.getCurrentPage());
        ShadowActivity shadow = shadowOf(gallery);
        // The result carries the current page as position and is set before the gallery finishes.
        assertEquals(2, shadow.getResultIntent().getIntExtra("position", -1));

        shadow.clickMenuItem(R.id.action_open_news);
        assertTrue(gallery.isFinishing());
        // The gallery's result is passed to the main activity by hand, together with the opening
        // Intent, since the two activities here are built separately.
        shadowOf(activity).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("dstack") instanceof NewsContentFragment);
    }

    /** Each region keeps its own photo list: offline, the other region's photos are not shown. */
    @Test
    public void anotherRegionDoesNotShowTheFirstRegionsPhotos() throws Exception {
        startInRegion();
        ListView east = tabList(2);
        await(() -> east.getChildCount() == 2);
        tapDrawer(DMenuItem.REGION.ordinal());
        // Item 1 of the region dialog is west.example.
        shadowOf(regionDialog().getListView()).performItemClick(1);
        // The wait also needs the list view, so the new region's screen exists before the portal
        // stops.
        await(() -> "west.example".equals(toolbarTitle()) && activity.findViewById(android.R.id.list) != null);
        portal.stop();
        ListView west = tabList(2);
        String failed = activity.getString(R.string.failed_to_download_photos);
        // top() is the fragment in front; its failed message must be both present and shown.
        await(() -> ArticleTest.text(top().getView(), failed) != null && ArticleTest.text(top().getView(), failed).isShown());
        assertEquals(0, west.getCount());
    }

    /** After a rotation the pager restores its pages: each shows its photo and a tap toggles the bars. */
    @Test
    public void aRecreatedGalleryShowsThePhotoAndTogglesItsBarsOnATap() throws Exception {
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, tapFirstPhotoNews()).setup();
        await(() -> ((ViewPager) gallery.get().findViewById(R.id.pager)).getAdapter().getCount() == 3);
        // recreate destroys and rebuilds the activity, so the pager has to rebuild its pages.
        gallery.recreate();
        idle(100);
        WebView web = (WebView) gallery.get().findViewById(R.id.web);
        assertEquals(View.GONE, gallery.get().findViewById(android.R.id.empty).getVisibility());
        // The page loads HTML that refers to an image under /pm_images/.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/pm_images/"));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(300);
        // A single tap on the photo hides the action bar.
        assertFalse(gallery.get().getSupportActionBar().isShowing());
    }
}
