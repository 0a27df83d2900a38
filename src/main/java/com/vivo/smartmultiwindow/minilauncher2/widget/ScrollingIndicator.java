/*
 * Shows a slider image inside a horizontal track and positions it in one of two ways. Level
 * updates (setLevels, setLevel, setTotalLevel) resize the slider to the track width divided by the
 * level count and place it at the current level. moveIndicator instead places it from a raw screen
 * x, assuming the track is centred on screen. The slider is found in onFinishInflate, so
 * moveIndicator and getScrollIndicatorWidth need inflation to have completed.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.utils.LogUtils;

public class ScrollingIndicator extends LinearLayout{
    private static final String TAG = "minilauncher2.ScrollingIndicator";
    private ValueAnimator alphaAnimator;
    private ImageView indicatorView;
    private int totalLevel;
    private int currentLevel;
    public ScrollingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        totalLevel = 0;
        currentLevel = 0;
    }

    public void onScroll(float variable, float currentLevel) {
    }

    /**
     * Returns early when totalLevel is 0 to avoid dividing by zero. With a measured width of 600,
     * 4 levels and current level 2, the slider is 150 wide at x 300. The integer division drops
     * any remainder, so a width of 100 over 3 levels gives a 33-pixel slider. Before the first
     * measure, the width reads 0.
     */
    public void updateIndicator() {
        if(totalLevel == 0){
            return;
        }
        int indicatorSpace = getMeasuredWidth() / totalLevel;
        int indicatorPos = currentLevel * indicatorSpace;
        LogUtils.logDebug(TAG, "totalLevel is " + totalLevel + " currentLevel is " + currentLevel);
        LogUtils.logDebug(TAG, "indicatorSpace is " + indicatorSpace + " indicatorPos is " + indicatorPos);
        if (indicatorView != null) {
            indicatorView.getLayoutParams().width = indicatorSpace;
            indicatorView.requestLayout();
            indicatorView.setTranslationX(indicatorPos);
            indicatorView.invalidate();
        }
    }

    /**
     * The x value is clamped to the span the slider can cover and then made relative to the track.
     * With a screen of 1080, a track of 600 and a slider of 150, the span runs from 240 to 690, so
     * x 100 gives translation 0 and x 800 gives 450. The currentLevel argument is not read.
     */
    public void moveIndicator(float variable, float currentLevel) {
        float startPos = (SmartMultiWindowLauncher.getScreenWidth() - getMeasuredWidth()) / 2;
        float endPos = startPos + getMeasuredWidth() - indicatorView.getMeasuredWidth();
        float targetPos = variable;
        if(variable < startPos){
            targetPos = startPos;
        } else if (variable > endPos){
            targetPos = endPos;
        }

        indicatorView.setTranslationX(targetPos - startPos);
        indicatorView.invalidate();
    }

    /**
     * Returns false and leaves the view untouched when both values are unchanged. Otherwise it
     * stores them, repositions the slider and returns true.
     */
    public boolean setLevels(int totalLevel, int currentLevel) {
        if(totalLevel == this.totalLevel && currentLevel == this.currentLevel){
            return false;
        }else{
            this.totalLevel = totalLevel;
            this.currentLevel = currentLevel;
            updateIndicator();
            return true;
        }
    }

    public int getScrollIndicatorWidth() {
        return this.indicatorView.getMeasuredWidth();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicatorView = ((ImageView) findViewById(R.id.scrooling_indicator_slider));
        alphaAnimator = ObjectAnimator.ofFloat(indicatorView, "alpha", new float[] { 1.0F });
        alphaAnimator.setDuration(150L);
    }

    public void setLevel(int level) {
        if (level == this.currentLevel) {
            return;
        }

        this.currentLevel = level;
        updateIndicator();
    }


    public void setTotalLevel(int level) {
        if(level == this.totalLevel) {
            return;
        }
        this.totalLevel=level;
        updateIndicator();
    }
}
