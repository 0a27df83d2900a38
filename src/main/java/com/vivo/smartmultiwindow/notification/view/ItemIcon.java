/*
 * Holds the child views of one message list entry, found once after inflation, and forwards icon,
 * head and badge updates to them while storing the package name and mirror type for later lookup.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;

/**
 * One entry of the message list window (root of social_list_item and
 * social_list_item_horizontal): the app icon, the sender's head, the app title and the badge
 * count. It remembers the package and the mirror type (0 = the app, 1 = its clone) it shows, so
 * a popup anchored on it knows which entry it belongs to.
 */
public class ItemIcon extends RelativeLayout {
    /**
     * Filled in onFinishInflate; the setters below dereference these views, so they must only be
     * used on an inflated item.
     */
    public ImageView iconView;
    public ImageView secondaryIconView;
    public TextView titleView;
    private ImageView msgHeadView;
    private TextView notificationNumView;
    /**
     * Starts as an empty string rather than null.
     */
    private String packageName = "";
    private int mirrorType;

    public ItemIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // findViewById returns null for an id missing from the inflated layout, and the matching
        // setter then throws.
        iconView = (ImageView) findViewById(R.id.item_icon);
        secondaryIconView = (ImageView) findViewById(R.id.item_secondary_icon);
        titleView = (TextView) findViewById(R.id.item_title);
        msgHeadView = (ImageView) findViewById(R.id.item_msg_head);
        notificationNumView = (TextView) findViewById(R.id.item_notification_num);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setMirrorType(int mirrorType) {
        this.mirrorType = mirrorType;
    }

    public int getMirrorType() {
        return mirrorType;
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * Shows a drawable resource as the head, e.g. the locked or the default head.
     */
    public void setMsgHead(int resId) {
        msgHeadView.setImageResource(resId);
        // Both head setters make the head visible; nothing in this class hides it again.
        msgHeadView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the notification's large icon as the head.
     */
    public void setMsgHead(Icon icon) {
        msgHeadView.setImageIcon(icon);
        msgHeadView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the badge with the count; a count of 0 or less hides it.
     */
    public void setNotificationNum(Integer num) {
        // A null count hides the badge too; 3 shows as "3".
        if (num == null || num <= 0) {
            notificationNumView.setVisibility(View.GONE);
            return;
        }
        notificationNumView.setText(String.valueOf(num));
        notificationNumView.setVisibility(View.VISIBLE);
    }
}
