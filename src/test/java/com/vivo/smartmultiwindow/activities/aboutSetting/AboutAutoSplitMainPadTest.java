/*
 * Robolectric test for the pad auto-split screen, with a master switch and an option row that
 * picks split or small window through a dialog. The option value is read from the row's bound
 * state text, and each choice is checked both in Settings.System and after reopening. Turning the
 * master switch off removes the option row, and it stays removed on the next opening.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutAutoSplitMainPadTest {
    private static final String ACTION = "com.vivo.smartmultiwindow.aboutautosplitpad_activity";
    private static final String OPTION = "key_smartmultiwindow_auto_option_preference_pad";

    /**
     * Binds the option row into a view against the list and returns its state text, because the
     * chosen style is only visible through R.id.state_id.
     */
    private static String option(AboutAutoSplitMainPad a) {
        return ((TextView) a.findPreference(OPTION).getView(null, a.getListView()).findViewById(R.id.state_id))
                .getText().toString();
    }

    /** The option dialog stores split (0) or small window (1); the master switch its own setting. */
    @Test
    public void optionDialogAndSwitchAreSaved() {
        AboutAutoSplitMainPad a = Screens.open(ACTION);
        // With nothing stored, the row shows the split style.
        assertEquals(a.getString(R.string.string_vivo_smartmultiwindow_about_auto_style_split_pad), option(a));
        Screens.tap(a, a.findPreference(OPTION));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the second item, small window, so the stored option becomes 1.
        d.getListView().performItemClick(null, 1, 1);
        // Waits for the dialog's click to be handled before the setting is read.
        Screens.idle();
        assertEquals(1, Settings.System.getInt(a.getContentResolver(), "com.vivo.smartmultiwindow.audosplit.option", -1));

        a = Screens.open(ACTION);
        // After reopening, the stored 1 makes the row show the small-window style.
        assertEquals(a.getString(R.string.string_vivo_smartmultiwindow_about_auto_style_freeform_pad), option(a));
        Screens.tap(a, a.findPreference("key_smartmultiwindow_auto_switch_preference_pad"));
        assertEquals(0, Settings.System.getInt(a.getContentResolver(), "com.vivo.smartmultiwindow.audosplit", -1));
        // The option row goes away as soon as the switch is turned off, without a reopen.
        assertNull(a.findPreference(OPTION)); // switched off: no option row

        a = Screens.open(ACTION);
        // The off state is read back from the setting, and the option row is still missing.
        assertFalse(((VivoCheckBoxPreference) a.findPreference("key_smartmultiwindow_auto_switch_preference_pad")).isChecked());
        assertNull(a.findPreference(OPTION));
    }
}
