/*
 * Keeps freeform-window configuration in step with a configuration XML read from app assets, from
 * a watched file in file-observer mode, or from a unified-config content provider. The
 * configuration is written to provider tables, a system setting and the shared MultiWindowConfig.
 * Start commands post messages to m_MessageHandler, which runs a fixed chain: initialize tables if
 * needed, mark ready, check for a pending update, apply it on UpdateConfigsThread or the
 * TaskLoader, then notify other modules and, outside file-observer mode, retry or stop. Flags such
 * as m_ConfigsUpdate and m_ProcessUpdate pass state between the handler and worker code.
 * Device-protected shared preferences keep versions and success flags across runs.
 */
package com.vivo.smartmultiwindow.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.vivo.smartmultiwindow.events.ResetEvent;
import com.vivo.smartmultiwindow.configs.AppConfigProvider;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.configs.WhiteListFreeformParser;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Background service that initializes and updates the freeform configuration
 * tables and settings.
 */
public class InitFreeFormService extends Service {
    private static final String m_TAG = "InitFreeFormService";

    private final boolean m_Enabled = true;
    /**
     * Action of the broadcast that notifyOtherModules sends after a table rebuild, whether or not
     * that rebuild succeeded.
     */
    private static final String ACTION_LOAD_WHITELIST_TO_DATABASE = "com.android.action.loadwhitelisttodatabase";
    /**
     * Preferences file holding the persisted versions, times and success flags that
     * loadLastUpdateVersion reads back into fields. It is always opened through a device-protected
     * storage context, so it can be read before the user unlocks the device.
     */
    private static final String SHARED_PREFERENCES_NAME = "pref_update_whitelist_unified_config_freeform";
    /**
     * Key of the system setting written by initFreeformSwitchSetting. Whether it exists is one of
     * the conditions isConfigsNeedToInit checks.
     */
    private static final String VIVO_MULTIWINDOW_SWITCH_FREEFORM =
            "com.vivo.smartmultiwindow.whitelist.switch.freeform";

    private PackageManager m_PackageManager = null;
    private ContentResolver m_ContentResolver = null;
    /**
     * Launcher activities from the last refreshResolveInfo query. They are replaced on every
     * refresh.
     */
    private List<ResolveInfo> m_ResolveInfos = null;
    /**
     * Maps a package name to one of its launcher activities. The table builders use it to take an
     * installed app's label and component instead of the title given in the config.
     */
    private HashMap<String, ResolveInfo> m_ResolveInfoMap = null;

    private int m_AndroidVersion = 0;
    /**
     * Packed version from parsePhoneVersion, filled once by loadPhoneParams and set to 999999999
     * on non-user builds. A difference from the saved "phoneversion" forces a rebuild in
     * isConfigsNeedToInit.
     */
    private int m_PhoneVersion = 0;
    private String m_DeviceModel = null;

    /**
     * Unified-config file version last applied, loaded from "fileversionfreeform" outside
     * file-observer mode. It is compared with the provider's current version to decide whether a
     * unified update is pending.
     */
    private long m_ConfigsLastUpdateVersion = 0;
    private int m_ConfigsLastUpdatePhoneVersion = 0;
    /**
     * True when the last successful build came from assets or the watched file. buildConfigsTables
     * sets it after a full build, and saveFreeformConfigsUpdateVersion clears it after a unified
     * update.
     */
    private boolean m_ConfigsUpdateFromAssets = false;
    /**
     * Persisted false before tables are deleted and true only after every builder succeeds. A
     * value of false therefore means the last rebuild failed or never finished.
     */
    private boolean m_BuildConfigsTablesSuccessful = false;
    /**
     * Loaded from "updatesuccessful", defaulting to true, and only outside file-observer mode.
     * When false, MSG_SAVE_CONFIG_VERSION marks an update pending.
     */
    private boolean m_UpdateSuccessful = false;

    private long m_ConfigsLastUpdateTime = 0;
    private int m_PhoneVersionFileObserver = 0;

    /**
     * Gates start-command update requests. It is cleared while initialization runs and set again
     * by MSG_RESET_UPDATE_FLAG.
     */
    private boolean m_IsReady = true;
    /**
     * Pending-update flag. Start commands, file events, the version check in isConfigsNeedToInit
     * and retries set it. It is cleared when a pass is started.
     */
    private boolean m_ConfigsUpdate = false;
    /**
     * True while an update pass runs. The check handlers then re-post themselves every 100 ms
     * until it clears.
     */
    private boolean m_ProcessUpdate = false;
    /**
     * Set when the provider cursor, the blob or the parsed lists are unusable.
     * MSG_SAVE_UNIFIED_CONFIG_VERSION reads it to decide between reUpdateConfigs and stopSelf.
     */
    private boolean m_IsNeedToReUpdate = false;
    private int m_ReUpdateCounter = 0;
    /**
     * Retry cap: reUpdateConfigs gives up when its counter reaches 6, so at most five retries are
     * scheduled.
     */
    private final int MAX_RE_UPDATE_TIMES = 6;

    private MultiWindowConfig m_MultiWindowConfig = null;
    /**
     * Parsed configuration. The AppInfo lists and the switch string fill the provider tables and
     * the setting. The String lists are derived from them by buildListsFromParseResult and handed
     * to MultiWindowConfig.
     */
    private ArrayList<AppInfo> m_WhiteListFreeform = null;
    private ArrayList<AppInfo> m_ImeListFreeform = null;
    private String m_WhiteListSwitchFreeform = null;
    private ArrayList<String> m_FreeFormFullScreenAppPkgList = null;
    private ArrayList<String> m_ForceFullScreenActivitiesListFreeform = null;
    private ArrayList<String> m_ImePkgListFreeform = null;
    /**
     * Starts non-null, unlike the other lists, so the null check in buildConfigsTables looks only
     * at the others until a parser result replaces this value.
     */
    private ArrayList<String> m_FreeFormEmergentActivity = new ArrayList<>();
    private ArrayList<AppInfo> m_FreeFormFullScreenApp = null;
    private ArrayList<String> m_FreeFormEnabledAPPList = null;

    /**
     * Set after any rebuild and cleared by notifyOtherModules just before it sends the load
     * broadcast. Several rebuilds between two notifications therefore yield a single broadcast.
     */
    private boolean m_NeedSendLoadBroadcast = false;
    /**
     * Set by both rebuild paths. While true, each notifyOtherModules call pushes the derived lists
     * to MultiWindowConfig and the system services proxy.
     */
    private boolean m_NeedNotifyModules = false;

    /**
     * Shared TaskLoader that runs m_UpdateConfigsRunnable for initialization and m_LoadConfigsTask
     * for file-observer updates.
     */
    private TaskLoader m_BackgroundHandler = TaskLoader.getInstance();
    /**
     * Set by the first MSG_RESET_UPDATE_FLAG. Before that, file events only mark an update
     * pending, and the check scheduled at the end of initialization handles it.
     */
    private boolean m_IsInitFinish = false;
    /**
     * Taken from MultiWindowConfig.isFreeformDebug in onCreate and fixed for the service's life.
     * When true, the config comes from AppConfig.configPath through m_ConfigFileObserver, and the
     * service never stops itself.
     */
    private boolean m_IsFileObserverMode = false;
    private boolean m_IsLastUpdateByFileObserver = false;
    /**
     * Inner version carried inside the parsed XML. Only the assets path and unified updates set
     * it.
     */
    private long m_Inner_config_file_version_freeform = 0;
    /**
     * Inner version last applied, loaded from preferences. UpdateConfigsThread refuses content
     * whose inner version is lower than this.
     */
    private long m_LastUpdate_Inner_config_file_version_freeform = 0;

