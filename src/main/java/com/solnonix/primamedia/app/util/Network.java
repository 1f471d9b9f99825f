package com.solnonix.primamedia.app.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

/**
 * Asynchronous HTTP requests on a small pool of background threads, through
 * {@link HttpURLConnection} (so the JVM's http.proxyHost/http.proxyPort apply).
 */
public class Network {
    /** String extra: absolute path where a 200 answer's body is stored (atomically). */
    public static final String EXTRA_FILE_TO_SAVE = Network.class.getName() + ".EXTRA_FILE_TO_SAVE";
    /** boolean extra: no second request for a URL while one for it runs. */
    public static final String EXTRA_SINGLETONE_REQUEST_ID = Network.class.getName() + ".EXTRA_SINGLETONE_REQUEST_ID";
    /** boolean extra: with a singleton request, a second handler shares the running request's result. */
    public static final String EXTRA_ATTACH_SINGLETONE_HANDLER = Network.class.getName() + ".EXTRA_ATTACH_SINGLETONE_HANDLER";

    private static final String TAG = Network.class.getSimpleName();
    public enum Http_command { GET }

    /**
     * Receives onContent once the status and headers are in, then onResult with the body; a request
     * that got no HTTP answer ends with onResult(0, null, null) alone, and a refused duplicate of a
     * singleton request with onResult(-1, null, null).
     */
    public static abstract class RequestHandler {
        /** true: called on the network thread; false: posted to the main looper. */
        final boolean callInBackground;
        public RequestHandler(boolean callInBackground) {
            this.callInBackground = callInBackground;
        }
        public abstract void onResult(int status, byte[] body, HttpResponse response);
        public abstract void onContent(HttpResponse response);
    }

    /** A handler with the file it wants the body in (may be null). */
    private static final class Target {
        final RequestHandler handler;
        final String file;
        Target(RequestHandler handler, String file) { this.handler = handler; this.file = file; }
    }

    /** URL -> handlers of the running singleton request for it. */
    private static final Map<String, List<Target>> running = new HashMap<String, List<Target>>();

    private static final ExecutorService executor = Executors.newFixedThreadPool(6, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Network");
            t.setDaemon(true); // never keeps the process alive
            return t;
        }
    });

    public static void sendRequestAsync(final RequestHandler handler, final String url,
                                        final Http_command command, Bundle extra) {
        final Target target = new Target(handler, extra == null ? null : extra.getString(EXTRA_FILE_TO_SAVE));
        final boolean singleton = extra != null && extra.getBoolean(EXTRA_SINGLETONE_REQUEST_ID, false);
        final List<Target> targets = new ArrayList<Target>(Collections.singletonList(target));
        if (singleton) {
            boolean attach = extra.getBoolean(EXTRA_ATTACH_SINGLETONE_HANDLER, false);
            List<Target> current;
            synchronized (running) {
                current = running.get(url);
                if (current == null) running.put(url, targets);
                else if (attach) current.add(target);
            }
            if (current != null) {
                if (!attach) deliver(handler, false, -1, null, null);
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(url, command, singleton, targets);
            }
        });
    }

    private static void perform(String url, Http_command command, boolean singleton, List<Target> targets) {
        int status = 0; // no HTTP answer
        byte[] body = null;
        BasicHttpResponse response = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestMethod(command.name());
            int code = conn.getResponseCode();
            if (code < 0) throw new IOException("not an HTTP answer");
            response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, conn.getResponseMessage());
            for (int i = 0; conn.getHeaderField(i) != null; i++) {
                if (conn.getHeaderFieldKey(i) != null) // the status line has no key
                    response.addHeader(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
            }
            for (Target t : snapshot(url, singleton, targets, false))
                deliver(t.handler, true, code, null, response);
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) { // null: an error status without a body
                byte[] buffer = new byte[16384];
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                } finally {
                    in.close();
                }
            }
            body = out.toByteArray();
            status = code;
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + url + ": " + e);
        }
        // Once removed from the running map, no handler can attach any more.
        for (Target t : snapshot(url, singleton, targets, true)) {
            boolean saved = status != HttpURLConnection.HTTP_OK || t.file == null || saveFile(t.file, body);
            deliver(t.handler, false, saved ? status : 0, body, response);
        }
    }

    private static List<Target> snapshot(String url, boolean singleton, List<Target> targets, boolean finish) {
        synchronized (running) {
            if (finish && singleton) running.remove(url);
            return new ArrayList<Target>(targets);
        }
    }

    /** onContent (content true), onResult, or for status -1 the FailedResultRunnable. */
    private static void deliver(final RequestHandler handler, final boolean content, final int status,
                                final byte[] body, final HttpResponse response) {
        Runnable call = content || status != -1 ? new Runnable() {
            @Override
            public void run() {
                if (content) handler.onContent(response);
                else handler.onResult(status, body, response);
            }
        } : new FailedResultRunnable(handler);
        if (handler.callInBackground) {
            try {
                call.run();
            } catch (RuntimeException e) { // other handlers of the request still get theirs
                Log.e(TAG, "handler failed", e);
            }
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }

    /** Writes beside the target and renames, so the file is either the old one or complete. */
    private static boolean saveFile(String path, byte[] body) {
        File file = new File(path);
        File dir = file.getAbsoluteFile().getParentFile();
        File tmp = null;
        try {
            dir.mkdirs(); // a missing folder makes createTempFile throw
            tmp = File.createTempFile(file.getName() + ".", ".part", dir);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(body);
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) throw new IOException("cannot rename " + tmp);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "cannot save " + path + ": " + e);
            if (tmp != null) tmp.delete();
            return false;
        }
    }
}
