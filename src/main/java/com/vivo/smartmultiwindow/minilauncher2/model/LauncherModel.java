/*
 * Builds and maintains the list of launchable app entries for the mini launcher by merging package
 * manager queries with rows of a favorites content provider. A full load runs on the TaskLoader
 * thread: it resolves launcher activities, reads stored rows, sorts the entries, binds a first
 * page and then the rest through the registered Callbacks, and writes every item back to the
 * database. Incremental add, remove and update calls change items and itemsByKey in place and
 * collect the changes in the pending lists. dispatchPendingChanges then hands copies of those
 * lists to the callbacks and resets them. Only setting or clearing the callback reference and
 * saving positions are done under a lock.
 */
package com.vivo.smartmultiwindow.minilauncher2.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.predict.PredictAppsData;
import com.vivo.smartmultiwindow.configs.AppContract.FavoritesContract;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ItemInfo;
import com.vivo.smartmultiwindow.minilauncher2.spirit.ShortcutInfo2;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the mini launcher's app list in sync with the installed packages and the favorites database.
 */
public class LauncherModel {
    private static final String TAG = "minilauncher2.Model";

    /**
     * Static lock that serializes the position updates posted by saveItemPositions, so batches
     * from different calls or instances do not interleave.
     */
    private static final Object databaseLock = new Object();
    private PackageManager packageManager = null;
    private SmartMultiWindowLauncher launcher = null;

    /**
     * Local collection of items
     */
    private ArrayList<ShortcutInfo2> items = new ArrayList<ShortcutInfo2>();
    /**
     * Index of items keyed by the item's intent URI, a colon and its item type. rebuildItemsMap
     * rebuilds it from items, and addItem and the removal paths keep it in step. Lookups elsewhere
     * build the key from a package name plus ":30" or ":33".
     */
    private HashMap<String, ShortcutInfo2> itemsByKey = new HashMap<String, ShortcutInfo2>();

    /**
     * Package names read from the appsconfig provider. When showAllApps is false, only these
     * packages are loaded, added, removed or updated.
     */
    private final ArrayList<String> enabledPackages = new ArrayList<String>();
    /**
     * Subset of enabledPackages whose mirror_in_minilauncher column holds exactly "1".
     * loadEnableApps fills it.
     */
    private final ArrayList<String> mirrorPackages = new ArrayList<String>();
    public static final Uri appsConfigUri = Uri
            .parse("content://com.vivo.smartmultiwindow/appsconfig");
    /**
     * Static, so it is shared by all instances, and the constructor sets it from total memory.
     * True means every resizeable launcher activity is listed; false means only the enabled
     * packages are listed.
     */
    public static boolean showAllApps = true;
    private final ArrayList<String> reservedNames = new ArrayList<String>();
    /**
     * Changes gathered during one add, remove or update call. dispatchPendingChanges passes copies
     * to the callbacks and then clears these lists.
     */
    public ArrayList<ShortcutInfo2> pendingAdds = new ArrayList<ShortcutInfo2>();
    public ArrayList<ShortcutInfo2> pendingRemoves = new ArrayList<ShortcutInfo2>();
    public ArrayList<ShortcutInfo2> pendingUpdates = new ArrayList<ShortcutInfo2>();
    /**
     * Mode passed to the last add, remove or update call. The value 5 makes dispatchPendingChanges
     * ask the receiver to clear before binding. All three modes return to 0 after each dispatch.
     */
    private int addMode = 0;
    private int removeMode = 0;
    private int updateMode = 0;

    private final Object callbackLock = new Object();
    /**
     * Held weakly so the model does not keep the receiver alive. When the reference is cleared,
     * dispatch and load only log and skip binding.
     */
    private WeakReference<Callbacks> callbacks;

    /**
     * Defaults to "on". It is read again from system settings before each full load.
     */
    private String whitelistSwitch = "on";

    //deal with multi-threading
    private IdleTaskQueue workerHandler = new IdleTaskQueue();

    /**
     * Receiver of model changes. Every call this class makes on it is posted through workerHandler
     * rather than made directly.
     */
    public static interface Callbacks {
        public void bindAddedItems(final ArrayList<ShortcutInfo2> added, boolean needClear);

        public void bindRemovedItems(final ArrayList<ShortcutInfo2> removed, boolean needClear);

        /**
         * After a full load this receives the predicted items together with the first page of all
         * items, with the clear flag set.
         */
        public void bindItemsWithPredicted(ArrayList<ShortcutInfo2> predicted, ArrayList<ShortcutInfo2> removed, boolean needClear);

        public void bindUpdatedItems(final ArrayList<ShortcutInfo2> updated);

        /**
         * Receives the items after the first page, once a full load has saved every item.
         */
        public void bindItemsPage(final ArrayList<ShortcutInfo2> page);

    }

    /**
     * Resolve info of each listed package's launcher activity, keyed by package name. During a
     * load, when a package has several launcher activities, the last one returned by the query
     * replaces the earlier ones.
     */
    final HashMap<String, ResolveInfo> resolveInfos = new HashMap<String, ResolveInfo>();
    /**
     * Packages that are also available to the second user id, keyed by package name. Entries built
     * from this map get item type 33.
     */
    final HashMap<String, ResolveInfo> cloneResolveInfos = new HashMap<String, ResolveInfo>();
    private IPackageManager packageService;
    /**
     * Package names picked by PredictAppsData, kept in its order. updateFilteredPackages compares
     * and replaces them.
     */
    private ArrayList<String> filteredPackages = new ArrayList<String>();
    /**
     * Items shown ahead of the full list. Each full load and each getPredictedItems call rebuilds
     * this list in place.
     */
    private ArrayList<ShortcutInfo2> predictedItems = new ArrayList();

    /**
     * The order matters here. packageManager and packageService must be set, and showAllApps
     * decided, before loadModelAsync posts the load, because the posted load reads all three.
     */
    public LauncherModel(SmartMultiWindowLauncher context) {
        this.launcher = context;
        packageManager = launcher.getPackageManager();
        packageService = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        // Total memory above 4.0 switches the model to listing all resizeable apps. Otherwise only
        // packages from the appsconfig provider are listed.
        showAllApps = (SystemServicesProxy.getInstance(launcher).getTotalMemorySize().floatValue() > 4.0F);
        loadWhitelistSwitch();
        loadModelAsync();
        if (AppConfig.isFeatureEnabled()) {
            // Icon observers are registered only when AppConfig reports the feature as enabled.
            // Without them, icon status changes are not picked up.
            registerIconObservers();
        }
    }

