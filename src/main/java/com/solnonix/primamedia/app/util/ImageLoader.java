/*
 * Binds images to ImageViews from a local file cache, downloading through Network when the cached
 * file is missing. setImage records the view's cache path in viewPaths and clears the view, then
 * either posts an ImageLoadTask to a single low-priority background looper thread when the file
 * exists, or requests the url with the file path to save to and posts the task once the request
 * returns HTTP 200. viewPaths is the shared state that lets a task see that its view was rebound
 * meanwhile. getBitmap and calculateInSampleSize decode the file downsampled toward the view's
 * size, and listener callbacks go through OnLoadOnUIListener.
 */
package com.solnonix.primamedia.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;

/**
 * Class to load images from storage or network
 * into an {@link android.widget.ImageView}
 */
public class ImageLoader {
    /**
     * Tells setImage's caller where the image comes from; setImage returns null instead when it
     * loads nothing.
     */
    public static enum ImageSource {
        storage,// saved file localy
        net     // loaded from the net
    }
    /**
     * Holds the listener weakly so a pending load does not keep it alive; runOnUI chooses between
     * calling it on the current thread and posting it to the main looper.
     */
    static class OnLoadOnUIListener {
        private WeakReference<OnLoadListener> onLoadListener;
        private boolean runOnUI = true;
        public OnLoadOnUIListener(final OnLoadListener listener) {
            onLoadListener = new WeakReference<OnLoadListener>(listener);
        }
        public void onLoad() {
            final OnLoadListener listener = onLoadListener.get();
            if (listener != null) {
                if (!runOnUI) {
                    listener.onLoad();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Read again inside the posted runnable because the listener may be
                            // collected before the post runs.
                            OnLoadListener l = onLoadListener.get();
                            if (l != null) {
                                l.onLoad();
                            }
                        }
                    });
                }
            }
        }
        public void onError() {
            final OnLoadListener listener = onLoadListener.get();
            if (listener != null) {
                if (!runOnUI) {
                    listener.onError();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final OnLoadListener listener = onLoadListener.get();
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    });
                }
            }
        }
    }
    public interface OnLoadListener {
        void onLoad();
        void onError();
    }
    private static final String CACHE_PATH = "image_loader_cache";

    /**
     * Maps each view to the cache path it currently expects; the last setImage call for a view
     * wins, and weak keys let views be collected.
     */
    static WeakHashMap<View, String> viewPaths = new WeakHashMap<View, String>();

    /**
     * Created once by getHandler and shared by every load, so decode tasks run one at a time on
     * one thread.
     */
    private static Handler mHandler;
    /**
     * Synchronized so only one thread is started; the caller blocks until that thread has prepared
     * its looper and built the handler, since new Handler() binds to the looper of the thread that
     * creates it.
     */
    private static synchronized Handler getHandler() {
        if (mHandler != null) {
            return mHandler;
        }
        // create background handler

        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        lock.lock();
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                lock.lock();
                mHandler = new Handler();
                condition.signal();
                lock.unlock();
                Looper.loop();
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        try {
            condition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        lock.unlock();
        return mHandler;
    }
    /**
     * Does nothing when the view has no context; otherwise the bitmap of a previous BitmapDrawable
     * is recycled before the new one, or null to clear, is set.
     */
    static void setImageBitmap(ImageView img, Bitmap bitmap) {
        if (img.getContext() == null)
            return ;
        // need to recycle if ImageView uses no empty drawable before
        Drawable drawable = img.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
        }
        img.setImageBitmap(bitmap);
    }
    /**
     * Reset image to null
     * @param img
     */
    public static void setNullImage(ImageView img) {
        setImageBitmap(img, null);
        // Removing the path also makes any task still pending for this view drop its result.
        viewPaths.remove(img);
    }
    /**
     *
     * @param imgView - ImageView to put bitmap
     * @param url - url to load the image from if it is not stored localy
     * @param relativePath
     *           - path in the local cache to store the image; derived from url if null
     */
    public static ImageSource setImage(final ImageView imgView,
                                       final String url, String relativePath,
                                       final Bundle inextra,
                                       final OnLoadListener onLoadListener) {
        return setImage(imgView.getContext(), imgView, url, relativePath,
                inextra,
                onLoadListener);
    }
    /**
     * Gives the cache file path for an explicit relative path, adding "/" only when missing:
     * "a/b.jpg" becomes "image_loader_cache/a/b.jpg" under the base from Path.pathFor.
     */
    public static String imagePath(Context context, String relativePath) {
        return Path.pathFor(context,
                CACHE_PATH + (relativePath.startsWith("/") ? "" : "/")
                + relativePath);
    }
    public static ImageSource setImage(Context context,
                                       final ImageView imgView,
                                       final String url, String relativePath,
                                       final Bundle inextra,
                                       final OnLoadListener onLoadListener) {
        // Listener callbacks default to the main thread.
        return setImage(context, imgView, url, relativePath, inextra, onLoadListener, true);
    }
    public static ImageSource setImage(Context context,
                                final ImageView imgView,
                                final String url, String relativePath,
                                final Bundle inextra,
                                final OnLoadListener onLoadListener,
                                boolean onLoadCallBackUI) {
        if (context == null) {
            throw new RuntimeException();
        }
        // Only both null is rejected; a null view with a url just downloads into the cache and
        // reports through the listener.
        if (imgView == null && url == null) {
            throw new NullPointerException();
        }
        // Reached only with a view, since null view and null url threw above; the view is cleared
        // and unbound.
        if (url == null) {
            setImageBitmap(imgView, null);
            viewPaths.remove(imgView);
            // show null image coz bad url
            return null;
        }
        final OnLoadOnUIListener onLoad = onLoadListener == null ? null : new OnLoadOnUIListener(onLoadListener);
        if (onLoad != null) {
            onLoad.runOnUI = onLoadCallBackUI;
        }
        // do loading url logic
        final ImageSource imgSrc;
        final Bundle extra = inextra == null ? new Bundle() : inextra;
        // put flags to handle singleton requests
        extra.putBoolean(Network.EXTRA_SINGLETONE_REQUEST_ID, true);
        extra.putBoolean(Network.EXTRA_ATTACH_SINGLETONE_HANDLER, true);
        final Context ctx = context.getApplicationContext();
        String rpath = relativePath;
        if (relativePath == null) {
            Uri uri = Uri.parse(url);
            rpath = "url_path/"+uri.getHost() + "/" + uri.getPath();
        }
        // Binding the new path before any loading starts makes tasks pending for an older path
        // fail their check; the view shows nothing meanwhile.
        if (imgView != null) {
            viewPaths.put(imgView, rpath);
            setImageBitmap(imgView, null);
        }
        final String path = Path.pathFor(ctx, CACHE_PATH + "/" + rpath);
        final File file = new File(path);
        final WeakReference<ImageView>
                reference = imgView == null ? null : new WeakReference<ImageView>(imgView);
        final Runnable loadTask = new ImageLoadTask(reference, rpath, file, onLoad);
        // On 200 with a view the decode task jumps to the front of the background queue; without a
        // view, downloading the file is the whole job, so the listener is told directly. Any other
        // status reports an error.
        final Network.RequestHandler requestHandler = new Network.RequestHandler(true) {
            @Override
            public void onResult(int status, byte[] bytes, HttpResponse response) {
                if (status == HttpURLConnection.HTTP_OK) {
                    if (reference != null) {
                        getHandler().postAtFrontOfQueue(loadTask);
                    } else {
                        Log.d(ImageLoader.class.getName(), "onload: " + url);
                        if (onLoad != null) {
                            onLoad.onLoad();
                        }
                    }
                } else {
                    if (onLoad != null) {
                        onLoad.onError();
                    }
                }
            }
            @Override
            public void onContent(HttpResponse response) {

            }
        };
        // Unmeasured sizes become 1, as in ImageLoadTask; without a view both are 0 and the check
        // below is skipped.
        int viewWidth = (imgView != null) ? (imgView.getMeasuredWidth() == 0 ? 1 : imgView.getMeasuredWidth()) : 0;
        int viewHeight = (imgView != null) ? (imgView.getMeasuredHeight() == 0 ? 1 : imgView.getMeasuredHeight()) : 0;
        // A view unmeasured in both directions returns null with no load or request, though its
        // path stays bound and it stays cleared.
        if (imgView != null && viewWidth < 2 && viewHeight < 2) {
            // probably during layout procedure, or something else
            return null;
        }
        // With no view and an existing file nothing else is done and the listener is not called.
        if (file.exists()) {
            // load bitmap from storage
            if (imgView != null)  {
                // decode on the background handler thread
                getHandler().postAtFrontOfQueue(loadTask);
            }
            imgSrc = ImageSource.storage;
        } else {
            // load image from net
            extra.putString(Network.EXTRA_FILE_TO_SAVE, path);
            Network.sendRequestAsync(requestHandler,url, Network.Http_command.GET, extra);
            imgSrc = ImageSource.net;
        }
        return imgSrc;
    }
    /**
     * Returns null for a zero size. Decoding runs twice: once for bounds only, to choose a sample
     * size, then for pixels. A null decode deletes the file so the next setImage downloads it
     * again; a failed delete throws, which the Throwable catch below takes and tries the delete
     * once more. OutOfMemoryError keeps the file, any other Throwable deletes it, and both return
     * null.
     */
    static Bitmap getBitmap(File file, int width, int height) {
        Bitmap bitmap = null;
        if (width == 0 || height == 0) {
            return bitmap;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                Log.d(ImageLoader.class.getName(),
                        "failed decode image: " + file.getAbsolutePath() + " deleting...");
                if (file.exists() && !file.delete()) {
                    throw new RuntimeException();
                }
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch(Throwable ex) {
            ex.printStackTrace();
            file.delete();
        }
        return bitmap;
    }

    /**
     * Doubles the sample size while both reduced dimensions exceed their limits; width is compared
     * with a reqHeight limit and height with a reqWidth limit, each lowered by a third when
     * reqWidth is over 400. For 1600x1200 and 300x300: 1 gives 1600 and 1200, then 2 gives 800 and
     * 600, then 4 gives 400 and 300, and 300 is not over 300, so 4 is returned. The result is
     * always a power of two, at least 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        while ((width / inSampleSize) > (reqHeight - (reqWidth > 400 ? (reqHeight / 3) : 0))
                && (height / inSampleSize) > (reqWidth - (reqWidth > 400 ? (reqWidth / 3) : 0))) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
