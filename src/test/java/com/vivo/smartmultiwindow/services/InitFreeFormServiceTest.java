/*
 * Starts InitFreeFormService with the intent the Application itself requested at start-up, and
 * lets its asynchronous work finish through InitServiceTest's settle. It then reads back what the
 * service wrote: the freeform app and IME lists, the ordered freeform config list, the constants
 * row, the freeform whitelist switch in Settings.System, and the broadcast sent once loading is
 * done.
 */
package com.vivo.smartmultiwindow.services;

import static com.vivo.smartmultiwindow.services.InitServiceTest.LOADED;
import static com.vivo.smartmultiwindow.services.InitServiceTest.broadcast;
import static com.vivo.smartmultiwindow.services.InitServiceTest.column;
import static com.vivo.smartmultiwindow.services.InitServiceTest.settle;
import static com.vivo.smartmultiwindow.services.InitServiceTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.vivo.smartmultiwindow.configs.AppContract;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The freeform white list from the assets, as the Application starts its loader. */
@RunWith(RobolectricTestRunner.class)
public class InitFreeFormServiceTest {
    @Test
    public void applicationStartLoadsAssetsIntoProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This class has no @Before, so the provider is installed here, before the service can
        // write to it.
        InitServiceTest.installProvider();
        Robolectric.buildService(InitFreeFormService.class,
                started(app, "com.vivo.smartmultiwindow.services.initfreeform")).create().startCommand(0, 1);
        settle();

        assertTrue(column(AppContract.FreeformAppsContract.getFreeformAppsConfigUri(), "pkg")
                .contains("com.android.calculator2"));
        assertEquals(2, column(AppContract.FreeformAppsContract.getFreeformImesConfigUri(), "pkg").size());
        // Compared as a list, so the order the rows come back in is part of the check.
        assertEquals(List.of("com.tencent.mm", "com.google.android.youtube"),
                column(AppContract.FreeformConfigContract.getFreeformConfigUri(), "pkg"));
        assertEquals(List.of("com.android.incallui.InCallActivity"),
                column(AppContract.ConstantsContract.getConstantsConfigUri(), "value"));
        // The freeform loader has its own switch key, separate from the split loader's key.
        assertEquals("on", Settings.System.getString(app.getContentResolver(),
                "com.vivo.smartmultiwindow.whitelist.switch.freeform"));
        assertTrue(broadcast(app, LOADED));
    }
}
