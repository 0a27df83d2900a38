/*
 * Extends DragLayer. It keeps its own reference to the drag controller passed to setup, so
 * getDragController can return it; the getter returns null until setup runs. Construction records
 * the status bar height. Size changes record the current width and height, and setBitmapBg stores
 * a bitmap. The drawing overrides only call through to DragLayer.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class MainLayout extends DragLayer {

    private int height = 0;

    private Bitmap bitmapBg = null;
    private Bitmap cachedBitmap = null;
    /**
     * DragLayer keeps its controller private, so this copy is the only way callers of
     * getDragController can reach it.
     */
    private DragController dragController2;
    private int windowInset = 0;
    private int width = 0;

    public MainLayout(Context context) {
        super(context);
        // Records the status bar height given by SmartMultWindowUtils at construction; it is not
        // refreshed afterwards.
        windowInset = SmartMultWindowUtils.getStatusBarHeight(context);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowInset = SmartMultWindowUtils.getStatusBarHeight(context);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        windowInset = SmartMultWindowUtils.getStatusBarHeight(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public DragController getDragController() {
        return dragController2;
    }

    @Override
    public void setup(Launcher launcher, DragController dragController) {
        super.setup(launcher, dragController);
        // Calls the parent first so DragLayer's event handling gets the controller, then keeps the
        // same reference here.
        dragController2 = dragController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Records the latest layout size on each size change; both stay 0 until the first layout.
        width = w;
        height = h;
    }

    /**
     * Only stores the reference; no shown drawing code reads it.
     */
    public void setBitmapBg(Bitmap bitmap) {
        bitmapBg = bitmap;
    }
}
