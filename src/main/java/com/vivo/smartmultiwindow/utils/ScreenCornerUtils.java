/*
 * Supplies screen corner radii and notch (ear) geometry. Each getter returns its static field when
 * that field is set (non-zero or non-null) and otherwise asks FtDeviceInfo on every call. Only
 * getEarRect stores its computed result, so later calls return that same Rect object whatever
 * context is passed.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.FtDeviceInfo;
import android.util.FtFeature;

public class ScreenCornerUtils {
    public static final boolean holeScreen = FtFeature.isFeatureSupport("vivo.hardware.holescreen");
    private static Rect earRect;
    private static int earDnWidth;
    private static int earHeight;
    private static int earUpWidth;
    private static Point earPosition = null;
    private static int upRoundRadius = 0;
    private static int dnRoundRadius = 0;
    private static Point portraitEarPosition = null;
    public static final boolean supportRoundCorner = FtFeature.isFeatureSupport(32);

    public static int getUpRoundRadius(Context context) {
        if (upRoundRadius != 0) {
            return upRoundRadius;
        }
        return FtDeviceInfo.getUpRoundRaidus(context);
    }

    public static int getDnRoundRadius(Context context) {
        if (dnRoundRadius != 0) {
            return dnRoundRadius;
        }
        return FtDeviceInfo.getDnRoundRaidus(context);
    }

    public static Rect getRoundCornerRect(Context context) {
        Rect rect = new Rect();
        rect.top = 0;
        rect.left = 0;
        // (1 - √2/2)·r, about 0.293·r, is how far the arc's 45-degree point lies from the corner
        // along each axis; for example, radius 100 gives 29 after truncation.
        rect.right = (int) ((1.0d - (Math.sqrt(2.0d) / 2.0d)) * ((double) getUpRoundRadius(context)));
        rect.bottom = rect.right;
        return rect;
    }

    public static int getRoundCornerOffset(Context context) {
        // Uses the mean of the top and bottom radii; for example, radii 80 and 100 give 0.293 × 90
        // = 26.36, which truncates to 26.
        return (int) ((1.0d - (Math.sqrt(2.0d) / 2.0d)) * (getDnRoundRadius(context) + getUpRoundRadius(context)) / 2.0d);
    }

    public static int getEarUpWidth(Context context) {
        if (earUpWidth != 0) {
            return earUpWidth;
        }
        return FtDeviceInfo.getEarUpWidth(context);
    }

    public static int getEarDnWidth(Context context) {
        if (earDnWidth != 0) {
            return earDnWidth;
        }
        return FtDeviceInfo.getEarDnWidth(context);
    }

    public static int getEarHeight(Context context) {
        if (earHeight != 0) {
            return earHeight;
        }
        return FtDeviceInfo.getEarHeight(context);
    }

    public static Point getPortraitEarPosition(Context context) {
        if (portraitEarPosition != null) {
            return portraitEarPosition;
        }
        return FtDeviceInfo.getPortraitEarPosition(context);
    }

    public static Rect getEarRect(Context context) {
        if (earRect != null) {
            return earRect;
        }
        earRect = new Rect();
        earRect.top = 0;
        earRect.bottom = getEarHeight(context) / 2;
        int upWidth = getEarUpWidth(context);
        int dnWidth = getEarDnWidth(context);
        // The rect spans the average of the top and bottom notch widths, shifted right by a
        // quarter of their difference. Example: x 500 and widths 200 and 120 give left 520 and
        // right 680, and the bottom sits at half the notch height. Integer division truncates each
        // step.
        earRect.left = getPortraitEarPosition(context).x + ((upWidth - dnWidth) / 4);
        earRect.right = earRect.left + ((upWidth + dnWidth) / 2);
        return earRect;
    }

    public static int getStatusBarHeight(Context context) {
        return SmartMultWindowUtils.getStatusBarHeight(context) + 48;
    }
}
