/*
 * Has no fields; the bus delivers it only to handlers whose parameter is exactly this class.
 */
package com.android.systemui.recents.events.launcher;

import com.android.systemui.recents.events.EventBus;

/**
 * Sent by the mini launcher when the user leaves split mode from it.
 */
public class ExitSplitModeEvent extends EventBus.Event {
    public ExitSplitModeEvent() {
    }
}
