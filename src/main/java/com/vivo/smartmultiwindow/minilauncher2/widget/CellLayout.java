package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.view.View;

import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemIcon;

/**
 * This is a container of cell views addressed by index.
 */
public interface CellLayout {

    /**
     * The default does nothing; implementers override it to restyle their titles and icons.
     */
    default void onLayoutChanged(int titleStyle, int iconStyle) {
    }

    /**
     * @param cell the cell to add
     * @param index the index to add at
     */
    void addCellView(View cell, int index);

    int getCellCount();

    int getType();

    void removeCellView(View cell);

    void removeCellAt(int index);

    void clearCells();

    View getCellAt(int index);

    void placeCell(int index, int row, boolean animate);

    int getMaxItemCounts();

    View getCellView(int index);

    void refreshCells();

    void setupLp(MiniGrid.LayoutParams lp);

    boolean containsCell(View cell);

    View getDragRemoveItem();

    void setDragRemoveItem(ItemIcon itemIcon);

    int getCellCountY();

    int getItemWidth();

    int getItemHeith();

    int getWidthGap();

    int getHeightGap();
}
