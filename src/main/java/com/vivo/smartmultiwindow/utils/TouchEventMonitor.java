/*
 * Feeds the current user's touch input into a SwipeGestureDetector. start opens a gesture input
 * monitor only when the context's user is the foreground user, and it attaches a
 * TouchInputReceiver to the calling thread's Looper. Each event that passes the user check goes to
 * dispatchEvent, which records it in the detector and routes it by action. stop disposes the
 * receiver and the monitor, and updateConfiguration forwards configuration changes to the detector
 * only while the monitor is started.
 */
package com.vivo.smartmultiwindow.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputChannel;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.InputMonitor;
import android.view.MotionEvent;

import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.events.ConfigEvent;

public class TouchEventMonitor {
    private Context context;
    private InputMonitor monitor;
    private InputEventReceiver receiver;
    private boolean started;
    private SwipeGestureDetector touchHandler;
    private ConfigEvent touchTracker = new ConfigEvent();

    public TouchEventMonitor(Context context) {
        this.context = context;
        this.touchHandler = new SwipeGestureDetector(context);
    }

    private void dispatchEvent(InputEvent event) {
        if (!(event instanceof MotionEvent)) {
            LogUtils.logError("TouchEventReceiver", "Unknown event : " + event);
            return;
        }
        MotionEvent inputEvent = (MotionEvent) event;
        inputEvent.getPointerCount();
        int action = inputEvent.getActionMasked();
        // Every MotionEvent is recorded in the detector before the readiness check, so history is
        // kept even when the action handlers below are skipped.
        this.touchHandler.addMotionEvent(inputEvent);
        LogUtils.logDebug("TouchEventReceiver", "onInputEventNotify event:" + event);
        Context context = this.context;
        // When the launcher application reports ready, dispatch stops after recording; the
        // per-action callbacks run only while it is not ready.
        if (((SmartMultiWindowLauncher) context.getApplicationContext()).isReady()) {
            return;
        }
        // Up (1) and cancel (3) both leave the switch and reach onActionUp. Down, move and
        // pointer-down have their own handlers, and pointer-up, outside and any other action are
        // ignored.
        switch (action) {
            case 0:
                this.touchHandler.onActionDown(inputEvent);
                return;
            case 1:
                break;
            case 2:
                this.touchHandler.onActionMove(inputEvent);
                return;
            case 3:
                break;
            case 4:
            default:
                return;
            case 5:
                this.touchHandler.onActionPointDown(inputEvent);
                return;
        }
        this.touchHandler.onActionUp(inputEvent);
    }

    class TouchInputReceiver extends InputEventReceiver {
        public TouchInputReceiver(InputChannel inputChannel, Looper looper) {
            super(inputChannel, looper);
        }

        @Override
        public void onInputEvent(InputEvent event) {
            if (SmartMultWindowUtils.checkCurrentUserId(false)) {
                TouchEventMonitor.this.dispatchEvent(event);
            }
            super.onInputEvent(event);
        }
    }

    public void start() {
        if (this.started) {
            return;
        }
        Context context = this.context;
        // Nothing starts for a context whose user is not the foreground user; a later call can
        // start once the users match.
        if (context.getUserId() != ActivityManager.getCurrentUser()) {
            return;
        }
        if (this.monitor == null) {
            try {
                StringBuilder append = new StringBuilder().append("u");
                Context context2 = this.context;
                this.monitor = InputManager.getInstance().monitorGestureInput(append.append(context2.getUserId()).append("_TouchEventReceiver").toString(), 0);
                // Looper.myLooper() ties delivery to the thread that calls start, which must have
                // a Looper; started becomes true only if both objects are created.
                this.receiver = new TouchInputReceiver(this.monitor.getInputChannel(), Looper.myLooper());
                this.started = true;
            } catch (Exception e) {
                LogUtils.logError("TouchEventReceiver", "TouchEventReceiver register e:" + e.getMessage());
            }
        }
    }

    public void updateConfiguration(Configuration newConfiguration) {
        SwipeGestureDetector swipeGestureDetector = this.touchHandler;
        if (swipeGestureDetector != null && this.started) {
            swipeGestureDetector.updateConfig(newConfiguration);
        }
    }

    public void stop() {
        if (!this.started) {
            return;
        }
        this.started = false;
        InputEventReceiver inputEventReceiver = this.receiver;
        if (inputEventReceiver != null) {
            inputEventReceiver.dispose();
            this.receiver = null;
        }
        InputMonitor inputMonitor = this.monitor;
        if (inputMonitor != null) {
            inputMonitor.dispose();
            this.monitor = null;
        }
    }
}
