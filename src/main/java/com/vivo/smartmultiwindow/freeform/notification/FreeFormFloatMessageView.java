/*
 * Handles touches on a floating message view and hands each phase of a gesture to the
 * FreeFormFloatMessageWindowManager singleton. onTouchEvent first screens out children mode,
 * lock-task mode and the released state. It then calls handleWaterSlideTouchEvent when FtBuild
 * reports a ROM version of 13 or higher, and handleTouchEvent otherwise. Both handlers share the
 * same fields: a down records the finger's offset inside the view and its screen point, and each
 * move places the view so that offset stays under the finger and checks the view center against
 * the delete zone. An up counts as a tap, a drop into the delete zone, or a settle, and the
 * water-slide path also uses a velocity tracker and a SpringScroller whose callbacks come back to
 * this view.
 */
package com.vivo.smartmultiwindow.freeform.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.FtBuild;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.springkit.callback.OnToggleListener;
import com.vivo.springkit.callback.OnScrollListener;
import com.vivo.springkit.scroll.ScrollMath;
import com.vivo.springkit.scroll.SpringScroller;
import com.vivo.smartmultiwindow.utils.LockTaskModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

/**
 * Implements OnToggleListener and OnScrollListener so that initSpringAnimator can register this
 * view as both listeners of its SpringScroller.
 */
public class FreeFormFloatMessageView extends RelativeLayout implements OnToggleListener, OnScrollListener {

    /**
     * Finger offset inside the view at down; every move and up subtracts it from the raw screen
     * position to get the view's top-left.
     */
    private float xInView;
    private float yInView;
    /**
     * Screen point at down; the up branch measures the total travel from here to decide whether
     * the gesture was a tap.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Latest raw screen position, updated only on down and move, so the up branch places the view
     * from the last move point rather than from the up event.
     */
    private float xInScreen;
    private float yInScreen;
    private float upRawX;
    private float upRawY;
    /**
     * Up position minus down position on each axis, fed into the tap distance.
     */
    private float deltaX = 0.0F;
    private float deltaY = 0.0F;
    private boolean isMoving;
    private boolean touchDown;
    /**
     * Read from the default display on every down and only logged.
     */
    private int rotation;
    private WindowManager windowManager;
    private static final String TAG = "FreeFormFloatMessageView";
    private int mirrorType = -1;
    /**
     * The move point is compared with the down point against a 10 dp threshold before
     * updateBlockButton(true) is called.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    /**
     * Obtained lazily in the water-slide path and recycled and nulled on up or cancel, so each
     * gesture gets a fresh tracker.
     */
    private VelocityTracker velocityTracker;
    private SpringScroller springAnimator;
    /**
     * While true, onTouchEvent consumes every event without handling it, until resetReleaseState
     * clears it.
     */
    private boolean isReleased = false;
    private Context context;
    private long downTime = 0L;
    private boolean isMultiIcon = false;
    private String packageName = null;
    /**
     * One shared Point reused by every calculateCenterPoint call, so a returned value is
     * overwritten by the next call.
     */
    private Point touchPoint;
    private ViewConfiguration viewConfiguration = null;
    /**
     * Stays 0 when there is no context, and then the strict distance < touchSlop test never
     * passes, so no tap is reported.
     */
    private int touchSlop = 0;
    private SystemServicesProxy recents = null;

    public FreeFormFloatMessageView(Context paramContext) {
        super(paramContext);
        context = paramContext;
        initialize();
    }

