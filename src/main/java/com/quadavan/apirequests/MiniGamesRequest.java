package com.quadavan.apirequests;

import com.quadavan.BKSdk;
import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.minigames.pojo.MiniGameConfig;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a mini game payload, and builds the body of the game's response (its card limits) for
 * the server. The whole data object, sectors included, becomes the payload the game page reads.
 */
public class MiniGamesRequest {
	private String json;

	public MiniGamesRequest() {
	}

	public MiniGamesRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType and data; the other fields fall back to JsonHelper's defaults.
	 */
	public ActivityData parseActivity() throws JSONException {
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		JSONObject data = (JSONObject) json.get("data");

		MiniGameConfig config = new MiniGameConfig();
		config.gameUrl = JsonHelper.getStringOnly(data, "url");
		config.iconUrl = JsonHelper.getStringOnly(data, "iconUrl");
		config.backgroundImageUrl = JsonHelper.getStringOnly(data, "backgroundImageUrl");
		config.backgroundColor = JsonHelper.getStringOnly(data, "backgroundColor");
		config.textColor = JsonHelper.getStringOnly(data, "textColor");
		// Only the exact value 1 makes these flags true; a missing value or any other value is
		// false.
		config.fullScreen = JsonHelper.parseIntField(data, "fullScreen") == 1;
		config.skipEnabled = JsonHelper.parseIntField(data, "allowSkip") == 1;
		config.cornerType = JsonHelper.parseIntField(data, "cornerType");
		config.limitMode = JsonHelper.parseIntField(data, "limitMode");
		config.sectorLimitType = JsonHelper.parseIntField(data, "sectorLimitType") == 1;
		config.completionMessage = JsonHelper.getStringOnly(data, "completionMessage");
		config.rewardMessage = JsonHelper.getStringOnly(data, "rewardMessage");
		config.progressMessage = JsonHelper.getStringOnly(data, "progressMessage");
		config.achievedTitle = JsonHelper.getStringOnly(data, "achievedTitle");
		// The whole data object, sectors included, is kept as the text the game page reads. Fields
		// not copied above still reach the page.
		config.setPayload(data.toString());
		activityData.setMinigames(config);
		return activityData;
	}

	/**
	 * The game's response for the server: the activity's ids with the page's card limits (which
	 * name the won sector's reward_id) under "response".
	 */
	public JSONObject buildParams(ActivityData activityData, JSONObject cardLimits) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("campaignId", activityData.getCampaignId());
		params.put("activityId", activityData.getActivityId());
		params.put("msgId", activityData.getMessageId());
		params.put("jeId", activityData.getJeId());
		params.put("allUsers", activityData.getAllUsersFlag());
		params.put("appuid", BKSdk.getInstance().appUid);
		// Always the mini-games type, whatever type activityData holds.
		params.put("activityType", BKActivityTypes.ACTIVITY_MINI_GAMES.getValue());
		// With org.json a null cardLimits removes the key, so the body then has no response field.
		params.put("response", cardLimits);
		return params;
	}
}
