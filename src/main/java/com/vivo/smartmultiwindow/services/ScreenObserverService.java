/*
 * Keeps the multi-window and freeform features in step with system state while the service runs.
 * onCreate first clears stale freeform settings, then registers content observers on many Settings
 * keys, broadcast receivers, an event-bus subscription and an activity-resume observer. Each
 * callback reads the changed value and drives helper singletons such as FreeFormResizeManager,
 * FloatIconManager, FreeFormIconManager and FreeFormController. The float message and float icon
 * are shown or hidden by runnables posted on mainHandler, while activity checks run on a dedicated
 * HandlerThread and fullscreen checks run on short-lived threads. Static fields such as
 * freeFormModeOn, navigationMode and notificationMode publish the latest observed values to other
 * code, and onDestroy removes the observers, the bus subscription and the activity observer and
 * calls unregisterReceivers.
 */
package com.vivo.smartmultiwindow.services;

import static android.app.WindowConfiguration.ACTIVITY_TYPE_HOME;
import static android.app.WindowConfiguration.ACTIVITY_TYPE_RECENTS;
import static android.app.WindowConfiguration.WINDOWING_MODE_FREEFORM;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.FtBuild;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.ui.AccessibilityServicesEnabledEvent;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.events.EnabledEvent;
import com.vivo.smartmultiwindow.events.FinishEvent;
import com.vivo.smartmultiwindow.events.RefreshEvent;
import com.vivo.smartmultiwindow.events.ResetEvent;
import com.vivo.smartmultiwindow.events.DismissEvent;
import com.vivo.smartmultiwindow.events.ShowEvent;
import com.vivo.smartmultiwindow.events.StartEvent;
import com.vivo.smartmultiwindow.configs.AppWhiteListConfig;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.floatlauncher.FloatLauncherManager;
import com.vivo.smartmultiwindow.freeform.FreeFormIconManager;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.freeform.TouchPalConfigThread;
import com.vivo.smartmultiwindow.freeform.notification.FreeFormFloatMessageWindowManager;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManager;
import com.vivo.smartmultiwindow.notification.view.MyWindowManager;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.FloatIconManager;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import vivo.contentcatcher.IActivityObserver;

public class ScreenObserverService extends Service {
    private static final String TAG = "ScreenObserverService";
    /**
     * Last value of the secure gesture-navigation setting, read once in onCreate and refreshed by
     * onNavigationModeChange; it is static so other classes can read it without a reference to the
     * service.
     */
    public static int navigationMode;
    /**
     * Last value of the float-message-enable setting: onCreate reads it with a default of 1, and
     * onNotificationModeChange re-reads it with a default of 0 whenever the setting changes.
     */
    public static int notificationMode;

    public ArrayList<String> nameList = new ArrayList<>();
    private AppChangeReceiver appChangeReceiver;
    private ConfigUpdateReceiver configUpdateReceiver;
    private PowerSaveReceiver powerSaveReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private FloatMessageSwitchReceiver floatMessageSwitchReceiver;
    private FreeFormMinimizedObserver minimizeObserver = null;
    private MotorObserver motorObserver = null;
    private boolean motorObserverRegistered = false;
    private FreeFormStatusObserver freeformObserver = null;
    private SettingsValueObserver settingsObserver = null;
    private TouchPalConfigThread touchPalHandler = null;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the service; each runnable posted here is preceded by removeCallbacks so at
     * most one copy of it is ever pending.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set by the display-resume broadcast and cleared by display-pause; while it is true the
     * activity check returns early, so the float icon keeps whatever state it had.
     */
    private boolean isAppShareDisplaying = false;
    /**
     * Mirrors the freeform setting (1 means on) each time onFreeFormTaskExistsStatusChange runs;
     * the motor observer, the accessibility handler and the recents-gesture check read it to
     * decide whether to clear or minimize the freeform window.
     */
    public static boolean freeFormModeOn;
    private static boolean sDirectFreeformTransit;
    /**
     * Set on every freeform entry and cleared on exit or after one reminder, so the default-IME
     * toast in onSoftInputStatusChange can appear at most once per freeform session.
     */
    public static boolean imeReminderPending;
    /**
     * Wall-clock time of the most recent freeform entry; it stays 0 until the first entry, and the
     * exit path uses that 0 to skip the EventReporter statistics.
     */
    private long startFreeFormTimeMillis;
    /**
     * Last switch value accepted by FloatMessageSwitchReceiver; when it is "on", the activity
     * check shows the float icon for any resizeable activity, not only for the whitelisted ones.
     */
    private String passiveMsgSwitch = "off";
    /**
     * Set by the settings observer when the fullscreen flag is on while a home or recents task is
     * on top; the next activity check clears it and replays that observer, so the float message is
     * re-evaluated for the activity that has just resumed.
     */
    private boolean wasFullScreenActivity;

    // User id of the double (cloned) app user, -10000 while unknown.
    private int doubleAppUserId;
    private boolean doubleAppEnabled;

    public static boolean isFreeFormModeOn() {
        return freeFormModeOn;
    }

