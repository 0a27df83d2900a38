/*
 * Owns the tip overlay for the gesture guide: the inflated popup with primary, secondary and
 * completion texts, an exit button, and one pulsing indicator image per gesture. The constructor
 * inflates the layout, places the five indicators and hands them to a GuideAnimator. showIndicator
 * and hideIndicator share currentAnimator, so a new loop always cancels the previous one.
 * updateTipText and showCompleteText move the same text views between their "instruction" and
 * "done" states by alpha. setTipAttached swaps the live layout for a bitmap snapshot and back,
 * keeping its position in the root layout in tipIndex.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GestureGuideContract.GestureType;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

/**
 * Gesture tip view class that will be added to guide view.
 */

public class GestureTipView {
    private static final String TAG = "g";
    private GuideView host;
    private Context context;
    private GuideAnimator indicatorAnimations;

    /**
     * Indicators keyed by GestureType ordinal, so moveIndicator and getIndicatorBounds can find
     * the view for a gesture without a switch.
     */
    private SparseArray<WeakReference<ImageView>> indicatorRefs = new SparseArray<>();
    private Point screenSize;

    private RelativeLayout tipLayout;
    private TextView primaryText;
    private TextView secondaryText;
    private TextView completeText;
    private ImageView exitButton;

    private ImageView enterIndicator;
    private ImageView hangupIndicator;
    private ImageView fullscreenIndicator;
    private ImageView splitIndicator;
    private ImageView freeformIndicator;

    private ImageView tipBackground;
    /**
     * Child position of tipLayout in the root layout, saved when it is detached so re-attaching
     * puts it back at the same depth; it is 0 until the first detach.
     */
    private int tipIndex;

    private Animator currentAnimator;

