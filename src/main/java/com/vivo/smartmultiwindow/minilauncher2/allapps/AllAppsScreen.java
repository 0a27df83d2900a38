/*
 * A MiniGrid of app cells with animation turned on, which looks up cells by child position and
 * identifies itself as layout type 1.
 */
package com.vivo.smartmultiwindow.minilauncher2.allapps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.vivo.smartmultiwindow.minilauncher2.widget.MiniGrid;

public class AllAppsScreen extends MiniGrid {
    private AllAppsLayer.AllAppsMarker allAppsItemLongClickListener;

    public AllAppsScreen(Context context) {
        this(context, null);
    }

    public AllAppsScreen(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AllAppsScreen(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        // Turns on the animation flag inherited from MiniGrid.
        animateEnabled = true;
    }

    @Override
    public int getType() {
        // Type 1 marks the plain grid; the back-area and prediction containers report 2 and 3.
        return 1;
    }

    @Override
    public View getCellView(int index) {
        // The cell index equals the child position, and an out-of-range index yields null from
        // getChildAt.
        return getChildAt(index);
    }

    public void setAllAppsItemLongClickListener(AllAppsLayer.AllAppsMarker allAppsItemLongClickListener) {
        this.allAppsItemLongClickListener = allAppsItemLongClickListener;
    }

    @Override
    protected boolean handleLongClick(View view) {
        return false;
    }
}
