/*
 * Hosts a single ItemIconScrollView, created in init, and scrolls it on both axes inside a
 * viewport whose size is capped by dimension resources; app item views go into that inner
 * container through addItemView. Touches pass first through onInterceptTouchEvent, which takes
 * over a gesture once it moves past the touch slop. onTouchEvent then turns the movement of one
 * tracked pointer into overScrollBy calls and, on release, either flings through the OverScroller
 * or springs back into range. computeScroll moves the scroller on each frame. draw paints any edge
 * glows and two thin thumb indicators, whose alpha an ObjectAnimator fades in on touch and out
 * when scrolling stops.
 */
package com.vivo.smartmultiwindow.floatlauncher.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnimationUtils;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.annotation.Keep;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;

public class AppScrollView extends FrameLayout implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, ItemIconScrollView.SizeChangeListener {
    private static final String TAG = "AppScrollView";
    /**
     * Length in milliseconds of every thumb fade-in and fade-out.
     */
    private static final int ANIMATED_DURATION = 800;
    /**
     * Alpha bounds passed to Paint.setAlpha for the thumbs: 0 is invisible, 255 is opaque.
     */
    private static final int EAM_ALPHA_MIN = 0;
    private static final int EAM_ALPHA_MAX = 255;
    /**
     * Marks a pointer slot that tracks no finger; pointer ids from MotionEvent are never negative,
     * so -1 cannot match a real pointer.
     */
    private static final int INVALID_POINTER = -1;
    /**
     * Value the secondary pointer's coordinates are reset to when that pointer is released.
     */
    private static final int SECOND_POINTER_NULL = 0;
    private final Rect tmpRect = new Rect();
    /**
     * Drives flings, smooth scrolls and spring-backs; computeScroll reads its position each frame
     * and applies it.
     */
    private OverScroller scroller;
    /**
     * The four edge glows stay null unless setOverScrollMode creates them, so every use checks
     * topEdge or leftEdge for null first.
     */
    private EdgeEffect topEdge;
    private EdgeEffect bottomEdge;
    private EdgeEffect leftEdge;
    private EdgeEffect rightEdge;
    /**
     * Time of the last smoothScrollBy call, used there to choose between animating and jumping.
     */
    private long lastScrollTime;
    /**
     * Lazily resolved by getVerticalScrollFactor; 0 means the theme has not been read yet.
     */
    private float verticalScrollFactor;
    /**
     * Overscroll allowed past the content bounds while a finger drags, in scaled pixels.
     */
    private int overscrollDistance;
    /**
     * Overscroll allowed past the bounds while the scroller flings.
     */
    private int overflingDistance;
    /**
     * Fling thresholds in pixels per second; ACTION_UP flings only above the minimum and caps the
     * velocity at the maximum.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private boolean fillViewport;
    /**
     * Gates both creating the edge glows in setOverScrollMode and drawing or pulling them; it
     * starts false.
     */
    private boolean canOverScroll = false;
    private int touchSlop;
    /**
     * Position of the active pointer when its gesture or its takeover began.
     */
    private int initialTouchX = 0;
    private int initialTouchY = 0;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    /**
     * Start and latest positions of the secondary pointer, reset to SECOND_POINTER_NULL when it
     * lifts.
     */
    private int secondInitialX = 0;
    private int secondInitialY = 0;
    private int secondLastX = 0;
    private int secondLastY = 0;
    /**
     * Id of the pointer whose motion scrolls the view; the secondary id only records a second
     * finger and never produces a scroll delta.
     */
    private int activePointerId = INVALID_POINTER;
    private int secondPointerId = INVALID_POINTER;
    /**
     * Obtained lazily, fed every touch event, and recycled when a drag ends or a child forbids
     * interception.
     */
    private VelocityTracker velocityTracker;
    /**
     * Set by requestLayout and cleared by onLayout.
     */
    private boolean layoutPending = true;
    private View lastFocusedView = null;
    private boolean isBeingDragged = false;
    private boolean smoothScrollingEnabled = true;
    private final boolean enabled = true;
    /**
     * Reference point for drag deltas; it only moves forward once a drag is under way, so the
     * first drag delta includes the distance travelled while still under the slop.
     */
    private int lastTouchXMain;
    private int lastTouchYMain;
    /**
     * Pairs for every finger down: first is the pointer index in the latest event, second is the
     * pointer id; removePointer recomputes the indices after a finger lifts.
     */
    private ArrayList<IntPair> activePointers = new ArrayList<>();
    private long lastFlingTime = 0;
    private boolean isDragging = false;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * The only direct child; the addView overrides reject any second child.
     */
    private ItemIconScrollView itemIconView = null;
    private Context context = null;
    /**
     * The vertical thumb takes its width from horizontalThumbHeight, and the horizontal thumb
     * takes its height from verticalThumbWidth.
     */
    private int horizontalThumbWidth = 5;
    private int verticalThumbWidth = 5;
    private int horizontalThumbOffset = 0;
    /**
     * Each thumb is shown only when the content is larger than the viewport on that axis, as
     * updateScrollRanges decides.
     */
    private boolean showHorizontalThumb = false;
    private int horizontalThumbColor = Color.GRAY;
    private int horizontalThumbHeight = 5;

    private int verticalThumbHeight = 5;
    private int verticalThumbOffset = 0;
    private int verticalThumbColor = Color.GRAY;
    private boolean showVerticalThumb = false;

    /**
     * Viewport and content sizes cached by updateScrollRanges; 0 means not measured yet, and draw
     * skips the thumbs until they are known.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only while a fade-in started by animateAlpha runs, so a fade-out cannot replace it.
     */
    private boolean isFading = false;
    private ValueAnimator fadeAnimator = null;

    private final int fadeDuration = ANIMATED_DURATION;
    private final int fadeMinAlpha = EAM_ALPHA_MIN;
    private final int fadeMaxAlpha = EAM_ALPHA_MAX;
    /**
     * Current thumb alpha, written by the animator through setMAlpha; starting at 0 keeps the
     * thumbs hidden until the first touch.
     */
    private int alpha = EAM_ALPHA_MIN;

    /**
     * Size caps applied in onMeasure; init sets them from dimension resources.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;

    /**
     * When false, drawScrollIndicators paints nothing.
     */
    private boolean scrollVisibility = true;

    public AppScrollView(Context context) {
        super(context);
        init(context);
    }

