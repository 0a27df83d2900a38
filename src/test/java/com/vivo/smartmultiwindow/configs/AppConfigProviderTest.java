/*
 * Drives the app's config provider only through the application's ContentResolver, so each call
 * goes through URI matching, the selection and the change notifications just as another module's
 * call would. The row helper builds module/value pairs. The count helper runs a query and closes
 * its cursor. notified() reads the URIs the shadow resolver recorded for this app's authority, in
 * order. Each test checks the returned counts, the table's contents and which URIs were notified.
 * A call that changes no row must notify nothing.
 */
package com.vivo.smartmultiwindow.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The config provider through a ContentResolver, as other modules reach it. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigProviderTest {
    /**
     * Directory URI of the constants table; an inserted row's URI is this with the new row id
     * appended.
     */
    private static final Uri CONSTANTS = AppContract.ConstantsContract.getConstantsConfigUri();
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues row(String module, String value) {
        ContentValues v = new ContentValues();
        v.put("module", module);
        v.put("value", value);
        return v;
    }

    /** The URIs this provider told observers of. */
    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        // The shadow keeps every notification made through this resolver during the test; only
        // those under the app's authority are kept, so notifications from other providers in the
        // process can't upset the list equality checks.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(cr).getNotifiedUris()) {
            if ("com.vivo.smartmultiwindow".equals(n.uri.getAuthority())) {
                uris.add(n.uri);
            }
        }
        return uris;
    }

    private int count(Uri uri, String selection) {
        // try-with-resources closes the cursor even when an assertion in a caller fails later.
        try (Cursor c = cr.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDeleteThroughResolver() {
        // The table starts empty in each test, so the first insert gets id 1 and the URI CONSTANTS
        // + "/1".
        Uri item = cr.insert(CONSTANTS, row("freeform", "on"));
        assertEquals(CONSTANTS + "/1", item.toString());
        assertEquals(List.of(item), notified());
        assertEquals("vnd.android.cursor.item/constantsconfig", cr.getType(item));
        assertEquals("vnd.android.cursor.dir/constantsconfig", cr.getType(CONSTANTS));

        ContentValues off = new ContentValues();
        off.put("value", "off");
        // Updating through the item URI touches exactly that row, so the count is 1 and the item
        // URI is notified a second time.
        assertEquals(1, cr.update(item, off, null, null));
        try (Cursor c = cr.query(item, new String[] {"value"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("off", c.getString(0));
        }
        // A delete on the directory URI with a selection notifies the directory URI, which gives
        // the order insert item, update item, delete CONSTANTS.
        assertEquals(1, cr.delete(CONSTANTS, "module=?", new String[] {"freeform"}));
        assertEquals(0, count(CONSTANTS, null));
        assertEquals(List.of(item, item, CONSTANTS), notified());
    }

    @Test
    public void noRowChangedNotifiesNothing() {
        // Row 7 does not exist in an empty table and the update's selection matches nothing, so
        // both return 0 and neither may notify.
        assertEquals(0, cr.delete(Uri.withAppendedPath(CONSTANTS, "7"), null, null));
        assertEquals(0, cr.update(CONSTANTS, row("x", "y"), "module=?", new String[] {"none"}));
        assertTrue(notified().isEmpty());
    }

    @Test
    public void badUrisAreRefused() {
        Uri item = Uri.withAppendedPath(CONSTANTS, "1");
        // Insert is refused on an item URI. Update on an item URI combined with a selection is
        // unsupported. A two-segment path and the bare authority match no URI pattern. A
        // non-numeric id fails when the id is parsed as a number.
        assertThrows(IllegalArgumentException.class, () -> cr.insert(item, row("a", "b")));
        assertThrows(UnsupportedOperationException.class,
                () -> cr.update(item, row("a", "b"), "module='a'", null));
        assertThrows(IllegalArgumentException.class,
                () -> cr.query(Uri.withAppendedPath(item, "2"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> cr.query(Uri.parse("content://com.vivo.smartmultiwindow"), null, null, null, null));
        assertThrows(NumberFormatException.class,
                () -> cr.delete(Uri.withAppendedPath(CONSTANTS, "abc"), null, null));
    }

    @Test
    public void bulkInsertIsAllOrNothing() {
        // Both rows carry _id 1, so the second insert conflicts with the first; the whole batch is
        // rolled back, returns 0, leaves no rows and notifies nothing.
        ContentValues dup = row("b", "2");
        dup.put("_id", 1);
        ContentValues first = row("a", "1");
        first.put("_id", 1);
        assertEquals(0, cr.bulkInsert(CONSTANTS, new ContentValues[] {first, dup}));
        assertEquals(0, count(CONSTANTS, null));
        assertTrue(notified().isEmpty());

        // Without explicit ids both rows go in, and the batch sends a single notification on the
        // directory URI rather than one per row.
        assertEquals(2, cr.bulkInsert(CONSTANTS, new ContentValues[] {row("a", "1"), row("b", "2")}));
        assertEquals(2, count(CONSTANTS, null));
        assertEquals(List.of(CONSTANTS), notified());
    }
}
