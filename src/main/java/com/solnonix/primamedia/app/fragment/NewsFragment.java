/*
 * Shows a paged, pull-to-refresh news list for one category or subject, and keeps its root view
 * when the view is recreated. setMore picks the feed key, a type plus an id. onCreateView builds
 * the list and asks DataManager for the first page. Each finished download arrives as an
 * ACTION_MORE local broadcast, and the receiver then either rebuilds the adapter from
 * DataManager's stored news or appends the next page. The adapter reads the stored news lazily
 * from getCount and lays out rows. Binding its trailing waiting row requests the page after the
 * last shown publication date.
 */
package com.solnonix.primamedia.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Banner;
import com.solnonix.primamedia.app.data.model.Category;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.data.model.Subject;
import com.solnonix.primamedia.app.view.EmptyView;
import com.solnonix.primamedia.app.view.MainNewsView;
import com.solnonix.primamedia.app.view.NewsListItemView;
import com.solnonix.primamedia.app.view.TkImageView;

import java.util.ArrayList;

/**
 * Broadcasts and downloads are matched on moreType and id, so setMore needs to run before the view
 * is created.
 */
public class NewsFragment extends BaseFragment implements NewsSectionFragment, SwipeRefreshLayout.OnRefreshListener {
    /**
     * At most one of category and subject drives the feed; when category is non-null it wins over
     * subject.
     */
    private Category category;
    private Subject subject;
    /**
     * Id of whichever of category or subject was chosen in setMore; incoming broadcasts are
     * compared against it.
     */
    private String id;
    /**
     * Zero, the default, selects R.layout.fragment_news in onCreateView.
     */
    private int layoutId;
    private String title;
    private EmptyView mEmptyView;
    private ListView mListView;
    private ContentAdapter mAdapter;
    private ImageButton backButton;
    private AppCompatTextView titleTextView;
    /**
     * Root view cached across onCreateView calls, so list state and adapter survive a view
     * rebuild.
     */
    private View view;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set together with id in setMore; the adapter loads nothing while it is null.
     */
    private DataManager.MoreType moreType;


    public NewsFragment() {
        setArguments(new Bundle());
    }

