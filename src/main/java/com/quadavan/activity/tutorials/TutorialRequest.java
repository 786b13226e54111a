/*
 * Turns a JSON string into an ActivityData that carries a TutorialConfig with the pages, buttons
 * and display settings. parseActivity does all the work: it reads the top-level activityType, then
 * the fields of the data object. Along the way it builds one TutorialUnit per units entry and one
 * TutorialItem per items entry, and merges the placeholder variables last. The only state kept is
 * the raw string, so each parseActivity call builds a fresh result.
 */
package com.quadavan.activity.tutorials;

import android.text.TextUtils;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.utils.UiUtils;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a swipe tutorial payload, the contents of the message's tutorials.txt or its trigger
 * data, into ActivityData with a TutorialConfig. Requires activityType and data; the other fields
 * fall back to JsonHelper's defaults, and the colours that the screen parses to plain ones.
 */
public class TutorialRequest {
	/**
	 * The string stays unparsed until parseActivity, so malformed JSON shows up there as a
	 * JSONException.
	 */
	private final String json;

	public TutorialRequest(String json) {
		this.json = json;
	}

	private static String getString(JSONObject object, String key, String defaultValue) throws JSONException {
		// An empty or null value from JsonHelper becomes defaultValue. For example, a blank
		// progressBg gives "#CCCCCC".
		String value = JsonHelper.getStringOnly(object, key);
		return TextUtils.isEmpty(value) ? defaultValue : value;
	}

	/**
	 * inboxVariables and localizedVariables are JSON objects, or strings holding one, of "@key"
	 * to value; a malformed one is ignored.
	 */
	private static void addPlaceholders(TutorialConfig config, Object variables) {
		try {
			// A JSONObject is used as it is. Any other value is turned into a string and parsed;
			// if that fails, nothing is added.
			JSONObject object = variables instanceof JSONObject ? (JSONObject) variables
					: new JSONObject(variables.toString());
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values are stored as strings, so a number 5 becomes "5". If an error occurs
				// partway through, the keys already copied remain.
				config.placeholders.put(key, object.get(key).toString());
			}
		} catch (Exception e) {
		}
	}

	private TutorialUnit parseUnit(JSONObject object, String folderPath) throws JSONException {
		TutorialUnit unit = new TutorialUnit();
		unit.unitType = JsonHelper.getIntValue(object, "unitType");
		unit.value = JsonHelper.getStringOnly(object, "value");
		unit.imageFileName = JsonHelper.getStringOnly(object, "imageFileName");
		unit.imageUrl = JsonHelper.getStringOnly(object, "imageUrl");
		unit.gif = JsonHelper.getBooleanValue(object, "isGif");
		String endImage = JsonHelper.getStringOnly(object, "endImage");
		// The end image is joined to the activity folder to form a full path. It stays empty when
		// the payload has none.
		unit.endImagePath = TextUtils.isEmpty(endImage) ? "" : folderPath + File.separator + endImage;
		unit.playbackMode = JsonHelper.getIntValue(object, "playbackMode");
		unit.progressType = JsonHelper.getIntValue(object, "progressType");
		unit.progressBackgroundColor = getString(object, "progressBg", "#CCCCCC");
		unit.progressTintColor = getString(object, "progressTint", "#4A90E2");
		return unit;
	}

	private TutorialItem parseItem(JSONObject object) throws JSONException {
		TutorialItem item = new TutorialItem();
		item.text = JsonHelper.getStringOnly(object, "text");
		item.textSize = (float) JsonHelper.getDoubleValue(object, "textSize");
		item.bold = JsonHelper.getIntValue(object, "bold");
		item.italic = JsonHelper.getIntValue(object, "italic");
		item.underline = JsonHelper.getIntValue(object, "underline");
		item.color = JsonHelper.getStringOnly(object, "color");
		item.styleType = JsonHelper.getIntValue(object, "styleType");
		// Only textColor gets a default here. The other strings stay as JsonHelper returns them.
		item.textColor = getString(object, "textColor", "#FFFFFF");
		item.link = JsonHelper.getStringOnly(object, "link");
		item.actionType = JsonHelper.getStringOnly(object, "actionType");
		item.actionValue = JsonHelper.getStringOnly(object, "actionValue");
		return item;
	}

	public ActivityData parseActivity() throws JSONException {
		ActivityData activityData = new ActivityData();
		// Throws JSONException when the string is not a JSON object.
		JSONObject json = new JSONObject(this.json);
		// getString throws when activityType is missing, which makes it required.
		activityData.setActivityType(UiUtils.parseActivityType(json.getString("activityType")));
		// getJSONObject throws when data is missing or is not an object.
		JSONObject data = json.getJSONObject("data");
		String id = JsonHelper.getStringOnly(data, "id");
		String campaignId = JsonHelper.getStringOnly(data, "campaignId");
		activityData.setActivityId(id);
		activityData.setCampaignId(campaignId);
		activityData.setAllUsersFlag(JsonHelper.getIntValue(data, "allUsersFlag"));
		activityData.setMessageId(JsonHelper.getStringOnly(data, "messageId"));

		TutorialConfig config = new TutorialConfig();
		// The id and campaign go into the config too, since TutorialActions reads them from there
		// when it builds event parameters.
		config.activityId = id;
		config.campaignId = campaignId;
		config.folderPath = JsonHelper.getStringOnly(data, "actDirPath");
		config.type = JsonHelper.getIntValue(data, "type");
		config.position = JsonHelper.getIntValue(data, "position");
		config.closeDelaySeconds = JsonHelper.getIntValue(data, "closeDelay");
		config.durationSeconds = JsonHelper.getIntValue(data, "duration");
		// Only the value 1 means full screen; 0, 2 or a missing value give false.
		config.fullScreen = JsonHelper.getIntValue(data, "fullScreen") == 1;
		config.displayMode = JsonHelper.getIntValue(data, "displayMode");
		config.buttonColor = getString(data, "buttonColor", "#000000");
		config.buttonTextColor = getString(data, "buttonTextColor", "#FFFFFF");
		config.verticalLayout = JsonHelper.getBooleanValue(data, "verticalLayout");
		config.bottomMode = JsonHelper.getIntValue(data, "bottomMode");
		config.bottomVisibility = JsonHelper.getIntValue(data, "bottomVisibility");
		config.videoFileName = JsonHelper.getStringOnly(data, "videoFileName");
		config.videoOptions = JsonHelper.getIntValue(data, "videoOptions");
		// optJSONArray returns null for a missing or non-array value, which leaves the tutorial
		// with no units.
		JSONArray units = data.optJSONArray("units");
		for (int i = 0; units != null && i < units.length(); i++) {
			// Needs folderPath, which is why it is read earlier.
			config.units.add(parseUnit(units.getJSONObject(i), config.folderPath));
		}
		JSONArray items = data.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			// getJSONObject throws on an entry that is not an object, which aborts the whole
			// parse.
			config.items.add(parseItem(items.getJSONObject(i)));
		}
		if (data.has("inboxVariables")) {
			addPlaceholders(config, data.get("inboxVariables"));
		}
		// Localized variables are merged after inbox variables, so a key found in both takes the
		// localized value.
		if (data.has("localizedVariables")) {
			addPlaceholders(config, data.get("localizedVariables"));
		}
		activityData.setTutorials(config);
		return activityData;
	}
}
