package com.dataeye.tracking.sdk.engine.core;

/**
 * A log of the SDK calls made, sent with an upload when one is set on UploadManager.
 */
public class InvokeLog {
    private final StringBuilder log = new StringBuilder();

    /**
     * Returns the text as it stands at this call.
     */
    public String getLog() {
        return log.toString();
    }
}
