/*
 * Builds a list of at most four predicted package names for split-screen suggestions. Its inputs
 * are the latest list received through onPredictListChanged and online AppConfigItem entries
 * received through notifyOnlineConfigsChanged. getPredictApps returns null unless a system setting
 * equals 1, the caller's resizeable app list is non-empty and a non-empty prediction has already
 * arrived. Otherwise it keeps distinct resizeable predictions, leaves out the package on top of
 * the split root task, and then places online entries whose time window is current. The shared
 * lists are guarded by the PredictAppsData.class lock, and each call asks AppStatMgrHelper to
 * refresh afterwards.
 */
package com.vivo.smartmultiwindow.predict;

import android.app.ActivityTaskManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.configs.AppConfigItem;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PredictAppsData implements PredictListObserver {
    private static final String TAG = "PredictAppsData";
    private static volatile PredictAppsData instance;
    private Context context;
    private Handler handler;
    private List<String> launchableApps;
    private List<AppConfigItem> onlineConfigs;
    private List<String> predictApps;
    private ArrayList<ResolveInfo> resolveInfos;
    private HandlerThread thread;
    /**
     * False until the first onPredictListChanged call; while false, getPredictApps returns null
     * even if other data is present.
     */
    boolean updated = false;

    private PredictAppsData() {
        LogUtils.logDebug(TAG, "PredictAppsData");
        this.context = SmartMultiWindowLauncher.getAppContext();
        this.thread = new HandlerThread("predict-apps");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.predictApps = new ArrayList();
        this.resolveInfos = new ArrayList<>();
        this.launchableApps = new ArrayList();
        this.onlineConfigs = new ArrayList();
    }

    public static PredictAppsData getInstance() {
        if (instance == null) {
            synchronized (PredictAppsData.class) {
                if (instance == null) {
                    instance = new PredictAppsData();
                }
            }
        }
        return instance;
    }

    // Inserts online-configured apps at their configured position while the config is in its time window.
    private void checkOnlineConfigs(List<String> resizeableApps, ArrayList<String> result) {
        // Skips items whose package is not resizeable, whose position is outside 0..3, or whose
        // [startTime, endTime] window, inclusive at both ends, does not contain the current time.
        LogUtils.logDebug(TAG, "checkOnlineAppsItemListConfig");
        if (this.onlineConfigs.size() < 1) {
            LogUtils.logInfo(TAG, "no online config return");
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < this.onlineConfigs.size(); i++) {
            AppConfigItem appConfigItem = this.onlineConfigs.get(i);
            if (appConfigItem != null) {
                String packageName = appConfigItem.packageName;
                int position = appConfigItem.position;
                long startTime = appConfigItem.startTime;
                long endTime = appConfigItem.endTime;
                LogUtils.logDebug(TAG, "time:" + currentTimeMillis + ", item: " + appConfigItem.toString());
                if (!resizeableApps.contains(packageName)) {
                    LogUtils.logInfo(TAG, packageName + " is not in resizeable apps or install apps, continue");
                } else if (position < 0 || position > 3 || startTime > currentTimeMillis || endTime < currentTimeMillis) {
                    LogUtils.logInfo(TAG, packageName + " config is out of time, continue");
                } else if (!result.contains(packageName)) {
                    // Example: result [a,b,c,d] and item x at position 1 gives [a,x,b,c,d];
                    // trimming index 4 then drops d, leaving [a,x,b,c].
                    if (position < result.size()) {
                        result.add(position, packageName);
                    } else {
                        result.add(packageName);
                    }
                    // Keeps the list at four or fewer entries after each insertion; a position at
                    // or past the current size appends instead.
                    if (result.size() > 4) {
                        result.remove(4);
                        LogUtils.logInfo(TAG, "predict list too long remove: " + result.get(result.size() - 1));
                    }
                } else {
                    LogUtils.logInfo(TAG, packageName + " is in list, continue");
                }
            }
        }
    }

    /**
     * Starts from the package of the split root task's top activity, then prefers the package of
     * the last child task name. Example: a last child "com.a/.Main" unflattens to "com.a". Returns
     * null when there is no root task or no top activity.
     */
    private String getTopPackage() {
        String packageName;
        ActivityTaskManager.RootTaskInfo splitRootTaskInfo = com.android.systemui.recents.config.SystemServicesProxy.getInstance(this.context).getSplitRootTaskInfo();
        if (splitRootTaskInfo == null || splitRootTaskInfo.topActivity == null) {
            packageName = null;
        } else {
            packageName = splitRootTaskInfo.topActivity.getPackageName();
            String[] childTaskNames = splitRootTaskInfo.childTaskNames;
            // A null or empty array, or a null last name, keeps the top activity's package; so
            // does a name that unflattenFromString cannot parse.
            if (!(childTaskNames == null || childTaskNames.length <= 0 || childTaskNames[childTaskNames.length + -1] == null)) {
                ComponentName componentName = ComponentName.unflattenFromString(childTaskNames[childTaskNames.length - 1]);
                if (componentName != null) {
                    packageName = componentName.getPackageName();
                }
            }
        }
        return packageName;
    }

    @Override
    public void onPredictListChanged(List<String> list) {
        LogUtils.logInfo(TAG, "update by AppStatMgrHepler");
        // Rebuilds the list if releaseRes has nulled it on this object.
        if (this.predictApps == null) {
            this.predictApps = new ArrayList();
        }
        synchronized (PredictAppsData.class) {
            this.predictApps.clear();
            this.predictApps.addAll(list);
            this.updated = true;
        }
    }

    /**
     * Nulls every list, so getPredictApps on this object would throw afterwards. Only the two
     * notify methods recreate their own list.
     */
    public void releaseRes() {
        LogUtils.logDebug(TAG, "releaseRes");
        this.thread.quit();
        this.predictApps.clear();
        this.resolveInfos.clear();
        this.launchableApps.clear();
        this.onlineConfigs.clear();
        this.predictApps = null;
        this.resolveInfos = null;
        this.launchableApps = null;
        this.onlineConfigs = null;
        // A released instance is not handed out again.
        instance = null;
    }

    /**
     * Replaces all stored configs with the new list; an item is only checked against its time
     * window when getPredictApps later runs.
     */
    public void notifyOnlineConfigsChanged(List<AppConfigItem> list) {
        LogUtils.logInfo(TAG, "notifyOnlineAppsItemListChanged");
        if (this.onlineConfigs == null) {
            this.onlineConfigs = new ArrayList();
        }
        synchronized (PredictAppsData.class) {
            this.onlineConfigs.clear();
            this.onlineConfigs.addAll(list);
        }
    }

    public ArrayList<String> getPredictApps(List<String> resizeableApps) {
        int suggestSplit = 0;
        LogUtils.logInfo(TAG, "updatePredictAppsInfoList");
        try {
            // A missing setting or a failed read leaves the value 0, so the method returns null.
            suggestSplit = Settings.System.getInt(this.context.getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", 0);
        } catch (Exception e) {
            LogUtils.logWarn(TAG, "updatePredictAppsInfoList: get switch fail! ");
        }
        if (suggestSplit != 1) {
            return null;
        }
        if (resizeableApps == null || resizeableApps.size() == 0) {
            LogUtils.logWarn(TAG, "resizeableApps is empty");
            return null;
        }
        ArrayList<String> result = new ArrayList<>();
        synchronized (PredictAppsData.class) {
            if (!this.updated) {
                LogUtils.logWarn(TAG, "no predict or resizeable app list updated, return null");
                return null;
            } else if (this.predictApps.size() < 1) {
                return null;
            } else {
                this.resolveInfos.clear();
                // The package already on top of the split is left out so it is not suggested as
                // its own partner.
                String topPackage = getTopPackage();
                LogUtils.logDebug(TAG, "primaryTaskPkg is : " + topPackage);
                Iterator<String> it = this.predictApps.iterator();
                int count = 0;
                while (it.hasNext()) {
                    String next = it.next();
                    if (next == null) {
                        LogUtils.logDebug(TAG, "predict app is null, check next app package.");
                    } else if (resizeableApps.contains(next) && !result.contains(next) && !next.equals(topPackage)) {
                        LogUtils.logDebug(TAG, count + " - predict app:" + next);
                        result.add(next);
                        count++;
                        if (count >= 4) {
                            break;
                        }
                    }
                }
                // Online entries can push predictions past the fourth place, where they are cut
                // off, so final positions may differ from prediction order.
                checkOnlineConfigs(resizeableApps, result);
            }
        }
        // Runs after the lock is released and fetches asynchronously, so this call returns the
        // older list and the refreshed one serves the next call.
        AppStatMgrHelper.getInstance().refreshPredictList();
        return result;
    }
}
