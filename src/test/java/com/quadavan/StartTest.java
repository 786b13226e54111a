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

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Job 1: the start, from QuadaVan.initialize to the authenticated SDK with its inbox loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final SdkHost host = new SdkHost();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.shutdown();
    }

    @Test
    public void startAuthenticatesAndLoadsTheInbox() throws Exception {
        assertTrue(host.withBackend().start());
        assertTrue(host.calls.toString(), host.has("onAuthenticationSuccess"));
        String userId = QuadaVan.getBKInstance().getUserId(host.app);
        assertFalse(userId.isEmpty());
        assertTrue(BKSdk.getInstance().appActive);
        // the session start reaches the events endpoint
        assertTrue(host.runUntil(() -> !host.backend.events.isEmpty(), 10));
    }

    @Test
    public void missingIdsReachTheCallback() {
        Bundle options = SdkHost.launchOptions();
        options.remove("bkApplicationOwnerID");
        assertFalse(host.start("http://127.0.0.1:9", options));
        assertEquals("onAuthenticationError bkApplicationID and bkApplicationOwnerID are required", host.calls.get(0));
    }

    @Test
    public void refusedAuthDeactivatesTheApp() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(403));
        server.start();
        host.start(server.url("/").toString(), SdkHost.launchOptions());
        assertTrue(host.runUntil(() -> host.has("onAuthenticationError"), 10));
        assertEquals("onAuthenticationError Account is inactive", host.calls.get(0));
        assertFalse(BKSdk.getInstance().appActive);
        assertEquals(0, AppPreferences.getInstance(host.app).getLong("bkAuthStatus", -1));
    }
}
