// Stand-in for the phone maker's framework preference android.preference.VivoCheckBoxPreference: a
// check box preference whose text area can be made to toggle it too. While the text area is not
// clickable (the default), only the check box itself toggles it.
package android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VivoCheckBoxPreference extends CheckBoxPreference {
    private boolean textAreaClickable = false;

    public VivoCheckBoxPreference(Context context) {
        super(context);
    }

    public VivoCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextAreaClickable(boolean clickable) {
        if (textAreaClickable != clickable) {
            textAreaClickable = clickable;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View checkbox = view.findViewById(android.R.id.checkbox);
        if (checkbox == null) {
            return;
        }
        if (textAreaClickable) {
            checkbox.setOnClickListener(null);
            checkbox.setClickable(false);
        } else {
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }
    }

    @Override
    protected void onClick() {
        if (textAreaClickable) {
            super.onClick();
        }
    }

    private void toggle() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        } else {
            notifyChanged();
        }
    }
}
