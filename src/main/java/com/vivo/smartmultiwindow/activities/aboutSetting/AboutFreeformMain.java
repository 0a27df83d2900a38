/*
 * Builds a list from GameModeUtils.getGameList and turns each installed game into an AppInfo with
 * its label, icon bitmap and current switch state. The list is shown through
 * GameModeSwitchAdapter. The adapter is handed this activity's own items list, so its positions
 * are positions in items, which is what saveItemPreference indexes.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.utils.GameModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Small-window screen (phone): one switch per installed game, for showing messages as a
 * small-window bubble while that game runs. A switch is stored at once through
 * SmartMultWindowUtils.setFloatMessageGameMode, and read back with isFloatMessageDisabled.
 */
public class AboutFreeformMain extends VivoHoverPreferenceActivity {
    private static final String TAG = "AboutFreeformMain";
    /**
     * Filled once by loadItems in onCreate and never reordered, so positions stay stable for
     * saveItemPreference.
     */
    private final ArrayList<AppInfo> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which copies the title into the hover header.
        setTitle(R.string.string_vivo_smartmultiwindow_about_freeform_title);
        super.onCreate(savedInstanceState);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();
        // Must run before the adapter is built, since the adapter takes the already filled list.
        loadItems();
        // The two item layouts hold the two switch kinds GameModeSwitchAdapter looks up.
        int layoutRes = GameModeUtils.useMoveBoolButton(this) ? R.layout.gamemode_switch_item_nine
                : R.layout.gamemode_switch_item;
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setAdapter(new GameModeSwitchAdapter(this, layoutRes, items));
    }

    private void loadItems() {
        PackageManager pm = getPackageManager();
        // Packages on the game list that are not installed are logged and left out, so the shown
        // list may be shorter than the game list.
        List<String> games = GameModeUtils.getGameList(getApplicationContext());
        for (String pkg : games) {
            ApplicationInfo info;
            try {
                info = pm.getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logError(TAG, "game not installed: " + pkg);
                continue;
            }
            AppInfo item = new AppInfo();
            item.pkg = pkg;
            item.title = info.loadLabel(pm).toString();
            item.icon = FlipOpenAppMain.drawableToBitmap(info.loadIcon(pm));
            // The switch shows on when the float message is not disabled for this package.
            item.enable = !SmartMultWindowUtils.isFloatMessageDisabled(this, pkg);
            items.add(item);
        }
    }

    /**
     * Stores the switch of the item at position of the backing list.
     */
    public void saveItemPreference(int position) {
        // Writes item.enable as it stands, so the new switch value must already be set on the
        // item; a position outside the list throws IndexOutOfBoundsException.
        AppInfo item = items.get(position);
        LogUtils.logInfo(TAG, "saveItemPreference " + item.pkg + " enable = " + item.enable);
        SmartMultWindowUtils.setFloatMessageGameMode(this, item.pkg, item.enable);
    }
}
