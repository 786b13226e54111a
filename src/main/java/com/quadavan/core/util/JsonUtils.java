package com.quadavan.core.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The JSON object in the text, or null when the text is null or not a JSON object.
     */
    public static JSONObject toJsonObject(String json) {
        if (json == null)
            return null;
        try {
            // Malformed text or a JSON array gives null, not an exception, so callers must check
            // for null.
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
