/*
 * Sets up the multi-window process when it starts and keeps it in step with system events.
 * onCreate seeds missing settings, starts the helper services and registers broadcast receivers.
 * It also posts getListsRunnable to TaskLoader; that runnable fills AppWhiteListConfig and
 * MultiWindowConfig and then pushes both to SystemServicesProxy on the main handler. Package
 * broadcasts are copied into pendingIntents and drained one per handler message 3. Each drained
 * intent is turned into an add, remove or update call on LauncherModel and AppGroupManager on the
 * TaskLoader thread. A daily alarm drives writeDataOfSettings to report switch states, and
 * onConfigurationChanged updates freeform windows, density-dependent resources, font scale and
 * night mode.
 */
package com.vivo.smartmultiwindow;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.appgroup.AppGroupManager;
import com.vivo.smartmultiwindow.configs.AppConfigProvider;
import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.configs.AppWhiteListConfig;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.events.ResetEvent;
import com.vivo.smartmultiwindow.freeform.FreeFormIconManager;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.freeform.notification.FreeFormFloatMessageWindowManager;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.PreloadManager;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.minilauncher2.model.LauncherModel;
import com.vivo.smartmultiwindow.predict.AppStatMgrHelper;
import com.vivo.smartmultiwindow.predict.PredictAppsData;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.GameModeUtils;
import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide Application; its static fields are read through static getters by other classes, so
 * they describe the single running process.
 */
public class SmartMultiWindowLauncher extends Application
{
    private static final String TAG = "SmartMultiWindowLauncher";

    /**
     * Assigned at the top of onCreate; getAppContext returns null before that, and getDensityScale
     * and updateScreenMetrics dereference it, so they must not run earlier.
     */
    private static Context appContext;

    /**
     * Computed once from the stable device density against the 160 dpi baseline, for example 480 /
     * 160 = 3.0; in the shown code it is only written to the log in updateScreenMetrics.
     */
    private static float density = DisplayMetrics.DENSITY_DEVICE_STABLE / 160.0f;
    /**
     * Default until updateScreenMetrics replaces it with the real densityDpi of the default
     * display; getDensityDpi returns whichever value is current.
     */
    private int densityDpi = 160;
    /**
     * Placeholder dimensions that stay in effect only if the window manager or the default display
     * is unavailable when updateScreenMetrics runs.
     */
    private static int screenWidth = 1080;
    private static int screenHeight = 1920;
    /**
     * Refreshed from the configuration in onCreate and on every onConfigurationChanged call;
     * getFontScale returns the latest value.
     */
    private static float fontScale = 1;
    /**
     * Only changed through setReady; the class itself never reads it except in isReady.
     */
    private boolean ready;

    private AppConfigProvider appConfigProvider;
    private LauncherModel miniLauncherController;

    /**
     * Density in baseline units (dpi / 160) from the last configuration that caused a reload.
     * Because it starts at 1.0, the first configuration change on a 480 dpi screen (3.0) already
     * counts as a change and reloads icons.
     */
    private static float lastDensity = 1.0f;
    private static float currentDensity = 1.0f;

    /**
     * Set and cleared inside the same processPendingIntents call on the handler thread, so
     * receivers on that thread observe it as false.
     */
    private boolean processingIntents = false;
    /**
     * FIFO of copied package broadcasts, appended by packageReceiver and dualBoardReceiver and
     * consumed from index 0 by processPendingIntents; onCreate clears it before any receiver is
     * registered.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    /**
     * Guards registerPackageReceivers and unregisterPackageReceivers so repeated calls from
     * obtainMiniLauncherController or the user-added path neither double-register nor unregister
     * twice.
     */
    private boolean userReceiversRegistered = false;
    /**
     * Package manager binder fetched in onCreate; dualBoardReceiver uses it to check per-user
     * availability, and any remote failure there is caught and treated as not available.
     */
    private IPackageManager packageManager;

    /**
     * Singletons assigned in onCreate before scheduleGetLists, because getListsRunnable and
     * passToModulesRunnable dereference them without null checks.
     */
    private AppWhiteListConfig configCenter = null;
    private MultiWindowConfig configManager = null;
    /**
     * Prediction singletons assigned in onCreate; releasePredictAppsRes and
     * AppPredictWithFirstPresentReceiver call into them directly.
     */
    private PredictAppsData predictAppsManager = null;
    private AppStatMgrHelper predictAppsService = null;

    /**
     * Lazily fetched by updateFreeform on the first configuration change, so they are null until
     * then.
     */
    private FreeFormResizeManager freeformManager = null;
    private FreeFormIconManager freeformSplitController = null;

    /**
     * Holds only the night-mode bits of Configuration.uiMode, so changes to other uiMode bits
     * never trigger onUiModeChange.
     */
    private int uiMode;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the Application, so
     * queue draining and config pushes run there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Drops any other queued message 3 before draining, so bursts of scheduling
                    // collapse into a single tick that handles one intent.
                    handler.removeMessages(msg.what);
                    processPendingIntents();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the TaskLoader thread to gather every configuration list, then hands the push back
     * to the handler. A null configMap is passed on to setConfigMap unchanged.
     */
    private Runnable getListsRunnable = new Runnable() {
        @Override
        public void run() {
            final ArrayList<String> activeSplitApps = SmartMultWindowUtils.getAllowActiveSplitApps(getApplicationContext());
            ArrayList<String> imeNameList = SmartMultWindowUtils.getImeList(getApplicationContext());
            final HashMap<String, ArrayList<String>> configMap = SmartMultWindowUtils.getFreeformConfigMap(getApplicationContext());
            // The allow-split and IME lists ride inside the same map only when the freeform config
            // map was loaded; otherwise they are dropped.
            if (configMap != null) {
                configMap.put("AllowSplitAppsList", activeSplitApps);
                configMap.put("IMEList", imeNameList);
            }

            final ArrayList<String> freeFormFullScreenApp = SmartMultWindowUtils.getFreeformFullScreenApps(getApplicationContext());
            final ArrayList<String> freeFormEnabledApp = SmartMultWindowUtils.getFreeformEnabledApps(getApplicationContext(), -1);
            final ArrayList<String> freeFormEmergentActivity = SmartMultWindowUtils.getConstantsListFromAltUri(getApplicationContext(), "FreeFormEmergentActivity");
            final ArrayList<String> forceFullScreenActivitieslistFreeform = SmartMultWindowUtils.getFreeformForceFullScreenActivities(getApplicationContext());
            final ArrayList<String> imePkgListFreeform = SmartMultWindowUtils.getImeListFreeForm(getApplicationContext());
            // Fills the in-memory locked-app list that LockedAppsChangeReceiver later edits
            // incrementally.
            SmartMultWindowUtils.loadLockedAppList(getApplicationContext());

            logListsSizes(configMap);

            LogUtils.logInfo(TAG, "getListsRunnable-freeFormFullScreenApp.size = " + (freeFormFullScreenApp == null? "null" : freeFormFullScreenApp)
                    + ", freeFormEnabledApp.size = " + (freeFormEnabledApp == null? "null" : freeFormEnabledApp)
                    + ", freeFormEmergentActivity.size = " + (freeFormEmergentActivity == null? "null" : freeFormEmergentActivity)
                    + ", forceFullScreenActivitieslistFreeform.size = " + (forceFullScreenActivitieslistFreeform == null? "null" : forceFullScreenActivitieslistFreeform.size())
                    + ", imePkgListFreeform.size = " + (imePkgListFreeform == null? "null" : imePkgListFreeform));

            // The list results are stored before the push is posted, so passToModulesRunnable
            // reads these values rather than earlier ones.
            configCenter.setConfigMap(configMap);
            // Each freeform list is kept in its own integer slot of MultiWindowConfig, and
            // getConfigMap later returns them together as one map for updateFreeformConfig.
            configManager.setConfigList(10, freeFormFullScreenApp);
            configManager.setConfigList(11, freeFormEnabledApp);
            configManager.setConfigList(12, freeFormEmergentActivity);
            configManager.setConfigList(14, forceFullScreenActivitieslistFreeform);
            configManager.setConfigList(15, imePkgListFreeform);
            // Removing before posting keeps at most one push pending; if the lists are reloaded
            // quickly, only the last queued push runs.
            handler.removeCallbacks(passToModulesRunnable);
            handler.post(passToModulesRunnable);
        }
    };

