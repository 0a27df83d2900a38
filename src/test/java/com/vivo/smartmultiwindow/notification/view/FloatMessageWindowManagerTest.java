/*
 * Robolectric tests for the split-screen bubble and the message list of FloatMessageWindowManager,
 * plus the static helpers that the free-form tests import. setUp resets process-wide singletons,
 * installs three launcher apps, writes app-config rows (two message apps, one split-capable app),
 * turns on auto split, puts the notes app in front with no docked task, and starts
 * FloatMessageService. Tests inject notifications through the manager's private listener and drive
 * split state through the divider provider's listener. They read results from the windows this
 * test attached and the activities started for result. The helpers that send input (post, docked,
 * touch) idle the main looper afterwards, so queued work has run before the asserts.
 */
package com.vivo.smartmultiwindow.notification.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.freeform.notification.FreeFormFloatMessageWindowManager;
import com.vivo.smartmultiwindow.divider.SplitService;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupBGView;
import com.vivo.smartmultiwindow.services.FloatMessageService;
import com.vivo.smartmultiwindow.utils.FloatIconManager;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Chat notifications as a split-screen bubble and as the message list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class FloatMessageWindowManagerTest {
    static final String CHAT = "com.tencent.mm";
    static final String QQ = "com.tencent.mobileqq";
    // Split-capable app of type 0, not a message app; it stays in front so chat posts are not held
    // back as the front app's own.
    static final String NOTES = "com.example.notes";
    private Application app;
    // Built in every setUp, so tearDown destroys it without a null check.
    private ServiceController<FloatMessageService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before the service is built, so the service meets new singletons and a re-created
        // divider provider.
        freshProcess();
        // Each test starts out of split screen; tests that need split call docked(true)
        // themselves.
        docked(false);
        for (String pkg : new String[] {CHAT, QQ, NOTES}) {
            install(pkg);
        }
        enable(CHAT, 1);
        enable(QQ, 1);
        enable(NOTES, 0);
        // Auto split on; the option key stays unset until
        // listEntryOpensInSmallWindowOrSplitByStyle writes 1.
        Settings.System.putInt(app.getContentResolver(), "com.vivo.smartmultiwindow.audosplit", 1);
        front(NOTES);
        service = Robolectric.buildService(FloatMessageService.class).create().startCommand(0, 1);
        // Lets the service's start-up work queued on the main looper run.
        idle();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void inSplitTapOpensPopupWhoseClearRemovesBubble() throws Exception {
        docked(true);
        post(CHAT, 0);
        FloatMessageView bubble = window(FloatMessageView.class);
        // The window list goes into the failure message, to show what was attached instead.
        assertTrue(windows().toString(), bubble != null);
        tap(bubble);
        FloatMsgPopupBGView popup = window(FloatMsgPopupBGView.class);
        assertTrue(windows().toString(), popup != null);
        // The clear button in the popup's title bar.
        popup.findViewById(R.id.tv_title_clear).performClick();
        // 150 ms lets the delayed removal run; after it no window of this test remains, so both
        // the popup and the bubble are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(windows().toString(), 0, windows().size());
    }

    /** Out of split screen, in the default style (option 0), a tap opens the chat in a small window. */
    @Test
    public void tapOnBubbleOpensChatInSmallWindow() throws Exception {
        post(CHAT, 0);
        tap(window(FloatMessageView.class));
        // the first time, the guide asks for the auto split style first
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(CHAT, started.intent.getComponent().getPackageName());
        // 5 is the platform's freeform windowing mode.
        assertEquals(5, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
    }

    @Test
    public void bubbleDraggedAwayFromDividerOpensChatInSecondaryPane() throws Exception {
        docked(true);
        post(CHAT, 0);
        FloatMessageView bubble = window(FloatMessageView.class);
        // Down at y 100, then move and release at y 400: a 300-pixel drag, not a tap, which starts
        // the chat instead of opening the popup.
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, 400);
        touch(bubble, MotionEvent.ACTION_UP, 400);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(CHAT, started.intent.getComponent().getPackageName());
        // 4 is the platform's split-screen secondary windowing mode.
        assertEquals(4, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
    }

    /**
     * Two waiting chats show the list; the first time, the guide asks for the style first. In the
     * small window style (0) an entry opens in a small window; in the split style (1) it goes to
     * the secondary pane, with the mini launcher behind.
     */
    @Test
    public void listEntryOpensInSmallWindowOrSplitByStyle() throws Exception {
        // Handle to the split service, so its docked list can be counted after the second round.
        SplitService systemUi = SplitService.connect();
        post(CHAT, 0);
        post(QQ, 0);
        tap(window(FloatMessageView.class));
        // Item 0 answers the guide's style question; the second round taps straight through with
        // no dialog step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        List<ItemIcon> entries = find(window(MessageListBGView.class), ItemIcon.class);
        assertEquals(2, entries.size());
        tap(entries.get(0));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // QQ is entry 0 although CHAT was posted first, so here the later post is listed first.
        assertEquals(QQ, started.intent.getComponent().getPackageName());
        assertEquals(5, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list settles

        // Option 1 selects the split style for the second round.
        Settings.System.putInt(app.getContentResolver(), "com.vivo.smartmultiwindow.audosplit.option", 1);
        post(CHAT, 0);
        post(QQ, 0);
        tap(window(FloatMessageView.class));
        tap(find(window(MessageListBGView.class), ItemIcon.class).get(0));
        // Exactly one docking request reached the split service.
        assertEquals(1, systemUi.docked.size());
        started = shadowOf(app).getNextStartedActivityForResult(); // the latest
        assertEquals(QQ, started.intent.getComponent().getPackageName());
        assertEquals(4, ActivityOptions.fromBundle(started.options).getLaunchWindowingMode());
        // The next call gives the earlier start, the mini launcher placed behind the chat.
        ShadowActivity.IntentForResult launcher = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.vivo.smartmultiwindow.minilauncher2.Launcher", launcher.intent.getComponent().getClassName());
    }

    /** The list window can take key focus, so BACK closes it. */
    @Test
    public void backClosesTheMessageList() throws Exception {
        post(CHAT, 0);
        post(QQ, 0);
        tap(window(FloatMessageView.class));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        MessageListBGView list = window(MessageListBGView.class);
        // A zero result means FLAG_NOT_FOCUSABLE is clear.
        assertEquals(0, ((WindowManager.LayoutParams) list.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Focus first, so the key is handled as it would be by a focused window; only the
        // ACTION_UP of BACK is sent.
        list.requestFocus();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second of looper time lets the close run, after which the list is no longer shown.
        assertFalse(list.isShown());
    }

    @Test
    public void bubbleShowsBadgeCountAndGoesAfterSevenSecondsOrWhenThePhoneRings() throws Exception {
        post(CHAT, 0);
        // Badge update for the bubble's package with a count of 5, sent as a broadcast the manager
        // receives.
        app.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count_package_name", CHAT)
                .putExtra("badge_count_class_name", CHAT + ".Main").putExtra("badge_count", 5));
        idle();
        TextView badge = window(FloatMessageView.class).findViewById(R.id.notification_num);
        assertEquals("5", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Seven seconds of looper time with no touch, after which the bubble is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(null, window(FloatMessageView.class));
        post(CHAT, 0);
        assertTrue(window(FloatMessageView.class) != null);
        // An incoming-call broadcast removes a showing bubble at once.
        app.sendBroadcast(new Intent("com.android.Phone.onNewRingingConnection"));
        idle();
        assertEquals(null, window(FloatMessageView.class));
    }

    /** The suppression rules: each of these notifications raises no bubble. */
    @Test
    public void suppressedNotificationsRaiseNoBubble() throws Exception {
        post(CHAT, Notification.FLAG_ONGOING_EVENT); // ongoing
        install("com.other.chat");
        post("com.other.chat", 0); // not a message app
        // Only the enable column changes; the QQ row keeps its type 1 from setUp.
        ContentValues off = new ContentValues();
        off.put("enable", 0);
        app.getContentResolver().update(AppContract.AppsConfigContract.getAppsConfigUri(), off,
                "pkg = ?", new String[] {QQ});
        post(QQ, 0); // switched off
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        post(CHAT, 0); // keyguard
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        docked(true);
        front(CHAT);
        post(CHAT, 0); // the app is in front
        // One check covers all five posts, since a window from any of them would fail it.
        assertEquals(null, window(FloatMessageView.class));
        front(NOTES);
        // The same split state with the notes app in front shows the bubble, so only the front app
        // held the previous post back.
        post(CHAT, 0);
        assertTrue(window(FloatMessageView.class) != null);
    }

    /** SystemUI's divider reports whether a docked (split) task exists. */
    static void docked(boolean exist) throws Exception {
        // Calls the provider's private listener as SystemUI's callback would; freshProcess must
        // have re-created the provider first, or the field read may find a stale one.
        ReflectionHelpers.<com.vivo.smartmultiwindow.MultiWindowListener>getField(
                StackDividerProvider.getInstance(), "listener").onDockedTaskExistChanged(exist);
        idle();
    }

    // Adds pkg.Main with a MAIN/LAUNCHER filter, so the code under test can resolve and start it;
    // addActivityIfNotPresent lets a test install an already-installed package again.
    public static void install(String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /** An appsconfig row as the settings screen writes it: type 1 message app, 0 split-capable app. */
    private void enable(String pkg, int type) {
        ContentValues row = new ContentValues();
        row.put("pkg", pkg);
        // Always written as 1 here; tests switch an app off by updating this column afterwards.
        row.put("enable", 1);
        row.put("type", type);
        app.getContentResolver().insert(AppContract.AppsConfigContract.getAppsConfigUri(), row);
    }

    public static void front(String pkg) {
        // Each call replaces the whole task list with this single multi-window-capable task, so
        // only the latest front package is running.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        task.supportsMultiWindow = true;
        task.taskId = 7;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        tasks.add(task);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(tasks);
    }

    // Same path as the free-form test's post, but on the split-screen manager's listener and with
    // caller-chosen flags.
    private void post(String pkg, int flags) {
        NotificationListenerService listener = ReflectionHelpers.getField(
                FloatMessageWindowManager.getInstance(app), "notificationListener");
        listener.onNotificationPosted(statusBarNotification(pkg, flags));
        idle();
    }

    /** A clearable chat notification of pkg, opening its main activity, as the system posts it. */
    public static StatusBarNotification statusBarNotification(String pkg, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        Notification n = new Notification.Builder(app, "chat").setContentTitle("hi").build();
        // Flags such as FLAG_ONGOING_EVENT are ORed onto those the builder set.
        n.flags |= flags;
        n.contentIntent = PendingIntent.getActivity(app, 0,
                new Intent().setClassName(pkg, pkg + ".Main"), PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 and null tag give every post of one package the same notification key;
        // the package is both poster and op package, under the current user.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        return sbn;
    }

    // Down and up at the same point with no move between, which the views treat as a tap.
    public static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10);
        touch(v, MotionEvent.ACTION_UP, 10);
    }

    static void touch(View v, int action, float y) {
        // Both down time and event time are the current uptime, x is fixed at 10 and only y
        // varies; idling after each event runs what the view posted.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, 10, y, 0));
        idle();
    }

    /**
     * The process keeps singletons and caches from earlier tests: these start afresh, as in a new
     * process for this test's Application, and earlier tests' windows are left out.
     */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(FloatMessageWindowManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FreeFormFloatMessageWindowManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SystemServicesProxy.class, "sInstance", null);
        // The window helper keeps its window manager and its list and background views in these
        // static fields.
        for (String field : new String[] {"sWindowManager", "sMessageListView", "sBgView"}) {
            ReflectionHelpers.setStaticField(MyWindowManager.class, field, null);
        }
        ReflectionHelpers.setStaticField(FloatIconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SmartMultWindowUtils.class, "currentUserId", -1);
        ReflectionHelpers.setStaticField(StackDividerProvider.class, "instance", null);
        // Re-created at once, because docked() reads the listener of the current provider
        // instance.
        StackDividerProvider.init(RuntimeEnvironment.getApplication());
        // Copy of the views attached so far; windows() subtracts it.
        earlier = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
    }

    // Views attached before this test's freshProcess; empty until the first call.
    private static List<View> earlier = new ArrayList<>();

    public static List<View> windows() {
        // Copied so removing the earlier views leaves WindowManagerGlobal's own list untouched.
        List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        views.removeAll(earlier);
        return views;
    }

    // Returns the first matching window in attach order, or null when none of this test's windows
    // match.
    public static <T extends View> T window(Class<T> cls) {
        for (View v : windows()) {
            if (cls.isInstance(v)) {
                return cls.cast(v);
            }
        }
        return null;
    }

    // Depth-first with each parent before its children, and v itself included when it matches.
    public static <T extends View> List<T> find(View v, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) v).getChildAt(i), cls));
            }
        }
        return found;
    }

    // Runs only work that is due now; delayed work needs idleFor, as the tests use for timeouts.
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
