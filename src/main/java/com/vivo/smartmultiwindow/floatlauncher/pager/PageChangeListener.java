/*
 * Adds nothing to ViewPager.OnPageChangeListener; implementers supply its callbacks.
 */
package com.vivo.smartmultiwindow.floatlauncher.pager;

import androidx.viewpager.widget.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
