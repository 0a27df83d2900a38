/*
 * Checks that the predicted-apps config read from the config provider puts its listed package
 * ahead of the apps the prediction service suggested. Before each test, setUp registers
 * InitServiceTest.UnifiedConfig under its authority, sets the identifier it answers to, and seeds
 * PredictAppsData with one predicted package. Each test then sets the provider's static content
 * and starts the service through run, which waits for the service's own thread. The tests finish
 * by reading the merged list back. Content and identifier are static, so every test writes its own
 * content before it calls run.
 */
package com.vivo.smartmultiwindow.services;

import static com.vivo.smartmultiwindow.services.InitServiceTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.smartmultiwindow.predict.PredictAppsData;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The predicted-apps config from the unified config into the app suggestions. */
@RunWith(RobolectricTestRunner.class)
public class PredictAppsConfigServiceTest {
    /**
     * Candidates handed to getPredictApps; every expected result is made only of these packages.
     */
    private static final List<String> RESIZEABLE = List.of("com.example.a", "com.example.b", "com.example.c");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The service queries this authority, and InitServiceTest.UnifiedConfig answers from its
        // static identifier and content fields. Because those fields live across tests, each test
        // sets content itself.
        Robolectric.setupContentProvider(InitServiceTest.UnifiedConfig.class, "com.vivo.abe.unifiedconfig.provider");
        InitServiceTest.UnifiedConfig.identifier = "predict_apps_config";
        // The suggest-split switch is at 1 for every test here.
        Settings.System.putInt(app.getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", 1);
        // what the prediction service last answered
        PredictAppsData.getInstance().onPredictListChanged(List.of("com.example.a"));
    }

    /**
     * Builds a config with one item at index 0 and a fixed start date. For example, file(5,
     * "com.example.b", "2999-12-31") is version 5 listing b until 2999.
     */
    private static String file(int version, String pkg, String end) {
        return "<PredictAppsConfig version=\"" + version + "\"><item package=\"" + pkg
                + "\" index=\"0\" start=\"2020-01-01\" end=\"" + end + "\"/></PredictAppsConfig>";
    }

    /**
     * The service does its work on the looper held in mServiceLooper, not on the main looper.
     * Idling that looper makes the config applied before the caller asserts; without it, the list
     * would still be the seeded one.
     */
    private void run(Intent intent) {
        PredictAppsConfigService service = Robolectric.buildService(PredictAppsConfigService.class, intent)
                .create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    @Test
    public void applicationStartPutsConfiguredAppFirst() {
        // An item valid far into the future, so the date never excludes it.
        InitServiceTest.UnifiedConfig.content = file(1, "com.example.b", "2999-12-31");
        // Takes the application-start path rather than an update intent.
        run(started(app, "com.vivo.smartmultiwindow.services.predictappsconfigservice"));
        // Configured b comes first, followed by the predicted a from setUp.
        assertEquals(List.of("com.example.b", "com.example.a"), PredictAppsData.getInstance().getPredictApps(RESIZEABLE));
    }

    @Test
    public void olderVersionsAndExpiredItemsAreDropped() {
        // The update names the same identifier that setUp gave the provider.
        Intent update = new Intent().putExtra("identifier", "predict_apps_config");
        InitServiceTest.UnifiedConfig.content = file(5, "com.example.b", "2999-12-31");
        run(update);
        // Version 4 arrives after version 5 and is ignored, so c does not appear and b stays
        // first.
        InitServiceTest.UnifiedConfig.content = file(4, "com.example.c", "2999-12-31");
        run(update);
        assertEquals(List.of("com.example.b", "com.example.a"), PredictAppsData.getInstance().getPredictApps(RESIZEABLE));

        // Same version 5, but the end date has passed. The expected list is unchanged, so c is not
        // taken.
        InitServiceTest.UnifiedConfig.content = file(5, "com.example.c", "2001-01-01");
        run(update);
        assertEquals(List.of("com.example.b", "com.example.a"), PredictAppsData.getInstance().getPredictApps(RESIZEABLE));
    }
}
