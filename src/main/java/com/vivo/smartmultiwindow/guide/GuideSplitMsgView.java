/*
 * Shows the split-screen message overlay and moves its portrait or landscape panel so that it sits
 * near the split divider. updateMarginsForOrientation reads the real screen size, the navigation
 * bar height and the divider position from SystemServicesProxy, shows the panel for the current
 * orientation and hides the other, then applies a margin computed from those values.
 * onFinishInflate must bind the panels first, and onConfigurationChanged repeats the layout on
 * every rotation. Both buttons share one click listener set through setBtnOnClickListener.
 */
package com.vivo.smartmultiwindow.guide;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class GuideSplitMsgView extends RelativeLayout {

    private RelativeLayout portLayout;
    private RelativeLayout landLayout;
    private ImageView splitImage;
    private Button portButton;
    private Button landButton;
    /**
     * Cutoff in dp: an offset of at least this many dp is dropped to 0 and the panel keeps its
     * layout position.
     */
    private final int thresholdDp = 220;
    private Context context;

    /**
     * Source of the divider position, navigation bar visibility and rotation used to place the
     * panels.
     */
    private SystemServicesProxy splitHelper;

    public GuideSplitMsgView(Context context) {
        super(context);
        this.context = context;
        this.splitHelper = SystemServicesProxy.getInstance(this.context);
    }

    public GuideSplitMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.splitHelper = SystemServicesProxy.getInstance(this.context);
    }

    public GuideSplitMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.splitHelper = SystemServicesProxy.getInstance(this.context);
    }

    /**
     * Needs portLayout and landLayout from onFinishInflate. The margin is twice the divider
     * position minus the screen extent, adjusted by the navigation bar height. For example, in
     * portrait with a 2400 px screen, divider at 1000 and a 100 px visible bar, lastMargin is 2000
     * - 2400 + 100 = -300. At a density where 300 px is 100 dp, that is under 220, so the panel
     * gets a -300 top margin.
     */
    public void updateMarginsForOrientation(int currentOrientation) {
        int lastMargin = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        int naviHeight = SmartMultWindowUtils.get_navigation_bar_height(context);
        int dividerPosition = splitHelper.getDividerPosition();
        int topMargin = 0;
        int leftMargin = 0;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            landLayout.setVisibility(View.GONE);
            portLayout.setVisibility(View.VISIBLE);
            if (splitHelper.isNavBarVisible()) {
                // The navigation bar height is added only while the bar is reported visible;
                // otherwise the plain difference is used.
                lastMargin = (2 * dividerPosition - screenHeight) + naviHeight;
            } else {
                lastMargin = (2 * dividerPosition - screenHeight);
            }
            // Only the size of the offset is compared with the cutoff, so a large upward shift is
            // dropped just like a large downward one.
            int dpHeight = SmartMultWindowUtils.pxToDp(context, Math.abs(lastMargin));
            if (dpHeight >= thresholdDp) {
                topMargin = 0;
            } else {
                topMargin = lastMargin;
            }
            setViewMargins(portLayout, leftMargin, 0, topMargin, 0);
            LogUtils.logDebug("GuideSplitMsgView", "dividerHeight is " + dividerPosition
                    + ",screenHeight is " + screenHeight + ",naviHeight is " + naviHeight
                    + "top margin is " + topMargin + ",last margin is " + lastMargin);

        } else {
            portLayout.setVisibility(View.GONE);
            landLayout.setVisibility(View.VISIBLE);
            // Rotation 1 adds the navigation bar height. The other landscape rotation subtracts
            // it: -(W - 2d + n) equals 2d - W - n. In both cases the bar is ignored when
            // AppConfig.isRestricted() is true.
            if (1 == splitHelper.getRotation()) {
                if (!AppConfig.isRestricted() && splitHelper.isNavBarVisible()) {
                    lastMargin = (2 * dividerPosition - screenWidth) + naviHeight;
                } else {
                    lastMargin = (2 * dividerPosition - screenWidth);
                }
            } else {
                if (!AppConfig.isRestricted() && splitHelper.isNavBarVisible()) {
                    lastMargin = -(screenWidth - 2 * dividerPosition + naviHeight);
                } else {
                    lastMargin = (2 * dividerPosition - screenWidth);
                }
            }
            // The horizontal offset goes through the same 220 dp cutoff as the portrait one;
            // topMargin stays 0 here.
            int dpWidth = SmartMultWindowUtils.pxToDp(context, Math.abs(lastMargin));
            if (dpWidth >= thresholdDp) {
                leftMargin = 0;
            } else {
                leftMargin = lastMargin;
            }
            setViewMargins(landLayout, leftMargin, 0, topMargin, 0);
            LogUtils.logDebug("GuideSplitMsgView", "dividerHeight is " + dividerPosition
                    + ",screenWidth is " + screenWidth + ",naviHeight is " + naviHeight
                    + "left margin is " + leftMargin + ",last margin is " + lastMargin);
        }
    }


    /**
     * Parameters are ordered left, right, top, bottom, unlike setMargins, which takes left, top,
     * right, bottom. A null view is ignored.
     */
    public void setViewMargins(View view, int left, int right, int top, int bottom) {
        if (view == null) {
            return;
        }
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        ViewGroup.MarginLayoutParams mlp;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            mlp = (ViewGroup.MarginLayoutParams) lp;
        } else {
            // Params that carry no margins are copied into a new MarginLayoutParams, so the
            // margins can be set and then reassigned to the view.
            mlp = new ViewGroup.MarginLayoutParams(lp);
        }
        mlp.setMargins(left,top,right, bottom);
        view.setLayoutParams(mlp);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-placing the panels here keeps them at the divider after rotation, since the screen
        // size and divider position both change.
        updateMarginsForOrientation(newConfig.orientation);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portLayout = (RelativeLayout) findViewById(R.id.guide_split_msg);
        landLayout = (RelativeLayout) findViewById(R.id.guide_split_msg_land);
        splitImage = (ImageView) findViewById(R.id.guide_split_msg_image);
        portButton = (Button) findViewById(R.id.guide_app_group_btn);
        landButton = (Button) findViewById(R.id.guide_app_group_btn_land);

        // A black color drawable at alpha 0 leaves the view fully transparent, but gives it a
        // background whose alpha can be changed through getBackground().
        setBackgroundColor(Color.BLACK);
        getBackground().setAlpha(0);
        // Lets the view take focus even in touch mode.
        setFocusableInTouchMode(true);
        // Night mode is applied with argument 0 only when the layout feature flag is enabled.
        if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
            com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(this, 0);
        }
    }

    /**
     * Either button may be absent from the inflated layout, so each is null-checked before it
     * receives the shared listener.
     */
    public void setBtnOnClickListener(OnClickListener onClickListener){
        if(portButton!=null){
            portButton.setOnClickListener(onClickListener);
        }
        if(landButton!=null){
            landButton.setOnClickListener(onClickListener);
        }
    }
}
