/*
 * Holds one static query whose answer is false for every context, view and requested state.
 */
package com.vivo.springkit.nestedScroll;

import android.content.Context;
import android.view.View;

/**
 * Reads the spring overscroll state of a scrolling view.
 */
public class ScrollViewHelper {

    /**
     * Whether the view's own spring overscroll is already on. The platform setters that
     * SpringEffectHelper calls have no getter, so the state can't be read back: it is reported
     * as off, and NestedDragLayout then turns it on through SpringEffectHelper. enabled is the
     * state the caller is about to set and does not change the answer.
     */
    public static boolean isSpringEffectEnabled(Context context, View view, boolean enabled) {
        return false;
    }
}
