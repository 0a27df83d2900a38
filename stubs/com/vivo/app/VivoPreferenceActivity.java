// Stand-in for the phone maker's framework class com.vivo.app.VivoPreferenceActivity: a
// PreferenceActivity with a title bar that has a left and a right button. Here the bar is a
// BbkTitleView shown as the action bar's custom view (where the window has an action bar); it
// shows the activity's title; its left button goes back.
package com.vivo.app;

import android.app.ActionBar;
import android.preference.PreferenceActivity;
import android.view.View;

import com.vivo.common.BbkTitleView;

public class VivoPreferenceActivity extends PreferenceActivity {
    private BbkTitleView titleBar;

    private BbkTitleView titleBar() {
        if (titleBar == null) {
            titleBar = new BbkTitleView(this);
            titleBar.setCenterText(getTitle());
            titleBar.setLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(titleBar, new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            }
        }
        return titleBar;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleBar != null) {
            titleBar.setCenterText(title);
        }
    }

    /** {@link BbkTitleView#TITLE_BTN_BACK} or a drawable resource id. */
    public void setTitleLeftButtonIcon(int icon) {
        titleBar().setLeftButtonIcon(icon);
    }

    public void showTitleLeftButton() {
        titleBar().showLeftButton();
    }

    public void setTitleRightButtonIcon(int icon) {
        titleBar().setRightButtonIcon(icon);
    }

    public void setTitleRightButtonClickListener(View.OnClickListener listener) {
        titleBar().setRightButtonClickListener(listener);
    }

    public void setTitleRightButtonEnable(boolean enable) {
        titleBar().setRightButtonEnable(enable);
    }

    public void showTitleRightButton() {
        titleBar().showRightButton();
    }
}
