/*
 * Robolectric tests for the phone and pad active-split screens, checking that each switch writes
 * its own Settings.System integer and that a reopened screen shows the stored value. Reads use -1
 * as the default so that a setting that was never written cannot pass as 0 or 1.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;

import com.vivo.smartmultiwindow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActiveSplitMainTest {

    /**
     * Casts the preference to a checkbox preference, so a key that maps to another preference type
     * fails with ClassCastException and not a wrong answer.
     */
    private static boolean checked(android.preference.PreferenceActivity a, String key) {
        return ((VivoCheckBoxPreference) a.findPreference(key)).isChecked();
    }

    /** The phone switch writes the active-split setting; reopened, the screen shows it. */
    @Test
    public void switchIsSavedAndShownOnReopen() {
        AboutActiveSplitMain a = Screens.open("com.vivo.smartmultiwindow.aboutactivesplit_activity");
        assertTrue(Screens.shows(a, a.getString(R.string.string_vivo_smartmultiwindow_about_active_split_enter)));
        // With no setting written yet, the phone switch starts on.
        assertTrue(checked(a, "key_smartmultiwindow_active_preference"));
        Screens.tap(a, a.findPreference("key_smartmultiwindow_active_preference"));
        // Unchecking stores 0, and the -1 default proves the write really happened.
        assertEquals(0, Settings.System.getInt(a.getContentResolver(), "com.vivo.smartmultiwindow.activesplit", -1));
        a = Screens.open("com.vivo.smartmultiwindow.aboutactivesplit_activity");
        assertFalse(checked(a, "key_smartmultiwindow_active_preference"));
    }

    /** The pad screen has two switches, each with its own setting. */
    @Test
    public void padSwitchesWriteTheirOwnSettings() {
        AboutActiveSplitMainPad a = Screens.open("com.vivo.smartmultiwindow.aboutactivesplit_activity_pad");
        // Tapping the suggest switch turns it off.
        Screens.tap(a, a.findPreference("key_smartmultiwindow_suggest_preference_pad"));
        assertEquals(0, Settings.System.getInt(a.getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", -1));
        // The active setting is also 1 after only the suggest tap, so the two switches keep
        // separate keys.
        assertEquals(1, Settings.System.getInt(a.getContentResolver(), "com.vivo.smartmultiwindow.activesplit", -1));
        a = Screens.open("com.vivo.smartmultiwindow.aboutactivesplit_activity_pad");
        // On reopen each switch reflects its own key: active stays on and suggest stays off.
        assertTrue(checked(a, "key_smartmultiwindow_active_preference_pad"));
        assertFalse(checked(a, "key_smartmultiwindow_suggest_preference_pad"));
        Screens.tap(a, a.findPreference("key_smartmultiwindow_active_preference_pad"));
        // The active switch now writes 0 to its own key.
        assertEquals(0, Settings.System.getInt(a.getContentResolver(), "com.vivo.smartmultiwindow.activesplit", -1));
    }
}
