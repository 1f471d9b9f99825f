/*
 * Lists subjects from DataManager and reloads them after region-data downloads. A download starts
 * when the view is created (if no region title is stored or update-on-enter is on), on
 * pull-to-refresh, or from didBecomeActive before the adapter has loaded anything. The result
 * comes back as a local ACTION_REGION_DATA broadcast. The receiver records whether it succeeded,
 * stops the refresh spinner and makes the adapter reload. The adapter's getCount also drives the
 * EmptyView, showing progress before any result and a message once an empty result is known.
 * Tapping a subject pushes a NewsFragment for it onto MainActivity.
 */
package com.solnonix.primamedia.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Subject;
import com.solnonix.primamedia.app.view.EmptyView;
import com.solnonix.primamedia.app.view.SubjectListItemView;

import java.util.ArrayList;

public class SubjectsFragment extends BaseFragment implements NewsSectionFragment, SwipeRefreshLayout.OnRefreshListener {

    private ListView mListView;

    private ContentAdapter mAdapter;

    private EmptyView mEmptyView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set once a load result is known, either from a broadcast or because no download was needed;
     * getCount uses it to choose between progress and a message.
     */
    private boolean didLoadData;

    /**
     * Read only when didLoadData is true; it chooses between the "no subjects" and the "failed to
     * download" message.
     */
    private boolean successLoadData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        IntentFilter filter = new IntentFilter(DataManager.ACTION_REGION_DATA);

        // The receiver is registered before downloadDataIfNeeded runs, so a completion broadcast
        // sent after the download starts is received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        View rootView = inflater.inflate(R.layout.fragment_subjects, container, false);

        assert rootView != null;

        mListView = (ListView) rootView.findViewById(android.R.id.list);

        mEmptyView = (EmptyView)rootView.findViewById(android.R.id.empty);

        mListView.setAdapter(mAdapter = new ContentAdapter());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Uses the adapter's list directly, which getCount has already loaded by the time
                // a row can be clicked.
                Subject subject = mAdapter.items.get(position);

                NewsFragment fragment = new NewsFragment();
                fragment.setLayoutId(R.layout.fragment_subject_news);
                fragment.setTitle(subject.title);
                fragment.setMore(null, subject);

                ((MainActivity) getActivity()).pushFragment(fragment);

            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.tint, android.R.color.white, R.color.tint, android.R.color.white);

        // Called after mEmptyView is assigned, because downloadDataIfNeeded returns early while it
        // is null.
        downloadDataIfNeeded();

        return rootView;
    }

    @Override
    public void onRefresh() {
        downloadData(getActivity());
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            if (intent == null) {
                return;
            }

            action = intent.getAction();

            // Ignores broadcasts that arrive after the fragment has detached or been destroyed, so
            // the views are not touched then.
            if (action != null && getActivity() != null && !SubjectsFragment.this.isDestroyed()) {

                if (action.equals(DataManager.ACTION_REGION_DATA)) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    successLoadData = intent.getBooleanExtra(DataManager.EXTRA_SUCCESS, false);
                    didLoadData = true;
                    // The overridden notifyDataSetChanged reloads subjects from DataManager before
                    // the list redraws.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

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
        FragmentActivity activity = getActivity();

        if (activity == null || mEmptyView == null) {
            return;
        }
        // No stored region title means there is nothing cached to show, so a download is forced
        // even when update-on-enter is off.
        if (DataManager.getRegionTitle(activity) == null || SettingsManager.getOnEnterUpdateEnabled(activity)) {
            downloadData(activity);
        } else {
            // No download comes, so the stored data is what there is to show.
            didLoadData = successLoadData = true;
        }
    }

    private void downloadData(Context context) {
        if (context == null || mEmptyView == null) {
            return;
        }
        // Progress shows only while the EmptyView is visible, which getCount allows only when the
        // list has no items.
        mEmptyView.showProgress();
        DataManager.downloadRegionData(context);
    }

    private class ContentAdapter extends BaseAdapter {

        ArrayList<Subject> items;

        @Override
        public void notifyDataSetChanged() {
            // Reloads before notifying, so the getCount and getView calls that follow see the new
            // list.
            items = DataManager.getSubjects(getActivity());
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Loads lazily on the first count. The list may still be null afterwards, and it is
            // then counted as 0.
            if (items == null) {
                items = DataManager.getSubjects(getActivity());
            }

            final int count = items == null ? 0 : items.size();

            // For example, a failed download with nothing stored gives count 0 with didLoadData
            // true and successLoadData false, so the failure message is shown.
            if (count == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                if (didLoadData) {
                    mEmptyView.showMessage(successLoadData ? R.string.no_subjects : R.string.failed_to_download_subjects);
                } else {
                    mEmptyView.showProgress();
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
            }

            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public boolean hasStableIds() {
            // Row ids come from each Subject's hashCode, and the adapter reports them as stable.
            return true;
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.subjects_list_item, parent, false);
            }

            // The root of subjects_list_item must be a SubjectListItemView for this cast to work.
            SubjectListItemView subjectListItemView = (SubjectListItemView) convertView;

            assert subjectListItemView != null;

            subjectListItemView.setSubject(items.get(position));

            return subjectListItemView;
        }
    }


    @Override
    public void didBecomeActive() {
        // Only acts while the adapter's list is still null, meaning getCount has not yet loaded
        // anything, so a loaded list is not downloaded again.
        if (mAdapter != null && mAdapter.items == null) {
            downloadDataIfNeeded();
        }
    }

}
