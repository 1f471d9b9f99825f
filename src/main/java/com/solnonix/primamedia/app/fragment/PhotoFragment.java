/*
 * Lists photo news with pull-to-refresh. Items are read from DataManager's stored photo data, and
 * tapping one opens GalleryActivity for it. Downloads start through DataManager.downloadMore and
 * finish with a local ACTION_MORE broadcast of photo type. That broadcast stops the spinner,
 * records success and makes the adapter reload from storage. When there are no items, didLoadData
 * and successLoadData pick the empty view: progress until a load ends, then a no-photos or failure
 * message. If the gallery returns open_news, a NewsContentFragment for the tapped item is pushed.
 */
package com.solnonix.primamedia.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.GalleryActivity;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.view.EmptyView;
import com.solnonix.primamedia.app.view.PhotoNewsListItemView;

import java.util.ArrayList;

public class PhotoFragment extends BaseFragment implements NewsSectionFragment, SwipeRefreshLayout.OnRefreshListener {
    private ListView mListView;
    private ContentAdapter mAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private News selectedNews;
    private EmptyView mEmptyView;
    /**
     * Set once a download has finished or was skipped. Until then an empty list shows progress.
     */
    private boolean didLoadData;
    /**
     * Chooses between the no-photos and the failed-download message when the list is empty.
     */
    private boolean successLoadData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        IntentFilter filter = new IntentFilter(DataManager.ACTION_REGION_DATA);
        filter.addAction(DataManager.ACTION_MORE);
        // Region data is also in the filter, but the receiver acts only on ACTION_MORE.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        assert rootView != null;
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mEmptyView = (EmptyView) rootView.findViewById(android.R.id.empty);

        mListView.setAdapter(mAdapter = new ContentAdapter());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read straight from the adapter's list and kept for onActivityResult, which uses
                // its id.
                selectedNews = mAdapter.items.get(position);
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("news", selectedNews.id);
                startActivityForResult(intent, 0);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.tint, android.R.color.white,
                R.color.tint, android.R.color.white);

        downloadDataIfNeeded();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; only the open_news extra decides.
        if (data != null && data.getBooleanExtra("open_news", false)) {
            MainActivity activity = (MainActivity) getActivity();
            NewsContentFragment newsContentFragment = new NewsContentFragment();
            newsContentFragment.setNewsId(selectedNews.id);
            activity.pushFragment(newsContentFragment);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (getActivity() != null && !isDestroyed()) {
                        if (action.equals(DataManager.ACTION_MORE)) {
                            DataManager.MoreType type = DataManager.MoreType.values()[intent.getIntExtra(DataManager.EXTRA_MORE_TYPE, -1)];
                            // Broadcasts for other content types are ignored.
                            if (type == DataManager.MoreType.photo) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                successLoadData = intent.getBooleanExtra(DataManager.EXTRA_SUCCESS, false);
                                didLoadData = true;
                                // Reloads items from storage through the adapter's override, so
                                // getCount then updates the empty view.
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        downloadData(getActivity());
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void downloadDataIfNeeded() {
        Context context = getActivity();
        if (context != null && mEmptyView != null) {
            // Downloads when no region title is stored or the update-on-enter setting is on.
            if (DataManager.getRegionTitle(context) == null || SettingsManager.getOnEnterUpdateEnabled(context)) {
                downloadData(context);
            } else {
                // No download comes, so the stored data is what there is to show.
                didLoadData = successLoadData = true;
            }
        }
    }

    private void downloadData(Context context) {
        if (context != null && mEmptyView != null) {
            // Progress shows until the ACTION_MORE broadcast arrives.
            mEmptyView.showProgress();
            DataManager.downloadMore(context, DataManager.MoreType.photo, null, null);
        }
    }

    @Override
    public void didBecomeActive() {
        // Only while the adapter has no list yet, either because getCount has not run or because
        // storage returned null.
        if (mAdapter != null && mAdapter.items == null) {
            downloadDataIfNeeded();
        }
    }

    private class ContentAdapter extends BaseAdapter {
        private ArrayList<News> items;

        @Override
        public void notifyDataSetChanged() {
            // The list is replaced from storage before observers are told, so the list view reads
            // fresh data.
            loadData();
            super.notifyDataSetChanged();
        }

        private void loadData() {
            items = DataManager.moreForType(getActivity(), DataManager.MoreType.photo, null, null);
        }

        @Override
        public int getCount() {
            // Lazily loads items on first use, and also sets the empty view's visibility and
            // content as a side effect of being counted.
            int result = 0;
            if (items == null) {
                loadData();
            }
            result = items == null ? 0 : items.size();

            if (result == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                if (didLoadData) {
                    mEmptyView.showMessage(successLoadData ? R.string.no_photos : R.string.failed_to_download_photos);
                } else {
                    mEmptyView.showProgress();
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
            }

            return result;
        }

        @Override
        public Object getItem(int i) {
            // The click handler reads items directly, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int index) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                PhotoNewsListItemView itemView = (PhotoNewsListItemView) getActivity().getLayoutInflater().inflate(R.layout.photo_news_item_layout, viewGroup, false);
                if (itemView != null) {
                    ViewGroup.LayoutParams params = itemView.getImageView().getLayoutParams();
                    // The image height is two thirds of the list width, for example 720 px wide
                    // gives 480 px. It is set only when a new row is inflated, and recycled rows
                    // keep it.
                    params.height = (int)(viewGroup.getMeasuredWidth() / 1.5);
                }
                convertView = itemView;
            }
            PhotoNewsListItemView newsListItemView = (PhotoNewsListItemView) convertView;

            if (newsListItemView != null) {
                News news = items.get(i);
                newsListItemView.setNews(news);
            }
            return convertView;
        }
    }
}
