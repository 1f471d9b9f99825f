/*
 * Downloads news-portal JSON into cache files, reads it back, and announces each result with local
 * broadcasts. The current region and its parsed data are kept in static fields. Each download
 * method gives Network.sendRequestAsync a BroadcastRequestHandler, which broadcasts the request's
 * action once the file is saved, unless the region has changed since. Reader methods parse the
 * region file lazily and split its news into main, photo and common lists. DataUpdater runs a
 * background looper that chains downloads one at a time: region data, missing news, their images,
 * photos, subjects, then categories. Each step is started by the broadcast of the step before it.
 */
package com.solnonix.primamedia.app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.solnonix.primamedia.app.data.model.Banner;
import com.solnonix.primamedia.app.data.model.Category;
import com.solnonix.primamedia.app.data.model.Chat;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.data.model.NewsImage;
import com.solnonix.primamedia.app.data.model.Region;
import com.solnonix.primamedia.app.data.model.Subject;
import com.solnonix.primamedia.app.util.ImageLoader;
import com.solnonix.primamedia.app.util.Json;
import com.solnonix.primamedia.app.util.Network;
import com.solnonix.primamedia.app.util.Path;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Manage data upadting and selecting
 */
public class DataManager
    {
    /**
     * Each constant's name() is a segment of both the request URL and the cache path, so renaming
     * one changes both. The ordinal travels in EXTRA_MORE_TYPE.
     */
    public enum MoreType
    {
    category,
    subject,
    photo,
    video
    }

    /**
     * Endpoint paths such as "/win_phone/regions" are appended to this base.
     */
    private static final String API_BASE_URL = "http://newsportal.example/export";

    /**
     * Built from the class name so these actions and extras cannot clash with other broadcasts in
     * the app.
     */
    private static final String ACTION_PREFIX = DataManager.class.getName() + ".ACTION_";
    private static final String EXTRA_PREFIX = DataManager.class.getName() + ".EXTRA_";

    /**
     * Sent by setRegion once the new region is stored.
     */
    public static final String ACTION_CURRENT_REGION = ACTION_PREFIX + "CURRENT_REGION";
    /**
     * ACTION_REGIONS, ACTION_REGION_DATA, ACTION_MORE and ACTION_NEWS are broadcast by
     * BroadcastRequestHandler after the matching download finishes.
     */
    public static final String ACTION_REGIONS = ACTION_PREFIX + "REGIONS";
    public static final String ACTION_REGION_DATA = ACTION_PREFIX + "REGION_DATA";
    public static final String ACTION_MORE = ACTION_PREFIX + "MORE";
    public static final String ACTION_NEWS = ACTION_PREFIX + "NEWS";
    /**
     * ACTION_UPDATE_START and ACTION_UPDATE_FINISH are sent by DataUpdater.start and
     * DataUpdater.stop.
     */
    public static final String ACTION_UPDATE_START = ACTION_PREFIX + "UPDATE_START";
    public static final String ACTION_UPDATE_FINISH = ACTION_PREFIX + "UPDATE_FINISH";

    /**
     * boolean extra is always presented. Value is true if data has successfully received from server.
     */
    public static final String EXTRA_SUCCESS = EXTRA_PREFIX + "SUCCESS";

    /**
     * String extra, presented when a region was selected at request time, represents region of the content
     */
    public static final String EXTRA_REGION_ID = EXTRA_PREFIX + "REGION_ID";

    /**
     * ACTION_MORE extra
     * int ordinal of MoreType
     */
    public static final String EXTRA_MORE_TYPE = EXTRA_PREFIX + "MORE_TYPE";


    /**
     * ACTION_MORE extra
     * string or null, filter string
     */
    public static final String EXTRA_MORE_ID = EXTRA_PREFIX + "MORE_ID";

    /**
     * ACTION_MORE extra
     * string, last news date and time
     */
    public static final String EXTRA_MORE_LAST_TIME = EXTRA_PREFIX + "MORE_LAST_TIME";

    /**
     * ACTION_NEWS extra
     * string
     * id of requested
     */
    public static final String EXTRA_NEWS_ID = EXTRA_PREFIX + "NEWS_ID";

    // ##############################################################
    // Storage paths
    //
    // see pathFor() for details
    // ##############################################################
    private static final String CACHE_PATH = "pm_data_cache";
        /**
         * Splits on "/" with limit -1, so empty segments, including a trailing one, are kept. It
         * drops only "." and ".." segments and joins the rest. For example "a/../b/./c" becomes
         * "a/b/c", while "a//b/" is unchanged. This stops an id or URL path from moving the result
         * into a parent directory.
         */
        private static String withoutDotSegments(String path)
        {
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : path.split("/", -1))
            {
            if (part.equals(".") || part.equals("..")) continue;
            parts.add(part);
            }
        return TextUtils.join("/", parts);
        }
        private static String imagePath(String absUrl)
        {
        Uri u = Uri.parse(absUrl);
        return withoutDotSegments("/pm_images/" + u.getHost() + "/" + u.getPath());
        }
    /**
     * These keys are passed to ImageLoader.imagePath to locate the stored file. Only newsImagePath
     * checks for a missing URL, and it returns null in that case.
     */
    public static String subjectPreviewPath(Subject subject) {return imagePath(subject.Image);}
    public static String newsPreviewPath(News news) {return imagePath(news.Image266x136);}
    public static String newsImagePath(News news) {return news.Image == null ? null : imagePath(news.Image);}
    public static String newsImagesPath(NewsImage ni) {return imagePath(ni.Url);}
    public static String bannerImagePath(Banner banner) {return imagePath(banner.Image);}
    /**
     * Holds a single regions file shared by all regions. Region data, by contrast, gets one file
     * per region id.
     */
    private static String regionsPath(Context context) {return Path.pathFor(context, CACHE_PATH + "/regions");}
    private static String regionDataPath(Context context, String regionId) {return Path.pathFor(context, withoutDotSegments(CACHE_PATH + "/region_data/" + regionId));}
    /**
     * For region "7", type category, filter "12" and last time "T", the path is
     * "pm_data_cache/more_data/7/category/12_last/T". With no filter and no time, the photo list
     * is "pm_data_cache/more_data/7/photo".
     */
    private static String morePath(Context context, String regionId, MoreType type, String filterId, String lastTime)
    {
    // without a filter id the region, the type and the last time distinguish the file
    if (filterId != null) return Path.pathFor(context, withoutDotSegments(CACHE_PATH + "/more_data/" + regionId + "/" + type.name() + "/" + filterId
                                                       + (lastTime == null ? "" : "_last/" + lastTime)));
    else return Path.pathFor(context, withoutDotSegments(CACHE_PATH + "/more_data/" + regionId + "/" + type.name()
                                                       + (lastTime == null ? "" : "_last/" + lastTime)));
    }
    /**
     * News files are keyed by news id alone, not by region.
     */
    private static String newsPath(Context context, String newsId) {return Path.pathFor(context, withoutDotSegments(CACHE_PATH + "/news/" + newsId));}

    // ##############################################################
    // Downloading/updating
    // ##############################################################
    public static void downloadRegions(Context context)
        {
        // The response is saved to the regions file, and ACTION_REGIONS is broadcast afterwards.
        // getRegions rereads that file only while its cached list is null, and only setRegion
        // resets the list.
        Bundle extra = new Bundle();
        extra.putString(Network.EXTRA_FILE_TO_SAVE, regionsPath(context));
        Network.sendRequestAsync(
                new BroadcastRequestHandler(context, new Intent(ACTION_REGIONS)),
                API_BASE_URL + "/win_phone/regions",
                Network.Http_command.GET, extra);
        }

    /**
     * Does nothing when no region is stored. The broadcast handler is subclassed so that the saved
     * file is parsed before listeners hear ACTION_REGION_DATA.
     */
    public static void downloadRegionData(final Context context)
        {
        final Context appContext = context.getApplicationContext();
        String regionId = getRegionId(context);
        if (regionId == null) return;
        Bundle extra = new Bundle();
        extra.putString(Network.EXTRA_FILE_TO_SAVE, regionDataPath(context, regionId));
        extra.putBoolean(Network.EXTRA_SINGLETONE_REQUEST_ID, true);
        Network.sendRequestAsync(
                new BroadcastRequestHandler(context, new Intent(ACTION_REGION_DATA))
                    {
                    @Override
                    public void onResult(int status, byte[] data, HttpResponse response)
                        {
                        // Matches the base handler: no broadcast and no reload for this status.
                        if (status == -1) return;
                        // Only a 200 response triggers a reread. For other statuses, listeners get
                        // the broadcast with EXTRA_SUCCESS false and the previously parsed data.
                        if (status == HttpURLConnection.HTTP_OK)
                            {didLoadRegionsData = false; // we will reload data
                            reloadRegionData(appContext);// read the saved region data file
                            }
                        // The base class then adds EXTRA_SUCCESS and broadcasts, subject to its
                        // region check.
                        super.onResult(status, data, response);
                        }
                }, API_BASE_URL + "/win_phone/region/" + regionId, Network.Http_command.GET, extra);
        }

    /**
     *
     * @param context is used to get region id
     * @param type
     * @param filter is used only for subject and category criteries
     * @param lastTime last news date and time or null if no filter required
     */
    public static void downloadMore(Context context, MoreType type, String filter, String lastTime)
        {
        // filter and lastTime go into both the URL and the cache path, so moreForType must be
        // called with the same values to read this result. For region "7", category, "12" and
        // lastTime "T", the request goes to "/win_phone/more/7/category/12?lasttime=T". The intent
        // extras carry those values to receivers.
        String regionId = getRegionId(context);
        if (regionId == null) return;
        Bundle extra = new Bundle();
        extra.putString(Network.EXTRA_FILE_TO_SAVE, morePath(context, regionId, type, filter, lastTime));
        Intent intent = new Intent(ACTION_MORE);
        intent.putExtra(EXTRA_MORE_TYPE, type.ordinal());
        if (filter != null) intent.putExtra(EXTRA_MORE_ID, filter);
        if (lastTime != null) intent.putExtra(EXTRA_MORE_LAST_TIME, lastTime);
        Network.sendRequestAsync(
                new BroadcastRequestHandler(context, intent),
                API_BASE_URL + "/win_phone/more/" + regionId + "/" + type.name() + (filter == null ? "" : "/" + filter)
                + (lastTime == null ? "" : "?lasttime=" + lastTime)
                ,
                Network.Http_command.GET, extra);
        }

    /**
     * Returns without a request when no region is stored, even though the URL uses only the news
     * id. The handler still attaches the region id to the broadcast.
     */
    public static void downloadNews(Context context, String id)
        {
        String regionId = getRegionId(context);
        if (regionId == null) return;
        Bundle extra = new Bundle();
        extra.putString(Network.EXTRA_FILE_TO_SAVE, newsPath(context, id));
        Intent intent = new Intent(ACTION_NEWS);
        intent.putExtra(EXTRA_NEWS_ID, id);
        Network.sendRequestAsync(
                new BroadcastRequestHandler(context, intent),
                API_BASE_URL + "/android/news/" + id,
                Network.Http_command.GET, extra);
        }

    // ##############################################################
    // Preferences
    // ##############################################################
    private static final String SHARED_PREFS_NAME = DataManager.class.getName() + ".PM_DATA";
    /**
     * Cached copy of the "region_id" preference, filled lazily by getRegionId.
     */
    private static String regionId = null;
    /**
     * True once reloadRegionData has tried to read the current region file. Clearing it forces the
     * next getter to reread from disk.
     */
    private static boolean didLoadRegionsData = false;
    /**
     * Parsed regions list. It is null until getRegions reads the file, and setRegion resets it.
     */
    private static ArrayList<Region> regions = null;
    /**
     * Parsed data of the current region. It stays null when the file is missing or could not be
     * read.
     */
    private static RegionData regionData = null;

    /**
     * Returns early for the id already stored. The running updater is stopped first so its queues
     * do not keep fetching the old region. The caches are then reset, and the new region's file is
     * read from disk. That file may not exist yet, leaving regionData null. The id is then written
     * with commit, which writes synchronously, and ACTION_CURRENT_REGION is broadcast.
     */
    public static void setRegion(Context context, String regionId)
        {
        if ((DataManager.regionId != null) && DataManager.regionId.equals(regionId)) return;
        // kill the update chain immediatelly
        if (updater != null) updater.stop(context);
        DataManager.regionId = regionId;
        regions = null;
        didLoadRegionsData = false;
        reloadRegionData(context);
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("region_id", regionId).commit();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CURRENT_REGION));
        }

    /**
     * Reads the preference only while the cached id is null. It returns null when no region was
     * ever stored.
     */
    public static String getRegionId(Context context)
        {
        if (regionId == null)
            {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            regionId = prefs.getString("region_id", null);
            }
        return regionId;
        }

    /**
     * While Json.fromFile yields null, the file is read again on every call.
     */
    public static List<Region> getRegions(Context context)
        {
        if (regions == null) regions = Json.fromFile(regionsPath(context), new TypeToken<ArrayList<Region>>(){}.getType());
        return regions;
        }

    // ##############################################################
    // Reading data
    // ##############################################################

    private static void reloadRegionData(Context context)
        {
        // The flag is set before the read, so a failed read is not retried until something clears
        // the flag. setRegion, a successful downloadRegionData and the updater's region-data step
        // all clear it.
        if (didLoadRegionsData) return;
        didLoadRegionsData = true;
        String regionId = getRegionId(context);
        if (regionId == null)return;
        RegionData data = Json.fromFile(regionDataPath(context, regionId), RegionData.class);
        // The derived lists start empty from RegionData's constructor, so they are filled once per
        // parse. With seven news all flagged IsMain, the first five go to MainNews, and the sixth
        // and seventh fall through to PhotoNews or CommonNews.
        if ((data != null) && (data.News != null))
            {
            // up to 5 news flagged as main go to main news, photo news go to photo news,
            // everything else goes to common news
            for (News news : data.News)
                {
                if (news == null) continue;
                if (news.IsMain && (data.MainNews.size() < 5)) data.MainNews.add(news);
                else if (news.IsPhotos) data.PhotoNews.add(news);
                else data.CommonNews.add(news);
                }
            }
        // Runs before publishing so that readers never see an unfiltered ActiveCategories.
        // Publishing null also replaces any previous region's data.
        refreshActiveCategories(context, data);
        DataManager.regionData = data;
        }

    /**
     * Rebuilds ActiveCategories in Categories order, keeping those SettingsManager reports as
     * enabled. The list is cleared first, so repeated calls do not duplicate entries.
     */
    private static void refreshActiveCategories(Context context, RegionData regionData)
        {
        if (regionData == null) return;
        regionData.ActiveCategories.clear();
        if (regionData.Categories != null)
            {
            for (Category c : regionData.Categories)
                {
                if (SettingsManager.getCategoryEnabled(context, c.id)) regionData.ActiveCategories.add(c);
                }
            }
        }

    /**
     * Applies the settings to the data already in memory without rereading the file, so it has no
     * effect until region data is loaded.
     */
    public static void refreshActiveCategories(Context context) { refreshActiveCategories(context, regionData);}

    /**
     * Every getter below goes through here, so the first getter call after the flag is cleared
     * parses the file. The getters return the live lists held in regionData, not copies.
     */
    private static RegionData getRegionData(Context context)
        {
        reloadRegionData(context);
        return regionData;
        }

    public static boolean hasRegionData(Context context)
        {
        return getRegionData(context) != null;
        }

    public static String getRegionTitle(Context context)
        {
        RegionData data  = getRegionData(context);
        return data == null ? null : data.RegionTitle;
        }

    public static ArrayList<News> getCommonNews(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null : data.CommonNews;
        }

    public static ArrayList<News> getMainNews(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null : data.MainNews;
        }

    public static ArrayList<News> getPhotoNews(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null : data.PhotoNews;
        }

    public static ArrayList<Category> getCategories(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null :  data.Categories;
        }

    public static ArrayList<Category> getActiveCategories(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null : data.ActiveCategories;
        }

    public static ArrayList<Subject> getSubjects(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null :  data.Subjects;
        }

    public static Chat getChat(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null :  data.Chat;
        }

    public static ArrayList<Banner> getBanners(Context context)
        {
        RegionData data = getRegionData(context);
        return data == null ? null :  data.Banners;
        }

    /**
     * Reads the news file from disk on every call, with no caching. It returns the first element
     * of the file's News array, or null when the file, the array or its first element is missing.
     */
    public static News getNews(Context context, String id)
        {
        NewsJson nj = Json.fromFile(newsPath(context, id), NewsJson.class);
        return (nj == null) || (nj.News == null) || (nj.News.size() < 1) ? null : nj.News.get(0);
        }

    /**
     * Reads only the file saved by downloadMore with the same region, type, filter and lastTime.
     */
    public static ArrayList<News> moreForType(Context context, MoreType type,
                                              String filter, String lastTime)
        {
        String regionId = getRegionId(context);
        if (regionId == null) return null;
        NewsJson nj = Json.fromFile(morePath(context, regionId, type, filter, lastTime), NewsJson.class);
        return nj == null ? null : nj.News;
        }

    /**
     * Searches the full Categories list by id, not only the active ones, and returns the first
     * match.
     */
    public static Category getCategory(Context context, String cid)
        {
        RegionData regionData = getRegionData(context);
        if ((regionData == null) || (regionData.Categories == null)) return null;
        for (Category c : regionData.Categories) { if (c.id.equals(cid)) return c;}
        return null;
        }

    // ##############################################################
    // Updating logic (additional data recovering after main data)
    // ##############################################################
    private static DataUpdater updater = null;
    /**
     * After stop, the updater's own flag is false, so this returns false even while updater is
     * still set.
     */
    public static boolean isUpdating() {return (updater != null) && updater.isUpdating();}
    /**
     * Each call that passes the check creates a new DataUpdater and replaces the previous one.
     */
    public static void updateAllData(final Context context)
        {
        if (isUpdating()) return; // previous call is still pending
        updater = new DataUpdater();
        updater.start(context);
        }

    /**
     * Stops the running chain, if any, and drops the reference so isUpdating returns false.
     */
    public static void stopAllDataUpdating(Context context)
        {
        if (updater != null) updater.stop(context);
        updater = null;
        }

    /**
     * Runs one update chain on its own looper thread. Every broadcast and image callback is posted
     * to that thread, so the queues are touched only there. downloadNext issues one step at a time
     * in a fixed order: queued news, then queued images, then the photo list, then subjects, then
     * categories, and finally stop. The broadcast or image callback for the step in flight
     * triggers the next call to downloadNext.
     */
    private static class DataUpdater implements ImageLoader.OnLoadListener, Runnable
        {
        /**
         * Cleared by stop. Once false, the receiver ignores every further broadcast.
         */
        private boolean updating;
        /**
         * stop sets both flags to true so that the photo step and the region-data step cannot run
         * again in this instance.
         */
        private boolean didDownloadPhoto;
        private boolean didDownloadRegionData;
        /**
         * The head of each id queue is the request in flight. Its broadcast is accepted only when
         * the id matches that head.
         */
        private ArrayList<String> pendingCategories = new ArrayList<>();
        private ArrayList<String> pendingSubjects = new ArrayList<String>();
        private ArrayList<String> pendingNews = new ArrayList<String>();
        /**
         * Each entry is {image URL, storage key}. The head is the image currently loading.
         */
        private ArrayList<String[]> pendingImages = new ArrayList<String[]>();
        /**
         * Created on the worker thread and cleared by stop's cleanup. While it is null, broadcasts
         * and image callbacks are dropped and downloadNext does nothing.
         */
        private Handler handler;
        /**
         * Application context taken from the first broadcast processed. It is set before any
         * downloadNext or addNewsImages call that uses it.
         */
        private Context context;

        /**
         * Static, so it is shared by all DataUpdater instances. The constructor adds the two other
         * actions the chain listens for.
         */
        private static IntentFilter filter = new IntentFilter(ACTION_REGION_DATA);

        private DataUpdater()
            {
            filter.addAction(ACTION_MORE);
            filter.addAction(ACTION_NEWS);
            }

        /**
         * LocalBroadcastManager delivers on the main thread, so the work is moved to the updater's
         * looper. A broadcast that arrives before the handler exists, or after stop, is dropped.
         */
        BroadcastReceiver receiver = new BroadcastReceiver()
            {
            @Override
            public void onReceive(final Context context, final Intent intent)
                {
                if (handler != null) handler.post(new Runnable()
                    {@Override public void run()
                        {onReceiveAsync(context, intent);}});
                }
            public void onReceiveAsync(Context context, Intent intent)
                {
                // A broadcast still queued on the looper when stop runs is ignored here.
                if ((intent == null) || (intent.getAction() == null) || !updating) return;
                DataUpdater.this.context = context.getApplicationContext();
                RegionData rdata = regionData;
                // Stops the chain when no region data is loaded.
                if (rdata == null) {stop(context); return;}
                ArrayList<News> receivedNews = null;
                String action = intent.getAction();
                if (action.equals(ACTION_REGION_DATA))
                    {
                    // The chain handles region data only once per run, although other
                    // downloadRegionData calls also broadcast this action. EXTRA_SUCCESS is not
                    // checked, so on failure the file already on disk is used.
                    if (didDownloadRegionData) return;
                    didDownloadRegionData = true;
                    // Forces a reread of the file just saved before the queues are built from it.
                    didLoadRegionsData = false;
                    reloadRegionData(context);
                    // queue subjects, active categories and missing subject and banner previews
                    rdata = regionData;
                    if (rdata == null) {stop(context); return;}
                    if (rdata.Subjects != null)
                        for (Subject s : rdata.Subjects) pendingSubjects.add(s.id);
                    // Uses ActiveCategories, so only categories enabled in the settings are
                    // fetched.
                    for (Category c : rdata.ActiveCategories) pendingCategories.add(c.id);
                    // only non-local addresses must be downloaded
                    if (rdata.Subjects != null)
                        for (Subject subject : rdata.Subjects)
                            {
                            if ((subject.Image != null) && subject.Image.startsWith("http://"))
                                {
                                String path = DataManager.subjectPreviewPath(subject);
                                if (!new File(ImageLoader.imagePath(context, path)).exists())
                                    pendingImages.add(new String [] {subject.Image, path});
                                }
                            }
                    if ((rdata.Banners != null) && (rdata.Banners.size() > 0))
                        for (Banner banner : rdata.Banners)
                            {
                            if ((banner.Image != null) && banner.Image.startsWith("http://"))
                                {
                                String path = DataManager.bannerImagePath(banner);
                                if (!new File(ImageLoader.imagePath(context, path)).exists())
                                    pendingImages.add(new String [] {banner.Image, path});
                                }
                            }
                    // The region's news list then goes through the same missing-news loop as the
                    // more lists.
                    receivedNews = rdata.News;
                    }
                if (action.equals(ACTION_MORE))
                    {
                    // The type is rebuilt from the ordinal put into the intent by downloadMore.
                    MoreType type = MoreType.values()[intent.getIntExtra(EXTRA_MORE_TYPE, -1)];
                    String filterId = intent.getStringExtra(EXTRA_MORE_ID);
                    switch (type)
                        {
                        // The saved list is read before the id check. When the broadcast is not
                        // for the queue head, the method returns before the news loop and
                        // downloadNext, so the chain keeps waiting for the matching broadcast.
                        case subject:   receivedNews = moreForType(context, MoreType.subject, filterId, null);
                                        if ((pendingSubjects.size() == 0) || !pendingSubjects.get(0).equals(filterId)) return;
                                        pendingSubjects.remove(0);
                                        break;
                        case category:  receivedNews = moreForType(context, MoreType.category, filterId, null);
                                        if ((pendingCategories.size() == 0) || !pendingCategories.get(0).equals(filterId)) return;
                                        pendingCategories.remove(0);
                                        break;
                        // Only the first photo broadcast of a run is processed. Later ones return
                        // without advancing.
                        case photo:     if (didDownloadPhoto) return;
                                        didDownloadPhoto = true;
                                        receivedNews = moreForType(context, MoreType.photo, null, null);
                                        break;
                        }
                    }
                // news missing on disk are queued for download, stored ones have their images queued
                if (receivedNews != null)
                    for (News news : receivedNews)
                        {
                        // A news whose file exists but cannot be read by getNews is also queued
                        // for download, through the branch below.
                        if (!pendingNews.contains(news.id) && !new File(newsPath(context, news.id)).exists())
                            {
                            pendingNews.add(news.id);
                            continue;
                            }
                        News fullNews = getNews(context, news.id);
                        if (fullNews == null)
                            {
                            pendingNews.add(news.id);
                            continue;
                            }
                        addNewsImages(fullNews);
                        }
                // For ACTION_NEWS, receivedNews stays null, so the loop above does nothing. Only a
                // broadcast for the head id pops it and queues that news item's images.
                if (action.equals(ACTION_NEWS))
                    {
                    String newsId = intent.getStringExtra(EXTRA_NEWS_ID);
                    if ((pendingNews.size() == 0) || !pendingNews.get(0).equals(newsId)) return;
                    pendingNews.remove(0);
                    News news = getNews(context, newsId);
                    if (news != null) addNewsImages(news);
                    }
                // Issues the next step. Every path that reaches here has changed a queue or a
                // flag, so the chain advances.
                downloadNext();
                }
            };

        public boolean isUpdating() {return updating;}
        /**
         * Requires loaded region data, because the receiver stops the chain when none is present.
         * UPDATE_START is sent on the caller's thread. The worker thread creates the handler,
         * registers the receiver, and then starts the chain with downloadRegionData. Looper.loop
         * blocks that thread until stop quits the looper.
         */
        public void start(final Context context)
            {
            if (updating) return;
            RegionData rdata = getRegionData(context);
            if (rdata == null) return;
            updating = true;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UPDATE_START));
            didDownloadPhoto = didDownloadRegionData = false;
            final Context appContext = context.getApplicationContext();
            Thread t = new Thread()
                {
                @Override
                public void run()
                    {
                    Looper.prepare();
                    handler = new Handler(Looper.myLooper());
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
                    downloadRegionData(appContext);
                    Looper.loop();
                    }
                };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            }

        /**
         * Posting the cleanup makes it run on the worker thread after any work already queued
         * there. Quitting the looper ends Looper.loop, which lets the thread finish. If the worker
         * thread has not created its handler yet, no cleanup is posted.
         */
        public void stop(final Context context)
            {
            if (!updating) return;
            updating = false;
            didDownloadPhoto = didDownloadRegionData = true;
            final Context appContext = context.getApplicationContext();
            final Handler h = handler;
            if (h != null) h.post(new Runnable()
                {@Override
                public void run()
                    {
                    handler = null;
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
                    LocalBroadcastManager.getInstance(appContext)
                            .sendBroadcast(new Intent(ACTION_UPDATE_FINISH));
                    h.getLooper().quit();
                    }}
            );
            }

        private void addNewsImages(News news)
            {
            // preview
            if ((news.Image266x136 != null) && news.Image266x136.startsWith("http://"))
                {
                String path = DataManager.newsPreviewPath(news);
                if (!new File(ImageLoader.imagePath(context, path)).exists())
                    pendingImages.add(new String [] {news.Image266x136, path});
                }
            // image
            if ((news.Image != null) && news.Image.startsWith("http://"))
                {
                String path = DataManager.newsImagePath(news);
                if (!new File(ImageLoader.imagePath(context, path)).exists())
                    pendingImages.add(new String [] {news.Image, path});
                }

            // label images
            if ((news.Images != null) && (news.Images.size() > 0))
                for (NewsImage ni : news.Images)
                    {
                    if ((ni.Url != null) && ni.Url.startsWith("http://"))
                        {
                        String path = DataManager.newsImagesPath(ni);
                        if (!new File(ImageLoader.imagePath(context, path)).exists())
                            pendingImages.add(new String [] {ni.Url, path});
                        }
                    }
            }

        /**
         * The order of these branches sets the chain's order: news always comes before images, and
         * images before any list download.
         */
        private void downloadNext()
            {
            if (handler == null) return;
            // must only run on the updater's own looper thread
            if (Looper.myLooper() != handler.getLooper()) throw new RuntimeException();
            if (pendingNews.size() > 0)
                { // expected data is News but at least one News is not loaded
                // Only the head is requested. Its ACTION_NEWS broadcast pops it and calls back
                // here.
                DataManager.downloadNews(context, pendingNews.get(0));
                }
            else if (pendingImages.size() > 0)
                { // expected data is image but an expected image is not exitsed at storage
                // A storage result means the image is already present and no load was started. Any
                // other result means a load began, and onLoad or onError will later post run() to
                // continue.
                ImageLoader.ImageSource result = ImageLoader.ImageSource.storage;

                while ((pendingImages.size() > 0) && (result == ImageLoader.ImageSource.storage))
                    {
                    // picking next image if possible
                    String [] imageParams = pendingImages.get(0);
                    result = ImageLoader.setImage(context, null, imageParams[0], imageParams[1], null, this, false);
                    // images found in storage are dropped at once, others are dropped on the loader callback
                    if (result == ImageLoader.ImageSource.storage) pendingImages.remove(0);
                    }
                // When every queued image was already stored, no callback will come, so the method
                // calls itself to move to the next stage.
                if (pendingImages.size() == 0) downloadNext(); // to immediately request next command
                }
            else if (!didDownloadPhoto)
                {
                // Its ACTION_MORE broadcast sets didDownloadPhoto and queues that list's news.
                DataManager.downloadMore(context, MoreType.photo, null, null);
                }
            else if (pendingSubjects.size() > 0)
                {
                DataManager.downloadMore(context, MoreType.subject, pendingSubjects.get(0), null);
                }
            else if (pendingCategories.size() > 0)
                {
                DataManager.downloadMore(context, MoreType.category, pendingCategories.get(0), null);
                }
            else stop(context);
            }

        /**
         * The callback is moved onto the updater's looper. It is dropped after stop has cleared
         * the handler.
         */
        @Override
        public void onLoad()
            {
            Handler h = handler;
            if (h != null) h.post(this);
            }

        /**
         * A failed image is treated like a loaded one: it is removed from the queue and is not
         * retried in this run.
         */
        @Override
        public void onError()
            {
            Handler h = handler;
            if (h != null) h.post(this);
            }

        /**
         * Removes the image that just finished, which is the head, then issues the next step.
         */
        @Override
        public void run()
            {
            if (pendingImages.size() > 0) pendingImages.remove(0);
            downloadNext();
            }


        }


    // ##############################################################
    // Download handler
    // ##############################################################
    private static class BroadcastRequestHandler extends Network.RequestHandler
        {
        /**
         * Application context, so the handler does not hold an Activity while the request runs.
         */
        private final Context context;
        private final Intent intent;
        /**
         * Region stored when the request was created. Results that arrive after a region change
         * are not broadcast.
         */
        private final String targetRegion;

        @Override
        public void onContent(HttpResponse response) {}

        /**
         * Nothing is broadcast for status -1. The result is dropped only when both the request's
         * region and the current region are known and differ. EXTRA_SUCCESS is true only for HTTP
         * 200. The same Intent object passed in is the one broadcast.
         */
        @Override
        public void onResult(int status, byte[] data, HttpResponse response)
            {
            if (status == -1) return;
            String currentRegionId = DataManager.getRegionId(context);
            if (targetRegion != null && (currentRegionId != null) && !currentRegionId.equals(targetRegion)) return;
            intent.putExtra(EXTRA_SUCCESS, status == HttpURLConnection.HTTP_OK);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        /**
         * Reads the region at construction, so the region check compares against the region
         * current when the request was made.
         */
        public BroadcastRequestHandler(Context context, Intent intent)
            {
            super(false);
            this.intent = intent;
            this.context = context.getApplicationContext();
            this.targetRegion = getRegionId(context);
            if (targetRegion != null)
                intent.putExtra(DataManager.EXTRA_REGION_ID, targetRegion);
            }
        }


    // ##############################################################
    // Json models
    // ##############################################################
    private static class NewsJson
        {
        /**
         * Filled from the file's JSON "News" array. getNews uses only its first element.
         */
        ArrayList<News> News;
        }

    /**
     * The first six fields are read from the region file. The last four are derived after parsing
     * by reloadRegionData and refreshActiveCategories.
     */
    private static class RegionData
        {
        public final String RegionTitle;
        public final ArrayList<News> News;
        public final ArrayList<Banner> Banners;
        public final ArrayList<Category> Categories;
        public final ArrayList<Subject> Subjects;
        public final Chat Chat;

        // categories enabled in the settings
        public final ArrayList<Category> ActiveCategories;
        // news that are neither main nor photo news
        public final ArrayList<News> CommonNews;
        // up to 5 news flagged as main, computed from News
        public final ArrayList<News> MainNews;
        // news flagged as photo news, computed from News
        public final ArrayList<News> PhotoNews;

        /**
         * Derived lists start empty because reloadRegionData and refreshActiveCategories add to
         * them without creating them. The parsed fields stay null unless the JSON parse sets them,
         * which is why readers check them for null.
         */
        public RegionData()
            {
            News = null;
            Banners = null;
            Categories = null;
            Subjects = null;
            Chat = null;
            RegionTitle = null;
            ActiveCategories = new ArrayList<Category>();
            CommonNews = new ArrayList<News>();
            MainNews = new ArrayList<News>();
            PhotoNews = new ArrayList<News>();
            }
        }

    }
