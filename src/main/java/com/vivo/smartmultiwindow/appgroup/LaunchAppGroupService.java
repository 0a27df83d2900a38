/*
 * Launches a pair of apps from a group shortcut side by side in split screen, falling back to a
 * single launch when an app can't be resized. onStartCommand schedules a stop 2 s later as a
 * fallback, then handleLaunchIntent reads the package names and user ids from the start intent,
 * resolves launcher intents and labels through resolveLaunchIntents, and chooses a path. The main
 * path runs as a chain of handler messages: MSG_START_NOTIFY_ANIM starts the primary app,
 * MSG_DOCK_PRIMARY_TASK docks it and starts the secondary, and MSG_FINISH_PACKAGE_LAUNCHER stops
 * the service. Every step reads the package, intent and user fields that handleLaunchIntent set
 * beforehand, so those fields must be filled before any message is posted.
 */
package com.vivo.smartmultiwindow.appgroup;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.FtBuild;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.widget.Toast;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.activity.UndockingTaskEvent;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.divider.DividerBoost;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.events.AppsDrawnEvent;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManager;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class LaunchAppGroupService extends Service {
    private static final String TAG = "LaunchAppGroupService";

    /**
     * Every launch step is posted here, so the steps run one after another on the looper of the
     * thread that constructs the service; removeMessages before a send keeps at most one copy of a
     * step queued.
     */
    private final LaunchHandler handler = new LaunchHandler();

    /**
     * Delay in ms before MSG_ACTIVE_SPLITSCREEN in the same-package case; it is raised from 400 to
     * 1000 when the primary isn't in a root task or power save type is 2.
     */
    private int delayMs = 400;
    /**
     * Both flags stay false unless resolveLaunchIntents finds a launcher entry for the package,
     * and they come from SmartMultWindowUtils.isResizeableApp.
     */
    private boolean primarySplittable = false;
    private boolean secondarySplittable = false;
    private String primaryPkg;
    private String secondaryPkg;
    private String primaryLabel;
    private String secondaryLabel;
    private Intent primaryIntent;
    private Intent secondaryIntent;
    private UserHandle primaryUser;
    private UserHandle secondaryUser;
    /**
     * Launcher activity query cached on this instance after the first resolve; later start
     * commands on the same instance reuse it rather than querying again.
     */
    private List<ResolveInfo> resolveInfos;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so the service is only driven through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        // Restores the divider background that dockPrimaryTask turns off, so it is back on
        // whichever path stopped the service.
        SmartMultWindowUtils.setDividerBackgroundEnabled(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The boost lasts 2 s, the same as the fallback stop scheduled next.
        DividerBoost.getInstance().requestBoost(2 * 1000, "app_group");
        // Fallback stop: if no step finishes the launch, the service still stops after 2 s; steps
        // that finish cancel this and send an immediate stop.
        handler.sendEmptyMessageDelayed(MSG_FINISH_PACKAGE_LAUNCHER, 2 * 1000);
        // False means no launch path took over, so the delayed stop is replaced by an immediate
        // one.
        if (!handleLaunchIntent(intent)) {
            handler.removeMessages(MSG_FINISH_PACKAGE_LAUNCHER);
            handler.sendEmptyMessage(MSG_FINISH_PACKAGE_LAUNCHER);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Message codes only identify handler steps; their numeric values carry no other meaning.
     */
    private static final int MSG_START_NOTIFY_ANIM = 1;
    private static final int MSG_START_COMBINATION = 2;
    private static final int MSG_DOCK_PRIMARY_TASK = 3;
    private static final int MSG_ACTIVE_SPLITSCREEN = 4;
    private static final int MSG_FINISH_PACKAGE_LAUNCHER = 9;
    private static final int MSG_CALL_COMPLETE_LAUNCHING = 10;
    private static final int MSG_SEND_LAUNCHING_FINISHED_EVENT = 11;
    private static final int MSG_DISABLE_NAVBAR_COLOR = 45;

    @SuppressLint("HandlerLeak")
    private class LaunchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            SystemServicesProxy ssp = SystemServicesProxy.getInstance(getApplicationContext());
            switch (msg.what) {
                case MSG_START_COMBINATION: {
                    // Freezes multi-window for 600 ms and undocks any current split at once, then
                    // waits 300 ms before launching the primary so the undock can settle.
                    ssp.freezeSpecialMultiWindow("specifyTime", 600);
                    EventBus.getDefault().send(new UndockingTaskEvent("immediate"));
                    removeMessages(MSG_START_NOTIFY_ANIM);
                    sendEmptyMessageDelayed(MSG_START_NOTIFY_ANIM, 300);
                    break;
                }
                case MSG_START_NOTIFY_ANIM: {
                    // With a freeform root task present (and not restricted), freeform state is
                    // cleared before the primary launch so it doesn't open as a freeform window.
                    boolean isFreeformRootTaskExist = ssp.getCurrentFreeformRootTaskInfo() != null;
                    if (isFreeformRootTaskExist && !AppConfig.isRestricted()) {
                        delayMs = 1000;
                        ssp.freezeSpecialMultiWindow(primaryPkg, 2);
                        ssp.clearFreeformState();
                    }
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                            R.anim.anim_app_group_primary_start, 0, 0,
                            handler, null, new ActivityOptions.OnAnimationFinishedListener() {
                                // The finish callback may fire more than once, and this flag makes
                                // only the first call reschedule docking, 100 ms after the
                                // animation ends.
                                boolean pending = true;

                                @Override
                                public void onAnimationFinished(long elapsedRealTime) {
                                    if (pending) {
                                        removeMessages(MSG_DOCK_PRIMARY_TASK);
                                        sendEmptyMessageDelayed(MSG_DOCK_PRIMARY_TASK, 100);
                                        pending = false;
                                    }
                                }
                            });
                    // A task id of -1 means the primary has no task; otherwise its snapshot cache
                    // is cleared so a stale snapshot isn't shown during the animation.
                    int taskId = SystemServicesProxy.getInstance(getApplicationContext()).getChildTaskIdForPackage(primaryPkg);
                    if (taskId != -1) {
                        SystemServicesProxy.getInstance(getApplicationContext()).clearSnapshotCache(taskId);
                        LogUtils.logInfo(TAG, "mPrimaryPkg " + primaryPkg + " is in task list ,so removeSnapshotCache");
                    }
                    // In restricted mode rotation is paused during the launch and resumed in
                    // MSG_DOCK_PRIMARY_TASK.
                    if (AppConfig.isRestricted()) {
                        SystemServicesProxy.getInstance(getApplicationContext()).updatePauseRotationFlag(true);
                    }
                    startActivityAsUser(primaryIntent, options.toBundle(), primaryUser);

                    // Fallback dock 1000 ms later in case the animation callback never comes; when
                    // it does come it removes this message and queues its own 100 ms one.
                    sendEmptyMessageDelayed(MSG_DOCK_PRIMARY_TASK, 1000);
                    break;
                }
                case MSG_DOCK_PRIMARY_TASK: {
                    // After docking (or skipping it) the service stops at once, ending the 2 s
                    // fallback.
                    dockPrimaryTask();
                    if (AppConfig.isRestricted()) {
                        SystemServicesProxy.getInstance(getApplicationContext()).updatePauseRotationFlag(false);
                    }
                    removeMessages(MSG_FINISH_PACKAGE_LAUNCHER);
                    sendEmptyMessage(MSG_FINISH_PACKAGE_LAUNCHER);
                    break;
                }
                case MSG_FINISH_PACKAGE_LAUNCHER:
                    // Stopping the service runs onDestroy, which re-enables the divider
                    // background.
                    stopSelf();
                    break;

                case MSG_ACTIVE_SPLITSCREEN: {
                    // The object is the package that was launched; split is toggled only if it is
                    // still on top, and the service stops either way.
                    String key = (String) msg.obj;
                    if (isTopActivityPackage(key)) {
                        FreeFormController.getInstance(getApplicationContext()).toggleSplitScreenMode(-1, -1, "reas_group");
                    }
                    removeMessages(MSG_FINISH_PACKAGE_LAUNCHER);
                    sendEmptyMessage(MSG_FINISH_PACKAGE_LAUNCHER);
                    break;
                }
                case MSG_CALL_COMPLETE_LAUNCHING: {
                    // The object is the secondary package posted by dockPrimaryTask 50 ms after
                    // its launch.
                    String lastPkg = (String) msg.obj;
                    // A null package always sends the event at once. Only a match with ssp.getColdStartingPackage()
                    // delays it by 100 ms.
                    if (lastPkg != null && lastPkg.equals(ssp.getColdStartingPackage())) {
                        sendEmptyMessageDelayed(MSG_SEND_LAUNCHING_FINISHED_EVENT, 100);
                        LogUtils.logInfo(TAG, "Delay APPS_DRAWN_EVENT for " + lastPkg);
                    } else {
                        sendEmptyMessage(MSG_SEND_LAUNCHING_FINISHED_EVENT);
                    }
                    break;
                }
                case MSG_SEND_LAUNCHING_FINISHED_EVENT: {
                    // Final step of a successful dock, posted on the EventBus for subscribers
                    // waiting for both apps to draw.
                    EventBus.getDefault().post(new AppsDrawnEvent());
                    break;
                }
                case MSG_DISABLE_NAVBAR_COLOR:
                    // Undoes disableMiniLauncherNavColor, 350 ms after dockPrimaryTask ends.
                    SystemServicesProxy.getInstance(getApplicationContext()).enableNavColorState();
                    break;
            }
        }
    }

    /**
     * Does nothing unless freeform is off and the primary is the top activity, so a user who
     * switched away in the meantime isn't split; on success the secondary is started into the
     * split secondary side.
     */
    private void dockPrimaryTask() {
        if (!SmartMultWindowUtils.getFreeformEnabledFlag() && isTopActivityPackage(primaryPkg)) {
            // The divider background stays off while the split is set up; the finally block turns
            // it back on even when a step throws.
            SmartMultWindowUtils.setDividerBackgroundEnabled(false);
            // Drops any pending nav color reset from an earlier dock so it can't cut this one
            // short.
            handler.removeMessages(MSG_DISABLE_NAVBAR_COLOR);
            boolean splitState = false;
            SystemServicesProxy ssp = SystemServicesProxy.getInstance(getApplicationContext());
            ssp.disableMiniLauncherNavColor(1000);
            try {
                ssp.freezeSpecialMultiWindow("specifyTime", 600);
                ssp.hideSoftInputBeforeSplit(true);
                ActivityManager.RunningTaskInfo runningTask = ssp.getRunningTask();
                // When the split fails, multi-window is finished and no secondary is started.
                splitState = StackDividerProvider.getInstance().splitPrimaryTask(2, runningTask);
                if (!splitState) {
                    ssp.finishMultiWindow();
                }
                LogUtils.logDebug(TAG, "setTaskWindowingModeSplitScreenPrimary success? " + splitState);
                if (splitState) {
                    // The secondary package is recorded as pending in the split before its
                    // activity starts.
                    ssp.setPendingPackageInSplit(secondaryPkg);
                    // Debug only: the mini launcher starts in split mode without being brought to
                    // the front.
                    if (FloatMessageWindowManager.debugEnabled) {
                        Intent intent = new Intent();
                        intent.setClassName("com.vivo.smartmultiwindow",
                                "com.vivo.smartmultiwindow.minilauncher2.Launcher");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_SPLIT_NAME, true);
                        ActivityOptions options1 = ActivityOptions.makeBasic();
                        options1.setAvoidMoveToFront();
                        startActivityAsUser(intent, options1.toBundle(), UserHandle.CURRENT);
                    }
                    // Zero animation resources, so the secondary opens without a custom enter or
                    // exit animation.
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), 0, 0);
                    // split-screen secondary windowing mode
                    options.setLaunchWindowingMode(4);
                    startActivityAsUser(secondaryIntent, options.toBundle(), secondaryUser);
                    // 50 ms later MSG_CALL_COMPLETE_LAUNCHING checks for a cold start and posts
                    // AppsDrawnEvent, waiting 100 ms more if the secondary is still cold starting.
                    handler.sendMessageDelayed(
                            handler.obtainMessage(MSG_CALL_COMPLETE_LAUNCHING, secondaryPkg),
                            50
                    );

                    HashMap<String, String> hashMap = new HashMap<>();
                    // Joined with a comma, for example "com.a,com.b" for primary com.a and
                    // secondary com.b.
                    String pkg = primaryPkg + "," + secondaryPkg;
                    hashMap.put("muti_sreen_in_start", "1");
                    hashMap.put("app", pkg);
                    hashMap.put("type", ssp.isPortrait() ? "vertical" : "horizontal");
                    hashMap.put("way", "5");
                    hashMap.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                    // This report is sent only when StatsReporter is enabled, while the second
                    // report below is always sent.
                    if (StatsReporter.sEnabled) {
                        LogUtils.logVerbose(TAG,"split_info:107240 -- dockTopTask start : params = " + hashMap);
                        EventReporter.getInstance(getApplicationContext()).recordEvent(
                                "1072",
                                "107240",
                                System.currentTimeMillis(),
                                System.currentTimeMillis(),
                                0L,
                                1,
                                hashMap);
                    }
                    LogUtils.logVerbose(TAG, "vcode_split_info:A330|10005 -- dockTopTask start : params = " + hashMap);
                    // The uuid is put in after the first report, so only the second report carries
                    // it.
                    hashMap.put("uuid", UUID.randomUUID().toString());
                    EventTransferProxy.singleEvent("A330", "A330|10005",
                            System.currentTimeMillis(), 0L, hashMap);
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the nav color reset below is still
                // scheduled.
                LogUtils.logWarnWithThrowable(TAG, "setTaskWindowingModeSplitScreenPrimary has wrong!", e);
            } finally {
                SmartMultWindowUtils.setDividerBackgroundEnabled(true);
            }
            handler.sendEmptyMessageDelayed(MSG_DISABLE_NAVBAR_COLOR, 350);
        }
    }

    /**
     * Returns true when a launch path has taken charge of stopping the service; false lets
     * onStartCommand stop it at once.
     */
    private boolean handleLaunchIntent(Intent intent) {
        DividerBoost.getInstance().requestBoostLevel(2 * 1000, "launch_app_group", 1);
        // On a multi-display setup where the second display isn't allowed, only a toast is shown.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && !SmartMultWindowUtils.secondDisplayAllowed) {
            Toast.makeText(this,
                    com.vivo.smartmultiwindow.R.string.string_disable_on_secondary, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (intent == null) {
            return false;
        }
        primaryPkg = intent.getStringExtra("group_shortcut_primary");
        // A missing user id extra defaults to user 0.
        int primaryUserId = intent.getIntExtra("group_shortcut_user_id_primary", 0);
        secondaryPkg = intent.getStringExtra("group_shortcut_secondary");
        int secondaryUserId = intent.getIntExtra("group_shortcut_user_id_secondary", 0);
        if (primaryPkg == null || secondaryPkg == null) {
            return false;
        }
        resolveLaunchIntents(primaryPkg, secondaryPkg);
        // Both packages must resolve to a launcher activity; otherwise nothing starts and false is
        // returned.
        if (primaryIntent != null && secondaryIntent != null) {
            boolean isPackageInRootTasks = SystemServicesProxy.getInstance(getApplicationContext()).isPackageInRootTasks(primaryPkg);
            if (!isPackageInRootTasks) {
                delayMs = 1000;
            }
            final String lowPowerMode = "power_save_type";
            // The setting defaults to 1 when unset, so only an explicit 2 lengthens the delay.
            if (Settings.System.getInt(getContentResolver(), lowPowerMode, 1) == 2) {
                delayMs = 1000;
            }
            primaryUser = new UserHandle(primaryUserId);
            secondaryUser = new UserHandle(secondaryUserId);
            // Exactly one app is resizable: a toast names the other, the resizable one launches
            // normally, and MSG_ACTIVE_SPLITSCREEN enters split if it is on top.
            if (primarySplittable && !secondarySplittable) {
                Toast.makeText(this,
                        getResources().getString(R.string.string_disable_support_split, secondaryLabel), Toast.LENGTH_SHORT).show();
                ActivityOptions options = ActivityOptions.makeBasic();
                startActivityAsUser(primaryIntent, options.toBundle(), primaryUser);
                handler.obtainMessage(MSG_ACTIVE_SPLITSCREEN, primaryPkg).sendToTarget();
                return true;
            } else if (!primarySplittable && secondarySplittable) {
                Toast.makeText(this,
                        getResources().getString(R.string.string_disable_support_split, primaryLabel), Toast.LENGTH_SHORT).show();
                ActivityOptions options = ActivityOptions.makeBasic();
                startActivityAsUser(secondaryIntent, options.toBundle(), secondaryUser);
                handler.obtainMessage(MSG_ACTIVE_SPLITSCREEN, secondaryPkg).sendToTarget();
                return true;
            } else if (!primarySplittable) {
                Toast.makeText(this,
                        getResources().getString(R.string.string_disable_support_split_double, primaryLabel, secondaryLabel), Toast.LENGTH_SHORT).show();
                if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    startActivityAsUser(primaryIntent, options.toBundle(), primaryUser);
                    handler.obtainMessage(MSG_ACTIVE_SPLITSCREEN, primaryPkg).sendToTarget();
                }
            } else {
                // With freeform enabled, if the primary of the same user already tops the split
                // root task, only the secondary is launched into the secondary side and the
                // service stops; otherwise the combination sequence starts.
                if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    boolean isTopPrimaryTaskWasLaunched = isTopTaskOfUser(primaryPkg, primaryUserId);
                    if (isTopPrimaryTaskWasLaunched) {
                        secondaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ActivityOptions options = ActivityOptions.makeBasic();
                        // split-screen secondary windowing mode
                        options.setLaunchWindowingMode(4);
                        startActivityAsUser(secondaryIntent, options.toBundle(), secondaryUser);
                        StackDividerProvider.getInstance().setMinimized(false);
                        handler.sendEmptyMessage(MSG_FINISH_PACKAGE_LAUNCHER);
                    } else {
                        handler.removeMessages(MSG_START_COMBINATION);
                        handler.sendEmptyMessage(MSG_START_COMBINATION);
                    }
                } else if (primaryPkg.equals(secondaryPkg) && primaryUser.equals(secondaryUser)) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    startActivityAsUser(primaryIntent, options.toBundle(), primaryUser);
                    Message message = handler.obtainMessage(MSG_ACTIVE_SPLITSCREEN, primaryPkg);
                    handler.sendMessageDelayed(message, delayMs);
                } else {
                    // Usual case: the primary launch and docking chain runs as described in
                    // MSG_START_NOTIFY_ANIM.
                    handler.removeMessages(MSG_START_NOTIFY_ANIM);
                    handler.sendEmptyMessage(MSG_START_NOTIFY_ANIM);
                }
                return true;
            }
        } else {
            LogUtils.logWarn(TAG, "There is a null intent, primary = " + primaryIntent + ", secondary = " + secondaryIntent);
        }
        return false;
    }

    /**
     * Builds explicit MAIN/LAUNCHER intents with NEW_TASK for both packages from the launcher
     * list. If a package has several launcher activities, the last match in the list wins; if one
     * isn't found, its fields keep their earlier values.
     */
    private void resolveLaunchIntents(String pkg1, String pkg2) {
        PackageManager packageManager = getPackageManager();
        // Without a package manager it returns before setting anything.
        if (packageManager == null) {
            return;
        }
        if (resolveInfos == null) {
            Intent dummyIntent = new Intent(Intent.ACTION_MAIN);
            dummyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveInfos = packageManager.queryIntentActivities(dummyIntent, 0);
        }

        if (resolveInfos != null && resolveInfos.size() > 0) {
            for (ResolveInfo apps : resolveInfos) {
                if (apps != null && apps.activityInfo != null) {
                    String pa = apps.activityInfo.packageName;
                    if (pkg1.equals(pa)) {
                        primaryLabel = apps.loadLabel(packageManager).toString();
                        primarySplittable = SmartMultWindowUtils.isResizeableApp(apps);
                        ComponentName component = new ComponentName(apps.activityInfo.packageName, apps.activityInfo.name);
                        primaryIntent = new Intent(Intent.ACTION_MAIN);
                        primaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        primaryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        primaryIntent.setComponent(component);
                    }
                    if (pkg2.equals(pa)) {
                        secondaryLabel = apps.loadLabel(packageManager).toString();
                        secondarySplittable = SmartMultWindowUtils.isResizeableApp(apps);
                        ComponentName component = new ComponentName(apps.activityInfo.packageName, apps.activityInfo.name);
                        secondaryIntent = new Intent(Intent.ACTION_MAIN);
                        secondaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        secondaryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        secondaryIntent.setComponent(component);
                    }
                }
            }
        }
    }

    /**
     * Compares only the top activity's package with key. When they differ and the top activity is
     * a password or verifier screen, a hint explains why split wasn't entered. A missing top task
     * counts as false.
     */
    private boolean isTopActivityPackage(String key) {
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(getApplicationContext());
        ActivityManager.RunningTaskInfo topTask = ssp.getRunningTask();
        if (topTask != null && topTask.topActivity != null) {
            // The short form is package plus class, for example "com.a/.Main", which is what the
            // password check expects.
            String topPackage = topTask.topActivity.flattenToShortString();
            if (key.equals(topTask.topActivity.getPackageName())) {
                return true;
            }
            if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(topPackage)) {
                Toast.makeText(this, R.string.string_vivo_smartmultiwindow_active_split_password_hint,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * True only when pkg is the top activity of the split root task and userId matches the user of
     * its last child task.
     */
    private boolean isTopTaskOfUser(String pkg, int userId) {
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(getApplicationContext());
        ActivityTaskManager.RootTaskInfo launchTask = ssp.getSplitRootTaskInfo();

        if (launchTask == null || launchTask.topActivity == null) {
            return false;
        }

        if (launchTask.childTaskUserIds == null || launchTask.childTaskUserIds.length == 0) {
            return false;
        }

        // The last child entry is taken as the top user; for childTaskUserIds {0, 10} the top user
        // is 10, so userId 0 returns false even when the package matches.
        int topUserId = launchTask.childTaskUserIds[launchTask.childTaskUserIds.length - 1];
        return pkg.equals(launchTask.topActivity.getPackageName())
                && userId == topUserId;
    }
}
