/*
 * Hosts a portrait and a landscape variant of a guide screen, each with a text, an animation view
 * and a button, and shows the variant that matches the orientation. updateLayout does the switch
 * and can also set both texts. onConfigurationChanged reruns it on rotation without touching the
 * text. As a GuideCallback, onFinished releases both animations. Click handling reaches the
 * buttons through setBtnOnClickListener after inflation.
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

public class GuideAnimationLayout extends RelativeLayout implements GuideCallback {

    /**
     * This class assigns none of the protected layout, text or animation fields. updateLayout
     * dereferences the layouts and texts without null checks, so they must be set before it is
     * called.
     */
    protected RelativeLayout portraitLayout;
    protected RelativeLayout landscapeLayout;
    protected TextView portraitText;
    protected TextView landscapeText;
    protected GuideAnimationView portraitAnimation;
    protected GuideAnimationView landscapeAnimation;

    private Button portraitButton;
    private Button landscapeButton;


    public GuideAnimationLayout(Context context) {
        super(context);
    }

    public GuideAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideAnimationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinished() {
        if (portraitAnimation != null) {
            portraitAnimation.releaseResources();
        }
        if (landscapeAnimation != null) {
            landscapeAnimation.releaseResources();
        }
    }

    public void updateLayout(int orientation, int mipmapResId) {
        // Orientations other than portrait and landscape leave both layouts as they are.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitLayout.setVisibility(View.VISIBLE);
            landscapeLayout.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitLayout.setVisibility(View.GONE);
            landscapeLayout.setVisibility(View.VISIBLE);
        }
        // -1 keeps the current texts. onConfigurationChanged passes it, so a rotation only swaps
        // the layouts.
        if (mipmapResId == -1){
            return;
        }
        // The id goes to setText(int), so it is resolved as a string resource. Both variants get
        // the same text.
        portraitText.setText(mipmapResId);
        landscapeText.setText(mipmapResId);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(newConfig.orientation, -1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portraitButton =  findViewById(R.id.guide_btn);
        landscapeButton =  findViewById(R.id.guide_btn_land);
        // Black at alpha 0 starts the backdrop transparent while keeping a background drawable
        // whose alpha can be raised later.
        setBackgroundColor(Color.BLACK);
        getBackground().setAlpha(0);
        setFocusableInTouchMode(true);
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()){
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(this, 0);
        }
    }

    /**
     * One listener serves both buttons. A button is null before onFinishInflate or when it is
     * absent from the layout, and is then skipped.
     */
    public void setBtnOnClickListener(OnClickListener listener) {
        if (portraitButton != null) {
            portraitButton.setOnClickListener(listener);
        }
        if (landscapeButton != null) {
            landscapeButton.setOnClickListener(listener);
        }
    }
}
