/*
 * Shows a region's home news feed as a ListView inside a pull-to-refresh layout. Its rows mix a
 * headline pager, plain news items, a banner, a photo strip, a subjects block and a chat entry.
 * Data comes from DataManager: downloadData starts a region download, and the local
 * ACTION_REGION_DATA broadcast records the outcome and installs a fresh ContentAdapter, which
 * rebuilds its rows from DataManager's stored lists. While the adapter has no rows, getCount swaps
 * the list out of the SwipeRefreshLayout for an EmptyView showing progress or a message, and swaps
 * it back once rows exist. Tapping a news row pushes a NewsContentFragment, and tapping a photo
 * opens GalleryActivity, whose result can push that news.
 */
package com.solnonix.primamedia.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.GalleryActivity;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Banner;
import com.solnonix.primamedia.app.data.model.Category;
import com.solnonix.primamedia.app.data.model.Chat;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.data.model.Subject;
import com.solnonix.primamedia.app.view.ChatItemView;
import com.solnonix.primamedia.app.view.EmptyView;
import com.solnonix.primamedia.app.view.MainNewsPhotoGalleryView;
import com.solnonix.primamedia.app.view.MainNewsView;
import com.solnonix.primamedia.app.view.MainSubjectsView;
import com.solnonix.primamedia.app.view.NewsListItemView;
import com.solnonix.primamedia.app.view.TkImageView;

import java.util.ArrayList;

public class MainFragment extends BaseFragment implements NewsSectionFragment, SwipeRefreshLayout.OnRefreshListener, MainNewsPhotoGalleryView.OnItemClickListener {
    private ListView mListView;
    private ContentAdapter mAdapter;
    private EmptyView mEmptyView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private MainNewsView mainNewsView;
    /**
     * Set to true once a region-data broadcast arrives; together with successLoadData it picks the
     * text the empty view shows.
     */
    private boolean didLoadData;
    private boolean successLoadData;
    /**
     * News last tapped in the photo strip, kept so onActivityResult can open it after the gallery
     * returns.
     */
    private News selectedNews;


    /**
     * Gives the window-coordinate bounds of the headline pager's page indicator; for example, an
     * indicator at (20, 300) measuring 100x10 gives Rect(20, 300, 120, 310). It reads
     * mainNewsView, which getView sets only when it inflates a MAIN row.
     */
    public Rect getPhotoPagesVisibleRects() {
        View view = mainNewsView.getPagesIndicator();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
    }

    /**
     * One value per row kind; getItemViewType uses the ordinal as the view type, so
     * getViewTypeCount returns 6.
     */
    private enum ListItemType {
        MAIN, PHOTO, CHAT, SUBJECTS, COMMON, BANNER
    };

    /**
     * Describes one row: news is set only for COMMON rows, and the other kinds take their content
     * from the adapter's fields.
     */
    private static class ListItem {
        public final ListItemType type;
        public final News news;
        public ListItem(ListItemType type, News news) {
            this.type = type;
            this.news = news;
        }
    }

    private class ContentAdapter extends BaseAdapter {
        private ArrayList<ListItem> items;
        private ArrayList<News> commonNews;
        private ArrayList<News> photoNews;
        private ArrayList<News> mainNews;
        private ArrayList<Subject> subjects;
        private ArrayList<Banner> banners;
        /**
         * Next banner to bind; it advances on each banner bind and wraps modulo banners.size().
         */
        private int bannerIndex;
        private Chat chat;

