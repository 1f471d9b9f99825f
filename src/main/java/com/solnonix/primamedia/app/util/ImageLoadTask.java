/*
 * Decodes a cached image file into a bitmap sized to an ImageView and gives it to that view on the
 * main thread. run is executed on ImageLoader's background handler thread. It first posts a
 * measuring step to the main looper and blocks on a lock condition until that step reports the
 * view's measured size and whether the view is still bound to this task's path in
 * ImageLoader.viewPaths. It then decodes through ImageLoader.getBitmap and posts the bitmap back,
 * checking the binding again before setting it.
 */
package com.solnonix.primamedia.app.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class ImageLoadTask implements Runnable {
    final File file;
    final ImageLoader.OnLoadOnUIListener onLoad;
    /**
     * Weak so a pending task does not keep the view alive; null when setImage was called without a
     * view.
     */
    final WeakReference viewRef;
    final String rpath;
    /**
     * width, height and validTarget are written by the main-thread step and read here after await
     * returns; the shared lock hands them over.
     */
    int width, height;
    boolean validTarget;
    ImageLoadTask(WeakReference viewReference,
                         String relativePath,
                         File file,
                         ImageLoader.OnLoadOnUIListener onLoadListener) {
        this.viewRef = viewReference;
        this.rpath = relativePath;
        this.file = file;
        this.onLoad = onLoadListener;
    }
    @Override
    public void run() {
        if (viewRef == null || viewRef.get() == null) {
            return ;
        }
        // wait for result
        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        // The lock is held before posting, so the main-thread step blocks on it until await
        // releases it and its signal cannot be missed.
        lock.lock();
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        ImageView iView = (ImageView) viewRef.get();
                        // Fails when the view was rebound by a later setImage call to another
                        // path, so stale loads are dropped.
                        validTarget = iView != null
                                && ImageLoader.viewPaths.containsKey(iView)
                                && ImageLoader.viewPaths.get(iView).equals(rpath);
                        if (!validTarget) {
                            return ;
                        }
                        width = iView.getMeasuredWidth();
                        height = iView.getMeasuredHeight();
                        // Zero sizes become 1, so a view unmeasured in both directions fails the
                        // check below: 0x0 becomes 1x1 and is rejected, while 0x200 becomes 1x200
                        // and passes.
                        if (width == 0) {
                            width = 1;
                        }
                        if (height == 0) {
                            height = 1;
                        }
                        validTarget = width > 1 || height > 1;
                    } finally {
                        // Signalled in finally so the waiting thread wakes even after the early
                        // return.
                        condition.signal();
                        lock.unlock();
                    }
                }
            });
            condition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        if (!validTarget) {
            // view is gone, bound to another url or not measured
            return ;
        }
        final Bitmap bitmap = ImageLoader.getBitmap(file, width, height);
        // getBitmap returns null for undecodable files and may have deleted them.
        if (bitmap == null) {
            if (onLoad != null) {
                onLoad.onError();
            }
        } else {
            // return bitmap back on UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ImageView iView = (ImageView) viewRef.get();
                    // The view may have been rebound while decoding ran, so the binding is checked
                    // again and the unused bitmap is recycled.
                    if (iView == null || !ImageLoader.viewPaths.containsKey(iView)
                            || !ImageLoader.viewPaths.get(iView).equals(rpath)) {
                        // double check validity and check appropriate url, bitmap is useless
                        bitmap.recycle();
                        return;
                    }
                    ImageLoader.setImageBitmap(iView, bitmap);
                    if (onLoad != null) {
                        onLoad.onLoad();
                    }
                }
            });
        }
    }
}
