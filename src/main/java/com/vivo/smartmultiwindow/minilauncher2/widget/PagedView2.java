/*
 * Lays child pages side by side in one horizontal row and moves between them by drag, fling, mouse
 * wheel, focus moves and accessibility actions. A touch first passes through onInterceptTouchEvent
 * and determineScrollingStart2, which set touchState to 1 once the horizontal slop is crossed.
 * onTouchEvent then scrolls with scrollByTouchMove, and on release chooses a page and hands it to
 * scrollToPageOffset and animateToPage, which start pageScroller. Each frame, computeScroll drives
 * scrollTo through updateScrollAnimation, and when the scroller finishes it commits nextPage into
 * currentPage. scrollTo keeps the logical position in currentScrollX and the drawn,
 * overscroll-damped position in drawnScrollX. Page offsets are cached in pageOffsets and reset
 * whenever measuring or the child list changes.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;

import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;

/**
 * Abstract base whose protected no-op or constant hooks (onPageChangeStart, onBeginMove,
 * onContinueMove, canScrollStart, allowTouchInterception, getFirstIndicatorPageIndex,
 * onTouchUnhandled) let subclasses change behaviour; it registers itself as its own hierarchy
 * listener in initPagedView.
 */
public abstract class PagedView2 extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
    private static final String TAG = "minilauncher2.PagedView2";
    /**
     * When preferXPaging is off and the first qualifying move exceeds 1.5 times the scaled slop,
     * that move is applied at once through scrollByTouchMove instead of only being recorded.
     */
    private static final float TOUCH_MOVE_CORRECTION_FACTOR = 1.5f;
    /**
     * X where the current gesture started, or where the replacement pointer sat after a pointer
     * switch; on ACTION_UP it is compared with the final x to get the drag distance.
     */
    private float downX;
    /**
     * Scroll x used for drawing and reported to the listener; equal to the logical scroll inside
     * [0, maxScrollX], and the damped overscroll value outside it.
     */
    protected int drawnScrollX;
    protected LevelIndicator indicator;
    protected int minFlingVelocity;
    protected int minSnapVelocity;
    protected boolean centerVertically;
    protected int currentPage;
    protected FlingScroller pageScroller;
    /**
     * Target page of the running animation, or -1 when none; updateScrollAnimation copies it into
     * currentPage once the scroller finishes.
     */
    protected int nextPage;
    /**
     * Reused two-element array holding the first and last page index that dispatchDraw draws.
     */
    protected int visiblePageRange[];
    /**
     * Left offset of the last page, so at maxScrollX the last page is the one on screen.
     */
    protected int maxScrollX;
    /**
     * Pointer id that drives the drag, or -1 when no gesture is tracked.
     */
    protected int activePointerId;
    /**
     * X last turned into scroll; touchOffset keeps the sub-pixel remainder that was not yet
     * applied.
     */
    protected float touchX;
    /**
     * When true, only the larger paging slop starts a page move; when false, the plain touch slop
     * does.
     */
    protected boolean preferXPaging;
    protected float touchY;
    protected float touchOffset;
    /**
     * Sum of absolute x movement in the gesture; a release counts as a fling only when this
     * exceeds 25 px.
     */
    protected float totalMotion;
    /**
     * Logical scroll x last passed to scrollTo, kept unclamped, so scrollBy, snapping and
     * animations start from the position the finger or scroller set even while overscrolling.
     */
    protected int currentScrollX;
    protected float density;
    private int pagingTouchSlop;
    protected int touchSlop;
    protected float lastScrollTime;
    private int maxFlingVelocity;
    protected boolean overscrollEnabled;
    protected boolean isPageMoving;
    /**
     * When true, touch and progress scrolling only record targetScrollX and invalidate instead of
     * calling scrollTo.
     */
    protected boolean deferScrollTo;
    protected boolean firstLayout;
    protected float targetScrollX;
    protected int maxSettleVelocity;
    /**
     * Set when children are added or removed so the next draw calls onPageChangeStart even if the
     * screen center did not change.
     */
    protected boolean dirtyLayout;
    /**
     * Draws every page in the visible range for one frame, even pages with zero alpha, and is then
     * cleared.
     */
    protected boolean forceDrawAll;
    private static final int SNAP_SCROLL_DURATION = 550;
    /**
     * 0 = idle, 1 = page being dragged or animated under the finger, 2 = down hit the left hook
     * region, 3 = down was past the right edge.
     */
    protected int touchState;
    protected int screenWidth;
    private PageSwitchListener pageSwitchListener;
    /**
     * Screen center last reported to onPageChangeStart; -1 guarantees the first draw reports.
     */
    private int lastDrawOffset;
    private boolean drawLeftPageFirst;
    /**
     * Number of pointers currently down, counted in dispatchTouchEvent.
     */
    private int pointerDepth;
    /**
     * Last scroll target set by the progress methods; scrollToProgressIfChanged skips targets less
     * than one pixel away from it.
     */
    private float lastSetScrollX;
    private float pendingOffset;
    private VelocityTracker velocityTracker;
    private int previousPage;
    /**
     * Cache of each page's left offset, one entry per child; -1 marks an entry not yet computed,
     * and null means no children.
     */
    private int[] pageOffsets;

    public PagedView2(Context context) {
        this(context, null);
    }

    public PagedView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults are set before initPagedView runs; firstLayout makes the first onLayout jump
     * straight to currentPage.
     */
    public PagedView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        firstLayout = true;
        nextPage = -1;
        overscrollEnabled = true;
        visiblePageRange = new int[2];
        activePointerId = -1;
        preferXPaging = false;
        deferScrollTo = false;
        isPageMoving = false;
        lastDrawOffset = -1;
        drawLeftPageFirst = true;
        pointerDepth = 0;
        lastSetScrollX = 0.0F;
        pendingOffset = 0.0F;
        setHapticFeedbackEnabled(false);
        initPagedView();
    }

    /**
     * Releases the velocity tracker; addVelocityTrackerMovement obtains a fresh one on the next
     * event.
     */
    private void stopScroll() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Positions the indicator: centered on the screen width, then shifted right by how far the
     * page from getFirstIndicatorPageIndex still lies right of the scroll. Example: screen 1080,
     * indicator 200 gives x 440; a page at 2160 with scroll 1800 adds 360, giving 800. The default
     * index -1 leaves the indicator untouched.
     */
    private void isDropEnabled() {
        int i = getFirstIndicatorPageIndex();
        if (i == -1) return;
        if (indicator != null) {
            indicator.setVisibility(View.VISIBLE);
            int indicatorWidth = indicator.getMeasuredWidth();
            float indicatorX = (SmartMultiWindowLauncher.getScreenWidth() - indicatorWidth) * 0.5F;
            float pageOffset = getPageOffset(i) - getScrollX();
            if (pageOffset > 0.0F) indicatorX += pageOffset;
            indicator.setX(indicatorX);
        }
    }

    /**
     * Cubic ease-out, 1 + (t - 1)^3: t = 0.2 gives 0.488 and t = 0.5 gives 0.875.
     */
    private float easeOutCubic(float t) {
        return 1.0F + (t -= 1.0F) * t * t;
    }

    private void addVelocityTrackerMovement(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    /**
     * Handles a lifted pointer. When it was the active one, the gesture moves to the pointer at
     * index 0 (or index 1 when index 0 lifted), and position and velocity history restart there so
     * the drag does not jump.
     */
    private void onSecondaryPointerUp(MotionEvent event) {
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(actionIndex);
        if (pointerId < 0) return;
        if (pointerId == activePointerId) {
            int newActionIndex = actionIndex == 0 ? 1 : 0;
            downX = event.getX(newActionIndex);
            touchX = event.getX(newActionIndex);
            touchY = event.getY(newActionIndex);
            touchOffset = 0.0F;
            activePointerId = event.getPointerId(newActionIndex);
            if (velocityTracker != null) velocityTracker.clear();
        }
    }

    /**
     * While an animation runs, the step is taken from nextPage, so repeated calls chain across
     * pages; nothing happens at page 0.
     */
    public void scrollLeft() {
        int target;
        if (pageScroller.isFinished()) {
            target = currentPage;
            if (target <= 0) return;
        } else {
            target = nextPage;
            if (target <= 0) return;
        }
        scrollToPageSmooth(target - 1);
    }

    /**
     * Rubber-band overscroll: the excess as a fraction of the width is eased, clamped to magnitude
     * 1, and scaled to at most 14% of the width. Example: width 1000, value -200 gives t = -0.2,
     * eased to -0.488, so drawnScrollX = -68. The real scroll stays pinned at the edge while
     * drawnScrollX carries the stretch.
     */
    protected void overscrollX(float value) {
        float mtax = getMeasuredWidth();
        float t = value / mtax;
        if (t == 0.0F) return;
        t = t / Math.abs(t) * easeOutCubic(Math.abs(t));
        if (Math.abs(t) >= 1.0F) t /= Math.abs(t);
        int allowed = Math.round(0.14F * t * mtax);
        int maxScrollX;
        if (value < 0.0F) {
            maxScrollX = 0;
            drawnScrollX = allowed;
        } else {
            maxScrollX = this.maxScrollX;
            drawnScrollX = allowed + maxScrollX;
        }
        super.scrollTo(maxScrollX, getScrollY());
        invalidate();
    }

    /**
     * Decides whether a move starts a horizontal page drag. The x distance must pass the slop
     * chosen by preferXPaging, and it must beat the y distance scaled by the screen's
     * width-to-height ratio, so on a portrait screen a smaller x lead is enough. canScrollStart
     * may veto it. On start it stops parents from intercepting and sets touchState to 1.
     */
    protected void determineScrollingStart2(MotionEvent ev, float touchSlopScale) {
        int pointerIndex = ev.findPointerIndex(activePointerId);
        if (pointerIndex == -1) return;
        float x = ev.getX(pointerIndex);
        float y = ev.getY(pointerIndex);
        int xDiff = (int) Math.abs(x - touchX);
        int yDiff = (int) Math.abs(y - touchY);
        int touchSlop = Math.round((float) this.touchSlop * touchSlopScale);
        boolean xPaged = xDiff > pagingTouchSlop;
        boolean xMoved = xDiff > touchSlop;
        boolean yMoved = yDiff > touchSlop;
        if (xMoved || xPaged || yMoved) {
            LogUtils.logInfo(TAG, "PagedView, determineScrollingStart() xPaged is " + xPaged + " xMoved is " + xMoved + " yMoved is " + yMoved + " xDiff is " + xDiff + " yDiff is " + yDiff + " touchSlop is " + touchSlop);
            boolean shouldTrigger;
            shouldTrigger = preferXPaging ? xPaged : xMoved;
            if (shouldTrigger && xDiff > yDiff * SmartMultiWindowLauncher.getScreenWidth() / SmartMultiWindowLauncher.getScreenHeight() && canScrollStart(x - touchX > 0.0F, x, y)) {
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                LogUtils.logDebug(TAG, "PagedView, page begin moving");
                touchState = 1;
                touchOffset = 0.0F;
                targetScrollX = getScrollX();
                beginPageMove();
                // With a small move or with preferXPaging, the slop distance is consumed by moving
                // touchX to x. Otherwise touchX still holds the down point, so the whole movement
                // is scrolled right away.
                if (preferXPaging || !((float) xDiff > (float) touchSlop * TOUCH_MOVE_CORRECTION_FACTOR)) {
                    totalMotion = totalMotion + Math.abs(touchX - x);
                    touchX = x;
                    lastScrollTime = (float) System.nanoTime() / 1.0e9f;
                } else {
                    scrollByTouchMove(ev);
                }
            }
        }
    }

    /**
     * Finds the first page whose right edge passes scrollX, then extends while the next page's
     * left edge is before scrollX + width. isReverse measures with getLeft (layout) instead of
     * getX (including translation). Example: 1000-wide pages with scrollX 1500 give [1, 2].
     * getChildAt returns null past the end, but the index check short-circuits before that null is
     * used. With no children the result is [-1, -1].
     */
    protected void computeVisiblePageRange(int i[], boolean isReverse) {
        int pageCount = getChildCount();
        if (pageCount > 0) {
            int mWidth = getMeasuredWidth();
            int startIndex = 0;
            int lastIndex = pageCount - 1;
            View currPage = getPageView(startIndex);
            // skip pages that lie completely left of the visible area
            while (startIndex < lastIndex && (isReverse ? currPage.getLeft() : currPage.getX()) + currPage.getWidth() <= getScrollX()) {
                currPage = getPageView(++startIndex);
            }
            int endIndex = startIndex;
            View nextPage = getPageView(endIndex + 1);
            while (endIndex < lastIndex && (isReverse ? nextPage.getLeft() : nextPage.getX()) < getScrollX() + mWidth) {
                nextPage = getPageView(++endIndex + 1);
            }
            i[0] = startIndex;
            i[1] = endIndex;
        } else {
            i[0] = -1;
            i[1] = -1;
        }
    }

    /**
     * Hook for the down position: true sets touchState to 2, after which a tap goes to the
     * previous page; by default it is true only for negative x.
     */
    protected boolean isScrollingLeft(float x, float y) {
        return x < 0.0F;
    }

    /**
     * Returning false makes onInterceptTouchEvent skip this container entirely, without even
     * recording velocity.
     */
    protected boolean allowTouchInterception(MotionEvent event) {
        return true;
    }

    /**
     * Last veto before a drag starts; isXTrigger is true when the finger moved right.
     */
    protected boolean canScrollStart(boolean isXTrigger, float x, float y) {
        return true;
    }

    /**
     * Adds the current page's focusables, plus those of the neighbour in the direction asked: 17
     * and 66 are View.FOCUS_LEFT and View.FOCUS_RIGHT, so arrow focus can leave the page.
     */
    public void addFocusables(ArrayList<View> viewArray, int direction, int focusableMode) {
        if (currentPage >= 0 && currentPage < getPageCount())
            getPageView(currentPage).addFocusables(viewArray, direction, focusableMode);
        if (direction == 17) {
            if (currentPage <= 0) return;
            getPageView(currentPage - 1).addFocusables(viewArray, direction, focusableMode);
        } else if (direction == 66) {
            if (currentPage >= getPageCount() - 1) return;
            getPageView(currentPage + 1).addFocusables(viewArray, direction, focusableMode);
        }
    }

    public View getPageView(int i) {
        return getChildAt(i);
    }

    /**
     * Mirror of scrollLeft: steps from nextPage while animating and stops at the last page.
     */
    public void scrollRight() {
        int target;
        if (pageScroller.isFinished()) {
            if (currentPage >= getChildCount() - 1) return;
            target = currentPage;
        } else {
            if (nextPage >= getChildCount() - 1) return;
            target = nextPage;
        }
        scrollToPageSmooth(target + 1);
    }

    /**
     * Linear overscroll at half the finger distance, capped at half the width. Example: width 1000
     * and excess 300 give 150 px past the edge, and excess 1200 gives the cap of 500. Unlike
     * overscrollX, this actually scrolls the view to drawnScrollX.
     */
    protected void applyHalfOverscroll(float overscroll) {
        float mtax = getMeasuredWidth();
        float temp = 0.5f * (overscroll / mtax);
        if (temp == 0.0f) return;
        if (Math.abs(temp) >= 0.5f) temp = temp / Math.abs(temp) * 0.5f;
        int allowed = Math.round(temp * mtax);
        if (overscroll < 0.0f) drawnScrollX = allowed;
        else drawnScrollX = maxScrollX + allowed;
        super.scrollTo(drawnScrollX, getScrollY());
        invalidate();
    }

    protected void notifyScrollChanged(int scrollX, int scrollY) {
        if (pageSwitchListener != null) {
            pageSwitchListener.onScrollChanged(scrollX, scrollY);
        }
    }

    /**
     * Starts the animation toward targetPage; velocityX here carries the pixel distance and is
     * passed to startScroll as dx. A duration of 0 falls back to |dx| milliseconds, so 1080 px
     * takes 1080 ms. notifyPageSwitched still reports the old currentPage, while the indicator
     * jumps to the target.
     */
    protected void animateToPage(int targetPage, int velocityX, int expectedDuration) {
        nextPage = targetPage;
        final View focusedChild = getFocusedChild();
        // Focus leaves the old page so it does not stay on a page that is scrolling away.
        if (focusedChild != null && targetPage != currentPage && focusedChild == getPageView(currentPage)) {
            focusedChild.clearFocus();
        }
        if (touchState != 1) {
            beginPageMove();
        }
        awakenScrollBars(expectedDuration);
        if (expectedDuration == 0) expectedDuration = Math.abs(velocityX);
        if (!pageScroller.isFinished()) pageScroller.abortAnimation();
        pageScroller.startScroll(currentScrollX, 0, velocityX, 0, expectedDuration);
        notifyPageSwitched();
        invalidate();
        updateIndicatorFor(nextPage);
    }

    protected void onTouchMove(MotionEvent event) {
        determineScrollingStart2(event, 1.0F);
    }

    protected void getVisiblePageRange(int i[]) {
        computeVisiblePageRange(i, false);
    }

    /**
     * Hook for the down position: true sets touchState to 3, after which a tap goes to the next
     * page.
     */
    protected boolean isPastRightEdge(float x, float y) {
        return x > getMeasuredWidth();
    }

    protected boolean isPageVisible(View page) {
        return page.getAlpha() > 0.0f;
    }

    protected void applyOverscroll(float amount) {
        overscrollX(amount);
    }

    /**
     * Starts indicator-driven scrolling: progress in indicator pixels is scaled by maxScrollX /
     * indicator width. Example: maxScrollX 3240 and indicator 360 scale progress 120 to 1080, and
     * the level becomes (1080 + 540) / 1080 = 1. The indicator must be set, because it is read
     * before the null check. onScrollEnded finishes the move.
     */
    public void scrollToProgress(float progress, float motionForce) {
        touchState = 1;
        targetScrollX = mScrollX;
        lastScrollTime = (float) System.nanoTime() / 1.0e9f;
        beginPageMove();
        float t = progress * ((float) maxScrollX * 1.0f / (float) indicator.getMeasuredWidth());
        targetScrollX = t;
        if (!deferScrollTo) {
            scrollTo((int) t, 0);
        } else {
            invalidate();
        }
        lastSetScrollX = t;
        if (screenWidth > 0 && indicator != null) {
            int level = (mScrollX + screenWidth / 2) / screenWidth;
            indicator.setLevel(level);
        }
    }

    /**
     * Called from dispatchDraw with the drawn screen center whenever it changes or the layout is
     * dirty, so subclasses can restyle pages.
     */
    protected void onPageChangeStart(int scrollX) {
    }

    /**
     * The isPageMoving guard makes onPageSettled fire once per move, even if called again.
     */
    protected void onPageMoveEnd(int prevPage, int currPage) {
        if (isPageMoving) {
            isPageMoving = false;
            onPageSettled(prevPage, currPage);
        }
    }

    /**
     * Scrolls by (touchX + touchOffset) - x, which is positive when the finger moves left. Only
     * the integer part is scrolled and the fraction is kept. Example: touchX 500, offset 0.4, x
     * 497.1 give 3.3, so it scrolls 3 and keeps 0.3. Moves under one pixel leave touchX alone so
     * they add up.
     */
    protected void scrollByTouchMove(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (activePointerId == -1 || pointerIndex < 0 || pointerIndex >= pointerCount) return;
        float x = event.getX(pointerIndex);
        float totalDownMoved = (touchX + touchOffset) - x;
        totalMotion += Math.abs(totalDownMoved);
        if (Math.abs(totalDownMoved) >= 1.0F) {
            float absoluteTargetScrollX = targetScrollX + totalDownMoved;
            targetScrollX = absoluteTargetScrollX;
            lastScrollTime = (float) System.nanoTime() / 1.0e9f;
            if (!deferScrollTo) {
                scrollBy((int) totalDownMoved, 0);
                isDropEnabled();
            } else {
                invalidate();
            }
            touchX = x;
            touchOffset = totalDownMoved - (int) totalDownMoved;
        } else {
            awakenScrollBars();
        }
    }

    /**
     * Called by the framework each frame; updateScrollAnimation invalidates while the scroller
     * runs, which keeps these calls coming.
     */
    public void computeScroll() {
        updateScrollAnimation();
    }

    /**
     * Maps t in [0, 1] to a small symmetric value: about -0.233 at 0, 0 at 0.5 and about 0.233 at
     * 1.
     */
    float sinInterpolation(float t) {
        return (float) Math.sin((float) ((t - 0.5f) * 0.4712389167638204));
    }

    /**
     * Returns the sum of measured widths of all earlier pages, cached in pageOffsets when it
     * exists. Example: 1000-wide pages give 3000 for index 3. When the cache exists, pageIndex
     * must be below its length.
     */
    protected int getPageOffset(int pageIndex) {
        if (pageOffsets != null && pageOffsets[pageIndex] != -1) {
            return pageOffsets[pageIndex];
        } else {
            int pageCount = getChildCount();
            if (pageCount == 0) return 0;
            int offset = 0;
            for (int itr = 0; itr < pageIndex; itr++) {
                offset += getPageView(itr).getMeasuredWidth();
            }
            if (pageOffsets != null) pageOffsets[pageIndex] = offset;
            return offset;
        }
    }

    /**
     * Follow-up to scrollToProgress: scrolls only when the new target is at least one pixel from
     * the last one, otherwise it just wakes the scrollbars. It does not change touchState.
     */
    public void scrollToProgressIfChanged(float progress, float motionForce) {
        float t = progress * ((float) maxScrollX * 1.0f / (float) indicator.getMeasuredWidth());
        if (Math.abs(t - lastSetScrollX) >= 1.0F) {
            targetScrollX = t;
            lastScrollTime = (float) System.nanoTime() / 1.0e9f;
            if (!deferScrollTo) {
                scrollTo((int) t, 0);
            } else {
                invalidate();
            }
            lastSetScrollX = t;
            if (screenWidth > 0 && indicator != null) {
                int level = (mScrollX + screenWidth / 2) / screenWidth;
                indicator.setLevel(level);
            }
        } else {
            awakenScrollBars();
        }
    }

    protected void onPageSettled(int prevPage, int nextPage) {
        updateIndicatorNow();
    }

    protected void onTouchUnhandled(MotionEvent event) {
    }

    /**
     * Draws only the pages in the visible range, clipped to the on-screen rectangle in scrolled
     * coordinates. drawLeftPageFirst picks the order, so when it is false the left page is drawn
     * last and ends up on top. Pages with zero alpha are skipped unless forceDrawAll is set.
     */
    protected void dispatchDraw(Canvas canvas) {
        int childCount = getChildCount();
        if (childCount <= 0) return;
        int halfScreenSize = getMeasuredWidth() / 2;
        // Uses drawnScrollX, so overscroll stretch also counts as a center change.
        int screenCenter = halfScreenSize + drawnScrollX;
        if (screenCenter != lastDrawOffset || dirtyLayout) {
            dirtyLayout = false;
            onPageChangeStart(screenCenter);
            lastDrawOffset = screenCenter;
        }
        getVisiblePageRange(visiblePageRange);
        int leftScreen = visiblePageRange[0];
        int rightScreen = visiblePageRange[1];
        if (leftScreen != -1 || rightScreen != -1) {
            long drawingTime = getDrawingTime();
            canvas.save();
            canvas.clipRect(getScrollX(), getScrollY(), getScrollX() + getRight() - getLeft(), getScrollY() + getBottom() - getTop());
            if (drawLeftPageFirst) {
                for (int beginScreen = leftScreen; beginScreen <= rightScreen; beginScreen++) {
                    View pageView = getPageView(beginScreen);
                    if (forceDrawAll || leftScreen <= beginScreen && beginScreen <= rightScreen && isPageVisible(pageView)) {
                        canvas.save();
                        drawChild(canvas, pageView, drawingTime);
                        canvas.restore();
                    }
                }
            } else {
                for (int endScreen = rightScreen; endScreen >= leftScreen; endScreen--) {
                    View pageView = getPageView(endScreen % childCount);
                    if (forceDrawAll || leftScreen <= endScreen && endScreen <= rightScreen && isPageVisible(pageView)) {
                        canvas.save();
                        drawChild(canvas, pageView, drawingTime);
                        canvas.restore();
                    }
                }
            }
            // The indicator follows the drawn position only while a page move is in progress.
            if (indicator != null && isPageMoving) {
                indicator.onPageScrolled(drawnScrollX, getMeasuredWidth());
            }
            forceDrawAll = false;
            canvas.restore();
        }
    }

    /**
     * Counts pointers; codes 0, 1, 3, 5 and 6 are down, up, cancel, pointer-down and pointer-up. A
     * third pointer is dispatched normally, and up or cancel reset the count.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != 0) {
            if (action != 1 && action != 3) {
                if (action == 5) {
                    pointerDepth++;
                    // a second finger turns the gesture into a cancel for the children
                    if (pointerDepth == 2) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return super.dispatchTouchEvent(event);
                    }
                } else {
                    if (action == 6) pointerDepth--;
                }
            } else {
                pointerDepth = 0;
            }
        } else {
            pointerDepth = 1;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Arrow focus that finds no target moves one page in that direction, except at the first or
     * last page.
     */
    public boolean dispatchUnhandledMove(View focused, int direction) {
        if (direction == 17) {
            if (getCurrentPage() > 0) {
                scrollToPageSmooth(getCurrentPage() - 1);
                return true;
            }
        } else if (direction == 66 && getCurrentPage() < getPageCount() - 1) {
            scrollToPageSmooth(getCurrentPage() + 1);
            return true;
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    /**
     * Ends a scrollToProgress move: leaves the drag state and snaps; both arguments are ignored.
     */
    public void onScrollEnded(float scrollVelocity, float distanceTraveled) {
        touchState = 0;
        snapToNearestPage();
    }

    protected void scrollToPageSmooth(int page) {
        scrollToPageOffset(page, SNAP_SCROLL_DURATION);
    }

    /**
     * Below minSnapVelocity the fixed 550 ms is used. Otherwise the duration comes from an eased
     * distance divided by the speed, raised to at least maxSettleVelocity. Example: width 1080,
     * delta 540 gives t 0.5, distance 540; speed 3000 raised to 4500 (density 3) gives 540 / 4500
     * * 900 = 108, times 4 = 432 ms.
     */
    protected void snapToPageWithVelocity(int whichPage, int velocity) {
        int whichPageExpectedDuration = SNAP_SCROLL_DURATION;
        if (Math.abs(velocity) < minSnapVelocity) {
            whichPageExpectedDuration = SNAP_SCROLL_DURATION;
        } else {
            whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));
            int halfScreenSize = getMeasuredWidth() / 2;
            int delta = getPageOffset(whichPage) - currentScrollX;
            float t = Math.min(1.0F, Math.abs((float) delta * 1.0F / (halfScreenSize * 2)));
            float distanceInfluenceForSnapDuration = sinInterpolation(t);
            float distance = (float) halfScreenSize + (float) halfScreenSize * distanceInfluenceForSnapDuration;
            velocity = Math.abs(velocity);
            velocity = Math.max(maxSettleVelocity, velocity);
            whichPageExpectedDuration = Math.round(Math.abs(distance / (float) velocity) * 900.0F);
            whichPageExpectedDuration *= 4;
        }
        scrollToPageOffset(whichPage, whichPageExpectedDuration);
    }

    public void updateIndicatorFor(int page) {
        updateIndicator(getPageCount(), page);
    }

    /**
     * Clamps to a valid page and animates by the gap between the page offset and currentScrollX.
     * With no children the page becomes 0 and the offset 0.
     */
    protected void scrollToPageOffset(int whichPage, int expectedDuration) {
        whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));
        int delta = getPageOffset(whichPage) - currentScrollX;
        animateToPage(whichPage, delta, expectedDuration);
    }

    /**
     * Walks up from v and forwards it only when v lies inside the current page, so views on other
     * pages do not take focus.
     */
    public void focusableViewAvailable(View v) {
        View focusedChild = getPageView(currentPage);
        View current = v;
        while (true) {
            if (current == focusedChild) {
                super.focusableViewAvailable(v);
                return;
            }
            if (current == this) return;
            ViewParent parent = current.getParent();
            if (parent instanceof View) current = (View) parent;
            else return;
        }
    }

    /**
     * Hides the indicator when there are fewer than two pages, and sets its level only for an
     * index inside [0, pageCount).
     */
    public void updateIndicator(int pageCount, int nextPage) {
        if (indicator != null) {
            indicator.setVisibility(pageCount > 1 ? View.VISIBLE : View.GONE);
            if (pageCount > 1 && nextPage >= 0 && nextPage < pageCount) {
                indicator.setLevelAndTotal(pageCount, nextPage);
            }
        }
    }

    int getCurrentPage() {
        return currentPage;
    }

    /**
     * -1 leaves the indicator where it is; subclasses return a page index to make it travel with
     * that page.
     */
    protected int getFirstIndicatorPageIndex() {
        return -1;
    }

    public LevelIndicator getIndicator() {
        return indicator;
    }

    protected int getNextPage() {
        return nextPage == -1 ? currentPage : nextPage;
    }

    int getPageCount() {
        return getChildCount();
    }

    /**
     * Picks the page whose center is nearest the screen center, measured from currentScrollX; ties
     * go to the page fewer steps from currentPage. Example: 1000-wide pages and scroll 1400 put
     * the center at 1900, so page 1 (distance 400) beats page 2 (600). With no children it returns
     * -1.
     */
    int getPageNearestToCenterOfScreen() {
        int minDist = Integer.MAX_VALUE;
        int minDistPage = -1;
        int pageCount = getChildCount();
        int halfScreenSize = getMeasuredWidth() / 2;
        int screenCenter = currentScrollX + halfScreenSize;
        int minPageSwitches = 0;
        for (int i = 0; i < pageCount; i++) {
            int pageSwitches = Math.abs(i - currentPage);
            View layout = getPageView(i);
            int childWidth = layout.getMeasuredWidth();
            int halfChildWidth = childWidth / 2;
            int pageOffset = getPageOffset(i);
            int distanceFromScreenCenter = pageOffset + halfChildWidth - screenCenter;
            int d = Math.abs(distanceFromScreenCenter);
            boolean isInTouchMode = (d < minDist || ((d == minDist) && pageSwitches < minPageSwitches));
            if (isInTouchMode) {
                minDist = d;
                minDistPage = i;
                minPageSwitches = pageSwitches;
            }
        }
        return minDistPage;
    }

    /**
     * Reads slops and the maximum fling velocity from the system and scales speed thresholds by
     * density. At density 3 that gives minFling 600, minSnap 510 and maxSettle 4500 px/s.
     */
    protected void initPagedView() {
        pageScroller = new FlingScroller(getContext(), new QuinticEaseOutInterpolator());
        currentPage = 0;
        centerVertically = true;
        Context context = getContext();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        pagingTouchSlop = configuration.getScaledPagingTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        density = getResources().getDisplayMetrics().density;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        minFlingVelocity = (int) (200.0F * density);
        minSnapVelocity = (int) (170.0F * density);
        maxSettleVelocity = (int) (density * 1500.0F);
        setOnHierarchyChangeListener(this);
    }

    /**
     * Jumps without animation and marks the scroller finished at that x, so a following
     * computeScroll does not pull the view elsewhere.
     */
    protected void scrollToCurrentPage() {
        int newX = 0;
        if (currentPage >= 0 && currentPage < getPageCount()) newX = getPageOffset(currentPage);
        scrollTo(newX, 0);
        pageScroller.setFinalX(newX);
        pageScroller.setFinished(true);
    }

    protected void notifyPageSwitched() {
        if (pageSwitchListener != null) {
            pageSwitchListener.onPageSwitched(getPageView(currentPage), currentPage);
        }
    }

    /**
     * The first call of a move runs onBeginMove and later calls run onContinueMove, until
     * onPageMoveEnd clears isPageMoving.
     */
    protected void beginPageMove() {
        if (!isPageMoving) {
            isPageMoving = true;
            onBeginMove();
        } else {
            onContinueMove();
        }
    }

    /**
     * Offsets are cleared before maxScrollX is recomputed, so the new maximum uses fresh widths.
     */
    public void onChildViewAdded(View parent, View child) {
        dirtyLayout = true;
        invalidate();
        resetPageOffsets();
        updateMaxScrollX();
        updateIndicatorNow();
    }

    public void onChildViewRemoved(View parent, View child) {
        dirtyLayout = true;
        invalidate();
        resetPageOffsets();
        updateMaxScrollX();
        updateIndicatorNow();
    }

    /**
     * Mouse wheel paging: with Shift the vertical axis acts as horizontal; otherwise the vertical
     * value is negated. A positive result goes to the next page and a negative one to the previous
     * page, and the event is consumed.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL) {
            float vScroll;
            float hScroll;
            if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
                vScroll = 0;
                hScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            } else {
                vScroll = -event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
            }
            if (hScroll != 0 || vScroll != 0) {
                if (hScroll > 0 || vScroll > 0) {
                    scrollRight();
                } else {
                    scrollLeft();
                }
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Reports the view as scrollable; scroll events carry the current page as both from and to
     * index, plus the page count.
     */
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setScrollable(true);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            event.setFromIndex(currentPage);
            event.setToIndex(currentPage);
            event.setItemCount(getChildCount());
        }
    }

    /**
     * Forward and backward actions are offered only when a page exists on that side.
     */
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setScrollable(getPageCount() > 1);
        if (getCurrentPage() < getPageCount() - 1) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        }
        if (getCurrentPage() > 0) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    /**
     * Intercepts once a drag is under way (MOVE with touchState 1) so the children stop getting
     * the gesture. Velocity is recorded here too, so flings count movement seen before
     * interception.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!allowTouchInterception(event)) return false;
        addVelocityTrackerMovement(event);
        if (getChildCount() <= 0) return super.onInterceptTouchEvent(event);
        boolean intercept;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != 2 || touchState != 1) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (activePointerId != -1) {
                        onTouchMove(event);
                        break;
                    }
                    // without an active pointer the move is handled like a down
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    float x = event.getX();
                    touchX = x;
                    float y = event.getY();
                    touchY = y;
                    touchOffset = 0.0F;
                    totalMotion = 0.0F;
                    activePointerId = event.getPointerId(0);
                    // A down during an animation ends it when under touchSlop / 2 px remain (12 px
                    // for a slop of 24) and jumps to the end; otherwise touchState 1 lets the
                    // finger catch the moving page.
                    int finalDelta = Math.abs(pageScroller.getFinalX() - pageScroller.getCurrX());
                    intercept = pageScroller.isFinished() || finalDelta < touchSlop / 2;
                    if (intercept) {
                        touchState = 0;
                        pageScroller.abortAnimation();
                        if (finalDelta != 0) {
                            scrollTo(pageScroller.getFinalX(), pageScroller.getFinalY());
                        }
                    } else {
                        touchState = 1;
                    }
                    if ((touchState != 2 && touchState != 3) && getChildCount() > 0) {
                        if (isScrollingLeft(x, y)) {
                            touchState = 2;
                        } else if (isPastRightEdge(x, y)) {
                            touchState = 3;
                        }
                    }
                    // With edge swipe on, a down within 25 px of either edge is taken from the
                    // children.
                    boolean isSwipe = isEdgeSwipeEnabled() && (x < 25 || x > getWidth() - 25);
                    if (touchState != 0 || isSwipe) return true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchState = 0;
                    activePointerId = -1;
                    stopScroll();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(event);
                    stopScroll();
                    break;
                default:
                    break;
            }
            return touchState != 0;
        } else {
            return true;
        }
    }

    /**
     * Places visible children left to right starting at x 0, each at its measured width, so GONE
     * children take no space. The first layout also jumps once to currentPage.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int childLeft = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getPageView(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int childTop = getPaddingTop();
                if (centerVertically) {
                    final int height = getMeasuredHeight();
                    childTop += (height - verticalPadding - childHeight) / 2;
                }
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + childHeight);
                childLeft += childWidth;
            }
        }
        if (firstLayout && currentPage >= 0 && currentPage < getChildCount()) {
            setHorizontalScrollBarEnabled(false);
            scrollToCurrentPage();
            setHorizontalScrollBarEnabled(true);
            firstLayout = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
        if (widthSize <= 0 || heightSize <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int maxChildHeight = 0;
        int pageCount = getChildCount();

        for (int i = 0; i < pageCount; i++) {
            View child = getPageView(i);
            LayoutParams lp = child.getLayoutParams();
            int childWidthMode = lp.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY;
            int childHeightMode = lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY;
            child.measure(MeasureSpec.makeMeasureSpec(widthSize - horizontalPadding, childWidthMode),
                    MeasureSpec.makeMeasureSpec(heightSize - verticalPadding, childHeightMode));
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }

        setMeasuredDimension(widthSize, heightMode == MeasureSpec.AT_MOST ? maxChildHeight + verticalPadding : heightSize);
        screenWidth = getMeasuredWidth();
        resetPageOffsets();
        updateMaxScrollX();
    }

    /**
     * While animating, focus goes into the target page instead of the one scrolling away.
     */
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        int focusablePage = nextPage == -1 ? currentPage : nextPage;
        View v = getPageView(focusablePage);
        if (v != null) return v.requestFocus(direction, previouslyFocusedRect);
        return false;
    }

    /**
     * Always consumes the event when pages exist. A down stops any running animation under the
     * finger. A release chooses the page: a drag beyond 40% of the page width or a fling (over 25
     * px of motion and above minFlingVelocity) moves one page, and a positive drag or velocity
     * means the previous page.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() <= 0) return super.onTouchEvent(event);
        addVelocityTrackerMovement(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!pageScroller.isFinished()) pageScroller.abortAnimation();
                touchX = downX = event.getX();
                touchOffset = 0.0F;
                totalMotion = 0.0F;
                activePointerId = event.getPointerId(0);
                if (touchState == 1) beginPageMove();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == 1) {
                    scrollByTouchMove(event);
                } else {
                    onTouchMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchState == 1) {
                    int pointerCount = event.getPointerCount();
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (activePointerId == -1 || pointerIndex < 0 || pointerIndex >= pointerCount) return true;
                    float x = event.getX(pointerIndex);
                    VelocityTracker velocityTracker = this.velocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity(activePointerId);
                    int finalDelta = (int) (x - downX);
                    int pageWidth = getPageView(currentPage).getMeasuredWidth();
                    int minFlingVelocity = this.minFlingVelocity;
                    boolean isSignificantMove = Math.abs(finalDelta) > pageWidth * 0.4F;
                    totalMotion += Math.abs(touchX + touchOffset - x);
                    boolean isFling = totalMotion > 25.0f && Math.abs(velocityX) > minFlingVelocity;
                    boolean isDeltaLeft = finalDelta > 0;
                    int index = currentPage;
                    // fling against the drag direction keeps the current page
                    boolean isVMostlyRight = Math.abs(finalDelta) > pageWidth * 0.33F && Math.signum(velocityX) != Math.signum(finalDelta) && isFling;
                    // Example: width 1080, drag +400 (37%), velocity -2000. isFling is true and
                    // isFlingLeft too, but the direction conflict makes isVMostlyRight true, so it
                    // snaps to the current page.
                    boolean isFlingRight = (isSignificantMove && isDeltaLeft && !isFling) || isFling && velocityX > 0;
                    boolean isFlingLeft = (isSignificantMove && finalDelta < 0 && !isFling) || (isFling && velocityX < 0);
                    if (isFlingRight && index > 0) {
                        snapToPageWithVelocity(isVMostlyRight ? index : index - 1, velocityX);
                    } else if (isFlingLeft && index < getChildCount() - 1) {
                        snapToPageWithVelocity(isVMostlyRight ? index : index + 1, velocityX);
                    } else {
                        snapToNearestPage();
                    }
                } else if (touchState == 2) {
                    // The hook regions give a tap-to-page: 2 goes back and 3 goes forward,
                    // snapping in place at the ends.
                    int nextPage = Math.max(0, currentPage - 1);
                    if (nextPage == currentPage) {
                        snapToNearestPage();
                    } else {
                        scrollToPageSmooth(nextPage);
                    }
                } else if (touchState == 3) {
                    int nextPage = Math.min(getChildCount() - 1, currentPage + 1);
                    if (nextPage == currentPage) {
                        snapToNearestPage();
                    } else {
                        scrollToPageSmooth(nextPage);
                    }
                } else {
                    snapToNearestPage();
                    onTouchUnhandled(event);
                }
                // Every release clears the gesture and frees the velocity tracker.
                touchState = 0;
                activePointerId = -1;
                stopScroll();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchState == 1) snapToNearestPage();
                touchState = 0;
                activePointerId = -1;
                stopScroll();
                break;
        }
        return true;
    }

    protected void onBeginMove() {
    }

    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (super.performAccessibilityAction(action, arguments)) {
            return true;
        }
        switch (action) {
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                if (getCurrentPage() > 0) {
                    scrollLeft();
                    return true;
                }
                break;
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                if (getCurrentPage() < getPageCount() - 1) {
                    scrollRight();
                    return true;
                }
                break;
        }
        return false;
    }

    protected void onContinueMove() {
    }

    /**
     * While the scroller runs, it moves when the real or drawn position differs from the scroller,
     * repositions the indicator and invalidates for the next frame. After it finishes, a pending
     * nextPage is clamped and committed, and the move ends only if no finger is dragging. Returns
     * true when anything changed.
     */
    protected boolean updateScrollAnimation() {
        if (pageScroller.computeScrollOffset()) {
            if (getScrollX() != pageScroller.getCurrX() || getScrollY() != pageScroller.getCurrY() || drawnScrollX != pageScroller.getCurrX()) {
                scrollTo(pageScroller.getCurrX(), pageScroller.getCurrY());
                isDropEnabled();
            }
            invalidate();
            return true;
        } else if (nextPage != (-1)) {
            previousPage = currentPage;
            currentPage = Math.max(0, Math.min(nextPage, getPageCount() - 1));
            nextPage = (-1);
            notifyPageSwitched();
            if (touchState == 0) {
                onPageMoveEnd(previousPage, currentPage);
            }
            return true;
        }

        return false;
    }

    /**
     * Focus moving into another page scrolls to it, but only outside touch mode.
     */
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int page = indexOfChild(child);
        if (page >= 0 && page != getCurrentPage() && !isInTouchMode()) {
            scrollToPageSmooth(page);
        }
    }

    /**
     * Scrolls to the child's page when it is not current or an animation is running, and reports
     * the request as handled.
     */
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        int page = indexOfChild(child);
        if (page != currentPage || !pageScroller.isFinished()) {
            scrollToPageSmooth(page);
            return true;
        }
        return false;
    }

    /**
     * When a descendant claims the gesture, a pending long press on the current page is cancelled.
     */
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) {
            getPageView(currentPage).cancelLongPress();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * The last page's left offset; 0 when empty.
     */
    protected void updateMaxScrollX() {
        maxScrollX = getChildCount() > 0 ? getPageOffset(getChildCount() - 1) : 0;
    }

    /**
     * Adds to currentScrollX rather than getScrollX, so dragging during overscroll continues from
     * the logical position instead of the pinned edge.
     */
    public void scrollBy(int x, int y) {
        scrollTo(currentScrollX + x, getScrollY() + y);
    }

    /**
     * In range, the drawn and real scroll both follow x. Outside [0, maxScrollX] the view either
     * clamps or hands the excess to applyOverscroll. Example: maxScrollX 3240 and x 3400 pass 160.
     * The listener always gets drawnScrollX.
     */
    public void scrollTo(int x, int y) {
        currentScrollX = x;
        if (x < 0) {
            if (!overscrollEnabled) super.scrollTo(0, y);
            else applyOverscroll(x);
        } else if (x > maxScrollX) {
            if (!overscrollEnabled) super.scrollTo(maxScrollX, y);
            else applyOverscroll(x - maxScrollX);
        } else {
            drawnScrollX = x;
            super.scrollTo(x, y);
        }
        targetScrollX = x;
        lastScrollTime = (float) System.nanoTime() / 1.0e9f;
        notifyScrollChanged(drawnScrollX, y);
    }

    /**
     * Jumps to the clamped page without animation, cancelling any running one.
     */
    public void setCurrentPage(int i) {
        if (!pageScroller.isFinished()) pageScroller.abortAnimation();
        if (getChildCount() == 0) return;
        nextPage = -1;
        currentPage = Math.max(0, Math.min(i, getPageCount() - 1));
        scrollToCurrentPage();
        updateIndicatorNow();
        notifyPageSwitched();
        invalidate();
    }

    protected void setDrawLeftPageFirst(boolean leftPageFirst) {
        drawLeftPageFirst = leftPageFirst;
    }

    public void setIndicator(LevelIndicator indicator) {
        this.indicator = indicator;
        updateIndicatorNow();
    }

    /**
     * The new listener immediately gets the current page and scroll; the page view is null when
     * there are no children.
     */
    public void setPageSwitchListener(PageSwitchListener mPageSwitchListener) {
        pageSwitchListener = mPageSwitchListener;
        if (pageSwitchListener != null) {
            pageSwitchListener.onPageSwitched(getPageView(currentPage), currentPage);
            pageSwitchListener.onScrollChanged(getScrollX(), getScrollY());
        }
    }

    /**
     * Marks every cached offset as -1 so getPageOffset recomputes it; null when empty, where
     * getPageOffset returns 0.
     */
    protected void resetPageOffsets() {
        int itrCount = getChildCount();
        if (itrCount == 0) {
            pageOffsets = null;
            return;
        }
        pageOffsets = new int[itrCount];
        for (int itr = 0; itr < itrCount; itr++) {
            pageOffsets[itr] = -1;
        }
    }

    boolean isEdgeSwipeEnabled() {
        return false;
    }

    protected void snapToNearestPage() {
        scrollToPageOffset(getPageNearestToCenterOfScreen(), SNAP_SCROLL_DURATION);
    }

    /**
     * Uses the animation target when one is pending, so the indicator shows where paging is
     * heading.
     */
    public void updateIndicatorNow() {
        updateIndicator(getPageCount(), getNextPage());
    }

    public interface PageSwitchListener {
        void onPageSwitched(View newPage, int newPageIndex);

        void onScrollChanged(int offsetX, int offsetY);
    }

    /**
     * Saved page index for state restore; the parcel is read in the order it is written, the
     * superclass state first and then the int.
     */
    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        /**
         * -1 when no page was saved.
         */
        int savedPage = -1;
        private SavedState(Parcel in) {
            super(in);
            savedPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedPage);
        }
    }

    /**
     * Quintic ease-out 1 + (t - 1)^5: at t 0.5 it already gives 0.96875, so most of the travel
     * happens early.
     */
    protected static class QuinticEaseOutInterpolator implements Interpolator {
        public QuinticEaseOutInterpolator() {
        }

        public float getInterpolation(float t) {
            --t;
            return t * t * t * t * t + 1.0f;
        }
    }
}
