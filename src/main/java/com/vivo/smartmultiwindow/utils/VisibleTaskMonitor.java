/*
 * Tracks which app is visible in split screen by registering a process observer with the activity
 * manager. Every observer callback reschedules checkRunnable on the main thread 200 ms later. That
 * scan walks the root tasks on the default display, records the visible package and user, notes
 * whether the mini launcher is showing, posts state events and reports changes in the split pair.
 * Callbacks for foreground activities also queue a check on a background handler, which may toast
 * a one-time note for older apps or write a setting when a password activity is showing. Most of
 * this state is static and shared through the singleton. startMonitoring registers the observer,
 * and stopMonitoring unregisters it and forgets notified apps.
 */
package com.vivo.smartmultiwindow.utils;

import android.app.ActivityManager;
import android.app.ActivityTaskManager.RootTaskInfo;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.widget.Toast;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.events.NameIndexEvent;
import com.vivo.smartmultiwindow.events.StateChangedEvent;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A utility class for listening to other processes' activity state changes.
 *
 */
public class VisibleTaskMonitor {
    private static String tag = "ProcessObserverUtils";
    /**
     * Created lazily by getInstance. The context passed on the first call is kept for the
     * instance's whole life.
     */
    private static VisibleTaskMonitor instance;

    private IActivityManager activityManager = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context = null;
    /**
     * Written by checkRunnable and updateVisiblePackage, and read through getVisiblePackageName.
     */
    private static String visiblePackageName = null;
    private static int topTaskUserId = -10000;
    private static int oldTopTaskUserId = -10000;
    /**
     * Packages that have already been shown the forced-resizable note. Only stopMonitoring clears
     * this list, so each package is noted at most once per monitoring session.
     */
    private static ArrayList<String> notifiedPackages = new ArrayList<String>();
    /**
     * Set when the tips check finds a password or verifier activity. It is reset on each
     * foreground change, on startMonitoring, and when split mode is found off.
     */
    private static boolean sSoftLockNotified = false;
    public static String splitAppFirst = null;
    public static String splitAppSecond = null;
    /**
     * The recent top and bottom packages and users are set from outside through the setters. They
     * serve as fallbacks when a password activity covers one side of the split.
     */
    public static String recentTopPackageName = null;
    public static String recentBotPackageName = null;
    public static int recentTopUserId;
    public static int recentBotUserId;
    /**
     * Together with oldTopTaskUserId, this holds the last package and user sent in a
     * NameIndexEvent, so the same pair is not sent twice. Because it starts null, the first
     * non-null visible package is always sent.
     */
    private static String oldPackageName = null;
    /**
     * Runs on the background executor's looper and is built in the constructor, so it is never
     * null after construction.
     */
    private Handler handler;

