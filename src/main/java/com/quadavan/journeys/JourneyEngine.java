package com.quadavan.journeys;

import android.content.Context;

import com.quadavan.utils.BKUtilLogger;
import com.squareup.duktape.Duktape;

import org.json.JSONObject;

/**
 * Holds the Duktape in which the journeys of the inbox are filtered and kept. The wrapper script
 * is loaded into it by the filter engine before the journeys are updated.
 */
public class JourneyEngine {

    private final Duktape duktape;

    public JourneyEngine(Duktape duktape) {
        this.duktape = duktape;
    }

    public void loadJourneyJsContent(Context context, String ruleJsVersion, JourneyListeners.DuktapeReadyListener listener) {
        BKUtilLogger.showDebugLog("bk_test", "journey engine ready, inbox ruleJSVersion: " + ruleJsVersion);
        // Nothing is loaded here. The listener gets this Duktape at once, on the caller's thread.
        listener.onDuktapeReady(duktape);
    }

    public void updateJourneys(String journeyJson) {
        // JSONObject.quote makes the text one JS string literal, so quotes or newlines in it
        // cannot break the script. null is passed as JS null.
        duktape.evaluate("$BK$.Journey.update(" + (journeyJson == null ? "null" : JSONObject.quote(journeyJson)) + ");");
    }

    /** Returns {"journeyId":"msgId of its next step",...} for the journeys kept by updateJourneys. */
    public String processJourneys(String appId) {
        Object next = duktape.evaluate("$BK$.Journey.process(" + (appId == null ? "null" : JSONObject.quote(appId)) + ");");
        return next == null ? null : next.toString();
    }
}