    /**
     * With category null, the feed is the subject's, e.g. setMore(null, s) gives MoreType.subject
     * and s.id; otherwise the category's type and id are used.
     */
    public void setMore(Category category, Subject subject) {
        this.category = category;
        this.subject = subject;

        moreType = category == null ? DataManager.MoreType.subject : DataManager.MoreType.category;
        id = category == null ? subject.id : category.id;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * The title may hold HTML markup; if the header already exists it is updated at once,
     * otherwise onCreateView applies it later.
     */
    public void setTitle(String title) {
        this.title = title;

        if (titleTextView != null) {
            titleTextView.setText(Html.fromHtml(title));
        }
    }

    @Override
    public void onRefresh() {
        // Requests the first page again (no lastTime), which the receiver answers by replacing the
        // adapter.
        downloadData(getActivity());
    }

    /**
     * Handles every ACTION_MORE broadcast but acts only on those whose type and id match this
     * fragment's feed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && getActivity() != null && !isDestroyed()) {
                    if (action.equals(DataManager.ACTION_MORE)) {
                        String id = intent.getStringExtra(DataManager.EXTRA_MORE_ID);

                        if (id != null) {
                            // The type travels as the enum ordinal and is turned back into a
                            // MoreType here.
                            DataManager.MoreType moreType = DataManager.MoreType.values()[intent.getIntExtra(DataManager.EXTRA_MORE_TYPE, -1)];
                            String lastTime = intent.getStringExtra(DataManager.EXTRA_MORE_LAST_TIME);

                            if (NewsFragment.this.moreType == moreType && NewsFragment.this.id.equals(id)) {
                                // Any matching answer ends the pull-to-refresh spinner and records
                                // the outcome that getCount shows when the list is empty.
                                mSwipeRefreshLayout.setRefreshing(false);
                                successLoadData = intent.getBooleanExtra(DataManager.EXTRA_SUCCESS, false);
                                didLoadData = true;
                                // A non-null lastTime marks a next-page answer; null marks a
                                // first-page answer.
                                if (lastTime != null) {
                                    if (mAdapter.items != null) {
                                        // Starts at size minus two to skip the trailing waiting
                                        // row and looks for the newest row that holds news.
                                        for (int i = mAdapter.items.size() - 2; i >= 0; i--) {
                                            if (mAdapter.items.get(i).news != null) {
                                                // The page is only applied if it continues from the
                                                // currently last shown item; an answer for an older
                                                // position is ignored.
                                                if (mAdapter.items.get(i).news.PubDate.equals(lastTime)) {
                                                    ArrayList<News> news = DataManager.moreForType(getActivity(), NewsFragment.this.moreType, NewsFragment.this.id, lastTime);

                                                    // A page that repeats the last shown item is rejected
                                                    boolean validResponse = true;
                                                    if (news != null) {
                                                        for (News n : news) {
                                                            if (n.PubDate.equals(lastTime)) {
                                                                validResponse = false;

                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // The waiting row is taken off the end before new
                                                    // rows are added.
                                                    ListItem lastItem = mAdapter.items.get(mAdapter.items.size() - 1);
                                                    mAdapter.items.remove(mAdapter.items.size() - 1);

                                                    // The waiting row goes back only after a valid,
                                                    // non-empty page, so an empty or repeating page
                                                    // leaves no waiting row and paging stops. Example:
                                                    // 20 news rows plus waiting, a page of 10 gives 30
                                                    // news rows plus waiting.
                                                    if (validResponse && news != null && news.size() > 0) {
                                                        for (News n : news) {
                                                            mAdapter.items.add(new ListItem(ItemType.NEWS, n));
                                                        }

                                                        mAdapter.items.add(lastItem);
                                                    }

                                                    // Passing false only redraws; it does not reread the
                                                    // stored first page.
                                                    mAdapter.notifyDataSetChanged(false);
                                                }

                                                // Only the last news row is checked; the loop stops
                                                // there whether or not its date matched.
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // A fresh adapter has mainNews null, so its first getCount
                                    // reloads everything from DataManager.
                                    mListView.setAdapter(mAdapter = new ContentAdapter());
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Cancels a postDestroyRunnable still queued on handler, since the fragment is being shown
        // again.
        handler.removeCallbacks(postDestroyRunnable);

        // A cached view may still sit in its old container and has to be detached before it can be
        // returned again.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        IntentFilter filter = new IntentFilter(DataManager.ACTION_MORE);
        // Registered on every view creation and unregistered in onDestroyView, so it listens only
        // while a view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        // A reused view keeps its adapter and listeners; none of the setup below runs again.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(layoutId == 0 ? R.layout.fragment_news : layoutId, container, false);
        assert view != null;
        mListView = (ListView) view.findViewById(android.R.id.list);

        mEmptyView = (EmptyView) view.findViewById(android.R.id.empty);

        mListView.setAdapter(mAdapter = new ContentAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows that carry news open an article; main, banner and waiting rows have
                // news null.
                if (mAdapter.items.get(position).news != null) {
                    NewsContentFragment contentFragment = new NewsContentFragment();
                    contentFragment.setNewsId(mAdapter.items.get(position).news.id);
                    // The article header shows the category title or, without a category, the
                    // subject title.
                    contentFragment.setTitle(NewsFragment.this.category == null ? NewsFragment.this.subject.title : NewsFragment.this.category.title);

                    ((MainActivity) getActivity()).pushFragment(contentFragment);
                }
            }
        });

        titleTextView = (AppCompatTextView) view.findViewById(R.id.header_title);
        if (title != null && titleTextView != null) {
            titleTextView.setText(Html.fromHtml(title));
        }
        backButton = (ImageButton) view.findViewById(R.id.back);

        if (backButton != null) {
            // Keeps one back-button width free on each side of the title, e.g. container 720 and
            // button 96 give a maximum of 528.
            titleTextView.setMaxWidth(container.getMeasuredWidth() - backButton.getMeasuredWidth() * 2);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).popFragment();
                }
            });
        }

        ViewTreeObserver vto = view.getViewTreeObserver();
        assert vto != null;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only a changed width is set: setMaxWidth requests another layout.
                if (backButton != null && titleTextView.getMaxWidth() != view.getMeasuredWidth() - backButton.getMeasuredWidth() * 2) {
                    titleTextView.setMaxWidth(view.getMeasuredWidth() - backButton.getMeasuredWidth() * 2);
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Spinner colors alternate between the app tint and white.
        mSwipeRefreshLayout.setColorScheme(R.color.tint, android.R.color.white, R.color.tint, android.R.color.white);

        // Only the first creation reaches this point; a reused view returns earlier.
        downloadDataIfNeeded();

        return view;
    }

    /**
     * successLoadData and didLoadData are set by the receiver and read by getCount to pick the
     * empty-view message.
     */
    private boolean successLoadData;
    private boolean didLoadData;
    private Handler handler = new Handler();
    /**
     * When it runs on a destroyed fragment, it detaches the cached view from its parent.
     */
    private Runnable postDestroyRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed()) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();

