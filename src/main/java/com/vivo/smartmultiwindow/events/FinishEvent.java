/*
 * Defines an EventBus.Event subclass that carries one boolean, fixed at construction because the
 * field is final.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

public class FinishEvent extends EventBus.Event {
    public final boolean enabled;

    public FinishEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
