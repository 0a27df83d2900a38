/*
 * Runs posted Runnables one at a time, in posting order, on a single background HandlerThread that
 * starts when the class loads. Every instance delegates to the same static Handler, so getInstance
 * only hands out an access object, and posting, delayed posting and removal all act on one shared
 * queue.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class TaskLoader {
    // 单例实例
    private static TaskLoader sInstance;
    // 后台工作线程及其handler实例
    private static final HandlerThread sWorkerThread = new HandlerThread("launcher-task-loader");
    private static final Handler sHandler;

    static {
        // 设置为最高优先级
        sWorkerThread.setPriority(Thread.MAX_PRIORITY);
        // 启动线程
        sWorkerThread.start();
        // HandlerThread.getLooper waits until the thread has prepared its looper, so the Handler
        // is never built without one.
        sHandler = new Handler(sWorkerThread.getLooper());
    }

    /**
     * 禁止实例化
     */
    private TaskLoader() {
    }
    
    /**
     * 获取单例
     */
    public static TaskLoader getInstance() {
        if (sInstance == null)
            sInstance = new TaskLoader();
        return sInstance;
    }

    /**
     * 将runnable加入到消息队列
     * 
     * @param runnable
     *            任务的runnable实例
     * @return 结果，表示是否加入到队列
     */
    public boolean post(Runnable runnable) {
        return sHandler.post(runnable);
    }

    /**
     * 将runnable加入到消息队列
     * 
     * @param runnable
     *            任务的runnable实例
     * @param milliSeconds
     *            延迟执行的毫秒数
     * @return 结果，表示是否加入到队列
     */
    public boolean postDelayed(Runnable runnable, long milliSeconds) {
        return sHandler.postDelayed(runnable, milliSeconds);
    }

    /**
     * 获取loop
     */
    public Looper getLooper() {
        return sWorkerThread.getLooper();
    }

    /**
     * 删除队列中当前的runnable
     */
    public void removeTask(Runnable runnable) {
        // Removes pending posts of this runnable only; a run already in progress goes on.
        sHandler.removeCallbacks(runnable);
    }
}
