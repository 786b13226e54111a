package com.quadavan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadavan.utils.BKUtilLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's SQLite database "QuadaVan". Every operation is queued and runs in order on one worker
 * thread, and its DatabaseCallback (which may be null) is called on that thread.
 */
public class Database {

	/**
	 * Also the file name: open checks getDatabasePath(NAME) to tell whether the file was deleted.
	 */
	static final String NAME = "QuadaVan";

	// Every table the SDK reads or writes. The first seven are also dropped and recreated by
	// AuthManager.createDatabaseTables with the same statements.
	private static final String[] TABLES = {
			"CREATE TABLE IF NOT EXISTS Inbox(MessageID TEXT , MsgStatus TEXT , Title TEXT , Date TEXT , JeID TEXT , InsertedDate TEXT , appuid TEXT , PRIMARY KEY (MessageID, appuid))",
			"CREATE TABLE IF NOT EXISTS Activities(ActSLNo PRIMARY KEY , ActID TEXT , Date TEXT , ActType TEXT , ActStatus TEXT , MessageID TEXT , JeID TEXT , CampaignID TEXT , ActivityData TEXT , CurrentSession INT , RepeatCount INT , SkipCount INT , ConsiderSkip INT , ActName TEXT , vInboxFlag INT , ruleId TEXT , allUsers INT , appuid TEXT , journeyId TEXT , triviaId TEXT ,  FOREIGN KEY (MessageID, appuid) REFERENCES Inbox(MessageID, appuid) ON DELETE CASCADE )",
			"CREATE TABLE IF NOT EXISTS ActivityTags(TagSLNo PRIMARY KEY , ActSLNo TEXT , ActID TEXT , ActTag TEXT ,  FOREIGN KEY (ActSLNo) REFERENCES Activities(ActSLNo) ON DELETE CASCADE )",
			"CREATE TABLE IF NOT EXISTS UserInfo(fieldDataType INT , fieldType INT , fieldKey TEXT , fieldValue TEXT , updatedTime INTEGER , appuid TEXT , serverUploadTime INTEGER )",
			"CREATE TABLE IF NOT EXISTS Badges(badgeId PRIMARY KEY , badgeDesc TEXT , badgeImage TEXT , name TEXT , title TEXT , badgeImageName TEXT , tags TEXT , status INT , achievedTime INT , campaignName TEXT )",
			"CREATE TABLE IF NOT EXISTS BKRuleEngine(aggDef TEXT , aggMap TEXT , aggValues TEXT , rules TEXT , userId TEXT )",
			"CREATE TABLE IF NOT EXISTS Analytics(SessionID TEXT , EventID TEXT , EventType TEXT , EventSubType TEXT , String TEXT , StartTime TEXT , EndTime TEXT , Location TEXT , State INT , EventName TEXT )",
			"CREATE TABLE IF NOT EXISTS BKPreferences(AppId TEXT , OwnerId TEXT , AppStatus TEXT , UserIdState INT , AppuidState INT )",
			"CREATE TABLE IF NOT EXISTS PushAmplification(messageIds TEXT , pushIsLocal TEXT , pushUpdatedTime INTEGER , pushSyncState INT )",
			"CREATE TABLE IF NOT EXISTS EventMap(eventName TEXT , eventSubType TEXT )",
			"CREATE TABLE IF NOT EXISTS DeleteUser(deleteUserAppUid TEXT , deleteUserUpdatedTime INTEGER , deleteUserSyncState INT , deleteUserState INT )",
			"CREATE TABLE IF NOT EXISTS ActivityResponses(SessionID TEXT , ActivityResponse TEXT )"
	};

	final Context context;
	private final ExecutorService worker;
	/**
	 * Touched only on the worker thread, so it needs no locking.
	 */
	private SQLiteOpenHelper helper;

