/*
 * Looks up a host-specific setNightMode(int) on View and on Canvas, once each, and calls it when
 * present. The lookup happens lazily on the first call for each class, under the class lock. Its
 * result is cached, including a missing method, so later calls only invoke the cached method or do
 * nothing.
 */
package com.vivo.smartmultiwindow.utils;

import android.graphics.Canvas;
import android.view.View;

import java.lang.reflect.Method;

/**
 * The host adds setNightMode(int) to View and Canvas (0 keeps the view or canvas out of the
 * system's night-mode recolouring). Android itself has no such method, so the calls go through
 * here: the method is invoked by reflection where the host has it and nothing happens where it
 * doesn't.
 */
public final class NightModeHelper {
    private static final String TAG = "NightModeHelper";
    private static Method viewSetNightMode;
    private static Method canvasSetNightMode;
    /**
     * Kept separate from the Method fields because null is a valid cached result meaning the
     * method does not exist; without these flags a missing method would be searched for on every
     * call.
     */
    private static boolean viewLookedUp;
    private static boolean canvasLookedUp;

    private NightModeHelper() {
    }

    public static void setNightMode(View view, int mode) {
        if (view == null) {
            return;
        }
        synchronized (NightModeHelper.class) {
            if (!viewLookedUp) {
                viewSetNightMode = find(View.class);
                viewLookedUp = true;
            }
        }
        invoke(viewSetNightMode, view, mode);
    }

    public static void setNightMode(Canvas canvas, int mode) {
        if (canvas == null) {
            return;
        }
        synchronized (NightModeHelper.class) {
            if (!canvasLookedUp) {
                canvasSetNightMode = find(Canvas.class);
                canvasLookedUp = true;
            }
        }
        invoke(canvasSetNightMode, canvas, mode);
    }

    private static Method find(Class<?> cls) {
        try {
            // getMethod finds public methods only, whether declared or inherited.
            return cls.getMethod("setNightMode", int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static void invoke(Method method, Object target, int mode) {
        if (method == null) {
            return;
        }
        try {
            method.invoke(target, mode);
        } catch (ReflectiveOperationException e) {
            LogUtils.logWarn(TAG, "setNightMode failed: " + e);
        }
    }
}
