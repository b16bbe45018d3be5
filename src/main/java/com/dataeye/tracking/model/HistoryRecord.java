/*
 * Turns an upload batch into UTF-8 JSON bytes and rebuilds it from a JsonPayload. The batch holds
 * app and device fields plus a list of events, and each event goes through EventRecord's toJson
 * and readFrom.
 */
package com.dataeye.tracking.model;

import com.dataeye.tracking.data.BinaryPayload;
import com.dataeye.tracking.data.JsonPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One upload batch: the app and device fields and the events sent with them. A batch that could
 * not be sent is kept as history and sent again later.
 */
public class HistoryRecord implements BinaryPayload {
    public String appId;
    public String channel;
    public String appVersion;
    public String sdkVersion;
    public String uid;
    public Map<String, String> extras;
    public List<EventRecord> events;

    public byte[] toBytes() {
        try {
            JSONObject json = new JSONObject();
            // org.json drops a key that is put with a null value. A null field is therefore left
            // out of the text and read back as null by optString.
            json.put("appId", appId);
            json.put("channel", channel);
            json.put("appVersion", appVersion);
            json.put("sdkVersion", sdkVersion);
            json.put("uid", uid);
            json.put("extras", extras == null ? new JSONObject() : new JSONObject(extras));
            JSONArray array = new JSONArray();
            // Null events are written as an empty array, so reading back gives an empty list, not
            // null.
            if (events != null) {
                for (EventRecord event : events) {
                    array.put(event.toJson());
                }
            }
            json.put("events", array);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void readFrom(JsonPayload payload) throws JSONException {
        JSONObject json = payload.json;
        appId = json.optString("appId", null);
        channel = json.optString("channel", null);
        appVersion = json.optString("appVersion", null);
        sdkVersion = json.optString("sdkVersion", null);
        uid = json.optString("uid", null);
        // Unlike the string fields, extras and events are read strictly. A record without them
        // throws JSONException before the batch is fully rebuilt.
        extras = EventRecord.readMap(json.getJSONObject("extras"));
        events = new ArrayList<>();
        JSONArray array = json.getJSONArray("events");
        for (int i = 0; i < array.length(); i++) {
            EventRecord event = new EventRecord();
            event.readFrom(array.getJSONObject(i));
            events.add(event);
        }
    }
}
