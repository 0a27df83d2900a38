/*
 * Runs one drag-and-drop session at a time: touch points are clamped to the drag layer's visible
 * area, a DragView follows the finger, and on every move the registered DropTargets are hit-tested
 * so that enter, over and exit callbacks go to the target under the finger. On release the target
 * under the finger gets onDrop, and the DropCallback source is told the outcome; cancel takes a
 * parallel path through onDragCancel. While the point stays inside an edge zone, a delayed
 * ScrollRunnable asks the AreaDragScroller to turn a page and then re-runs the move, so the drag
 * can carry on across pages. onInterceptTouchEvent must see the gesture before startDrag is
 * called, because startDrag anchors the drag view to the touch point it recorded.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;

public class DragController {

    private MainLayout mMainLayout;
    
    /**
     * Scratch array shared by moveDrag and drop to receive findDropTarget's output; its contents
     * are only valid until the next call.
     */
    private final int[] mTempLocation = new int[2];

    /**
     * Hit-tested in reverse order of registration, so where targets overlap the one added last
     * wins.
     */
    private ArrayList<DropTarget> mDropTargets = new ArrayList<>();

    private ArrayList<DragListener> mDragListeners = new ArrayList<>();

    /**
     * Created fresh by every startDrag; finishDrag clears it only when it is handed this same
     * object.
     */
    private DropTarget.DragObject mDragObject;

    // 记录当前触摸的pointer id，保证触摸连续性
    private int mActivePointerId = -1;

    private static final int SCROLL_LEFT = 0;
    private static final int SCROLL_RIGHT = 1;
    
    /**
     * Delay before a page turn once the finger has moved at least the window touch slop since the
     * last turn; while it has not, START_DRAG_TO_ICON_DELAY (750 ms) is used instead.
     */
    private static final int SCROLL_WHILE_DRAGGING_DELAY = 500;
    private static final int START_DRAG_TO_ICON_DELAY = 750;
    // 滑动状态，暂停时为0，滑动时为1；
    private static final int STATE_SCROLLING = 1;
    private static final int STATE_REST = 0;
    /**
     * Becomes STATE_SCROLLING when a page turn is pending, so further moves in the edge zone post
     * nothing more; ScrollRunnable and stopAutoScroll set it back to rest.
     */
    private int mScrollState = STATE_REST;

    // 自动滑动的Runnable
    private ScrollRunnable mScrollRunnable = new ScrollRunnable();

    // 记录上次拖动的坐标
    private int[] mLastDragPos = new int[2];
    // 每次拖动累计距离
    private int mAccumulatedDistance = 0;
    private Handler mHandler;

    private AreaDragScroller mAreaDragScroller;

    private boolean mDragging;

    // log tag
    private static final String TAG = "miniLauncher.DragController";

    // drag时touch down的坐标
    private int mTouchDownY;
    /**
     * Despite the name, intercepted ACTION_MOVE events update it too, so startDrag reads the
     * latest clamped finger position.
     */
    private int mTouchDownX;

    /**
     * While true, moveDrag only repositions the drag view and skips hit-testing unless it is
     * called with bocDrop true; endDrag clears it.
     */
    private boolean mPendingDrop;

    /**
     * Target found by the previous moveDrag; it pairs onDragEnter with onDragExit and is the one
     * that receives onDragCancel.
     */
    private DropTarget mLastDropTarget;

    /**
     * Its width sets where the right edge zone begins; while it is null, no auto scroll starts.
     */
    private View mScrollView;

    private boolean mDragEnabled = true;

    private Launcher mLauncher;

    private DragLayer mDragLayer;

    public static int sFlags;
    public static int sDefaultFlag = 1;

    // 点击时view的矩形区域
    private Rect mHitRect = new Rect();

    private InputMethodManager mInputMethodManager;

    private IBinder mWindowToken;

    // drag时view的边界判断
    private int mScrollZone;

    private Rect mClampRect = new Rect();
    /**
     * Shared result array of clampToVisibleRect, which updateDragPosition also reuses to hold the
     * target's screen location.
     */
    private int[] mDropLocation = new int[2];

    public DragController(Launcher launcher) {
        mLauncher = launcher;
        mMainLayout = mLauncher.getMainLayout();
        mDragLayer = launcher.getDragLayer();
        // Bound to the constructing thread's looper, so ScrollRunnable runs on that thread.
        mHandler = new Handler();
        // 在宽度小于scrollZone的范围内认为是拖到前一页的区域
        mScrollZone = launcher.getResources().getDimensionPixelSize(
                R.dimen.scroll_zone);
    }

    /**
     * 实现拖动时，对落点位置的判断
     * param:x,y是拖动的item的当前位置，最后一个参数为x,y坐标值，用来记录所在位置数据
     */
    private DropTarget findDropTarget(int x, int y, int[] dropCoordinates) {
        final DropTarget.DragObject dragObject = mDragObject;
        // The raw point is stored first so that acceptDrag and getDropTargetDelegate can see it;
        // moveDrag later overwrites it with the converted point.
        dragObject.x = x;
        dragObject.y = y;
        final Rect hitRect = mHitRect;

        final ArrayList<DropTarget> dropTargets = mDropTargets;
        final int count = dropTargets.size();
        LogUtils.logDebug(TAG, "findDropTarget count = " + count);
        for (int i = count - 1; i >= 0; i--) {
            DropTarget dropTarget = dropTargets.get(i);
            if (dropTarget.acceptDrag(dragObject)) {
                // 获取目标的点击区域
                dropTarget.getHitRect(hitRect);
                LogUtils.logDebug(TAG,"hitRect left = " + hitRect.left + ", right = " + hitRect.right
                        + ", top = " + hitRect.top + ", bottom = " + hitRect.bottom);

                dropTarget.getLocationOnScreen(dropCoordinates);
                LogUtils.logDebug(TAG, "localtionscreen x = " + dropCoordinates[0] + ", y = "
                        + dropCoordinates[1]);
                LogUtils.logDebug(TAG, "target left = " + dropTarget.getLeft() + ", top = "
                        + dropTarget.getTop());
                // Moves the hit rect from parent coordinates by the difference between screen and
                // layout position, e.g. a target with screen origin (100,200), left 20 and top 30
                // shifts a rect (20,30,220,330) by (80,170) to (100,200,300,500).
                hitRect.offset(dropCoordinates[0] - dropTarget.getLeft(), dropCoordinates[1] - dropTarget.getTop());
                if (hitRect.contains(x, y)) {
                    // A delegate replaces the matched target, and its own screen origin becomes
                    // the reference for the returned coordinates.
                    DropTarget delegate = dropTarget.getDropTargetDelegate(dragObject);
                    if (delegate != null) {
                        dropTarget = delegate;
                        dropTarget.getLocationOnScreen(dropCoordinates);
                    }

                    LogUtils.logDebug(TAG, "r contains x and y true x = " + x + ", y = " + y
                            + ", dropCoordinates[0] = " + dropCoordinates[0]
                            + ", dropCoordinates[1] = " + dropCoordinates[1]);
                    // Converts the point to coordinates relative to the target: with origin
                    // (100,200), the point (150,260) gives (50,60).
                    dropCoordinates[0] = x - dropCoordinates[0];
                    dropCoordinates[1] = y - dropCoordinates[1];
                    return dropTarget;
                } else {
                    // A miss leaves the raw point here, so if no target matches, the caller gets
                    // the raw point of the last accepting target that missed, or the array's old
                    // contents if no target accepted.
                    dropCoordinates[0] = x;
                    dropCoordinates[1] = y;
                }
            }
        }
        return null;
    }

    /**
     * 拖动的移动实现，可以是从底部等拖动，也可以是从图标拖动
     * param: x,y是拖动的view的当前位置, 第三个参数是指是否是从抬起后实现的移动还是移动中的拖动
     */
    private void moveDrag(int x, int y, boolean bocDrop) {
        // 根据坐标位置对view进行显示等处理
        mDragObject.dragView.updatePosition(x, y);
        // Only the visual position changes while a drop is pending; the final move from
        // onTouchEvent passes true to force a hit test.
        if (!bocDrop && mPendingDrop) {
            return;
        }
        int[] coordinate = mTempLocation;
        DropTarget dropTarget = findDropTarget(x, y, coordinate);

        final DropTarget.DragObject dragObject = mDragObject;
        // Target-relative on a hit and raw on a miss; updateDragPosition relies on this to rebuild
        // the absolute point.
        dragObject.x = coordinate[0];
        dragObject.y = coordinate[1];

        if (dropTarget != null) {
            LogUtils.logDebug("miniLauncher.DragController", "findDropTarget:x=" + x + ", y=" + y
                    + ", result=" + dropTarget.getClass());
            // Enter and exit fire only when the target changes; the same target keeps getting
            // onDragOver alone.
            if (mLastDropTarget != dropTarget) {
                if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(dragObject);
                }
                dropTarget.onDragEnter(dragObject);
            }
            dropTarget.onDragOver(dragObject);
        } else {
            // Leaving every target sends onDragExit to the previous one; with no target before and
            // none now, nothing is called.
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(dragObject);
            }
        }
        mLastDropTarget = dropTarget;

        // 处理拖动item到边缘的跳转效果，根据滑动距离的判断实现
        ViewConfiguration configuration = ViewConfiguration.get(mLauncher);
        int touchslop = configuration.getScaledWindowTouchSlop();
        // Adds the straight-line distance, truncated by the int compound assignment: a move from
        // (0,0) to (3,4) adds 5.
        mAccumulatedDistance += Math.sqrt(Math.pow(mLastDragPos[0] - x, 2)
                + Math.pow(mLastDragPos[1] - y, 2));
        mLastDragPos[0] = x;
        mLastDragPos[1] = y;
        int delay = SCROLL_WHILE_DRAGGING_DELAY;
        // Until the finger has travelled the touch slop since the last page turn, the longer 750
        // ms delay applies.
        if (mAccumulatedDistance < touchslop) {
            delay = START_DRAG_TO_ICON_DELAY;
        }

        // 对于自动识别滑动的情况,当需要滑动时开始延迟并判断是否继续执行实现，否则停止滑动；
        if ((mAreaDragScroller == null) || (mScrollView == null) || (dropTarget == null)) {
            LogUtils.logInfo(TAG, "mAreaDragScroller = " + mAreaDragScroller + " mScrollView = "
                    + mScrollView + " dropTarget = " + dropTarget);
            return;
        }

        // Uses the target-relative x. With a scroll view 1080 wide and a zone of 60, x below 60
        // turns left, x above 1020 turns right, and anything between stops the scroll.
        int virtualX = coordinate[0];
        LogUtils.logDebug(
                "miniLauncher.DragController",
                "virtualX = " + virtualX + " mScrollZone = " + mScrollZone
                        + " mScrollView.getWidth() = " + mScrollView.getWidth() + " delay = " + delay);
        if (virtualX < mScrollZone) {
            if (mScrollState != STATE_REST)
                return;
            // The state is marked scrolling before startScroll is asked; stopAutoScroll, reached
            // when the point leaves both zones or the drag ends, returns it to rest.
            mScrollState = STATE_SCROLLING;
            if (!mAreaDragScroller.startScroll(x, y, SCROLL_LEFT))
                return;
            mScrollRunnable.setDirection(SCROLL_LEFT);
        } else if (virtualX > mScrollView.getWidth() - mScrollZone) {
            if (mScrollState != STATE_REST)
                return;
            mScrollState = STATE_SCROLLING;
            if (!mAreaDragScroller.startScroll(x, y, SCROLL_RIGHT))
                return;
            mScrollRunnable.setDirection(SCROLL_RIGHT);
        } else {
            stopAutoScroll();
            return;
        }
        // At most one turn is pending at a time, because later moves in a zone return early while
        // the state is scrolling.
        mHandler.postDelayed(mScrollRunnable, delay);
    }

    /**
     * 得到拖动块显示的位置，保证处于接受拖动view的范围内
     */
    private int[] clampToVisibleRect(float x, float y) {
        // Visible rect in the drag layer's own coordinates; the clamp uses right - 1 and bottom -
        // 1, so the point stays inside it.
        mDragLayer.getLocalVisibleRect(mClampRect);

        // E.g. with a visible rect from 0 to 1080, x = 1200 becomes 1079 and x = -5 becomes 0.
        mDropLocation[0] = (int) Math.max(mClampRect.left, Math.min(x, mClampRect.right - 1));
        mDropLocation[1] = (int) Math.max(mClampRect.top, Math.min(y, mClampRect.bottom - 1));
        return mDropLocation;
    }

    /**
     * 松手 然后判断接受拖动的view判断最后是否是在有效的dropTarget中，
     * 然后进行 OnDrop
     * 方法 参数是 抬起手指时的 坐标。
     */
    private void drop(float x, float y) {
        int[] coordinates = mTempLocation;
        // The release point is hit-tested again rather than reusing mLastDropTarget.
        DropTarget dropTarget = findDropTarget((int) x, (int) y, coordinates);

        final DropTarget.DragObject dragObject = mDragObject;
        boolean accepted = false;

        if (dropTarget != null) {
            dragObject.x = coordinates[0];
            dragObject.y = coordinates[1];
            // Marked deferred before the target and source callbacks, which read it.
            dragObject.mDeferred = true;

            // A drop-enabled target gets onDragExit before onDrop, closing the enter/exit pair
            // opened by moveDrag.
            if (dropTarget.isDropEnabled()) {
                dropTarget.onDragExit(dragObject);
            }

            if (dragObject.dragView != null) {
                dragObject.dragView.setColor(0);
            }

            // accepted stays false when no target was hit.
            accepted = dropTarget.onDrop(dragObject);
        }
        LogUtils.logDebug(TAG, "drop x is " + x + ", y is " + y);

        // The source is always told, with a null target on a miss and done passed as false.
        dragObject.dragSource.onDrop((View) dropTarget, dragObject, false,
                accepted);
    }

    /**
     * 结束拖动，实现拖动是否成功的判断，拖动回调等
     */
    private void endDrag() {
        LogUtils.logInfo(TAG, "endDrag---------");
        if (mDragging) {
            ((DragStateListener) (mDragObject.dragInfo)).onDragActiveChanged(false);
            mDragging = false;
            boolean success = false;
            DragView dragView = mDragObject.dragView;
            if (dragView != null) {
                // Nothing in this class sets dropSuccess true; when something else does, the view
                // is kept and listeners are not told here, and finishDrag does both later.
                success = mDragObject.dropSuccess;

                // 拖动未成功时直接释放拖动块
                if (!success) {
                    mDragObject.dragView.release();
                }
                mDragObject.dragView = null;
            }
            if (!success) {
                for (DragListener listener : mDragListeners) {
                    listener.onDragEnd(mDragObject.dragSource);
                }
            }
        }
        // These steps run even when no drag is active, so a stray pending page turn is always
        // cancelled.
        mPendingDrop = false;
        stopAutoScroll();
    }

    /**
     * 停止自动滑动
     */
    private void stopAutoScroll() {
        // A pending page turn is removed whatever the state is.
        mHandler.removeCallbacks(mScrollRunnable);
        // The state only becomes scrolling after moveDrag has checked the scroller for null, so
        // stopScroll has a scroller to call.
        if (mScrollState == STATE_SCROLLING) {
            mScrollState = STATE_REST;
            // 1 is the value of SCROLL_RIGHT.
            mScrollRunnable.setDirection(1);
            mAreaDragScroller.stopScroll();
        }
    }

    /**
     * 开始拖动。
     * 
     * @param x
     *            的指是item的X坐标
     * @param y
     *            的指是item的y坐标
     * @param source
     *            提供拖动的源view
     * @param registrationView
     *            拖动的view
     */
    public void startDrag(int x, int y, DropCallback source, View registrationView,
            int dragAction,
            Point dragVisualizeOffset, Rect dragRegion, float initialDragViewScale,
             float dragViewScale) {
        LogUtils.logInfo(TAG, "startDrag---------");

        // The tag is the drag payload and must also implement DragStateListener, because it is
        // cast and notified below.
        Object dragInfo = registrationView.getTag();
        // 没有tag的view不能拖动
        if (dragInfo == null) {
            LogUtils.logError(TAG, "startDrag,drag view is not basicIcon");
            return;
        }

        // Fetched lazily on the first drag and then reused.
        if(mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager)mLauncher.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mInputMethodManager.hideSoftInputFromWindow(mWindowToken, 0);

        // 拖动状态监听，用来接受各个拖动状态回调
        for (DragListener listener : mDragListeners) {
            listener.onDragStart(source, dragInfo, dragAction);
        }

        // 获取手指按下的坐标相对于拖动图的坐标
        int registrationX = mTouchDownX - x;
        int registrationY = mTouchDownY - y;

        int dragRegionLeft = dragRegion == null ? 0 : dragRegion.left;
        int dragRegionTop = dragRegion == null ? 0 : dragRegion.top;

        mDragging = true;
        mDragObject = new DropTarget.DragObject();
        mDragObject.mDeferred = false;
        // Like the registration, but measured from the drag region's corner; a null dragRegion
        // counts as (0,0).
        mDragObject.xOffset = mTouchDownX - (x + dragRegionLeft);
        mDragObject.yOffset = mTouchDownY - (y + dragRegionTop);
        mDragObject.dragSource = source;
        mDragObject.dragInfo = dragInfo;
        ((DragStateListener) mDragObject.dragInfo).onDragActiveChanged(true);
        final DragView dragView = new DragView(mLauncher,
                registrationView, registrationX, registrationY, 0, 0, registrationView.getWidth(),
                registrationView.getHeight(), initialDragViewScale, dragViewScale);

        mDragObject.dragView = dragView;

        dragView.setColor(DragView.DRAG_BACKGROUND_COLOR);

        if (dragVisualizeOffset != null) {
            // Copies are stored so the caller's Point and Rect can change without moving the drag
            // view.
            dragView.setDragVisualizeOffset(new Point(dragVisualizeOffset));
        }

        if (dragRegion != null) {
            dragView.setDragRegion(new Rect(dragRegion));
        }

        // 从view到指定的坐标的动画,完成由原来的图标位置到手指位置的变化。
        dragView.animateInto(mTouchDownX, mTouchDownY);
        // 被拖动的view保持可见。
        registrationView.setVisibility(View.VISIBLE);
        // 接着根据坐标更新位置
        moveDrag(mTouchDownX, mTouchDownY, false);
    }

    public void setScrollView(View v) {
        mScrollView = v;
    }

    /**
     * 添加dragListener接口
     */
    public void addDragListener(DragListener l) {
        mDragListeners.add(l);
    }

    /**
     * Sets the layer that drags are drawn in and clamped to. The constructor takes it from the
     * launcher already; this replaces it.
     */
    public void setDragLayer(DragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    /**
     * 设置自动滑动算法接口
     */
    public void setAreaDragScroller(AreaDragScroller s) {
        mAreaDragScroller = s;
    }

    /**
     * Second half of a drop that set dropSuccess: endDrag then leaves the view and listeners
     * alone, so this releases the view and notifies listeners. DragObject does not override
     * equals, so only the identical current object clears mDragObject, and finishing an older drag
     * cannot clear a newer one.
     */
    public void finishDrag(DragView dragView, DropTarget.DragObject dragObject) {
        dragView.release();

        for (DragListener listener : mDragListeners) {
            listener.onDragEnd(dragObject.dragSource);
        }
        if (dragObject.equals(mDragObject)) {
            dragObject.dragSource = null;
            dragObject.dragInfo = null;
            mDragObject = null;
        } else {
            LogUtils.logInfo(TAG, "the currentDragObject does not equal mDragObject!!");
        }
    }

    /**
     * 添加可以接收拖动view的接口
     */
    public void addDropTarget(DropTarget t) {
        mDropTargets.add(t);
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * 拖动中就一直拦截所有事件
     */
    public boolean onKeyEvent(KeyEvent event) {
        // Every key event is consumed while a drag is running.
        return mDragging;
    }

    /**
     * 拦截方法实现
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The action is not masked, so multi-touch pointer actions match no case here.
        final int action = ev.getAction();

        float x = ev.getX();
        float y = ev.getY();

        int[] dragLocation = clampToVisibleRect(x, y);

        final int dragX = dragLocation[0];
        final int dragY = dragLocation[1];

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mActivePointerId = ev.getPointerId(0);

            mTouchDownX = dragX;
            mTouchDownY = dragY;

            // A new gesture starts with no previous target, so its first hit sends onDragEnter.
            mLastDropTarget = null;
            break;
        case MotionEvent.ACTION_UP:
            // A drag that ends before onTouchEvent takes over is dropped here.
            if (mDragging) {
                mDragObject.dragView.crossFadeToBitmap();
                drop(dragX, dragY);
            }
            endDrag();
            break;
        case MotionEvent.ACTION_MOVE:
            mTouchDownX = dragX;
            mTouchDownY = dragY;
            break;
        case MotionEvent.ACTION_CANCEL:
            cancelDrag();
        }

        // Returning true once a drag has started routes the rest of the gesture to onTouchEvent.
        return mDragging;
    }

    /**
     * 取消拖动的实现
     */
    public void cancelDrag() {
        // Safe to call without an active drag: only the endDrag cleanup then runs.
        LogUtils.logInfo(TAG, "cancelDrag");
        if (mDragging) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragCancel(mDragObject);
            } else {
                LogUtils.logInfo(TAG, "mLastDropTarget is null");
            }
            mDragObject.dragView.crossFadeToBitmap();
            // The source learns of the cancel through these flags and a null target.
            mDragObject.dropSuccess = false;
            mDragObject.cancelled = true;
            mDragObject.mDeferred = true;
            mDragObject.dragSource.onDrop(null, mDragObject, false, false);
        }
        endDrag();
    }

    /**
     * 拖动监听的处理，当移动和抬起时进行方法处理，并且消费事件
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }

        final int action = ev.getAction();
        // 记录每次点击的id，用来保证触摸的连续性
        final int actionPointerIndex = ev.findPointerIndex(mActivePointerId);
        // Falls back to the first pointer when the tracked pointer is not in this event.
        final int curPtrIdx = actionPointerIndex < 0 ? 0 : actionPointerIndex;
        final float curX = ev.getX(curPtrIdx);
        final float curY = ev.getY(curPtrIdx);
        final int[] point = clampToVisibleRect(curX, curY);
        final int dragX = point[0];
        final int dragY = point[1];
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
            moveDrag(dragX, dragY, false);
            break;
        case MotionEvent.ACTION_UP:
            // The final move passes true so that the release point is hit-tested even while a drop
            // is pending.
            moveDrag(dragX, dragY, true);
            if (mDragging) {
                mDragObject.dragView.crossFadeToBitmap();
                drop(dragX, dragY);
            }
            endDrag();
            mActivePointerId = -1;
            break;
        case MotionEvent.ACTION_DOWN:
            mTouchDownX = dragX;
            mTouchDownY = dragY;
            break;
        case MotionEvent.ACTION_CANCEL:
            cancelDrag();
        }
        // Every event is consumed while dragging.
        return true;
    }

    /**
     * 更新拖动位置的时机，一般在滑动完成后调用；
     */
    public void updateDragPosition() {
        // Rebuilds the absolute point from the target-relative one: a target at screen (100,200)
        // and dragObject (50,60) gives moveDrag(150,260). With no target, the stored x and y are
        // used as they are.
        if (mDragging) {
            int[] dropLocation = mDropLocation;
            DropTarget dropTarget = mLastDropTarget;

            if (dropTarget != null) {
                dropTarget.getLocationOnScreen(dropLocation);
            } else {
                dropLocation[0] = dropLocation[1] = 0;
            }

            // Passes true so the move is hit-tested even while a drop is pending.
            moveDrag(mDragObject.x + dropLocation[0], mDragObject.y + dropLocation[1],
                    true);
        }
    }

    public DropTarget.DragObject getDragObject() {
        return mDragObject;
    }

    /**
     * Posted by moveDrag; it turns one page and then re-runs the move, which posts the next turn
     * if the point is still in an edge zone.
     */
    private class ScrollRunnable implements Runnable {
        private int mDirection;

        ScrollRunnable() {
        }

        void setDirection(int direection) {
            mDirection = direection;
        }

        @Override
        public void run() {
            if (mAreaDragScroller != null) {
                if (mDirection == SCROLL_LEFT) {
                    mAreaDragScroller.scrollLeft();
                } else {
                    mAreaDragScroller.scrollRight();
                }
                // Back at rest with the distance cleared, so the move below can post another turn;
                // its delay depends on the distance moved since this reset.
                mScrollState = STATE_REST;
                mAccumulatedDistance = 0;
                mAreaDragScroller.stopScroll();
                if (isDragging()) {
                    updateDragPosition();
                }
            }
        }
    }

    /**
     * 拖动的两种状态，一种是开始，一种是结束
     */
    public interface DragListener {
        /**
         * A drag actually started
         */
        void onDragStart(DropCallback source, Object info, int action);

        /**
         * 拖动结束时回调。
         */
        void onDragEnd(DropCallback source);
    }

    /**
     * Implemented by the tag object of every dragged view; it gets true in startDrag and false in
     * endDrag.
     */
    public interface DragStateListener {
        void onDragActiveChanged(boolean active);
    }
}
