/*
 * Checks how QuadaVan.initialize reaches or fails authentication and what the SDK does afterwards.
 * Some tests use the host's full backend. Others start the host against a MockWebServer whose
 * queued responses or Dispatcher script the auth replies, so a test can shape each reply and count
 * the requests. Outcomes are read from host.calls (the callback names and messages the host
 * records, in order), from BKSdk's appActive flag, from stored preferences, and from SQL row
 * counts over the SDK's database through count.
 */
package com.quadavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.quadavan.utils.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;

import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/** The start, from QuadaVan.initialize to the authenticated SDK with its inbox loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final SdkHost host = new SdkHost();
    /**
     * Each test has its own server; only the tests that script replies start it.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.shutdown();
    }

    @Test
    public void startAuthenticatesAndLoadsTheInbox() throws Exception {
        assertTrue(host.withBackend().start());
        // Putting host.calls in the message shows every recorded callback if success is missing.
        assertTrue(host.calls.toString(), host.has("onAuthenticationSuccess"));
        String userId = QuadaVan.getBKInstance().getUserId(host.app);
        // A successful authentication leaves a non-empty user id.
        assertFalse(userId.isEmpty());
        assertTrue(BKSdk.getInstance().appActive);
        // the session start reaches the events endpoint
        assertTrue(host.runUntil(() -> !host.backend.events.isEmpty(), 10));
    }

    @Test
    public void missingIdsReachTheCallback() {
        // launchOptions holds the ids a normal start needs; removing the owner id leads to the
        // required-ids error.
        Bundle options = SdkHost.launchOptions();
        options.remove("bkApplicationOwnerID");
        // no callback passed: the global one hears it
        QuadaVan.getBKInstance().setQuadaVanCallback(host);
        QuadaVan.getBKInstance().initialize(host.app, options, null);
        // calls.get(0) is read with no wait, so initialize reports the missing id before it
        // returns.
        assertEquals("onAuthenticationError bkApplicationID and bkApplicationOwnerID are required", host.calls.get(0));
    }

    @Test
    public void refusedAuthDeactivatesTheApp() throws Exception {
        // A single queued 403 answers the first request.
        server.enqueue(new MockResponse().setResponseCode(403));
        server.start();
        // start with a URL and options aims the SDK at the mock server instead of the built-in
        // backend.
        host.start(server.url("/").toString(), SdkHost.launchOptions());
        assertTrue(host.runUntil(() -> host.has("onAuthenticationError"), 10));
        assertEquals("onAuthenticationError Account is inactive", host.calls.get(0));
        assertFalse(BKSdk.getInstance().appActive);
        // The refusal is stored: bkAuthStatus reads 0, while the default -1 would mean it was
        // never written.
        assertEquals(0, AppPreferences.getInstance(host.app).getLong("bkAuthStatus", -1));
        // an inactive account starts nothing more: no events, inbox or push statuses
        host.runUntil(() -> false, 2);
        // Only the auth request reached the server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void repliesWithoutSuccessReachTheCallbackAndAreNotAskedForEver() throws Exception {
        // One-element arrays let the anonymous dispatcher read and change values that the loop
        // below updates for each case.
        String[] authReply = new String[1];
        int[] authRequests = new int[1];
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Auth requests get the current case's body; every other path gets an empty JSON
                // object.
                if (request.getPath().startsWith("/auth")) {
                    authRequests[0]++;
                    return new MockResponse().setBody(authReply[0]);
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // Each pair is an auth reply and the error it must produce: appStatus "false" gives
        // inactive, while a reply without appStatus or a body that is not JSON gives failed.
        String[][] cases = {{"{\"appStatus\":\"false\",\"subEventName\":{}}", "Account is inactive"},
                {"{\"subEventName\":{}}", "Authentication failed"}, {"Service unavailable", "Authentication failed"}};
        for (String[] reply : cases) {
            authReply[0] = reply[0];
            authRequests[0] = 0;
            // A fresh host for each case, so each one runs its own authentication against the
            // current reply.
            SdkHost started = new SdkHost();
            started.start(server.url("/").toString(), SdkHost.launchOptions());
            // Waits for the first authentication callback; the next line requires it to be this
            // case's error.
            assertTrue(reply[0], started.runUntil(() -> started.has("onAuthentication"), 10));
            assertEquals("onAuthenticationError " + reply[1], started.calls.get(0));
            // Up to three auth requests are accepted; more would mean the SDK kept asking after a
            // final answer.
            assertTrue(reply[0] + " asked " + authRequests[0] + " times", authRequests[0] <= 3);
        }
    }

    @Test
    public void serverErrorKeepsTheSdkActiveWithoutACallback() throws Exception {
        // Unlike the 403 above, a 503 leaves the SDK active and no authentication callback is made
        // within the wait.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.start();
        host.start(server.url("/").toString(), SdkHost.launchOptions());
        host.runUntil(() -> false, 2);
        assertTrue(BKSdk.getInstance().appActive);
        assertFalse(host.calls.toString(), host.has("onAuthentication"));
    }

    @Test
    public void repliesWithoutAValidHashOrAppStatusAreAskedAgain() throws Exception {
        List<String> authReplies = new ArrayList<>();
        authReplies.add("{}");
        authReplies.add("{\"subEventName\":{}}");
        authReplies.add("{\"appStatus\":\"true\",\"subEventName\":{}}");
        int[] authRequests = new int[1];
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/auth")) {
                    // Replies go through the list in order, and the third repeats for any later
                    // request: requests 0, 1 and 2 get "{}", a reply without appStatus, then
                    // appStatus "true"; Math.min caps the index at 2.
                    return new MockResponse().setBody(authReplies.get(Math.min(authRequests[0]++, 2)));
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        host.start(server.url("/").toString(), SdkHost.launchOptions());
        assertTrue(host.runUntil(() -> host.has("onAuthentication"), 10));
        assertEquals("onAuthenticationSuccess", host.calls.get(0));
        // Three requests: the two incomplete replies were each asked again, and the third
        // succeeded.
        assertEquals(3, authRequests[0]);
    }

    @Test
    public void offlineStartReliesOnTheStoredStatus() throws Exception {
        // Keeps the current network so it can be restored after the offline start.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.withBackend().start();
        // Offline, and with no status stored yet, the start reports the account inactive.
        assertEquals("onAuthenticationError Account is inactive", host.calls.get(0));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        SdkHost second = new SdkHost();
        // Sharing the backend keeps the second start on the same server state as the first.
        second.backend = host.backend;
        assertTrue(second.start());
        // the status is written a moment after the reply
        assertTrue(second.runUntil(() -> count(second, "SELECT * FROM BKPreferences WHERE AppStatus = 'true'") > 0, 5));

        // Offline again and aimed at a local address with no backend, so a success can only come
        // from the status stored by the second start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SdkHost third = new SdkHost();
        third.start("http://127.0.0.1:9", SdkHost.launchOptions());
        assertTrue(third.runUntil(() -> third.has("onAuthentication"), 10));
        assertEquals("onAuthenticationSuccess", third.calls.get(0));
    }

    @Test
    public void changedAppIdWipesTheDatabase() throws Exception {
        assertTrue(host.withBackend().start());
        // The start under the default app id fills the Inbox table.
        assertTrue(count(host, "SELECT * FROM Inbox") > 0);
        SdkHost other = new SdkHost();
        Bundle options = SdkHost.launchOptions();
        // Only the application id changes; with it, the start ends as inactive.
        options.putString("bkApplicationID", "another-app");
        other.start(host.backend.baseUrl(), options);
        assertTrue(other.runUntil(() -> other.has("onAuthentication"), 10));
        assertEquals("onAuthenticationError Account is inactive", other.calls.get(0));
        // The Inbox rows stored under the first app id are gone.
        assertEquals(0, count(other, "SELECT * FROM Inbox"));
    }

    /**
     * Counts the rows a query returns, blocking on a latch until the database's asynchronous
     * callback has run.
     */
    private static int count(SdkHost host, String sql) {
        CountDownLatch done = new CountDownLatch(1);
        int[] rows = new int[1];
        DatabaseFactory.getDatabase(host.app).rawQuery(sql, -1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> result, byte status, int token) {
                // A null result counts as zero rows.
                rows[0] = result == null ? 0 : result.size();
                done.countDown();
            }
        });
        try {
            // Fails the test if the callback does not arrive within five seconds.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // An interrupt fails the test as an assertion instead of escaping as a checked
            // exception.
            throw new AssertionError(e);
        }
        return rows[0];
    }
}