    public GestureTipView(GuideView host) {
        this.host = host;
        this.context = host.getContext();
        this.screenSize = this.host.getScreenSize();

        int freeformWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_indicator_freeform_width);
        int freeformHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_indicator_freeform_height);
        int indicatorSize = context.getResources()
                .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_indicator_size);
        tipLayout = (RelativeLayout) this.host.inflateView(R.layout.gesture_guide_popup_tip);
        // Z 1001 keeps the tip above the guide pages and the background added at Z -1.
        tipLayout.setZ(1001.0f);
        this.host.addView(tipLayout);
        primaryText = tipLayout.findViewById(R.id.gesture_tip_primary);
        this.secondaryText = tipLayout.findViewById(R.id.gesture_tip_secondary);
        this.completeText = tipLayout.findViewById(R.id.gesture_tip_complete);
        this.exitButton = tipLayout.findViewById(R.id.gesture_guide_exit_btn);
        this.exitButton.setOnClickListener(v -> onExitClicked(v));

        Drawable indicator = context.getDrawable(R.drawable.ic_gesture_indicator);
        enterIndicator = new ImageView(context);
        enterIndicator.setImageDrawable(indicator);
        RelativeLayout.LayoutParams enterLL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The enter indicator is pinned to the bottom of the tip layout and, unlike the others,
        // starts visible.
        enterLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tipLayout.addView(enterIndicator, enterLL);
        indicatorRefs.put(GestureType.ENTER_FREEFORM.ordinal(),
                new WeakReference<>(enterIndicator));

        hangupIndicator = new ImageView(context);
        hangupIndicator.setImageDrawable(indicator);
        RelativeLayout.LayoutParams hangupLl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the indicator on the bottom-left corner of a freeform-sized window centred on
        // screen. For a 1080x2340 screen, 600x900 window and 120 px indicator: X =
        // (1080-600-120)/2 = 180, which is the window's left edge 240 minus half the indicator; Y
        // = (2340-900-120)/2+900 = 1560, its bottom edge 1620 minus 60.
        hangupIndicator.setTranslationX((screenSize.x - freeformWidth - indicatorSize) / 2f);
        hangupIndicator.setTranslationY((screenSize.y - freeformHeight - indicatorSize) / 2f
                + freeformHeight);
        hangupIndicator.setVisibility(View.INVISIBLE);
        tipLayout.addView(hangupIndicator, hangupLl);
        indicatorRefs.put(GestureType.FREEFORM_HANGUP.ordinal(),
                new WeakReference<>(hangupIndicator));

        fullscreenIndicator = new ImageView(context);
        fullscreenIndicator.setImageDrawable(indicator);
        RelativeLayout.LayoutParams fullscreenLl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Same corner placement as the hang-up indicator, so both gestures start from the window's
        // bottom-left corner.
        fullscreenIndicator.setTranslationX((screenSize.x - freeformWidth - indicatorSize) / 2f);
        fullscreenIndicator.setTranslationY((screenSize.y - freeformHeight - indicatorSize) / 2f
                + freeformHeight);
        fullscreenIndicator.setVisibility(View.INVISIBLE);
        tipLayout.addView(fullscreenIndicator, fullscreenLl);
        indicatorRefs.put(GestureType.FREEFORM_TO_FULLSCREEN.ordinal(),
                new WeakReference<>(fullscreenIndicator));

        splitIndicator = new ImageView(context);
        splitIndicator.setImageDrawable(indicator);
        RelativeLayout.LayoutParams splitLl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The split and split-to-freeform indicators are centred horizontally and pushed down by a
        // fixed dimension instead of using the screen size.
        splitIndicator.setTranslationY(context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_indicator_freeform_to_split_top));
        splitLl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        splitIndicator.setVisibility(View.INVISIBLE);
        tipLayout.addView(splitIndicator, splitLl);
        indicatorRefs.put(GestureType.FREEFORM_TO_SPLIT.ordinal(),
                new WeakReference<>(splitIndicator));

        freeformIndicator = new ImageView(context);
        freeformIndicator.setImageDrawable(indicator);
        RelativeLayout.LayoutParams freeformLl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        freeformLl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        freeformIndicator.setTranslationY(context.getResources().getDimensionPixelSize(
                R.dimen.multiwindow_gesture_guide_indicator_split_to_freeform_top));
        freeformIndicator.setVisibility(View.INVISIBLE);
        tipLayout.addView(freeformIndicator, freeformLl);
        indicatorRefs.put(GestureType.SPLIT_TO_FREEFORM.ordinal(),
                new WeakReference<>(freeformIndicator));

        indicatorAnimations = new GuideAnimator(
                enterIndicator, hangupIndicator, fullscreenIndicator, splitIndicator,
                freeformIndicator);

        // Image that stands in for the tip while the tip layout is detached; it is filled in by
        // setTipAttached(false).
        tipBackground = new ImageView(this.context);
    }

    private void onExitClicked(View view) {
        host.finishActivity();
    }

    /**
     * Start the looping indicator animation for the given gesture.
     */
    public void showIndicator(GestureType type) {
        // The previous loop is cancelled even if the new type has no animator, in which case
        // currentAnimator still points at the cancelled one.
        Animator prevAnimator = currentAnimator;
        if (prevAnimator != null) {
            prevAnimator.cancel();
        }
        Animator animatorSet = indicatorAnimations.getGestureAnimator(type);
        if (animatorSet == null) return;
        // Looping is turned on before starting so the set repeats until hideIndicator switches it
        // off.
        indicatorAnimations.setLoopEnabled(true);
        currentAnimator = animatorSet;
        animatorSet.start();
    }

    /**
     * Offset target indicator's current position.
     */
    public void moveIndicator(GestureType type, PointF offset) {
        // Translations add up, so repeated calls keep shifting the indicator from wherever it is
        // now.
        WeakReference<ImageView> indicatorRef = indicatorRefs.get(type.ordinal());
        if (indicatorRef != null) {
            View indicator = indicatorRef.get();
            indicator.setTranslationX(indicator.getTranslationX() + offset.x);
            indicator.setTranslationY(indicator.getTranslationY() + offset.y);
        }
    }

    /**
     * Get on-screen bounds of target indicator.
     */
    public void getIndicatorBounds(GestureType type, RectF indicatorBounds) {
        // The rect uses the measured size, so before layout it collapses to a point at the view's
        // screen location. Unknown types or a null rect leave indicatorBounds unchanged.
        int[] locationOnScreen = new int[2];
        WeakReference<ImageView> indicatorRef = indicatorRefs.get(type.ordinal());
        if (indicatorRef != null && indicatorBounds != null) {
            indicatorRef.get().getLocationOnScreen(locationOnScreen);
            indicatorBounds.set(locationOnScreen[0], locationOnScreen[1],
                    locationOnScreen[0] + indicatorRef.get().getMeasuredWidth(),
                    locationOnScreen[1] + indicatorRef.get().getMeasuredHeight());
        }
    }

    /**
     * Immediately report success to the callback.
     */
    public void invokeCallback(Consumer<Boolean> callback) {
        // Synchronous: the callback must not be null and always receives true.
        callback.accept(true);
    }

    /**
     * Detaching snapshots the tip's first child into a bitmap and shows that at the top margin in
     * place of the live layout; attaching restores the layout at its saved index and removes the
     * snapshot.
     */
    public void setTipAttached(boolean attached) {
        if (attached) {
            // Removing first avoids adding a view that already has a parent; the saved index puts
            // it back at its old stacking position.
            host.getRootLayout().removeView(tipLayout);
            host.getRootLayout().addView(tipLayout, tipIndex);
            host.removeView(tipBackground);
        } else {
            View tipView = tipLayout.getChildAt(0);
            // The drawing cache is only enabled for the copy; createBitmap makes an independent
            // bitmap so it survives disabling the cache.
            tipView.setDrawingCacheEnabled(true);
            Bitmap fullscreenTip = Bitmap.createBitmap(tipView.getDrawingCache());
            tipView.setDrawingCacheEnabled(false);

            // Removing any earlier snapshot before re-adding prevents adding the same view twice
            // on repeated detaches.
            host.removeView(tipBackground);
            tipBackground.setImageBitmap(fullscreenTip);
            tipBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(tipView.getWidth(),
                    tipView.getHeight());
            fll.gravity = Gravity.CENTER_HORIZONTAL;
            fll.topMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_tip_top_margin);
            tipBackground.setLayoutParams(fll);
            host.addView(tipBackground);
            // The index has to be read before removal, since afterwards tipLayout is no longer a
            // child.
            tipIndex = host.getRootLayout().indexOfChild(tipLayout);
            host.removeView(tipLayout);
        }
    }

    /**
     * Make complete text view visible.
     * @param freeform true to show the complete text, false to show the successful text
     * @param onCompleted optional callback called after the text view is shown
     */
    public void showCompleteText(boolean freeform, Consumer<Boolean> onCompleted) {
        // Load corresponding complete text.
        int text = freeform
                ? R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_complete
                : R.string
                        .string_vivo_smartmultiwindow_freeform_gesture_guide_successful;
        String completeMessage = context.getString(text);

        // Timeline of the set: primary and secondary texts fade out over 0–150 ms, while the
        // completion text fades in and the exit button fades out over 100–350 ms; the shared ease
        // curve applies to every child.
        PathInterpolator interpolator = new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f);
        ObjectAnimator hidePrimary = ObjectAnimator.ofFloat(primaryText, "alpha",
                1.0f, 0.0f);
        hidePrimary.setDuration(150L);
        ObjectAnimator hideSecondary = ObjectAnimator.ofFloat(secondaryText, "alpha",
                1.0f, 0.0f);
        hideSecondary.setDuration(150L);
        ObjectAnimator showComplete = ObjectAnimator.ofFloat(completeText, "alpha",
                0.0f, 1.0f);
        showComplete.setStartDelay(100L);
        showComplete.setDuration(250L);
        ObjectAnimator hideExit = ObjectAnimator.ofFloat(exitButton, "alpha", 1.0f, 0.0f);
        hideExit.setStartDelay(100L);
        hideExit.setDuration(250L);

        AnimatorSet aS = new AnimatorSet();
        aS.setInterpolator(interpolator);
        aS.playTogether(hidePrimary, hideSecondary, showComplete, hideExit);
        aS.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Text and visibility are set at start so the completion view is ready before its
                // alpha starts to rise.
                GestureTipView.this.completeText.setText(completeMessage);
                GestureTipView.this.completeText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (onCompleted != null) {
                    // The callback runs before the exit button is hidden, and always receives
                    // true.
                    onCompleted.accept(true);
                }
                // The button ends fully transparent but would still take clicks, so it is also
                // made invisible.
                GestureTipView.this.exitButton.setVisibility(View.INVISIBLE);
            }
        });
        aS.start();
    }

    /**
     * Hide the indicator for selected gesture.
     */
    public void hideIndicator(GestureType type) {
        Animator prevAnimator = currentAnimator;
        // Looping is switched off first so the indicator does not keep repeating after this call.
        // A running loop is cancelled and cleared; otherwise the type's one-shot fade animator is
        // played.
        indicatorAnimations.setLoopEnabled(false);

        if (prevAnimator != null && prevAnimator.isRunning()) {
            prevAnimator.cancel();
            currentAnimator = null;
        } else {
            indicatorAnimations.getFadeAnimator(type).start();
        }
    }

    /**
     * Update text view of the tip layout.
     */
    public void updateTipText(GestureType type) {
        // Types without a case leave the texts untouched.
        Pair<Integer, Integer> textResourceId = null;
        switch (type) {
            case ENTER_FREEFORM:
                textResourceId = new Pair<>(
                        R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_enter_freeform_primary,
                        R.string
                                .string_vivo_smartmultiwindow_freeform_gesture_guide_enter_freeform_second);
                break;
            case FREEFORM_HANGUP:
                textResourceId = new Pair<>(
                        R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_minimize_freeform_primary,
                        R.string
                                .string_vivo_smartmultiwindow_freeform_gesture_guide_minimize_freeform_second);
                break;
            case FREEFORM_TO_FULLSCREEN:
                textResourceId = new Pair<>(
                        R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_freeform_to_fullscreen_primary,
                        R.string
                                .string_vivo_smartmultiwindow_freeform_gesture_guide_freeform_to_fullscreen_second);
                break;
            case FREEFORM_TO_SPLIT:
                textResourceId = new Pair<>(
                        R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_freeform_to_split_primary,
                        R.string
                                .string_vivo_smartmultiwindow_freeform_gesture_guide_freeform_to_split_second);
                break;
            case SPLIT_TO_FREEFORM:
                textResourceId = new Pair<>(
                        R.string.string_vivo_smartmultiwindow_freeform_gesture_guide_split_to_freeform_primary,
                        R.string
                                .string_vivo_smartmultiwindow_freeform_gesture_guide_split_to_freeform_second);
                break;
        }

        if (textResourceId == null) return;
        primaryText.setText(context.getString(textResourceId.first));
        secondaryText.setText(context.getString(textResourceId.second));
        // Restores the alphas and exit button that showCompleteText faded out, so a new step
        // starts with instructions shown and the completion text hidden.
        primaryText.setAlpha(1.0F);
        secondaryText.setAlpha(1.0F);
        completeText.setAlpha(0.0F);
        exitButton.setAlpha(1.0F);
        exitButton.setVisibility(View.VISIBLE);
    }
}
