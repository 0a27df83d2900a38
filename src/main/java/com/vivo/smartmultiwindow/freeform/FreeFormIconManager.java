/*
 * Keeps the bubble that stands in for a minimized freeform task and brings the task back from it.
 * showMinimizedIcon reads the task id, package, user and bounds from the system and adds an
 * overlay window at a screen edge. IconTouchListener drags the bubble or, on a tap, calls
 * restoreFreeForm. That method starts the task from recents with a remote animation and sets a
 * one-second timeout on mainHandler. onStarterTimeout ends that phase and removes the bubble once
 * the animation time has passed, and removeMinimizedIcon resets all flags. One process-wide
 * instance is built from the application context.
 */
package com.vivo.smartmultiwindow.freeform;

import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.RemoteAnimationAdapter;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;

/**
 * The minimized freeform window. When the system minimizes the freeform task (Settings
 * freeform_minimize = 1), the app's icon is shown in a small bubble at a screen edge. The bubble
 * can be dragged and snaps to the nearer side; a tap restores the freeform window, and
 * FreeFormIconRunner animates the task from the bubble back to its last bounds.
 */
public class FreeFormIconManager {
    private static final String TAG = "FreeFormIconManager";
    /** Sent when the restore starts; FreeFormIconRunner removes it once the animation begins. */
    private static final int MSG_START_TIMEOUT = 3;
    /**
     * If onStarterTimeout has not run within this time, the handler ends the restore itself and
     * drops the bubble.
     */
    private static final long START_TIMEOUT_MS = 1000L;
    /**
     * Length of the remote animation; onStarterTimeout waits this long plus 50 ms before dropping
     * the bubble.
     */
    private static final long ANIMATION_DURATION_MS = 350L;
    private static final int ICON_ON_LEFT = 0;
    private static final int ICON_ON_RIGHT = 1;

    /**
     * Static with package access and set by the constructor, so every later getInstance call
     * shares the first context.
     */
    static Context appContext;
    static float romVersion = FtBuild.getRomVersion();
    private static FreeFormIconManager instance;

    /** Corner radius, width and side of the bubble, read by FreeFormIconRunner. */
    float bgRadius;
    float bgWidth;
    int iconPosition = ICON_ON_RIGHT;
    /**
     * A main-looper handler that carries the start timeout and the delayed bubble removal.
     */
    final Handler mainHandler;

    private float bgHeight;
    private int iconSize;
    private final int touchSlop;
    private final WindowManager windowManager;
    private final SystemServicesProxy ssp;
    private FrameLayout iconLayout;
    private ImageView iconView;
    private View notificationDot;
    private WindowManager.LayoutParams iconParams;
    private boolean iconVisible;
    /**
     * minimized is set when a bubble is asked for and cleared by onStarterTimeout and
     * removeMinimizedIcon; restoring makes restoreFreeForm ignore a second tap until the first
     * restore ends.
     */
    private boolean minimized;
    private boolean restoring;
    private boolean notificationVisible;
    /**
     * Bounds of the task when it was first minimized, kept across minimizes until resetLastRect;
     * restoreFreeForm works on a copy.
     */
    private Rect lastRect;
    private String lastPackageName;
    private int lastUserId;
    /**
     * -1 means no task has been recorded, and restoreFreeForm then takes the path without
     * animation.
     */
    private int lastTaskId = -1;

