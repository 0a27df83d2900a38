/*
 * Draws a rounded-rectangle drop shadow behind its children, using a bitmap background created the
 * first time the view gets a nonzero size. The constructor reads the corner radius, blur, offsets
 * and color from the ShadowLayout styleable. It also pads the view so the children sit inside the
 * area the shadow needs. onSizeChanged then calls setShadowBackground, which renders the bitmap
 * with createShadowBitmap and installs it as the background.
 */
package com.vivo.smartmultiwindow.floatlauncher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;

public class ShadowLayout extends FrameLayout {
    private float cornerRadius;
    private int shadowColor;
    private float shadowBlur;
    private float shadowDx;
    private float shadowDy;

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadow(context, attrs);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initShadow(context, attrs);
    }

    private TypedArray obtainStyledArray(Context context, AttributeSet attrs, int[] set) {
        return context.obtainStyledAttributes(attrs, set, 0, 0);
    }

    private Bitmap createShadowBitmap(int width, int height, float cornerRadius,
            float shadowRadius, float dx, float dy, int shadowColor, int fillColor) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Insetting by the blur radius keeps the blurred edge inside the bitmap. For example, 200
        // × 100 with blur 10 starts as (10, 10, 190, 90).
        RectF rect = new RectF(shadowRadius, shadowRadius, ((float) width) - shadowRadius,
                ((float) height) - shadowRadius);
        // An offset of either sign shrinks the rect by its size on both sides. With dy 4 the
        // example becomes (10, 14, 190, 86), which leaves room for the shadow shifted by dy.
        if (dy > 0.0f) {
            rect.top += dy;
            rect.bottom -= dy;
        } else if (dy < 0.0f) {
            rect.top += Math.abs(dy);
            rect.bottom -= Math.abs(dy);
        }
        if (dx > 0.0f) {
            rect.left += dx;
            rect.right -= dx;
        } else if (dx < 0.0f) {
            rect.left += Math.abs(dx);
            rect.right -= Math.abs(dx);
        }
        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(fillColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        // The shadow layer is skipped in the layout editor preview.
        if (!isInEditMode()) {
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint);
        return output;
    }

    private void setShadowBackground(int width, int height) {
        LogUtils.logInfo("ShadowLayout", "setBackgroundCompat: w=" + width + ", h=" + height);
        Bitmap bitmap = createShadowBitmap(width, height, this.cornerRadius,
                this.shadowBlur, this.shadowDx, this.shadowDy, this.shadowColor, 0);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (Build.VERSION.SDK_INT <= 16) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

    private void initShadow(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        // Padding on each axis is blur plus the absolute offset. For example, blur 10 and dy -4
        // give 10 horizontally and 14 vertically.
        int xPadding = (int) (this.shadowBlur + Math.abs(this.shadowDx));
        int yPadding = (int) (this.shadowBlur + Math.abs(this.shadowDy));
        setPadding(xPadding, yPadding, xPadding, yPadding);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attr = obtainStyledArray(context, attrs, R.styleable.ShadowLayout);
        if (attr != null) {
            try {
                this.cornerRadius = attr.getDimension(0, 0.0f);
                // Indices follow the styleable's attribute order. Blur defaults to 10 pixels when
                // unset, and radius and offsets default to 0.
                this.shadowBlur = attr.getDimension(4, 10.0f);
                this.shadowDx = attr.getDimension(1, 0.0f);
                this.shadowDy = attr.getDimension(2, 0.0f);
                this.shadowColor = attr.getColor(3, Color.parseColor("#88D3D1D1"));
            } finally {
                // Recycled in finally, so the TypedArray is returned even if a read throws.
                attr.recycle();
            }
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The background is created only when none is set, so a bitmap built for the first size
        // stays in place through later resizes.
        if (w > 0 && h > 0 && getBackground() == null) {
            setShadowBackground(w, h);
        }
    }
}