    public FreeFormFloatMessageView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        context = paramContext;
        initialize();
    }

    public FreeFormFloatMessageView(Context paramContext, AttributeSet paramAttributeSet,
                                    int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        context = paramContext;
        initialize();
    }

    // 计算两个点之间的距离
    private float distance(PointF a, PointF b) {
        return (float) Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    /**
     * Gives the screen point of the view's center by taking the view's left and top edges as raw
     * minus local touch and adding half the size; for example rawX 500, x 40 and width 120 give cx
     * = 500 - 40 + 60 = 520.
     */
    private Point calculateCenterPoint(View v, int rawX, int rawY, int x, int y){
        int vx = (int) v.getX();
        int vy = v.getTop();

        int vW = v.getWidth();//当前view的宽
        int vh = v.getHeight(); //当前view的高

        int cx = rawX - x + vW / 2; // 中心点的x坐标
        int cy = rawY - y + vh / 2; // 中心点的y坐标
        touchPoint.x = cx;
        touchPoint.y = cy;

        LogUtils.logDebug(TAG, "rawX=" + rawX);
        LogUtils.logDebug(TAG, "rawY=" + rawY);
        LogUtils.logDebug(TAG, "x=" + x);
        LogUtils.logDebug(TAG, "y=" + y);
        LogUtils.logDebug(TAG, "vh=" + vh);
        LogUtils.logDebug(TAG, "vW=" + vW);

        return touchPoint;
    }

    private void initialize() {
        // The constructors call this once, while the field is still null, so the first branch is
        // the one that runs and a fresh Point is allocated.
        if(touchPoint == null) {
            touchPoint = new Point();
        }else {
            touchPoint = null;
            touchPoint = new Point();
        }
        if (windowManager == null && context != null) {
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }
        isReleased = false;
        setClickable(true);
        if(context != null) {
            // Without a context, viewConfiguration stays null and touchSlop stays 0.
            viewConfiguration = ViewConfiguration.get(context);
            touchSlop = viewConfiguration.getScaledTouchSlop();
        }

        if (recents == null && context != null) {
            recents = SystemServicesProxy.getInstance(context);
        }
    }

    /**
     * Creates the scroller once and registers this view for its callbacks, then stops it so a new
     * drag does not compete with a settle that is still running.
     */
    private void initSpringAnimator() {
        if (springAnimator == null) {
            springAnimator = new SpringScroller(context, 0, 0);
            springAnimator.addUpdateListener(this);
            springAnimator.addStateListener(this);
        }
        springAnimator.stop();
    }

    /**
     * Undoes release so that onTouchEvent handles gestures again.
     */
    public void resetReleaseState() {
        isReleased = false;
    }

    @Override
    public void onScrolled(int dx, int dy, int endPosition) {
        FreeFormFloatMessageWindowManager.getInstance(context).updateWaterSlideParams(dx, dy);
    }

    @Override
    public void onChanged(boolean needShadow) {
        FreeFormFloatMessageWindowManager.getInstance(context).saveParametersForWaterSlide();
    }

    /**
     * Gesture handler for ROM versions below 13 that snaps the view on release without a spring;
     * it returns true for every event.
     */
    public boolean handleTouchEvent(MotionEvent paramMotionEvent) {
        // getAction is not masked, so pointer down and up events carry index bits, match no case,
        // and reach default without changing any state.
        switch (paramMotionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.logInfo(TAG, "FloatMessageView-onTouchEvent-ACTION_DOWN.");
                // Start time of the 1000 ms window that the up branch allows for a tap.
                downTime = System.currentTimeMillis();
                FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = true;
                FreeFormFloatMessageWindowManager.getInstance(context).isDefaultPosition = false;
                FreeFormFloatMessageWindowManager.getInstance(context).setMoveParam(true);
                xInView = paramMotionEvent.getX();
                yInView = paramMotionEvent.getY();
                downRawX = paramMotionEvent.getRawX();
                downRawY = paramMotionEvent.getRawY();
                xInScreen = paramMotionEvent.getRawX();
                yInScreen = paramMotionEvent.getRawY();
                downPoint.x = paramMotionEvent.getRawX();
                downPoint.y = paramMotionEvent.getRawY();
                touchDown = true;
                rotation = windowManager.getDefaultDisplay().getRotation();
                LogUtils.logInfo(TAG, "FloatMessageView-CUR-TOUCH-DOWN=" + rotation);
                FreeFormFloatMessageWindowManager.getInstance(context).setTouchPosition((int)downRawX, (int)downRawY);
                // Removes the message with what 16 that the up branch schedules, so it cannot fire
                // during a new drag.
                FreeFormFloatMessageWindowManager.getInstance(context).removeMsgByWhat(16);
                return true;
            case MotionEvent.ACTION_MOVE:
                movePoint.x = paramMotionEvent.getRawX();
                movePoint.y = paramMotionEvent.getRawY();
                isMoving = true;
                xInScreen = paramMotionEvent.getRawX();
                yInScreen = paramMotionEvent.getRawY();

                LogUtils.logInfo(TAG,"(xInScreen - xInView) = "+(xInScreen - xInView));
                LogUtils.logInfo(TAG,"(yInScreen - yInView) = "+(yInScreen - yInView));

                // This local Point is the same shared object as the field, returned by
                // calculateCenterPoint.
                Point touchPoint = calculateCenterPoint(FreeFormFloatMessageView.this, (int)paramMotionEvent.getRawX(), (int)paramMotionEvent.getRawY(), (int)paramMotionEvent.getX(), (int)paramMotionEvent.getY());

                if (FreeFormFloatMessageWindowManager.getInstance(context).isWithinDeleteZone(touchPoint.x, touchPoint.y)) {
                    // 高亮删除按钮
                    FreeFormFloatMessageWindowManager.getInstance(context).highlightDeleteZone();
                } else {
                    // 恢复删除按钮状态
                    FreeFormFloatMessageWindowManager.getInstance(context).resetDeleteZone();
                }
                // Runs on every move, after the highlight decision for this move point.
                FreeFormFloatMessageWindowManager.getInstance(context).initDeleteZonePosition();

                // Only after the finger has travelled more than 10 dp from the down point, and
                // only while isFloatMessageAttached is true, does updateBlockButton(true) run.
                if (distance(movePoint, downPoint) > SmartMultWindowUtils.dpToPx(context, 10)
                                                                                            && FreeFormFloatMessageWindowManager.getInstance(context).isFloatMessageAttached()) {
                    // 更新块按钮状态
                    FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(true);
                }

                // Keeps the grab offset under the finger: a down at x 30 inside the view and a
                // move to raw x 400 give a left edge of 370.
                FreeFormFloatMessageWindowManager.getInstance(context).moveIconToPosition((int) (xInScreen - xInView), (int) (yInScreen - yInView), false);
                FreeFormFloatMessageWindowManager.getInstance(context).isDefaultPosition = true;
                FreeFormFloatMessageWindowManager.getInstance(context).updateFloatMessageLayout();
                // The view is drawn at 0.25 alpha while isFloatIconOutsideOfScreen is true and at
                // full alpha otherwise.
                if (FreeFormFloatMessageWindowManager.getInstance(context).isFloatIconOutsideOfScreen()) {
                    FreeFormFloatMessageWindowManager.getInstance(context).setViewAlpha(0.25f);
                } else {
                    FreeFormFloatMessageWindowManager.getInstance(context).setViewAlpha(1f);
                }
                return true;
            case MotionEvent.ACTION_UP:
                LogUtils.logInfo(TAG, "FloatMessageView-onTouchEvent-ACTION_UP.");
                touchDown = false;
                FreeFormFloatMessageWindowManager.getInstance(context).setMoveParam(false);
                upRawX = paramMotionEvent.getRawX();
                upRawY = paramMotionEvent.getRawY();
                deltaX = upRawX - downRawX;
                deltaY = upRawY - downRawY;

                float distance = (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
                // A tap needs less travel than touchSlop and under 1000 ms; a down at (100,200)
                // and an up at (103,204) travel 5 px, which is a tap whenever touchSlop exceeds 5.
                if ((distance < touchSlop) && (System.currentTimeMillis() - downTime < 1000) && (FreeFormFloatMessageWindowManager.getInstance(getContext()) != null)) {
                    FreeFormFloatMessageWindowManager.getInstance(getContext()).onFloatMessageClicked();
                    // This early return skips the common reset at the end, so isDefaultPosition
                    // keeps the false set on down.
                    FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = false;
                    return true;
                }
                // The center check uses the up event's own coordinates, while the move below still
                // uses the last move position.
                touchPoint = calculateCenterPoint(FreeFormFloatMessageView.this, (int)paramMotionEvent.getRawX(), (int)paramMotionEvent.getRawY(), (int)paramMotionEvent.getX(), (int)paramMotionEvent.getY());
                if (FreeFormFloatMessageWindowManager.getInstance(context).isWithinDeleteZone(touchPoint.x, touchPoint.y)) {
                    // 触发浮窗删除逻辑
                    FreeFormFloatMessageWindowManager.getInstance(context).isAnimating = true;
                    // Drop into the delete zone: calls setHideByHandler, setAbandonPkgName and
                    // updateBlockButton(false), then moveIconToPosition with true.
                    FreeFormFloatMessageWindowManager.getInstance(context).setHideByHandler();
                    FreeFormFloatMessageWindowManager.getInstance(context).setAbandonPkgName();
                    FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(false);
                    FreeFormFloatMessageWindowManager.getInstance(context).moveIconToPosition((int) (xInScreen - xInView), (int) (yInScreen - yInView), true);
                } else {
                    // 触发浮窗吸附左右边缘逻辑
                    if (!FreeFormFloatMessageWindowManager.getInstance(context).isFloatIconOutsideOfScreen()) {
                        FreeFormFloatMessageWindowManager.getInstance(context).moveIconToPosition((int) (xInScreen - xInView), (int) (yInScreen - yInView), true);
                        FreeFormFloatMessageWindowManager.getInstance(context).saveFloatMessageViewPosition();
                        FreeFormFloatMessageWindowManager.getInstance(context).adjustIconPosition(true);
                        FreeFormFloatMessageWindowManager.getInstance(context).updateFloatMessageLayout();
                    }
                    FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(false);
                    // Schedules message 16 for 7000 ms later; the next down removes it, so it
                    // fires only when no new touch arrives within that time.
                    FreeFormFloatMessageWindowManager.getInstance(context).sendDelayedMessage(16,
                            7000L);
                    FreeFormFloatMessageWindowManager.getInstance(context).removeFloatMessageViewIfNeeded();
                }
                isMoving = false;
                break;
            // Cancel clears the move flag and then runs the common reset, with no delete or snap.
            case MotionEvent.ACTION_CANCEL:
                FreeFormFloatMessageWindowManager.getInstance(context).setMoveParam(false);
                break;
            default:
                return true;
        }
        // Reached after a non-tap up and after a cancel; the down, move and default branches
        // return earlier.
        FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = false;
        FreeFormFloatMessageWindowManager.getInstance(context).isDefaultPosition = true;
        // 处理事件后返回true
        return true;
    }

    public void resetMoving() {
        isMoving = false;
    }

    /**
     * Same flow as handleTouchEvent, but it tracks velocity and, on a non-delete release, settles
     * through the spring scroller instead of snapping.
     */
    public boolean handleWaterSlideTouchEvent(MotionEvent motionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Only single-pointer events are recorded, rebuilt with raw coordinates so the tracker
        // measures screen motion, since the view itself moves with the finger.
        if (motionEvent.getPointerCount() == 1) {
            MotionEvent newEvent = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(),
                    motionEvent.getAction(), motionEvent.getRawX(), motionEvent.getRawY(), motionEvent.getMetaState());
            velocityTracker.addMovement(newEvent);
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                LogUtils.logInfo(TAG, "FloatMessageView-onTouchEventWaterSlide-ACTION_DOWN.");
                // Prepares the scroller on down so it exists by the time the up branch passes it
                // to settleToEdge.
                initSpringAnimator();
                downTime = System.currentTimeMillis();
                FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = true;
                FreeFormFloatMessageWindowManager.getInstance(context).isDefaultPosition = false;
                FreeFormFloatMessageWindowManager.getInstance(context).setMoveParam(true);
                xInView = motionEvent.getX();
                yInView = motionEvent.getY();
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                xInScreen = motionEvent.getRawX();
                yInScreen = motionEvent.getRawY();
                downPoint.x = motionEvent.getRawX();
                downPoint.y = motionEvent.getRawY();
                touchDown = true;
                rotation = windowManager.getDefaultDisplay().getRotation();
                LogUtils.logInfo(TAG, "FloatMessageView-CUR-TOUCH-DOWN=" + rotation);
                FreeFormFloatMessageWindowManager.getInstance(context).setTouchPosition((int)downRawX, (int)downRawY);
                FreeFormFloatMessageWindowManager.getInstance(context).removeMsgByWhat(16);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                movePoint.x = motionEvent.getRawX();
                movePoint.y = motionEvent.getRawY();
                isMoving = true;
                xInScreen = motionEvent.getRawX();
                yInScreen = motionEvent.getRawY();

                LogUtils.logInfo(TAG,"(xInScreen - xInView) = "+(xInScreen - xInView));
                LogUtils.logInfo(TAG,"(yInScreen - yInView) = "+(yInScreen - yInView));

                Point touchPoint = calculateCenterPoint(FreeFormFloatMessageView.this, (int)motionEvent.getRawX(), (int)motionEvent.getRawY(), (int)motionEvent.getX(), (int)motionEvent.getY());

                if (FreeFormFloatMessageWindowManager.getInstance(context).isWithinDeleteZone(touchPoint.x, touchPoint.y)) {
                    // 高亮删除按钮
                    FreeFormFloatMessageWindowManager.getInstance(context).highlightDeleteZone();
                } else {
                    // 恢复删除按钮状态
                    FreeFormFloatMessageWindowManager.getInstance(context).resetDeleteZone();
                }
                FreeFormFloatMessageWindowManager.getInstance(context).initDeleteZonePosition();

                if (distance(movePoint, downPoint) > SmartMultWindowUtils.dpToPx(context, 10)
                        && FreeFormFloatMessageWindowManager.getInstance(context).isFloatMessageAttached()) {
                    // 更新块按钮状态
                    FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(true);
                }

                FreeFormFloatMessageWindowManager.getInstance(context).moveIconToPosition((int) (xInScreen - xInView), (int) (yInScreen - yInView), false);
                FreeFormFloatMessageWindowManager.getInstance(context).isDefaultPosition = true;
                FreeFormFloatMessageWindowManager.getInstance(context).updateFloatMessageLayout();
                if (FreeFormFloatMessageWindowManager.getInstance(context).isFloatIconOutsideOfScreen()) {
                    FreeFormFloatMessageWindowManager.getInstance(context).setViewAlpha(0.25f);
                } else {
                    FreeFormFloatMessageWindowManager.getInstance(context).setViewAlpha(1f);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                LogUtils.logInfo(TAG, "FloatMessageView-onTouchEventWaterSlide-ACTION_UP.");
                touchDown = false;
                FreeFormFloatMessageWindowManager.getInstance(context).setMoveParam(false);
                upRawX = motionEvent.getRawX();
                upRawY = motionEvent.getRawY();
                deltaX = upRawX - downRawX;
                deltaY = upRawY - downRawY;

                float distance = (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));

                // 点击事件处理
                if ((distance < touchSlop) && (System.currentTimeMillis() - downTime < 1000)) {
                    if(FreeFormFloatMessageWindowManager.getInstance(getContext()) != null) {
                        FreeFormFloatMessageWindowManager.getInstance(getContext()).onFloatMessageClicked();
                        FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = false;
                        return true;
                    }
                }

                touchPoint = calculateCenterPoint(FreeFormFloatMessageView.this, (int)motionEvent.getRawX(), (int)motionEvent.getRawY(), (int)motionEvent.getX(), (int)motionEvent.getY());
                if (FreeFormFloatMessageWindowManager.getInstance(context).isWithinDeleteZone(touchPoint.x, touchPoint.y)) {
                    // 触发浮窗删除逻辑
                    FreeFormFloatMessageWindowManager.getInstance(context).isAnimating = true;
                    FreeFormFloatMessageWindowManager.getInstance(context).setHideByHandler();
                    FreeFormFloatMessageWindowManager.getInstance(context).setAbandonPkgName();
                    FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(false);
                    FreeFormFloatMessageWindowManager.getInstance(context).moveIconToPosition((int) (xInScreen - xInView), (int) (yInScreen - yInView), true);
                } else {
                    if (!FreeFormFloatMessageWindowManager.getInstance(context).isFloatIconOutsideOfScreen()) {
                        // Units of 1000 give pixels per second, and each axis is passed through
                        // ScrollMath.clampVelocity with bounds 1000 and 7500 before settling.
                        velocityTracker.computeCurrentVelocity(1000);
                        float vX = ScrollMath.clampVelocity(velocityTracker.getXVelocity(), 1000, 7500);
                        float vY = ScrollMath.clampVelocity(velocityTracker.getYVelocity(), 1000, 7500);
                        // This replaces the move, save, adjust and layout steps of the other path,
                        // and the spring's callbacks then drive onScrolled and onChanged.
                        FreeFormFloatMessageWindowManager.getInstance(context).settleToEdge(springAnimator, vX, vY);
                    }
                    FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(false);
                    FreeFormFloatMessageWindowManager.getInstance(context).sendDelayedMessage(16,
                            7000L);
                    FreeFormFloatMessageWindowManager.getInstance(context).removeFloatMessageViewIfNeeded();
                }
                isMoving = false;
                // The tracker is released here and nulled so the next down obtains a new one.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker.clear();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                FreeFormFloatMessageWindowManager.getInstance(context).setMoveParam(false);
                // Cancel also releases the tracker, so a cancelled gesture does not carry stale
                // samples into the next one.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker.clear();
                    velocityTracker = null;
                }
                break;
            }
            default:
                return true;
        }
        FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = false;
        FreeFormFloatMessageWindowManager.getInstance(context).isDefaultPosition = true;
        return true;
    }

    /**
     * True from a down until an up, release or setTouchDownStatus(false); a cancel does not clear
     * it.
     */
    public boolean isTouchDown() {
        return this.touchDown;
    }

    /**
     * Until resetReleaseState, onTouchEvent stops handling gestures; touchDown is cleared at once.
     */
    public void release() {
        LogUtils.logInfo(TAG, "FloatMessageView-releaseRes.");
        isReleased = true;
        touchDown = false;
    }

    /**
     * Only delegates to the superclass.
     */
    protected void dispatchDraw(Canvas paramCanvas) {
        super.dispatchDraw(paramCanvas);
    }

    public boolean getIsMultiIcon() {
        return isMultiIcon;
    }

    public int getMirrorType() {
        return mirrorType;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Each early exit returns true, so the event is consumed even when no drag handling runs.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (SmartMultWindowUtils.isChildrenMode(getContext())) {
            return true;
        }
        // In lock-task mode every event shows the toast and is consumed.
        if (LockTaskModeUtils.isInLockTaskMode(context.getApplicationContext())) {
            LockTaskModeUtils.showLockTaskModeToast(context.getApplicationContext());
            return true;
        }
        // The base view processes the event before the released check, so it still sees events
        // while handling is off.
        super.onTouchEvent(event);
        if (isReleased) {
            LogUtils.logInfo(TAG, "FloatMessageView-onTouchEvent-mIsReleased.");
            return true;
        }
        // ROM version 13 or higher takes the spring-based handler; anything lower takes
        // handleTouchEvent.
        if (FtBuild.getRomVersion() >= 13f) {
            return handleWaterSlideTouchEvent(event);
        }
        return handleTouchEvent(event);
    }

    public void setIsMultiIcon(boolean isMultiIcon) {
        this.isMultiIcon = isMultiIcon;
    }

    public void setMirrorType(int mirrorType) {
        this.mirrorType = mirrorType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Lets callers set the touch flag outside a gesture, and the new value is logged.
     */
    public void setTouchDownStatus(boolean touch) {
        LogUtils.logInfo(TAG, "setTouchDownStatus-touch=" + touch);
        touchDown = touch;
    }
}
