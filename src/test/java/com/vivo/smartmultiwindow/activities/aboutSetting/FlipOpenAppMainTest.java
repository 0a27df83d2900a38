/*
 * Robolectric test of the flip-open app list: it installs one game and one productivity app, opens
 * the screen and checks that it is exported and shows its explanation text. It then taps the
 * game's switch, reads the resulting system setting and reopens the screen to see the stored
 * choice. openLoaded starts the activity by class through Screens.start and then polls with
 * idleUntil until row finds an app row. That wait matters because the list is filled after
 * startup, so reading the screen earlier would give a null row.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;

import com.vivo.smartmultiwindow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlipOpenAppMainTest {
    private static final String GAME = "com.example.game";

    /**
     * Starting by explicit class still goes through the manifest in Screens.start. The screen is
     * returned only once at least one ListItemPreference exists, or once idleUntil's time bound
     * runs out.
     */
    private static FlipOpenAppMain openLoaded() {
        FlipOpenAppMain a = Screens.<FlipOpenAppMain>start(new Intent().setClassName(
                RuntimeEnvironment.getApplication(), FlipOpenAppMain.class.getName())).get();
        Screens.idleUntil(() -> row(a) != null);
        return a;
    }

    /**
     * Returns the first ListItemPreference on the screen, or null. The null check in the loop
     * condition covers a screen whose preference screen is not set yet.
     */
    private static ListItemPreference row(FlipOpenAppMain a) {
        PreferenceScreen s = a.getPreferenceScreen();
        for (int i = 0; s != null && i < s.getPreferenceCount(); i++) {
            if (s.getPreference(i) instanceof ListItemPreference) {
                return (ListItemPreference) s.getPreference(i);
            }
        }
        return null;
    }

    /** Each game gets a row; its switch adds the game to the flip-open list, which the row shows on reopen. */
    @Test
    public void toggleAddsTheAppToTheFlipOpenList() throws Exception {
        Screens.install(GAME, ApplicationInfo.CATEGORY_GAME);
        Screens.install("com.example.notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        FlipOpenAppMain a = openLoaded();
        // Reads the manifest entry through the package manager, so this checks the declared
        // exported flag and not anything set at runtime.
        assertTrue(a.getPackageManager().getActivityInfo(new ComponentName(a, FlipOpenAppMain.class), 0).exported);
        assertTrue(Screens.shows(a, a.getString(R.string.string_vivo_freeform_flip_open_social_app_explain)));
        // The only app row belongs to the game, as the count at the end confirms. Screens.tap
        // clicks that row's app_selected_id switch rather than the row itself.
        Screens.tap(a, row(a));
        // With one selected app, the setting holds exactly that package name.
        assertEquals(GAME, Settings.System.getString(a.getContentResolver(), "enabled_vivo_flip_open_social_app"));
        // A fresh activity instance has no memory of the tap, so a checked switch here can only
        // come from the stored setting.
        a = openLoaded();
        // Binds the row's view against the list with no view to reuse, so the switch state comes
        // from the row's own binding.
        View v = row(a).getView(null, a.getListView());
        assertTrue(((Checkable) v.findViewById(R.id.app_selected_id)).isChecked());
        // Counts every app row. The productivity app must not get one, so the expected total is 1.
        int rows = 0;
        for (int i = 0; i < a.getPreferenceScreen().getPreferenceCount(); i++) {
            rows += a.getPreferenceScreen().getPreference(i) instanceof ListItemPreference ? 1 : 0;
        }
        assertEquals(1, rows); // the game only
    }
}
