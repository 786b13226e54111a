/*
 * Takes inbox content as a JSON string, reads the rule script version from its metadata and asks
 * the journey engine to load the journey script of that version, handing it an
 * InboxFilterCallback. Once the Duktape engine is ready, the callback loads the rules wrapper from
 * the app assets. It then filters the notifications array through the filter engine using this
 * device's platform details and writes the filtered array back into the JSON. Next it refreshes
 * the journeys and runs the journey rules for the app id. The filtered JSON goes to the result
 * callback that processResponse stored in a static field, so the most recent call's callback
 * receives the result of any pending load.
 */
package com.quadavan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quadavan.inbox.InboxManager;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceInfo;
import com.quadavan.database.operations.UserInfoOperations;
import com.squareup.duktape.Duktape;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyRulesLoader implements InboxManager.ResponseProcessor {
    private final Context context;
    /**
     * Static so the static nested callback can reach it; each processResponse call replaces it.
     */
    private static InboxManager.ResultCallback rulesListener;

    public JourneyRulesLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the metadata's ruleJSVersion, an empty string when the metadata has no such key, and
     * null when there is no metadata object or the JSON fails to parse.
     */
    private String getRuleJsVersion(String journeyJson) {
        try {
            JSONObject jsonObject = new JSONObject(journeyJson);
            JSONObject metaData = jsonObject.optJSONObject("metadata");
            if (metaData != null) {
                return metaData.optString("ruleJSVersion");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PushToken is sent as the word exist or nexist rather than a boolean; the SDK version is a
     * fixed literal.
     */
    private static String buildPlatformJson(String platform, String appversion, boolean isPushTokenAvailable) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Platform", platform);
        jsonObject.put("appVersion", appversion);
        jsonObject.put("sdkVersion", "1.6.5");
        jsonObject.put("PushToken", isPushTokenAvailable ? "exist" : "nexist");
        return jsonObject.toString();
    }

    /**
     * Reads the app's version name and whether a push token is stored for the current SDK user;
     * returns null if the package lookup or the JSON build fails.
     */
    private static String buildPlatformInfo(Context context) {
        String returnStr = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            boolean isPushTokenAvailable = new UserInfoOperations(context).hasToken(BKSdk.getInstance().userId);
            returnStr = buildPlatformJson(DeviceInfo.PLATFORM, versionName, isPushTokenAvailable);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return returnStr;
    }

    @Override
    public void processResponse(String filteredContent, InboxManager.ResultCallback resultCallback) {
        rulesListener = resultCallback;
        String ruleJsVersion = getRuleJsVersion(filteredContent);
        InboxFilterCallback inboxFilterCallback = new InboxFilterCallback(context, filteredContent);
        BKSdk.getInstance().journeyEngine.loadJourneyJsContent(context, ruleJsVersion, inboxFilterCallback);
        BKUtilLogger.devV("test combined  journeysEngine loadJourneyJsContent");
    }

    private static class InboxFilterCallback implements com.quadavan.journeys.JourneyListeners.DuktapeReadyListener {

        private final Context context;
        /**
         * Stays null unless a notifications array is filtered without nulls, so the listener may
         * be handed null.
         */
        private String filteredContent;
        private final String journeyJson;

        public InboxFilterCallback(Context context, String journeyJson) {
            this.context = context;
            this.journeyJson = journeyJson;
        }

        @Override
        public void onDuktapeReady(Duktape duktape) {
            try {
                // The wrapper is loaded into this Duktape instance first, ahead of the filtering
                // and version calls below.
                String wrapperScript = readStream(context.getAssets().open("rules_wrapper.js"));
                BKSdk.getInstance().filterEngine.loadWrapper(context, wrapperScript, duktape);

                JSONObject json = null;
                try {
                    json = new JSONObject(journeyJson);
                    if (json.has("notifications")) {
                        JSONArray notificationsJsonArray = json.getJSONArray("notifications");
                        BKUtilLogger.devV("APPUID_TEST:: received inbox notification array:" + notificationsJsonArray.toString());
                        String deviceDetails = JourneyRulesLoader.buildPlatformInfo(context);
                        BKUtilLogger.devV("APPUID_TEST:: platform info for filtering:" + deviceDetails);
                        /*
                        Filtering done here
                         */
                        String updatedNotifications = BKSdk.getInstance().filterEngine.filterNotifications(notificationsJsonArray.toString(), deviceDetails);
                        BKUtilLogger.devV("APPUID_TEST:: filtered notifications array:" + updatedNotifications);

                        /*
                        Print JS version
                         */
                        Object version = duktape.evaluate("$BK$.Journey.v()");
                        com.quadavan.core.log.CoreLogger.log("JOURNEY VERSION::" + version);

                        // The filter output is parsed back as an array; any null entry ends the
                        // method here, so journeys are not refreshed and the listener is not
                        // called.
                        JSONArray jsonArray = new JSONArray(updatedNotifications);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.isNull(i)) {
                                BKUtilLogger.devV("APPUID_TEST::  NULL in filtered inbox @ index:" + i);
                                return;
                            }
                        }

                        // Only the in-memory object changes; journeyJson itself stays unfiltered.
                        json.put("notifications", jsonArray);
                        filteredContent = json.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Journeys are refreshed from the original, unfiltered journeyJson, after
                // filtering has run.
                BKSdk.getInstance().journeyEngine.updateJourneys(journeyJson);
                JourneyRulesEngine journeyRulesEngine = new JourneyRulesEngine(context);
                journeyRulesEngine.processJourneys(BKSdk.getInstance().appId);

                /*
                Send filtered content
                 */
                if (rulesListener != null) {
                    rulesListener.onResult(filteredContent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks and decodes only once at the end, so a UTF-8 character
     * split across two chunks still decodes correctly; the stream is closed after a full read.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i = is.read(buffer);
        while (i != -1) {
            bo.write(buffer, 0, i);
            i = is.read(buffer);
        }
        String result = bo.toString("UTF-8");
        is.close();
        return result;
    }

}
