package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

/**
 * Carries no payload of its own and extends EventBus.ReusableEvent.
 */
public class ConfigEvent extends EventBus.ReusableEvent {
    public ConfigEvent() {
    }
}
