/*
 * Helpers over one shared Gson instance: null-tolerant field reads from a JsonObject, and
 * conversion to and from strings and files. getString and getInt return null or 0 when the object
 * is null, the key is absent or the value is JSON null. Both fromFile methods return null when the
 * file is missing or reading or parsing throws, and they close the reader in every case.
 */
package com.solnonix.primamedia.app.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;

public class Json {
    private static final Gson gson = new Gson();
    public static String getString(JsonObject obj, String key) {
        String str = null;
        if (obj != null && obj.has(key)) {
            JsonElement element = obj.get(key);
            if (!element.isJsonNull()) {
                // Non-string primitives such as numbers come back as their text.
                str = element.getAsString();
            }
        }
        return str;
    }
    public static int getInt(JsonObject obj, String key) {
        // A returned 0 cannot be told apart from a missing key or a JSON null.
        int value = 0;
        if (obj != null && obj.has(key)) {
            JsonElement element = obj.get(key);
            if (!element.isJsonNull()) {
                // A value that is not numeric makes getAsInt throw, unlike the absent case.
                value = element.getAsInt();
            }
        }
        return value;
    }
    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
    public static <T> T fromJson(String json, Class<T> clz) {
        return gson.fromJson(json, clz);
    }
    public static <T> T fromFile(String path, Class<T> clz) {
        T obj = null;
        File file = new File(path);
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                obj = gson.fromJson(reader, clz);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return obj;
    }
    /**
     * Takes a Type so generic targets, such as a list built with Gson's TypeToken, can be read.
     */
    public static <T> T fromFile(String path, Type type) {
        T obj = null;
        File file = new File(path);
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                obj = gson.fromJson(reader, type);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return obj;
    }
}
