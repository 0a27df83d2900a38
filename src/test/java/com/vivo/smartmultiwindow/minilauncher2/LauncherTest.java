/*
 * Exercises the mini launcher activity that runs in the secondary split pane, opened under
 * Robolectric with the intent extras the app puts on it. install adds split-capable packages to
 * the provider's appsconfig table and to the package manager's launcher query. The launcher's
 * model loads them on the shared TaskLoader thread and binds them into pages of icons. settle
 * alternates that loader's looper with the main looper, since loading and binding hand work
 * between them. Tests then click, drag or broadcast, and check started activities and services,
 * the favorites table and events on the EventBus.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.minilauncher2.allapps.AllAppsLayer;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.HostSystem;
import com.android.systemui.recents.events.launcher.ExitSplitModeEvent;
import com.vivo.smartmultiwindow.divider.SplitService;
import com.vivo.smartmultiwindow.minilauncher2.model.LauncherModel;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutInfo2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The mini launcher in the secondary split pane, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Shared Robolectric Application; the model is reached through one of its fields.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshLayout() {
        // the process keeps the preloaded layout of an earlier test's Application
        ReflectionHelpers.setStaticField(PreloadManager.class, "sInstance", null);
    }

    /** The model's loads run on the shared task loader: none may be left for the next test. */
    @After
    public void drainTaskLoader() {
        // Three rounds, because work drained from one looper can post more to the other; a second
        // each runs delayed messages too.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(TaskLoader.getInstance().getLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Installs split-capable apps (in the provider's appsconfig and with a launcher activity). */
    private void install(int n) {
        for (int i = 0; i < n; i++) {
            // Names run com.example.appa, appb, appc and on; beyond 26 the suffix would step past
            // 'z'.
            String pkg = "com.example.app" + (char) ('a' + i);
            ContentValues v = new ContentValues();
            v.put("pkg", pkg);
            app.getContentResolver().insert(Uri.parse("content://com.vivo.smartmultiwindow/appsconfig"), v);
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            ri.activityInfo.applicationInfo = new ApplicationInfo();
            ri.activityInfo.applicationInfo.packageName = pkg;
            ri.activityInfo.applicationInfo.privateFlags = 0x1000;
            // Every entry is resizeable, matching the split-capable apps it models.
            ri.activityInfo.resizeMode = ActivityInfo.RESIZE_MODE_RESIZEABLE;
            ri.nonLocalizedLabel = "App " + (char) ('a' + i);
            // All entries answer the same MAIN/LAUNCHER intent, so one query returns every app
            // installed here.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    static void settle() {
        // Four rounds: drain the loader's queue, then give the main looper half a second to bind
        // what it posted.
        for (int i = 0; i < 4; i++) {
            shadowOf(TaskLoader.getInstance().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private Launcher open() {
        return start().get();
    }

    private ActivityController<Launcher> start() {
        // anim_type 0 and a split name, as the app starts it.
        Intent intent = new Intent().setClassName(app, Launcher.class.getName()).putExtra("anim_type", 0)
                .putExtra(Intent.EXTRA_SPLIT_NAME, "split");
        // settle then lets the model load and bind before the test touches the icons.
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class, intent).setup().visible();
        settle();
        return launcher;
    }

    private ArrayList<ShortcutInfo2> items() {
        // The model sits on the Application, not the activity, so it outlives each launcher.
        return ReflectionHelpers.<LauncherModel>getField(app, "miniLauncherController").getItems();
    }

    @Test
    public void opensWithTheSplitAppsAndStartsATappedOneInTheSecondaryPane() {
        install(3);
        Launcher launcher = open();
        ArrayList<ShortcutInfo2> items = items();
        // One item per installed app, three here.
        assertEquals(3, items.size());
        // The icon view the item is bound to; null would mean it was never bound.
        View icon = items.get(1).getBoundIcon();
        assertNotNull(icon);
        icon.performClick();
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals("com.example.appb", started.intent.getComponent().getPackageName());
        // 4 is the windowing mode checked for the secondary pane, against 5 for a small window.
        assertEquals(4, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
    }

    @Test
    public void pagesFollowTheModelAndAnEmptyModelBindsNoPage() {
        ActivityController<Launcher> empty = start();
        // Nothing installed, so no page is bound.
        assertEquals(0, empty.get().getAllAppsLayer().getChildCount());
        // Closed so the second launcher opens afresh.
        empty.pause().stop().destroy();

        install(20);
        // the model reloads as on a package or theme change
        ReflectionHelpers.<LauncherModel>getField(app, "miniLauncherController").loadModelAsync();
        // the load runs on the task loader's own thread: it ends before the launcher opens, not while it binds
        shadowOf(TaskLoader.getInstance().getLooper()).idle();
        Launcher launcher = open();
        AllAppsLayer layer = launcher.getAllAppsLayer();
        // Cells per page from the layer's grid; with 16 cells, 20 apps give 20 / 16 = 1 full page,
        // plus 1 for the rest and the extra icon, so 2 pages.
        int perPage = layer.getCellCountX() * layer.getCellCountY();
        // 20 apps and the "more apps" icon
        assertEquals(20 / perPage + 1, layer.getChildCount());
    }

    private static void touch(View root, int action, float[] at, long down, long now) {
        // Meta state 0; the shared down time ties a gesture's events together.
        MotionEvent e = MotionEvent.obtain(down, now, action, at[0], at[1], 0);
        root.dispatchTouchEvent(e);
        // Recycled after dispatch; idle runs what the views posted in reply.
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float[] centre(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // x is the icon's centre, y a third of its height down; window coordinates match events
        // sent to the decor view.
        return new float[] {loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 3f};
    }

    @Test
    public void aDraggedIconKeepsItsNewPlaceInFavorites() {
        install(3);
        Launcher launcher = open();
        ArrayList<ShortcutInfo2> items = items();
        View root = launcher.getWindow().getDecorView();
        // The first icon is dragged onto the third icon's place.
        float[] from = centre(items.get(0).getBoundIcon());
        float[] to = centre(items.get(2).getBoundIcon());
        long t = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, from, t, t);
        // the icon's long-press timer runs on the wall clock: fire it as it would after 500 ms
        ((ItemIcon) items.get(0).getBoundIcon()).triggerLongPress();
        for (int i = 1; i <= 10; i++) {
            // Ten steps along the straight line between the two points; at i = 5 the point is
            // halfway.
            float[] p = {from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10};
            touch(root, MotionEvent.ACTION_MOVE, p, t, SystemClock.uptimeMillis());
            // 100 ms between moves lets the drag's delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        touch(root, MotionEvent.ACTION_UP, to, t, SystemClock.uptimeMillis());
        settle();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.vivo.smartmultiwindow/favorites"),
                new String[] {"packageName"}, null, null, "cellX")) {
            List<String> order = new ArrayList<>();
            while (c.moveToNext()) {
                order.add(c.getString(0));
            }
            // The dragged first app ends last and the other two move up one place.
            assertEquals(List.of("com.example.appb", "com.example.appc", "com.example.appa"), order);
        }
    }

    /**
     * A bus subscriber: got collects each ExitSplitModeEvent delivered while it is registered.
     */
    public static class Events {
        final List<Object> got = new ArrayList<>();

        public final void onBusEvent(ExitSplitModeEvent e) {
            got.add(e);
        }
    }

    @Test
    public void exitLeavesSplitRecentsAreAskedForAndALocaleChangeCloses() {
        install(1);
        SplitService systemUi = SplitService.connect();
        Launcher launcher = open();
        Events events = new Events();
        EventBus.getDefault().register(events);
        // A docked task is present when exit is clicked.
        systemUi.docked.add(1);
        launcher.findViewById(R.id.exit_launcher).performClick();
        // The exit button posted exactly one ExitSplitModeEvent.
        assertEquals(1, events.got.size());

        // The listener is taken straight from the launcher and called with a null view.
        launcher.recentClickListener.onClick(null);
        Intent recents;
        // Skips the services started earlier until the recents toggle appears.
        while (!"com.vivo.upslide.recents.TOGGLE_RECENTS".equals((recents = shadowOf(app).getNextStartedService()).getAction())) {
            // services the app started at boot
        }
        assertEquals("com.vivo.upslide.UpSlideService", recents.getComponent().getClassName());

        // a locale change finishes it (its texts are loaded once)
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher finishes on the locale broadcast.
        assertTrue(launcher.isFinishing());
    }

    @Test
    @Config(shadows = {HostSystem.Users.class})
    public void withMoreThan4GbAndTheStoreAMoreAppsIconOpensItsPage() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8L << 30 is 8 GiB, above the 4 GB the test name calls for.
        memory.totalMem = 8L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Dropped so the proxy is built again and reads the new memory info.
        ReflectionHelpers.setStaticField(SystemServicesProxy.class, "sInstance", null);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.bbk.appstore";
        // The store package is installed with long version code 2000.
        store.setLongVersionCode(2000);
        shadowOf(app.getPackageManager()).installPackage(store);
        install(1);
        Launcher launcher = open();
        // The more-apps icon is read from the layer's field and clicked.
        ReflectionHelpers.<View>getField(launcher.getAllAppsLayer(), "mMoreAppsIcon").performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        // The page opens in the store package, with the data string asserted next.
        assertEquals("com.bbk.appstore", page.getPackage());
        assertEquals("vivomarket://subject?id=1332&th_name=com.vivo.smartmultiwindow", page.getDataString());
    }
}
