/*
 * Runs an interactive gesture-guide demo in which the user drags a small floating window to the
 * top or bottom of the screen to turn it into a split-screen pair. Touch moves translate the
 * window container, and each move posts a check of drag speed and edge position. A slow drag
 * resting at an edge sends a delayed message 0, which arms the split state and plays a hint that
 * reshapes both the window and a split placeholder. On release, finishGesture builds either the
 * full split transition, which cross-fades to a static image and reports completion to the
 * controller, or a turn-back animation that restores the window and reports its new offset through
 * onFailed. createViews must run before any touch handling, because it builds the views and fills
 * the hit bounds.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GuideView;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animator.BoundsAnimator;
import com.vivo.smartmultiwindow.freeform.view.ShadowViewLayout;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.MathUtils2;
import com.vivo.smartmultiwindow.utils.RoundImageView;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class FreeformToSplitGuide extends BaseGestureAnimator {

    /**
     * Blurred copies of the window and split-app artwork, made in createViews by
     * createScaledBlurredBitmap with arguments 0.1 and 25. They are shown as the indicator
     * backgrounds.
     */
    private Bitmap freeformBitmap;
    private Bitmap splitAppBitmap;
    private View freeformIndicator;
    private ImageView fullscreenIndicate;
    private RoundImageView freeformIndicatorBg;
    private FrameLayout freeformContainer;
    private View splitContainer;
    private ImageView transitionImage;
    private View splitHintView;
    private ImageView freeformView;
    protected ShadowViewLayout freeformLayout;
    private AnimatorSet splitAnimator;
    /**
     * Hit region for starting a drag. createViews fills it through controller.updateRect, and
     * every turn-back shifts it by the reported offset so it keeps covering the window.
     */
    private RectF bounds = new RectF();
    /**
     * Container translation at the window's last resting place. Turn-back subtracts it from the
     * current translation to get the offset it reports.
     */
    private PointF anchorOffsetPoint = new PointF();
    private VelocityTracker velocityTracker;
    /**
     * Size the window layout shrinks to when the hint is dismissed: the freeform hint width plus
     * shadow on both sides, by splitHintHeight.
     */
    private PointF freeformHintSize = new PointF();
    /**
     * False when the down event fell outside bounds; move and up then ignore the rest of that
     * gesture.
     */
    private boolean touchInside;
    /**
     * Set by message 0 and cleared when the window leaves the edge. On release it picks the split
     * animation over the turn-back.
     */
    private boolean splitTriggered;
    /**
     * Like the other sizes set in createViews, these pixel sizes include shadowRange once for each
     * side.
     */
    private int splitHintWidth;
    private int splitHintHeight;
    private int freeformDefaultWidth;
    private int freeformDefaultHeight;
    private int hintRadius;
    /**
     * Container translationY at or above which the window counts as touching the top edge: status
     * bar height plus a dimension.
     */
    private int splitResponseTop;
    /**
     * True once the first hint has played in this drag; turn-back resets it.
     */
    private boolean hasEnteredSplit;
    /**
     * Marks that the hint was replayed through the quiet path after a dismiss. It stops further
     * messages from replaying it again until the next dismiss clears it.
     */
    private boolean needsRestore;
    /**
     * True while the last reshaping was a dismiss. checkVelocity uses it to avoid restarting the
     * dismiss, and the handler uses it to know a replay is needed.
     */
    private boolean dismissing;
    /**
     * Recomputed by isAtEdge. atBottomEdge decides which half of the screen the placeholder and
     * the window move to.
     */
    private boolean atTopEdge;
    private boolean atBottomEdge;
    /**
     * Container translation when the drag began; onTouchMove adds the finger's travel since down
     * to it.
     */
    private float startTranslationX;
    private float startTranslationY;
    private AnimatorSet dismissAnimator;
    private int shadowRange;
    /**
     * Bound to the main looper, so message 0, checkVelocity and finishGesture all run on the UI
     * thread, in the order they are posted.
     */
    private AnimHandler handler = new AnimHandler(Looper.getMainLooper());
    /**
     * Down time stamped on the synthetic move events fed to the velocity tracker.
     */
    private long downTime = 0;

    public FreeformToSplitGuide(GuideView controller) {
        super(controller);
        // Every view this guide creates is added to the controller's root layout, and getView
        // returns that same layout.
        container = (FrameLayout) this.controller.getRootLayout();
    }

    @Override
    protected boolean isInStartRegion(float x, float y) {
        // Hit test in the same coordinates as MotionEvent getX/getY.
        return bounds.contains(x, y);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        touchInside = isInStartRegion(event.getX(), event.getY());
        if (!touchInside) {
            return;
        }
        handler.post(finishRunnable);
        // The tracker exists only during a gesture, because finishGesture recycles it and sets it
        // to null. That makes downTime the start of the current gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
            downTime = SystemClock.uptimeMillis();
        }
        downX = event.getX();
        downY = event.getY();
        lastX = downX;
        lastY = downY;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (!touchInside) {
            return;
        }
        if (Math.abs(event.getX() - lastX) >= touchSlop ||
                Math.abs(event.getY() - lastY) >= touchSlop) {
        }
        // Despite the names, these hold the latest absolute finger position; checkVelocity turns
        // them into tracker samples.
        deltaX = event.getX();
        deltaY = event.getY();
        // Example: start X 140, down at 300, finger now at 340, giving translation 180. The window
        // follows the finger from where the drag began.
        freeformContainer.setTranslationX(startTranslationX + deltaX - downX);
        freeformContainer.setTranslationY(startTranslationY + deltaY - downY);
        // Only one check is queued at a time, so a burst of move events before it runs collapses
        // into a single speed and edge test.
        if (!handler.hasCallbacks(checkVelocity)) {
            handler.post(checkVelocity);
        }
        lastX = event.getX();
        lastY = event.getY();
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        if (!touchInside) {
            return;
        }
        // Drops a split trigger still waiting out its 150 ms delay, so it cannot arm the split
        // after the finger has lifted. Whatever splitTriggered already holds is kept.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        // Posted rather than run directly, so a checkVelocity already queued on the same handler
        // runs first and can still update splitTriggered.
        if (!handler.hasCallbacks(finishGesture)) {
            handler.post(finishGesture);
        }
    }

    @Override
    public void onShow() {
        if (freeformBitmap != null && !freeformBitmap.isRecycled()) {
            freeformBitmap.recycle();
        }
        if (splitAppBitmap != null && !splitAppBitmap.isRecycled()) {
            splitAppBitmap.recycle();
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public void createViews() {
        // shadowRange is added twice to each size below, once per side, so the shadow margin lies
        // inside the views' bounds.
        shadowRange = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_shadow_range);
        splitHintWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_split_hint_width) + shadowRange * 2;
        splitHintHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_split_hint_height) + shadowRange * 2;
        // Only the width comes from its own dimension; the height reuses splitHintHeight.
        freeformHintSize.set(context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_hint_width) + shadowRange * 2, splitHintHeight);

        freeformDefaultWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_width) + shadowRange * 2;
        freeformDefaultHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_height) + shadowRange * 2;
        hintRadius = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_hint_radius);
        // Centres a container of splitHintWidth. Example: screen 1080 wide and width 800 give
        // translation 140.
        startTranslationX = (screenSize.x - splitHintWidth) / 2F;
        // Shifted up by shadowRange so that the window's visible edge, not its shadow margin, sits
        // at the configured top.
        startTranslationY = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_top) - shadowRange;
        splitResponseTop = SmartMultWindowUtils.getStatusBarHeight(context) + context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_split_response);
        // Added first, so it draws beneath the other views. It stays invisible until the final
        // cross-fade.
        transitionImage = new ImageView(context);
        transitionImage.setImageResource(R.drawable.gesture_guide_freeform_to_split);
        transitionImage.setScaleType(ImageView.ScaleType.FIT_XY);
        transitionImage.setVisibility(View.INVISIBLE);
        addViewToContainer(transitionImage);
        // Added before the window container, so the window draws above the split placeholder.
        splitContainer = inflateLayout(R.layout.multiwindow_gesture_guide_container_split_indicate);
        splitHintView = splitContainer.findViewById(R.id.gesture_guide_fullscreen_hint);
        fullscreenIndicate = splitContainer.findViewById(R.id.gesture_guide_fullscreen_indicate);
        addViewToContainer(splitContainer);
        freeformContainer = (FrameLayout) inflateLayout(R.layout.multiwindow_gesture_guide_container_freeform_indicate);
        freeformLayout = freeformContainer.findViewById(R.id.gesture_guide_freeform_layout);
        freeformView = freeformLayout.findViewById(R.id.gesture_guide_freeform_view);
        freeformIndicator = freeformLayout.findViewById(R.id.gesture_guide_freeform_indicate);
        freeformIndicatorBg = freeformLayout.findViewById(R.id.gesture_guide_freeform_indicate_bg);
        // The params are changed in place before the view is laid out, so the window starts at its
        // default size.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)freeformLayout.getLayoutParams();
        lp.width = freeformDefaultWidth;
        lp.height = freeformDefaultHeight;
        // The container is as wide as the split hint and as tall as the default window, so the
        // hint's growth in width fits inside it.
        FrameLayout.LayoutParams containerLp =
                new FrameLayout.LayoutParams(splitHintWidth, freeformDefaultHeight);
        freeformContainer.setLayoutParams(containerLp);
        freeformContainer.setTranslationX(startTranslationX);
        freeformContainer.setTranslationY(startTranslationY);
        container.addView(freeformContainer);
        // Taken after the translation is set, so the first turn-back offset is measured from the
        // starting position.
        anchorOffsetPoint.set(freeformContainer.getTranslationX(), freeformContainer.getTranslationY());
        controller.updateRect(bounds);
        Bitmap freeformBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.gesture_guide_freeform_window);
        freeformBitmap = createScaledBlurredBitmap(context, freeformBg, 0.1f, 25f);
        Bitmap splitApp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.gesture_guide_split_app);
        splitAppBitmap = createScaledBlurredBitmap(context, splitApp, 0.1f, 25f);
        // Only the window indicator gets its image here; the split indicator gets splitAppBitmap
        // when the hint first starts.
        freeformIndicatorBg.setImageBitmap(freeformBitmap);
        freeformIndicatorBg.setRoundBorderRadius(hintRadius);
    }

    @Override
    public void onReset() {
        super.onReset();
        // Removes the three views added in createViews, so createViews must run again before the
        // guide is reused.
        container.removeView(transitionImage);
        container.removeView(splitContainer);
        container.removeView(freeformContainer);
    }

    /**
     * Grows the window layout to the split hint size while moving the placeholder into a band on
     * the opposite edge. The window grows over 450 ms from the start. The placeholder starts once
     * both that growth and a 500 ms delay have passed, which is at 500 ms. With shouldAnimating
     * false (a replay after a dismiss), the start listeners are skipped, since the indicator,
     * image and outline are already set; instead the hint view fades back in.
     */
    private void playSplitHint(boolean shouldAnimating) {
        if (!shouldAnimating) {
            needsRestore = true;
        }
        dismissing = false;
        RectF boundsBefore = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformLayout.getWidth(),
                freeformLayout.getTranslationY() + freeformLayout.getHeight());
        // Keeps the current top-left corner and changes only width and height, matching the SIZE
        // enter mode.
        RectF boundsEnd = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + splitHintWidth,
                freeformLayout.getTranslationY() + splitHintHeight);
        BoundsAnimator freeformAnimators = new BoundsAnimator(freeformLayout,
                boundsBefore, boundsEnd, 450L,
                new PathInterpolator(0.28f, 0.4f, 0.2f, 1f));
        freeformAnimators.setEnterMode(BoundsAnimator.AnimateMode.SIZE);
        if (shouldAnimating) {
            freeformAnimators.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    freeformIndicator.setAlpha(1f);
                    freeformIndicator.setVisibility(View.VISIBLE);
                }
            });
        }
        RectF splitBefore = new RectF(splitContainer.getTranslationX(),
                splitContainer.getTranslationY(),
                splitContainer.getTranslationX() + splitContainer.getWidth(),
                splitContainer.getTranslationY() + splitContainer.getHeight());
        int marginLeft = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_hint_left);
        int marginTop = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_hint_top);
        int marginBottom = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_hint_bottom);
        // The band is placed away from the edge the window touched. At the bottom edge it runs
        // from marginTop to marginBottom. Otherwise it sits at the bottom, for example from
        // 2400−600=1800 to 2400−40=2360 on a 2400-pixel screen with margins 40 and 600.
        RectF splitEnd = new RectF(marginLeft,
                atBottomEdge ? marginTop : screenSize.y - marginBottom,
                screenSize.x - marginLeft,
                atBottomEdge ? marginBottom : screenSize.y - marginTop);
        BoundsAnimator splitAnimators = new BoundsAnimator(splitContainer,
                splitBefore, splitEnd,
                450L,
                new PathInterpolator(0.25f, 1f, 0.25f, 1f));
        if (shouldAnimating) {
            splitAnimators.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    fullscreenIndicate.setImageBitmap(splitAppBitmap);
                    splitHintView.setVisibility(View.VISIBLE);
                    splitHintView.setAlpha(1f);
                    // Clips the placeholder to a rounded rectangle of hintRadius. It reads the
                    // view's current size each time the outline is queried.
                    splitContainer.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, splitContainer.getWidth(), splitContainer.getHeight(), hintRadius);
                        }
                    });
                    splitContainer.setClipToOutline(true);
                }
            });
        }
        ObjectAnimator alphaAnimator = null;
        if (!shouldAnimating) {
            alphaAnimator = ObjectAnimator.ofFloat(splitHintView, View.ALPHA, 0f, 1f);
        }
        splitAnimator = new AnimatorSet();
        AnimatorSet.Builder builder = null;
        if (alphaAnimator != null) {
            builder = splitAnimator.play(splitAnimators).with(alphaAnimator);
        } else {
            builder = splitAnimator.play(splitAnimators);
        }
        builder.after(freeformAnimators).after(500L);
        // Start cancels a running dismiss. End also fires after a cancel, so splitAnimator is
        // nulled either way and later isRunning checks skip it.
        splitAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                LogUtils.logDebug(TAG,"split hint set is canceled.");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtils.logDebug(TAG,"split hint set is ended.");
                splitAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG,"split hint set is started.");
                if (dismissAnimator != null && dismissAnimator.isRunning()) {
                    dismissAnimator.cancel();
                }
            }
        });
        splitAnimator.start();
    }

    // Records whether the freeform window reached the top response line or the bottom of the screen.
    private boolean isAtEdge() {
        atTopEdge = freeformContainer.getTranslationY() <= splitResponseTop;
        // Uses the default height, not the current one. Example: on a 2400-pixel screen with a
        // default height of 700, the window is at the bottom once its translation reaches 1700.
        atBottomEdge = (freeformContainer.getTranslationY() + freeformDefaultHeight)
                >= screenSize.y;
        return atTopEdge || atBottomEdge;
    }

    /**
     * Reverses the hint: the placeholder grows back to full-screen bounds while the hint view
     * fades out, and the window layout shrinks to freeformHintSize. The set's duration and
     * interpolator apply to all three children, so they move in step for 450 ms.
     */
    private void playSplitDismiss() {
        dismissing = true;
        needsRestore = false;
        RectF splitBefore = new RectF(splitContainer.getTranslationX(),
                splitContainer.getTranslationY(),
                splitContainer.getTranslationX() + splitContainer.getWidth(),
                splitContainer.getTranslationY() + splitContainer.getHeight());
        RectF splitToBounds = new RectF(0, 0,
                screenSize.x,
                screenSize.y);
        RectF freeformBefore = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformLayout.getWidth(),
                freeformLayout.getTranslationY() + freeformLayout.getHeight());
        RectF freeFormToBounds = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformHintSize.x,
                freeformLayout.getTranslationY() + freeformHintSize.y);
        BoundsAnimator freeformAnimators = new BoundsAnimator(freeformLayout,
                freeformBefore, freeFormToBounds, 450L, null);
        BoundsAnimator splitAnimators = new BoundsAnimator(splitContainer,
                splitBefore, splitToBounds,
                450L, null);
        freeformAnimators.setExitMode(BoundsAnimator.AnimateMode.SIZE);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(splitHintView, View.ALPHA, 1f, 0f);
        dismissAnimator = new AnimatorSet();
        dismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                LogUtils.logDebug(TAG,"split hint dismiss set is canceled.");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtils.logDebug(TAG,"split hint dismiss set is ended.");
                dismissAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG,"split hint dismiss set is started.");
                // A dismiss starting mid-hint cancels the hint, so the two sets never drive the
                // same views at once.
                if (splitAnimator != null && splitAnimator.isRunning()) {
                    splitAnimator.cancel();
                }
            }
        });
        dismissAnimator.setInterpolator(new PathInterpolator(0.28f, 0.4f, 0.2f, 1f));
        dismissAnimator.setDuration(450L);
        dismissAnimator.playTogether(freeformAnimators, splitAnimators, alphaAnimator);
        dismissAnimator.start();
    }

    /**
     * Builds the committed split: both views animate to their final halves for 450 ms, then a 250
     * ms cross-fade hands the screen to transitionImage.
     */
    private Animator buildSplitAnimation() {
        int secondaryOffset = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_secondary_offset);
        // The layout is centred inside the wider container. Example: a container of 800 at x 140
        // holding a 600-wide layout starts at left 240.
        RectF freeformBefore = new RectF(freeformContainer.getTranslationX() +
                (freeformContainer.getWidth() - freeformLayout.getWidth())/2f,
                freeformContainer.getTranslationY(),
                freeformContainer.getTranslationX() +
                        (freeformContainer.getWidth() - freeformLayout.getWidth())/2f +
                        freeformLayout.getWidth(),
                freeformContainer.getTranslationY() + freeformLayout.getHeight());
        // Lower region, from the secondary top plus offset down to the screen bottom. splitEnd
        // below is the upper region, from 0 down to the primary bottom plus the same offset.
        RectF freeFormEndBound = new RectF(0,
                context.getResources()
                        .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_secondary_top)
                        + secondaryOffset,
                screenSize.x,
                screenSize.y);
        RectF splitBefore = new RectF(splitContainer.getTranslationX(),
                splitContainer.getTranslationY(),
                splitContainer.getTranslationX() + splitContainer.getWidth(),
                splitContainer.getTranslationY() + splitContainer.getHeight());
        RectF splitEnd = new RectF(0, 0,
                screenSize.x,
                context.getResources()
                        .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_bottom)
                        + secondaryOffset);
        // At the bottom edge the window takes the lower region and the placeholder the upper one;
        // otherwise they swap.
        BoundsAnimator boundsAnimator = new BoundsAnimator(
                freeformContainer,
                freeformBefore, atBottomEdge ? freeFormEndBound : splitEnd,
                splitContainer, splitBefore, atBottomEdge ? splitEnd : freeFormEndBound,
                450L,
                new PathInterpolator(0.41f, 0.01f, 0.26f, 1f));
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1f);
        alphaAnimator.setDuration(250L);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // One fraction drives both fades. At 0.4 the containers are at alpha 0.6 and the
                // image at 102 of 255.
                final float fromAlpha = 1f - animation.getAnimatedFraction();
                final float toAlpha = MathUtils2.lerp(0, 255, animation.getAnimatedFraction());
                freeformContainer.setAlpha(fromAlpha);
                splitContainer.setAlpha(fromAlpha);
                transitionImage.setImageAlpha((int) toAlpha);
            }
        });
        boundsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Stops a hint still running so it does not fight the final bounds. Then the
                // window layout drops its padding and fills the container as the container grows
                // to its half.
                if (splitAnimator != null && splitAnimator.isRunning()) {
                    splitAnimator.cancel();
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                        freeformLayout.getLayoutParams();
                freeformLayout.setPadding(0);
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The containers are hidden only after the fade, leaving transitionImage as the
                // final frame before the controller is told.
                freeformContainer.setVisibility(View.INVISIBLE);
                splitContainer.setVisibility(View.INVISIBLE);
                controller.onAnimationEnded();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                transitionImage.setImageAlpha(0);
                transitionImage.setVisibility(View.VISIBLE);
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(boundsAnimator, alphaAnimator);
        return animatorSet;
    }

    /**
     * Restores the window to its default size over 350 ms, fades the indicator for 300 ms, then
     * takes the window's new position as the resting state.
     */
    private Animator buildTurnBackAnimation() {
        RectF boundsBefore = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformLayout.getWidth(),
                freeformLayout.getTranslationY() + freeformLayout.getHeight());
        RectF boundsEnd = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformDefaultWidth,
                freeformLayout.getTranslationY() + freeformDefaultHeight);
        BoundsAnimator animator = new BoundsAnimator(freeformLayout,
                boundsBefore, boundsEnd, 350L,
                new PathInterpolator(0.25f, 0.1f, 0.25f, 1f));
        animator.setExitMode(BoundsAnimator.AnimateMode.SIZE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                LogUtils.logDebug(TAG,"turning back animator is canceled.");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtils.logDebug(TAG,"turning back animator is ended.");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG,"turning back animator is started.");
                // The dismiss is ended rather than cancelled, so it jumps to its final sizes. A
                // running hint is cancelled.
                if (dismissAnimator != null && dismissAnimator.isRunning()) {
                    dismissAnimator.end();
                }
                if (splitAnimator != null && splitAnimator.isRunning()) {
                    splitAnimator.cancel();
                }
            }
        });
        View turnBackIndicate = freeformIndicator;
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(turnBackIndicate,
                View.ALPHA, 1f, 0f);
        alphaAnimator.setDuration(300L);
        // Stored in the inherited animatorSet field and cleared when it ends.
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animator, alphaAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                freeformIndicator.setVisibility(View.INVISIBLE);
                // Example: anchor (140, 300) and current translation (140, 900) give offset (0,
                // 600). That is sent to onFailed and applied to bounds, so the hit region follows
                // the window.
                PointF offset = new PointF(
                        freeformContainer.getTranslationX() - anchorOffsetPoint.x,
                        freeformContainer.getTranslationY()- anchorOffsetPoint.y);
                controller.onFailed(offset);
                bounds.offset(offset.x, offset.y);
                anchorOffsetPoint.set(freeformContainer.getTranslationX(), freeformContainer.getTranslationY());
                hasEnteredSplit = false;
                needsRestore = false;
                dismissing = false;
                // The next drag continues from where this one left the window, with both edge
                // flags cleared.
                startTranslationX = freeformContainer.getTranslationX();
                startTranslationY = freeformContainer.getTranslationY();
                atTopEdge = false;
                atBottomEdge = false;
                animatorSet = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                freeformView.setVisibility(View.VISIBLE);
            }
        });
        return animatorSet;
    }

    // Shows the split hint once the window rests at an edge; a fast drag postpones it.
    private final Runnable checkVelocity = new Runnable() {
        @Override
        public void run() {
            // Without a tracker both speeds stay 0, which counts as slow.
            float xSpeed = 0, ySpeed = 0;
            if (velocityTracker != null){
                // The tracker only sees these synthetic samples at the latest finger position,
                // stamped now, with the gesture's down time. computeCurrentVelocity(1000) gives
                // pixels per second, tested against 100.
                MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, (int) deltaX, (int) deltaY, 1);
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                xSpeed = Math.abs(velocityTracker.getXVelocity());
                ySpeed = Math.abs(velocityTracker.getYVelocity());
            }
            boolean isHighSpeed = xSpeed > 100f || ySpeed > 100f;
            // Fast movement withdraws any trigger waiting out its delay, so the hint appears only
            // once the window settles.
            if (isHighSpeed && handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            if (isAtEdge()) {
                if (!isHighSpeed) {
                    // Every slow check at an edge queues another message. Repeats are harmless,
                    // because the handler only re-plays the hint when the state calls for it.
                    handler.sendEmptyMessageDelayed(0, 150L);
                }
            } else {
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                // Plays the dismiss once, and only if a hint is showing and no dismiss is already
                // under way. Clearing splitTriggered makes a release here turn back.
                if ((hasEnteredSplit || needsRestore) && !dismissing) {
                    playSplitDismiss();
                }
                splitTriggered = false;
            }
        }
    };

    private final Runnable finishGesture = new Runnable() {
        @Override
        public void run() {
            // Builds the animation from the final splitTriggered value, then releases the tracker
            // so the next down obtains a fresh one.
            controller.setGuideEnabled(true);
            Animator animator = splitTriggered ? buildSplitAnimation() : buildTurnBackAnimation();
            animator.start();
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker.clear();
                velocityTracker =  null;
            }
        }
    };

    final class AnimHandler extends Handler {
        AnimHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The first trigger plays the full hint. That sets dismissing to false, so the
                    // replay check below cannot also fire on the same message.
                    if (!hasEnteredSplit) {
                        hasEnteredSplit = true;
                        playSplitHint(true);
                    }
                    // After a dismiss, replays the hint quietly. That sets needsRestore, which
                    // blocks further replays until the next dismiss clears it.
                    if (dismissing && !needsRestore) {
                        playSplitHint(false);
                    }
                    // Set on every trigger, so releasing while still at the edge plays the split
                    // animation.
                    splitTriggered = true;
                    break;
                default:
                    break;
            }
        }
    }
}
