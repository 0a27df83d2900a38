package com.vivo.smartmultiwindow.utils;

import java.util.Random;

public final class MathUtils2 {
    private static final Random random = new Random();

    /**
     * f3 is not clamped: lerp(10, 20, 0.25) = 12.5, lerp(10, 20, 1.5) = 25.
     */
    public static float lerp(float f, float f2, float f3) {
        return f + ((f2 - f) * f3);
    }

    public static float abs(float f) {
        return f > 0.0f ? f : -f;
    }

    /**
     * If f2 > f3, f2 wins.
     */
    public static float clampFloat(float f, float f2, float f3) {
        if (f < f2) {
            return f2;
        }
        return f > f3 ? f3 : f;
    }

    public static int clampInt(int i, int i2, int i3) {
        if (i < i2) {
            return i2;
        }
        return i > i3 ? i3 : i;
    }
}
