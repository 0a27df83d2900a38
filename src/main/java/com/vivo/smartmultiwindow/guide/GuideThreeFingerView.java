/*
 * Binds the three-finger guide's portrait and landscape layouts, texts and animation views, which
 * are fields inherited from GuideAnimationLayout, after inflation. When
 * MultiWindowConfig.threeFingerGestureEnabled is set, both animation views switch to the
 * guide_up_split.json animation, top-aligned. Otherwise they keep whatever animation the layout
 * defines.
 */
package com.vivo.smartmultiwindow.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;

public class GuideThreeFingerView extends GuideAnimationLayout {


    public GuideThreeFingerView(Context context) {
        super(context);
    }

    public GuideThreeFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideThreeFingerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portraitLayout = (RelativeLayout) findViewById(R.id.guide_three_finger);
        portraitAnimation = (GuideAnimationView) findViewById(R.id.guide_three_finger_image);
        portraitText = (TextView) findViewById(R.id.guide_three_finger_text);
        landscapeLayout = (RelativeLayout) findViewById(R.id.guide_three_finger_land);
        landscapeText = (TextView) findViewById(R.id.guide_three_finger_text_land);
        landscapeAnimation = (GuideAnimationView) findViewById(R.id.guide_three_finger_image_land);
        // Both orientations get the same asset and scale type, so rotating does not change which
        // animation plays. FIT_START pins the scaled animation to the top-left instead of
        // centering it.
        if (MultiWindowConfig.threeFingerGestureEnabled) {
            portraitAnimation.setAnimation("guide_up_split.json");
            // Both animation views are dereferenced without null checks, so the layout must
            // contain both image ids.
            portraitAnimation.setScaleType(ImageView.ScaleType.FIT_START);
            landscapeAnimation.setAnimation("guide_up_split.json");
            landscapeAnimation.setScaleType(ImageView.ScaleType.FIT_START);
        }
    }
}
