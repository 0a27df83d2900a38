/*
 * Returns a damped sine curve, 2^(-10t) times a sine whose period shrinks with smaller tension,
 * plus 1, so values overshoot 1 and settle; any t of 1 or more returns exactly 1.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.widget;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {

    private float tension = 0.4f;

    public ElasticInterpolator(float tension) {
        this.tension = tension;
    }

    @Override
    public float getInterpolation(float t) {
        if (t >= 1.0f)
            return 1.0f;

        float a;
        a = (float) (Math.pow(2, -10.0f * t) * Math.sin((t - tension / 5) * Math.PI * 2 / tension) + 1);
        return a;
    }

}
