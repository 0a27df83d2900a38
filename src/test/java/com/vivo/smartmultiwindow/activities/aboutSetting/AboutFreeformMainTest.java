/*
 * Robolectric test for the freeform main screen's game list. When a game-centre package is
 * installed, installed games are listed with a switch, and turning one off writes the package to a
 * system setting. A new instance reads that setting back.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import com.vivo.smartmultiwindow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutFreeformMainTest {
    private static final String GAME = "com.example.game";

    /**
     * Starts the activity by its class name, not by an action.
     */
    private static AboutFreeformMain open() {
        return Screens.<AboutFreeformMain>start(new Intent().setClassName(
                RuntimeEnvironment.getApplication(), AboutFreeformMain.class.getName())).get();
    }

    private static Checkable gameSwitch(AboutFreeformMain a) {
        ListView list = a.getListView();
        View row = list.getAdapter().getView(0, null, list);
        // The adapter uses the row position as the switch's view id, so position 0 has id 0.
        return (Checkable) row.findViewById(0); // the adapter gives the switch its row position as id
    }

    /** With the game centre installed, a game's switch puts it on the blocked list; reopened, it shows off. */
    @Test
    public void gameSwitchIsSaved() {
        // The screen lists games only when this package is installed.
        Screens.install("com.vivo.gamecube", ApplicationInfo.CATEGORY_UNDEFINED);
        Screens.install(GAME, ApplicationInfo.CATEGORY_GAME);
        AboutFreeformMain a = open();
        // Only the package with CATEGORY_GAME is listed.
        assertEquals(1, a.getListView().getAdapter().getCount());
        Checkable sw = gameSwitch(a);
        assertTrue(sw.isChecked());
        ((View) sw).performClick();
        // The blocked game's package name is stored as the setting's string value.
        assertEquals(GAME, Settings.System.getString(a.getContentResolver(), "freeform_float_message_disable_game6"));
        // A fresh instance shows the game off, so the switch state comes from the stored setting.
        assertFalse(gameSwitch(open()).isChecked());
    }
}
