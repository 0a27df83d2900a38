/*
 * Cleans up after the freeform icon remote animation and reacts to its start. When the animator
 * ends it reports completion to the remote callback, releases every target leash plus the
 * background and icon leashes, and, if AppConfig is restricted or the ROM version is 13 or higher,
 * shows the drag-resize guide for the current freeform task rect. When the animator starts it
 * calls onStarterTimeout on the runner's icon manager.
 */
package com.vivo.smartmultiwindow.freeform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.RemoteException;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.RemoteAnimationTarget;
import android.view.SurfaceControl;

import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;

class FreeFormIconAnimatorListener extends AnimatorListenerAdapter {

    final IRemoteAnimationFinishedCallback callback;
    final RemoteAnimationTarget[] targets;
    final SurfaceControl backgroundLeash;
    final FreeFormIconRunner runner;
    final SurfaceControl iconLeash;

    FreeFormIconAnimatorListener(FreeFormIconRunner runner, IRemoteAnimationFinishedCallback callback,
                          RemoteAnimationTarget[] targets, SurfaceControl backgroundLeash, SurfaceControl iconLeash) {
        this .runner = runner;
        this.callback = callback;
        this.targets = targets;
        this.backgroundLeash = backgroundLeash;
        this.iconLeash = iconLeash;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        LogUtils.logDebug("FreeFormIconManager", "animator onAnimationEnd is called.");
        // The finish callback is reported before any leash is released; a RemoteException is only
        // printed, so the releases below still run.
        try {
            callback.onAnimationFinished();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Every target leash is released, not only the first one that FreeFormIconRunner animates.
        for (RemoteAnimationTarget target : targets) {
            target.leash.release();
        }
        backgroundLeash.release();
        iconLeash.release();
        if (AppConfig.isRestricted() || FreeFormIconManager.romVersion >= 13.0f) {
            FreeFormResizeManager.getInstance(FreeFormIconManager.appContext).showDragResizeGuide(
                    FreeFormResizeManager.getInstance(FreeFormIconManager.appContext).getFreeformTaskRect(), false);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        LogUtils.logDebug("FreeFormIconManager", "onAnimationStart is called.");
        // Runs once the animator has started, after startAnimation has been posted to the main
        // handler.
        runner.iconManager.onStarterTimeout();
    }
}
