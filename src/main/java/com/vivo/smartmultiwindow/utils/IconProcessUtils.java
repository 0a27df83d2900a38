/*
 * Builds the bitmaps the multi-window UI shows for apps: notification badges, app and clone-app
 * icons, and icons fitted to the current theme's size and mask. Badge methods draw a pill-shaped
 * background sized by the label length and centre a white label on it by measuring the drawn
 * pixels. getThemedIcon lazily calls initThemeIconInfo to fix the canvas and background sizes,
 * then draws the drawable centred on the shared canvas while holding its lock. getMaskedIcon uses
 * mask size and inset values that loadThemeInfo sets through loadThemeMask, and falls back to
 * getThemedIcon until they exist. computeOpaqueBounds is the common measuring step, and it also
 * leaves two scratch points in static fields that measureRadius reads straight after calling it.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.FtBuild;

import com.vivo.content.IconRedrawManger;
import com.vivo.content.VivoTheme;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.IdOpenHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * All state is static, so every caller in the process shares the cached sizes, masks and theme
 * values.
 */
public class IconProcessUtils {
    private static final String TAG = "IconProcessUtils";
    /**
     * While true, loadThemeInfo reads the theme description and mask; loading sets it false and
     * resetState sets it back to true.
     */
    private static boolean sThemeContentPreloaded = true;
    /**
     * Theme id parsed from the description file; -1 until a parse succeeds or after resetState.
     */
    private static int sTheme = -1;
    private static boolean sOpen;
    /**
     * Pixels with alpha strictly above this count as opaque in computeOpaqueBounds and
     * computeCornerRadii.
     */
    private static int sAlphaThreshold = 50;
    /**
     * Scratch (column, row) points written by computeOpaqueBounds: the first opaque pixel of the
     * topmost opaque row, and the first opaque pixel of the leftmost opaque column (held in
     * sRightBottomPoint).
     */
    private static int[] sTopLeftPoint = new int[2];
    private static int[] sRightBottomPoint = new int[2];
    /**
     * Background size thresholds; -1 makes initThemeIconInfo read them from a dimension resource,
     * otherwise it multiplies the stored values by display density.
     */
    private static int sIconBgWidthTh = -1;
    private static int sIconBgHeightTh = -1;
    private static int sMaskRadiusTh = -1;
    private static int sIconBgRadiusTh = -1;
    private static boolean sIsIconBgOutMaskBg = false;
    /**
     * Square target icon size; -1 means initThemeIconInfo has not run since start-up or
     * resetState, and drawableToBitmap then skips its size cap.
     */
    private static int mLauncherIconWidth = -1;
    private static int mLauncherIconHeight = -1;
    /**
     * 85% of the opaque bounds of the icon background, used as the draw size when isForTS is set.
     */
    private static int mIconBgScaledWidth = -1;
    private static int mIconBgScaledHeight = -1;
    private static int mLauncherIconHole_Y = 0;
    private static int mLauncherIconHole_X = 0;
    private static int mDrawableWidth = -1;
    private static int mDrawableHeight = -1;
    private static boolean mDrawableChanged = false;
    /**
     * Size of the bitmap getThemedIcon returns; set equal to the launcher icon size.
     */
    private static int mIconWidth = -1;
    private static int mIconHeight = -1;
    /**
     * Chooses the scaled-background sizing path in getThemedIcon; set only through setIsForTS.
     */
    private static boolean isForTS = false;
    /**
     * Mask size and inset set by loadThemeMask; while any of the three is -1, getMaskedIcon
     * delegates to getThemedIcon.
     */
    private static int mThemeIconMaskWidth = -1;
    private static int mThemeIconMaskHeight = -1;
    private static int sTranslateDistance = -1;
    /**
     * Decoded mask kept after initThemeIconInfo measures it; null means the mask and background
     * measurement still has to run.
     */
    private static Bitmap mThemeIconMaskImage = null;
    private static Rect mIconMaskRect = new Rect();
    private static final Rect mOldBounds = new Rect();
    private static Rect mIconBgRect = new Rect();
    private static float mIconBgScaleFactor = 1.01f;
    /**
     * Canvas shared by getThemedIcon, which also uses it as the lock that resetState takes.
     */
    private static final Canvas mCanvas = new Canvas();
    static int[] badgeColor = new int[]{Color.RED, Color.GREEN, Color.BLUE};
    static int mBadgeIdx = 0;

