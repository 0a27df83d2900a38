/*
 * Static helpers for the multi-window service. They read and write system, secure and global
 * settings and the app's content-provider tables (freeform apps, constants, IMEs, message apps),
 * query tasks, activities and packages through PackageManager and SystemServicesProxy, and start
 * activities for the current or clone user. Process-wide state lives in public static fields that
 * other components set and read. Several lookups are cached lazily in private statics behind
 * sentinel values: the clone user id and existence, the current user id, the multi-display state
 * and a reflective method handle. Some calls depend on order: isMultiDisplayAuto must run before
 * getMultiDisplayStateAfterInit, and scaleFreeformBounds sets freeformScale before
 * scaleFreeformBack undoes it.
 */
package com.vivo.smartmultiwindow.utils;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.AppGlobals;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.configs.AppWhiteListConfig;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.events.ClearEvent;
import com.vivo.smartmultiwindow.events.StateToggleEvent;
import com.vivo.smartmultiwindow.floatlauncher.FloatLauncherManager;
import com.vivo.smartmultiwindow.notification.view.MessageEntry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SmartMultWindowUtils {
    /**
     * Read by scaleFreeformBounds: when true the window height, not its width, is divided by the
     * display's short side to get freeformScale.
     */
    public static boolean isLandscape;
    public static boolean isFreeformResizing;
    public static boolean isFreeformMoving;

    private static String backupImePackage = "com.vivo.smartmultiwindow.inputmethod.backup";
    private static String baiduImeComponent = "com.baidu.input_bbk.service/.PinyinIME";
    private static String sogouImeComponent = "com.sohu.inputmethod.sogou.vivo/.SogouIME";
    private static String baiduVivoImeService = "com.baidu.input_vivo/.ImeVivoService";
    private static String vivoAiImeService = "com.vivo.ai.ime/.main.IMEService";
    private static String baiduImePackage = "com.baidu.input_bbk.service";
    private static String sogouImePackage = "com.sohu.inputmethod.sogou.vivo";
    private static String baiduVivoImePackage = "com.baidu.input_vivo";
    private static String vivoAiImePackage = "com.vivo.ai.ime";
    /**
     * Cached by isDoubleAppUserExist once a lookup returns true; a false result is recomputed on
     * every call. getAllFreeFormMsgAppList also overwrites it directly.
     */
    private static boolean isDoubleAppUserExist;
    /**
     * -10000 marks "not yet resolved"; getDoubleAppUserId keeps retrying the reflective lookup
     * until it stores any other value, and returns -10000 itself for processes not running as user
     * 0.
     */
    private static int doubleAppUserId = -10000;
    /**
     * 0 means not yet probed, 1 means display 4096 was absent, 2 means it was present; only
     * isMultiDisplayAuto writes it.
     */
    private static int multiDisplayState;
    /**
     * Accessed only through the synchronized getter and setter, so reads and writes share the
     * class monitor.
     */
    private static boolean isFloatMessageShowing;
    /**
     * Null until loadLockedAppList or addLockedApp first runs; every reader in this class checks
     * for null before use.
     */
    private static ArrayList<String> lockedAppList;

    public static boolean pendingFlag;
    public static String pendingAction;
    public static String pendingPkg;
    public static String notesPackage = "com.android.notes";
    public static int lastUserId;
    public static int screenRotation;
    public static boolean pendingAvailable;
    public static boolean isEditMode;
    public static boolean hasPending;
    public static String lastPackage;
    public static ComponentName lastComponent;
    public static int taskId;
    public static PendingIntent pendingIntent;
    public static Bundle pendingBundle;
    public static String currentPackageName;
    public static boolean flagEnabled;
    public static Rect pendingBounds;
    public static String currentComponentName;
    public static boolean isSupported;
    public static Rect freeformBoundsRect;
    public static ActivityOptions pendingOptions;
    public static boolean isGameModeSet;
    public static boolean isSplitFlag;
    public static boolean isEnabledByDefault = true;
    public static boolean isPendingCheck;
    public static boolean isPendingRecents;

    /**
     * True while the freeform window was opened directly (from a float launcher or an app's own
     * request) rather than by a user gesture; cleared when freeform ends.
     */
    public static boolean inDirectFreeformState;
    /**
     * May an app go to the secondary display.
     */
    public static boolean secondDisplayAllowed;
    /**
     * Set when the split divider undocks; cleared when the divider service connects.
     */
    public static boolean isFreeformFlagB;
    public static boolean isFullscreenMode;
    public static boolean isMultiWindowShowing;
    public static boolean isSecondaryDisplayOn;
    public static boolean isFocusedDisplayChanging;
    public static boolean isGameCubeInstalled;
    /**
     * A launch that could not start now (lock screen, or a freeform window that must close
     * first). When freeform ends, ScreenObserverService replays it from these fields.
     */
    public static boolean exitPrevFloat;
    public static boolean pendingFreeformRestore;
    public static boolean pendingSplitRestore;
    public static boolean pendingSplitActive;
    public static boolean pendingMinimize;
    public static boolean pendingMinimized;
    public static String pendingPackage;
    public static ComponentName pendingComponent;
    public static int pendingWindowMode;
    public static int pendingUserId;
    public static int pendingMirrorType;
    public static Object pendingExtraOne;
    public static Object pendingExtraTwo;
    public static Object pendingExtraThree;
    /**
     * Package and mirror type of the app now in the freeform window.
     */
    public static String freeformPackage;
    public static int freeformMirrorType;
    /**
     * Freeform window rect bookkeeping of FloatLauncherManager.saveWindowRect: with an override
     * set the rect is only kept in memory; a pending record is consumed once without writing.
     */
    public static Rect recordOverride;
    public static boolean recordPending;
    public static Rect lastRecordRect;

    private static final Uri softwareLockAppListUri =
            Uri.parse("content://com.vivo.settings.secretprovider/software_lock_app_list");
    private static boolean freeformEnabledFlag = false;
    /**
     * -1 means unresolved; checkCurrentUserId and getCurrentUserId fill it on first use, and after
     * that only initCurrentUserId replaces it.
     */
    private static int currentUserId = -1;
    /**
     * Entries are matched as substrings of an activity name by isWalletLockActivity.
     */
    private static ArrayList<String> walletLockActivities = new ArrayList<String>();
    private static List<String> timeControlActivities;
    private static Toast childrenModeToast;
    /**
     * Cached reflective handle; once found it is reused, and while it stays null each
     * isVivoResizeableActivity call tries the lookup again.
     */
    private static Method isVivoResizeableActivityMethod;
    /**
     * Answer isVivoResizeableActivity gives when the reflective method cannot be found.
     */
    private static boolean splitResizeableDefault;
    public static final boolean deferMinimizeRotate;
    public static final boolean supportLandscapeLauncher;
    /**
     * Two parallel rows: row 0 holds source packages and row 1 the package at the same index they
     * map to, as read by getMappedPackage.
     */
    private static String[][] defaultPackageMapping;
    /**
     * Ratio set by scaleFreeformBounds and reused by scaleFreeformBack; kept in (0.001, 1.0], with
     * 1.0 meaning no scaling.
     */
    public static float freeformScale;
    /**
     * Id of the refresh-rate request currently held, or -1 when none is; updateFps releases it
     * before acquiring a new one.
     */
    public static long fpsRequestId;

    static {
        walletLockActivities.add("com.tencent.mm/.plugin.walletlock.fingerprint.ui.FingerprintWalletLockUI");
        timeControlActivities = Arrays.asList("com.iqoo.secure.timemanager.view.AppTimeControlActivity",
                "com.iqoo.secure.timemanager.view.AppTimeControlActivityMultiWindow",
                "com.vivo.familycare.local.view.AppTimeControlActivity",
                "com.vivo.familycare.local.view.AppTimeControlActivityMultiWindow");
        childrenModeToast = null;
        isVivoResizeableActivityMethod = null;
        splitResizeableDefault = SystemProperties.getBoolean(
                "persist.vivo.split_vivoresizabledefine_value", false);
        deferMinimizeRotate = SystemProperties.getBoolean(
                "persist.vivo.multiwindow_defer_minimize_rotate", false);
        supportLandscapeLauncher = SystemProperties.
                getBoolean("persist.vivo.support_landscape_launcher", true);
        defaultPackageMapping = new String[][]{{"com.android.dialer", "com.android.mms"},
                {"com.android.phone", "com.android.mms.service"}};
        freeformScale = 1.0f;
        fpsRequestId = -1L;
    }

    /**
     * One-shot reset: the setting defaults to 1 when absent, so the first call resets the
     * first-use bounds and writes 0, and every later call finds 0 and does nothing. A failure is
     * only logged, and the flag may stay 1 so the reset is tried again.
     */
    public static void resetFreeformBoundsOnce(Context context) {
        try {
            boolean isNeedChangeBounds;
            int resetBoundsy = Settings.System.getInt(context.getContentResolver(),
                    "freeform_adjust_bounds_once", 1);
            isNeedChangeBounds = (1 == resetBoundsy);
            if (isNeedChangeBounds) {
                FloatLauncherManager.resetFirstFreeFormUsed(context);
                Settings.System.putInt(context.getContentResolver(),
                        "freeform_adjust_bounds_once", 0);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "resetToDefaultBoundsIfNeed Exception e  = " + e.getMessage());
        }
    }

    /**
     * ROM 13 and above keep this switch in a secure setting: it is enabled only when the value
     * equals the same string that setSwipeToFreeformEnabled writes for true, so a missing value
     * means disabled. Older ROMs use a shared preference (default true) on restricted builds, and
     * are otherwise disabled.
     */
    public static boolean isSwipeToFreeformEnabled(Context context) {
        boolean enabled = true;
        if (FtBuild.getRomVersion() >= 13) {
            String value = Settings.Secure.getString(context.getContentResolver(), "navigation_gesture_left_bottom_corner_side");
            LogUtils.logDebug("SmartMultWindowUtils", "isSwipeToFreeformEnable waysString:" + value);
            if (value == null || !value.equals("side_small_window")) {
                enabled = false;
            }
            return enabled;
        }
        if (AppConfig.isRestricted()) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_about_inside_slide_enter_freeform_switch", true);
        }
        return false;
    }

    /**
     * Writes the exact string isSwipeToFreeformEnabled compares against for true, and a different
     * string for false, so the two methods round-trip.
     */
    public static void setSwipeToFreeformEnabled(Context context, boolean enabled) {
        try {
            Settings.Secure.putString(context.getContentResolver(), "navigation_gesture_left_bottom_corner_side",
                    enabled ? "side_small_window" : "side_none");
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        }
    }

    /**
     * Any positive stored value counts as enabled; a null context or a failed read gives false.
     */
    public static boolean isAudoSplitEnabled(Context context) {
        if (context == null) {
            return false;
        }
        int enabled = 0;
        try {
            enabled = Settings.System.getInt(context.getContentResolver(), "com.vivo.smartmultiwindow.audosplit", 0);
        } catch (Exception e) {
        }
        return enabled > 0;
    }

    /**
     * Only on restricted builds, ROM 13+, or special models is the setting consulted, and there a
     * stored 0 or a missing value selects this style. Every other value, and every other build,
     * gives false.
     */
    public static boolean isFreeformMessageExpansionStyle(Context context) {
        int style2Value = 0;
        if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f || AppConfig.isSpecialModel()) {
            try {
                style2Value = Settings.System.getInt(context.getContentResolver(),
                        "com.vivo.smartmultiwindow.audosplit.option", 0);
            } catch (Exception e) {
            }
            boolean isStyle2 = (style2Value == 0);
            LogUtils.logDebug("SmartMultWindowUtils", "isFreeformMessageExpansionStyle:" + isStyle2);
            return isStyle2;
        }
        return false;
    }

    /**
     * Returns -1 when the default display has no navigation bar; otherwise the secure setting,
     * with 3 when it is absent.
     */
    public static int getNavigationGestureMode(Context context) {
        int naviMode = 3;
        if (!hasNavigationBar2()) {
            naviMode = -1;
        } else {
            naviMode = Settings.Secure.getInt(context.getContentResolver(), "navigation_gesture_on", 3);
        }
        return naviMode;
    }

    /**
     * Probes once and caches the answer in multiDisplayState: a present display 4096 stores 2
     * (true), an absent one stores 1 (false). A null DisplayManager returns false without caching,
     * so the probe repeats on the next call.
     */
    public static boolean isMultiDisplayAuto(Context context) {
        if (0 == multiDisplayState) {
            DisplayManager dm = (DisplayManager) context.getSystemService("display");
            Display display;
            if (dm == null) {
                LogUtils.logInfo("SmartMultWindowUtils", "get display service fail, getOrInitMultiDisplayState false");
                return false;
            }
            display = dm.getDisplay(4096);
            if (display == null) {
                multiDisplayState = 1;
            } else {
                multiDisplayState = 2;
            }
        }

        if (1 == multiDisplayState) {
            return false;
        } else if (2 == multiDisplayState) {
            return true;
        } else {
            throw new IllegalArgumentException("getOrInitMultiDisplayState, wrong value for multidisplay state IS_MULTI_DISPLAY_AUTO = " + multiDisplayState);
        }
    }

    /**
     * Reads the state cached by isMultiDisplayAuto without a Context; calling it before that probe
     * has succeeded throws IllegalArgumentException.
     */
    public static boolean getMultiDisplayStateAfterInit() {
        if (multiDisplayState == 1) {
            return false;
        }
        if (multiDisplayState != 2) {
            throw new IllegalArgumentException("getMultiDisplayStateAfterInit, state is not initialized and IS_MULTI_DISPLAY_AUTO is "
                    + multiDisplayState);
        }
        return true;
    }

    /**
     * Rebuilds the locked list from the settings provider, keeping rows whose locked column is 1.
     * Each locked package is also followed by its mapped package, so a locked "com.android.dialer"
     * adds "com.android.phone" too. Because the list is cleared first, a failed query leaves it
     * empty or partly filled; the cursor is closed in finally.
     */
    public static void loadLockedAppList(Context context) {
        if (lockedAppList == null) {
            lockedAppList = new ArrayList<>();
        }
        lockedAppList.clear();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        String pkg;
        try {
            cursor = contentResolver.query(softwareLockAppListUri,
                    new String[]{"packagename", "locked"}, null, null, null);
            int locked;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    pkg = cursor.getString(0);
                    locked = cursor.getInt(1);
                    if (locked == 1) {
                        String mappedPkg = getMappedPackage(pkg);
                        lockedAppList.add(pkg);
                        if (!mappedPkg.equals(pkg)) {
                            lockedAppList.add(mappedPkg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the real size of the default display, including system decorations; a missing
     * service or display yields (0, 0).
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point(0, 0);
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (null == displayManager) {
            LogUtils.logInfo("SmartMultWindowUtils", "get display service fail, return");
            return size;
        }
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (null == display) {
            LogUtils.logInfo("SmartMultWindowUtils", "get default display fail, return");
            return size;
        }
        display.getRealSize(size);
        return size;
    }

    public static void initCurrentUserId(Context context) {
        currentUserId = SystemServicesProxy.getInstance(context).getCurrentUser();
    }

    /**
     * Disabled by config, or when the store package is not installed, this gives false; otherwise
     * the store's long version code must be strictly above 1900, so 1900 gives false and 1901
     * gives true.
     */
    public static boolean isMarketSupported(Context context) {
        boolean result = false;
        if (AppConfig.marketDisabled) {
            return false;
        }
        long versionNum = 0;
        PackageManager pm = context.getPackageManager();
        try {
            versionNum = pm.getPackageInfo("com.bbk.appstore", 0).getLongVersionCode();
            LogUtils.logDebug("SmartMultWindowUtils", "Market version = " + versionNum);
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable("SmartMultWindowUtils", "isMarketSupport getPackageInfo fail", e);
            return false;
        }
        result = versionNum > 1900;
        return result;
    }

    /**
     * Only the exact string "true" enables it; null or any other value gives false.
     */
    public static boolean isUpslideMergedSupported(Context context) {
        String upslideMerged = Settings.System.getString(context.getContentResolver(), "systemui_upslide_merged_supported");
        return "true".equals(upslideMerged);
    }

    /**
     * Reads the framework's recents component name and overrides AppConfig.upslidePackage and
     * recentsActivity only when that component's package equals AppConfig.bbkLauncherPackage. A
     * missing resource, an unparsable name or another package keeps the previous AppConfig values.
     */
    public static void defineRecentsPackage(Context context) {
        String string = null;
        try {
            int res_id = context.getResources().getIdentifier(
                    "config_recentsComponentName", "string", "android");
            if (res_id != 0) {
                string = context.getResources().getString(res_id);
            }
        } catch (Exception e) {
            LogUtils.logWarn("Constants", "defineRecentsInfo error");
        }
        if (string != null) {
            ComponentName name = ComponentName.unflattenFromString(string);
            if (name != null) {
                if (AppConfig.bbkLauncherPackage.equals(name.getPackageName())) {
                    AppConfig.upslidePackage = name.getPackageName();
                    AppConfig.recentsActivity = name.getClassName();
                }
            }
        }
        LogUtils.logInfo("SmartMultWindowUtils", "defineRecentsPackage: recent is "
                + AppConfig.upslidePackage + "/" + AppConfig.recentsActivity);
    }

    /**
     * Splits the colon-separated list of enabled accessibility services for the current user and
     * checks it for one exact component. A null setting gives an empty set and false.
     */
    public static boolean isTalkBackEnabled(Context context) {
        boolean talkBackEnabled = false;
        final String enabledSvcs = Settings.Secure.getStringForUser(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, UserHandle.USER_CURRENT);
        final Set<ComponentName> enabledSet = new HashSet<>();
        SmartMultWindowUtils.parseComponentNames(enabledSvcs, enabledSet, false);
        for (ComponentName cn : enabledSet) {
            if (cn.equals(new ComponentName("com.google.android.marvin.talkback",
                    "com.google.android.marvin.talkback.TalkBackService"))) {
                talkBackEnabled = true;
                break;
            }
        }
        return talkBackEnabled;
    }

    /**
     * determine if it is virtual system launcher based home
     */
    public static boolean isVirtualSystemLauncherHome(Context ctx) {
        // Resolves the default HOME activity and needs both its package and its class name to
        // match. Any failure, including no resolved activity, is logged and gives false.
        boolean isVirtualSystemLauncher = false;
        try {
            Intent HomeintentFilter = new Intent(Intent.ACTION_MAIN);
            HomeintentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            HomeintentFilter.addCategory(Intent.CATEGORY_HOME);

            PackageManager pm = ctx.getPackageManager();
            ResolveInfo info = pm.resolveActivity(HomeintentFilter,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if ("com.bbk.launcher2".equals(info.activityInfo.packageName) &&
                    "com.bbk.virtualsystem.VirtualSystemLauncher".
                            equals(info.activityInfo.name)) {
                isVirtualSystemLauncher = true;
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "getDefaultHomeIsVirtualSystemLauncher error:"
                    + e.toString());
        }
        return isVirtualSystemLauncher;
    }

    /**
     * check if simple launcher is default to system
     */
    public static boolean isSimpleLauncherHome(Context ctx) {
        // Like isVirtualSystemLauncherHome, but only the package of the resolved HOME activity is
        // compared.
        boolean isSimpleLauncher = false;
        try {
            Intent intentFilter = new Intent(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.addCategory(Intent.CATEGORY_HOME);

            PackageManager pm = ctx.getPackageManager();
            ResolveInfo info = pm.resolveActivity(intentFilter,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if ("com.vivo.simplelauncher".equals(info.activityInfo.packageName)) {
                isSimpleLauncher = true;
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "isSimpleLauncher error:" + e.toString());
        }
        return isSimpleLauncher;

    }

    /**
     * Finds the root task whose taskId equals task.taskId, then the index in its childTaskIds that
     * equals task.id, and returns the user id at that same index of childTaskUserIds. Only the
     * first matching root task is searched; any miss or missing input gives 0.
     */
    public static int getUserIdOfChildTask(ActivityManager.RunningTaskInfo task, Context ctx) {
        if (task == null || ctx == null) {
            return 0;
        }
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(ctx);
        if (ssp == null) {
            return 0;
        }
        List<ActivityTaskManager.RootTaskInfo> infoList = ssp.getAllRootTaskInfos();
        if (infoList == null || infoList.size() < 1) {
            return 0;
        }
        for (ActivityTaskManager.RootTaskInfo info : infoList) {
            if (info.taskId == task.taskId) {
                int count = info.childTaskIds.length;
                for (int i = 0; i < count; i++) {
                    LogUtils.logInfo("SmartMultWindowUtils", "taskid:"
                            + info.childTaskIds[i] + " userid:" + info.childTaskUserIds[i]);
                    if (info.childTaskIds[i] == task.id) {
                        return info.childTaskUserIds[i];
                    }
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Rounds half up by adding 0.5 before truncating: 10 dp at density 2.75 gives 27.5 + 0.5,
     * which is 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Keeps rows with freeform_enable 1 and soft_type at least type. For type 1, soft types 1 and
     * 2 pass and 0 does not; getFreeformAppList passes -1 to take every enabled row. It returns
     * null only without a resolver, and an exception mid-scan returns the rows gathered so far.
     */
    public static ArrayList<String> getFreeformEnabledApps(Context context, int type) {
        ArrayList<String> appsList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForApps = Uri.parse("content://com.vivo.smartmultiwindow/freeformappsconfig");
        LogUtils.logInfo("SmartMultWindowUtils", "getFreeformEnabledAppList uri  = " + uriForApps);
        Cursor cursor = null;
        try {
            appsList.clear();
            cursor = cr.query(uriForApps, null, null, null, null);
            if (AppConfig.debug) {
                LogUtils.logInfo("SmartMultWindowUtils", "cursor  = " + cursor);
            }
            while (cursor != null && cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                int freeformEnable = cursor
                        .getInt(cursor.getColumnIndexOrThrow("freeform_enable"));
                int softType = cursor.getInt(cursor.getColumnIndexOrThrow("soft_type"));
                LogUtils.logVerbose("SmartMultWindowUtils", "getFreeformEnabledAppList = pkg " + pkg);
                if ((1 == freeformEnable) && (type <= softType)) {
                    LogUtils.logVerbose("SmartMultWindowUtils", "getFreeformEnabledAppList enabled pkg " + pkg);
                    appsList.add(pkg);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return appsList;
    }

    /**
     * Collects the value column of every constants row whose module column equals the argument.
     * Rows keep provider order and duplicates are kept. A failure returns what was read before it,
     * and only a missing resolver gives null.
     */
    public static ArrayList<String> getConstantsList(Context context, String multiWindowModule) {
        LogUtils.logInfo("SmartMultWindowUtils", "get_constants_list module = " + multiWindowModule);
        ArrayList<String> CONSTANTS_list = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForConstanslist = AppContract.MultiWindowConstantsContract
                .getMultiWindowConstantsConfigUri();
        if (AppConfig.debug) {
            LogUtils.logDebug("SmartMultWindowUtils", "get_CONSTANTS_list uri  = " + uriForConstanslist);
        }
        Cursor cursor = null;
        try {
            CONSTANTS_list.clear();
            cursor = cr.query(uriForConstanslist, null, "module = ?", new String[]{multiWindowModule}, null);
            if (AppConfig.debug) {
                LogUtils.logDebug("SmartMultWindowUtils", "cursor  = " + cursor);
            }
            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                if (AppConfig.debug) {
                    LogUtils.logDebug("SmartMultWindowUtils", "CONSTANTS_list value = " + value);
                }
                CONSTANTS_list.add(value);
            }
            LogUtils.logInfo("SmartMultWindowUtils", "CONSTANTS_list.size = " + CONSTANTS_list.size());
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return CONSTANTS_list;
    }

    /**
     * Queries every launcher activity, then filters in place, walking from the end so that
     * removals do not shift entries not yet visited. An entry is dropped when it has no
     * activityInfo or its package is not in pkgList. A null pkgList returns the list unfiltered,
     * and every launcher activity of a kept package stays.
     */
    public static List<ResolveInfo> getAppsResolveInfo(Context context, ArrayList<String> pkgList) {
        List<ResolveInfo> appsResolveInfo;
        if (context == null) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException : context is null , RETURN NULL. ");
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        appsResolveInfo = packageManager.queryIntentActivities(mainIntent, 0);
        if (pkgList != null && appsResolveInfo != null && !appsResolveInfo.isEmpty()) {
            for (int i = appsResolveInfo.size() - 1; i > -1; --i) {
                String pkg = null;
                if (appsResolveInfo.get(i).activityInfo != null) {
                    pkg = appsResolveInfo.get(i).activityInfo.packageName;
                }
                if (pkg == null) {
                    LogUtils.logWarn("SmartMultWindowUtils", "getAppsResolveInfo, appsResolveInfo.get(i).activityInfo is NULL");
                }
                if (pkg == null || !pkgList.contains(pkg)) {
                    appsResolveInfo.remove(i);
                }
            }
        }
        return appsResolveInfo;
    }

    /**
     * A new request is made only when fps differs from the current scene rate or forceUpdate is
     * set. The previous request is released first, so at most one request id is held in
     * fpsRequestId at a time.
     */
    public static void updateFps(int fps, int reason, String description, boolean forceUpdate) {
        int nowFps = (int) RefreshRateUtils.createRefreshRateScene();
        LogUtils.logDebug("SmartMultWindowUtils", "updateFps-- fps:" + fps + ", current:" +
                nowFps + ", reason:" + description);
        if (fps != nowFps || forceUpdate) {
            long tmpId = fpsRequestId;
            if (tmpId > 0) {
                RefreshRateUtils.releaseRefreshRate(tmpId);
                fpsRequestId = -1;
            }
            fpsRequestId = RefreshRateUtils.acquireRefreshRate("AppRequest",
                    description, fps, 30, reason, android.os.Process.myPid(),
                    1024, true, 0);
        }
    }

    /**
     * Takes the highest refresh rate among the default display's modes, starting from 60, and only
     * requests a change when that maximum exceeds 60. Modes of 60, 90 and 120 Hz give 120; the
     * cast truncates, so a 119.9 Hz mode counts as 119.
     */
    public static void updateDeviceFps(Context context, int reason, String description, boolean forceUpdate) {
        int maxFps = 60;

        // The default display: getDisplay() throws for a context without one, such as the
        // application context that the split provider passes.
        Display.Mode[] modes = context.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY).getSupportedModes();
        if (modes != null) {
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] != null && maxFps < modes[i].getRefreshRate()) {
                    maxFps = (int) modes[i].getRefreshRate();
                }
                LogUtils.logDebug("SmartMultWindowUtils", "Get device max fps: " + maxFps);
            }
        }

        if (maxFps > 60) {
            updateFps(maxFps, reason, description, forceUpdate);
        }
    }

    /**
     * A task qualifies only if it has a top activity and supportsMultiWindow is set, the
     * reflective resizeable query returns true for its flattened top component, and that component
     * is neither a password or verifier screen nor in the full-screen activity list.
     */
    public static boolean isRunningSupportSplit(ActivityManager.RunningTaskInfo taskInfo,
                                                Context context, boolean showlog) {
        if (taskInfo != null && taskInfo.topActivity != null) {
            boolean dynamicSupports = true;
            if (!taskInfo.supportsMultiWindow) {
                if (showlog) {
                    LogUtils.logDebug("SmartMultWindowUtils", "isRunningSupportSplit, supportsSplitScreenMultiWindow false");
                }
                return false;
            }
            dynamicSupports = isVivoResizeableActivity(taskInfo.topActivity.flattenToShortString());
            if (!dynamicSupports || isSecureOrAllowedActivity(taskInfo.topActivity.flattenToShortString())) {
                if (showlog) {
                    LogUtils.logDebug("SmartMultWindowUtils", "isRunningSupportSplit, isVivoResizeableActivity false or isFullScreenActivity true");
                }
                return false;
            }
        } else {
            if (showlog) {
                LogUtils.logDebug("SmartMultWindowUtils", "isRunningSupportSplit, runningtask null");
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing while the haptic feedback setting is 0 or absent. Otherwise it looks up
     * vibratorPro(int) on the vibrator's runtime class by reflection and calls it with a fixed
     * effect id; a missing method only prints the stack trace.
     */
    public static void performHapticVibrate(Context context, Vibrator vibrator) {
        int value = Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 0);
        if (value == 0) {
            return;
        }
        Class<?> cls = vibrator.getClass();
        try {
            Method method = cls.getDeclaredMethod("vibratorPro", Integer.TYPE);
            if (method != null) {
                method.invoke(vibrator, Integer.valueOf(124));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With the isGcExist package installed and game mode six off, the switch is stored per
     * package: !enabled is passed as the block flag to GameModeUtils, and a null package does
     * nothing. In every other case one global setting is written, and the package is ignored.
     */
    public static void setThreeFingerEnabled(Context context, String pkg, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        boolean isGcExist = SmartMultWindowUtils.isPackageInstalled(pm, "com.vivo.gamecube");

        if (isGcExist && !GameModeUtils.isGameModeSix(context)) {
            if (pkg == null) {
                return;
            }
            boolean isBlockList = !enabled;
            GameModeUtils.updatePackageList(context, pkg, isBlockList, "freeform_three_finger_enable_game6");
        } else {
            try {
                Settings.System.putInt(context.getContentResolver(), "freeform_three_finger_enable", enabled ? 1 : 0);
            } catch (Exception e) {
                LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
            }
        }
    }

    /**
     * Mirrors setThreeFingerEnabled. In the per-package branch a package is enabled unless it is
     * in the block list, and a null package counts as enabled. In the global branch a missing
     * setting defaults to 1, which is enabled.
     */
    public static boolean isThreeFingerEnabled(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        boolean isGcExist = SmartMultWindowUtils.isPackageInstalled(pm, "com.vivo.gamecube");
        boolean enabled = false;
        if (isGcExist && !GameModeUtils.isGameModeSix(context)) {
            ArrayList<String> blockList =
                    GameModeUtils.getPackageList(context, "freeform_three_finger_enable_game6");
            if (pkg == null) {
                return true;
            }
            enabled = !blockList.contains(pkg);
        } else {
            try {
                if (Settings.System.getInt(context.getContentResolver(), "freeform_three_finger_enable", 1) == 1) {
                    enabled = true;
                }
            } catch (Exception e) {
                LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
            }
        }
        return enabled;
    }

    /**
     * Always valid when multi-user support is off. Otherwise it compares this process's user with
     * the cached current user, resolving the cache once from ActivityManager; a RemoteException is
     * rethrown as a runtime exception.
     */
    public static boolean checkCurrentUserId(boolean log) {
        if (!MultiWindowConfig.supportsMultiUsers) {
            return true;
        }
        int callingUserId = UserHandle.myUserId();
        boolean valid = true;
        if (currentUserId == -1) {
            try {
                currentUserId = ActivityManager.getService().getCurrentUser().id;
            } catch (RemoteException remoteException) {
                throw remoteException.rethrowFromSystemServer();
            }
        }
        if (callingUserId != currentUserId) {
            if (log) {
                LogUtils.logDebug("checkCurrentUserId", "UID mismatch. Process is" + " uid="
                        + callingUserId + " and the current user is uid="
                        + currentUserId);
            }
            valid = false;
        }
        return valid;
    }

    /**
     * Only updates existing rows: a package without a row in the apps table is skipped silently,
     * unlike updateMessageEnableValue, which inserts. One ContentValues is cleared and refilled
     * per entry, and a failed update is logged without stopping the loop.
     */
    public static void updateMessageAppEnableValues(Context context,
                                                    Map<String, Boolean> enabledMap) {
        if (null == enabledMap) {
            return;
        }
        if (enabledMap.size() <= 0) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Boolean> entry : enabledMap.entrySet()) {
            cv.clear();
            int enabled = entry.getValue().booleanValue() == true ? 1 : 0;
            LogUtils.logDebug("SmartMultWindowUtils", "updateMessageAppEnableValue: key = " + entry.getKey() + ", enable = " + enabled);
            cv.put("enable", enabled);
            String[] conditions = {(String) entry.getKey()};
            try {
                cr.update(AppContract.AppsConfigContract.getAppsConfigUri(), cv,
                        "pkg = ?", conditions);
            } catch (Exception e) {
                LogUtils.logError("SmartMultWindowUtils", "Something wrong in update sql! " + e);
            }
        }

    }

    /**
     * reset a11y,ime,resize... settings
     */
    public static void resetFreeformSettings(Context context,
                                             boolean resetMinimize, boolean resetNotSupportFreeform) {
        // All writes share one try block, so an exception stops the remaining writes.
        // resetMinimize true keeps freeform_fullscreen_mode, and resetNotSupportFreeform true
        // keeps not_support_freeform_activity; every other key is reset each time.
        try {
            Settings.System.putInt(context.getContentResolver(), "freeform_minimize", 0);
            Settings.System.putInt(context.getContentResolver(), "freeform_resize", 0);
            Settings.System.putInt(context.getContentResolver(), "freeform_rotate_when_resize", 0);
            Settings.System.putInt(context.getContentResolver(),
                    "freeform_adjustforime_when_resize", 0);
            Settings.System.putInt(context.getContentResolver(),
                    "freeform_moved_to_second_display", 0);
            Settings.System.putInt(context.getContentResolver(),
                    "freeform_support_gamemode7", 1);
            Settings.System.putInt(context.getContentResolver(),
                    "freeform_support_accessibility", 1);
            Settings.System.putInt(context.getContentResolver(),
                    "game_show_ime_pos", -1);
            if (!resetMinimize) {
                Settings.System.putInt(context.getContentResolver(), "freeform_fullscreen_mode", 0);
            }
            Settings.System.putInt(
                    context.getContentResolver(), "in_freeform_transit", -1);
            if (!resetNotSupportFreeform) {
                Settings.System.putInt(
                        context.getContentResolver(), "not_support_freeform_activity", 0);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        }
    }

    /**
     * Inverse of scaleFreeformBounds: keeps the top-left corner and multiplies the size by
     * freeformScale. With scale 0.5, a 1080 x 1920 frame becomes 540 x 960 (each side rounded half
     * up).
     */
    public static void scaleFreeformBack(Rect frame) {
        float scale = freeformScale;
        int newHeight = (int) ((frame.height() * scale) + 0.5f);
        int newWidth = (int) ((frame.width() * scale) + 0.5f);
        LogUtils.logDebug("SmartMultWindowUtils",
                "app scaleFreeformBack freeformScale:" + scale + " frame:" + frame);
        frame.set(frame.left, frame.top, frame.left + newWidth, frame.top + newHeight);
    }

    /**
     * freeformScale is the window's width (its height when isLandscape) divided by the display's
     * short side. For a 1080-wide display and a 540-wide portrait window that gives 0.5, or 0.85
     * on restricted builds after the 1.7 factor. Values outside (0.001, 1.0] fall back to 1.0, and
     * the size is then divided by the scale from the top-left corner: 540 x 960 becomes 1080 x
     * 1920 at 0.5. A zero display width leaves the previous scale in place.
     */
    public static void scaleFreeformBounds(Rect outBounds, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        int width = outBounds.width();
        int height = outBounds.height();
        if (0 != displayWidth) {
            freeformScale = (1.0f * (isLandscape ? height : width)) / displayWidth;
        }
        if (AppConfig.isRestricted() && freeformScale > 0.001f
                && freeformScale < 1.0f) {
            freeformScale *= 1.7f;
        }
        LogUtils.logDebug("SmartMultWindowUtils", "freeformScale:" + freeformScale + " outBounds:"
                + outBounds + " displayWidth:" + displayWidth);
        if (freeformScale > 1.0f || freeformScale < 0.001f) {
            freeformScale = 1.0f;
        }
        int newHeight = (int) ((height / freeformScale) + 0.5f);
        int newWidth = (int) ((width / freeformScale) + 0.5f);
        outBounds.set(
                outBounds.left,
                outBounds.top,
                outBounds.left + newWidth,
                outBounds.top + newHeight);
        LogUtils.logDebug("SmartMultWindowUtils", "Scaled bounds:" + outBounds);
    }

    /**
     * Measures every item with unspecified size and sets the list's height to their sum plus one
     * divider between each pair. Three 100 px items with a 2 px divider give 304 px; an empty
     * adapter gives 0 because the divider count is clamped at 0.
     */
    public static void setListViewHeightToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View itemView = adapter.getView(i, null, listView);
            itemView.measure(0, 0);
            totalHeight += itemView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Calls a method that may exist only on some ListView builds, by reflection; when it is absent
     * the failure is only logged at debug level.
     */
    public static void setListHighlightBackground(ListView listView, int color) {
        Class<?> listClasstype = listView.getClass();
        try {
            Method method = listClasstype.getMethod("highlightBackground", Integer.TYPE);
            method.invoke(listView, color);
        } catch (Exception e) {
            LogUtils.logDebug("SmartMultWindowUtils", " " + e.getMessage());
        }
    }

    /**
     * getMethod throws rather than returning null, so if either method is missing neither call is
     * made and the error is logged.
     */
    public static void setScrollViewSpringBack(ScrollView scrollView) {
        try {
            Class<?> scrollclasstype = Class.forName("android.widget.ScrollView");
            Method springEffect = scrollclasstype.getMethod("setSpringEffect", Boolean.TYPE);
            Method edgeEffect = scrollclasstype.getMethod("setEdgeEffect", Boolean.TYPE);
            if (springEffect != null) {
                springEffect.invoke(scrollView, true);
            }
            if (edgeEffect != null) {
                edgeEffect.invoke(scrollView, false);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "setScrollViewSpringBack e:" + e);
        }
    }

    /**
     * append false clears the output set first. Empty tokens and strings that do not parse as a
     * component are skipped, and a null setting leaves the set empty (or unchanged when
     * appending).
     */
    private static void parseComponentNames(String settingValue,
                                            Set<ComponentName> outComponentNames, boolean append) {
        if (!append) {
            outComponentNames.clear();
        }
        if (settingValue != null) {
            TextUtils.SimpleStringSplitter splitter =
                    new TextUtils.SimpleStringSplitter(':');
            splitter.setString(settingValue);
            while (splitter.hasNext()) {
                final String str = splitter.next();
                if ((str != null) && (str.length() > 0)) {
                    final ComponentName enabledService = ComponentName.unflattenFromString(str);
                    if (null != enabledService) {
                        outComponentNames.add(enabledService);
                    }
                }
            }
        }
    }

    /**
     * @param enabled whether the sending of the message is allowed
     * @param type    message type
     */
    private static void updateMessageEnableValue(String pkg,
                                                 boolean enabled, int type, Context context) {

        // Upsert into the apps config table: it updates the row with this pkg, and inserts a new
        // row only when no row was updated. A null pkg or resolver does nothing.
        if (null == pkg) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        LogUtils.logDebug("SmartMultWindowUtils", "updateMessageEnableValue  pkg = "
                + pkg + ", enable = " + enabled);
        if (null == cr) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("pkg", pkg);
        cv.put("enable", enabled);
        cv.put("type", type);
        try {
            int num = 0;
            String[] conditions = {pkg};
            num = cr.update(AppContract.AppsConfigContract.getAppsConfigUri(), cv,
                    "pkg = ?", conditions);
            LogUtils.logInfo("SmartMultWindowUtils", "updateMessageEnableValue num = " + num);
            if (num <= 0) {
                cr.insert(AppContract.AppsConfigContract.getAppsConfigUri(), cv);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        }
    }

    /**
     * In-memory flag only; nothing shown here persists it.
     */
    public static void setFreeformEnabledFlag(boolean enabled) {
        freeformEnabledFlag = enabled;
    }

    public static boolean getFreeformEnabledFlag() {
        return freeformEnabledFlag;
    }

    /**
     * The swipe to freeform is refused while a freeform window is being resized or moved.
     */
    public static boolean isSwipeDisallowed() {
        return isFreeformResizing || isFreeformMoving;
    }

    /**
     * Every app the freeform config enables, whatever its soft type.
     */
    public static List<String> getFreeformAppList(Context context) {
        return getFreeformEnabledApps(context, -1);
    }

    /**
     * Delegates to SystemServicesProxy; only the top activity is checked.
     */
    public static boolean isRecentsActivityRunningTop(Context context) {
        return SystemServicesProxy.getInstance(context).isRecentsActivityOnTop();
    }

    /**
     * Compares only the class name of the running task's top activity with
     * AppConfig.bbkLauncherActivity.
     */
    public static boolean isBBKLauncherActivityRunningTop(Context context) {
        return AppConfig.bbkLauncherActivity.equals(getCurrentRunningActivityName(context));
    }

    /**
     * Three sources of truth. With the isGcExist package installed and game mode six off, the
     * package must be in a per-package enabled list. In game mode six, one global setting applies.
     * Without that package, another global setting applies. Both settings default to 0 (off), and
     * a read failure gives false.
     */
    public static boolean isFlipOpenSocialAppEnabled(Context context, String packageName) {
        String KEY_RECTS_FREEFORM_FLIP_OPEN_APP_ENABLE = "gamecube_freeform_flip_open_app_state";
        PackageManager pm = context.getPackageManager();
        boolean isGcExist = SmartMultWindowUtils.isPackageInstalled(pm, "com.vivo.gamecube");
        if (isGcExist) {
            if (!GameModeUtils.isGameModeSix(context)) {
                ArrayList<String> enabledPackageList =
                        GameModeUtils.getPackageList(context, "enabled_vivo_flip_open_social_app");
                boolean enabled = enabledPackageList.contains(packageName);
                return enabled;
            } else {
                try {
                    return (1 == Settings.System.getInt(context.getContentResolver(),
                            KEY_RECTS_FREEFORM_FLIP_OPEN_APP_ENABLE, 0));
                } catch (Exception e) {
                    LogUtils.logWarn("SmartMultWindowUtils"
                            , "Get flip-open-app enable error");
                    return false;
                }
            }
        } else {
            try {
                return (1 == Settings.System.getInt(context.getContentResolver(),
                        "vivo_flip_open_social_app_enabled", 0));
            } catch (Exception e) {
                LogUtils.logWarn("SmartMultWindowUtils"
                        , "Get flip-open-app enable error");
                return false;
            }
        }
    }

    /**
     * Delegates to SystemServicesProxy, giving false if no proxy instance is returned.
     */
    public static boolean isSplitScreenActive(Context context) {

        SystemServicesProxy ssp = SystemServicesProxy.getInstance(context);
        if (null != ssp) {
            return ssp.isSplitScreenActive();
        }
        return false;
    }

    /**
     * True only for one engineering-mode package while the factory-mode property is exactly "yes".
     */
    public static boolean isInFactoryMode(ComponentName name) {
        if (name == null) {
            return false;
        }
        final String factoryMode = SystemProperties.get("persist.sys.factory.mode");
        LogUtils.logInfo("SmartMultWindowUtils", "isInFactoryMode = "
                + factoryMode + " ,  PackageName  = " + name.getPackageName());
        if ("com.iqoo.engineermode".equals(name.getPackageName())
                && "yes".equals(factoryMode)) {
            return true;
        }
        return false;
    }

    /**
     * to check the keyguard is unlocked or not
     */
    public static boolean isScreenLocked(Context context) {
        // Counts the screen as locked when input is restricted by the keyguard or the keyguard is
        // locked; a missing KeyguardManager counts as unlocked.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) {
            LogUtils.logInfo("SmartMultWindowUtils", "get keyguard service failed, isScreenLocked false");
            return false;
        }
        if (km.inKeyguardRestrictedInputMode() || km.isKeyguardLocked()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A taskId argument of 1 means the clone user, provided that user exists; any other value, or
     * no clone user, launches as the current user. After a launch StateToggleEvent is sent and
     * ClearEvent posted. The result is true only when startActivityAsUser did not throw, and any
     * exception is logged.
     */
    public static boolean startLauncherActivity(Context context, ComponentName c, int taskId) {
        boolean result = false;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER).setComponent(c);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        try {

            if ((1 == taskId) && (isDoubleAppUserExist(context))) {
                context.startActivityAsUser(intent, new UserHandle(getDoubleAppUserId(context)));
                EventBus.getDefault().send(new StateToggleEvent());
                EventBus.getDefault().post(new ClearEvent());
                result = true;
            } else {
                context.startActivityAsUser(intent, UserHandle.CURRENT);
                EventBus.getDefault().send(new StateToggleEvent());
                EventBus.getDefault().post(new ClearEvent());
                result = true;
            }
        } catch (SecurityException e) {
            LogUtils.logInfo("SmartMultWindowUtils", "Launcher does not have the permission to launch " + intent
                    + ". Make sure to create a MAIN intent-filter for the corresponding activity "
                    + "or use the exported attribute for this activity." + " component=" + c + " intent=" + intent, e);
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "can not start activity, exception :" + e);
        }
        return result;
    }

    /**
     * startActivity with options
     */
    public static boolean startActivityWithOptions(Context context, ComponentName c, int taskId, ActivityOptions options) {
        // Same user choice as startLauncherActivity, but the options bundle is passed through,
        // FLAG_ACTIVITY_TASK_ON_HOME is not set, and no events are sent. A null options, context
        // or component fails before any launch.
        if (options == null || context == null || c == null) {
            LogUtils.logError("SmartMultWindowUtils", "startActivityWithOptions-options = " + options + ", mContext = " + context + ", component = " + c);
            return false;
        }
        boolean result = false;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER).setComponent(c);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if ((1 == taskId) && (isDoubleAppUserExist(context))) {
                UserHandle user = new UserHandle(getDoubleAppUserId(context));
                Bundle bundle = options.toBundle();
                context.startActivityAsUser(intent, bundle, user);
                result = true;
            } else {
                Bundle bundle = options.toBundle();
                context.startActivityAsUser(intent, bundle, UserHandle.CURRENT);
                result = true;

            }
        } catch (SecurityException e) {
            LogUtils.logInfo("SmartMultWindowUtils", "MultiWindow does not have the permission to launch " + intent
                    + ". Make sure to create a MAIN intent-filter for the corresponding activity "
                    + "or use the exported attribute for this activity." + " component=" + c + " intent=" + intent, e);
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "can not start activity, exception :" + e);
        }

        return result;
    }

    /**
     * Checks the top running task from SystemServicesProxy with the same rules as
     * isRunningSupportSplit.
     */
    public static boolean isCurrentTaskSupportSplit(Context context, boolean showlog) {
        ActivityManager.RunningTaskInfo taskinfo = SystemServicesProxy.getInstance(context).getRunningTask();
        return isRunningSupportSplit(taskinfo, context, showlog);
    }

    /**
     * getApplicationInfo throws for an absent package, and that is logged as an error, so a simple
     * "not installed" answer also writes an error log line.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        boolean exist = false;
        if (pm == null || packageName == null) {
            return exist;
        }

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        }

        if (applicationInfo != null) {
            exist = true;
        }
        return exist;
    }

    /**
     * Order matters: a package on the allow-split list is resizeable even if it is also on the
     * not-allow list. Past both lists, the app needs either of two private flag bits and a resize
     * mode of RESIZEABLE or RESIZEABLE_VIA_SDK_VERSION.
     */
    public static boolean isResizeableApp(ResolveInfo resolveInfo) {
        if (resolveInfo == null || resolveInfo.activityInfo == null
                || resolveInfo.activityInfo.packageName == null) {
            LogUtils.logWarn("SmartMultWindowUtils", "isResizeableApp: get one of apps info failed");
            return false;
        }
        boolean resizeable = false;
        ActivityInfo activityinfo = resolveInfo.activityInfo;
        ApplicationInfo tempApplicationInfo = resolveInfo.activityInfo.applicationInfo;
        String packageName = resolveInfo.activityInfo.packageName;

        ArrayList<String> mAllowSplitAppsList = AppWhiteListConfig.getInstance().getAllowSplitAppsList();
        boolean isSupportInWhiteList = mAllowSplitAppsList != null ? mAllowSplitAppsList.contains(packageName) : false;
        if (isSupportInWhiteList) {
            return true;
        }

        ArrayList<String> mNotAllowSplitAppsList = AppWhiteListConfig.getInstance().getNotAllowSplitAppsList();
        boolean isInBlackList = mNotAllowSplitAppsList != null ? mNotAllowSplitAppsList.contains(packageName) : false;
        if (isInBlackList) {
            return false;
        }

        if (((tempApplicationInfo.privateFlags & 0x400) != 0) ||
                ((tempApplicationInfo.privateFlags & 0x1000) != 0)) {
            if (((activityinfo.resizeMode == ActivityInfo.RESIZE_MODE_RESIZEABLE) ||
                    (activityinfo.resizeMode == ActivityInfo.RESIZE_MODE_RESIZEABLE_VIA_SDK_VERSION))) {
                resizeable = true;
            }
        }
        return resizeable;
    }

    public static boolean isSecretAuthentication(String activityName) {
        return activityName != null && activityName.contains("com.vivo.settings.secret.SecretAuthentication");
    }

    /**
     * Substring matches on the activity name: one password screen on every ROM, and two more
     * verifier screens only when the ROM version is 13 or higher.
     */
    public static boolean isPasswordOrSoftwareVerifierActivity(String activityName) {
        if (activityName != null && activityName.contains("com.vivo.settings.secret.PasswordActivity")) {
            return true;
        }
        if (FtBuild.getRomVersion() >= 13f) {
            if (activityName != null && activityName.contains("com.vivo.settings.secret.softwarelock.core.verifier.activity.SoftwareVerifierActivity")) {
                return true;
            }
            if (activityName != null && activityName.contains("com.vivo.settings.secret.softwarelock.core.verifier.activity.VerifierablePasswordActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The password check is a substring test, while the full-screen activity list needs an exact
     * string equal to activityName.
     */
    public static boolean isSecureOrAllowedActivity(String activityName) {
        if (isPasswordOrSoftwareVerifierActivity(activityName)) {
            return true;
        }
        ArrayList<String> mAllowFullScreenActivityList =
                AppWhiteListConfig.getInstance().getFullScreenActivityList();
        boolean isFullScreenActivity = mAllowFullScreenActivityList != null
                ? mAllowFullScreenActivityList.contains(activityName) : false;
        return isFullScreenActivity;
    }

    /**
     * get the VersionCode of special package name
     *
     * @return packageversion
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        // Null or empty names and unknown packages return 0. The long version code is cast to int,
        // so versions above Integer.MAX_VALUE wrap.
        int packageVersionCode = 0;
        PackageManager pm = context.getPackageManager();
        if (null == packageName || null == pm) {
            return packageVersionCode;
        }
        if (packageName.equals("")) {
            return packageVersionCode;
        }
        try {
            packageVersionCode = (int) pm.getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        }
        return packageVersionCode;
    }

    /**
     * Takes the part after the first "_" and encodes major * 1000 + minor. "x_13.5" gives 13005
     * and "x_13" gives 13000; text after a second "_" or "." is ignored. A non-numeric part throws
     * NumberFormatException out of this method.
     */
    public static int getRomVersionNumber() {
        int rom_version_number = 0;
        String rom_version = SystemProperties.get("ro.vivo.rom");
        LogUtils.logDebug("SmartMultWindowUtils", "rom_version = " + rom_version);
        if (rom_version != null) {
            String[] split_rom_version = rom_version.split("_");
            if (split_rom_version.length > 1) {
                String[] split_rom_number = split_rom_version[1].split("\\.");
                if (split_rom_number.length == 1) {
                    rom_version_number = Integer.parseInt(split_rom_number[0]) * 1000;
                    LogUtils.logDebug("SmartMultWindowUtils", "return version_number = " + rom_version_number);
                } else if (split_rom_number.length > 1) {
                    rom_version_number = Integer.parseInt(split_rom_number[0]) * 1000
                            + Integer.parseInt(split_rom_number[1]);
                    LogUtils.logDebug("SmartMultWindowUtils", "return version_number = " + rom_version_number);
                } else {
                    LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException" +
                            "-split_rom_number.length = " + split_rom_number.length);
                }
            } else {
                LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException-split_rom_version." +
                        "length < 2 , return 0!");
            }
        } else {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException-rom_version is null ," +
                    " return 0!");
        }
        return rom_version_number;
    }

    /**
     * get current running package name
     *
     * @return package name
     */
    public static String getCurrentRunningPkgName(Context context) {
        // Returns null when there is no running task; otherwise the package of the task's top
        // activity.
        String mCurrentPkgName = null;
        ActivityManager.RunningTaskInfo info = SystemServicesProxy.getInstance(context).getRunningTask();
        if (null == info) {
            LogUtils.logError("SmartMultWindowUtils", "VivoMultiWindowAppException-getCurrentRunningPkgName-can't get top RunningTaskInfo.");
            return mCurrentPkgName;
        }
        if (AppConfig.debug) {
            LogUtils.logDebug("SmartMultWindowUtils", "getCurrentRunningPkgName info.topActivity.getPackageName() = " + info.topActivity.getPackageName());
        }
        mCurrentPkgName = info.topActivity.getPackageName();
        return mCurrentPkgName;
    }

    /**
     * Returns the short flattened form of the top activity ("pkg/.Cls" when the class sits inside
     * the package), or null when the task or its top activity is missing.
     */
    public static String getCurrentRunningClassName(Context context) {
        String mCurrentActivityName = null;
        ActivityManager.RunningTaskInfo info = SystemServicesProxy.getInstance(context).getRunningTask();
        if (null == info) {
            LogUtils.logError("SmartMultWindowUtils", "getCurrentRunningClassName-can't get top RunningTaskInfo.");
            return mCurrentActivityName;
        }
        if (null != info.topActivity) {
            if (AppConfig.debug) {
                LogUtils.logDebug("SmartMultWindowUtils", "getCurrentRunningClassName info.topActivity.flattenToShortString() = " + info.topActivity.flattenToShortString());
            }
            mCurrentActivityName = info.topActivity.flattenToShortString();
            return mCurrentActivityName;
        } else {
            LogUtils.logError("SmartMultWindowUtils", "getCurrentRunningClassName-RunningTaskInfo topActivity is NULL.");
            return mCurrentActivityName;
        }
    }

    /**
     * Null inputs give 30.
     */
    public static int getTaskStackType(ActivityManager.RunningTaskInfo task, Context ctx) {
        if (task == null || ctx == null) {
            return 30;
        }

        int userId = getUserIdOfChildTask(task, ctx);
        int duoUid = SmartMultWindowUtils.getDoubleAppUserId(ctx);
        // 33 when the child task belongs to the clone-app user, 30 otherwise
        return userId == duoUid ? 33 : 30;
    }

    /**
     * Reads the framework's internal status_bar_height resource id by reflection and returns its
     * pixel size; any failure gives 0.
     */
    public static int getStatusBarHeight(Context context) {
        LogUtils.logDebug("SmartMultWindowUtils", "getStatusBarHeight");
        int y = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");

            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            y = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            LogUtils.logInfo("SmartMultWindowUtils", "getStatusBarHeight error", e1);
        }
        return y;
    }

    /**
     * Rounds half up: 28 px at density 2.75 is 10.18 dp, which becomes 10.
     */
    public static int pxToDp(Context context, float px) {
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Same query and result rules as getConstantsList, but against the ConstantsContract URI
     * instead of the multi-window constants URI.
     */
    public static ArrayList<String> getConstantsListFromAltUri(Context context, String module) {
        LogUtils.logInfo("SmartMultWindowUtils", "get_constants_list module = " + module);
        ArrayList<String> CONSTANTS_list = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForConstanslist = AppContract.ConstantsContract.getConstantsConfigUri();
        if (AppConfig.debug) {
            LogUtils.logDebug("SmartMultWindowUtils", "get_CONSTANTS_list uri  = " + uriForConstanslist);
        }

        Cursor cursor = null;
        try {
            CONSTANTS_list.clear();
            cursor = cr.query(uriForConstanslist, null, "module = ?", new String[]{module}, null);
            if (AppConfig.debug) {
                LogUtils.logDebug("SmartMultWindowUtils", "cursor  = " + cursor);
            }

            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                if (AppConfig.debug) {
                    LogUtils.logDebug("SmartMultWindowUtils", "CONSTANTS_list value = " + value);
                }

                CONSTANTS_list.add(value);
            }
            LogUtils.logInfo("SmartMultWindowUtils", "CONSTANTS_list.size = " + CONSTANTS_list.size());
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return CONSTANTS_list;
    }

    /**
     * check if is wallet lock activity
     *
     * @param activityClassName
     * @return true is is wallet lock activity
     */
    public static boolean isWalletLockActivity(String activityClassName) {
        // Substring match against each entry, so a longer string that contains a listed name also
        // matches; a null name gives false.
        if (null == walletLockActivities
                || walletLockActivities.isEmpty()) {
            return false;
        }

        if (null != activityClassName) {
            int numList = walletLockActivities.size();
            for (int i = 0; i < numList; i++) {
                String walletLock = walletLockActivities.get(i);
                if (null != walletLock) {
                    if (activityClassName.contains(walletLock)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Substring match against the four time-control activity names fixed at class load.
     */
    public static boolean isTimeControlActivity(String activityClassName) {
        if (null != activityClassName) {
            for (String item : timeControlActivities) {
                if (activityClassName.contains(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Per-package block list under the same conditions as setThreeFingerEnabled. Outside that
     * branch, the global setting is written only in game mode six; in any other state the call
     * only logs.
     */
    public static void setFloatMessageGameMode(Context context, String packageName, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        boolean isGcExist = SmartMultWindowUtils.isPackageInstalled(pm, "com.vivo.gamecube");
        if (isGcExist && !GameModeUtils.isGameModeSix(context)) {
            if (packageName == null) {
                return;
            }
            boolean isBlockList = !enabled;
            GameModeUtils.updatePackageList(context, packageName, isBlockList, "freeform_float_message_disable_game6");
        } else {
            if (GameModeUtils.isGameModeSix(context)) {
                try {
                    Settings.System.putInt(context.getContentResolver(),
                            "freeform_float_message_enable", enabled ? 1 : 0);
                } catch (Exception e) {
                    LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
                }
            } else {
                LogUtils.logDebug("SmartMultWindowUtils", "not Game mode six, doesn't support float message!");
            }
        }
    }

    /**
     * Passes true for resetNotSupportFreeform, so not_support_freeform_activity is never reset
     * here, and isMessageFloatData decides whether freeform_fullscreen_mode is kept.
     */
    public static void setFreeformDefaults(Context context, boolean isMessageFloatData) {
        resetFreeformSettings(context, isMessageFloatData, true);
    }

    /**
     * synchronized on the class, so this read is ordered with setFloatMessageShowing across
     * threads.
     */
    public static synchronized boolean isFloatMessageShowingState() {
        return isFloatMessageShowing;
    }

    public static synchronized void setFloatMessageShowing(boolean state) {
        LogUtils.logDebug("SmartMultWindowUtils", "setFloatMessageShowing " + isFloatMessageShowing + " to " + state);
        isFloatMessageShowing = state;
    }

    /**
     * Inverse view of setFloatMessageGameMode: the per-package list marks disabled packages, with
     * null counted as not disabled; in game mode six a missing global setting defaults to 1, which
     * is enabled. Every other case gives false.
     */
    public static boolean isFloatMessageDisabled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean isGcExist = SmartMultWindowUtils.isPackageInstalled(pm, "com.vivo.gamecube");
        if (isGcExist && !GameModeUtils.isGameModeSix(context)) {
            ArrayList<String> disableList =
                    GameModeUtils.getPackageList(context, "freeform_float_message_disable_game6");
            if (packageName == null) {
                return false;
            }
            boolean isGameModeAdd = disableList.contains(packageName);
            return isGameModeAdd;
        } else if (GameModeUtils.isGameModeSix(context)) {
            try {
                return !(1 == Settings.System.getInt(context.getContentResolver(),
                        "freeform_float_message_enable", 1));
            } catch (Exception e) {
                LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
            }
        }

        return false;
    }

    /**
     * Both show and hide go through the single FloatIconManager for this context.
     */
    public static void showFloatMessage(Context context) {
        FloatIconManager.getInstance(context).show();
    }

    public static void hideFloatMessage(Context context) {
        FloatIconManager.getInstance(context).hide();
    }

    /**
     * Substring match against two share-display activity names; null gives false.
     */
    public static boolean isShareDisplayActivity(String currentActivityName) {
        if ((currentActivityName != null) && currentActivityName
                .contains("com.vivo.share/com.vivo.appshare.ShareDisplayActivity")) {
            return true;
        } else if ((currentActivityName != null) && currentActivityName
                .contains("com.vivo.share/com.vivo.appshare.DisplayActivity")) {
            return true;
        }
        return false;
    }

    /**
     * Splits on ":": "pkg:3" gives key pkg and count 3, "pkg" gives count 0, and parts after the
     * second are ignored, so "a:1:2" gives count 1. A non-numeric count makes Integer.valueOf
     * throw NumberFormatException, which is not caught.
     */
    public static MessageEntry splitPkgNameAndInstanceId(String pkgAndInstance) {
        if (pkgAndInstance == null) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException-pkgAndInstance is null,RETURN.");
            return null;
        }
        MessageEntry messageEntry = new MessageEntry();
        String[] temp = pkgAndInstance.split(":");
        if (temp.length > 1) {
            messageEntry.notiKey = temp[0];
            messageEntry.notiCount = Integer.valueOf(temp[1]);
        } else if (temp.length == 1) {
            messageEntry.notiKey = temp[0];
            messageEntry.notiCount = 0;
        }
        LogUtils.logDebug("SmartMultWindowUtils", "splitPkgNameAndInstanceID-packageName = "
                + messageEntry.notiKey + ", InstanceID = " + messageEntry.notiCount);
        return messageEntry;
    }

    /**
     * Reads device-protected preferences so the values are available before the user unlocks. Only
     * type 1 apps are written, each through the upsert in updateMessageEnableValue. A package with
     * no stored preference defaults to enabled, except one listed package, which defaults to
     * disabled.
     */
    public static void updateMessageEnableFromPrefs(Context context, ArrayList<AppInfo> messageAppList) {
        SharedPreferences sp = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("message_enable_value", 0);
        if (null == sp) {
            return;
        }

        for (AppInfo info : messageAppList) {
            if (1 == info.type) {
                boolean enabled = sp.getBoolean(info.pkg,
                        "com.sie.mp".equals(info.pkg) ? false : true);
                updateMessageEnableValue(info.pkg, enabled, 1, context);
            }
        }
    }

    /**
     * Two checks must both pass: at least one of the four known IME packages is installed for the
     * calling user (a null application info counts as absent), and the default input method equals
     * one of the four matching service components. A RemoteException while checking packages gives
     * false.
     */
    public static boolean isUsingDefaultIme(Context context) {
        if (null == context) {
            return false;
        }
        String mDefaultIme = null;
        try {
            mDefaultIme = Settings.Secure.getString(context
                    .getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "isUsingDefaultIme get default input method error e:" + e.getMessage());
        }
        boolean isSystemImeExist = false;
        try {
            ApplicationInfo info = AppGlobals.getPackageManager()
                    .getApplicationInfo(sogouImePackage, 0, UserHandle.getCallingUserId());
            ApplicationInfo info2 = AppGlobals.getPackageManager()
                    .getApplicationInfo(baiduVivoImePackage, 0, UserHandle.getCallingUserId());
            ApplicationInfo info3 = AppGlobals.getPackageManager()
                    .getApplicationInfo(baiduImePackage, 0, UserHandle.getCallingUserId());
            ApplicationInfo info4 = AppGlobals.getPackageManager()
                    .getApplicationInfo(vivoAiImePackage, 0, UserHandle.getCallingUserId());
            isSystemImeExist = (info != null || info2 != null
                    || info3 != null || info4 != null);
        } catch (RemoteException e) {
            LogUtils.logError("SmartMultWindowUtils", "isUsingDefaultIme RemoteException:" + e.getMessage());
        }
        if (!isSystemImeExist) {
            return false;
        }
        boolean isSogouIme = sogouImeComponent.equals(mDefaultIme);
        boolean isBaiduIme = baiduImeComponent.equals(mDefaultIme);
        boolean isBaidu2Ime = baiduVivoImeService.equals(mDefaultIme);
        boolean isVivoAiIme = vivoAiImeService.equals(mDefaultIme);
        if (isSogouIme || isBaiduIme || isBaidu2Ime || isVivoAiIme) {
            return true;
        }
        return false;
    }

    /**
     * Besides answering, this shows a toast when children mode is on. One Toast instance is kept
     * and reused, so repeated calls refresh and show the same toast. Only "true" in any case
     * counts; a missing setting gives false.
     */
    public static boolean isChildrenMode(Context context) {
        if (context == null) {
            return false;
        }

        boolean result = false;
        String childrenMode = Settings.System.getString(context.getContentResolver(), "vivo_children_mode_enable");
        if (null != childrenMode) {
            if (childrenMode.equalsIgnoreCase("true")) {
                result = true;
            } else {
                result = false;
            }
        }

        if (result) {
            if (null == childrenModeToast) {
                childrenModeToast = Toast.makeText(context, R.string.vivo_children_mode_fun_unavailable, Toast.LENGTH_SHORT);
            } else {
                childrenModeToast.setText(R.string.vivo_children_mode_fun_unavailable);
                childrenModeToast.setDuration(Toast.LENGTH_SHORT);
            }
            childrenModeToast.show();
        }

        return result;
    }

    /**
     * get all launcher activities of pkg
     */
    public static List<ResolveInfo> queryLauncherActivities(Context context, String pkg) {
        // Never returns null: a missing context, PackageManager or query result gives a new empty
        // list.
        if (context == null) {
            return new ArrayList<ResolveInfo>();
        }

        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return new ArrayList<ResolveInfo>();
        }

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(pkg);

        final List<ResolveInfo> allApps = packageManager.queryIntentActivities(mainIntent, 0);
        if (allApps == null) {
            return new ArrayList<ResolveInfo>();
        }

        return allApps;
    }

    public static void setFreeformExternalMode(
            Context context, boolean enable) {
        try {
            Settings.System.putInt(context.getContentResolver(),
                    "smartmultiwindow_freeform_external_mode", enable ? 1 : 0);
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        }
    }

    /**
     * An unknown package is logged and returns 0.
     */
    public static long getPackageVersionNumber(Context context, String packageName) {
        long package_version_number = 0;
        PackageManager pm = context.getPackageManager();
        try {
            package_version_number = pm.getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        }
        LogUtils.logDebug("SmartMultWindowUtils", "package_version_number:" + package_version_number);
        return package_version_number;
    }

    /**
     * Based on the default locale's layout direction, not on any view's resolved direction.
     */
    public static boolean isRtlLayout() {
        boolean result = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        return result;
    }

    /**
     * Returns every pkg in the apps config table without filtering. The type value is discarded,
     * but reading it still throws if that column is missing, which ends the scan with the rows
     * gathered so far.
     */
    public static ArrayList<String> getAllowActiveSplitApps(Context context) {
        ArrayList<String> appsList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForApps = Uri.parse("content://com.vivo.smartmultiwindow/appsconfig");
        LogUtils.logInfo("SmartMultWindowUtils", "getAllowActiveSplitApps uri  = " + uriForApps);

        Cursor cursor = null;
        try {
            appsList.clear();
            cursor = cr.query(uriForApps, null, null, null, null);
            if (AppConfig.debug) {
                LogUtils.logInfo("SmartMultWindowUtils", "cursor  = " + cursor);
            }

            while (cursor != null && cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                LogUtils.logVerbose("SmartMultWindowUtils", "getAllowSplitApps = pkg " + pkg);
                appsList.add(pkg);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return appsList;
    }

    /**
     * One pkg cell may hold several names separated by "##": "a##b" adds a and b as two entries.
     */
    public static ArrayList<String> getFreeformFullScreenApps(Context context) {
        ArrayList<String> appsList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForApps = Uri.parse("content://com.vivo.smartmultiwindow/freeformconfig");
        LogUtils.logInfo("SmartMultWindowUtils", "getFreeformFullScreenApp uri  = " + uriForApps);

        Cursor cursor = null;
        try {
            appsList.clear();
            cursor = cr.query(uriForApps, null, null, null, null);
            if (AppConfig.debug) {
                LogUtils.logInfo("SmartMultWindowUtils", "cursor  = " + cursor);
            }

            while (cursor != null && cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                String[] tmparray = pkg.split("##");
                if (tmparray == null) {
                    LogUtils.logError("SmartMultWindowUtils", "getFreeformFullScreenApp-tmparray is null, continue!");
                    continue;
                }
                for (int i = 0; i < tmparray.length; i++) {
                    LogUtils.logDebug("SmartMultWindowUtils", "getFreeformFullScreenApp NO." + i + " pkg = " + tmparray[i]);
                    appsList.add(tmparray[i]);
                }

                LogUtils.logVerbose("SmartMultWindowUtils", "getFreeformFullScreenApp = pkg " + pkg);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return appsList;
    }

    public static boolean isFullscreenFlagOff(Context context) {
        return (0 == Settings.System.getInt(context.getContentResolver(), "vivo_fullscreen_flag", 0));
    }

    /**
     * The argument is matched as given; callers in this class pass a flattened component string.
     * The method handle is found once on the ActivityManager service's class and cached. Without
     * it, the split_vivoresizabledefine property default answers; an invocation failure gives
     * false.
     */
    public static boolean isVivoResizeableActivity(String packageName) {
        if (isVivoResizeableActivityMethod == null) {
            try {
                Class[] pTypes = new Class[1];
                pTypes[0] = String.class;
                isVivoResizeableActivityMethod = ReflectionUtils.findDeclaredMethod(
                        ActivityManager.getService().getClass(), "isVivoResizeableActivity", pTypes);
            } catch (NoSuchMethodException | SecurityException e) {
                LogUtils.logError("SmartMultWindowUtils", "Error calling getDeclaredMethod in isVivoResizeableActivity : " + e);
            }
        }

        if (isVivoResizeableActivityMethod == null) {
            return splitResizeableDefault;
        }

        try {
            return (Boolean) ReflectionUtils.invokeMethod(isVivoResizeableActivityMethod,
                    ActivityManager.getService(), (String) packageName);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e2) {
            LogUtils.logError("SmartMultWindowUtils", "Error calling invokeMethod in isVivoResizeableActivity : " + e2);
        } catch (Exception e3) {
            LogUtils.logError("SmartMultWindowUtils", "Error calling invokeMethod in isVivoResizeableActivity : " + e3);
        }
        return false;
    }

    /**
     * Returns only the class name of the top activity, or null when there is no running task.
     */
    public static String getCurrentRunningActivityName(Context context) {
        String mCurrentActivityName = null;
        ActivityManager.RunningTaskInfo info = SystemServicesProxy.getInstance(context).getRunningTask();
        if (null == info) {
            LogUtils.logError("SmartMultWindowUtils", "VivoMultiWindowAppException-getCurrentRunningActivityName-can't get top RunningTaskInfo.");
            return mCurrentActivityName;
        }
        if (AppConfig.debug) {
            LogUtils.logDebug("SmartMultWindowUtils", "getCurrentRunningActivityName info.topActivity.getClassName() = " + info.topActivity.getClassName());
        }
        mCurrentActivityName = info.topActivity.getClassName();
        return mCurrentActivityName;
    }

    /**
     * Uncached version of getDoubleAppUserId: it reflects on every call, does not check the
     * caller's user, and returns -10000 when the method is missing or the call fails.
     */
    public static int getDoubleAppUserCorrectly(Context context) {
        Method getDoubleAppUserIdMethod = null;
        Class<?> userManagerDemo = null;
        int dualUserCounts = -10000;
        try {
            userManagerDemo = Class.forName("android.os.UserManager");
            Method[] method = null;
            if (userManagerDemo != null) {
                method = userManagerDemo.getDeclaredMethods();
                for (Method m : method) {
                    if ("getDoubleAppUserId".equals(m.getName())) {
                        getDoubleAppUserIdMethod = m;
                    }
                }
            }
            if (getDoubleAppUserIdMethod != null) {
                UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                if (userManager == null) {
                    LogUtils.logDebug("SmartMultWindowUtils", "VivoMultiWindowAppException" +
                            "can't get UserManager instance , return FALSE.");
                }
                dualUserCounts = Integer.valueOf(String.valueOf(getDoubleAppUserIdMethod.invoke(userManager)));
            }
        } catch (Exception e) {
            LogUtils.logDebug("SmartMultWindowUtils", "VivoMultiWindowAppException-getDoubleAppUserCorrectly-e = " + e);
        }
        LogUtils.logInfo("SmartMultWindowUtils", "getDoubleAppUserCorrectly-userId = " + dualUserCounts);
        return dualUserCounts;
    }

    /**
     * Returns the shared list itself, so callers see and cause later changes; it is null before
     * the first load or add.
     */
    public static ArrayList<String> getLockedAppList() {
        return lockedAppList;
    }

    /**
     * Linear search over the source row; an unmapped package maps to itself, which is how
     * loadLockedAppList avoids adding it twice.
     */
    private static String getMappedPackage(String pkg) {
        for (int i = 0; i < defaultPackageMapping[0].length; i++) {
            if (pkg.equals(defaultPackageMapping[0][i])) {
                return defaultPackageMapping[1][i];
            }
        }
        return pkg;
    }

    /**
     * Reads the pkg column of the freeform IME config table; returns null only without a resolver,
     * and a partial list on failure.
     */
    public static ArrayList<String> getImeListFreeForm(Context context) {
        ArrayList<String> mImePkgList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForImeConfig = AppContract
                .FreeformAppsContract.getFreeformImesConfigUri();
        if (AppConfig.debug) {
            LogUtils.logDebug("SmartMultWindowUtils", "getImeListFreeForm uri  = "
                    + uriForImeConfig);
        }
        Cursor cursor = null;
        try {
            mImePkgList.clear();
            cursor = cr.query(uriForImeConfig, null, null, null, null);
            if (AppConfig.debug) {
                LogUtils.logDebug("SmartMultWindowUtils", "cursor  = " + cursor);
            }

            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                if (AppConfig.debug) {
                    LogUtils.logDebug("SmartMultWindowUtils", "mImePkgList value = " + value);
                }

                mImePkgList.add(value);
            }
            LogUtils.logInfo("SmartMultWindowUtils", "mImePkgList.size = " + mImePkgList.size());
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mImePkgList;
    }

    /**
     * Same as getImeListFreeForm but reads the IME table of the apps config contract.
     */
    public static ArrayList<String> getImeList(Context context) {
        ArrayList<String> mImePkgList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForImeConfig = AppContract.AppsConfigContract
                .getImesConfigUri();
        if (AppConfig.debug) {
            LogUtils.logDebug("SmartMultWindowUtils", "getImeList uri  = " + uriForImeConfig);
        }
        Cursor cursor = null;
        try {
            mImePkgList.clear();
            cursor = cr.query(uriForImeConfig, null, null, null, null);
            if (AppConfig.debug) {
                LogUtils.logDebug("SmartMultWindowUtils", "cursor  = " + cursor);
            }

            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                if (AppConfig.debug) {
                    LogUtils.logDebug("SmartMultWindowUtils", "mImePkgList value = " + value);
                }

                mImePkgList.add(value);
            }
            LogUtils.logInfo("SmartMultWindowUtils", "mImePkgList.size = " + mImePkgList.size());
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mImePkgList;
    }

    /**
     * Processes not running as user 0 always get false. A true result is cached for good; a false
     * or failed lookup is recomputed next time. The reflective method is found by name on
     * UserManager and invoked on the system UserManager.
     */
    public static boolean isDoubleAppUserExist(Context context) {
        if (0 != UserHandle.myUserId()) {
            return false;
        }

        if (isDoubleAppUserExist) {
            LogUtils.logDebug("SmartMultWindowUtils", "isDoubleAppUserExistRef - Initialization completed, just return true.");
            return true;
        }

        Method isDoubleAppUserExistMethod = null;
        Class<?> userManagerDemo = null;
        try {
            userManagerDemo = Class.forName("android.os.UserManager");

            Method[] method = null;
            if (userManagerDemo != null) {
                method = userManagerDemo.getDeclaredMethods();
                for (Method m : method) {
                    if ("isDoubleAppUserExist".equals(m.getName())) {
                        isDoubleAppUserExistMethod = m;
                        break;
                    }
                }
            }

            if (isDoubleAppUserExistMethod != null) {
                UserManager userManager = (UserManager) context
                        .getSystemService(Context.USER_SERVICE);
                if (userManager == null) {
                    LogUtils.logDebug("SmartMultWindowUtils", "VivoMultiWindowAppException"
                            + "can't get UserManager instance , return FALSE.");
                }

                isDoubleAppUserExist = Boolean.valueOf(String
                        .valueOf(isDoubleAppUserExistMethod
                                .invoke(userManager)));
            }
        } catch (Exception e) {
            LogUtils.logDebug("SmartMultWindowUtils", "VivoMultiWindowAppException-isDoubleAppUserExistRef-e = " + e);
        }
        LogUtils.logInfo("SmartMultWindowUtils", "isDoubleAppUserExistRef-mIsDoubleAppUserExist = " + isDoubleAppUserExist);

        return isDoubleAppUserExist;
    }

    /**
     * Creates the list on first use; duplicates are not checked, so adding a package twice stores
     * it twice.
     */
    public static void addLockedApp(String pkg) {
        if (lockedAppList == null) {
            lockedAppList = new ArrayList<String>();
        }
        lockedAppList.add(pkg);
    }

    /**
     * One entry per built-in module, each filled by getConstantsList; a module's value is null
     * only if no resolver was available.
     */
    public static HashMap<String, ArrayList<String>> getFreeformConfigMap(Context context) {
        HashMap<String, ArrayList<String>> configMap = new HashMap<String, ArrayList<String>>();
        for (String item : AppWhiteListConfig.getInstance().getBuiltInList()) {
            ArrayList<String> list = SmartMultWindowUtils.getConstantsList(context, item);
            configMap.put(item, list);
        }
        return configMap;
    }

    /**
     * Also refreshes the cached clone-user fields. Each installed package with freeform_enable 1
     * gives a main entry (mirror 0) whose enabled flag is read from the preference named key under
     * the package name. When the clone user exists and has the package, a second entry (mirror 1)
     * reads a key made of a fixed prefix plus the package name. Missing preferences mean enabled,
     * and rows come in ascending package order.
     */
    public static ArrayList<AppInfo> getAllFreeFormMsgAppList(Context context, String key) {
        if (context == null) {
            LogUtils.logError("SmartMultWindowUtils", "getAllFreeFormMsgAppListAndEnable : context is null , RETURN NULL. ");
            return null;
        }
        final IPackageManager packageManagerService =
                IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        PackageManager pm = context.getPackageManager();
        isDoubleAppUserExist = SmartMultWindowUtils.isDoubleAppUserExist(context);
        doubleAppUserId = SmartMultWindowUtils.getDoubleAppUserId(context);
        ArrayList<AppInfo> pkgList = new ArrayList<AppInfo>();
        SharedPreferences sp = context.createDeviceProtectedStorageContext()
                .getSharedPreferences(key, 0);
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            LogUtils.logError("SmartMultWindowUtils", "getAllFreeFormMsgAppListAndEnable : ContentResolver cr is null , RETURN NULL. ");
            return null;
        }
        Cursor cursor = cr.query(AppContract.FreeformAppsContract.
                        getFreeformAppsConfigUri(), null,
                null, null, "pkg ASC ");
        if (cursor == null) {
            LogUtils.logError("SmartMultWindowUtils", "getAllFreeFormMsgAppListAndEnable : cursor is null , RETURN NULL. ");
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                int freeformEnable = cursor.getInt(cursor.getColumnIndexOrThrow("freeform_enable"));
                if (pkg != null && 1 == freeformEnable && SmartMultWindowUtils.isPackageInstalled(pm, pkg)) {
                    AppInfo mainApp = new AppInfo();
                    mainApp.pkg = pkg;
                    if (sp == null) {
                        mainApp.enable = true;
                    } else {
                        mainApp.enable = sp.getBoolean(pkg, true);
                    }
                    mainApp.mirror = 0;
                    pkgList.add(mainApp);
                    if (isDoubleAppUserExist &&
                            packageManagerService.isPackageAvailable(pkg, doubleAppUserId)) {
                        AppInfo mirrorApp = new AppInfo();
                        mirrorApp.pkg = pkg;
                        if (sp == null) {
                            mirrorApp.enable = true;
                        } else {
                            mirrorApp.enable = sp.getBoolean("\u2161\u00b7" + pkg, true);
                        }
                        mirrorApp.mirror = 1;
                        pkgList.add(mirrorApp);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "getAllFreeFormMsgAppListAndEnable : " + e);
        } finally {
            cursor.close();
        }
        return pkgList;
    }

    /**
     * Keeps enabled rows with soft_type exactly 1, sorted by package; a null context, resolver or
     * cursor gives null rather than an empty list.
     */
    public static ArrayList<String> getFreeformMainApps(Context context) {
        ArrayList<String> appsList = new ArrayList<String>();
        if (context == null) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException-freeform : context is null , RETURN NULL. ");
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException-freeform : ContentResolver cr is null , RETURN NULL. ");
            return null;
        }
        Cursor cursor = cr.query(AppContract.FreeformAppsContract.getFreeformAppsConfigUri(), null,
                null, null, "pkg ASC ");
        if (cursor == null) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException-freeform : cursor is null , RETURN NULL. ");
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                int softType = cursor.getInt(cursor.getColumnIndexOrThrow("soft_type"));
                int freeformEnable = cursor.getInt(cursor.getColumnIndexOrThrow("freeform_enable"));
                if (pkg != null && freeformEnable == 1 && 1 == softType) {
                    appsList.add(pkg);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException-freeform : " + e);
        } finally {
            cursor.close();
        }
        return appsList;
    }

    /**
     * Only type 1 rows are returned; an enable value of 1 means enabled and any other value means
     * disabled. Rows come in ascending package order.
     */
    public static ArrayList<AppInfo> getMessageAppList(Context context) {
        ArrayList<AppInfo> pkgList = new ArrayList<AppInfo>();
        if (context == null) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException : context is null , RETURN NULL. ");
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException : ContentResolver cr is null , RETURN NULL. ");
            return null;
        }

        Cursor cursor = cr.query(AppContract.AppsConfigContract.getAppsConfigUri(), null,
                null, null, "pkg ASC ");
        if (cursor == null) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException : cursor is null , RETURN NULL. ");
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                int enableValue = cursor.getInt(cursor.getColumnIndex("enable"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                if (pkg == null) {
                    continue;
                }

                if (1 == type) {
                    AppInfo mainApp = new AppInfo();
                    mainApp.pkg = pkg;
                    mainApp.enable = (1 == enableValue ? true : false);
                    pkgList.add(mainApp);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("SmartMultWindowUtils", "vivoSmartMultiWindowException : " + e);
        } finally {
            cursor.close();
        }
        return pkgList;
    }

    /**
     * Each scanner_app_ui cell may list several activities separated by "#": "a#b" adds a and b,
     * and "a##b" also adds an empty string between them. Empty cells are skipped, and exceptions
     * are logged only in debug builds.
     */
    public static ArrayList<String> getFreeformForceFullScreenActivities(Context context) {
        ArrayList<String> activitiesList = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        if (null == cr) {
            return null;
        }
        final Uri uriForConfig = Uri.parse("content://com.vivo.smartmultiwindow/freeformappsconfig");
        LogUtils.logDebug("SmartMultWindowUtils", "getFreeformForceFullScreenActivitieslist uri  = "
                + uriForConfig);

        Cursor cursor = null;
        try {
            activitiesList.clear();
            cursor = cr.query(uriForConfig, null, null, null, null);
            if (AppConfig.debug) {
                LogUtils.logInfo("SmartMultWindowUtils", "cursor  = " + cursor);
            }

            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(cursor
                        .getColumnIndexOrThrow("scanner_app_ui"));
                if (AppConfig.debug) {
                    LogUtils.logDebug("SmartMultWindowUtils", "getFreeformForceFullScreenActivitieslist " +
                            "scanner_app_ui = " + value);
                }
                if (value != null && value.length() > 0) {
                    if (value.contains("#")) {
                        String[] tmparray = value.split("#");
                        for (String tmp : tmparray) {
                            if (tmparray.length > 0) {
                                activitiesList.add(tmp);
                            }
                        }
                    } else {
                        activitiesList.add(value);
                    }
                }
                if (AppConfig.debug) {
                    LogUtils.logDebug("SmartMultWindowUtils", "activitiesList.size = "
                            + activitiesList.size());
                }
            }
        } catch (Exception e) {
            if (AppConfig.debug) {
                LogUtils.logInfo("SmartMultWindowUtils", "Exception e  = " + e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return activitiesList;
    }

    /**
     * True only for four fixed product names, compared case-insensitively.
     */
    public static boolean isSpecificProduct() {
        String str = FtBuild.getProductName();
        if (str != null && (str.equalsIgnoreCase("PD1924") || str.equalsIgnoreCase("PD1924F_EX")
                || str.equalsIgnoreCase("PD1923") || str.equalsIgnoreCase("PD1923F_EX"))) {
            return true;
        }
        return false;
    }

    /**
     * Cached clone user id, resolved only for processes running as user 0. Once a lookup stores
     * any value other than -10000, that value is returned without reflecting again.
     */
    public static int getDoubleAppUserId(Context context) {
        if (0 != UserHandle.myUserId()) {
            return -10000;
        }

        if (-10000 != doubleAppUserId) {
            LogUtils.logDebug("SmartMultWindowUtils", "getDoubleAppUserIdRef - mDoubleAppUserId has been initialized, just return it.");
            return doubleAppUserId;
        }

        Method getDoubleAppUserIdMethod = null;
        Class<?> userManagerDemo = null;
        try {
            userManagerDemo = Class.forName("android.os.UserManager");

            Method[] method = null;
            if (userManagerDemo != null) {
                method = userManagerDemo.getDeclaredMethods();
                for (Method m : method) {
                    if ("getDoubleAppUserId".equals(m.getName())) {
                        getDoubleAppUserIdMethod = m;
                    }
                }
            }

            if (getDoubleAppUserIdMethod != null) {
                UserManager userManager = (UserManager) context
                        .getSystemService(Context.USER_SERVICE);
                if (userManager == null) {
                    LogUtils.logDebug("SmartMultWindowUtils", "VivoMultiWindowAppException"
                            + "can't get UserManager instance , return FALSE.");
                }

                doubleAppUserId = Integer.valueOf(String
                        .valueOf(getDoubleAppUserIdMethod
                                .invoke(userManager)));
            }
        } catch (Exception e) {
            LogUtils.logDebug("SmartMultWindowUtils", "VivoMultiWindowAppException-getDoubleAppUserIdRef-e = " + e);
        }
        LogUtils.logInfo("SmartMultWindowUtils", "getDoubleAppUserIdRef-mDoubleAppUserId = " + doubleAppUserId);

        return doubleAppUserId;
    }

    /**
     * Shares the cache with checkCurrentUserId; a RemoteException during the first lookup is
     * rethrown.
     */
    public static int getCurrentUserId() {
        if (currentUserId == -1) {
            try {
                currentUserId = ActivityManager.getService().getCurrentUser().id;
            } catch (RemoteException remoteException) {
                throw remoteException.rethrowFromSystemServer();
            }
        }
        return currentUserId;
    }

    public static ArrayList<String> getForceFullscreenActivities(Context context) {
        return getConstantsList(context, "ForceFullscreenActivity");
    }

    /**
     * Asks the window manager about the default display only; a RemoteException gives false.
     */
    public static boolean hasNavigationBar2() {
        boolean result = false;
        try {
            result = WindowManagerGlobal.getWindowManagerService().hasNavigationBar(Display.DEFAULT_DISPLAY);
        } catch (RemoteException e) {
            LogUtils.logError("SmartMultWindowUtils", "Failed to get navigation bar status: " + e);
        }
        return result;
    }

    /**
     * Looks up the framework dimension by name each call; an unknown id makes
     * getDimensionPixelSize throw.
     */
    public static int get_navigation_bar_height(Context context) {
        int resourceId = context.getResources().
                getIdentifier("navigation_bar_height", "dimen", "android");
        int rc = context.getResources().getDimensionPixelSize(resourceId);
        return rc;
    }

    /**
     * The argument is first converted as pixels to dp by pxToDp and then multiplied by the
     * launcher's density scale. For 100 at density 2.5 with scale 1.2, that gives 40 dp, then 48.
     */
    public static int dpToPxScaled(Context context, float dp) {
        final float densityScale = SmartMultiWindowLauncher.getDensityScale();
        return (int) ((pxToDp(context, dp) * densityScale) + 0.5f);
    }

    public static boolean isFeatureDisabled() {
        return false;
    }

    public static boolean isVDesk() {
        return MultiWindowConfig.getInstance().isVDeskEnabled();
    }

    public static void setDividerBackgroundEnabled(boolean enable) {
        // Stores the flag as the string "true" or "false" in a system property.
        SystemProperties.set("sys.vivo.divider_bg_enable", enable ? "true" : "false");
    }

    public static boolean isLayoutFeatureEnabled() {
        return MultiWindowConfig.getInstance().isNightModeSupported();
    }

    /**
     * A null or empty list gives false; otherwise an exact package match is needed.
     */
    public static boolean isLockedApp(String pkg) {
        if (SmartMultWindowUtils.lockedAppList != null && SmartMultWindowUtils.lockedAppList.size() > 0) {
            return SmartMultWindowUtils.lockedAppList.contains(pkg);
        }

        return false;
    }

    /**
     * ArrayList.remove(Object) drops only the first occurrence, so a package added twice stays
     * locked after one removal.
     */
    public static void removeLockedApp(String getCurrentPackage) {
        if (lockedAppList != null) {
            lockedAppList.remove(getCurrentPackage);
        }
    }

    public static void clearLockedAppList() {
        if (lockedAppList != null) {
            lockedAppList.clear();
        }
    }

    /**
     * Delegates to SystemServicesProxy, giving false if no proxy instance is returned.
     */
    public static boolean isRecentsFlipEnabled(Context context) {
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(context);
        if (null != ssp) {
            return ssp.isRecentsFlipEnabled();
        }

        return false;
    }
}