        /**
         * Rebuilds the row order from DataManager. For example, with 8 common news plus main news,
         * banners, photos and a chat, it gives MAIN, news 0-2, BANNER, news 3-5, PHOTO, news 6-7,
         * CHAT. With no activity or no region data it returns before touching items, which stays
         * null on a fresh adapter.
         */
        private void fillItems() {
            Activity activity = getActivity();
            if (activity == null || !DataManager.hasRegionData(activity))
                return;

            items = new ArrayList<ListItem>();
            commonNews = DataManager.getCommonNews(activity);
            // A null list is treated as empty, so the Math.min bounds below give loops that run
            // zero times.
            if (commonNews == null) {
                commonNews = new ArrayList<News>();
            }
            photoNews = DataManager.getPhotoNews(activity);
            mainNews = DataManager.getMainNews(activity);
            banners = DataManager.getBanners(getActivity());
            subjects = DataManager.getSubjects(getActivity());
            chat = DataManager.getChat(activity);

            if (mainNews != null && mainNews.size() != 0)
                items.add(new ListItem(ListItemType.MAIN, null));

            for (int i = 0; i < Math.min(3, commonNews.size()); i++) {
                items.add(new ListItem(ListItemType.COMMON, commonNews.get(i)));
            }

            if (banners != null && banners.size() > 0)
                items.add(new ListItem(ListItemType.BANNER, null));

            // Each loop starts where the last one stopped, clamped to the size. With 4 news, the
            // first loop adds 0-2, this one adds only 3, and the later loops add nothing, so no
            // index passes the end.
            for (int i = Math.min(3, commonNews.size()); i < Math.min(6, commonNews.size()); i++) {
                items.add(new ListItem(ListItemType.COMMON, commonNews.get(i)));
            }

            if (photoNews != null && photoNews.size() != 0)
                items.add(new ListItem(ListItemType.PHOTO, null));

            for (int i = Math.min(6, commonNews.size()); i < Math.min(10, commonNews.size()); i++) {
                items.add(new ListItem(ListItemType.COMMON, commonNews.get(i)));
            }

            if (subjects != null && subjects.size() > 0)
                items.add(new ListItem(ListItemType.SUBJECTS, null));

            if (chat != null)
                items.add(new ListItem(ListItemType.CHAT, null));

            // Every news item after the tenth goes below the subjects and chat rows.
            for (int i = Math.min(10, commonNews.size()); i < commonNews.size(); i++) {
                items.add(new ListItem(ListItemType.COMMON, commonNews.get(i)));
            }
        }

