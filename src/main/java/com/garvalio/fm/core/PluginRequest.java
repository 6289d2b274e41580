/*
 * Wraps the parsed args of one page call for a plugin action, reading typed values by key with the
 * caller's default; MainActivity builds one for each call.
 */
package com.garvalio.fm.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON arguments of one call from the page. A missing key gives the default.
 */
public final class PluginRequest {

    private final JSONObject args;

    /**
     * Package-private, so only MainActivity creates requests.
     */
    PluginRequest(JSONObject args) {
        this.args = args;
    }

    public boolean has(String key) {
        return args.has(key);
    }

    public String getString(String key, String defaultValue) {
        // A present non-string value comes back converted to its string form.
        return args.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // A value that cannot be read as a number gives the default.
        return args.optInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return args.optBoolean(key, defaultValue);
    }

    public JSONObject getJSONObject(String key) {
        // Gives null when the key is missing or its value is not an object.
        return args.optJSONObject(key);
    }

    public JSONArray getJSONArray(String key, JSONArray defaultValue) {
        // A present key whose value is not an array gives null, not defaultValue.
        return args.has(key) ? args.optJSONArray(key) : defaultValue;
    }
}
