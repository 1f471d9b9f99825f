/*
 * Hosts the app's main screen: a navigation drawer, a stack of content fragments, a region picker,
 * and the menu for the news item being shown. With no stored region, downloadRegions shows a
 * spinner and asks DataManager for the region list. The resulting local broadcast reaches
 * receiver, which tries to locate the device, and showRegionsDialog then matches that point
 * against polygons in a raw resource to preselect a region. mProgressDialog, locationManager,
 * targetPoint and pendingRegion carry this flow across callbacks and dialogs. The fragments list
 * mirrors the fragment back stack and changes only through clearFragmentsStack, pushFragment and
 * popFragment.
 */
package com.solnonix.primamedia.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.data.model.Region;
import com.solnonix.primamedia.app.fragment.AboutDevFragment;
import com.solnonix.primamedia.app.fragment.AboutFragment;
import com.solnonix.primamedia.app.fragment.FavoritesFragment;
import com.solnonix.primamedia.app.fragment.NavigationDrawerFragment;
import com.solnonix.primamedia.app.fragment.NewsSectionsFragment;
import com.solnonix.primamedia.app.fragment.SettingsFragment;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer fragment calls back into onSectionItemSelected and onCategorySelected when the user
 * picks an entry.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touch input until the flag is cleared, so
     * every call with true needs a later call with false.
     */
    public void setIgnoreTouches(boolean ignore) {

        if (ignore) {

            getWindow().setFlags(
                    WindowManager.LayoutParams. FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        } else {

            getWindow().clearFlags(WindowManager.LayoutParams. FLAG_NOT_TOUCHABLE);
        }

    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again. A non-null news item brings up
     * the news menu with its comment count, and null returns to the plain or updating menu.
     */
    public void setCurrentNews(News news) {

        currentNews = news;
        supportInvalidateOptionsMenu();
    }

    public NewsSectionsFragment getNewsSectionsFragment() {
        return mNewsSectionsFragment;
    }

    /**
     * Mirrors the fragment stack. Index 0 is the root fragment, added without a back-stack entry,
     * and each later element matches one back-stack entry. Entries are appended only when
     * pushFragment's posted task runs.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Maps a region key, which must equal a Region title to be preselected, to named areas. Each
     * area is a list of [x, y] vertex pairs, compared against a point built as (latitude,
     * longitude).
     */
    private HashMap<String, HashMap<String, float[][]>> coordinates = new HashMap<String, HashMap<String, float[][]>>();

    /**
     * Replaces coordinates with the parsed resource. The finally block closes the reader even if
     * parsing throws, and close errors are dropped.
     */
    private void loadRegions() {
        InputStreamReader reader = new InputStreamReader(getResources().openRawResource(R.raw.areas_coordinates));
        try {
            coordinates = new Gson().fromJson(
                    reader,
                    new TypeToken<HashMap<String, HashMap<String, float[][]>>>() {}.getType()
            );
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The device position as (latitude, longitude), or null when no fix has been found. The
     * receiver and locationListener set it, and showRegionsDialog reads it.
     */
    private Point targetPoint;

    /**
     * A centred TextView inside the toolbar, used instead of the action bar title to show the
     * stored region title.
     */
    private TextView navTitleView;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private FavoritesFragment mFavoritesFragment;
    private SettingsFragment mSettingsFragment;
    private NewsSectionsFragment mNewsSectionsFragment;
    private AboutFragment mAboutFragment;
    private AboutDevFragment mAboutDevFragment;

    /**
     * The progress dialog currently shown, or null. Code that shows a new one dismisses the old
     * one first, so at most one is tracked.
     */
    private ProgressDialog mProgressDialog;

    /**
     * True only between downloadRegions and either the ACTION_REGIONS broadcast or cancelling its
     * spinner. The receiver handles a region list only while this is true.
     */
    private boolean pendingRegion;

    /**
     * Offers the downloaded regions in a single-choice dialog. The one whose polygon contains
     * targetPoint is preselected, and a Done button is added when such a region was found.
     */
    private void showRegionsDialog() {

        String locatedRegion = null;

        // Polygons are parsed only when there is a point to test. Without one the dialog opens
        // with nothing checked.
        if(targetPoint != null) {

            loadRegions();

            boolean found = false;

            Polygon.Builder polygonBuilder;

            // Find the region whose area polygon contains the located point
            for(Map.Entry<String, HashMap<String, float[][]>> regionAreas: coordinates.entrySet()) {

                for(Map.Entry<String, float[][]> area: regionAreas.getValue().entrySet()) {

                    // Each area gets a fresh builder, so vertices never carry over from one
                    // polygon to the next.
                    polygonBuilder = Polygon.Builder();

                    for(float[] coord: area.getValue()) {

                        polygonBuilder.addVertex(new Point(coord[0], coord[1]));

                    }

                    Polygon polygon = polygonBuilder.build();

                    // The first containing area ends the search. Because the maps are HashMaps, if
                    // areas overlap, iteration order decides which region wins.
                    if(polygon.contains(targetPoint)) {

                        found = true;

                        break;
                    }

                }

                if(found) {

                    locatedRegion = regionAreas.getKey();

                    break;
                }

            }

        }

        // Drops the parsed map so it is not held between dialogs. The next located call parses the
        // resource again.
        coordinates = null;

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // An empty or null list means the download failed. The alert below then finishes the
        // activity on cancel if no region has ever been stored.
        final List<Region> regions = DataManager.getRegions(this);

        if(regions == null || regions.size() == 0) {

            final MainActivity activity = this;

            new AlertDialog.Builder(this).setMessage(
                    R.string.failed_to_download_regions
            ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (DataManager.getRegionTitle(activity) == null) {
                        activity.finish();
                    }
                }
            }).show();

            return;
        }

        String[] titles = new String[regions.size()];
        for (int i = 0; i < regions.size(); i++) {
            titles[i] = regions.get(i).title;
        }

        final MainActivity activity = this;

        // Tapping a title commits the choice at once. The initial checked index is -1 when nothing
        // was located, or the title's position otherwise; with titles [A, B, C] and located B,
        // item 1 starts checked. An unmatched located title also gives -1 from indexOf.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setSingleChoiceItems(titles, locatedRegion == null ? -1 : Arrays.asList(titles).indexOf(locatedRegion), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                clearFragmentsStack();

                DataManager.setRegion(activity, regions.get(which).id);

                navTitleView.setText(DataManager.getRegionTitle(activity));

                // A null title after setRegion means that region's data is not present yet. The
                // spinner waits for ACTION_REGION_DATA, whose handler dismisses it.
                if (DataManager.getRegionTitle(activity) == null) {
                    showProgressDialog();
                }
            }
        }).setTitle(R.string.please_select_your_region).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Leaving the picker without any stored region closes the activity, since the
                // screen has nothing to show without one.
                if (DataManager.getRegionTitle(activity) == null) {
                    activity.finish();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DataManager.getRegionTitle(activity) == null) {
                    activity.finish();
                }
            }
        });

        // The Done button appears only when the located title is in the list. The list view's
        // checked position is then that preselected item or the user's later tap, never -1.
        if(locatedRegion != null) {

            if(Arrays.asList(titles).contains(locatedRegion)) {

                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                        dialog.dismiss();

                        clearFragmentsStack();

                        DataManager.setRegion(activity, regions.get(checkedPosition).id);

                        navTitleView.setText(DataManager.getRegionTitle(activity));

                        if (DataManager.getRegionTitle(activity) == null) {
                            showProgressDialog();
                        }
                    }
                });

            }

        }

        builder.show();
    }

    /**
     * Non-null only while a locating run is active. locationListener, the dialog buttons and
     * onDestroy test it before stopping updates, and set it to null to end the run.
     */
    LocationManager locationManager;

    /**
     * Both providers report to this one listener. The first fix ends the run, and any fix
     * delivered after that finds locationManager null and is ignored.
     */
    LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {

            if(locationManager != null) {

                targetPoint = new Point(
                    (float)location.getLatitude(),
                    (float)location.getLongitude()
                );

                // On Android M and later, updates are removed only when a location permission is
                // held, the same condition under which they were requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        locationManager.removeUpdates(locationListener);

                    }

                } else {

                    locationManager.removeUpdates(locationListener);

                }

                locationManager = null;

                // targetPoint now holds the fix, so the picker can preselect the region that
                // contains it.
                showRegionsDialog();
            }
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override public void onProviderEnabled(String provider) {}

        @Override public void onProviderDisabled(String provider) {}
    };

    /**
     * Set in onDestroy. Once true, onReceive drops all broadcasts.
     */
    private boolean destroyed;

    /**
     * Handles the local broadcasts registered in onCreate. Update start and finish refresh the
     * menu. A region list starts locating and then the picker. Region data refreshes the title.
     * Current region resets the content to the first tab.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent == null) return;

            String action = intent.getAction();

            if (action == null) return;

            if(destroyed) return;

            // The menu shows the updating item only while DataManager.isUpdating() is true, so
            // both the start and the finish of an update rebuild it.
            if (action.equals(DataManager.ACTION_UPDATE_START)
                    || action.equals(DataManager.ACTION_UPDATE_FINISH)
                    ) {

                supportInvalidateOptionsMenu();

            } else if (action.equals(DataManager.ACTION_REGIONS)) {

                // Clearing the flag first makes a repeated or late ACTION_REGIONS broadcast a
                // no-op until downloadRegions runs again.
                if (!pendingRegion) return;

                pendingRegion = false;

                boolean success = intent.getBooleanExtra(DataManager.EXTRA_SUCCESS, false);

                // On failure the alert is shown but the method does not return. Locating still
                // runs, and showRegionsDialog later checks the stored region list itself.
                if (!success) {

                    final MainActivity activity = MainActivity.this;

                    new AlertDialog.Builder(MainActivity.this).setMessage(
                            R.string.failed_to_download_regions
                    ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (DataManager.getRegionTitle(activity) == null) {
                                activity.finish();
                            }
                        }
                    }).show();

                }

                if(locationManager == null) {

                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                }

                // Clears any point from an earlier run, so a run that finds nothing gives the
                // picker no preselection.
                targetPoint = null;

                Location lastLocation = null;

                // The quickest source is tried first: the cached network fix, then the cached GPS
                // fix, and only then live updates behind a spinner.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    }

                } else {

                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                }

                if(lastLocation != null) {

                    targetPoint = new Point(
                            (float)lastLocation.getLatitude(),
                            (float)lastLocation.getLongitude()
                    );

                    showRegionsDialog();

                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        try {

                            // The GPS provider may be absent or refused. Any throwable here leaves
                            // lastLocation null and the code falls through to live updates.
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        } catch (Throwable ignore) {}

                    }

                } else {

                    try {

                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    } catch (Throwable ignore) {}

                }

                if(lastLocation != null) {

                    targetPoint = new Point(
                            (float)lastLocation.getLatitude(),
                            (float)lastLocation.getLongitude()
                    );

                    showRegionsDialog();

                    return;
                }

                // Replaces the download spinner. The doc comment on newProgressDialog explains why
                // that dialog's dismiss listener leaves the new one in place.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = newProgressDialog(R.string.locating);

                // Lets the user skip locating. Updates stop and the picker opens with targetPoint
                // still null, so nothing is preselected.
                mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.set_region_manually), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (locationManager != null && locationListener != null) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                    locationManager.removeUpdates(locationListener);

                                }

                            } else {

                                locationManager.removeUpdates(locationListener);

                            }
                        }

                        locationManager = null;

                        mProgressDialog = null;

                        showRegionsDialog();
                    }
                });

                // Replaces the default cancel listener. Besides clearing mProgressDialog it stops
                // locating, and closes the activity when no region id has been stored.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRegion = false;

                        if (locationManager != null && locationListener != null) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                    locationManager.removeUpdates(locationListener);

                                }

                            } else {

                                locationManager.removeUpdates(locationListener);

                            }

                        }

                        locationManager = null;

                        mProgressDialog = null;

                        if (DataManager.getRegionId(MainActivity.this) == null) {
                            finish();
                        }
                    }
                });

                mProgressDialog.show();

                // Minimum time and distance are both 0, so the first fix from either provider
                // arrives as soon as it is available. A provider that is missing or refused
                // throws, and the exception is ignored; if both fail, the spinner stays until the
                // user chooses manually or cancels.
                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                        }

                    } else {

                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                    }

                } catch (Exception ignore) {}

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        try {

                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                        } catch (Throwable ignore) {}


                    }

                } else {

                    try {

                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    } catch (Throwable ignore) {}

                }
            } else if (action.equals(DataManager.ACTION_REGION_DATA)) {
                // Ends the wait started in showRegionsDialog when a chosen region had no title
                // yet.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                navTitleView.setText(DataManager.getRegionTitle(MainActivity.this));

                // With offline mode on, a newly loaded region's data is fetched in full, as on
                // startup.
                if (SettingsManager.getOfflineEnabled(context)) {
                    DataManager.updateAllData(context);
                }
            } else if (action.equals(DataManager.ACTION_CURRENT_REGION)) {
                // Resets the screen to tab 0 of the news sections.
                mNavigationDrawerFragment.closeDrawer();
                openNewsSectionsFragment(0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops the framework from restoring old
        // fragments, so the empty fragments list matches what is on screen.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The receiver is registered before downloadRegions can start a request, so the
        // ACTION_REGIONS result always finds it in place.
        IntentFilter filter = new IntentFilter(DataManager.ACTION_REGIONS);
        filter.addAction(DataManager.ACTION_REGION_DATA);
        filter.addAction(DataManager.ACTION_CURRENT_REGION);
        filter.addAction(DataManager.ACTION_UPDATE_START);
        filter.addAction(DataManager.ACTION_UPDATE_FINISH);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The default title is hidden, and this centred view shows the region title, which is null
        // until a region is chosen.
        navTitleView = new TextView(this);
        navTitleView.setGravity(Gravity.CENTER);
        navTitleView.setTextAppearance(this, R.style.NavTitleStyle);
        myToolbar.addView(navTitleView, new Toolbar.LayoutParams(Gravity.CENTER));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        navTitleView.setText(DataManager.getRegionTitle(this));

        // With no stored region id, the first launch starts the download, locate and pick flow.
        if (DataManager.getRegionId(this) == null) {
            downloadRegions();
        }

        // Offline mode refreshes all data on every creation of the activity.
        if (SettingsManager.getOfflineEnabled(this)) {
            DataManager.updateAllData(this);
        }
    }

    /**
     * A messageId of 0 selects the default please_wait text. Cancel or dismiss clears
     * mProgressDialog while it still holds this dialog, unless a caller replaces these listeners.
     * A dismissed dialog's listener runs later, when mProgressDialog may hold its successor.
     */
    private ProgressDialog newProgressDialog(int messageId) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(messageId == 0 ? R.string.please_wait : messageId));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (MainActivity.this.mProgressDialog == dialog) {
                    MainActivity.this.mProgressDialog = null;
                }
            }
        });
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (MainActivity.this.mProgressDialog == dialog) {
                    MainActivity.this.mProgressDialog = null;
                }
            }
        });

        return progressDialog;
    }

    /**
     * Any current dialog is dismissed first. Its dismiss listener runs later, sees that
     * mProgressDialog already holds the new dialog, and leaves it alone.
     */
    private void showProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = newProgressDialog(0);
        mProgressDialog.show();
    }

    /**
     * The order matters: showProgressDialog sets mProgressDialog, the flag is raised before the
     * request, and the cancel listener is then replaced. Cancelling before the list arrives clears
     * pendingRegion, so the late broadcast is ignored.
     */
    private void downloadRegions() {
        showProgressDialog();
        pendingRegion = true;
        final MainActivity activity = this;
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRegion = false;

                if(locationManager != null && locationListener != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            locationManager.removeUpdates(locationListener);

                        }

                    } else {

                        locationManager.removeUpdates(locationListener);

                    }

                }

                locationManager = null;

                mProgressDialog = null;

                // Reached from the drawer's REGION item as well, where a region is already stored
                // and cancelling just keeps it.
                if (DataManager.getRegionId(activity) == null) {
                    finish();
                }
            }
        });
        DataManager.downloadRegions(this);
    }

    /**
     * The news item whose actions the menu and the action methods use. It is null when no item is
     * open.
     */
    private News currentNews;

    /**
     * Always returns true, so the menu is shown even when it is left empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The news menu appears only while an item is set and the drawer is closed. Otherwise the
        // updating menu appears while an update runs, and nothing appears when neither holds.
        if (currentNews != null && !mNavigationDrawerFragment.isDrawerOpen()) {

            getMenuInflater().inflate(R.menu.news_content, menu);

            MenuItem commentsItem = menu.findItem(R.id.action_comments);

            if(commentsItem != null) {

                int count = 0;

                // The count is trimmed and parsed, so " 12 " gives the title suffix ": 12". A
                // null, non-numeric or zero value leaves the plain comments title.
                if(currentNews.CommCount != null) {

                    try {

                        count = Integer.parseInt(currentNews.CommCount.trim());

                    } catch (Throwable ignore) {
                    }
                }

                commentsItem.setTitle(
                        getResources().getString(R.string.comments)
                                + (count > 0 ? (": " + count) : "")
                );

            } else {

                // Reached only if the inflated news menu lacks the comments item.
                throw new RuntimeException();

            }

        } else {

            if (DataManager.isUpdating()) {
                getMenuInflater().inflate(R.menu.main_updating, menu);
            }
        }

        return true;
    }

    /**
     * Each action and its overloads read currentNews, so they must run only after setCurrentNews
     * has been given a non-null item. The MenuItem and View overloads match the signatures Android
     * needs for onClick attributes in menu and layout XML.
     */
    public void commentsAction() {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentNews.CommUrl));
        startActivity(browserIntent);

    }

    public void commentsAction(MenuItem item) {
        commentsAction();
    }

    public void commentsAction(View view) {
        commentsAction();
    }

    /**
     * Shares the item's URL as plain text behind a chooser, prefixed with the app name.
     */
    public void shareAction() {
        Intent i = ShareCompat.IntentBuilder.from(this)
                .setChooserTitle(R.string.share_link)
                .setText("PrimaMedia: " + currentNews.Url)
                .setType("text/plain")
                .createChooserIntent();
        startActivity(i);
    }

    public void shareAction(MenuItem item) {
        shareAction();
    }

    public void shareAction(View view) {
        shareAction();
    }

    public void openInSiteAction() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentNews.Url));
        startActivity(browserIntent);
    }

    public void openInSiteAction(MenuItem item) {
        openInSiteAction();
    }

    public void openInSiteAction(View view) {
        openInSiteAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed here without any action. Every other item goes to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // A fix still being waited for must not reach this activity once it is gone.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity lives on through a configuration change handled here, and so does its
        // receiver.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The existing sections fragment is reused only while it is on top of the stack. Otherwise the
     * stack is cleared and a new one is pushed, and in both cases the requested tab is selected.
     */
    public void openNewsSectionsFragment(int index) {
        if (mNewsSectionsFragment == null || fragments.get(fragments.size() - 1) != mNewsSectionsFragment) {
            clearFragmentsStack();
            pushFragment((mNewsSectionsFragment = new NewsSectionsFragment()));
        }

        mNewsSectionsFragment.setCurrentTab(index);
    }

    /**
     * MAIN, SUBJECTS and PHOTO map to tabs 0, 1 and 2 of one sections fragment. Every other screen
     * replaces the whole stack unless its fragment is already on top.
     */
    @Override
    public void onSectionItemSelected(NavigationDrawerFragment.DMenuItem section) {
        switch (section) {
            case MAIN:
                openNewsSectionsFragment(0);
                break;
            case REGION:
                // Reruns the full download, locate and pick flow even when a region is already
                // stored.
                downloadRegions();
                break;
            case SUBJECTS:
                openNewsSectionsFragment(1);
                break;
            case PHOTO:
                openNewsSectionsFragment(2);
                break;
            case FAVORITES:
                if (mFavoritesFragment == null || fragments.get(fragments.size() - 1) != mFavoritesFragment) {
                    clearFragmentsStack();
                    pushFragment((mFavoritesFragment = new FavoritesFragment()));
                }
                break;
            case SETTINGS:
                if (mSettingsFragment == null || fragments.get(fragments.size() - 1) != mSettingsFragment) {
                    clearFragmentsStack();
                    pushFragment((mSettingsFragment = new SettingsFragment()));
                }
                break;
            case ABOUT:
                if (mAboutFragment == null || fragments.get(fragments.size() - 1) != mAboutFragment) {
                    clearFragmentsStack();
                    pushFragment((mAboutFragment = new AboutFragment()));
                }
                break;
            case ABOUT_DEV:
                if (mAboutDevFragment == null || fragments.get(fragments.size() - 1) != mAboutDevFragment) {
                    clearFragmentsStack();
                    pushFragment((mAboutDevFragment = new AboutDevFragment()));
                }
                break;
            case SEND_MAIL: {

                // The mail goes to a mailbox on the domain named by the current region title,
                // through a chooser.
                Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@" + DataManager.getRegionTitle(this)));

                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.send_email));

                startActivity(Intent.createChooser(send, getResources().getString(R.string.choose_an_app_for_sending)));

                break;
            }
        }
    }

    /**
     * Categories follow the three fixed tabs, so category 0 opens tab 3 and category 2 opens tab
     * 5.
     */
    @Override
    public void onCategorySelected(int index) {
        openNewsSectionsFragment(3 + index);
    }

    /**
     * The cached fragment references are nulled so the next open creates new instances. The back
     * stack is then unwound to the root, and the root is removed without animation.
     */
    public void clearFragmentsStack() {
        mNewsSectionsFragment = null;
        mSettingsFragment = null;
        mAboutFragment = null;
        mFavoritesFragment = null;

        FragmentManager fm = getSupportFragmentManager();

        // Each fragment after the first added one back-stack entry, so a stack of 3 pops twice,
        // leaving fragments[0]. Pops are queued, and the remove below runs after them.
        for (int i = 0; i < fragments.size() - 1; i++) {
            fm.popBackStack();
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (fragments.size() > 0) {
            Fragment fr = fragments.get(0);
            // The flag is placed in the root fragment's own arguments, so each pushed fragment
            // must carry a non-null arguments Bundle.
            fr.getArguments().putBoolean("null_anim", true);
            ft.setCustomAnimations(0, 0);
            ft.remove(fr);
        }

        ft.commit();

        // The list is emptied at once, although the queued transactions apply later.
        fragments.clear();
    }

    /**
     * Posting defers both the list update and the transaction to a later message on this thread.
     * Until it runs, the new fragment is absent from fragments.
     */
    public void pushFragment(final Fragment fr) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragments.add(fr);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The first fragment becomes the root with no back-stack entry and no animation.
                // Later ones slide in and add one entry each, so Back undoes them in order.
                if (fragments.size() == 1) {
                    ft.disallowAddToBackStack();
                }
                if (fragments.size() > 1)
                    ft.setCustomAnimations(R.anim.slide_right_new,
                            R.anim.slide_right,
                            R.anim.slide_left_new,
                            R.anim.slide_left);
                ft.replace(R.id.content_frame, fr, "dstack");
                if (fragments.size() > 1) {
                    ft.addToBackStack(null);
                }
                // A commit that throws, for example after the activity's state has been saved, is
                // swallowed.
                try {
                    ft.commit();
                } catch (Throwable ignore) {
                }
            }
        }, 1);
    }

    /**
     * Keeps the list in step with the back stack by removing the last entry for each pop. An empty
     * list does nothing.
     */
    public void popFragment() {
        if (fragments.size() != 0) {

            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            fragments.remove(fragments.size() - 1);
        }
    }

    private static final String APP_ID = "YOUR_APP_ID";
}
