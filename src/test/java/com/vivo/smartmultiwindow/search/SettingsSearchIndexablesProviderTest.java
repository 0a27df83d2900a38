/*
 * Checks what the app's settings search provider hands to the system search, queried through the
 * content resolver at its authority. The XML-resource rows are checked one by one and gathered
 * into a map from screen class to intent action. Then the single raw row and the set of
 * non-indexable keys are checked against a plain Robolectric device.
 */
package com.vivo.smartmultiwindow.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsSearchIndexablesProviderTest {
    private static final String AUTHORITY = "content://com.vivo.smartmultiwindow.search/";

    /**
     * Each query goes to the authority plus one SearchIndexablesContract path, with no projection,
     * selection or order, so rows keep the provider's full column layout that the COLUMN_INDEX
     * constants address.
     */
    private static Cursor query(String path) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(AUTHORITY + path), null, null, null, null);
    }

    /** Every screen's XML entry reaches the system search, with an existing XML and an action that opens the screen. */
    @Test
    public void handsOnEachScreensEntries() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> actions = new HashMap<>();
        try (Cursor c = query(SearchIndexablesContract.INDEXABLES_XML_RES_PATH)) {
            while (c.moveToNext()) {
                int xml = c.getInt(SearchIndexablesContract.COLUMN_INDEX_XML_RES_RESID);
                assertEquals("xml", app.getResources().getResourceTypeName(xml));
                String cls = c.getString(SearchIndexablesContract.COLUMN_INDEX_XML_RES_CLASS_NAME);
                String action = c.getString(SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_ACTION);
                assertEquals(app.getPackageName(), c.getString(SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_TARGET_PACKAGE));
                // Resolving the action within the app's own package must land on the class the row
                // names; an action that resolves to nothing fails the test here.
                assertEquals(cls, app.getPackageManager().resolveActivity(
                        new Intent(action).setPackage(app.getPackageName()), 0).activityInfo.name);
                // Keyed by the simple class name, so "a.b.MainActivity" becomes "MainActivity";
                // two screens sharing a simple name would collapse into one entry and change the
                // count below.
                actions.put(cls.substring(cls.lastIndexOf('.') + 1), action);
            }
        }
        // The count is of distinct simple names, so it requires eight screens with different class
        // names.
        assertEquals(8, actions.size());
        assertEquals("com.vivo.smartmultiwindow.main_activity", actions.get("MainActivity"));

        try (Cursor c = query(SearchIndexablesContract.INDEXABLES_RAW_PATH)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Picture-in-picture", c.getString(SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE));
            assertEquals("com.vivo.smartmultiwindow.aboutpipnative_activity",
                    c.getString(SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION));
        }

        Set<String> keys = new HashSet<>();
        try (Cursor c = query(SearchIndexablesContract.NON_INDEXABLES_KEYS_PATH)) {
            while (c.moveToNext()) {
                // Only the key is needed from each row, so column 0 is read directly.
                keys.add(c.getString(0));
            }
        }
        assertTrue(keys.contains("key_about_auto_preference"));
        // no app market installed: the recommend row is not searchable
        assertTrue(keys.contains("key_about_recommend_preference"));
    }
}
