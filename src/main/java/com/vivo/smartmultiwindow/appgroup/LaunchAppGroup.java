/*
 * An invisible trampoline activity that reads two package names and their user ids from a
 * group-shortcut intent and passes them to LaunchAppGroupService. If either package name is
 * missing it starts nothing. It shows no transition and finishes itself 100 ms after each resume.
 */
package com.vivo.smartmultiwindow.appgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class LaunchAppGroup extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later onStart reads the extras of the newest shortcut
        // tap rather than the first one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        Handler handler = new Handler();
        // The finish is queued on every resume, whether or not the service was started.
        handler.postDelayed(this::finish,100);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Zero resources turn off the enter animation so the activity does not visibly flash.
        overridePendingTransition(0, 0);
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String primary = intent.getStringExtra("group_shortcut_primary");
        // The user ids default to 0 when the extras are missing; only the package strings are
        // required.
        int primaryUser = intent.getIntExtra("group_shortcut_user_id_primary", 0);
        String secondary = intent.getStringExtra("group_shortcut_secondary");
        int secondaryUser = intent.getIntExtra("group_shortcut_user_id_secondary", 0);

        if (null == primary || null == secondary) {
            return;
        }

        Intent launchService = new Intent(this, LaunchAppGroupService.class);
        launchService.putExtra("group_shortcut_primary", primary);
        launchService.putExtra("group_shortcut_user_id_primary", primaryUser);
        launchService.putExtra("group_shortcut_secondary", secondary);
        launchService.putExtra("group_shortcut_user_id_secondary", secondaryUser);
        startService(launchService);
    }
}
