/*
 * Draws page dots for an androidx ViewPager and keeps them in step through the page-change
 * callbacks. setViewPager reads the page count and current page and registers this view as a
 * listener. onPageScrolled and onPageSelected update the current page and the scroll offset, and
 * onDraw puts the bright dot at page plus offset, so it slides between dots during a swipe. The
 * page count is read only in setViewPager, so a new adapter needs another setViewPager call.
 */
package com.vivo.smartmultiwindow.floatlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vivo.smartmultiwindow.floatlauncher.pager.PageChangeListener;

/**
 * Page dots under the float launcher's pager: one dim circle per page, and a bright circle
 * that follows the current page while the pages scroll.
 */
public class CirclePageIndicator extends View implements PageChangeListener {
    /**
     * ARGB colors: the unselected dots are partly transparent white and the selected dot is opaque
     * white.
     */
    private static final int NORMAL_COLOR = 0x66FFFFFF;
    private static final int SELECTED_COLOR = 0xFFFFFFFF;

    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private ViewPager viewPager;
    private int pageCount;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        // Dot centers are six radii apart: at density 2 the radius is 6 px and the spacing is 36
        // px.
        spacing = 6 * radius;
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setColor(NORMAL_COLOR);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(SELECTED_COLOR);
    }

    /**
     * Follows the given pager from its current page. Setting the same pager again, as each onStart
     * does with a new adapter, re-reads the page count without adding a second listener.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Removing the listener first keeps a repeated call from registering this view twice
            // on the same pager.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager == null) {
            pageCount = 0;
        } else {
            pager.addOnPageChangeListener(this);
            PagerAdapter adapter = pager.getAdapter();
            pageCount = adapter == null ? 0 : adapter.getCount();
            currentPage = pager.getCurrentItem();
        }
        pageOffset = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width runs from the first dot's left edge to the last dot's right edge: 3 pages with
        // radius 6 and spacing 36 give 12 + 72 = 84 px.
        int width = (int) (pageCount > 0 ? 2 * radius + (pageCount - 1) * spacing : 0);
        int height = (int) (2 * radius);
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page needs no indicator.
        if (pageCount < 2) {
            return;
        }
        // Centers the row in the full width without counting horizontal padding; the first center
        // lies half the span left of the middle.
        float first = (getWidth() - (pageCount - 1) * spacing) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(first + i * spacing, cy, radius, normalPaint);
        }
        // Example: halfway through a swipe from page 1 (offset 0.5), the bright dot sits midway
        // between the second and third dots.
        canvas.drawCircle(first + (currentPage + pageOffset) * spacing, cy, radius, selectedPaint);
    }
}
