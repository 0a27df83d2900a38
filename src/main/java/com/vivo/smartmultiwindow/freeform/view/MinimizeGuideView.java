/*
 * Fills the view with a single-color rounded rectangle whose corner radius follows the width of
 * the freeform window passed to setCurrentFreeformRect. That method stores a scale factor, and
 * onDraw multiplies it into the styled maximum radius. Before the first call scale is 0, so the
 * corners are square. The method does not invalidate, so a new radius shows only on the next draw.
 */
package com.vivo.smartmultiwindow.freeform.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.AppConfig;

public class MinimizeGuideView extends View {

    private int color = Color.RED;
    private Paint paint;
    private Rect freeformRect;
    /**
     * Ratio of the freeform width to the screen's shorter side. It can exceed 1, which gives
     * corners larger than maxCornerRadius.
     */
    private float scale;

    private int maxCornerRadius;

    public MinimizeGuideView(Context context) {
        super(context);
        freeformRect = new Rect();
        initAttributes(null, 0);
    }

    public MinimizeGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        freeformRect = new Rect();
        initAttributes(attrs, 0);
    }

    public MinimizeGuideView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        freeformRect = new Rect();
        initAttributes(attrs, defStyleAttr);
    }


    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MinimizeGuideView, defStyle, 0);
        color = typedArray.getColor(0, color);
        maxCornerRadius = typedArray.getDimensionPixelSize(1, maxCornerRadius);
        typedArray.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Truncated to int, e.g. 40 × 0.5 = 20.
        int cornerRadius = (int) (maxCornerRadius * scale);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    public void setCurrentFreeformRect(Rect rect) {
        // Copies the coordinates into this view's own Rect.
        freeformRect.set(rect);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int smallerSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Example: width 540 on a 1080×2340 screen gives 540 / 1080 = 0.5, or 0.85 when
        // AppConfig.isRestricted() applies the 1.7 factor.
        scale = freeformRect.width() * (AppConfig.isRestricted() ? 1.7f : 1) / smallerSide;
    }
}
