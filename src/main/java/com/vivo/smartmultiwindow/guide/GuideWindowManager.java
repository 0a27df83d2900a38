/*
 * Shows one-time, full-screen coaching overlays for split-screen, app-group and split-message
 * gestures, and remembers which ones have been shown. A lazily created singleton keeps one
 * FrameLayout as the root of a system window. Most show methods first check a first-time flag and
 * that no guide view is active, then clear old children, add one inflated guide view, attach the
 * window through WindowManager and store the cleared flag in device-protected SharedPreferences.
 * removeGuideWindow detaches the window, finishes its children, resets the shared three-finger
 * setting if this manager set it, and drops the screenshot receiver. A main-looper handler runs
 * delayed follow-up steps, and multi-step guides swap views when their slide animations end.
 */
package com.vivo.smartmultiwindow.guide;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.PathInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.appgroup.AppGroupManager;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ReflectionUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.lang.ref.WeakReference;

/**
 * GuideHandler delivers on the main looper, so delayed steps run on the same thread as the view
 * and key callbacks that touch mGuideWindow and mGuideView.
 */
public class GuideWindowManager {
    /**
     * The host's private window flag that hands the Home key to the window; 0 where Android has
     * no such flag.
     */
    private static final int PRIVATE_FLAG_HOMEKEY_DISPATCHED = ReflectionUtils.getHostIntField(
            WindowManager.LayoutParams.class, "PRIVATE_FLAG_HOMEKEY_DISPATCHED");
    /**
     * Application context from the launcher, used for inflation, settings, receivers, dialogs and
     * the window service.
     */
    private Context mContext;
    /**
     * Set in initState; the show methods do nothing while it is null.
     */
    private WindowManager mWindowManager;

