/*
 * Sends usage events for split-screen through EventTransferProxy, each tagged with a fresh random
 * UUID and the current time. initAbTest sets the static gates once, on a background thread, from a
 * single experiment query, and until that thread finishes every gate reads false. The report
 * methods themselves do not read the gates.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;

import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;
import com.android.systemui.recents.config.SystemServicesProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class StatsReporter {
    public static boolean sEnabled = false;
    /**
     * Gates of the settings and floating-message reports; they follow sEnabled.
     */
    public static boolean isFullTrackEnabled = false;
    public static boolean isLogEnabled = false;
    public static boolean isUpload = false;
    private static StatsReporter sInstance = null;

    public static String getReasonCode(String reason) {
        // Unknown or null reasons map to "0", because each equals call is made on the constant and
        // returns false for null.
        return "reas_tf".equals(reason) ? "1" : "reas_rct".equals(reason) ? "3" : "reas_us".equals(reason) ? "4" : "reas_group".equals(reason) ? "5" : "0";
    }

    public static void initAbTest(Context context) {
        EventReporter instance = EventReporter.getInstance(context);
        // The query runs off the calling thread, and all four flags receive the same value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatsReporter.sEnabled = instance.isEnabled("1072");
                StatsReporter.isFullTrackEnabled = StatsReporter.sEnabled;
                StatsReporter.isLogEnabled = StatsReporter.sEnabled;
                StatsReporter.isUpload = StatsReporter.sEnabled;
            }
        }, "BDC.GDC").start();
    }

    public static void reportPackageEvent(String way, String pkgName) {
        HashMap hashMap = new HashMap();
        hashMap.put("uuid", UUID.randomUUID().toString());
        hashMap.put("way", way);
        hashMap.put("pkgname", pkgName);
        EventTransferProxy.singleEvent("A330", "A330|10054", System.currentTimeMillis(), 0, hashMap);
    }

    public static void reportAppList(ArrayList<AppEntry> appList) {
        String empty = "";
        StringBuilder sb = new StringBuilder(empty);
        int size = appList.size();
        // Packages are joined with '&' and no trailing separator, so [a, b, c] gives "a&b&c"; an
        // empty list sends an empty string.
        if (size >= 1) {
            String separator = "&";
            for (int i = 0; i < size - 1; i++) {
                sb.append(appList.get(i).pkg).append(separator);
            }
            sb.append(appList.get(size - 1).pkg);
        }
        HashMap hashMap = new HashMap();
        hashMap.put("uuid", UUID.randomUUID().toString());
        hashMap.put("applist", sb.toString());
        EventTransferProxy.singleEvent("A330", "A330|10059", System.currentTimeMillis(), 0, hashMap);
    }

    public static String getLayoutOrientation(Context context) {
        // Portrait is reported as "vertical" and landscape as "horizontal".
        return SystemServicesProxy.getInstance(context).isPortrait() ? "vertical" : "horizontal";
    }

    public static void reportWay(String way) {
        HashMap hashMap = new HashMap();
        hashMap.put("uuid", UUID.randomUUID().toString());
        hashMap.put("way", way);
        EventTransferProxy.singleEvent("A330", "A330|10057", System.currentTimeMillis(), 0, hashMap);
    }

    public static void reportAppPair(String app1, String app2) {
        HashMap hashMap = new HashMap();
        hashMap.put("uuid", UUID.randomUUID().toString());
        hashMap.put("app1", app1);
        hashMap.put("app2", app2);
        EventTransferProxy.singleEvent("A330", "A330|10071", System.currentTimeMillis(), 0, hashMap);
    }
}
