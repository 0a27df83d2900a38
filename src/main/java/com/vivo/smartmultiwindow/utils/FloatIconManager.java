/*
 * Keeps one process-wide instance holding two flags that other code sets about the activity in
 * front. It turns show and hide requests into explicit startService and stopService calls on this
 * package's services. Each request first asks FreeFormFloatMessageWindowManager whether a freeform
 * full-screen app is in front; that answer picks which service show starts and whether hide stops
 * the freeform one. The two flags only gate hide, keeping the split message service running while
 * both say a passive-message activity is in front. showFloatIcon and hideFloatIcon simply call
 * show and hide.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.vivo.smartmultiwindow.freeform.notification.FreeFormFloatMessageWindowManager;

/**
 * Starts and stops the float-message icon services for ScreenObserverService: FloatMessageService
 * (the message icon that opens an app in split screen, in split mode or over a full-screen app
 * that takes passive messages) and FreeFormFloatMessageService (the icon that opens an app in a
 * small window over a game or a freeform full-screen app).
 */
public class FloatIconManager {
    private static final String TAG = "FloatIconManager";
    /**
     * The package of both service components; startService and stopService build explicit intents
     * against it.
     */
    private static final String PACKAGE = "com.vivo.smartmultiwindow";

    /**
     * Created on the first getInstance call and never replaced, so the Context passed to later
     * calls is ignored.
     */
    private static FloatIconManager sInstance;

    private final Context context;
    /** The activity in front takes passive messages (AblePassiveMessageActivity). */
    private boolean floatIconVisible;
    /** "on" / "off" as the app in front asked through the float message switch broadcast. */
    private String passiveMsgSwitch = "off";

    private FloatIconManager(Context context) {
        // Holds the application context when there is one, so the long-lived singleton keeps no
        // activity alive; otherwise it falls back to the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FloatIconManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FloatIconManager(context);
        }
        return sInstance;
    }

    public void setFloatIconVisible(boolean visible) {
        LogUtils.logDebug(TAG, "setFloatIconVisible " + visible);
        floatIconVisible = visible;
    }

    public void setPassiveMsgSwitch(String passiveMsgSwitch) {
        LogUtils.logDebug(TAG, "setPassiveMsgSwitch " + passiveMsgSwitch);
        this.passiveMsgSwitch = passiveMsgSwitch;
    }

    /**
     * The split message icon: starts FloatMessageService, or the freeform one when a freeform
     * full-screen app is in front.
     */
    public void show() {
        // Example: with a freeform full-screen app in front only FreeFormFloatMessageService
        // starts, and with a normal app only FloatMessageService starts. Neither branch stops the
        // other service.
        if (FreeFormFloatMessageWindowManager.getInstance(context).isVivoFreeformFullscreenApp()) {
            startService("com.vivo.smartmultiwindow.services.FreeFormFloatMessageService");
        } else {
            startService("com.vivo.smartmultiwindow.services.FloatMessageService");
        }
    }

    /**
     * Stops the message icons: the freeform one unless a freeform full-screen app is still in
     * front, the split one unless the activity in front still takes passive messages and its app
     * did not switch them off.
     */
    public void hide() {
        // Runs before the passive-message check, so the freeform service stops even when the split
        // one is kept.
        if (!FreeFormFloatMessageWindowManager.getInstance(context).isVivoFreeformFullscreenApp()) {
            stopService("com.vivo.smartmultiwindow.services.FreeFormFloatMessageService");
        }
        // passiveMsgSwitch starts as "off", and only that exact string counts as off: "on", any
        // other value and null all keep the service. Example: visible true with switch "on"
        // returns here and FloatMessageService stays running. Visible false, or switch "off",
        // falls through and stops it.
        if (floatIconVisible && !"off".equals(passiveMsgSwitch)) {
            LogUtils.logInfo(TAG, "hide skipped, passive message activity in front");
            return;
        }
        stopService("com.vivo.smartmultiwindow.services.FloatMessageService");
    }

    /**
     * The icon for the activity that just came to front (or the game that just started).
     */
    public void showFloatIcon() {
        show();
    }

    public void hideFloatIcon() {
        hide();
    }

    private void startService(String className) {
        LogUtils.logInfo(TAG, "start " + className);
        // Nothing here catches a failure of startService, so it reaches the caller of show.
        context.startService(new Intent().setComponent(new ComponentName(PACKAGE, className)));
    }

    private void stopService(String className) {
        LogUtils.logInfo(TAG, "stop " + className);
        context.stopService(new Intent().setComponent(new ComponentName(PACKAGE, className)));
    }
}
