/*
 * Interpolates a rectangle between two bounds over a fixed duration per gesture phase and reports
 * each frame's rect to the caller's listener. Every public animate method funnels into animate,
 * which cancels whatever is running, stores the start and end rects, and drives one ValueAnimator
 * from 0 to 1. The start, end and current rects are shared fields reused across animations, so
 * only one animation can use them at a time, and updateEndBounds can retarget the one in flight.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.view.animation.PathInterpolator;

/**
 * Animates the app's rect for the swipe-to-freeform gesture (SwipeGestureDetector): from full
 * screen to the finger, from the finger into the launch bounds, or back to full screen. One
 * ValueAnimator runs at a time; starting another cancels the running one.
 */
public class FreeformAnimator {
    /**
     * Durations are in milliseconds and go straight to ValueAnimator.setDuration.
     */
    private static final long START_UP_DURATION = 150L;
    private static final long TO_FREEFORM_DURATION = 350L;
    private static final long TO_FULLSCREEN_DURATION = 300L;

    private final Context context;
    private final RectF startBounds = new RectF();
    private final RectF endBounds = new RectF();
    /**
     * Reused for every frame and handed to onAnimationUpdate, so a listener that keeps the rect
     * after the callback must copy it.
     */
    private final RectF currentBounds = new RectF();
    /**
     * The animation in flight, or null once it has ended or been cancelled; cancel and animate
     * read it to stop the previous run.
     */
    private ValueAnimator animator;

    /**
     * Callbacks of one animation; each has a no-op default so callers override only what they
     * need.
     */
    public interface AnimationListener {
        default void onAnimationStart() {
        }

        default void onAnimationUpdate(RectF current) {
        }

        default void onAnimationEnd() {
        }

        default void onAnimationCancel() {
        }
    }

    public FreeformAnimator(Context context) {
        this.context = context;
    }

    /** From the full-screen bounds to the finger's first bounds. */
    public void animateStartUp(RectF from, RectF to, AnimationListener listener) {
        animate(from, to, START_UP_DURATION, new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f), listener);
    }

    /** From the last applied bounds into the freeform launch bounds. */
    public void animateToFreeform(RectF from, RectF to, AnimationListener listener) {
        animate(from, to, TO_FREEFORM_DURATION, new PathInterpolator(0.28f, 0.4f, 0.2f, 1.0f), listener);
    }

    /** Back from the gesture's bounds to full screen. */
    public void animateToFullscreen(RectF from, RectF to, AnimationListener listener) {
        animate(from, to, TO_FULLSCREEN_DURATION, new PathInterpolator(0.28f, 0.4f, 0.2f, 1.0f), listener);
    }

    /**
     * Moves the end point of the running animation; the remaining frames head for the new rect.
     */
    public void updateEndBounds(RectF bounds) {
        // The update listener reads this on every frame, so the next frame heads from the current
        // interpolated rect toward the new target rather than restarting; with nothing running it
        // only changes the stored end until the next animate overwrites it.
        endBounds.set(bounds);
    }

    public void cancel() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private void animate(RectF from, RectF to, long duration, PathInterpolator interpolator,
                         AnimationListener listener) {
        // Must come before the shared rects are overwritten, so the previous run is stopped before
        // its start and end are replaced under it.
        cancel();
        startBounds.set(from);
        endBounds.set(to);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        anim.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // Each edge is interpolated linearly by the eased fraction; e.g. left going from 0 to
            // 200 at fraction 0.25 gives 50.
            currentBounds.set(startBounds.left + (endBounds.left - startBounds.left) * fraction,
                    startBounds.top + (endBounds.top - startBounds.top) * fraction,
                    startBounds.right + (endBounds.right - startBounds.right) * fraction,
                    startBounds.bottom + (endBounds.bottom - startBounds.bottom) * fraction);
            listener.onAnimationUpdate(currentBounds);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well, so this flag keeps a
            // cancelled run from also reporting a normal end.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only while it still points at this run, so an end arriving for
                // an older animator never nulls out a newer one.
                if (animator == animation) {
                    animator = null;
                }
                if (!cancelled) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator = anim;
        anim.start();
    }
}
