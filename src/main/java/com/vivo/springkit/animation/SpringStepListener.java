package com.vivo.springkit.animation;

/**
 * The running-animation handle that SpringAnimation hands to its update and end listeners, so a
 * listener can stop the animation it is called from.
 */
public abstract class SpringStepListener {

    /**
     * Stops the animation where it is. End listeners are told with canceled = true.
     */
    public abstract void cancel();
}
