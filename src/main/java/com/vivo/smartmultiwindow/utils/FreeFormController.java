/*
 * A singleton that turns launch requests into startActivityAsUser or PendingIntent.send calls
 * carrying ActivityOptions for freeform or a split pane, after choosing bounds and the target
 * user. Freeform launches share one path. mustCloseOtherFreeform may park the request, bounds come
 * from the caller or getLaunchBounds, makeFreeformOptions scales a copy, and onFreeformLaunched
 * records the package and starts the gesture monitor. The replay methods read the parked values
 * back, using pendingMirrorType. Split launches go through dockPrimary and startInSplit. The state
 * shared across calls is the static screen sides, mFreeFormBounds, flipped, the lazily made
 * gesture monitor and the SmartMultWindowUtils fields.
 */
package com.vivo.smartmultiwindow.utils;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.IRemoteAnimationRunner;
import android.view.RemoteAnimationAdapter;
import android.view.WindowManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.activity.DockedTopTaskEvent;
import com.vivo.smartmultiwindow.BlurCallback;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.floatlauncher.FloatLauncherManager;

/**
 * Launches apps into freeform (windowing mode 5) and split screen (modes 3 and 4) for the bound
 * services, the gestures and the float messages, and keeps the freeform bounds they share: the
 * bounds recorded at the last exit (FloatLauncherManager), the default and the centred bounds
 * (FreeformUtils sizes). Launches go through ActivityOptions with the double-app user for mirror
 * type 1; a launch that needs another app's small window closed first is parked in the
 * SmartMultWindowUtils pending fields and replayed by ScreenObserverService when freeform ends.
 */
public class FreeFormController {
    private static final String TAG = "com.vivo.smartmultiwindow_InputHook";
    private static final int WINDOWING_MODE_SPLIT_PRIMARY = 3;
    private static final int WINDOWING_MODE_SPLIT_SECONDARY = 4;
    private static final int WINDOWING_MODE_FREEFORM = 5;
    /** Display id of the secondary (flip) display. */
    private static final int SECONDARY_DISPLAY_ID = 4096;

    /**
     * Made on the first getInstance call, so the Context passed to later calls is ignored.
     */
    private static FreeFormController sInstance;

    /** Short and long side of the real display, refreshed by updateDimensions. */
    public static int minScreenSize;
    /**
     * These are static, so every caller shares the values written by the latest updateDimensions.
     * Callers of isInvalidRecordBounds pass them in.
     */
    public static int maxScreenSize;

    /**
     * Bounds given to the last launch with explicit bounds. The system reads them once through
     * ManagerStateService.getFreeFormRecordBounds, which then clears them.
     */
    public final Rect mFreeFormBounds = new Rect();
    /**
     * Holds the application context where there is one, so the singleton keeps no activity alive.
     */
    public final Context mContext;
    /** Main-looper handler; the remote animation runners post their animators here. */
    public final Handler mHandler;
    /** Icon width over window width, written by the runners when their animation starts. */
    public float minimizeScale = 1.0f;
    /** Shows and dismisses SystemUI's blur behind the swipe-to-freeform gesture. */
    public final BlurViewService blurViewService = new BlurViewService();

    private final SystemServicesProxy ssp;
    private final WindowManager windowManager;
    /**
     * Created lazily on the main thread by startGestureMonitor and kept after stop, so a later
     * launch restarts the same object.
     */
    private GestureMonitor gestureMonitor;
    /**
     * Set by setFlipped and cleared on a user switch; while it is true, getCurrentDisplayId
     * reports the secondary display.
     */
    private boolean flipped;

    /**
     * Forwards the swipe gesture's blur requests to the callback SystemUI hands in through
     * VivoSmartMultiWindowUtilService.setBlurViewCallBack; without one they do nothing.
     */
    public class BlurViewService {
        public void showBlurView() throws RemoteException {
            // The callback is fetched on every call, so one registered after this object was built
            // is still used.
            BlurCallback callback = SplitScreenManager.getInstance(mContext).blurViewCallback;
            if (callback != null) {
                callback.onBlurStarted();
            }
        }

        public void dismissBlurView() throws RemoteException {
            BlurCallback callback = SplitScreenManager.getInstance(mContext).blurViewCallback;
            if (callback != null) {
                callback.onBlurStopped();
            }
        }
    }

    private FreeFormController(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Bound to the main looper whatever thread builds the singleton, so posted work always
        // runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        ssp = SystemServicesProxy.getInstance(mContext);
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Runs here so that the static sides are filled before the first bounds check.
        updateDimensions();
    }

