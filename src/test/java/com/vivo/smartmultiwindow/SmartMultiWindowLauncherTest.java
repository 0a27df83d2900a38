/*
 * Sends system broadcasts through the test Application and checks what its receivers change: the
 * mini launcher's item list, the static locked-app list and current user, the alarm-driven
 * snapshot, the log and float-message switches, and the virtual button binding. Delivery is
 * asynchronous under Robolectric, so every send is followed by idling the main looper. Work the
 * app hands to TaskLoader's looper needs that looper idled too. Static fields of utility classes
 * outlive a test, so the virtual button test puts installState back.
 */
package com.vivo.smartmultiwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.minilauncher2.model.LauncherModel;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutInfo2;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManager;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest;
import com.vivo.smartmultiwindow.services.FloatMessageService;
import com.vivo.smartmultiwindow.services.InitService;
import com.vivo.smartmultiwindow.services.InitServiceTest;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.VirtualButtonUtils;

import java.time.Duration;
import java.util.Calendar;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The broadcasts the Application and ScreenObserverService listen for, sent as the system sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSystem.Users.class})
public class SmartMultiWindowLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The Application's own work on the task loader (its lists) goes first, and none runs into the next test. */
    @Before
    @After
    public void idleTaskLoader() {
        shadowOf(TaskLoader.getInstance().getLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers and
        // whatever they post without delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the posted work run: the main looper's delays, then the task loader's. */
    private static void settle() {
        // Runs three rounds because work on one looper posts more to the other. Each round runs up
        // to 600 ms of delayed messages on each looper, and the final idle drains the main looper
        // without moving the clock.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            shadowOf(TaskLoader.getInstance().getLooper()).idleFor(Duration.ofMillis(600));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int itemsOf(String pkg) {
        // Read by reflection from the Application's private field, so renaming that field breaks
        // this helper.
        LauncherModel model = ReflectionHelpers.getField(app, "miniLauncherController");
        int n = 0;
        for (ShortcutInfo2 item : model.getItems()) {
            // Items without a package name are skipped. The count would show duplicates, which the
            // tests rule out by expecting exactly 1.
            if (item.packageName != null && item.packageName.equals(pkg)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void packageAndThemeChangesReachTheMiniLauncherModel() throws Exception {
        // the white list loaded, then the mini launcher open, as after start-up
        InitServiceTest.installProvider();
        Robolectric.buildService(InitService.class, InitServiceTest.started(app, "com.vivo.smartmultiwindow.services.init"))
                .create().startCommand(0, 1);
        InitServiceTest.settle();
        Robolectric.buildActivity(Launcher.class).setup();
        settle();
        FloatMessageWindowManagerTest.install("com.tencent.mm");
        // The package: URI is how the system names the added package in ACTION_PACKAGE_ADDED.
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.tencent.mm")));
        settle();
        assertEquals(1, itemsOf("com.tencent.mm"));

        // This package gets no broadcast of its own, so its item must come from the theme-change
        // handling.
        FloatMessageWindowManagerTest.install("com.whatsapp");
        send(new Intent("intent.action.theme.changed"));
        settle();
        assertEquals(1, itemsOf("com.whatsapp"));
    }

    @Test
    public void lockedAppListFollowsTheLockApp() {
        send(new Intent("com.vivo.action.SOFTWARE_LOCK_LIST_CHANGE").putExtra("packagename", "com.example.a")
                .putExtra("locked", true));
        send(new Intent("com.vivo.action.SOFTWARE_LOCK_LIST_CHANGE").putExtra("packagename", "com.example.b")
                .putExtra("locked", true));
        // Unlocking a removes it and leaves b, the only entry expected.
        send(new Intent("com.vivo.action.SOFTWARE_LOCK_LIST_CHANGE").putExtra("packagename", "com.example.a")
                .putExtra("locked", false));
        assertEquals(List.of("com.example.b"), SmartMultWindowUtils.getLockedAppList());
        send(new Intent("com.vivo.action.SOFTWARE_LOCK_LIST_CLEAR"));
        assertTrue(SmartMultWindowUtils.getLockedAppList().isEmpty());
    }

    @Test
    public void userSwitchAndFirstPresent() {
        // The user must exist in UserManager before switchUser. switchUser changes the id the
        // Users shadow reports, and the broadcast then has the app read it.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(10, "guest", 0);
        ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).switchUser(10);
        send(new Intent(Intent.ACTION_USER_SWITCHED));
        assertEquals(10, SmartMultWindowUtils.getCurrentUserId());

        send(new Intent(Intent.ACTION_USER_PRESENT));
        // After 300 ms of posted work, the receiver for ACTION_USER_PRESENT must be gone: the test
        // expects the app to stop listening after the first present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());
    }

    @Test
    public void alarmAt23WritesTheSnapshotAndComesBack() throws Exception {
        // The switch read by the snapshot is set to 0, so its report must carry switch=0.
        Settings.System.putInt(app.getContentResolver(), "com.vivo.smartmultiwindow.audosplit", 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Nothing in this test sets an alarm, so the next scheduled one is the app's own.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Joins any thread of that name so that its work and its log lines are finished before the
        // log is read. If the thread already ended, there is nothing to wait for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("WriteDataCallbacks".equals(t.getName())) {
                t.join();
            }
        }
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventReporter")) {
            // Any one EventReporter line holding both strings is enough.
            reported |= item.msg.contains("107264") && item.msg.contains("switch=0");
        }
        assertTrue(reported);
        // After firing, the next scheduled alarm has the fired one's trigger time.
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void debugHooks() {
        // The adblog_status extra switches LogUtils.debugEnabled on and off.
        send(new Intent("android.vivo.bbklog.action.CHANGED").putExtra("adblog_status", "on"));
        assertTrue(LogUtils.debugEnabled);
        send(new Intent("android.vivo.bbklog.action.CHANGED").putExtra("adblog_status", "off"));
        assertFalse(LogUtils.debugEnabled);

        // The observer service must exist for its receiver to be registered. It is destroyed at
        // the end so it does not stay registered into later tests.
        ServiceController<ScreenObserverService> observer = Robolectric.buildService(ScreenObserverService.class).create();
        send(new Intent("com.android.action.videoplayer.lockstatechange").putExtra("mLockKeyState", true));
        assertTrue(FloatMessageWindowManager.isFloatMsgEnabled);
        // Without the mLockKeyState extra, the float messages are switched off.
        send(new Intent("com.android.action.videoplayer.lockstatechange"));
        assertFalse(FloatMessageWindowManager.isFloatMsgEnabled);
        observer.destroy();
    }

    @Test
    public void messageServiceBindsTheVirtualButtonsOnVirtualButtonPhones() {
        Settings.System.putString(app.getContentResolver(), "virtual_key_is_install", "virtual_key_installed");
        // Resets the cached install state so the service reads the setting above. It is set back
        // afterwards so other tests start from the same value.
        ReflectionHelpers.setStaticField(VirtualButtonUtils.class, "installState", "default");
        Robolectric.buildService(FloatMessageService.class).create();
        assertTrue(shadowOf(app).getBoundServiceConnections()
                .contains(ReflectionHelpers.getStaticField(VirtualButtonUtils.class, "connection")));
        ReflectionHelpers.setStaticField(VirtualButtonUtils.class, "installState", "default");
    }
}
