/*
 * Binds VivoSmartMultiWindowUtilService and drives its binder with raw transaction codes. The
 * calls go through ManagerStateServiceTest.call, and each test checks the result on a
 * BlurCallback, on SplitService or on the event bus. Process-wide state is reset before each test
 * and left again after it, so a binder from one test never sees another test's singletons. The
 * codes used are: 1 registers a blur callback, 4 toggles split screen, 6 exits it with a reason,
 * and 2 and 5 ask for undocks.
 */
package com.vivo.smartmultiwindow.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.BlurCallback;
import com.vivo.smartmultiwindow.HostSystem;
import com.vivo.smartmultiwindow.IVivoSmartMultiWindowUtil;
import com.vivo.smartmultiwindow.divider.SplitService;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManagerTest;
import com.vivo.smartmultiwindow.utils.FreeFormController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The split-screen utility binder SystemUI binds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {HostSystem.Tasks.class, HostSystem.Users.class})
public class VivoSmartMultiWindowUtilServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IBinder binder;

    @After
    public void tearDown() {
        ManagerStateServiceTest.leaveProcess();
    }

    @Before
    public void setUp() {
        ManagerStateServiceTest.freshProcess();
        // The binder comes straight from onBind, so calls reach the service in-process without a
        // bind round trip.
        binder = Robolectric.buildService(VivoSmartMultiWindowUtilService.class).create().get()
                .onBind(new Intent().setClassName(app, VivoSmartMultiWindowUtilService.class.getName()));
    }

    private void call(int code, Consumer<Parcel> args) throws Exception {
        // The consumer writes the arguments after the interface descriptor and code.
        ManagerStateServiceTest.call(binder, IVivoSmartMultiWindowUtil.DESCRIPTOR, code, args);
    }

    @Test
    public void blurCallbackReachesTheSwipeGesture() throws Exception {
        List<String> blur = new ArrayList<>();
        // Records the order in which the service calls back. asBinder returns the stub itself so
        // it can be written as a strong binder.
        BlurCallback.Stub systemUi = new BlurCallback.Stub() {
            @Override
            public void onBlurStarted() {
                blur.add("started");
            }

            @Override
            public void onBlurStopped() {
                blur.add("stopped");
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // Code 1 registers the callback. Showing and dismissing the blur view then report started
        // and stopped, in that order.
        call(1, p -> p.writeStrongBinder(systemUi));
        FreeFormController.getInstance(app).blurViewService.showBlurView();
        FreeFormController.getInstance(app).blurViewService.dismissBlurView();
        assertEquals(Arrays.asList("started", "stopped"), blur);
        // a null callback is taken as none
        call(1, p -> p.writeStrongBinder(null));
        FreeFormController.getInstance(app).blurViewService.showBlurView();
        // After a null registration, showing the blur again adds nothing and the count stays 2.
        assertEquals(2, blur.size());
    }

    @Test
    public void togglesSplitScreenAndExits() throws Exception {
        SplitService systemUi = SplitService.connect();
        // The app is installed and in front, so code 4 docks its task, id 7.
        FloatMessageWindowManagerTest.install(ManagerStateServiceTest.APP);
        FloatMessageWindowManagerTest.front(ManagerStateServiceTest.APP);
        call(4, p -> { });
        assertEquals(List.of(7), systemUi.docked);
        // The split screen is already active here, so code 6 ends it, and SystemUI receives
        // "reas_tf".
        call(6, p -> p.writeString("reas_tf")); // in split screen: it ends, for that reason
        assertEquals(List.of("reas_tf"), systemUi.undockReasons);

        ManagerStateServiceTest.Undocks undocks = new ManagerStateServiceTest.Undocks();
        // The listener records each undock event's reason, in order.
        EventBus.getDefault().register(undocks);
        // Code 2 posts an undock with no reason; code 5 carries the given reason.
        call(2, p -> { });
        call(5, p -> p.writeString("com.example.dock"));
        call(5, p -> p.writeString("no_anim"));
        assertEquals(Arrays.asList(null, "com.example.dock"), undocks.reasons);
        // "no_anim" arrives only after 100 ms of main-looper time, while the other two were there
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EventBus.getDefault().unregister(undocks);
        assertEquals(Arrays.asList(null, "com.example.dock", "no_anim"), undocks.reasons);
        // each reaches SystemUI's split service as an undock with its reason
        assertEquals(Arrays.asList("reas_tf", null, "com.example.dock", "no_anim"), systemUi.undockReasons);
    }
}
