/*
 * Validates event names, keys and phone numbers, and turns an event's key/value map into the
 * Object[] payload an event call takes. buildPayload limits size, then picks the page-view or the
 * default shape. Both shapes send the map through toJsonObject and putJsonValue, which encode each
 * supported value type and log and drop the rest. sanitizeKey strips disallowed characters.
 * sanitizeKeys and putSanitizedValues then keep only keys that start with a letter or underscore.
 */
package com.quadavan.utils;

import android.os.Build;
import android.text.TextUtils;

import com.quadavan.BKException;
import com.quadavan.BKProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPayloadUtils {

    /**
     * A JSONException on one key is printed and that key is skipped; the remaining keys are still
     * added.
     */
    private static JSONObject toJsonObject(HashMap<String, Object> fields) {
        JSONObject obj = new JSONObject();
        Iterator<String> keyIterator = fields.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            Object value = fields.get(key);
            try {
                putJsonValue(key, value, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    private static void putJsonValue(String key, Object value, JSONObject obj) throws JSONException {
        if (value == null) {
            obj.put(key, JSONObject.NULL);
        } else if (value instanceof Number) {
            obj.put(key, value);
        } else if (value instanceof String) {
            obj.put(key, value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as numbers, so true becomes 1 and false becomes 0.
            obj.put(key, ((boolean) value) ? 1 : 0);
        } else if (value.getClass().isArray() || value instanceof Map || value instanceof List) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Arrays, maps and lists are stored as their JSON text, not as nested objects: a
                // List of 1 and 2 is stored as the string "[1,2]". Values that wrap() cannot turn
                // into a JSONArray or JSONObject are logged and left out.
                Object jObject = JSONObject.wrap(value);
                if (jObject instanceof JSONArray || jObject instanceof JSONObject) {
                    obj.put(key, jObject.toString());
                } else {
                    BKUtilLogger.showErrorLog("bk", "User Info - invalid value for '" + key + "', please refer documentation");
                }
            } else {
                BKUtilLogger.showErrorLog("bk", "User Info - invalid value for '" + key + "', please refer documentation; required API level for map/array is >= KITKAT");
            }
        } else {
            BKUtilLogger.showErrorLog("bk", "User Info - Invalid object for '" + key + "', please refer documentation");
        }
    }

    /**
     * Writes into the caller's JSONObject instead of returning a new one. An entry whose cleaned
     * key still fails the pattern is logged and skipped, not thrown.
     */
    public static void putSanitizedValues(HashMap values, JSONObject obj) throws JSONException {
        Iterator<Map.Entry<String, Object>> iter = values.entrySet().iterator();

        Pattern pattern = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();

            // Cleaning happens before matching, so "first name" becomes "firstname" and passes,
            // while "1st-name" becomes "1stname" and is rejected because it starts with a digit.
            // An all-symbol key becomes empty and also fails.
            String key = sanitizeKey(entry.getKey().toString());
            Matcher m = pattern.matcher(key);
            if (m.matches())

                putJsonValue(key, entry.getValue(), obj);
            else
                BKUtilLogger.showErrorLog("bk", "User Info - Invalid Key, removing object for key " + key + " please refer documentation");
        }
    }

    public static boolean isValidEventName(String eventName) {

        boolean isValid = true;
        // The empty check runs first, so a null name is rejected here and never reaches the
        // matcher.
        if (TextUtils.isEmpty(eventName)) {
            BKUtilLogger.showErrorLog("bk", "Event name should not be null or empty.");
            isValid = false;
        }
        Pattern pattern_azAZ09 = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

        if (isValid && !pattern_azAZ09.matcher(eventName).matches()) {
            BKUtilLogger.showErrorLog("bk", "Invalid event name, should satisfy this " + pattern_azAZ09.pattern() + " regex");
            isValid = false;
        }
        return isValid;
    }

    public static Object[] buildPayload(HashMap<String, Object> jsonPayload,
                                        BKProperties.BKEventType eventType) throws BKException {
        if (jsonPayload == null) {
            return new Object[0];
        } else {

            // Size is estimated from HashMap.toString() in the platform default charset, not from
            // the JSON that is finally built, and anything over 2048 bytes is rejected.
            int dataSize = jsonPayload.toString().getBytes().length;

            if (dataSize > 2048) {
                throw new BKException("Payload invalid. Please refer documentation.");
            } else {

                if (eventType != null && eventType == BKProperties.BKEventType.BK_EVENT_PAGEVIEW) {
                    // Page-view events must carry both "pageFrom" and "pageTo"; without either one
                    // an exception is thrown before any payload is built.
                    if (!jsonPayload.containsKey("pageTo") || !jsonPayload.containsKey("pageFrom")){

                        throw new BKException("Payload invalid. Please refer documentation.");
                    }
                    return buildPageViewPayload(jsonPayload);
                } else {

                    return buildDefaultPayload(jsonPayload);
                }
            }
        }
    }

    public static String sanitizeKey(String key){
        String sanitizedKey = key.replaceAll("[^a-zA-Z0-9_]", "");
        return sanitizedKey;
    }

    /**
     * Returns an empty array for an empty map, or else a one-element array holding the whole map
     * as a JSONObject.
     */
    private static Object[] buildDefaultPayload(HashMap<String, Object> jsonPayload) {

        if ((jsonPayload == null) || (jsonPayload.isEmpty())) {
            return new Object[0];
        }
        List<Object> payloadList = new ArrayList<Object>();
        JSONObject payloadJSON = toJsonObject(jsonPayload);
        payloadList.add(payloadJSON);
        return payloadList.toArray(new Object[payloadList.size()]);
    }

    public static boolean isValidPhoneNumber(String phone) {
        boolean isValid = true;
        String regex = "^\\+[0-9]*$";
        // A valid number is "+" followed only by digits: "+123" passes, "123" and "+12a" fail. The
        // length check rejects a lone "+", which the regex alone would accept.
        if (TextUtils.isEmpty(phone)) {
            isValid = false;
        } else if (phone.length() <= 1) {
            isValid = false;
        } else if (!phone.matches(regex)) {
            isValid = false;
        }
        return isValid;
    }

    private static Object[] buildPageViewPayload(HashMap<String, Object> jsonPayload) {

        if (jsonPayload == null) {

            return null;
        }

        // The layout is [pageFrom, pageTo] or [pageFrom, pageTo, JSONObject of the other keys].
        // Capping the size at 3 gives length 2 when only the two page keys exist, so the third
        // slot only exists when there are extra fields.
        Object[] payload = new Object[Math.min(jsonPayload.size(), 3)];

        payload[0] = jsonPayload.get("pageFrom").toString();

        payload[1] = jsonPayload.get("pageTo").toString();

        // Removing the page keys changes the caller's map, so that map no longer holds "pageFrom"
        // or "pageTo" after this call.
        jsonPayload.remove("pageFrom");

        jsonPayload.remove("pageTo");

        if (jsonPayload.size() > 0) {

            JSONObject payloadJSON = toJsonObject(jsonPayload);

            payload[2] = payloadJSON;

        }

        return payload;
    }

    /**
     * Returns a new map and leaves the input untouched. If two keys clean to the same text, such
     * as "a-b" and "ab", only one value survives, and which one depends on HashMap iteration
     * order.
     */
    public static HashMap<String, Object> sanitizeKeys(HashMap<String, Object> payload){
        if (payload == null){
            return payload;
        }
        Pattern pattern = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");
        HashMap<String, Object> sanitizedPayload = new HashMap<>();
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            String sanKey = sanitizeKey(entry.getKey());
            Matcher m = pattern.matcher(sanKey);
            if (m.matches()){
                if (TextUtils.isEmpty(sanKey)){
                    BKUtilLogger.showErrorLog("bk","key should not empty discarding");
                    continue;
                }
                sanitizedPayload.put(sanKey, entry.getValue());
            }
        }
        return sanitizedPayload;
    }
}
