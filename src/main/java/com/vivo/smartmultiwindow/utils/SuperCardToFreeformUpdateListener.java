/*
 * Applies each frame of the super-card-to-freeform fade. It sets the target leash's alpha from a
 * path curve over the animator's fraction and places the surface with a translate-only matrix at
 * the runner's centre. It then makes the leash visible and applies everything in one
 * SurfaceControl transaction.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.RemoteAnimationTarget;
import android.view.SurfaceControl;
import android.view.animation.PathInterpolator;

class SuperCardToFreeformUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final Rect bounds;
    final PathInterpolator interpolator;
    final RemoteAnimationTarget target;
    final SuperCardToFreeformAnimationRunner runner;

    SuperCardToFreeformUpdateListener(SuperCardToFreeformAnimationRunner superCardToFreeformAnimationRunner, PathInterpolator pathInterpolator, Rect rect, RemoteAnimationTarget remoteAnimationTarget) {
        this.runner = superCardToFreeformAnimationRunner;
        this.interpolator = pathInterpolator;
        this.bounds = rect;
        this.target = remoteAnimationTarget;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float progress = animation.getAnimatedFraction();
        // Despite the variable name, this value is used only as alpha; no scale is applied at any
        // point.
        float scalePosition = this.interpolator.getInterpolation(progress);
        // The translate depends only on fixed bounds, so it is the same on every frame;
        // setTranslate replaces the whole matrix each time.
        this.runner.matrix.setTranslate(this.runner.center.x - (((float) this.bounds.width()) / 2.0f), (float) this.runner.center.y);
        try (SurfaceControl.Transaction t = new SurfaceControl.Transaction()) {
            t.setAlpha(this.target.leash, scalePosition);
            t.setMatrix(this.target.leash, this.runner.matrix, this.runner.values);
            t.setVisibility(this.target.leash, true);
            t.apply();
        } catch (Exception e) {
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFormSuperCardToFreeFormStack freeform window onAnimationUpdate errot : " + e);
        }
    }
}
