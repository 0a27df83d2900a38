/*
 * Configures the shared animation preference for the interactive split screen by overriding the
 * parent's hooks. The overrides return a layout with a divider line, a default hint string and a
 * transparent background resource.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.preference.VivoPreferenceBackground;
import android.util.AttributeSet;

import com.vivo.smartmultiwindow.R;

public class AboutInteractiveSplitAnimation extends AnimationPreference implements VivoPreferenceBackground {
    private final int backgroundRes = R.drawable.vivo_smartmultiwindow_transparent;
    private final int layoutRes2 = R.layout.layout_split_screen_default_with_line_animation;
    public AboutInteractiveSplitAnimation(Context context)
    {
        super(context);
    }

    public AboutInteractiveSplitAnimation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AboutInteractiveSplitAnimation(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutRes()
    {
        return layoutRes2;
    }

    /**
     * Default hint only. AboutInteractiveSplitMain may replace it through setHintText with a hint
     * resource taken from the database config.
     */
    @Override
    public int getHintTextRes()
    {
        return R.string.string_vivo_smartmultiwindow_split_interactive_summary_0;
    }

    /**
     * Get the background res Id of the inner layout
     */
    @Override
    public int getBackgroundRes()
    {
        return backgroundRes;
    }
}
