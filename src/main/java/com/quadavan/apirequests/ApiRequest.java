package com.quadavan.apirequests;

import android.content.ContentValues;
import android.content.Context;

import com.quadavan.activity.minigames.BKMiniGamesWebActivity;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.operations.ActivityResponseOperations;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;
import com.quadavan.utils.AppPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends activity results for a Context. Trivia results are stored in ActivityResponses first, and
 * send() uploads every stored response, deleting them once the server has them, so a result made
 * offline goes up at the next send. A mini-game response goes at once and its reply reaches the
 * game's callback.
 */
public class ApiRequest {
	private final Context context;
	private BKMiniGamesWebActivity.GameCallback callback;
	private boolean sectorLimitType;

	public ApiRequest(Context context) {
		// The application context is kept so the asynchronous database and network callbacks do
		// not hold an Activity. The given context is the fallback when it is null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setCallback(BKMiniGamesWebActivity.GameCallback callback) {
		this.callback = callback;
	}

	public void setSectorLimitType(boolean sectorLimitType) {
		this.sectorLimitType = sectorLimitType;
	}

	public void submitTriviaResult(JSONObject result) {
		if (result == null) {
			return;
		}
		String sessionId = AppPreferences.getInstance(context).getString("Session_Event_ID", "");
		// The result is stored before any upload, so a failed or offline send keeps it for the
		// next send().
		new ActivityResponseOperations(context).insertActivityResponse(result.toString(), sessionId, -1, null);
		send();
	}

	public void send() {
		final ActivityResponseOperations operations = new ActivityResponseOperations(context);
		operations.queryActivityResponses(-1, new DatabaseCallback() {
			@Override
			public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
				if (rows == null || rows.isEmpty()) {
					return;
				}
				final ArrayList<Integer> ids = new ArrayList<>();
				JSONArray responses = new JSONArray();
				for (ContentValues row : rows) {
					// The rowid column is matched ignoring case.
					for (String key : row.keySet()) {
						if (key.equalsIgnoreCase("rowid")) {
							ids.add(row.getAsInteger(key));
						}
					}
					try {
						responses.put(new JSONObject(row.getAsString("ActivityResponse")));
					} catch (JSONException e) {
						// A stored response that is not a JSON object still goes up, as a JSON
						// string in the array, rather than being dropped.
						responses.put(row.getAsString("ActivityResponse"));
					}
				}
				NetworkManager.execute(new ApiRequestBuilder(context).buildResponsesRequest(responses.toString()),
						new ResponseListener() {
							@Override
							public void onResponse(int requestType, String url, int status, Object response, String tag) {
								// Only the rows read in this pass are deleted, and only on status
								// 0. Responses stored meanwhile, or a failed upload, wait for the
								// next send.
								if (status == 0) {
									for (Integer id : ids) {
										operations.deleteActivityResponse(id, -1, null);
									}
								}
							}
						});
			}
		});
	}

	/** In sector-limit mode the reply's limitReached and cardsLimitReached reach the callback. */
	public void send(JSONObject params) {
		// params must not be null.
		NetworkManager.execute(new ApiRequestBuilder(context).buildMiniGameRequest(params.toString()), new ResponseListener() {
			@Override
			public void onResponse(int requestType, String url, int status, Object response, String tag) {
				if (callback == null || !sectorLimitType) {
					return;
				}
				try {
					// A status of 0 with a reply that does not parse also falls through to
					// onLimitCheck.
					if (status == 0) {
						JSONObject reply = new JSONObject(String.valueOf(response));
						callback.onCardsLimit(reply.optBoolean("limitReached"), reply.optString("cardsLimitReached"));
						return;
					}
				} catch (JSONException ignored) {
				}
				// no usable reply: the limit check ends the game
				callback.onLimitCheck();
			}
		});
	}
}
