/*
 * Keeps the raw JSON string from construction and parses it afresh on each parseActivity call, so
 * every call returns new objects; shared activity fields come from ActivityPayload.read, and the
 * tips follow in array order.
 */
package com.quadavan.apirequests;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.screenTips.pojos.ScreenTipsData;
import com.quadavan.activitymanager.ActivityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a screen-tips payload into ActivityData, one tip per entry of data.tips.
 */
public class ScreenTipsRequest {
	private String json;

	public ScreenTipsRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType, data and data.tips, each tip an object.
	 */
	public ActivityData parseActivity() throws JSONException {
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		// A missing data key throws JSONException, while a data value that is not an object throws
		// ClassCastException from the cast.
		JSONObject data = (JSONObject) json.get("data");

		ScreenTipsData screenTips = new ScreenTipsData();
		// A missing or non-array tips throws, but an empty array yields a ScreenTipsData with no
		// tips.
		JSONArray tips = data.getJSONArray("tips");
		for (int i = 0; i < tips.length(); i++) {
			// One non-object entry throws and aborts the whole parse, not just that tip.
			JSONObject obj = tips.getJSONObject(i);
			ScreenTipsData.Tip tip = new ScreenTipsData.Tip();
			tip.tag = JsonHelper.getStringOnly(obj, "tag");
			tip.title = JsonHelper.getStringOnly(obj, "title");
			tip.text = JsonHelper.getStringOnly(obj, "text");
			tip.position = JsonHelper.getStringOnly(obj, "position");
			tip.button = JsonHelper.getStringOnly(obj, "button");
			tip.bgColor = JsonHelper.getStringOnly(obj, "bgColor");
			tip.textColor = JsonHelper.getStringOnly(obj, "textColor");
			screenTips.tips.add(tip);
		}
		activityData.setScreenTips(screenTips);
		return activityData;
	}
}
