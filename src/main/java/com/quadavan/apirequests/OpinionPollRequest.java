package com.quadavan.apirequests;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.opinionpoll.pojos.OpinionPollData;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;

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
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		JSONObject data = (JSONObject) json.get("data");

		OpinionPollData poll = new OpinionPollData();
		poll.question = JsonHelper.getStringOnly(data, "question");
		poll.resultTitle = JsonHelper.getStringOnly(data, "resultTitle");
		poll.doneButton = JsonHelper.getStringOnly(data, "doneButton");
		// options is required and each entry must be an object; either fault throws and fails the
		// whole payload.
		JSONArray options = data.getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			JSONObject obj = options.getJSONObject(i);
			OpinionPollData.Option option = new OpinionPollData.Option();
			// A missing id becomes an empty string rather than getStringOnly's default, keeping
			// every option matchable by id.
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
			JSONObject object = ActivityPayload.responseJson(element, BKActivityTypes.ACTIVITY_OPINION_POLL);
			// getOpinionPoll() must be set; a null poll throws NullPointerException, which is not
			// caught here. A null votedOptionId leaves optionId out.
			object.put("optionId", element.getOpinionPoll().votedOptionId);
			return object;
		} catch (JSONException e) {
			return null;
		}
	}
}
