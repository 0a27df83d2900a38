/*
 * Hosts the split-screen app picker activity. onCreate inflates the layout supplied by
 * PreloadManager, wires AllAppsLayer, the page indicator and a DragController onto MainLayout, and
 * binds the LauncherModel's items; later item changes arrive through the LauncherModel.Callbacks
 * bind methods. A wallpaper change sets the background and queues computeColorsTask on TaskLoader,
 * which samples wallpaper brightness under the first page's cells, derives pureColorState and
 * wholeWhiteStyle, and posts recolorTitles back to the handler. Tapping an icon goes through
 * launchAppSafely and launchApp, which start the target in split-screen secondary mode. Back is
 * ignored for 300 ms after each onResume, and font, theme, locale or navigation-gesture changes
 * finish the activity.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.launcher.ExitSplitModeEvent;
import com.android.systemui.recents.events.launcher.RedrawRequestEvent;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.events.EnabledEvent;
import com.vivo.smartmultiwindow.events.HideEvent;
import com.vivo.smartmultiwindow.events.StateToggleEvent;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.minilauncher2.allapps.AllAppsLayer;
import com.vivo.smartmultiwindow.minilauncher2.allapps.AllAppsScreenBackArea;
import com.vivo.smartmultiwindow.minilauncher2.model.LauncherModel;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemInfo;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutInfo2;
import com.vivo.smartmultiwindow.minilauncher2.widget.CellLayout;
import com.vivo.smartmultiwindow.minilauncher2.widget.LevelIndicator;
import com.vivo.smartmultiwindow.minilauncher2.widget.MiniGrid;
import com.vivo.smartmultiwindow.minilauncher2.widget.SliderIndicator;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManager;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.BitmapHelper;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Implements LauncherModel.Callbacks so the model can push item lists into the all-apps layer.
 * onCreate hands onWallpaperChange to PreloadManager as a method reference, and onDestroy removes
 * that listener.
 */