    static {
        // Every paint drawn through mCanvas has dithering cleared and bitmap filtering set, so
        // scaled icons are smoothed.
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Returns -1 until loadThemeInfo has parsed an id.
     */
    public static int getThemeId() {
        return sTheme;
    }


    /**
     * Returns the corner radius of a rounded-square shape in pixels, or -1 when the shape is not
     * symmetrical enough; fills iconBgRect with the opaque bounds as a side effect.
     */
    private static int measureRadius(int[] pix, Bitmap bitmap, Rect iconBgRect) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int radiusY;
        int distanceSquare;
        double[] distance = new double[2];
        // Must run first: it sets iconBgRect, which computeCornerRadii walks, and the two static
        // scratch points read below.
        computeOpaqueBounds(bitmap, iconBgRect);
        computeCornerRadii(distance, iconBgRect, pix, bitmap);
        boolean isSymmetrical = Math.abs(distance[0] - distance[1]) < 10.0d;
        // For a rounded rectangle the topmost row starts r pixels right of the left edge, and the
        // leftmost column starts r pixels below the top, so both gaps approximate the radius.
        // Example: bounds starting at (10,10) with radius 20 give points (30,10) and (10,30), so
        // radiusX = radiusY = 20.
        int radiusX = Math.abs(sTopLeftPoint[0] - sRightBottomPoint[0]);
        int rectRatio = Math.abs(sTopLeftPoint[1] - sRightBottomPoint[1]);
        radiusY = rectRatio;
        float rectRatio2 = ((float) iconBgRect.width()) > ((float) iconBgRect.height()) ? (1.0f * ((float) iconBgRect.width())) / ((float) iconBgRect.height()) : (1.0f * ((float) iconBgRect.height())) / ((float) iconBgRect.width());
        distanceSquare = Math.min(radiusX, radiusY);
        LogUtils.logInfo(TAG, "isSymmetrical : " + isSymmetrical + ", width is: " + width + ",height is: " + height + ", radiusX is: " + radiusX + ", radiusY is:" + radiusY);

        // Accepts only when the diagonals differ by under 10 px, the bounds' longer/shorter side
        // ratio is under 1.1, the smaller radius is under a quarter of the bitmap's width and
        // height, and the two radii differ by under 11.
        if (isSymmetrical && ((double) rectRatio2) < 1.1d && ((double) distanceSquare) < ((double) width) * 0.25d && ((double) distanceSquare) < ((double) height) * 0.25d && Math.abs(radiusX - radiusY) < 11) {
            return distanceSquare;
        }
        return -1;
    }

