/*
 * Collects posted notifications into a per-app queue and shows them as an overlay icon or as a
 * list, all on the main thread. The listener hands each notification to the main-looper handler.
 * onMessagePosted filters it and updates itemInfoMap, and MESSAGE_SHOW_FLOAT_MESSAGE then builds
 * or refreshes the icon from that map; the hide message removes it after idle time. itemInfoMap
 * and abandonedKeys are the shared state: the icon, the list window (filled by fillMessageList and
 * read back by takeBackListItems) and the open and abandon calls all edit them. init must run
 * before any message is accepted, and the drag view drives the move, delete-zone and spring
 * methods during a gesture.
 */
package com.vivo.smartmultiwindow.freeform.notification;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.freeform.FreeFormIconManager;
import com.vivo.smartmultiwindow.notification.view.AppInfoItem;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.springkit.scroll.ScrollMath;
import com.vivo.springkit.scroll.SpringScroller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Float messages while a game or a full-screen app ("freeform fullscreen app") is in front: the
 * freeform twin of FloatMessageWindowManager. A notification from an enabled app shows as a
 * draggable icon at the screen edge (FreeFormFloatMessageView). A tap opens the app in a small
 * window, or the message list (FreeFormMyWindowManager) when several apps are waiting. Dropping
 * the icon, or a list entry, on the delete zone abandons that app's messages until it is opened
 * again. Started by FreeFormFloatMessageService (init / releaseResources).
 */
public class FreeFormFloatMessageWindowManager {
    private static final String TAG = "FreeFormFloatMessageWindowManager";
    /** Hides the icon; sent 7 s after the last touch. */
    static final int MESSAGE_SET_FLOAT_MESSAGE_HIDE = 16;
    /** Shows or refreshes the icon for the pending messages. */
    static final int MESSAGE_SHOW_FLOAT_MESSAGE = 17;
    /** Message list closed by cancel or screen off: pending messages are dropped. */
    static final int MESSAGE_MESSAGE_LIST_GONE = 23;
    /** Message list closed by back or home: the rest shows as the icon again. */
    static final int MESSAGE_MESSAGE_LIST_GONE_BACK = 25;
    /** A list item was opened or the list was left: the rest shows as the icon again. */
    static final int MESSAGE_MESSAGE_LIST_ITEM_CLICKED = 32;
    private static final long HIDE_DELAY_MS = 7000L;
    /**
     * Stores one boolean switch per app, keyed by package name, with the clone prefix in front for
     * instance 1.
     */
    private static final String PREFS_MESSAGE_ENABLE = "FreeformMessageEnable";
    /**
     * Stores the icon's last place under the keys "x" and "y".
     */
    private static final String PREFS_POSITION = "FreeformFloatMessagePosition";
    private static final String CLONE_PREFIX = "\u2161\u00b7";

    private static FreeFormFloatMessageWindowManager instance;

    /** True while a finger is down on the icon or on a list icon being dragged. */
    public boolean isFullScreen = false;
    /** False from a press until the icon has moved; the icon keeps its saved place meanwhile. */
    public boolean isDefaultPosition = true;
    /** True while the icon is being dropped into the delete zone. */
    public boolean isAnimating = false;

    private final Context context;
    private final WindowManager windowManager;
    private final PackageManager packageManager;
    private final KeyguardManager keyguardManager;
    private final Handler handler;
    private final SharedPreferences enablePrefs;
    private final SharedPreferences positionPrefs;
    /** Pending messages by "package:instanceId", oldest first; AppInfoItem.position is the count. */
    private final LinkedHashMap<String, AppInfoItem> itemInfoMap = new LinkedHashMap<>();
    /**
     * Holds "package:instanceId" keys whose messages onMessagePosted ignores. Keys leave only
     * through removeAbandonedPkg or startAppInFreeform, so an abandoned app stays silent until it
     * is opened.
     */
    private final HashSet<String> abandonedKeys = new HashSet<>();
    /**
     * Packages that can open in a small window, used by isMessageAppEnabled for apps with no
     * stored switch. It is read in init, so it is only read again after releaseResources and
     * another init.
     */
    private ArrayList<String> freeformApps = new ArrayList<>();

    private FreeFormFloatMessageView floatMessageView;
    private ImageView appIconView;
    private TextView notiNumView;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Whether floatMessageView is attached to the window manager. It gates removeView and
     * updateViewLayout, and it is set only after addView succeeds.
     */
    private boolean floatMessageViewAdded = false;
    private FrameLayout deleteZoneLayout;
    private ImageView deleteZoneView;
    private WindowManager.LayoutParams deleteZoneParams;
    private boolean deleteZoneAdded = false;
    /**
     * Screen rectangle of the delete zone, set by initDeleteZonePosition and read by
     * isWithinDeleteZone.
     */
    private final Rect deleteZoneRect = new Rect();

