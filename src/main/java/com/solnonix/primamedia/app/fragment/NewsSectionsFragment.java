/*
 * Shows news sections as a scrolling tab strip kept in step with a ViewPager: three fixed pages
 * (main, subjects, photo) and then one page per active category from DataManager. The
 * FragmentTabHost only supplies the tab indicators, since each tab's content is a plain Fragment.
 * The pager adapter creates the real section fragments and caches them weakly by position. A pager
 * listener and a tab listener mirror each other's selection unless fillingTabs is set. A
 * region-data local broadcast triggers reloadContent, which rebuilds the tabs from refreshed
 * categories and keeps the selected title. The inflated view is kept and handed back when the view
 * is recreated.
 */
package com.solnonix.primamedia.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.Category;
import com.solnonix.primamedia.app.view.TabView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class NewsSectionsFragment extends BaseFragment {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private FragmentTabHost mTabHost;
    /**
     * Tab asked for through setCurrentTab before the tab host exists; onCreateView applies it
     * after the first reloadContent.
     */
    private int initTabIndex = 0;
    private boolean fillingTabs;
    /**
     * Section last selected through the tab listener; null when that page had not been
     * instantiated yet.
     */
    private NewsSectionFragment activeFragment;
    /**
     * Kept across onDestroyView so a later onCreateView can return the same hierarchy instead of
     * inflating again.
     */
    private View view;

    public NewsSectionsFragment() {
        // Gives the fragment a non-null arguments bundle from the start.
        setArguments(new Bundle());
    }

    /**
     * Window coordinates of the tab at index 1, which getPageTitle names as subjects. It returns
     * null when the widget or tab is missing. Measured sizes are used, so the rect has zero size
     * before layout. Example: a tab at (120, 80) measuring 200x48 gives Rect(120, 80, 320, 128).
     */
    public Rect getSubjectsTabVisibleRects() {
        Rect result = null;
        if (mTabHost.getTabWidget() != null) {
            View view = mTabHost.getTabWidget().getChildTabViewAt(1);
            if (view != null) {
                int[] viewPos = new int[2];
                view.getLocationInWindow(viewPos);
                result = new Rect(viewPos[0], viewPos[1], viewPos[0] + view.getMeasuredWidth(), viewPos[1] + view.getMeasuredHeight());
            }
        }
        return result;
    }

    public Rect getPhotoPagesVisibleRects() {
        // Relies on instantiateItem creating a MainFragment for position 0 and the cache still
        // holding it.
        MainFragment fragment = (MainFragment) mSectionsPagerAdapter.getCachedFragment(0);
        return fragment.getPhotoPagesVisibleRects();
    }

    /**
     * Rebuilds every tab from the adapter's current categories. While fillingTabs is set, the
     * pager and tab listeners stop syncing each other, and further reload requests are ignored;
     * an abandoned rebuild clears it too.
     */
    private void reloadContent() {
        if (isDestroyed() || fillingTabs)  {
            return;
        }
        fillingTabs = true;
        // The title is captured before the tabs are cleared, so the same section is reselected by
        // name even if categories shifted position.
        String curTabTitle = mSectionsPagerAdapter.getPageTitle(mTabHost.getCurrentTab()) == null ?
                null : mSectionsPagerAdapter.getPageTitle(mTabHost.getCurrentTab()).toString();
        // Holds the current height so the tab host does not collapse while it has no tabs.
        mTabHost.setMinimumHeight(mTabHost.getMeasuredHeight());
        TabWidget tw = mTabHost.getTabWidget();
        assert tw != null;
        try {
            // Moves to the first tab before clearing. If this throws, the rebuild is abandoned and
            // the old tabs stay.
            mTabHost.setCurrentTab(0);
        } catch(Throwable e) {
            fillingTabs = false;
            return;
        }
        mTabHost.clearAllTabs();
        // Re-reads the categories from DataManager, so the count and titles below reflect the new
        // data.
        mSectionsPagerAdapter.notifyDataSetChanged();
        int curIndex = 0;
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            CharSequence title= mSectionsPagerAdapter.getPageTitle(i);
            // Example: if the selected section was at index 5 and a category before it was
            // dropped, its title is now found at index 4. With duplicate titles the last match
            // wins.
            if (curTabTitle != null && title.equals(curTabTitle)) {
                curIndex = i;
            }


            TextView tv = new TextView(getActivity());
            tv.setSingleLine(true);
            tv.setBackgroundResource(R.drawable.tab_item_bg);
            tv.setTextAppearance(getActivity(), R.style.TabItemStyle);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setText(title);
            int pleft = getResources().getDimensionPixelSize(R.dimen.tab_item_padding_left);
            int ptop = getResources().getDimensionPixelSize(R.dimen.tab_item_padding_top);
            tv.setPadding(pleft, ptop, pleft, ptop);

            try {
                // The tab tag is the index as a string. The content class is a bare Fragment,
                // because the pager shows the real pages.
                mTabHost.addTab(mTabHost
                    .newTabSpec(Integer.toString(i))
                    .setIndicator(tv), Fragment.class , null);
            } catch (Throwable e) {
                fillingTabs = false;
                return;
            }
        }
        mTabHost.setCurrentTab(curIndex);
        // The listeners are quiet here, so the pager is moved to the same section as well.
        mViewPager.setCurrentItem(curIndex);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.BASE && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            View tview = mTabHost.getTabWidget().getChildTabViewAt(curIndex);
            if (tview != null) {
                tview.setSelected(true);
            }
        }

        fillingTabs = false;
    }

    /**
     * Before onCreateView the index is only stored. After that it switches the tab, and the tab
     * listener moves the pager.
     */
    public void setCurrentTab(int tab) {
        if (mTabHost == null) {
            initTabIndex = tab;
        } else {
            mTabHost.setCurrentTab(tab);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    // Reloads only while the fragment is attached and not destroyed; other actions
                    // are ignored.
                    if (getActivity() != null && !isDestroyed()) {
                        if (action.equals(DataManager.ACTION_REGION_DATA)) {
                            reloadContent();
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A reused view may still hang on its old container, and it must be detached before being
        // returned again.
        if (view != null && view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }

        IntentFilter filter = new IntentFilter(DataManager.ACTION_REGION_DATA);
        // Registered on every onCreateView call, including reuse; onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        if (view != null) {
            // Reuse skips all setup below, so the adapter, listeners and tab strip from the first
            // creation stay in place.
            return view;
        }
        view = inflater.inflate(R.layout.fragment_sections, container, false);
        assert view != null;

        view.setSaveEnabled(true);
        MainActivity activity = (MainActivity)getActivity();
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter = new SectionsPagerAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!fillingTabs) {
                    // Swiping the pager selects the matching tab unless a rebuild is running.
                    mTabHost.setCurrentTab(position);
                }
            }
        });


        final TabView tw = (TabView)view.findViewById(android.R.id.tabs);
        mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        mTabHost.setup(activity, getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (!fillingTabs) {
                    int curTab = mTabHost.getCurrentTab();
                    // Tapping a tab moves the pager to the same index.
                    mViewPager.setCurrentItem(curTab);

                    tw.onTabChanged(tabId);

                    // Null when the pager has not created that page yet. didBecomeActive is only
                    // called on a fragment that is attached.
                    NewsSectionFragment fragment = (NewsSectionFragment) mSectionsPagerAdapter.getCachedFragment(curTab);
                    if (fragment != null) {
                        if (((Fragment) fragment).getActivity() != null) {
                            fragment.didBecomeActive();
                        }
                    }
                    activeFragment = fragment;
                }
            }
        });
        tw.setDividerDrawable(null);

        // The tab widget is moved into a horizontal scroll view that takes its place at index 0 of
        // the parent layout, so wide strips can scroll.
        LinearLayout ll = (LinearLayout) tw.getParent();
        assert ll != null;

        TabView.HorizontalScrollView hs = new TabView.HorizontalScrollView(activity);

        hs.setTabView(tw);

        hs.setHorizontalFadingEdgeEnabled(true);
        hs.setFadingEdgeLength(getResources().getDimensionPixelSize(R.dimen.tabs_fading_edge_length));

        hs.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        hs.setFillViewport(true);

        ll.addView(hs, 0);
        ll.removeView(tw);
        hs.addView(tw);
        hs.setHorizontalScrollBarEnabled(false);

        reloadContent();
        // Applied after the first build so the index refers to existing tabs.
        mTabHost.setCurrentTab(initTabIndex);

        if (DataManager.getRegionId(getActivity()) != null) {
            // Started only when a region is stored. Its ACTION_REGION_DATA broadcast reaches the
            // receiver and triggers reloadContent.
            DataManager.downloadRegionData(getActivity());
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        super.onDestroyView();

        Handler handler = new Handler();
        // After 500 ms, if the fragment has been destroyed by then, the kept view is detached from
        // whatever parent it still has.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the child fragment manager so a stale one is not reused after reattaching
        try {
            // Reflection on the support library's private field name. A missing or inaccessible
            // field becomes a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        ((SectionsPagerAdapter)mViewPager.getAdapter()).clearFragments(getFragmentManager().beginTransaction());
        // Also unregistered here; onDestroyView already does so on the normal path.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    public class SectionsPagerAdapter extends PagerAdapter {
        private ArrayList<Category> categories;
        /**
         * Weak references, so the cache does not keep removed fragments alive; lookups can return
         * null.
         */
        private SparseArray<WeakReference< Fragment> > fragmentsHash = new SparseArray<WeakReference<Fragment> >();
        public Fragment getCachedFragment(int position) {
            WeakReference<Fragment> fragmentRef = fragmentsHash.get(position);
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        /**
         * Removes all cached fragments in the given transaction, empties the cache, and commits
         * allowing state loss; any commit failure is swallowed.
         */
        public void clearFragments(FragmentTransaction tr) {
            if (fragmentsHash != null) {
                for (int i = 0; i < fragmentsHash.size(); i++) {
                    WeakReference<Fragment> ref = fragmentsHash.valueAt(i);
                    if (ref != null) {
                        Fragment f = ref.get();
                        if (f != null) {
                            tr.remove(f);
                        }
                    }
                }
                fragmentsHash.clear();
            }

            try {
                tr.commitAllowingStateLoss();
            } catch (Throwable e) {
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Categories are reloaded on every notify, so getCount, titles and getItemPosition all
            // see the same list.
            categories = DataManager.getActiveCategories(getActivity());
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are fragments, so a view belongs to the fragment whose root view it is.
            return view == ((Fragment)object).getView();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are added and removed through the parent fragment manager, not the child
            // manager set up for the tab host.
            getFragmentManager().beginTransaction().disallowAddToBackStack().remove((Fragment)object).commit();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = new MainFragment();
                    break;

                case 1:
                    fragment = new SubjectsFragment();
                    break;

                case 2:
                    fragment = new PhotoFragment();
                    break;

                default:
                    // Category pages start at position 3, so position 3 shows categories[0].
                    Category category = categories.get(position - 3);
                    fragment = new NewsFragment();
                    ((NewsFragment)fragment).setMore(category, null);
                    // Kept for getItemPosition.
                    fragment.getArguments().putInt("position", position);
                    fragment.getArguments().putString("category", category.id);
                    break;
            }

            // The fragment is added into the pager container itself, and the transaction is
            // committed right away.
            getFragmentManager().beginTransaction().disallowAddToBackStack().add(container.getId(), fragment).commit();
            // Overwrites any earlier entry for this position.
            fragmentsHash.put(position, new WeakReference<Fragment>(fragment));
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // A category page stays while its category is still at its position. Otherwise it is
            // rebuilt, so that it shows the category of its tab.
            if (object instanceof NewsFragment) {
                // Example: a page saved at position 5 looks at index 2. If only two categories
                // remain, or a different id sits there now, the page is rebuilt.
                int index = ((Fragment) object).getArguments().getInt("position") - 3;
                if (categories == null || index >= categories.size()
                        || !categories.get(index).id.equals(((Fragment) object).getArguments().getString("category"))) {
                    return POSITION_NONE;
                }
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            // Three fixed pages plus one per category; four categories give 7 pages.
            return categories == null ? 3 : categories.size() + 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result = null;

            switch (position) {
                case 0:
                    result = getString(R.string.main).toUpperCase();
                    break;
                case 1:
                    result = getString(R.string.subjects).toUpperCase();
                    break;
                case 2:
                    result = getString(R.string.photo).toUpperCase();
                    break;
                default:
                    // Positions beyond the category list give a null title.
                    if (categories != null && position - 3 >= 0 && position - 3 < categories.size()) {
                        Category category = categories.get(position - 3);
                        result = category.title.toUpperCase();
                    }
                    break;
            }

            return result;
        }
    }
}