    /**
     * Returns a new bitmap of a rounded badge with the number centred in white; its height comes
     * from a dimension resource and its width grows with the label length.
     */
    public static Bitmap createBadgeBitmap(int notificationNumber, Context context) {
        LogUtils.logDebug(TAG, "getBadgeBitmap-notificationNum = " + notificationNumber);
        int fontSize = context.getResources().getDimensionPixelSize(R.dimen.app_notification_fontsize_default);
        int orginHeight = context.getResources().getDimensionPixelSize(R.dimen.notification_num_view_size);
        int orginWidth = context.getResources().getDimensionPixelSize(R.dimen.notification_num_view_size);
        int perWidth = context.getResources().getDimensionPixelSize(R.dimen.notification_num_per_num_width);
        String labelStr = String.valueOf(notificationNumber);
        // Integer.MAX_VALUE shows an ellipsis and anything above 9999 shows "9999+", so positive
        // labels are at most five characters.
        if (notificationNumber == Integer.MAX_VALUE) {
            labelStr = "…";
        } else if (notificationNumber > 9999) {
            labelStr = "9999+";
        }
        // One or two characters keep the square base width; three to five add perWidth for each
        // character beyond two (123 adds one, "9999+" adds three); six or more add a fixed three,
        // which only negative numbers such as -12345 reach.
        if (labelStr.length() > 2 && labelStr.length() < 6) {
            orginWidth += (labelStr.length() - 2) * perWidth;
        } else if (labelStr.length() >= 6) {
            orginWidth += perWidth * 3;
        }
        Bitmap bgResizeBmp = Bitmap.createBitmap(orginWidth, orginHeight, Bitmap.Config.ARGB_8888);
        int badgeViewCircleColor = context.getResources().getColor(R.color.badge_bg_color);
        Canvas bgcanvas = new Canvas();
        Paint bpaint = new Paint();
        bpaint.setAntiAlias(true);
        bpaint.setColor(badgeViewCircleColor);
        bgcanvas.setBitmap(bgResizeBmp);
        // A 180 px corner radius exceeds half of any badge height up to 360 px, so the ends are
        // drawn as half circles.
        bgcanvas.drawRoundRect(0.0f, 0.0f, (float) orginWidth, (float) orginHeight, 180.0f, 180.0f, bpaint);
        bpaint.setTextSize((float) fontSize);
        Rect textBounds = new Rect();
        Rect bgTextBounds = new Rect();
        bpaint.getTextBounds(labelStr, 0, labelStr.length(), textBounds);
        Bitmap textReseizeBmp = Bitmap.createBitmap(orginWidth, orginHeight, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas();
        textCanvas.setBitmap(textReseizeBmp);
        bpaint.setColor(-1);
        // The label goes on a separate transparent bitmap first so its inked pixels can be
        // measured; the baseline sits 10 px below the text height so the glyphs land inside the
        // bitmap.
        textCanvas.drawText(labelStr, 0.0f, (float) (textBounds.height() + 10), bpaint);
        // Both calls overwrite their Rect with measured pixel bounds, replacing the font-metric
        // bounds, and also overwrite the shared static scratch points.
        computeOpaqueBounds(textReseizeBmp, textBounds);
        computeOpaqueBounds(bgResizeBmp, bgTextBounds);
        // The offset moves the label's pixel centre onto the background's centre. Example:
        // background bounds (0,0,39,39) have centre 19; text bounds (1,12,17,27) have centres 9
        // and 19, so the label is drawn at (10,0).
        float startpointX = ((float) ((bgTextBounds.left + (bgTextBounds.width() / 2)) - (textBounds.left + (textBounds.width() / 2))));
        float startpointY = ((float) ((bgTextBounds.top + (bgTextBounds.height() / 2)) - (textBounds.top + (textBounds.height() / 2))));
        bpaint.reset();
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG, so the copied label keeps smooth edges.
        bpaint.setFlags(1);
        bgcanvas.drawBitmap(textReseizeBmp, startpointX, startpointY, bpaint);
        // The label bitmap is only an intermediate, so it is released once merged into the
        // background.
        textReseizeBmp.recycle();
        return bgResizeBmp;
    }

    /**
     * Same drawing as createBadgeBitmap, but the caller gives the height, font size and
     * per-character width instead of reading dimension resources.
     */
    public static Bitmap createSizedBadgeBitmap(int notificationNumber, Context context, int height, int fontSize, int perWidth) {
        LogUtils.logDebug(TAG, "getBadgeBitmap-notificationNum = " + notificationNumber);
        String labelStr = String.valueOf(notificationNumber);
        if (notificationNumber == Integer.MAX_VALUE) {
            labelStr = "…";
        } else if (notificationNumber > 9999) {
            labelStr = "9999+";
        }

        // The base width equals the height, so short labels produce a circle.
        int width = height;
        if (labelStr.length() > 2 && labelStr.length() < 6) {
            width += (labelStr.length() - 2) * perWidth;
        } else if (labelStr.length() >= 6) {
            width += perWidth * 3;
        }

        Bitmap bgResizeBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int badgeViewCircleColor = context.getResources().getColor(R.color.badge_bg_color);
        Canvas bgcanvas = new Canvas();
        Paint bpaint = new Paint();
        bpaint.setAntiAlias(true);
        bpaint.setColor(badgeViewCircleColor);
        bgcanvas.setBitmap(bgResizeBmp);
        bgcanvas.drawRoundRect(0.0f, 0.0f, (float) width, (float) height, 180.0f, 180.0f, bpaint);
        bpaint.setTextSize((float) fontSize);
        Rect textBounds = new Rect();
        Rect bgTextBounds = new Rect();
        bpaint.getTextBounds(labelStr, 0, labelStr.length(), textBounds);
        Bitmap textReseizeBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas();
        textCanvas.setBitmap(textReseizeBmp);
        bpaint.setColor(-1);
        textCanvas.drawText(labelStr, 0.0f, (float) (textBounds.height() + 10), bpaint);
        computeOpaqueBounds(textReseizeBmp, textBounds);
        computeOpaqueBounds(bgResizeBmp, bgTextBounds);
        float startpointX = (float) ((bgTextBounds.left + (bgTextBounds.width() / 2)) - (textBounds.left + (textBounds.width() / 2)));
        float startpointY = (float) ((bgTextBounds.top + (bgTextBounds.height() / 2)) - (textBounds.top + (textBounds.height() / 2)));
        bpaint.reset();
        bpaint.setFlags(1);
        bgcanvas.drawBitmap(textReseizeBmp, startpointX, startpointY, bpaint);
        textReseizeBmp.recycle();
        return bgResizeBmp;
    }

    /**
     * Asks the system icon redraw service for a clone-app icon and falls back to the normal icon
     * for the package when none is produced. Returns null when either call throws, because the
     * exception is logged and mIcon is still null.
     */
    public static Bitmap getCloneAppIcon(Context context, Drawable drawable, String desName, boolean small) {
        Bitmap mIcon = null;
        try {
            mIcon = IconRedrawManger.getInstance(context).createDoubleAppBitmap(context, drawable, desName, null, small);
            if (mIcon == null) {
                LogUtils.logError(TAG, "getCloneAppIcon-mIcon is NULL , return the icon of main instance.");
                return IconRedrawManger.getInstance(context).createIconBitmap(context, drawable, desName, null, small);
            }
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable(TAG, "getCloneAppIcon fail.", e);
        }
        return mIcon;
    }

    /**
     * Returns null, after logging the reason, when the context is null or the ResolveInfo has no
     * activity info or package name; otherwise loads the activity icon and passes its package name
     * on as the icon's name.
     */
    public static Bitmap getResolveInfoIcon(ResolveInfo resolveInfo, Context mContext, boolean small) {
        PackageManager pm;
        String errorStr = "";
        if (mContext == null) {
            errorStr = "VivoMultiWindowApp" + "Exception" + "mContext is null.";
        } else {
            pm = mContext.getPackageManager();
            if (resolveInfo == null || resolveInfo.activityInfo == null || resolveInfo.activityInfo.packageName == null) {
                errorStr = "VivoMultiWindowApp" + "Exception" + "resolveInfo is null , return.";
            } else {
                return getCloneAppIcon(mContext, resolveInfo.loadIcon(pm), resolveInfo.activityInfo.packageName, small);
            }
        }
        LogUtils.logError(TAG, errorStr);
        return null;
    }

    /**
     * Renders any drawable into a new ARGB_8888 bitmap; the drawable's bounds are left at the new
     * size afterwards.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Bitmap of the drawable's intrinsic size, capped to the launcher icon size
        int iconWidth = drawable.getIntrinsicWidth();
        int iconHeight = drawable.getIntrinsicHeight();
        int drawableWidth = iconWidth;
        int drawableHeight = iconHeight;
        // A drawable with no intrinsic size, such as a colour, falls back to the launcher icon
        // size for the missing dimension.
        if (iconWidth <= 0 || iconHeight <= 0) {
            LogUtils.logWarn(TAG, "drawableToBitmap-->get drawable  width or height error!");
            if (iconWidth <= 0) {
                drawableWidth = mLauncherIconWidth;
            }
            if (iconHeight <= 0) {
                drawableHeight = mLauncherIconHeight;
            }
        }

        // The cap compares areas and replaces both sides at once, so aspect ratio is not kept.
        // Example: with a 144x144 launcher size, 256x256 becomes 144x144, while 200x50 (10000 <
        // 20736) is kept even though its width exceeds 144.
        if (!(mLauncherIconWidth == -1 || mLauncherIconHeight == -1 || drawableWidth * drawableHeight <= mLauncherIconWidth * mLauncherIconHeight)) {
            drawableWidth = mLauncherIconWidth;
            drawableHeight = mLauncherIconHeight;
        }

        Bitmap bmp = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Draws the drawable centred on a square canvas of the launcher icon size and returns that
     * bitmap; with isForTS set, the drawable is scaled so its visible content fills the scaled
     * background size.
     */
    public static Bitmap getThemedIcon(Drawable drawable, Context context) {
        // The whole method holds the lock because it draws on the shared static canvas and reads
        // sizes that resetState may clear.
        synchronized (mCanvas) {
            if (mLauncherIconWidth == -1 || mDrawableChanged) {
                // Clearing the cache first makes initThemeIconInfo re-read the thresholds and
                // re-measure the mask instead of multiplying the stored values by density again.
                if (mLauncherIconWidth != -1) {
                    clearIconCache();
                }
                initThemeIconInfo(context, false);
                mDrawableChanged = false;
            }
            // The opaque bounds of the rendered drawable measure the visible artwork, ignoring
            // transparent padding, for the isForTS scaling below.
            Bitmap tmpBitmap = drawableToBitmap(drawable);
            Rect srcRect = new Rect();
            computeOpaqueBounds(tmpBitmap, srcRect);
            int ibgw = mLauncherIconWidth;
            int ibgh = mLauncherIconHeight;
            if (isForTS) {
                ibgw = mIconBgScaledWidth;
                ibgh = mIconBgScaledHeight;
            }
            // A PaintDrawable has no natural size, so it is given the target size; a
            // BitmapDrawable without density gets the display density so its intrinsic size
            // reflects screen pixels.
            if (drawable instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) drawable;
                painter.setIntrinsicWidth(ibgw);
                painter.setIntrinsicHeight(ibgh);
            } else if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap().getDensity() == 0) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }

