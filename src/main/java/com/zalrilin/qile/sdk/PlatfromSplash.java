/*
 * Uses AbsPlatformSplash unchanged and adds no behaviour of its own.
 */
package com.zalrilin.qile.sdk;

import com.zalrilin.qile.sdk.imp.AbsPlatformSplash;

public class PlatfromSplash extends AbsPlatformSplash {
}