    public AppScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Pins a requested scroll offset into 0 up to child size minus viewport size. Example:
     * viewport 300, child 500, value 250 gives 300 + 250 = 550 > 500, so it returns 200; value -10
     * returns 0; a child no larger than the viewport always returns 0.
     */
    private static int clampScroll(int value, int bounds, int superBounds) {
        if (bounds < superBounds && value >= 0) {
            return bounds + value > superBounds ? superBounds - bounds : value;
        }
        return 0;
    }

    /**
     * Returns the index of the first pointer in the event whose id differs from the given one, or
     * -1 for a null event or when no such pointer exists.
     */
    private int findNonActivePointerIndex(MotionEvent event, int sActivePointerId) {
        if (event == null) {
            return -1;
        }
        int pointerIndex;
        int pointerCount = event.getPointerCount();
        boolean found = false;
        for (pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
            if (event.getPointerId(pointerIndex) != sActivePointerId) {
                found = true;
                break;
            }
        }
        if (found) {
            return pointerIndex;
        }
        return -1;
    }

    /**
     * Returns the first tracked pair whose id differs from the given one. Passing INVALID_POINTER
     * therefore returns the first tracked pair, because real ids are never -1.
     */
    private IntPair findOtherPointer(int theOtherPointerId) {
        if (activePointers.size() <= 0) {
            return null;
        }
        for (IntPair point : activePointers) {
            if (point.second != theOtherPointerId) {
                return point;
            }
        }
        return null;
    }

    /**
     * Removes the pair with the given id and re-resolves every remaining pair's index in this
     * event. A pointer-up event still contains the lifting finger, so these indices stay valid for
     * the getX and getY calls that handlePointerUp makes on the same event.
     */
    private void removePointer(int index, int id, MotionEvent event) {
        int count = activePointers.size();
        if (count <= 0) {
            return;
        }
        int i = 0;
        boolean find = false;
        for (; i < count; i++) {
            if (activePointers.get(i).second == id) {
                find = true;
                break;
            }
        }
        if (find) {
            activePointers.remove(i);
            for (IntPair x : activePointers) {
                x.first = event.findPointerIndex(x.second);
            }
        }
    }

    /**
     * Order matters: the inner container must be added before anything else, since every addView
     * override throws once a child exists.
     */
    private void init(Context context) {
        this.context = context;
        fetchDisplayMetrics();
        // Width cap fits a row of five icons with four gaps between them; for example, 100 px
        // icons and 20 px gaps give 580.
        maxWidth = this.context.getResources().getDimensionPixelSize(R.dimen.scroll_item_icon_width) * 5 + this.context.getResources().getDimensionPixelSize(R.dimen.app_icon_space_width) * 4;
        maxHeight = this.context.getResources().getDimensionPixelSize(R.dimen.app_icon_panel_max_height);
        itemIconView = new ItemIconScrollView(context);
        itemIconView.addListener(this);
        addView(itemIconView);
        initScroller();
    }

