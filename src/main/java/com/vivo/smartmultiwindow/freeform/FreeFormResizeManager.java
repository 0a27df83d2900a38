/*
 * Manages one floating freeform window and the overlays around it. These are a full-screen touch
 * layer shown while the user resizes, a drag-resize hint near the window's bottom-left corner, and
 * looping hints for resizing to fullscreen or to minimize. A lazily built singleton holds the
 * shared context, display, cached screen size and dimension resources. The window's bounds are
 * read from SystemServicesProxy's root task info, moved or rescaled here on rotation, density
 * change or a mode switch, and applied through resizeFreeformTask to the last child task. While
 * the resize layer is attached, a process observer and a key listener can end the session, and
 * tearing the layer down resets three system settings to 0.
 */
package com.vivo.smartmultiwindow.freeform;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManagerNative;
import android.app.ActivityTaskManager;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.IProcessObserver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.FtBuild;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.OneShotPreDrawListener;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.floatlauncher.FloatLauncherManager;
import com.vivo.smartmultiwindow.freeform.view.FreeFormResizeRectView;
import com.vivo.smartmultiwindow.freeform.view.MinimizeGuideView;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

/**
 * Its Handler, views and WindowManager calls are all driven from one thread: the handler binds to
 * the looper of whichever thread first loads SingletonHolder, and posted work runs there.
 */
public class FreeFormResizeManager {

    /**
     * Static so the private constructor can read it. Every getInstance call overwrites it, but
     * init only sees the value present on the very first call.
     */
    private static Context appContext;

