package com.vivo.springkit.spring;

/**
 * Frame and end notifications of EdgeSpring.start(SpringEndCallback).
 */
public interface SpringEndCallback {
    /** Called each frame after the position moved. */
    void onUpdate();

    /** Called once when the spring has settled at its end. */
    void onEnd();
}
