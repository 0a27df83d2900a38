/*
 * Robolectric tests for chat notifications that arrive while a game is in front and open in a
 * small window. setUp resets process-wide singletons through
 * FloatMessageWindowManagerTest.freshProcess, registers the chat package as small-window capable
 * in the content provider, puts the game in front and turns on game mode and game do-not-disturb.
 * Each test starts FreeFormFloatMessageService, feeds notifications straight into the manager's
 * private listener, and then checks the attached windows, the request setting or the next activity
 * started for result. tearDown destroys the service only when a test started one.
 */
package com.vivo.smartmultiwindow.freeform.notification;

import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.find;
import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.freshProcess;
import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.front;
import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.idle;
import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.install;
import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.statusBarNotification;
import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.tap;
import static com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.WindowManager;

import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.notification.view.ItemIcon;
import com.vivo.smartmultiwindow.services.FreeFormFloatMessageService;
import com.vivo.smartmultiwindow.services.ScreenObserverService;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Chat notifications over a game or full-screen app, opened in a small window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class FreeFormFloatMessageWindowManagerTest {
    // Chat package; setUp gives it a freeformappsconfig row with freeform_enable 1, which makes it
    // a small-window message app.
    static final String CHAT = "com.tencent.mm";
    // Package made the only running task; its freeformconfig row carries just the pkg column.
    static final String GAME = "com.example.game";
    private Application app;
    private ContentResolver cr;
    // Stays null until start() runs, so tearDown destroys a service only if the test built one.
    private ServiceController<FreeFormFloatMessageService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Must run before anything touches the managers: it clears their cached singletons and
        // snapshots the windows already attached, so window() sees only this test's views.
        freshProcess();
        // no per-app switches yet (the process keeps the preferences of earlier tests)
        app.createDeviceProtectedStorageContext().getSharedPreferences("FreeformMessageEnable", 0)
                .edit().clear().commit();
        install(CHAT);
        install(GAME);
        ContentValues chat = new ContentValues();
        chat.put("pkg", CHAT);
        chat.put("freeform_enable", 1);
        // Without a row like this a package raises no icon, as the com.other.chat case in
        // suppressedMessagesRaiseNoIcon shows.
        cr.insert(Uri.parse("content://com.vivo.smartmultiwindow/freeformappsconfig"), chat);
        ContentValues game = new ContentValues();
        game.put("pkg", GAME);
        cr.insert(Uri.parse("content://com.vivo.smartmultiwindow/freeformconfig"), game);
        // Replaces the running task list, so the game is the front app when messages arrive.
        front(GAME);
        // Game mode and game do-not-disturb both on form the open gate;
        // gameModeSettingsGateTheIcon closes it one setting at a time.
        Settings.System.putInt(cr, "is_game_mode", 1);
        Settings.System.putInt(cr, "game_do_not_disturb", 1);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void start() {
        // The controller is kept so tearDown can destroy the same service instance.
        service = Robolectric.buildService(FreeFormFloatMessageService.class).create().startCommand(0, 1);
        // the request is written 50 ms after it is worked out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void post(String pkg) {
        // Reads the manager singleton's private listener field, so notifications arrive without a
        // bound listener service.
        NotificationListenerService listener = ReflectionHelpers.getField(
                FreeFormFloatMessageWindowManager.getInstance(app), "notificationListener");
        listener.onNotificationPosted(statusBarNotification(pkg, 0));
        // Running the queued main-looper work lets the manager attach its window before the test
        // looks for it.
        idle();
    }

    @Test
    public void chatOverGameShowsIconAndTapOpensItInSmallWindow() {
        start();
        // After start over the game in game mode the service has written 1; the default of -1
        // would show the setting was never written.
        assertEquals(1, Settings.System.getInt(cr, "vivo_freeform_systemui_noti_request", -1));
        post(CHAT);
        // tap sends a down and an up at the same point, which the icon takes as a click.
        tap(window(FreeFormFloatMessageView.class));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(CHAT, started.intent.getComponent().getPackageName());
        // 5 is the platform's freeform windowing mode, read back from the options bundle passed
        // with the start.
        assertEquals(5, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
    }

    @Test
    public void twoChatsOpenTheListAndAnEntryOpensInSmallWindow() {
        // A second small-window chat app, so two different packages are waiting.
        install("com.tencent.mobileqq");
        ContentValues qq = new ContentValues();
        qq.put("pkg", "com.tencent.mobileqq");
        qq.put("freeform_enable", 1);
        cr.insert(Uri.parse("content://com.vivo.smartmultiwindow/freeformappsconfig"), qq);
        start();
        post(CHAT);
        post("com.tencent.mobileqq");
        // With two waiting messages the tap opens the list window rather than starting an app.
        tap(window(FreeFormFloatMessageView.class));
        List<ItemIcon> entries = find(window(FreeFormMessageListBGView.class), ItemIcon.class);
        // One ItemIcon per posted package.
        assertEquals(2, entries.size());
        // the list can take key focus, for its BACK and HOME keys
        assertEquals(0, ((WindowManager.LayoutParams) window(FreeFormMessageListBGView.class).getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        tap(entries.get(0));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(5, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
    }

    /**
     * Game settings changed while the icon shows (the observer service tells the message service):
     * the icon goes and SystemUI keeps its heads-up (request 0).
     */
    @Test
    public void gameModeSettingsGateTheIcon() {
        // With this switch at 0 the icon still shows in the first round, so only the game settings
        // decide here.
        Settings.System.putInt(cr, "freeform_float_message_enable", 0);
        // Created before start() so it is already observing when the settings change; it is
        // destroyed at the end because tearDown only handles the message service.
        ServiceController<ScreenObserverService> observer =
                Robolectric.buildService(ScreenObserverService.class).create();
        start();
        // Each row holds the setting name, the value that closes the gate and the value that
        // reopens it: do-not-disturb off, or top-preview shield or competition mode on.
        String[][] gates = {{"game_do_not_disturb", "0", "1"}, {"enabled_shield_top_preview", "1", "0"},
                {"enabled_competition_mode", "1", "0"}};
        for (String[] gate : gates) {
            post(CHAT);
            assertTrue(gate[0], window(FreeFormFloatMessageView.class) != null);
            Settings.System.putString(cr, gate[0], gate[1]);
            // 50 ms covers the delayed write of the request, as in start().
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(gate[0], 0, Settings.System.getInt(cr, "vivo_freeform_systemui_noti_request", -1));
            assertNull(gate[0], window(FreeFormFloatMessageView.class));
            // Restores the setting so the next row starts from an open gate.
            Settings.System.putString(cr, gate[0], gate[2]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        observer.destroy();
    }

    /** Over the game, these raise no icon: an app switched off, ongoing, not a small-window app, keyguard. */
    @Test
    public void suppressedMessagesRaiseNoIcon() {
        // Per-app switch for the chat set to false in device-protected storage; the first post
        // should raise nothing.
        app.createDeviceProtectedStorageContext().getSharedPreferences("FreeformMessageEnable", 0)
                .edit().putBoolean(CHAT, false).commit();
        start();
        post(CHAT);
        // Switched back on, so the later posts are held back only by their own reasons.
        app.createDeviceProtectedStorageContext().getSharedPreferences("FreeformMessageEnable", 0)
                .edit().putBoolean(CHAT, true).commit();
        NotificationListenerService listener = ReflectionHelpers.getField(
                FreeFormFloatMessageWindowManager.getInstance(app), "notificationListener");
        // The ongoing flag alone should suppress this post; the next post() idles the looper for
        // it.
        listener.onNotificationPosted(statusBarNotification(CHAT, Notification.FLAG_ONGOING_EVENT));
        install("com.other.chat");
        // Installed as a launcher app but with no freeformappsconfig row.
        post("com.other.chat");
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        post(CHAT);
        // One null check covers all four posts, because a window from any one of them would fail
        // it.
        assertNull(window(FreeFormFloatMessageView.class));
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        post(CHAT);
        // The same package and flags raise the icon once restricted input ends, so the game state
        // was not what held the earlier posts back.
        assertTrue(window(FreeFormFloatMessageView.class) != null);
    }
}
