/*
 * Has no fields; only onBusEvent handlers taking exactly this class receive it.
 */
package com.android.systemui.recents.events.split;

import com.android.systemui.recents.events.EventBus;

/**
 * Sent when an app is launched into the split screen from a floating message.
 */
public class SplitLaunchEvent extends EventBus.Event {
    public SplitLaunchEvent() {
    }
}
