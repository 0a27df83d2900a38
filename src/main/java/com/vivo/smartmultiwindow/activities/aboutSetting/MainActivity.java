/*
 * Shows the multi-window settings home screen as a preference list and opens a detail activity for
 * each entry the user taps. The XML layout is chosen from the device type, the ROM version, a
 * gesture resource flag, freeform support, the device model and the region. The static search
 * provider repeats that same layout choice for the settings search index, and also supplies the
 * keys to hide and a map from each key to its target class. onCreate inflates the layout,
 * initPreferences binds click listeners, onPreferenceClick dispatches on the key, onResume
 * refreshes two status texts, and onStart highlights a row named in the launching intent. The
 * static flags mGestureEnabled and mInteractiveMenuEnabled are shared by the search provider and
 * the activity.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Toast;

import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.search.ResultPayload;
import com.vivo.smartmultiwindow.search.SearchEntry;
import com.vivo.smartmultiwindow.search.SearchIndex;
import com.vivo.smartmultiwindow.search.SearchProviderBase;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MainActivity extends VivoHoverPreferenceActivity
        implements Preference.OnPreferenceClickListener {
    private static final String TAG = "VivoSmartMultiWindowMainActivity";
    /**
     * These keys must match the keys in the preference XML layouts and the cases in
     * onPreferenceClick. The keys ending in _PAD or _SMALL_PAD are looked up only in the pad or
     * ROM 13+ branch of initPreferences; the others only in the phone branch.
     */
    private static final String KEY_SMARTMULTIWINDOW_AUTO_PREFERENCE = "key_smartmultiwindow_auto_preference";
    private static final String KEY_ABOUT_AUTO_PREFERENCE = "key_about_auto_preference";
    private static final String KEY_ABOUT_AUTO_PREFERENCE_PAD = "key_about_auto_preference_pad";
    private static final String KEY_ABOUT_ACTIVE_PREFERENCE = "key_about_active_preference";
    private static final String KEY_ABOUT_ACTIVE_PREFERENCE_PAD = "key_about_active_preference_pad";
    private static final String KEY_ABOUT_INTERACTIVE_PREFERENCE = "key_about_interactive_preference";
    private static final String KEY_ABOUT_INTERACTIVE_PREFERENCE_PAD = "key_about_interactive_preference_pad";
    private static final String KEY_ABOUT_ACTIVE_PREFERENCE_SMALL_PAD = "key_about_active_preference_small_pad";
    private static final String KEY_ABOUT_FREEFORM_PREFERENCE = "key_about_freeform_preference";
    private static final String KEY_ABOUT_PIPNATIVE_PREFERENCE = "key_about_pipnative_preference";
    private static final String KEY_ABOUT_SUGGEST_PREFERENCE = "key_about_suggest_preference";
    private static final String KEY_ABOUT_RECOMMEND_PREFERENCE = "key_about_recommend_preference";
    /**
     * Filled by initPreferences. Only one group is ever assigned (the phone fields or the pad
     * fields), so the fields of the other group stay null.
     */
    private Preference mActivePreference = null;
    private Preference mAutoPreference = null;
    private Preference mFreeformPreference = null;
    private Preference mPipNativePreference = null;
    private Preference mRecommendPreference = null;
    private Preference mSuggestPreference = null;
    private Preference mInteractivePreference = null;
    private Preference mActivePadPreference = null;
    private Preference mAutoPadPreference = null;
    private Preference mActiveSmallPadPreference = null;
    private Preference mInteractivePadPreference = null;
    /**
     * Static and overwritten from R.bool.config_guesture both by onCreate and by the search
     * provider, so it holds whichever value was read last.
     */
    private static boolean mGestureEnabled = false;
    /**
     * Evaluated at class load, which calls SmartMultiWindowLauncher.getAppContext(). That
     * application context must therefore exist before this class is first touched, for example by
     * the search indexer.
     */
    private static boolean mInteractiveMenuEnabled = readInteractiveMenuConfig();

    // The query result is not evaluated; the returned value only depends on the region.
    public static boolean readInteractiveMenuConfig() {
        // A static method with no activity instance, so it uses the application-wide context; this
        // lets it run during static initialization.
        final Context context = SmartMultiWindowLauncher.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        // The region code 1 (overseas) or 0 (domestic) is used both in the query selection and as
        // the result. Overseas gives false; domestic gives true.
        int type = AppConfig.isOverseas ? 1 : 0;
        // Without a resolver the same region-based answer is returned, so callers see identical
        // results with or without the database.
        if (resolver == null) {
            return (type != 1);
        }
        Cursor cursor = null;
        try {
            // The selection ends with a closing parenthesis followed by a group-by on _key. This
            // relies on the provider placing the selection inside parentheses, so that rows
            // sharing a key collapse to one. Rows are ordered by priority.
            cursor = resolver.query(AppContract.InteractiveContract.getInteractiveUri(), null,
                    "_key='interactive_menu_on' and type=" + type + ") group by (_key",
                    null, "priority ASC ");
        }
        catch (Exception e) {
            // Query failures are only logged. The method still returns the region-based value, so
            // a broken provider never stops the menu from building.
            LogUtils.logInfo(TAG, "readMenuConfigFromDb error ", e);
        }
        finally {
            // Closing in finally releases the cursor on the success path as well as after an
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return (type != 1);
    }

    /**
     * Static so the settings search can index this screen without creating the activity. That is
     * why it rebuilds the layout choice itself instead of reading it from onCreate.
     */
    public static final SearchIndex.SearchProvider searchIndexProvider = new SearchProviderBase() {
        @Override
        public List<String> getNonIndexableKeys(Context context) {
            // Keys returned here are dropped from the search results. The recommend key is hidden
            // only when isMarketSupported reports false; otherwise it stays searchable.
            final List<String> keysToExclude = new ArrayList<String>();
            keysToExclude.add(KEY_ABOUT_AUTO_PREFERENCE);
            keysToExclude.add("key_vivo_smartmultiwindow_active_main_hint");
            keysToExclude.add(KEY_ABOUT_ACTIVE_PREFERENCE);
            keysToExclude.add("key_vivo_smartmultiwindow_free_main_hint");
            keysToExclude.add(KEY_ABOUT_PIPNATIVE_PREFERENCE);
            keysToExclude.add(KEY_ABOUT_SUGGEST_PREFERENCE);
            keysToExclude.add(KEY_ABOUT_INTERACTIVE_PREFERENCE);
            if (!SmartMultWindowUtils.isMarketSupported(context)) {
                keysToExclude.add(KEY_ABOUT_RECOMMEND_PREFERENCE);
            }
            return keysToExclude;
        }

        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
            final ArrayList<SearchEntry> searchEntries = new ArrayList<SearchEntry>();
            // Each map key is this class name concatenated with a preference key, and each value
            // is the class to open. For example, MainActivity's name plus
            // "key_about_active_preference" maps to AboutActiveSplitMain.
            HashMap<String, String> intentMap = new HashMap<String, String>();
            intentMap.put(MainActivity.class.getName() + KEY_SMARTMULTIWINDOW_AUTO_PREFERENCE, MainActivity.class.getName());
            intentMap.put(MainActivity.class.getName() + KEY_ABOUT_AUTO_PREFERENCE, AboutAutoSplitMain.class.getName());
            intentMap.put(MainActivity.class.getName() + KEY_ABOUT_ACTIVE_PREFERENCE, AboutActiveSplitMain.class.getName());
            intentMap.put(MainActivity.class.getName() + KEY_ABOUT_PIPNATIVE_PREFERENCE, AboutPipNativeMain.class.getName());
            intentMap.put(MainActivity.class.getName() + KEY_ABOUT_RECOMMEND_PREFERENCE,
                    "com.vivo.smartmultiwindow.activities.aboutSetting.AboutRecommendMain");
            intentMap.put(MainActivity.class.getName() + KEY_ABOUT_SUGGEST_PREFERENCE, AboutSuggestSplitMain.class.getName());
            // The interactive entry gets a target only while mInteractiveMenuEnabled is true,
            // which after class load means a domestic build.
            if (mInteractiveMenuEnabled) {
                intentMap.put(MainActivity.class.getName() + KEY_ABOUT_INTERACTIVE_PREFERENCE, AboutInteractiveSplitMain.class.getName());
            }
            // HashMap.put replaces the value already stored under the same key. On special models
            // the auto entry therefore points at the pad class instead of AboutAutoSplitMain.
            if (AppConfig.isSpecialModel()) {
                intentMap.put(MainActivity.class.getName() + KEY_ABOUT_AUTO_PREFERENCE, AboutAutoSplitMainPad.class.getName());
            }
            SearchEntry type = new SearchEntry(context);
            int menu = 0;
            // Side effect: this refreshes the shared static flag, which onCreate also reads and
            // writes.
            mGestureEnabled = context.getResources().getBoolean(R.bool.config_guesture);
            LogUtils.logInfo(TAG, "SEARCH_INDEX_DATA_PROVIDER isEnableGuesture = " + mGestureEnabled);
            // The decision order must stay in step with onCreate, or search results would index a
            // different layout than the one shown. Example: a phone on ROM 12 with the gesture
            // flag false, freeform supported and a listed model gets
            // main_preference_freeform_nopip. If either freeform check fails it falls to
            // getStatePreferenceXml.
            if (AppConfig.isPadDevice() || (FtBuild.getRomVersion() >= 13)) {
                menu = R.xml.main_preference_pad;
            } else if (!mGestureEnabled) {
                LogUtils.logInfo(TAG, "SEARCH_INDEX_DATA_PROVIDER getIsFreeFormPropEnable = " + MultiWindowConfig.getInstance().isFreeformSupported());
                menu = MultiWindowConfig.getInstance().isFreeformSupported() && isSupportedFreeformModel() ? R.xml.main_preference_freeform_nopip : getStatePreferenceXml();
            } else {
                menu = R.xml.main_preference;
            }
            // The action and target package make a search hit reopen this activity rather than the
            // detail screen itself.
            type.xmlResId = menu;
            type.className = MainActivity.class.getName();
            type.intentAction = "com.vivo.smartmultiwindow.main_activity";
            type.intentTargetPackage = "com.vivo.smartmultiwindow";
            // The payload carries only the key-to-class map built above; its list argument is
            // passed as null.
            type.payload = new ResultPayload((List)null, intentMap);
            searchEntries.add(type);
            return searchEntries;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int menu  = 0;
        mGestureEnabled = getResources().getBoolean(R.bool.config_guesture);
        // A pad, or any ROM version 13 or higher, takes the pad layout whatever the gesture flag
        // says. The gesture flag matters only on older phones.
        if (AppConfig.isPadDevice() || (FtBuild.getRomVersion() >= 13)) {
            menu = R.xml.main_preference_pad;
        } else if (!mGestureEnabled) {
            LogUtils.logInfo(TAG, "getIsFreeFormPropEnable = " + MultiWindowConfig.getInstance().isFreeformSupported());
            menu = MultiWindowConfig.getInstance().isFreeformSupported() && isSupportedFreeformModel() ? R.xml.main_preference_freeform_nopip : getStatePreferenceXml();
        } else {
            menu = R.xml.main_preference;
        }
        // Must run before initPreferences, because findPreference can only return preferences from
        // an already inflated screen.
        addPreferencesFromResource(menu);
        setTitle(R.string.app_name);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();
        initPreferences();
    }

    /**
     * The config is re-read only while the flag is false, so once it becomes true it stays true.
     * On overseas builds every call queries again and still yields false, which selects the
     * overseas layout.
     */
    private static int getStatePreferenceXml() {
        if (!mInteractiveMenuEnabled) {
            mInteractiveMenuEnabled = readInteractiveMenuConfig();
        }
        return mInteractiveMenuEnabled ? R.xml.main_preference_state_active : R.xml.main_preference_state_active_overseas;
    }

    private void initPreferences() {
        // Uses the same condition as the layout choice in onCreate, so the pad keys are searched
        // for only when the pad layout was inflated.
        if (AppConfig.isPadDevice() || (FtBuild.getRomVersion() >= 13)) {
            mAutoPadPreference = findPreference(KEY_ABOUT_AUTO_PREFERENCE_PAD);
            mActivePadPreference = findPreference(KEY_ABOUT_ACTIVE_PREFERENCE_PAD);
            mInteractivePadPreference = findPreference(KEY_ABOUT_INTERACTIVE_PREFERENCE_PAD);
            // The interactive entry's title depends only on the ROM version: ROM 13+ uses the
            // general title, and an older pad uses the pad-specific title.
            if (FtBuild.getRomVersion() >= 13) {
                mInteractivePadPreference.setTitle(R.string.string_vivo_smartmultiwindow_split_interactive_title);
            } else {
                mInteractivePadPreference.setTitle(R.string.string_vivo_smartmultiwindow_split_interactive_title_pad);
            }
            mActiveSmallPadPreference = findPreference(KEY_ABOUT_ACTIVE_PREFERENCE_SMALL_PAD);
            // Null checks are needed because the XML layouts differ, so a given key may be absent
            // from the inflated screen.
            if (mAutoPadPreference != null) {
                mAutoPadPreference.setOnPreferenceClickListener(this);
            }
            if (mActivePadPreference != null) {
                mActivePadPreference.setOnPreferenceClickListener(this);
            }
            if (mInteractivePadPreference != null) {
                mInteractivePadPreference.setOnPreferenceClickListener(this);
            }
            if (mActiveSmallPadPreference != null) {
                mActiveSmallPadPreference.setOnPreferenceClickListener(this);
            }
        } else {
            mAutoPreference = findPreference(KEY_ABOUT_AUTO_PREFERENCE);
            mActivePreference = findPreference(KEY_ABOUT_ACTIVE_PREFERENCE);
            mFreeformPreference = findPreference(KEY_ABOUT_FREEFORM_PREFERENCE);
            mPipNativePreference = findPreference(KEY_ABOUT_PIPNATIVE_PREFERENCE);
            mRecommendPreference = findPreference(KEY_ABOUT_RECOMMEND_PREFERENCE);
            mSuggestPreference = findPreference(KEY_ABOUT_SUGGEST_PREFERENCE);
            mInteractivePreference = findPreference(KEY_ABOUT_INTERACTIVE_PREFERENCE);
            if (mAutoPreference != null) {
                mAutoPreference.setOnPreferenceClickListener(this);
            }
            if (mActivePreference != null) {
                mActivePreference.setOnPreferenceClickListener(this);
            }
            if (mFreeformPreference != null) {
                mFreeformPreference.setOnPreferenceClickListener(this);
            }
            if (mPipNativePreference != null) {
                mPipNativePreference.setOnPreferenceClickListener(this);
            }
            // On overseas builds the recommend entry is removed from the screen instead of
            // receiving a listener, so it can never be clicked there.
            if (mRecommendPreference != null) {
                if (AppConfig.isOverseas) {
                    getPreferenceScreen().removePreference(mRecommendPreference);
                } else {
                    mRecommendPreference.setOnPreferenceClickListener(this);
                }
            }
            if (mSuggestPreference != null) {
                mSuggestPreference.setOnPreferenceClickListener(this);
            }
            if (mInteractivePreference != null) {
                mInteractivePreference.setOnPreferenceClickListener(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The instanceof test also rejects null. Only a SplitStatePreference can show state text.
        // Refreshing in onResume updates the text after the user returns from a detail screen that
        // may have changed the setting.
        if ((mAutoPreference != null) && (mAutoPreference instanceof SplitStatePreference)) {
            String state = getAutoSplitStateText();
            ((SplitStatePreference)mAutoPreference).setStateText(state);
        }
        if ((mSuggestPreference != null) && (mSuggestPreference instanceof SplitStatePreference)) {
            String state = getSuggestSplitStateText();
            ((SplitStatePreference)mSuggestPreference).setStateText(state);
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        // Highlighting runs only on ROM 12 or newer and only when the launching intent names a
        // target key.
        if (FtBuild.getRomVersion() >= 12) {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            // This extra holds the preference key that a settings search hit asks to show.
            String key = intent.getStringExtra(":settings:fragment_args_key");
            if (key == null) {
                return;
            }
            int pos = -1;
            ListView list = getListView();
            PreferenceScreen screen = getPreferenceScreen();
            // Only the screen's direct children are compared, so a key inside a nested group or
            // category is never matched.
            final int itemCount = screen.getPreferenceCount();
            for (int i = 0; i < itemCount; i++) {
                Preference child = screen.getPreference(i);
                String childKey = child.getKey();
                if (key.equals(childKey)) {
                    pos = i;
                    // On ROM 13+ the list row equals the preference index; below 13 the row is
                    // shifted by one. Example: a match at index 2 highlights row 2 on ROM 13 and
                    // row 3 on ROM 12.
                    if (FtBuild.getRomVersion() >= 13) {
                    } else {
                        pos = i + 1;
                    }
                    SmartMultWindowUtils.setListHighlightBackground(list, pos);
                    // Stops at the first matching key, so at most one row is highlighted.
                    return;
                }
            }
        }
    }

    /**
     * The setting defaults to 1 when it is absent, which shows the enabled text. If the read
     * throws, enabled stays 0 and the disabled text is shown. A stored value of 0 also gives the
     * disabled text.
     */
    private String getAutoSplitStateText() {
        int enabled = 0;
        try {
            enabled = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.audosplit", 1);
        }
        catch (Exception e) {
        }
        String desc = enabled > 0 ? getResources().getString(R.string.string_vivo_smartmultiwindow_split_enable_state) : getResources().getString(
                R.string.string_vivo_smartmultiwindow_split_disable_state);
        return desc;
    }

    private String getSuggestSplitStateText() {
        // The same rule as the auto-split text, except that a failed read leaves -1. Any value
        // that is not positive maps to the disabled text.
        int enabled = -1;
        try {
            enabled = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", 1);
        } catch (Exception e) {
        }
        String desc = enabled > 0 ? getResources().getString(R.string.string_vivo_smartmultiwindow_split_enable_state) : getResources().getString(
                R.string.string_vivo_smartmultiwindow_split_disable_state);
        return desc;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When isMarketSupported reports false, only a short toast is shown. Otherwise the method
     * reports usage events and then opens the store page.
     */
    private void openAppStoreRecommend() {
        if (!(SmartMultWindowUtils.isMarketSupported(MainActivity.this))) {
            String string;
            string = getResources().getString(R.string.string_vivo_smartmultiwindow_about_appstore_uninstalled_title_pad);
            Toast.makeText(MainActivity.this, string, Toast.LENGTH_SHORT).show();
        } else {
            LogUtils.logInfo(TAG, "enterRecommend.");
            // The same map serves both events. The uuid is added after the first report, so only
            // the second event carries it.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("muti_sreen_app_list_in", "1");
            // The first event is sent only while full tracking is enabled; the second is sent in
            // every case.
            if (StatsReporter.isFullTrackEnabled) {
                LogUtils.logVerbose("VivoSmartMultiWindowMainActivitysplit_info:",
                        "enter recommend app for split mode activity - 107262");
                EventReporter.getInstance(this).reportEvent("1072",
                        "107262", System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, params);
            }
            LogUtils.logVerbose("VivoSmartMultiWindowMainActivityvcode_split_info:",
                    "enter recommend app for split mode activity - A330|10025");
            params.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.singleEvent("A330", "A330|10025",
                    System.currentTimeMillis(), 0, params);
            // The intent names both a package and a data URI. If startActivity throws, for example
            // because no matching activity exists, the error is logged instead of crashing the
            // screen.
            Intent recommendInfo = new Intent();
            Uri uri = Uri.parse("vivomarket://subject?id=1332&th_name=com.vivo.smartmultiwindow");
            recommendInfo.setPackage("com.bbk.appstore");
            recommendInfo.setData(uri);
            try {
                startActivity(recommendInfo);
            }
            catch (Exception e) {
                LogUtils.logInfo(TAG, "SmartMultiWindow app ERROR: Cant start active [ com.bbk.appstore ]", e);
            }
        }
    }

    /**
     * This and the following open methods all follow one pattern: build an explicit intent for one
     * detail class, then log any startActivity failure instead of letting it propagate.
     */
    private void openActiveSplit() {
        LogUtils.logInfo(TAG, "enterAboutActiveSplit.");
        Intent intent = new Intent();
        intent.setClass(this, AboutActiveSplitMain.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutActiveSplitMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openInteractiveSplit() {
        LogUtils.logInfo(TAG, "enterAboutInteractiveSplit.");
        Intent intent = new Intent();
        intent.setClass(this, AboutInteractiveSplitMain.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start interactive [" + AboutInteractiveSplitMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openSuggestSplit() {
        LogUtils.logInfo(TAG, "enterAboutSuggestSplit.");
        Intent intent = new Intent();
        intent.setClass(this, AboutSuggestSplitMain.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start suggest [" + AboutSuggestSplitMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openAutoSplit() {
        LogUtils.logInfo(TAG, " enterAboutAutoSplit.");
        Intent intent = new Intent();
        // Special models open the pad variant of the auto-split screen, which matches the search
        // map entry written for the same condition.
        intent.setClass(this, AppConfig.isSpecialModel() ? AboutAutoSplitMainPad.class : AboutAutoSplitMain.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutAutoSplitMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openAutoSplitPad() {
        LogUtils.logInfo(TAG, " enterAboutAutoSplitPad.");
        Intent intent = new Intent();
        intent.setClass(this, AboutAutoSplitMainPad.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutAutoSplitMainPad.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openFreeForm() {
        LogUtils.logInfo(TAG, " enterFreeForm.");
        Intent intent = new Intent();
        intent.setClass(this, AboutFreeformMain.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutFreeformMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openPipNative() {
        LogUtils.logInfo(TAG, " enterpipnative.");
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, AboutPipNativeMain.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutPipNativeMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    /**
     * Reached through the small-pad active key and opens the freeform detail screen for pads.
     */
    private void openActiveFreeformPad() {
        LogUtils.logInfo(TAG, "enterAboutActiveFreeformPad.");
        Intent intent = new Intent();
        intent.setClass(this, AboutActiveFreeformMainPad.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutActiveSplitMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openActiveSplitPad() {
        LogUtils.logInfo(TAG, "enterAboutActiveSplitPad.");
        Intent intent = new Intent();
        intent.setClass(this, AboutActiveSplitMainPad.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutActiveSplitMain.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    private void openInteractiveSplitPad() {
        LogUtils.logInfo(TAG, "enterAboutInteractiveSplitPad.");
        Intent intent = new Intent();
        intent.setClass(this, AboutInteractiveSplitMainPad.class);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR: Cant start active [" + AboutInteractiveSplitMainPad.class + "]");
            LogUtils.logError(TAG, "SmartMultiWindow app ERROR:" + e);
        }
    }

    /**
     * Dispatches on the clicked preference key. Every path returns true, including keys without a
     * case, so the click is always reported as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String id = preference.getKey();
        switch (id) {
            case KEY_ABOUT_AUTO_PREFERENCE:
                openAutoSplit();
                break;
            case KEY_ABOUT_AUTO_PREFERENCE_PAD:
                openAutoSplitPad();
                break;
            case KEY_ABOUT_ACTIVE_PREFERENCE:
                openActiveSplit();
                break;
            case KEY_ABOUT_ACTIVE_PREFERENCE_PAD:
                openActiveSplitPad();
                break;
            case KEY_ABOUT_INTERACTIVE_PREFERENCE:
                openInteractiveSplit();
                break;
            case KEY_ABOUT_INTERACTIVE_PREFERENCE_PAD:
                // The interactive pad key also appears on ROM 13+ phones because they share the
                // pad layout. There it opens the phone screen, and only real pads get the pad
                // screen.
                if (!AppConfig.isPadDevice()) {
                    openInteractiveSplit();
                } else {
                    openInteractiveSplitPad();
                }
                break;
            case KEY_ABOUT_ACTIVE_PREFERENCE_SMALL_PAD:
                openActiveFreeformPad();
                break;
            case KEY_ABOUT_FREEFORM_PREFERENCE:
                openFreeForm();
                break;
            case KEY_ABOUT_PIPNATIVE_PREFERENCE:
                openPipNative();
                break;
            case KEY_ABOUT_RECOMMEND_PREFERENCE:
                openAppStoreRecommend();
                break;
            case KEY_ABOUT_SUGGEST_PREFERENCE:
                openSuggestSplit();
                break;
        }
        return true;
    }

    /**
     * Returns true only when the model property contains one of the listed identifiers and the ROM
     * version is at least 4.0. The default "unknown" matches none of them, so a missing property
     * yields false.
     */
    private static boolean isSupportedFreeformModel() {
        final String model = SystemProperties.get("ro.vivo.product.model", "unknown");
        boolean defaultRec = model != null && (model.contains("PD1710") || model.contains("PD1709") || model.contains("PD1721")
            || model.contains("PD1616BA") || model.contains("PD1635") || model.contains("PD1610") || model.contains("PD1616")
            || model.contains("PD1619") || model.contains("PD1624") || model.contains("PD1708F") || model.contains("PD1708BF")
            || model.contains("PD1718"));
        // The ROM version is held as a float, so the comparison with 4.0 also accepts fractional
        // versions such as 4.5.
        float romVer = FtBuild.getRomVersion();
        LogUtils.logInfo(TAG, "romVer:" + romVer);
        return romVer >= 4.0 && defaultRec;
    }
}
