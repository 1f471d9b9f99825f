/*
 * Keeps favorite news items in a local SQLite table with one row per news id, where each row holds
 * the whole item serialized as JSON. All the static methods share one lazily created DBHelper, so
 * the Context passed on the first call is the one the helper is built with. addToFavorites fills
 * in the item's Category before it serializes the item, so the stored JSON already carries it.
 * getFavorites hands back an open cursor that the caller must close, while isInFavorites closes
 * its own.
 */
package com.solnonix.primamedia.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.util.Json;

public class FavoritesManager {

    private static final String FAVS_TABLE = "favorites";
    public static final String NEWS_FIELD = "news";
    private static final String ID_FIELD = "newsid";

    private static final int DB_VERSION = 1;
    /**
     * The file name is built from the class's qualified name, so renaming or moving the class
     * would open a different, empty database.
     */
    private static final String DB_NAME = FavoritesManager.class.getName() + ".PM_FAVS_DB";

    private static DBHelper dbHelper;

    private static DBHelper getDbHelper(Context c) {
        if (dbHelper == null) dbHelper = new DBHelper(c);
        return dbHelper;
    }

    public static Cursor getFavorites(Context c) {
        SQLiteDatabase db = getDbHelper(c).getReadableDatabase();
        if (db == null) throw new RuntimeException();
        // Column 0 is the id and column 1 the JSON; readers such as FavoritesFragment fetch the
        // item by index 1.
        return db.query(FAVS_TABLE, new String[] {ID_FIELD, NEWS_FIELD}, null, null, null, null, null);
    }

    public static void addToFavorites(Context c, News news) {
        // Changes the caller's News object itself, not a copy.
        news.Category = DataManager.getCategory(c, Integer.toString(news.CategoryId));
        SQLiteDatabase db = getDbHelper(c).getWritableDatabase();
        if (db == null) throw new RuntimeException();
        ContentValues cv = new ContentValues();
        cv.put(ID_FIELD, news.id);
        cv.put(NEWS_FIELD, Json.toJson(news));
        // Because the id is the primary key, replace overwrites an earlier save of the same item
        // instead of adding a duplicate.
        db.replace(FAVS_TABLE, null, cv);
    }

    public static void removeFromFavorites(Context c, String newsId) {
        SQLiteDatabase db = getDbHelper(c).getWritableDatabase();
        if (db == null) throw new RuntimeException();
        db.delete(FAVS_TABLE, ID_FIELD + " = ?", new String[] {newsId});
    }

    public static boolean isInFavorites(Context c, String newsId) {
        SQLiteDatabase db = getDbHelper(c).getReadableDatabase();
        if (db == null) throw new RuntimeException();
        Cursor cursor = db.query(FAVS_TABLE, new String[] {ID_FIELD}, ID_FIELD + " = ?", new String[] {newsId}, null, null, null);
        try {
            // A single matching row is enough for true; a null or empty cursor gives false.
            return cursor != null && cursor.moveToNext();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        private DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("create table if not exists " + FAVS_TABLE + "(" +
                    ID_FIELD + " text primary key, " +
                    NEWS_FIELD + " text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }
}