    public static synchronized FreeFormController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FreeFormController(context);
        }
        return sInstance;
    }

    /**
     * Recomputes the screen sides after a rotation or density change.
     */
    public void updateDimensions() {
        Point size = getScreenSize();
        // Example: a real size of 1080x2400, in either orientation, gives max 2400 and min 1080.
        maxScreenSize = Math.max(size.x, size.y);
        minScreenSize = Math.min(size.x, size.y);
        LogUtils.logInfo(TAG, "updateDimensions minScreenSize = " + minScreenSize + ", maxScreenSize = " + maxScreenSize);
    }

    private Point getScreenSize() {
        Point size = new Point();
        // getRealSize measures the whole display, including the areas taken by system bars.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    // ---------------------------------------------------------------- bounds

    /**
     * The bounds saved at the last freeform exit. A portrait window recorded in the other
     * orientation keeps its size and moves to where the default window sits now.
     */
    public Rect getFreeFormRecordBounds() {
        Rect bounds = new Rect(FloatLauncherManager.getRecordLeft(mContext), FloatLauncherManager.getRecordTop(mContext),
                FloatLauncherManager.getRecordRight(mContext), FloatLauncherManager.getRecordBottom(mContext));
        // Only portrait-shaped records, narrower than tall, are moved, and only when the
        // orientation at exit differs from the current one. Landscape-shaped records keep their
        // position.
        if (bounds.width() < bounds.height() && FloatLauncherManager.isExitPortrait(mContext) != ssp.isPortrait()) {
            Rect defaultBounds = getFreeFormDefaultBounds();
            // Centres the kept size on the default window's centre. Example: a 500x900 record with
            // the default centre at (1800, 540) moves to left 1550, top 90. adjustBounds then
            // pushes it below the top margin if needed.
            bounds.offsetTo(defaultBounds.centerX() - bounds.width() / 2, defaultBounds.centerY() - bounds.height() / 2);
            bounds.set(adjustBounds(bounds.left, bounds.top, bounds.right, bounds.bottom));
        }
        return bounds;
    }

    /**
     * The default small window: in portrait centred horizontally with a bottom margin equal to the
     * side margin, in landscape centred in the right half of the screen.
     */
    public Rect getFreeFormDefaultBounds() {
        // Bounds are in real display pixels and follow the current orientation, so the result
        // changes after a rotation.
        Point size = getScreenSize();
        boolean portrait = ssp.isPortrait();
        int width = getDefaultWidth(portrait);
        int height = getDefaultHeight(portrait);
        Rect bounds = new Rect();
        if (portrait) {
            int left = (size.x - width) / 2;
            // The bottom gap equals the side gap. Example: on a 1080x2400 screen a 600x1000 window
            // gets left 240 and bottom 2160, giving (240, 1160, 840, 2160).
            int bottom = size.y - left;
            bounds.set(left, bottom - height, left + width, bottom);
        } else {
            int centerX = size.x / 2;
            // Centres the window in the right half. Example: on a 2400x1080 screen a 600x800
            // window gets centerX 1200, left 1500 and top 140, giving (1500, 140, 2100, 940).
            int left = centerX + (centerX - width) / 2;
            int top = (size.y - height) / 2;
            bounds.set(left, top, left + width, top + height);
        }
        // Clamped, so a default size larger than the usable area still fits.
        return adjustBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * The default-sized window in the middle of the screen, used for a notification's app.
     */
    public Rect getFreeFormCenterBounds() {
        Point size = getScreenSize();
        boolean portrait = ssp.isPortrait();
        int width = getDefaultWidth(portrait);
        int height = getDefaultHeight(portrait);
        int left = (size.x - width) / 2;
        int top = (size.y - height) / 2;
        // Example: on a 1080x2400 screen a 600x1000 window gives (240, 700, 840, 1700) before
        // clamping.
        return adjustBounds(left, top, left + width, top + height);
    }

    /**
     * The size a swipe launches with when it does not shrink the app below it.
     */
    public Rect getDefaultFreeformBounds() {
        return getFreeFormDefaultBounds();
    }

    private int getDefaultWidth(boolean portrait) {
        // Portrait sizes come from FreeformUtils and landscape sizes from dimension resources;
        // getDefaultHeight below splits the same way.
        return portrait ? FreeformUtils.getInstance(mContext).getPortraitDefaultWidth()
                : mContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_default_width);
    }

    private int getDefaultHeight(boolean portrait) {
        return portrait ? FreeformUtils.getInstance(mContext).getPortraitDefaultHeight()
                : mContext.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_default_height);
    }

    /**
     * Too large for the orientation: in portrait wider than the short side or taller than 75% of
     * the long side, in landscape either side over the short side. An empty rect is invalid too.
     */
    public boolean isInvalidRecordBounds(Rect bounds, boolean isPortrait, int minSize, int maxSize) {
        // Null or empty bounds, with zero or negative width or height, count as invalid. This also
        // keeps the callers' ratio test from ever dividing by a zero height.
        if (bounds == null || bounds.isEmpty()) {
            return true;
        }
        if (isPortrait) {
            // Example: in portrait with minSize 1080 and maxSize 2400, a 600x1900 rect fails
            // because 1900 exceeds 1800. A 1100x1000 rect fails on its width.
            return bounds.width() > minSize || bounds.height() > maxSize * 0.75f;
        }
        // In landscape both sides are held to the short side, so with minSize 1080 an 800x1100
        // rect fails.
        return bounds.width() > minSize || bounds.height() > minSize;
    }

    /**
     * Both sides under the minimum window size of the orientation (FreeformUtils orientation 0
     * is portrait, 1 landscape).
     */
    public boolean isSmallWindow(Rect bounds, boolean isPortrait) {
        int orientation = isPortrait ? 0 : 1;
        // Both sides must be under their minimum, so a window that is narrow but tall enough is
        // not small.
        return bounds.width() < FreeformUtils.getInstance(mContext).getMinWidth(orientation)
                && bounds.height() < FreeformUtils.getInstance(mContext).getMinHeight(orientation);
    }

    /**
     * Moves the bounds inside the screen, keeping their size where the screen allows and keeping
     * the top and bottom margin free.
     */
    public Rect adjustBounds(int left, int top, int right, int bottom) {
        Point size = getScreenSize();
        // The margin is taken off the top and the bottom only, so a window may touch the left and
        // right edges.
        int margin = mContext.getResources().getDimensionPixelSize(R.dimen.freeform_window_maxScreenSize_bounds_adjust);
        Rect area = new Rect(0, margin, size.x, size.y - margin);
        // A size larger than the usable area shrinks to fit it; otherwise the size is kept and
        // only the position moves.
        int width = Math.min(right - left, area.width());
        int height = Math.min(bottom - top, area.height());
        // Example: on a 1080x2400 screen with margin 100, input (900, 50, 1500, 1050) keeps width
        // 600 and height 1000. Left becomes min(900, 480) = 480 and top becomes max(100, 50) =
        // 100, giving (480, 100, 1080, 1100).
        int newLeft = Math.max(area.left, Math.min(left, area.right - width));
        int newTop = Math.max(area.top, Math.min(top, area.bottom - height));
        return new Rect(newLeft, newTop, newLeft + width, newTop + height);
    }

    /**
     * The bounds a launch without its own bounds uses: the recorded ones unless they are unusable
     * or too wide, then the default ones (the same test ManagerStateService applies).
     */
    private Rect getLaunchBounds() {
        // When FloatLauncherManager.isFirstFreeFormUsed reports true, the flag is marked through
        // markFirstFreeFormUsed and the default bounds are returned without reading the record.
        if (FloatLauncherManager.isFirstFreeFormUsed(mContext)) {
            FloatLauncherManager.markFirstFreeFormUsed(mContext);
            return getFreeFormDefaultBounds();
        }
        Rect bounds = getFreeFormRecordBounds();
        boolean portrait = ssp.isPortrait();
        // The record falls back to the default when it is invalid, when both sides are below the
        // minimum, or when width over height is 0.75 or more. Example: a 600x800 record, exactly
        // 0.75, is replaced.
        if (isInvalidRecordBounds(bounds, portrait, minScreenSize, maxScreenSize)
                || isSmallWindow(bounds, portrait) || (float) bounds.width() / (float) bounds.height() >= 0.75f) {
            bounds = getFreeFormDefaultBounds();
        }
        return bounds;
    }

    // ---------------------------------------------------------------- state

    /**
     * Called after a finger-up: the freeform gesture monitor runs only while a small window is
     * showing.
     */
    public void checkFreeFormStackVisible() {
        // A missing root task and an invisible one both count as no small window. The monitor is
        // stopped but not dropped.
        ActivityTaskManager.RootTaskInfo info = ssp.getCurrentFreeformRootTaskInfo();
        if ((info == null || !info.visible) && gestureMonitor != null) {
            LogUtils.logInfo(TAG, "checkFreeFormStackVisible: no freeform window, stop gesture monitor");
            gestureMonitor.stop();
        }
    }

    private void startGestureMonitor() {
        // The monitor is created and started on the main thread, whatever thread launched the app.
        mHandler.post(() -> {
            if (gestureMonitor == null) {
                gestureMonitor = new GestureMonitor(mContext, this);
            }
            gestureMonitor.start();
        });
    }

    /**
     * After a user switch the monitor and the per-launch state belong to the old user.
     */
    public void updateCurrentUser(Context context) {
        LogUtils.logInfo(TAG, "updateCurrentUser " + SmartMultWindowUtils.getCurrentUserId());
        if (gestureMonitor != null) {
            // Stopping is posted to the main thread, where the monitor was created.
            mHandler.post(gestureMonitor::stop);
        }
        // Clears bounds the system has not yet read, and the flags of parked launches, so nothing
        // queued for the old user is replayed for the new one.
        mFreeFormBounds.setEmpty();
        flipped = false;
        SmartMultWindowUtils.pendingFreeformRestore = false;
        SmartMultWindowUtils.pendingSplitRestore = false;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * 4096 while the flip (secondary) display is in use, else the display of the focused task.
     */
    public int getCurrentDisplayId() {
        if (flipped) {
            return SECONDARY_DISPLAY_ID;
        }
        ActivityTaskManager.RootTaskInfo info = ssp.getFocusedRootTaskInfoSafe();
        // Returns display 0 when no focused root task is found.
        return info != null ? info.displayId : 0;
    }

    public boolean isFreeformTask(ActivityManager.RunningTaskInfo task) {
        // A null task counts as not freeform.
        return task != null && task.configuration.windowConfiguration.getWindowingMode() == WINDOWING_MODE_FREEFORM;
    }

    public void exitFreeFormMode(String fromPackage) {
        LogUtils.logInfo(TAG, "exitFreeFormMode from " + fromPackage);
        ssp.clearFreeformState();
    }

    // ---------------------------------------------------------------- launch helpers

    private int getUserId(int mirrorType) {
        // Mirror type 1 maps to the double-app user only when that user exists. Otherwise, as for
        // any other mirror type, the current user is used.
        if (mirrorType == 1 && SmartMultWindowUtils.isDoubleAppUserExist(mContext)) {
            return SmartMultWindowUtils.getDoubleAppUserId(mContext);
        }
        return ssp.getCurrentUser();
    }

    private Intent getLaunchIntent(String pkgName, ComponentName component) {
        Intent intent;
        // A given component wins: an explicit launcher intent is built for it and the package name
        // is not looked up.
        if (component != null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(component);
        } else {
            intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
            // Null when the package has no launcher activity; launchFreeform logs a null intent
            // and returns false.
            if (intent == null) {
                return null;
            }
        }
        // setFlags replaces any flags the package manager's intent had. NEW_TASK is needed because
        // the start comes from an application context, and TASK_ON_HOME puts home behind the new
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        return intent;
    }

    /**
     * True when another app's small window is showing: it is closed, and the caller parks its
     * launch in the pending fields for ScreenObserverService to replay once freeform has ended.
     */
    private boolean mustCloseOtherFreeform(String pkgName, int mirrorType) {
        // With no freeform root task there is nothing to close, and the launch goes ahead.
        if (ssp.getCurrentFreeformRootTaskInfo() == null) {
            return false;
        }
        // Re-launching the app already in the small window, with the same mirror type and outside
        // the direct freeform state, also goes ahead. The same package under another mirror type
        // counts as another app.
        if (!SmartMultWindowUtils.inDirectFreeformState && pkgName != null
                && pkgName.equals(SmartMultWindowUtils.freeformPackage)
                && mirrorType == SmartMultWindowUtils.freeformMirrorType) {
            return false;
        }
        LogUtils.logInfo(TAG, "exit previous freeform " + SmartMultWindowUtils.freeformPackage + " before " + pkgName);
        // Every pending field is rewritten, with the component, bounds, intent and extras nulled,
        // so nothing from an earlier parked launch leaks into this one. The caller then fills in
        // the field its own launch needs.
        SmartMultWindowUtils.exitPrevFloat = true;
        SmartMultWindowUtils.pendingFreeformRestore = true;
        SmartMultWindowUtils.pendingPackage = pkgName;
        SmartMultWindowUtils.pendingMirrorType = mirrorType;
        SmartMultWindowUtils.pendingWindowMode = WINDOWING_MODE_FREEFORM;
        SmartMultWindowUtils.pendingUserId = getUserId(mirrorType);
        SmartMultWindowUtils.pendingComponent = null;
        SmartMultWindowUtils.pendingBounds = null;
        SmartMultWindowUtils.pendingIntent = null;
        SmartMultWindowUtils.pendingExtraOne = null;
        SmartMultWindowUtils.pendingExtraTwo = null;
        SmartMultWindowUtils.pendingExtraThree = null;
        // Clearing comes last, after the request is parked, so the replay has its data once
        // freeform ends.
        ssp.clearFreeformState();
        return true;
    }

    private ActivityOptions makeFreeformOptions(Rect bounds, IRemoteAnimationRunner runner, long duration) {
        // With a runner, the launch animates through a RemoteAnimationAdapter for the given
        // duration with no status bar delay; without one, plain options are used.
        ActivityOptions options = runner != null
                ? ActivityOptions.makeRemoteAnimation(new RemoteAnimationAdapter(runner, duration, 0))
                : ActivityOptions.makeBasic();
        options.setLaunchWindowingMode(WINDOWING_MODE_FREEFORM);
        // A copy is scaled, so the caller's rect, which may be mFreeFormBounds or a parked rect,
        // is left unchanged.
        Rect launchBounds = new Rect(bounds);
        SmartMultWindowUtils.scaleFreeformBounds(launchBounds, mContext);
        options.setLaunchBounds(launchBounds);
        return options;
    }

    /**
     * Records the app now in the small window and tells the system freeform is running.
     */
    private void onFreeformLaunched(String pkgName, int mirrorType) {
        // mustCloseOtherFreeform compares the next request against these two values.
        SmartMultWindowUtils.freeformPackage = pkgName;
        SmartMultWindowUtils.freeformMirrorType = mirrorType;
        // Passes the current direct-freeform flag and scale held in SmartMultWindowUtils.
        ssp.enableFreeformRuntime(true, SmartMultWindowUtils.inDirectFreeformState, SmartMultWindowUtils.freeformScale);
        ssp.scheduleFreeformCheck();
        startGestureMonitor();
    }

    /**
     * Starts the intent in a small window at the given bounds as the given user.
     */
    private boolean launchFreeform(Intent intent, String pkgName, int mirrorType, int userId, Rect bounds,
                                   IRemoteAnimationRunner runner, long duration) {
        // Guards against a launch intent that getLaunchIntent could not build.
        if (intent == null) {
            LogUtils.logError(TAG, "launchFreeform: no launch intent for " + pkgName);
            return false;
        }
        try {
            ActivityOptions options = makeFreeformOptions(bounds, runner, duration);
            LogUtils.logInfo(TAG, "launchFreeform " + intent.getComponent() + " user " + userId + " bounds " + bounds);
            mContext.startActivityAsUser(intent, options.toBundle(), new UserHandle(userId));
            // Runs only when startActivityAsUser returned, so a failed start leaves
            // freeformPackage and the gesture monitor untouched.
            onFreeformLaunched(pkgName, mirrorType);
            return true;
        } catch (Exception e) {
            LogUtils.logError(TAG, "can not start activity in freeform, exception :" + e);
        }
        return false;
    }

    private boolean launchFreeform(String pkgName, ComponentName component, int mirrorType, Rect bounds,
                                   IRemoteAnimationRunner runner, long duration) {
        // Builds the intent, takes the user from the mirror type, then joins the shared launch
        // path.
        return launchFreeform(getLaunchIntent(pkgName, component), pkgName, mirrorType, getUserId(mirrorType),
                bounds, runner, duration);
    }

    // ---------------------------------------------------------------- freeform launches

    public void startActivityInFreeForm(String pkgName, ComponentName component, int mirrorType) {
        LogUtils.logInfo(TAG, "startActivityInFreeForm " + component + " mirrorType " + mirrorType);
        // A parked request stores only the component on top of what mustCloseOtherFreeform set; no
        // bounds are chosen for it here.
        if (mustCloseOtherFreeform(pkgName, mirrorType)) {
            SmartMultWindowUtils.pendingComponent = component;
            return;
        }
        Rect bounds = getLaunchBounds();
        // Bounds are picked only for a launch that goes ahead, and the runner gets the same rect
        // and animates for 400 ms.
        launchFreeform(pkgName, component, mirrorType, bounds, new DirectFreeformAnimationRunner(this, bounds), 400L);
    }

    public void startGameActivityInFreeForm(String pkgName, ComponentName component, int mirrorType) {
        LogUtils.logInfo(TAG, "startGameActivityInFreeForm " + component);
        // Takes the same path, bounds and animation as a normal app launch.
        startActivityInFreeForm(pkgName, component, mirrorType);
    }

    /**
     * The float launcher is this app's own activity: it opens at the centre without closing the
     * game's small window.
     */
    public void startFloatLauncherInFreeForm(String pkgName, ComponentName component, int mirrorType) {
        LogUtils.logInfo(TAG, "startFloatLauncherInFreeForm " + component);
        // There is no check for another small window and no onFreeformLaunched, so the recorded
        // freeform package and the gesture monitor stay as they were. The launch always runs as
        // the current user.
        Intent intent = getLaunchIntent(pkgName, component);
        if (intent == null) {
            return;
        }
        try {
            mContext.startActivityAsUser(intent, makeFreeformOptions(getFreeFormCenterBounds(), null, 0).toBundle(),
                    UserHandle.CURRENT);
        } catch (Exception e) {
            LogUtils.logError(TAG, "startFloatLauncherInFreeForm e:" + e);
        }
    }

    public void startActivityFromRecentTask(String pkgName, ComponentName component, int mirrorType) {
        if (mustCloseOtherFreeform(pkgName, mirrorType)) {
            SmartMultWindowUtils.pendingComponent = component;
            return;
        }
        Rect bounds = getLaunchBounds();
        Point size = getScreenSize();
        // The animation starts from the centre of the screen, for example (540, 1200) on
        // 1080x2400, and runs 250 ms.
        launchFreeform(pkgName, component, mirrorType, bounds,
                new RecentTaskToFreeformAnimationRunner(this, bounds, size.x / 2, size.y / 2), 250L);
    }

    public void startActivityFromLauncherIcon(String pkgName, ComponentName component, int mirrorType,
                                              int iconX, int iconY) {
        if (mustCloseOtherFreeform(pkgName, mirrorType)) {
            SmartMultWindowUtils.pendingComponent = component;
            return;
        }
        Rect bounds = getLaunchBounds();
        // The animation starts from the tapped icon's coordinates.
        launchFreeform(pkgName, component, mirrorType, bounds,
                new LauncherToFreeformAnimationRunner(this, bounds, iconX, iconY), 250L);
    }

    /**
     * A notification's PendingIntent opened in a small window.
     */
    public void startActivityFromPendingIntent(PendingIntent pendingIntent, String pkgName, int mirrorType) {
        if (mustCloseOtherFreeform(pkgName, mirrorType)) {
            // A parked notification keeps only its PendingIntent; startFreeFormFromPendingIntent
            // chooses the bounds again when it replays it.
            SmartMultWindowUtils.pendingIntent = pendingIntent;
            return;
        }
        Rect bounds = getLaunchBounds();
        sendPendingIntent(pendingIntent, pkgName, mirrorType,
                makeFreeformOptions(bounds, new DirectFreeformAnimationRunner(this, bounds), 400L));
    }

    private void sendPendingIntent(PendingIntent pendingIntent, String pkgName, int mirrorType, ActivityOptions options) {
        try {
            // Lets the PendingIntent's activity start use this app's background-start permission.
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            pendingIntent.send(mContext, 0, null, null, null, null, options.toBundle());
            // Reached only when send did not throw. Only CanceledException is caught, so any other
            // exception reaches the caller.
            onFreeformLaunched(pkgName, mirrorType);
        } catch (PendingIntent.CanceledException e) {
            LogUtils.logError(TAG, "startActivityToDirectFreeformStackByPi canceled:" + e);
        }
    }

    /**
     * Opens the package's launch activity (or the component) with the caller's extras.
     */
    public void startActivityWithExtras(String pkgName, ComponentName component, int mirrorType, Bundle extras) {
        Intent intent = getLaunchIntent(pkgName, component);
        if (intent == null) {
            LogUtils.logError(TAG, "startActivityWithExtras: no launch intent for " + pkgName);
            return;
        }
        // Bounds are chosen before the park check, so a parked launch can keep them in
        // pendingBounds.
        Rect bounds = getLaunchBounds();
        if (mustCloseOtherFreeform(pkgName, mirrorType)) {
            // Overwrites the package that mustCloseOtherFreeform stored with a fixed package name.
            // Extras are not parked, so a replay starts the component without them.
            SmartMultWindowUtils.pendingPackage = "com.vivo.healthcode";
            SmartMultWindowUtils.pendingComponent = intent.getComponent();
            SmartMultWindowUtils.pendingBounds = bounds;
            return;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        // This launch has no animation runner.
        launchFreeform(intent, pkgName, mirrorType, getUserId(mirrorType), bounds, null, 0);
    }

    /**
     * Opens the card's deeplink (or, for start_wechat, the component itself) in the card's bounds.
     */
    public void startActivityWithDeeplink(String pkgName, ComponentName component, String deeplink, int mirrorType,
                                          boolean startWechat, Rect bounds) {
        if (mustCloseOtherFreeform(pkgName, mirrorType)) {
            SmartMultWindowUtils.pendingPackage = "com.vivo.supercard";
            SmartMultWindowUtils.pendingComponent = component;
            // The deeplink, start flag and bounds go into the three extras in that order;
            // startFreeFormWithExtras reads them back in the same order.
            SmartMultWindowUtils.pendingExtraOne = deeplink;
            SmartMultWindowUtils.pendingExtraTwo = startWechat;
            SmartMultWindowUtils.pendingExtraThree = bounds;
            return;
        }
        startDeeplink(component, deeplink, startWechat, getUserId(mirrorType), mirrorType, bounds);
    }

    private void startDeeplink(ComponentName component, String deeplink, boolean startWechat, int userId,
                               int mirrorType, Rect bounds) {
        Intent intent;
        // start_wechat or a missing deeplink opens the component's launcher activity. component
        // must be non-null on every path, since its package is read.
        if (startWechat || TextUtils.isEmpty(deeplink)) {
            intent = getLaunchIntent(component.getPackageName(), component);
        } else {
            // Otherwise a VIEW intent limited to the component's package is used, with NEW_TASK
            // only.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            intent.setPackage(component.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A card rect is clamped to the screen, and a null or empty one falls back to the launch
        // bounds.
        Rect launchBounds = bounds == null || bounds.isEmpty() ? getLaunchBounds()
                : adjustBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Recorded before the launch, so that ManagerStateService can hand the bounds to the
        // system.
        mFreeFormBounds.set(launchBounds);
        // The animation from the card runs only 50 ms.
        launchFreeform(intent, component.getPackageName(), mirrorType, userId, launchBounds,
                new SuperCardToFreeformAnimationRunner(this, launchBounds), 50L);
    }

    /**
     * Launch at the bounds the swipe-to-freeform gesture ended on.
     */
    public void startFreeform(String pkgName, ComponentName component, int mirrorType, Rect bounds) {
        // Stored before launching, as in startDeeplink, and used as given with no clamping.
        mFreeFormBounds.set(bounds);
        launchFreeform(pkgName, component, mirrorType, bounds, null, 0);
    }

    /**
     * Launch from the dock bar or from split screen with the caller's remote animation. The
     * caller's rect is used when it is a usable window, else the launch bounds.
     */
    public void startFreeformWithRemoteAnim(ComponentName component, Rect rect, int mirrorType,
                                            IRemoteAnimationRunner runner) {
        String pkgName = component.getPackageName();
        if (mustCloseOtherFreeform(pkgName, mirrorType)) {
            SmartMultWindowUtils.pendingComponent = component;
            return;
        }
        boolean portrait = ssp.isPortrait();
        // The caller's rect is copied and used when it is neither too large nor below the minimum
        // on both sides. Unlike getLaunchBounds, no aspect-ratio test applies. Example: in
        // portrait with a short side of 1080, a 1200-wide rect falls back to the launch bounds.
        Rect bounds = rect != null && !isInvalidRecordBounds(rect, portrait, minScreenSize, maxScreenSize)
                && !isSmallWindow(rect, portrait) ? new Rect(rect) : getLaunchBounds();
        mFreeFormBounds.set(bounds);
        launchFreeform(pkgName, component, mirrorType, bounds, runner, 400L);
    }

    // ---------------------------------------------------------------- replays of parked launches

    public void startActivityToFreeFormUseBounds(ComponentName component, int windowMode, int userId, Rect bounds) {
        // Replays a parked launch with its own bounds; the mirror type comes from
        // pendingMirrorType, since the caller does not pass one.
        mFreeFormBounds.set(bounds);
        launchFreeform(getLaunchIntent(component.getPackageName(), component), component.getPackageName(),
                SmartMultWindowUtils.pendingMirrorType, userId, bounds, null, 0);
    }

    public void startFreeFormWithExtras(ComponentName component, int windowMode, Object deeplink, int userId,
                                        Object startWechat, Object bounds) {
        // Casts the parked extras back. A null or non-Boolean start flag counts as false, and null
        // bounds fall back to the launch bounds inside startDeeplink.
        startDeeplink(component, (String) deeplink, Boolean.TRUE.equals(startWechat), userId,
                SmartMultWindowUtils.pendingMirrorType, (Rect) bounds);
    }

    public void startFreeFormFromPendingIntent(PendingIntent pendingIntent, ComponentName component, int userId) {
        // Bounds are chosen now, as the parked request kept none, and the package recorded is the
        // PendingIntent's creator.
        Rect bounds = getLaunchBounds();
        sendPendingIntent(pendingIntent, pendingIntent.getCreatorPackage(), SmartMultWindowUtils.pendingMirrorType,
                makeFreeformOptions(bounds, new DirectFreeformAnimationRunner(this, bounds), 400L));
    }

    /**
     * Starts the component in the given windowing mode: freeform at the launch bounds, or a split
     * pane.
     */
    public void startActivityInSplit(ComponentName component, int windowMode, int userId) {
        if (component == null) {
            LogUtils.logError(TAG, "startActivityInSplit: no component");
            return;
        }
        // With a non-null component, getLaunchIntent always builds an intent.
        Intent intent = getLaunchIntent(component.getPackageName(), component);
        // Mode 5 takes the freeform path at the launch bounds; any other mode goes to the system
        // unchanged.
        if (windowMode == WINDOWING_MODE_FREEFORM) {
            launchFreeform(intent, component.getPackageName(), SmartMultWindowUtils.pendingMirrorType, userId,
                    getLaunchBounds(), null, 0);
            return;
        }
        startInSplit(intent, windowMode, userId);
    }

    /**
     * Replays a parked launch of SmartMultWindowUtils.pendingComponent; the flag asks for it
     * without a transition animation.
     */
    public void startFreeFormWithFlags(int windowMode, int userId, boolean noAnimation) {
        // Reads the component that the park step stored, and does nothing when none was stored.
        ComponentName component = SmartMultWindowUtils.pendingComponent;
        if (component == null) {
            return;
        }
        Intent intent = getLaunchIntent(component.getPackageName(), component);
        // FLAG_ACTIVITY_NO_ANIMATION is added on top of the flags getLaunchIntent set.
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (windowMode == WINDOWING_MODE_FREEFORM) {
            launchFreeform(intent, component.getPackageName(), SmartMultWindowUtils.pendingMirrorType, userId,
                    getLaunchBounds(), null, 0);
        } else {
            startInSplit(intent, windowMode, userId);
        }
    }

    // ---------------------------------------------------------------- split screen

    private boolean startInSplit(Intent intent, int windowMode, int userId) {
        try {
            // Sets no bounds, so the system sizes the pane for the windowing mode.
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchWindowingMode(windowMode);
            mContext.startActivityAsUser(intent, options.toBundle(), new UserHandle(userId));
            return true;
        } catch (Exception e) {
            // Failures are logged and returned as false; the dock-bar primary path uses the result
            // to decide whether to open the mini launcher.
            LogUtils.logError(TAG, "can not start activity in split, exception :" + e);
        }
        return false;
    }

    private void startMiniLauncher() {
        Intent intent = new Intent();
        // The mini launcher always goes to the secondary pane and runs as the current user.
        intent.setClassName("com.vivo.smartmultiwindow", "com.vivo.smartmultiwindow.minilauncher2.Launcher");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SPLIT_NAME, true);
        startInSplit(intent, WINDOWING_MODE_SPLIT_SECONDARY, ssp.getCurrentUser());
    }

    /**
     * Docks the task as the primary pane; on failure the system's multi-window state is reset.
     */
    private boolean dockPrimary(ActivityManager.RunningTaskInfo task) {
        // These preparation calls run before docking and are not undone if docking fails.
        ssp.disableMiniLauncherNavColor(1000);
        ssp.freezeSpecialMultiWindow("specifyTime", 600);
        ssp.hideSoftInputBeforeSplit(true);
        boolean docked = StackDividerProvider.getInstance().splitPrimaryTask(2, task);
        LogUtils.logInfo(TAG, "dockPrimary " + task.topActivity + " docked " + docked);
        if (!docked) {
            ssp.finishMultiWindow();
            return false;
        }
        // The event is sent only after docking returned true.
        EventBus.getDefault().send(new DockedTopTaskEvent());
        return true;
    }

    /**
     * Leaves split screen when it is on; otherwise docks the top app as the primary pane and opens
     * the mini launcher beside it. x and y are the gesture point, -1 when there is none. Returns
     * true when split screen was entered.
     */
    public boolean toggleSplitScreenMode(int x, int y, String reason) {
        LogUtils.logInfo(TAG, "toggleSplitScreenMode x:" + x + " y:" + y + " reason:" + reason);
        // With split already on, the call only undocks, passing the reason on, and reports false.
        if (ssp.isSplitScreenActive()) {
            StackDividerProvider.getInstance().onUndockingTask(reason);
            return false;
        }
        // The task chosen takes a freeform window into account, and a task that cannot be split
        // ends the call.
        ActivityManager.RunningTaskInfo task = ssp.getRunningTaskConsiderFreeform();
        if (!SmartMultWindowUtils.isRunningSupportSplit(task, mContext, true)) {
            LogUtils.logInfo(TAG, "toggleSplitScreenMode: top task does not support split");
            return false;
        }
        if (!dockPrimary(task)) {
            return false;
        }
        // The mini launcher fills the secondary pane, and the way of entry is reported only after
        // docking succeeded.
        startMiniLauncher();
        StatsReporter.reportWay(StatsReporter.getReasonCode(reason));
        return true;
    }

    public void toggleSplitScreenByFling() {
        // -1 marks the absence of a gesture point; the coordinates are only logged.
        toggleSplitScreenMode(-1, -1, "reas_tf");
    }

    /**
     * Opens a dock bar app in split screen: as the primary pane, or beside the app in front.
     */
    public void startActivityInSplit(String pkgName, boolean primary, int mirrorType) {
        Intent intent = getLaunchIntent(pkgName, null);
        if (intent == null) {
            LogUtils.logError(TAG, "startActivityInSplit: no launch intent for " + pkgName);
            return;
        }
        int windowMode = primary ? WINDOWING_MODE_SPLIT_PRIMARY : WINDOWING_MODE_SPLIT_SECONDARY;
        // While a small window exists, the split launch is parked under pendingSplitRestore and
        // freeform is cleared, so the start happens on replay.
        if (ssp.getCurrentFreeformRootTaskInfo() != null) {
            SmartMultWindowUtils.pendingSplitRestore = true;
            SmartMultWindowUtils.pendingComponent = intent.getComponent();
            SmartMultWindowUtils.pendingWindowMode = windowMode;
            SmartMultWindowUtils.pendingUserId = getUserId(mirrorType);
            SmartMultWindowUtils.pendingMirrorType = mirrorType;
            ssp.clearFreeformState();
            return;
        }
        // Read before launching, so it tells whether split was already on.
        boolean splitActive = ssp.isSplitScreenActive();
        if (primary) {
            // A new primary pane opens the mini launcher beside it only when split was off and the
            // start succeeded.
            if (startInSplit(intent, windowMode, getUserId(mirrorType)) && !splitActive) {
                startMiniLauncher();
            }
            return;
        }
        if (!splitActive) {
            ActivityManager.RunningTaskInfo task = ssp.getRunningTask();
            // For a secondary pane with split off, the running task is docked first. If it cannot
            // be split, or docking fails, nothing is launched.
            if (!SmartMultWindowUtils.isRunningSupportSplit(task, mContext, true) || !dockPrimary(task)) {
                return;
            }
            ssp.setPendingPackageInSplit(pkgName);
        }
        startInSplit(intent, windowMode, getUserId(mirrorType));
    }

    /**
     * Two freeform tasks into split screen: the first docks as the primary pane, the second fills
     * the other one.
     */
    public void enterSplitScreenFromFreeformTasks(ActivityManager.RunningTaskInfo primary,
                                                  ActivityManager.RunningTaskInfo secondary) {
        if (primary == null || secondary == null) {
            LogUtils.logError(TAG, "enterSplitScreenFromFreeformTasks: primary " + primary + " secondary " + secondary);
            return;
        }
        // Mode 1 is fullscreen, so the primary task is first brought back full-screen from recents
        // and then docked.
        ActivityOptions fullscreen = ActivityOptions.makeBasic();
        fullscreen.setLaunchWindowingMode(1);
        ssp.startActivityFromRecents(primary.taskId, fullscreen);
        // The second task is started into the secondary pane only when docking succeeded.
        if (dockPrimary(primary)) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchWindowingMode(WINDOWING_MODE_SPLIT_SECONDARY);
            ssp.startActivityFromRecents(secondary.taskId, options);
        }
    }
}
