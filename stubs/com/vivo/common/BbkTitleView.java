// Stand-in for the phone maker's framework widget com.vivo.common.BbkTitleView: a title bar with a
// title centred between a left and a right button (hidden until shown) and a bottom divider.
package com.vivo.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BbkTitleView extends RelativeLayout {
    /** Built-in icon of the left button: "back". Other values are drawable resource ids. */
    public static final int TITLE_BTN_BACK = 2;

    private final Button leftButton;
    private final Button rightButton;
    private final TextView centerView;
    private final View divider;

    public BbkTitleView(Context context) {
        this(context, null);
    }

    public BbkTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int height = (int) (56 * getResources().getDisplayMetrics().density);
        setMinimumHeight(height);

        leftButton = new Button(context);
        leftButton.setId(View.generateViewId());
        leftButton.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_START);
        lp.addRule(CENTER_VERTICAL);
        addView(leftButton, lp);

        rightButton = new Button(context);
        rightButton.setId(View.generateViewId());
        rightButton.setVisibility(GONE);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_END);
        lp.addRule(CENTER_VERTICAL);
        addView(rightButton, lp);

        centerView = new TextView(context);
        centerView.setGravity(Gravity.CENTER);
        centerView.setSingleLine(true);
        centerView.setEllipsize(TextUtils.TruncateAt.END);
        centerView.setTextSize(18);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        lp.addRule(END_OF, leftButton.getId());
        lp.addRule(START_OF, rightButton.getId());
        lp.addRule(CENTER_VERTICAL);
        addView(centerView, lp);

        divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        divider.setVisibility(GONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(divider, lp);
    }

    public void setCenterText(CharSequence text) {
        centerView.setText(text);
    }

    public void showDivider(boolean show) {
        divider.setVisibility(show ? VISIBLE : GONE);
    }

    public void showLeftButton() {
        leftButton.setVisibility(VISIBLE);
    }

    public void showRightButton() {
        rightButton.setVisibility(VISIBLE);
    }

    public void setLeftButtonIcon(int icon) {
        setIcon(leftButton, icon);
    }

    public void setRightButtonIcon(int icon) {
        setIcon(rightButton, icon);
    }

    public void setLeftButtonText(CharSequence text) {
        leftButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        leftButton.setText(text);
    }

    public void setRightButtonText(CharSequence text) {
        rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        rightButton.setText(text);
    }

    public void setLeftButtonClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setRightButtonClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setRightButtonEnable(boolean enable) {
        rightButton.setEnabled(enable);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    /** The back icon is the word "Back"; a resource id is shown as the button's icon, without text. */
    private static void setIcon(Button button, int icon) {
        if (icon == TITLE_BTN_BACK) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            button.setText("Back");
        } else {
            button.setText(null);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        }
    }
}
