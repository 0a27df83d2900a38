/*
 * Subclasses the androidx ViewPager only to give layouts this class name and the two-argument
 * constructor that inflation calls; it adds no behavior of its own.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The guide pager of the settings animations, inflated from layouts under this name. Paging,
 * OnPageChangeListener and the adapter protocol come from androidx ViewPager; its pages are
 * supplied by a ViewPagerAdapter.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
