/*
 * Bus event with one flag, which the caller either sets or leaves at its default.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

public class StateToggleEvent extends EventBus.Event {
    /**
     * Public and not final, so any holder of the event can change it.
     */
    public boolean enabled;

    /**
     * Leaves enabled at its default, false.
     */
    public StateToggleEvent() {
    }

    public StateToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
