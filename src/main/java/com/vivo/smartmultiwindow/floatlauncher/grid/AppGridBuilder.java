/*
 * Splits a flat AppEntry list into pages of rows × columns entries. Each page gets one GridView
 * with its own AppListAdapter, and all pages are returned in a GridPagerAdapter. A click on any
 * page reaches the listener with the item's index in the full input list.
 */
package com.vivo.smartmultiwindow.floatlauncher.grid;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;
import com.vivo.smartmultiwindow.floatlauncher.adapter.AppListAdapter;
import com.vivo.smartmultiwindow.floatlauncher.adapter.GridPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppGridBuilder {

    private Context context;
    private int rows;
    private int columns;
    private int pageSize;
    private OnAppClickListener listener;

    public AppGridBuilder(Context context, int rows, int columns, OnAppClickListener listener) {
        this.context = context;
        this.rows = rows;
        this.columns = columns;
        this.listener = listener;
        // rows is used only in this product; the GridView gets just the column count, so rows per
        // page follow from the item count.
        this.pageSize = this.rows * this.columns;
    }

    public interface OnAppClickListener {
        void onAppClick(int index, AppEntry launchItem);
    }


    public GridPagerAdapter buildPages(List<AppEntry> launchItems) {
        int itemWidthInterval = context.getResources().getDimensionPixelSize(R.dimen.float_launcher_grid_view_horizontal_spacing);
        int itemMarginVertical = context.getResources().getDimensionPixelSize(R.dimen.float_launcher_grid_view_vertical_spacing);
        int itemPaddingHorizontal = context.getResources().getDimensionPixelSize(R.dimen.float_launcher_grid_view_padding);

        GridPagerAdapter pagerAdapter = new GridPagerAdapter();
        List<GridView> gridViews = new ArrayList<>();

        // This is ceiling division: 10 items with pageSize 8 give 10 % 8 = 2, so 10 / 8 + 1 = 2
        // pages. An empty list gives 0 pages and an empty pager.
        int pageCount = launchItems.size() % pageSize == 0 ? (launchItems.size() / pageSize) : (launchItems.size() / pageSize + 1);
        for (int i = 0; i < pageCount; i++) {
            final List<AppEntry> itemList = new ArrayList<>();
            int start = i * pageSize;
            int end = start + pageSize;
            // The last page stops at the list end: for page 1 above, start is 8 and end 16 is
            // clamped to 10, so the page holds items 8 and 9.
            for (int y = start; y < (end > launchItems.size() ? launchItems.size() : end); y++) {
                itemList.add(launchItems.get(y));
            }

            GridView gridView = new GridView(context);
            // -1 is MATCH_PARENT for both width and height.
            gridView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

            AppListAdapter arrayAdapter = new AppListAdapter(context, R.layout.freeform_app_list_added_item, itemList);

            gridView.setNumColumns(columns);

            // A fully transparent selector means pressed or selected cells show no highlight.
            gridView.setSelector(new ColorDrawable(0));
            gridView.setHorizontalSpacing(itemWidthInterval);
            gridView.setVerticalSpacing(itemMarginVertical);
            gridView.setGravity(Gravity.CENTER_HORIZONTAL);
            gridView.setPadding(itemPaddingHorizontal, 0, itemPaddingHorizontal, 0);

            gridView.setAdapter(arrayAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // start is captured per page, so tapping position 1 on page 1 (start 8)
                    // reports index 9 with that page's second item.
                    listener.onAppClick(start+position,itemList.get(position));
                }
            });
            gridViews.add(gridView);
        }
        pagerAdapter.setPages(gridViews);
        return pagerAdapter;
    }
}
