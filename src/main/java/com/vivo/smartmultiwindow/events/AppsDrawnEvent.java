/*
 * An EventBus event with no payload; only its type tells subscribers what happened.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

/**
 * Sent once the apps of a launched app group have drawn their first frame.
 */
public class AppsDrawnEvent extends EventBus.Event {
    public AppsDrawnEvent() {
    }
}
