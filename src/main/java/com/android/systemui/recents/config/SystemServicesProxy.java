/*
 * Wraps the activity manager, activity task manager, window manager and package services behind
 * one process-wide instance. Recents and multi-window code use it to query tasks, displays,
 * rotation and navigation-bar state. Plain platform calls are made directly; host-specific
 * extensions are found by name through reflection, cached, and skipped with a log line when
 * absent, so callers get null, false, an empty list or a default rather than an exception. Three
 * delayed runnables on one shared Handler act as timeouts: the two flag setters each arm a
 * 2-second reset, and scheduleFreeformCheck re-evaluates freeform state after 3.6 seconds.
 */
package com.android.systemui.recents.config;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.AppGlobals;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.WindowConfiguration;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.FtBuild;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Display;
import android.view.IRecentsAnimationController;
import android.view.IWindowManager;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;

import com.android.internal.R;
import com.android.internal.app.AssistUtils;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ReflectionUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vivo.contentcatcher.IActivityObserver;

public class SystemServicesProxy {
    private static Method cachedMethod = null;
    /**
     * Resolved on the first isTaskAboveHome call and shared by every instance; a failed lookup
     * leaves it null, so the lookup is simply retried on the next call.
     */
    private static Method isTaskAboveHomeMethod;
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SystemServicesProxy sInstance;
    AccessibilityManager accessibilityManager;
    ActivityManager activityManager;
    IActivityManager activityManagerService;
    IActivityTaskManager activityTaskManager;
    AssistUtils assistUtils;
    /**
     * Application context taken from whatever context the first getInstance caller passed;
     * settings reads, the drag-resize guide and the helper utilities all use it.
     */
    private final Context context;
    Display display;
    String packageName;
    PackageManager packageManager;
    IPackageManager packageManagerService;
    private int storedValue = -1;
    /**
     * Thumbnail size in pixels, read once in the constructor from framework dimension resources
     * and not refreshed on configuration changes.
     */
    int thumbnailHeight;
    int thumbnailWidth;
    UserManager userManager;
    IWindowManager windowManagerService;
    /**
     * Used only by invokeReflectively; keys are bare method names, so one entry serves every later
     * call that uses that name.
     */
    private HashMap<String, Method> methodCache;
    /**
     * These three static handles are filled by their wrapper methods on first use against the
     * window manager service, and the last one against the activity manager service; a null handle
     * means the last lookup failed and will be tried again.
     */
    private static Method disableNavColorMethod = null;
    private static Method enableNavColorMethod = null;
    private static Method disableAnimChangeMethod = null;
    private static Method filteredTasksMethod = null;
    WindowManager windowManager = null;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that first calls
     * getInstance; that thread must already have a looper, or the Handler constructor throws and
     * no instance is created.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once at construction; getCurrentUser does not read it and asks the activity manager
     * live instead.
     */
    private int currentUserId = 0;
    /**
     * 1 while the pause-rotation flag has been pushed on and not yet cleared, -1 otherwise;
     * floatMessageFlagSet follows the same convention for the float-message flag.
     */
    int pauseRotationFlagSet = -1;
    int floatMessageFlagSet = -1;
    /**
     * Filled by setFloatMessageFlag after its first successful lookup and then reused, so the
     * method list is scanned at most until a match is found.
     */
    Method floatMessageMethod = null;
    /**
     * Last non-empty package handed to setPendingPackageInSplit; it is kept even when the
     * reflective call that follows fails.
     */
    String pendingPackage = null;
    /**
     * Both calls are only requests; the runtime may defer or skip the collection and finalization.
     */
    private final Runnable gcRunnable = new Runnable() {
        @Override
        public void run() {
            System.gc();
            System.runFinalization();
        }
    };
    /**
     * Two-second timeout armed by updatePauseRotationFlag(true). If the flag is still set when it
     * fires, it clears the flag on the window manager. The explicit reset to -1 afterwards matters
     * when the clearing call finds no target method, because updatePauseRotationFlag then leaves
     * the field untouched.
     */
    private Runnable pauseRotationCheck = new Runnable() {
        @Override
        public void run() {
            LogUtils.logInfo("SystemServicesProxy", "mCheckVivoPauseRotationFlagRunnable mVivoPauseRotationFlagSet = " + SystemServicesProxy.this.pauseRotationFlagSet);
            if (SystemServicesProxy.this.isPauseRotationFlagSet()) {
                SystemServicesProxy.this.updatePauseRotationFlag(false);
                SystemServicesProxy.this.pauseRotationFlagSet = -1;
            }
        }
    };
    /**
     * Timeout twin of pauseRotationCheck for the float-message flag, armed by
     * setFloatMessageFlag(true) and cancelled by setFloatMessageFlag(false); the field is reset
     * here as well in case the reflective clear is unavailable.
     */
    private Runnable floatMessageCheck = new Runnable() {
        @Override
        public void run() {
            LogUtils.logInfo("SystemServicesProxy", "mCheckVivoFloatMessageFlagRunnable mVivoFloatMessageFlagSet = " + SystemServicesProxy.this.floatMessageFlagSet);
            if (SystemServicesProxy.this.isFloatMessageFlagSet()) {
                SystemServicesProxy.this.setFloatMessageFlag(false);
                SystemServicesProxy.this.floatMessageFlagSet = -1;
            }
        }
    };
    /**
     * Runs 3.6 seconds after scheduleFreeformCheck and tells the task manager whether freeform
     * should stay enabled, based on whether a freeform root task currently exists.
     */
    private Runnable freeformCheck = new Runnable() {
        @Override
        public void run() {
            boolean isInFreeForm = SystemServicesProxy.this.getCurrentFreeformRootTaskInfo() != null;
            LogUtils.logInfo("SystemServicesProxy", "mCheckVivoFreeFormEnableRunnable isInFreeForm = " + isInFreeForm);
            String currentActivityName = SmartMultWindowUtils.getCurrentRunningActivityName(SystemServicesProxy.this.context);
            // While a password, verifier, secret-authentication or time-control screen is on top,
            // the decision is postponed by re-posting this runnable for another 3.6 seconds,
            // repeating until that screen is gone.
            if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(currentActivityName) || SmartMultWindowUtils.isSecretAuthentication(currentActivityName) || SmartMultWindowUtils.isTimeControlActivity(currentActivityName)) {
                LogUtils.logInfo("SystemServicesProxy", "mCheckVivoFreeFormEnableRunnable in software lock, delay check");
                SystemServicesProxy.this.scheduleFreeformCheck();
            } else if (isInFreeForm) {
                // A freeform task still exists, so the runtime stays on, reusing the
                // direct-freeform state and scale currently held in the shared
                // SmartMultWindowUtils fields.
                SystemServicesProxy.this.enableFreeformRuntime(true, SmartMultWindowUtils.inDirectFreeformState, SmartMultWindowUtils.freeformScale);
            } else {
                LogUtils.logInfo("SystemServicesProxy", "set mInDirectFreeformState false");
                // The shared direct-freeform flag is cleared before disabling, so the flag and the
                // value sent to the task manager agree.
                SmartMultWindowUtils.inDirectFreeformState = false;
                SystemServicesProxy.this.enableFreeformRuntime(false, false, SmartMultWindowUtils.freeformScale);
            }
        }
    };
    /**
     * Read once when the class loads, defaulting to false when the property is unset; later
     * changes to the property are not seen by this process.
     */
    private static boolean splitResizableDefine = SystemProperties.getBoolean("persist.vivo.split_vivoresizabledefine_value", false);

    /**
     * Private so instances come only from getInstance; it resolves every service handle eagerly,
     * so later methods mostly just null-check fields.
     */
    private SystemServicesProxy(Context context) {
        // Only the application context is kept, so the singleton does not hold the activity or
        // service context that happened to create it.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        AccessibilityManager accessibilityManager = AccessibilityManager.getInstance(context);
        this.accessibilityManager = accessibilityManager;
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        this.activityManager = activityManager;
        this.activityManagerService = ActivityManager.getService();
        this.activityTaskManager = ActivityTaskManager.getService();
        this.packageManager = context.getPackageManager();
        this.packageManagerService = AppGlobals.getPackageManager();
        this.assistUtils = new AssistUtils(context);
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        this.windowManager = windowManager;
        this.windowManagerService = WindowManagerGlobal.getWindowManagerService();
        this.userManager = UserManager.get(context);
        this.display = windowManager.getDefaultDisplay();
        this.packageName = context.getPackageName();
        this.currentUserId = ActivityManager.getCurrentUser();
        Resources resources = context.getResources();
        this.thumbnailWidth = resources.getDimensionPixelSize(R.dimen.thumbnail_width);
        this.thumbnailHeight = resources.getDimensionPixelSize(R.dimen.thumbnail_height);
        this.methodCache = new HashMap<>();
    }

    /**
     * The method-level synchronized and the inner block share the same class monitor, so creation
     * happens once. Only the first caller's context is used; contexts passed on later calls are
     * ignored.
     */
    public static synchronized SystemServicesProxy getInstance(Context context) {
        SystemServicesProxy systemServicesProxy;
        synchronized (SystemServicesProxy.class) {
            if (sInstance == null) {
                sInstance = new SystemServicesProxy(context);
            }
            systemServicesProxy = sInstance;
        }
        return systemServicesProxy;
    }

    /**
     * Calls a method by name on target with args and returns its result, or null when target is
     * null, no method matches, or the call throws. A void or null-returning method also yields
     * null, so callers cannot tell success from failure by the result alone. Only methods declared
     * directly on the target's runtime class are searched, not inherited ones.
     */
    private Object invokeReflectively(Object target, String methodName, Object... args) {
        Method method;
        if (target == null) {
            return null;
        }
        // A hit skips matching altogether: the cached Method is invoked even if args differ in
        // count from the call that cached it, in which case invoke throws and null is returned
        // after a warning.
        Method cachedMethod = this.methodCache.get(methodName);
        if (cachedMethod != null) {
            try {
                return cachedMethod.invoke(target, args);
            } catch (Exception e) {
                LogUtils.logWarn("SystemServicesProxy", "Invoke method:" + methodName + " fail." + e);
                return null;
            }
        }
        try {
            Class<?> cls = target.getClass();
            if (cls != null) {
                Method[] declaredMethods = cls.getDeclaredMethods();
                int length = declaredMethods.length;
                int i = 0;
                // Linear scan for the first declared method whose name matches and whose parameter
                // count equals args.length; types are not compared. Example: two overloads f(int)
                // and f(int, int) with two args picks f(int, int).
                while (true) {
                    if (i >= length) {
                        method = null;
                        break;
                    }
                    method = declaredMethods[i];
                    if (method != null && method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                        break;
                    }
                    i++;
                }
            } else {
                method = null;
            }
            // Throwing here routes a missing method into the same warning-and-null path as a
            // failed invocation.
            if (method == null) {
                throw new NoSuchMethodException();
            }
            // The method is cached before it is invoked, so it stays cached even if this first
            // invocation throws.
            this.methodCache.put(methodName, method);
            return method.invoke(target, args);
        } catch (Exception e2) {
            LogUtils.logWarn("SystemServicesProxy", "Reflect method:" + methodName + " fail." + e2);
            return null;
        }
    }

    /**
     * Fetches up to numTasks running tasks matching the windowing-mode and activity-type masks on
     * one display, through a four-int method looked up on the activity manager service. The result
     * is never null: a missing method, a failed call, or a non-list result each give an empty
     * list.
     */
    private List<ActivityManager.RunningTaskInfo> getFilteredTasksOnDisplay(int numTasks, int windowingModesMask, int activityTypesMask, int displayId) {
        List<ActivityManager.RunningTaskInfo> list = new ArrayList<>();
        Object pojo = null;
        if (filteredTasksMethod == null) {
            try {
                filteredTasksMethod = ReflectionUtils.findDeclaredMethod(this.activityManagerService.getClass(), "getFilteredTasksOnDisplay", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
            } catch (NoSuchMethodException | SecurityException e) {
                LogUtils.logError("SystemServicesProxy", "Error calling getDeclaredMethod in getFilteredTasksOnDisplay : " + e);
            }
        }
        Method method = filteredTasksMethod;
        if (method == null) {
            return list;
        }
        try {
            pojo = ReflectionUtils.invokeMethod(method, this.activityManagerService, Integer.valueOf(numTasks), Integer.valueOf(windowingModesMask), Integer.valueOf(activityTypesMask), Integer.valueOf(displayId));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e2) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in getFilteredTasksOnDisplay : " + e2);
        } catch (Exception e3) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in getFilteredTasksOnDisplay : " + e3);
        }
        // The instanceof test also rejects null, so anything other than a real List becomes the
        // empty list.
        return pojo != null && (pojo instanceof List) ? (List) pojo : list;
    }

    /**
     * The window manager service is fetched from WindowManagerGlobal on each call rather than from
     * the field; the resolved method is cached statically for all later calls.
     */
    private void invokeDisableMiniLauncherAnimChange(String pkgName, int duration) {
        LogUtils.logDebug("SystemServicesProxy", "disableMiniLauncherAnimChange timeout " + duration);
        if (disableAnimChangeMethod == null) {
            try {
                disableAnimChangeMethod = ReflectionUtils.findDeclaredMethod(WindowManagerGlobal.getWindowManagerService().getClass(), "disableMiniLauncherAnimChange", new Class[]{String.class, Integer.TYPE});
            } catch (NoSuchMethodException | SecurityException e) {
                LogUtils.logError("SystemServicesProxy", "Error calling getDeclaredMethod in disableMiniLauncherAnimChange : " + e);
            }
        }
        if (disableAnimChangeMethod == null) {
            LogUtils.logWarn("SystemServicesProxy", "Error calling getDeclaredMethod in disableMiniLauncherAnimChange is null");
            return;
        }
        try {
            ReflectionUtils.invokeMethod(disableAnimChangeMethod, WindowManagerGlobal.getWindowManagerService(), pkgName, Integer.valueOf(duration));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e2) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in disableMiniLauncherAnimChange : " + e2);
        } catch (Exception e3) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in disableMiniLauncherAnimChange : " + e3);
        }
    }

    /**
     * Removes every freeform root task (mode 5), then may dismiss the drag-resize guide. A remote
     * failure in the removal is only logged, so the guide step still runs.
     */
    public void clearFreeformState() {
        try {
            // 5 is the freeform windowing mode
            this.activityTaskManager.removeRootTasksInWindowingModes(new int[]{5});
        } catch (RemoteException e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
        }
        // The guide is dismissed only on a restricted config or a ROM version of at least 13.0,
        // and only when the setting is not 1. Example: ROM 12.0 with no restriction skips it; ROM
        // 13.0 with the setting unset (read as 0) dismisses it.
        if ((AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) && 1 != Settings.System.getInt(this.context.getContentResolver(), "freeform_drag_resize_guide_is_disabled", 0)) {
            FreeFormResizeManager.getInstance(this.context).dismissDragResizeGuide(false);
        }
    }

    /**
     * Removing before posting keeps at most one check pending. Repeated calls push the check back,
     * so it runs 3.6 seconds after the last call.
     */
    public void scheduleFreeformCheck() {
        if (this.handler != null && this.freeformCheck != null) {
            this.handler.removeCallbacks(this.freeformCheck);
            this.handler.postDelayed(this.freeformCheck, 3600L);
        }
    }

    public int getStoredValue() {
        return this.storedValue;
    }

    /**
     * With the navigation bar visible it uses getSize, the app-usable area; otherwise getRealSize,
     * the full panel. isNavBarVisible returns true when it cannot tell, so an unknown state gives
     * the smaller size. A missing display gives an empty rect at the origin.
     */
    public Rect getDisplayBounds() {
        Rect rect = new Rect();
        if (this.display == null) {
            return rect;
        }
        Point point = new Point();
        if (isNavBarVisible()) {
            this.display.getSize(point);
        } else {
            this.display.getRealSize(point);
        }
        rect.set(0, 0, point.x, point.y);
        return rect;
    }

    /**
     * Looks only at the single most recent task. True when its top activity's class name equals
     * the configured recents class; false when there is no task, no top activity, or a remote
     * error.
     */
    public boolean isRecentsActivityOnTop() {
        ActivityManager.RunningTaskInfo runningTask = getRunningTask();
        if (runningTask == null) {
            return false;
        }
        ComponentName componentName = runningTask.topActivity;
        if (componentName != null && AppConfig.recentsActivity.equals(componentName.getClassName())) {
            return true;
        }
        return false;
    }

    /**
     * Same check as isRecentsActivityOnTop, against the configured launcher class name.
     */
    public boolean isLauncherActivityOnTop() {
        ActivityManager.RunningTaskInfo runningTask = getRunningTask();
        if (runningTask == null) {
            return false;
        }
        ComponentName componentName = runningTask.topActivity;
        if (componentName != null && AppConfig.launcherActivity.equals(componentName.getClassName())) {
            return true;
        }
        return false;
    }

    /**
     * No-argument reflective call; when the service or method is missing, nothing happens apart
     * from a warning.
     */
    public void finishMultiWindow() {
        invokeReflectively(this.activityManagerService, "finishMultiWindowTransaction", new Object[0]);
    }

    /**
     * Reflective query of the package currently cold starting; null when the service is missing,
     * the call fails, or it has no package to report.
     */
    public String getColdStartingPackage() {
        if (this.activityManagerService == null) {
            return null;
        }
        Object invokeReflectively = invokeReflectively(this.activityManagerService, "getVivoCurrentPackageInColdStarting", new Object[0]);
        if (invokeReflectively != null) {
            return (String) invokeReflectively;
        }
        return null;
    }

    /**
     * Returns total RAM as the number shown in a short human-readable size string, or 0 when the
     * service is missing or anything throws.
     */
    public Float getTotalMemorySize() {
        Float f = Float.valueOf(0.0f);
        if (this.activityManagerService == null) {
            return f;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        try {
            this.activityManagerService.getMemoryInfo(memoryInfo);
            // The unit is dropped, not converted. Examples: "7.5 GB" becomes 7.5, and a
            // comma-decimal locale's "7,5 GB" becomes "7.5" after the replace, so also 7.5. A
            // device reported as "512 MB" would return 512.0.
            return Float.valueOf(Float.valueOf(Formatter.formatShortFileSize(this.context, memoryInfo.totalMem).replace(',', '.').replaceAll("[^0-9.]", "").trim()).floatValue());
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable("SystemServicesProxy", "getTotalMemorySize error", e);
            return f;
        }
    }

    /**
     * Counterpart of disableMiniLauncherNavColor; it uses its own static handle to a no-argument
     * method with a similar name.
     */
    public void enableNavColorState() {
        LogUtils.logDebug("SystemServicesProxy", "enableMiniLauncherNavColorState");
        if (enableNavColorMethod == null) {
            try {
                enableNavColorMethod = ReflectionUtils.findDeclaredMethod(WindowManagerGlobal.getWindowManagerService().getClass(), "enableMiniLauncherNavColorState", new Class[0]);
            } catch (NoSuchMethodException | SecurityException e) {
                LogUtils.logError("SystemServicesProxy", "Error calling getDeclaredMethod in enableMiniLauncherNavColorState : " + e);
            }
        }
        if (enableNavColorMethod == null) {
            LogUtils.logWarn("SystemServicesProxy", "Error calling getDeclaredMethod in enableMiniLauncherNavColorState is null");
            return;
        }
        try {
            ReflectionUtils.invokeMethod(enableNavColorMethod, WindowManagerGlobal.getWindowManagerService());
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e2) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in enableMiniLauncherNavColorState : " + e2);
        } catch (Exception e3) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in enableMiniLauncherNavColorState : " + e3);
        }
    }

    /**
     * Scans all declared methods and keeps the last one named to match, so overloads are not told
     * apart; any missing method or failure yields false.
     */
    public boolean isFreeformDragResizeGuideShown() {
        Method method = null;
        boolean booleanValue = false;
        if (this.windowManagerService == null) {
            return false;
        }
        try {
            Class<?> cls = this.windowManagerService.getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("isFreeformDragResizeGuideShown".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                booleanValue = ((Boolean) method.invoke(this.windowManagerService, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            LogUtils.logDebug("SystemServicesProxy", "isFreeformDragResizeGuideShown-e = " + e);
        }
        return booleanValue;
    }

    /**
     * Same lookup pattern as isFreeformDragResizeGuideShown; false when the method is absent or
     * the call fails. It also feeds isSwipeBlocked.
     */
    public boolean hasRecentAnimation() {
        Method method = null;
        boolean booleanValue = false;
        if (this.windowManagerService == null) {
            return false;
        }
        try {
            Class<?> cls = this.windowManagerService.getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("hasRecentAnimation".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                booleanValue = ((Boolean) method.invoke(this.windowManagerService, new Object[0])).booleanValue();
            }
            LogUtils.logDebug("SystemServicesProxy", "hasRecentAnimation :" + booleanValue);
        } catch (Exception e) {
            LogUtils.logDebug("SystemServicesProxy", "hasRecentAnimation-e = " + e);
        }
        return booleanValue;
    }

    /**
     * Walks root tasks in the order the service returns them and picks the first one that has at
     * least one child and whose top activity belongs to pkgName, returning that root's first child
     * id. Example: roots [x with no children, y with children 12 and 15] and pkgName y give 12.
     * Returns -1 when nothing matches or the call fails.
     */
    public int getChildTaskIdForPackage(String pkgName) {
        try {
            List<ActivityTaskManager.RootTaskInfo> allRootTaskInfos = this.activityTaskManager.getAllRootTaskInfos();
            for (int i = 0; i < allRootTaskInfos.size(); i++) {
                ActivityTaskManager.RootTaskInfo rootTaskInfo = allRootTaskInfos.get(i);
                ComponentName componentName = rootTaskInfo.topActivity;
                if (rootTaskInfo.childTaskIds.length > 0 && componentName != null && componentName.getPackageName().equals(pkgName)) {
                    LogUtils.logInfo("SystemServicesProxy", "pkg " + pkgName + " is in root task list topAct=" + componentName + ",childTaskIds=" + rootTaskInfo.childTaskIds[0]);
                    return rootTaskInfo.childTaskIds[0];
                }
            }
            return -1;
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "isAppInRootTaskList fail  = " + e);
            return -1;
        }
    }

    /**
     * Asks for a single task on display 0 matching the given masks; null when none comes back,
     * including when the reflective lookup fails.
     */
    public ActivityManager.RunningTaskInfo getRunningTaskPrimaryDisplay(int windowingMode, int activityType) {
        List<ActivityManager.RunningTaskInfo> filteredTasksOnDisplay = getFilteredTasksOnDisplay(1, windowingMode, activityType, 0);
        if (filteredTasksOnDisplay.isEmpty()) {
            LogUtils.logInfo("SystemServicesProxy", "getRunningTaskPrimaryDisplay, home screen tasks is null");
            return null;
        }
        LogUtils.logDebug("SystemServicesProxy", "getRunningTaskPrimaryDisplay, home screen tasks is " + filteredTasksOnDisplay);
        return filteredTasksOnDisplay.get(0);
    }

    /**
     * Same root-task query as getSplitRootTaskInfo, except a remote failure is silently turned
     * into null without logging.
     */
    public ActivityTaskManager.RootTaskInfo getDockRootTaskInfo() {
        ActivityTaskManager.RootTaskInfo rootTaskInfo;
        try {
            rootTaskInfo = this.activityTaskManager.getRootTaskInfo(3, 0);
        } catch (RemoteException unused) {
            rootTaskInfo = null;
        }
        return rootTaskInfo;
    }

    /**
     * Uses getDeclaredMethod with an exact int parameter, unlike the name-scan helpers. A missing
     * method, a null service or a failed call each end in the single error log.
     */
    public void clearSnapshotCache(int windowingMode) {
        try {
            Method declaredMethod = this.windowManagerService.getClass().getDeclaredMethod("removeSnapshotCache", Integer.TYPE);
            Object obj = this.windowManagerService;
            declaredMethod.invoke(obj, Integer.valueOf(windowingMode));
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "clearSnapshotCache failed-" + e);
        }
    }

    /**
     * The catch-all also covers a null options argument, whose toBundle call would throw; the
     * launch is then skipped with only a log line.
     */
    public void startActivityFromRecents(int taskId, ActivityOptions options) {
        try {
            this.activityTaskManager.startActivityFromRecents(taskId, options.toBundle());
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
        }
    }

    /**
     * Keeps the last declared method with the matching name and passes the window token and flag.
     * Only access and invocation-target errors are caught; a mismatched argument error from invoke
     * reaches the caller.
     */
    public void minimizeFreeformWindow(IBinder token, boolean minimize) {
        Method method = null;
        if (this.activityTaskManager == null) {
            return;
        }
        Class<?> cls = this.activityTaskManager.getClass();
        if (cls != null) {
            for (Method method2 : cls.getDeclaredMethods()) {
                if ("miniMizeWindowVivoFreeformMode".equals(method2.getName())) {
                    method = method2;
                }
            }
        }
        if (method != null) {
            try {
                method.invoke(this.activityTaskManager, token, Boolean.valueOf(minimize));
            } catch (InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers a three-argument finishWithMode found by name, and takes the first match in
     * declaration order. When it is absent, it falls back to the standard finish, passing the two
     * flags and null, so behavioursMode is lost. Every failure is only logged at debug level.
     */
    public void finishFreeformRecentAnim(IRecentsAnimationController receiver, boolean useFreeformController, boolean isRecentsAnimation, int behavioursMode) {
        if (receiver == null) {
            return;
        }
        Method method = null;
        try {
            Class<?> cls = receiver.getClass();
            if (cls != null) {
                Method[] declaredMethods = cls.getDeclaredMethods();
                int length = declaredMethods.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    Method method2 = declaredMethods[i];
                    if ("finishWithMode".equals(method2.getName())) {
                        method = method2;
                        break;
                    }
                    i++;
                }
            }
            LogUtils.logInfo("SystemServicesProxy", "finishFreeformRecentAnimWithMode:changeToFreeform = " + useFreeformController + ", sendUserLeaveHint = " + isRecentsAnimation + ", behaviousMode = " + behavioursMode);
            if (method != null) {
                method.invoke(receiver, Boolean.valueOf(useFreeformController), Boolean.valueOf(isRecentsAnimation), Integer.valueOf(behavioursMode));
            } else {
                LogUtils.logWarn("SystemServicesProxy", "finishWithMode method is not found, replace it with finish method.");
                receiver.finish(useFreeformController, isRecentsAnimation, null);
            }
        } catch (Exception e) {
            LogUtils.logDebug("SystemServicesProxy", "finishFreeformRecentAnimWithMode:e = " + e);
        }
    }

    /**
     * Writes displayId into a public field on the params object by reflection. The window only
     * picks this up when the params are next handed to the window manager.
     */
    public void setPreferredDisplay(WindowManager.LayoutParams layoutParams, int displayId) {
        if (layoutParams == null) {
            return;
        }
        LogUtils.logInfo("SystemServicesProxy", "setPreferedDisplay setPreferPrimary : " + displayId);
        Class<?> cls = layoutParams.getClass();
        try {
            ReflectionUtils.setPublicField(cls, "preferedDisplay", layoutParams, Integer.valueOf(displayId));
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "Error call setPreferedDisplay : " + e);
        }
    }

    /**
     * Reads the primary or secondary preference constant from the params class, then stores it in
     * the same field that setPreferredDisplay writes. A value of 0, whether from a missing
     * constant or a constant that really is 0, leaves the params untouched.
     */
    public void setPreferredDisplayByFlag(WindowManager.LayoutParams layoutParams, boolean preferPrimary) {
        if (layoutParams == null) {
            return;
        }
        LogUtils.logInfo("SystemServicesProxy", "setPreferedDisplay setPreferPrimary : " + preferPrimary);
        Class<?> cls = layoutParams.getClass();
        int intValue = 0;
        try {
            String str = preferPrimary ? "PREFER_DISPLAY_PRIMARY" : "PREFER_DISPLAY_SECONDARY";
            Field publicField = ReflectionUtils.getPublicField(cls, str);
            if (publicField != null) {
                intValue = ((Integer) ReflectionUtils.getFieldValue(publicField, layoutParams)).intValue();
            }
            if (intValue != 0) {
                ReflectionUtils.setPublicField(cls, "preferedDisplay", layoutParams, Integer.valueOf(intValue));
            }
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "Error call setPreferedDisplay : " + e);
        }
    }

    /**
     * Two-argument reflective call through invokeReflectively with the package and a timeout; any
     * failure only logs a warning.
     */
    public void freezeSpecialMultiWindow(String pendingPackage, int timeout) {
        invokeReflectively(this.activityManagerService, "specialFreezingMultiWindow", pendingPackage, Integer.valueOf(timeout));
    }

    /**
     * The map is passed through as-is. The last declared method with the matching name is used,
     * and failures are logged at debug level.
     */
    public void pushMultiWindowConfig(HashMap map) {
        Method method = null;
        if (this.activityManagerService == null) {
            return;
        }
        try {
            Class<?> cls = this.activityManagerService.getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("updateMultiWindowConfig".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                method.invoke(this.activityManagerService, map);
            }
        } catch (Exception e) {
            LogUtils.logDebug("SystemServicesProxy", "updateMultiWindowConfigRef-e = " + e);
        }
    }

    /**
     * No null check on the service: a null activityManagerService throws inside the try and ends
     * as a warning, like a missing method.
     */
    public void addActivityObserver(IActivityObserver activityObserver) {
        Method method2 = null;
        try {
            Class<?> cls = this.activityManagerService.getClass();
            if (cls != null) {
                for (Method method : cls.getDeclaredMethods()) {
                    if ("registerActivityObserver".equals(method.getName())) {
                        method2 = method;
                    }
                }
            }
            if (method2 != null) {
                method2.invoke(this.activityManagerService, activityObserver);
            } else {
                LogUtils.logWarn("SystemServicesProxy", "registerActivityObserver not implement in IActivityManager");
            }
        } catch (Exception e) {
            LogUtils.logWarn("SystemServicesProxy", "registerActivityObserver-e = " + e);
        }
    }

    /**
     * Pushes the pause-rotation flag to the window manager. It does nothing unless it is setting
     * the flag or a set is still outstanding, so a redundant clear never reaches the service.
     * Setting arms the two-second reset: set at 0 s, reset at 2 s; set again at 1.5 s, the reset
     * moves to 3.5 s.
     */
    public void updatePauseRotationFlag(boolean shouldSetPauseRotationFlag) {
        Method method = null;
        if (this.windowManager == null) {
            return;
        }
        if (isPauseRotationFlagSet() || shouldSetPauseRotationFlag) {
            try {
                Class<?> cls = this.windowManagerService.getClass();
                if (cls != null) {
                    for (Method method2 : cls.getDeclaredMethods()) {
                        if ("setVivoPauseRotationFlag".equals(method2.getName())) {
                            method = method2;
                        }
                    }
                }
                if (method != null) {
                    method.invoke(this.windowManagerService, Boolean.valueOf(shouldSetPauseRotationFlag));
                    LogUtils.logInfo("SystemServicesProxy", "setVivoPauseRotationFlag " + shouldSetPauseRotationFlag);
                    if (shouldSetPauseRotationFlag) {
                        this.pauseRotationFlagSet = 1;
                        Handler handler = this.handler;
                        if (handler != null && this.pauseRotationCheck != null) {
                            handler.removeCallbacks(this.pauseRotationCheck);
                            this.handler.postDelayed(this.pauseRotationCheck, 2000L);
                        }
                    } else {
                        // Clearing does not cancel the pending reset; when that runnable fires it
                        // sees -1 and does nothing.
                        this.pauseRotationFlagSet = -1;
                    }
                }
            } catch (Exception e) {
                LogUtils.logDebug("SystemServicesProxy", "setVivoPauseRotationFlag-e = " + e);
            }
        }
    }

    /**
     * Sends the enable state, direct-freeform state and scale to the task manager by a
     * name-matched method; it is silently skipped when the method is absent. freeformCheck is the
     * main caller, passing the shared values.
     */
    public void enableFreeformRuntime(boolean enable, boolean isInDirectFreeForm, float freeformScale) {
        Method method = null;
        if (this.activityTaskManager == null) {
            return;
        }
        try {
            Class<?> cls = this.activityTaskManager.getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("enableVivoFreeformRuntime".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                LogUtils.logInfo("SystemServicesProxy", "enableVivoFreeFormRuntime enable:" + enable + " inDirectFreeformState:" + isInDirectFreeForm + " freeformScale:" + freeformScale);
                method.invoke(this.activityTaskManager, Boolean.valueOf(enable), Boolean.valueOf(isInDirectFreeForm), Float.valueOf(freeformScale));
            }
        } catch (Exception e) {
            LogUtils.logDebug("SystemServicesProxy", "enableVivoFreeFormRuntime-e = " + e);
        }
    }

    /**
     * Coordinates are truncated toward zero before the test, and Rect.contains includes the left
     * and top edges but excludes right and bottom. Example: bounds (0,0,1080,1200) contain (500.7,
     * 1199.9) as (500, 1199), but not (500, 1200.0).
     */
    public boolean isPointInDockTask(float x, float y) {
        ActivityTaskManager.RootTaskInfo dockRootTaskInfo = getDockRootTaskInfo();
        return (dockRootTaskInfo == null || dockRootTaskInfo.bounds == null || !dockRootTaskInfo.bounds.contains((int) x, (int) y)) ? false : true;
    }

    /**
     * Returns 0 without querying when the activity manager is missing; otherwise asks for the
     * current user on every call.
     */
    public int getCurrentUser() {
        ActivityManager activityManager = this.activityManager;
        if (activityManager == null) {
            LogUtils.logError("SystemServicesProxy", "getCurrentUser mAm is null");
            return 0;
        }
        return ActivityManager.getCurrentUser();
    }

    /**
     * Same single-task query as getRunningTaskPrimaryDisplay, but against display id 4096; null
     * when nothing comes back.
     */
    public ActivityManager.RunningTaskInfo getRunningTaskSecondaryDisplay(int windowingMode, int activityType) {
        List<ActivityManager.RunningTaskInfo> filteredTasksOnDisplay = getFilteredTasksOnDisplay(1, windowingMode, activityType, 4096);
        if (filteredTasksOnDisplay.isEmpty()) {
            LogUtils.logDebug("SystemServicesProxy", "getRunningTaskSecondaryDisplay, back screen tasks is null");
            return null;
        }
        LogUtils.logDebug("SystemServicesProxy", "getRunningTaskSecondaryDisplay, back screen tasks.is " + filteredTasksOnDisplay);
        return filteredTasksOnDisplay.get(0);
    }

    /**
     * getInt without a default throws when the setting is absent, and that case answers true. A
     * stored 1 gives true; any other stored value gives false.
     */
    public boolean isNavBarPositionRight(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), "nav_bar_landscape_position") == 1;
        } catch (Exception unused) {
            LogUtils.logDebug("SystemServicesProxy", "Get navigation bar position error : SettingNotFoundException");
            return true;
        }
    }

    /**
     * Passes the map to the task manager's freeform config method, found by name; this is the
     * task-manager counterpart of pushMultiWindowConfig.
     */
    public void updateFreeformConfig(HashMap map) {
        Method method = null;
        if (this.activityTaskManager == null) {
            return;
        }
        try {
            Class<?> cls = this.activityTaskManager.getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("updateVivoFreeformConfig".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                method.invoke(this.activityTaskManager, map);
            }
        } catch (Exception e) {
            LogUtils.logDebug("SystemServicesProxy", "updateVivoFreeFormConfigRef-e = " + e);
        }
    }

    /**
     * Mirror of addActivityObserver for unregistering; a missing method, null service or failed
     * call only logs a warning.
     */
    public void removeActivityObserver(IActivityObserver activityObserver) {
        Method method2 = null;
        try {
            Class<?> cls = this.activityManagerService.getClass();
            if (cls != null) {
                for (Method method : cls.getDeclaredMethods()) {
                    if ("unregisterActivityObserver".equals(method.getName())) {
                        method2 = method;
                    }
                }
            }
            if (method2 != null) {
                method2.invoke(this.activityManagerService, activityObserver);
            } else {
                LogUtils.logWarn("SystemServicesProxy", "unregisterActivityObserver not implement in IActivityManager");
            }
        } catch (Exception e) {
            LogUtils.logWarn("SystemServicesProxy", "unregisterActivityObserver-e = " + e);
        }
    }

    /**
     * A null or empty package is ignored and the previously stored pendingPackage is kept.
     * Otherwise the field is updated before the reflective call, so it changes even if the call
     * fails.
     */
    public void setPendingPackageInSplit(String pendingPackage) {
        if (this.activityManagerService == null) {
            return;
        }
        if (pendingPackage != null && !pendingPackage.equals("")) {
            this.pendingPackage = pendingPackage;
            invokeReflectively(this.activityManagerService, "setVivoPendingPackageInSplit", pendingPackage);
        }
    }

    /**
     * Thin delegate to the private helper, which caches its reflective handle statically.
     */
    public void disableAnimChange(String pendingPackage, int timeout) {
        invokeDisableMiniLauncherAnimChange(pendingPackage, timeout);
    }

    /**
     * Same guard and two-second timeout as updatePauseRotationFlag, with two differences. The
     * reflective method is cached in a field after the first successful lookup. Clearing also
     * cancels any pending reset, so a later set gets a fresh two seconds.
     */
    public void setFloatMessageFlag(boolean enable) {
        if (this.activityManager == null) {
            return;
        }
        if (isFloatMessageFlagSet() || enable) {
            try {
                if (this.floatMessageMethod == null) {
                    Class<?> cls = this.activityManagerService.getClass();
                    if (cls != null) {
                        for (Method method : cls.getDeclaredMethods()) {
                            if ("setVivoFloatMessageFlag".equals(method.getName())) {
                                this.floatMessageMethod = method;
                            }
                        }
                    }
                }
                if (this.floatMessageMethod != null) {
                    this.floatMessageMethod.invoke(this.activityManagerService, Boolean.valueOf(enable));
                    LogUtils.logInfo("SystemServicesProxy", "setVivoFloatMessageFlag " + enable);
                    if (enable) {
                        this.floatMessageFlagSet = 1;
                        if (this.handler != null && this.floatMessageCheck != null) {
                            if (this.handler.hasCallbacks(this.floatMessageCheck)) {
                                this.handler.removeCallbacks(this.floatMessageCheck);
                            }
                            this.handler.postDelayed(this.floatMessageCheck, 2000L);
                        }
                    } else {
                        this.floatMessageFlagSet = -1;
                        Handler handler = this.handler;
                        if (handler != null) {
                            Runnable runnable = this.floatMessageCheck;
                            if (runnable != null && handler.hasCallbacks(runnable)) {
                                this.handler.removeCallbacks(this.floatMessageCheck);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.logDebug("SystemServicesProxy", "setVivoFloatMessageFlag-e = " + e);
            }
        }
    }

    /**
     * Display 0 is the platform's default display id.
     */
    public boolean isDefaultDisplay(int displayId) {
        return displayId == 0;
    }

    /**
     * Single-argument reflective call with the hide flag; nothing happens when the service is
     * missing.
     */
    public void hideSoftInputBeforeSplit(boolean hide) {
        if (this.activityManagerService == null) {
            return;
        }
        invokeReflectively(this.activityManagerService, "hideSoftIfNeededBeforSplit", Boolean.valueOf(hide));
    }

    /**
     * The swipe-to-freeform gesture is refused while the system runs a recents animation or the
     * device is in lock task mode.
     */
    public boolean isSwipeBlocked() {
        // Short-circuit order: the reflective animation check runs first, and the lock-task query
        // is skipped when it already answers true.
        return hasRecentAnimation() || isLockTaskModeActive();
    }

    /**
     * Asks the task manager whether recents may flip (rotate) with the device. False where the
     * host has no such call.
     */
    public boolean isRecentsFlipEnabled() {
        Object enabled = invokeReflectively(this.activityTaskManager, "isRecentsFlipEnabled");
        // The instanceof test turns a null result from a failed or absent call into false.
        return enabled instanceof Boolean && (Boolean) enabled;
    }

    /**
     * Only lock-task state 2 counts as active; any other state, or a remote failure, gives false.
     */
    public boolean isLockTaskModeActive() {
        if (this.activityManagerService == null) {
            return false;
        }
        boolean active = false;
        try {
            if (this.activityTaskManager.getLockTaskModeState() == 2) {
                active = true;
            }
        } catch (RemoteException unused) {
        }
        return active;
    }

    /**
     * Uses the statically cached handle, resolving it on first use. False when the method is
     * absent or any call fails.
     */
    public boolean isTaskAboveHome(int taskId) {
        Boolean bool = false;
        if (isTaskAboveHomeMethod == null) {
            try {
                isTaskAboveHomeMethod = ReflectionUtils.findDeclaredMethod(this.activityTaskManager.getClass(), "isTaskAboveHome", new Class[]{Integer.TYPE});
            } catch (NoSuchMethodException | SecurityException e) {
                LogUtils.logError("SystemServicesProxy", "Error calling getDeclaredMethod in isTaskAboveHome : " + e);
            }
        }
        if (isTaskAboveHomeMethod == null) {
            return false;
        }
        try {
            // A null result would throw during unboxing; the generic catch absorbs that, so false
            // is returned.
            bool = ((Boolean) ReflectionUtils.invokeMethod(isTaskAboveHomeMethod, this.activityTaskManager, Integer.valueOf(taskId))).booleanValue();
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e2) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in isTaskAboveHome : " + e2);
        } catch (Exception e3) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in isTaskAboveHome : " + e3);
        }
        return bool.booleanValue();
    }

    /**
     * True when any root task's top activity belongs to packageName; root tasks without a top
     * activity are skipped.
     */
    public boolean isPackageInRootTasks(String packageName) {
        List<ActivityTaskManager.RootTaskInfo> allRootTaskInfos = getAllRootTaskInfos();
        for (ActivityTaskManager.RootTaskInfo rootTaskInfo : allRootTaskInfos) {
            if (rootTaskInfo != null && rootTaskInfo.topActivity != null && packageName.equals(rootTaskInfo.topActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the left edge by the navigation-bar height only at rotation 3 with a visible bar that
     * is not placed on the right. Example: left 500 and a bar height of 120 give 380; any other
     * rotation returns 500 unchanged.
     */
    public int adjustForNavBarOffset(int left) {
        return (3 == getRotation() && isNavBarVisible() && !isNavBarPositionRight(this.context)) ? left - SmartMultWindowUtils.get_navigation_bar_height(this.context) : left;
    }

    /**
     * Always the full physical panel size at the origin, unlike getDisplayBounds, which may
     * exclude the navigation bar.
     */
    public Rect getRealDisplayBounds() {
        Rect rect = new Rect();
        if (this.display == null) {
            return rect;
        }
        Point point = new Point();
        this.display.getRealSize(point);
        rect.set(0, 0, point.x, point.y);
        return rect;
    }

    /**
     * Single boolean reflective call on the window manager service through invokeReflectively.
     */
    public void keepOrientationSensor(boolean keepSensor) {
        invokeReflectively(this.windowManagerService, "keepOrientationSensorMultiWindow", Boolean.valueOf(keepSensor));
    }

    /**
     * In landscape (rotation 1 or 3) with the fullscreen flag off, raises x to at least the
     * status-bar height. Example: status bar 80 and x 30 give 80, x 120 stays 120. Portrait
     * returns x unchanged.
     */
    public int clampToMinimumSize(int x) {
        int rotation = getRotation();
        if ((1 == rotation || 3 == rotation) && SmartMultWindowUtils.isFullscreenFlagOff(this.context)) {
            int statusBarHeight = SmartMultWindowUtils.getStatusBarHeight(this.context);
            if (x < statusBarHeight) {
                return statusBarHeight;
            }
        }
        return x;
    }

    /**
     * Records the guide state on the window manager by a name-matched method; missing methods and
     * failures are only logged.
     */
    public void setFreeformDragResizeGuide(boolean hasDone) {
        Method method = null;
        if (this.windowManagerService == null) {
            return;
        }
        try {
            Class<?> cls = this.windowManagerService.getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("setFreeformDragResizeGuideState".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                method.invoke(this.windowManagerService, Boolean.valueOf(hasDone));
            }
        } catch (Exception e) {
            LogUtils.logDebug("SystemServicesProxy", "setFreeformDragResizeGuideState-e = " + e);
        }
    }

    /**
     * Reflects the last value this instance pushed, not a fresh query of the window manager.
     */
    public boolean isPauseRotationFlagSet() {
        return 1 == this.pauseRotationFlagSet;
    }

    /**
     * Returns the root task with windowing mode 1 and activity type 0 on the given display. Both
     * remote errors and a null task manager reference end in null.
     */
    public ActivityTaskManager.RootTaskInfo getFullScreenRootTaskInfo(int displayId) {
        ActivityTaskManager.RootTaskInfo rootTaskInfo;
        if (this.activityTaskManager == null) {
            return null;
        }
        try {
            rootTaskInfo = this.activityTaskManager.getRootTaskInfoOnDisplay(1, 0, displayId);
            LogUtils.logDebug("SystemServicesProxy", "getTopFullScreenRootTaskInfoFreeform() : fullscreenRootTaskInfo=" + rootTaskInfo);
        } catch (RemoteException e) {
            rootTaskInfo = null;
            e.printStackTrace();
        } catch (NullPointerException e2) {
            rootTaskInfo = null;
            e2.printStackTrace();
        }
        return rootTaskInfo;
    }

    /**
     * Like isPauseRotationFlagSet, this reflects only what this instance last pushed.
     */
    public boolean isFloatMessageFlagSet() {
        return 1 == this.floatMessageFlagSet;
    }

    /**
     * Fetches just one task, the most recent, from a fresh task-manager handle; null when the list
     * is empty or the call fails.
     */
    public ActivityManager.RunningTaskInfo getRunningTask() {
        try {
            List tasks = ActivityTaskManager.getService().getTasks(1, false, false, Display.INVALID_DISPLAY);
            if (tasks.isEmpty()) {
                return null;
            }
            return (ActivityManager.RunningTaskInfo) tasks.get(0);
        } catch (RemoteException unused) {
            return null;
        }
    }

    /**
     * Static handle resolved on first use against the window manager service, then invoked with
     * the duration; a missing method only logs a warning.
     */
    public void disableMiniLauncherNavColor(int duration) {
        LogUtils.logDebug("SystemServicesProxy", "disableMiniLauncherNavColorState timeout " + duration);
        if (disableNavColorMethod == null) {
            try {
                disableNavColorMethod = ReflectionUtils.findDeclaredMethod(WindowManagerGlobal.getWindowManagerService().getClass(), "disableMiniLauncherNavColorState", new Class[]{Integer.TYPE});
            } catch (NoSuchMethodException | SecurityException e) {
                LogUtils.logError("SystemServicesProxy", "Error calling getDeclaredMethod in disableMiniLauncherNavColorState : " + e);
            }
        }
        if (disableNavColorMethod == null) {
            LogUtils.logWarn("SystemServicesProxy", "Error calling getDeclaredMethod in disableMiniLauncherNavColorState is null");
            return;
        }
        try {
            ReflectionUtils.invokeMethod(disableNavColorMethod, WindowManagerGlobal.getWindowManagerService(), Integer.valueOf(duration));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e2) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in disableMiniLauncherNavColorState : " + e2);
        } catch (Exception e3) {
            LogUtils.logError("SystemServicesProxy", "Error calling invokeMethod in disableMiniLauncherNavColorState : " + e3);
        }
    }

    /**
     * Fetches two tasks so a freeform task on top (mode 5) can be skipped in favour of the one
     * beneath it. If only the freeform task exists it is returned anyway. Example: [freeform A,
     * fullscreen B] returns B; [fullscreen B, A] returns B directly.
     */
    public ActivityManager.RunningTaskInfo getRunningTaskConsiderFreeform() {
        try {
            List tasks = ActivityTaskManager.getService().getTasks(2, false, false, Display.INVALID_DISPLAY);
            if (tasks.isEmpty()) {
                return null;
            }
            ActivityManager.RunningTaskInfo runningTaskInfo = (ActivityManager.RunningTaskInfo) tasks.get(0);
            if (runningTaskInfo != null && runningTaskInfo.configuration.windowConfiguration.getWindowingMode() == 5) {
                if (tasks.size() < 2) {
                    return runningTaskInfo;
                }
                LogUtils.logWarn("SystemServicesProxy", "getRunningTaskConsiderFreeform, got freeform task, find again");
                return (ActivityManager.RunningTaskInfo) tasks.get(1);
            }
            return runningTaskInfo;
        } catch (RemoteException unused) {
            return null;
        }
    }

    /**
     * Returns null when the task manager is missing. Otherwise it returns the service's list, or
     * the initial empty list after a remote failure.
     */
    public List<ActivityTaskManager.RootTaskInfo> getAllRootTaskInfos() {
        List<ActivityTaskManager.RootTaskInfo> arrayList = new ArrayList<>();
        if (this.activityTaskManager == null) {
            return null;
        }
        try {
            arrayList = this.activityTaskManager.getAllRootTaskInfos();
            LogUtils.logDebug("SystemServicesProxy", "get root task infos : list=" + arrayList.size());
            return arrayList;
        } catch (RemoteException | NullPointerException e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
            return arrayList;
        }
    }

    /**
     * True as soon as any root task on display 0 reports itself visible; false when the list is
     * null or no such task is found.
     */
    public boolean isDefaultDisplayTaskVisible() {
        List<ActivityTaskManager.RootTaskInfo> allRootTaskInfos = getAllRootTaskInfos();
        if (allRootTaskInfos == null) {
            return false;
        }
        for (int i = 0; i < allRootTaskInfos.size(); i++) {
            ActivityTaskManager.RootTaskInfo rootTaskInfo = allRootTaskInfos.get(i);
            if (rootTaskInfo.displayId == 0 && rootTaskInfo.visible) {
                return true;
            }
        }
        return false;
    }

    /**
     * Longer side of the physical panel regardless of rotation. Example: 1080x2400 gives 2400, and
     * the same panel rotated still gives 2400.
     */
    public int getMaxDisplaySide() {
        Rect realDisplayBounds = getRealDisplayBounds();
        return realDisplayBounds.width() > realDisplayBounds.height() ? realDisplayBounds.width() : realDisplayBounds.height();
    }

    /**
     * Rotations 0 and 2 count as portrait; the rotation is read from the display twice.
     */
    public boolean isPortrait() {
        return this.display.getRotation() == 0 || this.display.getRotation() == 2;
    }

    public int getRotation() {
        return this.display.getRotation();
    }

    /**
     * Same query as getDockRootTaskInfo, but a remote failure is logged before null is returned.
     */
    public ActivityTaskManager.RootTaskInfo getSplitRootTaskInfo() {
        ActivityTaskManager.RootTaskInfo rootTaskInfo;
        try {
            rootTaskInfo = this.activityTaskManager.getRootTaskInfo(3, 0);
        } catch (RemoteException e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
            rootTaskInfo = null;
        }
        return rootTaskInfo;
    }

    /**
     * True while a visible split (docked) root task exists.
     */
    public boolean isSplitScreenActive() {
        // Both a missing split root and an invisible one give false.
        ActivityTaskManager.RootTaskInfo splitRootTaskInfo = getSplitRootTaskInfo();
        return splitRootTaskInfo != null && splitRootTaskInfo.visible;
    }

    /**
     * Root task in windowing mode 4, the same mode findSplitSecondaryRootTaskInfo scans for; null
     * on a remote failure.
     */
    public ActivityTaskManager.RootTaskInfo getSecondaryRootTaskInfo() {
        ActivityTaskManager.RootTaskInfo rootTaskInfo;
        try {
            rootTaskInfo = this.activityTaskManager.getRootTaskInfo(4, 0);
        } catch (RemoteException e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
            rootTaskInfo = null;
        }
        return rootTaskInfo;
    }

    /**
     * Unlike the other lookups, this one passes windowing mode 0 with activity type 3, so the
     * match is driven by activity type.
     */
    public ActivityTaskManager.RootTaskInfo getAuxRootTaskInfo() {
        ActivityTaskManager.RootTaskInfo rootTaskInfo;
        try {
            rootTaskInfo = this.activityTaskManager.getRootTaskInfo(0, 3);
        } catch (RemoteException e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
            rootTaskInfo = null;
        }
        return rootTaskInfo;
    }

    /**
     * First root task, in service order, with activity type 1 and windowing mode 1 or 4. Null when
     * the list is null or no root task matches.
     */
    public ActivityTaskManager.RootTaskInfo getStandardRootTaskInfo() {
        ActivityTaskManager.RootTaskInfo rootTaskInfo = null;
        List<ActivityTaskManager.RootTaskInfo> allRootTaskInfos = getAllRootTaskInfos();
        if (allRootTaskInfos == null) {
            return null;
        }
        int i = 0;
        while (true) {
            if (i >= allRootTaskInfos.size()) {
                break;
            }
            ActivityTaskManager.RootTaskInfo rootTaskInfo2 = allRootTaskInfos.get(i);
            WindowConfiguration windowConfiguration = rootTaskInfo2.configuration.windowConfiguration;
            int activityType = windowConfiguration.getActivityType();
            int windowingMode = windowConfiguration.getWindowingMode();
            if (activityType == 1 && (windowingMode == 1 || windowingMode == 4)) {
                rootTaskInfo = rootTaskInfo2;
                break;
            }
            i++;
        }
        return rootTaskInfo;
    }

    /**
     * Linear scan for the first root task in windowing mode 4; null when none is found.
     */
    public ActivityTaskManager.RootTaskInfo findSplitSecondaryRootTaskInfo() {
        List<ActivityTaskManager.RootTaskInfo> allRootTaskInfos = getAllRootTaskInfos();
        for (int i = 0; i < allRootTaskInfos.size(); i++) {
            ActivityTaskManager.RootTaskInfo rootTaskInfo = allRootTaskInfos.get(i);
            if (rootTaskInfo.configuration.windowConfiguration.getWindowingMode() == 4) {
                return rootTaskInfo;
            }
        }
        return null;
    }

    /**
     * Puts the divider centre half a divider width beyond the docked root's edge: the bottom edge
     * in portrait, the right edge at rotation 1, the left edge at rotation 3. Example: portrait
     * bottom 1200 with a 20-pixel divider gives 1210. A result of 0 or below falls back to half
     * the longer side. Example: left 0 at rotation 3 gives -10, so a 2400-pixel panel returns
     * 1200.
     */
    public int getDividerPosition() {
        ActivityTaskManager.RootTaskInfo dockRootTaskInfo = getDockRootTaskInfo();
        if (dockRootTaskInfo != null) {
            int dividerSize = StackDividerProvider.getInstance().getDividerSize();
            int position;
            if (isPortrait()) {
                position = dockRootTaskInfo.bounds.bottom + (dividerSize / 2);
            } else {
                int rotation = getRotation();
                position = 1 == rotation ? dockRootTaskInfo.bounds.right + (dividerSize / 2) : 3 == rotation ? dockRootTaskInfo.bounds.left - (dividerSize / 2) : 0;
            }
            return position > 0 ? position : getMaxDisplaySide() / 2;
        }
        LogUtils.logError("SystemServicesProxy", "getDividerPosByDockRootTaskInfo-sInfo is NULL , return default value.");
        return getMaxDisplaySide() / 2;
    }

    /**
     * Looks up the freeform root task (mode 5). freeformCheck treats a non-null result as freeform
     * being active.
     */
    public ActivityTaskManager.RootTaskInfo getCurrentFreeformRootTaskInfo() {
        ActivityTaskManager.RootTaskInfo rootTaskInfo;
        try {
            rootTaskInfo = this.activityTaskManager.getRootTaskInfo(5, 0);
        } catch (RemoteException e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
            rootTaskInfo = null;
        }
        if (rootTaskInfo != null) {
            LogUtils.logDebug("SystemServicesProxy", "getCurrentFreeFormRootTaskInfo rootTaskInfo : " + rootTaskInfo.toString());
        }
        return rootTaskInfo;
    }

    /**
     * Name-matched reflective getter on the task manager; null when the service or method is
     * missing or the call fails.
     */
    public ActivityTaskManager.RootTaskInfo getMinimizedFreeformRootTaskInfo() {
        LogUtils.logInfo("SystemServicesProxy", "getMinimizedFreeFormRootTaskInfo");
        ActivityTaskManager.RootTaskInfo rootTaskInfo = null;
        Method method = null;
        if (this.activityTaskManager == null) {
            LogUtils.logError("SystemServicesProxy", "mIatm is null , return null.");
            return null;
        }
        try {
            Class<?> cls = this.activityTaskManager.getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("getVivoFreeformRootTaskInfo".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                rootTaskInfo = (ActivityTaskManager.RootTaskInfo) method.invoke(this.activityTaskManager, new Object[0]);
            }
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "getMinimizedFreeFormRootTaskInfo-e = " + e);
        }
        LogUtils.logInfo("SystemServicesProxy", "resultInfo = " + rootTaskInfo);
        return rootTaskInfo;
    }

    /**
     * Thin wrapper that turns a remote failure into null after logging it.
     */
    public ActivityTaskManager.RootTaskInfo getFocusedRootTaskInfoSafe() {
        ActivityTaskManager.RootTaskInfo rootTaskInfo;
        try {
            rootTaskInfo = this.activityTaskManager.getFocusedRootTaskInfo();
        } catch (RemoteException e) {
            LogUtils.logError("SystemServicesProxy", "Exception e  = " + e);
            rootTaskInfo = null;
        }
        return rootTaskInfo;
    }

    /**
     * Visible frame of the currently focused window from a name-matched window manager method;
     * null when the method is missing or the call fails.
     */
    public Rect getFreeformVisibleFrame() {
        LogUtils.logInfo("SystemServicesProxy", "getFreeFormTaskVisibleFrame");
        Rect rect = null;
        Method method = null;
        try {
            Class<?> cls = WindowManagerGlobal.getWindowManagerService().getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("getCurFocusWindowVisibleFrame".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                rect = (Rect) method.invoke(WindowManagerGlobal.getWindowManagerService(), new Object[0]);
            }
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "getFreeFormTaskVisibleFrame-e = " + e);
        }
        LogUtils.logInfo("SystemServicesProxy", "resultRect = " + rect);
        return rect;
    }

    /**
     * False when the method is missing or the call fails; the service is fetched from
     * WindowManagerGlobal on each use.
     */
    public boolean isAdjustForLeftNavBar() {
        LogUtils.logInfo("SystemServicesProxy", "getIsAdjustForLeftNavBar");
        boolean adjusted = false;
        Method method = null;
        try {
            Class<?> cls = WindowManagerGlobal.getWindowManagerService().getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("isAdjustedForLeftNavBar".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                adjusted = ((Boolean) method.invoke(WindowManagerGlobal.getWindowManagerService(), new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "getIsAdjustForLeftNavBar-e = " + e);
        }
        LogUtils.logInfo("SystemServicesProxy", "result = " + adjusted);
        return adjusted;
    }

    /**
     * Defaults to true when the window manager method is absent or fails. getDisplayBounds and
     * adjustForNavBarOffset therefore assume a visible bar in that case.
     */
    public boolean isNavBarVisible() {
        LogUtils.logInfo("SystemServicesProxy", "isNavigationbarVisible");
        boolean visible = true;
        Method method = null;
        try {
            Class<?> cls = WindowManagerGlobal.getWindowManagerService().getClass();
            if (cls != null) {
                for (Method method2 : cls.getDeclaredMethods()) {
                    if ("isNavigationbarVisible".equals(method2.getName())) {
                        method = method2;
                    }
                }
            }
            if (method != null) {
                visible = ((Boolean) method.invoke(WindowManagerGlobal.getWindowManagerService(), new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            LogUtils.logError("SystemServicesProxy", "getFreeFormTaskVisibleFrame-e = " + e);
        }
        LogUtils.logInfo("SystemServicesProxy", "res = " + visible);
        return visible;
    }

    /**
     * The setting defaults to 0 when unset, which counts as off; only a non-zero value turns the
     * result to false.
     */
    public boolean isNavigationGestureOff() {
        boolean off = true;
        try {
            if (Settings.Secure.getInt(this.context.getContentResolver(), "navigation_gesture_on", 0) != 0) {
                off = false;
            }
        } catch (Exception unused) {
            LogUtils.logWarn("SystemServicesProxy", "Get navigation bar settings error : SettingNotFoundException");
        }
        LogUtils.logInfo("SystemServicesProxy", "res = " + off);
        return off;
    }

    /**
     * Exact inverse of isNavigationGestureOff, so an unset setting reads as gestures off.
     */
    public boolean isNavigationGestureOn() {
        return !isNavigationGestureOff();
    }
}
