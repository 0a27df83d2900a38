/*
 * Opens the freeform float launcher activity and the floating app strip with two installed apps
 * set as default favourites. It checks that tapping a favourite starts that app for a result with
 * launch windowing mode 5 and launch bounds. It also checks that lock-task mode stops the launch,
 * that the edit button opens the favourites editor and that the strip adds one window and removes
 * it again. Setup must run before any launcher is built, because the favourites come from the
 * FreeformUtils instance made there.
 */
package com.vivo.smartmultiwindow.floatlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;
import com.vivo.smartmultiwindow.activities.aboutSetting.Screens;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.utils.FreeformUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The freeform float launcher and the floating app strip. */
@RunWith(RobolectricTestRunner.class)
public class FreeFormFloatLauncherMainTest {
    private static final List<String> APPS = Arrays.asList("com.example.a", "com.example.b");
    private final Application app = RuntimeEnvironment.getApplication();

    /** Two installed apps on the freeform white list, the default favourites. */
    @Before
    public void installFavourites() {
        // Lets work already queued on the TaskLoader thread finish before the config list and the
        // favourites are changed.
        shadowOf(TaskLoader.getInstance().getLooper()).idle();
        // setConfigList reports whether the list was stored; the test stops here if it was not.
        assertTrue(MultiWindowConfig.getInstance().setConfigList(11, new ArrayList<>(APPS)));
        for (String pkg : APPS) {
            // Each favourite must resolve to an installed launcher app, or the grid has nothing to
            // show for it.
            Screens.installLauncherApp(pkg);
        }
        // Clearing the singleton gives a new FreeformUtils, so the default list set next is the
        // one the launcher reads.
        ReflectionHelpers.setStaticField(FreeformUtils.class, "sInstance", null);
        FreeformUtils.getInstance(app).setDefaultAddedAppList(new ArrayList<>(APPS));
    }

    private GridView firstPage() {
        // setup().visible() runs the lifecycle and attaches the window, so the grid lays out the
        // child views that tap() clicks.
        FreeFormFloatLauncherMain main = Robolectric.buildActivity(FreeFormFloatLauncherMain.class,
                new Intent().setClassName(app, FreeFormFloatLauncherMain.class.getName())).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The first page of the pager holds the grid of favourites.
        return (GridView) pager.getChildAt(0);
    }

    private static void tap(GridView grid, int position) {
        // The position doubles as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedFavouriteOpensInAFreeformWindow() {
        GridView grid = firstPage();
        assertEquals(2, grid.getAdapter().getCount());
        tap(grid, 1);
        // The launch is started for a result, so it is read from the for-result queue together
        // with its options bundle.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.example.b", started.intent.getComponent().getPackageName());
        ActivityOptions options = ActivityOptions.fromBundle(started.options);
        // Launch bounds must also be set alongside the mode.
        assertEquals(5, options.getLaunchWindowingMode());
        assertNotNull(options.getLaunchBounds());
    }

    @Test
    public void aDarkWallpaperKeepsTheStatusAndNavigationBars() {
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Neither the hide-navigation nor the fullscreen flag may be set on the root view.
        assertEquals(0, firstPage().getRootView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void lockTaskModeBlocksTheLaunch() {
        // With the pinned lock-task state, a tap must start nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        tap(firstPage(), 0);
        // (its toast text is a string of the host's system package)
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void editOpensTheFavouritesEditor() {
        GridView grid = firstPage();
        ((View) grid.getParent().getParent()).getRootView().findViewById(R.id.iv_float_launcher_edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals("com.vivo.smartmultiwindow.about_freeform_edit_app_list", edit.getAction());
    }

    /**
     * Depth-first search for the first view whose tag is an AppEntry for pkg; null when no view in
     * the tree carries it.
     */
    private static View tagged(View v, String pkg) {
        if (v.getTag() instanceof AppEntry && pkg.equals(((AppEntry) v.getTag()).pkg)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tagged(((ViewGroup) v).getChildAt(i), pkg);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFloatingStripOpensAnAppInAFreeformWindowAndCloses() {
        // The live list of root views attached through WindowManagerGlobal; its size counts the
        // app's open windows.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        int before = windows.size();
        FloatLauncherManager.getInstance(app).showFloatLauncher(app);
        // The strip's window is only added after a delay on the main looper, so one second is run
        // before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before + 1, windows.size());
        // The strip's window is appended after the windows that were already open.
        View strip = windows.get(before);
        tagged(strip, "com.example.a").performClick();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.example.a", started.intent.getComponent().getPackageName());
        assertEquals(5, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
        // Starting an app closes the strip after a delay, so the window count returns to its
        // starting value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before, windows.size());

        // a second call while it shows closes it
        FloatLauncherManager.getInstance(app).showFloatLauncher(app);
        // The first call opens the strip and the second, made while it shows, closes it, so no
        // window is left after the delay.
        FloatLauncherManager.getInstance(app).showFloatLauncher(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before, windows.size());
    }
}
