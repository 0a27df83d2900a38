/*
 * Animates a pair of integer coordinates over time: startScroll records start, end and duration,
 * and the caller then polls computeScrollOffset and reads getCurrX and getCurrY until it reports
 * the motion over. Position comes from the animation clock, not from how often the caller polls. A
 * scroll eases along the given interpolator or, without one, the viscous curve; the fling branch
 * reads spline tables filled once in the static initializer.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {

	private int mode;

    private int startX;
    private int startY;
    private int finalX;
    private int finalY;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float deltaX;
    private float deltaY;
    private float durationReciprocal;
    private float flingDeceleration;
    private boolean finished;
    /**
     * Pixels per inch at the screen density (density × 160), used to turn a friction coefficient
     * into a deceleration in pixels.
     */
    private final float physicalCoeff;

    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    // Spline control points
    private static final float P1 = 0.175f;
    private static final float P2 = 0.35000002f;
    private int velocity;
    private float currVelocity;
    private static float sViscousFluidScale;
    private static float sViscousFluidNormalize;
    private float mFlingFriction = ViewConfiguration.getScrollFriction();
    private Interpolator interpolator;
    private boolean interpolatorEnabled = false;
    private boolean flywheel;
    private float slowDownCoeff;

    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;

    /**
     * Lookup tables with one entry per hundredth of normalized time, 101 entries so that index 100
     * covers t = 1; the fling branch of computeScrollOffset reads SPLINE_POSITION.
     */
    private static final float[] SPLINE_POSITION = new float[101];
    private static final float[] SPLINE_TIME = new float[101];

    static {
        // x_min and y_min are not reset per step: alpha only grows and both curves rise with their
        // parameter, so the previous solution stays a valid lower bound for the next bisection.
        float x_min = 0.0f;
        float y_min = 0.0f;
        for (int i = 0; i < 100; i++) {
            float alpha = (float) i / 100;

            float x_max = 1.0f;
            float x, tx, coef;
            // Bisects for the parameter x at which the cubic Bézier with control points P1 and P2
            // reaches alpha, stopping within 1e-5.
            while (true) {
                x = x_min + (x_max - x_min) / 2.0f;
                coef = 3.0f * x * (1.0f - x);
                tx = coef * ((1.0f - x) * P1 + x * P2) + x * x * x;
                if (Math.abs(tx - alpha) < 1E-5) break;
                if (tx > alpha) x_max = x;
                else x_min = x;
            }
            // Reads the second curve, with control points 0.5 and 1, at that parameter to get the
            // position reached at time alpha.
            SPLINE_POSITION[i] = coef * ((1.0f - x) * 0.5f + x) + x * x * x;

            float y_max = 1.0f;
            float y, dy;
            while (true) {
                y = y_min + (y_max - y_min) / 2.0f;
                coef = 3.0f * y * (1.0f - y);
                dy = coef * ((1.0f - y) * 0.5f + y) + y * y * y;
                if (Math.abs(dy - alpha) < 1E-5) break;
                if (dy > alpha) y_max = y;
                else y_min = y;
            }
            SPLINE_TIME[i] = coef * ((1.0f - y) * P1 + y * P2) + y * y * y;
        }
        // The loop stops at 99, so both end points are pinned to exactly 1.
        SPLINE_POSITION[100] = 1.0f;
        SPLINE_TIME[100] = 1.0f;

        sViscousFluidScale = 8.0f;
        // Normalize must be 1 while viscousFluid(1) is evaluated so that the raw end value is
        // measured; dividing by it makes viscousFluid(1) return 1.
        sViscousFluidNormalize = 1f;
        sViscousFluidNormalize = 1f / viscousFluid(1f);
    }

    /**
     * Maps normalized time 0..1 to progress: the input is stretched by 8, values below 1 follow x
     * − (1 − e^−x), and the rest eases from 1/e toward 1. Example: 0.5 becomes 4, giving 1/e + (1
     * − e^−3)(1 − 1/e) ≈ 0.969 after normalizing.
     */
    static float viscousFluid(float x) {
        x *= sViscousFluidScale;
        if (x < 1.0f) x -= (1.0f - (float) Math.exp(-x));
        else {
            float start = 0.36787945f;// 1/e
            x = 1.0f - (float) Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= sViscousFluidNormalize;
        return x;
    }

    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        finished = true;
        this.interpolator = interpolator;
        physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0f;
        flingDeceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
        slowDownCoeff = computeDeceleration(0.84f);
    }

    private float computeDeceleration(float friction) {
        // 386.0878 = g (m/s^2) * inch/meter
        return physicalCoeff * 386.0878f * friction;
    }

    /**
     * Changes only the end X and its delta; startTime is kept, so a running scroll reaches the new
     * end within its original duration, jumping to the share of the new distance already elapsed.
     */
    public void setFinalX(int newX) {
        finalX = newX;
        deltaX = finalX - startX;
        finished = false;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = SCROLL_MODE;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // With duration 0 this is infinite but never used: the first poll has timePassed ≥ 0,
        // which is not below duration, so the scroll snaps straight to its end.
        durationReciprocal = 1.0f / this.duration;
        currX =startX;
        currY = startY;

        if (interpolator != null && interpolatorEnabled) {
            finalX = (int)(startX + dx * interpolator.getInterpolation(1));
            finalY = (int)(startY + dy * interpolator.getInterpolation(1));
        }
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getCurrX() {
        return currX;
    }

    public final int getCurrY() {
        return currY;
    }

    public final int getFinalX() {
        return finalX;
    }

    public final int getFinalY() {
        return finalY;
    }

    /**
     * Returns false only if the motion had already finished before this call; the call that
     * reaches the end still returns true, with the position set to the end.
     */
    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);

        if (timePassed < duration) {
            switch (mode) {
            case SCROLL_MODE:
                // Example: duration 250 ms, 125 ms elapsed, deltaX 100, no interpolator: sc = 0.5,
                // viscousFluid gives ≈ 0.969, so currX = startX + 97.
                float sc = timePassed * durationReciprocal;
                if (interpolator == null)
                    sc = viscousFluid(sc);
                else
                    sc = interpolator.getInterpolation(sc);

                currX = startX + Math.round(deltaX * sc);
                currY = startY + Math.round(deltaY * sc);
                break;
            case FLING_MODE:
                final float t = (float)timePassed / duration;
                // Table slot for the elapsed fraction; for example t = 0.253 gives index 25,
                // interpolated between entries 25 and 26.
                final int index = (int) (100 * t);
                
                float distanceCoef = 1.f;
                float velocityCoef = 0.f;
                if (index < 100) {
                    final float t_inf = (float) index / 100;
                    final float t_sup = (float) (index + 1) / 100;
                    final float d_inf = SPLINE_POSITION[index];
                    final float d_sup = SPLINE_POSITION[index + 1];
                    velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
                    distanceCoef = d_inf + (t - t_inf) * velocityCoef;
                }
                currVelocity = velocityCoef * velocity / duration * 1000.0f;
                currX = startX + Math.round(distanceCoef * (finalX - startX));
                // Fling positions are clamped to the min/max bounds on each axis.
                currX = Math.min(currX, maxX);
                currX = Math.max(currX, minX);
                
                currY = startY + Math.round(distanceCoef * (finalY - startY));
                currY = Math.min(currY, maxY);
                currY = Math.max(currY, minY);

                // A clamped fling can reach its end before the duration runs out; finishing here
                // stops polling early.
                if (currX == finalX && currY == finalY) {
                    finished = true;
                }
                break;
            }
        }
        else {
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        return true;
    }

    /**
     * Jumps straight to the end point and marks finished, so the next computeScrollOffset returns
     * false.
     */
    public void abortAnimation() {
        currX = finalX;
        currY = finalY;
        finished = true;
    }

}
