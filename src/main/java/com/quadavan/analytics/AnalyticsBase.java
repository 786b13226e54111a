/*
 * Shared base for analytics that holds the context, the AnalyticsOperations used to store events,
 * and app preferences. It provides one DatabaseCallback that routes database results by the token
 * each operation was given. A result with token 5006 calls the subclass's onDispatchRequested, and
 * 5007 ends the event found by an earlier lookup. It also builds the device and location values
 * attached to session events, and reports whether a session is active from the stored session id.
 */
package com.quadavan.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.quadavan.BKProperties;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseListener;
import com.quadavan.database.operations.AnalyticsOperations;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AnalyticsBase implements BKProperties, DatabaseListener {

    protected Context context = null;
    protected AnalyticsOperations dbOperations = null;
    private AppPreferences prefs = null;
    /**
     * Tokens not listed fall through the switch, so results of other operations given this
     * callback, such as 5004 or 5005, have no effect here.
     */
    final DatabaseCallback dbCallback = new DatabaseCallback() {
        @Override
        public void onResult(ArrayList<ContentValues> dataCV, byte status, int token) {
            switch (token) {

                case 5006:
                    onDispatchRequested();
                    break;
                case 5007:
                    // When several rows come back, the last row's EventID is used. With no rows,
                    // the empty id is passed to endEventById.
                    String eventId = "";
                    if (dataCV != null) {
                        for (ContentValues values : dataCV) {
                            eventId = values.getAsString("EventID");
                        }
                    }
                    BKUtilLogger.showDebugLog("bk_test", "OPT_AUTO_CLOSE_UPDATE : update events with end time data::" + dataCV);
                    // Here this is the callback itself, so the 5008 result comes back into this
                    // same switch.
                    dbOperations.endEventById(eventId, this, 5008);
                    break;
                case 5008:
                    BKUtilLogger.showInfoLog("bk_test", "OPT_AUTO_CLOSE_UPDATE : closed events with end time data");
                    break;
                case 5009:
                    BKUtilLogger.showInfoLog("bk_test", "closed all events");
                    break;
            }

        }
    };

    public AnalyticsBase(Context context) {
        this.context = context;
        // If creating the operations object fails, the error is only printed and dbOperations
        // stays null.
        try {
            dbOperations = new AnalyticsOperations(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs = AppPreferences.getInstance(this.context);
    }

    protected abstract void onDispatchRequested();

    /**
     * Milliseconds between dispatches: 60000 until setDispatchInterval stores another value.
     */
    protected long getDispatchInterval() {

        return prefs.getLong("Dispatch_Event_Time", 60 * 1000);
    }


    /**
     * Returns six values in this order: model, manufacturer, location object, Android id, launch
     * options and a final JSON null. A missing location or empty launch options become
     * JSONObject.NULL. If building the location JSON throws, an array of six Java nulls is
     * returned instead.
     */
    protected Object[] buildParams(String launchOptions) {
        Object[] params;
        JSONObject userLocationObj = null;
        try {
            String build = DeviceInfo.getModel();
            String deviceName = DeviceInfo.getManufacturer();
            String deviceId = DeviceInfo.getAndroidId(context);
            try {
                // stored location format: latitude;longitude;city;state;country
                String userLocationStr = prefs.getString("USER_Location", "");
                if (!TextUtils.isEmpty(userLocationStr)) {
                    String[] split = userLocationStr.split(";");
                    // A value with fewer than five parts, such as "12.5;77.6", leaves the location
                    // null; any parts after the fifth are ignored.
                    if (split.length >= 5) {
                        userLocationObj = new JSONObject();
                        userLocationObj.put("latitude", split[0]);
                        userLocationObj.put("longitude", split[1]);
                        userLocationObj.put("city", split[2]);
                        userLocationObj.put("state", split[3]);
                        userLocationObj.put("country", split[4]);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
            }
            params = new Object[]{
                    build,
                    deviceName,
                    userLocationObj != null ? userLocationObj : JSONObject.NULL,
                    deviceId,
                    TextUtils.isEmpty(launchOptions) ? JSONObject.NULL : launchOptions,
                    JSONObject.NULL
            };
        } catch (JSONException e) {
            params = new Object[6];
            e.printStackTrace();
        }
        return params;
    }

    /**
     * A session counts as active whenever a non-empty session id is stored, and stays active until
     * that preference is cleared.
     */
    public boolean isSessionActive() {
        String sessionId = prefs.getString("Session_Event_ID", "");
        return sessionId.length() > 0;
    }
}
