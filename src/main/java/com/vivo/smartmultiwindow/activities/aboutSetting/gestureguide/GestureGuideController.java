/*
 * Builds and swaps the gesture guide pages shown inside a GuideView. The constructor adds a
 * full-size launcher background image at Z -1 so it stays behind every guide view. switchState
 * winds down the current guide, asks the inner factory for a new one, builds its views and
 * attaches them to the host. The current guide is the only state kept between calls.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.content.Context;
import android.widget.ImageView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GestureGuideContract.GestureType;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation.FreeformSwipeAnimator;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation.FreeformToFullscreenGuide;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation.FreeformToSplitGuide;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation.FreeformToSplitGuide2;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation.GestureGuide;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation.MinimizeGuide;

/**
 * Controller of gesture guide class.
 */

public class GestureGuideController {
    private GuideView host;

    private GestureGuide currentState;
    /**
     * Maps each GestureType to a new guide bound to the same host; getCurrentState returns
     * whatever this produced last.
     */
    private GestureGuide.Factory stateFactory = new StateFactoryImpl();

    private Context context;

    public GestureGuideController(GuideView host) {
        this.host = host;
        this.context = host.getContext();
        addBackground(context);
    }

    private void addBackground(Context context) {
        ImageView background = new ImageView(context);
        background.setImageDrawable(
                context.getResources().getDrawable(R.drawable.gesture_guide_launcher_bg, null));
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        background.setZ(-1.0f);
        host.addView(background);
    }

    public GestureGuide getCurrentState() { return currentState; }

    /**
     * The two split guides are never added to or removed from the host here; they are reset
     * instead, so their views are assumed to live elsewhere. If the factory returns null,
     * currentState stays null and nothing is added.
     */
    public void switchState(GestureType type) {
        GestureGuide prevState = currentState;
        if (prevState != null) {
            if ((prevState instanceof FreeformToSplitGuide)
                    || (prevState instanceof FreeformToSplitGuide2)) {
                currentState.onReset();
            } else {
                host.removeView(prevState.getView());
            }
            currentState.onShow();
        }
        currentState = stateFactory.create(type);
        if (currentState != null) {
            currentState.createViews();
            if (!(currentState instanceof FreeformToSplitGuide)
                    && !(currentState instanceof FreeformToSplitGuide2)) {
                host.addView(currentState.getView());
            }
            currentState.onHide();
        }
    }

    /**
     * Any type without a case falls through to null, which switchState treats as having no guide.
     */
    final class StateFactoryImpl implements GestureGuide.Factory {
        @Override
        public GestureGuide create(GestureType type) {
            switch (type) {
                case ENTER_FREEFORM:
                    return new FreeformSwipeAnimator(host);
                case FREEFORM_HANGUP:
                    return new MinimizeGuide(host);
                case FREEFORM_TO_FULLSCREEN:
                    return new FreeformToFullscreenGuide(host);
                case FREEFORM_TO_SPLIT:
                    return new FreeformToSplitGuide(host);
                case SPLIT_TO_FREEFORM:
                    return new FreeformToSplitGuide2(host);
            }
            return null;
        }
    }
}
