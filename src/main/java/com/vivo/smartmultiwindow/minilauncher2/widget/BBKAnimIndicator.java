/*
 * Wraps a BBKCountIndicator child in a RelativeLayout and forwards the level, total, scroll and
 * drawable calls to it. The child is looked up by id in onFinishInflate, so the view must be
 * inflated from a layout that contains slider_count_indicator before any of these methods is
 * called. Until then countIndicator is null.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vivo.smartmultiwindow.R;

public class BBKAnimIndicator extends RelativeLayout implements LevelIndicator {
	private Context context = null;
	private BBKCountIndicator countIndicator = null;
	private ImageView imageView = null;

	public BBKAnimIndicator(Context context) {
		super(context);
		setContext(context);
	}

	public BBKAnimIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	private void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Returns the child's result unchanged.
	 */
	@Override
	public boolean setLevelAndTotal(int level, int total){
		return countIndicator.setLevelAndTotal(level,total);
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		countIndicator = (BBKCountIndicator) findViewById(R.id.slider_count_indicator);
	}

	public void setActiveIndicator(Drawable drawable){
		countIndicator.setActiveIndicator(drawable);
	}

	@Override
	public void setLevel(int level){
		countIndicator.setLevel(level);
	}

	@Override
	public void onPageScrolled(int variable,int currentTotal){
		countIndicator.onPageScrolled(variable,currentTotal);
	}

	/**
	 * The count is ignored and nothing is forwarded.
	 */
	public void setMaxAnalogCount(int count){
	}

	public void setNomalIndicator(Drawable drawable){
		countIndicator.setNomalIndicator(drawable);
	}

	public void setTotalLevel(int total){
		countIndicator.setTotalLevel(total);
	}
}
