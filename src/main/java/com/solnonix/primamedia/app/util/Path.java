/*
 * Resolves a relative path to an absolute one under app storage: the first non-null of the
 * external files directory, the external cache directory and the internal cache directory, or the
 * external storage root before Froyo. A "/" is inserted only when the relative path lacks one, and
 * an exception is thrown when all three directories are null.
 */
package com.solnonix.primamedia.app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Path {
    public static String pathFor(Context context, String relativePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File[] paths = new File[]{
            context.getExternalFilesDir(null),
            context.getExternalCacheDir(),
            context.getCacheDir()};
            for (File path : paths) {
                if (path != null) {
                    return path.getAbsolutePath() +
                            (relativePath.startsWith("/") ? "" : "/") + relativePath;
                }
            }
            throw new RuntimeException("Didn't found path to store data...");
        } else {
            return Environment.getExternalStorageDirectory() +
                    (relativePath.startsWith("/") ? "" : "/") + relativePath;
        }
    }
}
