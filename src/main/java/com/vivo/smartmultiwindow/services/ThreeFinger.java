/*
 * Keeps the shared SplitScreenManager input hook registered for as long as this service lives,
 * registering it in onCreate and unregistering it in onDestroy. Binding is not supported, since
 * onBind returns null.
 */
package com.vivo.smartmultiwindow.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SplitScreenManager;

public class ThreeFinger extends Service {

    private SplitScreenManager splitScreenManager;
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo("SmartMultiWindow_ThreeFinger", "onCreate");
        initGlobalVars();
    }

    private void initGlobalVars() {
        LogUtils.logInfo("SmartMultiWindow_ThreeFinger", "initalGlobalVar registerSplitModeChangeObserver");
        // The manager is fetched with the application context and kept in a field so onDestroy can
        // undo the registration.
        splitScreenManager = SplitScreenManager.getInstance(getApplicationContext());
        registerObserver();
    }

    private void registerObserver() {
        if (splitScreenManager != null) {
            splitScreenManager.registerInputHook();
        }
    }

    private void unregisterObserver() {
        if (splitScreenManager != null) {
            splitScreenManager.unregisterInputHook();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        LogUtils.logInfo("SmartMultiWindow_ThreeFinger", "onDestroy");
        super.onDestroy();
        // Runs after super.onDestroy, and the null guard in unregisterObserver skips it if
        // onCreate never set the manager.
        unregisterObserver();
    }
}