    /**
     * Steps of the handler's state machine. Most are removed before being re-sent, so only one
     * copy of each stays queued.
     */
    private static final int MSG_SAVE_CONFIG_VERSION = 0x01;
    private static final int MSG_RESET_UPDATE_FLAG = 0x02;
    private static final int MSG_PROCESS_ISREADY_UPDATE = 0x03;
    private static final int MSG_SAVE_UNIFIED_CONFIG_VERSION = 0x04;
    private static final int MSG_PROCESS_ISREADY_UPDATE_XML = 0x05;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service, which for a Service is the main thread. Every step of the update
     * chain passes through here.
     */
    private Handler m_MessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.logInfo(m_TAG, "handleMessage msg.what = " + msg.what);
            switch (msg.what) {
                case MSG_SAVE_CONFIG_VERSION:
                    // Blocks start-command updates until MSG_RESET_UPDATE_FLAG arrives.
                    // Preferences are reloaded first so isConfigsNeedToInit sees the persisted
                    // flags.
                    m_IsReady = false;
                    loadLastUpdateVersion();

                    // In file-observer mode m_UpdateSuccessful is never loaded and keeps its
                    // initial false, so an update is always marked pending here in that mode.
                    if (!m_UpdateSuccessful) {
                        m_ConfigsUpdate = true;
                    }
                    startConfigInit();
                    break;

                case MSG_RESET_UPDATE_FLAG:
                    // Initialization is over. Start-command updates are reopened, and after 100 ms
                    // the check for the current mode runs, picking up any update marked pending
                    // during initialization.
                    m_IsReady = true;
                    m_IsInitFinish = true;
                    if (!m_IsFileObserverMode) {
                        m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE);
                        sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE, 100);
                    } else {
                        m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE_XML);
                        sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE_XML, 100);
                    }
                    break;
                case MSG_PROCESS_ISREADY_UPDATE:
                    // Preferences are reloaded before each check because worker code may have just
                    // written new success and version flags.
                    loadLastUpdateVersion();
                    processUpdateEventList();
                    break;
                case MSG_SAVE_UNIFIED_CONFIG_VERSION:
                    // Last step of a pass: results are pushed to other modules. Outside
                    // file-observer mode the service then retries a failed unified update or
                    // stops. In file-observer mode it keeps running so the watcher stays active.
                    loadLastUpdateVersion();
                    notifyOtherModules();
                    if (!m_IsFileObserverMode) {
                        if (m_IsNeedToReUpdate) {
                            reUpdateConfigs();
                        } else {
                            stopSelf();
                        }
                    }
                    break;
                case MSG_PROCESS_ISREADY_UPDATE_XML:
                    loadLastUpdateVersion();
                    processUpdateEventListXML();
                    break;
            }
        }
    };

    /**
     * Initialization task. Tables are rebuilt only when isConfigsNeedToInit says so, and control
     * always returns to the handler through MSG_RESET_UPDATE_FLAG, whatever the outcome.
     */
    private Runnable m_UpdateConfigsRunnable = new Runnable() {
        @Override
        public void run() {
            initConfigs();
            sendDelayedMessage(m_MessageHandler, MSG_RESET_UPDATE_FLAG, 100);
        }
    };

    /**
     * Watches AppConfig.bbkCoreDir, but only after onCreate starts it in file-observer mode.
     * onEvent runs on the FileObserver's own thread, so it only sets the flag and posts to the
     * handler.
     */
    private FileObserver m_ConfigFileObserver = new FileObserver(AppConfig.bbkCoreDir) {
        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.MODIFY:
                    LogUtils.logInfo(m_TAG, "FileObserver onEvent event = " + event  + ", path = " + path
                            + ", mIsInitFinish = " + m_IsInitFinish);
                    // Only a modification of multiwindow_configs.xml counts, matched ignoring
                    // case. Before initialization finishes only the flag is set.
                    if (path != null && path.equalsIgnoreCase("multiwindow_configs.xml")) {
                        m_ConfigsUpdate = true;
                        if (m_IsInitFinish) {
                            m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE_XML);
                            sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE_XML, 100);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * File-observer update pass. It always reloads from the file, falling back to assets, and
     * rebuilds without asking isConfigsNeedToInit. m_ProcessUpdate is cleared before the check is
     * re-posted, so that check can end the pass or start another.
     */
    private Runnable m_LoadConfigsTask = new Runnable() {
        @Override
        public void run() {
            refreshResolveInfo();
            loadDefaultConfigs();
            buildConfigsTables();
            m_ProcessUpdate = false;
            m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE_XML);
            sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE_XML, 100);
        }
    };

    /**
     * Feeds the last "_"-separated part of the string to parsePhoneVersion: "abc_2.5.1" gives
     * "2.5.1", then 2005001. Only a null or empty input returns defaultVersion; an unparsable last
     * part yields parsePhoneVersion's 0.
     */
    private int parseVersion(String version, int defaultVersion) {
        if (null == version || version.length() <= 0) {
            return defaultVersion;
        }
        String[] result = version.split("_");
        if (null == result) {
            return defaultVersion;
        }
        int length = result.length;
        if (length <= 0) {
            return defaultVersion;
        }
        return parsePhoneVersion(result[length-1]);
    }

    /**
     * Drops the package map. refreshResolveInfo creates a new one on its next run.
     */
    private void clearResolveInfoMap() {
        if (null != m_ResolveInfoMap) {
            m_ResolveInfoMap.clear();
            m_ResolveInfoMap = null;
        }
    }

    /**
     * Called only after a successful unified update. It records the file version, and the phone
     * version when one is known, so isConfigsNeedToInit stops treating the tables as locally
     * built. Each key is written by its own commit() call, which writes synchronously.
     */
    private void saveFreeformConfigsUpdateVersion(long version) {
        LogUtils.logInfo(m_TAG, "saveFreeformConfigsUpdateVersion version = " + version);
        SharedPreferences preferences = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.edit().putLong("fileversionfreeform", version).commit();

            if (m_PhoneVersion > 0) {
                preferences.edit().putInt("phoneversion", m_PhoneVersion).commit();
            }
            // When update db, set updateassets to false.
            preferences.edit().putBoolean("updateassets", false).commit();
        }
    }

    /**
     * Deletes every row at the URI, since no selection is given. Provider errors are logged and
     * swallowed, so the rebuild carries on after a failed delete.
     */
    private void deleteUri(Uri uri) {
        if (null == uri) {
            return;
        }
        ContentResolver contentResolver = getContentResolver();
        if (null == contentResolver) {
            return;
        }
        try {
            contentResolver.delete(uri, null, null);
        } catch (Exception e) {
            LogUtils.logError(m_TAG, "Exception e  = " + e);
        }
    }

    /**
     * A delay of zero or less sends at once; otherwise the message is sent after that many
     * milliseconds. Callers pass 0, 100 or 20000.
     */
    private void sendDelayedMessage(Handler handler, int what, int delay) {
        if (null == handler) {
            LogUtils.logError(m_TAG, "sendUserMsg-handler is null,return.");
            return;
        }

        Message msg = handler.obtainMessage(what);
        if (null == msg) {
            LogUtils.logError(m_TAG, "sendUserMsg-msg is null,return.");
            return;
        }

        if (delay <= 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Persists whether the tables were last built from local config. loadLastUpdateVersion reads
     * it back as m_ConfigsUpdateFromAssets.
     */
    private void saveUpdateAssetsFlag(boolean updateassets) {
        SharedPreferences prefs = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            prefs.edit().putBoolean("updateassets", updateassets).commit();
        }
    }

    /**
     * Returns true only when the query succeeds and yields at least one row. A null argument, a
     * missing resolver, an exception or an empty result all give false, and isConfigsNeedToInit
     * reads that as a missing table. The context argument is only checked for null.
     */
    private boolean hasContentRows(Context context, Uri uri) {
        if (null == context || null == uri || null == m_ContentResolver) {
            return false;
        }
        Cursor queryCursor = null;
        try {
            queryCursor = m_ContentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            LogUtils.logError(m_TAG, "Exception e  = " + e);
        }
        boolean resultFlag = false;
        if (null != queryCursor && queryCursor.getCount() > 0) {
            resultFlag = true;
        }
        if (null != queryCursor) {
            queryCursor.close();
        }
        return resultFlag;
    }

    /**
     * The setting counts as present when Settings.System returns any non-null value. A read that
     * throws counts as absent.
     */
    private boolean hasSwitchSetting (String setting) {
        String ttsString = null;
        try {
            ttsString = Settings.System.getString(getContentResolver(), setting);
        } catch (Exception e) {
            LogUtils.logError(m_TAG, "VivoMultiWindowAppException-hasInitSwitchSetting-e = " + e);
        }
        if (null != ttsString) {
            return true;
        }
        return false;
    }

    /**
     * Inserts one row per whitelist entry. If the package has a launcher activity, the row takes
     * that activity's label and flattened component. Otherwise the config title is used and "cmp"
     * is left out. A null or empty list returns false, which stops the build chain in both rebuild
     * paths.
     */
    private boolean buildFreeformWhiteListDatabase(ArrayList<AppInfo> appInfoList) {
        if (null == appInfoList || appInfoList.size() <= 0) {
            LogUtils.logError(m_TAG, "buildFreeformWhiteListDatabase-list.size = " +
                        (null == appInfoList ? "null" : appInfoList.size()));
            return false;
        }
        LogUtils.logInfo(m_TAG, "buildFreeformWhiteListDatabase - list.size = " +
                (null == appInfoList ? "null" : appInfoList.size()));
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        ComponentName appComp = null;
        ResolveInfo resolveInfo = null;
        boolean allSuccessed = true;
        for (AppInfo appInfo : appInfoList) {
            resolveInfo = m_ResolveInfoMap.get(appInfo.pkg);
            LogUtils.logInfo(m_TAG, "buildFreeformWhiteListDatabase pkgName:"+appInfo.pkg+" rInfo:"+resolveInfo);
            // A single ContentValues is reused, so it is cleared first; otherwise "cmp" or
            // "scanner_app_ui" from an earlier entry could carry over.
            contentValues.clear();
            String pkgName = "";
            if (null == resolveInfo) {
                contentValues.put("title", appInfo.title);
                pkgName = appInfo.pkg;
            } else {
                LogUtils.logInfo(m_TAG, "buildFreeformWhiteListDatabase put rInfo to values");
                appComp = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                contentValues.put("title", resolveInfo.loadLabel(m_PackageManager).toString());
                contentValues.put("cmp", appComp.flattenToString());
                pkgName = resolveInfo.activityInfo.packageName;
            }
            contentValues.put("pkg", pkgName);
            if (null != appInfo.extraInfo && appInfo.extraInfo.length() > 0) {
                LogUtils.logInfo(m_TAG, "buildFreeformWhiteListDatabase put mScanUri to values");
                contentValues.put("scanner_app_ui", appInfo.extraInfo);
            }
            contentValues.put("type", appInfo.type);
            contentValues.put("soft_type", appInfo.softType);
            contentValues.put("enable", appInfo.enable);
            contentValues.put("freeform_enable", appInfo.extraFlag);
            // An insert failure marks the result false, but the loop continues, so the remaining
            // rows are still written.
            try {
                contentResolver.insert(AppContract.FreeformAppsContract.getFreeformAppsConfigUri(), contentValues);
            } catch (Exception ex) {
                LogUtils.logInfo(m_TAG, "Error buildFreeformWhiteListDatabase e:"+ex);
                allSuccessed = false;
            }
        }
        return allSuccessed;
    }

    /**
     * Parses a decimal int. Null, empty or non-numeric input gives defaultContent: "12" gives 12,
     * while "1a" gives the default.
     */
    private int parseIntOrDefault(String content, int defaultContent) {
        if (null == content || content.length() <= 0) {
            return defaultContent;
        }
        try {
            return Integer.parseInt(content);
        } catch (Exception e) {
            LogUtils.logError(m_TAG, "Exception e  = " + e);
        }
        return defaultContent;
    }

    /**
     * Removing before posting keeps at most one queued copy of the initialization task.
     */
    private void startConfigInit() {
        m_BackgroundHandler.removeTask(m_UpdateConfigsRunnable);
        m_BackgroundHandler.post(m_UpdateConfigsRunnable);
    }

    /**
     * Saves the inner version of the XML just applied. UpdateConfigsThread later compares incoming
     * content against it.
     */
    private void saveInnerConfigFileVersion(long version) {
        SharedPreferences preferences = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.edit().putLong("inner_config_file_version_freeform", version).commit();
        }
    }

    /**
     * Written false before the tables are deleted and true after a full build. A rebuild that dies
     * midway is therefore read as failed on the next start.
     */
    private void saveTablesSuccessful(boolean successful) {
        SharedPreferences prefs = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            prefs.edit().putBoolean("tablessuccessful", successful).commit();
        }
    }

    // set freeform switch setting
    private boolean initFreeformSwitchSetting(String data) {
        // Writes "on" when the config gave no value. The method returns false only when the
        // settings write throws, so a null value still counts as success.
        LogUtils.logInfo(m_TAG, "initFreeformSwitchSetting");
        boolean success = true;
        if (null == data) {
            LogUtils.logError(m_TAG, "initFreeformSwitchSetting-mWhiteListSwitchFreeform is null.");
        }
        try {
            Settings.System.putString(getContentResolver(), VIVO_MULTIWINDOW_SWITCH_FREEFORM, (null == data) ? "on" : data);
        } catch (Exception e) {
            LogUtils.logError(m_TAG, "initFreeformSwitchSetting-e = "  + e);
            success = false;
        }
        return success;
    }

    /**
     * Builds the same row shape as buildFreeformWhiteListDatabase, but into the IME table and
     * without "freeform_enable". An empty list returns false, and as the last builder in the chain
     * that makes the whole build unsuccessful.
     */
    private boolean initFreeformImeWhiteList(ArrayList<AppInfo> list) {
        if (null == list || list.size() <= 0) {
            LogUtils.logError(m_TAG, "VivoMultiWindowAppExceptioninitFreeformImeWhiteList - list.size = "  +
                        ((null == list) ? "null" : list.size()));
            return false;
        }
        LogUtils.logInfo(m_TAG, "initFreeformImeWhiteList - list.size = "  +
                (null == list ? "null" : list.size()));
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        ComponentName imeComp = null;
        ResolveInfo resolveInfo = null;
        boolean allSuccessed = true;
        for (AppInfo appInfo : list) {
            resolveInfo = m_ResolveInfoMap.get(appInfo.pkg);
            contentValues.clear();
            String pkgName = "";
            if (null == resolveInfo) {
                contentValues.put("title", appInfo.title);
                pkgName = appInfo.pkg;
            } else {
                imeComp = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                contentValues.put("title", resolveInfo.loadLabel(m_PackageManager).toString());
                contentValues.put("cmp", imeComp.flattenToString());
                pkgName = resolveInfo.activityInfo.packageName;
            }
            contentValues.put("pkg", pkgName);
            if (null != appInfo.extraInfo && appInfo.extraInfo.length() > 0) {
                contentValues.put("scanner_app_ui", appInfo.extraInfo);
            }
            contentValues.put("type", appInfo.type);
            contentValues.put("soft_type", appInfo.softType);
            contentValues.put("enable", appInfo.enable);
            try {
                contentResolver.insert(AppContract.FreeformAppsContract.getFreeformImesConfigUri(), contentValues);
            } catch (Exception e) {
                LogUtils.logError(m_TAG, "Exception e  = " + e);
                allSuccessed = false;
            }
        }

        return allSuccessed;
    }

    /**
     * Packs one to three dotted numeric parts into one int: the first part, then the second and
     * third zero-padded to three digits. "2.5.1" gives "2005001", so 2005001, and "3" gives
     * 3000000. Four or more parts, or any part above 999, give 0; a non-numeric part counts as 0.
     * The largest result, 999999999, fits in an int.
     */
    private int parsePhoneVersion(String version) {
        if (null == version || version.length() <= 0) {
            return 0;
        }
        String[] result = version.split("\\.");
        if (null == result) {
            return 0;
        }
        int length = result.length;
        if (length <= 0) {
            return 0;
        }
        if (length > 3) {
            return 0;
        }
        int first = parseIntOrDefault(result[0], 0);
        int second = 0;
        int third = 0;
        if (1 == length) {
            second = 0;
            third = 0;
        } else if (2 == length) {
            second = parseIntOrDefault(result[1], 0);
            third = 0;
        } else {
            second = parseIntOrDefault(result[1], 0);
            third = parseIntOrDefault(result[2], 0);
        }
        if (first > 999 || second > 999 || third > 999) {
            return 0;
        }
        String bigversion = String.format("%d%03d%03d", first, second, third);
        int finalversion =  parseIntOrDefault(bigversion, 0);
        LogUtils.logInfo(m_TAG, "parsePhoneVersion bigversion = " + bigversion + ", finallversion = "
                + finalversion);
        return finalversion;
    }

    /**
     * The package map is refreshed first because the builders take labels and components from it.
     * The local rebuild runs only when isConfigsNeedToInit returns true, and that call may also
     * mark a unified update pending.
     */
    private void initConfigs() {
        LogUtils.logInfo(m_TAG, "initConfigs");
        refreshResolveInfo();
        if (isConfigsNeedToInit()) {
            LogUtils.logInfo(m_TAG, "isNeedToInitConfigs - freeform");
            loadDefaultConfigs();
            buildConfigsTables();
        } else {
            LogUtils.logInfo(m_TAG, "Don't need to init databases.");
        }
    }

    /**
     * Saves the watched file's modification time and the known phone version. Its only caller is
     * updateConfigsTimeFromFile, after a complete file load.
     */
    private void saveConfigsUpdateTime(long timeStamp) {
        LogUtils.logInfo(m_TAG, "saveConfigsUpdateTimeFreeform time = " + timeStamp);
        SharedPreferences preferences = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            preferences.edit().putLong("updatetimefreeform", timeStamp).commit();
            if (m_PhoneVersion > 0) {
                preferences.edit().putInt("phoneversion", m_PhoneVersion).commit();
            }
        }
    }

    /**
     * Records which mode built the tables. isConfigsNeedToInit forces a rebuild when the tables
     * were built in the other mode.
     */
    private void saveUpdatedByObserver(boolean updatedbyobserver) {
        SharedPreferences prefs = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            prefs.edit().putBoolean("updatebyobserver", updatedbyobserver).commit();
        }
    }

    /**
     * Stores each name as a row with module "FreeFormEmergentActivity" in the shared constants
     * table. buildConfigsTables deletes that whole table beforehand. An empty list returns false.
     */
    private boolean buildEmergentActivityTable(ArrayList<String> activity) {
        if (null == activity || activity.size() <= 0) {
            LogUtils.logError(m_TAG, "buildConstantsTableFreeFormEmergentActivity - list.size = "  +
                        (null == activity ? "null" : activity.size()));
            return false;
        }
        LogUtils.logInfo(m_TAG, "buildConstantsTableFreeFormEmergentActivity - list.size = "  +
                (null == activity ? "null" : activity.size()));
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        boolean allSuccessed = true;
        for (String activityName : activity) {
            contentValues.clear();
            contentValues.put("module", "FreeFormEmergentActivity");
            contentValues.put("value", activityName);

            try {
                contentResolver.insert(AppContract.ConstantsContract.getConstantsConfigUri(), contentValues);
            } catch (Exception e) {
                LogUtils.logError(m_TAG, "Exception e  = " + e);
                allSuccessed = false;
            }
        }

        return allSuccessed;
    }

    /**
     * Queries the unified-config version list and returns the parsed "fileversion" of the first
     * row whose identifier matches. It returns -1 for a null identifier, a null or empty cursor,
     * no match, or any exception, including a non-numeric version.
     */
    private long getFreeformConfigVersion(String targetIdentifier) {

        if (null == targetIdentifier) {
            LogUtils.logError(m_TAG, "targetIdentifier is null , return -1!");
            return -1;
        }
        String[] selectionArgs = {"MultiWindowConfig","1","3.3"};
        Cursor cursor = null;
        String identifier;
        String fileVersion;
        long tartgetVersion = -1;

        ContentResolver cr = getContentResolver();
        try {
            Uri uri = Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configver");
            cursor = cr.query(uri, null, null, selectionArgs, null);
            if (cursor != null) {
                // moveToFirst runs before the count check. With zero rows, the loop is skipped
                // anyway.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                        fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                        if (null != identifier && identifier.equals(targetIdentifier)) {
                           tartgetVersion = Long.parseLong(fileVersion);
                           break;
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError(m_TAG, "getFreeformConfigVersion-" + e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        if (-1 == tartgetVersion) {
            LogUtils.logError(m_TAG, "can't get tartgetVersion, return -1!");
        }
        LogUtils.logInfo(m_TAG, "getFreeformConfigVersion-identifier : " + targetIdentifier
                + " fileVersion " + tartgetVersion);
        return tartgetVersion;
    }

    private void saveUpdateSuccessful(boolean updateSuccessful) {
        SharedPreferences prefs = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            prefs.edit().putBoolean("updatesuccessful", updateSuccessful).commit();
        }
    }

    /**
     * Checks whether the freeform tables and settings need to be initialized.
     * @return true if the tables have to be rebuilt.
     */
    private boolean isConfigsNeedToInit() {
        // Each of these four checks reports a missing piece of persisted state. They are combined
        // with the flags loaded by loadLastUpdateVersion below.
        boolean hasFreeFormFullScreenConfigsTable = hasContentRows(getApplicationContext(),
                AppContract.FreeformConfigContract.getFreeformConfigUri());
        boolean hasWhitelistDatabase = hasContentRows(getApplicationContext(),
                AppContract.FreeformAppsContract.getFreeformAppsConfigUri());
        boolean hasImDatabase = hasContentRows(getApplicationContext(),
                AppContract.FreeformAppsContract.getFreeformImesConfigUri());
        boolean hasInitSwitchSettingFreeform = hasSwitchSetting(VIVO_MULTIWINDOW_SWITCH_FREEFORM);
        LogUtils.logInfo(m_TAG, "isConfigsNeedToInit, hasFreeFormFullScreenConfigs = " +
                hasFreeFormFullScreenConfigsTable + ", hasWhiteListDatabaseContentFreeform = " +
                hasWhitelistDatabase + ", hasImDatabaseContentFreeform = " + hasImDatabase +
                ", hasInitSwitchSettingFreeform = " + hasInitSwitchSettingFreeform +
                ", mConfigsLastUpdatePhoneVersion = " + m_ConfigsLastUpdatePhoneVersion +
                ", mPhoneVersion = " + m_PhoneVersion + ", mConfigsUpdateFromAssets = " +
                m_ConfigsUpdateFromAssets + ", mBuildConfigsTablesSuccessful = " +
                m_BuildConfigsTablesSuccessful + ", mIsLastUpdateByFileObserver = " +
                m_IsLastUpdateByFileObserver);
        // In file-observer mode, tables must exist, must come from a full build under the same
        // phone version, and must have been built by the observer path. Otherwise a rebuild is
        // forced. If all of that holds, the normal checks below still run.
        if (m_IsFileObserverMode) {
            LogUtils.logInfo(m_TAG, "isConfigsNeedToInit-FileObserverMode.");
            if (!hasFreeFormFullScreenConfigsTable ||
                    !hasWhitelistDatabase ||
                    !hasImDatabase ||
                    !hasInitSwitchSettingFreeform ||
                    !m_BuildConfigsTablesSuccessful ||
                    m_ConfigsLastUpdatePhoneVersion != m_PhoneVersion ||
                    !m_IsLastUpdateByFileObserver) {
                LogUtils.logInfo(m_TAG, "isConfigsNeedToInit-FileObserverMode-need to initConfigs - " +
                                "mBuildConfigsTablesSuccessful = " +  m_BuildConfigsTablesSuccessful +
                                ", mConfigsLastUpdatePhoneVersion = " + m_ConfigsLastUpdatePhoneVersion +
                                ", mPhoneVersion = " + m_PhoneVersion + ", mIsLastUpdateByFileObserver = " +
                                m_IsLastUpdateByFileObserver);
                return true;
            }
        }
        boolean res = false;
        // Missing state, asset-built tables or observer-built tables lead to a look at the
        // unified-config version. With none of these, the method returns false without querying
        // the provider.
        if (!hasFreeFormFullScreenConfigsTable ||
                !hasWhitelistDatabase ||
                !hasImDatabase ||
                !hasInitSwitchSettingFreeform ||
                m_ConfigsLastUpdatePhoneVersion != m_PhoneVersion ||
                m_ConfigsUpdateFromAssets ||
                !m_BuildConfigsTablesSuccessful ||
                m_IsLastUpdateByFileObserver) {
            // check unified-config file version.
            long getConfigVersionFreeform = getFreeformConfigVersion("multiwindow_configs");
            // A positive provider version combined with any difference marks a unified update
            // pending. Example: tables intact and asset-built, provider version 5 against saved 3.
            // m_ConfigsUpdate becomes true while res stays false, so the unified update replaces
            // the tables instead of a local rebuild.
            if (getConfigVersionFreeform > 0 &&
                        (getConfigVersionFreeform != m_ConfigsLastUpdateVersion ||
                        m_ConfigsLastUpdatePhoneVersion != m_PhoneVersion ||
                        m_ConfigsUpdateFromAssets || m_IsLastUpdateByFileObserver)) {
                LogUtils.logInfo(m_TAG, "Need to update freeform configs from unified config,  " +
                            "getConfigVersion = " + getConfigVersionFreeform +
                            ", mConfigsLastUpdateVersionFreeform = " + m_ConfigsLastUpdateVersion +
                            ", mConfigsLastUpdatePhoneVersion = " + m_ConfigsLastUpdatePhoneVersion +
                            ", mPhoneVersion = " + m_PhoneVersion + ", mConfigsUpdateFromAssets = " + m_ConfigsUpdateFromAssets +
                            ", mIsLastUpdateByFileObserver = " + m_IsLastUpdateByFileObserver);

                m_ConfigsUpdate = true;
            }

            // A local rebuild happens only for a failed build, an empty table, a changed phone
            // version or observer-built tables. Asset-built tables or a missing switch setting
            // alone do not trigger one here.
            if (!m_BuildConfigsTablesSuccessful || !hasFreeFormFullScreenConfigsTable ||
                    !hasWhitelistDatabase || !hasImDatabase || m_ConfigsLastUpdatePhoneVersion != m_PhoneVersion ||
                    m_IsLastUpdateByFileObserver) {
                res = true;
            } else {
                LogUtils.logInfo(m_TAG, "isConfigsNeedToInit-Don't need to init database.");
                return res;
            }
        }
        LogUtils.logInfo(m_TAG, "isConfigsNeedToInit-res = " + res);
        return res;
    }

    /**
     * Writes one row per full-screen entry, always under the entry's pkg. The title comes from the
     * first keyword that names an installed launcher package, else from the config title. For
     * example, keywords {x, y} with only y installed take y's label.
     */
    private boolean buildFreeFormConfigsTable(ArrayList<AppInfo> appInfoList) {
        if (null == appInfoList || appInfoList.size() <= 0) {
            LogUtils.logError(m_TAG, "buildFreeFormConfigsTable - list.size = " +
                        ((null == appInfoList) ? "null" : appInfoList.size()));
            return false;
        }
        LogUtils.logInfo(m_TAG, "buildFreeFormConfigsTable - list.size = " +
                (null == appInfoList ? "null" : appInfoList.size()));
        boolean result = true;
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        ResolveInfo resolveInfo = null;

        for (AppInfo appInfo : appInfoList) {
            resolveInfo = null;
            for (int i = 0; i < appInfo.keywords.length; i++) {
                resolveInfo = m_ResolveInfoMap.get(appInfo.keywords[i]);
                if (null != resolveInfo) {
                    break;
                }
            }

            values.put("title", (resolveInfo == null ? appInfo.title : resolveInfo.loadLabel(
                                   m_PackageManager).toString()));
            values.put("pkg", appInfo.pkg);

            try {
                contentResolver.insert(AppContract.FreeformConfigContract.getFreeformConfigUri(), values);
            } catch (Exception e) {
                LogUtils.logError(m_TAG, "Exception e  = " + e);
                result = false;
            }
        }

        return result;

    }

    /**
     * Returns the file's modification time, or 0 for an empty path or a missing file.
     * updateConfigsTimeFromFile skips a 0.
     */
    private long getFileLastModified(String filePath) {
        if (null == filePath || filePath.length() <= 0) {
            return 0;
        }
        File file = new File(filePath);
        if (!file.exists())  {
            return 0;
        } else {
            return file.lastModified();
        }
    }

    /**
     * Rebuilds every table from the current fields. If any source is null, defaults are reloaded
     * first. If that reload still leaves a list null or empty, the matching builder returns false
     * and the build is unsuccessful.
     */
    private void  buildConfigsTables() {
        LogUtils.logInfo(m_TAG, "buildConfigsTables.");
        if (null == m_FreeFormFullScreenApp ||
                null == m_FreeFormEmergentActivity ||
                null == m_WhiteListFreeform ||
                null == m_WhiteListSwitchFreeform ||
                null == m_ImeListFreeform) {
            LogUtils.logError(m_TAG, "buildConfigsTables-mWhiteListFreeform = " +
                        m_WhiteListFreeform + ", mWhiteListSwitchFreeform = " +
                        m_WhiteListSwitchFreeform + ", mImeListFreeform = " +
                        m_ImeListFreeform + ", mFreeFormFullScreenApp = " +
                        m_FreeFormFullScreenApp + ", mFreeFormEmergentActivity = " +
                        m_FreeFormEmergentActivity + ", try to load again.");
            loadDefaultConfigs();
        }
        m_NeedNotifyModules = true;

        // Persisting false before deleting means that a crash between here and the end reads as a
        // failed build on the next start.
        saveTablesSuccessful(false);

        deleteUri(AppContract.FreeformConfigContract.getFreeformConfigUri());
        deleteUri(AppContract.FreeformAppsContract.getFreeformAppsConfigUri());
        deleteUri(AppContract.FreeformAppsContract.getFreeformImesConfigUri());
        deleteUri(AppContract.ConstantsContract.getConstantsConfigUri());

        // The builders run in this order and stop at the first false. For example, an empty
        // emergent-activity list leaves the whitelist and IME tables empty and the switch setting
        // unwritten.
        boolean buildSuccessful = buildFreeFormConfigsTable(m_FreeFormFullScreenApp) &&
                                  buildEmergentActivityTable(m_FreeFormEmergentActivity) &&
                                  buildFreeformWhiteListDatabase(m_WhiteListFreeform) &&
                                  initFreeformSwitchSetting(m_WhiteListSwitchFreeform) &&
                                  initFreeformImeWhiteList(m_ImeListFreeform);
        // The broadcast and the module notification are armed even when the build failed. Only the
        // persisted flags below depend on success.
        m_NeedSendLoadBroadcast = true;

        closeDatabase();
        // A full build persists that the tables are locally built and which mode built them, saves
        // the phone version, posts a ResetEvent and saves the inner version.
        if (buildSuccessful) {
            saveUpdateAssetsFlag(true);
            if (m_IsFileObserverMode) {
                saveUpdatedByObserver(true);
            } else {
                saveUpdatedByObserver(false);
            }
            saveTablesSuccessful(true);
            saveLastUpdatePhoneVersion();
            EventBus.getDefault().post(new ResetEvent());
            saveInnerConfigFileVersion(m_Inner_config_file_version_freeform);
        }
    }

    /**
     * Closes the app-config provider's database through the application object after each rebuild.
     */
    private void closeDatabase() {
        SmartMultiWindowLauncher smartMultiWindowLauncher = (SmartMultiWindowLauncher) getApplicationContext();
        if (null != smartMultiWindowLauncher) {
            AppConfigProvider appConfigProvider = smartMultiWindowLauncher.getAppConfigProvider();
            if (null != appConfigProvider) {
                LogUtils.logInfo(m_TAG, "Close DB");
                appConfigProvider.closeDatabase();
            }
        }
    }

    /**
     * Reads the model and version from system properties. Once a phone version is set, the method
     * returns at once, so it runs its reads only until a value is stored.
     */
    private void loadPhoneParams() {
        if (m_PhoneVersion > 0) {
            return;
        }

        String model = SystemProperties.get("ro.vivo.product.model", "unknown");
        String version = SystemProperties.get("ro.vivo.product.version", "unknown");
        int androidVersion = SystemProperties.getInt("ro.build.version.release", 0);

        if ("unknown".equalsIgnoreCase(model)) {
            model = SystemProperties.get("ro.product.model.bbk", "unknown");
        }

        // Non-user builds, and user builds whose version contains "user", keep 999999999. That is
        // the largest value parsePhoneVersion can produce.
        int phoneVersion = 999999999;
        if (Build.TYPE.equals("user") && !version.contains("user")) {
            // On an empty version, no field is set, so a later call reads the properties again.
            if (null == version || version.length() <= 0) {
                LogUtils.logWarn(m_TAG, "getPhoneParam error version = " + version);
                return;
            }
            phoneVersion = parseVersion(version, 0);
        }

        m_PhoneVersion = phoneVersion;
        m_DeviceModel = model;
        m_AndroidVersion = androidVersion;
        LogUtils.logInfo(m_TAG, "getPhoneParams model = " + m_DeviceModel + ", version = " + m_PhoneVersion
                + ", AndroidVersion = " + m_AndroidVersion + ", model = " + model + ", version = " + version);
    }

    /**
     * Synchronized because UpdateConfigsThread and TaskLoader tasks both call it. The launcher
     * query is redone and the existing map is refilled in place.
     */
    private synchronized void refreshResolveInfo() {
        if (null != m_ResolveInfos) {
            m_ResolveInfos.clear();
            m_ResolveInfos = null;
        }
        queryLauncherActivities();
        if (m_ResolveInfoMap != null) {
            m_ResolveInfoMap.clear();
        }
        buildResolveInfoMap();
    }

    private void queryLauncherActivities() {
        if (null == m_PackageManager) {
            return;
        }
        // Both direct-boot flags are passed, so apps are matched whether or not they are
        // direct-boot aware.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        m_ResolveInfos = m_PackageManager.queryIntentActivities(mainIntent,
                PackageManager.MATCH_DIRECT_BOOT_AWARE |  PackageManager.MATCH_DIRECT_BOOT_UNAWARE);
    }

    /**
     * Keyed by package name. When a package has several launcher activities, the last one returned
     * wins. Entries without activityInfo are skipped.
     */
    private void buildResolveInfoMap() {
        if (null != m_ResolveInfos) {
            if (null == m_ResolveInfoMap) {
                m_ResolveInfoMap = new HashMap<String, ResolveInfo>();
            }
            for (ResolveInfo rInfo : m_ResolveInfos) {
                if (null == rInfo.activityInfo) {
                    continue;
                }
                m_ResolveInfoMap.put(rInfo.activityInfo.packageName, rInfo);
            }
        }
    }

    /**
     * Reloads the persisted state: flags shared by both modes first, then mode-specific values. In
     * file-observer mode the unified-version fields and m_UpdateSuccessful keep their current
     * values.
     */
    private void loadLastUpdateVersion() {
        LogUtils.logInfo(m_TAG, "getLastUpdateVersion createDeviceProtectedStorageContext");
        Context context = getApplicationContext().createDeviceProtectedStorageContext();

        SharedPreferences preferences = context.
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            m_ConfigsUpdateFromAssets = preferences.getBoolean("updateassets", false);
            m_BuildConfigsTablesSuccessful = preferences.getBoolean("tablessuccessful", false);
            m_IsLastUpdateByFileObserver = preferences.getBoolean("updatebyobserver", false);
            m_LastUpdate_Inner_config_file_version_freeform =
            preferences.getLong("inner_config_file_version_freeform", 0);

            if (m_IsFileObserverMode) {
                m_ConfigsLastUpdateTime = preferences.getLong("updatetime", 0);
                m_PhoneVersionFileObserver = preferences.getInt("phoneversion_fileobserver", 0);
                LogUtils.logInfo(m_TAG, "getLastUpdateTime mConfigsLastUpdateTime = "
                        + m_ConfigsLastUpdateTime + ", mConfigsLastUpdatePhoneVersionXML = "
                        + m_PhoneVersionFileObserver  +
                        ", mConfigsUpdateFromAssets = " + m_ConfigsUpdateFromAssets +
                        ", mBuildConfigsTablesSuccessful = " + m_BuildConfigsTablesSuccessful +
                        ", mLastUpdate_Inner_config_file_version_freeform = " +
                        m_LastUpdate_Inner_config_file_version_freeform);
                return;
            } else {
                m_ConfigsLastUpdateVersion = preferences.getLong("fileversionfreeform", 0);
                m_ConfigsLastUpdatePhoneVersion = preferences.getInt("phoneversion", 0);
                m_UpdateSuccessful = preferences.getBoolean("updatesuccessful", true);
            }

        }

        LogUtils.logInfo(m_TAG, "getLastUpdateVersion mConfigsLastUpdateVersionFreeform = "
                    + m_ConfigsLastUpdateVersion + ", mConfigsLastUpdatePhoneVersion = " +
                    m_ConfigsLastUpdatePhoneVersion  + ", mConfigsUpdateFromAssets = " +
                    m_ConfigsUpdateFromAssets + ", mBuildConfigsTablesSuccessful = " +
                    m_BuildConfigsTablesSuccessful + ", mIsLastUpdateByFileObserver = " +
                    m_IsLastUpdateByFileObserver +
                    ", mLastUpdate_Inner_config_file_version_freeform = " +
                    m_LastUpdate_Inner_config_file_version_freeform);
    }

    /**
     * Chooses the config source. In file-observer mode the watched file is read, and the assets
     * are used instead if any list is missing or empty. The assets parser gets the device model
     * and phone version. A parse exception is logged and leaves whatever was assigned before it.
     */
    private void loadDefaultConfigs() {
        if (m_IsFileObserverMode) {
            loadXmlConfigs();
            if (m_FreeFormFullScreenApp == null || m_FreeFormFullScreenApp.size() <= 0
                    || m_FreeFormEmergentActivity == null || m_FreeFormEmergentActivity.size() <= 0
                    || m_WhiteListFreeform == null || m_WhiteListFreeform.size() <= 0
                    || m_WhiteListSwitchFreeform == null || m_ImeListFreeform == null
                    || m_ImeListFreeform.size() <= 0) {
                // read error, fall back to the assets
            } else {
                // Only a complete file load records the file time, and it returns before the
                // assets are touched.
                updateConfigsTimeFromFile();
                LogUtils.logInfo(m_TAG, "loadDefaultConfigs-mFreeFormFullScreenApp.size = " +
                        (null == m_FreeFormFullScreenApp ? "null" : m_FreeFormFullScreenApp.size()) +
                        ", mFreeFormEmergentActivity.size = " + (null == m_FreeFormEmergentActivity ?
                        "null" : m_FreeFormEmergentActivity.size()) +
                        ", mWhiteListFreeform.size = " + (null == m_WhiteListFreeform
                        ? "null" : m_WhiteListFreeform.size()) +
                        ", mImeListFreeform.size = " + (null == m_ImeListFreeform ? "null" : m_ImeListFreeform.size()) +
                        ", mWhiteListSwitchFreeform = " + m_WhiteListSwitchFreeform);
                return;
            }
        }
        WhiteListFreeformParser parser = null;
        try {
            parser = new WhiteListFreeformParser(this);
            parser.setAssetsName("multiwindow_configs.xml");
            parser.setNameAndMode(m_DeviceModel, m_PhoneVersion);
            parser.parseFromAssets();
            m_WhiteListFreeform = parser.getFirstList();
            m_WhiteListSwitchFreeform = parser.getStringValue();
            m_ImeListFreeform = parser.getSecondList();
            m_FreeFormFullScreenApp = parser.getThirdList();
            // Only the assets path sets the inner version. loadXmlConfigs leaves the previous
            // value in place.
            m_Inner_config_file_version_freeform = parser.getLongValue();
            m_FreeFormEmergentActivity = parser.getFreeformMap();

            LogUtils.logInfo(m_TAG, "load assets freeform");
            buildListsFromParseResult();

            LogUtils.logInfo(m_TAG, "loadDefaultConfigs whitelist of Freeform Assests size= " +
                        (null == m_WhiteListFreeform ? "null" : m_WhiteListFreeform.size()) +
                        ", mWhiteListSwitchFreeform = " + m_WhiteListSwitchFreeform +
                        ", mImeList.size = " + (null == m_ImeListFreeform
                        ? "null" : m_ImeListFreeform.size()) + ", mFreeFormFullScreenApp.size = "
                        + (null == m_FreeFormFullScreenApp
                        ? "null" : m_FreeFormFullScreenApp.size()) +
                        ", mInner_config_file_version_freeform = " +
                        m_Inner_config_file_version_freeform +
                        ", mFreeFormEmergentActivity.size = " +
                        (null == m_FreeFormEmergentActivity
                        ? "null" : m_FreeFormEmergentActivity.size()));
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable(m_TAG, "loadDefaultConfigs e = " + e, e);
        }
    }

    /**
     * Reuses or creates the four derived lists and empties them, so each parse replaces their
     * contents instead of appending to them.
     */
    private void clearPackageLists() {
        if (null == m_FreeFormFullScreenAppPkgList) {
            m_FreeFormFullScreenAppPkgList = new ArrayList<String>();
        }
        m_FreeFormFullScreenAppPkgList.clear();

        if (null == m_FreeFormEnabledAPPList) {
            m_FreeFormEnabledAPPList = new ArrayList<String>();
        }
        m_FreeFormEnabledAPPList.clear();

        if (null == m_ForceFullScreenActivitiesListFreeform) {
            m_ForceFullScreenActivitiesListFreeform = new ArrayList<String>();
        }
        m_ForceFullScreenActivitiesListFreeform.clear();

        if (null == m_ImePkgListFreeform) {
            m_ImePkgListFreeform = new ArrayList<String>();
        }
        m_ImePkgListFreeform.clear();
    }

    /**
     * Flattens the parsed entries: packages whose extraFlag is 1, forced full-screen activity
     * names from extraInfo, IME packages, and every keyword of each full-screen app. Null entries
     * are skipped with a log line.
     */
    private void buildListsFromParseResult() {
        clearPackageLists();

        if (null != m_WhiteListFreeform) {
            for (AppInfo appInfo : m_WhiteListFreeform) {
                if (null == appInfo) {
                    LogUtils.logError(m_TAG, "getListsFromParseResult - mWhiteListFreeform.item is null, continue.");
                    continue;
                }
                //add freeformEnabled APP list.
                if (1 == appInfo.extraFlag && null != appInfo.pkg) {
                    m_FreeFormEnabledAPPList.add(appInfo.pkg);
                }

                // add forceFullScreen Activity.
                if (null != appInfo.extraInfo && appInfo.extraInfo.length() > 0) {
                    // extraInfo may join several activity names with "#": "a.B#a.C" adds "a.B" and
                    // "a.C". Without a "#", the whole string is added as one name.
                    if (appInfo.extraInfo.contains("#")) {
                        String[] activitynames = appInfo.extraInfo.split("#");
                        for (String item : activitynames) {
                            if (activitynames.length > 0) {
                                m_ForceFullScreenActivitiesListFreeform.add(item);
                            }
                        }
                    } else {
                        m_ForceFullScreenActivitiesListFreeform.add(appInfo.extraInfo);
                    }
                }
            }
        }
        if (null != m_ImeListFreeform) {
            for (AppInfo appInfo : m_ImeListFreeform) {
                if (null == appInfo) {
                    LogUtils.logError(m_TAG, "getListsFromParseResult - mImeListFreeform.item is null, continue.");
                    continue;
                }
                // add ime list.
                if (null != appInfo.pkg) {
                    m_ImePkgListFreeform.add(appInfo.pkg);
                }

            }
        }

        //add mFreeFormFullScreenApp list.
        if (null != m_FreeFormFullScreenApp) {
            for (AppInfo appInfo : m_FreeFormFullScreenApp) {
                if (null == appInfo) {
                    LogUtils.logError(m_TAG, "getListsFromParseResult - mFreeFormFullScreenApp.item is null, continue.");
                    continue;
                }
                if (null != appInfo.keywords && appInfo.keywords.length > 0) {
                    for (int i = 0; i < appInfo.keywords.length; i++) {
                        m_FreeFormFullScreenAppPkgList.add(appInfo.keywords[i]);
                    }
                }
            }
        }
        LogUtils.logInfo(m_TAG, "getListsFromParseResult-mForceFullScreenActivitiesListFreeform.size = " +
                    m_ForceFullScreenActivitiesListFreeform.size() +
                    ", mImePkgListFreeform.size = " + m_ImePkgListFreeform.size() +
                    ", mFreeFormFullScreenAppPkgList.size = " +
                    m_FreeFormFullScreenAppPkgList.size());
    }

    /**
     * Runs on the handler. While a pass runs, it re-posts itself after 100 ms. With nothing
     * pending, it ends the chain. Otherwise it starts one UpdateConfigsThread.
     */
    private void processUpdateEventList() {
        LogUtils.logInfo(m_TAG,"processUpdateEventList mConfigsUpdate = " + m_ConfigsUpdate +
                ", mProcessUpdate = " + m_ProcessUpdate);
        if (m_ProcessUpdate) {
            m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE);
            sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE, 100);
            return;
        }

        if (!m_ConfigsUpdate) {
            sendDelayedMessage(m_MessageHandler, MSG_SAVE_UNIFIED_CONFIG_VERSION, 100);
            return;
        }

        // The pending flag is cleared before the thread starts. A request that arrives during the
        // pass sets it again and causes one more pass.
        m_ProcessUpdate = true;
        UpdateConfigsThread updateConfigs = new UpdateConfigsThread();
        m_ConfigsUpdate = false;
        updateConfigs.start();
    }

    /**
     * Worker for a unified-config update. It reads the config blob from the provider, parses it
     * into the t* fields, and applies them only when they are complete and not older than the last
     * applied inner version. Control returns to the handler through MSG_PROCESS_ISREADY_UPDATE.
     */
    private class UpdateConfigsThread extends Thread {
        // If the value was received from Unified-Config Module.
        private byte[] mWhitelistFileContent = null;
        private long mFileVersion = -1;
        private ArrayList<AppInfo> tWhitelistFreeform = null;
        private String tWhiteListSwitchFreeform = null;
        private ArrayList<AppInfo> tImeListFreeform = null;
        private long tInnerConfigFileVersionFreeform = 0;
        private ArrayList<AppInfo> tFreeFormFullScreenApp = null;
        private ArrayList<String> tFreeFormEmergentActivity = null;
        private ArrayList<String> tForceFullScreenActivitiesListFreeform = null;

        public UpdateConfigsThread() {

        }

        @Override
        public void run() {
            super.run();
            // The package map is refreshed here because this thread's builders resolve labels and
            // components from it.
            refreshResolveInfo();
            queryUpdateConfigs();
        }

        /**
         * A null cursor or any exception marks a retry and persists the failure. That includes a
         * non-numeric version thrown from readConfigRow. Parsing, applying and re-posting the
         * check happen in every case. With zero rows nothing is read, and parseConfigsContent then
         * marks the retry.
         */
        private void queryUpdateConfigs() {
            ContentResolver cr = getContentResolver();
            Cursor cursor = null;
            String[] selectionArgs = {"MultiWindowConfig","1","3.3"};
            try {
                Uri uri = Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configs");
                cursor = cr.query(uri, null, null, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        readConfigRow(cursor);
                    }
                } else {
                    LogUtils.logError(m_TAG, "freeform updateConfigsAndDatabases-cursor is NULL , isNeedToReUpdate!");
                    m_IsNeedToReUpdate = true;
                    saveUpdateSuccessful(false);
                }
            } catch (Exception e) {
                LogUtils.logError(m_TAG, "freeform updateConfigsAndDatabases-e : " + e);
                LogUtils.logError(m_TAG, "freeform updateConfigsAndDatabases-delay to get config again.");
                m_IsNeedToReUpdate = true;
                saveUpdateSuccessful(false);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            parseConfigsContent();
            updateConfigDatabase();
            // Clearing this before the check is posted lets the check move on to
            // MSG_SAVE_UNIFIED_CONFIG_VERSION instead of waiting again.
            m_ProcessUpdate = false;
            m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE);
            sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE, 100);
        }

        /**
         * Takes the first row whose identifier is "multiwindow_configs" and keeps its blob and
         * version. Rows for other identifiers are skipped. With no match, both stay at their
         * initial values.
         */
        private void readConfigRow(Cursor cursor) {
            String targetID = null;
            String fileVersion = null;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                targetID = cursor.getString(cursor.getColumnIndex("identifier"));
                if (null != targetID && "multiwindow_configs".equals(targetID)) {
                    fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                    mWhitelistFileContent = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                    LogUtils.logInfo(m_TAG, "Freeform targetID : multiwindow_configs, fileContent.length = "
                            + (null == mWhitelistFileContent ? 0 : mWhitelistFileContent.length) + " , fileVersion = "
                            + fileVersion);
                    if (null != fileVersion) {
                        mFileVersion = Long.parseLong(fileVersion);
                    }
                    break;
                }
                cursor.moveToNext();
            }
        }

        /**
         * Parses the blob with the same device model and phone version used for assets. A parse
         * exception is only logged; the t* fields it did not reach stay null, so
         * updateConfigDatabase asks for a retry.
         */
        private void parseConfigsContent() {
            if (null == mWhitelistFileContent) {
                LogUtils.logError(m_TAG, "parseConfigsContent-whitelistFileContent is NULL!");
                m_IsNeedToReUpdate = true;
                saveUpdateSuccessful(false);
                return;
            }
            try {
                WhiteListFreeformParser parser = new WhiteListFreeformParser(InitFreeFormService.this);
                LogUtils.logInfo(m_TAG, "freeform loadUpdateConfigs filecontent.length = " + mWhitelistFileContent.length);
                parser.setXmlBytes(mWhitelistFileContent);
                parser.setNameAndMode(m_DeviceModel, m_PhoneVersion);
                parser.parseConfig();
                LogUtils.logInfo(m_TAG, "load server freeform");
                tWhitelistFreeform = parser.getFirstList();
                tWhiteListSwitchFreeform = parser.getStringValue();
                tImeListFreeform = parser.getSecondList();
                tFreeFormFullScreenApp = parser.getThirdList();
                tInnerConfigFileVersionFreeform = parser.getLongValue();
                tFreeFormEmergentActivity = parser.getFreeformMap();
                LogUtils.logInfo(m_TAG,  "Freeform parseConfigsContent tWhitelistFreeform size= " +
                            (null == tWhitelistFreeform
                            ? "null" : tWhitelistFreeform.size()) + ", tWhiteListSwitchFreeform = " +
                            tWhiteListSwitchFreeform + ", tImeListFreeform.size = " +
                            (null == tImeListFreeform
                            ? "null" : tImeListFreeform.size()) + ", tFreeFormFullScreenApp.size = " +
                            (null == tFreeFormFullScreenApp
                            ? "null" : tFreeFormFullScreenApp.size()) + ", tInnerConfigFileVersionFreeform = "
                            + tInnerConfigFileVersionFreeform + ", tFreeFormEmergentActivity.size = "
                            + (null == tFreeFormEmergentActivity
                            ? "null" : tFreeFormEmergentActivity.size()));
            } catch (Exception e) {
                LogUtils.logError(m_TAG, "Exception e  = " + e);
            }
        }

        private void updateConfigDatabase() {
            // Only update when the inner config file version is not older than the last applied one.
            if (tInnerConfigFileVersionFreeform < m_LastUpdate_Inner_config_file_version_freeform) {
                // Example: last applied 20, incoming 18 is skipped, while equal versions go ahead.
                // The skip sets no retry flag, so the pass ends normally.
                LogUtils.logInfo(m_TAG, "updateConfigDatabase-tInnerConfigFileVersionFreeform = " +
                            tInnerConfigFileVersionFreeform + ", mLastUpdate_Inner_config_file_version_freeform = " +
                            m_LastUpdate_Inner_config_file_version_freeform +
                            ", Don't need to update, return.");
                return;
            }

            // Any missing part aborts the update and marks a retry. The current tables and fields
            // are left as they were.
            if (null == tWhitelistFreeform || null == tWhiteListSwitchFreeform || null == tImeListFreeform
                    || null == tFreeFormFullScreenApp || null == tFreeFormEmergentActivity) {
                LogUtils.logError(m_TAG, "VivoMultiWindowAppException -freeform-updateConfigDatabase-tWhitelistFreeform = "
                            + tWhitelistFreeform +
                            ", tWhiteListSwitchFreeform = " + tWhiteListSwitchFreeform +
                            ", tImeListFreeform = " + tImeListFreeform + ", tFreeFormFullScreenApp = " +
                            tFreeFormFullScreenApp + ", tInnerConfigFileVersionFreeform = " +
                            tInnerConfigFileVersionFreeform  + ", tFreeFormEmergentActivity = " +
                            tFreeFormEmergentActivity + ", try to load again.");
                m_IsNeedToReUpdate = true;
                saveUpdateSuccessful(false);
                return;
            }
            // The unified content is adopted into the service fields, so notifyOtherModules and
            // any later local rebuild use it.
            m_WhiteListFreeform = tWhitelistFreeform;
            m_WhiteListSwitchFreeform = tWhiteListSwitchFreeform;
            m_ImeListFreeform = tImeListFreeform;
            m_FreeFormFullScreenApp = tFreeFormFullScreenApp;
            m_Inner_config_file_version_freeform = tInnerConfigFileVersionFreeform;
            m_FreeFormEmergentActivity = tFreeFormEmergentActivity;
            m_NeedNotifyModules = true;
            buildListsFromParseResult();

            // Uses the same order as buildConfigsTables: flag false, delete all four tables, then
            // the short-circuit builder chain.
            saveTablesSuccessful(false);

            deleteUri(AppContract.FreeformConfigContract.getFreeformConfigUri());
            deleteUri(AppContract.FreeformAppsContract.getFreeformAppsConfigUri());
            deleteUri(AppContract.FreeformAppsContract.getFreeformImesConfigUri());
            deleteUri(AppContract.ConstantsContract.getConstantsConfigUri());

            boolean buildSuccessful = buildFreeFormConfigsTable(tFreeFormFullScreenApp) &&
            buildEmergentActivityTable(tFreeFormEmergentActivity) &&
            buildFreeformWhiteListDatabase(tWhitelistFreeform) &&
            initFreeformSwitchSetting(tWhiteListSwitchFreeform) &&
            initFreeformImeWhiteList(tImeListFreeform);

            closeDatabase();
            m_NeedSendLoadBroadcast = true;
            // The forced full-screen activity list that buildListsFromParseResult just derived is
            // replaced with the one from SmartMultWindowUtils before modules are notified.
            tForceFullScreenActivitiesListFreeform = SmartMultWindowUtils.getFreeformForceFullScreenActivities(getApplicationContext());

            m_ForceFullScreenActivitiesListFreeform = tForceFullScreenActivitiesListFreeform;

            // On success, the unified file version is saved, which also clears the locally-built
            // flag. The inner version is saved as well. A failed build writes none of these.
            if (buildSuccessful) {
                saveFreeformConfigsUpdateVersion(mFileVersion);
                saveTablesSuccessful(true);
                saveUpdateSuccessful(true);
                EventBus.getDefault().post(new ResetEvent());
                saveInnerConfigFileVersion(tInnerConfigFileVersionFreeform);
            }
        }
    }

    /**
     * Parses the file at AppConfig.configPath with the device model and phone version. Unlike the
     * assets path, it leaves the inner version unchanged. Exceptions are logged and leave earlier
     * values.
     */
    private void loadXmlConfigs() {
        WhiteListFreeformParser parser = null;
        try {
            parser = new WhiteListFreeformParser(getApplicationContext());
            parser.setFilePath(AppConfig.configPath);
            parser.setNameAndMode(m_DeviceModel, m_PhoneVersion);
            parser.parseConfig();
            LogUtils.logInfo(m_TAG, "load file freeform");
            m_WhiteListFreeform = parser.getFirstList();
            m_WhiteListSwitchFreeform = parser.getStringValue();
            m_ImeListFreeform = parser.getSecondList();
            m_FreeFormFullScreenApp = parser.getThirdList();
            m_FreeFormEmergentActivity = parser.getFreeformMap();
            buildListsFromParseResult();
            LogUtils.logInfo(m_TAG, "loadXmlConfigs whitelist freeform size= " +
             (null == m_WhiteListFreeform ? "null" : m_WhiteListFreeform.size())
                + ", mWhiteListSwitchFreeform = " + m_WhiteListSwitchFreeform +
                ", mImeListFreeform.size = " + (null == m_ImeListFreeform
                ? "null" : m_ImeListFreeform.size()) + ", mFreeFormFullScreenApp.size = " +
                (null == m_FreeFormFullScreenApp
                ? "null" : m_FreeFormFullScreenApp.size()) +
                ", mFreeFormEmergentActivity.size = " + (null == m_FreeFormEmergentActivity
                ? "null" : m_FreeFormEmergentActivity.size()));
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable(m_TAG, "loadXmlConfigs e = " + e, e);
        }
    }

    /**
     * When modules need notice, five derived lists go into MultiWindowConfig under the numeric
     * keys below, and its whole map is sent through SystemServicesProxy.updateFreeformConfig.
     * Failures there are only logged. The load broadcast follows if a rebuild armed it.
     */
    private void notifyOtherModules() {
        if (m_NeedNotifyModules) {
            com.android.systemui.recents.config.SystemServicesProxy systemServicesProxy =
                    com.android.systemui.recents.config.SystemServicesProxy.getInstance(getApplicationContext());
            m_MultiWindowConfig.setConfigList(14, m_ForceFullScreenActivitiesListFreeform);
            m_MultiWindowConfig.setConfigList(15, m_ImePkgListFreeform);
            m_MultiWindowConfig.setConfigList(11, m_FreeFormEnabledAPPList);
            m_MultiWindowConfig.setConfigList(10, m_FreeFormFullScreenAppPkgList);
            m_MultiWindowConfig.setConfigList(12, m_FreeFormEmergentActivity);

            LogUtils.logInfo(m_TAG, "notifyOtherModules mForceFullScreenActivitiesListFreeform.size = " +
                (null == m_ForceFullScreenActivitiesListFreeform ? "null" : m_ForceFullScreenActivitiesListFreeform.size())
                + ", mImePkgListFreeform.size = " + (null == m_ImePkgListFreeform ? "null" : m_ImePkgListFreeform.size())
                + ", mFreeFormFullScreenApp.size = " + (null == m_FreeFormFullScreenApp ? "null" : m_FreeFormFullScreenApp.size())
                + ", mFreeFormEnabledAPPList.size = " + (null == m_FreeFormEnabledAPPList ? "null" : m_FreeFormEnabledAPPList.size())
                + ", mFreeFormFullScreenAppPkgList.size = " + (null == m_FreeFormFullScreenAppPkgList ? "null" : m_FreeFormFullScreenAppPkgList.size())
                + ", mFreeFormEmergentActivity.size = " + (null == m_FreeFormEmergentActivity ? "null" : m_FreeFormEmergentActivity.size()));
            try {
                systemServicesProxy.updateFreeformConfig(m_MultiWindowConfig.getConfigMap());
            } catch (Exception e) {
                LogUtils.logError(m_TAG, "notifyOtherModules - e = " + e);
            }
        }

        if (m_NeedSendLoadBroadcast) {
            // Cleared before sending, so the broadcast is not repeated even when sending throws.
            m_NeedSendLoadBroadcast = false;
            final Intent intent = new Intent();
            intent.setAction(ACTION_LOAD_WHITELIST_TO_DATABASE);
            try {
                LogUtils.logDebug(m_TAG, "send ACTION_LOAD_WHITELIST_TO_DATABASE");
                sendBroadcast(intent);
            } catch (Exception e) {
                LogUtils.logError(m_TAG, "Exception e  = " + e);
            }
        }
    }

    /**
     * Called after a failed unified update. The counter counts attempts for the life of this
     * service instance. Calls one to five each schedule a new pass 20 seconds later; the sixth
     * persists the failure and returns, so the chain stops without stopSelf.
     */
    private void reUpdateConfigs() {
        m_ReUpdateCounter ++;
        LogUtils.logInfo(m_TAG, "reUpdateConfigs-isNeedToReUpdate = " + m_IsNeedToReUpdate +
                    ", reUpdateCounter = " + m_ReUpdateCounter);
        // Cleared first so that a retry which succeeds ends with stopSelf.
        m_IsNeedToReUpdate = false;
        if (m_ReUpdateCounter >= MAX_RE_UPDATE_TIMES) {
            LogUtils.logError(m_TAG, "MAX_RE_UPDATE_TIMES , stop re-trying!");
            saveUpdateSuccessful(false);
            return;
        }
        m_ConfigsUpdate = true;
        m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE);
        sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE, 20 * 1000);
    }

    /**
     * File-observer counterpart of processUpdateEventList. The waiting and finishing rules are the
     * same, but the pass runs as m_LoadConfigsTask on the TaskLoader.
     */
    private void processUpdateEventListXML() {
        LogUtils.logInfo(m_TAG,"processUpdateEventListXML mConfigsUpdate = " + m_ConfigsUpdate
                + ", mProcessUpdate = " + m_ProcessUpdate);
        if (m_ProcessUpdate) {
            m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE_XML);
            sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE_XML, 100);
            return;
        }

        if (!m_ConfigsUpdate) {
            sendDelayedMessage(m_MessageHandler, MSG_SAVE_UNIFIED_CONFIG_VERSION, 100);
            return;
        }

        m_ProcessUpdate = true;
        startXmlConfigLoad();
        m_ConfigsUpdate = false;
    }

    /**
     * Removing before posting keeps at most one file-load task queued.
     */
    private void startXmlConfigLoad() {
        m_BackgroundHandler.removeTask(m_LoadConfigsTask);
        m_BackgroundHandler.post(m_LoadConfigsTask);
    }

    /**
     * The phone version is saved only when known, that is, greater than 0.
     */
    private void saveLastUpdatePhoneVersion() {
        LogUtils.logInfo(m_TAG, "saveLastUpdatePhoneVersion");
        SharedPreferences preferences = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            if (m_PhoneVersion > 0) {
                preferences.edit().putInt("phoneversion", m_PhoneVersion).commit();
            }
        }
    }

    /**
     * Nothing is saved when the file is missing, since getFileLastModified then returns 0.
     */
    private void updateConfigsTimeFromFile() {
        long timeStamp = getFileLastModified(AppConfig.configPath);
        if (timeStamp > 0) {
            saveConfigsUpdateTime(timeStamp);
        }
    }

    /**
     * Hands FreeformUtils a default added-app list, choosing one of two fixed package sets by
     * AppConfig.isOverseas.
     */
    private void initPackageWhiteList() {
        ArrayList<String> defaultList = new ArrayList<String>();
        if (!AppConfig.isOverseas) {
            defaultList.add("com.tencent.mm");
            defaultList.add("com.tencent.mobileqq");
            defaultList.add("com.android.mms");
            defaultList.add("com.vivo.browser");
            defaultList.add("com.sina.weibo");
        } else {
            defaultList.add("com.tencent.mm");
            defaultList.add("com.whatsapp");
            defaultList.add("jp.naver.line.android");
            defaultList.add("com.facebook.orca");
            defaultList.add("com.android.mms");
        }
        FreeformUtils.getInstance(getApplicationContext()).setDefaultAddedAppList(defaultList);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    /**
     * Phone parameters are loaded before any message runs, so every parser gets the model and
     * version. The file-observer mode is fixed here, and the watcher starts only in that mode.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        m_PackageManager = this.getPackageManager();
        m_ContentResolver = this.getContentResolver();
        loadPhoneParams();
        if (null == m_ForceFullScreenActivitiesListFreeform) {
            m_ForceFullScreenActivitiesListFreeform = new ArrayList<String>();
        }
        m_ForceFullScreenActivitiesListFreeform.clear();
        m_MultiWindowConfig = MultiWindowConfig.getInstance();

        m_IsFileObserverMode = m_MultiWindowConfig.isFreeformDebug();
        if (m_IsFileObserverMode) {
            m_ConfigFileObserver.startWatching();
        }
        initPackageWhiteList();
    }

    /**
     * Every pending message is removed so no step of the chain runs after destruction. The watcher
     * is stopped in file-observer mode, and the package map is dropped.
     */
    @Override
    public void onDestroy() {
        m_MessageHandler.removeMessages(MSG_SAVE_CONFIG_VERSION);
        m_MessageHandler.removeMessages(MSG_RESET_UPDATE_FLAG);
        m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE);
        m_MessageHandler.removeMessages(MSG_SAVE_UNIFIED_CONFIG_VERSION);
        m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE_XML);
        if (m_IsFileObserverMode) {
            m_ConfigFileObserver.stopWatching();
        }
        clearResolveInfoMap();
        LogUtils.logInfo(m_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Translates start intents into handler messages. START_REDELIVER_INTENT asks the system to
     * restart the service with the last delivered intent if its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(m_TAG, "onStartCommand");
        // A null intent runs initialization immediately with no delay.
        if (intent == null) {
            LogUtils.logError(m_TAG, "intent is null,init database.");
            m_IsReady = false;
            m_MessageHandler.removeMessages(MSG_SAVE_CONFIG_VERSION);
            sendDelayedMessage(m_MessageHandler, MSG_SAVE_CONFIG_VERSION, 0);
            return android.app.Service.START_REDELIVER_INTENT;
        }

        // "isInit" starts initialization. The same intent may also carry identifiers, which are
        // handled below.
        if (intent.getBooleanExtra("isInit", false)) {
            LogUtils.logInfo(m_TAG, "Init Config Files.");
            m_IsReady = false;
            m_MessageHandler.removeMessages(MSG_SAVE_CONFIG_VERSION);
            sendDelayedMessage(m_MessageHandler, MSG_SAVE_CONFIG_VERSION, 0);
        }

        String[] identifiers = intent.getStringArrayExtra("identifiers");

        // A notice for "multiwindow_configs" marks an update only while ready; during
        // initialization it is dropped, though isConfigsNeedToInit may mark one from the provider
        // version. Repeated notices leave one queued check because the message is removed before
        // each send.
        if (identifiers != null) {
            for (int i = 0; i < identifiers.length; i++) {
                if ("multiwindow_configs".equals(identifiers[i]) && m_IsReady) {
                    m_ConfigsUpdate = true;
                    m_MessageHandler.removeMessages(MSG_PROCESS_ISREADY_UPDATE);
                    sendDelayedMessage(m_MessageHandler, MSG_PROCESS_ISREADY_UPDATE, 100);
                }
            }
        }
        return android.app.Service.START_REDELIVER_INTENT;
    }
}
