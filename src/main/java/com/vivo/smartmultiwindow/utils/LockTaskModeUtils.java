/*
 * Checks whether the device is in lock-task mode and shows a toast telling the user how to leave
 * it. The toast text is read by resource name from the system UI package, and a secure setting
 * picks the gesture-navigation or key-navigation variant. Each text is cached in a static field
 * after its first successful lookup, and one Toast instance is reused across calls.
 */
package com.vivo.smartmultiwindow.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.widget.Toast;

public class LockTaskModeUtils {
    private static final String TAG = "LockTaskModeUtils";

    private static final String VIVO_UPSLIDE_EXIT_LOCK_TASK_TOAST_TYPE_NAV_GESTURE =
            "vivo_upslide_exit_lock_task_toast_type_nav_gesture";
    private static final String VIVO_UPSLIDE_EXIT_LOCK_TASK_TOAST_TYPE_NAV_KEY =
            "vivo_upslide_exit_lock_task_toast_type_nav_key";
    private static final String SYSTEM_SERVER_PACKAGE = "com.android.systemui";

    /**
     * Null means the text has not been loaded yet or the last lookup failed, so the next
     * showLockTaskModeToast call tries again.
     */
    public static String navGestureToastText;
    public static String navKeyToastText;
    /**
     * Reused so that repeated calls replace the text of the visible toast instead of queuing new
     * ones.
     */
    private static Toast toast;

    /**
     * Reaches another package's resources through a package context and resolves the string by
     * name. Any failure returns null and is logged, which covers a missing package and an
     * unresolved name (getIdentifier then gives 0 and getString throws).
     */
    private static String getStringFromPackage(Context context, String packageName, String stringName) {
        String text = null;
        try {
            Context con = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            Resources resources = con.getResources();
            if (resources != null) {
                int resourceId = resources.getIdentifier(stringName, "string", packageName);
                text = resources.getString(resourceId);
            }
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "getString fail", e);
        }
        return text;
    }

    /**
     * Every state other than LOCK_TASK_MODE_NONE counts, so both pinned and fully locked tasks
     * return true. A failed service call returns false.
     */
    public static boolean isInLockTaskMode(Context ctx) {
        boolean inLockTaskMode = false;

        try {
            if (((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState()
                    != ActivityManager.LOCK_TASK_MODE_NONE) {
                inLockTaskMode = true;
            }
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "getLockTaskModeState fail", e);
        }

        return inLockTaskMode;
    }

    public static void showLockTaskModeToast(Context ctx) {
        String text = null;
        try{
            // getInt without a default throws if the setting is absent; the catch below then
            // leaves text null, so no toast appears. Only the value 1 selects the gesture text.
            boolean gesturalNav = Settings.Secure.getInt(
                    ctx.getContentResolver(), "navigation_gesture_on") == 1;
            if (gesturalNav) {
                if (navGestureToastText == null) {
                    navGestureToastText = getStringFromPackage(ctx, SYSTEM_SERVER_PACKAGE,
                            VIVO_UPSLIDE_EXIT_LOCK_TASK_TOAST_TYPE_NAV_GESTURE);
                }
                text = navGestureToastText;
            } else {
                if (navKeyToastText == null) {
                    navKeyToastText = getStringFromPackage(ctx, SYSTEM_SERVER_PACKAGE,
                            VIVO_UPSLIDE_EXIT_LOCK_TASK_TOAST_TYPE_NAV_KEY);
                }
                text = navKeyToastText;
            }
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "isInLockTaskModeToast wrong", e);
            text = null;
        }

        // A failed lookup shows nothing rather than an empty toast.
        if (text != null) {
            // The first call's context creates the toast. Later calls only swap its text and reset
            // its duration.
            if (toast == null) {
                toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
            } else {
                toast.setText(text);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }
}
