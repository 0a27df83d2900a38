/*
 * Runs BackupRestoreDataChunkUtil through a whole backup and restore under Robolectric, calling
 * its hooks in the order the transfer app does. For a backup that order is onInit, onBackup,
 * onRead until it returns 0 or less, onReadFinish and onClose. For a restore it is onInit, onWrite
 * once per piece, onWriteFinish, onRestore and onClose. setUp registers two launcher apps and
 * starts the two init services, so the apps-config table holds rows that enabled() reads back
 * through InitServiceTest.column. Each test sets state, backs up, changes the state, restores and
 * checks the first values return; the last test hand-builds a serialized map in place of a backup.
 */
package com.vivo.smartmultiwindow.utils;

import static com.vivo.smartmultiwindow.services.InitServiceTest.column;
import static com.vivo.smartmultiwindow.services.InitServiceTest.settle;
import static com.vivo.smartmultiwindow.services.InitServiceTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.easytransfer.chunk.ProgressCallBack;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.services.InitFreeFormService;
import com.vivo.smartmultiwindow.services.InitService;
import com.vivo.smartmultiwindow.services.InitServiceTest;
import com.vivo.smartmultiwindow.services.ScreenObserverService;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The settings module of a phone-to-phone transfer, driven as the transfer app drives it. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreDataChunkUtilTest {
    /**
     * Settings.System key that the tests flip between 0 and 1 to see whether a restore puts the
     * backed-up value back.
     */
    private static final String AUTO_SPLIT = "com.vivo.smartmultiwindow.audosplit";
    private static final String CALCULATOR = "com.android.calculator2";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScreenObserverService> observer;
    /**
     * Ignores every progress report; the tests judge a backup or restore only by the state it
     * leaves behind.
     */
    private final ProgressCallBack progress = new ProgressCallBack() {
        public void onStart(int code) {
        }

        public void onProgressCount(int done, int total) {
        }

        public void onProgressSize(long done, long total) {
        }

        public void onFinish(int code) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each package gets a main activity with a launcher filter before the start-up services
        // run; enabled() later needs a row for com.tencent.mm in the apps-config table, and
        // indexOf would give -1 without one.
        for (String pkg : new String[] {"com.tencent.mm", CALCULATOR}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        // the white lists loaded, the services running, as after start-up
        InitServiceTest.installProvider();
        Robolectric.buildService(InitService.class, started(app, "com.vivo.smartmultiwindow.services.init"))
                .create().startCommand(0, 1);
        Robolectric.buildService(InitFreeFormService.class,
                started(app, "com.vivo.smartmultiwindow.services.initfreeform")).create().startCommand(0, 1);
        settle();
        // Kept in a field only so tearDown can destroy it; every test builds a fresh observer.
        observer = Robolectric.buildService(ScreenObserverService.class).create();
    }

    @After
    public void tearDown() {
        observer.destroy();
    }

    /**
     * The message switches are read from device-protected storage under this file name; restored
     * values are looked for here, so reading the default storage would miss them.
     */
    private SharedPreferences messagePrefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("message_enable_value", Context.MODE_PRIVATE);
    }

    /**
     * The test passes 4 to onInit for a backup and 5 for a restore. onRead is drained in 1024-byte
     * reads until it returns 0 or less, and the reads are joined in order. A 2500-byte backup, for
     * example, would come back as reads of 1024, 1024 and 452.
     */
    private byte[] backup() {
        BackupRestoreDataChunkUtil chunk = new BackupRestoreDataChunkUtil();
        assertTrue(chunk.onInit(app, 4));
        chunk.onBackup(progress);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = chunk.onRead(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        chunk.onReadFinish(0);
        chunk.onClose();
        return out.toByteArray();
    }

    /** The transfer app hands the data over in pieces of at most {@code piece} bytes, in one buffer. */
    private void restore(byte[] data, int piece) {
        // Every piece is copied to the front of one reused buffer before onWrite, so the chunk has
        // to take its bytes out before the next piece overwrites them. With 150 bytes and a piece
        // of 64, the writes are 64, 64 and 22 bytes.
        BackupRestoreDataChunkUtil chunk = new BackupRestoreDataChunkUtil();
        assertTrue(chunk.onInit(app, 5));
        byte[] buffer = new byte[piece];
        for (int off = 0; off < data.length; off += piece) {
            int n = Math.min(piece, data.length - off);
            System.arraycopy(data, off, buffer, 0, n);
            chunk.onWrite(buffer, 0, n);
        }
        chunk.onWriteFinish(0);
        chunk.onRestore(progress);
        chunk.onClose();
        // Runs any work the restore posted to the main looper before the test reads the settings
        // back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the pkg and enable columns as parallel lists and returns the enable value from the row
     * of pkg; a package with no row gives index -1, and get then throws.
     */
    private int enabled(String pkg) {
        List<String> pkgs = column(AppContract.AppsConfigContract.getAppsConfigUri(), "pkg");
        return Integer.parseInt(column(AppContract.AppsConfigContract.getAppsConfigUri(), "enable")
                .get(pkgs.indexOf(pkg)));
    }

    @Test
    public void backupThenRestoreBringsSettingsBack() {
        // Each kind of saved state gets a first value here, then the opposite value after the
        // backup. A restore that did nothing would therefore fail every assertion.
        Settings.System.putInt(app.getContentResolver(), AUTO_SPLIT, 0);
        messagePrefs().edit().putBoolean("com.tencent.mm", false).commit();
        SmartMultWindowUtils.setThreeFingerEnabled(app, null, false);
        FreeformUtils.setFirstEditAddedAppListFlag(app, 0);
        FreeformUtils.getInstance(app).setAddedAppList(new ArrayList<>(List.of(CALCULATOR)));
        FreeformUtils.getInstance(app).setAddedMirrorTypeList(new ArrayList<>(List.of(0)));
        byte[] data = backup();

        Settings.System.putInt(app.getContentResolver(), AUTO_SPLIT, 1);
        messagePrefs().edit().clear().commit();
        SmartMultWindowUtils.setThreeFingerEnabled(app, null, true);
        FreeformUtils.getInstance(app).setAddedAppList(new ArrayList<>());
        FreeformUtils.setFirstEditAddedAppListFlag(app, 1);
        // The whole backup goes over in a single piece, the size of the data.
        restore(data, data.length);

        assertEquals(0, Settings.System.getInt(app.getContentResolver(), AUTO_SPLIT, -1));
        assertFalse(messagePrefs().getBoolean("com.tencent.mm", true));
        // The message switch restored as false also shows as enable 0 in that package's
        // apps-config row.
        assertEquals(0, enabled("com.tencent.mm"));
        assertFalse(SmartMultWindowUtils.isThreeFingerEnabled(app, null));
        // The list saved through setAddedAppList is read back under this key.
        assertEquals(List.of(CALCULATOR),
                FreeformUtils.getInstance(app).readStringList("KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME"));
    }

    @Test
    public void restoreTakesTheDataInPieces() {
        Settings.System.putInt(app.getContentResolver(), AUTO_SPLIT, 0);
        byte[] data = backup();
        Settings.System.putInt(app.getContentResolver(), AUTO_SPLIT, 1);
        // Pieces of 64 bytes make the chunk put together a backup that spans several onWrite
        // calls.
        restore(data, 64);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), AUTO_SPLIT, -1));
    }

    @Test
    public void messageSwitchesComeBackOnlyFromTheSameRegion() throws Exception {
        Map<String, Object> other = new HashMap<>();
        // version holds the opposite of AppConfig.isOverseas, so this map passes for a backup from
        // the other region. The auto-split value is still applied, but the message map is left
        // out: the prefs stay empty and the app keeps enable 1.
        other.put("version", !AppConfig.isOverseas);
        other.put(AUTO_SPLIT, 0);
        other.put("MessageMapEnableSwitch", new HashMap<>(Map.of("com.tencent.mm", 0)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(other);
        restore(bytes.toByteArray(), bytes.size());

        assertEquals(0, Settings.System.getInt(app.getContentResolver(), AUTO_SPLIT, -1));
        assertTrue(messagePrefs().getAll().isEmpty());
        assertEquals(1, enabled("com.tencent.mm"));
    }
}
