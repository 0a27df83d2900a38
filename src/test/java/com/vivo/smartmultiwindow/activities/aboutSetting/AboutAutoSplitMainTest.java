/*
 * Robolectric tests for the phone auto-split screen. The screen lists white-listed message apps
 * that are installed, each with its own toggle, under a master switch. Tests seed the white list
 * by inserting rows through the app's content provider and install a launcher activity for the
 * package. The screen fills the list on a loader thread, so every check first waits until either
 * an app row or the no-apps hint appears. A per-app toggle both updates the provider row and
 * writes a pkg:state pair to a system setting. The last test sends a package-added broadcast and
 * checks that the open screen adds the new row.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceGroup;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.AppContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutAutoSplitMainTest {
    private static final String ACTION = "com.vivo.smartmultiwindow.aboutautosplit_activity";
    /**
     * A package name used as the sample message app.
     */
    private static final String WECHAT = "com.tencent.mm";

    /** A message app's white-list row, as the init service writes it. */
    private static void whiteList(String pkg) {
        ContentValues v = new ContentValues();
        v.put("title", pkg);
        v.put("pkg", pkg);
        v.put("enable", 1);
        v.put("type", 1);
        v.put("soft_type", 1);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AppContract.AppsConfigContract.getAppsConfigUri(), v);
    }

    /** A message app: its white-list row and its launcher activity. */
    private static void installMessageApp(String pkg) {
        // A row only appears when both the white-list entry and an installed launcher activity
        // exist, so this helper sets up both.
        whiteList(pkg);
        Screens.installLauncherApp(pkg);
    }


    /**
     * Returns the first ListItemPreference under the hint group, or null when the group is missing
     * (master switch off) or still empty (loader not done).
     */
    private static ListItemPreference appRow(AboutAutoSplitMain a) {
        PreferenceGroup g = (PreferenceGroup) a.findPreference("key_smartmultiwindow_autosplit_enable_hint");
        for (int i = 0; g != null && i < g.getPreferenceCount(); i++) {
            if (g.getPreference(i) instanceof ListItemPreference) {
                return (ListItemPreference) g.getPreference(i);
            }
        }
        return null;
    }

    /** Opens the screen and runs it until its loader thread has shown the app list (or its hint). */
    private static AboutAutoSplitMain openLoaded(boolean withApps) {
        AboutAutoSplitMain a = Screens.open(ACTION);
        String noApps = a.getString(R.string.freeform_gm_hint_no_enable_float_message_apps);
        // Waits for the loader thread to finish. Passing true waits for an app row, and passing
        // false waits for the no-apps hint text.
        Screens.idleUntil(() -> withApps ? appRow(a) != null : Screens.shows(a, noApps));
        return a;
    }

    /** A per-app toggle upserts its row, writes the app setting and keeps its state on reopen. */
    @Test
    public void appToggleIsSavedAndShownOnReopen() {
        installMessageApp(WECHAT);
        AboutAutoSplitMain a = openLoaded(true);
        Screens.tap(a, appRow(a)); // binds the row (switch on) and taps it off
        // The toggle writes its package and new state, for example pkg:0 after turning it off.
        assertEquals(WECHAT + ":0", Settings.System.getString(a.getContentResolver(), "com.vivo.smartmultiwindow.appconfig"));
        // The provider must still hold exactly one row for the package, now with enable 0, so the
        // toggle updates the row in place and does not insert a second one.
        try (Cursor c = a.getContentResolver().query(AppContract.AppsConfigContract.getAppsConfigUri(),
                new String[]{"enable"}, "pkg=?", new String[]{WECHAT}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        a = openLoaded(true);
        // The checkbox state is only visible after the row is bound into a view.
        View row = appRow(a).getView(null, a.getListView());
        assertFalse(((Checkable) row.findViewById(R.id.app_selected_id)).isChecked());
    }

    /** The master switch writes the setting and hides the app list; with no message app the hint says so. */
    @Test
    public void masterSwitchAndEmptyList() {
        AboutAutoSplitMain a = openLoaded(false);
        assertTrue(Screens.shows(a, a.getString(R.string.freeform_gm_hint_no_enable_float_message_apps)));
        VivoCheckBoxPreference sw = (VivoCheckBoxPreference) a.findPreference("key_smartmultiwindow_auto_preference");
        // With nothing stored, the master switch starts on.
        assertTrue(sw.isChecked());
        Screens.tap(a, sw);
        assertEquals(0, Settings.System.getInt(a.getContentResolver(), "com.vivo.smartmultiwindow.audosplit", -1));
        // Turning the master switch off removes the whole app group, not just its rows.
        assertEquals(null, a.findPreference("key_smartmultiwindow_autosplit_enable_hint"));
        a = Screens.open(ACTION);
        assertFalse(((VivoCheckBoxPreference) a.findPreference("key_smartmultiwindow_auto_preference")).isChecked());
    }

    /** A white-listed message app installed while the screen is open gets its row. */
    @Test
    public void installedAppIsAddedToTheOpenList() {
        whiteList(WECHAT);
        // The app is white-listed but not installed, so the screen first shows the hint.
        AboutAutoSplitMain a = openLoaded(false);
        Screens.installLauncherApp(WECHAT);
        // Installing the package alone is not enough: the screen adds the row only after it
        // receives this package-added broadcast.
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WECHAT)));
        Screens.idleUntil(() -> appRow(a) != null);
        assertTrue(appRow(a) != null);
    }
}
