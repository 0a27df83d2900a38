package com.vivo.smartmultiwindow.b;

import com.android.systemui.recents.events.EventBus;

/**
 * Carries no payload of its own and extends EventBus.c.
 */
public class ConfigEvent extends EventBus.c {
    public ConfigEvent() {
    }
}
