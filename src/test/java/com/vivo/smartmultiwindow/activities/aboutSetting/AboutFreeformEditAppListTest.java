/*
 * Robolectric tests for the freeform favourites editor. The editor has a grid of apps not yet
 * added and a RecyclerView of added apps that can be reordered by dragging. Setup puts three
 * packages on the freeform white list, installs them and resets the process-wide FreeformUtils
 * singleton, so saved favourites from an earlier test do not leak in. The title bar's right button
 * saves the added order through FreeformUtils and finishes the screen, and the left button
 * finishes it without saving. Package-removed broadcasts take an app out of both lists while the
 * editor is open.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vivo.common.BbkTitleView;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.utils.FreeformUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AboutFreeformEditAppListTest {
    private static final String ACTION = "com.vivo.smartmultiwindow.about_freeform_edit_app_list";
    /**
     * Every test starts with these three packages installed and white-listed in this order.
     */
    private static final List<String> APPS = Arrays.asList("com.example.a", "com.example.b", "com.example.c");

    /** Three installed apps on the freeform white list (as the freeform init service sets it). */
    @Before
    public void installFreeformApps() {
        Application app = RuntimeEnvironment.getApplication();
        // the Application's own load of the white lists (on the task loader) goes first
        shadowOf(TaskLoader.getInstance().getLooper()).idle();
        // Sets config list 11 to the three packages, and the test fails at once if the write does
        // not succeed.
        assertTrue(MultiWindowConfig.getInstance().setConfigList(11, new ArrayList<>(APPS)));
        for (String pkg : APPS) {
            Screens.installLauncherApp(pkg);
        }
        // the process-wide helper keeps the preferences of the test before: start afresh
        ReflectionHelpers.setStaticField(FreeformUtils.class, "sInstance", null);
        // An empty default list means nothing is pre-added, so all three apps start in the
        // not-added grid.
        FreeformUtils.getInstance(app).setDefaultAddedAppList(new ArrayList<>()); // no default favourites
    }

    private static void addFirstNotAdded(AboutFreeformEditAppList a) {
        GridView grid = a.findViewById(R.id.freeform_edit_app_list_not_added_grid_view);
        // Always clicks position 0, so each call adds whichever app is currently first in the
        // grid: a, then b, then c.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_not_added_icon_view).performClick();
    }

    private static RecyclerView.ViewHolder added(AboutFreeformEditAppList a, int position) {
        RecyclerView rv = a.findViewById(R.id.freeform_edit_app_list_added_recycler_view);
        // Lets the main looper run pending layout and animation for 100 ms, otherwise
        // findViewHolderForAdapterPosition can return null for a row that was just added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static BbkTitleView title(AboutFreeformEditAppList a) {
        return a.findViewById(R.id.freeform_edit_app_list_titleView);
    }

    /**
     * Reads the favourites that the finish button saved.
     */
    private static List<String> savedAdded() {
        return FreeformUtils.getInstance(RuntimeEnvironment.getApplication())
                .readStringList("KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME");
    }

    /** Adding, removing and dragging change the favourites; "finish" keeps that order for the next opening. */
    @Test
    public void addRemoveAndReorderAreKept() {
        AboutFreeformEditAppList a = Screens.open(ACTION);
        GridView grid = a.findViewById(R.id.freeform_edit_app_list_not_added_grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        addFirstNotAdded(a);
        addFirstNotAdded(a);
        addFirstNotAdded(a); // added: a, b, c
        assertEquals(0, grid.getAdapter().getCount());
        // Removing b at position 1 leaves added: a, c.
        added(a, 1).itemView.findViewById(R.id.item_added_icon_view).performClick(); // remove b
        RecyclerView rv = a.findViewById(R.id.freeform_edit_app_list_added_recycler_view);
        // Calls the drag callback directly to move position 1 (c) onto position 0, which gives c,
        // a.
        a.new DragCallback().onMove(rv, added(a, 1), added(a, 0)); // drag c before a
        // The right button saves the current order and finishes the activity.
        title(a).getRightButton().performClick();
        assertTrue(a.isFinishing());
        // The saved order is c then a, so the drag was kept and b's removal too.
        assertEquals(Arrays.asList("com.example.c", "com.example.a"), savedAdded());

        a = Screens.open(ACTION);
        // The name text starts with the package, since these test apps have no separate label.
        assertTrue(((TextView) added(a, 0).itemView.findViewById(R.id.item_added_app_name_text_view))
                .getText().toString().startsWith("com.example.c"));
        grid = a.findViewById(R.id.freeform_edit_app_list_not_added_grid_view);
        // Only b is left in the not-added grid after reopening.
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** "Cancel" leaves the saved favourites as they were. */
    @Test
    public void cancelKeepsTheSavedList() {
        AboutFreeformEditAppList a = Screens.open(ACTION);
        // With nothing added yet, the editor shows its empty-favourites text.
        assertTrue(Screens.shows(a, a.getString(R.string.string_no_freeform_apps_added_os_eleven)));
        addFirstNotAdded(a);
        // The left button finishes the editor without saving, so the app added just before is
        // lost.
        title(a).getLeftButton().performClick();
        assertTrue(a.isFinishing());
        assertTrue(savedAdded().isEmpty());
    }

    /** An app removed while the editor is open leaves both lists. */
    @Test
    public void removedAppLeavesTheLists() {
        AboutFreeformEditAppList a = Screens.open(ACTION);
        addFirstNotAdded(a); // added: a; not added: b, c
        // Each removal carries a UID extra; a was in the added list and b in the grid.
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a"))
                .putExtra(Intent.EXTRA_UID, 10001));
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.b"))
                .putExtra(Intent.EXTRA_UID, 10002));
        // Lets both broadcasts be handled before the lists are counted.
        Screens.idle();
        RecyclerView rv = a.findViewById(R.id.freeform_edit_app_list_added_recycler_view);
        // Added had only a, so it is now empty.
        assertEquals(0, rv.getAdapter().getItemCount());
        GridView grid = a.findViewById(R.id.freeform_edit_app_list_not_added_grid_view);
        // Not-added had b and c, so only c is left.
        assertEquals(1, grid.getAdapter().getCount());
    }
}
