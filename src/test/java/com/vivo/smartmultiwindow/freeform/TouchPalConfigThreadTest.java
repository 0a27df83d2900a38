/*
 * Runs TouchPalConfigThread against a fake keyboard provider registered under the keyboard app's
 * authority. The thread is started and idled. freeform() then makes the service's calls for
 * entering or leaving freeform, in its order, and runs the thread's looper so the queued provider
 * reads and writes happen. The test checks that entering sets the see-through and move-to-bottom
 * flags. It then checks that leaving clears see-through and writes back the switch and margins
 * saved on entry, overwriting the changes made while in freeform.
 */
package com.vivo.smartmultiwindow.freeform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The overseas keyboard's floating settings follow freeform. The service builds the thread
 * only where ro.vivo.product.overseas=yes, which the process reads once at class load; here the thread
 * is built as the service builds it and called as the service calls it on entering and leaving freeform.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchPalConfigThreadTest {
    static final String AUTHORITY = "com.emoji.keyboard.touchpal.vivo.undockkeyboard.provider";

    /** The keyboard app's provider: one row per path, updates merged into it. */
    public static class Keyboard extends ContentProvider {
        final Map<String, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            ContentValues row = rows.computeIfAbsent(uri.getPath(), k -> new ContentValues());
            MatrixCursor c = new MatrixCursor(row.keySet().toArray(new String[0]));
            // Values are taken in the row's iteration order, which is the order of keySet() above,
            // so each value lands in its own column.
            c.addRow(row.valueSet().stream().map(Map.Entry::getValue).toArray());
            return c;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            rows.computeIfAbsent(uri.getPath(), k -> new ContentValues()).putAll(values);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Takes alternating column names and Integer values; an odd argument count would index past
     * the end.
     */
    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], (Integer) kv[i + 1]);
        }
        return v;
    }

    /**
     * Alpha first, then save, then restore, with the flags the service passes: save with true only
     * when leaving, restore with true only when entering. The idle runs the work the calls queued
     * on the thread.
     */
    private static void freeform(TouchPalConfigThread t, boolean on) {
        t.setTouchPalAlphaEnabled(on);
        t.saveTouchPalConfigs(!on);
        t.restoreTouchPalConfig(on);
        shadowOf(t.getLooper()).idle();
    }

    /** Entering freeform makes the keyboard see-through; leaving puts back its switch and margins as they were. */
    @Test
    public void keyboardFollowsFreeform() {
        Application app = RuntimeEnvironment.getApplication();
        // create(AUTHORITY) registers the fake so the thread's resolver calls reach it.
        Keyboard kb = Robolectric.buildContentProvider(Keyboard.class).create(AUTHORITY).get();
        kb.rows.put("/undock_land_switch", values("UNDOCK_KEYBOARD_ENABLED", 1));
        kb.rows.put("/undock_landscape_config", values("UNDOCK_KEYBOARD_MARGIN_LEFT", 10,
                "UNDOCK_KEYBOARD_MARGIN_RIGHT", 20, "UNDOCK_KEYBOARD_MARGIN_BOTTOM", 30));
        TouchPalConfigThread t = new TouchPalConfigThread("TouchPalHandlerThread", app);
        // The thread must be started and idled before use, because its looper only exists after
        // start.
        t.start();
        shadowOf(t.getLooper()).idle();

        // Before entry the land switch is 1 and the margins are 10, 20 and 30; these are what the
        // leave step must restore.
        freeform(t, true);
        assertEquals(1, (int) kb.rows.get("/undock_switch").getAsInteger("UNDOCK_KEYBOARD_ALPHA_ENABLED"));
        assertEquals(1, (int) kb.rows.get("/undock_land_switch").getAsInteger("UNDOCK_KEYBOARD_MOVE_BOTTOM_ENABLED"));
        // the user moves the keyboard in freeform
        kb.rows.get("/undock_land_switch").put("UNDOCK_KEYBOARD_ENABLED", 0);
        kb.rows.get("/undock_landscape_config").put("UNDOCK_KEYBOARD_MARGIN_LEFT", 99);

        freeform(t, false);
        ContentValues land = kb.rows.get("/undock_land_switch");
        assertEquals(0, (int) land.getAsInteger("UNDOCK_KEYBOARD_ALPHA_ENABLED"));
        // The user's change to 0 and 99 is undone by the restore on leaving.
        assertEquals(1, (int) land.getAsInteger("UNDOCK_KEYBOARD_ENABLED"));
        assertEquals(10, (int) kb.rows.get("/undock_landscape_config").getAsInteger("UNDOCK_KEYBOARD_MARGIN_LEFT"));
        // Quitting ends the looper so the thread doesn't outlive the test.
        t.quit();
    }
}
