/*
 * A preference activity that, on ROM version 11 or later, replaces the standard title with a title
 * view held in a hover header layout and routes the back button and the scroll divider through it.
 * onCreate builds the layout, copies the activity title and creates a gesture detector.
 * dispatchTouchEvent feeds every touch to that detector before normal dispatch. Older ROMs keep
 * the inherited title behaviour.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.os.Bundle;
import android.os.FtBuild;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.app.VivoPreferenceActivity;
import com.vivo.common.BbkTitleView;
import com.vivo.common.animation.HoldingLayout;
import com.vivo.smartmultiwindow.R;

import java.util.Map;

public class VivoHoverPreferenceActivity extends VivoPreferenceActivity {
    private HoldingLayout hoverView;
    private Map<String, Object> headerSubViews;
    private BbkTitleView titleView;
    private GestureDetector gestureDetector;

    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // The detector only observes touches; the result comes from normal dispatch, so no touch
        // is consumed here.
        return super.dispatchTouchEvent(ev);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView.
        if (FtBuild.getRomVersion() >= 11.0f) {
            requestWindowFeature(1);
        }
        super.onCreate(savedInstanceState);
        if (FtBuild.getRomVersion() >= 11.0f) {
            setContentView(R.layout.custom_hover_head_view);
            hoverView = (HoldingLayout) findViewById(R.id.hover_view);
            headerSubViews = hoverView.getHeaderSubViews();
            titleView = (BbkTitleView) headerSubViews.get("BbkTitleView");
            CharSequence title = super.getTitle();
            if (title != null) {
                titleView.setCenterText(title);
            }
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    BbkTitleView view = VivoHoverPreferenceActivity.this.titleView;
                    // distanceY is the last position minus the current one, so a positive value
                    // means an upward swipe; with distanceX 3 and distanceY 10 the divider shows,
                    // and with distanceY -10 it hides.
                    boolean movedUp = distanceY != 0.0f && distanceY > 0.0f && Math.abs(distanceX) < Math.abs(distanceY);
                    view.showDivider(movedUp);
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            });
        }
    }

    @Override
    public void setTitleLeftButtonIcon(int resid) {
        // On version 11 or later the icon request is ignored, since showTitleLeftButton sets the
        // back icon itself.
        if (FtBuild.getRomVersion() < 11.0f) {
            super.setTitleLeftButtonIcon(resid);
        }
    }

    @Override
    public void showTitleLeftButton() {
        if (FtBuild.getRomVersion() >= 11.0f) {
            if (titleView != null) {
                titleView.showLeftButton();
                titleView.setLeftButtonIcon(BbkTitleView.TITLE_BTN_BACK);
                titleView.setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VivoHoverPreferenceActivity.this.finish();
                    }
                });
            }
            // Returns without calling the superclass even when titleView is null, so no left
            // button appears in that case.
            return;
        }
        super.showTitleLeftButton();
    }
}
