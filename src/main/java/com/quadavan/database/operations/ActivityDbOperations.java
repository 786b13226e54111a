package com.quadavan.database.operations;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.quadavan.BKSdk;
import com.quadavan.database.Database;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.database.DatabaseListener;
import com.quadavan.inbox.pojos.InboxActivity;
import com.quadavan.inbox.pojos.InboxMessage;

import java.util.ArrayList;

/**
 * Reads and writes campaign activities (Activities, ActivityTags) and badges (Badges).
 */
public class ActivityDbOperations implements DatabaseListener {

	// Activity rows with their tag (null when untagged): the columns ActivityUtils.toActivityPojo
	// and ActivityManager read.
	private static final String ACTIVITIES_WITH_TAGS = "SELECT a.*, t.ActTag FROM Activities a"
			+ " LEFT JOIN ActivityTags t ON t.ActSLNo = a.ActSLNo";

	private final Database database;

	public ActivityDbOperations(Context context) {
		// Every instance shares the one Database, so its operations join the same ordered queue.
		database = DatabaseFactory.getDatabase(context);
	}

	/**
	 * Writes ActStatus, SkipCount and RepeatCount to the activity's row, which the status was
	 * read from (queryActivityStatus).
	 */
	public void insertOrUpdateStatus(ContentValues values, String actId, String campId, String appUid, int token,
			DatabaseCallback cb) {
		// A missing row updates nothing, and the callback still reports status 0.
		database.update("Activities", "ActID = ? AND CampaignID = ? AND appuid = ?",
				new String[] { actId, campId, appUid }, values, token, cb);
	}

	/**
	 * The rows of the activity requested by key: its ActID, or one of its tags, followed by its
	 * CampaignID (as QuadaVan.getActivity callers build the key).
	 */
	public void queryActivities(String key, int token, DatabaseCallback cb) {
		// Keys are concatenations: ActID "a1" with CampaignID "c9" matches "a1c9", and its tag
		// "promo" matches "promoc9". A match by ActID gives one row per tag, or one with a null
		// ActTag.
		database.rawQuery(ACTIVITIES_WITH_TAGS + " WHERE a.ActID || a.CampaignID = ? OR t.ActTag || a.CampaignID = ?",
				new String[] { key, key }, token, cb);
	}

	/** ACTIVITY_ANY (20) matches every type. */
	public void queryByTypeAndTag(String activityType, String tag, int token, DatabaseCallback cb) {
		// Both of the first two placeholders take activityType, so "20" makes the type test true
		// for every row. t.ActTag = ? drops the untagged rows the LEFT JOIN would keep.
		database.rawQuery(ACTIVITIES_WITH_TAGS + " WHERE (a.ActType = ? OR ? = '20') AND t.ActTag = ?",
				new String[] { activityType, activityType, tag }, token, cb);
	}

	public void queryActivityStatus(String actId, String campId, String appUid, int token, DatabaseCallback cb) {
		// The same three keys as insertOrUpdateStatus, which writes these counters back.
		database.rawQuery("SELECT RepeatCount, SkipCount, ConsiderSkip, CurrentSession FROM Activities"
				+ " WHERE ActID = ? AND CampaignID = ? AND appuid = ?", new String[] { actId, campId, appUid }, token, cb);
	}

	/**
	 * @param badgeId the badge's id followed by its campaign id
	 */
	public void queryBadgeById(String badgeId, int token, DatabaseCallback cb) {
		// badgeId is the primary key, so at most one row comes back.
		database.rawQuery("SELECT * FROM Badges WHERE badgeId = ?", new String[] { badgeId }, token, cb);
	}

	/**
	 * Sets the time (epoch ms) the badge was achieved.
	 */
	public void updateBadgeTimestamp(String badgeId, long achievedTime, int token, DatabaseCallback cb) {
		ContentValues values = new ContentValues();
		values.put("achievedTime", achievedTime);
		// A missing badge updates nothing, with status 0.
		database.update("Badges", "badgeId = ?", new String[] { badgeId }, values, token, cb);
	}

	// The inbox. A message is one Inbox row; each of its activities one Activities row (ActSLNo =
	// appuid/MessageID/ActID) with one ActivityTags row per tag, which go with the Inbox row (ON
	// DELETE CASCADE). appuid is the user id that InboxManager passes (BKSdk.userId).

