/*
 * Replaces three static service getters under Robolectric with java.lang.reflect.Proxy objects.
 * Their handlers pick a few methods by name and forward every other call to a Robolectric proxy of
 * the same interface. The task state lives only in ShadowActivityManager's task list: every answer
 * is rebuilt from am().getRunningTasks on each call, and removeTasks and resizeTask change that
 * list or its entries, so later calls see the change. Windows reads its freeform task through
 * Tasks.rootTask, so it depends on the same list.
 */
package com.vivo.smartmultiwindow;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.WindowConfiguration;
import android.content.Context;
import android.content.pm.UserInfo;
import android.graphics.Rect;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

/**
 * System binder calls that Robolectric answers only with defaults, answered from what Robolectric's
 * ActivityManager shadow holds: IActivityTaskManager.getTasks gets the tasks given through
 * ShadowActivityManager.setTasks (top first), getAllRootTaskInfos those tasks each as a visible
 * root task, getRootTaskInfo(mode, type) the first of them in that windowing mode,
 * removeRootTasksInWindowingModes drops the tasks in those modes, resizeTask sets the task's bounds,
 * IActivityManager.getCurrentUser the user of ActivityManager.getCurrentUser(). Every other call
 * keeps Robolectric's default answer.
 * The host window manager's own getCurFocusWindowVisibleFrame (found by reflection) gives the top
 * freeform task's frame on screen: its bounds shrunk by the Settings drag_resize_scale.
 * Use: @Config(shadows = {HostSystem.Tasks.class, HostSystem.Users.class}), and HostSystem.Windows.
 */
