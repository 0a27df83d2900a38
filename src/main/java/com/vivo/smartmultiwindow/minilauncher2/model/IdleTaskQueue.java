/*
 * Runs posted Runnables one at a time, in posting order, on the thread whose Looper was current
 * when the queue was built, so it must be constructed on a thread with a Looper. post appends
 * under a lock and starts scheduling only when the list was empty. Each run, whether from a
 * handler message or an idle callback, removes the head, runs it and then schedules the next.
 */
package com.vivo.smartmultiwindow.minilauncher2.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.LinkedList;

public class IdleTaskQueue {
    private LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
    private MessageQueue messageQueue;
    private QueueHandler handler;

    public IdleTaskQueue() {
        messageQueue = Looper.myQueue();
        handler = new QueueHandler();
    }

    /** Schedules the first pending task, on idle or through a message. */
    void runNext() {
        // Callers hold the pendingTasks lock. The head is left in place here and is removed by the
        // handler when it runs.
        if (pendingTasks.size() > 0) {
            Runnable runnable = pendingTasks.getFirst();
            // IdleRunnable heads wait until the looper is idle; any other task runs as soon as its
            // message is handled.
            if (runnable instanceof IdleRunnable) {
                messageQueue.addIdleHandler(handler);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /** Post a new task. if there are no pendingTasks, start running the task. */
    public void post(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.add(runnable);
            // A size of 1 means the list was empty and no run is scheduled yet; otherwise the
            // chain in handleMessage reaches this task after the earlier ones.
            if (pendingTasks.size() == 1) {
                runNext();
            }
        }
    }

    /**
     * A marker type that runNext checks to choose idle-time scheduling; run delegates to task.
     */
    private class IdleRunnable implements Runnable {
        Runnable task;

        @Override
        public void run() {
            task.run();
        }
    }

    private class QueueHandler extends Handler implements MessageQueue.IdleHandler {
        @Override
        public boolean queueIdle() {
            handleMessage(null);
            // Returning false removes this idle handler after one call, and runNext adds it again
            // when the next head needs idle time.
            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            Runnable runnable;
            synchronized (pendingTasks){
                if (pendingTasks.size() == 0) {
                    return;
                }
                runnable = pendingTasks.removeFirst();
            }
            // Runs outside the lock so that post calls from other threads are not blocked while
            // the task executes.
            runnable.run();
            synchronized (pendingTasks){
                runNext();
            }
        }
    }
}
