/*
 * Shows the active split settings screen, which has one switch backed by the system setting
 * com.vivo.smartmultiwindow.activesplit and an animation preference that demonstrates the feature.
 * onCreate reads the whitelist switch string and inflates one of two preference XMLs, chosen by
 * the three-finger gesture flag. It then wires the switch and the animation and registers a
 * screen-state receiver. Playback is stopped by onPause, onDestroy and screen-off broadcasts, and
 * started by onResume and screen-on or unlock broadcasts. A delayed handler message refreshes the
 * hint text after creation, and a static search provider indexes the same XML so that a search hit
 * opens this screen with the requested row highlighted.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;
import android.widget.ListView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.search.SearchEntry;
import com.vivo.smartmultiwindow.search.SearchIndex;
import com.vivo.smartmultiwindow.search.SearchProviderBase;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AboutActiveSplitMain extends VivoHoverPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Created once per activity, so registerReceiver and unregisterReceiver both receive the same
     * object.
     */
    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver();
    /**
     * Guards both directions: registration happens at most once, and unregisterReceiver is called
     * only after a registration, because Android throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * In-memory copy of the active split setting, where any stored value above zero means true; it
     * is read in initPreferences and written back by saveEnableState.
     */
    private boolean activeEnabled = false;
    /**
     * Raw string read from the whitelist switch system setting, passed to the animation preference
     * as is; it stays null when the setting is absent or the read throws.
     */
    private String whitelistSwitch = null;
    private Context context;
    private MultiWindowConfig config = null;
    private final ArrayList<String> keyList = new ArrayList<>();
    private VivoCheckBoxPreference activeSplitPreference = null;
    private AboutActiveSplitAnimation animation = null;
    /**
     * Constructed while the activity is built on the main thread, so its messages run on the main
     * looper; it keeps only a weak reference to the activity.
     */
    private final WeakMainHandler handler = new WeakMainHandler(this);

    private class ScreenStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                String action = intent.getAction();
                if (action != null && !(action.equals(""))) {
                    // Screen off stops the animation, and screen on or unlock (user present)
                    // starts it again, so it does not play while the display is off.
                    if (action.equals("android.intent.action.SCREEN_OFF")) {
                        animation.stopAnimation();
                    } else if (action.equals("android.intent.action.USER_PRESENT") || action.equals("android.intent.action.SCREEN_ON")) {
                        animation.startAnimation();
                    }
                }
            }
        }
    }

    /**
     * Must run after addPreferencesFromResource, because each findPreference lookup needs the
     * inflated XML and the casts assume the XML declares those keys with those types;
     * loadWhitelistSwitch must also run first, since its value is handed over here.
     */
    private void initPreferences() {
        animation = (AboutActiveSplitAnimation) findPreference("key_activesplit_preference");
        animation.setWhiteListSwitch(whitelistSwitch);
        loadEnableState();
        LogUtils.logInfo("AboutActiveSplitMain", "mEnable = " + activeEnabled);
        activeSplitPreference = (VivoCheckBoxPreference) findPreference("key_smartmultiwindow_active_preference");
        activeSplitPreference.setOnPreferenceChangeListener(this);
        activeSplitPreference.setChecked(activeEnabled);
        // Message 1 arrives about 50 ms later on WeakMainHandler, which calls startAnimation() to
        // refresh the hint text once onCreate has returned.
        handler.sendEmptyMessageDelayed(1, 50);
    }

    private void loadEnableState() {
        int active_split_settings = 0;
        try {
            // The default of 1 makes an unset setting read as enabled; if the read throws, the
            // value stays 0 and the switch shows off.
            active_split_settings = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.activesplit", 1);
        } catch (Exception e) {
            LogUtils.logError("AboutActiveSplitMain", "Exception e  = " + e);
        }
        activeEnabled = active_split_settings > 0;
    }

    private void saveEnableState() {
        try {
            // Stores only 1 or 0; a failed write is logged, and activeEnabled keeps the new value
            // anyway.
            Settings.System.putInt(getContentResolver(), "com.vivo.smartmultiwindow.activesplit", activeEnabled ? 1 : 0);
        } catch (Exception e) {
            LogUtils.logError("AboutActiveSplitMain", "Exception e  = " + e);
        }
    }

    private void registerScreenReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.USER_PRESENT");
            filter.addAction("android.intent.action.SCREEN_ON");
            registerReceiver(screenReceiver, filter);
        }
    }

    private void unregisterScreenReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Returns false so the default click handling proceeds; this class never registers itself as
     * any preference's click listener.
     */
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    private void loadWhitelistSwitch() {
        try {
            whitelistSwitch = Settings.System.getString(getContentResolver(), "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception e) {
            LogUtils.logError("AboutActiveSplitMain", "VivoMultiWindowAppException-getWhiteListSwitchSetting-e = " + e);
        }
        if (whitelistSwitch == null) {
            LogUtils.logError("AboutActiveSplitMain", "VivoMultiWindowAppException-getWhiteListSwitchSetting-mWhitelistSwitch is null.");
        }
    }

    /**
     * Only asks the animation preference to refresh its hint text; it is the target of handler
     * message 1 and does nothing while the field is still null.
     */
    public void startAnimation() {
        AboutActiveSplitAnimation aboutActiveSplitAnimation = animation;
        if (aboutActiveSplitAnimation != null) {
            aboutActiveSplitAnimation.updateHintText();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) {
            config = MultiWindowConfig.getInstance();
        }
        context = this;
        setTitle(R.string.string_vivo_smartmultiwindow_about_active_split_enter);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();
        loadWhitelistSwitch();

        // searchProvider tests the same flag, so the search index always names the XML that this
        // screen actually shows.
        addPreferencesFromResource(MultiWindowConfig.threeFingerGestureEnabled ?
                R.xml.sub_preference_active_split_new_gesture : R.xml.sub_preference_active_split);

        initPreferences();
        registerScreenReceiver();
    }

    protected void onDestroy() {
        // Stops playback and drops any pending message 1, so the handler cannot call back into a
        // destroyed activity; the receiver is unregistered before superclass teardown.
        animation.stopAnimation();
        handler.removeMessages(1);
        unregisterScreenReceiver();
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a relaunch carrying a new highlight key is read by
        // the next onStart.
        setIntent(intent);
    }

    protected void onPause() {
        super.onPause();
        if (animation != null){
            animation.stopAnimation();
        }
    }

    /**
     * Handles only the active split checkbox; returning true lets the checkbox keep the new
     * checked state, while null arguments, an empty key or any other key return false and reject
     * it.
     */
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref == null || newValue == null) {
            return false;
        }
        LogUtils.logInfo("AboutActiveSplitMain", "onPreferenceChange preference = " + pref + ", newValue = " + newValue);
        String key = pref.getKey();
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (key.equals("key_smartmultiwindow_active_preference")) {
            if (newValue instanceof Boolean) {
                // The field is set before saveEnableState because that method writes the field,
                // not the argument.
                activeEnabled = ((Boolean) newValue).booleanValue();
                saveEnableState();
            }
            return true;
        }
        return false;
    }

    protected void onResume() {
        super.onResume();
        if (animation != null) {
            animation.startAnimation();
        }

    }

    protected void onStart() {
        super.onStart();
        // Highlighting runs only on ROM version 12 or later, and a missing intent or missing
        // highlight extra ends the method without changes.
        if (FtBuild.getRomVersion() >= 12.0F) {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            String highlightItem = intent.getStringExtra(":settings:fragment_args_key");
            if (highlightItem == null) {
                return;
            }
            ListView listContainer = getListView();
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            int preferenceCount = preferenceScreen.getPreferenceCount();
            // Scans only top-level preferences and stops at the first key match; for example, a
            // match at index 2 highlights list position 3 on ROM 12.5 and position 2 on ROM 13.
            for (int i = 0; i < preferenceCount; i++) {
                Preference p = preferenceScreen.getPreference(i);
                if (highlightItem.equals(p.getKey())) {
                    // ROM versions below 13 shift the list position by one
                    SmartMultWindowUtils.setListHighlightBackground(listContainer, FtBuild.getRomVersion() >= 13.0F ? i :
                            i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity, and the weak reference lets the
     * activity be collected while message 1 is still pending.
     */
    private static final class WeakMainHandler extends Handler {
        private final WeakReference<AboutActiveSplitMain> activityRef;

        public WeakMainHandler(AboutActiveSplitMain activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            AboutActiveSplitMain activity = this.activityRef.get();
            switch (msg.what) {
                // Only message 1 is handled, and any other code is ignored.
                case 1:
                    activity.startAnimation();
                    break;
            }
        }
    }

    /**
     * Lets settings search index this screen without creating the activity; the entry's class
     * name, intent action and package tell the search how to launch the screen.
     */
    public static final SearchIndex.SearchProvider searchProvider = new SearchProviderBase() {
        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
            ArrayList<SearchEntry> result = new ArrayList<>();
            SearchEntry searchEntry = new SearchEntry(context);
            searchEntry.xmlResId = MultiWindowConfig.threeFingerGestureEnabled ? R.xml.sub_preference_active_split_new_gesture :
                    R.xml.sub_preference_active_split;
            searchEntry.className = "com.vivo.smartmultiwindow.activities.aboutSetting."
                    + "AboutActiveSplitMain";
            searchEntry.intentAction =
                    "com.vivo.smartmultiwindow.aboutactivesplit_activity";
            searchEntry.intentTargetPackage = "com.vivo.smartmultiwindow";
            result.add(searchEntry);
            return result;
        }
    };
}
