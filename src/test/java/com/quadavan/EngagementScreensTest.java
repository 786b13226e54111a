/*
 * Robolectric tests for the ratings, opinion poll, in-app message, badge and screen-tip screens,
 * driven as a user would. Each test starts the SDK against the test backend, opens a screen by
 * activity key or type, and taps views found by their text. It then checks the started intents,
 * the responses the backend receives and the stored read status. startWith serves an edited copy
 * of the backend data, so a test can change one campaign or inbox setting, such as a repeat count
 * or a display type. The SdkHost is stopped after every test.
 */
package com.quadavan;

import static com.quadavan.SdkHost.all;
import static com.quadavan.SdkHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.backend.Backend;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.uicomponents.BKUIAbsRatingBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Ratings, opinion poll, in-app message, badge, screen tips. */
@RunWith(RobolectricTestRunner.class)
public class EngagementScreensTest {

    /**
     * A fresh folder per test, removed afterwards, that holds the edited copy of the backend data.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final SdkHost host = new SdkHost();

    private void start() throws Exception {
        assertTrue(host.withBackend().start());
    }

    /** Starts the SDK against the backend stand-in serving a copy of its data, one file edited. */
    private void startWith(String file, Consumer<JsonObject> edit) throws Exception {
        File data = folder.newFolder("data");
        Path from = new File("stubs/backend/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                // Each path is placed under the copy by its relative path string.
                Path to = data.toPath().resolve(from.relativize(path).toString());
                // Files.walk gives a directory before its contents, and Files.copy of a directory
                // creates it empty, so each file's parent exists when the file is copied. Only the
                // root, already made by newFolder, is skipped.
                if (!Files.isDirectory(to)) {
                    Files.copy(path, to);
                }
            }
        }
        Path edited = new File(data, file).toPath();
        // The named file must hold a JSON object; the edit changes it in place and it is written
        // back over the copy.
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(edited), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(json);
        Files.write(edited, json.toString().getBytes(StandardCharsets.UTF_8));
        // host.backend is replaced before host.start, so the SDK talks to the backend that serves
        // the edited copy.
        host.backend = Backend.start(0, SdkHost.APP_ID, SdkHost.OWNER_ID, data);
        assertTrue(host.start());
    }

    /** The inbox.json repeat settings of a message's activity. */
    private static JsonObject repeat(JsonObject inbox, String msgId) {
        for (JsonElement message : inbox.getAsJsonArray("notifications")) {
            // Finds the notification by msgId and returns the first entry of
            // customData.bk.repeatActivities, which the caller edits in place.
            if (message.getAsJsonObject().get("msgId").getAsString().equals(msgId)) {
                return message.getAsJsonObject().getAsJsonObject("customData").getAsJsonObject("bk")
                        .getAsJsonArray("repeatActivities").get(0).getAsJsonObject();
            }
        }
        // A missing message fails the test with its id.
        throw new AssertionError(msgId);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ActivityController<Activity> open(BKActivityTypes type, String tag) throws Exception {
        // Requests by activity type and tag and waits for the screen the SDK starts; the call log
        // is the failure message.
        QuadaVan.getBKInstance().getActivity(host.app, type, tag);
        ActivityController<Activity> screen = host.nextScreenController(10);
        assertNotNull(host.calls.toString(), screen);
        return screen;
    }

    private static void click(Activity screen, String text) {
        TextView button = shown(screen, text);
        assertNotNull(text, button);
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(text, button.performClick());
    }

    /** Taps the given star (1-5) of the screen's rating bar, as a finger does. */
    private static void rate(Activity screen, int star) {
        BKUIAbsRatingBar bar = all(screen.getWindow().getDecorView(), BKUIAbsRatingBar.class).get(0);
        // Aims at the centre of the chosen star, each star being a fifth of the bar: with a 500 px
        // bar, star 5 gives 4.5 × 100 = 450 px.
        float x = (star - 0.5f) * bar.getMeasuredWidth() / 5;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** The activity responses the backend stand-in got, once there are this many. */
    private List<JsonObject> uploaded(int count) {
        // Waits for at least count responses, then returns all received, which may be more, in the
        // backend's order.
        assertTrue(host.runUntil(() -> host.backend.responses.size() >= count, 10));
        List<JsonObject> responses = new ArrayList<>();
        for (JsonElement response : host.backend.responses) {
            responses.add(response.getAsJsonObject());
        }
        return responses;
    }

    /** Once the activity's stored status says read, a request for it is answered with -2. */
    private void assertUsedUp(String actId, String key) {
        // The outer wait repeats the query until the status turns to "1" or its limit runs out.
        assertTrue(host.runUntil(() -> {
            List<String> status = new ArrayList<>();
            // The query answers through a callback, so the inner wait gives it time to arrive
            // before the status is read.
            DatabaseFactory.getDatabase(host.app).rawQuery("SELECT ActStatus FROM Activities WHERE ActID = ?",
                    new String[]{actId}, -1, (rows, result, token) -> status.add(rows.get(0).getAsString("ActStatus")));
            return host.runUntil(() -> !status.isEmpty(), 5) && status.get(0).equals("1");
        }, 10));
        // A request by key, with host as callback, must then be refused with -2.
        QuadaVan.getBKInstance().getActivity(key, host);
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -2"), 10));
    }

    private Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    private List<Map<String, Object>> badges(String list) {
        List<Map<String, List<HashMap<String, Object>>>> replies = new ArrayList<>();
        // getBadges answers with a map of named lists; the named list of the first reply is copied
        // out.
        QuadaVan.getBKInstance().getBadges(replies::add);
        assertTrue(host.runUntil(() -> !replies.isEmpty(), 5));
        return new ArrayList<>(replies.get(0).get(list));
    }

    private static boolean listed(List<Map<String, Object>> badges, String id) {
        for (Map<String, Object> badge : badges) {
            // Compares against the badge map's "id" value; a missing id never matches.
            if (id.equals(badge.get("id"))) {
                return true;
            }
        }
        return false;
    }

    // ratings

    @Test
    public void highRatingIsSentAndTheStoreActionOpensTheStore() throws Exception {
        start();
        Activity screen = host.open("ratingsc3").get();
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_RATINGS"));
        assertNotNull(shown(screen, "How would you rate your experience?"));
        // Submit stays disabled until a star is chosen.
        assertFalse(shown(screen, "Submit").isEnabled());
        rate(screen, 5);
        click(screen, "Submit");
        // Five stars bring up the store question instead of finishing at once.
        assertNotNull(shown(screen, "Thank you! Would you rate us on the store?"));
        click(screen, "Rate now");
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate now opens the store page for this app's package and finishes the screen.
        assertEquals("market://details?id=" + host.app.getPackageName(), store.getDataString());
        assertTrue(screen.isFinishing());
        JsonObject response = uploaded(1).get(0);
        // One response holds the rating, openStore 1 for the store visit, and the campaign
        // identifiers.
        assertEquals(5, response.get("rating").getAsInt());
        assertEquals(1, response.get("openStore").getAsInt());
        assertEquals("ratings", response.get("activityId").getAsString());
        assertEquals("c3", response.get("campaignId").getAsString());
        assertEquals(1, response.get("activityType").getAsInt());
    }

    @Test
    public void onlyTheStoreRatingOrMoreAsksForTheStoreAndNotNowOpensNothing() throws Exception {
        // repeatCount 2 lets the ratings message be shown twice in this test.
        startWith("inbox.json", inbox -> repeat(inbox, "m-ratings").addProperty("repeatCount", 2));
        // below the store rating: sent at once with the feedback
        ActivityController<Activity> first = host.open("ratingsc3");
        rate(first.get(), 3);
        // The feedback is typed into the screen's first EditText.
        all(first.get().getWindow().getDecorView(), EditText.class).get(0).setText("Too slow");
        click(first.get(), "Submit");
        // Three stars finish the screen on Submit, without the store question.
        assertTrue(first.get().isFinishing());
        JsonObject low = uploaded(1).get(0);
        assertEquals(3, low.get("rating").getAsInt());
        assertEquals("Too slow", low.get("feedback").getAsString());
        assertEquals(0, low.get("openStore").getAsInt());
        first.pause().stop().destroy();
        // the store rating itself asks; "Not now" opens no store
        ActivityController<Activity> second = host.open("ratingsc3");
        // Four stars, the lowest rating that asks here, bring up the store question.
        rate(second.get(), 4);
        click(second.get(), "Submit");
        click(second.get(), "Not now");
        // Not now starts no activity, and its response has openStore 0.
        assertNull(nextStarted());
        assertTrue(second.get().isFinishing());
        // The second response is at index 1, after the first showing's.
        JsonObject asked = uploaded(2).get(1);
        assertEquals(4, asked.get("rating").getAsInt());
        assertEquals(0, asked.get("openStore").getAsInt());
        second.pause().stop().destroy();
        // both showings are used up
        assertUsedUp("ratings", "ratingsc3");
    }

    // opinion poll

    @Test
    public void pollVoteIsSentAndTheSharesShown() throws Exception {
        start();
        Activity screen = host.open("opinion-pollc6").get();
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_OPINION_POLL"));
        assertNotNull(shown(screen, "Which feature should we build next?"));
        click(screen, "Offline reading");
        JsonObject response = uploaded(1).get(0);
        // The chosen option is sent by its option id, "2" for Offline reading.
        assertEquals("2", response.get("optionId").getAsString());
        assertEquals("opinion-poll", response.get("activityId").getAsString());
        assertEquals(5, response.get("activityType").getAsInt());
        // 42, 31 + this vote, 17 of 91
        assertNotNull(shown(screen, "What everyone voted"));
        // 32 of 91 is 35.2%, shown as 35; 42 is 46.2%, shown as 46; and 17 is 18.7%, shown as 19,
        // so shares are rounded, not cut off.
        TextView voted = shown(screen, "Offline reading  35%");
        assertNotNull(voted);
        // The voted option is bold, either by paint flag or by typeface.
        assertTrue(voted.getPaint().isFakeBoldText() || (voted.getTypeface().getStyle() & Typeface.BOLD) != 0);
        assertNotNull(shown(screen, "Dark mode  46%"));
        assertNotNull(shown(screen, "Shared lists  19%"));
        List<Integer> bars = new ArrayList<>();
        for (ProgressBar bar : all(screen.getWindow().getDecorView(), ProgressBar.class)) {
            bars.add(bar.getProgress());
        }
        // The bars follow the order in which the options are shown, Dark mode first.
        assertEquals(Arrays.asList(46, 35, 19), bars);
        click(screen, "Done");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pollClosedUnvotedStaysUnreadWhileDoneMarksItRead() throws Exception {
        start();
        ActivityController<Activity> closed = host.open("opinion-pollc6");
        // The screen's first ImageButton closes it without a vote.
        all(closed.get().getWindow().getDecorView(), ImageButton.class).get(0).performClick();
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        ActivityController<Activity> again = host.open("opinion-pollc6");
        // Closing unvoted sends nothing, and the poll opens again.
        assertTrue(host.backend.responses.isEmpty());
        click(again.get(), "Dark mode");
        click(again.get(), "Done");
        again.pause().stop().destroy();
        // A vote followed by Done marks the poll read, so a new request gets -2.
        assertUsedUp("opinion-poll", "opinion-pollc6");
        // Only the vote reached the backend.
        assertEquals(1, uploaded(1).size());
    }

    // in-app message

    @Test
    public void inAppMessageShowsItsTextAndItsButtonOpensItsAction() throws Exception {
        start();
        ActivityController<Activity> controller = host.open("in-app-messagec7");
        Activity screen = controller.get();
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_IN_APP_MESSAGE"));
        assertNotNull(shown(screen, "Spring sale"));
        assertNotNull(shown(screen, "20% off everything until Sunday."));
        assertNotNull(shown(screen, "Later"));
        // render type 8, display type 1: a card over the transparent window
        assertNull(messageBackground(screen));
        click(screen, "Shop now");
        // Shop now opens its action as an ACTION_VIEW deep link and finishes the screen.
        Intent action = nextStarted();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals("demoapp://shop/sale", action.getDataString());
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // The host is told the screen was destroyed once the controller destroys it.
        assertTrue(host.calls.toString(), host.has("onActivityDestroyed ACTIVITY_IN_APP_MESSAGE"));
    }

    @Test
    public void otherDisplayTypeFillsTheScreenAndAButtonWithoutActionJustCloses() throws Exception {
        // Display type 2 is written into the message in the served campaign file.
        startWith("activities/in-app-message.json", campaign ->
                campaign.getAsJsonObject("data").getAsJsonObject("message").addProperty("displayType", 2));
        ActivityController<Activity> controller = host.open("in-app-messagec7");
        Activity screen = controller.get();
        // With this display type, the message view has a white ColorDrawable background filling
        // the screen.
        assertEquals(Color.WHITE, ((ColorDrawable) messageBackground(screen)).getColor());
        click(screen, "Later");
        // Later has no action, so it starts nothing and only finishes the screen.
        assertNull(nextStarted());
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // read: shown once, as its repeat count allows
        assertUsedUp("in-app-message", "in-app-messagec7");
    }

    // badges

    @Test
    public void badgeShownAndDoneIsAchieved() throws Exception {
        // Without "at" the first badge is not yet earned, so it starts in inactive_list.
        startWith("inbox.json", inbox -> inbox.getAsJsonArray("badges").get(0).getAsJsonObject().remove("at"));
        assertTrue(listed(badges("inactive_list"), "first-stepsc8"));
        Activity screen = host.open("first-stepsc8").get();
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_BADGES"));
        assertNotNull(shown(screen, "Badge unlocked!"));
        assertNotNull(shown(screen, "First steps"));
        assertNotNull(shown(screen, "You finished your first session."));
        // Great finishes the screen, and the badge then moves to active_list.
        click(screen, "Great");
        assertTrue(screen.isFinishing());
        assertTrue(host.runUntil(() -> listed(badges("active_list"), "first-stepsc8"), 5));
    }

    @Test
    public void badgeAskedForWhileAScreenIsOpenIsShownWhenItCloses() throws Exception {
        start();
        ActivityController<Activity> poll = host.open("opinion-pollc6");
        // Asked for while the poll is open, the badge is queued in pendingBadges instead of being
        // shown.
        QuadaVan.getBKInstance().getActivity("first-stepsc8", host);
        assertTrue(host.runUntil(() -> BKSdk.getInstance().pendingBadges.contains("first-stepsc8"), 10));
        // A short wait confirms that no screen starts while the poll is open.
        assertNull(host.nextScreen(1));
        click(poll.get(), "Dark mode");
        click(poll.get(), "Done");
        poll.pause().stop().destroy();
        // After the poll is closed and destroyed, the queued badge screen starts.
        Activity badge = host.nextScreen(10);
        assertNotNull(host.calls.toString(), badge);
        assertNotNull(shown(badge, "First steps"));
        // Showing the badge empties the queue.
        assertTrue(BKSdk.getInstance().pendingBadges.isEmpty());
    }

    // screen tips

    @Test
    public void screenTipsAreShownInTurnAndClosed() throws Exception {
        start();
        ActivityController<Activity> home = open(BKActivityTypes.ACTIVITY_SCREEN_TIPS, "home");
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_SCREEN_TIPS"));
        // A tip is a Dialog, taken as the latest one shown.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        View view = tip.getWindow().getDecorView();
        assertNotNull(shown(view, "New: search"));
        assertNotNull(shown(view, "Tap the magnifier to search all your lists."));
        // The home tip sits at the top of the window, while the settings tip below sits at the
        // bottom.
        assertEquals(Gravity.TOP, tip.getWindow().getAttributes().gravity);
        shown(view, "Got it").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tip.isShowing());
        // Dismissing the tip also finishes the screen that hosts it.
        assertTrue(home.get().isFinishing());
        home.pause().stop().destroy();

        ActivityController<Activity> settings = open(BKActivityTypes.ACTIVITY_SCREEN_TIPS, "settings");
        Dialog next = ShadowDialog.getLatestDialog();
        assertTrue(next.isShowing());
        assertNotNull(shown(next.getWindow().getDecorView(), "Turn on sync to keep your lists on every device."));
        assertEquals(Gravity.BOTTOM, next.getWindow().getAttributes().gravity);
        shown(next.getWindow().getDecorView(), "OK").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(next.isShowing());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void tipCancelledByBackClosesItsScreenAndShowsAgainNextTime() throws Exception {
        start();
        ActivityController<Activity> first = open(BKActivityTypes.ACTIVITY_SCREEN_TIPS, "home");
        Dialog tip = ShadowDialog.getLatestDialog();
        // Back cancels the dialog, which also finishes its screen.
        tip.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tip.isShowing());
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        // repeat count -1: shown on every request
        open(BKActivityTypes.ACTIVITY_SCREEN_TIPS, "home");
        Dialog again = ShadowDialog.getLatestDialog();
        // This is a new dialog instance, not the cancelled one shown again.
        assertTrue(again != tip && again.isShowing());
        assertNotNull(shown(again.getWindow().getDecorView(), "New: search"));
    }

    /** The background of the whole in-app message view: none for a card, its colour when it fills the screen. */
    private static Drawable messageBackground(Activity screen) {
        // The title view's grandparent is the whole message view.
        return ((View) shown(screen, "Spring sale").getParent().getParent()).getBackground();
    }
}