    /**
     * Ratio of the guide's size to its default, set in createResizeGuideParams from the window
     * width and kept between 0.001 and 1.25. Being static, the last computed value stays until the
     * next computation.
     */
    private static float resizeGuideScale = 1.0f;
    /**
     * Re-fetched by refreshDisplay on each getScreenSize call, so rotation reads made after a size
     * request reflect the current default display.
     */
    private Display display;
    private Matrix matrix;
    /**
     * Source of the freeform root task info, the visible frame and nav bar state. It is null only
     * when init returned early without a context.
     */
    private SystemServicesProxy systemSsp;
    /**
     * Fetched lazily in registerProcessObserver and cleared in unregisterProcessObserver, so each
     * resize session fetches a fresh reference.
     */
    private IActivityManager activityManager;
    /**
     * Any change in foreground activities while the resize layer is up ends the resize. The
     * callback arrives on a binder thread, so the teardown is posted to handler and runs 50 ms
     * later on its thread.
     */
    private IProcessObserver processObserver = new IProcessObserver.Stub() {
        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
            LogUtils.logInfo("FreeFormResizeManager", "onForegroundActivitiesChanged() pid = " + pid + ", uid = "
                    + uid + ", foregroundActivities = " + foregroundActivities);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResizeInProgress(false);
                    dismissResizeRect();
                }
            }, 50L);
        }

        // The remaining observer callbacks are required by the interface and do nothing here.
        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {

        }

        @Override
        public void onProcessDied(int pid, int uid) {

        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {

        }
    };

    /**
     * Used by the HOME key in the resize layer after the layer is dismissed.
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
     * activity, which appContext may be.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appContext.startActivity(intent);
    }

    /**
     * Called at the end of showResizeRect. A RemoteException is logged and leaves the observer
     * unregistered, so that session then ends only through keys or an explicit dismiss.
     */
    private void registerProcessObserver() {
        if (activityManager == null) {
            activityManager = ActivityManagerNative.getDefault();
        }
        try {
            if (activityManager != null && processObserver != null) {
                activityManager.registerProcessObserver(processObserver);
            }
        } catch (RemoteException e) {
            LogUtils.logErrorWithThrowable("FreeFormResizeManager", "registerProcessObserver : ", e);
        }
    }

    /**
     * Called from removeCutRectLayout. activityManager is nulled only when the unregister call did
     * not throw, so a failed unregister keeps the old reference for the next attempt.
     */
    private void unregisterProcessObserver() {
        try {
            if (activityManager != null && processObserver != null) {
                activityManager.unregisterProcessObserver(processObserver);
            }
            activityManager = null;
        } catch (RemoteException e) {
            LogUtils.logErrorWithThrowable("FreeFormResizeManager", "unregisterProcessObserver : ", e);
        }
    }

    /**
     * Goes true in showResizeRect and false through setResizeInProgress(false) or the posted
     * teardowns; read through isResizeInProgress. Removing the layer by itself does not clear it.
     */
    private boolean resizeInProgress = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the singleton. Observer teardown, the delayed drawAll and postDismissResizeRect all
     * run there.
     */
    private Handler handler = new Handler();
    private class ResetRunnable implements Runnable {
        @Override
        public void run() {
            resizeInProgress = false;
            dismissResizeRect();
        }
    }
    private ResetRunnable resetRunnable = new ResetRunnable();

    /**
     * Holder idiom: the instance is created the first time getInstance reads it, which happens
     * after appContext is assigned, so init sees whatever context that first caller passed.
     */
    private static class SingletonHolder {
        private static FreeFormResizeManager instance = new FreeFormResizeManager();
    }

    /**
     * Returns the single instance and replaces the shared context on each call. The instance is
     * never rebuilt, so the fields that init reads keep the values taken from the first context.
     */
    public static FreeFormResizeManager getInstance(Context paramContext) {
        appContext = paramContext;
        return SingletonHolder.instance;
    }

    /**
     * Constructs a {@link FreeFormResizeManager}
     */
    private FreeFormResizeManager() {
        init();
    }

    /**
     * Initializes this.
     */
    private void init() {
        // With no context every field keeps its default, and later calls that use windowManager,
        // display or systemSsp need them. So the first getInstance call has to pass a non-null
        // context.
        if (appContext == null) {
            LogUtils.logError("FreeFormResizeManager", "mContext is NULL , return.");
            return;
        }
        if (windowManager == null) {
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        }
        matrix = new Matrix();
        display = windowManager.getDefaultDisplay();
        systemSsp = SystemServicesProxy.getInstance(appContext);
        portraitDefaultWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_width);
        portraitDefaultHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_height);
        fullscreenWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_width);
        fullscreenHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_height);
        landscapeMaxWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_width);
        landscapeMaxHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_height);
        // pressRadius is half the press circle size, so 2 * pressRadius is the circle's diameter
        // in the guide's bottom-edge check.
        pressRadius = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_press_max) / 2;
        cornerAdjust = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_corner_adjust);
        bubbleHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_bubble_height);
        bubbleMarginTop = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_bubble_margin_top);
        // Seeds the comparison in resizeOnOrientationChange, so a first call that reports the
        // starting orientation is ignored.
        currentOrientation = appContext.getResources().getConfiguration().orientation;
        pressLeft = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_press_left);
        pressBottom = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_press_bottom);
        resizeViewWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_view_width);
        resizeViewHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_view_height);
        // The cast requires the application object to be a SmartMultiWindowLauncher. The stored
        // dpi is the baseline that onDensityChanged scales from.
        initialDensityDpi = ((SmartMultiWindowLauncher)appContext.getApplicationContext()).getDensityDpi();
    }

    /**
     * Should only be called when density changed
     */
    private void reloadDimensions() {
        // Re-reads the window sizes and guide bubble dimensions for the new density. pressLeft,
        // pressBottom, the guide view size and currentOrientation keep the values read in init.
        portraitDefaultWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_width);
        portraitDefaultHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_height);
        fullscreenWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_width);
        fullscreenHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_height);
        landscapeMaxWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_width);
        landscapeMaxHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_height);
        pressRadius = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_press_max) / 2;
        cornerAdjust = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_corner_adjust);
        bubbleHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_bubble_height);
        bubbleMarginTop = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_bubble_margin_top);
    }

    /**
     * Recreates the matrix and re-reads the default display each time a screen size is requested.
     */
    private void refreshDisplay() {
        matrix = new Matrix();
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Adjusts the freeform bounds for a left navigation bar.
     *
     * @param bounds freeform bounds before adjustment
     * @return freeform bounds after adjustment
     */
    public Rect adjustForSideBar(Rect bounds) {
        // Copies the input, so the caller's rect never changes, and returns the copy either
        // shifted or as it was.
        Rect adjustedBounds = new Rect(bounds);
        int curDisplayRotation = display.getRotation();
        int navBarHeight = SmartMultWindowUtils.get_navigation_bar_height(appContext);
        boolean needAdjustForLeftNavBar = systemSsp.isAdjustForLeftNavBar();
        // The rect is shifted right by the nav bar height only when all four hold:
        // isFreeformEnabled, no right-side bar, ROTATION_270 and the proxy's left-bar flag. For
        // example, left 200 and right 800 with a 126 px bar become 326 and 926.
        if (isFreeformEnabled && !systemSsp.isNavBarPositionRight(appContext)
                && curDisplayRotation == Surface.ROTATION_270 && needAdjustForLeftNavBar) {
            adjustedBounds.set(adjustedBounds.left + navBarHeight, adjustedBounds.top,
                    adjustedBounds.right + navBarHeight, adjustedBounds.bottom);
        }
        return adjustedBounds;
    }

    /**
     * Set in showResizeRect from nav bar visibility. It picks getSize over getRealSize in
     * getScreenSize(false) and gates adjustForSideBar.
     */
    boolean isFreeformEnabled = false;
    /**
     * When true, resizeFreeformTask moves the task but keeps its current real size.
     * setResizeInProgress(false) clears it.
     */
    public boolean keepCurrentBounds = false;

    /**
     * Stores the baseline rotation that resizeOnOrientationChange maps from. Does nothing while
     * display is null.
     */
    public void recordLastRotation() {
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Moves the window so its center follows the rotation. The center is mapped from old to new
     * rotation coordinates, a tall window is capped to the landscape size, and the result is
     * clamped to the new screen before resizeFreeformTask applies it. A call with the orientation
     * already recorded returns at once.
     */
    public void resizeOnOrientationChange(int newOrientation) {
        LogUtils.logInfo("FreeFormResizeManager", "resizeFreeformWhenOrientationChange newOrientation:" + newOrientation);
        if (newOrientation == currentOrientation) {
            return;
        }
        this.currentOrientation = newOrientation;
        // getScreenSize(true) returns the real display size in the new rotation, so x and y are
        // already swapped relative to the old frame.
        Point screenSize = getScreenSize(true);
        // With freeform mode off only the rotation baseline is updated, so a later mapping starts
        // from the current rotation.
        if (!ScreenObserverService.isFreeFormModeOn()) {
            lastRotation = display.getRotation();
            return;
        }

        Rect curFreeformSize = null;

        ActivityTaskManager.getService();
        try {
            ActivityTaskManager.RootTaskInfo curFreeFormInfo = systemSsp.getCurrentFreeformRootTaskInfo();
            // The last child task's bounds stand for the visible window. An exception from the
            // proxy leaves the size null and falls into the else branch at the end.
            if (curFreeFormInfo != null && (curFreeFormInfo.childTaskIds.length > 0)) {
                curFreeformSize = curFreeFormInfo.childTaskBounds[curFreeFormInfo.childTaskIds.length - 1];
            }
        } catch (Exception e) {
            LogUtils.logError("FreeFormResizeManager", "resizeFreeFormTask e = " + e);
        }
        LogUtils.logInfo("FreeFormResizeManager", "resizeFreeformWhenOrientationChange curFreeformSize:" + curFreeformSize);
        if (curFreeformSize != null) {
            // scaleFreeformBack is applied before the math in place, and resizeFreeformTask
            // applies scaleFreeformBounds on the way out unless keepCurrentBounds is set.
            SmartMultWindowUtils.scaleFreeformBack(curFreeformSize);

            int freeform_Left = curFreeformSize.left;
            int freeform_Top = curFreeformSize.top;
            int rotation = display.getRotation();

            LogUtils.logInfo("FreeFormResizeManager", "resizeFreeformWhenOrientationChange screen x:" + screenSize.x + " screen y:" + screenSize.y + " rotation:" + rotation
                    + " lastRotation:" + lastRotation);
            // These two values are the window's center x and center y, not its corner.
            int curFreeformLeft = freeform_Left + curFreeformSize.width() / 2;
            int curFreeformTop = freeform_Top + curFreeformSize.height() / 2;
            // Outside ROTATION_0, a window taller than landscapeMaxHeight is replaced by a
            // landscapeMaxWidth by landscapeMaxHeight rect around the same center.
            if (rotation != Surface.ROTATION_0 && curFreeformSize.height() > landscapeMaxHeight) { // maybe "landscape" after rotate
                int left = curFreeformLeft - landscapeMaxWidth / 2;
                int top = curFreeformTop - landscapeMaxHeight / 2;
                curFreeformSize.set(left, top, left + landscapeMaxWidth, top + landscapeMaxHeight);
            }

            // New center of the freeform window in the rotated coordinates
            int newFreeformLeft;
            int newFreeformTop;
            // Worked case for a turn from 0 to 90 on a 1080x2400 panel: center (300, 800) and new
            // screen 2400x1080 give newLeft 800 and newTop 1080 - 300 = 780. For ROTATION_0 and
            // ROTATION_180 only a previous 90 or 270 is mapped; any other previous rotation yields
            // (0, 0).
            switch (rotation) {
                case Surface.ROTATION_0: {
                    newFreeformLeft = (lastRotation == Surface.ROTATION_90) ? screenSize.x - curFreeformTop : (
                            lastRotation == Surface.ROTATION_270 ? curFreeformTop : 0);
                    newFreeformTop = (lastRotation == Surface.ROTATION_90) ? curFreeformLeft : (
                            lastRotation == Surface.ROTATION_270 ? screenSize.y - curFreeformLeft : 0);
                    break;
                }
                case Surface.ROTATION_90: {
                    // ROTATION_90 maps every recorded previous rotation the same way, as (cy,
                    // screen height - cx). Only the unset baseline -1 yields (0, 0).
                    newFreeformLeft = (lastRotation != -1) ? curFreeformTop : 0;
                    newFreeformTop = (lastRotation != -1) ? screenSize.y - curFreeformLeft : 0;
                    break;
                }
                case Surface.ROTATION_180: {
                    newFreeformLeft = (lastRotation == Surface.ROTATION_90) ? screenSize.x - curFreeformTop : (
                            lastRotation == Surface.ROTATION_270 ? curFreeformTop : 0);
                    newFreeformTop = (lastRotation == Surface.ROTATION_90) ? curFreeformLeft : (
                            lastRotation == Surface.ROTATION_270 ? screenSize.y - curFreeformLeft : 0);
                    break;
                }
                case Surface.ROTATION_270: {
                    // ROTATION_270 is the mirror of 90: newLeft = screen width - cy and newTop =
                    // cx, again with only -1 unmapped.
                    newFreeformLeft = (lastRotation != -1) ? screenSize.x - curFreeformTop : 0;
                    newFreeformTop = (lastRotation != -1) ? curFreeformLeft : 0;
                    break;
                }
                default: {
                    newFreeformLeft = 0;
                    newFreeformTop = 0;
                    break;
                }
            }
            // The baseline is updated before the (0, 0) check, so even a skipped mapping makes the
            // next call start from the current rotation.
            lastRotation = rotation;
            // (0, 0) marks an unmapped case and the window stays where it is. A real mapped center
            // at the origin is treated the same way.
            if (newFreeformTop == 0 && newFreeformLeft == 0) {
                return;
            }
            // Turns the mapped center back into a top-left corner, e.g. center 800 with width 600
            // gives left 500.
            newFreeformLeft = newFreeformLeft - curFreeformSize.width() / 2;
            newFreeformTop = newFreeformTop - curFreeformSize.height() / 2;
            // Left is clamped to [0, screen width - window width]. The right-edge clamp runs last,
            // so a window wider than the screen ends with a negative left.
            if (newFreeformLeft < 0) {
                newFreeformLeft = 0;
            }
            if (newFreeformLeft + curFreeformSize.width() > screenSize.x) {
                newFreeformLeft = screenSize.x - curFreeformSize.width();
            }
            // Top is only clamped against the bottom edge here. Its lower bound comes from the
            // status bar check below.
            if (newFreeformTop + curFreeformSize.height() > screenSize.y) {
                newFreeformTop = screenSize.y - curFreeformSize.height();
            }
            // A visible nav bar lifts the window by its height, e.g. top 900 with a 126 px bar
            // becomes 774.
            newFreeformTop = newFreeformTop - (((systemSsp != null) && systemSsp.isNavBarVisible()) ? SmartMultWindowUtils.get_navigation_bar_height(appContext) : 0);
            int minFreeformTop = 0;
            // The status bar floor applies in ROTATION_0, or whenever the fullscreen flag is off.
            // It is applied last, so it wins over both the bottom clamp and the nav bar lift.
            if (SmartMultWindowUtils.isFullscreenFlagOff(appContext) || rotation == Surface.ROTATION_0) {
                minFreeformTop = SmartMultWindowUtils.getStatusBarHeight(appContext);
            }
            if (newFreeformTop < minFreeformTop) {
                newFreeformTop = minFreeformTop;
            }
            // Width and height are kept; only the position changes.
            curFreeformSize.set(newFreeformLeft, newFreeformTop, newFreeformLeft + curFreeformSize.width(), newFreeformTop + curFreeformSize.height());

            this.resizeFreeformTask(curFreeformSize);
            LogUtils.logInfo("FreeFormResizeManager", "resizeFreeformWhenOrientationChange rotated curFreeformSize:" + curFreeformSize);
        } else {
            // No task bounds could be read, so only the baseline rotation is refreshed.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Filled by setScreenSize from getScreenSize(false) in showResizeRect and in the legacy guide
     * placement, and passed to FreeFormResizeRectView.
     */
    private int screenWidthPixels;
    private int screenHeightPixels;

    /**
     * Window sizes in pixels, read in init and reloadDimensions: the portrait default, the
     * fullscreen-mode size, and the landscape cap applied on rotation.
     */
    private int portraitDefaultWidth;
    private int portraitDefaultHeight;
    private int fullscreenWidth;
    private int fullscreenHeight;
    private int landscapeMaxWidth;
    private int landscapeMaxHeight;
    private WindowManager windowManager;
    /**
     * -1 means no rotation has been recorded yet; resizeOnOrientationChange treats it as unmapped.
     */
    int lastRotation = -1;
    private boolean dragResizeGuideShown = false;  // True if the resize guide has been shown actually. When this is true, it should not be shown for another time.
    private boolean dragResizeGuideShowing = false;  // True if the resize guide is being shown. Even if this is true, maybe it has not be shown yet.
    /**
     * Rebuilt by createResizeGuideParams whenever the guide is added or moved.
     */
    private WindowManager.LayoutParams dragResizeGuideParams;
    /**
     * Set when the layer is inflated in showResizeRect and cleared in removeCutRectLayout, whose
     * body runs only while this is non-null.
     */
    private FrameLayout resizeRectLayout;
    private FreeFormResizeRectView resizeView;
    private WindowManager.LayoutParams resizeRectParams;
    private boolean adjustPending = false;

    /**
     * Inputs to the legacy guide placement: pressRadius and cornerAdjust place the guide at the
     * window's bottom-left corner, and bubbleMarginTop plus bubbleHeight extend its bottom edge
     * for the off-screen check.
     */
    private int pressRadius;
    private int cornerAdjust;
    private int bubbleHeight;
    private int bubbleMarginTop;
    /**
     * A Configuration orientation value, -1 only until init reads the real one. It also decides
     * whether onDensityChanged saves the float launcher rect as portrait.
     */
    int currentOrientation = -1;

    /**
     * Root of the guide window, null when not attached. It is inflated GONE and set VISIBLE when
     * its show animation starts, and dismissDragResizeGuide relies on that visibility.
     */
    private RelativeLayout dragResizeGuideLayout;
    /**
     * Only looked up on the restricted or rom 13 and later path, where createResizeGuideParams
     * resizes it by resizeGuideScale.
     */
    private View dragResizeGuideView;

    /**
     * The density that the current pixel geometry belongs to. onDensityChanged scales from it and
     * then replaces it.
     */
    private int initialDensityDpi;
    /**
     * Sets the scale pivot of the whole guide, so the pulse animation shrinks and grows around
     * that point instead of the view center.
     */
    private void setResizeGuidePivot(int pivotX, int pivotY){
        LogUtils.logDebug("FreeFormResizeManager", "showFreeformResizeGuideAnim: set pivot value.");
        if (dragResizeGuideLayout != null) {
            dragResizeGuideLayout.setPivotX(pivotX);
            dragResizeGuideLayout.setPivotY(pivotY);
        }
    }

    private void setScreenSize(Point screenSize) {
        screenWidthPixels = screenSize.x;
        screenHeightPixels = screenSize.y;
    }

    /**
     * On the restricted or rom 13 and later path, the guide's left edge sits pressLeft (scaled)
     * left of the window's left edge, and its top sits pressBottom (scaled) above the window's
     * bottom edge; the view is sized from resizeViewWidth and resizeViewHeight.
     */
    private int pressLeft;
    private int pressBottom;
    private int resizeViewWidth;
    private int resizeViewHeight;
    /**
     * Builds the guide window's params and places it at the window's bottom-left corner. The
     * placement scheme is chosen by the same restricted or rom 13 test used in
     * showDragResizeGuide, initDragResizeGuideView and showResizeGuideAnim, so those four must
     * agree.
     */
    private WindowManager.LayoutParams createResizeGuideParams(Rect freeformTaskRect) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Rom 13 and later, and restricted builds below 13, each get their own literal window
        // type; every other case uses an application overlay.
        layoutParams.type = (FtBuild.getRomVersion() >= 13.0f) ? 2098
                : ((AppConfig.isRestricted() && FtBuild.getRomVersion() < 13.0f)  ? 2104
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch modal, so touches outside the guide reach the windows
        // beneath and key input stays with the app.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.privateFlags |= 0x10;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.setTitle("freeform_drag_resize_guide_view");
        if (!AppConfig.isRestricted() && !(FtBuild.getRomVersion() >= 13.0f)) {
            // With pressRadius 60 and cornerAdjust 20, a window with left 100 and bottom 2000
            // gives x 60 and y 1920. That puts the press circle's center 20 px inside the corner
            // on both axes.
            layoutParams.x = freeformTaskRect.left - pressRadius + cornerAdjust;
            layoutParams.y = freeformTaskRect.bottom - pressRadius - cornerAdjust;

            if(display!=null) {
                int curDisplayRotation = display.getRotation();
                // Refreshes the cached screen size from getScreenSize(false) before the edge
                // checks.
                setScreenSize(getScreenSize(false));
                switch (curDisplayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        int screenLongSide = Math.max(screenHeightPixels, screenWidthPixels);
                        int navBarHeight = 0;
                        if (systemSsp != null) {
                            if (systemSsp.isNavBarVisible()) {
                                navBarHeight = SmartMultWindowUtils.get_navigation_bar_height(appContext);
                            }
                        }
                        // If the guide plus its bubble would run past the long side plus the nav
                        // bar height, it is shifted left by cornerAdjust. For example, y 2200 with
                        // radius 60, margin 20 and bubble 100 reaches 2440, which is past 2400
                        // with no bar.
                        if ((layoutParams.y + (pressRadius * 2) + bubbleMarginTop + bubbleHeight) > (screenLongSide + navBarHeight)) {
                            layoutParams.x -= cornerAdjust;
                        }

                        // A guide pushed past the left edge is moved right by the window width,
                        // onto the window's bottom-right corner.
                        if (layoutParams.x < 0) {
                            layoutParams.x += freeformTaskRect.width();
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        int screenShortSide = Math.min(screenHeightPixels, screenWidthPixels);
                        // In landscape the bottom check uses the short side, with no nav bar
                        // allowance.
                        if ((layoutParams.y + (pressRadius * 2) + bubbleMarginTop + bubbleHeight) > (screenShortSide)) {
                            layoutParams.x -= cornerAdjust;
                        }
                        if (layoutParams.x < 0) {
                            layoutParams.x += freeformTaskRect.width();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // This placement can put the guide partly outside the screen, so layout limits are
            // lifted.
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            if (dragResizeGuideView != null) {
                FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams) dragResizeGuideView.getLayoutParams();
                if (viewLayoutParams != null) {
                    // A 900 px window with portraitDefaultWidth 720 gives 1.25. A 1000 px window
                    // gives 1.39 and is capped at 1.25. An empty window gives 0 and falls back to
                    // 1.0.
                    resizeGuideScale = freeformTaskRect.width() * 1.0f / portraitDefaultWidth;
                    if (resizeGuideScale < 0.001f) {
                        resizeGuideScale = 1.0f;
                    }
                    if(resizeGuideScale>1.25f){
                        resizeGuideScale = 1.25f;
                    }
                    LogUtils.logDebug("FreeFormResizeManager", "resize guide scale is : " + resizeGuideScale);
                    float scale = resizeGuideScale;
                    // Adding 0.5 before the int cast rounds to nearest, e.g. pressLeft 50 at scale
                    // 1.25 gives 62.5 + 0.5, stored as 63.
                    int realPressLeft = (int)(pressLeft * scale + 0.5f);
                    int realPressBottom = (int)(pressBottom * scale + 0.5f);
                    int realResizeViewWidth = (int)(resizeViewWidth * scale + 0.5f);
                    int realResizeViewHeight = (int)(resizeViewHeight * scale + 0.5f);
                    viewLayoutParams.width = realResizeViewWidth;
                    viewLayoutParams.height = realResizeViewHeight;
                    dragResizeGuideView.setLayoutParams(viewLayoutParams);

                    layoutParams.x = freeformTaskRect.left - realPressLeft;
                    layoutParams.y = freeformTaskRect.bottom - realPressBottom;
                }
            } else{
                // Without an inflated guide view the unscaled offsets are used.
                layoutParams.x = freeformTaskRect.left - pressLeft;
                layoutParams.y = freeformTaskRect.bottom - pressBottom;
            }
        }
        // In a multi-display state the proxy chooses the target display for these params.
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            SystemServicesProxy.getInstance(appContext).setPreferredDisplayByFlag(layoutParams, true);
        }
        return layoutParams;
    }

    /**
     * Animates the already attached guide into view, so the layout must have been added first; a
     * null layout is logged and ignored.
     */
    private void showResizeGuideAnim(final boolean show) {
        if (dragResizeGuideLayout == null) {
            LogUtils.logError("FreeFormResizeManager", "showFreeformResizeGuideAnim:mDragResizeGuideLayout is null!");
            return;
        }
        if(AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f){
            // The pivot is set from a one-shot pre-draw listener, so it is applied after the
            // layout is measured and just before its first frame.
            final int pivotX = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_pivot_x);
            final int pivotY = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_resize_guide_pivot_y);
            OneShotPreDrawListener.add(dragResizeGuideLayout, () -> setResizeGuidePivot(pivotX,pivotY));
            // With show true the sequence is: fade in over 400 ms, shrink to 0.85 over 400 ms,
            // return over 500 ms, a 450 ms hold (alpha 1 to 1), grow to 1.15 over 400 ms, return
            // over 500 ms, and another 450 ms hold. That is 3100 ms in total.
            AnimatorSet animatorSet=new AnimatorSet();
            AnimatorSet animatorSetFrom=new AnimatorSet();
            ObjectAnimator alphaG0=ObjectAnimator.ofFloat(dragResizeGuideLayout,"alpha",0.0f,1.0f);
            alphaG0.setInterpolator(new PathInterpolator(0.4f,0.0f,0.6f,1f));
            alphaG0.setDuration(400);
            ObjectAnimator downX1=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleX",1f,0.85f);
            ObjectAnimator downY1=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleY",1f,0.85f);
            AnimatorSet animatorSet1=new AnimatorSet();
            animatorSet1.playTogether(downX1,downY1);
            animatorSet1.setDuration(400);
            animatorSet1.setInterpolator(new PathInterpolator(0.42f,0.04f,0.76f,0.26f));
            ObjectAnimator upX2=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleX",0.85f,1f);
            ObjectAnimator upY2=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleY",0.85f,1f);
            AnimatorSet animatorSet2=new AnimatorSet();
            animatorSet2.playTogether(upX2,upY2);
            animatorSet2.setDuration(500);
            animatorSet2.setInterpolator(new PathInterpolator(0.51f,0.03f,0.37f,0.97f));
            ObjectAnimator alphaG1=ObjectAnimator.ofFloat(dragResizeGuideLayout,"alpha",1.0f,1f);
            alphaG1.setDuration(450);
            ObjectAnimator upX3=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleX",1f,1.15f);
            ObjectAnimator upY3=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleY",1f,1.15f);
            AnimatorSet animatorSet3=new AnimatorSet();
            animatorSet3.playTogether(upX3,upY3);
            animatorSet3.setDuration(400);
            animatorSet3.setInterpolator(new PathInterpolator(0.42f,0.04f,0.76f,0.26f));
            ObjectAnimator downX4=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleX",1.15f,1f);
            ObjectAnimator downY4=ObjectAnimator.ofFloat(dragResizeGuideLayout,"scaleY",1.15f,1f);
            AnimatorSet animatorSet4=new AnimatorSet();
            animatorSet4.playTogether(downX4,downY4);
            animatorSet4.setDuration(500);
            animatorSet4.setInterpolator(new PathInterpolator(0.51f,0.03f,0.37f,0.97f));
            ObjectAnimator alphaG2=ObjectAnimator.ofFloat(dragResizeGuideLayout,"alpha",1.0f,1f);
            alphaG2.setDuration(450);
            alphaG2.setInterpolator(new PathInterpolator(0.51f,0.03f,0.37f,0.97f));
            // animatorSetFrom is the same pulse without the fade-in. It is started once from
            // onAnimationEnd, so the pulse plays twice; with show false only the fade-in plays.
            if(show){
                animatorSet.playSequentially(alphaG0,animatorSet1,animatorSet2,alphaG1,animatorSet3,animatorSet4,alphaG2);
                animatorSetFrom.playSequentially(animatorSet1,animatorSet2,alphaG1,animatorSet3,animatorSet4,alphaG2);
            }else {
                animatorSet.play(alphaG0);
            }
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The proxy is told the guide is up when the animation actually starts, and
                    // dismissDragResizeGuide clears it again.
                    dragResizeGuideLayout.setVisibility(View.VISIBLE);
                    SystemServicesProxy ssp = SystemServicesProxy.getInstance(appContext);
                    ssp.setFreeformDragResizeGuide(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(show)
                        animatorSetFrom.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();

            // Any touch ends the animation. Ending animatorSet fires onAnimationEnd, which starts
            // animatorSetFrom, so that set is ended right after. Returning false leaves the touch
            // unconsumed.
            dragResizeGuideLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    LogUtils.logDebug("FreeFormResizeManager", "stop showing resize guide animation since it is touched");
                    animatorSet.end();
                    if(show)
                        animatorSetFrom.end();
                    return false;
                }
            });
        }else {
            // Legacy path: a plain one-second fade-in, with the layout visible from its first
            // frame and no proxy update.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(dragResizeGuideLayout, "alpha", 0.0f, 1.0f);
            alphaAnimator.setDuration(1000);
            alphaAnimator.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                    dragResizeGuideLayout.setVisibility(View.VISIBLE);
                }
            });
            alphaAnimator.start();
        }
    }

    /**
     * Transparent, non-focusable, non-touch-modal params anchored at the origin. showResizeRect
     * sizes them through initResizeRectParams before adding the layer.
     */
    public static WindowManager.LayoutParams createResizeRectParams() {
        WindowManager.LayoutParams tempResizeRectParams = new WindowManager.LayoutParams();
        tempResizeRectParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        tempResizeRectParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        tempResizeRectParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        tempResizeRectParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        tempResizeRectParams.format = PixelFormat.TRANSPARENT;
        tempResizeRectParams.gravity = Gravity.LEFT | Gravity.TOP;
        tempResizeRectParams.x = 0;
        tempResizeRectParams.y = 0;
        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
            SystemServicesProxy.getInstance(appContext).setPreferredDisplayByFlag(tempResizeRectParams, true);
        }
        return tempResizeRectParams;
    }

    /**
     * Init cut rect layout
     */
    private void initResizeRectParams() {
        // Must follow createResizeRectParams, which assigns resizeRectParams. It sizes the layer
        // to the real display size so it covers the whole screen, and turns off window animations.
        Point point = getScreenSize(true);
        resizeRectParams.width = point.x;
        resizeRectParams.height = point.y;
        resizeRectParams.windowAnimations = 0;
        // On rounded-corner screens the layer also extends into short-edge cutouts.
        if (ScreenCornerUtils.supportRoundCorner) {
            resizeRectParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // && binds tighter than ||, so the flag is added when the screen is landscape with the
        // fullscreen flag off, or when the layout feature is enabled.
        if (SmartMultWindowUtils.isLandscape && SmartMultWindowUtils.isFullscreenFlagOff(appContext)
                || SmartMultWindowUtils.isLayoutFeatureEnabled()) {
            resizeRectParams.flags = resizeRectParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }

    /**
     * Remove cut rect layout
     */
    private void removeCutRectLayout() {
        // Tears down the resize layer: detaches it, resets the three resize settings to 0 and
        // unregisters the process observer. All of it runs only while resizeRectLayout is set, so
        // a second call does nothing.
        LogUtils.logDebug("FreeFormResizeManager", "removeCutRectLayout mResizeRectLayout = " + resizeRectLayout + ", mResizeRectView = " + resizeView);
        if (resizeRectLayout != null) {
            if (resizeView != null) {
                resizeView.setSystemUiVisibility(0);
                resizeView = null;
            }
            resizeRectLayout.removeView(resizeView);
            if (windowManager != null) {
                windowManager.removeView(resizeRectLayout);
            }
            disableFreeformResize();
            disableRotateWhenResize();
            disableAdjustForIme();
            unregisterProcessObserver();
            resizeRectLayout = null;
        }
    }

    /**
     * Shows or moves the drag-resize hint at the window's bottom-left corner. It is skipped when
     * the float launcher or its app-list editor is on top, when dragResizeGuideShown is set, for
     * two specific foreground packages, for an empty rect, when freeform mode is off, or when an
     * icon is minimized.
     */
    public void showDragResizeGuide(Rect freeformTaskRect, final boolean showGuide) {
        if (isFloatLauncherForeground()) {
            LogUtils.logInfo("FreeFormResizeManager", "showFreeformDragResizeGuide:not support for floatlauncher");
            return;
        }
        if (!dragResizeGuideShown
                && !"com.vivo.healthcode".equals(SmartMultWindowUtils.currentPackageName)
                && !"com.vivo.supercard".equals(SmartMultWindowUtils.currentPackageName)) {
            if (freeformTaskRect.isEmpty()) {
                LogUtils.logError("FreeFormResizeManager", "showFreeformDragResizeGuide:freeform stack bounds is empty!");
                return;
            }
            if (ScreenObserverService.isFreeFormModeOn() && !com.vivo.smartmultiwindow.freeform.FreeFormIconManager.getInstance(appContext).hasMinimized()) {
                // is_first_time becomes 1 when drag_resize_ver is 0 or unset, and 0 for any other
                // value; only the legacy path reads it.
                int is_first_time = 0;

                try {
                    is_first_time = Settings.System.getInt(appContext.getContentResolver(),
                            "drag_resize_ver", 0);  // 0:do show guide
                    is_first_time = (is_first_time == 0) ? 1 : 0;  // update
                } catch (Exception e) {
                    LogUtils.logError("FreeFormResizeManager", "showFreeformDragResizeGuide:Exception e  = " + e);
                }

                // Restricted or rom 13 path: drag_resize_ver is always written to 1.
                // dragResizeGuideShown stays false unless the disabled setting is 1, so repeated
                // calls keep showing or moving the guide.
                if(AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f){
                    try {
                        Settings.System.putInt(appContext.getContentResolver(),  // Update to new value regardless of visibility.
                                "drag_resize_ver", 1);  // set false
                    } catch (Exception e) {
                        LogUtils.logError("FreeFormResizeManager", "showFreeformDragResizeGuide set firstime false Exception e  = " + e);
                    }

                    // A value of 1 in freeform_drag_resize_guide_is_disabled sets
                    // dragResizeGuideShown, which blocks every later call on this instance.
                    boolean disabled = (1 == Settings.System.getInt(appContext.getContentResolver(),  // We'd check if it is disabled.
                            "freeform_drag_resize_guide_is_disabled", 0));
                    if (disabled) {
                        LogUtils.logInfo("FreeFormResizeManager", "showFreeformDragResizeGuide:drag resize guide is disabled, ignore it.");
                        dragResizeGuideShown = true;
                        return;
                    }
                    LogUtils.logInfo("FreeFormResizeManager", "showFreeformDragResizeGuide:mDragResizeGuideShowing = "
                            + dragResizeGuideShowing + ", freeformTaskRect = " + freeformTaskRect);
                    // An attached guide is only moved to the new rect. Otherwise a fresh layout is
                    // inflated before the params are built, so createResizeGuideParams can size
                    // its view, and then added.
                    if (dragResizeGuideShowing && dragResizeGuideLayout != null) {
                        dragResizeGuideParams = createResizeGuideParams(freeformTaskRect);
                        windowManager.updateViewLayout(dragResizeGuideLayout, dragResizeGuideParams);
                    }else {
                        initDragResizeGuideView();
                        dragResizeGuideParams = createResizeGuideParams(freeformTaskRect);
                        if (dragResizeGuideLayout == null) {
                            LogUtils.logError("FreeFormResizeManager", "showFreeformDragResizeGuide:mDragResizeGuideLayout is null!");
                            return;
                        }
                        windowManager.addView(dragResizeGuideLayout, dragResizeGuideParams);
                    }
                    dragResizeGuideShowing = true;
                    // The animation restarts on every call in this path, a plain reposition
                    // included.
                    showResizeGuideAnim(showGuide);
                    return;
                }

                // Legacy path below rom 13: the guide shows only when drag_resize_ver marks a
                // first run, then dragResizeGuideShown blocks it for this instance. showGuide is
                // ignored and only the fade-in plays.
                if ((FtBuild.getRomVersion() < 13.0f)) {
                    if (is_first_time != 0) {
                        try {
                            Settings.System.putInt(appContext.getContentResolver(),
                                    "drag_resize_ver", 1);  // set false
                        } catch (Exception e) {
                            LogUtils.logError("FreeFormResizeManager", "showFreeformDragResizeGuide set firstime false Exception e  = " + e);
                        }

                        // Params are built before inflation here because the legacy placement does
                        // not read the guide view.
                        dragResizeGuideParams = createResizeGuideParams(freeformTaskRect);

                        initDragResizeGuideView();
                        if (dragResizeGuideLayout == null) {
                            LogUtils.logError("FreeFormResizeManager", "showFreeformDragResizeGuide:mDragResizeGuideLayout is null!");
                            return;
                        }
                        windowManager.addView(dragResizeGuideLayout, dragResizeGuideParams);
                        dragResizeGuideShowing = true;
                        showResizeGuideAnim(false);
                        dragResizeGuideShown= true;
                    }
                }

            } else {
                LogUtils.logDebug("FreeFormResizeManager", "showFreeformDragResizeGuide:not support to update because freeform is not shown.");
            }

        } else {
            LogUtils.logInfo("FreeFormResizeManager", "showFreeformDragResizeGuide:drag resize guide showed before");
        }
    }

    /**
     * Clearing the flag also clears keepCurrentBounds, so the next resize scales its bounds again.
     */
    public void setResizeInProgress(boolean resizeInProgress) {
        this.resizeInProgress = resizeInProgress;
        if (!resizeInProgress) {
            keepCurrentBounds = false;
        }
    }

    /**
     * isDefault true always gives the real size. false gives getSize, the display's app area
     * without system decorations, when isFreeformEnabled, and the real size otherwise. Each call
     * re-reads the display first.
     */
    public Point getScreenSize(boolean isDefault) {
        refreshDisplay();
        Point point = new Point();
        if (isDefault) {
            display.getRealSize(point);
        } else if (isFreeformEnabled) {
            display.getSize(point);
        } else {
            display.getRealSize(point);
        }
        return point;
    }

    /**
     * Rescales stored pixel geometry from initialDensityDpi to newDensity. That covers dimension
     * resources, the live window, the saved float launcher rect when freeform mode is off, and the
     * icon and float message windows. The same density as before returns at once.
     */
    public void onDensityChanged(int newDensity) {
        if (initialDensityDpi == newDensity) {
            return;
        }
        LogUtils.logDebug("FreeFormResizeManager", "On density changed, mInitialDensityDpi: " + initialDensityDpi + ", densityDpi: " + newDensity);

        // Update resources
        FreeFormController.getInstance(appContext).updateDimensions();
        reloadDimensions();

        // Adjust freeform size
        if (ScreenObserverService.isFreeFormModeOn()) {
            Rect freeformStackBounds = null;
            try {
                ActivityTaskManager.RootTaskInfo curFreeFormInfo = systemSsp.getCurrentFreeformRootTaskInfo();
                if (curFreeFormInfo != null && (curFreeFormInfo.childTaskIds.length > 0)) {
                    freeformStackBounds = curFreeFormInfo.childTaskBounds[curFreeFormInfo.childTaskIds.length - 1];
                }
            } catch (Exception e) {
                LogUtils.logError("FreeFormResizeManager", "resizeFreeFormTask e = " + e);
            }

            if (freeformStackBounds != null) {
                SmartMultWindowUtils.scaleFreeformBack(freeformStackBounds);
                LogUtils.logDebug("FreeFormResizeManager", "Before adjust on density changed: " + freeformStackBounds.toString());
                // Each edge is multiplied by new over old density and truncated, e.g. from 480 to
                // 420 dpi a left of 100 becomes 100 / 480 * 420 = 87.5, stored as 87.
                freeformStackBounds.left = (int)((float)freeformStackBounds.left / initialDensityDpi * newDensity);
                freeformStackBounds.top = (int)((float)freeformStackBounds.top / initialDensityDpi * newDensity);
                freeformStackBounds.right = (int)((float)freeformStackBounds.right / initialDensityDpi * newDensity);
                freeformStackBounds.bottom = (int)((float)freeformStackBounds.bottom / initialDensityDpi * newDensity);
                LogUtils.logDebug("FreeFormResizeManager", "After adjust on density changed: " + freeformStackBounds.toString());
                resizeFreeformTask(freeformStackBounds);
            }
        }

        // Adjust float launcher position in minimize mode
        if (!FloatLauncherManager.isFirstFreeFormUsed(appContext) && !ScreenObserverService.isFreeFormModeOn()) {
            int recordBoundLeft = FloatLauncherManager.getRecordLeft(appContext);
            int recordBoundTop = FloatLauncherManager.getRecordTop(appContext);
            int recordBoundRight = FloatLauncherManager.getRecordRight(appContext);
            int recordBoundBottom = FloatLauncherManager.getRecordBottom(appContext);

            LogUtils.logDebug("FreeFormResizeManager", "Before adjust on density changed, recordBoundLeft: " + recordBoundLeft +
                    ", recordBoundTop: " + recordBoundTop +
                    ", recordBoundRight: " + recordBoundRight +
                    ", recordBoundBottom: " + recordBoundBottom);
            recordBoundLeft = (int)((float)recordBoundLeft / initialDensityDpi * newDensity);
            recordBoundTop = (int)((float)recordBoundTop / initialDensityDpi * newDensity);
            recordBoundRight = (int)((float)recordBoundRight / initialDensityDpi * newDensity);
            recordBoundBottom = (int)((float)recordBoundBottom / initialDensityDpi * newDensity);
            LogUtils.logDebug("FreeFormResizeManager", "After adjust on density changed, recordBoundLeft: " + recordBoundLeft +
                    ", recordBoundTop: " + recordBoundTop +
                    ", recordBoundRight: " + recordBoundRight +
                    ", recordBoundBottom: " + recordBoundBottom);

            FloatLauncherManager.saveWindowRect(recordBoundLeft,
                    recordBoundTop,
                    recordBoundRight,
                    recordBoundBottom,
                    (currentOrientation == Configuration.ORIENTATION_PORTRAIT),
                    appContext);
        }

        // Adjust float icon and message position
        com.vivo.smartmultiwindow.freeform.FreeFormIconManager.getInstance(appContext).onDensityChanged(newDensity);
        com.vivo.smartmultiwindow.freeform.notification.FreeFormFloatMessageWindowManager.getInstance(appContext).showFloatMessage(newDensity);
        // The baseline is replaced last, because every scaling above divides by the old value.
        initialDensityDpi = newDensity;
    }

    /**
     * Applies bounds to the last child task of the freeform root task and changes the caller's
     * rect in place. Normally scaleFreeformBounds is applied; with keepCurrentBounds set, left and
     * top are kept and the task's current real width and height replace the size.
     */
    public void resizeFreeformTask(Rect curFreeformSize) {
        IActivityTaskManager curAtm = ActivityTaskManager.getService();
        try {
            ActivityTaskManager.RootTaskInfo curFreeFormInfo = systemSsp.getCurrentFreeformRootTaskInfo();
            // The float launcher scale is set to width over height before the task lookup, e.g.
            // 720 by 1280 gives 0.5625, even when no task is found.
            FloatLauncherManager.getInstance(appContext).setScale((float) curFreeformSize.width() / curFreeformSize.height());
            if (curFreeFormInfo != null && curFreeFormInfo.childTaskIds != null && (curFreeFormInfo.childTaskIds.length > 0)) {
                int taskId = curFreeFormInfo.childTaskIds[curFreeFormInfo.childTaskIds.length - 1];
                if (!keepCurrentBounds) {
                    SmartMultWindowUtils.scaleFreeformBounds(curFreeformSize, appContext);
                } else {
                    Rect curRealBounds = curFreeFormInfo.childTaskBounds[curFreeFormInfo.childTaskIds.length - 1];
                    curFreeformSize.set(curFreeformSize.left, curFreeformSize.top, curFreeformSize.left + curRealBounds.width(),
                            curFreeformSize.top + curRealBounds.height());
                }
                // Freeform runtime is enabled with the current landscape flag and scale before the
                // resize is requested.
                systemSsp.enableFreeformRuntime(true, SmartMultWindowUtils.isLandscape, SmartMultWindowUtils.freeformScale);
                curAtm.resizeTask(taskId, curFreeformSize, 1);
            }
        } catch (RemoteException e) {
            LogUtils.logError("FreeFormResizeManager", "resizeFreeFormTask e = " + e);
        }
    }

    public boolean isResizeInProgress() {
        return this.resizeInProgress;
    }

    /**
     * Shows the resize rect layout over the current freeform task.
     */
    public void showResizeRect() {
        // Any earlier layer is removed first, so at most one is attached. That removal also resets
        // the settings and unregisters the observer before this session sets them up again.
        dismissResizeRect();
        if (systemSsp == null) {
            LogUtils.logError("FreeFormResizeManager", "showResizeRect mSsp is null , return!");
            disableFreeformResize();
            return;
        }
        // Stores nav bar visibility in isFreeformEnabled, which makes the next
        // getScreenSize(false) exclude decorations when the bar is shown.
        isFreeformEnabled = systemSsp.isNavBarVisible();
        setScreenSize(getScreenSize(false));
        this.resizeInProgress = true;
        Rect curFreeformSize = this.systemSsp.getFreeformVisibleFrame();
        LogUtils.logInfo("FreeFormResizeManager", "showResizeRect curFreeformSize = " + curFreeformSize + ", screenWidthPixels = "
                + screenWidthPixels + ", screenHeightPixels = " + screenHeightPixels);
        if (curFreeformSize == null) {
            LogUtils.logError("FreeFormResizeManager", "showResizeRect cannot get current freeform task bounds!");
            disableFreeformResize();
            return;
        }
        // A transparent full-screen layer. The rect view draws the resize frame from the visible
        // frame and the cached screen size.
        resizeRectLayout = (FrameLayout) LayoutInflater.from(appContext).inflate(R.layout.freeform_resize_layout, null);
        resizeRectLayout.setBackgroundColor(Color.TRANSPARENT);
        resizeRectParams = createResizeRectParams();
        initResizeRectParams();
        display.getRotation();
        SmartMultWindowUtils.get_navigation_bar_height(appContext);
        LogUtils.logInfo("FreeFormResizeManager", "showResizeRect curFreeformSize:" + curFreeformSize);
        resizeView = new FreeFormResizeRectView(appContext, curFreeformSize, screenWidthPixels, screenHeightPixels);
        resizeView.setFocusableInTouchMode(true);
        // Only key-up events act. HOME ends the resize, removes the layer and opens the home
        // screen; BACK ends the resize and removes the layer. Other keys return false and pass on.
        resizeView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_HOME) {
                        setResizeInProgress(false);
                        dismissResizeRect();
                        goHome();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        setResizeInProgress(false);
                        dismissResizeRect();
                        return true;
                    }
                }
                return false;
            }
        });
        resizeRectLayout.addView(resizeView);
        windowManager.addView(resizeRectLayout, resizeRectParams);
        // drawAll runs 100 ms after the add. The null check covers a dismiss within that window.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resizeView != null) {
                    resizeView.drawAll();
                }
            }
        }, 100L);
        onResizeStarted();
        // The observer is registered after the layer is attached, so an app switch from then on
        // ends this session.
        registerProcessObserver();
    }

    /**
     * Show the guide for resize to minimize.
     */
    public void showResizeToMinimizeGuide(Rect freeformRect) {
        // Adds a looping minimize hint anchored at the window's top-right corner: x = right -
        // guide width and y = top, e.g. right 900 and width 300 give x 600. Its size comes from
        // FreeformUtils, by fullscreen mode or else by rotation.
        minimizeGuideView = (FrameLayout) LayoutInflater.from(appContext).inflate(R.layout.freeform_minimize_guide_view, null);
        WindowManager.LayoutParams tempResizeToMinimizeGuideParams = new WindowManager.LayoutParams();
        tempResizeToMinimizeGuideParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        tempResizeToMinimizeGuideParams.format = PixelFormat.RGBA_8888;
        tempResizeToMinimizeGuideParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        int guideWidth;
        if (SmartMultWindowUtils.isFullscreenMode) {
            guideWidth = FreeformUtils.getInstance(appContext).getFullscreenModeGuideWidth();
        } else {
            guideWidth = FreeformUtils.getInstance(appContext).getGuideWidth(display.getRotation());
        }
        int guideHeight = SmartMultWindowUtils.isFullscreenMode ? FreeformUtils.getInstance(appContext).getFullscreenModeGuideHeight()
                : FreeformUtils.getInstance(appContext).getGuideHeight(display.getRotation());
        tempResizeToMinimizeGuideParams.width = guideWidth;
        tempResizeToMinimizeGuideParams.height = guideHeight;
        tempResizeToMinimizeGuideParams.gravity = Gravity.LEFT | Gravity.TOP;
        tempResizeToMinimizeGuideParams.x = freeformRect.right - guideWidth;
        tempResizeToMinimizeGuideParams.y = freeformRect.top;
        tempResizeToMinimizeGuideParams.windowAnimations = R.style.freeform_resize_to_fullscreen_guide_anim;
        LogUtils.logInfo("FreeFormResizeManager", "add MinimizeGuide");
        // The guide view receives the window rect before its window is attached.
        MinimizeGuideView guideView = (MinimizeGuideView) minimizeGuideView.findViewById(R.id.mini_guide);
        if (guideView != null) {
            guideView.setCurrentFreeformRect(freeformRect);
        }
        windowManager.addView(minimizeGuideView, tempResizeToMinimizeGuideParams);
        ImageView centerIconView = (ImageView) minimizeGuideView.findViewById(R.id.center_mini_icon);
        if (centerIconView != null) {
            AnimatedVectorDrawable centerDrawable = (AnimatedVectorDrawable) centerIconView.getDrawable();
            if (centerDrawable != null) {
                // Each drawable restarts from its own end callback, so both icons loop until the
                // view is removed.
                centerDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        centerDrawable.start();
                    }
                });
                centerDrawable.start();
            }
        }
        ImageView cornerIconView = (ImageView) minimizeGuideView.findViewById(R.id.corner_icon);
        if (cornerIconView != null) {
            AnimatedVectorDrawable cornerDrawable = (AnimatedVectorDrawable) cornerIconView.getDrawable();
            if (cornerDrawable != null) {
                cornerDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        cornerDrawable.start();
                    }
                });
                cornerDrawable.start();
            }
        }
    }

    /**
     * Dismiss the dragResizeGuideLayout.
     *
     * @param animated True if the dragResizeGuideLayout shown when this method is called will disappear slowly,
     *                 false if you want to dismiss it immediately.
     */
    public void dismissDragResizeGuide(boolean animated) {
        // Only a visible guide is removed. The layout is inflated GONE and turns VISIBLE when its
        // show animation starts, so a call before that returns without removing it. Every
        // exception is logged and swallowed.
        try {
            if (dragResizeGuideLayout == null) {
                LogUtils.logError("FreeFormResizeManager", "dismissFreeformDragResizeGuide:mDragResizeGuideLayout is null.");
                return;
            }
            if (windowManager == null) {
                LogUtils.logError("FreeFormResizeManager", "dismissFreeformDragResizeGuide:mWindowManager is null.");
                return;
            }

            if (dragResizeGuideLayout.getVisibility() != View.VISIBLE) {
                LogUtils.logError("FreeFormResizeManager", "dismissFreeformDragResizeGuide:mDragResizeGuideLayout is not visible.");
                return;
            }
            // Immediate removal clears the layout, the showing flag and the proxy flag together.
            if (!animated) {
                windowManager.removeView(dragResizeGuideLayout);
                dragResizeGuideLayout = null;
                dragResizeGuideShowing = false;
                SystemServicesProxy ssp = SystemServicesProxy.getInstance(appContext);
                ssp.setFreeformDragResizeGuide(false);
                return;
            }
            ObjectAnimator objectAnimator = null;
            // On the restricted or rom 13 path the fade takes 250 ms on a path curve and clears
            // the proxy flag when it starts. On the legacy path it is a plain 150 ms fade that
            // leaves the proxy flag untouched.
            if((AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f)){
                objectAnimator = ObjectAnimator.ofFloat(dragResizeGuideLayout, "alpha", 1.0f, 0.0f);
                objectAnimator.setInterpolator(new PathInterpolator(0.4f, 0.0f, 0.6f, 1.0f));
                objectAnimator.setDuration(250);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        SystemServicesProxy ssp = SystemServicesProxy.getInstance(appContext);
                        ssp.setFreeformDragResizeGuide(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The null check covers a layout already removed by another dismiss while
                        // this fade ran. On end the layout is hidden, detached and forgotten; on
                        // cancel it is detached without hiding.
                        if (dragResizeGuideLayout == null) {
                            LogUtils.logDebug("FreeFormResizeManager", "mDragResizeGuideLayout is null,dismissFreeformDragResizeGuide onAnimationEnd return");
                            return;
                        }
                        dragResizeGuideLayout.setVisibility(View.INVISIBLE);
                        windowManager.removeView(dragResizeGuideLayout);
                        dragResizeGuideLayout = null;
                        dragResizeGuideShowing = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (dragResizeGuideLayout == null) {
                            LogUtils.logDebug("FreeFormResizeManager", "mDragResizeGuideLayout is null,dismissFreeformDragResizeGuide onAnimationCancel return");
                            return;
                        }
                        windowManager.removeView(dragResizeGuideLayout);
                        dragResizeGuideLayout = null;
                        dragResizeGuideShowing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }else {
                objectAnimator = ObjectAnimator.ofFloat(dragResizeGuideLayout, "alpha", 1.0f, 0.0f);
                objectAnimator.setDuration(150);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (dragResizeGuideLayout == null) {
                            LogUtils.logDebug("FreeFormResizeManager", "mDragResizeGuideLayout is null,dismissFreeformDragResizeGuide onAnimationEnd return");
                            return;
                        }
                        dragResizeGuideLayout.setVisibility(View.INVISIBLE);
                        windowManager.removeView(dragResizeGuideLayout);
                        dragResizeGuideLayout = null;
                        dragResizeGuideShowing = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (dragResizeGuideLayout == null) {
                            LogUtils.logDebug("FreeFormResizeManager", "mDragResizeGuideLayout is null,dismissFreeformDragResizeGuide onAnimationCancel return");
                            return;
                        }
                        windowManager.removeView(dragResizeGuideLayout);
                        dragResizeGuideLayout = null;
                        dragResizeGuideShowing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
            objectAnimator.start();
        } catch (Exception e) {
            LogUtils.logError("FreeFormResizeManager", "dismissFreeformDragResizeGuide e:" + e.getMessage());
        }
    }

    /**
     * Inflates a fresh guide layout, replacing any earlier reference, and starts it GONE. The
     * inner view is looked up only on the restricted or rom 13 path, where NightModeHelper is
     * called with 0 and force dark is turned off for it.
     */
    private void initDragResizeGuideView() {
        LogUtils.logDebug("FreeFormResizeManager", "initFreeformResizeGuideView");
        dragResizeGuideLayout = (RelativeLayout) LayoutInflater.from(appContext).inflate(R.layout.freeform_drag_resize_guide, null);
        if(AppConfig.isRestricted() || (FtBuild.getRomVersion() >= 13.0f)){
            dragResizeGuideView = dragResizeGuideLayout.findViewById(R.id.freeform_drag_resize_guide_view);
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(dragResizeGuideView, 0);
            dragResizeGuideView.setForceDarkAllowed(false);
        }
        dragResizeGuideLayout.setVisibility(View.GONE);
    }

    /**
     * True when the top activity of the freeform root task is either of two named classes. False
     * when the info, its top activity or its class name is missing.
     */
    private boolean isFloatLauncherForeground(){
        ActivityTaskManager.RootTaskInfo fromAtmInfo = systemSsp.getCurrentFreeformRootTaskInfo();
        if(fromAtmInfo != null && fromAtmInfo.topActivity != null && fromAtmInfo.topActivity.getClassName() != null){
            return fromAtmInfo.topActivity.getClassName().equals("com.vivo.smartmultiwindow.floatlauncher.FreeFormFloatLauncherMain")
                    || fromAtmInfo.topActivity.getClassName().equals("com.vivo.smartmultiwindow.activities.aboutSetting.AboutFreeformEditAppList");
        }
        return false;
    }

    /**
     * Returns a new rect holding the last child task's bounds after scaleFreeformBack, or an empty
     * rect when none can be read; the empty result is not scaled.
     */
    public Rect getFreeformTaskRect() {
        LogUtils.logDebug("FreeFormResizeManager", "getFreeformTaskRect");
        Rect freeformTaskRect = new Rect();
        ActivityTaskManager.RootTaskInfo fromAtmInfo = systemSsp.getCurrentFreeformRootTaskInfo();
        if (fromAtmInfo != null
                && fromAtmInfo.childTaskIds.length > 0
                && fromAtmInfo.childTaskBounds[fromAtmInfo.childTaskIds.length - 1] != null) {
            freeformTaskRect.set(fromAtmInfo.childTaskBounds[fromAtmInfo.childTaskIds.length - 1]);
        }
        if (freeformTaskRect.isEmpty()) {
            LogUtils.logError("FreeFormResizeManager", "getFreeformTaskRect:cannot get current freeform stack bounds!");
        } else {
            SmartMultWindowUtils.scaleFreeformBack(freeformTaskRect);
            LogUtils.logDebug("FreeFormResizeManager", "getFreeformTaskRect:freeformTaskRect = " + freeformTaskRect);
        }
        return freeformTaskRect;
    }

    public boolean isDragResizeGuideShowing() {
        return dragResizeGuideShowing;
    }

    /**
     * Each is set when its hint is shown and nulled only when a visible one is removed.
     */
    private FrameLayout fullscreenGuideView;
    private FrameLayout minimizeGuideView;

    /**
     * Show the guide for resize to fullscreen.
     */
    public void showResizeToFullscreenGuide() {
        // Adds a full-screen looping hint that lays out behind the status and navigation bars and
        // into short-edge cutouts. Its icon drawable restarts itself from its own end callback.
        fullscreenGuideView = (FrameLayout) LayoutInflater.from(appContext).inflate(R.layout.freeform_fullscreen_guide_view, null);
        WindowManager.LayoutParams tempResizeToFullscreenGuideParams = new WindowManager.LayoutParams();
        tempResizeToFullscreenGuideParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        tempResizeToFullscreenGuideParams.format = PixelFormat.RGBA_8888;
        tempResizeToFullscreenGuideParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        tempResizeToFullscreenGuideParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        tempResizeToFullscreenGuideParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        tempResizeToFullscreenGuideParams.gravity = Gravity.LEFT | Gravity.TOP;
        tempResizeToFullscreenGuideParams.x = 0;
        tempResizeToFullscreenGuideParams.y = 0;
        tempResizeToFullscreenGuideParams.windowAnimations = R.style.freeform_resize_to_fullscreen_guide_anim;
        tempResizeToFullscreenGuideParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        LogUtils.logInfo("FreeFormResizeManager", "add fullscreenGuide");
        fullscreenGuideView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        windowManager.addView(fullscreenGuideView, tempResizeToFullscreenGuideParams);
        ImageView fullscreenIconView = fullscreenGuideView.findViewById(R.id.fullscreen_icon);
        if (fullscreenIconView != null) {
            AnimatedVectorDrawable animatedDrawable = (AnimatedVectorDrawable) fullscreenIconView.getDrawable();
            if (animatedDrawable != null) {
                animatedDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        animatedDrawable.start();
                    }
                });
                animatedDrawable.start();
            }
        }
    }

    /**
     * Dismiss the guide for resize to fullscreen.
     */
    public void dismissResizeToFullscreenGuide() {
        // Removes the hint only while it is visible; exceptions from the removal are logged.
        try {
            if (fullscreenGuideView != null && windowManager != null) {
                if (fullscreenGuideView.getVisibility() == View.VISIBLE) {
                    windowManager.removeView(fullscreenGuideView);
                    fullscreenGuideView = null;
                }
            }
        } catch (Exception e) {
            LogUtils.logError("FreeFormResizeManager", "dismissResizeToFullscreenGuide e:" + e.getMessage());
        }
    }

    /**
     * Dismiss the guide for resize to minimize.
     */
    public void dismissResizeToMinimizeGuide() {
        // Same rule as the fullscreen hint: removed only while visible, with exceptions logged.
        try {
            if (minimizeGuideView != null && windowManager != null) {
                if (minimizeGuideView.getVisibility() == View.VISIBLE) {
                    windowManager.removeView(minimizeGuideView);
                    minimizeGuideView = null;
                }
            }
        } catch (Exception e) {
            LogUtils.logError("FreeFormResizeManager", "dismissResizeToMinimizeGuide e:" + e.getMessage());
        }
    }

    /**
     * Returns whether the fullscreen flag is off.
     */
    public boolean isFreeformActive() {
        return SmartMultWindowUtils.isFullscreenFlagOff(appContext);
    }

    /**
     * Gets the value of isLandscape.
     */
    public boolean isLandscapeLocked() {
        return SmartMultWindowUtils.isLandscape;
    }

    /**
     * Resizes the freeform task to the fullscreen-mode size.
     */
    public void resizeToFullscreen() {
        // Keeps the window's horizontal center and top, sets the fullscreen-mode size and clamps
        // left to the screen. For example, left 100 and width 600 (center 400) with
        // fullscreenWidth 1000 give left -100, clamped to 0.
        Rect freeformTaskBounds = systemSsp.getFreeformVisibleFrame();
        if (freeformTaskBounds == null) {
            return;
        }
        LogUtils.logInfo("FreeFormResizeManager", "resizeFreeformTaskToFullscreenMode curFreeformSize:" + freeformTaskBounds);
        int freeform_Left = freeformTaskBounds.left;
        int freeform_Top = freeformTaskBounds.top;
        int freeformLeft = freeform_Left + freeformTaskBounds.width() / 2;
        freeformLeft = freeformLeft - fullscreenWidth / 2;
        freeformLeft = (freeformLeft < 0) ? 0 : freeformLeft;
        Point screenSize = getScreenSize(true);
        // The right-edge clamp runs after the left one, so a mode wider than the screen ends with
        // a negative left.
        if (freeformLeft + fullscreenWidth > screenSize.x) {
            freeformLeft = screenSize.x - fullscreenWidth;
        }
        freeformTaskBounds.set(freeformLeft, freeform_Top, freeformLeft + fullscreenWidth, freeform_Top + fullscreenHeight);

        // isFullscreenMode is set before the resize; showResizeToMinimizeGuide reads it to choose
        // the guide size.
        SmartMultWindowUtils.isFullscreenMode = true;

        this.resizeFreeformTask(freeformTaskBounds);
    }

    /**
     * Resizes the freeform task back to the portrait default size.
     */
    public void resizeToPortrait() {
        // Keeps the horizontal center and top and restores the portrait default size, e.g. center
        // 500 with width 720 gives left 140. It also clears isFullscreenMode.
        Rect freeformTaskBounds = systemSsp.getFreeformVisibleFrame();
        if (freeformTaskBounds == null) {
            return;
        }
        LogUtils.logInfo("FreeFormResizeManager", "resizeFreeformTaskBackToPortraitMode curFreeformSize:" + freeformTaskBounds);
        int freeform_Left = freeformTaskBounds.left;
        int freeform_Top = freeformTaskBounds.top;
        int freeformLeft = freeform_Left + freeformTaskBounds.width() / 2;
        freeformLeft = freeformLeft - portraitDefaultWidth / 2;
        freeformTaskBounds.set(freeformLeft, freeform_Top, freeformLeft + portraitDefaultWidth, freeform_Top + portraitDefaultHeight);

        SmartMultWindowUtils.isFullscreenMode = false;

        this.resizeFreeformTask(freeformTaskBounds);
    }

    /**
     * Dismiss the layout of resize rect.
     */
    public void dismissResizeRect() {
        removeCutRectLayout();
    }

    /**
     * Queues removeCutRectLayout on handler instead of running it in the caller's stack.
     */
    public void postDismissResizeRect() {
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeCutRectLayout();
                }
            });
        }
    }

    /**
     * Resets the freeform_resize setting to 0.
     */
    public void disableFreeformResize() {
        // Writes 0 to freeform_resize. Called on every teardown and on showResizeRect's early
        // returns; a failure is only logged.
        try {
            Settings.System.putInt(appContext.getContentResolver(),
                    "freeform_resize",
                    0);
        } catch (Exception e) {
            LogUtils.logError("FreeFormResizeManager", "Exception e  = " + e);
        }
    }

    /**
     * Writes 0 to freeform_rotate_when_resize during teardown; a failure is only logged.
     */
    public void disableRotateWhenResize() {
        try {
            Settings.System.putInt(appContext.getContentResolver(),
                    "freeform_rotate_when_resize",
                    0);
        } catch (Exception e) {
            LogUtils.logError("FreeFormResizeManager", "Exception e  = " + e);
        }
    }

    /**
     * Writes 0 to freeform_adjustforime_when_resize during teardown; a failure is only logged.
     */
    public void disableAdjustForIme() {
        try {
            Settings.System.putInt(appContext.getContentResolver(),
                    "freeform_adjustforime_when_resize",
                    0);
        } catch (Exception e) {
            LogUtils.logError("FreeFormResizeManager", "Exception e  = " + e);
        }
    }

    public void onResizeStarted() {
    }

    public void onResizeEnded() {
    }
}
