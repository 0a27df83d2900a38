/*
 * Listens to system gesture input for the current user and, when a touch is released, records the
 * bounds and display rotation of the freeform window before asking the controller to recheck
 * freeform stack visibility. start opens an input monitor and attaches a GestureEventReceiver to
 * the constructing thread's Looper, and opens a second pair when multi-display state is on. Each
 * receiver filters events by user and forwards them to processEvent. stop disposes what start
 * created, and the started flag makes repeated calls to either method do nothing.
 */
package com.vivo.smartmultiwindow.utils;

import android.app.ActivityTaskManager;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.Display;
import android.view.InputChannel;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.InputMonitor;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.floatlauncher.FloatLauncherManager;
import com.vivo.smartmultiwindow.freeform.FreeFormIconManager;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.services.ScreenObserverService;

public class GestureMonitor {
    private Context context;
    private FreeFormController listener;
    private InputMonitor monitor;
    private InputMonitor pointerMonitor;
    private InputEventReceiver pointerReceiver;
    private InputEventReceiver receiver;
    private boolean started = false;
    /**
     * Read once when the class loads, so a changed property takes effect only after the process
     * restarts; it gates the per-event logs, not the bounds logs.
     */
    private static final boolean debug = SystemProperties.getInt("persist.vivo.shot.debug", 0) == 1;
    /**
     * Created on the thread that constructs the monitor, so both receivers deliver on that
     * thread's Looper, which must already exist.
     */
    private Handler handler = new Handler();
    private WindowManager windowManager = null;

    public GestureMonitor(Context context, FreeFormController listener) {
        this.context = context;
        this.listener = listener;
        this.windowManager = (WindowManager) this.context.getSystemService("window");
    }

