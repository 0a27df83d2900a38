/*
 * Keeps the multi-window configuration tables and settings in step with a configuration XML, then
 * notifies other components and, outside file-observer mode, stops itself. Five handler message
 * codes drive the work. 1 loads the stored update state and posts the init runnable on the
 * TaskLoader. That runnable rebuilds the tables from bundled assets or the watched file when they
 * are missing or stale, then sends 2, which routes to 3 or, in file-observer mode, to 5. 3 starts
 * a ConfigUpdateThread that pulls the XML from the unified config provider, 5 reparses the watched
 * file, and 4 pushes the result and then stops or retries. The configsUpdate and processUpdate
 * flags and the parsed lists are shared by the handler, the worker threads and the file observer,
 * while progress persists in one device-protected preferences file read on every step.
 */
package com.vivo.smartmultiwindow.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.configs.AppConfigProvider;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.configs.AppWhiteListConfig;
import com.vivo.smartmultiwindow.configs.AppsModeItem;
import com.vivo.smartmultiwindow.configs.SplitInteractiveItem;
import com.vivo.smartmultiwindow.configs.WhiteListParser;
import com.vivo.smartmultiwindow.events.ResetEvent;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.minilauncher2.config.AllAppsLayerDefaultConfig;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Started, unbound service; any start request may trigger an init pass, a provider update, or
 * both, and all of them funnel into the same handler.
 */
public class InitService extends Service {
    /**
     * Always true, so whether an identifier in onStartCommand schedules an update depends only on
     * the identifier and acceptingUpdates.
     */
    private final boolean supported = true;

    private PackageManager packageManager = null;
    private ContentResolver contentResolver = null;
    private List<ResolveInfo> launcherActivities = null;
    private HashMap<String, ResolveInfo> activityInfoMap = null;

    /**
     * Device parameters filled once by readPhoneParams and handed to every WhiteListParser through
     * setNameAndMode; phoneVersion is also compared with the stored value to decide whether tables
     * must be rebuilt.
     */
    private int androidVersion = 0;
    private int phoneVersion = 0;
    private String phoneModel = null;
    /**
     * Mirrors of stored preference values, reloaded by getLastUpdateVersion at the start of
     * messages 1, 3, 4 and 5, so they reflect what the last successful build wrote.
     */
    private long configsLastUpdateVersion = 0;
    private int configsLastUpdatePhoneVersion = 0;
    private boolean configsUpdateFromAssets = false;
    private boolean buildConfigsTablesSuccessful = false;
    private boolean updateSuccessful = false;

    /**
     * Observer-mode counterparts: the watched file's saved modification time and a separately
     * keyed phone version, read only when isFileObserverMode is set.
     */
    private long configsLastUpdateTime = 0;
    private int configsLastUpdatePhoneVersionXml = 0;
    /**
     * Path of the XML read in file-observer mode; its modification time is what
     * saveFileModifiedTime records.
     */
    private final static String CONFIG_PATH = AppConfig.configFromPPath;

    /**
     * acceptingUpdates is false from message 1 until message 2, so update identifiers arriving
     * during init are dropped. configsUpdate marks pending work and processUpdate marks work in
     * progress; while processUpdate is set, messages 3 and 5 re-post themselves every 100 ms
     * instead of starting a second pass.
     */
    private boolean acceptingUpdates = true, configsUpdate = false, processUpdate = false;
    /**
     * Retry state: the update thread sets isNeedToReUpdate on any failure, message 4 consumes it,
     * and reUpdateCounter caps how many delayed retries are scheduled.
     */
    private boolean isNeedToReUpdate  = false;
    private int reUpdateCounter = 0;
    private final static int MAX_RE_UPDATE_TIMES = 6;

    /**
     * Parsed configuration, replaced wholesale by each parse (assets, watched file or provider
     * content) and written to the tables by buildConfigsTables or updateConfigDatabase.
     */
    private AppWhiteListConfig configManager = null;
    private ArrayList<AppInfo> whitelist = null;
    private ArrayList<AppsModeItem> appsModeList = null;
    private ArrayList<AppInfo> imeList = null;
    private String whiteListSwitch = null;

    /**
     * Package names extracted from whitelist and imeList by buildListsFromParseResult;
     * notifyOtherModules adds them to constantsMap under fixed keys.
     */
    private ArrayList<String> allowSplitAppsList = null;
    private ArrayList<String> imeListPackages = null;

    /**
     * needSendLoadBroadcast is one-shot and is cleared once the broadcast goes out;
     * modulesNeedNotify is set whenever tables are rebuilt so message 4 pushes the new map.
     */
    private boolean needSendLoadBroadcast = false, modulesNeedNotify = false;

    private TaskLoader taskRunner = TaskLoader.getInstance();

    /**
     * isInitFinish gates the file observer so it only sends message 5 after message 2 has run;
     * isFileObserverMode is fixed in onCreate from configManager.isConfigDebug().
     */
    private boolean isInitFinish = false, isFileObserverMode = false;

    private boolean lastUpdateByObserver = false;
    /**
     * innerConfigFileVersion is the version carried inside the last parsed XML;
     * lastUpdateInnerConfigFileVersion is the stored one, used to refuse provider content older
     * than what is already installed.
     */
    private long innerConfigFileVersion = 0, lastUpdateInnerConfigFileVersion = 0;

    private HashMap<String, ArrayList<String>> constantsMap = null;
    private ArrayList<SplitInteractiveItem> splitInteractiveItems = null;

    /**
     * Handler created with no looper argument, so it binds to the looper of the thread that
     * constructs the service, and all five message steps run there in order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.logInfo("InitService", "handleMessage msg.what = " + msg.what);
            switch (msg.what) {
                case 1: // init config files
                    // Closing the gate here means an update identifier sent in the same intent as
                    // the init request is ignored; pending work is instead decided by
                    // isConfigsNeedToInit and the check below.
                    acceptingUpdates = false;
                    getLastUpdateVersion();
                    if(!updateSuccessful) {//APP升级后，确保能够重新加载xml完成配置文件的加载
                        configsUpdate = true;
                    }
                    // Table building runs on the TaskLoader rather than this handler; the runnable
                    // reports back with message 2.
                    scheduleInitConfigs();
                    break;
                case 2: // all database operations done
                    // Init finished: reopen the gate for update identifiers and let the file
                    // observer schedule message 5 directly from now on.
                    acceptingUpdates = true;
                    isInitFinish = true;
                    // Normal mode continues with the provider update check (3); file-observer mode
                    // continues with the watched-file check (5). Removing first keeps a single
                    // pending copy.
                    if(!isFileObserverMode) {
                        handler.removeMessages(3);
                        InitService.this.sendMessage(handler, 3, 100);
                    } else {
                        handler.removeMessages(5);
                        InitService.this.sendMessage(handler, 5, 100);
                    }
                    break;
                case 3: // process update event list
                    // Reload stored state first so processUpdateEventList and the update thread
                    // compare against the latest saved versions.
                    getLastUpdateVersion();
                    processUpdateEventList();
                    break;
                case 4: // notify other modules and stop self
                    getLastUpdateVersion();
                    notifyOtherModules();
                    // In file-observer mode the service stays alive after notifying so later file
                    // changes can still be processed; otherwise it retries or stops.
                    if(!isFileObserverMode) {
                        if(isNeedToReUpdate) {
                            reUpdateConfigs();
                        } else {
                            stopSelf();
                        }
                    }
                    break;
                case 5: // process xml update event list
                    getLastUpdateVersion();
                    processUpdateEventListXml();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the TaskLoader; message 2 is sent whether or not tables were rebuilt, so the handler
     * always advances to the update check.
     */
    private Runnable initConfigsRunnable = new Runnable() {
        @Override
        public void run() {
            initConfigs();
            initAppList();
            sendMessage(handler, 2, 100);
        }
    };

