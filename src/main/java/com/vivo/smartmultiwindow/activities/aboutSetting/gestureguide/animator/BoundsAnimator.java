/*
 * Animates views between two rectangles by running a ValueAnimator from 0 to 1 and, on each
 * update, interpolating every edge of each view's from and to rect. The interpolated left and top
 * go to translation. The size goes to LayoutParams or to scale, chosen per view by whether its
 * rect grows or shrinks and by the mode set for that direction. apply reads the modes on every
 * frame, so they should be set before the animator starts.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animator;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves one or two views from one rect to another. The rects are in translation space: left and
 * top become translationX/Y, and the width and height are applied either to the LayoutParams
 * (SIZE) or as scaleX/Y around the top-left corner (SCALE). The enter mode is used for a view
 * whose rect grows and the exit mode for one whose rect shrinks; both are SCALE until set. A
 * SCALE run commits the final size to the LayoutParams at its end and resets the scale.
 */
public class BoundsAnimator extends ValueAnimator {

    public enum AnimateMode {
        SIZE,
        SCALE
    }

    /**
     * Parallel arrays: index i of views, fromBounds and toBounds describes one view, and the
     * public constructors always build them with equal lengths.
     */
    private final View[] views;
    private final RectF[] fromBounds;
    private final RectF[] toBounds;
    /**
     * Reused on every frame so no rect is allocated per update.
     */
    private final RectF current = new RectF();
    private AnimateMode enterMode = AnimateMode.SCALE;
    private AnimateMode exitMode = AnimateMode.SCALE;

    public BoundsAnimator(View view, RectF from, RectF to, long duration, TimeInterpolator interpolator) {
        this(new View[]{view}, new RectF[]{from}, new RectF[]{to}, duration, interpolator);
    }

    public BoundsAnimator(View view1, RectF from1, RectF to1, View view2, RectF from2, RectF to2,
                          long duration, TimeInterpolator interpolator) {
        this(new View[]{view1, view2}, new RectF[]{from1, from2}, new RectF[]{to1, to2}, duration, interpolator);
    }

    private BoundsAnimator(View[] views, RectF[] from, RectF[] to, long duration, TimeInterpolator interpolator) {
        this.views = views;
        this.fromBounds = from;
        this.toBounds = to;
        setFloatValues(0f, 1f);
        setDuration(duration);
        if (interpolator != null) {
            setInterpolator(interpolator);
        }
        addUpdateListener(animation -> apply((float) animation.getAnimatedValue()));
    }

    /** Sets the mode for every view, whether its rect grows or shrinks. */
    public void setAnimateMode(AnimateMode mode) {
        enterMode = mode;
        exitMode = mode;
    }

    public void setEnterMode(AnimateMode mode) {
        enterMode = mode;
    }

    public void setExitMode(AnimateMode mode) {
        exitMode = mode;
    }

    private AnimateMode modeOf(int i) {
        RectF from = fromBounds[i];
        RectF to = toBounds[i];
        // Compares areas, so equal areas count as growth: a 100x50 rect going to 50x100 uses
        // enterMode.
        return to.width() * to.height() >= from.width() * from.height() ? enterMode : exitMode;
    }

    private void apply(float fraction) {
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            RectF from = fromBounds[i];
            RectF to = toBounds[i];
            // Example: left going from 0 to 200 at fraction 0.25 gives left 50; right and bottom
            // follow the same rule, so width and height are interpolated too.
            current.set(from.left + (to.left - from.left) * fraction,
                    from.top + (to.top - from.top) * fraction,
                    from.right + (to.right - from.right) * fraction,
                    from.bottom + (to.bottom - from.bottom) * fraction);
            view.setTranslationX(current.left);
            view.setTranslationY(current.top);
            // The last frame always writes real LayoutParams, even in SCALE mode, and the scale
            // reset keeps the view from being scaled a second time on top of its new size.
            if (modeOf(i) == AnimateMode.SIZE || fraction >= 1f) {
                if (view.getScaleX() != 1f || view.getScaleY() != 1f) {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                }
                setSize(view, current);
            } else {
                // The scale is taken against the laid-out size the view had when it started.
                float baseWidth = view.getWidth() > 0 ? view.getWidth() : from.width();
                float baseHeight = view.getHeight() > 0 ? view.getHeight() : from.height();
                // A pivot at the top-left keeps the scaled view's corner on the translated left
                // and top.
                view.setPivotX(0f);
                view.setPivotY(0f);
                // Example: a view laid out 400 wide with a current width of 200 gets scaleX 0.5; a
                // zero base leaves the scale at 1 instead of dividing by zero.
                view.setScaleX(baseWidth == 0f ? 1f : current.width() / baseWidth);
                view.setScaleY(baseHeight == 0f ? 1f : current.height() / baseHeight);
            }
        }
    }

    private static void setSize(View view, RectF bounds) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without LayoutParams keeps only its translation.
        if (params == null) {
            return;
        }
        // Rounded to whole pixels because LayoutParams hold ints.
        params.width = Math.round(bounds.width());
        params.height = Math.round(bounds.height());
        view.setLayoutParams(params);
    }
}
