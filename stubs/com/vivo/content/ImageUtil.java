// Stand-in for the phone maker's theme framework class com.vivo.content.ImageUtil (icon redraw of
// older ROMs): draws the icon as it is at the system app-icon size.
package com.vivo.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ImageUtil {
    private static ImageUtil sInstance;
    private final int iconSize;

    private ImageUtil(Context context) {
        iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public static synchronized ImageUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageUtil(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public Bitmap createRedrawIconBitmap(Drawable icon) {
        return IconRedrawManger.drawIcon(icon, iconSize);
    }
}
