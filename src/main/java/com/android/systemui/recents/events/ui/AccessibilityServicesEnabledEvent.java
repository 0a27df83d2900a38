/*
 * Has no fields; the bus hands it only to handlers declared for exactly this class.
 */
package com.android.systemui.recents.events.ui;

import com.android.systemui.recents.events.EventBus;

/**
 * Sent when the enabled accessibility services change.
 */
public class AccessibilityServicesEnabledEvent extends EventBus.Event {
    public AccessibilityServicesEnabledEvent() {
    }
}
