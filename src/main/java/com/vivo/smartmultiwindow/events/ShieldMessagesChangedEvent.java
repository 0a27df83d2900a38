/*
 * An EventBus event that carries no data, so the new shielded set is not part of the event.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

/**
 * Sent when the set of apps whose floating messages are shielded changes.
 */
public class ShieldMessagesChangedEvent extends EventBus.Event {
    public ShieldMessagesChangedEvent() {
    }
}
