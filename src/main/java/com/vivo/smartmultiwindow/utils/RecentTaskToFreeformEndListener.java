/*
 * Completes a recents-to-freeform animation when its animator ends. It reports to the window
 * system that the remote animation is finished, then releases the leash of every target it was
 * given, not only the first one that was animated.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.RemoteException;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.RemoteAnimationTarget;

class RecentTaskToFreeformEndListener extends AnimatorListenerAdapter {
    final IRemoteAnimationFinishedCallback callback;
    final RemoteAnimationTarget[] targets;
    final RecentTaskToFreeformAnimationRunner runner;

    RecentTaskToFreeformEndListener(RecentTaskToFreeformAnimationRunner recentTaskToFreeformAnimationRunner, IRemoteAnimationFinishedCallback iRemoteAnimationFinishedCallback, RemoteAnimationTarget[] remoteAnimationTargetArr) {
        this.runner = recentTaskToFreeformAnimationRunner;
        this.callback = iRemoteAnimationFinishedCallback;
        this.targets = remoteAnimationTargetArr;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            // A RemoteException here is only printed, so execution continues into the leash loop.
            this.callback.onAnimationFinished();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFromRecentTaskToFreeFormTask freeform window onAnimationFinished");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        RemoteAnimationTarget[] remoteAnimationTargetArr = this.targets;
        // Releasing happens after the finish report and whether or not that report succeeded, so
        // no target keeps its surface reference once the animation is over.
        for (RemoteAnimationTarget app : remoteAnimationTargetArr) {
            app.leash.release();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFromLauncherToFreeFormTask app.leash release");
        }
    }
}
