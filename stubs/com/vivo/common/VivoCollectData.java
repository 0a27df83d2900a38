// Stand-in for the phone maker's data-collection SDK class com.vivo.common.VivoCollectData. There is
// no collection server here: each record is written to the log (tag "VivoCollectData").
package com.vivo.common;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class VivoCollectData {
    private static final String TAG = "VivoCollectData";
    private static VivoCollectData sInstance;

    private VivoCollectData() {
    }

    public static synchronized VivoCollectData getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VivoCollectData();
        }
        return sInstance;
    }

    public void writeData(String moduleId, String eventId, long startTime, long endTime, long duration,
            int count, HashMap<String, String> params) {
        Log.i(TAG, "writeData " + moduleId + "/" + eventId + " start=" + startTime + " end=" + endTime
                + " duration=" + duration + " count=" + count + " params=" + params);
    }
}
