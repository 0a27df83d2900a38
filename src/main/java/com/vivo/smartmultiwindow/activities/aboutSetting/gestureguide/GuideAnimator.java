/*
 * Builds and holds, for each taught gesture, a demonstration animation of its indicator view and a
 * short fade-out. Each demonstration sets its view to alpha 0 and VISIBLE when it starts, restarts
 * itself on end while loopEnabled is set, and runs the same gesture's fade-out when cancelled.
 * Callers fetch animators by gesture type and toggle looping. Types without an entry, such as
 * DEFAULT, give null.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.ArrayMap;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.vivo.smartmultiwindow.R;

import java.util.Map;

public class GuideAnimator {

    /**
     * Both maps are filled by the constructor with exactly the five non-DEFAULT gesture types as
     * keys.
     */
    private Map<GestureGuideContract.GestureType, Animator> fadeAnimators = new ArrayMap();
    private Map<GestureGuideContract.GestureType, Animator> gestureAnimators = new ArrayMap();
    /**
     * Read in every demonstration's end listener. Clear it before cancel(), because
     * Animator.cancel also fires onAnimationEnd, which would otherwise restart the loop.
     */
    private boolean loopEnabled;

    private static final String TAG = "e";

    /**
     * Every fade must be in fadeAnimators before the demonstrations are built, since each builder
     * captures its fade from that map; a missing entry would leave cancel with no fade to run.
     */
    public GuideAnimator(View ENTER_FREEFORM, View FREEFORM_HANGUP, View FREEFORM_TO_FULLSCREEN, View FREEFORM_TO_SPLIT, View SPLIT_TO_FREEFORM) {
        // enterFreeformView
        this.fadeAnimators.put(GestureGuideContract.GestureType.ENTER_FREEFORM, createFadeOut(ENTER_FREEFORM));
        // minimizeFreeformView
        this.fadeAnimators.put(GestureGuideContract.GestureType.FREEFORM_HANGUP, createFadeOut(FREEFORM_HANGUP));
        // freeformToFullscreenView
        this.fadeAnimators.put(GestureGuideContract.GestureType.FREEFORM_TO_FULLSCREEN, createFadeOut(FREEFORM_TO_FULLSCREEN));
        // freeformToSplitView
        this.fadeAnimators.put(GestureGuideContract.GestureType.FREEFORM_TO_SPLIT, createFadeOut(FREEFORM_TO_SPLIT));
        // splitToFreeformView
        this.fadeAnimators.put(GestureGuideContract.GestureType.SPLIT_TO_FREEFORM, createFadeOut(SPLIT_TO_FREEFORM));

        // The first three demonstrations move the view, while the two split gestures only fade in
        // and out in place.
        this.gestureAnimators.put(GestureGuideContract.GestureType.ENTER_FREEFORM, createEnterAnimator(ENTER_FREEFORM));
        this.gestureAnimators.put(GestureGuideContract.GestureType.FREEFORM_HANGUP, createHangupAnimator(FREEFORM_HANGUP));
        this.gestureAnimators.put(GestureGuideContract.GestureType.FREEFORM_TO_FULLSCREEN, createFullscreenAnimator(FREEFORM_TO_FULLSCREEN));
        this.gestureAnimators.put(GestureGuideContract.GestureType.FREEFORM_TO_SPLIT, createLoopAnimator(FREEFORM_TO_SPLIT, GestureGuideContract.GestureType.FREEFORM_TO_SPLIT));
        this.gestureAnimators.put(GestureGuideContract.GestureType.SPLIT_TO_FREEFORM, createLoopAnimator(SPLIT_TO_FREEFORM, GestureGuideContract.GestureType.SPLIT_TO_FREEFORM));
    }

    /**
     * Fades from the current alpha to 0 over 150 ms on an ease-in-out curve, and sets the view
     * INVISIBLE both when the fade starts and when it ends.
     */
    private Animator createFadeOut(View view) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f});
        fadeOut.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.67f, 1));
        fadeOut.setDuration(150L);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        return fadeOut;
    }

    private Animator createLoopAnimator(View view, GestureGuideContract.GestureType gestureType) {
        // The fade is looked up by the passed type, so callers must pass the type that matches the
        // view.
        Animator fadeOut = this.fadeAnimators.get(gestureType);

        ObjectAnimator appearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f, 1.0f});
        // (0.25, 0.1, 0.25, 1) is the standard CSS ease curve.
        appearFade.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        appearFade.setStartDelay(400L);
        appearFade.setDuration(500L);

        ObjectAnimator disappearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f});
        disappearFade.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.67f, 1));
        disappearFade.setStartDelay(400L);
        disappearFade.setDuration(500L);

        AnimatorSet gestureAnimator = new AnimatorSet();
        // One cycle lasts 1800 ms: a 400 ms wait, a 500 ms fade in, a 400 ms wait and a 500 ms
        // fade out.
        gestureAnimator.playSequentially(new Animator[]{appearFade, disappearFade});
        gestureAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Alpha is forced to 0 before the view is made VISIBLE, so it does not show at its
                // old alpha during the start delay.
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (loopEnabled) {
                    // Calling start() inside onAnimationEnd replays the whole set from its first
                    // child.
                    animation.start();
                }
            }

            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (fadeOut != null) {
                    fadeOut.start();
                }
            }
        });
        return gestureAnimator;
    }

    /**
     * Timeline: a 300 ms wait, a 200 ms fade in, a 700 ms move along X and Y together, and a 200
     * ms fade out, for 1400 ms per cycle. The move always starts from translation 0.
     */
    private Animator createEnterAnimator(View view) {
        Animator fadeOut = this.fadeAnimators.get(GestureGuideContract.GestureType.ENTER_FREEFORM);

        ObjectAnimator appearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f, 1.0f});
        appearFade.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        appearFade.setStartDelay(300L);
        appearFade.setDuration(200L);

        // Both offsets are dimension resources in whole pixels, and positive values move the view
        // right and down.
        ObjectAnimator translateXAnim = ObjectAnimator.ofFloat(view, "translationX", new float[]{0.0f, view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_indicator_anim_translate_x)});
        translateXAnim.setDuration(700L);
        ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(view, "translationY", new float[]{0.0f, (float) view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_indicator_anim_translate_y)});
        translateYAnim.setDuration(700L);

        ObjectAnimator disappearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f});
        disappearFade.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.67f, 1));
        disappearFade.setDuration(200L);

        AnimatorSet gestureAnimator = new AnimatorSet();
        // playSequentially links appear to translateX, with() runs translateY alongside it, and
        // after() queues the fade-out behind translateX, so the order is appear, move, disappear.
        gestureAnimator.playSequentially(new Animator[]{appearFade, translateXAnim});
        gestureAnimator.play(translateXAnim).with(translateYAnim);
        gestureAnimator.play(disappearFade).after(translateXAnim);
        gestureAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                // Translation is reset before a possible restart, so each loop moves from the same
                // spot.
                view.setTranslationX(0.0f);
                view.setTranslationY(0.0f);
                if (loopEnabled) {
                    animation.start();
                }
            }

            public void onAnimationCancel(Animator animation) {
                if (fadeOut != null) {
                    fadeOut.start();
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });
        return gestureAnimator;
    }

    /**
     * The origin translations are captured once, when the animator is built, and each loop end
     * restores them, overwriting any later change.
     */
    private Animator createHangupAnimator(final View view) {
        final float originTranslationX = view.getTranslationX();
        final float originTranslationY = view.getTranslationY();
        // Example: with a default width of 300 px and a minimum width of 120 px, minHangupScaleX
        // is 180, so the view moves 180 px right. The height difference moves it up in the same
        // way.
        int minHangupScaleX = view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_width) - view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_minimize_freeform_min_width);
        int minHangupScaleY = view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_height) - view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_minimize_freeform_min_height);
        final Animator fadeOut = this.fadeAnimators.get(GestureGuideContract.GestureType.FREEFORM_HANGUP);

        ObjectAnimator appearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f, 1.0f});
        appearFade.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        appearFade.setStartDelay(300L);
        appearFade.setDuration(200L);

        ObjectAnimator translateXAnim = ObjectAnimator.ofFloat(view, "translationX", new float[]{originTranslationX, (float) (minHangupScaleX + originTranslationX)});
        translateXAnim.setDuration(700L);
        ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(view, "translationY", new float[]{originTranslationY, originTranslationY - ((float) minHangupScaleY)});
        translateYAnim.setDuration(700L);

        ObjectAnimator disappearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f});
        disappearFade.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.67f, 1));
        disappearFade.setDuration(200L);

        AnimatorSet gestureAnimator = new AnimatorSet();
        gestureAnimator.playSequentially(new Animator[]{appearFade, translateXAnim});
        gestureAnimator.play(translateXAnim).with(translateYAnim);
        gestureAnimator.play(disappearFade).after(translateXAnim);
        gestureAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                // Returns the view to the captured origin, not to 0, before looping.
                view.setTranslationX(originTranslationX);
                view.setTranslationY(originTranslationY);
                if (loopEnabled) {
                    animation.start();
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
                if (fadeOut != null) {
                    fadeOut.start();
                }
            }
        });
        return gestureAnimator;
    }

    private Animator createFullscreenAnimator(final View view) {
        final Animator fadeOut = this.fadeAnimators.get(GestureGuideContract.GestureType.FREEFORM_TO_FULLSCREEN);
        final float originTranslateX = view.getTranslationX();
        final float originTranslatey = view.getTranslationY();
        // Half the width difference, kept as a float. With a max width of 601 px and a default of
        // 300 px, (601 - 300) / 2 = 150.5 px, and the view moves that far left while moving down
        // by the full height difference.
        float hangupScaleX = (((float) (view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_fullscreen_max_width) - view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_width))) * 1.0f) / 2.0f;
        int hangupScaleY = view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_fullscreen_max_height) - view.getContext().getResources().getDimensionPixelSize(R.dimen.multiwindow_gesture_guide_freeform_to_split_freeform_default_height);

        ObjectAnimator appearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f, 1.0f});
        appearFade.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        appearFade.setStartDelay(300L);
        appearFade.setDuration(200L);

        ObjectAnimator translateXAnim = ObjectAnimator.ofFloat(view, "translationX", new float[]{originTranslateX, originTranslateX - hangupScaleX});
        translateXAnim.setDuration(700L);
        ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(view, "translationY", new float[]{originTranslatey, ((float) hangupScaleY) + originTranslatey});
        translateYAnim.setDuration(700L);

        ObjectAnimator disappearFade = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f});
        disappearFade.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.67f, 1));
        disappearFade.setDuration(200L);

        AnimatorSet gestureAnimator = new AnimatorSet();
        gestureAnimator.playSequentially(new Animator[]{appearFade, translateXAnim});
        gestureAnimator.play(translateXAnim).with(translateYAnim);
        gestureAnimator.play(disappearFade).after(translateXAnim);
        gestureAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                // Restores the translations captured at build time before any restart.
                view.setTranslationX(originTranslateX);
                view.setTranslationY(originTranslatey);
                if (loopEnabled) {
                    animation.start();
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
                if (fadeOut != null) {
                    fadeOut.start();
                }
            }
        });
        return gestureAnimator;
    }


    /**
     * Returns null for DEFAULT, so callers must check before starting.
     */
    public Animator getGestureAnimator(GestureGuideContract.GestureType gestureType) {
        return this.gestureAnimators.get(gestureType);
    }

    /**
     * Takes effect for all five demonstrations at their next end event.
     */
    public void setLoopEnabled(boolean enable) {
        this.loopEnabled = enable;
    }

    public Animator getFadeAnimator(GestureGuideContract.GestureType gestureType) {
        return this.fadeAnimators.get(gestureType);
    }
}
