/*
 * Binds the up-slide guide's portrait and landscape views, inherited from GuideAnimationLayout,
 * and picks the animation asset both orientations play. When AppConfig.isFeatureEnabled() is true,
 * a system setting chooses the asset. Otherwise the default asset is applied only if
 * SmartMultWindowUtils.isUpslideMergedSupported is true. On the paths that return early, the
 * layout's own animation stays in place.
 */
package com.vivo.smartmultiwindow.guide;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class GuideUpSlideView extends GuideAnimationLayout {


    public GuideUpSlideView(Context context) {
        super(context);
    }

    public GuideUpSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideUpSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portraitLayout = (RelativeLayout) findViewById(R.id.guide_upslide);
        portraitText = (TextView) findViewById(R.id.guide_upslide_text);
        portraitAnimation = (GuideAnimationView) findViewById(R.id.guide_upslide_image);
        landscapeLayout = (RelativeLayout) findViewById(R.id.guide_upslide_land);
        landscapeText = (TextView) findViewById(R.id.guide_upslide_text_land);
        landscapeAnimation = (GuideAnimationView) findViewById(R.id.guide_upslide_image_land);

        // Default asset, kept when the setting reads "true" and on the non-feature path.
        String json = "guide_quickin_upslile.json";
        if (AppConfig.isFeatureEnabled()) {
            // 根据动画的标志设置对应的动画
            String state = Settings.System.getString(getContext().getContentResolver(),
                    "systemui_upslide_merged_supported");
            // The setting is matched exactly: "true", "false" and "independent" each map to one
            // asset.
            if ("true".equals(state)) {
                json = "guide_quickin_upslile.json";
            } else if ("false".equals(state)) {
                json = "guide_quickin_upslile_os11.json";
            } else if ("independent".equals(state)){
                json = "guide_quickin_p.json";
            } else {
                // A null or unrecognized setting returns before any asset is applied.
                return;
            }
        } else if (!SmartMultWindowUtils.isUpslideMergedSupported(getContext())) {
            return;
        }
        portraitAnimation.setAnimation(json);
        landscapeAnimation.setAnimation(json);
    }
}
