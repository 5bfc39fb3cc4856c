package com.brivovan.sdk.impl.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.error.ApiException;
import com.brivovan.sdk.impl.error.DetailedApiException;
import com.brivovan.sdk.impl.error.HttpStatusException;
import com.brivovan.sdk.impl.error.TransportException;
import com.brivovan.sdk.impl.http.AppKeyChecker;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.stubs.KeyServerStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppKeySyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sdk-prefs", 0);
    private KeyServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so the check list read by the assertions holds only this test's
        // requests.
        server = new KeyServerStandIn("/api");
        System.setProperty("brivovan.api.base", server.base());
        // A new process for this app: the registration task is kept per process
        NAPlatform.destroy(app);
        // Clearing the static field through reflection lets initialize create a task again in this
        // test.
        Field task = RegistrationScheduler.class.getDeclaredField("task");
        task.setAccessible(true);
        task.set(null, null);
        NAPlatform.initialize(app, "key-1", new ArrayList<NADeviceType>());
    }

    @After
    public void tearDown() {
        NAPlatform.destroy(app);
        server.stop();
    }

    /** The platform's sync managers, found through their registered connectivity receivers. */
    private List<SyncManager> syncManagers() {
        NAPlatform.get(app);
        List<SyncManager> managers = new ArrayList<SyncManager>();
        // Only receivers registered for the connectivity action are searched; any other receiver
        // type among them is skipped.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (r instanceof NetworkChangeReceiver) {
                managers.add(((NetworkChangeReceiver) r).syncManager);
            }
        }
        return managers;
    }

    private void connect(int type, boolean roaming) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        network.setRoaming(roaming);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
        // Robolectric delivers the broadcast only when the main looper is idled, so the receiver
        // has run when this method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangeSendsKeyStoresRefusalAndSchedulesNextSync() throws Exception {
        List<SyncManager> managers = syncManagers();
        assertEquals(1, managers.size());
        SyncManager sync = managers.get(0);

        connect(ConnectivityManager.TYPE_WIFI, false);
        // Polls for up to 1000 × 10 ms = 10 s; the sync runs off the main thread, so "last_sync"
        // shows up only after the server has answered.
        for (int i = 0; i < 1000 && !prefs.contains("last_sync"); i++) {
            Thread.sleep(10);
        }
        synchronized (sync.syncRunnable) {
            // SyncRunnable.run holds this lock until it has scheduled the next sync
        }
        // Exactly one check, so the connect call did not start a second sync.
        assertEquals(1, server.checks().size());
        Map<String, String> sent = server.checks().get(0);
        assertEquals("key-1", sent.get("app_id"));
        assertEquals(app.getPackageName(), sent.get("pkg_name"));
        assertEquals(NAPlatform.get(app).getVersion(), sent.get("sdk_version"));
        // The default is true, so this passes only if false was stored after the server refused
        // the key.
        assertFalse(prefs.getBoolean("app_key_status", true));
        // The next sync is 360 minutes after the last: 360 × 60000 = 21,600,000 ms past the stored
        // "last_sync".
        assertEquals(prefs.getLong("last_sync", 0) + 360 * 60000L, sync.nextSyncTime);
    }

    @Test
    public void noSyncOnMeteredOrRoamingNetwork() throws Exception {
        SyncManager sync = syncManagers().get(0);
        connect(ConnectivityManager.TYPE_MOBILE, false);
        // Mobile but not roaming first, then Wi-Fi but roaming: neither connection should start a
        // sync.
        connect(ConnectivityManager.TYPE_WIFI, true);
        // The dispatcher has one thread: once this marker ran, any sync queued before it has too
        final CountDownLatch drained = new CountDownLatch(1);
        sync.dispatcher.executeInBackground(new Runnable() {
            public void run() {
                drained.countDown();
            }
        });
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        assertTrue(server.checks().isEmpty());
        assertFalse(prefs.contains("last_sync"));
    }

    @Test
    public void errorAnswersThrowAndKeepStoredStatus() throws Exception {
        // Answers with the status named by app_id; "gzip" is a gzipped 500
        HttpServer errors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errors.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Pulls the app_id value out of the query, e.g. "app_id=404&pkg_name=pkg" gives
                // "404".
                String id = ex.getRequestURI().getQuery().replaceAll(".*app_id=(\\w+).*", "$1");
                byte[] body = "<h1>uncaught throw `boom'</h1>".getBytes("UTF-8");
                if (id.equals("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream out = new GZIPOutputStream(zipped);
                    out.write(body);
                    out.close();
                    body = zipped.toByteArray();
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                // "gzip" becomes status 500 with a compressed body; any other id is parsed as the
                // status itself.
                ex.sendResponseHeaders(id.equals("gzip") ? 500 : Integer.parseInt(id), body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        errors.start();
        System.setProperty("brivovan.api.base", "http://127.0.0.1:" + errors.getAddress().getPort());
        // Stored true first, so the check after each RegistrationTask run shows that a failed
        // check left the status unchanged.
        new SdkPreferences(app).setAppKeyStatus(true);
        String[] ids = {"401", "404", "500", "gzip"};
        // Expected per id: 401 gives TransportException, 404 gives HttpStatusException, and 500,
        // plain or gzipped, gives DetailedApiException.
        Class[] thrown = {TransportException.class, HttpStatusException.class,
                DetailedApiException.class, DetailedApiException.class};
        Field detail = DetailedApiException.class.getDeclaredField("detail");
        detail.setAccessible(true);
        try {
            for (int i = 0; i < ids.length; i++) {
                try {
                    AppKeyChecker.checkAppKey(ids[i], "pkg", "1.0");
                    fail(ids[i]);
                } catch (ApiException e) {
                    assertEquals(ids[i], thrown[i], e.getClass());
                    if (i >= 2) {
                        // The detail is the word "boom" taken from the HTML error body, and the
                        // gzipped body must be decompressed to yield it as well.
                        assertEquals("boom", detail.get(e));
                    }
                }
                // The task is built by hand with the failing id, so it calls this error server
                // directly.
                new RegistrationTask(new AppKeyChecker(), new SdkPreferences(app), ids[i], "pkg", "1.0").run();
                assertTrue(prefs.getBoolean("app_key_status", false));
            }
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            errors.stop(0);
        }
    }
}
