/*
 * Draws a rounded panel that shows the part of the launcher's blurred wallpaper lying behind it,
 * with a translucent light wash on top. setLauncher must be called first, because without a
 * launcher no blur is loaded and the source region cannot be computed. setOffset shifts the
 * sampled region horizontally and can drop the cached bitmap. onDraw reloads a missing bitmap, and
 * a configuration change reloads it after 150 ms.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;

public class PredictAppsLayout extends LinearLayout {
    private Paint paint;
    private Launcher launcher;
    private Bitmap blurBitmap;
    private int offset;
    private float radius;

    public PredictAppsLayout(Context context) {
        this(context,null);
    }

    public PredictAppsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PredictAppsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PredictAppsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        radius = context.getResources().getDimensionPixelSize(R.dimen.predict_list_grid_radius);
    }

    /**
     * Maps the view into drag-layer coordinates: left is getLeft() minus offset, clamped to at
     * least 0, and right is left plus width, clamped to between 0 and dragLayerWidth. For example,
     * with left 100, offset 300, width 400 and dragLayerWidth 1080, left becomes -200 and is
     * clamped to 0, and right becomes 200.
     */
    private Rect computeVisibleRect(int dragLayerWidth) {
        int currentLeft = getLeft() - offset;
        int currentRight = getWidth() + getLeft() - offset;
        int currentBottom = getHeight();
        int currentTop = 0;

        if (currentLeft <= 0) {
            currentLeft = 0;
        }

        if (currentRight <= dragLayerWidth) {
            if (currentRight < 0) {
                currentRight = 0;
            }
        } else {
            currentRight = dragLayerWidth;
        }

        return new Rect(currentLeft, currentTop, currentRight, currentBottom);
    }

    private void refreshBlur() {
        loadBlurBitmap();
        invalidate();
    }

    /**
     * The blur is requested starting at the top of the all-apps layer, with this view's height.
     */
    public void loadBlurBitmap() {
        if (launcher != null) {
            blurBitmap = launcher.getBlurredWallpaper(launcher.getAllAppsLayer().getTop(), getHeight());
        }
    }

    /**
     * Passing cleanBlur as true clears the cached bitmap, so the next onDraw fetches a fresh one.
     */
    public void setOffset(int offset, boolean cleanBlur) {
        if (cleanBlur) {
            blurBitmap = null;
        }
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        postDelayed(() -> {
            refreshBlur();
        }, 150);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurBitmap == null) {
            loadBlurBitmap();
        }
        // There are eight values, an x and y radius for each of the four corners, and the clip
        // applies to all drawing below.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        Path path = new Path();
        path.addRoundRect(0,0,getWidth(), getHeight(),radii, Path.Direction.CW);
        canvas.clipPath(path);

        int dragLayerWidth = launcher == null ? 0 : launcher.getDragLayer().getWidth();
        if (dragLayerWidth != 0) {
            Rect viewRect = computeVisibleRect(dragLayerWidth);
            Rect screenRect = new Rect(0,0,getWidth(),getHeight());
            // When the source is clipped on the left, the destination is pushed right by the same
            // amount. In the example above, the 200-pixel source strip lands at x 200 to 400 of a
            // 400-wide view.
            if (viewRect.left <= 0) {
                screenRect.left = screenRect.width() - viewRect.width();
            }

            // When the source is clipped on the right, the destination is shortened to the visible
            // width, starting at x 0.
            if (viewRect.right >= dragLayerWidth) {
                screenRect.right = viewRect.width();
            }

            if (blurBitmap != null) {
                canvas.drawBitmap(blurBitmap, viewRect, screenRect, paint);
            }
        }

        // Adds a light grey wash at alpha 76 of 255 over the blur. It is drawn even when there is
        // no bitmap.
        canvas.drawARGB(76, 240, 240, 240);
    }

    public void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }
}
