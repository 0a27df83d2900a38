/*
 * Runs a full-screen walkthrough that teaches five multi-window gestures in a fixed order and then
 * closes the activity. The presenter owns the current gesture and reacts to stage changes: INIT,
 * ANIM_PLAYING, DRAGGING, FAIL and ANIM_END. The state controller, tip view, fader and input
 * monitor share one GuideViewAdapter. Through it they reach the root layout and report back with
 * onFailed, onAnimationEnded and onDragStart, which move the presenter to the matching stage. The
 * input monitor forwards touches to whatever handler the state controller currently exposes for
 * the active gesture.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

public class GestureGuidePresenter {
    private Activity activity;
    private FrameLayout rootLayout;

    /**
     * Filled once in the constructor and handed out by the adapter.
     */
    private final Point screenSize = new Point();
    private GestureGuideContract.GuideState state = GestureGuideContract.GuideState.DEFAULT;
    /**
     * DEFAULT means no gesture has been chosen yet, and start() uses this to tell a first launch
     * from a replay.
     */
    private GestureGuideContract.GestureType gestureType = GestureGuideContract.GestureType.DEFAULT;

    private GestureGuideController stateController;
    private GestureTipView guideController;
    private OverlayFader animRunner;
    private GestureInputMonitor inputMonitor;
    /**
     * Bound to the main looper; in the shown code it only schedules the delayed finish after the
     * last gesture.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Sets the teaching order, because getNextGestureType walks this list by index; reordering the
     * list reorders the guide.
     */
    private ArrayList<GestureGuideContract.GestureType> gestureSequence;
    private GuideViewAdapter viewAdapter;

    public GestureGuidePresenter(Activity activity){
        this.activity = activity;
        Display defaultDisplay = this.activity.getDisplayNoVerify();
        // getRealSize reports the full display size, including the areas used by system bars.
        defaultDisplay.getRealSize(screenSize);
        viewAdapter = new GuideViewAdapter(this);
        rootLayout = new FrameLayout(this.activity);
        // rootLayout is created and set as the content view before the helpers are built, so any
        // adapter call they make during construction finds it.
        this.activity.setContentView(rootLayout);
        stateController = new GestureGuideController(viewAdapter);
        guideController = new GestureTipView(viewAdapter);
        animRunner = new OverlayFader(viewAdapter);
        inputMonitor = new GestureInputMonitor(viewAdapter);
        gestureSequence = new ArrayList<>(Arrays.asList(
                GestureGuideContract.GestureType.ENTER_FREEFORM,
                GestureGuideContract.GestureType.FREEFORM_HANGUP,
                GestureGuideContract.GestureType.FREEFORM_TO_FULLSCREEN,
                GestureGuideContract.GestureType.FREEFORM_TO_SPLIT,
                GestureGuideContract.GestureType.SPLIT_TO_FREEFORM));
    }

    /**
     * On first launch gestureType is DEFAULT, which is not in the sequence, so ENTER_FREEFORM is
     * bound without animation and the guide waits in INIT. After that, a later call replays the
     * current gesture's animation directly. Input monitoring starts last, once an event handler is
     * installed.
     */
    public void start(){

        GestureGuideContract.GuideState currentGuideState;
        if(gestureSequence.contains(gestureType)){
            currentGuideState = GestureGuideContract.GuideState.ANIM_PLAYING;
        }else{
            switchGesture(GestureGuideContract.GestureType.ENTER_FREEFORM, false, false);
            currentGuideState = GestureGuideContract.GuideState.INIT;
        }
        onStateChanged(currentGuideState);
        inputMonitor.start();
    }

    /**
     * Only input delivery stops; the current gesture is kept, so a following start() replays it.
     */
    public void stop(){
        inputMonitor.stop();
    }

    private void updatePoint(PointF pointF) {
        guideController.moveIndicator(gestureType, pointF);
    }

    private void updateRect(RectF rectF){
        guideController.getIndicatorBounds(gestureType, rectF);
    }

    /**
     * Stage transitions from the adapter callbacks and from internal steps all pass through this
     * switch.
     */
    private void onStateChanged(GestureGuideContract.GuideState newState){
        switch(newState){
            case INIT:
                bindGestureListener();
                break;
            case ANIM_PLAYING:
                playGesture(gestureType);
                break;
            case ANIM_END:
                // The completion text is requested first, and then the indicator is hidden as for
                // a drag. The next gesture begins only when the tip view's callback reports true.
                scheduleNextGesture();
                // falls through to DRAGGING
            case DRAGGING:
                beginDrag();
                break;
            case FAIL:
                retryAnimation();
                break;
            default:
                break;

        }
    }

    private void playGesture(final GestureGuideContract.GestureType currentGestureType){
        guideController.showIndicator(currentGestureType);
        guideController.updateTipText(currentGestureType);
    }

    /**
     * When held is false, the guide stays on the finished gesture. A null next gesture means the
     * last one is done, so the activity closes after 1000 ms.
     */
    private void onGestureDone(GestureGuideContract.GestureType nextGestureType, Boolean held){
        if(!held){
            return;
        }
        if(nextGestureType != null){
            // The switch is forced so it runs even if the type matches, and it is animated so it
            // goes through animRunner.fadeThenRun.
            switchGesture(nextGestureType, true, true);
        }else{
            handler.postDelayed(this::finishActivity, 1000L);
        }
    }

    /**
     * gestureType changes at once. In the animated path, however, the state controller and input
     * handler change only when the fader runs applyGesture, so input in between still reaches the
     * old handler.
     */
    private void switchGesture(final GestureGuideContract.GestureType newGestureType, boolean animated, boolean forceSwitch){
        if(gestureType == newGestureType && !forceSwitch){
            return;
        }
        gestureType = newGestureType;
        if(animated){
            animRunner.fadeThenRun(() -> applyGesture(newGestureType));
        }else{
            stateController.switchState(newGestureType);
            inputMonitor.setEventHandler(stateController.getCurrentState());
        }
    }

    private void onAnimReady (Boolean ready) {
        if(ready){
            onStateChanged(GestureGuideContract.GuideState.ANIM_PLAYING);
        }
    }

    private void setGuideEnabled(boolean enabled){
        guideController.setTipAttached(enabled);
    }

    /**
     * Reached only through the fader; it rebinds the controller and input handler to the new
     * gesture and then starts its animation.
     */
    private void applyGesture(GestureGuideContract.GestureType newGestureType) {
        stateController.switchState(newGestureType);
        inputMonitor.setEventHandler(stateController.getCurrentState());
        onStateChanged(GestureGuideContract.GuideState.ANIM_PLAYING);
    }

    /**
     * INIT waits for the tip view to call onAnimReady, and only a true value starts the first
     * animation.
     */
    private void bindGestureListener() {
        guideController.invokeCallback(this::onAnimReady);
    }

    /**
     * nextGestureType is computed now and captured by the callback, so the gesture that follows is
     * fixed at completion time.
     */
    private void scheduleNextGesture(){
        GestureGuideContract.GestureType nextGestureType = getNextGestureType();
        Consumer<Boolean> callback = gestureFlag -> onGestureDone(nextGestureType, gestureFlag);
        guideController.showCompleteText(nextGestureType == null, callback);
    }

    /**
     * Records DRAGGING and hides the current gesture's indicator; ANIM_END also arrives here
     * through the fall-through.
     */
    private void beginDrag(){
        state = GestureGuideContract.GuideState.DRAGGING;
        guideController.hideIndicator(gestureType);
    }

    /**
     * A failure replays the current gesture's animation, after which onFailed moves the indicator
     * to the reported point.
     */
    private void retryAnimation(){
        onStateChanged(GestureGuideContract.GuideState.ANIM_PLAYING);
    }

    /**
     * Example: at ENTER_FREEFORM (index 0) this returns FREEFORM_HANGUP, and at SPLIT_TO_FREEFORM
     * (index 4 of 5) it returns null. With DEFAULT, indexOf gives -1, so the result is
     * ENTER_FREEFORM.
     */
    private GestureGuideContract.GestureType getNextGestureType(){
        int index = gestureSequence.indexOf(gestureType);
        if(index < gestureSequence.size() - 1){
            return gestureSequence.get(index+1);
        }else{
            return null;
        }
    }

    private GestureGuideContract.GestureType getCurrentGesture(){
        return gestureType;
    }

    private ViewGroup getRootLayout(){
        return rootLayout;
    }

    private void finishActivity(){
        activity.finish();
    }

    /**
     * The GuideView handed to every helper. Calls that need the presenter check the weak reference
     * first and do nothing, or return null, once it is cleared; context and view calls use the
     * outer fields directly.
     */
    final class GuideViewAdapter implements GuideView {
        GuideViewAdapter(GestureGuidePresenter manager){
            this.manager = new WeakReference<>(manager);
        }

        private final WeakReference<GestureGuidePresenter> manager;

        @Override
        public Context getContext(){
            return activity;
        }

        @Override
        public View inflateView(int layoutId){
            // rootLayout supplies layout params for the inflated view but does not attach it;
            // callers add the view through addView.
            return LayoutInflater.from(getContext()).inflate(layoutId, rootLayout, false);
        }

        @Override
        public void onFailed(PointF pointF){
            // Order matters here: the FAIL stage restarts the animation before the indicator moves
            // to the point. A null point only triggers the replay.
            if(this.manager.get() != null){
                this.manager.get().onStateChanged(GestureGuideContract.GuideState.FAIL);
                if(pointF != null){
                    this.manager.get().updatePoint(pointF);
                }
            }
        }

        @Override
        public void updateRect(RectF rectF){
            if(this.manager.get() != null){
                this.manager.get().updateRect(rectF);
            }
        }

        @Override
        public void addView(View view){
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // -1 is MATCH_PARENT, so a view without params fills the root. FrameLayout converts
            // these RelativeLayout params to its own type and keeps the width and height.
            if(params == null){
                params = new RelativeLayout.LayoutParams(-1, -1);
            }
            rootLayout.addView(view, params);
        }

        @Override
        public void setGuideEnabled(boolean enabled){
            if(this.manager.get() != null){
                this.manager.get().setGuideEnabled(enabled);
            }

        }

        @Override
        public void finishActivity(){
            activity.finish();
        }

        @Override
        public void removeView(View view){
            rootLayout.removeView(view);
        }

        @Override
        public Point getScreenSize(){
            return screenSize;
        }

        @Override
        public void onAnimationEnded(){
            if (this.manager.get() != null){
                this.manager.get().onStateChanged(GestureGuideContract.GuideState.ANIM_END);
            }
        }

        @Override
        public void onDragStart() {
            if(this.manager.get() != null){
                this.manager.get().onStateChanged(GestureGuideContract.GuideState.DRAGGING);
            }
        }

        @Override
        public ViewGroup getRootLayout() {
            // Returns null once the presenter is gone, so callers must handle that case.
            if(null != this.manager.get()){
                return this.manager.get().getRootLayout();
            }
            return null;
        }

        @Override
        public GestureGuideContract.GestureType getCurrentGesture() {
            if(null != this.manager.get()){
                return this.manager.get().getCurrentGesture();
            }
            return null;
        }
    }
}
