/*
 * Image view that shows its drawable clipped to a circle, a rounded rectangle or an oval. onDraw
 * paints the scaled drawable into an offscreen bitmap, draws a black mask of the chosen shape over
 * it with DST_IN so that only pixels under the mask remain, and copies the result to the screen.
 * Both bitmaps are reused across frames while the view size stays the same. invalidate drops them,
 * and the setters call invalidate only when a value actually changes.
 */
package com.vivo.smartmultiwindow.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class RoundImageView extends ImageView {
    
    // 1: circle, 2: rounded rect, 3: oval
    private int type;
    private int roundBorderRadius;
    /**
     * Held weakly so the memory can be reclaimed; onDraw rebuilds the bitmap when the reference
     * has been cleared.
     */
    private WeakReference<Bitmap> resultBitmapRef;
    private Bitmap maskBitmap;
    private Paint paint;
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);//设置图形的重叠模式
    
    public RoundImageView(Context context) {
        this(context, null);
    }
    
    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);//抗锯齿
        type = 2;
        roundBorderRadius = 24;
    }
    
    /**
     * 绘制遮罩
     */
    private Bitmap getDrawBitmap() {
        Bitmap bitmap = null;
        try {
            // Zero width or height makes createBitmap throw; the catch swallows it and null is
            // returned, which onDraw treats as no mask.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN uses only the mask's alpha, so the color itself does not matter.
            paint.setColor(Color.BLACK);
            if (type == 1) {
                // The center and radius use only the width; onMeasure makes the view square for
                // type 1, so the circle fits.
                canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, paint);
            } else if (type == 2) {
                canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundBorderRadius, roundBorderRadius, paint);
            } else if (type == 3) {
                canvas.drawOval(new RectF(0, 0, getWidth(), getHeight()), this.paint);
            }
        } catch (Throwable th) {
        }
        return bitmap;
    }
    
    public int getRoundBorderRadius() {
        return this.roundBorderRadius;
    }
    
    public int getType() {
        return this.type;
    }
    
    @Override
    public void invalidate() {
        this.resultBitmapRef = null;
        if (this.maskBitmap != null) {
            // Only the mask is recycled here; the result bitmap is just released to the collector.
            this.maskBitmap.recycle();
            this.maskBitmap = null;
        }
        super.invalidate();
    }
    
    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        Bitmap resultBitmap = this.resultBitmapRef == null ? null : this.resultBitmapRef.get();
        // Rebuilds when there is no cached result or its size no longer matches the view;
        // otherwise the cached bitmap is drawn by the code at the end.
        if (resultBitmap == null || resultBitmap.isRecycled() || resultBitmap.getWidth() != getWidth() || resultBitmap.getHeight() != getHeight()) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int dWidth = drawable.getIntrinsicWidth();
                int dHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1; clamping to 1 keeps the scale
                // math below from dividing by zero or going negative.
                if (dWidth <= 0) {
                    dWidth = 1;
                }
                if (dHeight <= 0) {
                    dHeight = 1;
                }
                resultBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas resultCanvas = new Canvas(resultBitmap);
                if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                // Force night mode off for this canvas
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(resultCanvas, 0);
                }
                float scale = 1.0f;
                // A circle scales the drawable's shorter side to the view width, and the other
                // shapes scale until the drawable covers both view sides. Example: a 120x80 view
                // and a 60x60 drawable give max(2, 1.33) = 2, so the drawable fills 120x120 from
                // the top-left and its lower 40 px are cut off.
                if (type == 1) {
                    scale = ((getWidth() * 1.0f) / Math.min(dWidth, dHeight));
                } else if (type == 2 || type == 3) {
                    scale = Math.max((getWidth() * 1.0f) / dWidth, (getHeight() * 1.0f) / dHeight);
                }
                drawable.setBounds(0, 0, (int) (dWidth * scale), (int) (dHeight * scale));
                drawable.draw(resultCanvas);
                if (this.maskBitmap == null || this.maskBitmap.isRecycled() || this.maskBitmap.getWidth() != getWidth() || this.maskBitmap.getHeight() != getHeight()) {
                    this.maskBitmap = getDrawBitmap();
                }
                // reset also clears the anti-alias flag set in the constructor; filtering stays
                // off so the mask edges are not resampled.
                this.paint.reset();
                this.paint.setFilterBitmap(false);
                this.paint.setXfermode(this.xfermode);
                if (this.maskBitmap != null) {
                    resultCanvas.drawBitmap(this.maskBitmap, 0, 0, this.paint);
                }
                this.paint.setXfermode(null);
                canvas.drawBitmap(resultBitmap, 0, 0, null);
                this.resultBitmapRef = new WeakReference<>(resultBitmap);
                return;
            }
            return;
        }
        this.paint.setXfermode(null);
        canvas.drawBitmap(resultBitmap, 0, 0, this.paint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A circle needs a square view, so both sides shrink to the smaller measured side.
        if (this.type == 1) {
            int min = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(min, min);
        }
    }
    
    public void setRoundBorderRadius(int newRadius) {
        if (this.roundBorderRadius != newRadius) {
            this.roundBorderRadius = newRadius;
            invalidate();
        }
    }
    
    public void setType(int newType) {
        if (type != newType) {
            type = newType;
            invalidate();
        }
    }
}
