package com.vivo.smartmultiwindow.notification.view;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.stats.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.RoundImageView;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Owns the floating message icon window and its state. Every show, hide, reposition and
 * message-list step runs through the handler built in initHandler, as numbered messages, so their
 * order is the order they are posted.
 */
public class FloatMessageWindowManager {

    /**
     * Suffix for a per-package preference key. Line 399 builds it as currentPackageName + "_" +
     * this, e.g. "a.b" gives "a.b_FloatMsgViewX".
     */
    private static String FLOAT_MSG_VIEW_X_KEY = "FloatMsgViewX";

    private static String SPLIT_MODE_POSITION_X_KEY = "SplitModePositionX";

    private static FloatMessageWindowManager instance;

    /**
     * Read once, when the class is loaded. Changing the property later has no effect until the
     * process restarts. Defaults to true when the property is absent.
     */
    public static boolean debugMiniLauncherRecent =
            SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);

    // message number of the single app shown by the icon
    private int mDisplayMode;

    // float message view窗口横向位置
    private int lastX;

    // float message view窗口纵向位置
    private int iconSize;

    private Handler handler;

    /**
     * The size of this list picks the layout in message 17: exactly 1 gives the single-app icon,
     * more than 1 gives the multi-icon. Null is handled like an empty list.
     */
    private ArrayList<AbandonAppInfo> tempMsgPkgList;

    // float message window width
    private int floatMsgWidth;

    // float message window height
    private int floatViewStartY;

    /**
     * Set by a list item click (message 32). While true, message 17 takes the divider-based
     * placement, and that placement clears it again (line 479).
     */
    private boolean isFloatViewShowing;

    private boolean isFromMsgListBack;

    private ArrayList<String> messageAppList;

    private ArrayList<String> blackList;

    private ArrayList<String> hiddenList;

    private boolean firstRun;

    /**
     * Keyed by the same "package:number" string that message 17 carries in msg.obj.
     */
    private HashMap<String, AppInfoItem> map;

    private String currentPackageName;

    private AlwaysFullDisplayObserver alwaysFullDisplayObserver;

    // screen width
    private int screenWidth;

    // screen height
    private int screenHeight;

    private boolean inhibit;

    // the root layout, its parent is the content view of the subwindow
    private RelativeLayout rootLayout;

    private FloatMsgPopupManager popupPanel = null;

    /**
     * Suppresses the 7 second auto-hide for one show only. Line 525 clears it after each show.
     */
    private boolean flipGuideShowing = false;

    private boolean flipGuideAdded = false;

    private KeyguardManager keyguardManager = null;

    private String curShowMessagePkgName = "";

    private int deviceHeight = 0;

    private int floatTopOffset = 0;

    private int[] locationOnScreen = new int[2];

    /**
     * -1 means not yet set. Line 403 recomputes defaultPos while either scale is still -1.
     */
    private float xScale = -1.0F;

    private float yScale = -1.0F;

    // 屏幕坐标点
    private float cachedX = -1.0F;

    /**
     * Like cachedX, this stays -1 until set, and is passed unchanged to startSplitAction by
     * message 29.
     */
    private float cachedY = -1.0F;

    /**
     * The number put on the badge. For a single app it is that app's count; for the multi-icon it
     * is the number of apps.
     */
    int pendingCount = 0;

    /**
     * Set when a hide came from a timer (msg.obj true). This handler never clears it.
     */
    private boolean isIconAutoHide = false;

    /**
     * While true, message 17 keeps re-posting itself instead of showing. Message 29 clears it
     * after starting the split.
     */
    private boolean isMessageSent = false;

    /**
     * While false, message 16 postpones the hide in 1 second steps. Message 17 sets it back to
     * true.
     */
    private boolean isAbleToHideIcon = true;

    private Context context;

    // subwindow manager
    private WindowManager windowManager;

    private FloatMessageView floatMessageView;

    // message icon text view
    private TextView notiNumText;

    // message avatar view
    private RoundImageView avatarView;

    // message app icon view
    private ImageView appIconView;

    // subwindow layout parameters
    private WindowManager.LayoutParams layoutParams;

    // 缺省位置的坐标
    private Point defaultPos;

    private Rect boundsRect;

    private SharedPreferences prefs;

    /**
     * A locale change rebuilds the text views. A theme or icon-radius change only drops the icon
     * cache, and only if the cache exists.
     */
    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtils.logDebug("FloatMessageWindowManager", "ACTION_LOCALE_CHANGED initWhiteList");
                initViewsWithText();
            } else if (("intent.action.theme.changed".equals(action) ||
                    "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action))
                    && appIconCache != null) {
                appIconCache.clear();
            }
        }
    }

    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }

    /**
     * Re-reads the indicator value on every change. The callback runs on the handler given to the
     * constructor.
     */
    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            indicator = SmartMultWindowUtils.getIndicator(context);
            LogUtils.logInfo("FloatMessageWindowManager", "IndicatorObserver mIndicator = " + indicator);
        }
    }

    /**
     * Only a stored value of exactly 1 counts as enabled. A missing setting reads as 0, which
     * means off.
     */
    class AlwaysFullDisplayObserver extends ContentObserver {
        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            alwaysFullDisplay = 1 == Settings.System.getInt(context.getContentResolver(),
                    "always_full_screen_display", 0);
            LogUtils.logInfo("FloatMessageWindowManager",
                    "AlwaysFullDisplayObserver mAlwaysFullDisplay = " + alwaysFullDisplay);
        }
    }

    /**
     * Builds the handler only once; later calls keep the existing one. The no-argument Handler
     * binds to the Looper of the calling thread, so calling this from a thread without a Looper
     * throws.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 16: { // hide float message view
                            // Hiding is deferred, not dropped. Any queued 16 is removed first so
                            // that only one retry is pending. The retry carries true, so when it
                            // finally runs it counts as an auto-hide.
                            if (!isAbleToHideIcon) {
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "MESSAGE_HIDE_FLOAT_MESSAGE_VIEW-It is NOT AbleToHideIcon.");
                                handler.removeMessages(16);
                                Message msg16 = handler.obtainMessage(16, Boolean.valueOf(true));
                                handler.sendMessageDelayed(msg16, 1000L);
                                break;
                            }
                            // Only a Boolean true marks an auto-hide. A null obj, as in a manual
                            // hide, leaves the flag as it was.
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
                            // A show re-enables hiding. Combined with line 272, this cancels any
                            // pending hide, including a retry loop from message 16.
                            isAbleToHideIcon = true;
                            String pkgNameAndInstanceID = (String) msg.obj;
                            // Re-posts this payload to the back of the queue and drops any other
                            // queued 17, so the newest payload wins. This repeats on every pass of
                            // the queue until message 29 clears isMessageSent.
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

                            final MessageEntry appinfoFromMsg =
                                    SmartMultWindowUtils.splitPkgNameAndInstanceId(pkgNameAndInstanceID);
                            // An unparsable payload ends the show here. Nothing is drawn, and any
                            // pending hide stays scheduled.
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
                            final AppInfoItem appInfoItem = map.get(pkgNameAndInstanceID);
                            // With no map entry for the key, the count stays 0 and no badge is
                            // forced visible at line 493.
                            pendingCount = 0;
                            if (appInfoItem != null) {
                                pendingCount = appInfoItem.position;
                            }
                            // A true result ends handling before line 272, so a hide that is
                            // already scheduled still runs.
                            if (canShowNotification(appinfoFromMsg)) {
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "updateFloatMsgViewChecked-Don't need to show float message. -- isAbleToHideIcon = "
                                                + isAbleToHideIcon);
                                return;
                            }
                            handler.removeMessages(16);
                            // Single-app dimensions apply only for exactly one entry. Multi-icon
                            // dimensions are set at line 363. With null or an empty list, the
                            // previous dimensions are kept.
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

                            if (tempMsgPkgList == null || tempMsgPkgList.size() <= 1) {
                                if (isFromMsgListBack || isFloatViewShowing) {
                                    LogUtils.logInfo("FloatMessageWindowManager",
                                            "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-fromBAKC-CLICK-mIsFromMsgListBack:"
                                                    + isFromMsgListBack
                                                    + "-mIsFromItemClick:"
                                                    + isFloatViewShowing);
                                    // On this path, a list of exactly one entry keeps the
                                    // single-app look. Null or empty falls through to the
                                    // multi-icon look with a count of its size, 0, or with the
                                    // count unchanged when the list is null.
                                    if (tempMsgPkgList != null && tempMsgPkgList.size() == 1) {
                                        // Here any nonzero instance id selects the clone icon
                                        // (mirror type 1).
                                        if (instanceIDFromMsg == 0) {
                                            appIconView.setImageDrawable(getAppIcon(pkgNameFromMsg, 0));
                                            floatMessageView.setMirrorType(0);
                                        } else {
                                            appIconView.setImageDrawable(getAppIcon(pkgNameFromMsg, 1));
                                            floatMessageView.setMirrorType(1);
                                        }
                                        // mDisplayMode holds the count that message 25 or 32 read
                                        // from the list map for this app.
                                        pendingCount = mDisplayMode;
                                        floatMessageView.setIsMultiIcon(false);
                                        floatMessageView.setPackageName(pkgNameFromMsg);
                                        // Returning here leaves the icon, mirror type and package
                                        // name already changed, but skips the badge number and the
                                        // placement.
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
                                        // Avatar precedence is fixed first, then the
                                        // notification's own icon, then the default head.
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
                                    // The count text is shown only for the single-app look. This
                                    // handler never sets it invisible.
                                    if (!floatMessageView.getIsMultiIcon()) {
                                        notiNumText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Unlike line 293, only an id of exactly 1 selects the clone
                                    // icon. Every other value gets type 0.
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
                                // Closes any open popup panel before switching to the multi-icon
                                // size. The badge then shows the number of apps, e.g. 3 pending
                                // apps show 3.
                                dismissPopupPanel();
                                floatMsgWidth = context.getResources()
                                        .getDimensionPixelSize(R.dimen.float_msg_mult_icon_width);
                                floatViewStartY = context.getResources()
                                        .getDimensionPixelSize(R.dimen.float_msg_mult_icon_height);
                                floatMessageView.setMirrorType(-1);
                                pendingCount = tempMsgPkgList.size();
                                floatMessageView.setIsMultiIcon(true);
                            }
                            // The badge is updated before the big-window check, so it is current
                            // even when the icon is not placed below.
                            setFloatMsgNotificationNum(pendingCount);

                            LogUtils.logInfo("FloatMessageWindowManager",
                                    "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-MyWindowManager.isBigWindowVisible()="
                                            + FloatMessageWindowManager2.isBigWindowVisible());

                            // While the big window is visible or showing is inhibited, only the
                            // list is refreshed and reported. The reported type is always "muti"
                            // here, and the icon is not added.
                            if (FloatMessageWindowManager2.isBigWindowVisible() || inhibit) {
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
                                // Added after the EventReporter call, so only the A330 event
                                // carries the uuid.
                                params.put("uuid", UUID.randomUUID().toString());
                                EventTransferProxy.singleEvent("A330", "A330|10008",
                                        System.currentTimeMillis(), 0L, params);
                                return;
                            }

                            // Default corner placement applies only when freeform is off and no
                            // list item was clicked. Otherwise the icon is placed against the
                            // split divider.
                            if (!SmartMultWindowUtils.getFreeformEnabledFlag() && !isFloatViewShowing) {
                                boolean isFirst = firstRun;
                                LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-isFirst=" + isFirst);
                                String positionKey = currentPackageName + "_" + FLOAT_MSG_VIEW_X_KEY;
                                // -100 means no position was ever saved for this package. The
                                // saved value only decides which branch runs; it never becomes the
                                // position here.
                                int savedX = prefs.getInt(positionKey, -100);
                                String logPrefix;
                                if (!isFirst && savedX != -100) {
                                    // defaultPos is reused as it is unless a scale is still unset.
                                    // Example: screenWidth 1080, floatMsgWidth 150 and an x gap of
                                    // 30 give x = 900.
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
                                    // The first show, or one with nothing saved, always goes to
                                    // the right-edge default. The result is also stored in
                                    // defaultPos for later shows.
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
                                int dividerPostion = StackDividerProvider.getInstance().getCurrentPosition();
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "isSplitMode - divider value = " + dividerPostion);
                                int width = getViewWidth();
                                int height = getViewHeight();
                                LogUtils.logVerbose("FloatMessageWindowManager", "SPLIT--ICON---value=" + dividerPostion);
                                LogUtils.logVerbose("FloatMessageWindowManager", "SPLIT--ICON---W=" + width);
                                LogUtils.logVerbose("FloatMessageWindowManager", "SPLIT--ICON---H=" + height);
                                LogUtils.logInfo("FloatMessageWindowManager",
                                        "SPLIT--isOrientation=" + isMultiWindowSupported(context));
                                // -2 in both fields means no split position exists yet. Each
                                // orientation fills only the field it needs, and the other stays
                                // -2; lines 466 and 473 handle that leftover value.
                                if (lastX == -2 && iconSize == -2) {
                                    updateScreenSize();
                                    if (!isMultiWindowSupported(context)) {
                                        // horizontal
                                        layoutParams.x = (int) (dividerPostion - width * 0.5);
                                        // The icon is centred on the divider horizontally and sits
                                        // a quarter of the way down. Example: divider 1200, width
                                        // 150 and height 2340 give x = 1125, y = 585.
                                        iconSize = (int) (screenHeight * 0.25);
                                        layoutParams.y = iconSize;
                                    } else {
                                        // vertical
                                        LogUtils.logInfo("FloatMessageWindowManager",
                                                "SplitMode-Portrait-first-time-value=" + dividerPostion);
                                        layoutParams.y = (int) (dividerPostion - height * 0.5);
                                        LogUtils.logInfo("FloatMessageWindowManager",
                                                "SplitMode-Portrait-first-time-mLayoutParams.y=" + layoutParams.y);
                                        // Three quarters across the screen, e.g. 1080 gives 810,
                                        // kept for later shows in this orientation.
                                        lastX = (int) (screenWidth * 0.75);
                                        layoutParams.x = lastX;
                                    }
                                } else if (!isMultiWindowSupported(context)) {
                                    layoutParams.x = (int) (dividerPostion - width * 0.5);
                                    if (iconSize == -2) {
                                        // Only lastX was stored, in the other orientation, so it
                                        // is measured back from the bottom edge.
                                        layoutParams.y = screenHeight - lastX;
                                    } else {
                                        layoutParams.y = iconSize;
                                    }
                                } else {
                                    layoutParams.y = (int) (dividerPostion - height * 0.5);
                                    if (lastX == -2) {
                                        // Only iconSize was stored, in the other orientation, so
                                        // it is measured back from the right edge.
                                        layoutParams.x = screenWidth - iconSize;
                                    } else {
                                        layoutParams.x = lastX;
                                    }
                                }
                                // Consumes the item-click flag, so the next show uses normal
                                // placement unless another click sets it.
                                isFloatViewShowing = false;
                            }

                            // Recorded only while unset (-1): 0 when isMultiWindowSupported is
                            // true, otherwise 1.
                            if (FloatMessageWindowManager2.getCurOrientation() == -1) {
                                if (isMultiWindowSupported(context)) {
                                    FloatMessageWindowManager2.setCurOrientation(0);
                                } else {
                                    FloatMessageWindowManager2.setCurOrientation(1);
                                }
                            }
                            LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-scrw=" + screenWidth);
                            LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-scrh=" + screenHeight);
                            LogUtils.logDebug("FloatMessageWindowManager", "showMsgIconBefore-isportrait="
                                    + isMultiWindowSupported(context));
                            // The badge is made visible only for a positive count on the
                            // single-app icon.
                            if (pendingCount > 0 && !floatMessageView.getIsMultiIcon()) {
                                notiNumText.setVisibility(View.VISIBLE);
                            }
                            // No icon is added while the message's own app and instance are in
                            // front. The shown package name is tracked only for the single-app
                            // case.
                            if (!isAppInFront(pkgNameFromMsg, instanceIDFromMsg)) {
                                if (tempMsgPkgList != null && tempMsgPkgList.size() == 1) {
                                    curShowMessagePkgName = pkgNameFromMsg;
                                }
                                addFloatMessageViewToWindow();
                                adjustIconPosition(false);
                                setFloatAlpha(1.0F);
                                FloatMessageWindowManager2.setNeedToKeepData(false);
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
                                // The 7 second auto-hide is skipped while the icon is being
                                // touched, or while the flip guide is showing on a multi-display
                                // device.
                                if ((!SmartMultWindowUtils.isMultiDisplayAfterInit() || !flipGuideShowing)
                                        && !floatMessageView.isTouchDown()) {
                                    Message message1 = handler.obtainMessage(16, Boolean.valueOf(true));
                                    handler.sendMessageDelayed(message1, 7000L);
                                }
                                flipGuideShowing = false;
                            }
                            break;
                        }
                        // Each of these refreshes the zone before the size.
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            updateFloatMsgZone();
                            updateFloatMsgSize();
                            break;
                        case 23: { // message list gone
                            // A null list means there is nothing to collect; the list and map are
                            // left untouched.
                            if (FloatMessageWindowManager2.getMessageListView().getOnApps() == null) {
                                return;
                            }
                            LogUtils.logInfo("FloatMessageWindowManager", "MESSAGE_MESSAGE_LIST_GONE--msgList.SIZE="
                                    + FloatMessageWindowManager2.getMessageListView().getOnApps().size());
                            // The info has to be read before the reset below empties the list and
                            // its map.
                            getMessageListInfo(FloatMessageWindowManager2.getMessageListView().getOnApps(),
                                    FloatMessageWindowManager2.getMessageListView().getOnAppsMap());
                            FloatMessageWindowManager2.getMessageListView().resetOnApps();
                            FloatMessageWindowManager2.getMessageListView().getOnAppsMap().clear();
                            FloatMessageWindowManager2.getMessageListView().notifyListChanged();
                            break;
                        }
                        // obj must be a View; null or any other type throws. The reference is
                        // dropped once the view is enabled.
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

                            if (FloatMessageWindowManager2.getMessageListView().getOnApps() == null) {
                                return;
                            }
                            List<AppInfoItem> msgListEx = FloatMessageWindowManager2.getMessageListView().getOnApps();
                            LogUtils.logInfo("FloatMessageWindowManager", "MESSAGE_MESSAGE_LIST_GONE_BACK--msgList.SIZE="
                                    + msgListEx.size());

                            getMessageListInfo(FloatMessageWindowManager2.getMessageListView().getOnApps(),
                                    FloatMessageWindowManager2.getMessageListView().getOnAppsMap());
                            String pkgNameAndInstanceIDExt;
                            // Holds the list's monitor while reading it, which excludes any code
                            // that locks the same list object.
                            synchronized (FloatMessageWindowManager2.getMessageListView().getOnApps()) {
                                // Entries are fed from last to first.
                                for (int i = msgListEx.size() - 1; i >= 0; i--) {
                                    String itemPkgName = msgListEx.get(i).resolveInfo.activityInfo.packageName;
                                    addTemplateMessage(itemPkgName, msgListEx.get(i).unreadCount);
                                }

                                // The key is built as "package:unreadCount", the format message 17
                                // parses. With other than exactly one app, the key is empty and
                                // mDisplayMode keeps its old value.
                                if (tempMsgPkgList != null &&
                                        tempMsgPkgList.size() == 1 && msgListEx.size() > 0) {
                                    pkgNameAndInstanceIDExt =
                                            msgListEx.get(0).resolveInfo.activityInfo.packageName
                                                    + ":" + msgListEx.get(0).unreadCount;
                                    Integer number = FloatMessageWindowManager2.getMessageListView()
                                            .getOnAppsMap().get(pkgNameAndInstanceIDExt);
                                    if (number != null) {
                                        mDisplayMode = number;
                                    } else {
                                        LogUtils.logVerbose("FloatMessageWindowManager",
                                                "get message number null--pkgNameAndInstanceID="
                                                        + pkgNameAndInstanceIDExt);
                                    }
                                } else {
                                    pkgNameAndInstanceIDExt = "";
                                }
                            }

                            FloatMessageWindowManager2.getMessageListView().resetOnApps();
                            FloatMessageWindowManager2.getMessageListView().getOnAppsMap().clear();
                            FloatMessageWindowManager2.getMessageListView().notifyListChanged();

                            // Makes the next message 17 take the returning-from-list path.
                            isFromMsgListBack = true;
                            LogUtils.logVerbose("FloatMessageWindowManager",
                                    "MESSAGE_MESSAGE_LIST_GONE_BACK--mTempleMsgPkgList="
                                            + String.valueOf(tempMsgPkgList));
                            // Drops any earlier queued show, so only this delayed one runs after
                            // 300 ms.
                            handler.removeMessages(17);
                            Message message = Message.obtain();
                            message.obj = pkgNameAndInstanceIDExt;
                            message.what = 17;
                            handler.sendMessageDelayed(message, 300L);
                            break;
                        }
                        case 29: { // start split action
                            final MessageEntry appinfoFromMsg =
                                    SmartMultWindowUtils.splitPkgNameAndInstanceId((String) msg.obj);
                            boolean isMultiIcon = msg.getData().getBoolean("isMultiIcon");
                            if (appinfoFromMsg == null) {
                                LogUtils.logError("FloatMessageWindowManager",
                                        "MESSAGE_START_SPLIT_ACTION-vivoSmartMultiWindowException-appinfoFromMsg is NULL, BREAK.");
                                return;
                            }
                            // A multi-icon split may go ahead with a null package. A single-app
                            // split needs one.
                            if (!isMultiIcon && appinfoFromMsg.notiKey == null) {
                                LogUtils.logError("FloatMessageWindowManager",
                                        "MESSAGE_START_SPLIT_ACTION-vivoSmartMultiWindowException-appinfoFromMsg.mPackageName is NULL, BREAK.");
                                return;
                            }
                            startSplitAction(cachedX, cachedY, appinfoFromMsg.notiKey, appinfoFromMsg.notiCount);
                            // Cleared only after a split has started, which releases any message
                            // 17 that is being re-posted at line 236.
                            isMessageSent = false;
                            break;
                        }
                        case 32: { // message list item clicked
                            // Set before the null check, so the flag stays set even when there is
                            // no list to read.
                            isFloatViewShowing = true;
                            if (FloatMessageWindowManager2.getMessageListView().getOnApps() == null) {
                                return;
                            }
                            List<AppInfoItem> msgList = FloatMessageWindowManager2.getMessageListView().getOnApps();
                            String pkgNameAndInstanceID;
                            getMessageListInfo(FloatMessageWindowManager2.getMessageListView().getOnApps(),
                                    FloatMessageWindowManager2.getMessageListView().getOnAppsMap());
                            synchronized (FloatMessageWindowManager2.getMessageListView().getOnApps()) {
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
                                    Integer number = FloatMessageWindowManager2.getMessageListView()
                                            .getOnAppsMap().get(pkgNameAndInstanceID);
                                    if (number != null) {
                                        mDisplayMode = number;
                                    } else {
                                        LogUtils.logVerbose("FloatMessageWindowManager",
                                                "get message number null--pkgNameAndInstanceID="
                                                        + pkgNameAndInstanceID);
                                    }
                                } else {
                                    pkgNameAndInstanceID = "";
                                }
                            }
                            FloatMessageWindowManager2.getMessageListView().resetOnApps();
                            FloatMessageWindowManager2.getMessageListView().getOnAppsMap().clear();
                            FloatMessageWindowManager2.getMessageListView().notifyListChanged();
                            // Same order as message 25: collect, reset the list, then show after
                            // 300 ms with older queued shows removed. This path does not mark a
                            // return from the list.
                            handler.removeMessages(17);
                            Message message = Message.obtain();
                            message.obj = pkgNameAndInstanceID;
                            message.what = 17;
                            handler.sendMessageDelayed(message, 300L);
                            break;
                        }
                        case 40:
                            downloadFile();
                            break;
                        case 41: {
                            final String pkgName = (String) msg.obj;
                            LogUtils.logInfo("FloatMessageWindowManager", "MESSAGE_UPDATE_NOTIFY_NUM");
                            clearPackage(pkgName);
                            break;
                        }
                        case 42: {
                            String packageName = SmartMultWindowUtils.getCurrentRunningPkgName(context);
                            // Mode 0 only when the running app is in none of the three lists;
                            // otherwise mode 2.
                            if (!messageAppList.contains(packageName) && !blackList.contains(packageName)
                                    && !hiddenList.contains(packageName)) {
                                FloatMessageWindowManager2.setBigWindowVisible(false, 0, true);
                                break;
                            }
                            FloatMessageWindowManager2.setBigWindowVisible(false, 2, true);
                            break;
                        }
                        // Refreshes the view and marks it invisible before hiding the window and
                        // removing the guide view.
                        case 44:
                            refreshView();
                            setFloatMsgVisible(false);
                            setFloatMessageHide2();
                            removeFlipSplitGuideView();
                            break;
                        case 45:
                            SystemServicesProxy.getInstance(context).enableNavColorState();
                            break;
                        case 153:
                            refreshFloatMessage();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }
}