    /**
     * Watches the core directory; onEvent arrives on the FileObserver's own thread and only
     * touches flags and the handler.
     */
    private FileObserver fileObserver = new FileObserver(AppConfig.bbkCoreDir) {
        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.MODIFY:
                    LogUtils.logInfo("InitService", "FileObserver onEvent event = "
                            + event + ", path = " + path + ", mIsInitFinish = " + isInitFinish);
                    // Only modifications to the one config file count; the name is compared
                    // case-insensitively, and other files in the directory are ignored.
                    if (path != null
                            && path.equalsIgnoreCase("multiwindow_configs_from_P.xml")) {
                        configsUpdate = true;
                        // Before init finishes only the flag is set; message 2 later routes to
                        // message 5, which sees configsUpdate and picks up the change.
                        if (isInitFinish) {
                            handler.removeMessages(5);
                            sendMessage(handler, 5, 100);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Observer-mode rebuild posted by processUpdateEventListXml; it reparses the watched file
     * (falling back to assets) and rewrites every table.
     */
    private Runnable initConfigsXmlRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLauncherActivities();

            loadDefaultConfigs();
            buildConfigsTables();
            // Clearing processUpdate lets the next message 5 either start another pass for a
            // change that arrived meanwhile or move on to message 4.
            processUpdate = false;

            handler.removeMessages(5);
            sendMessage(handler, 5, 100);
        }
    };

    /**
     * Takes the part after the last underscore and converts it with parsePhoneVersion; e.g.
     * "X_Y_1.2.3" yields the suffix "1.2.3" and then 1002003. A string with no underscore is
     * converted whole.
     */
    private int parseVersionSuffix(String phoneVersion, int defaultVal) {
        if (phoneVersion == null || phoneVersion.length() <= 0) {
            return defaultVal;
        }
        String[] verArray = phoneVersion.split("_");
        if (verArray == null) {
            return defaultVal;
        }
        int count = verArray.length;
        if (count <= 0) {
            return defaultVal;
        }
        // split drops trailing empty strings, so a value ending in "_" uses the segment before it.
        String versionSuffix = verArray[count - 1];
        return parsePhoneVersion(versionSuffix);
    }

    /**
     * Releases the package-to-activity map at destroy; refreshLauncherActivities rebuilds it on
     * demand.
     */
    private void clearActivityInfoMap() {
        if (activityInfoMap != null) {
            activityInfoMap.clear();
            activityInfoMap = null;
        }
    }

    /**
     * Records the provider file version of a successful update and clears updateassets, so the
     * next start no longer treats the tables as coming only from bundled assets. Each value is
     * written with its own synchronous commit.
     */
    private void saveConfigsUpdateVersion(long fileVersion) {
        LogUtils.logInfo("InitService",
                "saveConfigsUpdateVersion version = " + fileVersion);
        SharedPreferences preferences = getApplicationContext()
                .createDeviceProtectedStorageContext().getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            preferences.edit().putLong("fileversion", fileVersion).commit();
            // A zero phone version means the device version could not be parsed, so the stored one
            // is left unchanged.
            if(phoneVersion > 0) {
                preferences.edit().putInt("phoneversion", phoneVersion).commit();
            }
            preferences.edit().putBoolean("updateassets", false).commit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Only resolves system handles and device parameters; no work starts until onStartCommand
        // sends message 1 or 3.
        super.onCreate();
        if (packageManager == null) {
            packageManager = getPackageManager();
        }
        if(contentResolver == null) {
            contentResolver = getContentResolver();
        }
        /**
         * get phone params
         */
        readPhoneParams();
        /**
         * for update configs
         */
        configManager = AppWhiteListConfig.getInstance();
        // The mode is decided once per service instance; changing it takes a new service start.
        isFileObserverMode = configManager.isConfigDebug();
        if(isFileObserverMode) {
            fileObserver.startWatching();
        }
    }

    /**
     * Deletes every row behind the URI, since the selection is null; failures are logged and
     * swallowed so later steps still run.
     */
    private void deleteUri(Uri delUri){
        if (null == delUri) return ;
        ContentResolver tResolver = getContentResolver();
        if (null == tResolver) return ;
        try {
            tResolver.delete(delUri, null, null);
        } catch (Exception e) {
            LogUtils.logError("InitService", "Exception e  = " + e);
        }
    }

    /**
     * A delay of zero or less sends immediately; the call is silently skipped when handler or
     * message is null.
     */
    private void sendMessage(Handler handler, int msgId, int delayTime) {
        if (handler == null) {
            LogUtils.logError("InitService", "sendUserMsg-handler is null,return.");
            return;
        }
        Message msg = handler.obtainMessage(msgId);
        if (msg == null) {
            LogUtils.logError("InitService", "sendUserMsg-msg is null,return.");
            return;
        }
        if (delayTime <= 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delayTime);
        }
    }

    @Override
    public void onDestroy() {
        // Removes every pending step so none fires against a destroyed service.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        if(isFileObserverMode) {
            fileObserver.stopWatching();
        }
        clearActivityInfoMap();

        LogUtils.logInfo("InitService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo("InitService", "onStartCommand");
        // A null intent is treated as an init request, so a restarted service rebuilds state from
        // scratch.
        if(intent == null) {
            LogUtils.logError("InitService", "intent is null,init database.");
            acceptingUpdates = false;
            handler.removeMessages(1);
            sendMessage(handler, 1, 0);
            return START_REDELIVER_INTENT;
        }
        // Init request: message 1 is sent with no delay, and any init already queued is replaced.
        if (intent.getBooleanExtra("isInit", false)) {
            LogUtils.logInfo("InitService", "Init Config Files.");
            acceptingUpdates = false;
            handler.removeMessages(1);
            sendMessage(handler, 1, 0);
        }
        String[] targetIds = intent.getStringArrayExtra("identifiers");
        // Each matching identifier flags pending work and schedules message 3 after 100 ms, but
        // only while acceptingUpdates is true, i.e. outside the init window.
        if (targetIds != null && supported) {
            for (int i = 0; i < targetIds.length; i++) {
                if ("multiwindow_configs_from_P".equals(targetIds[i]) && acceptingUpdates) {
                    configsUpdate = true;
                    handler.removeMessages(3);
                    sendMessage(handler, 3, 100);
                }
            }
        }
        // Asks the system to redeliver the last intent if the process is killed before the work
        // completes.
        return START_REDELIVER_INTENT;
    }

