package com.quadavan.apirequests;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.ads.pojos.AdInfo;
import com.quadavan.activity.ads.pojos.AdResponse;
import com.quadavan.activity.ads.pojos.AdsData;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a banner, full-screen or custom ad payload (the trigger data or the campaign's ads.txt):
 * data.adUnitId, data.analytics (1 gives impression ids), data.placementIds and data.ads, each ad
 * with adId, adType, duration (seconds), mediaType, media (URL), redirectionType and
 * redirectAction. ActivityManager adds the ids; data.activityId is the ActID.
 */
public class AdRequest {
	private String json;

	public AdRequest(String json) {
		this.json = json;
	}

	/**
	 * Requires activityType and data; the other fields fall back to JsonHelper's defaults.
	 */
	public ActivityData parseActivity() throws JSONException {
		ActivityData activityData = new ActivityData();
		JSONObject json = new JSONObject(this.json);
		// The id comes from data.activityId, not data.id as ActivityPayload.read reads it, so that
		// helper is not used here.
		activityData.setActivityType(UiUtils.parseActivityType(json.getString("activityType")));
		JSONObject data = (JSONObject) json.get("data");
		String activityId = JsonHelper.getStringOnly(data, "activityId");
		String campaignId = JsonHelper.getStringOnly(data, "campaignId");
		activityData.setActivityId(activityId);
		activityData.setCampaignId(campaignId);
		activityData.setAllUsersFlag(JsonHelper.getIntValue(data, "allUsersFlag"));
		activityData.setMessageId(JsonHelper.getStringOnly(data, "messageId"));
		activityData.setJid(JsonHelper.getStringOnly(data, "jid"));

		ArrayList<String> placementIds = new ArrayList<>();
		// A missing or non-array placementIds gives an empty list, and likewise for ads.
		JSONArray placements = data.optJSONArray("placementIds");
		for (int i = 0; placements != null && i < placements.length(); i++) {
			placementIds.add(placements.getString(i));
		}
		ArrayList<AdInfo> ads = new ArrayList<>();
		JSONArray adsArray = data.optJSONArray("ads");
		for (int i = 0; adsArray != null && i < adsArray.length(); i++) {
			// Each ad must be a JSON object; any other entry throws and fails the whole payload.
			JSONObject ad = adsArray.getJSONObject(i);
			ads.add(new AdInfo(JsonHelper.getStringOrEmpty(ad, "adId"), JsonHelper.getStringOrEmpty(ad, "adType"),
					JsonHelper.parseIntField(ad, "duration"), JsonHelper.getStringOnly(ad, "media"),
					AdInfo.MediaType.parse(JsonHelper.parseIntField(ad, "mediaType")),
					AdInfo.RedirectionType.parse(JsonHelper.parseIntField(ad, "redirectionType")),
					JsonHelper.getStringOnly(ad, "redirectAction")));
		}
		// Only an analytics value of exactly 1 turns on impression ids; a missing value or any
		// other value leaves them off.
		AdResponse adResponse = new AdResponse(campaignId, activityId, JsonHelper.parseIntField(data, "analytics") == 1,
				placementIds, ads);
		activityData.setAds(new AdsData(JsonHelper.getStringOnly(data, "adUnitId"), adResponse));
		return activityData;
	}
}
