/*
 * Boots the app in Robolectric and plays the host's part by hand. Robolectric records service
 * starts instead of running them, so runStartedServices pulls each recorded intent, builds that
 * service and repeats until none is left; this happens both after the Application's onCreate and
 * after the target is started. The target name decides the path: a loadable Activity or Service
 * class is built directly, and anything else is treated as an action, resolved to one of the app's
 * activities or sent as a broadcast. Output is plain stdout, plus a PNG where native graphics
 * work.
 */
package com.vivo.smartmultiwindow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start, doing the host's part and no more: boots the Application from the manifest, creates and
 * starts each service the app started (with its intent), hands each of the app's own services that it
 * bound to its connection, then starts the component named by -Dstart (an Activity, a Service or a
 * broadcast action; default the settings hub) and prints the texts on screen and the windows the app
 * added. Run: mvn -q test -Dtest=StartApp [-Dstart=...]. Not matched by Surefire's default patterns.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    /** Native graphics (for the PNG) where Robolectric ships them: not on Arm Linux. */
    static final boolean NATIVE_GRAPHICS = !System.getProperty("os.arch").contains("aarch64");

    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            // init runs as the argument of super, the only way to set the graphics mode property
            // before the superclass constructor runs.
            super(init(testClass));
        }

        private static Class<?> init(Class<?> testClass) {
            System.setProperty("robolectric.graphicsMode", NATIVE_GRAPHICS ? "NATIVE" : "LEGACY");
            return testClass;
        }
    }

    /**
     * Keeps every built service; its size also numbers the start ids 1, 2, 3 in order.
     */
    private final List<Service> services = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // Frames come only as time advances, so a looping animation (the gesture tutorial's hint) can't
        // keep the start from returning.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName() + " (onCreate ran)");
        runStartedServices(app);
        // Without -Dstart, the settings hub's MainActivity is started.
        String target = System.getProperty("start",
                "com.vivo.smartmultiwindow.activities.aboutSetting.MainActivity");
        Activity activity = null;
        Class<?> cls = null;
        try {
            cls = Class.forName(target);
        } catch (ClassNotFoundException e) {
            // not a class: an action
        }
        if (cls != null && Activity.class.isAssignableFrom(cls)) {
            System.out.println("Starting activity " + target);
            // setup() runs the activity's start-up callbacks up to resumed and visible, so its
            // views are laid out before the texts are read.
            activity = Robolectric.buildActivity(cls.asSubclass(Activity.class),
                    new Intent().setClassName(app, target)).setup().visible().get();
        } else if (cls != null && Service.class.isAssignableFrom(cls)) {
            System.out.println("Starting service " + target);
            startService(cls.asSubclass(Service.class), new Intent().setClassName(app, target));
        } else {
            // The package restriction limits resolution to the app's own activities; an action
            // that no activity answers becomes a broadcast.
            Intent intent = new Intent(target).setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null) {
                System.out.println("Starting activity for action " + target + ": " + ri.activityInfo.name);
                activity = Robolectric.buildActivity(
                        Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent)
                        .setup().visible().get();
            } else {
                System.out.println("Sending broadcast " + target);
                // The broadcast carries no package, so any registered receiver may get it.
                app.sendBroadcast(new Intent(target));
            }
        }
        // Advances the main looper's clock by one second. This runs the delayed work the start
        // posted and, with the Choreographer paused, the frames due in that time; services started
        // by that work are run next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runStartedServices(app);
        if (activity != null) {
            System.out.println("== Texts on screen (" + activity.getClass().getSimpleName() + ")");
            printTexts(activity.getWindow().getDecorView());
            render(activity.getWindow().getDecorView(), "screen");
        }
        printWindows();
    }

    /** Starts what the app asked to start, as Android would, until nothing new is asked. */
    private void runStartedServices(Application app) throws Exception {
        // Runs at most 20 rounds, so services that keep starting each other cannot keep the start
        // from returning. Each round takes one recorded intent.
        for (int round = 0; round < 20; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                // An implicit intent is resolved to its service. When nothing resolves, cn stays
                // null and the intent is reported as the host's.
                ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
                cn = ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
            // Services of other packages are printed and skipped, and the skip still uses up a
            // round.
            if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
                System.out.println("Started service not in this app (host's): " + intent);
                continue;
            }
            System.out.println("Starting service " + cn.getClassName() + " for " + intent);
            startService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent);
        }
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            System.out.println("Bound connection (its service is the host's): " + c.getClass().getName());
        }
    }

    private void startService(Class<? extends Service> cls, Intent intent) {
        // Starts with flags 0 and the next start id, and the built service stays in services.
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get());
        // Idling after each start lets the service's posted work, including further starts, happen
        // before the next intent is taken.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View v) {
        // An invisible view hides its whole subtree, so the walk stops there.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0
                && v.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void printWindows() throws Exception {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        // WindowManagerGlobal keeps added windows in two private, parallel lists, read here by
        // reflection: mViews[i] was added with mParams[i].
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        Field params = WindowManagerGlobal.class.getDeclaredField("mParams");
        views.setAccessible(true);
        params.setAccessible(true);
        List<View> vs = (List<View>) views.get(global);
        List<WindowManager.LayoutParams> ps = (List<WindowManager.LayoutParams>) params.get(global);
        System.out.println("== Windows added through WindowManager: " + vs.size());
        for (int i = 0; i < vs.size(); i++) {
            WindowManager.LayoutParams p = ps.get(i);
            System.out.println("- " + vs.get(i).getClass().getName() + " type=" + p.type + " "
                    + p.width + "x" + p.height + " title=" + p.getTitle());
            printTexts(vs.get(i));
        }
    }

    /** Writes a PNG where Robolectric's native graphics load; says so and goes on where they don't. */
    private static void render(View root, String name) {
        if (!NATIVE_GRAPHICS) {
            System.out.println("No PNG: Robolectric has no native graphics for this machine ("
                    + System.getProperty("os.arch") + ")");
            return;
        }
        try {
            // A view that was never laid out has size 0, so 480 x 800 is used instead and
            // createBitmap gets a positive size.
            int w = root.getWidth() > 0 ? root.getWidth() : 480;
            int h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/render/" + name + ".png");
            // Creates target/render if needed; the path is relative to the working directory.
            out.getParentFile().mkdirs();
            try (FileOutputStream f = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("Screen written to " + out);
        } catch (Throwable t) {
            System.out.println("No PNG: native graphics are not available here (" + t + ")");
        }
    }
}
