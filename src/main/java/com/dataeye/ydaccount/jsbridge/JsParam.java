package com.dataeye.ydaccount.jsbridge;

/**
 * The JSON text handed back to the page; null when the answer carries no data.
 */
public class JsParam {
    private final String json;

    public JsParam(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        // Null or empty text becomes the literal null, so the script stays valid.
        return json == null || json.isEmpty() ? "null" : json;
    }
}
