/*
 * A settings row that holds a title, an optional description and one of two switch widgets. It
 * picks a layout once, at construction, from GameModeUtils.isNineStyle. It then sends every
 * checked, listener, enable and visibility call to whichever switch that layout holds: a
 * BbkMoveBoolButton in nine style, otherwise a GameSwitchView.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BbkMoveBoolButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.GameModeUtils;

public class GameModeCustomSwitchItem extends RelativeLayout {

    private Context context;

    private GameSwitchView switchView;

    private BbkMoveBoolButton nineSwitch;

    private boolean useNineStyle = false;

    public GameModeCustomSwitchItem(Context context) {
        this(context, (AttributeSet) null);
    }

    public GameModeCustomSwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The style must be known before initView, which picks the layout and which switch field
        // gets filled; the other switch field stays null for the life of the view.
        useNineStyle = GameModeUtils.isNineStyle(context);
        initView();
    }

    private TextView titleView;

    private TextView descriptionView;

    @SuppressLint("ResourceType")
    private void initView() {
        RelativeLayout relativeLayout = null;
        if (useNineStyle) {
            // Inflating with this as root attaches the layout's children to this item and returns
            // this, so the lookups below search the new children.
            relativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.gamemode_switch_item_nine, this);
            nineSwitch = relativeLayout.findViewById(R.id.custom_switch);
        } else {
            relativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.gamemode_switch_item, this);
            switchView = relativeLayout.findViewById(R.id.custom_switch);
        }
        // Both layouts must define the title and description ids, because the setters below use
        // these fields without null checks.
        titleView = (TextView) relativeLayout.findViewById(R.id.custom_switch_title);
        descriptionView = (TextView) relativeLayout.findViewById(
                R.id.custom_switch_description);
    }

    /**
     * Returns null in nine style, since only the nine switch exists then.
     */
    public GameSwitchView getmGameSwitch() {
        return switchView;
    }

    /**
     * For GameSwitchView, setChecked moves the thumb without animation and without calling its
     * change listener.
     */
    public void setChecked(boolean isChecked) {
        if (useNineStyle) {
            nineSwitch.setChecked(isChecked);
        } else {
            switchView.setChecked(isChecked);
        }
    }

    public void setDescriptionVisibility(int visibility) {
        descriptionView.setVisibility(visibility);
    }

    public void setIntroduction(int introductionResId) {
        descriptionView.setText(introductionResId);
    }

    public void setOnCheckedChangeListener(
            GameSwitchView.OnCheckedChangeListener onCheckedChangeListener) {
        // In nine style the listener hears nineSwitch and, having no GameSwitchView, gets null for it.
        if (switchView != null) {
            switchView.setOnCheckedChangeListener(onCheckedChangeListener);
        } else {
            nineSwitch.setOnBBKCheckedChangeListener(onCheckedChangeListener == null ? null
                    : (button, isChecked) -> onCheckedChangeListener.onCheckedChanged2(null, isChecked));
        }
    }

    public void setSwitchEnableOrDisabled(boolean enable) {
        final boolean isEnable = enable;
        // Consuming every touch while disabled keeps taps from reaching the switch's click
        // toggle. Each call replaces the previous listener.
        (useNineStyle ? nineSwitch : switchView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // isEnable is captured when this listener is built, so a row keeps blocking or
                // passing touches until setSwitchEnableOrDisabled is called again.
                return !isEnable;
            }
        });
    }

    public void setSwitchTitle(int stringId) {
        titleView.setText(stringId);
    }

    /**
     * Hides or shows only the switch; the title and description keep their own visibility.
     */
    public void setSwitchVisibility(int visibility) {
        (useNineStyle ? nineSwitch : switchView).setVisibility(visibility);
    }
}
