/*
 * Renders a rounded rectangle with a drop shadow into a bitmap at a quarter of the layout's size
 * and installs it as this FrameLayout's background, which stretches it back over the view.
 * loadAttributes reads the corner radius, shadow range, offsets and color once, and sets padding
 * so children sit inside the shadow margin. onSizeChanged stores the size and renders the bitmap.
 * setShadowAlpha changes the color's alpha and re-renders with the stored size, so a new bitmap is
 * created on every resize and every alpha change.
 */
package com.vivo.smartmultiwindow.freeform.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;

public class ShadowViewLayout extends FrameLayout {

    private static final String TAG = ShadowViewLayout.class.getSimpleName();

    private int cornerRadius;
    private int shadowColor;
    private int shadowRange;
    private int shadowOffsetX;
    private int shadowOffsetY;
    private int width;
    private int height;
    private Paint paint;

    /**
     * The shadow bitmap is rendered at 1/4 of the view size in each dimension, and all pixel
     * values are divided by the same factor.
     */
    private final float scaleFactor = 4f;

    public ShadowViewLayout(Context context) {
        this(context, null);
    }

    public ShadowViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadAttributes(context, attrs);
    }

    private void drawShadow(int layoutWidth, int layoutHeight) {
        // Example: a 1000×800 layout with shadowRange 40 yields a 250×200 bitmap and a blur of 10.
        // Sides under 4 px truncate to 0, which Bitmap.createBitmap rejects.
        int width = (int) (layoutWidth / scaleFactor);
        int height = (int) (layoutHeight / scaleFactor);
        float shadowOffsetX = this.shadowOffsetX / scaleFactor;
        float shadowOffsetY = this.shadowOffsetY / scaleFactor;
        float shadowRange = this.shadowRange / scaleFactor;
        float cornerRadius = this.cornerRadius / scaleFactor;

        //画圆角矩形及阴影
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The rect is raised by shadowOffsetY so that its shadow, shifted down by the same amount,
        // lies shadowRange in from the top and bottom, and its blur fits inside the bitmap.
        RectF rectF = new RectF(shadowRange, shadowRange - shadowOffsetY, width - shadowRange, height - shadowRange - shadowOffsetY);
        // The fill also uses shadowColor, so the rectangle itself is drawn in that color beneath
        // its shadow.
        paint.setShadowLayer(shadowRange, shadowOffsetX, shadowOffsetY, shadowColor);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        setBackground(bitmapDrawable);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Attributes missing from the XML leave these fields at 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FreeFormShadowViewStyle);
        cornerRadius = typedArray.getDimensionPixelSize(3, cornerRadius);
        shadowRange = typedArray.getDimensionPixelSize(4, shadowRange);
        shadowOffsetX = typedArray.getDimensionPixelSize(1, shadowOffsetX);
        shadowOffsetY = typedArray.getDimensionPixelSize(2, shadowOffsetY);
        shadowColor = typedArray.getColor(0, shadowColor);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);

        LogUtils.logDebug(TAG, "mShadowRange: " + shadowRange
                + ", mShadowOffsetX: " + shadowOffsetX
                + ", mShadowOffsetY: " + shadowOffsetY);
        // Padding insets children to the full-size rectangle. Example: range 40, offsetX 0 and
        // offsetY 10 give 40, 30, 40, 50, matching the rect edges at top range − offsetY and
        // bottom h − range − offsetY.
        setPadding(shadowRange + shadowOffsetX, shadowRange - shadowOffsetY, shadowRange + shadowOffsetX, shadowRange + shadowOffsetY);
        typedArray.recycle();
    }


    /**
     * Replaces the shadow padding from loadAttributes with one value on all four sides.
     */
    public void setPadding(int padding) {
        setPadding(padding,padding,padding,padding);
    }

    public void setShadowAlpha(int alpha) {
        // Example: 0x80123456 with alpha 0xFF becomes 0x00123456 + 0xFF000000 = 0xFF123456. Alpha
        // is expected in 0..255, since higher bits are shifted out.
        int rgb = shadowColor & 0x00FFFFFF;
        shadowColor = rgb + (alpha << 24);
        paint.setColor(shadowColor);
        // width and height stay 0 until the first onSizeChanged. Before layout only the color
        // changes, and the next resize renders it.
        if (width > 0 && height > 0) {
            drawShadow(width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtils.logDebug(TAG, "width: " + w + ", height: " + h + ", oldWidth: " + oldw + ", oldHeight: " + oldh);
        // Stored so setShadowAlpha can re-render at the current size.
        this.width = w;
        this.height = h;

        if (w > 0 && h > 0) {
            drawShadow(w, h);
        }
    }
}
