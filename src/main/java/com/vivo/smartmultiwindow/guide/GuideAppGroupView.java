/*
 * Hosts the split-screen group guide in a portrait and a landscape variant, each holding a text, a
 * GuideGroupAnalogView image and a button. All of these are looked up in onFinishInflate.
 * updateForOrientation shows the variant that matches the orientation and sets the group guide
 * string on its text, and onConfigurationChanged reruns it on every rotation. After inflation, the
 * owner wires button clicks through setButtonOnClickListener and image taps through
 * setImageViewAnalogCallback.
 */
package com.vivo.smartmultiwindow.guide;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class GuideAppGroupView extends RelativeLayout {

    private RelativeLayout portraitLayout;
    private RelativeLayout landscapeLayout;
    private TextView portraitText;
    private TextView landscapeText;
    private GuideGroupAnalogView portraitImage;
    private GuideGroupAnalogView landscapeImage;
    private Button portraitButton;
    private Button landscapeButton;

    public GuideAppGroupView(Context context) {
        super(context);
    }

    public GuideAppGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideAppGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after onFinishInflate, since the fields are dereferenced without checks. Only the
     * shown variant's text is set, and other orientation values change nothing.
     */
    public void updateForOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitLayout.setVisibility(View.VISIBLE);
            landscapeLayout.setVisibility(View.GONE);
            portraitText.setText(R.string.string_vivo_smartmultiwindow_split_group_guide_text);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitLayout.setVisibility(View.GONE);
            landscapeLayout.setVisibility(View.VISIBLE);
            landscapeText.setText(R.string.string_vivo_smartmultiwindow_split_group_guide_text);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateForOrientation(newConfig.orientation);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each landscape view uses the portrait id with a _land suffix.
        portraitLayout =  findViewById(R.id.guide_app_group);
        portraitText =  findViewById(R.id.guide_app_group_text);
        portraitImage =  findViewById(R.id.guide_app_group_image);
        portraitButton =  findViewById(R.id.guide_app_group_btn);

        landscapeLayout =  findViewById(R.id.guide_app_group_land);
        landscapeText =  findViewById(R.id.guide_app_group_text_land);
        landscapeImage =  findViewById(R.id.guide_app_group_image_land);
        landscapeButton =  findViewById(R.id.guide_app_group_btn_land);

        // The black background starts at alpha 0, so the screen begins fully transparent, but its
        // alpha can be raised later.
        setBackgroundColor(Color.BLACK);
        getBackground().setAlpha(0);
        setFocusableInTouchMode(true);
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()){
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(this, 0);
        }
    }

    public void setButtonOnClickListener(OnClickListener listener) {
        if (portraitImage != null) {
            portraitButton.setOnClickListener(listener);
        }

        if (landscapeImage != null) {
            landscapeButton.setOnClickListener(listener);
        }
    }

    /**
     * Both images share one callback. GuideGroupAnalogView invokes it with raw screen coordinates
     * when a finger lifts inside its target region.
     */
    public void setImageViewAnalogCallback(GuideGroupAnalogView.AnalogCallback callback) {
        if (portraitImage != null) {
            portraitImage.setAnalogCallback(callback);
        }

        if (landscapeImage != null) {
            landscapeImage.setAnalogCallback(callback);
        }
    }

}
