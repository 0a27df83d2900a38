/*
 * Checks that GestureMonitor records a small window's bounds when a finger lifts. setUp launches
 * an app into freeform through FreeFormController, which makes the controller create its
 * gestureMonitor, and then reads that field by reflection. smallWindow() sets the system state by
 * hand: one freeform task at the given bounds, plus the smartmultiwindow_freeform flag. fingerUp()
 * hands a down and an up straight to processEvent, and the result is read back through
 * getFreeFormRecordBounds.
 */
package com.vivo.smartmultiwindow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest;
import com.vivo.smartmultiwindow.services.ManagerStateServiceTest;
import com.vivo.smartmultiwindow.services.ScreenObserverService;

import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A finger lifted while a small window shows records its bounds for the next launch.
 * Robolectric gives no input monitor: the events go where the monitor hands them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class GestureMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final ComponentName MAIN = new ComponentName(ManagerStateServiceTest.APP, ManagerStateServiceTest.APP + ".Main");
    private GestureMonitor monitor;

    @After
    public void tearDown() {
        ManagerStateServiceTest.leaveProcess();
    }

    @Before
    public void setUp() {
        ManagerStateServiceTest.freshProcess();
        FloatMessageWindowManagerTest.install(ManagerStateServiceTest.APP);
        Robolectric.buildService(ScreenObserverService.class).create();
        // a launch into a small window starts the monitor
        FreeFormController.getInstance(app).startActivityInFreeForm(ManagerStateServiceTest.APP, MAIN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The field is private, so it is read by reflection; assertNotNull guards against the
        // launch above not having created it.
        monitor = ReflectionHelpers.getField(FreeFormController.getInstance(app), "gestureMonitor");
        assertNotNull(monitor);
        // the system draws the small window at full scale
        Settings.System.putFloat(app.getContentResolver(), "drag_resize_scale", 1f);
        // Idles so that anything posted by the scale change runs before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system shows the window: its task in freeform at these bounds, and the freeform flag set. */
    private void smallWindow(Rect bounds) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.taskId = 9;
        task.topActivity = MAIN;
        task.baseActivity = MAIN;
        // Windowing mode 5 is WindowConfiguration's freeform mode; task 9 reports the given bounds
        // as its own.
        task.configuration.windowConfiguration.setWindowingMode(5);
        task.configuration.windowConfiguration.setBounds(bounds);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // The flag is written after the task list and the looper is idled, so work triggered by
        // the flag finds the new task already in place.
        Settings.System.putInt(app.getContentResolver(), "smartmultiwindow_freeform", 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fingerUp() {
        long now = SystemClock.uptimeMillis();
        // The down and up share one point and one time, so the outcome depends only on a lift
        // happening while the window shows, not on any movement.
        monitor.processEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 900, 0));
        monitor.processEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 900, 0));
    }

    /** A usable window's bounds are kept; too small or landscape ones are not recorded. */
    @Test
    public void fingerUpRecordsUsableWindowBounds() throws Exception {
        // A portrait window of 400 by 700 px, drawn at scale 1, is recorded exactly as given.
        smallWindow(new Rect(60, 300, 460, 1000));
        fingerUp();
        assertEquals(new Rect(60, 300, 460, 1000), FreeFormController.getInstance(app).getFreeFormRecordBounds());
        smallWindow(new Rect(0, 0, 20, 20)); // under the minimum size
        fingerUp();
        smallWindow(new Rect(0, 300, 700, 800)); // wider than tall
        fingerUp();
        // Both rejected windows leave the first record in place.
        assertEquals(new Rect(60, 300, 460, 1000), FreeFormController.getInstance(app).getFreeFormRecordBounds());
    }
}
