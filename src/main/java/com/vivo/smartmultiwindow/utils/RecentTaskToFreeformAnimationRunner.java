/*
 * Plays the 250 ms animation that brings a task from the recents view into a freeform window. The
 * first target's surface is placed at its bounds, fades in, and grows from icon width to full size
 * about a given pivot. onAnimationStart posts to the controller's handler, and there
 * startAnimation computes the geometry and attaches RecentTaskToFreeformUpdateListener for frames
 * and RecentTaskToFreeformEndListener for completion. The starting scale is written to the
 * controller's minimizeScale field, which the update listener reads on every frame.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.IRemoteAnimationRunner;
import android.view.RemoteAnimationTarget;
import android.view.animation.PathInterpolator;

import com.vivo.smartmultiwindow.R;

class RecentTaskToFreeformAnimationRunner extends IRemoteAnimationRunner.Stub {
    final Rect bounds;
    /**
     * Top centre of the bounds, set before the animator starts and used by the update listener to
     * position the surface.
     */
    Point center = new Point();
    Matrix matrix = new Matrix();
    final int pivotX;
    final int pivotY;
    float[] values = new float[9];
    final FreeFormController outer;

    RecentTaskToFreeformAnimationRunner(FreeFormController controller, Rect rect, int pivotX2, int pivotY2) {
        this.outer = controller;
        this.bounds = rect;
        this.pivotX = pivotX2;
        this.pivotY = pivotY2;
    }

    private void startAnimation(RemoteAnimationTarget[] targets, Rect bounds2, int pivotX2, int pivotY2, IRemoteAnimationFinishedCallback finishedCallback) {
        // Only the first target is animated, so an empty array throws here; the end listener still
        // gets every target to release.
        RemoteAnimationTarget app = targets[0];
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnimator.setDuration(250L);
        // The timeline is linear; the update listener applies its own curves for scale and alpha.
        fadeAnimator.setInterpolator(Interpolators.LINEAR);
        // Uses integer division. For left 40 and width 501 this gives x = 290; the listener
        // subtracts 250.5, so the surface is placed at 39.5.
        this.center.x = bounds2.left + (bounds2.width() / 2);
        this.center.y = bounds2.top;
        float iconWidth = (float) this.outer.mContext.getResources().getDimensionPixelSize(R.dimen.minimize_icon_width);
        FreeFormController freeFormController = this.outer;
        // Example: a 120 px icon over 480 px wide bounds gives 0.25. The field is shared on the
        // controller, so a runner that starts later overwrites it mid-animation.
        freeFormController.minimizeScale = iconWidth / ((float) bounds2.width());
        PathInterpolator alphaInterpolator = new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f);
        PathInterpolator scaleInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);
        fadeAnimator.addUpdateListener(new RecentTaskToFreeformUpdateListener(this, scaleInterpolator, alphaInterpolator, bounds2, pivotX2, pivotY2, app));
        fadeAnimator.addListener(new RecentTaskToFreeformEndListener(this, finishedCallback, targets));
        fadeAnimator.start();
    }

    @Override
    public void onAnimationStart(int transit, RemoteAnimationTarget[] targets, RemoteAnimationTarget[] iRemoteAnimationTargetArr, RemoteAnimationTarget[] iRemoteAnimationTargetArr2, IRemoteAnimationFinishedCallback finishedCallback) {
        // The binder callback does not arrive on the handler's thread, and ValueAnimator needs a
        // Looper thread, so the animator is built and started there.
        this.outer.mHandler.post(() -> startAnimation(targets, this.bounds, this.pivotX, this.pivotY, finishedCallback));
    }

    @Override
    public void onAnimationCancelled() {
        LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFromRecentTaskToFreeFormTask freeform window onAnimationCancelled()");
    }
}
