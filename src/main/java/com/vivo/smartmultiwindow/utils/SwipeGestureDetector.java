/*
 * Turns a swipe that starts in the bottom-left corner of the screen into a move of the running
 * fullscreen app into a freeform window. A host feeds touch events in order: addMotionEvent for
 * velocity, then onActionDown, onActionMove and onActionUp, with onActionPointDown for extra
 * fingers and updateConfig on configuration changes. A qualifying down, or the first angled move
 * when gesture navigation is off, starts a recents animation through the launcher, whose runner
 * hands back the app and wallpaper leashes and a controller. Each later move computes shrinking
 * app bounds, scales and crops the app leash to them, and draws an indicator frame on a separate
 * root layer. On release the app either animates back to fullscreen or is launched as freeform and
 * animated into its launch bounds, and releaseSurfaces then resets the shared per-gesture state.
 */
package com.vivo.smartmultiwindow.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.WindowConfiguration;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BLASTBufferQueue;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.IRecentsAnimationController;
import android.view.IRecentsAnimationRunner;
import android.view.MotionEvent;
import android.view.RemoteAnimationTarget;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceSession;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.ScreenCapture;
import android.window.TaskSnapshot;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.services.ScreenObserverService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance holds one gesture's state in mutable fields that the touch entry points, animator
 * listeners and Runnables posted to handler all read and write; the recents runner callbacks
 * mostly post their surface work onto handler instead of doing it on the calling thread.
 */
public class SwipeGestureDetector {
    private static final String TAG = "SwipeGestureDetector";
    private Context context;
    private WindowManager windowManager;
    private VelocityTracker velocityTracker;

    /**
     * Width of the start region when ScreenObserverService.navigationMode is 1; the region's
     * height is always swipeStartRegionWidth, so in that mode the region is narrower than it is
     * tall.
     */
    private int swipeStartRegionWidthShort;
    private int swipeStartRegionWidth;
    /**
     * Distance in pixels that the app's bottom edge (or, unless restricted, its left edge) must
     * move from its start position before the indicator frame is drawn and before a release counts
     * as a freeform launch.
     */
    private int swipeMinHeight;
    private int notSupportCornerRadius;
    private int notSupportLineWidth;
    /**
     * Real display height, set here and in updateConfig; the swipe start region is anchored to
     * this bottom edge.
     */
    private int fullscreenHeight;
    /**
     * Release velocity threshold in pixels per second: a freeform launch faster than this takes
     * the slide-fast path.
     */
    private int maxSpeed;
    /**
     * Velocity threshold checked while moving: if either signed velocity exceeds it before any
     * indicator was drawn, the indicator is suppressed for the rest of the gesture.
     */
    private int maxSpeed2;

    //mark down pose
    private PointF downPosition = new PointF();

    //current running task info.
    private ActivityManager.RunningTaskInfo runningTaskInfo = null;

    //current rotation
    private int rotation = -1; // -1 -> uninitialization status.

    //true means swipe to freeform is on.
    private boolean inSwipeToFreeform = false;

    //swipe start region
    private Rect swipeStartRegion = new Rect();

    //start anim start bounds
    private RectF startAppBounds = new RectF();

    //current app bounds
    private RectF currentAppBounds = new RectF();

    //last applied bounds.
    private RectF lastAppliedBounds = new RectF();

    //start bounds -> end bounds matrix.
    private final Matrix transformMatrix = new Matrix();
    /**
     * Scratch array handed to SurfaceControl.Transaction.setMatrix together with transformMatrix.
     */
    float[] matrixValues = new float[9];

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object; the recents runner, which is a binder stub, moves its surface work here.
     */
    private Handler handler = new Handler();
    private SurfaceSession mSurfaceSession;
    /**
     * Root layer created by createTempSurfaces once per recents animation; the indicator frame and
     * the final app screenshot are drawn into it through indicatorSurface.
     */
    private SurfaceControl indicatorLeash;
    private Surface indicatorSurface;
    private SurfaceControl mTempSurfaceControl;
    private Surface tempSurface;
    private Bitmap mScreenshotBitmap;
    /**
     * Replaced with a new FreeformAnimator on every accepted ACTION_DOWN; drives the start-up,
     * return-to-fullscreen and to-freeform animations.
     */
    private FreeformAnimator swipeAnimator;
    /**
     * Non-null while a recents animation is held; onActionDown ignores touches while it is set,
     * finishRecentAnim needs it, and releaseSurfaces clears it.
     */
    private IRecentsAnimationController mController;

    private RemoteAnimationTarget[] appTargets;
    private RemoteAnimationTarget[] wallpaperTargets;
    private RemoteAnimationTarget primaryTarget;

    /**
     * Set after drawSurface posts a frame to the indicator surface; clearSurface and
     * releaseSurfaces reset it.
     */
    private boolean surfaceDrawn = false;
    private boolean indicatorLineShowed = false;

    private ValueAnimator showAnimator;
    private ValueAnimator disappearAnimator;
    private ValueAnimator appDisappearAnimator;

    /**
     * Set once the red "not supported" frame is drawn; from then on the app bounds stop following
     * the finger and stay at notSupportedBounds.
     */
    private boolean notSupportShown = false;
    /**
     * Set on down or move when the running task's package is in MultiWindowConfig list 11 and not
     * in excludedPackages; reset only by releaseSurfaces.
     */
    private boolean currentAppSupportFreeform = false;

    private Rect freeformDefaultBounds;
    private Rect freeformLaunchBounds;

    private boolean launchPending = false;

    private BLASTBufferQueue mBlastBufferQueue;

    /**
     * Packages for which, when the vivo_fullscreen_flag setting is 1 and the screen is landscape,
     * the full-size min and launch dimensions are used instead of the per-rotation ones.
     */
    private ArrayList<String> fullscreenFlagPackages;

    /**
     * Packages never marked as supporting freeform even when they appear in list 11.
     */
    private ArrayList<String> excludedPackages;

    /**
     * Bounds at which the red frame was first drawn; it is the start rect of the
     * return-to-fullscreen animation while notSupportShown is set.
     */
    private RectF notSupportedBounds = new RectF();

    /**
     * True from launchFreeformApp until releaseSurfaces; blocks new swipe detection in
     * onActionMove and the normal teardown in onActionUp.
     */
    private boolean inLaunchToFreeform = false;

    /**
     * Set when the last computed bounds fell below minWidth or minHeight; in that case
     * currentAppBounds keeps its previous value.
     */
    private boolean minLimited = false;

    /**
     * True while the start-up animation runs; during it applyCurrentAppBounds only retargets the
     * animator's end rect.
     */
    private boolean startUpAnimating = false;

    /**
     * Set on each accepted down; the first applied bounds consume it to start the start-up
     * animation instead of jumping the app straight to the finger.
     */
    private boolean actionDownPending = false;

    private float touchSlop;

    /**
     * Layer scale last applied to the app leash; reused as the capture scale for the final
     * screenshot.
     */
    private float captureScale;

    /**
     * Portrait progress from 0 to 1 written by calculateCurrentAppBounds; drawSurface uses it to
     * shrink the gap between app and indicator frame.
     */
    private float portraitScale;

    /**
     * Landscape counterpart of portraitScale; it reaches 1 after 450 px of rightward travel.
     */
    private float landscapeScale;

    /**
     * Crop last applied by applyCurrentAppBounds, in the app layer's unscaled coordinates;
     * showAppScreenshot captures with it.
     */
    private Rect cropRect = new Rect();

    /**
     * Landscape only: set once the left edge has clamped at the default bounds while the bottom is
     * still moving, which makes later frames derive the left edge from the height.
     */
    private boolean edgeReached;

    /**
     * Timeout posted by launchFreeformApp; removed if the launched task appears in time.
     */
    private Runnable releaseRunnable;

    /**
     * Read from the vivo_fullscreen_flag setting whenever recents is started.
     */
    private boolean fullscreenFlagEnabled;

    private boolean blurViewShown;

    /**
     * Once set, the indicator is not drawn again until the next accepted down resets it; set when
     * the alpha fades to zero or when the speed limit trips.
     */
    private boolean indicatorLineDismissed;

    /**
     * Set in onAnimationStart and cleared by releaseSurfaces; prevents starting a second recents
     * animation.
     */
    private boolean recentsAnimationRunning;

    /**
     * True between startRecents and onAnimationStart; if something clears it first,
     * onAnimationStart finishes and releases the animation it receives.
     */
    private boolean isStartingRecent;

    /**
     * True when the running task belongs to the launcher package; no recents animation is started
     * then and an angled swipe only shows a toast.
     */
    private boolean isInLauncher;

    /**
     * Set when applyCurrentAppBounds processes a non-home target; reset by releaseSurfaces.
     */
    private boolean appBoundsApplied;

    /**
     * Minimum freeform size for the current rotation, set by calculateCurrentAppStartBounds; used
     * as the lower bound for the live bounds and as the divisor for corner radii.
     */
    private int minWidth;
    private int minHeight;

    private SurfaceControl.Transaction mTransaction = new SurfaceControl.Transaction();

    /**
     * Cleared when the return-to-fullscreen animation starts and restored only by the status bar
     * animation listeners, so no new gesture starts until that sequence ends.
     */
    private boolean acceptingTouch = true;

    /**
     * Indicator fade thresholds reloaded on each down for the current orientation: full alpha up
     * to dismissStart pixels of travel, linear fade to zero at dismissEnd.
     */
    private int dismissStart;
    private int dismissEnd;
    private int dismissMiddle;

    /**
     * Set on a fast fling launch; afterwards moves no longer update bounds, the launch uses
     * default bounds when large enough, and onActionUp returns early.
     */
    private boolean inSlideFast;
    private Toast toast;

