/*
 * Completes a super-card-to-freeform animation when its animator ends. It tells the window system
 * the remote animation is done, then releases the leash of every target passed in, not only the
 * animated first one.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.RemoteException;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.RemoteAnimationTarget;

class SuperCardToFreeformEndListener extends AnimatorListenerAdapter {
    final IRemoteAnimationFinishedCallback callback;
    final RemoteAnimationTarget[] targets;
    final SuperCardToFreeformAnimationRunner runner;

    SuperCardToFreeformEndListener(SuperCardToFreeformAnimationRunner superCardToFreeformAnimationRunner, IRemoteAnimationFinishedCallback iRemoteAnimationFinishedCallback, RemoteAnimationTarget[] remoteAnimationTargetArr) {
        this.runner = superCardToFreeformAnimationRunner;
        this.callback = iRemoteAnimationFinishedCallback;
        this.targets = remoteAnimationTargetArr;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            // A RemoteException is only printed here, so the leash loop below still runs.
            this.callback.onAnimationFinished();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFormSuperCardToFreeFormStack freeform window onAnimationFinished");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        RemoteAnimationTarget[] remoteAnimationTargetArr = this.targets;
        // The leashes are released after the finish report, whether that binder call succeeded or
        // not, so each target's surface reference is dropped once the animation ends.
        for (RemoteAnimationTarget app : remoteAnimationTargetArr) {
            app.leash.release();
            LogUtils.logInfo("com.vivo.smartmultiwindow_InputHook", "startActivityFormSuperCardToFreeFormStack app.leash release");
        }
    }
}
