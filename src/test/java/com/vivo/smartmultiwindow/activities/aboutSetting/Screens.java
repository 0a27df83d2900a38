/*
 * Shared helpers for the setting tests, used so that screens start and respond as they would on a
 * device. start resolves an intent through this app's manifest, builds the activity with
 * Robolectric, makes it visible and drains the main looper; open is start by action. tap binds a
 * preference's row view and clicks the widget a user would touch, and shows searches the visible
 * view tree for exact text. install and installLauncherApp register fake packages with the shadow
 * package manager, while idle and idleUntil drive the main looper. idleUntil also gives a real
 * worker thread time to run.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: start a screen as Android would, and tap its rows as a user would. */
public final class Screens {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Screens() {
    }

    /** Resolves the activity for an intent (action or class) through the manifest and starts it. */
    static <T extends Activity> ActivityController<T> start(Intent intent) {
        // Pinning the package limits resolution to this app's own manifest entries. An intent that
        // no entry matches fails the test at the next line rather than starting anything.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(ri.activityInfo.name);
            // setup drives the activity through its lifecycle to resumed, and visible attaches its
            // window. Without that window the view walk in shows finds nothing to match.
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().visible();
            // Runs whatever the activity posted while starting, before the caller inspects it.
            idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T open(String action) {
        return Screens.<T>start(new Intent(action)).get();
    }

    /** Binds the row of a preference in the screen's list and taps it (its switch where it has one). */
    static void tap(PreferenceActivity a, Preference p) {
        // Binds a new row view with no view to reuse, so the listeners set during binding are
        // attached to it.
        View row = p.getView(null, a.getListView());
        // The check order is: the app_selected_id switch, then a checkbox that has its own
        // listener, then the preference's click. A checkbox with no listener only displays state,
        // so such a row falls through to the preference click.
        View check = row.findViewById(android.R.id.checkbox);
        View appSwitch = row.findViewById(com.vivo.smartmultiwindow.R.id.app_selected_id);
        if (appSwitch != null) {
            appSwitch.performClick();
        } else if (check != null && check.hasOnClickListeners()) {
            check.performClick();
        } else {
            p.performClick(a.getPreferenceScreen());
        }
        // Drains the work posted by the click before the caller asserts on it.
        idle();
    }

    /** Whether a visible text view of the activity's window shows text. */
    public static boolean shows(Activity a, CharSequence text) {
        // Starts the search at the window's decor view, so all content in this activity's window
        // is covered.
        return shows(a.getWindow().getDecorView(), text.toString());
    }

    /**
     * Depth-first search for exact text equality. A view that is not VISIBLE returns false before
     * its children are visited, so a hidden parent hides its whole subtree.
     */
    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Installs an app (as the host's package manager would list it) of an application category. */
    static void install(String pkg, int category) {
        // Only the package name and application category are set, so the app has no activities to
        // resolve.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.category = category;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Installs an app with a launcher activity. */
    public static void installLauncherApp(String pkg) {
        // The launcher entry names the activity pkg + ".Main" and is registered for the bare
        // MAIN/LAUNCHER intent with no package set.
        install(pkg, ApplicationInfo.CATEGORY_UNDEFINED);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    static void idle() {
        // Runs only the tasks already due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the screen's own worker thread loads. */
    static void idleUntil(BooleanSupplier done) {
        // Checks the deadline against wall-clock time. When it passes, the method returns without
        // failing, and the caller's next assertion is the one that fails.
        long end = System.currentTimeMillis() + 20_000; // a bound for slow machines only
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass advances the paused main clock by 100 ms so delayed posts run. It then
            // yields and sleeps briefly so the worker thread can post its result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.yield();
            try {
                Thread.sleep(5); // the worker is a real thread
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
