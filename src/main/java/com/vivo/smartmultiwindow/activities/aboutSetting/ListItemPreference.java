package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.FtBuild;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BbkMoveBoolButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;

/**
 * ListItemPreference displays an app item with icon, title and a switch.
 */
public class ListItemPreference extends Preference implements
    BbkMoveBoolButton.OnCheckedChangeListener {
    private Context context = null;
    private ImageView iconView = null;
    private TextView titleView = null;
    private BbkMoveBoolButton checkButton = null;

    private String title;
    /**
     * Both lists ignore null and already-added listeners, so each listener fires at most once per
     * event.
     */
    private ArrayList<OnItemActionListener> boundListeners = new ArrayList<ListItemPreference.OnItemActionListener>();
    private ArrayList<OnItemStateListener> clickListeners = new ArrayList<ListItemPreference.OnItemStateListener>();
    private Bitmap icon = null;
    private String packageName = null;
    private boolean checked = false;
    private boolean clickable = false;
    private boolean compactMode = false;
    private int position = -1;

    public ListItemPreference(Context context) {
        this(context, null);
    }

    public ListItemPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItemPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ListItemPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Kept so onCreateView can get the layout inflater.
        this.context = context;
    }

    /**
     * Runs on every bind, including rebinds when the list is redrawn or scrolled, so listeners
     * must tolerate repeated calls.
     */
    private void notifyItemBound() {
        if (boundListeners.size() <= 0) {
            return;
        }

        for (OnItemActionListener listener : boundListeners) {
            listener.onItemBound();
        }
    }

    private void notifyCheckChanged(View v, boolean isChecked) {
        if (clickListeners.size() <= 0) {
            return;
        }

        for (OnItemStateListener listener : clickListeners) {
            listener.onCheckboxClick(v, title, packageName, isChecked);
        }
    }

    public void setPosition(int pos) {
        position = pos;
    }

    /**
     * Set icon bitmap for the app.
     * @param icon The icon bitmap.
     */
    public void setIconBitmap(Bitmap icon) {
        // Setters store the value and push it to the view only if one is bound. onBindView
        // reapplies the stored values, so setters may be called before or after binding.
        this.icon = icon;
        if (iconView != null) {
            iconView.setImageBitmap(this.icon);
        }
    }

    /**
     * Add listener to notify bind event.
     * @param listener the OnItemActionListener
     */
    public void addBoundListener(OnItemActionListener listener) {
        if (listener != null && !boundListeners.contains(listener)) {
            boundListeners.add(listener);
        }
    }

    /**
     * Add listener to notify check state changed.
     * @param listener the OnItemStateListener
     */
    public void addCheckListener(OnItemStateListener listener) {
        if (listener != null && !clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /**
     * Set the title.
     * @param appTitle The app name.
     */
    public void setTitleText(String appTitle) {
        title = appTitle;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Set whether the app is selected.
     * @param isChecked The checked state of the switch.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        if (checkButton != null) {
            checkButton.setChecked(checked);
        }
    }

    /**
     * Set package name.
     * @param pkg The package name of the app.
     */
    public void setPackageName(String pkg) {
        packageName = pkg;
    }

    /**
     * Set the clickable flag.
     * @param flag The clickable flag.
     */
    public void setClickable(boolean flag) {
        clickable = flag;
    }

    /**
     * Listener called after the view is bound.
     */
    public interface OnItemActionListener {
        /**
         * Invoked when the view bind.
         */
        void onItemBound();
    }

    /**
     * Listener for check state changes.
     */
    public interface OnItemStateListener {
        /**
         * Invoked at the check state changed.
         * @param v The view of the item
         * @param title The title of the item
         * @param pkg The package name of the application
         * @param checked The flag of the item's checked state
         */
        void onCheckboxClick(View v, String title, String pkg, boolean checked);
    }

    public void setCompactMode(boolean compact) {
        compactMode = compact;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // Views are looked up again on each bind because each bind may pass a different row view.
        iconView = (ImageView) view.findViewById(R.id.app_icon_id);
        titleView = (TextView) view.findViewById(R.id.app_title_id);
        // Both item layouts must contain app_selected_id, which is used without a null check.
        // app_title_id is likewise needed whenever a title is set.
        checkButton = (BbkMoveBoolButton) view.findViewById(R.id.app_selected_id);
        checkButton.setOnBBKCheckedChangeListener(this);

        if (iconView != null && icon != null) {
            iconView.setImageBitmap(icon);
        }

        if (title != null) {
            titleView.setText(title);
        }
        checkButton.setChecked(checked);
        LogUtils.logDebug("VivoSmartMultiWindowMainActivity.ListItemPreference", "onBindView mAppTitle = "
                + title + ", mIsChecked = " + checked);
        notifyItemBound();
    }

    @Override
    public void onCheckedChanged(BbkMoveBoolButton buttonView, boolean isChecked) {
        // Stored so a later rebind shows the user's choice rather than the initial state.
        checked = isChecked;
        notifyCheckChanged(buttonView, isChecked);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // The superclass view is discarded. The row always comes from one of the two item layouts,
        // with ROM 13 and above using the newer one.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return FtBuild.getRomVersion() >= 13.0f ?
                inflater.inflate(R.layout.layout_listitem_for_os_thirteen, null)
                : inflater.inflate(R.layout.layout_listitem, null);
    }
}
