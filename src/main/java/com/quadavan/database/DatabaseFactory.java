package com.quadavan.database;

import android.content.Context;

/**
 * Hands out the one Database of the application.
 */
public final class DatabaseFactory {

	private static Database database;

	private DatabaseFactory() {
	}

	public static synchronized Database getDatabase(Context context) {
		// Compared by identity with the stored Database's context.
		Context appContext = context.getApplicationContext();
		// A new application context (a new process under test) gets its own database, as in
		// AppPreferences.getInstance.
		if (database == null || database.context != appContext)
			database = new Database(appContext);
		return database;
	}
}
