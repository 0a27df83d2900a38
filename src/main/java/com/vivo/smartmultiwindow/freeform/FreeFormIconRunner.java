/*
 * Runs a 350 ms remote animation that moves three surfaces from startPoint toward endPoint while
 * scaling and fading them: the first app target leash, a background leash and an icon leash. The
 * system calls onAnimationStart through the binder stub. It removes pending what-3 messages from
 * the icon manager's main handler and posts startAnimation there, so the animator and its frames
 * run on that handler's thread. startAnimation builds a linear ValueAnimator whose update listener
 * calls applyFrame on every frame, and attaches a FreeFormIconAnimatorListener that finishes the
 * animation and releases the leashes. The shared matrix and matrixValues scratch objects are
 * reused by every frame.
 */
package com.vivo.smartmultiwindow.freeform;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.IRemoteAnimationRunner;
import android.view.RemoteAnimationTarget;
import android.view.SurfaceControl;
import android.view.animation.PathInterpolator;

import com.vivo.smartmultiwindow.utils.Interpolators;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.MathUtils2;

class FreeFormIconRunner extends IRemoteAnimationRunner.Stub {

    final Point startPoint;
    final Point endPoint;
    final boolean reverseX;
    final boolean reverseY;
    final float startScale;
    final float startScaleX;
    final float startScaleY;
    final float endScaleX;
    final float endScaleY;
    final SurfaceControl.Transaction backgroundTransaction;
    final SurfaceControl backgroundLeash;
    final float maxAlpha;
    final Rect bounds;
    final SurfaceControl iconLeash;
    final FreeFormIconManager iconManager;

    /**
     * Scratch objects reused on every frame to avoid allocation; the matrix is reset before each
     * of the three surfaces is set.
     */
    Matrix matrix = new Matrix();
    float[] matrixValues = new float[9];

    /**
     * Turns the animator fraction into one frame. A PathInterpolator maps 0 to 0 and 1 to 1, so at
     * fraction 0 the position is startPoint, the icon scale is startScaleX/Y and the task scale is
     * 1. At fraction 1 the position is endPoint, the icon scale is 1 and the task scale is
     * endScaleX/Y.
     */
    private void applyFrame(PathInterpolator x, PathInterpolator y, PathInterpolator alpha, Point startPoint, Point endPoint, boolean reverseX,
                      boolean reverseY, float iconStartScale, float startScaleX, float startScaleY, float endScaleX, float endScaleY,
                      SurfaceControl.Transaction animLeashTransaction, RemoteAnimationTarget target,
                      SurfaceControl.Transaction taskAnimLeashTransaction, SurfaceControl taskAnimLeash, float maxAlpha, Rect bounds,
                      SurfaceControl.Transaction iconLeashTransaction, SurfaceControl animIconLeash, ValueAnimator animation) {
        float fraction = animation.getAnimatedFraction();
        float xProgress = x.getInterpolation(fraction);
        float yProgress = y.getInterpolation(fraction);
        float alphaProgress = alpha.getInterpolation(fraction);
        float posX = MathUtils2.lerp(startPoint.x, endPoint.x, xProgress);
        float posY = MathUtils2.lerp(startPoint.y, endPoint.y, xProgress);
        // Pins the position once it reaches or passes the end. With the flag set, the coordinate
        // is expected to rise toward the end; without it, to fall. For example, with start 100,
        // end 40 and reverseX false, a value of 38 becomes 40.
        if (reverseX ? posX >= endPoint.x : posX <= endPoint.x) {
            posX = endPoint.x;
        }
        if (reverseY ? posY >= endPoint.y : posY <= endPoint.y) {
            posY = endPoint.y;
        }
        // Icon scales grow toward 1 while task scales shrink or grow from 1 toward endScale, all
        // on the y curve. For example, startScaleX 0.5 at yProgress 0.5 gives 0.75.
        float iconTargetScale = MathUtils2.lerp(iconStartScale, 1f, yProgress);
        float iconTargetScaleX = MathUtils2.lerp(startScaleX, 1f, yProgress);
        float iconTargetScaleY = MathUtils2.lerp(startScaleY, 1f, yProgress);
        float taskTargetScaleX = MathUtils2.lerp(1f, endScaleX, yProgress);
        float taskTargetScaleY = MathUtils2.lerp(1f, endScaleY, yProgress);
        float iconBgRadius = MathUtils2.lerp(iconManager.bgRadius, 5f, yProgress);

        // preTranslate followed by preScale yields translate times scale, so the surface is scaled
        // about its own origin and then moved to (posX, posY).
        matrix.reset();
        matrix.preTranslate(posX, posY);
        matrix.preScale(iconTargetScaleX, iconTargetScaleY);
        animLeashTransaction.setMatrix(target.leash, matrix, matrixValues);
        // The app fades in as alphaProgress rises, while the background fades from maxAlpha to 0.
        // For example, maxAlpha 0.8 and alphaProgress 0.25 give 0.6.
        animLeashTransaction.setAlpha(target.leash, alphaProgress);
        animLeashTransaction.setVisibility(target.leash, true);

        matrix.reset();
        matrix.preTranslate(posX, posY);
        matrix.preScale(taskTargetScaleX, taskTargetScaleY);
        taskAnimLeashTransaction.setMatrix(taskAnimLeash, matrix, matrixValues);
        taskAnimLeashTransaction.setAlpha(taskAnimLeash, maxAlpha - maxAlpha * alphaProgress);
        taskAnimLeashTransaction.setVisibility(taskAnimLeash, true);
        // The background corner radius shrinks from iconManager.bgRadius to 5 as yProgress goes to
        // 1.
        taskAnimLeashTransaction.setCornerRadius(taskAnimLeash, iconBgRadius);
        matrix.reset();
        float bgOffsetX = 0f;
        if (iconManager.iconPosition == 1) {//icon is on the right
            // Aligns the icon's right edge with the scaled background's right edge. For example,
            // bgWidth 200, taskTargetScaleX 1, bounds width 50 and scale 1 give an offset of 150.
            bgOffsetX = iconManager.bgWidth * taskTargetScaleX - bounds.width() * iconTargetScale;
        }
        // Centres the square icon (bounds width times scale) vertically within the scaled bounds
        // height. For example, height 100, scaleY 1, width 50 and scale 1 give 25.
        float bgOffsetY = (iconTargetScaleY * bounds.height() - bounds.width() * iconTargetScale) / 2f;
        matrix.preTranslate(posX + bgOffsetX, posY + bgOffsetY);
        matrix.preScale(iconTargetScale, iconTargetScale);
        iconLeashTransaction.setMatrix(animIconLeash, matrix, matrixValues);
        // The icon fades twice as fast as the fraction advances, reaching 0 at fraction 0.5;
        // Math.max keeps it at 0 afterwards.
        iconLeashTransaction.setAlpha(animIconLeash, Math.max(0, maxAlpha - fraction * maxAlpha * 2));
        iconLeashTransaction.setVisibility(animIconLeash, true);
        // The three transactions are applied only after all of them are filled, so each frame's
        // updates are committed one right after another.
        animLeashTransaction.apply();
        taskAnimLeashTransaction.apply();
        iconLeashTransaction.apply();
    }

