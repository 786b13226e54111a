/*
 * Robolectric tests that feed push payloads through QuadaVan's notification building and check
 * what the system ends up showing. Each test starts the SDK against the backend stub through
 * SdkHost, with a PushHandler that records what it is handed. Most tests then mark the app as
 * backgrounded so pushes are posted as notifications. Posted notifications are found through the
 * shadow NotificationManager, and their expanded RemoteViews are inflated to read texts, pictures
 * and visible buttons. tearDown sends every delete intent, cancels the notifications and only then
 * stops the backend.
 */
package com.quadavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quadavan.apirequests.ApiEndpoints;
import com.quadavan.push.BKPushRedirectionActivity;
import com.quadavan.push.NotificationDispatcher;
import com.quadavan.push.PushHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Push payloads become notifications, rich layouts from zips, taps, the pool, BKPushWorker. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A new host is built for each test instance; its constructor nulls the SDK's static
     * instances, clears the notification pool and re-initialises WorkManager, so no state leaks
     * between tests.
     */
    private final SdkHost host = new SdkHost();
    /**
     * Entries are kept in call order, because pooledLocalPushesAreShownOneAtATimeInOrder compares
     * the whole list against an expected sequence.
     */
    private final List<String> handled = Collections.synchronizedList(new ArrayList<>());
    /**
     * This is read only through Robolectric's shadow, which keeps every posted notification so
     * posted() can search them by title.
     */
    private final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);

    /** The host's PushHandler, as the example host's HostPushHandler, noting what it is handed. */
    private final PushHandler pushHandler = new PushHandler() {
        @Override
        public String describe(Context context) {
            return "test host";
        }

        @Override
        public void onForegroundPush(Context context, Bundle extra) {
            // The entry format is "onForegroundPush <bk>", which
            // foregroundPushGoesToTheHostsPushHandler compares as text.
            handled.add("onForegroundPush " + extra.getString("bk"));
        }

        // Each call adds "<bk> <pool size>". For example, "welcome-back 8" means eight pooled
        // pushes, this one included, were still waiting when it was built.
        @Override
        public int resolveIconId(Bundle extra, Context context) {
            // which push is built, and how many wait in the pool meanwhile
            handled.add(extra.getString("bk") + " " + NotificationDispatcher.notificationPool.size());
            // The first test checks this id as the notification's small icon.
            return android.R.drawable.star_on;
        }

        @Override
        public int resolveColor(Bundle bundle, Context context) {
            // The first test checks this value as Notification.color.
            return Color.rgb(0, 105, 92);
        }
    };

    @After
    public void tearDown() throws Exception {
        // Delete intents go out here while the SDK is still running, so receivers such as the GIF
        // frame stopper act on this test's notifications.
        clearNotifications();
        host.stop();
    }

    /** Starts the SDK with the host's PushHandler; the backend's pending pushes are handed out only if asked. */
    private void start(boolean pendingPushes) throws Exception {
        // This has to come before host.start(), which reads backend.baseUrl().
        host.withBackend();
        if (!pendingPushes) {
            // Every bk id in pending.json is marked as already delivered, so the stub withholds
            // those pushes. The path is relative, so tests must run from the project root.
            for (JsonElement push : JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data/push/pending.json")))).getAsJsonArray()) {
                host.backend.deliveredPushIds.add(push.getAsJsonObject().get("bk").getAsString());
            }
        }
        // This replaces the default handler that SdkHost.reset installs. It is set before start,
        // as a host hands in its PushHandler before starting the SDK.
        NotificationDispatcher.pushHandler = pushHandler;
        // start() is true only once the SDK has loaded its inbox; an authentication error ends the
        // wait early and yields false.
        assertTrue(host.start());
    }

    /**
     * The shadow ActivityManager is made to report this app's only process as cached. After this,
     * the tests expect pushes to be posted rather than passed to onForegroundPush.
     */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = host.app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * The title doubles as the alert, with " text" appended. Extra arguments are read as key/value
     * pairs, and an unpaired last element is ignored because the loop needs i + 1 < length.
     */
    private static Bundle payload(String bk, String title, String... more) {
        Bundle payload = new Bundle();
        payload.putString("bk", bk);
        payload.putString("title", title);
        payload.putString("alert", title + " text");
        for (int i = 0; i + 1 < more.length; i += 2) {
            payload.putString(more[i], more[i + 1]);
        }
        return payload;
    }

    /**
     * For example, "banner" gives bk "rich-banner", title "banner push", fileName "banner", a zip
     * at <base>/data/push/banner.zip and campaign metadata with msgId "push-banner".
     */
    private Bundle richPayload(String layout) {
        return payload("rich-" + layout, layout + " push", "fileName", layout,
                "bundle_url", host.backend.baseUrl() + "/data/push/" + layout + ".zip",
                "bk_mdata", "{\"cid\":\"push-campaign\",\"msgId\":\"push-" + layout + "\",\"activity\":0}");
    }

    /**
     * The first notification whose EXTRA_TITLE reads exactly this title is returned, or null. A
     * missing title becomes the text "null" through String.valueOf.
     */
    private Notification posted(String title) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    private Notification awaitPosted(String title) {
        // The main looper is polled for up to 10 seconds; the assertion then fails with the title
        // in its message.
        host.runUntil(() -> posted(title) != null, 10);
        Notification notification = posted(title);
        assertNotNull(title + " not posted", notification);
        return notification;
    }

    /** The expanded view as the system shows it. */
    private View expanded(Notification notification) {
        // bigContentView is inflated against a fresh parent, which gives real views that
        // findViewById and performClick work on.
        return notification.bigContentView.apply(host.app, new FrameLayout(host.app));
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    private static Bitmap image(View view, int id) {
        ImageView image = view.findViewById(id);
        // This is null when the view has no drawable or the drawable is not a BitmapDrawable.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** The names on the buttons the expanded view shows. */
    private static List<String> buttons(View view) {
        List<String> names = new ArrayList<>();
        // There are four fixed button slots, each a container id paired with its text id, so names
        // come out in slot order 1 to 4.
        int[][] ids = {{R.id.button1_layout, R.id.button1_text}, {R.id.button2_layout, R.id.button2_text},
                {R.id.button3_layout, R.id.button3_text}, {R.id.button4_layout, R.id.button4_text}};
        for (int[] id : ids) {
            // A slot counts only when its container and every ancestor are VISIBLE, because a
            // hidden parent hides the button too.
            if (shown(view.findViewById(id[0]))) {
                names.add(text(view, id[1]));
            }
        }
        return names;
    }

    private static boolean shown(View view) {
        // The walk climbs parents until one is not a View, which is the top of the inflated tree.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * The call blocks on WorkManager's future and turns checked exceptions into AssertionError, so
     * it can be used inside runUntil lambdas.
     */
    private static WorkInfo.State state(WorkManager work, UUID id) {
        try {
            return work.getWorkInfoById(id).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The user clears every notification: their delete intents are sent. */
    private void clearNotifications() throws Exception {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // The app cancelling a notification does not send its deleteIntent, so the intents are
            // sent by hand first, as if the user had swiped each one away.
            if (notification.deleteIntent != null) {
                notification.deleteIntent.send();
            }
        }
        notifications.cancelAll();
        // The condition is already true, so this only idles the main looper once, letting the
        // delete broadcasts reach their receivers.
        host.runUntil(() -> true, 1);
    }

    @Test
    public void pushPayloadBecomesANotificationWithItsButtons() throws Exception {
        start(false);
        toBackground();
        // The first button's empty Action still leaves it shown, so both names are expected in
        // order.
        QuadaVan.getBKInstance().buildEnhancedPushNotification(host.app, payload("sale-1", "Summer sale", "cta",
                "[{\"buttonName\":\"Shop now\",\"Action\":\"\",\"btnId\":\"shop\"},"
                        // a text color the platform cannot read leaves that button's text color as it is
                        + "{\"buttonName\":\"Later\",\"btnId\":\"later\",\"buttonTextColor\":\"#fff\"}]"), false);
        Notification notification = awaitPosted("Summer sale");
        assertEquals("Summer sale text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals(Color.rgb(0, 105, 92), notification.color);
        View view = expanded(notification);
        assertEquals("Summer sale", text(view, R.id.push_title_text));
        assertEquals("Summer sale text", text(view, R.id.push_msg_text));
        assertEquals(Arrays.asList("Shop now", "Later"), buttons(view));
    }

    @Test
    public void eachRichLayoutIsBuiltFromItsDownloadedZip() throws Exception {
        // start(false) holds back the backend's pending pushes, so only the pushes built here
        // appear.
        start(false);
        toBackground();
        // layout, expanded layout, the view holding the zip's picture, its size, the buttons
        Object[][] layouts = {
                {"simple-push", R.layout.simple_push_layout, 0, "", Collections.emptyList()},
                {"icon", R.layout.simple_push_layout, R.id.app_icon_image, "96x96", Arrays.asList("Open")},
                {"inline-image", R.layout.icon_push_layout, R.id.app_icon_image, "128x128", Arrays.asList("Yes", "No")},
                {"big-image", R.layout.big_image_all_buttons, R.id.push_image, "360x180", Arrays.asList("Offers", "Later", "Share", "Stop")},
                {"banner", R.layout.push_banner_layout, R.id.push_image, "360x64", Arrays.asList("See more")},
                {"carousel", R.layout.push_carousel_layout, 0, "", Arrays.asList("Shop", "Dismiss")},
                {"animated-msg", R.layout.icon_push_layout, R.id.app_icon_image, "64x64", Arrays.asList("Play")},
        };
        // Each row is built and checked in turn. The assertion messages carry the layout name, so
        // a failure says which layout broke.
        for (Object[] layout : layouts) {
            String name = (String) layout[0];
            QuadaVan.getBKInstance().buildEnhancedPushNotification(host.app, richPayload(name), false);
            Notification notification = awaitPosted(name + " push");
            assertEquals(name, (int) (Integer) layout[1], notification.bigContentView.getLayoutId());
            View view = expanded(notification);
            assertEquals(name, name + " push", text(view, R.id.push_title_text));
            assertEquals(name, layout[4], buttons(view));
            // A picture view id of 0 marks rows with no single picture to check, namely
            // simple-push and carousel.
            if ((Integer) layout[2] != 0) {
                Bitmap picture = image(view, (Integer) layout[2]);
                assertNotNull(name, picture);
                assertEquals(name, layout[3], picture.getWidth() + "x" + picture.getHeight());
            }
            if (name.equals("carousel")) {
                // The carousel's flipper should hold three pages. Each page has a 360x180 picture
                // and three pagination children, one per page.
                ViewGroup pages = view.findViewById(R.id.viewFlipper);
                assertEquals(3, pages.getChildCount());
                for (int i = 0; i < 3; i++) {
                    View page = pages.getChildAt(i);
                    assertEquals("360x180", image(page, R.id.imageView).getWidth() + "x" + image(page, R.id.imageView).getHeight());
                    assertEquals(3, ((ViewGroup) page.findViewById(R.id.pagination_view_container)).getChildCount());
                }
            }
        }
        // Seven notifications remain, because each row's bk differs and no push replaces another.
        assertEquals(7, shadowOf(notifications).size());
    }

    @Test
    public void foregroundPushGoesToTheHostsPushHandler() throws Exception {
        start(false);
        // The app is never sent to the background here, so the handler is expected to have been
        // called by the time this returns.
        QuadaVan.getBKInstance().buildEnhancedPushNotification(host.app, payload("fg-1", "In the app"), false);
        assertEquals("[onForegroundPush fg-1]", handled.toString());
        // The condition is never true, so one full second of looper work passes, giving any late
        // posting a chance to show up before the null check.
        host.runUntil(() -> false, 1);
        assertNull(posted("In the app"));
    }

    @Test
    public void buttonTapIsTrackedAndOpensItsAction() throws Exception {
        start(false);
        ComponentName offers = new ComponentName(host.app, "com.quadavan.host.OffersActivity");
        // OffersActivity is registered with a VIEW filter for the quadavan-example scheme, so the
        // button's deep link resolves to it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(offers);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("quadavan-example");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(offers, filter);
        toBackground();
        QuadaVan.getBKInstance().buildEnhancedPushNotification(host.app, payload("tap-1", "Offers inside",
                "bk_mdata", "{\"cid\":\"push-campaign\",\"msgId\":\"push-tap\",\"activity\":0}",
                "cta", "[{\"buttonName\":\"See offers\",\"Action\":\"quadavan-example://offers\",\"btnId\":\"see-offers\"}]"), false);
        View view = expanded(awaitPosted("Offers inside"));
        // The click fires the button's pending intent. What starts next is expected to be
        // BKPushRedirectionActivity, which finishes itself at once.
        view.findViewById(R.id.button1_layout).performClick();
        BKPushRedirectionActivity redirect = host.nextScreen(5);
        assertNotNull(redirect);
        assertTrue(redirect.isFinishing());
        // The redirect then starts the button's Action URI as the next activity.
        host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("quadavan-example://offers", String.valueOf(opened.getData()));
        // Tapping the button is expected to remove the notification.
        assertNull(posted("Offers inside"));
        List<Boolean> done = new ArrayList<>();
        // dispatchNow flushes the tracked events to the backend. The callback adds one boolean,
        // which is what the wait below watches for.
        QuadaVan.getBKInstance().dispatchNow(host.app, true, done::add);
        assertTrue(host.runUntil(() -> !done.isEmpty(), 10));
        assertTrue(host.backend.events.toString(), host.backend.events.toString().contains("see-offers"));
    }

    @Test
    public void deletingTheGifNotificationStopsItsFrames() throws Exception {
        start(false);
        toBackground();
        QuadaVan.getBKInstance().buildEnhancedPushNotification(host.app, richPayload("animated-msg"), false);
        Notification gif = awaitPosted("animated-msg push");
        // The pixel at (32,32) sits at the centre of the 64x64 GIF frame and is sampled before and
        // after the frames move on.
        int first = image(expanded(gif), R.id.app_icon_image).getPixel(32, 32);
        // frames follow every half second
        assertTrue(host.runUntil(() -> image(expanded(gif), R.id.app_icon_image).getPixel(32, 32) != first, 5));
        // the user swipes it away: its delete intent reaches GifNotificationDeleteReceiver
        gif.deleteIntent.send();
        // One second passes so the delete broadcast is handled before the last frame is sampled.
        host.runUntil(() -> false, 1);
        int last = image(expanded(gif), R.id.app_icon_image).getPixel(32, 32);
        // With frames every half second, two unchanged seconds would have spanned several frames,
        // so no change shows the animation stopped.
        assertFalse(host.runUntil(() -> image(expanded(gif), R.id.app_icon_image).getPixel(32, 32) != last, 2));
    }

    @Test
    public void pooledLocalPushesAreShownOneAtATimeInOrder() throws Exception {
        // the push worker was scheduled at an earlier launch and is not due yet
        WorkManager.getInstance(host.app).enqueueUniquePeriodicWork("BKPushWorker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(BKPushWorker.class, 15, TimeUnit.MINUTES).setInitialDelay(15, TimeUnit.MINUTES).build());
        // start(true) lets the backend hand out its pending pushes, which the SDK places in the
        // notification pool.
        start(true);
        // The wait ends only when all eight are posted and the pool has drained, allowing up to 30
        // seconds.
        assertTrue(host.runUntil(() -> shadowOf(notifications).size() == 8 && NotificationDispatcher.notificationPool.isEmpty(), 30));
        // each push is built while it and the ones after it wait in the pool
        assertEquals(Arrays.asList("welcome-back 8", "rich-simple-push 7", "rich-icon 6", "rich-inline-image 5",
                "rich-big-image 4", "rich-banner 3", "rich-carousel 2", "rich-animated-msg 1"), handled);
        assertNotNull(posted("Welcome back"));
        assertNotNull(posted("Animated"));
        // none of them was stored before, so the statuses are sent again at once, not by the worker
        assertTrue(host.runUntil(() -> host.backend.syncedPushIds.contains("welcome-back"), 5));
    }

    @Test
    public void pushWorkerSendsThePushStatuses() throws Exception {
        // start(false) keeps the backend's pending pushes out, so fg-2 is the only new push status
        // here.
        start(false);
        // a push handed to the host in the foreground waits for the next push-status sync
        QuadaVan.getBKInstance().buildEnhancedPushNotification(host.app, payload("fg-2", "Seen in the app"), false);
        // One second passes, so a sync that ran on its own would have shown before the check
        // below.
        host.runUntil(() -> false, 1);
        assertFalse(host.backend.syncedPushIds.contains("fg-2"));
        // WorkManager starts the worker in a process where the SDK has not started
        ApiEndpoints.apiBaseUrl = null;
        WorkManager work = WorkManager.getInstance(host.app);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(BKPushWorker.class);
        work.enqueue(request);
        // Even with apiBaseUrl cleared, the worker has to reach the backend and sync fg-2.
        assertTrue(host.runUntil(() -> host.backend.syncedPushIds.contains("fg-2"), 10));
        // The work must also finish as SUCCEEDED, checked through WorkInfo polled inside runUntil.
        assertTrue(host.runUntil(() -> state(work, request.getId()) == WorkInfo.State.SUCCEEDED, 5));
        // the SDK keeps it scheduled after each sync
        assertFalse(work.getWorkInfosForUniqueWork("BKPushWorker").get().isEmpty());
    }
}
