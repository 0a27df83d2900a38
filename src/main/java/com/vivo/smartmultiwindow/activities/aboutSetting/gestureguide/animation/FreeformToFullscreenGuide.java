/*
 * Drives an interactive gesture guide in which the user drags a small freeform window image down
 * or sideways until it is promoted to fullscreen. Touch callbacks only record deltas and post
 * moveTask or releaseTask to the main handler, so all view changes happen there. moveTask scales
 * the window image and toggles a guide frame between expand() and collapse(), based on whether the
 * drag has crossed the size limits. On release, the reachedEdge state from the last move chooses
 * between a fullscreen animation and a reset that reports failure to the GuideView. The blurred
 * background bitmap is built off the main thread in onHide and recycled in onShow.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GuideView;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.MathUtils2;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class FreeformToFullscreenGuide extends BaseGestureAnimator {
    private int maxWidth;
    private int maxHeight;
    private int cornerRadius;
    private int lineWidth;

    private RelativeLayout guideLayout;
    private ImageView guideLine;
    private ImageView guideBackground;
    private ImageView appIcon;
    private ImageView freeformWindow;

    /**
     * Fraction of the full guide frame that matches the default freeform width, set in
     * createViews; the frame collapses to this size and expands from it.
     */
    private float scaleRatio;
    /**
     * True once the drag has passed the maximum width or height; releaseTask reads it to choose
     * fullscreen or reset.
     */
    private boolean reachedEdge;
    /**
     * Rectangle where a drag may begin: the controller's rectangle grown on every side by the
     * touch-area margin.
     */
    private final RectF touchBounds = new RectF();
    /**
     * Set on touch down and checked by move and up, so a gesture that starts outside touchBounds
     * is ignored until the next down.
     */
    private boolean touching;
    /**
     * Keeps expand() and collapse() from restarting their animations, because moveTask calls one
     * of them on every run.
     */
    private boolean expanded;

    /**
     * Full-size frame rectangle, which is the screen inset by the line padding; the line view is
     * sized as a fraction of it.
     */
    private final RectF lineBounds = new RectF();
    private Bitmap backgroundBitmap;
    private Vibrator vibrator;

    public FreeformToFullscreenGuide(GuideView controller) {
        super(controller);
        // getView() returns this container, which holds both the guide layout and the freeform
        // window image.
        container = new RelativeLayout(context);
        maxWidth = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_fullscreen_max_width);
        maxHeight = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_fullscreen_max_height);
        cornerRadius = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_enter_freeform_default_radius);
        lineWidth = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_fullscreen_line_width);

        // The controller fills touchBounds, and a negative inset then enlarges it; for example, a
        // margin of 20 px makes it 40 px wider and 40 px taller.
        controller.updateRect(touchBounds);
        int touchAreaMargin = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_fullscreen_touch_area);
        touchBounds.inset(-touchAreaMargin, -touchAreaMargin);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Grows the guide line from scaleRatio to full lineBounds size and fades the line and the
     * blurred background in, while dimming the window image to 0.7 alpha.
     */
    private void expand() {
        if (expanded) {
            return;
        }

        expanded = true;
        ValueAnimator expandAnimator = ValueAnimator.ofFloat(scaleRatio, 1);
        expandAnimator.setInterpolator(new PathInterpolator(0.28f, 0f, 0.2f, 1f));
        expandAnimator.setDuration(350);
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The ratio runs from scaleRatio to 1; with lineBounds 1040 wide and scaleRatio
                // 0.5, the line width goes from 520 to 1040.
                float ratio = (float) animation.getAnimatedValue();

                float width = lineBounds.width() * ratio;
                float height = lineBounds.height() * ratio;
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) guideLine.getLayoutParams();
                lp.width = (int) width;
                lp.height = (int) height;

                // Changed layout params take effect only after a new layout pass, so one is
                // requested on every frame.
                guideLayout.requestLayout();
            }
        });

        ObjectAnimator lineAlphaAnimator =
                ObjectAnimator.ofFloat(guideLine, "alpha", 0, 1);

        ObjectAnimator bgAlphaAnimator =
                ObjectAnimator.ofFloat(guideBackground, "alpha", 0, 1);
        bgAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        bgAlphaAnimator.setDuration(250);

        ObjectAnimator freeformWindowAlphaAnimator =
                ObjectAnimator.ofFloat(freeformWindow, "alpha", 1, 0.7f);
        freeformWindowAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        freeformWindowAlphaAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(expandAnimator, bgAlphaAnimator, freeformWindowAlphaAnimator,
                lineAlphaAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The bitmap is set when the animation starts, so it is whatever loadBackground
                // last produced.
                guideBackground.setImageBitmap(backgroundBitmap);
                guideLayout.setVisibility(View.VISIBLE);
                guideLine.setVisibility(View.VISIBLE);
                SmartMultWindowUtils.performHapticVibrate(context, vibrator);
            }
        });
        animatorSet.start();
    }

    /**
     * Reverses expand(): it shrinks the line back to scaleRatio and fades the background out and
     * the window image back to full alpha, starting from their current alphas so an interrupted
     * expand does not jump.
     */
    private void collapse() {
        if (!expanded) {
            return;
        }

        expanded = false;
        ObjectAnimator backgroundAlphaAnimator = ObjectAnimator.ofFloat(guideBackground, "alpha",
                guideBackground.getAlpha(), 0);
        backgroundAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        backgroundAlphaAnimator.setDuration(200);

        ObjectAnimator freeformWindowAlphaAnimator = ObjectAnimator.ofFloat(freeformWindow, "alpha",
                freeformWindow.getAlpha(), 1);
        freeformWindowAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        freeformWindowAlphaAnimator.setDuration(250);

        ValueAnimator collapseAnimator = ValueAnimator.ofFloat(1, scaleRatio);
        collapseAnimator.setInterpolator(new PathInterpolator(0.28f, 0f, 0.2f, 1f));
        collapseAnimator.setDuration(350);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();

                float width = lineBounds.width() * ratio;
                float height = lineBounds.height() * ratio;

                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) guideLine.getLayoutParams();
                lp.width = (int) width;
                lp.height = (int) height;

                guideLayout.requestLayout();
            }
        });
        // Hides the line only after the shrink has finished, so it stays visible while it
        // animates.
        collapseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                guideLine.setVisibility(View.INVISIBLE);
            }
        });

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(guideLine, "alpha", 1, 0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(collapseAnimator, backgroundAlphaAnimator, freeformWindowAlphaAnimator,
                alphaAnimator);
        set.start();
    }

    /**
     * Runs on the main handler with the latest deltaX and deltaY. At most one is queued at a time,
     * so several move events fold into one update.
     */
    private final Runnable moveTask = new Runnable() {
        @Override
        public void run() {
            // when the drag sits exactly on the edge the previous state is kept
            if (deltaX > maxWidth - freeformWindow.getWidth()
                    || deltaY > maxHeight - freeformWindow.getHeight()) {
                reachedEdge = true;
            } else if (deltaX < maxWidth - freeformWindow.getWidth()
                    || deltaY < maxHeight - freeformWindow.getHeight()) {
                reachedEdge = false;
            }

            // update freeform window
            float scaleRatio = (freeformWindow.getHeight() + deltaY) / freeformWindow.getHeight();
            // Scaling applies only between 1 and the width limit, so an upward drag or an
            // overshoot leaves the last applied scale.
            if (scaleRatio >= 1
                    && scaleRatio <= (float) maxWidth / freeformWindow.getWidth()) {
                freeformWindow.setPivotX(freeformWindow.getWidth() / 2f);
                // The pivot sits at the top centre, so the image grows downward and outward from
                // its top edge.
                freeformWindow.setPivotY(0);
                freeformWindow.setScaleX(scaleRatio);
                freeformWindow.setScaleY(scaleRatio);
            }

            if (reachedEdge) {
                expand();
            } else {
                collapse();
            }
        }
    };

    /**
     * Chooses the release animation from the reachedEdge value that moveTask last computed.
     */
    private final Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            Animator animator;
            if (reachedEdge) {
                animator = createFullscreenAnimator();
            } else {
                animator = createResetAnimator();
            }
            animator.start();
        }
    };

    /**
     * Fades the window image out while an app image grows from the frame size to the screen plus
     * one line width on each side. The line therefore ends just outside the screen edges, and the
     * app image ends at exactly screen size.
     */
    private Animator createFullscreenAnimator() {
        ObjectAnimator freeformWindowAlphaAnimator =
                ObjectAnimator.ofFloat(freeformWindow, "alpha", 0.7f, 0);

        ValueAnimator appIconAnimator = ValueAnimator.ofFloat(0, 1);
        appIconAnimator.setInterpolator(new PathInterpolator(0.28f, 0.13f, 0.2f, 1f));
        appIconAnimator.setDuration(250);
        appIconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                float width = MathUtils2.lerp(
                        lineBounds.width(),
                        screenSize.x + 2 * lineWidth, progress);
                float height = MathUtils2.lerp(
                        lineBounds.height(),
                        screenSize.y + 2 * lineWidth, progress);
                float alpha = MathUtils2.lerp(0.7f, 1f, progress);

                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) guideLine.getLayoutParams();
                lp.width = (int) width;
                lp.height = (int) height;

                RelativeLayout.LayoutParams iconLp =
                        (RelativeLayout.LayoutParams) appIcon.getLayoutParams();
                iconLp.width = (int) (width - 2 * lineWidth);
                iconLp.height = (int) (height - 2 * lineWidth);
                appIcon.setAlpha(alpha);

                guideLayout.requestLayout();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(freeformWindowAlphaAnimator, appIconAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clipping to the rounded outline is turned off at the end so the fullscreen app
                // image has square corners.
                appIcon.setClipToOutline(false);
                controller.onAnimationEnded();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                appIcon.setAlpha(0.7f);
                appIcon.setVisibility(View.VISIBLE);
            }
        });
        return animatorSet;
    }

    /**
     * Returns the window image to scale 1 over 300 ms, then reports the attempt to the controller
     * as failed.
     */
    private Animator createResetAnimator() {
        PropertyValuesHolder scaleXHolder =
                PropertyValuesHolder.ofFloat("scaleX", 1);
        PropertyValuesHolder scaleYHolder =
                PropertyValuesHolder.ofFloat("scaleY", 1);
        ObjectAnimator scaleAnimator =
                ObjectAnimator.ofPropertyValuesHolder(freeformWindow, scaleXHolder, scaleYHolder);
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                LogUtils.logDebug(TAG, "onAnimationStart is called.");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtils.logDebug(TAG, "onAnimationEnd is called.");
                controller.onFailed(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });
        scaleAnimator.setDuration(300);
        return scaleAnimator;
    }

    /**
     * Decodes the launcher background and stores a blurred, scaled copy made by the base helper
     * with the arguments 0.1f and 25. This runs on the TaskLoader thread via onHide.
     */
    private void loadBackground() {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.gesture_guide_launcher_bg);

        backgroundBitmap = createScaledBlurredBitmap(context, source,
                0.1f, 25);
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        touching = isInStartRegion(event.getX(), event.getY());
        if (!touching) {
            return;
        }

        // The base class's finishRunnable is posted before the start point is recorded, and only
        // for touches that begin inside touchBounds.
        mainHandler.post(finishRunnable);

        downX = event.getX();
        downY = event.getY();
        lastX = downX;
        lastY = downY;
    }

    @Override
    protected boolean isInStartRegion(float x, float y) {
        return touchBounds.contains(x, y);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (!touching) {
            return;
        }

        // The sign is reversed on X, so a drag to the left gives a positive deltaX, which moveTask
        // compares with the width limit.
        this.deltaX = downX - event.getX();
        this.deltaY = event.getY() - downY;

        if (!mainHandler.hasCallbacks(moveTask)) {
            mainHandler.post(moveTask);
        }
    }

    /**
     * Builds the views and sets lineBounds and scaleRatio. Both must exist before moveTask, expand
     * or collapse run, because those read them.
     */
    @Override
    public void createViews() {
        int linePadding = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_fullscreen_line_padding);
        lineBounds.set(linePadding, linePadding,
                screenSize.x - linePadding, screenSize.y - linePadding);
        int freeformWidth = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_width);
        // Example: with a default width of 540 and lineBounds 1080 wide, scaleRatio is 0.5, and
        // both axes of the line start at half of full size.
        scaleRatio = freeformWidth / lineBounds.width();

        guideLayout = (RelativeLayout) inflateLayout(
                R.layout.multiwindow_gesture_guide_freeform_to_fullscreen_indicate);
        guideLine =
                guideLayout.findViewById(R.id.freeform_to_fullscreen_guide_line);
        guideBackground = guideLayout.findViewById(R.id.freeform_to_fullscreen_guide_bg);
        appIcon = guideLayout.findViewById(R.id.freeform_to_fullscreen_app);

        // The outline reads the icon's current size on each query, so the rounded clip follows the
        // size changes made by the fullscreen animation.
        appIcon.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, appIcon.getWidth(), appIcon.getHeight(), cornerRadius);
            }
        });
        appIcon.setClipToOutline(true);

        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) guideLine.getLayoutParams();
        lp.width = (int) (lineBounds.width() * scaleRatio);
        lp.height = (int) (lineBounds.height() * scaleRatio);
        // The guide layout stays invisible until expand() starts and shows it.
        guideLayout.setVisibility(View.INVISIBLE);
        addViewToContainer(guideLayout);

        // create freeform window
        freeformWindow = new ImageView(context);
        freeformWindow.setImageResource(R.drawable.ic_gesture_guide_freeform_window);
        freeformWindow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        l.addRule(RelativeLayout.CENTER_IN_PARENT);
        freeformWindow.setLayoutParams(l);
        addViewToContainer(freeformWindow);
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        if (!touching) {
            return;
        }

        // trigger release action
        if (!mainHandler.hasCallbacks(releaseTask)) {
            mainHandler.post(releaseTask);
        }
    }

    @Override
    public void onShow() {
        // Recycles the bitmap built by the last loadBackground unless it was already recycled;
        // expand() sets backgroundBitmap on the background view when it starts.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
    }

    @Override
    public void onHide() {
        // The decode and blur run on the TaskLoader thread, and the bitmap is assigned there when
        // they finish.
        TaskLoader.getInstance().post(() -> loadBackground());
    }
}
