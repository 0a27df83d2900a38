package com.vivo.smartmultiwindow.notification.view;

import android.app.ActivityTaskManager;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.activity.DockedTopTaskEvent;
import com.android.systemui.recents.events.activity.UndockingTaskEvent;
import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.events.StopEvent;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.RoundImageView;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LockTaskModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ReflectionUtils;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;
import java.util.UUID;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.SystemClock;
import android.widget.Toast;
import com.vivo.smartmultiwindow.events.ClearEvent;
import com.vivo.smartmultiwindow.events.StateToggleEvent;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.springkit.scroll.ScrollMath;
import com.vivo.springkit.scroll.SpringScroller;
import android.database.Cursor;
import com.vivo.smartmultiwindow.configs.AppContract;
import java.util.Map;
import android.view.Gravity;
import java.util.Iterator;
import com.vivo.smartmultiwindow.utils.VirtualButtonUtils;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.ViewGroup;
import com.vivo.smartmultiwindow.events.VisibilityEvent;
import android.text.TextUtils;

/**
 * Single process-wide instance created by getInstance. Several callbacks from other threads
 * (process observer, broadcast receivers, notification listener) hand their results to the handler
 * as messages, and the handler performs the window changes.
 */
public class FloatMessageWindowManager {
    private static final String TAG = "FloatMessageWindowManager";
    /**
     * Suffixes for per-app position keys: refreshView and restoreFloatMessagePosition build keys
     * such as "<package>_FloatMsgViewX", so each foreground app remembers its own icon coordinates
     * and screen fractions.
     */
    private static String FLOAT_MSG_VIEW_X_KEY = "FloatMsgViewX";
    private static String FLOAT_MSG_VIEW_Y_KEY = "FloatMsgViewY";
    private static String FLOAT_MSG_VIEW_SCALE_Y_KEY = "FloatMsgViewScaleY";
    private static String FLOAT_MSG_VIEW_SCALE_X_KEY = "FloatMsgViewScaleX";
    /**
     * Keys for the split-mode offsets; a stored -2 means that axis has no saved value, and
     * saveSplitModePosition writes -2 to whichever axis the current orientation does not use.
     */
    private static String SPLIT_MODE_POSITION_X_KEY = "SplitModePositionX";
    private static String SPLIT_MODE_POSITION_Y_KEY = "SplitModePositionY";
    /**
     * Scratch bitmap for addCloneFlag; within one call it is decoded, scaled, drawn and recycled,
     * and it is null again afterwards.
     */
    private static Bitmap cachedBitmap;
    /**
     * Read by the icon's key listener: while true and the foreground package is one particular
     * video player package, every key event is consumed.
     */
    public static boolean isFloatMsgEnabled;
    private static FloatMessageWindowManager instance;
    /**
     * Read once when the class loads, defaulting to true; when set, a successful split in
     * dispatchCommand also starts a launcher activity of this app without moving it to the front.
     */
    public static boolean debugEnabled = SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);
    /**
     * Preference key of the persisted abandon list, a "#"-joined string of "package:instance" keys
     * written by saveEmergencyEvent and read back by resetAbandonPkgName.
     */
    private static String ABANDON_PKG_NAME_KEY = "mabandon_pkg_name";
    /**
     * Only STATE_NONE is used, and only as the mode argument of getSharedPreferences, where 0 is
     * Context.MODE_PRIVATE.
     */
    private static int STATE_NONE = 0;
    private static int STATE_ACTIVE = 1;
    private static int STATE_HIDDEN = 2;
    /**
     * Highest badge source type seen per package (3 for the change-number action, 2 for badge
     * updates, 1 for count updates). Both badge receivers share this static map, so a broadcast
     * whose type is below the recorded one for that package name is dropped.
     */
    private static HashMap<String, Integer> badgeCountMap = new HashMap<>();
    /**
     * Packages for which dispatchCommand and startToFreeformMode start an explicit launcher
     * component instead of sending the notification's PendingIntent.
     */
    private static final ArrayList<String> excludedPackages =
        new ArrayList<>(Arrays.asList("com.qingqi.dianbo","com.zenmen.palmchat"));
    /**
     * Display width as oriented by updateScreenSize; several methods swap screenWidth and
     * screenHeight in place again when their own orientation check disagrees with the stored
     * values.
     */
    private int screenWidth;
    private DisplayMetrics displayMetrics;
    /**
     * Copied once in the constructor from floatMsgWidth and floatViewStartY and not updated
     * afterwards; calcFloatPosition reads both as the icon size and getIconId returns floatWidth.
     */
    private int floatWidth;
    private int floatHeight;
    /**
     * Delete zone size in pixels; initViewsWithText reads both from the same square dimension.
     */
    private int deleteZoneWidth;
    private int deleteZoneHeight;
    /**
     * Created by initHandler on the constructing thread's Looper; every message code handled in
     * handleMessage is posted to it, from inside this class and through sendMessage.
     */
    private Handler handler;
    /**
     * Keys "package:instance" of apps the user dismissed from the icon, each mapped to 1.
     * onNotificationPosted ignores notifications whose key is present; removeAbandonedApp takes a
     * key out again.
     */
    private HashMap<String, Integer> abandonAppMap;
    /**
     * Ordered queue of apps with pending messages, newest last. Its size decides between the
     * single-app icon (one entry) and the grouped icon (more than one), and it must stay in step
     * with iconIndexMap.
     */
    private ArrayList<AbandonAppInfo> tempMsgPkgList;
    /**
     * Membership set for tempMsgPkgList keyed "package:instance" with value 1; addTemplateMessage
     * uses it to tell a new app from one already queued, so both are cleared together.
     */
    private HashMap<String, Integer> iconIndexMap;
    private int screenHeight;
    /**
     * Current icon width; with floatViewStartY, its height, it is switched between single-icon and
     * grouped-icon dimensions whenever the layout changes, and getViewWidth and getViewHeight
     * return the pair.
     */
    private int floatMsgWidth;
    /**
     * Set once the saved split-mode offset has been applied on an add in freeform mode; later adds
     * keep whatever position layoutParams already holds.
     */
    private boolean isSplitEnabled;
    private boolean isFloatViewHidden;
    /**
     * Filled by initWhiteList from the app config provider: enabled rows of type 1, the apps whose
     * notifications can raise the icon.
     */
    private ArrayList<String> messageAppList;
    /**
     * Enabled type 0 rows whose soft_type is not 1; with hiddenList these count as foreground apps
     * that can share the screen, but their notifications do not raise the icon.
     */
    private ArrayList<String> blackList;
    /**
     * Enabled type 0 rows whose soft_type is 1.
     */
    private ArrayList<String> hiddenList;
    /**
     * Activity class names taken from the scanner_app_ui column, split on "#"; while one of them
     * is the foreground activity the icon is not shown.
     */
    private ArrayList<String> activityFullScreenNotFloatList;
    private ArrayList<String> cachedPkgList;
    private boolean isPkgListCached;
    /**
     * Item per "package:instance" key holding the notification's contentIntent, avatar icon,
     * locked state, position and notificationNum; the icon, message list and launch code all read
     * it.
     */
    private HashMap<String, AppInfoItem> itemInfoMap;
    private String lastPkgName;
    private HashMap extraMap;
    /**
     * Launcher activities restricted to packages of the three app lists; dispatchCommand and
     * getComponentName search it before falling back to a fresh query.
     */
    private List<ResolveInfo> resolveInfoList;
    /**
     * Package to launcher ResolveInfo, built from resolveInfoList; when a package has several
     * launcher activities the last one listed wins.
     */
    private HashMap<String, ResolveInfo> resolveInfoMap;
    private AlwaysFullDisplayObserver alwaysFullDisplayObserver;
    /**
     * Value of the navigation_gesture_on secure setting, refreshed by IndicatorObserver;
     * adjustIconPosition keeps the icon edgeGap away from one edge only while it equals 3.
     */
    private int indicator;
    private IndicatorObserver indicatorObserver;
    /**
     * Split-mode x offset used in portrait; iconSize is its landscape counterpart and holds a y
     * offset. Both start at -2, meaning unset, are loaded by initSplitModePosition and saved by
     * saveSplitModePosition.
     */
    private int lastX;
    private int lastY;
    private boolean isReceiverRegistered;
    /**
     * Set by initAsync, or lazily by isAppInFront; processObserverTask, dispatchCommand,
     * layoutDeleteZone, getAdjustedPosition and others dereference it, so initAsync has to run
     * before they are reached.
     */
    private SystemServicesProxy recentsTaskManager;
    /**
     * Root of the delete zone overlay, inflated in initViewsWithText and attached with
     * deleteLayoutParams by addRootView.
     */
    private RelativeLayout bgLayout;
    private FrameLayout deleteZoneFrame;
    private AnimationDrawable animation;
    /**
     * Flip guide overlay; addFlipSplitGuideView rebuilds it through showGuideView whenever it is
     * null, and removeFlipSplitGuideView sets it back to null.
     */
    private RelativeLayout rootLayout;
    /**
     * Action popup of a single icon in freeform mode; dismissPopupPanel releases it and clears the
     * reference.
     */
    private FloatMsgPopupManager popupPanel = null;
    /**
     * Icon cache keyed "package:0" or "package:1"; ConfigChangeReceiver empties it when the theme
     * or icon radius changes.
     */
    private HashMap<String, Drawable> appIconCache = null;
    private boolean isPanelShowing = false;
    /**
     * True while the flip guide is meant to be on screen; it blocks the timed hide of a new icon
     * on multi-display devices and lets updateFloatMsgSize resize the guide.
     */
    private boolean flipGuideShowing = false;
    private boolean flipGuideAdded = false;
    private boolean flipGuideFirst = false;
    /**
     * bgLayoutAdded and floatMessageViewAdded mirror whether each view is attached to the
     * WindowManager, so add and remove calls are not repeated on a view in the wrong state.
     */
    private boolean bgLayoutAdded = false;
    private boolean floatMessageViewAdded = false;
    private boolean isEnabled = true;
    private PackageManager packageManager = null;
    private ShortcutIconLoader iconLoader = null;
    private KeyguardManager keyguardManager = null;
    /**
     * Package of the single app the icon currently stands for; a status bar click on that app's
     * notification hides the icon. Reset to "" whenever the icon window is removed.
     */
    private String curShowMessagePkgName = "";
    /**
     * Notch geometry loaded by loadFtDeviceConfig: dragStartX and dragStartY hold the upper and
     * lower ear widths, deviceHeight the ear height, dragOffset the portrait ear position and
     * ftDeviceRect the ear rectangle.
     */
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int deviceHeight = 0;
    /**
     * Status bar height; floatTopOffset adds 48 px to it and serves as the landscape inset in
     * adjustIconPosition.
     */
    private int inscribedTop = 0;
    private int floatTopOffset = 0;
    private Point dragOffset = new Point();
    private Rect ftDeviceRect = new Rect();
    private Rect earphoneRect = new Rect();
    /**
     * Larger of the two screen dimensions, recomputed by updateScreenSize.
     */
    private int iconPadding = 0;
    /**
     * Minimum gap kept between icon and screen edge, also handed to the spring scroller as its
     * overscroll distance.
     */
    private int edgeMargin = 0;
    /**
     * Mirrors the always_full_screen_display setting through AlwaysFullDisplayObserver; it stays
     * true until the observer first fires.
     */
    private boolean alwaysFullDisplay = true;
    private int[] locationOnScreen = new int[2];
    /**
     * Raw touch position recorded by setTouchOrigin and passed by message 29 to startSplitAction;
     * -1 means there is no drop position, as after a tap.
     */
    private float cachedX = -1.0F;
    private float cachedY = -1.0F;
    /**
     * Lower screen corner radius, loaded together with the upper one, which is kept in
     * pendingMessageId.
     */
    private int dnRound = 0;
    /**
     * Caches the status bar height for snapAfterFling's bounds; 0 means it has not been fetched
     * yet.
     */
    private int retryCount = 0;
    private float savedScaleX = -1.0F;
    private float savedScaleY = -1.0F;
    private boolean isDragging = false;
    /**
     * Badge number computed by message 17: the item's position, the list count saved in
     * displayMode, or the number of queued apps.
     */
    int pendingCount = 0;
    private boolean isAbandonPkgNameSet = false;
    private boolean isActSplitGuideFirst = false;
    /**
     * Set when message 16 arrives carrying true, which marks a timed or retried hide rather than a
     * direct request.
     */
    private boolean isIconAutoHide = false;
    /**
     * Guards registration of the notification listener and its undo against running twice.
     */
    private boolean isNotiListenerRegistered = false;
    public boolean isMiniLauncherVisible = false;
    public boolean isCollapsed = true;
    /**
     * True from the moment a split request (message 29) is queued until it is handled; while set,
     * message 17 re-queues itself so the icon is not re-shown in between.
     */
    private boolean isMessageSent = false;
    /**
     * False from a notification being accepted until its show message runs; a hide message
     * arriving in between retries one second later instead of hiding.
     */
    private boolean isAbleToHideIcon = true;
    public boolean iconSwitching = false;
    /**
     * Visible-task monitor; onNotificationPosted drops notifications while its mini launcher is
     * visible in freeform mode.
     */
    private VisibleTaskMonitor multiWindowHelper = null;
    /**
     * Fetched by registerProcessObserver and dropped by unregisterProcessObserver, so the next
     * registration fetches the service again.
     */
    private IActivityManager activityManager = null;
    /**
     * Value of the whitelist switch setting, "on" when the setting is missing or unreadable.
     */
    private String smartMultiWindowSwitch = "on";
    /**
     * Assigned by initTask from whether a clone (double app) user exists.
     */
    private boolean isDestroyed = false;
    /**
     * Clone user id from initTask, -10000 before that; isCurrentUserId and getDisplayIndex convert
     * between this id and the instance numbers 0 and 1.
     */
    private int currentUserId = -10000;
    /**
     * True while the recents activity tops the visible auxiliary root task; isInitialized reports
     * it.
     */
    private boolean isPendingInit = false;
    /**
     * One-shot flag for dispatchCommand: set when freeform mode has to be cleared first, so the
     * delayed retry skips that step.
     */
    private boolean exitPending = false;
    /**
     * Holds the upper screen corner radius loaded by loadFtDeviceConfig.
     */
    private int pendingMessageId = 0;
    /**
     * Registered by registerNotificationListener. Only posted notifications matter; a notification
     * that passes every gate below updates itemInfoMap and posts message 17, and removals are only
     * logged.
     */
    private NotificationListenerService notificationListener = new NotificationListenerService() {
        @Override
        public void onNotificationPosted(StatusBarNotification sbn) {
            // Each early return below drops the notification without any change; only a
            // notification that passes every gate touches shared state.
            LogUtils.logInfo("FloatMessageWindowManager", "onNotificationPosted-sbn = " + sbn
                + ", MyWindowManager.GetFlipMode() = " + MyWindowManager.isFlipMode());
            // A missing record or notification body carries nothing to show.
            if (null != sbn) {
                if (null == sbn.getNotification()) {
                    return;
                }
            } else {
                return;
            }

            // Notifications arriving while the current user check fails are ignored.
            if(!SmartMultWindowUtils.checkCurrentUserId(false)){
                return;
            }
            // Accepts the current user, or the clone user when the current user is 0. Example:
            // current user 0, clone user D: notifications from 0 and D pass, any other user
            // returns; with current user 10, even clone notifications are dropped.
            if (sbn.getUserId() != SmartMultWindowUtils.getCurrentUserId()
                    && (sbn.getUserId() != SmartMultWindowUtils.getDoubleAppUserId(context)
                    || SmartMultWindowUtils.getCurrentUserId() != 0)) {
                LogUtils.logInfo(TAG, "notification userid."+ sbn.getUserId());
                return;
            }
            // In lock task (screen pinning) mode no icon is offered.
            if (LockTaskModeUtils.isInLockTaskMode(context.getApplicationContext())) {
                LogUtils.logInfo(TAG, "isInLockTaskMode.");
                return;
            }
            // In freeform mode the icon stays away while the mini launcher is visible or the
            // divider is minimized.
            if (SmartMultWindowUtils.getFreeformEnabledFlag() && multiWindowHelper != null
                    && (multiWindowHelper.isMiniLauncherVisible() || StackDividerProvider.getInstance().isMinimized())) {
                LogUtils.logInfo(TAG, "isMiniLauncherVisible = " + multiWindowHelper.isMiniLauncherVisible()
                    + " , Divider.isMinimized() = " +
                    (StackDividerProvider.getInstance() != null && StackDividerProvider.getInstance().isMinimized()));
                return;
            }
            // Outside freeform mode an already active split screen suppresses the icon.
            if(!SmartMultWindowUtils.getFreeformEnabledFlag()){
                if(SmartMultWindowUtils.isSplitScreenActive(context)){
                    LogUtils.logInfo("FloatMessageWindowManager","Recent Visible, return");
                    return;
                }
            }
            // A visible divider together with a software-lock notice means a password activity is
            // on screen, so the icon is suppressed.
            if (StackDividerProvider.getInstance().isDividerVisible() && VisibleTaskMonitor.isSoftLockNotified()) {
                LogUtils.logInfo(TAG, "software lock password activity show, return");
                return;
            }

            // On multi-display devices the icon is offered only outside flip mode and only while
            // the current display is the primary one; a current display id of 4096 counts as not
            // primary.
            if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
                FreeFormController freeFormController = FreeFormController.getInstance(context);
                boolean bIsPrimaryDisplay = true;
                if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && null != freeFormController) {
                    int currentDisplayId = freeFormController.getCurrentDisplayId();
                    if (currentDisplayId == 4096) {
                        bIsPrimaryDisplay = false;
                    }
                }

                LogUtils.logInfo(TAG, "SmartMultWindowUtils.isDoubleDisplayPhone() = "
                    + SmartMultWindowUtils.getMultiDisplayStateAfterInit() + ", MyWindowManager.GetFlipMode() = " + MyWindowManager.isFlipMode() + " bIsPrimaryDisplay=" + bIsPrimaryDisplay);
                if (!MyWindowManager.isFlipMode()) {

                    if (!bIsPrimaryDisplay) {
                        return;
                    }
                } else {
                    return;
                }
            }

            // Group notifications matched by shouldIgnoreNotification would duplicate the child
            // notifications, so they are skipped.
            if (shouldIgnoreNotification(sbn)) {
                LogUtils.logInfo(TAG, "This notification is for group, ignore it.");
                return;
            }
            // 1 marks a notification posted by the cloned (double app) user
            int instanceId = 0;
            // With a clone user present, its notifications get instance 1 and all others instance
            // 0; without one every notification is instance 0.
            if (SmartMultWindowUtils.isDoubleAppUserExist(context)) {
                int userId = sbn.getUserId();
                int doubleAppUserId = SmartMultWindowUtils.getDoubleAppUserId(context);
                if (doubleAppUserId == userId) {
                    instanceId = 1;
                } else {
                    instanceId = 0;
                }
            }

            String packageName = sbn.getPackageName();
            // Messages posted by the mms service are attributed to the mms app so lookups by
            // package find its launcher entry and icon.
            if (packageName.equals("com.android.mms.service")) {
                packageName = "com.android.mms";
            }
            // Key shared by itemInfoMap, abandonAppMap and the handler messages, e.g.
            // "com.example.chat:1" for the clone instance.
            String pkgNameAndInstanceId = packageName + ":" + instanceId;

            LogUtils.logDebug(TAG, "onNotificationPosted-pkgNameAndInstanceID = " + pkgNameAndInstanceId);
            // Without a KeyguardManager (before initAsync) the keyguard is treated as unlocked.
            boolean isKeyguardRestricted = false;
            if (null != keyguardManager) {
                isKeyguardRestricted = keyguardManager.inKeyguardRestrictedInputMode();
            }

            // A locked or restricted keyguard only logs; nothing is queued.
            if (isKeyguardRestricted) {
                LogUtils.logDebug(TAG, "onNotificationPosted-isKeyguardRestricted");
            } else if (null == messageAppList || null == blackList || null == hiddenList) {
                LogUtils.logError(TAG, "VivoMultiWindowAppException-onNotificationPosted-mMessageList = "
                    + messageAppList + ", mPassiveMsgFullScrNoVideoAppList = " + blackList
                    + ", mPassiveMsgFullScrVideoAppList = " + hiddenList);
            } else if (isAppOpenMultiWindow(packageName)
                && messageAppList.contains(packageName) && null == abandonAppMap.get(pkgNameAndInstanceId)) {

                Notification notes = sbn.getNotification();
                LogUtils.logDebug(TAG, "onNotificationPosted-notes = " + notes);

                // The contentIntent is what dispatchCommand later sends to open the conversation;
                // the large icon becomes the avatar.
                PendingIntent pi = notes.contentIntent;
                LogUtils.logDebug(TAG, "onNotificationPosted---PendingIntent=" + pi);
                LogUtils.logDebug(TAG, "onNotificationPosted---sbn.instance=" + instanceId);
                Icon largeIcon = notes.getLargeIcon();

                LogUtils.logDebug(TAG, "SmartMultWindowSharedPreferences.isWindowFullScreen(mContext)--TRUE");
                LogUtils.logDebug(TAG, "isOpenMultiWindow()=" + isAutoSplitEnabled());
                // With the auto split setting off, accepted notifications stop here without
                // effect.
                if (isAutoSplitEnabled()) {
                    String currentPKG = SmartMultWindowUtils.getCurrentRunningPkgName(context);
                    String currentClass = SmartMultWindowUtils.getCurrentRunningClassName(context);
                    LogUtils.logVerbose(TAG, "onNotificationPosted--sbn.isOngoing=" + sbn.isOngoing());
                    LogUtils.logVerbose(TAG, "onNotificationPosted--sbn.isClearable=" + sbn.isClearable());
                    LogUtils.logVerbose(TAG, "onNotificationPosted--currentPKG=" + SmartMultWindowUtils.getCurrentRunningPkgName(context));
                    // Ongoing or non-clearable notifications do not raise the icon, except for one
                    // specific package whose notification flags equal exactly 19.
                    if (sbn.isOngoing() || !sbn.isClearable()) {
                        LogUtils.logInfo(TAG, "onNotificationPosted------NogificationFlag from message app:0x"
                            + Integer.toHexString(sbn.getNotification().flags)
                            + "; And packageName is :" + sbn.getPackageName());
                        if (!(sbn.getNotification().flags == 19 && sbn.getPackageName().equals("com.tencent.mobileqq"))) {
                            LogUtils.logInfo(TAG, "onNotificationPosted------Not to show floatView.");
                            return;
                        }
                    }
                    // Without a content intent there is nothing to open, so the notification is
                    // dropped.
                    if (null != pi) {
                        // The icon appears only over a foreground app that could share the screen:
                        // one in any of the three lists or a task reported as split-capable; a
                        // password or verifier activity counts as capable.
                        boolean isSupportSplitApp = messageAppList.contains(currentPKG)
                            || blackList.contains(currentPKG)
                            || hiddenList.contains(currentPKG);
                        isSupportSplitApp = isSupportSplitApp
                            || SmartMultWindowUtils.isCurrentTaskSupportSplit(context.getApplicationContext(), false);
                        if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(currentClass)) {
                            LogUtils.logInfo(TAG,"soft lock PasswordActivity");
                            isSupportSplitApp = true;
                        }
                        // A foreground activity listed from scanner_app_ui vetoes the icon even
                        // when the app could split.
                        boolean isActivityFullScreenNotFloat = activityFullScreenNotFloatList.contains(currentClass);
                        if (true == isSupportSplitApp) {
                            // A foreground freeform task while the freeform flag is off cannot
                            // take part in a split, so it vetoes the icon.
                            FreeFormController freeFormController = FreeFormController.getInstance(context);
                            if (null != freeFormController
                                && freeFormController.isFreeformTask(SystemServicesProxy.getInstance(context).getRunningTask())
                                && !SmartMultWindowUtils.getFreeformEnabledFlag()) {
                                LogUtils.logInfo(TAG, "onNotificationPosted-isSupportSplitApp change to false for freeform");
                                isSupportSplitApp = false;
                            }
                        }
                        // Either veto only logs and ends processing.
                        if (false == isSupportSplitApp || true == isActivityFullScreenNotFloat) {
                            LogUtils.logInfo(TAG, "onNotificationPosted-isSupportSplitApp = " + isSupportSplitApp
                                + ", isActivityFullScreenNotFloat = " + isActivityFullScreenNotFloat);
                        }

                        else if (!isAppOpenMultiWindow(packageName) || !messageAppList.contains(packageName) || null != abandonAppMap.get(pkgNameAndInstanceId)) {
                            LogUtils.logInfo(TAG, "onNotificationPosted-It's NOT able to show float message view, return.");
                        } else {

                            // MessageEntry carries the package in notiKey and the instance in
                            // notiCount. addTempleMsgChecked returns true, ending here, when the
                            // app is already visible; otherwise it has queued the app in
                            // tempMsgPkgList.
                            MessageEntry msg = new MessageEntry(packageName, instanceId);
                            if (addTempleMsgChecked(msg)) {
                                return;
                            }

                            // itemInfoMap is null only after clearAllContainers has not been
                            // followed by initAllContainer; no item can be stored then.
                            if (null == itemInfoMap) {
                                LogUtils.logError(TAG, "vivoSmartMultiWindowException-onNotificationPosted-mItemInfoListMap is NULL, RETURN.");
                                return;
                            }

                            // The first notification for this key creates the item. unreadCount
                            // receives the instance id (0 or 1), and setMsgList,
                            // getMessageListInfo and the message list filters read unreadCount
                            // back as that instance; position 1 becomes the initial badge number
                            // in message 17.
                            if (null == itemInfoMap.get(pkgNameAndInstanceId)) {
                                AppInfoItem infoItem = new AppInfoItem(resolveInfoMap.get(packageName), 1);
                                infoItem.contentIntent = pi;
                                infoItem.unreadCount = instanceId;
                                infoItem.position = 1;
                                // Locked apps show a lock avatar instead of the sender's picture.
                                if (SmartMultWindowUtils.isLockedApp(packageName)){
                                    infoItem.isFixed = true;
                                }
                                infoItem.icon = largeIcon;
                                itemInfoMap.put(pkgNameAndInstanceId, infoItem);
                                LogUtils.logInfo(TAG, "onNotificationPosted-create-mItemInfoListMap : " + itemInfoMap.get(pkgNameAndInstanceId));

                            } else {
                                LogUtils.logInfo(TAG, "onNotificationPosted-update-mItemInfoListMap : " + itemInfoMap.get(pkgNameAndInstanceId));
                                // Later notifications refresh the intent, locked state and avatar
                                // so the newest message is the one that gets opened.
                                AppInfoItem infoItem = itemInfoMap.get(pkgNameAndInstanceId);
                                if (null != infoItem) {
                                    infoItem.contentIntent = pi;
                                    if (SmartMultWindowUtils.isLockedApp(packageName)){
                                        infoItem.isFixed = true;
                                    }else{
                                        infoItem.isFixed = false;
                                    }
                                    infoItem.icon = largeIcon;
                                    itemInfoMap.put(pkgNameAndInstanceId, infoItem);
                                }
                            }
                            // Blocks a hide that is already queued from removing the icon before
                            // this show has run.
                            isAbleToHideIcon = false;
                            // Drops any show still waiting, so a burst of notifications is handled
                            // once with the newest key.
                            handler.removeMessages(17);
                            Message msgAutoHide = Message.obtain();
                            msgAutoHide.obj = pkgNameAndInstanceId;
                            msgAutoHide.what = 17;
                            handler.sendMessage(msgAutoHide);
                        }
                    } else {
                        return;
                    }
                }

            } else {
                LogUtils.logInfo(TAG, "onNotificationPosted-The Message Application is NOT allowed to show, RETURN.");
            }

        }

        // Removal of a notification does not take the icon away; the icon leaves by timeout, user
        // action or the task reconciliation below.
        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
            LogUtils.logInfo(TAG, "onNotificationRemoved");
        }
    };
    /**
     * Registered with the activity manager by registerProcessObserver; only foreground changes are
     * acted on, and postDelayedUpdate coalesces bursts of them into one run of
     * processObserverTask.
     */
    private IProcessObserver processObserver = new IProcessObserver.Stub() {

        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
            postDelayedUpdate();
            
            // A foreground change also closes any auto split dialog that was offered for the
            // previous app.
            GuideWindowManager.getInstance().dismissAutoSplitDialog();
        }

        @Override
        public void onProcessDied(int pid, int uid) {

        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {
        }

    };

    /**
     * Runs on the handler 50 ms after the last foreground change and reconciles the icon and
     * message list with the apps now on screen.
     */
    private Runnable processObserverTask = new Runnable() {

        @Override
        public void run() {
            LogUtils.logInfo(TAG, "mProcessObserverRunnable");
            // Tracks whether the recents activity is on top of the visible auxiliary root task,
            // publishing the answer as a StopEvent and through isInitialized.
            ActivityTaskManager.RootTaskInfo multiRootTaskInfo = recentsTaskManager.getAuxRootTaskInfo();
            if (multiRootTaskInfo != null && multiRootTaskInfo.visible) {
                ComponentName topActivity = multiRootTaskInfo.topActivity;
                if (topActivity != null && AppConfig.recentsActivity.equals(topActivity.getClassName())) {
                    isPendingInit = true;
                    EventBus.getDefault().send(new StopEvent(true));
                }
            } else {
                isPendingInit = false;
                EventBus.getDefault().send(new StopEvent(false));
            }

            // The auto split option setting, -1 when absent.
            int audoSplitOption = Settings.System.getInt(context.getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit.option", -1);
            // In flip or forced-show mode on multi-display devices the icon is left as it is.
            if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() &&
                    (MyWindowManager.isFlipMode() || MyWindowManager.isForceShow())) {
                return;
            } else if (!StackDividerProvider.getInstance().isDividerVisible()) {
                if (audoSplitOption == 0 && !SmartMultWindowUtils.isSplitScreenActive(context)) {
                    return;
                }
                hideIconAndList();
            } else {
                // With a divider, the primary (split) and secondary (freeform) root tasks decide
                // which apps are now visible; either one missing ends the run.
                ActivityTaskManager.RootTaskInfo dockedRootTaskInfo = recentsTaskManager.getSplitRootTaskInfo();
                ActivityTaskManager.RootTaskInfo fullRootTaskInfo = recentsTaskManager.getCurrentFreeformRootTaskInfo();

                if (null == dockedRootTaskInfo || null == fullRootTaskInfo) {
                    LogUtils.logError(TAG, "mProcessObserverRunnable-dockedRootTaskInfo = " + dockedRootTaskInfo
                        + ", fullRootTaskInfo = " + fullRootTaskInfo);
                    return;
                }

                ComponentName dockedRootTaskTopActivity = dockedRootTaskInfo.topActivity;
                ComponentName fullRootTaskTopActivity = fullRootTaskInfo.topActivity;
                if (dockedRootTaskTopActivity == null || fullRootTaskTopActivity == null) {
                    LogUtils.logError(TAG, "mProcessObserverRunnable-dockedRootTaskTopActivity = " + dockedRootTaskTopActivity
                        + ", fullRootTaskTopActivity = " + fullRootTaskTopActivity);
                    return;
                }
                String topPkgNameAtDockedRootTask = dockedRootTaskTopActivity.getPackageName();
                // The last entry of childTaskUserIds is taken as the top task's user;
                // isCurrentUserId turns it into an instance number, 1 when it equals the clone
                // user id and 0 otherwise, so it can be compared with queued entries.
                int topUserIdAtDockedRootTask = dockedRootTaskInfo.childTaskUserIds[dockedRootTaskInfo.childTaskUserIds.length - 1];
                topUserIdAtDockedRootTask = isCurrentUserId(topUserIdAtDockedRootTask);
                String topPkgNameAtFullRootTask = fullRootTaskTopActivity.getPackageName();
                int topUserIdAtFullRootTask = fullRootTaskInfo.childTaskUserIds[fullRootTaskInfo.childTaskUserIds.length - 1];
                topUserIdAtFullRootTask = isCurrentUserId(topUserIdAtFullRootTask);
                // While a password or verifier activity covers a pane, the package and user
                // remembered by VisibleTaskMonitor stand in for that pane.
                if(SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(dockedRootTaskTopActivity.flattenToShortString())) {
                    topPkgNameAtDockedRootTask = VisibleTaskMonitor.getRecentTopPackageName();
                    topUserIdAtDockedRootTask = VisibleTaskMonitor.getRecentTopUserId();
                }
                if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(fullRootTaskTopActivity.flattenToShortString())) {
                    topPkgNameAtFullRootTask = VisibleTaskMonitor.getRecentBotPackageName();
                    topUserIdAtFullRootTask = VisibleTaskMonitor.getRecentBotUserId();
                }
                // Without both package names the panes cannot be matched against the queue.
                if (null == topPkgNameAtDockedRootTask || null == topPkgNameAtFullRootTask) {
                    LogUtils.logError(TAG, "mProcessObserverRunnable-topPkgNameAtDockedRootTask = " + topPkgNameAtDockedRootTask
                        + ", topPkgNameAtFullRootTask = " + topPkgNameAtFullRootTask);
                    return;
                }

                // If neither pane shows a message app there is nothing to reconcile; a null list
                // only logs and the checks below still run.
                if (null != messageAppList) {
                    if (!messageAppList.contains(topPkgNameAtDockedRootTask) && !messageAppList.contains(topPkgNameAtFullRootTask)) {
                        LogUtils.logInfo(TAG, "mProcessObserverRunnable-there is not any msg APP at whitelist , RETURN.");
                        return;
                    }
                } else {
                    LogUtils.logError(TAG, "mProcessObserverRunnable-mMessageList is NULL......");
                }

                if (floatMessageViewAdded) {
                    // An icon on screen with no queue cannot be reconciled.
                    if (null == tempMsgPkgList) {
                        LogUtils.logError(TAG, "mProcessObserverRunnable-mTempleMsgPkgList is NULL , RETURN!");
                        return;
                    }

                    // A single-app icon is hidden as soon as that same package and instance is
                    // visible in either pane.
                    if (tempMsgPkgList.size() == 1) {
                        if ((topPkgNameAtDockedRootTask.equals(floatMessageView.getPackageName()) && (floatMessageView.getMirrorType() == topUserIdAtDockedRootTask)) ||
                            (topPkgNameAtFullRootTask.equals(floatMessageView.getPackageName()) && (floatMessageView.getMirrorType() == topUserIdAtFullRootTask))) {
                            hideIconAndList();
                        }
                    } else if (tempMsgPkgList.size() > 1) {
                        //remove the apps that have entered split mode
                        if (null != iconIndexMap.get(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask)) {
                            // Queue, membership map and item map are pruned together for the same
                            // key so the three stay consistent.
                            removeTempMsgPkg(topPkgNameAtDockedRootTask, topUserIdAtDockedRootTask);
                            iconIndexMap.remove(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask);
                            itemInfoMap.remove(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask);
                        }
                        if (null != iconIndexMap.get(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask)) {
                            removeTempMsgPkg(topPkgNameAtFullRootTask, topUserIdAtFullRootTask);
                            iconIndexMap.remove(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask);
                            itemInfoMap.remove(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask);
                        }
                        // Example: queue [A:0, B:1] with A now in a pane leaves [B:1], so the icon
                        // takes B's icon, package and instance; with two or more left, the count
                        // is passed to the badge.
                        if (tempMsgPkgList.size() == 1) {
                            //display the remaining APP icon
                            appIconView.setImageDrawable(getAppIcon(tempMsgPkgList.get(0).packageName, tempMsgPkgList.get(0).instanceId));
                            floatMessageView.setPackageName(tempMsgPkgList.get(0).packageName);
                            floatMessageView.setMirrorType(tempMsgPkgList.get(0).instanceId);

                        } else {
                            //display the remaining APP number
                            setFloatMsgNotificationNum(tempMsgPkgList.size());
                        }
                    }
                }

                // With the message list open, apps now visible in a pane leave the list as well.
                if (MyWindowManager.isBigWindowVisible()) {
                    FloatWindowBigView mMessageListView = MyWindowManager.getMessageListView();
                    //drop the top apps of the docked and full tasks from the message list
                    List<AppInfoItem> removeList = new ArrayList<>();
                    // List entries are matched by package plus unreadCount, which holds the
                    // instance id.
                    if (null != mMessageListView.getOnAppsMap().get(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask)) {
                        mMessageListView.getOnAppsMap().remove(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask);
                        for (AppInfoItem appInfPkg : mMessageListView.getOnApps()) {
                            if (appInfPkg.resolveInfo.activityInfo.packageName.equals(topPkgNameAtDockedRootTask) && (appInfPkg.unreadCount == topUserIdAtDockedRootTask)) {
                                removeList.add(appInfPkg);
                            }
                        }
                    }
                    if (null != mMessageListView.getOnAppsMap().get(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask)) {
                        mMessageListView.getOnAppsMap().remove(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask);
                        for (AppInfoItem appInfPkg : mMessageListView.getOnApps()) {
                            if (appInfPkg.resolveInfo.activityInfo.packageName.equals(topPkgNameAtFullRootTask) && (appInfPkg.unreadCount == topUserIdAtFullRootTask)) {
                                removeList.add(appInfPkg);
                            }
                        }
                    }
                    // Removal happens after both scans so the list is not changed while it is
                    // iterated.
                    mMessageListView.getOnApps().removeAll(removeList);
                    // A list of one app or none is closed; otherwise it is redrawn.
                    if (mMessageListView.getOnAppsMap().size() <= 1) {
                        MyWindowManager.setBigWindowVisible(false, 1, true);
                    } else {
                        mMessageListView.refreshAdapter();
                    }

                }
            }
        }
    };
    private Context context;
    private WindowManager windowManager;
    private FloatMessageView floatMessageView;
    private TextView notiNumText;
    private RoundImageView avatarView;
    private ImageView appIconView;
    private ImageView multiIconView;
    /**
     * Message count copied from the message list map when returning from the list with one app
     * left; message 17 then uses it as the badge.
     */
    private int displayMode;
    private int downX;
    private int downY;
    /**
     * Window parameters of the icon; x and y are its screen position. Most positioning methods
     * write them and then call updateViewLayout, moveTo or re-add the view.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Parameters of the delete zone window, built by createLayoutParams; layoutDeleteZone sets
     * their x and y.
     */
    private WindowManager.LayoutParams deleteLayoutParams;
    /**
     * Top-left corner of the delete zone, computed by layoutDeleteZone and read by
     * isWithinDeleteZone.
     */
    private Point deleteZoneOrigin;
    /**
     * Position hideFloatView moves the icon to before removing it; set through setIconPosition and
     * (0, 0) until then.
     */
    private Point defaultPoint;
    /**
     * Last icon position outside split mode; refreshView saves it per foreground app and message
     * 17 reuses it.
     */
    private Point defaultPos;
    /**
     * Rectangle reused for each delete zone hit test.
     */
    private Rect boundsRect;
    private ContentResolver contentResolver;
    /**
     * Device-protected storage, so positions and flags can be read before the user first unlocks
     * the device.
     */
    private SharedPreferences prefs;
    private ConfigChangeReceiver localeThemeReceiver;
    private int edgeGap;
    private int floatViewStartY;

    /**
     * Receiver for screen, media, user-present, incoming-call, alarm, keyguard and
     * status-bar-click broadcasts; registered and unregistered by registerStateReceivers and
     * unregisterStateReceivers.
     */
    private EmergencyEventsReceiver floatMsgAnimator; // 广播接收者
    /**
     * Badge count receiver for the main user; counts map to instance 0.
     */
    private NotificationNumReceiver badgeReceiver;
    private int iconSize;
    int count = 0;
    /**
     * Same badge handling registered for the clone user; counts map to instance 1.
     */
    private NotificationNumDoubleInstanceReceiver userReceiver;

    /**
     * Set by a message list item click (message 32) so the next show keeps its divider-relative
     * placement; reset when the icon is placed that way or hidden.
     */
    private boolean isFloatViewShowing;

    /**
     * Set when the message list closes by Back (message 25); the next show then restores the icon
     * and badge from list data. Reset by setFloatMessageHide.
     */
    private boolean isFromMsgListBack;

    /**
     * FLOAT_MSG_FIRST as read by restoreFloatMessagePosition; true only before the first run that
     * restored a position.
     */
    private boolean firstRun;

    /**
     * Foreground package at the time of restoreFloatMessagePosition; prefix of the per-app
     * position keys read and written later.
     */
    private String currentPackageName;

    /**
     * True while startSplitAction builds the message list; a show arriving then only merges into
     * the list.
     */
    private boolean isInhibited;

    /**
     * Icon position as a fraction of screen width; with yScale it lets a position survive rotation
     * and size changes. -1 means no fraction recorded.
     */
    private float xScale = -1.0F;

    private float yScale = -1.0F;
    int currentState = 0;
    /**
     * Code of the show message; hiding removes it together with the hide message.
     */
    private static int MESSAGE_SEND = 17;

    /**
     * Orientation codes stored in MyWindowManager; onPortraitMode and onLandscapeMode compare
     * against them to detect a rotation.
     */
    public static final int SPLIT_MODE_PORTRAIT = 0;
    public static final int SPLIT_MODE_LANDSCAPE = 1;
    private AnimationDrawable deleteZoneAnimation;
    private ImageView deleteIconView;
    private ImageView deleteBgView;
    private HashMap<String, Integer> packageCountMap;
    private int savedIconPosition;
    private int touchDownX = 0;
    private int touchDownY = 0;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private int ftDeviceHeight = 0;
    private int inscribeBottom = 0;
    int moveCount = 0;

    // Handler 消息
    public static final int MESSAGE_SET_FLOAT_MESSAGE_HIDE = 16;
    /**
     * Posted 300 ms after a rotation so the icon is repositioned once the new layout is in place;
     * the handler treats codes 19 to 22 alike.
     */
    public static final int MESSAGE_UNINHIBIT_FLOAT_MESSAGE_VIEW = 19;
    private static final String ACTION_EMERGENCY_CALL = "com.android.Phone.onNewRingingConnection";
    private static final String ACTION_DEFALUT_ALARM = "com.cn.google.AlertClock.ALARM_ALERT";
    /**
     * Shares code 16 with the hide message, so a matching status bar click simply hides the icon.
     */
    private static final int MSG_DELETE_ENTRYANDDISMISS_CF = 16;
    /**
     * Posted by the badge receivers; the handler applies the new count through clearPackage.
     */
    private static final int MSG_NOTIFICATION_NUM_CHANGE = 41;
    /**
     * Posted by EmergencyEventsReceiver; the handler saves the position and hides every overlay.
     */
    private static final int MSG_ADD_ABANDON_FOR_SAVEEMERGENCY = 44;

    /** * 构造函数 */
    private FloatMessageWindowManager(Context context) {
        // Builds the icon view, window parameters, containers and handler and registers only the
        // configuration receiver; other registrations wait for initAsync. The Handler created here
        // binds to this thread's Looper, so the constructor must run on a Looper thread.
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
            if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(floatMessageView, 0);
            }
            // Rounds the avatar image with the configured border radius.
            avatarView.setRoundBorderRadius(this.context.getResources()
                    .getDimensionPixelSize(R.dimen.float_msg_head_round_border));
        }
        // edgeGap is the gesture indicator width that adjustIconPosition keeps clear when
        // indicator is 3.
        edgeGap = this.context.getResources().getDimensionPixelSize(
                R.dimen.indicator_width);
        // floatMsgWidth and floatViewStartY are still 0 here, so these copies start at 0 and keep
        // that value.
        floatWidth = floatMsgWidth;
        floatHeight = floatViewStartY;
        edgeMargin = this.context.getResources().getDimensionPixelSize(
                R.dimen.float_msg_view_safe_offset);
        floatMessageViewAdded = false;
        // createWindowLayoutParams reads screenWidth, so updateScreenSize has to run first; with
        // floatMsgWidth still 0 the default x is the screen width less the x gap.
        layoutParams = createWindowLayoutParams();
        deleteLayoutParams = createLayoutParams();

        // Fresh point and rectangle holders reused by the positioning code.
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
        // Same device-protected preference file that saveSplitModePosition, refreshView and
        // saveEmergencyEvent open again by name.
        Context shared = this.context.createDeviceProtectedStorageContext();
        prefs = shared.getSharedPreferences("floatMessageShareData", STATE_NONE);

        // Touch-mode focus lets the icon window receive Home, Back and fingerprint key events.
        floatMessageView.setFocusableInTouchMode(true);
        floatMessageView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While the flag is set, one video player package swallows every key so nothing
                // reaches the handling below.
                String pkgName = SmartMultWindowUtils
                        .getCurrentRunningPkgName(context);
                if (pkgName != null
                        && pkgName.equals("com.android.VideoPlayer")) {
                    if (isFloatMsgEnabled) {
                        return true;
                    }
                }
                // Keys act on release only; Home and the fingerprint key consume the event, Back
                // does not.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_HOME:
                            LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageView-KEYCODE_HOME");
                            setFloatMessageHide();
                            if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                                // Outside freeform mode Home also starts the home screen after
                                // hiding the icon.
                                navigateToHome();
                            }
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                            LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageView-KEYCODE_BACK");
                            // Back removes the icon and saves both per-app and split-mode
                            // positions, then returns false so the event is not consumed.
                            removeFloatMessageViewFromWindowReally();
                            refreshView();
                            saveSplitModePosition();
                            return false;

                        default:
                            // The fingerprint key code comes from AppConfig and is handled exactly
                            // like Home.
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

        // Order matters: the maps must exist before the handler can deliver messages that read
        // them, and initViewsWithText builds the delete zone that layoutDeleteZone and
        // isWithinDeleteZone use.
        initAllContainer();
        initHandler();
        // Both guide flags default to true, meaning the guide has not been shown yet;
        // addFloatMessageViewToWindow writes FLIP_SPLIT_GUIDE_FIRST false after showing it.
        isActSplitGuideFirst = prefs.getBoolean("ACTIVE_SPLIT_GUIDE_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager", "isActSplitGuideFirst:" + isActSplitGuideFirst);
        flipGuideFirst = prefs.getBoolean("FLIP_SPLIT_GUIDE_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager", "isFlipSplitGuideFirst:" + flipGuideFirst);
        initViewsWithText();
        // Notch geometry is only loaded on devices with rounded corners, the only case where
        // adjustIconPosition uses it.
        if (ScreenCornerUtils.supportRoundCorner) {
            loadFtDeviceConfig();
        }
        // Locale changes rebuild the delete zone views; theme and icon radius changes empty the
        // icon cache.
        localeThemeReceiver = new ConfigChangeReceiver();
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        configFilter.addAction("intent.action.theme.changed");
        configFilter.addAction("vivo.intent.action.ICON_RADUIS_CHANGE");
        context.registerReceiver(localeThemeReceiver, configFilter);
        LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageWindowManager--END");
    }

    /**
     * The observer runs on the handler and keeps alwaysFullDisplay in step with the setting; only
     * devices with rounded corners register it.
     */
    private void registerAlwaysFullDisplayObserver() {
        LogUtils.logInfo("FloatMessageWindowManager", "registerAlwaysFullObserver");
        alwaysFullDisplayObserver = new AlwaysFullDisplayObserver(handler);
        contentResolver.registerContentObserver(
          Settings.System.getUriFor("always_full_screen_display"), false, alwaysFullDisplayObserver);
    }

    /**
     * Unregisters only when an observer was created; the reference is kept.
     */
    private void unregisterAlwaysFullDisplayObserver() {
        LogUtils.logInfo("FloatMessageWindowManager", "unRegisterAlwaysFullObserver");
        if (null != alwaysFullDisplayObserver) {
            contentResolver.unregisterContentObserver(alwaysFullDisplayObserver);
        }
    }

    /**
     * Keeps indicator in step with the navigation gesture setting on devices with a navigation
     * bar.
     */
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

    /**
     * Copies notch and corner sizes from ScreenCornerUtils. Example: a status bar height of 80 px
     * gives floatTopOffset 128 px.
     */
    private void loadFtDeviceConfig() {
        pendingMessageId = ScreenCornerUtils.getUpRoundRadius(context);
        dnRound = ScreenCornerUtils.getDnRoundRadius(context);
        dragStartX = ScreenCornerUtils.getEarUpWidth(context);
        dragStartY = ScreenCornerUtils.getEarDnWidth(context);
        deviceHeight = ScreenCornerUtils.getEarHeight(context);
        dragOffset = ScreenCornerUtils.getPortraitEarPosition(context);
        ftDeviceRect = ScreenCornerUtils.getEarRect(context);
        inscribedTop = SmartMultWindowUtils.getStatusBarHeight(context);
        floatTopOffset = inscribedTop
                + 48;
        LogUtils.logInfo("FloatMessageWindowManager", "FtDevice upRound = "
                + pendingMessageId + " dnRound = " + dnRound + " earUp = "
                + dragStartX + " earDn = " + dragStartY + " height = "
                + deviceHeight + " point = " + dragOffset);
    }

    /**
     * Registers the anonymous listener under a component named after this class for the current
     * user; on RemoteException the flag stays false so a later call retries.
     */
    private void registerNotificationListener() {
        LogUtils.logInfo("FloatMessageWindowManager",
                "registerNotificationListener-mIsRegisterNotiListener="
                        + isNotiListenerRegistered);
        if (!isNotiListenerRegistered) {
            try {
                notificationListener.registerAsSystemService(context,
                        new ComponentName(context.getPackageName(), this.getClass().getCanonicalName()),
                        UserHandle.USER_CURRENT);
                isNotiListenerRegistered = true;
            } catch (RemoteException e) {
                LogUtils.logErrorWithThrowable("FloatMessageWindowManager",
                        "Unable to register notification listener", e);
            }
        }
    }

    /**
     * Unregisters only if registration succeeded; on failure the flag stays true.
     */
    private void unregisterNotificationListener() {
        LogUtils.logInfo("FloatMessageWindowManager",
                "unRegisterNotificationListener-mIsRegisterNotiListener="
                        + isNotiListenerRegistered);
        if (isNotiListenerRegistered) {
            try {
                notificationListener.unregisterAsSystemService();
                isNotiListenerRegistered = false;
            } catch (RemoteException ex) {
                LogUtils.logErrorWithThrowable("FloatMessageWindowManager",
                        "Unable to unregister notification listener", ex);
            }
        }
    }

    /**
     * On the first run only clears FLOAT_MSG_FIRST; otherwise splits the stored abandon string on
     * "#" into abandonAppMap. Example: "a:0#b:1" restores the keys a:0 and b:1. initAsync calls it
     * only when the stored string is non-empty.
     */
    private void resetAbandonPkgName() {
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

    /**
     * True only after the first run and when a non-empty abandon list was stored, so an empty
     * string is never split into a blank key.
     */
    private boolean isNeedResetAbandonPkgName() {
        boolean isFirest = prefs.getBoolean("FLOAT_MSG_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager",
                "isNeedResetAbandonPkgName isFirst=" + isFirest);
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

    /**
     * Only freeform (split) mode saves here. Portrait keeps lastX and marks Y unset with -2;
     * landscape keeps iconSize and marks X unset, so getSavedPosition can tell which axis holds
     * the offset.
     */
    private void saveSplitModePosition() {
        if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
            return;
        }
        SharedPreferences sp = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("floatMessageShareData", STATE_NONE);
        SharedPreferences.Editor editor = sp.edit();
        LogUtils.logInfo("FloatMessageWindowManager",
                "saveFloatMessageViewPositionInSplitMode");
        if (isPortrait(context)) {
            LogUtils.logInfo("FloatMessageWindowManager",
                    "saveFloatMessageViewPosition-split-as-shuping_x=" + lastX);
            editor.putInt(SPLIT_MODE_POSITION_X_KEY, lastX);
            editor.putInt(SPLIT_MODE_POSITION_Y_KEY, -2);
        } else {
            LogUtils.logInfo("FloatMessageWindowManager",
                    "saveFloatMessageViewPosition-split-as-hengping_y=" + iconSize);
            editor.putInt(SPLIT_MODE_POSITION_Y_KEY, iconSize);
            editor.putInt(SPLIT_MODE_POSITION_X_KEY, -2);
        }
        editor.commit();
    }

    /**
     * Starts the home activity as a new task.
     */
    private void navigateToHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(homeIntent);
    }

    /**
     * Idempotent: each receiver is created and registered only when missing.
     */
    private void registerStateReceivers() {
        if (null == floatMsgAnimator) {
            IntentFilter ift = new IntentFilter();
            ift.addAction(Intent.ACTION_SCREEN_OFF);
            ift.addAction(Intent.ACTION_SCREEN_ON);
            ift.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            ift.addAction(Intent.ACTION_MEDIA_EJECT);
            ift.addAction(Intent.ACTION_USER_PRESENT);
            ift.addAction("android.hardware.usb.action.USB_STATE");
            // Incoming call and alarm broadcasts are among the events that hide the icon and
            // persist the abandon list.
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
            // The clone receiver is registered for the clone user with the same filter, and only
            // if the clone user exists at registration time.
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

    /**
     * Unregisters each receiver that exists and clears the field so registerStateReceivers can run
     * again.
     */
    private void unregisterStateReceivers() {
        if (null != floatMsgAnimator) {
            context.unregisterReceiver(floatMsgAnimator);
            floatMsgAnimator = null;
        }
        if (null != badgeReceiver) {
            context.unregisterReceiver(badgeReceiver);
            badgeReceiver = null;
        }
        // The clone receiver is unregistered only while the clone user still exists; otherwise the
        // reference is kept.
        if (userReceiver != null
          && SmartMultWindowUtils.isDoubleAppUserExist(context)) {
            context.unregisterReceiver(userReceiver);
            userReceiver = null;
        }
    }

    /**
     * Maps each package to its launcher entry after filtering; a later entry for the same package
     * overwrites an earlier one.
     */
    private void buildLauncherAppMap() {
        queryLauncherActivities();
        for (ResolveInfo ri : resolveInfoList) {
            String packageName = ri.activityInfo.packageName;
            String className = ri.activityInfo.name;
            resolveInfoMap.put(packageName, ri);
        }
    }

    /**
     * Needs the three app lists from initWhiteList, since it drops every launcher activity whose
     * package is in none of them.
     */
    private void queryLauncherActivities() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < resolveInfoList.size(); i++) {
            String packageName = resolveInfoList.get(i).activityInfo.packageName;
            if (!messageAppList.contains(packageName)
                    && !blackList.contains(packageName)
                    && !hiddenList.contains(packageName)) {
                resolveInfoList.remove(i);
                // stay on this index, the next entry has moved into it
                i--;
            }
        }
    }

    /**
     * Loads the split-mode offsets, -2 meaning none saved yet; message 17 computes fresh offsets
     * when both are -2.
     */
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

    /**
     * Any non-zero value turns auto split on; a missing setting counts as off.
     */
    private boolean isAutoSplitEnabled() {
        return !(Settings.System.getInt(context.getContentResolver(),
                "com.vivo.smartmultiwindow.audosplit",
                0) == 0);
    }

    /**
     * Message codes: 16 hide, 17 show, 19-22 reposition after rotation, 23 list closed, 24
     * re-enable a view, 25 list closed by Back, 29 start split, 32 list item clicked, 41 badge
     * update, 42 close list, 44 emergency hide, 45 restore nav color, 153 initTask.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 16: { // hide float message view
                            // A show is still pending, so the hide is retried in one second,
                            // marked as a timed hide; since message 17 sets isAbleToHideIcon back
                            // to true, the retry then goes through.
                            if (!isAbleToHideIcon) {
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "MESSAGE_HIDE_FLOAT_MESSAGE_VIEW-It is NOT AbleToHideIcon.");
                                handler.removeMessages(16);
                                Message msg16 = handler.obtainMessage(16, Boolean.valueOf(true));
                                handler.sendMessageDelayed(msg16, 1000L);
                                break;
                            }
                            // A true object marks the hide as timed rather than requested
                            // directly.
                            if (msg.obj != null && (Boolean) msg.obj) {
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "mHandler-mIsIconAutoHide:" + isIconAutoHide);
                                isIconAutoHide = true;
                            }
                            LogUtils.logInfo("FloatMessageWindowManager",
                                    "MESSAGE_HIDE_FLOAT_MESSAGE_VIEW-isAbleToHideIcon = " + isAbleToHideIcon);
                            if (!isIconAutoHide) {
                                boolean ableToHide = isAbleToHideIcon;
                            }
                            setFloatMessageHide();
                            break;
                        }
                        case 17: { // show float message view
                            LogUtils.logInfo("FloatMessageWindowManager",
                                    "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-isAbleToHideIcon = " + isAbleToHideIcon);
                            // Any hide queued from now on may proceed.
                            isAbleToHideIcon = true;
                            String pkgNameAndInstanceID = (String) msg.obj;
                            // A split request is still queued; re-sending this show to the back of
                            // the queue lets message 29 run first and clear isMessageSent.
                            if (isMessageSent) {
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "need to resend MESSAGE_SHOW_FLOAT_MESSAGE_VIEW");
                                handler.removeMessages(17);
                                Message message1 = Message.obtain();
                                message1.obj = pkgNameAndInstanceID;
                                message1.what = 17;
                                handler.sendMessage(message1);
                                return;
                            }

                            // The key is split back into package (notiKey) and instance
                            // (notiCount).
                            final MessageEntry appinfoFromMsg =
                                    SmartMultWindowUtils.splitPkgNameAndInstanceId(pkgNameAndInstanceID);
                            if (appinfoFromMsg == null) {
                                LogUtils.logError("FloatMessageWindowManager",
                                        "vivoSmartMultiWindowException-appinfoFromMsg is NULL , BREAK.");
                                return;
                            }

                            String pkgNameFromMsg = appinfoFromMsg.notiKey;
                            int instanceIDFromMsg = appinfoFromMsg.notiCount;
                            LogUtils.logInfo("FloatMessageWindowManager",
                                    "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-pkgNameFromMsg = "
                                            + pkgNameFromMsg + ", instanceIDFromMsg = "
                                            + instanceIDFromMsg);
                            // position is 1 for items created by the notification listener and
                            // serves as the default badge number.
                            final AppInfoItem appInfoItem = itemInfoMap.get(pkgNameAndInstanceID);
                            pendingCount = 0;
                            if (appInfoItem != null) {
                                pendingCount = appInfoItem.position;
                            }
                            // canShowNotification returns true when the entry is unusable or, in
                            // freeform mode, the app is already visible; either way the icon is
                            // not shown.
                            if (canShowNotification(appinfoFromMsg)) {
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "updateFloatMsgViewChecked-Don't need to show float message. -- isAbleToHideIcon = "
                                                + isAbleToHideIcon);
                                return;
                            }
                            // A pending timed hide would remove the icon being shown now.
                            handler.removeMessages(16);
                            // A single queued app uses the single-icon size; positioning below
                            // reads these dimensions.
                            if (tempMsgPkgList != null && tempMsgPkgList.size() == 1) {
                                floatMsgWidth = context.getResources()
                                        .getDimensionPixelSize(R.dimen.float_msg_bg_width);
                                floatViewStartY = context.getResources()
                                        .getDimensionPixelSize(R.dimen.float_msg_bg_height);
                            }
                            if (tempMsgPkgList != null) {
                                LogUtils.logVerbose("FloatMessageWindowManager",
                                        "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-addTempleMsg--SIZE="
                                                + tempMsgPkgList.size());
                            }

                            // Zero or one queued app: the icon stands for one app, or falls back
                            // to the grouped look when the queue is empty.
                            if (tempMsgPkgList == null || tempMsgPkgList.size() <= 1) {
                                // Coming back from the message list (Back or item click): the icon
                                // and badge are rebuilt from list data instead of the
                                // notification.
                                if (isFromMsgListBack || isFloatViewShowing) {
                                    LogUtils.logInfo("FloatMessageWindowManager",
                                            "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-fromBAKC-CLICK-mIsFromMsgListBack:"
                                                    + isFromMsgListBack
                                                    + "-mIsFromItemClick:"
                                                    + isFloatViewShowing);
                                    // Exactly one app left: its normal or clone icon is used
                                    // according to the instance, and the badge comes from
                                    // displayMode.
                                    if (tempMsgPkgList != null && tempMsgPkgList.size() == 1) {
                                        if (instanceIDFromMsg == 0) {
                                            appIconView.setImageDrawable(getAppIcon(pkgNameFromMsg, 0));
                                            floatMessageView.setMirrorType(0);
                                        } else {
                                            appIconView.setImageDrawable(getAppIcon(pkgNameFromMsg, 1));
                                            floatMessageView.setMirrorType(1);
                                        }
                                        pendingCount = displayMode;
                                        floatMessageView.setIsMultiIcon(false);
                                        floatMessageView.setPackageName(pkgNameFromMsg);
                                        if (appInfoItem == null || avatarView == null) {
                                            LogUtils.logError("FloatMessageWindowManager",
                                                    "vivoSmartMultiWindowException-"
                                                            + pkgNameAndInstanceID
                                                            + " info is NULL , BREAK.");
                                            return;
                                        }
                                        LogUtils.logInfo("FloatMessageWindowManager",
                                                "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-"
                                                        + pkgNameAndInstanceID
                                                        + " mIsFromMsgListBack");
                                        // Avatar priority: lock image for locked apps, then the
                                        // notification's large icon, then a default head.
                                        if (appInfoItem.isFixed) {
                                            avatarView.setImageResource(R.drawable.float_msg_head_locked);
                                        } else if (appInfoItem.icon != null) {
                                            avatarView.setImageIcon(appInfoItem.icon);
                                        } else {
                                            avatarView.setImageResource(R.drawable.float_msg_head_default);
                                        }
                                    } else {
                                        appIconView.setBackground(context.getResources()
                                                .getDrawable(R.drawable.message_multi_icon_selector));
                                        floatMessageView.setMirrorType(-1);
                                        if (tempMsgPkgList != null) {
                                            pendingCount = tempMsgPkgList.size();
                                        }
                                        floatMessageView.setIsMultiIcon(true);
                                    }
                                    // The badge view is shown only for a single-app icon.
                                    if (!floatMessageView.getIsMultiIcon()) {
                                        notiNumText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Ordinary first show for one app: icon chosen by instance,
                                    // avatar from the item, badge from the item's position.
                                    if (1 == instanceIDFromMsg) {
                                        appIconView.setImageDrawable(getAppIcon(pkgNameFromMsg, 1));
                                        floatMessageView.setMirrorType(1);
                                    } else {
                                        appIconView.setImageDrawable(getAppIcon(pkgNameFromMsg, 0));
                                        floatMessageView.setMirrorType(0);
                                    }
                                    floatMessageView.setIsMultiIcon(false);
                                    floatMessageView.setPackageName(pkgNameFromMsg);
                                    if (appInfoItem == null || avatarView == null) {
                                        LogUtils.logError("FloatMessageWindowManager",
                                                "vivoSmartMultiWindowException-"
                                                        + pkgNameAndInstanceID
                                                        + " info is NULL , BREAK.");
                                        return;
                                    }
                                    if (appInfoItem.isFixed) {
                                        avatarView.setImageResource(R.drawable.float_msg_head_locked);
                                    } else if (appInfoItem.icon != null) {
                                        avatarView.setImageIcon(appInfoItem.icon);
                                    } else {
                                        avatarView.setImageResource(R.drawable.float_msg_head_default);
                                    }
                                    LogUtils.logInfo("FloatMessageWindowManager",
                                            "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-unReadMessageNumber="
                                                    + pendingCount);
                                }
                            } else {
                                // Several queued apps: the single-icon popup is closed, the
                                // grouped size is used and the badge holds the app count.
                                dismissPopupPanel();
                                floatMsgWidth = context.getResources()
                                        .getDimensionPixelSize(R.dimen.float_msg_mult_icon_width);
                                floatViewStartY = context.getResources()
                                        .getDimensionPixelSize(R.dimen.float_msg_mult_icon_height);
                                floatMessageView.setMirrorType(-1);
                                pendingCount = tempMsgPkgList.size();
                                floatMessageView.setIsMultiIcon(true);
                            }
                            // Shows the count for a single-app icon and hides the badge otherwise.
                            setFloatMsgNotificationNum(pendingCount);

                            LogUtils.logInfo("FloatMessageWindowManager",
                                    "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-MyWindowManager.isBigWindowVisible()="
                                            + MyWindowManager.isBigWindowVisible());

                            // While the message list is open or being built by startSplitAction,
                            // the queue is merged into the list and no icon window is added.
                            if (MyWindowManager.isBigWindowVisible() || isInhibited) {
                                updateMessageList();
                                HashMap<String, String> params = new HashMap<>();
                                params.put("muti_sreen_appear", "1");
                                params.put("type", "muti");
                                if (StatsReporter.sEnabled) {
                                    LogUtils.logVerbose("FloatMessageWindowManager",
                                            "split_info:107244 -- multi icon appear : params = " + params);
                                    EventReporter.getInstance(context).reportEvent("1072", "107244",
                                            System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, params);
                                }
                                LogUtils.logVerbose("FloatMessageWindowManager",
                                        "vcode_split_info:A330|10008 -- multi icon appear : params = " + params);
                                // The uuid is added only after the first report, so only the
                                // second event carries it.
                                params.put("uuid", UUID.randomUUID().toString());
                                EventTransferProxy.singleEvent("A330", "A330|10008",
                                        System.currentTimeMillis(), 0L, params);
                                return;
                            }

                            // Outside freeform mode, and not returning from a list item click, the
                            // icon goes to the per-app position or the top-right default.
                            if (!SmartMultWindowUtils.getFreeformEnabledFlag() && !isFloatViewShowing) {
                                boolean isFirst = firstRun;
                                LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-isFirst=" + isFirst);
                                String positionKey = currentPackageName + "_" + FLOAT_MSG_VIEW_X_KEY;
                                // -100 marks that no x was ever saved for the current package.
                                int savedX = prefs.getInt(positionKey, -100);
                                String logPrefix;
                                // A saved position exists: defaultPos is reused, and recomputed as
                                // the default only while no screen fraction has been recorded.
                                if (!isFirst && savedX != -100) {
                                    if (xScale == -1.0F || yScale == -1.0F) {
                                        updateScreenSize();
                                        defaultPos.x = screenWidth - floatMsgWidth - context.getResources()
                                                .getDimensionPixelSize(R.dimen.message_icon_default_x_gap);
                                        defaultPos.y = context.getResources()
                                                .getDimensionPixelSize(R.dimen.message_icon_default_y_gap);
                                        LogUtils.logVerbose("FloatMessageWindowManager",
                                                "saveFloatMessageViewPosition-cur-mScreenW=" + screenWidth);
                                        LogUtils.logVerbose("FloatMessageWindowManager",
                                                "saveFloatMessageViewPosition-cur-mScreenH=" + screenHeight);
                                        LogUtils.logDebug("FloatMessageWindowManager", "showMsgIcon default layoutParams");
                                    }
                                    layoutParams.x = defaultPos.x;
                                    layoutParams.y = defaultPos.y;
                                    LogUtils.logDebug("FloatMessageWindowManager",
                                            "showMsgIconBefore-isFirst-nofirst=" + layoutParams.x);
                                    LogUtils.logDebug("FloatMessageWindowManager",
                                            "showMsgIconBefore-isFirst-nofirst=" + layoutParams.y);
                                    logPrefix = "mXscale= ";
                                } else {
                                    // First run or nothing saved: default top-right corner.
                                    // Example: width 1080, icon 200, gap 40 gives x 840.
                                    updateScreenSize();
                                    layoutParams.x = screenWidth - floatMsgWidth - context.getResources()
                                            .getDimensionPixelSize(R.dimen.message_icon_default_x_gap);
                                    layoutParams.y = context.getResources()
                                            .getDimensionPixelSize(R.dimen.message_icon_default_y_gap);
                                    defaultPos.x = layoutParams.x;
                                    defaultPos.y = layoutParams.y;
                                    logPrefix = "showMsgIcon default layoutParams, mXscale= ";
                                }
                                LogUtils.logDebug("FloatMessageWindowManager",
                                        logPrefix + xScale
                                                + ", mYscale= " + yScale + ", showMsgIcon position x= "
                                                + layoutParams.x + ", y= " + layoutParams.y);
                            } else {
                                // In freeform mode, or after a list item click, the icon is
                                // centred on the divider along one axis and keeps its split-mode
                                // offset along the other.
                                int dividerPostion = StackDividerProvider.getInstance().getCurrentPosition();
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "isSplitMode - divider value = " + dividerPostion);
                                int width = getViewWidth();
                                int height = getViewHeight();
                                LogUtils.logVerbose("FloatMessageWindowManager", "SPLIT--ICON---value=" + dividerPostion);
                                LogUtils.logVerbose("FloatMessageWindowManager", "SPLIT--ICON---W=" + width);
                                LogUtils.logVerbose("FloatMessageWindowManager", "SPLIT--ICON---H=" + height);
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "SPLIT--isOrientation=" + isPortrait(context));
                                // No offset saved for either orientation: defaults are derived
                                // from the divider and the screen size.
                                if (lastX == -2 && iconSize == -2) {
                                    updateScreenSize();
                                    if (!isPortrait(context)) {
                                        // horizontal
                                        layoutParams.x = (int) (dividerPostion - width * 0.5);
                                        // Landscape default y is a quarter of the height, e.g. 270
                                        // for a height of 1080; portrait default x is three
                                        // quarters of the width, e.g. 810 for 1080.
                                        iconSize = (int) (screenHeight * 0.25);
                                        layoutParams.y = iconSize;
                                    } else {
                                        // vertical
                                        LogUtils.logInfo("FloatMessageWindowManager",
                                                "SplitMode-Portrait-first-time-value=" + dividerPostion);
                                        // Centres the icon on the divider line. Example: divider
                                        // at 1200 and icon height 160 give y 1120.
                                        layoutParams.y = (int) (dividerPostion - height * 0.5);
                                        LogUtils.logInfo("FloatMessageWindowManager",
                                                "SplitMode-Portrait-first-time-mLayoutParams.y=" + layoutParams.y);
                                        lastX = (int) (screenWidth * 0.75);
                                        layoutParams.x = lastX;
                                    }
                                } else if (!isPortrait(context)) {
                                    layoutParams.x = (int) (dividerPostion - width * 0.5);
                                    if (iconSize == -2) {
                                        layoutParams.y = screenHeight - lastX;
                                    } else {
                                        layoutParams.y = iconSize;
                                    }
                                } else {
                                    // Portrait mirror of the conversion: a missing lastX becomes
                                    // screenWidth minus the saved landscape offset.
                                    layoutParams.y = (int) (dividerPostion - height * 0.5);
                                    if (lastX == -2) {
                                        layoutParams.x = screenWidth - iconSize;
                                    } else {
                                        layoutParams.x = lastX;
                                    }
                                }
                                // Divider placement consumes the list item click flag.
                                isFloatViewShowing = false;
                            }

                            // Records the orientation once so onPortraitMode and onLandscapeMode
                            // can detect the first rotation.
                            if (MyWindowManager.getCurOrientation() == -1) {
                                if (isPortrait(context)) {
                                    MyWindowManager.setCurOrientation(0);
                                } else {
                                    MyWindowManager.setCurOrientation(1);
                                }
                            }
                            LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-scrw=" + screenWidth);
                            LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-scrh=" + screenHeight);
                            LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-isportrait="
                                    + isPortrait(context));
                            // A positive count on a single-app icon makes the badge visible.
                            if (pendingCount > 0 && !floatMessageView.getIsMultiIcon()) {
                                notiNumText.setVisibility(View.VISIBLE);
                            }
                            // Adds the window only if the app is not already visible in a task;
                            // the work above still updates the badge and icon state.
                            if (!isAppInFront(pkgNameFromMsg, instanceIDFromMsg)) {
                                if (tempMsgPkgList != null && tempMsgPkgList.size() == 1) {
                                    // Remembering the single app lets a status bar click on its
                                    // notification hide the icon.
                                    curShowMessagePkgName = pkgNameFromMsg;
                                }
                                // Adds the window, clamps it inside the margins and away from
                                // notch and corners, makes it opaque, and tells MyWindowManager
                                // not to keep list data.
                                addFloatMessageViewToWindow();
                                adjustIconPosition(false);
                                setFloatAlpha(1.0F);
                                MyWindowManager.setNeedToKeepData(false);
                                LogUtils.logVerbose("FloatMessageWindowManager", "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW");

                                HashMap<String, String> params = new HashMap<>();
                                params.put("muti_sreen_appear", "1");
                                params.put("type", floatMessageView.getIsMultiIcon() ? "muti" : "single");
                                if (StatsReporter.sEnabled) {
                                    LogUtils.logVerbose("FloatMessageWindowManager",
                                            "split_info:107244 -- msg icon appear : params = " + params);
                                    EventReporter.getInstance(context).reportEvent("1072", "107244",
                                            System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, params);
                                }
                                LogUtils.logVerbose("FloatMessageWindowManager",
                                        "vcode_split_info:A330|10008 -- msg icon appear : params = " + params);
                                params.put("uuid", UUID.randomUUID().toString());
                                EventTransferProxy.singleEvent("A330", "A330|10008",
                                        System.currentTimeMillis(), 0L, params);
                                // Timed hide after seven seconds, unless a guide is on screen on a
                                // multi-display device or a finger is on the icon.
                                if ((!SmartMultWindowUtils.getMultiDisplayStateAfterInit() || !flipGuideShowing)
                                        && !floatMessageView.isTouchDown()) {
                                    Message message1 = handler.obtainMessage(16, Boolean.valueOf(true));
                                    handler.sendMessageDelayed(message1, 7000L);
                                }
                                // The guide flag holds only until the next show.
                                flipGuideShowing = false;
                            }
                            break;
                        }
                        // Rotation: recompute the split or per-orientation position, then resize
                        // the flip guide.
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            updateFloatMsgZone();
                            updateFloatMsgSize();
                            break;
                        case 23: { // message list gone
                            // Nothing to merge when the list holds no items.
                            if (MyWindowManager.getMessageListView().getOnApps() == null) {
                                return;
                            }
                            LogUtils.logInfo("FloatMessageWindowManager", "MESSAGE_MESSAGE_LIST_GONE--msgList.SIZE="
                                    + MyWindowManager.getMessageListView().getOnApps().size());
                            // Items and counts are written back into itemInfoMap before the list
                            // is emptied, so a later show finds them.
                            getMessageListInfo(MyWindowManager.getMessageListView().getOnApps(),
                                    MyWindowManager.getMessageListView().getOnAppsMap());
                            MyWindowManager.getMessageListView().clearAppItems();
                            MyWindowManager.getMessageListView().getOnAppsMap().clear();
                            MyWindowManager.getMessageListView().refreshAdapter();
                            break;
                        }
                        // Re-enables a view that attachView disabled 500 ms earlier, and drops the
                        // reference held by the message.
                        case 24:
                            ((View) msg.obj).setEnabled(true);
                            msg.obj = null;
                            break;
                        case 25: { // message list gone, back pressed
                            LogUtils.logVerbose("FloatMessageWindowManager",
                                    "MESSAGE_MESSAGE_LIST_GONE_BACK--this=" + FloatMessageWindowManager.this);
                            LogUtils.logVerbose("FloatMessageWindowManager",
                                    "MESSAGE_MESSAGE_LIST_GONE_BACK--mFloatMessageWindowManager="
                                            + String.valueOf(instance));

                            if (MyWindowManager.getMessageListView().getOnApps() == null) {
                                return;
                            }
                            List<AppInfoItem> msgListEx = MyWindowManager.getMessageListView().getOnApps();
                            LogUtils.logInfo("FloatMessageWindowManager", "MESSAGE_MESSAGE_LIST_GONE_BACK--msgList.SIZE="
                                    + msgListEx.size());

                            // Writes list items and counts back into itemInfoMap first.
                            getMessageListInfo(MyWindowManager.getMessageListView().getOnApps(),
                                    MyWindowManager.getMessageListView().getOnAppsMap());
                            String pkgNameAndInstanceIDExt;
                            synchronized (MyWindowManager.getMessageListView().getOnApps()) {
                                // Walks the list from the end and queues each app, so the first
                                // list entry ends up last, the newest in the queue.
                                for (int i = msgListEx.size() - 1; i >= 0; i--) {
                                    String itemPkgName = msgListEx.get(i).resolveInfo.activityInfo.packageName;
                                    addTemplateMessage(itemPkgName, msgListEx.get(i).unreadCount);
                                }

                                // With a single app left its list count is kept in displayMode for
                                // the badge; otherwise the show message carries an empty key.
                                if (tempMsgPkgList != null &&
                                        tempMsgPkgList.size() == 1 && msgListEx.size() > 0) {
                                    pkgNameAndInstanceIDExt =
                                            msgListEx.get(0).resolveInfo.activityInfo.packageName
                                                    + ":" + msgListEx.get(0).unreadCount;
                                    Integer number = MyWindowManager.getMessageListView()
                                            .getOnAppsMap().get(pkgNameAndInstanceIDExt);
                                    if (number != null) {
                                        displayMode = number;
                                    } else {
                                        LogUtils.logVerbose("FloatMessageWindowManager",
                                                "get message number null--pkgNameAndInstanceID="
                                                        + pkgNameAndInstanceIDExt);
                                    }
                                } else {
                                    pkgNameAndInstanceIDExt = "";
                                }
                            }

                            MyWindowManager.getMessageListView().clearAppItems();
                            MyWindowManager.getMessageListView().getOnAppsMap().clear();
                            MyWindowManager.getMessageListView().refreshAdapter();

                            // Marks the coming show as a return from the list.
                            isFromMsgListBack = true;
                            LogUtils.logVerbose("FloatMessageWindowManager",
                                    "MESSAGE_MESSAGE_LIST_GONE_BACK--mTempleMsgPkgList="
                                            + String.valueOf(tempMsgPkgList));
                            handler.removeMessages(17);
                            Message message = Message.obtain();
                            message.obj = pkgNameAndInstanceIDExt;
                            message.what = 17;
                            // Shows the icon again 300 ms later; pending shows are removed so this
                            // one is the only one.
                            handler.sendMessageDelayed(message, 300L);
                            break;
                        }
                        case 29: { // start split action
                            final MessageEntry appinfoFromMsg =
                                    SmartMultWindowUtils.splitPkgNameAndInstanceId((String) msg.obj);
                            // The bundle flag tells whether the tap came from a grouped icon, for
                            // which a missing package is allowed.
                            boolean isMultiIcon = msg.getData().getBoolean("isMultiIcon");
                            if (appinfoFromMsg == null) {
                                LogUtils.logError("FloatMessageWindowManager",
                                        "MESSAGE_START_SPLIT_ACTION-vivoSmartMultiWindowException-appinfoFromMsg is NULL, BREAK.");
                                return;
                            }
                            if (!isMultiIcon && appinfoFromMsg.notiKey == null) {
                                LogUtils.logError("FloatMessageWindowManager",
                                        "MESSAGE_START_SPLIT_ACTION-vivoSmartMultiWindowException-appinfoFromMsg.mPackageName is NULL, BREAK.");
                                return;
                            }
                            // The drop position from setTouchOrigin decides the pane; -1 means a
                            // tap. Clearing isMessageSent releases any show that was re-queued
                            // behind this request.
                            startSplitAction(cachedX, cachedY, appinfoFromMsg.notiKey, appinfoFromMsg.notiCount);
                            isMessageSent = false;
                            break;
                        }
                        case 32: { // message list item clicked
                            // Set before returning so the next show keeps divider-relative
                            // placement.
                            isFloatViewShowing = true;
                            if (MyWindowManager.getMessageListView().getOnApps() == null) {
                                return;
                            }
                            List<AppInfoItem> msgList = MyWindowManager.getMessageListView().getOnApps();
                            String pkgNameAndInstanceID;
                            getMessageListInfo(MyWindowManager.getMessageListView().getOnApps(),
                                    MyWindowManager.getMessageListView().getOnAppsMap());
                            // Same merge as message 25: items go back to the queue, newest first
                            // in the list ending last.
                            synchronized (MyWindowManager.getMessageListView().getOnApps()) {
                                for (int i = msgList.size() - 1; i >= 0; i--) {
                                    String pkgName = msgList.get(i).resolveInfo.activityInfo.packageName;
                                    addTemplateMessage(pkgName, msgList.get(i).unreadCount);
                                }

                                if (tempMsgPkgList != null) {
                                    LogUtils.logInfo("FloatMessageWindowManager",
                                            "MESSAGE_MESSAGE_LIST_ITEMCLICK_BACK--mTempleMsgPkgList.size="
                                                    + tempMsgPkgList.size());
                                }
                                if (tempMsgPkgList != null && tempMsgPkgList.size() == 1 &&
                                        msgList.size() > 0) {
                                    LogUtils.logInfo("FloatMessageWindowManager",
                                            "MESSAGE_MESSAGE_LIST_ITEMCLICK_BACK--msgListEx.get(0).mMirrorType="
                                                    + msgList.get(0).unreadCount);
                                    pkgNameAndInstanceID =
                                            msgList.get(0).resolveInfo.activityInfo.packageName
                                                    + ":" + msgList.get(0).unreadCount;
                                    Integer number = MyWindowManager.getMessageListView()
                                            .getOnAppsMap().get(pkgNameAndInstanceID);
                                    if (number != null) {
                                        displayMode = number;
                                    } else {
                                        LogUtils.logVerbose("FloatMessageWindowManager",
                                                "get message number null--pkgNameAndInstanceID="
                                                        + pkgNameAndInstanceID);
                                    }
                                } else {
                                    pkgNameAndInstanceID = "";
                                }
                            }
                            MyWindowManager.getMessageListView().clearAppItems();
                            MyWindowManager.getMessageListView().getOnAppsMap().clear();
                            MyWindowManager.getMessageListView().refreshAdapter();
                            // Shows the icon again 300 ms later with the single app's key, or an
                            // empty key when several remain.
                            handler.removeMessages(17);
                            Message message = Message.obtain();
                            message.obj = pkgNameAndInstanceID;
                            message.what = 17;
                            handler.sendMessageDelayed(message, 300L);
                            break;
                        }
                        // Applies a badge broadcast to the icon and the message list.
                        case 41: {
                            final String pkgName = (String) msg.obj;
                            LogUtils.logInfo("FloatMessageWindowManager", "MESSAGE_UPDATE_NOTIFY_NUM");
                            clearPackage(pkgName);
                            break;
                        }
                        // Closes the message list; the second argument differs depending on
                        // whether the foreground app is in one of the three lists.
                        case 42: {
                            String packageName = SmartMultWindowUtils.getCurrentRunningPkgName(context);
                            if (!messageAppList.contains(packageName) && !blackList.contains(packageName)
                                    && !hiddenList.contains(packageName)) {
                                MyWindowManager.setBigWindowVisible(false, 0, true);
                                break;
                            }
                            MyWindowManager.setBigWindowVisible(false, 2, true);
                            break;
                        }
                        // Emergency events save the position, remove the delete zone, hide the
                        // icon and remove the flip guide.
                        case 44:
                            refreshView();
                            setFloatMsgVisible(false);
                            setFloatMessageHide();
                            removeFlipSplitGuideView();
                            break;
                        // Re-enables the navigation bar color that dispatchCommand disabled for
                        // the split animation.
                        case 45:
                            SystemServicesProxy.getInstance(context).enableNavColorState();
                            break;
                        // initAsync posts this so the list and position setup runs on the handler
                        // thread.
                        case 153:
                            initTask();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Builds the flip guide view; only multi-display devices use it.
     */
    private void showGuideView() {
        if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            return;
        }
        // Full-screen guide with an animated frame drawable started at once.
        rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.flip_split_first_guide, null);
        animation = (AnimationDrawable) ((ImageView) rootLayout.findViewById(R.id.flip_split_guide))
                .getBackground();
        animation.start();
        rootLayout.setBackgroundColor(0xFF000000);
        // 80% opacity
        rootLayout.getBackground().setAlpha(204);
        // Home, Back or a tap removes the guide and restarts the seven-second hide timer that the
        // guide was holding off.
        rootLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_UP:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_HOME:
                                LogUtils.logInfo("FloatMessageWindowManager","KEYCODE_HOME");
                                removeFlipSplitGuideView();
                                handler.removeMessages(16);
                                handler.sendEmptyMessageDelayed(16, 7000);
                                return true;
                            case KeyEvent.KEYCODE_BACK:
                                LogUtils.logInfo("FloatMessageWindowManager","KEYCODE_BACK");
                                removeFlipSplitGuideView();
                                handler.removeMessages(16);
                                handler.sendEmptyMessageDelayed(16, 7000);
                                return true;
                            default:
                                LogUtils.logInfo("FloatMessageWindowManager","keyCode=" + keyCode);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logInfo("FloatMessageWindowManager","mFlipSplitGuideView onClick=" + v);
                removeFlipSplitGuideView();
                handler.removeMessages(16);
                handler.sendEmptyMessageDelayed(16, 7000);
            }
        });
    }

    // Returns the screen corner the float window reaches: 1 top-left, 2 top-right,
    // 3 bottom-right, 4 bottom-left, 0 none.
    private int calcFloatPosition(int x, int y, int screenWidth, int screenHeight) {
        // The corner band is the rounded-corner offset; the icon size comes from floatWidth and
        // floatHeight. Example with offset 50: an icon at (10, 20) returns 1, the top-left corner.
        int roundCornerOffset = ScreenCornerUtils.getRoundCornerOffset(this.context);
        if (x < roundCornerOffset && y < roundCornerOffset) {
            return 1;
        }
        if (x < roundCornerOffset && this.floatHeight + y > screenHeight - roundCornerOffset) {
            return 4;
        }
        if (x + this.floatWidth > screenWidth - roundCornerOffset && y < roundCornerOffset) {
            return 2;
        }
        // Returns 0 unless both the right and the bottom edges reach into the corner band; only
        // then is it the bottom-right corner, 3.
        if (x + this.floatWidth <= screenWidth - roundCornerOffset
                || y + this.floatHeight <= screenHeight - roundCornerOffset) {
            return 0;
        }
        return 3;
    }

    /**
     * Overlays the clone badge on an app icon. Example: a 144x144 icon and a 48x48 flag scale the
     * flag by 3 on both axes, so it covers the whole icon, drawn over the original in a new ARGB
     * bitmap.
     */
    public static Bitmap addCloneFlag(Bitmap original, Context context) {
        if (cachedBitmap == null) {
            cachedBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.clone_flag);
        }
        int width = cachedBitmap.getWidth();
        int height = cachedBitmap.getHeight();
        int oWidth = original.getWidth();
        int oHeight = original.getHeight();
        Matrix matrix = new Matrix();
        float w = (float) oWidth / width;
        float h = (float) oHeight / height;
        matrix.postScale(w, h);

        // The scaled copy replaces the cached flag and is recycled at the end, so the next call
        // decodes the resource again.
        cachedBitmap = Bitmap.createBitmap(cachedBitmap, 0, 0, width, height, matrix, true);

        Bitmap mutableBitmap = Bitmap.createBitmap(oWidth, oHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(original, 0, 0, paint);
        canvas.drawBitmap(cachedBitmap, 0.0f, 0.0f, paint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        cachedBitmap.recycle();
        cachedBitmap = null;

        return mutableBitmap;
    }

    /**
     * Projects the fling end point separately on each axis from the start position, the velocity
     * and the scroller's current velocity.
     */
    private Point computeFlingPoint(SpringScroller scroller, int x, int y, float vx, float vy) {
        float velocity = scroller.getCurrentVelocity();
        return new Point((int) ScrollMath.computeFlingPosition(x, vx, 16L, velocity),
                (int) ScrollMath.computeFlingPosition(y, vy, 16L, velocity));
    }

    /**
     * Returns the first case-insensitive package match's icon: the loader's bitmap first, the
     * package manager's icon as a fallback, null when nothing matches.
     */
    private Drawable getDrawableByPkgName(String packageName, List<ResolveInfo> resolveList) {
        Drawable dr = null;
        LogUtils.logDebug("FloatMessageWindowManager","getDrawableByPkgName--packageName=" + packageName);
        if (packageName == null) {
            return null;
        }
        for (ResolveInfo resolve : resolveList) {
            if (packageName.equalsIgnoreCase(resolve.activityInfo.packageName)) {
                if (this.iconLoader != null) {
                    Bitmap bmp = this.iconLoader.getIconBitmap(resolve, false);
                    if (bmp != null) {
                        dr = new BitmapDrawable(this.context.getResources(), bmp);
                    }
                }
                if (dr == null && this.packageManager != null) {
                    dr = resolve.loadIcon(this.packageManager);
                }
                break;
            }
        }
        return dr;
    }

    /**
     * The context of the first call is kept for the life of the process; later arguments are
     * ignored.
     */
    public static FloatMessageWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatMessageWindowManager.class) {
                if (instance == null) {
                    instance = new FloatMessageWindowManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Disables the view for 500 ms so repeated taps are swallowed; message 24 re-enables it.
     */
    private void attachView(View view) {
        view.setEnabled(false);
        Message msg = handler.obtainMessage(24, view);
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Opens the app for a tap (extras null) or a drop (extras with positionX and positionY). It
     * first resolves a launcher component as a fallback, then sends the notification's
     * PendingIntent with launch options for the chosen pane or display.
     */
    private void dispatchCommand(final String packageName, final int mirror, final Bundle extras) {
        LogUtils.logDebug("FloatMessageWindowManager","startAppAsSplit-package:" + packageName + " mirror:" + mirror);
        // Freeform mode has to be left first: it is cleared, a toast explains it, and the call
        // repeats 100 ms later with exitPending set so this step is skipped.
        if (!exitPending) {
            if (packageName == null) {
                LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-pkgname is null, RETURN.");
                return;
            }
            if (ScreenObserverService.isFreeFormModeOn() && recentsTaskManager != null) {
                recentsTaskManager.clearFreeformState();
                Toast.makeText(context, R.string.freeform_toast_exit_when_split_os_eleven, Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dispatchCommand(packageName, mirror, extras);
                    }
                }, 100);
                exitPending = true;
                return;
            }
        }
        // The one-shot flag is consumed by this pass.
        exitPending = false;
        String key = packageName + ":" + mirror;
        AppInfoItem itemInfo = this.itemInfoMap.get(key);
        ComponentName cn = null;
        // The fallback component is looked up in the filtered list first, then among all launcher
        // activities; an installed package without one ends the call.
        if (SmartMultWindowUtils.isPackageInstalled(this.packageManager, packageName)) {
            ResolveInfo resolveInfo = null;
            for (ResolveInfo r : this.resolveInfoList) {
                if (r.activityInfo.packageName.equals(packageName)) {
                    resolveInfo = r;
                    break;
                }
            }
            if (null == resolveInfo) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
                if (apps != null) {
                    for (ResolveInfo r : apps) {
                        if (r.activityInfo.packageName.equals(packageName)) {
                            resolveInfo = r;
                            break;
                        }
                    }
                }
            }
            if (resolveInfo == null) {
                LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-resolveInfo is null , RETURN!");
                return;
            }
            String className = resolveInfo.activityInfo != null ? resolveInfo.activityInfo.name : null;
            cn = new ComponentName(packageName, className);
        }
        // Without an item for this key nothing is launched.
        if (itemInfo != null) {
            PendingIntent pendingIntent = itemInfo.contentIntent;
            if (pendingIntent != null) {
                if (extras == null) {
                    // Tap path: the current top task is the one pushed into the primary pane.
                    ActivityManager.RunningTaskInfo topTask = recentsTaskManager.getRunningTask();
                    if (topTask == null) {
                        LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-runningTask is null , RETURN!");
                        return;
                    }
                    isPanelShowing = true;
                    // In flip mode the app is launched on display 4096 instead of splitting;
                    // excluded packages and non-activity intents use the explicit component.
                    if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) {
                        try {
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit--pkg_normal=" + packageName);
                            ActivityOptions op = ActivityOptions.makeBasic();
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit-pi.isActivity() = " + pendingIntent.isActivity());
                            op.setLaunchDisplayId(4096);
                            if (isExcludedPackage(packageName) || !pendingIntent.isActivity()) {
                                SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                            } else {
                                pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                            }
                        } catch (Exception e) {
                            // Any failure falls back to starting the launcher activity by
                            // component.
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception :" + e + ", so start Activity by package name.");
                            SmartMultWindowUtils.startLauncherActivity(context, cn, mirror);
                        }
                        // Reports the flip launch on both event channels.
                        HashMap<String, String> datamap = new HashMap<String, String>();
                        String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                        datamap.put("back_sreen_muti_sreen_show", "1");
                        if (StatsReporter.sEnabled) {
                            LogUtils.logVerbose("FloatMessageWindowManager","split_info:107247 -- icon mult-screen flip : params = " + datamap);
                            EventReporter.getInstance(context).reportEvent("1072", "107247",
                                    System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, datamap);
                        }
                        LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10011 -- icon mult-screen flip : params = " + datamap);
                        datamap.put("uuid", UUID.randomUUID().toString());
                        EventTransferProxy.singleEvent("A330", "A330|10011", System.currentTimeMillis(), 0L, datamap);
                    } else {
                        String pkg_normal;
                        // The current top task must exist, support multi-window, be resizeable and
                        // not be a secure or allowed activity; otherwise nothing is launched.
                        if (topTask.topActivity == null) {
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit topActivity is NULL , RETURN.");
                            return;
                        }
                        pkg_normal = topTask.topActivity.flattenToShortString();
                        if (!topTask.supportsMultiWindow || !SmartMultWindowUtils.isVivoResizeableActivity(pkg_normal) || SmartMultWindowUtils.isSecureOrAllowedActivity(pkg_normal)) {
                            LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-runningTask is not allowed , RETURN!");
                            return;
                        }
                        // The nav bar color stays disabled for up to 1 s during the split and
                        // message 45 re-enables it 350 ms later; an earlier pending 45 is removed
                        // first.
                        handler.removeMessages(45);
                        SystemServicesProxy.getInstance(context).disableMiniLauncherNavColor(1000);
                        SystemServicesProxy systemServices = SystemServicesProxy.getInstance(context);
                        ActivityTaskManager.RootTaskInfo fullRootTaskInfo = systemServices.getStandardRootTaskInfo();
                        if (fullRootTaskInfo == null) {
                            LogUtils.logError("FloatMessageWindowManager","fullRootTaskInfo is NULL, return");
                            return;
                        }
                        // Remembers the current app as the top pane and the target as the bottom
                        // pane; getDisplayIndex turns instance 1 into the clone user id.
                        int uid = fullRootTaskInfo.childTaskUserIds[fullRootTaskInfo.childTaskUserIds.length - 1];
                        VisibleTaskMonitor.setRecentTop(topTask.topActivity.getPackageName(), uid);
                        VisibleTaskMonitor.setRecentBot(packageName, getDisplayIndex(mirror));
                        try {
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit--pkg_normal=" + packageName);
                            // Freezes multi-window changes for 600, hides the soft keyboard and
                            // flags the split as started from the icon before moving the top task.
                            systemServices.freezeSpecialMultiWindow("specifyTime", 600);
                            recentsTaskManager.hideSoftInputBeforeSplit(true);
                            recentsTaskManager.setFloatMessageFlag(true);
                            // Moves the current task into the primary pane; only when that worked
                            // is the target launched, otherwise multi-window is finished.
                            boolean hasMoved = StackDividerProvider.getInstance().splitPrimaryTask(2, topTask);
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit-hasMoved = " + hasMoved);
                            if (hasMoved) {
                                recentsTaskManager.setPendingPackageInSplit(packageName);
                                // With debugEnabled, a launcher activity of this app is started
                                // without being moved to the front.
                                if (debugEnabled) {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.vivo.smartmultiwindow",
                                            "com.vivo.smartmultiwindow.minilauncher2.Launcher");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ActivityOptions op = ActivityOptions.makeBasic();
                                    op.setAvoidMoveToFront();
                                    context.startActivityAsUser(intent, op.toBundle(), UserHandle.CURRENT);
                                }
                                EventBus.getDefault().send(new DockedTopTaskEvent());
                                ActivityOptions op = ActivityOptions.makeCustomAnimation(
                                        context, 0, 0);
                                // Windowing mode 4 is the same mode the drag path uses for the
                                // secondary pane.
                                op.setLaunchWindowingMode(4);
                                LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit-pi.isActivity() = " + pendingIntent.isActivity());
                                if (isExcludedPackage(packageName) || !pendingIntent.isActivity()) {
                                    // One package is opened through a named activity in a new
                                    // immutable PendingIntent instead of its own intent.
                                    if (packageName.contains("com.facebook.katana")) {
                                        Intent facebookIntent = new Intent();
                                        facebookIntent.setClassName(packageName, "com.facebook.katana.activity.ImmersiveActivity");
                                        PendingIntent startImmersiveActivity = PendingIntent.getActivity(context, 0,
                                                facebookIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        startImmersiveActivity.send(context, 0, null, null, null, null, op.toBundle());
                                    } else {
                                        SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                                    }
                                } else {
                                    pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                                }
                                // Tells other components the split state changed and clears
                                // pending state.
                                EventBus.getDefault().send(new StateToggleEvent());
                                EventBus.getDefault().post(new ClearEvent());
                            } else {
                                systemServices.finishMultiWindow();
                            }
                        } catch (Exception e) {
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception :" + e + ", so start Activity by package name.");
                            SmartMultWindowUtils.startLauncherActivity(context, cn, mirror);
                        }
                        // Schedules restoring the nav bar color.
                        handler.sendEmptyMessageDelayed(45, 350);
                        HashMap<String, String> datamap = new HashMap<>();
                        String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                        datamap.put("message_muti_sreen_in", "1");
                        datamap.put("app", app_name);
                        datamap.put("type", StatsReporter.getLayoutOrientation(context));
                        datamap.put("way", "1");
                        datamap.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                        if (StatsReporter.sEnabled) {
                            LogUtils.logVerbose("FloatMessageWindowManager","split_info:107242 -- fullscreen dockTopTask start : params = " + datamap);
                            EventReporter.getInstance(context).reportEvent("1072", "107242",
                                    System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, datamap);
                        }
                        LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10007 -- fullscreen dockTopTask start : params = " + datamap);
                        datamap.put("uuid", UUID.randomUUID().toString());
                        EventTransferProxy.singleEvent("A330", "A330|10007", System.currentTimeMillis(), 0L, datamap);
                        // An extra report is sent when restricted or on ROM version 13 and above.
                        if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                            datamap.put("muti_sreen_in_start", "1");
                            datamap.put("app", app_name);
                            String s = SystemServicesProxy.getInstance(context.getApplicationContext()).isPortrait() ? "vertical" : "horizontal";
                            datamap.put("type", s);
                            datamap.put("way", "6");
                            datamap.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                            LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10005 -- dockTopTask start : params = " + datamap);
                            datamap.put("uuid", UUID.randomUUID().toString());
                            EventTransferProxy.singleEvent("A330", "A330|10005", System.currentTimeMillis(), 0L, datamap);
                        }
                    }
                } else {
                    // Drag path: the drop position decides the pane.
                    float positionX = extras.getFloat("positionX");
                    float positionY = extras.getFloat("positionY");
                    ActivityOptions op = ActivityOptions.makeBasic();
                    LogUtils.logInfo("FloatMessageWindowManager","drag startAppAsSplit-pi.isActivity() = " + pendingIntent.isActivity());
                    // In flip mode the drop launches on display 4096 and the pane check is
                    // skipped.
                    if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) {
                        op.setLaunchDisplayId(4096);
                        try {
                            if (pendingIntent.isActivity()) {
                                pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                            } else {
                                SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                            }
                        } catch (Exception e) {
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception at multi-window mode :" + e + ", so start Activity by package name.");
                        }
                        HashMap<String, String> dataMap = new HashMap();
                        String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                        dataMap.put("back_sreen_muti_sreen_show", "1");
                        if (StatsReporter.sEnabled) {
                            LogUtils.logVerbose("FloatMessageWindowManager","split_info:" + "107247" + " -- split mult-screen flip : params = " + dataMap);
                            EventReporter.getInstance(context).reportEvent("1072", "107247", System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, dataMap);
                        }
                        LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10011 -- split mult-screen flip : params = " + dataMap);
                        dataMap.put("uuid", UUID.randomUUID().toString());
                        EventTransferProxy.singleEvent("A330", "A330|10011", System.currentTimeMillis(), 0L, dataMap);
                        return;
                    }
                    // A drop inside the docked task opens in mode 3 and becomes the remembered top
                    // app; anywhere else opens in mode 4 as the bottom app.
                    if (this.recentsTaskManager.isPointInDockTask(positionX, positionY)) {
                        LogUtils.logInfo("FloatMessageWindowManager","icon drag to dock task");
                        op.setLaunchWindowingMode(3);
                        VisibleTaskMonitor.setRecentTop(packageName, getDisplayIndex(mirror));
                    } else {
                        LogUtils.logInfo("FloatMessageWindowManager","icon drag to secondary task");
                        op.setLaunchWindowingMode(4);
                        VisibleTaskMonitor.setRecentBot(packageName, getDisplayIndex(mirror));
                    }
                    // Unlike the tap path, an activity intent is always sent here, even for
                    // excluded packages.
                    try {
                        if (pendingIntent.isActivity()) {
                            pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                        } else if (packageName.contains("com.facebook.katana")) {
                            Intent facebookIntent = new Intent();
                            facebookIntent.setClassName(packageName, "com.facebook.katana.activity.ImmersiveActivity");
                            PendingIntent facebookPendingIntent = PendingIntent.getActivity(context, 0, facebookIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            facebookPendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                        } else {
                            SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                        }
                    } catch (Exception e2) {
                        LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception at multi-window mode :" + e2 + ", so start Activity by package name.");
                    }

                    HashMap<String, String> datamap = new HashMap<String, String>();
                    String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                    datamap.put("message_muti_sreen_in", "1");
                    datamap.put("app", app_name);
                    datamap.put("type", StatsReporter.getLayoutOrientation(context));
                    datamap.put("way", "2");
                    datamap.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                    if (StatsReporter.sEnabled) {
                        LogUtils.logVerbose("FloatMessageWindowManager","split_info:107242 -- drag icon split start : params = " + datamap);
                        EventReporter.getInstance(context).reportEvent("1072", "107242",
                                System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, datamap);
                    }
                    LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10007 -- drag icon split start : params = " + datamap);
                    datamap.put("uuid", UUID.randomUUID().toString());
                    EventTransferProxy.singleEvent("A330", "A330|10007", System.currentTimeMillis(), 0L, datamap);
                }
            } else {
                // Without a content intent the launcher activity is started; the delayed check
                // only logs.
                LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-pi = null,startActivity.");
                SmartMultWindowUtils.startLauncherActivity(context, cn, mirror);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SmartMultWindowUtils.isFeatureDisabled()) {
                            LogUtils.logError("FloatMessageWindowManager",
                                    "vivoSmartMultiWindowException-FloatMessageWindowManager-startAppAsSplit-" +
                                            "Multi screen status is abnormal, exitMultiScreen!");

                        }
                    }
                }, 500);
            }
        } else {
            LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-itemInfo is null , DO NOTHING!");
        }
    }

    /*
     * Method: sendFloatMessage Desc: 发送floatMessage类消息
     */
    private void sendFloatMessage(String sbnName, Bundle notificationinfoBundle) {

        // Posts split request 29 and then hide 16 and marks the request as pending, so a show
        // message waits for it. Used as the callback of the fullscreen split guide.
        Message msg = handler.obtainMessage();
        msg.obj = sbnName;
        msg.what = 29;
        msg.setData(notificationinfoBundle);
        handler.sendMessage(msg);
        handler.sendEmptyMessage(16);
        isMessageSent = true;
    }

    /**
     * 给appinfo数组赋值
     *
     * @param list
     */
    private void setMsgList(List<AppInfoItem> list, HashMap<String, Integer> mListMap) {
        // Merges the queue into the message list: known apps get their map entry refreshed and the
        // first same-package item's intent updated; new apps are inserted at the front. The queue
        // is emptied afterwards.
        AppInfoItem info;
        if ((MyWindowManager.getMessageListView().getOnApps() != null)
                && (tempMsgPkgList != null)) {
            LogUtils.logDebug("FloatMessageWindowManager",
                    "setMsgList--mTempleMsgPkgList.size()=" + tempMsgPkgList.size());
            synchronized (MyWindowManager.getMessageListView().getOnApps()) {
                for (int pos = 0; pos < tempMsgPkgList.size(); pos++) {

                    final int instanceID = tempMsgPkgList.get(pos).instanceId;
                    final String packageName = tempMsgPkgList.get(pos).packageName;

                    final String pkgNameAndInstanceID = packageName + ":" + instanceID;
                    info = itemInfoMap.get(pkgNameAndInstanceID);

                    LogUtils.logInfo("FloatMessageWindowManager",
                            "setMsgList-pkgNameAndInstanceID = " + pkgNameAndInstanceID);
                    LogUtils.logDebug("FloatMessageWindowManager",
                            "setMsgList-mItemInfoListMap = " + itemInfoMap.toString());
                    LogUtils.logInfo("FloatMessageWindowManager", "setMsgList-info = " + info);

                    if (info == null) {
                        LogUtils.logError("FloatMessageWindowManager", "setMsgList-info is null, CONTINUE.");
                        continue;
                    }
                    // The intent update matches by package only, so the first list item of that
                    // package is updated whatever its instance.
                    if (mListMap.get(pkgNameAndInstanceID) != null) {
                        mListMap.put(pkgNameAndInstanceID, info.position);
                        for (int j = 0; j < list.size(); j++) {
                            if (list.get(j).getPackageName().equals(packageName)) {
                                list.get(j).contentIntent = info.contentIntent;
                                break;
                            }
                        }
                    } else {
                        // unreadCount stores the instance id for the list's own matching.
                        info.unreadCount = instanceID;
                        list.add(0, info);
                        mListMap.put(pkgNameAndInstanceID, info.position);

                    }
                    LogUtils.logInfo("FloatMessageWindowManager", "setMsgList-list.size() = " + list.size());
                }
                // Clearing under the list lock means the queue and its membership map empty
                // together once merged.
                clearTempleMsg();
            }
        }
    }

    /**
     * 检测是否需要过滤这个通知，返回true：忽略，false:不忽略
     *
     * @param sbn
     * @return
     */
    private boolean shouldIgnoreNotification(StatusBarNotification sbn) {
        // True (ignore) when any bit of mask 0x700 is set in the flags and the override group key
        // equals the tag; a null record is not ignored.
        boolean isIgnored = false;
        if (sbn != null) {
            if (((sbn.getNotification().flags & 0x700) != 0)
                    && sbn.getOverrideGroupKey() != null
                    && sbn.getOverrideGroupKey().equals(sbn.getTag())) {
                isIgnored = true;
                LogUtils.logInfo("FloatMessageWindowManager", "ignore sbn = " + sbn
                        + "   sbn.getOverrideGroupKey() = " + sbn.getOverrideGroupKey());
            }
        } else {
            isIgnored = false;
            LogUtils.logError("FloatMessageWindowManager", "sbn is null.");
        }
        return isIgnored;
    }

    /*
     * Method: addTempleMsgChecked Desc: 检查后添加待发送消息到待发送列表
     * true为中断，false为继续
     */
    private boolean addTempleMsgChecked(MessageEntry mAppinfo) {
        // Returns true to stop the caller: missing entry or package, or an app already visible.
        // Otherwise queues the app and returns false.
        LogUtils.logInfo("FloatMessageWindowManager", "addTempleMsgChecked.");
        if (mAppinfo == null) {
            LogUtils.logError("FloatMessageWindowManager", "addTempleMsgChecked-mAppinfo is null, return.");
            return true;
        }
        if (mAppinfo.notiKey == null) {
            LogUtils.logError("FloatMessageWindowManager",
                    "addTempleMsgChecked-mAppinfo.mPackageName is null, return.");
            return true;
        }
        if (isAppInFront(mAppinfo.notiKey, mAppinfo.notiCount)) {
            LogUtils.logInfo("FloatMessageWindowManager", "addTempleMsgChecked-"
                    + "Normal MultiWindow Mode-Don't show float message view.");
            return true;
        }
        addTemplateMessage(mAppinfo.notiKey, mAppinfo.notiCount);
        return false;
    }

    /*
     * Method: updateParametersToStickScreenEdge Desc: 更新到屏幕边沿
     */
    private void updateParametersToStickScreenEdge() {
        // Snaps the icon to the nearest edge; skipped while a finger is on it so a drag is not
        // interrupted.
        if (floatMessageView.isTouchDown()) {
            return;
        }

        final int floatMsgW = getViewWidth();
        final int floatMsgH = getViewHeight();
        int mCenterx = 0;
        int mCenterY = 0;

        // Decides by the icon centre.
        mCenterx = layoutParams.x + (floatMsgW / 2);
        mCenterY = layoutParams.y + (floatMsgH / 2);

        // Landscape: the left band is half the height wide; inside it, the icon sticks left when
        // nearer the left than the top or bottom, then the mirrored right band, else top or bottom
        // by the centre's half.
        if (!isPortrait(context)) {
            if (mCenterx < (screenHeight / 2)
                    && ((mCenterY < (screenHeight / 2) && (mCenterY > mCenterx))
                    || (mCenterY > (screenHeight / 2)
                    && (screenHeight - mCenterY > mCenterx)))) {
                layoutParams.x = edgeMargin;
            } else if (mCenterx > (screenWidth - screenHeight / 2)
                    && ((mCenterY < (screenHeight / 2)
                    && (mCenterY > screenWidth - mCenterx))
                    || (mCenterY > (screenHeight / 2)
                    && (screenHeight - mCenterY > screenWidth - mCenterx)))) {
                layoutParams.x = screenWidth - floatMsgW - edgeMargin;
            } else if (mCenterY < screenHeight / 2) {
                layoutParams.y = edgeMargin;
            } else {
                layoutParams.y = screenHeight - floatMsgH - edgeMargin;
            }
        } else {
            // Portrait: inside the top band (half the width tall) the icon sticks to the top when
            // nearer the top than the side. Example 1080x2400: centre (300, 200) goes to the top;
            // centre (100, 300) goes to the left.
            if (mCenterY < (screenWidth / 2)
                    && ((mCenterx < (screenWidth / 2) && (mCenterx > mCenterY))
                    || (mCenterx > (screenWidth / 2)
                    && (screenWidth - mCenterx > mCenterY)))) {
                layoutParams.y = edgeMargin;
            } else if (mCenterY > (screenHeight - (screenWidth / 2))
                    && ((mCenterx < (screenWidth / 2)
                    && (mCenterx > screenHeight - mCenterY))
                    || (mCenterx > (screenWidth / 2)
                    && (screenWidth - mCenterx > screenHeight - mCenterY)))) {
                // Bottom band mirrors the top band, measured from the bottom.
                layoutParams.y = screenHeight - floatMsgH - edgeMargin;
            } else if (mCenterx >= screenWidth / 2) {
                layoutParams.x = screenWidth - floatMsgW - edgeMargin;
            } else {
                layoutParams.x = edgeMargin;
            }
        }
        LogUtils.logDebug("FloatMessageWindowManager", "updateParametersToStickScreenEdge- mLayoutParams.x="
                + layoutParams.x + " mLayoutParams.y=" + layoutParams.y);
    }

    /*
     * Method: getViewWidth Desc: 获取view的宽度
     */
    private int getViewWidth() {
        return floatMsgWidth;
    }

    /*
     * Method: getViewHeight Desc: 获取view的高度
     */
    private int getViewHeight() {
        return floatViewStartY;
    }

    /*
     * Method: addFlipSplitGuideView()
     * Desc: 添加flip分屏引导视图到界面
     */
    private void addFlipSplitGuideView() {
        // Replaces any guide already shown and adds a fresh full-screen one.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            removeFlipSplitGuideView();

            if (rootLayout == null) {
                showGuideView();
            }

            WindowManager.LayoutParams layoutParams = createGuideLayoutParams();

            if (windowManager != null) {
                windowManager.addView(rootLayout, layoutParams);
                flipGuideAdded = true;
            }
        }
    }

    /*
     * Method: removeFlipSplitGuideView()
     * Desc: 从界面中删除flip分屏引导视图
     */
    private void removeFlipSplitGuideView() {
        // Stops the animation and removes the view; both fields are nulled so the next add
        // rebuilds the guide.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            LogUtils.logInfo("FloatMessageWindowManager", "removeFlipSplitGuideView");
            if ((windowManager != null) && (flipGuideAdded)) {
                animation.stop();
                animation = null;
                windowManager.removeView(rootLayout);
                rootLayout = null;
                flipGuideAdded = false;
            }
        }
    }

    /**
     * updateFloatMsgZone
     */
    private void updateFloatMsgZone() {
        // float view position show divider

        if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
            // After rotation: in freeform mode the icon is re-centred on the divider and its edge
            // offset converted from the old orientation, then stored as the split-mode offset.
            int value = StackDividerProvider.getInstance().getCurrentPosition();
            LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone - divider value = " + value);

            int w = getViewWidth();
            int h = getViewHeight();
            LogUtils.logInfo("FloatMessageWindowManager", "SPLIT--ICON---value=" + value);
            LogUtils.logInfo("FloatMessageWindowManager", "SPLIT--ICON---W=" + w);
            LogUtils.logInfo("FloatMessageWindowManager", "SPLIT--ICON---H=" + h);
            // The stored dimensions are swapped in place when they do not match the orientation.
            if (isPortrait(context)) {
                if(screenWidth > screenHeight){
                    int temp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = temp;
                }
            } else {
                if(screenWidth < screenHeight){
                    int temp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = temp;
                }
            }

            if (isPortrait(context)) { // vertical
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--0.X=" + layoutParams.x);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--0.Y=" + layoutParams.y);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--0.mScreenW=" + screenWidth);
                // The old landscape y, measured from the top, becomes a distance from the right.
                // Example: y 270 on a 1080-wide portrait screen gives x 810.
                layoutParams.x = screenWidth - layoutParams.y;

                layoutParams.y = (int) (value - h * 0.5);
                lastX = layoutParams.x;
                iconSize = layoutParams.y;
            } else { //horizontal
                // Landscape: the old portrait x becomes a distance from the bottom, and x is
                // centred on the divider and corrected for the nav bar.
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--1.X=" + layoutParams.x);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--1.Y=" + layoutParams.y);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--1.mScreenH=" + screenHeight);
                // This is y-axis in current window.
                layoutParams.y = screenHeight - layoutParams.x;

                layoutParams.x = (int) (value - w * 0.5);
                // Correct final restore position.
                layoutParams.x = getAdjustedPosition(layoutParams.x);
                lastX = layoutParams.x;
                iconSize = layoutParams.y;
            }
        } else {
            // Outside freeform mode the stored screen fractions are applied to the new size, or
            // the top-right default is used.
            if(isPortrait(context)){
                if(screenWidth > screenHeight){
                    int temp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = temp;
                }
            } else {
                if(screenWidth < screenHeight){
                    int temp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = temp;
                }
            }

            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mScreenW=" + screenWidth);
            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mScreenH=" + screenHeight);
            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mXscale=" + xScale);
            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mYscale=" + yScale);

            if (xScale != -1 && yScale != -1) {
                layoutParams.x = (int) (screenWidth * xScale);
                layoutParams.y = (int) (screenHeight * yScale);

                if (defaultPos != null) {
                    defaultPos.x = (int) (screenWidth * xScale);
                    defaultPos.y = (int) (screenHeight * yScale);
                }
            } else if (defaultPos != null) {
                // No fraction recorded: top-right default, also saved as defaultPos.
                int dragoffset = context.getResources().getDimensionPixelSize(
                        com.vivo.smartmultiwindow.R.dimen.message_icon_default_x_gap);
                int yoffset = context.getResources().getDimensionPixelSize(
                        com.vivo.smartmultiwindow.R.dimen.message_icon_default_y_gap);

                defaultPos.x = (int) (screenWidth - floatMsgWidth - dragoffset);
                defaultPos.y = (int) (yoffset);
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                        + "cur-mScreenW=" + screenWidth);
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                        + "cur-mScreenH=" + screenHeight);

                layoutParams.x = defaultPos.x;
                layoutParams.y = defaultPos.y;
            }
        }
        // Closes popups tied to the old position.
        dismiss();
    }

    /*
     * Method: addFloatMessageViewToWindow
     * Desc: 添加floatMessageView到界面
     */
    private void addFloatMessageViewToWindow() {
        // Three cases: not attached (position and add), attached grouped icon (re-add as grouped),
        // attached single icon (correct x and set the delayed animation only).
        LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-mFloatMessageViewAdded="
                + floatMessageViewAdded + " mLayoutParams.x=" + layoutParams.x
                + " mLayoutParams.y=" + layoutParams.y);
        final boolean isMultIconView = floatMessageView != null
                && floatMessageView.getIsMultiIcon();
        if ((windowManager != null) && (!floatMessageViewAdded)) {
            updateScreenSize();
            LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-"
                    + "mFloatMessageView=" + floatMessageView);
            if (floatMessageView != null) {
                floatMessageView.setVisibility(View.VISIBLE);
                if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isSplitMode");
                    // On the first add in freeform mode the saved split offset is applied,
                    // converted when it was saved in the other orientation.
                    if (!isSplitEnabled) {
                        int pos_x = getSavedPosition(0);
                        int pos_y = getSavedPosition(1);
                        LogUtils.logInfo("FloatMessageWindowManager",
                                "addFloatMessageViewToWindow-split-pos_x=" + pos_x);
                        LogUtils.logInfo("FloatMessageWindowManager",
                                "addFloatMessageViewToWindow-split-pos_y=" + pos_y);
                        // Portrait uses a saved x directly, or turns a landscape y into a distance
                        // from the right edge.
                        if (isPortrait(context)) {
                            if (pos_x >= 0) {
                                layoutParams.x = pos_x;
                            } else if (pos_y >= 0) {
                                layoutParams.x = screenWidth - pos_y;
                            }
                        } else {
                            if (pos_x >= 0) {
                                layoutParams.y = screenHeight - pos_x;
                            } else if (pos_y >= 0) {
                                layoutParams.y = pos_y;
                            }
                        }
                        isSplitEnabled = true;
                    }
                } else {
                    // Outside freeform mode the recorded fraction wins over any x and y set
                    // earlier; without one, the top-right default is used.
                    if ((xScale != -1) && (yScale != -1)) {
                        layoutParams.x = (int) (screenWidth * xScale);
                        layoutParams.y = (int) (screenHeight * yScale);

                        if (defaultPos != null) {
                            defaultPos.x = (int) (screenWidth * xScale);
                            defaultPos.y = (int) (screenHeight * yScale);
                        }
                    } else if (defaultPos != null) {
                        int dragoffset = context.getResources().getDimensionPixelSize(
                                com.vivo.smartmultiwindow.R.dimen.message_icon_default_x_gap);
                        int yoffset = context.getResources().getDimensionPixelSize(
                                com.vivo.smartmultiwindow.R.dimen.message_icon_default_y_gap);

                        defaultPos.x = (int) (screenWidth - floatMsgWidth - dragoffset);
                        defaultPos.y = (int) (yoffset);
                        LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                                + "cur-mScreenW=" + screenWidth);
                        LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                                + "cur-mScreenH=" + screenHeight);

                        layoutParams.x = defaultPos.x;
                        layoutParams.y = defaultPos.y;
                    }
                }
                // Correct final restore position.
                layoutParams.x = getAdjustedPosition(layoutParams.x);
                // Restores the normal window flags before snapping to the edge and adding.
                setFloatMsgViewParams();
                // 气泡显示到屏幕边沿
                updateParametersToStickScreenEdge();

                // On multi-display devices the window is bound to the preferred display.
                if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
                    SystemServicesProxy.getInstance(context).setPreferredDisplayByFlag(layoutParams, true);
                }
                // The layout variant is chosen by the flag read before any change.
                if (isMultIconView) {
                    LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isMultiIcon");
                    addMultIconViewToWindow();
                } else {
                    LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isNormalIcon");
                    addSingleIconViewToWindow();
                }
                SmartMultWindowUtils.setFloatMessageShowing(true);
            }
        } else if ((windowManager != null) && isMultIconView) {
            // Already attached as a grouped icon: re-adding refreshes the grouped look.
            LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isMultiIcon-2");
            addMultIconViewToWindow();
            SmartMultWindowUtils.setFloatMessageShowing(true);
        } else {
            // Already attached as a single icon: the view is not re-added; only x and the
            // animation change.
            LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-NormalIcon");
            // Correct final restore position.
            layoutParams.x = getAdjustedPosition(layoutParams.x);
            layoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view_with_delay;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-"
                 + "mIsFlipSplitGuideFirst=" + flipGuideFirst
                 + " IS_MULTI_DISPLAY_PHONE=" + SmartMultWindowUtils.getMultiDisplayStateAfterInit());
        // The flip guide is shown once per device and the flag is persisted.
        if ((SmartMultWindowUtils.getMultiDisplayStateAfterInit()) && (flipGuideFirst)) {
            LogUtils.logInfo("FloatMessageWindowManager", "Flip GUIDE to show here.");
            // 添加flip guide相关的view
            flipGuideShowing = true;
            addFlipSplitGuideView();
            flipGuideFirst = false;
            prefs.edit().putBoolean("FLIP_SPLIT_GUIDE_FIRST", false).commit();
        } else {
            flipGuideShowing = false;
        }
    }

    /*
     * Method: addSingleIconViewToWindow
     * Desc: 添加单个应用气泡视图到界面
     */
    private void addSingleIconViewToWindow() {
        // Switches to the single-app look; an attached view is removed and re-added with the
        // delayed animation so the new size takes effect.
        LogUtils.logInfo("FloatMessageWindowManager", "addSingleIconViewToWindow-"
                + "mFloatMessageViewAdded=" + floatMessageViewAdded);
        avatarView.setVisibility(View.VISIBLE);
        appIconView.setVisibility(View.VISIBLE);
        multiIconView.setVisibility(View.GONE);
        floatMsgWidth = context.getResources().getDimensionPixelSize(
                com.vivo.smartmultiwindow.R.dimen.float_msg_bg_width);
        floatViewStartY = context.getResources().getDimensionPixelSize(com.vivo.smartmultiwindow.R.dimen.float_msg_bg_height);
        if (floatMessageViewAdded) {
            layoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view_with_delay;
            windowManager.removeView(floatMessageView);
            floatMessageViewAdded = false;
        } else {
            layoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view;
        }
        // Re-adding also resets the switching flag.
        windowManager.addView(floatMessageView, layoutParams);
        floatMessageViewAdded = true;
        iconSwitching = false;
    }

    /*
     * Method: addMultIconViewToWindow
     * Desc: 添加应用分组到界面
     */
    private void addMultIconViewToWindow() {
        LogUtils.logInfo("FloatMessageWindowManager", "addMultIconViewToWindow-"
                + "mFloatMessageViewAdded=" + floatMessageViewAdded);
        changeToMultIconWindow();
    }

    /*
     * Method: changeToMultIconWindow
     * Desc: 将气泡调整为多个一组的视图
     */
    private void changeToMultIconWindow() {
        // Switches to the grouped look: avatar, app icon and badge hidden, grouped size, then the
        // view is re-added.
        LogUtils.logInfo("FloatMessageWindowManager", "changeToMultIconWindow");
        avatarView.setVisibility(View.GONE);
        appIconView.setVisibility(View.GONE);
        multiIconView.setVisibility(View.VISIBLE);
        multiIconView.setBackground(context.getResources().getDrawable(
                com.vivo.smartmultiwindow.R.drawable.float_msg_icon));
        notiNumText.setVisibility(View.GONE);
        floatMsgWidth = context.getResources().getDimensionPixelSize(com.vivo.smartmultiwindow.R.dimen.float_msg_mult_icon_width);
        floatViewStartY = context.getResources().getDimensionPixelSize(com.vivo.smartmultiwindow.R.dimen.float_msg_mult_icon_height);
        // Re-adding uses the delayed animation when the view was already attached.
        if (floatMessageViewAdded) {
            layoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view_with_delay;
            windowManager.removeView(floatMessageView);
            floatMessageViewAdded = false;
        } else {
            layoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view;
        }

        // Correct final restore position.
        layoutParams.x = getAdjustedPosition(layoutParams.x);
        windowManager.addView(floatMessageView, layoutParams);
        floatMessageViewAdded = true;

        // Re-adding breaks an ongoing drag, so the touch state and delete zone are cleared.
        if (floatMessageView.isTouchDown()) {
            floatMessageView.setTouchDownStatus(false);
            removeBgLayout();
        }

        dismiss();
    }

    /*
     * Method: removeFloatMessageViewFromWindowReally
     * Desc: 从界面中删除floatMsg View
     */
    private void removeFloatMessageViewFromWindowReally() {
        // Detaches the icon and resets drag state, the single-app name and the global showing
        // flag; a no-op when nothing is attached.
        if ((windowManager != null) && (floatMessageViewAdded)) {
            LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageWindowManager-"
                    + "removeFloatMessageViewFromWindowReally.");
            floatMessageView.setVisibility(View.GONE);
            floatMessageView.resetMoving();
            windowManager.removeView(floatMessageView);
            floatMessageViewAdded = false;
            curShowMessagePkgName = "";
            iconSwitching = false;
            SmartMultWindowUtils.setFloatMessageShowing(false);
        }
    }

    /*
     * Method: releaseFloatMessageView
     * Desc: 释放float消息资源
     */
    private void releaseFloatMessageView() {
        // The window is detached before the view releases its resources.
        LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageWindowManager-releaseFloatMessageView.");
        removeFloatMessageViewFromWindowReally();
        floatMessageView.releaseRes();
    }

    /*
     * Method: removeBgLayout
     * Desc: 从界面中删除背景
     */
    private void removeBgLayout() {
        // Detaches the delete zone only when attached.
        if ((windowManager != null) && (bgLayoutAdded)) {
            bgLayout.setVisibility(View.GONE);
            windowManager.removeView(bgLayout);
            bgLayoutAdded = false;
        }
    }

    private void clearBgLayout() {
        removeBgLayout();
    }

    /*
     * Method: setFloatMessageHide
     * Desc: 隐藏消息气泡
     */
    public void setFloatMessageHide() {
        // Full hide: windows removed, queue emptied, return and click flags reset, badge mode
        // zeroed, positions saved, popup closed and the flipped state cleared.
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMessageHide");
        removeFloatMessageViewFromWindowReally();
        removeBgLayout();

        clearTempleMsg();
        isFromMsgListBack = false;
        isFloatViewShowing = false;
        displayMode = 0;
        refreshView();
        saveSplitModePosition();
        dismissPopupPanel();
        FreeFormController.getInstance(context).setFlipped(false);
    }

    /*
     * Method: clearTempleMsg()
     * Desc: 清空待显示的消息列表
     */
    private void clearTempleMsg() {
        // Queue and membership map are always emptied together.
        if (tempMsgPkgList != null) {
            tempMsgPkgList.clear();
            LogUtils.logInfo("FloatMessageWindowManager", "clearTempleMsg-mTempleMsgPkgList=" + tempMsgPkgList);
        }
        if (iconIndexMap != null) {
            iconIndexMap.clear();
        }
    }

    /**
     * 各个容器初始化
     */
    private void initAllContainer() {
        // Replaces each container with a fresh one.
        if (abandonAppMap == null) {
            abandonAppMap = new HashMap<>();
        } else {
            abandonAppMap.clear();
            abandonAppMap = null;
            abandonAppMap = new HashMap<>();
        }

        if (resolveInfoMap == null) {
            resolveInfoMap = new HashMap<>();
        } else {
            resolveInfoMap.clear();
            resolveInfoMap = null;
            resolveInfoMap = new HashMap<>();
        }

        if (tempMsgPkgList == null) {
            tempMsgPkgList = new ArrayList<>();
            LogUtils.logInfo("FloatMessageWindowManager", "initAllContainer--"
                    + "mTempleMsgPkgList=" + tempMsgPkgList);
        } else {
            tempMsgPkgList.clear();
            tempMsgPkgList = null;
            tempMsgPkgList = new ArrayList<>();
        }

        if (itemInfoMap == null) {
            itemInfoMap = new HashMap<>();
            LogUtils.logInfo("FloatMessageWindowManager", "initAllContainer--"
                    + "mItemInfoListMap=" + itemInfoMap);
        } else {
            itemInfoMap.clear();
            itemInfoMap = null;
            itemInfoMap = new HashMap<>();
        }

        if (iconIndexMap == null) {
            iconIndexMap = new HashMap<>();
        } else {
            iconIndexMap.clear();
            iconIndexMap = null;
            iconIndexMap = new HashMap<>();
        }

        if (extraMap == null) {
            extraMap = new HashMap();
        } else {
            extraMap.clear();
            extraMap = null;
            extraMap = new HashMap();
        }
    }

    private void clearAllContainers() {
        // Empties shared state on release; blackList, hiddenList and cachedPkgList are nulled as
        // well, and initWhiteList recreates them.
        if (abandonAppMap != null) {
            abandonAppMap.clear();
        }

        LogUtils.logInfo("FloatMessageWindowManager","clearAllContainer--mTempleMsgPkgList=" + tempMsgPkgList);
        if (tempMsgPkgList != null) {
            tempMsgPkgList.clear();
        }

        if (iconIndexMap != null) {
            iconIndexMap.clear();
        }

        if (extraMap != null) {
            extraMap.clear();
        }

        if (itemInfoMap != null) {
            itemInfoMap.clear();
        }

        if (resolveInfoList != null) {
            resolveInfoList.clear();
        }

        if (resolveInfoMap != null) {
            resolveInfoMap.clear();
        }
        if (blackList != null) {
            blackList.clear();
            blackList = null;
        }
        if (hiddenList != null) {
            hiddenList.clear();
            hiddenList = null;
        }
        if (cachedPkgList != null) {
            cachedPkgList.clear();
            cachedPkgList = null;
        }
    }

    private void addRootView() {
        // Adds the delete zone window once, with extra system UI visibility bits ORed into the
        // layout's current ones.
        if (this.windowManager != null && !bgLayoutAdded) {
            int i = bgLayout.getSystemUiVisibility() | (0x6 | 0x400);
            bgLayout.setSystemUiVisibility(i);
            this.windowManager.addView(bgLayout, this.deleteLayoutParams);
            this.bgLayout.setVisibility(View.VISIBLE);
            bgLayoutAdded = true;
        }
    }

    private void updateScreenSize() {
        // Reads the real display size and orders it to the rotation the divider reports. Example:
        // 1080x2400 reported while landscape becomes 2400x1080.
        if (this.displayMetrics == null) {
            this.displayMetrics = new DisplayMetrics();
        }
        if(this.windowManager != null) {
            this.windowManager.getDefaultDisplay().getRealMetrics(this.displayMetrics);
            this.screenWidth = this.displayMetrics.widthPixels;
            this.screenHeight = this.displayMetrics.heightPixels;
            if (isPortraitMode()) {
                int i = this.screenWidth;
                int j = this.screenHeight;
                if (i > j) {
                    this.screenWidth = j;
                    this.screenHeight = i;
                }
            } else {
                int i = this.screenWidth;
                int j = this.screenHeight;
                if (i < j) {
                    this.screenWidth = j;
                    this.screenHeight = i;
                }
            }
        }
        // iconPadding ends up as the larger dimension whether or not a WindowManager was
        // available.
        int i = this.screenWidth;
        int j = this.screenHeight;
        if (i > j)
            j = i;
        this.iconPadding = j;
    }

    private void updateScale() {
        // Records the position as screen fractions. Example: x 840 on a 1080-wide screen gives
        // 0.777.
        this.xScale = (float) this.layoutParams.x / this.screenWidth;
        this.yScale = (float) this.layoutParams.y / this.screenHeight;
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mLayoutParams.x=" + this.layoutParams.x);
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mScreenW=" + this.screenWidth);
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mXscale=" + this.xScale);
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mYscale=" + this.yScale);
    }

    private void updateMessageList() {
            // Merges the queue into the list and redraws it; a missing list only logs.
            FloatWindowBigView messageListView = MyWindowManager.getMessageListView();
            if (messageListView != null) {
                setMsgList(messageListView.getOnApps(), messageListView.getOnAppsMap());
                messageListView.refreshAdapter();
                return;
            }
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-updateMessageList-messageListView is NULL, RUTURN!!!");

    }

    private boolean isPortraitMode() {
            // Rotations 0 and 2 count as portrait.
            int i = StackDividerProvider.getInstance().getRotation2();
            return (i == 0 || i == 2);
    }

    private int getAdjustedPosition(int paramInt) {
        // In rotation 3 with gestures not off and the nav bar not on the right, the nav bar height
        // is subtracted. Example: 1500 minus a 130 px bar gives 1370. Restricted builds skip this.
        int rotation = StackDividerProvider.getInstance().getRotation2();
        if (!AppConfig.isRestricted() && 3 == rotation && !this.recentsTaskManager.isNavigationGestureOff() && !this.recentsTaskManager.isNavBarPositionRight(this.context))
            paramInt -= SmartMultWindowUtils.get_navigation_bar_height(this.context);
        return paramInt;
    }

    private void setFloatMsgViewParams() {
            LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgViewParam");
            // Resets the icon window flags to their normal value 296; setFullScreenMode can switch
            // them to 808.
            if (layoutParams != null && this.context != null) {
                layoutParams.flags = 296;
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-setFloatMsgViewParam-mLayoutParams = " + this.layoutParams + ", mContext = " + this.context);
            }
    }

    private void updateFloatMsgViewFlags() {
            // Applies the normal flags to an attached icon window.
            LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgViewFlagInternal-mFloatMessageViewAdded = " + this.floatMessageViewAdded);
            if (this.windowManager != null && this.floatMessageView != null && this.layoutParams != null) {
                if (this.floatMessageViewAdded) {
                    setFloatMsgViewParams();
                    this.windowManager.updateViewLayout(this.floatMessageView, this.layoutParams);
                }
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-setFloatMsgViewParam-mWindowManager = " + this.windowManager + ", mFloatMessageView = " + this.floatMessageView + ", mLayoutParams = " + this.layoutParams);
            }
    }

    private void initItemInfoListMap() {
            // Makes sure every message app has items for both instances, so badge counts can be
            // stored before any notification arrives; every count starts at 0.
            LogUtils.logInfo("FloatMessageWindowManager", "initMItemInfoListMap.");
            if (this.messageAppList != null && this.itemInfoMap != null) {
                for (String pkg : this.messageAppList) {
                    String key = pkg + ":0";
                    AppInfoItem info = this.itemInfoMap.get(key);
                    if (info == null) {
                        info = new AppInfoItem(this.resolveInfoMap.get(pkg), 1);
                        info.unreadCount = 0;
                        key = pkg + ":" + info.unreadCount;
                        this.itemInfoMap.put(key, info);

                    }
                    info.notificationNum = 0;

                    key = pkg + ":1";
                    info = this.itemInfoMap.get(key);
                    if (info == null) {
                        info = new AppInfoItem(this.resolveInfoMap.get(pkg), 1);
                        info.unreadCount = 1;
                        key = pkg + ":" + info.unreadCount;
                        this.itemInfoMap.put(key, info);
                    }
                    info.notificationNum = 0;
                }
                LogUtils.logInfo("FloatMessageWindowManager", "initMItemInfoListMap-mItemInfoListMap.size() = " + this.itemInfoMap.size());
                LogUtils.logInfo("FloatMessageWindowManager", "initMItemInfoListMap-mItemInfoListMap = " + this.itemInfoMap.toString());
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-initMItemInfoListMap-mMessageList = " + this.messageAppList + ", mItemInfoListMap = " + this.itemInfoMap);
            }
    }

    private void initSwitchSetting() {
        // A missing or unreadable setting leaves the switch "on".
        try {
            this.smartMultiWindowSwitch = Settings.System.getString(context.getContentResolver(), "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception e) {
            LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException-hasInitSwitchSetting-e = " + e);
        }

        if (this.smartMultiWindowSwitch == null)
            this.smartMultiWindowSwitch = "on";
    }

    private void registerProcessObserver() {
        // Registers the process observer; a RemoteException only logs.
        if (this.activityManager == null)
            this.activityManager = ActivityManager.getService();
        try {
            if (this.activityManager != null
                    && processObserver != null)
                this.activityManager.registerProcessObserver(this.processObserver);
            return;
        } catch (RemoteException remoteException) {
            LogUtils.logError("FloatMessageWindowManager", "registerProcessObserver : " + remoteException);
            return;
        }
    }

    private void unregisterProcessObserver() {
        try {
            if (this.activityManager != null
                    && this.processObserver != null)
                this.activityManager.unregisterProcessObserver(this.processObserver);
            // The service reference is dropped even when unregistering throws nothing, so the next
            // register fetches it again.
            this.activityManager = null;
            return;
        } catch (RemoteException remoteException) {
            LogUtils.logError("FloatMessageWindowManager", "unregisterProcessObserver : " + remoteException);
            return;
        }
    }

    private Drawable getMirrorDrawable(String paramString, List<ResolveInfo> paramList) {
        // Clone icon: the loader's shortcut icon first, else the plain icon with the clone badge
        // drawn over it, else the package manager's icon.
        LogUtils.logDebug("FloatMessageWindowManager", "getMirrorDrawableByPkgName-packageName=" + paramString);
        Drawable drawable = null;
        if (paramString != null)
            for (ResolveInfo resolveInfo : paramList) {
                if (paramString.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                    if (this.iconLoader != null) {
                        Bitmap bitmap = this.iconLoader.getShortcutIcon(resolveInfo);
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(this.context.getResources(), bitmap);
                        } else {
                            bitmap = this.iconLoader.getIconBitmap(resolveInfo, false);
                            if (bitmap != null) {
                                Bitmap bitmap1 = addCloneFlag(bitmap, this.context);
                                drawable = new BitmapDrawable(this.context.getResources(), bitmap1);
                            }
                        }
                    }

                    if (drawable == null && this.packageManager != null)
                        drawable = resolveInfo.loadIcon(this.packageManager);
                    return drawable;
                }
            }
        return drawable;
    }

    private void clearPkgList(ArrayList<String> paramArrayList) {
        // Intentionally does nothing.
    }

    private void getMessageListInfo(List<AppInfoItem> paramList, HashMap<String, Integer> paramHashMap) {

        // Copies list counts onto the items and stores the items back in itemInfoMap under
        // "package:instance".
        if (MyWindowManager.getMessageListView().getOnApps() == null) {
            return;
        }

        synchronized (MyWindowManager.getMessageListView().getOnApps()) {

            int j = paramList.size();
            // Iterates from the end under the list's lock, shared with the merge code.
            for (int i = j - 1; i >= 0; i--) {
                AppInfoItem appInfoItem = paramList.get(i);
                String packageName = appInfoItem.resolveInfo.activityInfo.packageName;
                int instanceId = appInfoItem.unreadCount;
                AbandonAppInfo abandonAppInfo = new AbandonAppInfo();
                abandonAppInfo.packageName = packageName;
                abandonAppInfo.instanceId = instanceId;
                // Items are keyed by "<package>:<instance>".
                String key = packageName + ":" + instanceId;
                if (paramHashMap != null) {
                    Integer tempNum = paramHashMap.get(key);
                    if (tempNum != null) {
                        // Only items whose key is in the count map get a new notificationNum.
                        appInfoItem.notificationNum = tempNum.intValue();
                    }
                    LogUtils.logInfo("FloatMessageWindowManager","getMessageListInfo-msgNum=" + paramHashMap.get(key));
                }

                this.itemInfoMap.put(key,appInfoItem);
            }

        }
    }


    private boolean canShowNotification(MessageEntry paramAppinfo) {
        // Returns true when the icon should not be shown: entry or package missing, or in freeform
        // mode the app already visible.
        LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgViewChecked.");
        if (paramAppinfo == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-updateFloatMsgViewChecked-mAppinfo is null, return.");
            return true;
        }

        if (paramAppinfo.notiKey == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-updateFloatMsgViewChecked-mAppinfo.mPackageName is null, return.");
            return true;
        }

        String str = paramAppinfo.notiKey + ":" + paramAppinfo.notiCount;
        boolean multiWindowMode = SmartMultWindowUtils.getFreeformEnabledFlag();
        if (multiWindowMode) {
            LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgViewChecked-Multi-Window mode.");
            if (isAppInFront(paramAppinfo.notiKey, paramAppinfo.notiCount)) {
                LogUtils.logInfo("FloatMessageWindowManager", "isAppInfront, return.");
                return true;
            }
        }
        return false;
    }

    private boolean isAppOpenMultiWindow(String paramString) {
            // Reads the enable column of the provider rows for this package; the last row wins,
            // and a missing row or query failure means disabled.
            LogUtils.logDebug("FloatMessageWindowManager", "isAppOpenMultiWindow pkgName =" + paramString);
            String str = "pkg = ?";
            String[] arrayOfString = { paramString };
            Cursor cursor = this.contentResolver.query(AppContract.AppsConfigContract.getAppsConfigUri(), null, str, arrayOfString, null);
            LogUtils.logVerbose("FloatMessageWindowManager", "cursor--xx=" + cursor);
            int i = 0;
            try {
                while (cursor != null && cursor.moveToNext()) {
                    i = cursor.getInt(cursor.getColumnIndex("enable"));
                }
            } catch (Exception e) {
                LogUtils.logError("FloatMessageWindowManager", "isAppOpenMultiWindow-e=" + e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            LogUtils.logInfo("FloatMessageWindowManager", "enable=" + i);
            return (i == 1);
    }

    private int getSavedPosition(int paramInt) {
            // 0 reads the X offset, 1 the Y offset; any other argument or missing value gives -2.
            int j = -2;
            if (paramInt == 0) {
                j = this.prefs.getInt(SPLIT_MODE_POSITION_X_KEY, -2);
            } else if (paramInt == 1) {
                j = this.prefs.getInt(SPLIT_MODE_POSITION_Y_KEY, -2);
            }
            return j;
    }

    public static boolean isPortrait(Context context) {
        // A null context counts as portrait; otherwise rotations 0 and 2 are portrait.
        if (context == null) {
            return true;
        }
        int rotation = StackDividerProvider.getInstance().getRotation2();
        return rotation == 0 || rotation == 2;
    }

    private void clearPackage(String paramString) {
        // Applies a badge count from the item to the open message list and to a matching
        // single-app icon.
        MessageEntry mMessageEntry = SmartMultWindowUtils.splitPkgNameAndInstanceId(paramString);
        if (paramString == null || mMessageEntry == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-setFloatMsgNotificationNumChecked-pkgAndInstance is NULL, RETURN, pkgAndInstance = " + paramString + ", notiNumAppInfo = " + mMessageEntry);
            return;
        }

        String packageName = mMessageEntry.notiKey;
        int instanceID = mMessageEntry.notiCount;

        AppInfoItem item = itemInfoMap.get(paramString);
        if (item == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-setFloatMsgNotificationNumChecked-item is NULL, RETURN.");
            return;
        }

        // A negative count is rejected along with missing parts.
        int notificationNum = item.notificationNum;

        if (packageName == null || notificationNum < 0 || notiNumText == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-setFloatMsgNotificationNumChecked-packageName = " + packageName + ", notificationNum = " + notificationNum + ", mFloatMessageNotiNum = " + notiNumText);
            return;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgNotificationNumChecked - packageName = " + packageName + ", notificationNum = " + notificationNum + ", instanceID = " + instanceID);

        // The list map is updated only for keys it already holds.
        if (MyWindowManager.isBigWindowVisible() && MyWindowManager.getMessageListView().getOnAppsMap() != null) {
            HashMap<String,Integer> mMessageListNotiNumMap = MyWindowManager.getMessageListView().getOnAppsMap();
            Integer notiNum = mMessageListNotiNumMap.get(paramString);
            if (notiNum != null)
                mMessageListNotiNumMap.put(paramString, notificationNum);
            MyWindowManager.getMessageListView().refreshAdapter();
        }
        // The badge changes only when the icon shows exactly this package and instance.
        if (floatMessageViewAdded && !floatMessageView.getIsMultiIcon()) {
            LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgNotificationNumChecked-mFloatMessageViewAdded.");
            notiNumText.setVisibility(View.VISIBLE);
            String currentPackageName = floatMessageView.getPackageName();
            if (currentPackageName.equalsIgnoreCase(packageName) && floatMessageView.getMirrorType() == instanceID)
                setFloatMsgNotificationNum(notificationNum);
        }
    }

    /**
     * The badge shows the count for a positive count on a single-icon view and is hidden for 0 or
     * less.
     */
    private void setFloatMsgNotificationNum(int paramInt) {
        LogUtils.logInfo("FloatMessageWindowManager", "draw setFloatMsgNotificationNum--notificationNum=" + paramInt);
        if (this.notiNumText == null) {
            LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException-setFloatMsgNotificationNum-mFloatMessageNotiNum is null , return.");
            return;
        }

        if (paramInt > 0 && !floatMessageView.getIsMultiIcon()) {
            this.notiNumText.setText(String.valueOf(paramInt));
            this.notiNumText.setVisibility(View.VISIBLE);
        } else {
            this.notiNumText.setVisibility(View.GONE);
        }
    }

    private void initWhiteList(Context param1Context) {
        // Rebuilds the four lists from the config provider, sorted by package.
        LogUtils.logInfo("FloatMessageWindowManager", "initWhiteList");

        if (this.messageAppList == null) {
            this.messageAppList = new ArrayList();
        } else {
            this.messageAppList.clear();
        }
        if (this.blackList == null) {
            this.blackList = new ArrayList();
        } else {
            this.blackList.clear();
        }
        if (this.hiddenList == null) {
            this.hiddenList = new ArrayList();
        } else {
            this.hiddenList.clear();
        }

        if (this.activityFullScreenNotFloatList == null) {
            this.activityFullScreenNotFloatList = new ArrayList();
        } else {
            this.activityFullScreenNotFloatList.clear();
        }

        // Without a context or resolver the lists stay empty.
        if (param1Context == null)
            return;

        ContentResolver contentResolver = param1Context.getContentResolver();
        if (contentResolver == null)
            return;

        Cursor cursor = contentResolver.query(AppContract.AppsConfigContract.getAppsConfigUri(), null, null, null, "pkg ASC ");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mSoftScannUI = cursor.getString(cursor.getColumnIndexOrThrow("scanner_app_ui"));

                    String mPkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                    int mEnable = cursor.getInt(cursor.getColumnIndex("enable"));
                    int mType = cursor.getInt(cursor.getColumnIndex("type"));
                    int mSoftType = cursor.getInt(cursor.getColumnIndexOrThrow("soft_type"));
                    // Only enabled rows count; type 1 goes to the message list, type 0 to the
                    // black or hidden list by soft_type.
                    if (mPkg != null && mEnable == 1) {
                        ArrayList<String> tempList;
                        if (mType == 1) {
                            tempList = this.messageAppList;
                            tempList.add(mPkg);
                        }else if (mType == 0) {
                            if (mSoftType != 1) {
                                tempList = this.blackList;
                            } else {
                                tempList = this.hiddenList;
                            }
                            tempList.add(mPkg);
                        }
                        // Scanner activity names can be "#"-joined; each is added as its own
                        // entry.
                        if (mSoftScannUI != null && mSoftScannUI.length() > 0) {
                            if (mSoftScannUI.contains("#")) {
                                String[] mSoftScannUIString = mSoftScannUI.split("#");
                                if (mSoftScannUIString != null && mSoftScannUIString.length > 0) {
                                    for (int i = 0; i < mSoftScannUIString.length; i++) {
                                        this.activityFullScreenNotFloatList.add(mSoftScannUIString[i]);
                                    }
                                }
                            } else {
                                this.activityFullScreenNotFloatList.add(mSoftScannUI);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // A missing column aborts the whole read; rows read so far stay.
                LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException-initWhiteList-e = " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

    }

    private void saveEmergencyEvent(boolean paramBoolean) {
        // Persists the abandon list. With true the keys are joined by "#", e.g. {a:0, b:1} gives
        // "a:0#b:1" in map order; with false an empty string is written, so nothing is restored
        // next time.
        Context deviceSharedPreferences = this.context.createDeviceProtectedStorageContext();
        SharedPreferences.Editor editor = deviceSharedPreferences.getSharedPreferences("floatMessageShareData", STATE_NONE).edit();
        String temp = "";
        if (paramBoolean) {
            for (Map.Entry<String, Integer> entry: this.abandonAppMap.entrySet()) {
                String pkg = entry.getKey();
                LogUtils.logDebug("FloatMessageWindowManager", "saveEmergencyEvent-pkg=" + pkg);
                if (!temp.isEmpty())
                    temp = temp + "#";
                temp = temp + pkg;
            }
            LogUtils.logDebug("FloatMessageWindowManager", "saveEmergencyEvent-abandonPkgStr=" + temp);
        }

        editor.putString(ABANDON_PKG_NAME_KEY, temp);
        editor.apply();
    }

    private boolean isExcludedPackage(String paramString) {
        return excludedPackages.contains(paramString);
    }

    private boolean removeTempMsgPkg(String paramString,int paramInt) {
        // Removes the first case-insensitive match and returns at once, so the loop never
        // continues after changing the list.
        if (this.tempMsgPkgList != null) {
            for (AbandonAppInfo abandonAppInfo : this.tempMsgPkgList) {
                if (abandonAppInfo.packageName.equalsIgnoreCase(paramString) && abandonAppInfo.instanceId == paramInt) {
                    this.tempMsgPkgList.remove(abandonAppInfo);
                    return true;
                }
            }
        }
        return false;
    }

    private void addTemplateMessage(String str, int uid) {
        // Queues an app. New key: appended and recorded. Known key not last: moved to the end.
        // Already last: unchanged. Example: [A, B] plus A gives [B, A].
        if (str == null || str.equals("")) {
            return;
        }
        if (this.iconIndexMap == null) {
            LogUtils.logError("FloatMessageWindowManager", "addTempleMsg-mTempleMsgPkgListMap is null ,RETURN.");
            return;
        }
        if (this.tempMsgPkgList == null) {
            LogUtils.logWarn("FloatMessageWindowManager", "addTempleMsg-mTempleMsgPkgList is null , init it.");
            this.tempMsgPkgList = new ArrayList<>();
        }
        String packageIdentifier = str + ":" + uid;
        // iconIndexMap answers membership, so tempMsgPkgList is not scanned for new keys.
        Object iconIndexMapValue = this.iconIndexMap.get(packageIdentifier);
        if (iconIndexMapValue == null) {
            AbandonAppInfo abandonAppInfo = new AbandonAppInfo();
            abandonAppInfo.packageName = str;
            abandonAppInfo.instanceId = uid;
            this.tempMsgPkgList.add(abandonAppInfo);
            this.iconIndexMap.put(packageIdentifier, 1);
            return;
        }
        int lastIndex = this.tempMsgPkgList.size() - 1;
        AbandonAppInfo lastAppInfo = this.tempMsgPkgList.get(lastIndex);
        boolean isLast = lastAppInfo.packageName.equalsIgnoreCase(str) && lastAppInfo.instanceId == uid;
        if (!isLast) {
            removeTempMsgPkg(str, uid);
            AbandonAppInfo abandonAppInfo2 = new AbandonAppInfo();
            abandonAppInfo2.packageName = str;
            abandonAppInfo2.instanceId = uid;
            this.tempMsgPkgList.add(abandonAppInfo2);
        }
        LogUtils.logInfo("FloatMessageWindowManager", "addTempleMsg-isAtLast = " + isLast);
    }

    private int isCurrentUserId(int userId) {
        // Converts a user id to an instance number: 1 for the clone user, 0 otherwise.
        return userId == this.currentUserId ? 1 : 0;
    }

    public static WindowManager.LayoutParams createLayoutParams() {
        // Delete zone window: not focusable, laid out in screen, wrap content and anchored
        // top-left so x and y are absolute.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.layoutInDisplayCutoutMode = 1;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = -2;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        return params;
    }

    private boolean isAppInFront(String str, int mirrorType) {
        // True when the package and instance are visible in a task on the current display, so the
        // icon would be redundant.
        if (this.recentsTaskManager == null) {
            this.recentsTaskManager = SystemServicesProxy.getInstance(this.context);
        }
        List<ActivityTaskManager.RootTaskInfo> allRootTaskInfos = this.recentsTaskManager.getAllRootTaskInfos();
        if (allRootTaskInfos != null) {
            if (allRootTaskInfos.size() != 0) {
                FreeFormController controller = FreeFormController.getInstance(this.context);
                int topMirrorType = 0;
                int botMirrorType = 0;
                // A remembered user id of 999 is treated as instance 1 for the password activity
                // check.
                if (VisibleTaskMonitor.recentTopUserId == 999) {
                    topMirrorType = 1;
                }
                if (VisibleTaskMonitor.recentBotUserId == 999) {
                    botMirrorType = 1;
                }
                ActivityTaskManager.RootTaskInfo splitRootTaskInfo = SystemServicesProxy.getInstance(this.context).getSplitRootTaskInfo();
                // First pass: a visible password or verifier activity hides the real app, so the
                // package remembered for that pane is compared instead.
                for (ActivityTaskManager.RootTaskInfo taskInfo : allRootTaskInfos) {
                    if (taskInfo != null && taskInfo.topActivity != null && taskInfo.visible && SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(taskInfo.topActivity.flattenToShortString())) {
                        if (splitRootTaskInfo != null && taskInfo.taskId == splitRootTaskInfo.taskId) {
                            if (str.equals(VisibleTaskMonitor.recentTopPackageName) && mirrorType == topMirrorType) {
                                LogUtils.logInfo("FloatMessageWindowManager", str + " is running under PasswordActivity in dock task");
                                return true;
                            }
                        } else if (str.equals(VisibleTaskMonitor.recentBotPackageName) && mirrorType == botMirrorType) {
                            LogUtils.logInfo("FloatMessageWindowManager", str + " is running under PasswordActivity in secondary task");
                            return true;
                        }
                    }
                }
                // Second pass: each visible task on the current display is compared by its top
                // package, and by user when a clone user exists.
                for (ActivityTaskManager.RootTaskInfo taskInfo2 : allRootTaskInfos) {
                    boolean hidden = !taskInfo2.visible;
                    if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && controller != null && controller.getCurrentDisplayId() != taskInfo2.displayId) {
                        hidden = true;
                    }
                    if (!hidden) {
                        if (!SmartMultWindowUtils.isDoubleAppUserExist(this.context)) {
                            // A task without a top activity ends the search and the method returns
                            // false.
                            if (taskInfo2 == null || taskInfo2.topActivity == null) {
                                break;
                            }
                            String topActivityName = taskInfo2.topActivity.getClassName();
                            String topPackageName = taskInfo2.topActivity.getPackageName();
                            if (AppConfig.debug) {
                                LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront-topActivityName = " + topActivityName + ", topPackageName = " + topPackageName);
                            }
                            // When the forced-resizable notice is on top, the second child task's
                            // package is used instead.
                            if ("com.android.systemui.stackdivider.ForcedResizableInfoActivity".equals(topActivityName)) {
                                if (taskInfo2.childTaskNames.length > 1) {
                                    String secondActivityName = taskInfo2.childTaskNames[1];
                                    topPackageName = secondActivityName.split("/")[0];
                                    LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront- get the second package name : secActivityName = " + secondActivityName + ", topPackageName = " + topPackageName);
                                } else {
                                    LogUtils.logDebug("FloatMessageWindowManager", "VivoMultiWindowAppException-isAppInfront-There is only one task at task which showing ForcedResizableInfoActivity.");
                                }
                            }
                            if (str.equals(topPackageName)) {
                                return true;
                            }
                        } else {
                            // Instance 0 expects user 0 and instance 1 the clone user; the task's
                            // user is the last child's, or the second to last under the
                            // forced-resizable notice.
                            int expectedUserId = -10000;
                            if (mirrorType == 0) {
                                expectedUserId = 0;
                            } else if (1 == mirrorType) {
                                expectedUserId = SmartMultWindowUtils.getDoubleAppUserId(this.context);
                            }
                            if (taskInfo2 == null || taskInfo2.topActivity == null) {
                                break;
                            }
                            String topActivityName2 = taskInfo2.topActivity.getClassName();
                            String topPackageName2 = taskInfo2.topActivity.getPackageName();
                            if (AppConfig.debug) {
                                LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront-doubleInstances-topActivityName = " + topActivityName2 + ", topPackageName = " + topPackageName2);
                            }
                            int taskUserId = taskInfo2.childTaskUserIds[taskInfo2.childTaskUserIds.length - 1];
                            if ("com.android.systemui.stackdivider.ForcedResizableInfoActivity".equals(topActivityName2)) {
                                if (taskInfo2.childTaskNames.length > 1) {
                                    String secondActivityName2 = taskInfo2.childTaskNames[1];
                                    topPackageName2 = secondActivityName2.split("/")[0];
                                    LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront-doubleInstances- get the second package name : secActivityName = " + secondActivityName2 + ", topPackageName = " + topPackageName2);
                                } else {
                                    LogUtils.logDebug("FloatMessageWindowManager", "VivoMultiWindowAppException-isAppInfront-doubleInstances-There is only one task at task which showing ForcedResizableInfoActivity.");
                                }
                                if (taskInfo2.childTaskUserIds.length >= 2) {
                                    taskUserId = taskInfo2.childTaskUserIds[taskInfo2.childTaskUserIds.length - 2];
                                } else {
                                    LogUtils.logDebug("FloatMessageWindowManager", "VivoMultiWindowAppException-isAppInfront-doubleInstances-There is less than 2 childTaskUserIds at task which showing ForcedResizableInfoActivity.");
                                }
                            }
                            if (str.equals(topPackageName2) && expectedUserId == taskUserId) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
        LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException - isAppInfront - list -> " + (allRootTaskInfos == null ? "null" : Integer.valueOf(allRootTaskInfos.size())));
        return false;
    }

    private int getDisplayIndex(int mirrorType) {
        // Instance 0 maps to user 0; anything else to the clone user id.
        if (mirrorType == 0) {
            return 0;
        }
        return this.currentUserId;
    }

    public void removeFloatMessageViewIfNeeded() {
        // Removes the icon only when attached and at least a quarter of its width lies outside the
        // usable screen.
        LogUtils.logInfo("FloatMessageWindowManager", "removeFloatMessageViewIfNeeded mFloatMessageViewAdded = " + this.floatMessageViewAdded + ", isFloatIconOutsideOfTheScreen() = " + isFloatIconOutsideOfScreen());
        if (!this.floatMessageViewAdded || !isFloatIconOutsideOfScreen()) {
            return;
        }
        this.handler.removeMessages(16);
        removeFloatMessageViewFromWindowReally();
    }

    public void showDeleteZone() {
        // Normal delete zone background while dragging.
        this.deleteZoneFrame.setBackgroundResource(R.drawable.ic_new_deletezone_rectangle);
    }

    public void highlightDeleteZone() {
        // Highlighted background while the icon is over the zone.
        this.deleteZoneFrame.setBackgroundResource(R.drawable.ic_new_deletezone_rectangle_in_zone);
    }

    public void saveWindowPosition() {
        // Outside freeform mode the position is saved and the icon dismissed through
        // hideFloatView, which marks every queued app as abandoned; in freeform mode only the
        // split offset is stored.
        boolean enabledFlag = SmartMultWindowUtils.getFreeformEnabledFlag();
        LogUtils.logInfo("FloatMessageWindowManager", "saveParametersForWaterSlide end, isSplit = " + enabledFlag);
        if (!enabledFlag) {
            this.defaultPos.x = this.layoutParams.x;
            this.defaultPos.y = this.layoutParams.y;
            LogUtils.logInfo("FloatMessageWindowManager", "saveParametersForWaterSlide--NO-SPLIT--X=" + this.defaultPos.x + ", Y=" + this.defaultPos.y);
            // A drop in the delete zone keeps the previous fraction.
            if (!isWithinDeleteZone(this.layoutParams.x, this.layoutParams.y)) {
                updateScale();
            }
            hideFloatView();
            return;
        }
        if (isPortrait(this.context)) {
            this.lastX = this.layoutParams.x;
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.lastX);
            return;
        }
        this.iconSize = this.layoutParams.y;
        LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.iconSize);
    }

    public ComponentName getComponentName(String str) {
        ComponentName componentName;
        ResolveInfo resolveInfo = null;
        // Resolves the launcher component of an installed package, the cached list first and a
        // fresh query second; null when not installed or without a launcher activity.
        if (SmartMultWindowUtils.isPackageInstalled(this.packageManager, str)) {
            Iterator<ResolveInfo> it = this.resolveInfoList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ResolveInfo rInfo = it.next();
                if (rInfo.activityInfo.packageName.equals(str)) {
                    resolveInfo = rInfo;
                    break;
                }
            }
            if (resolveInfo == null) {
                Intent intent = new Intent("android.intent.action.MAIN", null);
                intent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> activities = this.packageManager.queryIntentActivities(intent, 0);
                if (activities != null) {
                    Iterator<ResolveInfo> it2 = activities.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            ResolveInfo rInfo2 = it2.next();
                            if (rInfo2.activityInfo.packageName.equals(str)) {
                                resolveInfo = rInfo2;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            if (resolveInfo != null) {
                componentName = new ComponentName(str, resolveInfo.activityInfo != null ? resolveInfo.activityInfo.name : null);
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-getComponentName-resolveInfo is null , RETURN!");
                return null;
            }
        } else {
            componentName = null;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "getComponentName:" + componentName);
        return componentName;
    }

    public synchronized void initTask() {
        // Synchronized because it can run from the handler (message 153) or directly from
        // initAsync. Lists come first since buildLauncherAppMap filters by them, and
        // initItemInfoListMap needs resolveInfoMap.
        LogUtils.logInfo("FloatMessageWindowManager", "initTask init");
        initSwitchSetting();
        initWhiteList(this.context);
        clearPkgList(this.messageAppList);
        clearPkgList(this.blackList);
        clearPkgList(this.hiddenList);
        clearPkgList(this.activityFullScreenNotFloatList);
        buildLauncherAppMap();
        restoreFloatMessagePosition();
        initSplitModePosition();
        initItemInfoListMap();
        // Clone user presence and id are read after the maps are built.
        this.isDestroyed = SmartMultWindowUtils.isDoubleAppUserExist(this.context);
        this.currentUserId = SmartMultWindowUtils.getDoubleAppUserId(this.context);
        LogUtils.logInfo("FloatMessageWindowManager", "initTask end");
    }

    public void setFloatAlpha(float alpha) {
        // Alpha applies only while the icon is attached.
        FloatMessageView floatView = this.floatMessageView;
        if (floatView != null && this.floatMessageViewAdded) {
            floatView.setAlpha(alpha);
        }
    }

    public void setTouchOrigin(float rawX, float rawY) {
        // -1 marks a tap with no drop position.
        this.cachedX = rawX;
        this.cachedY = rawY;
    }

    public void startSplitAction(float x, float y, String packageName, int userId) {
        // Acts on a tap or drop of the icon.
        LogUtils.logDebug("FloatMessageWindowManager", "startSplitAction-(" + x + "," + y + ") package-" + packageName + " mirror-" + userId);
        // One app or none: the icon goes away and the app opens; several apps: the message list
        // opens instead.
        if (this.tempMsgPkgList == null || this.tempMsgPkgList.size() <= 1) {
            hideFloatView();
            String idf = packageName + ":" + userId;
            AppInfoItem item = this.itemInfoMap.get(idf);
            ComponentName component = getComponentName(packageName);
            // In flip mode or outside freeform mode the tap opens freeform when that style is set,
            // else a split from the top task.
            if ((SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) || !SmartMultWindowUtils.getFreeformEnabledFlag()) {
                LogUtils.logInfo("FloatMessageWindowManager", "onClick startAppAsSplit");
                LogUtils.logInfo("FloatMessageWindowManager", "startSplitAction--fullscreen--packageName=" + packageName);
                if (SmartMultWindowUtils.isFreeformMessageExpansionStyle(this.context)) {
                    if (item != null) {
                        startToFreeformMode(item.contentIntent, packageName, component, userId);
                    }
                } else {
                    dispatchCommand(packageName, userId, null);
                }
            } else {
                LogUtils.logInfo("FloatMessageWindowManager", "startSplitAction--splitmode + VIVO_APPLICATION_ACTIVITY_TYPE");
                // In freeform mode the drop position picks the pane.
                Bundle extra = new Bundle();
                extra.putFloat("positionX", x);
                extra.putFloat("positionY", y);
                dispatchCommand(packageName, userId, extra);
            }
            clearTempleMsg();
            return;
        }
        // While building the list, shows only merge into it.
        this.isInhibited = true;
        // Split mode is flagged for the list only outside flip mode and in freeform mode.
        if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit() || !MyWindowManager.isFlipMode()) {
            if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                MyWindowManager.setSplitMode(true);
            }
        }
        // On multi-display devices flip mode shows the list on the secondary display and leaves
        // forced show off otherwise.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            if (MyWindowManager.isFlipMode()) {
                MyWindowManager.setShowSecondary(true);
            } else {
                MyWindowManager.setShowSecondary(false);
                MyWindowManager.setForceShow(false);
            }
        }
        // The list is created, filled from the queue and redrawn before the queue is cleared.
        MyWindowManager.createBigWindow(this.context);
        setMsgList(MyWindowManager.getMessageListView().getOnApps(), MyWindowManager.getMessageListView().getOnAppsMap());
        MyWindowManager.getMessageListView().refreshAdapter();
        LogUtils.logInfo("FloatMessageWindowManager", "startSplitAction-TempleMsg--SIZE=" + this.tempMsgPkgList.size());
        this.isInhibited = false;
        clearTempleMsg();
    }

    public void sendMessage(int message) {
        // Posts an empty message; ignored before the handler exists.
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessage((int) message);
        }
    }

    public void setIconPosition(int x, int y) {
        // Sets the point hideFloatView moves the icon to.
        Point point = this.defaultPoint;
        if (point != null) {
            point.x = x;
            this.defaultPoint.y = y;
        }
    }

    public void sendMessageDelayed(int message, long delay) {
        // Delayed variant of sendMessage with the same null guard.
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed((int) message, delay);
        }
    }

    public void startToFreeformMode(PendingIntent pendingIntent, String packageName, ComponentName componentName, int type) {
        // Activity intents are sent through the controller; excluded packages and other intents
        // start the component in freeform. A null component ends the call.
        FreeFormController controller = FreeFormController.getInstance(this.context);
        LogUtils.logDebug("FloatMessageWindowManager", "startToFreeformMode:pendingIntent = " + pendingIntent + ", packageName = " + packageName + ", componentName = " + componentName + ", mirrorType = " + type);
        if (componentName == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-startToFreeformMode-componentName is null , RETURN!");
            return;
        }
        if (controller != null) {
            if (pendingIntent != null && !isExcludedPackage(packageName) && pendingIntent.isActivity()) {
                controller.startActivityFromPendingIntent(pendingIntent, packageName, type);
            } else {
                controller.startActivityInFreeForm(packageName, componentName, type);
            }
            StatsReporter.reportPackageEvent("6", packageName);
            return;
        }
        LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-startToFreeformMode-inputHook is null , RETURN!");
    }

    public void snapToEdge(SpringScroller springScroller) {
        // Springs the icon to the nearest side edge in split mode while keeping it centred on the
        // divider.
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        int halfWidth = viewWidth / 2;
        int centerX = this.layoutParams.x + halfWidth;
        int halfHeight = viewHeight / 2;
        int centerY = this.layoutParams.y + halfHeight;
        int dividerPosition = StackDividerProvider.getInstance().getCurrentPosition();
        springScroller.setEdgeInsets(getViewWidth(), getViewHeight());
        int width = this.screenWidth;
        int height = this.screenHeight;
        // swap width and height so the bounds follow the current mode
        if (isPortrait(this.context) ? width > height : width < height) {
            int temp = height;
            height = width;
            width = temp;
        }
        // Bounds are the full screen oriented to the current rotation.
        springScroller.setBounds(0.0f, 0.0f, (float) width, (float) height);
        // Portrait: edge code 0 when the centre is left of half the width, else 1; y is then
        // pinned to the divider.
        if (isPortrait(this.context)) {
            if (centerX < this.screenWidth / 2) {
                springScroller.startEdgeSpring((float) this.layoutParams.x, 0);
            } else {
                springScroller.startEdgeSpring((float) this.layoutParams.x, 1);
            }
            this.layoutParams.y = dividerPosition - halfHeight;
        } else {
            // Landscape: edge code 2 or 3 by the vertical half; x is pinned to the divider.
            if (centerY < this.screenHeight / 2) {
                springScroller.startEdgeSpring((float) this.layoutParams.y, 2);
            } else {
                springScroller.startEdgeSpring((float) this.layoutParams.y, 3);
            }
            this.layoutParams.x = dividerPosition - halfWidth;
        }
    }

    public void snapAfterFling(SpringScroller springScroller, float xVel, float yVel) {
        boolean flingEnabled;
        Point point;
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        springScroller.setEdgeInsets(getViewWidth(), getViewHeight());
        // Oriented screen size, as in snapToEdge.
        boolean supported = isPortrait(this.context);
        int width = this.screenWidth;
        int height = this.screenHeight;
        // swap width and height so the bounds follow the current mode
        if (supported ? width > height : width < height) {
            int temp = height;
            height = width;
            width = temp;
        }
        Rect bounds = new Rect();
        // On hole-punch or rounded screens the status bar height is cut off the top in portrait or
        // the left in landscape.
        if (ScreenCornerUtils.holeScreen || ScreenCornerUtils.supportRoundCorner) {
            if (this.retryCount == 0) {
                this.retryCount = SmartMultWindowUtils.getStatusBarHeight(this.context);
            }
            if (supported) {
                bounds.set(0, this.retryCount, width, height);
                springScroller.setBounds(0.0f, (float) this.retryCount, (float) width, (float) height);
            } else {
                bounds.set(this.retryCount, 0, width, height);
                springScroller.setBounds((float) this.retryCount, 0.0f, (float) width, (float) height);
            }
        } else {
            bounds.set(0, 0, width, height);
            springScroller.setBounds(0.0f, 0.0f, (float) width, (float) height);
        }
        springScroller.setOverscrollDistance(this.edgeMargin);
        // A fling needs a speed above 300, compared squared to avoid a square root.
        if ((xVel * xVel) + (yVel * yVel) > 90000.0f) {
            flingEnabled = true;
        } else {
            flingEnabled = false;
        }
        // With a fling, the projected end point picks the edge; otherwise the current position.
        if (flingEnabled) {
            point = computeFlingPoint(springScroller, this.layoutParams.x, this.layoutParams.y, xVel, yVel);
        } else {
            point = new Point(this.layoutParams.x, this.layoutParams.y);
        }
        int centerX = point.x + (viewWidth / 2);
        int centerY = point.y + (viewHeight / 2);
        if (!isPortrait(this.context)) {
            // Landscape: the same bands as updateParametersToStickScreenEdge with bounds in place
            // of the screen; left band gives edge 0.
            if (centerX < bounds.centerY() && (((centerY < bounds.centerY() && centerY > centerX) || (centerY > bounds.centerY() && bounds.bottom - centerY > centerX)))) {
                if (!flingEnabled) {
                    springScroller.startEdgeSpring((float) this.layoutParams.x, 0);
                    return;
                } else {
                    springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 0);
                    return;
                }
            } else if (centerX > bounds.right - bounds.centerY() && ((centerY < bounds.centerY() && centerY > bounds.right - centerX) || (centerY > bounds.centerY() && bounds.bottom - centerY > bounds.right - centerX))) {
                if (!flingEnabled) {
                    springScroller.startEdgeSpring((float) this.layoutParams.x, 1);
                    return;
                } else {
                    springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 1);
                    return;
                }
            } else if (centerY < bounds.centerY()) {
                // Top half: edge 2, started from y.
                if (!flingEnabled) {
                    springScroller.startEdgeSpring((float) this.layoutParams.y, 2);
                    return;
                } else {
                    springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 2);
                    return;
                }
            } else if (flingEnabled) {
                // Bottom half with a fling flings to edge 3; without one, control falls through to
                // the final spring.
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 3);
                return;
            }
        } else if (centerY < bounds.centerX() && (((centerX < bounds.centerX() && centerX > centerY) || (centerX > bounds.centerX() && bounds.right - centerX > centerY)))) {
            // Portrait: top band gives edge 2.
            if (!flingEnabled) {
                springScroller.startEdgeSpring((float) this.layoutParams.y, 2);
                return;
            } else {
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 2);
                return;
            }
        } else if (centerY > bounds.bottom - bounds.centerX() && ((centerX < bounds.centerX() && centerX > bounds.bottom - centerY) || (centerX > bounds.centerX() && bounds.right - centerX > bounds.bottom - centerY))) {
            // Portrait bottom band flings to edge 3; without a fling it falls through to the final
            // spring.
            if (flingEnabled) {
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 3);
                return;
            }
        } else if (centerX >= bounds.centerX()) {
            // Otherwise the side by centre x: 1 for the right half, 0 for the left.
            if (!flingEnabled) {
                springScroller.startEdgeSpring((float) this.layoutParams.x, 1);
                return;
            } else {
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 1);
                return;
            }
        } else if (!flingEnabled) {
            springScroller.startEdgeSpring((float) this.layoutParams.x, 0);
            return;
        } else {
            springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 0);
            return;
        }
        // Reached only for edge 3 without a fling, in either orientation.
        springScroller.startEdgeSpring((float) this.layoutParams.y, 3);
    }

    public void markMessageShown(String key, int mirrorType) {
        // Marks one app instance as abandoned; null or empty packages are ignored.
        if (key != null && !key.equals("")) {
            String packageIdentifier = key + ":" + mirrorType;
            this.abandonAppMap.put(packageIdentifier, 1);
        }
    }

    public void setTemplateMessages(ArrayList<AbandonAppInfo> tempMessages) {
        // Replaces the queue reference; iconIndexMap is not updated.
        this.tempMsgPkgList = tempMessages;
    }

    public void adjustIconPosition(boolean inClient) {
        // Clamps the icon inside the margins, then moves it away from the notch, gesture bar and
        // rounded corners.
        int width = getViewWidth();
        int height = getViewHeight();
        Rect rectOfIcon = new Rect();
        // The on-screen location is used when asked for; otherwise layoutParams with the nav bar
        // correction.
        if (inClient) {
            int[] icPos = new int[2];
            this.floatMessageView.getLocationOnScreen(icPos);
            rectOfIcon.left = icPos[0];
            rectOfIcon.top = icPos[1];
        } else {
            rectOfIcon.left = getAdjustedPosition(this.layoutParams.x);
            rectOfIcon.top = this.layoutParams.y;
        }
        rectOfIcon.right = rectOfIcon.left + width;
        rectOfIcon.bottom = rectOfIcon.top + height;
        LogUtils.logInfo("FloatMessageWindowManager", "adjustIconPos rectOfIcon = " + rectOfIcon);
        // An empty rectangle (size 0) or missing WindowManager ends the call.
        if (rectOfIcon.isEmpty() || this.windowManager == null) {
            LogUtils.logInfo("FloatMessageWindowManager", "adjustIconPos rectOfIcon.isEmpty() = " + rectOfIcon.isEmpty() + ", mWindowManager = " + this.windowManager);
            return;
        }
        Point size = SmartMultWindowUtils.getDisplaySize(this.context);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // After this swap the local screenHeight holds the horizontal extent and screenWidth the
        // vertical one. Example portrait 1080x2400: screenHeight 1080, screenWidth 2400, so the
        // rectangle is 1080 wide.
        if (isPortraitMode() ? screenWidth <= screenHeight : screenHeight <= screenWidth) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        Rect ScreenRect = new Rect(0, 0, screenHeight, screenWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "isFloatIconOutsideOfScreen DisplayRect = " + ScreenRect + ", screenWidth = " + screenHeight + ", screenHeight = " + screenWidth);
        if (ScreenRect.isEmpty()) {
            LogUtils.logInfo("FloatMessageWindowManager", "isFloatIconOutsideOfScreen DisplayRect.isEmpty() = " + ScreenRect.isEmpty());
            return;
        }
        // Keep the icon at least edgeMargin away from every screen edge.
        if (rectOfIcon.left <= this.edgeMargin) {
            this.layoutParams.x = this.edgeMargin;
        }
        if (rectOfIcon.top <= this.edgeMargin) {
            this.layoutParams.y = this.edgeMargin;
        }
        // Pulls the icon back inside the right margin. Example: right 1100, extent 1080, margin 24
        // moves x left by 44.
        if (rectOfIcon.right >= screenHeight - this.edgeMargin) {
            this.layoutParams.x -= (rectOfIcon.right - screenHeight) + this.edgeMargin;
        }
        if (rectOfIcon.bottom >= screenWidth - this.edgeMargin) {
            this.layoutParams.y -= (rectOfIcon.bottom - screenWidth) + this.edgeMargin;
        }
        // Phones with virtual buttons shift the icon clear of the buttons outside freeform mode.
        if (VirtualButtonUtils.isVirtualButtonPhone(this.context) && !SmartMultWindowUtils.getFreeformEnabledFlag()) {
            VirtualButtonUtils.adjustForVirtualButton(this.layoutParams, this.floatMessageView.getHeight(), this.floatMessageView.getWidth(), this.windowManager.getDefaultDisplay().getRotation(), screenHeight, screenWidth);
        }
        // All checks below use rectOfIcon as measured before this move, so every correction is
        // judged against the original position.
        moveTo(this.layoutParams.x, this.layoutParams.y);
        dismiss();
        // Only rounded-corner devices get notch and corner handling.
        if (ScreenCornerUtils.supportRoundCorner) {
            // Full display: the icon is pushed out of the ear area, rotated with the screen.
            if (this.alwaysFullDisplay) {
                // Move the icon out of the ftDeviceRect area, depending on the rotation.
                switch(this.recentsTaskManager.getRotation()) {
                    // Rotation 0: beside the ear the icon is pushed left to end at dragOffset.x or
                    // right past the ear width; overlapping it below, it moves down to
                    // deviceHeight.
                    case 0:
                        if (rectOfIcon.top < this.ftDeviceRect.height()) {
                            if (rectOfIcon.right < this.ftDeviceRect.left && rectOfIcon.right > this.dragOffset.x) {
                                moveTo(this.dragOffset.x - rectOfIcon.width(), this.layoutParams.y);
                            } else if (rectOfIcon.left > this.ftDeviceRect.right && rectOfIcon.left < this.dragOffset.x + this.dragStartX) {
                                moveTo(this.dragOffset.x + this.dragStartX, this.layoutParams.y);
                            }
                        } else if (rectOfIcon.top > this.ftDeviceRect.height() && rectOfIcon.top < this.deviceHeight && rectOfIcon.right > this.ftDeviceRect.left && rectOfIcon.left < this.ftDeviceRect.right) {
                            moveTo(this.layoutParams.x, this.deviceHeight);
                        }
                        if (rectOfIcon.top < 0 && rectOfIcon.right > this.ftDeviceRect.left && rectOfIcon.left < this.ftDeviceRect.right) {
                            moveTo(this.layoutParams.x, this.deviceHeight);
                        }
                        if (rectOfIcon.top > 0 && rectOfIcon.top < this.deviceHeight && rectOfIcon.right > this.ftDeviceRect.left && rectOfIcon.left < this.ftDeviceRect.right) {
                            moveTo(this.layoutParams.x, this.deviceHeight);
                            break;
                        }
                        break;
                    // Rotation 1: same rules turned a quarter, acting on y beside the ear and on x
                    // below it.
                    case 1:
                        if (rectOfIcon.left < this.ftDeviceRect.height()) {
                            if (rectOfIcon.bottom < this.ftDeviceRect.left && rectOfIcon.bottom > this.dragOffset.x) {
                                moveTo(this.layoutParams.x, this.dragOffset.x - rectOfIcon.height());
                            } else if (rectOfIcon.top > this.ftDeviceRect.right && rectOfIcon.top < this.dragOffset.x + this.dragStartX) {
                                moveTo(this.layoutParams.x, this.dragOffset.x + this.dragStartX);
                            }
                        } else if (rectOfIcon.left > this.ftDeviceRect.height() && rectOfIcon.left < this.deviceHeight && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveTo(this.deviceHeight, this.layoutParams.y);
                        }
                        if (rectOfIcon.left < this.deviceHeight && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveTo(this.deviceHeight, this.layoutParams.y);
                            break;
                        }
                        break;
                    // Rotation 2 has no ear handling.
                    case 2:
                        break;
                    // Rotation 3: same rules measured from the right edge.
                    case 3:
                        if (rectOfIcon.right > screenHeight - this.ftDeviceRect.height()) {
                            if (rectOfIcon.bottom < this.ftDeviceRect.left && rectOfIcon.bottom > this.dragOffset.x) {
                                moveTo(this.layoutParams.x, this.dragOffset.x - rectOfIcon.height());
                            } else if (rectOfIcon.top > this.ftDeviceRect.right && rectOfIcon.top < this.dragOffset.x + this.dragStartX) {
                                moveTo(this.layoutParams.x, this.dragOffset.x + this.dragStartX);
                            }
                        } else if (rectOfIcon.right > screenHeight - this.deviceHeight && rectOfIcon.right < screenHeight - this.ftDeviceRect.height() && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveFloatMessageView(screenHeight - this.deviceHeight - rectOfIcon.width(), this.layoutParams.y);
                        }
                        if (rectOfIcon.right > screenHeight - this.ftDeviceRect.height() && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveTo(screenHeight - this.deviceHeight - rectOfIcon.width(), this.layoutParams.y);
                            break;
                        }
                        break;
                }
            } else if (isPortraitMode()) {
                // Without full display, portrait keeps the icon below the status bar and returns
                // at once.
                if (rectOfIcon.top < this.inscribedTop) {
                    moveTo(this.layoutParams.x, this.inscribedTop);
                    dismiss();
                    return;
                }
            } else if (1 == this.windowManager.getDefaultDisplay().getRotation()) {
                // Rotation 1 keeps the icon right of floatTopOffset.
                if (rectOfIcon.left < this.floatTopOffset) {
                    moveTo(this.floatTopOffset, this.layoutParams.y);
                    dismiss();
                    return;
                }
            } else if (3 == this.windowManager.getDefaultDisplay().getRotation() && rectOfIcon.right > screenHeight - this.floatTopOffset) {
                // Rotation 3 keeps the icon clear of floatTopOffset at the right.
                moveFloatMessageView(screenHeight - this.floatTopOffset - rectOfIcon.width(), this.layoutParams.y);
                dismiss();
                return;
            }
            // With indicator 3 the icon stays edgeGap away from the gesture bar edge, unless it is
            // already being removed as off-screen.
            if (this.indicator == 3) {
                switch(this.recentsTaskManager.getRotation()) {
                    case 0:
                        if (rectOfIcon.bottom > screenWidth - this.edgeGap && !isFloatIconOutsideOfScreen()) {
                            moveTo(this.layoutParams.x, (screenWidth - this.edgeGap) - height);
                            break;
                        }
                        break;
                    case 1:
                        if (rectOfIcon.right > screenHeight - this.edgeGap && !isFloatIconOutsideOfScreen()) {
                            moveTo((screenHeight - this.edgeGap) - width, this.layoutParams.y);
                            break;
                        }
                        break;
                    case 3:
                        if (rectOfIcon.left < this.edgeGap && !isFloatIconOutsideOfScreen()) {
                            moveTo(this.edgeGap, this.layoutParams.y);
                            break;
                        }
                        break;
                }
            }
            // Finally the icon is pulled out of any rounded corner it reaches.
            int cornerOffset = ScreenCornerUtils.getRoundCornerOffset(this.context);
            // calcFloatPosition gets the horizontal then vertical extent, matching the swapped
            // locals above.
            switch(calcFloatPosition(rectOfIcon.left, rectOfIcon.top, screenHeight, screenWidth)) {
                case 0:
                default:
                    break;
                case 1:
                    moveFloatMessageView(cornerOffset, cornerOffset);
                    break;
                case 2:
                    moveFloatMessageView((screenHeight - cornerOffset) - width, cornerOffset);
                    break;
                case 3:
                    moveFloatMessageView((screenHeight - cornerOffset) - width, (screenWidth - cornerOffset) - height);
                    break;
                case 4:
                    moveFloatMessageView(cornerOffset, (screenWidth - cornerOffset) - height);
                    break;
            }
            dismiss();
        }
    }

    public void refreshView() {
        // Saves the non-split position and fractions under the current package's keys; nothing is
        // saved in freeform mode.
        LogUtils.logDebug("FloatMessageWindowManager", "saveFloatMessageViewPosition-mCurrentPkgName=" + this.currentPackageName);
        if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
            return;
        }
        // Without a current package there is no key to save under.
        if ((this.currentPackageName == null || this.currentPackageName.equals("")) ? false : true) {
            SharedPreferences s = this.context.createDeviceProtectedStorageContext().getSharedPreferences("floatMessageShareData", STATE_NONE);
            SharedPreferences.Editor editor = s.edit();
            String keyX = this.currentPackageName + "_" + FLOAT_MSG_VIEW_X_KEY;
            String keyY = this.currentPackageName + "_" + FLOAT_MSG_VIEW_Y_KEY;
            String keyXscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_X_KEY;
            String keyYscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_Y_KEY;
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--X=" + this.layoutParams.x);
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--Y=" + this.layoutParams.y);
            if (this.defaultPos != null) {
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--FX=" + this.defaultPos.x);
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--FY=" + this.defaultPos.y);
            }
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--mXscale=" + this.xScale);
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--mYscale=" + this.yScale);
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--curPkgName=" + this.currentPackageName);
            if (this.defaultPos != null) {
                editor.putInt(keyX, this.defaultPos.x);
                editor.putInt(keyY, this.defaultPos.y);
            }
            // Fractions are saved even when -1, which restoreFloatMessagePosition reads as none.
            editor.putFloat(keyXscale, this.xScale);
            editor.putFloat(keyYscale, this.yScale);
            editor.commit();
        }
    }

    public void onTaskChanged(int newTaskId) {
        // Removes pending handler messages whose code equals the given id.
        if (this.handler != null) {
            this.handler.removeMessages(newTaskId);
        }
    }

    public void moveFloatMessageView(int endX, int endY) {
        // Moves the icon, subtracting the view's on-screen offset when the nav bar is visible on
        // the left in rotation 3.
        this.floatMessageView.getLocationOnScreen(this.locationOnScreen);
        int offset = this.locationOnScreen[0] - this.layoutParams.x;
        LogUtils.logInfo("FloatMessageWindowManager", "mFloatMessageView-Location[0] = " + this.locationOnScreen[0] + " ,x = " + endX + " ,mLayoutParams.x = " + this.layoutParams.x + " ,offset = " + offset);
        int toX = endX;
        if (this.recentsTaskManager != null && this.recentsTaskManager.isNavBarVisible() && !this.recentsTaskManager.isNavBarPositionRight(this.context) && this.recentsTaskManager.getRotation() == 3) {
            toX = endX - (this.isCollapsed || isPortraitMode() ? offset : this.context.getResources().getDimensionPixelSize(R.dimen.update_parameters_adjust_distance));
        }
        moveTo(toX, endY);
    }

    public void initAsync(Context context) {
        // Second stage of setup, after getInstance: services, bus, observers, receivers, listener,
        // then initTask via the handler.
        LogUtils.logInfo("FloatMessageWindowManager", "initManagerAsync init");
        this.floatMessageView.resetReleased();
        // The KeyguardManager lets onNotificationPosted check the keyguard.
        this.keyguardManager = (KeyguardManager) this.context.getSystemService("keyguard");
        this.recentsTaskManager = SystemServicesProxy.getInstance(this.context);
        EventBus.getDefault().register(this);
        this.multiWindowHelper = VisibleTaskMonitor.getInstance(this.context);
        registerProcessObserver();
        registerStateReceivers();
        this.isAbandonPkgNameSet = false;
        // Restores the abandon list when one was stored.
        if (isNeedResetAbandonPkgName()) {
            resetAbandonPkgName();
        }
        registerNotificationListener();
        // Round-corner devices default the gesture setting to 3, others to 0.
        if (ScreenCornerUtils.supportRoundCorner) {
            registerAlwaysFullDisplayObserver();
            this.indicator = Settings.Secure.getInt(this.context.getContentResolver(), "navigation_gesture_on", 3);
        } else {
            this.indicator = Settings.Secure.getInt(this.context.getContentResolver(), "navigation_gesture_on", 0);
        }
        if (SmartMultWindowUtils.hasNavigationBar2()) {
            registerIndicatorObserver();
        }
        // Posting 153 runs initTask on the handler; any earlier pending request is dropped.
        if (this.handler != null) {
            this.handler.removeMessages(153);
            this.handler.sendEmptyMessage(153);
        } else {
            initTask();
        }
        LogUtils.logInfo("FloatMessageWindowManager", "initManagerAsync end");
    }

    public void removeAbandonedApp(String pkgName, int type) {
        // Lets a dismissed app raise the icon again.
        if (this.abandonAppMap == null) {
            LogUtils.logError("FloatMessageWindowManager", "-enableAbandonMsgApp-mAbandonAppMsgMap is null , return.");
            return;
        }
        String key = pkgName + ":" + type;
        this.abandonAppMap.remove(key);
    }

    public void setFloatMsgVisible(boolean show) {
        // true attaches the delete zone, or updates its layout when already attached; false
        // detaches it.
        if (show) {
            if (!this.bgLayoutAdded) {
                addRootView();
                return;
            } else {
                updateDeleteZoneParams();
                return;
            }
        }
        removeBgLayout();
    }

    public Drawable getAppIcon(String pkgName, int type) {
        // Icons are cached per "package:0" or "package:1"; the cache is only filled when the
        // package has launcher activities.
        LogUtils.logDebug("FloatMessageWindowManager", "getMsgAppIcon: package = " + pkgName + ", instanceID = " + type);
        if (this.appIconCache == null) {
            this.appIconCache = new HashMap();
        }
        String cacheKey = type == 0 ? pkgName + ":0" : pkgName + ":1";
        Drawable appIcon = this.appIconCache.get(cacheKey);
        if (appIcon == null) {
            List<ResolveInfo> activities = SmartMultWindowUtils.queryLauncherActivities(this.context, pkgName);
            if (activities.size() > 0) {
                if (type == 0) {
                    appIcon = getDrawableByPkgName(pkgName, activities);
                } else {
                    appIcon = getMirrorDrawable(pkgName, activities);
                }
                this.appIconCache.put(cacheKey, appIcon);
            } else {
                LogUtils.logWarn("FloatMessageWindowManager", "getMsgAppIcon: findActivitiesForPackage error.");
            }
        }
        return appIcon;
    }

    public void hideFloatView() {
        // Dismisses every queued app: each key goes into abandonAppMap so its notifications are
        // ignored, the event is reported, the queue emptied and the icon moved to defaultPoint and
        // removed.
        if (this.tempMsgPkgList == null) {
            return;
        }
        if (this.abandonAppMap == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-mAbandonAppMsgMap is NULL, RETURN");
            return;
        }
        List<String> normalAbandonPkgName = new ArrayList<>();
        List<String> floatAbandonPkgName = new ArrayList<>();
        String abandonPkgName = SmartMultWindowUtils.getCurrentRunningPkgName(this.context);
        for (AbandonAppInfo info : this.tempMsgPkgList) {
            LogUtils.logDebug("FloatMessageWindowManager", "setAbandonPkgName--PKG=" + info.packageName);
            LogUtils.logDebug("FloatMessageWindowManager", "setAbandonPkgName--TYPE=" + info.instanceId);
            if (info.instanceId == 0) {
                normalAbandonPkgName.add(info.packageName);
            } else {
                floatAbandonPkgName.add(info.packageName);
            }
            String key = info.packageName + ":" + info.instanceId;
            this.abandonAppMap.put(key, 1);
            String timeKey = info.packageName;
        }
        Map<String, String> map = new HashMap<>();
        map.put("uuid", UUID.randomUUID().toString());
        map.put("block_floatnews", "1");
        // List.toString wraps items in brackets; substring strips them, e.g. "[a, b]" becomes "a,
        // b" and "[]" becomes "".
        map.put("news_app", normalAbandonPkgName.toString().substring(1, normalAbandonPkgName.toString().length() - 1));
        map.put("news_appfs", floatAbandonPkgName.toString().substring(1, floatAbandonPkgName.toString().length() - 1));
        map.put("app", abandonPkgName);
        EventTransferProxy.singleEvent("A330", "A330|10046", System.currentTimeMillis(), 0L, map);
        clearTempleMsg();
        moveTo(this.defaultPoint.x, this.defaultPoint.y);
        removeFloatMessageViewFromWindowReally();
        dismiss();
    }

    public void moveTo(int toX, int toY) {
        // Sets the icon position and snaps it to an edge; records it as the non-split position, or
        // as the split offset for the current orientation.
        boolean isSplitMode = SmartMultWindowUtils.getFreeformEnabledFlag();
        LogUtils.logInfo("FloatMessageWindowManager", "updateParameters split = " + isSplitMode + " ,x = " + toX + " ,y = " + toY);
        this.layoutParams.x = toX;
        this.layoutParams.y = toY;
        updateParametersToStickScreenEdge();
        if (!isSplitMode) {
            this.defaultPos.x = this.layoutParams.x;
            this.defaultPos.y = this.layoutParams.y;
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters--NO-SPLIT--X=" + this.defaultPos.x);
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters--NO-SPLIT--Y=" + this.defaultPos.y);
            // A position in the delete zone keeps the previous fraction; the check uses the
            // requested point, not the snapped one.
            if (isWithinDeleteZone(toX, toY)) {
                return;
            }
            updateScale();
            return;
        }
        if (isPortrait(this.context)) {
            this.lastX = this.layoutParams.x;
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.lastX);
            return;
        }
        this.iconSize = this.layoutParams.y;
        LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.iconSize);
    }

    public void setFullScreenMode(boolean full) {
        // Outside freeform mode switches the icon flags between the full-screen value 808 and the
        // normal 296; freeform mode leaves them.
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgViewMoveParam");
        if (this.layoutParams == null || this.context == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-setFloatMsgViewMoveParam-mLayoutParams = " + this.layoutParams + ", mContext = " + this.context);
            return;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgViewMoveParam SmartMultWindowUtils.isSplitMode() = " + SmartMultWindowUtils.getFreeformEnabledFlag() + "   isScreenNoLimits = " + full);
        if (!SmartMultWindowUtils.getFreeformEnabledFlag() && full) {
            this.layoutParams.flags = 808;
        } else if (!SmartMultWindowUtils.getFreeformEnabledFlag() && !full) {
            this.layoutParams.flags = 296;
        }
    }

    public void restoreFloatMessagePosition() {
        int savedX;
        int savedY;
        // On the first run only clears the flag. Later runs load the per-app coordinates and
        // fractions of the current foreground app.
        this.firstRun = this.prefs.getBoolean("FLOAT_MSG_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager", "isFirst=" + this.firstRun);
        LogUtils.logInfo("FloatMessageWindowManager", "mScreenW=" + this.screenWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "mScreenH=" + this.screenHeight);
        if (this.firstRun) {
            this.prefs.edit().putBoolean("FLOAT_MSG_FIRST", false).commit();
            return;
        }
        this.currentPackageName = SmartMultWindowUtils.getCurrentRunningPkgName(this.context);
        String keyX = this.currentPackageName + "_" + FLOAT_MSG_VIEW_X_KEY;
        String keyY = this.currentPackageName + "_" + FLOAT_MSG_VIEW_Y_KEY;
        String keyXscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_X_KEY;
        String keyYscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_Y_KEY;
        isPortraitMode();
        int x = this.prefs.getInt(keyX, -1);
        int y = this.prefs.getInt(keyY, -1);
        float mXscale = this.prefs.getFloat(keyXscale, -1.0F);
        float mYscale = this.prefs.getFloat(keyYscale, -1.0F);
        // A missing fraction resets both stored fractions.
        if (mXscale == -1.0F || mYscale == -1.0F) {
            this.xScale = -1.0F;
            this.yScale = -1.0F;
        }
        // All four values are needed to restore; any missing one leaves the icon at its default.
        if (x == -1 || y == -1 || mXscale == -1.0F || mYscale == -1.0F) {
            LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-return");
            return;
        }
        try {
            LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-init-status");
            if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-no-nor-split-mode");
                updateScreenSize();
                // Outside freeform mode the fractions are applied to the current size. Example:
                // 0.777 of 1080 gives x 839.
                savedX = (int) (this.screenWidth * mXscale);
                savedY = (int) (this.screenHeight * mYscale);
                LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-no-nor-split-mode-x_s=" + mXscale);
                LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-no-nor-split-mode-y_s=" + mYscale);
                moveTo(savedX, savedY);
                dismiss();
            }
        } catch (Exception e) {
            LogUtils.logDebug("FloatMessageWindowManager", "initFloatMessageViewPosition--EXCEPTION");
        }
    }

    public boolean isWithinDeleteZone(int x, int y) {
        // Recomputes the zone first, which also refreshes the screen size.
        layoutDeleteZone();
        this.boundsRect.left = this.deleteZoneOrigin.x;
        this.boundsRect.top = this.deleteZoneOrigin.y;
        this.boundsRect.right = this.deleteZoneOrigin.x + this.deleteZoneWidth;
        this.boundsRect.bottom = this.deleteZoneOrigin.y + this.deleteZoneHeight;
        LogUtils.logInfo("FloatMessageWindowManager", "isWithinDeleteZone mDeleteZoneRect = " + this.boundsRect + ", x = " + x + ", y = " + y);
        // A zone at x 0 accepts any point not right of it and at or below its top; otherwise
        // containment with inclusive edges. Example: zone at (440, 2000) of size 200 contains
        // (500, 2100).
        if (this.boundsRect.left == 0) {
            if (x > this.boundsRect.right) {
                return false;
            }
            if (y >= this.boundsRect.top) {
                return true;
            }
            return false;
        }
        if (x < this.boundsRect.left || y < this.boundsRect.top || x > this.boundsRect.right || y > this.boundsRect.bottom) {
            return false;
        }
        return true;
    }

    public WindowManager.LayoutParams createWindowLayoutParams() {
        // Icon window parameters: type 2038, flags 296, wrap content and gravity 51, starting at
        // the top-right default.
        WindowManager.LayoutParams wmm = new WindowManager.LayoutParams();
        wmm.type = 2038;
        wmm.flags = 296;
        wmm.width = -2;
        wmm.height = -2;
        wmm.format = -2;
        wmm.gravity = 51;
        wmm.windowAnimations = R.style.anim_float_mult_view;
        wmm.setTitle("multiwindow_float_message");
        LogUtils.logInfo("FloatMessageWindowManager", "setWindowManagerParams--mScreenW=" + this.screenWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "setWindowManagerParams--mFloatMsgW=" + this.floatMsgWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "setWindowManagerParams--=" + SmartMultWindowUtils.dpToPx(this.context, (float) SmartMultWindowUtils.pxToDp(this.context, 18.0F)));
        int x = (this.screenWidth - this.floatMsgWidth) - this.context.getResources().getDimensionPixelSize(R.dimen.message_icon_default_x_gap);
        int y = this.context.getResources().getDimensionPixelSize(R.dimen.message_icon_default_y_gap);
        wmm.x = x;
        wmm.y = y;
        return wmm;
    }

    public void updateParametersOnSplitMode(int offset, int dividerSnapAlgorithm) {
        // Keeps the icon centred on the moving divider; ignored when the icon is not attached.
        if (!floatMessageViewAdded) {
            return;
        }
        LogUtils.logDebug(TAG, "updateParametersOnSplitMode");
        if (SmartMultWindowUtils.getFreeformEnabledFlag()) {

            int viewWidth = getViewWidth();
            int viewHeight = getViewHeight();

            // The divider middle: offset plus half of the second argument. Example: 1100 plus half
            // of 40 gives 1120, and a 160-high icon gets y 1040.
            int middleMode = (int) (offset + dividerSnapAlgorithm * 0.5);
            if (isPortraitMode()) {
                //Top mode, set the y position of the floating window
                this.layoutParams.y = (int) (middleMode - (viewHeight * 0.5));
            } else {
                //Left and right mode, set the horizontal direction of the floating window to be between the left boundary of the right window and the icon centered on the middle line of the screen
                layoutParams.x = (int) (middleMode - (viewWidth * 0.5));
                layoutParams.x = getAdjustedPosition(layoutParams.x);
            }

        }
        // Closes the popup, then snaps and re-lays out the icon.
        dismissPopupPanel();
        updateFloatMessageViewLayout();
    }

    /**
     * 
     * 水滑屏切换任务更新位置
     */
    public void updateParametersForWaterSlide(int xPos, int yPos) {
        // Repositions during a slide-switch gesture.
        LogUtils.logDebug(TAG, "updateParametersForWaterSlide x = " + xPos +
                ", y = " + yPos + ", mLayoutParams.x = " + layoutParams.x +
                ", mLayoutParams.y = " + layoutParams.y);
        // -1 on either axis ignores the call; Integer.MAX_VALUE keeps that axis unchanged.
        if (xPos != -1 && yPos != -1) {
            if (xPos != Integer.MAX_VALUE) {
                layoutParams.x = xPos;
            }
            if (yPos != Integer.MAX_VALUE) {
                layoutParams.y = yPos;
            }
            // Only an attached icon is laid out again and made visible.
            if (this.windowManager != null && floatMessageViewAdded) {
                this.windowManager.updateViewLayout(floatMessageView, layoutParams);
                floatMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateDeleteZoneParams() {
        // Only an attached delete zone is laid out again.
        if (this.windowManager != null && bgLayoutAdded) {
            this.windowManager.updateViewLayout(this.bgLayout, this.deleteLayoutParams);
        }
    }

    public void updateFloatMsgSize() {
        // Resizes the flip guide after rotation on multi-display devices.
        if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit()) return;
        if (flipGuideShowing) {
            WindowManager.LayoutParams lp2 = createGuideLayoutParams();
            if (isPortrait(context)) {
                if (screenWidth > screenHeight) {
                    int temp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = temp;
                }
            } else {
                if (screenWidth < screenHeight) {
                    int temp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = temp;
                }
            }
            // The guide covers the oriented screen.
            lp2.width = screenWidth;
            lp2.height = screenHeight;
            windowManager.updateViewLayout(rootLayout, lp2);
        }
    }

    public WindowManager.LayoutParams createGuideLayoutParams() {
        // Guide window: type 2007, not focusable and full screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = 2007;

        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // A private window flag is looked up by name through reflection and added.
        lp.privateFlags |= ReflectionUtils.getHostIntField(WindowManager.LayoutParams.class,
                "PRIVATE_FLAG_HOMEKEY_DISPATCHED");
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.format = PixelFormat.TRANSPARENT;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // On multi-display devices the guide is bound to the preferred display.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            SystemServicesProxy proxy = SystemServicesProxy.getInstance(context);
            if (proxy != null) {
                proxy.setPreferredDisplayByFlag(lp, true);
            }
        }

        lp.x = 0;
        lp.y = 0;

        return lp;
    }

    public void layoutDeleteZone() {
        // Centres the zone horizontally above the bottom. Example: width 1080, zone 200, gives x
        // 440; height 2400 and distance 150 give y 2050.
        updateScreenSize();

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);

        final int distanceToBottom;
        // The distance from the bottom depends on orientation.
        if (recentsTaskManager.isPortrait()) {
            distanceToBottom = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_to_screen_bottom_portrait);
        } else {
            distanceToBottom = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_to_screen_bottom_not_portrait);
        }
        deleteZoneOrigin.x = (screenWidth - deleteZoneWidth) / 2;
        deleteZoneOrigin.y = screenHeight - deleteZoneHeight - distanceToBottom;
        deleteLayoutParams.x = deleteZoneOrigin.x;
        deleteLayoutParams.y = deleteZoneOrigin.y;

        bgLayout.setLayoutParams(rl);
    }

    public void updateFloatMessageViewLayout() {
        // Snaps the icon to an edge and applies its layout when attached.
        LogUtils.logInfo(TAG, "updateFloatMessageViewLayout mLayoutParams.x=" + layoutParams.x +
                "    mLayoutParams.y=" + layoutParams.y);
        if (this.windowManager != null && floatMessageViewAdded) {
            updateParametersToStickScreenEdge();
            windowManager.updateViewLayout(floatMessageView, layoutParams);
            floatMessageView.setVisibility(View.VISIBLE);
        }
    }

    public void releaseAllRes() {
        // Undoes initAsync and the constructor's window state. Messages are removed before
        // containers are cleared so no handler message reads emptied maps.
        LogUtils.logInfo(TAG, "FloatMessageWindowManager--releaseAllRes");

        removeFlipSplitGuideView();

        handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        handler.removeMessages(MESSAGE_SEND);
        clearAllContainers();
        releaseFloatMessageView();
        //移除背景布局，并释放资源
        clearBgLayout();
        unregisterNotificationListener();
        unregisterStateReceivers();
        if (ScreenCornerUtils.supportRoundCorner) {
            unregisterAlwaysFullDisplayObserver();
        }
        unregisterIndicatorObserver();
        unregisterProcessObserver();
        LogUtils.logDebug(TAG, "releaseAllRes-mIsSetAbandonPkgName=" + isAbandonPkgNameSet);
        // Unless an emergency event already saved the abandon list, an empty list is stored.
        if (!isAbandonPkgNameSet) {
            saveEmergencyEvent(false);
        }
        isInhibited = false;
        // The message list window is closed and the bus unsubscribed before the keyguard reference
        // is dropped.
        MyWindowManager.removeBigWindow(context);
        EventBus.getDefault().unregister(this);
        keyguardManager = null;
        isPendingInit = false;

        System.gc();
    }

    public Handler getHandler() {
        return handler;
    }

    public int getIconId() {
        // Returns floatWidth.
        return floatWidth;
    }

    public ArrayList<AbandonAppInfo> getIconList() {
        // Returns the live queue, not a copy.
        return tempMsgPkgList;
    }

    public final void onBusEvent(DockedTopTaskEvent event) {
        // A docked top task hides the icon and list unless MyWindowManager asks to keep its data.
        LogUtils.logInfo(TAG, "onBusEvent-DockedTopTaskEvent");
        if (MyWindowManager.isNeedToKeepData()) {
            LogUtils.logInfo(TAG, "onBusEvent-DockedTopTaskEvent-is need to keep data.");
            return;
        }
        hideIconAndList();
    }

    public final void onBusEvent(UndockingTaskEvent event) {
        // Undocking forgets the remembered panes and hides everything.
        LogUtils.logInfo(TAG, "onBusEvent-UndockingTaskEvent");
        VisibleTaskMonitor.setRecentTop(null, 0);
        VisibleTaskMonitor.setRecentBot(null, 0);
        hideIconAndList();
    }

    public final void onBusEvent(VisibilityEvent event) {
        // A visibility event hides the icon and list.
        LogUtils.logInfo(TAG, "onBusEvent-DockedTaskMinimizedEvent");
        hideIconAndList();
    }

    public boolean isFloatMessageViewAdded() {
        return floatMessageViewAdded;
    }

    public void onPortraitMode() {
        // Nothing changes while the message list is open, and the orientation is not recorded
        // then.
        if (MyWindowManager.isBigWindowVisible()) return;
        // Coming from landscape: the icon is hidden, an ongoing drag ends, and message 19
        // repositions it 300 ms later.
        if (SPLIT_MODE_LANDSCAPE == MyWindowManager.getCurOrientation()) {
            LogUtils.logInfo(TAG, "Do Portrait.");
            if (floatMessageView != null) {
                floatMessageView.setVisibility(View.GONE);
            }
            if (floatMessageView != null && (floatMessageView.isTouchDown())) {
                removeFloatMessageViewFromWindowReally();
                removeBgLayout();
                floatMessageView.setTouchDownStatus(false);
            }
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MESSAGE_UNINHIBIT_FLOAT_MESSAGE_VIEW,300);
            }

        }
        MyWindowManager.setCurOrientation(SPLIT_MODE_PORTRAIT);
    }

    public void onLandscapeMode() {
        // Mirror of onPortraitMode for a change from portrait.
        if (MyWindowManager.isBigWindowVisible()) return;
        if (MyWindowManager.getCurOrientation() == SPLIT_MODE_PORTRAIT) {
            LogUtils.logInfo(TAG, "Do LandScape.");
            if (floatMessageView != null) {
                floatMessageView.setVisibility(View.GONE);
            }
            if (floatMessageView != null && floatMessageView.isTouchDown()) {
                removeFloatMessageViewFromWindowReally();
                removeBgLayout();
                floatMessageView.setTouchDownStatus(false);
            }
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MESSAGE_UNINHIBIT_FLOAT_MESSAGE_VIEW,300);
            }
        }
        MyWindowManager.setCurOrientation(SPLIT_MODE_LANDSCAPE);
    }
    /**
     * Closes the transient UI that a move or tap of the icon leaves stale: the message list's
     * popup panel and the auto split dialog. The icon's own popup is closed by
     * dismissPopupPanel().
     */
    public void dismiss() {
        FloatWindowBigView messageListView = MyWindowManager.getMessageListView();
        if (messageListView != null) {
            messageListView.dismissPopupPanel();
        }
        GuideWindowManager.getInstance().dismissAutoSplitDialog();
    }

    public void dismissPopupPanel() {
        // Releases and forgets the single-icon popup.
        LogUtils.logInfo(TAG, "dismissFloatMsgPopupManager");
        if (popupPanel != null) {
            popupPanel.release();
            popupPanel = null;
        }
    }

    public void setFloatMessageHideByHandler() {
        // Hides through the handler and removes any queued show, so a pending show cannot bring
        // the icon back afterwards.
        LogUtils.logInfo(TAG, "setFloatMessageHideByHandler");
        handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        handler.removeMessages(MESSAGE_SEND);
        handler.sendEmptyMessage(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
    }

    public void onFloatMessageViewClicked() {
        // Handles a tap on the icon: launches, opens the list, or toggles the single-icon popup.
        LogUtils.logInfo(TAG, "floatMessageViewClicked. GetFlipMode()=" +
                MyWindowManager.isFlipMode());

        // Children mode and lock task mode ignore taps; lock task mode also shows a toast.
        if (SmartMultWindowUtils.isChildrenMode(context)) {
            return;
        }
        if (LockTaskModeUtils.isInLockTaskMode(context.getApplicationContext())) {
            LogUtils.logInfo(TAG, "isInLockTaskMode.");
            LockTaskModeUtils.showLockTaskModeToast(context.getApplicationContext());
            return;
        }

        // Key of the tapped app; for a grouped icon the mirror type is -1.
        String packageNameAndMirrorType = floatMessageView.getPackageName()
                + ":" + floatMessageView.getMirrorType();
        boolean isMultiIcon = floatMessageView.getIsMultiIcon();
        Bundle data = new Bundle();
        data.putBoolean("isMultiIcon", isMultiIcon);

        // 多窗口点击
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("muti_sreen_button_click", "1");
        // Reports grouped icon taps on both event channels.
        if (isMultiIcon) {
            //sdk上报多窗埋点
            if (StatsReporter.sEnabled) {
                LogUtils.i(TAG, "split_info:107245 -- multi icon click : params = "
                        + params);
                EventReporter.getInstance(context).reportEvent("1072", "107245", System.currentTimeMillis(),
                        System.currentTimeMillis(), 0, 1, params);
            }

            //vcodeetrack多窗埋点
            LogUtils.i(TAG, "vcode_split_info:A330|10009 -- multi icon click : params = "
                    + params);
            params.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10009",
                    System.currentTimeMillis(), 0, params);
        }


        // In flip mode or outside freeform mode the tap removes the icon and requests a launch;
        // the view is disabled for 500 ms.
        if ((SmartMultWindowUtils.getMultiDisplayStateAfterInit()
                && MyWindowManager.isFlipMode())
                || !SmartMultWindowUtils.getFreeformEnabledFlag()) {
            handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
            attachView(floatMessageView);
            removeFloatMessageViewFromWindowReally();
            setTouchOrigin(-1.0f, -1.0f);

            // The first time, outside freeform mode, a guide is shown and the launch runs only
            // when the guide calls back.
            if (!SmartMultWindowUtils.getFreeformEnabledFlag() &&
                    GuideWindowManager.getInstance().canShowFullscreenSplitGuide()) {
                LogUtils.logDebug(TAG, "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-isFirstSplitGuideAtten");
                final String finalPkg = packageNameAndMirrorType;
                Runnable runnable = () -> sendFloatMessage(finalPkg, data);
                GuideWindowManager.getInstance().showFullscreenSplitGuide(runnable);
                return;
            }
        } else {
            // In freeform mode a single icon shows its popup and gets a fresh seven-second timer;
            // grouped icons fall through to the launch request.
            if (tempMsgPkgList == null || tempMsgPkgList.size() <= 1) {
                attachView(floatMessageView);
                //在单图标或点击无通知过后添加7s延迟消失
                handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
                handler.sendEmptyMessageDelayed(MESSAGE_SET_FLOAT_MESSAGE_HIDE, 7 * 1000);

                LogUtils.logInfo(TAG, "mFloatMessageView-Clicked-SingleIcon");

                // A tap while the popup is shown closes it.
                if (FloatMsgPopupManager.isPopupShowing()) {
                    if (popupPanel != null) {
                        popupPanel.release();
                        popupPanel = null;
                    }
                    return;
                }
                // A tap during the popup animation is ignored.
                if (!FloatMsgPopupManager.isAnimationFinished()) {
                    return;
                }
                popupPanel = new FloatMsgPopupManager(context, handler);

                //添加动作监听
                popupPanel.setPopupActionListener(new FloatMsgPopupManager.PopupActionListener() {
                    @Override
                    public void onActionClicked(int actionId) {
                        switch (actionId) {
                            // 点击忽略：隐藏浮窗图标和弹窗
                            case R.id.tv_title_block :
                                // Block: dismisses every queued app 150 ms later, after the popup
                                // closes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideFloatView();
                                    }
                                }, 150);
                                dismissPopupPanel();
                                break;
                            // 点击清除：清除消息提示，隐藏浮窗图标和弹窗
                            case R.id.tv_title_clear :
                                // Clear: hides the icon 150 ms later without marking apps as
                                // dismissed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setFloatMessageHide();
                                    }
                                }, 150);
                                dismissPopupPanel();
                                if (FtBuild.getRomVersion() >= 13.0f) {
                                    // vcodeetrack 多任务浮窗清除消息（浮窗）
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("clear", "1");
                                    LogUtils.i(TAG, "vcode_split_info:A330|10068 -- clear message icon : params = "
                                            + params);
                                    params.put("uuid", UUID.randomUUID().toString());
                                    EventTransferProxy.singleEvent("A330", "A330|10068",
                                            System.currentTimeMillis(), 0, params);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                //添加触摸外部监听
                popupPanel.setOnTouchOutsideListener(new FloatMsgPopupManager.OnTouchOutsideListener() {
                    @Override
                    public void onTouchOutside() {
                        LogUtils.logInfo(TAG,
                                "FloatMessageWindowManager-OnBGViewTouchOutsideListener-onTouchOutside");
                        dismissPopupPanel();
                    }
                });

                // Shows the popup anchored to the icon.
                popupPanel.showPopup(floatMessageView);
                return;
            }
            // Grouped icon in freeform mode: the list is opened by the launch request below.
            attachView(floatMessageView);
            removeFloatMessageViewFromWindowReally();
            setTouchOrigin(-1.0f, -1.0f);
        }

        // Requests the launch or list and hides the icon; isMessageSent holds back shows until
        // message 29 runs.
        Message msg = handler.obtainMessage();
        msg.obj = packageNameAndMirrorType;
        msg.what = 29;
        msg.setData(data);
        handler.sendMessage(msg);
        handler.sendEmptyMessage(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        isMessageSent = true;
    }

    public void initViewsWithText() {
        // Rebuilds the delete zone views, also after a locale change.
        LogUtils.logInfo(TAG, "initViewsWithText");

        updateScreenSize();
        bgLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.deletezone_view,
                null);

        // The zone is square; both sides use one dimension.
        deleteZoneWidth = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_rectangle_size);
        deleteZoneHeight = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_rectangle_size);
        deleteZoneFrame = (FrameLayout) bgLayout.findViewById(R.id.delete_zone);

    }

    public void hideIconAndList() {
        // Hides the icon, delete zone, flip guide and message list, saving the position first.
        LogUtils.logDebug(TAG, "hideIconAndList");
        refreshView();
        setFloatMsgVisible(false);
        setFloatMessageHideByHandler();
        // 移除引导布局
        removeFlipSplitGuideView();
        if (MyWindowManager.isBigWindowVisible()) {
            MyWindowManager.setBigWindowVisible(false, 0, true);
        }
        if (MyWindowManager.getMessageListView() != null) {
            MyWindowManager.getMessageListView().setNeedShowLeftMessageIcon(false);
        }
        // Also notifies the background view through its handler with message 33.
        if (MyWindowManager.getBgView() != null) {
            Handler handler = MyWindowManager.getBgView().getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(33);
            }
        }
    }

    public void postDelayedUpdate() {
        // Debounces foreground changes: each call restarts the 50 ms delay.
        handler.removeCallbacks(processObserverTask);
        handler.postDelayed(processObserverTask, 50);
    }

    public boolean isInitialized() {
        // Returns isPendingInit.
        return isPendingInit;
    }

    public boolean isFloatIconOutsideOfScreen() {
        // True when the icon is attached and at least a quarter of its width lies past an edge of
        // the usable screen, or it overlaps the notch area.
        final int[] location = new int[2];
        final Rect rectOfIcon = new Rect();
        this.floatMessageView.getLocationOnScreen(location);
        rectOfIcon.left = location[0];
        rectOfIcon.top = location[1];
        rectOfIcon.right = rectOfIcon.left + this.floatMessageView.getWidth();
        rectOfIcon.bottom = rectOfIcon.top + this.floatMessageView.getHeight();
        LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen rectOfIcon = " + rectOfIcon);
        if (!rectOfIcon.isEmpty() && (null != this.windowManager)) {
            int left = 0, top = 0;
            int width = 0;
            int height = 0;
            Point screenSize = SmartMultWindowUtils.getDisplaySize(context);
            width = screenSize.x;
            height = screenSize.y;
            // A visible nav bar trims the usable screen on the side it occupies for the current
            // rotation.
            if (recentsTaskManager.isNavBarVisible()) {
                int navHeight = SmartMultWindowUtils.get_navigation_bar_height(context);

                switch (recentsTaskManager.getRotation()) {
                    case Surface.ROTATION_0:
                        height -= navHeight;
                        break;
                    case Surface.ROTATION_90:
                        width -= navHeight;
                        break;
                    case Surface.ROTATION_270:
                        left += navHeight;
                        break;
                    case Surface.ROTATION_180:
                        top += navHeight;
                        break;
                }
            }
            final Rect DisplayRect = new Rect(0, 0, width, height);

            LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen DisplayRect = " + DisplayRect +
                    ", screenWidth = " + width + ", screenHeight = " + height);
            if (!DisplayRect.isEmpty()) {
                // The threshold is a quarter of the view width, e.g. 40 px for a 160 px icon.
                final int quarterWidth = (int) (this.floatMessageView.getWidth() * 0.25f);
                if (ScreenCornerUtils.supportRoundCorner && floatMessageViewAdded) {
                    // With full display, any overlap with the ear rectangle, rotated with the
                    // screen, counts as outside.
                    if (alwaysFullDisplay) {
                        earphoneRect.setEmpty();
                        switch (recentsTaskManager.getRotation()) {
                            case Surface.ROTATION_0:
                                earphoneRect.set(ftDeviceRect);
                                break;
                            case Surface.ROTATION_90:
                                earphoneRect.left = 0;
                                earphoneRect.top = ftDeviceRect.left;
                                earphoneRect.right = ftDeviceRect.bottom;
                                earphoneRect.bottom = ftDeviceRect.right;
                                break;
                            case Surface.ROTATION_270:
                                earphoneRect.left = width - ftDeviceRect.height();
                                earphoneRect.top = ftDeviceRect.left;
                                earphoneRect.right = width;
                                earphoneRect.bottom = ftDeviceRect.right;
                                break;
                            default:
                                break;
                        }
                        if (Rect.intersects(earphoneRect, rectOfIcon)) {
                            LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen ear phone inscribeRect = " + ftDeviceRect);
                            return true;
                        }
                    } else {
                        // Without full display, reaching a quarter width past the status bar inset
                        // counts as outside.
                        switch (recentsTaskManager.getRotation()) {
                            case Surface.ROTATION_0:
                                if (inscribedTop - rectOfIcon.top >= quarterWidth) {
                                    return true;
                                }
                                break;
                            case Surface.ROTATION_90:
                                if (inscribeBottom - rectOfIcon.left >= quarterWidth) {
                                    return true;
                                }
                                break;
                            case Surface.ROTATION_270:
                                if (rectOfIcon.right - (DisplayRect.width() - inscribeBottom) >= quarterWidth) {
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen " +
                        "mFloatMessageViewAdded = " + floatMessageViewAdded +
                        " , 0 - rectOfIcon.left >= removeIconDistance = " + (0 - rectOfIcon.left >= quarterWidth) +
                        " , 0 - rectOfIcon.top >= removeIconDistance = " + (0 - rectOfIcon.top >= quarterWidth) +
                        " , rectOfIcon.right - DisplayRect.width() >= removeIconDistance = " + (rectOfIcon.right - DisplayRect.width() >= quarterWidth) +
                        " , rectOfIcon.bottom - DisplayRect.height() >= removeIconDistance = " + (rectOfIcon.bottom - DisplayRect.height() >= quarterWidth) +
                        " , rectOfIcon.right = " + rectOfIcon.right +
                        " , DisplayRect.width() = " + DisplayRect.width() +
                        " , removeIconDistance = " + quarterWidth);
                // Example: left inset 0, icon left at -50 and threshold 40: 0 - (-50) = 50, so the
                // icon is outside.
                return floatMessageViewAdded && ((left - rectOfIcon.left >= quarterWidth) ||
                        (top - rectOfIcon.top >= quarterWidth) ||
                        (rectOfIcon.right - DisplayRect.width() >= quarterWidth) ||
                        (rectOfIcon.bottom - DisplayRect.height() >= quarterWidth));
            }
            LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen DisplayRect.isEmpty() = " + DisplayRect.isEmpty());
            return false;
        }
        LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen rectOfIcon.isEmpty() = " +
                rectOfIcon.isEmpty() + ", mWindowManager = " + this.windowManager);
        return false;
    }

    /**
     * Queue entry: package name and instance (0 or 1).
     */
    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }

    /**
     * Locale changes rebuild the delete zone; theme or icon radius changes empty the icon cache.
     */
    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtils.logDebug(TAG, "ACTION_LOCALE_CHANGED initWhiteList");
                initViewsWithText();
            } else if ("intent.action.theme.changed".equals(action) || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) {
                if (appIconCache != null) {
                    appIconCache.clear();
                }
            }
        }
    }

    /**
     * Updates indicator when the gesture setting changes.
     */
    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            indicator = SmartMultWindowUtils.getNavigationGestureMode(context);
            LogUtils.logInfo(TAG, "IndicatorObserver mIndicator = " + indicator);
        }
    }

    /**
     * Updates alwaysFullDisplay when the setting changes; 1 means on.
     */
    class AlwaysFullDisplayObserver extends ContentObserver {
        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            alwaysFullDisplay = 1 == Settings.System.getInt(context.getContentResolver(), "always_full_screen_display", 0);
            LogUtils.logInfo(TAG, "AlwaysFullDisplayObserver mAlwaysFullDisplay = " + alwaysFullDisplay);
        }
    }

    /**
     * Actions handled by EmergencyEventsReceiver.
     */
    private interface EmergencyEvents {
        String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
        String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
        String ACTION_MEDIA_UNMOUNT_OR_EJECT = "android.intent.action.MEDIA_UNMOUNTED";
        String ACTION_MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";
        String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
        String FINGERPRINT_IDENTIFIED = "com.vivo.action.KEYGUARD_STATE_CHANGED";
    }

    /**
     * Screen, media, user, call, alarm and keyguard events hide every overlay; status bar clicks
     * on the shown app's notification hide the icon.
     */
    class EmergencyEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                LogUtils.logWarn(TAG, "EmergencyEventsReceiver-onReceive-action null, return");
                return;
            }

            LogUtils.logDebug(TAG, "EmergencyEventsReceiver-onReceive-action=" + action);
            if (action.equals(EmergencyEvents.ACTION_SCREEN_OFF) || action.equals(EmergencyEvents.ACTION_SCREEN_ON)
            		|| action.equals(EmergencyEvents.ACTION_MEDIA_UNMOUNT_OR_EJECT) || action.equals(EmergencyEvents.ACTION_MEDIA_EJECT)
                    || action.equals(EmergencyEvents.ACTION_USER_PRESENT)
                    || action.equals(ACTION_DEFALUT_ALARM) || action.equals(ACTION_EMERGENCY_CALL)
                    || action.equals(EmergencyEvents.FINGERPRINT_IDENTIFIED)) {
            	// Any pending emergency hide is replaced, so one hide runs.
            	if(handler.hasMessages(MSG_ADD_ABANDON_FOR_SAVEEMERGENCY)){
                    handler.removeMessages(MSG_ADD_ABANDON_FOR_SAVEEMERGENCY);
                }
            	handler.sendEmptyMessage(MSG_ADD_ABANDON_FOR_SAVEEMERGENCY);
            	// Calls, alarms, screen off and keyguard changes outside freeform mode persist the
            	// abandon list and mark it so releaseAllRes keeps it.
            	if((action.equals(ACTION_EMERGENCY_CALL) || action.equals(ACTION_DEFALUT_ALARM)
                        || action.equals(EmergencyEvents.ACTION_SCREEN_OFF) || action.equals(EmergencyEvents.FINGERPRINT_IDENTIFIED))
                        && !SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    saveEmergencyEvent(true);
                    isAbandonPkgNameSet = true;
                }
            } else if (action.equals("com.android.systemui.notimultiwindow")) {
                String notificationKey = intent.getStringExtra("notificationKey");
                LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-notificationKey=" + notificationKey);
                LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-mCurShowMessageAppPkgName=" + curShowMessagePkgName);
                // Only relevant while a single-app icon is attached.
                if(floatMessageViewAdded && !curShowMessagePkgName.isEmpty() && notificationKey != null){
                    String[] notificationKeyArr = notificationKey.split("\\|");
                    if (notificationKeyArr.length < 2) {
                        LogUtils.logWarn(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-unexpected notificationKey, return");
                        return;
                    }
                    // The key is split on "|": the second field is the package and the last the
                    // instance. Example: "a|com.example.chat|b|1" gives the package
                    // com.example.chat and instance 1.
                    String pkgName = notificationKeyArr[1];
                    LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-pkgName=" + pkgName);
                    if(curShowMessagePkgName.equals(pkgName)){
                        int arrLength = notificationKeyArr.length;
                        String instanceIdStr = arrLength >= 1 ? notificationKeyArr[arrLength - 1] : "";
                        int instanceId;
                        try {
                            instanceId = Integer.valueOf(instanceIdStr);
                        } catch (NumberFormatException e) {
                            LogUtils.logWarn(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-invalid instanceId, return");
                            return;
                        }
                        LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-instanceId=" + instanceId);
                        // Only the same instance hides the icon.
                        if(floatMessageView.getMirrorType() == instanceId){
                            handler.sendEmptyMessage(MSG_DELETE_ENTRYANDDISMISS_CF);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies launcher badge broadcasts for the main user to item counts.
     */
    class NotificationNumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiver action = " + action);
            String pkgName = null;
            String className = null;
            int notificationNum = 0;
            int notificationType = -1;
            // Each action uses its own extras and source type.
            boolean isChangeAppNum = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(action);
            if (isChangeAppNum) {
                pkgName = intent.getStringExtra("packageName");
                className = intent.getStringExtra("className");
                notificationNum = intent.getIntExtra("notificationNum", 0);
                notificationType = 3;
            } else if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("badge_count_package_name");
                className = intent.getStringExtra("badge_count_class_name");
                notificationNum = intent.getIntExtra("badge_count", 0);
                notificationType = 2;
            } else if ("launcher.action.NOTIFICATION_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("package_name");
                className = intent.getStringExtra("class_name");
                notificationNum = intent.getIntExtra("notification_count", 0);
                notificationType = 1;
            }

            // Broadcasts without both package and class names, even after trimming, are ignored.
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(className)) {
                return;
            }

            pkgName = pkgName.trim();
            className = className.trim();
            if (pkgName.length() == 0 || className.length() == 0) {
                return;
            }

            // Raises the recorded type when this one is higher; a lower type is dropped. Example:
            // after a type 2 broadcast, type 1 broadcasts for that package are ignored.
            if (badgeCountMap.get(pkgName) == null ||
                    badgeCountMap.get(pkgName) < notificationType) {
                badgeCountMap.put(pkgName, notificationType);
            }
            if (notificationType < badgeCountMap.get(pkgName)) {
                return;
            }

            // Main user counts belong to instance 0.
            String pkgAndInstanceID = pkgName + ":0";
            AppInfoItem appInfoItem = itemInfoMap.get(pkgAndInstanceID);
            if(appInfoItem == null){
                LogUtils.logWarn(TAG, "NotificationNumChangeReceiver-NOT at mItemInfoListMap, RETURN , pkgAndInstanceID = " + pkgAndInstanceID);
                return;
            }
            appInfoItem.notificationNum = notificationNum;
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiver-pkgAndInstanceID = " + pkgAndInstanceID);
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiver-notificationNum = " + notificationNum);
            Message message = Message.obtain();
            message.obj = pkgAndInstanceID;
            message.what = MSG_NOTIFICATION_NUM_CHANGE;
            // Pending count updates are collapsed into the newest.
            handler.removeMessages(MSG_NOTIFICATION_NUM_CHANGE);
            handler.sendMessage(message);
        }
    }

    /**
     * Same badge handling for the clone user, mapped to instance 1; it shares badgeCountMap with
     * the main receiver by package name.
     */
    class NotificationNumDoubleInstanceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiverDoubleInstance action = " + action);
            String pkgName = null;
            String className = null;
            int notificationNum = 0;
            int notificationType = -1;
            boolean isChangeAppNum = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(action);
            if (isChangeAppNum) {
                pkgName = intent.getStringExtra("packageName");
                className = intent.getStringExtra("className");
                notificationNum = intent.getIntExtra("notificationNum", 0);
                notificationType = 3;
            } else if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("badge_count_package_name");
                className = intent.getStringExtra("badge_count_class_name");
                notificationNum = intent.getIntExtra("badge_count", 0);
                notificationType = 2;
            } else if ("launcher.action.NOTIFICATION_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("package_name");
                className = intent.getStringExtra("class_name");
                notificationNum = intent.getIntExtra("notification_count", 0);
                notificationType = 1;
            }

            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(className)) {
                return;
            }

            pkgName = pkgName.trim();
            className = className.trim();
            if (pkgName.length() == 0 || className.length() == 0) {
                return;
            }

            if (badgeCountMap.get(pkgName) == null ||
                    badgeCountMap.get(pkgName) < notificationType) {
                badgeCountMap.put(pkgName, notificationType);
            }
            if (notificationType < badgeCountMap.get(pkgName)) {
                return;
            }
            // Clone user counts belong to instance 1.
            String pkgAndInstanceID = pkgName + ":1";
            AppInfoItem appInfoItem = itemInfoMap.get(pkgAndInstanceID);
            if(appInfoItem == null){
                LogUtils.logError(TAG, "NotificationNumChangeReceiverDoubleInstance-NOT at mItemInfoListMap, RETURN , pkgAndInstanceID = " + pkgAndInstanceID);
                return;
            }
            appInfoItem.notificationNum = notificationNum;
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiverDoubleInstance-pkgAndInstanceID = " + pkgAndInstanceID);
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiverDoubleInstance-notificationNum = " + notificationNum);
            Message message = Message.obtain();
            message.obj = pkgAndInstanceID;
            message.what = MSG_NOTIFICATION_NUM_CHANGE;
            handler.removeMessages(MSG_NOTIFICATION_NUM_CHANGE);
            handler.sendMessage(message);
        }
    }
}
