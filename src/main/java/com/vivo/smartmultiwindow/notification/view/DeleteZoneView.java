/*
 * A RelativeLayout subclass that adds no behaviour of its own; each of its three constructors only
 * passes its arguments on to the matching RelativeLayout constructor.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DeleteZoneView extends RelativeLayout {
    public DeleteZoneView(Context context) {
        super(context);
    }

    public DeleteZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeleteZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
