/*
 * Turns an event id and an optional count, duration or parameter map into an EventRecord stamped
 * with the current time. Every onEvent overload routes through sendEvent. sendEvent adds a count
 * under _DES_Count and a duration under _DES_Duration only when the value is positive, then hands
 * the record to EventLogStore.saveAgenda for queued storage.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.text.TextUtils;

import com.dataeye.tracking.model.EventRecord;
import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.device.SdkUtils;

import java.util.HashMap;
import java.util.Map;

// 事件上报
public class EventReporter {
    public static void onEvent(String eventId) {
        sendEvent(eventId, 0, 0, null);
    }

    public static void onEvent(String eventId, int count) {
        sendEvent(eventId, count, 0, null);
    }

    public static void onEvent(String eventId, long count) {
        sendEvent(eventId, 0, count, null);
    }

    /**
     * Needs EventLogStore.init to have run, since getInstance() is used without a null check. A
     * caller's params map is used directly, so the count and duration keys are added to the
     * caller's own map.
     */
    private static void sendEvent(String eventId, Integer count, long duration, Map<String, String> params) {
        if (TextUtils.isEmpty(eventId)) {
            DcLogger.logInfo("Invoke DCEvent.onEvent() fail , eventId is null !");
            return;
        }

        EventRecord event = new EventRecord();

        event.eventId = SdkUtils.formatEventId(eventId);
        event.startTime = SdkUtils.currentTime();
        event.endTime = SdkUtils.currentTime();
        Map<String, String> defaultParams = new HashMap<>();
        if (params != null) {
            defaultParams = params;
        }

        // Zero, the value the overloads pass for a field they do not supply, also takes the else
        // branch and is logged.
        if (count > 0) {
            defaultParams.put("_DES_Count", "" + count);
        } else {
            DcLogger.logMessage("Invoke Event msg, count < 0 ");
        }

        if (duration > 0L) {
            defaultParams.put("_DES_Duration", "" + duration);
        } else {
            DcLogger.logMessage("Invoke Event msg, duration < 0 ");
        }
        event.params = defaultParams;
        DcLogger.logMessage("EventHelper eventId:" + event.eventId + "; event:" + event.params.toString());
        DcLogger.logMessage("SdkFactory.getContext():" + DcSdk.getContext());
        // 保存事件
        EventLogStore.getInstance().saveAgenda(DcSdk.getContext(), event);
    }

    public static void onEvent(String eventId, Map<String,String> params) {
        sendEvent(eventId, 0, 0, params);
    }
}
