/*
 * Drives ScreenObserverService by writing Settings values, sending broadcasts and calling its
 * private activity observer. It then checks which services the app started or stopped, which
 * windows WindowManagerGlobal holds, which tasks remain and which Settings the service wrote back.
 * Each test gets a service from start in setUp and ends it with stop in tearDown, which clear the
 * singletons and static flags shared by the whole process. The service works partly on its own
 * threads, so helpers join those threads by name and idle the loopers before any assertion. The
 * static helpers are public or package-wide so other tests can build the same process state.
 */
package com.vivo.smartmultiwindow.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.Screens;
import com.vivo.smartmultiwindow.configs.AppWhiteListConfig;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.freeform.FreeFormIconManager;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest;
import com.vivo.smartmultiwindow.utils.FloatIconManager;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vivo.contentcatcher.IActivityObserver;

/** What ScreenObserverService does with the Settings values and broadcasts the system sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSystem.Tasks.class, HostSystem.Users.class, HostSystem.Windows.class})
public class ScreenObserverServiceTest {
    // Package and activity used as the app in front in most tests; other test classes reuse them.
    public static final String PKG = "com.example.video";
    public static final ComponentName PLAY = new ComponentName(PKG, PKG + ".Play");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private ServiceController<ScreenObserverService> controller;
    private ScreenObserverService service;

    @Before
    public void setUp() {
        // Each test gets a newly started service, built after the process-wide state was reset.
        controller = start(app);
        service = controller.get();
    }

    @After
    public void tearDown() {
        stop(controller);
    }

    /** A fresh process whose Application started the service with its intent. */
    public static ServiceController<ScreenObserverService> start(Application app) {
        // Reset comes before the build, so singletons left by an earlier test cannot shape the new
        // service.
        freshProcess(app);
        ServiceController<ScreenObserverService> s = Robolectric.buildService(ScreenObserverService.class,
                new Intent("com.vivo.smartmultiwindow.services.screenobserverservice").setPackage(app.getPackageName()))
                .create().startCommand(0, 1);
        join("initGlobalVar"); // the service's first look at the full-screen flag, on its own thread
        // Runs what the service and that thread posted to the main looper.
        idle();
        // Forgets the services started during startup, so started() and stopped() report only what
        // a test causes.
        shadowOf(app).clearStartedServices();
        return s;
    }

    /** The service goes (off the process-wide event bus) and the freeform state it left goes with it. */
    public static void stop(ServiceController<ScreenObserverService> s) {
        // The flags below are static and outlive the destroyed service. Resetting them keeps one
        // test's freeform state from reaching the next.
        s.destroy();
        ScreenObserverService.freeFormModeOn = false;
        SmartMultWindowUtils.inDirectFreeformState = false;
        SmartMultWindowUtils.isLandscape = false;
        SmartMultWindowUtils.freeformScale = 1.0f;
    }

    /** Process-wide state starts anew, as in a new process. */
    public static void freshProcess(Context app) {
        // the Application's own load of the white lists (on the task loader) goes first
        shadowOf(TaskLoader.getInstance().getLooper()).idle();
        // State owned by the manager-state tests is reset first, then the singletons used here.
        ManagerStateServiceTest.freshProcess();
        // Clearing these singletons makes the next getInstance call build a fresh one.
        ReflectionHelpers.setStaticField(FloatIconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FreeFormIconManager.class, "instance", null);
        // The nested class declared first in FreeFormResizeManager then gets an instance from its
        // no-argument constructor, so resize and guide state start empty. The index 0 relies on
        // the order getDeclaredClasses returns.
        FreeFormResizeManager.getInstance(app);
        ReflectionHelpers.setStaticField(FreeFormResizeManager.class.getDeclaredClasses()[0], "instance",
                ReflectionHelpers.callConstructor(FreeFormResizeManager.class));
        // Freeform flags start off, as they do at process start.
        ScreenObserverService.freeFormModeOn = false;
        SmartMultWindowUtils.inDirectFreeformState = false;
        SmartMultWindowUtils.setFreeformEnabledFlag(false);
    }

    // Runs everything queued on the main looper, including Settings observer callbacks and
    // broadcast receivers.
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The task on top as the system lists it. */
    public static ActivityManager.RunningTaskInfo task(ComponentName top, int windowingMode) {
        // Task id 7 is the one that resumed() reports and that the split tests expect to see
        // docked.
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.taskId = 7;
        t.topActivity = top;
        t.baseActivity = top;
        t.supportsMultiWindow = true;
        // Tests pass 1 for a full-screen task and 5 for a small-window task.
        t.configuration.windowConfiguration.setWindowingMode(windowingMode);
        // A 100 by 200 window whose centre is at x = 70. The minimize test relies on it lying on
        // the left half, and expects the icon at x = 0.
        t.configuration.windowConfiguration.setBounds(new Rect(20, 100, 120, 300));
        return t;
    }

    public static void top(ActivityManager.RunningTaskInfo... tasks) {
        // Replaces the whole task list the shadow ActivityManager reports.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Arrays.asList(tasks));
    }

    public static List<ActivityManager.RunningTaskInfo> tasks() {
        // Tests read the list back to see which tasks the service closed, for example an empty
        // list after the accessibility event.
        return ((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(10);
    }

    private void put(String key, int value) {
        // Idling after the write lets the content observer react before the caller asserts.
        Settings.System.putInt(cr, key, value);
        idle();
    }

    /** The message icon service the app asked to start (or stop) since the last look. */
    private String started() {
        // Each call consumes one start intent, so a second call with nothing new returns null.
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    /** Whether the app stopped the split message icon service since the last look. */
    private boolean stopped() {
        boolean stopped = false;
        // Drains every stop intent, true if any of them stopped FloatMessageService. Draining all
        // of them means the next call sees only later stops.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= i.getComponent().getShortClassName().equals(".services.FloatMessageService");
        }
        return stopped;
    }

    /** The full-screen flag as the system writes it; the observer checks on its own thread. */
    private void fullscreen(int flag) {
        // After this write, the observer's check runs on a thread with that name, so the write
        // alone does not show its effect.
        put("vivo_fullscreen_flag", flag);
        join("SettingsValueChangeContentObserver.onChange");
    }

    /** Waits for the app's threads of that name to end. */
    private static void join(String name) {
        // Every live thread with that name is joined for up to 5 seconds each. A thread still
        // running after that does not fail the test, and an interrupt turns into an
        // AssertionError.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The host's activity manager tells the observer an activity came to front. */
    private void resumed(ComponentName cn) throws Exception {
        // The observer is private, so it is taken by reflection and called as the host would call
        // it, with task 7.
        IActivityObserver observer = ReflectionHelpers.getField(service, "activityObserver");
        observer.activityResumed(0, 7, cn);
        HandlerThread t = ReflectionHelpers.getField(service, "checkActivityThread");
        // The check on checkActivityThread is delayed; 300 ms of looper time lets it run. The
        // main-looper idle then runs what it posted.
        shadowOf(t.getLooper()).idleFor(Duration.ofMillis(300));
        idle();
    }

    static View window(String title) {
        // Copies mViews first so the loop is unaffected by windows added or removed meanwhile. A
        // window is matched by the title in its layout params.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View v : new ArrayList<>(views)) {
            if (title.contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) {
                return v;
            }
        }
        return null;
    }

    static int windowCount() {
        // Counts every view WindowManagerGlobal holds, so a count of 1 means exactly one overlay
        // is open.
        return ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews").size();
    }

    /** A full-screen app on the passive-message list gets the split icon; an app off the list doesn't. */
    @Test
    public void fullScreenAppOnTheListGetsTheSplitIcon() throws Exception {
        AppWhiteListConfig.getInstance().setConfigList("PassiveMsgFullScreenApp", new ArrayList<>(List.of(PKG)));
        // The other app is full screen but not on the list, so nothing starts.
        top(task(new ComponentName("com.example.other", "com.example.other.Main"), 1));
        fullscreen(1);
        assertNull(started());

        top(task(PLAY, 1));
        // Going to 0 with the listed app in front stops the split icon service; going back to 1
        // starts it.
        fullscreen(0);
        assertTrue(stopped());
        fullscreen(1);
        assertEquals(".services.FloatMessageService", started());
    }

    /** Over QQ's sign-in page the observer waits, then looks at the app that is left. */
    @Test
    public void afterQqSignInTheAppUnderItGetsTheSplitIcon() throws Exception {
        AppWhiteListConfig.getInstance().setConfigList("PassiveMsgFullScreenApp", new ArrayList<>(List.of(PKG)));
        top(task(new ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity"), 1));
        // The write is not joined yet, so the top task can still change while the observer waits.
        put("vivo_fullscreen_flag", 1);
        Thread.sleep(800); // the observer looks after 500 ms, and finds the sign-in page
        // The app under the sign-in page becomes top before the delayed look, and the join then
        // waits for that look to finish.
        top(task(PLAY, 1));
        join("SettingsValueChangeContentObserver.onChange");
        assertEquals(".services.FloatMessageService", started());
    }

    /** A white-list update drops the favourites that left the list and adds the installed newcomers. */
    @Test
    public void whiteListUpdateReachesTheFavourites() {
        // PKG counts as installed, which newcomers need before they are added.
        Screens.installLauncherApp(PKG);
        FreeformUtils utils = FreeformUtils.getInstance(app);
        // The favourites before the update hold only a package that the new list lacks.
        utils.setAddedAppList(new ArrayList<>(List.of("com.example.gone")));
        utils.setAddedMirrorTypeList(new ArrayList<>(List.of(0)));
        utils.setNotAddedAppList(new ArrayList<>());
        utils.setNotAddedMirrorTypeList(new ArrayList<>());
        // List 11 now holds only PKG. After the broadcast, "com.example.gone" has left and PKG has
        // taken its place in the added list.
        MultiWindowConfig.getInstance().setConfigList(11, new ArrayList<>(List.of(PKG)));
        app.sendBroadcast(new Intent("com.android.action.loadwhitelisttodatabase"));
        idle();
        assertEquals(List.of(PKG), utils.readStringList("KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME"));
    }

    /** An activity that comes to front shows the icon when it takes passive messages, else hides it. */
    @Test
    public void resumedActivityOnTheListShowsTheIcon() throws Exception {
        // The list holds the flattened short form, "com.example.video/.Play".
        AppWhiteListConfig.getInstance().setConfigList("AblePassiveMessageActivity",
                new ArrayList<>(List.of(PLAY.flattenToShortString())));
        top(task(PLAY, 1));
        resumed(PLAY);
        assertEquals(".services.FloatMessageService", started());

        ComponentName other = new ComponentName(PKG, PKG + ".Settings");
        top(task(other, 1));
        // An activity of the same package that is not on the list: the icon service is stopped and
        // nothing starts.
        resumed(other);
        assertNull(started());
        assertTrue(stopped());

        // while the screen is shared, resumed activities are left alone
        app.sendBroadcast(new Intent("com.vivo.appshare.ACTION_DISPLAY_RESUME"));
        idle();
        // Drains the stop intents the sharing broadcast caused, so only the following resume is
        // judged.
        stopped();
        top(task(PLAY, 1));
        resumed(PLAY);
        assertNull(started());
    }

    /** The app in front switches the passive icon on and off; a switch naming another activity is ignored. */
    @Test
    public void appSwitchesThePassiveIcon() {
        top(task(PLAY, 1));
        Intent sw = new Intent("com.vivo.smartmultiwindow.floatmessage.switch");
        // The named activity is not the top one, so the switch is ignored and nothing starts.
        app.sendBroadcast(new Intent(sw).putExtra("passivemsg_switch", "on")
                .putExtra("current_activity_name", PKG + ".Other"));
        idle();
        assertNull(started());

        // With the activity name matching the top activity, "on" starts the service and "off"
        // stops it.
        app.sendBroadcast(new Intent(sw).putExtra("passivemsg_switch", "on")
                .putExtra("current_activity_name", PLAY.getClassName()));
        idle();
        assertEquals(".services.FloatMessageService", started());
        app.sendBroadcast(new Intent(sw).putExtra("passivemsg_switch", "off")
                .putExtra("current_activity_name", PLAY.getClassName()));
        idle();
        assertTrue(stopped());
    }

    /** Entering freeform shows the drag-resize guide over the window; leaving clears it and restarts the parked split launch. */
    @Test
    public void enterAndExitFreeform() {
        // The notes app must be installed so that the parked split launch at the end can start it.
        FloatMessageWindowManagerTest.install("com.example.notes");
        top(task(PLAY, 5));
        put("smartmultiwindow_freeform", 1);
        assertTrue(ScreenObserverService.isFreeFormModeOn());
        // 1600 ms of looper time lets the delayed guide appear. It is the only window open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(FreeFormResizeManager.getInstance(app).isDragResizeGuideShowing());
        assertEquals(1, windowCount());
        put("freeform_fullscreen_mode", 1); // the window takes the full-screen mode's size
        // Reads the bounds the service gave the task and undoes the freeform scale before
        // comparing. The delta of 1 pixel absorbs rounding from scaling.
        Rect onScreen = new Rect(tasks().get(0).configuration.windowConfiguration.getBounds());
        SmartMultWindowUtils.scaleFreeformBack(onScreen);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_height),
                onScreen.height(), 1);

        // a split launch asked for while the small window is open waits for it to close
        FreeFormController.getInstance(app).startActivityInSplit("com.example.notes", true, 0);
        assertTrue(SmartMultWindowUtils.pendingSplitRestore);
        put("smartmultiwindow_freeform", 0);
        // Leaving freeform removes the guide window and resets the full-screen mode to 0, and the
        // parked launch then starts the notes app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ScreenObserverService.isFreeFormModeOn());
        assertFalse(FreeFormResizeManager.getInstance(app).isDragResizeGuideShowing());
        assertEquals(0, windowCount());
        assertEquals(0, Settings.System.getInt(cr, "freeform_fullscreen_mode", -1));
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /** The resize rectangle over the small window; a rotation, the input method or screen off ends it, a 0 doesn't. */
    @Test
    public void resizeRectangleAndWhatEndsIt() {
        top(task(PLAY, 5));
        FreeFormResizeManager rm = FreeFormResizeManager.getInstance(app);
        // Three rounds, one for each ender: the two Settings keys, then screen off for the null
        // entry.
        for (String key : new String[] {"freeform_rotate_when_resize", "freeform_adjustforime_when_resize", null}) {
            put("freeform_resize", 1);
            // Each round starts a new resize with one rectangle window. The rectangle's removal at
            // the end of the round is what lets the next round start clean.
            assertTrue(rm.isResizeInProgress());
            assertEquals(1, windowCount());
            if (key == null) {
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                idle();
            } else {
                // A 0 leaves the rectangle in place. A 1 ends it, and the service writes the key
                // back to 0.
                put(key, 0);
                assertEquals(key, 1, windowCount());
                put(key, 1);
                assertEquals(key, 0, Settings.System.getInt(cr, key, -1));
                assertFalse(rm.isResizeInProgress());
            }
            assertEquals(0, windowCount());
            // Every ender also resets freeform_resize to 0.
            assertEquals(0, Settings.System.getInt(cr, "freeform_resize", -1));
        }
    }

    /** A game starting brings the small-window message icon, for a full-screen app on the freeform list only. */
    @Test
    public void gameModeStartsTheSmallWindowMessageIcon() {
        // List 10 belongs to a process-wide config, so it is saved here and restored at the end.
        ArrayList<String> saved = MultiWindowConfig.getInstance().getList(10);
        top(task(PLAY, 1));
        // PKG is not yet on list 10, so game mode starts nothing.
        put("is_game_mode", 1);
        assertNull(started());
        put("is_game_mode", 0);
        // Game mode is turned off and on again with PKG on the list, which starts the small-window
        // message service.
        MultiWindowConfig.getInstance().setConfigList(10, new ArrayList<>(List.of(PKG)));
        put("is_game_mode", 1);
        assertEquals(".services.FreeFormFloatMessageService", started());
        MultiWindowConfig.getInstance().setConfigList(10, saved == null ? new ArrayList<>() : saved);
    }

    /** An activity that can't go into a small window gets a toast, and the flag is taken back. */
    @Test
    public void notSupportedActivityToast() {
        // The service shows the tablet wording of the non-support text and then writes the flag
        // back to 0.
        put("not_support_freeform_activity", 1);
        assertEquals(app.getString(R.string.string_vivo_smartmultiwindow_split_nonsupport_text_pad),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, Settings.System.getInt(cr, "not_support_freeform_activity", -1));
    }

    /** A minimized small window becomes an icon at the screen edge; a tap or the system restoring it removes it. */
    @Test
    public void minimizeShowsTheIconAndRestoreRemovesIt() {
        top(task(PLAY, 5));
        // Minimizing the small-window task adds the edge icon and records its package.
        put("freeform_minimize", 1);
        View icon = window("freeform_minimized_icon");
        assertNotNull(icon);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(0, lp.x); // the window sat on the left half
        assertEquals(PKG, FreeFormIconManager.getInstance(app).getLastPackageName());
        // a tap asks the system to restore the window; the icon goes once the restore has had its time
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // 1100 ms of looper time covers the wait before the icon is removed after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(window("freeform_minimized_icon"));
        // The flag goes back to 0 before the next minimize, so that a 1 is a real change.
        put("freeform_minimize", 0);
        // the system restores it itself
        put("freeform_minimize", 1);
        assertNotNull(window("freeform_minimized_icon"));
        // This time the system itself restores the window, and the icon goes with no tap.
        put("freeform_minimize", 0);
        assertNull(window("freeform_minimized_icon"));
        assertFalse(FreeFormIconManager.getInstance(app).hasMinimized());
    }

    /** TalkBack, motor mode, super power saving and competition mode close the small window. */
    @Test
    public void eventsClearFreeform() {
        put("smartmultiwindow_freeform", 1);
        top(task(PLAY, 5));
        // Turning on this accessibility service closes the small-window task.
        Settings.Secure.putString(cr, "enabled_accessibility_services",
                "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService");
        idle();
        assertTrue(tasks().isEmpty());

        top(task(PLAY, 5));
        // Motor mode on closes the task; it is turned off again so the next step is not affected.
        put("motor_mode_enabled", 1);
        assertTrue(tasks().isEmpty());
        put("motor_mode_enabled", 0);

        top(task(PLAY, 5));
        Intent sps = new Intent("intent.action.super_power_save_send").putExtra("sps_action", "entered");
        app.sendBroadcast(sps);
        idle();
        assertEquals(1, tasks().size()); // only a small window opened directly is closed
        // Marking the small window as opened directly lets the same broadcast close it.
        SmartMultWindowUtils.inDirectFreeformState = true;
        app.sendBroadcast(sps);
        idle();
        assertTrue(tasks().isEmpty());

        // One full-screen task and one small-window task; competition mode leaves only the
        // full-screen one.
        top(task(PLAY, 1), task(new ComponentName("com.example.chat", "com.example.chat.Main"), 5));
        put("enabled_competition_mode", 1);
        assertEquals(Collections.singletonList(PLAY), tasks().stream().map(t -> t.topActivity).toList());
    }

    /** The favourites follow installs: a removed favourite leaves, comes back in place when replaced; a new app is offered. */
    @Test
    public void favouritesFollowInstalls() {
        String pkg = "com.example.notes";
        String pkg2 = "com.example.maps";
        // Both packages are on list 11, which is the condition for them to follow installs.
        assertTrue(MultiWindowConfig.getInstance().setConfigList(11, new ArrayList<>(List.of(pkg, pkg2))));
        // A fresh FreeformUtils reads the favourite lists from storage, not from an earlier test's
        // instance.
        ReflectionHelpers.setStaticField(FreeformUtils.class, "sInstance", null);
        FreeformUtils fu = FreeformUtils.getInstance(app);
        // The default list is empty, so only the saved lists below count.
        fu.setDefaultAddedAppList(new ArrayList<>());
        // the lists as the favourites editor saved them
        fu.setAddedAppList(new ArrayList<>(List.of("com.example.a", pkg)));
        fu.setAddedMirrorTypeList(new ArrayList<>(List.of(0, 0)));
        fu.setNotAddedAppList(new ArrayList<>());
        fu.setNotAddedMirrorTypeList(new ArrayList<>());
        String added = "KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME";
        // Removing notes drops it from the added list.
        pkgEvent(Intent.ACTION_PACKAGE_REMOVED, pkg);
        assertEquals(List.of("com.example.a"), fu.readStringList(added));
        // Replacing notes puts it back at its old second place, after "com.example.a".
        pkgEvent(Intent.ACTION_PACKAGE_REPLACED, pkg);
        assertEquals(List.of("com.example.a", pkg), fu.readStringList(added));
        // Maps is new and was never a favourite, so it is offered in the not-added list.
        pkgEvent(Intent.ACTION_PACKAGE_ADDED, pkg2);
        assertEquals(List.of(pkg2), fu.readStringList("KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME"));
    }

    private void pkgEvent(String action, String pkg) {
        // The package name travels in a "package:" data URI with a uid extra, as in the system's
        // package broadcasts.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, 10050));
        idle();
    }
}
