/*
 * Checks offline storage. With offline mode on, starting in the region runs an update shown by the
 * toolbar's action_updating item. After it ends, every subject preview, banner image and image of
 * news 2501-2514 must exist as a file at ImageLoader.imagePath. With the portal stopped, the
 * banner row must still get a bitmap from those files.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Banner;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.data.model.NewsImage;
import com.solnonix.primamedia.app.data.model.Subject;
import com.solnonix.primamedia.app.util.ImageLoader;
import com.solnonix.primamedia.app.view.TkImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class OfflineTest extends AppTest {

    @Test
    public void storesEveryNewsAndImageOfTheRegion() throws Exception {
        SettingsManager.setOfflineEnabled(RuntimeEnvironment.getApplication(), true);
        startInRegion();
        // Waiting for the item to appear first keeps the next wait from passing before the update
        // has begun.
        await(() -> updatingShown());
        // ACTION_UPDATE_FINISH takes the menu item away.
        await(() -> !updatingShown());
        assertFalse(DataManager.isUpdating());

        for (Subject subject : DataManager.getSubjects(activity)) stored(DataManager.subjectPreviewPath(subject));
        for (Banner banner : DataManager.getBanners(activity)) stored(DataManager.bannerImagePath(banner));
        // The region's news have IDs 2501 to 2514, 14 in all; each must load, and each image field
        // that is set must be stored.
        for (int id = 2501; id <= 2514; id++) {
            News news = DataManager.getNews(activity, String.valueOf(id));
            assertNotNull("news " + id, news);
            if (news.Image266x136 != null) stored(DataManager.newsPreviewPath(news));
            if (news.Image != null) stored(DataManager.newsImagePath(news));
            if (news.Images != null) for (NewsImage image : news.Images) stored(DataManager.newsImagesPath(image));
        }

        // Offline, the main list's banner row shows the stored banner.
        portal.stop();
        // Row 4 of the main list is the banner.
        ImageView banner = ((TkImageView) row(tabList(0), 4)).getImageView();
        await(() -> banner.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) banner.getDrawable()).getBitmap() != null);
    }

    private void stored(String image) {
        // The assertion message names the missing image.
        assertTrue(image, new File(ImageLoader.imagePath(activity, image)).exists());
    }

    private boolean updatingShown() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_updating) != null;
    }
}
