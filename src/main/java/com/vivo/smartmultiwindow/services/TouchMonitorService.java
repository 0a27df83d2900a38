package com.vivo.smartmultiwindow.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.vivo.smartmultiwindow.utils.LogUtil;
import com.vivo.smartmultiwindow.utils.SplitScreenManager;
import com.vivo.smartmultiwindow.utils.TouchInputMonitor;

/**
 * Keeps the input hook and a TouchInputMonitor registered while it runs; onBind throws, so the
 * service can only be started.
 */
public class TouchMonitorService extends Service {

    private SplitScreenManager splitScreenManager;
    private TouchInputMonitor touchInputMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("TouchMonitorService", "onCreate");
        splitScreenManager = SplitScreenManager.getInstance(getApplicationContext());
        // Both fields are set before registerInput, which skips whichever one is null.
        touchInputMonitor = new TouchInputMonitor(getApplicationContext());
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

    /**
     * Forwards configuration changes to the monitor; after onDestroy the field is null and this
     * does nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (touchInputMonitor != null) {
            touchInputMonitor.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("TouchMonitorService", "onDestroy");
        // Must run before the fields are cleared, or the null checks in unRegisterInput would skip
        // both unregister calls.
        unRegisterInput();
        splitScreenManager = null;
        touchInputMonitor = null;
    }

    private void registerInput() {
        LogUtil.d("TouchMonitorService", "registerInput");
        if (splitScreenManager != null) {
            LogUtil.d("TouchMonitorService", "registerInputHook");
            splitScreenManager.registerInputHook();
        }
        if (touchInputMonitor != null) {
            touchInputMonitor.register();
        }
    }

    private void unRegisterInput() {
        LogUtil.d("TouchMonitorService", "unRegisterInput");
        if (splitScreenManager != null) {
            LogUtil.d("TouchMonitorService", "unRegisterInputHook");
            splitScreenManager.unregisterInputHook();
        }
        if (touchInputMonitor != null) {
            touchInputMonitor.unregister();
        }
    }
}
