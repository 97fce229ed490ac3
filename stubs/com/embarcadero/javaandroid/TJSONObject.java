/*
 * Stand-in for the JSON object of the outside DataSnap client library, which no registry serves.
 * Only the members that this app calls; the work is handed on to the platform's org.json.
 */
package com.embarcadero.javaandroid;

import org.json.JSONException;
import org.json.JSONObject;

public class TJSONObject {

    private final JSONObject json;

    public TJSONObject() {
        this(new JSONObject());
    }

    private TJSONObject(JSONObject json) {
        this.json = json;
    }

    public static TJSONObject Parse(String value) throws JSONException {
        return new TJSONObject(new JSONObject(value));
    }

    public TJSONObject addPairs(String name, Object value) throws JSONException {
        json.put(name, value);
        return this;
    }

    /** @return the value, or null when the pair is missing or null. */
    public String getString(String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    public long getLong(String name) throws JSONException {
        return json.getLong(name);
    }

    public double getDouble(String name) throws JSONException {
        return json.getDouble(name);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
