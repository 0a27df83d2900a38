/*
 * Lists the five taught multi-window gestures plus a DEFAULT placeholder, and the stages that one
 * gesture's guide passes through.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

public interface GestureGuideContract {
    enum GestureType {
        DEFAULT,
        ENTER_FREEFORM,
        FREEFORM_HANGUP,
        FREEFORM_TO_FULLSCREEN,
        FREEFORM_TO_SPLIT,
        SPLIT_TO_FREEFORM;
    }

    enum GuideState{
        DEFAULT,
        INIT,
        ANIM_PLAYING,
        DRAGGING,
        FAIL,
        ANIM_END;
    }
}
