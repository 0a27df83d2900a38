/*
 * Stateless scrolling helpers: a stepped exponential-decay fling projection, a velocity clamp with
 * a dead zone, and in-place null removal.
 */
package com.vivo.springkit.scroll;

import java.util.ArrayList;

public class ScrollMath {

    public static float computeFlingPosition(float startPos, float startVelocity, long elapsedTime, float friction) {
        float velocity = startVelocity;
        float position = startPos;

        // 按指数衰减每次推进elapsedTime毫秒，直到速度低于阈值
        float multi = friction * (-4.2f);
        while (Math.abs(velocity) >= 46.875f) {
            float time = elapsedTime;
            float nextVelocity = (float) (velocity * Math.exp(time / 1000f * multi));
            float ratio = velocity / multi;
            // Each step scales velocity by exp(multi·t/1000) and moves position by
            // (v/multi)(exp(multi·t/1000) − 1), which is the exact integral of that decay over the
            // step.
            position = (float) (position - ratio + ratio * Math.exp(time * multi / 1000f));
            velocity = nextVelocity;
        }
        return position;
    }

    /**
     * Speeds below min give 0, and speeds above max give max with the sign kept. For example, with
     * min 50 and max 8000, −9000 gives −8000 and 30 gives 0.
     */
    public static float clampVelocity(float velocity, float min, float max) {
        final float v = Math.abs(velocity);
        if (v < min) {
            return 0;
        }
        if (v > max) {
            return velocity > 0 ? max : -max;
        }
        return velocity;
    }

    public static <T> void removeNulls(ArrayList<T> array) {
        // Walking backwards means a removal never shifts an element that is still to be visited.
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i) == null) {
                array.remove(i);
            }
        }
    }
}