    /**
     * Reads the switch from system settings. A thrown exception is logged, and a missing value
     * falls back to "on".
     */
    private void loadWhitelistSwitch() {
        try {
            whitelistSwitch = Settings.System.getString(launcher.getContentResolver(), "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception err) {
            LogUtils.logError(TAG, "VivoMultiWindowAppException-hasInitSwitchSetting-e = " + err);
        }

        if (null == whitelistSwitch) {
            whitelistSwitch = "on";
        }
    }

    /**
     * Returns true when the package's flags include FLAG_SYSTEM. An unknown package is logged and
     * reported as not being a system app.
     */
    public static boolean isSystemApp(PackageManager pm, String pkg) {

        boolean isSystemApp = false;

        try {
            ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
            int flags = app.flags;
            isSystemApp = (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logDebug(TAG, "PackageManager.getApplicationInfo failed for " + pkg);
        }

        return isSystemApp;
    }

    /**
     * Matches by activity class name only, not by package, so callers pass activities that are
     * already limited to one package. Null arguments return false.
     */
    private static boolean containsActivity(List<ResolveInfo> activities, ComponentName componentName) {

        if (activities == null || componentName == null) {
            LogUtils.logDebug(TAG, "findActivityResoveInfo params null");
            return false;
        }

        String activityName = componentName.getClassName();

        for (ResolveInfo resolveInfo : activities) {
            if (resolveInfo != null && resolveInfo.activityInfo.name.equals(activityName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Two items match when both their launch components and their item ids are equal. Every entry
     * needs a non-null launchIntent with a component.
     */
    private static boolean containsItem(List<ShortcutInfo2> shortcutInfos, ShortcutInfo2 shortcutInfo) {

        if (shortcutInfos == null || shortcutInfo == null) {
            return false;
        }

        for (ShortcutInfo2 info : shortcutInfos) {
            if (info.launchIntent.getComponent().equals(shortcutInfo.launchIntent.getComponent())
                    && info.itemId == shortcutInfo.itemId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Queries the MAIN/LAUNCHER activities of one package. A null result becomes an empty list, so
     * callers can loop over it and call size() without null checks.
     */
    private static List<ResolveInfo> queryLauncherActivities(PackageManager pm, String pkg) {
        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setPackage(pkg);
        List<ResolveInfo> launcherApps = pm.queryIntentActivities(launcherIntent, 0);

        if (launcherApps == null) {
            return new ArrayList<ResolveInfo>();
        }

        return launcherApps;
    }

    /**
     * Walks items from the end, so removing index i does not shift entries that are still to be
     * visited. For each item of the package with the given type, it records a pending removal,
     * drops the item from items and itemsByKey, and deletes its favorites row.
     */
    private void removePackageItems(Context context, String pkg, int parentType) {

        LogUtils.logInfo(TAG, "removePackage");

        List<ShortcutInfo2> items = this.items;

        for (int i = items.size() - 1; i >= 0; i--) {
            final ShortcutInfo2 shortcutInfo = items.get(i);

            // Meeting a null item, or one without a launch intent, stops the walk, so entries
            // before it are not examined.
            if (shortcutInfo == null || shortcutInfo.launchIntent == null) {
                break;
            }

            final ComponentName component = shortcutInfo.launchIntent.getComponent();

            if (pkg.equals(component.getPackageName()) && parentType == shortcutInfo.itemType) {
                LogUtils.logInfo(TAG, "remove shortcut " + shortcutInfo.title);
                pendingRemoves.add(shortcutInfo);
                this.items.remove(i);
                this.itemsByKey.remove(shortcutInfo.getIntentUri() + ":" + shortcutInfo.itemType);
                resolveInfos.remove(component);
                deleteItemFromDatabase(context, shortcutInfo.itemId);
            }
        }
    }

    /**
     * Rebinds the predicted items together with the given list and asks the receiver to clear
     * first. A full load uses this to bind the first page.
     */
    private void notifyRemovedItems(Callbacks callbacks, ArrayList<ShortcutInfo2> shortcutInfos) {
        callbacks.bindItemsWithPredicted(predictedItems, shortcutInfos, true);
    }

    /**
     * Brings one package's items of the given type in line with its current launcher activities,
     * in two passes. The first pass removes activities that have vanished; the second adds or
     * refreshes each current activity. All changes go to the pending lists for the caller to
     * dispatch.
     */
    private void updatePackageItems(Context context, String pkg, int parentType) {
        // Type 33 entries are never built for com.android.chrome. The load path also treats this
        // package as having no second-user instance.
        if (("com.android.chrome").equals(pkg) && (parentType == 33)) {
            return;
        }
        List<ResolveInfo> updatedActivities = queryLauncherActivities(packageManager, pkg);
        LogUtils.logInfo(TAG, "update Package matches is " + updatedActivities.size());

        // First pass, run from the end so removals keep the remaining indices valid. An item whose
        // component is no longer among the package's launcher activities is dropped from memory,
        // but its database row is left in place.
        for (int i = items.size() - 1; i >= 0; i--) {
            final ShortcutInfo2 shortcutInfo = items.get(i);

            if (shortcutInfo.launchIntent == null) {
                break;
            }

            final ComponentName component = shortcutInfo.launchIntent.getComponent();

            if (pkg.equals(component.getPackageName())) {
                if (shortcutInfo.itemType != parentType) {
                    continue;
                }

                if (!containsActivity(updatedActivities, component)) {
                    LogUtils.logDebug(TAG, "updatePackage, remove shortcut "
                            + component.flattenToShortString());
                    pendingRemoves.add(shortcutInfo);
                    items.remove(i);
                    itemsByKey.remove(shortcutInfo.getIntentUri() + ":" + shortcutInfo.itemType);
                    resolveInfos.remove(component);
                }
            }
        }

        if (updatedActivities.size() > 0) {

            final int count = updatedActivities.size();
            ContentResolver cr = context.getContentResolver();

            for (int i = 0; i < count; i++) {
                final ResolveInfo resolveInfo = updatedActivities.get(i);

                if (resolveInfo == null) {
                    continue;
                }

                final ComponentName component = new ComponentName(
                        resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                //remove nonresizable apps from resolve info received
                if (showAllApps && !SmartMultWindowUtils.isResizeableApp(resolveInfo)) {
                        if (itemsByKey.containsKey(resolveInfo.activityInfo.packageName + ":30")) {
                            ShortcutInfo2 shortcutInfo = itemsByKey.get(
                                    resolveInfo.activityInfo.packageName + ":30");
                            pendingRemoves.add(shortcutInfo);
                            items.remove(shortcutInfo);
                            itemsByKey.remove(resolveInfo.activityInfo.packageName + ":30");
                            resolveInfos.remove(component);
                        }

                        if (itemsByKey.containsKey(resolveInfo.activityInfo.packageName + ":33")) {
                            ShortcutInfo2 shortcutInfo = itemsByKey.get(
                                    resolveInfo.activityInfo.packageName + ":33");
                            pendingRemoves.add(shortcutInfo);
                            items.remove(shortcutInfo);
                            itemsByKey.remove(resolveInfo.activityInfo.packageName + ":33");
                            resolveInfos.remove(component);
                        }
                } else {
                    // Looks up an existing favorites row for the exact component and type. If one
                    // exists, the re-listed activity keeps its stored id and cell; otherwise a new
                    // id comes from the provider.
                    Cursor c = cr.query(FavoritesContract.getFavoritesUri(), null, "intent = ? and itemType=?",
                            new String[] { component.flattenToString(), Integer.toString(parentType) }, null);
                    try {
                        final ShortcutInfo2 shortcutInfo;

                        if (c != null && c.moveToFirst()) {
                            shortcutInfo = createItemFromCursor(packageManager,
                                    resolveInfo, context, null, -1, -1, -1, parentType);
                            // The stored id and cell replace whatever createItemFromCursor set,
                            // since it was given no cursor.
                            shortcutInfo.itemId = c.getLong(c.getColumnIndexOrThrow("_id"));
                            shortcutInfo.cellX = c.getInt(c.getColumnIndexOrThrow("cellX"));
                            shortcutInfo.cellY = c.getInt(c.getColumnIndexOrThrow("cellY"));
                            LogUtils.logInfo(TAG, "updatePackage, id is " + shortcutInfo.itemId);
                        } else {
                            shortcutInfo = createItemFromCursor(packageManager,
                                    resolveInfo, context, null, -1, -1, -1, parentType);
                            shortcutInfo.itemId = launcher.getAppConfigProvider().nextFavoriteId();
                        }

                        LogUtils.logInfo(TAG, "updatePackage, shortcutInfo : " + shortcutInfo);
                        // If the component is already listed, the existing object is updated in
                        // place and saved, so references the UI holds stay valid. Otherwise the
                        // new item goes through addItem, which also writes it to the database.
                        ShortcutInfo2 info = findItem(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name, parentType);

                        if (info == null) {
                            LogUtils.logInfo(TAG, "updatePackage add shortcut " + shortcutInfo.title);
                            shortcutInfo.isDisabled = true;
                            addItem(context, shortcutInfo, resolveInfo);
                        } else {
                            LogUtils.logInfo(TAG, "updatePackage modify shortcut " + shortcutInfo.title + " id = " + shortcutInfo.itemId);
                            info.title = shortcutInfo.title;
                            info.setIconBitmap(shortcutInfo.getIconBitmap());
                            info.packageName = shortcutInfo.packageName;
                            info.className = shortcutInfo.className;
                            info.isDisabled = true;
                            pendingUpdates.add(info);
                            resolveInfos.put(info.packageName, resolveInfo);
                            updateItemInDatabase(context, info);
                        }
                    } catch (Exception e) {
                        LogUtils.logError(TAG, "updatePackage cursor exception");
                    } finally {

                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Recreates the key index from items. It has to run after items is rebuilt, as loadModelAsync
     * does, or lookups by key would return entries from the previous list.
     */
    private void rebuildItemsMap() {
        itemsByKey.clear();

        if (items.size() > 0) {

            for (ShortcutInfo2 item : items) {
                item.title.toString();
                itemsByKey.put(item.getIntentUri() + ":" + item.itemType, item);
            }
        }
    }

    /**
     * Refills enabledPackages and mirrorPackages from the appsconfig provider. Package names are
     * trimmed, and blank or duplicate names are skipped. A row whose mirror column is null still
     * counts as enabled but not as mirrored.
     */
    private void loadEnableApps() {
        if (launcher == null) {
            return;
        }

        enabledPackages.clear();
        mirrorPackages.clear();
        Cursor cursor = null;
        ContentResolver cr = launcher.getContentResolver();

        if (cr == null) {
            return;
        }

        try {
            cursor = cr.query(appsConfigUri, null, null, null, null);
            // A null cursor fails this loop condition at once, so a failed query leaves both lists
            // empty.
            while (cursor != null && cursor.moveToNext()) {
                String item_pkg = cursor.getString(cursor
                        .getColumnIndexOrThrow("pkg"));
                if(item_pkg == null){
                    continue;
                }
                item_pkg = item_pkg.trim();
                if (item_pkg != null && (item_pkg.length() > 0)) {
                   if(!enabledPackages.contains(item_pkg)) {
                        enabledPackages.add(item_pkg);
                   }
                   String item_mirror = cursor.getString(cursor.getColumnIndexOrThrow("mirror_in_minilauncher"));
                   if(item_mirror == null){
                       continue;
                   }
                   item_mirror = item_mirror.trim();
                   if (item_mirror != null  && (item_mirror.length() > 0) && item_mirror.equals("1")) {
                        if(!mirrorPackages.contains(item_pkg)) {
                            mirrorPackages.add(item_pkg);
                        }
                   }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.logInfo(TAG, "loadEnableApps mAllEnableItems size = "
                + enabledPackages.size() +", clone size = " + mirrorPackages.size());
    }

    /**
     * Posts one callback per non-empty pending list. Each callback gets its own copy, because the
     * pending lists are cleared right after posting. If no receiver is alive, the changes are
     * dropped; either way, the pending lists and all three modes are reset.
     */
    private void dispatchPendingChanges() {
        if (callbacks != null && callbacks.get() != null) {
            Callbacks caller = null;
            if (callbacks != null) {
                caller = callbacks.get();
            }
            final Callbacks target = caller;

            if (pendingAdds.size() > 0) {
                final ArrayList<ShortcutInfo2> adds = new ArrayList<ShortcutInfo2>(pendingAdds);
                // Example: addPackages(5, ...) leads to bindAddedItems(copy, true), while any
                // other mode passes false.
                final boolean addClear = addMode == 5;
                workerHandler.post(new Runnable() {
                    public void run() {
                        target.bindAddedItems(adds, addClear);
                        adds.clear();
                    }
                });
            }

            if (pendingRemoves.size() > 0) {
                final ArrayList<ShortcutInfo2> removes = new ArrayList<ShortcutInfo2>(pendingRemoves);
                final boolean removeClear = removeMode == 5;
                workerHandler.post(new Runnable() {
                    public void run() {
                        target.bindRemovedItems(removes, removeClear);
                        removes.clear();
                    }
                });

            }

            if (pendingUpdates.size() > 0) {
                final ArrayList<ShortcutInfo2> updates = new ArrayList<ShortcutInfo2>(pendingUpdates);
                workerHandler.post(new Runnable() {
                    public void run() {
                        target.bindUpdatedItems(updates);
                        updates.clear();
                    }
                });
            }
        } else {
            LogUtils.logInfo(TAG, "launcher has been destroyed!");
        }

        pendingAdds.clear();
        pendingRemoves.clear();
        pendingUpdates.clear();
        addMode = 0;
        removeMode = 0;
        updateMode = 0;
    }

    /**
     * Builds a fresh item for the package of the task's top activity. It uses the first resolve
     * info that SmartMultWindowUtils returns for that package and the task stack type as the item
     * type. It returns null for a null task, a missing top activity or package manager, or no
     * resolve info. The item is not added to items.
     */
    public ShortcutInfo2 getTopActivityItem(ActivityManager.RunningTaskInfo taskInfo,
            Context context) {

        if (taskInfo == null) {
            return null;
        }

        ShortcutInfo2 item = null;
        String className = null;
        String pkgName = null;
        ComponentName componentName = taskInfo.topActivity;

        if (componentName != null) {
            className = componentName.getClassName();
            pkgName = componentName.getPackageName();
        }

        final int type = SmartMultWindowUtils.getTaskStackType(taskInfo, context);
        if (componentName != null && className != null && pkgName != null) {

            if (packageManager != null) {
                final ArrayList<String> tempPkg = new ArrayList<String>();
                tempPkg.add(pkgName);

                final List<ResolveInfo> resolveInfoList = SmartMultWindowUtils
                        .getAppsResolveInfo(context, tempPkg);
                if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                    item = createItemFromCursor(packageManager,
                            resolveInfoList.get(0), context, null, -1, -1, -1, type);
                }
            }
        }

        return item;
    }

    /**
     * Builds an item with the given id and title. With a null resolve info, only the id, title and
     * type are set before loadIconFromResolve runs.
     */
    public ShortcutInfo2 createItem(PackageManager manager, ResolveInfo resolveinfo, Context context, long Id, String title, int itemType) {
        ShortcutInfo2 item = new ShortcutInfo2();
        item.itemId = Id;
        if(resolveinfo != null){
            item.setLauncherComponent(new ComponentName(resolveinfo.activityInfo.packageName, resolveinfo.activityInfo.name),
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, itemType);
            item.packageName = resolveinfo.activityInfo.packageName;
            item.className = resolveinfo.activityInfo.name;
        }
        item.title = title;
        item.itemType = itemType;
        item.loadIconFromResolve(context, manager, resolveinfo, itemType);
        return item;
    }


    /**
     * Builds an item from resolve info and marks it hidden when its package is a system app.
     * loadFromResolveInfo then fills in the rest from the cursor columns. Every caller in this
     * class passes a null cursor and -1 for each index.
     */
    public ShortcutInfo2 createItemFromCursor(PackageManager manager, ResolveInfo resolveinfo, Context context, Cursor c, int iconIndex, int cellIndex, int titleIndex, int itemType) {
        ShortcutInfo2 item = new ShortcutInfo2();
        if(resolveinfo != null){
            ComponentName component = new ComponentName(resolveinfo.activityInfo.packageName, resolveinfo.activityInfo.name);
            item.setLauncherComponent(component, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, itemType);
            item.isHidden = isSystemApp(manager, component.getPackageName());
            item.packageName = resolveinfo.activityInfo.packageName;
            item.className = resolveinfo.activityInfo.name;
        }
        item.loadFromResolveInfo(context, manager, resolveinfo, c, cellIndex, iconIndex, titleIndex, itemType);
        return item;
    }

    /**
     * Linear search of items by package, class and type that returns the first match or null.
     * Every item must have a launch intent with a component.
     */
    public ShortcutInfo2 findItem(String packageName, String className, int parentType) {
        for(ShortcutInfo2 info : items){
            final ComponentName component = info.launchIntent.getComponent();
            if (packageName.equals(component.getPackageName())
                    && className.equals(component.getClassName()) && info.itemType ==parentType) {
                return info;
            }
        }
        return null;
    }

    /**
     * Runs a full load on the TaskLoader thread and then rebuilds itemsByKey, because the load
     * replaces the contents of items.
     */
    public void loadModelAsync() {
        TaskLoader.getInstance().post(new Runnable() {
            public void run() {
                loadAppsFromPackageManager();
                rebuildItemsMap();
            }
        });

    }

    /**
     * Adds each package's launcher activities for the given type, then dispatches. When
     * showAllApps is false, reaching a package that is not in enabledPackages ends the call at
     * once. That package and any later ones are not added, and no dispatch happens.
     */
    public void addPackages(int model, String[] packages, int parentType) {
        if (packages == null) {
            return;
        }

        addMode = model;
        pendingAdds.clear();

        for (String pkg : packages) {
            if (!showAllApps && !enabledPackages.contains(pkg)) {
                return;
            }

            addPackage(launcher, pkg, parentType);
        }

        dispatchPendingChanges();
    }

    /**
     * Writes the item's content values to the row with its id. If no row changes, this is only
     * logged; no row is inserted.
     */
    public void updateItemInDatabase(Context context, ItemInfo info) {
        LogUtils.logDebug(TAG, "updateItemInDatabase info " + info.title + " cellX =  "
                + info.cellX + " id = " + info.itemId);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        info.toContentValues(context, values);

        if (cr.update(FavoritesContract.getFavoritesUri(), values, "_id=?", new String[]{Long.toString(info.itemId)}) <= 0) {
            LogUtils.logError(TAG, "Something wrong!!!update failed.");
        }
    }

    /**
     * Ignores an item that is already present with the same component and id. A cellX of -1 is
     * replaced by the next index: with 10 items, -1 becomes 10, while a stored cellX of 3 is kept.
     * The item is then indexed, queued in pendingAdds and written through addItemToDatabase.
     */
    public void addItem(Context context, ShortcutInfo2 info, ResolveInfo resolveInfo) {
        if (containsItem(items, info)) {
            return;
        }

        int newCellX = items.size();
        if (info.cellX == -1 || info.cellX == newCellX) {
            info.cellX = newCellX;
        }
        LogUtils.logInfo(TAG, "add shortcut info:" +  info.title + " id = " + info.itemId + " cellX = " + info.cellX);
        resolveInfos.put(info.packageName, resolveInfo);
        items.add(info);
        itemsByKey.put(info.getIntentUri() + ":" + info.itemType, info);
        pendingAdds.add(info);
        addItemToDatabase(context, info);
    }

    /**
     * Adds every launcher activity of the package for the given type, skipping non-resizeable ones
     * when all apps are shown. An existing favorites row for the exact component and type supplies
     * the id, cell and names; otherwise a new id comes from the application's provider. Changes go
     * to pendingAdds for the caller to dispatch.
     */
    public void addPackage(Context context, String packageName, int parentType) {
        if (("com.android.chrome").equals(packageName) && (parentType == 33)) {
            return;
        }
        List<ResolveInfo> matches = queryLauncherActivities(packageManager, packageName);
        LogUtils.logInfo(TAG, "add Package matches is " + matches.size());
        ContentResolver cr = context.getContentResolver();
        PackageManager pm = context.getPackageManager();

        if (matches.size() > 0) {
            for (ResolveInfo resolveInfo : matches) {
                //remove nonresizable apps from resolve info received
                if (showAllApps && !SmartMultWindowUtils.isResizeableApp(resolveInfo)) {
                    continue;
                }
                final ComponentName component = new ComponentName(
                        resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                Cursor c = cr.query(FavoritesContract.getFavoritesUri(), null, "intent = ? and itemType=?",
                        new String[] { component.flattenToString(), Integer.toString(parentType) }, null);
                try {
                    ShortcutInfo2 shortcutInfo;
                    String logInfo;

                    if (c != null && c.getCount() != 0 && c.moveToFirst()) {
                        shortcutInfo = createItemFromCursor(packageManager, resolveInfo, context, null, -1, -1, -1, parentType);
                        shortcutInfo.itemId = c.getLong(c.getColumnIndexOrThrow("_id"));
                        shortcutInfo.cellX = c.getInt(c.getColumnIndexOrThrow("cellX"));
                        shortcutInfo.cellY = c.getInt(c.getColumnIndexOrThrow("cellY"));
                        shortcutInfo.packageName = c.getString(c.getColumnIndexOrThrow("packageName"));
                        shortcutInfo.className = c.getString(c.getColumnIndexOrThrow("className"));
                        logInfo = "addPackage modify info.id = " + shortcutInfo.itemId;
                    } else {
                        shortcutInfo = createItemFromCursor(pm, resolveInfo, context, null, -1, -1, -1, parentType);
                        // Casts the application context, so the application object has to be a
                        // SmartMultiWindowLauncher for this line to succeed.
                        shortcutInfo.itemId = ((SmartMultiWindowLauncher) context.getApplicationContext()).getAppConfigProvider().nextFavoriteId();
                        logInfo = "addPackage add info.id = " + shortcutInfo.itemId;
                    }

                    LogUtils.logInfo(TAG, logInfo);
                    addItem(context, shortcutInfo, resolveInfo);
                } catch (Exception e) {
                    LogUtils.logError(TAG, "addPackage cursor exception");
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Writes one item. If a row with the same package and type exists, or the query returns no
     * cursor, the row with the item's own id is updated; otherwise a new row is inserted. Errors
     * are logged, and the cursor is closed in every case.
     */
    public static void addItemToDatabase(Context context, ShortcutInfo2 item) {
        LogUtils.logInfo(TAG, "addItemToDatabases id = " + item.itemId);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        Cursor c = null;
        values.clear();

        try {
            item.toContentValues(context, values);
            values.put("_id", item.itemId);
            values.put("cellX", item.cellX);
            values.put("cellY", item.cellY);
            values.put("packageName", item.packageName);
            values.put("className", item.className);
            // Stored as package/class, the same form that flattenToString produces for the
            // component queries in addPackage and updatePackageItems.
            values.put("intent", item.packageName + "/" + item.className);
            values.put("itemType", item.itemType);
            c = resolver.query(FavoritesContract.getFavoritesUri(), null, "packageName=? and itemType=?", new String[] { item.packageName, Integer.toString(item.itemType) }, null);

            if (c == null || c.getCount() != 0) {
                LogUtils.logError(TAG, "update app if changed the className");
                resolver.update(FavoritesContract.getFavoritesUri(), values, "_id=?", new String[]{Long.toString(item.itemId)});
            } else {
                resolver.insert(FavoritesContract.getFavoritesUri(), values);
            }

        } catch (Exception e) {
            LogUtils.logErrorWithThrowable(TAG, "addItemToDatabases error", e);
        } finally {
            if(c != null && !c.isClosed()){
                c.close();
            }
        }
    }

    /**
     * Deletes the favorites row with the given id. A missing row is not reported.
     */
    public static void deleteItemFromDatabase(Context context, long id) {
        LogUtils.logInfo(TAG, "deleteItemFromDatabase id = " + id);
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(FavoritesContract.getFavoritesUri(), "_id=?", new String[]{Long.toString(id)});
    }

    /**
     * Updates cellX and cellY for each item on the TaskLoader thread while holding databaseLock.
     * One ContentValues is reused, which works because each pass overwrites the same two keys. The
     * list is read only when the task runs, so later changes by the caller are seen.
     */
    public static void saveItemPositions(Context context, ArrayList<ItemInfo> items){
        final ContentResolver resolver = context.getContentResolver();
        TaskLoader.getInstance().post(new Runnable() {

            @Override
            public void run() {
                synchronized (databaseLock) {
                    ContentValues values = new ContentValues();
                    for (ItemInfo item : items) {
                        values.put("cellX", item.cellX);
                        values.put("cellY", item.cellY);
                        final int num = resolver.update(FavoritesContract.getFavoritesUri(), values,
                                "_id=?",
                                new String[] { Long.toString(item.itemId) });
                        if (num <= 0) {
                            LogUtils.logInfo(TAG,
                                    "Something wrong!!! updateAppsItems info " + item.title
                                            + " cellX =  " + item.cellX + " id = " + item.itemId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the current receiver, holding it weakly so the model does not keep it alive.
     */
    public void setCallbacks(Callbacks cb) {
        synchronized (callbackLock) {
            callbacks = new WeakReference<Callbacks>(cb);
        }
    }

    /**
     * Binds all items after the first page in a single call.
     */
    private static void bindFirstPage(Callbacks cb, ArrayList<ShortcutInfo2> items) {
        cb.bindItemsPage(items);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect the model directly.
     */
    public ArrayList<ShortcutInfo2> getItems() {
        return items;
    }

    /**
     * Removes each package's items of the given type, then dispatches. When showAllApps is false,
     * the first package that is not enabled ends the call without dispatching.
     */
    public void removePackages(int model, String[] packages, int parentType) {

        if (packages == null) {
            return;
        }

        removeMode = model;

        pendingRemoves.clear();

        for (String pkg : packages) {
            if (!showAllApps && !enabledPackages.contains(pkg)) {
                return;
            }

            removePackageItems(launcher, pkg, parentType);
        }

        dispatchPendingChanges();

    }

    /**
     * Clears the reference only when the given receiver is the current one, so a receiver that was
     * already replaced cannot drop its successor.
     */
    public void removeCallbacks(Callbacks cb) {
        synchronized (callbackLock) {

            if (callbacks != null && callbacks.get() == cb) {
                callbacks = new WeakReference<Callbacks>(null);
            } else {
                LogUtils.logInfo(TAG, "current callbacks is not match.");
            }
        }
    }

    /**
     * Reloads the item's icon from the resolve info stored for its package. Nothing happens when
     * no resolve info is stored for that package.
     */
    private void loadIconForItem(ShortcutInfo2 item) {
        final ResolveInfo resolveInfo = resolveInfos.get(item.packageName);
        if (resolveInfo != null && item != null) {
            item.loadIconFromResolve(launcher, packageManager, resolveInfo, item.itemType);
        }
    }


    public HashMap<String, ShortcutInfo2> getItemsByKey() {
        return itemsByKey;
    }

    /**
     * Updates each package, then dispatches removals, additions and in-place updates together.
     * When showAllApps is false, the first package that is not enabled ends the call without
     * dispatching.
     */
    public void updatePackages(int model, String[] packages, int parentType) {
        if (packages == null) {
            return;
        }

        updateMode = model;

        pendingRemoves.clear();

        for (String pkg : packages) {
            if (!showAllApps && !enabledPackages.contains(pkg)) {
                return;
            }
            updatePackageItems(launcher, pkg, parentType);
        }

        dispatchPendingChanges();
    }

    /**
     * Full rebuild. It reads the switch and appsconfig and resolves launcher activities into
     * resolveInfos and cloneResolveInfos. It then reads stored positions, sorts, rebuilds items
     * and binds the first page as soon as it is filled. Finally it deletes rows with no matching
     * package, saves every item and binds the rest.
     */
    public void loadAppsFromPackageManager() {
        loadWhitelistSwitch();
        boolean isDoubleAppUserExist = SmartMultWindowUtils.isDoubleAppUserExist(launcher);
        int doubleUserId = SmartMultWindowUtils.getDoubleAppUserId(launcher);
        LogUtils.logInfo(TAG, "isDoubleAppUserExist = " + isDoubleAppUserExist + ", doubleAppUserId = " + doubleUserId);
        ContentResolver cr = launcher.getContentResolver();
        resolveInfos.clear();
        cloneResolveInfos.clear();
        loadEnableApps();
        // only load the main entrance
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries every MAIN/LAUNCHER activity. When the result is null or empty, nothing after
        // this runs, so items keeps its previous content.
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        if (apps != null && apps.size() != 0) {
            for (ResolveInfo resolveInfo : apps) {

                if (resolveInfo == null || resolveInfo.activityInfo == null
                        || resolveInfo.activityInfo.packageName == null) {
                    LogUtils.logWarn(TAG, "loadWorkSpaceFromLauncherNew info is Illegal");
                    continue;
                }
                final ActivityInfo activityInfo = resolveInfo.activityInfo;

                // Exactly one of these two filters applies, chosen by showAllApps: the enabled
                // list when it is false, resizeability when it is true.
                if (!showAllApps && !enabledPackages.contains(activityInfo.packageName)) {
                    continue;
                }

                // remove nonresizable apps from resolve info received
                if (showAllApps && !SmartMultWindowUtils.isResizeableApp(resolveInfo)) {
                    continue;
                }

                String pkgName = activityInfo.packageName;
                LogUtils.logDebug(TAG,
                        "Application pkg is " + pkgName);

                resolveInfos.put(pkgName, resolveInfo);

                // Packages available to the second user id also get an entry in cloneResolveInfos.
                // Chrome is always excluded, and a failing query only skips that one package.
                if (isDoubleAppUserExist) {
                    try {
                        boolean isDualInstanceEnabled = packageService.isPackageAvailable(resolveInfo.activityInfo.packageName, doubleUserId);
                        if ("com.android.chrome".equals(resolveInfo.activityInfo.packageName)) {
                            isDualInstanceEnabled = false;
                        }
                        if(AppConfig.debug) LogUtils.logDebug(TAG, "packageName:" + resolveInfo.activityInfo.packageName + " , isDualInstanceEnabled = " + isDualInstanceEnabled);
                        if (isDualInstanceEnabled) {
                            LogUtils.logDebug(TAG, "Application:" + pkgName + " , has clone app.");
                            cloneResolveInfos.put(pkgName, resolveInfo);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            // do not show smartmultiwindow's own icon
            resolveInfos.remove("com.vivo.smartmultiwindow");
            cloneResolveInfos.remove("com.vivo.smartmultiwindow");

            final HashMap<String, AppEntry> appInfos = new HashMap<String, AppEntry>();
            final HashMap<String, AppEntry> cloneAppInfos = new HashMap<String, AppEntry>();
            Cursor c = null;
            try {

                // Reads all stored rows, sorted by type. Only rows of type 30 and 33 are mapped by
                // package into appInfos and cloneAppInfos with their id and cellX. A later row for
                // the same package replaces an earlier one.
                c = cr.query(FavoritesContract.getFavoritesUri(), null, null, null, "itemType");

                if (c != null) {
                    final int idIndex = c.getColumnIndexOrThrow("_id");
                    final int pkgIndex = c.getColumnIndexOrThrow("packageName");
                    final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                    final int posIndex = c.getColumnIndexOrThrow("cellX");

                    String pkg;
                    while (c != null && c.moveToNext()) {

                        try {
                            int itemType = c.getInt(itemTypeIndex);
                            // Rows of type 31 pass this check but are not stored in either map, so
                            // the stale-row deletion below leaves them alone.
                            if(itemType != 30 && itemType != 31 && itemType != 33){
                                continue;
                            }

                            pkg = c.getString(pkgIndex);
                            int pos = c.getInt(posIndex);
                            if (itemType == 30) {
                                if (pkg == null) {
                                    LogUtils.logWarn(TAG,
                                            "can not get pkg from database! pkgIndex: "
                                                    + pkgIndex);
                                    continue;
                                }
                                long id = c.getLong(idIndex);
                                AppEntry appEntry = new AppEntry(id, pkg, 30, pos);
                                appInfos.put(pkg, appEntry);
                            } else if (itemType == 33) {
                                if (pkg == null) {
                                    LogUtils.logWarn(TAG,
                                            "clone: can not get pkg from database! pkgIndex: "
                                                    + pkgIndex);
                                    continue;
                                }
                                long id = c.getLong(idIndex);
                                AppEntry appEntry = new AppEntry(id, pkg, 33, pos);
                                cloneAppInfos.put(pkg, appEntry);
                            }

                        } catch (Exception e) {
                            LogUtils.logErrorWithThrowable(TAG, "Desktop items loading interrupted:", e);
                        }
                    }
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Has to run after resolveInfos is filled, because the predicted package list is
            // chosen from its keys.
            updateFilteredPackages();

            //seperate filtered and unfiltered apps
            ArrayList<AppEntry> filteredEntries = new ArrayList<AppEntry>();
            ArrayList<AppEntry> allEntries = new ArrayList<AppEntry>();
            Iterator<String> iterator = resolveInfos.keySet().iterator();
            //for normal apps
            while (iterator.hasNext()) {
                String pkg = iterator.next();

                // A package with no stored row gets cellX 9999, so it sorts after every stored
                // position. Each package taken here is removed from appInfos, which leaves only
                // rows with no listed package in the map.
                AppEntry info = appInfos.get(pkg);
                if (info == null) {
                    info = new AppEntry(pkg, 30, 9999);
                }
                ResolveInfo resolveInfo = resolveInfos.get(pkg);
                String sortKey = resolveInfo != null ?
                        resolveInfo.loadLabel(packageManager).toString() : "";
                info.label = sortKey;
                allEntries.add(info);
                appInfos.remove(pkg);

                if (filteredPackages != null && filteredPackages.contains(pkg)) {
                    filteredEntries.add(info);
                }
            }

            //for cloned apps
            final UserHandle userHandle = new UserHandle(SmartMultWindowUtils.getDoubleAppUserId(launcher));
            iterator = cloneResolveInfos.keySet().iterator();
            while (iterator.hasNext()) {
                String pkg = (String) iterator.next();

                AppEntry info = cloneAppInfos.get(pkg);
                if (info == null) {
                    info = new AppEntry(pkg, 33, 9999);
                }
                String sortKey = "";
                ResolveInfo resolveInfo = resolveInfos.get(pkg);
                if (resolveInfo != null) {
                    sortKey = packageManager.getUserBadgedLabel(resolveInfo.loadLabel(packageManager), userHandle).toString();
                }
                info.label = sortKey;
                allEntries.add(info);
                cloneAppInfos.remove(pkg);
            }

            //sort all apps
            Collections.sort(allEntries, new AppNameComparator());

            predictedItems.clear();
            // build predicted items from the filtered entries
            for (int i = 0; i < filteredEntries.size(); i++) {
                AppEntry info = (AppEntry) filteredEntries.get(i);
                ResolveInfo resolveInfo = resolveInfos.get(info.packageName);
                ShortcutInfo2 item = createItem(packageManager, resolveInfo, launcher, info.id, info.label, info.itemType);
                predictedItems.add(item);
            }
            items.clear();
            // i counts from 1 and cellX is i - 1, so positions are renumbered 0, 1, 2 and so on in
            // sorted order.
            int i = 1;
            ArrayList<ShortcutInfo2> firstPageInfos = new ArrayList<ShortcutInfo2>();
            ArrayList<ShortcutInfo2> nextPageInfos = new ArrayList<ShortcutInfo2>();
            // build all items, the first page is bound as soon as it is complete
            for (AppEntry info : allEntries) {
                ResolveInfo resolveInfo = resolveInfos.get(info.packageName);
                ShortcutInfo2 item = createItem(packageManager, resolveInfo, launcher, info.id, info.label, info.itemType);
                item.cellX = i - 1;
                // the first page holds fewer items when predicted items are shown
                int pageItemsLimit = predictedItems.size() > 0 ? 8 : 12;
                if (i <= pageItemsLimit) {
                    firstPageInfos.add(item);
                    if (i == allEntries.size() || i == pageItemsLimit) {
                        //notify to refresh
                        if(callbacks != null && callbacks.get() != null){
                            final Callbacks target = callbacks.get();
                            // Posted as soon as the page is complete and before the database work
                            // below, so the first page can appear early. firstPageInfos receives
                            // no further items after this point.
                            workerHandler.post(()->{
                                notifyRemovedItems(target, firstPageInfos);
                            });
                        }else {
                            LogUtils.logInfo(TAG, "running with no launcher");
                        }
                    }
                } else {
                    nextPageInfos.add(item);
                }

                items.add(item);
                i++;
            }
            //remove all extra item from database
            for (AppEntry info : appInfos.values()) {
                deleteItemFromDatabase(launcher, info.id);
            }
            for (AppEntry info : cloneAppInfos.values()) {
                deleteItemFromDatabase(launcher, info.id);
            }
            //save all items to database
            for (ShortcutInfo2 item : items) {
                // New entries carry id -1 from AppEntry and receive a fresh provider id before
                // they are written.
                if (item.itemId == -1L) {
                    item.itemId = launcher.getAppConfigProvider().nextFavoriteId();
                }
                addItemToDatabase(launcher, item);
            }

            if(callbacks != null && callbacks.get() != null){
                final Callbacks target = callbacks.get();
                // The remaining items are bound only after every item has been saved.
                workerHandler.post(()->{
                    bindFirstPage(target, nextPageInfos);
                });
            }else {
                LogUtils.logInfo(TAG, "running with no launcher");
            }

            Runtime.getRuntime().gc();
        }
    }

    /**
     * Replaces filteredPackages with the current prediction and returns true when it differs in
     * length, order or content. A null prediction clears the list. Example: [a, b] followed by [b,
     * a] counts as a change.
     */
    public boolean updateFilteredPackages() {
        final ArrayList<String> pkgs = getFilteredPackageNames();
        if (pkgs == null) {
            if (filteredPackages.size() > 0) {
                filteredPackages.clear();
                return true;
            }
            return false;
        }

        if (pkgs.size() != filteredPackages.size()) {
            filteredPackages.clear();
            filteredPackages.addAll(pkgs);
            return true;
        }

        for (int i = 0; i < pkgs.size(); i++) {
            if (pkgs.get(i) == null || !pkgs.get(i).equals(filteredPackages.get(i))) {
                filteredPackages.clear();
                filteredPackages.addAll(pkgs);
                return true;
            }
        }

        return false;
    }

    /**
     * Asks PredictAppsData to choose from the packages currently in resolveInfos.
     */
    private ArrayList<String> getFilteredPackageNames() {
        final ArrayList<String> allAppPkgs = new ArrayList<String>(resolveInfos.keySet());
        return PredictAppsData.getInstance().getPredictApps(allAppPkgs);
    }

    // copies of the filtered packages' items as predicted items
    public ArrayList<ShortcutInfo2> getPredictedItems() {
        // Each filtered package that has a type 30 item yields a copy of type 34 with cellX -1.
        // Packages without such an item are skipped. The returned list is the shared field, which
        // the next call or load refills.
        predictedItems.clear();
        Iterator<String> iterator = filteredPackages.iterator();
        while (iterator.hasNext()) {
            String pkg = iterator.next();
            ShortcutInfo2 item = itemsByKey.get(pkg + ":30");
            if (item != null) {
                ShortcutInfo2 itemFiltered = new ShortcutInfo2(item, 34);
                itemFiltered.cellX = -1;
                predictedItems.add(itemFiltered);
            }
        }
        return predictedItems;
    }

    /**
     * Orders AppEntry objects for the full list.
     */
    private class AppNameComparator implements Comparator {

        /**
         * The collator is always the Chinese one; only the choice between comparing label and
         * sortKey depends on the current locale.
         */
        private Comparator collator = Collator.getInstance(Locale.CHINESE);
        private boolean useCollatorLabel = false;

        /**
         * Labels are compared only when the first configured locale is Chinese or English. Other
         * locales compare the package suffix instead.
         */
        public AppNameComparator() {
            if (launcher != null) {
                Locale curLocale = launcher.getResources().getConfiguration().getLocales().get(0);
                if (curLocale != null) {
                    if (curLocale.getLanguage().equals(Locale.CHINESE.getLanguage()) || curLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                        useCollatorLabel = true;
                    }
                }
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((LauncherModel.AppEntry) o1, (LauncherModel.AppEntry) o2);
        }

        public int compareEntries(AppEntry e1, AppEntry e2) {

            // A null entry compares equal to any other entry.
            if (e1 == null || e2 == null) {
                return 0;
            }

            if (e1.cellX != e2.cellX) {
                // Stored cell positions take precedence, and new entries at 9999 fall behind every
                // stored one.
                return e1.cellX - e2.cellX;
            }

            if (e1.itemType != e2.itemType) {
                return e1.itemType - e2.itemType;
            }

            if (useCollatorLabel) {
                return collator.compare(e1.label, e2.label);
            }

            return collator.compare(e1.sortKey, e2.sortKey);
        }
    }


    /**
     * Record of one package during a load: its stored id and cell, its type, its display label and
     * a fallback sort key.
     */
    private class AppEntry {

        private long id = -1;
        private String packageName;
        private String label;
        private String sortKey;
        private int itemType;
        private int cellX;

        public AppEntry(long id, String packageName, int itemType, int cellX) {
            this.id = id;
            this.packageName = packageName;
            this.cellX = cellX;
            this.itemType = itemType;
            sortKey = lastDotSuffix(packageName);
        }

        public AppEntry(String packageName, int itemType, int cellX) {
            this.packageName = packageName;
            this.cellX = cellX;
            this.itemType = itemType;
            sortKey = lastDotSuffix(packageName);
        }

        /**
         * Returns the text from the last dot onward, dot included: "com.example.mail" gives
         * ".mail". A null name or a name without a dot gives an empty string.
         */
        private String lastDotSuffix(String pkg) {
            String suffix = "";
            if (pkg != null) {
                int index = pkg.lastIndexOf(".");
                if (index >= 0) {
                    return pkg.substring(index, pkg.length());
                }
            }
            return suffix;
        }

    }

    /**
     * Watches three system settings keys, one per package's icon status. A single observer serves
     * all three.
     */
    private void registerIconObservers() {
        DeformedIconObserver observer = new DeformedIconObserver();
        launcher.getContentResolver().registerContentObserver(Settings.System.getUriFor("com.android.mms.icon.status"), true, observer);
        launcher.getContentResolver().registerContentObserver(Settings.System.getUriFor("com.android.filemanager.icon.status"), true, observer);
        launcher.getContentResolver().registerContentObserver(Settings.System.getUriFor("com.android.notes.icon.status"), true, observer);
    }

    private class DeformedIconObserver extends ContentObserver {

        /**
         * No Handler is passed, so onChange runs on the thread that delivers the notification. The
         * work is moved to TaskLoader.
         */
        public DeformedIconObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            LogUtils.logDebug(TAG, "DeformedIconObserver onChange, uri = " + uri);
            if (uri == null) {
                return;
            }

            // Maps the changed URI back to its package. The key is that package plus ":30", so
            // only the normal entry is refreshed directly.
            String pkg = null;
            if(uri.equals(Settings.System.getUriFor("com.android.mms.icon.status"))){
                pkg = "com.android.mms";
            }else if(uri.equals(Settings.System.getUriFor("com.android.filemanager.icon.status"))){
                pkg = "com.android.filemanager";
            }else if(uri.equals(Settings.System.getUriFor("com.android.notes.icon.status"))){
                pkg = "com.android.notes";
            }
            final String changedApp = pkg + ":30";
            TaskLoader.getInstance().post(()->{
                refreshIconStatus(changedApp);
            });
        }

        /**
         * Reloads the listed item's icon and collects it with at most one predicted item of the
         * same package. It then posts bindUpdatedItems through workerHandler. A key with no listed
         * item does nothing.
         */
        private void refreshIconStatus(String key) {
            ShortcutInfo2 item = itemsByKey.get(key);
            if(item != null) {
                loadIconForItem(item);
                ArrayList<ShortcutInfo2> infos = new ArrayList();
                infos.add(item);
                //do same for predicted items
                for(ShortcutInfo2 shortcutInfo2 : predictedItems){
                    if(shortcutInfo2 != null
                            && shortcutInfo2.packageName != null
                            && shortcutInfo2.packageName.equals(item.packageName)){
                        infos.add(shortcutInfo2);
                        break;
                    }
                }
                //notify to refresh
                workerHandler.post(()->{
                    notifyItemsChanged(infos);
                });
            }
        }

        /**
         * Does nothing when the receiver is gone; the change is not kept for later.
         */
        private void notifyItemsChanged(ArrayList<ShortcutInfo2> infos) {
            if(callbacks != null && callbacks.get() != null) {
                Callbacks caller = callbacks.get();
                caller.bindUpdatedItems(infos);
            }
        }
    }
}
