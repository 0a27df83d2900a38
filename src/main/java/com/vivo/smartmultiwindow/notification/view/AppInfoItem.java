package com.vivo.smartmultiwindow.notification.view;

import android.app.PendingIntent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

/**
 * App entry built from a ResolveInfo
 */
public class AppInfoItem {
    /**
     * Stays empty, never null, when the constructor receives a null resolveInfo.
     */
    protected String packageName = "";
    public ResolveInfo resolveInfo;
    public Icon icon;
    public Drawable iconDrawable;
    public boolean isFixed;
    public boolean isSelected;
    public int position;
    /**
     * The instance id: 0 for the app itself, 1 for its clone (double app) copy.
     */
    public int unreadCount;
    /**
     * The badge count shown for this app; 0 until a badge broadcast sets it.
     */
    public int notificationNum;
    public PendingIntent contentIntent;

    public AppInfoItem(ResolveInfo resolveInfo, int position) {
        this.resolveInfo = resolveInfo;
        this.position = position;
        icon = null;
        isFixed = false;
        if (null != this.resolveInfo) {
            // Expects an activity resolution, since only activityInfo is read here.
            packageName = this.resolveInfo.activityInfo.packageName;
        }
    }

    public String getPackageName() {
        return packageName;
    }
}