        // Detachment is delayed by 500 ms instead of being done at once.
        new Handler().postDelayed(postDestroyRunnable, 500);
    }

    @Override
    public void onDestroy() {
        // Unregisters again in case the fragment is destroyed without its view having been torn
        // down first.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Downloads when the view exists and nothing is loaded yet, or on every entry when the
     * on-enter update setting is on.
     */
    private void downloadDataIfNeeded() {
        Context ctx = getActivity();

        if (mEmptyView != null && (mAdapter.items == null || SettingsManager.getOnEnterUpdateEnabled(ctx))) {
            downloadData(ctx);
        }
    }

    private void downloadData(Context ctx) {
        // Without a context or a built view nothing is requested, and no progress is shown.
        if (ctx != null && mEmptyView != null) {
            mEmptyView.showProgress();
            DataManager.downloadMore(ctx, moreType, id, null);
        }
    }

    /**
     * Called when this section becomes active; it only fetches if no news has been loaded so far.
     */
    @Override
    public void didBecomeActive() {
        if (mAdapter != null && mAdapter.items == null) {
            downloadDataIfNeeded();
        }
    }

    /**
     * One list row. news is set only for NEWS rows; main, banner and waiting rows carry null.
     */
    private static class ListItem {
        public final ItemType type;
        public final News news;

        public ListItem(ItemType type, News news) {
            this.type = type;
            this.news = news;
        }
    }

    /**
     * Row order after a load: one MAIN row if any news is marked main, up to three other news, one
     * BANNER row if banners exist, the remaining news, then one WAITING row.
     */
    private class ContentAdapter extends BaseAdapter {
        /**
         * Null means not loaded yet; getCount keeps retrying loadNews while it stays null.
         */
        private ArrayList<News> mainNews;
        private ArrayList<ListItem> items;

        private ArrayList<Banner> banners;
        /**
         * Next banner to show; each banner bind moves it on cyclically.
         */
        private int bannerIndex;

        private void loadNews() {
            if (moreType != null) {
                // A null lastTime reads the first stored page for this feed.
                ArrayList<News> news = DataManager.moreForType(getActivity(), NewsFragment.this.moreType, NewsFragment.this.id, null);

                // If no news is stored yet, items stays null and the empty view stays up.
                if (news != null) {
                    this.banners = DataManager.getBanners(getActivity());
                    this.items = new ArrayList<>();
                    this.mainNews = new ArrayList<>();

                    ArrayList<News> otherNews = new ArrayList<>();

                    for (News n : news) {
                        // Main news are pulled out of the row list and shown together in one MAIN
                        // row.
                        if (n.IsMain) {
                            this.mainNews.add(n);
                        } else {
                            otherNews.add(n);
                        }
                    }

                    if (this.mainNews.size() > 0) {
                        this.items.add(new ListItem(ItemType.MAIN, null));
                    }

                    // For example, 5 non-main news and 2 banners give news 0 to 2, the banner row,
                    // then news 3 and 4.
                    for (int i = 0; i < Math.min(3, otherNews.size()); i++) {
                        this.items.add(new ListItem(ItemType.NEWS, otherNews.get(i)));
                    }

                    if (banners != null && banners.size() > 0) {
                        this.items.add(new ListItem(ItemType.BANNER, null));
                    }

                    for (int i = 3; i < otherNews.size(); i++) {
                        this.items.add(new ListItem(ItemType.NEWS, otherNews.get(i)));
                    }

                    this.items.add(new ListItem(ItemType.WAITING, null));
                }
            }
        }

        public void notifyDataSetChanged(boolean reloadData) {
            if (reloadData) {
                loadNews();
            }

            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // Loading happens lazily here because ListView asks for the count before it binds any
            // row.
            if (this.mainNews == null) {
                loadNews();
            }

            int count = items == null ? 0 : items.size();

            // With no rows the empty view covers the list, showing progress until a broadcast has
            // arrived, then a no-news or download-failed message.
            if (count == 0) {
                mEmptyView.setVisibility(View.VISIBLE);

                if (didLoadData) {
                    mEmptyView.showMessage(successLoadData ? R.string.no_news : R.string.failed_to_download_news);
                } else {
                    mEmptyView.showProgress();
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from each ListItem object's own hash, so a row keeps its id when pages are
            // appended after it.
            return true;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ListItem item = items.get(position);

            // The first switch only creates views. Since view types equal the enum ordinals, a
            // recycled convertView already matches the row's type.
            switch (item.type) {
                case MAIN: {
                    if (convertView == null) {
                        MainNewsView view = (MainNewsView) getActivity().getLayoutInflater().inflate(R.layout.main_news_layout, parent, false);

                        if (view != null) {
                            ViewGroup.LayoutParams params = view.getViewPager().getLayoutParams();

                            if (params != null) {
                                // The pager's height is two thirds of the list width, e.g. 720
                                // gives 480.
                                params.height = (int) (parent.getMeasuredWidth() / 1.5);
                            }

                            // Main news are set only when the view is created; a recycled MAIN
                            // view keeps what it was given.
                            view.setNews(mainNews);

                            view.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Pull-to-refresh stays disabled from touch down until up or
                                    // cancel, and every touch event is consumed.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        mSwipeRefreshLayout.setEnabled(false);
                                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                        mSwipeRefreshLayout.setEnabled(true);
                                    }

                                    return true;
                                }
                            });
                        }

                        convertView = view;
                    }
                }
                break;

                case NEWS: {
                    if (convertView == null) {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.news_list_item, parent, false);
                    }
                }
                break;

                case BANNER: {
                    if (convertView == null) {
                        convertView = new TkImageView(getActivity());

                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the banner this row shows (its Url is the tag set at bind).
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
                                startActivity(browserIntent);
                            }
                        });
                    }
                }
                break;

                case WAITING: {
                    if (convertView == null) {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.wait_layout, parent, false);
                    }
                }
                break;
            }

            // The second switch binds data; MAIN rows need nothing more here.
            switch (item.type) {
                case NEWS: {
                    if (convertView instanceof NewsListItemView) {
                        NewsListItemView itemView = (NewsListItemView) convertView;
                        itemView.setNews(item.news);
                    }
                }
                break;

                case BANNER: {
                    if (convertView instanceof TkImageView) {
                        TkImageView imageView = (TkImageView) convertView;
                        imageView.setBackgroundColor(Color.WHITE);
                        imageView.setWrapByHeight(true);

                        // Banners rotate across binds, e.g. with 3 banners successive banner binds
                        // show 0, 1, 2, 0.
                        Banner banner = banners.get(bannerIndex);
                        // The tag carries the URL that the click listener opens.
                        imageView.setTag(banner.Url);
                        imageView.setBitmap(banner.Image, DataManager.bannerImagePath(banner), null);

                        bannerIndex = (bannerIndex + 1) % banners.size();
                    }
                }
                break;

                // Binding the waiting row asks for the next page, starting after the newest shown
                // news; the answer arrives through the receiver.
                case WAITING: {
                    String lastTime = null;
                    if (items.size() > 0) {
                        for (int i = items.size() - 1; i >= 0; i--) {
                            if (items.get(i).news != null) {
                                lastTime = items.get(i).news.PubDate;
                                break;
                            }
                        }
                    }
                    if (lastTime != null) {
                        DataManager.downloadMore(getActivity(), NewsFragment.this.moreType, id, lastTime);
                    }
                }
                break;
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Each ItemType gets its own recycling pool, so views of different kinds are never
            // reused for each other.
            return ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type.ordinal();
        }
    }

    private enum ItemType {
        MAIN,
        NEWS,
        BANNER,
        WAITING
    }
}
