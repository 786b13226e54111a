/*
 * Serialises an event's parameter array into a JSON object string, with keys param1, param2 and so
 * on following array order. Null entries become JSON null. The padding branch below tops the
 * object up to eight keys.
 */
package com.quadavan.analytics;

import android.text.TextUtils;

import com.quadavan.BKSdk;
import com.quadavan.utils.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

class EventParamsBuilder {

    /**
     * A null array gives "{}". Two values give param1 and param2, null for param3 to param6, the
     * app uid object for param7, and the location or null for param8. Arrays of eight or more
     * values get no padding.
     */
    public static String toJsonParams(Object[] params, AppPreferences pref) {
        JSONObject obj = new JSONObject();
        if (params != null && params.length >= 0) {
            int paramsLength = params.length;
            for (int i = 0; i < paramsLength; i++) {
                try {
                    if (params[i] != null) {
                        // A value that org.json rejects, such as a non-finite double, is dropped
                        // silently, and its key is left out.
                        obj.put("param" + (i + 1), params[i]);
                    } else {
                        obj.put("param" + (i + 1), JSONObject.NULL);
                    }
                } catch (JSONException e) {

                }

            }
            // missing params up to param8 are filled; param7 holds the app uid, param8 the user location
            if (paramsLength < 8) {
                for (int i = paramsLength + 1; i <= 8; i++) {
                    try {
                        obj.put("param" + i, JSONObject.NULL);
                        if (i == 7) {
                            JSONObject device = new JSONObject();
                            String appUid = null;
                            BKSdk bkInstance = BKSdk.getInstance();
                            // The uid is sent only when appUidType is 1; otherwise appuid is an
                            // empty string. An empty in-memory uid falls back to the bkAppUid
                            // preference.
                            if (bkInstance == null || bkInstance.appUidType != 1) {
                                device.put("appuid", "");
                            } else {
                                appUid = bkInstance.appUid;
                                if (TextUtils.isEmpty(appUid)) {
                                    try {
                                        appUid = pref.getString("bkAppUid", "");
                                    } catch (Exception e1) {
                                    }
                                }
                                device.put("appuid", appUid);
                            }
                            obj.put("param" + i, device);
                        } else if (i == 8) {
                            try {
                                // Uses the same five-part format as AnalyticsBase.buildParams.
                                // With fewer parts, param8 keeps the null put above.
                                String userLocationStr = pref.getString("USER_Location", "");
                                if (!TextUtils.isEmpty(userLocationStr)) {
                                    String[] split = userLocationStr.split(";");
                                    if (split.length >= 5) {
                                        JSONObject userLocationObj = new JSONObject();
                                        userLocationObj.put("latitude", split[0]);
                                        userLocationObj.put("longitude", split[1]);
                                        userLocationObj.put("city", split[2]);
                                        userLocationObj.put("state", split[3]);
                                        userLocationObj.put("country", split[4]);
                                        obj.put("param" + i, userLocationObj);
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return obj.toString();
    }

}
