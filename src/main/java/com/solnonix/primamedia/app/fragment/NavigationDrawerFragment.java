/*
 * Builds the navigation drawer as one list: the nine fixed DMenuItem rows first, then the titles
 * of the active categories. A tap closes the drawer and turns the row position back into either a
 * section or a category index for the host activity, which must implement
 * NavigationDrawerCallbacks. A local broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, rebuilds the rows when region data or the active rubric changes. The activity must
 * call setUp to tie the drawer to its toolbar; until then isDrawerOpen returns false and
 * closeDrawer does nothing.
 */
package com.solnonix.primamedia.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Category;

import java.util.ArrayList;

/**
 * The drawer: the fixed sections of DMenuItem, then the active categories. It opens the main
 * section as soon as it is created.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Rows follow declaration order, and the click handler maps positions through values().
     * Reordering constants changes which row opens which section, and adding one moves every
     * category row down.
     */
    public enum DMenuItem {
        MAIN(R.string.nav_main),
        REGION(R.string.nav_region),
        SUBJECTS(R.string.nav_subjects),
        PHOTO(R.string.nav_photo),
        FAVORITES(R.string.nav_favorites),
        SETTINGS(R.string.nav_settings),
        ABOUT(R.string.nav_about),
        ABOUT_DEV(R.string.nav_about_dev),
        SEND_MAIL(R.string.nav_send_mail);

        /**
         * String resource for the row title; only reloadItems reads it.
         */
        private final int titleId;

        DMenuItem(int titleId) {
            this.titleId = titleId;
        }
    }

    /**
     * onAttach casts the host context to this interface, so an activity that does not implement it
     * fails with a ClassCastException on attach.
     */
    public interface NavigationDrawerCallbacks {
        void onSectionItemSelected(DMenuItem item);

        void onCategorySelected(int index);
    }

    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Null until setUp runs; isDrawerOpen and closeDrawer check it.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ArrayAdapter<String> mAdapter;

    /**
     * Runs for both actions in the filter. reloadItems ignores it while no view has created the
     * adapter.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadItems();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(DataManager.ACTION_REGION_DATA);
        filter.addAction(SettingsManager.ACTION_ACTIVE_RUBRIC);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        // onAttach has already set mCallbacks, so the main section is requested here, before this
        // fragment has any view.
        mCallbacks.onSectionItemSelected(DMenuItem.MAIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // A new adapter for each view; reloadItems fills it.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeDrawer();
                // Example: with nine sections, row 9 is category 0 and row 11 is category 2.
                int sections = DMenuItem.values().length;
                if (position < sections) {
                    mCallbacks.onSectionItemSelected(DMenuItem.values()[position]);
                } else {
                    mCallbacks.onCategorySelected(position - sections);
                }
            }
        });
        // Broadcasts received before this point found no adapter, so the rows are filled now.
        reloadItems();
        return listView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate on the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The sections in their order, then the active categories in the order the sections pager
     * gives them tabs.
     */
    private void reloadItems() {
        if (mAdapter == null) {
            return;
        }
        // Clearing first keeps a repeated broadcast from duplicating rows.
        mAdapter.clear();
        for (DMenuItem item : DMenuItem.values()) {
            mAdapter.add(getString(item.titleId));
        }
        // A null result leaves only the nine section rows.
        ArrayList<Category> categories = DataManager.getActiveCategories(getActivity());
        if (categories != null) {
            for (Category category : categories) {
                mAdapter.add(category.title);
            }
        }
    }

    /**
     * Ties the drawer to the activity's toolbar. Opening and closing it rebuilds the options menu,
     * which depends on isDrawerOpen.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                (Toolbar) getActivity().findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(toggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }
}
