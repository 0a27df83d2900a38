/*
 * Forwards touches that land outside its window to a registered listener and otherwise handles
 * touches as a normal RelativeLayout. FloatMsgPopupManager inflates it as the popup's window root,
 * hosts the popup content inside it and passes the listener through setOnTouchOutsideListener.
 */
package com.vivo.smartmultiwindow.notification.view.popupPanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.vivo.smartmultiwindow.utils.LogUtils;

public class FloatMsgPopupBGView extends RelativeLayout {

    private final String logTag = "FloatMsgPopupBGView";
    private FloatMsgPopupManager.OnTouchOutsideListener touchOutsideListener = null;

    public FloatMsgPopupBGView(Context context) {
        super(context);
    }

    public FloatMsgPopupBGView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }

    public FloatMsgPopupBGView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE is delivered because the manager adds this window with
        // FLAG_WATCH_OUTSIDE_TOUCH. The event still goes on to the superclass afterwards, so
        // normal dispatch is unchanged.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            LogUtils.logDebug(logTag, "FloatMsgPopupBGView-ACTION_OUTSIDE");
            if (touchOutsideListener != null) {
                touchOutsideListener.onTouchOutside();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnTouchOutsideListener(FloatMsgPopupManager.OnTouchOutsideListener listener) {
        this.touchOutsideListener = listener;
    }
}
