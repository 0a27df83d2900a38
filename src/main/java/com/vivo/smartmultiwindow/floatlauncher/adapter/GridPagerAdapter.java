/*
 * Serves a list of prebuilt GridViews as ViewPager pages, adding and removing them directly in the
 * container; setPages replaces the whole list at once.
 */
package com.vivo.smartmultiwindow.floatlauncher.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GridPagerAdapter extends PagerAdapter {

    private List<GridView> pages = new ArrayList<>();

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // On notifyDataSetChanged, ViewPager treats every page as gone, so views swapped in by
        // setPages are re-instantiated rather than kept.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setPages(List<GridView> pages) {
        if (this.pages.size() > 0) {
            this.pages.clear();
        }
        // Only references are copied into this adapter's own list, so later changes to the
        // caller's list do not alter paging.
        this.pages.addAll(pages);
        this.notifyDataSetChanged();
    }
}
