package com.quadavan.apirequests;

import android.content.Context;

import com.quadavan.networking.ApiRequest;
import com.quadavan.networking.RequestParam;
import com.quadavan.utils.AppPreferences;

import org.json.JSONException;

/**
 * Builds the SDK's requests on the endpoints of ApiEndpoints. Every API request carries the app
 * id and user id as query parameters; uploads carry their JSON as the body.
 */
public class ApiRequestBuilder {
	/**
	 * Request types, one per endpoint; the four rewards builders all share REWARDS.
	 */
	public static final int AUTH = 9001, PUSH_STATUS = 9002, REGISTRATION = 9003, PAYLOAD = 9004, REWARDS = 9005,
			CONFIG = 9006, MESSAGE = 9007, INBOX = 9008, IMAGE = 9009, RESPONSES = 9010, MINI_GAME = 9011,
			EVENTS = 9012;
	private final AppPreferences preferences;

	public ApiRequestBuilder(Context context) {
		preferences = AppPreferences.getInstance(context);
	}

	/**
	 * params are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
	 * name.
	 */
	private ApiRequest request(int type, String method, String base, String path, String... params) {
		ApiRequest request = new ApiRequest(type, method, ApiEndpoints.join(base, path));
		add(request, "appId", preferences.getString("bkApplicationID", ""));
		add(request, "userId", preferences.getString("User_Id", ""));
		for (int i = 0; i < params.length; i += 2) {
			add(request, params[i], params[i + 1]);
		}
		return request;
	}

	private static void add(ApiRequest request, String name, String value) {
		// A null or empty value leaves the parameter out. An unset preference, such as no user id
		// yet, is not sent as an empty string.
		if (value != null && !value.isEmpty()) {
			request.getParams().add(new RequestParam(name, value));
		}
	}

	/** The text form, for NetworkManager.sendRequest(String). */
	public String buildAuthRequest() throws JSONException {
		return request(AUTH, "POST", ApiEndpoints.apiBaseUrl, "auth",
				"ownerId", preferences.getString("bkApplicationOwnerID", ""),
				"sessionId", preferences.getString("Session_Event_ID", "")).toJson().toString();
	}

	/** The text form, for NetworkManager.sendRequest(String); the body is the array of push statuses. */
	public String buildPushStatusRequest(Context context, String events, boolean isRequired) {
		ApiRequest request = request(PUSH_STATUS, "POST", ApiEndpoints.apiBaseUrl, "pushstatus",
				"required", String.valueOf(isRequired));
		request.setBody(events);
		return request.toString();
	}

	public ApiRequest buildRegistrationRequest(int eventType) {
		return request(REGISTRATION, "POST", ApiEndpoints.apiBaseUrl, "register",
				"eventType", String.valueOf(eventType), "appuid", preferences.getString("bkAppUid", ""));
	}

	/** The key comes back as the listener's tag. */
	public ApiRequest buildPayloadRequest(String payload, String key) {
		// The key goes both as a query parameter and as the tag, so the listener can tell which
		// payload a reply belongs to.
		ApiRequest request = request(PAYLOAD, "POST", ApiEndpoints.apiBaseUrl, "userinfo", "key", key);
		request.setBody(payload);
		request.setTag(key);
		return request;
	}

	public ApiRequest buildRewardsRequest(Context context) {
		return request(REWARDS, "GET", ApiEndpoints.apiBaseUrl, "rewards");
	}

	public ApiRequest buildRewardsForFilterRequest(Context context, String profileUid, int type, int pageType, String pageUid) {
		return request(REWARDS, "GET", ApiEndpoints.apiBaseUrl, "rewards", "profileUid", profileUid,
				"type", String.valueOf(type), "pageType", String.valueOf(pageType), "pageUid", pageUid);
	}

	public ApiRequest buildRewardsForTypeRequest(Context context, String profileUid, int type) {
		return request(REWARDS, "GET", ApiEndpoints.apiBaseUrl, "rewards", "profileUid", profileUid,
				"type", String.valueOf(type));
	}

	public ApiRequest buildRewardForIdRequest(Context context, String rewardId) {
		return request(REWARDS, "GET", ApiEndpoints.apiBaseUrl, "rewards", "rewardId", rewardId);
	}

	/** The server's settings of one activity: trivia grade counts, mini-game sectors. */
	public ApiRequest buildConfigRequest(String activityType, String filter, String campaignId, String activityId) {
		return request(CONFIG, "GET", ApiEndpoints.apiBaseUrl, "config", "activityType", activityType,
				"filter", filter, "campaignId", campaignId, "activityId", activityId);
	}

	public ApiRequest buildMessageRequest(String messageId) {
		return request(MESSAGE, "GET", ApiEndpoints.apiBaseUrl, "inbox/message", "msgId", messageId);
	}

	public ApiRequest buildInboxFetch(Context context, String locale) {
		return request(INBOX, "GET", ApiEndpoints.apiBaseUrl, "inbox", "locale", locale);
	}

	/** The reply is a Bitmap. */
	public ApiRequest buildImageRequest(String url) {
		// The URL is used as given, with no app id, user id or base URL added.
		ApiRequest request = new ApiRequest(IMAGE, "GET", url);
		request.setImage(true);
		return request;
	}

	/** Stored activity responses (a JSON array), e.g. trivia results. */
	public ApiRequest buildResponsesRequest(String responses) {
		ApiRequest request = request(RESPONSES, "POST", ApiEndpoints.apiBaseUrl, "responses");
		request.setBody(responses);
		return request;
	}

	/** A mini-game response; the reply tells whether the card limit is reached. */
	public ApiRequest buildMiniGameRequest(String params) {
		ApiRequest request = request(MINI_GAME, "POST", ApiEndpoints.apiBaseUrl, "minigame/response");
		request.setBody(params);
		return request;
	}

	/** Ended events (a JSON array) for the events endpoint. */
	public ApiRequest buildEventsRequest(String events) {
		// Goes to eventsBaseUrl, not apiBaseUrl. The session id is read when the request is built,
		// so it is the session current at upload time.
		ApiRequest request = request(EVENTS, "POST", ApiEndpoints.eventsBaseUrl, "events",
				"sessionId", preferences.getString("Session_Event_ID", ""));
		request.setBody(events);
		return request;
	}
}
