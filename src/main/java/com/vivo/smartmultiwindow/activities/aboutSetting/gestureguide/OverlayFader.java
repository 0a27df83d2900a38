/*
 * Covers the guide with a black ImageView at Z 2000, above the tip layout, and runs a callback
 * while the screen is fully black. fadeThenRun waits 1000 ms, fades to black over 500 ms, runs the
 * callback, fades back over 500 ms and then hides the overlay again, about 2 s in all. Whatever
 * the callback changes is therefore swapped in while nothing is visible.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

/**
 * Class to fade screen to solid black in and out
 */

public class OverlayFader {
    private GuideView host;

    private ImageView overlay;
    public OverlayFader(GuideView host) {
        this.host = host;

        overlay = new ImageView(host.getContext());
        overlay.setImageDrawable(new ColorDrawable(Color.BLACK));
        overlay.setZ(2000.0F);
        // Stays invisible until the fade-in actually starts, so the 1000 ms start delay shows
        // nothing.
        overlay.setVisibility(View.INVISIBLE);
        this.host.addView(overlay);
    }

    public void fadeThenRun(Runnable callback) {
        PathInterpolator interpolator = new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f);
        ObjectAnimator shows = ObjectAnimator.ofFloat(overlay, "alpha", 0.0F, 1.0F);
        shows.setInterpolator(interpolator);
        shows.setDuration(500);
        shows.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                overlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs at full black, between the two fades; a null callback just gives a plain
                // blink.
                if (callback != null) {
                    callback.run();
                }
            }
        });

        ObjectAnimator hides = ObjectAnimator.ofFloat(overlay, "alpha", 1.0F, 0.0F);
        hides.setInterpolator(interpolator);
        hides.setDuration(500);

        AnimatorSet aS = new AnimatorSet();
        aS.playSequentially(shows, hides);
        aS.setStartDelay(1000);
        aS.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hiding the overlay at the end keeps a fully transparent black view from
                // lingering at the top of the host.
                overlay.setVisibility(View.INVISIBLE);
            }
        });
        aS.start();
    }
}
