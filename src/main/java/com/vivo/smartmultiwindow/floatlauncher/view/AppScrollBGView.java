/*
 * Hosts the floating launcher's app area as a RelativeLayout that can clip all its drawing to a
 * rounded rectangle, and that removes the floating launcher when it receives an outside touch.
 * updateClipPath stores the rectangle, setClipEnabled switches clipping on or off, and
 * dispatchDraw applies the stored path before the children draw.
 */
package com.vivo.smartmultiwindow.floatlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.floatlauncher.FloatLauncherManager;
import com.vivo.smartmultiwindow.utils.LogUtils;

public class AppScrollBGView extends RelativeLayout {
    private Path path = new Path();
    /**
     * Corner radius for both axes of the clip rectangle. It is read once from a dimension resource
     * when the view is created.
     */
    private float cornerRadius =
            getResources().getDimensionPixelSize(R.dimen.freeform_app_scroll_bg_radius);
    private boolean clipEnabled = false;

    public AppScrollBGView(Context context) {
        super(context);
    }

    public AppScrollBGView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public AppScrollBGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateClipPath(RectF windowRectF) {
        // Resetting first means the path holds only the latest rectangle instead of piling up
        // shapes.
        this.path.reset();
        this.path.addRoundRect(windowRectF, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
    }

    public void setClipEnabled(boolean clipEnabled) {
        this.clipEnabled = clipEnabled;
    }

    protected void dispatchDraw(Canvas canvas) {
        if (this.clipEnabled) {
            canvas.clipPath(this.path);
        }
        super.dispatchDraw(canvas);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        int actionMasked = ev.getAction();
        // 4 == MotionEvent.ACTION_OUTSIDE
        if (actionMasked == 4) {
            LogUtils.logInfo("AppScrollBGView", "dispatchTouchEvent-ACTION_OUTSIDE");
            FloatLauncherManager.getInstance(getContext()).removeFloatLauncher();
        }
        return super.dispatchTouchEvent(ev);
    }
}
