/*
 * A preference row that displays a replaceable state string in the view with id state_id, and
 * rebinds whenever the text changes.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;

public class SplitStatePreference extends Preference {
    private String stateText;

    public SplitStatePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        stateText = "";
    }

    public SplitStatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        stateText = "";
    }

    public SplitStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        stateText = "";
    }

    public SplitStatePreference(Context context) {
        super(context);
        stateText = "";
    }

    public void setStateText(String text) {
        // A null text is ignored and keeps the previous string; a new text triggers notifyChanged,
        // so the row rebinds and onBindView shows it.
        if (text == null) {
            return;
        }
        stateText = text;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView textView = view.findViewById(R.id.state_id);
        // Layouts without a state_id view are left as the superclass bound them.
        if (textView == null) {
            return;
        }
        textView.setText(stateText);
    }

    /**
     * Only delegates to the superclass and returns its view unchanged.
     */
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        return view;
    }
}
