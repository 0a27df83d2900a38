package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import static org.junit.Assert.assertFalse;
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
        Object monitor = field(field(a, "presenter"), "inputMonitor");
        Method dispatch = GestureInputMonitor.class.getDeclaredMethod("dispatchEvent", int.class, MotionEvent.class);
        dispatch.setAccessible(true);
        long now = SystemClock.uptimeMillis();
        dispatch.invoke(monitor, action, MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void swipe(GestureGuideActivity a, float fromX, float fromY, float dx, float dy) throws Exception {
        touch(a, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 10; i++) {
            touch(a, MotionEvent.ACTION_MOVE, fromX + dx * i / 10, fromY + dy * i / 10);
        }
        touch(a, MotionEvent.ACTION_UP, fromX + dx, fromY + dy);
        for (int i = 0; i < 200; i++) { // frame by frame, so that delayed animations get their frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** A diagonal swipe from the bottom-left corner shrinks the app and the guide moves to the next gesture. */
    @Test
    public void swipeFromCornerCompletesTheFirstGesture() throws Exception {
        // The hint indicator loops until the user drags: frames come only as the test advances time.
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), GestureGuideActivity.class.getName());
        GestureGuideActivity a = Robolectric.buildActivity(GestureGuideActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String enter = a.getString(R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_enter_freeform_primary);
        String minimize = a.getString(R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_minimize_freeform_primary);
        assertTrue(shows(a, enter));
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getRealSize(size);
        // outside the start region: ignored
        swipe(a, size.x / 2f, size.y / 2f, size.x * 0.4f, -size.y * 0.4f);
        assertTrue(shows(a, enter));
        swipe(a, 2, size.y - 2, size.x * 0.45f, -size.y * 0.45f);
        assertFalse(shows(a, enter));
        assertTrue(shows(a, minimize));
    }

    private static boolean shows(GestureGuideActivity a, String text) {
        return com.vivo.smartmultiwindow.activities.aboutSetting.Screens.shows(a, text);
    }
}
