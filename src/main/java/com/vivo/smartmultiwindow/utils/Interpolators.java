/*
 * Holds ready-made easing curves as static constants, each created once when the class loads, for
 * animation code to share instead of building new interpolators. Each PathInterpolator is a cubic
 * Bézier from (0,0) to (1,1), and its four arguments are the two control points x1, y1, x2, y2.
 */
package com.vivo.smartmultiwindow.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

public class Interpolators {
    /**
     * Has the same control points as ACCELERATE_EMPHASIZED, so the two curves give identical
     * output.
     */
    public static final Interpolator FAST_OUT_LINEAR_IN = new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);
    public static final Interpolator FAST_OUT_SLOW_IN = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);
    public static final Interpolator ACCELERATE = new AccelerateInterpolator();
    public static final Interpolator ACCELERATE_DECELERATE = new AccelerateDecelerateInterpolator();
    public static final Interpolator ACCELERATE_EMPHASIZED = new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);
    /**
     * With a factor of 2.5 the curve is 1 - (1 - t)^5, so at t = 0.5 it has already reached about
     * 0.97.
     */
    public static final Interpolator DECELERATE = new DecelerateInterpolator(2.5f);
    /**
     * Starts at full speed, because the first control point is the origin.
     */
    public static final Interpolator DECELERATE_SHARP = new PathInterpolator(0.0f, 0.0f, 0.8f, 1.0f);
    /**
     * STANDARD_EASE_ALT repeats these points, and the launcher and recent-task runners build this
     * same curve locally for scale.
     */
    public static final Interpolator STANDARD_EASE = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);
    public static final Interpolator EMPHASIZED_DECELERATE = new PathInterpolator(0.3f, 0.0f, 0.1f, 1.0f);
    /**
     * A y1 of 0.7 makes the output rise quickly early on; EMPHASIZED_STANDARD_ALT uses the same
     * points.
     */
    public static final Interpolator EMPHASIZED_STANDARD = new PathInterpolator(0.3f, 0.7f, 0.3f, 1.0f);
    public static final Interpolator STANDARD_EASE_ALT = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);
    public static final Interpolator EMPHASIZED_STANDARD_ALT = new PathInterpolator(0.3f, 0.7f, 0.3f, 1.0f);
    public static final Interpolator LINEAR = new LinearInterpolator();
    public static final Interpolator LINEAR_OUT_SLOW_IN = new PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f);
}
