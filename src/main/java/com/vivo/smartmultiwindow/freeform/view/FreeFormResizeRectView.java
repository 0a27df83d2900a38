/*
 * Draws a dimmed, translucent overlay with a clear cut-out over a freeform window's bounds, and
 * turns touches on it into moves and corner resizes of that rectangle. On ACTION_DOWN,
 * onTouchEvent snapshots the rectangle's edges, picks a height-per-width ratio from the
 * rectangle's shape and hit-tests the touch. On each ACTION_MOVE it rebuilds the rectangle from
 * that snapshot, clamps it to size limits chosen by shape and screen orientation and to the screen
 * edges, and redraws it with drawResizeFrame. On ACTION_UP it passes the result to
 * FreeFormResizeManager for sidebar adjustment and the task resize, and it closes the overlay
 * after a corner resize. The down snapshot, the anchors, the ratios, mIsTallRect and the sticky
 * mHandleIndex carry state from one touch event to the next.
 */
package com.vivo.smartmultiwindow.freeform.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.FtBuild;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.lang.reflect.Field;

/**
 * Drawing goes to the view's own surface through lockCanvas and unlockCanvasAndPost, so no onDraw
 * override is involved; each draw method paints a complete frame from scratch.
 */
public class FreeFormResizeRectView extends SurfaceView {

    private static final String TAG = "FreeFormResizeRectView";
    /**
     * Every draw method reads index 0 of this array, both to dim the whole surface and to fill the
     * rectangle.
     */
    private static final String[] DARK_SHADOW_COLORS =
            {"#55000000","#44000000","#33000000","#22000000","#11000000","#00000000"};
    /**
     * Indexed by drawShadowFrame's argument, which drawAll runs from 5 down to 0, so the frames
     * step through this array backward and end on index 0; the array must keep six entries.
     */
    private static final String[] WHITE_SHADOW_COLORS =
            {"#55FFFFFF","#44FFFFFF","#33FFFFFF","#22FFFFFF","#11FFFFFF","#00FFFFFF"};
    /**
     * Indexed by drawWhiteFrame with 9 down to 0 from drawShadowFrames, so the loop needs all ten
     * entries and the sequence ends on index 0.
     */
    private static final String[] WHITE_FADE_COLORS =
            {"#FFFFFFFF","#EEFFFFFF","#DDFFFFFF","#CCFFFFFF","#BBFFFFFF","#AAFFFFFF","#99FFFFFF","#88FFFFFF","#77FFFFFF","#66FFFFFF"};
    private Context mContext;

    /**
     * The same Rect object the constructor received, not a copy, so every move or resize writes
     * the caller's rectangle in place, and ACTION_UP hands this same object to the manager.
     */
    private Rect mRect;
    private Rect mLastRect = null;
    private int mScreenWidth;
    private int mScreenHeight;
    private Paint mPaint;
    private SurfaceHolder mSurfaceHolder;
    private SystemServicesProxy mRecentsManager;

    /**
     * Top-edge floor for corner resizes while mNavBarShown is true. It comes from a different
     * helper than mStatusBarHeight, and nothing here makes the two agree.
     */
    private int mTopLimit;
    /**
     * Top-edge floor for moves while landscape is locked and freeform is active; it stays 0 if the
     * reflection lookup fails.
     */
    private int mStatusBarHeight;
    /**
     * Only their quotient is used: it sets widthRatio when the rectangle is taller than wide at
     * ACTION_DOWN.
     */
    private int mPortraitDefaultWidth;
    private int mPortraitDefaultHeight;

    /**
     * Their quotient sets heightRatio for rectangles that are not taller than wide, squares
     * included.
     */
    private int mFullDefaultWidth;
    private int mFullDefaultHeight;

    /**
     * Width bounds for non-tall rectangles; when a width bound is hit, the paired height is
     * applied from the anchored edge.
     */
    private int mFullMaxWidth;
    private int mFullMaxHeight;

    private int mFullMinWidth;
    private int mFullMinHeight;

    /**
     * Width and height bounds for tall rectangles while the screen reports portrait.
     */
    private int mPortraitMaxWidth;
    private int mPortraitMaxHeight;

    private int mPortraitMinWidth;
    private int mPortraitMinHeight;

    /**
     * Width and height bounds for tall rectangles while the screen does not report portrait.
     */
    private int mLandscapeMaxWidth;
    private int mLandscapeMaxHeight;

    private int mLandscapeMinWidth;
    private int mLandscapeMinHeight;

    /**
     * The 6dp radius of the drawn corner dots; the 20dp touch radius below is larger, so a corner
     * can be grabbed well outside its dot.
     */
    private float mHandleRadius;
    private float mHandleTouchRadius;

    private int mMinFreeFormSize;

    /**
     * During a move these set how far the rectangle may leave the screen: at least about mMarginX
     * pixels of width and mMarginY of height stay on screen. Both include the navigation bar
     * height.
     */
    private int mMarginX;
    private int mMarginY;

    /**
     * Every MOVE measures its delta from this ACTION_DOWN point rather than from the previous
     * event, so rounding never builds up over a drag.
     */
    private Point mDownPoint = new Point();
    private Point mTouchPoint = new Point();

    /**
     * For example a 1080x2400 screen at density 3 gives a 6 px side margin and 1080 - 12 = 1068.
     */
    private int mMaxSquareSize;

    private int mMaxWidth;
    private int mMaxHeight;

    /**
     * Edges and size at ACTION_DOWN, which every MOVE case rebuilds from. They are refreshed only
     * if a resize is in progress at that moment; otherwise they keep the previous gesture's
     * values, or zero before the first.
     */
    private int mDownLeft;
    private int mDownTop;
    private int mDownRight;
    private int mDownBottom;
    private int mDownWidth;
    private int mDownHeight;