	public void fetchMessage(String messageId, String userId, int token, DatabaseCallback cb) {
		database.rawQuery("SELECT * FROM Inbox WHERE MessageID = ? AND appuid = ?", new String[] { messageId, userId },
				token, cb);
	}

	/**
	 * Refreshes a stored message from the server's copy: its Inbox row and what the server sets
	 * of its activities; read state and repeat counts stay.
	 */
	public void insertMessage(InboxMessage message) {
		// Updates only: a message or activity not stored yet stays absent; persistMessage and
		// persistCampaign add those.
		String userId = BKSdk.getInstance().userId;
		// No token or callback: a failure is only logged by Database.
		database.update("Inbox", "MessageID = ? AND appuid = ?", new String[] { message.getMessageId(), userId },
				messageValues(message), -1, null);
		for (InboxActivity activity : message.getActivities()) {
			// The row is found by the ActSLNo that persistCampaign built the same way.
			database.update("Activities", "ActSLNo = ?",
					new String[] { activitySlNo(userId, message.getMessageId(), activity.getActivityId()) },
					activityValues(message, activity), -1, null);
		}
	}

	/**
	 * Stores the Inbox row of a new message; persistCampaign stores its activities.
	 */
	public void persistMessage(InboxMessage message, int token, DatabaseCallback cb) {
		ContentValues values = messageValues(message);
		values.put("MessageID", message.getMessageId());
		values.put("appuid", BKSdk.getInstance().userId);
		// Epoch seconds as text, e.g. 1700000000123 ms gives "1700000000".
		values.put("InsertedDate", String.valueOf(System.currentTimeMillis() / 1000));
		// A second insert of the same (MessageID, appuid) breaks the primary key and reports
		// status 1.
		database.insert("Inbox", values, token, cb);
	}

	/**
	 * Stores the activities of a message that persistMessage stored, unread, with their tags: the
	 * rows ActivityManager selects by ActID or tag followed by CampaignID.
	 */
	public void persistCampaign(InboxMessage message, int token, DatabaseCallback cb) {
		String userId = BKSdk.getInstance().userId;
		ArrayList<ContentValues> activities = new ArrayList<>();
		ArrayList<ContentValues> tags = new ArrayList<>();
		for (InboxActivity activity : message.getActivities()) {
			// e.g. user "u1", message "m7", activity "a3" give "u1/m7/a3".
			String slNo = activitySlNo(userId, message.getMessageId(), activity.getActivityId());
			ContentValues values = activityValues(message, activity);
			values.put("ActSLNo", slNo);
			values.put("ActID", activity.getActivityId());
			values.put("MessageID", message.getMessageId());
			values.put("appuid", userId);
			values.put("ActStatus", String.valueOf(activity.getStatus()));
			values.put("CurrentSession", activity.getCurrentSession());
			values.put("RepeatCount", activity.getRepeatCount());
			values.put("SkipCount", activity.getSkipCount());
			values.put("ConsiderSkip", activity.getConsiderSkip());
			activities.add(values);
			// TagSLNo "u1/m7/a3/promo"; a tag repeated on one activity repeats the key, and the
			// whole ActivityTags insert rolls back.
			for (String tag : activity.getTags()) {
				ContentValues tagValues = new ContentValues();
				tagValues.put("TagSLNo", slNo + "/" + tag);
				tagValues.put("ActSLNo", slNo);
				tagValues.put("ActID", activity.getActivityId());
				tagValues.put("ActTag", tag);
				tags.add(tagValues);
			}
		}
		// Activities first: with foreign keys on, a tag row needs its Activities row, and an
		// activity needs its Inbox row, so persistMessage must be queued before this. Only the tag
		// insert reports to cb.
		database.bulkInsert("Activities", activities, -1, null);
		database.bulkInsert("ActivityTags", tags, token, cb);
	}

	private static String activitySlNo(String userId, String messageId, String activityId) {
		// A null userId gives "null/m7/a3".
		return userId + "/" + messageId + "/" + activityId;
	}

	private static ContentValues messageValues(InboxMessage message) {
		ContentValues values = new ContentValues();
		values.put("MsgStatus", String.valueOf(message.getStatus()));
		values.put("Title", message.getTitle());
		values.put("Date", message.getDate());
		values.put("JeID", message.getJeId());
		return values;
	}

