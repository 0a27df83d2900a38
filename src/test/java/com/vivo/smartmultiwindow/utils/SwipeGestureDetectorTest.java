/*
 * Exercises TouchEventMonitor's corner swipe from touch to freeform launch. setUp starts the
 * freeform init service, makes the chat app the single fullscreen task and turns the corner
 * gesture on in Settings.Secure. It then starts TouchMonitorService and builds the private
 * TouchInputReceiver around its touchInputMonitor. swipe() sends a down, five moves 30 ms apart
 * and an up. If the down led the code to call startRecentsActivity, the Recents shadow kept the
 * runner, and recentsStarted() answers it with a proxy controller. The tests check the launch and
 * its bounds, and that angle, length, start point and two system settings each stop it.
 */
package com.vivo.smartmultiwindow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.IRecentsAnimationController;
import android.view.IRecentsAnimationRunner;
import android.view.InputChannel;
import android.view.InputEventReceiver;
import android.view.MotionEvent;
import android.view.RemoteAnimationTarget;

import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.services.InitFreeFormService;
import com.vivo.smartmultiwindow.services.InitServiceTest;
import com.vivo.smartmultiwindow.services.ManagerStateServiceTest;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.services.TouchMonitorService;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A swipe up and right from the bottom-left corner shrinks the app in front into a small
 * window. Robolectric gives no input monitor, so the events go to the receiver the monitor would
 * feed; the system's recents animation is answered as the host would: it hands the runner a
 * controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {SwipeGestureDetectorTest.Recents.class, HostSystem.Users.class})
public class SwipeGestureDetectorTest {
    static final String CHAT = "com.tencent.mm";
    static final ComponentName MAIN = new ComponentName(CHAT, CHAT + ".Main");
    private final Application app = RuntimeEnvironment.getApplication();
    private InputEventReceiver receiver;

