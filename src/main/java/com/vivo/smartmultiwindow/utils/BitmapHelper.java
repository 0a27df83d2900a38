/*
 * Bitmap helpers that render drawables, crop, blur and measure color. blurSelectRect chains them:
 * it draws a drawable into a bitmap, crops and downscales it with clipBitmap, blurs the small copy
 * with blurBitmap, then scales the result back up. getDominantColor and getGrayValue read pixels
 * to pick a representative color or an average luma, and isDarkRegion compares that luma with a
 * ROM-dependent threshold.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.FtBuild;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.util.Arrays;

public class BitmapHelper {
    /**
     * These extract channels from a packed ARGB int: blue is the low byte, green bits 8-15 and red
     * bits 16-23; alpha is ignored.
     */
    private static int getBlue(int color) {
        return color & 255;
    }

    /**
     * ROM versions below 11.5 use 185 and later ones use 208, on the 0-255 luma scale that
     * getGrayValue returns.
     */
    private static int getBrightnessThreshold() {
        return FtBuild.getRomVersion() < 11.5d ? 185 : 208;
    }

    private static int getGreen(int color) {
        return (color >> 8) & 255;
    }

    private static int getRed(int color) {
        return (color >> 16) & 255;
    }

    /**
     * Blurs in place: the result is copied back into the given bitmap and that same object is
     * returned, or null on any failure. ScriptIntrinsicBlur accepts only radii above 0 and up to
     * 25, and U8_4 expects ARGB_8888 pixels; other inputs throw and end in the catch. The finally
     * block releases every RenderScript object that was created, whether or not the blur
     * succeeded.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        if (bitmap == null) {
            LogUtils.logWarn("BitmapUtils", "image is null!");
            return null;
        }
        RenderScript renderScript = null;
        ScriptIntrinsicBlur blur = null;
        Allocation input = null;
        Allocation output = null;
        try {
            renderScript = RenderScript.create(context);
            blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            input = Allocation.createFromBitmap(renderScript, bitmap);
            output = Allocation.createTyped(renderScript, input.getType());
            blur.setRadius(radius);
            blur.setInput(input);
            blur.forEach(output);
            output.copyTo(bitmap);
            return bitmap;
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable("BitmapUtils", "do blurBitmap failed.", e);
            return null;
        } finally {
            if (input != null) {
                input.destroy();
            }
            if (output != null) {
                output.destroy();
            }
            if (blur != null) {
                blur.destroy();
            }
            if (renderScript != null) {
                renderScript.destroy();
            }
        }
    }

    /**
     * Blurring a downscaled copy costs less and widens the visible blur by 1/scale. Example: scale
     * 0.25 and a 400x200 clipRect give a 100x50 bitmap to blur, which the matrix below restores to
     * 400x200. srcRect only sizes the canvas, the drawable draws with its own bounds, and clipRect
     * must fit inside srcRect or clipBitmap returns null.
     */
    public static Bitmap blurSelectRect(Context context, Drawable drawable, Rect srcRect, Rect clipRect, float scale, float radius) {
        if (srcRect.width() <= 0 || srcRect.height() <= 0) {
            LogUtils.logError("BitmapUtils", "blurSelectRect: src rect width or height is invalid! w:" + srcRect.width() + ", h:" + srcRect.height());
            return null;
        }
        Canvas canvas = new Canvas();
        Bitmap srcBitmap = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(srcBitmap);
        drawable.draw(canvas);
        Bitmap clipBitmap = clipBitmap(srcBitmap, clipRect, scale);
        Bitmap blurBitmap = blurBitmap(context, clipBitmap, radius);
        srcBitmap.recycle();
        if (blurBitmap == null || blurBitmap.getWidth() <= 0 || blurBitmap.getHeight() <= 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        float inverseScale = 1.0f / scale;
        matrix.setScale(inverseScale, inverseScale);
        Bitmap result = Bitmap.createBitmap(blurBitmap, 0, 0, blurBitmap.getWidth(), blurBitmap.getHeight(), matrix, true);
        blurBitmap.recycle();
        return result;
    }

    /**
     * Returns null and logs an error when the bitmap is missing or empty, or when the rect is
     * empty, starts negative, or extends past the bitmap.
     */
    public static Bitmap clipBitmap(Bitmap bitmap, Rect rect, float scale) {
        String message;
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            message = "clipBitmap: image is invalid!";
        } else if (rect.left < 0 || rect.top < 0 || rect.width() > bitmap.getWidth() || rect.height() > bitmap.getHeight()
                || rect.right > bitmap.getWidth() || rect.bottom > bitmap.getHeight()) {
            message = "clipBitmap: rect is invalid!";
        } else if (rect.width() <= 0 || rect.height() <= 0) {
            message = "clipBitmap: rect width or height is invalid! w:" + rect.width() + ", h:" + rect.height();
        } else {
            // The crop and the scaling happen in one step, so the result is the rect size times
            // scale; for example, a 200x100 rect at scale 0.5 yields 100x50. The checks above must
            // come first because createBitmap throws on rects outside the source.
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
        }
        LogUtils.logError("BitmapUtils", message);
        return null;
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Overwrites the drawable's bounds, so a shared drawable keeps the new size afterwards.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Samples the bottom tenth of the bitmap and averages the half of the samples
     * that lie closest to the mean color.
     */
    public static int getDominantColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[((width * height) / 10)];
        int stripHeight = height / 10;
        // The strip is the bottom height/10 rows across the full width, read row by row with
        // stride width.
        bitmap.getPixels(pixels, 0, width, 0, height - stripHeight, width, stripHeight);
        int length = pixels.length;
        long[] samples = new long[400];
        SortEntry[] entries = new SortEntry[100];
        long sumAlpha = 0;
        long sumRed = 0;
        long sumGreen = 0;
        long sumBlue = 0;
        // Every tenth pixel of the strip becomes a sample. The samples array holds 4 channels for
        // at most 100 samples, and the loop stops once the next sample would not fit; the averages
        // below always divide by 100.
        for (int i = 0; i < length; i += 10) {
            int pixel = pixels[i];
            long alpha = (long) Color.alpha(pixel);
            long red = (long) Color.red(pixel);
            long green = (long) Color.green(pixel);
            long blue = (long) Color.blue(pixel);
            sumGreen += green;
            sumBlue += blue;
            int offset = ((i + 0) / 10) * 4;
            sumAlpha += alpha;
            sumRed += red;
            if (offset + 4 > samples.length) {
                break;
            }
            samples[offset] = alpha;
            samples[offset + 1] = red;
            samples[offset + 2] = green;
            samples[offset + 3] = blue;
        }
        float sampleFactor = 1.0f / ((float) 100);
        int avgAlpha = (int) (sumAlpha * sampleFactor);
        int avgRed = (int) (sumRed * sampleFactor);
        int avgGreen = (int) (sumGreen * sampleFactor);
        int avgBlue = (int) (sumBlue * sampleFactor);
        long[] distances = new long[100];
        for (int i = 0; i < 100; i++) {
            int offset = i * 4;
            long alpha = samples[offset];
            long red = samples[offset + 1];
            long green = samples[offset + 2];
            long blue = samples[offset + 3];
            // Distance is the sum of absolute channel differences from the average; for example,
            // (255,200,100,50) against an average of (255,180,110,50) gives 0+20+10+0 = 30.
            long distance = distances[i] = Math.abs(alpha - avgAlpha) + Math.abs(red - avgRed) + Math.abs(green - avgGreen) + Math.abs(blue - avgBlue);
            SortEntry entry = new SortEntry();
            entry.used = false;
            entry.index = i;
            entry.distance = distance;
            entries[i] = entry;
        }
        Arrays.sort(distances);
        // Indices of the 50 samples farthest from the mean color
        int[] outliers = new int[50];
        int outlierCount = 0;
        // The sorted upper half holds the 50 largest distances. Each is matched to the first
        // unclaimed entry with that distance, and the used flag stops equal distances from mapping
        // to the same sample, so exactly 50 distinct samples are marked.
        for (int i = 50; i < 100; i++) {
            long distance = distances[i];
            for (int k = 0; k < 100; k++) {
                SortEntry entry = entries[k];
                if (!entry.used && entry.distance == distance) {
                    outliers[outlierCount] = entry.index;
                    outlierCount++;
                    entry.used = true;
                    break;
                }
            }
        }
        long keptAlpha = 0;
        long keptRed = 0;
        long keptGreen = 0;
        long keptBlue = 0;
        for (int i = 0; i < 100; i++) {
            boolean isOutlier = false;
            for (int k = 0; k < 50; k++) {
                if (i == outliers[k]) {
                    isOutlier = true;
                    break;
                }
            }
            if (!isOutlier) {
                int offset = i * 4;
                keptAlpha += samples[offset];
                keptRed += samples[offset + 1];
                keptGreen += samples[offset + 2];
                keptBlue += samples[offset + 3];
            }
        }
        // Exactly 50 samples remain after the outliers are dropped, so dividing by 50 gives their
        // mean per channel.
        float keptFactor = 1.0f / ((float) 50);
        return Color.argb((int) (keptAlpha * keptFactor), (int) (keptRed * keptFactor), (int) (keptGreen * keptFactor), (int) (keptBlue * keptFactor));
    }

    public static int getGrayValue(Bitmap bitmap, int x, int y, int width, int height, float scale) {
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return 0;
        }
        // The sampling step is 8 px per unit of scale. Example: scale 1.5 gives a step of 12, so a
        // 100x40 region reads columns 0,12,...,96 and rows 0,12,24,36, which is 36 samples. If the
        // region is no wider or taller than the step, or the step is 0, that axis falls back to a
        // step of 1.
        int delta = (int) (scale * 8.0f);
        int deltaX;
        if (width > delta && delta != 0) {
            deltaX = delta;
        } else {
            LogUtils.logWarn("BitmapUtils", "width = " + width + ", deltaX = " + delta);
            deltaX = 1;
        }
        int deltaY = delta;
        if (height <= delta || delta == 0) {
            LogUtils.logWarn("BitmapUtils", "height = " + height + ", deltaY = " + delta);
            deltaY = 1;
        }
        int sum = 0;
        int count = 0;
        // Both loops also stop at the bitmap edge, so a region that hangs off the bitmap averages
        // only the pixels inside it.
        for (int px = x; px < x + width && px < bitmap.getWidth(); px += deltaX) {
            for (int py = y; py < y + height && py < bitmap.getHeight(); py += deltaY) {
                int pixel;
                try {
                    pixel = bitmap.getPixel(px, py);
                } catch (Exception e) {
                    LogUtils.logErrorWithThrowable("BitmapUtils", "getGrayValue error ", e);
                    // An unreadable pixel counts as black, which lowers the average instead of
                    // skipping the sample.
                    pixel = 0;
                }
                // Standard luma weights for red, green and blue; each sample is truncated to an
                // int before it is added to the sum.
                sum += (int) ((((float) getRed(pixel)) * 0.299f) + (((float) getGreen(pixel)) * 0.587f) + (((float) getBlue(pixel)) * 0.114f));
                count++;
            }
        }
        // count stays 0 only when x or y starts beyond the bitmap, and the guard then returns 0.
        return sum / (count == 0 ? 1 : count);
    }

    public static boolean isDarkRegion(Bitmap bitmap, int x, int y, int width, int height, float scale) {
        // True when the average luma reaches the threshold, which means for light regions. A luma
        // of 200 passes on ROMs below 11.5 (threshold 185) but not on later ones (208).
        return getGrayValue(bitmap, x, y, width, height, scale) >= getBrightnessThreshold();
    }

    /**
     * Links a sample's distance to its index so that sorted distances can be traced back to
     * samples; used marks an entry already taken as an outlier.
     */
    private static class SortEntry {
        long distance;
        int index;
        boolean used;

        private SortEntry() {
        }
    }
}
