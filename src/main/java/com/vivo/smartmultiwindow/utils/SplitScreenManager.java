/*
 * Detects a three-finger upward swipe anywhere on screen and turns it into a split-screen toggle.
 * registerInputHook opens a gesture input monitor whose receiver runs on the main looper and
 * passes the current user's motion events to processEvent. processEvent arms on the third finger,
 * tracks the average finger position and fires once the fingers rise far enough.
 * onThreeFingerSwipeUp then checks the settings switch, the app in front and the lock state before
 * taking the pointers and asking FreeFormController to toggle. The active flag is shared by all of
 * these and is cleared on every path that ends a gesture.
 */
package com.vivo.smartmultiwindow.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputChannel;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.InputMonitor;
import android.view.MotionEvent;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.BlurCallback;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;

/**
 * The three-finger split gesture: while ThreeFinger or TouchMonitorService runs, an input monitor
 * watches for three fingers swiping up and then toggles split screen for the app in front. It also
 * holds SystemUI's blur callback.
 */
public class SplitScreenManager {
    private static final String TAG = "SplitScreenManager";
    private static final int FINGERS = 3;

    /**
     * Created on the first getInstance call and kept for the life of the process; context
     * arguments passed to later calls are ignored.
     */
    private static SplitScreenManager sInstance;

    /** Set by SystemUI through VivoSmartMultiWindowUtilService.setBlurViewCallBack. */
    public BlurCallback blurViewCallback;

    private final Context context;
    private InputMonitor monitor;
    private InputEventReceiver receiver;
    /** True while three fingers are down and the swipe has not fired yet. */
    private volatile boolean active;
    private float startX;
    private float startY;

    private SplitScreenManager(Context context) {
        // The application context is kept because the singleton outlives any single caller's
        // context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SplitScreenManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SplitScreenManager(context);
        }
        return sInstance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void registerInputHook() {
        // Already registered; without this return a second call would open a second monitor.
        if (monitor != null) {
            return;
        }
        try {
            // The monitor name carries the user id, so each user's monitor is distinct.
            monitor = InputManager.getInstance().monitorGestureInput("u" + context.getUserId() + "_ThreeFingerSplit", 0);
            receiver = new ThreeFingerReceiver(monitor.getInputChannel(), Looper.getMainLooper());
            LogUtils.logInfo(TAG, "registerInputHook");
        } catch (Exception e) {
            LogUtils.logError(TAG, "registerInputHook e:" + e);
            // Leaves the hook unregistered so that a later call tries again.
            monitor = null;
        }
    }

    public void unregisterInputHook() {
        // Cleared first so a half-tracked gesture cannot fire after the hook is gone.
        active = false;
        if (receiver != null) {
            // The receiver reads the monitor's channel, so it is disposed before the monitor.
            receiver.dispose();
            receiver = null;
        }
        if (monitor != null) {
            monitor.dispose();
            monitor = null;
        }
        LogUtils.logInfo(TAG, "unregisterInputHook");
    }

    public boolean toggleSplitScreen(int x, int y, String reason) {
        // Resets the armed state so the same gesture cannot trigger a second toggle.
        active = false;
        return FreeFormController.getInstance(context).toggleSplitScreenMode(x, y, reason);
    }

    private class ThreeFingerReceiver extends InputEventReceiver {
        ThreeFingerReceiver(InputChannel inputChannel, Looper looper) {
            super(inputChannel, looper);
        }

        @Override
        public void onInputEvent(InputEvent event) {
            if (event instanceof MotionEvent && SmartMultWindowUtils.checkCurrentUserId(false)) {
                processEvent((MotionEvent) event);
            }
            // Every event, including those skipped above, is passed to the base class so that it
            // is finished.
            super.onInputEvent(event);
        }
    }

    private void processEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Arms only when exactly the third finger lands; a fourth finger disarms it, as
                // does a pointer-down with fewer fingers. The start point is the average position
                // of the fingers.
                if (event.getPointerCount() == FINGERS) {
                    active = true;
                    startX = averageX(event);
                    startY = averageY(event);
                } else {
                    active = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() == FINGERS
                        && startY - averageY(event) > context.getResources().getDisplayMetrics().heightPixels / 10f) {
                    // Disarmed before firing so that later moves in the same gesture do not toggle
                    // again.
                    active = false;
                    onThreeFingerSwipeUp((int) startX, (int) startY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
            default:
                break;
        }
    }

    /**
     * Fires only with the active-split switch on, the gesture allowed for the app in front and the
     * screen unlocked; the fingers are then taken from the app. The first split made this way
     * brings the three-finger guide.
     */
    private void onThreeFingerSwipeUp(int x, int y) {
        // A missing setting reads as 1, so the gesture is on by default.
        boolean enabled = Settings.System.getInt(context.getContentResolver(), "com.vivo.smartmultiwindow.activesplit", 1) == 1;
        ActivityManager.RunningTaskInfo task = SystemServicesProxy.getInstance(context).getRunningTask();
        String pkg = task != null && task.topActivity != null ? task.topActivity.getPackageName() : null;
        LogUtils.logInfo(TAG, "three finger swipe up, enabled:" + enabled + " pkg:" + pkg);
        if (!enabled || !SmartMultWindowUtils.isThreeFingerEnabled(context, pkg) || SmartMultWindowUtils.isScreenLocked(context)) {
            return;
        }
        if (monitor != null) {
            // Reached only after all checks pass, so a rejected swipe leaves the touch stream with
            // the app.
            monitor.pilferPointers();
        }
        // The guide is shown only when the toggle reports success.
        if (toggleSplitScreen(x, y, "reas_tf")) {
            GuideWindowManager.getInstance().showThreeFingerGuide();
        }
    }

    private static float averageX(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += event.getX(i);
        }
        return sum / event.getPointerCount();
    }

    private static float averageY(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += event.getY(i);
        }
        // Divides by the pointer count, which processEvent only calls this with at three; e.g. Y
        // values 1000, 1010 and 1020 average to 1010.
        return sum / event.getPointerCount();
    }
}
