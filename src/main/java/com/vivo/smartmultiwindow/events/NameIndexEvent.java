/*
 * Defines an EventBus.Event subclass that carries a package name and an int index; both fields are
 * public, mutable and stored unchecked, so null or negative values pass through.
 */
package com.vivo.smartmultiwindow.events;

import com.android.systemui.recents.events.EventBus;

public class NameIndexEvent extends EventBus.Event {
    public String packageName;
    public int index;

    public NameIndexEvent(String packageName, int index) {
        this.packageName = packageName;
        this.index = index;
    }
}
