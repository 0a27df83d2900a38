/*
 * Holds a notification key paired with a count; the no-argument form starts with a null key and a
 * zero count.
 */
package com.vivo.smartmultiwindow.notification.view;

public class MessageEntry {
    public String notiKey = null;
    public int notiCount = 0;

    public MessageEntry() {
        super();
        notiKey = null;
        notiCount = 0;
    }

    public MessageEntry(String key, int count) {
        notiKey = key;
        notiCount = count;
    }
}
