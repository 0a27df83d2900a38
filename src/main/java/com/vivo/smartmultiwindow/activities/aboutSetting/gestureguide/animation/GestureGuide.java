package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.animation;

import android.view.MotionEvent;
import android.view.View;

import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GestureGuideContract;

/**
 * One animated guide page that receives touch and visibility events. The defaults do nothing, so
 * an implementation overrides only what it uses.
 */
public interface GestureGuide {

    /**
     * create guide views
     */
    default void createViews() {
    }

    /**
     * get guide view
     *
     * @return the guide view
     */
    View getView();

    /**
     * guide view shows
     */
    default void onShow() {
    }

    /**
     * guide view hides
     */
    default void onHide() {
    }

    /**
     * touch down event
     *
     * @param event
     */
    default void onTouchDown(MotionEvent event) {
    }

    /**
     * touch move event
     *
     * @param event
     */
    default void onTouchMove(MotionEvent event) {
    }

    /**
     * touch up event
     *
     * @param event
     */
    default void onTouchUp(MotionEvent event) {
    }

    /**
     * reset guide state
     */
    default void onReset() {
    }

    /**
     * simple factory
     */
    interface Factory {
        /**
         * Builds the guide that matches the given gesture start type.
         */
        GestureGuide create(GestureGuideContract.GestureType startPos);
    }
}