    private FreeFormIconManager(Context context) {
        // Prefers the application context, so the long-lived singleton does not hold on to the
        // caller's context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        ssp = SystemServicesProxy.getInstance(appContext);
        touchSlop = ViewConfiguration.get(appContext).getScaledTouchSlop();
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_START_TIMEOUT) {
                    // The remote animation never started: the bubble is dropped without it.
                    LogUtils.logInfo(TAG, "restore animation did not start in time.");
                    onStarterTimeout();
                    removeMinimizedIcon();
                }
            }
        };
        loadDimensions();
    }

    /**
     * synchronized so that concurrent first calls create only one instance; later calls ignore
     * their context argument.
     */
    public static synchronized FreeFormIconManager getInstance(Context context) {
        if (instance == null) {
            instance = new FreeFormIconManager(context);
        }
        return instance;
    }

    private void loadDimensions() {
        bgWidth = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_minimized_icon_bg_width);
        bgHeight = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_minimized_icon_bg_height);
        bgRadius = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_minimized_icon_radius);
        iconSize = appContext.getResources().getDimensionPixelSize(R.dimen.freeform_minimized_icon_size);
    }

    public boolean hasMinimized() {
        return minimized;
    }

    public boolean isIconVisible() {
        return iconVisible;
    }

    public String getLastPackageName() {
        return lastPackageName;
    }

    public int getTouchSlop() {
        return touchSlop;
    }

    public boolean isNotificationVisible() {
        return notificationVisible;
    }

    /**
     * Set while the minimized app also stands in the freeform message list; the bubble then shows
     * a dot.
     */
    public void setNotificationVisible(boolean visible) {
        notificationVisible = visible;
        if (notificationDot != null) {
            notificationDot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called when freeform mode starts, so the bounds are read again at the next minimize.
     */
    public void resetLastRect() {
        lastRect = null;
    }

    /**
     * True when the top activity is on the FreeFormEmergentActivity list (an incoming call and the
     * like); the bubble is then left where it is.
     */
    public boolean isEmergentActivityTop() {
        String className = SmartMultWindowUtils.getCurrentRunningClassName(appContext);
        ArrayList<String> emergentActivities = MultiWindowConfig.getInstance().getList(12);
        return className != null && emergentActivities != null && emergentActivities.contains(className);
    }

    /**
     * Records the minimized task (id, package, user and bounds) and shows its bubble.
     */
    public void showMinimizedIcon() {
        // The minimized root task comes first; the current freeform task is used when there is no
        // minimized one.
        ActivityTaskManager.RootTaskInfo info = ssp.getMinimizedFreeformRootTaskInfo();
        if (info == null) {
            info = ssp.getCurrentFreeformRootTaskInfo();
        }
        if (info != null && info.childTaskIds != null && info.childTaskIds.length > 0) {
            // The last child task is the one recorded, and its bounds and user come from the same
            // index, with each array's length checked first.
            int last = info.childTaskIds.length - 1;
            lastTaskId = info.childTaskIds[last];
            // Only set while lastRect is null, so a second minimize keeps the first recorded
            // bounds until resetLastRect.
            if (lastRect == null && info.childTaskBounds != null && info.childTaskBounds.length > last
                    && info.childTaskBounds[last] != null) {
                lastRect = new Rect(info.childTaskBounds[last]);
            }
            if (info.childTaskUserIds != null && info.childTaskUserIds.length > last) {
                lastUserId = info.childTaskUserIds[last];
            }
            ComponentName top = info.topActivity != null ? info.topActivity : info.baseActivity;
            if (top != null) {
                lastPackageName = top.getPackageName();
            }
        }
        LogUtils.logInfo(TAG, "showMinimizedIcon task = " + lastTaskId + ", pkg = " + lastPackageName + ", rect = " + lastRect);
        minimized = true;
        restoring = false;
        // With no package from this or an earlier call there is no icon to load, so the flags are
        // set but no bubble is added.
        if (lastPackageName == null) {
            LogUtils.logError(TAG, "showMinimizedIcon: no minimized task found.");
            return;
        }
        addIconView();
    }

    public void removeMinimizedIcon() {
        LogUtils.logInfo(TAG, "removeMinimizedIcon iconVisible = " + iconVisible);
        // Cancels a pending start timeout so that it cannot remove a bubble shown later.
        mainHandler.removeMessages(MSG_START_TIMEOUT);
        if (iconVisible && iconLayout != null) {
            try {
                // Any failure is logged, and the flags below are reset either way.
                windowManager.removeView(iconLayout);
            } catch (Exception e) {
                LogUtils.logError(TAG, "removeMinimizedIcon e = " + e);
            }
        }
        iconVisible = false;
        minimized = false;
        restoring = false;
        setNotificationVisible(false);
    }

    /**
     * Brings the minimized task back into its freeform bounds. With the bubble on screen and the
     * bounds known, the task is started from recents with FreeFormIconRunner as the remote
     * animation; otherwise the system is asked to leave the minimized state.
     */
    public void restoreFreeForm() {
        // A restore already in progress ignores further taps until onStarterTimeout or
        // removeMinimizedIcon clears the flag.
        if (restoring) {
            return;
        }
        restoring = true;
        LogUtils.logInfo(TAG, "restoreFreeForm task = " + lastTaskId + ", rect = " + lastRect);
        Rect bounds = lastRect != null ? new Rect(lastRect) : null;
        // The bubble's surface is the parent of both leashes, so the animated path needs it to
        // exist and be valid.
        SurfaceControl windowSurface = (iconVisible && iconLayout != null && iconLayout.getViewRootImpl() != null)
                ? iconLayout.getViewRootImpl().getSurfaceControl() : null;
        if (lastTaskId == -1 || bounds == null || bounds.isEmpty() || windowSurface == null || !windowSurface.isValid()) {
            ssp.minimizeFreeformWindow(null, false);
            // The timeout is set on this path too, so the bubble is removed after a second unless
            // removeMinimizedIcon runs first.
            mainHandler.sendEmptyMessageDelayed(MSG_START_TIMEOUT, START_TIMEOUT_MS);
            return;
        }
        Point startPoint = new Point(iconParams.x, iconParams.y);
        Point endPoint = new Point(bounds.left, bounds.top);
        // The task starts at the bubble's size and grows to its bounds; the bubble grows with it.
        float startScale = iconSize / (float) bounds.width();
        // Example: a bubble of 120 by 160 and bounds of 600 by 800 give start scales of 0.2 and
        // 0.2, and end scales of 5 and 5, their inverses.
        float startScaleX = bgWidth / bounds.width();
        float startScaleY = bgHeight / bounds.height();
        float endScaleX = bounds.width() / bgWidth;
        float endScaleY = bounds.height() / bgHeight;
        // The runner pins the position once it reaches endPoint from the side it starts on.
        boolean reverseX = startPoint.x <= endPoint.x;
        boolean reverseY = startPoint.y <= endPoint.y;
        // backgroundLeash is made from the bubble's surface and iconLeash as a new container layer
        // under it; both are handed to the runner.
        SurfaceControl backgroundLeash = new SurfaceControl(windowSurface, TAG);
        SurfaceControl iconLeash = new SurfaceControl.Builder()
                .setName("FreeFormIconLeash")
                .setContainerLayer()
                .setParent(windowSurface)
                .setCallsite(TAG)
                .build();
        FreeFormIconRunner runner = new FreeFormIconRunner(this, startPoint, endPoint, reverseX, reverseY,
                startScale, startScaleX, startScaleY, endScaleX, endScaleY, new SurfaceControl.Transaction(),
                backgroundLeash, 1.0f, bounds, iconLeash);
        ActivityOptions options = ActivityOptions.makeRemoteAnimation(
                new RemoteAnimationAdapter(runner, ANIMATION_DURATION_MS, 0L));
        options.setLaunchWindowingMode(5);
        // The launch bounds make the task reopen at its recorded rect.
        options.setLaunchBounds(bounds);
        // Set before the start call, so a runner that removes the message at any time after the
        // call finds it already queued.
        mainHandler.sendEmptyMessageDelayed(MSG_START_TIMEOUT, START_TIMEOUT_MS);
        ssp.startActivityFromRecents(lastTaskId, options);
    }

    /**
     * Ends the starting phase of a restore: when the animation starts, or when it never did. The
     * bubble leaves once the animation has played.
     */
    public void onStarterTimeout() {
        // When called as the animation starts, this cancels the timeout so the handler does not
        // also remove the bubble right away.
        mainHandler.removeMessages(MSG_START_TIMEOUT);
        minimized = false;
        restoring = false;
        mainHandler.postDelayed(() -> {
            // Skipped if a new minimize happened in the meantime, so that bubble stays.
            if (!minimized) {
                removeMinimizedIcon();
            }
        }, ANIMATION_DURATION_MS + 50L);
    }

    /**
     * Moves the bubble above the input method when it would cover it.
     */
    public void adjustForInputMethod(int imeTop) {
        if (!iconVisible || iconParams == null) {
            return;
        }
        // Example: y 1800 with a bubble 160 high and the IME top at 1700 moves y to 1540, but
        // never above the status bar height.
        if (iconParams.y + bgHeight > imeTop) {
            iconParams.y = Math.max(SmartMultWindowUtils.getStatusBarHeight(appContext), imeTop - (int) bgHeight);
            updateIconLayout();
        }
    }

    /**
     * Keeps the bubble on its side and inside the rotated screen.
     */
    public void updateForOrientationChange(int orientation) {
        LogUtils.logDebug(TAG, "updateForOrientationChange orientation = " + orientation);
        if (!iconVisible || iconParams == null) {
            return;
        }
        // Placing again with the current y recomputes x for the new width and clamps y to the new
        // height.
        placeIcon(iconParams.y);
        updateIconLayout();
    }

    /**
     * Reloads the sizes for the new density and builds the bubble again.
     */
    public void onDensityChanged(int densityDpi) {
        LogUtils.logDebug(TAG, "onDensityChanged densityDpi = " + densityDpi);
        loadDimensions();
        if (iconVisible && iconLayout != null) {
            try {
                windowManager.removeView(iconLayout);
            } catch (Exception e) {
                LogUtils.logError(TAG, "onDensityChanged e = " + e);
            }
            // Cleared so that addIconView inflates a new layout with the new sizes and adds it as
            // a new window.
            iconVisible = false;
            iconLayout = null;
            addIconView();
        } else {
            // Dropped even while hidden, so the next show inflates at the new density.
            iconLayout = null;
        }
    }

    /**
     * Shows the icon of pkg (instanceId 1 is the clone app) in the given view.
     */
    public void setMiniIconForMultiIcon(ImageView imageView, String pkg, int instanceId) {
        if (imageView == null) {
            return;
        }
        // Any other instanceId uses the calling user.
        int userId = (instanceId == 1) ? SmartMultWindowUtils.getDoubleAppUserId(appContext) : UserHandle.myUserId();
        imageView.setImageDrawable(loadAppIcon(pkg, userId));
    }

    private Drawable loadAppIcon(String pkg, int userId) {
        PackageManager pm = appContext.getPackageManager();
        Drawable icon;
        try {
            icon = pm.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            LogUtils.logError(TAG, "loadAppIcon " + pkg + " e = " + e);
            return pm.getDefaultActivityIcon();
        }
        // An icon for another user, such as the clone app's, gets that user's badge.
        if (userId != UserHandle.myUserId()) {
            icon = pm.getUserBadgedIcon(icon, UserHandle.of(userId));
        }
        return icon;
    }

    private void addIconView() {
        // The view tree is inflated once and reused across shows until the density changes.
        if (iconLayout == null) {
            iconLayout = (FrameLayout) LayoutInflater.from(appContext).inflate(R.layout.freeform_minimized_icon, null);
            iconView = iconLayout.findViewById(R.id.minimized_icon);
            notificationDot = iconLayout.findViewById(R.id.minimized_notification_dot);
            iconLayout.setOnTouchListener(new IconTouchListener());
        }
        iconView.setImageDrawable(loadAppIcon(lastPackageName, lastUserId));
        // Applies the stored dot state again, which matters for a newly inflated view.
        setNotificationVisible(notificationVisible);
        // The window attributes are built once; the size and position below are refreshed on every
        // show.
        if (iconParams == null) {
            iconParams = new WindowManager.LayoutParams();
            iconParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            iconParams.format = PixelFormat.TRANSLUCENT;
            // Not focusable and not touch-modal: the bubble takes only touches on itself and
            // leaves keys and outside touches to the apps below.
            iconParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            iconParams.gravity = Gravity.LEFT | Gravity.TOP;
            iconParams.setTitle("freeform_minimized_icon");
        }
        iconParams.width = (int) bgWidth;
        iconParams.height = (int) bgHeight;
        // The bubble sits beside the window's last center, on the side the window was nearer to.
        Point screen = getScreenSize();
        // Without recorded bounds the bubble sits a third of the way down the screen, on the side
        // it last had.
        int y = screen.y / 3;
        if (lastRect != null) {
            // Example: bounds centered at (900, 1200) on a 1080-wide screen with a 160-high bubble
            // give y 1120 and the right edge.
            y = lastRect.centerY() - (int) bgHeight / 2;
            iconPosition = lastRect.centerX() >= screen.x / 2 ? ICON_ON_RIGHT : ICON_ON_LEFT;
        }
        placeIcon(y);
        // Adds the window the first time; a bubble already on screen is only moved.
        if (!iconVisible) {
            try {
                windowManager.addView(iconLayout, iconParams);
                // Set only after addView succeeds, so a failed add leaves the bubble counted as
                // hidden.
                iconVisible = true;
            } catch (Exception e) {
                LogUtils.logError(TAG, "addIconView e = " + e);
            }
        } else {
            updateIconLayout();
        }
    }

    /**
     * Puts the bubble on the edge iconPosition names, with y kept between the status bar and the
     * bottom of the screen.
     */
    private void placeIcon(int y) {
        Point screen = getScreenSize();
        // Example: on a 1080-wide screen, a 120-wide bubble on the right gets x 960.
        iconParams.x = (iconPosition == ICON_ON_RIGHT) ? screen.x - (int) bgWidth : 0;
        int minY = SmartMultWindowUtils.getStatusBarHeight(appContext);
        int maxY = screen.y - (int) bgHeight;
        // A y above the status bar becomes the status bar height, and a y past the bottom becomes
        // the screen height minus the bubble height.
        iconParams.y = Math.max(minY, Math.min(y, maxY));
    }

    private void updateIconLayout() {
        if (iconVisible && iconLayout != null) {
            try {
                windowManager.updateViewLayout(iconLayout, iconParams);
            } catch (Exception e) {
                LogUtils.logError(TAG, "updateIconLayout e = " + e);
            }
        }
    }

    private Point getScreenSize() {
        Point point = new Point();
        // The real size includes system decorations, which matches the coordinates of a
        // LAYOUT_IN_SCREEN window.
        windowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }

    /**
     * A short tap restores the window; a drag moves the bubble, which snaps to the nearer side on
     * release.
     */
    private class IconTouchListener implements View.OnTouchListener {
        private float downRawX;
        private float downRawY;
        private int downX;
        private int downY;
        private long downTime;
        private boolean dragging;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // Drag offsets are added to the window position at press time rather than to
                    // the last move, so rounding does not build up.
                    downX = iconParams.x;
                    downY = iconParams.y;
                    downTime = System.currentTimeMillis();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    // A drag starts only once the finger leaves a circle of touchSlop radius;
                    // smaller movement still counts as a tap.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        iconParams.x = downX + (int) dx;
                        iconParams.y = downY + (int) dy;
                        updateIconLayout();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    // A tap is a release without a drag, within one second of the press.
                    if (!dragging && System.currentTimeMillis() - downTime < 1000L) {
                        restoreFreeForm();
                        return true;
                    }
                    // Snaps to the side that holds the bubble's center: on a 1080-wide screen a
                    // 120-wide bubble at x 500 has its center at 560 and goes to the right edge.
                    iconPosition = (iconParams.x + bgWidth / 2 >= getScreenSize().x / 2f) ? ICON_ON_RIGHT : ICON_ON_LEFT;
                    placeIcon(iconParams.y);
                    updateIconLayout();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture keeps the current side and only clamps the position.
                    placeIcon(iconParams.y);
                    updateIconLayout();
                    return true;
                default:
                    return true;
            }
        }
    }
}
