/*
 * Tells the drag source where its dragged item landed and whether the drop was accepted.
 */
package com.vivo.smartmultiwindow.minilauncher2;

import android.view.View;

public interface DropCallback {
    /**
     * done：拖动是否完成
     * success：拖动是否成功：比如拖动到可接受drag的对象上
     */
    void onDrop(View target, DropTarget.DragObject dragObject, boolean done, boolean success);
}
