/*
 * Binds AppEntry items to grid cells that each show an app label and icon. The constructor reads
 * once whether a second-instance app user exists and what its user id is. getView then uses each
 * entry's mirror value to choose between the normal label and icon and a user-badged label with
 * the second-instance icon. Cells are recycled through a ViewHolder stored as the view tag.
 */
package com.vivo.smartmultiwindow.floatlauncher.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.List;

/**
 * This is a raw ArrayAdapter, so items are held as Object and cast back to AppEntry by getAppItem
 * and getPosition; passing any other type fails with ClassCastException.
 */
public class AppListAdapter extends ArrayAdapter {
    private static final String TAG = "a";
    private Context context;
    private List<AppEntry> apps;
    private int itemLayoutRes;
    private boolean showUserBadge = false;
    private int userId;

    public AppListAdapter(Context context, int resource, List apps) {
        super(context, resource, apps);
        this.context = context;
        this.apps = apps;
        this.itemLayoutRes = resource;
        // Both values are read only here, so a later change to the second user is not seen until a
        // new adapter is built.
        showUserBadge = SmartMultWindowUtils.isDoubleAppUserExist(context);
        userId = SmartMultWindowUtils.getDoubleAppUserId(context);
    }

    /**
     * Returns null for null info. The badge is added only when a second user exists and mirror is
     * 1. Any exception is logged and the label obtained so far is returned, which is null if
     * loadLabel itself failed.
     */
    private String getAppLabel(ResolveInfo info, int mirror) {
        String label = null;
        if (info == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            label = info.loadLabel(pm).toString();
            if (showUserBadge) {
                if (mirror == 1) {
                    label = (String) pm.getUserBadgedLabel(label, new UserHandle(userId));
                }
            }
        } catch (Exception e) {
            LogUtils.logInfo(TAG, "getApplicationLabel e = " + e);
        }
        return label;
    }

    public int indexOfApp(AppEntry info) {
        return super.getPosition(info);
    }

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
        return indexOfApp((AppEntry) item);
    }

    private class ViewHolder {
        private TextView title;
        private ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View currentView;
        // The entry is fetched before the view is set up, so a null entry still returns an
        // inflated cell.
        AppEntry editAppListItem = getAppItem(position);
        Bitmap bmpIcon = null;
        // A new cell stores its holder as the tag; a recycled cell is assumed to come from this
        // branch, since getTag must yield a ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            currentView = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
            holder.icon = (ImageView) currentView.findViewById(R.id.iv_app_icon);
            holder.title = (TextView) currentView.findViewById(R.id.tv_app_title);
            currentView.setTag(holder);
        } else {
            currentView = convertView;
            holder = (ViewHolder) currentView.getTag();
        }
        if (editAppListItem == null) {
            LogUtils.logError(TAG, "editAppListItem is null ,return");
            return currentView;
        }

        ResolveInfo info = editAppListItem.resolveInfo;
        int mirros = editAppListItem.mirror;
        String label = getAppLabel(info, mirros);
        com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(holder.title, 0);
        holder.title.setText(label);
        // The title is black while the freeform flag is set and white otherwise.
        holder.title.setTextColor(FreeformUtils.sFreeformEnabled ? Color.BLACK : Color.WHITE);
        // Mirror 0 loads the normal icon and 1 loads the second-instance icon for userId. Any
        // other value leaves bmpIcon null, as does a failed load, and the default drawable is
        // shown.
        if (mirros == 0) {
            bmpIcon = FreeformUtils.getAppIconByPkgName(context,
                    editAppListItem.pkg, false);
        } else if (mirros == 1) {
            bmpIcon = FreeformUtils.getDoubleInstanceAppIconByPkgName(context,
                    editAppListItem.pkg, false, userId);
        }

        if (bmpIcon != null) {
            holder.icon.setImageBitmap(bmpIcon);
        } else {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.float_msg_head_default));
        }
        return currentView;
    }
}
