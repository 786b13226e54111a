package com.quadavan.ruleengine;

import android.content.ContentValues;
import android.content.Context;

import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.database.Database;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.database.DatabaseListener;

import java.util.ArrayList;

/**
 * Keeps rule-engine state in a single BKRuleEngine row and marks rule-related activities.
 */
public class RuleEngineStore implements DatabaseListener {

	private final Database database;

	public RuleEngineStore(Context context) {
		database = DatabaseFactory.getDatabase(context);
	}

	/**
	 * Upsert operation: adds the one row when the BKRuleEngine table is empty, then updates it.
	 */
	private void saveRuleWithUpsert(final ContentValues values, final int responseId, final DatabaseCallback databaseCallbackInterface) {
		// The count and the following write are separate async steps, so two saves racing on an
		// empty table can both see 0: the row is added only if the table is still empty when the
		// insert runs, and each save then writes its values into that row.
		database.queryCount("BKRuleEngine", null, -1, new DatabaseCallback() {
			@Override
			public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
				if (Database.readCount(rows) == 0) {
					database.execute("INSERT INTO BKRuleEngine (userId) SELECT NULL WHERE NOT EXISTS (SELECT 1 FROM BKRuleEngine)", -1, null);
				}
				// A null selection updates every row, which keeps the table to the one row
				// written by the insert.
				database.update("BKRuleEngine", null, values, responseId, databaseCallbackInterface);
			}
		});
	}


	public void queryRules(int responseId, DatabaseCallback databaseCallbackInterface) {
		database.rawQuery("SELECT * FROM BKRuleEngine", responseId, databaseCallbackInterface);
	}

	public void saveAggregateMap(String map, int responseId, DatabaseCallback databaseCallbackInterface) {
		ContentValues values = new ContentValues();
		values.put("aggMap", map);
		saveRuleWithUpsert(values, responseId, databaseCallbackInterface);
	}

	public void markBadgeActivityRead(String ruleId, String appUid) {
		// Only unread badge activities that belong to this rule and app and carry inbox flag 2 are
		// marked read.
		String selection = String.format("%1$s = '%2$s' AND %3$s = '%4$s' AND %5$s = '%6$s' AND %7$s = %8$s AND %9$s = '%10$s'", "ruleId", escapeSql(ruleId), "appuid", escapeSql(appUid), "ActStatus", "0", "vInboxFlag", Integer.valueOf(2), "ActType", Integer.valueOf(BKActivityTypes.ACTIVITY_BADGES.getValue()));
		ContentValues values = new ContentValues();
		values.put("ActStatus", "1");
		database.update("Activities", selection, values, -1, null);
	}

	public void queryActivities(String ruleId, String appUid, int responseId, DatabaseCallback databaseCallbackInterface) {
		// Returns activities for the rule and app that are unread and whose inbox flag is anything
		// but 2.
		String query = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = '%5$s' AND %6$s = '%7$s' AND %8$s = '%9$s' AND %10$s != %11$s", "ActID", "CampaignID", "Activities", "ruleId", escapeSql(ruleId), "appuid", escapeSql(appUid), "ActStatus", "0", "vInboxFlag", Integer.valueOf(2));
		database.rawQuery(query, responseId, databaseCallbackInterface);
	}

	public void saveAggregates(String aggregateDefs, String aggregates, String rules, int responseId, DatabaseCallback databaseCallbackInterface) {
		ContentValues values = new ContentValues();
		values.put("aggDef", aggregateDefs);
		values.put("aggValues", aggregates);
		values.put("rules", rules);
		saveRuleWithUpsert(values, responseId, databaseCallbackInterface);
	}

	public void queryAggregateMap(int responseId, DatabaseCallback databaseCallbackInterface) {
		database.rawQuery("SELECT aggMap FROM BKRuleEngine", responseId, databaseCallbackInterface);
	}

	// Doubles single quotes so a value cannot break out of its quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
