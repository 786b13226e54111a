/*
 * Singleton that records analytics events in the local database and drives their periodic
 * dispatch. Starting a session stores a fresh session id, records a session-started event and a
 * closed session-completed event, and keeps that end event's id. A fixed-rate timer asks the
 * database to update that end event's time. The 5006 result of the update records a new end event
 * and starts an EventDispatcher if the shared dispatchInProgress flag can be claimed. When
 * dispatch completes, the flag is cleared and the timer restarts, but only while the app is in the
 * foreground.
 */
package com.quadavan.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quadavan.BKSdk;
import com.quadavan.callback.BKDispatchCallback;
import com.quadavan.core.util.CoreUtils;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceIdProvider;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AnalyticsManager extends AnalyticsBase {

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static AnalyticsManager instance = null;
    private Timer dispatchTimer;
    /**
     * Id of the latest session-completed event; each timer tick updates the end time of this
     * event.
     */
    private String sessionEndEventId;
    protected String launchOptions = "";
    /**
     * Shared by every dispatcher started here. Clearing the flag lets the next claimDispatch
     * succeed, and restarting the timer schedules the next round.
     */
    final DispatchCompleteListener dispatchCompleteListener = new DispatchCompleteListener() {
        @Override
        public void onDispatchComplete() {
            BKSdk.getInstance().dispatchInProgress = false;
            startDispatchTimer();
        }
    };
    private String appVersionCode;
    private String appVersionName;

    /**
     * Version name and code are read once; if the package lookup fails, both stay null.
     */
    AnalyticsManager(Context context) {
        super(context);
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the context from the first call is kept; contexts passed in later calls are ignored.
     */
    public static AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context);
        }

        return instance;
    }

    /**
     * Returns an empty id and stores nothing when no session is active. Ids are random UUIDs with
     * a suffix by type: "$c" for custom, "$p" for page view, "$i" for in-app purchase, and none
     * otherwise. Unlike trackEvent, it ignores trackingMode and stores no event name.
     */
    private String recordInternalEvent(BKEventType eventType, int subType, Object[] eventparams,
                                       boolean isClosed) {
        String eventId = "";
        if (isSessionActive()) {
            eventId = UUID.randomUUID().toString();
            if (eventType == BKEventType.BK_EVENT_CUSTOM) {
                eventId = eventId + "$c";
            } else if (eventType == BKEventType.BK_EVENT_PAGEVIEW) {
                eventId = eventId + "$p";
            } else if (eventType == BKEventType.BK_EVENT_IN_APP_PURCHASE) {
                eventId = eventId + "$i";
            }
            long currentTimeMillis = DeviceIdProvider.getCurrentTime();
            String serverSessionId = AppPreferences.getInstance(context).getString
                    ("Session_Event_ID", "");
            try {
                String params = EventParamsBuilder.toJsonParams(eventparams, AppPreferences.getInstance(context));
                //int dbOperationId, isClosed event
                dbOperations.insertEvent(eventId, eventType.getValue(), subType, params,
                        serverSessionId, currentTimeMillis, isClosed,
                        5000, dbCallback);

            } catch (Exception ex) {
                BKUtilLogger.showErrorLog("bk_test", " Exception: " + ex.getMessage());
            }

        }
        return eventId;
    }

    /**
     * When a session is already active, it ends that session, clears the stored id and calls
     * itself. The second call finds no active session and takes the start branch, so the recursion
     * is one level deep. options must not be null, because containsKey is called on it.
     */
    private void handleSessionStart(Bundle options) {
        if (!isSessionActive()) {
            String sessionEventId = UUID.randomUUID().toString();
            AppPreferences.getInstance(context).putString("Session_Event_ID",
                    sessionEventId);
            // Launch options are taken only when given as a String; otherwise the earlier value of
            // launchOptions is kept.
            if (options.containsKey("bkApplicationLaunchOptions")) {
                if (options.get("bkApplicationLaunchOptions") instanceof String) {
                    launchOptions = options.getString("bkApplicationLaunchOptions");
                }
            }
            BKSdk.getInstance().appVersionName = appVersionName;
            BKSdk.getInstance().appVersionCode = appVersionCode;
            recordInternalEvent(BKEventType.BK_EVENT_SESSION, BKEventSubType
                    .BK_EVENT_SESSION_STARTED.getValue(), buildParams(launchOptions), false);
            startSessionEndEvent();
        } else {
            stopSession();
            AppPreferences.getInstance(context).putString("Session_Event_ID",
                    "");
            handleSessionStart(options);
        }
    }

    /**
     * Does nothing until a session-completed event has been recorded and its id kept.
     */
    private void dispatchSessionEnd() {
        if (!TextUtils.isEmpty(sessionEndEventId)) {
            requestDispatch(sessionEndEventId);
        }
    }

    private void startSessionEndEvent() {
        sessionEndEventId = recordInternalEvent(BKEventType.BK_EVENT_SESSION, BKEventSubType
                .BK_EVENT_SESSION_COMPLETED.getValue(), buildParams(launchOptions), true);
    }

    private void onDispatchTick() {
        dispatchSessionEnd();
    }

    /**
     * Sets the dispatchInProgress flag if it was clear, in one step; true when the caller may
     * dispatch.
     */
    private synchronized boolean claimDispatch() {
        // The lock is this singleton, shared by the database-callback path of timer ticks and the
        // getAllEvents thread.
        if (BKSdk.getInstance().dispatchInProgress) {
            return false;
        }
        BKSdk.getInstance().dispatchInProgress = true;
        return true;
    }

    @Override
    protected void onDispatchRequested() {
        // A new session-completed event is recorded on every dispatch request, even when another
        // dispatch already holds the flag.
        startSessionEndEvent();
        if (claimDispatch()) {
            EventDispatcher dispatcher = new EventDispatcher(context, dbOperations,
                    dispatchCompleteListener, null);
            dispatcher.dispatch();
        }
    }

    /**
     * Uses the same id scheme as recordInternalEvent but also stores the event name. With
     * trackingMode 1, only activity and ad events are stored. Other event types still get an id
     * back, but no row holds that id.
     */
    public String trackEvent(String eventName, BKEventType eventType, int eventSubType, Object[] eventparams,
                             boolean isClosed) {
        String eventId = "";
        if (isSessionActive()) {
            eventId = UUID.randomUUID().toString();
            if (eventType == BKEventType.BK_EVENT_CUSTOM) {
                eventId = eventId + "$c";
            } else if (eventType == BKEventType.BK_EVENT_PAGEVIEW) {
                eventId = eventId + "$p";
            } else if (eventType == BKEventType.BK_EVENT_IN_APP_PURCHASE) {
                eventId = eventId + "$i";
            }
            long currentTimeMillis = DeviceIdProvider.getCurrentTime();
            String serverSessionId = AppPreferences.getInstance(context).getString
                    ("Session_Event_ID", "");
            try {
                String params = EventParamsBuilder.toJsonParams(eventparams, AppPreferences.getInstance(context));

                if (BKSdk.getInstance().trackingMode == 1
                        && eventType != BKEventType.BK_EVENT_ACTIVITY
                        && eventType != BKEventType.BK_EVENT_ADS) {
                    return eventId;
                }

                dbOperations.insertNamedEvent(eventId, eventName, eventType.getValue(), eventSubType,
                        params, serverSessionId, currentTimeMillis, isClosed,
                        5000, dbCallback);

            } catch (Exception ex) {
                BKUtilLogger.showErrorLog("bk_test", " Exception: " + ex.getMessage());
            }
        }
        return eventId;
    }

    /**
     * Clamps to between 10 and 120 seconds: 5000 becomes 10000, 300000 becomes 120000, and 30000
     * is kept. The new value takes effect at the next startDispatchTimer call, because a running
     * timer keeps its period.
     */
    public void setDispatchInterval(long interval) {
        if (interval <= 10 * 1000) { // keep the interval between 10 and 120 seconds
            interval = 10 * 1000;
        } else if (interval > 120 * 1000) {
            interval = 120 * 1000;
        }
        AppPreferences.getInstance(context).putLong("Dispatch_Event_Time",
                interval);
    }

    public void startSession(Bundle options) {
        handleSessionStart(options);
    }

    /**
     * Returns at once while dispatchAllInProgress is set. Otherwise a background thread waits for
     * the dispatch flag, then runs a dispatcher in the given mode that reports to
     * bkDispatchCallback.
     */
    public void getAllEvents(final BKDispatchCallback bkDispatchCallback, final boolean
            isCompleteMode) {

        if (BKSdk.getInstance().dispatchAllInProgress) {
            BKUtilLogger.showInfoLog("bk_test", "getAllEvents dispatchAllInProgress : true");
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms on a background thread until the timer-driven dispatch
                // finishes and the flag is claimed, so two dispatchers never overlap.
                while (!claimDispatch()) {
                    SystemClock.sleep(500);
                    BKUtilLogger.showInfoLog("bk_test",
                            "getAllEvents isEventsDispatchInProgress : true");
                }
                EventDispatcher dispatcher = new EventDispatcher(context,
                        dbOperations, dispatchCompleteListener, bkDispatchCallback);
                dispatcher.dispatch(isCompleteMode);

            }
        };
        Thread thread = new Thread(runnable, "WaitingTask_getAllEvents");
        thread.start();
    }

    /**
     * Status 1 ends the latest event matching the given value by name, and 2 the earliest. Both go
     * through a lookup whose 5007 result ends that event. Status 0 ends all events with that name,
     * and other values do nothing.
     */
    public void updateEventStatus(String eventId, int status) {
        switch (status) {
            case 1:
                dbOperations.queryLatestEventByName(eventId, 5007, dbCallback);
                break;
            case 2:
                dbOperations.queryEarliestEventByName(eventId, 5007, dbCallback);
                break;
            case 0:
                dbOperations.endEventsByName(eventId, 5009, dbCallback);
                break;
        }
    }

    /**
     * Hands the params to endEventWithString for the given event id; without an active session
     * nothing happens.
     */
    public void trackEventWithParams(String endEventId, Object[] eventparams) {
        if (isSessionActive()) {
            try {
                String params = EventParamsBuilder.toJsonParams(eventparams, AppPreferences.getInstance(context));
                dbOperations.endEventWithString(endEventId, params, 5004, dbCallback);
            } catch (Exception ex) {
                BKUtilLogger.showErrorLog("bk_test", " Error: " + ex.getMessage());
            }
        }
    }

    public void closeEvents(String sessionEventId) {
        if (!TextUtils.isEmpty(sessionEventId)) {
            dbOperations.updateEventEndTime(sessionEventId, 5005, dbCallback);
        }
    }

    /**
     * The 5006 result of this update reaches onDispatchRequested through dbCallback, which is how
     * each timer tick leads to a dispatch.
     */
    public void requestDispatch(String sessionEventId) {
        if (!TextUtils.isEmpty(sessionEventId)) {
            dbOperations.updateEventEndTime(sessionEventId, 5006, dbCallback);
        }
    }

    /**
     * Any existing timer is cancelled first, so only one schedule runs. The first run waits one
     * full interval. In the background no timer is started, so dispatch pauses until this is
     * called again while the app is in the foreground.
     */
    public void startDispatchTimer() {
        BKUtilLogger.showErrorLog("bk_test", " bk timer startDispatchTimer run ::::// " + BKSdk.getInstance().dispatchInProgress);
        if (dispatchTimer != null) {
            dispatchTimer.cancel();
        }
        if (!CoreUtils.isAppInForeground(context)) {
            BKUtilLogger.showErrorLog("bk_test", " app is not in foreground events are not" +
                    " dispatched");
        } else {
            dispatchTimer = new Timer();
            dispatchTimer.scheduleAtFixedRate(new DispatchTask(), getDispatchInterval(), getDispatchInterval());
        }
    }

    /**
     * Ends open session events and stops the timer, but leaves the stored session id;
     * handleSessionStart clears that id separately.
     */
    public void stopSession() {
        if (isSessionActive()) {
            dbOperations.endOpenSessionEvents(5, dbCallback);
            cancelDispatchTimer();
        }
    }

    public void cancelDispatchTimer() {
        if (dispatchTimer != null) {
            dispatchTimer.cancel();
            BKUtilLogger.showErrorLog("bk_test", "stop timer called");
        }
    }

    /**
     * Runs on the Timer's own background thread, once per dispatch interval.
     */
    protected class DispatchTask extends TimerTask {

        @Override
        public void run() {
            onDispatchTick();
        }
    }

}
