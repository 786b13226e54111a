/*
 * Robolectric tests of the inbox and the live rule engine. Some tests use the default backend
 * through withBackend. Others copy the backend data into a temporary folder and edit inbox.json,
 * before the first launch or between loads, and then load the inbox again to see the edited server
 * content. Results are read from the SDK's database through raw SQL, from an InboxListener, from
 * posted notifications and from started screens. relaunch starts a further SdkHost against the
 * same backend, keeping the database and preferences.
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
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavan.backend.Backend;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.inbox.InboxListener;
import com.quadavan.inbox.InboxManager;
import com.quadavan.inbox.pojos.InboxMessage;
import com.quadavan.push.NotificationDispatcher;
import com.quadavan.push.PushHandler;
import com.quadavan.ruleengine.RuleEngineStore;
import com.quadavan.utils.DeviceIdProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The inbox (stored, pruned, badges, handed to the host, opened) and the live rules. */
@RunWith(RobolectricTestRunner.class)
public class InboxRulesTest {

    /**
     * Gives each test its own folder, deleted afterwards, so edits to the copied data never reach
     * the shared data directory.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final SdkHost host = new SdkHost();
    /**
     * Set only by withInbox; editInbox reads it, so editInbox may run only after withInbox.
     */
    private File data;

    @After
    public void tearDown() {
        host.stop();
    }

    /** The host's InboxListener: what onInboxLoaded handed over. */
    private static class Inbox implements InboxListener {
        /**
         * All four fields stay null until onInboxLoaded runs; loadInbox waits on messages becoming
         * non-null.
         */
        ArrayList<InboxMessage> messages;
        ArrayList<String> headers;
        HashMap<String, ArrayList<InboxMessage>> byDate;
        boolean updated;

        @Override
        public void onError(String message) {
            // Any error the inbox reports fails the running test at once.
            throw new AssertionError(message);
        }

        @Override
        public void onInboxLoaded(boolean updated, ArrayList<InboxMessage> messages, ArrayList<String> headers,
                                  HashMap<String, ArrayList<InboxMessage>> byDate) {
            this.updated = updated;
            this.headers = headers;
            this.byDate = byDate;
            this.messages = messages;
        }
    }

    private Inbox loadInbox() {
        Inbox inbox = new Inbox();
        // A new listener is passed on every call, so a second load in the same test waits for a
        // fresh delivery instead of seeing the earlier one.
        InboxManager.createInstance(host.app).init(host.app, inbox, true, new JourneyRulesLoader(host.app));
        assertTrue(host.runUntil(() -> inbox.messages != null, 10));
        return inbox;
    }

