/*
 * Drives the guide for a diagonal swipe from the bottom-left corner that shrinks a fullscreen app
 * picture into a small window. A touch is tracked only if it lands in a square start region in
 * that corner. Moves at a diagonal slope post a runnable that resizes the window from the vertical
 * drag. On release, a second runnable either animates to the freeform bounds and fades in a window
 * icon, or springs back to fullscreen and reports failure. createViews must run first, then
 * onHide, because it loads workArea, the corner radius and splitRect that both runnables read.
 * currentRect is the state shared between the move and release paths.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GuideView;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.Interpolators;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.MathUtils2;

public class FreeformSwipeAnimator extends BaseGestureAnimator {
    private final String TAG2 = FreeformSwipeAnimator.class.getSimpleName();
    private final RectF currentRect = new RectF();
    private FrameLayout freeformLayout;
    private ImageView fullscreenAppView;
    private ImageView freeformIconView;
    /**
     * Tangents of the slope limits: tan 20° is about 0.364 and tan 70° is about 2.747. A move
     * counts only when |dy|/|dx| lies strictly between them.
     */
    float maxSlopeTan;
    float minSlopeTan;
    private int radius;
    private final Rect fullRect = new Rect();
    private final Rect splitRect = new Rect();
    protected View containerView;
    private RectF startRegion;
    private Rect workArea;
    private boolean touchStarted;
    private final int minHeight;

    public FreeformSwipeAnimator(GuideView controller) {
        super(controller);
        maxSlopeTan = (float) Math.tan(Math.toRadians(20));
        minSlopeTan = (float) Math.tan(Math.toRadians(70));
        int startRegionHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_start_region_width);
        // A square of side startRegionHeight at the bottom-left. For example, 200 px on a
        // 1080x2340 screen gives (0, 2140)–(200, 2340).
        startRegion = new RectF(0, screenSize.y - startRegionHeight, startRegionHeight, screenSize.y);
        fullRect.set(0, 0, screenSize.x, screenSize.y);
        currentRect.set(fullRect);
        // The distance the window's bottom must rise above the screen bottom by release for the
        // gesture to succeed.
        minHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_swipe_min_height);
    }

    // Shrinks the window rect towards splitRect as the finger moves up; past it, the rect collapses towards its center.
    private void applyDragOffset(float deltaY) {
        // Example with fullRect 1080x2340 and splitRect (240, 770, 840, 1570): totalDragDistance
        // is 770. For deltaY -385, progress is 0.5 and bottom is 1955, giving (120, 385, 960,
        // 1955). Progress uses |deltaY|, so a downward drag also narrows the sides.
        float currentHeight = fullRect.height();
        float dragOffset = Math.min(Math.abs(deltaY), currentHeight);
        float totalDragDistance = fullRect.bottom - splitRect.bottom;
        float progress = Math.min(dragOffset / totalDragDistance, 1.0f);
        float bottom = fullRect.bottom + deltaY;
        float left, top, right;
        if (bottom >= splitRect.bottom) {
            left = fullRect.left + (splitRect.left - fullRect.left) * progress;
            top = fullRect.top + (splitRect.top - fullRect.top) * progress;
            right = fullRect.right - progress * (fullRect.right - splitRect.right);
        } else {
            // Once bottom passes splitRect.bottom, each extra pixel of drag shrinks the rect
            // toward splitRect's center. excessProgress reaches 1 after half of splitRect's
            // height.
            float excessOffset = splitRect.bottom - (fullRect.bottom - dragOffset);
            float excessProgress = excessOffset * 2 / splitRect.height();
            excessProgress = Math.min(excessProgress, 1.0f);
            left = splitRect.left + excessProgress * splitRect.width() / 2;
            top = splitRect.top + excessProgress * splitRect.height() / 2;
            right = splitRect.right - excessProgress * splitRect.width() / 2;
        }

        // A rect narrower or shorter than workArea is not applied. currentRect keeps its last
        // accepted value, which the release decision then reads.
        if (right - left < workArea.width() || bottom - top < workArea.height()) {
            return;
        }
        currentRect.set(left, top, right, bottom);
        applyRect(currentRect);
    }

    /**
     * Only the rect's width and height are used: the layout scales around its pivot. The image
     * matrix then counter-scales so the picture keeps its aspect ratio. Example: layout 1080x2340
     * and rect 840x1955 give scaleX 0.778, scaleY 0.835 and scale 0.835. The matrix x factor is
     * about 1.074, so the picture shows uniformly at 0.835 and is cropped at the sides.
     */
    private void applyRect(RectF rect) {
        freeformLayout.setScaleX(rect.width() / freeformLayout.getWidth());
        freeformLayout.setScaleY(rect.height() / freeformLayout.getHeight());
        float scale = Math.max(rect.width() / freeformLayout.getWidth(), rect.height() / freeformLayout.getHeight());
        fullscreenAppView.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        matrix.preScale(freeformLayout.getWidth() / rect.width() * scale, freeformLayout.getHeight() / rect.height() * scale, freeformLayout.getWidth() / 2.0f, freeformLayout.getHeight() / 2.0f);
        fullscreenAppView.setImageMatrix(matrix);
        fullscreenAppView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is divided by the vertical scale so the rounded corner keeps `radius`
                // pixels on screen after the layout shrinks.
                float appCornerRadius = radius / (rect.height() / freeformLayout.getHeight());
                outline.setRoundRect(0, 0, fullscreenAppView.getWidth(), fullscreenAppView.getHeight(), appCornerRadius);
            }
        });
        fullscreenAppView.setClipToOutline(true);
    }

    /**
     * Interpolates from the rect at release to fullRect over 300 ms. Each frame sets the scale
     * type back to FIT_XY, so the picture stretches to the view instead of using applyRect's
     * matrix. At the end the controller is told the gesture failed.
     */
    private void animateToFullscreen() {
        RectF initialRect = new RectF(currentRect);
        RectF targetRect = new RectF(fullRect);
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        PathInterpolator interpolator1 = new PathInterpolator(0.25f, 0.07f, 0.25f, 1);
        anim.setInterpolator(interpolator1);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float left = MathUtils2.lerp(initialRect.left, targetRect.left, fraction);
                float top = MathUtils2.lerp(initialRect.top, targetRect.top, fraction);
                float right = MathUtils2.lerp(initialRect.right, targetRect.right, fraction);
                float bottom = MathUtils2.lerp(initialRect.bottom, targetRect.bottom, fraction);

                RectF currentRect = new RectF(left, top, right, bottom);
                applyRect(currentRect);
                fullscreenAppView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                controller.onFailed((PointF) null);
            }
        });
        anim.start();
    }

    /**
     * Animates the layout's scale from its value at release to workArea's size relative to
     * fullRect over 300 ms. matrixScale is fixed at release, so the picture keeps the on-screen
     * size it had when the finger lifted while the window frame shrinks around it. On completion
     * the icon fade starts.
     */
    private void animateToSplit() {
        RectF initialRect = new RectF(fullRect);
        RectF targetRect = new RectF(workArea);
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        PathInterpolator interpolator1 = new PathInterpolator(0.17f, 0.35f, 0.32f, 1f);
        anim.setInterpolator(interpolator1);
        anim.setDuration(300);
        float startScaleX = freeformLayout.getScaleX();
        float startScaleY = freeformLayout.getScaleY();
        float matrixScale = Math.max(currentRect.width() / fullRect.width(), currentRect.height() / fullRect.height());
        Matrix matrix = new Matrix();
        // One matrix is reused across frames and reset each time so the scales don't accumulate.
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float scaleX = MathUtils2.lerp(startScaleX, targetRect.width() / fullRect.width(), fraction);
                float scaleY = MathUtils2.lerp(startScaleY, targetRect.height() / fullRect.height(), fraction);
                freeformLayout.setScaleX(scaleX);
                freeformLayout.setScaleY(scaleY);
                matrix.reset();
                matrix.preScale(1.0f / scaleX * matrixScale, 1.0f / scaleY * matrixScale, fullRect.width() / 2.0f, fullRect.height() / 2.0f);
                fullscreenAppView.setImageMatrix(matrix);
                fullscreenAppView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // Dividing by the current scaleY keeps the on-screen corner radius at
                        // `radius` throughout the shrink.
                        outline.setRoundRect(0, 0, fullscreenAppView.getWidth(), fullscreenAppView.getHeight(), radius / scaleY);
                    }
                });
                fullscreenAppView.setClipToOutline(true);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fadeInFreeformIcon();
            }
        });
        anim.start();
    }

    /**
     * Fades the window icon from 0 to 1 over 250 ms after a 50 ms delay. The icon is made visible
     * only when the fade starts, because createViews left it invisible. When the fade ends the app
     * picture is removed and the controller is told the guide animation finished.
     */
    private void fadeInFreeformIcon() {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setInterpolator(Interpolators.LINEAR);
        anim.setStartDelay(50);
        anim.setDuration(250);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                freeformIconView.setAlpha(fraction);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                freeformIconView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fullscreenAppView.setVisibility(View.GONE);
                controller.onAnimationEnded();
            }
        });
        anim.start();
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        // This flag gates onTouchMove and onTouchUp, so a touch that starts outside the region is
        // ignored until the next down.
        touchStarted = isInStartRegion(event.getX(), event.getY());
        if (!touchStarted) return;

        // Each accepted down cancels any running animator set and reports a drag start through
        // finishRunnable.
        mainHandler.post(finishRunnable);
        downX = event.getX();
        lastX = downX;
        downY = event.getY();
        lastY = downY;
    }

    @Override
    public boolean isInStartRegion(float x, float y) {
        return startRegion.contains(x, y);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onShow() {

    }

    /**
     * Deltas are measured from the down point. The move runnable is posted only when none is
     * pending, so quick moves collapse into one update that reads the newest deltaY when it runs.
     */
    @Override
    public void onTouchMove(MotionEvent event) {
        if (!touchStarted) return;
        deltaX = event.getRawX() - downX;
        deltaY = event.getRawY() - downY;
        if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop) {
        }
        if (deltaX < 0) {
        }
        if (deltaY < 0) {
        }
        // Only diagonal swipes between 20 and 70 degrees move the window.
        float currentTan = Math.abs(deltaY) / Math.abs(deltaX);
        // Example: dx 100, dy -150 gives tan 1.5, which moves the window. A purely vertical move
        // gives Infinity in float division, and no movement at all gives NaN. Both fail this test.
        if (currentTan < minSlopeTan && currentTan > maxSlopeTan) {
            if (!mainHandler.hasCallbacks(moveRunnable)) {
                mainHandler.post(moveRunnable);
            }
        }
        // The last positions update on every tracked move, whether or not the window moved.
        lastX = event.getX();
        lastY = event.getY();
    }

    /**
     * Builds the views once. The window icon starts invisible and only appears through
     * fadeInFreeformIcon. It must run before onHide, which sets an outline on the app picture.
     */
    @Override
    public void createViews() {
        containerView = inflateLayout(R.layout.multiwindow_gesture_guide_container_enter_freeform);
        freeformLayout = containerView.findViewById(R.id.gesture_guide_freeform_layout);
        fullscreenAppView = containerView.findViewById(R.id.gesture_guide_fullscreen_app);
        fullscreenAppView.setImageResource(R.drawable.gesture_guide_fullscreen_app);
        fullscreenAppView.setScaleType(ImageView.ScaleType.FIT_XY);

        freeformIconView = containerView.findViewById(R.id.gesture_guide_freeform);
        freeformIconView.setImageResource(R.drawable.ic_gesture_guide_freeform_window);
        freeformIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        freeformIconView.setVisibility(View.INVISIBLE);
        addViewToContainer(containerView);
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        // Releases of touches that began outside the start region are ignored.
        if (!touchStarted) return;

        LogUtils.logDebug(TAG2, "handleInputEventUp is called.");
        // Guarded like the move runnable, so a repeated up event while one is pending is dropped.
        if (!mainHandler.hasCallbacks(upRunnable)) {
            mainHandler.post(upRunnable);
        }
    }

    /**
     * Loads the default freeform bounds as workArea and centers splitRect on it using the minimum
     * width and height. Example: a center of (540, 1170) with 600x800 gives (240, 770, 840, 1570).
     */
    @Override
    public void onHide() {
        workArea = FreeFormController.getInstance(context).getFreeFormDefaultBounds();
        radius = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_enter_freeform_default_radius);
        int splitWidth = FreeformUtils.getInstance(context).getMinWidth(0);
        int splitHeight = FreeformUtils.getInstance(context).getMinHeight(0);
        splitRect.set(workArea.centerX() - splitWidth / 2, workArea.centerY() - splitHeight / 2, workArea.centerX() + splitWidth / 2, workArea.centerY() + splitHeight / 2);
        fullscreenAppView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float appCornerRadius = radius;
                outline.setRoundRect(0, 0, fullscreenAppView.getWidth(), fullscreenAppView.getHeight(), appCornerRadius);
            }
        });
        fullscreenAppView.setClipToOutline(true);
    }

    private final Runnable moveRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the deltaY field at run time, not at post time, so it uses the latest move.
            applyDragOffset(deltaY);
        }
    };

    private final Runnable upRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: with minHeight 300, a released rect whose bottom is 1955 on a 2340 screen
            // has risen 385, so it animates into the work area. A rise of 300 or less springs
            // back.
            if (fullRect.bottom - currentRect.bottom > minHeight) {
                // 工作区
                animateToSplit();
            } else {
                // 全屏
                animateToFullscreen();
            }
        }
    };


}
