/*
 * Runs the app's start chain and its link to SystemUI's split service under the HostSystem task
 * and user shadows. The first test checks the defaults the Application wrote at start. It then
 * starts each queued service of this package as Android would and checks the start order and that
 * the divider provider bound. The other tests install SplitService and drive its listener by hand.
 * They check the in_multi_window setting, the visible-task monitor, the order of events on the
 * bus, rebinding after a disconnect and the allowed-to-split flag. tearDown calls
 * ManagerStateServiceTest.leaveProcess after every test.
 */
package com.vivo.smartmultiwindow.divider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.provider.Settings;

import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.events.EnabledEvent;
import com.vivo.smartmultiwindow.events.VisibilityEvent;
import com.vivo.smartmultiwindow.services.FloatMessageService;
import com.vivo.smartmultiwindow.services.ManagerStateServiceTest;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The start chain and SystemUI's split service, its callbacks and the "allowed to split" flag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class StackDividerProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // -1 is the fallback when the key was never written, so it tells an unset setting apart from
    // one written as 0.
    private int setting(String key) {
        return Settings.System.getInt(app.getContentResolver(), key, -1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ManagerStateServiceTest.leaveProcess();
    }

    @Test
    public void startChainStartsEveryServiceAndBindsTheDivider() throws Exception {
        // Written by the Application's start before the test body runs, without idling the looper.
        assertEquals(1, setting("com.vivo.smartmultiwindow.audosplit"));
        assertEquals(1, setting("com.vivo.smartmultiwindow.activesplit"));
        assertEquals(1, setting("com.vivo.smartmultiwindow.suggestsplit"));
        // the style option is read before the switch has its default: a first start gets style 0
        assertEquals(0, setting("com.vivo.smartmultiwindow.audosplit.option"));
        // Nothing has reported a split yet, so the allowed flag and the notification request both
        // start at 0.
        assertEquals(0, setting("vivo_smartmulitwindow_is_allowed_split"));
        assertEquals(0, setting("vivo_freeform_systemui_noti_request"));
        // Start-up work posted to the main looper runs here and queues the first services.
        idle();
        List<String> started = new ArrayList<>();
        // getNextStartedService takes the oldest queued start, and services started inside the
        // loop join the queue. The loop therefore follows the whole chain in start order,
        // labelling each start with its action and an isInit marker when the extra is true.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getAction() + (i.getBooleanExtra("isInit", false) ? " isInit" : ""));
            ComponentName cn = i.getComponent();
            // Intents that carry only an action are resolved through the package manager to find
            // the class that handles them.
            if (cn == null && app.getPackageManager().resolveService(i, 0) != null) {
                cn = new ComponentName(app, app.getPackageManager().resolveService(i, 0).serviceInfo.name);
            }
            // Only this package's services are built; starts aimed at other packages are just
            // recorded.
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                // started as Android starts it: onCreate, then onStartCommand with the intent
                Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), i)
                        .create().startCommand(0, 1);
                idle();
            }
        }
        // Only the first six starts are compared, in order; later starts in the chain are not
        // checked here.
        assertEquals(List.of("com.vivo.smartmultiwindow.services.ThreeFinger",
                "com.vivo.smartmultiwindow.services.TouchMonitorService",
                "com.vivo.smartmultiwindow.services.screenobserverservice",
                "com.vivo.smartmultiwindow.services.init isInit",
                "com.vivo.smartmultiwindow.services.initfreeform isInit",
                "com.vivo.smartmultiwindow.services.predictappsconfigservice isInit"), started.subList(0, 6));
        // the process keeps one divider provider, bound by the first start
        assertTrue(ReflectionHelpers.<Boolean>getField(StackDividerProvider.getInstance(), "bound"));
        // A receiver for ALARM_WRITE must be registered by the end of the chain.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("com.vivo.smartmultiwindow.ALARM_WRITE")).isEmpty());
    }

    // The bus delivers events to the onBusEvent overload whose parameter type matches, and seen
    // keeps their arrival order.
    public static class Events {
        final List<String> seen = new ArrayList<>();

        public final void onBusEvent(EnabledEvent event) {
            seen.add("enabled " + event.enabled);
        }

        public final void onBusEvent(VisibilityEvent event) {
            seen.add("minimized " + event.enabled);
        }
    }

    @Test
    public void dividerCallbacksReachSettingsEventsAndTaskMonitor() throws Exception {
        SplitService systemUi = SplitService.connect();
        Events events = new Events();
        EventBus.getDefault().register(events);
        VisibleTaskMonitor monitor = VisibleTaskMonitor.getInstance(app);
        // Calls the provider's listener directly, as SystemUI would on its own binder thread.
        systemUi.listener.onDockedTaskExistChanged(true);
        idle();
        assertEquals(1, setting("in_multi_window"));
        // monitoringActive is the monitor's own flag, read by reflection; it follows the docked
        // state.
        assertTrue(ReflectionHelpers.<Boolean>getField(monitor, "monitoringActive"));
        systemUi.listener.onDockedMinimizedChanged(true);
        systemUi.listener.onDockedTaskExistChanged(false);
        idle();
        EventBus.getDefault().unregister(events);
        assertEquals(0, setting("in_multi_window"));
        assertFalse(ReflectionHelpers.<Boolean>getField(monitor, "monitoringActive"));
        // The order shows a minimized change arriving between the two docked-state changes is
        // passed on as it came.
        assertEquals(List.of("enabled true", "minimized true", "enabled false"), events.seen);
    }

    @Test
    public void splitServiceRestartIsBoundAgain() throws Exception {
        SplitService systemUi = SplitService.connect();
        ServiceConnection connection = ReflectionHelpers.getField(StackDividerProvider.getInstance(), "connection");
        // The listener is cleared so that a later non-null value can only come from a new
        // registration.
        systemUi.listener = null;
        connection.onServiceDisconnected(new ComponentName("com.android.systemui", "SplitScreenService"));
        idle();
        // The disconnect does not rebind at once: the rebind runs from a delayed message that is
        // due within 500 ms, and the new bind registers the listener again.
        assertNull(systemUi.listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(systemUi.listener);
    }

    @Test
    public void allowedToSplitFollowsTheDivider() throws Exception {
        // freshProcess is run first so the flag starts from a new process's state.
        ManagerStateServiceTest.freshProcess();
        SplitService systemUi = SplitService.connect();
        // Creating FloatMessageService is what leads to the flag being written as 1 within 50 ms
        // while a split service is connected.
        Robolectric.buildService(FloatMessageService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, setting("vivo_smartmulitwindow_is_allowed_split"));
        // isActive must already report true when the callback arrives, since the flag drops to 0
        // after the minimized callback.
        systemUi.minimized = true;
        systemUi.listener.onDockedMinimizedChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0, setting("vivo_smartmulitwindow_is_allowed_split"));
    }
}
