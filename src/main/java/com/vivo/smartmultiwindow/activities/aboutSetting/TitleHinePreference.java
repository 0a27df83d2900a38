/*
 * A preference row that shows a title and a hint taken from string resource ids, inside its own
 * inflated layout with a transparent background. The ids can be set before or after binding. The
 * setters store them and apply them at once if the text views exist, and onBindView applies the
 * stored ids again on each bind. The value -1 means unset and leaves the text untouched.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.VivoPreferenceBackground;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;

public class TitleHinePreference extends Preference implements VivoPreferenceBackground {
    private TextView titleView;
    private TextView hintView;
    private int titleRes;
    private int hintRes;
    private Context context;
    /**
     * This flag is read only in onBindView, so enableDividerMargin must be called before the row
     * is bound to take effect.
     */
    private boolean dividerMarginEnabled;

    public TitleHinePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        titleRes = -1;
        hintRes = -1;
        dividerMarginEnabled = false;
        this.context = context;
    }

    public TitleHinePreference(Context context, AttributeSet attrs, int defStyle) {
        // The chained constructors pass 0 for the unspecified style arguments, so all four share
        // the same field setup.
        this(context, attrs, defStyle, 0);
    }

    public TitleHinePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleHinePreference(Context context) {
        this(context, null);
    }

    public void enableDividerMargin() {
        dividerMarginEnabled = true;
    }

    public void setTitleRes(int res) {
        titleRes = res;
        // Before the first bind the views are null, and the id is only stored for onBindView.
        if (titleView != null && titleRes != -1) {
            titleView.setText(titleRes);
        }
    }

    public void setHintRes(int res) {
        hintRes = res;
        if (hintView != null && hintRes != -1) {
            hintView.setText(hintRes);
        }
    }

    public int getBackgroundRes() {
        return R.drawable.vivo_smartmultiwindow_transparent;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (view == null) {
            return;
        }
        View splitView = view.findViewById(R.id.split_preference_hint_id);
        if (splitView == null) {
            // Without the hint container, neither text view is found and nothing is applied.
            return;
        }
        titleView = (TextView) splitView.findViewById(R.id.split_describe_title_id);
        hintView = (TextView) splitView.findViewById(R.id.split_describe_hint_id);
        // The divider comes from a fixed numeric id and gets its start and end margins from two
        // dimension resources.
        View divider = view.findViewById(51183616);
        Resources res = context.getResources();
        if (divider != null && res != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
            params.setMarginStart(res.getDimensionPixelSize(R.dimen.dimen_list_divline_margin_left));
            params.setMarginEnd(res.getDimensionPixelSize(51118083));
        }
        if (dividerMarginEnabled) {
            res = context.getResources();
            if (titleView != null && res != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                int marginStart = params.getMarginStart();
                int marginEnd = params.getMarginEnd();
                // Keeps the existing start and end margins, sets the top margin from a dimension
                // and sets the bottom margin to 0.
                params.setMargins(marginStart, res.getDimensionPixelSize(R.dimen.about_setting_split_divider_margin), marginEnd, 0);
            }
        }
        if (hintView != null && hintRes != -1) {
            hintView.setText(hintRes);
        }
        if (titleView != null && titleRes != -1) {
            titleView.setText(titleRes);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater infater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The superclass view is discarded; this layout must contain the hint container that
        // onBindView looks for.
        View view = infater.inflate(R.layout.split_preference_hint_screen, null);
        return view;
    }
}
