package com.quadavan.apirequests;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.ratings.pojos.RatingsData;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a rating activity payload into ActivityData and builds the response JSON stored after the
 * user rates.
 */
public class RatingsRequest {
	/**
	 * Only the one-argument constructor sets this. parseActivity needs it, so an instance made
	 * with the empty constructor serves buildResponseJson only.
	 */
	private String json;

	public RatingsRequest() {
	}

	public RatingsRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType and data; the other fields fall back to JsonHelper's defaults.
	 */
	public ActivityData parseActivity() throws JSONException {
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		// Throws JSONException when data is missing, and ClassCastException when data is present
		// but not an object.
		JSONObject data = (JSONObject) json.get("data");

		RatingsData ratings = new RatingsData();
		ratings.title = JsonHelper.getStringOnly(data, "title");
		ratings.question = JsonHelper.getStringOnly(data, "question");
		ratings.ratingType = JsonHelper.getIntValue(data, "ratingType");
		ratings.feedbackHint = JsonHelper.getStringOnly(data, "feedbackHint");
		ratings.submitButton = JsonHelper.getStringOnly(data, "submitButton");
		ratings.storeRating = JsonHelper.getIntValue(data, "storeRating");
		ratings.storeMessage = JsonHelper.getStringOnly(data, "storeMessage");
		ratings.yesButton = JsonHelper.getStringOnly(data, "yesButton");
		ratings.noButton = JsonHelper.getStringOnly(data, "noButton");
		activityData.setRatings(ratings);
		return activityData;
	}

	/**
	 * The stored response: the activity's ids, as in TriviaJsonParser.buildResponseJson, plus the
	 * rating, the feedback text and whether the user chose to open the store. Null if a
	 * JSONException is thrown.
	 */
	public JSONObject buildResponseJson(ActivityData element) {
		try {
			JSONObject object = ActivityPayload.responseJson(element, BKActivityTypes.ACTIVITY_RATINGS);
			RatingsData ratings = element.getRatings();
			object.put("rating", ratings.rating);
			object.put("feedback", ratings.feedback);
			// Sent as the number 1 or 0, not as a JSON boolean.
			object.put("openStore", ratings.openStore ? 1 : 0);
			return object;
		} catch (JSONException e) {
			return null;
		}
	}
}
