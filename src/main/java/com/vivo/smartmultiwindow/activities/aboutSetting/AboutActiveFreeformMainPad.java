/*
 * Runs a settings screen that plays an animated guide to opening floating (freeform) windows. It
 * chooses between a three-step and a five-step set of animation files and title and hint strings,
 * based on AppConfig.isRestricted() or the ROM version reported by FtBuild. The guide animation is
 * paused and rescheduled as the activity pauses and resumes, the list scrolls, and the screen
 * turns off or on. A swipe-to-freeform switch mirrors the SmartMultWindowUtils setting, and the
 * static searchProvider lets the same preference XML be indexed for settings search.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.preference.Preference;
import android.preference.VivoCheckBoxPreference;
import android.widget.AbsListView;
import android.widget.ListView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide.GestureGuideActivity;
import com.vivo.smartmultiwindow.search.SearchEntry;
import com.vivo.smartmultiwindow.search.SearchIndex;
import com.vivo.smartmultiwindow.search.SearchProviderBase;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Listens to its own preferences and list scrolling so it can save the switch and pause the
 * animation during scrolls.
 */
public class AboutActiveFreeformMainPad extends VivoHoverPreferenceActivity implements Preference.OnPreferenceChangeListener, AbsListView.OnScrollListener {
    private final String logTag = "AboutActiveFreeformMainPad";
    /**
     * Guide preference found in setupPreferences; every other method null-checks it before
     * pausing, scheduling or releasing.
     */
    private AboutSplitAnimationUtilsPad animationUtils;
    /**
     * Records whether screenStateReceiver is registered, so register and unregister each run at
     * most once per registration.
     */
    private boolean receiverRegistered = false;
    private Context context;
    private boolean flagE = false;
    private boolean flagF = false;
    private boolean flagG = false;
    private BroadcastReceiver screenStateReceiver = new ScreenStateReceiver();
    private Handler handler = new Handler();
    private Preference gesturePreference = null;
    private VivoCheckBoxPreference enterFreeformSwitch = null;
    /**
     * The four pad arrays form one set, each with three entries; the four default arrays form
     * another, each with five.
     */
    private static final String[] padDayFiles = new String[] {
            "about_slide_freeform.json",
            "about_dock_freeform.json",
            "about_recent_freeform.json"
    };

    private static final String[] defaultDayFiles = new String[] {
            "about_notification_freeform.json",
            "about_sideslip_freeform.json",
            "about_slide_freeform.json",
            "about_app_library_freeform.json",
            "about_recent_freeform.json"
    };

    /**
     * Holds the same file names as padDayFiles.
     */
    private static final String[] padNightFiles = new String[] {
            "about_slide_freeform.json",
            "about_dock_freeform.json",
            "about_recent_freeform.json"
    };

    /**
     * Holds the same file names as defaultDayFiles.
     */
    private static final String[] defaultNightFiles = new String[] {
            "about_notification_freeform.json",
            "about_sideslip_freeform.json",
            "about_slide_freeform.json",
            "about_app_library_freeform.json",
            "about_recent_freeform.json"
    };

    private static final int[] padTitleResIds = new int[] {
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_title_first_pad,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_title_second_pad,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_title_third_pad
    };

    private static final int[] defaultTitleResIds = new int[] {
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_float_message_notification,
            R.string.string_vivo_smartmultiwindow_freeform_guide_title_first_os2_0,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_title_first_pad,
            R.string.string_vivo_smartmultiwindow_freeform_guide_title_third_os2_0,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_title_third_pad
    };

    private static final int[] padHintResIds = new int[] {
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_text_first_pad,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_text_second_pad,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_text_third_pad
    };

