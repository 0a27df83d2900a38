/*
 * Runs the settings screen for automatic split-screen: a main checkbox turns the feature on, and
 * while it is on a category lists launchable apps that have a type-1 row in the apps-config
 * provider, each with its own checkbox. Loading runs on a background thread, which reads the saved
 * rows and then matches the launcher activities against them. It then posts
 * MSG_CHECK_CONFIG_VERSION to AutoSplitHandler, which builds the list and sets initialized.
 * AutoSplitReceiver copies package and storage broadcasts into pendingIntents, and the handler
 * replays them one at a time; each one adjusts installedAppConfigs and rebuilds the list. Each
 * per-app choice is written to three places: the provider row, a device-protected
 * SharedPreferences map and a system setting string.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.search.SearchEntry;
import com.vivo.smartmultiwindow.search.SearchIndex;
import com.vivo.smartmultiwindow.search.SearchProviderBase;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the change listener for both the main checkbox and the flip checkbox. As the scroll
 * listener it pauses the header animation while the list moves. As the item listener it receives
 * bind counts and checkbox clicks from each per-app row.
 */
public class AboutAutoSplitMain extends VivoHoverPreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        AbsListView.OnScrollListener, ListItemPreference.OnItemActionListener,
        ListItemPreference.OnItemStateListener {

    private final static String TAG = "AboutAutoSplitMain";

    // preferences keys
    private static final String KEY_AUTO_SPLIT_ENTRANCE = "key_smartmultiwindow_auto_preference";

    // handler messages
    private static final int MSG_ADD_PREFENCE_STE = 1;

    /**
     * Message codes handled by AutoSplitHandler. CHECK_CONFIG_VERSION marks the end of a load.
     * PROCESS_PENDING_INTENT replays one queued broadcast, and PROCESS_PENDING_UPDATE writes one
     * queued system-setting entry. READ_WHITE_LIST polls until a load has finished.
     */
    private static final int MSG_CHECK_CONFIG_VERSION = 2;
    private static final int MSG_PROCESS_PENDING_INTENT = 3;
    private static final int MSG_PROCESS_PENDING_UPDATE = 4;
    private static final int MSG_READ_WHITE_LIST = 5;

    /**
     * Static and written both by the search provider and by onCreate; true selects
     * main_preference, false selects sub_preference_auto_split.
     */
    private static boolean isGestureEnabled;

    /**
     * Describes this screen to the settings search index as a single entry, naming the same XML
     * that onCreate loads so the indexed keys match the keys on screen.
     */
    public static final SearchIndex.SearchIndexProvider SEARCH_INDEX_DATA_PROVIDER = new SearchProviderBase() {
        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
            ArrayList<SearchEntry> entries = new ArrayList<SearchEntry>();
            SearchEntry entry = new SearchEntry(context);
            isGestureEnabled = context.getResources().getBoolean(R.bool.config_guesture);
            LogUtils.logInfo(TAG, "SEARCH_INDEX_DATA_PROVIDER isEnableGuesture = " + isGestureEnabled);
            // Reads the same boolean resource as onCreate, so the search index and the displayed
            // screen cannot pick different XML files.
            entry.xmlResId = !isGestureEnabled ? R.xml.sub_preference_auto_split : R.xml.main_preference;
            entry.className = "com.vivo.smartmultiwindow.activities.aboutSetting.AboutAutoSplitMain";
            entry.intentAction = "com.vivo.smartmultiwindow.aboutautosplit_activity";
            entry.intentTargetPackage = "com.vivo.smartmultiwindow";
            entries.add(entry);
            return entries;
        }
    };

    /**
     * The main on/off checkbox, found by KEY_AUTO_SPLIT_ENTRANCE; handleIntent also uses its
     * non-null state to tell that initPreferences has already run.
     */
    private VivoCheckBoxPreference autoSplitPreference = null;

    /**
     * Header preference whose animation is paused and resumed with scrolling, screen state and the
     * activity lifecycle, and which receives the whitelist switch value.
     */
    private AboutAutoSplitAnimation autoSplitAnimation = null;
    /**
     * Created only when getRomVersion() is below 12; every add and remove of it sits behind the
     * same check, so it stays null otherwise.
     */
    private PreferenceCategory topBlankCategory = null;
    /**
     * Created only when AppConfig.isFeatureEnabled() is true; addAppPreferences adds it under the
     * same check.
     */
    private Preference bottomBlankPreference = null;
    /**
     * Holds one row per listed app; initPreferences creates it, but only showAutoSplitEnabled
     * attaches it to the screen.
     */
    private PreferenceCategory enableHintCategory = null;
    private PackageManager packageManager = null;
    /**
     * Full result of the last launcher query; sortInstallAppList and loadAllEnabledApps walk it in
     * this order before sorting.
     */
    private List<ResolveInfo> launcherActivities = null;
    private final ArrayList<ListItemPreference> appPreferences = new ArrayList<ListItemPreference>();

    /**
     * Mirrors the auto-split system setting, which is treated as enabled when the setting is
     * missing.
     */
    private boolean autoSplitEnabled = false;
    private boolean loadDone = false;
    /**
     * Incremented in onItemBound each time a row reports that it was bound.
     */
    private int itemChangeCount = 0;

    private SharedPreferences settingsPrefs = null;
    /**
     * Maps a package name to its per-app enable flag, plus a first_init marker; it stays null
     * until loadSavedAppConfigs has finished reading the provider.
     */
    private SharedPreferences messageEnablePrefs = null;

    // store config in database
    private final ArrayList<AppInfo> storedAppConfigs = new ArrayList<AppInfo>();
    /**
     * Provider rows whose type is not 1; isStoredApp looks only at storedAppConfigs, so these rows
     * never appear in the list.
     */
    private final ArrayList<AppInfo> otherAppConfigs = new ArrayList<AppInfo>();

    // all installed apps => which contains store config apps, and new installed
    // apps
    private ArrayList<AppInfo> installedAppConfigs = new ArrayList<AppInfo>();
    private final ArrayList<String> packageNames = new ArrayList<String>();
    private ContentResolver contentResolver = null;
    /**
     * loadLauncherActivities appends each launcher package name here on every call.
     */
    private final ArrayList<String> launchablePackageNames = new ArrayList<String>();

    /**
     * Keeps registerReceivers and unregisterReceivers from registering or unregistering twice.
     */
    private boolean receiverRegistered = false;

    private LayoutInflater layoutInflater;
    private AnimationDrawable flipAnimation;
    private AlertDialog flipGuideDialog;
    private VivoCheckBoxPreference flipEnablePreference;

    /**
     * One receiver object serves all five intent filters, so a single unregisterReceiver call
     * detaches every one of them.
     */
    private AutoSplitReceiver changeReceiver = new AutoSplitReceiver();

    /**
     * Set by ACTION_SHUTDOWN; after that, handleIntent drops external-storage-unavailable events
     * instead of rebuilding the list.
     */
    private boolean isShuttingDown = false;
    /**
     * False until the first MSG_CHECK_CONFIG_VERSION is handled. While false, back presses are
     * ignored and queued broadcasts wait; a whitelist reload resets it.
     */
    private boolean initialized = false;
    /**
     * False while loadSavedAppConfigs runs, and stays false if the resolver or the cursor is null.
     * Once a cursor was obtained and closed it becomes true, even if reading a row threw.
     */
    private boolean dataReady = false;

    /**
     * Offset of the next batch in addPreferencesStep; it always grows by 3.
     */
    private int addedCount = 0;
    private int appsScreenIndex = 0;

    /**
     * FIFO queue of copied broadcasts; processPendingIntent takes index 0 on each pass.
     */
    private final ArrayList<Intent> pendingIntents = new ArrayList<Intent>();
    /**
     * FIFO queue drained by processPendingUpdate, one entry per 300 ms.
     */
    private final ArrayList<AppInfo> pendingUpdates = new ArrayList<AppInfo>();

    /**
     * Guards processPendingIntent against re-entry. While it is true, the receiver only enqueues
     * and does not schedule.
     */
    private boolean processingIntent = false;
    /**
     * Set true each time a load completes. A pending READ_WHITE_LIST keeps re-posting itself every
     * 500 ms until it sees true, then clears it.
     */
    private boolean needReload = false;
    /**
     * Raw system-setting string; it is null when the setting is absent or the first read failed,
     * and keeps its previous value if a later read throws.
     */
    private String whitelistSwitch = null;

    private PreferenceCategory flipTopCategory = null;
    private PreferenceCategory flipEnableCategory = null;
    private static final String KEY_AUTO_SPLIT_FLIP_HINT_CATEGORY = "key_smartmultiwindow_autosplit_flip_enable_cat";
    private static final String KEY_FLIP_ENABLE_PREFERENCE = "key_smartmultiwindow_autosplit_flip_enable_checkbox";
    PreferenceCategory flipInfoCategory = null;

    private MultiWindowConfig configManager = null;

    /**
     * Pushes the latest whitelistSwitch value into the header preference. The handler calls it
     * after each load, so a value read on the background thread reaches the view.
     */
    private void applyWhitelistSwitch() {
        if (autoSplitAnimation == null) {
            LogUtils.logWarn(TAG, "mAboutAutoSplitAnimation is null , return.");
            return;
        }

        autoSplitAnimation.setWhiteListSwitch(whitelistSwitch);
    }

    /**
     * Reads the whitelist switch from Settings.System. It only logs a failure or a null value, so
     * callers must accept a null whitelistSwitch.
     */
    private void readWhitelistSwitch() {
        try {
            ContentResolver resolver = getContentResolver();
            whitelistSwitch = Settings.System.getString(resolver, "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception e) {
            LogUtils.logError(TAG, "-getWhiteListSwitchSetting-e = " + e);
        }

        if (whitelistSwitch == null) {
            LogUtils.logError(TAG, "-getWhiteListSwitchSetting-mWhitelistSwitch is null.");
        }
    }

    /**
     * Queries all MAIN/LAUNCHER activities and keeps those whose package equals packageName. It
     * returns null only when pm is null and an empty list when nothing matches; packageName must
     * be non-null because equals is called on it.
     */
    private static List<ResolveInfo> queryLauncherActivities(PackageManager packageManager, String packageName) {
        if (packageManager == null) {
            return null;
        }
        final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(launchIntent, 0);

        List<ResolveInfo> matches = new ArrayList<ResolveInfo>();
        if (apps != null) {
            final int count = apps.size();
            for (int i = 0; i < count; i++) {
                ResolveInfo info = apps.get(i);
                if (info != null && info.activityInfo != null) {
                    boolean matched = packageName.equals(info.activityInfo.packageName);
                    if (matched) {
                        matches.add(info);
                    }
                }
            }
        }

        return matches;
    }

    // operation codes: 1 added, 2 changed, 3 removed, 4 and 5 external storage changed
    private void processAppOperation(int opration, String[] packageNames) {
        LogUtils.logInfo(TAG, "processAppOpration opration = " + opration);
        // Codes outside 1 to 5 are ignored, including 0, which handleIntent uses for a removal
        // that is part of a replace; null or empty package arrays are ignored too.
        boolean addOpr = (opration > 0) && (opration <= 5) && (packageNames != null) && (packageNames.length > 0);
        if (addOpr) {

            // An add reloads only the given packages, a removal drops their rows in place, a
            // change removes and then reloads them, and an external-storage change rebuilds the
            // whole list.
            if (1 == opration) {
                onPackagesChanged(packageNames, opration);
            } else if (3 == opration) {
                removeAppsFromList(packageNames, opration);
            } else if (2 == opration) {
                removeAppsAndReload(packageNames, opration);
            } else if (4 == opration || 5 == opration) {
                reloadAllApps();
            }
        }
    }

    /**
     * Background load chain. Saved rows must be read before sortInstallAppList, because
     * isStoredApp filters against storedAppConfigs. The whitelist is read last, and
     * MSG_CHECK_CONFIG_VERSION hands the result to the handler 100 ms later.
     */
    private void startLoadingAppConfigs(Context context) {
        Thread accessThread = new Thread(new Runnable() {
            public void run() {
                loadSavedAppConfigs();
                sortInstallAppList();
                readWhitelistSwitch();
                sendDelayedMessage(handler, MSG_CHECK_CONFIG_VERSION, 100);
            }
        }, "startLoadSaveAppConfigAndReadStringFromDB");
        accessThread.start();
    }

    /**
     * Replays one queued broadcast. Package actions are mapped to an operation code,
     * external-storage actions carry a package list, and the whitelist action restarts the full
     * load.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Uri data = intent.getData();
            if (data == null) {
                LogUtils.logInfo(TAG, "get intent data null, return");
                return;
            }
            final String packageName = data.getSchemeSpecificPart();
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (packageName == null || packageName.length() == 0) {
                return;
            }
            // Example: ACTION_PACKAGE_ADDED with EXTRA_REPLACING true maps to 2 (change), while
            // the ACTION_PACKAGE_REMOVED that comes with the same replace maps to 0 and is
            // ignored; a plain install maps to 1.
            int opration = 0;
            final boolean pkgChged = Intent.ACTION_PACKAGE_CHANGED.equals(action);
            if (pkgChged) {
                opration = 2;
            } else {
                final boolean pkgRemoved = Intent.ACTION_PACKAGE_REMOVED.equals(action);
                if (pkgRemoved) {
                    opration = replacing ? 0 : 3;
                } else {
                    final boolean pkgAdded = Intent.ACTION_PACKAGE_ADDED.equals(action);
                    if (pkgAdded) {
                        opration = replacing ? 2 : 1;
                    }
                }
            }
            processAppOperation(opration, new String[]{packageName});
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (packages == null || packages.length == 0) {
                return;
            }
            int opration = 4;
            processAppOperation(opration, packages);
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (packages == null || packages.length == 0) {
                return;
            }
            // Once a shutdown broadcast has been seen, apps becoming unavailable do not trigger a
            // full reload.
            if (isShuttingDown) {
                return;
            }
            int opration = 5;
            processAppOperation(opration, packages);
        } else if ("com.android.action.loadwhitelisttodatabase".equals(action)) {
            LogUtils.logInfo(TAG,"receive brd check mDataIsReady = " + dataReady);
            // Only acts after initPreferences has set the checkbox. Clearing dataReady and
            // initialized makes back presses and new broadcasts wait until the restarted load
            // posts MSG_CHECK_CONFIG_VERSION again.
            if (autoSplitPreference != null) {
                dataReady = false;
                initialized = false;
                loadLauncherActivities();
                startLoadingSaveConfig();

            }
        }
    }

    /**
     * Obtains the message from handler; a delay of zero or less sends it at once, and a positive
     * delay is in milliseconds.
     */
    private void sendDelayedMessage(Handler handler, int what, int delayedTime) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        if (message == null) {
            return;
        }
        if (delayedTime > 0) {
            handler.sendMessageDelayed(message, delayedTime);
        } else {
            handler.sendMessage(message);
        }
    }

    /**
     * Persists one app's checkbox. It first updates the in-memory config and the preference map,
     * then updates the provider row matched on pkg, and inserts a row when none matched. Last it
     * writes the system setting. Any exception stops the remaining steps and is only logged.
     */
    private void updateAppEnabled(String title, String packageName, boolean enabled, int type, int softType) {
        if (packageName == null) {
            return;
        }
        LogUtils.logInfo(TAG, "updateAppEnabled mResolver = " + contentResolver + ", pkg = " + packageName
                + ", enable = " + enabled);
        if (contentResolver == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.clear();
        values.put("title", title);
        values.put("pkg", packageName);
        values.put("enable", enabled);
        values.put("type", type);
        values.put("soft_type", softType);
        try {
            // Runs before the provider write, so the map and the in-memory flag change even if the
            // update or insert below throws.
            updateAppEnabledState(packageName, enabled);
            final String where = "pkg = ?";

            int num = contentResolver.update(AppContract.AppsConfigContract.getAppsConfigUri(), values, where, new String[]{packageName});
            LogUtils.logInfo(TAG, "updateAppEnabled num = " + num);
            // An update count of zero means no row exists for this package yet, so the same values
            // are inserted instead.
            if (num <= 0) {
                contentResolver.insert(AppContract.AppsConfigContract.getAppsConfigUri(), values);
            }
            updateSystemSettingForApp(packageName, enabled);
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "updateAppEnabled fail", e);
        }
    }

    /**
     * Writes a single packed value, package plus ":1" or ":0", into the AppConfig.appConfigPackage
     * setting. Example: enabling com.example.app stores "com.example.app:1" and overwrites any
     * previous value.
     */
    private void updateSystemSettingForApp(String app, boolean enabled) {
        if (app == null)
            return;

        String pkg = app + (enabled ? ":1" : ":0");
        LogUtils.logDebug(TAG, "updateAppItemToSystemSetting pkg = " + pkg + ", enable = " + enabled + ", pkg = " + pkg);
        try {
            Settings.System.putString(getContentResolver(), AppConfig.appConfigPackage,
                    pkg);
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable(TAG, "updateAppItemToSystemSetting error", e);
        }
    }

    /**
     * Reloads the added packages and rebuilds the rows only when at least one of them matched a
     * stored app and the feature is on. removeAll comes first so the rows are not added twice.
     */
    private void onPackagesChanged(String[] packageNames, int opration) {
        boolean ret = reloadInstalledApps(packageNames, opration);
        boolean save = autoSplitEnabled;
        if (save && ret && autoSplitEnabled) {
            enableHintCategory.removeAll();
            addAppPreferences();
        }
    }
    
    /**
     * True when the activity's package equals the pkg of some stored type-1 config; null info,
     * activityInfo or package name gives false.
     */
    private boolean isStoredApp(ResolveInfo info) {
        if (info == null) {
            return false;
        }
        if (info.activityInfo == null) {
            return false;
        }
        String name = info.activityInfo.packageName;
        if (name == null) {
            return false;
        }
        if (storedAppConfigs != null && storedAppConfigs.size() > 0) {
            for (AppInfo item : storedAppConfigs) {
                if (item.pkg == null) {
                    continue;
                }
                boolean ret = item.pkg.equals(name);
                if (ret) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Decides a row's checkbox. It returns false when nothing is stored and true for a package
     * missing from the stored list. For a stored package it returns the preference map's value
     * (default true) and copies that value into the config.
     */
    private boolean getAppEnableFromStore(String pkg) {
        if (pkg == null) {
            return false;
        }
        if (storedAppConfigs == null || storedAppConfigs.size() <= 0) {
            return false;
        } else {
            for (AppInfo item : storedAppConfigs) {
                if (item == null || item.pkg == null) {
                    continue;
                }
                if (item.pkg.equals(pkg)) {
                    if (messageEnablePrefs != null) {
                        item.enable = messageEnablePrefs.getBoolean(pkg, true);
                    }
                    LogUtils.logInfo(TAG, "getAppEnableFromStoreList item.mPkgName = " + item.pkg + "   item.mEnabled=" + item.enable);
                    return item.enable;
                }
            }
        }
        return true;
    }

    /**
     * Re-reads only the whitelist switch. The 1000 ms MSG_CHECK_CONFIG_VERSION it posts sets
     * needReload true again, so it also rebuilds the list and re-applies the switch.
     */
    private void startReadingWhitelistFromDb(Context context) {
        Thread accessThread = new Thread(new Runnable() {
            public void run() {
                readWhitelistSwitch();
                sendDelayedMessage(handler, MSG_CHECK_CONFIG_VERSION, 1000);
            }
        }, "AutoSplit.readStringFromDb");
        accessThread.start();
    }

    /**
     * Changes only packages present in storedAppConfigs. commit writes the map entry synchronously
     * before the in-memory flag is set.
     */
    private void updateAppEnabledState(String pkg, boolean enabled) {
        if (pkg == null)
            return;
        if (storedAppConfigs.size() > 0) {
            for (AppInfo pref : storedAppConfigs) {
                if (pref == null || pref.pkg == null)
                    continue;
                if (pref.pkg.equals(pkg)) {
                    if (messageEnablePrefs != null) {
                        messageEnablePrefs.edit().putBoolean(pkg, enabled).commit();
                        LogUtils.logDebug(TAG, "updateAppEnable pkg = " + pkg + ", enable=" + enabled);
                    }
                    pref.enable = enabled;
                }
            }
        }
    }

    /**
     * Stores the flip checkbox as 1 or 0 in the system setting that initFlipPreferencesView and
     * addFlipPreferencesView read back.
     */
    private void saveFlipValue(boolean checked) {
        LogUtils.logInfo(TAG, "saveFlipValue newValue = " + checked);
        boolean flipAutoOpenEnabled = checked ? true : false;
        try {
            Settings.System.putInt(getContentResolver(),
                    "vivo_flip_show_split_screen_message_enabled",
                    flipAutoOpenEnabled ? 1 : 0);
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "getInt VIVO_SETTINGS_SMARTMULTIWINDOW_FLIP_MESSAGE error", e);
        }
    }

    /**
     * Refreshes or adds entries for the given packages and reports whether any matched a stored
     * app. When something matched and the list is not empty, it re-sorts the list and pins the two
     * hard-coded packages at the top.
     */
    private boolean reloadInstalledApps(String[] packageNames, int opration) {
        PackageManager pm = packageManager;
        boolean ret = false;
        if (packageNames == null || pm == null) {
            return false;
        }
        for (String packageName : packageNames) {
            LogUtils.logDebug(TAG, "reLoadInstallAppList packageName = " + packageName + ", operation = " + opration);
            List<ResolveInfo> apps = queryLauncherActivities(pm, packageName);
            if (apps != null) {
                // Only the first launcher activity of a package that belongs to a stored app is
                // used; break skips the rest, so one package yields at most one entry.
                for (ResolveInfo app : apps) {
                    boolean isStoredApp = isStoredApp(app);
                    if (isStoredApp) {
                        ComponentName componentName = new ComponentName(app.activityInfo.packageName, app.activityInfo.name);
                        String title = app.loadLabel(pm).toString();
                        Drawable icon = app.loadIcon(pm);
                        Bitmap bitmap = IconProcessUtils.createIconBitmap2(this, icon, app.activityInfo.packageName, true);
                        if (bitmap == null) {
                            if (icon != null) {
                                // The fallback cast requires the icon to be a BitmapDrawable; any
                                // other drawable type throws ClassCastException here.
                                bitmap = ((BitmapDrawable)icon).getBitmap();
                            }
                        }
                        LogUtils.logInfo(TAG, "reLoadInstallAppList matched component = " + componentName);
                        AppInfo reloaded = new AppInfo(title, app.activityInfo.packageName, bitmap, true, 1, 1);
                        AppInfo find = AppInfo.findByPkg(installedAppConfigs, app.activityInfo.packageName);
                        LogUtils.logInfo(TAG, "reLoadInstallAppList find in install list = " + find);
                        if (find != null) {
                            // An existing entry keeps its own enable, type and softType and only
                            // gets the new title and icon.
                            find.update(title, app.activityInfo.packageName, bitmap, find.enable, find.type, find.softType);
                        } else {
                            // New entries start with enable true and type and softType 1; the
                            // checkbox still takes its state from getAppEnableFromStore.
                            installedAppConfigs.add(reloaded);
                        }
                        ret = true;
                        break;
                    }
                }
            }
        }
        int size = installedAppConfigs.size();
        if (size <= 0) {
            return false;
        }
        if (!ret) {
            return false;
        }
        // Example: sorting gives [A, B, C]. The second pinned package is inserted at 0 first, then
        // the first pinned one, so the list becomes [first, second, A, B, C]. Each pinned package
        // is removed before it is re-added, so it never appears twice.
        AppInfo.sortItems(installedAppConfigs);
        AppInfo qq = AppInfo.findByPkg(installedAppConfigs, "com.tencent.mobileqq");
        AppInfo weChat = AppInfo.findByPkg(installedAppConfigs, "com.tencent.mm");
        if (weChat != null) {
            installedAppConfigs.remove(weChat);
        }
        if (qq != null) {
            installedAppConfigs.remove(qq);
        }
        if (weChat != null) {
            installedAppConfigs.add(0, weChat);
        }
        if (qq != null) {
            installedAppConfigs.add(0, qq);
        }
        return ret;
    }

    /**
     * Requires the preference XML to be loaded first, because both lookups are cast and
     * dereferenced without null checks. It only creates the extra categories; showAutoSplitEnabled
     * attaches them.
     */
    private void initPreferences() {
        autoSplitAnimation = (AboutAutoSplitAnimation) findPreference("key_autosplit_preference");
        autoSplitAnimation.setWhiteListSwitch(whitelistSwitch);
        loadAutoSplitEnabled();
        LogUtils.logInfo(TAG, "mEnable = " + autoSplitEnabled);

        autoSplitPreference = (VivoCheckBoxPreference) findPreference(KEY_AUTO_SPLIT_ENTRANCE);
        autoSplitPreference.setOnPreferenceChangeListener(this);
        autoSplitPreference.setChecked(autoSplitEnabled);

        enableHintCategory = new PreferenceCategory(this);
        enableHintCategory.setKey("key_smartmultiwindow_autosplit_enable_hint");
        enableHintCategory.setTitle(R.string.string_vivo_smartmultiwindow_auto_split_hint2);

        // Matches the same getRomVersion() check in showAutoSplitEnabled and
        // hideAutoSplitPreferences, which add and remove this category.
        if (FtBuild.getRomVersion() < 12) {
            topBlankCategory = new PreferenceCategory(this);
            topBlankCategory.setLayoutResource(R.layout.layout_auto_split_blank_top);
        }

        if (AppConfig.isFeatureEnabled()) {
            bottomBlankPreference = new Preference(this);
            bottomBlankPreference.setLayoutResource(R.layout.layout_auto_split_blank_bottom);
        }

        if (contentResolver == null) {
            contentResolver = getContentResolver();
        }

        // The flip group is built only when the multi-display state is set, and each flip method
        // checks that state again before touching it.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            initFlipPreferencesView();
        }
    }

    /**
     * Removes every listed package from the installed list and rebuilds the rows if the feature is
     * on.
     */
    private void removeAppsFromList(String[] packageNames, int opration) {
        ArrayList<String> removedPkgs = new ArrayList<String>();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        removedPkgs.clear();
        final int size = installedAppConfigs.size();
        if (packageNames == null || size <= 0) {
            return;
        }
        for (String appPackage : packageNames) {
            for (int index = 0; index < size; index++) {
                AppInfo appInfo = installedAppConfigs.get(index);
                if (appInfo.pkg.equals(appPackage)) {
                    // removedPkgs makes a package that is repeated in the input contribute its
                    // positions only once.
                    boolean isAddPkg = !removedPkgs.contains(appPackage);
                    if (isAddPkg) {
                        positions.add(Integer.valueOf(index));
                    }
                }
            }
            removedPkgs.add(appPackage);
        }
        // Positions are sorted and removed from the highest down. Example: matches at 4 and 1 are
        // sorted to [1, 4]; index 4 is removed first, so index 1 still points at the intended
        // entry.
        Collections.sort(positions);
        for (int index = positions.size() - 1; index >= 0; index--) {
            Integer indexValue = positions.get(index);
            final int position = indexValue.intValue();
            AppInfo info = installedAppConfigs.get(position);
            installedAppConfigs.remove(info);
        }
        if (autoSplitEnabled) {
            enableHintCategory.removeAll();
            addAppPreferences();
        }
    }
    
    /**
     * Refreshes launcherActivities with every MAIN/LAUNCHER activity and appends their package
     * names. With no PackageManager it leaves both unchanged.
     */
    private void loadLauncherActivities() {
        PackageManager pm = packageManager;
        if (pm == null) {
            return;
        }
        final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherActivities = pm.queryIntentActivities(launchIntent, 0);
        if (launcherActivities != null && launcherActivities.size() > 0) {

            for (ResolveInfo info : launcherActivities) {
                if (info == null) {
                    continue;
                }
                if (info.activityInfo == null || info.activityInfo.packageName == null) {
                    continue;
                }
                launchablePackageNames.add(info.activityInfo.packageName);
            }
        }
    }

    /**
     * Removes every entry for each package, looping because findByPkg returns one match at a time,
     * and then reloads those packages from the launcher. A package that was not listed leaves the
     * list untouched.
     */
    private void removeAppsAndReload(String[] packageNames, int opration) {
        if (packageNames == null) {
            return;
        }
        boolean removed = false;
        for (String packageName : packageNames) {
            while (true) {
                if (installedAppConfigs.size() <= 0) {
                    break;
                }
                AppInfo find = AppInfo.findByPkg(installedAppConfigs, packageName);
                if (find == null) {
                    break;
                }
                installedAppConfigs.remove(find);
                removed = true;
            }
        }

        if (!removed) {
            return;
        }
        reloadInstalledApps(packageNames, opration);
        if (autoSplitEnabled) {
            enableHintCategory.removeAll();
            addAppPreferences();
        }
    }
    
    /**
     * Same chain as startLoadingAppConfigs without the whitelist read; it is used by the whitelist
     * broadcast path after the launcher list is refreshed.
     */
    private void startLoadingSaveConfig() {
        Thread accessThread = new Thread(new Runnable() {
            public void run() {
                loadSavedAppConfigs();
                sortInstallAppList();
                sendDelayedMessage(handler, MSG_CHECK_CONFIG_VERSION, 100);
            }
        }, "startLoadSaveAppConfig");
        accessThread.start();
    }

    /**
     * install app list needs be updated with refresh the load save install
     * config list
     */
    private void sortInstallAppList() {
        // Rebuilds installedAppConfigs from launcherActivities, keeping only stored apps. The
        // result replaces the field rather than editing it, and the list becomes empty when the
        // launcher list or PackageManager is missing.
        ArrayList<AppInfo> sortedList = new ArrayList<AppInfo>();
        if (launcherActivities == null || packageManager == null) {
            installedAppConfigs = sortedList;
            return;
        }

        AppInfo weChat = null;
        AppInfo qq = null;

        for (ResolveInfo info : launcherActivities) {
            boolean isStoredApp = isStoredApp(info);
            if (!isStoredApp) {
                continue;
            }
            String title = info.loadLabel(packageManager).toString();
            Drawable icon = info.loadIcon(packageManager);
            Bitmap bitmap = IconProcessUtils.createIconBitmap2(this, icon, info.activityInfo.packageName, true);
            if (bitmap == null) {
                if (icon != null) {
                    bitmap = ((BitmapDrawable)icon).getBitmap();
                }
            }
            // The enable flag is false here. Rows take their checkbox from getAppEnableFromStore
            // instead, so this value does not reach the UI.
            AppInfo found = new AppInfo(title, info.activityInfo.packageName, bitmap, false, 1, 1);
            if (info.activityInfo.packageName.equals("com.tencent.mobileqq")) {
                qq = found;
            } else if (info.activityInfo.packageName.equals("com.tencent.mm")) {
                weChat = found;
            } else {
                sortedList.add(found);
            }
        }

        // With no unpinned apps there is nothing to sort, but any pinned entries are still kept in
        // the same top order.
        if (sortedList.size() <= 0) {
            if (weChat != null) {
                sortedList.add(0, weChat);
            }
            if (qq != null) {
                sortedList.add(0, qq);
            }
            installedAppConfigs = sortedList;
            return;
        }

        AppInfo.sortItems(sortedList);// sort by locale
        if (weChat != null) {
            sortedList.add(0, weChat);
        }
        if (qq != null) {
            sortedList.add(0, qq);
        }
        installedAppConfigs = sortedList;
        LogUtils.logInfo(TAG, "sortInstallAppList mInstallAppList size = " + sortedList.size());
    }
    
    /**
     * Splits provider rows by type: type 1 goes to storedAppConfigs and anything else to
     * otherAppConfigs. The rows are read in ascending pkg order, and rows without a pkg are
     * skipped. dataReady is true only at the end.
     */
    private void loadSavedAppConfigs() {
        storedAppConfigs.clear();
        otherAppConfigs.clear();
        AppInfo info = null;
        // Cleared before any early return, so a missing resolver or cursor leaves the screen
        // waiting for data.
        dataReady = false;
        LogUtils.logInfo(TAG, "loadSaveAppConfigs mResolver = " + contentResolver);
        if (contentResolver == null) {
            return;
        }
        Cursor cursor = contentResolver.query(AppContract.AppsConfigContract.getAppsConfigUri(), null, null, null, "pkg ASC ");
        LogUtils.logInfo(TAG, "loadSaveAppConfigs cursor = " + cursor);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor != null && cursor.moveToNext()) {
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                // getColumnIndexOrThrow throws when pkg or soft_type is missing; the catch below
                // ends the read and keeps the rows read so far.
                final String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                final int enable = cursor.getInt(cursor.getColumnIndex("enable"));
                final int type = cursor.getInt(cursor.getColumnIndex("type"));
                final int softType = cursor.getInt(cursor.getColumnIndexOrThrow("soft_type"));
                if (pkg == null) {
                    continue;
                }
                // Only the stored value 1 counts as enabled; 0 or any other number is disabled.
                boolean status = (enable == 1) ? true : false;
                if (type == 1) {
                    info = new AppInfo(title, pkg, status, type, softType);
                    storedAppConfigs.add(info);
                } else {
                    info = new AppInfo(title, pkg, status, type, softType);
                    otherAppConfigs.add(info);
                }
            }
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable(TAG, "loadSaveAppConfigs error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the lists are filled so the first-run defaults cover every stored app.
        initMessageEnableValues();
        dataReady = true;
        LogUtils.logInfo(TAG, "loadSaveAppConfigs mStoreSocialAppConfig size = " + storedAppConfigs.size());
    }

    /**
     * Runs on the handler after a load and rebuilds the visible list only when the feature is on.
     * Hiding first removes the rows and categories a previous load added, so repeated loads do not
     * duplicate them.
     */
    private void loadAllAppConfigs() {
        LogUtils.logInfo(TAG, "loadAllAppConfigs mDataIsReady = " + dataReady);
        if (autoSplitEnabled) {
            hideAutoSplitPreferences();
            showAutoSplitEnabled();
        }
    }

    /**
     * Builds a new guide dialog on each call and stores its AnimationDrawable in flipAnimation.
     * Callers must create the dialog before starting the animation, and dismissing it stops the
     * animation.
     */
    private AlertDialog createFlipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = layoutInflater.inflate(R.layout.layout_splitscreen_flip_dialog, null);
        ImageView img = (ImageView)v.findViewById(R.id.anim_view);
        flipAnimation = (AnimationDrawable)img.getBackground();
        builder.setTitle(R.string.string_vivo_splitscreen_flip_phone_guide_hint);
        builder.setView(v);
        builder.setPositiveButton(R.string.string_splitscreen_flip_dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // flipAnimation is the one from the most recent createFlipDialog call, which is
                // the dialog being dismissed.
                if (flipAnimation.isRunning()) {
                    flipAnimation.stop();
                }
            }
        });
        flipGuideDialog = builder.create();
        return flipGuideDialog;
    }

    /**
     * Lazily creates the flip categories and checkbox. The checkbox takes its state from the
     * system setting, which defaults to checked when the setting is missing.
     */
    private void initFlipPreferencesView() {
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            if (flipEnableCategory == null) {
                flipTopCategory = new PreferenceCategory(this);
                flipEnableCategory = new PreferenceCategory(this);
                flipEnableCategory.setKey(KEY_AUTO_SPLIT_FLIP_HINT_CATEGORY);
                flipEnableCategory.setTitle(R.string.string_splitscreen_flip_click_know);
            }
            if (flipEnablePreference == null) {
                flipEnablePreference = new VivoCheckBoxPreference(this);
                flipEnablePreference.setOnPreferenceChangeListener(this);
                // Stays 0, shown unchecked, only if getInt throws; a missing setting returns the
                // default 1.
                int initFlipValue = 0;
                try {
                    initFlipValue = Settings.System.getInt(getContentResolver(),
                            "vivo_flip_show_split_screen_message_enabled", 1);
                } catch (Exception e) {
                    LogUtils.logWarnWithThrowable(TAG, "getInt VIVO_SETTINGS_SMARTMULTIWINDOW_FLIP_MESSAGE error", e);
                }
                LogUtils.logInfo(TAG, "initFlipPreferencesView:initFlipValue= " + initFlipValue);
                flipEnablePreference.setChecked(initFlipValue == 1 ? true : false);
                flipEnablePreference.setTitle(R.string.string_splitscreen_flip_to_open_app);
                flipEnablePreference.setKey(KEY_FLIP_ENABLE_PREFERENCE);
                flipEnablePreference.setOnPreferenceChangeListener(this);
                flipEnablePreference.setTextAreaClickable(true);
            }
            if (flipInfoCategory == null) {
                flipInfoCategory = new PreferenceCategory(this);
                flipInfoCategory.setTitle(R.string.string_splitscreen_flip_info_msg);
            }
        }
    }

    /**
     * Detaches the flip group and attaches it again at the end of the screen, then re-syncs the
     * checkbox from the system setting. It does nothing until initFlipPreferencesView has created
     * all three parts.
     */
    private void addFlipPreferencesView() {
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            if (flipEnableCategory == null || flipInfoCategory == null || flipEnablePreference == null) {
                return;
            }
            // Removing everything first lets the group be re-added without appearing twice when
            // showAutoSplitEnabled runs more than once.
            flipEnableCategory.removePreference(flipEnablePreference);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(flipTopCategory);
            preferenceScreen.removePreference(flipEnableCategory);
            preferenceScreen.removePreference(flipInfoCategory);
            int initFlipValue = 0;
            try {
                initFlipValue = Settings.System.getInt(getContentResolver(),
                        "vivo_flip_show_split_screen_message_enabled", 1);
            } catch (Exception e) {
            }
            LogUtils.logInfo(TAG, "addFlipPreferencesView:initFlipValue= " + initFlipValue);
            // Integer.MAX_VALUE order places each item after the ones that use default ordering.
            flipTopCategory.setOrder(Integer.MAX_VALUE);
            preferenceScreen.addPreference(flipTopCategory);
            flipEnableCategory.setOrder(Integer.MAX_VALUE);
            preferenceScreen.addPreference(flipEnableCategory);
            flipInfoCategory.setOrder(Integer.MAX_VALUE);
            preferenceScreen.addPreference(flipInfoCategory);
            flipEnablePreference.setOrder(Integer.MAX_VALUE);
            flipEnableCategory.addPreference(flipEnablePreference);
            flipEnablePreference.setChecked(initFlipValue == 1 ? true : false);
        }

    }

    /**
     * Detaches the checkbox and the three flip categories; like addFlipPreferencesView, it returns
     * early until all of them exist.
     */
    private void removeFlipPreferencesView() {
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            if (flipEnableCategory == null || flipInfoCategory == null || flipEnablePreference == null) {
                return;
            }
            flipEnableCategory.removePreference(flipEnablePreference);
            PreferenceScreen prefs = getPreferenceScreen();
            prefs.removePreference(flipTopCategory);
            prefs.removePreference(flipEnableCategory);
            prefs.removePreference(flipInfoCategory);
        }
    }

    /**
     * Attaches the optional top spacer and the hint category, re-adds the flip group after the
     * category, and fills the category with app rows. The rows must not already be present, so
     * callers hide first or call removeAll.
     */
    private void showAutoSplitEnabled() {
        removeFlipPreferencesView();
        enableHintCategory.setOrder(Integer.MAX_VALUE);

        if (FtBuild.getRomVersion() < 12) {
            getPreferenceScreen().addPreference(topBlankCategory);
        }

        getPreferenceScreen().addPreference(enableHintCategory);
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            addFlipPreferencesView();
        }

        addAppPreferences();
    }

    /**
     * Adds the optional bottom spacer and one checkbox row per installed entry, in list order.
     * With no entries, it keeps only the spacer and sets the no-apps title.
     */
    private void addAppPreferences() {
        final boolean isNotBlackWallFeatureEnabled = AppConfig.isFeatureEnabled();
        if (isNotBlackWallFeatureEnabled) {
            enableHintCategory.addPreference(bottomBlankPreference);
        }
        int size = installedAppConfigs.size();
        // The title is switched back below, so the empty-list text goes away once apps appear.
        if (size == 0) {
            enableHintCategory.setTitle(R.string.freeform_gm_hint_no_enable_float_message_apps);
            return;
        }

        enableHintCategory.setTitle(R.string.string_vivo_smartmultiwindow_auto_split_hint2);
        for (int index = 0; index < size; index++) {
            AppInfo appInfo = installedAppConfigs.get(index);
            ListItemPreference pref = new ListItemPreference(this);
            pref.addBoundListener(this);
            pref.setIconBitmap(appInfo.icon);
            boolean settingEnable = getAppEnableFromStore(appInfo.pkg);
            pref.setChecked(settingEnable);
            pref.setTitleText(appInfo.title);
            pref.setPackageName(appInfo.pkg);
            pref.addCheckListener(this);
            pref.setPosition(1);

            pref.setOrder(Integer.MAX_VALUE);
            enableHintCategory.addPreference(pref);

        }
    }

    /**
     * Reverses showAutoSplitEnabled: it empties the category, detaches the spacer and the
     * category, and removes the flip group.
     */
    private void hideAutoSplitPreferences() {
        enableHintCategory.removeAll();
        if (FtBuild.getRomVersion() < 12) {
            getPreferenceScreen().removePreference(topBlankCategory);
        }
        getPreferenceScreen().removePreference(enableHintCategory);
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            removeFlipPreferencesView();
        }
    }

    /**
     * Writes 1 or 0 to the auto-split system setting; a write failure is ignored, so the checkbox
     * can differ from the stored value.
     */
    private void saveAutoSplitEnabled() {
        try {
            Settings.System.putInt(getContentResolver(), "com.vivo.smartmultiwindow.audosplit", autoSplitEnabled ? 1 : 0);
        } catch (Exception e) {

        }
    }

    /**
     * A missing setting reads as 1, so the feature defaults to on; if the read throws, the value
     * stays 0 and the feature shows as off.
     */
    private void loadAutoSplitEnabled() {
        int value = 0;
        try {
            value = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.audosplit", 1);
        } catch (Exception e) {

        }
        autoSplitEnabled = value > 0;
    }

    /**
     * Registers for screen state, package add/remove/change, external-storage availability,
     * shutdown and the whitelist reload broadcast.
     */
    private void registerReceivers() {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(changeReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // not match them.
        filter.addDataScheme("package");
        registerReceiver(changeReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(changeReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(changeReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.android.action.loadwhitelisttodatabase");
        registerReceiver(changeReceiver, filter);
    }

    /**
     * A single unregisterReceiver call removes all the filters registered with changeReceiver.
     */
    private void unregisterReceivers() {
        if (!receiverRegistered) {
            return;
        }
        receiverRegistered = false;
        unregisterReceiver(changeReceiver);
    }

    // on first run, enable every stored app except "com.sie.mp"
    private void initMessageEnableValues() {
        // Opens the preference map in device-protected storage. On the first run it enables every
        // stored package except the one string compared below, then clears first_init so later
        // runs keep user choices.
        messageEnablePrefs = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                "message_enable_value", 0);
        if (messageEnablePrefs == null)
            return;
        boolean isFirst = messageEnablePrefs.getBoolean("first_init", true);
        LogUtils.logInfo(TAG, "initMessageEnableValue isFirst = " + isFirst);
        if (isFirst) {
            for (AppInfo pref : storedAppConfigs) {
                // Each package is committed separately, so an interrupted first run keeps the
                // entries already written but would repeat the loop next time.
                messageEnablePrefs.edit().putBoolean(pref.pkg, !"com.sie.mp".equals(pref.pkg)).commit();
            }
            messageEnablePrefs.edit().putBoolean("first_init", false).commit();
        }
    }

    /**
     * Handles the oldest queued broadcast, then schedules itself again in 300 ms. The queue is
     * drained one intent per pass and stops once it is empty.
     */
    private void processPendingIntent() {
        if (processingIntent) {
            return;
        }
        processingIntent = true;
        if (pendingIntents != null && pendingIntents.size() > 0) {
            Intent intent = pendingIntents.get(0);
            pendingIntents.remove(0);
            LogUtils.logInfo(TAG, "process unfinished intent = " + intent.getAction());
            handleIntent(intent);
            // Dropping any earlier pending message keeps only one replay scheduled at a time.
            handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
            sendDelayedMessage(handler, MSG_PROCESS_PENDING_INTENT, 300);
        }
        processingIntent = false;
    }

    /**
     * Writes one queued entry's system setting and schedules the next in 300 ms, stopping when the
     * queue is empty.
     */
    private void processPendingUpdate() {
        if (pendingUpdates != null && pendingUpdates.size() > 0) {
            AppInfo info = pendingUpdates.get(0);
            updateSystemSettingForApp(info.pkg, info.enable);
            pendingUpdates.remove(0);
            sendDelayedMessage(handler, MSG_PROCESS_PENDING_UPDATE, 300);
        }
    }

    /**
     * Adds rows in batches of three, 200 ms apart. Example with 7 apps: the batches are 3, 3 and
     * 1, and addedCount goes 3, 6, 9. Once it reaches the total, pending-intent processing is
     * scheduled instead of another batch.
     */
    private void addPreferencesStep() {
        int total = installedAppConfigs.size();
        int size = 3;
        if (addedCount + size > total) {
            size = total - addedCount;
        }
        LogUtils.logInfo(TAG, "addPreferencesStep start = " + addedCount + ", size = " + size + ", mAppsEnablePreferenceScreenIndex = " + appsScreenIndex);
        for (int index = 0; index < size; index++) {
            AppInfo appInfo = installedAppConfigs.get(addedCount + index);
            ListItemPreference preference = new ListItemPreference(this);
            preference.addBoundListener(this);
            preference.setIconBitmap(appInfo.icon);
            boolean settingEnable = getAppEnableFromStore(appInfo.pkg);
            preference.setChecked(settingEnable);
            preference.setTitleText(appInfo.title);
            preference.setPackageName(appInfo.pkg);
            preference.addCheckListener(this);
            preference.setPosition(1);
            enableHintCategory.setOrder(Integer.MAX_VALUE);
            enableHintCategory.addPreference(preference);
        }
        // The full batch size is added even when the last batch was shorter, so addedCount can
        // exceed the total; the check below uses >= for that reason.
        addedCount += 3;
        if (addedCount >= total) {
            handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
            sendDelayedMessage(handler, MSG_PROCESS_PENDING_INTENT, 200);
        } else {
            sendDelayedMessage(handler, MSG_ADD_PREFENCE_STE, 200);
        }
    }

    /**
     * Clears every message kind so none runs against a destroyed activity.
     */
    private void removePendingMessages() {
        handler.removeMessages(MSG_CHECK_CONFIG_VERSION);
        handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
        handler.removeMessages(MSG_PROCESS_PENDING_UPDATE);
        handler.removeMessages(MSG_ADD_PREFENCE_STE);
    }

    /**
     * Rebuilds the list from a fresh launcher query; a null result clears it.
     */
    private void reloadAllApps() {
        loadLauncherActivities();
        ArrayList<AppInfo> infos = loadAllEnabledApps();
        if (infos == null) {
            installedAppConfigs.clear();
            return;
        }
        installedAppConfigs = infos;

        if (autoSplitEnabled) {
            enableHintCategory.removeAll();
            addAppPreferences();
        }
    }

    /**
     * Same matching, sorting and pinning as sortInstallAppList, but returns the list instead of
     * storing it. It returns null when PackageManager or launcherActivities is missing, or when no
     * unpinned app is found.
     */
    private ArrayList<AppInfo> loadAllEnabledApps() { 
        ArrayList<AppInfo> adapterList = new ArrayList<AppInfo>();
        if (launcherActivities == null || packageManager == null) {
            return null;
        }

        AppInfo weChat = null;
        AppInfo qq = null;

        for (ResolveInfo info : launcherActivities) {
            boolean isStoredApp = isStoredApp(info);
            if (!isStoredApp) {
                continue;
            }

            String title = info.loadLabel(packageManager).toString();
            Drawable icon = info.loadIcon(packageManager);
            Bitmap bitmap = IconProcessUtils.createIconBitmap2(this, icon, info.activityInfo.packageName, true);
            if (bitmap == null) {
                if (icon != null) {
                    bitmap = ((BitmapDrawable)icon).getBitmap();
                }
            }
            AppInfo found = new AppInfo(title, info.activityInfo.packageName, bitmap, false, 1, 1);
            if (info.activityInfo.packageName.equals("com.tencent.mobileqq")) {
                qq = found;
            } else if (info.activityInfo.packageName.equals("com.tencent.mm")) {
                weChat = found;
            } else {
                adapterList.add(found);
            }

        }
        final int size = adapterList.size();
        // Even when pinned entries were found, the method returns null here, so reloadAllApps
        // clears the list.
        if (size <= 0) {
            if (weChat != null) {
                adapterList.add(0, weChat);
            }
            if (qq != null) {
                adapterList.add(0, qq);
            }
            return null;
        }
        AppInfo.sortItems(adapterList);// sort by locale
        if (weChat != null) {
            adapterList.add(0, weChat);
        }
        if (qq != null) {
            adapterList.add(0, qq);
        }
        LogUtils.logInfo(TAG, "loadAllEnableAppList list size = " + adapterList.size());
        return adapterList;
    }

    /**
     * Created together with the activity, so its messages run on that thread; the background
     * loaders only post to it.
     */
    private final AutoSplitHandler handler = new AutoSplitHandler(this);

    @Override
    public void onBackPressed() {
        // wait until the configs have been loaded
        if (!initialized) {
            // initialized is cleared again by a whitelist reload, so back is ignored during that
            // reload too.
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before initPreferences so the header preference gets the switch value at creation.
        readWhitelistSwitch();

        if (configManager == null) {
            configManager = MultiWindowConfig.getInstance();
        }
        
        isGestureEnabled=getResources().getBoolean(R.bool.config_guesture);
        if(!isGestureEnabled) {
            // The XML must be loaded before initPreferences, which looks up and casts its
            // preferences.
            addPreferencesFromResource(R.xml.sub_preference_auto_split);
        }else {
            addPreferencesFromResource(R.xml.main_preference);
        }
        layoutInflater = LayoutInflater.from(this);

        ListView lv = this.getListView();
        if(lv!=null){
            lv.setDivider(null);
            // Removes dividers and lets scrolling pause and resume the header animation.
            lv.setOnScrollListener(this);
        }

        pendingIntents.clear();
        setTitle(R.string.string_vivo_smartmultiwindow_about_auto_split_enter);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();

        // Must be set before loadLauncherActivities and the background load, which return early
        // without it.
        packageManager = getPackageManager();

        initPreferences();
        
        loadLauncherActivities();
        // Receivers go up before loading starts, so broadcasts that arrive during the load are
        // queued rather than lost.
        registerReceivers();

        needReload = false;
        // Loading finishes with MSG_CHECK_CONFIG_VERSION, which sets initialized and starts
        // replaying queued broadcasts.
        startLoadingAppConfigs(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed before the receivers are unregistered and the screen is
        // emptied, so no queued step runs on torn-down preferences.
        removePendingMessages();
        unregisterReceivers();
        if (autoSplitAnimation != null) {
            autoSplitAnimation.reset();
        }
        getPreferenceScreen().removeAll();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls, such as the highlight lookup in
        // onStart, read the new extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (autoSplitAnimation != null) {
            autoSplitAnimation.pauseAnimation();
        }

    }

    /**
     * Handles the main and flip checkboxes by key. It returns true to accept a Boolean change, and
     * false for a null or unknown preference, which rejects the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == null || newValue == null) {
            return false;
        }

        LogUtils.logInfo(TAG, "onPreferenceChange preference = " + preference + ", newValue = " + newValue);
        String key = preference.getKey();
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (key.equals(KEY_AUTO_SPLIT_ENTRANCE)) {
            if (newValue instanceof Boolean) {
                autoSplitEnabled = (Boolean)newValue;
                saveAutoSplitEnabled();

                if (autoSplitEnabled) {
                    // Before data is ready, the rows are not shown here; the load's
                    // MSG_CHECK_CONFIG_VERSION shows them later through loadAllAppConfigs.
                    if (dataReady) {
                        showAutoSplitEnabled();
                    }
                } else {
                    hideAutoSplitPreferences();
                }

            }
            return true;
        } else if (key.equals(KEY_FLIP_ENABLE_PREFERENCE)) {
            if (newValue instanceof Boolean) {
                boolean flipAutoOpenEnabled = ((Boolean)newValue).booleanValue();
                saveFlipValue(flipAutoOpenEnabled);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }

    /**
     * A click on the flip checkbox opens the guide dialog. createFlipDialog must run first because
     * it assigns the flipAnimation that is started here. Every click returns true.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == flipEnablePreference) {
            createFlipDialog().show();
            flipAnimation.start();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (autoSplitAnimation != null) {
            autoSplitAnimation.resumeAnimation();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        LogUtils.logInfo(TAG, "onScroll firstVisibleItem = " + firstVisibleItem + ", visibleItemCount = "
                + visibleItemCount + ", totalItemCount = " + totalItemCount);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtils.logInfo(TAG, "onScrollStateChanged state = " + scrollState + ", view = " + view);
        // The animation runs only while the list is idle and pauses during fling or touch
        // scrolling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (autoSplitAnimation != null) {
                autoSplitAnimation.resumeAnimation();
            }
        } else {
            if (autoSplitAnimation != null) {
                autoSplitAnimation.pauseAnimation();
            }
        }
    }

    @Override
    public void onItemBound() {
        itemChangeCount++;
    }

    /**
     * Persists a row's new checkbox state, always with type 1 and soft type 1; a null view is
     * ignored.
     */
    @Override
    public void onCheckboxClick(View view, String title, String packageName, boolean checked) {
        if (view == null) {
            return;
        }
        updateAppEnabled(title, packageName, checked, 1, 1);
    }

    /**
     * Holds the activity only weakly, so a message delivered after the activity is gone does
     * nothing.
     */
    private static final class AutoSplitHandler extends Handler {
        private final WeakReference<AboutAutoSplitMain> mainRef;

        public AutoSplitHandler(AboutAutoSplitMain aboutAutoSplitMain) {
            mainRef = new WeakReference<AboutAutoSplitMain>(aboutAutoSplitMain);
        }

        @Override
        public void handleMessage(Message msg) {
            AboutAutoSplitMain main = mainRef.get();
            if (main == null) {
                return;
            }
            int what = msg.what;
            switch (what) {
                case MSG_ADD_PREFENCE_STE:
                    main.addPreferencesStep();
                    break;
                // Shows the list if enabled, opens the gate for queued broadcasts after 500 ms,
                // marks the load done for READ_WHITE_LIST and applies the whitelist switch.
                case MSG_CHECK_CONFIG_VERSION:
                    main.loadAllAppConfigs();
                    main.initialized = true;
                    main.handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
                    main.sendDelayedMessage(main.handler, MSG_PROCESS_PENDING_INTENT, 500);
                    main.needReload = true;
                    main.applyWhitelistSwitch();
                    break;
                case MSG_PROCESS_PENDING_INTENT:
                    main.processPendingIntent();
                    break;
                case MSG_PROCESS_PENDING_UPDATE:
                    main.processPendingUpdate();
                    break;  
                // Polls every 500 ms until a load has finished, then clears the flag and re-reads
                // the whitelist on a background thread.
                case MSG_READ_WHITE_LIST:
                    main.handler.removeMessages(MSG_READ_WHITE_LIST);
                    if (!main.needReload) {
                        main.sendDelayedMessage(main.handler, MSG_READ_WHITE_LIST, 500);       
                    } else {
                        main.needReload = false;
                        main.startReadingWhitelistFromDb(main);
                    } 
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles screen events at once by pausing or resuming the animation. Package, storage and
     * whitelist events are queued as copies and replayed later through the handler.
     */
    private class AutoSplitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null || action.equals("")) {
                return;
            }

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {       
                if (autoSplitAnimation != null) {
                    autoSplitAnimation.pauseAnimation();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_USER_PRESENT)) {
                if (autoSplitAnimation != null) {
                    autoSplitAnimation.resumeAnimation();
                }
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // A copy is queued, so the intent's action and extras stay available when it is
                // replayed later.
                pendingIntents.add(new Intent(intent));
                // Before the first load finishes, or while a replay is running, the intent only
                // waits in the queue; MSG_CHECK_CONFIG_VERSION or the running replay picks it up.
                if (!initialized || processingIntent) {
                    return;
                }
                handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
                sendDelayedMessage(handler, MSG_PROCESS_PENDING_INTENT, 100);
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                pendingIntents.add(new Intent(intent));
                if (!initialized || processingIntent) {
                    return;
                }
                handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
                sendDelayedMessage(handler, MSG_PROCESS_PENDING_INTENT, 100);
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                pendingIntents.add(new Intent(intent));
                if (!initialized || processingIntent) {
                    return;
                }
                handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
                sendDelayedMessage(handler, MSG_PROCESS_PENDING_INTENT, 100);
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                isShuttingDown = true;
            } else if ("com.android.action.loadwhitelisttodatabase".equals(action)) {
                pendingIntents.add(new Intent(intent));
                // Same gate as the other queued actions, written as a positive test; the whitelist
                // re-read below is scheduled either way.
                if (!(!initialized || processingIntent)) {
                    handler.removeMessages(MSG_PROCESS_PENDING_INTENT);
                    sendDelayedMessage(handler, MSG_PROCESS_PENDING_INTENT, 100);
                }
                handler.removeMessages(MSG_READ_WHITE_LIST);
                sendDelayedMessage(handler, MSG_READ_WHITE_LIST, 100);
            } 
        }
    }

    /**
     * From getRomVersion() 12 on, it highlights the top-level preference whose key matches the
     * settings search argument, if any.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (FtBuild.getRomVersion() >= 12) {

            Intent intent = getIntent();

            if (intent == null) {
                return;
            }

            String targetHlight = intent.getStringExtra(":settings:fragment_args_key");

            if (targetHlight == null) {
                return;
            }

            ListView lv = this.getListView();
            PreferenceScreen ps = getPreferenceScreen();

            // Only direct children of the screen are compared, so keys nested in categories are
            // never highlighted.
            int count = ps.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference p = ps.getPreference(i);
                String itemKey = p.getKey();

                if (targetHlight.equals(itemKey)) {
                    float romVer = FtBuild.getRomVersion();
                    // below ROM 13 the list position is shifted by one
                    if (romVer >= 13) {
                        SmartMultWindowUtils.setListHighlightBackground(lv, i);
                    } else {
                        SmartMultWindowUtils.setListHighlightBackground(lv, i + 1);
                    }
                    return;
                }
            }
        }
    }

}
