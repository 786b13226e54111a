/*
 * Robolectric tests that start the SDK against a test backend through SdkHost and ask for inline
 * ads, the full-screen ad, the web component and the mini game as a host app would. Each test then
 * checks the views, started screens and WebView loads that follow, plus the events the backend
 * receives. Each test gets a fresh SdkHost, started in setUp and stopped in tearDown. The main
 * looper only runs when told, so the helpers idle it or wait with host.runUntil before asserting.
 * sent() forces stored events out before reading them.
 */
package com.quadavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.quadavan.activity.ads.AdClickHandler;
import com.quadavan.activity.ads.BKAdsWebActivity;
import com.quadavan.activity.ads.BKBannerPagerView;
import com.quadavan.activity.ads.BKInterstitialAdActivity;
import com.quadavan.activity.customactivity.BKCustomWebActivity;
import com.quadavan.activity.minigames.BKMiniGamesWebActivity;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivity;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.AdRequest;
import com.quadavan.callback.QuadaVanCallback;
import com.quadavan.database.Database;
import com.quadavan.database.DatabaseFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Inline and full-screen ads, the web component and the mini game. */
@RunWith(RobolectricTestRunner.class)
public class CampaignWebScreensTest {

    /**
     * These are event subtype codes, matched in sent() as the quoted value of "subType" in an
     * event's JSON.
     */
    private static final int REQUESTED = 120, TAKEN = 121, RESPONDED = 122, SKIPPED = 124, DISPLAYED = 126, CLICKED = 127;

