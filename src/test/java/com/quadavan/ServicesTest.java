/*
 * Drives the SDK against the host's test backend to check event dispatch, the user info upload,
 * the registration queue and the rewards fetcher. Each test starts a fresh host in setUp and acts
 * through QuadaVan.getBKInstance() or BKSdk. It then polls with host.runUntil until the backend's
 * recorded lists (events, userInfo, registrations) or a local results list show the outcome, and
 * tearDown stops the host. Asynchronous callbacks append to plain lists, so a test waits on a
 * list's size to know how many calls have returned.
 */
package com.quadavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.quadavan.apirequests.RegistrationQueue;
import com.quadavan.rewards.BKRewardsResponseListener;
import com.quadavan.rewards.RewardsFetcher;
import com.quadavan.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Events (instant and timed) and dispatch, user info, the registration queue, rewards. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host
     * through this field.
     */
    private final SdkHost host = new SdkHost();

    @Before
    public void setUp() throws Exception {
        // Every test here needs an authenticated SDK with a backend behind it, so a failed start
        // fails the test before its body runs.
        assertTrue(host.withBackend().start());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Matches against each recorded event's JSON text, so a data value such as a screen name
     * counts wherever it sits in the event.
     */
    private boolean backendHasEvent(String text) {
        // The loop reads a snapshot of the list, not the live one that dispatches append to.
        for (JsonElement event : new ArrayList<>(host.backend.events)) {
            if (event.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void customEventIsDispatchedOnceAndMarkedSent() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("screen", "checkout-page");
        // The last argument, false, makes an instant event; the next test passes true for a timed
        // one that waits for closeEvent.
        assertNotNull(BKSdk.startEvent(BKProperties.BKEventType.BK_EVENT_CUSTOM, 8, data, false));
        List<Boolean> results = new ArrayList<>();
        // dispatchNow reports each finished run to the consumer, so results gains one entry per
        // dispatch, true on success.
        QuadaVan.getBKInstance().dispatchNow(host.app, true, results::add);
        assertTrue(host.runUntil(() -> !results.isEmpty(), 10));
        assertTrue(results.get(0));
        assertTrue(backendHasEvent("checkout-page"));
        // The count after the first dispatch is a floor: later dispatches may add other events,
        // but none should disappear.
        int sent = host.backend.events.size();
        // the rows were marked sent: a second dispatch sends none of them again
        QuadaVan.getBKInstance().dispatchNow(host.app, true, results::add);
        assertTrue(host.runUntil(() -> results.size() == 2, 10));
        // Counting by the data value keeps the check true even if the second dispatch sends other
        // events.
        long copies = host.backend.events.stream().filter(e -> e.toString().contains("checkout-page")).count();
        assertEquals(1, copies);
        assertTrue(host.backend.events.size() >= sent);
    }

    @Test
    public void timedEventIsSentOnlyOnceClosed() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("video", "intro-film");
        // A timed event: startEvent returns the id that closeEvent needs later.
        String id = BKSdk.startEvent(BKProperties.BKEventType.BK_EVENT_CUSTOM, 8, data, true);
        List<Boolean> results = new ArrayList<>();
        // A dispatch before closing completes, yet must leave the still-open event behind.
        QuadaVan.getBKInstance().dispatchNow(host.app, true, results::add);
        assertTrue(host.runUntil(() -> results.size() == 1, 10));
        assertFalse(backendHasEvent("intro-film"));
        // Only after closeEvent does the next dispatch carry the event's data.
        QuadaVan.getBKInstance().closeEvent(id);
        QuadaVan.getBKInstance().dispatchNow(host.app, true, results::add);
        assertTrue(host.runUntil(() -> results.size() == 2, 10));
        assertTrue(backendHasEvent("intro-film"));
    }

    @Test
    public void userInfoIsStoredMergedAndUploaded() {
        List<Boolean> results = new ArrayList<>();
        Bundle info = new Bundle();
        info.putString("city", "Lisbon");
        info.putInt("age", 30);
        // Both calls report into the same list, so its size counts finished uploads: 1 after the
        // first, 2 after the second.
        QuadaVan.getBKInstance().setUserInfoBundle(info, results::add);
        assertTrue(host.runUntil(() -> !results.isEmpty(), 10));
        Bundle changed = new Bundle();
        changed.putString("city", "Porto");
        // The second bundle holds only city; age is not repeated, so the stored info must keep it
        // from the first upload.
        QuadaVan.getBKInstance().setUserInfoBundle(changed, results::add);
        assertTrue(host.runUntil(() -> results.size() == 2, 10));
        // Both uploads reported success, in order.
        assertEquals("[true, true]", results.toString());
        String userId = QuadaVan.getBKInstance().getUserId(host.app);
        // The backend keys stored info by the SDK's user id, then by field name.
        Map<String, com.google.gson.JsonObject> stored = host.backend.userInfo.get(userId);
        // The message lists the ids that are held, so a miss shows which id was stored instead.
        assertNotNull(host.backend.userInfo.keySet().toString(), stored);
        // After the merge, city reads Porto while age below still reads 30.
        assertTrue(stored.get("city").toString(), stored.get("city").toString().contains("Porto"));
        assertTrue(stored.get("age").toString().contains("30"));
    }

    @Test
    public void queuedRegistrationsAreSentOneAtATime() {
        // Two entries queued back to back; the backend must record them in this order.
        RegistrationQueue.enqueue("uid-1", 1, host.app);
        RegistrationQueue.enqueue("uid-2", 2, host.app);
        assertTrue(host.runUntil(() -> host.backend.registrations.size() == 2, 10));
        assertTrue(host.backend.registrations.get(0).toString().contains("uid-1"));
        assertTrue(host.backend.registrations.get(1).toString().contains("uid-2"));
        AppPreferences preferences = AppPreferences.getInstance(host.app);
        // Polled, because the stored value can land after the backend records the request.
        assertTrue(host.runUntil(() -> preferences.getLong("bkRegistered2", 0) == 1, 5));
        // appUid ends as the id of the last queued entry, uid-2.
        assertEquals("uid-2", BKSdk.getInstance().appUid);
    }

    @Test
    public void rewardsAreFilteredAndAFailedRequestHasNoBody() {
        List<Object> replies = new ArrayList<>();
        // Replies and errors go into one list, errors as text starting with "error", so their
        // order and kind can be checked.
        BKRewardsResponseListener listener = new BKRewardsResponseListener() {
            @Override
            public void rewardsResponse(Object response) {
                replies.add(response);
            }

            @Override
            public void onErrorReceived(String message) {
                replies.add("error " + message);
            }
        };
        // A request for one reward id: its reply must hold that reward and not another one's.
        new RewardsFetcher().getRewardsForId(host.app, "r2", listener);
        assertTrue(host.runUntil(() -> !replies.isEmpty(), 10));
        assertTrue(String.valueOf(replies), String.valueOf(replies.get(0)).contains("Free shipping"));
        assertFalse(replies.get(0).toString().contains("10% off"));
        // Stopping the backend only after the first reply lets that reply arrive normally.
        host.backend.stop();
        new RewardsFetcher().getRewards(host.app, listener);
        // The second reply comes through rewardsResponse rather than onErrorReceived, as the null
        // check below expects.
        assertTrue(host.runUntil(() -> replies.size() == 2, 10));
        // a request that gets no reply hands the listener no body
        assertEquals(null, replies.get(1));
    }
}
