/*
 * Keeps the system setting "vivo_freeform_systemui_noti_request" (1 asks to disable normal
 * SystemUI notifications, 0 enables them) in step with game-mode state, recents and the soft lock
 * screen. It also moves the top freeform task back on screen after a rotation. onCreate gets the
 * app context, the SystemServicesProxy and the window manager singleton, works out the value once
 * and registers for four bus events, each of which works it out again. Writes are debounced
 * through one reused runnable posted 50 ms later. onDestroy releases the manager and cancels the
 * pending write, and stores 0 only while ScreenObserverService.notificationMode is 0.
 */
package com.vivo.smartmultiwindow.services;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.events.DismissEvent;
import com.vivo.smartmultiwindow.events.RefreshEvent;
import com.vivo.smartmultiwindow.events.ShowEvent;
import com.vivo.smartmultiwindow.events.StopEvent;
import com.vivo.smartmultiwindow.freeform.FreeFormIconManager;
import com.vivo.smartmultiwindow.freeform.notification.FreeFormFloatMessageWindowManager;
import com.vivo.smartmultiwindow.freeform.notification.FreeFormMyWindowManager;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.smartmultiwindow.utils.VirtualButtonUtils;

public class FreeFormFloatMessageService extends Service {
    private static final String TAG = "FreeFormFloatMessageService";
    private final Handler mHandler = new Handler();
    private FreeFormFloatMessageWindowManager mFreeFormFloatMessageWindowManager = null;
    private boolean mHasInitManager = false;
    /**
     * Reused for every write so removeCallbacks can cancel the pending one before the next value
     * is set.
     */
    private SetDisableNormalNotificationRunnable mSetDisableNotiRunnable = new SetDisableNormalNotificationRunnable();
    /**
     * Set in onCreate; adjustFreeFormTaskWhenTurnScreen reads the freeform root task through it.
     */
    private com.android.systemui.recents.config.SystemServicesProxy mTaskStackManager;
    private Context mAppContext;

    private class SetDisableNormalNotificationRunnable implements Runnable {
        private int mValue = 1;

        public void setValue(int value) {
            mValue = value;
        }

        @Override
        public void run() {
            try {
                LogUtils.logDebug(TAG, "SetDisableNormalNotificationRunnable to " + mValue);
                Settings.System.putInt(getContentResolver(),
                        "vivo_freeform_systemui_noti_request", mValue);
            } catch (Exception e) {
                LogUtils.logError(TAG, "VivoMultiWindowAppException-SetDisableNormalNotificationRunnable-e = " + e);
            }
        }
    }