    private static final int[] defaultHintResIds = new int[] {
            R.string.string_vivo_smartmultiwindow_freeform_guide_text_float_message_notification,
            R.string.string_vivo_smartmultiwindow_freeform_guide_text_first_os2_0,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_text_first_pad,
            R.string.string_vivo_smartmultiwindow_freeform_guide_text_third_os2_0,
            R.string.string_vivo_smartmultiwindow_freeform_active_guide_text_third_pad
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so setupPreferences can build the intent for GestureGuideActivity.
        context = this;
        setTitle(R.string.string_vivo_smartmultiwindow_freeform_split_active_title_pad);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();
        final ListView listView = getListView();
        if (listView != null) {
            // Removes the list dividers and registers this activity for scroll callbacks before
            // any preferences are added.
            listView.setDivider(null);
            listView.setOnScrollListener(this);
        }
        // Must run before setupPreferences, because findPreference only finds keys declared in
        // this XML.
        addPreferencesFromResource(R.xml.sub_preference_active_freeform_pad);
        setupPreferences();
        // Registered last; onDestroy unregisters it.
        registerScreenReceiver();
    }

    /**
     * Chooses one configuration. In a restricted build it uses the pad set and hides the gesture
     * entry. Otherwise, on ROM 13 or later, it uses the default set, binds the switch and links
     * the gesture entry. On an unrestricted build below 13, for example 12.5, neither branch runs,
     * so no lists are set and enterFreeformSwitch stays null.
     */
    private void setupPreferences() {
        // The XML must declare this key as an AboutSplitAnimationUtilsPad, because the branches
        // below call it without a null check.
        animationUtils = (AboutSplitAnimationUtilsPad) findPreference("key_active_freeform_preference_pad");
        if (AppConfig.isRestricted()) {
            animationUtils.setDayAnimationFiles(Arrays.asList(padDayFiles));
            animationUtils.setNightAnimationFiles(Arrays.asList(padNightFiles));
            // Boxes the int resource ids into a List<Integer> through an IntStream.
            animationUtils.setTitleTextResIds(Arrays.stream(padTitleResIds).boxed().collect(Collectors.toList()));
            animationUtils.setHintTextResIds(Arrays.stream(padHintResIds).boxed().collect(Collectors.toList()));
            gesturePreference = findPreference("key_about_active_freeform_preference_gesture");
            getPreferenceScreen().removePreference(gesturePreference);
        } else if (FtBuild.getRomVersion() >= 13.0f) {
            animationUtils.setDayAnimationFiles(Arrays.asList(defaultDayFiles));
            animationUtils.setNightAnimationFiles(Arrays.asList(defaultNightFiles));
            animationUtils.setTitleTextResIds(Arrays.stream(defaultTitleResIds).boxed().collect(Collectors.toList()));
            animationUtils.setHintTextResIds(Arrays.stream(defaultHintResIds).boxed().collect(Collectors.toList()));
            enterFreeformSwitch = (VivoCheckBoxPreference) findPreference("key_about_inside_slide_enter_freeform_switch");
            if (enterFreeformSwitch != null) {
                // Starts the checkbox from the stored setting rather than the XML default.
                enterFreeformSwitch.setChecked(SmartMultWindowUtils.isSwipeToFreeformEnabled(this));
                enterFreeformSwitch.setOnPreferenceChangeListener(this);
            }
            gesturePreference = findPreference("key_about_active_freeform_preference_gesture");
            // Tapping the gesture entry opens GestureGuideActivity.
            gesturePreference.setIntent(new Intent(context, GestureGuideActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (animationUtils != null) {
            // Releases the animation before the screen's preferences are removed below.
            animationUtils.release();
        }
        // Must follow registerScreenReceiver; the flag makes a second call a no-op.
        unregisterScreenReceiver();
        getPreferenceScreen().removeAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (animationUtils != null) {
            // Stops the animation while the activity is not in the foreground.
            animationUtils.pauseAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (animationUtils != null) {
            // Restarts the animation that onPause stopped.
            animationUtils.scheduleAnimation();
        }
        // Re-reads the setting because it may have changed while this screen was away; the switch
        // is only non-null in the ROM 13 branch.
        if (!AppConfig.isRestricted()) {
            if (enterFreeformSwitch != null) {
                enterFreeformSwitch.setChecked(SmartMultWindowUtils.isSwipeToFreeformEnabled(this));
            }
        }
    }

    /**
     * Returns true for any preference with a non-empty key, so the change is accepted. It returns
     * false for null input or an empty key, so the change is rejected. Only the swipe switch with
     * a Boolean value, in an unrestricted build, writes the setting; for example, unticking it
     * stores false through setSwipeToFreeformEnabled.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == null || newValue == null) {
            return false;
        }
        LogUtils.logInfo(logTag, "onPreferenceChange preference = " + preference + ", newValue = " + newValue);
        String key = preference.getKey();
        if (key != null && key.length() > 0) {
            if ("key_about_inside_slide_enter_freeform_switch".equals(key)) {
                if (newValue instanceof Boolean) {
                    boolean enabled = (boolean) newValue;
                    if (!AppConfig.isRestricted()) {
                        // Uses the application context to store the setting.
                        SmartMultWindowUtils.setSwipeToFreeformEnabled(getApplicationContext(), enabled);
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void registerScreenReceiver(){
        // Skips a second registration while one is active.
        if (receiverRegistered){
            return;
        }
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStateReceiver, intentFilter);
    }

    private void unregisterScreenReceiver(){
        // Unregistering a receiver that is not registered throws IllegalArgumentException on
        // Android, so the flag guards this call.
        if (!receiverRegistered){
            return;
        }
        receiverRegistered = false;
        unregisterReceiver(screenStateReceiver);
    }

    /**
     * Inner class, so it reaches the activity's animationUtils directly.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null){
                return;
            }
            String action = intent.getAction();
            // Ignores broadcasts with no action or an empty action.
            if (action == null || action.equals("")){
                return;
            }
            LogUtils.logInfo(logTag, "receiver intent = " + intent.getAction());
            // Screen off pauses the animation; screen on or an unlocked user reschedules it.
            if (action.equals((Intent.ACTION_SCREEN_OFF))) {
                if (animationUtils != null) {
                    animationUtils.pauseAnimation();
                }
            } else if (action.equals((Intent.ACTION_USER_PRESENT)) || action.equals(Intent.ACTION_SCREEN_ON)) {
                if (animationUtils != null) {
                    animationUtils.scheduleAnimation();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Plays the animation only while the list is idle and pauses it while touched or flinging.
        if (scrollState == SCROLL_STATE_IDLE) {
            LogUtils.logInfo(logTag, "onScrollStateChanged start");
            if (animationUtils != null) {
                animationUtils.scheduleAnimation();
            }
        } else {
            LogUtils.logInfo(logTag, "onScrollStateChanged idle");
            if (animationUtils != null) {
                animationUtils.pauseAnimation();
            }
        }
    }

    /**
     * Empty, but required by AbsListView.OnScrollListener; only state changes matter here.
     */
    @Override
    public void onScroll(
            AbsListView absListView,
            int firstVisibleItem,
            int visibleItemCount,
            int totalItemCount
    ) {

    }

    /**
     * Gives search one entry that points at the same preference XML used in onCreate, together
     * with this class name, an intent action and a target package.
     */
    public static final SearchIndex.SearchProvider searchProvider = new SearchProviderBase() {
        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
            // Builds a fresh list on each call and ignores the enabled flag.
            List<SearchEntry> result = new ArrayList<>();
            SearchEntry entry = new SearchEntry(context);
            entry.xmlResId = R.xml.sub_preference_active_freeform_pad;
            entry.className = "com.vivo.smartmultiwindow.activities.aboutSetting.AboutActiveFreeformMainPad";
            entry.intentAction = "com.vivo.smartmultiwindow.aboutaboutactivefreeform_activity_pad";
            entry.intentTargetPackage = "com.vivo.smartmultiwindow";
            result.add(entry);
            return result;
        }
    };

}
