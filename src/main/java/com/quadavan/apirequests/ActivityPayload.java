/*
 * Reads the envelope fields every campaign payload shares into an ActivityData, which
 * BadgesRequest and InAppMessageRequest then extend. It also builds the common start of a stored
 * activity response, with ids and platform details.
 */
package com.quadavan.apirequests;

import com.quadavan.BKSdk;
import com.quadavan.activity.JsonHelper;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.utils.DeviceInfo;
import com.quadavan.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields that every campaign payload {"activityType":..,"data":{..}} shares, read as the
 * per-type parsers need them.
 */
final class ActivityPayload {
	/**
	 * Not instantiable; both members are static.
	 */
	private ActivityPayload() {
	}

	static ActivityData read(JSONObject json) throws JSONException {
		ActivityData activityData = new ActivityData();
		activityData.setActivityType(UiUtils.parseActivityType(json.getString("activityType")));
		// If data is missing, a JSONException is thrown; if it is not an object, the cast throws
		// ClassCastException.
		JSONObject data = (JSONObject) json.get("data");
		activityData.setActivityId(JsonHelper.getStringOnly(data, "id"));
		activityData.setCampaignId(JsonHelper.getStringOnly(data, "campaignId"));
		activityData.setAllUsersFlag(JsonHelper.getIntValue(data, "allUsersFlag"));
		activityData.setMessageId(JsonHelper.getStringOnly(data, "messageId"));
		activityData.setJid(JsonHelper.getStringOnly(data, "jid"));
		return activityData;
	}

	/** The start of a stored response: the activity's ids and the platform, as in TriviaJsonParser. */
	static JSONObject responseJson(ActivityData element, BKActivityTypes type) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("activityId", element.getActivityId());
		object.put("allUsersFlag", element.getAllUsersFlag());
		// The same flag value is written under both keys, allUsersFlag and allUsers.
		object.put("allUsers", element.getAllUsersFlag());
		object.put("appuid", BKSdk.getInstance().appUid);
		object.put("activityType", type.getValue());
		object.put("campaignId", element.getCampaignId());
		object.put("msgId", element.getMessageId());
		object.put("jeId", element.getJeId());
		JSONObject platform = new JSONObject();
		platform.put("platform", DeviceInfo.PLATFORM);
		platform.put("version", DeviceInfo.getSdkVersion());
		platform.put("deviceName", DeviceInfo.getModel());
		object.put("platform", platform);
		return object;
	}
}
