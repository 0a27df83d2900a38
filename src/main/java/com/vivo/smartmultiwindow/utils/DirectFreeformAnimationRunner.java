/*
 * Plays a 400 ms entrance for a window sent straight into freeform: the first target's surface
 * fades in, slides down 80 px and grows from 80% to full size. onAnimationStart posts to the
 * controller's handler, and there startAnimation builds a ValueAnimator. The animator uses
 * DirectFreeformUpdateListener to change the surface on each frame and DirectFreeformEndListener
 * to report completion and release leashes. The matrix and values fields are scratch state that
 * the update listener overwrites on every frame.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.IRemoteAnimationRunner;
import android.view.RemoteAnimationTarget;
import android.view.animation.PathInterpolator;

class DirectFreeformAnimationRunner extends IRemoteAnimationRunner.Stub {
    final Rect bounds;
    /**
     * Rebuilt by setTranslate on every frame, so it carries nothing from one frame to the next.
     */
    Matrix matrix = new Matrix();
    final FreeFormController outer;
    float[] values = new float[9];

    DirectFreeformAnimationRunner(FreeFormController controller, Rect bounds2) {
        this.outer = controller;
        this.bounds = bounds2;
    }

    private void startAnimation(RemoteAnimationTarget[] targets, Rect bounds2, IRemoteAnimationFinishedCallback finishedCallback) {
        // Only the first target is animated, so an empty array throws here on the handler thread;
        // the end listener still receives the whole array.
        RemoteAnimationTarget app = targets[0];
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnimator.setDuration(400L);
        // The update listener reads the eased fraction, so this curve shapes alpha, slide and
        // scale together.
        fadeAnimator.setInterpolator(new PathInterpolator(0.28f, 0.4f, 0.2f, 1.0f));
        fadeAnimator.addUpdateListener(new DirectFreeformUpdateListener(this, bounds2, app));
        fadeAnimator.addListener(new DirectFreeformEndListener(this, finishedCallback, targets));
        fadeAnimator.start();
    }

    @Override
    public void onAnimationStart(int transit, RemoteAnimationTarget[] targets, RemoteAnimationTarget[] iRemoteAnimationTargetArr, RemoteAnimationTarget[] iRemoteAnimationTargetArr2, IRemoteAnimationFinishedCallback finishedCallback) {
        // The binder call does not arrive on the handler's thread, and ValueAnimator needs a
        // Looper thread, so the animator is created and started there.
        this.outer.mHandler.post(() -> startAnimation(targets, this.bounds, finishedCallback));
    }

    @Override
    public void onAnimationCancelled() {
        LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityToDirectFreeformStackByPi freeform window onAnimationCancelled()");
    }
}
