package com.dataeye.tracking.data;

/**
 * A record that is stored and uploaded as bytes.
 */
public interface BinaryPayload {
    /**
     * Both records here return UTF-8 JSON, which JsonPayload reads back.
     */
    byte[] toBytes();
}
