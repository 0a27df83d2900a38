package com.vivo.smartmultiwindow.notification.view;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.RoundImageView;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Owns the floating message bubble window. It keeps its saved position, its key handling, and the
 * receivers, settings observers and notification listener that drive it.
 */
public class FloatMessageWindowManager {
    public static boolean isFloatMsgEnabled = false;

    public static boolean debugEnabled = SystemProperties
            .getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);

    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager.LayoutParams deleteLayoutParams;
    private FloatMessageView floatMessageView;
    private RoundImageView avatarView;
    private ImageView appIconView;
    private ImageView multiIconView;
    private int floatWidth;
    private int floatHeight;
    private int edgeGap;

    private int floatMsgWidth;
    private int floatViewStartY;


    private Point defaultPoint;
    private Point defaultPos;
    private SharedPreferences prefs;

    private EmergencyEventsReceiver floatMsgAnimator; // 广播接收者
    private NotificationNumReceiver badgeReceiver; // 广播接收者
    private PackageManager packageManager = null; // 应用管理
    private ShortcutIconLoader iconLoader = null;

    private static String FLOAT_MSG_VIEW_X_KEY = "FloatMsgViewX";
    private static String FLOAT_MSG_VIEW_Y_KEY = "FloatMsgViewY";
    private static String FLOAT_MSG_VIEW_SCALE_Y_KEY = "FloatMsgViewScaleY";
    private static String FLOAT_MSG_VIEW_SCALE_X_KEY = "FloatMsgViewScaleX";
    private static String SPLIT_MODE_POSITION_X_KEY = "SplitModePositionX"; // 分屏模式下的浮动消息气泡位置
    private static String SPLIT_MODE_POSITION_Y_KEY = "SplitModePositionY";
    private static String ABANDON_PKG_NAME_KEY = "mabandon_pkg_name";
    private static int STATE_NONE = 0;
    private int iconSize;
    private boolean floatMessageViewAdded = false;
    private boolean isEnabled = true;
    private boolean flipGuideFirst = false;
    private int pendingMessageId = 0;
    private int dnRound = 0;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int deviceHeight = 0;
    private int inscribedTop = 0;
    private int floatTopOffset = 0;
    private int edgeMargin = 0;
    int count = 0;
    private Point dragOffset = new Point();
    private Rect ftDeviceRect = new Rect();
    private Rect boundsRect;
    private ContentResolver contentResolver;
    private Handler handler;
    private TextView notiNumText;
    private Point deleteZoneOrigin;
    private int deleteZoneWidth;
    private int deleteZoneHeight;
    private int lastX;

    private ConfigChangeReceiver localeThemeReceiver;
    private ArrayList<String> messageAppList;
    private ArrayList<String> blackList;
    private ArrayList<String> hiddenList;
    private List<ResolveInfo> resolveInfoList;
    private HashMap<String, ResolveInfo> resolveInfoMap;
    private HashMap<String, Integer> abandonAppMap;
    private boolean isActSplitGuideFirst = false;
    private boolean isNotiListenerRegistered = false;
    private ArrayList<AbandonAppInfo> tempMsgPkgList;
    private AlwaysFullDisplayObserver alwaysFullDisplayObserver;
    private NotificationNumDoubleInstanceReceiver userReceiver;
    private IndicatorObserver indicatorObserver;

    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // This runs on the handler passed at registration and refreshes indicator from the
            // current gesture setting.
            indicator = SmartMultWindowUtils.getNavigationGestureMode(context);
            LogUtils.logInfo("FloatMessageWindowManager", "IndicatorObserver mIndicator = " + indicator);
        }
    }

    class AlwaysFullDisplayObserver extends ContentObserver {
        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only the value 1 counts as on. A missing setting defaults to 0, which means off.
            alwaysFullDisplay = 1 == Settings.System.getInt(context.getContentResolver(),
              "always_full_screen_display", 0);
            LogUtils.logInfo("FloatMessageWindowManager", "AlwaysFullDisplayObserver mAlwaysFullDisplay = "
              + alwaysFullDisplay);
        }
    }

    /** * 构造函数 */
    private FloatMessageWindowManager(Context context) {
        LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageWindowManager--INIT");
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        updateScreenSize();
        floatMessageView = (FloatMessageView) LayoutInflater
                .from(this.context).inflate(R.layout.float_message_view, null);
        if (floatMessageView != null) {
            notiNumText = (TextView) floatMessageView
                    .findViewById(R.id.notification_num);
            avatarView = (RoundImageView) floatMessageView
                    .findViewById(R.id.image_user_head);
            appIconView = (ImageView) floatMessageView
                    .findViewById(R.id.image_message_app);
            multiIconView = (ImageView) floatMessageView
                    .findViewById(R.id.image_float_message_mult_icon);
            if (SmartMultWindowUtils.isFeatureEnabledByConfig()) {
                floatMessageView.setNightMode(0);
            }
            avatarView.setRoundBorderRadius(this.context.getResources()
                    .getDimensionPixelSize(R.dimen.float_msg_head_round_border));
        }
        edgeGap = this.context.getResources().getDimensionPixelSize(
                R.dimen.indicator_width);
        floatWidth = floatMsgWidth;
        floatHeight = floatViewStartY;
        edgeMargin = this.context.getResources().getDimensionPixelSize(
                R.dimen.float_msg_view_safe_offset);
        floatMessageViewAdded = false;
        layoutParams = createWindowLayoutParams();
        deleteLayoutParams = createLayoutParams();

        if (deleteZoneOrigin == null) {
            deleteZoneOrigin = new Point();
        } else {
            deleteZoneOrigin = null;
            deleteZoneOrigin = new Point();
        }
        if (defaultPoint == null) {
            defaultPoint = new Point();
        } else {
            defaultPoint = null;
            defaultPoint = new Point();
        }
        if (defaultPos == null) {
            defaultPos = new Point();
        } else {
            defaultPos = null;
            defaultPos = new Point();
        }
        if (boundsRect == null) {
            boundsRect = new Rect();
        } else {
            boundsRect = null;
            boundsRect = new Rect();
        }

        if (contentResolver != null) {
            contentResolver = null;
        }
        contentResolver = this.context.getContentResolver();
        if (packageManager != null) {
            packageManager = null;
        }
        packageManager = this.context.getPackageManager();
        if (iconLoader == null) {
            iconLoader = new ShortcutIconLoader(this.context, packageManager);
        } else {
            iconLoader = null;
            iconLoader = new ShortcutIconLoader(this.context, packageManager);
        }
        // Device-protected storage can be read before the user first unlocks the device.
        // STATE_NONE is 0, which is Context.MODE_PRIVATE.
        Context shared = this.context.createDeviceProtectedStorageContext();
        prefs = shared.getSharedPreferences("floatMessageShareData", STATE_NONE);

        // The view must be focusable to receive key events, or the listener below never fires.
        floatMessageView.setFocusableInTouchMode(true);
        floatMessageView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String pkgName = SmartMultWindowUtils
                        .getCurrentRunningPkgName(context);
                // While that package is in front and isFloatMsgEnabled is set, every key event is
                // consumed, before the action is checked.
                if (pkgName != null
                        && pkgName.equals("com.android.VideoPlayer")) {
                    if (isFloatMsgEnabled) {
                        return true;
                    }
                }
                // Only key-up is acted on. Key-down events fall through and return false, so other
                // handlers still see them.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_HOME:
                            LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageView-KEYCODE_HOME");
                            setFloatMessageHide();
                            if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                                navigateToHome();
                            }
                            // The event is consumed, so home is not also handled elsewhere. The
                            // home screen is only launched here when the freeform flag is off.
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                            LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageView-KEYCODE_BACK");
                            removeFloatMessageViewFromWindowReally();
                            refreshView();
                            saveSplitModePosition();
                            // Returning false lets the back key carry on to other handlers after
                            // the bubble is removed and its position saved.
                            return false;

                        default:
                            if (AppConfig.getFingerprintKeyCode() == keyCode) {
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "FloatMessageView-VIVO_KEYCODE_FINGERPRINT_KEY");
                                setFloatMessageHide();
                                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                                    navigateToHome();
                                }
                                return true;
                            }
                    }
                }
                return false;
            }
        });

        initAllContainer();
        initHandler();
        // Both guide flags default to true, so a missing key counts as the first run.
        isActSplitGuideFirst = prefs.getBoolean("ACTIVE_SPLIT_GUIDE_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager", "isActSplitGuideFirst:" + isActSplitGuideFirst);
        flipGuideFirst = prefs.getBoolean("FLIP_SPLIT_GUIDE_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager", "isFlipSplitGuideFirst:" + flipGuideFirst);
        initViewsWithText();
        // Corner and ear sizes are loaded only on devices with rounded screen corners. Otherwise
        // the fields keep their defaults.
        if (ScreenCornerUtils.supportRoundCorner) {
            loadFtDeviceConfig();
        }
        localeThemeReceiver = new ConfigChangeReceiver();
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        configFilter.addAction("intent.action.theme.changed");
        configFilter.addAction("vivo.intent.action.ICON_RADUIS_CHANGE");
        context.registerReceiver(localeThemeReceiver, configFilter);
        LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageWindowManager--END");
    }

    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context1, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtils.logDebug("FloatMessageWindowManager", "ACTION_LOCALE_CHANGED initWhiteList");
                // A locale change only reloads the text. Icons are left as they are.
                initViewsWithText();
            } else if ("intent.action.theme.changed".equals(action)
              || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) {
                // Cached app icons are dropped so that they load again with the new theme or
                // corner radius.
                if (appIconCache != null) {
                    appIconCache.clear();
                }
            }
        }
    }

    private void registerAlwaysFullDisplayObserver() {
        LogUtils.logInfo("FloatMessageWindowManager", "registerAlwaysFullObserver");
        alwaysFullDisplayObserver = new AlwaysFullDisplayObserver(handler);
        contentResolver.registerContentObserver(
          Settings.System.getUriFor("always_full_screen_display"), false, alwaysFullDisplayObserver);
    }

    private void unregisterAlwaysFullDisplayObserver() {
        LogUtils.logInfo("FloatMessageWindowManager", "unRegisterAlwaysFullObserver");
        if (null != alwaysFullDisplayObserver) {
            contentResolver.unregisterContentObserver(alwaysFullDisplayObserver);
        }
    }

    private void registerIndicatorObserver() {
        LogUtils.logInfo("FloatMessageWindowManager", "registerIndicatorObserver");
        indicatorObserver = new IndicatorObserver(handler);
        contentResolver.registerContentObserver(
          Settings.Secure.getUriFor("navigation_gesture_on"), false, indicatorObserver);
    }

    private void unregisterIndicatorObserver() {
        LogUtils.logInfo("FloatMessageWindowManager", "unRegisterIndicatorObserver");
        if (null != indicatorObserver) {
            contentResolver.unregisterContentObserver(indicatorObserver);
        }
    }

    private void loadFtDeviceConfig() {
        pendingMessageId = ScreenCornerUtils.getUpRoundRadius(context);
        dnRound = ScreenCornerUtils.getDnRoundRadius(context);
        dragStartX = ScreenCornerUtils.getEarUpWidth(context);
        dragStartY = ScreenCornerUtils.getEarDnWidth(context);
        deviceHeight = ScreenCornerUtils.getEarHeight(context);
        dragOffset = ScreenCornerUtils.getPortraitEarPosition(context);
        ftDeviceRect = ScreenCornerUtils.getEarRect(context);
        inscribedTop = SmartMultWindowUtils.getStatusBarHeight(context);
        // The top offset is the status bar height plus 48 pixels. For example, a status bar of 84
        // gives 132.
        floatTopOffset = inscribedTop
                + 48;
        LogUtils.logInfo("FloatMessageWindowManager", "FtDevice upRound = "
                + pendingMessageId + " dnRound = " + dnRound + " earUp = "
                + dragStartX + " earDn = " + dragStartY + " height = "
                + deviceHeight + " point = " + dragOffset);
    }

    private void registerNotificationListener() {
        LogUtils.logInfo("FloatMessageWindowManager",
                "registerNotificationListener-mIsRegisterNotiListener="
                        + isNotiListenerRegistered);
        if (!isNotiListenerRegistered) {
            try {
                notificationListener.registerAsSystemService(context,
                        new ComponentName(context.getPackageName(), this.getClass().getCanonicalName()),
                        UserHandle.USER_CURRENT);
                // The flag is set only after a successful call. After a RemoteException it stays
                // false and the next call tries again.
                isNotiListenerRegistered = true;
            } catch (RemoteException e) {
                LogUtils.logErrorWithThrowable("FloatMessageWindowManager",
                        "Unable to register notification listener", e);
            }
        }
    }

    private void unregisterNotificationListener() {
        LogUtils.logInfo("FloatMessageWindowManager",
                "unRegisterNotificationListener-mIsRegisterNotiListener="
                        + isNotiListenerRegistered);
        if (isNotiListenerRegistered) {
            try {
                notificationListener.unregisterAsSystemService();
                // The flag stays true if unregistering throws, so a later call retries.
                isNotiListenerRegistered = false;
            } catch (RemoteException ex) {
                LogUtils.logErrorWithThrowable("FloatMessageWindowManager",
                        "Unable to unregister notification listener", ex);
            }
        }
    }

    private void resetAbandonPkgName() {
        // On the first run this only clears the flag and loads nothing. On later runs the stored
        // names, separated by '#', go into abandonAppMap with value 1. Repeated names collapse
        // into one key.
        boolean isFirest = prefs.getBoolean("FLOAT_MSG_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager",
                "resetAbandonPkgName isFirst=" + isFirest);
        if (isFirest) {
            prefs.edit().putBoolean("FLOAT_MSG_FIRST", false).commit();
        } else {
            String str = prefs.getString(ABANDON_PKG_NAME_KEY, "");
            LogUtils.logDebug("FloatMessageWindowManager",
                    "resetAbandonPkgName-str=" + str);
            String[] list = str.split("#");
            int i = 0;
            while (i < list.length) {
                abandonAppMap.put(list[i], Integer.valueOf(1));
                i++;
            }
        }
    }

    private boolean isNeedResetAbandonPkgName() {
        boolean isFirest = prefs.getBoolean("FLOAT_MSG_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager",
                "isNeedResetAbandonPkgName isFirst=" + isFirest);
        // This returns true only after the first run and only when a non-empty list is stored.
        if (isFirest) {
            return false;
        }
        String str = prefs.getString(ABANDON_PKG_NAME_KEY, "");
        LogUtils.logDebug("FloatMessageWindowManager",
                "isNeedResetAbandonPkgName-str=" + str);
        if (str.isEmpty()) {
            return false;
        }
        return true;
    }

    private void saveSplitModePosition() {
        // Nothing is saved unless the freeform flag is set.
        if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
            return;
        }
        // This opens the same device-protected file and mode as prefs in the constructor, so
        // initSplitModePosition reads back what is written here.
        SharedPreferences sp = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("floatMessageShareData", STATE_NONE);
        SharedPreferences.Editor editor = sp.edit();
        LogUtils.logInfo("FloatMessageWindowManager",
                "saveFloatMessageViewPositionInSplitMode");
        // Only one axis is kept per call: lastX when isMultiWindowSupported is true, otherwise
        // iconSize as the Y value.
        if (isMultiWindowSupported(context)) {
            LogUtils.logInfo("FloatMessageWindowManager",
                    "saveFloatMessageViewPosition-split-as-shuping_x=" + lastX);
            editor.putInt(SPLIT_MODE_POSITION_X_KEY, lastX);
            // -2 marks the axis that is not stored. The other branch does the same for X.
            // initSplitModePosition uses -2 as its default too, so an axis never saved also reads
            // back as -2.
            editor.putInt(SPLIT_MODE_POSITION_Y_KEY, -2);
        } else {
            LogUtils.logInfo("FloatMessageWindowManager",
                    "saveFloatMessageViewPosition-split-as-hengping_y=" + iconSize);
            editor.putInt(SPLIT_MODE_POSITION_Y_KEY, iconSize);
            editor.putInt(SPLIT_MODE_POSITION_X_KEY, -2);
        }
        // commit writes synchronously, so the position is on disk before the key handler returns.
        editor.commit();
    }

    private void navigateToHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a context that is not
        // an Activity.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(homeIntent);
    }

    private void registerStateReceivers() {
        // The null checks make repeated calls harmless. Each receiver is registered at most once
        // until unregisterStateReceivers clears it.
        if (null == floatMsgAnimator) {
            IntentFilter ift = new IntentFilter();
            ift.addAction(Intent.ACTION_SCREEN_OFF);
            ift.addAction(Intent.ACTION_SCREEN_ON);
            ift.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            ift.addAction(Intent.ACTION_MEDIA_EJECT);
            ift.addAction(Intent.ACTION_USER_PRESENT);
            ift.addAction("android.hardware.usb.action.USB_STATE");
            ift.addAction("com.android.Phone.onNewRingingConnection"); // phone
            ift.addAction("com.cn.google.AlertClock.ALARM_ALERT");
            ift.addAction("com.vivo.action.KEYGUARD_STATE_CHANGED");
            ift.addAction("com.android.systemui.notimultiwindow");
            floatMsgAnimator = new EmergencyEventsReceiver();
            context.registerReceiver(floatMsgAnimator, ift);
        }

        if (null == badgeReceiver) {
            IntentFilter ift = new IntentFilter();
            ift.addAction("android.intent.action.BADGE_COUNT_UPDATE");
            ift.addAction("launcher.action.NOTIFICATION_COUNT_UPDATE");
            ift.addAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            badgeReceiver = new NotificationNumReceiver();
            context.registerReceiver(badgeReceiver, ift);
            // The second-user receiver is registered only when badgeReceiver is newly created, and
            // it reuses the same filter.
            if (SmartMultWindowUtils.isDoubleAppUserExist(context)) {
                if (userReceiver == null) {
                    userReceiver = new NotificationNumDoubleInstanceReceiver();
                }
                UserHandle user = new UserHandle(
                  SmartMultWindowUtils.getDoubleAppUserId(context));
                context.registerReceiverAsUser(userReceiver, user, ift, null, null);
            }
        }
    }

    private void unregisterStateReceivers() {
        if (null != floatMsgAnimator) {
            context.unregisterReceiver(floatMsgAnimator);
            floatMsgAnimator = null;
        }
        if (null != badgeReceiver) {
            context.unregisterReceiver(badgeReceiver);
            badgeReceiver = null;
        }
        // The second-user receiver is released only while the double-app user still exists.
        // Otherwise the field is left set.
        if (userReceiver != null
          && SmartMultWindowUtils.isDoubleAppUserExist(context)) {
            context.unregisterReceiver(userReceiver);
            userReceiver = null;
        }
    }

    private void buildLauncherAppMap() {
        queryLauncherActivities();
        for (ResolveInfo ri : resolveInfoList) {
            String packageName = ri.activityInfo.packageName;
            String className = ri.activityInfo.name;
            // The map is keyed by package, so a package with several launcher activities keeps
            // only the last one in the list.
            resolveInfoMap.put(packageName, ri);
        }
    }

    private void queryLauncherActivities() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < resolveInfoList.size(); i++) {
            String packageName = resolveInfoList.get(i).activityInfo.packageName;
            if (!messageAppList.contains(packageName)
                    && !blackList.contains(packageName)
                    && !hiddenList.contains(packageName)) {
                // Only launcher activities whose package is in messageAppList, blackList or
                // hiddenList are kept. All three lists must be non-null before this runs.
                resolveInfoList.remove(i);
                // stay on this index, the next entry has moved into it
                i--;
            }
        }
    }

    private void initSplitModePosition() {
        lastX = prefs.getInt(SPLIT_MODE_POSITION_X_KEY, -2);
        iconSize = prefs.getInt(SPLIT_MODE_POSITION_Y_KEY, -2);
        LogUtils.logInfo("FloatMessageWindowManager",
                "initFloatMessageViewPosition-split-mode-landscape-mSplitMsgIconOffset_x="
                        + lastX);
        LogUtils.logInfo("FloatMessageWindowManager",
                "initFloatMessageViewPosition-split-mode-portrait-mSplitMsgIconOffset_y="
                        + iconSize);
    }

    private boolean isAutoSplitEnabled() {
        // Any nonzero value counts as enabled. A missing setting reads as 0, which means disabled.
        return !(Settings.System.getInt(context.getContentResolver(),
                "com.vivo.smartmultiwindow.audosplit",
                0) == 0);
    }
}
