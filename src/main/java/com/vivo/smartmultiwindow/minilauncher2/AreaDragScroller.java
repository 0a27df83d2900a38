/*
 * Page-turning hooks that DragController drives while a drag rests near a screen edge.
 */
package com.vivo.smartmultiwindow.minilauncher2;

/**
 * 用来滑动屏幕的接口
 */
public interface AreaDragScroller {
    boolean startScroll(int x, int y, int direction);

    void scrollLeft();

    void scrollRight();
    
    boolean stopScroll();
}
