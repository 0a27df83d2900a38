/*
 * Forwards data, single and trace events to EventTransferBridge, but only after checking that the
 * class com.vivo.vcodetransbase.EventTransfer can be loaded. Each public method runs that check
 * first and silently drops the event when it fails. A successful load is cached for good, while
 * failed loads are counted and checking stops after three.
 */
package com.vivo.vcode.transbaseproxy;

import androidx.annotation.Keep;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class EventTransferProxy {
    private static final int GET_CLASS_FAIL_COUNT = 3;
    private static AtomicInteger getClassFailCount = new AtomicInteger(0);
    /**
     * Once true it is never cleared, so later calls skip the class lookup.
     */
    private static boolean sIsFrameSupport;

    // Checks whether the transfer framework is present, giving up after repeated failures.
    private static boolean checkEventTransferExist() {
        // For example, if the first three calls each fail, the count reaches 3, and from the
        // fourth call on false comes back at once without another lookup.
        if (getClassFailCount.get() >= 3) {
            return sIsFrameSupport;
        }
        if (!sIsFrameSupport) {
            try {
                if (Class.forName("com.vivo.vcodetransbase.EventTransfer") != null) {
                    sIsFrameSupport = true;
                } else {
                    getClassFailCount.incrementAndGet();
                }
            } catch (Exception unused) {
                // A missing class surfaces as ClassNotFoundException, which lands here and counts
                // as one failure.
                getClassFailCount.incrementAndGet();
            }
        }
        return sIsFrameSupport;
    }

    public static void dataEvent(String moduleId, String eventId, String param, byte[] data, int type) {
        if (checkEventTransferExist()) {
            EventTransferBridge.dataEvent(moduleId, eventId, param, data, type);
        }
    }

    public static void singleEvent(String moduleId, String eventId, long startTime, long duration, Map params) {
        if (checkEventTransferExist()) {
            EventTransferBridge.singleEvent(moduleId, eventId, startTime, duration, params);
        }
    }

    public static void traceEvent(String moduleId, String eventId, Map params, Map extras) {
        if (checkEventTransferExist()) {
            EventTransferBridge.traceEvent(moduleId, eventId, params, extras);
        }
    }
}
