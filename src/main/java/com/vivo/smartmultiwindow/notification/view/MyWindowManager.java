/*
 * Shows and hides a full-display overlay window (sBgView) that holds a floating message list
 * (sMessageListView), all through static state shared by every caller. createBigWindow must run
 * first: it caches the context and WindowManager, builds both views and the window parameters
 * once, places the list, then calls setBigWindowVisible to attach the overlay. Show and hide
 * requests go through setBigWindowVisible, hideBigWindow, removeBigFullWindow or the animated
 * removeBigFullWindowAsAnimate, and sIsBigWindowAddedToWm decides whether WindowManager.addView or
 * removeView is actually called. Rotation reaches doPortrait and doLandscape, which post message
 * 31 to sMessageHandler so updateBgLayout recomputes the window size and the list position.
 * removeBigWindow resets the flags and unregisters the broadcast receiver that hides the overlay
 * on screen-off, media, alarm and ringing events.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class MyWindowManager {
    /**
     * True while the overlay is meant to be shown; setBigWindowVisible takes its show branch only
     * while this is false.
     */
    private static boolean sIsBigWindowVisible;
    private static boolean sIsNeedToKeepData = false;
    /**
     * Passed to the FloatWindowBigView constructor on first creation and cleared by
     * removeBigWindow; the placement branches test SmartMultWindowUtils.getFreeformEnabledFlag
     * instead and only log this value.
     */
    private static boolean sIsSplitMode = false;
    /**
     * Created once by initHandler; it handles messages 31 and 35 and also runs the delayed
     * HOME-key hide.
     */
    private static Handler sMessageHandler = null;
    private static FloatWindowBigView sMessageListView;
    /**
     * Created once in initBgView and then changed in place by updateBgRect; the same object is
     * passed to addView and updateViewLayout.
     */
    private static WindowManager.LayoutParams sBgLayoutParams;
    /**
     * Chooses the display-selection call in setBigWindowVisible when the overlay is attached on a
     * multi-display device.
     */
    private static boolean sIsShowSecondary = false;
    /**
     * Only returned by isForceShow and logged in updateFloatLayout.
     */
    private static boolean sIsForceShow = false;
    /**
     * Set by callers and read by updateFloatLayout when it decides whether the list belongs on
     * display 4096.
     */
    private static boolean sIsFlipMode = false;
    /**
     * Cached on the first initWindowManager call; isPortrait and every add, update and remove of
     * the overlay go through it.
     */
    private static WindowManager sWindowManager;

    /**
     * Replaced on every createBigWindow call; every later service lookup, resource read and
     * receiver registration or unregistration uses it.
     */
    private static Context sContext;

    // 0 is portrait, 1 is landscape
    private static int sCurOrientation = -1;

    /**
     * Tracks whether sBgView is attached to WindowManager, separately from visibility; every
     * addView and removeView here is guarded by it, so the view is not added twice or removed
     * while detached.
     */
    private static boolean sIsBigWindowAddedToWm = false;
    /**
     * Full-display container the list is placed in; inflated once and kept across removeBigWindow.
     */
    private static MessageListBGView sBgView;

    /**
     * Loaded lazily by removeBigFullWindowAsAnimate and reused, together with its listener, for
     * every later out animation.
     */
    private static Animation sOutAnimation;
    /**
     * False from the start of an out animation until the window is removed by the end callback or
     * the fallback Runnable; while false, no new out animation starts.
     */
    private static boolean sIsAnimateOutOver = true;

    /**
     * Non-null exactly while registered, which lets the register and unregister methods skip a
     * second registration or unregistration.
     */
    private static ScreenStateReceiver sScreenStateReceiver;

    /**
     * Must be called before the other entry points, since it fills sContext, sWindowManager,
     * sMessageHandler and, on the first call, sBgView and sMessageListView, which the rest
     * dereference. On later calls the existing list is only reinitialised, and setBigWindowVisible
     * repositions it through updateFloatLayout.
     */
    public static void createBigWindow(Context context) {
        LogUtils.info("MyWindowManager", "createBigWindow--mFloatWindowBigView=" + sMessageListView);
        sContext = context;
        // Must run before initBgView, which reads the display size from sWindowManager.
        initWindowManager(context);
        initHandler();
        registerScreenReceiver();
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(sContext);
        if (sMessageListView == null) {
            sMessageListView = new FloatWindowBigView(context, sIsSplitMode);
            sMessageListView.initBigWindow(context, false);
            if (sMessageListView != null && SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(sMessageListView, 0);
            }
            // Creates sBgView and sBgLayoutParams on first use, so the list can be added to the
            // background view below.
            initBgView(context);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            LogUtils.verbose("MyWindowManager", "createBigWindow-mIsSplitMode=" + SmartMultWindowUtils.getFreeformEnabledFlag());
            // Split case: the list is centred on the split divider, by a top margin in portrait
            // and by a left margin in landscape.
            if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                int divider = ssp.getDividerPosition();

                if (isPortrait()) {
                    int statusBarHeight = 0;
                    if (SmartMultWindowUtils.isLayoutFeatureEnabled() || ScreenCornerUtils.supportRoundCorner) {
                        statusBarHeight = SmartMultWindowUtils.getStatusBarHeight(sContext);
                        // A negative value from the helper is clamped to 0 so it cannot push the
                        // list down.
                        if (statusBarHeight < 0) {
                            statusBarHeight = 0;
                        }
                    }
                    sMessageListView.switchLayout(1, true);
                    LogUtils.debug("MyWindowManager", "createBigWindow - Portrait - divider value = " + divider);

                    // The top margin puts the list's vertical centre on the divider, raised by the
                    // status bar height. Example: divider 1200, listHeight 600 and status bar 80
                    // give 1200 - 300 - 80 = 820.
                    params.setMargins(0, (int) (divider - FloatWindowBigView.listHeight * 0.5 - statusBarHeight),
                            0, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else {
                    int statusBarWidth = 0;
                    int rotation = ((WindowManager)sContext
                            .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    // Because && binds tighter than ||, round-corner screens use the status bar
                    // height at any rotation. Otherwise it is used only at ROTATION_90 with the
                    // layout feature on, and the navigation bar height is used at ROTATION_270
                    // when that bar is visible.
                    if (rotation == Surface.ROTATION_90 && SmartMultWindowUtils.isLayoutFeatureEnabled()
                            || ScreenCornerUtils.supportRoundCorner) {
                        statusBarWidth = SmartMultWindowUtils.getStatusBarHeight(sContext);
                    } else if (rotation == Surface.ROTATION_270 && SystemServicesProxy.getInstance(sContext).isNavBarVisible()) {
                        statusBarWidth = SmartMultWindowUtils.get_navigation_bar_height(sContext);
                    }
                    if (statusBarWidth < 0) {
                        statusBarWidth = 0;
                    }

                    LogUtils.debug("MyWindowManager", "createBigWindow - landscape - divider value = " + divider);
                    // The left margin centres the list horizontally on the divider. Example:
                    // divider 1000, listWidth 400 and offset 60 give 1000 - 200 - 60 = 740.
                    params.setMargins(
                            (int) (divider - FloatWindowBigView.listWidth * 0.5 - statusBarWidth),
                            0, 0, 0);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    sMessageListView.setBGViewAlpha(1.0f);
                }
            } else {
                // Without split mode the list is docked to the right edge and centred vertically.
                sMessageListView.switchLayout(0, false);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            sBgView.addView(sMessageListView, params);
        } else {
            sMessageListView.initBigWindow(context, false);
        }

        // Cleared so that the setBigWindowVisible(true) call below takes its show branch, which
        // runs only while this flag is false.
        sIsBigWindowVisible = false;
        // Records the starting orientation, so the first doPortrait or doLandscape call can tell
        // whether a rotation really happened.
        if (isPortrait()) {
            setCurOrientation(0);
        } else {
            setCurOrientation(1);
        }
        // Sizes the window parameters to the display; setBigWindowVisible recomputes them before
        // attaching.
        updateBgRect();

        setBigWindowVisible(true, -1, false);
        SmartMultWindowUtils.setFloatMessageShowing(true);
    }

    public static void setShowSecondary(boolean isShowSecondary) {
        sIsShowSecondary = isShowSecondary;
    }

    public static boolean isShowSecondary() {
        return sIsShowSecondary;
    }

    public static void setSplitMode(boolean mode) {
        sIsSplitMode = mode;
    }

    public static void setNeedToKeepData(boolean mode) {
        sIsNeedToKeepData = mode;

        LogUtils.debug("MyWindowManager", "setmIsNeedToKeepData-mIsNeedToKeepData = "
                + mode);
    }

    public static boolean isBigWindowVisible() {
        return sIsBigWindowVisible;
    }

    public static void setForceShow(boolean isForceShow) {
        LogUtils.info("MyWindowManager", "setForceShow isForceShow=" + isForceShow);
        sIsForceShow = isForceShow;
    }

    public static boolean isForceShow() {
        return sIsForceShow;
    }

    public static void setFlipMode(boolean isFlipMode) {
        sIsFlipMode = isFlipMode;
    }

    public static boolean isFlipMode() {
        return sIsFlipMode;
    }

    /**
     *
     * @param visible true is show , false is hide
     * @param removeReason selects the message sent to the float message handler when hiding
     */
    public static void setBigWindowVisible(boolean visible, int removeReason,
            boolean isActive) {
        LogUtils.verbose("MyWindowManager",
                "setBigWindowVisible-mFullScreenBGView=" + sBgView);
        LogUtils.verbose("MyWindowManager", "setBigWindowVisible-status="
                + visible);
        // Nothing happens until createBigWindow has built the background view.
        if (sBgView == null) {
            return;
        }
        // Any call that is not a hidden-to-shown change takes the hide branch, so visible=true
        // while the overlay is already shown hides it.
        if (visible && !sIsBigWindowVisible) {
            sBgView.setVisibility(View.VISIBLE);
            sIsBigWindowVisible = true;
            // Size and list position are refreshed before attaching, so addView receives current
            // values.
            updateBgRect();
            updateFloatLayout();
            if (!sIsBigWindowAddedToWm) {

                // Choose the display for the window when there are two displays
                if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
                    int isToHaptic =0;
                    try {
                        // Reads an integer system setting with default 1. If the read throws, the
                        // value stays 0, and with non-null parameters that leads to the first
                        // branch below.
                        isToHaptic = Settings.System.getInt(sContext.getContentResolver(),
                                "vivo_flip_show_split_screen_message_enabled", 1);
                    } catch (Exception e) {
                        LogUtils.error("MyWindowManager", "Exception e  = " + e);
                    }

                    // A setting other than 1, with parameters present, uses the flag form with
                    // true. Otherwise isShowSecondary picks the flag form with false, or display
                    // 0.
                    if (sBgLayoutParams != null && 1 != isToHaptic) {
                        SystemServicesProxy.getInstance(sContext).setPreferredDisplayByFlag(sBgLayoutParams, true);
                    } else {
                        if (isShowSecondary()) {
                            SystemServicesProxy.getInstance(sContext).setPreferredDisplayByFlag(sBgLayoutParams, false);
                        } else {
                            SystemServicesProxy.getInstance(sContext).setPreferredDisplay(sBgLayoutParams, 0);
                        }
                    }
                }

                // Attaching, receiver2 registration and the showing flag happen only on a real
                // attach, and they are paired with the removeView and unregisterReceiver2 calls in
                // the hide paths.
                sWindowManager.addView(sBgView, sBgLayoutParams);
                sIsBigWindowAddedToWm = true;
                sMessageListView.registerReceiver2();
                SmartMultWindowUtils.setFloatMessageShowing(true);
            }
        } else {
            // Hide branch: the view goes invisible first and is detached only if attached, so
            // repeated hides do not call removeView again.
            sBgView.setVisibility(View.INVISIBLE);
            sIsBigWindowVisible = false;

            LogUtils.debug("MyWindowManager",
                    "setBigWindowVisible-mFullScreenBGView-before-mIsBigWindowAddToWM="
                            + sIsBigWindowAddedToWm);
            if (sIsBigWindowAddedToWm) {
                sWindowManager.removeView(sBgView);
                sIsBigWindowAddedToWm = false;
                // receiver2 and the popup panel are tied to attachment, so they are released
                // together with removeView.
                sMessageListView.unregisterReceiver2();
                sMessageListView.dismissPopupPanel();
                SmartMultWindowUtils.setFloatMessageShowing(false);
            }
            // After hiding, FloatMessageWindowManager's handler is told to do follow-up work
            // chosen by removeReason.
            FloatMessageWindowManager mMyWindowManager = FloatMessageWindowManager
                    .getInstance(sContext);
            Handler mMyWMHandler = mMyWindowManager.getHandler();
            if (mMyWMHandler != null) {
                boolean isGoFullScreenMode = SmartMultWindowUtils.getMultiDisplayStateAfterInit()
                        && !SmartMultWindowUtils.isSecondaryDisplayOn;
                // In the multi-display state with the secondary display off, every reason sends
                // 23. Otherwise 0 sends 23, 1 sends 25, and 2 and 3 send 32 after 801 ms and 100
                // ms; any other value, such as -1, sends nothing.
                if (isGoFullScreenMode || removeReason == 0) {
                    mMyWMHandler.sendEmptyMessage(23);
                } else if (removeReason == 1) {
                    mMyWMHandler.sendEmptyMessage(25);
                } else if (removeReason == 2) {
                    mMyWMHandler.sendEmptyMessageDelayed(32, 801L);
                } else if (removeReason == 3) {
                    mMyWMHandler.sendEmptyMessageDelayed(32, 100L);
                }

            }
        }
    }

    public static void initWindowManager(Context context) {

        LogUtils.debug("MyWindowManager", "getWindowManager-mWindowManager=" + sWindowManager);
        // The first context's WindowManager is kept; later contexts do not replace it.
        if (sWindowManager == null) {
            sWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
    }

    /**
     * update bg rect
     */
    private static void updateBgRect() {
        // Does nothing until initBgView has created the parameters.
        if (sWindowManager == null || sBgLayoutParams == null) {
            return;
        }
        Point sPoint = new Point();
        // Starts from the default display size. It is replaced by display 4096's size when the
        // multi-display state is on and FreeFormController reports that display as current.
        sWindowManager.getDefaultDisplay().getSize(sPoint);

        FreeFormController inputHook = FreeFormController.getInstance(sContext);

        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && inputHook != null
                && inputHook.getCurrentDisplayId() == 4096) {
            DisplayManager dm = (DisplayManager) sContext.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm.getDisplay(4096);
            if (d != null) {
                d.getSize(sPoint);
            }
        }
        sBgLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        sBgLayoutParams.width = sPoint.x;
        sBgLayoutParams.height = sPoint.y;
        // Replaces the size and flags from initBgView. The window gets the full display size and
        // stays focusable, so the key listener set in initBgView hears BACK and HOME.
        sBgLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        LogUtils.debug("MyWindowManager", "updateFloatMessageListViewBGRect-config="
                + sContext.getResources().getConfiguration());
        LogUtils.debug("MyWindowManager", "updateFloatMessageListViewBGRect-sPoint.x="
                + sPoint.x + ",sPoint.y=" + sPoint.y);
        LogUtils.debug(
                "MyWindowManager",
                "updateFloatMessageListViewBGRect-mFullScrGBViewWindowParams.x="
                        + sBgLayoutParams.x
                        + ",mFullScrGBViewWindowParams.y="
                        + sBgLayoutParams.y);
    }

    /**
     * update layout
     */
    private static void updateFloatLayout() {
        if (sWindowManager == null) {
            return ;
        }
        // Fresh parameters on each call, so rules from an earlier placement never carry over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        FreeFormController inputHook = FreeFormController.getInstance(sContext);

        // Without a FreeFormController the list keeps its current placement.
        if (inputHook == null) {
            return ;
        }
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            LogUtils.verbose("MyWindowManager",
                    "updateFloatMessageListViewLayout-mIsSplitMode=" + sIsSplitMode
                            + " mIsFlipMode=" + sIsFlipMode
                            + " getShowSecondary()=" + isShowSecondary()
                            + " getForceShow()=" + isForceShow()
                            + " inputHook.getCurrentDisplayId()=" + inputHook.getCurrentDisplayId());
        } else {
            LogUtils.verbose("MyWindowManager",
                    "updateFloatMessageListViewLayout-mIsSplitMode=" + sIsSplitMode);
        }

        if (sMessageListView != null) {
            // The list is detached and re-added with new parameters, which also re-adds it after
            // removeBigWindow detached it. This relies on sBgView existing whenever
            // sMessageListView does, as createBigWindow creates both.
            sBgView.removeView(sMessageListView);
            SystemServicesProxy ssp = SystemServicesProxy.getInstance(sContext);
            boolean isSecondary = inputHook.getCurrentDisplayId() == 4096
                    && (sIsFlipMode || inputHook.getCurrentDisplayId() == 4096);
            if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && isSecondary) {
                LogUtils.debug("MyWindowManager", "updateFloatMessageListViewLayout-flip-protrait");
                // fixed position on the secondary display
                int dividerPosition = 150;
                sMessageListView.switchLayout(1, true);

                LogUtils.debug(
                        "MyWindowManager",
                        "updateFloatMessageListViewLayout - portrait - flip value = "
                                + dividerPosition);
                params.setMargins(0, dividerPosition, 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                LogUtils.debug("MyWindowManager", "updateFloatMessageListViewLayout-SplitMode-protrait");
                if (isPortrait()) {
                    int statusBarHeight = 0;
                    if (SmartMultWindowUtils.isLayoutFeatureEnabled() || ScreenCornerUtils.supportRoundCorner) {
                        statusBarHeight = SmartMultWindowUtils.getStatusBarHeight(sContext);
                        if (statusBarHeight < 0) {
                            statusBarHeight = 0;
                        }
                    }

                    // Same divider-centred margins as in createBigWindow, with the status bar
                    // offset clamped at 0.
                    sMessageListView.switchLayout(1, true);
                    int dividerPosition = ssp.getDividerPosition();
                    LogUtils.debug("MyWindowManager",
                            "updateFloatMessageListViewLayout - portrait - divider value = "
                                    + dividerPosition);
                    params.setMargins(0, (int) (dividerPosition - FloatWindowBigView.listHeight * 0.5 - statusBarHeight),
                            0, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else {
                    int statusBarWidth = 0;
                    int rotation = ((WindowManager) sContext
                            .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    // Same precedence as in createBigWindow: round-corner screens always use the
                    // status bar height.
                    if (rotation == Surface.ROTATION_90 && SmartMultWindowUtils.isLayoutFeatureEnabled()
                            || ScreenCornerUtils.supportRoundCorner) {
                        statusBarWidth = SmartMultWindowUtils.getStatusBarHeight(sContext);
                    } else if (rotation == Surface.ROTATION_270 && SystemServicesProxy.getInstance(sContext).isNavBarVisible()) {
                        statusBarWidth = SmartMultWindowUtils.get_navigation_bar_height(sContext);
                    }
                    if (statusBarWidth < 0) {
                        statusBarWidth = 0;
                    }

                    sMessageListView.switchLayout(0, true);
                    int dividerPosition = ssp.getDividerPosition();
                    LogUtils.debug("MyWindowManager",
                            "updateFloatMessageListViewLayout - landscape - divider value = "
                                    + dividerPosition);
                    params.setMargins(
                            (int) (dividerPosition - FloatWindowBigView.listWidth * 0.5 - statusBarWidth),
                            0, 0, 0);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }
            } else {
                // Docked right, with a right gap taken from a dimension chosen by device model and
                // orientation.
                sMessageListView.switchLayout(0, false);
                LogUtils.verbose("MyWindowManager", "updateFloatMessageListViewLayout---no---SplitMode");

                // One exact device model string in portrait gets message_list_right_gap; every
                // other case uses message_list_right_gap_e.
                if (Build.MODEL.equals("vivo PD1522A") && isPortrait()) {
                    params.setMargins(0, 0, sContext.getResources().getDimensionPixelSize(
                            R.dimen.message_list_right_gap), 0);
                } else {
                    params.setMargins(0, 0, sContext.getResources().getDimensionPixelSize(
                            R.dimen.message_list_right_gap_e), 0);
                }
                // Replaces only the right margin that was set just above.
                if (ScreenCornerUtils.supportRoundCorner) {
                    params.rightMargin = sContext.getResources()
                            .getDimensionPixelSize(R.dimen.ear_phone_lanscap_listview_distance);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            if (sMessageListView != null) {
                sBgView.addView(sMessageListView, params);
            }
        }
    }

    private static boolean isPortrait() {
        // ROTATION_0 and ROTATION_180 count as portrait; sWindowManager must already be set.
        return sWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0
                || sWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180;
    }

    /**
     * Removes the background window with the message list and resets the state.
     */
    public static void removeBigWindow(Context context) {
        LogUtils.debug("MyWindowManager", "removeBigWindow");

        if (sBgView != null) {
            // Resources are released before detaching. sMessageListView is assumed non-null
            // whenever sBgView is, because createBigWindow creates them together.
            sMessageListView.releaseAllRes();
            if (sIsBigWindowAddedToWm) {
                sWindowManager.removeView(sBgView);
                SmartMultWindowUtils.setFloatMessageShowing(false);
            }
            sBgView.removeView(sMessageListView);
            sBgView.setStartModeAsActive(false);
        }
        // Both views stay allocated, so a later createBigWindow reuses them instead of inflating
        // new ones.
        sIsBigWindowVisible = false;
        sIsBigWindowAddedToWm = false;
        sIsSplitMode = false;
        // The next createBigWindow registers the receiver again.
        unregisterScreenReceiver();

        // -1 matches neither 0 nor 1, so doPortrait and doLandscape skip the relayout until
        // createBigWindow sets the orientation again.
        sCurOrientation = -1;
    }

    private static void initHandler() {
        if (sMessageHandler == null) {
            // new Handler() binds to the looper of the thread that first runs createBigWindow.
            sMessageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 31:
                            LogUtils.debug("MyWindowManager",
                                    "mMyWMHandler--MESSAGE_MESSAGE_LIST_ORIENTATION_CHANGE");
                            // Size and placement are recomputed first; then the attached
                            // background and list views are told through their own handlers, with
                            // 33 and 27.
                            updateBgLayout();
                            if (getBgView() != null
                                    && getBgView().getHandler() != null
                                    && getBgView().isAddedToWindow()) {
                                getBgView()
                                        .getHandler()
                                        .sendEmptyMessage(33);

                                if (sMessageListView != null && sMessageListView.getHandler() != null) {
                                    sMessageListView.getHandler().sendEmptyMessage(27);
                                }
                            }
                            // Posting 35 back to this handler defers requestLayoutList until this
                            // message has returned.
                            if (sMessageHandler != null) {
                                sMessageHandler
                                        .sendEmptyMessage(35);
                            }
                            break;
                        case 35:
                            if (sMessageListView != null) {
                                sMessageListView.requestLayoutList();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    public static void updateBgLayout() {
        // Parameters and the list position are refreshed on every call but pushed to WindowManager
        // only while the overlay is visible and attached. Setting VISIBLE undoes the GONE that
        // doPortrait and doLandscape apply before posting 31.
        updateBgRect();
        updateFloatLayout();
        if (sWindowManager != null && sIsBigWindowVisible) {
            LogUtils.verbose("MyWindowManager", "updateFloatMessageListViewBGLayout");
            if (sBgView != null && sIsBigWindowAddedToWm) {
                sWindowManager.updateViewLayout(sBgView, sBgLayoutParams);
                sBgView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the background window, removes it from the window manager and
     * releases the message list resources.
     */
    public static void removeBigFullWindow() {
        // sBgView is used without a check, so createBigWindow must have run.
        sBgView.setVisibility(View.INVISIBLE);
        sBgView.setStartModeAsActive(false);
        sIsBigWindowVisible = false;
        // Setting this true makes a pending fallback Runnable from removeBigFullWindowAsAnimate
        // skip its own removal.
        sIsAnimateOutOver = true;

        LogUtils.debug("MyWindowManager",
                "setBigWindowVisible-mFullScreenBGView-before-mIsBigWindowAddToWM="
                        + sIsBigWindowAddedToWm);
        if (getMessageListView() != null) {
            // Undoes the moveable flag set when the out animation started.
            getMessageListView().setMessageListIconMoveable(false);
        }
        if (sIsBigWindowAddedToWm) {
            LogUtils.debug("MyWindowManager",
                    "setBigWindowVisible-mFullScreenBGView--rm-animate");
            sWindowManager.removeView(sBgView);
            sIsBigWindowAddedToWm = false;
            if (sMessageListView != null) {
                // List resources are released only when the window was actually attached.
                sMessageListView.releaseAllRes();
            }
            SmartMultWindowUtils.setFloatMessageShowing(false);
        }
    }

    /**
     * Detaches like setBigWindowVisible(false) but does not dismiss the popup, release resources
     * or notify FloatMessageWindowManager's handler; the views stay ready for reuse.
     */
    public static void hideBigWindow() {
        sBgView.setVisibility(View.INVISIBLE);
        sIsBigWindowVisible = false;

        LogUtils.debug("MyWindowManager",
                "setBigWindowVisible-mFullScreenBGView-before-mIsBigWindowAddToWM="
                        + sIsBigWindowAddedToWm);
        if (sIsBigWindowAddedToWm) {
            sWindowManager.removeView(sBgView);
            sIsBigWindowAddedToWm = false;
            sMessageListView.unregisterReceiver2();
            SmartMultWindowUtils.setFloatMessageShowing(false);
        }
    }

    /**
     * Plays the out animation on the message list, then removes the window.
     */
    public static void removeBigFullWindowAsAnimate() {
        LogUtils.debug("MyWindowManager",
                "removeBigFullWindowForActiveAsAnimate--mIsAnimateOutOver="
                        + sIsAnimateOutOver);
        // The animation and its listener are built once and reused.
        if (sOutAnimation == null) {
            sOutAnimation = AnimationUtils.loadAnimation(sContext,
                    R.anim.float_msg_big_out);
            sOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (getMessageListView() != null) {
                        getMessageListView().setMessageListIconMoveable(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeBigFullWindow();
                    LogUtils.debug("MyWindowManager",
                            "removeBigFullWindowForActiveAsAnimate-onAnimationEnd");
                    sIsAnimateOutOver = true;
                }
            });
        }
        // Starts only when no out animation is pending and the overlay is shown; other calls are
        // ignored.
        if (sIsAnimateOutOver && sIsBigWindowVisible) {
            LogUtils.debug("MyWindowManager",
                    "removeBigFullWindowForActiveAsAnimate-mIsAnimateOutOver");
            sMessageListView.startAnimation(sOutAnimation);
            sIsAnimateOutOver = false;

            // Fallback in case the animation end callback does not arrive
            Handler handler = new Handler();
            // Runs at duration plus 100 ms, for example 400 ms for a 300 ms animation. If
            // onAnimationEnd already ran, the flag is true and this skips; a late onAnimationEnd
            // calls removeBigFullWindow again, but its removeView is guarded by
            // sIsBigWindowAddedToWm.
            handler.postDelayed(new Runnable() {
                public void run() {
                    LogUtils.info(
                            "MyWindowManager",
                            "removeBigFullWindowForActiveAsAnimate--postDelayed--mIsAnimateOutOver:"
                                    + sIsAnimateOutOver);
                    if (!sIsAnimateOutOver) {
                        removeBigFullWindow();
                        sIsAnimateOutOver = true;
                    }
                }
            }, sOutAnimation.getDuration() + 100);

        }

    }

    public static void doPortrait() {
        LogUtils.debug("MyWindowManager", "doPortrait-mCurOrientation=" + sCurOrientation);
        // Acts only on a landscape-to-portrait change: it hides the overlay with GONE and posts 31
        // so the relayout runs from the handler. From -1 or 0 it only records portrait, so a
        // second call does nothing more.
        if (getCurOrientation() == 1) {
            if (sBgView != null) {
                sBgView.setVisibility(View.GONE);
            }
            if (sMessageHandler != null) {
                sMessageHandler.sendEmptyMessageDelayed(31, 0);
            }
        }
        setCurOrientation(0);
    }

    public static void doLandscape() {
        LogUtils.debug("MyWindowManager", "doLandscape-mCurOrientation=" + sCurOrientation);
        // Mirror of doPortrait, acting only on a portrait-to-landscape change.
        if (getCurOrientation() == 0) {
            if (sBgView != null) {
                sBgView.setVisibility(View.GONE);
            }

            if (sMessageHandler != null) {
                sMessageHandler.sendEmptyMessageDelayed(31, 0);
            }
        }
        setCurOrientation(1);
    }

    public static void setCurOrientation(int orientation) {
        sCurOrientation = orientation;
    }

    public static int getCurOrientation() {
        return sCurOrientation;
    }

    public static FloatWindowBigView getMessageListView() {
        return sMessageListView;
    }

    public static MessageListBGView getBgView() {
        return sBgView;
    }

    public static boolean isNeedToKeepData() {
        LogUtils.debug("MyWindowManager",
                "ismIsNeedToKeepData-ismIsNeedToKeepData = " + sIsNeedToKeepData);
        return sIsNeedToKeepData;
    }

    private static void initBgView(Context context) {
        // The background view with its key listener, and sBgLayoutParams, are each created only
        // when null, so repeat calls keep the first instances.
        if (sBgView == null) {
            sBgView = (MessageListBGView) LayoutInflater.from(context).inflate(R.layout.message_list_bg_view, null);
            if (sBgView != null && SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(sBgView, 0);
            }

            // Focus is needed for the key listener below to receive BACK, HOME and fingerprint key
            // events.
            sBgView.setFocusableInTouchMode(true);
            sBgView.setFocusable(true);
            sBgView.setOnKeyListener(new View.OnKeyListener() {

                // Set by HOME, and cleared by the delayed hide or by the next key-up that is
                // neither HOME nor BACK.
                private boolean mHomePressed = false;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    LogUtils.verbose("MyWindowManager", "bigwindow-onkey");
                    // Only key-up events are handled; every key-down returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        String pkgName = SmartMultWindowUtils
                                .getCurrentRunningPkgName(sContext);
                        // While one specific video player package is in front and
                        // FloatWindowBigView.isEnabled is set, every key-up is consumed here and
                        // nothing else runs.
                        if ((pkgName != null) && pkgName
                                .equals("com.android.VideoPlayer")
                                && FloatWindowBigView.isEnabled) {
                            return true;
                        }
                        LogUtils.verbose("MyWindowManager",
                                "UP--getCurrentRunningPkgName="
                                        + SmartMultWindowUtils
                                        .getCurrentRunningPkgName(sContext));
                        if (keyCode == KeyEvent.KEYCODE_HOME) {
                            LogUtils.info("MyWindowManager",
                                    "bigwindow--KEYCODE_HOME");
                            mHomePressed = true;
                            // The hide runs 100 ms later on sMessageHandler and rechecks
                            // visibility first. Reason 1 sends 25 to FloatMessageWindowManager's
                            // handler unless the multi-display full-screen case applies.
                            sMessageHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    LogUtils.info("MyWindowManager",
                                            "bigwindow--KEYCODE_HOME-at Runnable.");
                                    if (sIsBigWindowVisible) {
                                        setBigWindowVisible(false, 1, true);
                                    }
                                    if (getBgView() != null
                                            && getBgView().getHandler() != null) {
                                        getBgView()
                                                .getHandler().sendEmptyMessage(33);
                                    }
                                    mHomePressed = false;
                                }
                            }, 100);
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (sIsBigWindowVisible) {
                                setBigWindowVisible(false, 1, true);
                            }
                            return true;
                        } else if (mHomePressed) {
                            mHomePressed = false;
                            return false;
                        } else if (AppConfig.getFingerprintKeyCode() == keyCode) {
                            LogUtils.verbose("MyWindowManager",
                                    "bigwindow--VIVO_KEYCODE_FINGERPRINT_KEY");
                            if (sIsBigWindowVisible) {
                                setBigWindowVisible(false, 1, true);
                            }
                            if (getBgView() != null
                                    && getBgView().getHandler() != null) {
                                getBgView()
                                        .getHandler().sendEmptyMessage(33);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });
        }

        Point sPoint = new Point();
        sWindowManager.getDefaultDisplay().getSize(sPoint);

        // Window parameters are built once. The display-sized width and height are at once
        // replaced by WRAP_CONTENT, and updateBgRect sets the full display size before the window
        // is shown.
        if (sBgLayoutParams == null) {
            sBgLayoutParams = new WindowManager.LayoutParams();
            sBgLayoutParams.x = 0;
            sBgLayoutParams.y = 0;
            sBgLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            sBgLayoutParams.format = PixelFormat.RGBA_8888;
            sBgLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            sBgLayoutParams.width = sPoint.x;
            sBgLayoutParams.height = sPoint.y;
            sBgLayoutParams.flags =
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            sBgLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            sBgLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            sBgLayoutParams.windowAnimations = R.style.anim_float_big_view;
            sBgLayoutParams.setTitle("multiwindow_float_message_bg");
        }
    }
    private static void registerScreenReceiver() {
        // Registered once; the filter covers screen, media, USB, alarm and ringing actions, which
        // ScreenStateReceiver sorts.
        if (sScreenStateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction("android.hardware.usb.action.USB_STATE");
            filter.addAction("com.cn.google.AlertClock.ALARM_ALERT");
            filter.addAction("com.android.Phone.onNewRingingConnection");
            sScreenStateReceiver = new ScreenStateReceiver();
            sContext.registerReceiver(sScreenStateReceiver, filter);
        }
    }

    /**
     * destroy screen state receiver
     */
    private static void unregisterScreenReceiver() {
        if (sScreenStateReceiver != null) {
            sContext.unregisterReceiver(sScreenStateReceiver);
            sScreenStateReceiver = null;
        }
    }

    /**
     * Hides the overlay when the screen turns off, media is unmounted or ejected, an alarm fires
     * or a call starts ringing; the other registered actions do not hide it.
     */
    static class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.debug("MyWindowManager", "action = " + action);

            if (Intent.ACTION_SCREEN_OFF.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_EJECT.equals(action)
                    || "com.cn.google.AlertClock.ALARM_ALERT".equals(action)
                    || "com.android.Phone.onNewRingingConnection".equals(action)) {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    LogUtils.warn("MyWindowManager", "ACTION_SCREEN_OFF");
                }
                boolean isAlarmAndMusicNeedTodoRemove = true;
                if ("com.cn.google.AlertClock.ALARM_ALERT".equals(action)) {
                    isAlarmAndMusicNeedTodoRemove = isBigWindowVisible()
                            && sIsBigWindowVisible;
                } else {
                    isAlarmAndMusicNeedTodoRemove = sIsBigWindowVisible;
                }

                if (isAlarmAndMusicNeedTodoRemove) {
                    // Reason 0 always leads to message 23 on FloatMessageWindowManager's handler
                    // after the overlay is detached.
                    setBigWindowVisible(false, 0, true);
                }
                // These two steps run even when the overlay was already hidden.
                if (getMessageListView() != null) {
                    getMessageListView().setNeedShowLeftMessageIcon(false);
                }
                if (getBgView() != null && getBgView().getHandler() != null) {
                    getBgView().getHandler().sendEmptyMessage(33);
                }
            } else if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                intent.getBooleanExtra("connected", false);
            }
        }
    }
}
