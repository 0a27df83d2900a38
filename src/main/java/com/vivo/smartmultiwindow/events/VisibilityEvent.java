/*
 * Defines an EventBus.Event subclass with one public boolean; the constructor always overwrites
 * its false initializer.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

public class VisibilityEvent extends EventBus.Event {
    public boolean enabled = false;

    public VisibilityEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
