/*
 * Sends the outcome of one page call back as fm.answer(id, ok, value). Strings are quoted as
 * JavaScript string literals and JSON values go in as literals, so the page receives objects and
 * arrays ready to use.
 */
package com.garvalio.fm.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers one call of the page: fm.answer(id, ok, value) is run in the page.
 */
public final class PluginResponse {

    private final MainActivity activity;
    private final String id;

    /**
     * Package-private; MainActivity makes one per call, carrying the page's id.
     */
    PluginResponse(MainActivity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void onSuccess(String value) {
        // Quoting turns the text into a safe JavaScript string literal, escaping quotes and
        // newlines.
        answer(true, JSONObject.quote(value));
    }

    public void onSuccess(JSONObject value) {
        // Inserted unquoted, so the page receives an object rather than a string.
        answer(true, value.toString());
    }

    public void onSuccess(JSONArray value) {
        answer(true, value.toString());
    }

    public void onError(String message) {
        answer(false, JSONObject.quote(message));
    }

    private void answer(boolean ok, String value) {
        // Each call runs fm.answer again for the same id.
        activity.evaluate("fm.answer(" + JSONObject.quote(id) + "," + ok + "," + value + ")");
    }
}
