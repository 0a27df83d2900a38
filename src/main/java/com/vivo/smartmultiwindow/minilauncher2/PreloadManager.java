/*
 * Keeps one process-wide cache of the current wallpaper's bottom half (cropped to screen size),
 * that image's dominant color and an inflated launcher layout, so a mini launcher can show them
 * without loading on demand. schedulePreload posts a single reload task through TaskLoader with a
 * 500 ms delay, first removing any pending one. That reload runs loadResources(true) and then
 * posts the listener callback to the main thread. Wallpaper loads and releases take
 * mWallpaperLock, and mProcessing lets setListener skip its immediate callback while a load runs.
 * releaseResources drops or detaches the layout and, when reported total memory is 4 or less, also
 * recycles the cached bitmap.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.BitmapHelper;
import com.vivo.smartmultiwindow.utils.LogUtils;

public class PreloadManager {
    /**
     * Created on the first getInstance call and keeps the Context passed then for the rest of the
     * process.
     */
    private static PreloadManager sInstance = null;

    private WallpaperChangeListener mListener;

    // 壁纸资源
    private BitmapDrawable mWallpaper;
    // 壁纸颜色
    private int mWallpaperColor = -1;

    /**
     * Read once when the class loads; if the property is unset, it defaults to false.
     */
    private static final boolean forcePreload = SystemProperties.getBoolean("persist.vivo.multiwindow.force_preload", false);

    // 布局资源
    private ViewGroup mLauncherLayout;

    /**
     * These defaults remain only when initScreenSize finds no WindowManager or display.
     */
    private int mScreenWidth = 1080;
    private int mScreenHeight = 1920;

    // 预加载开关，默认为false
    private boolean mPreloadEnabled = false;
    /**
     * Volatile because setListener reads it without holding mWallpaperLock.
     */
    private volatile boolean mProcessing = false;
    private final Object mWallpaperLock = new Object();

    private Context mContext;
    private WallpaperManager mWallpaperManager;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Screen size must be set before any load, since the validity checks and the crop in
     * loadWallpaperDrawable compare against it.
     */
    private PreloadManager(Context context) {
        mContext = context;
        mWallpaperManager = mContext.getSystemService(WallpaperManager.class);
        initPreloadFlag();
        initScreenSize();
    }

    /**
     * Returns -1 for a null drawable or bitmap; otherwise BitmapHelper computes the color.
     */
    private int dominantColor(BitmapDrawable b) {
        if (b == null) {
            return -1;
        }
        Bitmap bitmap = b.getBitmap();
        if (bitmap == null) {
            return -1;
        }
        return BitmapHelper.getDominantColor(bitmap);
    }

    /**
     * Double-checked creation under the class lock; later calls ignore their context argument.
     */
    public static PreloadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PreloadManager.class) {
                if (sInstance == null) {
                    sInstance = new PreloadManager(context);
                }
            }
        }
        return sInstance;
    }

    // region 资源的初始化和加载

    // bitmap 合法性检测
    private boolean isValidBitmap(Bitmap bitmap) {
        // Example: on a 1080x2400 screen a bitmap needs width of at least 1080 and height of at
        // least 1200.
        return bitmap != null && bitmap.getWidth() >= mScreenWidth &&
                bitmap.getHeight() >= mScreenHeight / 2;
    }

    // drawable 合法性检测
    private boolean isValidDrawable(Drawable drawable) {
        return drawable != null && drawable.getIntrinsicWidth() >= mScreenWidth &&
                drawable.getIntrinsicHeight() >= mScreenHeight / 2;
    }

    /**
     * Loads run one at a time under mWallpaperLock, so a call made during a load waits for it.
     * Without force, an already cached wallpaper is kept.
     */
    private void loadResources(boolean force) {
        synchronized (mWallpaperLock) {
            LogUtils.logDebug("PreloadManager", "loadResources, force = " + force + ", mProcessing = "
                    + mProcessing + ", mWallpaper == null? " + (mWallpaper == null));

            if (mProcessing) {
                return;
            }

            mProcessing = true;

            // 资源加载
            if (force || mWallpaper == null) {
                // The color is recomputed only together with the wallpaper, so the two always come
                // from the same load.
                mWallpaper = loadWallpaperDrawable();
                mWallpaperColor = dominantColor(mWallpaper);
            }

            mProcessing = false;
        }
    }

    private void initPreloadFlag() {
        mPreloadEnabled = forcePreload;
    }

    private void initScreenSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            if (display != null) {
                // getRealMetrics reports the full display size, without subtracting system
                // decoration areas.
                display.getRealMetrics(dm);
                mScreenWidth = dm.widthPixels;
                mScreenHeight = dm.heightPixels;
            }
        }
    }

    private void loadLayout() {
        LogUtils.logDebug("PreloadManager", "loadLayout: LauncherLayout == null? " +
                (mLauncherLayout == null));
        if (mLauncherLayout == null) {
            // Inflation runs outside the lock, so two threads may both inflate; only the first
            // result stored is kept.
            ViewGroup rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.activity_main, null);
            synchronized (this) {
                if (mLauncherLayout == null) {
                    mLauncherLayout = rootView;
                }
            }
        }
    }

    // 在主线程通知监听者
    private void postNotify() {
        // Listeners always run on the main looper, whichever thread performed the reload.
        mMainHandler.post(() -> notifyWallpaperChange());
    }

    // 通知监听者资源更新完成
    private void notifyWallpaperChange() {
        // A listener removed between posting and running is not called.
        if (mListener != null) {
            LogUtils.logDebug("PreloadManager", "notifyWallpaperChange: notify launcher callback");
            mListener.onWallpaperChange();
        }
    }
    // endregion

    // region 重新加载资源
    private Runnable mReloadRunnable = () -> reloadIfNeeded();

    private void reloadIfNeeded() {
        // Reloads only when preloading is forced, someone listens, or a wallpaper is already
        // cached; otherwise there is nothing to refresh.
        if (mPreloadEnabled || mListener != null || mWallpaper != null) {
            loadResources(true);
            postNotify();
        }
    }
    // endregion

    // region 对外提供布局和模糊的壁纸
    public Bitmap getBlurredWallpaper(int in_x, int in_y, int out_x, int out_y) {
        Bitmap blurBitmap = null;

        // A zero output height would give an empty view rectangle, so it returns null instead.
        if (mWallpaper != null && out_y != 0) {
            Rect inoutRect = new Rect(0, 0, in_x, in_y);
            // Example: in (1080,1200) and out (300,400) give inoutRect (0,0,1080,1200) and
            // viewRect (0,300,1080,700); out_x is the top offset, not a horizontal one.
            Rect viewRect = new Rect(0, out_x, 0 + in_x, out_x + out_y);

            blurBitmap = BitmapHelper.blurSelectRect(mContext, mWallpaper, inoutRect, viewRect,
                                                     0.25F, 25.0F);
        }

        return blurBitmap;
    }

    /**
     * The same inflated instance is returned until releaseResources clears it.
     */
    public ViewGroup getLauncherLayout() {
        loadLayout();
        return mLauncherLayout;
    }

    public void setListener(WallpaperChangeListener listener) {
        mListener = listener;
        // Lets a new listener pick up an already cached wallpaper at once; during a load it is
        // skipped, and a reload started by reloadIfNeeded notifies afterwards.
        if (!mProcessing) {
            mListener.onWallpaperChange();
        }
    }
    // endregion

    // region 回收数据
    public void releaseResources(boolean removeLayout) {
        // With removeLayout only the layout reference is dropped; the wallpaper stays cached.
        if (removeLayout) {
            mLauncherLayout = null;
        } else {
            boolean highPerformance = SystemServicesProxy.getInstance(mContext).
                    getTotalMemorySize() > 4;

            if (highPerformance) {
                // With more memory both caches are kept, but the layout is detached because an
                // Android view can have only one parent and must be free before it is added again.
                if (mLauncherLayout != null && mLauncherLayout.getParent() != null) {
                    ((ViewGroup) mLauncherLayout.getParent()).removeView(mLauncherLayout);
                }
            } else {
                mLauncherLayout = null;

                // Recycling under the lock keeps it from overlapping a load that is replacing
                // mWallpaper.
                synchronized (mWallpaperLock) {
                    if (mWallpaper != null) {
                        Bitmap bitmap = mWallpaper.getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }

                    // Clearing the field makes the next getWallpaper load again.
                    mWallpaper = null;
                }
            }
        }
    }
    // endregion

    // region 获取壁纸资源
    public BitmapDrawable getWallpaper() {
        // loadResources takes the same lock again, which Java allows; holding it through the
        // return keeps a release from nulling the field in between.
        synchronized (mWallpaperLock) {
            loadResources(false);
            return mWallpaper;
        }
    }

    /**
     * Read without the lock; it is -1 until a load finds a bitmap.
     */
    public int getWallpaperColor() {
        return mWallpaperColor;
    }

    public BitmapDrawable loadWallpaperDrawable() {
        LogUtils.logDebug("PreloadManager", "loadWallpaperDrawable");
        if (mWallpaperManager == null) {
            LogUtils.logWarn("PreloadManager", "WallpaperManager is null");
            return null;
        }

        Bitmap bitmap = null;
        WallpaperInfo info = mWallpaperManager.getWallpaperInfo();

        // A null WallpaperInfo means a static wallpaper rather than a live one.
        if (info == null) {
            //静态壁纸
            Drawable drawable = mWallpaperManager.getDrawable();
            // A drawable that is not a BitmapDrawable leaves bitmap null, so the method returns
            // null below.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
        } else {
            //动态壁纸
            LogUtils.logInfo("PreloadManager", "WallpaperDrawable is live wallpaper, " +
                    "try to get path wallpaper.");
            // Live wallpapers try, in order: this file, then the thumbnail drawn at screen size,
            // then the system default wallpaper.
            bitmap = BitmapFactory.decodeFile("/data/bbkcore/background/livewallpaper.png");
            if (!isValidBitmap(bitmap)) {
                LogUtils.logInfo("PreloadManager", "WallpaperDrawable is live wallpaper, " +
                        "path wallpaper no match, load thumb.");
                Drawable thumb = info.loadThumbnail(mContext.getPackageManager());
                if (isValidDrawable(thumb)) {
                    bitmap = BitmapHelper.drawableToBitmap(thumb, mScreenWidth, mScreenHeight);
                }
            }

            // Repeats the isValidBitmap test, so an undersized decoded file with no usable
            // thumbnail is replaced by the default.
            if (bitmap == null || bitmap.getWidth() < mScreenWidth
                    || bitmap.getHeight() < mScreenHeight / 2) {
                LogUtils.logInfo("PreloadManager", "WallpaperDrawable is live wallpaper, " +
                        "use default.");
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        com.android.internal.R.drawable.default_wallpaper);
            }
        }

        if (bitmap == null) {
            LogUtils.logWarn("PreloadManager", "WallpaperDraweble is null");
            return null;
        }

        int bWidth = 0;
        int bHeight = 0;
        if (bitmap != null) {
            bWidth = bitmap.getWidth();
            bHeight = bitmap.getHeight();
        }
        LogUtils.logDebug("PreloadManager",
                "Original Bitmap: width=" + bWidth + ", height=" + bHeight
                        + ", Screen Size: width=" + mScreenWidth + ", height=" + mScreenHeight);

        // Halving rejects heights of 0 or 1, which would give an empty crop.
        if (bWidth <= 0 || bHeight / 2 <= 0) {
            LogUtils.logWarn("PreloadManager", "Original Bitmap: width=" + bWidth + ", height="
                    + bHeight + ", Screen Size: width=" + mScreenWidth + ", height="
                    + mScreenHeight);
            return null;
        }

        BitmapDrawable result = null;
        try {
            // 截取壁纸的下半部分
            if (bWidth >= mScreenWidth && bHeight >= mScreenHeight / 2) {
                Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0,
                        (bHeight - mScreenHeight/2), mScreenWidth, mScreenHeight/2);
                result = new BitmapDrawable(null, mBitmap);
            } else {
                // For a 720x1280 bitmap this keeps rows 640..1280 (720x640), and the bounds
                // stretch it over the lower screen half, e.g. (0,1200,1080,2400).
                Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0,
                        (bitmap.getHeight()/2), bitmap.getWidth(), bitmap.getHeight()/2);
                result = new BitmapDrawable(null, mBitmap);
                result.setBounds(new Rect(0, mScreenHeight/2, mScreenWidth, mScreenHeight));
            }
        } catch (Exception e) {
            // If createBitmap fails, result stays null and callers see no wallpaper.
            LogUtils.logErrorWithThrowable("PreloadManager", "clip wallpaper get error!!!", e);
        }

        return result;
    }

    /**
     *  启动预加载，延迟500毫秒执行。
     */
    public void schedulePreload() {
        // 1. 移除尚未执行的预加载任务
        TaskLoader.getInstance().removeTask(mReloadRunnable);

        //2. 执行预加载任务
        TaskLoader.getInstance().postDelayed(mReloadRunnable, 500);
    }

    /**
     *  移除监听，保证mListener对象可以成功回收
     */
    public void removeListener() {
        mListener = null;
    }
    // endregion

    public interface WallpaperChangeListener {
        void onWallpaperChange();
    }
}
