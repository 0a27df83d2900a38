/*
 * Keeps the system setting "vivo_smartmulitwindow_is_allowed_split" in step with the floating
 * message window, the display the freeform controller reports, flip mode, the split divider and
 * the launcher state. onCreate gets the window manager and task monitor singletons, works out the
 * value once and registers for bus events, and each handled event works it out again. Writes are
 * debounced through one shared runnable: each pass cancels any pending write, stores a new value
 * and reposts it 50 ms later, so only the last decision in a burst reaches Settings. onDestroy
 * cancels the pending write, stores 0 and unregisters.
 */
package com.vivo.smartmultiwindow.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.events.LockEvent;
import com.vivo.smartmultiwindow.events.StateChangedEvent;
import com.vivo.smartmultiwindow.events.StopEvent;
import com.vivo.smartmultiwindow.events.VisibilityEvent;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManager;
import com.vivo.smartmultiwindow.notification.view.MyWindowManager;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.VirtualButtonUtils;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;

public class FloatMessageService extends Service {
    private static final String TAG = "FloatMessageService";
    /**
     * Created when the service is constructed, so the delayed write runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    private FloatMessageWindowManager mFloatMessageWindowManager = null;
    private VisibleTaskMonitor mProcessObserverUtils = null;
    /**
     * Guards initAsync so repeated start commands initialise the window manager only once per
     * service lifetime; onDestroy clears it again.
     */
    private boolean mHasInitManager = false;
    /**
     * One instance is reused for every write, which lets removeCallbacks cancel whatever write is
     * still pending.
     */
    private SetAllowSplitKeyRunnable mSetAllowSplitKeyRunnable = new SetAllowSplitKeyRunnable();
    /**
     * Incremented on every pass and copied into the runnable, only so a logged decision can be
     * matched with its later logged write.
     */
    public static int sSequence = 1;

    /**
     * mValue is read when the runnable runs, not when it is posted, so the caller always removes
     * the pending post before changing the value.
     */
    private class SetAllowSplitKeyRunnable implements Runnable {
        private int mValue = 1;

        public int mSequence = 0;

        public void setValue(int value) {
            mValue = value;
        }

        @Override
        public void run() {
            try {
                LogUtils.logInfo(TAG, "SetAllowSplitKeyRunnable: set (" + mSequence + ") to " + mValue);
                // Any failure is caught and logged so a rejected write does not throw on the
                // handler thread.
                Settings.System.putInt(getContentResolver(),
                        "vivo_smartmulitwindow_is_allowed_split", mValue);
            } catch (Exception e) {
                LogUtils.logError(TAG, "VivoMultiWindowAppException-mSetAllowSplitKeyRunnable-e = " + e);
            }
        }
    }

