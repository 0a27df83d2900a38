/*
 * Shows and hides one full-screen background window that hosts the floating message list view,
 * keeping all of its state in static fields. createBigWindow saves the context, caches the
 * WindowManager, creates a main-thread handler and a broadcast receiver, builds bgView and bigView
 * once, and then shows them through setBigWindowVisible. Showing adds bgView to the WindowManager
 * and hiding removes it, with isBigWindowAddedToWm guarding both calls; hiding also sends a
 * message to FreeFormFloatMessageWindowManager's handler, chosen by a reason code. Orientation
 * changes, screen-off and similar broadcasts, the back, home and fingerprint keys, and an exit
 * animation lead back into these hide and relayout paths. createBigWindow must run first, because
 * the other methods read the context, windowManager and bgWindowParams that it sets.
 */
package com.vivo.smartmultiwindow.freeform.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class FreeFormMyWindowManager {
    /**
     * Set by createBigWindow and used for resource lookups, receiver registration and loading the
     * exit animation; removeBigWindow leaves it set.
     */
    private static Context context;
    /**
     * True while bgView is meant to be shown; setBigWindowVisible reads it to decide between its
     * show and hide branches.
     */
    private static boolean isBigWindowVisible;
    private static FreeFormMessageListBGView bgView;
    private static FloatWindowBigView bigView;
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams bgWindowParams;
    /**
     * Tracks whether bgView is attached to windowManager; every addView and removeView on bgView
     * in this class checks and updates it, so the view is not added twice or removed while
     * detached.
     */
    private static boolean isBigWindowAddedToWm;
    /**
     * Only passed to the FloatWindowBigView constructor; removeBigWindow resets it to false.
     */
    private static boolean isSplitMode;
    /**
     * 0 means portrait, 1 landscape, and -1 means not yet set or reset by removeBigWindow;
     * handlePortrait and handleLandscape compare against it to detect a real change.
     */
    private static int curOrientation = -1;
    private static Handler messageHandler;
    private static Animation animateOut;
    /**
     * False only while the exit animation is running, which stops removeBigWindowWithAnimation
     * from starting it again.
     */
    private static boolean isAnimateOutOver = true;
    private static boolean isPending = false;
    private static ScreenStateReceiver receiver;

    private static final String ALARM_ALERT_ACTION = "com.cn.google.AlertClock.ALARM_ALERT";
    private static final String CALL_RINGING_ACTION = "com.android.Phone.onNewRingingConnection";

    public static FloatWindowBigView getBigView() {
        return bigView;
    }

    public static void setCurOrientation(int mCurOrientation1) {
        FreeFormMyWindowManager.curOrientation = mCurOrientation1;
    }

    /**
     * Can be called more than once: the window manager, handler, receiver and views are created
     * only when missing, and an existing bigView only reruns initBigWindow. It ends by showing the
     * window with reason -1.
     */
    public static void createBigWindow(Context context) {
        LogUtils.logInfo("FreeFormMyWindowManager", "createBigWindow--mFreeFormFloatWindowBigView=" + bigView);
        FreeFormMyWindowManager.context = context;
        // Must come before initBgView and isPortrait, which both dereference windowManager.
        getWindowManager(context);
        initHandler();
        registerReceiver();
        SystemServicesProxy.getInstance(context);
        if (bigView == null) {
            bigView = new FloatWindowBigView(context, isSplitMode);
            bigView.initBigWindow(context, false);
            if (null != bigView && SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(bigView, 0);
            }
            // Inflates bgView and builds bgWindowParams; bigView is then added into bgView,
            // aligned to its right edge and centred vertically.
            initBgView(context);
            android.widget.RelativeLayout.LayoutParams mListViewParams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LogUtils.logVerbose("FreeFormMyWindowManager", "createBigWindow-mIsSplitMode=" + SmartMultWindowUtils.getFreeformEnabledFlag());
            bigView.switchListLayout(0, false);
            mListViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mListViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            bgView.addView(bigView, mListViewParams);
        } else {
            bigView.initBigWindow(context, false);
        }
        // Cleared first so the show call below passes its !isBigWindowVisible check and actually
        // attaches the window, even if it was marked visible before.
        isBigWindowVisible = false;
        // 0 = portrait, 1 = landscape
        if (isPortrait()) {
            setCurOrientation(0);
        } else {
            setCurOrientation(1);
        }
        updateBgRect();
        setBigWindowVisible(true, -1, false);
    }

    /**
     * The show branch runs only for status true while hidden; the else branch runs for status
     * false and also for status true when already visible. The animate argument is not read here.
     */
    public static void setBigWindowVisible(boolean status, int reason, boolean animate) {
        LogUtils.logVerbose("FreeFormMyWindowManager", "setBigWindowVisible-mFullScreenBGView=" + bgView);
        LogUtils.logVerbose("FreeFormMyWindowManager", "setBigWindowVisible-status=" + status);
        if (bgView != null) {
            if (status && !isBigWindowVisible) {
                bgView.setVisibility(View.VISIBLE);
                isBigWindowVisible = true;
                // Size and list placement are refreshed before addView, so the window attaches
                // with the current display dimensions.
                updateBgRect();
                updateMessageListLayout();
                if (!isBigWindowAddedToWm) {
                    windowManager.addView(bgView, bgWindowParams);
                    isBigWindowAddedToWm = true;
                    // bigView's screen receiver is registered only on attach and unregistered only
                    // on detach, keeping it paired with isBigWindowAddedToWm.
                    bigView.registerScreenReceiver();
                }
            } else {
                bgView.setVisibility(View.INVISIBLE);
                isBigWindowVisible = false;

                LogUtils.logDebug("FreeFormMyWindowManager", "setBigWindowVisible-mFullScreenBGView-before-mIsBigWindowAddToWM=" + isBigWindowAddedToWm);
                if (isBigWindowAddedToWm) {
                    windowManager.removeView(bgView);
                    isBigWindowAddedToWm = false;
                    bigView.unregisterScreenReceiver();
                }
                // On hide, reason 0 sends message 23, 1 sends 25, 2 sends 32 after 801 ms and 3
                // sends 32 after 100 ms; any other reason, such as -1, sends nothing. For example,
                // the back key passes 1 and so sends 25.
                FreeFormFloatMessageWindowManager instance = FreeFormFloatMessageWindowManager.getInstance(context);
                Handler floatMessageHandler = instance.getHandler();
                if (null != floatMessageHandler) {
                    if (reason == 0) {
                        floatMessageHandler.sendEmptyMessage(23);
                    } else if (reason == 1) {
                        floatMessageHandler.sendEmptyMessage(25);
                    } else if (reason == 2) {
                        floatMessageHandler.sendEmptyMessageDelayed(32, 801);
                    } else if (reason == 3) {
                        floatMessageHandler.sendEmptyMessageDelayed(32, 100);
                    }
                }
            }
        }
    }

    public static FreeFormMessageListBGView getBgView() {
        return bgView;
    }

    /**
     * Releases bigView's resources, detaches bgView, takes bigView out of it, unregisters the
     * broadcast receiver and resets the orientation to -1. The view references are kept, so a
     * later createBigWindow takes its else branch and the show re-adds bigView through
     * updateMessageListLayout.
     */
    public static void removeBigWindow(Context context) {
        LogUtils.logDebug("FreeFormMyWindowManager", "removeBigWindow");
        if (bgView != null) {
            // bgView and bigView are created together in createBigWindow, so the bgView check also
            // covers this bigView call.
            bigView.releaseAllRes();
            if (isBigWindowAddedToWm) {
                windowManager.removeView(bgView);
            }
            bgView.removeView(bigView);
            bgView.setStartModeAsActive(false);
        }
        isBigWindowVisible = false;
        isBigWindowAddedToWm = false;
        isSplitMode = false;
        // Clearing the receiver here lets the next createBigWindow register it again.
        unregisterReceiver();
        curOrientation = -1;
    }

    /**
     * Returns nothing; it caches the system WindowManager on the first call and ignores the
     * context on later calls.
     */
    public static void getWindowManager(Context context) {
        LogUtils.logDebug("FreeFormMyWindowManager", "getWindowManager-mWindowManager=" + windowManager);
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    public static boolean isBigWindowVisible() {
        return isBigWindowVisible;
    }


    /**
     * Always recomputes size and list placement, but pushes the params to the window only when it
     * is visible and attached, since updateViewLayout requires an attached view. It also restores
     * VISIBLE after the GONE set by the orientation handlers.
     */
    public static void updateBgLayout() {
        updateBgRect();
        updateMessageListLayout();
        if (null != windowManager && (isBigWindowVisible)) {
            LogUtils.logVerbose("FreeFormMyWindowManager", "updateFloatMessageListViewBGLayout");
            if (null != bgView && isBigWindowAddedToWm) {
                windowManager.updateViewLayout(bgView, bgWindowParams);
                bgView.setVisibility(View.VISIBLE);
            }
        }
    }

        /**
         * Inflates bgView and attaches its key listener only once, then creates bgWindowParams
         * only once; the width and height chosen here are later replaced by updateBgRect.
         */
        private static void initBgView(Context context) {
        if (bgView == null) {
            bgView = (FreeFormMessageListBGView) LayoutInflater.from(context).inflate(R.layout.freeform_message_list_bg_view, null);
            if (null != bgView && SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(bgView, 0);
            }
            // bgView needs focus in order to receive the key events handled below.
            bgView.setFocusableInTouchMode(true);
            bgView.setFocusable(true);
            bgView.setOnKeyListener(new View.OnKeyListener() {
                // Set while a home key press is pending, so the next other key-up is ignored.
                private boolean mHomeKeyPressed = false;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    LogUtils.logVerbose("FreeFormMyWindowManager", "bigwindow-onkey");
                    // Only key-up events are acted on; key-down events fall through and return
                    // false.
                    boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
                    if (keyUp) {
                        LogUtils.logVerbose("FreeFormMyWindowManager", "UP--getCurrentRunningPkgName=" + SmartMultWindowUtils.getCurrentRunningPkgName(FreeFormMyWindowManager.context));
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (isBigWindowVisible) {
                                    // Back hides with reason 1 and is consumed even when the
                                    // window is already hidden.
                                    setBigWindowVisible(false, 1, true);
                                }
                                return true;
                            case KeyEvent.KEYCODE_HOME:
                                LogUtils.logInfo("FreeFormMyWindowManager", "bigwindow--KEYCODE_HOME");
                                mHomeKeyPressed = true;
                                // The home hide is deferred by 100 ms on messageHandler.
                                // createBigWindow runs initHandler before initBgView, so
                                // messageHandler exists by this point.
                                messageHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        LogUtils.logInfo("FreeFormMyWindowManager", "bigwindow--KEYCODE_HOME-at Runnable.");
                                        if (isBigWindowVisible) {
                                            setBigWindowVisible(false, 1, true);
                                        }
                                        if(FreeFormMyWindowManager.getBgView() != null && FreeFormMyWindowManager.getBgView().getHandler()!= null){
                                            FreeFormMyWindowManager.getBgView().getHandler().sendEmptyMessage(33);
                                        }
                                        mHomeKeyPressed = false;
                                    }
                                }, 100);
                                return true;
                            default:
                                if (mHomeKeyPressed) {
                                    mHomeKeyPressed = false;
                                    return false;
                                } else {
                                    // A key-up that matches the fingerprint key code from
                                    // AppConfig hides the window the same way back does.
                                    int i = AppConfig.getFingerprintKeyCode();
                                    if (i == keyCode) {
                                        LogUtils.logVerbose("FreeFormMyWindowManager", "bigwindow--VIVO_KEYCODE_FINGERPRINT_KEY");
                                        if (isBigWindowVisible) {
                                            setBigWindowVisible(false, 1, true);
                                        }
                                        return true;
                                    }
                                }

                        }
                    }
                    return false;
                }
            });
        }
        // The display size is read on every call but used only when the params are first created.
        Point sPoint = new Point();
        windowManager.getDefaultDisplay().getSize(sPoint);
        if (bgWindowParams == null) {
            bgWindowParams = new WindowManager.LayoutParams();
            bgWindowParams.x = 0;
            bgWindowParams.y = 0;
            bgWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            bgWindowParams.format = PixelFormat.RGBA_8888;
            bgWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
            bgWindowParams.width = sPoint.x;
            bgWindowParams.height = sPoint.y;
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it,
            // and FLAG_LAYOUT_IN_SCREEN lays the window out against the whole screen.
            bgWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            bgWindowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bgWindowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The system plays this animation style when the window is added or removed.
            bgWindowParams.windowAnimations = R.style.anim_float_big_view;
            bgWindowParams.setTitle("multiwindow_float_message_bg");
        }
    }



    /**
     * Detaches the window like the hide branch of setBigWindowVisible, but sends no message to the
     * float message manager. bgView is used without a null check, so createBigWindow must have
     * run.
     */
    public static void hideBigWindow() {
        bgView.setVisibility(View.INVISIBLE);
        isBigWindowVisible = false;
        LogUtils.logDebug("FreeFormMyWindowManager", "setBigWindowVisible-mFullScreenBGView-before-mIsBigWindowAddToWM=" + isBigWindowAddedToWm);
        if (isBigWindowAddedToWm) {
            windowManager.removeView(bgView);
            isBigWindowAddedToWm = false;
            bigView.unregisterScreenReceiver();
        }
    }

    /**
     * Called when the exit animation ends. Unlike hideBigWindow, it releases bigView's resources
     * instead of unregistering its screen receiver, marks the animation as over, and turns off the
     * icon movement that onAnimationStart turned on.
     */
    public static void resetBigWindow() {
        bgView.setVisibility(View.INVISIBLE);
        bgView.setStartModeAsActive(false);
        isBigWindowVisible = false;
        isAnimateOutOver = true;
        LogUtils.logDebug("FreeFormMyWindowManager", "setBigWindowVisible-mFullScreenBGView-before-mIsBigWindowAddToWM=" + isBigWindowAddedToWm);
        if(getBigView() != null){
            getBigView().setMessageListIconMoveable(false);
        }
        if (isBigWindowAddedToWm) {
            LogUtils.logDebug("FreeFormMyWindowManager", "setBigWindowVisible-mFullScreenBGView--rm-animate");
            windowManager.removeView(bgView);
            isBigWindowAddedToWm = false;
            if (null != bigView) {
                bigView.releaseAllRes();
            }
        }
    }

   /**
    * Plays the exit animation on bigView and resets the window afterwards. It does nothing while
    * an earlier exit is still running or when the window is hidden. The animation and its listener
    * are built once from the saved context.
    */
   public static void removeBigWindowWithAnimation() {
        LogUtils.logDebug("FreeFormMyWindowManager", "removeBigFullWindowForActiveAsAnimate--mIsAnimateOutOver=" + isAnimateOutOver);
        if (animateOut == null) {
            animateOut = AnimationUtils.loadAnimation(context, R.anim.float_msg_big_out);
            animateOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(getBigView() != null){
                        getBigView().setMessageListIconMoveable(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resetBigWindow();
                    LogUtils.logDebug("FreeFormMyWindowManager", "removeBigFullWindowForActiveAsAnimate-onAnimationEnd");
                    isAnimateOutOver = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        if (isAnimateOutOver) {
            if (isBigWindowVisible) {
                LogUtils.logDebug("FreeFormMyWindowManager", "removeBigFullWindowForActiveAsAnimate-mIsAnimateOutOver");
                bigView.startAnimation(animateOut);
                // Stays false until onAnimationEnd or the fallback below sets it back to true.
                isAnimateOutOver = false;
                // Fallback in case the animation end callback does not arrive
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        LogUtils.logInfo("FreeFormMyWindowManager","removeBigFullWindowForActiveAsAnimate--postDelayed--mIsAnimateOutOver:"+isAnimateOutOver);
                        // Resets only if onAnimationEnd has not already set the flag back to true;
                        // for example, a 300 ms animation gets this check at 400 ms.
                        if (!isAnimateOutOver) {
                            resetBigWindow();
                            isAnimateOutOver = true;
                        }
                    }
                }, animateOut.getDuration() + 100);
            }
        }
    }

    /**
     * Acts only on a change from landscape: with curOrientation 1, bgView goes GONE, message 31 is
     * queued and curOrientation becomes 0. From -1 or 0 it only records 0.
     */
    public static void handlePortrait() {
        LogUtils.logDebug("FreeFormMyWindowManager", "doPortrait-mCurOrientation=" + curOrientation);
        if (getCurOrientation() == 1) {
            if (null != bgView) {
                bgView.setVisibility(View.GONE);
            }
            if (null != messageHandler) {
                // Queuing the relayout with no delay lets it run on the handler after the current
                // call returns.
                messageHandler.sendEmptyMessageDelayed(MESSAGE_MESSAGE_LIST_ORIENTATION_CHANGE, 0);
            }
        }
        setCurOrientation(0);
    }

    /**
     * Mirror of handlePortrait: acts only when the recorded orientation is 0, then records 1.
     */
    public static void handleLandscape() {
        LogUtils.logDebug("FreeFormMyWindowManager", "doLandscape-mCurOrientation=" + curOrientation);
        if (getCurOrientation() == 0) {
            if (null != bgView) {
                bgView.setVisibility(View.GONE);
            }
            if (null != messageHandler) {
                messageHandler.sendEmptyMessageDelayed(MESSAGE_MESSAGE_LIST_ORIENTATION_CHANGE, 0);
            }
        }
        setCurOrientation(1);
    }

    public static int getCurOrientation() {
        return curOrientation;
    }

    /**
     * Created once, with the default constructor, so it runs on the looper of the thread that
     * first calls createBigWindow.
     */
    private static void initHandler() {
        if(messageHandler == null){
            messageHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MESSAGE_MESSAGE_LIST_ORIENTATION_CHANGE:
                            LogUtils.logDebug("FreeFormMyWindowManager", "mMyWMHandler--MESSAGE_MESSAGE_LIST_ORIENTATION_CHANGE");
                            updateBgLayout();
                            // Messages 33 to bgView and 27 to bigView are sent only when bgView
                            // reports that it is added to a window and both handlers exist.
                            if(getBgView() != null && getBgView().getHandler() != null &&  getBgView().isAddedToWindow()){
                                getBgView().getHandler().sendEmptyMessage(33);
                                if (null != bigView && bigView.getHandler() != null ) {
                                    bigView.getHandler().sendEmptyMessage(27);
                                }
                            }
                            if (messageHandler != null) {
                                // The list relayout is posted as a separate message so it runs
                                // after the layout update above has been processed.
                                messageHandler.sendEmptyMessage(MESSAGE_DELAY_UPDATE_LIST);
                            }
                            break;
                        case MESSAGE_DELAY_UPDATE_LIST:
                            if (bigView != null) {
                                bigView.requestHorizontalListLayout();
                            }
                            break;
                    }
                }
            };
        }


    }

    /**
     * These two what values are handled only by messageHandler; the other message numbers in this
     * class go to other handlers.
     */
    private static final int MESSAGE_MESSAGE_LIST_ORIENTATION_CHANGE = 31;
    private static final int MESSAGE_DELAY_UPDATE_LIST = 35;


    /**
     * Does nothing until both getWindowManager and initBgView have run. It sizes the window to the
     * full display, leaves x and y at 0, and keeps the window focusable for bgView's key listener.
     */
    private static void updateBgRect() {
        if (null == windowManager || null == bgWindowParams) {
            return;
        }
        Point sPoint = new Point();
        windowManager.getDefaultDisplay().getSize(sPoint);
        bgWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        // getSize reports the size for the current rotation, so for example 1080x2340 in portrait
        // becomes 2340x1080 after rotating to landscape.
        bgWindowParams.width = sPoint.x;
        bgWindowParams.height = sPoint.y;
        // The flags are rewritten on each call, so any other flag change to bgWindowParams does
        // not survive this method.
        bgWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        LogUtils.logDebug("FreeFormMyWindowManager", "updateFloatMessageListViewBGRect-config=" + context.getResources().getConfiguration());
        LogUtils.logDebug("FreeFormMyWindowManager", "updateFloatMessageListViewBGRect-sPoint.x=" + sPoint.x + ",sPoint.y=" + sPoint.y);
        LogUtils.logDebug("FreeFormMyWindowManager", "updateFloatMessageListViewBGRect-mFullScrGBViewWindowParams.x=" + bgWindowParams.x + ",mFullScrGBViewWindowParams.y=" + bgWindowParams.y);

    }

    /**
     * Rebuilds bigView's placement by removing it from bgView and adding it back with fresh
     * params. It does nothing when windowManager is null, and it expects bgView to exist whenever
     * bigView does.
     */
    private static void updateMessageListLayout() {
        if (windowManager == null) {
            return;
        }
        RelativeLayout.LayoutParams mListViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bigView != null) {
            bgView.removeView(bigView);
            SystemServicesProxy.getInstance(context);
            bigView.switchListLayout(0, false);
            LogUtils.logVerbose("FreeFormMyWindowManager", "updateFloatMessageListViewLayout---no---SplitMode");
            // One specific device model in portrait uses message_list_right_gap; every other case
            // uses message_list_right_gap_e.
            if (Build.MODEL.equals("vivo PD1522A") && isPortrait()) {
                mListViewParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.message_list_right_gap), 0);
            } else {
                mListViewParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.message_list_right_gap_e), 0);
            }

            if (ScreenCornerUtils.supportRoundCorner) {
                // On screens with round corners, only the right margin chosen above is replaced.
                mListViewParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.ear_phone_lanscap_listview_distance);
            }
            mListViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mListViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (bigView != null) {
                bgView.addView(bigView, mListViewParams);
            }
        }

    }

    /**
     * Decided by display rotation: ROTATION_0 and ROTATION_180 count as portrait, and the other
     * two rotations count as landscape.
     */
    private static boolean isPortrait() {
        if (windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0 ||
                windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For screen-off, media unmount or eject, alarm alert and incoming call actions, it hides a
     * visible window with reason 0, clears bigView's left message icon flag and sends message 33
     * to bgView's handler. The other registered actions do not reach that branch.
     */
    static class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug("FreeFormMyWindowManager", "action = " + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_EJECT.equals(action)
                    || ALARM_ALERT_ACTION.equals(action)
                    || CALL_RINGING_ACTION.equals(action)) {
                boolean action_call_ringing;
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    LogUtils.logInfoTimestamped("FreeFormMyWindowManager", "ACTION_SCREEN_OFF");
                }
                if (ALARM_ALERT_ACTION.equals(action)) {
                    action_call_ringing = FreeFormMyWindowManager.isBigWindowVisible() && isBigWindowVisible;
                } else {
                    action_call_ringing = isBigWindowVisible;
                }
                if (action_call_ringing) {
                    FreeFormMyWindowManager.setBigWindowVisible(false, 0, true);
                }
                if (FreeFormMyWindowManager.getBigView() != null) {
                    FreeFormMyWindowManager.getBigView().setNeedShowLeftMessageIcon(false);
                }
                if(FreeFormMyWindowManager.getBgView() != null && FreeFormMyWindowManager.getBgView().getHandler() != null ){
                    FreeFormMyWindowManager.getBgView().getHandler().sendEmptyMessage(33);
                }

            } else if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                intent.getBooleanExtra("connected", false);
            }
        }
    }

    /**
     * Registers once against the saved context, which createBigWindow sets before calling this; a
     * non-null receiver marks the registration, so repeated createBigWindow calls do not register
     * twice.
     */
    private static void registerReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction("android.hardware.usb.action.USB_STATE");
            filter.addAction(ALARM_ALERT_ACTION);
            filter.addAction(CALL_RINGING_ACTION);
            receiver = new ScreenStateReceiver();
            context.registerReceiver(receiver, filter);
        }

    }

    /**
     * Unregisters through the same saved context that was used to register.
     */
    private static void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

    }

}
