/*
 * Completes a launcher-to-freeform animation when its animator ends. It tells the window system
 * the remote animation is finished, then releases the leash of every target it holds, not only the
 * one that was animated.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.RemoteException;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.RemoteAnimationTarget;

class LauncherToFreeformEndListener extends AnimatorListenerAdapter {
    final IRemoteAnimationFinishedCallback callback;
    final RemoteAnimationTarget[] targets;
    final LauncherToFreeformAnimationRunner runner;

    LauncherToFreeformEndListener(LauncherToFreeformAnimationRunner launcherToFreeformAnimationRunner, IRemoteAnimationFinishedCallback iRemoteAnimationFinishedCallback, RemoteAnimationTarget[] remoteAnimationTargetArr) {
        this.runner = launcherToFreeformAnimationRunner;
        this.callback = iRemoteAnimationFinishedCallback;
        this.targets = remoteAnimationTargetArr;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            // If this binder call fails, the exception is only printed and execution still reaches
            // the leash loop below.
            this.callback.onAnimationFinished();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFromLauncherToFreeFormTask freeform window onAnimationFinished");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        RemoteAnimationTarget[] remoteAnimationTargetArr = this.targets;
        // The leashes are released after the finish report, regardless of whether that report
        // succeeded, so each target's surface reference is dropped once the animation ends.
        for (RemoteAnimationTarget app : remoteAnimationTargetArr) {
            app.leash.release();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFromLauncherToFreeFormTask app.leash release");
        }
    }
}
