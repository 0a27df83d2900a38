/*
 * Defines an EventBus.Event subclass that carries no data, so only its class identifies it.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

public class ResetEvent extends EventBus.Event {
    public ResetEvent() {
    }
}
