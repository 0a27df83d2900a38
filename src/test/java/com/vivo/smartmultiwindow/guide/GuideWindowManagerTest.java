/*
 * Checks the first-use guides under Robolectric. Each test forces an older ROM version property
 * and drops the GuideWindowManager singleton, then calls one show method and looks for the window
 * it added. guide() pairs WindowManagerGlobal's window and layout-parameter lists and returns the
 * first view of type 2007, so one guide is expected at a time. Dismissal comes the way the app
 * meets it: a back key, a screenshot broadcast, the divider reporting no docked task, or a dialog
 * choice. That a guide shows only once is checked through system settings and a second show call
 * that adds nothing.
 */
package com.vivo.smartmultiwindow.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.divider.SplitService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The first-use guides, each a full-screen type 2007 window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSystem.Users.class})
public class GuideWindowManagerTest {
    // Shared Robolectric Application; its settings hold the shown flags read back in the tests.
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void firstUseOnAnOlderRom() {
        // the guides are first-use guides of ROMs before 13
        ShadowSystemProperties.override("ro.vivo.rom", "rom_12.0");
        // Each test then gets a manager built afresh on first getInstance().
        ReflectionHelpers.setStaticField(GuideWindowManager.class, "sGuideWindowManager", null);
    }

    /** The guide window the app added, or null. */
    private static ViewGroup guide() {
        shadowOf(Looper.getMainLooper()).idle(); // a removal completes on the main looper
        // mViews and mParams are parallel lists, so one index gives a window and its layout
        // parameters.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mParams");
        for (int i = 0; i < views.size(); i++) {
            if (params.get(i).type == 2007) {
                return (ViewGroup) views.get(i);
            }
        }
        return null;
    }

    @Test
    public void theSplitMessageGuideShowsOnceAndBackDismissesIt() {
        GuideWindowManager.getInstance().showSplitMsgGuide();
        ViewGroup window = guide();
        // The guide view is the first child of the window's root.
        assertEquals(GuideSplitMsgView.class, window.getChildAt(0).getClass());
        // Back on key up closes the guide.
        window.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(guide());

        // Once shown, a second request adds no window.
        GuideWindowManager.getInstance().showSplitMsgGuide();
        assertNull(guide());
        // nor after a restart of the process
        ReflectionHelpers.setStaticField(GuideWindowManager.class, "sGuideWindowManager", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The new instance still reports the guide as seen, so that state lives outside the
        // singleton.
        assertFalse(GuideWindowManager.getInstance().isFirstSplitMsg());
    }

    @Test
    public void theThreeFingerGuideMarksItselfShownAndAScreenshotDismissesIt() {
        GuideWindowManager.getInstance().showScreenshotSplitGuide();
        assertEquals(GuideThreeFingerView.class, guide().getChildAt(0).getClass());
        // Already 1 while the guide is still on screen, not only after it is dismissed.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "is_three_finger_guide_showed", 0));

        app.sendBroadcast(new Intent("vivo.intent.action.TAKE_SCREEN_SHOT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(guide());
        // Still 1 after dismissal, and the slide guide then adds no window either.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "is_three_finger_guide_showed", 0));
        GuideWindowManager.getInstance().showThreeFingerSlideGuide();
        assertNull(guide());
    }

    @Test
    public void theAppGroupGuideGoesWhenMultiWindowEnds() throws Exception {
        // Gives access to the listener the app registered for divider changes.
        SplitService systemUi = SplitService.connect();
        GuideWindowManager.getInstance().showAppGroupGuide();
        assertEquals(GuideAppGroupView.class, guide().getChildAt(0).getClass());
        // No docked task left, so the group guide closes.
        systemUi.listener.onDockedTaskExistChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(guide());
    }

    @Test
    public void onRom13TheFullScreenSplitDialogSetsTheAutoSplitStyleOnce() {
        // On rom_13.0 the guide is a dialog of choices instead of a window.
        ShadowSystemProperties.override("ro.vivo.rom", "rom_13.0");
        boolean[] ran = {false};
        GuideWindowManager.getInstance().showFullscreenSplitGuide(() -> ran[0] = true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second choice, index 1, is stored as option value 1.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "com.vivo.smartmultiwindow.audosplit.option", 0));
        // The callback ran once a choice was made.
        assertTrue(ran[0]);
        assertFalse(dialog.isShowing());
        // A choice made means this dialog is not offered again.
        assertFalse(GuideWindowManager.getInstance().canShowFullscreenSplitGuide());
    }
}
