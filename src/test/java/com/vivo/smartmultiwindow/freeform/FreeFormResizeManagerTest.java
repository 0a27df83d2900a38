/*
 * Checks that a freeform task's window follows a rotation and then a doubled density.
 * ScreenObserverServiceTest's helpers start the service, make the task, place it on top and stop
 * the service in tearDown. Configuration changes reach the code only through
 * Application.onConfigurationChanged followed by an idle. Task bounds are kept at the app's
 * full-width size, and onScreen() applies drag_resize_scale to a copy to get what the user sees.
 * That makes the expected numbers small on-screen rectangles.
 */
package com.vivo.smartmultiwindow.freeform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.services.ScreenObserverServiceTest;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The small window follows the screen's rotation and density, as the Application hears of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class FreeFormResizeManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScreenObserverService> service;

    @After
    public void tearDown() {
        // Stops the service started by the test so its state doesn't reach the next test.
        ScreenObserverServiceTest.stop(service);
    }

    private static Rect bounds() {
        return ScreenObserverServiceTest.tasks().get(0).configuration.windowConfiguration.getBounds();
    }

    private void configurationChanged(Configuration c) {
        app.onConfigurationChanged(c);
        ScreenObserverServiceTest.idle();
    }

    /** Task bounds are the app's full-width size; the system's drag_resize_scale shrinks it on screen. */
    private static Rect onScreen() {
        // Scaling works on a copy, so the task's own bounds are left as the code set them.
        Rect r = new Rect(bounds());
        SmartMultWindowUtils.scaleFreeformBack(r);
        return r;
    }

    @Test
    public void windowFollowsRotationAndDensity() {
        service = ScreenObserverServiceTest.start(app);
        ActivityManager.RunningTaskInfo task = ScreenObserverServiceTest.task(ScreenObserverServiceTest.PLAY, 5);
        // The task is 320x640 at (20, 100); with a scale of 100/320 it shows as 100x200, so
        // onScreen() gives (20, 100, 120, 300).
        task.configuration.windowConfiguration.setBounds(new Rect(20, 100, 340, 740)); // 100x200 on a 320 px wide screen
        ScreenObserverServiceTest.top(task);
        Settings.System.putFloat(app.getContentResolver(), "drag_resize_scale", 100 / 320f);
        // The freeform switch is turned on after the scale is set, and the idle lets the service
        // act on both.
        Settings.System.putInt(app.getContentResolver(), "smartmultiwindow_freeform", 1);
        ScreenObserverServiceTest.idle();
        assertEquals(new Rect(20, 100, 120, 300), onScreen());

        // Both the landscape resources and the display rotation must change, since the code may
        // read either.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        configurationChanged(new Configuration(app.getResources().getConfiguration()));
        // the centre (70, 200) turns to (200, 250); the window is then kept above the bottom and the navigation bar
        Rect rotated = onScreen();
        // Centred on (200, 250) the window would be (150, 150, 250, 350); it is moved up to keep
        // clear of the bottom and the navigation bar, giving top 72 and bottom 272.
        assertEquals(new Rect(150, 72, 250, 272), rotated);

        Configuration denser = new Configuration(app.getResources().getConfiguration());
        denser.densityDpi *= 2;
        configurationChanged(denser);
        // Doubling the density doubles the window's size and position: (150, 72, 250, 272) becomes
        // (300, 144, 500, 544).
        assertEquals(new Rect(300, 144, 500, 544), onScreen());
    }
}
