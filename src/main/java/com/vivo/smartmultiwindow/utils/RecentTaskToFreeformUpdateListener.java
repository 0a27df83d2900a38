/*
 * Applies each frame of the recents-to-freeform animation. It turns the linear fraction into
 * separate scale and alpha values through two path curves. It then positions the surface at the
 * runner's centre, scales it about the caller's pivot, and applies alpha, matrix and visibility in
 * one SurfaceControl transaction.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.MathUtils;
import android.view.RemoteAnimationTarget;
import android.view.SurfaceControl;
import android.view.animation.PathInterpolator;

class RecentTaskToFreeformUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final PathInterpolator alphaInterpolator;
    final Rect bounds;
    final int pivotX;
    final int pivotY;
    final PathInterpolator scaleInterpolator;
    final RemoteAnimationTarget target;
    final RecentTaskToFreeformAnimationRunner runner;

    RecentTaskToFreeformUpdateListener(RecentTaskToFreeformAnimationRunner runner, PathInterpolator scaleInterpolator, PathInterpolator alphaInterpolator, Rect bounds, int pivotX, int pivotY, RemoteAnimationTarget target) {
        this.runner = runner;
        this.scaleInterpolator = scaleInterpolator;
        this.alphaInterpolator = alphaInterpolator;
        this.bounds = bounds;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float progress = animation.getAnimatedFraction();
        // Scale and alpha follow different curves over the same linear fraction, so they reach
        // their end values at different rates.
        float scalePosition = this.scaleInterpolator.getInterpolation(progress);
        float alphaPosition = this.alphaInterpolator.getInterpolation(progress);
        // Interpolates from the controller's minimizeScale up to 1. With a start of 0.25 and a
        // scale position of 0.5, the result is 0.625. The value is read live, so a later write by
        // another runner changes it immediately.
        float scale = MathUtils.lerp(this.runner.outer.minimizeScale, 1.0f, scalePosition);
        // setTranslate resets the matrix, so each frame starts clean and the scale from earlier
        // frames does not build up.
        this.runner.matrix.setTranslate(this.runner.center.x - (((float) this.bounds.width()) / 2.0f), (float) this.runner.center.y);
        RecentTaskToFreeformAnimationRunner recentTaskToFreeformAnimationRunner = this.runner;
        // The scale is applied after the translation and pivots on the caller's point, which stays
        // fixed on screen as the window grows.
        recentTaskToFreeformAnimationRunner.matrix.postScale(scale, scale, (float) this.pivotX, (float) this.pivotY);
        try (SurfaceControl.Transaction t = new SurfaceControl.Transaction()) {
            t.setAlpha(this.target.leash, alphaPosition);
            t.setMatrix(this.target.leash, this.runner.matrix, this.runner.values);
            t.setVisibility(this.target.leash, true);
            t.apply();
        } catch (Exception e) {
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFromRecentTaskToFreeFormTask freeform window onAnimationUpdate errot : " + e);
        }
    }
}
