package com.dataeye.tracking.sdk.engine.core;

import java.util.Map;

/**
 * Provides extra key/value parameters that are sent along with the data.
 */
public abstract interface ParamsProvider {

    public abstract Map<String,String> getParams();
}
