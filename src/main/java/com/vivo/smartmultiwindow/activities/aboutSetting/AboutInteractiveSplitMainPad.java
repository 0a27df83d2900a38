/*
 * Shows a settings page whose animation preference plays short animations, and pauses or restarts
 * them as the page leaves or regains the user's view. The activity loads its preference XML first,
 * then finds the animation preference and hands it its file and text lists, then registers a
 * screen-state receiver. Lifecycle callbacks, screen broadcasts and list scrolling all call the
 * same pause or schedule pair on that one shared preference. A static search provider points the
 * settings search index at the same XML and at this page.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.ListView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.search.SearchEntry;
import com.vivo.smartmultiwindow.search.SearchIndex;
import com.vivo.smartmultiwindow.search.SearchProviderBase;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AboutInteractiveSplitMainPad extends VivoHoverPreferenceActivity implements AbsListView.OnScrollListener {

    /**
     * Passed as the day list; the night array holds the same two files in the same order, so
     * either mode plays identical animations.
     */
    private static final String[] splitAnimationFiles = {"about_sendfiles_split.json", "about_sendfiles_freeform.json"};
    private static final String[] freeformAnimationFiles = {"about_sendfiles_split.json", "about_sendfiles_freeform.json"};
    /**
     * Empty, so the title text list handed to the preference is an empty list.
     */
    private static final int[] ignoredResIds = {};
    /**
     * Two entries, matching the length of each animation file array; both entries name the same
     * string.
     */
    private static final int[] titleResIds = {
            R.string.string_vivo_smartmultiwindow_split_interactive_text_pad,
            R.string.string_vivo_smartmultiwindow_split_interactive_text_pad,
    };

    // Describes this page for the settings search index.
    public static final SearchIndex.SearchProvider searchProvider = new SearchProviderBase() {

        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
            // Each call builds a new one-entry list, and the enabled flag is not read. The class
            // name, action and package let a search hit open this page.
            ArrayList<SearchEntry> entries = new ArrayList<>();
            SearchEntry entry = new SearchEntry(context);
            entry.xmlResId = R.xml.sub_preference_interactive_split_pad;
            entry.className = "com.vivo.smartmultiwindow.activities.aboutSetting.AboutInteractiveSplitMainPad";
            entry.intentAction = "com.vivo.smartmultiwindow.aboutinteractivesplit_activity_pad";
            entry.intentTargetPackage = "com.vivo.smartmultiwindow";
            entries.add(entry);
            return entries;
        }
    };
    private final String tag = "AboutInteractiveSplitMainPad";
    private Context context;
    private AboutSplitAnimationUtilsPad animationUtils;
    /**
     * Tracks registration so repeated register or unregister calls do nothing; the platform throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    private boolean isVisible = false;
    private boolean isAnimating = false;
    private boolean isSplitEnabled = false;
    private BroadcastReceiver screenReceiver = new ScreenStateReceiver();
    private Handler handler = new Handler();

    private void setupAnimationPreference() {
        // Works only after addPreferencesFromResource has loaded a preference with this key of
        // this type, which onCreate ensures by calling this afterwards.
        animationUtils = (AboutSplitAnimationUtilsPad) findPreference("key_interactivesplit_preference_pad");
        animationUtils.setDayAnimationFiles(Arrays.asList(splitAnimationFiles));
        animationUtils.setNightAnimationFiles(Arrays.asList(freeformAnimationFiles));
        // Boxes the int array into a List<Integer> through a stream.
        animationUtils.setTitleTextResIds(Arrays.stream(ignoredResIds).boxed().collect(Collectors.toList()));
        animationUtils.setHintTextResIds(Arrays.stream(titleResIds).boxed().collect(Collectors.toList()));
    }

    private void registerScreenReceiver() {
        if (receiverRegistered) {
            return;
        }
        // Set before registering, so a second call returns at the guard above.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * A non-static inner class, so it reads the activity's current animationUtils on each
     * broadcast.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            // Broadcasts with no action or an empty one are ignored.
            if (action == null || action.equals("")) {
                return;
            }
            LogUtils.logInfo(tag, "receiver intent = " + intent.getAction());
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (animationUtils != null) {
                    animationUtils.pauseAnimation();
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)) {
                if (animationUtils != null) {
                    animationUtils.scheduleAnimation();
                }
            }
        }
    }

    private void unregisterScreenReceiver() {
        if (!receiverRegistered) {
            return;
        }
        // Cleared before unregistering, so a later call returns at the guard.
        receiverRegistered = false;
        unregisterReceiver(screenReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setTitle(R.string.string_vivo_smartmultiwindow_split_interactive_title_pad);
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();
        ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(null);
            listView.setOnScrollListener(this);
        }
        // Must precede setupAnimationPreference, whose lookup needs the loaded hierarchy.
        addPreferencesFromResource(R.xml.sub_preference_interactive_split_pad);
        setupAnimationPreference();
        // Registered once per activity instance and removed in onDestroy, so screen broadcasts are
        // heard while the activity is paused too.
        registerScreenReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (animationUtils != null) {
            // Releases the animation before the receiver is removed.
            animationUtils.release();
        }
        unregisterScreenReceiver();
        getPreferenceScreen().removeAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (animationUtils != null) {
            // Paired with onResume, which schedules the animation again.
            animationUtils.pauseAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (animationUtils != null) {
            animationUtils.scheduleAnimation();
        }
    }

    /**
     * Left empty; only changes of scroll state affect the animation.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle restarts the animation; any other state, such as touch scrolling or a fling, pauses
        // it.
        if (scrollState == SCROLL_STATE_IDLE) {
            LogUtils.logInfo(tag, "onScrollStateChanged start");
            if (animationUtils != null) {
                animationUtils.scheduleAnimation();
            }
        } else {
            LogUtils.logInfo(tag, "onScrollStateChanged idle");
            if (animationUtils != null) {
                animationUtils.pauseAnimation();
            }
        }
    }
}
