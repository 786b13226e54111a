/*
 * Tests payload building and validation in EventPayloadUtils, the network layer turning XML
 * replies into JSON for a listener, and the merging of queued user info uploads in RequestQueue.
 * The network tests use MockWebServer and keep the main looper running while they wait for
 * callbacks.
 */
package com.quadavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadavan.BKException;
import com.quadavan.BKProperties;
import com.quadavan.SdkHost;
import com.quadavan.apirequests.ApiEndpoints;
import com.quadavan.apirequests.RequestQueue;
import com.quadavan.networking.ApiRequest;
import com.quadavan.networking.NetworkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The public utilities EventPayloadUtils, and XmlMapParser behind XML replies in the network
 * layer; and RequestQueue, which user info uploads go through.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void eventPayloadsByType() throws Exception {
        HashMap<String, Object> page = new HashMap<>();
        page.put("pageFrom", "home");
        page.put("pageTo", "cart");
        page.put("items", 2);
        // For a page view, the payload holds pageFrom, then pageTo, then a JSONObject of the
        // remaining keys.
        Object[] pageView = EventPayloadUtils.buildPayload(page, BKProperties.BKEventType.BK_EVENT_PAGEVIEW);
        assertEquals("home", pageView[0]);
        assertEquals("cart", pageView[1]);
        assertEquals(2, ((JSONObject) pageView[2]).getInt("items"));

        HashMap<String, Object> custom = new HashMap<>();
        custom.put("gift", true);
        Object[] plain = EventPayloadUtils.buildPayload(custom, BKProperties.BKEventType.BK_EVENT_CUSTOM);
        // A custom event's payload is a single JSONObject, in which the boolean true is read back
        // as 1.
        assertEquals(1, ((JSONObject) plain[0]).getInt("gift"));

        HashMap<String, Object> noPages = new HashMap<>();
        noPages.put("pageTo", "cart");
        HashMap<String, Object> tooLarge = new HashMap<>();
        tooLarge.put("text", new String(new char[2100]).replace('\0', 'x'));
        // One map lacks pageFrom; the other has a 2100-character value. Both must throw
        // BKException.
        for (HashMap<String, Object> invalid : new HashMap[]{noPages, tooLarge}) {
            try {
                EventPayloadUtils.buildPayload(invalid, BKProperties.BKEventType.BK_EVENT_PAGEVIEW);
                fail("accepted " + invalid.keySet());
            } catch (BKException expected) {
                assertTrue(expected.getMessage().startsWith("Payload invalid"));
            }
        }
        assertFalse(EventPayloadUtils.isValidEventName(null));
    }

    @Test
    public void xmlReplyReachesTheListenerAsJson() throws Exception {
        MockWebServer server = new MockWebServer();
        // a slow reply, still being read while the second one is parsed
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/xml")
                .setBody("<slow><b/></slow>").throttleBody(6, 2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/xml")
                .setBody("<reply><status code=\"ok\">done</status><item>a</item><item>b</item>"
                        + "<note>&lt;&gt; a &amp; b</note><sign>&amp;</sign></reply>"));
        server.start();
        // body[1] receives the slow reply and body[0] the second one, each as the status followed
        // by the response.
        Object[] body = new Object[2];
        NetworkManager.execute(new ApiRequest(9005, "GET", server.url("/slow").toString()),
                (type, url, status, response, tag) -> body[1] = status + " " + response);
        server.takeRequest();
        // takeRequest blocks until the slow request reaches the server, and the pause lets its
        // body start arriving before the second request goes out.
        Thread.sleep(500);
        NetworkManager.execute(new ApiRequest(9005, "GET", server.url("/rewards").toString()),
                (type, url, status, response, tag) -> body[0] = status + " " + response);
        long end = System.currentTimeMillis() + 15000;
        // Runs the main looper every 20 ms until both listeners have fired or 15 s have passed.
        while ((body[0] == null || body[1] == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.shutdown();
        String reply = String.valueOf(body[0]);
        assertTrue(reply, reply.startsWith("0 {"));
        JSONObject json = new JSONObject(reply.substring(2)).getJSONObject("reply");
        // An element's text is stored under char and its attributes under attributes; the repeated
        // item elements become one array of two.
        assertEquals("done", json.getJSONObject("status").getString("char"));
        assertEquals("ok", json.getJSONObject("status").getJSONObject("attributes").getString("code"));
        assertEquals(2, json.getJSONArray("item").length());
        // entity references: leading, side by side, alone
        assertEquals("<> a & b", json.getJSONObject("note").getString("char"));
        assertEquals("&", json.getJSONObject("sign").getString("char"));
        // The slow reply is parsed on its own, and its empty element becomes an empty object.
        assertEquals("0 {\"slow\":{\"b\":{}}}", body[1]);
    }

    @Test
    public void queuedRequestsOfOneKeyAreMergedKeepingTheLatestValues() throws Exception {
        SdkHost host = new SdkHost();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        // Sends the queue's requests to the mock server.
        ApiEndpoints.apiBaseUrl = server.url("/").toString();
        List<Boolean> results = new ArrayList<>();
        RequestQueue.ResponseCallback callback = (result, values, queueId) -> results.add(result);
        // All three share the userInfo key. The first is sent alone. The next two are merged by k,
        // keeping the entry with the higher t: Porto with t 3 beats Faro with t 2, and plan gold
        // is added.
        RequestQueue.enqueue("[{\"k\":\"city\",\"t\":1,\"v\":\"Lisbon\"}]", "userInfo", host.app, new ArrayList<>(), callback);
        RequestQueue.enqueue("[{\"k\":\"city\",\"t\":3,\"v\":\"Porto\"}]", "userInfo", host.app, new ArrayList<>(), callback);
        RequestQueue.enqueue("[{\"k\":\"city\",\"t\":2,\"v\":\"Faro\"},{\"k\":\"plan\",\"t\":2,\"v\":\"gold\"}]",
                "userInfo", host.app, new ArrayList<>(), callback);
        // Two callbacks and two requests: the first upload on its own, then the merged one.
        assertTrue(host.runUntil(() -> results.size() == 2, 10));
        assertEquals(2, server.getRequestCount());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("Lisbon"));
        String merged = server.takeRequest().getBody().readUtf8();
        server.shutdown();
        assertTrue(merged, merged.contains("Porto") && merged.contains("gold") && !merged.contains("Faro"));
    }
}
