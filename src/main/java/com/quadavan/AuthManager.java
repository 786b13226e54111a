/*
 * Authenticates the app with the server and then starts the SDK's local work. authenticate stores
 * the initialise bundle, re-arms the one-time retries, and either sends the auth request or, with
 * no usable network, decides from the offline flags. handleAuthResponse parses the reply, may
 * switch base URLs and ask again, and records appStatus, userIdState and appUidState. It saves
 * them through an asynchronous preferences chain that ends in onResult. On an active account it
 * calls dispatchNow and then sets up the rule engine, journey engine, inbox, push-status upload
 * and crash handler. Two static timers later feed session and page-view events to the rule engine.
 */
package com.quadavan;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.quadavan.activity.JsonHelper;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.analytics.AnalyticsManager;
import com.quadavan.apirequests.ApiEndpoints;
import com.quadavan.apirequests.ApiRequest;
import com.quadavan.apirequests.ApiRequestBuilder;
import com.quadavan.callback.BKActivityCallback;
import com.quadavan.callback.BKAuthCallback;
import com.quadavan.callback.BKDispatchCallback;
import com.quadavan.callback.BKUserInfoCallback;
import com.quadavan.core.log.CoreLogger;
import com.quadavan.core.util.StreamUtils;
import com.quadavan.core.util.CoreUtils;
import com.quadavan.crash.BKCrashAnalyser;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.operations.AnalyticsOperations;
import com.quadavan.database.operations.UserInfoOperations;
import com.quadavan.inbox.InboxListener;
import com.quadavan.inbox.InboxManager;
import com.quadavan.inbox.pojos.InboxMessage;
import com.quadavan.journeys.JourneyEngine;
import com.quadavan.location.LocationFetcher;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;
import com.quadavan.ruleengine.BkJsEngine;
import com.quadavan.ruleengine.RuleEngine;
import com.quadavan.ruleengine.RuleEngineStore;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceIdProvider;
import com.quadavan.utils.FileUtils;
import com.quadavan.utils.NetworkUtils;
import com.quadavan.utils.UiUtils;
import com.squareup.duktape.Duktape;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager implements BKProperties, DatabaseCallback {

	/**
	 * Left package-private because EventsResponseCallback uses it to mark pushes synced with task
	 * id 4. It stays null if the constructor's try block fails.
	 */
	AnalyticsOperations dataOperations = null;
	/**
	 * appStatus is the last value parsed or set by resetSession, and onResult writes it later.
	 * Each retry flag allows one automatic re-request per authenticate call.
	 */
	private boolean appStatus, isFirstTimeRetry = true, isStatusRetry = true;
	private Bundle mInitialiseBundle;
	private RuleEngineStore mRuleEngine;
	/**
	 * Static, so there is at most one pending session timer and one page-view timer for the whole
	 * process, whichever instance started them.
	 */
	private static Timer pageViewTimer, sessionTimer;
	/**
	 * Both default to 1. A server value of 0 makes handleAuthResponse call resetSession.
	 */
	private int userIdState = 1;
	private int appUidState = 1;

	/**
	 * Exceptions are only logged, so a failed construction leaves dataOperations and mRuleEngine
	 * null for later calls.
	 */
	public AuthManager(Context context) {
		try {
			dataOperations = new AnalyticsOperations(context);
			mRuleEngine = new RuleEngineStore(context);
		} catch (Exception e) {
			BKUtilLogger.showErrorLog("bk_test", "Exception:", e);
		}
	}

	/**
	 * Starts the preferences chain with task id 3. It returns before anything is written, and the
	 * result arrives in onResult.
	 */
	private void saveAppStatus() {
		dataOperations.queryPreferences(3, this);
	}

	/**
	 * Branches on the status: 0 means a body arrived and is parsed, 4xx marks the account
	 * inactive, and 5xx is treated as active so local work goes on. Any other status continues
	 * only for online auth. Every early return that re-requests auth skips the final reset, so
	 * authInProgress stays set while the retry is in flight.
	 */
	private void handleAuthResponse(int status, final Object response, BKAuthCallback callback, boolean isOfflineAuth, final boolean isActive, Context context) {
		boolean isSynced = false;
		BKUtilLogger.showInfoLog("bk_test", "Auth response: " + response);
		BKSdk sdk = BKSdk.getInstance();
		if (status == 0) {
			try {
				// A non-JSON body raises JSONException, which resets the auth state and
				// re-requests auth if the first-time retry below is unused, else fails the auth.
				final JSONObject jsonObject = new JSONObject(response.toString());
				boolean isSessionExists = NetworkUtils.verifySessionHash(jsonObject);
				// Retry once when the response carries neither a valid session nor an event map
				if (!isSessionExists && !jsonObject.has("subEventName") && isFirstTimeRetry) {
					CoreLogger.debug("isFirstTimeRetry");
					isFirstTimeRetry = false;
					BKSdk.resetAuthState(context);
					requestAuth(context, callback, isOfflineAuth, isActive);
					return;
				}
				if (jsonObject.has("endPoints")) {
					JSONObject endpointObj = jsonObject.getJSONObject("endPoints");
					if (endpointObj != null) {
						String endPointApis;
						String endPointEvents;
						if (endpointObj.has("api")) {
							endPointApis = endpointObj.getString("api");
							// Only a non-blank URL that differs from the current one replaces the
							// base URL and is persisted. Resending the same URL leaves isSynced
							// false and causes no re-auth.
							if (endPointApis != null && !endPointApis.trim().equals("") && !endPointApis.equals(ApiEndpoints.apiBaseUrl)) {
								isSynced = true;
								ApiEndpoints.apiBaseUrl = endPointApis;
								AppPreferences.getInstance(context).putString("endPointApis", endPointApis);
							}
						}
						if (endpointObj.has("events")) {
							endPointEvents = endpointObj.getString("events");
							// A changed events URL is stored but, unlike the api URL, does not by
							// itself trigger another auth request.
							if (endPointEvents != null && !endPointEvents.trim().equals("") && !endPointEvents.equals(ApiEndpoints.eventsBaseUrl)) {
								ApiEndpoints.eventsBaseUrl = endPointEvents;
								AppPreferences.getInstance(context).putString("endPointEvents", endPointEvents);
							}
						}
						// A changed api endpoint requires authenticating again against it
						if (isSynced) {
							requestAuth(context, callback, isOfflineAuth, isActive);
							return;
						}
					}
				}
				// A response with no appStatus resets the auth state and asks again once; a
				// second one raises JSONException in getString below.
				if (!jsonObject.has("appStatus") && isStatusRetry) {
					isStatusRetry = false;
					BKSdk.resetAuthState(context);
					requestAuth(context, callback, isOfflineAuth, isActive);
					return;
				}
				// parseBoolean gives true only for "true" in any case, so a value such as "1" or
				// "yes" marks the app inactive.
				appStatus = Boolean.parseBoolean(jsonObject.getString("appStatus"));

				if (jsonObject.has("appuidState"))
					appUidState = JsonHelper.getIntValue(jsonObject, "appuidState");

				if (jsonObject.has("userIdState"))
					userIdState = JsonHelper.getIntValue(jsonObject, "userIdState");

				// saveAppStatus runs before the state is used, so the preferences row records
				// this response's appStatus, userIdState and appUidState. The write is
				// asynchronous and goes through onResult with task ids 3, then 1, then 2.
				saveAppStatus();
				// appActive is set before the branch, so it reflects this response on both the
				// active and inactive paths.
				sdk.appActive = appStatus;
				if (appStatus) {
					sdk.authInProgress = false;
					// optInt yields 0 when "data_opt" is missing.
					sdk.dataOpt = jsonObject.optInt("data_opt");
					QuadaVan.getBKInstance().setUserInfoBundle(new Bundle(), null);
					final JSONObject eventMap = jsonObject.optJSONObject("subEventName");
					if (eventMap != null) {
						storeEventMap(eventMap, context);
					}

					final JSONArray dismissActivities = jsonObject.optJSONArray("dismissActivities");
					ArrayList<Integer> dismissIds = new ArrayList<Integer>();
					if (dismissActivities != null) {
						for (int i = 0; i < dismissActivities.length(); i++) {
							dismissIds.add((Integer) dismissActivities.get(i));
						}
					}

					// An empty or missing array deletes the saved file, so ids from an earlier
					// response do not carry over.
					if (dismissActivities != null && dismissActivities.length() > 0) {
						FileUtils.saveIntegerList(context, "DismissActivities", dismissIds);
					} else {
						FileUtils.deleteFile(context, "DismissActivities");
					}

					// optString returns "" for a missing key, so gdprTime stays -1 when the server
					// sends no update time. It also stays -1 when parsing throws.
					boolean isGDPREmpty = TextUtils.isEmpty(jsonObject.optString("gdprUpdateTime"));
					long gdprTime = -1;
					if (!isGDPREmpty) {
						try {
							gdprTime = JsonHelper.getLongValue(jsonObject, "gdprUpdateTime");
						} catch (Exception e) {
							BKUtilLogger.showErrorLog("bk_test", "Exception in gdpr time : ", e);
						}
					}

					sdk.saveAuthState(context, sdk.appUid, appUidState, 1, gdprTime);

					SessionTasks sessionTasks = new SessionTasks(context);
					sessionTasks.syncState();
					// With userIdState 0, resetSession runs with status false and drops the
					// stores, and the caller gets no auth result on this path. With appUidState 0
					// the stores are dropped but status stays true, and success is then reported
					// and dispatch runs.
					if (userIdState == 0) {
						resetSession(context, false, false, true);
					} else {
						if (appUidState == 0) {
							resetSession(context, true, false, true);
						}
						notifyAuthResult(callback, true, null);
						dispatchAndPerformAuthActions(context);
					}
				} else {
					notifyAuthResult(callback, false, "Account is inactive");
				}
			} catch (JSONException e) {
				BKUtilLogger.showErrorLog("bk_test", "Exception", e);
				if (isFirstTimeRetry) {
					isFirstTimeRetry = false;
					BKSdk.resetAuthState(context);
					requestAuth(context, callback, isOfflineAuth, isActive);
					return;
				}
				BKSdk.onAuthFailed(context);
				notifyAuthResult(callback, false, "Authentication failed");
			}
		} else if (status >= 400 && status < 500) {
			appStatus = false;
			saveAppStatus();
			sdk.appActive = appStatus;
			BKSdk.onAuthFailed(context);
			notifyAuthResult(callback, false, "Account is inactive");
		} else if (status >= 500 && status < 600) {
			sdk.appActive = true;
			dispatchAndPerformAuthActions(context);
		} else {
			// For statuses outside 0 and 400–599, an online auth still starts local work, while an
			// offline auth only records the failure.
			if (!isOfflineAuth) {
				sdk.appActive = true;
				dispatchAndPerformAuthActions(context);
			}
			BKSdk.onAuthFailed(context);
		}
		// Reached on every path that does not return early, including after an inactive result.
		sdk.authInProgress = false;
	}

	/**
	 * requestState is set to 1 before building the request. If buildAuthRequest throws
	 * JSONException, nothing is sent and authInProgress is not cleared here.
	 */
	private void requestAuth(final Context context, final BKAuthCallback callback, final boolean isOfflineAuth, final boolean isActive) {
		try {
	        BKSdk.getInstance().requestState = 1;
			String apiString = new ApiRequestBuilder(context).buildAuthRequest();

			NetworkManager.sendRequest(apiString, new ResponseListener() {
				@Override
				public void onResponse(int requestType, String url, int status, Object response, String tag) {
					BKUtilLogger.showErrorLog("bk_test", "response type::::" + status + " reponse object:::" + response);
					// Only requestType 9001 is forwarded, with the status code
					// that handleAuthResponse dispatches on. Other response types are dropped and
					// authInProgress stays as it is.
					if (requestType == ApiRequestBuilder.AUTH) {
						handleAuthResponse(status, response, callback, isOfflineAuth, isActive, context);
					}

				}

			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a non-null context and a foreground app, otherwise nothing is scheduled. The earlier
	 * timer of the same kind is cancelled and a new Timer is built, because a cancelled Timer
	 * cannot schedule again. timerPeriod is a one-shot delay in milliseconds.
	 */
	public static void startInitialiseTimer(final Context context, Integer timerPeriod, final boolean isSession) {
		if (context == null) {
			BKUtilLogger.showErrorLog("bk_test", " context is null bk session initialise timer ");
			return;
		}
		if (!CoreUtils.isAppInForeground(context)) {
			BKUtilLogger.showErrorLog("bk_test", " app is not in foreground startInitialiseTimer dispatched");
			return;
		}
		stopInitialiseTimer(isSession);
		if (isSession) {
			sessionTimer = new Timer();
			sessionTimer.schedule(new PageViewTimerTask(context, isSession), timerPeriod);
		} else {
			pageViewTimer = new Timer();
			pageViewTimer.schedule(new PageViewTimerTask(context, isSession), timerPeriod);
		}
	}

	/**
	 * Runs once on the Timer's own thread and reports either a session event or a page view to the
	 * current rule engine.
	 */
	private static class PageViewTimerTask extends TimerTask {
		private Context context;
		private boolean isSession;

		public PageViewTimerTask(Context context, boolean isSession) {
			this.context = context;
			this.isSession = isSession;
		}

		@Override
		public void run() {

			BKSdk sdk = BKSdk.getInstance();
			if (isSession) {
				// The argument is the whole seconds elapsed since bkInitialiseTime.
				sdk.ruleEngine.createSessionEvent(getSecondsSinceInitialise(context));
			} else {
				long now = System.currentTimeMillis();
				// bkPageViewTime is compared with now/1000, so it holds seconds. For example, now
				// = 1,000,000 ms gives 1000 s; with a stored 940 the page view lasts 60 s.
				long pageViewSeconds = now / 1000 - AppPreferences.getInstance(context).getLong("bkPageViewTime", 0L);
				sdk.ruleEngine.sendPageView(sdk.pageName, pageViewSeconds);
			}

		}
	}

	/**
	 * When notifications are disabled, nothing is uploaded and only the work scheduler is created.
	 * Otherwise the status array is posted and the reply goes to EventsResponseCallback, which
	 * holds this manager for onResult task 4.
	 */
	private void sendPendingEvents(Context context, JSONArray arrEvents, AnalyticsOperations dataOperations, boolean isRequired) {
		if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
			QuadaVan.getBKInstance().createWorkScheduler();
			return;
		}
		String apiString = new ApiRequestBuilder(context).buildPushStatusRequest(context, arrEvents.toString(), isRequired);
		NetworkManager.sendRequest(apiString, new EventsResponseCallback(this, arrEvents, dataOperations, context));
	}

	/**
	 * An explicit callback takes precedence. The global QuadaVan callback is used only when that
	 * one is null, and with neither set the result is dropped.
	 */
	private void notifyAuthResult(BKAuthCallback callback, boolean status, String message) {
		BKAuthCallback bkAuthCallback = QuadaVan.getBKInstance().getQuadaVanCallback();
		if (status) {
			if (callback != null) {
				callback.onAuthenticationSuccess();
			} else if (bkAuthCallback != null) {
				bkAuthCallback.onAuthenticationSuccess();
			}
		} else {
			if (callback != null) {
				callback.onAuthenticationError(message);
			} else if (bkAuthCallback != null) {
				bkAuthCallback.onAuthenticationError(message);
			}
		}
	}

	/**
	 * The window is 5 days = 432,000,000 ms, which still fits in int before widening. For example,
	 * a current time of 1,000,000,000,000 gives a cutoff of 999,568,000,000, and rows updated at
	 * or before it are deleted by message id.
	 */
	private void deleteExpiredPushMessages(ArrayList<ContentValues> mData) {
		long time = DeviceIdProvider.getCurrentTime();
		long EXPIRY_DURATION = 5 * 24 * 60 * 60 * 1000;
		long deviceTime = time - EXPIRY_DURATION;

		for (ContentValues data : mData) {
			if (data.getAsLong("pushUpdatedTime") <= deviceTime) {
				String messageIds = (data.get("messageIds")).toString();
				dataOperations.deletePushByMessageId(messageIds, -1, this);
			}
		}
	}

	/**
	 * Drops all seven tables first, then hands each table's CREATE TABLE IF NOT EXISTS statement
	 * to removeRows in the same order. Inbox therefore comes before Activities, and Activities
	 * before ActivityTags, whose foreign keys reference them.
	 */
	public void createDatabaseTables(Context context) {
		UserInfoOperations dataOperations = new UserInfoOperations(context);
		// The composite key (MessageID, appuid) is what Activities references. Deleting an Inbox
		// row cascades to its activities and then to their tags.
		String createInboxTable = "CREATE TABLE IF NOT EXISTS " + "Inbox" + "(MessageID TEXT , MsgStatus TEXT , Title TEXT , Date TEXT , JeID TEXT , InsertedDate TEXT , appuid TEXT , PRIMARY KEY (MessageID, appuid))";
		String createActivitiesTable = "CREATE TABLE IF NOT EXISTS " + "Activities" + "(ActSLNo PRIMARY KEY , ActID TEXT , Date TEXT , ActType TEXT , ActStatus TEXT , MessageID TEXT , JeID TEXT , CampaignID TEXT , ActivityData TEXT , CurrentSession INT , RepeatCount INT , SkipCount INT , ConsiderSkip INT , ActName TEXT , vInboxFlag INT , ruleId TEXT , allUsers INT , appuid TEXT , journeyId TEXT , triviaId TEXT ,  FOREIGN KEY (MessageID, appuid) " + "REFERENCES Inbox(MessageID, appuid) " + "ON DELETE CASCADE )";
		String createActivityTagsTable = "CREATE TABLE IF NOT EXISTS " + "ActivityTags" + "(TagSLNo PRIMARY KEY , ActSLNo TEXT , ActID TEXT , ActTag TEXT ,  FOREIGN KEY (ActSLNo) REFERENCES " + "Activities" + "(ActSLNo) ON DELETE CASCADE )";
		String createUserInfo = "CREATE TABLE IF NOT EXISTS " + "UserInfo" + "(fieldDataType INT , fieldType INT , fieldKey TEXT , fieldValue TEXT , updatedTime INTEGER , appuid TEXT , serverUploadTime INTEGER )";
		String createBadgesTable = "CREATE TABLE IF NOT EXISTS " + "Badges" + "(badgeId PRIMARY KEY , badgeDesc TEXT , badgeImage TEXT , name TEXT , title TEXT , badgeImageName TEXT , tags TEXT , status INT , achievedTime INT , campaignName TEXT )";
		String createRuleEngineTable = "CREATE TABLE IF NOT EXISTS " + "BKRuleEngine" + "(aggDef TEXT , aggMap TEXT , aggValues TEXT , rules TEXT , userId TEXT )";
		String createAnalyticsTable = "CREATE TABLE IF NOT EXISTS " + "Analytics" + "(SessionID TEXT , EventID TEXT , EventType TEXT , EventSubType TEXT , String TEXT , StartTime TEXT , EndTime TEXT , Location TEXT , State INT , EventName TEXT )";

		dataOperations.dropTable("Inbox", 0, null);
		dataOperations.dropTable("Activities", 0, null);
		dataOperations.dropTable("ActivityTags", 0, null);
		dataOperations.dropTable("UserInfo", 0, null);
		dataOperations.dropTable("Badges", 0, null);
		dataOperations.dropTable("BKRuleEngine", 0, null);
		dataOperations.dropTable("Analytics", 0, null);
		dataOperations.removeRows(createInboxTable, 0, null);
		dataOperations.removeRows(createActivitiesTable, 0, null);
		dataOperations.removeRows(createActivityTagsTable, 0, null);
		dataOperations.removeRows(createUserInfo, 0, null);
		dataOperations.removeRows(createBadgesTable, 0, null);
		dataOperations.removeRows(createRuleEngineTable, 0, null);
		dataOperations.removeRows(createAnalyticsTable, 0, null);
	}

	@Override
	public void onResult(ArrayList<ContentValues> result, byte errorType, int taskId) {
		// The task ids form a chain: 3 is the query from saveAppStatus, 1 follows
		// clearPreferences, and 2 is the final insert, which is ignored here. Task ids 1 and 3
		// read mInitialiseBundle, so authenticate must have set it first.
		switch (taskId) {
			case 1:
				// appStatus is stored as the string "true" or "false". The insert's task id 2 ends
				// the chain.
				dataOperations.insertPreferences(mInitialiseBundle.getString("bkApplicationID"),
												 mInitialiseBundle.getString("bkApplicationOwnerID"),
												 "" + (appStatus), userIdState, appUidState, 2, this);
				break;
			case 3:
				// An existing row is cleared before inserting, and the insert follows in case 1.
				// With no row, the insert runs at once.
				if (result != null && result.size() > 0) {
					dataOperations.clearPreferences(1, this);
				} else {
					dataOperations.insertPreferences(mInitialiseBundle.getString("bkApplicationID"),
													 mInitialiseBundle.getString("bkApplicationOwnerID"),
													 "" + (appStatus), userIdState, appUidState, 2, this);
				}
				break;
			// Task 4 results come from markPushSynced calls made by EventsResponseCallback. The
			// rows it returns are checked for expiry.
			case 4:
				if (result != null && result.size() > 0) {
					deleteExpiredPushMessages(result);
				}
				break;
		}
	}

	/**
	 * Blank values are skipped. For example, {"a":"x","b":""} stores one row with eventName a and
	 * eventSubType x. EventMap is cleared before the replace, so names absent from the new map
	 * disappear.
	 */
	private void storeEventMap(JSONObject eventMap, Context context) {
		Iterator<String> iterator = eventMap.keys();
		ArrayList<ContentValues> eventList = new ArrayList<ContentValues>();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = eventMap.optString(key);
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			ContentValues contentValues = new ContentValues();
			contentValues.put("eventName", key);
			contentValues.put("eventSubType", value);
			eventList.add(contentValues);
		}

		AnalyticsOperations dataOperations = new AnalyticsOperations(context);
		dataOperations.clearTable("EventMap");
		dataOperations.replaceEventMap(eventList);
	}

	/**
	 * Cancels without nulling the field. startInitialiseTimer then replaces it with a new Timer.
	 */
	public static void stopInitialiseTimer(boolean isSessionTimer) {
		if (isSessionTimer) {
			if (sessionTimer != null) {
				sessionTimer.cancel();
				BKUtilLogger.showErrorLog("bk_test", "stopsession InitialiseTimer called");
			}
		} else {
			if (pageViewTimer != null) {
				pageViewTimer.cancel();
				BKUtilLogger.showErrorLog("bk_test", "stop pageview InitialiseTimer called");
			}
		}

	}

	/**
	 * A fetch starts only when bkFetchLocation is on and Fetch_Location is not yet set.
	 */
	private void fetchLocationIfRequired(Context context) {
		boolean fetchLocation = AppPreferences.getInstance(context).getBoolean("bkFetchLocation", false);
		if (fetchLocation) {
			boolean isLocationFetched = AppPreferences.getInstance(context).getBoolean("Fetch_Location", false);
			if (!isLocationFetched) {
				new LocationFetcher(context);
			} else {
				BKUtilLogger.showInfoLog("bk_test", " Already location fetched");
			}
		}
	}

	/**
	 * With no usable network, success is reported only when both isOfflineAuth and isActive are
	 * true. No request is made, so appStatus and the preferences row stay unchanged.
	 */
	public void authenticate(Context context, Bundle initialiseBundle, boolean isActive, BKAuthCallback callback, boolean isOfflineAuth) {

		this.mInitialiseBundle = initialiseBundle;
		// Re-enables the single automatic retries for each authenticate call.
		isFirstTimeRetry = true;
		isStatusRetry = true;
		if (NetworkUtils.canUseNetwork(context)) {

			requestAuth(context, callback, isOfflineAuth, isActive);
		} else {
			if (isOfflineAuth && isActive) {
				notifyAuthResult(callback, true, null);
				BKUtilLogger.showInfoLog("bk", "Account is active validated using offline");
			} else {
				notifyAuthResult(callback, false, "Account is inactive");
				BKUtilLogger.showInfoLog("bk", "Account is inactive");
			}
			BKSdk sdk = BKSdk.getInstance();
			sdk.authInProgress = false;
		}
	}

	private void startDispatch(Context context) {
		dispatchAndPerformAuthActions(context);
	}

	/**
	 * Two separate Duktape contexts are created: one goes to the rule engine's init, the other to
	 * the journey engine. readAsset returns null if rules_wrapper.js cannot be read. Location
	 * errors are swallowed so the device id upload, data sync, ApiRequest (network only) and crash
	 * handler setup still run.
	 */
	private void performAuthActions(Context context) {
		BKUtilLogger.showInfoLog("bk_test", " perform auth actions directly ");
		SessionTasks sessionTasks = new SessionTasks(context);
		sessionTasks.syncState();
		JsEngineImpl impl = new JsEngineImpl(mRuleEngine, context);
		final Duktape duktape = Duktape.create();
		BKSdk.getInstance().ruleEngine = new RuleEngine(impl, impl);
		BKSdk.getInstance().ruleEngine.init(context, readAsset(context, "rules_wrapper.js"), Duktape.create());
		BKSdk.getInstance().journeyEngine = new JourneyEngine(duktape);
		InboxManager.createInstance(context).init(context, new EmptyInboxListener(), false, new JourneyRulesLoader(context));

		sendLocalPushStatuses(context, false);

		try {
			fetchLocationIfRequired(context);
		} catch (Exception ignored) {
		}

		uploadDeviceId(context);
		sessionTasks = new SessionTasks(context);
		sessionTasks.syncPendingData();
		sessionTasks = new SessionTasks(context);
		sessionTasks.scheduleSync();

		if (NetworkUtils.canUseNetwork(context)) {
			ApiRequest apiRequest = new ApiRequest(context);
			apiRequest.send();
		}

		setupCrashHandler(context);
		BKUtilLogger.showInfoLog("bk_test", " perform auth actions directly --");
	}

	/**
	 * performAuthActions runs straight after dispatchNow is called, without waiting for
	 * onDispatchComplete.
	 */
	private void dispatchAndPerformAuthActions(Context context) {
		BKSdk sdk = BKSdk.getInstance();
		sdk.dispatchInProgress = false;
		sdk.dispatchScheduled = false;
		QuadaVan.getBKInstance().dispatchNow(context, false, new BKDispatchCallback() {
			@Override
			public void onDispatchComplete(boolean isSuccess) {
				BKUtilLogger.showInfoLog("bk_test", "dispatchNow is complete");
			}
		});
		AnalyticsManager.getInstance(context).startDispatchTimer();
		performAuthActions(context);
	}

	/**
	 * Sends ANDROID_ID as the "androidid" user-info field. The upload result is ignored.
	 */
	private void uploadDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		BKUtilLogger.showDebugLog("bk_test", "deviceId:" + deviceId);
		Bundle bundle = new Bundle();
		bundle.putString("androidid", deviceId);
		QuadaVan mQuadaVan = QuadaVan.getBKInstance();
		if (mQuadaVan != null) {
			mQuadaVan.setUserInfoBundle(bundle, new BKUserInfoCallback() {
				@Override
				public void onUserInfoUploaded(boolean success) {
				}
			});
		}
	}

	/**
	 * Each unsynced push becomes an object such as {"isLocal":1,"messageId":"m1"}. A row that
	 * fails to convert is skipped. sendPendingEvents is called even with no rows, so an empty
	 * array can be posted.
	 */
	public void sendLocalPushStatuses(final Context context, final boolean isRequired) {
		final AnalyticsOperations dataOperations = new AnalyticsOperations(context);
		dataOperations.queryUnsyncedPushes(-1, new DatabaseCallback() {
			@Override
			public void onResult(ArrayList<ContentValues> result, byte status, int token) {
				JSONArray arrEvents = new JSONArray();
				if (result != null && !result.isEmpty()) {
					for (ContentValues localPush : result) {
						try {
							JSONObject object = new JSONObject();
							object.put("isLocal", localPush.getAsInteger("pushIsLocal"));
							object.put("messageId", (localPush.get("messageIds")).toString());
							arrEvents.put(object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				sendPendingEvents(context, arrEvents, dataOperations, isRequired);
			}
		});
	}

	/**
	 * appUid is read before createDatabaseTables and written back to the SDK and to bkAppUid
	 * afterwards, so it outlives the dropped stores. The appuid upload callback runs whatever
	 * isSuccess is, then either dispatches with full auth actions or only syncs state.
	 */
	public void resetSession(final Context context, boolean status, final boolean isDispatchRequired, boolean isRuleEngineDrop) {
		SessionTasks sessionTasks = new SessionTasks(context);
		sessionTasks.syncState();
		final String appUid = BKSdk.getInstance().appUid;
		appStatus = status;
		saveAppStatus();
		BKSdk sdk = BKSdk.getInstance();
		sdk.appActive = appStatus;

		if (isRuleEngineDrop) {
			createDatabaseTables(context);
			sdk.appUid = appUid;
			AppPreferences.getInstance(context).putString("bkAppUid", BKSdk.getInstance().appUid);
		}
		BKSdk.getInstance().requestState = 1;
		Bundle bundle = new Bundle();
		bundle.putString("appuid", appUid);
		QuadaVan.getBKInstance().setUserInfoBundle(bundle, new BKUserInfoCallback() {
			@Override
			public void onUserInfoUploaded(boolean isSuccess) {
				CoreLogger.info("onUserInfoUploaded after deleting stores appuid : " + appUid);
				if (isDispatchRequired) {
					startDispatch(context);
				} else {
					SessionTasks sessionTasks = new SessionTasks(context);
					sessionTasks.syncState();
				}
			}
		});
	}

    /**
     * bkExceptionHandler defaults to true, so the crash analyser is installed unless that
     * preference is explicitly false.
     */
    protected void setupCrashHandler(Context context) {
		boolean showOSErrors = AppPreferences.getInstance(context).getBoolean("bkExceptionHandler", true);
		if (showOSErrors) {
			BKCrashAnalyser.install(context);
		}
	}

    /**
     * Receives logs and actions from the JS rule engine. The context is held through a
     * WeakReference, so the engine does not keep it reachable, and actions are dropped once it is
     * cleared.
     */
    private static final class JsEngineImpl implements BkJsEngine.EngineLogger, BkJsEngine.BkRuleEngineListener {

        private final RuleEngineStore mRuleEngine;

        private final WeakReference<Context> mContext;

        public JsEngineImpl(RuleEngineStore ruleEngine, Context context) {
            this.mRuleEngine = ruleEngine;
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void log(String msg) {
            BKUtilLogger.showInfoLog("bk_test", "bk jsengine:" + msg);
        }

        /**
         * The JS side sends the string "undefined" for absent values. pushTime is in seconds. For
         * example, pushTime "30" with pName "undefined" starts a 30,000 ms session timer, while a
         * real page name starts a page-view timer.
         */
        @Override
        public void onActionReceived(
                final String badgeId, final String subEventName, final String actVal, final String pushTitle, final String pushTime, final String pName) {
            final Context context = mContext.get();
            if (context == null) {
                BKUtilLogger.showInfoLog("bk_test", "context invalid in rule engine impl");
                return;
            }

            try {
                if (!pName.equals("undefined")) {
                    BKSdk.getInstance().pageName = pName;
                }
                if (!pushTime.equals("undefined")) {
                    try {
                        int delay = Integer.parseInt(pushTime) * 1000;
                        if (delay > 0) {
                            startInitialiseTimer(context, delay, pName.equals("undefined"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            final QuadaVan quadaVan = QuadaVan.getBKInstance();
            // In the background the action value is shown as a push notification instead of an activity
            if (!CoreUtils.isAppInForeground(context) && !actVal.equals("undefined")) {
                try {
                    JSONObject pushPayload = new JSONObject(actVal);
                    Bundle extras = new Bundle();

                    // Every value is copied as a string, so nested objects arrive as their JSON
                    // text. The early return below also skips marking the badge read.
                    Iterator<String> keys = pushPayload.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = pushPayload.optString(key);
                        extras.putString(key, value);
                    }

                    quadaVan.buildEnhancedPushNotification(context, extras, false);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only the first matching row is used: its ActID and CampaignID are concatenated into
            // the id passed to getActivity. An empty result shows nothing.
            mRuleEngine.queryActivities(badgeId,
                                        BKSdk.getInstance().appUid,
                                        -1,
                                        new DatabaseCallback() {
                                            @Override
                                            public void onResult(ArrayList<ContentValues> actObjects, byte status, int token) {
                                                if (null != actObjects && actObjects.size() != 0) {
                                                    String
                                                            dbID =
                                                            UiUtils.concatStrings(actObjects.get(0).getAsString("ActID"),
                                                                                  actObjects.get(0).getAsString("CampaignID"));
                                                    BKSdk.getInstance().activeBadgeId = badgeId;
                                                    quadaVan.getActivity(dbID,
                                                                             quadaVan.getQuadaVanCallback() == null
                                                                                     ? new EmptyActivityCallback()
                                                                                     : null);
                                                }
                                            }
                                        });
            // Called right after the query is started, without waiting for its result.
            mRuleEngine.markBadgeActivityRead(badgeId, BKSdk.getInstance().appUid);
        }

        @Override
        public void onAggregatesUpdate(String aggMap) {
            // Saved with token -1 and no callback, so the outcome of the write is not observed.
            mRuleEngine.saveAggregateMap(aggMap, -1, null);
        }

        /**
         * No-op callback passed to getActivity when no global QuadaVan callback is set.
         */
        private static class EmptyActivityCallback implements BKActivityCallback {
            @Override
            public void quadaVanActivityPerformedActionWithParams(BKActivityTypes activityType, Map<String, Object> activityParams) {
            }

            @Override
            public void onActivityCreated(BKActivityTypes activityType) {
            }

            @Override
            public void onActivityDestroyed(BKActivityTypes activityType, HashMap<String, Object> bkParams) {
            }

            @Override
            public void onActivityError(int code) {
            }
        }
    }

	/**
	 * Returns null when the asset cannot be opened or read.
	 */
	private static String readAsset(Context context, String name) {
		try {
			return StreamUtils.readStream(context.getAssets().open(name));
		} catch (IOException e) {
			BKUtilLogger.showErrorLog("bk_test", "Exception:", e);
			return null;
		}
	}

	/**
	 * bkInitialiseTime is in milliseconds. For example, a stored 1,000,000 and a current time of
	 * 1,090,000 give 90. With no context or no stored value, the result is seconds since the
	 * epoch.
	 */
	public static long getSecondsSinceInitialise(Context context) {
		long tm_ms = 0;
		if (context != null) {
			AppPreferences pref = AppPreferences.getInstance(context);
			tm_ms = pref.getLong("bkInitialiseTime", 0L);
		}
		return ((System.currentTimeMillis() - tm_ms) / 1000);
	}

	/**
	 * No-op listener used when the inbox is initialised during auth actions.
	 */
	public static class EmptyInboxListener implements InboxListener {
		@Override
		public void onError(String message) {
		}

		@Override
		public void onInboxLoaded(boolean result, ArrayList<InboxMessage> inboxItems, ArrayList<String> remainingTabs, HashMap<String, ArrayList<InboxMessage>> inboxForTabs) {
		}
	}
}
