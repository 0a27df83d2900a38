/*
 * Plays a Lottie animation in a loop with a pause between runs. An animator listener registered in
 * the constructor posts PLAY_AGAIN replayDelay ms after each end. AnimationHandler, which holds
 * the view weakly, turns queued messages into play or cancel calls. Visibility drives the cycle:
 * VISIBLE posts AUTO_PLAY after startDelay, and GONE cancels at once. The initialized flag gates
 * the public start and stop paths. Once releaseResources clears it, those paths and the replay
 * scheduling do nothing.
 */
package com.vivo.smartmultiwindow.guide;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.lang.ref.WeakReference;

public class GuideAnimationView extends LottieAnimationView {

    private final String TAG = "GuideAnimationView";
    private boolean initialized = false;//表示是否初始化了，加载逻辑只执行一次
    /**
     * Created per instance and bound to the looper of the thread that constructs the view, so
     * messages are handled on that thread.
     */
    private final AnimationHandler handler; //用于动画的handler

    private final int replayDelay = 200;//重播延迟
    public final int startDelay = 100;//开始动画延迟

    /**
     * Message.what values handled by AnimationHandler.
     */
    private static final int AUTO_PLAY = 0;
    private static final int STOP_AUTO_PLAY = 2;
    private static final int PLAY_AGAIN = 4;

    public GuideAnimationView(Context context) {
        super(context);
        handler = new AnimationHandler(this);
        initAnimationListener();
    }

    public GuideAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new AnimationHandler(this);
        initAnimationListener();
    }

    public GuideAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new AnimationHandler(this);
        initAnimationListener();
    }

    /**
     * A delay of 0 or less sends the message immediately.
     */
    private void sendDelayedMessage(Handler handler, int message, int delay) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(message);
        if (msg == null) {
            return;
        }
        if (delay <= 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Called from the end listener. It schedules a replay that AnimationHandler drops if the view
     * is no longer VISIBLE.
     */
    private void executeAnimation(int timeout) {
        if (!initialized) {
            return;
        }
        LogUtils.logDebug(TAG, "begain executeAnimation timeout is" + timeout);
        sendDelayedMessage(handler, PLAY_AGAIN, timeout);
    }

    /**
     * Clears pending AUTO_PLAY and STOP_AUTO_PLAY, but not PLAY_AGAIN. It plays only when not
     * already animating, so a duplicate start does not restart the clip.
     */
    private synchronized void startFrameAnimation() {
        handler.removeMessages(AUTO_PLAY);
        handler.removeMessages(STOP_AUTO_PLAY);
        if (!isAnimating()) {
            playAnimation();
            LogUtils.logDebug(TAG, "startFrameAnimation started");
        }
    }

    private synchronized void stopFrameAnimation() {
        handler.removeMessages(AUTO_PLAY);
        handler.removeMessages(STOP_AUTO_PLAY);
        if (isAnimating()) {
            cancelAnimation();
            LogUtils.logDebug(TAG, "stopFrameAnimation stoped");
        }
    }

    /**
     * Posts AUTO_PLAY instead of playing directly, so the start waits timeout ms and runs on the
     * handler's thread.
     */
    public void startAnimation(int timeout) {
        if (!initialized) {
            return;
        }
        LogUtils.logDebug(TAG, "begain startAnimation timeout is" + timeout);
        sendDelayedMessage(handler, AUTO_PLAY, timeout);
    }

    public void stopAnimation() {
        if (!initialized) {
            return;
        }
        LogUtils.logDebug(TAG, "begain stopAnimation");
        // Cancels directly rather than through a queued STOP_AUTO_PLAY.
        stopFrameAnimation();
    }

    public void releaseResources() {
        LogUtils.logDebug(TAG, this + "begain recycled");
        stopFrameAnimation();
        cancelAnimation();
        // With the flag cleared, startAnimation, stopAnimation and executeAnimation return early.
        // The registered listener stays attached.
        initialized = false;
    }

    /**
     * The initialized flag registers the listener only once while it stays true. Calling this
     * again after releaseResources adds another listener.
     */
    public void initAnimationListener() {
        if (!initialized) {
            addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    executeAnimation(replayDelay);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            initialized = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending messages stay queued after detach. The weak reference in AnimationHandler does
        // not keep the view reachable.
        cancelAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        LogUtils.logDebug(TAG, this + "onVisibilityChanged is " + visibility);
        // Only GONE stops playback and only VISIBLE starts it; INVISIBLE changes nothing here,
        // though replays are then dropped by the handler. changedView may be an ancestor, so this
        // also reacts to a parent's visibility.
        if (visibility == View.GONE) {
            stopAnimation();
        } else if (visibility == View.VISIBLE) {
            startAnimation(startDelay);
        }
    }

    private static final class AnimationHandler extends Handler {

        /**
         * Weak, so queued messages do not keep the view reachable. A cleared reference makes
         * handleMessage do nothing.
         */
        private final WeakReference<GuideAnimationView> viewRef;

        public AnimationHandler(GuideAnimationView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            GuideAnimationView view = viewRef.get();
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case AUTO_PLAY:
                case PLAY_AGAIN:
                    // The visibility check applies only to PLAY_AGAIN; AUTO_PLAY always plays.
                    if (msg.what == PLAY_AGAIN && view.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    view.startFrameAnimation();
                    break;
                case STOP_AUTO_PLAY:
                    view.stopFrameAnimation();
                    break;
            }

        }
    }

}