            int intr_w = drawable.getIntrinsicWidth();
            int intr_h = drawable.getIntrinsicHeight();
            int xx = srcRect.width();
            int yy = srcRect.height();
            // Scales the drawable so its opaque part's longer side matches the target size,
            // keeping the intrinsic aspect ratio. Example: target 100x100, opaque 80x60, intrinsic
            // 120x120: xx > yy gives scale 1.25, so ibgw = 150 and ibgh = 150 / 1.0 = 150.
            if (isForTS && xx > 0 && yy > 0) {
                float scale_w_ibg_wh = ((float) ibgw) / ((float) xx);
                float scale_h_ibg_wh = ((float) ibgh) / ((float) yy);
                float scale_wh = ((float) intr_w) / ((float) intr_h);
                if (xx > yy) {
                    ibgw = (int) ((((float) intr_w) * scale_w_ibg_wh) + 0.0f);
                    ibgh = (int) ((((float) ibgw) / scale_wh) + 0.0f);
                } else {
                    ibgh = (int) ((((float) intr_h) * scale_h_ibg_wh) + 0.0f);
                    ibgw = (int) ((((float) ibgh) * scale_wh) + 0.0f);
                }
            }

            Bitmap image = Bitmap.createBitmap(mIconWidth, mIconHeight, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(image);
            // Centring offsets go negative when the drawable is larger than the canvas (144 - 150
            // gives -3), so the overflow is cropped evenly on both sides.
            int ttt = (mIconWidth - ibgw) / 2;
            int sss = (mIconHeight - ibgh) / 2;
            // The caller's drawable bounds are saved and restored so that drawing here does not
            // change where the drawable draws elsewhere.
            mOldBounds.set(drawable.getBounds());
            drawable.setBounds(ttt, sss, ttt + ibgw, sss + ibgh);
            drawable.draw(mCanvas);
            drawable.setBounds(mOldBounds);
            mCanvas.setBitmap(null);
            image = Bitmap.createBitmap(image, 0, 0, mIconWidth, mIconHeight);
            return image;
        }
    }

    /**
     * Sets the launcher and scaled background sizes and, when no mask is cached, measures the mask
     * and background corners to decide sIsIconBgOutMaskBg. The forTS argument only picks the
     * launcher size resource; it does not change isForTS.
     */
    public static void initThemeIconInfo(Context context, boolean forTS) {
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // First use reads a pixel dimension; later calls treat the stored values, and the hole
        // offsets, as density-independent and multiply them by density on each call that reaches
        // this branch.
        if (sIconBgWidthTh == -1 || sIconBgHeightTh == -1) {
            sIconBgHeightTh = (int) res.getDimension(R.dimen.app_icon_size_has_bg);
            sIconBgWidthTh = sIconBgHeightTh;
        } else {
            sIconBgWidthTh = (int) (((float) sIconBgWidthTh) * density);
            sIconBgHeightTh = (int) (((float) sIconBgHeightTh) * density);
            mLauncherIconHole_X = (int) (((float) mLauncherIconHole_X) * density);
            mLauncherIconHole_Y = (int) (((float) mLauncherIconHole_Y) * density);
        }
        // The launcher size must be set before the drawableToBitmap call below, because that call
        // caps the background render to it.
        if (forTS) {
            mLauncherIconWidth = (int) res.getDimension(R.dimen.app_icon_size_launcher_freeform);
            mLauncherIconHeight = mLauncherIconWidth;
        } else {
            mLauncherIconWidth = (int) res.getDimension(R.dimen.app_icon_size_launcher);
            mLauncherIconHeight = mLauncherIconWidth;
        }
        Rect tempRect = new Rect();
        // Example: a background with opaque bounds 120x120 gives scaled sizes of 102x102.
        computeOpaqueBounds(drawableToBitmap(context.getResources().getDrawable(R.drawable.icon_bg_one)), tempRect);
        mIconBgScaledWidth = (int) (((float) tempRect.width()) * 0.85f);
        mIconBgScaledHeight = (int) (((float) tempRect.height()) * 0.85f);
        mIconWidth = mLauncherIconWidth;
        mIconHeight = mLauncherIconHeight;

        // This block runs only on the first call or after clearIconCache nulls the mask, so the
        // corner measurement is cached between calls.
        if (mThemeIconMaskImage == null) {
            mThemeIconMaskImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mask);
            // When the primary mask cannot be decoded, a backup mask resource is used; a
            // background with no intrinsic size is replaced the same way.
            if (mThemeIconMaskImage == null) {
                mThemeIconMaskImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mask_bak);
            }

            Drawable bg = context.getResources().getDrawable(R.drawable.icon_bg_one);
            if (bg == null || bg.getIntrinsicWidth() == 0 || bg.getIntrinsicHeight() == 0) {
                bg = context.getResources().getDrawable(R.drawable.icon_bg_bak);
            }
            Bitmap iconBgImage = drawableToBitmap(bg);

            mDrawableWidth = mLauncherIconWidth;
            mDrawableHeight = mLauncherIconHeight;
            int[] pix2Mask = new int[(mThemeIconMaskImage.getWidth() * mThemeIconMaskImage.getHeight())];
            int[] temp = new int[(iconBgImage.getWidth() * iconBgImage.getHeight())];
            mThemeIconMaskImage.getPixels(pix2Mask, 0, mThemeIconMaskImage.getWidth(), 0, 0, mThemeIconMaskImage.getWidth(), mThemeIconMaskImage.getHeight());
            iconBgImage.getPixels(temp, 0, iconBgImage.getWidth(), 0, 0, iconBgImage.getWidth(), iconBgImage.getHeight());
            // Each call also stores the shape's opaque bounds in the given Rect, which the
            // comparison below needs.
            sMaskRadiusTh = measureRadius(pix2Mask, mThemeIconMaskImage, mIconMaskRect);
            sIconBgRadiusTh = measureRadius(temp, iconBgImage, mIconBgRect);
            // mask and background both have small corner radii and identical opaque bounds
            if (!(mThemeIconMaskImage == null || sMaskRadiusTh < 0 || sMaskRadiusTh >= (mIconMaskRect.height()) / 3 || sMaskRadiusTh >= (mIconMaskRect.width()) / 3 || sIconBgRadiusTh < 0 || sIconBgRadiusTh >= (mIconBgRect.width()) / 3 || sIconBgRadiusTh >= (mIconBgRect.height()) / 3 || mIconMaskRect.left != mIconBgRect.left || mIconMaskRect.right != mIconBgRect.right || mIconMaskRect.top != mIconBgRect.top || mIconMaskRect.bottom != mIconBgRect.bottom)) {
                sIsIconBgOutMaskBg = true;
            }
        }
    }

    /**
     * Writes the bounds of the pixels with alpha above sAlphaThreshold into traversalRect, with
     * right and bottom set to the last opaque column and row (inclusive), so opaque columns 10 to
     * 89 give left 10, right 89 and width 79. In these loops x is a row and y a column. A fully
     * transparent bitmap yields (0, 0, width, height) and leaves the scratch points unchanged.
     */
    public static void computeOpaqueBounds(Bitmap bitmap, Rect traversalRect) {
        int[] pix = new int[(bitmap.getWidth() * bitmap.getHeight())];
        bitmap.getPixels(pix, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int right = bitmap.getWidth();
        int bottom = bitmap.getHeight();
        int left = 0;
        int top = 0;
        boolean leftbreak = true;
        boolean topbreak = true;
        int x = 0;
        // Scans rows from the top, left to right within each row; the first hit fixes top and
        // sTopLeftPoint.
        while (x < bottom && topbreak) {
            for (int y = 0; y < right && topbreak; y++) {
                if (Color.alpha(pix[(right * x) + y]) > sAlphaThreshold) {
                    topbreak = false;
                    top = x;
                    sTopLeftPoint[0] = y;
                    sTopLeftPoint[1] = x;
                }
            }
            x++;
        }

        // Scans columns from the left, top to bottom; the first hit fixes left and
        // sRightBottomPoint.
        for (int y2 = 0; y2 < right && leftbreak; y2++) {
            for (int x2 = 0; x2 < bottom && leftbreak; x2++) {
                if (Color.alpha(pix[(x2 * right) + y2]) > sAlphaThreshold) {
                    leftbreak = false;
                    left = y2;
                    sRightBottomPoint[0] = y2;
                    sRightBottomPoint[1] = x2;
                }
            }
        }

        boolean rightbreak = true;
        int right2 = right;
        // Scans columns from the right edge inwards; the first column with an opaque pixel becomes
        // right.
        for (int y3 = right2 - 1; y3 >= 0 && rightbreak; y3--) {
            for (int x3 = 0; x3 < bottom && rightbreak; x3++) {
                if (Color.alpha(pix[(x3 * right2) + y3]) > sAlphaThreshold) {
                    rightbreak = false;
                    right2 = y3;
                }
            }
        }

        int bottom2 = bottom;
        boolean bottombreak = true;
        // Scans rows from the bottom upwards; the first row with an opaque pixel becomes bottom.
        for (int x4 = bottom2 - 1; x4 >= 0 && bottombreak; x4--) {
            for (int y4 = 0; y4 <= right - 1 && bottombreak; y4++) {
                if (Color.alpha(pix[(x4 * right) + y4]) > sAlphaThreshold) {
                    bottombreak = false;
                    bottom2 = x4;
                }
            }
        }

        traversalRect.set(left, top, right2, bottom2);
    }

    public static void setIsForTS(boolean enable) {
        isForTS = enable;
    }

    /**
     * Stores in distance the lengths of the two diagonals between the first opaque pixels met
     * walking in from each corner of iconMaskRect; equal lengths indicate the four corners are
     * rounded alike.
     */
    private static void computeCornerRadii(double[] distance, Rect iconMaskRect, int[] maskpix, Bitmap maskBitmap) {
        int left = iconMaskRect.left;
        int right = iconMaskRect.right;
        int top = iconMaskRect.top;
        int bottom = iconMaskRect.bottom;
        int[] topLeftPoint = new int[2];
        int[] topRightPoint = new int[2];
        int[] bottomRightPoint = new int[2];
        int[] bottomLeftPoint = new int[2];
        int modelWidth = maskBitmap.getWidth();
        int modelHeight = maskBitmap.getHeight();
        int[] pixTemp = new int[(modelWidth * modelHeight)];
        maskBitmap.getPixels(pixTemp, 0, modelWidth, 0, 0, modelWidth, modelHeight);
        // walk each diagonal inwards from its corner until the first opaque pixel
        for (int x = left, y = top; x < right && y < bottom; x++, y++) {
            if (((pixTemp[(y * modelWidth) + x] >> 24) & 255) > sAlphaThreshold) {
                topLeftPoint[0] = x;
                topLeftPoint[1] = y;
                break;
            }
        }
        for (int x = right - 1, y = bottom - 1; x >= left && y >= top; x--, y--) {
            if (((pixTemp[(y * modelWidth) + x] >> 24) & 255) > sAlphaThreshold) {
                bottomRightPoint[0] = x;
                bottomRightPoint[1] = y;
                break;
            }
        }
        for (int x = right, y = top; x >= left && y < bottom; x--, y++) {
            if (((pixTemp[(y * modelWidth) + x] >> 24) & 255) > sAlphaThreshold) {
                topRightPoint[0] = x;
                topRightPoint[1] = y;
                break;
            }
        }
        for (int x = left, y = bottom - 1; x < right && y >= top; x++, y--) {
            if (((pixTemp[(y * modelWidth) + x] >> 24) & 255) > sAlphaThreshold) {
                bottomLeftPoint[0] = x;
                bottomLeftPoint[1] = y;
                break;
            }
        }
        // A corner whose walk finds no opaque pixel stays at (0,0), which skews its diagonal and
        // makes measureRadius reject the shape.
        double mainDig = Math.sqrt((double) (((bottomRightPoint[0] - topLeftPoint[0]) * (bottomRightPoint[0] - topLeftPoint[0])) + ((bottomRightPoint[1] - topLeftPoint[1]) * (bottomRightPoint[1] - topLeftPoint[1]))));
        double subDig = Math.sqrt((double) (((bottomLeftPoint[0] - topRightPoint[0]) * (bottomLeftPoint[0] - topRightPoint[0])) + ((bottomLeftPoint[1] - topRightPoint[1]) * (bottomLeftPoint[1] - topRightPoint[1]))));
        distance[0] = mainDig;
        distance[1] = subDig;
    }

    /**
     * Returns the plain app icon from the redraw service, or null when that call throws.
     */
    public static Bitmap createIconBitmap2(Context context, Drawable drawable, String desName, boolean small) {
        try {
            return IconRedrawManger.getInstance(context).createIconBitmap(context, drawable, desName, null, small);
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "createIconBitmap fail", e);
            return null;
        }
    }

    /**
     * Returns the drawable scaled into the theme mask's size, inset by sTranslateDistance on every
     * side. Example: a 192x192 mask with an inset of 20 draws into (20,20)-(172,172), a 152x152
     * area.
     */
    public static Bitmap getMaskedIcon(Drawable drawable, Context context) {
        // The mask values exist only after loadThemeInfo found a mask file for the theme; until
        // then the themed-icon path is used.
        if (mThemeIconMaskWidth == -1 || mThemeIconMaskHeight == -1 || sTranslateDistance == -1) {
            return getThemedIcon(drawable, context);
        }
        Bitmap thumb = drawableToBitmap(drawable);
        Bitmap maskedIcon = Bitmap.createBitmap(mThemeIconMaskWidth, mThemeIconMaskHeight, Bitmap.Config.ARGB_8888);
        RectF targetRect = new RectF((float) sTranslateDistance, (float) sTranslateDistance, (float) (mThemeIconMaskWidth - sTranslateDistance), (float) (mThemeIconMaskHeight - sTranslateDistance));
        // This local canvas hides the shared static one, so this path needs no lock.
        Canvas mCanvas = new Canvas();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        mCanvas.setBitmap(maskedIcon);
        mCanvas.drawBitmap(thumb, (Rect) null, targetRect, paint);
        mCanvas.setBitmap(null);
        thumb.recycle();
        return maskedIcon;
    }

    /**
     * Forces the next initThemeIconInfo to re-read the thresholds from resources and re-measure
     * the mask and background; the launcher sizes are left as they are.
     */
    public static void clearIconCache() {
        sIconBgWidthTh = -1;
        sIconBgHeightTh = -1;
        mThemeIconMaskImage = null;
        sIsIconBgOutMaskBg = false;
    }

    /**
     * Reads the theme id and open flag from the theme description file, trying a second location
     * when the first is missing, and then loads the theme mask. It does this once, until
     * resetState asks for a reload.
     */
    public static void loadThemeInfo() {
        if (sThemeContentPreloaded) {
            InputStream isDescription = null;
            File configFile = new File("/data/bbkcore/theme/description.xml");
            if (!configFile.exists()) {
                configFile = new File("/oem/etc/theme/description.xml");
                LogUtils.logInfo(TAG, "bbkcore not exist.");
            }
            try {
                isDescription = new FileInputStream(configFile);
                // IdOpenHandler reads localName, which only a namespace-aware parser fills.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                IdOpenHandler idOpenHandler = new IdOpenHandler();
                parser.parse(isDescription, idOpenHandler);
                HashMap<String, String> map = idOpenHandler.getValues();
                if (map != null) {
                    // A missing or non-numeric id makes parseInt throw; the exception is caught
                    // below, sTheme keeps its old value and sOpen is not updated.
                    sTheme = Integer.parseInt(map.get("id"));
                    sOpen = Boolean.parseBoolean(map.get("open"));
                }
            } catch (Exception e) {
                LogUtils.logError(TAG, "readThemeInfo exception: " + e);
            } finally {
                if (isDescription != null) {
                    try {
                        isDescription.close();
                    } catch (IOException e2) {
                    }
                }
            }
            // Runs whether or not parsing succeeded, so the mask can still load when the
            // description is unreadable.
            loadThemeMask();
            sThemeContentPreloaded = false;
        }
    }

    /**
     * Makes the next getThemedIcon re-run initThemeIconInfo (without clearing the cache first,
     * since the launcher width is -1) and the next loadThemeInfo re-read the theme. The mask size
     * and inset are not reset, so getMaskedIcon keeps the previous values until a new mask file is
     * read.
     */
    public static void resetState() {
        synchronized (mCanvas) {
            mLauncherIconWidth = -1;
            mLauncherIconHeight = -1;
            sTheme = -1;
            sThemeContentPreloaded = true;
        }
    }

    /**
     * Sets the mask size and the inset getMaskedIcon uses; when the theme has no mask file, the
     * previous values stay in place.
     */
    private static void loadThemeMask() {
        File iconMaskFile = new File(VivoTheme.getThemePath() + "launcher/icon_mask.png");
        if (iconMaskFile.exists()) {
            InputStream iconBmp = null;
            try {
                iconBmp = new FileInputStream(iconMaskFile);
                Bitmap iconMaskBmp = BitmapFactory.decodeStream(iconBmp);
                mThemeIconMaskWidth = iconMaskBmp.getWidth();
                mThemeIconMaskHeight = iconMaskBmp.getHeight();
                // Only the lower half of the rows is read, starting at the middle row, so the
                // array holds half the pixels.
                int[] pixels = new int[((iconMaskBmp.getWidth() * iconMaskBmp.getHeight()) / 2)];
                iconMaskBmp.getPixels(pixels, 0, iconMaskBmp.getWidth(), 0, iconMaskBmp.getHeight() / 2, iconMaskBmp.getWidth(), iconMaskBmp.getHeight() / 2);
                int i = 0;
                // The index is flattened across rows, so it equals a column offset only when the
                // middle row contains a pixel with alpha of at least 100. Example: first such
                // pixel at column 21 gives an inset of 20; a hit at index 0 gives -1, which
                // getMaskedIcon treats as unset; no hit leaves the inset unchanged.
                while (true) {
                    if (i >= pixels.length) {
                        break;
                    } else if (Color.alpha(pixels[i]) >= 100) {
                        sTranslateDistance = i - 1;
                        break;
                    } else {
                        i++;
                    }
                }
                // On three listed product names the inset shrinks by 10%, for example 20 becomes
                // 18.
                if (FtBuild.getProductName().contains("PD1982") || FtBuild.getProductName().contains("PD1968") || FtBuild.getProductName().contains("PD1957")) {
                    sTranslateDistance = (int) (((float) sTranslateDistance) * 0.9f);
                }
                iconMaskBmp.recycle();
                LogUtils.logDebug(TAG, "computeThemeIconMaskInfo: sThemeIconMaskWidth = " + mThemeIconMaskWidth + ", sThemeIconMaskHeight = " + mThemeIconMaskHeight + ", sTranslateDistance = " + sTranslateDistance);
            } catch (Exception e) {
                LogUtils.logWarnWithThrowable(TAG, "computeThemeIconMaskInfo:", e);
            } finally {
                if (iconBmp != null) {
                    try {
                        iconBmp.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
    }
}
