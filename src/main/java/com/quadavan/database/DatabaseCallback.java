package com.quadavan.database;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * The result of one Database operation, delivered on the database's worker thread.
 */
public interface DatabaseCallback {
	/**
	 * @param rows   the rows read, keyed by column name; null when there is none (and for writes)
	 * @param status 0 on success, 1 when the operation failed
	 * @param token  the int the caller passed with the operation
	 */
	void onResult(ArrayList<ContentValues> rows, byte status, int token);
}
