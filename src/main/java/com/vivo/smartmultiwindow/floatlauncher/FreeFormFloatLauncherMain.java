/*
 * Activity that shows the user's chosen apps as pages of a grid over the wallpaper image and
 * launches a tapped app, usually into a freeform window. onStart runs loadAppList, initViews and
 * applyStatusBarStyle in that order: the list must be filled before initViews picks the empty or
 * data layout and builds the pages, and initViews computes the wallpaper brightness that the
 * status bar style uses. The grid's click callback checks mode restrictions, then starts the app
 * normally when FloatLauncherManager reports visible, sends the item's PendingIntent, or starts it
 * in a freeform task through AppScrollViewManager. Both edit buttons open the app-list editor, and
 * onDestroy releases the helpers.
 */
package com.vivo.smartmultiwindow.floatlauncher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.FtBuild;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.viewpager.widget.ViewPager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.floatlauncher.grid.AppGridBuilder;
import com.vivo.smartmultiwindow.floatlauncher.view.CirclePageIndicator;
import com.vivo.smartmultiwindow.floatlauncher.wallpaper.FloatLauncherWallpaperManager;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.LockTaskModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.List;

public class FreeFormFloatLauncherMain extends Activity implements View.OnClickListener {
    private static final String TAG = "FreeFormFloatLauncherMain";
    private AppScrollViewManager appScrollViewManager;
    private ImageView backgroundView;
    private Context context;
    private CirclePageIndicator pageIndicator;
    private Group dataGroup;
    private Group emptyDataGroup;
    private int statusBarHeight;
    private ImageView editButton;
    private FloatLauncherWallpaperManager wallpaperHelper;
    private WindowManager windowManager;
    private ViewPager viewPager;
    private ImageView emptyEditButton;
    private TextView emptyHintView;
    private ArrayList<AppEntry> appList = new ArrayList<>();
    private boolean wallpaperWhiteStyle;
    private SystemServicesProxy recentsManager;

