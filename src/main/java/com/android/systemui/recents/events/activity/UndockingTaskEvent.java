/*
 * Carries one optional string with the undock request; the no-argument constructor leaves it null.
 */
package com.android.systemui.recents.events.activity;

import com.android.systemui.recents.events.EventBus;

/**
 * Sent when the docked (split) task is to be undocked. {@code reason} tells who asked for it
 * (a package name or a tag such as "immediate"); StackDividerProvider hands it to SystemUI's undock.
 */
public class UndockingTaskEvent extends EventBus.Event {
    /**
     * Public and mutable, read directly by handlers; may be null.
     */
    public String reason;

    public UndockingTaskEvent() {
    }

    public UndockingTaskEvent(String reason) {
        this.reason = reason;
    }
}