    private boolean miniLauncherVisible = false;
    /**
     * While false, isMiniLauncherVisible queries the secondary task itself instead of relying only
     * on the last scan.
     */
    private boolean monitoringActive = false;
    private SystemServicesProxy systemServices = null;
    /**
     * These callbacks arrive on a binder thread; they only schedule work on the main handler and
     * the background handler.
     */
    private IProcessObserver processObserver = new IProcessObserver.Stub() {
        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
            LogUtils.logInfo(tag, "onForegroundActivitiesChanged() pid = " + pid + ", uid = "
                    + uid + ", foregroundActivities = " + foregroundActivities);
            // Debounce: a burst of callbacks leaves one scan, run 200 ms after the last callback.
            mainHandler.removeCallbacks(checkRunnable);
            mainHandler.postDelayed(checkRunnable, 200);
            // A scan is scheduled for both foreground and background transitions, but the tips
            // check runs only for foreground ones.
            if (!foregroundActivities) {
                return;
            }

            sSoftLockNotified = false;
            Message msg = handler.obtainMessage(5);
            msg.arg1 = uid;
            // Always 1 here, because the false case returned above.
            msg.arg2 = foregroundActivities ? 1 : 0;
            // Drops any tips check still pending, so only the latest uid is handled.
            handler.removeMessages(5);
            handler.sendMessage(msg);
        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {

        }

        @Override
        public void onProcessDied(int pid, int uid) {
        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {
        }
    };
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Reset first, so the flag is true only if this scan finds a visible mini-launcher
            // task.
            miniLauncherVisible = false;
            try {
                boolean isPasswordInput = false;
                List<RootTaskInfo> list = systemServices.getAllRootTaskInfos();
                // On an empty or null list the scan stops before posting any event. The flag has
                // already been reset to false.
                if (list == null || list.size() == 0) {
                    LogUtils.logError(tag, "VivoMultiWindowAppException - mCheckAllRootTaskInfosRunnable - list -> " + (list == null ? "null" : list.size()));
                    return;
                }

                // Used below to tell whether a password activity sits in the split root task or in
                // the other task.
                RootTaskInfo dockedRootTaskInfo = SystemServicesProxy.getInstance(context).getSplitRootTaskInfo();
                LogUtils.logDebug(tag, "sPackageName:" + VisibleTaskMonitor.visiblePackageName + ",sTopTaskUserID:" + VisibleTaskMonitor.topTaskUserId);
                LogUtils.logDebug(tag, "sRecentTopPackageName:" + VisibleTaskMonitor.recentTopPackageName + ",sRecentTopTaskUserID:" + VisibleTaskMonitor.recentTopUserId);
                LogUtils.logDebug(tag, "sRecentBotPackageName:" + VisibleTaskMonitor.recentBotPackageName + ",sRecentBotTaskUserID:" + VisibleTaskMonitor.recentBotUserId);
                // Each qualifying visible task overwrites visiblePackageName, so the last one in
                // list order wins.
                for (RootTaskInfo stackInfo : list) {
                    if (stackInfo == null) {
                        continue;
                    }
                    if (stackInfo.displayId != Display.DEFAULT_DISPLAY) {
                        LogUtils.logDebug(tag, "skip task in second screen");
                        continue;
                    }
                    if (!stackInfo.visible) {
                        continue;
                    }
                    ComponentName componentName = ((RootTaskInfo) stackInfo).topActivity;
                    if (null != componentName) {
                        LogUtils.logDebug(tag, "visible rootTaskInfo topActivity is "
                                + componentName.getPackageName());
                    }
                    // Make sure we exclude mini launcher in the task stack.
                    if (null != componentName && AppConfig.launcherActivity.equals(componentName.getClassName())) {
                        miniLauncherVisible = true;
                        continue;
                    }
                    // This app's own tasks, other than the mini launcher, never become the visible
                    // package.
                    if (null != componentName && !"com.vivo.smartmultiwindow".equals(componentName.getPackageName())) {
                        visiblePackageName = componentName.getPackageName();

                        // The last child task name is parsed as a flattened component; if it
                        // parses, its package replaces the top activity's. For example,
                        // "com.example/.Main" yields "com.example".
                        String[] childTaskNames = stackInfo.childTaskNames;
                        if (childTaskNames != null && childTaskNames.length > 0) {
                            if (childTaskNames[childTaskNames.length - 1] != null) {
                                ComponentName com = ComponentName.unflattenFromString(childTaskNames[childTaskNames.length - 1]);
                                if (com != null) {
                                    visiblePackageName = com.getPackageName();
                                }
                            }
                        }

                        // The last entry is taken as the user. An empty array throws here, and the
                        // outer catch then abandons the rest of the scan.
                        topTaskUserId = stackInfo.childTaskUserIds[stackInfo.childTaskUserIds.length - 1];
                        // When a password or verifier activity covers a side, the recent package
                        // for that side is used instead. The top values apply if this is the split
                        // root task, and the bottom values otherwise.
                        if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(componentName.flattenToShortString())) {
                            isPasswordInput = true;
                            if (dockedRootTaskInfo != null && stackInfo.taskId == dockedRootTaskInfo.taskId) {
                                visiblePackageName = recentTopPackageName;
                                topTaskUserId = recentTopUserId;
                                LogUtils.logInfo(tag, "PasswordActivity in dock task");
                            } else {
                                visiblePackageName = recentBotPackageName;
                                topTaskUserId = recentBotUserId;
                                LogUtils.logInfo(tag, "PasswordActivity in secondary task");
                            }
                        }
                        LogUtils.logDebug(tag, "new sPackageName:" + VisibleTaskMonitor.visiblePackageName + ",sTopTaskUserID:" + VisibleTaskMonitor.topTaskUserId);
                    }
                }

                // Check whether we are in split screen mode.
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    LogUtils.logInfo(tag, "mCheckAllRootTaskInfosRunnable-is not splitmode , "
                            + "so nothing showing.");
                    // Clearing oldPackageName makes the next visible package count as a change
                    // once split mode returns.
                    miniLauncherVisible = false;
                    visiblePackageName = null;
                    VisibleTaskMonitor.oldPackageName = null;
                    sSoftLockNotified = false;
                }

