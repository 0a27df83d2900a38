/*
 * Paints the whole view in a mask color, then erases a rounded rectangle inset from every edge,
 * leaving a see-through window framed by the mask. The color, inset and corner radius are read
 * from the FullscreenGuideView styleable once, at construction. Each onDraw reuses them with the
 * current measured size.
 */
package com.vivo.smartmultiwindow.freeform.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vivo.smartmultiwindow.R;

public class FullscreenGuideView extends View {

    private int maskColor = Color.RED;

    private int inset;
    private int cornerRadius;
    private Paint paint;

    public FullscreenGuideView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public FullscreenGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public FullscreenGuideView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Indices 0, 1 and 2 are read as color, corner radius and inset. A missing attribute keeps
        // the field's current value: red, 0 and 0.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FullscreenGuideView, defStyle, 0);
        maskColor = typedArray.getColor(0, maskColor);
        inset = typedArray.getDimensionPixelSize(2, inset);
        cornerRadius = typedArray.getDimensionPixelSize(1, cornerRadius);
        typedArray.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        // CLEAR makes the rounded rect wipe the mask pixels beneath it instead of painting over
        // them, so the paint color never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(maskColor);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Example: a 1000×2000 measured size with inset 24 gives the rect (24, 24, 976, 1976).
        RectF rect = new RectF(inset, inset, measuredWidth - inset, measuredHeight - inset);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

}
