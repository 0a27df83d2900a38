/*
 * Lets the user choose and order the apps listed as frequently used freeform apps. It keeps two
 * lists that share AppEntry objects: an added list in a five-column RecyclerView that can be
 * reordered by long-press drag, and a not-added list in a GridView kept in pinyin order. onCreate
 * picks a layout from intent extras, registers a package receiver and calls initViews, which loads
 * both lists (saved or default) before binding the adapters to them. Taps move entries between the
 * lists, with the added list capped at 20; Finish saves both lists and reports them, while Cancel
 * just closes. Installs, removals and updates for the main user or the double-app user are
 * mirrored into both lists while the screen is open.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.app.VivoBaseActivity;
import com.vivo.common.BbkTitleView;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.smartmultiwindow.utils.NightModeHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class AboutFreeformEditAppList extends VivoBaseActivity {
    private static final String TAG = "AboutFreeformEditAppList";
    private Context appContext;
    private BbkTitleView titleView;
    private TextView longPressDragHint = null;
    private View divider = null;
    private TextView notAddedAppsHintText = null;
    private TextView noSupportAppsHintText = null;
    private TextView clickToAddTextView = null;
    private RecyclerView addedRecyclerView = null;
    private AddedAppAdapter addedAdapter = null;
    private GridView notAddedGridView = null;
    private NotAddedAppAdapter notAddedAdapter = null;
    /**
     * loadAppLists may replace both lists with new instances before the adapters are built in
     * initViews, so the adapters hold these same objects. Every move between lists edits them
     * directly and then notifies the adapters.
     */
    private ArrayList<AppEntry> addedApps = new ArrayList<>();
    private ArrayList<AppEntry> notAddedApps = new ArrayList<>();
    /**
     * Set from FreeformUtils.isFirstEditAddedAppList in loadAppLists; when it is true the default
     * lists are loaded and the first-edit flag is then cleared.
     */
    private boolean defaultListPending = true;
    private boolean hasDoubleApp;
    /**
     * Refreshed from SmartMultWindowUtils on each package broadcast, with -10000 meaning no
     * double-app user. getAppLabel reads this field to badge labels of mirror-type 1 entries.
     */
    private int doubleAppUserId;
    /**
     * Guards registerPackageReceiver and unregisterPackageReceiver so the receiver is registered
     * at most once and unregistered only if it was registered.
     */
    private boolean receiverRegistered = false;
    private AppChangeReceiver receiver;

    // Positions of added apps removed during an update, restored once the package is replaced
    private boolean pendingRestoreSingle = false;
    private boolean pendingRestoreDouble = false;
    private int pendingRestoreSinglePos = -1;
    private int pendingRestoreDoublePos = -1;
    private String pendingRestoreSinglePkg = null;
    private String pendingRestoreDoublePkg = null;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Both are read once in initViews. isDoubleAppEnabled decides in getAppLabel whether a user
     * badge is applied at all.
     */
    private int initialDoubleAppUserId;
    private boolean isDoubleAppEnabled = false;
    /**
     * Comes from the isExpandClickHotArea intent extra. When true, tapping anywhere on an added
     * item removes it, and the icon or the button of a not-added item adds it. Otherwise only the
     * small remove or add button reacts.
     */
    private boolean expandClickHotArea;

    /**
     * Binds addedApps to the RecyclerView. Because items is that same list, DragCallback and the
     * click handlers change it in place and then only need to notify.
     */
    public class AddedAppAdapter extends RecyclerView.Adapter {
        private Context context;
        private int layoutRes;
        private ArrayList<AppEntry> items;

        public AddedAppAdapter(Context context, int layoutRes, ArrayList<AppEntry> items) {
            super();
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
        }

        class AddedViewHolder extends RecyclerView.ViewHolder {
            ImageView addedIconView;
            TextView addedNameView;
            ImageButton removeButton;
            public AddedViewHolder(View itemView) {
                super(itemView);
                addedIconView = itemView.findViewById(R.id.item_added_app_icon_view);
                addedNameView = itemView.findViewById(R.id.item_added_app_name_text_view);
                removeButton = itemView.findViewById(R.id.item_added_icon_view);

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AddedViewHolder viewHolder = (AddedViewHolder) holder;
            bindAddedItem(viewHolder, position);
        }

        /**
         * Listeners are set on every bind because a recycled holder receives a different entry. A
         * missing bitmap falls back to a default drawable. The name comes from the ResolveInfo
         * when one is present, so a double-app entry can carry a user badge; otherwise the stored
         * title is shown.
         */
        public void bindAddedItem(AddedViewHolder holder, int position) {

            final AppEntry item = items.get(position);
            LogUtils.logDebug(TAG, "Added List: item title:" + item.title + " icon:"
                    + item.icon2 + " enable:" + item.enable + " mirror type:" + item.mirror);
            if (item.icon2 != null) {
                holder.addedIconView.setImageBitmap(item.icon2);
            } else {
                holder.addedIconView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.float_msg_head_default));
            }
            // ROM 13.0 and later use a different remove icon. The same version split picks the add
            // icons in NotAddedAppAdapter.
            if (FtBuild.getRomVersion() >= 13.0F)  {
                holder.removeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_edit_app_list_remove_os_thirteen));
            } else {
                holder.removeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_edit_app_list_remove));
            }
            if (item.resolveInfo != null) {
                holder.addedNameView.setText(getAppLabel(item.resolveInfo, item.mirror));
            } else {
                holder.addedNameView.setText(item.title);
            }
            if (expandClickHotArea) {
                holder.itemView.setOnClickListener(v -> {moveToNotAdded(item, v);});
            } else {
                // Removing needs no limit check. The not-added list is re-sorted so the entry
                // lands in pinyin order. That adapter is refreshed as well, because its add icons
                // depend on whether the added list is at the limit of 20.
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addedApps.remove(item);
                        notAddedApps.add(item);
                        FreeformUtils.sortByPinYin(notAddedApps);
                        addedAdapter.notifyDataSetChanged();
                        notAddedAdapter.notifyDataSetChanged();
                        updateAddedHint();
                        updateNoSupportHint();
                    }
                });
            }

        }

        public AddedViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            return new AddedViewHolder(v);
        }

        /**
         * Does the same move as the button-only listener and is used when the whole item is the
         * tap target.
         */
        private void moveToNotAdded(AppEntry item, View v) {
            addedApps.remove(item);
            notAddedApps.add(item);
            FreeformUtils.sortByPinYin(notAddedApps);
            addedAdapter.notifyDataSetChanged();
            notAddedAdapter.notifyDataSetChanged();
            updateAddedHint();
            updateNoSupportHint();
        }
    }

    /**
     * An ArrayAdapter over notAddedApps. getView reuses row views through a holder kept in the
     * view tag, and it redraws the add button and rebinds the tap handler on every call.
     */
    public class NotAddedAppAdapter extends ArrayAdapter {
        private Context context;
        private int layoutRes;

        public NotAddedAppAdapter(Context context, int layoutRes, ArrayList<AppEntry> items) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
        }

        public int positionOf(AppEntry item) {
            return super.getPosition(item);
        }

        /**
         * Casts the raw ArrayAdapter item. getItem and getPosition delegate here so callers get
         * AppEntry values.
         */
        public AppEntry getAppItem(int position) {
            return (AppEntry) super.getItem(position);
        }

        @Override
        public Object getItem(int position) {
            return getAppItem(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getPosition(Object item) {
            return positionOf((AppEntry) item);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AppEntry item = getAppItem(position);
            NotAddedViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(this.layoutRes, parent, false);
                viewHolder = new NotAddedViewHolder();
                viewHolder.iconView = convertView.findViewById(R.id.item_not_added_app_icon_view);
                viewHolder.nameView = convertView.findViewById(R.id.item_not_added_app_name_text_view);
                viewHolder.actionButton = convertView.findViewById(R.id.item_not_added_icon_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (NotAddedViewHolder) convertView.getTag();
            }

            // The button background reflects the limit. With 20 or more added apps, every row
            // shows the can-not-add drawable. This is why every change to the added list also
            // refreshes this adapter.
            if (addedApps.size() >= 20) {
                if (FtBuild.getRomVersion() >= 13.0F)  {
                    viewHolder.actionButton.setBackground(appContext.getResources().getDrawable(R.drawable.ic_ic_edit_app_list_can_not_added_os_thirteen));
                } else {
                    viewHolder.actionButton.setBackground(appContext.getResources().getDrawable(R.drawable.ic_ic_edit_app_list_can_not_added));
                }
            } else {
                if (FtBuild.getRomVersion() >= 13.0F)  {
                    viewHolder.actionButton.setBackground(appContext.getResources().getDrawable(R.drawable.ic_edit_app_list_add_os_thirteen));
                } else {
                    viewHolder.actionButton.setBackground(appContext.getResources().getDrawable(R.drawable.ic_edit_app_list_add));
                }

            }

            // For a null entry, the recycled view is returned with only its button background
            // updated.
            if (item == null) {
                return convertView;
            }

            LogUtils.logDebug(TAG, "Not Added List: item title:" + item.title + " icon:"
                    + item.icon2 + " enable:" + item.enable + " mirror type:" + item.mirror);
            if (item.icon2 != null) {
                viewHolder.iconView.setImageBitmap(item.icon2);
            } else {
                viewHolder.iconView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.float_msg_head_default));
            }

            if (item.resolveInfo != null) {
                viewHolder.nameView.setText(getAppLabel(item.resolveInfo, item.mirror));
            } else {
                viewHolder.nameView.setText(item.title);
            }
            if (expandClickHotArea) {
                bindClickListeners(item, notAddedAdapter, viewHolder.actionButton, viewHolder.iconView);
            } else  {
                viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At the limit a toast is shown and nothing moves. For example, with 20
                        // added apps a tap leaves both lists unchanged. Below the limit, the entry
                        // is appended, so a new pick appears last in the added grid.
                        if (addedApps.size() >= 20) {
                            Toast.makeText(context, appContext.getResources().getString(R.string.string_up_to_twenty_frequently_freeform_apps_can_be_added_os_eleven),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            addedApps.add(item);
                            notAddedApps.remove(item);
                            remove(item);
                            notAddedAdapter.notifyDataSetChanged();
                            addedAdapter.notifyDataSetChanged();
                            updateAddedHint();
                        }
                        updateNoSupportHint();
                    }
                });
            }

            return convertView;
        }

        class NotAddedViewHolder {
            ImageView iconView;
            TextView nameView;
            ImageButton actionButton;
        }
    };

    /**
     * Loads the label through the package manager. For mirror type 1, when a double-app user
     * existed at startup, the label is passed through getUserBadgedLabel for doubleAppUserId.
     * Returns null for a null ResolveInfo. On an exception it returns whatever had been loaded
     * before the failure, which may be null.
     */
    private String getAppLabel(ResolveInfo app, int mirrorType) {
        String label = null;
        if (app == null) {
            return label;
        }
        PackageManager pm = appContext.getPackageManager();
        try {
            label = app.loadLabel(pm).toString();
            if (isDoubleAppEnabled && mirrorType == 1) {
                UserHandle userHandle = new UserHandle(doubleAppUserId);
                label = (String) pm.getUserBadgedLabel(label, userHandle);
            }
        } catch (Exception e) {
            LogUtils.logInfo(TAG, "getApplicationLabel e = " + e);
        }
        return label;
    }

    /**
     * Drops a null context, null intent or empty action. It then hands the three package actions
     * to handlePackageChange, which are also the only actions registerPackageReceiver subscribes
     * to.
     */
    private class AppChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null || action.equals("")) {
                return;
            }
            LogUtils.logDebug(TAG, "MyAppChangeBroadCast onReceive action:" + action);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                handlePackageChange(intent, action);
            }
        }
    }

    /**
     * Finds which user the event is for and maps it to a mirror type. It then dispatches to the
     * add, remove or replace handler and refreshes both hints. A missing URI, package name or uid
     * ends it early, with no change to either list.
     */
    private void handlePackageChange(Intent intent, String action) {
        Uri data = intent.getData();
        if (data == null) {
            LogUtils.logError(TAG, "get intent data null, return");
            return;
        }
        // For a package: URI, the scheme-specific part is the package name.
        final String pkgName = data.getSchemeSpecificPart();
        final int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        doubleAppUserId = SmartMultWindowUtils.getDoubleAppUserId(this);
        LogUtils.logDebug(TAG, "action packageName:" + pkgName
                + " uid:" + uid + " mDoubleAppUserId:" + doubleAppUserId);
        if (pkgName == null || uid == -1) {
            return;
        }
        // UserHandle.getUserId divides the uid by the per-user range, so uid 1010123 belongs to
        // user 10.
        int userId = UserHandle.getUserId(uid);
        // -10000 marks a missing double-app user, so query it again
        if (doubleAppUserId == -10000) {
            hasDoubleApp = SmartMultWindowUtils.isDoubleAppUserExist(this);
            doubleAppUserId = SmartMultWindowUtils.getDoubleAppUserId(this);
        }
        // Suppose doubleAppUserId is 999. An event for user 999 gives mirror type 1 and an event
        // for user 0 gives 0. While the id is still -10000 after the re-query, every event gives
        // 0.
        int mirrorType = (doubleAppUserId != -10000
                && userId == doubleAppUserId) ? 1 : 0;

        boolean isPackageAvailable = false;
        // Default-added apps skip the availability check. For the rest, an event other than a
        // removal for the double-app user is dropped when the package isn't available to that
        // user. If the query throws, it is only logged and processing goes on.
        if (!FreeformUtils.isDefaultAddedApp(pkgName)) {
            IPackageManager pm = IPackageManager.Stub.asInterface(
                    ServiceManager.getService("package"));
            try {
                // The availability query always names the double-app user, but its result only
                // decides anything when mirrorType is 1.
                isPackageAvailable = pm.isPackageAvailable(pkgName, doubleAppUserId);
                if (!isPackageAvailable && mirrorType == 1
                        && !Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    return;
                }
            } catch (Exception ex) {
                LogUtils.logError(TAG, "processPackageChange-e = " + ex);
            }
        }
        LogUtils.logDebug(TAG, "processPackageChange mirrorType:" + mirrorType);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            onPackageAdded(pkgName, mirrorType);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            onPackageRemoved(pkgName, mirrorType);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            onPackageReplaced(pkgName, mirrorType);
        } else {
            return;
        }

        updateAddedHint();
        updateNoSupportHint();
    }

    /**
     * Calls hideBbkTitleView, declared on VivoBaseActivity, through reflection with access checks
     * lifted so that a non-public method can be reached. A null activity is ignored. Any
     * reflection failure is only logged and leaves the title view as it was.
     */
    public static void hideBbkTitle(VivoBaseActivity activity) {
        try {
            if (activity == null) {
                return;
            }
            Class cls = VivoBaseActivity.class;
            Method method = cls.getDeclaredMethod("hideBbkTitleView");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            LogUtils.logError(TAG, "hideBbkTitleView failed" + e);
        }
    }

    /**
     * Gives each passed view the same tap handler for this entry. getView passes the add button
     * and the icon, so both act as add targets.
     */
    private void bindClickListeners(final AppEntry item,
                                    final NotAddedAppAdapter adapter,
                                    View... views) {
        for (View view : views) {
            view.setOnClickListener(v -> {addAppToAdded(item, adapter, v);});
        }
    }

    /**
     * Applies the same limit and move as the button-only path in getView. It also scrolls the
     * added grid so the newly appended last entry comes into view. updateNoSupportHint runs
     * whether or not the move happened.
     */
    private void addAppToAdded(AppEntry item, NotAddedAppAdapter adapter, View v) {
        if (addedApps.size() >= 20) {
            Toast.makeText(this, appContext.getResources().getString(R.string.string_up_to_twenty_frequently_freeform_apps_can_be_added_os_eleven),
                    Toast.LENGTH_SHORT).show();
        } else {
            addedApps.add(item);
            notAddedApps.remove(item);
            adapter.remove(item);
            notAddedAdapter.notifyDataSetChanged();
            addedAdapter.notifyDataSetChanged();
            updateAddedHint();
            scrollToLastAdded();
        }
        updateNoSupportHint();
    }

    /**
     * Apps without freeform support are ignored. A matching entry, with the same package and
     * mirror type, is dropped from the added list, and the package is appended to the not-added
     * list only if it is not already there. The not-added list is then sorted and saved; the added
     * list is saved only by Finish.
     */
    private void onPackageAdded(String pkgName, int mirrorType) {
        if (!FreeformUtils.getInstance(this.getApplicationContext()).isFreeformSupported(pkgName)) {
            LogUtils.logError(TAG, "the installed app does not support freeform, pkg:" + pkgName);
            return;
        }
        int existAddPos = -1;
        // Each scan in these package handlers keeps the last index whose package and mirror type
        // both match, or -1 when none does.
        for (int i = 0; i < addedApps.size(); i++) {
            AppEntry item = addedApps.get(i);
            if (pkgName.equals(item.pkg) && mirrorType == item.mirror) {
                existAddPos = i;
            }
        }
        if (existAddPos >= 0) {
            addedApps.remove(existAddPos);
            addedAdapter.notifyDataSetChanged();
        }
        int existNotAddPos = -1;
        for (int i = 0; i < notAddedApps.size(); i++) {
            AppEntry item = notAddedApps.get(i);
            if (pkgName.equals(item.pkg) && mirrorType == item.mirror) {
                existNotAddPos = i;
            }
        }
        if (existNotAddPos < 0) {
            AppEntry newAppEntry = new AppEntry(pkgName, mirrorType);
            // Mirror type 1 loads the label and icon for the double-app user rather than the main
            // user.
            if (mirrorType == 0) {
                newAppEntry.title = FreeformUtils.getApplicationLabel(appContext, pkgName, mirrorType, doubleAppUserId, false);
                newAppEntry.icon2 = FreeformUtils.getAppIconByPkgName(appContext, pkgName, true);
            } else if (mirrorType == 1) {
                newAppEntry.title = FreeformUtils.getApplicationLabel(appContext, pkgName, mirrorType, doubleAppUserId, true);
                newAppEntry.icon2 = FreeformUtils.getDoubleInstanceAppIconByPkgName(appContext, pkgName, true, doubleAppUserId);
            }
            notAddedApps.add(newAppEntry);
            FreeformUtils.sortByPinYin(notAddedApps);
            notAddedAdapter.notifyDataSetChanged();
            FreeformUtils.getInstance(appContext).saveNotAddedAppList(notAddedApps);
        } else {
            LogUtils.logDebug(TAG, "The installed app is already exist in NotAddAppList.");
        }
    }

    /**
     * Before an added entry is dropped, its index is stored per mirror type so onPackageReplaced
     * can put it back in the same place. For example, removing B from [A, B, C] stores position 1
     * and leaves [A, C]. There is one slot per mirror type, so a later removal of another package
     * with the same mirror type overwrites it. A matching not-added entry is also removed, and the
     * not-added list is saved.
     */
    private void onPackageRemoved(String pkgName, int mirrorType) {
        if (!FreeformUtils.getInstance(this.getApplicationContext()).isFreeformSupported(pkgName)) {
            LogUtils.logError(TAG, "the removed app does not support freeform, pkg:" + pkgName);
            return;
        }
        int putPos = -1;
        for (int i = 0; i < addedApps.size(); i++) {
            AppEntry item = addedApps.get(i);
            if (pkgName.equals(item.pkg) && mirrorType == item.mirror) {
                putPos = i;
            }
        }
        if (putPos >= 0) {
            if (mirrorType == 0) {
                pendingRestoreSingle = true;
                pendingRestoreSinglePos = putPos;
                pendingRestoreSinglePkg = pkgName;
            } else if (mirrorType == 1) {
                pendingRestoreDouble = true;
                pendingRestoreDoublePos = putPos;
                pendingRestoreDoublePkg = pkgName;
            }
            addedApps.remove(putPos);
            addedAdapter.notifyDataSetChanged();
        }
        int existNotAddPos = -1;
        for (int i = 0; i < notAddedApps.size(); i++) {
            AppEntry item = notAddedApps.get(i);
            if (pkgName.equals(item.pkg) && mirrorType == item.mirror) {
                existNotAddPos = i;
            }
        }
        if (existNotAddPos >= 0) {
            notAddedApps.remove(existNotAddPos);
            notAddedAdapter.notifyDataSetChanged();
            FreeformUtils.getInstance(appContext).saveNotAddedAppList(notAddedApps);
        } else {
            LogUtils.logDebug(TAG, "The installed app is already exist in NotAddAppList.");
        }
    }

    /**
     * On a package update the platform sends removed, then added, then replaced. Trace B at
     * position 1 in [A, B, C]. The removal stores 1 and leaves [A, C]. The added event finds no B
     * in the added list and appends B to the not-added list. Here B is rebuilt and inserted at 1,
     * giving [A, B, C]; its not-added copy is removed and the pending flag is cleared.
     */
    private void onPackageReplaced(String pkgName, int mirrorType) {
        if (!FreeformUtils.getInstance(this.getApplicationContext()).isFreeformSupported(pkgName)) {
            LogUtils.logError(TAG, "the installed app does not support freeform, pkg:" + pkgName);
            return;
        }
        // A pending position recorded for another package belongs to an uninstall, so it is dropped.
        if (mirrorType == 0 && !pkgName.equals(pendingRestoreSinglePkg)) {
            pendingRestoreSingle = false;
        } else if (mirrorType == 1 && !pkgName.equals(pendingRestoreDoublePkg)) {
            pendingRestoreDouble = false;
        }
        // A fresh entry is built rather than reused, so the label and icon come from the updated
        // package.
        if (mirrorType == 0 && pendingRestoreSingle) {
            if (pendingRestoreSinglePos >= 0) {
                AppEntry item = new AppEntry(pkgName, mirrorType);
                item.title = FreeformUtils.getApplicationLabel(appContext, pkgName, mirrorType, doubleAppUserId, false);
                item.icon2 = FreeformUtils.getAppIconByPkgName(appContext, pkgName, true);
                addedApps.add(pendingRestoreSinglePos, item);
                addedAdapter.notifyDataSetChanged();
            }
        } else if (mirrorType == 1 && pendingRestoreDouble) {
            if (pendingRestoreDoublePos >= 0) {
                AppEntry item = new AppEntry(pkgName, mirrorType);
                item.title = FreeformUtils.getApplicationLabel(appContext, pkgName, mirrorType, doubleAppUserId, true);
                item.icon2 = FreeformUtils.getDoubleInstanceAppIconByPkgName(appContext, pkgName, true, doubleAppUserId);
                addedApps.add(pendingRestoreDoublePos, item);
                addedAdapter.notifyDataSetChanged();
            }
        }

        int existPos = -1;
        for (int i = 0; i < notAddedApps.size(); i++) {
            AppEntry item = notAddedApps.get(i);
            if (pkgName.equals(item.pkg) && mirrorType == item.mirror) {
                existPos = i;
            }
        }
        // The not-added copy is removed only while a restore is pending. For an updated app that
        // was never in the added list, the not-added list is just refreshed and saved.
        if (existPos >= 0) {
            if (mirrorType == 0 && pendingRestoreSingle) {
                notAddedApps.remove(existPos);
                pendingRestoreSingle = false;
            } else if (mirrorType == 1 && pendingRestoreDouble) {
                notAddedApps.remove(existPos);
                pendingRestoreDouble = false;
            }
            notAddedAdapter.notifyDataSetChanged();
            FreeformUtils.getInstance(appContext).saveNotAddedAppList(notAddedApps);
        } else {
            LogUtils.logDebug(TAG, "The update app is not found in NotAddAppList.");
        }
    }

    /**
     * Order matters here. Views are looked up before loadAppLists because loadDefaultAppList sets
     * the no-support hint's visibility. loadAppLists runs before the adapters are built because it
     * may replace the list objects those adapters must hold.
     */
    private void initViews() {
        hideBbkTitle(this);
        titleView = findViewById(R.id.freeform_edit_app_list_titleView);
        titleView.showLeftButton();
        titleView.setLeftButtonText(appContext.getResources().getString(R.string.string_vivo_smartmultiwindow_cancel));
        titleView.showRightButton();
        titleView.setRightButtonText(appContext.getResources().getString(R.string.string_vivo_smartmultiwindow_finish));
        titleView.setCenterText(appContext.getResources().getString(R.string.string_edit_frequently_freeform_apps_os_eleven));
        titleView.getRightButton().setTextColor(this.getResources().getColor(R.color.freeform_edit_app_list_title_button_color));
        titleView.getLeftButton().setTextColor(this.getResources().getColor(R.color.freeform_edit_app_list_title_button_color));
        divider = findViewById(R.id.freeform_edit_app_list_divider);
        notAddedAppsHintText = (TextView) findViewById(R.id.freeform_edit_app_list_not_added_apps_hint_text);
        noSupportAppsHintText = (TextView) findViewById(R.id.freeform_edit_app_list_no_support_apps_hint_text);
        longPressDragHint = (TextView) findViewById(R.id.freeform_edit_app_list_long_press_drag);
        clickToAddTextView = (TextView) findViewById(R.id.freeform_edit_app_list_click_to_add_text_view);
        addedRecyclerView = (RecyclerView) findViewById(R.id.freeform_edit_app_list_added_recycler_view);
        notAddedGridView = (GridView) findViewById(R.id.freeform_edit_app_list_not_added_grid_view);
        clickToAddTextView.setText(appContext.getResources().getString(R.string.string_click_to_add_freeform_apps_os_eleven));
        isDoubleAppEnabled = SmartMultWindowUtils.isDoubleAppUserExist(appContext);
        initialDoubleAppUserId = SmartMultWindowUtils.getDoubleAppUserId(appContext);
        applyNightMode();
        setTitleListeners();
        loadAppLists();
        // With five columns, 10 entries fill two rows, which is the threshold scrollToLastAdded
        // checks.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, 5, GridLayoutManager.VERTICAL, false);
        addedRecyclerView.setLayoutManager(gridLayoutManager);
        addedAdapter = new AddedAppAdapter(this, R.layout.freeform_edit_app_list_added_item, addedApps);
        addedRecyclerView.setAdapter(addedAdapter);
        notAddedAdapter = new NotAddedAppAdapter(this, R.layout.freeform_edit_app_list_not_added_item, notAddedApps);
        notAddedGridView.setAdapter(notAddedAdapter);
        // Drag reordering is attached to the added grid only; the not-added GridView has no drag
        // support.
        itemTouchHelper = new ItemTouchHelper(new DragCallback());
        itemTouchHelper.attachToRecyclerView(addedRecyclerView);
        updateAddedHint();
        updateNoSupportHint();
    }

    /**
     * With no added apps, the empty-list hint shows and the drag hint becomes INVISIBLE, so its
     * space is kept. Otherwise the empty hint is GONE and the drag hint shows.
     */
    private void updateAddedHint() {
        if (notAddedAppsHintText != null) {
            if (addedApps.isEmpty()) {
                notAddedAppsHintText.setText(appContext.getResources().getString(R.string.string_no_freeform_apps_added_os_eleven));
                notAddedAppsHintText.setVisibility(View.VISIBLE);
                longPressDragHint.setVisibility(View.INVISIBLE);
            } else {
                notAddedAppsHintText.setVisibility(View.GONE);
                longPressDragHint.setText(appContext.getResources().getString(R.string.string_long_press_and_drag_to_adjust_the_sort_of_freeform_apps_os_eleven));
                longPressDragHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the nothing-can-be-added text only when the not-added list is empty, for example once
     * every listed app has been moved into the added list.
     */
    private void updateNoSupportHint() {
        if (notAddedApps.size() > 0) {
            this.noSupportAppsHintText.setVisibility(View.GONE);
        } else {
            this.noSupportAppsHintText.setText(appContext.getResources().getString(R.string.string_no_freeform_apps_can_be_added_os_eleven));
            this.noSupportAppsHintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the divider is passed to NightModeHelper, and only when MultiWindowConfig reports night
     * mode support.
     */
    private void applyNightMode() {
        if (MultiWindowConfig.getInstance().isNightModeSupported()) {
            LogUtils.logDebug(TAG, "initView set night mode");
            NightModeHelper.setNightMode(divider, 0);
        }
    }

    /**
     * A long press starts a drag in any of the four directions. Swipe flags are 0, so items cannot
     * be swiped away.
     */
    public class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
        /**
         * Moves the entry within addedApps itself, so the order saved by Finish matches the order
         * shown. For example, dragging A from 0 onto 2 in [A, B, C, D] removes A to leave [B, C,
         * D], then inserts it at 2 to give [B, C, A, D].
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int fromPos = source.getAdapterPosition();
            int toPos =  target.getAdapterPosition();
            AppEntry fromItem = addedApps.get(fromPos);
            addedApps.remove(fromPos);
            addedApps.add(toPos, fromItem);
            addedAdapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any active drag dims the picked item to 0.3 alpha. clearView restores full alpha
            // when the gesture ends.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder.itemView.setAlpha(0.3f);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setAlpha(1.0f);
            // After the drop, every item is rebound in addition to the notifyItemMoved calls made
            // during the drag.
            addedAdapter.notifyDataSetChanged();
            super.clearView(recyclerView, viewHolder);
        }
    }

    /**
     * After the first edit, both lists are rebuilt from the saved package names and mirror types,
     * keeping only what getEnableListByPkgNameAndMirrorType returns, and the not-added list is
     * sorted. If both come back empty, the stored data is cleared and the defaults are loaded
     * instead, as on the first edit.
     */
    private void loadAppLists() {
        defaultListPending = FreeformUtils.isFirstEditAddedAppList(appContext);
        if (!defaultListPending) {
            addedApps = new ArrayList<AppEntry>();
            ArrayList<String> nameList = FreeformUtils.getInstance(appContext).readStringList("KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME");
            ArrayList<Integer> mirrorTypeList = FreeformUtils.getInstance(appContext).readIntList("KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE");
            addedApps.addAll(FreeformUtils.getEnableListByPkgNameAndMirrorType(appContext, nameList, mirrorTypeList));
            notAddedApps = new ArrayList<AppEntry>();
            nameList = FreeformUtils.getInstance(appContext).readStringList("KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME");
            mirrorTypeList = FreeformUtils.getInstance(appContext).readIntList("KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE");
            notAddedApps.addAll(FreeformUtils.getEnableListByPkgNameAndMirrorType(appContext, nameList, mirrorTypeList));
            FreeformUtils.sortByPinYin(notAddedApps);
            if (addedApps.isEmpty() && notAddedApps.isEmpty()) {
                LogUtils.logInfo(TAG, "edit app list is null");
                FreeformUtils.clearAppListData();
            } else {
                return;
            }
        }
        loadDefaultAppList();
    }

    /**
     * Fills the added list from the default package list and the not-added list from installed
     * freeform-capable apps. It saves both and clears the first-edit flag, so the next visit reads
     * the saved lists. notAddedApps is empty on both paths that reach here, so addAll does not
     * duplicate entries.
     */
    private void loadDefaultAppList() {
        ArrayList<String> nameList = FreeformUtils.getInstance(appContext).readStringList("KEY_DEFAULT_ADDED_EDIT_APP_LIST");
        if (!addedApps.isEmpty()) {
            addedApps.clear();
        }
        addedApps.addAll(FreeformUtils.getEnableListByPkgName(appContext, nameList));
        FreeformUtils.getInstance(appContext).saveAddedAppList(addedApps);
        notAddedApps.addAll(FreeformUtils.getInstalledFreeformEnableList(appContext));
        FreeformUtils.sortByPinYin(notAddedApps);
        if (notAddedApps.isEmpty()) {
            noSupportAppsHintText.setVisibility(View.VISIBLE);
        } else {
            noSupportAppsHintText.setVisibility(View.GONE);
        }
        FreeformUtils.getInstance(appContext).saveNotAddedAppList(notAddedApps);
        FreeformUtils.setFirstEditAddedAppListFlag(appContext, 0);
    }

    /**
     * Scrolls only when there are more than 10 entries. For example, the 11th added app starts a
     * third row in the five-column grid and may be out of view.
     */
    private void scrollToLastAdded() {
        if (addedRecyclerView != null && addedAdapter != null && addedApps.size() > 10) {
            addedRecyclerView.scrollToPosition(addedAdapter.getItemCount() - 1);
        }
    }

    /**
     * Cancel finishes without saving. Finish saves both lists, reports the added list through
     * StatsReporter and then finishes. Package events may already have saved the not-added list
     * while the screen was open.
     */
    void setTitleListeners() {
        titleView.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FreeformUtils.getInstance(appContext).saveAddedAppList(addedApps);
                FreeformUtils.getInstance(appContext).saveNotAddedAppList(notAddedApps);
                notAddedAdapter.notifyDataSetChanged();
                StatsReporter.reportAppList(addedApps);
                finish();
            }
        });
    }

    /**
     * Registers on the application context for UserHandle.ALL, so events for the double-app user
     * arrive as well as the main user's. The package data scheme is needed because these
     * broadcasts carry a package: URI, which a filter without a scheme would not match. No handler
     * is passed, so onReceive runs on the main thread, the same thread that edits the lists.
     */
    public void registerPackageReceiver() {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        receiver = new AppChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        getApplicationContext().registerReceiverAsUser(receiver, UserHandle.ALL, intentFilter, null, null);
    }

    /**
     * The flag is cleared before unregistering. onDestroy calls this so that the receiver
     * registered on the application context does not outlive the activity.
     */
    public void unregisterPackageReceiver() {
        if (!receiverRegistered) {
            return;
        }
        receiverRegistered = false;
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
        }
    }

    /**
     * Reloads the divider color resource so it follows the new configuration, for example after a
     * night mode switch.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.logInfo(TAG, "onConfigurationChanged");
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.settings_solid_divider));
        }
    }

    /**
     * isSupportScroll selects the system-window layout and isExpandClickHotArea widens the tap
     * targets. Both default to false, and a null intent gets the standard layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LogUtils.logInfo(TAG, "intent:" + intent);
        if (intent != null) {
            boolean isSupportScroll = intent.getBooleanExtra("isSupportScroll", false);
            expandClickHotArea = intent.getBooleanExtra("isExpandClickHotArea", false);
            if (isSupportScroll) {
                setContentView(R.layout.activity_about_freeform_edit_app_list_for_system_window);
            } else {
                setContentView(R.layout.activity_about_freeform_edit_app_list);
            }
        } else {
            setContentView(R.layout.activity_about_freeform_edit_app_list);
        }
        // appContext must be set before initViews, which reads resources and utilities through it.
        appContext = this.getApplicationContext();
        // Registering before initViews does no harm, because main-thread broadcasts cannot be
        // handled until onCreate returns, and by then the adapters exist.
        registerPackageReceiver();
        initViews();
    }

    @Override
    protected void onDestroy() {
        unregisterPackageReceiver();
        super.onDestroy();
    }
}
