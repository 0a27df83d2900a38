/*
 * Runs a callback once a deadline in wall-clock milliseconds has passed, reusing a single Handler
 * post. schedule sets the deadline and posts itself if nothing is pending. run re-posts until the
 * deadline is reached, then clears the scheduled state and calls the callback. cancel clears the
 * deadline, so a pending run does nothing.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.os.Handler;

public class DelayedTask implements Runnable {
    private DelayedTaskCallback callback;
    /**
     * True while a post of this runnable is queued; it keeps schedule from queuing a second copy.
     */
    private boolean posted;

    private boolean scheduled = false;
    private long triggerTime;
    /**
     * The Handler binds to the Looper of the thread that constructs the task, and run executes on
     * that thread.
     */
    private Handler handler = new Handler();


    public void cancel() {
        // A triggerTime of 0 means nothing is scheduled. The queued post is not removed; run sees
        // the 0 and returns without calling back.
        this.triggerTime = 0;
        this.scheduled = false;
    }

    public void schedule(long duration) {
        long initialTime = System.currentTimeMillis();
        this.scheduled = true;
        this.triggerTime = initialTime + duration;
        // If a post is already pending, only triggerTime moves. For example, schedule(500) at t=0
        // posts for 500 ms; schedule(800) at t=300 sets the deadline to 1100; run at 500 re-posts
        // for 600 ms and fires at 1100.
        if (!this.posted) {
            this.handler.postDelayed(this, this.triggerTime - initialTime);
            this.posted = true;
        }
    }

    public void setCallback(DelayedTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.posted = false;
        if (this.triggerTime != 0) {
            long curTime = System.currentTimeMillis();
            // If the deadline is still ahead because schedule moved it, the task re-posts for the
            // remaining time instead of firing early.
            if (this.triggerTime > curTime) {
                this.handler.postDelayed(this, Math.max(0, this.triggerTime - curTime));
                this.posted = true;
                return;
            }
            this.scheduled = false;
            if (this.callback != null) {
                this.callback.onTaskFired(this);
            }
        }
    }

    public interface DelayedTaskCallback {
        void onTaskFired(DelayedTask delayedTask);
    }
}
