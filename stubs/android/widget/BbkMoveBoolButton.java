// Stand-in for the phone maker's framework widget android.widget.BbkMoveBoolButton: an on/off switch
// that the user slides or taps; its listener hears the changes the user makes (its callers set the
// state of a bound row before or after setting the listener, so a set state is not reported).
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BbkMoveBoolButton extends Switch {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(BbkMoveBoolButton button, boolean isChecked);
    }

    private boolean userChange;

    public BbkMoveBoolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBBKCheckedChangeListener(final OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (userChange) {
                    listener.onCheckedChanged(BbkMoveBoolButton.this, isChecked);
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        userChange = true;
        try {
            return super.performClick();
        } finally {
            userChange = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        userChange = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            userChange = false;
        }
    }
}
