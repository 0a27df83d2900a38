package com.vivo.smartmultiwindow.notification.view;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.systemui.recents.events.EventBus;
import com.vivo.report.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.b.VisibilityEvent;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.utils.LockTaskModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 *@Description 浮动消息管理类
 */
public class FloatMessageWindowManager {
    private static final String TAG = "FloatMessageWindowManager";
    private static String FLOAT_MSG_VIEW_X_KEY = "FloatMsgViewX";
    private static String SPLIT_MODE_POSITION_X_KEY = "SplitModePositionX";

    /**
     * This defaults to true when the property is unset.
     */
    public static boolean debugEnabled = SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);
    private static int MESSAGE_SEND = 17;

    public static final int SPLIT_MODE_PORTRAIT = 0;
    public static final int SPLIT_MODE_LANDSCAPE = 1;

    private boolean bgLayoutAdded = false;
    private boolean floatMessageViewAdded = false;
    private boolean isInhibited;
    private boolean isPendingInit = false;

    // 屏幕尺寸
    private int screenWidth;
    private int screenHeight;

    private Handler handler;
    private Context context;
    private KeyguardManager keyguardManager = null;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager.LayoutParams deleteLayoutParams;
    private FloatMessageView floatMessageView;
    private RelativeLayout bgLayout;
    private RelativeLayout rootLayout;
    private Point deleteZoneOrigin;
    private FrameLayout deleteZoneFrame;
    private int deleteZoneWidth;
    private int deleteZoneHeight;
    private AnimationDrawable deleteZoneAnimation;
    private ImageView deleteIconView;
    private ImageView deleteBgView;

    private com.android.systemui.recents.a.a_2 recentsTaskManager;

    private boolean isMessageSent = false;
    private boolean isAbandonPkgNameSet = false;

    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }

    private ArrayList<AbandonAppInfo> tempMsgPkgList;
    private HashMap<String, Integer> packageCountMap;
    private HashMap<String, Drawable> appIconCache = null;

    // 用于浮点消息显示的参数设置
    private boolean alwaysFullDisplay = true;
    private int iconSize;
    private int floatWidth;
    private int savedIconPosition;
    private int touchDownX = 0;
    private int touchDownY = 0;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private int ftDeviceHeight = 0;
    private Rect ftDeviceRect = new Rect();
    private Rect earphoneRect = new Rect();
    private int inscribedTop = 0;
    private int inscribeBottom = 0;
    int moveCount = 0;

    private int deviceHeight = 0;
    private int indicator;
    private SharedPreferences prefs;
    private ContentResolver contentResolver;

    private boolean flipGuideShowing = false;
    private boolean flipGuideAdded = false;

    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // This re-reads the navigation gesture mode on every settings change, so later layout
            // uses the current mode.
            indicator = SmartMultWindowUtils.getNavigationGestureMode(context);
            LogUtils.logInfo(TAG, "IndicatorObserver mIndicator = " + indicator);
        }
    }

    // Handler 消息
    public static final int MESSAGE_SET_FLOAT_MESSAGE_HIDE = 16;
    public static final int MESSAGE_UNINHIBIT_FLOAT_MESSAGE_VIEW = 19;

    public void updateParametersOnSplitMode(int offset, int dividerSnapAlgorithm) {
        if (!floatMessageViewAdded) {
            return;
        }
        LogUtils.logDebug(TAG, "updateParametersOnSplitMode");
        if (SmartMultWindowUtils.getFreeformEnabledFlag()) {

            int viewWidth = getViewWidth();
            int viewHeight = getViewHeight();

            // This is the midpoint of the divider. For example, offset 1000 and divider size 40
            // give 1020. A 120 px view in portrait then gets y = 1020 - 60 = 960, centring it on
            // the divider.
            int middleMode = (int) (offset + dividerSnapAlgorithm * 0.5);
            if (isPortraitMode()) {
                //Top mode, set the y position of the floating window
                this.layoutParams.y = (int) (middleMode - (viewHeight * 0.5));
            } else {
                //Left and right mode, set the horizontal direction of the floating window to be between the left boundary of the right window and the icon centered on the middle line of the screen
                layoutParams.x = (int) (middleMode - (viewWidth * 0.5));
                // This keeps the centred x within the adjusted range, so the icon does not end up
                // straddling the divider or leaving the screen.
                layoutParams.x = getAdjustedPosition(layoutParams.x);
            }

        }
        // Any open popup is dismissed before the move, so it is not left anchored at the old
        // position. This still happens when the view is not repositioned in freeform.
        dismissPopupPanel();
        updateFloatMessageViewLayout();
    }

    /**
     * 
     * 水滑屏切换任务更新位置
     */
    public void updateParametersForWaterSlide(int xPos, int yPos) {
        LogUtils.logDebug(TAG, "updateParametersForWaterSlide x = " + xPos +
                ", y = " + yPos + ", mLayoutParams.x = " + layoutParams.x +
                ", mLayoutParams.y = " + layoutParams.y);
        // A value of -1 on either axis cancels the whole update. Integer.MAX_VALUE on one axis
        // keeps that axis unchanged and moves only the other.
        if (xPos != -1 && yPos != -1) {
            if (xPos != Integer.MAX_VALUE) {
                layoutParams.x = xPos;
            }
            if (yPos != Integer.MAX_VALUE) {
                layoutParams.y = yPos;
            }
            if (this.windowManager != null && floatMessageViewAdded) {
                this.windowManager.updateViewLayout(floatMessageView, layoutParams);
                floatMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateDeleteZoneParams() {
        if (this.windowManager != null && bgLayoutAdded) {
            this.windowManager.updateViewLayout(this.bgLayout, this.deleteLayoutParams);
        }
    }

    public void updateFloatMsgSize() {
        if (!SmartMultWindowUtils.isMultiDisplayAfterInit()) return;
        // The guide window is resized only while the flip guide is showing. The swap forces
        // screenWidth/screenHeight to match the current orientation, even if they were last stored
        // for the other one.
        if (flipGuideShowing) {
            WindowManager.LayoutParams lp2 = createGuideLayoutParams();
            if (isScreenPortrait(context)) {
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
            lp2.width = screenWidth;
            lp2.height = screenHeight;
            windowManager.updateViewLayout(rootLayout, lp2);
        }
    }

    public WindowManager.LayoutParams createGuideLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = 2007;

        // NOT_TOUCH_MODAL together with NOT_FOCUSABLE lets touches outside the window reach the
        // windows below, and keeps key focus away from this overlay.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        lp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_HOMEKEY_DISPATCHED;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.format = PixelFormat.TRANSPARENT;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        if (SmartMultWindowUtils.isMultiDisplayAfterInit()) {
            com.android.systemui.recents.a.a_2 proxy = com.android.systemui.recents.a.a_2.a(context);
            if (proxy != null) {
                proxy.a(lp, true);
            }
        }

        // The origin is set after any proxy adjustment, so the window is always pinned to the
        // top-left under TOP|LEFT gravity.
        lp.x = 0;
        lp.y = 0;

        return lp;
    }

    public void layoutDeleteZone() {
        // Screen size is refreshed first, so the origin below uses the current orientation's
        // dimensions.
        updateScreenSize();

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);

        final int distanceToBottom;
        if (recentsTaskManager.l()) {
            distanceToBottom = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_to_screen_bottom_portrait);
        } else {
            distanceToBottom = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_to_screen_bottom_not_portrait);
        }
        // The delete zone is centred horizontally and raised from the bottom by a distance that
        // depends on the branch above. For example, width 1080 with a 200 px zone gives x = 440.
        // Height 2400, a 200 px zone and a 100 px margin give y = 2100. Only deleteLayoutParams is
        // changed here; the window picks it up in updateDeleteZoneParams().
        deleteZoneOrigin.x = (screenWidth - deleteZoneWidth) / 2;
        deleteZoneOrigin.y = screenHeight - deleteZoneHeight - distanceToBottom;
        deleteLayoutParams.x = deleteZoneOrigin.x;
        deleteLayoutParams.y = deleteZoneOrigin.y;

        bgLayout.setLayoutParams(rl);
    }

    public void updateFloatMessageViewLayout() {
        LogUtils.logInfo(TAG, "updateFloatMessageViewLayout mLayoutParams.x=" + layoutParams.x +
                "    mLayoutParams.y=" + layoutParams.y);
        if (this.windowManager != null && floatMessageViewAdded) {
            // The view is snapped to a screen edge before the params are pushed, so the window
            // never lands at a free position mid-screen.
            updateParametersToStickScreenEdge();
            windowManager.updateViewLayout(floatMessageView, layoutParams);
            floatMessageView.setVisibility(View.VISIBLE);
        }
    }

    public void releaseAllRes() {
        LogUtils.logInfo(TAG, "FloatMessageWindowManager--releaseAllRes");

        removeFlipSplitGuideView();

        // Pending hide and send messages are dropped before the views are released. Otherwise a
        // queued message could run against a view that was already removed.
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
        // The emergency event is saved only when no abandoned package name was recorded.
        if (!isAbandonPkgNameSet) {
            saveEmergencyEvent(false);
        }
        isInhibited = false;
        FloatMessageWindowManager2.removeBigWindow(context);
        EventBus.a().b(this);
        keyguardManager = null;
        // After this, isInitialized() reports false until the manager is set up again.
        isPendingInit = false;

        System.gc();
    }

    public Handler getHandler() {
        return handler;
    }

    public int getIconId() {
        return floatWidth;
    }

    public ArrayList<AbandonAppInfo> getIconList() {
        return tempMsgPkgList;
    }

    public final void onBusEvent(com.android.systemui.recents.events.a.a_2 event) {
        LogUtils.logInfo(TAG, "onBusEvent-DockedTopTaskEvent");
        if (FloatMessageWindowManager2.isNeedToKeepData()) {
            LogUtils.logInfo(TAG, "onBusEvent-DockedTopTaskEvent-is need to keep data.");
            return;
        }
        hideIconAndList();
    }

    public final void onBusEvent(com.android.systemui.recents.events.a.b event) {
        LogUtils.logInfo(TAG, "onBusEvent-UndockingTaskEvent");
        VisibleTaskMonitor.setRecentTop(null, 0);
        VisibleTaskMonitor.setRecentBot(null, 0);
        hideIconAndList();
    }

    public final void onBusEvent(VisibilityEvent event) {
        LogUtils.logInfo(TAG, "onBusEvent-DockedTaskMinimizedEvent");
        hideIconAndList();
    }

    public boolean isFloatMessageViewAdded() {
        return floatMessageViewAdded;
    }

    public void onPortraitMode() {
        // While the big window is visible the orientation is not recorded either. The next call
        // after it closes still compares against the old orientation.
        if (FloatMessageWindowManager2.isBigWindowVisible()) return;
        // This acts only on a real change from landscape. A drag in progress is cancelled by
        // removing the icon and the delete zone, and the view is uninhibited 300 ms later. The new
        // orientation is stored in every case.
        if (SPLIT_MODE_LANDSCAPE == FloatMessageWindowManager2.getCurOrientation()) {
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
        FloatMessageWindowManager2.setCurOrientation(SPLIT_MODE_PORTRAIT);
    }

    public void onLandscapeMode() {
        if (FloatMessageWindowManager2.isBigWindowVisible()) return;
        // This mirrors onPortraitMode for a change from portrait to landscape.
        if (FloatMessageWindowManager2.getCurOrientation() == SPLIT_MODE_PORTRAIT) {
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
        FloatMessageWindowManager2.setCurOrientation(SPLIT_MODE_LANDSCAPE);
    }

    private FloatMsgPopupManager popupPanel = null;
    public void dismissPopupPanel() {
        LogUtils.logInfo(TAG, "dismissFloatMsgPopupManager");
        if (popupPanel != null) {
            popupPanel.release();
            popupPanel = null;
        }
    }

    public void setFloatMessageHideByHandler() {
        LogUtils.logInfo(TAG, "setFloatMessageHideByHandler");
        // Any queued hide and send are cleared, so exactly one immediate hide runs and no earlier
        // delayed send fires after it.
        handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        handler.removeMessages(MESSAGE_SEND);
        handler.sendEmptyMessage(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
    }

    public void onFloatMessageViewClicked() {
        LogUtils.logInfo(TAG, "floatMessageViewClicked. GetFlipMode()=" +
                FloatMessageWindowManager2.isFlipMode());

        // In children mode the tap is ignored without feedback. In lock-task mode a toast explains
        // why.
        if (SmartMultWindowUtils.isChildrenMode(context)) {
            return;
        }
        if (LockTaskModeUtils.isInLockTaskMode(context.getApplicationContext())) {
            LogUtils.logInfo(TAG, "isInLockTaskMode.");
            LockTaskModeUtils.showLockTaskModeToast(context.getApplicationContext());
            return;
        }

        // The handler receives "package:mirrorType" as one string.
        String packageNameAndMirrorType = floatMessageView.getPackageName()
                + ":" + floatMessageView.getMirrorType();
        boolean isMultiIcon = floatMessageView.getIsMultiIcon();
        Bundle data = new Bundle();
        data.putBoolean("isMultiIcon", isMultiIcon);

        // 多窗口点击
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("muti_sreen_button_click", "1");
        if (isMultiIcon) {
            //sdk上报多窗埋点
            if (StatsReporter.enabled) {
                LogUtils.i(TAG, "split_info:107245 -- multi icon click : params = "
                        + params);
                EventReporter.getInstance(context).reportEvent("1072", "107245", System.currentTimeMillis(),
                        System.currentTimeMillis(), 0, 1, params);
            }

            //vcodeetrack多窗埋点
            LogUtils.i(TAG, "vcode_split_info:A330|10009 -- multi icon click : params = "
                    + params);
            // The uuid is added after the SDK report and the log line, so only the vcode event
            // carries it. The same map is shared by both reporters.
            params.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10009",
                    System.currentTimeMillis(), 0, params);
        }


        // In flip mode on multi-display, or without freeform, the icon leaves the window
        // immediately. The touch origin is reset to -1 so no stale drag start remains.
        if ((SmartMultWindowUtils.isMultiDisplayAfterInit()
                && FloatMessageWindowManager2.isFlipMode())
                || !SmartMultWindowUtils.getFreeformEnabledFlag()) {
            handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
            attachView(floatMessageView);
            removeFloatMessageViewFromWindowReally();
            setTouchOrigin(-1.0f, -1.0f);

            if (!SmartMultWindowUtils.getFreeformEnabledFlag() &&
                    GuideWindowManager.getInstance().canShowFullscreenSplitGuide()) {
                LogUtils.logDebug(TAG, "MESSAGE_SHOW_FLOAT_MESSAGE_VIEW-isFirstSplitGuideAtten");
                final String finalPkg = packageNameAndMirrorType;
                // When the fullscreen split guide shows first, the send is deferred until the
                // guide runs this callback. The early return skips message 29, the hide and
                // isMessageSent.
                Runnable runnable = () -> sendFloatMessage(finalPkg, data);
                GuideWindowManager.getInstance().showFullscreenSplitGuide(runnable);
                return;
            }
        } else {
            // With zero or one pending icon, the tap toggles the popup instead of sending. With
            // more icons the code falls through to the send below.
            if (tempMsgPkgList == null || tempMsgPkgList.size() <= 1) {
                attachView(floatMessageView);
                //在单图标或点击无通知过后添加7s延迟消失
                handler.removeMessages(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
                // Each tap restarts the 7 s auto-hide, so the icon stays for 7 s after the last
                // tap.
                handler.sendEmptyMessageDelayed(MESSAGE_SET_FLOAT_MESSAGE_HIDE, 7 * 1000);

                LogUtils.logInfo(TAG, "mFloatMessageView-Clicked-SingleIcon");

                // A second tap while the popup is showing closes it. A tap during the popup
                // animation is ignored, so two panels are never built.
                if (FloatMsgPopupManager.isPopupShowing()) {
                    if (popupPanel != null) {
                        popupPanel.release();
                        popupPanel = null;
                    }
                    return;
                }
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
                                // The popup is dismissed at once, and the icon is hidden 150 ms
                                // later. This ordering lets the panel go first.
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
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setFloatMessageHide();
                                    }
                                }, 150);
                                dismissPopupPanel();
                                // The clear action is reported only on ROM 13.0 and later. The
                                // hide and dismiss happen regardless.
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

                popupPanel.showPopup(floatMessageView);
                return;
            }
            attachView(floatMessageView);
            removeFloatMessageViewFromWindowReally();
            setTouchOrigin(-1.0f, -1.0f);
        }

        // The message carries the package string and the isMultiIcon flag. An immediate hide
        // follows it, and isMessageSent marks that a send went out.
        Message msg = handler.obtainMessage();
        msg.obj = packageNameAndMirrorType;
        msg.what = 29;
        msg.setData(data);
        handler.sendMessage(msg);
        handler.sendEmptyMessage(MESSAGE_SET_FLOAT_MESSAGE_HIDE);
        isMessageSent = true;
    }

    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On a locale change the delete-zone views are re-inflated, so their text uses the new
            // language.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtils.logDebug(TAG, "ACTION_LOCALE_CHANGED initWhiteList");
                initViewsWithText();
            } else if(("intent.action.theme.changed".equals(action) ||
                    "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) && appIconCache != null) {
                // 图标缓存清除
                appIconCache.clear();
            }
        }
    }

    class AlwaysFullDisplayObserver extends ContentObserver {
        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only a stored value of 1 enables full display. A missing setting reads as 0, which
            // means false.
            alwaysFullDisplay =
                    1 == Settings.System.getInt(context.getContentResolver(), "always_full_screen_display", 0);
            LogUtils.logInfo(TAG, "AlwaysFullDisplayObserver mAlwaysFullDisplay = " + alwaysFullDisplay);
        }
    }

    public void initViewsWithText() {
        LogUtils.logInfo(TAG, "initViewsWithText");

        initDisplayInfo();
        bgLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.deletezone_view,
                null);

        // Width and height come from the same dimension, so the delete zone is always square.
        deleteZoneWidth = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_rectangle_size);
        deleteZoneHeight = context.getResources().getDimensionPixelSize(R.dimen.new_deletezone_rectangle_size);
        deleteZoneFrame = (FrameLayout) bgLayout.findViewById(R.id.delete_zone);

    }

    public void hideIconAndList() {
        LogUtils.logDebug(TAG, "hideIconAndList");
        refreshView();
        setFloatMsgVisible(false);
        setFloatMessageHideByHandler();
        // 移除引导布局
        removeFlipSplitGuideView();
        if (FloatMessageWindowManager2.isBigWindowVisible()) {
            FloatMessageWindowManager2.setBigWindowVisible(false, 0, true);
        }
        if (FloatMessageWindowManager2.getMessageListView() != null) {
            FloatMessageWindowManager2.getMessageListView().setNeedShowLeftMessageIcon(false);
        }
        if (FloatMessageWindowManager2.getBgView() != null) {
            // The message is posted only when both the background view and its handler exist.
            Handler handler = FloatMessageWindowManager2.getBgView().getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(33);
            }
        }
    }

    public void postDelayedUpdate() {
        // This debounces the update: a burst of calls runs the task once, 50 ms after the last
        // call.
        handler.removeCallbacks(processObserverTask);
        handler.postDelayed(processObserverTask, 50);
    }

    public boolean isInitialized() {
        // This returns isPendingInit, which releaseAllRes() clears.
        return isPendingInit;
    }

    public boolean isFloatIconOutsideOfScreen() {
        final int[] location = new int[2];
        final Rect rectOfIcon = new Rect();
        this.floatMessageView.getLocationOnScreen(location);
        rectOfIcon.left = location[0];
        rectOfIcon.top = location[1];
        rectOfIcon.right = rectOfIcon.left + this.floatMessageView.getWidth();
        rectOfIcon.bottom = rectOfIcon.top + this.floatMessageView.getHeight();
        LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen rectOfIcon = " + rectOfIcon);
        // An empty icon rectangle, such as a view that is not laid out, or a missing window
        // manager always gives false.
        if (!rectOfIcon.isEmpty() && (null != this.windowManager)) {
            int left = 0, top = 0;
            int width = 0;
            int height = 0;
            Point screenSize = SmartMultWindowUtils.getDisplaySize(context);
            width = screenSize.x;
            height = screenSize.y;
            if (recentsTaskManager.z()) {
                int navHeight = SmartMultWindowUtils.getNavigationBarHeight(context);

                // With a navigation bar, the usable area shrinks on the side the bar sits in each
                // rotation. Rotations 0 and 90 cut the height or width. Rotations 270 and 180 move
                // the left or top bound instead.
                switch (recentsTaskManager.m()) {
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
                // This quarter-width threshold is shared by the cutout checks below and by the
                // plain edge checks at the end.
                final int quarterWidth = (int) (this.floatMessageView.getWidth() * 0.25f);
                if (ScreenCornerUtils.supportRoundCorner && floatMessageViewAdded) {
                    if (alwaysFullDisplay) {
                        earphoneRect.setEmpty();
                        // This maps the cutout rectangle, given for rotation 0, into the current
                        // rotation's coordinates. ROTATION_180 leaves it empty, and an empty
                        // rectangle never intersects, so no cutout hit is reported in that
                        // rotation.
                        switch (recentsTaskManager.m()) {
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
                        // Any overlap with the cutout counts as outside, however small, unlike the
                        // quarter-width rule for the screen edges.
                        if (Rect.intersects(earphoneRect, rectOfIcon)) {
                            LogUtils.logInfo(TAG, "isFloatIconOutsideOfScreen ear phone inscribeRect = " + ftDeviceRect);
                            return true;
                        }
                    } else {
                        // Without always-full display, the icon counts as outside when it reaches
                        // a quarter width into the inscribed inset on the cutout side. For
                        // example, with rotation 0, inscribedTop 80, icon top 30 and a 40 px
                        // threshold, the gap is 50 >= 40, so the result is true.
                        switch (recentsTaskManager.m()) {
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
                // The icon counts as outside once it pokes at least a quarter of its own width
                // past any edge. For example, a 160 px wide icon gives a threshold of 40 px, so a
                // left edge at -40 qualifies and one at -39 does not. The result is always false
                // while the view is not added.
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
}
