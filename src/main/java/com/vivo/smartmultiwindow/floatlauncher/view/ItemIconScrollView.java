/*
 * Arranges its children as equal-sized icon cells, in pages of columns × rows cells (5 × 2 by
 * default) placed side by side horizontally. init reads the cell size and spacing from dimension
 * resources. onMeasure sizes the view from computeContentSize and forces every child to exactly
 * one cell, and onLayout places the children in the same grid. Registered SizeChangeListeners are
 * called from onSizeChanged.
 */
package com.vivo.smartmultiwindow.floatlauncher.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemIconScrollView extends FrameLayout {
    private Context context = null;
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int columns = 5;
    private int rows = 2;
    /**
     * Size-change listeners, kept in registration order.
     */
    private ArrayList<SizeChangeListener> listeners = new ArrayList();

    public interface SizeChangeListener {
        void onChanged();
    }

    public ItemIconScrollView(Context context) {
        this(context, null);
    }

    public ItemIconScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemIconScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ItemIconScrollView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void notifySizeChanged() {
        if (this.listeners != null) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((SizeChangeListener) it.next()).onChanged();
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        this.itemWidth = this.context.getResources().getDimensionPixelSize(
                R.dimen.scroll_item_icon_width);
        // A cell is as tall as the icon plus the height of its label text.
        this.itemHeight = this.context.getResources().getDimensionPixelSize(
                R.dimen.scroll_item_icon_height) +
                this.context.getResources().getDimensionPixelSize(
                R.dimen.scroll_view_app_text_height);
        this.horizontalSpacing = this.context.getResources().getDimensionPixelSize(
                R.dimen.app_icon_space_width);
        this.verticalSpacing = this.context.getResources().getDimensionPixelSize(
                R.dimen.app_icon_space_height);
    }

    // Width spans whole pages of columns x rows items; height is at most "rows" rows.
    private Point computeContentSize() {
        int childCount = getChildCount();
        int i = 0;
        // With no children this returns null, which makes onMeasure fall back to the default
        // measurement.
        if (childCount <= 0) {
            return null;
        }
        int qurrotColumns;
        Point point = new Point();
        // With fewer children than one row, the width is just those items plus the gaps between
        // them. For example, 3 items give 3 × itemWidth + 2 × horizontalSpacing, plus padding.
        if (this.columns <= 0 || childCount < this.columns) {
            point.x = ((this.itemWidth * childCount) + ((childCount - 1) * this.horizontalSpacing))
                    + (getPaddingLeft() + getPaddingRight());
        } else {
            // Counts full pages, and a partial page counts as a whole one. With 5 × 2 cells, 12
            // children give 1 full page plus a remainder of 2, so 2 pages: a width of 10 items and
            // 9 gaps, plus padding.
            qurrotColumns = childCount / (this.columns * this.rows);
            int remainderColumns = childCount % (this.rows * this.columns);
            if (remainderColumns == 0 && qurrotColumns == 0) {
                i = ((this.itemWidth * this.columns) + ((this.columns - 1) * this.horizontalSpacing))
                        + (getPaddingLeft() + getPaddingRight());
                point.x = i;
            } else if (remainderColumns == 0 && qurrotColumns > 0) {
                point.x = ((((qurrotColumns * this.columns) * this.itemWidth)
                        + (((this.columns * qurrotColumns) - 1) * this.horizontalSpacing))
                        + getPaddingLeft()) + getPaddingRight();
            } else if (remainderColumns != 0) {
                qurrotColumns++;
                point.x = ((((qurrotColumns * this.columns) * this.itemWidth)
                        + (((this.columns * qurrotColumns) - 1) * this.horizontalSpacing))
                        + getPaddingLeft()) + getPaddingRight();
            }
        }
        if (this.columns <= 0) {
            point.y = this.itemHeight + (getPaddingTop() + getPaddingBottom());
        } else {
            // Counts rows used, never more than rows. With 5 columns and 2 rows, 12 children fill
            // 2 rows, because the remainder is not added once the limit is reached. 3 children
            // fill 1 row.
            qurrotColumns = childCount / this.columns;
            if (childCount % this.columns > 0 && qurrotColumns < this.rows) {
                qurrotColumns++;
            }
            if (qurrotColumns > this.rows) {
                qurrotColumns = this.rows;
            }
            point.y = (((this.itemHeight * qurrotColumns) + ((qurrotColumns - 1) * this.verticalSpacing))
                    + getPaddingTop()) + getPaddingBottom();
        }
        return point;
    }

    public void addListener(SizeChangeListener listener) {
        // Null listeners are ignored, and a listener already present is not added twice.
        if (listener != null && this.listeners != null) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    protected void onAttachedToWindow() {
        LogUtils.logInfo("MessageIconLayout", "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        // Clearing on detach drops every listener, so callers must register again after the view
        // is reattached.
        if (this.listeners != null && this.listeners.size() > 0) {
            this.listeners.clear();
        }
        LogUtils.logInfo("MessageIconLayout", "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    // Lays children out row by row inside a page; a new page starts to the right after "rows" rows.
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int innerCount = getChildCount();
        int orgLeft = getPaddingLeft();
        int orgTop = getPaddingTop();
        int orgdLeft = orgLeft;
        int orgdTop = orgTop;
        // Horizontal stride of one page: columns cells, each followed by one spacing, so page k
        // starts at orgLeft + k × oldWidth.
        int oldWidth = (this.itemWidth + this.horizontalSpacing) * this.columns;
        int position = 0;
        while (position < innerCount) {
            View child = getChildAt(position);
            // Children with visibility 8 (View.GONE) are not positioned, but they still use up
            // their slot in the grid.
            if (child.getVisibility() != 8) {
                child.layout(orgdLeft, orgdTop, this.itemWidth + orgdLeft, this.itemHeight + orgdTop);
            }
            position++;
            LogUtils.logInfo("MessageIconLayout", "onLayout position = " +
                    position + ", left = " + orgdLeft + ", top = " +
                    orgdTop + ", childwidth = " + child.getMeasuredWidth() +
                    ", childheight = " + child.getMeasuredHeight());
            // position now counts the children already placed. While it is not a multiple of
            // columns, the next cell goes one item plus spacing to the right.
            if (this.columns <= 0 || position - 1 < this.columns - 1 || position % this.columns != 0) {
                orgdLeft = (this.itemWidth + orgdLeft) + this.horizontalSpacing;
            } else if (((position / this.columns) % this.rows != 0 ? 1 : 0) != 0) {
                orgdLeft = orgLeft + ((position / this.columns) / this.rows * oldWidth);
                orgdTop = (orgdTop + this.itemHeight) + this.verticalSpacing;
            } else {
                orgdLeft = orgLeft + ((position / this.columns) / this.rows * oldWidth);
                orgdTop = orgTop;
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point point = computeContentSize();
        LogUtils.logInfo("MessageIconLayout", "onMeasure point = " + point);
        if (point == null || point.x <= 0 || point.y <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // 1073741824 is MeasureSpec.EXACTLY, so each child is measured to exactly one cell
            // whatever its own layout params say.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(this.itemWidth, 1073741824),
                    MeasureSpec.makeMeasureSpec(this.itemHeight, 1073741824));
        }
        setMeasuredDimension(point.x, point.y);
    }

    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // Listeners are notified after every size change the framework reports.
        notifySizeChanged();
    }
}