    /**
     * Shows the float message on mainHandler's thread; onCreate posts it when the freeform flag is
     * already set, and the EnabledEvent handler posts it when auto split is enabled.
     */
    Runnable startFloatIconRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtils.logInfo(TAG, "mStartFloatIconServiceRunnable");
            SmartMultWindowUtils.showFloatMessage(getApplicationContext());
        }
    };

    /**
     * Hides the float message and sets the float icon's visibility from the
     * "AblePassiveMessageActivity" whitelist: with no list the icon is hidden; with a list it is
     * visible only if the top running task's activity is in it, e.g. top "pkg/.Main" present in
     * the list → visible; with no top task the icon visibility is left unchanged.
     */
    Runnable stopFloatIconRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtils.logInfo(TAG, "mStopFloatIconServiceRunnable");
            boolean isAblePassiveMsg = false;
            ArrayList<String> allSplitList = (ArrayList<String>) AppWhiteListConfig
                    .getInstance().getConfigMap().get("AblePassiveMessageActivity");
            FloatIconManager mFloatIconManager = FloatIconManager.getInstance(getApplicationContext());
            if (allSplitList == null) {
                mFloatIconManager.setFloatIconVisible(isAblePassiveMsg);
            } else {
                SystemServicesProxy surfaceProxy = SystemServicesProxy.getInstance(getApplication());
                ActivityManager.RunningTaskInfo openSinfo = surfaceProxy.getRunningTask();
                if (openSinfo != null && openSinfo.topActivity != null) {
                    ComponentName topActivity = openSinfo.topActivity;
                    String act = topActivity.flattenToShortString();
                    isAblePassiveMsg = allSplitList.contains(act);
                    mFloatIconManager.setFloatIconVisible(isAblePassiveMsg);
                }
            }
            // The float message is hidden in every branch, even when the icon itself stays
            // visible.
            SmartMultWindowUtils.hideFloatMessage(getApplicationContext());
        }
    };

    /**
     * Sends StartEvent; MotorObserver posts it with a 500 ms delay after removing any pending
     * copy, so several quick changes of the motor setting produce one event.
     */
    Runnable motorRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtils.logInfo(TAG, "mMotorServiceRunnable");
            EventBus.getDefault().send(new StartEvent());
        }
    };

    /**
     * The thread and handler are created together in initCheckActivityHandler; message code 1
     * carries the resumed ComponentName in msg.obj.
     */
    private HandlerThread checkActivityThread = null;
    private Handler checkActivityHandler = null;
    private final int checkActivityMsg = 1;
    /**
     * Binder callback for activity resumes: each resume removes any queued check and queues a new
     * one 200 ms later, so a burst of resumes (A, B, C within 200 ms) is checked only once, for C.
     * Any exception is logged rather than passed back to the caller.
     */
    private IActivityObserver activityObserver = new IActivityObserver.Stub() {
        @Override
        public void activityResumed(int userId, int taskId,
                                    ComponentName componentName) {
            try {
                Message msg = new Message();
                msg.what = checkActivityMsg;
                msg.obj = componentName;
                checkActivityHandler.removeMessages(checkActivityMsg);
                checkActivityHandler.sendMessageDelayed(msg, 200);
            } catch (Exception e){
                LogUtils.logWarn(TAG, "something wrong:" + e);
            }
        }
        // Pauses are ignored; only resumes trigger the float icon check.
        @Override
        public void activityPaused(int userId, int taskId,
                                   ComponentName componentName) {
        }
    };

    // Reports the adjust event for the top freeform task once drag resizing is over and not limited.
    private void onDragResizeStateChange(Context context) {
        // Both flags are true only when their setting reads 0, so the event is reported only when
        // in_drag_resize and drag_resize_limited are both 0; if either one reads 1, nothing
        // happens.
        boolean inDragResize = Settings.System.getInt(context.getContentResolver(),
                "in_drag_resize", 0) == 0;
        boolean limited = Settings.System.getInt(context.getContentResolver(),
                "drag_resize_limited", 0) == 0;
        if (inDragResize && limited) {
            SystemServicesProxy surfaceProxy = SystemServicesProxy.getInstance(getApplicationContext());
            // With no proxy or no freeform root task there is nothing to report, and the else
            // branch logs an error instead.
            ActivityTaskManager.RootTaskInfo sinfo = surfaceProxy != null ? surfaceProxy.getCurrentFreeformRootTaskInfo() : null;
            if (sinfo != null && sinfo.topActivity != null) {
                ComponentName topActivity = sinfo.topActivity;
                String packageName = topActivity.getPackageName();
                HashMap<String, String> params = new HashMap<>();
                // Each event carries a fresh random UUID, so two reports for the same package are
                // not merged.
                params.put("uuid", UUID.randomUUID().toString());
                params.put("adjust", "1");
                params.put("pkgname", packageName);
                EventTransferProxy.singleEvent("A330", "A330|10056", System.currentTimeMillis(), 0, params);
            } else {
                LogUtils.logError(TAG, "showMinimizedFloatIcon sinfo is null");
            }
        }
    }

    /**
     * Forwards a package add, remove or replace to the FreeformUtils edit list, tagging it 1 for
     * the double-app user and 0 otherwise. The package name is the scheme-specific part of the
     * data URI, e.g. "package:com.example.app" → "com.example.app". It does nothing when the data
     * URI is missing or the UID extra is absent (read as -1).
     */
    private void processPackageChange(Intent intent, String action) {
        Uri uri = intent.getData();
        if (uri == null) {
            LogUtils.logError(TAG, "get intent data null, return");
            return;
        }

        String packageName = uri.getSchemeSpecificPart();
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        // The double-app user id is read again on every broadcast; if it is still -10000, the
        // block below checks whether that user exists and reads the id a second time.
        doubleAppUserId = SmartMultWindowUtils.getDoubleAppUserId(this);
        LogUtils.logDebug(TAG, "action packageName:" + packageName + " uid:" + uid + " mDoubleAppUserId:" + doubleAppUserId);
        if (packageName != null && uid != -1) {
            // UserHandle.getUserId takes the user part of a UID, e.g. uid 1010123 → user 10, which
            // is then compared with the double-app user id.
            int userId = UserHandle.getUserId(uid);
            boolean isDoubleApp = false;
            if (doubleAppUserId == -10000) {
                doubleAppEnabled = SmartMultWindowUtils.isDoubleAppUserExist(this);
                doubleAppUserId = SmartMultWindowUtils.getDoubleAppUserId(this);
            }
            // A change counts as a double-app change only when the id is known and equals the user
            // that owns the broadcast UID.
            if (doubleAppUserId != -10000 && userId == doubleAppUserId) {
                isDoubleApp = true;
            }

            // For packages that are not default-added, a double-user broadcast stops here when the
            // package manager reports the package unavailable for that user, so such a broadcast
            // reaches the edit list only while the package is still available to that user.
            if (!FreeformUtils.isDefaultAddedApp(packageName)) {
                IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
                try {
                    if (!pm.isPackageAvailable(packageName, doubleAppUserId) && isDoubleApp) {
                        return;
                    }
                } catch (Exception e) {
                    // A failed availability query is only logged; processing continues to the
                    // action dispatch below as if the package were available.
                    LogUtils.logError(TAG, "processPackageChange-e = " + e);
                }
            }
            // Only these three actions change the edit list; any other action falls through with
            // no effect.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                FreeformUtils.getInstance(getApplicationContext()).addAppToEditList(getApplicationContext(), packageName, isDoubleApp ? 1 : 0);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                FreeformUtils.getInstance(getApplicationContext()).removeAppFromEditList(getApplicationContext(), packageName, isDoubleApp ? 1 : 0);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                FreeformUtils.getInstance(getApplicationContext()).restoreAppInEditList(getApplicationContext(), packageName, isDoubleApp ? 1 : 0);
            }
        }
    }

    /**
     * Writes a heap dump to the given path; an IOException is logged and not rethrown. It is
     * reached only from ConfigUpdateReceiver, after the system property, model and path checks.
     */
    public void dumpHprofData(String path) {
        try {
            Debug.dumpHprofData(path);
        } catch (IOException e) {
            LogUtils.logInfoWithThrowable(TAG, "dumpHprofData IOException:", e);
        }
    }

    /**
     * Registers each receiver only while its field is null, so calling this again does not
     * register a receiver twice. ConfigUpdateReceiver is registered under four separate filters,
     * two of which require the sender to hold the multi-window permission, and AppChangeReceiver
     * is registered twice.
     */
    public void registerReceivers() {
        if (screenStateReceiver == null) {
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction("com.vivo.appshare.ACTION_DISPLAY_PAUSE");
            screenStateFilter.addAction("com.vivo.appshare.ACTION_DISPLAY_RESUME");
            // The gesture-start action is added only on restricted builds; ScreenStateReceiver
            // uses it to minimize a freeform window shortly after the gesture.
            if (AppConfig.isRestricted()) {
                screenStateFilter.addAction("com.vivo.upslide.intent.action.GESTURE_START");
            }
            screenStateReceiver = new ScreenStateReceiver();
            getApplicationContext().registerReceiver(screenStateReceiver, screenStateFilter);
        }

        if (configUpdateReceiver == null) {
            configUpdateReceiver = new ConfigUpdateReceiver();
            IntentFilter configUpdateFilter = new IntentFilter();
            configUpdateFilter.addAction("com.vivo.action.GENERATE_HPROF_FILE");
            // Passing a permission here means only senders that hold it can deliver the heap-dump
            // action.
            getApplicationContext().registerReceiver(configUpdateReceiver, configUpdateFilter,
                    "android.permission.smartmultiwindow.SMARTMULTIWINDOW_OP", null);

            IntentFilter unifiedConfigUpdateFilter = new IntentFilter();
            unifiedConfigUpdateFilter
                    .addAction("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_MultiWindowConfig");
            getApplicationContext().registerReceiver(configUpdateReceiver, unifiedConfigUpdateFilter);

            IntentFilter lockstateUpdateFilter = new IntentFilter();
            lockstateUpdateFilter
                    .addAction("com.android.action.videoplayer.lockstatechange");
            getApplicationContext().registerReceiver(configUpdateReceiver,
                    lockstateUpdateFilter);

            IntentFilter backupFilter = new IntentFilter();
            backupFilter.addAction("vivo.multiwindow.action.BACKUP_RESTORE_COMPLETE");
            getApplicationContext().registerReceiver(configUpdateReceiver, backupFilter,
                    "android.permission.smartmultiwindow.SMARTMULTIWINDOW_OP", null);
        }
        if (powerSaveReceiver == null) {
            IntentFilter powerSaveStateFilter = new IntentFilter();
            powerSaveStateFilter.addAction("intent.action.super_power_save_send");
            powerSaveReceiver = new PowerSaveReceiver();
            getApplicationContext().registerReceiver(powerSaveReceiver, powerSaveStateFilter);
        }

        if (appChangeReceiver == null) {
            appChangeReceiver = new AppChangeReceiver();
            IntentFilter appChangeFilter = new IntentFilter();
            appChangeFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            appChangeFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            appChangeFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            appChangeFilter.addDataScheme("package");

            // Registering for UserHandle.ALL lets package changes of other users, including the
            // double-app user, reach processPackageChange; the "package" data scheme matches the
            // package URIs of these broadcasts.
            getApplicationContext().registerReceiverAsUser(appChangeReceiver,
                    UserHandle.ALL, appChangeFilter, null, null);
            // The whitelist action gets its own filter because a filter that declares a data
            // scheme does not match an intent without data.
            getApplicationContext().registerReceiver(appChangeReceiver,
                    new IntentFilter("com.android.action.loadwhitelisttodatabase"));
        }

        if (floatMessageSwitchReceiver == null) {
            floatMessageSwitchReceiver = new FloatMessageSwitchReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.vivo.smartmultiwindow.floatmessage.switch");
            // Senders need the float-message switch permission for this action to be delivered.
            getApplicationContext().registerReceiver(floatMessageSwitchReceiver,
                    intentFilter, "android.permission.smartmultiwindow.FLOATMESSAGE_SWITCH", null);
        }
    }

    /**
     * Uses -1 as a "not set" sentinel: a stored 0.8 updates SmartMultWindowUtils.freeformScale to
     * 0.8, while a missing value or a read failure leaves the scale as it was.
     */
    private void onFreeformDragResizeScaleChange(Context context) {
        float freeformScaleSettings = -1;
        try {
            freeformScaleSettings = Settings.System.getFloat(context.getContentResolver(), "drag_resize_scale", -1f);
        } catch (Exception e) {
            LogUtils.logError(TAG, "onFreeformDragResizeScaleChange e:" + e.getMessage());
        }
        if (freeformScaleSettings != -1) {
            SmartMultWindowUtils.freeformScale = freeformScaleSettings;
            LogUtils.logInfo(TAG, "onFreeformDragResizeScaleChange update scale to :" + freeformScaleSettings);
        }
    }

    /**
     * Unregisters the receivers created by registerReceivers; a single unregisterReceiver call
     * removes every filter registered for that receiver object, which covers the four filters of
     * configUpdateReceiver and both registrations of appChangeReceiver. The first three fields are
     * nulled so that registerReceivers can create them again.
     */
    public void unregisterReceivers() {
        if (screenStateReceiver != null) {
            getApplicationContext().unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }

        if (configUpdateReceiver != null) {
            getApplicationContext().unregisterReceiver(configUpdateReceiver);
            configUpdateReceiver = null;
        }
        if (powerSaveReceiver != null) {
            getApplicationContext().unregisterReceiver(powerSaveReceiver);
            powerSaveReceiver = null;
        }
        if (appChangeReceiver != null) {
            getApplicationContext().unregisterReceiver(appChangeReceiver);
        }
    }

    private void onFreeformOnceSettingsChange(Context context) {
        // Reads both one-time flags with a default of 0; only the value 1 counts as set.
        boolean freeformMinimizeSettings = 1 == Settings.System.getInt(context.getContentResolver(), "freeform_minimize_once", 0);
        boolean freeformFullScreenSettings = 1 == Settings.System.getInt(context.getContentResolver(), "freeform_fullscreen_once", 0);
        // The guide is disabled only on restricted builds or on ROM version 13 and above, and only
        // when both flags are 1, e.g. minimize_once 1 and fullscreen_once 0 → nothing happens.
        if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13) {
            if (freeformMinimizeSettings && freeformFullScreenSettings) {
                // Writing the disabled flag also stops later freeform entries from scheduling the
                // guide, because onFreeFormTaskExistsStatusChange checks this flag before posting
                // it.
                Settings.System.putInt(context.getContentResolver(), "freeform_drag_resize_guide_is_disabled", 1);
                FreeFormResizeManager.getInstance(context).dismissDragResizeGuide(true);
            }
        }
    }

    /**
     * Runs the initial fullscreen check on a background thread: the float message is shown when
     * the fullscreen flag is 1, the current task supports split, the freeform flag is off and
     * recents is not on top. The observer registration below runs synchronously, so
     * settingsObserver is set before onCreate reaches initCheckActivityHandler.
     */
    private void initGlobalVar() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean isFullScreen = 1 == Settings.System.getInt(
                        getApplicationContext().getContentResolver(),
                        "vivo_fullscreen_flag", 0);
                boolean isAllowActiveSpilt = SmartMultWindowUtils.isCurrentTaskSupportSplit(getApplicationContext(), true);
                if (isFullScreen && isAllowActiveSpilt &&
                        !SmartMultWindowUtils.getFreeformEnabledFlag()
                        && !SmartMultWindowUtils.isRecentsActivityRunningTop(getApplicationContext())) {
                    SmartMultWindowUtils.showFloatMessage(getApplicationContext());
                }
            }
        }, "initGlobalVar").start();

        registerSettingsValueObserver();
    }

    /**
     * Uses the static isLandscape flag so each direction resizes only once: entering fullscreen
     * resizes only when not already landscape, and leaving it returns to portrait only when
     * landscape.
     */
    private void onFreeformFullscreenModeChange(Context context) {
        ContentResolver resolver = context.getContentResolver();
        boolean enterFullscreen = 1 == Settings.System.getInt(resolver, "freeform_fullscreen_mode", 0);
        if (enterFullscreen) {
            LogUtils.logInfo(TAG, "enter fullscreen mode");
            if (!SmartMultWindowUtils.isLandscape) {
                FreeFormResizeManager.getInstance(context).resizeToFullscreen();
            }
        } else {
            LogUtils.logInfo(TAG, "exit fullscreen mode");
            if (SmartMultWindowUtils.isLandscape) {
                FreeFormResizeManager.getInstance(context).resizeToPortrait();
            }
        }
    }

    /**
     * The observer overrides only onChange(boolean), so every change of the fullscreen flag runs
     * the same check whatever URI is passed.
     */
    private void registerSettingsValueObserver() {
        settingsObserver = new SettingsValueObserver();
        settingsObserver.setContext(getApplicationContext());
        ContentResolver cr = getContentResolver();
        Uri fullSrceenFlagUri = Settings.System.getUriFor("vivo_fullscreen_flag");
        cr.registerContentObserver(fullSrceenFlagUri, true, settingsObserver);
    }

    /**
     * Acts as a one-shot signal: the value 1 marks the direct freeform state and writes -1 back;
     * that write fires the observer again, which reads -1 and does nothing.
     */
    private void onFreeformTransitChange(Context context) {
        if (Settings.System.getInt(context.getContentResolver(),
                "in_freeform_transit",
                -1) == 1) {
            SmartMultWindowUtils.inDirectFreeformState = true;
            Settings.System.putInt(context.getContentResolver(),
                    "in_freeform_transit",
                    -1);
        }
    }

    private void unregisterSettingsValueObserver() {
        getContentResolver().unregisterContentObserver(settingsObserver);
    }

    /**
     * Reacts only when the talkback check passes: it clears the freeform window if freeform mode
     * is on, and it sends AccessibilityServicesEnabledEvent if the freeform-enabled flag is set;
     * when the service is turned off nothing happens.
     */
    private void onAccessibilityServicesStatusChange(Context context) {
        boolean isAccessibilityServicesEnabled = SmartMultWindowUtils.isTalkBackEnabled(context);
        LogUtils.logInfo(TAG, "onAccessibilityServicesStatusChange:mIsAccessibilityServicesEnabled = " + isAccessibilityServicesEnabled);

        if (isAccessibilityServicesEnabled && freeFormModeOn) {
            SystemServicesProxy proxyInstance = SystemServicesProxy.getInstance(getApplicationContext());
            if (proxyInstance != null) {
                proxyInstance.clearFreeformState();
            }
        }
        if (isAccessibilityServicesEnabled && SmartMultWindowUtils.getFreeformEnabledFlag()) {
            EventBus.getDefault().send(new AccessibilityServicesEnabledEvent());
        }
    }

    /**
     * Posts the show runnable only when the freeform-enabled flag is already set at startup,
     * removing any pending copy first.
     */
    private void startFloatIconIfSplitMode() {
        if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
            mainHandler.removeCallbacks(startFloatIconRunnable);
            mainHandler.post(startFloatIconRunnable);
        }
    }

    /**
     * One-shot signal: the value 1 shows the unsupported-activity toast and resets the setting to
     * 0; the reset fires the observer again, which reads 0 and shows nothing.
     */
    private void onNotSupportFreeformActivityChange(Context context) {
        int freMinimizeSettings = Settings.System.getInt(context.getContentResolver(), "not_support_freeform_activity", 0);
        LogUtils.logDebug(TAG, "onNotSupprotFreeformActivityChange notSupportActivityShow:" + freMinimizeSettings);
        if (freMinimizeSettings == 1) {
            Toast.makeText(context, R.string.string_vivo_smartmultiwindow_split_nonsupport_text_pad, Toast.LENGTH_SHORT).show();
            Settings.System.putInt(context.getContentResolver(), "not_support_freeform_activity", 0);
        }
    }

    /**
     * whitelistSwitch falls back to "on" when the setting is unset or cannot be read; a ResetEvent
     * runs this method again.
     */
    private void initSwitchSetting() {
        try {
            whitelistSwitch = Settings.System.getString(getApplicationContext().getContentResolver(), "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception e) {
            LogUtils.logError(TAG, "VivoMultiWindowAppException-hasInitSwitchSetting-e = " + e);
        }
        if (whitelistSwitch == null) {
            whitelistSwitch = "on";
        }
    }

    /**
     * Reads from the Secure table, matching the Secure URI that registerFreeformObserver watches
     * for this key.
     */
    private void onNavigationModeChange(Context context) {
        navigationMode = Settings.Secure.getInt(context.getContentResolver(), "navigation_gesture_on", 0);
        LogUtils.logDebug(TAG, "onNavigationModeChange mNavigationMode:" + navigationMode);
    }

    /**
     * Replaces minimizeObserver with a new instance each time it is called;
     * unregisterMinimizeObserver removes only the instance currently held in the field.
     */
    private void registerMinimizeObserver() {
        minimizeObserver = new FreeFormMinimizedObserver(getApplicationContext());
        ContentResolver cr = getContentResolver();
        Uri minimizeUri = Settings.System.getUriFor("freeform_minimize");
        cr.registerContentObserver(minimizeUri, true, minimizeObserver);
    }

    private void onNotificationModeChange(Context context) {
        notificationMode = Settings.System.getInt(getApplicationContext().getContentResolver(), "freeform_float_message_enable", 0);
        LogUtils.logDebug(TAG, "onNotificationModeChage mNotificationMode:" + notificationMode);
    }

    private void unregisterMinimizeObserver() {
        getContentResolver().unregisterContentObserver(minimizeObserver);
    }

    /**
     * Only the value 1 shows the resize rectangle; the rectangle is dismissed elsewhere, by the
     * rotation and IME handlers or on freeform exit.
     */
    private void onFreeFormResizeTask(Context context) {
        boolean freeFormResizeTask = 1 == Settings.System.getInt(context.getContentResolver(), "freeform_resize", 0);
        LogUtils.logInfo(TAG, "onFreeFormResizeTask isFreeFormResizeTask = " + freeFormResizeTask);
        if (freeFormResizeTask) {
            FreeFormResizeManager.getInstance(context).showResizeRect();
        }
    }

    /**
     * motorObserverRegistered makes registration happen once, and unregisterMotorObserver clears
     * it, so the pair can be called again in order.
     */
    private void registerMotorObserver() {
        if (!motorObserverRegistered) {
            motorObserverRegistered = true;
            motorObserver = new MotorObserver(getApplicationContext());
            ContentResolver cr = getContentResolver();
            Uri motorModeUri = Settings.System.getUriFor("motor_mode_enabled");
            cr.registerContentObserver(motorModeUri, true, motorObserver);
        }
    }

    /**
     * A rotation during a resize cancels the resize: the in-progress flag is cleared and the
     * rectangle is dismissed; with no resize in progress, nothing happens.
     */
    private void onFreeFormResizeRotationChange(Context context) {
        boolean rotateOnResize = 1 == Settings.System.getInt(context.getContentResolver(), "freeform_rotate_when_resize", 0);
        LogUtils.logInfo(TAG, "onFreeFormResizeRotationChange isResizingAndRotating = " + rotateOnResize);
        if (rotateOnResize && FreeFormResizeManager.getInstance(context).isResizeInProgress()) {
            FreeFormResizeManager.getInstance(context).setResizeInProgress(false);
            FreeFormResizeManager.getInstance(context).dismissResizeRect();
        }
    }

    private void unregisterMotorObserver() {
        if (motorObserverRegistered) {
            motorObserverRegistered = false;
            getContentResolver().unregisterContentObserver(motorObserver);
        }
    }

    /**
     * Same cancellation as the rotation case, triggered when the IME adjusts the window during a
     * resize.
     */
    private void onFreeformResizeAdjustForImeChange(Context context) {
        boolean adjustForImeOnResize = 1 == Settings.System.getInt(context.getContentResolver(), "freeform_adjustforime_when_resize", 0);
        LogUtils.logInfo(TAG, "onFreeformResizeAdjustForImeChange isResizingAndAdjustForIme = " + adjustForImeOnResize);
        if (adjustForImeOnResize && FreeFormResizeManager.getInstance(context).isResizeInProgress()) {
            FreeFormResizeManager.getInstance(context).setResizeInProgress(false);
            FreeFormResizeManager.getInstance(context).dismissResizeRect();
        }
    }

    /**
     * A single observer instance watches every key below, and FreeFormStatusObserver.onChange
     * picks the handler by URI. The second-display key is watched only when the multi-display
     * state is set after init, and the accessibility and navigation keys come from the Secure
     * table while the others come from System.
     */
    private void registerFreeformObserver() {
        freeformObserver = new FreeFormStatusObserver(getApplicationContext());
        ContentResolver cr = getContentResolver();
        Uri uri = Settings.System.getUriFor("smartmultiwindow_freeform");
        cr.registerContentObserver(uri, true, freeformObserver);

        Uri freeformResizeUri = Settings.System.getUriFor("freeform_resize");
        cr.registerContentObserver(freeformResizeUri, true, freeformObserver);

        Uri freeformRotationUri = Settings.System.getUriFor("freeform_rotate_when_resize");
        cr.registerContentObserver(freeformRotationUri, true, freeformObserver);

        Uri freeformResizeAdjustForImeUri = Settings.System.getUriFor("freeform_adjustforime_when_resize");
        cr.registerContentObserver(freeformResizeAdjustForImeUri, true, freeformObserver);

        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            Uri secondDisplayUri = Settings.System
                    .getUriFor("freeform_moved_to_second_display");
            cr.registerContentObserver(secondDisplayUri, true, freeformObserver);
        }

        Uri uriDoNotDisturb = Settings.System.getUriFor("game_do_not_disturb");
        cr.registerContentObserver(uriDoNotDisturb, true, freeformObserver);

        Uri shieldMsg = Settings.System.getUriFor("enabled_shield_top_preview");
        cr.registerContentObserver(shieldMsg, true, freeformObserver);

        Uri uriGameMode = Settings.System.getUriFor("is_game_mode");
        cr.registerContentObserver(uriGameMode, true, freeformObserver);

        Uri competitionEnable = Settings.System.getUriFor("enabled_competition_mode");
        cr.registerContentObserver(competitionEnable, true, freeformObserver);

        Uri gamecubeNotificationEnable = Settings.System.getUriFor("gamecube_block_notification_on");
        cr.registerContentObserver(gamecubeNotificationEnable, true, freeformObserver);

        Uri gamecubePictureInPictureEnable = Settings.System.getUriFor("gamecube_block_pic_in_pic");
        cr.registerContentObserver(gamecubePictureInPictureEnable, true, freeformObserver);

        Uri ime = Settings.System.getUriFor("ime_freeform");
        cr.registerContentObserver(ime, true, freeformObserver);

        Uri gameInputImeTop = Settings.System.getUriFor("game_show_ime_pos");
        cr.registerContentObserver(gameInputImeTop, true, freeformObserver);

        Uri fullscreenMode = Settings.System.getUriFor("freeform_fullscreen_mode");
        cr.registerContentObserver(fullscreenMode, true, freeformObserver);

        Uri directFreeformTrasnit = Settings.System.getUriFor("in_freeform_transit");
        cr.registerContentObserver(directFreeformTrasnit, true, freeformObserver);

        Uri accessibilityServicesState = Settings.Secure.getUriFor(FreeFormStatusObserver.VIVO_SETTINGS_ACCESSIBILITY_STATE);
        cr.registerContentObserver(accessibilityServicesState, true, freeformObserver);

        Uri scaleChange = Settings.System.getUriFor("drag_resize_scale");
        cr.registerContentObserver(scaleChange, true, freeformObserver);

        Uri dragResize = Settings.System.getUriFor("in_drag_resize");
        cr.registerContentObserver(dragResize, true, freeformObserver);

        Uri dragResizeLimited = Settings.System.getUriFor("drag_resize_limited");
        cr.registerContentObserver(dragResizeLimited, true, freeformObserver);

        Uri freeformDragResizeGuideIsDisabled = Settings.System.getUriFor("freeform_drag_resize_guide_is_disabled");
        cr.registerContentObserver(freeformDragResizeGuideIsDisabled, true, freeformObserver);

        Uri freeformMinimize = Settings.System.getUriFor("freeform_minimize_once");
        cr.registerContentObserver(freeformMinimize, true, freeformObserver);

        Uri freeformFullscreen = Settings.System.getUriFor("freeform_fullscreen_once");
        cr.registerContentObserver(freeformFullscreen, true, freeformObserver);

        Uri notSupportFreeformActivity = Settings.System.getUriFor("not_support_freeform_activity");
        cr.registerContentObserver(notSupportFreeformActivity, true, freeformObserver);

        Uri navigationModeChange = Settings.Secure.getUriFor("navigation_gesture_on");
        cr.registerContentObserver(navigationModeChange, true, freeformObserver);

        Uri notificationModeUri = Settings.System.getUriFor("freeform_float_message_enable");
        cr.registerContentObserver(notificationModeUri, true, freeformObserver);
    }

    private void onFreeFormMovedToSecondDisplay(Context context) {
        // Only the value 1 shows the toast; resetting the key to 0 is logged and nothing else
        // happens.
        boolean isMovedToSecondDisplay = 1 == Settings.System.getInt(context.getContentResolver(),
                "freeform_moved_to_second_display", 0);
        LogUtils.logInfo(TAG, "onFreeFormMovedToSecondDisplay isMovedToSecondDisplay = " + isMovedToSecondDisplay);
        if (isMovedToSecondDisplay) {
            String appName = null;
            // The launcher's title field is used as the package name for the label lookup.
            String packageName = FloatLauncherManager.getInstance(context).title;
            int rotatedegree = FloatLauncherManager.getInstance(context).rotationDegree;
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                appName = packageManager.getApplicationLabel(info).toString();
            } catch (Exception e) {
                LogUtils.logError(TAG, "get app name failed!");
            }
            // When the launcher's rotationDegree is 1, the label gets the badge of the double-app
            // user.
            if (rotatedegree == 1 && appName != null) {
                appName = (String) packageManager.getUserBadgedLabel(appName,
                        new UserHandle(SmartMultWindowUtils.getDoubleAppUserId(context)));
            }
            Toast.makeText(context, getString(R.string.string_vivo_freeform_open_in_second_display, appName), 2000).show();
        }
    }

    private void unregisterFreeformObserver() {
        getContentResolver().unregisterContentObserver(freeformObserver);
    }

    /**
     * Sends ShowEvent on any change of the key, whatever its new value.
     */
    private void onGameModeSwitchChange(Context context) {
        LogUtils.logDebug(TAG, "onGameModeSwitchChange");
        EventBus.getDefault().send(new ShowEvent());
    }

    /**
     * The thread is started before getLooper is called, and HandlerThread.getLooper waits until
     * the looper exists, so the handler is always bound to the check thread rather than to the
     * main thread.
     */
    private void initCheckActivityHandler() {
        checkActivityThread = new HandlerThread("CheckActivityHandlerThread");
        checkActivityThread.start();

        checkActivityHandler = new Handler(checkActivityThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any of these gates leaves the icon unchanged: a user-id check failure, a blocked
                // second display, the freeform-enabled flag being set, or auto split being
                // disabled.
                if (!SmartMultWindowUtils.checkCurrentUserId(true)) {
                    return;
                }

                if ((SmartMultWindowUtils.getMultiDisplayStateAfterInit() && !SmartMultWindowUtils.secondDisplayAllowed) ||
                        SmartMultWindowUtils.getFreeformEnabledFlag() ||
                        !SmartMultWindowUtils.isAudoSplitEnabled(getApplicationContext())) {
                    return;
                }

                switch (msg.what){
                    case checkActivityMsg:
                    {
                        ComponentName componentName = (ComponentName)msg.obj;
                        if (componentName == null) {
                            return;
                        }
                        if (isAppShareDisplaying) {
                            return;
                        }
                        // Replays the fullscreen check for the newly resumed activity;
                        // settingsObserver is already set because initGlobalVar runs before this
                        // handler is created.
                        if (wasFullScreenActivity) {
                            wasFullScreenActivity = false;
                            settingsObserver.onChange(true);
                        }
                        String activityName = componentName.flattenToShortString();
                        boolean isAblePassiveMsg = false;
                        FloatIconManager floatIconManager = FloatIconManager.getInstance(getApplicationContext());
                        HashMap<String, ArrayList<String>> configMap = AppWhiteListConfig.getInstance().getConfigMap();
                        // Without the icon manager, the config map or the
                        // "AblePassiveMessageActivity" list there is nothing to compare against,
                        // so the icon is left unchanged.
                        if (floatIconManager == null || configMap == null) {
                            return;
                        }
                        ArrayList<String> freeformList = configMap.get("AblePassiveMessageActivity");
                        if (freeformList == null) {
                            return;
                        }

                        SystemServicesProxy surfaceProxy = SystemServicesProxy.getInstance(getApplicationContext());
                        ActivityTaskManager.RootTaskInfo openSinfo = surfaceProxy.getCurrentFreeformRootTaskInfo();
                        // Resuming the activity that is already on top of the freeform root task
                        // leaves the icon unchanged, e.g. the freeform window's own activity
                        // resuming; any other resumed activity is evaluated.
                        if (openSinfo == null || openSinfo.topActivity == null || activityName == null
                                || !activityName.equals(openSinfo.topActivity.flattenToShortString())) {
                            isAblePassiveMsg = freeformList.contains(activityName);
                            boolean isResizeable = SmartMultWindowUtils.isVivoResizeableActivity(activityName)
                                    && (!SmartMultWindowUtils.isSecureOrAllowedActivity(activityName));
                            LogUtils.logDebug(TAG, "Activity:" + activityName + " isAblePassiveMsg = " + isAblePassiveMsg
                                    + ", isAllowActiveSplit = " + isResizeable);
                            // The icon is shown when the activity is whitelisted or the passive
                            // switch is "on", and the activity is resizeable but not a secure or
                            // allowed activity; e.g. whitelisted but not resizeable → hidden.
                            if ((isAblePassiveMsg || "on".equals(passiveMsgSwitch)) && isResizeable) {
                                floatIconManager.setFloatIconVisible(true);
                                floatIconManager.showFloatIcon();
                            } else {
                                floatIconManager.setFloatIconVisible(false);
                                floatIconManager.hideFloatIcon();
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Sends DismissEvent on any change; two keys, the top-preview shield and the gamecube
     * notification block, share this handler.
     */
    private void onGameShieldMessagesChange(Context context) {
        LogUtils.logDebug(TAG, "onGameShieldMessagesChange");
        EventBus.getDefault().send(new DismissEvent());
    }

    /**
     * Must run after initCheckActivityHandler, because every resume callback posts to
     * checkActivityHandler.
     */
    private void registerActivityObserver() {
        LogUtils.logDebug(TAG, "registerActivityObserver.");
        SystemServicesProxy serviceProxy = SystemServicesProxy.getInstance(this);
        serviceProxy.addActivityObserver(activityObserver);
    }

    private void onGameModeStatusChange(Context context) {
        LogUtils.logDebug(TAG, "onGameModeStatusChange");
        int isGameMode = 0;
        try {
            isGameMode = Settings.System.getInt(context.getContentResolver(), "is_game_mode", 0);
        } catch (Exception e) {
            LogUtils.logError(TAG, "onGameModeStatusChange e:" + e);
        }
        LogUtils.logInfo(TAG, "is_game_mode:" + isGameMode);
        // Only the value 1, when the foreground app is a freeform-fullscreen app, shows the icon
        // and sends ShowEvent; leaving game mode does nothing here.
        if (isGameMode == 1) {
            if (!FreeFormFloatMessageWindowManager.getInstance(context).isVivoFreeformFullscreenApp()) {
                return;
            }
            FloatIconManager floatIconManager = FloatIconManager.getInstance(getApplicationContext());
            if (floatIconManager == null) {
                return;
            }

            LogUtils.logInfo(TAG, "game mode change start float service");
            floatIconManager.showFloatIcon();
            EventBus.getDefault().send(new ShowEvent());
        }
    }

    private void unregisterActivityObserver() {
        LogUtils.logDebug(TAG, "unregisterActivityObserver.");
        SystemServicesProxy serviceProxy = SystemServicesProxy.getInstance(this);
        serviceProxy.removeActivityObserver(activityObserver);
    }

    /**
     * Shared by the competition-mode key and the picture-in-picture block key: it always sends
     * RefreshEvent but clears the freeform state only when a freeform root task exists.
     */
    private void onGameCompetitionModeEnableChange(Context context) {
        LogUtils.logDebug(TAG, "onGameCompetitionModeEnableChange");
        EventBus.getDefault().send(new RefreshEvent());
        SystemServicesProxy proxyInstance = SystemServicesProxy.getInstance(getApplicationContext());
        if (proxyInstance != null && proxyInstance.getCurrentFreeformRootTaskInfo() != null) {
            proxyInstance.clearFreeformState();
        }
    }

    private void onGameShowInput(Context context) {
        int imeTop = Settings.System.getInt(context.getContentResolver(), "game_show_ime_pos", -1);
        LogUtils.logDebug(TAG, "onGameShowInput inputTop:" + imeTop);
        // -1 means no IME position was written, so the icon layout is left alone.
        if (imeTop != -1) {
            FreeFormIconManager.getInstance(context).adjustForInputMethod(imeTop);
        }
    }

    private void onSoftInputStatusChange(Context context) {
        try {
            boolean isFreeFormMode = 1 == Settings.System.getInt(context.getContentResolver(), "smartmultiwindow_freeform", 0);
            int ime = Settings.System.getInt(context.getContentResolver(), "ime_freeform", 0);
            int remindTime = Settings.System.getInt(context.getContentResolver(), "ime_noti_time", 0);
            // The counter limits the reminder to three in total: stored values 0, 1 and 2 allow a
            // reminder and are raised by one, and once the value reaches 3 canRemind is false.
            boolean canRemind = remindTime < 3;
            boolean isUsingDefaultIme = SmartMultWindowUtils.isUsingDefaultIme(context);
            LogUtils.logDebug(TAG, "onSoftInputStatusChange isFreeFormMode = " + isFreeFormMode + "; imeStatus = " + ime
                    + "; remindTime = " + remindTime + "; isUsingDefaultIme = " + isUsingDefaultIme);
            // All five conditions must hold: the IME is showing in freeform, this session has not
            // reminded yet, freeform is on, the limit is not reached, and the IME is not the
            // default one.
            if ((ime == 1) && imeReminderPending && isFreeFormMode && canRemind && !isUsingDefaultIme) {
                remindTime++;
                // On overseas builds no toast is shown, but the counter still increases and the
                // pending flag is still cleared.
                if (!AppConfig.isOverseas) {
                    Toast.makeText(context, R.string.string_vivo_smartmultiwindow_freeform_toast_use_default_ime, Toast.LENGTH_SHORT).show();
                }
                imeReminderPending = false;
                Settings.System.putInt(context.getContentResolver(), "ime_noti_time", remindTime);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "onSoftInputStatusChange e:" + e.getMessage());
        }
    }

    /**
     * Handles every change of the freeform setting: 1 starts a freeform session and 0 ends one,
     * reporting its duration and restarting any launch that was queued until freeform closed. In
     * both cases the overseas keyboard settings are updated and a freeform check is scheduled.
     */
    private void onFreeFormTaskExistsStatusChange(Context context) {
        boolean isFreeFormMode = 1 == Settings.System
                .getInt(context.getContentResolver(), "smartmultiwindow_freeform", 0);
        freeFormModeOn = isFreeFormMode;
        LogUtils.logInfo(TAG, "onFreeFormTaskExistsStatusChange-onChange isFreeFormMode = " + isFreeFormMode);
        if (isFreeFormMode) {
            imeReminderPending = true;
            // Records the start time that the exit branch uses to compute the session duration.
            startFreeFormTimeMillis = System.currentTimeMillis();
            FreeFormIconManager.getInstance(context).resetLastRect();
            FreeFormResizeManager.getInstance(context).recordLastRotation();
            SmartMultWindowUtils.setFreeformExternalMode(context, true);
            // The direct-freeform state set by onFreeformTransitChange is published to Settings so
            // that other code can see it.
            if (SmartMultWindowUtils.inDirectFreeformState) {
                LogUtils.logInfo(TAG, "set vivo settings in direct freeform true(1)");
                Settings.System.putInt(getApplicationContext().getContentResolver(),
                        "smartmultiwindow_direct_freeform",
                        1);
            }
            boolean freeformDragResizeGuideDisabled = 1 == Settings.System.getInt(context.getContentResolver(),
                    "freeform_drag_resize_guide_is_disabled", 0);
            // Unless the guide has been disabled, it is shown 1500 ms later for the current
            // freeform task rectangle.
            if (!freeformDragResizeGuideDisabled) {
                mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        FreeFormResizeManager.getInstance(context).showDragResizeGuide(
                                FreeFormResizeManager.getInstance(context).getFreeformTaskRect(), true);
                    }
                }, 1500);
            }
        } else {
            // Exit resets the IME and fullscreen settings and the landscape flag, so the next
            // session starts in portrait with no IME state left over.
            imeReminderPending = false;
            Settings.System.putInt(getApplicationContext().getContentResolver(), "ime_freeform", 0);
            // exit fullscreen in freeform mode
            Settings.System.putInt(getApplicationContext().getContentResolver(), "freeform_fullscreen_mode", 0);
            SmartMultWindowUtils.isLandscape = false;
            FreeFormResizeManager.getInstance(context).setResizeInProgress(false);
            FreeFormResizeManager.getInstance(context).dismissResizeRect();
            FreeFormResizeManager.getInstance(context).dismissDragResizeGuide(true);
            SmartMultWindowUtils.setFreeformExternalMode(context, false);
            long endtime = System.currentTimeMillis();
            // Duration is end minus start, e.g. start 10000 and end 25000 → 15000 ms; when no
            // entry has been seen the start is 0, so the duration equals the current time.
            long duration = endtime - startFreeFormTimeMillis;
            LogUtils.logInfo(TAG, "FreeFormStatusObserver onChange duration = " + duration + ", startDockingTimeMillis = "
                    + endtime + ", startFreeFormTimeMillis = " + startFreeFormTimeMillis + " direct = " + SmartMultWindowUtils.inDirectFreeformState);

            // report event
            EventReporter mEventReporter = null;
            // The EventReporter statistics require reporting to be enabled and a real start time;
            // the EventTransferProxy events below are sent in both cases.
            if (StatsReporter.sEnabled && startFreeFormTimeMillis > 0) {
                mEventReporter = EventReporter.getInstance(context);
                mEventReporter.reportEvent("1072", "107229", startFreeFormTimeMillis, endtime, duration, 1, null);
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("rate", Float.toString(FloatLauncherManager.getInstance(context).getScale()));
                // Direct and non-direct sessions report different event codes, each carrying the
                // current launcher scale as "rate".
                if (SmartMultWindowUtils.inDirectFreeformState) {
                    mEventReporter.reportEvent("1072", "107278", System.currentTimeMillis(), System.currentTimeMillis(), 0, 1, hashMap);
                } else {
                    mEventReporter.reportEvent("1072", "107277", System.currentTimeMillis(), System.currentTimeMillis(), 0, 1, hashMap);
                }
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10034", startFreeFormTimeMillis, duration, params);

            HashMap<String, String> params2 = new HashMap<String, String>();
            if (SmartMultWindowUtils.inDirectFreeformState) {
                params2.put("uuid", UUID.randomUUID().toString());
                params2.put("rate", Float.toString(FloatLauncherManager.getInstance(context).getScale()));
                EventTransferProxy.singleEvent("A330", "A330|10042", System.currentTimeMillis(), 0, params2);
            } else {
                params2.put("uuid", UUID.randomUUID().toString());
                params2.put("rate", Float.toString(FloatLauncherManager.getInstance(context).getScale()));
                EventTransferProxy.singleEvent("A330", "A330|10041", System.currentTimeMillis(), 0, params2);
            }

            // The published direct flag and the static state are both cleared before any queued
            // launch runs, so a launch restarted below begins outside the direct state.
            if (SmartMultWindowUtils.inDirectFreeformState) {
                LogUtils.logInfo(TAG, "set vivo settings in direct freeform false(0)");
                Settings.System.putInt(getApplicationContext().getContentResolver(),
                        "smartmultiwindow_direct_freeform",
                        0);
            }
            LogUtils.logInfo(TAG, "set mInDirectFreeformState false");
            SmartMultWindowUtils.inDirectFreeformState = false;
            FreeFormIconManager.getInstance(getApplicationContext()).removeMinimizedIcon();

            // Runs at most one queued freeform launch, chosen in this order: bounds-based for one
            // package when bounds exist, extras-based for another package when the third extra
            // exists, from a PendingIntent when one is stored, otherwise a split start. The
            // package and PendingIntent fields are cleared before launching, so they are not
            // reused.
            if (SmartMultWindowUtils.pendingFreeformRestore) {
                SmartMultWindowUtils.pendingFreeformRestore = false;
                if ("com.vivo.healthcode".equals(SmartMultWindowUtils.pendingPackage) && SmartMultWindowUtils.pendingBounds != null) {
                    SmartMultWindowUtils.pendingPackage = null;
                    FreeFormController.getInstance(context).startActivityToFreeFormUseBounds(
                            SmartMultWindowUtils.pendingComponent, SmartMultWindowUtils.pendingWindowMode,
                            SmartMultWindowUtils.pendingUserId, SmartMultWindowUtils.pendingBounds);
                } else if ("com.vivo.supercard".equals(SmartMultWindowUtils.pendingPackage) && SmartMultWindowUtils.pendingExtraThree != null) {
                    SmartMultWindowUtils.pendingPackage = null;
                    FreeFormController.getInstance(context).startFreeFormWithExtras(
                            SmartMultWindowUtils.pendingComponent, SmartMultWindowUtils.pendingWindowMode,
                            SmartMultWindowUtils.pendingExtraOne, SmartMultWindowUtils.pendingUserId,
                            SmartMultWindowUtils.pendingExtraTwo, SmartMultWindowUtils.pendingExtraThree);
                } else if (SmartMultWindowUtils.pendingIntent != null) {
                    PendingIntent pendingIntent = SmartMultWindowUtils.pendingIntent;
                    SmartMultWindowUtils.pendingIntent = null;
                    FreeFormController.getInstance(context).startFreeFormFromPendingIntent(
                            pendingIntent, SmartMultWindowUtils.pendingComponent,
                                    SmartMultWindowUtils.pendingUserId);
                } else {
                    FreeFormController.getInstance(context).startActivityInSplit(
                            SmartMultWindowUtils.pendingComponent, SmartMultWindowUtils.pendingWindowMode,
                            SmartMultWindowUtils.pendingUserId);
                }
            }
            // A queued split restore is started after any freeform restore, and pendingSplitActive
            // marks that it is running.
            if (SmartMultWindowUtils.pendingSplitRestore) {
                SmartMultWindowUtils.pendingSplitRestore = false;
                SmartMultWindowUtils.pendingSplitActive = true;
                FreeFormController.getInstance(context).startActivityInSplit(
                        SmartMultWindowUtils.pendingComponent, SmartMultWindowUtils.pendingWindowMode,
                        SmartMultWindowUtils.pendingUserId);
            }
            // A queued minimize starts freeform with the stored flags, and pendingMinimized
            // records that this start is a minimized one.
            if (SmartMultWindowUtils.pendingMinimize) {
                SmartMultWindowUtils.pendingMinimize = false;
                SmartMultWindowUtils.pendingMinimized = true;
                FreeFormController.getInstance(context).startFreeFormWithFlags(
                        SmartMultWindowUtils.pendingWindowMode,
                        SmartMultWindowUtils.pendingUserId, SmartMultWindowUtils.pendingFlag);
            }
        }
        // On overseas builds with freeform support, the keyboard settings follow the freeform
        // state; they are skipped when the default IME is not the specific keyboard package, but
        // not when it is unknown (null).
        if (AppConfig.isOverseas) {
            if (MultiWindowConfig.getInstance().isFreeformSupported()) {
                String defaultIme = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.DEFAULT_INPUT_METHOD);
                if (defaultIme != null && !defaultIme.contains("com.emoji.keyboard.touchpal.vivo")) {
                    LogUtils.logInfo(TAG, "No TouchPal, just return.");
                    // Returning here also skips scheduleFreeformCheck below.
                    return;
                }
                touchPalHandler.setTouchPalAlphaEnabled(isFreeFormMode);
                touchPalHandler.saveTouchPalConfigs(!isFreeFormMode);
                touchPalHandler.restoreTouchPalConfig(isFreeFormMode);
            }
        }

        // Every change that reaches this point, entry or exit, schedules a freeform check through
        // the proxy.
        SystemServicesProxy proxyInstance = SystemServicesProxy.getInstance(context);
        if (proxyInstance != null) {
            proxyInstance.scheduleFreeformCheck();
        }
    }

    /**
     * Applies a float-message switch request sent by an activity, on mainHandler's thread; the
     * request is used only when the activity it names is still the current running activity.
     */
    class FloatMessageSwitchReceiver extends BroadcastReceiver {
        FloatMessageSwitchReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    String passivemsgSwitch = intent.getStringExtra("passivemsg_switch");
                    String currentActivityName = intent.getStringExtra("current_activity_name");
                    String currentRunningActivityName = SmartMultWindowUtils.getCurrentRunningActivityName(getApplicationContext());
                    LogUtils.logDebug(TAG, "FloatMessageSwitchReceiver onReceive passivemsgSwitch =" + passivemsgSwitch + " , currentActivityName = " + currentActivityName + " , currentRunningActivityName = " + currentRunningActivityName);
                    // Both names must be present and equal, so a request from an activity that is
                    // no longer on top is ignored.
                    if (currentActivityName != null && currentRunningActivityName != null) {
                        boolean ableto = false;
                        if (currentActivityName != null) {
                            if (currentActivityName.equals(currentRunningActivityName)) {
                                ableto = true;
                            }
                        }
                        if (ableto) {
                            FloatIconManager.getInstance(getApplicationContext()).setPassiveMsgSwitch(passivemsgSwitch);
                            passiveMsgSwitch = passivemsgSwitch;

                            // The value is stored even when it is neither "on" nor "off"; then the
                            // float message is neither shown nor hidden.
                            if ("on".equals(passivemsgSwitch)) {
                                SmartMultWindowUtils.showFloatMessage(getApplicationContext());
                            } else if ("off".equals(passivemsgSwitch)) {
                                SmartMultWindowUtils.hideFloatMessage(getApplicationContext());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reloads the whitelist switch from Settings when the bus delivers a ResetEvent.
     */
    public final void onBusEvent(ResetEvent event) {
        initSwitchSetting();
    }

    /**
     * With the enabled flag and auto split, the float message is shown at once; otherwise the stop
     * runnable runs after 500 ms, and a later show cancels only a pending show, not that stop.
     */
    public final void onBusEvent(EnabledEvent event) {
        boolean isAutoSplit = SmartMultWindowUtils.isAudoSplitEnabled(getApplicationContext());
        LogUtils.logInfo(TAG, "dockedTaskExistsChangedEvent.exists = " + event.enabled + ", isAutoSplit = " + isAutoSplit);
        if (event.enabled && isAutoSplit) {
            mainHandler.removeCallbacks(startFloatIconRunnable);
            mainHandler.post(startFloatIconRunnable);
        } else {
            mainHandler.removeCallbacks(stopFloatIconRunnable);
            mainHandler.postDelayed(stopFloatIconRunnable, 500);
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * whitelistSwitch is loaded by initSwitchSetting; packageManager is set in onCreate and used
     * for the app-label lookup of the second-display toast.
     */
    private String whitelistSwitch = "on";
    private PackageManager packageManager = null;
    private WindowManager windowManager;

    /**
     * The order matters: initGlobalVar creates settingsObserver before initCheckActivityHandler,
     * which uses it, and the check handler exists before registerActivityObserver lets resume
     * callbacks post to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo(TAG, "onCreate");

        initGlobalVar();
        startFloatIconIfSplitMode();
        initSwitchSetting();
        packageManager = getPackageManager();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        EventBus.getDefault().register(this);
        navigationMode = Settings.Secure.getInt(getApplicationContext().getContentResolver(), "navigation_gesture_on", 0);
        notificationMode = Settings.System.getInt(getApplicationContext().getContentResolver(), "freeform_float_message_enable", 1);
        // Freeform and direct-freeform flags left at 1 from a previous run are reset to 0 before
        // the observers are registered; the value read here still decides the keyboard restore
        // below.
        boolean smartmultiwindow_freeform = 1 == Settings.System.getInt(getApplicationContext().getContentResolver(),
                "smartmultiwindow_freeform", 0);

        if (smartmultiwindow_freeform) {
            Settings.System.putInt(getApplicationContext().getContentResolver(), "smartmultiwindow_freeform", 0);
        }
        boolean directFreeform = 1 == Settings.System.getInt(getApplicationContext().getContentResolver(), "smartmultiwindow_direct_freeform", 0);
        if (directFreeform) {
            Settings.System.putInt(getApplicationContext().getContentResolver(), "smartmultiwindow_direct_freeform", 0);
        }
        // The keyboard config thread exists only on overseas builds, and every other use of it
        // sits under the same check. If freeform was on at startup and the default IME is the
        // specific keyboard package or unknown, keyboard alpha is turned off after 5000 ms.
        if (AppConfig.isOverseas) {
            touchPalHandler = new TouchPalConfigThread("TouchPalHandlerThread", getApplicationContext());
            touchPalHandler.start();
            if (smartmultiwindow_freeform) {
                String defaultIme = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.DEFAULT_INPUT_METHOD);
                if (defaultIme != null && !defaultIme.contains("com.emoji.keyboard.touchpal.vivo")) {
                    LogUtils.logInfo(TAG, "No need to restore after booting completely.");
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchPalHandler.setTouchPalAlphaEnabled(false);
                        }
                    }, 5000);
                }
            }
        }
        // Initial motor-mode value; MotorObserver keeps it current, and the settings observer
        // refuses to show the float message while it is true.
        isMotorMode = 1 == Settings.System.getInt(
                getApplicationContext().getContentResolver(), "motor_mode_enabled", 0);
        registerMinimizeObserver();
        registerFreeformObserver();
        registerReceivers();
        registerMotorObserver();
        initCheckActivityHandler();
        registerActivityObserver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSettingsValueObserver();
        unregisterMinimizeObserver();
        unregisterFreeformObserver();
        unregisterReceivers();
        unregisterMotorObserver();
        // Quits the keyboard thread that was started under the same overseas check in onCreate.
        if (AppConfig.isOverseas) {
            touchPalHandler.quit();
        }
        EventBus.getDefault().unregister(this);
        unregisterActivityObserver();
    }

    /**
     * Routes package add, remove and replace broadcasts to processPackageChange, and the
     * whitelist-load action to FreeformUtils.
     */
    private class AppChangeReceiver extends BroadcastReceiver {
        private AppChangeReceiver() {
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            if ((context == null)
                    || (intent == null)) {
                return;
            }

            String action = intent.getAction();
            // A null or empty action is ignored, because no branch below could match it.
            if (action == null || action.equals("")) {
                return;
            }
            LogUtils.logDebug(TAG, "AppChangeBroadCast onReceive action:" + action);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                processPackageChange(intent, action);
            } else if ("com.android.action.loadwhitelisttodatabase"
                                .equals(action)) {
                FreeformUtils.getInstance(getApplicationContext()).dealWithWhiteListUpdate(getApplicationContext());
            }
        }
    }

    /**
     * Handles config updates, heap-dump requests, video-player lock state and backup restores, all
     * registered in registerReceivers.
     */
    private class ConfigUpdateReceiver extends BroadcastReceiver {
        ConfigUpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo(TAG, "onReceive intent.getAction() = " + intent.getAction());
            if (intent.getAction() == null) {
                return;
            }

            if (intent
                    .getAction()
                    .equals("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_MultiWindowConfig")) {
                LogUtils.logInfo(TAG, "Config file update complete.");
                MultiWindowConfig config = MultiWindowConfig.getInstance();
                String[] identifiers = null;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The "identifiers" extra names which config sets were updated; without it
                    // nothing is started.
                    identifiers = (String[]) bundle.get("identifiers");
                }
                boolean isFileObserverMode = config.isConfigDebug();
                boolean isFileObserverModeFreeForm = config.isFreeformDebug();
                if (identifiers == null) {
                    LogUtils.logInfo(TAG, "identifiers is null");
                    return;
                }
                // Each known identifier starts a service action in this package, e.g. identifiers
                // ["multiwindow_configs_from_P", "predict_apps_config"] start two services. The
                // first two forward the whole array and are skipped in their debug mode; the third
                // forwards only its own identifier.
                for (String identifier : identifiers) {
                    if ("multiwindow_configs_from_P"
                            .equals(identifier)) {
                        if (isFileObserverMode) {
                            LogUtils.logInfo(TAG, "onReceive-isFileObserverMode, RETURN. ");
                            continue;
                        }
                        Intent serviceIntent = new Intent();
                        serviceIntent.putExtra("identifiers", identifiers);
                        serviceIntent
                                .setAction("com.vivo.smartmultiwindow.services.init");
                        serviceIntent.setPackage(context.getPackageName());
                        context.startService(serviceIntent);
                    } else if ("multiwindow_configs"
                            .equals(identifier)) {
                        if (isFileObserverModeFreeForm) {
                            LogUtils.logInfo(TAG, "onReceive-isFileObserverModeFreeForm, RETURN. ");
                            continue;
                        }
                        Intent serviceIntent = new Intent();
                        serviceIntent.putExtra("identifiers", identifiers);
                        serviceIntent
                                .setAction("com.vivo.smartmultiwindow.services.initfreeform");
                        serviceIntent.setPackage(context.getPackageName());
                        context.startService(serviceIntent);
                    } else if ("predict_apps_config"
                            .equals(identifier)) {
                        Intent serviceIntent = new Intent();
                        serviceIntent.putExtra("identifier", identifier);
                        serviceIntent
                                .setAction("com.vivo.smartmultiwindow.services.predictappsconfigservice");
                        serviceIntent.setPackage(context.getPackageName());
                        context.startService(serviceIntent);
                    }
                }
            } else if ("com.vivo.action.GENERATE_HPROF_FILE".equals(intent.getAction())) {
                String model = intent.getStringExtra("model");
                // A heap dump needs the system property set to "1", the model extra equal to this
                // package and a non-empty path.
                if ("1".equals(SystemProperties.get("sys.vivo.dumphprof", "0"))) {
                    if ("com.vivo.smartmultiwindow".equals(model)) {
                        String path = intent.getStringExtra("hprofpath");
                        if (path == null || path.isEmpty()) {
                            return;
                        }
                        dumpHprofData(path);
                    }
                }
            } else if (intent.getAction().equals("com.android.action.videoplayer.lockstatechange")) {
                // The static enable flag takes the lock-key extra and becomes false when the extra
                // is missing.
                FloatMessageWindowManager.isFloatMsgEnabled = intent.getBooleanExtra("mLockKeyState", false);
                LogUtils.logInfo(TAG, "lockstatechange=" + FloatMessageWindowManager.isFloatMsgEnabled);
            } else if ("vivo.multiwindow.action.BACKUP_RESTORE_COMPLETE".equals(intent.getAction())) {
                // The serializable map is passed on as it arrives, including when the extra is
                // missing.
                Map map = (Map) intent.getSerializableExtra("message_apps_enable_values");
                SmartMultWindowUtils.updateMessageAppEnableValues(getApplicationContext(), map);
            }
        }
    }

    /**
     * When super power save reports "entered", the freeform window is cleared, but only while in
     * the direct freeform state; other actions and values do nothing.
     */
    class PowerSaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "action = " + action);

            String actionString;
            if ("intent.action.super_power_save_send".equals(action)) {
                actionString = intent.getStringExtra("sps_action");
                LogUtils.logInfo(TAG, "sps_action:" + actionString);
                if (actionString != null) {
                    if (actionString.equals("entered")) {
                        if (SmartMultWindowUtils.inDirectFreeformState) {
                            SystemServicesProxy proxyInstance = SystemServicesProxy.getInstance(getApplicationContext());
                            if (proxyInstance == null) {
                                return;
                            }
                            proxyInstance.clearFreeformState();
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches screen and display broadcasts: screen off dismisses the resize rectangle and
     * sends FinishEvent(false), screen on sends FinishEvent(true), app-share resume and pause
     * toggle isAppShareDisplaying, and gesture start schedules the recents check.
     */
    class ScreenStateReceiver extends BroadcastReceiver {

        private static void postScreenOnEvent() {
            EventBus.getDefault().send(new FinishEvent(true));
        }

        private static void postScreenOffEvent() {
            EventBus.getDefault().send(new FinishEvent(false));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "action = " + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                LogUtils.logInfo(TAG, "ACTION_SCREEN_OFF");
                FreeFormResizeManager.getInstance(
                        getApplicationContext()).postDismissResizeRect();
                // The bus event is posted on mainHandler, so it is sent on the handler's thread
                // after onReceive returns.
                mainHandler.post(() -> postScreenOffEvent());
            } else if ("com.vivo.appshare.ACTION_DISPLAY_RESUME".equals(action)) {
                // While another display is being shown, the float message is hidden and the
                // activity check stays idle.
                isAppShareDisplaying = true;
                SmartMultWindowUtils.hideFloatMessage(context);
            } else if ("com.vivo.appshare.ACTION_DISPLAY_PAUSE".equals(action)) {
                isAppShareDisplaying = false;
            } else {
                if ("com.vivo.upslide.intent.action.GESTURE_START".equals(action)) {
                    // The recents check waits 500 ms on TaskLoader so that the recents screen has
                    // time to become visible after the gesture starts.
                    TaskLoader.getInstance().postDelayed(() -> minimizeFreeformIfRecentsVisible(), 500);
                    return;
                }
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mainHandler.post(() -> postScreenOnEvent());
                }
            }
        }

        /**
         * Minimizes the freeform window only when the recents property reads "true", freeform mode
         * is on, the direct freeform state is set and no window is minimized already.
         */
        private void minimizeFreeformIfRecentsVisible() {
            boolean recentsVisible = TextUtils.equals("true", SystemProperties.get("sys.vivo.recent_visible", "false"));
            LogUtils.logDebug(TAG, "Recent interface is " + (recentsVisible ? "" : "not") + " showing.");
            if (!recentsVisible) {
                return;
            }
            if (freeFormModeOn && SmartMultWindowUtils.inDirectFreeformState
                    && !FreeFormIconManager.getInstance(getApplicationContext()).hasMinimized()) {
                SystemServicesProxy surfaces = SystemServicesProxy.getInstance(getApplicationContext());
                boolean exit = true;
                surfaces.minimizeFreeformWindow(null, exit);
            }
        }
    }

    /**
     * Written by MotorObserver on its handler's thread and read by the settings observer's
     * background thread.
     */
    private boolean isMotorMode = false;

    /**
     * Re-reads the motor setting on each change: with it on, a StartEvent is scheduled when the
     * freeform-enabled flag is set, and an open freeform window is cleared.
     */
    private class MotorObserver extends ContentObserver {

        private Context context;

        public MotorObserver(Context context) {
            super(new Handler());
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            isMotorMode = 1 == Settings.System.getInt(getApplicationContext().getContentResolver(), "motor_mode_enabled", 0);
            LogUtils.logInfo(TAG, "MotorObserver selfChange = " + selfChange + ", mIsMotorMode = " + isMotorMode);
            if (isMotorMode && SmartMultWindowUtils.getFreeformEnabledFlag()) {
                mainHandler.removeCallbacks(motorRunnable);
                mainHandler.postDelayed(motorRunnable, 500);
            }
            if (isMotorMode && freeFormModeOn) {
                SystemServicesProxy proxyInstance = SystemServicesProxy.getInstance(getApplicationContext());
                if (proxyInstance != null) {
                    proxyInstance.clearFreeformState();
                }
            }
        }
    }

    /**
     * Shows the minimized icon and reports statistics when the minimize setting becomes 1, and
     * removes the icon when it becomes anything else.
     */
    private class FreeFormMinimizedObserver extends ContentObserver {

        private Context context;

        public FreeFormMinimizedObserver(Context context) {
            super(new Handler());
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            boolean isMinimized = 1 == Settings.System.getInt(context.getContentResolver(), "freeform_minimize", 0);
            LogUtils.logInfo(TAG, "FreeFormMinimizedWindowObserver-onChange selfChange = " + selfChange + ", isMinimized = " + isMinimized);
            if (isMinimized) {
                FreeFormIconManager.getInstance(getApplicationContext()).showMinimizedIcon();
                EventReporter mEventReporter = null;
                // The EventReporter minimize statistic is sent only when reporting is enabled and
                // the window is not in the direct freeform state.
                if (StatsReporter.sEnabled && !SmartMultWindowUtils.inDirectFreeformState) {
                    mEventReporter = EventReporter.getInstance(context);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("min", "1");
                    mEventReporter.reportEvent("1072", "107231", System.currentTimeMillis(), System.currentTimeMillis(), 0, 1, map);
                }
                // Builds that are neither restricted nor on ROM 13 or later report the minimized
                // package name; the others send a default-tagged event without it.
                if (!AppConfig.isRestricted() && !(FtBuild.getRomVersion() >= 13)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uuid", UUID.randomUUID().toString());
                    params.put("min", "1");
                    params.put("pkgname", FreeFormIconManager.getInstance(getApplicationContext()).getLastPackageName());
                    EventTransferProxy.singleEvent("A330", "A330|10055", System.currentTimeMillis(), 0, params);
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uuid", UUID.randomUUID().toString());
                    params.put("default", "1");
                    EventTransferProxy.singleEvent("A330", "A330|10063", System.currentTimeMillis(), 0, params);
                }
            } else {
                // The icon is removed only if it is visible or marked minimized, so a repeated 0
                // does no extra work.
                if (FreeFormIconManager.getInstance(getApplicationContext()).isIconVisible()
                        || FreeFormIconManager.getInstance(getApplicationContext()).hasMinimized()) {
                    FreeFormIconManager.getInstance(getApplicationContext()).removeMinimizedIcon();
                }
            }
        }
    }

    /**
     * Picks a handler by comparing the changed URI with each watched key's URI, and the first
     * match wins. Two pairs of keys share a handler, and an unmatched or null URI is only logged.
     * Its Handler is created on the thread that runs registerFreeformObserver, so callbacks are
     * delivered on that thread's looper.
     */
    private class FreeFormStatusObserver extends ContentObserver {

        /**
         * This key is read from the Secure table, both when it is registered and when URIs are
         * matched.
         */
        private static final String VIVO_SETTINGS_ACCESSIBILITY_STATE = "enabled_accessibility_services";
        private Context context;

        public FreeFormStatusObserver(Context context) {
            super(new Handler());
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LogUtils.logInfo(TAG, "FreeFormStatusObserver selfChange = " + selfChange + ", uri = " + uri);
            super.onChange(selfChange);
            if (uri != null && uri.equals(Settings.System.getUriFor("smartmultiwindow_freeform"))) {
                onFreeFormTaskExistsStatusChange(context);
            } else if (uri != null && uri.equals(Settings.System.getUriFor("freeform_resize"))) {
                onFreeFormResizeTask(context);
            } else if (uri != null && uri.equals(Settings.System.getUriFor("freeform_rotate_when_resize"))) {
                onFreeFormResizeRotationChange(context);
            } else if (uri != null && uri.equals(Settings.System.getUriFor("freeform_adjustforime_when_resize"))) {
                onFreeformResizeAdjustForImeChange(context);
            } else if (uri != null && uri.equals(Settings.System.getUriFor("freeform_moved_to_second_display"))) {
                onFreeFormMovedToSecondDisplay(context);
            } else if (uri != null && uri.equals(Settings.System.getUriFor("game_do_not_disturb"))) {
                onGameModeSwitchChange(context);
            } else {
                if (uri != null && uri.equals(Settings.System.getUriFor("enabled_shield_top_preview"))) {
                    onGameShieldMessagesChange(context);
                } else if (uri != null && uri.equals(Settings.System.getUriFor("is_game_mode"))) {
                    onGameModeStatusChange(context);
                } else if (uri != null && uri.equals(Settings.System.getUriFor("enabled_competition_mode"))) {
                    onGameCompetitionModeEnableChange(context);
                } else {
                    if (uri != null && uri.equals(Settings.System.getUriFor("gamecube_block_notification_on"))) {
                        onGameShieldMessagesChange(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("gamecube_block_pic_in_pic"))) {
                        onGameCompetitionModeEnableChange(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("ime_freeform"))) {
                        onSoftInputStatusChange(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("game_show_ime_pos"))) {
                        onGameShowInput(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("freeform_fullscreen_mode"))) {
                        onFreeformFullscreenModeChange(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("in_freeform_transit"))) {
                        onFreeformTransitChange(context);
                    } else if (uri != null && uri.equals(Settings.Secure.getUriFor(VIVO_SETTINGS_ACCESSIBILITY_STATE))) {
                        onAccessibilityServicesStatusChange(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("drag_resize_scale"))) {
                        onFreeformDragResizeScaleChange(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("in_drag_resize")) || uri != null && uri.equals(Settings.System.getUriFor("drag_resize_limited"))) {
                        onDragResizeStateChange(context);
                    } else if ((uri != null && uri.equals(Settings.System.getUriFor("freeform_minimize_once"))) || (uri != null && uri.equals(Settings.System.getUriFor("freeform_fullscreen_once")))) {
                        onFreeformOnceSettingsChange(context);
                    } else if (uri != null && uri.equals(Settings.System.getUriFor("not_support_freeform_activity"))) {
                        onNotSupportFreeformActivityChange(context);
                    } else {
                        if (uri != null && uri.equals(Settings.Secure.getUriFor("navigation_gesture_on"))) {
                            onNavigationModeChange(context);
                        } else {
                            if (uri != null && uri.equals(Settings.System.getUriFor("freeform_float_message_enable"))) {
                                onNotificationModeChange(context);
                            } else {
                                LogUtils.logError(TAG, "Unknown Uri.");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Watches the fullscreen flag and decides, on a background thread, whether to show or hide the
     * float message for the current top activity; the check handler also calls it directly after a
     * home or recents transition.
     */
    private class SettingsValueObserver extends ContentObserver {

        private Context context;

        public SettingsValueObserver() {
            super(new Handler());
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes seen while the current user check fails are ignored.
            if (!SmartMultWindowUtils.checkCurrentUserId(true)) {
                return;
            }
            boolean isVivoFreeformFullscreenApp = FreeFormFloatMessageWindowManager.getInstance(context).isVivoFreeformFullscreenApp();
            // Nothing runs unless auto split is enabled or the top app is a freeform-fullscreen
            // app, and nothing runs on a blocked second display.
            if (SmartMultWindowUtils.isAudoSplitEnabled(context) || isVivoFreeformFullscreenApp) {
                if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && !SmartMultWindowUtils.secondDisplayAllowed) {
                    LogUtils.logInfo(TAG, "warning on second display stop float icon");
                    return;
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Cancels a pending stop runnable before waiting, so a hide that was
                        // queued earlier cannot run after this check.
                        mainHandler.removeCallbacks(stopFloatIconRunnable);
                        try {
                            // The 500 ms wait lets the fullscreen flag and the top task settle; an
                            // interrupt only ends the wait early.
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        }

                        boolean isFullScreen = 1 == Settings.System.getInt(context.getContentResolver(), "vivo_fullscreen_flag", 0);

                        String curActivityName = SmartMultWindowUtils.getCurrentRunningClassName(context);
                        ActivityManager.RunningTaskInfo runningTask = SystemServicesProxy
                                .getInstance(context).getRunningTask();
                        // A fullscreen freeform task that is not a freeform-fullscreen app leaves
                        // the message unchanged; this test uses the value captured before the
                        // wait.
                        if (runningTask != null
                                && runningTask.configuration.windowConfiguration.getWindowingMode() == WINDOWING_MODE_FREEFORM
                                && isFullScreen && !isVivoFreeformFullscreenApp) {
                            return;
                        }
                        // The running task's top activity takes the place of the name read above,
                        // and a fullscreen home or recents task sets wasFullScreenActivity for the
                        // next activity check.
                        if (runningTask != null && runningTask.topActivity != null) {
                            curActivityName = runningTask.topActivity.flattenToShortString();
                            int currentActivityType = runningTask.configuration.windowConfiguration.getActivityType();
                            wasFullScreenActivity = isFullScreen &&
                                    (currentActivityType == ACTIVITY_TYPE_HOME || currentActivityType == ACTIVITY_TYPE_RECENTS);
                        }
                        // While fullscreen and on one of two listed agent activities, this thread
                        // re-reads the flag and the top activity every 500 ms; it continues only
                        // after the flag turns off or another activity comes to the top.
                        while (isFullScreen
                                && curActivityName != null
                                && ("com.tencent.mobileqq/com.tencent.open.agent.AgentActivity".equals(curActivityName) || "com.tencent.mobileqq/com.tencent.open.agent.AuthorityActivity"
                                .equals(curActivityName))) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                            }
                            isFullScreen = 1 == Settings.System.getInt(context.getContentResolver(), "vivo_fullscreen_flag", 0);
                            ActivityManager.RunningTaskInfo topTask = SystemServicesProxy.getInstance(context).getRunningTask();
                            curActivityName = (topTask != null && topTask.topActivity != null)
                                    ? topTask.topActivity.flattenToShortString()
                                    : SmartMultWindowUtils.getCurrentRunningClassName(context);
                        }
                        if (AppConfig.debug) {
                            LogUtils.logDebug(TAG, "onChange getCurrentRunningPkgName(mContext) = " + SmartMultWindowUtils.getCurrentRunningPkgName(context));
                            LogUtils.logDebug(TAG, "onChange getCurrentRunningClassName(mContext) = " + curActivityName);
                        }
                        boolean isAllowActiveSpilt = SmartMultWindowUtils.isCurrentTaskSupportSplit(getApplicationContext(), true);
                        // Re-read after the waits, so the show decision below uses the current
                        // value rather than the one captured before the thread started.
                        boolean isVivoFreeformFullscreenApp = FreeFormFloatMessageWindowManager.getInstance(context).isVivoFreeformFullscreenApp();
                        boolean isActivityRunningTop = SmartMultWindowUtils.isRecentsActivityRunningTop(context);
                        boolean isBBKLauncherActivityRunningTop = SmartMultWindowUtils.isBBKLauncherActivityRunningTop(context);
                        boolean isShareDisplayActivityRunningTop = SmartMultWindowUtils.isShareDisplayActivity(curActivityName);
                        boolean isAllowPassiveSpilt = false;
                        // With no "PassiveMsgFullScreenApp" list, or an empty one, every package
                        // passes; otherwise the package must be in that list or in the allow-split
                        // list, e.g. with passive list ["a"] and allow list ["b"], package "c"
                        // fails.
                        if (isAllowActiveSpilt && curActivityName != null) {
                            ComponentName componentName = ComponentName.unflattenFromString(curActivityName);
                            if (componentName != null && componentName.getPackageName() != null) {
                                String pkg = componentName.getPackageName();
                                ArrayList<String> allowSplitList = AppWhiteListConfig.getInstance().getAllowSplitAppsList();
                                ArrayList<String> passiveList = AppWhiteListConfig.getInstance().getList("PassiveMsgFullScreenApp");
                                if (passiveList != null && passiveList.size() > 0) {
                                    isAllowPassiveSpilt = (allowSplitList != null && allowSplitList.contains(pkg))
                                            || passiveList.contains(pkg);
                                } else {
                                    isAllowPassiveSpilt = true;
                                }
                            }
                        }
                        LogUtils.logInfo(TAG, "onChange isFullScreen = " + isFullScreen + ", isAllowActiveSpilt = " + isAllowActiveSpilt + ", SmartMultWindowUtils.isSplitMode() = "
                                + SmartMultWindowUtils.getFreeformEnabledFlag() + ", SmartMultWindowUtils.isRecentsActivityRunningTop() = " + isActivityRunningTop
                                + ", SmartMultWindowUtils.isBBKLauncherActivityRunningTop() = " + isBBKLauncherActivityRunningTop);
                        // The float message is shown only in fullscreen, for an allowed or
                        // freeform-fullscreen app, with the freeform flag off and no recents,
                        // launcher or share-display activity on top, and never in motor mode.
                        if (isFullScreen && (isAllowPassiveSpilt || isVivoFreeformFullscreenApp)
                                && !SmartMultWindowUtils.getFreeformEnabledFlag()
                                && !isActivityRunningTop && !isBBKLauncherActivityRunningTop && !isShareDisplayActivityRunningTop) {
                            if (isMotorMode) {
                                return;
                            }
                            SmartMultWindowUtils.showFloatMessage(context);
                        } else if (!isFullScreen && !SmartMultWindowUtils.getFreeformEnabledFlag()
                                && !"com.google.android.youtube/com.google.android.apps.youtube.app.WatchWhileActivity"
                                .equals(curActivityName)
                                && !"com.google.android.videos/.activity.WatchActivity$InitiallyLandscape"
                                .equals(curActivityName)
                                && !"com.google.android.videos/.mobile.usecase.watch.WatchActivity$InitiallyLandscape"
                                .equals(curActivityName)
                                && !"com.google.android.videos/.mobile.usecase.watch.WatchActivity"
                                .equals(curActivityName)
                                && !"com.mxtech.videoplayer.ad/.ActivityScreen"
                                .equals(curActivityName)
                                && !"org.videolan.vlc/.gui.video.VideoPlayerActivity"
                                .equals(curActivityName)) {
                            int isFlipEnable = 0;
                            // On multi-display devices the hide is skipped when the flip message
                            // setting is 1 (its default), flip mode is active and a float message
                            // or big window is showing.
                            if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
                                try {
                                    isFlipEnable = Settings.System
                                            .getInt(
                                                    context.getContentResolver(),
                                                    "vivo_flip_show_split_screen_message_enabled",
                                                    1);
                                } catch (Exception e) {
                                    LogUtils.logWarnWithThrowable(TAG,
                                            "getInt VIVO_SETTINGS_SMARTMULTIWINDOW_FLIP_MESSAGE fail", e);
                                }
                                boolean isFloatMessageShow = FloatMessageWindowManager
                                        .getInstance(context).isFloatMessageViewAdded();
                                boolean isBigWindowVisible = MyWindowManager.isBigWindowVisible();
                                if ((isFlipEnable == 1) &&
                                        (MyWindowManager.isFlipMode()) &&
                                        (isFloatMessageShow || isBigWindowVisible)) {
                                    LogUtils.logInfo(TAG, "onChange isFullScreen = " + isFullScreen +
                                            " skip stopPassive isFlipEnable=" + isFlipEnable +
                                            " MyWindowManager.GetFlipMode()=" + MyWindowManager.isFlipMode() +
                                            " isFloatMessageShow=" + isFloatMessageShow +
                                            " isBigWindowVisible=" + isBigWindowVisible);
                                    return;
                                } else {
                                    LogUtils.logInfo(TAG, "onChange isFullScreen = " + isFullScreen +
                                            " stopPassive" +
                                            " isFlipEnable=" + isFlipEnable +
                                            " MyWindowManager.GetFlipMode()=" + MyWindowManager.isFlipMode() +
                                            " isFloatMessageShow=" + isFloatMessageShow +
                                            " isBigWindowVisible=" + isBigWindowVisible);
                                }
                            } else {
                                LogUtils.logInfo(TAG, "onChange isFullScreen = " + isFullScreen + " stopPassive");
                            }
                            // Reached when the hide conditions hold and the multi-display skip did
                            // not apply.
                            SmartMultWindowUtils.hideFloatMessage(context);
                        }
                    }
                }, "SettingsValueChangeContentObserver.onChange").start();
            }
        }
    }
}