public final class HostSystem {
    private HostSystem() {
    }

    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class Tasks {
        @Implementation
        protected static IActivityTaskManager getService() {
            // Receives every IActivityTaskManager call that the handler below does not pick out by
            // name.
            IActivityTaskManager defaults = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            // Matching is by name only, so every overload of a name takes its branch. Arguments
            // are taken by position: args[0] is getTasks' maximum count, getRootTaskInfo's
            // windowing mode and resizeTask's task id.
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) ->
                            method.getName().equals("getTasks") ? am().getRunningTasks((Integer) args[0])
                                    : method.getName().equals("getAllRootTaskInfos") ? rootTasks()
                                    : method.getName().equals("getRootTaskInfo") ? rootTask((Integer) args[0])
                                    : method.getName().equals("removeRootTasksInWindowingModes")
                                            ? removeTasks((int[]) args[0])
                                    : method.getName().equals("resizeTask") ? resizeTask((Integer) args[0], (Rect) args[1])
                                    : method.invoke(defaults, args));
        }

        /** Each running task as a visible root task holding just that task. */
        static List<ActivityTaskManager.RootTaskInfo> rootTasks() {
            List<ActivityTaskManager.RootTaskInfo> roots = new ArrayList<>();
            // Integer.MAX_VALUE asks for the whole list, in the order setTasks gave it.
            for (ActivityManager.RunningTaskInfo task : am().getRunningTasks(Integer.MAX_VALUE)) {
                ActivityTaskManager.RootTaskInfo root = new ActivityTaskManager.RootTaskInfo();
                root.taskId = task.taskId;
                root.topActivity = task.topActivity;
                root.visible = true;
                root.displayId = task.displayId;
                root.childTaskIds = new int[] {task.taskId};
                // A task set without a topActivity makes this throw NullPointerException.
                root.childTaskNames = new String[] {task.topActivity.flattenToString()};
                root.childTaskUserIds = new int[] {task.userId};
                root.childTaskBounds = new Rect[] {task.configuration.windowConfiguration.getBounds()};
                root.configuration.setTo(task.configuration);
                roots.add(root);
            }
            return roots;
        }

        static ActivityTaskManager.RootTaskInfo rootTask(int windowingMode) {
            for (ActivityTaskManager.RootTaskInfo root : rootTasks()) {
                // The first match wins, so with the tasks top first this is the topmost task in
                // that mode; the result is null when none is.
                if (root.configuration.windowConfiguration.getWindowingMode() == windowingMode) {
                    return root;
                }
            }
            return null;
        }

        static Object removeTasks(int[] windowingModes) {
            List<ActivityManager.RunningTaskInfo> kept = new ArrayList<>();
            for (ActivityManager.RunningTaskInfo task : am().getRunningTasks(Integer.MAX_VALUE)) {
                int mode = task.configuration.windowConfiguration.getWindowingMode();
                // A task is kept when its mode is in none of the given modes, so an empty array
                // keeps every task.
                if (java.util.Arrays.stream(windowingModes).noneMatch(m -> m == mode)) {
                    kept.add(task);
                }
            }
            org.robolectric.Shadows.shadowOf(am()).setTasks(kept);
            return null;
        }

        static boolean resizeTask(int taskId, Rect bounds) {
            for (ActivityManager.RunningTaskInfo task : am().getRunningTasks(Integer.MAX_VALUE)) {
                if (task.taskId == taskId) {
                    task.configuration.windowConfiguration.setBounds(bounds);
                    return true;
                }
            }
            // Returns false when no task has that id, and the list is left unchanged.
            return false;
        }
    }

    /** The host window manager's call beside IWindowManager's. */
    public interface FocusFrame {
        Rect getCurFocusWindowVisibleFrame();
    }

    @Implements(value = WindowManagerGlobal.class, isInAndroidSdk = false)
    public static class Windows extends ShadowWindowManagerGlobal {
        @Implementation
        public static Object getWindowManagerService() throws RemoteException {
            Object robolectric = ShadowWindowManagerGlobal.getWindowManagerService();
            // The proxy implements both interfaces, so the window manager can be cast to
            // FocusFrame or its getCurFocusWindowVisibleFrame method looked up, while every
            // IWindowManager call still goes to Robolectric's service.
            return Proxy.newProxyInstance(FocusFrame.class.getClassLoader(),
                    new Class<?>[] {IWindowManager.class, FocusFrame.class}, (proxy, method, args) ->
                            method.getName().equals("getCurFocusWindowVisibleFrame") ? focusFrame()
                                    : method.invoke(robolectric, args));
        }

        static Rect focusFrame() {
            ActivityTaskManager.RootTaskInfo root = Tasks.rootTask(WindowConfiguration.WINDOWING_MODE_FREEFORM);
            if (root == null) {
                return null;
            }
            // The scale defaults to 1, giving the bounds unchanged, and the frame keeps its
            // top-left corner. Example: bounds (100, 200, 700, 1400) at scale 0.5 give (100, 200,
            // 400, 800).
            float scale = Settings.System.getFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                    "drag_resize_scale", 1f);
            Rect b = root.childTaskBounds[0];
            return new Rect(b.left, b.top, b.left + Math.round(b.width() * scale), b.top + Math.round(b.height() * scale));
        }
    }

    @Implements(ActivityManager.class)
    public static class Users extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            // IActivityManager calls not picked out below go to a null proxy, which answers null,
            // zero or false.
            IActivityManager defaults = ReflectionHelpers.createNullProxy(IActivityManager.class);
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) ->
                            method.getName().equals("getCurrentUser")
                                    ? new UserInfo(ActivityManager.getCurrentUser(), null, 0)
                                    : method.getName().equals("getMemoryInfo") ? memoryInfo((ActivityManager.MemoryInfo) args[0])
                                    : method.invoke(defaults, args));
        }

        /** Fills in the memory info given through ShadowActivityManager.setMemoryInfo. */
        static Object memoryInfo(ActivityManager.MemoryInfo out) {
            // Copies the shadow's memory info into the caller's object, as the binder call fills
            // its out parameter.
            am().getMemoryInfo(out);
            return null;
        }
    }

    /**
     * The application's ActivityManager, whose shadow holds the tasks and memory info that every
     * answer above reads.
     */
    static ActivityManager am() {
        return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
