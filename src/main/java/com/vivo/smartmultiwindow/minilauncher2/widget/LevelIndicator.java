/*
 * Contract for a page indicator that a launcher drives with the current page, the page count,
 * scroll offsets, visibility and X position.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

/**
 * The interface of level indicator for launcher2
 */
public interface LevelIndicator {
    int getMeasuredWidth();

    void setLevel(int level);

    boolean setLevelAndTotal(int levels, int level);

    void setVisibility(int visible);

    void setX(float value);

    void onPageScrolled(int position, int positionOffsetPixels);
}
