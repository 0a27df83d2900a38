/*
 * Runs tasks on one shared background HandlerThread, which starts under the class lock on the
 * first getInstance call. Each getInstance returns a new executor with its own Handler, but they
 * all feed the same looper, so tasks run one at a time.
 */
package com.vivo.smartmultiwindow.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

public class BackgroundExecutor implements Executor {
    private static HandlerThread thread;
    private Handler handler;
    
    private BackgroundExecutor() {
        this.handler = new Handler(thread.getLooper());
    }
    
    public static BackgroundExecutor getInstance() {
        synchronized (BackgroundExecutor.class) {
            if (thread == null) {
                thread = new HandlerThread("MultiWindow-Background");
                thread.start();
            }
        }
        return new BackgroundExecutor();
    }
    
    public Looper getLooper() {
        return thread.getLooper();
    }
    
    @Override
    public void execute(Runnable r) {
        // On the background thread a task runs at once, ahead of anything still queued; from other
        // threads it is posted and runs in submission order.
        if (this.handler.getLooper().isCurrentThread()) {
            r.run();
        } else {
            this.handler.post(r);
        }
    }
}
