/*
 * Supplies the client-side status codes and messages that AccountApi puts into HttpResult when a
 * request fails.
 */
package com.dataeye.ydaccount.net;

import android.content.Context;

import com.dataeye.ydaccount.util.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class NetErrorCodes {

    // 请求出错
    public final static int REQUEST_ERROR = 1401;

    /**
     * Both codes that getNetworkErrorCode can return have an entry, so lookups for them never
     * miss.
     */
    public final static Map<Integer,String> errorMessages = new HashMap<Integer,String>(){
        {
            put(NetErrorCodes.REQUEST_ERROR, "网络请求错误");
            // 未知错误
            put(700,"未知错误");
        }
    };

    /**
     * 网络错误码
     */
    public static int getNetworkErrorCode(Context context) {
        // No active connection gives 1401; a connected device whose request still failed gives
        // 700.
        if (!NetworkUtils.isNetworkConnected(context)) {
            return REQUEST_ERROR;
        }
        return 700;
    }
}
