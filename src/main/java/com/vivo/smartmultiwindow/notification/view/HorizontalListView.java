/*
 * Shows every item of a ListAdapter as a child in one horizontal row and scrolls the row by drag
 * and fling. The data observer only marks the data changed and requests layout. onMeasure then
 * rebinds all children, measures them at their natural width and sums contentWidth, and onLayout
 * places them side by side and re-clamps the scroll. Touch handling is split:
 * onInterceptTouchEvent decides when a sideways drag begins, and onTouchEvent moves scrollX and
 * starts the OverScroller fling that computeScroll drives frame by frame. getMaxScroll, derived
 * from contentWidth, bounds every scroll.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * The message list laid out in one row (apps_list of the horizontal list windows). Every item of
 * the adapter is a child, placed left to right and centred vertically; when the row is wider
 * than the view it scrolls and flings sideways. A data change of the adapter binds the items
 * again.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Starts true so the first measure pass binds the adapter's items.
     */
    private boolean dataChanged = true;
    /**
     * View type of the child at each position from the last bind; a stored view is handed back as
     * convertView only when its type still matches.
     */
    private int[] childTypes = new int[0];
    /**
     * Sum of the children's measured widths from the last onMeasure; getMaxScroll reads it, so the
     * scroll bounds only change after the next measure.
     */
    private int contentWidth;
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    /**
     * Set once a sideways drag is recognised; returning it from onInterceptTouchEvent takes the
     * gesture away from the children.
     */
    private boolean isScrolling;

    /**
     * Both callbacks defer the work: bindChildren runs in the onMeasure pass that requestLayout
     * triggers.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Clearing the children and childTypes keeps views built by the previous adapter from
        // being offered as convertView to the new one.
        removeAllViewsInLayout();
        childTypes = new int[0];
        scroller.forceFinished(true);
        scrollTo(0, 0);
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            // Positions equal child indices because every item is a child; the child's left edge
            // is brought to the left padding, limited to the scroll range.
            scrollTo(clampScroll(getChildAt(position).getLeft() - getPaddingLeft()), 0);
        }
    }

    /**
     * Binds every item again, handing each position its old view as convertView when the view
     * type is unchanged.
     */
    private void bindChildren() {
        int count = adapter == null ? 0 : adapter.getCount();
        // Old children are saved before removeAllViewsInLayout so they can be offered again by
        // position.
        View[] oldViews = new View[getChildCount()];
        for (int i = 0; i < oldViews.length; i++) {
            oldViews[i] = getChildAt(i);
        }
        int[] oldTypes = childTypes;
        removeAllViewsInLayout();
        childTypes = new int[count];
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            // Example: old types [0, 1] and a new item 1 of type 0 give a null convertView, so the
            // adapter builds a fresh view.
            View convertView = (i < oldViews.length && i < oldTypes.length && oldTypes[i] == type) ? oldViews[i] : null;
            View child = adapter.getView(i, convertView, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // addViewInLayout does not request another layout, which matters because this runs
            // inside onMeasure.
            addViewInLayout(child, -1, lp, true);
            childTypes[i] = type;
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Also rebinds when the child count no longer matches getCount, even without an observer
        // callback.
        if (dataChanged || adapter != null && getChildCount() != adapter.getCount()) {
            bindChildren();
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Height is capped at the inner height unless the parent leaves it unbounded; width is
        // always unbounded so each item keeps its natural width.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - verticalPadding), MeasureSpec.AT_MOST);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentWidth = 0;
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Example: children 100, 120 and 80 px with 10 px side padding give 320; under AT_MOST 250
        // the view measures 250 and the rest scrolls.
        int width = contentWidth + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        int height = maxChildHeight + verticalPadding;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int innerHeight = bottom - top - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Centres vertically: inner height 100, child 60 and top padding 5 give y = 25.
            int y = getPaddingTop() + (innerHeight - h) / 2;
            child.layout(x, y, x + w, y + h);
            x += w;
        }
        // Re-clamps because contentWidth or the view width may have shrunk since the last scroll.
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int getMaxScroll() {
        // Example: contentWidth 300 in a 250 px view with 10 px padding on each side allows 300 -
        // 230 = 70 px of scroll; 0 when everything fits.
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(x, getMaxScroll()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch during a fling stops it and is taken as the start of a new scroll.
                isScrolling = !scroller.isFinished();
                scroller.forceFinished(true);
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // A drag starts only when the row can scroll, the finger has passed the touch slop
                // and it has moved more sideways than up or down; lastX restarts there so the slop
                // distance is not applied as a jump.
                if (!isScrolling && getMaxScroll() > 0 && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    isScrolling = true;
                    lastX = ev.getX();
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isScrolling = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return isScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Tracked before the switch so the ACTION_UP sample counts in the fling velocity and the
        // tracker is never null at UP.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                scroller.forceFinished(true);
                // Claims the gesture only when there is something to scroll.
                return getMaxScroll() > 0;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left raises scrollX: lastX 200 and x 180 give delta 20.
                int delta = (int) (lastX - ev.getX());
                lastX = ev.getX();
                scrollTo(clampScroll(getScrollX() + delta), 0);
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getXVelocity();
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Velocity is negated because content scrolls opposite to the finger; the
                    // fling stays within 0..getMaxScroll().
                    scroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScroll(), 0, 0);
                    postInvalidateOnAnimation();
                }
                isScrolling = false;
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                isScrolling = false;
                recycleVelocityTracker();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        // Each frame while the fling runs moves the scroll and asks for another frame; this stops
        // once computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(clampScroll(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            // Cleared after recycle so the next trackVelocity obtains a fresh tracker.
            velocityTracker = null;
        }
    }
}
