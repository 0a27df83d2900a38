/*
 * Binds to an app statistics service and fetches lists of predicted package names from it, then
 * hands each new list to registered PredictListObserver instances. A lazily created singleton
 * starts its own "appstatmgr" HandlerThread and schedules the first bind 1 s after construction.
 * The connection callbacks set or clear the manager stub and the bound flag. The update methods
 * run their fetches on that thread and do nothing while the manager is still null. The latest list
 * is held in a static field; it is written, and observers are called, under the
 * AppStatMgrHelper.class lock.
 */
package com.vivo.smartmultiwindow.predict;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.vivo.appstatistic.IAppStatisticManager;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppStatMgrHelper {
    private static final String TAG = "AppStatMgrHelper";
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * helper.
     */
    private static volatile AppStatMgrHelper instance;
    /**
     * Replaced, not modified, by each fetch; stays null until the first fetch succeeds, and
     * notifyObservers passes whatever it currently holds.
     */
    private static List<String> predictList;
    /**
     * Counts rebinds scheduled after disconnects over the whole life of the process, not per
     * connection; once it reaches 5, no more rebinds are scheduled.
     */
    private static int rebindCount = 0;
    /**
     * Becomes true only when the service connects with a non-null binder; the update methods check
     * it to decide whether to start a bind first.
     */
    private boolean bound = false;
    /**
     * Android delivers these callbacks on the main thread, while the fetches that read manager run
     * on the worker thread.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtils.logInfo(AppStatMgrHelper.TAG, "onServiceConnected");
            // A null binder leaves manager null and bound false, so later fetches log a warning
            // and return.
            if (iBinder != null) {
                AppStatMgrHelper.this.manager = IAppStatisticManager.Stub.asInterface(iBinder);
                AppStatMgrHelper.this.bound = true;
                LogUtils.logInfo(AppStatMgrHelper.TAG, "bind appstatistic manager success");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.logInfo(AppStatMgrHelper.TAG, "onServiceDisconnected rebind after 3s");
            AppStatMgrHelper.this.manager = null;
            AppStatMgrHelper.this.bound = false;
            // Example: on the sixth disconnect rebindCount is already 5, so the state is cleared
            // but no rebind is posted.
            if (AppStatMgrHelper.rebindCount < 5) {
                AppStatMgrHelper.rebindCount++;
                AppStatMgrHelper.this.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.logWarn(AppStatMgrHelper.TAG, "rebind appstatistic service");
                        AppStatMgrHelper.this.bindManager();
                    }
                }, 3000);
            }
        }
    };
    /**
     * Read once at construction, so the launcher's application context must already exist the
     * first time getInstance is called.
     */
    private Context context = SmartMultiWindowLauncher.getAppContext();
    private Handler handler;
    private IAppStatisticManager manager = null;
    /**
     * A plain list with no locking of its own; addObserver appends to it and notifyObservers walks
     * it by index.
     */
    private List<PredictListObserver> observers = new ArrayList();
    private HandlerThread thread = new HandlerThread("appstatmgr");

    /**
     * The thread has to be started before getLooper is called, and the handler has to exist before
     * bindManagerDelayed posts to it.
     */
    private AppStatMgrHelper() {
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        bindManagerDelayed(1000);
    }

    public static AppStatMgrHelper getInstance() {
        if (instance == null) {
            synchronized (AppStatMgrHelper.class) {
                if (instance == null) {
                    instance = new AppStatMgrHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the same bind intent as bindManager, but on the worker thread after delayMs; the
     * outcome arrives later through the connection callbacks.
     */
    public void bindManagerDelayed(int delayMs) {
        LogUtils.logInfo(TAG, "bindAppStatisticManagerDelayed-" + delayMs + "ms");
        this.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.vivo.appstatistic.AppStatisticService");
                    intent.setPackage("com.vivo.abe");
                    AppStatMgrHelper.this.context.bindService(intent, AppStatMgrHelper.this.connection, AppStatMgrHelper.this.context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    LogUtils.logError(AppStatMgrHelper.TAG, "Exception e  = " + e);
                }
            }
        }, delayMs);
    }

    /**
     * If not bound, starts a bind right away on the caller's thread, then fetches after delayMs.
     * The fetch works only if the connection has arrived by the time the runnable runs.
     */
    public void updatePredictListDelayed(final int count, int delayMs) {
        LogUtils.logDebug(TAG, "updateLaunchablePredictListDelayed-" + delayMs + "ms");
        if (!this.bound) {
            LogUtils.logWarn(TAG, "must bind service before using");
            bindManager();
        }
        this.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    LogUtils.logInfo(AppStatMgrHelper.TAG, "updateLaunchablePredictListDelayed-run");
                    // manager is read when the runnable runs, not when it was posted, so a
                    // connection made during the delay still counts.
                    if (AppStatMgrHelper.this.manager == null) {
                        LogUtils.logWarn(AppStatMgrHelper.TAG, "bind app statistic manager failed");
                        return;
                    }
                    synchronized (AppStatMgrHelper.class) {
                        AppStatMgrHelper.predictList = AppStatMgrHelper.this.manager.getLaunchablePredictList(count);
                        // Falls back to getPredictList(count) when no launchable predictions come
                        // back; if the manager returns null, size() throws, the exception is
                        // logged and observers are not notified.
                        if (AppStatMgrHelper.predictList.size() < 1) {
                            LogUtils.logInfo(AppStatMgrHelper.TAG, "there is no launchable predict, use getPredictList");
                            AppStatMgrHelper.predictList = AppStatMgrHelper.this.manager.getPredictList(count);
                        }
                        // Observers are called while the class lock is still held; notifyObservers
                        // takes the same lock again, which Java allows because the lock is
                        // reentrant.
                        AppStatMgrHelper.this.notifyObservers();
                        LogUtils.logInfo(AppStatMgrHelper.TAG, "Predict apps:" + AppStatMgrHelper.predictList.size());
                        Iterator it = AppStatMgrHelper.predictList.iterator();
                        while (it.hasNext()) {
                            LogUtils.logDebug(AppStatMgrHelper.TAG, "Predict app:" + ((String) it.next()));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logError(AppStatMgrHelper.TAG, "Exception e  = " + e);
                }
            }
        }, delayMs);
    }

    /**
     * Performs no duplicate check, so an observer added twice is notified twice for each list.
     */
    public void addObserver(PredictListObserver predictListObserver) {
        LogUtils.logDebug(TAG, "addObserver");
        this.observers.add(predictListObserver);
    }

    /**
     * HandlerThread.quit drops pending posted work and later posts never run. The singleton field
     * is not cleared, so getInstance keeps returning this helper.
     */
    public void releaseRes() {
        LogUtils.logDebug(TAG, "releaseRes");
        this.thread.quit();
        unbindManager();
    }

    /**
     * Works like updatePredictListDelayed but posts with no delay and has no getPredictList
     * fallback, so an empty launchable list reaches observers unchanged.
     */
    public void updatePredictList(final int count) {
        LogUtils.logDebug(TAG, "updateLaunchablePredictList");
        if (!this.bound) {
            LogUtils.logWarn(TAG, "must bind service before using");
            bindManager();
        }
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    LogUtils.logInfo(AppStatMgrHelper.TAG, "updateLaunchablePredictList-run");
                    if (AppStatMgrHelper.this.manager == null) {
                        LogUtils.logWarn(AppStatMgrHelper.TAG, "bind app statistic manager failed");
                        return;
                    }
                    synchronized (AppStatMgrHelper.class) {
                        AppStatMgrHelper.predictList = AppStatMgrHelper.this.manager.getLaunchablePredictList(count);
                        AppStatMgrHelper.this.notifyObservers();
                        LogUtils.logInfo(AppStatMgrHelper.TAG, "Predict apps:" + AppStatMgrHelper.predictList.size());
                        Iterator it = AppStatMgrHelper.predictList.iterator();
                        while (it.hasNext()) {
                            LogUtils.logInfo(AppStatMgrHelper.TAG, "Predict app:" + ((String) it.next()));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logError(AppStatMgrHelper.TAG, "Exception e  = " + e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread; success is reported only through onServiceConnected, not by a
     * return value.
     */
    public void bindManager() {
        LogUtils.logInfo(TAG, "bindAppStatisticManager");
        try {
            Intent intent = new Intent();
            intent.setAction("com.vivo.appstatistic.AppStatisticService");
            intent.setPackage("com.vivo.abe");
            // BIND_AUTO_CREATE asks the system to create the service if it is not running; any
            // exception is logged and bound stays false.
            this.context.bindService(intent, this.connection, this.context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
    }

    public void unbindManager() {
        LogUtils.logInfo(TAG, "unbindAppStatisticManager");
        try {
            // unbindService throws when this connection is not bound; the catch turns that into a
            // log line.
            this.context.unbindService(this.connection);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
    }

    /**
     * Uses a fixed request size of 200; PredictAppsData.getPredictApps calls this after each read
     * so that the next read sees newer data.
     */
    public void refreshPredictList() {
        updatePredictList(200);
    }

    /**
     * Runs on the calling thread, skips null entries, and holds the class lock during each
     * callback so predictList cannot be replaced while an observer reads it.
     */
    public void notifyObservers() {
        LogUtils.logDebug(TAG, "notifyObserverPredictList");
        for (int i = 0; i < this.observers.size(); i++) {
            PredictListObserver predictListObserver = this.observers.get(i);
            if (predictListObserver != null) {
                synchronized (AppStatMgrHelper.class) {
                    predictListObserver.onPredictListChanged(predictList);
                }
            }
        }
    }
}
