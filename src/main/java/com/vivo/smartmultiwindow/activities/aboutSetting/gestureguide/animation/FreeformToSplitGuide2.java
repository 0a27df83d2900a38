/*
 * Drives a gesture demo in which a long press on the lower pane of a split layout shrinks it,
 * dragging it upward turns it into a small window over a nearly full-screen pane, and releasing
 * either finishes that change or animates everything back. Touch callbacks only schedule work on
 * mainHandler: a down inside touchArea posts a delayed long press, moves reposition the frame and
 * queue one position check, and an up queues the release decision. The flags touchStarted,
 * readyForDrag, draggedUp, fullScreenShown and splitHintShown are the state those runnables share
 * to choose which animator to build. createViews must run before any touch, because it creates the
 * views and sets the bounds and sizes every other method reads.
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
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GuideView;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animator.BoundsAnimator;
import com.vivo.smartmultiwindow.freeform.view.ShadowViewLayout;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.RoundImageView;

public class FreeformToSplitGuide2 extends BaseGestureAnimator {

    /**
     * Decoded lower-pane image; in this class it is read only to build secondaryBlurBitmap and to
     * be recycled in onShow.
     */
    private Bitmap secondaryBitmap;
    /**
     * Blurred copy shown behind freeformIndicate while the expansion runs; null until loadBitmaps
     * has run on TaskLoader.
     */
    private Bitmap secondaryBlurBitmap;
    /**
     * Blurred full-screen app image set on fullScreenIndicate when expanding; also null until
     * loadBitmaps finishes.
     */
    private Bitmap appBlurBitmap;

    /**
     * Outer frame moved by translation during the drag; created at the size of secondaryBounds and
     * placed at its top.
     */
    private FrameLayout freeformContainer;
    private ShadowViewLayout freeformLayout;
    private ImageView freeformImage;
    private RoundImageView freeformIndicateBg;
    private View freeformIndicate;
    /**
     * Top pane view, animated between splitPrimaryBounds, 95% of the screen, the primary hint rect
     * and the whole screen.
     */
    private View splitIndicateView;
    private View fullScreenHint;
    private ImageView fullScreenIndicate;
    private ImageView fullScreenImage;
    /**
     * Divider drawn at Z 1000 above both panes; hidden by the expansion and made visible again
     * only by the all-split turn-back.
     */
    private ImageView dividerImage;

    /**
     * Long-press shrink animation; non-null only from playPreDragAnimation until its end, so
     * releaseRunnable can cancel it while it runs.
     */
    private Animator preDragAnimator;
    /**
     * Kept, like dismissHintAnimator, so the split hint and its dismissal can each end the other
     * on start instead of resizing the same views at once.
     */
    private AnimatorSet splitHintAnimatorSet;
    private Animator dismissHintAnimator;

    /**
     * Touch start region, handed to controller.updateRect in createViews and tested by
     * isInStartRegion.
     */
    private RectF touchArea = new RectF();

    /**
     * Resting rect of the top pane: full width, from 0 down to a dimen bottom.
     */
    private Rect splitPrimaryBounds = new Rect();
    /**
     * Resting rect of the lower pane: full width, from a dimen top to the screen bottom; also the
     * target when turning back.
     */
    private Rect secondaryBounds = new Rect();
    /**
     * secondaryBounds shrunk to 95% about its centre; target of the pre-drag animation and source
     * of dragOffsetX and dragOffsetY.
     */
    private Rect dragBounds = new Rect();

    /**
     * Set on every down; when the down landed outside touchArea, move and up events are ignored.
     */
    private boolean touchStarted;
    /**
     * Becomes true only when the pre-drag animator ends; until then moves do not move the frame
     * and a release goes to the failure branch.
     */
    private boolean readyForDrag;
    /**
     * Last side decided by dragCheckRunnable: true after the frame passes above
     * secondaryBounds.top, false after it passes the screen bottom, unchanged in between.
     */
    private boolean draggedUp;
    private boolean splitHintShown;
    private boolean fullScreenShown;

    /**
     * Shift from secondaryBounds to dragBounds at the top-left, added to finger deltas so the
     * first move continues from where the pre-drag animation left the frame.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Padding on each side of freeformLayout while hinting; every hint and default size adds it
     * twice.
     */
    private int shadowRange;
    private int freeformHintWidth;
    private int splitHintHeight;
    /**
     * Corner radius used by both rounded outlines and by freeformIndicateBg.
     */
    private int hintRadius;

    /**
     * Uses the guide's root layout as the base class's container, which getView returns.
     */
    public FreeformToSplitGuide2(GuideView controller) {
        super(controller);
        container = (FrameLayout) controller.getRootLayout();
    }

    /**
     * Scales rect in place about its centre by insetting each side by half the lost width and
     * height, truncated to whole pixels; null is ignored. Example: a 1080 by 1000 rect at scale
     * 0.95 is inset 27 px on left and right and 25 px on top and bottom.
     */
    private void shrinkRect(Rect rect, float scale) {
        if (rect == null) {
            return;
        }
        float scaleOffset = 1 - scale;
        int widthInset = (int) (rect.width() * scaleOffset / 2);
        int heightInset = (int) (rect.height() * scaleOffset / 2);
        rect.inset(widthInset, heightInset);
    }

    /**
     * Compares the frame's translationY, which onTouchMove sets, with the lower pane's resting
     * top, so this is true once the frame is dragged above where it started.
     */
    private boolean isDraggedAboveTop() {
        return freeformContainer.getTranslationY() < secondaryBounds.top;
    }

    /**
     * True when the frame's bottom edge, translationY plus height, lies past screenSize.y.
     */
    private boolean isDraggedBelowBottom() {
        return freeformContainer.getTranslationY() + freeformContainer.getHeight() > this.screenSize.y;
    }

    /**
     * Builds, without starting, the finish of a successful upward drag: 300 ms stretching
     * splitIndicateView from its current rect to the whole screen while freeformLayout resizes
     * about its centre to the default window size plus shadow, then 250 ms fading both hints out,
     * after which controller.onAnimationEnded is called.
     */
    private Animator buildSplitEnterAnimator() {
        RectF fromFullBounds = new RectF(splitIndicateView.getTranslationX(), splitIndicateView.getTranslationY(),
                splitIndicateView.getTranslationX() + splitIndicateView.getWidth(), splitIndicateView.getTranslationY() + splitIndicateView.getHeight());
        RectF fromFullHintBounds = new RectF(0, 0, screenSize.x, screenSize.y);
        RectF fromFreeformBounds = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformLayout.getWidth(), freeformLayout.getTranslationY() + freeformLayout.getHeight());
        Point toSize = new Point(context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_width) + shadowRange * 2,
                context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_height) + shadowRange * 2);
        RectF toFreeformBounds = new RectF(fromFreeformBounds);
        // Insetting by half the size difference keeps the centre: a 700 px wide layout with a 500
        // px target is inset 100 px per side; a larger target gives a negative inset and grows it.
        toFreeformBounds.inset((fromFreeformBounds.width() - toSize.x) / 2, (fromFreeformBounds.height() - toSize.y) / 2);

        BoundsAnimator fullScreenAnimator = new BoundsAnimator(splitIndicateView, fromFullBounds, fromFullHintBounds,
                freeformLayout, fromFreeformBounds, toFreeformBounds, 300, new PathInterpolator(0.41f, 0.01f, 0.26f, 1f));
        fullScreenAnimator.setAnimateMode(BoundsAnimator.AnimateMode.SIZE);
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1);
        alphaAnimator.setDuration(250);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fraction 0 to 1 maps to alpha 1 to 0, so both hints fade out together.
                float alpha = 1 - animation.getAnimatedFraction();
                freeformIndicate.setAlpha(alpha);
                fullScreenHint.setAlpha(alpha);
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                controller.onAnimationEnded();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        fullScreenAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Swaps in the final images as the stretch begins.
                fullScreenImage.setImageResource(R.drawable.gesture_guide_split_app);
                freeformImage.setImageResource(R.drawable.ic_gesture_guide_freeform_window);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freeformContainer.getLayoutParams();
                // Raises the frame's height when it is shorter than the target layout, so the
                // frame is at least as tall as the resized layout.
                if (layoutParams.height < toFreeformBounds.height()) {
                    layoutParams.height = (int) toFreeformBounds.height();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        // The fade starts only when the bounds animation ends, 550 ms in total.
        animatorSet.playSequentially(fullScreenAnimator, alphaAnimator);
        return animatorSet;
    }

    /**
     * Builds the return for a drag that never reached the expansion: the frame goes from its
     * current translated rect back to secondaryBounds in 300 ms, then clipping is dropped and the
     * controller is told the attempt failed.
     */
    private Animator buildSecondaryTurnBackAnimator() {
        RectF fromBounds = new RectF(
                freeformContainer.getTranslationX(),
                freeformContainer.getTranslationY(),
                freeformContainer.getTranslationX() + freeformContainer.getWidth(),
                freeformContainer.getTranslationY() + freeformContainer.getHeight());
        RectF toBounds = new RectF(this.secondaryBounds);
        BoundsAnimator animator = new BoundsAnimator(freeformContainer, fromBounds, toBounds, 300, new PathInterpolator(0.28f, 0.05f, 0.2f, 1f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                LogUtils.logDebug(TAG, "secondary split turing back animator is canceled.");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                freeformImage.setClipToOutline(false);
                controller.onFailed((PointF) null);
                // Clearing the shared field means playPreDragAnimation finds no set to cancel
                // after this one has ended.
                animatorSet = null;
                LogUtils.logDebug(TAG, "secondary split turing back animator is ended.");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG, "secondary split turing back animator is started.");
                // Drops the Z 50 lift given in the pre-drag step.
                freeformContainer.setZ(0);
            }
        });
        // Stored in the base field, not a local, because that field is what playPreDragAnimation
        // checks and cancels when a new long press starts.
        animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        return animatorSet;
    }

    /**
     * Builds the return after the expansion was shown but the drag ended on the lower side: over
     * 300 ms the top pane goes back to splitPrimaryBounds and the frame to secondaryBounds while
     * both hints fade out; at the end the divider returns and the controller is told the attempt
     * failed.
     */
    private Animator buildAllSplitTurnBackAnimator() {
        RectF fromFullBounds = new RectF(splitIndicateView.getTranslationX(), splitIndicateView.getTranslationY(),
                splitIndicateView.getTranslationX() + splitIndicateView.getWidth(),
                splitIndicateView.getTranslationY() + splitIndicateView.getHeight());
        // Source rect is where the padded layout sits, centred horizontally in the frame: a 1080
        // px frame at translation 0 holding a 700 px layout gives 190 to 890.
        RectF fromFreeformBounds = new RectF(
                freeformContainer.getTranslationX() + (freeformContainer.getWidth() - freeformLayout.getWidth()) / 2f,
                freeformContainer.getTranslationY(),
                freeformContainer.getTranslationX() + (freeformContainer.getWidth() - freeformLayout.getWidth()) / 2f + freeformLayout.getWidth(),
                freeformContainer.getTranslationY() + freeformLayout.getHeight());
        RectF toFullBounds = new RectF(splitPrimaryBounds);
        RectF toFreeformBounds = new RectF(secondaryBounds);
        BoundsAnimator freeformAnimator = new BoundsAnimator(splitIndicateView, fromFullBounds, toFullBounds,
                freeformContainer, fromFreeformBounds, toFreeformBounds,300, new PathInterpolator(0.41f, 0.01f, 0.26f, 1f));
        freeformAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG, "all split turing back animator is started.");
                // A split hint still in progress is jumped to its end so it stops resizing the
                // same views.
                if (splitHintAnimatorSet != null && splitHintAnimatorSet.isRunning()) {
                    splitHintAnimatorSet.end();
                }
                FrameLayout.LayoutParams freeformLayoutParams =
                        (FrameLayout.LayoutParams) freeformLayout.getLayoutParams();
                // Sets the layout to fill the frame again, replacing the fixed hint sizes, so it
                // follows the frame back to secondaryBounds.
                freeformLayoutParams.width = LayoutParams.MATCH_PARENT;
                freeformLayoutParams.height = LayoutParams.MATCH_PARENT;
            }
        });
        ObjectAnimator fullScreenHintAnimator = ObjectAnimator.ofFloat(fullScreenHint, View.ALPHA, 1f, 0f);
        ObjectAnimator freeformIndicateAnimator = ObjectAnimator.ofFloat(freeformIndicate, View.ALPHA, 1f, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                splitIndicateView.setClipToOutline(false);
                freeformImage.setClipToOutline(false);
                dividerImage.setVisibility(View.VISIBLE);
                controller.onFailed((PointF) null);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                freeformImage.setImageResource(R.drawable.ic_gesture_guide_split_secondary);
                freeformContainer.setZ(0);
                fullScreenImage.setImageResource(R.drawable.ic_gesture_guide_split_primary);
                freeformLayout.setPadding(0);
            }
        });
        // Cleared when the animator is built, before it starts.
        fullScreenShown = false;
        animatorSet.playTogether(freeformAnimator, fullScreenHintAnimator, freeformIndicateAnimator);

        return animatorSet;
    }
    
    /**
     * Runs after the long-press delay: cancels a turn-back still running, tells the controller a
     * drag began and disables the guide, then shrinks the frame from secondaryBounds to dragBounds
     * in 350 ms with rounded clipping and a raised Z. Only when it ends does readyForDrag let
     * moves follow the finger.
     */
    private void playPreDragAnimation() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        controller.onDragStart();
        controller.setGuideEnabled(false);
        preDragAnimator = new BoundsAnimator(freeformContainer, new RectF(secondaryBounds), new RectF(dragBounds),
                350, new PathInterpolator(0.28f, 0.05f, 0.2f, 1f));
        // With the 1080 by 1000 example these offsets are 27 and 25 px, the insets shrinkRect
        // applied to dragBounds.
        dragOffsetX = dragBounds.left - secondaryBounds.left;
        dragOffsetY = dragBounds.top - secondaryBounds.top;
        preDragAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                LogUtils.logDebug(TAG, "pre drag split secondary animation is canceled.");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtils.logDebug(TAG, "pre drag split secondary animation is ended.");

                preDragAnimator = null;
                readyForDrag = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG, "pre drag split secondary animation is started.");
                freeformImage.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, freeformImage.getWidth(), freeformImage.getHeight(), hintRadius);
                    }
                });
                freeformImage.setClipToOutline(true);
                // Z 50 lifts the frame above the top pane during the drag, while the divider at Z
                // 1000 stays above it.
                freeformContainer.setZ(50);
            }
        });
        preDragAnimator.start();
    }

    /**
     * Runs the first time the frame passes above the lower pane: marks fullScreenShown, grows the
     * top pane from splitPrimaryBounds to 95% of the screen and resizes the layout from its
     * top-left corner to freeformHintWidth by splitHintHeight, while both blurred hints fade in.
     */
    private void playExpandToFullScreen() {
        fullScreenShown = true;
        Rect toFullBounds = new Rect(0, 0, screenSize.x, screenSize.y);
        shrinkRect(toFullBounds, 0.95f);
        RectF fromFreeformBounds = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformLayout.getWidth(),
                freeformLayout.getTranslationY() + freeformLayout.getHeight());
        RectF toFreeformBounds = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformHintWidth, freeformLayout.getTranslationY() + splitHintHeight);
        BoundsAnimator animator = new BoundsAnimator(splitIndicateView, new RectF(splitPrimaryBounds), new RectF(toFullBounds),
                freeformLayout, fromFreeformBounds, toFreeformBounds, 450, new PathInterpolator(0.4f, 0.07f, 0.54f, 0.5f));
        animator.setAnimateMode(BoundsAnimator.AnimateMode.SIZE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                splitIndicateView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0,
                                splitIndicateView.getWidth(), splitIndicateView.getHeight(), hintRadius);
                    }
                });
                splitIndicateView.setClipToOutline(true);
                // Hides the divider; only the all-split turn-back shows it again.
                dividerImage.setVisibility(View.INVISIBLE);

                fullScreenIndicate.setImageBitmap(appBlurBitmap);
                fullScreenHint.setVisibility(View.VISIBLE);
                // Hints are made visible at alpha 0 so the set's alpha animators fade them in from
                // nothing.
                fullScreenHint.setAlpha(0f);
                freeformIndicate.setVisibility(View.VISIBLE);
                freeformIndicateBg.setImageBitmap(secondaryBlurBitmap);
                freeformIndicateBg.setRoundBorderRadius(hintRadius);
                freeformIndicate.setAlpha(0f);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freeformContainer.getLayoutParams();
                if (layoutParams.height < toFreeformBounds.height()) {
                    layoutParams.height = (int) toFreeformBounds.height();
                }
                // The shadowRange padding is why the hint sizes add 2 * shadowRange.
                freeformLayout.setPadding(shadowRange);
            }
        });
        ObjectAnimator fullScreenHintAnimator = ObjectAnimator.ofFloat(fullScreenHint, View.ALPHA, 0f, 1f);
        ObjectAnimator freeformIndicateAnimator = ObjectAnimator.ofFloat(freeformIndicate, View.ALPHA, 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        // Duration and interpolator set on the set apply to all three children, so the hint fades
        // share the bounds animator's 450 ms and curve.
        animatorSet.setInterpolator(new PathInterpolator(0.4f, 0.07f, 0.54f, 0.5f));
        animatorSet.setDuration(450);
        animatorSet.playTogether(animator, fullScreenHintAnimator, freeformIndicateAnimator);
        animatorSet.start();
    }

    /**
     * Runs when the frame, after the expansion, is dragged past the screen bottom: in 450 ms the
     * top pane shrinks from its current rect to a primary hint rect and the layout resizes from
     * its top-left to the split hint size plus shadow.
     */
    private void playSplitHint() {
        RectF fromFullBounds = new RectF(splitIndicateView.getTranslationX(), splitIndicateView.getTranslationY(),
                splitIndicateView.getTranslationX() + splitIndicateView.getWidth(), splitIndicateView.getTranslationY() + splitIndicateView.getHeight());
        int primaryHintLeft = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_hint_left);
        int primaryHintTop = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_hint_top);
        int primaryHintBottom = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_hint_bottom);
        // The right edge mirrors the left inset, so the hint rect is centred horizontally.
        RectF toFullBounds = new RectF(primaryHintLeft, primaryHintTop, screenSize.x - primaryHintLeft, primaryHintBottom);
        RectF fromFreeformBounds = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + freeformLayout.getWidth(), freeformLayout.getTranslationY() + freeformLayout.getHeight());
        int toHintWidth = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_split_hint_width) + shadowRange * 2;
        int toHintHeight = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_split_hint_height) + shadowRange * 2;
        RectF toFreeformBounds = new RectF(freeformLayout.getTranslationX(), freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() + toHintWidth, freeformLayout.getTranslationY() + toHintHeight);
        BoundsAnimator animator = new BoundsAnimator(splitIndicateView, fromFullBounds, toFullBounds,
                freeformLayout, fromFreeformBounds, toFreeformBounds,450, new PathInterpolator(0.25f, 1f, 0.25f, 1f));
        animator.setAnimateMode(BoundsAnimator.AnimateMode.SIZE);
        // Set before starting so the next drag check does not start a second hint.
        splitHintShown = true;

        splitHintAnimatorSet = new AnimatorSet();
        splitHintAnimatorSet.play(animator);
        splitHintAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtils.logDebug(TAG, "split hint animator is ended.");
                // Clearing the field stops playDismissSplitHint from ending a finished set.
                splitHintAnimatorSet = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG, "split hint animator is started.");
                if (dismissHintAnimator != null && dismissHintAnimator.isRunning()) {
                    // Jumps a running dismissal to its end so the two animators do not resize the
                    // same views together.
                    dismissHintAnimator.end();
                }
            }
        });
        splitHintAnimatorSet.start();
    }

    /**
     * Reverses the split hint when the frame goes above the lower pane again: the top pane returns
     * to 95% of the screen and the layout to freeformHintWidth by splitHintHeight, re-centred
     * horizontally on its current centre.
     */
    private void playDismissSplitHint() {
        RectF fromFullBounds = new RectF(splitIndicateView.getTranslationX(), splitIndicateView.getTranslationY(),
                splitIndicateView.getTranslationX() + splitIndicateView.getWidth(),
                splitIndicateView.getTranslationY() + splitIndicateView.getHeight());
        Rect toFullBounds = new Rect(0, 0, screenSize.x, screenSize.y);
        shrinkRect(toFullBounds, 0.95f);
        RectF fromFreeformBounds = new RectF(freeformLayout.getTranslationX(),
                freeformLayout.getTranslationY(), freeformLayout.getTranslationX() + freeformLayout.getWidth(),
                freeformLayout.getTranslationY() + freeformLayout.getHeight());

        // Shifting left by half the width change keeps the centre: at translation 100 with width
        // 500 growing to 700, the rect spans 0 to 700, centre 350 as before.
        RectF toFreeformBounds = new RectF(
                freeformLayout.getTranslationX() - (freeformHintWidth - freeformLayout.getWidth()) / 2f,
                freeformLayout.getTranslationY(),
                freeformLayout.getTranslationX() - (freeformHintWidth - freeformLayout.getWidth()) / 2f + freeformHintWidth, freeformLayout.getTranslationY() + splitHintHeight);
        dismissHintAnimator = new BoundsAnimator(splitIndicateView, fromFullBounds, new RectF(toFullBounds),
                freeformLayout, fromFreeformBounds, toFreeformBounds, 450, new PathInterpolator(0.4f, 0.07f, 0.54f, 0.5f));
        ((BoundsAnimator) dismissHintAnimator).setAnimateMode(BoundsAnimator.AnimateMode.SIZE);
        dismissHintAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtils.logDebug(TAG, "dismiss split hint animator is ended.");
                dismissHintAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtils.logDebug(TAG, "dismiss split hint animator is started.");
                if (splitHintAnimatorSet != null && splitHintAnimatorSet.isRunning()) {
                    splitHintAnimatorSet.end();
                }
            }
        });
        // Cleared before starting so later drag checks can play the hint again.
        splitHintShown = false;
        dismissHintAnimator.start();
    }

    /**
     * Posted 100 ms after a down inside touchArea and removed on up, so only a press held that
     * long starts the pre-drag.
     */
    private final Runnable longPressRunnable = () -> playPreDragAnimation();

    /**
     * Posted by onTouchMove only when none is pending, so a burst of moves yields one check; each
     * threshold starts the expansion, split hint or dismissal only when the matching flag shows it
     * is not already in that state.
     */
    private final Runnable dragCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDraggedAboveTop()) {
                draggedUp = true;
                if (!fullScreenShown) {
                    playExpandToFullScreen();
                }
                if (splitHintShown) {
                    playDismissSplitHint();
                }
            } else if (isDraggedBelowBottom()) {
                draggedUp = false;
                if (fullScreenShown) {
                    if (!splitHintShown) {
                        playSplitHint();
                    }
                }
            }
        }
    };

    /**
     * Posted once per up and decides the outcome: upward ends in the split-enter animation;
     * otherwise the all-split turn-back after an expansion, an immediate failure if the pre-drag
     * never finished, or the lower-pane turn-back. The guide is re-enabled in every branch.
     */
    private final Runnable releaseRunnable = new Runnable() {
        @Override
        public void run() {
            Animator animator;
            if (preDragAnimator != null && preDragAnimator.isRunning()) {
                // A shrink still running is cancelled so it stops moving the frame before the
                // release animation starts.
                preDragAnimator.cancel();
            }
            if (draggedUp) {
                animator = buildSplitEnterAnimator();
                animator.start();
            } else {
                if (fullScreenShown) {
                    animator = buildAllSplitTurnBackAnimator();
                    animator.start();
                } else if (!readyForDrag) {
                    controller.onFailed((PointF) null);
                } else {
                    animator = buildSecondaryTurnBackAnimator();
                    animator.start();
                }
                readyForDrag = false;
            }
            controller.setGuideEnabled(true);
        }
    };

    /**
     * Decodes the lower-pane and full-screen app images and builds blurred copies with the
     * arguments 0.1f and 25f; it runs through TaskLoader from createViews.
     */
    private void loadBitmaps() {
        secondaryBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.multiwindow_gesture_guide_split_secondary);
        secondaryBlurBitmap = createScaledBlurredBitmap(context, secondaryBitmap, 0.1f, 25f);
        appBlurBitmap = createScaledBlurredBitmap(context, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.gesture_guide_split_app), 0.1f, 25f);
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        // When the down misses touchArea, touchStarted stays false and the rest of the gesture is
        // ignored.
        touchStarted = isInStartRegion(event.getX(), event.getY());
        if (!touchStarted) {
            return;
        }

        mainHandler.postDelayed(longPressRunnable, 100);

        // downX and downY anchor the drag deltas computed in onTouchMove.
        downX = lastX = event.getX();
        downY = lastY = event.getY();
    }

    @Override
    protected boolean isInStartRegion(float touchX, float touchY) {
        return touchArea.contains(touchX, touchY);
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Moves the frame with the finger once the pre-drag has finished. X is the finger delta plus
     * dragOffsetX; Y also adds secondaryBounds.top because the frame rests at that top. Example:
     * with no finger movement the frame sits at (27, top + 25), the corner of dragBounds in the
     * 1080 by 1000 example.
     */
    @Override
    public void onTouchMove(MotionEvent event) {
        if (!touchStarted) {
            return;
        }

        if (!readyForDrag) {
            return;
        }

        deltaX = event.getX() - downX + dragOffsetX;
        deltaY = event.getY() - downY + dragOffsetY;
        freeformContainer.setTranslationX(deltaX);
        freeformContainer.setTranslationY(deltaY + secondaryBounds.top);
        // Queues at most one pending check, coalescing rapid moves into one threshold test.
        if (!mainHandler.hasCallbacks(dragCheckRunnable)) {
            mainHandler.post(dragCheckRunnable);
        }
        lastX = event.getX();
        lastY = event.getY();
    }

    /**
     * Builds the scene, with the top pane at splitPrimaryBounds, the frame for the lower pane at
     * secondaryBounds and the divider, and derives the bounds, radius and hint sizes the animators
     * read; bitmap loading is queued rather than done here.
     */
    @Override
    public void createViews() {
        shadowRange = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_shadow_range);
        controller.updateRect(touchArea);
        splitPrimaryBounds.set(0, 0, screenSize.x, context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_split_to_freeform_primary_bottom));
        secondaryBounds.set(0, context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_secondary_top),
                screenSize.x, screenSize.y);
        dragBounds.set(secondaryBounds);
        // The 95% rect that the pre-drag animation shrinks the frame to.
        shrinkRect(dragBounds, 0.95f);
        splitIndicateView = inflateLayout(R.layout.multiwindow_gesture_guide_container_split_indicate);
        fullScreenImage = splitIndicateView.findViewById(R.id.gesture_guide_fullscreen);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(splitPrimaryBounds.width(), splitPrimaryBounds.height());
        splitIndicateView.setLayoutParams(layoutParams);
        fullScreenImage.setLayoutParams(layoutParams);
        fullScreenImage.setImageResource(R.drawable.ic_gesture_guide_split_primary);
        fullScreenHint = splitIndicateView.findViewById(R.id.gesture_guide_fullscreen_hint);
        fullScreenIndicate = splitIndicateView.findViewById(R.id.gesture_guide_fullscreen_indicate);
        addViewToContainer(splitIndicateView);
        freeformContainer = (FrameLayout) inflateLayout(R.layout.multiwindow_gesture_guide_container_freeform_indicate);
        freeformLayout = freeformContainer.findViewById(R.id.gesture_guide_freeform_layout);
        freeformLayout.setPadding(0);
        freeformImage = freeformLayout.findViewById(R.id.gesture_guide_freeform_view);
        freeformImage.setScaleType(ImageView.ScaleType.FIT_XY);
        freeformImage.setImageResource(R.drawable.ic_gesture_guide_split_secondary);
        freeformIndicateBg = freeformLayout.findViewById(R.id.gesture_guide_freeform_indicate_bg);
        freeformIndicate = freeformLayout.findViewById(R.id.gesture_guide_freeform_indicate);
        FrameLayout.LayoutParams freeformContainerLayoutParams = (FrameLayout.LayoutParams) freeformContainer.getLayoutParams();
        freeformContainerLayoutParams.width = secondaryBounds.width();
        freeformContainerLayoutParams.height = secondaryBounds.height();
        // The frame is placed by translation only; onTouchMove and both threshold tests rely on
        // translationY starting at secondaryBounds.top.
        freeformContainer.setTranslationY(secondaryBounds.top);
        addViewToContainer(freeformContainer);

        dividerImage = new ImageView(context);
        dividerImage.setImageResource(R.drawable.ic_gesture_guide_split_divider);
        dividerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dividerImage.setLayoutParams(layoutParams);
        dividerImage.setTranslationY(context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_primary_bottom));
        // Z 1000 keeps the divider above the frame even when it is lifted to Z 50.
        dividerImage.setZ(1000);
        addViewToContainer(dividerImage);

        TaskLoader.getInstance().post(() -> loadBitmaps());
        this.hintRadius = context.getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_hint_radius);
        // Hint sizes include the shadow padding on both sides, matching the padding set on
        // freeformLayout while hinting.
        this.freeformHintWidth = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_hint_width) + 2 * shadowRange;
        this.splitHintHeight = context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_freeform_to_split_split_hint_height) + 2 * shadowRange;
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        if (!touchStarted) {
            return;
        }

        // Removing the long-press callback means a release within 100 ms never starts the
        // pre-drag.
        mainHandler.removeCallbacks(longPressRunnable);
        // Posted only when not already pending, so one up yields one release decision.
        if (!mainHandler.hasCallbacks(releaseRunnable)) {
            mainHandler.post(releaseRunnable);
        }
    }

    /**
     * Recycles each of the three bitmaps that exists and is not already recycled.
     */
    @Override
    public void onShow() {
        if (secondaryBitmap != null && !secondaryBitmap.isRecycled()) {
            secondaryBitmap.recycle();
        }
        if (secondaryBlurBitmap != null && !secondaryBlurBitmap.isRecycled()) {
            secondaryBlurBitmap.recycle();
        }
        if (appBlurBitmap != null && !appBlurBitmap.isRecycled()) {
            appBlurBitmap.recycle();
        }
    }

    @Override
    public void onHide() {

    }
}