    /** Starts the backend stand-in on a copy of its data, with inbox.json edited. */
    private void withInbox(Consumer<JsonObject> edit) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so withInbox can run only
        // once per test.
        data = folder.newFolder("data");
        Path from = new File("stubs/backend/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, and Files.copy on a directory
            // creates it empty. Each subdirectory therefore exists before its files are copied in.
            // The root maps to data itself, which already exists and is skipped.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(file, to);
                }
            }
        }
        // The edit is applied before the backend starts, so even the first fetch at launch sees
        // it.
        editInbox(edit);
        host.backend = Backend.start(0, SdkHost.APP_ID, SdkHost.OWNER_ID, data);
    }

    private void editInbox(Consumer<JsonObject> edit) throws Exception {
        File file = new File(data, "inbox.json");
        // Reads the whole file as UTF-8 and requires its root to be a JSON object; the edited tree
        // then overwrites the same file.
        JsonObject inbox = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(inbox);
        Files.write(file.toPath(), inbox.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Linear search of "notifications" by msgId. An unknown id throws an AssertionError that names
     * it, so a mistyped id fails loudly.
     */
    private static JsonObject message(JsonObject inbox, String msgId) {
        for (JsonElement message : inbox.getAsJsonArray("notifications")) {
            if (message.getAsJsonObject().get("msgId").getAsString().equals(msgId)) {
                return message.getAsJsonObject();
            }
        }
        throw new AssertionError(msgId);
    }

    private static void remove(JsonArray list, String key, String... values) {
        List<String> gone = Arrays.asList(values);
        // Walking backwards keeps the unvisited indexes valid after each removal. Going forwards
        // over [a, b, c] and removing a and b, b would shift to index 0 while i moved on to 1, and
        // b would be skipped.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (gone.contains(list.get(i).getAsJsonObject().get(key).getAsString())) {
                list.remove(i);
            }
        }
    }

    private List<ContentValues> rows(String sql, String... args) {
        List<List<ContentValues>> result = new ArrayList<>();
        DatabaseFactory.getDatabase(host.app).rawQuery(sql, args, -1,
                (rows, status, token) -> result.add(rows == null ? new ArrayList<>() : rows));
        // Fails here if the query has not answered within 5, before get(0) is reached.
        assertTrue(host.runUntil(() -> !result.isEmpty(), 5));
        return result.get(0);
    }

    private Set<String> storedMessageIds() {
        // The TreeSet sorts the ids for readable failure messages and collapses duplicate
        // MessageID rows, so sizes count distinct ids.
        Set<String> ids = new TreeSet<>();
        for (ContentValues row : rows("SELECT MessageID FROM Inbox")) {
            ids.add(row.getAsString("MessageID"));
        }
        return ids;
    }

    private ContentValues badgeRow(String badgeId) {
        List<ContentValues> badge = rows("SELECT * FROM Badges WHERE badgeId = ?", badgeId);
        // Returns the first matching row, or null when the badge is not stored.
        return badge.isEmpty() ? null : badge.get(0);
    }

    /** The rule engine's stored row once its aggregate map is the given one (saved after each counted event). */
    private ContentValues ruleEngineRow(String aggMap) {
        // Re-queries on every poll, because the map is saved after each counted event. get(0)
        // assumes the table already holds a row. The assertion below turns a timeout into an
        // expected-versus-actual failure.
        host.runUntil(() -> aggMap.equals(rows("SELECT aggMap FROM BKRuleEngine").get(0).getAsString("aggMap")), 5);
        ContentValues row = rows("SELECT * FROM BKRuleEngine").get(0);
        assertEquals(aggMap, row.getAsString("aggMap"));
        return row;
    }

    /** A later launch of the app: the SDK's state anew, its database and preferences kept. */
    private SdkHost relaunch(SdkHost before) {
        // Reusing the backend object carries the server data, edits included, into the next
        // launch.
        SdkHost next = new SdkHost();
        next.backend = before.backend;
        assertTrue(next.start());
        return next;
    }

    private static String day(InboxMessage message) {
        // getDate holds seconds since the epoch as text; multiplying by 1000 gives the
        // milliseconds Date needs (86400 becomes 86400000). Formatting with the SDK's own
        // DeviceIdProvider.formatDate makes these strings comparable with the inbox headers.
        return DeviceIdProvider.formatDate(new Date(Long.parseLong(message.getDate()) * 1000));
    }

    private List<String> notificationTitles() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    // --- the inbox

    @Test
    public void inboxIsStoredAtStartAndReachesTheHostGroupedByDate() throws Exception {
        assertTrue(host.withBackend().start());
        // each of the 16 messages, and the mini game's reward as a message of its own
        Set<String> stored = storedMessageIds();
        // The set is passed as the failure message, so a wrong count shows which ids were stored.
        assertEquals(stored.toString(), 17, stored.size());
        assertTrue(stored.contains("m-survey") && stored.contains("first-steps-badgec12m-minigame"));

        Inbox inbox = loadInbox();
        assertEquals(17, inbox.messages.size());
        // newest first, under one header a day (six days, none of them today or yesterday)
        Set<String> days = new LinkedHashSet<>();
        // Starting at Long.MAX_VALUE lets the first message pass; after that, dates must not
        // increase, and equal dates are allowed.
        long previous = Long.MAX_VALUE;
        for (InboxMessage message : inbox.messages) {
            assertTrue(Long.parseLong(message.getDate()) <= previous);
            previous = Long.parseLong(message.getDate());
            // A LinkedHashSet keeps first-seen order, so newest-first messages give days newest
            // first, which must match the header list exactly.
            days.add(day(message));
        }
        assertEquals(6, days.size());
        assertEquals(new ArrayList<>(days), inbox.headers);
        int grouped = 0;
        for (String header : inbox.headers) {
            for (InboxMessage message : inbox.byDate.get(header)) {
                assertEquals(header, day(message));
                grouped++;
            }
        }
        // The group sizes must add up to all 17 messages, each filed under its own day.
        assertEquals(17, grouped);
    }

    @Test
    public void openingAMessageShowsItsCampaign() throws Exception {
        assertTrue(host.withBackend().start());
        InboxMessage poll = null;
        for (InboxMessage message : loadInbox().messages) {
            // Keeps the last match. poll stays null if the message is absent, and the next line
            // would then throw a NullPointerException.
            poll = message.getMessageId().equals("m-opinion-poll") ? message : poll;
        }
        // The key passed to openActivity is the activity id followed directly by the campaign id.
        InboxManager.createInstance(host.app).openActivity(poll.getActivityId() + poll.getCampaignId());
        assertNotNull(host.nextScreen(10));
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_OPINION_POLL"));
    }

    @Test
    public void pushedMessageIsFetchedStoredAndShown() throws Exception {
        assertTrue(host.withBackend().start());
        // Confirms the message was not part of the inbox fetched at launch.
        assertFalse(storedMessageIds().contains("m-flash-poll"));
        // published after the inbox was fetched: the SDK asks the server for it
        InboxManager.createInstance(host.app).retrievePushMessage(host.app, "m-flash-poll");
        assertNotNull(host.nextScreen(10));
        assertTrue(host.calls.toString(), host.has("onActivityCreated ACTIVITY_OPINION_POLL"));
        assertTrue(storedMessageIds().contains("m-flash-poll"));
    }

    @Test
    public void badgesAreSplitIntoAchievedAndNotAchieved() throws Exception {
        assertTrue(host.withBackend().start());
        List<Map<String, List<HashMap<String, Object>>>> replies = new ArrayList<>();
        // The badges arrive asynchronously in one map holding an "active_list" and an
        // "inactive_list".
        QuadaVan.getBKInstance().getBadges(replies::add);
        assertTrue(host.runUntil(() -> !replies.isEmpty(), 5));
        List<HashMap<String, Object>> achieved = replies.get(0).get("active_list");
        List<HashMap<String, Object>> notAchieved = replies.get(0).get("inactive_list");
        assertEquals(1, achieved.size());
        assertEquals("First steps", achieved.get(0).get("name"));
        // The long literal only equals a boxed Long, so this also checks that achievedTime is
        // stored as a Long and not as an Integer.
        assertEquals(1779300000000L, achieved.get(0).get("achievedTime"));
        assertEquals(1, notAchieved.size());
        assertEquals("Quiz master", notAchieved.get(0).get("name"));
        // The image of a badge not yet achieved is a local file path in the badge directory.
        assertEquals(new File(InboxManager.getBadgeDirectory(host.app), "quiz-master.png").getPath(), notAchieved.get(0).get("image"));
    }

    // --- the live rules

    @Test
    public void thirdLaunchShowsTheRatingsCampaign() throws Exception {
        // the rule: at least 3 launches, as the rule engine counts them and saves the count
        assertTrue(host.withBackend().start());
        // Waits until each count is saved before the next launch, so every launch starts from the
        // count the previous one stored.
        ruleEngineRow("{\"launches\":1}");
        SdkHost second = relaunch(host);
        ruleEngineRow("{\"launches\":2}");
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        SdkHost third = relaunch(second);
        assertNotNull(third.nextScreen(10));
        assertTrue(third.calls.toString(), third.has("onActivityCreated ACTIVITY_RATINGS"));
        // The second launch created no campaign screen, so the rule fired first on the third
        // launch.
        assertFalse(second.has("onActivityCreated"));
    }

    // --- what the inbox and the rules rest on

    @Test
    public void messagesGoneFromTheServerArePruned() throws Exception {
        withInbox(inbox -> { });
        assertTrue(host.start());
        File triviaFiles = new File(InboxManager.getInboxFile(host.app, "trivia"));
        // mkdirs returns false if the directory already exists, so this also proves it was absent
        // before.
        assertTrue(triviaFiles.mkdirs() && new File(triviaFiles, "trivia.txt").createNewFile());
        // The badge row must exist at start for its removal to be meaningful.
        assertNotNull(badgeRow("first-stepsc8"));
        // the trivia and badge messages leave the inbox, and a reply without rewards drops the reward's message
        editInbox(inbox -> {
            remove(inbox.getAsJsonArray("notifications"), "msgId", "m-trivia", "m-badge");
            remove(inbox.getAsJsonArray("badges"), "id", "first-steps");
            // Drops the whole "rewards" key, not just its entries.
            inbox.remove("rewards");
        });
        Inbox inbox = loadInbox();
        // 17 minus the two removed messages, minus the reward's own message, gives 14.
        assertEquals(14, inbox.messages.size());
        Set<String> stored = storedMessageIds();
        assertEquals(stored.toString(), 14, stored.size());
        assertFalse(stored.contains("m-trivia") || stored.contains("m-badge") || stored.contains("first-steps-badgec12m-minigame"));
        // Only the message derived from the reward is pruned; the mini game message itself stays.
        assertTrue(stored.contains("m-minigame"));
        assertFalse(triviaFiles.exists());
        assertNull(badgeRow("first-stepsc8"));
        // The removed message's rows in the Activities table are deleted as well.
        assertTrue(rows("SELECT * FROM Activities WHERE MessageID = 'm-trivia'").isEmpty());
        // an empty inbox empties the store and reaches the host at once
        editInbox(empty -> empty.add("notifications", new JsonArray()));
        inbox = loadInbox();
        assertTrue(inbox.updated);
        assertEquals(0, inbox.messages.size());
        // Polled, because the store may be emptied after the listener has already been called.
        assertTrue(host.runUntil(() -> storedMessageIds().isEmpty(), 5));
    }

    @Test
    public void badgesAreSavedWithTheirImagesAndUpdated() throws Exception {
        withInbox(inbox -> { });
        assertTrue(host.start());
        File badges = new File(InboxManager.getBadgeDirectory(host.app));
        // The images arrive asynchronously; a length above 0 requires written content, not just an
        // empty file.
        assertTrue(host.runUntil(() -> new File(badges, "first-steps.png").length() > 0
                && new File(badges, "quiz-master.png").length() > 0, 10));
        ContentValues quiz = badgeRow("quiz-masterc10");
        // The badgeImageName column holds the full local path, not only the file name.
        assertEquals(new File(badges, "quiz-master.png").getPath(), quiz.getAsString("badgeImageName"));
        // 0 marks a badge that is not achieved.
        assertEquals(0L, (long) quiz.getAsLong("achievedTime"));
        // the server reports the badge achieved, under a new name
        editInbox(inbox -> {
            // Index 1 is assumed to be the quiz badge; the row checks below confirm that the edit
            // reached it.
            JsonObject badge = inbox.getAsJsonArray("badges").get(1).getAsJsonObject();
            badge.addProperty("name", "Quiz champion");
            badge.addProperty("at", 1781000000000L);
        });
        loadInbox();
        quiz = badgeRow("quiz-masterc10");
        assertEquals("Quiz champion", quiz.getAsString("name"));
        assertEquals(1781000000000L, (long) quiz.getAsLong("achievedTime"));
        // The update changes the existing row in place, so there are still two badge rows.
        assertEquals(2, rows("SELECT * FROM Badges").size());
    }

    @Test
    public void notificationsFilteredOutForThisDeviceAreNotStored() throws Exception {
        withInbox(inbox -> {
            JsonObject iosOnly = new JsonObject();
            iosOnly.addProperty("Platform", "iOS");
            // A filter naming another platform must keep the message out of this device's store.
            message(inbox, "m-ratings").add("filter", iosOnly);
            JsonObject withPushToken = new JsonObject();
            withPushToken.addProperty("PushToken", "exist");
            // The assertions below expect this push-token filter to exclude the message on this
            // host as well.
            message(inbox, "m-opinion-poll").add("filter", withPushToken);
        });
        assertTrue(host.start());
        Set<String> stored = storedMessageIds();
        assertFalse(stored.toString(), stored.contains("m-ratings") || stored.contains("m-opinion-poll"));
        // its filter names this platform
        assertTrue(stored.contains("m-in-app-message"));
        // 17 minus the two filtered messages gives 15.
        assertEquals(15, stored.size());
    }

    @Test
    public void aggregatesAreSavedAndTheDeviceCountWins() throws Exception {
        withInbox(inbox -> { });
        assertTrue(host.start());
        ContentValues saved = ruleEngineRow("{\"launches\":1}");
        // The aggregate definitions and the rule list are stored in the same row as the count.
        assertTrue(saved.getAsString("aggDef").contains("\"op\":\"count\""));
        assertTrue(saved.getAsString("rules").contains("r-rate-us"));
        // the server's value changes; the count kept on the device goes on
        editInbox(inbox -> inbox.getAsJsonArray("aggValues").get(0).getAsJsonObject().addProperty("value", 5));
        relaunch(host);
        // The count goes from 1 to 2 regardless of the server's 5, which is still kept in
        // aggValues. The check is a loose substring match.
        assertTrue(ruleEngineRow("{\"launches\":2}").getAsString("aggValues").contains("5"));
    }

    @Test
    public void aggregatesAndTheirMapSavedTogetherShareOneRow() {
        // as the inbox's rules and the rule engine's first count save them on a new database
        RuleEngineStore store = new RuleEngineStore(host.app);
        // Synchronized so each callback can add from whatever thread runs it while the test thread
        // polls the size.
        List<Byte> saved = Collections.synchronizedList(new ArrayList<>());
        // Both saves are issued back to back without waiting, as happens on a new database.
        store.saveAggregates("[]", "[]", "[\"r-rate-us\"]", -1, (rows, status, token) -> saved.add(status));
        store.saveAggregateMap("{\"launches\":1}", -1, (rows, status, token) -> saved.add(status));
        assertTrue(host.runUntil(() -> saved.size() == 2, 5));
        List<ContentValues> stored = rows("SELECT * FROM BKRuleEngine");
        // The second save must update the row the first created instead of inserting another.
        assertEquals(1, stored.size());
        assertEquals("[\"r-rate-us\"]", stored.get(0).getAsString("rules"));
        assertEquals("{\"launches\":1}", stored.get(0).getAsString("aggMap"));
    }

    @Test
    public void ruleActionInTheBackgroundIsAPushNotAScreen() throws Exception {
        // two launches counted already: this launch meets the rule
        withInbox(inbox -> inbox.getAsJsonArray("aggValues").get(0).getAsJsonObject().addProperty("value", 2));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                host.app.getPackageName(), android.os.Process.myPid(), null);
        // A cached importance makes the SDK see the app process as not in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // Set before start so the SDK uses this handler for the rule's push. onForegroundPush
        // throws, so any foreground delivery fails the test.
        NotificationDispatcher.pushHandler = new PushHandler() {
            @Override
            public String describe(Context context) {
                return "test host";
            }

            @Override
            public void onForegroundPush(Context context, Bundle extra) {
                throw new AssertionError("in the background");
            }

            @Override
            public int resolveIconId(Bundle extra, Context context) {
                return android.R.drawable.sym_def_app_icon;
            }

            @Override
            public int resolveColor(Bundle bundle, Context context) {
                return Integer.MIN_VALUE;
            }
        };
        assertTrue(host.start());
        // The rule's campaign must appear as a posted notification with this title.
        assertTrue(host.runUntil(() -> notificationTitles().contains("Enjoying the app?"), 10));
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        // In the background, neither a screen nor an activity-created callback may occur.
        assertFalse(host.has("onActivityCreated"));
    }
}
