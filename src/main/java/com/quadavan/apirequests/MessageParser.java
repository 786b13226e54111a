package com.quadavan.apirequests;

import com.quadavan.inbox.pojos.InboxActivity;
import com.quadavan.inbox.pojos.InboxMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one notification of the inbox reply (or the single-message reply) into an InboxMessage:
 * <pre>
 * {"msgId":"m1","msgStatus":"0","date":"1765000000","message":"Spring sale","triviaId":"(rewards only)",
 *  "customData":{"bk":{"campaignId":"c1","allUsers":"1","ruleId":"r1","journeyId":"j1","jeId":"je1",
 *   "activity":[{"id":"a1","name":"spring-sale","activityType":"8","endDate":"4102444800","vInboxFlag":0,
 *                "data":{...the activity's payload, with "tags"...}}],
 *   "repeatActivities":[{"id":"a1","repeatCount":1,"skipCount":0,"considerSkip":0,"currentSession":0}]}}}
 * </pre>
 * msgId, date, customData.bk.campaignId and each activity's id, activityType and data are
 * required. An activity without a repeatActivities entry of its id is shown once.
 */
public class MessageParser {

	/**
	 * @param appId the caller's app storage folder; the message names no file, so it is not read
	 */
	public static InboxMessage parse(JSONObject notification, String appId) throws JSONException {
		JSONObject bk = notification.getJSONObject("customData").getJSONObject("bk");
		InboxMessage message = new InboxMessage();
		message.setMessageId(notification.getString("msgId"));
		// optString returns an empty string when message is absent, but optString with a null
		// default leaves triviaId null.
		message.setTitle(notification.optString("message"));
		message.setDate(notification.getString("date"));
		// Missing or non-numeric msgStatus gives 0; a numeric string such as "0" is converted.
		message.setStatus(notification.optInt("msgStatus"));
		message.setTriviaId(notification.optString("triviaId", null));
		message.setCampaignId(bk.getString("campaignId"));
		message.setAllUsersFlag(bk.optInt("allUsers"));
		message.setRuleId(bk.optString("ruleId"));
		message.setJourneyId(bk.optString("journeyId"));
		message.setJeId(bk.optString("jeId"));

		JSONArray entries = bk.getJSONArray("activity");
		JSONArray repeats = bk.optJSONArray("repeatActivities");
		ArrayList<InboxActivity> activities = new ArrayList<>();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			JSONObject data = entry.getJSONObject("data");
			InboxActivity activity = new InboxActivity();
			activity.setActivityId(entry.getString("id"));
			activity.setMessageId(message.getMessageId());
			activity.setCampaignId(message.getCampaignId());
			// getString also accepts a number here. A value that is not an integer throws
			// NumberFormatException, not JSONException.
			activity.setType(Integer.parseInt(entry.getString("activityType")));
			activity.setActivityData(data.toString());
			// Every parsed activity starts at status 0, whatever msgStatus says.
			activity.setStatus(0);
			activity.setName(entry.optString("name"));
			activity.setEndDate(entry.optString("endDate", null));
			activity.setInboxFlag(entry.optInt("vInboxFlag"));
			ArrayList<String> tags = new ArrayList<>();
			// Tags are read from the activity's data, not from the entry; missing tags give an
			// empty list.
			JSONArray tagArray = data.optJSONArray("tags");
			for (int t = 0; tagArray != null && t < tagArray.length(); t++) {
				tags.add(tagArray.getString(t));
			}
			activity.setTags(tags);
			// Every entry with this id is applied, so when ids repeat the last entry wins. An
			// entry without repeatCount counts as 1.
			for (int r = 0; repeats != null && r < repeats.length(); r++) {
				JSONObject repeat = repeats.getJSONObject(r);
				if (activity.getActivityId().equals(repeat.optString("id"))) {
					activity.setRepeatCount(repeat.optInt("repeatCount", 1));
					activity.setSkipCount(repeat.optInt("skipCount"));
					activity.setConsiderSkip(repeat.optInt("considerSkip"));
					activity.setCurrentSession(repeat.optInt("currentSession"));
				}
			}
			activities.add(activity);
		}
		message.setActivities(activities);
		return message;
	}
}
