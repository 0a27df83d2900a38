/*
 * Stacks a prediction strip above an all-apps grid, all inflated from one layout. The strip is a
 * PredictAppsLayout with a hint text and a one-row grid of at most four icons. CellLayout calls go
 * to the inner AllAppsScreen, with two exceptions: the row count adds one for the strip, and
 * layout-style changes recolor the hint and the predicted icons here. Predicted icons come in
 * through updatePredictView and are cleared with removeAllPredictViews, apart from the main cells.
 * setLauncher hands one launcher to the strip, the prediction grid and the main grid, and
 * getLauncher reads it back from the main grid.
 */
package com.vivo.smartmultiwindow.minilauncher2.allapps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutIcon;
import com.vivo.smartmultiwindow.minilauncher2.widget.CellLayout;
import com.vivo.smartmultiwindow.minilauncher2.widget.MiniGrid;
import com.vivo.smartmultiwindow.minilauncher2.widget.PredictAppsLayout;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

/**
 * 包含应用预测的allapp 功能容器
 */
public class AllAppsScreenPredict extends RelativeLayout implements CellLayout {
    private Launcher launcher;
    private PredictAppsLayout predictAppsLayout;
    private TextView hintView;
    private MiniGrid predictGrid;
    private AllAppsScreen allAppsScreen;

    private int topMargin = 0;
    private int titleStyle = 0;

    public AllAppsScreenPredict(Context context) {
        this(context, null);
    }

