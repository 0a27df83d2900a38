/*
 * Declares a single no-argument callback, onFinished, for implementers to receive.
 */
package com.vivo.smartmultiwindow.guide;

public interface GuideCallback {
    public void onFinished();
}
