/*
 * Opens the category page on tab 3 (category "11") and waits for its seven rows. One test taps the
 * banner row, then scrolls to the footer until three older news are appended. The other test
 * stores a cached more-page that repeats the last shown news, announces it with the broadcast
 * DataManager sends, and checks that nothing is appended.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.DataManager.MoreType;
import com.solnonix.primamedia.app.data.model.Banner;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.util.Path;
import com.solnonix.primamedia.app.view.TkImageView;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

public class CategoryNewsTest extends AppTest {

    @Test
    public void footerAppendsOlderNewsAndBannerOpensItsLink() throws Exception {
        ListView list = categoryList();
        // Row 4 is the banner: it follows MAIN and three news.
        View banner = row(list, 4);
        banner.performClick();
        // Reads TkImageView's private url field to learn which of DataManager's banners the row
        // shows, matching by image URL.
        Field url = TkImageView.class.getDeclaredField("url");
        url.setAccessible(true);
        String shown = null;
        for (Banner b : DataManager.getBanners(activity)) {
            if (b.Image.equals(url.get(banner))) shown = b.Url;
        }
        assertEquals(shown, shadowOf(activity).getNextStartedActivity().getDataString());

        // MAIN, 3 news, BANNER, news, footer; + 3 older news; an empty page drops the footer
        await(() -> {
            // Selecting the last row each round brings the footer into view, which asks for the
            // next page.
            list.setSelection(list.getCount() - 1);
            // 9 = the 7 starting rows minus the footer, plus 3 older news.
            return list.getCount() == 9;
        });
        List<News> older = DataManager.moreForType(activity, MoreType.category, "11", lastShown());
        assertEquals(3, older.size());
        for (int i = 0; i < 3; i++) {
            // The older news sit in rows 6 to 8, after MAIN, three news, the banner and one more
            // news.
            assertEquals(older.get(i).Title, ((TextView) row(list, 6 + i).findViewById(R.id.title)).getText().toString());
        }
    }

    /** NewsFragment's receiver: a page that repeats the last shown news is not appended. */
    @Test
    public void pageRepeatingTheLastShownNewsIsNotAppended() throws Exception {
        ListView list = categoryList();
        String last = lastShown();
        // A portal that counts lasttime in: its page as Network stores it, reported as DataManager does.
        File page = new File(Path.pathFor(activity, "pm_data_cache/more_data/25/category/11_last/" + last));
        page.getParentFile().mkdirs();
        // The page's first news has the same PubDate as the last one shown.
        Files.write(page.toPath(), ("{\"News\":[{\"id\":\"2507\",\"PubDate\":\"" + last
                + "\"},{\"id\":\"2510\",\"PubDate\":\"1797188220\"}]}").getBytes());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DataManager.ACTION_MORE)
                .putExtra(DataManager.EXTRA_MORE_TYPE, MoreType.category.ordinal())
                .putExtra(DataManager.EXTRA_MORE_ID, "11").putExtra(DataManager.EXTRA_MORE_LAST_TIME, last)
                .putExtra(DataManager.EXTRA_SUCCESS, true));
        idle(100);
        // The count ends at 6, one below the starting 7, and neither news of the page appears.
        assertEquals(6, list.getCount());
    }

    private ListView categoryList() throws Exception {
        startInRegion();
        ListView list = tabList(3);
        await(() -> list.getCount() == 7);
        return list;
    }

    private String lastShown() {
        List<News> first = DataManager.moreForType(activity, MoreType.category, "11", null);
        // PubDate of the first page's last news, which serves as the lasttime of the next page.
        return first.get(first.size() - 1).PubDate;
    }


}
