// Stand-in for the reporting SDK's bridge com.vivo.vcode.transbaseproxy.EventTransferBridge, which
// hands events to the host's event-transfer framework (com.vivo.vcodetransbase.EventTransfer).
// EventTransferProxy calls it only where that framework class exists; here the events are written
// to the log (tag "EventTransfer").
package com.vivo.vcode.transbaseproxy;

import android.util.Log;

import java.util.Map;

public class EventTransferBridge {
    private static final String TAG = "EventTransfer";

    private EventTransferBridge() {
    }

    public static void dataEvent(String moduleId, String eventId, String param, byte[] data, int type) {
        Log.i(TAG, "dataEvent " + moduleId + "/" + eventId + " param=" + param + " bytes="
                + (data == null ? 0 : data.length) + " type=" + type);
    }

    public static void singleEvent(String moduleId, String eventId, long startTime, long duration, Map params) {
        Log.i(TAG, "singleEvent " + moduleId + "/" + eventId + " start=" + startTime + " duration=" + duration
                + " params=" + params);
    }

    public static void traceEvent(String moduleId, String eventId, Map params, Map extras) {
        Log.i(TAG, "traceEvent " + moduleId + "/" + eventId + " params=" + params + " extras=" + extras);
    }
}
