/*
 * Opens campaign screens through the host and drives them as a user would, then checks what the
 * SDK reports, records and uploads. Views are found by their shown text: page climbs to a
 * question's ViewPager page, tap climbs to the nearest clickable view, and rate and type act on a
 * page's rating bars and visible text fields, each idling briefly so posted UI work settles before
 * the next step. Results are read from host.calls, the backend's uploaded responses and dispatched
 * events, and the Activities table, which store edits directly to make campaigns expired or
 * unparsable.
 */
package com.quadavan;

import static com.quadavan.SdkHost.all;
import static com.quadavan.SdkHost.idle;
import static com.quadavan.SdkHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavan.activitymanager.BKActivity;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.activitymanager.BKSurveyActivity;
import com.quadavan.callback.BKActivityCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.inbox.InboxManager;
import com.quadavan.uicomponents.BKUIAbsRatingBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Survey and conditional survey, BKSurveyActivity, the UI preferences
 * and the selection of campaign screens (errors, one screen at a time, queued badges, events).
 * The screen is tall, so that every option row of a question is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SurveyCampaignsTest {

    /**
     * The subType values of dispatched events that sent counts: a survey requested, taken and
     * skipped.
     */
    private static final int REQUESTED = 120, TAKEN = 121, SKIPPED = 124;

    private final SdkHost host = new SdkHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Searches start at the decor view, so every text shown in the window can be reached.
     */
    private static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** The pager page asking this question. */
    private static View page(Activity screen, String question) {
        // Climbs from the question's text to the child directly under the ViewPager, so later
        // searches stay within that one question's page.
        View view = shown(root(screen), question);
        assertNotNull(question, view);
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the nearest clickable view holding this text (an option row, a button), which must be enabled. */
    private static void tap(View root, String text) {
        View view = shown(root, text);
        assertNotNull(text, view);
        // Climbs to the first ancestor with a click listener, so a tap on an option's label clicks
        // its whole row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        // A disabled target fails the test instead of the click being ignored.
        assertTrue(text, view.isEnabled());
        view.performClick();
        idle(100);
    }

    /** A touch on a rating bar's first (one star) or last item (five). */
    private static void rate(View page, int bar, boolean top) {
        // An ACTION_UP at x 5000 lies past the bar's right edge on this 400dp-wide screen and
        // selects the last item; x 1 selects the first.
        long now = SystemClock.uptimeMillis();
        all(page, BKUIAbsRatingBar.class).get(bar)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, top ? 5000 : 1, 5, 0));
        idle(100);
    }

    /**
     * Only visible fields are indexed, so field 0 is the first field the user can see, not a
     * hidden one belonging to an unchosen option.
     */
    private static void type(View page, int field, String text) {
        List<EditText> shownFields = new ArrayList<>();
        for (EditText view : all(page, EditText.class)) {
            if (view.isShown()) {
                shownFields.add(view);
            }
        }
        shownFields.get(field).setText(text);
        idle(100);
    }

    /**
     * The idle after host.open lets the new screen lay out its first page before any search.
     */
    private ActivityController<Activity> open(String key) throws Exception {
        ActivityController<Activity> screen = host.open(key);
        idle(100);
        return screen;
    }

    /** Answers the two required questions of surveyc1 and submits. */
    private static void answerRequiredAndSubmit(Activity screen) {
        answerRequired(screen);
        tap(root(screen), "Next");
        tap(root(screen), "Submit");
    }

    /** Answers the two required questions of surveyc1 and goes on to the last question but one. */
    private static void answerRequired(Activity screen) {
        View root = root(screen);
        tap(page(screen, "How did you hear about us?"), "From a friend");
        // From q1, three Nexts reach the rating question q4; the four below reach q8, the last
        // question but one, from which Next leads to q9 and Submit.
        for (int i = 0; i < 3; i++) {
            tap(root, "Next");
        }
        // Only the first bar is rated, five stars; the untouched second one uploads a score of 0,
        // as the first test's expected answers show.
        rate(page(screen, "Rate each part of the app"), 0, true);
        for (int i = 0; i < 4; i++) {
            tap(root, "Next");
        }
    }

    private JsonObject uploaded() {
        // Waits for the first upload and returns it; any later one is not looked at.
        assertTrue(host.runUntil(() -> !host.backend.responses.isEmpty(), 10));
        return host.backend.responses.get(0).getAsJsonObject();
    }

    /** The uploaded answers: question id, then each chosen option and its score or text. */
    private static String answers(JsonObject uploaded) {
        List<String> answers = new ArrayList<>();
        for (JsonElement response : uploaded.getAsJsonArray("responses")) {
            JsonObject answer = response.getAsJsonObject();
            // The response element keeps its JSON text, so an answer reads like
            // q1[{"option_id":"q1o1"}], with any text answer appended in quotes.
            answers.add(answer.get("question_id").getAsString() + answer.get("response") + (answer.has("text") ? answer.get("text") : ""));
        }
        return String.join(" ", answers);
    }

    /** Dispatches the stored events; the number the backend holds of that subtype for that activity. */
    private int sent(int subType, String activityId) {
        // Each call dispatches first, so the count covers every event stored up to then; the
        // wait's result is not asserted, so a dispatch that doesn't finish shows up only as a
        // lower count.
        List<Boolean> done = new ArrayList<>();
        QuadaVan.getBKInstance().dispatchNow(host.app, true, done::add);
        host.runUntil(() -> !done.isEmpty(), 10);
        int count = 0;
        for (JsonElement event : new ArrayList<>(host.backend.events)) {
            String text = event.toString();
            // Matches subtype and activity id as quoted JSON strings, for example "subType":"120"
            // with "activityId":"survey".
            if (text.contains("\"subType\":\"" + subType + "\"") && text.contains("\"activityId\":\"" + activityId + "\"")) {
                count++;
            }
        }
        return count;
    }

    /** Sets a column of a stored campaign; the database runs its work in order, before the next request. */
    private void store(String activityId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Rows are matched by ActID; no callback is passed, so nothing here learns when the update
        // lands.
        DatabaseFactory.getDatabase(host.app).update("Activities", "ActID = ?", new String[]{activityId}, values, -1, null);
    }

    // survey

    @Test
    public void surveyIsAnsweredAndItsAnswersUploaded() throws Exception {
        assertTrue(host.withBackend().start());
        // The key surveyc1 opens the campaign whose activity id is survey and campaign id c1, as
        // the upload below shows.
        ActivityController<Activity> screen = open("surveyc1");
        assertTrue(host.calls.contains("onActivityCreated ACTIVITY_SURVEY"));
        // the first question is required
        assertFalse(shown(root(screen.get()), "Next").isEnabled());
        answerRequiredAndSubmit(screen.get());
        assertNotNull(shown(root(screen.get()), "Thank you for your answers!"));
        // The thank-you page stays up for a moment; after the idle the screen has begun finishing
        // by itself.
        idle(1500);
        assertTrue(screen.get().isFinishing());
        // Driving the lifecycle to destroy lets onActivityDestroyed reach the host.
        screen.pause().stop().destroy();
        assertTrue(host.calls.contains("onActivityDestroyed ACTIVITY_SURVEY"));
        JsonObject uploaded = uploaded();
        assertEquals("survey", uploaded.get("activityId").getAsString());
        assertEquals("c1", uploaded.get("campaignId").getAsString());
        // q1 holds From a friend, option q1o1; q4 has two bars, the first at five and the second
        // untouched at 0; the optional questions are absent.
        assertEquals("q1[{\"option_id\":\"q1o1\"}] q4[{\"option_id\":\"q4o1\",\"score\":5},{\"option_id\":\"q4o2\",\"score\":0}]",
                answers(uploaded));
        // requested, taken and responded (the taken event closed with its data), not skipped
        assertEquals(1, sent(REQUESTED, "survey"));
        assertEquals(1, sent(TAKEN, "survey"));
        assertEquals(0, sent(SKIPPED, "survey"));
        // shown once, as its repeat count allows
        QuadaVan.getBKInstance().getActivity("surveyc1", host);
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -2"), 10));
    }

    @Test
    public void eachQuestionTypesAnswerIsUploaded() throws Exception {
        assertTrue(host.withBackend().start());
        Activity screen = open("surveyc1").get();
        View root = root(screen);
        // single choice, the chosen option's own text field
        View page = page(screen, "How did you hear about us?");
        tap(page, "Somewhere else");
        // Field 0 is the text field shown for the chosen option, uploaded as that option's text.
        type(page, 0, "A podcast");
        tap(root, "Next");
        // multiple choice with a comment
        page = page(screen, "Which features do you use?");
        // Three taps, then a second tap on Favourites unchooses it, leaving Search and Sharing,
        // q2o1 and q2o3.
        tap(page, "Search");
        tap(page, "Favourites");
        tap(page, "Sharing");
        tap(page, "Favourites");
        // The page's visible field is now the comment, uploaded after the option list.
        type(page, 0, "Maps");
        tap(root, "Next");
        // text
        type(page(screen, "What should we improve?"), 0, "Faster search");
        tap(root, "Next");
        // stars per option, emojis
        page = page(screen, "Rate each part of the app");
        rate(page, 0, true);
        // The second bar touched at its first item scores 1, unlike the untouched 0 in the first
        // test.
        rate(page, 1, false);
        tap(root, "Next");
        rate(page(screen, "How do you feel about the app?"), 0, true);
        tap(root, "Next");
        // slider from 0 to 7, moved three steps from 0
        SeekBar slider = all(page(screen, "How many days a week do you use it?"), SeekBar.class).get(0);
        // Progress is reset to 0 first so the three key presses land on 3; the key events go
        // straight to the SeekBar's own handler.
        slider.setProgress(0);
        for (int i = 0; i < 3; i++) {
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        tap(root, "Next");
        // NPS
        tap(page(screen, "How likely are you to recommend us to a friend?"), "9");
        tap(root, "Next");
        // image above text options, image options
        tap(page(screen, "Would you travel with us again?"), "No");
        tap(root, "Next");
        page = page(screen, "Where would you rather go next?");
        // Image options have no text to search, so the page's clickable views are collected in the
        // order all returns them; the second is option q9o2.
        List<View> pictures = new ArrayList<>();
        for (View view : all(page, View.class)) {
            if (view.hasOnClickListeners()) {
                pictures.add(view);
            }
        }
        pictures.get(1).performClick();
        tap(root, "Submit");
        assertEquals("q1[{\"option_id\":\"q1o3\",\"text\":\"A podcast\"}]"
                        + " q2[{\"option_id\":\"q2o1\"},{\"option_id\":\"q2o3\"}]\"Maps\""
                        + " q3[]\"Faster search\""
                        + " q4[{\"option_id\":\"q4o1\",\"score\":5},{\"option_id\":\"q4o2\",\"score\":1}]"
                        + " q5[{\"option_id\":\"q5o1\",\"score\":5}]"
                        + " q6[{\"option_id\":\"q6o1\",\"score\":3}]"
                        + " q7[{\"option_id\":\"q7o1\",\"score\":9}]"
                        + " q8[{\"option_id\":\"q8o2\"}]"
                        + " q9[{\"option_id\":\"q9o2\"}]",
                answers(uploaded()));
    }

    /** "No" asks for a reason, its field shown only while "No" is chosen; an image grid without options opens. */
    @Test
    @Config(qualifiers = "+land")
    public void imageQuestionsShowAnOptionsFieldOnlyWhileChosenAndAGridWithoutOptions() throws Exception {
        // The method's +land qualifier adds landscape to the class's tall screen size.
        assertTrue(host.withBackend().start());
        // The first replacement marks the No option as needing an explanation; the regex removes
        // every q9 option object with its trailing comma, leaving q9 without options.
        host.editCampaign("survey", json -> json.replace("\"option\":\"No\"", "\"option\":\"No\",\"is_explanation_required\":1")
                .replaceAll("\\{\"id\":\"q9o\\d[^}]*\\},?", ""));
        Activity screen = open("surveyc1").get();
        answerRequired(screen);
        View page = page(screen, "Would you travel with us again?");
        // Choosing No shows its reason field, so field 0 is that field.
        tap(page, "No");
        type(page, 0, "Too far");
        // Switching to Yes hides the reason field, as the loop below checks for every text field
        // on the page.
        tap(page, "Yes");
        for (EditText field : all(page, EditText.class)) {
            assertFalse(field.isShown());
        }
        tap(root(screen), "Next");
        // q9 still opens with its options removed.
        assertNotNull(shown(root(screen), "Where would you rather go next?"));
    }

    // conditional survey

    @Test
    public void conditionalSurveyGoesWhereItsRulesSendTheAnswer() throws Exception {
        assertTrue(host.withBackend().start());
        // This survey's question ids are c1 to c4, and its answers route between them by rule.
        Activity screen = open("survey-conditionalc2").get();
        View root = root(screen);
        tap(page(screen, "Did you find what you were looking for?"), "No");
        tap(root, "Next");
        // no: the rule leads to c3; c3 has no rule, so c4, the last, follows
        tap(page(screen, "What were you looking for?"), "Prices");
        tap(root, "Next");
        assertNotNull(shown(root, "Tell us more about it"));
        assertNotNull(shown(root, "Submit"));
        // yes instead: c2, after which the rules end the survey
        tap(root, "Previous");
        tap(root, "Previous");
        tap(page(screen, "Did you find what you were looking for?"), "Yes");
        tap(root, "Next");
        rate(page(screen, "How easy was it to find?"), 0, true);
        tap(root, "Submit");
        // Only c1 and c2 are uploaded; the Prices answer given on the abandoned path is left out.
        assertEquals("c1[{\"option_id\":\"c1yes\"}] c2[{\"option_id\":\"c2o1\",\"score\":5}]", answers(uploaded()));
    }

    @Test
    public void surveyWithASkipCountIsUsedUpByItsRepeats() throws Exception {
        assertTrue(host.withBackend().start());
        // repeat count 2 and skip count 1: answered twice, then read
        for (int i = 0; i < 2; i++) {
            // Each run opens the survey anew, answers the Yes path and submits.
            ActivityController<Activity> screen = open("survey-conditionalc2");
            tap(page(screen.get(), "Did you find what you were looking for?"), "Yes");
            tap(root(screen.get()), "Next");
            rate(page(screen.get(), "How easy was it to find?"), 0, true);
            tap(root(screen.get()), "Submit");
            // Waits through the thank-you page so the screen closes by itself before its lifecycle
            // ends.
            idle(1500);
            // the database thread reads the status, then the main looper saves the new counts
            host.runUntil(() -> false, 1);
            // Destroying each screen frees the single screen slot for the next open.
            screen.pause().stop().destroy();
        }
        // A third request, after two answered runs, reports -2: none left to show.
        QuadaVan.getBKInstance().getActivity("survey-conditionalc2", host);
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -2"), 10));
    }

    @Test
    public void conditionalSurveyWithoutRulesIsAnErrorAfterOneWithRules() throws Exception {
        assertTrue(host.withBackend().start());
        // A conditional survey is opened and closed first.
        open("survey-conditionalc2").pause().stop().destroy();
        // Turns the plain survey's hasLogic flag on although it has no rules, so showing it ends
        // in error -1.
        host.editCampaign("survey", json -> json.replace("\"hasLogic\":false", "\"hasLogic\":true"));
        QuadaVan.getBKInstance().getActivity("surveyc1", host);
        // nextScreenController waits for the started screen and builds it; that screen finishes
        // itself after the error.
        ActivityController<Activity> screen = host.nextScreenController(10);
        assertTrue(host.calls.toString(), host.calls.contains("onActivityError -1"));
        assertTrue(screen.get().isFinishing());
    }

    // BKSurveyActivity

    @Test
    public void surveyActivityRunsASurveyFromBKActivitysExtrasOneAtATime() throws Exception {
        assertTrue(host.withBackend().start());
        QuadaVan.getBKInstance().getActivity("surveyc1", host);
        Intent[] started = new Intent[1];
        // The SDK starts its screen by intent; the loop takes it from Robolectric's record of
        // started activities.
        assertTrue(host.runUntil(() -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10));
        // The copy keeps the intent's extras but targets BKSurveyActivity, so that class runs the
        // same survey.
        Intent intent = new Intent(started[0]).setClass(host.app, BKSurveyActivity.class);
        ActivityController<BKSurveyActivity> screen = Robolectric.buildActivity(BKSurveyActivity.class, intent).setup();
        idle(100);
        assertTrue(host.calls.contains("onActivityCreated ACTIVITY_SURVEY"));
        // a second survey screen while this one shows closes at once
        ActivityController<BKSurveyActivity> second = Robolectric.buildActivity(BKSurveyActivity.class, intent).setup();
        assertTrue(second.get().isFinishing());
        // and, once gone, leaves this one's guards: a third closes too, a badge waits
        second.pause().stop().destroy();
        assertTrue(Robolectric.buildActivity(BKSurveyActivity.class, intent).setup().get().isFinishing());
        // The badge is not shown while the first survey holds the slot; it waits in pendingBadges.
        QuadaVan.getBKInstance().getActivity("first-stepsc8", host);
        assertTrue(host.runUntil(() -> BKSdk.getInstance().pendingBadges.contains("first-stepsc8"), 10));
        // The first screen still runs the survey through to its upload.
        answerRequiredAndSubmit(screen.get());
        idle(1500);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals("survey", uploaded().get("activityId").getAsString());
    }

    // 2

    /** The host's UI preferences: each call's arguments go to style, whatever the method. */
    private static BKUIPrefComponents preferences(Consumer<Object[]> style) {
        // A dynamic proxy answers every method of the interface: int methods return 0, boolean
        // ones false and the rest null, since a null for a primitive return type would throw on
        // unboxing.
        return (BKUIPrefComponents) Proxy.newProxyInstance(BKUIPrefComponents.class.getClassLoader(),
                new Class<?>[]{BKUIPrefComponents.class}, (proxy, method, args) -> {
                    // args is null for a method without parameters.
                    if (args != null) {
                        style.accept(args);
                    }
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    public void uiPreferencesStyleTheScreensHeaderAndButtons() throws Exception {
        assertTrue(host.withBackend().start());
        QuadaVan.getBKInstance().setUIPreferences(preferences(args -> {
            // The third argument names which element is being styled, and the first is the view to
            // style.
            Object element = args.length > 2 ? args[2] : null;
            if (element == BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_HEADER_TV
                    || element == BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SURVEY_NEXT_BUTTON) {
                ((TextView) args[0]).setTextColor(Color.RED);
            }
        }));
        View root = root(open("surveyc1").get());
        assertEquals(Color.RED, shown(root, "Tell us about your visit").getCurrentTextColor());
        assertEquals(Color.RED, shown(root, "Next").getCurrentTextColor());
        // The question text keeps its own grey, #717171, as no preference matched it.
        assertEquals(Color.parseColor("#717171"), shown(root, "How did you hear about us?").getCurrentTextColor());
    }

    // 6: selection

    @Test
    public void unknownExpiredAndUnparsableCampaignsAreErrors() throws Exception {
        assertTrue(host.withBackend().start());
        // An unknown key reports -1.
        QuadaVan.getBKInstance().getActivity("nosuchc99", host);
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -1"), 10));
        // expired: none left to show
        store("survey", "Date", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        QuadaVan.getBKInstance().getActivity("surveyc1", host);
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -2"), 10));
        // a tutorial whose config file can't be parsed
        File config = new File(InboxManager.getInboxFile(host.app, "app_tour"), "tutorials.txt");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        QuadaVan.getBKInstance().getActivity("tutorialc17", host);
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -4"), 10));
        // an ad whose stored payload can't be parsed
        store("banner-ad", "ActivityData", "{}");
        QuadaVan.getBKInstance().getActivity(host.app, BKActivityTypes.ACTIVITY_BANNER_AD, "home");
        // A banner request by type and tag reports through onErrorOccurred rather than
        // onActivityError.
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onErrorOccurred -4"), 10));
        // Nothing was started and no banner view was made.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(host.bannerViews.isEmpty());
    }

    @Test
    public void anExpiredCampaignPickedFirstLeavesTheOthers() throws Exception {
        assertTrue(host.withBackend().start());
        // of the campaigns tagged home only the survey is left unexpired
        ContentValues expired = new ContentValues();
        expired.put("Date", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        // One update marks every row except the survey's expired, through ActID != ?.
        DatabaseFactory.getDatabase(host.app).update("Activities", "ActID != ?", new String[]{"survey"}, expired, -1, null);
        // Three picks in a row each land on the survey; closing it each time skips it, which
        // leaves it available and frees the slot.
        for (int i = 0; i < 3; i++) {
            QuadaVan.getBKInstance().getActivity(host.app, BKActivityTypes.ACTIVITY_ANY, "home");
            ActivityController<Activity> survey = host.nextScreenController(10);
            assertNotNull(host.calls.toString(), survey);
            survey.get().findViewById(R.id.ID_CLOSE_BUTTON).performClick();
            survey.pause().stop().destroy();
        }
    }

    @Test
    public void oneScreenAtATimeBadgesWaitAndClosingSkipsAndFreesTheSlot() throws Exception {
        assertTrue(host.withBackend().start());
        ActivityController<Activity> survey = open("surveyc1");
        // while the survey shows, another screen is refused and a badge waits
        QuadaVan.getBKInstance().getActivity("ratingsc3", host);
        QuadaVan.getBKInstance().getActivity("first-stepsc8", host);
        assertTrue(host.runUntil(() -> BKSdk.getInstance().pendingBadges.contains("first-stepsc8"), 10));
        // peek leaves the record in place; nothing was started.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        // the close button skips the survey; once it is gone the queued badge shows
        survey.get().findViewById(R.id.ID_CLOSE_BUTTON).performClick();
        assertTrue(survey.get().isFinishing());
        survey.pause().stop().destroy();
        assertTrue(host.calls.contains("onActivityDestroyed ACTIVITY_SURVEY"));
        // Once the survey is destroyed, the queued badge opens as a BKActivity of badge type.
        ActivityController<BKActivity> badge = host.nextScreenController(10);
        assertEquals(BKActivityTypes.ACTIVITY_BADGES, badge.get().getActivityData().getActivityType());
        badge.pause().stop().destroy();
        // The close counted as exactly one skip.
        assertEquals(1, sent(SKIPPED, "survey"));
        // a skip does not use the survey up, the slot is free again, and a request by type and tag
        // reports to the global callback, not to the badge's own
        host.calls.clear();
        // A request by survey type and the home tag finds the skipped survey again.
        QuadaVan.getBKInstance().getActivity(host.app, BKActivityTypes.ACTIVITY_SURVEY, "home");
        assertNotNull(host.nextScreen(10));
        assertTrue(host.calls.toString(), host.calls.contains("onActivityCreated ACTIVITY_SURVEY"));
    }

    @Test
    public void aRequestByTypeAndTagReportsToTheGlobalCallbackNotAnEarlierRequestsOwn() throws Exception {
        assertTrue(host.withBackend().start());
        List<String> keyed = new ArrayList<>();
        // This proxy callback records each call as its method name and first argument; the add
        // runs for its effect and the lambda returns null either way.
        QuadaVan.getBKInstance().getActivity("nosuchc99", (BKActivityCallback) Proxy.newProxyInstance(
                BKActivityCallback.class.getClassLoader(), new Class<?>[]{BKActivityCallback.class},
                (proxy, method, args) -> keyed.add(method.getName() + " " + args[0]) ? null : null));
        assertTrue(host.runUntil(() -> keyed.contains("onActivityError -1"), 10));
        // A later request by type and an unknown tag has no callback of its own.
        QuadaVan.getBKInstance().getActivity(host.app, BKActivityTypes.ACTIVITY_SURVEY, "nosuchtag");
        assertTrue(host.calls.toString(), host.runUntil(() -> host.has("onActivityError -1"), 10));
        // The earlier request's own callback heard only its own error, not this one's.
        assertEquals(1, keyed.size());
    }
}