public class Launcher extends Activity implements LauncherModel.Callbacks,
        PreloadManager.WallpaperChangeListener {

    private static final String TAG = "minilauncher2.Launcher";

    /**
     * Obtained in onCreate through obtainMiniLauncherController(this); onDestroy detaches this
     * activity again with removeCallbacks.
     */
    private LauncherModel appModel = null;
    /**
     * Serves as the drag layer, since getDragLayer and getMainLayout both return it. It also
     * carries the wallpaper background, which onWallpaperChange sets and onDestroy clears.
     */
    private MainLayout mainLayout = null;
    private Context appContext = null;
    private AllAppsLayer allAppsLayer;
    private FrameLayout allAppsHostLayer;
    /**
     * Used only by launchApp, which calls removeAbandonedApp with 1 for cloned apps and 0 for the
     * rest.
     */
    private com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManager
        notificationView = null;
    /**
     * Set true by onCreate and by StateToggleEvent. The next onResume consumes it: it jumps to
     * page 0, posts a HideEvent, and then clears the flag.
     */
    private boolean fromStart = false;
    private Handler handler = new Handler();
    /**
     * Becomes false at every onResume and true 300 ms later. While it is false, onBackPressed and
     * onKeyDown swallow the back action.
     */
    private boolean backReady = false;
    private View progressLayout = null;
    private NavigationSettingObserver navigationObserver = null;
    private FreeFormController launcherUtil = null;
    /**
     * Set true in onStart and onStop, and false in onPause, onDestroy and at the end of onStart's
     * non-first branch. onStart passes it as the showBgColor argument.
     */
    private boolean activityStarted = false;
    /**
     * True from onCreate until the first onStart ends, so that first onStart skips the refresh
     * that onCreate has already done by binding items.
     */
    private boolean firstLaunch = false;
    private boolean pendingFlag = false;
    /**
     * Read from the "anim_type" extra in onCreate and onNewIntent. onResume uses it to pick a
     * transition and then resets it to RESUME_ANIM.
     */
    private int animType = 0;

    private DragController pageController;
    private LevelIndicator workspaceIndicator;
    private TextView exitLauncherView, recentChangeView;
    private TextView recentExitSeparator;

    /**
     * Starts at the stable device density; attachBaseContext raises it to 640 when the short
     * screen edge is 1440 pixels.
     */
    private int deviceDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;

    private SmartMultiWindowLauncher app;
    private PreloadManager wallpaperManager;
    /**
     * The same instance is passed to removeTask and then to post in onWallpaperChange, so a queued
     * run can be dropped before a new one is posted.
     */
    public Runnable computeColorsTask = new Runnable() {
        @Override
        public void run() {
            computeBgColors();
        }
    };
    /**
     * One-shot listener: it removes itself on the first pre-draw and returns true, so that frame
     * still draws. onStart and RedrawRequestEvent re-add it.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener
            = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            allAppsLayer.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    };

    /**
     * Finishes the activity on any change to navigation_gesture_on; initViews applies the margins
     * tied to that setting only at creation.
     */
    private class NavigationSettingObserver extends ContentObserver {

        public NavigationSettingObserver(Context context) {
            // The Handler binds to the looper of the thread that builds the observer;
            // registerNavigationObserver runs from onCreate, so onChange runs on the activity's
            // main thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            finish();
        }
    }

    /**
     * Finishes the activity when the font size, the theme or the locale changes. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver selfReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LogUtils.logDebug(TAG, "mSelfReceiver action = " + action);

            if ("com.android.settings.font_size_changed".equals(action)
                            || "intent.action.theme.changed".equals(action) ||
                    Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                finish();
            }
        }
    };

    /**
     * With the split divider visible, sends ExitSplitModeEvent and reports the exit; otherwise the
     * activity's task is moved to the back without leaving split mode.
     */
    View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            if (StackDividerProvider.getInstance().isDividerVisible()) {
                EventBus.getDefault().send(new ExitSplitModeEvent());
                Map<String, String> keyValues = new HashMap<>();
                keyValues.put("quit", "1");
                keyValues.put("way", "1");

                // EventReporter gets the event only when StatsReporter.sEnabled is set, while
                // EventTransferProxy below is called in every case.
                if (StatsReporter.sEnabled) {
                    LogUtils.logVerbose(TAG, "split_info:107254 -- exit press close : "
                            + "params = " + keyValues);

                    EventReporter.getInstance(appContext).
                            reportEvent("1072", "107254", System.currentTimeMillis(), System.currentTimeMillis(),
                                    0, 1, keyValues);
                }

                LogUtils.logVerbose(TAG, "vcode_split_info:A330|10018 -- exit press close : " +
                        "params = " + keyValues);

                // The uuid is added after the first report, so only the EventTransferProxy payload
                // carries it.
                keyValues.put("uuid", UUID.randomUUID().toString());

                EventTransferProxy.singleEvent("A330", "A330|10018",
                        System.currentTimeMillis(), 0, keyValues);
            } else {
                moveTaskToBack(false);
            }
        }
    };

    /**
     * When the home launcher package equals AppConfig.upslidePackage, a recents broadcast goes to
     * that package; otherwise the recents toggle service is started through an explicit component.
     */
    View.OnClickListener recentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            if (AppConfig.bbkLauncherPackage.equals(AppConfig.upslidePackage)) {
                Intent intent = new Intent("vivo.intent.action.SHOW_RECENTS");
                intent.setPackage(AppConfig.bbkLauncherPackage);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent("com.vivo.upslide.recents.TOGGLE_RECENTS");
                intent.setComponent(new ComponentName("com.vivo.upslide",
                        "com.vivo.upslide.UpSlideService"));
                appContext.startService(intent);
            }
        }
    };

    /**
     * cellCountX and cellCountY are copied from allAppsLayer in onCreate after initViews.
     * computeBgColors uses them to size the brightness grid.
     */
    private int cellCountX = 0;
    private int cellCountY = 0;
    private int backAreaCellCountY = 0;
    /**
     * Indexed [column][row]. Each entry holds the isAreaLight result for the title strip under one
     * cell of the first page.
     */
    private boolean[][] bgBrightGrid;

    /**
     * Values of the "anim_type" extra. onResume applies one transition for each of these two
     * values and none for any other value.
     */
    private static final int RESUME_ANIM = 0;
    private static final int NEW_INTENT_ANIM = 1;
    /**
     * Holds isAreaLight for the recent/close bar's hit rect. updateRecentAndCloseColor combines it
     * with wholeWhiteStyle to choose the text shadow.
     */
    private boolean recentAndCloseWhite = false;

    /**
     * Returns false without sampling when the region is null or has a negative top or bottom, when
     * there is no display, or when the density is not positive. Otherwise it returns
     * BitmapHelper.isDarkRegion's answer for that region.
     */
    private boolean isAreaLight(Bitmap bitmap, Rect region) {
        if (region == null) {
            return false;
        }
        int regionTop = region.top;
        int regionBottom = region.bottom;
        if (regionTop < 0 || regionBottom < 0) {
            return false;
        }
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        if (display == null) {
            return false;
        }
        // getRealMetrics gives the full physical display, including system decorations, rather
        // than the app window's metrics.
        display.getRealMetrics(outMetrics);
        float dpi = outMetrics.density;
        if (dpi <= 0) {
            return false;
        }
        return BitmapHelper.isDarkRegion(bitmap, region.left, region.top,
                region.width(), region.height(), dpi);
    }


    /**
     * Does nothing unless showBgColor is true and the layer exists. The back-area style is turned
     * on only when the multi-display state is on and getCurBackTopSplitApp finds a qualifying
     * task; otherwise it is turned off.
     */
    private void updateBackAreaStyle(boolean showBgColor) {
        if (allAppsLayer != null && showBgColor) {
            if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
                allAppsLayer.setBackAreaStyle(false);
                return;
            }
            if (getCurBackTopSplitApp() == null) {
                allAppsLayer.setBackAreaStyle(false);
            } else {
                allAppsLayer.setBackAreaStyle(true);
            }
        }
    }

    /**
     * When predictions are non-empty and the layer already has a predict screen, only the
     * predicted items are refreshed. Otherwise the whole list is rebound, which also recomputes
     * the margins for the presence of predictions.
     */
    private void updateAppList(ArrayList<ShortcutInfo2> predictApps) {
        if (appModel == null || allAppsLayer == null) {
            return;
        }
        if (predictApps != null && predictApps.size() > 0 &&
                allAppsLayer.hasPredictScreen()) {
            allAppsLayer.refreshPredictItems(predictApps);
        } else {
            ArrayList<ShortcutInfo2> appList = appModel.getItems();
            bindItemsWithPredicted(predictApps, appList, false);
        }
    }

    /**
     * Runs only when the multi-display state is on and showBgColor is true. If the back-area style
     * has changed, all apps are rebound without predictions; if not, and the style is active with
     * a qualifying task, only the app shown in the back area is updated.
     */
    private void updateBackArea(boolean showBgColor) {
        if (!SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            return;
        }
        if (!showBgColor) {
            return;
        }
        if (allAppsLayer.isBackAreaStyleChanged()) {
            LogUtils.logInfo(TAG, "vivo_muiltiwindow_debug backarea is set to"
                    + " true");
            bindAppsIfAny();
        } else {
            ActivityManager.RunningTaskInfo curTopTask = getCurBackTopSplitApp();
            if (allAppsLayer != null && curTopTask != null &&
                    allAppsLayer.getCurBackAreaStyle()) {
                LogUtils.logInfo(TAG, "vivo_muiltiwindow_debug updateBackAreaAppShow ");
                allAppsLayer.updateBackAreaAppShow(curTopTask, appModel, "updateBackAreaAppShow");
            }
        }
    }

    /**
     * Fetches one running task from SystemServicesProxy on the secondary display and returns it
     * only if it is dockable and above home. A missing task, a home or recents task, or a task
     * that fails either check gives null.
     */
    public ActivityManager.RunningTaskInfo getCurBackTopSplitApp() {

        SystemServicesProxy ssp = SystemServicesProxy.getInstance(getApplicationContext());
        ActivityManager.RunningTaskInfo taskInfo = ssp.getRunningTaskSecondaryDisplay(0, 2);
        if (taskInfo == null) {
            return null;
        }

        int activityType = taskInfo.configuration.windowConfiguration.getActivityType();
        // activity type 2 is home, 3 is recents
        if (activityType == 2 || activityType == 3) {
            LogUtils.logDebug(TAG, "getCurBackTopSplitApp, get home or recent task and type is " +
                activityType);
            return null;
        }

        boolean dockable = SmartMultWindowUtils.isRunningSupportSplit(taskInfo, appContext, true);
        boolean aboveHome =
            SystemServicesProxy.getInstance(getApplicationContext()).isTaskAboveHome(taskInfo.taskId);

        LogUtils.logDebug(TAG, "getCurBackTopSplitApp, dockable " + dockable + " abovehome " + aboveHome);
        if (dockable && aboveHome) {
            return taskInfo;
        }
        return null;
    }

    /**
     * Registration and unregistration check the same config flag, so the observer is unregistered
     * only when it was registered.
     */
    private void registerNavigationObserver() {
        if (MultiWindowConfig.getInstance().isVirtualKeyMaskSupported()) {
            navigationObserver = new NavigationSettingObserver(appContext);
            getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                    "navigation_gesture_on"), true,
                    navigationObserver);
        }
    }

    private void unregisterNavigationObserver() {
        if (MultiWindowConfig.getInstance().isVirtualKeyMaskSupported()) {
            getContentResolver().unregisterContentObserver(navigationObserver);
        }
    }

    private void updateNavigationBarColor() {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setNavigationBarColor to take effect.
        // Landscape uses white, and portrait uses the wallpaper colour from PreloadManager.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (!isPortrait()) {
            getWindow().setNavigationBarColor(Color.WHITE);
        } else {
            int navigationColor = wallpaperManager.getWallpaperColor();
            getWindow().setNavigationBarColor(navigationColor);
            LogUtils.logDebug(TAG, "navigationColor = " + navigationColor);
        }
    }

    private void registerSelfReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.settings.font_size_changed");
        filter.addAction("intent.action.theme.changed");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(selfReceiver, filter);
    }

    /**
     * Order matters here. allAppsLayer must be attached to this activity and the model before the
     * DragController is given it as drop target and scroller, and mainLayout must be the drag
     * layer before setup is called on it.
     */
    private void initViews() {
        allAppsLayer = ((AllAppsLayer) findViewById(R.id.all_apps_layer));
        allAppsLayer.attachLauncher(this, appModel);
        allAppsHostLayer = ((FrameLayout) findViewById(R.id.all_apps_host_layer));
        allAppsHostLayer.setMotionEventSplittingEnabled(false);

        recentExitSeparator = ((TextView) findViewById(R.id.recent_exit_sep));
        exitLauncherView = ((TextView) findViewById(R.id.exit_launcher));
        recentChangeView = ((TextView) findViewById(R.id.recent_change));

        exitLauncherView.setOnClickListener(exitClickListener);
        recentChangeView.setOnClickListener(recentClickListener);
        exitLauncherView.setText(getText(R.string.string_close_smartmulti));
        recentChangeView.setText(getText(R.string.string_recent_app));

        // The recent button and its separator are hidden. The exit button's text is then replaced
        // by the exit-split-mode string, overriding the close text set above.
        recentAndCloseLayout = ((LinearLayout) findViewById(R.id.recent_and_close));
        recentExitSeparator.setVisibility(View.GONE);
        recentChangeView.setVisibility(View.GONE);
        exitLauncherView.setText(R.string.string_vivo_smartmultiwindow_exit_split_mode);

        workspaceIndicator = ((LevelIndicator) findViewById(R.id.workspace_indicator));
        allAppsLayer.setIndicator(workspaceIndicator);
        pageController = new DragController(this);
        pageController.addDropTarget((DropTarget) allAppsLayer);
        pageController.setDragLayer(this.getDragLayer());
        pageController.setAreaDragScroller((AreaDragScroller) allAppsLayer);
        getDragLayer().setup(this, pageController);
        getAllAppsLayer().setUp(this);

        // The cast requires the layout's workspace_indicator view to be a SliderIndicator.
        SliderIndicator indicator = ((SliderIndicator) workspaceIndicator);
        indicator.setClickable(true);
        indicator.setLauncher(this);
        indicator.setWorkspace(allAppsLayer);
        int lightIndicatorResId = R.drawable.launcher_count_indicator_active;
        int darkIndicatorResId = R.drawable.launcher_count_indicator_normal;
        indicator.setActiveIndicator(getResources().getDrawable(lightIndicatorResId));
        indicator.setNomalIndicator(getResources().getDrawable(darkIndicatorResId));

        // When gesture navigation is off (the setting reads 0, which is also the default when it
        // is absent), the exit button and the indicator take the bottom margins meant for an
        // on-screen navigation bar.
        if (MultiWindowConfig.getInstance().isVirtualKeyMaskSupported()) {
            int navigationGestureOn = Settings.Secure.getInt(appContext.getContentResolver(),
                    "navigation_gesture_on", 0);
            if (navigationGestureOn == 0) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) exitLauncherView.getLayoutParams();
                int bottompadding
                        = getResources().getDimensionPixelSize(R.dimen.exit_launcher_margin_has_navigation);
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottompadding);

                FrameLayout.LayoutParams indLp =
                        (FrameLayout.LayoutParams) findViewById(R.id.workspace_indicator).getLayoutParams();
                int indMarginBottom =
                        getResources().getDimensionPixelSize(R.dimen.slider_indicator_marginbottom_has_navigation);
                indLp.setMargins(indLp.leftMargin, indLp.topMargin, indLp.rightMargin, indMarginBottom);
            }
        }
    }

    /**
     * The text size is the integer resource times the density scale and the font scale, applied in
     * pixels. For example, 14 × 1.0 × 1.15 gives 16.1 px. onResume calls this every time.
     */
    private void updateExitTextSize() {
        float densityscale = SmartMultiWindowLauncher.getDensityScale();
        float fontScale = SmartMultiWindowLauncher.getFontScale();

        float textSize = getResources().getInteger(R.integer.exit_launcher_text_size) *
                densityscale * fontScale;
        exitLauncherView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Passes true so the back-area style is always re-evaluated.
     */
    private void refreshBackArea() {
        updateBackAreaStyle(true);
    }

    /**
     * With an empty item list nothing is bound and an error is logged, but the margins are still
     * refreshed. Binding passes null predictions.
     */
    private void bindAppsIfAny() {
        if (appModel != null) {
            ArrayList<ShortcutInfo2> appList = appModel.getItems();
            if (appList.size() == 0) {
                LogUtils.logError(TAG, "there are no appitems now,do not bind!");
            } else {
                bindItemsWithPredicted(null, appModel.getItems(), false);
            }
            refreshLayoutMargins();
        }
    }

    /**
     * The method runs as computeColorsTask on the TaskLoader. The grid is reallocated at
     * cellCountX by cellCountY on every run, then sized to the first page's rows when that page is
     * sampled, and recolorTitles is posted to the handler so views are only touched on the thread
     * that created the activity.
     */
    private void computeBgColors() {
        LogUtils.logDebug(TAG, "computeBgColorsStyle");
        // If sampleBgColors returns early (no wallpaper bitmap, layer, first page or first cell),
        // computePureBgColor reads this all-false grid. For a non-empty grid that gives
        // pureColorState 0 and wholeWhiteStyle false.
        bgBrightGrid = new boolean[cellCountX][cellCountY];
        sampleBgColors();
        computePureBgColor();
        handler.post(new Runnable() {
            @Override
            public void run() {
                recolorTitles();
            }
        });
    }

    /**
     * Takes the first cell of the first page and maps its position into drag-layer coordinates. It
     * builds a rect over the title strip below that cell's icon, then shifts the rect by the
     * column and row pitch to sample every cell.
     */
    private void sampleBgColors() {
        final BitmapDrawable wallpaper = wallpaperManager.getWallpaper();
        Bitmap bitmap = wallpaper == null ? null : wallpaper.getBitmap();
        if (bitmap == null) {
            return;
        }
        if (allAppsLayer == null) {
            return;
        }
        Rect backgroundRect = new Rect();
        float[] coordinates = new float[2];

        int iconSize = getResources().getDimensionPixelSize(R.dimen.app_icon_size_launcher);

        int childCount = allAppsLayer.getChildCount();
        CellLayout cellLayout = AllAppsLayer.castToGrid(allAppsLayer.getChildAt(0));
        if (cellLayout == null) {
            return;
        }
        int width = cellLayout.getItemWidth();
        int height = cellLayout.getItemHeith();
        int widthGap = cellLayout.getWidthGap();
        int heightGap = cellLayout.getHeightGap();
        View cell = cellLayout.getCellView(0);
        if (cell == null) {
            LogUtils.logError(TAG, "computeBgColors: cellLayout.getChildAt(0) is null.");
            return;
        }
        MiniGrid.LayoutParams lp = (MiniGrid.LayoutParams) cell.getLayoutParams();
        // The starting point is the cell's layout position inside its grid, not its own left and
        // top.
        coordinates[0] = lp.posX;
        coordinates[1] = lp.posY;

        // map the cell position up to the drag layer's coordinates
        View ancestor = cell;
        ViewParent ancestorParent = ancestor.getParent();
        // Each ancestor's transform matrix is applied first, then its left and top are added,
        // until a DragLayer or a non-View parent is reached. For example, posX 10 and posY 20 in a
        // grid at left 30 and top 100 with an identity matrix become (40, 120).
        while ((ancestorParent instanceof View) && !(ancestorParent instanceof DragLayer)) {
            ancestor = (View) ancestorParent;
            ancestor.getMatrix().mapPoints(coordinates);
            coordinates[0] += ancestor.getLeft();
            coordinates[1] += ancestor.getTop();
            ancestorParent = ancestor.getParent();
        }
        int cellleft = (int) coordinates[0];
        int celltop = (int) coordinates[1];
        // With a predict screen, fixed 16 dp and 59 dp offsets replace the mapped position.
        if (allAppsLayer.hasPredictScreen()) {
            celltop = SmartMultWindowUtils.dpToPx(appContext, 59);
            cellleft = SmartMultWindowUtils.dpToPx(appContext, 16);
        }
        // The strip runs from the icon's bottom to the cell's bottom and is one item wide. For
        // example, celltop 120, iconSize 60 and height 100 give top 180 and bottom 220.
        backgroundRect.set(cellleft, celltop + iconSize,
                cellleft + width, celltop + height);

        // The row count comes from the first page's own getCellCountY, not from cellCountY, and
        // this array replaces the one computeBgColors allocated.
        bgBrightGrid = new boolean[cellCountX][cellLayout.getCellCountY()];
        for (int i = 0; i < cellCountX; i++) {
            for (int j = 0; j < cellLayout.getCellCountY(); j++) {
                final int cellXoffset = (width + widthGap) * i;
                final int cellYoffset = (height + heightGap) * j;
                // Column i shifts the rect by i × (width + widthGap) and row j by j × (height +
                // heightGap), and each side is inset by 50 px. For example, left 40, width 200,
                // gap 20 and column 2 give a rect from 530 to 630.
                Rect bgRect = new Rect(backgroundRect.left + cellXoffset + 50,
                        backgroundRect.top + cellYoffset, backgroundRect.right + cellXoffset - 50,
                        backgroundRect.bottom + cellYoffset);
                bgBrightGrid[i][j] = isAreaLight(bitmap, bgRect);
            }
        }
        if (recentAndCloseLayout != null) {
            Rect recentAndCloseRect = new Rect();
            // getHitRect reports the bar's bounds in its parent's coordinates.
            recentAndCloseLayout.getHitRect(recentAndCloseRect);
            recentAndCloseWhite = isAreaLight(bitmap, recentAndCloseRect);
        }
    }

    /**
     * -1 means the grid is mixed or not yet computed, 1 means every entry is true, and 0 means
     * every entry is false.
     */
    private int pureColorState = -1;
    /**
     * True when true entries are at least as many as false ones, so a tie counts as white.
     */
    private boolean wholeWhiteStyle = false;

    private void computePureBgColor() {
        // pure color is: value = 0 or 1, means the regin is black or white;
        // value = -1, means it has both.
        boolean[][] brightCells = bgBrightGrid;
        // Only the outer length is checked; an empty grid returns and keeps the previous state.
        if (brightCells.length == 0) {
            return;
        }
        if (bgBrightGrid[0][0]) {
            pureColorState = 1;
        } else {
            pureColorState = 0;
        }

        int brigthCount = 0;
        int darkCount = 0;
        for (int i = 0; i < brightCells.length; i++) {
            for (int j = 0; j < brightCells[i].length; j++) {
                if (bgBrightGrid[i][j] != bgBrightGrid[0][0]) {
                    pureColorState = -1;
                }
                if (bgBrightGrid[i][j]) {
                    brigthCount++;
                } else {
                    darkCount++;
                }
            }
        }
        // For example, a 2×2 grid with three true entries and one false entry gives pureColorState
        // -1, and since 3 ≥ 1, wholeWhiteStyle becomes true.
        if (brigthCount >= darkCount) {
            wholeWhiteStyle = true;
        } else {
            wholeWhiteStyle = false;
        }
        LogUtils.logDebug(TAG, "computeIsPureBgColor  mPureColor = " + pureColorState);
    }

    /**
     * Returns the blurred wallpaper sized to the main layout, or null.
     */
    public Bitmap getBlurredWallpaper(int radius, int scale) {
        // A non-positive scale returns null before PreloadManager is asked; radius is passed
        // through unchecked.
        if (scale <= 0) {
            return null;
        }

        if (wallpaperManager != null && mainLayout != null) {
            return wallpaperManager.getBlurredWallpaper(
                    mainLayout.getWidth(),
                    mainLayout.getHeight(), radius, scale);
        } else {
            return null;
        }
    }

    /**
     * Applies the last computed styles to one item's bound icon and re-applies the bar colours and
     * the more-apps state. An item without a bound icon is left untouched.
     */
    public void updateTitleColor(ItemInfo prevInfo) {
        LogUtils.logDebug(TAG, "updateTitleColor, info: " + prevInfo.toString());
        ItemIcon icon = prevInfo.getBoundIcon();
        if (icon == null) {
            return;
        }

        icon.setTitleBgStyle(wholeWhiteStyle ? 1 : 0);
        updateRecentAndCloseColor();

        allAppsLayer.setMoreAppsIconState(wholeWhiteStyle, pureColorState);
        icon.updateTitleStyle(pureColorState);
    }

    /**
     * The binding is posted to the handler and happens only when page 0 is an
     * AllAppsScreenBackArea; a null shortcut does nothing.
     */
    public void postBackShortcut(final ShortcutInfo2 shortcutInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shortcutInfo != null && allAppsLayer != null &&
                        allAppsLayer.getPageView(0) != null &&
                        allAppsLayer.getPageView(0) instanceof AllAppsScreenBackArea) {
                    AllAppsScreenBackArea backArea =
                            ((AllAppsScreenBackArea)allAppsLayer.getPageView(0));
                    LogUtils.logInfo(TAG, "vivo_multiwindow_debug setBackShortcutInfo "
                            + shortcutInfo.toString());
                    backArea.bindShortcut(shortcutInfo, allAppsLayer);
                }
            }
        });
    }

    @Override
    public void bindUpdatedItems(final ArrayList<ShortcutInfo2> apps) {
        LogUtils.logInfo(TAG, "bindShortcutsUpdated apps size = " + apps.size());
        if (allAppsLayer != null) {
            allAppsLayer.refreshItems(apps);
        }
    }

    /**
     * Margins are updated first for whether predictions are non-empty, and the progress layout is
     * hidden before the items are bound. apps must be non-null because its size is logged.
     */
    @Override
    public void bindItemsWithPredicted(ArrayList<ShortcutInfo2> predictApps,
                       final ArrayList<ShortcutInfo2> apps, final boolean sdcardUnavailable) {
        updateLayoutMargins((predictApps != null && predictApps.size() > 0) ? true : false);
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        LogUtils.logInfo(TAG, "bindItems app size = " + apps.size());
        if (allAppsLayer != null) {
            allAppsLayer.bindAllApps(predictApps, apps, sdcardUnavailable);
        }
    }

	@Override
    public void bindAddedItems(final ArrayList<ShortcutInfo2> apps,
                               final boolean sdcardUnavailable) {
        LogUtils.logInfo(TAG, "bindAppsAdded apps size = " + apps.size() +
                ", sdcardUnavailable = " + sdcardUnavailable);
        if (allAppsLayer != null) {
			allAppsLayer.addItems(apps, sdcardUnavailable);
        }
    }
    /**
     * Assigned in initViews. updateLayoutMargins positions it, and sampleBgColors samples the
     * wallpaper under it.
     */
    private LinearLayout recentAndCloseLayout;

    /**
     * Portrait starts from the round-corner or standard top margin and adds a quarter of the
     * navigation bar height when gesture navigation is off. Back-area style subtracts half that
     * height, and then half is always subtracted again and 6 dp added. For example, with top 100,
     * a bar height of 120 and density 3: 100 + 30 − 60 + 18 = 88.
     */
    public void updateLayoutMargins(boolean hasPredictPage) {

        FrameLayout.LayoutParams allappsLayerlp =
                (FrameLayout.LayoutParams) allAppsLayer.getLayoutParams();
        FrameLayout.LayoutParams recentcloselp =
                (FrameLayout.LayoutParams) recentAndCloseLayout.getLayoutParams();
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(appContext);
        int allAppTopMargin = 0;
        int allAppBottomMargin = 0;
        int recentAndCloseBottomMargin = 0;

        if (isPortrait()) {
            allAppTopMargin = ScreenCornerUtils.supportRoundCorner ?
                    getResources().getDimensionPixelSize(R.dimen.allapps_margin_top_ear_phone) :
                    getResources().getDimensionPixelSize(R.dimen.allapps_margin_top);
            if (ssp.isNavigationGestureOff()) {
                allAppTopMargin = allAppTopMargin + SmartMultWindowUtils
                        .get_navigation_bar_height(appContext) / 4;
            }
            allAppBottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.exit_launcher_margin);
        } else {
            allAppTopMargin = getResources().getDimensionPixelSize(R.dimen.allapps_margin_top_land);
            int paddingLeft = getResources()
                    .getDimensionPixelSize(R.dimen.all_apps_padding_left_land);
            allAppBottomMargin = getResources().
                    getDimensionPixelSize(R.dimen.exit_launcher_margin_land_has_navigation);
        }
        if (allAppsLayer.isBackAreaStyle()) {
            allAppTopMargin = allAppTopMargin - SmartMultWindowUtils
                    .get_navigation_bar_height(appContext) / 2;
        }

        allAppTopMargin = allAppTopMargin - SmartMultWindowUtils
                .get_navigation_bar_height(appContext) / 2 +
                SmartMultWindowUtils.dpToPx(appContext, 6);

        recentAndCloseBottomMargin = allAppBottomMargin;

        // The computed bottom value is applied as the recent/close layout's top margin, and its
        // other margins are kept.
        recentcloselp.setMargins(recentcloselp.leftMargin,
                recentAndCloseBottomMargin, recentcloselp.rightMargin, recentcloselp.bottomMargin);
        if (!ssp.isNavBarPositionRight(appContext)) {
            ssp.getRotation();
        }
        // Only the top margin is set; the left, right and bottom margins are zeroed. requestLayout
        // makes the new margins take effect.
        allappsLayerlp.setMargins(0, allAppTopMargin, 0, 0);

        allAppsLayer.requestLayout();
    }

    /**
     * Decides from display rotation, not from configuration orientation. Rotation 0 or 180 counts
     * as portrait, and a missing window manager or display is treated as rotation 0.
     */
    public boolean isPortrait() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        }
        boolean isPortrait = false;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            isPortrait = true;
        }
        return isPortrait;
    }

    /**
     * A non-null tag must be a ShortcutInfo2, because it is cast. A null tag leaves type 30, a
     * null package and a null icon. Only SecurityException is caught here; launchAppSafely catches
     * everything else.
     */
    boolean launchApp(View v, Intent intent, Object tag) {
        int type = 30;
        String sPackageName = null;
        Bitmap iconBitmap = null;
        if (tag != null) {
            final ShortcutInfo2 info = (ShortcutInfo2) tag;
            type = info.itemType;
            sPackageName = info.packageName;
            iconBitmap = info.mIcon;
        }

        // FLAG_ACTIVITY_NEW_TASK starts the target in its own task rather than in this activity's
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int sTopTaskUserID = 0;
        // type 33 is a cloned (double) app
        if (type == 33) {
            sTopTaskUserID = 999;
        }

        try {
            // The package and user id are recorded with VisibleTaskMonitor before the launch is
            // attempted.
            VisibleTaskMonitor.setRecentBot(sPackageName, sTopTaskUserID);
            LogUtils.logDebug(TAG, "Launcher sPackageName:" + sPackageName + ",sTopTaskUserID:"
                + sTopTaskUserID);

            // app launching animation
            SystemServicesProxy.getInstance(appContext).
                disableAnimChange(sPackageName, 300);
            // The animation scales up from the tapped view using the icon bitmap, with its start y
            // offset by the negative divider position.
            ActivityOptions activityOptions =
                ActivityOptions.makeThumbnailScaleUpAnimation(
                    v, iconBitmap, 0, -StackDividerProvider.getInstance().getCurrentPosition());
            // split-screen secondary windowing mode
            activityOptions.setLaunchWindowingMode(4);


            if (33 == type) {
                // Cloned apps are started as the user returned by getDoubleAppUserId rather than
                // the current user.
                UserHandle user = new UserHandle(SmartMultWindowUtils.getDoubleAppUserId(
                    getApplicationContext()));
                startActivityAsUser(intent, activityOptions.toBundle(), user);
                notificationView.removeAbandonedApp(sPackageName, 1);
            } else {
                notificationView.removeAbandonedApp(sPackageName, 0);
                startActivity(intent, activityOptions.toBundle());

                // type 34 is a predicted ("guess me") app
                if (AppConfig.isFeatureEnabled() && type == 34) {
                    Map<String, String> keyValues = new HashMap<>();
                    keyValues.put("guess", "1");
                    if (StatsReporter.sEnabled) {
                        LogUtils.logVerbose(TAG, "split_info:107255 -- guess me : "
                                + "params = " + keyValues);

                        EventReporter.getInstance(appContext).
                                reportEvent("1072", "107255", System.currentTimeMillis(), System.currentTimeMillis(),
                                        0, 1, keyValues);
                    }
                    LogUtils.logVerbose(TAG, "vcode_split_info:A330|10019 -- guess me : "
                            + "params = " + keyValues);

                    keyValues.put("uuid", UUID.randomUUID().toString());

                    EventTransferProxy.singleEvent("A330", "A330|10019",
                            System.currentTimeMillis(), 0, keyValues);
                }
            }
            return true;
        } catch (SecurityException e) {
            LogUtils.logErrorWithThrowable(TAG, "Launcher does not have the permission to launch " +
                intent + ". Make sure to create a MAIN intent-filter for the corresponding activity "
                + "or use the exported attribute for this activity. " + "tag=" + tag + " intent="
                + intent, e);
        }
        return false;
    }

    /**
     * Whenever the current density differs from deviceDensityDpi, the base context is rebuilt with
     * that density, so resources resolve at a fixed density. This has to happen before
     * super.attachBaseContext, which keeps the context it receives.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        final Resources res = newBase.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        final Configuration configuration = res.getConfiguration();

        // 1440p
        int curOrientation = configuration.orientation;
        // For example, a portrait screen 1440 pixels wide or a landscape screen 1440 pixels high
        // sets 640; a current density of 560 would then be replaced by 640.
        if ((curOrientation == Configuration.ORIENTATION_PORTRAIT &&
                dm.widthPixels == 1440) ||
                (curOrientation == Configuration.ORIENTATION_LANDSCAPE &&
                        dm.heightPixels == 1440)) {
            deviceDensityDpi = 640;
        }
        LogUtils.logDebug(TAG, "attachBaseContext: currentDensityDp: " +
                configuration.densityDpi + " widthPixels: " + dm.widthPixels +
                " deviceDefault: " + deviceDensityDpi + " , curOrientation = "
                + curOrientation);

        if (dm.densityDpi != deviceDensityDpi) {
            configuration.densityDpi = deviceDensityDpi;
            LogUtils.logDebug(TAG, "attachBaseContext: result: " +
                    configuration.densityDpi);
            newBase = newBase.createConfigurationContext(configuration);
        }

        super.attachBaseContext(newBase);
    }

    @Override
    public void bindItemsPage(ArrayList<ShortcutInfo2> predictApps) {
        LogUtils.logInfo(TAG, "bindOtherPageItems app size = " + predictApps.size());
        if (allAppsLayer != null) {
            allAppsLayer.bindOtherPageApps(predictApps);
        }
    }

	@Override
    public void bindRemovedItems(final ArrayList<ShortcutInfo2> apps, final boolean sdCardUnavailable) {
        LogUtils.logInfo(TAG, "bindShortcutsRemoved apps size = " + apps.size() +
                ", sdcardUnavailable = " + sdCardUnavailable);
        if (allAppsLayer != null) {
            allAppsLayer.removeItems(apps, sdCardUnavailable);
        }
    }

    public boolean isAppLaunchBlocked() {
        return false;
    }

    /**
     * Any exception from launchApp is logged and false is returned. launchApp itself returns false
     * after a SecurityException.
     */
    public boolean launchAppSafely(View view, Intent intent, Object tag) {
        boolean success = false;
        try {
            success = launchApp(view, intent, tag);
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable(TAG, "Unable to launch. " +
                    "tag=" + tag + " intent=" + intent, e);
        }
        return success;
    }

    /**
     * Recomputes the margins for whether the layer currently has a predict screen.
     */
    public void refreshLayoutMargins() {
        updateLayoutMargins(allAppsLayer.hasPredictScreen());
    }

    public DragLayer getDragLayer() {
        return mainLayout;
    }

    public MainLayout getMainLayout(){
        return mainLayout;
    }

    public DragController getPageController() {
        return pageController;
    }

    public AllAppsLayer getAllAppsLayer() {
        return allAppsLayer;
    }

    /**
     * The separator and text colours follow wholeWhiteStyle alone. The shadow uses the dark colour
     * when only recentAndCloseWhite is set, the white colour when only wholeWhiteStyle is set, and
     * radius 0 (no shadow) when both or neither are set.
     */
    public void updateRecentAndCloseColor() {
        LogUtils.logDebug(TAG, "updateRecentAndCloseColor isWholeWhiteStyle is "
                + wholeWhiteStyle + " , isRecentAndCloseWhite  = " + recentAndCloseWhite);
        if (wholeWhiteStyle) {
            recentExitSeparator.setBackgroundColor(appContext.getResources().getColor(
                android.R.color.darker_gray));
        } else {
            recentExitSeparator.setBackgroundColor(appContext.getResources().getColor(
                android.R.color.white));
        }
        if (wholeWhiteStyle) {
            recentChangeView.setTextColor(appContext.getResources().getColorStateList(
                R.color.recent_and_close_selector_black));
            exitLauncherView.setTextColor(appContext.getResources().getColorStateList(
                R.color.recent_and_close_selector_black));
        } else {
            recentChangeView.setTextColor(appContext.getResources().getColorStateList(
                R.color.recent_and_close_selector));
            exitLauncherView.setTextColor(appContext.getResources().getColorStateList(
                R.color.recent_and_close_selector));
        }
        if (recentAndCloseWhite && !wholeWhiteStyle) {
            recentExitSeparator.setShadowLayer(1,0, 1,
                    getResources().getColor(R.color.icon_title_shadow_color));
            recentChangeView.setShadowLayer(1, 0, 1,
                    getResources().getColor(R.color.icon_title_shadow_color));
            exitLauncherView.setShadowLayer(1,0, 1,
                    getResources().getColor(R.color.icon_title_shadow_color));
        } else if (!recentAndCloseWhite && wholeWhiteStyle) {
            recentExitSeparator.setShadowLayer(1,0, 1,
                    getResources().getColor(R.color.icon_title_shadow_color_white));
            recentChangeView.setShadowLayer(1, 0, 1,
                    getResources().getColor(R.color.icon_title_shadow_color_white));
            exitLauncherView.setShadowLayer(1,0, 1,
                    getResources().getColor(R.color.icon_title_shadow_color_white));
        } else {
            recentExitSeparator.setShadowLayer(0,0, 0,
                    getResources().getColor(R.color.icon_title_shadow_color));
            recentChangeView.setShadowLayer(0, 0, 0,
                    getResources().getColor(R.color.icon_title_shadow_color));
            exitLauncherView.setShadowLayer(0,0, 0,
                    getResources().getColor(R.color.icon_title_shadow_color));
        }
    }

    /**
     * Runs on the handler thread after computeBgColors. It iterates a shallow clone, so changes to
     * the model's list during the loop do not disturb the iteration, and icons without a bound
     * view are skipped.
     */
    public void recolorTitles() {
        LogUtils.logDebug(TAG, " wallpaper change, recolor the title color");

        ArrayList<ShortcutInfo2> apps = appModel.getItems();
        if (apps == null) {
            return;
        }

        ArrayList<ShortcutInfo2> appInfos = (ArrayList) apps.clone();
        if (appInfos == null) {
            return;
        }

        for (ItemInfo app : appInfos) {
            ItemIcon icon = app.getBoundIcon();
            if (icon == null) {
                continue;
            }
            icon.setTitleBgStyle(wholeWhiteStyle ? 1 : 0);
            icon.updateTitleStyle(pureColorState);
        }

        updateRecentAndCloseColor();

        if (allAppsLayer != null) {
            allAppsLayer.setMoreAppsIconState(wholeWhiteStyle, pureColorState);
        }

        // The first page grid receives the same style values through onLayoutChanged.
        if (allAppsLayer != null && allAppsLayer.getChildAt(0) != null &&
                allAppsLayer.getChildAt(0) instanceof  CellLayout) {
            ((CellLayout) allAppsLayer.getChildAt(0)).
                    onLayoutChanged(wholeWhiteStyle ? 1 : 0, pureColorState);
        }
    }

    /**
     * Until backReady is set, the back action is dropped. After that, the divider undocks the task
     * before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!backReady) {
            LogUtils.logInfo(TAG, "No back in short time in backpress.");
            return;
        }
        StackDividerProvider.getInstance().undockTask();
        LogUtils.logDebug(TAG, "goto back in backpressed");
        super.onBackPressed();
    }

    /**
     * Re-adds the one-shot pre-draw listener and invalidates the layer, so one more frame passes
     * through it.
     */
    public final void onBusEvent(RedrawRequestEvent event) {
        allAppsLayer.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        allAppsLayer.invalidate();
    }

    /**
     * Only stores the flag; the next onResume acts on it.
     */
    public final void onBusEvent(StateToggleEvent event) {
        fromStart = event.enabled;
        LogUtils.logInfo(TAG, "onBusEvent mIsFromStart = " + fromStart);
    }

    /**
     * Finishes the activity only when the feature is disabled while the screen is locked.
     */
    public final void onBusEvent(EnabledEvent event) {
        if (!event.enabled) {
            if (SmartMultWindowUtils.isScreenLocked(this)) {
                finish();
            }
        }
    }

    /**
     * The navigation bar colour and the margins both depend on isPortrait, so both are recomputed
     * after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateNavigationBarColor();
        refreshLayoutMargins();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // appContext, app and wallpaperManager must be set before setContentView, because the
        // layout comes from PreloadManager. mainLayout and appModel must be set before initViews,
        // which attaches the model and uses the drag layer.
        appContext = this;
        app = ((SmartMultiWindowLauncher) getApplication());
        wallpaperManager = PreloadManager.getInstance(app);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(wallpaperManager.getLauncherLayout());
        progressLayout = findViewById(R.id.id_progress_layout);

        mainLayout = (MainLayout) findViewById(R.id.m_main_layout_id);
        appModel = app.obtainMiniLauncherController(this);
        if (launcherUtil == null) {
            launcherUtil = FreeFormController.getInstance(appContext);
        }
        initViews();
        wallpaperManager.setListener(this::onWallpaperChange);
        refreshBackArea();
        // The cell counts are read only after initViews has assigned allAppsLayer.
        cellCountX = allAppsLayer.getCellCountX();
        cellCountY = allAppsLayer.getCellCountY();
        backAreaCellCountY = allAppsLayer.getCellCoutYBackArea();
        registerSelfReceiver();
        registerNavigationObserver();
        EventBus.getDefault().register(this);
        notificationView = FloatMessageWindowManager.getInstance(this.getApplicationContext());

        ArrayList<ShortcutInfo2> appList = appModel.getItems();
        // With no items, the progress layout stays visible, because only bindItemsWithPredicted
        // hides it.
        if (appList.size() == 0) {
            LogUtils.logError(TAG, "there are no appitems now,do not bind!");
        } else {
            appModel.updateFilteredPackages();
            bindItemsWithPredicted(appModel.getPredictedItems(), appModel.getItems(), false);
        }

        // Both flags start true, so the first onResume shows page 0 and the first onStart skips
        // its refresh.
        fromStart = true;
        firstLaunch = true;
        animType = getIntent() != null ? getIntent().getIntExtra("anim_type", RESUME_ANIM)
                : RESUME_ANIM;
    }

    /**
     * Undoes the registrations made in onCreate, and clears mainLayout's background so the view no
     * longer holds the wallpaper drawable before PreloadManager releases resources.
     */
    @Override
    protected void onDestroy() {
        LogUtils.logDebug(TAG, "onDestroy");
        appModel.removeCallbacks(this);
        unregisterReceiver(selfReceiver);
        unregisterNavigationObserver();
        EventBus.getDefault().unregister(this);
        activityStarted = false;

        mainLayout.setBackground(null);
        wallpaperManager.releaseResources(false);
        wallpaperManager.removeListener();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed in every case. When backReady is set, it undocks the task
        // without calling super, so the default key handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backReady) {
                LogUtils.logInfo(TAG, "No back in short time in backkey.");
                return true;
            }

            LogUtils.logDebug(TAG, "goto back in onkeydown");
            StackDividerProvider.getInstance().undockTask();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only records the requested transition; the following onResume applies it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        animType = intent != null ? intent.getIntExtra("anim_type", RESUME_ANIM)
                : RESUME_ANIM;
    }

    @Override
    protected void onPause() {
        LogUtils.logDebug(TAG, "onPause");
        super.onPause();
        // Cancels any drag in progress so it does not continue while the activity is paused.
        pageController.cancelDrag();
        activityStarted = false;
    }

    @Override
    protected void onResume() {
        LogUtils.logDebug(TAG, "onResume mIsFromStart = " + fromStart);

        super.onResume();

        // RESUME_ANIM and NEW_INTENT_ANIM each apply their own enter and exit transitions, and
        // NEW_INTENT_ANIM also calls disableAnimChange for the home launcher package.
        if (animType == RESUME_ANIM) {
            overridePendingTransition(
                    R.anim.anim_minilauncher_in,
                    R.anim.anim_exit_app_to_minilauncher);
        } else if (animType == NEW_INTENT_ANIM) {
            SystemServicesProxy
                .getInstance(appContext)
                .disableAnimChange(AppConfig.bbkLauncherPackage, 300);
            overridePendingTransition(
                    R.anim.anim_launcher_leave_minimized_enter,
                    R.anim.anim_launcher_leave_minimized_exit);
        }
        // Reset so that a later resume without a new intent uses the default transition.
        animType = RESUME_ANIM;
        if (fromStart) {
            allAppsLayer.setCurrentPage(0);
            EventBus.getDefault().post(new HideEvent(fromStart));
        }
        fromStart = false;

        LogUtils.logDebug(TAG, "vivo_multiwindow_debug mIsFromActivityStopOrStart is "
                + activityStarted + firstLaunch);

        // For example, a back press 200 ms after resume is ignored, while one 400 ms after resume
        // is handled.
        backReady = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backReady = true;
            }
        }, 300);

        updateExitTextSize();
    }

    @Override
    protected void onStart() {
        LogUtils.logDebug(TAG, "onStart");
        // activityStarted is set true before it is read, so both back-area calls receive true.
        activityStarted = true;

        super.onStart();

        allAppsLayer.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Skipped on the first start. Later starts refresh the back area only when the feature is
        // disabled, and rebind apps only when updateFilteredPackages reports a change.
        if (!firstLaunch) {
        if (!AppConfig.isFeatureEnabled()) {
            updateBackAreaStyle(activityStarted);
            updateBackArea(activityStarted);
        }

            if (appModel.updateFilteredPackages()) {
                updateAppList(appModel.getPredictedItems());
            }
            activityStarted = false;
        }

        firstLaunch = false;
    }

    @Override
    protected void onStop() {
        LogUtils.logDebug(TAG, "onStop");
        super.onStop();
        // Sets activityStarted true; onStart sets it again before reading it.
        activityStarted = true;
    }

    /**
     * Applies the new wallpaper as the background, refreshes the predict page and the navigation
     * bar colour, then re-queues the colour sampling. The queued run is removed first, so an older
     * pending run is dropped before the new one is posted.
     */
    @Override
    public void onWallpaperChange() {
        final BitmapDrawable wallpaper = wallpaperManager.getWallpaper();
        mainLayout.setBackground(wallpaper);
        allAppsLayer.refreshPredictPage();
        updateNavigationBarColor();
        TaskLoader.getInstance().removeTask(computeColorsTask);
        TaskLoader.getInstance().post(computeColorsTask);
    }
}