    public AllAppsScreenPredict(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AllAppsScreenPredict(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Passing true for attachToRoot places the inflated views under this layout, so
        // findViewById finds them and their layout params already exist for the height changes
        // below.
        LayoutInflater.from(context).inflate(R.layout.all_apps_screen_predict, this, true);

        predictAppsLayout = (PredictAppsLayout)findViewById(R.id.predict_apps_view);
        hintView = (TextView)findViewById(R.id.predict_apps_hint);
        predictGrid = (MiniGrid)findViewById(R.id.predict_apps_grid);
        allAppsScreen = (AllAppsScreen)findViewById(R.id.all_apps_screen_predict);

        // Caps the prediction grid at four cells in a single row of four columns.
        predictGrid.setMaxItemCounts(4);
        predictGrid.setMaxMaxColumns(4);
        predictGrid.setMaxMaxRows(1);

        topMargin = context.getResources().getDimensionPixelSize(R.dimen.back_top_margingap);

        ViewGroup.LayoutParams predictListParam = predictAppsLayout.getLayoutParams();
        // The dimension resource, read in pixels, goes through dpToPxScaled before it becomes the
        // strip height. The prediction grid below is sized the same way from the cell-height
        // dimension.
        predictListParam.height = SmartMultWindowUtils.dpToPxScaled(context, context.getResources().getDimensionPixelSize(R.dimen.predict_list_window_height));
        predictAppsLayout.setLayoutParams(predictListParam);

        ViewGroup.LayoutParams listParam = predictGrid.getLayoutParams();
        listParam.height = SmartMultWindowUtils.dpToPxScaled(context, context.getResources().getDimensionPixelSize(R.dimen.workspace_cell_height));
        predictGrid.setLayoutParams(listParam);

        // Runs last because it needs hintView from the lookups above.
        updateHintTextSize();
    }

    @Override
    public void placeCell(int index, int span, boolean used) {
        allAppsScreen.placeCell(index,span,used);
    }

    @Override
    public void addCellView(View view, int index) {
        allAppsScreen.addCellView(view, index);
    }

    @Override
    public void setupLp(MiniGrid.LayoutParams lp) {
        allAppsScreen.setupLp(lp);
    }

    @Override
    public View getDragRemoveItem() {
        return allAppsScreen.getDragRemoveItem();
    }

    @Override
    public void setDragRemoveItem(ItemIcon mDragRemoveShortcut) {
        allAppsScreen.setDragRemoveItem(mDragRemoveShortcut);
    }

    @Override
    public void onLayoutChanged(int titleStyle, int iconStyle) {
        // Style 0 gives white hint text; any other value gives the black-style color resource.
        this.titleStyle = titleStyle;
        if(hintView != null){
            hintView.setTextColor(this.titleStyle == 0 ? Color.WHITE : ContextCompat
                    .getColor(getContext(), R.color.icon_title_color_black_style));
        }
        // Only ShortcutIcon cells are restyled, with titleStyle as their title background and
        // iconStyle as their title style; other cell views are left as they are.
        int childCount = predictGrid.getCellCount();
        for (int i = 0; i < childCount; i++) {
            if(predictGrid.getCellView(i) instanceof ShortcutIcon){
                ShortcutIcon shortcritIcon = (ShortcutIcon) predictGrid.getCellView(i);
                shortcritIcon.setTitleBgStyle(titleStyle);
                shortcritIcon.updateTitleStyle(iconStyle);
            }
        }
    }

    public void setHintVisible(int visible, boolean isNotify) {
        // Both arguments go unchanged to the strip's setOffset.
        predictAppsLayout.setOffset(visible, isNotify);
    }

    @Override
    public int getItemWidth() {
        return allAppsScreen.getItemWidth();
    }

    @Override
    public int getItemHeith() {
        return allAppsScreen.getItemHeith();
    }

    @Override
    public int getCellCountY() {
        // Reports one row more than the main grid, so 4 rows become 5, matching the single-row
        // prediction grid above it.
        return allAppsScreen.getCellCountY() + 1;
    }

    @Override
    public int getCellCount() {
        // Counts the main grid's child views directly instead of asking for a grid cell count.
        return allAppsScreen.getChildCount();
    }

    @Override
    public void removeCellView(View view) {
        allAppsScreen.removeCellView(view);
    }

    public void setMaxItemCounts(int n) {
        allAppsScreen.setMaxItemCounts(n);
    }

    @Override
    public int getMaxItemCounts() {
        return allAppsScreen.getMaxItemCounts();
    }

    @Override
    public View getCellView(int i) {
        return allAppsScreen.getCellView(i);
    }

    @Override
    public void refreshCells() {
        allAppsScreen.refreshCells();
    }

    public void updatePredictView(View view, int index) {
        // The index addresses the prediction grid, not the main grid, and the limits set on it in
        // the constructor apply.
        predictGrid.addCellView(view, index);
    }

    @Override
    public int getType() {
        // Type 3 sets this container apart from the plain grid (1) and the back-area container
        // (2).
        return 3;
    }

    @Override
    public void removeCellAt(int i) {
        allAppsScreen.removeCellAt(i);
    }

    @Override
    public void clearCells() {
        allAppsScreen.clearCells();
    }

    @Override
    public boolean containsCell(View view) {
        return allAppsScreen.containsCell(view);
    }

    @Override
    public int getWidthGap() {
        return allAppsScreen.getWidthGap();
    }

    public void setHeightGap(int h) {
        allAppsScreen.setHeightGap(h);
    }

    public void setLauncher(Launcher mLauncher) {
        // getLauncher reads from allAppsScreen, which receives this same value below.
        this.launcher = mLauncher;
        predictGrid.setLauncher(mLauncher);
        allAppsScreen.setLauncher(mLauncher);
        predictAppsLayout.setLauncher(mLauncher);
    }

    public Launcher getLauncher() {
        return allAppsScreen.getLauncher();
    }

    @Override
    public int getHeightGap() {
        return allAppsScreen.getHeightGap();
    }

    public void setMaxMaxColumns(int n) {
        allAppsScreen.setMaxMaxColumns(n);
    }

    public void setMaxMaxRows(int n) {
        allAppsScreen.setMaxMaxRows(n);
    }

    public void setSwapAnimDuration(int ms) {
        allAppsScreen.setSwapAnimDuration(ms);
    }

    @Override
    public View getCellAt(int i) {
        return allAppsScreen.getCellAt(i);
    }

    public void removeAllPredictViews() {
        // Walks from the last cell down so that no removal shifts a cell still to be visited; with
        // 3 cells it removes indexes 2, 1, then 0.
        for (int i = predictGrid.getCellCount() - 1; i >= 0; i--) {
            predictGrid.removeCellView(predictGrid.getCellView(i));
        }
    }

    /**
     * get all apps screen container
     */
    public AllAppsScreen getAllAppsScreenChildView() {
        return allAppsScreen;
    }

    private void updateHintTextSize() {
        float densityScale = SmartMultiWindowLauncher.getDensityScale();
        float fontScale = SmartMultiWindowLauncher.getFontScale();

        // The integer size is scaled by density and by font scale, then applied in pixels. For
        // example, 12 with density 2.0 and font scale 1.5 gives 36 px.
        float textSize = getResources().getInteger(R.integer.app_title_font_size) * densityScale * fontScale;
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
