/*
 * Hosts drag-and-drop for the launcher view tree. It forwards touch and key events to a
 * DragController and animates a DragView to a drop position. The drop animations funnel through
 * animateDropToRect into startDragAnimator. startDragAnimator runs one ValueAnimator that moves,
 * scales and fades the view. When it ends, it either finishes the drag at once or fades the view
 * out first, then hands it back to the controller. setup must supply the controller before events
 * arrive. The layer also maps view coordinates into its own space for callers that need positions.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.vivo.smartmultiwindow.R;

public class DragLayer extends FrameLayout {

    private Launcher launcher;
    private DragController dragController;
    private boolean lockScreen = false;
    /**
     * Animates the active drag view's movement; at most one runs, and a new drag animation cancels
     * the previous one.
     */
    private ValueAnimator moveAnimator = null;
    /**
     * Runs the 150 ms fade-out used by end style 1.
     */
    private ValueAnimator dropAnimator = null;
    private TimeInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);

    /**
     * The view being animated; set when a drag animation starts and cleared once the controller
     * has finished the drag.
     */
    private DragView dragView = null;

    /**
     * Scroll position of scrollTargetView when the animation started, so later scrolling can shift
     * the moving view by the same amount.
     */
    private int scrollStartX = 0;
    private View scrollTargetView = null;

    private Rect tempRect = new Rect();

    public DragLayer(Context context) {
        this(context, null);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fades the drag view from alpha 1 to 0 over 150 ms, then has the controller finish the drag
     * and clears dragView.
     */
    private void animateDropEnd(final DropTarget.DragObject dragObject) {
        dropAnimator = new ValueAnimator();
        dropAnimator.setDuration(150);
        dropAnimator.setFloatValues(0f, 1f);
        dropAnimator.removeAllUpdateListeners();
        dropAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = 1 - (Float) animation.getAnimatedValue();
                if (dragView != null) {
                    dragView.setAlpha(value);
                }
            }
        });
        dropAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (dragView != null) {
                    // A null dragView skips the controller, but dragView is still cleared and the
                    // layer redrawn.
                    dragController.finishDrag(dragView, dragObject);
                }
                dragView = null;
                invalidate();
            }
        });
        dropAnimator.start();
    }

    /**
     * Gets the bounds of the view relative to this layer.
     *
     * @param v    the view to get the bounds for
     * @param rect the rect into which the view bounds are written.
     */
    public void getViewRectInLayer(View v, Rect rect) {
        // Both positions are window coordinates, so their difference places the view relative to
        // this layer. The rect size comes from the measured size, not the drawn or scaled size.
        int[] loc = new int[2];
        getLocationInWindow(loc);
        int x = loc[0];
        int y = loc[1];

        v.getLocationInWindow(loc);

        int vX = loc[0];
        int vY = loc[1];

        int left = vX - x;
        int top = vY - y;
        rect.set(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }

    /**
     * Maps the view's (0,0) corner into layer coordinates through mapViewToLayer.
     */
    public void getViewOriginInLayer(View view, int[] loc) {
        loc[0] = 0;
        loc[1] = 0;
        mapViewToLayer(view, loc);
    }

    /**
     * Must run before any key event or intercepted touch, because those handlers use
     * dragController without a null check.
     */
    public void setup(Launcher launcher, DragController dragController) {
        this.launcher = launcher;
        this.dragController = dragController;
    }

    /**
     * Builds start and end rects of the view's measured size at the two points and delegates,
     * passing no custom interpolators.
     */
    public void animateDragView(DragView dragView, int sx, int sy, int ex, int ey,
            float finalAlpha, float initScaleX, float initScaleY, float finalScaleX,
            float finalScaleY, final Runnable onCompleteRunnable, final int animationEndStyle,
            int duration, View scrollView) {
        final Rect from = new Rect(sx, sy, sx + dragView.getMeasuredWidth(), sy
                + dragView.getMeasuredHeight());
        final Rect to = new Rect(ex, ey, ex + dragView.getMeasuredWidth(), ey
                + dragView.getMeasuredHeight());
        animateDropToRect(dragView, from, to, finalAlpha, initScaleX, initScaleY, finalScaleX,
                finalScaleY, duration, null, null, onCompleteRunnable, animationEndStyle, scrollView);
    }

    /**
     * Cancelling an animator calls its onAnimationEnd listener. So cancelling the old move
     * animator runs its end style for the previous drag before this.dragView is replaced.
     */
    public void startDragAnimator(final DragView dragView, final ValueAnimator.AnimatorUpdateListener animatorUpdateListener,
            int duration, final TimeInterpolator interpolator, final Runnable onCompleteRunnable, final int animationEndStyle, View scrollView) {
        if (moveAnimator != null) {
            moveAnimator.cancel();
        }

        if (dropAnimator != null) {
            dropAnimator.cancel();
        }

        this.dragView = dragView;
        // Stops the view's own animation and resets its offsets, so only this animator positions
        // it from here on.
        this.dragView.cancelAnimation();
        this.dragView.resetOffsets();

        // A null scrollView leaves scrollStartX from the previous drag, but the update listener
        // then uses a delta of 0.
        if (scrollView != null) {
            scrollStartX = scrollView.getScrollX();
        }
        scrollTargetView = scrollView;

        // Captured now, so the end handler finishes the drag object that was current when this
        // animation started.
        final DropTarget.DragObject dragObject = dragController.getDragObject();

        moveAnimator = new ValueAnimator();
        moveAnimator.setInterpolator(interpolator);
        moveAnimator.setDuration(duration);
        moveAnimator.setFloatValues(0f, 1f);
        moveAnimator.addUpdateListener(animatorUpdateListener);

        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                if (onCompleteRunnable != null) {
                    onCompleteRunnable.run();
                }

                // Style 0 finishes immediately; style 1 fades out first. Any other value only runs
                // the runnable and leaves dragView in place.
                switch (animationEndStyle) {
                    case 0:
                        finishDrag(dragObject);
                        break;
                    case 1:
                        animateDropEnd(dragObject);
                        break;
                }
            }
        });
        moveAnimator.start();
    }

    /**
     * Animates the view from the first rect's corner to the second's, interpolating scale, alpha
     * and position. A negative duration is derived from the travel distance; the animator's own
     * interpolator is the decelerate one only when tran or alpha is null.
     */
    public void animateDropToRect(final DragView dragView, final Rect rect, final Rect rect2, final float finalAlpha, final float initScaleX, final float initScaleY,
            final float finalScaleX, final float finalScaleY, int duration, final Interpolator tran, final Interpolator alpha,
            final Runnable onCompleteRunnable, final int endStyle, View scrollView) {

        // Straight-line distance between the two top-left corners, in pixels.
        float distance = (float) Math.sqrt(Math.pow(rect2.left - rect.left, 2) +
                Math.pow(rect2.top - rect.top, 2));

        Resources res = getResources();
        float maxDist = (float) res.getInteger(R.integer.config_dropAnimMaxDist);

        // The duration scales with the decelerate curve, which is 1 - (1 - t)^3 at factor 1.5. At
        // half the max distance that gives 0.875 of the max duration, truncated to an int and
        // never below the configured minimum.
        if (duration < 0) {
            duration = res.getInteger(R.integer.config_dropAnimMaxDuration);
            if (distance < maxDist) {
                duration *= decelerateInterpolator.getInterpolation(distance / maxDist);
            }
            duration = Math.max(duration, res.getInteger(R.integer.config_dropAnimMinDuration));
        }

        TimeInterpolator alphaInterpolator = null;
        // When both interpolators are given, null is passed on, and ValueAnimator then runs
        // linearly; tran and alpha still shape position and alpha per frame.
        if (tran == null || alpha == null) {
            alphaInterpolator = decelerateInterpolator;
        }

        // Alpha and X scale are read once at the start; the X scale is also used as the starting Y
        // scale.
        final float startAlpha = dragView.getAlpha();
        final float startScale = dragView.getScaleX();

        ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                int width = dragView.getMeasuredWidth();
                int height = dragView.getMeasuredHeight();

                // Calculate the progress of the alpha interpolator
                Interpolator alphaInterpolator2 = alpha;
                float alphaProgress = alphaInterpolator2 == null ? progress : alphaInterpolator2.getInterpolation(progress);
                Interpolator tranInterpolator2 = tran;
                float tranProgress = tranInterpolator2 == null ? progress : tranInterpolator2.getInterpolation(progress);
                // Scale goes linearly from initScale times startScale to finalScale using raw
                // progress; only position and alpha use their interpolators.
                float finalScX = initScaleX * startScale * (1f - progress) +
                        finalScaleX * progress;
                float finalScY = initScaleY * startScale * (1f - progress) +
                        finalScaleY * progress;
                float finalAlp = startAlpha * (1f - alphaProgress) +
                        finalAlpha * alphaProgress;
                // Shifts the start point by half the extra width from the starting scale. For
                // example, a 100 px view with initScaleX 1 and startScale 1.2 starts 10 px right
                // of rect.left.
                float offsetX = rect.left + width * (initScaleX * startScale - 1f) / 2;
                float offsetY = rect.top + height * (initScaleY * startScale - 1f) / 2;

                int x = (int) (offsetX + Math.round(((rect2.left - offsetX) * tranProgress)));
                int y = (int) (offsetY + Math.round(((rect2.top - offsetY) * tranProgress)));

                //remap scroll effects on x axis
                int deltaX = scrollTargetView != null ? (scrollStartX - scrollTargetView.getScrollX()) : 0;
                // The update listener writes to the field, which startDragAnimator set to the same
                // view before the animator started. Scrolling of the target view since the start
                // is added on the x axis.
                int tmpx = x - DragLayer.this.dragView.getScrollX() + deltaX;
                int tmpy = y - DragLayer.this.dragView.getScrollY();

                DragLayer.this.dragView.setTranslationX(tmpx);
                DragLayer.this.dragView.setTranslationY(tmpy);
                DragLayer.this.dragView.setScaleX(finalScX);
                DragLayer.this.dragView.setScaleY(finalScY);
                DragLayer.this.dragView.setAlpha(finalAlp);
            }

        };

        startDragAnimator(dragView, animatorUpdateListener, duration,
                alphaInterpolator, onCompleteRunnable, endStyle, scrollView);
    }

    /**
     * Animates from the view's current rect in this layer to targetCoord, starting at scale 1 and
     * with a derived duration when the duration is negative.
     */
    public void animateDropToPosition(DragView dragView, int[] targetCoord, float finalAlpha, float finalScaleX, float finalScaleY, final int endStyle,
            Runnable runnable, final int duration) {

        Rect r = new Rect();
        getViewRectInLayer(dragView, r);

        animateDragView(dragView, r.left, r.top, targetCoord[0], targetCoord[1],
                finalAlpha, 1f, 1f, finalScaleX, finalScaleY, runnable, endStyle, duration, null);
    }

    /**
     * Stops any move animation, returns the view to the controller if one is active, and clears
     * it; a second call finds dragView null and only redraws.
     */
    public void finishDrag(DropTarget.DragObject dragObject) {
        if (moveAnimator != null) {
            moveAnimator.cancel();
        }
        moveAnimator = null;
        if (dragView != null) {
            dragController.finishDrag(dragView, dragObject);
        }
        dragView = null;
        invalidate();
    }

    /**
     * Maps a point from the descendant's coordinates to this layer's coordinates
     * and returns the accumulated scale.
     */
    public float mapViewToLayer(View descendant, int[] input) {
        float[] point = {input[0], input[1]};
        descendant.getMatrix().mapPoints(point);
        // The returned scale multiplies only the X scales along the path.
        float scale = 1f * descendant.getScaleX();
        point[0] += descendant.getLeft();
        point[1] += descendant.getTop();

        ViewParent viewParent = descendant.getParent();
        while ((viewParent instanceof View) && viewParent != this) {
            View view = (View) viewParent;
            view.getMatrix().mapPoints(point);
            scale *= view.getScaleX();
            point[0] += view.getLeft() - view.getScrollX();
            point[1] += view.getTop() - view.getScrollY();
            viewParent = view.getParent();
        }
        input[0] = Math.round(point[0]);
        input[1] = Math.round(point[1]);
        return scale;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller sees each key first; the normal dispatch runs only if it does not consume
        // the key.
        return dragController.onKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // While locked, no child or handler sees the touch, and false tells the parent it was not
        // handled.
        if (lockScreen) {
            return false;
        }
        int maskedAction = action & 255;
        boolean handled = super.dispatchTouchEvent(event);
        if (dragController != null && !dragController.isDragging()) {
            int currentAction = event.getAction();
            if (action != currentAction) {
                event.setAction(action);
            }
            if (action != currentAction) {
                event.setAction(currentAction);
            }
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Lets the controller decide whether to take the gesture from the children.
        return dragController.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the controller only while a drag is in progress; otherwise the normal
        // FrameLayout handling applies.
        if (dragController == null || !dragController.isDragging()) {
            return super.onTouchEvent(event);
        }
        return dragController.onTouchEvent(event);
    }

    public void setLockScreen(boolean lockScreen) {
        this.lockScreen = lockScreen;
    }

    /**
     * Layout params holding an x, y position and a customPosition flag; only toString reads them
     * in this class.
     */
    public static class DragLayerParams extends FrameLayout.LayoutParams {
        public int x;
        public int y;
        public boolean customPosition = false;

        public DragLayerParams(int w, int h) {
            super(w, h);
        }

        @Override
        public String toString() {
            return "DragLayer.LayoutParams:customPosition=" + customPosition + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height;
        }
    }
}