                // Notify the mini-launcher activity visible state.
                EventBus.getDefault().post(new StateChangedEvent(miniLauncherVisible));

                // Notify a changed visible package while the mini launcher is shown.
                if (miniLauncherVisible) {
                    LogUtils.logDebug(tag, "mCheckAllRootTaskInfosRunnable "
                            + "sPackageName = " + visiblePackageName
                            + " sTopTaskUserID = " + topTaskUserId
                            + " sOldPackageName = " + oldPackageName
                            + " sOldTopTaskUserID = " + oldTopTaskUserId);
                    // An event is sent only for a non-null package whose name or user differs from
                    // the last one sent. The same package under another user still counts as a
                    // change.
                    if (null != visiblePackageName &&
                        (!visiblePackageName.equals(oldPackageName) || topTaskUserId != oldTopTaskUserId)) {
                        oldPackageName = visiblePackageName;
                        oldTopTaskUserId = topTaskUserId;
                        EventBus.getDefault().send(new NameIndexEvent(visiblePackageName, topTaskUserId));
                    }
                    // While the mini launcher shows, the recent bottom entry is reset to this
                    // app's own package with user 0.
                    setRecentBot("com.vivo.smartmultiwindow", 0);
                } else {
                    // Showing GuideView when there are split apps.
                    if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                        // The guide appears only when the divider is not minimized and no password
                        // activity was found in this scan.
                        if (!StackDividerProvider.getInstance().isMinimized() && !isPasswordInput) {
                            GuideWindowManager.getInstance().showAppGroupGuide();
                        }
                    }
                }

                // If a change is found, the old pair is reported and then replaced by the current
                // recent top and bottom, so each change is reported once.
                if (isSplitComposeChanged()) {
                    Map<String, String> params = new HashMap<>();
                    // The "app" value is the previous pair, such as "a,b", because setSplitApps
                    // runs only after both reports.
                    params.put("app", getSplitAppFirst() + "," + getSplitAppSecond());
                    params.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                    if (StatsReporter.sEnabled) {
                        LogUtils.logVerbose(tag, "split_info:107241 -- app compose change : params = " + params);
                        EventReporter.getInstance(context).reportEvent("1072", "107241",
                                System.currentTimeMillis(), System.currentTimeMillis(),
                                0, 1, params);
                    }
                    LogUtils.logVerbose(tag, "vcode_split_info:A330|10006 -- app compose change : params = " + params);
                    // The map is shared, so only the second report carries the uuid. The first
                    // report is sent only when StatsReporter.sEnabled is set.
                    params.put("uuid", UUID.randomUUID().toString());
                    EventTransferProxy.singleEvent("A330", "A330|10006", System.currentTimeMillis(), 0, (Map) params);
                    setSplitApps(getRecentTopPackageName(), getRecentBotPackageName());
                }
                LogUtils.logDebug(tag, "mCheckAllRootTaskInfosRunnable-mIsMiniLauncherVisible = "
                        + miniLauncherVisible);
            } catch (Exception e) {
                // Any exception ends the scan. Static fields already written in this run keep
                // their new values.
                LogUtils.logError(tag, "VivoMultiWindowAppException - mCheckAllRootTaskInfosRunnable e = " + e);
            }
        }
    };

    private VisibleTaskMonitor(Context context) {
        this.context = context;
        this.systemServices = SystemServicesProxy.getInstance(context);
        initHandler();
    }

    /**
     * A plain lazy singleton; any context passed after the first call is ignored.
     */
    public static VisibleTaskMonitor getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new VisibleTaskMonitor(context);
        return instance;
    }

    // Split-screen primary (3) and secondary (4) windowing modes; the framework no longer has this check.
    private static boolean isSplitScreenWindowingMode(int windowingMode) {
        return windowingMode == 3 || windowingMode == 4;
    }

    /**
     * Runs on the background handler; uid and foregroundActivities are only logged. It needs a
     * split root task, plus either a freeform or an aux root task. The focused task must be in a
     * split-screen windowing mode on the default display.
     */
    private void showSplitScreenTipsIfNeeded(int uid, boolean foregroundActivities) {
        LogUtils.logDebug(tag, "showSplitSreenTipsIfNeeded: uid=" + uid
                + " foregroundActivities=" + foregroundActivities);
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(this.context);
        RootTaskInfo dockedRootTaskInfo = ssp.getSplitRootTaskInfo();
        RootTaskInfo fullRootTaskInfo = ssp.getCurrentFreeformRootTaskInfo();
        RootTaskInfo recentRootTaskInfo = ssp.getAuxRootTaskInfo();
        // The aux root task is used only in this check and in the log line below.
        if (dockedRootTaskInfo == null || (fullRootTaskInfo == null && recentRootTaskInfo == null)) {
            LogUtils.logDebug(tag, "dockRootTaskInfo:" + dockedRootTaskInfo + " fullRootTaskInfo:"
                    + fullRootTaskInfo + " recentRootTaskInfo:" + recentRootTaskInfo);
            return;
        }
        String packageName;
        String dockRootTaskActivity = "";
        String fullRootTaskActivity = "";

        RootTaskInfo focusedRootTaskInfo = ssp.getFocusedRootTaskInfoSafe();
        if (focusedRootTaskInfo == null || !isSplitScreenWindowingMode(
                focusedRootTaskInfo.configuration.windowConfiguration.getWindowingMode())) {
            return;
        }

        if (focusedRootTaskInfo.displayId != Display.DEFAULT_DISPLAY) {
            LogUtils.logDebug(tag, "current display is second screen");
            return;
        }

        if (dockedRootTaskInfo != null) {
            if (dockedRootTaskInfo.topActivity != null) {
                dockRootTaskActivity = dockedRootTaskInfo.topActivity.getClassName();
            } else {
                LogUtils.logDebug(tag, "dockRootTaskInfo.topActivity is null");
            }
        }
        if (fullRootTaskInfo != null) {
            if (fullRootTaskInfo.topActivity != null) {
                fullRootTaskActivity = fullRootTaskInfo.topActivity.getClassName();
            } else {
                LogUtils.logDebug(tag, "fullRootTaskInfo.topActivity is null");
            }
        }
        LogUtils.logDebug(tag, "dockRootTaskActivity:" + dockRootTaskActivity
                + " fullRootTaskActivity:" + fullRootTaskActivity + " recentRootTaskActivity:");

        // If a password activity is on either side, the note is skipped. Message 3 then writes 0
        // to the split-allowed setting 50 ms later.
        if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(dockRootTaskActivity)
                || SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(fullRootTaskActivity)) {
            LogUtils.logInfo(tag, "softlock password activity is showing! "
                    + "enable systemui noti");
            sSoftLockNotified = true;
            // Removing the pending message first coalesces repeated detections into one settings
            // write.
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 50);
            return;
        }

        String dockRootTaskPackageName = "";
        String focusRootTaskPackageName = "";

        if (dockedRootTaskInfo != null) {
            if (dockedRootTaskInfo.topActivity != null) {
                dockRootTaskPackageName = dockedRootTaskInfo.topActivity.getPackageName();
            } else {
                LogUtils.logDebug(tag, "dockRootTaskInfo.topActivity is null");
            }
        }

        if (focusedRootTaskInfo != null) {
            if (focusedRootTaskInfo.topActivity != null) {
                focusRootTaskPackageName = focusedRootTaskInfo.topActivity.getPackageName();
            } else {
                LogUtils.logDebug(tag, "focusRootTaskInfo.topActivity is null");
            }
        }
        LogUtils.logDebug(tag, "focus packageName:" + focusRootTaskPackageName
                + " dock packageName:" + dockRootTaskPackageName);

        // The focused task's package is used unless it belongs to one of the listed launchers,
        // this app or AppConfig.upslidePackage; then the docked side's package is used instead.
        packageName = focusRootTaskPackageName;
        if (!packageName.equals(dockRootTaskPackageName)) {
            if ("com.bbk.launcher2".equals(packageName) || "com.vivo.simplelauncher".equals(packageName)
                    || "com.vivo.smartmultiwindow".equals(packageName)
                    || AppConfig.upslidePackage.equals(packageName)) {
                packageName = dockRootTaskPackageName;
            }
        }
        // packageName starts as "" rather than null, so an empty string here means neither task
        // had a top activity.
        if (packageName != null && !"".equals(packageName)) {
            ApplicationInfo appInfo;
            int targetSdkVersion = 0;
            try {
                appInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
                if (appInfo == null) {
                    LogUtils.logDebug(tag, "packageName: " + packageName + " target Sdk is " + targetSdkVersion);
                    return;
                }
                targetSdkVersion = appInfo.targetSdkVersion;
                // Example: a target of 23 continues toward the note, while 24 or higher returns. A
                // package that is not found keeps target 0 and also continues.
                if (targetSdkVersion >= 24) {
                    LogUtils.logDebug(tag, "packageName: " + packageName + " target Sdk is " + targetSdkVersion);
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package is treated like an app with an old target sdk.
            } catch (Throwable th) {
                LogUtils.logDebug(tag, "packageName: " + packageName + " target Sdk is 0");
                throw th;
            }
            // Apps targeting an sdk below 24 get a one-time forced-resizable note.
            LogUtils.logDebug(tag, "packageName: " + packageName + " target Sdk is " + targetSdkVersion);
            // Checked after the sdk test, so a package is noted at most once until stopMonitoring
            // clears the list.
            if (notifiedPackages.contains(packageName)) {
                LogUtils.logDebug(tag, "packageName: " + packageName + " had been notified");
                return;
            }
            if ("android".equals(packageName) || isSystemApp(packageName)) {
                LogUtils.logDebug(tag, "packageName: " + packageName + " is a system app");
                return;
            }
            ArrayList<String> activeSplitApps = SmartMultWindowUtils.getAllowActiveSplitApps(this.context);
            if (activeSplitApps != null && activeSplitApps.contains(packageName)) {
                LogUtils.logDebug(tag, "packageName: " + packageName + " is in white list");
                return;
            }
            LogUtils.logDebug(tag, "packageName: " + packageName + " send a note first time");
            // Message 1 shows the toast 200 ms later. The package is recorded right away, so a
            // repeat check in that gap does not queue a second toast.
            handler.sendEmptyMessageDelayed(1, 200);
            notifiedPackages.add(packageName);
        }
    }

    /**
     * These setters and the matching getters synchronize on the class; isSplitComposeChanged uses
     * the same lock.
     */
    public static synchronized void setRecentTop(String pkg, int userId) {
        recentTopPackageName = pkg;
        recentTopUserId = userId;
    }

    public static synchronized void setRecentBot(String pkg, int userId) {
        recentBotPackageName = pkg;
        recentBotUserId = userId;
    }

    public static synchronized void setSplitApps(String pkg1, String pkg2) {
        splitAppFirst = pkg1;
        splitAppSecond = pkg2;
    }

    public static synchronized String getRecentTopPackageName() {
        return recentTopPackageName;
    }

    public static synchronized int getRecentTopUserId() {
        return recentTopUserId;
    }

    public static synchronized int getRecentBotUserId() {
        return recentBotUserId;
    }

    public static synchronized String getRecentBotPackageName() {
        return recentBotPackageName;
    }

    public static synchronized String getSplitAppFirst() {
        return splitAppFirst;
    }

    public static synchronized String getSplitAppSecond() {
        return splitAppSecond;
    }

    public static boolean isSoftLockNotified() {
        return sSoftLockNotified;
    }

    private void initHandler() {
        // Message 1 toasts the note, message 3 writes the setting, and message 5 runs the tips
        // check; each runs on the background looper.
        this.handler = new Handler(BackgroundExecutor.getInstance().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(VisibleTaskMonitor.this.context, R.string.dock_forced_resizable, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        try {
                            // Any exception from the write is logged and swallowed, so the handler
                            // keeps running.
                            Settings.System.putInt(VisibleTaskMonitor.this.context.getContentResolver(), "vivo_smartmulitwindow_is_allowed_split", 0);
                            break;
                        } catch (Exception e) {
                            LogUtils.logError(tag, "Exception e  = " + e);
                            break;
                        }
                    case 5:
                        boolean foregroundActivities = false;
                        int uid = msg.arg1;
                        // Only an arg2 of 1 marks the change as foreground.
                        if (msg.arg2 == 1) {
                            foregroundActivities = true;
                        }
                        showSplitScreenTipsIfNeeded(uid, foregroundActivities);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Tests flag bits from the package's ApplicationInfo. An unknown package returns false.
     */
    private boolean isSystemApp(String packageName) {
        PackageManager manager = this.context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = manager.getApplicationInfo(packageName, 0);
            if (null != appInfo) {
                if ((appInfo.flags & 1) == 1 || (appInfo.flags & 128) == 1) {
                    return true;
                }
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private static void clearNotifiedApps() {
        LogUtils.logInfo(tag, "clear notified apps list");
        if (notifiedPackages != null) {
            notifiedPackages.clear();
        }
    }

    /**
     * Returns true only when both stored apps are non-null and differ from the current recent top
     * and bottom. The pair is replaced only after such a change, so it must first be seeded
     * through setSplitApps; until then no change is ever reported.
     */
    private static synchronized boolean isSplitComposeChanged() {
        if (splitAppFirst == null || splitAppSecond == null) {
            return false;
        }
        if (splitAppFirst.equals(recentTopPackageName) && splitAppSecond.equals(recentBotPackageName)) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the activity manager service only when none is cached. A RemoteException is logged
     * and the observer stays unregistered.
     */
    private void registerProcessObserver() {
        if (null == activityManager) {
            activityManager = ActivityManager.getService();
        }
        try {
            if (null != activityManager && null != processObserver) {
                activityManager.registerProcessObserver(processObserver);
            }
        } catch (RemoteException e) {
            LogUtils.logError(tag, "registerProcessObserver : " + e);
        }
    }

    private void unregisterProcessObserver() {
        try {
            if (null != activityManager && null != processObserver) {
                activityManager.unregisterProcessObserver(processObserver);
            }
            // Clearing the reference makes the next registerProcessObserver fetch the service
            // again. If unregistering throws, the reference is kept.
            activityManager = null;
        } catch (RemoteException e) {
            LogUtils.logError(tag, "unregisterProcessObserver : " + e);
        }
    }

    /**
     * Recomputes the visible package once from the docked and freeform tasks, preferring the
     * docked side. If the docked side resolves to this app, the freeform side is used instead. A
     * password activity on either side falls back to the recent top or bottom values. If either
     * task or its top activity is missing, nothing changes.
     */
    public void updateVisiblePackage() {
        RootTaskInfo dockedRootTaskInfo = systemServices.getSplitRootTaskInfo();
        RootTaskInfo fullRootTaskInfo = systemServices.getCurrentFreeformRootTaskInfo();
        if (dockedRootTaskInfo != null && fullRootTaskInfo != null
                && null != dockedRootTaskInfo.topActivity && null != fullRootTaskInfo.topActivity) {
            LogUtils.logDebug(tag, "docktask pkg = " + dockedRootTaskInfo.topActivity.getPackageName()
                    + " fullscreen pkg = " + fullRootTaskInfo.topActivity.getPackageName());
            visiblePackageName = dockedRootTaskInfo.topActivity.getPackageName();

            String[] childTaskNames = dockedRootTaskInfo.childTaskNames;
            if (childTaskNames != null && childTaskNames.length > 0) {
                if (childTaskNames[childTaskNames.length - 1] != null) {
                    ComponentName com = ComponentName.unflattenFromString(childTaskNames[childTaskNames.length - 1]);
                    if (com != null) {
                        visiblePackageName = com.getPackageName();
                    }
                }
            }

            // As in checkRunnable, the last child task user id is used, and an empty array would
            // throw.
            topTaskUserId = dockedRootTaskInfo.childTaskUserIds[dockedRootTaskInfo.childTaskUserIds.length - 1];
            if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(dockedRootTaskInfo.topActivity.flattenToShortString())) {
                visiblePackageName = recentTopPackageName;
                topTaskUserId = recentTopUserId;
            }
            if ("com.vivo.smartmultiwindow".equals(visiblePackageName)) {
                visiblePackageName = fullRootTaskInfo.topActivity.getPackageName();
                topTaskUserId = fullRootTaskInfo.childTaskUserIds[fullRootTaskInfo.childTaskUserIds.length - 1];
                if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(fullRootTaskInfo.topActivity.flattenToShortString())) {
                    visiblePackageName = recentBotPackageName;
                    topTaskUserId = recentBotUserId;
                }
            }
            LogUtils.logDebug(tag, "updateVisiblePackage sPackageName = " + visiblePackageName + " sTopTaskUserID = " + topTaskUserId);
        } else {
            LogUtils.logError(tag, "getVisiblePackageName dockedRootTaskInfo = " + dockedRootTaskInfo + ", fullRootTaskInfo = " + fullRootTaskInfo);
        }
    }

    public String getVisiblePackageName() {
        return visiblePackageName;
    }

    public int getTopTaskUserId() {
        return topTaskUserId;
    }

    /**
     * While monitoring, this returns the last scan's result. Otherwise it checks the secondary
     * task, but can only set the flag to true; otherwise it keeps whatever the last scan left.
     */
    public boolean isMiniLauncherVisible() {
        if (!monitoringActive) {
            RootTaskInfo secondaryRootTaskInfo = SystemServicesProxy.
                    getInstance(this.context).getSecondaryRootTaskInfo();
            if (secondaryRootTaskInfo != null && secondaryRootTaskInfo.topActivity != null) {
                LogUtils.logInfo(tag, "secondaryStackInfo  = "
                        + secondaryRootTaskInfo.topActivity.getClassName());
                if (AppConfig.launcherActivity.equals(secondaryRootTaskInfo.topActivity.getClassName())) {
                    miniLauncherVisible = true;
                }
            }
        }
        return miniLauncherVisible;
    }

    /**
     * Registers the observer, schedules a scan in 200 ms and queues an immediate tips check.
     * Monitoring then counts as active.
     */
    public void startMonitoring() {
        registerProcessObserver();

        mainHandler.removeCallbacks(checkRunnable);
        mainHandler.postDelayed(checkRunnable, 200);
        if (null != handler) {
            sSoftLockNotified = false;
            // This builds a tips-check message with uid 0 and arg2 1, so it is handled as a
            // foreground change.
            Message msg = handler.obtainMessage(5, 0, 1);
            handler.removeMessages(5);
            handler.sendMessage(msg);
        }
        monitoringActive = true;
    }

    public void stopMonitoring() {
        unregisterProcessObserver();
        clearNotifiedApps();

        // A scan is still scheduled after unregistering, so the cached state is refreshed once
        // more before monitoring counts as inactive.
        mainHandler.removeCallbacks(checkRunnable);
        mainHandler.postDelayed(checkRunnable, 200);

        monitoringActive = false;
    }
}
