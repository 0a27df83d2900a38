/*
 * Applies each frame of the direct freeform entrance. It turns the animator's eased fraction into
 * alpha, a vertical offset and a scale, then pushes all three to the target leash in one
 * SurfaceControl transaction. It uses the matrix and value buffer owned by the runner.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.MathUtils;
import android.view.RemoteAnimationTarget;
import android.view.SurfaceControl;

class DirectFreeformUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final DirectFreeformAnimationRunner runner;
    final RemoteAnimationTarget target;
    final Rect bounds;

    DirectFreeformUpdateListener(DirectFreeformAnimationRunner runner, Rect rect, RemoteAnimationTarget remoteAnimationTarget) {
        this.runner = runner;
        this.bounds = rect;
        this.target = remoteAnimationTarget;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The fraction already has the runner's path curve applied, and it is used directly as
        // alpha.
        float progress = animation.getAnimatedFraction();
        float scale = MathUtils.lerp(0.8f, 1.0f, progress);
        // Example with bounds.top 200 at progress 0.5: y = 200 - 40 = 160. At 0 the window starts
        // 80 px higher, and at 1 it sits exactly on bounds.top.
        this.runner.matrix.setTranslate((float) this.bounds.left, ((float) this.bounds.top) - ((80.0f * (1.0f - progress)) / 1.0f));
        Matrix matrix = this.runner.matrix;
        Rect rect = this.bounds;
        // The scale is applied after the translate and pivots on the bounds' top centre, so at
        // progress 0.5 the window is drawn at 0.9 size, growing out from that point.
        matrix.postScale(scale, scale, (float) rect.centerX(), (float) rect.top);
        try (SurfaceControl.Transaction t = new SurfaceControl.Transaction()) {
            t.setAlpha(this.target.leash, progress);
            t.setMatrix(this.target.leash, this.runner.matrix, this.runner.values);
            t.setVisibility(this.target.leash, true);
            t.apply();
        } catch (Exception e) {
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityToDirectFreeformStackByPi freeform window onAnimationUpdate errot : " + e);
        }
    }
}