    /**
     * Pixel sizes from resources, read again in showFloatMessage when the density changes.
     */
    private int iconSize;
    private int edgeMargin;
    private int defaultY;
    private int deleteZoneSize;
    private int deleteZoneBottom;
    /**
     * Real display size including system bars, refreshed on rotation, on density change and each
     * time the delete zone is shown.
     */
    private int screenWidth;
    private int screenHeight;
    private boolean isMoving = false;
    private final Point touchPoint = new Point();
    /**
     * Guards init so the listener and the app list are set up once; onMessagePosted also drops
     * every notification while this is false.
     */
    private boolean initialized = false;
    private boolean notiListenerRegistered = false;

    /**
     * Registered by hand as a system-service listener, so it receives notifications only between
     * registerNotificationListener and unregisterNotificationListener.
     */
    private final NotificationListenerService notificationListener = new NotificationListenerService() {
        @Override
        public void onNotificationPosted(StatusBarNotification sbn) {
            // Binder thread: all state is handled on the main thread.
            handler.post(() -> onMessagePosted(sbn));
        }

        // Removals are ignored: a message stays pending until it is opened, abandoned or cleared
        // by this class.
        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
        }
    };

    private FreeFormFloatMessageWindowManager(Context context) {
        // The application context is kept when there is one, so the singleton does not hold on to
        // whichever activity or service first called getInstance.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        packageManager = this.context.getPackageManager();
        keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        // Both preference files live in device-protected storage, which can be read before the
        // user first unlocks the device.
        Context deContext = this.context.createDeviceProtectedStorageContext();
        enablePrefs = deContext.getSharedPreferences(PREFS_MESSAGE_ENABLE, Context.MODE_PRIVATE);
        positionPrefs = deContext.getSharedPreferences(PREFS_POSITION, Context.MODE_PRIVATE);
        // Listener callbacks are posted to this main-looper handler, so they run on the same
        // thread as the view code that reads the maps.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_SET_FLOAT_MESSAGE_HIDE:
                        // A finger on the icon postpones the hide.
                        if (isFullScreen || isMoving) {
                            sendEmptyMessageDelayed(MESSAGE_SET_FLOAT_MESSAGE_HIDE, 1000L);
                            break;
                        }
                        removeFloatMessageView();
                        break;
                    case MESSAGE_SHOW_FLOAT_MESSAGE:
                        showFloatMessageView();
                        break;
                    case MESSAGE_MESSAGE_LIST_GONE:
                        // The list is taken back first so that its entries return to itemInfoMap
                        // and the list's own data is emptied. The clear then drops them all,
                        // unlike the two cases below, which show them again.
                        takeBackListItems();
                        itemInfoMap.clear();
                        removeFloatMessageView();
                        break;
                    case MESSAGE_MESSAGE_LIST_GONE_BACK:
                    case MESSAGE_MESSAGE_LIST_ITEM_CLICKED:
                        takeBackListItems();
                        showFloatMessageView();
                        break;
                    default:
                        break;
                }
            }
        };
        // Sizes must be ready before the first show, because showFloatMessageView reads them to
        // place the icon.
        loadDimensions();
        updateScreenSize();
    }

    /**
     * Synchronized so two first callers on different threads get the same instance; the context of
     * the first call is the one kept.
     */
    public static synchronized FreeFormFloatMessageWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FreeFormFloatMessageWindowManager(context);
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Starts listening to notifications. Runs once until releaseResources.
     */
    public void init(Context ctx) {
        LogUtils.logInfo(TAG, "init initialized = " + initialized);
        if (initialized) {
            return;
        }
        // A null result keeps the list already held.
        ArrayList<String> apps = SmartMultWindowUtils.getFreeformEnabledApps(context, -1);
        if (apps != null) {
            freeformApps = apps;
        }
        registerNotificationListener();
        initialized = true;
    }

    public void releaseResources() {
        LogUtils.logInfo(TAG, "releaseResources");
        unregisterNotificationListener();
        // Clears pending messages and both overlays. abandonedKeys is left as it is, so apps
        // abandoned earlier stay silent after a restart of the service.
        hideIconAndList();
        if (FreeFormMyWindowManager.getBigView() != null) {
            FreeFormMyWindowManager.removeBigWindow(context);
        }
        initialized = false;
    }

    private void registerNotificationListener() {
        if (notiListenerRegistered) {
            return;
        }
        try {
            // Registers for the current user. notiListenerRegistered stays false on failure, so an
            // init after releaseResources tries again.
            notificationListener.registerAsSystemService(context,
                    new ComponentName(context.getPackageName(), getClass().getCanonicalName()),
                    UserHandle.USER_CURRENT);
            notiListenerRegistered = true;
        } catch (RemoteException e) {
            LogUtils.logErrorWithThrowable(TAG, "Unable to register notification listener", e);
        }
    }

    private void unregisterNotificationListener() {
        if (!notiListenerRegistered) {
            return;
        }
        try {
            notificationListener.unregisterAsSystemService();
            notiListenerRegistered = false;
        } catch (RemoteException e) {
            LogUtils.logErrorWithThrowable(TAG, "Unable to unregister notification listener", e);
        }
    }

    private void loadDimensions() {
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.freeform_float_icon_size);
        edgeMargin = context.getResources().getDimensionPixelSize(R.dimen.freeform_float_icon_edge_margin);
        defaultY = context.getResources().getDimensionPixelSize(R.dimen.freeform_float_icon_default_y);
        deleteZoneSize = context.getResources().getDimensionPixelSize(R.dimen.freeform_deletezone_size);
        deleteZoneBottom = context.getResources().getDimensionPixelSize(R.dimen.freeform_deletezone_bottom);
    }

    private void updateScreenSize() {
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
    }

    // ----------------------------------------------------------------------------------------
    // When messages are shown

    /**
     * True when the top app is on the FreeFormFullScreenApp list.
     */
    public boolean isVivoFreeformFullscreenApp() {
        // A null package gives false. The configured list is used, and the list from
        // SmartMultWindowUtils is read only when the configured one is null or empty.
        String pkg = SmartMultWindowUtils.getCurrentRunningPkgName(context);
        ArrayList<String> fullScreenApps = MultiWindowConfig.getInstance().getList(10);
        if (fullScreenApps == null || fullScreenApps.isEmpty()) {
            fullScreenApps = SmartMultWindowUtils.getFreeformFullScreenApps(context);
        }
        return pkg != null && fullScreenApps != null && fullScreenApps.contains(pkg);
    }

    public boolean isRecentsShowing() {
        // Only the exact string "true" counts; an unset property reads as "false".
        return "true".equals(SystemProperties.get("sys.vivo.recent_visible", "false"));
    }

    /**
     * Off unless game mode runs with its do-not-disturb switch on.
     */
    public boolean isGameModeOff() {
        // Example: is_game_mode 1 with game_do_not_disturb 0 gives true, and canShowMessages then
        // blocks messages whenever notificationMode is 0.
        return getSystemInt("is_game_mode", 0) != 1 || getSystemInt("game_do_not_disturb", 0) != 1;
    }

    public boolean isGameModeShieldMessages() {
        return getSystemInt("enabled_shield_top_preview", 0) == 1
                || getSystemInt("gamecube_block_notification_on", 0) == 1;
    }

    /**
     * True unless the top game is on the game's float-message disable list.
     */
    public boolean isCurrentGameNotInWhiteList() {
        return !SmartMultWindowUtils.isFloatMessageDisabled(context, SmartMultWindowUtils.getCurrentRunningPkgName(context));
    }

    public boolean isCurrentGameCompetitonModeEnabled() {
        return getSystemInt("enabled_competition_mode", 0) == 1
                || getSystemInt("gamecube_block_pic_in_pic", 0) == 1;
    }

    /**
     * Any exception from the settings provider is logged and turned into the default, so each
     * check above falls back to its off value.
     */
    private int getSystemInt(String key, int def) {
        try {
            return Settings.System.getInt(context.getContentResolver(), key, def);
        } catch (Exception e) {
            LogUtils.logError(TAG, "getSystemInt " + key + " e = " + e);
            return def;
        }
    }

    /**
     * The same test as FreeFormFloatMessageService uses to let SystemUI hand its heads-up
     * notifications over to this class.
     */
    private boolean canShowMessages() {
        if (!isVivoFreeformFullscreenApp()) {
            return false;
        }
        // The game checks apply only while notificationMode is 0; with any other mode only the
        // full-screen-app test and the keyguard test decide.
        if (ScreenObserverService.notificationMode == 0 && (isRecentsShowing()
                || VisibleTaskMonitor.isSoftLockNotified() || isGameModeOff() || isGameModeShieldMessages()
                || !isCurrentGameNotInWhiteList() || isCurrentGameCompetitonModeEnabled())) {
            return false;
        }
        // A missing KeyguardManager counts as unlocked; a locked, input-restricted screen blocks
        // messages.
        return keyguardManager == null || !keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * The user's switch for the app (clone apps under the clone prefix); apps without a switch
     * count as on when they can open in a small window.
     */
    private boolean isMessageAppEnabled(String pkg, int instanceId) {
        // Example: instance 1 of a package looks up the clone prefix plus the package name, and
        // instance 0 looks up the package name alone. A stored switch wins even for a package that
        // is not in freeformApps.
        String key = (instanceId == 1 ? CLONE_PREFIX : "") + pkg;
        if (enablePrefs.contains(key)) {
            return enablePrefs.getBoolean(key, true);
        }
        return freeformApps.contains(pkg);
    }

    private void onMessagePosted(StatusBarNotification sbn) {
        if (sbn == null || !initialized) {
            return;
        }
        String pkg = sbn.getPackageName();
        // Messages posted by the MMS service package are filed under the messaging app, so they
        // share its key, its switch and its launcher entry.
        if ("com.android.mms.service".equals(pkg)) {
            pkg = "com.android.mms";
        }
        int userId = sbn.getUserId();
        // A notification counts as the clone only when it comes from another user who is the
        // double-app user. Example: with double-app user D, a message for pkg from user D gives
        // key "pkg:1", and one from this process's user gives "pkg:0".
        int instanceId = (userId != UserHandle.myUserId()
                && userId == SmartMultWindowUtils.getDoubleAppUserId(context)) ? 1 : 0;
        String key = pkg + ":" + instanceId;
        Notification notification = sbn.getNotification();
        LogUtils.logDebug(TAG, "onMessagePosted key = " + key);
        // Ongoing or non-clearable notifications, and ones with no content intent, are never
        // queued, because a tap on them would have nothing to open.
        if (sbn.isOngoing() || !sbn.isClearable() || notification == null || notification.contentIntent == null) {
            return;
        }
        // Also dropped are abandoned keys, switched-off apps, the app already on top, and any
        // message while canShowMessages says no. The cheap checks run before canShowMessages,
        // which reads several settings.
        if (abandonedKeys.contains(key) || !isMessageAppEnabled(pkg, instanceId)
                || pkg.equals(SmartMultWindowUtils.getCurrentRunningPkgName(context)) || !canShowMessages()) {
            return;
        }
        // Without a launcher activity there is nothing to open or list, so the message is ignored.
        ResolveInfo resolveInfo = getResolveInfo(pkg);
        if (resolveInfo == null) {
            return;
        }
        // Removing the entry before the put moves an existing key to the end of the insertion
        // order; put alone would keep its old place.
        AppInfoItem item = itemInfoMap.remove(key);
        if (item == null) {
            item = new AppInfoItem(resolveInfo, 0);
            // unreadCount carries the instance id (0 or 1) through the whole flow: the icon, the
            // list and startAppInFreeform all read it as the mirror type.
            item.unreadCount = instanceId;
        }
        // Example: a third message from the same app raises position from 2 to 3, and the icon's
        // badge is the sum of these counts.
        item.position++;
        // Only the newest notification's intent and large icon are kept, so opening the app goes
        // to its latest message.
        item.contentIntent = notification.contentIntent;
        item.icon = notification.getLargeIcon();
        item.isFixed = SmartMultWindowUtils.isLockedApp(pkg);
        // The newest app goes last, so it is the one the icon shows.
        itemInfoMap.put(key, item);
        // With the list open, the new message goes straight into it. Otherwise any queued show is
        // replaced, so a burst of messages leads to one refresh.
        if (FreeFormMyWindowManager.isBigWindowVisible()) {
            fillMessageList();
        } else {
            handler.removeMessages(MESSAGE_SHOW_FLOAT_MESSAGE);
            handler.sendEmptyMessage(MESSAGE_SHOW_FLOAT_MESSAGE);
        }
    }

    private ResolveInfo getResolveInfo(String pkg) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkg);
        // Only the first matching launcher activity is used; a null or empty result means the app
        // has none.
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        return (infos == null || infos.isEmpty()) ? null : infos.get(0);
    }

    /**
     * The icon of pkg; instanceId 1 gets the clone user's badge.
     */
    public Drawable getMsgAppIcon(String pkg, int instanceId) {
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            LogUtils.logError(TAG, "getMsgAppIcon " + pkg + " e = " + e);
            return packageManager.getDefaultActivityIcon();
        }
        if (instanceId == 1) {
            // The clone copy gets the badge of the double-app user, so the two instances look
            // different on the icon and in the list.
            icon = packageManager.getUserBadgedIcon(icon, UserHandle.of(SmartMultWindowUtils.getDoubleAppUserId(context)));
        }
        return icon;
    }

    public void removeMsgInfo(String key) {
        // Drops the pending entry without abandoning it, so later messages from the app still
        // show.
        itemInfoMap.remove(key);
    }

    /**
     * Lets the app's messages show again (it was opened another way).
     */
    public void removeAbandonedPkg(String pkg, int instanceId) {
        abandonedKeys.remove(pkg + ":" + instanceId);
    }

    /**
     * A list entry was dropped on the delete zone.
     */
    public void markAbandoned(String pkg, int instanceId) {
        String key = pkg + ":" + instanceId;
        LogUtils.logInfo(TAG, "markAbandoned " + key);
        abandonedKeys.add(key);
        // Abandoning also drops the pending entry, so the app leaves the icon and the badge count
        // at once.
        itemInfoMap.remove(key);
    }

    /**
     * The icon was dropped on the delete zone: every app it stands for is abandoned.
     */
    public void setAbandonPkgName() {
        // Every pending key is abandoned, including apps behind a multi-app icon whose icon was
        // not the one shown.
        abandonedKeys.addAll(itemInfoMap.keySet());
        itemInfoMap.clear();
    }

    /**
     * Opens the app in a small window, from its notification when there is one.
     */
    public void startAppInFreeform(PendingIntent pendingIntent, String pkg, ComponentName componentName, int mirrorType) {
        LogUtils.logInfo(TAG, "startAppInFreeform pkg = " + pkg + ", mirrorType = " + mirrorType);
        // mirrorType is the instance id. Opening clears both the abandonment and the pending entry
        // for that instance, so later messages count from zero.
        removeAbandonedPkg(pkg, mirrorType);
        itemInfoMap.remove(pkg + ":" + mirrorType);
        // The notification's PendingIntent is preferred; without one the launcher component is
        // started in a small window.
        if (pendingIntent != null) {
            FreeFormController.getInstance(context).startActivityFromPendingIntent(pendingIntent, pkg, mirrorType);
        } else {
            FreeFormController.getInstance(context).startActivityInFreeForm(pkg, componentName, mirrorType);
        }
    }

    public void hideIconAndList() {
        LogUtils.logDebug(TAG, "hideIconAndList");
        // A queued show is cancelled first, so it cannot bring the icon back right after it is
        // removed.
        handler.removeMessages(MESSAGE_SHOW_FLOAT_MESSAGE);
        itemInfoMap.clear();
        removeFloatMessageView();
        updateBlockButton(false);
        if (FreeFormMyWindowManager.isBigWindowVisible()) {
            FreeFormMyWindowManager.setBigWindowVisible(false, -1, false);
        }
    }

    // ----------------------------------------------------------------------------------------
    // The icon

    private void showFloatMessageView() {
        // Nothing pending, or the list already open, means no icon; a stale icon is removed as
        // well.
        if (itemInfoMap.isEmpty() || FreeFormMyWindowManager.isBigWindowVisible()) {
            removeFloatMessageView();
            return;
        }
        // The view is inflated once and reused; showFloatMessage nulls it so that new density
        // values take effect.
        if (floatMessageView == null) {
            floatMessageView = (FreeFormFloatMessageView) LayoutInflater.from(context).inflate(R.layout.freeform_float_message_view, null);
            appIconView = floatMessageView.findViewById(R.id.freeform_msg_app_icon);
            notiNumView = floatMessageView.findViewById(R.id.freeform_msg_num);
        }
        AppInfoItem latest = null;
        int total = 0;
        // Iteration follows insertion order, so the last item is the newest app. Example: counts 2
        // and then 3 give latest as the second app and a total of 5.
        for (AppInfoItem item : itemInfoMap.values()) {
            latest = item;
            total += item.position;
        }
        floatMessageView.setPackageName(latest.getPackageName());
        floatMessageView.setMirrorType(latest.unreadCount);
        floatMessageView.setIsMultiIcon(itemInfoMap.size() > 1);
        floatMessageView.resetReleaseState();
        appIconView.setImageDrawable(getMsgAppIcon(latest.getPackageName(), latest.unreadCount));
        notiNumView.setText(String.valueOf(total));
        notiNumView.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
        // On the first show the saved place is used, defaulting to the right edge at defaultY.
        // adjustIconPosition(false) pulls it back on screen in case the screen size changed since
        // it was saved. Later shows keep the current params.
        if (layoutParams == null) {
            layoutParams = createLayoutParams();
            layoutParams.x = positionPrefs.getInt("x", screenWidth - iconSize - edgeMargin);
            layoutParams.y = positionPrefs.getInt("y", defaultY);
            adjustIconPosition(false);
        }
        // Alpha is restored because a drag or a drop may have faded the icon.
        floatMessageView.setAlpha(1f);
        if (!floatMessageViewAdded) {
            try {
                windowManager.addView(floatMessageView, layoutParams);
                floatMessageViewAdded = true;
            } catch (Exception e) {
                LogUtils.logError(TAG, "showFloatMessageView e = " + e);
            }
        } else {
            updateFloatMessageLayout();
        }
        // Each show restarts the hide countdown.
        handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        handler.sendEmptyMessageDelayed(MESSAGE_SET_FLOAT_MESSAGE_HIDE, HIDE_DELAY_MS);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // An application overlay that is not focusable and not touch modal, so the app underneath
        // keeps focus and touches outside the icon still reach it.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // With left-top gravity, x and y are absolute offsets from the screen's top-left corner,
        // which all the position math in this class assumes.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.setTitle("freeform_float_message");
        return params;
    }

    private void removeFloatMessageView() {
        // The pending hide is cancelled even when nothing is attached, so a late hide message
        // cannot remove a later icon.
        handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        if (floatMessageViewAdded && floatMessageView != null) {
            floatMessageView.release();
            try {
                windowManager.removeView(floatMessageView);
            } catch (Exception e) {
                LogUtils.logError(TAG, "removeFloatMessageView e = " + e);
            }
        }
        // The flag is cleared even when removeView throws, so the next show calls addView again.
        floatMessageViewAdded = false;
    }

    public boolean isFloatMessageAttached() {
        return floatMessageViewAdded;
    }

    /**
     * One app opens in a small window; several open the message list.
     */
    public void onFloatMessageClicked() {
        LogUtils.logInfo(TAG, "onFloatMessageClicked size = " + itemInfoMap.size());
        handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        if (itemInfoMap.isEmpty()) {
            removeFloatMessageView();
            return;
        }
        // The icon goes away in both cases: either the app opens or the list takes its place.
        removeFloatMessageView();
        if (itemInfoMap.size() == 1) {
            AppInfoItem item = itemInfoMap.values().iterator().next();
            // The launcher component is used only when the notification has no PendingIntent.
            ComponentName componentName = new ComponentName(item.resolveInfo.activityInfo.packageName,
                    item.resolveInfo.activityInfo.name);
            startAppInFreeform(item.contentIntent, item.getPackageName(), componentName, item.unreadCount);
            return;
        }
        // The list window is created first, because fillMessageList returns early while getBigView
        // is null.
        FreeFormMyWindowManager.createBigWindow(context);
        fillMessageList();
    }

    /**
     * Puts the pending messages in the list window, newest first, after the minimized freeform
     * window's entry when there is one.
     */
    private void fillMessageList() {
        FloatWindowBigView bigView = FreeFormMyWindowManager.getBigView();
        if (bigView == null) {
            return;
        }
        List<AppInfoItem> onApps = bigView.getOnApps();
        // The list view shares this data, so it is locked while rebuilt and the view never reads a
        // half-filled list.
        synchronized (onApps) {
            onApps.clear();
            bigView.getOnAppsMap().clear();
            FreeFormIconManager iconManager = FreeFormIconManager.getInstance(context);
            String miniPkg = iconManager.getLastPackageName();
            // The minimized freeform app comes first and is marked selected; takeBackListItems
            // skips selected entries, so it never becomes a pending message.
            ResolveInfo miniInfo = (iconManager.hasMinimized() && miniPkg != null) ? getResolveInfo(miniPkg) : null;
            if (miniInfo != null) {
                AppInfoItem miniItem = new AppInfoItem(miniInfo, 0);
                miniItem.isSelected = true;
                onApps.add(miniItem);
            }
            ArrayList<Map.Entry<String, AppInfoItem>> entries = new ArrayList<>(itemInfoMap.entrySet());
            // Walking the entries backwards puts the newest first. onAppsMap keeps each key's
            // count so takeBackListItems can restore it.
            for (int i = entries.size() - 1; i >= 0; i--) {
                onApps.add(entries.get(i).getValue());
                bigView.getOnAppsMap().put(entries.get(i).getKey(), entries.get(i).getValue().position);
            }
        }
        bigView.notifyListDataUpdate();
    }

    /**
     * Takes what is left in the closed list back as pending messages.
     */
    private void takeBackListItems() {
        FloatWindowBigView bigView = FreeFormMyWindowManager.getBigView();
        if (bigView == null) {
            return;
        }
        List<AppInfoItem> onApps = bigView.getOnApps();
        synchronized (onApps) {
            LinkedHashMap<String, AppInfoItem> left = new LinkedHashMap<>();
            // Walking backwards undoes the newest-first order of fillMessageList, so the map is
            // rebuilt oldest first and the icon again shows the newest. Example: list [C, B, A]
            // becomes A, B, C.
            for (int i = onApps.size() - 1; i >= 0; i--) {
                AppInfoItem item = onApps.get(i);
                if (item.isSelected) {
                    continue;
                }
                // The key is rebuilt from the package and the instance id held in unreadCount, in
                // the same form onMessagePosted uses.
                String key = item.getPackageName() + ":" + item.unreadCount;
                Integer count = bigView.getOnAppsMap().get(key);
                if (count != null) {
                    item.position = count;
                }
                left.put(key, item);
            }
            // itemInfoMap is replaced by what the list still holds, and the list is then emptied
            // so a later fill starts fresh.
            itemInfoMap.clear();
            itemInfoMap.putAll(left);
            onApps.clear();
            bigView.getOnAppsMap().clear();
        }
        bigView.notifyListDataUpdate();
    }

    // ----------------------------------------------------------------------------------------
    // Dragging the icon (FreeFormFloatMessageView)

    public void setMoveParam(boolean moving) {
        // The hide message reads this flag and waits while it is true.
        isMoving = moving;
    }

    public void setTouchPosition(int x, int y) {
        touchPoint.set(x, y);
    }

    /**
     * A drag from the message list starts at (x, y): the icon comes back there.
     */
    public void setDefaultPosition(int x, int y) {
        touchPoint.set(x, y);
        if (layoutParams != null) {
            // Centers the icon on the point. Example: with iconSize 150, a touch at (500, 800)
            // puts the icon's corner at (425, 725) before it is clamped.
            layoutParams.x = x - iconSize / 2;
            layoutParams.y = y - iconSize / 2;
            adjustIconPosition(false);
        }
    }

    public void removeMsgByWhat(int what) {
        handler.removeMessages(what);
    }

    public void sendDelayedMessage(int what, long delayMillis) {
        // Removing first keeps at most one pending message of that kind, so repeated calls restart
        // the delay.
        handler.removeMessages(what);
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void setHideByHandler() {
        handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        // Even an immediate hide goes through the handler, so it still waits while a finger is
        // down.
        handler.sendEmptyMessage(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
    }

    public void setViewAlpha(float alpha) {
        if (floatMessageView != null) {
            floatMessageView.setAlpha(alpha);
        }
    }

    /**
     * Moves the icon while dragging; on release (released true) a drop into the delete zone ends
     * here, as the icon is already going away.
     */
    public void moveIconToPosition(int x, int y, boolean released) {
        if (layoutParams == null) {
            return;
        }
        // A drop into the delete zone set isAnimating; the release consumes that flag and leaves
        // the params where the drop left them.
        if (released && isAnimating) {
            isAnimating = false;
            return;
        }
        // Only the params change; the caller must call updateFloatMessageLayout to move the
        // window.
        layoutParams.x = x;
        layoutParams.y = y;
    }

    public void updateFloatMessageLayout() {
        if (floatMessageViewAdded && floatMessageView != null && layoutParams != null) {
            try {
                windowManager.updateViewLayout(floatMessageView, layoutParams);
            } catch (Exception e) {
                LogUtils.logError(TAG, "updateFloatMessageLayout e = " + e);
            }
        }
    }

    /**
     * Keeps the icon on screen; with snap, also puts it on the nearer side edge.
     */
    public void adjustIconPosition(boolean snap) {
        if (layoutParams == null) {
            return;
        }
        if (snap) {
            // Snap picks the side holding the icon's center. Example: screenWidth 1080, iconSize
            // 150, edgeMargin 20: x 400 has center 475 < 540 and goes to 20, while x 480 has
            // center 555 and goes to 910.
            boolean right = layoutParams.x + iconSize / 2 >= screenWidth / 2;
            layoutParams.x = right ? screenWidth - iconSize - edgeMargin : edgeMargin;
        } else {
            layoutParams.x = Math.max(edgeMargin, Math.min(layoutParams.x, screenWidth - iconSize - edgeMargin));
        }
        // The top limit is the status bar height, so the icon never sits under the status bar; the
        // bottom limit keeps one margin.
        int minY = SmartMultWindowUtils.getStatusBarHeight(context);
        layoutParams.y = Math.max(minY, Math.min(layoutParams.y, screenHeight - iconSize - edgeMargin));
    }

    public void saveFloatMessageViewPosition() {
        if (layoutParams != null) {
            // apply writes in the background, so this is cheap to call at the end of every
            // gesture.
            positionPrefs.edit().putInt("x", layoutParams.x).putInt("y", layoutParams.y).apply();
        }
    }

    /**
     * The spring has come to rest: the place is kept for the next time.
     */
    public void saveParametersForWaterSlide() {
        saveFloatMessageViewPosition();
    }

    /**
     * One spring frame: Integer.MAX_VALUE leaves that axis as it is, -1 skips the frame.
     */
    public void updateWaterSlideParams(int x, int y) {
        // A -1 on either axis skips the whole frame before the Integer.MAX_VALUE checks leave
        // single axes unchanged.
        if (layoutParams == null || x == -1 || y == -1) {
            return;
        }
        if (x != Integer.MAX_VALUE) {
            layoutParams.x = x;
        }
        if (y != Integer.MAX_VALUE) {
            layoutParams.y = y;
        }
        updateFloatMessageLayout();
    }

    /**
     * Springs the released icon to the nearer side edge, carrying a fling's velocity.
     */
    public void settleToEdge(SpringScroller springScroller, float xVelocity, float yVelocity) {
        if (layoutParams == null || springScroller == null) {
            return;
        }
        // The scroller is set up again before each start with this screen's bounds below the
        // status bar, the icon size and the edge margin, so a rotation since the last gesture is
        // taken into account.
        springScroller.setEdgeInsets(iconSize, iconSize);
        springScroller.setBounds(0.0f, SmartMultWindowUtils.getStatusBarHeight(context), screenWidth, screenHeight);
        springScroller.setOverscrollDistance(edgeMargin);
        // A squared speed above 90000 means a speed above 300 in the velocity's units, and counts
        // as a fling; comparing squares avoids a square root.
        boolean fling = xVelocity * xVelocity + yVelocity * yVelocity > 90000.0f;
        int endX = layoutParams.x;
        if (fling) {
            // For a fling, the side is chosen from where the throw would land, not from where the
            // finger let go.
            endX = (int) ScrollMath.computeFlingPosition(layoutParams.x, xVelocity, 16L, springScroller.getCurrentVelocity());
        }
        // 0 sends the icon left and 1 sends it right. Example: a landing x of 300 with iconSize
        // 150 on a 1080-wide screen has center 375 < 540, so it gives 0.
        int edge = (endX + iconSize / 2 < screenWidth / 2) ? 0 : 1;
        if (fling) {
            springScroller.startFling(layoutParams.x, layoutParams.y, xVelocity, yVelocity, edge);
        } else {
            springScroller.startEdgeSpring(layoutParams.x, edge);
        }
    }

    public boolean isFloatIconOutsideOfScreen() {
        if (layoutParams == null) {
            return false;
        }
        int half = iconSize / 2;
        // True when the icon is more than half an icon past any edge. Example: with iconSize 150
        // and width 1080, x below -75 or above 1005.
        return layoutParams.x < -half || layoutParams.x > screenWidth - half
                || layoutParams.y < -half || layoutParams.y > screenHeight - half;
    }

    /**
     * An icon thrown off the screen is dismissed with its messages; an icon with nothing left to
     * show goes away.
     */
    public void removeFloatMessageViewIfNeeded() {
        if (isFloatIconOutsideOfScreen()) {
            itemInfoMap.clear();
            // The place is reset to the default right edge so that the next show does not start
            // off screen; it is not written to the preferences here.
            layoutParams.x = screenWidth - iconSize - edgeMargin;
            layoutParams.y = defaultY;
        }
        if (itemInfoMap.isEmpty()) {
            removeFloatMessageView();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Delete zone

    /**
     * Shows the delete zone while an icon is dragged (true), hides it afterwards (false).
     */
    public void updateBlockButton(boolean show) {
        if (show) {
            // Already shown: returning here keeps addView from running twice on the same view.
            if (deleteZoneAdded) {
                return;
            }
            if (deleteZoneLayout == null) {
                deleteZoneLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.freeform_delete_zone, null);
                deleteZoneView = deleteZoneLayout.findViewById(R.id.freeform_delete_zone);
            }
            // The place is worked out again before each show, since the screen may have rotated.
            initDeleteZonePosition();
            resetDeleteZone();
            try {
                windowManager.addView(deleteZoneLayout, deleteZoneParams);
                deleteZoneAdded = true;
            } catch (Exception e) {
                LogUtils.logError(TAG, "show delete zone e = " + e);
            }
        } else if (deleteZoneAdded) {
            try {
                windowManager.removeView(deleteZoneLayout);
            } catch (Exception e) {
                LogUtils.logError(TAG, "hide delete zone e = " + e);
            }
            deleteZoneAdded = false;
        }
    }

    /**
     * The zone sits at the bottom center of the current screen.
     */
    public void initDeleteZonePosition() {
        updateScreenSize();
        // Example: width 1080, size 200, bottom 100, height 2340 give left 440, top 2040 and the
        // rect (440, 2040, 640, 2240).
        int left = (screenWidth - deleteZoneSize) / 2;
        int top = screenHeight - deleteZoneBottom - deleteZoneSize;
        deleteZoneRect.set(left, top, left + deleteZoneSize, top + deleteZoneSize);
        if (deleteZoneParams == null) {
            deleteZoneParams = createLayoutParams();
            // Not touchable, so the drag's touch events go to the icon and never to the zone.
            deleteZoneParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            deleteZoneParams.setTitle("freeform_float_message_delete_zone");
        }
        deleteZoneParams.width = deleteZoneSize;
        deleteZoneParams.height = deleteZoneSize;
        // The window moves only when its place changed and the zone is attached.
        if (deleteZoneParams.x != left || deleteZoneParams.y != top) {
            deleteZoneParams.x = left;
            deleteZoneParams.y = top;
            if (deleteZoneAdded) {
                windowManager.updateViewLayout(deleteZoneLayout, deleteZoneParams);
            }
        }
    }

    public void highlightDeleteZone() {
        if (deleteZoneView != null) {
            deleteZoneView.setImageResource(R.drawable.freeform_delete_zone_in_zone);
        }
    }

    public void resetDeleteZone() {
        if (deleteZoneView != null) {
            deleteZoneView.setImageResource(R.drawable.freeform_delete_zone);
        }
    }

    /**
     * (x, y) is the dragged icon's center; half an icon around the zone still counts.
     */
    public boolean isWithinDeleteZone(int x, int y) {
        // While the zone is hidden no drop counts as a delete.
        if (!deleteZoneAdded) {
            return false;
        }
        Rect hotArea = new Rect(deleteZoneRect);
        // A negative inset grows the rect by half an icon on every side. Example: rect (440, 2040,
        // 640, 2240) with iconSize 150 becomes (365, 1965, 715, 2315).
        hotArea.inset(-iconSize / 2, -iconSize / 2);
        return hotArea.contains(x, y);
    }

    // ----------------------------------------------------------------------------------------
    // Configuration

    public void onPortraitChanged() {
        onScreenChanged();
    }

    public void onLandscapeChanged() {
        onScreenChanged();
    }

    private void onScreenChanged() {
        updateScreenSize();
        if (layoutParams != null) {
            // After a rotation the icon snaps to the nearer edge of the new screen and its window
            // moves at once.
            adjustIconPosition(true);
            updateFloatMessageLayout();
        }
        if (deleteZoneAdded) {
            initDeleteZonePosition();
        }
    }

    /**
     * Called when the display density changes: sizes are read again and the icon is rebuilt at its
     * place.
     */
    public void showFloatMessage(int densityDpi) {
        LogUtils.logDebug(TAG, "showFloatMessage densityDpi = " + densityDpi);
        loadDimensions();
        updateScreenSize();
        // Whether the icon was shown is read before removeFloatMessageView clears the flag.
        boolean shown = floatMessageViewAdded;
        removeFloatMessageView();
        updateBlockButton(false);
        // Dropping both views makes the next show and the next delete zone inflate again with the
        // new density.
        floatMessageView = null;
        deleteZoneLayout = null;
        if (layoutParams != null) {
            adjustIconPosition(true);
        }
        if (shown) {
            showFloatMessageView();
        }
    }
}