    /**
     * Draws in scrolled content coordinates, adding getScrollX and getScrollY, so the thumbs stay
     * pinned to the right and bottom edges of the visible area while the canvas is scrolled.
     */
    private void drawScrollIndicators(Canvas canvas) {
        if(!scrollVisibility) {
            return;
        }
        if (viewWidth > 0 && viewHeight > 0) {
            canvas.save();
            paint.setColor(verticalThumbColor);
            paint.setAlpha(alpha);
            if (showVerticalThumb) {
                // Vertical thumb: a strip at the right edge, starting verticalThumbOffset below
                // the visible top and verticalThumbHeight long.
                canvas.drawRect(getScrollX() + viewWidth - horizontalThumbHeight, getScrollY() + verticalThumbOffset, getScrollX() + viewWidth, getScrollY() + verticalThumbOffset + verticalThumbHeight, paint);
            }
            paint.setColor(horizontalThumbColor);
            paint.setAlpha(alpha);
            if (showHorizontalThumb) {
                // Horizontal thumb: a strip at the bottom edge, starting horizontalThumbOffset
                // from the visible left and horizontalThumbWidth long.
                canvas.drawRect(getScrollX() + horizontalThumbOffset, getScrollY() + viewHeight - verticalThumbWidth, getScrollX() + horizontalThumbOffset + horizontalThumbWidth, getScrollY() + viewHeight, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Reassigns the active and secondary roles when one finger lifts. Whenever a pointer becomes
     * active, the touch anchors are reset to its current position, so the next move delta starts
     * from zero instead of jumping by the distance between the two fingers.
     */
    private void handlePointerUp(MotionEvent ev) {
        // Extracts the index of the lifting pointer from the action bits.
        int pointIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int ptCount = ev.getPointerCount();
        LogUtils.logDebug(TAG, "MotionEvent.ACTION_POINTER_UP remain ptcount = " + ptCount);
        int pointId = ev.getPointerId(pointIndex);
        LogUtils.logDebug(TAG, "MotionEvent.ACTION_POINTER_UP remove pt index = " + pointIndex + ", id = " + pointId);
        removePointer(pointIndex, pointId, ev);
        // Two pointers in the event means exactly one finger remains after this one lifts.
        if (ptCount == 2) {
            if (pointId == activePointerId) {
                // No secondary was registered, so the remaining tracked pair becomes active; if
                // the list is empty it falls back to index 0.
                if (secondPointerId == INVALID_POINTER) {
                    IntPair p = findOtherPointer(INVALID_POINTER);
                    if (p != null) {
                        LogUtils.logDebug(TAG, "only one point index = " + p.first + ", id = " + p.second);
                    }
                    int newPointerIndex = p != null ? p.first : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    LogUtils.logDebug(TAG, "onSecondaryPointerUp 2 : index =  " + newPointerIndex + "; ev.count = " + ev.getPointerCount());
                    lastTouchXMain = (int) ev.getX(newPointerIndex);
                    lastTouchX = lastTouchXMain;
                    initialTouchX = lastTouchXMain;
                    lastTouchYMain = (int) ev.getY(newPointerIndex);
                    lastTouchY = lastTouchYMain;
                    initialTouchY = lastTouchYMain;
                } else {
                    // the second pointer takes over as the active one
                    activePointerId = secondPointerId;
                    // The new active pointer's index is looked up again in this event, because an
                    // index can differ from one event to the next.
                    int newPointerIndex = ev.findPointerIndex(activePointerId);
                    LogUtils.logDebug(TAG, "onSecondaryPointerUp 1 : index =  " + newPointerIndex + "; ev.count = " + ev.getPointerCount());
                    lastTouchXMain = (int) ev.getX(newPointerIndex);
                    lastTouchX = lastTouchXMain;
                    initialTouchX = lastTouchXMain;
                    lastTouchYMain = (int) ev.getY(newPointerIndex);
                    lastTouchY = lastTouchYMain;
                    initialTouchY = lastTouchYMain;
                    // Clearing the secondary lets the next extra finger, in onTouchEvent, take
                    // that role.
                    secondPointerId = INVALID_POINTER;
                    secondInitialX = SECOND_POINTER_NULL;
                    secondInitialY = SECOND_POINTER_NULL;
                    secondLastX = SECOND_POINTER_NULL;
                    secondLastY = SECOND_POINTER_NULL;
                }
            } else if (pointId == secondPointerId) {
                secondPointerId = INVALID_POINTER;
                secondInitialX = SECOND_POINTER_NULL;
                secondInitialY = SECOND_POINTER_NULL;
                secondLastX = SECOND_POINTER_NULL;
                secondLastY = SECOND_POINTER_NULL;
            }
        } else if (ptCount > 2) {
            if (pointId != activePointerId) {
                if (pointId == secondPointerId) {
                    IntPair p = findOtherPointer(activePointerId);
                    if (p != null) {
                        LogUtils.logDebug(TAG, "get new second point index = " + p.first + ", id = " + p.second);
                        secondPointerId = p.second;
                        LogUtils.logDebug(TAG, "onSecondaryPointerUp 4 : index =  " + p.first + "; ev.count = " + ev.getPointerCount());
                        secondLastX = (int) ev.getX(p.first);
                        secondInitialX = secondLastX;
                        secondLastY = (int) ev.getY(p.first);
                        secondInitialY = secondLastY;
                    }
                }

            } else {
                IntPair p = findOtherPointer(secondPointerId);
                if (p != null) {
                    LogUtils.logDebug(TAG, "get new first point index = " + p.first + ", id = " + p.second);
                    activePointerId = p.second;
                    LogUtils.logDebug(TAG, "onSecondaryPointerUp 3 : index =  " + p.first + "; ev.count = " + ev.getPointerCount());
                    lastTouchXMain = (int) ev.getX(p.first);
                    lastTouchX = lastTouchXMain;
                    initialTouchX = lastTouchXMain;
                    lastTouchYMain = (int) ev.getY(p.first);
                    lastTouchY = lastTouchYMain;
                    initialTouchY = lastTouchYMain;
                }
            }
        }
        LogUtils.logDebug(TAG, "MotionEvent.ACTION_POINTER_UP remain mActivePointerId = " + activePointerId);
        LogUtils.logDebug(TAG, "MotionEvent.ACTION_POINTER_UP remain sActivePointerId = " + secondPointerId);
    }

    /**
     * setWillNotDraw(false) lets the overridden draw, which paints the thumbs and glows, run even
     * though a ViewGroup normally skips drawing itself. The ViewConfiguration values are scaled to
     * the display density.
     */
    private void initScroller() {
        scroller = new OverScroller(getContext());
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        overscrollDistance = configuration.getScaledOverscrollDistance();
        overflingDistance = configuration.getScaledOverflingDistance();
    }

    /**
     * Fade-in used on touch. It does nothing when no thumb is shown or a fade-in is already
     * running. It can cancel a running fade-out, since startFadeAnimation leaves isFading false.
     * The property name mAlpha makes ObjectAnimator call setMAlpha by reflection.
     */
    private void animateAlpha(int duration, int from, int to) {
        if (!showHorizontalThumb && !showVerticalThumb) {
            return;
        }
        if (isFading) {
            return;
        }
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        fadeAnimator = ObjectAnimator.ofInt(this, "mAlpha", from, to);
        fadeAnimator.addListener(this);
        fadeAnimator.addUpdateListener(this);
        fadeAnimator.setDuration(duration);
        fadeAnimator.start();
        isFading = true;
    }

    /**
     * Starts each new intercepted gesture with an empty tracker so that samples from an earlier
     * gesture do not skew the fling velocity.
     */
    private void resetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Fade-out used when scrolling stops. It refuses while any fade animator exists or a fade-in
     * runs, so it never cuts a fade-in short. It does not set isFading, so a new touch can still
     * replace it through animateAlpha.
     */
    private void startFadeAnimation(int duration, int from, int to) {
        if (!showHorizontalThumb && !showVerticalThumb) {
            return;
        }
        if (isFading || fadeAnimator != null) {
            return;
        }
        isFading = false;
        fadeAnimator = ObjectAnimator.ofInt(this, "mAlpha", from, to);
        fadeAnimator.addListener(this);
        fadeAnimator.addUpdateListener(this);
        fadeAnimator.setDuration(duration);
        fadeAnimator.start();
    }

    /**
     * Obtains a tracker only if none exists and keeps its samples, because onTouchEvent calls this
     * on every event.
     */
    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Moves the child's bounds into this view's coordinates by subtracting the scroll offset.
     * Example: child spanning 0 to 800 vertically with scrollY 100 covers -100 to 700 on screen,
     * so a touch at y = 50 counts as inside.
     */
    private boolean isPointInChild(int x, int y) {
        boolean inChild = false;
        if (getChildCount() > 0) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            final View child = getChildAt(0);
            inChild = y >= child.getTop() - scrollY
                    && y < child.getBottom() - scrollY
                    && x >= child.getLeft() - scrollX
                    && x < child.getRight() - scrollX;
        }
        return inChild;
    }

    /**
     * Returns the tracker to the framework pool and nulls the field, so the next ensure call
     * obtains a fresh one.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Matches by pointer id only.
     */
    private boolean isPointerTracked(int ptIndex, int ptId) {
        if (activePointers.size() <= 0) {
            return false;
        }
        for (IntPair pair : activePointers) {
            if (pair.second == ptId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a drag. Releasing the glows lets any that were pulled animate back; the null checks
     * cover the case where no glows were created.
     */
    private void endTouch() {
        isBeingDragged = false;
        recycleVelocityTracker();
        if (topEdge != null) {
            topEdge.onRelease();
            bottomEdge.onRelease();
        }
        if (leftEdge != null) {
            leftEdge.onRelease();
            rightEdge.onRelease();
        }
    }

    /**
     * Fills displayMetrics from the default display of the window manager.
     */
    private void fetchDisplayMetrics() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
    }

    /**
     * Maximum vertical scroll: child height minus the padded viewport height, never negative.
     * Example: child 600, view 400 with 10 px top and bottom padding gives 600 - 380 = 220.
     */
    private int getScrollRangeHeight() {
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            int scrollRange = child.getHeight();
            final int containerHeight = getHeight() - getPaddingBottom() - getPaddingTop();
            return Math.max(0, scrollRange - containerHeight);
        }
        return 0;
    }

    /**
     * Horizontal counterpart of getScrollRangeHeight, using width and left and right padding.
     */
    private int getScrollRangeWidth() {
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            int scrollRange = child.getWidth();
            final int containWidth = getWidth() - getPaddingRight() - getPaddingLeft();
            return Math.max(0, scrollRange - containWidth);
        }
        return 0;
    }

    /**
     * Decides which thumbs to show and sizes them in proportion to the visible fraction: thumb
     * length = view squared / content. Example: view 300, content 900 gives a 100 px thumb. It
     * returns early with the old values when any size is still 0, which also prevents a division
     * by zero. It runs from onSizeChanged and on every touch event.
     */
    private void updateScrollRanges() {
        if (itemIconView == null) {
            return;
        }
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        contentWidth = itemIconView.getMeasuredWidth();
        contentHeight = itemIconView.getMeasuredHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        if (viewWidth < contentWidth) {
            showHorizontalThumb = true;
        } else {
            showHorizontalThumb = false;
        }
        if (viewHeight < contentHeight) {
            showVerticalThumb = true;
        } else {
            showVerticalThumb = false;
        }
        horizontalThumbWidth = viewWidth * viewWidth / contentWidth;
        verticalThumbHeight = viewHeight * viewHeight / contentHeight;

    }

    /**
     * Places each thumb in proportion to the scroll offset: offset = scroll * view / content.
     * Example: view 300, content 900 and scrollX 600 (the maximum) give 200, so the 100 px thumb
     * ends exactly at 300. It is called from draw, so it follows the latest scroll position.
     */
    private void updateIndicatorPositions() {
        int x = getScrollX();
        int y = getScrollY();
        if (viewWidth > 0 && viewHeight > 0 && contentWidth > 0 && contentHeight > 0) {
            horizontalThumbOffset = x * viewWidth / contentWidth;
            verticalThumbOffset = y * viewHeight / contentHeight;
        }
    }

    @Keep
    private void setMAlpha(int alpha) {
        this.alpha = alpha;
    }


    /**
     * Size-change callback from the inner container; relayout lets onMeasure re-cap this view to
     * the child's new size.
     */
    @Override
    public void onChanged() {
        LogUtils.logDebug(TAG, "notifySizeChanged");
        requestLayout();
    }

    /**
     * When more than 250 ms have passed since the last call, it animates through the scroller with
     * a delta clamped to 0 up to the maximum scroll. Example: scrollX 50, dx -80, maxX 200 gives a
     * target of 0, so dxs = -50. Quicker calls abort any animation and jump with scrollBy. The
     * timestamp is updated in both cases, so a burst of calls keeps jumping.
     */
    public final void smoothScrollBy(int dx, int dy) {
        if (getChildCount() == 0) {
            return;
        }
        long duration = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
        if (duration > 250L) {
            int width = getWidth() - getPaddingRight() - getPaddingLeft();
            int right = getChildAt(0).getWidth();
            int maxX = Math.max(0, right - width);
            int scrollX = getScrollX();
            int dxs = Math.max(0, Math.min(scrollX + dx, maxX)) - scrollX;

            int height = getHeight() - getPaddingBottom() - getPaddingTop();
            int bottom = getChildAt(0).getHeight();
            int maxY = Math.max(0, bottom - height);
            int scrollY = getScrollY();
            int dys = Math.max(0, Math.min(scrollY + dy, maxY)) - scrollY;
            scroller.startScroll(scrollX, scrollY, dxs, dys);
            postInvalidateOnAnimation();
        } else {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            scrollBy(dx, dy);
        }
        lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * App items belong in the inner container; adding them here directly would throw, since this
     * view already has its one child.
     */
    public void addItemView(View view) {
        if (itemIconView == null) {
            return;
        }
        itemIconView.addView(view);
    }

    /**
     * Each addView overload enforces a single direct child; init uses up that slot with the inner
     * container.
     */
    public void addView(View child) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ScrollView can host only one direct child");
        }
        super.addView(child);
    }

    public void addView(View child, int index) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ScrollView can host only one direct child");
        }
        super.addView(child, index);
    }

