/*
 * Turns one grid cell of this ImageView's picture into a tap target and reports taps on it through
 * an AnalogCallback. Each draw recomputes that cell in screen coordinates from the view's
 * location, size and display rotation. On ACTION_UP, the raw touch point is tested against the
 * cell and the callback fires when it is inside. The view is not focusable and consumes every
 * touch event it receives.
 */
package com.vivo.smartmultiwindow.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class GuideGroupAnalogView extends ImageView {

    public interface AnalogCallback {
        void onAnalogTouch(float x, float y);
    }

    private Context context;
    private RectF analogRect = null;

    /**
     * Margins in dp that widen the target beyond its grid cell. They are converted to px on every
     * update.
     */
    private final int insetTop = 4;
    private final int insetBottom = 4;
    private final int insetLeft = 2;
    private final int insetRight = 3;

    private AnalogCallback callback = null;

    public GuideGroupAnalogView(Context context) {
        super(context);
        this.context = context;
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public GuideGroupAnalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public GuideGroupAnalogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public GuideGroupAnalogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * Falls back to 0 (ROTATION_0) when the window manager or display is unavailable, so the
     * portrait cell is used.
     */
    private int getScreenRotation(){
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null){
            Display display = windowManager.getDefaultDisplay();
            if (display != null){
                int rotation = display.getRotation();
                return rotation;
            }
        }
        return 0;
    }

    public void updateAnalogRect(){
        int[] point = new int[2];
        this.getLocationOnScreen(point);
        int width = this.getWidth();
        int height = this.getHeight();
        RectF rect;
        int rotation = getScreenRotation();
        // 边距按dp换算为像素
        int insetTopPx = SmartMultWindowUtils.dpToPx(context, insetTop);
        int insetBottomPx = SmartMultWindowUtils.dpToPx(context, insetBottom);
        int insetLeftPx = SmartMultWindowUtils.dpToPx(context, insetLeft);
        int insetRightPx = SmartMultWindowUtils.dpToPx(context, insetRight);
        // Rotation 0 or 180 targets the top-right cell of a 4-column by 3-row grid: the right
        // quarter of the width and the top third of the height.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
            int w1 = width / 4;
            int h1 = height / 3;
            // Example: location (100, 200), size 400×300, insets of 4 left, 8 top, 6 right and 8
            // bottom px. This gives w1 = 100 and h1 = 100, and the rect (396, 192, 506, 308).
            rect = new RectF(point[0] + 3 * w1 - insetLeftPx, point[1] - insetTopPx,
                    point[0] + width + insetRightPx, point[1] + h1 + insetBottomPx);
        }else{
            // Rotation 90 or 270 targets the bottom-left cell of a 3-column by 4-row grid: the
            // left third of the width and the bottom quarter of the height. Integer division
            // truncates both cell sizes.
            int w1 = width / 3;
            int h1 = height / 4;
            rect = new RectF(point[0] - insetLeftPx, point[1] + 3 * h1 - insetTopPx,
                    point[0] + w1 + insetRightPx, point[1] + height + insetBottomPx);
        }
        analogRect = rect;
        LogUtils.logDebug("GuideGroupAnalogView", "getAnalogAppGroupRect is " + analogRect + ",width is " + width + ",height is " + height + ",location[0] is " + point[0] + ",location[1] is " + point[1]);
    }

    /**
     * Returns false until the first draw has computed the rect.
     */
    public boolean containsPoint(float x, float y){
        if (analogRect == null){
            return false;
        }
        boolean taped = analogRect.contains(x, y);
        return taped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on every draw so the target follows layout changes and rotation.
        updateAnalogRect();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()){
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(this, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Raw screen coordinates, the same space as the getLocationOnScreen values used to build
        // analogRect.
        float x = event.getRawX();
        float y = event.getRawY();

        switch(event.getAction()){
            case MotionEvent.ACTION_UP:{
                LogUtils.logDebug("GuideGroupAnalogView", "GuideGroupAnalogView-onTouchEvent-ACTION_UP. x is " + x + ",y is " + y + ",rect is " + analogRect);
                boolean taped = containsPoint(x,y);
                if (taped){
                    if (callback != null){
                        callback.onAnalogTouch(x, y);
                    }
                }
                break;
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the gesture routed to this
        // view so ACTION_UP arrives.
        return true;
    }

    public void setAnalogCallback(AnalogCallback callback) {
        this.callback = callback;
    }

}
