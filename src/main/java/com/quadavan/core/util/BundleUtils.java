package com.quadavan.core.util;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * Each key of the JSON object becomes a String extra holding the value's text.
     */
    public static Bundle jsonToBundle(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject jsonObject = new JSONObject(json);
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Numbers, booleans and nested objects or arrays are stored as their text, e.g. 3
            // becomes "3".
            bundle.putString(key, jsonObject.optString(key));
        }
        return bundle;
    }
}
