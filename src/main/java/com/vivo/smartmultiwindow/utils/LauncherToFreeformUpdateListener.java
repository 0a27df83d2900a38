/*
 * Applies each frame of the launcher-to-freeform animation. It turns the animator's linear
 * fraction into separate scale and alpha values through two path curves. It then places the
 * surface at the runner's centre, scales it about the caller's pivot, and applies alpha, matrix
 * and visibility to the target leash in one transaction.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.MathUtils;
import android.view.RemoteAnimationTarget;
import android.view.SurfaceControl;
import android.view.animation.PathInterpolator;

class LauncherToFreeformUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final PathInterpolator alphaInterpolator;
    final Rect bounds;
    final int pivotX;
    final int pivotY;
    final PathInterpolator scaleInterpolator;
    final RemoteAnimationTarget target;
    final LauncherToFreeformAnimationRunner runner;

    LauncherToFreeformUpdateListener(LauncherToFreeformAnimationRunner runner, PathInterpolator scaleInterpolator, PathInterpolator alphaInterpolator, Rect bounds, int pivotX, int pivotY, RemoteAnimationTarget target) {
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
        // The two curves give scale and alpha different timing, although both read the same linear
        // fraction.
        float scalePosition = this.scaleInterpolator.getInterpolation(progress);
        float alphaPosition = this.alphaInterpolator.getInterpolation(progress);
        // Grows from the controller's minimizeScale to 1. With a start of 0.2 and a scale position
        // of 0.5, the result is 0.6. Because the value is read on every frame, a change made
        // elsewhere to minimizeScale takes effect immediately.
        float scale = MathUtils.lerp(this.runner.outer.minimizeScale, 1.0f, scalePosition);
        // setTranslate replaces the whole matrix, so the previous frame's scale does not build up.
        this.runner.matrix.setTranslate(this.runner.center.x - (((float) this.bounds.width()) / 2.0f), (float) this.runner.center.y);
        LauncherToFreeformAnimationRunner launcherToFreeformAnimationRunner = this.runner;
        // The scale is applied after the translate and pivots on the caller-supplied point, so
        // that point stays fixed on screen while the window grows.
        launcherToFreeformAnimationRunner.matrix.postScale(scale, scale, (float) this.pivotX, (float) this.pivotY);
        try (SurfaceControl.Transaction t = new SurfaceControl.Transaction()) {
            t.setAlpha(this.target.leash, alphaPosition);
            t.setMatrix(this.target.leash, this.runner.matrix, this.runner.values);
            t.setVisibility(this.target.leash, true);
            t.apply();
        } catch (Exception e) {
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFromLauncherToFreeFormTask freeform window onAnimationUpdate errot : " + e);
        }
    }
}
