/*
 * Builds the interactive split-screen settings page: an animation preference from XML, followed by
 * one title-and-hint row per config entry read from a content provider. onCreate registers a
 * broadcast receiver and starts a worker thread that reads, filters and sorts the entries, then
 * posts MSG_UPDATE_UI. On the main thread the handler sets the animation hint, rebuilds the rows
 * when configChanged is set, and re-enables the back key. Reload broadcasts are queued in
 * pendingIntents and drained one at a time through MSG_NEXT_TASK. Screen, scroll and lifecycle
 * events start and stop the animation.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.configs.SplitInteractiveItem;
import com.vivo.smartmultiwindow.search.SearchEntry;
import com.vivo.smartmultiwindow.search.SearchIndex;
import com.vivo.smartmultiwindow.search.SearchProviderBase;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AboutInteractiveSplitMain extends VivoHoverPreferenceActivity implements OnScrollListener {
    private static final int MSG_UPDATE_UI = 2;
    private static final int MSG_NEXT_TASK = 3;
    private static final String INTENT_LOAD_WHITELIST_DATABASE = "com.android.action.loadwhitelisttodatabase";
    private static final String FILE_MANAGER_PACKAGE = "com.android.filemanager";

    /**
     * Registers this page's preference XML for settings search, together with the class name,
     * action and package used to open it.
     */
    public static final SearchIndex.SearchProvider searchProvider = new SearchProviderBase() {
        @Override
        public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
            List<SearchEntry> entries = new ArrayList<>();
            SearchEntry entry = new SearchEntry(context);
            entry.xmlResId = R.xml.sub_preference_interactive_split;
            entry.className = "com.vivo.smartmultiwindow.activities.aboutSetting.AboutInteractiveSplitMain";
            entry.intentAction = "com.vivo.smartmultiwindow.aboutinteractivesplit_activity";
            entry.intentTargetPackage = "com.vivo.smartmultiwindow";
            entries.add(entry);
            return entries;
        }
    };

    private final String tag = "AboutInteractiveSplitMain";
    private Context context;

    private AboutInteractiveSplitAnimation animationPreference;
    private boolean receiverRegistered = false;
    /**
     * False while configs are loading. onBackPressed ignores the back key until the MSG_UPDATE_UI
     * handler sets it, and the receiver schedules a queued reload right away only while it is
     * true.
     */
    private boolean backAllowed = false;
    private boolean pendingProcessing = false;
    /**
     * Set by syncConfigs on the worker thread and cleared by the MSG_UPDATE_UI handler, which
     * rebuilds the rows only when it is set.
     */
    private boolean configChanged = false;

    private BroadcastReceiver receiver = new ConfigReceiver();
    private Handler handler = new MainHandler(this);
    private ArrayList<SplitInteractiveItem> configs = new ArrayList<>();
    private ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * Holds the hint resource that getHintRes returns for the interactiveKeys[0] entry. The value
     * -1 means none was found, and applyPreferenceIndex then leaves the animation's default hint
     * in place.
     */
    private int preferenceIndex = -1;
    /**
     * Weak handles to the rows added by addPreferences, so removePreferences can take exactly
     * those rows off the screen and leave the XML ones.
     */
    private List<PreferenceHolder> preferenceHolders = new ArrayList<>();

    /**
     * The database read runs off the main thread. The 100 ms delayed message hands the result to
     * the handler, which is where the screen is changed.
     */
    private void loadConfigsAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncConfigs();
                saveConfigs();
                sendDelayedMessage(handler, MSG_UPDATE_UI, 100);
            }
        }).start();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // A reload blocks the back key again until the new load posts MSG_UPDATE_UI.
        if (INTENT_LOAD_WHITELIST_DATABASE.equals(action)) {
            backAllowed = false;
            loadConfigsAsync(getApplicationContext());
        }
    }

    private void sendDelayedMessage(Handler handler, int what, int delay) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what);
        if (msg == null) {
            return;
        }
        if (delay <= 0)
            handler.sendMessage(msg);
        else
            handler.sendMessageDelayed(msg, delay);
    }

    private void findAnimationPreference()
    {
        // Runs after addPreferencesFromResource in onCreate. A missing key leaves the field null,
        // and every use of the field checks for that.
        animationPreference = (AboutInteractiveSplitAnimation) findPreference("key_interactivesplit_preference");
    }

    private void registerActions() {
        if (receiverRegistered) {
            return;
        }

        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);

        // The reload action gets its own filter on the same receiver. The one unregisterReceiver
        // call in unregisterActions drops both registrations.
        filter = new IntentFilter();
        filter.addAction(INTENT_LOAD_WHITELIST_DATABASE);
        registerReceiver(receiver, filter);
    }

    private boolean isFileManagerNewEnough() {
        // The entry at interactiveKeys[2] is kept only when the file manager's version code is at
        // least 5400.
        return SmartMultWindowUtils.getPackageVersionCode(context, FILE_MANAGER_PACKAGE) >= 5400;
    }

    private void saveConfigs() {
        if (configs == null || configs.size() == 0) {
            return;
        }
        // Only sorts the list by priority in place. When syncConfigs saw no change, this re-sorts
        // the old list.
        SplitInteractiveItem.sortByPriority(configs);
    }

    private void syncConfigs() {

        // A null or empty read, including a failed query, clears the list. configChanged then
        // becomes true only if rows were showing, so the handler rebuilds to an empty row set.
        ArrayList<SplitInteractiveItem> configsTmp = readConfigFromDb();
        if (configsTmp == null || configsTmp.size() == 0) {
            configChanged = configs.size() > 0;
            configs.clear();
            return;
        }

        // Get hint resource id
        for (SplitInteractiveItem item: configsTmp) {
            // The interactiveKeys[0] entry supplies only the animation hint. The filter below
            // removes it, so it never gets a row of its own.
            if (item != null && item.key.equals(item.interactiveKeys[0])) {
                preferenceIndex = SplitInteractiveResources.getHintRes(item);
                break;
            }
        }

        // remove invaild item
        Iterator<SplitInteractiveItem> itSplitInteractiveItem = configsTmp.iterator();
        while (itSplitInteractiveItem.hasNext()) {
            SplitInteractiveItem item = itSplitInteractiveItem.next();
            // Drops entries not marked visible (visible != 1), the interactiveKeys[0] entry, keys
            // that isKnownKey rejects, and the interactiveKeys[2] entry when the file manager is
            // too old.
            if (item != null && (
                    item.visible != 1 ||
                            item.key.equals(item.interactiveKeys[0]) ||
                            !item.isKnownKey() ||
                            (item.key.equals(item.interactiveKeys[2]) && !isFileManagerNewEnough()))) {
                LogUtils.logDebug(tag, "remove vaild item is" + item.toString());
                itSplitInteractiveItem.remove();
                continue;
            }

            // drag_video is available only when feature setting is on
            if (!AppConfig.isFeatureEnabled() && item != null && "drag_video".equals(item.key)) {
                itSplitInteractiveItem.remove();
            }

        }

        // check if config has been changed or not
        if (configsTmp.size() != configs.size()) {
            configChanged = true;
        }
        else {
            for (SplitInteractiveItem item1: configs) {
                for (SplitInteractiveItem item2: configsTmp) {
                    configChanged |= item1.isDifferentFrom(item2);
                }
            }
        }

        // clear old configs and setup new one
        if (configChanged) {
            // The new list replaces the old one only on change. Otherwise the old list and its
            // rows stay as they are.
            configs.clear();
            configs = configsTmp;
        }
    }

    private ArrayList<SplitInteractiveItem> readConfigFromDb() {
        ContentResolver resolver = getContentResolver();
        if (resolver == null) {
            return null;
        }

        int region;
        if (AppConfig.isOverseas) {
            region = 1; //oversea show
        } else {
            region = 0; //china show
        }
        // The selection is built as type=<region>) group by (_key. It forms a WHERE clause
        // followed by GROUP BY _key, one row per key, only when the provider wraps the selection
        // in parentheses. Rows come back in ascending priority.
        Cursor cursor = resolver.query(AppContract.InteractiveContract.getInteractiveUri(), null,
                "type" + "=" + region + ") group by ("+ "_key",
                null,
                "priority" + " ASC ");

        if (cursor == null) {
            return null;
        }
        LogUtils.logInfo(tag,"readConfigFromDb cursor = "+cursor);
        ArrayList<SplitInteractiveItem> result = new ArrayList<SplitInteractiveItem>();
        // Any exception while reading turns the whole result into null, which syncConfigs treats
        // like an empty table. The cursor is closed either way.
        try {
            while (cursor != null && cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndexOrThrow("_key"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int visible = cursor.getInt(cursor.getColumnIndex("visible"));
                int priority = cursor.getInt(cursor.getColumnIndex("priority"));
                int value = cursor.getInt(cursor.getColumnIndex("value"));
                result.add(new SplitInteractiveItem(key, type, visible, priority, value));
            }
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable(tag,"readConfigFromDb error ", e);
            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    private void cancelMessages() {
        handler.removeMessages(MSG_UPDATE_UI);
        handler.removeMessages(MSG_NEXT_TASK);
    }

    private void unregisterActions() {
        if (!receiverRegistered) {
            return;
        }

        receiverRegistered = false;
        unregisterReceiver(receiver);
    }

    private void removePreferences()
    {
        if (preferenceHolders == null || preferenceHolders.size() == 0)
            return;

        for (PreferenceHolder holder: preferenceHolders) {
            if (holder != null && holder.getPreference() != null) {
                getPreferenceScreen().removePreference(holder.getPreference());
            }
        }
        preferenceHolders.clear();
    }

    private void processPendingIntent() {
        if (pendingProcessing) {
            return;
        }
        pendingProcessing = true;
        // Handles one queued intent per call. If there was one, the next call is scheduled 300 ms
        // later; an empty queue posts nothing, so the chain stops. Example: with two reloads
        // queued during a load, the first is handled 500 ms after MSG_UPDATE_UI. The second
        // follows 300 ms later unless the first reload's own MSG_UPDATE_UI reschedules it first.
        if (pendingIntents != null && pendingIntents.size() > 0) {
            Intent intent = pendingIntents.get(0);
            pendingIntents.remove(0);
            LogUtils.logInfo(tag,"process pending intent = "+intent.getAction());
            handleIntent(intent);
            handler.removeMessages(MSG_NEXT_TASK);
            sendDelayedMessage(handler, MSG_NEXT_TASK, 300);
        }
        pendingProcessing = false;
    }

    private void applyPreferenceIndex()
    {
        if (animationPreference != null && preferenceIndex != -1) {
            animationPreference.setHintText(preferenceIndex);
        }
    }

    private void addPreferences()
    {
        // Old rows are removed first so a rebuild never stacks duplicates. An empty config list
        // leaves only the XML preferences.
        removePreferences();
        final int size = configs.size();
        LogUtils.logDebug(tag, "mStoreSubConfig size is " + size);
        if (size == 0) {
            return;
        }

        TitleHinePreference preference;
        for (int i = 0; i < size; i++) {
            SplitInteractiveItem item = configs.get(i);
            preference = new TitleHinePreference(this);
            preference.setTitleRes(SplitInteractiveResources.getTitleRes(item));
            preference.setHintRes(SplitInteractiveResources.getHintRes(item));
            // The Integer.MAX_VALUE order places the added rows after the XML preferences.
            preference.setOrder(Integer.MAX_VALUE);
            if (i == 0) {
                preference.enableDividerMargin();
            }
            getPreferenceScreen().addPreference(preference);
            preferenceHolders.add(new PreferenceHolder(preference));
        }
    }

    private class PreferenceHolder {
        private WeakReference<TitleHinePreference> preferenceRef;
        private PreferenceHolder(TitleHinePreference preference)
        {
            this.preferenceRef = new WeakReference<TitleHinePreference>(preference);
        }
        TitleHinePreference getPreference() { return preferenceRef.get(); }
    };

    @Override
    public void onBackPressed()
    {
        if (!backAllowed) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setTitle(R.string.string_vivo_smartmultiwindow_split_interactive_title);

        // 设置标题图标样式
        setTitleLeftButtonIcon(2);
        showTitleLeftButton();

        final ListView lv = getListView();
        if (lv != null) {
            lv.setDivider(null);
            lv.setOnScrollListener(this);
        }
        // The XML is loaded before findAnimationPreference looks up its key. The receiver is
        // registered before the first load, so reload broadcasts that arrive during that load are
        // queued.
        addPreferencesFromResource(R.xml.sub_preference_interactive_split);

        findAnimationPreference();

        registerActions();
        loadConfigsAsync(getApplicationContext());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (animationPreference != null) {
            animationPreference.release();
        }

        // remove messages
        cancelMessages();
        unregisterActions();
        getPreferenceScreen().removeAll();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (animationPreference != null) {
            animationPreference.stopAnimation();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (animationPreference != null) {
            animationPreference.startAnimation();
        }
    }

    /**
     * Created during construction, so it handles messages on the activity's thread and applies the
     * worker thread's result there. The weak reference lets a destroyed activity be collected,
     * after which messages are dropped.
     */
    private static final class MainHandler extends Handler {
        private final WeakReference<AboutInteractiveSplitMain> mainRef;

        private MainHandler(AboutInteractiveSplitMain main)
        {
            this.mainRef = new WeakReference<AboutInteractiveSplitMain>(main);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AboutInteractiveSplitMain main = mainRef.get();
            if (main == null) {
                return;
            }

            switch (msg.what)
            {
                case MSG_UPDATE_UI:
                    main.applyPreferenceIndex();
                    // The hint is applied on every update, but rows are rebuilt only when
                    // syncConfigs saw a change.
                    if (main.configChanged)
                        main.addPreferences();

                    main.backAllowed = true;
                    main.configChanged = false;

                    if (main.handler != null)
                        main.handler.removeMessages(MSG_NEXT_TASK);
                    // Back is allowed again. 500 ms later the queue drain starts, beginning with
                    // any reloads that arrived during the load.
                    main.sendDelayedMessage(main.handler, MSG_NEXT_TASK, 500);
                    break;

                case MSG_NEXT_TASK:
                    main.processPendingIntent();
                    break;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The animation runs only while the list is at rest. Any other scroll state stops it.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            LogUtils.logInfo(tag, "onScrollStateChanged start");
            if (animationPreference != null) {
                animationPreference.startAnimation();
            }
        } else {
            LogUtils.logInfo(tag, "onScrollStateChanged idle");
            if (animationPreference != null) {
                animationPreference.stopAnimation();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
    }

    private class ConfigReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null || action.equals("")) {
                return;
            }

            LogUtils.logInfo(tag, "receiver intent = " + intent.getAction());

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (animationPreference != null) {
                    animationPreference.stopAnimation();
                }
            }
            else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)) {
                if (animationPreference != null) {
                    animationPreference.startAnimation();
                }
            }
            else if (INTENT_LOAD_WHITELIST_DATABASE.equals(action)) {
                // Queue the intent; it is processed right away only once loading has finished.
                pendingIntents.add(new Intent(intent));
                // While a load is running, the MSG_UPDATE_UI that ends it starts the drain
                // instead. The 100 ms post here covers the idle case.
                if (backAllowed && !pendingProcessing) {
                    handler.removeMessages(MSG_NEXT_TASK);
                    sendDelayedMessage(handler, MSG_NEXT_TASK, 100);
                }
            }
        }
    }
}
