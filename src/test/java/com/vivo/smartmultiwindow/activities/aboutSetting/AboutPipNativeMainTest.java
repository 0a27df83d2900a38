/*
 * Robolectric tests for the native picture-in-picture screen. It lists installed apps that have an
 * activity with the picture-in-picture flag, and each row's switch sets that app's
 * picture-in-picture app-op. Tests install one such app by hand through the shadow package manager
 * and read the op back from AppOpsManager by UID and package. The title bar's right button opens a
 * filter dialog, and it is disabled when no app is listed. Choosing the allowed filter when no app
 * is allowed shows an empty-state text.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Checkable;

import com.vivo.common.BbkTitleView;
import com.vivo.common.animation.HoldingLayout;
import com.vivo.smartmultiwindow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutPipNativeMainTest {
    private static final String ACTION = "com.vivo.smartmultiwindow.aboutpipnative_activity";
    private static final String PLAYER = "com.example.player";
    /**
     * The app-op is checked by UID and package, so the installed app and pipMode must use this
     * same UID.
     */
    private static final int UID = 10123;

    /** An installed app with a picture-in-picture activity. */
    private static void installPipApp() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PLAYER;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PLAYER;
        pi.applicationInfo.uid = UID;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = PLAYER;
        ai.name = PLAYER + ".Video";
        // This flag is what makes the app show up on the screen.
        ai.flags = ActivityInfo.FLAG_SUPPORTS_PICTURE_IN_PICTURE;
        ai.applicationInfo = pi.applicationInfo;
        pi.activities = new ActivityInfo[]{ai};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /**
     * Returns the first app row on the preference screen, or null when no app is listed.
     */
    private static ListItemPreference row(AboutPipNativeMain a) {
        PreferenceScreen s = a.getPreferenceScreen();
        for (int i = 0; i < s.getPreferenceCount(); i++) {
            if (s.getPreference(i) instanceof ListItemPreference) {
                return (ListItemPreference) s.getPreference(i);
            }
        }
        return null;
    }

    /**
     * checkOpNoThrow returns the mode instead of throwing, so the test can compare it with
     * MODE_ALLOWED or MODE_ERRORED.
     */
    private static int pipMode(AboutPipNativeMain a) {
        return a.getSystemService(AppOpsManager.class)
                .checkOpNoThrow(AppOpsManager.OP_PICTURE_IN_PICTURE, UID, PLAYER);
    }

    /** A row's switch sets the app-op through the host; reopened, the row shows it. */
    @Test
    public void toggleSetsTheAppOp() {
        installPipApp();
        AboutPipNativeMain a = Screens.open(ACTION);
        assertTrue(Screens.shows(a, a.getString(R.string.string_vivo_smartmultiwindow_about_pip_enter)));
        // The row starts on, so the first tap turns picture-in-picture off.
        Screens.tap(a, row(a));
        // Turning it off sets the op to MODE_ERRORED.
        assertEquals(AppOpsManager.MODE_ERRORED, pipMode(a));
        a = Screens.open(ACTION);
        // The row is bound into a view to read its checkbox, and after reopening it shows off,
        // which comes from the op.
        View v = row(a).getView(null, a.getListView());
        assertFalse(((Checkable) v.findViewById(R.id.app_selected_id)).isChecked());
        Screens.tap(a, row(a));
        // Tapping again sets the op back to MODE_ALLOWED.
        assertEquals(AppOpsManager.MODE_ALLOWED, pipMode(a));
    }

    /** The "allowed" filter with no allowed app shows the empty state; no app at all disables the filter. */
    @Test
    public void filterAndEmptyStates() {
        AboutPipNativeMain empty = Screens.open(ACTION);
        // With no app installed the filter button is disabled.
        assertFalse(titleBar(empty).getRightButton().isEnabled());
        installPipApp();
        AboutPipNativeMain a = Screens.open(ACTION);
        // Turning the only app off leaves no allowed app.
        Screens.tap(a, row(a));
        titleBar(a).getRightButton().performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the allowed filter.
        d.getListView().performItemClick(null, 1, 1);
        // Waits for the dialog's click to be handled before the screen text is checked.
        Screens.idle();
        // The allowed filter is empty, so the screen shows its no-allowed-app text.
        assertTrue(Screens.shows(a, a.getString(R.string.string_vivo_smartmultiwindow_pip_no_app_allow)));
    }

    private static BbkTitleView titleBar(AboutPipNativeMain a) {
        // The title bar is one of the HoldingLayout's header sub-views, looked up by the key
        // BbkTitleView.
        return (BbkTitleView) ((HoldingLayout) a.findViewById(R.id.holding_layout)).getHeaderSubViews().get("BbkTitleView");
    }
}
