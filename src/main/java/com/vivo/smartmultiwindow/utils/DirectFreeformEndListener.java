/*
 * Completes a direct freeform animation when its animator ends. It tells the window system the
 * remote animation is finished, then releases the leash of every target passed in, not only the
 * one that was animated.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.RemoteException;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.RemoteAnimationTarget;

class DirectFreeformEndListener extends AnimatorListenerAdapter {
    final DirectFreeformAnimationRunner runner;
    final IRemoteAnimationFinishedCallback callback;
    final RemoteAnimationTarget[] targets;

    DirectFreeformEndListener(DirectFreeformAnimationRunner runner, IRemoteAnimationFinishedCallback iRemoteAnimationFinishedCallback, RemoteAnimationTarget[] remoteAnimationTargetArr) {
        this.runner = runner;
        this.callback = iRemoteAnimationFinishedCallback;
        this.targets = remoteAnimationTargetArr;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            // A failed binder call is only printed, and the leash loop below still runs.
            this.callback.onAnimationFinished();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityToDirectFreeformStackByPi freeform window onAnimationFinished");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        RemoteAnimationTarget[] remoteAnimationTargetArr = this.targets;
        // Every leash is released after the finish callback, whether or not that call succeeded,
        // so no target keeps its surface reference once the animation is over.
        for (RemoteAnimationTarget app : remoteAnimationTargetArr) {
            app.leash.release();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityToDirectFreeformStackByPi app.leash release");
        }
    }
}
