/*
 * End-to-end test of the gesture tutorial, driven only by synthetic touches with the choreographer
 * paused so that time moves only when the test says. touch reaches the presenter's input monitor
 * by reflection and calls its private dispatchEvent as the real receiver would. frames advances
 * the clock in frame-sized steps, and drag and swipe build gestures out of touches. Coordinates
 * come from the display's real size and the guide's dimension resources, so each gesture starts on
 * the indicator shown for that step.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vivo.smartmultiwindow.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen: the small window is smaller than the screen
public class GestureGuideActivityTest {

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so an inherited
     * field throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Hands a touch to the guide the way the input monitor's receiver does (the host's
     * InputManager gives no monitor here, so the test is the source of the events).
     */
    private static void touch(GestureGuideActivity a, int action, float x, float y) throws Exception {
        // Walks presenter and then inputMonitor; renaming either private field breaks this lookup.
        Object monitor = field(field(a, "presenter"), "inputMonitor");
        Method dispatch = GestureInputMonitor.class.getDeclaredMethod("dispatchEvent", int.class, MotionEvent.class);
        dispatch.setAccessible(true);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0. The 20 ms idle that follows
        // lets the handlers run before the next event.
        dispatch.invoke(monitor, action, MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Advances the clock frame by frame, so that animations and delayed steps get their frames. */
    private static void frames(int millis) {
        // Steps of 16 ms are about one frame at 60 Hz, and the count rounds up: frames(50) runs 4
        // steps (t = 0, 16, 32, 48), advancing 64 ms, and frames(3200) runs 200 steps.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Moves a pressed finger by (dx, dy) in ten steps. */
    private static void drag(GestureGuideActivity a, float fromX, float fromY, float dx, float dy) throws Exception {
        for (int i = 1; i <= 10; i++) {
            // Counting from 1 puts the first move one tenth of the way along and the last exactly
            // at the end point. For example, dx = 100 gives moves at +10, +20, … +100.
            touch(a, MotionEvent.ACTION_MOVE, fromX + dx * i / 10, fromY + dy * i / 10);
        }
    }

    private static void swipe(GestureGuideActivity a, float fromX, float fromY, float dx, float dy) throws Exception {
        touch(a, MotionEvent.ACTION_DOWN, fromX, fromY);
        drag(a, fromX, fromY, dx, dy);
        // The lift lands where the last move ended, so the gesture has no final jump.
        touch(a, MotionEvent.ACTION_UP, fromX + dx, fromY + dy);
        // 3200 ms leaves room for the step's animations and its delayed switch to the next step
        // before the next assertion.
        frames(3200);
    }

    /**
     * The user follows the tutorial's five steps with touches only, each where its indicator shows:
     * open a small window, minimize it, make it full screen, move it into split screen and float a
     * split-screen app. After the last step the tutorial closes.
     */
    @Test
    public void everyGestureInTurnFinishesTheTutorial() throws Exception {
        // The hint indicator loops until the user drags: frames come only as the test advances time.
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), GestureGuideActivity.class.getName());
        // The explicit intent matches a normal launch; the 1 s idle that follows lets the first
        // step's posted work and hint setup run.
        GestureGuideActivity a = Robolectric.buildActivity(GestureGuideActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Point size = new Point();
        // getRealSize gives the full display in pixels, including system bars, which is the space
        // the raw touch coordinates refer to.
        a.getWindowManager().getDefaultDisplay().getRealSize(size);
        float dp = a.getResources().getDisplayMetrics().density;
        // the small window of steps 2 and 3 is centred; their indicator is on its bottom-left corner
        float cornerX = (size.x - a.getResources().getDimension(R.dimen.multiwindow_gesture_guide_indicator_freeform_width)) / 2;
        float cornerY = (size.y + a.getResources().getDimension(R.dimen.multiwindow_gesture_guide_indicator_freeform_height)) / 2;
        // Half the indicator size is added to each indicator's top offset below, so touches land
        // on the indicator's centre.
        float indicator = a.getResources().getDimension(R.dimen.multiwindow_gesture_guide_indicator_size) / 2;

        // 1. open a small window: a swipe from outside the start region is ignored
        assertTrue(shows(a, R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_enter_freeform_primary));
        // Starts at the screen centre and moves up and right by 40% of each side.
        swipe(a, size.x / 2f, size.y / 2f, size.x * 0.4f, -size.y * 0.4f);
        assertTrue(shows(a, R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_enter_freeform_primary));
        // Starts 2 px inside the bottom-left screen corner and moves up and right by 45% of each
        // side.
        swipe(a, 2, size.y - 2, size.x * 0.45f, -size.y * 0.45f);

        // 2. minimize: a short drag down-left from the corner restores the window and the step replays
        assertTrue(shows(a, R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_minimize_freeform_primary));
        // Lengths are written in dp and multiplied by the density, so each gesture has the same
        // physical size on any screen density.
        swipe(a, cornerX, cornerY, -30 * dp, 30 * dp);
        assertTrue(shows(a, R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_minimize_freeform_primary));
        swipe(a, cornerX, cornerY, 150 * dp, -150 * dp);

        // 3. full screen: drag the window's bottom down
        assertTrue(shows(a, R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_freeform_to_fullscreen_primary));
        swipe(a, cornerX, cornerY, 0, 100 * dp);

        // 4. split screen: drag the window up to the top and hold it there until the split hint shows
        assertTrue(shows(a, R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_freeform_to_split_primary));
        float splitX = size.x / 2f;
        // The top offset plus half the indicator size is the indicator's centre for the split
        // step.
        float splitY = a.getResources().getDimension(R.dimen.multiwindow_gesture_guide_indicator_freeform_to_split_top) + indicator;
        touch(a, MotionEvent.ACTION_DOWN, splitX, splitY);
        drag(a, splitX, splitY, 0, -120 * dp);
        for (int i = 0; i < 8; i++) { // held still: the finger keeps reporting the same place
            // Eight rounds of 64 ms, each followed by a move report at the same point, keep the
            // finger still for about half a second.
            frames(50);
            touch(a, MotionEvent.ACTION_MOVE, splitX, splitY - 120 * dp);
        }
        touch(a, MotionEvent.ACTION_UP, splitX, splitY - 120 * dp);
        frames(3200);

        // 5. float a split-screen app: press the lower pane until it lifts, then drag it up
        assertTrue(shows(a, R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_split_to_freeform_primary));
        float paneY = a.getResources().getDimension(R.dimen.multiwindow_gesture_guide_indicator_split_to_freeform_top) + indicator;
        touch(a, MotionEvent.ACTION_DOWN, splitX, paneY);
        // frames rounds 600 up to 38 steps, so the press is held for 608 ms before the drag
        // begins.
        frames(600);
        drag(a, splitX, paneY, 0, -100 * dp);
        touch(a, MotionEvent.ACTION_UP, splitX, paneY - 100 * dp);
        frames(3200);
        // The tutorial ends by finishing its activity, so a test still showing a step would fail
        // here.
        assertTrue(a.isFinishing());
    }

    /**
     * Resolves the string resource and uses the exact-text, visible-views-only search in
     * Screens.shows.
     */
    private static boolean shows(GestureGuideActivity a, int text) {
        return com.vivo.smartmultiwindow.activities.aboutSetting.Screens.shows(a, a.getString(text));
    }
}
