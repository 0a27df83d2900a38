/*
 * Plays a short 50 ms fade that shows a window launched from a super card in freeform. The first
 * target's surface is placed at the top centre of its bounds and its alpha follows a path curve,
 * with no scaling on any frame. onAnimationStart posts to the controller's handler, where
 * startAnimation sets up the shared geometry and attaches SuperCardToFreeformUpdateListener and
 * SuperCardToFreeformEndListener. Like the other freeform runners, it also writes the
 * icon-to-bounds width ratio into the controller's minimizeScale field.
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

class SuperCardToFreeformAnimationRunner extends IRemoteAnimationRunner.Stub {
    final Rect bounds;
    /**
     * Top centre of the bounds, written before the animator starts; the update listener positions
     * the surface from it.
     */
    Point center = new Point();
    Matrix matrix = new Matrix();
    float[] values = new float[9];
    final FreeFormController outer;

    SuperCardToFreeformAnimationRunner(FreeFormController controller, Rect bounds2) {
        this.outer = controller;
        this.bounds = bounds2;
    }

    private void startAnimation(RemoteAnimationTarget[] targets, Rect bounds2, IRemoteAnimationFinishedCallback finishedCallback) {
        // Only the first target is animated, so an empty array throws here; every target is still
        // released at the end.
        RemoteAnimationTarget app = targets[0];
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0.5f, 1.0f);
        fadeAnimator.setDuration(50L);
        fadeAnimator.setInterpolator(Interpolators.LINEAR);
        // Uses integer division. For left 100 and width 301, x is 250, and the listener later
        // subtracts 150.5, giving 99.5.
        this.center.x = bounds2.left + (bounds2.width() / 2);
        this.center.y = bounds2.top;
        float iconWidth = (float) this.outer.mContext.getResources().getDimensionPixelSize(R.dimen.minimize_icon_width);
        FreeFormController freeFormController = this.outer;
        // Example: a 120 px icon and 400 px wide bounds store 0.3 on the controller, replacing any
        // value another runner left there.
        freeFormController.minimizeScale = iconWidth / ((float) bounds2.width());
        fadeAnimator.addUpdateListener(new SuperCardToFreeformUpdateListener(this, new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f), bounds2, app));
        fadeAnimator.addListener(new SuperCardToFreeformEndListener(this, finishedCallback, targets));
        fadeAnimator.start();
    }

    @Override
    public void onAnimationStart(int transit, RemoteAnimationTarget[] targets, RemoteAnimationTarget[] iRemoteAnimationTargetArr, RemoteAnimationTarget[] iRemoteAnimationTargetArr2, IRemoteAnimationFinishedCallback finishedCallback) {
        // ValueAnimator needs a Looper thread, and the binder call does not arrive on the
        // handler's thread, so startAnimation is posted there.
        this.outer.mHandler.post(() -> startAnimation(targets, this.bounds, finishedCallback));
    }

    @Override
    public void onAnimationCancelled() {
        LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFormSuperCardToFreeFormStack freeform window onAnimationCancelled()");
    }
}