    private void applyStatusBarStyle(boolean bWhiteStyle) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below API 21 the window is left unchanged.
        if (sdkVersion < 21) {
            return;
        }
        // Bit 8192 is clear in both 0 and sysUiFlag, so it ends up set only for a light
        // wallpaper.
        int mask = bWhiteStyle ? 8192 : 0;
        int sysUiFlag = 1024 | 256;
        Window window2 = getWindow();
        window2.clearFlags(67108864);
        // The fixed flags plus the mask replace the decor view's whole system UI visibility, and
        // the status bar colour is then set to 0, fully transparent.
        window2.getDecorView().setSystemUiVisibility(mask | sysUiFlag);
        window2.addFlags(Integer.MIN_VALUE);
        window2.setStatusBarColor(0);
    }

    private void initViews() {
        editButton = (ImageView) findViewById(R.id.iv_float_launcher_edit);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        dataGroup = (Group) findViewById(R.id.data_group);
        emptyDataGroup = (Group) findViewById(R.id.empty_data_group);
        backgroundView = (ImageView) findViewById(R.id.iv_float_launcher_bg);
        emptyEditButton = (ImageView) findViewById(R.id.iv_float_launcher_empty_data_edit);
        emptyHintView = (TextView) findViewById(R.id.tv_float_launcher_empty_data_hint);
        statusBarHeight = SmartMultWindowUtils.getStatusBarHeight(this.context);
        // initViews runs on every onStart, so each start rebuilds this manager, the listeners and
        // the pager adapter.
        appScrollViewManager = new AppScrollViewManager(this.context);
        recentsManager = SystemServicesProxy.getInstance(this.context);
        wallpaperHelper = FloatLauncherWallpaperManager.getInstance(context);
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        editButton.setOnClickListener(this::onClick);
        emptyEditButton.setOnClickListener(this::onClick);
        if (MultiWindowConfig.getInstance().isNightModeSupported()) {
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(editButton, 0);
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(emptyHintView, 0);
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(pageIndicator, 0);
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(emptyEditButton, 0);
            LogUtils.logInfo(TAG, "set night mode");
        }
        // appList must already be loaded here: an empty list shows the empty-state group with its
        // own edit button.
        if (appList.isEmpty()) {
            dataGroup.setVisibility(View.GONE);
            emptyDataGroup.setVisibility(View.VISIBLE);
        } else {
            dataGroup.setVisibility(View.VISIBLE);
            emptyDataGroup.setVisibility(View.GONE);
        }
        // With no wallpaper bitmap the background view keeps whatever the layout gives it.
        if (wallpaperHelper.getWallpaperBitmap() != null) {
            backgroundView.setImageBitmap(wallpaperHelper.getWallpaperBitmap());
        }
        // Must be set before onStart calls applyStatusBarStyle. It is also copied into the
        // FreeformUtils static that AppListAdapter reads for the title colour.
        wallpaperWhiteStyle = wallpaperHelper.isWhiteStyleRect(wallpaperHelper.getScreenRect());
        FreeformUtils.sFreeformEnabled = wallpaperWhiteStyle;
        LogUtils.logInfo(TAG, "wallpaperWhiteStyle:" + wallpaperWhiteStyle);
        // Runs for a tapped grid item; the guards that return early (null item, children mode,
        // lock task mode) also skip the freeform settings reset at the end.
        AppGridBuilder appGridBuilder = new AppGridBuilder(getApplicationContext(), 3, 3, (position, editAppListItem) -> {
            if (editAppListItem == null) {
                LogUtils.logError(TAG, "editAppListItem is null");
                return;
            }
            if (SmartMultWindowUtils.isChildrenMode(this.context)) {
                return;
            }
            if (LockTaskModeUtils.isInLockTaskMode(this.context)) {
                LogUtils.logDebug(TAG, "isInLockTaskMode.");
                LockTaskModeUtils.showLockTaskModeToast(this.context);
                return;
            }
            ResolveInfo resolveInfo = editAppListItem.resolveInfo != null ? editAppListItem.resolveInfo : null;
            PendingIntent pendingIntent = editAppListItem.pendingIntent;
            // Without resolve info the package name is null and the launch check below fails, yet
            // the settings reset still runs.
            String packageName = (resolveInfo == null || resolveInfo.activityInfo == null) ? null : resolveInfo.activityInfo.packageName;
            if (SmartMultWindowUtils.isPackageInstalled(this.context.getPackageManager(), packageName)
                    && resolveInfo != null && resolveInfo.activityInfo != null) {
                String className = resolveInfo.activityInfo.name;
                // For com.android.notes on ROM versions below 13 the launch targets a fixed
                // EditWidget class instead of the resolved activity.
                if ("com.android.notes".equals(packageName) && FtBuild.getRomVersion() < 13.0f) {
                    className = "com.android.notes.EditWidget";
                }
                int mode = editAppListItem.mirror;
                ComponentName componentName = new ComponentName(packageName, className);
                LogUtils.logVerbose(TAG, "start application from appscrollview.");
                // When the manager reports visible, the activity finishes, the app is started
                // normally with the item's mirror mode, and the method returns before the settings
                // reset.
                if (FloatLauncherManager.getInstance(getApplicationContext()).isVisible()) {
                    finish();
                    LogUtils.logInfo(TAG, "mAppsIconClickListener startActivityNormal");
                    appScrollViewManager.startAppActivity(componentName, mode);
                    return;
                }
                // Without a PendingIntent the activity finishes first and the component is started
                // in a freeform task with the item's mirror mode.
                if (pendingIntent == null) {
                    finish();
                    appScrollViewManager.startActivityToFreeFormTask(packageName, componentName, mode);
                } else {
                    try {
                        // On success this activity is not finished here; if sending throws, it
                        // finishes and falls back to the same freeform start.
                        pendingIntent.send();
                    } catch (Exception e) {
                        finish();
                        LogUtils.logError(TAG, "catch exception :" + e + ", so start Activity by package name.");
                        appScrollViewManager.startActivityToFreeFormTask(packageName, componentName, mode);
                    }
                }
            }
            // Runs after either launch branch and also when the package is not installed.
            SmartMultWindowUtils.resetFreeformSettings(this.context, false, true);
        });
        // The adapter is built from the current appList, and the indicator is bound only after the
        // pager has it.
        viewPager.setAdapter(appGridBuilder.buildPages(appList));
        pageIndicator.setViewPager(viewPager);
    }

    private void loadAppList() {
        // Cleared first because onStart reloads on every start, which would otherwise duplicate
        // entries.
        if (!appList.isEmpty()) {
            appList.clear();
        }
        // Until the first edit, the default package list is shown; afterwards saved package names
        // are paired with their saved mirror types.
        if (FreeformUtils.isFirstEditAddedAppList(context)) {
            ArrayList<String> pkgNames = FreeformUtils.getInstance(context).readStringList(
                    "KEY_DEFAULT_ADDED_EDIT_APP_LIST");
            List<AppEntry> editAppList = FreeformUtils.getEnableListByPkgName(context, pkgNames);
            appList.addAll(editAppList);
        } else {
            ArrayList<String> pkgNames = FreeformUtils.getInstance(context).readStringList("KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME");
            ArrayList<Integer> mirrorTypes = FreeformUtils.getInstance(context).readIntList("KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE");
            List<AppEntry> editedAppList = FreeformUtils.getToShowListByPkgNameAndMirrorType(context, pkgNames, mirrorTypes);
            appList.addAll(editedAppList);
        }
    }

    @Override
    public void onClick(View view) {
        // Both edit buttons open the same editor screen in a new task, with scroll and enlarged
        // click-area extras.
        switch (view.getId()) {
            case R.id.iv_float_launcher_edit:
            case R.id.iv_float_launcher_empty_data_edit:
                Intent intent = new Intent("com.vivo.smartmultiwindow.about_freeform_edit_app_list");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("isSupportScroll", true);
                intent.putExtra("isExpandClickHotArea", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView adds content, so this comes
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The application context is stored and used by every helper, so none of them hold this
        // activity.
        context = getApplicationContext();
        setContentView(R.layout.activity_freeform_float_launcher_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is nulled here, so nothing may use it after destroy.
        if (appList != null) {
            appList.clear();
            appList = null;
        }
        if (wallpaperHelper != null) {
            wallpaperHelper.reset();
            wallpaperHelper = null;
        }
        if (appScrollViewManager != null) {
            appScrollViewManager.release();
            appScrollViewManager = null;
        }
        windowManager = null;
        pageIndicator = null;
        recentsManager = null;
        LogUtils.logInfo(TAG, "onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadAppList();
        initViews();
        applyStatusBarStyle(this.wallpaperWhiteStyle);
    }
}
