/*
 * Stands in for SystemUI's split-screen binder service so StackDividerProvider can bind to it
 * inside Robolectric. connect() attaches the service to a local Binder, registers that binder as
 * the result of binding the split-screen intent, discards any earlier provider singleton,
 * initialises a new one and runs the main looper so the bind and the listener registration
 * complete. After that, isTaskMatching docks a task: it records the task id, switches the task to
 * windowing mode 3 and reports a docked task to the listener. setReason undocks and reports that
 * no docked task exists. The public fields let tests read what happened and drive the listener
 * themselves.
 */
package com.vivo.smartmultiwindow.divider;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.RemoteException;

import com.vivo.smartmultiwindow.IVivoMultiWindow;
import com.vivo.smartmultiwindow.MultiWindowListener;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of SystemUI's split-screen service, which StackDividerProvider binds: docking a
 * task puts it in the split-primary windowing mode and tells the registered listener that a docked
 * task exists; an undock (setReason) ends it. Install
 * it with {@link #connect()}: it is handed to the app's bind through Robolectric's
 * setComponentNameAndServiceForBindServiceForIntent, and the provider is made anew as at start-up.
 */
public class SplitService implements IVivoMultiWindow {
    /**
     * Set only by registerListenerWithType; tests also call its callbacks directly to simulate
     * SystemUI.
     */
    public MultiWindowListener listener;
    /**
     * Task ids in the order isTaskMatching was called; never cleared, so isEnabled stays true
     * after an undock.
     */
    public final List<Integer> docked = new ArrayList<>();
    public final List<String> undockReasons = new ArrayList<>();
    /**
     * Reported by isActive; tests set it before sending onDockedMinimizedChanged.
     */
    public boolean minimized;
    /** The docked task, in the split-primary windowing mode (3) while docked. */
    private ActivityManager.RunningTaskInfo primary;
    private final Binder binder = new Binder();

    public static SplitService connect() {
        SplitService service = new SplitService();
        // Attaching the interface makes the binder answer local-interface lookups with this
        // object, so the provider talks to the service directly instead of through a proxy.
        service.binder.attachInterface(service, DESCRIPTOR);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.vivo.smartmultiwindow.splitscreen").setPackage("com.android.systemui"),
                new ComponentName("com.android.systemui", "SplitScreenService"), service.binder);
        // Without clearing the singleton, init would keep a provider bound during an earlier test
        // to an earlier service.
        ReflectionHelpers.setStaticField(StackDividerProvider.class, "instance", null);
        StackDividerProvider.init(RuntimeEnvironment.getApplication());
        // Binding completes on the main looper, so the provider only receives the binder and
        // registers its listener once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Override
    public void registerListenerWithType(MultiWindowListener l, int userId) {
        listener = l;
    }

    @Override
    public void registerListener(MultiWindowListener l) {
        // The plain registration clears the listener, so only registerListenerWithType leaves one
        // for the docking callbacks to reach.
        listener = null;
    }

    @Override
    public void setReason(String reason) throws RemoteException {
        undockReasons.add(reason);
        // Only a task docked by isTaskMatching is switched back to mode 1; the listener is told
        // that no docked task exists either way.
        if (primary != null) {
            primary.configuration.windowConfiguration.setWindowingMode(1);
            primary = null;
        }
        listener.onDockedTaskExistChanged(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean isTaskMatching(int taskId, ActivityManager.RunningTaskInfo info) throws RemoteException {
        // Every call docks, whatever taskId is passed, and always reports a match.
        docked.add(info.taskId);
        primary = info;
        info.configuration.windowConfiguration.setWindowingMode(3);
        listener.onDockedTaskExistChanged(true);
        return true;
    }

    @Override
    public void setDragEnabled(boolean enabled) {
    }

    @Override
    public boolean isEnabled() {
        return !docked.isEmpty();
    }

    @Override
    public boolean isActive() {
        return minimized;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void exitMultiWindow() {
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public android.os.IBinder asBinder() {
        return binder;
    }
}
