/*
 * Holds the SDK's shared state in one lazily created instance and runs start-up. initialise stores
 * the launch options, loads saved ids and endpoints, resets launch state, starts analytics and
 * queries the app status, whose result arrives in onAppStatusResult and starts authentication.
 * Most fields are public and mutable, read and written by other SDK classes. Static helpers record
 * events through AnalyticsManager and read or clear stored values.
 */
package com.quadavan;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadavan.activity.ads.BKBannerPagerView;
import com.quadavan.activity.ads.pojos.ActivityViewInfo;
import com.quadavan.activitymanager.ActivityManager;
import com.quadavan.analytics.AnalyticsManager;
import com.quadavan.apirequests.ApiEndpoints;
import com.quadavan.callback.BKActivityCallback;
import com.quadavan.callback.BKAuthCallback;
import com.quadavan.journeys.JourneyEngine;
import com.quadavan.journeys.JourneyFilterEngine;
import com.quadavan.ruleengine.RuleEngine;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The SDK's single instance: runs the start-up steps of BKBaseInitializer and holds the state that
 * the rest of the SDK shares.
 */
public final class BKSdk extends BKBaseInitializer {

    private static BKSdk instance;

    /**
     * Static, so code holding no instance, such as the example runner, can poll it and reset it
     * before each repeated launch.
     */
    public static boolean inboxLoaded;

    public boolean appActive;
    public boolean authInProgress;
    public int requestState;
    public int dataOpt;
    public String appUid;
    public int appUidType;
    public String appId;
    public String userId;
    public boolean newUserIdCreated;
    public static boolean debugLogEnabled;
    public String eventType;
    public final List<String> sessionEvents = new ArrayList<>();
    public String appVersionName;
    public String appVersionCode;
    public int trackingMode;
    public volatile boolean dispatchInProgress;
    public boolean dispatchScheduled;
    public volatile boolean dispatchAllInProgress;

    public RuleEngine ruleEngine;
    public JourneyEngine journeyEngine;
    public final JourneyFilterEngine filterEngine = new JourneyFilterEngine();
    public String pageName;
    public String activeBadgeId;
    public String surveyRules;

    /** The callback of the latest QuadaVan.getActivity request. */
    public BKActivityCallback activityCallback;
    public BKUIPrefComponents uiPreferences;

    /**
     * Insertion-ordered, so finishInitialization takes badges in the order the set was built.
     */
    public Set<String> pendingBadges = new LinkedHashSet<>();
    public final Set<String> selectedActivities = new HashSet<>();
    public final Set<String> shownActivityKeys = new HashSet<>();
    public final Set<String> badgeKeys = new HashSet<>();
    public final List<String> activityQueue = new ArrayList<>();
    public final List<String> activityCache = new ArrayList<>();
    public final List<String> pendingActivities = new ArrayList<>();
    public final Map<String, BKBannerPagerView> bannerViews = new HashMap<>();
    public final List<ActivityViewInfo> activityViews = new ArrayList<>();

    public boolean activityOpen;
    public boolean isActivityShowing;
    public boolean isActivityRunning;
    public boolean isScreenTipShowing;
    public boolean isBadgeUpdating;
    public String currentImageUrl;
    public String defaultPlacementId;
    public String lastTag;
    public boolean fromPushNotification;
    public boolean pendingInboxOpen;
    public String requiredCampaignId;
    public boolean campaignDetailsPending;
    public String localeCode;

    private AuthManager authManager;

    private BKSdk() {
    }

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized BKSdk getInstance() {
        if (instance == null) {
            instance = new BKSdk();
        }
        return instance;
    }

    public static Context getContext() {
        return getInstance().appContext;
    }

    /**
     * Starts the SDK: the steps of BKBaseInitializer in order, then the stored app status, which
     * leads to onAppStatusResult and the authentication.
     */
    void initialise(Context context, Bundle options, BKAuthCallback callback) {
        // The context is attached first because every later step reads appContext.
        attachContext(context);
        if (!hasRequiredIds(options)) {
            BKUtilLogger.showErrorLog("bk_test", "bkApplicationID and bkApplicationOwnerID are required");
            // With no callback passed in, the error goes to the app's global QuadaVan callback; if
            // there is none, it is only logged. In either case nothing is saved or started.
            if (callback == null) {
                callback = QuadaVan.getBKInstance().getQuadaVanCallback();
            }
            if (callback != null) {
                callback.onAuthenticationError("bkApplicationID and bkApplicationOwnerID are required");
            }
            return;
        }
        // Order matters: loadState sets appId and the endpoints before analytics starts and the
        // status query runs. authInProgress is raised before that query, so it is already set when
        // onAppStatusResult begins authentication.
        saveLaunchOptions(options, appContext);
        loadState(options);
        resetLaunchState();
        initAnalyticsEngine(options);
        authInProgress = true;
        queryAppStatus(options, callback);
    }

