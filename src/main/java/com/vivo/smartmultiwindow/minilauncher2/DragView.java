/*
 * Floating copy of a dragged view: animateInto moves the real view out of its parent into this
 * frame, adds the frame to the drag layer and plays a short scale-and-shift animation.
 * updatePosition then positions it by translation, so the finger keeps its grab point, plus the
 * offset that the animation built up. On release, crossFadeToBitmap swaps the live view for a
 * snapshot image, and release detaches everything and drops the references.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.smartmultiwindow.R;

public class DragView extends FrameLayout {
    // 当前被拖动的view
    private View mRealDragView;

    // 拖动块的宽高
    int mDragWidth;
    int mDragHeight;

    // 动画
    ValueAnimator mAnimator;

    /**
     * Finger position inside the view at grab time; translation = finger - registration keeps that
     * point under the finger.
     */
    private int mRegistrationX;
    private int mRegistrationY;

    private Bitmap mCrossFadeBitmap;

    private Point mDragVisualizeOffset = null;
    private Rect mDragRegion = null;
    private MainLayout mWorkspace;

    /**
     * Applied during the pickup animation, and only when the real view is enabled.
     */
    public static float DRAG_ALPHA = 0.8f;
    public static int DRAG_BACKGROUND_COLOR = 0x6f000000;

    // 拖动块所在的图层
    private DragLayer mDragLayer = null;

    private boolean mHasDrawn = false;

    private Launcher mLauncher;

    private float mPendingOffsetX = 0;

    /**
     * Shift built up by the pickup animation and added in every updatePosition; resetOffsets sets
     * it back to zero.
     */
    private float mOffsetX = 0.0f;
    private float mOffsetY = 0.0f;
    private float mInitialScale = 1f;

    // 拖动结束时显示快照的ImageView
    private ImageView mCrossFadeImageView;

    // 拖动落下的渐隐动画，所以需要记录原来的parent
    ViewGroup mOriginalParent;

    private final int mAnimationDuration = 300;

    public DragView(Launcher launcher, View view, int touchX, int touchY, int originX, int originY,
            int measureWidth, int measureHeight, float initialScale, float scale) {
        super(launcher);
        mLauncher = launcher;
        mDragLayer = launcher.getDragLayer();
        mWorkspace = launcher.getMainLayout();

        mInitialScale = initialScale;

        mRealDragView = view;
        mDragWidth = measureWidth;
        mDragHeight = measureHeight;

        Resources res = getResources();
        // Dimension values are read as whole pixels.
        final float offsetX = res.getDimensionPixelSize(R.dimen.dragViewOffsetX);
        final float offsetY = res.getDimensionPixelSize(R.dimen.dragViewOffsetY);
        final float finalScaleDps = res.getDimensionPixelSize(R.dimen.dragViewScale);
        final float finalScale;
        if (scale > 0.0f) {
            finalScale = scale;
        } else {
            // With no explicit scale, the view grows by a fixed pixel amount: width 200, initial
            // scale 1 and 20 px give (200 + 20) / 200 = 1.1.
            finalScale = (measureWidth * initialScale + finalScaleDps) / measureWidth;
        }

        mAnimator = ValueAnimator.ofFloat(0f, 1f);

        mAnimator.setDuration(220);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取动画移动和缩放
                final float val = (Float) animation.getAnimatedValue();

                // 计算不断缩小时的宽高和位置
                // 加上向右移动一定位置
                int newOffsetX = (int) (offsetX * val - mOffsetX);
                // Only the change since the last frame is applied: with offsetX 10, val 0.5 gives
                // a step of 5 (total 5) and val 1 gives 5 more (total 10), so the translation and
                // mOffsetX grow together.
                int newOffsetY = (int) (offsetY * val - mOffsetY);
                mOffsetX += newOffsetX;
                mOffsetY += newOffsetY;

                // Linear from the initial to the final scale as val runs from 0 to 1.
                final float scale = initialScale + (val * (finalScale - initialScale));
                setScaleX(scale);
                setScaleY(scale);

                // 如果隐藏效果，就算是被拖动的view禁用过也要显示出来
                if (mRealDragView.isEnabled()) {
                    setAlpha(DRAG_ALPHA);
                }
                // Once the view is detached, for example after release, the animation stops rather
                // than moving it.
                if (getParent() == null) {
                    animation.cancel();
                } else {
                    // 方法很关键，因为拖动时图层和原来startDrag的view 的位置不一样，所以要获取到准确位置。
                    setTranslationX(getTranslationX() + newOffsetX);
                    setTranslationY(getTranslationY() + newOffsetY);
                }
            }
        });

        // The default drag region covers the whole view; startDrag may replace it.
        setDragRegion(new Rect(0, 0, measureWidth, measureHeight));

        mCrossFadeImageView = new ImageView(launcher);

        mRegistrationX = touchX;
        mRegistrationY = touchY;

        // Measures once so that the view has a size before it is added to the drag layer.
        final int ms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(ms, ms);
    }

    private Bitmap createViewBitmap(View v) {
        // Sized to the view's current layout, so a view with zero width or height makes
        // Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void cancelAnimation() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    public void animateInto(int touchdownx, int touchdowny) {
        // 因为在拖动时把上层图层的变小了，所以相应的，原来的viewGroup依然没有变化
        // 这里需要先得到当前view的parent
        mOriginalParent = (ViewGroup) mRealDragView.getParent();
        // mOriginalParent is remembered; crossFadeToBitmap uses it to tell whether the live view
        // is still shown.
        if (mOriginalParent != null) {
            final ViewGroup viewGroup = (ViewGroup) mOriginalParent.getParent();
            // 当前的parent即为原来的父容器，删除的方式有点不同
            ViewGroup parent = (ViewGroup) mRealDragView.getParent();
            // 实现拖动的layer层，从原来的起始viewGroup中移动到当前的layer中
            if (parent != null) {
                // removeViewInLayout detaches the view without asking the old parent for a new
                // layout.
                parent.removeViewInLayout(mRealDragView);
            }
        }
        addView(mRealDragView);
        mDragLayer.addView(this);
        // 开启硬件加速
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 创建拖动层的布局参数
        final DragLayer.DragLayerParams lp = new DragLayer.DragLayerParams(0, 0);
        // Fixed size with a custom position, so the drag layer neither stretches the frame nor
        // positions it by layout.
        lp.width = mDragWidth;
        lp.height = mDragHeight;
        //表示根据custom设置的宽高并设置位置，不会全屏
        lp.customPosition = true;
        // 修改值
        setLayoutParams(lp);
        // Translation starts at the item's top-left (touch point minus grab point), from where the
        // animation shifts it.
        setTranslationX(touchdownx - mRegistrationX);
        setTranslationY(touchdowny - mRegistrationY);
        // 开始动画
        mAnimator.start();
    }

    public void resetOffsets() {
        mOffsetY = mOffsetX = 0;
        requestLayout();
    }

    public void updatePosition(int x, int y) {
        // The accumulated offsets are truncated to whole pixels.
        int offsetx = (int) (mOffsetX);
        int offsety = (int) (mOffsetY);
        setTranslationX(x - mRegistrationX + offsetx);
        setTranslationY(y - mRegistrationY + offsety);
    }

    public void crossFadeToBitmap() {
        // Runs only once per drag, because mOriginalParent is cleared at the end.
        if (mOriginalParent != null) {
            mRealDragView.setDrawingCacheEnabled(true);
            Bitmap b = createViewBitmap(mRealDragView);
            if (b != null) {
                mCrossFadeImageView.setImageBitmap(b);
            }
            mRealDragView.setDrawingCacheEnabled(false);
            // The snapshot takes the live view's place, so what is shown no longer changes while
            // the drop settles.
            addView(mCrossFadeImageView);
            removeView(mRealDragView);
            invalidate();
            mOriginalParent = null;
        }
    }

    public void release() {
        // Does nothing once the view is detached, so a second call is harmless.
        if ((getParent() != null)) {
            setLayerType(View.LAYER_TYPE_NONE, null);
            mRealDragView = null;
            mLauncher = null;
            mWorkspace = null;
            removeAllViews();
            mDragLayer.removeView(this);
            mDragLayer = null;
            mOriginalParent = null;
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator.removeAllListeners();
                mAnimator.removeAllUpdateListeners();

                mAnimator = null;
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        mHasDrawn = true;
        return super.drawChild(canvas, child, drawingTime);
    }

    public Rect getDragRegion() {
        return mDragRegion;
    }

    public int getDragRegionHeight() {
        return mDragRegion.height();
    }

    public int getDragRegionLeft() {
        return mDragRegion.left;
    }

    public int getDragRegionTop() {
        return mDragRegion.top;
    }

    public int getDragRegionWidth() {
        return mDragRegion.width();
    }

    public Point getDragVisualizeOffset() {
        return mDragVisualizeOffset;
    }

    public float getInitialScale() {
        return mInitialScale;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    public View getRealDragView() {
        return mRealDragView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mDragWidth, mDragHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setColor(int color) {
        // 这里色彩暂时为透明
        // 方法直接屏蔽，使拖动后面背景透明化
    }

    public void setCrossFadeBitmap(Bitmap crossFadeBitmap) {
        mCrossFadeBitmap = crossFadeBitmap;
    }

    /**
     * Stores the given Rect as it is; startDrag passes in a copy.
     */
    public void setDragRegion(Rect r) {
        mDragRegion = r;
    }

    public void setDragVisualizeOffset(Point p) {
        mDragVisualizeOffset = p;
    }
}
