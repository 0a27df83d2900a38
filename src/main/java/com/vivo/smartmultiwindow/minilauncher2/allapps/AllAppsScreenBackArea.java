/*
 * Wraps an all-apps grid with a back icon and two back titles, all inflated from one layout.
 * Nearly every CellLayout call is forwarded to the inner AllAppsScreen, so cell placement, counts,
 * gaps and limits are those of that grid. onLayoutChanged is the exception: it restyles only the
 * titles and back icon held here. The launcher lives on the inner screen, so setLauncher has to
 * run before bindShortcut, which otherwise binds nothing. setAppsScreen swaps the grid that later
 * forwarded calls go to.
 */
package com.vivo.smartmultiwindow.minilauncher2.allapps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.spirit.BacktopTitle;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutIcon;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutInfo2;
import com.vivo.smartmultiwindow.minilauncher2.widget.CellLayout;
import com.vivo.smartmultiwindow.minilauncher2.widget.MiniGrid;

import java.util.ArrayList;

/**
 * 包含返回标题、返回图标和AllAppsScreen的容器，格子操作委托给内部的AllAppsScreen
 */
public class AllAppsScreenBackArea extends RelativeLayout implements CellLayout {
    private AllAppsScreen allAppsScreen;
    /**
     * Filled in the constructor with the back title first and then the more title; onLayoutChanged
     * styles each of them in that order.
     */
    private final ArrayList<BacktopTitle> titles = new ArrayList<BacktopTitle>();
    private int mainTitleGap = 0;
    private int subTitleGap = 0;
    private ShortcutIcon backIcon;

    public AllAppsScreenBackArea(Context context) {
        this(context, null);
    }

    public AllAppsScreenBackArea(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AllAppsScreenBackArea(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Passing true for attachToRoot makes the layout's views children of this RelativeLayout,
        // so the findViewById calls below can reach them. Each cast throws ClassCastException if
        // the layout holds a different view type for that id.
        LayoutInflater.from(context).inflate(R.layout.all_apps_screen_backarea, this, true);

        titles.add((BacktopTitle)findViewById(R.id.back_title));
        titles.add((BacktopTitle)findViewById(R.id.more_title));
        backIcon = (ShortcutIcon)findViewById(R.id.back_icon);
        allAppsScreen = (AllAppsScreen)findViewById(R.id.all_apps_screen);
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
    public void onLayoutChanged(int backTitleStyle, int iconTitleStyle) {
        // The titles only take the background style and then recolor themselves; iconTitleStyle
        // reaches the back icon alone.
        if(titles != null && !titles.isEmpty()){
            for(int i = 0; i < titles.size(); i++){
                titles.get(i).setBacktopTitleBgStyle(backTitleStyle);
                titles.get(i).updateTitleColor();
            }
        }

        if(backIcon != null){
            backIcon.setTitleBgStyle(backTitleStyle);
            backIcon.updateTitleStyle(iconTitleStyle);
        }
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
        return allAppsScreen.getCellCountY();
    }

    @Override
    public int getCellCount() {
        // Counts the inner screen's child views directly rather than asking it for a cell count,
        // so every child view is counted.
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

    @Override
    public int getType() {
        // Type 2 sets this container apart from the plain grid (1) and the prediction container
        // (3).
        return 2;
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
        allAppsScreen.setLauncher(mLauncher);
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

    public AllAppsScreen getAllAppsScreenChildView(){
        return allAppsScreen;
    }

    /**
     * 绑定返回图标的数据和点击事件
     */
    public void bindShortcut(ShortcutInfo2 backInfo,OnClickListener clickListener){
        // The launcher comes from the inner screen, so without an earlier setLauncher this returns
        // early and attaches neither the data nor the click listener.
        if(backIcon == null || allAppsScreen == null || allAppsScreen.getLauncher() == null){
            return;
        }
        backIcon.bind(allAppsScreen.getLauncher(),backInfo);
        backIcon.setOnClickListener(clickListener);
    }

    public ShortcutIcon getShortcutIcon(){
        return backIcon;
    }

    public void setAppsScreen(AllAppsScreen allAppsScreen) {
        // Later forwarded calls and getAllAppsScreenChildView use the given screen; the view
        // hierarchy is left as it is.
        this.allAppsScreen = allAppsScreen;
    }
}