	/**
	 * Package-private: callers get the shared instance from DatabaseFactory.
	 */
	Database(Context context) {
		this.context = context;
		// One thread runs every operation in the order it was queued, so a read queued after a
		// write sees that write.
		worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "QuadaVan-db");
				// Daemon, so the worker never holds the JVM open on exit.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	private interface Operation {
		ArrayList<ContentValues> run(SQLiteDatabase db);
	}

	/**
	 * token is passed back untouched, so one callback can tell its operations apart.
	 */
	private void enqueue(final Operation operation, final int token, final DatabaseCallback cb) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<ContentValues> rows = null;
				byte status = 0;
				try {
					// Only RuntimeException (SQLiteException is one) is caught: rows stay null and
					// status becomes 1. An Error leaves without a callback.
					rows = operation.run(open());
				} catch (RuntimeException e) {
					status = 1;
					BKUtilLogger.showErrorLog("bk_db", "Database operation failed", e);
				}
				// The callback runs on the worker thread; a slow callback delays every operation
				// queued after it.
				if (cb != null)
					cb.onResult(rows, status, token);
			}
		});
	}

	// Worker thread only.
	private SQLiteDatabase open() {
		// BKBaseInitializer deletes the file when the app id changes: start a new one then.
		if (helper != null && !context.getDatabasePath(NAME).exists()) {
			// The old handle is closed before a new helper recreates the file and its tables.
			helper.close();
			helper = null;
		}
		// Opened on first use, so building a Database touches no file.
		if (helper == null)
			helper = new Helper(context);
		// The first call on a new file runs Helper.onCreate.
		return helper.getWritableDatabase();
	}

	/**
	 * Runs SQL that returns rows (or, e.g., a DELETE, which returns none).
	 */
	public void rawQuery(String sql, int token, DatabaseCallback cb) {
		rawQuery(sql, null, token, cb);
	}

	public void rawQuery(final String sql, final String[] args, int token, DatabaseCallback cb) {
		enqueue(new Operation() {
			@Override
			public ArrayList<ContentValues> run(SQLiteDatabase db) {
				// args bind the ? placeholders in order; null when there are none.
				Cursor cursor = db.rawQuery(sql, args);
				try {
					return readRows(cursor);
				} finally {
					cursor.close();
				}
			}
		}, token, cb);
	}

	public void insert(final String table, final ContentValues values, int token, DatabaseCallback cb) {
		enqueue(new Operation() {
			@Override
			public ArrayList<ContentValues> run(SQLiteDatabase db) {
				// insertOrThrow turns a constraint failure, such as a duplicate primary key, into
				// an exception, so the callback sees status 1.
				db.insertOrThrow(table, null, values);
				return null;
			}
		}, token, cb);
	}

	/**
	 * Inserts all rows, or none when one fails.
	 */
	public void bulkInsert(final String table, final ArrayList<ContentValues> rows, int token, DatabaseCallback cb) {
		enqueue(new Operation() {
			@Override
			public ArrayList<ContentValues> run(SQLiteDatabase db) {
				// A failing row throws before setTransactionSuccessful, so endTransaction rolls
				// back every row. An empty list commits nothing and reports status 0.
				db.beginTransaction();
				try {
					for (ContentValues row : rows) {
						db.insertOrThrow(table, null, row);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return null;
			}
		}, token, cb);
	}

	/**
	 * A null where updates every row.
	 */
	public void update(String table, String where, ContentValues values, int token, DatabaseCallback cb) {
		update(table, where, null, values, token, cb);
	}

	public void update(final String table, final String where, final String[] whereArgs, final ContentValues values,
			int token, DatabaseCallback cb) {
		enqueue(new Operation() {
			@Override
			public ArrayList<ContentValues> run(SQLiteDatabase db) {
				// No matching row is not an error: status stays 0.
				db.update(table, values, where, whereArgs);
				return null;
			}
		}, token, cb);
	}

	/**
	 * A null where deletes every row.
	 */
	public void delete(final String table, final String where, int token, DatabaseCallback cb) {
		enqueue(new Operation() {
			@Override
			public ArrayList<ContentValues> run(SQLiteDatabase db) {
				// No where args are bound: values must be written into where itself. No matching
				// row still gives status 0.
				db.delete(table, where, null);
				return null;
			}
		}, token, cb);
	}

	/**
	 * Runs one SQL statement that returns nothing (CREATE, DROP, ...).
	 */
	public void execute(final String sql, int token, DatabaseCallback cb) {
		enqueue(new Operation() {
			@Override
			public ArrayList<ContentValues> run(SQLiteDatabase db) {
				db.execSQL(sql);
				return null;
			}
		}, token, cb);
	}

	/**
	 * Counts the rows of the table that match where (all rows for a null where); read the result
	 * with readCount.
	 */
	public void queryCount(String table, String where, int token, DatabaseCallback cb) {
		// table and where go into the SQL text as given, e.g. ("Inbox", "appuid = 'u1'") gives
		// SELECT count(*) FROM Inbox WHERE appuid = 'u1'.
		rawQuery("SELECT count(*) FROM " + table + (where == null ? "" : " WHERE " + where), token, cb);
	}

	/**
	 * The first value of the first row of a count result; 0 when there is none.
	 */
	public static long readCount(ArrayList<ContentValues> rows) {
		if (rows == null || rows.isEmpty())
			return 0;
		// count(*) arrives as a Long from readRows under a column name that varies, so the first
		// numeric value is taken.
		for (Map.Entry<String, Object> value : rows.get(0).valueSet()) {
			if (value.getValue() instanceof Number)
				return ((Number) value.getValue()).longValue();
		}
		return 0;
	}

	private static ArrayList<ContentValues> readRows(Cursor cursor) {
		// moveToFirst also steps a statement that returns no rows, so a DELETE given here runs.
		if (!cursor.moveToFirst())
			return null;
		// null, not an empty list, means no rows; callers must check for it.
		ArrayList<ContentValues> rows = new ArrayList<>();
		do {
			ContentValues row = new ContentValues();
			// Columns with the same name overwrite each other in the row; the last one wins.
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String column = cursor.getColumnName(i);
				// Each value keeps its SQLite storage type: INTEGER as Long, REAL as Double, so
				// digits stored as TEXT stay a String.
				switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_NULL:
						row.putNull(column);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(column, cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(column, cursor.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row.put(column, cursor.getBlob(i));
						break;
					default:
						row.put(column, cursor.getString(i));
						break;
				}
			}
			rows.add(row);
		} while (cursor.moveToNext());
		return rows;
	}

	private static final class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			// Raising the version would call onUpgrade, which changes no table.
			super(context, NAME, null, 1);
		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			// Activities and ActivityTags rows go with their Inbox row (ON DELETE CASCADE).
			db.setForeignKeyConstraintsEnabled(true);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS lets each statement run over a table that already exists.
			for (String table : TABLES) {
				db.execSQL(table);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists.
		}
	}
}
