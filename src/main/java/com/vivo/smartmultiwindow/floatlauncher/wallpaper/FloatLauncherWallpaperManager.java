/*
 * Decides whether a screen area of the current wallpaper is light or dark. It takes the wallpaper
 * bitmap, from a reflective getBitmap for static wallpapers or from the default wallpaper stream
 * for live ones. The bitmap is stretched to screen size if smaller, the area is cropped, and the
 * mean luma of every second pixel is compared with a threshold chosen from an OS version system
 * property. One instance serves the process; screen size and version are read once, while the
 * WallpaperManager is fetched lazily and dropped by reset.
 */
package com.vivo.smartmultiwindow.floatlauncher.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class FloatLauncherWallpaperManager {

    private static final String TAG = "FloatLauncherWallpaperManager";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile FloatLauncherWallpaperManager instance;

    private Context context;
    private WallpaperManager wallpaperManager;
    private float osVersion = -1;
    private int screenWidth = -1;
    private int screenHeight = -1;

    private FloatLauncherWallpaperManager(Context context) {
        this.context = context;

        // Width comes from the resource display metrics and height from getRealMetrics, the full
        // display size; neither is re-read later.
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;

        // When the property is absent, the default "unknown" fails to parse, which leaves -1.
        osVersion = parseFloat((String) getSystemProperty("ro.vivo.os.version", "unknown"));
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static FloatLauncherWallpaperManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatLauncherWallpaperManager.class) {
                if (instance == null) {
                    instance = new FloatLauncherWallpaperManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * Reads an android.os.SystemProperties value by reflection, picking get, getBoolean or getInt
     * from the type of defaultValue. Any other type, an empty name or any reflective failure
     * returns defaultValue.
     */
    private <E> E getSystemProperty(String prop, E defaultValue) {
        if (TextUtils.isEmpty(prop)) {
            return defaultValue;
        }
        try {
            Class clazz = Class.forName("android.os.SystemProperties");

            Method method = null;
            if (defaultValue instanceof String || defaultValue == null) {
                method = clazz.getMethod("get", new Class[]{String.class, String.class});
            } else if (defaultValue instanceof Boolean) {
                method = clazz.getMethod("getBoolean", new Class[]{String.class, Boolean.class});
            } else if (defaultValue instanceof Integer) {
                method = clazz.getMethod("getInt", new Class[]{String.class, Integer.class});
            }
            if (method != null) {
                // These methods are static, so invoke ignores the receiver.
                return (E) method.invoke(clazz, new Object[]{prop, defaultValue});
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    private float parseFloat(String version) {
        float value = -1;
        if (!TextUtils.isEmpty(version)) {
            try {
                value = Float.parseFloat(version);
            } catch (Exception e) {
                LogUtils.logError(TAG, e.getMessage());
            }
        }

        return value;
    }

    private int getGrayThreshold() {
        LogUtils.logInfo(TAG, "mOsVersionFloat:" + osVersion);
        // A version of -1 from a missing or bad property is below 11.5, so 185 is used.
        return osVersion < 11.5 ? 185 : 208;
    }

    /**
     * This must run before any use of wallpaperManager; reset sets the field to null so the next
     * call fetches it again.
     */
    private void ensureWallpaperManager() {
        if (wallpaperManager == null) {
            wallpaperManager = WallpaperManager.getInstance(context);
            LogUtils.logInfo(TAG, "initWallpaperManager");
        }
    }

    private boolean isLiveWallpaper() {
        ensureWallpaperManager();
        boolean bLiveWallpaper;
        // A non-null WallpaperInfo means a live wallpaper service is set; a static image wallpaper
        // gives null.
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        if (wallpaperInfo != null) {
            bLiveWallpaper = true;
        } else {
            bLiveWallpaper = false;
        }
        LogUtils.logDebug(TAG, "isLivePaper:" + bLiveWallpaper);
        return bLiveWallpaper;
    }

    private boolean isLightStyle(Bitmap wallpaper) {
        int grayVale = getGrayValue(wallpaper);
        boolean light;
        // Values at or above the threshold count as light: with 185, an average of 185 is light
        // and 184 is dark.
        if (grayVale < getGrayThreshold()) {
            light = false;
        } else {
            light = true;
        }

        LogUtils.logDebug(TAG, "grayVale:" + grayVale + ",result:" + light);
        return light;
    }

    private int getGrayValue(Bitmap bitmap) {
        int grayVal = 0;
        String desc;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int index = 0;
            long grayCount = 0;
            // Every second column and row is sampled: a 5×4 bitmap is read at x 0, 2, 4 and y 0,
            // 2, six pixels in all.
            for (int i = 0; i < width; i+=2) {
                for (int j = 0; j < height; j+=2) {
                    int pixel = bitmap.getPixel(i, j);
                    int redVal = Color.red(pixel);
                    int greenVal = Color.green(pixel);
                    int blueVal = Color.blue(pixel);
                    // gray
                    int gray = (int) (redVal  * 299 + greenVal  * 587 + blueVal  * 114);
                    grayCount += gray;
                    index++;
                }
            }

            grayVal = (int) (grayCount / (index * 1000));
            desc = "grayVale  width:" + width + " height:" + height + " gray:" + grayVal;
        } else {
            desc = "bitmap == null,so grayVale 0";
        }
        LogUtils.logDebug(TAG, desc);
        return grayVal;
    }

    /**
     * Returns the bitmap itself when the requested size equals its size, ignoring start_x and
     * start_y. Otherwise it returns a scaled and cropped copy, or null when the area does not fit,
     * the bitmap is recycled, or creation throws.
     */
    private Bitmap cropWallpaper(Bitmap bitmap, int start_x, int start_y, int width, int height) {
        Bitmap originBitmap = null;
        if (bitmap != null) {
            try {
                if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
                    originBitmap = bitmap;
                } else {
                    LogUtils.logDebug(TAG, "wWidth:" + bitmap.getWidth() + " wHeight:" + bitmap.getHeight());
                    //step1 缩放
                    Bitmap scalebitmap = null;
                    // The bitmap is stretched only when the screen exceeds it in either direction,
                    // and then to exactly screen size with separate x and y factors: 540×1200 on a
                    // 1080×2400 screen scales by 2 and 2. A bitmap at least screen-sized is
                    // cropped in its own pixels.
                    if (screenWidth > bitmap.getWidth() || screenHeight > bitmap.getHeight()) {
                        float xScale = (float) screenWidth / bitmap.getWidth();
                        float yScale = (float) screenHeight / bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.setScale(xScale, yScale);
                        LogUtils.logDebug(TAG, "Befor scaling, old bitmap width: " + bitmap.getWidth() + " , height: " + bitmap.getHeight() + " xScale:" + xScale + " yScale:" + yScale);
                        scalebitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), matrix, true);
                        LogUtils.logDebug(TAG, "After scaling, new bitmap width: " + scalebitmap.getWidth() + " , height: " + scalebitmap.getHeight());
                    } else {
                        scalebitmap = bitmap;
                    }

                    //step2 裁剪
                    if ((start_x + width) <= scalebitmap.getWidth() && (start_y + height) <= scalebitmap.getHeight()) {
                        if (scalebitmap.isRecycled()) {
                            LogUtils.logDebug(TAG, "wallpaperBitmap is Recycled ");
                            return null;
                        }
                        originBitmap = Bitmap.createBitmap(scalebitmap, start_x, start_y, width, height);
                    } else {
                        LogUtils.logDebug(TAG, "params error for createBitmap");
                    }
                }
            } catch (Exception e) {
                LogUtils.logVerbose(TAG, "checkWallpaperSize, ex : " + e);
            }
        }

        return originBitmap;
    }

    /**
     * Calls WallpaperManager.openDefaultWallpaper(Context, int) by reflection on the
     * wallpaperManager field, so ensureWallpaperManager must have run first.
     */
    private InputStream openLiveWallpaperStream() {
        InputStream wallpaperInputStream = null;
        try {
            try {
                Class wallpaperManagerClazz = Class.forName("android.app.WallpaperManager");
                Method openDefaultWallpaperMethod = wallpaperManagerClazz.getMethod("openDefaultWallpaper",
                        Context.class, int.class);
                wallpaperInputStream = (InputStream) openDefaultWallpaperMethod.invoke(wallpaperManager,
                        context, WallpaperManager.FLAG_SYSTEM);
                LogUtils.logDebug(TAG, "wallpaperInputStream:" + wallpaperInputStream);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                LogUtils.logError(TAG, "ClassNotFoundException...");
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "NoSuchMethodException...");
        } finally {
            // Returning from finally discards any exception not caught above, such as a failed
            // invoke, so those cases yield null.
            return wallpaperInputStream;
        }
    }

    /**
     * Invokes WallpaperManager.getBitmap() by reflection; any failure is logged and yields null.
     */
    private static Bitmap getBitmapByReflection(WallpaperManager manager) {
        Bitmap bitmap = null;
        try {
            try {
                Class wallpaperManagerClazz = Class.forName("android.app.WallpaperManager");
                Method method = wallpaperManagerClazz.getMethod("getBitmap");
                bitmap = (Bitmap) method.invoke(manager);
            } catch (Exception e) {
                LogUtils.logError(TAG, "exception:" + e);
            }
        } finally {
            return bitmap;
        }
    }

    /**
     * 获取壁纸位图
     * @return bitmap
     */
    public Bitmap getWallpaperBitmap() {
        Bitmap bitmap = null;
        ensureWallpaperManager();
        // For a live wallpaper the bitmap comes from the default wallpaper stream, not from what
        // the live wallpaper is drawing.
        if (!isLiveWallpaper()) {
            LogUtils.logDebug(TAG, "wallpaperStyle is static wallpaper");
            bitmap = getBitmapByReflection(wallpaperManager);
        } else {
            LogUtils.logDebug(TAG, "isWallpaperWhiteStyle==live wallpaper");
            InputStream wallpaperInputStream = openLiveWallpaperStream();
            try {
                bitmap = BitmapFactory.decodeStream(wallpaperInputStream);
            } finally {
                if (wallpaperInputStream != null) {
                    try {
                        wallpaperInputStream.close();
                    } catch (IOException e) {
                        LogUtils.logError(TAG, "close wallpaperInputStream failed:" + e);
                    }
                }
            }
        }
        if (bitmap == null) {
            LogUtils.logDebug(TAG,"getWallpaperBitmap: wallpaperBitmap = null");
        }
        return bitmap;
    }

    /**
     * 判断区域底色是否是浅色系
     * @param left 左边界，上边界，右边界，下边界
     * @return 浅色系返回true,深色系返回false
     */
    public boolean isWhiteStyleArea(int left,int top,int right ,int bottom){
        String result;
        boolean isWhiteStyle = false;
        // Empty or inverted bounds, such as left equal to right, skip all wallpaper work and
        // return false.
        if (left >= right || top >= bottom) {
            result = "illegal argument";
        } else {
            // The wallpaper is fetched and decoded again on every call, and any null along the way
            // leaves the result false.
            Bitmap bitmap = getWallpaperBitmap();
            if (bitmap != null) {
                // Bounds become a size: (0, 0, 1080, 300) crops a 1080×300 area at the top-left.
                bitmap = cropWallpaper(bitmap,left,top,right-left,bottom - top);
                LogUtils.logDebug(TAG, "bitmap:" + bitmap);
                if (bitmap != null) {
                    // 计算灰度
                    isWhiteStyle = isLightStyle(bitmap);
                }
            }
            result = "isWhiteStyle:" + isWhiteStyle+",left:"+left+",top:"+top+",right:"+right+",bottom:"+bottom;
        }
        LogUtils.logInfo(TAG, result);
        return isWhiteStyle;
    }

    public boolean isWhiteStyleRect(Rect rect) {
        // A null rect is reported as not light.
        if (rect == null) {
            LogUtils.logInfo(TAG, "illegal argument,rect is null");
            return false;
        }
        return isWhiteStyleArea(rect.left,rect.top,rect.right,rect.bottom);
    }

    /**
     * 获取屏幕rect
     * @return 屏幕rect
     */
    public Rect getScreenRect() {
        Rect rect = new Rect();
        // Uses the size captured in the constructor, not the current display size.
        rect.set(0,0,screenWidth,screenHeight);
        return rect;
    }

    /**
     * reset wallpaper manager
     */
    public void reset() {
        // Drops only the cached WallpaperManager; screen size and OS version are kept.
        wallpaperManager = null;
    }

}
