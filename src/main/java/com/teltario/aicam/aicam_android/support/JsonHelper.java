/*
 * Wraps a JSON object parsed from text and reads values from it without throwing. Parse and lookup
 * errors are logged and turned into empty results, so callers check for empty values instead of
 * catching exceptions.
 */
package com.teltario.aicam.aicam_android.support;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * Stays null when the constructor's text fails to parse; every getter then treats each key as
     * missing.
     */
    private JSONObject json;

    public JsonHelper(String jsonTxt) {
        try {
            this.json = new JSONObject(jsonTxt);
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + JsonHelper.class.getSimpleName() + "] " + e.toString());
        }
    }

    public boolean hasKey(String key) {
        return this.json != null && json.has(key);
    }

    public JSONArray getJsonArray(String arrayName) {
        // A missing key, or a value that is not an array, yields this empty array.
        JSONArray results = new JSONArray();
        if (this.hasKey(arrayName)) {
            try {
                results = json.getJSONArray(arrayName);
            } catch (JSONException e) {
                Log.e("AiCam_Debug", "[" + JsonHelper.class.getSimpleName() + "] getJSONArray: " + e.toString());
            }
        }
        return results;
    }

    public String getJsonString(String key) {
        if (this.hasKey(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                Log.e("AiCam_Debug", "[" + JsonHelper.class.getSimpleName() + "] getJSONstring: " + e.toString());
            }
        }
        // Returned both for a missing key and for a failed lookup, so callers cannot tell these
        // apart from a real empty string.
        return "";
    }

    /**
     * Collects the string under key from each object element and skips elements that lack the key;
     * a non-object element is logged and skipped, e.g. [{"a":"x"},{"b":"y"},5] with key a gives
     * ["x"].
     */
    public List<String> getStringsFromArray(JSONArray array, String key) {
        List<String> stringArray = new ArrayList<>();
        for (int i = 0, arrayLen = array.length(); i < arrayLen; i++) {
            JSONObject jsonObject;
            try {
                jsonObject = array.getJSONObject(i);
                if (jsonObject.has(key)) {
                    stringArray.add(jsonObject.getString(key));
                }
            } catch (JSONException e) {
                Log.e("AiCam_Debug", "[" + JsonHelper.class.getSimpleName() + "] getValuesfromJSONArray: " + e.toString());
            }
        }
        return stringArray;
    }
}
