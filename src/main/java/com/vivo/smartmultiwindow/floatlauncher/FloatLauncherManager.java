/*
 * Keeps one shared instance that owns the floating app strip (a static AppScrollViewManager) and
 * computes a default freeform window rectangle, alongside static helpers that store and read the
 * last freeform window rect, orientation, rotation and a first-use flag in Settings.System.
 * getInstance stores the passed context before the lazy holder builds the instance, so the
 * constructor and computeDefaultRect read that context, and building the instance also fills
 * minScreenSize and maxScreenSize. The getRecord* readers fall back to the default rect's edges
 * when a key is missing or the read fails. showFloatLauncher and removeFloatLauncher toggle the
 * strip, and dismissFirstTimeGuide persists the first-time guide state in device-protected
 * preferences.
 */
package com.vivo.smartmultiwindow.floatlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

/**
 * FloatLauncher管理类，控制FloatLauncher的显示与移除
 */
public class FloatLauncherManager {

    /**
     * Shorter side of the screen-sized rect measured in computeDefaultRect, written there when the
     * instance is built.
     */
    public static int minScreenSize;

    /**
     * Longer side of the same rect, written alongside minScreenSize.
     */
    public static int maxScreenSize;

    /**
     * Overwritten on every getInstance call; the constructor reads it, so the context from the
     * first call is the one used to build the instance.
     */
    private static Context appContext;

    /**
     * Shared strip controller; null means no strip exists, and showFloatLauncher creates one on
     * demand.
     */
    private static AppScrollViewManager appScrollViewManager;
    /**
     * Cached copy of the is_first_free_form_used setting, refreshed on each successful read and
     * changed only after a successful write.
     */
    private static boolean firstFreeFormUsed = true;
    private SharedPreferences prefs;
    private SystemServicesProxy recentsManager;
    private String activityName;
    private boolean visible = false;
    private String packageName;
    /**
     * Read from prefs only when the multi-display state is on; otherwise it starts false.
     */
    public boolean firstTime = false;
    public String title;
    public int rotationDegree;
    /** Mirror type (1 = clone app) of the app last started in freeform from the strip. */
    public int freeformMirrorType;

    private WindowManager windowManager;
    /**
     * Default freeform rect from computeDefaultRect, used as the fallback value by the getRecord*
     * readers.
     */
    private Rect bounds;
    private float scale = 0.0F;

