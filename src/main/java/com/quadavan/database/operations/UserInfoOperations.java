/*
 * Builds SQL for the UserInfo and DeleteUser tables and hands it to the shared Database with the
 * caller's token and callback. UserInfo keeps per-user fields as rows with appuid, fieldKey,
 * fieldValue, type columns, updatedTime and serverUploadTime; rows whose updatedTime is later than
 * serverUploadTime are the ones still to upload. Delete-user records go through checkDeleteUser,
 * whose DeleteUserTimestampCallback calls back into insertDeleteUser or updateDeleteUser. hasToken
 * waits on a latch until SyncResultCallback has the count.
 */
package com.quadavan.database.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.quadavan.database.Database;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.database.DatabaseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class UserInfoOperations implements DatabaseListener {

	private Database database = null;

	public UserInfoOperations(Context ctx) {
		database = DatabaseFactory.getDatabase(ctx);
	}

	/**
	 * Turns a count query into a boolean for hasToken: result becomes true only when status is 0
	 * and readCount is non-zero, and the latch counts down in every case so the waiting thread is
	 * released on failure too.
	 */
	private static class SyncResultCallback implements DatabaseCallback {

		private final CountDownLatch latch;
		boolean result;

		public SyncResultCallback(CountDownLatch latch) {
			this.latch = latch;
		}

		public boolean getResult() {
			return result;
		}

		@Override
		public void onResult(ArrayList<ContentValues> contentValues, byte status, int token) {
			if (status == 0) {
				long rc = Database.readCount(contentValues);
				result = rc != 0;
			}
			latch.countDown();
		}

	}

	/**
	 * Quotes each member with sqlEscapeString and joins them with commas in the set's iteration
	 * order, so {a, it's} gives 'a','it''s'; an empty set gives an empty builder.
	 */
	private StringBuilder joinQuoted(Set<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String field : set) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(DatabaseUtils.sqlEscapeString(field));
		}
		return sb;
	}

	/**
	 * Package-private so DeleteUserTimestampCallback can write the record after its lookup.
	 */
	final void insertDeleteUser(int wToken, ContentValues cv, DatabaseCallback cb) {
		database.insert("DeleteUser", cv, wToken, cb);
	}

	final void updateDeleteUser(String appuid, int wToken, ContentValues cv, DatabaseCallback cb) {
		StringBuilder selQuery = new StringBuilder();
		selQuery.append("deleteUserAppUid").append(" = ");
		selQuery.append(DatabaseUtils.sqlEscapeString(appuid));
		// Updates every DeleteUser row for this appuid with the given values.
		database.update("DeleteUser", selQuery.toString(), cv, wToken, cb);
	}

	public void queryPendingDeleteUsers(final int wToken, final DatabaseCallback cb) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append("*");
		sb.append(" from ").append("DeleteUser").append(" WHERE ").append("deleteUserSyncState");
		// Pending records are those with deleteUserSyncState 0.
		sb.append(" = 0");
		database.rawQuery(sb.toString(), wToken, cb);
	}

	public void checkDeleteUser(final int wToken, String appuid, ContentValues cv, DatabaseCallback cb) {
		StringBuilder selQuery = new StringBuilder();
		selQuery.append("SELECT * FROM ");
		selQuery.append("DeleteUser").append(" WHERE ").append("deleteUserAppUid")
				.append(" = ");
		selQuery.append(DatabaseUtils.sqlEscapeString(appuid));
		// The lookup itself uses token -1; the caller's wToken, values and callback travel inside
		// DeleteUserTimestampCallback, which answers cb with wToken after choosing insert, update
		// or no write.
		database.rawQuery(selQuery.toString(), -1, new DeleteUserTimestampCallback(this, cv, cb, wToken, appuid));

	}

	public void insertUserInfo(final int wToken, final ArrayList<ContentValues> userDetails, final DatabaseCallback cb) {
		database.bulkInsert("UserInfo", userDetails, wToken, cb);
	}

	public void clearTable(String tablename) {
		database.delete(tablename, null, -1, null);
	}

	public void removeRows(String selQuery, int wToken, DatabaseCallback cb) {
		// selQuery runs as given, so the caller supplies a complete statement.
		database.execute(selQuery, wToken, cb);
	}

	public void updateUserInfoField(String key, String appuid, int wToken, ContentValues uiContentValues,
									DatabaseCallback cb) {
		StringBuilder sb = new StringBuilder();
		sb.append("fieldKey").append(" = ");
		sb.append(DatabaseUtils.sqlEscapeString(key));
		sb.append(" AND ");
		sb.append("appuid").append(" = ");
		sb.append(DatabaseUtils.sqlEscapeString(appuid));
		// Only the row whose fieldKey and appuid both match is updated.
		database.update("UserInfo", sb.toString(), uiContentValues, wToken, cb);
	}

	public void queryUserInfoFields(String appuid, Set<String> keys, final int wToken, final DatabaseCallback cb) {
		StringBuilder sb;

		// A null or empty key set takes the second branch, which returns every field of the user
		// except the listed device attributes.
		if (keys != null && !keys.isEmpty()) {
			sb = new StringBuilder();
			sb.append("SELECT ").append("fieldDataType");
			sb.append(", ").append("fieldType");
			sb.append(", ").append("fieldKey");
			sb.append(", ").append("fieldValue");
			sb.append(" from ").append("UserInfo").append(" WHERE ")
					.append("fieldKey");
			sb.append(" IN ");
			sb.append('(').append(joinQuoted(keys)).append(')');
			sb.append(" AND ");
			sb.append("appuid").append(" = ");
			sb.append(DatabaseUtils.sqlEscapeString(appuid));
		} else {
			// Device attributes that are excluded from the returned fields
			String[] keysArray = { "timeZone",
					"systemLocaleCode", "carrier",
					"localeCountry", "localeLanguage",
					"timeZoneAbbreviation", "timeZoneDaylight",
					"location", "time",
					"androidid" };

			Set<String> excludedKeys = new HashSet<>(Arrays.asList(keysArray));
			sb = new StringBuilder();
			sb.append("SELECT ").append("fieldDataType");
			sb.append(", ").append("fieldType");
			sb.append(", ").append("fieldKey");
			sb.append(", ").append("fieldValue");
			sb.append(" from ").append("UserInfo").append(" WHERE ").append("fieldKey");
			sb.append(" NOT IN ");
			sb.append('(').append(joinQuoted(excludedKeys).toString()).append(')');
			sb.append(" AND ");
			sb.append("appuid").append(" = ");
			sb.append(DatabaseUtils.sqlEscapeString(appuid));

		}

		database.rawQuery(sb.toString(), wToken, cb);
	}

	public void queryLatestUpdatedUsers(final int wToken, DatabaseCallback cb) {
		StringBuilder fullQuery = new StringBuilder();
		fullQuery.append("SELECT ").append("appuid").append(", max(").append("updatedTime")
				.append(") as ").append("maxUpdatedTime").append(" from ").append("UserInfo");
		fullQuery.append(" group by ").append("appuid");
		fullQuery.append(" order by ").append("maxUpdatedTime").append(" desc");
		database.rawQuery(fullQuery.toString(), wToken, cb);
	}

	public void queryOtherUsersPendingUpload(String appuid, int wToken, DatabaseCallback cb) {
		StringBuilder selQuery = new StringBuilder();
		selQuery.append("appuid");
		selQuery.append(" != ").append(DatabaseUtils.sqlEscapeString(appuid));
		selQuery.append(" AND ").append("serverUploadTime").append(" > ").append("updatedTime");
		// Deletes rather than selects: rows of every other appuid whose serverUploadTime is later
		// than updatedTime.
		database.delete("UserInfo", selQuery.toString(), wToken, cb);
	}

	// Blocks until the count query for the user's token has finished.
	public boolean hasToken(String appuid) {
		StringBuilder selQuery = new StringBuilder();
		selQuery.append("appuid");
		selQuery.append(" = ").append(DatabaseUtils.sqlEscapeString(appuid));
		// Counts rows for this appuid whose fieldKey is the literal token.
		selQuery.append(" AND ").append("fieldKey").append(" = '").append("token").append('\'');

		CountDownLatch latch = new CountDownLatch(1);
		SyncResultCallback cb = new SyncResultCallback(latch);
		database.queryCount("UserInfo", selQuery.toString(), -1, cb);

		try {
			// await returns once SyncResultCallback counts down; if the wait is interrupted, the
			// value returned is whatever was set so far, false by default.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return cb.getResult();
	}

	public void queryUnsyncedUserInfo(final int wToken, final DatabaseCallback cb) {
		StringBuilder fullQuery = new StringBuilder();
		fullQuery.append("SELECT ").append("*");
		fullQuery.append(" from ").append("UserInfo");
		fullQuery.append(" where ").append("updatedTime")
				.append(" > ").append("serverUploadTime");
		fullQuery.append(" order by ").append("appuid").append(", ")
				.append("updatedTime").append(" asc ");

		database.rawQuery(fullQuery.toString(), wToken, cb);
	}

	public void dropTable(String tablename, final int wToken, final DatabaseCallback cb) {
		StringBuilder sb = new StringBuilder();
		sb.append("DROP ").append("TABLE");
		// tablename is appended unquoted; IF EXISTS keeps a missing table from being an error.
		sb.append(" IF ").append("EXISTS").append(' ').append(tablename);
		database.execute(sb.toString(), wToken, cb);
	}

	public void queryUserInfoByAppUid(String uid, final int wToken, final DatabaseCallback cb) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append("*");
		query.append(" from ").append("UserInfo");
		query.append(" WHERE ").append("appuid").append(" = ");
		query.append(DatabaseUtils.sqlEscapeString(uid));
		database.rawQuery(query.toString(), wToken, cb);
	}

	public void queryDeleteUserState(final String appUid, final int wToken, final DatabaseCallback cb) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append("deleteUserState");
		query.append(" from ").append("DeleteUser").append(" WHERE ")
				.append("deleteUserAppUid").append(" = ").append(DatabaseUtils.sqlEscapeString(appUid));
		database.rawQuery(query.toString(), wToken, cb);
	}

	// Returns the stored localeCode, falling back to systemLocaleCode when none is stored.
	public void queryLocaleCode(String appuid, final int wToken, final DatabaseCallback cb) {
		// count() without GROUP BY yields exactly one row even when no localeCode row exists, so
		// the CASE always runs; a count of 0 selects the systemLocaleCode subquery, otherwise the
		// localeCode one, and either subquery gives null when nothing matches.
		String otherQuery = "select case count(fieldValue"
				+ ") when 0 then (select fieldValue from UserInfo"
				+ " where fieldKey = 'systemLocaleCode'"
				+ " AND appuid = " + DatabaseUtils.sqlEscapeString(appuid) + ")" + " else "
				+ " (select fieldValue from UserInfo where "
				+ "fieldKey= 'localeCode' AND "
				+ "appuid = " + DatabaseUtils.sqlEscapeString(appuid) + ") end as "
				+ "localeCode from UserInfo where "
				+ "fieldKey = 'localeCode'"
				+ " and appuid = " + DatabaseUtils.sqlEscapeString(appuid);
		database.rawQuery(otherQuery, wToken, cb);
	}
}
