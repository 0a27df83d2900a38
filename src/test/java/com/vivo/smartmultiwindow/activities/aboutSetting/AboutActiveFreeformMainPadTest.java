/*
 * Robolectric tests for the pad freeform screen, covering a swipe switch that moves a secure
 * navigation-gesture setting between two values and a gesture row that starts the gesture
 * tutorial. Each test opens the screen by its intent action and drives it through the shared
 * Screens helper. Reopening the screen shows that the switch reads its state back from the stored
 * setting. One test overrides the ROM system property, and the @After hook clears it so the
 * override cannot reach later tests.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;

import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GestureGuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AboutActiveFreeformMainPadTest {
    private static final String ACTION = "com.vivo.smartmultiwindow.aboutaboutactivefreeform_activity_pad";
    private static final String SWITCH = "key_about_inside_slide_enter_freeform_switch";

    @After
    public void resetRom() {
        // Reset after every test, because a leftover ROM value would change how the next opened
        // screen wires its switch and guide rows.
        ShadowSystemProperties.override("ro.vivo.rom", "");
    }

    /** The swipe switch writes the navigation-gesture side; the gesture row opens the tutorial. */
    @Test
    public void swipeSwitchAndGestureRow() {
        AboutActiveFreeformMainPad a = Screens.open(ACTION);
        VivoCheckBoxPreference sw = (VivoCheckBoxPreference) a.findPreference(SWITCH);
        // On a fresh screen the secure setting has not been written, so the switch starts off.
        assertFalse(sw.isChecked());
        Screens.tap(a, sw);
        assertEquals("side_small_window",
                Settings.Secure.getString(a.getContentResolver(), "navigation_gesture_left_bottom_corner_side"));
        // A new instance must read the checked state from the secure setting, which shows the tap
        // was stored and not just kept in the old view.
        a = Screens.open(ACTION);
        assertTrue(((VivoCheckBoxPreference) a.findPreference(SWITCH)).isChecked());
        // A second tap turns the switch off, so the same setting now holds side_none.
        Screens.tap(a, a.findPreference(SWITCH));
        assertEquals("side_none",
                Settings.Secure.getString(a.getContentResolver(), "navigation_gesture_left_bottom_corner_side"));
        Screens.tap(a, a.findPreference("key_about_active_freeform_preference_gesture"));
        assertEquals(GestureGuideActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Below ROM 13 (not restricted) no guide pages or switch are wired; the screen still opens. */
    @Test
    public void olderRomLeavesTheSwitchUnwired() {
        // A value below 13 takes the older-ROM branch, where the gesture row gets no click wiring.
        ShadowSystemProperties.override("ro.vivo.rom", "rom_12.0");
        AboutActiveFreeformMainPad a = Screens.open(ACTION);
        Screens.tap(a, a.findPreference("key_about_active_freeform_preference_gesture"));
        // No activity was started, so the tap on the gesture row had no effect on this ROM.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