    public void start() {
        if (this.started) {
            return;
        }
        try {
            if (this.monitor == null) {
                // The null checks let a retry after a failed start reuse a monitor that was
                // already created; started is set only after every step finishes without throwing.
                this.monitor = InputManager.getInstance().monitorGestureInput("u" + this.context.getUserId() + "_SmartMultiWindowGesture", 0);
                this.receiver = new GestureEventReceiver(this.monitor.getInputChannel(), this.handler.getLooper());
            }
            if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && this.pointerMonitor == null) {
                // This monitor differs from the first only in its name suffix and the argument
                // 4096, and it is created only if multi-display state is on at start time.
                this.pointerMonitor = InputManager.getInstance().monitorGestureInput("u" + this.context.getUserId() + "_SmartMultiWindowGesture#4096", 4096);
                this.pointerReceiver = new GestureEventReceiver(this.pointerMonitor.getInputChannel(), this.handler.getLooper());
            }
            this.started = true;
        } catch (Exception e) {
            LogUtils.logError("SmartMultiWindowGesture", "Exception e  = " + e);
        }
    }

    public void processEvent(InputEvent event) {
        if (!(event instanceof MotionEvent)) {
            return;
        }
        MotionEvent motionEvent = (MotionEvent) event;
        motionEvent.getPointerCount();
        if (debug) {
            LogUtils.logDebug("SmartMultiWindowGesture", "processEvent4ThreePointer : action =" + MotionEvent.actionToString(motionEvent.getAction()) + " ,pointercount = " + motionEvent.getPointerCount());
        }
        // Masking with 255 drops the pointer index bits, so 0 and 1 are down and up; move, cancel
        // and pointer events fall through without effect.
        int action = motionEvent.getAction() & 255;
        if (action == 0) {
            if (debug) {
                LogUtils.logDebug("SmartMultiWindowGesture", "processDown : " + motionEvent);
            }
            // A new touch dismisses a showing drag-resize guide, but only outside restricted mode
            // and on ROM versions below 13.
            if (!AppConfig.isRestricted() && FtBuild.getRomVersion() < 13.0f && FreeFormResizeManager.getInstance(this.context).isDragResizeGuideShowing()) {
                FreeFormResizeManager.getInstance(this.context).dismissDragResizeGuide(true);
            }
        } else if (action == 1) {
            if (debug) {
                LogUtils.logDebug("SmartMultiWindowGesture", "processUp : " + motionEvent);
            }
            FreeFormIconManager iconManager = FreeFormIconManager.getInstance(this.context);
            // Bounds are recorded only while freeform mode is on and no freeform window is
            // minimized; otherwise the release goes straight to the visibility check.
            if (ScreenObserverService.isFreeFormModeOn() && !iconManager.hasMinimized()) {
                SystemServicesProxy ssp = SystemServicesProxy.getInstance(this.context);
                ActivityTaskManager.RootTaskInfo stackInfo = ssp.getCurrentFreeformRootTaskInfo();
                LogUtils.logDebug("SmartMultiWindowGesture", "Record freeform bounds.");
                if (stackInfo != null && stackInfo.childTaskBounds != null && stackInfo.childTaskBounds.length > 0) {
                    Rect exitFreeFormWindowInfo = stackInfo.childTaskBounds[0];
                    boolean mIsLand = ssp.isPortrait();
                    Display display = this.windowManager.getDefaultDisplay();
                    // This return and the small-window return below end the call before
                    // checkFreeFormStackVisible runs.
                    if (exitFreeFormWindowInfo == null) {
                        LogUtils.logDebug("SmartMultiWindowGesture", "exitFreeFormWindowInfo is null ");
                        return;
                    }
                    LogUtils.logDebug("SmartMultiWindowGesture", "exitFreeFormWindowInfo:" + exitFreeFormWindowInfo);
                    SmartMultWindowUtils.scaleFreeformBack(exitFreeFormWindowInfo);
                    // Windows that the controller rates as small for this orientation flag are not
                    // saved, and the rotation is not written either.
                    if (FreeFormController.getInstance(this.context.getApplicationContext()).isSmallWindow(exitFreeFormWindowInfo, mIsLand)) {
                        LogUtils.logInfo("SmartMultiWindowGesture", "exitFreeFormWindowInfo is less than limit.");
                        return;
                    }
                    LogUtils.logDebug("SmartMultiWindowGesture", "exitFreeFormWindowInfo scaleFreeformBack:" + exitFreeFormWindowInfo);
                    // Only taller-than-wide bounds are saved, so 600x1000 is stored while 1000x600
                    // is skipped, but the rotation below is saved in both cases.
                    if (exitFreeFormWindowInfo.width() < exitFreeFormWindowInfo.height()) {
                        FloatLauncherManager.saveWindowRect(exitFreeFormWindowInfo.left, exitFreeFormWindowInfo.top, exitFreeFormWindowInfo.right, exitFreeFormWindowInfo.bottom, mIsLand, this.context);
                        LogUtils.logDebug("SmartMultiWindowGesture", "Action_Up--Record portrait scaled task bounds");
                    }
                    FloatLauncherManager.saveRotationDegree(display.getRotation(), this.context);
                }
            }
            this.listener.checkFreeFormStackVisible();
        }
    }

    class GestureEventReceiver extends InputEventReceiver {
        GestureEventReceiver(InputChannel inputChannel, Looper looper) {
            super(inputChannel, looper);
        }

        @Override
        public void onInputEvent(InputEvent event) {
            // Only events that pass the user check are processed, but every event goes to the base
            // class, which finishes it so the channel keeps delivering.
            if (SmartMultWindowUtils.checkCurrentUserId(false)) {
                GestureMonitor.this.processEvent(event);
            }
            super.onInputEvent(event);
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
        // The pointer pair is disposed only if multi-display state is still on when stop runs; in
        // each pair the receiver is disposed before its monitor.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            InputEventReceiver inputEventReceiver2 = this.pointerReceiver;
            if (inputEventReceiver2 != null) {
                inputEventReceiver2.dispose();
                this.pointerReceiver = null;
            }
            InputMonitor inputMonitor2 = this.pointerMonitor;
            if (inputMonitor2 != null) {
                inputMonitor2.dispose();
                this.pointerMonitor = null;
            }
        }
    }
}
