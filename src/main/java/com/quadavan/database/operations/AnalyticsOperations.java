/*
 * Builds SQL against the Analytics, PushAmplification, EventMap and BKPreferences tables and hands
 * it to the shared Database, passing each caller's request id and callback through. Events are
 * inserted either already closed, with EndTime equal to StartTime, or open with a null EndTime.
 * The end methods stamp EndTime on rows chosen by event id, name, session, or on every open row,
 * and only rows with an EndTime are returned by queryEventsWithMap. Sent events are flagged with
 * State 1 and push records with pushSyncState 1. Several methods read the session id from the
 * AppPreferences key Session_Event_ID at call time, so their results follow that preference.
 */
package com.quadavan.database.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.quadavan.database.Database;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.database.DatabaseListener;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceIdProvider;

import java.util.ArrayList;

public class AnalyticsOperations implements DatabaseListener {
	/**
	 * Kept for the AppPreferences lookups of the session id and dispatch time.
	 */
	private Context context = null;
	private Database database = null;

	public AnalyticsOperations(Context ctx) {
		this.context = ctx;
		this.database = DatabaseFactory.getDatabase(context);
	}

	public void queryPreferences(final int requestId, final DatabaseCallback callback) {
		database.rawQuery("SELECT * FROM BKPreferences", requestId, callback);
	}

