/*
 * Exercises ManagerStateService on a 720 by 1600 pixel screen, which is 360 by 800 dp at xhdpi.
 * Its bound IVivoSmartMultiWindow binder is called the way another process would, through raw
 * transactions built by call, and its start intents are fed in through start; FreeFormController's
 * bounds rules are checked directly. Launches are read back from the Application shadow with their
 * ActivityOptions decoded, and freeform launches go through launchBounds. Process-wide singletons
 * are reset by reflection before each test and cleared after it. freshProcess runs before the
 * service is built so the service works with the fresh instances.
 */
package com.vivo.smartmultiwindow.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.activity.UndockingTaskEvent;
import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.IVivoSmartMultiWindow;
import com.vivo.smartmultiwindow.divider.SplitService;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The bound freeform and split control API and the "open in a small window" requests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class ManagerStateServiceTest {
    public static final String APP = "com.example.notes";
    // MAIN is the component used in launch requests and as the top activity of the tasks the tests
    // set up.
    static final ComponentName MAIN = new ComponentName(APP, APP + ".Main");
    private final Application app = RuntimeEnvironment.getApplication();
    private IBinder binder;

    @Before
    public void setUp() {
        freshProcess();
        FloatMessageWindowManagerTest.install(APP);
        // The binder comes straight from onBind with an explicit intent, with no system
        // connection, and every call in the test reuses it.
        binder = Robolectric.buildService(ManagerStateService.class).create().get()
                .onBind(new Intent().setClassName(app, ManagerStateService.class.getName()));
    }

    /** Process-wide singletons start anew, as in a new process. */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(SystemServicesProxy.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FreeFormController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.vivo.smartmultiwindow.utils.FreeformUtils.class, "sInstance", null);
        // FreeFormResizeManager is reached once through getInstance, then its holder's instance is
        // swapped for a newly constructed manager, so no state from an earlier test remains.
        FreeFormResizeManager.getInstance(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(FreeFormResizeManager.class.getClassLoader(),
                FreeFormResizeManager.class.getName() + "$SingletonHolder"), "instance",
                ReflectionHelpers.callConstructor(FreeFormResizeManager.class));
        // the device says apps split; the process reads the property once, at class load, read again here
        ShadowSystemProperties.override("persist.vivo.split_vivoresizabledefine_value", "true");
        ReflectionHelpers.setStaticField(SmartMultWindowUtils.class, "splitResizeableDefault",
                SystemProperties.getBoolean("persist.vivo.split_vivoresizabledefine_value", false));
    }

    /** What was made for this test's screen and device is not left to later test classes. */
    @After
    public void tearDown() {
        leaveProcess();
    }

    public static void leaveProcess() {
        ReflectionHelpers.setStaticField(SystemServicesProxy.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FreeFormController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.vivo.smartmultiwindow.utils.FreeformUtils.class, "sInstance", null);
        // The split default goes back to false, the same fallback the property read uses when the
        // property is unset.
        ReflectionHelpers.setStaticField(SmartMultWindowUtils.class, "splitResizeableDefault", false);
    }

    /** A call as another process makes it: the arguments in a parcel, the reply read back. */
    private Parcel call(int code, Consumer<Parcel> args) throws Exception {
        return call(binder, IVivoSmartMultiWindow.DESCRIPTOR, code, args);
    }

    // Static so other tests can drive another binder with its own descriptor. The interface token
    // goes first, and data is rewound so the service reads from its start. The reply is rewound
    // and readException rethrows any exception the service wrote, then the main looper is idled to
    // run work the call posted. The reply comes back positioned just after its exception header.
    static Parcel call(IBinder binder, String descriptor, int code, Consumer<Parcel> args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        args.accept(data);
        data.setDataPosition(0);
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Rect rect(int code) throws Exception {
        Parcel reply = call(code, p -> { });
        // A nonzero leading int means a Rect follows and zero means null, the same flag that write
        // puts before every Parcelable argument.
        return reply.readInt() != 0 ? Rect.CREATOR.createFromParcel(reply) : null;
    }

    // Writes the non-null flag 1 and then the object, the layout read back for a Parcelable
    // argument.
    private static void write(Parcel p, android.os.Parcelable value) {
        p.writeInt(1);
        value.writeToParcel(p, 0);
    }

    private Rect launchBounds(ShadowActivity.IntentForResult started) {
        ActivityOptions options = ActivityOptions.fromBundle(started.options);
        // 5 is the windowing mode smallWindow gives a small window's task, so every launch read
        // through here must be a freeform launch.
        assertEquals(5, options.getLaunchWindowingMode());
        return options.getLaunchBounds();
    }

    private void start(Intent extras) {
        // A new service instance each time, with the request as its start intent; the main looper
        // is idled afterwards so posted launches happen before the test reads them.
        Robolectric.buildService(ManagerStateService.class, extras).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system shows a small window: a task in the freeform windowing mode. */
    static void smallWindow() {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        // Task 9, with MAIN on top, at bounds (100, 500, 500, 1200), which is 400 by 700 pixels;
        // setTasks replaces whatever the shadow held before.
        task.taskId = 9;
        task.topActivity = MAIN;
        task.baseActivity = MAIN;
        task.configuration.windowConfiguration.setWindowingMode(5);
        task.configuration.windowConfiguration.setBounds(new Rect(100, 500, 500, 1200));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class))
                .setTasks(List.of(task));
    }

    private static List<View> windows() {
        // Copied so a count taken now is not changed by windows added or removed later.
        return new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
    }

    @Test
    public void binderBoundsAndLaunchIntoFreeform() throws Exception {
        // Code 6 gives the default bounds. On a 720-wide screen, left == 720 - right centres them
        // horizontally, and bottom == 1600 - left makes the gap beneath them equal to the left
        // margin.
        Rect def = rect(6);
        assertEquals(720 - def.right, def.left);
        assertEquals(1600 - def.left, def.bottom);
        // Code 7's rect is centred at y 800, half of the 1600-pixel height.
        assertEquals(800, rect(7).centerY());
        assertEquals(def, rect(5)); // nothing recorded yet
        Rect recorded = new Rect(100, 500, 500, 1200);
        // Code 2 records bounds along with a float; from then on, code 5 returns them.
        call(2, p -> { write(p, recorded); p.writeFloat(1f); });
        assertEquals(recorded, rect(5));

        // the first launch opens at the default bounds, the next ones where the window was left
        call(1, p -> { write(p, MAIN); p.writeInt(0); });
        ShadowActivity.IntentForResult first = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MAIN, first.intent.getComponent());
        assertEquals(def.top, launchBounds(first).top);
        call(1, p -> { write(p, MAIN); p.writeInt(0); });
        Rect next = launchBounds(shadowOf(app).getNextStartedActivityForResult());
        assertEquals(recorded.left, next.left);
        assertEquals(recorded.top, next.top);
        // The recorded 400 by 700 shape must be kept. Width and height are compared
        // cross-multiplied, with next.height() as the tolerance, so pixel rounding of the size
        // does not fail the check.
        assertEquals(recorded.width() * next.height(), recorded.height() * next.width(), next.height());
    }

    // Collects the reason of each UndockingTaskEvent it receives while registered on
    // EventBus.getDefault(), in order of arrival.
    public static class Undocks {
        final List<String> reasons = new ArrayList<>();

        public final void onBusEvent(UndockingTaskEvent event) {
            reasons.add(event.reason);
        }
    }

    @Test
    public void binderTogglesAndDismissesSplitScreen() throws Exception {
        SplitService systemUi = SplitService.connect();
        FloatMessageWindowManagerTest.front(APP);
        call(3, p -> { });
        // After code 3, SplitService records task 7 as docked, in_multi_window becomes 1, and the
        // mini Launcher opens with windowing mode 4.
        assertEquals(List.of(7), systemUi.docked);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "in_multi_window", 0));
        ShadowActivity.IntentForResult mini = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Launcher.class.getName(), mini.intent.getComponent().getClassName());
        assertEquals(4, ActivityOptions.fromBundle(mini.options).getLaunchWindowingMode());
        call(4, p -> p.writeString("reas_tf")); // in split screen, a fling ends it
        assertEquals(List.of("reas_tf"), systemUi.undockReasons);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "in_multi_window", 0));

        Undocks undocks = new Undocks();
        // Registered only around the second dismissal, so the list holds what code 18 caused and
        // nothing from the first split.
        EventBus.getDefault().register(undocks);
        call(3, p -> { }); // split again
        call(18, p -> p.writeString("com.example.dock"));
        EventBus.getDefault().unregister(undocks);
        assertEquals(List.of("com.example.dock"), undocks.reasons);
        // Code 18's reason reaches both the EventBus subscriber and SplitService, appended after
        // the first dismissal's reason.
        assertEquals(List.of("reas_tf", "com.example.dock"), systemUi.undockReasons);
    }

    @Test
    public void binderDockBarAndSplitLaunches() throws Exception {
        SplitService systemUi = SplitService.connect();
        // from the dock bar into a small window at the card's place; the system reads those bounds once
        Rect card = new Rect(100, 500, 500, 1200);
        // Code 9 takes a component, a rect, a binder and an int; the null binder and 0 give the
        // plain case.
        call(9, p -> { write(p, MAIN); write(p, card); p.writeStrongBinder(null); p.writeInt(0); });
        ShadowActivity.IntentForResult fromDock = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(card.left, launchBounds(fromDock).left);
        assertEquals(card, rect(5));
        // Default and recorded bounds now both report the card's rect.
        assertEquals(rect(6), rect(5));
        // from split screen, a rect too small for a window: the launch bounds instead
        call(11, p -> { write(p, MAIN); write(p, new Rect(0, 0, 10, 10)); p.writeInt(0); p.writeStrongBinder(null); });
        assertEquals(rect(6).top, launchBounds(shadowOf(app).getNextStartedActivityForResult()).top);

        // a dock bar app as the primary pane: it opens there, the mini launcher beside it
        call(8, p -> { p.writeString(APP); p.writeInt(1); p.writeInt(0); });
        // Code 8 causes two launches. They are read back latest first, so the launcher was started
        // after the app, and the app opens in windowing mode 3.
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
        ShadowActivity.IntentForResult primary = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(APP, primary.intent.getComponent().getPackageName());
        assertEquals(3, ActivityOptions.fromBundle(primary.options).getLaunchWindowingMode());

        // two small windows into split screen: the first docks
        android.app.ActivityManager.RunningTaskInfo first = new android.app.ActivityManager.RunningTaskInfo();
        first.taskId = 21;
        first.topActivity = MAIN;
        first.token = new android.window.WindowContainerToken(
                ReflectionHelpers.createNullProxy(android.window.IWindowContainerToken.class));
        android.app.ActivityManager.RunningTaskInfo second = new android.app.ActivityManager.RunningTaskInfo();
        second.taskId = 22;
        second.topActivity = MAIN;
        // Both tasks share one container token built around a null proxy; only task 21, the first
        // argument, ends up docked.
        second.token = first.token;
        call(10, p -> { write(p, first); write(p, second); });
        assertEquals(List.of(21), systemUi.docked);
    }

    @Test
    public void binderGuidesShowAndGo() throws Exception {
        int before = windows().size();
        call(14, p -> { });
        // Code 14 adds one window to WindowManagerGlobal; codes 15 and 16, the latter with a rect,
        // leave the count unchanged.
        assertEquals(before + 1, windows().size());
        call(15, p -> { });
        call(16, p -> write(p, new Rect(100, 500, 500, 1200)));
        assertEquals(before + 1, windows().size());
        call(17, p -> { });
        // After code 17 the window stays counted until two seconds of main-looper time pass, so
        // its removal does not happen within the call itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(before, windows().size());
        // no small window is showing: no drag-resize guide
        call(12, p -> { write(p, new Rect(100, 500, 500, 1200)); p.writeInt(1); });
        assertEquals(before, windows().size());

    }

    @Test
    public void startRequestsBySourcePackage() throws Exception {
        // a game with its game type: the game, then the float launcher, each in a small window
        start(new Intent().putExtra("source_package_name", "com.vivo.gamecube").putExtra("component_name", MAIN)
                .putExtra("gameType", 1));
        // The latest launch comes back first: the float launcher, and then the game started before
        // it.
        ShadowActivity.IntentForResult launcher = shadowOf(app).getNextStartedActivityForResult(); // the latest
        assertEquals(MAIN, shadowOf(app).getNextStartedActivityForResult().intent.getComponent());
        assertEquals("com.vivo.smartmultiwindow.floatlauncher.FreeFormFloatLauncherMain",
                launcher.intent.getComponent().getClassName());
        // The float launcher's centre may be up to 400 pixels from the screen's middle line at y
        // 800.
        assertEquals(800, launchBounds(launcher).centerY(), 400);

        // a card: its deeplink at its bounds
        start(new Intent().putExtra("source_package_name", "com.vivo.supercard").putExtra("component_name", MAIN)
                .putExtra("deeplink", "notes://open/1").putExtra("left", 60).putExtra("top", 300)
                .putExtra("right", 460).putExtra("bottom", 1000));
        ShadowActivity.IntentForResult card = shadowOf(app).getNextStartedActivityForResult();
        // The deeplink becomes the launch intent's data, and the extras' rect serves both as
        // launch bounds and as the newly recorded bounds.
        assertEquals("notes://open/1", card.intent.getDataString());
        assertEquals(60, launchBounds(card).left);
        assertEquals(new Rect(60, 300, 460, 1000), rect(5));
        // asked to leave the small window first: the card opens once that is done
        smallWindow();
        start(new Intent().putExtra("source_package_name", "com.vivo.supercard").putExtra("component_name", MAIN)
                .putExtra("exit_multiwindow", true));
        // The small window's task is gone at once, but the card starts only after 500 ms of
        // main-looper time.
        assertTrue(app.getSystemService(android.app.ActivityManager.class).getRunningTasks(5).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(MAIN, shadowOf(app).getNextStartedActivityForResult().intent.getComponent());

        // a calculator opens only itself
        start(new Intent().putExtra("source_package_name", "com.vivo.calculator").putExtra("component_name", MAIN));
        // A calculator request naming another package's component starts nothing; only a component
        // inside com.vivo.calculator itself is launched.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        ComponentName calculator = new ComponentName("com.vivo.calculator", "com.vivo.calculator.Main");
        start(new Intent().putExtra("source_package_name", "com.vivo.calculator").putExtra("component_name", calculator));
        assertEquals(calculator, shadowOf(app).getNextStartedActivityForResult().intent.getComponent());

        // leaving freeform: the system's small windows go
        smallWindow();
        // This request names no component; the small window set up just before it is removed.
        start(new Intent().putExtra("source_package_name", "exitFreeFormMode").putExtra("from_package_name", "com.example.dock"));
        assertTrue(app.getSystemService(android.app.ActivityManager.class).getRunningTasks(5).isEmpty());

        for (String module : new String[] {"recent_task", "launchUI"}) {
            start(new Intent().putExtra("source_package_name", "com.bbk.launcher2").putExtra("component_name", MAIN)
                    .putExtra("start_from_module", module).putExtra("icon_position_x", 80)
                    .putExtra("icon_position_y", 900));
            // Each launcher module must give a freeform launch; launchBounds' own assertion is the
            // check, so its result is unused.
            launchBounds(shadowOf(app).getNextStartedActivityForResult());
        }

        PendingIntent notification = PendingIntent.getActivity(app, 0, new Intent().setComponent(MAIN),
                PendingIntent.FLAG_IMMUTABLE);
        // From the system UI, the pending intent is what gets launched, again in freeform mode.
        start(new Intent().putExtra("source_package_name", "com.android.systemui").putExtra("pending_intent", notification));
        ShadowActivity.IntentForResult fromNotification = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MAIN, fromNotification.intent.getComponent());
        launchBounds(fromNotification);
    }

    @Test
    public void boundsRules() {
        FreeFormController c = FreeFormController.getInstance(app);
        // On a 720 by 1600 screen: an empty rect, a width of 721 and, with true, a height of 1201
        // are invalid, while 700 by 1200 passes. With false, a height of 721 is already invalid.
        assertTrue(c.isInvalidRecordBounds(new Rect(), true, 720, 1600));
        assertTrue(c.isInvalidRecordBounds(new Rect(0, 0, 721, 800), true, 720, 1600));
        assertTrue(c.isInvalidRecordBounds(new Rect(0, 0, 700, 1201), true, 720, 1600));
        assertFalse(c.isInvalidRecordBounds(new Rect(0, 0, 700, 1200), true, 720, 1600));
        assertTrue(c.isInvalidRecordBounds(new Rect(0, 0, 700, 721), false, 720, 1600));
        // (too small a window: GestureMonitorTest and binderDockBarAndSplitLaunches, through their jobs)
        // kept inside the screen, the margins free, the size kept where it fits
        Rect moved = c.adjustBounds(-100, -100, 300, 600);
        assertEquals(0, moved.left);
        assertEquals(new Rect(0, 0, 400, 700).width(), moved.width());
        assertTrue(moved.top > 0);
        // A 2000 by 3000 rect is clipped to the 720-pixel screen width and ends above the screen's
        // bottom edge at 1600.
        Rect clipped = c.adjustBounds(0, 0, 2000, 3000);
        assertEquals(720, clipped.width());
        assertTrue(clipped.bottom < 1600);
    }

    @Test
    public void binderRefusesBadCalls() throws Exception {
        // An unknown code gets false back from transact rather than an exception.
        assertFalse(binder.transact(99, Parcel.obtain(), Parcel.obtain(), 0));
        // a launch without a component starts nothing
        call(1, p -> { p.writeInt(0); p.writeInt(0); });
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
