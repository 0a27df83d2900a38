/*
 * Pad variant of the active split screen, with two switches, active split and suggested split,
 * each backed by its own system setting, plus an app store recommendation row that appears only on
 * non-overseas builds. initPreferences chooses the animation files and the guide title and text
 * resources for the animation preference, based on a restricted-config check and the ROM version,
 * and then loads both settings into the switches. The animation is scheduled in onResume and on
 * screen-on or unlock broadcasts, paused in onPause and on screen off, and released in onDestroy.
 * onStart highlights a row named by the search intent extra, and the static search provider
 * indexes the same XML.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Toast;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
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

public class AboutActiveSplitMainPad extends VivoHoverPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * A single instance serves both register and unregister calls.
     */
    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver();
    /**
     * Keeps registration and unregistration to at most one each, because unregistering a receiver
     * that is not registered throws.
     */
    private boolean receiverRegistered = false;
    private boolean activeEnabled = false;
    private String whitelistSwitch = null;
    private Context context;
    private MultiWindowConfig config = null;
    private VivoCheckBoxPreference activeSplitPreference = null;
    private AboutSplitAnimationUtilsPad animationUtils = null;
    private VivoCheckBoxPreference suggestPreference = null;
    private Preference recommendPreference = null;
    /**
     * Mirrors the suggested split setting, where any stored value above zero means true; it is
     * written back by saveSuggestState.
     */
    private boolean suggestEnabled;
    /**
     * Day file lists pair by position with the title and text id lists, so this four-step list
     * goes with titleResIds and textResIds.
     */
    private static final String[] animFilesWithDock = {
            "about_threefinger_split.json",
            "about_dock_split.json",
            "about_recent_split.json",
            "about_control_center_split.json"
    };

    /**
     * Three-step order without the dock step: threefinger, then control center, then recent,
     * matching titleResIdsNoSecond and textResIdsNoSecond by index.
     */
    private static final String[] animFilesNoDock = {
            "about_threefinger_split.json",
            "about_control_center_split.json",
            "about_recent_split.json"
    };

    /**
     * Night counterpart of animFilesWithDock; its length and order must match the day list,
     * because both pair with the same title and text ids.
     */
    private static final String[] animFilesWithDockLegacy = {
            "about_threefinger_split.json",
            "about_dock_split.json",
            "about_recent_split.json",
            "about_control_center_split.json"
    };

    /**
     * Night counterpart of animFilesNoDock, with the same three entries in the same order.
     */
    private static final String[] animFilesNoDockLegacy = {
            "about_threefinger_split.json",
            "about_control_center_split.json",
            "about_recent_split.json"
    };

    /**
     * Index i describes animation file i of animFilesWithDock: threefinger goes with first, dock
     * with second, recent with third and control center with fourth.
     */
    private static final int[] titleResIds = {
            R.string.string_vivo_smartmultiwindow_split_active_guide_title_first_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_title_second_pad,
            R.string.string_vivo_smartmultiwindow_split__activeguide_title_third_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_title_fourth_pad
    };

    /**
     * Drops the second (dock) step and reorders so positions still match animFilesNoDock: index 1
     * is control center with the fourth title, and index 2 is recent with the third title;
     * changing one of these arrays requires the same change to the lists it pairs with.
     */
    private static final int[] titleResIdsNoSecond = {
            R.string.string_vivo_smartmultiwindow_split_active_guide_title_first_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_title_fourth_pad,
            R.string.string_vivo_smartmultiwindow_split__activeguide_title_third_pad
    };

    private static final int[] textResIds = {
            R.string.string_vivo_smartmultiwindow_split_active_guide_text_first_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_text_second_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_text_third_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_text_fourth_pad
    };

    /**
     * Uses the same order as titleResIdsNoSecond, so the title and hint for each step come from
     * the same original slot.
     */
    private static final int[] textResIdsNoSecond = {
            R.string.string_vivo_smartmultiwindow_split_active_guide_text_first_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_text_fourth_pad,
            R.string.string_vivo_smartmultiwindow_split_active_guide_text_third_pad
    };

    /**
     * Screen off pauses the animation, and screen on or unlock schedules it again.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                String action = intent.getAction();
                if (action != null && !(action.equals(""))) {
                    if (action.equals("android.intent.action.SCREEN_OFF")) {
                        animationUtils.pauseAnimation();
                    } else if (action.equals("android.intent.action.USER_PRESENT") || action.equals("android.intent.action.SCREEN_ON")) {
                        animationUtils.scheduleAnimation();
                    }
                }
            }
        }
    }

    private void initPreferences() {
        // Requires the XML inflated in onCreate; the cast assumes this key is declared with that
        // preference type.
        animationUtils = (AboutSplitAnimationUtilsPad)findPreference("key_activesplit_preference_pad");
        // Restricted builds get the four-step lists, and unrestricted builds on ROM 13 or later
        // get the three-step lists; unrestricted builds below ROM 13 get no lists set here.
        if (AppConfig.isRestricted()){
            animationUtils.setDayAnimationFiles(Arrays.asList(animFilesWithDock));
            animationUtils.setNightAnimationFiles(Arrays.asList(animFilesWithDockLegacy));
            // The int arrays are boxed into List<Integer> because the setters take lists.
            animationUtils.setTitleTextResIds(Arrays.stream(titleResIds).boxed().collect(Collectors.toList()));
            animationUtils.setHintTextResIds(Arrays.stream(textResIds).boxed().collect(Collectors.toList()));
        }else if (FtBuild.getRomVersion() >= 13.0F){
            animationUtils.setDayAnimationFiles(Arrays.asList(animFilesNoDock));
            animationUtils.setNightAnimationFiles(Arrays.asList(animFilesNoDockLegacy));
            animationUtils.setTitleTextResIds(Arrays.stream(titleResIdsNoSecond).boxed().collect(Collectors.toList()));
            animationUtils.setHintTextResIds(Arrays.stream(textResIdsNoSecond).boxed().collect(Collectors.toList()));
        }
        loadSettings();
        LogUtils.logInfo("AboutActiveSplitMainPad", "mEnable = " + activeEnabled);

        activeSplitPreference = (VivoCheckBoxPreference)findPreference("key_smartmultiwindow_active_preference_pad");
        activeSplitPreference.setOnPreferenceChangeListener(this);
        activeSplitPreference.setChecked(activeEnabled);

        // The suggest switch and the recommend row may be missing from the XML, so each is wired
        // only when findPreference returns it.
        suggestPreference = (VivoCheckBoxPreference)findPreference("key_smartmultiwindow_suggest_preference_pad");
        if (suggestPreference != null){
            suggestPreference.setOnPreferenceChangeListener(this);
            suggestPreference.setChecked(suggestEnabled);
        }

        recommendPreference = findPreference("key_about_recommend_preference_pad");
        if (recommendPreference != null){
            // Overseas builds remove the recommend row; on other builds, clicks reach
            // onPreferenceClick and then openRecommendStore.
            if (!AppConfig.isOverseas){
                recommendPreference.setOnPreferenceClickListener(this);
            }else {
                getPreferenceScreen().removePreference(recommendPreference);
            }
        }
    }

    private void loadSettings() {
        int active_split_settings = 0;
        int suggest_split_settings = 0;
        try {
            // Both settings default to 1, so an unset setting means enabled.
            active_split_settings = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.activesplit", 1);
            suggest_split_settings = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", 1);
        } catch (Exception e) {
            LogUtils.logError("AboutActiveSplitMainPad", "Exception e  = " + e);
            // An exception from either read resets both values to 0, so both switches show off
            // even if the first read succeeded.
            active_split_settings = 0;
            suggest_split_settings = 0;
        }
        // Any positive stored value counts as enabled; for example, 2 gives true, and 0 or a
        // negative value gives false.
        activeEnabled = active_split_settings > 0;
        suggestEnabled = suggest_split_settings > 0;
    }

    private void saveActiveState() {
        try {
            // Stores only 1 or 0 under the active split key; a failed write is logged, and the
            // field keeps the new value.
            Settings.System.putInt(getContentResolver(), "com.vivo.smartmultiwindow.activesplit", activeEnabled ? 1 : 0);
        } catch (Exception e) {
            LogUtils.logError("AboutActiveSplitMainPad", "Exception e  = " + e);
        }
    }

    private void saveSuggestState() {
        try {
            // Writes only the suggested split key, with the same 1 or 0 encoding and the same
            // log-only failure handling as saveActiveState.
            Settings.System.putInt(getContentResolver(),"com.vivo.smartmultiwindow.suggestsplit", suggestEnabled ? 1 : 0);
        } catch (Exception e) {
            LogUtils.logError("AboutActiveSplitMainPad","Exception e  = " + e);
        }
    }

    private void openRecommendStore() {
        // When the market check fails, the method shows a short toast and returns, so no intent is
        // sent.
        if (!SmartMultWindowUtils.isMarketSupported(this)) {
            Toast.makeText(this, getResources().getString(R.string.string_vivo_smartmultiwindow_about_appstore_uninstalled_title_pad), Toast.LENGTH_SHORT).show();
            return;
        }

        LogUtils.logInfo("AboutActiveSplitMainPad", "enterRecommend.");

        Intent intent = new Intent();
        // The intent is pinned to the store package and carries the market subject URI; a failed
        // launch is logged with its throwable and not rethrown.
        Uri uri = Uri.parse("vivomarket://subject?id=1332&th_name=com.vivo.smartmultiwindow");
        intent.setPackage("com.bbk.appstore");
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable("AboutActiveSplitMainPad", "SmartMultiWindow app ERROR: Cant start active [ " + "com.bbk.appstore" + " ]", e);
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

    private void loadWhitelistSwitch() {
        try {
            whitelistSwitch = Settings.System.getString(getContentResolver(), "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception e) {
            LogUtils.logError("AboutActiveSplitMainPad", "VivoMultiWindowAppException-getWhiteListSwitchSetting-e = " + e);
        }
        if (whitelistSwitch == null) {
            LogUtils.logError("AboutActiveSplitMainPad", "VivoMultiWindowAppException-getWhiteListSwitchSetting-mWhitelistSwitch is null.");
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) {
            config = MultiWindowConfig.getInstance();
        }
        context = this;
        setTitle(R.string.string_vivo_smartmultiwindow_split_active_title_pad);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();
        loadWhitelistSwitch();
        // Only one XML is used here, with no gesture-flag choice; initPreferences must follow it
        // because it looks preferences up by key.
        addPreferencesFromResource(R.xml.sub_preference_active_split_pad);
        initPreferences();
        registerScreenReceiver();
    }

    protected void onDestroy() {
        // release frees the animation's resources, and the null check covers the field not being
        // set.
        if (animationUtils != null){
            animationUtils.release();
        }
        unregisterScreenReceiver();
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    protected void onPause() {
        super.onPause();
        if (animationUtils != null) {
            animationUtils.pauseAnimation();
        }
    }

    /**
     * The key is first mapped to code 0, 1 or -1, and then the code selects the action. Any
     * non-empty key returns true, including unknown ones, so the checkbox accepts the change; only
     * null arguments or an empty key return false.
     */
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref == null || newValue == null) {
            return false;
        }
        LogUtils.logInfo("AboutActiveSplitMainPad", "onPreferenceChange preference = " + pref + ", newValue = " + newValue);
        String key = pref.getKey();
        if (key == null || key.length() <= 0) {
            return false;
        }
        byte b;
        switch (pref.getKey()) {
            case "key_smartmultiwindow_active_preference_pad":
                b = 0;
                break;
            case "key_smartmultiwindow_suggest_preference_pad":
                b = 1;
                break;
            default:
                b = -1;
                break;
        }
        switch (b) {
            case 0:
                if (newValue instanceof Boolean) {
                    // The field is assigned before saveActiveState because that method writes the
                    // field value.
                    activeEnabled = (Boolean) newValue;
                    saveActiveState();
                }
                break;
            case 1:
                if (newValue instanceof Boolean) {
                    // Same order as the active case: the field is set first, then saveSuggestState
                    // persists it.
                    this.suggestEnabled = (Boolean) newValue;
                    saveSuggestState();
                }
                break;
        }
        return true;
    }

    /**
     * Only the recommend row triggers an action, and true is returned for every key, marking the
     * click as handled.
     */
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()){
            case "key_about_recommend_preference_pad":
                openRecommendStore();
                break;
        }
        return true;
    }

    protected void onResume() {
        super.onResume();
        if (animationUtils != null) {
            // Paired with pauseAnimation in onPause, so playback is rescheduled on every return to
            // the foreground.
            animationUtils.scheduleAnimation();
        }
    }

    /**
     * Unlike AboutActiveSplitMain, this has no ROM 12 gate, so the highlight is attempted whenever
     * the extra is present; the position offset still depends on ROM 13.
     */
    protected void onStart() {
        super.onStart();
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
        // The first top-level key match wins; for example, a match at index 1 highlights list
        // position 2 below ROM 13 and position 1 on ROM 13 or later.
        for (int i = 0; i < preferenceCount; i++) {
            Preference p = preferenceScreen.getPreference(i);
            if (highlightItem.equals(p.getKey())) {
                // ROM versions below 13 shift the list position by one
                SmartMultWindowUtils.setListHighlightBackground(listContainer,
                        FtBuild.getRomVersion() >= 13.0F ? i : i + 1);
                break;
            }
        }
    }

    /**
     * Indexes the single pad XML; its intent action differs from the one in AboutActiveSplitMain,
     * so a search hit launches this activity.
     */
    public static final SearchIndex.SearchProvider searchProvider = new SearchProviderBase() {
        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
            ArrayList<SearchEntry> result = new ArrayList<>();
            SearchEntry searchEntry = new SearchEntry(context);
            searchEntry.xmlResId = R.xml.sub_preference_active_split_pad;
            searchEntry.className = "com.vivo.smartmultiwindow.activities.aboutSetting.AboutActiveSplitMainPad";
            searchEntry.intentAction = "com.vivo.smartmultiwindow.aboutactivesplit_activity_pad";
            searchEntry.intentTargetPackage = "com.vivo.smartmultiwindow";
            result.add(searchEntry);
            return result;
        }
    };
}
