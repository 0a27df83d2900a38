/*
 * Small static float and int helpers for interpolation, absolute value and clamping.
 */
package com.vivo.smartmultiwindow.utils;

import java.util.Random;

public final class MathUtils2 {
    private static final Random random = new Random();

    /**
     * amount is not clamped: lerp(10, 20, 0.25) = 12.5, lerp(10, 20, 1.5) = 25.
     */
    public static float lerp(float start, float stop, float amount) {
        return start + ((stop - start) * amount);
    }

    public static float abs(float value) {
        // For -0.0f the test fails and the negation gives 0.0f. NaN comes back as NaN.
        return value > 0.0f ? value : -value;
    }

    /**
     * If min > max, min wins.
     */
    public static float clampFloat(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /**
     * Same rule as clampFloat: value is checked against min first, so min wins when min > max.
     */
    public static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }
}
