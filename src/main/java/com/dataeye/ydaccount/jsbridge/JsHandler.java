package com.dataeye.ydaccount.jsbridge;

/**
 * A native handler that the page calls by name.
 */
public abstract class JsHandler {
    private final String name;

    public JsHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Runs on the main thread; the answer goes back through jsCallback.
     */
    public abstract void handle(String data, JsCallback jsCallback);
}