        @Override
        public void notifyDataSetChanged() {
            fillItems();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (items == null)
                fillItems();

            int count = (items == null) ? 0 : items.size();
            if (count == 0) {
                // The list still having a parent means the swap to the empty view hasn't happened
                // yet; the empty view goes in at index 0 before the list is removed, and any
                // exception from the swap is swallowed.
                if (mListView.getParent() != null) {
                    try {
                        mSwipeRefreshLayout.addView(mEmptyView, 0);
                        mSwipeRefreshLayout.removeView(mListView);
                        mSwipeRefreshLayout.invalidate();
                    } catch (Throwable ex) {
                    }
                }
                // Before any broadcast it shows progress; after one, it shows "no news" if the
                // load succeeded and the download-failure text if not.
                if (didLoadData) {
                    mEmptyView.showMessage(successLoadData ? R.string.no_news : R.string.failed_to_download_news);
                } else {
                    mEmptyView.showProgress();
                }
            } else {
                // When rows exist and the empty view is attached, the list goes back in at index 0
                // and the empty view is removed.
                if (mEmptyView.getParent() != null) {
                    mSwipeRefreshLayout.addView(mListView, 0);
                    mSwipeRefreshLayout.removeView(mEmptyView);
                    mSwipeRefreshLayout.invalidate();
                }

                // The help dialog shows once: the setting is cleared at once so later getCount
                // calls schedule nothing. The dialog is posted a second later and skipped if the
                // fragment has lost its activity or been destroyed by then.
                if (SettingsManager.getNavigationHelpEnabled(getActivity())) {
                    SettingsManager.setNavigationHelpEnabled(getActivity(), false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !isDestroyed()) {
                                new HelpDialog().show(getActivity().getSupportFragmentManager(), "help_dialog");
                            }
                        }
                    }, 1000);
                }
            }
            return count;
        }

        @Override
        public boolean hasStableIds() {
            // Ids follow the ListItem objects, which each refill makes anew (see getItemId).
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return ListItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // Ordinals run from 0 to 5, inside getViewTypeCount, so the ListView recycles a view
            // only between rows of the same kind.
            return items.get(position).type.ordinal();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; the click handler reads mAdapter.items directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the ListItem object, which is created anew on each refill.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = items.get(position);
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                switch (item.type) {
                case MAIN:
                    // Also kept in mainNewsView for getPhotoPagesVisibleRects.
                    mainNewsView = (MainNewsView) getActivity().getLayoutInflater().inflate(R.layout.main_news_layout, parent, false);
                    if (mainNewsView != null) {
                        ViewGroup.LayoutParams params = mainNewsView.getViewPager().getLayoutParams();
                        if (params != null) {
                            // The pager height is the list width divided by 1.5; for example, 720
                            // px wide gives 480 px.
                            params.height = (int) (parent.getMeasuredWidth() / 1.5);
                        }
                        mainNewsView.setNews(DataManager.getMainNews(getActivity()));
                        // Turns pull-to-refresh off from touch-down until the touch is lifted or
                        // cancelled, so drags on the pager can't start a refresh. Returning true
                        // consumes each event.
                        mainNewsView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    mSwipeRefreshLayout.setEnabled(false);
                                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    mSwipeRefreshLayout.setEnabled(true);
                                }
                                return true;
                            }
                        });
                        convertView = mainNewsView;
                    }
                    break;
                case PHOTO:
                    MainNewsPhotoGalleryView phView = (MainNewsPhotoGalleryView) getActivity().getLayoutInflater()
                            .inflate(R.layout.main_news_photo_gallery_layout, parent, false);
                    if (phView == null)
                        throw new RuntimeException();
                    phView.setOnItemClickListener(MainFragment.this);
                    // The strip's height is a third of the list width; for example, 720 px gives
                    // 240 px.
                    phView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredWidth() / 3));
                    phView.setNews(photoNews);
                    convertView = phView;
                    break;
                case SUBJECTS:
                    MainSubjectsView msView = (MainSubjectsView) getActivity().getLayoutInflater()
                            .inflate(R.layout.main_subjects_layout, parent, false);
                    if (msView == null)
                        throw new RuntimeException();
                    convertView = msView;
                    break;
                case CHAT:
                    convertView = inflater.inflate(R.layout.chat_list_item, parent, false);
                    break;
                case COMMON:
                    convertView = inflater.inflate(R.layout.news_list_item, parent, false);
                    break;
                case BANNER:
                    // Banner rows are built in code rather than inflated; the click listener opens
                    // the URL stored as the view's tag.
                    convertView = new TkImageView(getActivity());
                    convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the banner this row shows (its Url is the tag set at bind).
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
                                startActivity(browserIntent);
                            }
                        });
                    break;
                }
            }

            // A MAIN inflation that returned null falls back to a blank view, so the ListView
            // never gets null.
            if (convertView == null) {
                convertView = new View(getActivity());
            } else {
                switch (item.type) {
                case CHAT:
                    if (convertView instanceof ChatItemView) {
                        ((ChatItemView) convertView).setChat(chat);
                    }
                    break;
                case COMMON:
                    if (convertView instanceof NewsListItemView) {
                        ((NewsListItemView) convertView).setNews(item.news);
                    }
                    break;
                case BANNER:
                    {
                        if (convertView instanceof TkImageView) {
                            TkImageView imageView = (TkImageView)convertView;
                            imageView.setBackgroundColor(Color.WHITE);
                            imageView.setWrapByHeight(true);
                            // Banners rotate per bind: with 2 banners, successive binds show 0, 1,
                            // 0. The row rebinds whenever it scrolls back into view, so the banner
                            // it shows can change.
                            Banner banner = banners.get(bannerIndex);
                            // The tag carries the URL that the click listener parses.
                            imageView.setTag(banner.Url);
                            imageView.setBitmap(banner.Image,
                                                DataManager.bannerImagePath(banner),
                                                null);
                            bannerIndex = (bannerIndex + 1) % banners.size();
                        }
                        break;
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Handles only the region-data action, and ignores it once the fragment has no activity or is
     * destroyed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (action == null || getActivity() == null || isDestroyed())
                return;
            if (action.equals(DataManager.ACTION_REGION_DATA)) {
                // Stops the pull-to-refresh spinner whether the load succeeded or failed.
                mSwipeRefreshLayout.setRefreshing(false);
                successLoadData = intent.getBooleanExtra(DataManager.EXTRA_SUCCESS,  false);
                didLoadData = true;

                // A new adapter rather than a notify: its first getCount fills the rows from the
                // fresh data, and bannerIndex starts again at 0.
                mListView.setAdapter(mAdapter = new ContentAdapter());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        IntentFilter filter = new IntentFilter(DataManager.ACTION_REGION_DATA);
        // Registered here in onCreateView; onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        assert rootView != null;

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.tint, android.R.color.white, R.color.tint, android.R.color.white);

        mListView = (ListView) rootView.findViewById(android.R.id.list);
        // Inflated but not attached; getCount adds it to the swipe layout only while the adapter
        // is empty.
        mEmptyView = (EmptyView) inflater.inflate(R.layout.wait_layout, container, false);

        // Setting the adapter can trigger getCount, which uses mEmptyView and mSwipeRefreshLayout,
        // so both are assigned first.
        mListView.setAdapter(mAdapter = new ContentAdapter());
        mListView.setItemsCanFocus(true);
        mListView.requestDisallowInterceptTouchEvent(true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, since the list has no header rows.
                ListItem item = mAdapter.items.get(position);
                // Only COMMON rows carry news. The title is the category found by the news item's
                // CategoryId as a string, or the unknown-rubric text when no category matches.
                if (item.news != null) {
                    NewsContentFragment fragment = new NewsContentFragment();
                    fragment.setNewsId(item.news.id);
                    Category cat = DataManager.getCategory(getActivity(), Integer.toString(item.news.CategoryId));
                    if (cat == null) {
                        fragment.setTitle(getResources().getString(R.string.unknown_rubric_news));
                    } else {
                        fragment.setTitle(cat.title);
                    }
                    ((MainActivity)getActivity()).pushFragment(fragment);
                }
                // The chat row opens the chat's URL in a viewer activity.
                if (item.type == ListItemType.CHAT) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdapter.chat.url));
                    startActivity(browserIntent);
                }
            }
        });

        // Downloads on creation only under the conditions in downloadDataIfNeeded.
        downloadDataIfNeeded();
        return rootView;
    }

    @Override
    public void onRefresh() {
        // A pull to refresh downloads every time, whatever the settings say.
        downloadData(getActivity());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super .onDestroy();
    }

    private void downloadDataIfNeeded() {
        FragmentActivity activity = getActivity();
        // Downloads when no region title is stored yet, or when update-on-enter is enabled.
        if (activity != null && mEmptyView != null && (DataManager.getRegionTitle(activity) == null || SettingsManager.getOnEnterUpdateEnabled(activity)))
            downloadData(activity);
    }

    private void downloadData(Context context) {
        if (context != null && mEmptyView != null) {
            // Progress appears on the empty view, which is visible only while the list has no
            // rows; the result arrives by the ACTION_REGION_DATA broadcast.
            mEmptyView.showProgress();
            DataManager.downloadRegionData(context);
        }
    }

    @Override
    public void didBecomeActive() {
        // Retries the download only if the adapter has never filled its rows, for example when
        // region data was missing.
        if (mAdapter != null && mAdapter.items == null)
            downloadDataIfNeeded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the gallery's result carries the open_news flag, this pushes the news chosen in
        // onItemClick.
        if (data != null && data.getBooleanExtra("open_news", false)) {
            final MainActivity activity = (MainActivity)getActivity();
            final NewsContentFragment newsContentFragment = new NewsContentFragment();
            newsContentFragment.setNewsId(selectedNews.id);
            activity.pushFragment(newsContentFragment);
        }
    }

    @Override
    public void onItemClick(News news) {
        selectedNews = news;
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("news", news.id);
        startActivityForResult(intent, 1);
    }
}
