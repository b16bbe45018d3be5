package com.zalrilin.qile.listener;

/** Told when the video that the game asked for has ended. */
public interface VideoViewListener {
    /**
     * Also called when the video cannot be played.
     */
    void onVideoFinish();
}
