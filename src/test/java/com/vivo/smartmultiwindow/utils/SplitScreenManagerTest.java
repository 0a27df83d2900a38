/*
 * Drives SplitScreenManager's three-finger gesture by building its private ThreeFingerReceiver by
 * reflection and calling onInputEvent with hand-made multi-pointer events. SplitService.connect()
 * returns a system UI whose docked and undockReasons lists record what the manager asked for.
 * swipe() puts fingers down one at a time at y 1000, moves all of them up by the given distance,
 * then lifts them, idling the main looper after every event. The tests check that a swipe docks
 * task 7 and a second one undocks it, and that a short swipe, two fingers and each switch or
 * game-list setting stop it.
 */
package com.vivo.smartmultiwindow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputChannel;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.MotionEvent;

import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.divider.SplitService;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest;
import com.vivo.smartmultiwindow.services.ManagerStateServiceTest;
import com.vivo.smartmultiwindow.services.ThreeFinger;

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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Three fingers swiping up split the app in front. Robolectric's InputManager gives no
 * input monitor, so the events go to the receiver the monitor would feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class SplitScreenManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SplitService systemUi;
    private InputEventReceiver receiver;

    @After
    public void tearDown() {
        ManagerStateServiceTest.leaveProcess();
    }

    @Before
    public void setUp() throws Exception {
        ManagerStateServiceTest.freshProcess();
        // Clearing sInstance makes getInstance build a new manager, so no state is left over from
        // an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(SplitScreenManager.class, "sInstance", null);
        systemUi = SplitService.connect();
        FloatMessageWindowManagerTest.install(ManagerStateServiceTest.APP);
        FloatMessageWindowManagerTest.front(ManagerStateServiceTest.APP);
        Robolectric.buildService(ThreeFinger.class).create().startCommand(0, 1);
        SplitScreenManager manager = SplitScreenManager.getInstance(app);
        // The receiver class is nested and private, so it is loaded by its binary name; its
        // constructor gets the manager, a blank InputChannel and the main looper.
        Class<? extends InputEventReceiver> cls = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                SplitScreenManager.class.getName() + "$ThreeFingerReceiver").asSubclass(InputEventReceiver.class);
        receiver = ReflectionHelpers.callConstructor(cls,
                ClassParameter.from(SplitScreenManager.class, manager),
                ClassParameter.from(InputChannel.class, new InputChannel()),
                ClassParameter.from(Looper.class, Looper.getMainLooper()));
    }

    private void fingers(int action, int count, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit on one row, 100 px apart from x 200: three fingers give x 200, 300 and
            // 400.
            coords[i].x = 200 + 100 * i;
            coords[i].y = y;
        }
        // For a pointer-down event, the index of the newest pointer goes into the action's
        // pointer-index bits. With three fingers, index 2 is shifted by 8, so 5 becomes 5 | 0x200,
        // which is 517.
        int masked = action == MotionEvent.ACTION_POINTER_DOWN
                ? action | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        long now = SystemClock.uptimeMillis();
        // Passes count pointers with meta and button state 0 and precision 1, plus device, edge
        // flags, source and flags all 0.
        InputEvent event = MotionEvent.obtain(now, now, masked, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        receiver.onInputEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void swipe(int fingerCount, float distance) {
        // Fingers land one at a time, as a touch screen reports them, so the receiver sees the
        // pointer count climb up to fingerCount.
        fingers(MotionEvent.ACTION_DOWN, 1, 1000);
        for (int n = 2; n <= fingerCount; n++) {
            fingers(MotionEvent.ACTION_POINTER_DOWN, n, 1000);
        }
        fingers(MotionEvent.ACTION_MOVE, fingerCount, 1000 - distance);
        // The up carries a single pointer at the moved height.
        fingers(MotionEvent.ACTION_UP, 1, 1000 - distance);
    }

    @Test
    public void threeFingersUpSplitTheAppInFront() {
        // On the 720 by 1600 px screen, 300 px is well over a tenth of the height. Docking task 7
        // sets in_multi_window to 1.
        swipe(3, 300);
        assertEquals(List.of(7), systemUi.docked);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "in_multi_window", 0));
        // again in split screen: the split ends, for the three-finger reason
        swipe(3, 300);
        assertEquals(List.of("reas_tf"), systemUi.undockReasons);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "in_multi_window", 0));
    }

    @Test
    public void gestureThresholdsAndSwitches() {
        swipe(3, 150); // under a tenth of the screen height
        swipe(2, 400); // two fingers
        // Turning activesplit off is one of the two switches that must stop the swipe.
        Settings.System.putInt(app.getContentResolver(), "com.vivo.smartmultiwindow.activesplit", 0);
        swipe(3, 400);
        Settings.System.putInt(app.getContentResolver(), "com.vivo.smartmultiwindow.activesplit", 1);
        // Turning freeform_three_finger_enable off is the second switch; activesplit is back on,
        // so only this one blocks.
        Settings.System.putInt(app.getContentResolver(), "freeform_three_finger_enable", 0);
        swipe(3, 400);
        // None of the four swipes above docked anything.
        assertTrue(systemUi.docked.isEmpty());
        Settings.System.putInt(app.getContentResolver(), "freeform_three_finger_enable", 1);
        // with the game app installed, its per-game list decides
        android.content.pm.PackageInfo gamecube = new android.content.pm.PackageInfo();
        gamecube.packageName = "com.vivo.gamecube";
        gamecube.versionName = "5.0";
        shadowOf(app.getPackageManager()).installPackage(gamecube);
        // The front app is on the game6 list, so a swipe that would otherwise pass does not dock.
        Settings.System.putString(app.getContentResolver(), "freeform_three_finger_enable_game6",
                "com.example.game," + ManagerStateServiceTest.APP);
        swipe(3, 400);
        assertTrue(systemUi.docked.isEmpty());
        // Only another game is listed now. 170 px is just over a tenth of 1600 px (160), so this
        // swipe docks where the 150 px one did not.
        Settings.System.putString(app.getContentResolver(), "freeform_three_finger_enable_game6", "com.example.game");
        swipe(3, 170);
        assertEquals(List.of(7), systemUi.docked);
    }
}
