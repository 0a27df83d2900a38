/*
 * Registers the SplitScreenManager input hook and starts a TouchEventMonitor in onCreate, and
 * forwards configuration changes to that monitor while running. onDestroy stops both and drops the
 * references, so registerInput and unRegisterInput must stay paired across the lifecycle.
 */
package com.vivo.smartmultiwindow.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SplitScreenManager;
import com.vivo.smartmultiwindow.utils.TouchEventMonitor;

/**
 * Keeps the input hook and a TouchEventMonitor registered while it runs; onBind throws, so the
 * service can only be started.
 */
public class TouchMonitorService extends Service {

    private SplitScreenManager splitScreenManager;
    private TouchEventMonitor touchInputMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logDebug("TouchMonitorService", "onCreate");
        splitScreenManager = SplitScreenManager.getInstance(getApplicationContext());
        touchInputMonitor = new TouchEventMonitor(getApplicationContext());
        registerInput();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After onDestroy the monitor is null, so a late configuration change is ignored instead
        // of reaching a stopped monitor.
        if (touchInputMonitor != null) {
            touchInputMonitor.updateConfiguration(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug("TouchMonitorService", "onDestroy");
        // Unregistering must come before the fields are cleared, or the null guards in
        // unRegisterInput would skip the cleanup.
        unRegisterInput();
        splitScreenManager = null;
        touchInputMonitor = null;
    }

    /**
     * The hook is registered before the monitor starts; unRegisterInput releases them in that same
     * order.
     */
    private void registerInput() {
        LogUtils.logDebug("TouchMonitorService", "registerInput");
        if (splitScreenManager != null) {
            LogUtils.logDebug("TouchMonitorService", "registerInputHook");
            splitScreenManager.registerInputHook();
        }
        if (touchInputMonitor != null) {
            touchInputMonitor.start();
        }
    }

    private void unRegisterInput() {
        LogUtils.logDebug("TouchMonitorService", "unRegisterInput");
        if (splitScreenManager != null) {
            LogUtils.logDebug("TouchMonitorService", "unRegisterInputHook");
            splitScreenManager.unregisterInputHook();
        }
        if (touchInputMonitor != null) {
            touchInputMonitor.stop();
        }
    }
}
