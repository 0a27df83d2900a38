/*
 * Runs a settings screen for automatic split-screen on a tablet: a master switch and a style
 * option are stored in Settings.System, and a per-app checkbox list covers the apps that are
 * marked as type 1 in the app-config content provider. Heavy loading (provider query, launcher
 * query, icon bitmaps) runs on a HandlerThread, and its results reach the UI thread through
 * MessageHandler codes. STORE_AUTO_APP_CONFIG rebuilds the list and arms LOAD_PAGE_CONFIG, which
 * drains the package and whitelist broadcasts that AppEventReceiver queued. mStoreSocialAppConfig
 * is shared between both threads under the class-level lock. initPreferences must run before any
 * load, because it creates mAppEnabledCategory and mResolver.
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
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;
import android.view.KeyEvent;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Preference activity that also acts as its own listener for preference changes and clicks, list
 * scrolling, and per-row callbacks from ListItemPreference rows, so every UI event is routed back
 * into the methods of this class.
 */
public class AboutAutoSplitMainPad extends VivoHoverPreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        AbsListView.OnScrollListener, ListItemPreference.OnItemActionListener, ListItemPreference.OnItemStateListener {
    private static final String TAG = "AboutAutoSplitMainPad";
    /**
     * Message codes for mMessageHandler; callers usually remove pending copies of a code before
     * sending it again, so a burst of triggers collapses into one delivery.
     */
    private static final int ADD_APP_PREFERENCES_STEP = 1;
    private static final int STORE_AUTO_APP_CONFIG = 2;
    private static final int LOAD_PAGE_CONFIG = 3;
    private static final int PROCESS_CHANGED_APP = 4;
    private static final int REFRESH_PAGE = 5;

    /**
     * Static so that the static search provider, which has no activity instance, can write it as
     * well as onCreate; both read the same boolean resource.
     */
    private static boolean gestureEnabled;

    private int mAppsEnablePreferenceScreenIndex = 0;
    private LayoutInflater inflater;
    private VivoCheckBoxPreference flipCheckPreference;
    private HandlerThread mWorkThread;
    private Handler mWorkHandler;
    /**
     * initPreferences hands either the OLD or the NEW pair of day and night file lists to
     * splitAnimationUtils, depending on the ROM version.
     */
    private static final String[] PAGE_ANIMATION_FILES_OLD = {
            "about_auto_freeform.json", "about_auto_split.json"};
    private static final String[] PAGE_ANIMATION_FILES_NEW = {
            "about_auto_freeform.json", "about_auto_split.json"};
    private static final String[] PAGE_ANIMATION_FILES_OLD_NIGHT = {
            "about_auto_freeform.json", "about_auto_split.json"};
    private static final String[] PAGE_ANIMATION_FILES_NEW_NIGHT = {
            "about_auto_freeform.json", "about_auto_split.json"};
    /**
     * Empty, so setTitleTextResIds receives an empty list while the hint list below carries one
     * entry per animation file.
     */
    private static final int[] PAGE_TITLE_TEXT_IDS = new int[0];
    /**
     * Hint texts given to splitAnimationUtils as a List<Integer>; the two entries line up with the
     * two animation files.
     */
    private static final int[] PAGE2_SUMMARY_TEXT_IDS = {
            R.string.string_vivo_smartmultiwindow_about_auto_text_pad,
            R.string.string_vivo_smartmultiwindow_about_auto_text_pad};
    private static final int[] PAGE2_SUMMARY_TEXT_IDS100 = {
            R.string.string_vivo_smartmultiwindow_about_auto_text_pad,
            R.string.string_vivo_smartmultiwindow_about_auto_text_pad};
    /**
     * Set in initPreferences from the XML screen and cast to SplitStatePreference whenever its
     * state text is updated, so the XML must declare that type under this key.
     */
    private Preference mAutoSplitOption = null;
    private VivoCheckBoxPreference mAutoSplitSwitch = null;
    /**
     * Created in code in initPreferences and added to the screen only while the feature is
     * enabled; it holds one ListItemPreference per entry of mInstallAppList.
     */
    private PreferenceCategory mAppEnabledCategory = null;
    private PackageManager pm = null;
    /**
     * Every launcher activity on the device, refreshed by queryLauncherActivities;
     * queryLauncherApps and sortInstallAppList filter it down to configured apps.
     */
    private List<ResolveInfo> sResloveInfo = null;
    private ArrayList<ListItemPreference> mAppsPreferenceList = new ArrayList<>();
    /**
     * In-memory copy of the master switch; while it is false the app list is not rebuilt after
     * package events.
     */
    private boolean mEnable = false;
    /**
     * Device-protected SharedPreferences with one boolean per package, created on the first
     * successful config load; while it is null, getAppEnabled falls back to the cached
     * item.enable.
     */
    private SharedPreferences smsEnableSp = null;
    /**
     * Provider rows whose type is 1; this set decides which apps may appear in the list, and it is
     * read and rewritten only under the AboutAutoSplitMainPad.class lock.
     */
    private ArrayList<AppInfo> mStoreSocialAppConfig = new ArrayList<>();
    private ArrayList<AppInfo> mStoreOtherAppConfig = new ArrayList<>();
    /**
     * Display list: configured apps that have a launcher activity, alphabetised by
     * AppInfo.sortItems, with two pinned packages moved to the front.
     */
    private ArrayList<AppInfo> mInstallAppList = new ArrayList<>();
    private AlertDialog flipGuideDialog;
    private AnimationDrawable flipAnimation;
    private ContentResolver mResolver = null;
    private boolean mHasRegisteredReceiver = false;
    private AppEventReceiver mAppEventReceiver = new AppEventReceiver();
    /**
     * Set once ACTION_SHUTDOWN arrives; from then on, external-storage-unavailable broadcasts are
     * not processed, so the list is not emptied while the device powers down.
     */
    private boolean mShutdownFlag = false;
    /**
     * False until the first STORE_AUTO_APP_CONFIG message is handled; while false, back presses
     * are ignored and queued broadcasts wait instead of being processed at once.
     */
    private boolean mActivityResumed = false;
    /**
     * Set to true only at the end of a completed loadSavedAppConfigs; turning the switch on shows
     * the list at once only when this is true.
     */
    private boolean mDataIsReady = false;
    /**
     * Paging cursor for addPreferencesStep; it counts rows already requested, in steps of three.
     */
    private int mCurrentBoundCount = 0;

    /**
     * FIFO of copies of received broadcasts; processPendingIntent removes and handles the head,
     * one per LOAD_PAGE_CONFIG message.
     */
    private ArrayList<Intent> mPendingIntents = new ArrayList<>();
    /**
     * Consumed one entry at a time by processPendingApp, with PROCESS_CHANGED_APP re-armed after
     * each entry.
     */
    private ArrayList<AppInfo> mPendingAppInfoArray = new ArrayList<>();
    /**
     * Re-entry guard so that processPendingIntent handles only one intent at a time; the receiver
     * also checks it before scheduling more work.
     */
    private boolean mProcessingIntent = false;
    /**
     * Set true after each STORE_AUTO_APP_CONFIG; a REFRESH_PAGE message keeps polling every 500 ms
     * until it sees true, then clears it and schedules a delayed re-init.
     */
    private boolean mNeedReloadData = false;
    /**
     * Raw string read from Settings.System; the shown code only logs when it is null.
     */
    private String mWhitelistSwitch = null;
    private SettingsObserver mSettingsObserver;

    private AboutSplitAnimationUtilsPad splitAnimationUtils;
    private PreferenceCategory mFlipPreference = null;
    private PreferenceCategory mFlipPreference_Enable_Screen = null;
    PreferenceCategory mFlip_Info_Screen = null;
    private AlertDialog mOptionDialog;
    /**
     * The stored option value indexes this array directly: 0 selects the split title and 1 the
     * freeform title, in the same order as the choices in the dialog.
     */
    private int[] autoSplitOptionArrayTitle = {
            R.string.string_vivo_smartmultiwindow_about_auto_style_split_pad,
            R.string.string_vivo_smartmultiwindow_about_auto_style_freeform_pad
    };
    private int mAutoSplitOptionValue = 0;