    /**
     * Reads all dimension resources once; fullscreenHeight is only set when the window service is
     * available, and rotation stays -1 until onActionDown or updateConfig.
     */
    public SwipeGestureDetector(final Context context) {
        mSurfaceSession = new SurfaceSession();
        fullscreenFlagPackages = new ArrayList<>(Arrays.asList("com.ss.android.article.news",
                "com.ss.android.article.video", "com.qihoo.video"));
        excludedPackages = new ArrayList<>(Arrays.asList("com.vivo.vtouch"));
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        swipeStartRegionWidthShort = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_start_region_width_short);
        swipeStartRegionWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_start_region_width);
        swipeMinHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_min_height);
        notSupportCornerRadius = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_not_support_rect_line_corner);
        notSupportLineWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_not_support_rect_line_width);
        maxSpeed = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_slide_max_speed);
        maxSpeed2 = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_slide_max_speed_2);
        // The real size includes system bars, so the start region sits at the physical bottom of
        // the display.
        if (windowManager != null) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            fullscreenHeight = point.y;
        }
    }

    /**
     * Builds the crop for the app leash in its unscaled coordinates: a rect of size
     * currentAppBounds divided by scale, centered on currentAppBounds' center and expressed
     * relative to rectf2, the unscaled start-sized rect at that center. Example: start 1080x2400,
     * current 540x1000, scale 0.5 gives a 1080x2000 rect, crop (0,200,1080,2200); after the matrix
     * scales by 0.5 exactly 540x1000 stays visible.
     */
    private Rect calcCropRect(RectF rectf2, float scale) {
        RectF rectF = new RectF();
        rectF.left = currentAppBounds.centerX() - currentAppBounds.width()/(scale*2);
        rectF.right = currentAppBounds.centerX() + currentAppBounds.width()/(scale*2);
        rectF.top = currentAppBounds.centerY() - currentAppBounds.height()/(scale*2);
        rectF.bottom = currentAppBounds.centerY() + currentAppBounds.height()/(scale*2);
        Rect crop = new Rect();
        crop.left = (int)(rectF.left - rectf2.left);
        crop.top = (int)(rectF.top - rectf2.top);
        crop.right = crop.left + (int)rectF.width();
        crop.bottom = crop.top + (int)rectF.height();
        return crop;
    }

    /**
     * Maps the finger displacement to the app bounds for this frame, storing the result in
     * currentAppBounds unless it would fall below minWidth or minHeight. Landscape clamps edges
     * toward freeformDefaultBounds and keeps its aspect ratio once both edges reach it; portrait
     * interpolates from the display bounds toward a target rect centered on the default bounds,
     * then shrinks toward that target's center once the finger passes it.
     */
    private void calculateCurrentAppBounds(float offsetX, float offsetY) {
        // Returns only when both targets and start bounds are missing, which is the case while the
        // recents animation has not started yet.
        if (appTargets == null && startAppBounds.isEmpty()) {
            return;
        }
        float currentLeft;
        float currentTop;
        float currentRight;
        float currentBottom;
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                LogUtils.logDebug(TAG, "getMinLimited:" + minLimited + " displacementX:" + offsetX + " displacementY:"
                        + offsetY + " mCurrentAppStartBounds:" + startAppBounds + " mFreeformDefalutBounds:" + freeformDefaultBounds);
                float displacement;
                // Only rightward travel counts and it is capped at the start width, so a leftward
                // move leaves the right edge at the start position.
                if (offsetX < 0) {
                    displacement = 0.0f;
                } else {
                    displacement = Math.min(offsetX, startAppBounds.width());
                }
                float movedBottom = startAppBounds.bottom + offsetY;
                // Fraction of the way from the start right edge to the default right edge.
                // Example: default left 400, offsetX 200 gives 0.5.
                float scale = Math.min(1.0f * displacement / freeformDefaultBounds.left, 1.0f);
                float movedLeft = startAppBounds.left + offsetX;
                landscapeScale = Math.min(1.0f * displacement / 450.0f, 1.0f);
                // The left edge follows the finger until it reaches the default left edge, then
                // stays there.
                if (movedLeft > freeformDefaultBounds.left) {
                    currentLeft = freeformDefaultBounds.left;
                } else {
                    currentLeft = movedLeft;
                }
                // The bottom follows the finger upward but does not go above the default bottom at
                // this stage.
                if (movedBottom > freeformDefaultBounds.bottom) {
                    currentBottom = movedBottom;
                } else {
                    currentBottom = freeformDefaultBounds.bottom;
                }
                // Example: start right 2400, default right 1600, scale 0.5 gives a right edge of
                // 2000.
                currentRight = startAppBounds.right - scale * (startAppBounds.right - freeformDefaultBounds.right);
                // offsetY is negative on an upward swipe, so the top moves down by the same
                // amount, up to the default top.
                currentTop = -offsetY;
                if (!(currentTop < freeformDefaultBounds.top)) {
                    currentTop = freeformDefaultBounds.top;
                }
                // Records that the left edge clamped first; this choice persists until
                // releaseSurfaces and decides which edge drives the aspect ratio below.
                if (currentLeft == freeformDefaultBounds.left && currentBottom != freeformDefaultBounds.bottom && offsetX > 0) {
                    edgeReached = true;
                }
                // With both edges at the default, one edge keeps following the finger and the
                // other is derived from the default aspect ratio, so the rect shrinks further
                // without distorting.
                if (currentLeft == freeformDefaultBounds.left && currentBottom == freeformDefaultBounds.bottom) {
                    if (edgeReached) {
                        if (movedBottom > freeformDefaultBounds.top) {
                            currentBottom = movedBottom;
                        } else {
                            currentBottom = freeformDefaultBounds.top + 1;
                        }
                        // Width comes from the current height times default width over height,
                        // measured back from the default right edge; for an 800x600 default and a
                        // height of 450 the left edge lands 600 px left of that right edge. The +1
                        // floor keeps the height positive.
                        currentLeft = freeformDefaultBounds.right - (currentBottom - currentTop) * freeformDefaultBounds.width() / freeformDefaultBounds.height();
                    } else {
                        if (movedLeft < freeformDefaultBounds.right) {
                            currentLeft = movedLeft;
                        } else {
                            currentLeft = freeformDefaultBounds.right - 1;
                        }
                        // Height comes from the current width times default height over width; the
                        // -1 floor above keeps that width positive.
                        currentBottom = currentTop + (currentRight - currentLeft) * freeformDefaultBounds.height() / freeformDefaultBounds.width();
                    }
                }

                // When either size is below the minimum the method returns early, so the app stays
                // at the last allowed bounds instead of shrinking further.
                minLimited = (currentRight - currentLeft < minWidth || currentBottom - currentTop < minHeight) && !startAppBounds.isEmpty() && !freeformDefaultBounds.isEmpty();
                if (minLimited) return;
                currentAppBounds.set(currentLeft, currentTop, currentRight, currentBottom);
                LogUtils.logDebug(TAG, "calculateCurrentAppBounds mCurrentAppBounds:" + currentAppBounds + " mMinWidth:"  + minWidth + " mMinHeight:" + minHeight);
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_0:
                // On ROM 13 and later, portrait swipes are driven by vertical travel toward a rect
                // of the minimum size; older ROMs use horizontal travel toward a rect of the
                // maximum size.
                if (FtBuild.getRomVersion() >= 13) {
                    int boundsWidth = FreeformUtils.getInstance(context).getMinWidth(rotation);
                    int boundsHeight = FreeformUtils.getInstance(context).getMinHeight(rotation);
                    // Target rect of getMinWidth by getMinHeight centered on the default bounds'
                    // center; integer halving can make it one pixel narrower than the requested
                    // size.
                    Rect maxDefaultBounds = new Rect(freeformDefaultBounds.centerX() - boundsWidth / 2, freeformDefaultBounds.centerY() - boundsHeight / 2,
                            freeformDefaultBounds.centerX() + boundsWidth / 2, freeformDefaultBounds.centerY() + boundsHeight / 2);

                    float swipeDistance = Math.abs(offsetY);
                    if (swipeDistance < 0) {
                        swipeDistance = 0.0f;
                    } else {
                        swipeDistance = Math.min(swipeDistance, startAppBounds.height());
                    }
                    // Progress toward the target, capped at 1. Example: start bottom 2400, target
                    // bottom 1600, swipe up 400 gives 400 / 800 = 0.5, so left, right and top sit
                    // halfway between start and target.
                    portraitScale = Math.min(swipeDistance * 1f / (startAppBounds.bottom - maxDefaultBounds.bottom), 1.0f);
                    currentBottom = startAppBounds.bottom + offsetY;

                    // While the bottom is still below the target bottom, the other three edges
                    // interpolate by portraitScale; past it the rect shrinks about the target's
                    // center.
                    if (currentBottom >= maxDefaultBounds.bottom) {
                        currentLeft = startAppBounds.left + portraitScale * (maxDefaultBounds.left - startAppBounds.left);
                        currentRight = startAppBounds.right - portraitScale * (startAppBounds.right - maxDefaultBounds.right);
                        currentTop = startAppBounds.top + portraitScale * (maxDefaultBounds.top - startAppBounds.top);
                    } else {
                        // Example: target height 800, finger bottom 200 px above the target bottom
                        // gives (200 * 2) / 800 = 0.5, so width and height both halve around the
                        // center; at 1 the width reaches zero and the minimum check rejects it.
                        float scale2 = Math.min((maxDefaultBounds.bottom - (startAppBounds.bottom - swipeDistance)) * 2.0f / maxDefaultBounds.height(), 1.0f);
                        LogUtils.logDebug(TAG, "scale2:" + scale2 + " maxDefaultBounds:" + maxDefaultBounds +
                                " swipeDistance:" + swipeDistance + " displacementX:" + offsetY + " mCurrentAppStartBounds:" + startAppBounds);
                        currentLeft = maxDefaultBounds.left + maxDefaultBounds.width() * scale2 / 2.0f;
                        currentRight = maxDefaultBounds.right - maxDefaultBounds.width() * scale2 / 2.0f;
                        currentTop = maxDefaultBounds.top + scale2 * maxDefaultBounds.height() / 2.0f;
                    }
                } else {
                    // Older ROMs: the left edge follows the finger and the other edges move toward
                    // a maximum-size rect centered on the default bounds.
                    int boundsWidth = FreeformUtils.getInstance(context).getMaxWidth(rotation);
                    int boundsHeight = FreeformUtils.getInstance(context).getMaxHeight(rotation);
                    Rect maxDefaultBounds = new Rect(freeformDefaultBounds.centerX() - boundsWidth / 2, freeformDefaultBounds.centerY() - boundsHeight / 2,
                            freeformDefaultBounds.centerX() + boundsWidth / 2, freeformDefaultBounds.centerY() + boundsHeight / 2);

                    float swipeDistance;
                    if (offsetX < 0) {
                        swipeDistance = 0.0f;
                    } else {
                        swipeDistance = Math.min(offsetX, startAppBounds.width());
                    }
                    // Fraction of the distance to the target's left edge; with a target left of
                    // 200 and offsetX 100 it is 0.5.
                    portraitScale = Math.min(swipeDistance * 1f / maxDefaultBounds.left, 1.0f);
                    currentLeft = startAppBounds.left + offsetX;

                    // Until the left edge passes the target's left edge, right, top and bottom
                    // interpolate; beyond it they shrink toward the target center by scale2.
                    if (currentLeft <= maxDefaultBounds.left) {
                        currentRight = startAppBounds.right - portraitScale * (startAppBounds.right - maxDefaultBounds.right);
                        currentTop = startAppBounds.top + (maxDefaultBounds.top - startAppBounds.top) * portraitScale;
                        currentBottom = startAppBounds.bottom - portraitScale * (startAppBounds.bottom - maxDefaultBounds.bottom);
                    } else {
                        float scale2 = Math.min((swipeDistance - maxDefaultBounds.left) * 2.0f / maxDefaultBounds.width(), 1.0f);
                        LogUtils.logDebug(TAG, "scale2:" + scale2 + " maxDefaultBounds:" + maxDefaultBounds + " swipeDistance:" + swipeDistance + " displacementX:" + offsetX + " mCurrentAppStartBounds:" + startAppBounds);
                        currentRight = maxDefaultBounds.right - maxDefaultBounds.width() * scale2 / 2.0f;
                        currentTop = maxDefaultBounds.top + maxDefaultBounds.height() * scale2 / 2.0f;
                        currentBottom = maxDefaultBounds.bottom - scale2 * maxDefaultBounds.height() / 2.0f;
                    }
                }
                minLimited = (currentRight - currentLeft < minWidth || currentBottom - currentTop < minHeight) && !startAppBounds.isEmpty() && !freeformDefaultBounds.isEmpty();
                if (minLimited) return;
                currentAppBounds.set(currentLeft, currentTop, currentRight, currentBottom);
                LogUtils.logDebug(TAG, "calculateCurrentAppBounds portrait mCurrentAppBounds:" + currentAppBounds + " mMinWidth:" + minWidth + " mMinHeight:" + minHeight);
                break;
            // Rotation -1, before the first down or updateConfig, leaves the bounds untouched.
            default:
                return;
        }
    }

    /**
     * Sets alpha on the first wallpaper target whose mode equals the given mode and shows it;
     * later targets with the same mode are left alone because of the break.
     */
    private void setBarAlpha(float fraction, int mode) {
        if (wallpaperTargets != null) {
            for (int i = 0; i < wallpaperTargets.length; ++i) {
                RemoteAnimationTarget target = wallpaperTargets[i];
                if (target.mode == mode) {
                    try {
                        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                            transaction.setAlpha(target.leash, fraction);
                            transaction.show(target.leash);
                            transaction.apply();
                            LogUtils.logDebug(TAG, "set bar alpha:" + fraction + " mode:" + mode);
                        }
                    } catch (Exception e) {
                        LogUtils.logError(TAG, "onAnimationStart:transaction-e = " + e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fades the wallpaper target of the given mode from 0 to 1. Its end or cancel listener
     * restores acceptingTouch and then, as requested, finishes recents and releases surfaces, so
     * the finish happens only after the fade.
     */
    private void runShowStatusBarAnim(final int mode, final boolean releaseSurfaces, final boolean finishRecent, final boolean changeToFreeform) {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        // A fast slide uses a 100 ms fade that starts after a 100 ms delay; otherwise the fade
        // takes 200 ms and starts at once.
        if (inSlideFast) {
            anim.setDuration(100);
        } else {
            anim.setDuration(200);
        }
        anim.setInterpolator(Interpolators.LINEAR);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                setBarAlpha(fraction, mode);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator anim) {
                super.onAnimationCancel(anim);
                acceptingTouch = true;
                if (finishRecent) {
                    finishRecentAnim(changeToFreeform);
                }
                if (releaseSurfaces) {
                    releaseSurfaces();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                LogUtils.logDebug(TAG, "show status bar anim end");
                acceptingTouch = true;
                if (finishRecent) {
                    finishRecentAnim(changeToFreeform);
                }
                if (releaseSurfaces) {
                    releaseSurfaces();
                }
            }
        });
        if (inSlideFast) {
            anim.setStartDelay(100);
        }
        anim.start();
    }

    /**
     * Derives launch bounds centered on currentAppBounds: one dimension is clamped between the
     * minimum and maximum freeform size and the other follows the default aspect ratio, then the
     * controller's adjustBounds gets the final say. Sizes come from the full-mode getters when
     * SmartMultWindowUtils.isLandscape is set.
     */
    private void calculateFreeformLaunchBounds(Rect inOut) {
        final int freeformMaxHeight = !SmartMultWindowUtils.isLandscape ? FreeformUtils.getInstance(context).getMaxHeight(rotation) : FreeformUtils.getInstance(context).getFullMaxHeight();
        final int freeformMaxWidth = !SmartMultWindowUtils.isLandscape ? FreeformUtils.getInstance(context).getMaxWidth(rotation) : FreeformUtils.getInstance(context).getFullMaxWidth();
        final int freeformMinHeight = !SmartMultWindowUtils.isLandscape ? FreeformUtils.getInstance(context).getMinHeight(rotation) : FreeformUtils.getInstance(context).getFullMinHeight();
        final int freeformMinWidth = !SmartMultWindowUtils.isLandscape ? FreeformUtils.getInstance(context).getMinWidth(rotation) : FreeformUtils.getInstance(context).getFullMinWidth();
        final int freeformDefaultHeight = !SmartMultWindowUtils.isLandscape ? FreeformUtils.getInstance(context).getPortraitDefaultHeight() : FreeformUtils.getInstance(context).getFullDefaultHeight();
        final int freeformDefaultWidth = !SmartMultWindowUtils.isLandscape ? FreeformUtils.getInstance(context).getPortraitDefaultWidth() : FreeformUtils.getInstance(context).getFullDefaultWidth();

        int currentCenterX = (int) currentAppBounds.centerX();
        int currentCenterY = (int) currentAppBounds.centerY();

        // Portrait on ROM 13 and later is width-driven. Example: min width 400, max 700, default
        // 600x1000, current width 500 gives a 500x833 rect; widths up to 400 give the minimum size
        // and widths above 700 the maximum size.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && FtBuild.getRomVersion() >= 13) {
            if (!(currentAppBounds.width() <= freeformMinWidth)) {
                if (currentAppBounds.width() > freeformMinWidth && currentAppBounds.width() <= freeformMaxWidth) {
                    float defaultHeight = (float) currentAppBounds.width() * (float) freeformDefaultHeight / (float) freeformDefaultWidth;
                    int left = currentCenterX - (int) (currentAppBounds.width() / 2);
                    int top = currentCenterY - (int) (defaultHeight / 2);
                    int right = left + (int) currentAppBounds.width();
                    int bottom = top + (int) defaultHeight;
                    inOut.set(left, top, right, bottom);
                } else if (currentAppBounds.width() > freeformMaxWidth) {
                    int left = currentCenterX - (int) (freeformMaxWidth / 2);
                    int top = currentCenterY - (int) (freeformMaxHeight / 2);
                    int right = left + freeformMaxWidth;
                    int bottom = top + freeformMaxHeight;
                    inOut.set(left, top, right, bottom);
                }
            } else {
                int left = currentCenterX - (int) (freeformMinWidth / 2);
                int top = currentCenterY - (int) (freeformMinHeight / 2);
                int right = left + freeformMinWidth;
                int bottom = top + freeformMinHeight;
                inOut.set(left, top, right, bottom);
            }
        } else {
            // Other cases are height-driven: the width is derived from the height with the default
            // aspect ratio, with the same minimum and maximum fallbacks.
            if (!(currentAppBounds.height() <= freeformMinHeight)) {
                if (currentAppBounds.height() > freeformMinHeight && currentAppBounds.height() <= freeformMaxHeight) {
                    float defaultWidth = (float) currentAppBounds.height() * (float) freeformDefaultWidth / (float) freeformDefaultHeight;
                    int left = currentCenterX - (int) (defaultWidth / 2);
                    int top = currentCenterY - (int) (currentAppBounds.height() / 2);
                    int right = left + (int) defaultWidth;
                    int bottom = top + (int) currentAppBounds.height();
                    inOut.set(left, top, right, bottom);
                } else if (currentAppBounds.height() > freeformMaxHeight) {
                    int left = currentCenterX - (int) (freeformMaxWidth / 2);
                    int top = currentCenterY - (int) (freeformMaxHeight / 2);
                    int right = left + freeformMaxWidth;
                    int bottom = top + freeformMaxHeight;
                    inOut.set(left, top, right, bottom);
                }
            } else {
                int left = currentCenterX - (int) (freeformMinWidth / 2);
                int top = currentCenterY - (int) (freeformMinHeight / 2);
                int right = left + freeformMinWidth;
                int bottom = top + freeformMinHeight;
                inOut.set(left, top, right, bottom);
            }
        }

        // After a fast fling, if the app is still at least as large as the default freeform bounds
        // in both dimensions, those default bounds replace the computed rect.
        if (inSlideFast) {
            freeformDefaultBounds = FreeFormController.getInstance(context).getDefaultFreeformBounds();
            if (currentAppBounds.width() >= freeformDefaultBounds.width() && currentAppBounds.height() >= freeformDefaultBounds.height()) {
                inOut.set(freeformDefaultBounds);
            }
        }
        // adjustBounds runs last, so any value set above can still be moved or resized by the
        // controller.
        inOut.set(FreeFormController.getInstance(context).adjustBounds(inOut.left, inOut.top, inOut.right, inOut.bottom));

        LogUtils.logInfo(TAG, "calculateFreeformLaunchBounds inOut:" + inOut + " mCurrentAppBounds:" + currentAppBounds
                + " freeformMaxHeight:" + freeformMaxHeight + " freeformMaxWidth:" + freeformMaxWidth
                + " freeformMinHeight:" + freeformMinHeight + " freeformMinWidth:" + freeformMinWidth
                + " freeformDefaultHeight:" + freeformDefaultHeight + " freeformDefaultWidth:" + freeformDefaultWidth
                + " mRotation:" + rotation + " fullscreenmode:" + SmartMultWindowUtils.isLandscape);
    }

    /**
     * Positions every non-home app leash at rectF during the return-to-fullscreen animation, with
     * the same scale-to-cover and crop as applyCurrentAppBounds. If the red frame is shown and no
     * show animation runs, the frame is redrawn to follow the app.
     */
    private void applyUpdatedBounds(RectF rectF) {
        if (appTargets != null) {
            for (int i = 0; i < appTargets.length; ++i) {
                RemoteAnimationTarget target = appTargets[i];
                if (target.windowConfiguration.getActivityType() == WindowConfiguration.ACTIVITY_TYPE_HOME) {
                    continue;
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    transformMatrix.setTranslate(target.position.x, target.position.y);
                } else {
                    transformMatrix.setTranslate(0, 0);
                }
                RectF rectf = new RectF();
                RectF rectf2 = new RectF();
                float width = startAppBounds.width();
                float height = startAppBounds.height();
                // The larger of the two ratios makes the scaled full-screen content cover rectF;
                // the crop then trims the excess along the other axis.
                float scale = Math.max(rectF.width() / width, rectF.height() / height);
                rectf.left = rectF.centerX() - (startAppBounds.width() * scale) / 2;
                rectf.right = rectF.centerX() + (startAppBounds.width() * scale) / 2;
                rectf.top = rectF.centerY() - (startAppBounds.height() * scale) / 2;
                rectf.bottom = rectF.centerY() + (startAppBounds.height() * scale) / 2;
                rectf2.left = rectF.centerX() - startAppBounds.width() / 2;
                rectf2.right = rectF.centerX() + startAppBounds.width() / 2;
                rectf2.top = rectF.centerY() - startAppBounds.height() / 2;
                rectf2.bottom = rectF.centerY() + startAppBounds.height() / 2;
                // Maps the start bounds onto the start-sized rect scaled by scale and centered on
                // rectF; on Q and earlier the translation set above is replaced by this call.
                transformMatrix.setRectToRect(startAppBounds, rectf, Matrix.ScaleToFit.FILL);
                RectF rectF3 = new RectF();
                // Same crop as calcCropRect, but centered on rectF rather than currentAppBounds.
                rectF3.left = rectF.centerX() - rectF.width()/(2 * scale);
                rectF3.right = rectF.centerX() + rectF.width()/(2 * scale);
                rectF3.top = rectF.centerY() - rectF.height()/(2 * scale);
                rectF3.bottom = rectF.centerY() + rectF.height()/(2 * scale);
                Rect crop = new Rect();
                crop.left = (int)(rectF3.left - rectf2.left);
                crop.top = (int)(rectF3.top - rectf2.top);
                crop.right = crop.left + (int)rectF3.width();
                crop.bottom = crop.top + (int)rectF3.height();
                captureScale = scale;
                try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                    tx.setWindowCrop(target.leash, crop);
                    tx.setMatrix(target.leash, transformMatrix, matrixValues);
                    tx.setLayer(target.leash, target.prefixOrderIndex);
                    // Radius grows with the width relative to the minimum width and is divided by
                    // scale to offset the matrix scaling of the layer. Example: width 540,
                    // minWidth 400, base radius 20, scale 0.5 gives 54, capped to 52 on ROMs
                    // before 13.
                    float cornerRadius = rectF.width() / minWidth * notSupportCornerRadius / scale;
                    if (FtBuild.getRomVersion() >= 13) {
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                            cornerRadius = (rectF.height() / minHeight) * notSupportCornerRadius * 1.3f / scale;
                            if (cornerRadius > 80) {
                                cornerRadius = 80;
                            }
                        } else {
                            if (cornerRadius > 80) {
                                cornerRadius = 80;
                            }
                        }
                    } else {
                        if (cornerRadius > 52) {
                            cornerRadius = 52;
                        }
                    }
                    tx.setCornerRadius(target.leash, cornerRadius);
                    tx.setVisibility(target.leash, true);
                    tx.apply();
                } catch (Exception e) {
                    LogUtils.logInfo(TAG, "applyUpdatedBounds app : " + e);
                }
                // While the red frame is shown it is redrawn at each frame's bounds so it stays on
                // the returning app.
                if (showAnimator == null && notSupportShown) {
                    currentAppBounds.set(rectF);
                    drawSurface(currentAppBounds);
                }
                lastAppliedBounds.set(rectF);
            }
        }
    }

    /**
     * Optionally hides the mode-4 wallpaper layers, then asks the system to finish the recents
     * animation through SystemServicesProxy, and finally dismisses the blur view. Nothing is
     * finished when no controller or wallpaper targets are held.
     */
    private void finishRecentAnim(boolean changeToFreeform) {
        LogUtils.logInfo(TAG, "finishRecentAnim mController:" + mController + " changeToFreeform:" + changeToFreeform);
        if (mController != null && wallpaperTargets != null) {
            if (changeToFreeform) {
                for (int i = 0; i < wallpaperTargets.length; ++i) {
                    RemoteAnimationTarget target = wallpaperTargets[i];
                    LogUtils.logDebug(TAG, "finishRecentAnim:wallpaper mode = " + target.mode);
                    // When switching to freeform, wallpaper targets of mode 4 are left visible
                    // with alpha 0.
                    if (target.mode == 4) {
                        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                            transaction.setAlpha(target.leash, 0f);
                            transaction.setVisibility(target.leash, true);
                            transaction.apply();
                        } catch (Exception e) {
                            LogUtils.logInfo(TAG, "finishRecentAnim:transaction-e = " + e);
                        }
                    }
                }
            }
            try {
                SystemServicesProxy.getInstance(context).finishFreeformRecentAnim(mController, changeToFreeform, false, 3);
            } catch (Exception e) {
                LogUtils.logInfo(TAG, "finishRecentAnim:e = " + e.getMessage());
            }
        }
        // If the screenshot fade-out has started, the blur view is dismissed 150 ms later rather
        // than at once, matching that fade's start delay.
        if (appDisappearAnimator != null && appDisappearAnimator.isStarted()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FreeFormController.getInstance(context).blurViewService != null && blurViewShown) {
                        try {
                            FreeFormController.getInstance(context).blurViewService.dismissBlurView();
                            blurViewShown = false;
                            LogUtils.logInfo(TAG, "finishRecentAnim dismissBlurView");
                        } catch (RemoteException re) {
                            LogUtils.logInfo(TAG, "dismissBlurView e:" + re);
                        }
                    }
                }
            }, 150);
        } else {
            if (FreeFormController.getInstance(context).blurViewService != null && blurViewShown) {
                try {
                    FreeFormController.getInstance(context).blurViewService.dismissBlurView();
                    blurViewShown = false;
                    LogUtils.logInfo(TAG, "finishRecentAnim dismissBlurView 2");
                } catch (RemoteException re) {
                    LogUtils.logInfo(TAG, "dismissBlurView e:" + re);
                }
            }
        }
    }

    /**
     * navigationMode 1 selects the narrow start region in onActionDown.
     */
    private boolean isNavigationBarLong() {
        final boolean res = (1 == ScreenObserverService.navigationMode);
        LogUtils.logDebug(TAG, "isNavigationBarLong res = " + res);
        return res;
    }

    /**
     * Applies animated bounds during the start-up animation: same transform and crop as
     * applyCurrentAppBounds, but for a passed rect, without touching cropRect, and without the
     * indicator-leash or slide-fast checks.
     */
    private void applyStartUpBounds(RectF rectF) {
        if (appTargets != null) {
            boolean needDrawLine = false;
            // The indicator counts as wanted once the bottom has risen, or the left edge has moved
            // right, by more than swipeMinHeight; for a supported app with
            // AppConfig.isRestricted() only the vertical move counts.
            boolean needDrawLine2 = (startAppBounds.bottom - rectF.bottom) > swipeMinHeight;
            boolean needDrawLine3 = (rectF.left - startAppBounds.left) > swipeMinHeight;
            if (!currentAppSupportFreeform || !AppConfig.isRestricted()) {
                needDrawLine = needDrawLine2 || needDrawLine3;
            } else {
                needDrawLine = needDrawLine2;
            }
            // Once the red frame is shown, the app is held at the frame's bounds while the
            // indicator is still wanted, so it does not drift away from the frame.
            if (notSupportShown && needDrawLine) {
                if (notSupportedBounds.isEmpty()) {
                    notSupportedBounds.set(rectF);
                }
                LogUtils.logDebug(TAG, "applyStartUpBounds return rectF:" + rectF + " mNotSupportedBounds:" + notSupportedBounds);
                return;
            }
            for (int i = 0; i < appTargets.length; ++i) {
                RemoteAnimationTarget target = appTargets[i];
                if (target.windowConfiguration.getActivityType() == WindowConfiguration.ACTIVITY_TYPE_HOME) {
                    continue;
                }
                LogUtils.logDebug(TAG, "applyStartUpBounds app :" + target.taskInfo + " app:" + target.leash);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    transformMatrix.setTranslate(target.position.x, target.position.y);
                } else {
                    transformMatrix.setTranslate(0, 0);
                }
                RectF rectf = new RectF();
                RectF rectf2 = new RectF();
                float width = startAppBounds.width();
                float height = startAppBounds.height();
                float scale = Math.max(rectF.width() / width, rectF.height() / height);
                rectf.left = rectF.centerX() - (startAppBounds.width() * scale) / 2;
                rectf.right = rectF.centerX() + (startAppBounds.width() * scale) / 2;
                rectf.top = rectF.centerY() - (startAppBounds.height() * scale) / 2;
                rectf.bottom = rectF.centerY() + (startAppBounds.height() * scale) / 2;
                rectf2.left = rectF.centerX() - startAppBounds.width() / 2;
                rectf2.right = rectF.centerX() + startAppBounds.width() / 2;
                rectf2.top = rectF.centerY() - startAppBounds.height() / 2;
                rectf2.bottom = rectF.centerY() + startAppBounds.height() / 2;
                transformMatrix.setRectToRect(startAppBounds, rectf, Matrix.ScaleToFit.FILL);
                RectF rectF3 = new RectF();
                rectF3.left = rectF.centerX() - rectF.width()/(2 * scale);
                rectF3.right = rectF.centerX() + rectF.width()/(2 * scale);
                rectF3.top = rectF.centerY() - rectF.height()/(2 * scale);
                rectF3.bottom = rectF.centerY() + rectF.height()/(2 * scale);
                Rect crop = new Rect();
                crop.left = (int)(rectF3.left - rectf2.left);
                crop.top = (int)(rectF3.top - rectf2.top);
                crop.right = crop.left + (int)rectF3.width();
                crop.bottom = crop.top + (int)rectF3.height();
                captureScale = scale;

                try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                    tx.setWindowCrop(target.leash, crop);
                    tx.setMatrix(target.leash, transformMatrix, matrixValues);
                    tx.setLayer(target.leash, target.prefixOrderIndex);
                    float cornerRadius = rectF.width() / minWidth * notSupportCornerRadius / scale;
                    if (FtBuild.getRomVersion() >= 13) {
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                            cornerRadius = (rectF.height() / minHeight) * notSupportCornerRadius * 1.3f / scale;
                            LogUtils.logDebug(TAG, "current corner:"+cornerRadius);
                            if (cornerRadius > 80) {
                                cornerRadius = 80;
                            }
                        } else {
                            if (cornerRadius > 80) {
                                cornerRadius = 80;
                            }
                        }
                    } else {
                        if (cornerRadius > 52) {
                            cornerRadius = 52;
                        }
                    }
                    tx.setCornerRadius(target.leash, cornerRadius);
                    tx.setVisibility(target.leash, true);
                    tx.apply();
                } catch (Exception e) {
                    LogUtils.logInfo(TAG, "applyUpdatedBounds app : " + e);
                }
                LogUtils.logDebug(TAG, "applyStartUpBounds crop:" + crop + " rectf:" + rectf + " rectf2:" + rectf2 + " rectF:" + rectF + " indicatorLineShowed:" + indicatorLineShowed + " mShowAnim:" + showAnimator + " needDrawLine:" + needDrawLine + " indicatorLineDismissed:" + indicatorLineDismissed);
                boolean speedLimit = false;
                if (showAnimator == null && !notSupportShown && needDrawLine && !indicatorLineDismissed) {
                    // On ROM 13 and later a supported app gets no indicator frame while moving;
                    // only unsupported apps and older ROMs draw here.
                    if (FtBuild.getRomVersion() >= 13 && currentAppSupportFreeform) {
                    } else {
                        if (inSwipeToFreeform) {
                            // Velocity is computed per second; a supported app moving faster than
                            // maxSpeed2 before any frame was drawn gets the indicator dismissed
                            // for this gesture instead.
                            velocityTracker.computeCurrentVelocity(1000);
                            final float xVelocity = velocityTracker.getXVelocity();
                            final float yVelocity = velocityTracker.getYVelocity();
                            LogUtils.logDebug(TAG, "2 xVelocity:" + xVelocity + " yVelocity:" + yVelocity);
                            if (!surfaceDrawn && currentAppSupportFreeform && (xVelocity > maxSpeed2 || yVelocity > maxSpeed2)) {
                                speedLimit = true;
                                LogUtils.logDebug(TAG, "set speed get limited 2");
                            }
                        }
                        if (!speedLimit) {
                            drawSurface(rectF);
                        } else {
                            indicatorLineDismissed = true;
                            LogUtils.logDebug(TAG, "speed get limited, skip drawsurface 2");
                        }
                    }
                }
                lastAppliedBounds.set(rectF);
                // The show animation starts only after a frame is on the surface; when the
                // indicator is no longer wanted, a running show animation is cancelled and the
                // fade-out starts unless one is already running.
                if (!indicatorLineShowed && surfaceDrawn && showAnimator == null && needDrawLine && !indicatorLineDismissed) {
                    if (!speedLimit) {
                        runShowAnimation();
                    } else {
                        LogUtils.logDebug(TAG, "speed get limited, skip runShowAnimation 2");
                    }
                } else if (indicatorLineShowed && !needDrawLine) {
                    if (showAnimator != null && showAnimator.isRunning()) {
                        showAnimator.cancel();
                    }
                    if (disappearAnimator == null || !disappearAnimator.isRunning()){
                        runDisappearAnimation();
                    }
                }
            }
        }
    }

    /**
     * navigationMode 0 means recents is started from onActionMove instead of onActionDown.
     */
    private boolean isNavigationGestureOff() {
        boolean res = (ScreenObserverService.navigationMode == 0);
        LogUtils.logDebug(TAG, "isNavigationGestureOff res = " + res);
        return res;
    }

    /**
     * Called from onActionUp; addMotionEvent obtains a new tracker on the next event.
     */
    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Redraws the indicator layer: a red frame plus a one-time toast for unsupported apps, or a
     * white frame whose alpha fades with swipe distance for supported apps. Does nothing if the
     * surface is missing or its canvas cannot be locked.
     */
    private void drawSurface(RectF rectF) {
        if (indicatorSurface == null) return;
        Canvas canvas = null;
        try {
            canvas =  indicatorSurface.lockCanvas(null);
        } catch (Exception e) {
        }
        if (canvas != null) {
            LogUtils.logDebug(TAG, "drawSurface");
            // Radius grows with width relative to minWidth; portrait on ROM 13 and later uses
            // height instead, and each branch caps the value.
            float cornerRadius3 = rectF.width() / minWidth * notSupportCornerRadius * 1.3f;
            if (FtBuild.getRomVersion() >= 13) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    cornerRadius3 = (rectF.height() / minHeight) * notSupportCornerRadius * 1.3f;
                    LogUtils.logDebug(TAG, "drawSurface current corner:" + cornerRadius3);
                    if (cornerRadius3 > 80) {
                        cornerRadius3 = 80;
                    }
                } else {
                    if (cornerRadius3 > 80) {
                        cornerRadius3 = 80;
                    }
                }
            } else {
                if (cornerRadius3 > 56 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                    cornerRadius3 = 56;
                } else if (cornerRadius3 > 46 && !currentAppSupportFreeform && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                    cornerRadius3 = 46;
                }
            }
            if (!currentAppSupportFreeform) {
                Paint paint;
                RectF drawRectF;
                paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setAntiAlias(true);//AntiAlias:抗锯齿
                paint.setStrokeWidth(notSupportLineWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xfff55353);
                // The stroke is centered on the path, so pushing the rect out by half the line
                // width, minus one pixel of overlap, keeps the red line outside the app bounds.
                float adjustOffset = notSupportLineWidth * 1.0f / 2 - 1;
                drawRectF = new RectF(rectF.left - adjustOffset, rectF.top - adjustOffset, rectF.right + adjustOffset, rectF.bottom + adjustOffset);
                canvas.drawRoundRect(drawRectF, cornerRadius3, cornerRadius3, paint);
                // The toast is shown only on the first red draw of a gesture; later redraws keep
                // it, and any previous toast is cancelled first.
                if (!notSupportShown) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, R.string.string_vivo_smartmultiwindow_freeform_nonsupport_text_pad, Toast.LENGTH_SHORT);
                    toast.show();
                }
                if (notSupportedBounds.isEmpty()) {
                    notSupportedBounds.set(rectF);
                }
                LogUtils.logDebug(TAG, "set not support true , draw not support rect :" + drawRectF + " rectF:" + rectF);
                notSupportShown = true;
            } else {
                // Alpha from travel: 255 up to dismissStart, linear down to 0 at dismissEnd, and 0
                // beyond it, which also dismisses the indicator. Example: dismissStart 100,
                // dismissEnd 300, travel 200 gives (1 - 100 / 200) * 255 = 127.
                int alpha = 0;
                final float moveDistance = rectF.left - startAppBounds.left;
                if (FtBuild.getRomVersion() >= 13 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                    // Portrait on ROM 13 and later measures vertical travel of the bottom edge;
                    // other cases measure horizontal travel of the left edge.
                    float cuboMoveDistance = startAppBounds.bottom - rectF.bottom;
                    float subDistance = dismissEnd - dismissStart;
                    if (cuboMoveDistance > dismissStart && cuboMoveDistance <= dismissEnd) {
                        alpha = (int)((1 - (cuboMoveDistance - dismissStart)/subDistance) * 255);
                    } else if (cuboMoveDistance <= dismissStart) {
                        alpha = 255;
                    } else if (cuboMoveDistance > dismissEnd) {
                        alpha = 0;
                        indicatorLineDismissed = true;
                    }
                } else {
                    float subDistance = dismissEnd - dismissStart;
                    if (moveDistance > dismissStart && moveDistance <= dismissEnd) {
                        alpha = (int)((1 - (moveDistance - dismissStart) / subDistance) * 255);
                    } else if (moveDistance <= dismissStart) {
                        alpha = 255;
                    } else if (moveDistance > dismissEnd) {
                        alpha = 0;
                        indicatorLineDismissed = true;
                    }
                }
                LogUtils.logDebug(TAG, "alpha:" + alpha);
                Paint paint;
                RectF drawRectF;
                paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setAntiAlias(true);//AntiAlias:抗锯齿
                paint.setStrokeWidth(notSupportLineWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                paint.setAlpha(alpha);
                // The gap between app and frame is 36 px scaled by 1 minus 1.5 times the swipe
                // progress, reaching zero at two-thirds progress. Example: portraitScale 0.4 gives
                // 1 - 0.6 = 0.4, a 14.4 px gap.
                float scale = 1.0f;
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    scale = 1 - Math.min(landscapeScale * 1.5f, 1.0f);
                } else {
                    scale = 1 - Math.min(portraitScale * 1.5f, 1.0f);
                }
                float adjustOffset = scale * 36.0f + notSupportLineWidth * 1.0f / 2 - 1;
                drawRectF = new RectF(rectF.left - adjustOffset, rectF.top - adjustOffset, rectF.right + adjustOffset, rectF.bottom + adjustOffset);
                canvas.drawRoundRect(drawRectF, cornerRadius3, cornerRadius3, paint);
            }
            // Posting the canvas is what marks the surface as drawn, which lets the show animation
            // start.
            indicatorSurface.unlockCanvasAndPost(canvas);
            surfaceDrawn = true;
        }
    }

    private boolean isNotInSetupWizard() {
        // A missing setting reads as 1, so the device counts as past setup unless the value is
        // explicitly something else.
        final int value = Settings.System.getInt(context.getContentResolver(), "setup_wizard_has_run", 1);
        LogUtils.logDebug(TAG, "isNotInSetupWizard value:" + value);
        return (1 == value);
    }

    /**
     * Only blocks in landscape, and only for apps that do not support freeform.
     */
    private boolean isInGameMode() {
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            int value = 0;
            try {
                value = Settings.System.getInt(context.getContentResolver(), "is_game_mode", 0);
            } catch (Exception e) {
                LogUtils.logError(TAG, "isInGameModeNotSupport e:" + e);
            }
            LogUtils.logDebug(TAG, "isInGameMode:" + value);
            return (1 == value && !currentAppSupportFreeform);
        }
        return false;
    }

    /**
     * True only when the setting string equals "true", ignoring case; a missing setting reads as
     * off.
     */
    private boolean isChildrenMode() {
        if (context == null) {
            return false;
        }
        boolean childrenModeOn = false;
        String childrenMode = Settings.System.getString(context.getContentResolver(), "vivo_children_mode_enable");
        if (childrenMode != null) {
            childrenModeOn = childrenMode.equalsIgnoreCase("true");
        }
        LogUtils.logDebug(TAG, "isChildrenMode :" + childrenModeOn);
        return childrenModeOn;
    }

    private boolean isSuperPowerSave() {
        String mode = SystemProperties.get("sys.super_power_save");
        if ("on".equals(mode)) {
            LogUtils.logDebug(TAG, "isSuperPowerSave !");
            return true;
        }
        return false;
    }

    private boolean isScreenLocked() {
        boolean isLocked = SmartMultWindowUtils.isScreenLocked(context);
        if (isLocked) {
            LogUtils.logWarn(TAG, " isScreenLocked !");
            return true;
        }
        return false;
    }

    private boolean isInLockTaskMode() {
        boolean mIsInLockTaskMode = LockTaskModeUtils.isInLockTaskMode(context);
        if (mIsInLockTaskMode) {
            LogUtils.logWarn(TAG, "isInLockTaskMode.");
            return true;
        }
        return false;
    }

    /**
     * Animates the app from its full-screen start bounds to the bounds under the finger; each
     * frame goes through applyStartUpBounds, while applyCurrentAppBounds keeps moving the end
     * point with updateEndBounds.
     */
    private void startUpToFreeformAnim() {
        RectF rectF = new RectF(startAppBounds);
        RectF rectF2 = new RectF(currentAppBounds);
        swipeAnimator.animateStartUp(rectF, rectF2, new FreeformAnimator.AnimationListener() {
            @Override
            public void onAnimationStart() {
                LogUtils.logInfo(TAG, "startUpToFreeformAnim onStart");
                startUpAnimating = true;
            }

            @Override
            public void onAnimationUpdate(RectF current) {
                LogUtils.logInfo(TAG, "startUpToFreeformAnim startRect:" + rectF + " current:" + current + " endRect:" + rectF2);
                applyStartUpBounds(current);
            }

            @Override
            public void onAnimationEnd() {
                LogUtils.logInfo(TAG, "startUpToFreeformAnim onEnd");
                startUpAnimating = false;
            }

            @Override
            public void onAnimationCancel() {
                LogUtils.logInfo(TAG, "startUpToFreeformAnim onCancel");
                startUpAnimating = false;
            }
        });
    }

    /**
     * Animates the app from its last shown bounds, or the start bounds if none were applied, into
     * freeformLaunchBounds while the mode-3 wallpaper fades in. At the end it replaces the app
     * with a screenshot on the indicator layer and finishes recents as a freeform change.
     */
    private void startAppToFreeformAnim() {
        LogUtils.logDebug(TAG, "startAppToFreeformAnim mFreeformLaunchBounds:" + freeformLaunchBounds + " mCurrentAppBounds:" + currentAppBounds + " mLastAppliedBounds:" + lastAppliedBounds);
        RectF rectF = new RectF(lastAppliedBounds.isEmpty() ? startAppBounds : lastAppliedBounds);
        RectF rectF2 = new RectF(freeformLaunchBounds.left, freeformLaunchBounds.top, freeformLaunchBounds.right, freeformLaunchBounds.bottom);
        swipeAnimator.animateToFreeform(rectF, rectF2, new FreeformAnimator.AnimationListener() {
            @Override
            public void onAnimationUpdate(RectF current) {
                LogUtils.logDebug(TAG, "startAppToFreeformAnim startRect:" + rectF + " current:" + current + " endRect:" + rectF2);
                // Each frame goes through applyCurrentAppBounds, so the crop and capture scale
                // stay in sync for the screenshot taken at the end.
                currentAppBounds.set(current);
                applyCurrentAppBounds();
            }

            @Override
            public void onAnimationEnd() {
                LogUtils.logDebug(TAG, "startAppToFreeformAnim end");
                showAppScreenshot();
                finishRecentAnim(true);
            }
        });
        runShowStatusBarAnim(3, false, false, true);
    }

    /**
     * Captures each non-home app leash with the last crop and scale, draws it into the indicator
     * layer clipped to rounded currentAppBounds, makes the layer fully visible, then fades it out
     * over 250 ms after 150 ms and releases all surfaces when the fade ends or is cancelled.
     */
    private void showAppScreenshot() {
        if (indicatorLeash != null && appTargets != null) {
            for (int i = 0; i < appTargets.length; ++i) {
                RemoteAnimationTarget target = appTargets[i];
                if (target.windowConfiguration.getActivityType() == WindowConfiguration.ACTIVITY_TYPE_HOME) {
                    continue;
                }

                Rect frame = new Rect((int)currentAppBounds.left, (int)currentAppBounds.top, (int)currentAppBounds.right,
                        (int)currentAppBounds.bottom);
                ScreenCapture.ScreenshotHardwareBuffer buffer =
                        ScreenCapture.captureLayers(target.leash, cropRect, captureScale);
                if (buffer != null) {
                    // The hardware buffer is copied into a software ARGB_8888 bitmap so it can be
                    // drawn on the canvas from lockCanvas.
                    Bitmap bitmap = Bitmap.wrapHardwareBuffer(buffer.getHardwareBuffer(),
                            buffer.getColorSpace()).copy(Bitmap.Config.ARGB_8888, false);

                    Canvas canvas = null;
                    try {
                        canvas = indicatorSurface.lockCanvas(null);
                    } catch (Exception e) {
                    }
                    if (canvas != null && bitmap != null) {
                        LogUtils.logInfo(TAG, "draw app screeshot");
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        Paint p = new Paint();
                        RectF rectF = new RectF(frame);
                        p.setAntiAlias(true);
                        canvas.drawARGB(0, 0, 0, 0);
                        p.setColor(0xff424242);
                        float cornerRadius1 = rectF.width() / minWidth * notSupportCornerRadius;
                        if (FtBuild.getRomVersion() >= 13) {
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                cornerRadius1 = (rectF.height() / minHeight) * notSupportCornerRadius * 1.3f;
                                LogUtils.logDebug(TAG, "drawSurface current corner:" + cornerRadius1);
                                if (cornerRadius1 > 80) {
                                    cornerRadius1 = 80;
                                }
                            } else {
                                if (cornerRadius1 > 80) {
                                    cornerRadius1 = 80;
                                }
                            }
                        } else {
                            if (cornerRadius1 > 46) {
                                cornerRadius1 = 46;
                            }
                        }
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)rectF.width(), (int)rectF.height(), false);//缩放
                        canvas.drawRoundRect(rectF, cornerRadius1, cornerRadius1, p);
                        // The gray rounded rect supplies the shape; SRC_IN keeps the bitmap only
                        // where that rect was drawn, giving the screenshot rounded corners.
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(scaledBitmap, (float)frame.left, (float)frame.top, p);
                    }
                    if (indicatorSurface != null && canvas != null) {
                        indicatorSurface.unlockCanvasAndPost(canvas);
                        try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                            if (indicatorLeash != null) {
                                tx.setAlpha(indicatorLeash, 1.0f);
                                tx.setVisibility(indicatorLeash, true);
                            }
                            tx.apply();
                        } catch (Exception e) {
                            LogUtils.logError(TAG, "show app screenshot : " + e);
                        }
                    }
                }
            }
        }

        // The disappear animator is created even if no screenshot was drawn, so releaseSurfaces
        // always runs after the fade.
        appDisappearAnimator = ValueAnimator.ofFloat(1f, 0f);
        appDisappearAnimator.setDuration(250);
        appDisappearAnimator.setInterpolator(Interpolators.LINEAR);
        appDisappearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (appTargets == null) {
                    return;
                }
                // getAnimatedFraction goes from 0 to 1 regardless of the 1 to 0 value range, so
                // alpha goes from 1 to 0.
                float fraction = animation.getAnimatedFraction();
                LogUtils.logDebug(TAG, "runAppSurfaceDisapperAnim onAnimationUpdate");
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    LogUtils.logDebug(TAG, "runAppSurfaceDisapperAnim fraction:" + fraction);
                    if (indicatorLeash != null) {
                        transaction.setAlpha(indicatorLeash, 1 - fraction);
                        transaction.setVisibility(indicatorLeash, true);
                    }
                    transaction.apply();
                } catch (Exception e) {
                    LogUtils.logError(TAG, "runAppSurfaceDisapperAnim : " + e);
                }
            }
        });
        appDisappearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                appDisappearAnimator = null;
                releaseSurfaces();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                appDisappearAnimator = null;
                releaseSurfaces();
            }
        });
        appDisappearAnimator.setStartDelay(150);
        appDisappearAnimator.start();
    }

    /**
     * Starts the running task's package in freeform at bounds derived from the current app bounds,
     * then waits for the task to appear, with a 3.6 s timeout that finishes recents and releases
     * surfaces if it does not.
     */
    private void launchFreeformApp() {
        // The task counts as a clone app when its user id equals the clone-app user id; this
        // selects the flag passed to startFreeform.
        final boolean isDoubleApp = runningTaskInfo.userId == SmartMultWindowUtils.getDoubleAppUserId(context);
        final String pkgName = ((runningTaskInfo.baseActivity != null) ? runningTaskInfo.baseActivity.getPackageName() : null);
        if (pkgName == null) {
            finishRecentAnim(false);
            releaseSurfaces();
            return;
        }
        Rect freeformBounds = new Rect();
        // For listed packages in landscape with the fullscreen flag on, the global landscape mode
        // and setting are switched on before the bounds are computed, so the full-size getters are
        // used.
        if (fullscreenFlagEnabled && fullscreenFlagPackages.contains(pkgName)) {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                SmartMultWindowUtils.isLandscape = true;
                Settings.System.putInt(context.getContentResolver(), "freeform_fullscreen_mode", 1);
            }
        }
        calculateFreeformLaunchBounds(freeformBounds);
        freeformLaunchBounds = freeformBounds;
        inLaunchToFreeform = true;
        releaseRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug(TAG, "handle mReleaseRunable mController:" + mController);
                if (mController != null) {
                    finishRecentAnim(true);
                    releaseSurfaces();
                }
            }
        };
        LogUtils.logDebug(TAG, "post mReleaseRunable");
        // onTaskAppeared removes this callback when the freeform task shows up in time.
        handler.postDelayed(releaseRunnable, 3600);
        FreeFormController.getInstance(context).startFreeform(pkgName, runningTaskInfo.baseIntent.getComponent(),
                isDoubleApp ? 1 : 0, freeformBounds);
        // The event code passed depends only on whether the display is landscape or portrait.
        StatsReporter.reportPackageEvent((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? "9" : "10", pkgName);
    }

    /**
     * Releases the indicator and temporary surfaces and the screenshot bitmap, drops the recents
     * targets and controller, and resets per-gesture flags and bounds. acceptingTouch,
     * isStartingRecent and blurViewShown are not reset here.
     */
    private void releaseSurfaces() {
        LogUtils.logDebug(TAG, "release mSurface:" + indicatorSurface + " mSurfaceControl:" + indicatorLeash);
        if (indicatorSurface != null) {
            clearSurface();
            indicatorSurface.release();
            indicatorSurface = null;
        }
        if (indicatorLeash != null) {
            indicatorLeash.release();
            indicatorLeash = null;
            mBlastBufferQueue = null;
        }
        if (tempSurface != null) {
            tempSurface.release();
            tempSurface = null;
        }
        if (mTempSurfaceControl != null) {
            mTempSurfaceControl.release();
            mTempSurfaceControl = null;
        }
        if (mScreenshotBitmap != null && !mScreenshotBitmap.isRecycled()) {
            mScreenshotBitmap.recycle();
        }
        mScreenshotBitmap = null;
        appTargets = null;
        wallpaperTargets = null;
        primaryTarget = null;
        mController = null;
        launchPending = false;
        surfaceDrawn = false;
        notSupportShown = false;
        currentAppSupportFreeform = false;
        runningTaskInfo = null;
        edgeReached = false;
        notSupportedBounds.setEmpty();
        startAppBounds.setEmpty();
        currentAppBounds.setEmpty();
        lastAppliedBounds.setEmpty();
        if (freeformLaunchBounds != null) {
            freeformLaunchBounds.setEmpty();
        }
        inLaunchToFreeform = false;
        minLimited = false;
        actionDownPending = false;
        startUpAnimating = false;
        inSlideFast = false;
        appBoundsApplied = false;
        recentsAnimationRunning = false;
        releaseRunnable = null;
    }

    /**
     * Launches the launcher's home activity as a recents animation with a local runner; the runner
     * receives the leashes and controller that the rest of the class drives. Failures are only
     * logged, leaving isStartingRecent set.
     */
    private void startRecents() {
        final Intent homeIntent =
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage("com.bbk.launcher2");
        ComponentName name;
        // The component depends on whether the virtual system launcher is the home.
        if (!SmartMultWindowUtils.isVirtualSystemLauncherHome(context)) {
            name = new ComponentName("com.bbk.launcher2", "com.bbk.launcher2.Launcher");
        } else {
            LogUtils.logInfo(TAG, "isVirtualSystemLauncher");
            name = new ComponentName("com.bbk.launcher2",
                    "com.bbk.virtualsystem.VirtualSystemLauncher");
        }
        homeIntent.setComponent(name);
        try {
            final IRecentsAnimationRunner recentsAnimationRunner = new IRecentsAnimationRunner.Stub() {
                @Override
                public void onAnimationCanceled(int[] taskIds, TaskSnapshot[] taskSnapshots) {
                    LogUtils.logDebug(TAG, "IRecentsAnimationRunner onAnimationCanceled mController:" + mController + " mFreeformLaunchBounds:" + freeformLaunchBounds + " inLaunchToFreeform:" + inLaunchToFreeform);
                    // A cancel during a freeform launch finishes recents as a freeform change and
                    // releases; otherwise it is ignored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeAnimator != null && mController != null && freeformLaunchBounds != null
                                    && !freeformLaunchBounds.isEmpty() && inLaunchToFreeform) {
                                finishRecentAnim(true);
                                releaseSurfaces();
                            }
                        }
                    });
                }

                @Override
                public void onAnimationStart(IRecentsAnimationController controller, RemoteAnimationTarget[] apps, RemoteAnimationTarget[] wallpapers, Rect homeContentInsets, Rect minimizedHomeBounds, Bundle extras) {
                    LogUtils.logInfo(TAG, "IRecentsAnimationRunner onAnimationStart apps:" + apps + " apps.length:" + apps.length + " wallpapers:" + wallpapers + " wallpapers.length:" + wallpapers.length + " homeContentInsets:" + homeContentInsets + " minimizedHomeBounds:" + minimizedHomeBounds);
                    // If the gesture ended or a second finger came down before the runner started,
                    // the received animation is stored only so it can be finished and released at
                    // once.
                    if (!isStartingRecent) {
                        LogUtils.logDebug(TAG, "onAnimationStart starting recent canceled!");
                        appTargets = apps;
                        wallpaperTargets = wallpapers;
                        mController = controller;
                        finishRecentAnim(false);
                        releaseSurfaces();
                        return;
                    }
                    isStartingRecent = false;
                    appTargets = apps;
                    wallpaperTargets = wallpapers;
                    mController = controller;
                    // Start bounds and min size are computed synchronously, so moves arriving
                    // right after this see valid values.
                    calculateCurrentAppStartBounds();
                    // The indicator layer is created on the handler thread; until it exists
                    // applyCurrentAppBounds does nothing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            createTempSurfaces();
                            if (!blurViewShown && FreeFormController.getInstance(context).blurViewService != null) {
                                try {
                                    FreeFormController.getInstance(context).blurViewService.showBlurView();
                                    blurViewShown = true;
                                    LogUtils.logInfo(TAG, "showBlurView");
                                } catch (RemoteException re) {
                                    LogUtils.logError(TAG, "showBlurView e:" + re);
                                }
                            }
                        }
                    });
                    recentsAnimationRunning = true;
                }

                @Override
                public void onTasksAppeared(RemoteAnimationTarget[] remoteAnimationTargets) {
                    for (RemoteAnimationTarget remoteAnimationTarget : remoteAnimationTargets) {
                        onTaskAppeared(remoteAnimationTarget);
                    }
                }

                public void onTaskAppeared(RemoteAnimationTarget remoteAnimationTarget) {
                    LogUtils.logInfo(TAG, "IRecentsAnimationRunner onTaskAppeared app:" + remoteAnimationTarget);
                    // Only a non-null target is acted on. During a launch it cancels the timeout and
                    // runs the animation into the launch bounds; otherwise the recents animation
                    // is finished as a freeform change and the state is reset.
                    if (remoteAnimationTarget != null) {
                        if (swipeAnimator != null && mController != null && freeformLaunchBounds != null
                                && !freeformLaunchBounds.isEmpty()) {
                            LogUtils.logDebug(TAG, "removeCallbacks mReleaseRunable:" + releaseRunnable);
                            // Cancelling the timeout stops it from tearing down the animation into
                            // the launch bounds.
                            if (releaseRunnable != null && handler.hasCallbacks(releaseRunnable)) {
                                handler.removeCallbacks(releaseRunnable);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startAppToFreeformAnim();
                                }
                            });
                        } else {
                            // A task appearing outside a launch ends the recents animation as a
                            // freeform change and releases.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finishRecentAnim(true);
                                    releaseSurfaces();
                                }
                            });
                        }
                    }
                }
            };
            LogUtils.logInfo(TAG, "startRecents");
            ActivityTaskManager.getService().startRecentsActivity(homeIntent, 0, recentsAnimationRunner);
        } catch (Exception e) {
            LogUtils.logInfo(TAG, "startRecentsActivity e:" + e.getMessage());
        }
    }

    /**
     * Start bounds are the whole real display, so app leashes are assumed to fill the screen at
     * the start. The min size is picked for the rotation, with the full-mode minimum for
     * fullscreen-flag packages in landscape.
     */
    private void calculateCurrentAppStartBounds() {
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        startAppBounds.set(0, 0, point.x, point.y);
        LogUtils.logInfo(TAG, "calculateCurrentAppStartBounds mCurrentAppStartBounds:" + startAppBounds);
        freeformDefaultBounds = FreeFormController.getInstance(context).getDefaultFreeformBounds();
        if (fullscreenFlagEnabled && runningTaskInfo != null && runningTaskInfo.baseActivity != null && fullscreenFlagPackages.contains(runningTaskInfo.baseActivity.getPackageName())) {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                minWidth = FreeformUtils.getInstance(context).getFullMinWidth();
                minHeight = FreeformUtils.getInstance(context).getFullMinHeight();
            } else {
                minWidth = FreeformUtils.getInstance(context).getMinWidth(rotation);
                minHeight = FreeformUtils.getInstance(context).getMinHeight(rotation);
            }
        } else {
            minWidth = FreeformUtils.getInstance(context).getMinWidth(rotation);
            minHeight = FreeformUtils.getInstance(context).getMinHeight(rotation);
        }
    }

    /**
     * Hides mode-3 wallpaper layers and fades mode-4 ones from 1 to 0 over 200 ms; mode 3 is
     * forced to 0 on every frame.
     */
    private void runBarAlphaAnim() {
        setBarAlpha(0f, 3);
        setBarAlpha(1f, 4);
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        anim.setDuration(200);
        anim.setInterpolator(Interpolators.LINEAR);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                setBarAlpha(fraction, 4);
                setBarAlpha(0f, 3);
            }
        });
        anim.start();
    }

    /**
     * Applies currentAppBounds to each non-home app leash with a scale-to-cover matrix, a crop and
     * scaled rounded corners, then drives the indicator frame and its show or hide animations. The
     * first call after a down starts the start-up animation instead, and calls during it only move
     * that animation's target.
     */
    private void applyCurrentAppBounds() {
        LogUtils.logInfo(TAG, "applyCurrentAppBounds mCurrentAppBounds:" + currentAppBounds);
        // Needs the targets and the indicator layer from the recents start; before they exist the
        // bounds are computed but not shown.
        if (appTargets != null && indicatorLeash != null && !currentAppBounds.isEmpty()) {
            boolean needDrawLine = false;
            boolean needDrawLine2 = (startAppBounds.bottom - currentAppBounds.bottom) > swipeMinHeight;
            boolean needDrawLine3 = (currentAppBounds.left - startAppBounds.left) > swipeMinHeight;
            if (!currentAppSupportFreeform || !AppConfig.isRestricted()) {
                needDrawLine = needDrawLine2 || needDrawLine3;
            } else {
                needDrawLine = needDrawLine2;
            }
            // When the red frame is shown the app stays at its frozen bounds while the swipe is
            // still long enough.
            if (notSupportShown && needDrawLine) {
                if (notSupportedBounds.isEmpty()) {
                    notSupportedBounds.set(currentAppBounds);
                }
                LogUtils.logDebug(TAG, "applyCurrentAppBounds return mCurrentAppBounds:" + currentAppBounds + " mNotSupportedBounds:" + notSupportedBounds);
                return;
            }
            for (int i = 0; i < appTargets.length; ++i) {
                RemoteAnimationTarget target = appTargets[i];
                if (target.windowConfiguration.getActivityType() == WindowConfiguration.ACTIVITY_TYPE_HOME) {
                    continue;
                }
                appBoundsApplied = true;
                // The first applied bounds after a down start the start-up animation from full
                // screen, so the app glides to the finger instead of jumping.
                if (actionDownPending && !inSlideFast) {
                    runBarAlphaAnim();
                    startUpToFreeformAnim();
                    startUpAnimating = true;
                    actionDownPending = false;
                    return;
                }
                // While that animation runs, only its end rect follows the finger.
                if (startUpAnimating) {
                    swipeAnimator.updateEndBounds(currentAppBounds);
                    return;
                }
                LogUtils.logInfo(TAG, "applyCurrentAppBounds  apps task id:" + target.taskId + " contentInsets:" + target.contentInsets + " localBounds:" + target.localBounds + " sourceContainerBounds:" + target.sourceContainerBounds + " screenSpaceBounds:" + target.screenSpaceBounds + " startBounds:" + target.startBounds + " mCurrentAppBounds:" + currentAppBounds);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    transformMatrix.setTranslate(target.position.x, target.position.y);
                } else {
                    transformMatrix.setTranslate(0, 0);
                }
                RectF rectf = new RectF();
                RectF rectf2 = new RectF();
                float width = startAppBounds.width();
                float height = startAppBounds.height();
                // Example: start 1080x2400, current 540x1000 gives max(0.5, 0.417) = 0.5, so the
                // scaled content is 540x1200 and the crop removes the extra height.
                float scale = Math.max(currentAppBounds.width() / width, currentAppBounds.height() / height);
                captureScale = scale;
                rectf.left = currentAppBounds.centerX() - (startAppBounds.width() * scale) / 2;
                rectf.right = currentAppBounds.centerX() + (startAppBounds.width() * scale) / 2;
                rectf.top = currentAppBounds.centerY() - (startAppBounds.height() * scale) / 2;
                rectf.bottom = currentAppBounds.centerY() + (startAppBounds.height() * scale) / 2;
                rectf2.left = currentAppBounds.centerX() - startAppBounds.width() / 2;
                rectf2.right = currentAppBounds.centerX() + startAppBounds.width() / 2;
                rectf2.top = currentAppBounds.centerY() - startAppBounds.height() / 2;
                rectf2.bottom = currentAppBounds.centerY() + startAppBounds.height() / 2;
                transformMatrix.setRectToRect(startAppBounds, rectf, Matrix.ScaleToFit.FILL);
                Rect crop = calcCropRect(rectf2, scale);
                cropRect.set(crop);

                try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                    tx.setMatrix(target.leash, transformMatrix, matrixValues);
                    tx.setWindowCrop(target.leash, crop);
                    tx.setLayer(target.leash, target.prefixOrderIndex);
                    // Same radius rule as applyUpdatedBounds, caps included.
                    float cornerRadius = currentAppBounds.width() / minWidth * notSupportCornerRadius / scale;
                    if (FtBuild.getRomVersion() >= 13) {
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                            cornerRadius = (currentAppBounds.height() / minHeight) * notSupportCornerRadius * 1.3f / scale;
                            if (cornerRadius > 80) {
                                cornerRadius = 80;
                            }
                        } else {
                            if (cornerRadius > 80) {
                                cornerRadius = 80;
                            }
                        }
                    } else {
                        if (cornerRadius > 52) {
                            cornerRadius = 52;
                        }
                    }
                    tx.setCornerRadius(target.leash, cornerRadius);
                    tx.setVisibility(target.leash, true);
                    tx.apply();
                } catch (Exception e) {
                    LogUtils.logInfo(TAG, "applyCurrentAppBounds app : " + e);
                }
                LogUtils.logDebug(TAG, "leash width:" + (indicatorLeash != null ? indicatorLeash.getWidth() : -1) + " leash height:" + (indicatorLeash != null ? indicatorLeash.getHeight() : -1)
                        + " indicatorLineShowed:" + indicatorLineShowed + " mShowAnim:" + showAnimator + " crop:"
                        + cropRect + " rectf:" + rectf + " rectf2:" + rectf2 + " inSwipeToFreeform:" + inSwipeToFreeform
                        + " needDrawLine:" + needDrawLine + " inSlideFast:" + inSlideFast + " indicatorLineDismissed:" + indicatorLineDismissed);
                boolean speedLimit = false;

                // Unlike applyStartUpBounds this also skips drawing after a fast slide.
                if (showAnimator == null && !notSupportShown && needDrawLine && !inSlideFast && !indicatorLineDismissed) {
                    if (FtBuild.getRomVersion() >= 13 && currentAppSupportFreeform) {
                    } else {
                        if (inSwipeToFreeform) {
                            velocityTracker.computeCurrentVelocity(1000);
                            final float xVelocity = velocityTracker.getXVelocity();
                            final float yVelocity = velocityTracker.getYVelocity();
                            LogUtils.logDebug(TAG, "xVelocity:" + xVelocity + " yVelocity:" + yVelocity + " surfaceDrawed:" + surfaceDrawn);
                            if (!surfaceDrawn && currentAppSupportFreeform && (xVelocity > maxSpeed2 || yVelocity > maxSpeed2)) {
                                speedLimit = true;
                                LogUtils.logDebug(TAG, "set speed get limited");
                            }
                        }
                        if (!speedLimit) {
                            drawSurface(currentAppBounds);
                        } else {
                            indicatorLineDismissed = true;
                            LogUtils.logDebug(TAG, "speed get limited, skip drawsurface");
                        }
                        LogUtils.logDebug(TAG, "apply app surface transaction sync mCurrentAppBounds:" + currentAppBounds + " mNotSupportedBounds:" + notSupportedBounds);
                    }
                }
                // Recorded even when no indicator was drawn; onActionUp and startAppToFreeformAnim
                // start their animations from this rect.
                lastAppliedBounds.set(currentAppBounds);
                // The show animation needs a drawn surface; a bounds change back below the
                // threshold cancels it and starts the fade-out.
                if (!indicatorLineShowed && surfaceDrawn && showAnimator == null && needDrawLine && !inSlideFast && !indicatorLineDismissed) {
                    if (!speedLimit) {
                        runShowAnimation();
                    } else {
                        LogUtils.logDebug(TAG, "speed get limited, skip runShowAnimation");
                    }
                } else if (indicatorLineShowed && !needDrawLine) {
                    if (showAnimator != null && showAnimator.isRunning()) {
                        showAnimator.cancel();
                    }
                    if (disappearAnimator == null || !disappearAnimator.isRunning()){
                        runDisappearAnimation();
                    }
                }
            }
        }
    }

    /**
     * Makes the indicator layer fully visible over 10 ms. indicatorLineShowed becomes true only on
     * a normal end; a cancel leaves the layer visible but clears the flag.
     */
    private void runShowAnimation() {
        LogUtils.logDebug(TAG, "runShowAnimation");
        showAnimator = ValueAnimator.ofFloat(0f, 1f);
        showAnimator.setDuration(10);
        showAnimator.setInterpolator(Interpolators.LINEAR);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (indicatorLeash == null) {
                    return;
                }
                float fraction = animation.getAnimatedFraction();
                LogUtils.logDebug(TAG, "runShowAnimation onAnimationUpdate");
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    transaction.setAlpha(indicatorLeash, 1f);
                    transaction.setVisibility(indicatorLeash, true);
                    transaction.apply();
                } catch (Exception e) {
                    LogUtils.logError(TAG, "runShowAnimation : " + e);
                }
            }
        });
        showAnimator.addListener(new AnimatorListenerAdapter() {//监听器
            @Override
            public void onAnimationCancel(Animator animation) {//动画取消
                LogUtils.logInfo(TAG, "runShowAnimation onAnimationCancel mSurface:" + indicatorSurface);
                showAnimator = null;
                indicatorLineShowed = false;
                if (indicatorLeash == null) {
                    return;
                }
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    transaction.setAlpha(indicatorLeash, 1f);
                    transaction.setVisibility(indicatorLeash, true);
                    transaction.apply();
                } catch (Exception e) {
                    LogUtils.logInfo(TAG, "runShowAnimation : " + e);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {//动画结束
                LogUtils.logInfo(TAG, "runShowAnimation onAnimationEnd mSurface:" + indicatorSurface);
                showAnimator = null;
                indicatorLineShowed = true;
            }
        });
        showAnimator.start();
    }

    /**
     * Fades the indicator layer from 1 to 0 over 250 ms and then clears its contents, which also
     * resets the drawn and not-supported state through clearSurface.
     */
    private void runDisappearAnimation() {
        disappearAnimator = ValueAnimator.ofFloat(1f, 0f);
        disappearAnimator.setDuration(250);
        disappearAnimator.setInterpolator(Interpolators.LINEAR);
        disappearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (indicatorLeash == null) {
                    return;
                }
                float fraction = animation.getAnimatedFraction();
                LogUtils.logInfo(TAG, "runDisappearAnimation onAnimationUpdate");
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    LogUtils.logInfo(TAG, "runDisappearAnimation fraction:" + fraction);
                    transaction.setAlpha(indicatorLeash, 1 - fraction);
                    transaction.setVisibility(indicatorLeash, true);
                    transaction.apply();
                } catch (Exception e) {
                    LogUtils.logInfo(TAG, "runDisappearAnimation : " + e);
                }
            }
        });
        disappearAnimator.addListener(new AnimatorListenerAdapter() {//监听器
            @Override
            public void onAnimationCancel(Animator animation) {//动画取消
                LogUtils.logInfo(TAG, "runDisappearAnimation onAnimationCancel mSurface:" + indicatorSurface);
                if (indicatorSurface != null) {
                    clearSurface();
                }
                disappearAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {//动画结束
                LogUtils.logInfo(TAG, "runDisappearAnimation onAnimationEnd mSurface:" + indicatorSurface);
                if (indicatorSurface != null) {
                    clearSurface();
                    indicatorLineShowed = false;
                }
                disappearAnimator = null;
            }
        });
        disappearAnimator.start();
    }

    /**
     * Creates the indicator root layer, sized to the non-home target's source container bounds,
     * and a Surface on it for canvas drawing. With several non-home targets each iteration
     * replaces the previous layer.
     */
    private void createTempSurfaces() {
        LogUtils.logDebug(TAG, "createTempSurfaces create FreeformSwipeIndicator");
        if (appTargets == null) {
            LogUtils.logError(TAG, "createTempSurfaces mapps is null!");
            return;
        }
        for (int i = 0; i < appTargets.length; ++i) {
            if (appTargets[i].windowConfiguration.getActivityType() != WindowConfiguration.ACTIVITY_TYPE_HOME) {
                indicatorLeash = new SurfaceControl.Builder(mSurfaceSession)
                        .setParent(null)
                        .setFormat(PixelFormat.TRANSLUCENT)
                        .setName("FreeformSwipeIndicator")
                        .setCallsite("Freeform.SwipeIndicator")
                        .setBufferSize(appTargets[i].sourceContainerBounds.width(), appTargets[i].sourceContainerBounds.height())
                        .build();
                indicatorSurface = new Surface();
                indicatorSurface.copyFrom(indicatorLeash);
            }
        }
    }

    /**
     * Clears the indicator to transparent and resets the drawn and red-frame state, so the next
     * draw can show the red toast again; lock or post failures are only logged.
     */
    private void clearSurface() {
        LogUtils.logInfo(TAG, "clearSurface");
        try {
            Canvas canvas = indicatorSurface.lockCanvas(null);
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            indicatorSurface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception occur during clear Surface: " + e);
        }
        surfaceDrawn = false;
        notSupportShown = false;
        notSupportedBounds.setEmpty();
    }

    /**
     * Refreshes the display height and rotation; the swipe start region itself is recomputed only
     * on the next down.
     */
    public void updateConfig(Configuration newConfig) {
        if (windowManager != null) {
            LogUtils.logInfo(TAG, "updateConfig newConfig:" + newConfig);
            final Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            fullscreenHeight = point.y;
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
    }

    /**
     * Every event must pass through here before onActionUp, which reads and then releases the
     * tracker.
     */
    public void addMotionEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * A second finger aborts any recents animation that is starting or running and releases the
     * surfaces.
     */
    public void onActionPointDown(MotionEvent ev) {
        LogUtils.logDebug(TAG, "onActionPointDown ev:" + ev + " index:" +ev.getActionIndex());
        downPosition.set(ev.getRawX(ev.getActionIndex()), ev.getRawY(ev.getActionIndex()));
        if (isStartingRecent || recentsAnimationRunning) {
            LogUtils.logDebug(TAG, "onActionPointDown in starting recent");
            finishRecentAnim(false);
            releaseSurfaces();
            isStartingRecent = false;
        }
    }

    /**
     * Starts a gesture unless a recents animation is held or touches are blocked: it records the
     * down point, task, rotation and thresholds, resets flags, places the start region at the
     * bottom-left, and, unless navigationMode is 0, checks support and starts recents when the
     * down is in that region and every guard allows it.
     */
    public void onActionDown(MotionEvent ev) {
        if (mController != null || !acceptingTouch) {
            LogUtils.logError(TAG, "onActionDown mController:" + mController + " inLaunchToFreeform:" + inLaunchToFreeform);
            return;
        }
        downPosition.set(ev.getRawX(), ev.getRawY());
        runningTaskInfo = SystemServicesProxy.getInstance(context).getRunningTask();
        rotation = windowManager.getDefaultDisplay().getRotation();
        // Portrait and landscape use different fade thresholds for the indicator.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            dismissStart = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_line_dismiss_start);
            dismissMiddle = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_line_dismiss_middle);
            dismissEnd = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_line_dismiss_end);
        } else {
            dismissStart = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_line_dismiss_start_land);
            dismissMiddle = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_line_dismiss_middle_land);
            dismissEnd = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_line_dismiss_end_land);
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        inSwipeToFreeform = false;
        // Consumed by the first applyCurrentAppBounds call to start the start-up animation.
        actionDownPending = true;
        indicatorLineDismissed = false;
        swipeAnimator = new FreeformAnimator(context);
        if (isNavigationBarLong()) {
            // The region is a square of swipeStartRegionWidth at the bottom-left corner, or
            // narrower with the short width when navigationMode is 1.
            swipeStartRegion.set(0, fullscreenHeight - swipeStartRegionWidth, swipeStartRegionWidthShort, fullscreenHeight);
        } else {
            swipeStartRegion.set(0, fullscreenHeight - swipeStartRegionWidth, swipeStartRegionWidth, fullscreenHeight);
        }
        LogUtils.logInfo(TAG, "ACTION_DOWN mDownPosition:" + downPosition + " mRunningTaskInfo:" + runningTaskInfo + " mRotation:" + rotation
                + " mTouchSlop:" + touchSlop + " mFreeformSwipeStartRegionWidth:" + swipeStartRegionWidth
                + " mSwipeToFreeformStartPosition:" + swipeStartRegion + " mFreeformSwipeMinHeight:" + swipeMinHeight
                + " mFullscreenAppHeight:" + fullscreenHeight);
        isInLauncher = false;
        if (runningTaskInfo != null && runningTaskInfo.baseActivity != null) {
            if ("com.bbk.launcher2".equals(runningTaskInfo.baseActivity.getPackageName())) {
                LogUtils.logDebug(TAG, "set isInLauncher");
                isInLauncher = true;
            }
        }
        // With gesture navigation off, support checks and the recents start wait until
        // onActionMove confirms an angled swipe.
        if (!isNavigationGestureOff()) {
            if (runningTaskInfo != null && runningTaskInfo.baseActivity != null) {
                final ArrayList<String> arrayList = MultiWindowConfig.getInstance().getList(11);
                String pkg = runningTaskInfo.baseActivity.getPackageName();
                if (arrayList.contains(pkg) && !excludedPackages.contains(pkg)) {
                    currentAppSupportFreeform = true;
                }
            }
            if (swipeStartRegion.contains((int) downPosition.x, (int) downPosition.y) &&
                    !SmartMultWindowUtils.isSwipeDisallowed() && SmartMultWindowUtils.isSwipeToFreeformEnabled(context) &&
                    context.getUserId() == ActivityManager.getCurrentUser() && !recentsAnimationRunning
                    && !SystemServicesProxy.getInstance(context).isSwipeBlocked() && isNotInSetupWizard()
                    && !isInGameMode() && !isChildrenMode() && !isSuperPowerSave() && !SmartMultWindowUtils.isSimpleLauncherHome(context) && !isScreenLocked() && !isInLockTaskMode()) {
                //stop home recents.
                if (isInLauncher)
                    return;
                LogUtils.logInfo(TAG, "ACTION_DOWN in swipe region start recent activity");
                // Default bounds and the fullscreen flag are read here because the runner's
                // onAnimationStart relies on them.
                freeformDefaultBounds = FreeFormController.getInstance(context).getDefaultFreeformBounds();
                final int fullscreenFlag = Settings.System.getInt(context.getContentResolver(), "vivo_fullscreen_flag", 0);
                fullscreenFlagEnabled = (1 == fullscreenFlag);
                isStartingRecent = true;
                startRecents();
            }
        }
    }

    /**
     * Confirms the swipe once the finger passes the touch slop moving right and up at an angle
     * between 20 and 70 degrees from horizontal, starting recents at that point when
     * navigationMode is 0. After that, each move recomputes and applies the app bounds.
     */
    public void onActionMove(MotionEvent ev) {
        float displacementX = ev.getRawX() - downPosition.x;
        float displacementY = ev.getRawY() - downPosition.y;

        // Detection runs only until the swipe is confirmed; a rejected angle clears
        // inSwipeToFreeform so the next move checks again.
        if (!inSwipeToFreeform && swipeStartRegion.contains((int) downPosition.x, (int) downPosition.y) &&
                !SmartMultWindowUtils.isSwipeDisallowed() && !inLaunchToFreeform && acceptingTouch) {
            LogUtils.logInfo(TAG, "onActionMove displacementX:" + displacementX + " displacementY:" + displacementY + " mTouchSlop:" + touchSlop +
                    " mDownPosition:" + downPosition + " point count:" + ev.getPointerCount());

            // Screen y grows downward, so a positive displacementY means a downward move; only
            // right-and-up moves continue.
            if (displacementX < 0 || displacementY > 0) return;
            if (Math.abs(displacementX) < touchSlop && Math.abs(displacementY) < touchSlop ) return;
            //check desired swipe angle.
            double swipeHorizontalAngleMin= 20;
            double swipeHorizontalAngleMax= 70;

            // The ratio |dy|/|dx| must lie between tan 20° (about 0.36) and tan 70° (about 2.75).
            // Example: dx 100, dy -100 gives 1 and is accepted; dx 100, dy -20 gives 0.2 and is
            // rejected.
            float tangentMin = (float)Math.tan(Math.toRadians(swipeHorizontalAngleMin));
            float tangentMax = (float)Math.tan(Math.toRadians(swipeHorizontalAngleMax));
            LogUtils.logInfo(TAG, "swipeHorizontalAngleMin:" + tangentMin + " swipeHorizontalAngleMax:" + tangentMax
                    + " displacementX:" + displacementX + " displacementY:" + displacementY);
            if (Math.abs(displacementY) / Math.abs(displacementX) < tangentMax
                    && Math.abs(displacementY) / Math.abs(displacementX) > tangentMin) {
                LogUtils.logInfo(TAG, "set inSwipeToFreeform true");
                inSwipeToFreeform = true;
                // When the launcher itself is in front, a confirmed swipe only shows the
                // not-supported toast and stops.
                if (swipeStartRegion.contains((int) downPosition.x, (int) downPosition.y) &&
                        !SmartMultWindowUtils.isSwipeDisallowed() && SmartMultWindowUtils.isSwipeToFreeformEnabled(context) &&
                        context.getUserId() == ActivityManager.getCurrentUser() && !recentsAnimationRunning
                        && !SystemServicesProxy.getInstance(context).isSwipeBlocked() && isNotInSetupWizard()
                        && !isInGameMode() && !isChildrenMode() && !isSuperPowerSave() && !SmartMultWindowUtils.isSimpleLauncherHome(context)
                        && !isScreenLocked() && !isInLockTaskMode() && isInLauncher) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    LogUtils.logDebug(TAG, "isInLauncher not support");
                    toast = Toast.makeText(context, R.string.string_vivo_smartmultiwindow_freeform_nonsupport_text_pad, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // Gesture navigation off: the task and support state are read now and recents is
                // started under the same guards as onActionDown.
                if (isNavigationGestureOff()) {
                    runningTaskInfo = SystemServicesProxy.getInstance(context).getRunningTask();
                    if (runningTaskInfo != null && runningTaskInfo.baseActivity != null) {
                        final ArrayList<String> arrayList = MultiWindowConfig.getInstance().getList(11);
                        String pkg = runningTaskInfo.baseActivity.getPackageName();
                        if (arrayList.contains(pkg) && !excludedPackages.contains(pkg)) {
                            currentAppSupportFreeform = true;
                        }
                    }
                    LogUtils.logInfo(TAG, "onActionMove currentAppSupportFreeform:" + currentAppSupportFreeform + " mRunningTaskInfo:" + runningTaskInfo + " isStartingRecent:" + isStartingRecent);
                    if (swipeStartRegion.contains((int) downPosition.x, (int) downPosition.y) &&
                            !SmartMultWindowUtils.isSwipeDisallowed() && SmartMultWindowUtils.isSwipeToFreeformEnabled(context) &&
                            context.getUserId() == ActivityManager.getCurrentUser()
                            && !recentsAnimationRunning && !SystemServicesProxy.getInstance(context).isSwipeBlocked()
                            && isNotInSetupWizard() && !isInGameMode() && !isChildrenMode() && !isSuperPowerSave() && !SmartMultWindowUtils.isSimpleLauncherHome(context)
                            && !isScreenLocked() && !isInLockTaskMode()) {
                        LogUtils.logInfo(TAG, "onActionMove in swipe region start recent activity");
                        freeformDefaultBounds = FreeFormController.getInstance(context).getDefaultFreeformBounds();
                        final int fullscreenFlag = Settings.System.getInt(context.getContentResolver(), "vivo_fullscreen_flag", 0);
                        fullscreenFlagEnabled = (1 == fullscreenFlag);
                        isStartingRecent = true;
                        startRecents();
                    }
                }
            } else {
                inSwipeToFreeform = false;
            }
        }

        // Bounds stop following the finger after a fast slide, since the launch is already under
        // way.
        if (inSwipeToFreeform && !inSlideFast) {
            calculateCurrentAppBounds(displacementX, displacementY);
            applyCurrentAppBounds();
        }
    }

    /**
     * Ends the gesture: a swipe that is not a valid launch animates the app back to fullscreen, a
     * valid one launches freeform (taking the fast path above maxSpeed), and otherwise recents is
     * finished and surfaces released. The blur view is dismissed in every case except a repeat
     * fast slide.
     */
    public void onActionUp(MotionEvent ev) {
        LogUtils.logInfo(TAG, "ACTION_UP");
        // The tracker is released right after reading, so a later call without addMotionEvent
        // would find it null.
        velocityTracker.computeCurrentVelocity(1000);//统计每秒内手指滑动的像素数
        final float velocityX = velocityTracker.getXVelocity();
        final float velocityY = velocityTracker.getYVelocity();
        releaseVelocityTracker();
        if (inSlideFast) return;
        boolean needDrawLine = false;
        boolean needDrawLine2 = (startAppBounds.bottom - currentAppBounds.bottom) > swipeMinHeight;
        boolean needDrawLine3 = (currentAppBounds.left - startAppBounds.left) > swipeMinHeight ;
        if (!currentAppSupportFreeform || !AppConfig.isRestricted()) {
            needDrawLine = needDrawLine2 || needDrawLine3;
        } else {
            needDrawLine = needDrawLine2;
        }
        // A launch needs a long enough swipe, a confirmed swipe, no red frame and a supported app.
        boolean shouldLanchToFreeform = (needDrawLine && inSwipeToFreeform);

        if (notSupportShown || !currentAppSupportFreeform) {
            shouldLanchToFreeform = false;
        }

        // The return animation starts where the app is shown: the frozen red-frame bounds, or the
        // last applied bounds.
        RectF currentAppEndBounds = new RectF(notSupportShown ? notSupportedBounds : lastAppliedBounds);
        RectF previousAppBounds = startAppBounds;
        // The return path needs the recents controller and both rects; touches stay blocked until
        // the status bar fade ends.
        if (swipeAnimator != null && mController != null && !shouldLanchToFreeform && inSwipeToFreeform && !currentAppEndBounds.isEmpty() && !previousAppBounds.isEmpty()) {
            acceptingTouch = false;
            inSwipeToFreeform = false;
            LogUtils.logInfo(TAG, "notSupportSurafceDrawed:" + notSupportShown + " mNotSupportedBounds:" + notSupportedBounds + " mCurrentAppBounds:" + currentAppBounds + " mLastAppliedBounds:" + lastAppliedBounds);
            if (startUpAnimating) {
                swipeAnimator.cancel();
            }
            swipeAnimator.animateToFullscreen(currentAppEndBounds, previousAppBounds, new FreeformAnimator.AnimationListener() {
                @Override
                public void onAnimationUpdate(RectF rectF) {
                    LogUtils.logInfo(TAG, "startRect:" + currentAppEndBounds + " current:" + rectF + " endRect:" + previousAppBounds);
                    applyUpdatedBounds(rectF);
                    if (surfaceDrawn) {
                        if (showAnimator != null && showAnimator.isRunning()) {
                            showAnimator.cancel();
                        }
                        if (disappearAnimator == null || !disappearAnimator.isRunning()){
                            runDisappearAnimation();
                        }
                    }
                }
                @Override
                public void onAnimationEnd() {
                    LogUtils.logInfo(TAG, "app to fullscreen end");
                    // After the app is back at full screen, mode-4 wallpaper fades in, then
                    // recents is finished without a freeform change and surfaces are released.
                    runShowStatusBarAnim(4, true, true, false);
                }
            });
        } else {
            inSwipeToFreeform = false;
            LogUtils.logInfo(TAG, "changeToFreeform:" + shouldLanchToFreeform + " ev.getY():" + ev.getY() + " xVelocity:" + velocityX + " yVelocity:" + velocityY + " mMaxSpeed:" + maxSpeed
                    + " mController:" + mController + " mRunningTaskInfo:" + runningTaskInfo
                    + " currentAppSupportFreeform:" + currentAppSupportFreeform);
            // Cancelling the start-up animation stops it from overwriting the bounds of the
            // following launch or teardown.
            if (startUpAnimating) {
                swipeAnimator.cancel();
            }
            if (shouldLanchToFreeform && mController != null && runningTaskInfo != null && runningTaskInfo.baseActivity != null && currentAppSupportFreeform) {
                // A release faster than maxSpeed on either axis marks a slide-fast launch and
                // dismisses the blur view at once.
                if (appTargets != null && (Math.abs(velocityX) > maxSpeed ||  Math.abs(velocityY) > maxSpeed)) {
                    LogUtils.logDebug(TAG, "in slide fast launch");
                    if (!inSlideFast) {
                        LogUtils.logDebug(TAG, "slide fast direct launch");
                        inSlideFast = true;
                        if (FreeFormController.getInstance(context).blurViewService != null && blurViewShown) {
                            try {
                                FreeFormController.getInstance(context).blurViewService.dismissBlurView();
                                blurViewShown = false;
                                LogUtils.logInfo(TAG, "inSlideFast dismissBlurView");
                            } catch (RemoteException re) {
                                LogUtils.logInfo(TAG, "dismissBlurView e:" + re);
                            }
                        }
                    }
                }
                launchFreeformApp();
            } else if (!inLaunchToFreeform && acceptingTouch) {
                // If recents was requested but not yet delivered, clearing isStartingRecent makes
                // onAnimationStart finish and release it when it arrives.
                if (mController == null && isStartingRecent) {
                    LogUtils.logDebug(TAG, "set isStartingRecent false");
                    isStartingRecent = false;
                }
                finishRecentAnim(shouldLanchToFreeform);
                releaseSurfaces();
            }
        }
        // Runs on every path that reaches here, so the blur view does not outlive the gesture.
        if (FreeFormController.getInstance(context).blurViewService != null && blurViewShown) {
            try {
                FreeFormController.getInstance(context).blurViewService.dismissBlurView();
                blurViewShown = false;
                LogUtils.logInfo(TAG, "inSlideFast dismissBlurView");
            } catch (RemoteException re) {
                LogUtils.logInfo(TAG, "dismissBlurView e:" + re);
            }
        }
    }
}
