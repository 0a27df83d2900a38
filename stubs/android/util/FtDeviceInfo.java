// Stand-in for the phone maker's framework extension android.util.FtDeviceInfo (screen corner and
// notch ("ear") geometry). Read here from the default display's rounded corners and cutout; 0 or
// (0,0) where the display reports none.
package android.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.RoundedCorner;

public class FtDeviceInfo {
    private FtDeviceInfo() {
    }

    public static int getUpRoundRaidus(Context context) {
        return cornerRadius(context, RoundedCorner.POSITION_TOP_LEFT);
    }

    public static int getDnRoundRaidus(Context context) {
        return cornerRadius(context, RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    /** The notch is a rectangle here, so its upper and lower widths are the same. */
    public static int getEarUpWidth(Context context) {
        return earRect(context).width();
    }

    public static int getEarDnWidth(Context context) {
        return earRect(context).width();
    }

    public static int getEarHeight(Context context) {
        return earRect(context).height();
    }

    /** Top-left corner of the notch. */
    public static Point getPortraitEarPosition(Context context) {
        Rect rect = earRect(context);
        return new Point(rect.left, rect.top);
    }

    private static Display display(Context context) {
        DisplayManager dm = context.getSystemService(DisplayManager.class);
        return dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
    }

    private static int cornerRadius(Context context, int position) {
        Display display = display(context);
        RoundedCorner corner = display == null ? null : display.getRoundedCorner(position);
        return corner == null ? 0 : corner.getRadius();
    }

    private static Rect earRect(Context context) {
        Display display = display(context);
        DisplayCutout cutout = display == null ? null : display.getCutout();
        Rect rect = cutout == null ? null : cutout.getBoundingRectTop();
        return rect == null ? new Rect() : rect;
    }
}
