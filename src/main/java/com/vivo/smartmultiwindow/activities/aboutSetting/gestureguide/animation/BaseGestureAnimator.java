/*
 * Provides the shared base for gesture-guide animators. It holds the guide controller with its
 * context, screen size and system touch slop, and a detached FrameLayout container that subclasses
 * inflate their views into and return as their view. Subclasses record touch coordinates in the
 * protected down, last and delta fields. They post work to a main-looper handler or to a handler
 * on TaskLoader's looper. The base also offers a downscale, blur and upscale bitmap helper built
 * on RenderScript, and a finish runnable that cancels any running animator set and reports a drag
 * start to the controller.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GestureGuideContract;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GuideView;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;

public abstract class BaseGestureAnimator implements GestureGuide {

    protected static final String TAG = "a";
    protected Context context;
    protected GuideView controller;
    protected float downX;
    protected float downY;
    protected float lastX;
    protected float lastY;
    protected float deltaX;
    protected float deltaY;

    /**
     * Runnables posted here run on the UI thread, so they may touch views directly.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Handler workHandler =
            new Handler(TaskLoader.getInstance().getLooper());
    protected ViewGroup container;
    protected Point screenSize;


    protected AnimatorSet animatorSet;

    protected float touchSlop;

    /**
     * The controller must already give a context and screen size. The container is created empty
     * and is not attached to any parent here.
     */
    public BaseGestureAnimator(GuideView controller) {
        this.controller = controller;
        context = controller.getContext();
        container = new FrameLayout(context);
        screenSize = this.controller.getScreenSize();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Returns null for null input, or if any RenderScript step throws. A radius outside the range
     * ScriptIntrinsicBlur accepts throws inside the try, so it also yields null. Both allocations
     * are destroyed in the finally block on every path.
     */
    private Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap);
        Allocation tmpIn = null;
        Allocation tmpOut = null;
        try {
            RenderScript rs = RenderScript.create(context);
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            tmpIn = Allocation.createFromBitmap(rs, output);
            tmpOut = Allocation.createTyped(rs, tmpIn.getType());
            blurScript.setRadius(radius);
            blurScript.setInput(tmpIn);
            blurScript.forEach(tmpOut);
            // Writes the blurred pixels back into output, so the returned bitmap holds the result
            // rather than the input.
            tmpOut.copyTo(output);
        } catch (Exception e) {
            return null;
        } finally {
            if (tmpIn != null) {
                tmpIn.destroy();
            }
            if (tmpOut != null) {
                tmpOut.destroy();
            }
        }
        return output;
    }

    // Downscales, blurs and scales the bitmap back up to its original size.
    protected Bitmap createScaledBlurredBitmap(Context context, Bitmap inputBitmap, float scaleFactor, float blurRadius) {
        // Returns null for null input or when the blur fails. The caller owns the returned bitmap,
        // and every intermediate is recycled here.
        if (inputBitmap == null) {
            return null;
        }
        // The blur runs on a U8_4 element, four bytes per pixel, which matches ARGB_8888 whatever
        // config the input had.
        Bitmap copy = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Example: a 1080x2340 input with scaleFactor 0.25 is blurred at 270x585, which makes the
        // blur cheaper and its effective radius larger.
        Bitmap scaled = Bitmap.createScaledBitmap(copy, (int) (copy.getWidth() * scaleFactor), (int) (copy.getHeight() * scaleFactor), true);
        copy.recycle();

        Bitmap blurred = blurBitmap(context, scaled, blurRadius);
        if (blurred == null) {
            return null;
        }

        // With scaleFactor 0.25 the inverse is 4, so 270x585 goes back up to 1080x2340. Truncation
        // to int can make the result a pixel smaller than the input.
        float inverseScale = 1.0f / scaleFactor;
        Bitmap upscaled = Bitmap.createScaledBitmap(blurred, (int) (blurred.getWidth() * inverseScale), (int) (blurred.getHeight() * inverseScale), true);
        blurred.recycle();

        return upscaled;
    }

    /**
     * Passing the container as root gives the view layout params that fit that parent, but
     * attachToRoot false leaves it unattached until addViewToContainer.
     */
    public View inflateLayout(int layoutRes) {
        return LayoutInflater.from(context).inflate(layoutRes, container, false);
    }

    public RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Keeps any params the view already carries. It falls back to match-parent only when the view
     * has none.
     */
    protected void addViewToContainer(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (null == params) {
            params = createLayoutParams();
        }

        container.addView(view, params);
    }

    /**
     * Subclasses define where a touch must begin for the gesture to be tracked.
     */
    protected abstract boolean isInStartRegion(float x, float y);

    /**
     * Posted when a tracked touch goes down. It stops any animation still running so the guide can
     * restart. It then tells the controller a drag began, and for the freeform-to-split gesture it
     * disables the guide.
     */
    protected final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.cancel();
            }

            controller.onDragStart();
            if (controller.getCurrentGesture() == GestureGuideContract.GestureType.FREEFORM_TO_SPLIT) {
                controller.setGuideEnabled(false);
            }
        }
    };
}
