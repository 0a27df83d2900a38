/*
 * Robolectric tests of app-group shortcuts, from the divider button to both apps running in split
 * screen. Before each test, two fake installed apps are set up as running tasks, and
 * SplitService.connect returns a systemUi whose listener receives divider callbacks and whose
 * docked field records dock requests. The manager pins a shortcut through ShortcutManager. The
 * shortcut's intent starts LaunchAppGroup, which starts LaunchAppGroupService, which starts the
 * primary app, docks its task once it appears and then starts the secondary app. Cached singletons
 * are reset before each test, AsyncTasks run inline and the shared task loader is drained
 * afterwards, so that no state passes between tests.
 */
package com.vivo.smartmultiwindow.appgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.divider.SplitService;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.PreloadManager;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** App-group shortcuts, from the divider's button to the two apps in split screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class AppGroupManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SplitService systemUi;

    @Before
    public void splitPair() {
        // Clears the cached singletons so that the proxy and manager are rebuilt against this
        // test's shadows and installed packages.
        ReflectionHelpers.setStaticField(SystemServicesProxy.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppGroupManager.class, "instance", null);
        // AsyncTask work runs on the calling thread, so background loads finish within the call
        // that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.a", "App A");
        install("com.example.b", "App B");
        setTasks(task(1, 3, "com.example.a"), task(2, 4, "com.example.b"));
        // Connects after the apps and tasks exist, so anything read at connect time sees them.
        systemUi = SplitService.connect();
    }

    /** The model's loads run on the shared task loader: none may be left for the next test. */
    @After
    public void drainTaskLoader() {
        // Three one-second rounds on both loopers: work that one looper posts to the other during
        // a round runs in the next round.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(TaskLoader.getInstance().getLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** An installed app with a resizeable launcher activity. */
    private void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.privateFlags = 0x1000;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.resizeMode = ActivityInfo.RESIZE_MODE_RESIZEABLE;
        ri.activityInfo.applicationInfo = pi.applicationInfo;
        // Registers the launcher activity both for the generic launcher query and for one limited
        // to the package, so lookups of either form find it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    // Sets which package the home intent resolves to. The tests choose between the pinning path
    // and the refusal dialog by this value alone.
    private static void homeIs(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri);
    }

    // Builds a running task whose top activity is pkg/pkg.Main, with the given task id and
    // windowing mode.
    private static ActivityManager.RunningTaskInfo task(int id, int windowingMode, String pkg) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.taskId = id;
        t.topActivity = new ComponentName(pkg, pkg + ".Main");
        t.configuration.windowConfiguration.setWindowingMode(windowingMode);
        return t;
    }

    private void setTasks(ActivityManager.RunningTaskInfo... tasks) {
        // Replaces the whole task list; setTasks() with no arguments empties it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(tasks));
    }

    private static void idle(int ms) {
        // The task loader runs first, so results it posts to the main looper run within the same
        // call.
        shadowOf(TaskLoader.getInstance().getLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<ShortcutInfo> pinned() {
        return app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    /** The divider's app-group button, then "add" in the dialog: the pair is pinned. */
    private ShortcutInfo pinThePair() throws Exception {
        // Fires the callback that the divider's app-group button sends, which opens the add
        // dialog.
        systemUi.listener.onAppGroupButtonSwitch();
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(1, pinned().size());
        return pinned().get(0);
    }

    @Test
    public void theSplitPairIsPinnedAndTheShortcutOpensBothAppsInSplit() throws Exception {
        homeIs("com.bbk.launcher2");
        systemUi.listener.onDockedTaskExistChanged(true);
        ShortcutInfo shortcut = pinThePair();
        // The id joins each package with ":0" and the pair with "#", and the label joins the two
        // app labels with "/".
        assertEquals("com.example.a:0#com.example.b:0", shortcut.getId());
        assertEquals("App A/App B", shortcut.getShortLabel().toString());

        // out of split, the shortcut is tapped on the home screen
        systemUi.listener.onDockedTaskExistChanged(false);
        // With no running tasks, the launch starts both apps from nothing.
        setTasks();
        Robolectric.buildActivity(LaunchAppGroup.class, shortcut.getIntent()).setup();
        Intent service;
        // Skips any other services that LaunchAppGroup started and stops only at the group
        // service.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service.getComponent() == null
                || !LaunchAppGroupService.class.getName().equals(service.getComponent().getClassName()));
        // The service is built and started by hand with startId 1, which runs its start command
        // here.
        Robolectric.buildService(LaunchAppGroupService.class, service).create().startCommand(0, 1);
        idle(300);
        // The primary app is started for a result, and its component names the first app of the
        // pair.
        ShadowActivity.IntentForResult primary = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.example.a", primary.intent.getComponent().getPackageName());
        // the system brings the primary app to the top; it is docked, then the secondary starts
        setTasks(task(5, 1, "com.example.a"));
        // One second gives the service time to see task 5 and dock it before starting the second
        // app.
        idle(1000);
        assertEquals(List.of(5), systemUi.docked);
        ShadowActivity.IntentForResult secondary = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.example.b", secondary.intent.getComponent().getPackageName());
        // The secondary app's launch options ask for windowing mode 4, the same mode the second
        // task had at setup.
        assertEquals(4, ActivityOptions.fromBundle(secondary.options).getLaunchWindowingMode());
    }

    @Test
    public void withAnotherHomeAppADialogSaysWhyAndNothingIsPinned() throws Exception {
        homeIs("com.example.home");
        systemUi.listener.onDockedTaskExistChanged(true);
        systemUi.listener.onAppGroupButtonSwitch();
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal appears as the dialog's message, and no shortcut is pinned.
        assertEquals(app.getString(R.string.string_add_app_group_fail_hint),
                shadowOf(dialog).getMessage().toString());
        assertTrue(pinned().isEmpty());
    }

    @Test
    public void groupShortcutsFollowPackageChangesAndRemovals() throws Exception {
        homeIs("com.bbk.launcher2");
        systemUi.listener.onDockedTaskExistChanged(true);
        // Clears the preload singleton so the Launcher built next creates its own model.
        ReflectionHelpers.setStaticField(PreloadManager.class, "sInstance", null);
        Robolectric.buildActivity(Launcher.class).setup(); // its model registers the package receivers
        idle(100);
        pinThePair();

        // Reinstalling with a new label replaces the package's info, so a reload of it sees "App
        // B2".
        install("com.example.b", "App B2");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.b")));
        // Two rounds are needed: the broadcast's handling posts a reload to the task loader, and
        // the reload posts its result back to the main looper.
        idle(500);
        idle(500);
        assertEquals("App A/App B2", pinned().get(0).getShortLabel().toString());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a")));
        idle(500);
        idle(500);
        List<Intent> removes = new ArrayList<>();
        // Keeps only the launcher's shortcut-removal broadcasts out of everything the app has
        // sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.bbk.launcher2.SHORTCUT_REMOVE".equals(i.getAction())) {
                removes.add(i);
            }
        }
        assertEquals(1, removes.size());
        // The removal names the group shortcut through the shortcut_id extra of its wrapped
        // intent, which matches the pinned pair's id.
        Intent target = removes.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNotNull(target);
        assertEquals("com.example.a:0#com.example.b:0", target.getStringExtra("shortcut_id"));
    }
}