    /** The task list of HostSystem, plus startRecentsActivity: the runner is kept for the host's answer. */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class Recents extends HostSystem.Tasks {
        /**
         * Static so the test can read what the code passed into the proxy. setUp and swipe clear
         * runner so that a runner from an earlier swipe is not taken for a new start.
         */
        static IRecentsAnimationRunner runner;
        static Intent home;

        @Implementation
        protected static IActivityTaskManager getService() {
            // Sends every IActivityTaskManager call except startRecentsActivity on to HostSystem's
            // task service. That call is caught instead: its intent and runner, arguments 0 and 2,
            // are kept, and null is returned.
            IActivityTaskManager tasks = HostSystem.Tasks.getService();
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("startRecentsActivity")) {
                            home = (Intent) args[0];
                            runner = (IRecentsAnimationRunner) args[2];
                            return null;
                        }
                        return method.invoke(tasks, args);
                    });
        }
    }

    @After
    public void tearDown() {
        ManagerStateServiceTest.leaveProcess();
    }

    @Before
    public void setUp() throws Exception {
        ManagerStateServiceTest.freshProcess();
        Recents.runner = null;
        InitServiceTest.installProvider();
        Robolectric.buildService(InitFreeFormService.class,
                InitServiceTest.started(app, "com.vivo.smartmultiwindow.services.initfreeform")).create().startCommand(0, 1);
        InitServiceTest.settle();
        FloatMessageWindowManagerTest.install(CHAT);
        // Task 7 is the chat app in fullscreen (windowing mode 1), the app the swipe shrinks.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.taskId = 7;
        task.topActivity = MAIN;
        task.baseActivity = MAIN;
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(MAIN);
        task.configuration.windowConfiguration.setWindowingMode(1);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // Turns navigation gestures on and gives the bottom-left corner the small-window action.
        Settings.Secure.putString(app.getContentResolver(), "navigation_gesture_left_bottom_corner_side", "side_small_window");
        Settings.Secure.putInt(app.getContentResolver(), "navigation_gesture_on", 1);
        Robolectric.buildService(ScreenObserverService.class).create();
        TouchMonitorService service = Robolectric.buildService(TouchMonitorService.class).create().startCommand(0, 1).get();
        TouchEventMonitor monitor = ReflectionHelpers.getField(service, "touchInputMonitor");
        // Loaded by binary name because the receiver class is private; it is built like the
        // split-screen receiver, around the service's monitor.
        Class<? extends InputEventReceiver> cls = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                TouchEventMonitor.class.getName() + "$TouchInputReceiver").asSubclass(InputEventReceiver.class);
        receiver = ReflectionHelpers.callConstructor(cls, ClassParameter.from(TouchEventMonitor.class, monitor),
                ClassParameter.from(InputChannel.class, new InputChannel()),
                ClassParameter.from(Looper.class, Looper.getMainLooper()));
    }

    // Set at each down so that every later event of the gesture carries the same downTime, as a
    // real event stream does.
    private long downTime;

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        receiver.onInputEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host starts the recents animation: the runner gets a controller. */
    private void recentsStarted() throws Exception {
        assertNotNull(Recents.runner);
        // The deep proxy answers every controller call with a default value; the target arrays are
        // empty, and the rects and bundle are blank.
        Recents.runner.onAnimationStart(ReflectionHelpers.createDeepProxy(IRecentsAnimationController.class),
                new RemoteAnimationTarget[0], new RemoteAnimationTarget[0], new Rect(), new Rect(), new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each move adds one step, five steps in all. swipe(20, 1580, 60, -70) ends at (320, 1230),
    // which is 300 px right and 350 px up, or about 49 degrees.
    private void swipe(float x, float y, float stepX, float stepY) throws Exception {
        Recents.runner = null;
        touch(MotionEvent.ACTION_DOWN, x, y);
        if (Recents.runner != null) {
            recentsStarted();
        }
        for (int i = 1; i <= 5; i++) {
            // Spaces the moves 30 ms apart in looper time, as a finger would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            touch(MotionEvent.ACTION_MOVE, x + stepX * i, y + stepY * i);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch(MotionEvent.ACTION_UP, x + stepX * 5, y + stepY * 5);
        // Idles four seconds so that delayed work posted by the gesture has run before the test
        // looks for a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void swipeFromCornerOpensTheAppInSmallWindowWhereItWasLeft() throws Exception {
        // Starts 20 px from the left edge and near the bottom of the 720 by 1600 px screen.
        swipe(20, 1580, 60, -70);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MAIN, started.intent.getComponent());
        assertEquals("com.bbk.launcher2", Recents.home.getComponent().getPackageName()); // the app shrinks over home
        ActivityOptions options = ActivityOptions.fromBundle(started.options);
        // 5 is the freeform windowing mode.
        assertEquals(5, options.getLaunchWindowingMode());
        Rect bounds = FreeFormController.getInstance(app).mFreeFormBounds;
        assertEquals(bounds.left, options.getLaunchBounds().left);
        // The window must stand off the left edge, end above y 1450 and be at least 712 px tall;
        // the launch bounds share its left edge.
        assertTrue(bounds.toString(), bounds.left > 100 && bounds.bottom < 1450 && bounds.height() >= 712);
    }

    @Test
    public void swipeOutsideTheAngleTheCornerOrTheDistanceOpensNothing() throws Exception {
        // Five steps of (10, -70) end 50 right and 350 up, about 82 degrees; five of (70, -10)
        // give about 8 degrees; five of (8, -8) move only 40 px each way.
        swipe(20, 1580, 10, -70); // too steep: over 70 degrees
        swipe(20, 1580, 70, -10); // too flat: under 20 degrees
        swipe(20, 1580, 8, -8); // too short
        swipe(400, 1580, 60, -70); // away from the corner
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 0);
        swipe(20, 1580, 60, -70);
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
        Settings.System.putString(app.getContentResolver(), "vivo_children_mode_enable", "true");
        swipe(20, 1580, 60, -70);
        Settings.System.putString(app.getContentResolver(), "vivo_children_mode_enable", "false");
        // None of the six swipes started anything. The last one, with both settings restored,
        // does, which shows that the refusals came from the conditions and not from the setup.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        swipe(20, 1580, 60, -70);
        assertNotNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