    private FloatLauncherManager() {
        windowManager = null;
        bounds = null;
        // Preferences come from device-protected storage, so they can be read before the user
        // unlocks; prefs stays null when the multi-display state is off.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            Context dpContext = appContext.createDeviceProtectedStorageContext();
            prefs = dpContext.getSharedPreferences("FreeformMultidisplayPreferences", Context.MODE_PRIVATE);
            firstTime = prefs.getBoolean("isFirstTime", true);
            LogUtils.logInfo("FloatLauncherManager", "is first time show freeform float launcher: " + firstTime);
        }
        recentsManager = SystemServicesProxy.getInstance(appContext);
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // computeDefaultRect uses windowManager and recentsManager, so it has to run after both
        // are assigned.
        bounds = computeDefaultRect();
    }

    /**
     * Assigns the context before touching the holder class; on the first call that assignment is
     * what the constructor sees, and later calls replace appContext without rebuilding the
     * instance.
     */
    public static FloatLauncherManager getInstance(Context context) {
        appContext = context;
        return FloatLauncherManagerHolder.instance;
    }

    /**
     * 保存当前窗口位置.
     */
    public static void saveWindowRect(int left, int top, int right, int bottom, boolean isPortrait,
                                      Context context) {
        // While recordOverride is set, the rect is only cached in memory and nothing is written to
        // Settings.
        if (SmartMultWindowUtils.recordOverride != null) {
            SmartMultWindowUtils.lastRecordRect = new Rect(left, top, right, bottom);
        } else {
            if (!SmartMultWindowUtils.recordPending) {
                // Skips the writes when the rect equals the last cached one; this branch does not
                // itself update lastRecordRect.
                if (SmartMultWindowUtils.lastRecordRect != null
                        && SmartMultWindowUtils.lastRecordRect.left == left
                        && SmartMultWindowUtils.lastRecordRect.top == top
                        && SmartMultWindowUtils.lastRecordRect.right == right
                        && SmartMultWindowUtils.lastRecordRect.bottom == bottom) {
                    return;
                }

                // Each key is written in its own try, so one failing write does not stop the
                // others; a failure only logs.
                try {
                    Settings.System.putInt(context.getContentResolver(),
                            "free_form_window_record_rect_left", left);
                } catch (Exception e) {
                    LogUtils.logError("FloatLauncherManager", "write FREE_FORM_WINDOW_RECORD_RECT_LEFT fail!");
                }

                try {
                    Settings.System.putInt(context.getContentResolver(),
                            "free_form_window_record_rect_top", top);
                } catch (Exception e) {
                    LogUtils.logError("FloatLauncherManager", "write FREE_FORM_WINDOW_RECORD_RECT_TOP fail!");
                }

                try {
                    Settings.System.putInt(context.getContentResolver(),
                            "free_form_window_record_rect_right", right);
                } catch (Exception e) {
                    LogUtils.logError("FloatLauncherManager", "write FREE_FORM_WINDOW_RECORD_RECT_RIGHT fail!");
                }

                try {
                    Settings.System.putInt(context.getContentResolver(),
                            "free_form_window_record_rect_bottom", bottom);
                } catch (Exception e) {
                    LogUtils.logError("FloatLauncherManager", "write FREE_FORM_WINDOW_RECORD_RECT_BOTTOM fail!");
                }

                try {
                    // Orientation is stored as 1 for portrait and 0 for landscape, the form
                    // isExitPortrait reads back.
                    if (isPortrait) {
                        Settings.System.putInt(context.getContentResolver(),
                                "free_form_exit_record_is_portrait", 1);
                    } else {
                        Settings.System.putInt(context.getContentResolver(),
                                "free_form_exit_record_is_portrait", 0);
                    }
                } catch (Exception e) {
                    LogUtils.logError("FloatLauncherManager", "write FREE_FORM_EXIT_RECORD_IS_PORTRAIT fail!");
                }
            } else {
                // A pending record consumes this one call: the flag is cleared and the rect cached
                // but nothing is written, so a later call with a different rect goes to Settings.
                SmartMultWindowUtils.recordPending = false;
                SmartMultWindowUtils.lastRecordRect = new Rect(left, top, right, bottom);
            }
        }
    }

    public static void saveRotationDegree(int rotation, Context context) {
        try {
            // Only rotation values 0 to 3 are stored, each as the same number; any other value
            // leaves the setting unchanged.
            if (rotation == 0) {
                Settings.System.putInt(context.getContentResolver(),
                        "free_form_exit_record_rotation_degree", 0);
            } else if (rotation == 1) {
                Settings.System.putInt(context.getContentResolver(),
                        "free_form_exit_record_rotation_degree", 1);
            } else if (rotation == 2) {
                Settings.System.putInt(context.getContentResolver(),
                        "free_form_exit_record_rotation_degree", 2);
            } else if (rotation == 3) {
                Settings.System.putInt(context.getContentResolver(),
                        "free_form_exit_record_rotation_degree", 3);
            }
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "write FREE_FORM_EXIT_RECORD_ROTAYION_DEGREE fail!");
        }
    }

    public static int getRecordLeft(Context context) {
        // Starts from the default rect's left edge, and the same edge is passed to getInt, so a
        // missing key or a failed read both yield it; the other three readers work the same way.
        int result = getInstance(context).bounds.left;
        try {
            result = Settings.System.getInt(context.getContentResolver(),
                    "free_form_window_record_rect_left", getInstance(context).bounds.left);
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "read FREE_FORM_WINDOW_RECORD_RECT_LEFT fail! e:" + e.getMessage());
        }
        return result;
    }

    public static int getRecordTop(Context context) {
        int result = getInstance(context).bounds.top;
        try {
            result = Settings.System.getInt(context.getContentResolver(),
                    "free_form_window_record_rect_top", getInstance(context).bounds.top);
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "read FREE_FORM_WINDOW_RECORD_RECT_TOP fail! e:" + e.getMessage());
        }
        return result;
    }

    public static int getRecordRight(Context context) {
        int result = getInstance(context).bounds.right;
        try {
            result = Settings.System.getInt(context.getContentResolver(),
                    "free_form_window_record_rect_right", getInstance(context).bounds.right);
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "read FREE_FORM_WINDOW_RECORD_RECT_RIGHT fail! e:" + e.getMessage());
        }
        return result;
    }

    public static int getRecordBottom(Context context) {
        int result = getInstance(context).bounds.bottom;
        try {
            result = Settings.System
                    .getInt(context.getContentResolver(), "free_form_window_record_rect_bottom",
                            getInstance(context).bounds.bottom);
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "read FREE_FORM_WINDOW_RECORD_RECT_BOTTOM fail! e:" + e.getMessage());
        }
        return result;
    }

    public static boolean isExitPortrait(Context context) {
        boolean result = false;
        int isPortrait = 0;
        try {
            isPortrait = Settings
                    .System.getInt(context.getContentResolver(), "free_form_exit_record_is_portrait",
                            0);
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "read FREE_FORM_EXIT_RECORD_IS_PORTRAIT fail! e:" + e.getMessage());
        }
        // Any stored non-zero value counts as portrait; a missing key or failed read gives false.
        if (isPortrait != 0) {
            result = true;
        }
        return result;
    }

    public static int getExitRotationDegree(Context context) {
        // A missing key or failed read gives rotation 0.
        int rotationDegree = 0;
        try {
            rotationDegree = Settings.System
                    .getInt(context.getContentResolver(), "free_form_exit_record_rotation_degree",
                            0);
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "read FREE_FORM_EXIT_RECORD_ROTAYION_DEGREE fail! e:" + e.getMessage());
        }
        return rotationDegree;
    }

    public static boolean isFirstFreeFormUsed(Context context) {
        // Defaults to 1, meaning first use, when the key is missing; if the read throws, the last
        // cached value is returned instead.
        try {
            firstFreeFormUsed = Settings.System.getInt(
                    context.getContentResolver(), "is_first_free_form_used", 1) == 1;
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "read IS_FIRST_FREE_FORM_USED fail! e:" + e.getMessage());
        }
        return firstFreeFormUsed;
    }

    public static void markFirstFreeFormUsed(Context context) {
        try {
            Settings.System.putInt(context.getContentResolver(), "is_first_free_form_used", 0);
            // The cache is changed only after putInt returns, so a failed write leaves it as it
            // was.
            firstFreeFormUsed = false;
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "write IS_FIRST_FREE_FORM_USED fail! e:" + e.getMessage());
        }
    }

    public static void resetFirstFreeFormUsed(Context context) {
        try {
            Settings.System.putInt(context.getContentResolver(), "is_first_free_form_used", 1);
            firstFreeFormUsed = true;
        } catch (Exception e) {
            LogUtils.logError("FloatLauncherManager",
                    "resetFirstFreeFormShowedStatus fail! e:" + e.getMessage());
        }
    }

    /**
     * Measures the usable display size, records its short and long sides in the static fields,
     * then places a fixed-size window from the freeform dimension resources inside it.
     */
    private Rect computeDefaultRect() {
        Rect bounds = new Rect();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point maxBounds = new Point();
        defaultDisplay.getSize(maxBounds);
        if (ScreenCornerUtils.supportRoundCorner) {
            //非全面屏机型，横屏且竖直截屏时，虚拟导航栏遮挡，这里排除
            Point realSize = new Point();
            defaultDisplay.getRealSize(realSize);
            int earheight = ScreenCornerUtils.getStatusBarHeight(appContext);
            int navHeight = SmartMultWindowUtils.get_navigation_bar_height(appContext);
            int slideHeigh = ScreenCornerUtils.getEarHeight(appContext);
            // Landscape with the real width exceeding the usable width by more than navHeight: the
            // rect is widened by twice earheight and narrowed by navHeight.
            boolean isLandAndCovered = (maxBounds.x > maxBounds.y && (realSize.x - maxBounds.x) > navHeight);
            LogUtils.logInfo("FloatLauncherManager", "isLandAndCovered:" + isLandAndCovered);
            if (isLandAndCovered) {
                bounds.set(0, 0, maxBounds.x + 2 * earheight - navHeight, maxBounds.y);
            } else {
                bounds.set(0, 0, maxBounds.x, maxBounds.y);
            }
            // In portrait with a visible nav bar, the bottom is extended by slideHeigh.
            if (recentsManager.isPortrait() && recentsManager.isNavBarVisible()) {
                bounds.bottom += slideHeigh;
            }
        } else {
            bounds.set(0, 0, maxBounds.x, maxBounds.y);
        }

        // Short and long sides are taken regardless of orientation, so the placement below can use
        // them for either layout.
        maxScreenSize = bounds.width() > bounds.height() ? bounds.width() : bounds.height();
        minScreenSize = bounds.width() > bounds.height() ? bounds.height() : bounds.width();

        LogUtils.logInfo("FloatLauncherManager", "maxScreenSize = " + maxScreenSize + ", minScreenSize = "
                + minScreenSize + ", mSsp.isPortrait() = " + recentsManager.isPortrait());

        int defaultWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_window_default_width);
        int defaultHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_window_default_height);

        // Portrait: centred horizontally, with the gap below equal to the side gap. E.g.
        // minScreenSize 1080, maxScreenSize 2340, width 800, height 1000: left 140, bottom 2200,
        // giving (140, 1200, 940, 2200).
        if (recentsManager.isPortrait()) {
            int left = (minScreenSize - defaultWidth) / 2;
            int bottom = maxScreenSize - left;
            bounds.set(left, bottom - defaultHeight, left + defaultWidth, bottom);
        } else {
            // Landscape: centred in the right half and vertically. E.g. maxScreenSize 2340,
            // minScreenSize 1080, 800x1000: centerX 1170, left 1170 + 185 = 1355, top 40, giving
            // (1355, 40, 2155, 1040).
            int centerX = maxScreenSize / 2;
            int left = centerX + ((centerX - defaultWidth) / 2);
            int top = (minScreenSize - defaultHeight) / 2;
            bounds.set(left, top, left + defaultWidth, top + defaultHeight);
        }
        return bounds;
    }

    /**
     * 移除FloatLauncher
     */
    public void removeFloatLauncher() {
        // Releases the shared strip and nulls it so the next showFloatLauncher builds a new one;
        // with no strip the call does nothing.
        LogUtils.logInfo("FloatLauncherManager", "removeFloatLauncher-mAppScrollViewManager = " + appScrollViewManager);
        if (appScrollViewManager != null) {
            appScrollViewManager.release();
            appScrollViewManager = null;
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void dismissFirstTimeGuide() {
        // Acts only while firstTime is set and the strip is showing: adds the flip-phone guide
        // view, then clears firstTime and commits it synchronously so the constructor reads false
        // on a later start.
        if (firstTime && appScrollViewManager != null && appScrollViewManager.isShowing()) {
            appScrollViewManager.addFlipPhoneGuideView();
            firstTime = false;
            prefs.edit().putBoolean("isFirstTime", firstTime).commit();
        }
    }

    /**
     * 展示FloatLauncher，已展示时则移除.
     */
    public void showFloatLauncher(Context context) {
        LogUtils.logInfo("FloatLauncherManager", "showFloatLauncher-mAppScrollViewManager = " + appScrollViewManager);
        // A new strip is created with the given context only when none exists; if it is already
        // showing, this call removes it instead of showing it again.
        if (appScrollViewManager == null) {
            appScrollViewManager = new AppScrollViewManager(context);
        }
        LogUtils.logInfo("FloatLauncherManager", "showFloatLauncher-mAppScrollViewManager.isVisible = "
                + appScrollViewManager.isShowing());
        if (!appScrollViewManager.isShowing()) {
            appScrollViewManager.showAppScrollView2();
        } else {
            removeFloatLauncher();
        }
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getPackageName() {
        return packageName;
    }

    public float getScale() {
        return scale;
    }

    private static class FloatLauncherManagerHolder {
        /**
         * Created on first access to this class, which happens only inside getInstance after
         * appContext is set.
         */
        private static FloatLauncherManager instance = new FloatLauncherManager();
    }
}