    /**
     * The isFlipEvent argument only picks the flip branch, and this method can also force it on.
     * Example: multi-display on, display 4096, flip setting 1 and flip mode on give
     * bIsPrimaryDisplay false and isFlipEvent true, so the value is 0 and the icon and list stay
     * shown. With flip setting 0, the hide flag is cleared, the non-flip branch runs, and the
     * value is 1 if nothing blocks.
     */
    private void setAllowSplitSettingsKey(boolean isFlipEvent) {
        if (mSetAllowSplitKeyRunnable == null) {
            LogUtils.logError(TAG, "VivoMultiWindowAppException-mSetAllowSplitKeyRunnable is NULL, RETURN.");
            return;
        }

        if (mFloatMessageWindowManager == null) {
            LogUtils.logError(TAG, "VivoMultiWindowAppException-onStartCommand-mFloatMessageWindowManager is NULL , try to getInstance again.");
            mFloatMessageWindowManager = FloatMessageWindowManager.getInstance(getApplicationContext());
        }

        if (mProcessObserverUtils == null) {
            LogUtils.logError(TAG, "VivoMultiWindowAppException-onStartCommand-mProcessObserverUtils is NULL , try to getInstance again.");
            mProcessObserverUtils = VisibleTaskMonitor.getInstance(getApplicationContext());
        }

        final FreeFormController freeFormController = FreeFormController.getInstance(getApplicationContext());

        boolean bIsPrimaryDisplay = true;
        // With the multi-display state off, every display counts as primary and the flip setting
        // is never read.
        if(SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            // display id 4096 is treated as the non-primary display
            bIsPrimaryDisplay = (null == freeFormController || freeFormController.getCurrentDisplayId() != 4096);
        }
        boolean bHideIconAndList = !bIsPrimaryDisplay;

        // Stays 0 if the lookup throws, which takes the disabled branch and clears
        // bHideIconAndList.
        int fFlipEnable = 0;
        if(SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            try {
                fFlipEnable = Settings.System.getInt(getApplicationContext().getContentResolver(),
                        "vivo_flip_show_split_screen_message_enabled", 1);
            } catch (Exception e) {
                LogUtils.logInfoWithThrowable(TAG, "getInt VIVO_SETTINGS_SMARTMULTIWINDOW_FLIP_MESSAGE error", e);
            }
            if (1 == fFlipEnable) {
                if (MyWindowManager.isFlipMode() && !bIsPrimaryDisplay) {
                    isFlipEvent = true;
                }
            } else {
                bHideIconAndList = false;
            }
        }

        int isfullscreen = 0;
        // The sequence is assigned before the pending post is cancelled, so every pass uses a new
        // number even if its write is later replaced.
        mSetAllowSplitKeyRunnable.mSequence = sSequence++;
        isfullscreen = Settings.System.getInt(getApplicationContext().getContentResolver(),
                "vivo_fullscreen_flag", 0);
        // Cancelling before setValue keeps an older post from writing the new value early or
        // writing twice.
        mHandler.removeCallbacks(mSetAllowSplitKeyRunnable);
        LogUtils.logInfo(TAG, "setAllowSplitSettingsKey-isRecentsHomeVisible() = "
                + mFloatMessageWindowManager.isInitialized() + ", isMiniLauncherVisible() = "
                + mProcessObserverUtils.isMiniLauncherVisible() + ", isMinimized() = "
                + StackDividerProvider.getInstance().isMinimized() + ", bIsPrimaryDisplay=" + bIsPrimaryDisplay
                + ", isFlipEnable=" + fFlipEnable + ", isFlipEvent=" + isFlipEvent
                + ", bHideIconAndList=" + bHideIconAndList + ", GetFlipMode()=" + MyWindowManager.isFlipMode()
                + ", sCnt=" + (sSequence - 1) + ", getForceShow()=" + MyWindowManager.isForceShow()
                + ", isSoftlockPasswordActivityShown()=" + VisibleTaskMonitor.isSoftLockNotified()
                + ", isFullScreen=" + isfullscreen
        );

        // Any one of these blocks the passive message icon: the window manager is initialised, the
        // mini launcher is visible, the divider is minimised, or the divider is visible while the
        // soft lock is notified.
        boolean bNotAllowPassiveMsgIcon = false;
        if (mFloatMessageWindowManager.isInitialized() == true
                || mProcessObserverUtils.isMiniLauncherVisible() == true
                || (null != StackDividerProvider.getInstance() && StackDividerProvider.getInstance().isMinimized() == true)
                || (StackDividerProvider.getInstance().isDividerVisible() == true && VisibleTaskMonitor.isSoftLockNotified() == true)) {
            bNotAllowPassiveMsgIcon = true;
        }

        // The flip branch only stores the value and never hides the icon or list.
        if (isFlipEvent) {
            int value = 1;  // 1 means allowSplit
            if (bIsPrimaryDisplay && !bNotAllowPassiveMsgIcon) {
                value = 1;
            } else {
                value = 0;
            }
            LogUtils.logInfo(TAG, "setAllowSplitSettingsKey isFlipEvent: set (" + mSetAllowSplitKeyRunnable.mSequence + ") to " + value);
            mSetAllowSplitKeyRunnable.setValue(value);
        } else {
            // The non-flip branch stores 1 only when the icon and list may show and nothing
            // blocks; otherwise it stores 0 and also hides them, unless force-show is set.
            if (!bHideIconAndList && !bNotAllowPassiveMsgIcon) {
                LogUtils.logInfo(TAG, "setAllowSplitSettingsKey a: set (" + mSetAllowSplitKeyRunnable.mSequence + ") to 1");
                mSetAllowSplitKeyRunnable.setValue(1);
            } else {
                LogUtils.logInfo(TAG, "setAllowSplitSettingsKey bNotAllowPassiveMsgIcon: set (" + mSetAllowSplitKeyRunnable.mSequence + ") to 0");
                mSetAllowSplitKeyRunnable.setValue(0);
                if (MyWindowManager.isForceShow()) {
                    LogUtils.logInfo(TAG, "setAllowSplitSettingsKey-mFloatMessageWindowManager.skip call mFloatMessageWindowManager.hideIconAndList because MyWindowManager.getForceShow");
                } else {
                    LogUtils.logInfo(TAG, "setAllowSplitSettingsKey-mFloatMessageWindowManager.mFloatMessageWindowManager.hideIconAndList");
                    mFloatMessageWindowManager.hideIconAndList();
                }
            }
        }
        // A 50 ms delay lets several events close together collapse into a single settings write.
        mHandler.postDelayed(mSetAllowSplitKeyRunnable, 50);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo(TAG, " onCreate ");

        if (mFloatMessageWindowManager == null) {
            mFloatMessageWindowManager = FloatMessageWindowManager.getInstance(getApplicationContext());
            // Cleared here so the first onStartCommand runs initAsync.
            mHasInitManager = false;
        }

        if (mProcessObserverUtils == null) {
            mProcessObserverUtils = VisibleTaskMonitor.getInstance(getApplicationContext());
        }

        // Runs before bus registration, so the starting state is written even if no event arrives.
        setAllowSplitSettingsKey(false);

        if(VirtualButtonUtils.isVirtualButtonPhone(getApplicationContext())) {
            VirtualButtonUtils.bindService(getApplicationContext());
        }

        // register with event bus
        EventBus.getDefault().register(FloatMessageService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(TAG, " FloatMessageService-- onStartCommand");
        if ( !mHasInitManager) {
            mHasInitManager = true;
            mFloatMessageWindowManager.initAsync(getApplicationContext());
        } else {
            LogUtils.logInfo(TAG, " FloatMessageService-- onStartCommand:skip initManager");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.logInfo(TAG, " FloatMessageService-onDestroy ");
        // Relies on onCreate having set the manager.
        mFloatMessageWindowManager.releaseAllRes();
        mHasInitManager = false;
        // Removing the pending write first keeps a delayed 1 from landing after the 0 below.
        mHandler.removeCallbacks(mSetAllowSplitKeyRunnable);
        try {
            Settings.System.putInt(getContentResolver(), "vivo_smartmulitwindow_is_allowed_split", 0);
        } catch (Exception e1) {
            LogUtils.logDebug(TAG, "putInt SMARTMULTIWINDOW_IS_ALLOWED_SPLIT_KEY fail", e1);
        }

        if(VirtualButtonUtils.isVirtualButtonPhone(getApplicationContext())) {
            VirtualButtonUtils.unbindService(getApplicationContext());
        }

        // unregister from event bus
        EventBus.getDefault().unregister(FloatMessageService.this);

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
        if (mFloatMessageWindowManager == null) {
            LogUtils.logError(TAG, "-onConfigurationChanged-mFloatMessageWindowManager is NULL, try to getInstance again.");
            mFloatMessageWindowManager = FloatMessageWindowManager.getInstance(getApplicationContext());
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (MyWindowManager.isBigWindowVisible()) {
                MyWindowManager.doPortrait();
            } else {
                mFloatMessageWindowManager.onPortraitMode();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (MyWindowManager.isBigWindowVisible()) {
                MyWindowManager.doLandscape();
            } else {
                mFloatMessageWindowManager.onLandscapeMode();
            }
        }
        // Runs on every configuration change, including ones that do not change orientation.
        mFloatMessageWindowManager.dismissPopupPanel();
    }

    /**
     * Any state change runs a non-flip pass; a null event is ignored.
     */
    public final void onBusEvent(StateChangedEvent stateChangedEvent) {
        if (stateChangedEvent == null) {
            LogUtils.logError(TAG, "-mLauncherVisibleChangedEvent is NULL, RETURN.");
            return;
        }

        setAllowSplitSettingsKey(false);
    }

    public final void onBusEvent(VisibilityEvent visibilityEvent) {
        if (visibilityEvent == null) {
            LogUtils.logError(TAG, "-dockedTaskMinimizedEvent is NULL, RETURN.");
            return;
        }

        // Disabled visibility events are ignored.
        if(visibilityEvent.enabled) {
            setAllowSplitSettingsKey(false);
        }
    }

    public final void onBusEvent(LockEvent flipEvent) {
        if (flipEvent == null) {
            LogUtils.logError(TAG, "-flipEvent is NULL, RETURN.");
            return;
        }

        // A lock event always takes the flip branch, whatever the flip mode.
        setAllowSplitSettingsKey(true);
    }

    /**
     * A stop event runs a normal non-flip pass.
     */
    public final void onBusEvent(StopEvent stopEvent) {
        if (stopEvent == null) {
            LogUtils.logError(TAG, "-recentsHomeVisbleEvent is NULL, RETURN.");
            return;
        }

        setAllowSplitSettingsKey(false);
    }
}