    /**
     * Start equal to the down edges. A move updates them to the moved rectangle, and a corner drag
     * reads the edge opposite the dragged corner to measure width against the limits.
     */
    private int mAnchorLeft;
    private int mAnchorTop;
    private int mAnchorRight;
    private int mAnchorBottom;
    private int mStrokeWidth;
    /**
     * Valid only between lockCanvas and unlockCanvasAndPost inside a single draw method.
     */
    private Canvas mCanvas;

    /**
     * Shared singleton whose resize-in-progress flag decides whether frames are drawn and whether
     * ACTION_DOWN snapshots the rectangle.
     */
    private FreeFormResizeManager mFreeFormManager = null;

    //Variables for keeping aspect ratio
    private boolean mIsTallRect;
    /**
     * Refreshed on every MOVE; true puts the top floor for corner drags at mTopLimit, false puts
     * it at 0.
     */
    boolean mNavBarShown;
    /**
     * Despite the names, both hold height per width, and each ACTION_DOWN sets only one of them.
     * With a 1000x1800 default, widthRatio is 1.8, so a 100 px horizontal drag moves the vertical
     * edge 180 px.
     */
    private float widthRatio = 0f;
    private float heightRatio = 0f;
    /**
     * Set on MOVE only, so drawResizeFrame sees the value from the latest MOVE.
     */
    private boolean mIsPortraitScreen;
    private float mRomVersion = -1.0f;
    /**
     * Slot i holds handle number i + 1: 1, 2 and 3 run along the top, 4 and 5 are the side
     * midpoints, and 6, 7 and 8 run along the bottom.
     */
    private Point[] mHandlePoints = new Point[8];

