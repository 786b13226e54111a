/*
 * Keeps logged events in one SQLite table, "logger", whose rows hold an event name and its encoded
 * JSON text under an auto-increment id. Events are added one at a time, counted, read back in full
 * as EventEntry objects, and then cleared all together once a batch has been delivered. Each
 * method gets the database from the helper itself.
 */
package in.weltatra.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class EventDatabase extends SQLiteOpenHelper {

    public EventDatabase(Context context) {
        // Schema version 1. Raising this number makes onUpgrade drop and recreate the table, which
        // loses any stored events.
        super(context, "weltatraEventsDb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only eventName and encodedJsonString are read back. The id column just gives each row a
        // key.
        db.execSQL("CREATE TABLE " + "logger (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "eventName TEXT, " +
                "encodedJsonString TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // A schema version change discards all queued events rather than migrating them.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "logger");
        onCreate(sqLiteDatabase);
    }

    /**
     * Adds one row per call. Identical events become separate rows because id is assigned
     * automatically.
     */
    public void insertEvent(String eventData, String apiUrl, HashMap<String, String> headers, HashMap<String, String> fields, String eventName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("encodedJsonString", eventData);
        contentValues.put("eventName", eventName);
        db.insert("logger", null, contentValues);
        db.close();
    }

    public int deleteAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        try {
            // A where clause of "1" is true for every row, so all rows go and delete returns how
            // many were removed. If delete throws, count stays 0.
            count = db.delete("logger", "1", null);
        } catch (Exception e) {
        }
        db.close();
        return count;
    }

    public int getEventCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows with a COUNT query instead of loading them. The long result is narrowed to
        // int.
        return (int) DatabaseUtils.queryNumEntries(db, "logger");
    }

    public ArrayList<EventEntry> getAllEvents() {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery("SELECT * FROM logger", null);

        ArrayList<EventEntry> eventList = new ArrayList<>();

        // An empty table skips the loop and returns an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int eventNameColIndex = cursor.getColumnIndex("eventName");
                        int eventModelStringColIndex = cursor.getColumnIndex("encodedJsonString");

                        String eventName = cursor.getString(eventNameColIndex);
                        String eventModelString = cursor.getString(eventModelStringColIndex);

                        EventEntry e = new EventEntry(eventName, eventModelString);
                        eventList.add(e);
                    } while (cursor.moveToNext());

                }
            } catch (Exception e) {
            }
        }

        // A row that fails to read ends the loop early, but the rows read before it are still
        // returned after the cursor and database are closed.
        if (cursor != null) cursor.close();
        db.close();
        return eventList;
    }

}