    private Runnable passToModulesRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends both configurations to the system side. Any exception is only logged, so
            // nothing here retries a failed push; the next scheduleGetLists run is the only other
            // push path.
            SystemServicesProxy systemServicesProxy = SystemServicesProxy.getInstance(getApplicationContext());
            try {
                systemServicesProxy.pushMultiWindowConfig(configCenter.getFilteredConfigMap());
                systemServicesProxy.updateFreeformConfig(configManager.getConfigMap());
            } catch(Exception e) {
                LogUtils.logError(TAG, " passToModulesRunnable - e = " + e);
            }
        }
    };

    /**
     * Tags the broadcast with itemType 30, stores a copy and starts draining only when this is the
     * sole queued item. For example, three broadcasts in quick succession schedule one tick at 100
     * ms; the later two wait, because each tick reschedules itself.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            LogUtils.logInfo(TAG, "BroadcastReceiver-onReceive action = " + intent.getAction());
            // The tag is written into the received intent before copying, so the copy carries it
            // to processPendingIntents.
            intent.putExtra("itemType", 30);
            pendingIntents.add(new Intent(intent));
            if (!processingIntents && pendingIntents.size() <= 1) {
                sendDelayedMessage(handler, 3, 100);
            }
        }
    };

    /**
     * Receives package events for the dual-app user. It resolves the package name from the data
     * Uri and ignores an install when the package is not available for that user.
     */
    private BroadcastReceiver dualBoardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                LogUtils.logInfo(TAG, "DualBoardCastProcess-onReceive something is null");
                return;
            }
            Uri uri = intent.getData();
            String pkg = null;
            if (uri != null) {
                pkg = uri.getSchemeSpecificPart();
            }
            // An intent without a package in its data stops here, so nothing is queued for it.
            if (pkg == null || pkg.length() == 0) {
                LogUtils.logInfo(TAG, "DualBoardCastProcess-onReceive something is null");
                return;
            }

            LogUtils.logInfo(TAG, "DualBoardCastProcess-onReceive action = " + intent.getAction());
            int userId = SmartMultWindowUtils.getDoubleAppUserId(context);
            boolean isAvailable = false;
            try {
                // If this call throws, isAvailable stays false, so a failed check drops an
                // ACTION_PACKAGE_ADDED but still lets removals and changes through.
                isAvailable = packageManager.isPackageAvailable(pkg, userId);
            } catch(Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "DualBoardCastProcess-onReceive error", e);
            }
            if (!isAvailable && Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                LogUtils.logDebug(TAG, pkg + " not support doubleinstance");
                return;
            }

            // itemType 33 marks dual-app events; processBroadcast passes it on in the userId
            // position of processAppOperation.
            intent.putExtra("itemType", 33);
            pendingIntents.add(new Intent(intent));
            if (!processingIntents && pendingIntents.size() <= 1) {
                sendDelayedMessage(handler, 3, 100);
            }
        }
    };

    /**
     * When a user is added, the package receivers are torn down and re-registered off the main
     * thread. A newly created dual-app user therefore gets dualBoardReceiver registered, since
     * registerPackageReceivers rechecks whether that user exists.
     */
    private BroadcastReceiver createDoubleAppUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            LogUtils.logInfo(TAG, "BroadcastReceiver mCreateDoubleAppUserReceiver onReceive action = "
                    + intent.getAction());
            if (Intent.ACTION_USER_ADDED.equals(intent.getAction())) {
                unregisterPackageReceivers();
                TaskLoader.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        registerPackageReceivers();
                    }
                });
            }
        }
    };

    /**
     * Theme and wallpaper changes schedule an icon preload. Theme, locale, icon-radius and
     * colour-tone changes reset icon processing and reload the launcher model and group shortcuts.
     * A theme change matches both groups.
     */
    private BroadcastReceiver styleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "mStyleReceiver onReceiver action = " + action);
            if ("intent.action.theme.changed".equals(action)
                    || Intent.ACTION_WALLPAPER_CHANGED.equals(action)
                    || "com.vivo.action.deformer.livewallpaper.changed".equals(action)) {
                PreloadManager preloadManager = PreloadManager.getInstance(getApplicationContext());
                preloadManager.schedulePreload();
            }
            if ("intent.action.theme.changed".equals(intent.getAction())
                    || Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())
                    || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(intent.getAction())
                    || "vivo.intent.action.WALLPAPER_COLORTONE".equals(intent.getAction())) {
                IconProcessUtils.resetState();
                if (miniLauncherController != null) {
                    miniLauncherController.loadModelAsync();
                }
                AppGroupManager.getInstance(getApplicationContext()).updateAppGroupShortcutAsync();
            }
        }
    };

    private boolean bbklogReceiverRegistered = false;
    /**
     * Turns LogUtils debug output on only when the adblog_status extra equals "on"; a missing
     * extra turns it off.
     */
    private BroadcastReceiver adblogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stat = intent.getStringExtra("adblog_status");
            LogUtils.updateDebugConfig("on".equals(stat));
        }
    };

    private boolean topInfoRegistered = false;
    private final String topInfoAction = "action.topinfo";
    /**
     * A single worker thread, so trace dumps from repeated top-info broadcasts run one after
     * another instead of overlapping.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private BroadcastReceiver topInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("topinfo");
            // Matches by substring, so any reported package name containing this package name
            // starts a dump.
            if ((packageName != null) && packageName.contains("com.vivo.smartmultiwindow")) {
                executor.execute(mPrintTraceRunnable);
            }
        }
    };

    /**
     * Takes two thread dumps 2000 ms apart on the executor thread; the sleep blocks only that
     * worker, and an interrupt just shortens the gap.
     */
    private Runnable mPrintTraceRunnable = new Runnable() {

        @Override
        public void run() {
            printAllThreadTrace("NOW");
            try {
                long current = 2000;
                Thread.sleep(current);
            } catch (InterruptedException e) {
                LogUtils.logInfoWithThrowable(TAG, "mPrintTraceRunnable thread sleep fail", e);
            }
            printAllThreadTrace("LATER " + 2000);
        }
    };

    /**
     * Fired by the alarm from setDataCollectingAlarm. Reporting runs on a new thread to keep
     * settings and package queries off the receiver thread. The alarm is then re-armed, because
     * AlarmManager.set schedules a single delivery.
     */
    private BroadcastReceiver writeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo(TAG, "WriteDataCallbacks-onAlarm time to write data.");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeDataOfSettings();
                }
            }, "WriteDataCallbacks");
            thread.start();
            setDataCollectingAlarm();
        }
    };

    /**
     * The receiver only handles the six actions listed here; unregisterStyleReceiver removes all
     * of them with one call.
     */
    private void registerStyleReceiver() {
        if (styleReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("intent.action.theme.changed");
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            intentFilter.addAction("vivo.intent.action.ICON_RADUIS_CHANGE");
            intentFilter.addAction("vivo.intent.action.WALLPAPER_COLORTONE");
            intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
            intentFilter.addAction("com.vivo.action.deformer.livewallpaper.changed");
            registerReceiver(styleReceiver, intentFilter);
        }
    }

    private void unregisterStyleReceiver() {
        if (styleReceiver != null) {
            unregisterReceiver(styleReceiver);
        }
    }

    /**
     * Takes the oldest queued intent, processes it on the TaskLoader thread and schedules the next
     * tick 300 ms later. The queue therefore drains at one intent per 300 ms until a tick finds it
     * empty and schedules nothing.
     */
    private void processPendingIntents() {
        if (processingIntents) {
            return;
        }
        processingIntents = true;
        if (pendingIntents != null) {
            if (pendingIntents.size() > 0) {
                // Removing before posting means each intent is handled once even if another tick
                // arrives before the posted runnable runs.
                final Intent pending = pendingIntents.get(0);
                pendingIntents.remove(0);
                LogUtils.logInfo(TAG, "process unfinished intent = " + pending.getAction());
                TaskLoader.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // The itemType extra defaults to 30 if a queued intent lacks it.
                        processBroadcast(pending, pending.getIntExtra("itemType", 30));
                    }
                });
                // The next tick is scheduled even after the last item; that tick sees an empty
                // list and the chain stops.
                sendDelayedMessage(handler, 3, 300);
            }
        }
        processingIntents = false;
    }

    /**
     * Clears pending drain ticks so no queued intent is processed after termination.
     */
    private void removeHandlerMessages() {
        handler.removeMessages(2);
        handler.removeMessages(3);
    }

    /**
     * Releases prediction resources; both singletons are set in onCreate, so this relies on
     * onCreate having run.
     */
    private void releasePredictAppsRes() {
        LogUtils.logDebug(TAG, "releasePredictAppsRes");
        predictAppsManager.releaseRes();
        predictAppsService.releaseRes();
    }

    /**
     * set alarm to collect data, example every day 23:00
     */
    private static final String ALARM_WRITE_ACTION = "com.vivo.smartmultiwindow.ALARM_WRITE";
    /**
     * Arms one RTC alarm at 23:00:00.000 local time. Example: at 22:30 it fires today at 23:00; at
     * 23:30 it adds 86,400,000 ms and fires tomorrow at 23:00. Request code 100 with
     * FLAG_CANCEL_CURRENT plus the cancel keeps only one pending alarm.
     */
    private void setDataCollectingAlarm() {
        LogUtils.logVerbose(TAG, "split_info:set collecting alarm at 23:00");
        Calendar mTheDayNow = Calendar.getInstance();
        Calendar mTheDayToWrite = Calendar.getInstance();
        mTheDayToWrite.set(Calendar.HOUR_OF_DAY, 23);
        mTheDayToWrite.set(Calendar.MINUTE, 0);
        mTheDayToWrite.set(Calendar.SECOND, 0);
        mTheDayToWrite.set(Calendar.MILLISECOND, 0);
        // Stops without scheduling if the computed time is negative.
        if (mTheDayToWrite.getTimeInMillis() < 0) {
            return;
        }

        Context context = getApplicationContext();
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (am == null) {
            LogUtils.logError(TAG, "split_info:get alarm service error!");
            return;
        }

        Intent intent = new Intent(ALARM_WRITE_ACTION);
        intent.setPackage("com.vivo.smartmultiwindow");
        // The intent is limited to this package and made immutable, and it matches the action that
        // registerWriteDataReceiver listens for.
        PendingIntent sender = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        if (sender != null) {
            am.cancel(sender);
        }
        try {
            if (mTheDayNow.getTimeInMillis() <= mTheDayToWrite.getTimeInMillis()) {
                // RTC is non-waking, so the broadcast may arrive later than 23:00 if the device is
                // asleep.
                am.set(AlarmManager.RTC, mTheDayToWrite.getTimeInMillis(), sender);
            } else {
                am.set(AlarmManager.RTC, (mTheDayToWrite.getTimeInMillis() + 24 * 3600 * 1000), sender);
            }
        } catch (Exception e) {
            LogUtils.logDebug(TAG, "setDataCollectingAlarm fail", e);
        }
    }

    /**
     * Senders need the SMARTMULTIWINDOW_OP permission, so only holders of that permission can
     * trigger the reporting run.
     */
    private void registerWriteDataReceiver() {
        if (writeDataReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ALARM_WRITE_ACTION);
            registerReceiver(writeDataReceiver, intentFilter, "android.permission.smartmultiwindow.SMARTMULTIWINDOW_OP", null);
        }
    }

    /**
     * write data that we need from settings table
     */
    private void writeDataOfSettings() {
        // Reads switch settings and reports them through two channels, EventReporter and
        // EventTransferProxy. Each read has its own default, and a read that throws leaves the
        // value at 0, which is reported as "0".
        EventReporter eventReporter = EventReporter.getInstance(getApplicationContext());

        // collect auto split switch info
        int splitMode = 0;
        try {
            // A missing key yields the default 1, so an unset auto-split switch is reported as on.
            splitMode = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.audosplit", 1);
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable(TAG, "writeDataOfSettings get VIVO_SETTINGS_SMARTMULTIWINDOW_AUDOSPLIT error", e);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("switch", splitMode > 0 ? "1" : "0");
        LogUtils.logVerbose(TAG + "split_info:", "id107264auto split switch upload. params = " + map);
        eventReporter.report("1072", "107264", System.currentTimeMillis()
                , System.currentTimeMillis(), 0, 1, map);
        LogUtils.logVerbose(TAG + "vcode_split_info:", "idA330|10026auto split switch upload. params = " + map);
        // The uuid is added after the EventReporter call, so only the EventTransferProxy event
        // carries it; the map is rebuilt before the next use.
        map.put("uuid", UUID.randomUUID().toString());
        EventTransferProxy.singleEvent("A330", "A330|10026",
                System.currentTimeMillis(), 0, map);
        // This extra event is sent on special or restricted models or ROM 13 and later, with the
        // same switch value under the key sw_st.
        if (AppConfig.isSpecialModel() || AppConfig.isRestricted() ||  FtBuild.getRomVersion() >= 13.0f) {
            map = new HashMap<>();
            map.put("sw_st", splitMode > 0 ? "1" : "0");
            LogUtils.logVerbose(TAG + "vcode_split_info:", "idA330|10065auto split switch upload. params = " + map);
            map.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10065",
                    System.currentTimeMillis(), 0, map);
        }

        // collect apps info
        ArrayList<AppInfo> appList = SmartMultWindowUtils.getMessageAppList(getApplicationContext());
        // Apps that are no longer installed are skipped, and one event pair is sent per remaining
        // app. flush runs only when the list was loaded.
        if (appList != null) {
            for (AppInfo appInfo : appList) {
                String pkg = appInfo.pkg;
                if (!SmartMultWindowUtils.isPackageInstalled(getPackageManager(), pkg)) {
                    continue;
                }
                map = new HashMap<>();
                map.put("app", pkg);
                map.put("switch_app", appInfo.enable ? "1" : "0");
                LogUtils.logVerbose(TAG + "split_info:", "id107265auto split app switch upload. params = " + map);
                eventReporter.report("1072", "107265", System.currentTimeMillis()
                        , System.currentTimeMillis(), 0, 1, map);
                LogUtils.logVerbose(TAG + "vcode_split_info:", "idA330|10027auto split app switch upload. params = " + map);
                map.put("uuid", UUID.randomUUID().toString());
                EventTransferProxy.singleEvent("A330", "A330|10027",
                        System.currentTimeMillis(), 0, map);
            }
            eventReporter.flush();
        }

        // flip app
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            int flipSplitMode = 0;
            try {
                flipSplitMode = Settings.System.getInt(getContentResolver(),
                        "vivo_flip_show_split_screen_message_enabled", 1);
            } catch (Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "writeDataOfSettings get VIVO_SETTINGS_SMARTMULTIWINDOW_FLIP_MESSAGE error", e);
            }
            map = new HashMap<>();
            map.put("switch", flipSplitMode > 0 ? "1" : "0");
            LogUtils.logVerbose(TAG + "split_info:", "id107266flip auto split switch upload. params = " + map);
            eventReporter.report("1072", "107266", System.currentTimeMillis()
                    , System.currentTimeMillis(), 0, 1, map);

            LogUtils.logVerbose(TAG + "vcode_split_info:", "idA330|10028flip auto split switch upload. params = " + map);
            map.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10028",
                    System.currentTimeMillis(), 0, map);
        }

        // collect active split mode switch info
        int activeSplitMode = 0;
        try {
            // Active split defaults to 1 when missing, matching what initActiveSplitMode writes at
            // startup.
            activeSplitMode = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.activesplit", 1);
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable(TAG, "writeDataOfSettings get VIVO_SETTINGS_SMARTMULTIWINDOW_ACTIVESPLIT error", e);
        }
        map = new HashMap<>();
        map.put("switch", activeSplitMode > 0 ? "1" : "0");
        LogUtils.logVerbose(TAG + "split_info:", "id:107267active split switch upload. params = " + map);
        eventReporter.report("1072", "107267", System.currentTimeMillis()
                , System.currentTimeMillis(), 0, 1, map);
        LogUtils.logVerbose(TAG + "vcode_split_info:", "id:A330|10029active split switch upload. params = " + map);
        map.put("uuid", UUID.randomUUID().toString());
        EventTransferProxy.singleEvent("A330", "A330|10029",
                System.currentTimeMillis(), 0, map);
        if (AppConfig.isSpecialModel() || AppConfig.isRestricted() ||  FtBuild.getRomVersion() >= 13.0f) {
            int autoSplitMode = 0;
            try {
                // The option defaults to 0 here, so an unset option is reported as style "0".
                autoSplitMode = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.audosplit.option", 0);
            } catch (Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "writeDataOfSettings get VIVO_SETTINGS_SMARTMULTIWINDOW_AUDOSPLIT error", e);
            }
            map = new HashMap<>();
            map.put("style", autoSplitMode > 0 ? "1" : "0");
            LogUtils.logVerbose(TAG + "vcode_split_info:", "idA330|10066auto split option upload. params = " + map);
            map.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10066",
                    System.currentTimeMillis(), 0, map);
        }

        // Sends the auto-split option event whenever the ROM version is 13 or higher, using the
        // same default of 0.
        if (FtBuild.getRomVersion() >= 13.0f) {
            int autoSplitMode = 0;
            try {
                autoSplitMode = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.audosplit.option", 0);
            } catch (Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "writeDataOfSettings get VIVO_SETTINGS_SMARTMULTIWINDOW_AUDOSPLIT error", e);
            }
            map = new HashMap<>();
            map.put("style", autoSplitMode > 0 ? "1" : "0");
            LogUtils.logVerbose(TAG + "vcode_split_info:", "idA330|10066auto split option upload. params = " + map);
            map.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10066",
                    System.currentTimeMillis(), 0, map);
        }

        // The per-game branch applies only when the game package is installed. When game mode is
        // off, it builds one map of game package to "0" or "1". A game is "0" when it is flagged
        // as three-finger disabled, otherwise "1".
        if (SmartMultWindowUtils.isPackageInstalled(getPackageManager(), "com.vivo.gamecube")) {
            if (!GameModeUtils.isGameModeEnabled(this)) {
                ArrayList<String> gameIndexPackages = GameModeUtils.getGameModePackages(this);
                HashMap<String, String> threeFingerGamePkgEnableMap = new HashMap<>();
                ArrayList<String> gamesListThreeFingerDisable = GameModeUtils.getGameModeFlaggedPackages(this, "freeform_three_finger_enable_game6");
                for (String pkg : gameIndexPackages) {
                    if (gamesListThreeFingerDisable.contains(pkg)) {
                        threeFingerGamePkgEnableMap.put(pkg, "0");
                    } else {
                        threeFingerGamePkgEnableMap.put(pkg, "1");
                    }
                }
                eventReporter.report("1072", "107281", System.currentTimeMillis()
                    , System.currentTimeMillis(), 0, 1, threeFingerGamePkgEnableMap);
                // Game flagged as float-message disabled: all of its message apps go to the off
                // lists. Otherwise the apps are split by enable. mirror 0 goes to app lists, any
                // other mirror to the appfs lists. Example: enabled A (mirror 0) and disabled B
                // (mirror 1) under an unflagged game give app_on "A" and appfs_off "B".
                ArrayList<String> gameFloatMsgDisabledList = GameModeUtils.getGameModeFlaggedPackages(this, "freeform_float_message_disable_game6");
                ArrayList<String> msgAppListOff = new ArrayList<>();
                ArrayList<String> msgAppListOn = new ArrayList<>();
                ArrayList<String> msgAppsFloatOnListOn = new ArrayList<>();
                ArrayList<String> msgAppsFloatOnListOff = new ArrayList<>();
                for (String pkg : gameIndexPackages) {
                    // The four lists are reused across games, so they are cleared first to keep
                    // one game's apps out of the next event.
                    msgAppListOff.clear();
                    msgAppListOn.clear();
                    msgAppsFloatOnListOff.clear();
                    msgAppsFloatOnListOn.clear();
                    HashMap<String, String> gameFreeformMsgMap = new HashMap<>();
                    gameFreeformMsgMap.put("game", pkg);
                    String enableFreeFormAppMessage = "1";
                    if (gameFloatMsgDisabledList.contains(pkg)) {
                        enableFreeFormAppMessage = "0";
                    }
                    gameFreeformMsgMap.put("game_floatnews_sw", enableFreeFormAppMessage);
                    ArrayList<AppInfo> freeformMsgAppList = SmartMultWindowUtils.getAllFreeFormMsgAppList(this, pkg);
                    if (freeformMsgAppList == null) {
                        LogUtils.logError(TAG, "freeformMsgAppList is null");
                        // This return leaves writeDataOfSettings entirely, so games after the
                        // first one with a null list are not reported.
                        return;
                    }
                    for (AppInfo sItem : freeformMsgAppList) {
                        LogUtils.logInfo(TAG, "writeDataOfSettings " + pkg + " sItem = " + sItem);
                        if (gameFloatMsgDisabledList.contains(pkg)) {
                            if (sItem.mirror == 0) {
                                msgAppListOff.add(sItem.pkg);
                            } else {
                                msgAppsFloatOnListOff.add(sItem.pkg);
                            }
                        } else {
                            if (sItem.mirror == 0) {
                                if (sItem.enable) {
                                    msgAppListOn.add(sItem.pkg);
                                } else {
                                    msgAppListOff.add(sItem.pkg);
                                }
                            } else {
                                if (sItem.enable) {
                                    msgAppsFloatOnListOn.add(sItem.pkg);
                                } else {
                                    msgAppsFloatOnListOff.add(sItem.pkg);
                                }
                            }
                        }
                    }

                    // ArrayList.toString gives "[a, b]"; cutting the first and last characters
                    // leaves "a, b", and an empty list "[]" becomes "".
                    gameFreeformMsgMap.put("app_off", msgAppListOff.toString().substring(1, msgAppListOff.toString().length() - 1));
                    gameFreeformMsgMap.put("appfs_off", msgAppsFloatOnListOff.toString().substring(1, msgAppsFloatOnListOff.toString().length() - 1));
                    gameFreeformMsgMap.put("app_on", msgAppListOn.toString().substring(1, msgAppListOn.toString().length() - 1));
                    gameFreeformMsgMap.put("appfs_on", msgAppsFloatOnListOn.toString().substring(1, msgAppsFloatOnListOn.toString().length() - 1));
                    eventReporter.report("274", "2741"
                            , System.currentTimeMillis(), System.currentTimeMillis(), 0, 1, gameFreeformMsgMap);
                }
            } else {
                // When game mode is enabled, two single events are sent without per-game detail.
                // The float-message flag is inverted so that sw_st "1" means messages are allowed.
                HashMap<String, String> map1 = new HashMap<>();
                boolean threeFingerEnabled = SmartMultWindowUtils.isThreeFingerEnabled(getApplicationContext(), null);
                map1.put("uuid", UUID.randomUUID().toString());
                map1.put("sw_st", threeFingerEnabled ? "1" : "0");
                EventTransferProxy.singleEvent("A330",
                        "A330|10001", System.currentTimeMillis(), 0, map1);
                HashMap<String, String> map2 = new HashMap<>();
                boolean threeFingerDisabled = SmartMultWindowUtils.isFloatMessageDisabled(getApplicationContext(), null);
                map2.put("uuid", UUID.randomUUID().toString());
                map2.put("sw_st", !threeFingerDisabled ?  "1" : "0");
                EventTransferProxy.singleEvent("A330",
                        "A330|10003", System.currentTimeMillis(), 0, map2);
            }
        } else {
            // Without the game package, the raw integer setting is reported, defaulting to 1 when
            // the key is missing.
            HashMap<String, String> map1 = new HashMap<>();
            int threeFingerSwitch = 0;
            try {
                threeFingerSwitch = Settings.System.getInt(getContentResolver(), "freeform_three_finger_enable", 1);
            } catch (Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "writeDataOfSettings get VIVO_SETTINGS_FREEFORM_THREE_FINGER_ENABLE error", e);
            }
            map1.put("sw", Integer.toString(threeFingerSwitch));
            eventReporter.report("1072", "107281", System.currentTimeMillis()
                    , System.currentTimeMillis(), 0, 1, map1);
        }
    }

    /**
     * Registered on the application context; the flag keeps a second call from adding a duplicate
     * registration.
     */
    private void registerBbklogReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.vivo.bbklog.action.CHANGED");
        if (!bbklogReceiverRegistered && adblogReceiver != null) {
            getApplicationContext().registerReceiver(adblogReceiver, filter);
            bbklogReceiverRegistered = true;
        }
    }

    private void unregisterBbklogReceiver() {
        if (bbklogReceiverRegistered && adblogReceiver != null) {
            getApplicationContext().unregisterReceiver(adblogReceiver);
            bbklogReceiverRegistered = false;
        }
    }

    /**
     * Same guarded pattern as the bbklog receiver, keyed on topInfoRegistered.
     */
    private void registerTopInfoReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(topInfoAction);
        if (!topInfoRegistered && topInfoReceiver != null) {
            getApplicationContext().registerReceiver(topInfoReceiver, intentFilter);
            topInfoRegistered = true;
        }
    }

    private void unregisterTopInfoReceiver() {
        if (topInfoRegistered && topInfoReceiver != null) {
            getApplicationContext().unregisterReceiver(topInfoReceiver);
            topInfoRegistered = false;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Accepts only operations 1 to 5 with a non-empty package array; anything else is logged and
     * ignored. Example: ACTION_PACKAGE_REMOVED with EXTRA_REPLACING gives 0 and is dropped here.
     * The ACTION_PACKAGE_ADDED that follows a replacement arrives as 2 and updates instead.
     */
    private void processAppOperation(int operation, String[] pkgList, int userId) {
        LogUtils.logInfo(TAG, "processAppOpration opration = " + operation);
        if (operation <= 0
                || operation > 5
                || pkgList == null
                || pkgList.length <= 0) {
            LogUtils.logError(TAG, pkgList != null && pkgList.length > 0
                    ? "processAppOpration operation not appropriate" : "processAppOpration packages error");
        } else {
            // 1: install, 4: available, 3: uninstall, 5: unavailable, 2: update
            if (1 == operation
                    || 4 == operation) {
                if (miniLauncherController != null) {
                    miniLauncherController.addPackages(operation, pkgList, userId);
                }
            } else if (3 == operation
                    || 5 == operation) {
                if (miniLauncherController != null) {
                    miniLauncherController.removePackages(operation, pkgList, userId);
                }
                // Icon groups are pruned for removed packages even when no launcher model has been
                // created yet.
                AppGroupManager.getInstance(this).removeIconGroupsAsync(pkgList, userId);
            } else if (2 == operation) {
                if (miniLauncherController != null) {
                    miniLauncherController.updatePackages(operation, pkgList, userId);
                }
                AppGroupManager.getInstance(this).refreshIconGroupsAsync(pkgList);
            }
        }
    }

    /**
     * Maps one queued broadcast to an operation code. CHANGED becomes 2, a non-replacing REMOVED
     * 3, ADDED 1 or 2 when replacing, external available 4 and unavailable 5. Any other action,
     * such as ACTION_SHUTDOWN, falls through without effect.
     */
    private void processBroadcast(Intent intent, int itemType) {
        LogUtils.logInfo(TAG, "processBoardcast itemType = " + itemType + " intent = " + intent);
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                LogUtils.logInfo(TAG, "get intent data null, return");
                return;
            }
            // For a package: Uri the scheme-specific part is the bare package name.
            final String pkg = uri.getSchemeSpecificPart();
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (pkg == null || pkg.length() == 0) {
                return;
            }
            String pkgArr[] = {pkg};
            int operation = 0;
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                operation = 2;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                operation = replacing ? 0 : 3;
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (replacing) {
                    operation = 2;
                } else {
                    operation = 1;
                }
            }
            // itemType is passed in the userId position of processAppOperation.
            processAppOperation(operation, pkgArr, itemType);
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            String pkgArr[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (pkgArr == null || pkgArr.length == 0) {
                return;
            }
            processAppOperation(4, pkgArr, itemType);
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            String pkgArr[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (pkgArr == null || pkgArr.length == 0) {
                return;
            }
            processAppOperation(5, pkgArr, itemType);
        }
    }

    /**
     * Runs on every configuration change. It cancels any resize in progress and moves the
     * minimized freeform icon for the new orientation. Then it resizes the freeform window unless
     * the screen is locked.
     */
    private void updateFreeform(Configuration newConfig) {
        Context context = SmartMultiWindowLauncher.getAppContext();
        if (freeformSplitController == null || freeformManager == null) {
            freeformManager = FreeFormResizeManager.getInstance(context);
            freeformSplitController = FreeFormIconManager.getInstance(context);
        }
        if (freeformManager != null && freeformManager.isResizeInProgress()) {
            freeformManager.setResizeInProgress(false);
            freeformManager.dismissResizeRect();
        }
        if (freeformSplitController != null && freeformSplitController.isIconVisible()
                && freeformSplitController.hasMinimized() && !freeformSplitController.isEmergentActivityTop()) {
            LogUtils.logInfo(TAG, "Divider update, will update moveable icon, mIsFocusedDisplayChanging:"
                    + SmartMultWindowUtils.isFocusedDisplayChanging);
            // A pending focused-display change consumes this one update: the flag is cleared and
            // the icon move is skipped once.
            if (SmartMultWindowUtils.isFocusedDisplayChanging) {
                SmartMultWindowUtils.isFocusedDisplayChanging = false;
            } else {
                freeformSplitController.updateForOrientationChange(newConfig.orientation);
            }
        }
        if (freeformManager != null && !SmartMultWindowUtils.isScreenLocked(context)) {
            freeformManager.resizeOnOrientationChange(newConfig.orientation);
            if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                // The drag-resize guide is shown only on restricted builds or ROM 13 and later,
                // using the current freeform task bounds.
                freeformManager.showDragResizeGuide(freeformManager.getFreeformTaskRect(), true);
            }
        }
    }

    /**
     * A zero or negative delay sends the message immediately; a null handler or message is a
     * silent no-op.
     */
    private void sendDelayedMessage(Handler handler, int what, int delay) {
        if (handler == null) {
            return;
        }
        Message m = handler.obtainMessage(what);
        if (m == null) {
            return;
        }
        if (delay <= 0) {
            handler.sendMessage(m);
        } else {
            handler.sendMessageDelayed(m, delay);
        }
    }

    /**
     * Dumps all threads only when no freeform mode is flagged and no freeform root task exists,
     * and full stacks are written only while debug logging is on.
     */
    private void printAllThreadTrace(final String tag) {
        if (!SmartMultWindowUtils.getFreeformEnabledFlag()
                && SystemServicesProxy.getInstance(getApplicationContext()).getCurrentFreeformRootTaskInfo() == null) {
            LogUtils.logWarn(TAG, tag + " smartmultiwindow may high power!");
            if (LogUtils.debugEnabled) {
                Thread thread = null;
                StackTraceElement[] trace = null;
                Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
                LogUtils.logInfo(TAG, "======================Running Threads=====================================");
                for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
                    thread = entry.getKey();
                    trace = entry.getValue();
                    LogUtils.logInfo(TAG, "thread name:" + thread.getName() + " id:" + thread.getId() + " thread:" + thread.getPriority() + " begin trace: =========");
                    for (int i = 0; i < trace.length; i++) {
                        String classString = trace[i].getClassName() + ".";
                        String methodString = trace[i].getMethodName() + "(";
                        String fileString = trace[i].getFileName() + ":";
                        String lineString = trace[i].getLineNumber() + ")";
                        LogUtils.logInfo(TAG, "    " + classString + methodString + fileString + lineString);
                    }
                    LogUtils.logInfo(TAG, "thread name:" + thread.getName() + " id:" + thread.getId() + " thread:" + thread.getPriority() + " end trace");
                }
                LogUtils.logInfo(TAG, " ================== Running Threads trace complieted ====================");
            } else {
                LogUtils.logWarn(TAG, "smartmultiwindow may high power -- not allow to log out");
            }
        } else {
            LogUtils.logWarn(TAG, tag + " printAllThreadTrace smartmultiwindow may in split or freeform not trace!" + " issplitmode is " + SmartMultWindowUtils.getFreeformEnabledFlag());
        }

    }

    /**
     * Logs the size of each list in the config map, or "null" for a missing list.
     */
    private void logListsSizes(HashMap<String, ArrayList<String>> lists) {
        LogUtils.logDebug(TAG, "getListsRunnable- ");
        if (lists == null) {
            return;
        }
        for (Map.Entry<String, ArrayList<String>> entry : lists.entrySet()) {
            LogUtils.logDebug(TAG, entry.getKey() + ".size = "
                    + (entry.getValue() == null? "null" : entry.getValue().size()) + "\n");
        }
    }

    /**
     * Returns 4 when the short screen side is 1440 px in either orientation: width in portrait (1)
     * or height in landscape (2). Example: portrait 1440x3200 gives 4. Otherwise it returns the
     * stable device density over 160, such as 3.0 at 480 dpi.
     */
    public static float getDensityScale()  {
        DisplayMetrics dm =  appContext.getResources().getDisplayMetrics();
        int curOrientation = appContext.getResources().getConfiguration().orientation;
        LogUtils.logInfo(TAG, "widthPixels  is = " + dm.widthPixels + " , heightPixels = " + dm.heightPixels + " , curOrientation = " + curOrientation);
        if ((curOrientation == 1 && dm.widthPixels == 1440) || (curOrientation == 2 && dm.heightPixels == 1440)) {
            return 4;
        } else {
            return DisplayMetrics.DENSITY_DEVICE_STABLE / 160.0f;
        }
    }

    public static float getFontScale()  {
        return fontScale;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Kept so unregisterLockedAppsReceiver can remove it; it is null before onCreate and after
     * unregistering.
     */
    private LockedAppsChangeReceiver lockedAppsReceiver;
    /**
     * Edits the in-memory locked-app list incrementally. A missing "locked" extra counts as false
     * and removes the package; the clear action empties the list.
     */
    class LockedAppsChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "LockedAppsChangeReceiver:" + action);
            if ("com.vivo.action.SOFTWARE_LOCK_LIST_CHANGE".equals(action)) {
                String pkg = intent.getStringExtra("packagename");
                boolean isLocked = intent.getBooleanExtra("locked", false);
                LogUtils.logDebug(TAG, "ACTION_SOFTWARE_LOCK_UPDATE:" + pkg + ", locked:" + isLocked);
                if (isLocked) {
                    SmartMultWindowUtils.addLockedApp(pkg);
                } else {
                    SmartMultWindowUtils.removeLockedApp(pkg);
                }
                LogUtils.logDebug(TAG, "Locked apps:" + SmartMultWindowUtils.getLockedAppList().toString());
            } else if ("com.vivo.action.SOFTWARE_LOCK_LIST_CLEAR".equals(action)) {
                SmartMultWindowUtils.clearLockedAppList();
            }
        }
    }

    /**
     * On a user switch it refreshes the cached current user id before updating the freeform
     * controller and the divider, since both may depend on that id.
     */
    class UserSwitchedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logDebug(TAG, "UserSwitchedReceiver:" + intent.getAction());

            if (Intent.ACTION_USER_SWITCHED.equals(intent.getAction())) {
                SmartMultWindowUtils.initCurrentUserId(context);
                FreeFormController.getInstance(getApplicationContext()).updateCurrentUser(context);
                StackDividerProvider.getInstance().onUserSwitched();
            }
        }
    }

    /**
     * to start async predict apps list
     * at 200ms after user_present intent received
     */
    private AppPredictWithFirstPresentReceiver firstPresentReceiver;
    /**
     * Starts a prediction update on user present, then unregisters itself 200 ms later, so only
     * the first unlock (or several within 200 ms) triggers it. The null check stops a second
     * delayed run from unregistering again.
     */
    class AppPredictWithFirstPresentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logDebug(TAG, "mAppPredictWithFirstPresentReceiver:" + intent.getAction());
            predictAppsService.updatePredictListDelayed(200, 3000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (firstPresentReceiver != null) {
                        getApplicationContext().unregisterReceiver(firstPresentReceiver);
                        firstPresentReceiver = null;
                    }
                }
            }, 200);
        }
    }

    /**
     * getRealMetrics reports the full display size including system decorations; if the window
     * manager or display is missing, the earlier values stay.
     */
    private void updateScreenMetrics() {
        WindowManager wm = (WindowManager) appContext.getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            if (display != null) {
                display.getRealMetrics(metrics);
                densityDpi = metrics.densityDpi;
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            }
        }
        LogUtils.logInfo(TAG, "Density:" + density + ", Width:" + screenWidth + ", Height:" + screenHeight + ", mDensityDpi: " + densityDpi);
    }

    /**
     * -1 marks an absent key: only then is the default 1 written, so a value the user chose is
     * never overwritten.
     */
    private void initAutoSplitMode() {
        int autoSplitMode = -1;
        try {
            autoSplitMode = Settings.System.getInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit",
                    -1);
        }catch (Exception e){
            LogUtils.logInfoWithThrowable(TAG, "initAutoSplitMode Settings getInt fail", e);
        }
        LogUtils.logInfo(TAG, "initAutoSplitMode res = " + autoSplitMode);
        if (autoSplitMode == -1) {
            try {
                Settings.System.putInt(getContentResolver(),
                        "com.vivo.smartmultiwindow.audosplit",
                        1);
            }catch (Exception e){
                LogUtils.logInfoWithThrowable(TAG, "initAutoSplitMode Settings putInt fail", e);
            }
        }
    }

    private void initActiveSplitMode() {
        int activeSplitMode = -1;
        try {
            activeSplitMode = Settings.System.getInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.activesplit",
                    -1);
        }catch (Exception e){
            LogUtils.logInfoWithThrowable(TAG, "initActiveSplitMode Settings getInt fail", e);
        }
        LogUtils.logInfo(TAG, "initAutoSplitMode res = " + activeSplitMode);
        if (activeSplitMode == -1) {
            try {
                Settings.System.putInt(getContentResolver(),
                        "com.vivo.smartmultiwindow.activesplit",
                        1);
            } catch (Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "initActiveSplitMode Settings putInt fail", e);
            }
        }
    }

    private void initSuggestSplitMode() {
        int suggestSplitMode = -1;
        try {
            suggestSplitMode = Settings.System.getInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.suggestsplit",
                    -1);
        }catch (Exception e){
            LogUtils.logInfoWithThrowable(TAG, "initSuggestSplitMode Settings getInt fail", e);
        }
        LogUtils.logInfo(TAG, "initSuggestSplitMode res = " + suggestSplitMode);
        if (suggestSplitMode == -1) {
            try {
                Settings.System.putInt(getContentResolver(),
                        "com.vivo.smartmultiwindow.suggestsplit",
                        1);
            } catch (Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "initSuggestSplitMode Settings putInt fail", e);
            }
        }
    }

    /**
     * Seeds the auto-split option only when it is absent. The option becomes 1 when auto split is
     * set and non-zero, else 0. onCreate calls this before initAutoSplitMode, so on a first boot
     * auto split still reads -1 and the option becomes 0.
     */
    private void initAutoSplitOption() {
        int autoSplitOption = -1;
        try {
            autoSplitOption = Settings.System.getInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit.option",
                    -1);
        }catch (Exception e){
            LogUtils.logInfoWithThrowable(TAG, "initAutoSplitMode Settings getInt fail", e);
        }
        LogUtils.logInfo(TAG, "initAutoSplitMode res = " + autoSplitOption);
        if (autoSplitOption == -1) {
            try {
                // The first split message is marked for full-screen display only when the option
                // key was absent.
                GuideWindowManager.getInstance().setFirstSplitMsgFullscreen(true);
                int autoSplitMode = Settings.System.getInt(getContentResolver(),
                        "com.vivo.smartmultiwindow.audosplit",
                        -1);
                if (autoSplitMode != -1 && autoSplitMode != 0) {
                    Settings.System.putInt(getContentResolver(),
                            "com.vivo.smartmultiwindow.audosplit.option",
                            1);
                } else {
                    Settings.System.putInt(getContentResolver(),
                            "com.vivo.smartmultiwindow.audosplit.option",
                            0);
                }
            }catch (Exception e){
                LogUtils.logInfoWithThrowable(TAG, "initAutoSplitMode Settings putInt fail", e);
            }
        }
    }

    /**
     * Loads the lists asynchronously; configCenter and configManager must already be assigned when
     * the runnable runs.
     */
    private void scheduleGetLists() {
        TaskLoader.getInstance().post(getListsRunnable);
    }

    private void startThreeFingerService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.vivo.smartmultiwindow.services.ThreeFinger");
        serviceIntent.setPackage("com.vivo.smartmultiwindow");
        startService(serviceIntent);
    }

    /**
     * Cleared to 0 on every process start, so no allow-split state survives from a previous
     * process.
     */
    private void resetAllowSplitSetting() {
        try {
            LogUtils.logInfo(TAG, "resetSettingIsAllowedSplitKey: set to 0");
            Settings.System.putInt(getContentResolver(),
                    "vivo_smartmulitwindow_is_allowed_split", 0);
        } catch(Exception e) {
            LogUtils.logError(TAG, "ResetSettingsAndInitData e = " + e);
        }
    }

    private void resetFreeformSystemUINoti() {
        try {
            LogUtils.logInfo(TAG, "resetFreeformSettingToAllowSystemUINoti: set to 0");
            Settings.System.putInt(getContentResolver(),
                    "vivo_freeform_systemui_noti_request", 0);
        } catch(Exception e) {
            LogUtils.logError(TAG, "resetFreeformSettingToAllowSystemUINoti e = " + e);
        }
    }

    private void startScreenObserverService() {
        Intent intent = new Intent();
        intent.setAction("com.vivo.smartmultiwindow.services.screenobserverservice");
        intent.setPackage("com.vivo.smartmultiwindow");
        getApplicationContext().startService(intent);
    }

    /**
     * Starts three internal services, each with isInit set to true so they can tell this startup
     * call apart from other starts.
     */
    private void startInitServices() {
        Intent intent = new Intent();
        intent.putExtra("isInit", true);
        intent.setAction("com.vivo.smartmultiwindow.services.init");
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().startService(intent);

        intent = new Intent();
        intent.putExtra("isInit", true);
        intent.setAction("com.vivo.smartmultiwindow.services.initfreeform");
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().startService(intent);

        intent = new Intent();
        intent.putExtra("isInit", true);
        intent.setAction("com.vivo.smartmultiwindow.services.predictappsconfigservice");
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().startService(intent);
    }

    private void startTouchMonitorService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.vivo.smartmultiwindow.services.TouchMonitorService");
        serviceIntent.setPackage("com.vivo.smartmultiwindow");
        startService(serviceIntent);
    }

    /**
     * Registers packageReceiver three times with different filters; one unregisterReceiver later
     * removes all its filters. dualBoardReceiver receives package and external-app events for the
     * dual-app user only when that user exists.
     */
    private void registerPackageReceivers() {
        if (!userReceiversRegistered) {
            final boolean doubleInstanceEnabled = SmartMultWindowUtils.isDoubleAppUserExist(getApplicationContext());
            final UserHandle owner = new UserHandle(SmartMultWindowUtils.getDoubleAppUserId(getApplicationContext()));
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageFilter.addDataScheme("package");
            registerReceiver(packageReceiver, packageFilter);
            if (doubleInstanceEnabled) {
                registerReceiverAsUser(dualBoardReceiver, owner, packageFilter, null, null);
            }

            packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            packageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            registerReceiver(packageReceiver, packageFilter);
            if (doubleInstanceEnabled) {
                registerReceiverAsUser(dualBoardReceiver, owner, packageFilter, null, null);
            }

            packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_SHUTDOWN);
            // ACTION_SHUTDOWN is queued like the others but matches no branch in processBroadcast.
            registerReceiver(packageReceiver, packageFilter);
            userReceiversRegistered = true;
        }
    }

    /**
     * The dual-app user may have been created after registration, as in the user-added path. In
     * that case dualBoardReceiver was never registered, and the resulting IllegalArgumentException
     * is caught and logged.
     */
    private void unregisterPackageReceivers() {
        if (userReceiversRegistered) {
            unregisterReceiver(packageReceiver);
            final boolean doubleInstanceEnabled = SmartMultWindowUtils.isDoubleAppUserExist(getApplicationContext());
            if (dualBoardReceiver != null && doubleInstanceEnabled) {
                try {
                    unregisterReceiver(dualBoardReceiver);
                } catch (IllegalArgumentException e) {
                    LogUtils.logInfoWithThrowable(TAG, "unregisterPackageReceivers dual receiver not registered", e);
                }
            }
            userReceiversRegistered = false;
        }
    }

    private void registerUserAddedReceiver() {
        IntentFilter userAddedFilter = new IntentFilter();
        userAddedFilter.addAction(Intent.ACTION_USER_ADDED);
        registerReceiver(createDoubleAppUserReceiver, userAddedFilter);
    }

    private void unregisterUserAddedReceiver() {
        if (createDoubleAppUserReceiver != null) {
            unregisterReceiver(createDoubleAppUserReceiver);
        }
    }

    /**
     * Creates the launcher model once and reuses it. Package receivers are registered on
     * TaskLoader, and the flag makes repeat calls no-ops. Each call repoints the model's callbacks
     * to the given launcher.
     */
    public LauncherModel obtainMiniLauncherController(Launcher launcher) {
        if (miniLauncherController == null) {
            miniLauncherController = new LauncherModel(this);
        }
        TaskLoader.getInstance().post(new Runnable() {
            @Override
            public void run() {
                registerPackageReceivers();
            }
        });
        miniLauncherController.setCallbacks(launcher);
        return miniLauncherController;
    }

    public void setAppConfigProvider(AppConfigProvider appConfigProvider) {
        this.appConfigProvider = appConfigProvider;
    }

    public void setReady(boolean isReady) {
        ready = isReady;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public AppConfigProvider getAppConfigProvider() {
        return appConfigProvider;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Called through EventBus after onCreate registers this object; a reset reloads the launcher
     * model if one exists.
     */
    public final void onBusEvent(ResetEvent resetEvent) {
        LogUtils.logInfo(TAG, "onBusEvent-ConfigsUpdateEvent");
        if (miniLauncherController != null) {
            miniLauncherController.loadModelAsync();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Freeform windows are adjusted first, before density handling may release and reload icon
        // resources.
        updateFreeform(newConfig);
        // Compares density in baseline units. A change releases preloaded resources and reloads
        // the model and group shortcuts, and lastDensity records the new value.
        currentDensity = newConfig.densityDpi / 160f;
        if (currentDensity != lastDensity) {
            LogUtils.logDebug(TAG, "mLastDensity  = " + lastDensity + " ,  mCurrentDensity = " + currentDensity);
            lastDensity = currentDensity;
            PreloadManager.getInstance(getApplicationContext()).releaseResources(true);
            if (miniLauncherController != null) {
                miniLauncherController.loadModelAsync();
            }
            AppGroupManager.getInstance(getApplicationContext()).updateAppGroupShortcutAsync();
        }

        fontScale = newConfig.fontScale;

        // Only the night bits are compared; onUiModeChange runs when night mode flips.
        int newNightVal = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode != newNightVal) {
            uiMode = newNightVal;
            onUiModeChange();
        }

        // The freeform resize manager gets the raw densityDpi on every configuration change,
        // whether or not it differs.
        FreeFormResizeManager.getInstance(appContext).onDensityChanged(newConfig.densityDpi);
    }

    @Override
    public void onCreate() {
        // appContext is set before anything else so static helpers and getAppContext work for the
        // rest of startup.
        super.onCreate();
        LogUtils.logInfo(TAG, "Application onCreate");

        appContext = getApplicationContext();

        uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        SystemServicesProxy systemServicesProxy = SystemServicesProxy.getInstance(this);
        if (systemServicesProxy != null) {
            systemServicesProxy.setPendingPackageInSplit(getPackageName());
        }
        SmartMultWindowUtils.defineRecentsPackage(this);
        SmartMultWindowUtils.isMultiDisplayAuto(this);
        configCenter = AppWhiteListConfig.getInstance();
        configManager = MultiWindowConfig.getInstance();
        // configCenter and configManager are assigned on the previous lines because the posted
        // runnable dereferences them.
        scheduleGetLists();

        updateScreenMetrics();
        // initAutoSplitOption runs before initAutoSplitMode so it sees whether the auto-split key
        // existed before seeding.
        if (AppConfig.isSpecialModel() || AppConfig.isRestricted() ||  FtBuild.getRomVersion() >= 13.0f) {
            initAutoSplitOption();
        }
        initAutoSplitMode();
        initActiveSplitMode();
        initSuggestSplitMode();
        resetAllowSplitSetting();
        resetFreeformSystemUINoti();
        startThreeFingerService();
        if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
            startTouchMonitorService();
        }
        startScreenObserverService();
        startInitServices();
        SmartMultWindowUtils.resetFreeformSettings(getApplicationContext(), false, false);
        SmartMultWindowUtils.resetFreeformBoundsOnce(getApplicationContext());
        SmartMultWindowUtils.setFreeformExternalMode(getApplicationContext(), false);
        SmartMultWindowUtils.isGameCubeInstalled = SmartMultWindowUtils.isPackageInstalled(getApplicationContext().getPackageManager(), "com.vivo.gamecube");
        StackDividerProvider.init(this);

        fontScale = getResources().getConfiguration().fontScale;

        // The queue is emptied before any package receiver can be registered.
        pendingIntents.clear();
        EventBus.getDefault().register(this);
        StatsReporter.initAbTest(getApplicationContext());
        registerWriteDataReceiver();
        setDataCollectingAlarm();
        // Fetched before any dual-app receiver can run; registration happens later through
        // obtainMiniLauncherController or the user-added receiver.
        packageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        registerUserAddedReceiver();
        registerStyleReceiver();
        registerBbklogReceiver();
        registerTopInfoReceiver();

        lockedAppsReceiver = new LockedAppsChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.vivo.action.SOFTWARE_LOCK_LIST_CHANGE");
        intentFilter.addAction("com.vivo.action.SOFTWARE_LOCK_LIST_CLEAR");
        getApplicationContext().registerReceiver(lockedAppsReceiver, intentFilter,
                "android.permission.smartmultiwindow.SMARTMULTIWINDOW_OP", null);

        firstPresentReceiver = new AppPredictWithFirstPresentReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction(Intent.ACTION_USER_PRESENT);
        getApplicationContext().registerReceiver(firstPresentReceiver, intentFilter1);

        getApplicationContext().registerReceiver(new UserSwitchedReceiver(), new IntentFilter(Intent.ACTION_USER_SWITCHED));
        predictAppsManager = PredictAppsData.getInstance();
        predictAppsService = AppStatMgrHelper.getInstance();
        // The prediction update is scheduled before the observer is attached; the observer is
        // attached during onCreate, before this thread returns to its message loop.
        predictAppsService.updatePredictListDelayed(200, 3000);
        predictAppsService.addObserver(predictAppsManager);

        AppGroupManager.getInstance(this).registerPowerSaveObserver();
        SmartMultWindowUtils.setDividerBackgroundEnabled(AppConfig.dividerBgCtrl);

        FreeFormController.getInstance(appContext);
        FreeFormFloatMessageWindowManager.getInstance(SmartMultiWindowLauncher.this);
    }

    /**
     * Undoes the registrations and pending work made in onCreate. The platform calls onTerminate
     * only in emulated process environments.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterPackageReceivers();
        unregisterUserAddedReceiver();
        unregisterStyleReceiver();
        unregisterBbklogReceiver();
        unregisterTopInfoReceiver();
        unregisterLockedAppsReceiver();
        EventBus.getDefault().unregister(this);
        removeHandlerMessages();
        releasePredictAppsRes();
        AppGroupManager.getInstance(this).unregisterPowerSaveObserver();
    }

    /**
     * Clears the field after unregistering so a second call does nothing.
     */
    private void unregisterLockedAppsReceiver() {
        if (lockedAppsReceiver != null) {
            getApplicationContext().unregisterReceiver(lockedAppsReceiver);
            lockedAppsReceiver = null;
        }
    }

    /**
     * Night-mode changes close the app-group dialog.
     */
    private void onUiModeChange() {
        LogUtils.logDebug(TAG, "onUiModeChange.");
        AppGroupManager.getInstance(this).dismissDialogOnNightModeChange();
    }
}