    /**
     * Keeps the caller's rect by reference, resolves every dimension resource and dp size once,
     * and sets up the surface; the limits stay fixed for the view's lifetime.
     */
    public FreeFormResizeRectView(Context context, Rect rect, int screenWidth, int screenHeight) {
        super(context);
        mContext = context;
        mFreeFormManager = FreeFormResizeManager.getInstance(context);
        mRect = rect;
        mLastRect = new Rect(rect);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mRomVersion = FtBuild.getRomVersion();
        mRecentsManager = SystemServicesProxy.getInstance(mContext);
        mStatusBarHeight = getStatusBarHeight(mContext);
        mHandleRadius = dpToPx(mContext.getResources().getDisplayMetrics().density, 6.0f);
        mTopLimit = SmartMultWindowUtils.getStatusBarHeight(mContext);
        mPortraitDefaultWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_width);
        mPortraitDefaultHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_height);

        mFullDefaultWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_width);
        mFullDefaultHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_height);

        mFullMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_max_width);
        mFullMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_max_height);

        mFullMinWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_min_width);
        mFullMinHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_min_height);

        mPortraitMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_max_width);
        mPortraitMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_max_height);

        mPortraitMinWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_min_width);
        mPortraitMinHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_min_height);

        mLandscapeMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_width);
        mLandscapeMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_height);

        mLandscapeMinWidth = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_min_width);
        mLandscapeMinHeight = context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_min_height);

        mMinFreeFormSize = dpToPx(mContext.getResources().getDisplayMetrics().density, 260.0f);

        // The 2dp margin is taken on both sides, so the shorter screen side loses 4dp in total.
        int sideMargin = SmartMultWindowUtils.dpToPx(mContext, 2.0f);
        mMaxSquareSize = Math.min(screenWidth, screenHeight) - sideMargin * 2;

        mMaxWidth = mMaxSquareSize;
        mMaxHeight = mMaxSquareSize;

        // These keep the maximums from exceeding the screen dimensions.
        if (mMaxSquareSize > screenWidth) {
            mMaxWidth = screenWidth;
        }
        if (mMaxSquareSize > screenHeight) {
            mMaxHeight = screenHeight;
        }

        mStrokeWidth = dpToPx(mContext.getResources().getDisplayMetrics().density, 3.0f);
        mHandleTouchRadius = dpToPx(mContext.getResources().getDisplayMetrics().density, 20.0f);

        // At density 3 with a 126 px navigation bar this is 240 + 126 = 366 px; only the vertical
        // margin also adds the ear height on round-corner screens.
        mMarginX = dpToPx(mContext.getResources().getDisplayMetrics().density, 80.0f) + getNavigationBarHeight(mContext);
        mMarginY = dpToPx(mContext.getResources().getDisplayMetrics().density, 80.0f) + getNavigationBarHeight(mContext);
        if (ScreenCornerUtils.supportRoundCorner) {
            mMarginY += ScreenCornerUtils.getEarHeight(mContext);
        }

        mSurfaceHolder = getHolder();
        // Placing the surface above the window and keeping alpha lets the pixels cleared inside
        // the rectangle show what lies beneath.
        setZOrderOnTop(true);
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        // The callbacks do nothing, so drawing never waits for the surface; each draw method
        // relies on lockCanvas returning null when no surface is ready.
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

    }

    /**
     * Adds 0.5 before truncating, which rounds to nearest for positive input: density 2.625 with
     * 6dp gives 15.75 + 0.5 = 16.25, so 16.
     */
    public static int dpToPx(float density, float dp) {
        return (int) (density * dp + 0.5f);
    }

    /**
     * Reads the status_bar_height resource id reflectively from the internal dimen class, then
     * resolves it to pixels; any failure in that chain is logged and yields 0.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
        return statusBarHeight;
    }

    /**
     * Returns 1, 3, 6 or 8 for a corner, -1 for an edge midpoint, 0 for the interior and 9 for
     * outside. Corners are tested before the interior, so a touch just inside a corner resizes
     * rather than moves.
     */
    private int getTouchedHandle(Point p) {

        // Once a corner drag has begun, its number is returned without hit-testing, so the finger
        // keeps that corner even after leaving the touch radius.
        if (mHandleIndex > 0 && mHandleIndex < 9) {
            return mHandleIndex;
        }
        // Rebuilt from the current rectangle on every call, so the hit areas follow the rectangle
        // as it changes.
        computeHandlePoints();

        for (int i = 0; i < mHandlePoints.length; i++) {
            if (distanceBetween(mHandlePoints[i], p) < mHandleTouchRadius) {

                int judge = i + 1;

                // Edge midpoints return -1: ACTION_DOWN neither starts a resize nor dismisses on
                // it, and the MOVE switch ignores it through its default case.
                if (2 == judge || 5 == judge || 7 == judge || 4 == judge) {
                    return -1;
                }
                return i + 1;
            }
        }

        // The bounds are strict, so a point exactly on an edge and away from any handle falls
        // through to 9, which dismisses.
        if (p.x > mRect.left && p.x < mRect.right
                && p.y > mRect.top && p.y < mRect.bottom) {
            return 0;
        }

        return 9; // Not a touched zone
    }

    /**
     * Truncates the Euclidean distance: (0,0) to (3,5) is about 5.83, returned as 5, before the
     * strict comparison against the touch radius.
     */
    private static int distanceBetween(Point p1, Point p2) {
        return (int) Math.sqrt(
                Math.pow(p1.x - p2.x, 2.0) + Math.pow(p1.y - p2.y, 2.0));
    }

    /**
     * Paints one frame of the opening sequence using WHITE_SHADOW_COLORS[i]; while no resize is in
     * progress it only dims the whole surface, with no cut-out, border or dots.
     */
    private void drawShadowFrame(int i) {
        mPaint = new Paint();
        // drawn 6 times
        LogUtils.logInfo(TAG, "drawRect i = " + i);
        if (mSurfaceHolder == null) {
            LogUtils.logError(TAG, "drawRect int mSurfaceHolder is NULL , return.");
            return;
        }
        // lockCanvas gives null when the surface is not available, and the method then returns
        // without posting.
        mCanvas = mSurfaceHolder.lockCanvas();
        if (mCanvas == null) {
            LogUtils.logError(TAG, "drawRect int mCanvas is NULL , return.");
            return;
        }
        // With no flags to clear, the filter adds anti-alias and bitmap filtering to every paint
        // used on this canvas.
        PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mCanvas.setDrawFilter(setfil);

        // Erasing the whole surface first keeps earlier frames from building up under the
        // translucent colors.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawPaint(mPaint);

        // The paint's mode is still CLEAR here, so the filled rectangle below erases the dim layer
        // and leaves a hole over the window.
        mCanvas.drawColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
        mPaint.setStyle(Paint.Style.FILL);
        if (mFreeFormManager.isResizeInProgress()) {
            mCanvas.drawRect(mRect, mPaint);
        }

        // From here drawing blends over the existing pixels instead of erasing them.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mPaint.setColor(Color.parseColor(WHITE_SHADOW_COLORS[i]));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        if (mFreeFormManager.isResizeInProgress()) {
            mCanvas.drawRect(mRect, mPaint);

            // Drawn after the border, so this fill blends over the stroke's inner half and over
            // the hole.
            mPaint.setColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
            mPaint.setStyle(Paint.Style.FILL);
            mCanvas.drawRect(mRect, mPaint);

            mPaint.setColor(Color.parseColor(WHITE_SHADOW_COLORS[i]));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, mPaint);
            mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, mPaint);
            mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, mPaint);
            mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, mPaint);
        }
        // Posting hands the frame to the compositor; mCanvas must not be used after this call.
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }

    /**
     * Strictly taller than wide; a square counts as not tall and so gets the full-screen limits
     * and heightRatio.
     */
    private boolean isTallRect(Rect rect) {
        int w = rect.width();
        int h = rect.height();
        if (h > w) {
            return true;
        }
        return false;
    }

    /**
     * Unlike getStatusBarHeight there is no catch; if getIdentifier finds nothing it returns 0 and
     * getDimensionPixelSize throws Resources.NotFoundException out of the constructor.
     */
    private int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * Unlike drawShadowFrame it does not check the resize flag, so it always cuts the hole and
     * draws the border and dots.
     */
    private void drawWhiteFrame(int i) {
        mPaint = new Paint();
        if (mSurfaceHolder == null) {
            return;
        }
        mCanvas = mSurfaceHolder.lockCanvas();
        if (mCanvas == null) {
            return;
        }
        PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mCanvas.setDrawFilter(setfil);

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawPaint(mPaint);

        mCanvas.drawColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawRect(mRect, mPaint);

        // SRC mode writes the stroke color directly instead of blending it over the dim layer.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mPaint.setColor(Color.parseColor(WHITE_FADE_COLORS[i]));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);

        mCanvas.drawRect(mRect, mPaint);

        // The mode is still SRC here, so this fill replaces the interior pixels, including the
        // inner half of the stroke, and the corner dots below also replace rather than blend.
        mPaint.setColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawRect(mRect, mPaint);

        mPaint.setColor(Color.parseColor(WHITE_FADE_COLORS[i]));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, mPaint);
        mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, mPaint);
        mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, mPaint);
        mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, mPaint);

        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }

    /**
     * Plays ten white-frame steps, from index 9 down to 0, only while a resize is in progress;
     * drawWhiteFrame does no such check itself.
     */
    private void drawShadowFrames() {
        if (!mFreeFormManager.isResizeInProgress()) {
            return;
        }
        for (int i = 10; i > 0; i--) {
            drawWhiteFrame(i - 1);
        }
    }

    /**
     * Allocates fresh Points each time; midpoints use integer division, so an odd span rounds
     * toward zero, for example left 0 and right 5 give 2.
     */
    private void computeHandlePoints() {
        mHandlePoints[0] = new Point(mRect.left, mRect.top);
        mHandlePoints[1] = new Point((mRect.left + mRect.right) / 2,
                mRect.top);
        mHandlePoints[2] = new Point(mRect.right, mRect.top);
        mHandlePoints[3] = new Point(mRect.left, (mRect.top + mRect.bottom) / 2);
        mHandlePoints[4] = new Point(mRect.right, (mRect.top + mRect.bottom) / 2);
        mHandlePoints[5] = new Point(mRect.left, mRect.bottom);
        mHandlePoints[6] = new Point((mRect.left + mRect.right) / 2,
                mRect.bottom);
        mHandlePoints[7] = new Point(mRect.right, mRect.bottom);
    }

    /**
     * Redraws the rectangle after each move, tinting it and coloring its corners when the width is
     * outside the limits for its shape and orientation.
     */
    protected void drawResizeFrame() {
        if (mSurfaceHolder == null) {
            LogUtils.logError(TAG, "drawRect mSurfaceHolder is NULL , return.");
            return;
        }

        mPaint = new Paint();
        Paint handlePaint = new Paint();
        Paint popUpPaint = new Paint();

        mCanvas = mSurfaceHolder.lockCanvas();
        if (mCanvas == null) {
            LogUtils.logError(TAG, "drawRect mCanvas is NULL , return.");
            return;
        }

        PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mCanvas.setDrawFilter(setfil);

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawPaint(mPaint);

        // Set to 4 when the width is out of range, and stays 0 otherwise.
        int statu = 0;

        // As in the other draw methods, the CLEAR-mode fill right after the dim color cuts the
        // window hole.
        mCanvas.drawColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawRect(mRect, mPaint);

        //draw the frame border
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // -1 has every ARGB bit set, which is opaque white.
        mPaint.setColor(-1);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mCanvas.drawRect(mRect, mPaint);

        // The later setStyle call wins, so popUpPaint draws only a stroke; it is drawn over the
        // white border only when statu is nonzero.
        popUpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        popUpPaint.setStyle(Paint.Style.FILL);
        popUpPaint.setColor(Color.parseColor("#FFFF2D55"));
        popUpPaint.setStyle(Paint.Style.STROKE);

        popUpPaint.setStrokeWidth(mStrokeWidth);
        // mIsTallRect comes from ACTION_DOWN and the orientation from the latest MOVE, and both
        // bounds are strict. With a 600 px minimum, a width of exactly 600 counts as out of range.
        // A move (mHandleIndex 0) is never flagged.
        if (mIsTallRect) {
            if (mIsPortraitScreen) {
                if ((mRect.width() < mPortraitMaxWidth && mRect.width() > mPortraitMinWidth) || mHandleIndex == 0) {
                    mPaint.setColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
                } else {
                    statu = 4;
                    mPaint.setColor(Color.parseColor("#4CFF2D55"));
                }
            } else {
                if ((mRect.width() < mLandscapeMaxWidth && mRect.width() > mLandscapeMinWidth) || mHandleIndex == 0) {
                    mPaint.setColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
                } else {
                    statu = 4;
                    mPaint.setColor(Color.parseColor("#4CFF2D55"));
                }
            }
        } else {
            if ((mRect.width() < mFullMaxWidth && mRect.width() > mFullMinWidth) || mHandleIndex == 0) {
                mPaint.setColor(Color.parseColor(DARK_SHADOW_COLORS[0]));
            } else {
                statu = 4;
                mPaint.setColor(Color.parseColor("#4CFF2D55"));
            }
        }
        if (statu != 0) {
            mCanvas.drawRect(mRect, popUpPaint);
        }
        // This fill blends over the border's inner half with either the plain dim color or the
        // #4CFF2D55 tint picked above.
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawRect(mRect, mPaint);
        mPaint.setShader(null);

        // The dot color for corners of an out-of-range rectangle, matching the popUpPaint stroke
        // color.
        handlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        handlePaint.setColor(Color.parseColor("#FFFF2D55"));
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);

        // mPaint is switched to opaque white for the in-range corner dots.
        mPaint.setColor(-1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        if (1 == statu) {
            if (mRect.width() >= mMaxWidth) {
                if (mHandleIndex == 3 || mHandleIndex == 8) {
                    mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, mPaint);
                    mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, mPaint);
                } else if (mHandleIndex == 1 || mHandleIndex == 6) {
                    mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, mPaint);
                    mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, mPaint);
                }
            } else if (mRect.height() >= mMaxHeight) {
                if (mHandleIndex == 1 || mHandleIndex == 3) {
                    mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, mPaint);
                    mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, mPaint);
                } else if (mHandleIndex == 6 || mHandleIndex == 8) {
                    mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, handlePaint);
                    mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, mPaint);
                    mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, mPaint);
                }
            }
        } else if (4 == statu) {
            // An out-of-range width marks all four corners with handlePaint.
            mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, handlePaint);
            mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, handlePaint);
            mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, handlePaint);
            mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, handlePaint);
        } else {
            // In range, or during a move, all four corners are drawn white.
            mCanvas.drawCircle(mRect.left, mRect.top, mHandleRadius, mPaint);
            mCanvas.drawCircle(mRect.right, mRect.top, mHandleRadius, mPaint);
            mCanvas.drawCircle(mRect.left, mRect.bottom, mHandleRadius, mPaint);
            mCanvas.drawCircle(mRect.right, mRect.bottom, mHandleRadius, mPaint);
        }

        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }


    /**
     * Posts six shadow frames, then, if a resize is in progress, ten white frames, one after
     * another on the calling thread; the last one posted stays on screen.
     */
    public void drawAll() {
        for (int i = 6; i > 0; i--) {               // 6 times
            drawShadowFrame(i - 1);
        }
        drawShadowFrames();
    }

    /**
     * 0 means no corner is held, so hit-testing runs on every event; 1, 3, 6 or 8 locks MOVE to
     * that corner until ACTION_UP after a resize, or ACTION_CANCEL, resets it.
     */
    private int mHandleIndex = 0;
    /**
     * Consumes every event: the method returns true on all paths, so touches never reach views
     * behind the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch point is updated for every action, so ACTION_UP compares the release position
        // with the down point.
        mTouchPoint.x = (int) event.getX();
        mTouchPoint.y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownPoint.x = (int) event.getX();
                mDownPoint.y = (int) event.getY();
                // The snapshot is taken only while a resize is in progress, so a gesture that
                // starts before resizing begins reuses the previous down and anchor values.
                if (mFreeFormManager.isResizeInProgress()) {
                    mDownLeft = mRect.left;
                    mAnchorLeft = mDownLeft;
                    mDownTop = mRect.top;
                    mAnchorTop = mDownTop;
                    mDownRight = mRect.right;
                    mAnchorRight = mDownRight;
                    mDownBottom = mRect.bottom;
                    mAnchorBottom = mDownBottom;
                    mDownHeight = mRect.height();
                    mDownWidth = mRect.width();
                }
                // Each call recomputes the handle points from the unchanged rectangle, so the
                // repeated calls agree. A corner starts a resize; the interior and the -1
                // midpoints do neither.
                if (getTouchedHandle(mDownPoint) > 0 && getTouchedHandle(mDownPoint) < 9) {
                    mFreeFormManager.onResizeStarted();
                }

                // A touch outside the rectangle and its corners ends the resize and closes the
                // overlay immediately.
                if (9 == getTouchedHandle(mDownPoint)) {
                    mFreeFormManager.setResizeInProgress(false);
                    mFreeFormManager.dismissResizeRect();
                }

                // The ratio is fixed for the whole gesture from the shape at touch-down, so a
                // rectangle that crosses square mid-drag keeps its starting ratio.
                mIsTallRect = isTallRect(mRect);
                if (mIsTallRect) {
                    widthRatio = mPortraitDefaultHeight / (float) mPortraitDefaultWidth;
                } else {
                    heightRatio = mFullDefaultHeight / (float) mFullDefaultWidth;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // mIsPortraitScreen takes the value of isPortrait(), so the branches marked
                // portrait below apply the mPortrait* limits whenever that call returns true.
                mIsPortraitScreen = mRecentsManager.isPortrait();

                // Read on every MOVE, so changing the fullscreen flag mid-drag changes the top
                // floor used by the corner cases.
                mNavBarShown = SmartMultWindowUtils.isFullscreenFlagOff(mContext);

                // The handle is re-evaluated on every MOVE; for a move it may change mid-drag,
                // while a held corner stays fixed through getTouchedHandle's early return.
                switch (getTouchedHandle(mTouchPoint)) {
                    // Moves the whole rectangle by the drag delta; each edge is clamped on its own
                    // with bounds built from the down size, so the width and height stay at their
                    // down values.
                    case 0:
                        int deltaX = mTouchPoint.x - mDownPoint.x;
                        int deltaY = mTouchPoint.y - mDownPoint.y;
                        mRect.left = mDownLeft + deltaX;
                        // With a 1080 px screen, an 800 px down width and a 366 px margin, left is
                        // held between -434 and 1080 - 366 - 1 = 713, so at least 366 px stay
                        // visible.
                        if (mRect.left < -(mDownWidth - mMarginX)) {
                            mRect.left = 0 - (mDownWidth - mMarginX);
                        }
                        if (mRect.left > (mScreenWidth + (mDownWidth - mMarginX)) - mDownWidth - 1) {
                            mRect.left = (mScreenWidth + (mDownWidth - mMarginX)) - mDownWidth - 1;
                        }
                        mRect.top = mDownTop + deltaY;
                        // When landscape is locked and freeform is active, the rectangle cannot
                        // rise into the status bar; otherwise only the screen top limits it.
                        if (mFreeFormManager.isLandscapeLocked() && mFreeFormManager.isFreeformActive()) {
                            if (mRect.top < mStatusBarHeight) {
                                mRect.top = mStatusBarHeight;
                            }
                        } else {
                            if (mRect.top < 0) {
                                mRect.top = 0;
                            }
                        }
                        if (mRect.top > (mScreenHeight + (mDownHeight - mMarginY)) - mDownHeight - 1) {
                            mRect.top = (mScreenHeight + (mDownHeight - mMarginY)) - mDownHeight - 1;
                        }
                        // The right bounds match the left ones shifted by the down width: with the
                        // numbers above, right lies between 366 and 1513.
                        mRect.right = mDownRight + deltaX;
                        if (mRect.right < mDownWidth - 1 - (mDownWidth - mMarginX)) {
                            mRect.right = mDownWidth - (mDownWidth - mMarginX);
                        }
                        if (mRect.right > mScreenWidth + (mDownWidth - mMarginX) - 1) {
                            mRect.right = mScreenWidth + (mDownWidth - mMarginX) - 1;
                        }
                        // The lower bound keeps the bottom one down height below the top floor
                        // used for top, and the upper one allows at most the down height minus
                        // mMarginY below the screen.
                        mRect.bottom = mDownBottom + deltaY;
                        if (mFreeFormManager.isLandscapeLocked() && mFreeFormManager.isFreeformActive()) {
                            if (mRect.bottom < mDownHeight + mStatusBarHeight - 1) {
                                mRect.bottom = mDownHeight + mStatusBarHeight;
                            }
                        } else {
                            if (mRect.bottom < mDownHeight - 1) {
                                mRect.bottom = mDownHeight;
                            }
                        }
                        if (mRect.bottom > (mScreenHeight - 1 + (mDownHeight - mMarginY))) {
                            mRect.bottom = (mScreenHeight - 1 + (mDownHeight - mMarginY));
                        }
                        LogUtils.logDebug(TAG, "deltaX = " + deltaX + ", deltaY = " + deltaY + ", mRect = " + mRect);
                        // Anchors follow the moved rectangle, so they hold the latest position
                        // when ACTION_UP ends the gesture.
                        mAnchorLeft = mRect.left;
                        mAnchorTop = mRect.top;
                        mAnchorRight = mRect.right;
                        mAnchorBottom = mRect.bottom;
                        break;
                    // Top-left corner, with bottom and right left where they were: both left and
                    // top follow the horizontal drag, top by dx times the ratio. With ratio 1.8,
                    // left 100 and top 400, a drag of -60 gives left 40 and top 400 - 108 = 292.
                    case 1:
                        int xDiff0 = mTouchPoint.x - mDownPoint.x;
                        int yDiff0;
                        if (mIsTallRect) {
                            yDiff0 = (int) (xDiff0 * widthRatio);
                        } else {
                            yDiff0 = (int) (xDiff0 * heightRatio);
                        }
                        mRect.left = mDownLeft + xDiff0;
                        mRect.top = mDownTop + yDiff0;
                        // Width is measured from the anchored right edge to the finger, not to
                        // mRect.left. At the limits both edges are set from the anchors using the
                        // configured width and height pair, so the shape then follows that pair
                        // rather than the ratio.
                        if (mIsTallRect) {
                            if (mIsPortraitScreen) {// portrait tall
                                if ((mAnchorRight - mTouchPoint.x) < mPortraitMinWidth) {//min
                                    mRect.left = mAnchorRight - mPortraitMinWidth;
                                    mRect.top = mAnchorBottom - mPortraitMinHeight;
                                }

                                if ((mAnchorRight - mTouchPoint.x) > mPortraitMaxWidth) {//max
                                    mRect.left = mAnchorRight - mPortraitMaxWidth;
                                    mRect.top = mAnchorBottom - mPortraitMaxHeight;
                                }
                            } else { // landscape tall
                                if ((mAnchorRight - mTouchPoint.x) < mLandscapeMinWidth) {//min
                                    mRect.left = mAnchorRight - mLandscapeMinWidth;
                                    mRect.top = mAnchorBottom - mLandscapeMinHeight;
                                }
                                if ((mAnchorRight - mTouchPoint.x) > mLandscapeMaxWidth) {
                                    mRect.left = mAnchorRight - mLandscapeMaxWidth;
                                    mRect.top = mAnchorBottom - mLandscapeMaxHeight;
                                }
                            }
                        } else {
                            if ((mAnchorRight - mTouchPoint.x) < mFullMinWidth) {
                                mRect.left = mAnchorRight - mFullMinWidth;
                                mRect.top = mAnchorBottom - mFullMinHeight;
                            }
                            if ((mAnchorRight - mTouchPoint.x) > mFullMaxWidth) {
                                mRect.left = mAnchorRight - mFullMaxWidth;
                                mRect.top = mAnchorBottom - mFullMaxHeight;
                            }
                        }
                        // When left is pinned at 0, top is derived from the pinned left edge
                        // through the ratio, so the shape is kept.
                        if (mRect.left < 0) {
                            // xDiff1 is the part of the drag that fits on screen, and it is turned
                            // into the matching top offset.
                            mRect.left = 0;
                            int xDiff1 = mRect.left - mDownLeft;
                            int yDiff1;
                            if (mIsTallRect) {
                                yDiff1 = (int) (xDiff1 * widthRatio);
                            } else {
                                yDiff1 = (int) (xDiff1 * heightRatio);
                            }
                            mRect.top = mDownTop + yDiff1;
                        }
                        // If the top goes above its floor, the top is pinned and left is worked
                        // back through the ratio. With a 300 px floor, down top 400 and ratio 1.8,
                        // the top becomes 300, yDiff is -100 and xDiff is (int) -55.6 = -55,
                        // giving left = 100 - 55 = 45.
                        if (mNavBarShown) {
                            if (mRect.top < mTopLimit) {
                                mRect.top = mTopLimit;
                                int yDiff = mRect.top - mDownTop;
                                int xDiff;
                                if (mIsTallRect) {
                                    xDiff = (int) (yDiff / widthRatio);
                                } else {
                                    xDiff = (int) (yDiff / heightRatio);
                                }
                                mRect.left = mDownLeft + xDiff;
                            }
                        } else {
                            if (mRect.top < 0) {
                                mRect.top = 0;
                                int yDiff = mRect.top - mDownTop;
                                int xDiff;
                                if (mIsTallRect) {
                                    xDiff = (int) (yDiff / widthRatio);
                                } else {
                                    xDiff = (int) (yDiff / heightRatio);
                                }
                                mRect.left = mDownLeft + xDiff;
                            }
                        }
                        // Drawing and returning here means the shared drawResizeFrame after the
                        // switch is not run a second time.
                        drawResizeFrame();
                        mHandleIndex = 1;
                        return true;

                    // Top-right corner, with bottom and left left where they were: dragging right
                    // by dx raises the top by dx times the ratio, hence the subtraction. Width is
                    // measured from the anchored left edge to the finger.
                    case 3:
                        int xDiff2 = mTouchPoint.x - mDownPoint.x;
                        int yDiff2;
                        if (mIsTallRect) {
                            yDiff2 = (int) (xDiff2 * widthRatio);
                        } else {
                            yDiff2 = (int) (xDiff2 * heightRatio);
                        }
                        mRect.right = mDownRight + xDiff2;
                        mRect.top = mDownTop - yDiff2;
                        if (mIsTallRect) {
                            if (mIsPortraitScreen) {
                                if ((mTouchPoint.x - mAnchorLeft) < mPortraitMinWidth) {//min
                                    mRect.top = mAnchorBottom - mPortraitMinHeight;
                                    mRect.right = mAnchorLeft + mPortraitMinWidth;
                                }
                                if ((mTouchPoint.x - mAnchorLeft) > mPortraitMaxWidth) {//max
                                    mRect.top = mAnchorBottom - mPortraitMaxHeight;
                                    mRect.right = mAnchorLeft + mPortraitMaxWidth;
                                }
                            } else { //landscape tall
                                if ((mTouchPoint.x - mAnchorLeft) < mLandscapeMinWidth) {//min
                                    mRect.top = mAnchorBottom - mLandscapeMinHeight;
                                    mRect.right = mAnchorLeft + mLandscapeMinWidth;
                                }
                                if ((mTouchPoint.x - mAnchorLeft) > mLandscapeMaxWidth) {
                                    mRect.top = mAnchorBottom - mLandscapeMaxHeight;
                                    mRect.right = mAnchorLeft + mLandscapeMaxWidth;
                                }
                            }
                        } else {
                            if ((mTouchPoint.x - mAnchorLeft) < mFullMinWidth) {
                                mRect.right = mAnchorLeft + mFullMinWidth;
                                mRect.top = mAnchorBottom - mFullMinHeight;
                            }
                            if ((mTouchPoint.x - mAnchorLeft) > mFullMaxWidth) {
                                mRect.right = mAnchorLeft + mFullMaxWidth;
                                mRect.top = mAnchorBottom - mFullMaxHeight;
                            }
                        }
                        // When the top is pinned at its floor, yDiff is negative for a rise, so
                        // subtracting the derived xDiff moves the right edge outward to keep the
                        // ratio.
                        if (mNavBarShown) {
                            if (mRect.top < mTopLimit) {
                                mRect.top = mTopLimit;
                                int yDiff = mRect.top - mDownTop;
                                int xDiff;
                                if (mIsTallRect) {
                                    xDiff = (int) (yDiff / widthRatio);
                                } else {
                                    xDiff = (int) (yDiff / heightRatio);
                                }
                                mRect.right = mDownRight - xDiff;
                            }
                        } else {
                            if (mRect.top < 0) {
                                mRect.top = 0;
                                int yDiff = mRect.top - mDownTop;
                                int xDiff;
                                if (mIsTallRect) {
                                    xDiff = (int) (yDiff / widthRatio);
                                } else {
                                    xDiff = (int) (yDiff / heightRatio);
                                }
                                mRect.right = mDownRight - xDiff;
                            }
                        }

                        // Checked after the top floor, so if both apply, the screen-edge pin on
                        // the right wins, and the top is recomputed from that pinned right edge
                        // through the ratio.
                        if (mRect.right > mScreenWidth - 1) {
                            mRect.right = mScreenWidth - 1;
                            int xDiff3 = mRect.right - mDownRight;
                            int yDiff3;
                            if (mIsTallRect) {
                                yDiff3 = (int) (xDiff3 * widthRatio);
                            } else {
                                yDiff3 = (int) (xDiff3 * heightRatio);
                            }
                            mRect.top = mDownTop - yDiff3;
                        }

                        drawResizeFrame();
                        mHandleIndex = 3;
                        return true;

                    // Bottom-left corner, with top and right left where they were: dragging left
                    // (dx negative) lowers the bottom by |dx| times the ratio, so the rectangle
                    // grows downward and leftward together.
                    case 6:
                        int xDiff4 = mTouchPoint.x - mDownPoint.x;
                        int yDiff4;
                        if (mIsTallRect) {
                            yDiff4 = (int) (xDiff4 * widthRatio);
                        } else {
                            yDiff4 = (int) (xDiff4 * heightRatio);
                        }
                        mRect.left = mDownLeft + xDiff4;
                        mRect.bottom = mDownBottom - yDiff4;
                        if (mIsTallRect) {
                            if (mIsPortraitScreen) {
                                if ((mAnchorRight - mTouchPoint.x) < mPortraitMinWidth) {
                                    mRect.left = mAnchorRight - mPortraitMinWidth;
                                    mRect.bottom = mAnchorTop + mPortraitMinHeight;
                                }

                                if ((mAnchorRight - mTouchPoint.x) > mPortraitMaxWidth) {
                                    mRect.left = mAnchorRight - mPortraitMaxWidth;
                                    mRect.bottom = mAnchorTop + mPortraitMaxHeight;
                                }
                            } else {
                                if ((mAnchorRight - mTouchPoint.x) < mLandscapeMinWidth) {//min
                                    mRect.left = mAnchorRight - mLandscapeMinWidth;
                                    mRect.bottom = mAnchorTop + mLandscapeMinHeight;
                                }
                                if ((mAnchorRight - mTouchPoint.x) > mLandscapeMaxWidth) {
                                    mRect.left = mAnchorRight - mLandscapeMaxWidth;
                                    mRect.bottom = mAnchorTop + mLandscapeMaxHeight;
                                }
                            }
                        } else {
                            if ((mAnchorRight - mTouchPoint.x) < mFullMinWidth) {
                                mRect.left = mAnchorRight - mFullMinWidth;
                                mRect.bottom = mAnchorTop + mFullMinHeight;
                            }
                            if ((mAnchorRight - mTouchPoint.x) > mFullMaxWidth) {
                                mRect.left = mAnchorRight - mFullMaxWidth;
                                mRect.bottom = mAnchorTop + mFullMaxHeight;
                            }
                        }
                        // A left edge pinned at 0 limits the growth, and the bottom is recomputed
                        // from the part of the drag that fit on screen.
                        if (mRect.left < 0) {
                            mRect.left = 0;
                            int xDiff5 = mRect.left - mDownLeft;
                            int yDiff5;
                            if (mIsTallRect) {
                                yDiff5 = (int) (xDiff5 * widthRatio);
                            } else {
                                yDiff5 = (int) (xDiff5 * heightRatio);
                            }
                            mRect.bottom = mDownBottom - yDiff5;
                        }
                        // Checked last, so a bottom past the screen pins it at the last row and
                        // pulls the left edge back through the ratio, overriding the left pin
                        // above.
                        if (mRect.bottom > mScreenHeight - 1) {
                            mRect.bottom = mScreenHeight - 1;
                            int yDiff6 = mRect.bottom - mDownBottom;
                            int xDiff6;
                            if (mIsTallRect) {
                                xDiff6 = (int) (yDiff6 / widthRatio);
                            } else {
                                xDiff6 = (int) (yDiff6 / heightRatio);
                            }
                            mRect.left = mDownLeft - xDiff6;
                        }
                        drawResizeFrame();
                        mHandleIndex = 6;
                        return true;

                    // Bottom-right corner, with top and left left where they were: right and
                    // bottom both grow with dx, so this is the only corner where both edges move
                    // in the drag direction.
                    case 8:
                        int xDiff7 = mTouchPoint.x - mDownPoint.x;
                        int yDiff7;
                        if (mIsTallRect) {
                            yDiff7 = (int) (xDiff7 * widthRatio);
                        } else {
                            yDiff7 = (int) (xDiff7 * heightRatio);
                        }
                        mRect.right = mDownRight + xDiff7;
                        mRect.bottom = mDownBottom + yDiff7;
                        if (mIsTallRect) {
                            if (mIsPortraitScreen) {
                                if ((mTouchPoint.x - mAnchorLeft) < mPortraitMinWidth) {//min
                                    mRect.right = mAnchorLeft + mPortraitMinWidth;
                                    mRect.bottom = mAnchorTop + mPortraitMinHeight;
                                }
                                if ((mTouchPoint.x - mAnchorLeft) > mPortraitMaxWidth) {//max
                                    mRect.right = mAnchorLeft + mPortraitMaxWidth;
                                    mRect.bottom = mAnchorTop + mPortraitMaxHeight;
                                }
                            } else {
                                if ((mTouchPoint.x - mAnchorLeft) < mLandscapeMinWidth) {//min
                                    mRect.right = mAnchorLeft + mLandscapeMinWidth;
                                    mRect.bottom = mAnchorTop + mLandscapeMinHeight;
                                }
                                if ((mTouchPoint.x - mAnchorLeft) > mLandscapeMaxWidth) {
                                    mRect.right = mAnchorLeft + mLandscapeMaxWidth;
                                    mRect.bottom = mAnchorTop + mLandscapeMaxHeight;
                                }
                            }
                        } else {
                            if ((mTouchPoint.x - mAnchorLeft) < mFullMinWidth) {
                                mRect.right = mAnchorLeft + mFullMinWidth;
                                mRect.bottom = mAnchorTop + mFullMinHeight;
                            }
                            if ((mTouchPoint.x - mAnchorLeft) > mFullMaxWidth) {
                                mRect.right = mAnchorLeft + mFullMaxWidth;
                                mRect.bottom = mAnchorTop + mFullMaxHeight;
                            }
                        }
                        // The right edge is pinned first and the bottom derived from it; the
                        // bottom check that follows can still pin the bottom and pull right back.
                        if (mRect.right > mScreenWidth - 1) {
                            mRect.right = mScreenWidth - 1;
                            int xDiff8 = mRect.right - mDownRight;
                            int yDiff8;
                            if (mIsTallRect) {
                                yDiff8 = (int) (xDiff8 * widthRatio);
                            } else {
                                yDiff8 = (int) (xDiff8 * heightRatio);
                            }
                            mRect.bottom = mDownBottom + yDiff8;
                        }
                        if (mRect.bottom > mScreenHeight - 1) {
                            mRect.bottom = mScreenHeight - 1;
                            int yDiff9 = mRect.bottom - mDownBottom;
                            int xDiff9;
                            if (mIsTallRect) {
                                xDiff9 = (int) (yDiff9 / widthRatio);
                            } else {
                                xDiff9 = (int) (yDiff9 / heightRatio);
                            }
                            mRect.right = mDownRight + xDiff9;
                        }
                        // Unlike the other corners it breaks instead of returning, so it is drawn
                        // by the shared drawResizeFrame after the switch.
                        mHandleIndex = 8;
                        break;
                    // Reached when a touch with no corner held drifts outside the rectangle
                    // mid-gesture: the resize ends and the overlay closes without drawing.
                    case 9:
                        mFreeFormManager.setResizeInProgress(false);
                        mFreeFormManager.dismissResizeRect();
                        return true;
                    // Covers -1 from the edge midpoints: the event is consumed without changing or
                    // redrawing the rectangle.
                    default:
                        return true;
                }

                // Shared redraw for the move case and the bottom-right corner.
                drawResizeFrame();
                break;
            // Whatever the gesture was, the current rectangle is submitted once on release.
            case MotionEvent.ACTION_UP:
                // A resize is marked in progress only after a drag that changed both x and y, so a
                // purely horizontal or vertical drag, or a tap, does not set it.
                if (!mFreeFormManager.isResizeInProgress() && mTouchPoint.x != mDownPoint.x
                        && mTouchPoint.y != mDownPoint.y && mRect.width() != 0) {
                    mFreeFormManager.setResizeInProgress(true);
                }
                // The sidebar-adjusted rectangle is what gets submitted, while mRect keeps the
                // unadjusted edges for the next gesture.
                Rect modifyRect = mFreeFormManager.adjustForSideBar(mRect);
                // Assigned before resizeFreeformTask and true only for a move or tap, where no
                // corner was held.
                mFreeFormManager.keepCurrentBounds = (mHandleIndex == 0);
                mFreeFormManager.resizeFreeformTask(modifyRect);
                // After a move the overlay stays up and resize mode continues, so the next touch
                // can move again or grab a corner.
                if (mHandleIndex == 0) {
                    break;
                }
                mFreeFormManager.setResizeInProgress(false);
                mFreeFormManager.dismissResizeRect();
                mHandleIndex = 0;
                break;
            // A cancelled gesture submits nothing: the rectangle keeps whatever edges the last
            // MOVE wrote, and the overlay closes.
            case MotionEvent.ACTION_CANCEL:
                mFreeFormManager.setResizeInProgress(false);
                mFreeFormManager.dismissResizeRect();
                mHandleIndex = 0;
                break;
        }
        return true;
    }
}
