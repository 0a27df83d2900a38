/*
 * Opens a system gesture-input monitor for the foreground user and routes its touches to the
 * handler the presenter last installed. start() creates the monitor and its receiver, and stop()
 * disposes both. setEventHandler swaps the target at any time, and later events go to the new
 * handler.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputChannel;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.InputMonitor;
import android.view.MotionEvent;

import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation.GestureGuide;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

/**
 * Listens to gesture input through an InputMonitor and forwards DOWN, MOVE and UP to the current
 * GestureGuide. All other actions are dropped.
 */
public class GestureInputMonitor{
    private Context context;
    private GuideView guideView;
    private InputMonitor inputMonitor;
    private InputEventReceiver eventReceiver;
    private GestureGuide eventHandler;
    public GestureInputMonitor(GuideView view){
        this.guideView = view;
        this.context = this.guideView.getContext();
    }

    public void start(){
        // When this context's user is not the foreground user, monitoring is skipped and
        // inputMonitor stays null, which leaves stop() with nothing to dispose.
        if(context.getUserId() != ActivityManager.getCurrentUser()){
            return;
        }
        // Display 0 is monitored. The name embeds the user id, so user 10 gives
        // u10_GestureGuideInputEventMonitor.
        inputMonitor = InputManager.getInstance().monitorGestureInput("u" + context.getUserId() + "_GestureGuideInputEventMonitor", 0);
        // Events are delivered on TaskLoader's looper, not the main looper. A host that gives no
        // monitor delivers no input events.
        if (inputMonitor != null) {
            eventReceiver = new MotionEventReceiver(inputMonitor.getInputChannel(), TaskLoader.getInstance().getLooper());
        }
    }

    /**
     * Events that arrive while no handler is set are dropped, not queued.
     */
    private void dispatchEvent(int actionMasked, MotionEvent motionEvent){
        switch (actionMasked){
            case MotionEvent.ACTION_DOWN:
                if(null != eventHandler){
                    eventHandler.onTouchDown(motionEvent);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(null != eventHandler){
                    eventHandler.onTouchMove(motionEvent);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(null != eventHandler){
                    eventHandler.onTouchUp(motionEvent);
                }
                break;
        }
    }

    /**
     * The presenter calls this on every gesture switch, with the state controller's current state.
     */
    public void setEventHandler(GestureGuide guideStatus){
        eventHandler = guideStatus;
    }

    /**
     * The receiver is disposed before the monitor whose channel it reads. Both fields are then
     * nulled, so a repeated call does nothing.
     */
    public void stop(){
        if(eventReceiver != null) {
            eventReceiver.dispose();
            eventReceiver = null;
        }

        if(inputMonitor != null) {
            inputMonitor.dispose();
            inputMonitor = null;
        }
    }
    private final class MotionEventReceiver extends InputEventReceiver {
        public MotionEventReceiver(InputChannel inputChannel, Looper looper) {
            super(inputChannel, looper);
        }

        public void onInputEvent(InputEvent event) {
            // The foreground user is checked again for each event, because it can change after
            // start().
            if(SmartMultWindowUtils.checkCurrentUserId(false) && event instanceof MotionEvent) {
                MotionEvent motionEvent = (MotionEvent) event;
                GestureInputMonitor.this.dispatchEvent(motionEvent.getActionMasked(),motionEvent);
            }
            // Every event, whether dispatched or filtered out, goes to the base implementation,
            // which finishes it.
            super.onInputEvent(event);
        }
    }
}
