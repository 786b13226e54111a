/*
 * Lenient readers for org.json objects that return an empty string, false or 0 when a key is
 * missing or holds the wrong type, so callers need not test each field.
 */
package com.quadavan.activity;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Any value type is converted with toString, so 5 gives "5" and a JSON null gives "null".
     */
    public static String getStringOrEmpty(JSONObject jsonObject, String key) throws JSONException {
        String value = "";
        if (jsonObject.has(key)) {
            value = jsonObject.get(key).toString();
        }
        return value;
    }

    public static boolean getBooleanValue(JSONObject jsonObject, String key) throws JSONException {
        boolean value = false;
        // Only a real Boolean counts; the string true yields false.
        if (jsonObject.has(key) && jsonObject.get(key) != null && jsonObject.get(key) instanceof Boolean) {
            value = jsonObject.getBoolean(key);
        }
        return value;
    }

    public static double getDoubleValue(JSONObject jsonObject, String key) throws JSONException {
        double value = 0.0;

        if (jsonObject.has(key)) {
            if (jsonObject.get(key) == null) {
                return 0;
            }
            // getDouble also converts numeric strings and throws JSONException for other text.
            value = jsonObject.getDouble(key);
        }
        return value;
    }

    /**
     * Accepts Integer values and numeric strings only: "42" gives 42, while "4x", 3.5 or a Long
     * all give 0.
     */
    public static int getIntValue(JSONObject jsonObject, String key) throws JSONException {
        int value = 0;
        if (jsonObject.has(key) && jsonObject.get(key) != null) {
            if (jsonObject.get(key) instanceof Integer) {
                value = jsonObject.getInt(key);
            } else if (jsonObject.get(key) instanceof String) {
                try {
                    value = Integer.parseInt(jsonObject.getString(key));
                } catch (Exception e) {
                    value = 0;
                }
            }

        }

        return value;
    }

    public static Long getLongValue(JSONObject jsonObject, String key) throws JSONException {
        Long value = 0L;

        if (jsonObject.has(key)) {
            if (jsonObject.get(key) == null) {
                return 0L;
            }
            value = jsonObject.getLong(key);
        }
        return value;
    }

    /**
     * Unlike getStringOrEmpty, numbers and other non-string values give an empty string.
     */
    public static String getStringOnly(JSONObject jsonObject, String key) throws JSONException {
        String value = "";
        if (jsonObject.has(key) && jsonObject.get(key) != null && jsonObject.get(key) instanceof String) {
            value = jsonObject.getString(key);
        }
        return value;
    }

    /**
     * Parses the value's text, so 7 and "7" give 7, but 7.0 fails to parse and gives 0.
     */
    public static int parseIntField(JSONObject jsonObj, String fieldName) throws JSONException {
        int retVal = 0;
        if (jsonObj.has(fieldName)) {
            String str = jsonObj.get(fieldName).toString();
            if (str != null && !str.isEmpty()) {
                try {
                    retVal = Integer.parseInt(str);
                } catch (Exception e) {
                }
            }
        }
        return retVal;
    }
}
