package com.quadavan.apirequests;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.customactivity.pojo.CustomActivity;
import com.quadavan.activitymanager.ActivityData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a web component payload: data.url is the page, data.allowSkip 1 shows a close button.
 */
public class WebComponentRequest {
	private String json;

	public WebComponentRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType and data; the other fields fall back to JsonHelper's defaults.
	 */
	public ActivityData parseActivity() throws JSONException {
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		JSONObject data = (JSONObject) json.get("data");
		// The close button shows only when allowSkip is exactly 1. A value of 2 or any other
		// number hides it, like 0.
		activityData.setCustomActivity(new CustomActivity(JsonHelper.getStringOnly(data, "url"),
				JsonHelper.getIntValue(data, "allowSkip") == 1));
		return activityData;
	}
}
