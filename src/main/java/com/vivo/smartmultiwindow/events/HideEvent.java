/*
 * Defines an EventBus.Event subclass that carries one public, mutable boolean, set by its
 * constructor.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

public class HideEvent extends EventBus.Event {
    public boolean enabled;

    public HideEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
