/*
 * A RelativeLayout subclass that adds no behaviour. Each constructor only passes its arguments to
 * the matching superclass constructor, and the two-argument one lets XML layouts inflate it.
 */
package com.vivo.smartmultiwindow.notification.view.popupPanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FloatMsgPopupView extends RelativeLayout {

    private String logTag = "FloatMsgPopupView";

    public FloatMsgPopupView(Context context) {
        super(context);
    }

    public FloatMsgPopupView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FloatMsgPopupView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

}
