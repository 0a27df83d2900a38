/*
 * Drives InitService, which loads the split-screen white list into the app's config provider, both
 * from the bundled assets and from a file served by the UnifiedConfig test provider. The static
 * helpers here are shared with the other service tests. The usual sequence is: install the
 * provider, find the start intent the app requested, build the service with it, settle, then read
 * the provider's tables column by column and look for the LOADED broadcast. Order matters: started
 * consumes the queued requests it passes over, and settle must run before any read because the
 * loading happens off the calling thread.
 */
package com.vivo.smartmultiwindow.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.smartmultiwindow.configs.AppConfigProvider;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.configs.AppWhiteListConfig;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

/** The split white list from the assets, and from the unified config on its update broadcast. */
@RunWith(RobolectricTestRunner.class)
public class InitServiceTest {
    /**
     * The action the loaders broadcast once the lists are in the database; this test and
     * InitFreeFormServiceTest both look for it.
     */
    public static final String LOADED = "com.android.action.loadwhitelisttodatabase";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The unified-config app's provider: serves the file the test hands it (the input). */
    public static class UnifiedConfig extends ContentProvider {
        /**
         * Static so that values the test sets before registration reach the instance Robolectric
         * creates; they stay set across tests in this class until overwritten.
         */
        static String identifier;
        static String content;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            // Every query, whatever its URI or arguments, answers one row: the test's identifier,
            // file version "2", and the content as UTF-8 bytes.
            MatrixCursor c = new MatrixCursor(new String[] {"identifier", "fileversion", "filecontent"});
            c.addRow(new Object[] {identifier, "2", content.getBytes(StandardCharsets.UTF_8)});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Runs the service's steps: its handler on the main looper, its work on the task loader or a thread. */
    public static void settle() throws InterruptedException {
        // Twenty rounds because each step may hand work to the next. A round drains the task
        // loader's looper, waits for threads nested in InitService or InitFreeFormService, then
        // advances the main looper 200 ms, about 4 seconds in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(TaskLoader.getInstance().getLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A thread subclass declared inside one of the services has that service as its
                // enclosing class; every other thread, the test's own included, is left alone.
                Class<?> outer = t.getClass().getEnclosingClass();
                if (outer == InitService.class || outer == InitFreeFormService.class) {
                    t.join();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Installs the app's config provider for this test's Application, as the host does: a task an
     * earlier test left on the shared task loader may have reached it first, for that test's app.
     */
    public static void installProvider() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfigProvider provider = new AppConfigProvider();
        // The ProviderInfo is the one the package manager resolves for this authority, so the
        // provider is attached with the app's own declared settings.
        provider.attachInfo(app, app.getPackageManager().resolveContentProvider("com.vivo.smartmultiwindow", 0));
        ShadowContentResolver.registerProviderInternal("com.vivo.smartmultiwindow", provider);
    }

    @Before
    public void setUp() {
        installProvider();
    }

    /** The intent with this action that the app asked the system to start. */
    public static Intent started(Application app, String action) {
        // Pops started-service intents until one carries the action; any passed over are dropped,
        // so a second lookup for the same action finds only a later request. Throws AssertionError
        // once the queue runs out.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    public static List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // The projection holds just the one column, so each row's value sits at index 0; an empty
        // table gives an empty list.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    public static boolean broadcast(Application app, String action) {
        // Scans every broadcast the app has sent so far, so a match from any earlier point in the
        // test counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void applicationStartLoadsAssetsIntoProvider() throws Exception {
        Robolectric.buildService(InitService.class, started(app, "com.vivo.smartmultiwindow.services.init"))
                .create().startCommand(0, 1);
        settle();

        assertTrue(column(AppContract.AppsConfigContract.getAppsConfigUri(), "pkg").contains("com.tencent.mm"));
        assertTrue(column(AppContract.AppsConfigContract.getImesConfigUri(), "pkg")
                .contains("com.sohu.inputmethod.sogou"));
        assertEquals(2, column(AppContract.AppsModeContract.getAppsModeUri(), "pkg").size());
        assertEquals(6, column(AppContract.InteractiveContract.getInteractiveUri(), "_key").size());
        assertTrue(column(AppContract.MultiWindowConstantsContract.getMultiWindowConstantsConfigUri(), "value")
                .contains("com.android.incallui/.InCallActivity"));
        assertEquals("on", Settings.System.getString(app.getContentResolver(),
                "com.vivo.smartmultiwindow.whitelist.switch"));
        // The in-memory AppWhiteListConfig is filled as well as the provider table.
        assertTrue(AppWhiteListConfig.getInstance().getList("AllowSplitAppsList").contains("com.tencent.mm"));
        assertTrue(broadcast(app, LOADED));
    }

    @Test
    public void configUpdateBroadcastLoadsTheNewFile() throws Exception {
        UnifiedConfig.identifier = "multiwindow_configs_from_P";
        // The file turns the switch off and lists only example packages, so any asset package
        // still present afterwards shows the old list was kept.
        UnifiedConfig.content = "<smartmultiwindow_config inner_file_version=\"2\"><AllowSplitApp>"
                + "<whitelistswitch switch=\"off\"/><package name=\"com.example.chat\" passive_msg_app=\"1\" apptype=\"app_message\"/>"
                + "<package name=\"com.example.ime\" ime_app=\"1\" apptype=\"app_ime\"/></AllowSplitApp>"
                + "<AppsMode><modeitem name=\"com.example.chat\" fullmode=\"1\"/></AppsMode>"
                + "<ScreenObserver><item value=\"com.example.chat\"/></ScreenObserver>"
                + "<SplitInteractiveDescribe><describeitem key=\"drag_file\" type=\"0\" visible=\"1\" "
                + "priority=\"1\" value=\"1\"/></SplitInteractiveDescribe>"
                + "<NotAllowSplitApp></NotAllowSplitApp></smartmultiwindow_config>";
        // Registered under the authority the update is read from; the static fields are already
        // set, so the first query returns this file.
        Robolectric.setupContentProvider(UnifiedConfig.class, "com.vivo.abe.unifiedconfig.provider");
        ServiceController<ScreenObserverService> observer = Robolectric.buildService(ScreenObserverService.class).create();
        // Draining the queue here means the started lookup below can only match a request made
        // after the update broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // the start-up's own requests
        }
        app.sendBroadcast(new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_MultiWindowConfig")
                .putExtra("identifiers", new String[] {"multiwindow_configs_from_P"}));
        // Idling the main looper delivers the broadcast before the test looks for the resulting
        // start request.
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildService(InitService.class, started(app, "com.vivo.smartmultiwindow.services.init"))
                .create().startCommand(0, 1);
        settle();

        List<String> split = column(AppContract.AppsConfigContract.getAppsConfigUri(), "pkg");
        // The new package is in and com.tencent.mm from the assets is out, so the update replaced
        // the list rather than adding to it.
        assertTrue(split.contains("com.example.chat") && !split.contains("com.tencent.mm"));
        assertEquals(List.of("com.example.ime"), column(AppContract.AppsConfigContract.getImesConfigUri(), "pkg"));
        assertEquals("off", Settings.System.getString(app.getContentResolver(),
                "com.vivo.smartmultiwindow.whitelist.switch"));
        assertTrue(broadcast(app, LOADED));
        observer.destroy();
    }

