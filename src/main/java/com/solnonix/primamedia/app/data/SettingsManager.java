/*
 * Reads and writes user settings in one private SharedPreferences file, with each setting under a
 * fixed key and every write going through commit, which writes synchronously. When a setting was
 * never stored, the defaults are: text size 0, offline off, update on enter on, navigation help
 * on, and every category on. For categories only the disabled state is stored, and each change to
 * a category sends a local broadcast so that listeners can refresh.
 */
package com.solnonix.primamedia.app.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class SettingsManager {

    private static final String PREFS_NAME = "PM_PREFS";

    private static final String PREFIX = SettingsManager.class.getName() + ".";

    /**
     * PREFIX already ends in the class name and a dot, so the action gets the class name twice,
     * for example "<class name>.<class name>.ACTION.ACTIVE_RUBRIC".
     */
    private static final String ACTION_PREFIX = PREFIX + SettingsManager.class.getName() + ".ACTION.";

    public static final String ACTION_ACTIVE_RUBRIC = ACTION_PREFIX + "ACTIVE_RUBRIC";

    public static void setTextSize(Context c, int textSize) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("text_size", textSize).commit();
    }

    public static int getTextSize(Context c) {
        // Returns 0 until setTextSize has stored a value.
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("text_size", 0);
    }

    public static void setOfflineEnabled(Context c, boolean enabled) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("offline_enabled", enabled).commit();
    }

    public static boolean getOfflineEnabled(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("offline_enabled", false);
    }

    public static void setOnEnterUpdateEnabled(Context c, boolean enabled) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("on_enter_update_enabled", enabled).commit();
    }

    public static boolean getOnEnterUpdateEnabled(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("on_enter_update_enabled", true);
    }

    public static void setNavigationHelpEnabled(Context c, boolean enabled) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("navigation_help_enabled", enabled).commit();
    }

    public static boolean getNavigationHelpEnabled(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("navigation_help_enabled", true);
    }

    public static void setCategoryEnabled(Context c, String ctgId, boolean enabled) {
        // Enabling removes the key instead of storing true, so the default of true in
        // getCategoryEnabled applies and only disabled categories stay in the file.
        if (enabled) c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove("category_" + ctgId).commit();
        else c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("category_" + ctgId, enabled).commit();
        // Sent on every call, even when the value did not change.
        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(ACTION_ACTIVE_RUBRIC));
    }

    public static boolean getCategoryEnabled(Context c, String ctgId) {
        // The key is "category_" followed by the id, so id "5" gives "category_5"; a missing key
        // counts as enabled.
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("category_" + ctgId, true);
    }
}