    /**
     * Stores the geometry and surfaces that onAnimationStart later forwards to startAnimation.
     */
    FreeFormIconRunner(FreeFormIconManager iconManager, Point startPoint, Point endPoint, boolean reverseX,
                       boolean reverseY, float startScale, float startScaleX, float startScaleY, float endScaleX,
                       float endScaleY, SurfaceControl.Transaction backgroundTransaction, SurfaceControl backgroundLeash,
                       float maxAlpha, Rect bounds, SurfaceControl iconLeash) {
        this.iconManager = iconManager;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.reverseX = reverseX;
        this.reverseY = reverseY;
        this.startScale = startScale;
        this.startScaleX = startScaleX;
        this.startScaleY = startScaleY;
        this.endScaleX = endScaleX;
        this.endScaleY = endScaleY;
        this.backgroundTransaction = backgroundTransaction;
        this.backgroundLeash = backgroundLeash;
        this.maxAlpha = maxAlpha;
        this.bounds = bounds;
        this.iconLeash = iconLeash;
    }

    private void startAnimation(RemoteAnimationTarget[] targets, Point startPoint, Point endPoint, boolean reverseX,
                                boolean reverseY, float startScale, float startScaleX, float startScaleY, float endScaleX,
                                float endScaleY, SurfaceControl.Transaction backgroundTransaction, SurfaceControl backgroundLeash,
                                float maxAlpha, Rect bounds, SurfaceControl iconLeash, IRemoteAnimationFinishedCallback finishedCallback) {
        // Only the first target is animated, so targets must not be empty; the others are only
        // released by the listener.
        RemoteAnimationTarget animTarget = targets[0];

        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // A linear animator makes the fraction track elapsed time; all easing comes from the path
        // interpolators used in applyFrame.
        animator.setInterpolator(Interpolators.LINEAR);
        animator.setDuration(350L);
        PathInterpolator x =  new PathInterpolator(0.13f, 0.32f, 0.25f, 1f);
        PathInterpolator y =  new PathInterpolator(0.13f, 0.23f, 0.25f, 1f);
        PathInterpolator alpha =  new PathInterpolator(0.28f, 0.4f, 0.2f, 1f);
        PathInterpolator backgroundScale =  new PathInterpolator(0.13f, 0.23f, 0.25f, 1f);

        // The app and icon surfaces get fresh transactions for each animation, while the
        // background uses the transaction passed to the constructor.
        SurfaceControl.Transaction animLeashTransaction = new SurfaceControl.Transaction();
        SurfaceControl.Transaction iconLeashTransaction = new SurfaceControl.Transaction();
        animator.addUpdateListener(animation -> applyFrame(x, y, alpha, startPoint, endPoint,
                reverseX, reverseY, startScale, startScaleX, startScaleY, endScaleX, endScaleY, animLeashTransaction,
                animTarget, backgroundTransaction, backgroundLeash, maxAlpha, bounds, iconLeashTransaction, iconLeash, animation));
        animator.addListener(new FreeFormIconAnimatorListener(this, finishedCallback,
                targets, backgroundLeash, iconLeash));
        animator.start();
    }

    @Override
    public void onAnimationCancelled() {
        LogUtils.logDebug("FreeFormIconManager", "onAnimationCancelled is called.");
    }

    @Override
    public void onAnimationStart(int transit, RemoteAnimationTarget[] targets,
                                 RemoteAnimationTarget[] wallpapers, RemoteAnimationTarget[] nonApps,
                                 IRemoteAnimationFinishedCallback callback) {
        // Clears pending what-3 messages before posting, so the animation starts on the main
        // handler's thread rather than the binder thread.
        iconManager.mainHandler.removeMessages(3);
        iconManager.mainHandler.post(() -> startAnimation(targets, startPoint, endPoint, reverseX,
                reverseY, startScale, startScaleX, startScaleY, endScaleX, endScaleY, backgroundTransaction,
                backgroundLeash, maxAlpha, bounds, iconLeash, callback));

    }
}
