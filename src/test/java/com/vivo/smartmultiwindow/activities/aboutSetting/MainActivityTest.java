/*
 * Robolectric tests of the about-settings hub. Its layout depends on a ROM system property: the
 * first test runs with the property as resetRom leaves it and sees the pad rows, while the other
 * two set a ROM 12 value and see the phone rows. The row states are read from Settings.System,
 * taps are checked through the activity each one starts, and the recommend row either shows a
 * toast or opens the store app when one is installed. The last test round-trips the suggest switch
 * through its detail screen and back to the hub.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every test that sets the ROM property relies on this to undo it, so a value set by one test
     * never reaches the next.
     */
    @After
    public void resetRom() {
        ShadowSystemProperties.override("ro.vivo.rom", "");
    }

    /**
     * Binds the preference's row view against the list and returns the text of its state_id view.
     * This fails if the key has no preference on the screen.
     */
    private static String state(MainActivity a, String key) {
        Preference p = a.findPreference(key);
        return ((TextView) p.getView(null, a.getListView()).findViewById(R.id.state_id)).getText().toString();
    }

    /** The hub on ROM 13 (pad layout) lists the detail screens; a row opens its screen. */
    @Test
    public void hubOpensTheDetailScreens() {
        // Opens the hub by its action, so the manifest's intent filter is what resolves the
        // activity.
        MainActivity a = Screens.open("com.vivo.smartmultiwindow.main_activity");
        // The pad key is present and the phone key is absent, so the pad layout was chosen and the
        // phone one left out.
        assertNotNull(a.findPreference("key_about_auto_preference_pad"));
        assertNull(a.findPreference("key_about_auto_preference"));
        assertEquals(a.getString(R.string.string_vivo_smartmultiwindow_split_interactive_title),
                a.findPreference("key_about_interactive_preference_pad").getTitle());
        // getNextStartedActivity removes the intent it returns, so each assertion reads only the
        // activity started by the tap just before it.
        Screens.tap(a, a.findPreference("key_about_active_preference_small_pad"));
        assertEquals(AboutActiveFreeformMainPad.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // not a pad: the interactive row opens the phone screen
        Screens.tap(a, a.findPreference("key_about_interactive_preference_pad"));
        assertEquals(AboutInteractiveSplitMain.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Below ROM 13 the phone layout shows the auto and suggest states from Settings. */
    @Test
    public void phoneLayoutShowsSwitchStates() {
        ShadowSystemProperties.override("ro.vivo.rom", "rom_12.0");
        // Stores 0 for the auto setting so its row reads "Off". The suggest setting is left
        // unwritten, and its row still reads "On".
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "com.vivo.smartmultiwindow.audosplit", 0);
        MainActivity a = Screens.open("com.vivo.smartmultiwindow.main_activity");
        assertNull(a.findPreference("key_about_auto_preference_pad"));
        assertEquals("Off", state(a, "key_about_auto_preference"));
        assertEquals("On", state(a, "key_about_suggest_preference"));
        Screens.tap(a, a.findPreference("key_about_auto_preference"));
        assertEquals(AboutAutoSplitMain.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // no app market installed: a toast instead of the store
        Screens.tap(a, a.findPreference("key_about_recommend_preference"));
        // No activity is started when the store package is absent; the only sign of the tap is the
        // toast.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.string_vivo_smartmultiwindow_about_appstore_uninstalled_title_pad),
                ShadowToast.getTextOfLatestToast());
        // with the app market: its subject page
        PackageInfo market = new PackageInfo();
        // Registers a store package with only a name and a version code in the shadow package
        // manager, which is all the row's check needs to find it.
        market.packageName = "com.bbk.appstore";
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        market.setLongVersionCode(2000);
        shadowOf(a.getPackageManager()).installPackage(market);
        Screens.tap(a, a.findPreference("key_about_recommend_preference"));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("com.bbk.appstore", store.getPackage());
        // The store intent is pinned to the store package and carries a subject URI that names
        // this app's package.
        assertEquals("vivomarket://subject?id=1332&th_name=com.vivo.smartmultiwindow", store.getDataString());
    }

    /** The suggest row opens its screen; its switch writes the setting and the hub shows it on return. */
    @Test
    public void suggestSwitchIsSavedAndShown() {
        ShadowSystemProperties.override("ro.vivo.rom", "rom_12.0");
        MainActivity hub = Screens.open("com.vivo.smartmultiwindow.main_activity");
        Screens.tap(hub, hub.findPreference("key_about_suggest_preference"));
        // Builds the detail screen from the intent queued by the hub's tap, so the test follows
        // the same route a user takes.
        AboutSuggestSplitMain s = Screens.<AboutSuggestSplitMain>start(shadowOf(hub).getNextStartedActivity()).get();
        VivoCheckBoxPreference sw = (VivoCheckBoxPreference) s.findPreference("key_smartmultiwindow_suggest_preference");
        // With the setting never written, the switch starts checked.
        assertTrue(sw.isChecked());
        Screens.tap(s, sw);
        // The -1 default tells an unwritten setting apart from the 0 that the tap must store.
        assertEquals(0, Settings.System.getInt(s.getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", -1));
        // A new instance reads the switch state only from the stored setting, so an unchecked
        // switch here proves the write persisted.
        AboutSuggestSplitMain again = Screens.<AboutSuggestSplitMain>start(
                new Intent().setClass(hub, AboutSuggestSplitMain.class)).get();
        assertFalse(((VivoCheckBoxPreference) again.findPreference("key_smartmultiwindow_suggest_preference")).isChecked());
        // A freshly opened hub reads the same setting and reports the suggest row as "Off".
        assertEquals("Off", state(Screens.open("com.vivo.smartmultiwindow.main_activity"), "key_about_suggest_preference"));
    }
}
