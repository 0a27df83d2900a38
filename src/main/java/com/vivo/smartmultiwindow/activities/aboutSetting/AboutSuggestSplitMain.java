/*
 * Shows one checkbox bound to a system setting. onResume reads the setting into the checkbox, and
 * onPreferenceChange writes each user change straight back. Nothing is kept in the activity beyond
 * the checkbox reference.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.VivoCheckBoxPreference;
import android.provider.Settings;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.LogUtils;

/**
 * The suggest-split switch on its own screen (phone). It reads and writes the same setting as the
 * tablet screen's suggest switch; a missing value counts as on.
 */
public class AboutSuggestSplitMain extends VivoHoverPreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "AboutSuggestSplitMain";
    /**
     * Must match the checkbox key in the preference XML, or findPreference returns null and
     * onCreate fails on the next line.
     */
    private static final String KEY_SUGGEST_PREFERENCE = "key_smartmultiwindow_suggest_preference";
    private VivoCheckBoxPreference suggestPreference = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which copies the title into the hover header.
        setTitle(R.string.string_vivo_smartmultiwindow_about_suggest_split_title);
        super.onCreate(savedInstanceState);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();
        addPreferencesFromResource(R.xml.sub_preference_suggest_split);
        suggestPreference = (VivoCheckBoxPreference) findPreference(KEY_SUGGEST_PREFERENCE);
        suggestPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a change made elsewhere while this screen was hidden shows up.
        suggestPreference.setChecked(loadSuggestState());
    }

    private boolean loadSuggestState() {
        int suggestSplitSettings = 0;
        try {
            // The default 1 makes an absent value read as on, and any positive value counts as on;
            // a failing read leaves 0 and shows off.
            suggestSplitSettings = Settings.System.getInt(getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", 1);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
        return suggestSplitSettings > 0;
    }

    private void saveSuggestState(boolean enabled) {
        try {
            // Stores 1 for on and 0 for off; a failed write is only logged, so the checkbox can
            // differ from the stored value until the next resume.
            Settings.System.putInt(getContentResolver(), "com.vivo.smartmultiwindow.suggestsplit", enabled ? 1 : 0);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // A value of another type is not stored, but the change is still accepted.
        if (newValue instanceof Boolean) {
            saveSuggestState((Boolean) newValue);
        }
        // Returning true lets the checkbox update its own checked state.
        return true;
    }
}