    /**
     * Judged from the default display's rotation, not from the new configuration; rotation 0 or
     * 180 is portrait. A missing WindowManager or display counts as rotation 0, so it reads as
     * portrait.
     */
    private boolean isPortrait() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = (wm != null && wm.getDefaultDisplay() != null)
                ? wm.getDefaultDisplay().getRotation() : 0;
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
    }

    private void toggleDisableNormalNoti() {
        // Mode 2 is only logged; like any non-zero mode, it leads to the value 1 below.
        if (ScreenObserverService.notificationMode == 2) {
            LogUtils.logDebug(TAG, "mNotificationMode is gamecube");
        }
        if (mSetDisableNotiRunnable == null) {
            LogUtils.logError(TAG, "VivoMultiWindowAppException-mSetDisableNotiRunnable is NULL, RETURN.");
            return;
        }

        if (mFreeFormFloatMessageWindowManager == null) {
            LogUtils.logError(TAG, "VivoMultiWindowAppException-onStartCommand-mFreeFormFloatMessageWindowManager is NULL ," +
                    " try to getInstance again.");
            mFreeFormFloatMessageWindowManager = FreeFormFloatMessageWindowManager.getInstance(getApplicationContext());
        }
        mHandler.removeCallbacks(mSetDisableNotiRunnable);
        LogUtils.logDebug(TAG, "toggleDisableNormalNoti-isRecentsHomeVisible() = "
                + mFreeFormFloatMessageWindowManager.isRecentsShowing()
                + ", isSoftlockPasswordActivityShown()=" + VisibleTaskMonitor.isSoftLockNotified()
        );
        // Only mode 0 can re-enable system notifications. Example: mode 0 with recents showing
        // gives true, so the value is 0 and the icon and list are hidden. Mode 1 with recents
        // showing gives false and the value 1. Note the negated isCurrentGameNotInWhiteList()
        // term: it counts when that call returns false.
        boolean isNotSupportGameMode = ScreenObserverService.notificationMode == 0 &&
                (mFreeFormFloatMessageWindowManager.isRecentsShowing()
                        || VisibleTaskMonitor.isSoftLockNotified()
                        || mFreeFormFloatMessageWindowManager.isGameModeOff()
                        || mFreeFormFloatMessageWindowManager.isGameModeShieldMessages()
                        || !mFreeFormFloatMessageWindowManager.isCurrentGameNotInWhiteList()
                        || mFreeFormFloatMessageWindowManager.isCurrentGameCompetitonModeEnabled());
        if (isNotSupportGameMode) {
            LogUtils.logDebug(TAG, "toggleDisableNormalNoti enable systemUI notification");
            mSetDisableNotiRunnable.setValue(0);
            // The floating icon and list are hidden whenever normal system notifications are
            // re-enabled.
            mFreeFormFloatMessageWindowManager.hideIconAndList();
        } else {
            LogUtils.logDebug(TAG, "toggleDisableNormalNoti disable systemUI notification");
            mSetDisableNotiRunnable.setValue(1);
        }
        // The 50 ms delay collapses bursts of events into one write of the last value.
        mHandler.postDelayed(mSetDisableNotiRunnable, 50);
    }

    /**
     * Acts only when freeform mode is on and not minimised. It takes the last child task and its
     * bounds and, if the window's top is above the screen, shifts it down while keeping its
     * height. Example: top -120 and bottom 880 give height 1000, so the new bounds are top 0 and
     * bottom 1000. Left and right are unchanged.
     */
    public void adjustFreeFormTaskWhenTurnScreen() {
        FreeFormIconManager freeFormIconManager = FreeFormIconManager.getInstance(mAppContext);
        if(ScreenObserverService.isFreeFormModeOn() &&
                !freeFormIconManager.hasMinimized()){
            IActivityTaskManager atm = ActivityTaskManager.getService();
            try {
                ActivityTaskManager.RootTaskInfo rootTaskInfo = mTaskStackManager.getCurrentFreeformRootTaskInfo();
                if (rootTaskInfo != null
                        && rootTaskInfo.childTaskIds != null && rootTaskInfo.childTaskIds.length > 0
                        && rootTaskInfo.childTaskBounds != null && rootTaskInfo.childTaskBounds.length > 0
                        && rootTaskInfo.childTaskBounds[rootTaskInfo.childTaskIds.length - 1] != null) {
                    // The last entry of childTaskIds is the task that gets moved, and the bounds
                    // at that same index are used.
                    int id = rootTaskInfo.childTaskIds[rootTaskInfo.childTaskIds.length - 1];
                    Rect currentRect = rootTaskInfo.childTaskBounds[rootTaskInfo.childTaskIds.length - 1];
                    int windowHeight = currentRect.bottom-currentRect.top;
                    if(currentRect.top < 0){
                        currentRect.top = 0;
                        currentRect.bottom = windowHeight;
                    }
                    LogUtils.logInfo(TAG, "Adjust FreeForm task when turn landscape screen, currentRect:"+ currentRect);
                    // The task is resized even when its top was not negative, so it is resent with
                    // unchanged bounds.
                    atm.resizeTask(id, currentRect, 1);
                }
            } catch (RemoteException e) {
                LogUtils.logError(TAG, "adjustFreeFormTaskWhenTurnScreen e = " + e);
            }
        }
    }

    /**
     * Each of the four bus handlers ignores a null event and otherwise works out the notification
     * value again.
     */
    public final void onBusEvent(RefreshEvent gameCompetitionModeChangeEvent) {
        if (gameCompetitionModeChangeEvent == null) {
            LogUtils.logError(TAG, "-gameCompetitionModeChangeEvent is NULL, RETURN.");
            return;
        }
        LogUtils.logDebug(TAG, "on GameCompetitionModeChangeEvent");
        toggleDisableNormalNoti();
    }

    public final void onBusEvent(DismissEvent gameModeShieldMessagesChangeEvent) {
        if (gameModeShieldMessagesChangeEvent == null) {
            LogUtils.logError(TAG, "-gameModeShieldMessagesChangeEvent is NULL, RETURN.");
            return;
        }
        LogUtils.logDebug(TAG, "on gameModeShieldMessagesChangeEvent");
        toggleDisableNormalNoti();
    }

    public final void onBusEvent(ShowEvent gameModeSwitchChangeEvent) {
        if (gameModeSwitchChangeEvent == null) {
            LogUtils.logError(TAG, "-gameModeSwitchChangeEvent is NULL, RETURN.");
            return;
        }
        LogUtils.logDebug(TAG, "on gameModeSwitchChangeEvent");
        toggleDisableNormalNoti();
    }

    public final void onBusEvent(StopEvent recentsHomeVisbleEvent) {
        if (recentsHomeVisbleEvent == null) {
            LogUtils.logError(TAG, "-recentsHomeVisbleEvent is NULL, RETURN.");
            return;
        }
        LogUtils.logDebug(TAG, "on recentsHomeVisbleEvent");
        toggleDisableNormalNoti();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo(TAG, " onCreate ");
        mAppContext = getApplicationContext();
        // Must be set before any configuration change reaches adjustFreeFormTaskWhenTurnScreen.
        mTaskStackManager = com.android.systemui.recents.config.SystemServicesProxy.getInstance(mAppContext);

        if (mFreeFormFloatMessageWindowManager == null) {
            mFreeFormFloatMessageWindowManager = FreeFormFloatMessageWindowManager.getInstance(mAppContext);
            // Cleared so the first onStartCommand runs init.
            mHasInitManager = false;
        }

        // Runs before bus registration so the starting state is written without waiting for an
        // event.
        toggleDisableNormalNoti();

        if (VirtualButtonUtils.isVirtualButtonPhone(getApplicationContext())) {
            VirtualButtonUtils.bindService(getApplicationContext());
        }

        EventBus.getDefault().register(FreeFormFloatMessageService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(TAG, " FreeFormFloatMessageService-- onStartCommand");
        if (!mHasInitManager) {
            mHasInitManager = true;
            // Guarded by mHasInitManager, so init runs once per service lifetime; onDestroy clears
            // the flag.
            mFreeFormFloatMessageWindowManager.init(getApplicationContext());
        } else {
            LogUtils.logInfo(TAG, " FreeFormFloatMessageService-- onStartCommand:skip initManager");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.logDebug(TAG, " FreeFormFloatMessageService-onDestroy ");
        mFreeFormFloatMessageWindowManager.releaseResources();
        mHasInitManager = false;
        // Cancelled before the final write so a delayed 1 cannot land after it.
        mHandler.removeCallbacks(mSetDisableNotiRunnable);

        try {
            // In any other mode the setting keeps the last value written.
            if (ScreenObserverService.notificationMode == 0) {
                LogUtils.logDebug(TAG, "service destroy, set eanble systemUI noti 0");
                Settings.System.putInt(getContentResolver(), "vivo_freeform_systemui_noti_request", 0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }

        if (VirtualButtonUtils.isVirtualButtonPhone(getApplicationContext())) {
            VirtualButtonUtils.unbindService(getApplicationContext());
        }

        EventBus.getDefault().unregister(FreeFormFloatMessageService.this);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.logInfo(TAG, "onConfigurationChanged newConfig = " + newConfig);
        super.onConfigurationChanged(newConfig);
        if (mFreeFormFloatMessageWindowManager == null) {
            LogUtils.logError(TAG, "-onConfigurationChanged-mFreeFormFloatMessageWindowManager is NULL," +
                    " try to getInstance again.");
            mFreeFormFloatMessageWindowManager = FreeFormFloatMessageWindowManager
                    .getInstance(getApplicationContext());
        }
        // Landscape first moves the top freeform task back on screen. Either way, a visible big
        // window gets the static FreeFormMyWindowManager handler, and otherwise the window manager
        // is told.
        if (isPortrait()) {
            if (FreeFormMyWindowManager.isBigWindowVisible()) {
                FreeFormMyWindowManager.handlePortrait();
            } else {
                mFreeFormFloatMessageWindowManager.onPortraitChanged();
            }
        } else {
            adjustFreeFormTaskWhenTurnScreen();
            if (FreeFormMyWindowManager.isBigWindowVisible()) {
                FreeFormMyWindowManager.handleLandscape();
            } else {
                mFreeFormFloatMessageWindowManager.onLandscapeChanged();
            }
        }
    }
}
