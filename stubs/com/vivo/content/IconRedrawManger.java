// Stand-in for the phone maker's theme framework class com.vivo.content.IconRedrawManger (sic),
// which redraws app icons in the current icon style. Here an icon is drawn as it is, at the
// system app-icon size; a clone ("double") app's icon gets a small round mark in its corner.
package com.vivo.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class IconRedrawManger {
    private static IconRedrawManger sInstance;
    private final int iconSize;

    private IconRedrawManger(Context context) {
        iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public static synchronized IconRedrawManger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IconRedrawManger(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /**
     * @param iconStyle the host's style argument; unused here (callers pass null)
     * @param forDisplay unused here: one size serves display and storage
     */
    public Bitmap createIconBitmap(Context context, Drawable icon, String packageName, Object iconStyle,
            boolean forDisplay) {
        return drawIcon(icon, iconSize);
    }

    public Bitmap createDoubleAppBitmap(Context context, Drawable icon, String packageName, Object iconStyle,
            boolean forDisplay) {
        Bitmap bitmap = drawIcon(icon, iconSize);
        if (bitmap != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            float radius = iconSize / 6f;
            new Canvas(bitmap).drawCircle(iconSize - radius, iconSize - radius, radius, paint);
        }
        return bitmap;
    }

    /** Null when there is no drawable. */
    static Bitmap drawIcon(Drawable icon, int size) {
        if (icon == null || size <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Rect old = new android.graphics.Rect(icon.getBounds());
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        icon.setBounds(old);
        return bitmap;
    }
}
