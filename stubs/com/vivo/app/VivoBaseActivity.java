// Stand-in for the phone maker's framework class com.vivo.app.VivoBaseActivity: an Activity whose
// stock title bar (here the window's action bar) can be hidden by screens that draw their own;
// AboutFreeformEditAppList calls hideBbkTitleView by reflection.
package com.vivo.app;

import android.app.ActionBar;
import android.app.Activity;

public class VivoBaseActivity extends Activity {
    private void hideBbkTitleView() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
