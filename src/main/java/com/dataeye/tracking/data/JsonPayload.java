package com.dataeye.tracking.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The bytes of a stored or uploaded record, read back as the JSON object they hold.
 */
public class JsonPayload {
    public final JSONObject json;

    public JsonPayload(byte[] bytes) throws JSONException {
        // Throws JSONException when the bytes do not hold a JSON object, such as an array.
        this.json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }
}