    public void addView(View child, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ScrollView can host only one direct child");
        }
        super.addView(child, params);
    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ScrollView can host only one direct child");
        }
        super.addView(child, index, params);
    }

    public final void smoothScrollTo(int x, int y) {
        smoothScrollBy(x - getScrollX(), y - getScrollY());
    }

    /**
     * Flings between 0 and the maximum scroll on each axis, allowing overscroll of half the padded
     * viewport on each axis. onTouchEvent passes the negated finger velocity, since dragging down
     * must reduce the scroll offset.
     */
    public void fling(int velocityX, int velocityY) {
        if (getChildCount() > 0) {
            int width = getWidth() - getPaddingRight() - getPaddingLeft();
            int right = getChildAt(0).getWidth();
            int height = getHeight() - getPaddingBottom() - getPaddingTop();
            int bottom = getChildAt(0).getHeight();
            scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0,
                    Math.max(0, right - width), 0, Math.max(0, bottom - height), width / 2, height / 2);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Reports 0 instead of a negative offset while overscrolled past the left edge.
     */
    protected int computeHorizontalScrollOffset() {
        return Math.max(0, super.computeHorizontalScrollOffset());
    }

    /**
     * Extends the range by the amount of overscroll so the system scrollbar shrinks at the ends.
     * Example: child right 500, viewport width 300, maximum 200, scrollX 230 gives a range of 500
     * + 30 = 530.
     */
    protected int computeHorizontalScrollRange() {
        final int count = getChildCount();
        final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (count == 0) {
            return contentWidth;
        }
        int scrollRange = getChildAt(0).getRight();
        final int scrollX = getScrollX();
        final int maxScrollX = Math.max(0, scrollRange - contentWidth);
        if (scrollX < 0) {
            scrollRange -= scrollX;
        } else if (scrollX > maxScrollX) {
            scrollRange += scrollX - maxScrollX;
        }
        return scrollRange;
    }

    /**
     * Runs each frame while the scroller is active. When the position stopped changing it starts
     * the fade-out. Otherwise it feeds the frame's delta through overScrollBy, with the overfling
     * allowance only on axes that moved, and a glow absorbs the scroller velocity on the frame a
     * bound is first crossed. After the scroller finishes, any visible thumb fades out.
     */
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            if (oldX == x && oldY == y) {
                startFadeAnimation(ANIMATED_DURATION, alpha, EAM_ALPHA_MIN);
            } else {
                int scrollRangeWidth = getScrollRangeWidth();
                int scrollRangeHeight = getScrollRangeHeight();
                final int overscrollMode = getOverScrollMode();
                final boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS
                        || (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS
                        && (scrollRangeWidth > 0 || scrollRangeHeight > 0));
                int transWidth = 0;
                int transHeight = 0;
                if (oldX != x && oldY != y) {
                    transWidth = overflingDistance;
                    transHeight = overflingDistance;
                } else if (oldX != x) {
                    transWidth = overflingDistance;
                } else if (oldY != y) {
                    transHeight = overflingDistance;
                }
                // The clamped position is applied in onOverScrolled, which writes it directly
                // while the scroller runs.
                overScrollBy(x - oldX, y - oldY, oldX, oldY, scrollRangeWidth, scrollRangeHeight, transWidth, transHeight, false);
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
                if (canOverscroll && canOverScroll) {
                    if (topEdge != null) {
                        int bound = scrollRangeHeight;
                        // Absorbs only on the frame that crosses the bound (old position inside,
                        // new outside), so the glow is not re-triggered on every overscrolled
                        // frame.
                        if (y < 0 && oldY >= 0) {
                            topEdge.onAbsorb((int) scroller.getCurrVelocity());
                        } else if (y > bound && oldY <= bound) {
                            bottomEdge.onAbsorb((int) scroller.getCurrVelocity());
                        }
                    }
                    if (leftEdge != null) {
                        int bound = scrollRangeWidth;
                        if (x < 0 && oldX >= 0) {
                            leftEdge.onAbsorb((int) scroller.getCurrVelocity());
                        } else if (x > bound && oldX <= bound) {
                            rightEdge.onAbsorb((int) scroller.getCurrVelocity());
                        }
                    }
                }
            }
            // awakenScrollBars returns false when it did not invalidate; posting an invalidate
            // then keeps computeScroll being called until the scroller finishes.
            if (!awakenScrollBars()) {
                postInvalidateOnAnimation();
            }
        } else {
            if (alpha > 0) {
                startFadeAnimation(ANIMATED_DURATION, alpha, EAM_ALPHA_MIN);
            }
        }
    }

    /**
     * Reports 0 instead of a negative offset while overscrolled past the top.
     */
    protected int computeVerticalScrollOffset() {
        return Math.max(0, super.computeVerticalScrollOffset());
    }

    /**
     * Vertical counterpart of computeHorizontalScrollRange: the range grows by the distance
     * scrolled past either end.
     */
    protected int computeVerticalScrollRange() {
        final int count = getChildCount();
        final int contentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        if (count == 0) {
            return contentHeight;
        }
        int scrollRange = getChildAt(0).getBottom();
        final int scrollY = getScrollY();
        final int maxScrollY = Math.max(0, scrollRange - contentHeight);
        if (scrollY < 0) {
            scrollRange -= scrollY;
        } else if (scrollY > maxScrollY) {
            scrollRange += scrollY - maxScrollY;
        }
        return scrollRange;
    }

    /**
     * Children draw first through super.draw, then any glows, then the thumbs, so the thumbs
     * appear above the content. Each glow that is still animating posts another frame.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (canOverScroll && topEdge != null) {
            final int scrollY = getScrollY();
            int count;
            if (!topEdge.isFinished()) {
                count = canvas.save();
                int width = getWidth() - getPaddingLeft() - getPaddingRight();
                // The top glow sits at the visible top, following a negative scrollY while
                // overscrolled.
                canvas.translate(getPaddingLeft(), Math.min(0, scrollY));
                topEdge.setSize(width, getHeight());
                if (topEdge.draw(canvas)) {
                    postInvalidateOnAnimation();
                }
                canvas.restoreToCount(count);
            }
            if (!bottomEdge.isFinished()) {
                count = canvas.save();
                int width = getWidth() - getPaddingLeft() - getPaddingRight();
                int height = getHeight();
                // The bottom glow is moved to the bottom of the visible area and rotated 180
                // degrees, because EdgeEffect draws along the top edge of its canvas.
                canvas.translate(-width + getPaddingLeft(), Math.max(getScrollRangeHeight(), scrollY) + height);
                canvas.rotate(180, width, 0);
                bottomEdge.setSize(width, height);
                if (bottomEdge.draw(canvas)) {
                    postInvalidateOnAnimation();
                }
                canvas.restoreToCount(count);
            }
            if (leftEdge != null) {
                int scrollX = getScrollX();
                if (!leftEdge.isFinished()) {
                    int count2 = canvas.save();
                    int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    // The left and right glows are rotated 270 and 90 degrees so the top-edge
                    // drawing of EdgeEffect faces their side; their size swaps width and height to
                    // match.
                    canvas.rotate(270.0F);
                    canvas.translate(-height + getPaddingTop(), Math.min(0, scrollX));
                    leftEdge.setSize(height, getWidth());
                    if (leftEdge.draw(canvas)) {
                        postInvalidateOnAnimation();
                    }
                    canvas.restoreToCount(count2);
                }
                if (!rightEdge.isFinished()) {
                    int count3 = canvas.save();
                    final int width = getWidth();
                    int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    canvas.rotate(90.0F);
                    canvas.translate(-getPaddingTop(), -(Math.max(getScrollRangeWidth(), scrollX) + width));
                    rightEdge.setSize(height, width);
                    if (rightEdge.draw(canvas)) {
                        postInvalidateOnAnimation();
                    }
                    canvas.restoreToCount(count3);
                }
            }
        }
        // Thumb positions are refreshed just before drawing so they match the current scroll.
        updateIndicatorPositions();
        drawScrollIndicators(canvas);
    }

    /**
     * Strength is the content remaining below the viewport as a fraction of the fade length.
     * Example: length 20 and 10 px left gives 0.5; a length of 0 always gives 1.
     */
    protected float getBottomFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }
        final int length = getVerticalFadingEdgeLength();
        final int bottomEdge = getHeight() - getPaddingBottom();
        final int span = getChildAt(0).getBottom() - getScrollY() - bottomEdge;
        if (span < length && length != 0) {
            return span / (float) length;
        }
        return 1.0f;
    }

    /**
     * Strength is scrollX as a fraction of the fade length, reaching 1 once scrolled at least that
     * far.
     */
    protected float getLeftFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }
        final int length = getHorizontalFadingEdgeLength();
        if (getScrollX() < length && length != 0) {
            return getScrollX() / (float) length;
        }
        return 1.0f;
    }

    /**
     * Half the view's current height.
     */
    public int getMaxScrollAmountHeight() {
        return (int) ((getBottom() - getTop()) * 0.5f);
    }

    public int getMaxScrollAmountWidth() {
        return (int) ((getRight() - getLeft()) * 0.5f);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Strength is the content remaining to the right of the viewport as a fraction of the fade
     * length.
     */
    protected float getRightFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }
        final int length = getHorizontalFadingEdgeLength();
        final int rightEdge = getWidth() - getPaddingRight();
        final int span = getChildAt(0).getRight() - getScrollX() - rightEdge;
        if (span < length && length != 0) {
            return span / (float) length;
        }
        return 1.0f;
    }

    public boolean getScrollVisibility() {
        return scrollVisibility;
    }

    /**
     * Strength is scrollY as a fraction of the fade length.
     */
    protected float getTopFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }
        final int length = getVerticalFadingEdgeLength();
        if (getScrollY() < length && length != 0) {
            return getScrollY() / (float) length;
        }
        return 1.0f;
    }

    /**
     * Resolves listPreferredItemHeight from the theme once and caches it, throwing if the theme
     * lacks it; a resolved value of 0 would be looked up again on each call.
     */
    protected float getVerticalScrollFactor() {
        if (verticalScrollFactor == 0) {
            TypedValue outValue = new TypedValue();
            if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, outValue, true)) {
                throw new IllegalStateException("Expected theme to define listPreferredItemHeight.");
            }
            verticalScrollFactor = outValue.getDimension(context.getResources().getDisplayMetrics());
        }
        return verticalScrollFactor;
    }

    /**
     * onOverScrolled writes the scroll position directly during scroller animations, so under
     * hardware acceleration the parent is invalidated as well to redraw the shifted content.
     */
    protected void invalidateParentIfNeeded() {
        if (isHardwareAccelerated() && getParent() != null && getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    /**
     * Measuring with UNSPECIFIED on both axes lets the child take its natural size regardless of
     * the viewport, which is what allows the content to be larger than this view.
     */
    protected void measureChild(View child, int parentWMS, int parentHMS) {
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * FrameLayout measures through this path: the child gets UNSPECIFIED specs, with its margins
     * passed only as the size hint.
     */
    protected void measureChildWithMargins(View child, int parentWMS, int widthUsed, int parentHMS, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childWMS = MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin + 0, MeasureSpec.UNSPECIFIED);
        int childHMS = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin + 0, MeasureSpec.UNSPECIFIED);
        child.measure(childWMS, childHMS);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    /**
     * Clears both fade flags so that either kind of fade may start next.
     */
    public void onAnimationEnd(Animator animator) {
        fadeAnimator = null;
        isFading = false;
    }

    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Redraws on each animation step so draw picks up the alpha that setMAlpha just wrote.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Reports scroll position and maximum scroll on both axes; the event is scrollable when either
     * axis has a range.
     */
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(AppScrollView.class.getName());
        final boolean scrollable = getScrollRangeWidth() > 0 || getScrollRangeHeight() > 0;
        event.setScrollable(scrollable);
        event.setScrollX(getScrollX());
        event.setScrollY(getScrollY());
        event.setMaxScrollX(getScrollRangeWidth());
        event.setMaxScrollY(getScrollRangeHeight());
    }

    /**
     * Returns true once this view should own the gesture, after which the following events go to
     * onTouchEvent.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        LogUtils.logDebug(TAG, "onInterceptTouchEvent action = " + action + ", mIsDrag = " + isDragging
                + ", mIsBeingDragged = " + isBeingDragged + ", index = " + ev.getActionIndex());
        // With the scroll at the origin and no further scrolling possible, the content is not
        // scrollable, so every event passes to the children.
        if ((getScrollX() == 0 && getScrollY() == 0) && !canScrollVertically(1) && !canScrollHorizontally(1)) {
            return false;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                try {
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    // A touch outside the child never starts a drag.
                    if (!isPointInChild(x, y)) {
                        isBeingDragged = false;
                        recycleVelocityTracker();
                        break;
                    }
                    lastTouchXMain = x;
                    lastTouchX = lastTouchXMain;
                    initialTouchX = lastTouchXMain;
                    lastTouchYMain = y;
                    lastTouchY = lastTouchYMain;
                    initialTouchY = lastTouchYMain;
                } catch (IllegalArgumentException e) {
                    LogUtils.logError(TAG, "Exception e  = " + e);
                    break;
                }
                // A new gesture resets the pointer list to the single down pointer, at index 0.
                activePointerId = ev.getPointerId(0);
                activePointers.clear();
                activePointers.add(new IntPair(0, activePointerId));
                resetVelocityTracker();
                velocityTracker.addMovement(ev);
                // A touch that lands while a fling is still running is taken at once, so it can
                // stop the fling.
                isBeingDragged = !scroller.isFinished();

                break;
            }
            case MotionEvent.ACTION_MOVE:
                final int activePointerId = this.activePointerId;
                if (activePointerId == INVALID_POINTER) {
                    break;
                }
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    LogUtils.logError(TAG, "Invalid pointerId = " + activePointerId + " in onInterceptTouchEvent");
                    break;
                }
                int x = (int) ev.getX(pointerIndex);
                int y = (int) ev.getY(pointerIndex);
                int dx = Math.abs(x - lastTouchXMain);
                int dy = Math.abs(y - lastTouchYMain);
                // A drag starts only from a single finger moving beyond the slop on either axis;
                // parents are then told not to intercept, so they cannot steal the scroll.
                if (secondPointerId == INVALID_POINTER && (dx > touchSlop || dy > touchSlop)) {
                    isBeingDragged = true;
                    // Moving the anchor here means onTouchEvent measures its first delta from the
                    // point where the drag began.
                    lastTouchXMain = x;
                    lastTouchYMain = y;
                    ensureVelocityTracker();
                    velocityTracker.addMovement(ev);
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                this.activePointerId = INVALID_POINTER;
                secondPointerId = INVALID_POINTER;
                activePointers.clear();
                recycleVelocityTracker();
                // On release, a position left outside the range springs back into bounds.
                if (scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRangeWidth(),
                        0, getScrollRangeHeight())) {
                    postInvalidateOnAnimation();
                }
                break;
            default:
                break;
        }
        return isBeingDragged;
    }

    /**
     * Scrolling to the current position again runs it through the clamping scrollTo, so a layout
     * that shrinks the content pulls an out-of-range offset back into range.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutPending = false;
        LogUtils.logDebug(TAG, "onLayout changed = " + changed + ", l = " + l + ", t = " + t +
                ", r = " + r + ", b = " + b);
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Sizes come from the child's previous measurement and are capped by maxWidth and maxHeight.
     * Example: a child 800 wide with a cap of 580 gives 580, while a 400-wide child gives 400.
     * Until the child has a measured size, the normal FrameLayout pass runs and measures it.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (itemIconView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int finallyWidth;
        int finallyHeight;
        int treeWidth = itemIconView.getMeasuredWidth();
        int treeHeight = itemIconView.getMeasuredHeight();
        if (treeWidth > 0 && treeHeight > 0) {
            finallyWidth = maxWidth >= treeWidth ? treeWidth : maxWidth;
            finallyHeight = maxHeight >= treeHeight ? treeHeight : maxHeight;
            LogUtils.logDebug(TAG, "onMeasure treewidth = " + treeWidth
                    + ", treeheight = " + treeHeight
                    + ", finallyWidth = " + treeWidth
                    + ", finallyHeight = " + treeHeight);
            setMeasuredDimension(finallyWidth, finallyHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * While the scroller runs, the position is written directly and springs back once both axes
     * are clamped. Otherwise super.scrollTo bypasses this class's clamping, so drag positions
     * inside the overscroll allowance are kept.
     */
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (!scroller.isFinished()) {
            setScrollX(scrollX);
            setScrollY(scrollY);
            invalidateParentIfNeeded();
            if (clampedX && clampedY) {
                scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRangeWidth(),
                        0, getScrollRangeHeight());
            }
        } else {
            super.scrollTo(scrollX, scrollY);
        }
        awakenScrollBars();
    }

    /**
     * A new size changes which thumbs are shown and how long they are.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtils.logDebug(TAG, "onLayout w = " + w + ", h = " + h + ", oldw = " + oldw + ", oldh = " + oldh);
        updateScrollRanges();
    }

    /**
     * Feeds every event to the velocity tracker and recomputes the thumb geometry before handling
     * the action. It returns true for every event, so the whole gesture stays here.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        ensureVelocityTracker();
        velocityTracker.addMovement(ev);
        updateScrollRanges();
        int action = ev.getAction();
        LogUtils.logDebug(TAG, "onTouchEvent action = " + action + ", index = " + ev.getActionIndex());
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                animateAlpha(ANIMATED_DURATION, alpha, EAM_ALPHA_MAX);
                if (getChildCount() == 0) {
                    return false;
                }
                // If a fling is running, this touch immediately becomes a drag and parents are
                // told not to intercept.
                if (isBeingDragged = !scroller.isFinished()) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                try {
                    int x = (int) ev.getX();
                    lastTouchXMain = x;
                    lastTouchX = lastTouchXMain;
                    initialTouchX = lastTouchXMain;
                    int y = (int) ev.getY();
                    lastTouchYMain = y;
                    lastTouchY = lastTouchYMain;
                    initialTouchY = lastTouchYMain;
                } catch (IllegalArgumentException e) {
                    return true;
                }
                // The down pointer becomes active at index 0, with no secondary.
                activePointerId = ev.getPointerId(0);
                secondPointerId = INVALID_POINTER;
                activePointers.clear();
                activePointers.add(new IntPair(0, activePointerId));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                animateAlpha(ANIMATED_DURATION, alpha, EAM_ALPHA_MAX);
                int ptCount = ev.getPointerCount();
                // A second finger that appears without a pointer-down event being seen here is
                // registered as the secondary on the first move that contains it.
                if (secondPointerId == INVALID_POINTER && ptCount > 1) {
                    int secondIndex = findNonActivePointerIndex(ev, activePointerId);
                    if (secondIndex >= 0) {
                        secondLastX = (int) ev.getX(secondIndex);
                        secondInitialX = secondLastX;
                        secondLastY = (int) ev.getY(secondIndex);
                        secondInitialY = secondLastY;
                        secondPointerId = ev.getPointerId(secondIndex);
                        if (!isPointerTracked(secondIndex, secondPointerId)) {
                            activePointers.add(new IntPair(secondIndex, secondPointerId));
                        }
                    }
                    LogUtils.logDebug(TAG, "ontouch move get second point index = " + secondIndex + ", id = " + secondPointerId);
                }
                final int activePointerIndex = ev.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    LogUtils.logError(TAG, "Invalid pointerId = " + activePointerId + " in onTouchEvent");
                    break;
                }
                int x = (int) ev.getX(activePointerIndex);
                int y = (int) ev.getY(activePointerIndex);
                // Deltas are anchor minus current position, so moving the finger up gives a
                // positive dy that scrolls the content down.
                int dx = lastTouchXMain - x;
                int dy = lastTouchYMain - y;
                lastTouchX = x;
                lastTouchY = y;
                int secondVPointIndex = secondPointerId;
                final int scrollRangeWidth = getScrollRangeWidth();
                final int scrollRangeHeight = getScrollRangeHeight();
                if (!isBeingDragged && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    isBeingDragged = true;
                    // Subtracting the slop on the crossing move stops the content from jumping by
                    // the slop. Example: touchSlop 8 and dy 20 gives 12; dy -20 gives -12.
                    dy = Math.abs(dy) > touchSlop ? (dy > 0 ? (dy - touchSlop) : (dy + touchSlop)) : dy;
                    dx = Math.abs(dx) > touchSlop ? (dx > 0 ? (dx - touchSlop) : (dx + touchSlop)) : dx;
                }
                if (isBeingDragged) {
                    lastTouchXMain = x;
                    lastTouchYMain = y;

                    final int oldX = getScrollX();
                    final int oldY = getScrollY();

                    final int overscrollMode = getOverScrollMode();
                    final boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS ||
                            (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS &&
                                    (scrollRangeWidth > 0 || scrollRangeHeight > 0));
                    // overScrollBy clamps to the range plus the overscroll allowance and returns
                    // true when it clamps; the tracker is cleared when the drag started at or
                    // before the top-left corner.
                    if (overScrollBy(dx, dy, getScrollX(), getScrollY(), scrollRangeWidth,
                            scrollRangeHeight, overscrollDistance, overscrollDistance, true)) {
                        if (oldX <= 0 && oldY <= 0) {
                            velocityTracker.clear();
                        }
                    }
                    onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
                    if (canOverscroll && canOverScroll) {
                        // The glow pulls use the unclamped target position to detect a drag past
                        // an edge, and each pull releases the opposite glow.
                        int newScrollX = oldX + dx;
                        if (leftEdge != null) {
                            if (newScrollX < 0) {
                                leftEdge.onPull((float) dx / getWidth());
                                if (!rightEdge.isFinished()) {
                                    rightEdge.onRelease();
                                }
                            } else if (newScrollX > scrollRangeWidth) {
                                rightEdge.onPull((float) dx / getWidth());
                                if (!leftEdge.isFinished()) {
                                    leftEdge.onRelease();
                                }
                            }
                        }
                        int newScrollY = oldY + dy;
                        if (topEdge != null) {
                            if (newScrollY < 0) {
                                topEdge.onPull((float) dy / getHeight());
                                if (!bottomEdge.isFinished()) {
                                    bottomEdge.onRelease();
                                }
                            } else if (newScrollY > scrollRangeHeight) {
                                bottomEdge.onPull((float) dy / getHeight());
                                if (!topEdge.isFinished()) {
                                    topEdge.onRelease();
                                }
                            }
                        }
                        if ((topEdge != null && (!topEdge.isFinished() || !bottomEdge.isFinished())) ||
                                (leftEdge != null && (!leftEdge.isFinished() || !rightEdge.isFinished()))) {
                            postInvalidateOnAnimation();
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Starting the fade-out here only when the scroller is idle leaves the thumbs
                // visible during a running scroll; computeScroll fades them when a fling finishes.
                if (scroller.isFinished()) {
                    startFadeAnimation(ANIMATED_DURATION, alpha, EAM_ALPHA_MIN);
                }
                if (isBeingDragged) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is computed in pixels per second and capped at the maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int initialVelocityX = (int) velocityTracker.getXVelocity(activePointerId);
                    int initialVelocityY = (int) velocityTracker.getYVelocity(activePointerId);
                    if (getChildCount() > 0) {
                        // A fling needs only one axis above the minimum velocity; a slower release
                        // just springs back into range.
                        if ((Math.abs(initialVelocityY) > minFlingVelocity) ||
                                (Math.abs(initialVelocityX) > minFlingVelocity)) {
                            fling(-initialVelocityX, -initialVelocityY);
                        } else {
                            if (scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRangeWidth(),
                                    0, getScrollRangeHeight())) {
                                postInvalidateOnAnimation();
                            }
                        }
                    }
                    activePointerId = INVALID_POINTER;
                    endTouch();
                }
                secondPointerId = INVALID_POINTER;
                activePointers.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (scroller.isFinished()) {
                    startFadeAnimation(ANIMATED_DURATION, alpha, EAM_ALPHA_MIN);
                }
                // A cancelled drag does not fling; it only springs back into range.
                if (isBeingDragged && getChildCount() > 0) {
                    if (scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRangeWidth(),
                            0, getScrollRangeHeight())) {
                        postInvalidateOnAnimation();
                    }
                    activePointerId = INVALID_POINTER;
                    endTouch();
                }
                secondPointerId = INVALID_POINTER;
                activePointers.clear();
                break;
            // The first extra finger becomes the secondary if none is set; every new finger is
            // added to the tracked list once.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointIndex = ev.getActionIndex();
                int pointId = ev.getPointerId(pointIndex);
                LogUtils.logDebug(TAG, "MotionEvent.ACTION_POINTER_DOWN index = " + pointIndex + ", ptid = " + pointId);
                if (secondPointerId == INVALID_POINTER) {
                    secondPointerId = pointId;
                    LogUtils.logDebug(TAG, "ACTION_POINTER_DOWN : index =  " + pointIndex + "; ev.count = " + ev.getPointerCount());
                    secondLastX = (int) ev.getX(pointIndex);
                    secondInitialX = secondLastX;
                    secondLastY = (int) ev.getY(pointIndex);
                    secondInitialY = secondLastY;
                }
                if (!isPointerTracked(pointIndex, pointId)) {
                    activePointers.add(new IntPair(pointIndex, pointId));
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Once a child claims the gesture, this view will not drag, so its velocity samples are
     * dropped.
     */
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) {
            recycleVelocityTracker();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public void requestLayout() {
        layoutPending = true;
        super.requestLayout();
    }

    /**
     * Clamps the target with clampScroll on both axes, so scrollBy and onLayout can never leave
     * the content outside 0 up to the maximum. It skips super.scrollTo when nothing changes.
     */
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            x = clampScroll(x, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth());
            y = clampScroll(y, getHeight() - getPaddingBottom() - getPaddingTop(), child.getHeight());
            if (x != getScrollX() || y != getScrollY()) {
                super.scrollTo(x, y);
            }
        }
    }

    /**
     * Stores the flag and requests a layout only when the value actually changes.
     */
    public void setFillViewport(boolean fillViewport) {
        if (fillViewport != this.fillViewport) {
            this.fillViewport = fillViewport;
            requestLayout();
        }
    }

    /**
     * Creates all four glows at once, only when canOverScroll is true and none exist yet;
     * OVER_SCROLL_NEVER drops them all. super stores the mode that draw, computeScroll and
     * onTouchEvent read.
     */
    public void setOverScrollMode(int mode) {
        if (mode != OVER_SCROLL_NEVER) {
            if (canOverScroll && topEdge == null) {
                final Context context = getContext();
                leftEdge = new EdgeEffect(context);
                rightEdge = new EdgeEffect(context);
                topEdge = new EdgeEffect(context);
                bottomEdge = new EdgeEffect(context);
            }
        } else {
            leftEdge = null;
            rightEdge = null;
            topEdge = null;
            bottomEdge = null;
        }
        super.setOverScrollMode(mode);
    }

    /**
     * drawScrollIndicators reads this on each draw, so the change shows at the next redraw.
     */
    public void setScrollVisibility(boolean scrollVisibility) {
        this.scrollVisibility = scrollVisibility;
    }

    public void setSmoothScrollingEnabled(boolean smoothScrollingEnabled) {
        this.smoothScrollingEnabled = smoothScrollingEnabled;
    }

    /**
     * Returning true makes children delay their pressed state, because a touch inside this view
     * may still turn into a scroll.
     */
    public boolean shouldDelayChildPressedState() {
        return true;
    }
}
