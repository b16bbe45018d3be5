package com.zalrilin.qile.sdk.imp;

/** Base of a channel's own splash; this channel adds nothing to it. */
public abstract class AbsPlatformSplash {
}