    /**
     * True while the split guide is still pending; persisted under "first_split_key" and cleared
     * by each split show method once it runs.
     */
    private boolean mFirstSplit = false;
    private boolean mFirstAppGroup = false;
    private boolean mFirstSplitMsg = false;
    /**
     * Gates showFullscreenSplitGuide through canShowFullscreenSplitGuide; persisted under
     * "first_fullscreen_split_msg_show_key".
     */
    private boolean mFirstSplitMsgFullscreen = false;
    /**
     * Opened on device-protected storage, so the flags can be read before the user first unlocks
     * the device.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Root of the overlay window, reused for every guide; only its children are swapped, and one
     * child is shown at a time.
     */
    private FrameLayout mGuideWindow;
    /**
     * The guide child now on screen; while it is non-null every show method returns without doing
     * anything, and clearGuideViews resets it.
     */
    private View mGuideView;
    /**
     * Set when addGuideWindow attaches the window; removeGuideWindow returns early while it is
     * false.
     */
    private boolean mAdded = false;
    private GuideHandler mGuideWindowHandler;
    private static GuideWindowManager sGuideWindowManager;
    /**
     * Kept so dismissAutoSplitDialog can close the auto-split option dialog from outside.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * True only when addGuideWindow itself wrote 1 to the shared three-finger setting;
     * removeGuideWindow uses it to write 0 back.
     */
    private boolean mTakenOverThreeFingerGuide = false;
    /**
     * Cached value of the "is_three_finger_guide_showed" setting; needsThreeFingerGuide re-reads
     * the setting only while this is false.
     */
    private boolean mThreeFingerShowed = false;
    /**
     * Set after guides that lead on to the three-finger step, read by isRecentGuidePending and
     * cleared by showThreeFingerSlideGuide.
     */
    private boolean mRecentShouldShowGuide = false;
    /**
     * Pairs registration with unregistration, because unregisterReceiver throws for a receiver
     * that is not registered.
     */
    private boolean mIsReceiverRegister = false;
    /**
     * Shared dismiss listener: a tap on a guide button closes the whole window.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onGuideClick(v);
        }
    };
    /**
     * Shared key listener: any key closes the window once it is released.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return onGuideKey(v, keyCode, event);
        }
    };
    /**
     * Registered only by showScreenshotSplitGuide, so a screenshot taken during that guide closes
     * the overlay.
     */
    private BroadcastReceiver mScreenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "vivo.intent.action.TAKE_SCREEN_SHOT".equals(intent.getAction())) {
                removeGuideWindow();
            }
        }
    };

    /**
     * If the settings read throws, mThreeFingerShowed keeps its false default and the three-finger
     * guide counts as not yet seen.
     */
    private GuideWindowManager() {
        mContext = SmartMultiWindowLauncher.getAppContext();

        mGuideWindowHandler = new GuideHandler(this);
        try {
            mThreeFingerShowed = Settings.System.getInt(mContext.getContentResolver(),
                    "is_three_finger_guide_showed", 0)
                    == 1;
        } catch (Exception e) {
            LogUtils.logError("GuideWindowManager", "read IS_THREE_FINGER_GUIDE_SHOWED fail!");
        }
        // initState replaces this with the stored preference unless CTS adb or factory mode is on.
        // In those modes initState sets mFirstSplit to false and the other first-time flags stay
        // false.
        mFirstSplit = mThreeFingerShowed;
        // Posting defers EventBus registration to the main looper, after the constructor has
        // returned and the instance is fully built.
        mGuideWindowHandler.post(() -> registerEventBus());

        // Runs last because it needs mContext and may overwrite mFirstSplit set just above.
        initState();
    }

    /**
     * The flag makes repeated calls register only once.
     */
    private void registerScreenshotReceiver() {
        if (!mIsReceiverRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("vivo.intent.action.TAKE_SCREEN_SHOT");
            mContext.registerReceiver(mScreenshotReceiver, intentFilter);
            mIsReceiverRegister = true;
        }
    }

    /**
     * Called on every removeGuideWindow; the flag turns it into a no-op when nothing is
     * registered.
     */
    private void unregisterScreenshotReceiver() {
        if (mIsReceiverRegister) {
            mContext.unregisterReceiver(mScreenshotReceiver);
            mIsReceiverRegister = false;
        }
    }

    /**
     * Holds the manager weakly and drops messages once it has been collected; what 1 shows the
     * up-slide step, and what 2 opens the app-group shortcut dialog.
     */
    public static final class GuideHandler extends Handler {
        private final WeakReference<GuideWindowManager> mGuideWindowManager;

        public GuideHandler(GuideWindowManager guideWindowManager) {
            super(Looper.getMainLooper());
            mGuideWindowManager = new WeakReference<GuideWindowManager>(guideWindowManager);
        }

        @Override
        public void handleMessage(Message msg) {
            final GuideWindowManager manager = mGuideWindowManager.get();
            if (manager == null) {
                return;
            }

            switch (msg.what) {
                // msg.obj is an optional Runnable that the up-slide step runs after the user
                // dismisses it; with no obj, the shared listeners just close the window.
                case 1:
                    Runnable delayedRunnable = null;
                    if (msg.obj != null) {
                        delayedRunnable = (Runnable)msg.obj;
                    }
                    manager.showUpSlideGuide(delayedRunnable);
                    break;
                // Sent 50 ms after the app-group guide is removed by its analog touch.
                case 2:
                    AppGroupManager.getInstance(manager.mContext).createGroupShortcutWithDialog();
                    break;
                default:
            }
        }
    };

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Creates the single instance on first use under the class lock; later calls return it without
     * locking.
     */
    public static GuideWindowManager getInstance() {
        if (sGuideWindowManager == null) {
            synchronized (GuideWindowManager.class) {
                if (sGuideWindowManager == null) {
                    sGuideWindowManager = new GuideWindowManager();
                }
            }
        }
        return sGuideWindowManager;
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Stores the chosen list index; a failed write is ignored and leaves the previous option in
     * place.
     */
    private void setAutoSplitOption(int option) {
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    "com.vivo.smartmultiwindow.audosplit.option", option);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true for every key, so the dialog consumes all keys; only Home, Menu and Back close
     * it.
     */
    private static boolean dismissDialogOnKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                dialog.dismiss();
                break;
        }
        return true;
    }

    /**
     * Acting on ACTION_UP alone means one press removes the window once, and returning true
     * consumes the down event as well.
     */
    private boolean onGuideKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            removeGuideWindow();
            LogUtils.logDebug("GuideWindowManager", "removeGuideView onkey " + keyCode);
        }
        return true;
    }

    /**
     * Disabling the view first keeps a quick second tap from running the removal again.
     */
    private void onGuideClick(View v) {
        v.setClickable(false);
        removeGuideWindow();
        LogUtils.logDebug("GuideWindowManager", "removeGuideView onclick");
    }

    /**
     * Used by the fullscreen three-finger guide: the window is removed before the follow-up runs,
     * so the Runnable never sees the overlay on screen. Nothing happens while mWindowManager is
     * null.
     */
    private boolean onRunnableGuideKey(Runnable runnable, View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && (mWindowManager != null)) {
            removeGuideWindow();
            if (runnable != null) {
                runnable.run();
            }
            LogUtils.logDebug("GuideWindowManager", "removeGuideView onkey " + keyCode);
        }
        return true;
    }

    /**
     * Same order as the key path: remove the window first, then run the caller's follow-up.
     */
    private void onUpSlideClick(Runnable runnable, View v) {
        if (mWindowManager != null) {
            removeGuideWindow();
            LogUtils.logDebug("GuideWindowManager", "remove GuideUpSlideView onclick");
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Key handler for the up-slide step reached with a Runnable; it mirrors onRunnableGuideKey.
     */
    private boolean onUpSlideKey(Runnable runnable, View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && (mWindowManager != null)) {
            removeGuideWindow();
            if (runnable != null) {
                runnable.run();
            }
            LogUtils.logDebug("GuideWindowManager", "removeGuideView onkey " + keyCode);
        }
        return true;
    }

    /**
     * Despite its name it leads to the next guide rather than closing: it empties the window but
     * keeps it attached, then 50 ms later what 1 with no Runnable shows the up-slide step in the
     * same window. Removing pending what 1 messages first leaves only one step queued after
     * repeated taps.
     */
    private void scheduleRemoval(View v) {
        clearGuideViews();
        Message removeMsg = mGuideWindowHandler.obtainMessage();
        removeMsg.what = 1;
        mGuideWindowHandler.removeMessages(1);
        mGuideWindowHandler.sendEmptyMessageDelayed(1, 50L);
    }

    /**
     * Like scheduleRemoval but carries the caller's Runnable in msg.obj, so the up-slide step runs
     * it when dismissed.
     */
    private void postGuideRemoval(Runnable runnable, View v) {
        if (mWindowManager != null) {
            clearGuideViews();
            LogUtils.logDebug("GuideWindowManager", "removeGuideView in showGuideWhenFullscreenSplitMsg");
            Message removeMsg = mGuideWindowHandler.obtainMessage();
            removeMsg.what = 1;
            removeMsg.obj = runnable;
            mGuideWindowHandler.removeMessages(1);
            mGuideWindowHandler.sendMessageDelayed(removeMsg, 50L);
        }
    }

    /**
     * Second step of showScreenshotSplitGuide: the three-finger view slides out, and when that
     * animation ends the screenshot view replaces it and slides in. The screenshot button moves on
     * to chainScreenshotThenUpSlide. Both steps reuse the same Animation objects, and each
     * setAnimationListener call replaces the previous listener before the animation starts again.
     */
    private void chainThreeFingerAnimation(Animation threeFingerAnim, Animation upSlideAnim, GuideThreeFingerView guideThreeFingerView, View v) {
        v.setClickable(false);
        threeFingerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes the outgoing view, so mGuideView is briefly null until the new view is
                // stored below.
                clearGuideViews();

                GuideScreenshotView guideScreenshotView = (GuideScreenshotView)LayoutInflater.from(mContext).inflate(R.layout.guide_screenshot_new_style_view, null);
                guideScreenshotView.setBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chainScreenshotThenUpSlide(threeFingerAnim, upSlideAnim, guideScreenshotView, v);
                    }
                });
                guideScreenshotView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_active_screen_shot_guide_text);
                mGuideWindow.addView(guideScreenshotView);
                guideScreenshotView.requestFocus();
                mGuideView = guideScreenshotView;
                guideScreenshotView.startAnimation(upSlideAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        guideThreeFingerView.startAnimation(threeFingerAnim);
    }

    /**
     * Final step of the three-part guide: the screenshot view slides out and the up-slide view
     * slides in. Its button uses the shared listener, so the next tap closes the window.
     */
    private void chainScreenshotThenUpSlide(Animation threeFingerAnim, Animation upSlideAnim, GuideScreenshotView guideScreenshotView, View v) {
        v.setClickable(false);
        threeFingerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearGuideViews();
                GuideUpSlideView guideUpSlideView =
                        (GuideUpSlideView)LayoutInflater.from(
                                mContext).inflate(R.layout.guide_upslide_new_style_view,
                                null);
                guideUpSlideView.setBtnOnClickListener(mOnClickListener);

                // ROM 12 and later take the os11 text variant; older ROMs take the plain text01.
                if (FtBuild
                        .getRomVersion() >= 12.0f) {
                    guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                            R.string.string_vivo_smartmultiwindow_upslide_split_guide_text01_os11);
                } else {
                    guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                            R.string.string_vivo_smartmultiwindow_upslide_split_guide_text01);
                }

                mGuideWindow.addView(guideUpSlideView);
                guideUpSlideView.requestFocus();
                mGuideView = guideUpSlideView;
                guideUpSlideView.startAnimation(upSlideAnim);
                LogUtils.logInfo("GuideWindowManager", "showGuideWhenThreeFinger");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        guideScreenshotView.startAnimation(threeFingerAnim);
    }

    /**
     * Builds the window root and opens the preference store. Each flag defaults to true when its
     * key is absent, so a fresh store shows every guide.
     */
    private void initState() {
        mWindowManager = (WindowManager)this.mContext.getSystemService(WindowManager.class);
        this.mGuideWindow = new FrameLayout(this.mContext);
        this.mGuideWindow.setBackgroundColor(0xCC000000);
        Context contextForDP = this.mContext.createDeviceProtectedStorageContext();
        this.mSharedPreferences = contextForDP.getSharedPreferences("GuideShareData", 0);
        boolean noGuide = false;
        String allow = SystemProperties.get("persist.vivo.cts.adb.enable");
        boolean isAllow = ("yes".equals(allow));
        String factory = SystemProperties.get("persist.sys.factory.mode");
        // If either property reads "yes", no flag is loaded: mFirstSplit is forced to false and
        // the other first-time flags keep their false defaults.
        if (isAllow == true || "yes".equals(factory) == true) {
            noGuide = true;
            mFirstSplit = false;
        }
        if (!noGuide) {
            this.mFirstSplit = mSharedPreferences.getBoolean("first_split_key", true);
            this.mFirstAppGroup = mSharedPreferences.getBoolean("first_open_double_app_key", true);
            this.mFirstSplitMsg = mSharedPreferences.getBoolean("first_split_msg_show_key", true);
            this.mFirstSplitMsgFullscreen = mSharedPreferences.getBoolean("first_fullscreen_split_msg_show_key", true);
            // On restricted or ROM 13+ builds the first three flags are cleared but the fullscreen
            // flag stays, because canShowFullscreenSplitGuide checks only that flag on those
            // builds.
            if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                mFirstSplit = false;
                mFirstAppGroup = false;
                mFirstSplitMsg = false;
            }
            LogUtils.logDebug("GuideWindowManager", "setup: mFirstSplit = " + mFirstSplit + ", mFirstAppGroup = " + mFirstAppGroup
                    + ", mFirstSplitMsg = " + mFirstSplitMsg + ", mFirstSplitMsgFullscreen = " + mFirstSplitMsgFullscreen);
        }
    }

    /**
     * Runs from handler message 1. Unlike the public show methods it checks no flag and no
     * mGuideView; it replaces whatever child is present. With a Runnable, the wrappers close the
     * window and then run it.
     */
    private void showUpSlideGuide(final Runnable runnable) {
        View.OnClickListener listener;
        View.OnKeyListener keyListener;
        if (runnable == null) {
            listener = mOnClickListener;
            keyListener = mOnKeyListener;
        } else {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUpSlideClick(runnable, v);
                }
            };
            keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return onUpSlideKey(runnable, v, keyCode, event);
                }
            };
        }
        GuideUpSlideView guideUpSlideView =
                (GuideUpSlideView)LayoutInflater.from(
                        mContext).inflate(R.layout.guide_upslide_new_style_view,
                        null);
        guideUpSlideView.setBtnOnClickListener(listener);
        guideUpSlideView.setOnKeyListener(keyListener);
        if (FtBuild
                .getRomVersion() >= 12.0f) {
            guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                    R.string.string_vivo_smartmultiwindow_upslide_split_guide_text02_os11);
        } else {
            guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                    R.string.string_vivo_smartmultiwindow_upslide_split_guide_text02);
        }
        // Clearing before adding keeps exactly one child. addGuideWindow does nothing if
        // scheduleRemoval or postGuideRemoval left the window attached.
        clearGuideViews();
        mGuideWindow.addView(guideUpSlideView);
        addGuideWindow();
        guideUpSlideView.requestFocus();
        mGuideView = guideUpSlideView;
    }
    /**
     * Goes backwards over the children so onFinished reaches each one before removeAllViews. The
     * window stays attached; resetting mGuideView lets the show methods run again.
     */
    private void clearGuideViews() {
        if (this.mGuideWindow != null) {
            // Clean up tracked views in this window.
            for (int i = mGuideWindow.getChildCount() - 1; i >= 0; i--) {
                View child = mGuideWindow.getChildAt(i);
                cleanupView(child);
            }

            this.mGuideWindow.removeAllViews();
            this.mGuideView = null;

            LogUtils.logDebug("GuideWindowManager", "reset GuideWindow");
        }
    }

    /**
     * Views that implement GuideCallback get onFinished before they are detached; other views are
     * removed without a callback.
     */
    private void cleanupView(View view) {
        if (view == null) {
            return;
        }
        // Check if this view has cleanup logic.
        if (view instanceof GuideCallback) {
            ((GuideCallback) view).onFinished();
        }
    }

    /**
     * Button handler of the three-finger step in showRecentOrSettingsGuide: the up-slide view
     * replaces it in place, without animation and without re-adding the window, and
     * mRecentShouldShowGuide is set.
     */
    private void showUpSlideFromGuide(View v) {
        clearGuideViews();
        GuideUpSlideView guideUpSlideView = (GuideUpSlideView) LayoutInflater.from(mContext).inflate(R.layout.guide_upslide_new_style_view, null);
        guideUpSlideView.setOnKeyListener(mOnKeyListener);
        guideUpSlideView.setBtnOnClickListener(mOnClickListener);
        if (FtBuild.getRomVersion() >= 12.0f) {
            guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_upslide_split_guide_text02_os11);
        } else {
            guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_upslide_split_guide_text02);
        }
        mGuideWindow.addView(guideUpSlideView);
        guideUpSlideView.requestFocus();
        mGuideView = guideUpSlideView;
        LogUtils.logInfo("GuideWindowManager", "showGuideWhenRecentOrSettings");
        mRecentShouldShowGuide = true;
    }

    /**
     * Full-size overlay parameters with a window animation style. The display cutout mode lets the
     * guide draw into short-edge cutouts, and on multi-display devices the preferred display is
     * picked through SystemServicesProxy.
     */
    private WindowManager.LayoutParams createGuideWindowParams() {
        LogUtils.logDebug("GuideWindowManager", "getGuideWindowParams");
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = 2007;
        lp.flags = 288;
        // ORing in the reflected flag leaves privateFlags unchanged when the host has no such
        // field and the value is 0.
        lp.privateFlags |= PRIVATE_FLAG_HOMEKEY_DISPATCHED;
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        lp.width = -1;
        lp.height = -1;
        lp.format = 1;
        lp.gravity = 51;
        lp.windowAnimations = R.style.anim_guide_view;
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            SystemServicesProxy.getInstance(mContext).setPreferredDisplayByFlag(lp, true);
        }
        return lp;
    }

    /**
     * Attaches only when the root has no parent, so a call while the window is up is a no-op and
     * does not repeat the three-finger marking.
     */
    private void addGuideWindow() {
        if ((this.mWindowManager != null) && (this.mGuideWindow != null)
                && (this.mGuideWindow.getParent() == null)) {
            this.mWindowManager.addView(this.mGuideWindow, createGuideWindowParams());
            this.mAdded = true;
            maybeMarkThreeFingerShown();
        }
    }

    /**
     * The cache is set only after a successful write; on failure needsThreeFingerGuide keeps
     * returning true.
     */
    private void markThreeFingerGuideShown() {
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    "is_three_finger_guide_showed", 1);
            mThreeFingerShowed = true;
        } catch (Exception e) {
            LogUtils.logError("GuideWindowManager", "write IS_THREE_FINGER_GUIDE_SHOWED fail!");
        }
    }

    /**
     * Counterpart of markThreeFingerGuideShown, called only through maybeClearThreeFingerShown.
     */
    private void clearThreeFingerGuideShown() {
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    "is_three_finger_guide_showed", 0);
            mThreeFingerShowed = false;
        } catch (Exception e) {
            LogUtils.logError("GuideWindowManager", "write IS_THREE_FINGER_GUIDE_SHOWED fail!");
        }
    }

    /**
     * When gestures are enabled and the setting is still 0, this sets it to 1 for as long as the
     * window is up and records the takeover. Example: setting 0, window added gives setting 1 and
     * the flag true; removeGuideWindow then writes 0 again. showScreenshotSplitGuide marks the
     * setting before adding, so no takeover happens there and the 1 survives removal.
     */
    private void maybeMarkThreeFingerShown() {
        if (MultiWindowConfig.threeFingerGestureEnabled && !mTakenOverThreeFingerGuide
                && needsThreeFingerGuide()) {
            mTakenOverThreeFingerGuide = true;
            markThreeFingerGuideShown();
        }
    }

    private void maybeClearThreeFingerShown() {
        if (MultiWindowConfig.threeFingerGestureEnabled && mTakenOverThreeFingerGuide) {
            mTakenOverThreeFingerGuide = false;
            clearThreeFingerGuideShown();
        }
    }

    /**
     * apply writes asynchronously; calls before the store exists are dropped.
     */
    private void saveFlag(String key, boolean value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Two paths. On special, restricted or ROM 13+ builds it shows a dialog of auto-split choices
     * with the current option preselected. Otherwise it shows a three-finger step whose button
     * hands off to the up-slide step through the handler. Both paths clear the fullscreen flag as
     * soon as they show.
     */
    public void showFullscreenSplitGuide(Runnable runnable) {
        if (canShowFullscreenSplitGuide() && mWindowManager != null && mGuideWindow != null
                && mGuideView == null) {
            if (AppConfig.isSpecialModel() || AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                // Stays -1 only if getInt throws (a missing key yields 0); then nothing is shown
                // and the flag is left set.
                int initOption = -1;
                try {
                    initOption = Settings.System.getInt(mContext.getContentResolver(),
                            "com.vivo.smartmultiwindow.audosplit.option", 0);
                } catch (Exception e) {
                    LogUtils.logInfoWithThrowable("GuideWindowManager", "initAutoSplitMode Settings getInt fail", e);
                }
                if (initOption == -1) {
                    return;
                }
                mAlertDialog =
                        new AlertDialog.Builder(mContext, 51314792)
                                .setTitle(
                                        R.string.string_vivo_smartmultiwindow_about_auto_style_title_pad)
                                .setPositiveButton(R.string.string_vivo_smartmultiwindow_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dismissDialog(dialog, which);
                                            }
                                        })
                                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode,
                                                         KeyEvent event) {
                                        return dismissDialogOnKey(dialog, keyCode, event);
                                    }
                                })
                                .setSingleChoiceItems(R.array.auto_split_choices, initOption,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                setAutoSplitOption(which);
                                                dialog.dismiss();
                                                if (runnable != null) {
                                                    runnable.run();
                                                }
                                            }
                                        })
                                .create();
                mAlertDialog.getWindow().setType(2038);
                mAlertDialog.setCanceledOnTouchOutside(true);
                mAlertDialog.show();
                // Cleared when the dialog is shown, so it is offered once even if the user
                // dismisses it without choosing.
                mFirstSplitMsgFullscreen = false;
                saveFlag("first_fullscreen_split_msg_show_key",
                        mFirstSplitMsgFullscreen);
            } else {
                // With gestures enabled and the three-finger guide already seen, the three-finger
                // step is skipped: the up-slide step appears after 50 ms and carries the Runnable.
                if (MultiWindowConfig.threeFingerGestureEnabled && !needsThreeFingerGuide()) {
                    Message removeMsg = mGuideWindowHandler.obtainMessage();
                    removeMsg.what = 1;
                    removeMsg.obj = runnable;
                    mGuideWindowHandler.removeMessages(1);
                    mGuideWindowHandler.sendMessageDelayed(removeMsg, 50L);
                    mFirstSplitMsgFullscreen = false;
                    saveFlag("first_fullscreen_split_msg_show_key", mFirstSplitMsgFullscreen);
                    LogUtils.logInfo("GuideWindowManager", "showGuideWhenFullscreenSplitMsg - NEW_GESTURE_PRODUCT");
                } else {
                    GuideThreeFingerView guideThreeFingerView = (GuideThreeFingerView)LayoutInflater.from(
                            mContext).inflate(R.layout.guide_three_finger_new_style_view,
                            null);
                    guideThreeFingerView.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            return onRunnableGuideKey(runnable, v, keyCode, event);
                        }
                    });
                    guideThreeFingerView.setBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postGuideRemoval(runnable, v);
                        }
                    });
                    if (MultiWindowConfig.threeFingerGestureEnabled) {
                        guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_threefinger_split_guide_text01_new_gesture);
                    } else {
                        guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_threefinger_split_guide_text02);
                    }
                    clearGuideViews();
                    mGuideWindow.addView(guideThreeFingerView);
                    addGuideWindow();
                    guideThreeFingerView.requestFocus();
                    mGuideView = guideThreeFingerView;
                    mFirstSplitMsgFullscreen = false;
                    saveFlag("first_fullscreen_split_msg_show_key", mFirstSplitMsgFullscreen);
                    LogUtils.logInfo("GuideWindowManager", "showGuideWhenFullscreenSplitMsg");
                }
            }
        }
    }

    /**
     * commit writes synchronously, unlike saveFlag.
     */
    public void setFirstSplitMsgFullscreen(boolean value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putBoolean("first_fullscreen_split_msg_show_key", value).commit();
            mFirstSplitMsgFullscreen = true;
        }
    }

    /**
     * Synchronized and guarded by mAdded, so a second call returns at once. The view is detached
     * only if it still has a parent; the children, the shared setting and the receiver are reset
     * either way.
     */
    public void removeGuideWindow() {
        synchronized (this) {
            if (!mAdded) {
                return;
            }

            if ((this.mWindowManager != null) && (this.mGuideWindow != null) && (this.mGuideWindow.getParent() != null)) {
                this.mWindowManager.removeView(this.mGuideWindow);
                LogUtils.logDebug("GuideWindowManager", "remove GuideWindow from WindowManager");
            }
            clearGuideViews();
            mGuideView = null;
            maybeClearThreeFingerShown();
            unregisterScreenshotReceiver();
            mAdded = false;
        }
    }

    /**
     * Example: on an ordinary build with the fullscreen flag true and mFirstSplit false this
     * returns false; on a ROM 13 build with the same flags it returns true.
     */
    public boolean canShowFullscreenSplitGuide() {
        if (AppConfig.isSpecialModel() || AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
            return mFirstSplitMsgFullscreen;
        }
        return mFirstSplitMsgFullscreen && mFirstSplit;
    }

    public boolean isFirstSplitGuide() {
        return mFirstSplit;
    }

    /**
     * With gestures enabled and the three-finger guide not yet seen, it hands over to
     * showScreenshotSplitGuide, which clears mFirstSplit itself. Otherwise it shows the up-slide
     * view: text01 on gesture builds and text02 on others, each with its os11 variant on ROM 12+.
     */
    public void showThreeFingerGuide() {
        if (mFirstSplit && mWindowManager != null && mGuideWindow != null && mGuideView == null) {
            if (MultiWindowConfig.threeFingerGestureEnabled && needsThreeFingerGuide()) {
                showScreenshotSplitGuide();
                return;
            }
            GuideUpSlideView guideUpSlideView =
                    (GuideUpSlideView)LayoutInflater.from(
                            this.mContext).inflate(R.layout.guide_upslide_new_style_view,
                            null);
            guideUpSlideView.setOnKeyListener(mOnKeyListener);
            guideUpSlideView.setBtnOnClickListener(mOnClickListener);
            if (MultiWindowConfig.threeFingerGestureEnabled) {
                if (FtBuild.getRomVersion() >= 12.0f) {
                    guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                            R.string.string_vivo_smartmultiwindow_upslide_split_guide_text01_os11);
                } else {
                    guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                            R.string.string_vivo_smartmultiwindow_upslide_split_guide_text01);
                }
            } else {
                if (FtBuild.getRomVersion() >= 12.0f) {
                    guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                            R.string.string_vivo_smartmultiwindow_upslide_split_guide_text02_os11);
                } else {
                    guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation,
                            R.string.string_vivo_smartmultiwindow_upslide_split_guide_text02);
                }
            }
            clearGuideViews();
            mGuideWindow.addView(guideUpSlideView);
            addGuideWindow();
            guideUpSlideView.requestFocus();
            mGuideView = guideUpSlideView;
            mFirstSplit = false;
            saveFlag("first_split_key", mFirstSplit);
            LogUtils.logInfo("GuideWindowManager", "showGuideWhenThreeFinger");
        }
    }

    public void showThreeFingerUpSlideGuide() {
        if (mFirstSplit && mWindowManager != null && mGuideWindow != null && mGuideView == null) {
            LogUtils.logInfo("GuideWindowManager", "showGuideWhenUpSlide begin");
            // If the three-finger guide was already seen, the split flag is used up without
            // showing anything.
            if (!needsThreeFingerGuide()) {
                LogUtils.logInfo("GuideWindowManager", "showGuideWhenUpSlide: isFirstThreeFingerGesture = " + !mThreeFingerShowed);
                mFirstSplit = false;
                saveFlag("first_split_key", mFirstSplit);
                return;
            }

            GuideThreeFingerView guideThreeFingerView = (GuideThreeFingerView)LayoutInflater.from(
                    mContext).inflate(R.layout.guide_three_finger_new_style_view,
                    null);
            guideThreeFingerView.setOnKeyListener(mOnKeyListener);
            guideThreeFingerView.setBtnOnClickListener(mOnClickListener);
            if (MultiWindowConfig.threeFingerGestureEnabled) {
                guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_threefinger_split_guide_text01_new_gesture);
            } else {
                guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_threefinger_split_guide_text01);
            }
            clearGuideViews();
            mGuideWindow.addView(guideThreeFingerView);
            addGuideWindow();
            guideThreeFingerView.requestFocus();
            mGuideView = guideThreeFingerView;
            mFirstSplit = false;
            saveFlag("first_split_key", mFirstSplit);
            if (MultiWindowConfig.threeFingerGestureEnabled) {
                mRecentShouldShowGuide = true;
            }
        }
    }

    /**
     * Re-reads the setting only while the cache is false, so once it is true a later 0 written
     * elsewhere is not seen; only clearThreeFingerGuideShown resets the cache.
     */
    public boolean needsThreeFingerGuide() {
        if (!mThreeFingerShowed) {
            try {
                mThreeFingerShowed = Settings.System.getInt(mContext.getContentResolver(),
                        "is_three_finger_guide_showed", 0)
                        == 1;
            } catch (Exception e) {
                LogUtils.logError("GuideWindowManager", "read IS_THREE_FINGER_GUIDE_SHOWED fail!");
            }
        }
        return !mThreeFingerShowed;
    }

    /**
     * On gesture builds it shows the up-slide view if the three-finger guide was seen, otherwise a
     * three-finger view whose button swaps in the up-slide view. On other builds the three-finger
     * button goes through scheduleRemoval to the delayed up-slide step. Every branch clears
     * mFirstSplit.
     */
    public void showRecentOrSettingsGuide() {
        if (mFirstSplit && mWindowManager != null && mGuideWindow != null && mGuideView == null) {
            View guideView;
            if (MultiWindowConfig.threeFingerGestureEnabled) {
                if (!needsThreeFingerGuide()) {
                    GuideUpSlideView guideUpSlideView = (GuideUpSlideView) LayoutInflater.from(mContext).inflate(R.layout.guide_upslide_new_style_view, null);
                    guideView = guideUpSlideView;
                    guideUpSlideView.setOnKeyListener(mOnKeyListener);
                    guideUpSlideView.setBtnOnClickListener(mOnClickListener);
                    if (FtBuild.getRomVersion() >= 12.0f) {
                        guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_upslide_split_guide_text01_os11);
                    } else {
                        guideUpSlideView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_upslide_split_guide_text01);
                    }
                    clearGuideViews();
                    mGuideWindow.addView(guideUpSlideView);
                    addGuideWindow();
                    guideUpSlideView.requestFocus();
                } else {
                    GuideThreeFingerView guideThreeFingerView = (GuideThreeFingerView) LayoutInflater.from(mContext).inflate(R.layout.guide_three_finger_new_style_view, null);
                    guideView = guideThreeFingerView;
                    guideThreeFingerView.setBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showUpSlideFromGuide(v);
                        }
                    });
                    guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_threefinger_split_guide_text01_new_gesture);
                    clearGuideViews();
                    mGuideWindow.addView(guideThreeFingerView);
                    addGuideWindow();
                    guideThreeFingerView.requestFocus();
                }
            } else {
                GuideThreeFingerView guideThreeFingerView = (GuideThreeFingerView) LayoutInflater.from(mContext).inflate(R.layout.guide_three_finger_new_style_view, null);
                guideView = guideThreeFingerView;
                guideThreeFingerView.setBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scheduleRemoval(v);
                    }
                });
                if (!MultiWindowConfig.threeFingerGestureEnabled) {
                    guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_threefinger_split_guide_text01);
                } else {
                    guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_threefinger_split_guide_text01_new_gesture);
                }
                clearGuideViews();
                mGuideWindow.addView(guideThreeFingerView);
                addGuideWindow();
                guideThreeFingerView.requestFocus();
            }
            mGuideView = guideView;
            mFirstSplit = false;
            saveFlag("first_split_key", mFirstSplit);
            LogUtils.logInfo("GuideWindowManager", "showGuideWhenRecentOrSettings");
        }
    }

    /**
     * True only while the three-finger guide is still unseen and a preceding guide set
     * mRecentShouldShowGuide.
     */
    public boolean isRecentGuidePending() {
        return needsThreeFingerGuide() && mRecentShouldShowGuide;
    }

    public void dismissAutoSplitDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Returns at once unless the context's user is the current user, so guides are not shown for a
     * background user.
     */
    public void showAppGroupGuide() {
        if (SmartMultWindowUtils.getCurrentUserId() != mContext.getUserId()) {
            return;
        }
        if (mFirstAppGroup && mWindowManager != null && mGuideWindow != null && mGuideView == null) {
            GuideAppGroupView guideAppGroupView = (GuideAppGroupView)LayoutInflater.from(
                    mContext).inflate(R.layout.guide_app_group_custom_view, null);
            guideAppGroupView.setOnKeyListener(mOnKeyListener);
            guideAppGroupView.setButtonOnClickListener(mOnClickListener);
            guideAppGroupView.setImageViewAnalogCallback(
                    new GuideGroupAnalogView.AnalogCallback() {
                        // An analog touch closes the guide and then, 50 ms later through handler
                        // message 2, opens the group shortcut dialog; removing pending what 2
                        // messages first keeps repeated touches from queuing more than one.
                        @Override
                        public void onAnalogTouch(float down, float up) {
                            if (mWindowManager != null) {
                                removeGuideWindow();
                                LogUtils.logInfo("GuideWindowManager", "removeGuideView in showGuideWhenAppGroup");
                            }
                            mGuideWindowHandler.removeMessages(2);
                            mGuideWindowHandler.sendEmptyMessageDelayed(2, 50L);
                        }
                    });
            int orientation = mContext.getResources().getConfiguration().orientation;
            guideAppGroupView.updateForOrientation(orientation);
            clearGuideViews();
            mGuideWindow.addView(guideAppGroupView);
            addGuideWindow();
            guideAppGroupView.requestFocus();
            mGuideView = guideAppGroupView;
            mFirstAppGroup = false;
            saveFlag("first_open_double_app_key", mFirstAppGroup);
            LogUtils.logInfo("GuideWindowManager", "showGuideWhenAppGroup");
        }
    }

    public boolean isFirstSplitMsg() {
        return mFirstSplitMsg;
    }

    /**
     * The split-message guide has a single view; its button and keys close the window directly.
     */
    public void showSplitMsgGuide() {
        if (mFirstSplitMsg && mWindowManager != null && mGuideWindow != null && mGuideView == null) {
            GuideSplitMsgView guideSplitMsgView = (GuideSplitMsgView)LayoutInflater.from(
                    this.mContext).inflate(R.layout.guide_split_msg_view, null);
            guideSplitMsgView.setOnKeyListener(mOnKeyListener);
            guideSplitMsgView.setBtnOnClickListener(mOnClickListener);
            int orientation = mContext.getResources().getConfiguration().orientation;
            guideSplitMsgView.updateMarginsForOrientation(orientation);
            clearGuideViews();
            this.mGuideWindow.addView(guideSplitMsgView);
            addGuideWindow();
            guideSplitMsgView.requestFocus();
            this.mGuideView = guideSplitMsgView;
            this.mFirstSplitMsg = false;
            saveFlag("first_split_msg_show_key", mFirstSplitMsg);
            LogUtils.logInfo("GuideWindowManager", "showGuideWhenSplitMsg");
        }
    }

    /**
     * Gated by the shared three-finger setting rather than a first-time flag. Marking it shown
     * before addGuideWindow means no takeover happens, so the mark stays after removal. Unlike
     * showScreenshotSplitGuide it neither clears mFirstSplit nor registers the screenshot
     * receiver.
     */
    public void showThreeFingerSlideGuide() {
        if (!needsThreeFingerGuide() || mWindowManager == null || mGuideWindow == null || mGuideView != null) {
            return;
        }
        LogUtils.logInfo("GuideWindowManager", "showGuideWhenUpSlide begin");
        markThreeFingerGuideShown();
        // Moves from x = 0 to x = -1 parent width, so the view slides out to the left over 300 ms.
        final Animation threeFingerAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        threeFingerAnim.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f));
        threeFingerAnim.setDuration(300L);
        // Starts one parent width to the right and ends at 0, sliding the next view in from the
        // right along the same curve.
        final Animation upSlideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        upSlideAnim.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f));
        upSlideAnim.setDuration(300L);

        GuideThreeFingerView guideThreeFingerView = (GuideThreeFingerView) LayoutInflater.from(mContext).inflate(R.layout.guide_three_finger_new_style_view, null);
        guideThreeFingerView.setBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chainScreenshotAnimation(threeFingerAnim, upSlideAnim, guideThreeFingerView, v);
            }
        });
        guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_active_split_guide_text_new_gesture);
        clearGuideViews();
        mGuideWindow.addView(guideThreeFingerView);
        addGuideWindow();
        guideThreeFingerView.requestFocus();
        mGuideView = guideThreeFingerView;
        mRecentShouldShowGuide = false;
    }

    /**
     * Two-step version: after the slide-out the screenshot view slides in with the shared key and
     * click listeners, so the next tap or key closes the window instead of adding a third step.
     */
    private void chainScreenshotAnimation(Animation threeFingerAnim, final Animation upSlideAnim, GuideThreeFingerView guideThreeFingerView, View v) {
        threeFingerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearGuideViews();
                GuideScreenshotView guideScreenshotView = (GuideScreenshotView)LayoutInflater.from(mContext).inflate(R.layout.guide_screenshot_new_style_view, null);
                guideScreenshotView.setOnKeyListener(mOnKeyListener);
                guideScreenshotView.setBtnOnClickListener(mOnClickListener);
                guideScreenshotView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_active_screen_shot_guide_text);
                mGuideWindow.addView(guideScreenshotView);
                guideScreenshotView.requestFocus();
                mGuideView = guideScreenshotView;
                guideScreenshotView.startAnimation(upSlideAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        guideThreeFingerView.startAnimation(threeFingerAnim);
    }

    /**
     * Three-step guide: three-finger, then screenshot, then up-slide, each advanced by its button
     * through chainThreeFingerAnimation and chainScreenshotThenUpSlide. The setting is marked and
     * the split flag saved before anything is shown, so the guide counts as seen even if it is
     * closed early.
     */
    public void showScreenshotSplitGuide() {
        if (!mFirstSplit || mWindowManager == null || mGuideWindow == null || mGuideView != null) {
            return;
        }
        LogUtils.logInfo("GuideWindowManager", "showGuideSplitScreenshotUpSlide with three finger slide begin");
        // Lets a screenshot taken during any of the three steps close the overlay;
        // removeGuideWindow unregisters the receiver.
        registerScreenshotReceiver();
        markThreeFingerGuideShown();
        mFirstSplit = false;
        saveFlag("first_split_key", mFirstSplit);
        final Animation threeFingerAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        threeFingerAnim.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f));
        threeFingerAnim.setDuration(300L);
        final Animation upSlideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        upSlideAnim.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f));
        upSlideAnim.setDuration(300L);

        GuideThreeFingerView guideThreeFingerView = (GuideThreeFingerView) LayoutInflater.from(mContext).inflate(R.layout.guide_three_finger_new_style_view, null);
        guideThreeFingerView.setBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chainThreeFingerAnimation(threeFingerAnim, upSlideAnim, guideThreeFingerView, v);
            }
        });
        guideThreeFingerView.updateLayout(mContext.getResources().getConfiguration().orientation, R.string.string_vivo_smartmultiwindow_active_split_guide_text_new_gesture);
        clearGuideViews();
        mGuideWindow.addView(guideThreeFingerView);
        addGuideWindow();
        mGuideView = guideThreeFingerView;
        guideThreeFingerView.requestFocus();
    }

    /**
     * True only on gesture builds while the window is attached and some child is a three-finger or
     * screenshot view; during the final up-slide step it returns false.
     */
    public boolean hasThreeFingerOrScreenshotGuide() {
        if (!MultiWindowConfig.threeFingerGestureEnabled || mGuideWindow == null || mGuideWindow.getParent() == null || mGuideWindow.getChildCount() <= 0) {
            return false;
        }

        for (int i = 0; i < mGuideWindow.getChildCount(); i++) {
            View child = mGuideWindow.getChildAt(i);
            if (child != null && (child instanceof GuideThreeFingerView || child instanceof GuideScreenshotView)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether a guide child is active; this also covers the brief swap inside animation
     * callbacks, where mGuideView is null until the new view is stored.
     */
    public boolean hasGuideView() {
        return mGuideView != null;
    }
}
