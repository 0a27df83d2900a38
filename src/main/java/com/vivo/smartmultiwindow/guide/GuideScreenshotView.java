/*
 * Binds the portrait and landscape layout, text and animation fields inherited from
 * GuideAnimationLayout to children of the inflated layout. It looks all six up by the
 * guide_three_finger ids and keeps whatever animation those layout views already carry, never
 * assigning one. Everything that uses those fields lives in the base class, so this subclass only
 * supplies the view lookups.
 */
package com.vivo.smartmultiwindow.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;

public class GuideScreenshotView extends GuideAnimationLayout {


    public GuideScreenshotView(Context context) {
        super(context);
    }

    public GuideScreenshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideScreenshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // Child lookups run only after the parent's inflation step, because the children are not
        // attached before onFinishInflate; an id missing from the layout leaves its field null.
        super.onFinishInflate();
        portraitLayout = (RelativeLayout) findViewById(R.id.guide_three_finger);
        portraitAnimation = (GuideAnimationView) findViewById(R.id.guide_three_finger_image);
        portraitText = (TextView) findViewById(R.id.guide_three_finger_text);
        landscapeLayout = (RelativeLayout) findViewById(R.id.guide_three_finger_land);
        landscapeText = (TextView) findViewById(R.id.guide_three_finger_text_land);
        landscapeAnimation = (GuideAnimationView) findViewById(R.id.guide_three_finger_image_land);
    }
}
