/*
 * Tests Network.sendRequestAsync with Got handlers that record the status, the body and the
 * calling thread. A 200 body is saved to EXTRA_FILE_TO_SAVE, while a 404 leaves that file alone.
 * Only one singletone request per URL runs at a time, and later requests are either refused or
 * attached to it. Status 0 with no body comes when the proxy port has nothing listening. Each test
 * polls the handlers' fields with await.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Looper;

import com.solnonix.primamedia.app.util.Network;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Network's rules against the stand-in portal, reached through the proxy AppTest sets. */
public class NetworkTest extends AppTest {

    private static final String API = "http://newsportal.example/export/win_phone/";

    /** Records its result and whether it came on the main looper's thread. */
    private static class Got extends Network.RequestHandler {
        volatile Integer status;
        volatile byte[] body;
        volatile boolean onMain;
        /**
         * inBackground picks where onResult runs: the tests expect the main looper's thread when
         * it is false and another thread when it is true.
         */
        Got(boolean inBackground) { super(inBackground); }
        /**
         * Empty here; a subclass overrides it to hold the request before its result.
         */
        @Override public void onContent(HttpResponse response) {}
        @Override public void onResult(int status, byte[] body, HttpResponse response) {
            onMain = Thread.currentThread() == Looper.getMainLooper().getThread();
            this.body = body;
            this.status = status;
        }
    }

    private static Got send(Got got, String url, Bundle extra) {
        Network.sendRequestAsync(got, url, Network.Http_command.GET, extra);
        return got;
    }

    /**
     * file is the path to save the body to, or null; singletone allows one running request per
     * URL, and attach joins a running one instead of being refused.
     */
    private static Bundle extras(String file, boolean singletone, boolean attach) {
        Bundle b = new Bundle();
        b.putString(Network.EXTRA_FILE_TO_SAVE, file);
        b.putBoolean(Network.EXTRA_SINGLETONE_REQUEST_ID, singletone);
        b.putBoolean(Network.EXTRA_ATTACH_SINGLETONE_HANDLER, attach);
        return b;
    }

    @Test
    public void savesTheBodyOn200AndKeepsTheFileOn404() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File saved = new File(dir, "new/regions");
        // The test does not create the folder new, yet it expects the file to be saved inside it.
        Got ok = send(new Got(false), API + "regions", extras(saved.getPath(), false, false));
        File old = new File(dir, "old");
        Files.write(old.toPath(), "old".getBytes());
        // A region the portal does not know answers 404.
        Got missing = send(new Got(false), API + "region/99", extras(old.getPath(), false, false));
        await(() -> ok.status != null && missing.status != null);
        assertEquals(200, (int) ok.status);
        assertTrue(ok.onMain);
        assertTrue(new String(ok.body, StandardCharsets.UTF_8).contains("east.example"));
        // The saved file holds exactly the 200 body.
        assertArrayEquals(ok.body, Files.readAllBytes(saved.toPath()));
        assertEquals(404, (int) missing.status);
        assertEquals("old", new String(Files.readAllBytes(old.toPath())));
    }

    @Test
    public void sendsOneSingletoneRequestPerUrlAtATime() throws Exception {
        String url = API + "region/25";
        CountDownLatch gate = new CountDownLatch(1);
        // Holds the running request on its thread until the others have been asked for.
        Got first = send(new Got(true) {
            @Override public void onContent(HttpResponse response) {
                try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }, url, extras(null, true, false));
        Got refused = send(new Got(false), url, extras(null, true, false));
        Got attached = send(new Got(false), url, extras(null, true, true));
        await(() -> refused.status != null);
        // While first is still running, a second singletone request without attach ends at once
        // with -1.
        assertEquals(-1, (int) refused.status);
        assertNull(first.status);
        gate.countDown();
        await(() -> first.status != null && attached.status != null);
        assertEquals(200, (int) attached.status);
        // The attached handler gets the same array object as first, delivered on the main thread.
        assertSame(first.body, attached.body);
        assertFalse(first.onMain);
        assertTrue(attached.onMain);
        // Once it has ended, the URL can be asked for again.
        Got again = send(new Got(false), url, extras(null, true, false));
        await(() -> again.status != null);
        assertEquals(200, (int) again.status);
    }

    @Test
    public void failsWithZeroWhenNoHttpAnswerComes() throws Exception {
        int closed;
        // Binding port 0 takes a free port, and closing it leaves a port with no listener, so the
        // proxy connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            Got got = send(new Got(false), API + "regions", null);
            await(() -> got.status != null);
            // A failed connection reports status 0 and a null body.
            assertEquals(0, (int) got.status);
            assertNull(got.body);
        } finally {
            // Restores the proxy port for the tests that follow.
            System.setProperty("http.proxyPort", port);
        }
    }
}