	public void updateEventEndTime(String eventId, final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		StringBuilder sb = new StringBuilder();
		sb.append("SessionID");
		sb.append("=");
		// The clause reads SessionID='<stored session>' AND EventID='<eventId>'; sqlEscapeString
		// quotes each value and doubles inner quotes, so ab'c becomes 'ab''c'. Rows that already
		// have an EndTime are overwritten too.
		sb.append(DatabaseUtils.sqlEscapeString(AppPreferences.getInstance(context).getString("Session_Event_ID", "")));
		sb.append(" AND ");
		sb.append("EventID").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(eventId));
		contentValues.put("EndTime", DeviceIdProvider.getCurrentTime());
		database.update("Analytics", sb.toString(), contentValues, requestId, callback);
	}

	public void countAnalyticsEvents(final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		// count() with no argument counts every row, so the single result row holds the table
		// total.
		sb.append("Select count() from ").append("Analytics");
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void markPushSynced(String messageIds, final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("pushSyncState", 1);
		StringBuilder sb = new StringBuilder();
		sb.append("messageIds").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(messageIds));
		// Matches messageIds exactly; flipping pushSyncState to 1 drops these rows from
		// queryUnsyncedPushes, which selects state '0'.
		database.update("PushAmplification", sb.toString(), contentValues, requestId, callback);
	}

	public void markEventsSent(String eventIds, final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("State", 1);

		StringBuilder sb = new StringBuilder();
		sb.append("EventID");
		sb.append(" IN ");
		sb.append('(');
		// eventIds goes in unescaped, so the caller must pass SQL literals already joined by
		// commas; 'e1','e2' yields EventID IN ('e1','e2').
		sb.append(eventIds);
		sb.append(')');
		database.update("Analytics", sb.toString(), contentValues, requestId, callback);
	}

	// Events of type 8 take their sub type from the event map when one is mapped.
	public void queryEventsWithMap(int eventLimit, final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("SessionID");
		sb.append(", ");
		sb.append("EventID");
		sb.append(", ");
		sb.append("EventType");
		sb.append(",  ");
		// The left join keeps Analytics rows with no EventMap entry; for them m.eventSubType is
		// null and the stored sub type is returned. An event named X with EventType 8 whose map
		// row has eventSubType 5 comes back with 5, while a type 3 event named X keeps its own
		// value.
		sb.append("case ");
		sb.append("when (");
		sb.append("a.");
		sb.append("EventType");
		sb.append(" = ");
		sb.append('\'');
		sb.append("8");
		sb.append('\'');
		sb.append(" and ");
		sb.append("m.").append("eventSubType");
		sb.append(" not null) then ");
		sb.append("m.").append("eventSubType");
		sb.append(" else ");
		sb.append("a.").append("EventSubType");
		sb.append(" end ");
		sb.append("EventSubType").append(", ");
		sb.append("String");
		sb.append(", ");
		sb.append("StartTime");
		sb.append(", ");
		sb.append("EndTime");
		sb.append(", ");
		sb.append("Location");
		sb.append(", ");
		sb.append("State");
		sb.append(", ");
		sb.append("a.").append("EventName");
		sb.append(" from ");
		sb.append("Analytics");
		sb.append(" a left join ");
		sb.append("EventMap");
		sb.append(" m on ");
		sb.append("a.");
		sb.append("EventName");
		sb.append(" = ");
		sb.append("m.");
		sb.append("eventName");
		// Only events that have an EndTime are returned, so open events wait until an end method
		// closes them; LIMIT caps the batch at eventLimit rows.
		sb.append(" where ");
		sb.append("a.").append("EndTime");
		sb.append(" is not ").append("null");
		sb.append(" LIMIT ");
		sb.append(eventLimit);
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void clearPreferences(final int requestId, final DatabaseCallback callback) {
		// Removes every preferences row; queryPreferences returns nothing until insertPreferences
		// writes again.
		database.rawQuery("DELETE FROM BKPreferences", requestId, callback);
	}

	public void queryUnfinishedEvents(final int requestId, final DatabaseCallback callback, String sessionid) {
		StringBuilder sb = new StringBuilder();
		sb.append("Select * from ");
		sb.append("Analytics").append(" where ").append("SessionID")
				.append(" =");
		sb.append(DatabaseUtils.sqlEscapeString(sessionid));
		// An event counts as unfinished when its EndTime is either null or the empty string; the
		// session id is quoted by sqlEscapeString.
		sb.append(" AND ( ").append("EndTime").append(" IS NULL").append(" OR ")
				.append("EndTime");
		sb.append("").append(" ='").append("')");
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void queryPushByMessageId(final int requestId, String push_messageIds, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("Select * from ");
		sb.append("PushAmplification").append(" where ")
				.append("messageIds").append(" =");
		sb.append(DatabaseUtils.sqlEscapeString(push_messageIds));
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void clearTable(String tableName) {
		// A null where clause targets every row; token -1 and no callback mean the caller learns
		// nothing of the outcome.
		database.delete(tableName, null, -1, null);
	}

	public void insertPushRecord(String messageIds, int isLocal, final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		// isLocal is stored as decimal text, so 1 becomes "1".
		contentValues.put("pushIsLocal", String.valueOf(isLocal));
		contentValues.put("messageIds", String.valueOf(messageIds));
		contentValues.put("pushUpdatedTime", DeviceIdProvider.getCurrentTime());
		// New push records start with state 0, the value queryUnsyncedPushes selects.
		contentValues.put("pushSyncState", 0);
		database.insert("PushAmplification", contentValues, requestId, callback);
	}

	public void insertEvent(String eventId, int eventType, int eventSubType, String string, String sessionId,
			long startTime, boolean endOnce, final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		// Type and sub type are stored as decimal text here, while insertNamedEvent stores them as
		// integers.
		contentValues.put("EventType", String.valueOf(eventType));
		contentValues.put("SessionID", sessionId);
		contentValues.put("EventID", eventId);
		contentValues.put("EventSubType", String.valueOf(eventSubType));
		contentValues.put("StartTime", Long.valueOf(startTime));
		contentValues.put("State", 0);
		// EventName is set to null, so endEventsByName and the name lookups never match these
		// rows, because = never holds against null.
		contentValues.putNull("EventName");
		// With endOnce false the event is closed at once with EndTime equal to StartTime; with
		// true EndTime stays null until an end method fills it.
		if (!endOnce)
			contentValues.put("EndTime", Long.valueOf(startTime));
		// The String column is written only for non-empty text; null or empty input leaves it out
		// of the insert.
		if (!TextUtils.isEmpty(string)) {
			contentValues.put("String", string);
		}
		database.insert("Analytics", contentValues, requestId, callback);
	}

	public void endEventsByName(String eventIdentifier, final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		// Every row with this EventName gets the current time, whether or not it already has an
		// EndTime.
		contentValues.put("EndTime", DeviceIdProvider.getCurrentTime());
		StringBuilder sb = new StringBuilder();
		sb.append("EventName").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(eventIdentifier));
		database.update("Analytics", sb.toString(), contentValues, requestId, callback);
	}

	public void updateEvents(String whereClause, final int requestId, final DatabaseCallback callback,
			ContentValues values) {
		// whereClause is used as given, so any literal in it must already be quoted.
		database.update("Analytics", whereClause, values, requestId, callback);
	}

	public void endEventById(String eventId, final DatabaseCallback callback, final int requestId) {
		ContentValues contentValues = new ContentValues();
		// Matches the event id in any session and replaces an existing EndTime.
		contentValues.put("EndTime", DeviceIdProvider.getCurrentTime());
		StringBuilder sb = new StringBuilder();
		sb.append("EventID").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(eventId));
		database.update("Analytics", sb.toString(), contentValues, requestId, callback);
	}

	public void insertNamedEvent(String eventId, String sdkEventName, int eventType, int eventSubType, String string,
			String sessionId, long startTime, boolean endOnce, final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("EventType", Integer.valueOf(eventType));
		contentValues.put("SessionID", sessionId);
		contentValues.put("EventID", eventId);
		contentValues.put("EventSubType", Integer.valueOf(eventSubType));
		contentValues.put("StartTime", Long.valueOf(startTime));
		contentValues.put("State", 0);
		// The name is stored, so endEventsByName and the name lookups can find this row.
		contentValues.put("EventName", sdkEventName);
		if (!endOnce)
			contentValues.put("EndTime", Long.valueOf(startTime));
		if (!TextUtils.isEmpty(string))
			contentValues.put("String", string);
		database.insert("Analytics", contentValues, requestId, callback);
	}

	public void endEventWithString(String eventId, String string, int requestId, DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		String sessionid = AppPreferences.getInstance(context).getString("Session_Event_ID", "");
		contentValues.put("String", string);
		contentValues.put("EndTime", DeviceIdProvider.getCurrentTime());
		StringBuilder sb = new StringBuilder();
		sb.append("SessionID").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(sessionid));
		sb.append(" AND ");
		sb.append("EventID").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(eventId));
		sb.append(" AND ");
		// Limiting the update to open rows means a second call for the same event leaves the first
		// String and EndTime in place.
		sb.append("EndTime").append(" IS NULL");
		database.update("Analytics", sb.toString(), contentValues, requestId, callback);

	}

	public void insertPreferences(String appId, String ownerId, String appStatus, int userIdState, int appuidState,
			final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("AppId", appId);
		contentValues.put("OwnerId", ownerId);
		contentValues.put("AppStatus", appStatus);
		contentValues.put("UserIdState", Integer.valueOf(userIdState));
		contentValues.put("AppuidState", Integer.valueOf(appuidState));
		database.insert("BKPreferences", contentValues, requestId, callback);
	}

	public void replaceEventMap(final ArrayList<ContentValues> events) {
		// The bulk insert runs only inside the delete's callback and only for status 0, so new
		// rows are never written before the old ones are gone, and a failed delete keeps the old
		// map and skips the insert. Token -1 and no outer callback mean the caller learns neither
		// outcome.
		database.delete("EventMap", null, -1, new DatabaseCallback() {
			@Override
			public void onResult(ArrayList<ContentValues> contentValues, byte status, int token) {
				if (status != 0)
					return;
				database.bulkInsert("EventMap", events, -1, null);
			}
		});

	}

	public void endOpenSessionEvents(final int requestId, final DatabaseCallback callback) {
		String sessionid = AppPreferences.getInstance(context).getString("Session_Event_ID", "");
		ContentValues contentValues = new ContentValues();
		// Closes open events of the current session only; other sessions and already closed rows
		// are untouched.
		contentValues.put("EndTime", DeviceIdProvider.getCurrentTime());
		StringBuilder sb = new StringBuilder();
		sb.append("SessionID").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(sessionid));
		sb.append(" AND ");
		sb.append("EndTime").append(" IS NULL");
		database.update("Analytics", sb.toString(), contentValues, requestId, callback);
	}

	public void querySessionEventsBySubType(final int requestId, final DatabaseCallback callback, String sessionId) {
		StringBuilder sb = new StringBuilder();
		sb.append("Select * from ");
		sb.append("Analytics").append(" where ").append("EventSubType")
				.append(" ='").append("102").append("'");
		sb.append(" AND ");
		sb.append("SessionID").append(" =").append(DatabaseUtils.sqlEscapeString(sessionId));
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void queryLatestEventByName(String eventIdentifier, final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("Select * from ");
		sb.append("Analytics").append(" where ").append("EventName").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(eventIdentifier));
		// Sorting by StartTime descending with limit 1 returns at most the newest row for the
		// name; rows with equal StartTime come back in no fixed order.
		sb.append(" ORDER BY ").append("StartTime").append(" DESC").append(" limit 1 ");
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void closeTimedEvents(final int requestId, final DatabaseCallback callback) {
		ContentValues contentValues = new ContentValues();
		// EndTime defaults to now, but a non-zero Dispatch_Event_Time replaces it; a stored 5000
		// is written as 5000, while 0 means none is stored.
		long timmings = DeviceIdProvider.getCurrentTime();
		try {
			long dispatchTime = AppPreferences.getInstance(context).getLong("Dispatch_Event_Time", 0);
			if (dispatchTime != 0)
				timmings = dispatchTime;
		} catch (Exception exceptoin) {
			BKUtilLogger.showDebugLog("bk_test", "Error in fetching closing time for timed events");
			exceptoin.printStackTrace();
		}
		contentValues.put("EndTime", timmings);
		StringBuilder sb = new StringBuilder();
		sb.append("EndTime");
		sb.append(" IS NULL");
		// No session filter, so every open event in the table is closed.
		database.update("Analytics", sb.toString(), contentValues, requestId, callback);
		// Resetting the preference to 0 after issuing the update makes a stored dispatch time
		// apply to one call only.
		AppPreferences.getInstance(context).putLong("Dispatch_Event_Time", 0);
	}

	public void queryEarliestEventByName(String eventIdentifier, final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("Select * from ");
		sb.append("Analytics").append(" where ").append("EventName").append("=");
		sb.append(DatabaseUtils.sqlEscapeString(eventIdentifier));
		// Ascending order with limit 1 picks the earliest StartTime for the name.
		sb.append(" ORDER BY ").append("StartTime").append(" ASC").append(" limit 1 ");
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void queryUnsyncedPushes(final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("Select * from ");
		sb.append("PushAmplification").append(" WHERE ").append("pushSyncState")
				.append(" ='0'");
		database.rawQuery(sb.toString(), requestId, callback);

	}

	public void deleteEventsById(String events, final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("Delete from ");
		sb.append("Analytics").append(" WHERE ").append("EventID").append(" IN ").append("(")
				.append(events).append(")");
		// events is appended unescaped, as in markEventsSent; the delete runs through rawQuery
		// with the caller's request id and callback.
		BKUtilLogger.showDebugLog("bk_test", "session packet events" + events);
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void queryAllPushes(final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("Select * from ");
		sb.append("PushAmplification");
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void deletePushByMessageId(String messageId, final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("Delete from ");
		sb.append("PushAmplification").append(" WHERE ").append("messageIds")
				.append(" =").append(DatabaseUtils.sqlEscapeString(messageId));
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void querySessionIds(final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		// One row per session id present in Analytics.
		sb.append("Select DISTINCT ").append("SessionID").append(" from ")
				.append("Analytics");
		database.rawQuery(sb.toString(), requestId, callback);
	}

	public void queryEventSubType(String eventName, final int requestId, final DatabaseCallback callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append("eventSubType");
		sb.append(" from ").append("EventMap").append(" WHERE ").append("eventName")
				.append(" = ").append(DatabaseUtils.sqlEscapeString(eventName));
		database.rawQuery(sb.toString(), requestId, callback);
	}
}
