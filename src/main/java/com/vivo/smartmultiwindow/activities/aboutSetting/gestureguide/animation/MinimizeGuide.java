/*
 * Runs an interactive drag tutorial: dragging a centered hint view shrinks it, and a drag past a
 * threshold fades in its inner images with a vibration. On release it either springs the view back
 * or hands off to a separate background and icon pair that animate into place at the container's
 * end edge. createViews builds the views and asks the controller to fill the hit rectangle.
 * Touch-down inside that rectangle arms the gesture, touch-move records drag deltas and posts
 * moveTask, and touch-up posts releaseTask. The shared atEdge flag set by moveTask picks the
 * release animation, which reports back through controller.onAnimationEnded or
 * controller.onFailed.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.util.MathUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GuideView;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class MinimizeGuide extends BaseGestureAnimator {

    /**
     * Filled by controller.updateRect in createViews; until then it is empty, contains() is false,
     * and every touch is ignored.
     */
    private final RectF hitRect = new RectF();
    protected ImageView hangUpBg;
    protected ImageView hangUpIcon;
    protected View hangUpView;
    private ImageView gestureApp;
    private ImageView gestureBg;
    private int bgRadius;
    private int bgWidth;
    private int bgHeight;
    private Vibrator vibrator;
    private ValueAnimator scaleAnimator;
    /**
     * True from the start of a fade-in until reverseFade runs, so repeated threshold crossings
     * neither restart the fade nor vibrate again.
     */
    private boolean scaling;
    private int minWidth;
    private int minHeight;
    /**
     * Set on each touch-down; move and up events of a gesture that began outside hitRect are
     * dropped.
     */
    private boolean touchActive;
    /**
     * Last threshold decision of moveTask, read by releaseTask to choose the release animation.
     */
    private boolean atEdge;
    /**
     * Posted at most once at a time by onTouchMove, so it reads whatever deltas are current when
     * it runs rather than one per event.
     */
    private final Runnable moveTask = new Runnable() {
        @Override
        public void run() {
            // The threshold is the gap between the view's size and its minimum size. Example:
            // width 400 and minWidth 100 give a threshold of 300 px of deltaX. Exceeding it on
            // either axis counts as reaching the edge.
            if (deltaX > (hangUpView.getWidth() - minWidth)
                    || deltaY > (hangUpView.getHeight() - minHeight)) {
                atEdge = true;
                startFadeIn();
            } else if (deltaX < (hangUpView.getWidth() - minWidth)
                    || deltaY < (hangUpView.getHeight() - minHeight)) {
                atEdge = false;
                reverseFade();
            }
            // Scale shrinks linearly with deltaX. With width 400, a deltaX of 150 gives 250/400 =
            // 0.625.
            float scaleX = (float) (hangUpView.getWidth() - deltaX) / hangUpView.getWidth();
            // Out-of-range scales are skipped, not clamped. With minWidth 100, a deltaX of 320
            // gives 0.2, below the 0.25 floor, so the view keeps its previous scale. A negative
            // deltaX gives a scale above 1, which is also skipped.
            if (scaleX <= 1.0f && scaleX >= ((float) minWidth / hangUpView.getWidth())) {
                // Pivot at the top-right corner keeps that corner fixed while the view shrinks
                // toward it, and both axes use the same factor.
                hangUpView.setPivotX(hangUpView.getWidth());
                hangUpView.setPivotY(0);
                hangUpView.setScaleX(scaleX);
                hangUpView.setScaleY(scaleX);
            }
        }
    };
    /**
     * Posted once per touch-up; the hasCallbacks check in onTouchUp prevents a second queued
     * release.
     */
    private final Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            Animator animator = atEdge ? createMinimizeAnimator() : createRestoreAnimator();
            animator.start();
        }
    };

    public MinimizeGuide(GuideView controller) {
        super(controller);
        // The container must exist before createViews adds children to it and before getView
        // returns it.
        container = new RelativeLayout(context);
        bgRadius = context.getResources()
                .getDimensionPixelSize(R.dimen.freeform_minimized_float_icon_bg_radius);
        bgWidth = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_minimize_freeform_hang_up_bg_width);
        bgHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.freeform_minimized_float_icon_bg_height_right_or_left);
        minWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_minimize_freeform_min_width);
        minHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_minimize_freeform_min_height);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Drives both inner images from the animator's fraction, so reversing the animator fades them
     * back out along the same curve.
     */
    private void updateAlpha(ValueAnimator animation) {
        float progress = animation.getAnimatedFraction();
        gestureBg.setAlpha(progress);
        gestureApp.setAlpha(progress);
    }

    private void startFadeIn() {
        if (scaling) {
            return;
        }
        // A fresh animator is built for each fade-in; reverseFade later reverses this same
        // instance.
        scaleAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        scaleAnimator.setDuration(200L);
        PathInterpolator linOutSlowIn = new PathInterpolator(0.4f, 0.0f, 0.6f, 1.0f);
        scaleAnimator.setInterpolator(linOutSlowIn);
        scaleAnimator.addUpdateListener((value) -> {
            updateAlpha(value);
        });
        scaling = true;
        SmartMultWindowUtils.performHapticVibrate(context, vibrator);
        scaleAnimator.start();
    }

    private void reverseFade() {
        // Skipped when no fade-in is running, so leaving the threshold zone without having entered
        // it does nothing.
        if (!scaling) {
            return;
        }
        scaling = false;
        scaleAnimator.reverse();
    }

    /**
     * Springs the hint view back to full scale over 300 ms and reports the attempt as failed when
     * it ends.
     */
    private Animator createRestoreAnimator() {
        PropertyValuesHolder propertyScaleX = PropertyValuesHolder.ofFloat("scaleX", 1f);
        PropertyValuesHolder propertyScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f);
        ObjectAnimator animator =
                ObjectAnimator.ofPropertyValuesHolder(hangUpView, propertyScaleX, propertyScaleY);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtils.logDebug(TAG, "onAnimationEnd is called.");
                controller.onFailed(null);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                LogUtils.logDebug(TAG, "onAnimationStart is called.");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });
        animator.setDuration(300L);
        return animator;
    }

    /**
     * Places hangUpBg and hangUpIcon exactly over the shrunken hint view, then animates them to
     * their own laid-out positions and full size.
     */
    private Animator createMinimizeAnimator() {
        int[] hangUpLoc = new int[2];
        hangUpView.getLocationOnScreen(hangUpLoc);
        float scale = hangUpView.getScaleX();
        // Visual size of the scaled hint view. Example: width 400 at scale 0.5 gives 200.
        float hangUpScaleWidth = hangUpView.getWidth() * scale;
        float hangUpScaleHeight = hangUpView.getHeight() * scale;
        float iconScaleWidth = gestureApp.getWidth() * scale;
        float iconScaleHeight = gestureApp.getHeight() * scale;
        final int hangUpX = hangUpLoc[0];
        final int hangUpY = hangUpLoc[1];
        // Centers the scaled icon inside the scaled hint box. Example: box 200 and icon 100 × 0.5
        // = 50 give iconX = hangUpX + 75.
        final int iconX = (int) (hangUpX + (hangUpScaleWidth - iconScaleWidth) / 2);
        final int iconY = (int) (hangUpY + (hangUpScaleHeight - iconScaleHeight) / 2);

        // Start scales make the floating views match the scaled hint box's size, whatever their
        // own laid-out size.
        final float startScaleXHangUp = hangUpScaleWidth / hangUpBg.getWidth();
        final float startScaleYHangUp = hangUpScaleHeight / hangUpBg.getHeight();
        final float startScaleXIcon = iconScaleWidth / hangUpIcon.getWidth();
        final float startScaleYIcon = iconScaleHeight / hangUpIcon.getHeight();

        int[] bgLoc = new int[2];
        hangUpBg.getLocationOnScreen(bgLoc);
        final int[] iconLoc = new int[2];
        hangUpIcon.getLocationOnScreen(iconLoc);
        // Both views already carry a translationY from createViews. It is kept as a base offset so
        // they end at that offset, not at the raw layout position.
        final float startTransY = hangUpBg.getTranslationY();
        final float iconStartTransY = hangUpIcon.getTranslationY();

        // The offset is the on-screen gap between the hint view and the floating view, so adding
        // it overlays one on the other.
        hangUpBg.setTranslationX(hangUpX - bgLoc[0]);
        hangUpBg.setTranslationY(startTransY + (hangUpY - bgLoc[1]));
        hangUpBg.setScaleX(startScaleXHangUp);
        hangUpBg.setScaleY(startScaleYHangUp);

        hangUpIcon.setTranslationX(iconX - iconLoc[0]);
        hangUpIcon.setTranslationY(iconStartTransY + (iconY - iconLoc[1]));
        hangUpIcon.setScaleX(startScaleXIcon);
        hangUpIcon.setScaleY(startScaleYIcon);

        final GradientDrawable bgDrawable = hangUpBg.getBackground() instanceof GradientDrawable
                ? (GradientDrawable) hangUpBg.getBackground() : null;
        // A linear 0 to 1 driver over 350 ms; position and scale each map it through their own
        // curve below.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(350);
        final PathInterpolator positionInterpolator = new PathInterpolator(0.25f, 0.15f, 0.25f, 1f);
        final PathInterpolator scaleInterpolator =
                new PathInterpolator(0.13f, 0.23f, 0.25f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                float progressPos = positionInterpolator.getInterpolation(progress);
                float progressScale = scaleInterpolator.getInterpolation(progress);
                // The offsets shrink to 0, so at the end both views sit at their laid-out spot
                // plus their base translationY.
                float transX = MathUtils.lerp(hangUpX - bgLoc[0], 0f, progressPos);
                float transY = MathUtils.lerp(hangUpY - bgLoc[1], 0f, progressPos);
                float transIconX = MathUtils.lerp(iconX - iconLoc[0], 0f, progressPos);
                float transIconY = MathUtils.lerp(iconY - iconLoc[1], 0f, progressPos);
                float scaleXIcon = MathUtils.lerp(startScaleXIcon, 1f, progressScale);
                float scaleYIcon = MathUtils.lerp(startScaleYIcon, 1f, progressScale);
                float scaleXHangUp = MathUtils.lerp(startScaleXHangUp, 1f, progressScale);
                float scaleYHangUp = MathUtils.lerp(startScaleYHangUp, 1f, progressScale);
                // Corner radius grows with the scale curve, so the background rounds off as it
                // reaches full size. Only applied when the background is a GradientDrawable.
                float radiusBg = MathUtils.lerp(5f, 37.800003f, progressScale);
                hangUpBg.setTranslationX(transX);
                hangUpBg.setTranslationY(startTransY + transY);
                hangUpBg.setPivotX(0);
                hangUpBg.setPivotY(0);
                hangUpBg.setScaleX(scaleXHangUp);
                hangUpBg.setScaleY(scaleYHangUp);
                if (bgDrawable != null) {
                    bgDrawable.setCornerRadius(radiusBg);
                }
                hangUpIcon.setTranslationX(transIconX);
                hangUpIcon.setTranslationY(iconStartTransY + transIconY);
                hangUpIcon.setPivotX(0);
                hangUpIcon.setPivotY(0);
                hangUpIcon.setScaleX(scaleXIcon);
                hangUpIcon.setScaleY(scaleYIcon);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                controller.onAnimationEnded();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The shrunken hint view is swapped for the two floating views as the animation
                // begins.
                hangUpView.setVisibility(View.INVISIBLE);
                hangUpBg.setVisibility(View.VISIBLE);
                hangUpIcon.setVisibility(View.VISIBLE);
            }
        });

        return animator;
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        touchActive = isInStartRegion(event.getX(), event.getY());
        if (!touchActive) {
            return;
        }
        // Posted before the down coordinates are stored, and only for touches inside the hit
        // rectangle.
        mainHandler.post(finishRunnable);
        downX = lastX = event.getX();
        downY = lastY = event.getY();
    }

    @Override
    public boolean isInStartRegion(float x, float y) {
        return hitRect.contains(x, y);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (!touchActive) {
            return;
        }
        // Moves under touchSlop on both axes are ignored. lastX and lastY are only assigned on
        // touch-down in this class.
        if (Math.abs(event.getX() - lastX) < touchSlop
                && Math.abs(event.getY() - lastY) < touchSlop) {
            return;
        }

        // deltaX grows as the finger moves right; deltaY is inverted so it grows as the finger
        // moves up.
        deltaX = event.getX() - downX;
        deltaY = downY - event.getY();
        if (!mainHandler.hasCallbacks(moveTask)) {
            mainHandler.post(moveTask);
        }
    }

    @Override
    public void createViews() {
        // The white rounded background starts with bgRadius; the minimize animation later
        // overrides its corner radius.
        GradientDrawable mHangUpBgDrawable = new GradientDrawable();
        mHangUpBgDrawable.setColor(Color.WHITE);
        mHangUpBgDrawable.setCornerRadius(bgRadius);
        hangUpBg = new ImageView(context);
        hangUpBg.setBackground(mHangUpBgDrawable);
        int transY = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_minimize_freeform_hang_up_bg_top);
        hangUpBg.setTranslationY(transY);
        // Both floating views stay invisible until the minimize animation starts.
        hangUpBg.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        int hangUpBgMarginStart = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_minimize_freeform_hang_up_bg_margin);
        lp.setMarginEnd(hangUpBgMarginStart);
        hangUpBg.setLayoutParams(lp);
        addViewToContainer(hangUpBg);

        hangUpIcon = new ImageView(context);
        hangUpIcon.setBackgroundResource(R.drawable.freeform_gesture_guide_minimize_app);
        hangUpIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Raised elevation draws the icon above the background and the other children.
        hangUpIcon.setZ(100.0f);
        int iconY = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_minimize_freeform_hang_up_icon_top);
        hangUpIcon.setTranslationY(iconY);
        hangUpIcon.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_END);
        int iconStartMargin = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_minimize_freeform_hang_up_icon_margin);
        lp1.setMarginEnd(iconStartMargin);
        hangUpIcon.setLayoutParams(lp1);
        addViewToContainer(hangUpIcon);

        hangUpView = inflateLayout(R.layout.freeform_gesture_guide_hang_up_hint);
        gestureBg = hangUpView.findViewById(R.id.freeform_gesture_bg);
        // The hint's inner images start fully transparent and only appear through startFadeIn.
        gestureBg.setAlpha(0.0f);
        gestureApp = hangUpView.findViewById(R.id.freeform_gesture_app);
        gestureApp.setAlpha(0.0f);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        hangUpView.setLayoutParams(lp2);
        addViewToContainer(hangUpView);

        // Must run after the views are added, since the controller fills hitRect, which gates
        // every touch handler.
        controller.updateRect(hitRect);
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        if (!touchActive) {
            return;
        }
        // A second touch-up before the first release task runs does not queue another animation.
        if (!mainHandler.hasCallbacks(releaseTask)) {
            mainHandler.post(releaseTask);
        }
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }
}