    /**
     * Set to true after a build from assets or the watched file, which makes the next
     * isConfigsNeedToInit query the provider for a newer version.
     */
    private void saveUpdateAssetsFlag(boolean b) {
        SharedPreferences preferences = getApplicationContext()
                .createDeviceProtectedStorageContext().getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            preferences.edit().putBoolean("updateassets", b).commit();
        }
    }

    /**
     * True only when the query returns a cursor with at least one row; a failed query counts as
     * empty, which forces a rebuild. The context argument is only checked for null.
     */
    private boolean hasDatabaseContent(Context context, Uri uri) {
        if(context == null || uri == null || contentResolver == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            LogUtils.logError("InitService", "Exception e  = " + e);
        }

        boolean hasContent = false;
        if (cursor != null && cursor.getCount() > 0) {
            hasContent = true;
        }
        if(cursor != null) {
            cursor.close();
        }
        return hasContent;
    }

    /**
     * Any stored value, even an empty string, counts as present; only a missing key or a failed
     * read yields false.
     */
    private boolean hasInitSwitchSetting(String key) {
        String initswitch = null;
        try {
            initswitch = Settings.System.getString(getContentResolver(), key);
        } catch (Exception e) {
            LogUtils.logError("InitService", "VivoMultiWindowAppException-hasInitSwitchSetting-e = " + e);
        }
        return (initswitch != null);
    }

    /**
     * Inserts one apps-config row per whitelist entry; an empty list returns false, which stops
     * the build chain in the caller. A failed insert marks the result false but the loop continues
     * with the remaining entries.
     */
    private boolean buildWhiteListDatabase(ArrayList<AppInfo> list) {
        if (list == null || list.size() <= 0) {
            LogUtils.logError("InitService", "buildWhiteListDatabase-list.size = "
                    + (list == null ? "null" : list.size()));
            return false;
        }
        LogUtils.logInfo("InitService", "buildWhiteListDatabase - list.size = "
                + (list == null ? "null" : list.size()));
        boolean ifInsertCorrect = true;
        ContentResolver resolver = getContentResolver();
        if(resolver == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        ComponentName component = null;
        ResolveInfo appInfo = null;
        for (AppInfo item : list) {
            // When the package has a launcher activity, its label, package and flattened
            // "package/class" component are stored; otherwise the parsed title and package are
            // used and no cmp column is written.
            appInfo = activityInfoMap.get(item.pkg);
            values.clear();
            if (appInfo != null) {
                component = new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
                values.put("title", appInfo.loadLabel(packageManager).toString());
                values.put("cmp", component.flattenToString());
                values.put("pkg", appInfo.activityInfo.packageName);
            } else {
                values.put("title", item.title);
                values.put("pkg", item.pkg);
            }
            if(item.extraInfo != null && item.extraInfo.length() > 0) {
                values.put("scanner_app_ui", item.extraInfo);
            }
            // Stored as 1 or 0 here, whereas buildImeDatabase stores the boolean itself.
            values.put("enable", item.enable ? 1 : 0);
            values.put("type", item.type);
            values.put("soft_type", item.softType);
            values.put("priority", item.priority);
            values.put("no_country", item.tag);
            try {
                resolver.insert(AppContract.AppsConfigContract.getAppsConfigUri(), values);
            } catch (Exception e){
                LogUtils.logError("InitService", "Exception e  = " + e);
                ifInsertCorrect = false;
            }
        }
        return ifInsertCorrect;
    }

    /**
     * Returns the default for null, empty or non-numeric input; e.g. "12" gives 12 and "1a" gives
     * the default.
     */
    private int parseIntOrDefault(String str, int defaultVal) {
        int res = defaultVal;
        if (str != null && str.length() > 0) {
            try {
                res = Integer.parseInt(str);
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Removing first keeps at most one queued init runnable on the TaskLoader.
     */
    private void scheduleInitConfigs() {
        taskRunner.removeTask(initConfigsRunnable);
        taskRunner.post(initConfigsRunnable);
    }

    private void saveInnerConfigFileVersion(long val) {
        SharedPreferences preferences = getApplicationContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            preferences.edit().putLong("inner_config_file_version", val).commit();
        }
    }

    /**
     * Written false before tables are cleared and true only after every table step succeeds, so an
     * interrupted build leaves false and forces a rebuild on the next init.
     */
    private void saveTablesBuildSuccessful(boolean flag) {
        SharedPreferences preferences = getApplicationContext()
                .createDeviceProtectedStorageContext().getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            preferences.edit().putBoolean("tablessuccessful", flag).commit();
        }
    }

    /**
     * Writes the switch to Settings.System, substituting "on" when the parsed value is null;
     * returns false only if the write throws.
     */
    private boolean writeWhiteListSwitch(String whiteListSwitch) {
        LogUtils.logInfo("InitService", "initSwitchDatabase");
        if (whiteListSwitch == null) {
            LogUtils.logError("InitService", "initSwitchSetting-mWhiteListSwitch is null.");
        }
        boolean retValue = true;
        try {
            Settings.System.putString(getContentResolver(), "com.vivo.smartmultiwindow.whitelist.switch",
                    (whiteListSwitch == null ? "on" : whiteListSwitch));
        } catch (Exception e) {
            retValue = false;
            LogUtils.logError("InitService", "initSwitchSetting-e = " + e);
        }
        return retValue;
    }

    /**
     * One apps-mode row per item; an empty or null list returns false and ends the chain, while
     * failed inserts are logged and the loop continues.
     */
    private boolean buildAppsModeDatabase(ArrayList<AppsModeItem> list) {
        if (list == null || list.size() <= 0) {
            LogUtils.logError("InitService", "buildAppsModeDatabase - list.size = "
                    + (list == null ? "null" : list.size()));
            return false;
        }
        LogUtils.logInfo("InitService", "buildAppsModeDatabase - list.size = "
                + (list == null ? "null" : list.size()));
        boolean ifInsertCorrect = true;
        ContentResolver resolver = getContentResolver();
        if(resolver == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        for (AppsModeItem item : list) {
            values.clear();
            values.put("pkg", item.pkg);
            values.put("full_mode", item.fullMode);
            values.put("current_mode", item.curMode);
            values.put("instance_id", item.extraMode);
            try {
                resolver.insert(AppContract.AppsModeContract.getAppsModeUri(), values);
            } catch (Exception e){
                LogUtils.logError("InitService", "Exception e  = " + e);
                ifInsertCorrect = false;
            }
        }
        return ifInsertCorrect;
    }

    /**
     * Writes one row per (module, value) pair. The result turns true once any value has been
     * attempted, regardless of insert exceptions, so it is false only when nothing was tried.
     */
    private boolean buildConstantsTables(HashMap<String, ArrayList<String>> map) {
        if (map == null || map.size() <= 0) {
            LogUtils.logError("InitService", "buildMultiWindowConstantsTables - list.size = "
                    + (map == null ? "null" : map.size()));
            return false;
        }
        boolean ifInsertCorrect = false;
        for (HashMap.Entry<String, ArrayList<String>> entry : map.entrySet()) {
            final String module = entry.getKey();
            final ArrayList<String> list = entry.getValue();
            if (list == null) {
                LogUtils.logError("InitService", "buildMultiWindowConstantsTables: " + module
                        + " - list.size = null");
                // A null value list stops all remaining modules, not just this one; since HashMap
                // order is unspecified, which modules are written before it varies.
                break;
            }
            LogUtils.logInfo("InitService", "buildMultiWindowConstantsTables: " + module + " - list.size = "
                    + (list == null ? "null" : list.size()));
            ContentResolver resolver = getContentResolver();
            if (resolver == null) {
                break;
            }
            ContentValues values = new ContentValues();
            for (String value : list) {
                values.clear();
                values.put("module", module);
                values.put("value", value);
                try {
                    resolver.insert(AppContract.MultiWindowConstantsContract.getMultiWindowConstantsConfigUri(), values);
                } catch (Exception e) {
                    LogUtils.logInfoWithThrowable("InitService", "buildMultiWindowConstantsTables has wrong", e);
                }
                ifInsertCorrect = true;
            }
        }
        return ifInsertCorrect;
    }

    /**
     * Packs up to three dotted parts into one integer using "%d%03d%03d"; e.g. "3.1.20" gives
     * "3001020", i.e. 3001020. A missing minor or build counts as 0, so "3" gives 3000000.
     */
    private int parsePhoneVersion(String phoneVersion) {
        if (phoneVersion == null || phoneVersion.length() <= 0) {
            return 0;
        }
        String[] verArray = phoneVersion.split("\\.");
        if (verArray == null) {
            return 0;
        }
        int count = verArray.length;
        // Four or more parts, or any part above 999, yields 0; non-numeric parts become 0 through
        // parseIntOrDefault.
        if (count <= 0 || count > 3) {
            return 0;
        }
        int major = 0, minor = 0, build = 0;
        major = parseIntOrDefault(verArray[0], 0);
        if (count == 2) {
            minor = parseIntOrDefault(verArray[1], 0);
        } else if (count == 3) {
            minor = parseIntOrDefault(verArray[1], 0);
            build = parseIntOrDefault(verArray[2], 0);
        }
        if (major > 999 || minor > 999 || build > 999) {
            return 0;
        }
        String bigversion = String.format("%d%03d%03d", major, minor, build);
        int finallversion = parseIntOrDefault(bigversion, 0);
        LogUtils.logInfo("InitService", "parsePhoneVersion bigversion = "
                + bigversion + ", finallversion = " + finallversion);
        return finallversion;
    }

    /**
     * Fills the favorites table only when it is empty, so a user's saved arrangement is never
     * overwritten by this pass.
     */
    private void initAppList() {
        LogUtils.logInfo("InitService", "initAppList");
        final boolean hasAppsListDatabaseContent = hasDatabaseContent(
                getApplicationContext(), AppContract.FavoritesContract.getFavoritesUri());

        if (!hasAppsListDatabaseContent) {
            initAppListDatabase();
        }
    }

    /**
     * Used in file-observer mode to record the watched file's modification time, together with the
     * phone version when one is known.
     */
    private void saveConfigsUpdateTime(long updateTime) {
        LogUtils.logInfo("InitService", "saveConfigsUpdateTime time = " + updateTime);
        SharedPreferences preferences = getApplicationContext()
                .createDeviceProtectedStorageContext().getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            preferences.edit().putLong("updatetime", updateTime).commit();
            if(phoneVersion > 0) {
                preferences.edit().putInt("phoneversion", phoneVersion).commit();
            }
        }
    }

    private void saveUpdateByObserver(boolean flag) {
        SharedPreferences preferences = getApplicationContext()
                .createDeviceProtectedStorageContext().getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            preferences.edit().putBoolean("updatebyobserver", flag).commit();
        }
    }

    /**
     * Same row building as buildWhiteListDatabase but into the IME table, without the priority and
     * country tag columns.
     */
    private boolean buildImeDatabase(ArrayList<AppInfo> list) {
        if (list == null || list.size() <= 0) {
            LogUtils.logError("InitService", "VivoMultiWindowAppExceptionbuildWhiteListDatabase - list.size = "
                    + (list == null ? "null" : list.size()));
            return false;
        }
        LogUtils.logInfo("InitService", "buildWhiteListDatabase - list.size = "
                + (list == null ? "null" : list.size()));
        boolean ifInsertCorrect = true;
        ContentResolver resolver = getContentResolver();
        if(resolver == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        ComponentName component = null;
        ResolveInfo appInfo = null;
        for (AppInfo item : list) {
            appInfo = activityInfoMap.get(item.pkg);
            values.clear();
            if (appInfo != null) {
                component = new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
                values.put("title", appInfo.loadLabel(packageManager).toString());
                values.put("cmp", component.flattenToString());
                values.put("pkg", appInfo.activityInfo.packageName);
            } else {
                values.put("title", item.title);
                values.put("pkg", item.pkg);
            }
            if(item.extraInfo != null && item.extraInfo.length() > 0) {
                values.put("scanner_app_ui", item.extraInfo);
            }
            values.put("type", item.type);
            values.put("soft_type", item.softType);
            values.put("enable", item.enable);
            try {
                resolver.insert(AppContract.AppsConfigContract.getImesConfigUri(), values);
            } catch (Exception e){
                LogUtils.logError("InitService", "Exception e  = " + e);
                ifInsertCorrect = false;
            }
        }
        return ifInsertCorrect;
    }

    /**
     * Null means the package is not installed; initAppListDatabase uses it to skip configured apps
     * that are absent.
     */
    public ApplicationInfo getApplicationInfoOrNull(PackageManager pm, String packageName) {
        try {
            return pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns the provider's file version for the identifier, or -1 when the provider has no
     * matching row, cannot be queried, or holds a non-numeric version.
     */
    private long getConfigVersion(String targetIdentifier) {
        long targetVersion = -1;
        if(targetIdentifier == null) {
            LogUtils.logError("InitService", "targetIdentifier is null , return " + targetVersion + "!");
            return targetVersion;
        }
        // Passed as selectionArgs with a null selection; the provider reads these values to pick
        // the config module.
        String [] Protocol = {"MultiWindowConfig", "1", "3.2"};
        ContentResolver cResolver = getContentResolver();
        Uri uri = Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configver");
        Cursor cursor = null;
        try{
            cursor = cResolver.query(uri, null, null, Protocol, null);
            String fileVersion = null;
            if (cursor != null) {
                // Walks rows until the identifier matches, then parses that row's version;
                // Long.parseLong of a null or bad value throws and ends in the catch with -1.
                cursor.moveToFirst();
                if(cursor.getCount() > 0) {
                    while(!(cursor.isAfterLast())){
                        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                        fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                        if(identifier != null && identifier.equals(targetIdentifier)) {
                            targetVersion = Long.parseLong(fileVersion);
                            break;
                        } else {
                            cursor.moveToNext();
                        }
                    }
                }
            }
        } catch(Exception e) {
            LogUtils.logError("InitService", "getConfigVersion-" + e);
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        if(-1 == targetVersion) {
            LogUtils.logError("InitService", "can't get tartgetVersion, return " + targetVersion + "!");
        }
        LogUtils.logInfo("InitService", "getConfigVersion-identifier : "
                + targetIdentifier + " fileVersion " + targetVersion);
        return targetVersion;
    }

    /**
     * Seeds the favorites table from the default all-apps layout config; nothing is written when
     * the config is empty or the resolver is unavailable.
     */
    private void initAppListDatabase() {
        LogUtils.logInfo("InitService", "initAppListDatabase");
        // parse the default all-apps layer config
        AllAppsLayerDefaultConfig tConfig = new AllAppsLayerDefaultConfig();
        tConfig.parseConfig(getApplicationContext());
        ArrayList<AllAppsLayerDefaultConfig.ConfigInfo> tList = tConfig.getConfigs();
        LogUtils.logInfo("InitService", "initAppListDatabase : appList=" + tList);
        if (tList == null || tList.size() <= 0) return;
        ContentValues values = null;
        ContentResolver resolver = getContentResolver();
        if (null == resolver) {
            return;
        }
        values = new ContentValues();
        ApplicationInfo appInfo = null;
        SmartMultiWindowLauncher smartMultiWindowLauncher = (SmartMultiWindowLauncher) getApplicationContext();
        for (AllAppsLayerDefaultConfig.ConfigInfo item : tList) {
            // Only installed packages get a row; itemType is fixed at 30 and the intent column is
            // "package/class".
            appInfo = getApplicationInfoOrNull(packageManager, item.mPackageName);
            values.clear();
            if (appInfo != null) {
                values.put("packageName", item.mPackageName);
                values.put("className", item.mClassName);
                values.put("intent", item.mPackageName
                        + "/" + item.mClassName);
                values.put("title", item.mTitleStr);
                values.put("itemType", 30);
                values.put("cellX", item.mCellX);
                values.put("cellY", item.mCellY);
                // The id comes from the app's own provider so new rows continue its favorite id
                // sequence.
                values.put("_id", Long.valueOf(smartMultiWindowLauncher.getAppConfigProvider().nextFavoriteId()));
                resolver.insert(AppContract.FavoritesContract.getFavoritesUri(), values);
            }
        }
    }

    /**
     * False makes message 1 force a provider update (configsUpdate) on the next start; the key
     * defaults to true when absent.
     */
    private void saveUpdateSuccessful(boolean flag) {
        SharedPreferences preferences = getApplicationContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            preferences.edit().putBoolean("updatesuccessful", flag).commit();
        }
    }

    /**
     * Writes one interactive row per non-null item; like buildConstantsTables, it returns true
     * once any item has been attempted, even if the insert threw.
     */
    private boolean buildSplitInteractiveTable(ArrayList<SplitInteractiveItem> list) {
        if (list == null || list.size() <= 0) {
            LogUtils.logError("InitService", "buildSplitInteractiveTable - list.size = "
                    + (list == null ? "null" : list.size()));
            return false;
        }
        boolean ifInsertCorrect = false;
        for (SplitInteractiveItem item : list) {
            if (item == null) {
                continue;
            }
            ContentResolver resolver = getContentResolver();
            if (null == resolver) {
                break;
            }
            ContentValues values = new ContentValues();
            values.put("_key", item.key);
            values.put("type", item.type);
            values.put("visible", item.visible);
            values.put("priority", item.priority);
            values.put("value", item.value);
            try {
                resolver.insert(AppContract.InteractiveContract.getInteractiveUri(), values);
            } catch (Exception e){
                LogUtils.logInfoWithThrowable("InitService", "buildSplitInteractiveTable has wrong", e);
            }
            ifInsertCorrect = true;
        }
        return ifInsertCorrect;
    }

    /**
     * Returns 0 for an empty path or a missing file; File.lastModified itself returns 0 when the
     * time cannot be read, so callers treat 0 as unknown.
     */
    private long getFileLastModified(String filePath) {
        if(filePath == null || filePath.length() <= 0) {
            return 0L;
        }
        File file = new File(filePath);
        if(!file.exists()) {
            return 0L;
        }
        long fileTime = file.lastModified();
        return fileTime;
    }

    /**
     * Reads model, product version and Android release from system properties once; a positive
     * phoneVersion means they are already set.
     */
    private void readPhoneParams() {
        if (phoneVersion > 0) {
            return; // has already initialized,no need to init it again.
        }
        String model = SystemProperties.get("ro.vivo.product.model", "unknown");
        String version = SystemProperties.get("ro.vivo.product.version", "unknown");
        int osVersion = SystemProperties.getInt("ro.build.version.release", 0);
        if ("unknown".equalsIgnoreCase(model)) {
            model = SystemProperties
                    .get("ro.product.model.bbk", "unknown");
        }
        // Non-user builds, or builds whose version string contains "user", keep the 999999999
        // sentinel instead of a parsed version.
        int ver = 999999999;
        if (Build.TYPE.equals("user")
                && !version.contains("user")) {
            if (version == null || version.length() <= 0) {
                LogUtils.logWarn("InitService", "getPhoneParam error version = "
                        + version);
                // Returning here leaves phoneVersion at 0, so the next call tries again.
                return;
            }
            ver = parseVersionSuffix(version, 0);
        }
        phoneVersion = ver;
        phoneModel = model;
        androidVersion = osVersion;
        LogUtils.logInfo("InitService", "getPhoneParams model = " + phoneModel
                + ", version = " + phoneVersion + ", AndroidVersion = " + androidVersion);
    }

    /**
     * Synchronized because it is reached from initConfigs, the observer-mode runnable and
     * ConfigUpdateThread.run, all of which replace the shared launcher list and package map.
     */
    private synchronized void refreshLauncherActivities() {
        if (launcherActivities != null) {
            launcherActivities.clear();
            launcherActivities = null;
        }
        queryLauncherActivities();
        if (activityInfoMap != null) {
            activityInfoMap.clear();
        }
        buildActivityInfoMap();
    }

    /**
     * Matches MAIN/LAUNCHER activities whether or not they are direct-boot aware, so the result
     * does not depend on whether the user has unlocked the device.
     */
    private void queryLauncherActivities() {
        if (packageManager == null) {
            return;
        }
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherActivities = packageManager.queryIntentActivities(mainIntent,
                PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE);
    }

    /**
     * Keyed by package name; when a package has several launcher activities, the last one in query
     * order wins.
     */
    private void buildActivityInfoMap() {
        if (launcherActivities == null) {
            return;
        }
        if (activityInfoMap == null) {
            activityInfoMap = new HashMap<String, ResolveInfo>();
        }
        for (ResolveInfo info : launcherActivities) {
            if (info.activityInfo == null) {
                continue;
            }
            activityInfoMap.put(info.activityInfo.packageName, info);
        }
    }

    /**
     * Reloads the stored flags into fields. In file-observer mode it reads the update time and
     * observer phone version and returns early, leaving fileversion, phoneversion and
     * updatesuccessful at their previous in-memory values.
     */
    private void getLastUpdateVersion() {
        LogUtils.logInfo("InitService", "getLastUpdateVersion createDeviceProtectedStorageContext");
        SharedPreferences preferences = getApplicationContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            configsUpdateFromAssets = preferences.getBoolean("updateassets", false);
            buildConfigsTablesSuccessful = preferences.getBoolean("tablessuccessful", false);
            lastUpdateByObserver = preferences.getBoolean("updatebyobserver", false);
            lastUpdateInnerConfigFileVersion = preferences.getLong("inner_config_file_version", 0);

            if(isFileObserverMode) {
                configsLastUpdateTime = preferences.getLong("updatetime", 0);
                configsLastUpdatePhoneVersionXml = preferences.getInt("phoneversion_fileobserver", 0);
                LogUtils.logInfo("InitService",
                        "getLastUpdateTime" + " mConfigsLastUpdateTime = " + configsLastUpdateTime
                        + ", mConfigsLastUpdatePhoneVersionXML = " + configsLastUpdatePhoneVersionXml
                        + ", mConfigsUpdateFromAssets = " + configsUpdateFromAssets
                        + ", mBuildConfigsTablesSuccessful = " + buildConfigsTablesSuccessful
                        + ", mLastUpdate_Inner_config_file_version = " + lastUpdateInnerConfigFileVersion);
                return;
            } else {
                configsLastUpdateVersion = preferences.getLong("fileversion", 0);
                configsLastUpdatePhoneVersion = preferences.getInt("phoneversion", 0);
                // Defaults to true so a first run does not force a provider update through message
                // 1.
                updateSuccessful = preferences.getBoolean("updatesuccessful", true);
            }
        }
        LogUtils.logInfo("InitService",
                "getLastUpdateVersion" + " mConfigsLastUpdateVersion = " + configsLastUpdateVersion
                        + ", mConfigsLastUpdatePhoneVersion = " + configsLastUpdatePhoneVersion
                        + ", mConfigsUpdateFromAssets = " + configsUpdateFromAssets
                        + ", mBuildConfigsTablesSuccessful = " + buildConfigsTablesSuccessful
                        + ", mIsLastUpdateByFileObserver = " + lastUpdateByObserver
                        + ", mLastUpdate_Inner_config_file_version = " + lastUpdateInnerConfigFileVersion);
    }

    /**
     * Clears and rewrites all five tables plus the switch setting from the in-memory lists, then
     * records success flags. The order matters: the success flag is cleared before deletion and
     * set again only after every step succeeds.
     */
    private void buildConfigsTables() {
        LogUtils.logInfo("InitService", "buildConfigsTables.");
        // Any missing list triggers one more load attempt before building; if that also fails, the
        // build steps below return false and nothing is marked successful.
        final boolean noInfo = (whitelist == null)
                || (whiteListSwitch == null) || (appsModeList == null)
                || (imeList == null) || (constantsMap == null)
                || (splitInteractiveItems == null);
        if (noInfo) {
            LogUtils.logError("InitService", "buildConfigsTables-mWhitelist = " + whitelist
                    + ", mWhiteListSwitch = " + whiteListSwitch
                    + ", mAppsModeList = " + appsModeList + ", mImeList = " + imeList
                    + ", mConstantsMap = " + constantsMap + ", mSplitInteractiveItems = "
                    + splitInteractiveItems + ", try to load again.");
            loadDefaultConfigs();
        }

        modulesNeedNotify = true;
        saveTablesBuildSuccessful(false);

        // Old rows are removed first so inserts never mix with a previous configuration.
        deleteUri(AppContract.AppsConfigContract.getAppsConfigUri());
        deleteUri(AppContract.AppsModeContract.getAppsModeUri());
        deleteUri(AppContract.AppsConfigContract.getImesConfigUri());
        deleteUri(AppContract.MultiWindowConstantsContract.getMultiWindowConstantsConfigUri());
        deleteUri(AppContract.InteractiveContract.getInteractiveUri());

        // The && chain stops at the first failing step; e.g. an empty whitelist skips every later
        // table and the switch setting.
        boolean res = buildWhiteListDatabase(whitelist);
        res = res && buildAppsModeDatabase(appsModeList);
        res = res && writeWhiteListSwitch(whiteListSwitch);
        res = res && buildImeDatabase(imeList);
        res = res && buildConstantsTables(constantsMap);
        res = res && buildSplitInteractiveTable(splitInteractiveItems);

        if(whitelist != null) {
            SmartMultWindowUtils.updateMessageEnableFromPrefs(getApplicationContext(), whitelist);
        }

        // Closing the provider database here means the next access reopens it.
        needSendLoadBroadcast = true;
        closeDatabase();

        if(res) {
            // Marks the tables as built from assets or the file, which makes the next normal-mode
            // init query the provider for a newer version.
            saveUpdateAssetsFlag(true);
            if(isFileObserverMode) {
                saveUpdateByObserver(true);
            } else {
                saveUpdateByObserver(false);
            }
            saveTablesBuildSuccessful(true);
            saveLastUpdatePhoneVersion();
            // ResetEvent is posted on the shared EventBus only after a fully successful build, so
            // subscribers never see a half-built state.
            EventBus.getDefault().post(new ResetEvent());
            saveInnerConfigFileVersion(innerConfigFileVersion);
        }
    }

    /**
     * In file-observer mode the watched file is preferred; its result is used only when whitelist,
     * IME, apps-mode and constants are all non-empty and the switch is present, otherwise bundled
     * assets are parsed instead.
     */
    private void loadDefaultConfigs() {
        if(isFileObserverMode) {
            loadXmlConfigs();
            if (whitelist != null && whitelist.size() > 0
                    && whiteListSwitch != null
                    && imeList != null && imeList.size() > 0
                    && appsModeList != null && appsModeList.size() > 0
                    && constantsMap != null && constantsMap.size() > 0) {
                // The file's modification time is recorded only when its content was accepted.
                saveFileModifiedTime();
                LogUtils.logInfo("InitService", "loadDefaultConfigs-mIsFileObserverMode-mWhitelist size = "
                        + (whitelist == null ? "null" : whitelist.size()) + ", mWhiteListSwitch = " + whiteListSwitch
                        + ", mImeList.size = " + (imeList == null ? "null" : imeList.size())
                        + ", mAppsModeList.size = " + (appsModeList == null ? "null" : appsModeList.size())
                        + ", mConstantsMap.size = " + (constantsMap == null ? "null" : constantsMap.size()));
                return;
            }
        }
        // Any parser exception is logged and leaves the lists as they were before the call, which
        // may still be null.
        try {
            WhiteListParser parser = new WhiteListParser(InitService.this);
            parser.setAssetsName("multiwindow_configs_from_P.xml");
            parser.setNameAndMode(phoneModel, phoneVersion, androidVersion);
            parser.parseFromAssets();
            LogUtils.logInfo("InitService", "load assets");
            whitelist = parser.getBuiltInList();
            whiteListSwitch = parser.getStringValue();
            imeList = parser.getConfigMap();
            appsModeList = parser.getItemMap();
            constantsMap = parser.getConfigMap2();
            // The version carried inside the XML, later saved so provider content older than it is
            // refused.
            innerConfigFileVersion = parser.getLongValue();
            splitInteractiveItems = parser.getSplitInteractiveItems();
            buildListsFromParseResult();
            LogUtils.logInfo("InitService", "loadDefaultConfigs whitelist of Assests size= "
                    + (whitelist == null ? "null" : whitelist.size()) + ", mWhiteListSwitch = " + whiteListSwitch
                    + ", mImeList.size = " + (imeList == null ? "null" : imeList.size())
                    + ", mConstantsMap.size = " + (constantsMap == null ? "null" : constantsMap.size())
                    + ", mSplitInteractiveItems.size = " + (splitInteractiveItems == null ? "null"
                    : splitInteractiveItems.size()) + ", mInner_config_file_version = " + innerConfigFileVersion);
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable("InitService", "loadDefaultConfigs e = " + e, e);
        }
    }

    /**
     * A running update makes this step poll every 100 ms; with nothing pending it moves to message
     * 4; otherwise it marks work in progress and starts a ConfigUpdateThread, which sends message
     * 3 again when done.
     */
    private void processUpdateEventList() {
        LogUtils.logInfo("InitService", "processUpdateEventList" +
                " mConfigsUpdate = " + configsUpdate + ", mProcessUpdate = " + processUpdate);
        if (processUpdate) {
            handler.removeMessages(3);
            sendMessage(handler, 3, 100);
        } else if (!configsUpdate) {
            sendMessage(handler, 4, 100);
        } else {
            processUpdate = true;
            final ConfigUpdateThread th = new ConfigUpdateThread();
            // Cleared before the thread starts so a new identifier arriving during the run sets it
            // again and causes one more pass.
            configsUpdate = false;
            th.start();
        }
    }

    /**
     * Rebuilds from defaults only when isConfigsNeedToInit says so; that check may also set
     * configsUpdate, which message 3 later acts on.
     */
    private void initConfigs() {
        LogUtils.logInfo("InitService", "initConfigs");
        refreshLauncherActivities();
        if (isConfigsNeedToInit()) {
            LogUtils.logInfo("InitService", "is need to init configs");
            loadDefaultConfigs();
            buildConfigsTables();
        } else {
            LogUtils.logInfo("InitService", "Don't need to init databases.");
        }
    }

    /**
     * Decides whether init must rebuild tables and, separately, whether a provider update is
     * needed. In file-observer mode every path returns true, because reaching the general check
     * there requires lastUpdateByObserver, which itself makes res true.
     */
    private boolean isConfigsNeedToInit() {
        final boolean hasWhiteListDatabaseContent = hasDatabaseContent(getApplicationContext(),
                AppContract.AppsConfigContract.getAppsConfigUri());
        final boolean hasImDatabaseContent = hasDatabaseContent(getApplicationContext(),
                AppContract.AppsConfigContract.getImesConfigUri());
        final boolean hasConstantsConfig = hasDatabaseContent(getApplicationContext(),
                AppContract.MultiWindowConstantsContract.getMultiWindowConstantsConfigUri());
        final boolean hasInitSwitchSetting = hasInitSwitchSetting("com.vivo.smartmultiwindow.whitelist.switch");

        LogUtils.logInfo("InitService", "isConfigsNeedToInit, hasInitSwitchSetting = " + hasInitSwitchSetting
                + ", hasWhiteListDatabaseContent = " + hasWhiteListDatabaseContent
                + ", hasImDatabaseContent = " + hasImDatabaseContent
                + ", hasConstantsConfig = " + hasConstantsConfig
                + ", mConfigsLastUpdatePhoneVersion = " + configsLastUpdatePhoneVersion
                + ", mPhoneVersion = " + phoneVersion
                + ", mConfigsUpdateFromAssets = " + configsUpdateFromAssets
                + ", mBuildConfigsTablesSuccessful = " + buildConfigsTablesSuccessful
                + ", mIsLastUpdateByFileObserver = " + lastUpdateByObserver);

        // Observer mode rebuilds if any table or the switch is missing, the last build failed, the
        // phone version changed, or the last build did not come from the file.
        if(isFileObserverMode) {
            LogUtils.logInfo("InitService", "isConfigsNeedToInit-FileObserverMode.");
            if (!hasInitSwitchSetting || !hasWhiteListDatabaseContent || !hasImDatabaseContent
                    || !hasConstantsConfig || !buildConfigsTablesSuccessful
                    || (configsLastUpdatePhoneVersion != phoneVersion)
                    || !lastUpdateByObserver) {
                LogUtils.logInfo("InitService", "isConfigsNeedToInit-FileObserverMode-need to initConfigs" +
                        " - mBuildConfigsTablesSuccessful = " + buildConfigsTablesSuccessful
                        + ", mConfigsLastUpdatePhoneVersion = " + configsLastUpdatePhoneVersion
                        + ", mPhoneVersion = " + phoneVersion
                        + ", mIsLastUpdateByFileObserver = " + lastUpdateByObserver);
                return true;
            }
        }
        boolean res = false;
        // The provider is consulted only when something looks stale; with intact tables, matching
        // versions and assets-free content, no rebuild and no update happen.
        if (!hasInitSwitchSetting || !hasWhiteListDatabaseContent || !hasImDatabaseContent
                || !hasConstantsConfig
                || (configsLastUpdatePhoneVersion != phoneVersion)
                || configsUpdateFromAssets
                || (!buildConfigsTablesSuccessful) || lastUpdateByObserver) {
            long updateVersion = getConfigVersion("multiwindow_configs_from_P");
            // Flags a provider update when the provider has a version and it differs from the
            // stored one, or the device version changed, or the tables came from assets or the
            // file. E.g. stored 10 and provider 12 sets configsUpdate even if no rebuild is
            // needed.
            if(updateVersion > 0 && (updateVersion != configsLastUpdateVersion
                    || (configsLastUpdatePhoneVersion != phoneVersion)
                    || configsUpdateFromAssets || lastUpdateByObserver)) {
                LogUtils.logInfo("InitService", "Need to update configs from unified config, "
                        + " getConfigVersion = " + updateVersion
                        + ", mConfigsLastUpdateVersion = " + configsLastUpdateVersion
                        + ", mConfigsLastUpdatePhoneVersion = " + configsLastUpdatePhoneVersion
                        + ", mPhoneVersion = " + phoneVersion
                        + ", mConfigsUpdateFromAssets = " + configsUpdateFromAssets
                        + ", mIsLastUpdateByFileObserver = " + lastUpdateByObserver);
                configsUpdate = true;
            }
            // A missing switch setting or assets-only content alone does not force a rebuild here;
            // those cases rely on the provider update flagged above.
            if(!buildConfigsTablesSuccessful || !hasWhiteListDatabaseContent || !hasImDatabaseContent
                    || !hasConstantsConfig
                    || (configsLastUpdatePhoneVersion != phoneVersion) || lastUpdateByObserver) {
                res = true;
            } else {
                LogUtils.logInfo("InitService", "isConfigsNeedToInit-Don't need to init database.");
                return res;
            }
        }
        LogUtils.logInfo("InitService", "isConfigsNeedToInit-res = " + res);
        return res;
    }

    /**
     * Stores the current phone version so a later firmware change is detected as a mismatch; a 0
     * version is not stored.
     */
    private void saveLastUpdatePhoneVersion() {
        LogUtils.logInfo("InitService", "saveLastUpdatePhoneVersion");
        SharedPreferences preferences = getApplicationContext()
                .createDeviceProtectedStorageContext().getSharedPreferences("pref_update_whitelist_unified_config", Context.MODE_PRIVATE);

        if (preferences != null) {
            if(phoneVersion > 0) {
                preferences.edit().putInt("phoneversion", phoneVersion).commit();
            }
        }
    }

    /**
     * Step 4: publishes the merged constants map to SystemServicesProxy after any rebuild, then
     * sends the load broadcast once.
     */
    private void notifyOtherModules() {
        if (modulesNeedNotify) {
            com.android.systemui.recents.config.SystemServicesProxy ssp = com.android.systemui.recents.config.SystemServicesProxy.getInstance(getApplicationContext());
            // The derived package lists are added under fixed keys before handing the map to the
            // shared config manager.
            constantsMap.put("AllowSplitAppsList", allowSplitAppsList);
            constantsMap.put("IMEList", imeListPackages);
            configManager.setConfigMap(constantsMap);
            // The map is read back from the config manager, so later code works on what the
            // manager holds.
            constantsMap = configManager.getConfigMap();
            logConstantsSizes(constantsMap);
            try {
                ssp.pushMultiWindowConfig(configManager.getFilteredConfigMap());
            } catch (Exception e) {
                LogUtils.logError("InitService", "notifyOtherModules - e = " + e);
            }
        }
        if (needSendLoadBroadcast) {
            needSendLoadBroadcast = false;
            Intent intent = new Intent();
            intent.setAction("com.android.action.loadwhitelisttodatabase");
            try {
                sendBroadcast(intent);
            } catch (Exception e) {
                LogUtils.logError("InitService", "Exception e  = " + e);
            }
        }
    }

    private void logConstantsSizes(HashMap<String, ArrayList<String>> map) {
        LogUtils.logDebug("InitService", "getListsRunnable- ");
        if (map == null) {
            return;
        }
        for (HashMap.Entry<String, ArrayList<String>> entry : map.entrySet()) {
            LogUtils.logDebug("InitService", entry.getKey() + ".size = "
                    + (entry.getValue() == null ? "null" : entry.getValue().size()) + "\n");
        }
    }

    /**
     * Called from message 4 when the update thread failed. Each call increments the counter: calls
     * one to five schedule another message 3 after 20 seconds, and the sixth stores
     * updatesuccessful false and lets the service idle.
     */
    private void reUpdateConfigs() {
        reUpdateCounter++;
        LogUtils.logInfo("InitService", "reUpdateConfigs-isNeedToReUpdate = "
                + isNeedToReUpdate + ", reUpdateCounter = " + reUpdateCounter);
        isNeedToReUpdate = false;
        if(reUpdateCounter >= MAX_RE_UPDATE_TIMES) {
            LogUtils.logError("InitService", "MAX_RE_UPDATE_TIMES , stop re-trying!");
            saveUpdateSuccessful(false);
        } else {
            // Setting configsUpdate makes the delayed message 3 start a new ConfigUpdateThread
            // instead of going straight to message 4.
            configsUpdate = true;
            handler.removeMessages(3);
            sendMessage(handler, 3, 20000);
        }
    }

    /**
     * One provider update pass on its own thread: query, parse into local t-prefixed lists, then
     * swap them into the service and rewrite the tables only if they are complete and not older
     * than the installed version.
     */
    private class ConfigUpdateThread extends Thread{
        private byte[] fileContent = null;
        private long fileVersion = -1;
        private ArrayList<AppInfo> tWhitelist;
        private ArrayList<AppsModeItem> tAppsModeList;
        private ArrayList<AppInfo> tImeList;
        private String tWhiteListSwitch;
        private HashMap<String, ArrayList<String>> tConstantsMap;
        /**
         * Shadows the service field of the same name; updateConfigDatabase copies it across
         * explicitly through InitService.this.
         */
        private long innerConfigFileVersion = 0;
        private ArrayList<SplitInteractiveItem> tSplitInteractiveItems;

        public ConfigUpdateThread() {
            super();
        }

        /**
         * Any query failure flags a retry and stores updatesuccessful false, but parsing and the
         * database step still run; with no content they flag the retry again and return without
         * touching the tables.
         */
        private void getConfigsFromUnifiedConfig () {
            ContentResolver cResolver = getContentResolver();
            String [] Protocol = {"MultiWindowConfig", "1", "3.2"};
            Uri uri = Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configs");
            Cursor cursor = null;
            try{
                cursor = cResolver.query(uri, null, null, Protocol, null);
                if (cursor != null) {
                    if(cursor.getCount() > 0) {
                        readConfigRow(cursor);
                    }
                } else {
                    LogUtils.logError("InitService", "updateConfigsAndDatabases-cursor is NULL , isNeedToReUpdate!");
                    // A null cursor means the provider could not be reached, so the same retry
                    // path as an exception is taken.
                    isNeedToReUpdate = true;
                    saveUpdateSuccessful(false);
                }
            } catch (Exception e) {
                LogUtils.logError("InitService", "updateConfigsAndDatabases-e : " + e);
                LogUtils.logError("InitService", "updateConfigsAndDatabases-delay to get config again.");
                isNeedToReUpdate = true;
                saveUpdateSuccessful(false);
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
            parseConfigsContent();
            updateConfigDatabase();
            // Clearing processUpdate before sending message 3 lets that message either start a new
            // pass for newly pending work or proceed to message 4.
            processUpdate = false;
            handler.removeMessages(3);
            sendMessage(handler, 3, 100);
        }

        @Override
        public void run() {
            super.run();
            // The package map is refreshed first so rows built from provider content use current
            // launcher labels and components.
            refreshLauncherActivities();
            getConfigsFromUnifiedConfig();
        }

        /**
         * Picks the first row whose identifier matches and reads its version and blob; a
         * non-numeric version throws into the caller's catch.
         */
        private void readConfigRow(Cursor cursor) {
            cursor.moveToFirst();
            String identifier = null;
            String fileVersionV = null;
            while(!(cursor.isAfterLast())){
                identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                if(identifier != null && "multiwindow_configs_from_P".equals(identifier))
                {
                    fileVersionV = cursor.getString(cursor.getColumnIndex("fileversion"));
                    fileContent = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                    LogUtils.logInfo("InitService", "targetID : multiwindow_configs_from_P"
                            + ", fileContent.length = " + (fileContent == null ? 0 : fileContent.length)
                            + " , fileVersion = " + fileVersionV);
                    if (fileVersionV != null) {
                        fileVersion = Long.parseLong(fileVersionV);
                    }
                    break;
                } else {
                    cursor.moveToNext();
                }
            }
        }

        /**
         * A null blob, whether from no matching row or an empty result, counts as a failed update
         * and schedules a retry.
         */
        private void parseConfigsContent() {
            if(fileContent == null) {
                LogUtils.logError("InitService", "parseConfigsContent-whitelistFileContent is NULL!");
                isNeedToReUpdate = true;
                saveUpdateSuccessful(false);
                return;
            }
            try {
                WhiteListParser parser = new WhiteListParser(InitService.this);
                LogUtils.logInfo("InitService", "loadUpdateConfigs" + " filecontent.length = "
                        + fileContent.length);
                parser.setXmlBytes(fileContent);
                // The same device parameters as the asset parse are applied, so provider content
                // is read for this model and version.
                parser.setNameAndMode(phoneModel, phoneVersion, androidVersion);
                parser.parseConfig();
                LogUtils.logInfo("InitService", "load server");
                tWhitelist = parser.getBuiltInList();
                tWhiteListSwitch = parser.getStringValue();
                tImeList = parser.getConfigMap();
                tAppsModeList = parser.getItemMap();
                tConstantsMap = parser.getConfigMap2();
                innerConfigFileVersion = parser.getLongValue();
                tSplitInteractiveItems = parser.getSplitInteractiveItems();
                LogUtils.logInfo("InitService", "parseConfigsContent tWhitelist size= "
                        + (tWhitelist == null ? "null" : tWhitelist.size()) + ", tWhiteListSwitch = "
                        + tWhiteListSwitch + ", tImeList.size = "
                        + (tImeList == null ? "null" : tImeList.size())
                        + ", tAppsModeList = " + (tAppsModeList == null ? "null" : tAppsModeList.size())
                        + ", tInnerConfigFileVersion = " + innerConfigFileVersion + ", tSplitInteractiveItems = "
                        + (tSplitInteractiveItems == null ? "null" : tSplitInteractiveItems.size())
                        + ", tConstantsMap.size = " + (tConstantsMap == null ? "null" : tConstantsMap.size()));
            } catch (Exception e) {
                LogUtils.logError("InitService", "Exception e  = " + e);
            }
        }

        /**
         * Applies parsed provider content. Content whose inner version is below the stored one is
         * skipped without retry; e.g. stored 5 and parsed 4 returns here, so message 4 then stops
         * the service.
         */
        private void updateConfigDatabase() {
            if(innerConfigFileVersion < lastUpdateInnerConfigFileVersion) {
                LogUtils.logInfo("InitService", "updateConfigDatabase-tInnerConfigFileVersion = "
                        + innerConfigFileVersion + ", mLastUpdate_Inner_config_file_version = "
                        + lastUpdateInnerConfigFileVersion + ", Don't need to update, return.");
                return;
            }
            // Any list missing after parsing means a retry; nothing in the service or the tables
            // is changed on this path.
            if (tWhitelist == null || tWhiteListSwitch == null || tAppsModeList == null
                    || tImeList == null || tConstantsMap == null || tSplitInteractiveItems == null) {
                LogUtils.logError("InitService", "VivoMultiWindowAppException-updateConfigDatabase-tWhitelist = "
                        + tWhitelist + ", tWhiteListSwitch = " + tWhiteListSwitch
                        + ", tAppsmodelist = " + tAppsModeList + ", tImeList = " + tImeList
                        + ", tConstantsMap = " + tConstantsMap + ", tSplitInteractiveItems"
                        + tSplitInteractiveItems + ", try to load again.");
                isNeedToReUpdate = true;
                saveUpdateSuccessful(false);
                return;
            }
            // The service's lists are replaced before the rebuild so notifyOtherModules and later
            // observer passes use the new content.
            whitelist = tWhitelist;
            whiteListSwitch = tWhiteListSwitch;
            appsModeList = tAppsModeList;
            imeList = tImeList;
            InitService.this.innerConfigFileVersion = innerConfigFileVersion;
            constantsMap = tConstantsMap;
            splitInteractiveItems = tSplitInteractiveItems;
            modulesNeedNotify = true;
            buildListsFromParseResult();
            // Same clear-then-rebuild order as buildConfigsTables, with the success flag cleared
            // before the old rows are deleted.
            saveTablesBuildSuccessful(false);

            deleteUri(AppContract.AppsConfigContract.getAppsConfigUri());
            deleteUri(AppContract.AppsModeContract.getAppsModeUri());
            deleteUri(AppContract.AppsConfigContract.getImesConfigUri());
            deleteUri(AppContract.MultiWindowConstantsContract.getMultiWindowConstantsConfigUri());
            deleteUri(AppContract.InteractiveContract.getInteractiveUri());

            boolean res = buildWhiteListDatabase(tWhitelist);
            res = res && buildAppsModeDatabase(tAppsModeList);
            res = res && writeWhiteListSwitch(tWhiteListSwitch);
            res = res && buildImeDatabase(tImeList);
            res = res && buildConstantsTables(tConstantsMap);
            res = res && buildSplitInteractiveTable(tSplitInteractiveItems);

            if(tWhitelist != null) {
                SmartMultWindowUtils.updateMessageEnableFromPrefs(getApplicationContext(), tWhitelist);
            }

            closeDatabase();
            needSendLoadBroadcast = true;
            if(res) {
                // On success saveConfigsUpdateVersion also clears updateassets, so the next init
                // does not query the provider again for the same version.
                saveConfigsUpdateVersion(fileVersion);
                saveTablesBuildSuccessful(true);
                saveUpdateSuccessful(true);
                EventBus.getDefault().post(new ResetEvent());
                saveInnerConfigFileVersion(innerConfigFileVersion);
            }
        }
    }

    /**
     * Rebuilds the two package-name lists from whitelist and imeList, skipping null items and
     * items without a package; the list objects are reused, so references handed out earlier see
     * the new contents.
     */
    private void buildListsFromParseResult() {
        if (allowSplitAppsList == null) {
            allowSplitAppsList = new ArrayList<String>();
        }
        allowSplitAppsList.clear();

        if (imeListPackages == null) {
            imeListPackages = new ArrayList<String>();
        }
        imeListPackages.clear();

        if (whitelist != null) {
            for (AppInfo item : whitelist) {
                if (item == null) {
                    LogUtils.logError("InitService",
                            "getListsFromParseResult - mWhiteList.item is null, continue.");
                    continue;
                }
                if (item.pkg != null) {
                    allowSplitAppsList.add(item.pkg);
                } else {
                    LogUtils.logError("InitService", "getListsFromParseResult - mWhiteList.item.pkg = " + item);
                }
            }
        }
        if (imeList != null) {
            for (AppInfo item : imeList) {
                if (item == null) {
                    LogUtils.logError("InitService",
                            "getListsFromParseResult - mImeList.item is null, continue.");
                    continue;
                }
                if (item.pkg != null) {
                    imeListPackages.add(item.pkg);
                } else {
                    LogUtils.logError("InitService", "getListsFromParseResult - mImeList.item.pkg = " + item);
                }
            }
        }
    }

    /**
     * Records the watched file's modification time only when it can be read; 0 means missing or
     * unknown and is not saved.
     */
    private void saveFileModifiedTime() {
        /**
         * save file modify timestamp
         */
        long fileModifiedTime = getFileLastModified(CONFIG_PATH);
        if(fileModifiedTime > 0) {
            saveConfigsUpdateTime(fileModifiedTime);
        }
    }

    /**
     * Observer-mode twin of processUpdateEventList: it polls while a pass runs, moves to message 4
     * when idle, and otherwise queues the xml runnable, which sends message 5 again when done.
     */
    private void processUpdateEventListXml() {
        LogUtils.logInfo("InitService", "processUpdateEventListXML" +
                " mConfigsUpdate = " + configsUpdate + ", mProcessUpdate = " + processUpdate);
        if (processUpdate) {
            handler.removeMessages(5);
            sendMessage(handler, 5, 100);
        } else if (!configsUpdate){
            sendMessage(handler, 4, 100);
        } else {
            processUpdate = true;
            scheduleXmlInit();
            configsUpdate = false;
        }
    }

    /**
     * Removing first keeps at most one queued observer-mode rebuild.
     */
    private void scheduleXmlInit() {
        taskRunner.removeTask(initConfigsXmlRunnable);
        taskRunner.post(initConfigsXmlRunnable);
    }

    /**
     * Parses the watched file into the service's lists; it leaves innerConfigFileVersion as it
     * was, and any parser exception is logged with the previous lists kept.
     */
    private void loadXmlConfigs() {
        try {
            WhiteListParser parser = new WhiteListParser(getApplicationContext());
            parser.setFilePath(CONFIG_PATH);
            parser.setNameAndMode(phoneModel, phoneVersion, androidVersion);
            parser.parseConfig();
            LogUtils.logInfo("InitService", "load file");
            whitelist = parser.getBuiltInList();
            whiteListSwitch = parser.getStringValue();
            imeList = parser.getConfigMap();
            appsModeList = parser.getItemMap();
            constantsMap = parser.getConfigMap2();
            splitInteractiveItems = parser.getSplitInteractiveItems();
            buildListsFromParseResult();
            LogUtils.logInfo("InitService", "loadXmlConfigs whitelist size= "
                    + (whitelist == null ? "null" : whitelist.size()) + ", mWhiteListSwitch = "
                    + whiteListSwitch + ", mConstantsMap = " + constantsMap
                    + ", mSplitInteractiveItems.size = " + (splitInteractiveItems == null
                    ? "null" : splitInteractiveItems.size()));
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable("InitService", "loadXmlConfigs e = " + e, e);
        }
    }

    /**
     * Casts the application context to the app's own Application class and closes its provider
     * database after a table rebuild.
     */
    private void closeDatabase() {
        SmartMultiWindowLauncher launcher = (SmartMultiWindowLauncher) getApplicationContext();
        if (launcher != null) {
            AppConfigProvider provider = launcher.getAppConfigProvider();
            if (provider != null) {
                LogUtils.logInfo("InitService", "Close DB");
                provider.closeDatabase();
            }
        }
    }
}
