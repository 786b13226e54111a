package com.quadavan.journeys;

import android.content.Context;

import com.squareup.duktape.Duktape;

import org.json.JSONObject;

/**
 * Filters inbox notifications against the device details with the wrapper script's
 * {@code $BK$.Journey.filter}.
 */
public class JourneyFilterEngine {

    private Duktape duktape;

    public void loadWrapper(Context context, String wrapperScript, Duktape duktape) {
        // Must run before filterNotifications, which uses the Duktape kept here.
        this.duktape = duktape;
        duktape.evaluate(wrapperScript, "rules_wrapper.js");
    }

    /** Returns the JSON array of the notifications whose filter matches the device details. */
    public String filterNotifications(String notificationsJson, String deviceDetails) {
        // Both texts go in as quoted literals and are parsed inside the script. Malformed JSON
        // therefore fails inside evaluate.
        Object kept = duktape.evaluate("$BK$.Journey.filter(JSON.parse(" + JSONObject.quote(notificationsJson) + "),"
                + (deviceDetails == null ? "null" : "JSON.parse(" + JSONObject.quote(deviceDetails) + ")") + ");");
        return kept == null ? "[]" : kept.toString();
    }
}
