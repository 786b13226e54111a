/*
 * Runs trivia quizzes, the swipe tutorial and the interactive tutorial under Robolectric and
 * checks what each shows, scores, grades, draws and uploads. Most tests start the SdkHost with its
 * fake backend, open a campaign, find views by their text with the shown and all helpers, press
 * them, and advance the main looper with idle. The click, answer, tap and tapTwice helpers press
 * trivia buttons and options. draw lays a view out at 480 by 800 and returns the legacy canvas
 * shadow, whose draw history the chart and dimming checks read. Two tests build ActivityData from
 * the stub campaign JSON and need no screen.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activity.trivia.views.BKTriviaGraphView;
import com.quadavan.activity.trivia.views.BKTriviaLeaderboardView;
import com.quadavan.activity.trivia.views.BKTriviaOptionsResponseView;
import com.quadavan.activity.tutorials.interactivetutorials.BKTutorialActivity;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKTriviaActivity;
import com.quadavan.apirequests.TriviaJsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

import java.awt.geom.Path2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trivia (also through BKTriviaActivity), swipe tutorial, interactive tutorial.
 * Canvas checks read the legacy canvas's record of what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TriviaTutorialsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host, and
     * tearDown stops it.
     */
    private final SdkHost host = new SdkHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Clicks a shown, enabled button, then lets the 1 s answer reveal pass. */
    private static void click(Activity screen, String text) {
        // shown returns null when no shown view has this text, so the next check fails with the
        // text as its message instead of a NullPointerException.
        TextView button = shown(screen, text);
        assertNotNull(text, button);
        assertTrue(text, button.isClickable());
        button.performClick();
        idle(1000);
    }

    /** Taps options (by index) of a trivia question view. */
    private static void tap(View optionView, int... picks) {
        // Collects every view under the question view that has a click listener, in the order all
        // returns them; a pick is an index into this list.
        List<View> rows = new ArrayList<>();
        for (View view : all(optionView, View.class)) {
            if (view.hasOnClickListeners()) {
                rows.add(view);
            }
        }
        for (int pick : picks) {
            // Each pick is a separate click, in the order given, and an index past the clickable
            // rows throws IndexOutOfBoundsException.
            rows.get(pick).performClick();
        }
    }

    private static void answer(Activity screen, String question, int... picks) {
        // The question text must be shown and must sit inside a BKTriviaOptionsResponseView;
        // climbing to that ancestor limits the taps to this question's options.
        View view = shown(screen, question);
        while (!(view instanceof BKTriviaOptionsResponseView)) {
            view = (View) view.getParent();
        }
        tap(view, picks);
    }

    /** Two quick taps, as a finger gives them: a button that takes no clicks ignores the second. */
    private static void tapTwice(Activity screen, String text) {
        TextView button = shown(screen, text);
        button.performClick();
        // The second click is sent only while the button still takes clicks. In the Next test, two
        // accepted clicks would move the pager two items instead of one.
        if (button.isClickable()) {
            button.performClick();
        }
        idle(1000);
    }

    /** Waits until the screen's trivia holds the grade counts the backend was seeded with. */
    private void awaitGradeCount(Activity screen, int count) {
        // The cast requires the screen to be a BKBaseActivity.
        TriviaQuestion trivia = ((BKBaseActivity) screen).getActivityData().getTrivia();
        // The grade counts arrive from the backend after the screen opens, so this polls, with a
        // limit of 10, until the first grade's count equals the seeded value.
        assertTrue(host.runUntil(() -> trivia.getQuestionList().getGrades().get(0).getCount() == count, 10));
    }

    private static ShadowLegacyCanvas draw(View view) {
        // Measures and lays out the view at exactly 480 by 800 before drawing, so anything the
        // view derives from its bounds is set.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Under LEGACY graphics mode the canvas has a ShadowLegacyCanvas, which records each rect,
        // arc, text and path drawn.
        return Shadow.extract(canvas);
    }

    private static View chart(Activity screen) {
        for (View view : all(screen.getWindow().getDecorView(), View.class)) {
            // Matched by simple class name only. The first ChartView in the window's view tree is
            // returned, and the test fails if there is none.
            if (view.getClass().getSimpleName().equals("ChartView")) {
                return view;
            }
        }
        throw new AssertionError("no chart");
    }

    private JsonObject uploaded() {
        // Waits until the fake backend has stored at least one uploaded result, then returns the
        // first one.
        assertTrue(host.runUntil(() -> !host.backend.responses.isEmpty(), 10));
        return host.backend.responses.get(0).getAsJsonObject();
    }

    private String dispatchedEvents() {
        List<Boolean> done = new ArrayList<>();
        // Asks the SDK to send its queued events now; the completion callback adds its result to
        // done, which ends the wait.
        QuadaVan.getBKInstance().dispatchNow(host.app, true, done::add);
        // The outcome of the wait is not asserted: callers search the returned text, and those
        // searches fail if the events never arrived.
        host.runUntil(() -> !done.isEmpty(), 10);
        return host.backend.events.toString();
    }

    private static ActivityData campaign(String file) throws Exception {
        // The path is relative to the working directory the tests run in.
        String json = new String(Files.readAllBytes(new File("stubs/backend/data/activities/" + file).toPath()),
                StandardCharsets.UTF_8);
        return new TriviaJsonParser(json).parseActivity();
    }

    @Test
    public void triviaIsAnsweredScoredGradedAndUploaded() throws Exception {
        assertTrue(host.withBackend().start());
        Activity screen = host.open("triviac10").get();
        assertNotNull(shown(screen, "Four questions, one minute. Answer each before moving on."));
        click(screen, "Start");
        // Both picks are needed for the first question. With the other answers below, every
        // question scores its full 10 points, for 40 of 40.
        answer(screen, "Which two of these are prime numbers?", 0, 1);
        click(screen, "Next");
        answer(screen, "On which continent is the Sahara?", 0);
        click(screen, "Next");
        answer(screen, "Which picture shows a beach?", 1);
        click(screen, "Next");
        answer(screen, "Where could you go skiing? Pick up to two.", 0, 1);
        click(screen, "Submit");
        // the table: score, grade with its reward, one row per grade with its users, this one counted
        assertNotNull(shown(screen, "Score: 40/40"));
        assertNotNull(shown(screen, "Grade: A (QUIZ10)"));
        TextView expert = shown(screen, "Expert - (31 - 40)");
        // The row's second child holds the number of users in that grade; 1 means this result was
        // added to the Expert row.
        assertEquals("1", ((TextView) ((ViewGroup) expert.getParent()).getChildAt(1)).getText().toString());
        // The result screen's button is also labelled Start; pressing it shows the thanks text.
        click(screen, "Start");
        assertNotNull(shown(screen, "Thanks for playing!"));
        // The 2 s pause lets the thanks text run out, after which the screen must be finishing.
        idle(2000);
        assertTrue(screen.isFinishing());
        JsonObject result = uploaded();
        assertEquals("A", result.get("grade").getAsString());
        assertEquals(40, result.get("total_score").getAsInt());
        assertEquals(4, result.getAsJsonArray("responses").size());
        // Responses are in question order, so index 1 is the Sahara question, whose only pick was
        // option 0.
        assertEquals("tq2o1", result.getAsJsonArray("responses").get(1).getAsJsonObject()
                .getAsJsonArray("response").get(0).getAsJsonObject().get("option_id").getAsString());
        // The backend keeps its counts per campaign key; this run's single A is the only entry.
        assertEquals("{A=1}", String.valueOf(host.backend.gradeCounts.get("c10|trivia")));
    }

    /** Without answer-first, a second quick tap on Next during the answer reveal is not taken. */
    @Test
    public void nextTappedTwiceDuringTheRevealMovesOneQuestion() throws Exception {
        assertTrue(host.withBackend().start());
        // With responseMandatory false, Next is not held back by the answer-first rule named in
        // the method's comment.
        host.editCampaign("trivia", json -> json.replace("\"responseMandatory\":true", "\"responseMandatory\":false"));
        Activity screen = host.open("triviac10").get();
        ViewPager pager = all(screen.getWindow().getDecorView(), ViewPager.class).get(0);
        click(screen, "Start");
        // the bottom Next of the first question, then the top one
        answer(screen, "Which two of these are prime numbers?", 0, 1);
        tapTwice(screen, "Next");
        // Item 1, not 2: the second tap during the reveal was not taken.
        assertEquals(1, pager.getCurrentItem());
        answer(screen, "On which continent is the Sahara?", 0);
        tapTwice(screen, "Next");
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aQuizWithoutAnswerColoursMovesOn() throws Exception {
        assertTrue(host.withBackend().start());
        // Deletes both colour entries together with their trailing commas, so the JSON stays valid
        // without them.
        host.editCampaign("trivia-bar", json -> json.replaceAll("\"(correct|wrong)AnswerFontcolor\":\"[^\"]*\",", ""));
        Activity screen = host.open("trivia-barc14").get();
        answer(screen, "What is the capital of France?", 0);
        click(screen, "Next");
        assertNotNull(shown(screen, "What is the capital of Japan?"));
    }

    @Test
    public void triviaActivityRunsATriviaFromBKActivitysExtras() throws Exception {
        assertTrue(host.withBackend().start());
        // no timer: timer_settings null
        host.editCampaign("trivia-none", json -> "{\"timer_settings\":null," + json.substring(1));
        QuadaVan.getBKInstance().getActivity("trivia-nonec16", host);
        Intent[] started = new Intent[1];
        // getActivity starts an activity on the application; this loop polls until that started
        // intent is recorded.
        assertTrue(host.runUntil(() -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10));
        // The copy keeps the started intent's extras and only changes its target, so
        // BKTriviaActivity builds the trivia from the same extras.
        Intent intent = new Intent(started[0]).setClass(host.app, BKTriviaActivity.class);
        Activity screen = Robolectric.buildActivity(BKTriviaActivity.class, intent).setup().get();
        // The host records each listener callback as a string; this entry shows the listener was
        // told a trivia activity was created.
        assertTrue(host.calls.contains("onActivityCreated ACTIVITY_TRIVIA"));
        // a second one closes at once and, once gone, leaves this one's guard: so does a third
        ActivityController<BKTriviaActivity> second = Robolectric.buildActivity(BKTriviaActivity.class, intent).setup();
        assertTrue(second.get().isFinishing());
        // Destroying the second instance must not release the first one's guard: the third
        // instance checked next must still finish at once.
        second.pause().stop().destroy();
        assertTrue(Robolectric.buildActivity(BKTriviaActivity.class, intent).setup().get().isFinishing());
        answer(screen, "Which ocean is the largest?", 0);
        click(screen, "Submit");
        // leaderboard type none: no result view, the thanks, then the upload
        View root = screen.getWindow().getDecorView();
        assertTrue(all(root, BKTriviaLeaderboardView.class).isEmpty() && all(root, BKTriviaGraphView.class).isEmpty());
        assertNotNull(shown(screen, "Thanks, no ranking this time."));
        idle(2000);
        assertTrue(screen.isFinishing());
        JsonObject result = uploaded();
        assertEquals("trivia-none", result.get("activityId").getAsString());
        assertEquals(5, result.get("total_score").getAsInt());
        assertEquals("", result.get("grade").getAsString());
    }

    @Test
    public void scoringFollowsEachQuestionsSettings() throws Exception {
        // Parsed directly from the stub file, with no host, backend or screen.
        ActivityData data = campaign("trivia.json");
        TriviaQuestion trivia = data.getTrivia();
        // the most: score_value, the best option, the best option (type 1), the correct options' sum
        assertEquals(10 + 10 + 10 + 10, trivia.getMaxScore());
        View[] views = new View[4];
        for (int i = 0; i < 4; i++) {
            // Each view is built on one question group with a no-op callback. Taps change that
            // group's state, and buildResponseJson reads it.
            views[i] = new BKTriviaOptionsResponseView(host.app, trivia.getGroups().get(i), () -> { }, trivia, data);
        }
        Map<String, Integer> scores = new HashMap<>();
        // Rebuilds the response JSON from the data on each run and maps question_id to score, so
        // each check sees the effect of every tap made so far.
        Runnable read = () -> {
            JSONArray responses = new TriviaJsonParser().buildResponseJson(data).optJSONArray("responses");
            scores.clear();
            for (int i = 0; i < responses.length(); i++) {
                scores.put(responses.optJSONObject(i).optString("question_id"), responses.optJSONObject(i).optInt("score"));
            }
        };
        // multiple choice scored by score_value: all or nothing; a pick past max_options is ignored
        tap(views[0], 0, 3);
        read.run();
        assertEquals(0, (int) scores.get("tq1"));
        tap(views[0], 3, 1, 2);
        read.run();
        assertEquals(10, (int) scores.get("tq1"));
        // single choice: the picked option's points; a new pick replaces the old
        tap(views[1], 1);
        read.run();
        assertEquals(0, (int) scores.get("tq2"));
        tap(views[1], 0);
        tap(views[2], 0, 1);
        read.run();
        assertEquals(10, (int) scores.get("tq2"));
        assertEquals(10, (int) scores.get("tq3"));
        // multiple choice scored per option: the points of the correct options picked
        tap(views[3], 0, 2);
        read.run();
        assertEquals(5, (int) scores.get("tq4"));
        tap(views[3], 2, 1);
        read.run();
        assertEquals(10, (int) scores.get("tq4"));
        // a submitted question takes no more taps
        trivia.getGroups().get(1).setEnabled(false);
        tap(views[1], 1);
        read.run();
        assertEquals(10, (int) scores.get("tq2"));
    }

    @Test
    public void gradeIsTheRangeHoldingTheTotalScore() throws Exception {
        ActivityData data = campaign("trivia.json");
        // Scores run from 0 to 41; 41 is one past the highest range.
        String[] grades = new String[42];
        String[] shown = new String[42];
        for (int score = 0; score <= 41; score++) {
            // Setting the total directly skips answering; buildResponseJson then derives the grade
            // from it.
            data.getTrivia().setTotalScore(score);
            JSONObject result = new TriviaJsonParser().buildResponseJson(data);
            assertEquals(score, result.getInt("total_score"));
            grades[score] = result.getString("grade");
            // The letter plus the reward text. B has no reward, so its entry ends in a space.
            shown[score] = data.getTrivia().getGrade() + " " + data.getTrivia().getGradeAltText();
        }
        // From these bounds the ranges are C for 0 to 15, B for 16 to 30 and A for 31 to 40.
        assertEquals("C", grades[0]);
        assertEquals("C", grades[15]);
        assertEquals("B", grades[16]);
        assertEquals("B", grades[30]);
        assertEquals("A", grades[31]);
        assertEquals("A", grades[40]);
        // the grade shown, with its reward
        assertEquals("B ", shown[30]);
        assertEquals("A QUIZ10", shown[31]);
        // past every range: no grade sent, "-" shown
        assertEquals("", grades[41]);
        // With no range matched, the JSON grade is empty and the shown grade is "-".
        assertEquals("- ", shown[41]);
    }

    @Test
    public void timersRunningOutMoveOnAndSubmit() throws Exception {
        assertTrue(host.withBackend().start());
        // one overall limit of 60 s: submitted with what was answered
        ActivityController<Activity> world = host.open("triviac10");
        Activity screen = world.get();
        click(screen, "Start");
        answer(screen, "Which two of these are prime numbers?", 0, 1);
        idle(29000);
        TextView left = screen.findViewById(R.id.timer_progress_tv);
        // The click's 1 s plus 29 s makes 30 s used of 60, so the label reads 30, give or take 1.
        assertEquals(30, Integer.parseInt(left.getText().toString()), 1);
        assertNull(shown(screen, "Score: 10/40"));
        // 31 more seconds reach 61 s, past the limit. Only the first question had been answered,
        // so the score is 10 of 40, which falls in grade C.
        idle(31000);
        assertNotNull(shown(screen, "Score: 10/40"));
        assertNotNull(shown(screen, "Grade: C"));
        world.pause().stop().destroy();
        // 15 s a question: an unanswered question moves on, the last one submits
        ActivityController<Activity> capitals = host.open("trivia-barc14");
        screen = capitals.get();
        ViewPager pager = all(screen.getWindow().getDecorView(), ViewPager.class).get(0);
        // This campaign shows no Start button. After 15 s with no answer, the pager moves from
        // item 0 to item 1.
        idle(15000);
        assertEquals(1, pager.getCurrentItem());
        assertNull(shown(screen, "Score: 0/20"));
        // Another 15 s end the last question's time, and the quiz is submitted with 0 of 20.
        idle(15000);
        assertNotNull(shown(screen, "Score: 0/20"));
        assertNotNull(shown(screen, "Grade: C"));
        capitals.pause().stop().destroy();
        // a single question's time running out submits the quiz too
        host.editCampaign("trivia-none", json -> "{\"timer_settings\":{\"limit\":true,\"value\":5,\"level\":1},"
                + json.substring(1));
        screen = host.open("trivia-nonec16").get();
        idle(5000);
        assertNotNull(shown(screen, "Thanks, no ranking this time."));
        idle(2000);
        assertTrue(screen.isFinishing());
        // Waits for an upload that names this activity, because earlier screens in this test may
        // also have uploaded.
        assertTrue(host.runUntil(() -> host.backend.responses.toString().contains("\"activityId\":\"trivia-none\""), 10));
    }

    /** Table: triviaIsAnsweredScoredGradedAndUploaded; none: BKTriviaActivity's test. The counts come from the config request. */
    @Test
    public void barAndPieChartsDrawTheFetchedGradeCounts() throws Exception {
        assertTrue(host.withBackend().start());
        Map<String, Integer> bar = new HashMap<>();
        bar.put("A", 4);
        bar.put("B", 2);
        // The counts are seeded before the campaign opens, so the configuration returned on open
        // carries A 4 and B 2.
        host.backend.gradeCounts.put("c14|trivia-bar", bar);
        Map<String, Integer> pie = new HashMap<>();
        pie.put("A", 1);
        pie.put("B", 2);
        host.backend.gradeCounts.put("c15|trivia-pie", pie);

        ActivityController<Activity> capitals = host.open("trivia-barc14");
        Activity screen = capitals.get();
        awaitGradeCount(screen, 4);
        answer(screen, "What is the capital of France?", 0);
        click(screen, "Next");
        answer(screen, "What is the capital of Japan?", 1);
        click(screen, "Submit");
        assertNotNull(shown(screen, "Grade: A"));
        ShadowLegacyCanvas drawn = draw(chart(screen));
        // Three bars, one for each grade including C with 0, and no arcs.
        assertEquals(3, drawn.getRectPaintHistoryCount());
        assertEquals(0, drawn.getArcPaintHistoryCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // count and label of each bar, this result counted in A
        assertEquals("[5, A, 2, B, 0, C]", texts.toString());
        capitals.pause().stop().destroy();

        screen = host.open("trivia-piec15").get();
        // Waits for the seeded A count of 1 before answering, so the result is added on top of it.
        awaitGradeCount(screen, 1);
        click(screen, "Go");
        answer(screen, "Which planet is the largest?", 1);
        click(screen, "Done");
        assertNotNull(shown(screen, "Grade: A"));
        drawn = draw(chart(screen));
        assertEquals(2, drawn.getArcPaintHistoryCount());
        // The result raises A from 1 to 2, and B is 2, so each grade is half of 360 degrees: 180.
        assertEquals(180f, drawn.getDrawnArc(0).sweepAngle, 0.01f);
        assertEquals(180f, drawn.getDrawnArc(1).sweepAngle, 0.01f);
    }

    @Test
    public void swipeTutorialPagesAndItsDeepLinkButton() throws Exception {
        assertTrue(host.withBackend().start());
        Activity screen = host.open("tutorialc17").get();
        ViewPager pager = screen.findViewById(R.id.TUTORIAL_PAGER_LAYOUT_ID);
        // The pager holds two pages, at indices 0 and 1.
        assertEquals(2, pager.getAdapter().getCount());
        // the buttons show on the last page
        assertNull(shown(screen, "Show me"));
        pager.setCurrentItem(1);
        // idle(0) runs the work the page change has posted, so the last page's buttons can show.
        idle(0);
        assertNotNull(shown(screen, "Later"));
        shown(screen, "Show me").performClick();
        // The callback's text, which contains the deep link taken from the campaign, is the
        // assertion message.
        assertTrue(host.calls.toString(),
                host.calls.contains("performedAction ACTIVITY_TUTORIAL {deepLink=quadavan-example://home?user=Ann&offer=$5}"));
        assertTrue(screen.isFinishing());
        String events = dispatchedEvents();
        // responded (122) with the button's value and the furthest page
        assertTrue(events.contains("\"subType\":\"122\"") && events.contains("\"actionValue\":\"open-home\"")
                && events.contains("\"maxPosition\":1"));
    }

    @Test
    public void tutorialCloseButtonShowsWhenTheCountdownEnds() throws Exception {
        assertTrue(host.withBackend().start());
        Activity screen = host.open("tutorialc17").get();
        TextView countdown = screen.findViewById(R.id.IAM_ID_CLOSE_BUTTON);
        View close = screen.findViewById(R.id.TUTORIAL_CLOSE_BUTTON_ID);
        assertTrue(countdown.isShown());
        // At the start the countdown is shown, and the close button is neither shown nor enabled.
        assertFalse(close.isShown() || close.isEnabled());
        idle(3000);
        // 3 s in, the countdown reads 1.
        assertEquals("1", countdown.getText().toString());
        idle(2000);
        // By 5 s the countdown is hidden, and the close button is shown and enabled.
        assertFalse(countdown.isShown());
        assertTrue(close.isShown() && close.isEnabled());
        close.performClick();
        assertTrue(screen.isFinishing());
        // Closing does not call performedAction, unlike the deep-link button.
        assertFalse(host.has("performedAction"));
        // skipped (124), not responded
        String events = dispatchedEvents();
        assertTrue(events.contains("\"subType\":\"124\"") && !events.contains("\"subType\":\"122\""));
    }

    @Test
    public void interactiveTutorialDimsAllButTheGivenRect() throws Exception {
        // The clear rectangle runs from x 40 to 240 and from y 100 to 180.
        Bundle dimensions = new Bundle();
        dimensions.putInt("x", 40);
        dimensions.putInt("y", 100);
        dimensions.putInt("width", 200);
        dimensions.putInt("height", 80);
        Intent intent = new Intent(host.app, BKTutorialActivity.class).putExtra("dimensions", dimensions);
        // Built without the host and without a backend.
        Activity screen = Robolectric.buildActivity(BKTutorialActivity.class, intent).setup().get();
        ShadowLegacyCanvas drawn = draw(screen.getWindow().getDecorView());
        assertEquals(1, drawn.getPathPaintHistoryCount());
        assertEquals(Color.parseColor("#B3000000"), drawn.getDrawnPathPaint(0).getColor());
        // the path as drawn: its points and its fill rule
        Path path = drawn.getDrawnPath(0);
        // Rebuilds the drawn path as an AWT Path2D with the same fill rule, so contains can test
        // points. Every point that is not a move is added as a straight line.
        Path2D dimmed = new Path2D.Float(path.getFillType() == Path.FillType.EVEN_ODD ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        for (ShadowPath.Point point : ((ShadowPath) Shadow.extract(path)).getPoints()) {
            if (point.getType() == ShadowPath.Point.Type.MOVE_TO) {
                dimmed.moveTo(point.getX(), point.getY());
            } else {
                dimmed.lineTo(point.getX(), point.getY());
            }
        }
        // These three points lie outside the rectangle, above it, to its right and below it, so
        // they are covered by the dimming.
        assertTrue(dimmed.contains(20, 50));
        assertTrue(dimmed.contains(300, 140));
        assertTrue(dimmed.contains(140, 400));
        // These points lie just inside the rectangle's corners and at its centre, so they are not
        // dimmed.
        assertFalse(dimmed.contains(41, 101));
        assertFalse(dimmed.contains(140, 140));
        assertFalse(dimmed.contains(239, 179));
    }
}