    @Test
    public void malformedUpdateKeepsTheLoadedLists() throws Exception {
        // This first start loads the assets, giving the baseline that the malformed update must
        // leave in place.
        Robolectric.buildService(InitService.class, started(app, "com.vivo.smartmultiwindow.services.init"))
                .create().startCommand(0, 1);
        settle();
        UnifiedConfig.identifier = "multiwindow_configs_from_P";
        // The document stops inside an unclosed tag, so parsing it cannot complete.
        UnifiedConfig.content = "<smartmultiwindow_config><AllowSplitApp><package name=\"com.example.chat\"";
        Robolectric.setupContentProvider(UnifiedConfig.class, "com.vivo.abe.unifiedconfig.provider");
        // Built directly with an intent carrying only the identifiers extra, without waiting for a
        // broadcast to request it.
        Robolectric.buildService(InitService.class, new Intent()
                .putExtra("identifiers", new String[] {"multiwindow_configs_from_P"})).create().startCommand(0, 1);
        settle();

        List<String> split = column(AppContract.AppsConfigContract.getAppsConfigUri(), "pkg");
        // Both the split list and the apps-mode count still match the asset load, so nothing from
        // the broken file was written.
        assertTrue(split.contains("com.tencent.mm") && !split.contains("com.example.chat"));
        assertEquals(2, column(AppContract.AppsModeContract.getAppsModeUri(), "pkg").size());
    }
}
