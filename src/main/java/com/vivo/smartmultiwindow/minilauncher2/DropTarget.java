/*
 * Drop areas implement this contract so that DragController can hit-test them and report the drag
 * to them. During moves the controller sends onDragEnter when the point arrives, onDragOver on
 * each move and onDragExit on leaving; on release a drop-enabled target gets onDragExit and then
 * onDrop, whose result is passed on to the source. getHitRect, getLocationOnScreen, getLeft and
 * getTop together let the controller convert the hit rectangle for testing. DragObject carries the
 * drag state that the controller, the source and the target share.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.graphics.Rect;

/**
 * 拖动开始和停止的回调实现接口
 */
public interface DropTarget {

    /**
     * 接收拖动view的过程中即将离开dropTarget的view时
     */
    void onDragExit(DragObject dragObject);

    /**
     * 拖动到达时
     */
    void onDragEnter(DragObject dragObject);

    /**
     * 拖动中
     */
    void onDragOver(DragObject dragObject);

    /**
     * 拖动放开后，计算出最终被拖动的view放在dropTarget的新位置；
     * 返回是否接受了这次drop
     */
    boolean onDrop(DragObject dragObject);

    /**
     * 拖动取消时
     */
    void onDragCancel(DragObject dragObject);

    /**
     * 是否可以接受拖动的view,如果有些view要求只能在一定条件下才可以拖动，比如widget没有pin性能的时候
     */
    boolean acceptDrag(DragObject dragObject);

    /**
     * 是否可以drop
     */
    boolean isDropEnabled();

    /**
     * 点击目标矩形
     */
    void getHitRect(Rect outRect);

    /**
     * 点击目标的位置
     */
    void getLocationOnScreen(int[] loc);

    /**
     * 获取代理的dropTarget
     */
    DropTarget getDropTargetDelegate(DragObject dragObject);

    int getTop();

    int getLeft();

    class DragObject {
        /**
         * x y表示拖动点相对于dropTarget的坐标
         */
        public int x = -1;
        public int y = -1;
        /**
         * 手指按下到iconview的offset
         */
        public int xOffset = -1;
        /**
         * Set by startDrag to the touch-down point minus the item position and the drag region's
         * corner.
         */
        public int yOffset = -1;

        public DragView dragView = null;

        public Object dragInfo = null;

        /**
         * 是否是异步被处理
         */
        public boolean mDeferred = false;

        public DropCallback dragSource = null;

        public Runnable postDropRunnable = null;
        /**
         * 是否取消drag
         */
        public boolean cancelled = false;
        /**
         * 拖动是否成功
         */
        public boolean dropSuccess = false;

        @Override
        public String toString() {
            return "DragObject:"
                + "x=" + x
                + ", y=" + y
                + ", xOffset=" + xOffset
                + ", yOffset=" + yOffset;
        }
    }
}
