/*
 * Has no fields; the bus routes it by exact class, so only onBusEvent(DockedTopTaskEvent) handlers
 * receive it.
 */
package com.android.systemui.recents.events.activity;

import com.android.systemui.recents.events.EventBus;

/**
 * Sent when the top task has been docked into the split screen.
 */
public class DockedTopTaskEvent extends EventBus.Event {
    public DockedTopTaskEvent() {
    }
}
