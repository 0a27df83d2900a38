/*
 * Draws a horizontal row of page dots and keeps one highlighted dot in step with the current page
 * or with the live scroll offset. The level setters snap activePosition to a whole page, while
 * onPageScrolled moves it by a fraction. onDraw turns activePosition into a pixel offset, so the
 * highlight slides between two dots. Measuring and drawing share one cell size, the larger
 * intrinsic size of the two drawables, so a new page count or drawable needs a relayout as well as
 * a redraw.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots: totalLevel dots drawn with the normal drawable, and the active drawable on top
 * at the current level. While the pages move, the active dot follows the scroll position between
 * two dots. BBKAnimIndicator forwards its level calls here.
 */
public class BBKCountIndicator extends View {
    private Drawable activeIndicator;
    private Drawable nomalIndicator;
    private int totalLevel = 0;
    private int level = 0;
    /** Position of the active dot in pages; level while idle, fractional while scrolling. */
    private float activePosition = 0;

    public BBKCountIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same argument order as LevelIndicator: the page count first, then the current page.
     */
    public boolean setLevelAndTotal(int total, int level) {
        // Returns false when neither value changed, so the caller can tell whether a redraw was
        // scheduled.
        if (total == totalLevel && level == this.level) {
            return false;
        }
        // Only the page count changes the measured width, so layout is requested just for that; a
        // new level needs only a redraw.
        boolean resize = total != totalLevel;
        totalLevel = total;
        this.level = level;
        activePosition = level;
        if (resize) {
            requestLayout();
        }
        invalidate();
        return true;
    }

    public void setLevel(int level) {
        // Also redraws when the level is unchanged but a scroll left activePosition between dots,
        // e.g. 1.5 snapping back to 1.
        if (level == this.level && activePosition == level) {
            return;
        }
        this.level = level;
        activePosition = level;
        invalidate();
    }

    public void setTotalLevel(int total) {
        if (total == totalLevel) {
            return;
        }
        totalLevel = total;
        requestLayout();
        invalidate();
    }

    /**
     * @param position the pages' scroll x
     * @param offsetPx the width of one page
     */
    public void onPageScrolled(int position, int offsetPx) {
        // Skips a zero page width, which would divide by zero, and an empty row.
        if (offsetPx <= 0 || totalLevel <= 0) {
            return;
        }
        // Example: scroll 810 with page width 540 gives 1.5, half way between dots 1 and 2; the
        // result is clamped to 0..totalLevel-1.
        activePosition = Math.max(0, Math.min(totalLevel - 1, (float) position / offsetPx));
        invalidate();
    }

    public void setActiveIndicator(Drawable drawable) {
        activeIndicator = drawable;
        requestLayout();
        invalidate();
    }

    public void setNomalIndicator(Drawable drawable) {
        nomalIndicator = drawable;
        requestLayout();
        invalidate();
    }

    private int dotWidth() {
        int w = 0;
        if (nomalIndicator != null) {
            w = nomalIndicator.getIntrinsicWidth();
        }
        if (activeIndicator != null) {
            w = Math.max(w, activeIndicator.getIntrinsicWidth());
        }
        return Math.max(w, 0);
    }

    private int dotHeight() {
        int h = 0;
        if (nomalIndicator != null) {
            h = nomalIndicator.getIntrinsicHeight();
        }
        if (activeIndicator != null) {
            h = Math.max(h, activeIndicator.getIntrinsicHeight());
        }
        return Math.max(h, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One dot width of space between neighbouring dots.
        int dot = dotWidth();
        // Example: 4 dots 20 px wide need (2*4-1)*20 = 140 px plus padding.
        int width = totalLevel > 0 ? (2 * totalLevel - 1) * dot : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(dotHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dot = dotWidth();
        // Nothing is drawn when there are no pages or neither drawable has a width.
        if (totalLevel <= 0 || dot == 0) {
            return;
        }
        int height = dotHeight();
        // Centres the row: in a 200 px view a 140 px row starts at left 30.
        int left = (getWidth() - (2 * totalLevel - 1) * dot) / 2;
        int top = (getHeight() - height) / 2;
        if (nomalIndicator != null) {
            for (int i = 0; i < totalLevel; i++) {
                int x = left + 2 * i * dot;
                nomalIndicator.setBounds(x, top, x + dot, top + height);
                nomalIndicator.draw(canvas);
            }
        }
        if (activeIndicator != null) {
            // With 20 px dots and 20 px gaps, activePosition 1.5 gives 30 + 60 = 90, midway
            // between dot 1 at 70 and dot 2 at 110.
            int x = left + (int) (2 * activePosition * dot);
            activeIndicator.setBounds(x, top, x + dot, top + height);
            activeIndicator.draw(canvas);
        }
    }
}