    private final SdkHost host = new SdkHost();
    /**
     * URL prefix of the files the backend serves; landing pages are expected at base + "web/...".
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // start() reports success as a boolean, so a failed start stops the test here instead of
        // in a later wait.
        assertTrue(host.withBackend().start());
        base = host.backend.baseUrl() + "/data/";
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Dispatches the stored events; true when the backend got one of that subtype holding every text. */
    private boolean sent(int subType, String... texts) {
        List<Boolean> done = new ArrayList<>();
        // Forces the stored events out now. The callback's result is added to done, which serves
        // only as the signal that dispatch finished.
        QuadaVan.getBKInstance().dispatchNow(host.app, true, done::add);
        // The wait's outcome is ignored: if dispatch has not finished within the limit, the events
        // received so far are still searched.
        host.runUntil(() -> !done.isEmpty(), 10);
        // Iterates a snapshot, so events the backend adds meanwhile do not disturb the loop.
        for (JsonElement event : new ArrayList<>(host.backend.events)) {
            String text = event.toString();
            // The subtype is a quoted string in the JSON, e.g. "subType":"126" for DISPLAYED. Each
            // extra text must then also occur somewhere in that same event.
            boolean all = text.contains("\"subType\":\"" + subType + "\"");
            for (String part : texts) {
                all &= text.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Runs what is due now, then moves the clock on. */
    private static void advance(int millis) {
        // idle runs the tasks already due. idleFor then moves the clock forward, running whatever
        // becomes due on the way, so banner timers fire at exact times.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Asks for an inline ad as a host does and shows the view it gets in its own screen. */
    private View requestBanner(BKActivityTypes type, String tag) {
        // Counting before the request makes the new view the one at index before, even while
        // earlier banners are still held.
        int before = host.bannerViews.size();
        QuadaVan.getBKInstance().getActivity(host.app, type, tag);
        assertTrue(host.calls.toString(), host.runUntil(() -> host.bannerViews.size() > before, 10));
        View banner = host.bannerViews.get(before);
        // Sets the banner as the content of a started activity, so it is attached to a window as
        // in a host screen; the idle then runs the work it posted.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
        shadowOf(Looper.getMainLooper()).idle();
        return banner;
    }

    private <T extends Activity> ActivityController<T> requestScreen(BKActivityTypes type, String tag) throws Exception {
        QuadaVan.getBKInstance().getActivity(host.app, type, tag);
        // Waits for the next screen the SDK starts. The call log is the failure message, to show
        // which callbacks arrived instead.
        ActivityController<T> screen = host.nextScreenController(10);
        assertNotNull(host.calls.toString(), screen);
        return screen;
    }

    private static View withDescription(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Ads are found by content description, which these tests expect to be the ad id; the
        // first match is used.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(description, found.isEmpty());
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, parent before children, and returns the first view of the type or
        // null.
        if (type.isInstance(root)) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WebView webView(Activity screen) {
        return find(screen.getWindow().getDecorView(), WebView.class);
    }

    private static String loaded(Activity screen) {
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    // inline banner and custom ads

    @Test
    public void inlineAdsReachTheHostAndAClickOpensTheLandingPage() throws Exception {
        // Requests two inline types with different tags; each should reach the host through
        // getBannerView with its own tag.
        View banner = requestBanner(BKActivityTypes.ACTIVITY_BANNER_AD, "home");
        View custom = requestBanner(BKActivityTypes.ACTIVITY_CUSTOM_AD, "settings");
        assertTrue(host.calls.toString(), host.has("getBannerView home") && host.has("getBannerView settings"));
        // Clicking the first ad opens its landing page in BKAdsWebActivity.
        withDescription(banner, "spring-1").performClick();
        ActivityController<BKAdsWebActivity> page = host.nextScreenController(5);
        assertEquals(base + "web/spring-sale.html", loaded(page.get()));
        // The first landing page is torn down before the custom ad's click, so the next screen
        // taken is the custom ad's page.
        page.pause().stop().destroy();
        withDescription(custom, "premium-1").performClick();
        assertEquals(base + "web/premium.html", loaded(host.nextScreen(5)));
        assertTrue(sent(DISPLAYED, "\"adId\":\"spring-1\"", "\"adUnitId\":\"home_banner\""));
        // The custom ad's display event is expected with a null impressionId.
        assertTrue(sent(DISPLAYED, "\"adId\":\"premium-1\"", "\"impressionId\":null"));
        assertTrue(sent(CLICKED, "\"adId\":\"spring-1\"", "\"campaignId\":\"c4\""));
    }

    @Test
    public void bannerRotatesByEachAdsDuration() {
        ViewPager pager = find(requestBanner(BKActivityTypes.ACTIVITY_BANNER_AD, "home"), ViewPager.class);
        // The first ad lasts 5000 ms: the pager is still on page 0 at 4900 and on page 1 at 5000.
        // The second ad lasts 8000 ms, so page 1 holds until 5000 + 8000 = 13000, and the pager
        // then wraps back to page 0.
        advance(4900);
        assertEquals(0, pager.getCurrentItem());
        advance(100);
        assertEquals(1, pager.getCurrentItem());
        advance(7900);
        assertEquals(1, pager.getCurrentItem());
        advance(100);
        assertEquals(0, pager.getCurrentItem());
        // The second ad is reported as displayed once it rotates into view.
        assertTrue(sent(DISPLAYED, "\"adId\":\"spring-2\""));
    }

    @Test
    public void aHostMayStopABannerAsItIsHandedOver() {
        // the host places the banner, then finds no room for it and stops it
        FrameLayout slot = new FrameLayout(host.app);
        // Wraps the host's callback in a Proxy. On getBannerView it places the banner in a slot
        // and stops it at once, then forwards every call to host so host.calls still records it.
        QuadaVan.getBKInstance().setQuadaVanCallback((QuadaVanCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{QuadaVanCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getBannerView")) {
                        slot.addView((View) args[0]);
                        ((BKBannerPagerView) args[0]).stopAds();
                    }
                    return method.invoke(host, args);
                }));
        QuadaVan.getBKInstance().getActivity(host.app, BKActivityTypes.ACTIVITY_BANNER_AD, "home");
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("getBannerView home"), 10));
        // The slot ends empty: stopping the banner took it back out of the view it was just added
        // to.
        assertEquals(0, slot.getChildCount());
    }

    @Test
    public void aClickGoesWhereTheAdsRedirectionTypeSays() throws Exception {
        // a deep link opens the app that handles it
        View banner = requestBanner(BKActivityTypes.ACTIVITY_BANNER_AD, "home");
        // 5000 ms moves the banner to its second ad, spring-2, whose click is a deep link.
        advance(5000);
        withDescription(banner, "spring-2").performClick();
        Intent link = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("demoapp://lists/shared", link.getDataString());
        // The click event records the redirection type as "reT".
        assertTrue(sent(CLICKED, "\"adId\":\"spring-2\"", "\"reT\":2"));
        // a phone number opens the dialer
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ActivityData ad = new AdRequest("{\"activityType\":\"2\",\"data\":{\"adUnitId\":\"help\",\"ads\":[{\"adId\":\"call-1\","
                + "\"redirectionType\":3,\"redirectAction\":\"tel://+351 210 000 000\"}]}}").parseActivity();
        // Constructing the handler performs the click; nothing else is called on it.
        new AdClickHandler(host.app, ad.getAds().getAdResponse().getAds().get(0), ad, "help", null);
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://+351210000000", dial.getDataString());
    }

    // full-screen ad

    @Test
    public void fullScreenAdShowsOnceAndATapOpensTheLandingPage() throws Exception {
        ActivityController<BKInterstitialAdActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_FULLSCREEN_AD, "launch");
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_FULLSCREEN_AD"));
        // A tap finishes the ad screen and starts its landing page.
        withDescription(screen.get().getWindow().getDecorView(), "weekend-1").performClick();
        assertTrue(screen.get().isFinishing());
        ActivityController<BKAdsWebActivity> page = host.nextScreenController(5);
        assertEquals(base + "web/spring-sale.html", loaded(page.get()));
        page.pause().stop().destroy();
        screen.pause().stop().destroy();
        // The display event carries activity type 3 for the full-screen ad.
        assertTrue(sent(DISPLAYED, "\"adId\":\"weekend-1\"", "\"activityType\":3"));
        assertTrue(sent(CLICKED, "\"adId\":\"weekend-1\""));
        // shown once, as its repeat count allows
        QuadaVan.getBKInstance().getActivity(host.app, BKActivityTypes.ACTIVITY_FULLSCREEN_AD, "launch");
        // onActivityError -2 is how the host learns the second request got nothing to show.
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -2"), 10));
    }

    // web component

    @Test
    public void webComponentShowsItsPageUntilThePageClosesIt() throws Exception {
        ActivityController<BKCustomWebActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_WEB_COMPONENT, "profile");
        // Right after the screen is created, its WebView holds the campaign's page URL.
        assertEquals(base + "web/web-component.html", loaded(screen.get()));
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_WEB_COMPONENT"));
        WebView web = webView(screen.get());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bksdk://close?closed=true");
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertTrue(host.calls.toString(), host.has("onActivityDestroyed ACTIVITY_WEB_COMPONENT"));
        // The request event carries activity type 12.
        assertTrue(sent(REQUESTED, "\"activityId\":\"web-component\"", "\"activityType\":12"));
    }

    @Test
    public void webComponentTracksTheFirstTouchKeepsLinksInsideAndTheCloseButtonSkips() throws Exception {
        ActivityController<BKCustomWebActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_WEB_COMPONENT, "profile");
        WebView web = webView(screen.get());
        // A single ACTION_DOWN is the first touch that produces the TAKEN event checked below.
        web.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        // An ordinary link loads in the same WebView and leaves the screen open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "web/premium.html");
        assertEquals(base + "web/premium.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(screen.get().isFinishing());
        // The close button finishes the screen and is recorded as a SKIPPED event with skipType 1.
        screen.get().findViewById(R.id.IAM_ID_CLOSE_BUTTON).performClick();
        assertTrue(screen.get().isFinishing());
        assertTrue(sent(TAKEN, "\"activityId\":\"web-component\""));
        assertTrue(sent(SKIPPED, "\"activityId\":\"web-component\"", "\"skipType\":1"));
    }

    // mini game

    private BKMiniGamesWebActivity.JsBridge openGame(ActivityController<BKMiniGamesWebActivity> screen) {
        // the game loads on resume, and again once its card counts are fetched (a sector past the third has a card limit)
        assertTrue(host.runUntil(() -> (base + "web/minigame.html").equals(loaded(screen.get())), 10));
        // AndroidHandler is the name under which the bridge object is given to the page; the tests
        // call it directly, as the page would.
        return (BKMiniGamesWebActivity.JsBridge) shadowOf(webView(screen.get())).getJavascriptInterface("AndroidHandler");
    }

    /** The page's call, then what the SDK tells the page back through wheel.limitStatus. */
    private String answerTo(WebView web, BKMiniGamesWebActivity.JsBridge bridge, String action) {
        // Evaluating an empty script resets the last evaluated JavaScript to "", so the wait below
        // ends only on the reply to this action.
        web.evaluateJavascript("", null);
        bridge.performAction(action);
        host.runUntil(() -> {
            // Each poll moves the clock 250 ms, so replies the SDK posts with a delay get to run.
            advance(250);
            return !shadowOf(web).getLastEvaluatedJavascript().isEmpty();
        }, 10);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static String response(String rewardId) {
        // The v value is itself JSON and so is escaped twice: response("points10") gives
        // {"a":"response","v":"{\"reward_id\":\"points10\"}"}.
        return "{\"a\":\"response\",\"v\":\"{\\\"reward_id\\\":\\\"" + rewardId + "\\\"}\"}";
    }

    @Test
    public void miniGamePlaysThroughItsBridge() throws Exception {
        ActivityController<BKMiniGamesWebActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_MINI_GAMES, "games");
        BKMiniGamesWebActivity.JsBridge bridge = openGame(screen);
        // The payload given to the page must first show the fetched card count, here 0.
        assertTrue(host.runUntil(() -> bridge.getPayload().contains("\"card_count\":0"), 10));
        View loading = screen.get().findViewById(R.id.minigame_icon);
        // The loading icon stays until the page reports ready.
        assertTrue(loading.isShown());
        bridge.performAction("{\"a\":\"ready\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShown());
        WebView web = webView(screen.get());
        // A reward below its limit gets limitReached false, and the response reaches the backend.
        assertEquals("wheel.limitStatus(\"{\\\"limitReached\\\":false}\");", answerTo(web, bridge, response("points10")));
        assertTrue(host.backend.miniGameResponses.toString().contains("points10"));
        // removeGame with an empty v ends the game without a reward and finishes the screen.
        bridge.performAction("{\"a\":\"removeGame\",\"v\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        // The request event carries activity type 13.
        assertTrue(sent(REQUESTED, "\"activityId\":\"minigame\"", "\"activityType\":13"));
    }

    @Test
    public void reachedCardLimitIsToldToThePage() throws Exception {
        ActivityController<BKMiniGamesWebActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_MINI_GAMES, "games");
        BKMiniGamesWebActivity.JsBridge bridge = openGame(screen);
        WebView web = webView(screen.get());
        // The first two giftcard wins are under the limit; the third gets limitReached true
        // together with the limit message.
        assertTrue(answerTo(web, bridge, response("giftcard")).contains("{\\\"limitReached\\\":false}"));
        assertTrue(answerTo(web, bridge, response("giftcard")).contains("{\\\"limitReached\\\":false}"));
        String third = answerTo(web, bridge, response("giftcard"));
        assertTrue(third, third.contains("\\\"limitReached\\\":true"));
        assertTrue(third, third.contains("All gift cards are gone for today"));
        // Only the two accepted wins were counted, stored under "c12|minigame|giftcard".
        assertEquals(Integer.valueOf(2), host.backend.cardCounts.get("c12|minigame|giftcard"));
    }

    @Test
    public void miniGameWithoutSectorsEndsAsOneWithoutAReward() throws Exception {
        // Renaming the key leaves the campaign without "sectors", yet the game must still open and
        // close normally.
        host.editCampaign("minigame", json -> json.replace("\"sectors\"", "\"prizes\""));
        ActivityController<BKMiniGamesWebActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_MINI_GAMES, "games");
        openGame(screen).performAction("{\"a\":\"removeGame\",\"v\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    private void winBadge(BKMiniGamesWebActivity.JsBridge bridge) {
        // Sends the reward, then removeGame naming the same reward id, as a winning page does.
        bridge.performAction("{\"a\":\"reward\",\"v\":\"first-steps-badge\"}");
        bridge.performAction("{\"a\":\"removeGame\",\"v\":\"{\\\"reward_id\\\":\\\"first-steps-badge\\\"}\"}");
        // the reward message stays two seconds
        advance(2000);
    }

    @Test
    public void badgeRewardOpensTheRewardsBadgeScreen() throws Exception {
        ActivityController<BKMiniGamesWebActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_MINI_GAMES, "games");
        winBadge(openGame(screen));
        // The game screen finishes by itself after the reward message.
        assertTrue(host.runUntil(() -> screen.get().isFinishing(), 10));
        screen.pause().stop().destroy();
        BKActivity badge = host.nextScreen(10);
        assertNotNull(badge);
        // The next screen is the badge activity whose id is the won reward id.
        assertEquals(BKActivityTypes.ACTIVITY_BADGES, badge.getActivityData().getActivityType());
        assertEquals("first-steps-badge", badge.getActivityData().getActivityId());
        // The RESPONDED event carries the reward id from the removeGame value.
        assertTrue(sent(RESPONDED, "\"activityId\":\"minigame\"", "\"reward_id\":\"first-steps-badge\""));
    }

    @Test
    public void badgeRewardAlreadyEarnedShowsTheAchievedScreen() throws Exception {
        // the badge is earned and its activity no longer stored
        Database database = DatabaseFactory.getDatabase(host.app);
        database.delete("Activities", "ActID = 'first-steps-badge'", -1, null);
        ContentValues earned = new ContentValues();
        // The Badges key is the reward id followed by the campaign id: "first-steps-badge" +
        // "c12".
        earned.put("badgeId", "first-steps-badgec12");
        earned.put("achievedTime", System.currentTimeMillis());
        database.insert("Badges", earned, -1, null);
        ActivityController<BKMiniGamesWebActivity> screen = requestScreen(BKActivityTypes.ACTIVITY_MINI_GAMES, "games");
        winBadge(openGame(screen));
        TextView title = screen.get().findViewById(R.id.minigame_tv);
        // Instead of a badge screen, the game's own title view shows the achieved text while the
        // WebView is hidden.
        assertTrue(host.runUntil(() -> "Badge unlocked: Lucky spin".contentEquals(title.getText()), 10));
        assertTrue(title.isShown());
        assertFalse(webView(screen.get()).isShown());
        // Two more seconds pass and the game screen finishes.
        advance(2000);
        assertTrue(screen.get().isFinishing());
    }
}
