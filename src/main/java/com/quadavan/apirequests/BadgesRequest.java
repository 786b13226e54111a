/*
 * Parses a badge payload. ActivityPayload.read fills the shared campaign fields, then the badge
 * fields of data go into a BadgesData attached to the returned ActivityData.
 */
package com.quadavan.apirequests;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.badges.BadgesData;
import com.quadavan.activitymanager.ActivityData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a badge activity payload into ActivityData; data.actDirPath is the badge's folder.
 */
public class BadgesRequest {
	private String json;

	public BadgesRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType and data; the other fields fall back to JsonHelper's defaults.
	 */
	public ActivityData parseActivity() throws JSONException {
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		// data is looked up again because read returns only the ActivityData. read has already
		// required it, so this lookup does not fail.
		JSONObject data = (JSONObject) json.get("data");

		BadgesData badge = new BadgesData();
		// Every badge field comes through getStringOnly; a missing key yields whatever JsonHelper
		// returns for that case.
		badge.setLocaleCode(JsonHelper.getStringOnly(data, "localeCode"));
		badge.directoryPath = JsonHelper.getStringOnly(data, "actDirPath");
		badge.title = JsonHelper.getStringOnly(data, "title");
		badge.name = JsonHelper.getStringOnly(data, "name");
		badge.description = JsonHelper.getStringOnly(data, "description");
		badge.image = JsonHelper.getStringOnly(data, "image");
		badge.imageUrl = JsonHelper.getStringOnly(data, "imageUrl");
		badge.button = JsonHelper.getStringOnly(data, "button");
		activityData.setBadges(badge);
		return activityData;
	}
}
