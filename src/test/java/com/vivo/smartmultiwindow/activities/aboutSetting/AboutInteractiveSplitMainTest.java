/*
 * Robolectric tests for the interactive-split screens. Feature rows are inserted through the app's
 * interactive content provider, and the screen shows only rows with visible 1 and type 0. The list
 * is built off the main thread, so checks wait for a known title to appear. After a row is changed
 * in the provider, a white-list reload broadcast makes the open screen rebuild its list. The pad
 * test only checks that its screen opens with its own title.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.AppContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutInteractiveSplitMainTest {

    /** A feature row of the white list, as the init service writes it. */
    private static void feature(String key, int type, int visible, int priority) {
        ContentValues v = new ContentValues();
        v.put("_key", key);
        v.put("type", type);
        v.put("visible", visible);
        v.put("priority", priority);
        v.put("value", 0);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AppContract.InteractiveContract.getInteractiveUri(), v);
    }

    /** Lists the visible domestic features from the provider; a white-list reload rebuilds the list. */
    @Test
    public void listsVisibleFeaturesAndRebuildsOnReload() {
        feature("summary", 0, 1, 0);
        feature("drag_picture", 0, 1, 1);
        // Visible 0, so this row is hidden.
        feature("split_screenshot", 0, 0, 2);
        // Type 1, so this row is not listed even though it is visible.
        feature("distinguish_screen", 1, 1, 3); // overseas only
        AboutInteractiveSplitMain a = Screens.open("com.vivo.smartmultiwindow.aboutinteractivesplit_activity");
        String picture = a.getString(R.string.string_vivo_smartmultiwindow_split_interactive_drag_picture_title);
        String screenshot = a.getString(R.string.string_vivo_smartmultiwindow_split_interactive_split_screenshot_title);
        // Waits until the list is built, using a title known to be listed.
        Screens.idleUntil(() -> Screens.shows(a, picture));
        assertTrue(Screens.shows(a, a.getString(R.string.string_vivo_smartmultiwindow_split_interactive_title)));
        assertTrue(Screens.shows(a, picture));
        // The row with visible 0 is absent.
        assertFalse(Screens.shows(a, screenshot));
        // The row with type 1 is absent.
        assertFalse(Screens.shows(a, a.getString(R.string.string_vivo_smartmultiwindow_split_interactive_distinguish_screen_title)));

        ContentResolver cr = a.getContentResolver();
        ContentValues visible = new ContentValues();
        visible.put("visible", 1);
        // Makes the hidden row visible in the provider, but the open screen does not change until
        // the reload broadcast below.
        cr.update(AppContract.InteractiveContract.getInteractiveUri(), visible, "_key=?", new String[]{"split_screenshot"});
        // This broadcast makes the screen query the provider again and rebuild its list.
        a.sendBroadcast(new Intent("com.android.action.loadwhitelisttodatabase"));
        // The rebuild runs off the main thread, so the test waits for the newly visible title.
        Screens.idleUntil(() -> Screens.shows(a, screenshot));
        assertTrue(Screens.shows(a, screenshot));
    }

    /** The pad screen opens by its action with its own title. */
    @Test
    public void padScreenOpens() {
        AboutInteractiveSplitMainPad a = Screens.open("com.vivo.smartmultiwindow.aboutinteractivesplit_activity_pad");
        assertTrue(Screens.shows(a, a.getString(R.string.string_vivo_smartmultiwindow_split_interactive_title_pad)));
    }
}