    /**
     * Static, so the search indexer can get the entry without creating the activity; it returns a
     * single entry that points at this screen's XML and its launch action.
     */
    public static final SearchIndex.SearchProvider searchDataProvider = new SearchProviderBase() {
        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enable) {
            ArrayList<SearchEntry> result = new ArrayList<>();
            SearchEntry searchEntry = new SearchEntry(context);
            gestureEnabled = context.getResources().getBoolean(R.bool.config_guesture);
            LogUtils.logInfo(TAG, "SEARCH_INDEX_DATA_PROVIDER isEnableGuesture = " + gestureEnabled);
            searchEntry.xmlResId = R.xml.sub_preference_auto_split_pad;
            searchEntry.className = AboutAutoSplitMainPad.class.getName();
            searchEntry.intentAction = "com.vivo.smartmultiwindow.aboutautosplitpad_activity";
            searchEntry.intentTargetPackage = "com.vivo.smartmultiwindow";
            result.add(searchEntry);
            return result;
        }
    };
    private MultiWindowConfig configManager = null;

    /**
     * Adds up to three rows from mInstallAppList per call and schedules itself again after 200 ms.
     * With 7 apps: start 0 adds 3 (cursor 3), start 3 adds 3 (cursor 6), start 6 adds 1 (cursor 9
     * ≥ 7), and LOAD_PAGE_CONFIG is then armed in place of another step.
     */
    private void addPreferencesStep() {
        int size = mInstallAppList.size();
        int countPrePage = 3;
        int boundCount = 0;
        int start = mCurrentBoundCount;
        // Clamps the last page: start 6 with size 7 gives 7 - 6 = 1 row instead of 3.
        boundCount = (start + countPrePage) <= size ? countPrePage : (size - start);
        LogUtils.logInfo(TAG, "addPreferencesStep start = " + start + ", size = " + boundCount +
                ", mAppsEnablePreferenceScreenIndex = " + mAppsEnablePreferenceScreenIndex);
        ListItemPreference preference = null;
        for (int i = 0; i < boundCount; i++) {
            AppInfo item = mInstallAppList.get(start + i);
            preference = new ListItemPreference(AboutAutoSplitMainPad.this);
            preference.addBoundListener(this);
            preference.setIconBitmap(item.icon);
            preference.setChecked(getAppEnabled(item.pkg));
            preference.setTitleText(item.title);
            preference.setPackageName(item.pkg);
            preference.addCheckListener(this);
            preference.setPosition(1);
            mAppEnabledCategory.setOrder(Integer.MAX_VALUE);
            mAppEnabledCategory.addPreference(preference);
        }
        // Advances by the full page size, not by boundCount, so the cursor can pass size after the
        // last page; the >= test below still ends the paging.
        mCurrentBoundCount += countPrePage;
        if (mCurrentBoundCount >= size) {
            mMessageHandler.removeMessages(LOAD_PAGE_CONFIG);
            sendDelayedMessage(mMessageHandler, LOAD_PAGE_CONFIG, 200);
        } else {
            sendDelayedMessage(mMessageHandler, ADD_APP_PREFERENCES_STEP, 200);
        }
    }

    /**
     * Drops the queued messages for the four listed codes so their handlers do not run during or
     * after teardown.
     */
    private void cancelMessages() {
        mMessageHandler.removeMessages(STORE_AUTO_APP_CONFIG);
        mMessageHandler.removeMessages(LOAD_PAGE_CONFIG);
        mMessageHandler.removeMessages(PROCESS_CHANGED_APP);
        mMessageHandler.removeMessages(ADD_APP_PREFERENCES_STEP);
    }

    /**
     * Saves one app's checkbox in three places, in order: the in-memory cache and
     * SharedPreferences, then the provider row (update, or insert when no row matched), then the
     * single system setting. An exception in a later step is logged and stops the remaining steps,
     * while the earlier writes stay.
     */
    private void updateAppEnabled(String title, String pkg, boolean enable, int type, int softtype) {
        if (pkg == null)
            return;
        LogUtils.logInfo(TAG, "updateAppEnabled mResolver = " + mResolver + ", pkg = " + pkg + ", enable = " + enable) ;
        if (mResolver == null)
            return;

        ContentValues values = new ContentValues();
        values.clear();
        values.put("title", title);
        values.put("pkg", pkg);
        values.put("enable", enable);
        values.put("type", type);
        values.put("soft_type", softtype);

        try {
            updateAppEnableState(pkg, enable);
            int num = mResolver.update(AppContract.AppsConfigContract.getAppsConfigUri(),
                    values, "pkg = ?", new String[]{pkg});
            LogUtils.logInfo(TAG, "updateAppEnabled num = " + num);
            // An update count of zero means no row exists for this package yet, so the same values
            // are inserted, which makes the write an upsert.
            if (num <= 0) {
                mResolver.insert(AppContract.AppsConfigContract.getAppsConfigUri(), values);
            }
            updateAppItemSetting(pkg, enable);
        } catch (Exception e) {
            LogUtils.logDebug(TAG, "updateAppEnabled fail", e);
        }
    }

    /**
     * The dialog opens with the current option preselected. Picking an entry updates the row's
     * state text, stores the new index in Settings.System, and closes the dialog 100 ms later
     * through mMessageHandler rather than inside the click callback.
     */
    private void showOptionDialog() {
        mOptionDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(R.string.string_vivo_smartmultiwindow_about_auto_style_title_pad)
                .setPositiveButton(R.string.string_vivo_smartmultiwindow_cancel, AboutAutoSplitMainPad::dismissDialog)
                .setOnKeyListener(AboutAutoSplitMainPad::onDialogKey)
                .setSingleChoiceItems(R.array.auto_split_choices, mAutoSplitOptionValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        if (mAutoSplitOption != null &&  autoSplitOptionArrayTitle.length > 0) {
                            ((SplitStatePreference)mAutoSplitOption).setStateText(getResources().getString(autoSplitOptionArrayTitle[which]));
                            mAutoSplitOptionValue = which;
                            saveSplitOption();
                        }
                        mMessageHandler.postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 100);
                    }
                }).create();
        mOptionDialog.setCanceledOnTouchOutside(true);
        mOptionDialog.show();
    }

    /**
     * Returns true for every key, so all key events are consumed: Home, Back and Menu close the
     * dialog, and any other key does nothing.
     */
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * Called on the UI thread in onCreate and on the worker thread from both scheduling helpers; a
     * failed or missing read leaves mWhitelistSwitch null and only logs.
     */
    private void loadWhitelistSwitch() {
        try {
            mWhitelistSwitch = Settings.System.getString(getContentResolver(),
                    "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception e) {
            LogUtils.logError(TAG, "-getWhiteListSwitchSetting-e = " + e);
        }
        if (mWhitelistSwitch == null) {
            LogUtils.logError(TAG, "-getWhiteListSwitchSetting-mWhitelistSwitch is null.");
        }
    }

    /**
     * Works out the checkbox state for a package. A null package or an empty config gives false. A
     * package found in the config gives its SharedPreferences value (default true), which is also
     * written back into the cached item. A package not in the config gives true. For example, a
     * configured package with no stored preference shows as checked.
     */
    private boolean getAppEnabled(String pkg) {
        synchronized (AboutAutoSplitMainPad.class) {
            if (pkg == null || mStoreSocialAppConfig == null || mStoreSocialAppConfig.size() <= 0) {
                return false;
            }
            for (AppInfo item : mStoreSocialAppConfig) {
                if (item == null || item.pkg == null)
                    continue;
                if (item.pkg.equals(pkg)) {
                    if (smsEnableSp != null) {
                        item.enable = smsEnableSp.getBoolean(pkg, true);
                    }
                    LogUtils.logInfo(TAG, "getAppEnableFromStoreList item.pkg = " + item.pkg
                            + "   item.enable=" + item.enable);
                    return item.enable;
                }
            }
            return true;
        }
    }

    /**
     * Writes the new state for every config entry with this package; commit() writes
     * synchronously, so the preference is stored before the provider is updated.
     */
    private void updateAppEnableState(String pkg, boolean enabled) {
        synchronized (AboutAutoSplitMainPad.class) {
            if (pkg == null || mStoreSocialAppConfig.size() <= 0)
                return;
            for (AppInfo item : mStoreSocialAppConfig) {
                if (item == null || item.pkg == null)
                    continue;
                if (item.pkg.equals(pkg)) {
                    if (smsEnableSp != null) {
                        smsEnableSp.edit().putBoolean(pkg, enabled).commit();
                        LogUtils.logDebug(TAG, "updateAppEnable pkg = " + pkg + ", enable=" + enabled);
                    }
                    item.enable = enabled;
                }
            }
        }
    }

    /**
     * Stores the flip checkbox as 1 or 0; failures are logged and the checkbox keeps its new
     * visual state.
     */
    private void saveFlipValue(boolean value) {
        LogUtils.logInfo(TAG, "saveFlipValue newValue = " + value);
        try {
            Settings.System.putInt(getContentResolver(), "vivo_flip_show_split_screen_message_enabled",
                    value ? 1 : 0);
        } catch (Exception e) {
            LogUtils.logDebug(TAG, "getInt VIVO_SETTINGS_SMARTMULTIWINDOW_FLIP_MESSAGE error", e);
        }
    }

    /**
     * Handles a package install: the list is rebuilt only when reloadInstalledApps reports a
     * change and the feature is on; otherwise only mInstallAppList changes.
     */
    private void onPackagesChanged(String[] changedPkgs, int operation) {
        boolean result = reloadInstalledApps(changedPkgs, operation);
        if (!mEnable || !result) {
            return;
        }
        if (result && mEnable) {
            mAppEnabledCategory.removeAll();
            populateAppPreferences();
        }
    }

    /**
     * Full rescan used for external-storage events. queryLauncherApps returns null when the
     * PackageManager or launcher cache is missing, or when no configured app other than the two
     * pinned packages matched; in those cases the display list is emptied.
     */
    private void refreshInstalledApps() {
        queryLauncherActivities();
        ArrayList<AppInfo> result = queryLauncherApps();
        if (result == null) {
            mInstallAppList.clear();
            return;
        }
        mInstallAppList = result;
        if (!mEnable) {
            return;
        }
        mAppEnabledCategory.removeAll();
        populateAppPreferences();
    }

    /**
     * Builds a fresh display list from the cached launcher activities, keeping only configured
     * packages and creating an icon bitmap for each one.
     */
    private ArrayList<AppInfo> queryLauncherApps() {
        ArrayList<AppInfo> list = new ArrayList<>();
        if (sResloveInfo == null || pm == null) {
            return null;
        }
        // The two pinned packages are held aside during the sort and inserted at index 0
        // afterwards, second one first. Sorted [A, B] becomes [P2, A, B] and then [P1, P2, A, B].
        AppInfo tencentqq = null;
        AppInfo tencentwechat = null;
        for (ResolveInfo r : sResloveInfo) {
            if (!isInSocialList(r))
                continue;
            String label = r.loadLabel(pm).toString();
            Drawable icon = r.loadIcon(pm);
            // When icon processing yields no bitmap, the raw drawable's own bitmap is used
            // instead.
            Bitmap bitmapIcon = IconProcessUtils.createIconBitmap2(this, icon, r.activityInfo.packageName, true);
            if (bitmapIcon == null  && icon != null) {
                bitmapIcon = ((BitmapDrawable) icon).getBitmap();
            }
            AppInfo data = new AppInfo(label, r.activityInfo.packageName, bitmapIcon, false, 1, 1);
            if (r.activityInfo.packageName.equals("com.tencent.mobileqq")) {
                tencentqq = data;
            } else if (r.activityInfo.packageName.equals("com.tencent.mm")) {
                tencentwechat = data;
            } else {
                list.add(data);
            }
        }
        if (list.size() <= 0) {
            if (tencentwechat != null) {
                list.add(0, tencentwechat);
            }
            if (tencentqq != null) {
                list.add(0, tencentqq);
            }
            return null;
        }
        AppInfo.sortItems(list);
        if (tencentwechat != null) {
            list.add(0, tencentwechat);
        }
        if (tencentqq != null) {
            list.add(0, tencentqq);
        }
        LogUtils.logInfo(TAG, "loadAllEnableAppList list size = " + list.size());
        return list;
    }

    /**
     * Queries every activity in the launcher category across all packages; the result feeds the
     * later filtering by config membership.
     */
    private void queryLauncherActivities() {
        if (pm == null) {
            return;
        }
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        sResloveInfo = pm.queryIntentActivities(mainIntent, 0);
    }

    /**
     * Runs on the worker thread and replaces mInstallAppList with a newly built list rather than
     * changing the current one; without a PackageManager or launcher cache, the list becomes
     * empty.
     */
    private void sortInstallAppList() {
        ArrayList<AppInfo> sortedList = new ArrayList<>();
        if (sResloveInfo == null || pm == null) {
            mInstallAppList = sortedList;
            return;
        }

        // QQ and WeChat are kept out of the sort and put at the top of the list
        AppInfo tencentqq = null;
        AppInfo tencentwechat = null;
        for (ResolveInfo r : sResloveInfo) {
            if (!isInSocialList(r)) {
                continue;
            }

            String label = r.loadLabel(pm).toString();
            Drawable icon = r.loadIcon(pm);
            Bitmap bitmapIcon = IconProcessUtils.createIconBitmap2(this, icon, r.activityInfo.packageName, true);
            if (bitmapIcon == null  && icon != null) {
                bitmapIcon = ((BitmapDrawable) icon).getBitmap();
            }
            AppInfo data = new AppInfo(label, r.activityInfo.packageName, bitmapIcon, false, 1, 1);
            if (r.activityInfo.packageName.equals("com.tencent.mobileqq")) {
                tencentqq = data;
            } else if (r.activityInfo.packageName.equals("com.tencent.mm")) {
                tencentwechat = data;
            } else {
                sortedList.add(data);
            }
        }

        // With no unpinned apps there is nothing to sort, so only the pinned packages (if
        // installed) go into the list.
        if (sortedList.size() <= 0) {
            if (tencentwechat != null) {
                sortedList.add(0, tencentwechat);
            }
            if (tencentqq != null) {
                sortedList.add(0, tencentqq);
            }
            mInstallAppList = sortedList;
            return;
        }
        AppInfo.sortItems(sortedList);
        if (tencentwechat != null) {
            sortedList.add(0, tencentwechat);
        }
        if (tencentqq != null) {
            sortedList.add(0, tencentqq);
        }
        mInstallAppList = sortedList;
        LogUtils.logInfo(TAG, "sortInstallAppList mInstallAppList size = " + sortedList.size());
    }

    /**
     * Returns the launcher activities of one package by filtering the full launcher query. The
     * result is null only when there is no PackageManager, and an empty list when the package has
     * none; pkg must be non-null because equals is called on it.
     */
    private static List<ResolveInfo> queryPackageActivities(PackageManager packageManager, String pkg) {
        if (packageManager == null) {
            return null;
        }

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> lists = packageManager.queryIntentActivities(mainIntent, 0);

        List<ResolveInfo> result = new ArrayList<>();
        if (lists != null) {
            for (int i = 0, size = lists.size(); i < size; i++) {
                ResolveInfo info = (ResolveInfo) lists.get(i);
                if (info == null || info.activityInfo == null) {
                    continue;
                }
                if (pkg.equals(info.activityInfo.packageName)) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * For each package, takes its first launcher activity that is in the config and either
     * refreshes the matching list entry (keeping its enable, type and softType) or appends a new
     * one. If anything matched, the list is re-sorted and the two pinned packages are moved back
     * to the front. Returns true only when at least one package matched and the list is non-empty.
     */
    private boolean reloadInstalledApps(String[] packageNames, int operation) {
        PackageManager pm = this.pm;
        if (packageNames == null || pm == null) {
            return false;
        }

        boolean needResort = false;
        for (String packageName : packageNames) {
            LogUtils.logDebug(TAG, "reLoadInstallAppList packageName = " + packageName + ", operation = " + operation);
            List<ResolveInfo> lists = queryPackageActivities(pm, packageName);
            if (lists != null) {
                for (ResolveInfo r : lists) {
                    if (!isInSocialList(r)) {
                        continue;
                    }
                    ComponentName localComponentName = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
                    String label = r.loadLabel(pm).toString();
                    Drawable icon = r.loadIcon(pm);
                    Bitmap bitmapIcon = IconProcessUtils.createIconBitmap2(this, icon, r.activityInfo.packageName, true);
                    if (bitmapIcon == null && icon != null) {
                        bitmapIcon = ((BitmapDrawable) icon).getBitmap();
                    }
                    LogUtils.logInfo(TAG, "reLoadInstallAppList matched component = " + localComponentName);
                    // New entries start enabled; existing entries keep their current enable value
                    // through update().
                    AppInfo entity = new AppInfo(label, r.activityInfo.packageName, bitmapIcon, true, 1, 1);
                    AppInfo itemInList = AppInfo.findByPkg(mInstallAppList, r.activityInfo.packageName);
                    LogUtils.logInfo(TAG, "reLoadInstallAppList find in install list = " + itemInList);
                    if (itemInList != null) {
                        itemInList.update(label, r.activityInfo.packageName, bitmapIcon, itemInList.enable
                                , itemInList.type, itemInList.softType);
                    } else {
                        mInstallAppList.add(entity);
                    }
                    needResort = true;
                    // Only one entry is made per package, even when a package exposes several
                    // launcher activities.
                    break;
                }
            }
        }
        if (mInstallAppList.size() <= 0) {
            return false;
        }
        if (!needResort) {
            return false;
        }
        // Sorting mixes the pinned packages in with the others, so they are taken out and
        // re-inserted at index 0, second then first, to restore the fixed front order.
        AppInfo.sortItems(mInstallAppList);
        AppInfo qq = AppInfo.findByPkg(mInstallAppList, "com.tencent.mobileqq");
        AppInfo wechat = AppInfo.findByPkg(mInstallAppList, "com.tencent.mm");
        if (wechat != null) {
            mInstallAppList.remove(wechat);
        }
        if (qq != null) {
            mInstallAppList.remove(qq);
        }
        if (wechat != null) {
            mInstallAppList.add(0, wechat);
        }
        if (qq != null) {
            mInstallAppList.add(0, qq);
        }
        return needResort;
    }

    /**
     * Removes every list entry whose package is in packageNames. exceptionFilterList keeps a name
     * listed twice from recording its indexes twice. Indexes are sorted, and items are looked up
     * from the highest index down, so [1, 4] handles 4 before 1 and each lookup still finds the
     * item recorded at that index.
     */
    private void removeUninstalledApps(String[] packageNames, int operation) {
        ArrayList<String> exceptionFilterList= new ArrayList<>();
        ArrayList<Integer> indexList = new ArrayList<>();
        exceptionFilterList.clear();

        int count = mInstallAppList.size();
        if (packageNames == null || count <= 0) {
            return;
        }

        for (String packageName : packageNames) {
            for (int i=0; i<count; i++) {
                String pkgName = mInstallAppList.get(i).pkg;
                if (pkgName.equals(packageName)) {
                    if (!exceptionFilterList.contains(packageName)) {
                        indexList.add(i);
                    }
                }
            }
            exceptionFilterList.add(packageName);
        }

        Collections.sort(indexList);

        for (int j = indexList.size() - 1; j >= 0; j--) {
            int index = (Integer)indexList.get(j);
            AppInfo item = (AppInfo)this.mInstallAppList.get(index);
            this.mInstallAppList.remove(item);
        }
        if (!mEnable) {
            return;
        }
        mAppEnabledCategory.removeAll();
        populateAppPreferences();
    }

    /**
     * Handles a package change: all entries for the package are removed, then reloadInstalledApps
     * adds it back if it still has a configured launcher activity. A package whose launcher
     * component was disabled therefore disappears, and an updated one comes back with a fresh
     * label and icon.
     */
    private void removeAppsFromList(String[] packageNames, int operation) {
        if (packageNames == null) {
            return;
        }
        boolean changed = false;
        for (String packageName : packageNames) {
            while (true) {
                if (this.mInstallAppList.size() <= 0) {
                    break;
                }
                AppInfo itemFound = AppInfo.findByPkg(this.mInstallAppList, packageName);
                if (itemFound == null) {
                    break;
                }
                this.mInstallAppList.remove(itemFound);
                changed = true;
            }
        }

        if (!changed) {
            return;
        }
        reloadInstalledApps(packageNames, operation);
        if (!mEnable) {
            return;
        }
        mAppEnabledCategory.removeAll();
        populateAppPreferences();
    }

    /**
     * Mode codes as set by handleBroadcastIntent: 1 install, 2 change or replacing install, 3
     * removal, 4 external apps available, 5 external apps unavailable. Modes 0 and anything above
     * 5 are ignored, and modes 4 and 5 rescan everything instead of using the package list.
     */
    private void processAppOperation(int mode, String[] packageName) {
        LogUtils.logInfo(TAG, "processAppOpration opration = " + mode);
        if (mode <= 0 || mode > 5) {
            return;
        }

        if (packageName == null || packageName.length <= 0) {
            return;
        }

        if (1 == mode) {
            onPackagesChanged(packageName, mode);
        } else if (3 == mode) {
            removeUninstalledApps(packageName, mode);
        } else if (2 == mode) {
            removeAppsFromList(packageName, mode);
        } else if (4 == mode || 5 == mode) {
            refreshInstalledApps();
        }
    }

    /**
     * Runs on the UI thread from processPendingIntent; it turns one queued broadcast into a mode
     * code and package list, or starts a full reload for a whitelist broadcast.
     */
    private void handleBroadcastIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null)
            return;

        int operation = 0;
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                LogUtils.logInfo(TAG, "get intent data null, return");
                return;
            }
            String pkgName = uri.getSchemeSpecificPart();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (pkgName == null || pkgName.length() == 0) {
                return;
            }

            operation = 0;
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                operation = 2;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // A removal during a replacing update maps to 0, which processAppOperation
                // ignores; the ADDED broadcast with the replacing flag that follows then refreshes
                // the entry.
                operation = !replacing ? 3 : 0;
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // a replacing install is handled like a package change
                operation = !replacing ? 1 : 2;
            }
            processAppOperation(operation, new String[] {pkgName});
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            String[] mediaList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (mediaList == null || mediaList.length == 0) {
                return;
            }
            operation = 4;
            processAppOperation(operation, mediaList);
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            String[] mediaList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (mediaList == null || mediaList.length == 0) {
                return;
            }
            // After shutdown has started, unavailable-storage events are dropped so the list is
            // left as it is.
            if (mShutdownFlag) {
                return;
            }
            operation = 5;
            processAppOperation(operation, mediaList);
        } else if ("com.android.action.loadwhitelisttodatabase".equals(action)) {
            LogUtils.logInfo(TAG, "receive brd check mDataIsReady = " + mDataIsReady);
            if (mAutoSplitSwitch != null) {
                    mDataIsReady = false;
                    mActivityResumed = false;

                    queryLauncherActivities();
                    scheduleReload();
            }
        }
    }

    /**
     * Screen events only restart the header animation. Package, storage and whitelist broadcasts
     * are copied into mPendingIntents; they are scheduled at once only when the first load is done
     * and no intent is being processed. Otherwise they wait for the LOAD_PAGE_CONFIG that
     * STORE_AUTO_APP_CONFIG arms. Shutdown only sets a flag.
     */
    private class AppEventReceiver extends BroadcastReceiver {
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
                if (splitAnimationUtils == null)
                    return;
                splitAnimationUtils.scheduleAnimation();
                return;
            } else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)) {
                if (splitAnimationUtils == null)
                    return;
                splitAnimationUtils.scheduleAnimation();
                return;
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // A copy is queued so the handling can happen later, after onReceive has returned.
                mPendingIntents.add(new Intent(intent));
                // Returning here skips the shared scheduling at the end; the intent stays queued
                // for a later LOAD_PAGE_CONFIG.
                if (!mActivityResumed || mProcessingIntent)
                    return;
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                mPendingIntents.add(new Intent(intent));
                if (!mActivityResumed || mProcessingIntent)
                    return;
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                mPendingIntents.add(new Intent(intent));
                if (!mActivityResumed || mProcessingIntent)
                    return;
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                mShutdownFlag = true;
                return;
            } else if ("com.android.action.loadwhitelisttodatabase".equals(action)) {
                mPendingIntents.add(new Intent(intent));
                if (mActivityResumed && !mProcessingIntent) {
                    mMessageHandler.removeMessages(LOAD_PAGE_CONFIG);
                    sendDelayedMessage(mMessageHandler, LOAD_PAGE_CONFIG, 100);
                }
                // REFRESH_PAGE is armed whether or not the page is ready; it polls until
                // mNeedReloadData is set and then reloads the whitelist.
                mMessageHandler.removeMessages(REFRESH_PAGE);
                sendDelayedMessage(mMessageHandler, REFRESH_PAGE, 100);
                return;
            } else {
                return;
            }

            // Reached only by package and storage events that may run now; any pending
            // LOAD_PAGE_CONFIG is replaced, so events that arrive within 100 ms share one
            // delivery, and processPendingIntent re-arms itself until the queue is empty.
            mMessageHandler.removeMessages(LOAD_PAGE_CONFIG);
            sendDelayedMessage(mMessageHandler, LOAD_PAGE_CONFIG, 100);
            return;
        }
    }

    /**
     * Worker-thread reload: configs first, because sortInstallAppList filters through
     * isInSocialList, which reads them; the UI rebuild then follows through STORE_AUTO_APP_CONFIG.
     */
    private void scheduleReload() {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                loadSavedAppConfigs();
                sortInstallAppList();
                sendDelayedMessage(mMessageHandler, STORE_AUTO_APP_CONFIG, 100);
            }
        });
    }

    /**
     * Builds a new dialog on every call and replaces flipAnimation with the background of its
     * image view; the caller starts the animation after show(), and dismissing the dialog stops
     * it.
     */
    private AlertDialog createFlipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = inflater.inflate(R.layout.layout_splitscreen_flip_dialog, null);
        flipAnimation = (AnimationDrawable)((ImageView) layout.findViewById(R.id.anim_view)).getBackground();
        builder.setTitle(R.string.string_vivo_splitscreen_flip_phone_guide_hint);
        builder.setView(layout);
        builder.setPositiveButton(R.string.string_splitscreen_flip_dialog_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (flipAnimation.isRunning()) {
                    flipAnimation.stop();
                }
            }
        });
        flipGuideDialog = builder.create();
        return flipGuideDialog;
    }

    /**
     * Creates the flip categories and checkbox once, only when the multi-display state is on. The
     * checkbox starts from the stored flip setting, and a missing setting counts as 1 (checked).
     */
    private void initFlipPreferences() {
        if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            return;
        }
        if (null == mFlipPreference_Enable_Screen) {
            mFlipPreference = new PreferenceCategory(this);
            mFlipPreference_Enable_Screen = new PreferenceCategory(this);
            mFlipPreference_Enable_Screen.setKey("key_smartmultiwindow_autosplit_flip_enable_cat");
            mFlipPreference_Enable_Screen.setTitle(R.string.string_splitscreen_flip_click_know);
        }

        if (flipCheckPreference == null) {
            flipCheckPreference = new VivoCheckBoxPreference(this);
            flipCheckPreference.setOnPreferenceChangeListener(this);
            int initFlipValue = 0;
            try {
                initFlipValue = Settings.System.getInt(getContentResolver(),
                        "vivo_flip_show_split_screen_message_enabled", 1);
            } catch (Exception e) {
                LogUtils.logDebug(TAG, "getInt VIVO_SETTINGS_SMARTMULTIWINDOW_FLIP_MESSAGE error", e);
            }
            LogUtils.logInfo(TAG, "initFlipPreferencesView:initFlipValue= " + initFlipValue);
            flipCheckPreference.setChecked(initFlipValue == 1);
            flipCheckPreference.setTitle(R.string.string_splitscreen_flip_to_open_app);
            flipCheckPreference.setKey("key_smartmultiwindow_autosplit_flip_enable_checkbox");
            flipCheckPreference.setOnPreferenceChangeListener(this);
            flipCheckPreference.setTextAreaClickable(true);
        }
        if (mFlip_Info_Screen == null) {
            mFlip_Info_Screen = new PreferenceCategory(this);
            mFlip_Info_Screen.setTitle(R.string.string_splitscreen_flip_info_msg);
        }
    }

    /**
     * Removes the flip group first so repeated calls never add it twice, then re-adds it with
     * order Integer.MAX_VALUE so it sorts after the option and app list. The checkbox is re-read
     * from Settings.System, so an outside change shows up.
     */
    private void addFlipPreferencesView() {
        if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            return;
        }
        if (null == mFlipPreference_Enable_Screen || null == mFlip_Info_Screen
                || null == flipCheckPreference) {
            return;
        }
        mFlipPreference_Enable_Screen.removePreference(flipCheckPreference);
        //remove all preference
        getPreferenceScreen().removePreference(mFlipPreference);
        getPreferenceScreen().removePreference(mFlipPreference_Enable_Screen);
        getPreferenceScreen().removePreference(mFlip_Info_Screen);

        //Add all necessary preference
        int initFlipValue = 0;
        try {
            initFlipValue = Settings.System.getInt(getContentResolver(),
                    "vivo_flip_show_split_screen_message_enabled", 1);
        } catch (Exception ignored) {
        }
        LogUtils.logInfo(TAG, "addFlipPreferencesView:initFlipValue= " + initFlipValue);
        mFlipPreference.setOrder(Integer.MAX_VALUE);
        getPreferenceScreen().addPreference(mFlipPreference);

        mFlipPreference_Enable_Screen.setOrder(Integer.MAX_VALUE);
        getPreferenceScreen().addPreference(mFlipPreference_Enable_Screen);

        mFlip_Info_Screen.setOrder(Integer.MAX_VALUE);
        getPreferenceScreen().addPreference(mFlip_Info_Screen);
        flipCheckPreference.setOrder(Integer.MAX_VALUE);
        mFlipPreference_Enable_Screen.addPreference(flipCheckPreference);
        flipCheckPreference.setChecked(initFlipValue == 1);
    }

    /**
     * Detaches the checkbox from its category and takes all three flip categories off the screen;
     * removePreference is used for each, whether or not they are currently added.
     */
    private void removeFlipPreferencesView() {
        if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            return;
        }
        if(null == mFlipPreference_Enable_Screen || null == mFlip_Info_Screen
                || null == flipCheckPreference) {
            return;
        }

        mFlipPreference_Enable_Screen.removePreference(flipCheckPreference);
        getPreferenceScreen().removePreference(mFlipPreference);
        getPreferenceScreen().removePreference(mFlipPreference_Enable_Screen);
        getPreferenceScreen().removePreference(mFlip_Info_Screen);
    }

     /**
      * Called when REFRESH_PAGE fires; on the worker thread it only re-reads the whitelist setting
      * and then triggers a UI rebuild after 1000 ms. The app configs are reloaded by
      * scheduleReload instead.
      */
     private void scheduleDelayedInit(Context context) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                loadWhitelistSwitch();
                sendDelayedMessage(mMessageHandler, STORE_AUTO_APP_CONFIG, 1000);
            }
        });
    }

    /**
     * First load after onCreate. Configs must come before sorting, because the launcher filter
     * reads them, and sResloveInfo was already filled in onCreate, before this task was posted.
     */
    private void scheduleInitialLoad(Context context) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                loadSavedAppConfigs();
                sortInstallAppList();
                loadWhitelistSwitch();
                sendDelayedMessage(mMessageHandler, STORE_AUTO_APP_CONFIG, 100);
            }
        });
    }

    /**
     * Membership test used by every list builder: true only when the activity's package equals a
     * package in the type-1 config; an empty config excludes every app.
     */
    private boolean isInSocialList(ResolveInfo info) {
        if (info == null ) {
            return false;
        }
        if (info.activityInfo == null) {
            return false;
        }
        String pkg = info.activityInfo.packageName;
        if (pkg == null) {
            return false;
        }
        synchronized (AboutAutoSplitMainPad.class) {
            if (mStoreSocialAppConfig == null || mStoreSocialAppConfig.size() <= 0) {
                return false;
            }
            for (AppInfo item : mStoreSocialAppConfig) {
                if (item.pkg == null) {
                    continue;
                }
                if (item.pkg.equals(pkg)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reloads both config lists under the class lock, ordered by package, and splits the rows by
     * type (1 goes to the social list). A null resolver or cursor returns with empty lists and
     * mDataIsReady false. An exception part-way through keeps the rows read so far, and the data
     * is still marked ready.
     */
    private void loadSavedAppConfigs() {
        synchronized (AboutAutoSplitMainPad.class) {
            mStoreSocialAppConfig.clear();
            mStoreOtherAppConfig.clear();
            mDataIsReady = false;
            LogUtils.logInfo(TAG, "loadSaveAppConfigs mResolver = " + mResolver);
            if (mResolver == null) {
                return;
            }
            Cursor cursor = mResolver.query(AppContract.AppsConfigContract.getAppsConfigUri(), null, null,
                    null, "pkg ASC ");
            LogUtils.logInfo(TAG, "loadSaveAppConfigs cursor = " + cursor);
            if (cursor == null) {
                return;
            }
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    // pkg and soft_type use getColumnIndexOrThrow, so a missing column throws and
                    // lands in the catch below instead of reading index -1.
                    String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                    int isEnable = cursor.getInt(cursor.getColumnIndex("enable"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int softType = cursor.getInt(cursor.getColumnIndexOrThrow("soft_type"));


                    if (pkg == null) {
                        continue;
                    }

                    if (type == 1) {
                        AppInfo data = new AppInfo(title, pkg, (isEnable == 1), type, softType);
                        mStoreSocialAppConfig.add(data);
                    } else {
                        AppInfo data = new AppInfo(title, pkg, (isEnable == 1), type, softType);
                        mStoreOtherAppConfig.add(data);
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo(TAG, "loadSaveAppConfigs error", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs after the rows are in memory, because first-run seeding writes one preference
            // per social package.
            initMessageEnableValues();
            mDataIsReady = true;
            LogUtils.logInfo(TAG, "loadSaveAppConfigs mStoreSocialAppConfig size = " + mStoreSocialAppConfig.size());
        }
    }

    /**
     * Runs on the UI thread through STORE_AUTO_APP_CONFIG. When enabled, it takes everything off
     * the screen and rebuilds it, so repeated loads never duplicate rows.
     */
    private void loadAllAppConfigs() {
        LogUtils.logInfo(TAG, "loadAllAppConfigs mDataIsReady = " + mDataIsReady);
        if (mEnable) {
            hideAppPreferences();
            showAppCategory();
        }
    }

    /**
     * Removes the flip group before adding the option and the app list, then adds it back, so the
     * flip group stays below the list.
     */
    private void showAppCategory() {
        removeFlipPreferencesView();
        mAppEnabledCategory.setOrder(Integer.MAX_VALUE);
        getPreferenceScreen().addPreference(mAutoSplitOption);
        getPreferenceScreen().addPreference(mAppEnabledCategory);
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            addFlipPreferencesView();
        }
        populateAppPreferences();
    }

    /**
     * Adds every app row in one pass rather than paging. An empty list switches the category to
     * the no-message layout and adds no rows.
     */
    private void populateAppPreferences() {
        ListItemPreference preference;
        int size = mInstallAppList.size();
        if (size == 0) {
            mAppEnabledCategory.setLayoutResource(R.layout.layout_auto_nomessage_title);
            return;
        }
        mAppEnabledCategory.setTitle(R.string.string_vivo_smartmultiwindow_auto_split_hint2);
        for (int i = 0; i < size; i++) {
            AppInfo item = mInstallAppList.get(i);
            preference = new ListItemPreference(AboutAutoSplitMainPad.this);
            preference.addBoundListener(this);
            preference.setIconBitmap(item.icon);
            preference.setChecked(getAppEnabled(item.pkg));
            preference.setTitleText(item.title);
            preference.setPackageName(item.pkg);
            preference.addCheckListener(this);
            preference.setPosition(1);
            preference.setOrder(Integer.MAX_VALUE);
            mAppEnabledCategory.addPreference(preference);

        }
    }

    /**
     * Reverse of showAppCategory: removes the option row and the list with all its rows and, in
     * multi-display state, the flip group.
     */
    private void hideAppPreferences() {
        getPreferenceScreen().removePreference(mAutoSplitOption);
        mAppEnabledCategory.removeAll();
        getPreferenceScreen().removePreference(mAppEnabledCategory);
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            removeFlipPreferencesView();
        }
    }

    /**
     * Must run after addPreferencesFromResource, because it looks up the option, animation and
     * switch preferences by key and casts them. It also loads the stored switch and option values
     * before showing them.
     */
    private void initPreferences() {
        mAutoSplitOption = (Preference) findPreference("key_smartmultiwindow_auto_option_preference_pad");
        mAutoSplitOption.setOnPreferenceClickListener(this);
        splitAnimationUtils = (AboutSplitAnimationUtilsPad) findPreference("key_autosplit_preference_pad");
        // Chooses the animation file set by comparing the ROM version with 13.
        if (FtBuild.getRomVersion() >= 13.0) {
            splitAnimationUtils.setDayAnimationFiles(Arrays.asList(PAGE_ANIMATION_FILES_NEW));
            splitAnimationUtils.setNightAnimationFiles(Arrays.asList(PAGE_ANIMATION_FILES_NEW_NIGHT));
        } else {
            splitAnimationUtils.setDayAnimationFiles(Arrays.asList(PAGE_ANIMATION_FILES_OLD));
            splitAnimationUtils.setNightAnimationFiles((Arrays.asList(PAGE_ANIMATION_FILES_OLD_NIGHT)));
        }
        // Boxes the int arrays into List<Integer>, the form the animation preference accepts.
        splitAnimationUtils.setTitleTextResIds(Arrays.stream(PAGE_TITLE_TEXT_IDS).boxed().collect(Collectors.toList()));
        splitAnimationUtils.setHintTextResIds(Arrays.stream(PAGE2_SUMMARY_TEXT_IDS).boxed().collect(Collectors.toList()));

        loadAutoSplitEnabledOption();
        loadSplitOptionValue();
        LogUtils.logInfo(TAG, "mEnable = " + mEnable);

        // Uses the stored option value as an index into the title array, so the stored value must
        // be 0 or 1.
        if (mAutoSplitOption != null) {
            ((SplitStatePreference)mAutoSplitOption).setStateText(getResources().getString(autoSplitOptionArrayTitle[mAutoSplitOptionValue]));
        }

        mAutoSplitSwitch = (VivoCheckBoxPreference) findPreference("key_smartmultiwindow_auto_switch_preference_pad");
        mAutoSplitSwitch.setOnPreferenceChangeListener(this);
        mAutoSplitSwitch.setChecked(mEnable);
        if (!mEnable ) {
            getPreferenceScreen().removePreference(mAutoSplitOption);
        }

        mAppEnabledCategory = new PreferenceCategory(AboutAutoSplitMainPad.this);
        mAppEnabledCategory.setKey("key_smartmultiwindow_autosplit_enable_hint");
        mAppEnabledCategory.setTitle(R.string.string_vivo_smartmultiwindow_auto_split_hint2);
        if (mResolver == null) {
            mResolver = getContentResolver();
        }
        //Flip
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            initFlipPreferences();
        }
    }

    /**
     * Stores the master switch as 1 or 0; a failed write is swallowed, and mEnable keeps the new
     * value.
     */
    private void saveAutoSplitEnabled() {
        try {
            Settings.System.putInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit", mEnable ? 1 : 0);
        } catch (Exception e) {
        }
    }

    /**
     * A missing setting defaults to 1, so the feature counts as on until it is switched off, and
     * any positive value means enabled.
     */
    private void loadAutoSplitEnabledOption() {
        int enable = 0;
        try {
            enable = Settings.System.getInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit", 1);
        } catch (Exception e) {
        }
        mEnable = enable > 0;
    }

    /**
     * Stores the selected dialog index; the registered SettingsObserver then sees this change and
     * reloads it.
     */
    private void saveSplitOption() {
        try {
            Settings.System.putInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit.option", mAutoSplitOptionValue);
        } catch (Exception e) {
        }
    }

    /**
     * Called from SettingsObserver on the UI thread; it updates the option row's text when the
     * setting changes from here or from elsewhere.
     */
    private void loadSplitOption() {
        mAutoSplitOptionValue = Settings.System.getInt(getContentResolver(),
                "com.vivo.smartmultiwindow.audosplit.option", 0);
        if (mAutoSplitOption != null) {
            ((SplitStatePreference)mAutoSplitOption).setStateText(getResources().getString(autoSplitOptionArrayTitle[mAutoSplitOptionValue]));
        }
    }

    /**
     * Reads the option without touching the UI, so initPreferences can call it before the option
     * row's text is set.
     */
    private void loadSplitOptionValue() {
        int splitOption = 0;
        try {
            splitOption = Settings.System.getInt(getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit.option", 0);
        } catch (Exception e) {
        }
        mAutoSplitOptionValue = splitOption;
    }

    /**
     * Registers one receiver with five filters; the flag stops double registration, and a single
     * unregisterReceiver call removes all five. The package filter needs the package data scheme,
     * because those broadcasts carry package URIs.
     */
    private void registerReceivers() {
        if (mHasRegisteredReceiver)
            return;

        mHasRegisteredReceiver = true;

        IntentFilter userPresentFilter = new IntentFilter();
        userPresentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
        userPresentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mAppEventReceiver, userPresentFilter);
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        registerReceiver(mAppEventReceiver, packageFilter);
        IntentFilter externalFilter = new IntentFilter();
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(mAppEventReceiver, externalFilter);

        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mAppEventReceiver, shutdownFilter);

        IntentFilter loadFilter = new IntentFilter();
        loadFilter.addAction("com.android.action.loadwhitelisttodatabase");
        registerReceiver(mAppEventReceiver, loadFilter);
    }

    /**
     * Unregisters only if registered, so calling it twice has no effect.
     */
    private void unregisterReceivers() {
        if (!mHasRegisteredReceiver)
            return;
        mHasRegisteredReceiver = false;
        unregisterReceiver(mAppEventReceiver);
    }

    static private final String MESSAGE_ENABLE_VALUES = "message_enable_value";
    /**
     * On the very first run, seeds a stored enable value for every social package: true, except
     * false for one fixed package. It then clears first_init, so packages configured later get no
     * seeded value and getAppEnabled treats them as enabled.
     */
    private void initMessageEnableValues() {
        smsEnableSp = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences(
                MESSAGE_ENABLE_VALUES, MODE_PRIVATE);
        if (smsEnableSp == null) {
            return;
        }
        boolean first = smsEnableSp.getBoolean("first_init", true);
        LogUtils.logInfo(TAG, "initMessageEnableValue isFirst = " + first);
        synchronized (AboutAutoSplitMainPad.class) {
            if (first) {
                for (AppInfo item : mStoreSocialAppConfig) {
                    boolean isEnable = "com.sie.mp".equals(item.pkg) ? false : true;
                    smsEnableSp.edit().putBoolean(item.pkg, isEnable).commit();
                }
                smsEnableSp.edit().putBoolean("first_init", false).commit();
            }
        }
    }

    /**
     * Takes the oldest queued broadcast, handles it, and re-arms LOAD_PAGE_CONFIG after 300 ms.
     * Three queued intents are therefore handled about 300 ms apart, and a run with an empty queue
     * schedules nothing.
     */
    private void processPendingIntent() {
        if (mProcessingIntent)
            return;

        mProcessingIntent = true;
        if (mPendingIntents != null && mPendingIntents.size() > 0) {
            Intent intent = mPendingIntents.get(0);
            mPendingIntents.remove(0);
            LogUtils.logInfo(TAG, "process unfinished intent = " + intent.getAction());
            handleBroadcastIntent(intent);
            mMessageHandler.removeMessages(LOAD_PAGE_CONFIG);
            sendDelayedMessage(mMessageHandler, LOAD_PAGE_CONFIG, 300);
        }
        mProcessingIntent = false;
    }

    /**
     * Takes the oldest pending app, writes its state to the system setting, and schedules the next
     * one after 300 ms until the queue is empty.
     */
    private void processPendingApp() {
        if (mPendingAppInfoArray != null && mPendingAppInfoArray.size() > 0) {
            AppInfo app = mPendingAppInfoArray.get(0);
            updateAppItemSetting(app.pkg, app.enable);
            mPendingAppInfoArray.remove(0);
            sendDelayedMessage(mMessageHandler, PROCESS_CHANGED_APP, 300);
        }
    }

    /**
     * Writes one string per change, in the form pkg:1 or pkg:0 (for example com.example.app:1),
     * into a single system setting key, so the setting always holds only the most recent change.
     */
    private void updateAppItemSetting(String pkg, boolean enable) {
        if (pkg == null)
            return;

        String setting = null;
        StringBuilder builder = new StringBuilder();
        builder.append(pkg);
        builder.append(enable ? ":1" : ":0");
        setting = builder.toString();

        LogUtils.logDebug(TAG, "updateAppItemToSystemSetting pkg = " + setting + ", enable = " + enable + ", pkg = " + setting);
        try {
            Settings.System.putString(getContentResolver(), AppConfig.appConfigPackage, setting);
        } catch (Exception e) {
            LogUtils.logInfo(TAG, "updateAppItemToSystemSetting error", e);
        }
    }

    @Override
    public void onItemBound() {
    }

    /**
     * Every checkbox change is stored with type 1 and soft type 1, the same values the social list
     * was loaded with.
     */
    @Override
    public void onCheckboxClick(View view, String label, String pkgName, boolean checked) {
        if (view == null)
            return;
        updateAppEnabled(label, pkgName, checked, 1, 1);
    }

    /**
     * Watches the option setting, including descendant URIs, so a change made by another component
     * also updates the row text.
     */
    public void registerSettingsObserver() {
        mSettingsObserver = new SettingsObserver();
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("com.vivo.smartmultiwindow.audosplit.option"),
                true, mSettingsObserver
        );
    }

    public void unregisterSettingsObserver() {
        if (mSettingsObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsObserver);
        }
    }

    /**
     * Created while the activity is constructed on the UI thread, so this Handler uses the main
     * looper; worker-thread code sends to it to get back onto the UI thread.
     */
    private final MessageHandler mMessageHandler = new MessageHandler(this);

    /**
     * Its Handler is created in registerSettingsObserver, called from onCreate, so onChange runs
     * on the UI thread and may touch preferences.
     */
    private class SettingsObserver extends ContentObserver {

        public SettingsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadSplitOption();
        }
    }

    /**
     * Holds the activity weakly, so queued or delayed messages do not keep a destroyed activity
     * alive; a message that arrives after collection is ignored.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<AboutAutoSplitMainPad> mPanelRef;

        public MessageHandler(AboutAutoSplitMainPad panel) {
            mPanelRef = new WeakReference<AboutAutoSplitMainPad>(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            AboutAutoSplitMainPad panel = mPanelRef.get();
            if (panel == null) {
                return;
            }
            switch (msg.what) {
                case ADD_APP_PREFERENCES_STEP:
                    panel.addPreferencesStep();
                    break;
                // Builds the list, marks the page ready, arms queue draining after 500 ms, and
                // allows a waiting REFRESH_PAGE to proceed.
                case STORE_AUTO_APP_CONFIG:
                    panel.loadAllAppConfigs();
                    panel.mActivityResumed = true;
                    panel.mMessageHandler.removeMessages(LOAD_PAGE_CONFIG);
                    panel.sendDelayedMessage(panel.mMessageHandler, LOAD_PAGE_CONFIG, 500);
                    panel.mNeedReloadData = true;
                    break;
                case LOAD_PAGE_CONFIG:
                    panel.processPendingIntent();
                    break;
                case PROCESS_CHANGED_APP:
                    panel.processPendingApp();
                    break;
                // Polls every 500 ms until a load has finished, then runs the delayed whitelist
                // re-init once and clears the flag.
                case REFRESH_PAGE:
                    panel.mMessageHandler.removeMessages(REFRESH_PAGE);
                    if (!panel.mNeedReloadData) {
                        panel.sendDelayedMessage(panel.mMessageHandler, REFRESH_PAGE, 500);
                    } else {
                        panel.mNeedReloadData = false;
                        panel.scheduleDelayedInit(panel);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps obtain-and-send; a delay of zero or less sends at once, otherwise the message is sent
     * after the delay in milliseconds.
     */
    private void sendDelayedMessage(Handler handler, int message, int delay) {
        if (handler == null)
            return;

        Message msg = handler.obtainMessage(message);
        if (msg == null)
            return;

        if (delay <= 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Back is ignored until the first load has been handed to the UI thread, so the screen cannot
     * be closed while the initial load is still running.
     */
    @Override
    public void onBackPressed() {
        if (!mActivityResumed) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dedicated looper for loading configs, launcher data and icons off the UI thread;
        // onDestroy quits it.
        mWorkThread = new HandlerThread("work_thread");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());

        loadWhitelistSwitch();
        if (configManager == null) {
            configManager = MultiWindowConfig.getInstance();
        }
        gestureEnabled = getResources().getBoolean(R.bool.config_guesture);
        // Must come before initPreferences, which looks up preferences from this XML.
        addPreferencesFromResource(R.xml.sub_preference_auto_split_pad);
        inflater = LayoutInflater.from(this);
        ListView lv = getListView();
        if (lv != null) {
            lv.setDivider(null);
            lv.setOnScrollListener(this);
        }

        mPendingIntents.clear();
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();

        // The PackageManager must be set before queryLauncherActivities, because that method
        // returns silently while pm is null.
        pm = AboutAutoSplitMainPad.this.getPackageManager();
        initPreferences();
        queryLauncherActivities();
        registerReceivers();
        mNeedReloadData = false;
        scheduleInitialLoad(getApplicationContext());
        registerSettingsObserver();
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops any load that has not started; cancelMessages then clears its
        // queued follow-up messages.
        mWorkThread.quit();
        cancelMessages();
        unregisterReceivers();
        if (splitAnimationUtils != null) {
            splitAnimationUtils.release();
        }
        getPreferenceScreen().removeAll();
        if (mSettingsObserver != null) {
            unregisterSettingsObserver();
        }
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so that onStart highlights the entry asked for by the newest
     * launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Closing the option dialog on pause keeps it from outliving the visible screen; it is
        // created again on the next click.
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
        }
        super.onPause();

        if (splitAnimationUtils != null) {
            splitAnimationUtils.pauseAnimation();
        }
    }

    /**
     * Returning true lets the checkbox keep its new state. If the switch is turned on before data
     * is ready, the list is not shown now; the later STORE_AUTO_APP_CONFIG calls
     * loadAllAppConfigs, which shows it because mEnable is already true.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, final Object newValue) {
        if (preference == null || newValue == null)
            return false;
        LogUtils.logInfo(TAG, "onPreferenceChange preference = " + preference + ", newValue = " + newValue) ;
        String key = preference.getKey();
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (key.equals("key_smartmultiwindow_auto_switch_preference_pad")) {
            if (newValue instanceof Boolean) {
                mEnable = (Boolean)newValue;
                saveAutoSplitEnabled();
                if (mEnable) {
                    if (mDataIsReady) {
                        showAppCategory();
                    }
                } else {
                    hideAppPreferences();
                }
            }
            return true;
        } else if (key.equals("key_smartmultiwindow_autosplit_flip_enable_checkbox")) {
            if (newValue instanceof Boolean) {
                saveFlipValue(((Boolean)newValue).booleanValue());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
            case "key_smartmultiwindow_auto_option_preference_pad":
                showOptionDialog();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Tapping the flip checkbox row opens the guide dialog with its animation; true is returned
     * for every preference.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == flipCheckPreference) {
            createFlipDialog().show();
            flipAnimation.start();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (splitAnimationUtils != null) {
            splitAnimationUtils.scheduleAnimation();
        }
    }

    /**
     * Only logs scroll positions.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        LogUtils.logInfo(TAG, "onScroll firstVisibleItem = " +
                firstVisibleItem + ", visibleItemCount = " + visibleItemCount + ", totalItemCount = " + totalItemCount);

    }

    /**
     * State 0 is the idle state: the header animation resumes when scrolling stops and pauses
     * during fling or touch scrolling.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtils.logInfo(TAG, "onScrollStateChanged state = " +
                scrollState + ", view = " + view);
        if (scrollState == 0) {
            if (splitAnimationUtils != null) {
                splitAnimationUtils.scheduleAnimation();
            }
        } else {
            if (splitAnimationUtils != null) {
                splitAnimationUtils.pauseAnimation();
            }
        }
    }

    /**
     * Highlights the top-level preference whose key matches the launch extra. The list position
     * passed is the index itself when the ROM version is 13 or higher, and the index plus one
     * otherwise; only direct children of the screen are searched.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String hightPage = intent.getStringExtra(":settings:fragment_args_key");
        if (hightPage == null) {
            return;
        }

        ListView lv = getListView();
        PreferenceScreen pscreen = getPreferenceScreen();
        int count = pscreen.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            if (hightPage.equals(pscreen.getPreference(i).getKey())) {
                int pos = (FtBuild.getRomVersion() >= 13) ? i : (i + 1);
                SmartMultWindowUtils.setListHighlightBackground(lv, pos);
                break;
            }
        }
    }

}
