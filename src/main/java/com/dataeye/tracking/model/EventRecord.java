/*
 * Turns one event into UTF-8 JSON bytes and reads it back. HistoryRecord reuses toJson, readFrom
 * and readMap to nest events inside a batch, so both classes share this event format.
 */
package com.dataeye.tracking.model;

import com.dataeye.tracking.data.BinaryPayload;
import com.dataeye.tracking.data.JsonPayload;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One tracked event: its id, its start and end time and its parameters.
 */
public class EventRecord implements BinaryPayload {
    public String eventId;
    public long startTime;
    public long endTime;
    public Map<String, String> params;

    public byte[] toBytes() {
        return toJson().toString().getBytes(StandardCharsets.UTF_8);
    }

    public void readFrom(JsonPayload payload) throws JSONException {
        readFrom(payload.json);
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("eventId", eventId);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            // Null params are written as an empty object, so after a round trip params is an empty
            // map rather than null.
            json.put("params", params == null ? new JSONObject() : new JSONObject(params));
            return json;
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so toBytes and HistoryRecord
            // need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * These are strict getters. A missing key, or params that is not an object, throws
     * JSONException partway through, and the fields read before it stay set.
     */
    void readFrom(JSONObject json) throws JSONException {
        eventId = json.getString("eventId");
        startTime = json.getLong("startTime");
        endTime = json.getLong("endTime");
        params = readMap(json.getJSONObject("params"));
    }

    /**
     * Copies every key of the object into a new HashMap, with each value read as a string.
     */
    static Map<String, String> readMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
