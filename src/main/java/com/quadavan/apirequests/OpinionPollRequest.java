package com.quadavan.apirequests;

import com.quadavan.BKSdk;
import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.opinionpoll.pojos.OpinionPollData;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.utils.DeviceInfo;
import com.quadavan.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an opinion poll payload into ActivityData and builds the response JSON stored after the
 * vote.
 */
public class OpinionPollRequest {
	private String json;

	public OpinionPollRequest() {
	}

	public OpinionPollRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType, data and data.options, each option an object.
	 */
	public ActivityData parseActivity() throws JSONException {
		ActivityData activityData = new ActivityData();
		JSONObject json = new JSONObject(this.json);
		activityData.setActivityType(UiUtils.parseActivityType(json.getString("activityType")));
		JSONObject data = (JSONObject) json.get("data");
		activityData.setDirectoryPath(JsonHelper.getStringOnly(data, "id"));
		activityData.setCampaignId(JsonHelper.getStringOnly(data, "campaignId"));
		activityData.setAllUsersFlag(JsonHelper.getIntValue(data, "allUsersFlag"));
		activityData.setActivityId(JsonHelper.getStringOnly(data, "messageId"));
		activityData.setJid(JsonHelper.getStringOnly(data, "jid"));

		OpinionPollData poll = new OpinionPollData();
		poll.question = JsonHelper.getStringOnly(data, "question");
		poll.resultTitle = JsonHelper.getStringOnly(data, "resultTitle");
		poll.doneButton = JsonHelper.getStringOnly(data, "doneButton");
		JSONArray options = data.getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			JSONObject obj = options.getJSONObject(i);
			OpinionPollData.Option option = new OpinionPollData.Option();
			option.id = JsonHelper.getStringOrEmpty(obj, "id");
			option.text = JsonHelper.getStringOnly(obj, "option");
			option.count = JsonHelper.getIntValue(obj, "count");
			poll.options.add(option);
		}
		activityData.setOpinionPoll(poll);
		return activityData;
	}

	/**
	 * The stored response: the activity's ids, as in TriviaJsonParser.buildResponseJson, plus the
	 * id of the option voted for. Null if a JSONException is thrown.
	 */
	public JSONObject buildResponseJson(ActivityData element) {
		try {
			JSONObject object = new JSONObject();
			object.put("activityId", element.getDirectoryPath());
			object.put("allUsersFlag", element.getAllUsersFlag());
			object.put("allUsers", element.getAllUsersFlag());
			object.put("appuid", BKSdk.getInstance().appUid);
			object.put("activityType", BKActivityTypes.ACTIVITY_OPINION_POLL.getValue());
			object.put("campaignId", element.getCampaignId());
			object.put("msgId", element.getActivityId());
			object.put("jeId", element.getJeId());
			JSONObject platform = new JSONObject();
			platform.put("platform", DeviceInfo.PLATFORM);
			platform.put("version", DeviceInfo.getSdkVersion());
			platform.put("deviceName", DeviceInfo.getModel());
			object.put("platform", platform);
			object.put("optionId", element.getOpinionPoll().votedOptionId);
			return object;
		} catch (JSONException e) {
			return null;
		}
	}
}
