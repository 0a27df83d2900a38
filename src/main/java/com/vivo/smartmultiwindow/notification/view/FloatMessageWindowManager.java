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
import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.b.StopEvent;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.RoundImageView;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LockTaskModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the floating message icon when a message app posts a notification. It keeps per-app items
 * keyed by package and instance, and hides or prunes them as tasks change on screen.
 */
public class FloatMessageWindowManager {
    private static final String TAG = "FloatMessageWindowManager";
    private static String FLOAT_MSG_VIEW_X_KEY = "FloatMsgViewX";
    private static String FLOAT_MSG_VIEW_Y_KEY = "FloatMsgViewY";
    private static String FLOAT_MSG_VIEW_SCALE_Y_KEY = "FloatMsgViewScaleY";
    private static String FLOAT_MSG_VIEW_SCALE_X_KEY = "FloatMsgViewScaleX";
    private static String SPLIT_MODE_POSITION_X_KEY = "SplitModePositionX";
    private static String SPLIT_MODE_POSITION_Y_KEY = "SplitModePositionY";
    private static Bitmap cachedBitmap;
    public static boolean isFloatMsgEnabled;
    private static FloatMessageWindowManager instance;
    /**
     * Defaults to true when the property is unset.
     */
    public static boolean debugEnabled = SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);
    private static String ABANDON_PKG_NAME_KEY = "mabandon_pkg_name";
    private static int STATE_NONE = 0;
    private static int STATE_ACTIVE = 1;
    private static int STATE_HIDDEN = 2;
    private static HashMap<String, Integer> badgeCountMap = new HashMap<>();
    private static final ArrayList<String> excludedPackages =
        new ArrayList<>(Arrays.asList("com.qingqi.dianbo","com.zenmen.palmchat"));
    private int screenWidth;
    private DisplayMetrics displayMetrics;
    private int floatWidth;
    private int floatHeight;
    private int deleteZoneWidth;
    private int deleteZoneHeight;
    private Handler handler;
    private HashMap<String, Integer> abandonAppMap;
    private ArrayList<AbandonAppInfo> tempMsgPkgList;
    private HashMap<String, Integer> iconIndexMap;
    private int screenHeight;
    private int floatMsgWidth;
    private boolean isSplitEnabled;
    private boolean isFloatViewHidden;
    private SwitchObserver switchObserver;
    private UserObserver userObserver;
    private PackageReceiver packageReceiver;
    private ArrayList<String> messageAppList;
    private ArrayList<String> blackList;
    private ArrayList<String> hiddenList;
    private ArrayList<String> activityFullScreenNotFloatList;
    private ArrayList<String> cachedPkgList;
    private boolean isPkgListCached;
    private HashMap<String, AppInfoItem> itemInfoMap;
    private String lastPkgName;
    private HashMap extraMap;
    private List<ResolveInfo> resolveInfoList;
    private HashMap<String, ResolveInfo> resolveInfoMap;
    private AlwaysFullDisplayObserver alwaysFullDisplayObserver;
    private int indicator;
    private IndicatorObserver indicatorObserver;
    private int lastX;
    private int lastY;
    private boolean isReceiverRegistered;
    private SystemServicesProxy recentsTaskManager;
    private RelativeLayout bgLayout;
    private FrameLayout deleteZoneFrame;
    private AnimationDrawable animation;
    private RelativeLayout rootLayout;
    private FloatMsgPopupManager popupPanel = null;
    private HashMap<String, Drawable> appIconCache = null;
    private boolean isPanelShowing = false;
    private boolean flipGuideShowing = false;
    private boolean flipGuideAdded = false;
    private boolean flipGuideFirst = false;
    private boolean bgLayoutAdded = false;
    private boolean floatMessageViewAdded = false;
    private boolean isEnabled = true;
    private PackageManager packageManager = null;
    private ShortcutIconLoader iconLoader = null;
    private KeyguardManager keyguardManager = null;
    private String curShowMessagePkgName = "";
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int deviceHeight = 0;
    private int inscribedTop = 0;
    private int floatTopOffset = 0;
    private Point dragOffset = new Point();
    private Rect ftDeviceRect = new Rect();
    private Rect earphoneRect = new Rect();
    private int iconPadding = 0;
    private int edgeMargin = 0;
    private boolean alwaysFullDisplay = true;
    private int[] locationOnScreen = new int[2];
    private float cachedX = -1.0F;
    private float cachedY = -1.0F;
    private int dnRound = 0;
    private int retryCount = 0;
    private float savedScaleX = -1.0F;
    private float savedScaleY = -1.0F;
    private boolean isDragging = false;
    int pendingCount = 0;
    private boolean isAbandonPkgNameSet = false;
    private boolean isActSplitGuideFirst = false;
    private boolean isIconAutoHide = false;
    private boolean isNotiListenerRegistered = false;
    public boolean isMiniLauncherVisible = false;
    public boolean isCollapsed = true;
    private boolean isMessageSent = false;
    private boolean isAbleToHideIcon = true;
    public boolean iconSwitching = false;
    private VisibleTaskMonitor multiWindowHelper = null;
    private IActivityManager activityManager = null;
    private String smartMultiWindowSwitch = "on";
    private boolean isDestroyed = false;
    private int currentUserId = -10000;
    private boolean isPendingInit = false;
    private boolean exitPending = false;
    private int pendingMessageId = 0;
    /**
     * Decides whether a posted notification raises the float message icon. The checks run in
     * order, and any failed check returns quietly, leaving existing items as they are.
     */
    private NotificationListenerService notificationListener = new NotificationListenerService() {
        @Override
        public void onNotificationPosted(StatusBarNotification sbn) {
            LogUtils.logInfo("FloatMessageWindowManager", "onNotificationPosted-sbn = " + sbn
                + ", MyWindowManager.GetFlipMode() = " + MyWindowManager.isFlipMode());
            if (null != sbn) {
                if (null == sbn.getNotification()) {
                    return;
                }
            } else {
                return;
            }

            if(!SmartMultWindowUtils.checkCurrentUserId(false)){
                return;
            }
            // A notification passes only if it belongs to the current user, or to the double app
            // user while the current user is 0. A clone notification that arrives while another
            // user is in front is dropped.
            if (sbn.getUserId() != SmartMultWindowUtils.getCurrentUserId()
                    && (sbn.getUserId() != SmartMultWindowUtils.getDoubleAppUserId(context)
                    || SmartMultWindowUtils.getCurrentUserId() != 0)) {
                LogUtils.logInfo(TAG, "notification userid."+ sbn.getUserId());
                return;
            }
            if (LockTaskModeUtils.isInLockTaskMode(context.getApplicationContext())) {
                LogUtils.logInfo(TAG, "isInLockTaskMode.");
                return;
            }
            // While freeform is enabled and either the mini launcher is visible or the divider is
            // minimized, notifications are ignored.
            if (SmartMultWindowUtils.getFreeformEnabledFlag() && multiWindowHelper != null
                    && (multiWindowHelper.isMiniLauncherVisible() || StackDividerProvider.getInstance().isMinimized())) {
                LogUtils.logInfo(TAG, "isMiniLauncherVisible = " + multiWindowHelper.isMiniLauncherVisible()
                    + " , Divider.isMinimized() = " +
                    (StackDividerProvider.getInstance() != null && StackDividerProvider.getInstance().isMinimized()));
                return;
            }
            // Without freeform, an active split screen suppresses the float view.
            if(!SmartMultWindowUtils.getFreeformEnabledFlag()){
                if(SmartMultWindowUtils.isSplitScreenActive(context)){
                    LogUtils.logInfo("FloatMessageWindowManager","Recent Visible, return");
                    return;
                }
            }
            if (StackDividerProvider.getInstance().isDividerVisible() && VisibleTaskMonitor.isSoftLockNotified()) {
                LogUtils.logInfo(TAG, "software lock password activity show, return");
                return;
            }

            if (SmartMultWindowUtils.isMultiDisplayAfterInit()) {
                FreeFormController freeFormController = FreeFormController.getInstance(context);
                boolean bIsPrimaryDisplay = true;
                if (SmartMultWindowUtils.isMultiDisplayAfterInit() && null != freeFormController) {
                    int currentDisplayId = freeFormController.getCurrentDisplayId();
                    // A current display id of 4096 counts as not primary.
                    if (currentDisplayId == 4096) {
                        bIsPrimaryDisplay = false;
                    }
                }

                LogUtils.logInfo(TAG, "SmartMultWindowUtils.isDoubleDisplayPhone() = "
                    + SmartMultWindowUtils.isMultiDisplayAfterInit() + ", MyWindowManager.GetFlipMode() = " + MyWindowManager.isFlipMode() + " bIsPrimaryDisplay=" + bIsPrimaryDisplay);
                // On a multi display device the float view is never raised in flip mode. Outside
                // flip mode it is raised only while the primary display is current.
                if (!MyWindowManager.isFlipMode()) {

                    if (!bIsPrimaryDisplay) {
                        return;
                    }
                } else {
                    return;
                }
            }

            if (shouldIgnoreNotification(sbn)) {
                LogUtils.logInfo(TAG, "This notification is for group, ignore it.");
                return;
            }
            // 1 marks a notification posted by the cloned (double app) user
            int instanceId = 0;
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
            // Notifications from the mms service are filed under com.android.mms, so they match
            // the list entries and the key built below.
            if (packageName.equals("com.android.mms.service")) {
                packageName = "com.android.mms";
            }
            // This key is shared by abandonAppMap, itemInfoMap and iconIndexMap. It is the
            // package, a colon and the instance id, so "com.android.mms:1" is the cloned copy of
            // the messaging app and "com.android.mms:0" is the normal one.
            String pkgNameAndInstanceId = packageName + ":" + instanceId;

            LogUtils.logDebug(TAG, "onNotificationPosted-pkgNameAndInstanceID = " + pkgNameAndInstanceId);
            boolean isKeyguardRestricted = false;
            if (null != keyguardManager) {
                isKeyguardRestricted = keyguardManager.inKeyguardRestrictedInputMode();
            }

            // Under the keyguard the notification is only logged. If any of the three app lists is
            // still null, nothing is shown either.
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

                PendingIntent pi = notes.contentIntent;
                LogUtils.logDebug(TAG, "onNotificationPosted---PendingIntent=" + pi);
                LogUtils.logDebug(TAG, "onNotificationPosted---sbn.instance=" + instanceId);
                Icon largeIcon = notes.getLargeIcon();

                LogUtils.logDebug(TAG, "SmartMultWindowSharedPreferences.isWindowFullScreen(mContext)--TRUE");
                LogUtils.logDebug(TAG, "isOpenMultiWindow()=" + isAutoSplitEnabled());
                if (isAutoSplitEnabled()) {
                    String currentPKG = SmartMultWindowUtils.getCurrentRunningPkgName(context);
                    String currentClass = SmartMultWindowUtils.getCurrentRunningClassName(context);
                    LogUtils.logVerbose(TAG, "onNotificationPosted--sbn.isOngoing=" + sbn.isOngoing());
                    LogUtils.logVerbose(TAG, "onNotificationPosted--sbn.isClearable=" + sbn.isClearable());
                    LogUtils.logVerbose(TAG, "onNotificationPosted--currentPKG=" + SmartMultWindowUtils.getCurrentRunningPkgName(context));
                    if (sbn.isOngoing() || !sbn.isClearable()) {
                        LogUtils.logInfo(TAG, "onNotificationPosted------NogificationFlag from message app:0x"
                            + Integer.toHexString(sbn.getNotification().flags)
                            + "; And packageName is :" + sbn.getPackageName());
                        // Ongoing or non-clearable notifications never raise the float view, with
                        // one exception: a notification from com.tencent.mobileqq whose flags
                        // equal exactly 19. Any other flag value from that package is still
                        // dropped.
                        if (!(sbn.getNotification().flags == 19 && sbn.getPackageName().equals("com.tencent.mobileqq"))) {
                            LogUtils.logInfo(TAG, "onNotificationPosted------Not to show floatView.");
                            return;
                        }
                    }
                    // A notification without a content intent is dropped, because every item
                    // stores one.
                    if (null != pi) {
                        // The foreground app counts as split capable if it is in any of the three
                        // lists or its task supports split. A password or verifier activity in
                        // front always counts as capable.
                        boolean isSupportSplitApp = messageAppList.contains(currentPKG)
                            || blackList.contains(currentPKG)
                            || hiddenList.contains(currentPKG);
                        isSupportSplitApp = isSupportSplitApp
                            || SmartMultWindowUtils.isCurrentTaskSupportSplit(context.getApplicationContext(), false);
                        if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(currentClass)) {
                            LogUtils.logInfo(TAG,"soft lock PasswordActivity");
                            isSupportSplitApp = true;
                        }
                        boolean isActivityFullScreenNotFloat = activityFullScreenNotFloatList.contains(currentClass);
                        if (true == isSupportSplitApp) {
                            // A freeform task in front while the freeform flag is off turns split
                            // capability off again.
                            FreeFormController freeFormController = FreeFormController.getInstance(context);
                            if (null != freeFormController
                                && freeFormController.isFreeformTask(SystemServicesProxy.getInstance(context).getRunningTask())
                                && !SmartMultWindowUtils.getFreeformEnabledFlag()) {
                                LogUtils.logInfo(TAG, "onNotificationPosted-isSupportSplitApp change to false for freeform");
                                isSupportSplitApp = false;
                            }
                        }
                        // If the foreground app is not capable, or its activity is on the full
                        // screen no-float list, the notification is only logged and no item is
                        // created.
                        if (false == isSupportSplitApp || true == isActivityFullScreenNotFloat) {
                            LogUtils.logInfo(TAG, "onNotificationPosted-isSupportSplitApp = " + isSupportSplitApp
                                + ", isActivityFullScreenNotFloat = " + isActivityFullScreenNotFloat);
                        }

                        else if (!isAppOpenMultiWindow(packageName) || !messageAppList.contains(packageName) || null != abandonAppMap.get(pkgNameAndInstanceId)) {
                            LogUtils.logInfo(TAG, "onNotificationPosted-It's NOT able to show float message view, return.");
                        } else {

                            MessageEntry msg = new MessageEntry(packageName, instanceId);
                            // When this returns true the notification ends here, before item info
                            // is created or updated.
                            if (addTempleMsgChecked(msg)) {
                                return;
                            }

                            if (null == itemInfoMap) {
                                LogUtils.logError(TAG, "vivoSmartMultiWindowException-onNotificationPosted-mItemInfoListMap is NULL, RETURN.");
                                return;
                            }

                            if (null == itemInfoMap.get(pkgNameAndInstanceId)) {
                                // New items start at position 1 and take the notification's large
                                // icon.
                                AppInfoItem infoItem = new AppInfoItem(resolveInfoMap.get(packageName), 1);
                                infoItem.contentIntent = pi;
                                infoItem.instanceId = instanceId;
                                infoItem.position = 1;
                                if (SmartMultWindowUtils.isLockedApp(packageName)){
                                    infoItem.isFixed = true;
                                }
                                infoItem.icon = largeIcon;
                                itemInfoMap.put(pkgNameAndInstanceId, infoItem);
                                LogUtils.logInfo(TAG, "onNotificationPosted-create-mItemInfoListMap : " + itemInfoMap.get(pkgNameAndInstanceId));

                            } else {
                                LogUtils.logInfo(TAG, "onNotificationPosted-update-mItemInfoListMap : " + itemInfoMap.get(pkgNameAndInstanceId));
                                AppInfoItem infoItem = itemInfoMap.get(pkgNameAndInstanceId);
                                if (null != infoItem) {
                                    infoItem.contentIntent = pi;
                                    // On update, isFixed is worked out both ways, so an app that
                                    // is no longer locked loses the flag. A new item only ever has
                                    // it set to true.
                                    if (SmartMultWindowUtils.isLockedApp(packageName)){
                                        infoItem.isFixed = true;
                                    }else{
                                        infoItem.isFixed = false;
                                    }
                                    infoItem.icon = largeIcon;
                                    itemInfoMap.put(pkgNameAndInstanceId, infoItem);
                                }
                            }
                            isAbleToHideIcon = false;
                            // Any queued message 17 is dropped first, so only one stays pending
                            // and it carries the key of the newest notification.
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

        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
            LogUtils.logInfo(TAG, "onNotificationRemoved");
        }
    };
    private IProcessObserver processObserver = new IProcessObserver.Stub() {

        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
            postDelayedUpdate();
            
            // Any auto split dialog is dismissed whenever foreground activities change.
            GuideWindowManager.getInstance().dismissAutoSplitDialog();
        }

        @Override
        public void onProcessDied(int pid, int uid) {

        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
        }

    };

    /**
     * Runs after foreground changes. It either hides the icon and list, or drops entries for apps
     * that are now on screen in split mode.
     */
    private Runnable processObserverTask = new Runnable() {

        @Override
        public void run() {
            LogUtils.logInfo(TAG, "mProcessObserverRunnable");
            // A visible aux root task with the recents activity on top sets isPendingInit and
            // sends StopEvent(true). Any other top activity leaves both unchanged. A missing or
            // hidden aux task clears isPendingInit and sends StopEvent(false).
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

            // A missing setting reads as -1. Only an option of 0 with split screen inactive keeps
            // the icon and list. Any other value hides them.
            int audoSplitOption = Settings.System.getInt(context.getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit.option", -1);
            // In multi display mode, flip mode or forced show stops the update before anything is
            // hidden or pruned.
            if (SmartMultWindowUtils.isMultiDisplayAfterInit() &&
                    (MyWindowManager.isFlipMode() || MyWindowManager.isForceShow())) {
                return;
            } else if (!StackDividerProvider.getInstance().isDividerVisible()) {
                if (audoSplitOption == 0 && !SmartMultWindowUtils.isSplitScreenActive(context)) {
                    return;
                }
                hideIconAndList();
            } else {
                ActivityTaskManager.RootTaskInfo dockedRootTaskInfo = recentsTaskManager.getSplitRootTaskInfo();
                ActivityTaskManager.RootTaskInfo fullRootTaskInfo = recentsTaskManager.getFreeformRootTaskInfo();

                // Both the split and freeform root tasks, and their top activities, are required.
                // If either is absent, the update stops without touching the float view.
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
                // childTaskUserIds must not be empty here. Its last entry is read as the user of
                // the top task.
                int topUserIdAtDockedRootTask = dockedRootTaskInfo.childTaskUserIds[dockedRootTaskInfo.childTaskUserIds.length - 1];
                topUserIdAtDockedRootTask = isCurrentUserId(topUserIdAtDockedRootTask);
                String topPkgNameAtFullRootTask = fullRootTaskTopActivity.getPackageName();
                int topUserIdAtFullRootTask = fullRootTaskInfo.childTaskUserIds[fullRootTaskInfo.childTaskUserIds.length - 1];
                topUserIdAtFullRootTask = isCurrentUserId(topUserIdAtFullRootTask);
                // When a password or software verifier activity covers a task, the package and
                // user behind it come from VisibleTaskMonitor instead. This lets the locked app's
                // entry still be matched and removed.
                if(SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(dockedRootTaskTopActivity.flattenToShortString())) {
                    topPkgNameAtDockedRootTask = VisibleTaskMonitor.getRecentTopPackageName();
                    topUserIdAtDockedRootTask = VisibleTaskMonitor.getRecentTopUserId();
                }
                if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(fullRootTaskTopActivity.flattenToShortString())) {
                    topPkgNameAtFullRootTask = VisibleTaskMonitor.getRecentBotPackageName();
                    topUserIdAtFullRootTask = VisibleTaskMonitor.getRecentBotUserId();
                }
                if (null == topPkgNameAtDockedRootTask || null == topPkgNameAtFullRootTask) {
                    LogUtils.logError(TAG, "mProcessObserverRunnable-topPkgNameAtDockedRootTask = " + topPkgNameAtDockedRootTask
                        + ", topPkgNameAtFullRootTask = " + topPkgNameAtFullRootTask);
                    return;
                }

                // A null messageAppList is only logged. Processing then goes on as if the
                // whitelist check had passed.
                if (null != messageAppList) {
                    if (!messageAppList.contains(topPkgNameAtDockedRootTask) && !messageAppList.contains(topPkgNameAtFullRootTask)) {
                        LogUtils.logInfo(TAG, "mProcessObserverRunnable-there is not any msg APP at whitelist , RETURN.");
                        return;
                    }
                } else {
                    LogUtils.logError(TAG, "mProcessObserverRunnable-mMessageList is NULL......");
                }

                if (floatMessageViewAdded) {
                    if (null == tempMsgPkgList) {
                        LogUtils.logError(TAG, "mProcessObserverRunnable-mTempleMsgPkgList is NULL , RETURN!");
                        return;
                    }

                    // With one pending app, the icon and list hide only when that package, with a
                    // mirror type equal to the task user, is on top of either task.
                    if (tempMsgPkgList.size() == 1) {
                        if ((topPkgNameAtDockedRootTask.equals(floatMessageView.getPackageName()) && (floatMessageView.getMirrorType() == topUserIdAtDockedRootTask)) ||
                            (topPkgNameAtFullRootTask.equals(floatMessageView.getPackageName()) && (floatMessageView.getMirrorType() == topUserIdAtFullRootTask))) {
                            hideIconAndList();
                        }
                    } else if (tempMsgPkgList.size() > 1) {
                        //remove the apps that have entered split mode
                        if (null != iconIndexMap.get(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask)) {
                            removeTempMsgPkg(topPkgNameAtDockedRootTask, topUserIdAtDockedRootTask);
                            iconIndexMap.remove(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask);
                            itemInfoMap.remove(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask);
                        }
                        if (null != iconIndexMap.get(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask)) {
                            removeTempMsgPkg(topPkgNameAtFullRootTask, topUserIdAtFullRootTask);
                            iconIndexMap.remove(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask);
                            itemInfoMap.remove(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask);
                        }
                        // If both top apps were removed and nothing remains, this branch is
                        // skipped and the count shown becomes 0.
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

                if (MyWindowManager.isBigWindowVisible()) {
                    FloatWindowBigView mMessageListView = MyWindowManager.getMessageListView();
                    //drop the top apps of the docked and full tasks from the message list
                    List<AppInfoItem> removeList = new ArrayList<>();
                    // Matches are collected in removeList and removed after the loops. Removing
                    // from getOnApps() while iterating over it would throw
                    // ConcurrentModificationException.
                    if (null != mMessageListView.getOnAppsMap().get(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask)) {
                        mMessageListView.getOnAppsMap().remove(topPkgNameAtDockedRootTask + ":" + topUserIdAtDockedRootTask);
                        for (AppInfoItem appInfPkg : mMessageListView.getOnApps()) {
                            if (appInfPkg.resolveInfo.activityInfo.packageName.equals(topPkgNameAtDockedRootTask) && (appInfPkg.instanceId == topUserIdAtDockedRootTask)) {
                                removeList.add(appInfPkg);
                            }
                        }
                    }
                    if (null != mMessageListView.getOnAppsMap().get(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask)) {
                        mMessageListView.getOnAppsMap().remove(topPkgNameAtFullRootTask + ":" + topUserIdAtFullRootTask);
                        for (AppInfoItem appInfPkg : mMessageListView.getOnApps()) {
                            if (appInfPkg.resolveInfo.activityInfo.packageName.equals(topPkgNameAtFullRootTask) && (appInfPkg.instanceId == topUserIdAtFullRootTask)) {
                                removeList.add(appInfPkg);
                            }
                        }
                    }
                    mMessageListView.getOnApps().removeAll(removeList);
                    // With one app or none left, the list window is closed instead of refreshed.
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
    private int displayMode;
    private int downX;
    private int downY;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager.LayoutParams deleteLayoutParams;
    private Point deleteZoneOrigin;
    private Point defaultPoint;
    private Point defaultPos;
    private Rect boundsRect;
    private ContentResolver contentResolver;
    private SharedPreferences prefs;
    private ConfigChangeReceiver localeThemeReceiver;

    /**
     * A package name paired with an instance id, the same two parts as the key built from them.
     */
    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }

    /**
     * Reacts to locale, theme and icon radius broadcasts.
     */
    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtils.logDebug(TAG, "ACTION_LOCALE_CHANGED initWhiteList");
                // A locale change rebuilds the view texts.
                initViewsWithText();
            } else if ("intent.action.theme.changed".equals(action) || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) {
                // Theme or icon radius changes empty the icon cache, so icons are loaded again in
                // the new style.
                if (appIconCache != null) {
                    appIconCache.clear();
                }
            }
        }
    }

    /**
     * Tracks the navigation gesture mode in indicator.
     */
    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Read again on every change of the observed setting.
            indicator = SmartMultWindowUtils.getNavigationGestureMode(context);
            LogUtils.logInfo(TAG, "IndicatorObserver mIndicator = " + indicator);
        }
    }

    /**
     * Tracks the always full screen display setting.
     */
    class AlwaysFullDisplayObserver extends ContentObserver {
        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only a stored value of 1 turns this on, and a missing setting reads as 0. The field
            // stays true until the first change is observed.
            alwaysFullDisplay = 1 == Settings.System.getInt(context.getContentResolver(), "always_full_screen_display", 0);
            LogUtils.logInfo(TAG, "AlwaysFullDisplayObserver mAlwaysFullDisplay = " + alwaysFullDisplay);
        }
    }


}
