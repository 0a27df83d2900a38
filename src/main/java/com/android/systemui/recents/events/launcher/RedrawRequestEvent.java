/*
 * A field-less request; handlers declared for exactly this class are its only receivers.
 */
package com.android.systemui.recents.events.launcher;

import com.android.systemui.recents.events.EventBus;

/**
 * Asks the mini launcher to redraw its content.
 */
public class RedrawRequestEvent extends EventBus.Event {
    public RedrawRequestEvent() {
    }
}
