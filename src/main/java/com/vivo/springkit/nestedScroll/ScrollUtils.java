/*
 * Answers whether a view can still scroll toward each side, a negative direction meaning up or
 * left, and caps overscroll at a third of the screen size along that axis.
 */
package com.vivo.springkit.nestedScroll;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Edge tests and overscroll limits for NestedDragLayout.
 */
public class ScrollUtils {

    /** The content may be dragged past an edge by at most this part of the screen. */
    private static final float MAX_DISTANCE_RATIO = 1f / 3f;

    public static boolean canScrollUp(View view) {
        return view.canScrollVertically(-1);
    }

    public static boolean canScrollDown(View view) {
        return view.canScrollVertically(1);
    }

    public static boolean canScrollLeft(View view) {
        return view.canScrollHorizontally(-1);
    }

    public static boolean canScrollRight(View view) {
        return view.canScrollHorizontally(1);
    }

    /** Maximum vertical overscroll, in px. */
    public static int getMaxVerticalDistance(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The product is truncated: a 2400 px tall screen gives 800, a 1000 px one gives 333.
        return (int) (dm.heightPixels * MAX_DISTANCE_RATIO);
    }

    /** Maximum horizontal overscroll, in px. */
    public static int getMaxHorizontalDistance(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Same rule on the width: 1080 px gives 360.
        return (int) (dm.widthPixels * MAX_DISTANCE_RATIO);
    }
}
