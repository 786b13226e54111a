/*
 * Wraps the shared Database from DatabaseFactory with three operations on the ActivityResponses
 * table: list every row with its ROWID, delete one row by ROWID, and insert a response tied to a
 * session. Each call passes the caller's token and callback straight to Database.
 */
package com.quadavan.database.operations;

import android.content.ContentValues;
import android.content.Context;

import com.quadavan.database.Database;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.database.DatabaseListener;
import com.quadavan.utils.BKUtilLogger;

public class ActivityResponseOperations implements DatabaseListener {
	
	private Database database = null;
	
	public ActivityResponseOperations(Context context) {
		this.database = DatabaseFactory.getDatabase(context);
	}

	public void queryActivityResponses(final int wToken, final DatabaseCallback cb) {
		// ROWID is selected explicitly so each returned row carries the key that
		// deleteActivityResponse matches on.
		database.rawQuery("SELECT ROWID, * FROM ActivityResponses", wToken, cb);
	}

	public void deleteActivityResponse(Integer id, final int wToken, final DatabaseCallback cb) {
		StringBuilder sb = new StringBuilder();
		// An id of 12 gives the clause rowid=12, which matches at most one row.
		sb.append("rowid=").append(id);
		String selQuery = sb.toString();
		database.delete("ActivityResponses", selQuery, wToken, cb);
	}

	public void insertActivityResponse(String actResponse, String sessionId, final int wToken, final DatabaseCallback cb) {
		ContentValues sessionDetails = new ContentValues();
		sessionDetails.put("SessionID", sessionId);
		sessionDetails.put("ActivityResponse", actResponse);
		BKUtilLogger.showErrorLog("activity response ========= ", actResponse);
		database.insert("ActivityResponses", sessionDetails, wToken, cb);
	}
}
