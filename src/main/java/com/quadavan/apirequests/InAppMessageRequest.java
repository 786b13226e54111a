/*
 * Parses an in-app message payload. ActivityPayload.read fills the shared fields, and data.message
 * supplies the content and its buttons. The content is wrapped in a second InAppMessageData that
 * carries the activity folder, and that wrapper is attached to the returned ActivityData.
 */
package com.quadavan.apirequests;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.inappmessage.pojos.InAppMessageData;
import com.quadavan.activitymanager.ActivityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an in-app message payload into ActivityData. The message is data.message; its image
 * files are in the activity folder data.actDirPath.
 */
public class InAppMessageRequest {
	private String json;

	public InAppMessageRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType, data and data.message; buttons are optional.
	 */
	public ActivityData parseActivity() throws JSONException {
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		JSONObject data = (JSONObject) json.get("data");

		// A missing or non-object message throws, which fails the whole parse, unlike the optional
		// buttons.
		JSONObject msg = data.getJSONObject("message");
		InAppMessageData message = new InAppMessageData();
		message.setRenderType(JsonHelper.getIntValue(msg, "renderType"));
		message.setDisplayType(JsonHelper.getIntValue(msg, "displayType"));
		message.title = JsonHelper.getStringOnly(msg, "title");
		message.text = JsonHelper.getStringOnly(msg, "text");
		message.image = JsonHelper.getStringOnly(msg, "image");
		message.imageUrl = JsonHelper.getStringOnly(msg, "imageUrl");
		message.bgColor = JsonHelper.getStringOnly(msg, "bgColor");
		message.textColor = JsonHelper.getStringOnly(msg, "textColor");
		JSONArray buttons = msg.optJSONArray("buttons");
		// The null check in the loop condition turns an absent buttons array into no buttons.
		// Buttons keep the array's order.
		for (int i = 0; buttons != null && i < buttons.length(); i++) {
			JSONObject obj = buttons.getJSONObject(i);
			InAppMessageData.Button button = new InAppMessageData.Button();
			button.text = JsonHelper.getStringOnly(obj, "text");
			button.action = JsonHelper.getStringOnly(obj, "action");
			button.textColor = JsonHelper.getStringOnly(obj, "textColor");
			button.bgColor = JsonHelper.getStringOnly(obj, "bgColor");
			message.buttons.add(button);
		}
		// The outer object holds only the folder path and, through setMessageData, the inner
		// object with the content parsed above.
		InAppMessageData inAppMessage = new InAppMessageData();
		inAppMessage.directoryPath = JsonHelper.getStringOnly(data, "actDirPath");
		inAppMessage.setMessageData(message);
		activityData.setInAppMessage(inAppMessage);
		return activityData;
	}
}