	// The columns that come from the server. Date is the activity's end (epoch seconds).
	private static ContentValues activityValues(InboxMessage message, InboxActivity activity) {
		ContentValues values = new ContentValues();
		values.put("CampaignID", activity.getCampaignId());
		values.put("ActType", String.valueOf(activity.getType()));
		values.put("ActivityData", activity.getActivityData());
		values.put("Date", activity.getEndDate());
		values.put("ActName", activity.getName());
		values.put("vInboxFlag", activity.getInboxFlag());
		values.put("JeID", message.getJeId());
		values.put("ruleId", message.getRuleId());
		values.put("journeyId", message.getJourneyId());
		values.put("allUsers", message.getAllUsersFlag());
		values.put("triviaId", message.getTriviaId());
		return values;
	}

	/**
	 * Rows of ActID, CampaignID and ActType (text), one per activity of the message.
	 */
	public void queryActivityData(String messageId, String userId, int token, DatabaseCallback cb) {
		database.rawQuery("SELECT ActID, CampaignID, ActType FROM Activities WHERE MessageID = ? AND appuid = ?",
				new String[] { messageId, userId }, token, cb);
	}

	/**
	 * Deletes the message with its activities and tags.
	 */
	public void deleteMessage(String messageId, String userId) {
		// rawQuery rather than delete, so the arguments are bound; readRows steps the statement.
		// The cascade removes the Activities rows and, through them, their ActivityTags rows.
		database.rawQuery("DELETE FROM Inbox WHERE MessageID = ? AND appuid = ?", new String[] { messageId, userId }, -1,
				null);
	}

	public void queryMessageIds(String userId, DatabaseCallback cb) {
		database.rawQuery("SELECT MessageID FROM Inbox WHERE appuid = ?", new String[] { userId }, -1, cb);
	}

	/**
	 * Deletes every message, with its activities and tags.
	 */
	public void clearMessages() {
		// A null where deletes every Inbox row, and the cascade empties Activities and
		// ActivityTags.
		database.delete("Inbox", null, -1, null);
	}

	/**
	 * Deletes the Badges row of a badge activity that left the inbox.
	 *
	 * @param badgeId the activity's ActID followed by its CampaignID, the badge's key
	 */
	public void deleteBadgeActivity(String badgeId) {
		// rawQuery rather than delete, so badgeId is bound as an argument.
		database.rawQuery("DELETE FROM Badges WHERE badgeId = ?", new String[] { badgeId }, -1, null);
	}

	/**
	 * The user's messages for the inbox list, one row per message, activity and tag, ordered by
	 * message and then activity. Date is the message's date.
	 */
	public void queryInbox(String userId, int token, DatabaseCallback cb) {
		// JOIN leaves out messages without activities; LEFT JOIN keeps untagged activities with a
		// null ActTag. A message with two activities, one tagged x and y, gives three rows.
		database.rawQuery("SELECT i.MessageID, i.Date, i.MsgStatus, i.Title, a.ActID, a.CampaignID, a.ruleId,"
				+ " a.journeyId, a.ActStatus, a.ActType, a.ActivityData, t.ActTag FROM Inbox i"
				+ " JOIN Activities a ON a.MessageID = i.MessageID AND a.appuid = i.appuid"
				+ " LEFT JOIN ActivityTags t ON t.ActSLNo = a.ActSLNo WHERE i.appuid = ? ORDER BY i.MessageID, a.ActID",
				new String[] { userId }, token, cb);
	}

	/**
	 * Puts key=value into changed when it differs from the stored row's value.
	 *
	 * @return whether it differs
	 */
	public static boolean putIfChanged(ContentValues stored, String key, String value, ContentValues changed) {
		// Two nulls count as equal; a stored Long is compared by its text, so 5 and "5" match.
		if (TextUtils.equals(stored.getAsString(key), value)) {
			return false;
		}
		changed.put(key, value);
		return true;
	}

	public void updateBadge(String table, String where, ContentValues values, int token, DatabaseCallback cb) {
		// table and where are used as given; a null where updates every row.
		database.update(table, where, values, token, cb);
	}

	public void insertBadge(ContentValues values, int token, DatabaseCallback cb) {
		// An existing badgeId breaks the primary key and reports status 1.
		database.insert("Badges", values, token, cb);
	}
}