    private void loadState(Bundle options) {
        AppPreferences prefs = AppPreferences.getInstance(appContext);
        appId = options.getString("bkApplicationID");
        // User_Id defaults to an empty string.
        userId = prefs.getString("User_Id", "");
        // Nothing hands out another per-user id, so the user id stands in until one is stored.
        appUid = prefs.getString("bkAppUid", userId);
        // An empty stored bkAppUid is replaced too. With no bkAppUid and User_Id u1, appUid is u1
        // and its type 1; with both empty, appUid is empty and its type 0.
        if (TextUtils.isEmpty(appUid)) {
            appUid = userId;
        }
        appUidType = TextUtils.isEmpty(appUid) ? 0 : 1;
        // Without a stored flag, the current static value is kept.
        debugLogEnabled = prefs.getBoolean("bkDebugLogger", debugLogEnabled);
        pendingBadges = new LinkedHashSet<>(prefs.getStringSetOrEmpty("PendingBadges"));
        String apis = prefs.getString("endPointApis", "");
        String events = prefs.getString("endPointEvents", "");
        // Empty stored endpoints leave ApiEndpoints' base URLs as they were; the example host
        // stores its backend URL in both.
        if (!TextUtils.isEmpty(apis)) {
            ApiEndpoints.apiBaseUrl = apis;
        }
        if (!TextUtils.isEmpty(events)) {
            ApiEndpoints.eventsBaseUrl = events;
        }
        // A new ActivityManager is made on each start.
        activityManager = new ActivityManager(appContext);
    }

    @Override
    protected void onAppStatusResult(boolean enableStatusSaved, boolean idsMatched, boolean appEnabled, Bundle launchBundle, BKAuthCallback authCallback) {
        authManager = new AuthManager(appContext);
        // Authentication is told the app is enabled only when a saved status exists, the ids match
        // and the app is enabled; the last argument drops the enabled check. Saved and matched but
        // disabled gives false, true.
        authManager.authenticate(appContext, launchBundle, enableStatusSaved && idsMatched && appEnabled, authCallback,
                enableStatusSaved && idsMatched);
    }

    public static void resetAuthState(Context context) {
        BKSdk sdk = getInstance();
        sdk.requestState = 0;
        sdk.authInProgress = true;
    }

    public static void onAuthFailed(Context context) {
        BKSdk sdk = getInstance();
        sdk.requestState = 0;
        // The stored auth status is zeroed along with requestState.
        AppPreferences.getInstance(context).putLong("bkAuthStatus", 0);
        BKUtilLogger.showErrorLog("bk_test", "authentication failed");
    }

    /** After the inbox has loaded: the first badge left pending by an earlier run is requested. */
    public static void finishInitialization() {
        BKSdk sdk = getInstance();
        BKUtilLogger.showInfoLog("bk_test", "initialization finished");
        // At most one pending badge is handled per call, and none while an activity is open. The
        // badge is removed and the rest of the set stored before the request, so the stored set
        // already lacks it. The request uses the callback of the latest getActivity call, which
        // may be null.
        if (!sdk.pendingBadges.isEmpty() && !sdk.activityOpen) {
            String key = sdk.pendingBadges.iterator().next();
            sdk.pendingBadges.remove(key);
            AppPreferences.getInstance(sdk.appContext).putStringSet("PendingBadges", new HashSet<>(sdk.pendingBadges));
            QuadaVan.getBKInstance().getActivity(key, sdk.activityCallback);
        }
    }

    public void saveAuthState(Context context, String appUid, int appUidState, int status, long gdprTime) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // An empty uid does not overwrite the stored one, and a gdprTime of -1 leaves the stored
        // time untouched.
        if (!TextUtils.isEmpty(appUid)) {
            prefs.putString("bkAppUid", appUid);
        }
        prefs.putLong("bkAuthStatus", status);
        prefs.putLong("bkAppUidState", appUidState);
        if (gdprTime != -1) {
            prefs.putLong("bkGdprUpdateTime", gdprTime);
        }
    }

    public void registerApp(Context context, String appUid, int eventType, int status, String deviceId) {
        this.appUid = appUid;
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.putString("bkAppUid", appUid);
        // Keeps one registration status per event type, under keys such as bkRegistered2.
        prefs.putLong("bkRegistered" + eventType, status);
        BKUtilLogger.showInfoLog("bk_test", "registered " + appUid + " for " + eventType + " on " + deviceId);
    }

    /** Install (105) and launch (106) events for the live rules. */
    public void trackEvent(int subType) {
        // Without a rule engine, the event is dropped.
        if (ruleEngine != null) {
            ruleEngine.sendAppSessionEvent(subType);
        }
    }

    /** Records an event; returns 0, or -1 when no session is running. */
    public static int trackEvent(BKEventType eventType, int subType, HashMap<String, Object> data, boolean isOpen) {
        // Gives -1 when startEvent returns null, as it does when the SDK is not initialised, or an
        // empty id.
        return TextUtils.isEmpty(startEvent(eventType, subType, data, isOpen)) ? -1 : 0;
    }

    /**
     * Records an event and returns its id for QuadaVan.closeEvent; with isActivityId the event
     * stays open until then, otherwise it ends at once.
     */
    public static String startEvent(BKEventType eventType, int subType, HashMap<String, Object> data, boolean isActivityId) {
        BKSdk sdk = getInstance();
        // Returns null rather than recording when checkInitialised fails.
        if (!sdk.checkInitialised()) {
            return null;
        }
        return AnalyticsManager.getInstance(sdk.appContext).trackEvent(null, eventType, subType, eventParams(data), isActivityId);
    }

    static Object[] eventParams(HashMap<String, Object> data) {
        // Always a one-element array: null data gives {null}, and otherwise the map becomes a
        // JSONObject.
        return new Object[]{data == null ? null : new JSONObject(data)};
    }

    public static String getStoredValue(String key) {
        // Gives null when the key is absent.
        return AppPreferences.getInstance(getContext()).getString(key, null);
    }

    public static void removeStoredValue(String key) {
        // Writes null under the key rather than deleting it.
        AppPreferences.getInstance(getContext()).putString(key, null);
    }
}
