/*
 * Supplies a map of string parameters on request through its one method, getParams.
 */
package com.dataeye.tracking.sdk.engine.core;

import java.util.Map;

public interface ParamsProvider {

    Map<String,String> getParams();
}
