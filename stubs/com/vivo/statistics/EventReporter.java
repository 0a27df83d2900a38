// Stand-in for the phone maker's data-collection (reporting) SDK class EventReporter. There is no
// collection server here: reported events are written to the log (tag "EventReporter"); recorded
// events are kept until flush() writes them. Whether a module may report is read from the system
// property "persist.eventreporter.<moduleId>" (off by default).
package com.vivo.statistics;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventReporter {
    private static final String TAG = "EventReporter";
    private static EventReporter sInstance;
    private final List<String> pending = new ArrayList<>();

    private EventReporter() {
    }

    public static synchronized EventReporter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventReporter();
        }
        return sInstance;
    }

    public boolean isEnabled(String moduleId) {
        return SystemProperties.getBoolean("persist.eventreporter." + moduleId, false);
    }

    /** Sends one event now. */
    public void reportEvent(String moduleId, String eventId, long startTime, long endTime, long duration,
            int count, Map<String, String> params) {
        Log.i(TAG, describe(moduleId, eventId, startTime, endTime, duration, count, params));
    }

    /** Same as reportEvent. */
    public void report(String moduleId, String eventId, long startTime, long endTime, long duration,
            int count, Map<String, String> params) {
        reportEvent(moduleId, eventId, startTime, endTime, duration, count, params);
    }

    /** Keeps one event until the next flush. */
    public void recordEvent(String moduleId, String eventId, long startTime, long endTime, long duration,
            int count, Map<String, String> params) {
        synchronized (pending) {
            pending.add(describe(moduleId, eventId, startTime, endTime, duration, count, params));
        }
    }

    /** Sends the recorded events. */
    public void flush() {
        synchronized (pending) {
            for (String event : pending) {
                Log.i(TAG, event);
            }
            pending.clear();
        }
    }

    private static String describe(String moduleId, String eventId, long startTime, long endTime,
            long duration, int count, Map<String, String> params) {
        return moduleId + "/" + eventId + " start=" + startTime + " end=" + endTime + " duration=" + duration
                + " count=" + count + " params=" + params;
    }
}
