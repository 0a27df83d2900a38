/*
 * Represents one launcher item, carrying a launch intent, an icon bitmap and display flags on top
 * of the shared ItemInfo fields. Items are built empty (item type 31), copied from another item,
 * or filled from a PackageManager ResolveInfo. setLauncherComponent builds the MAIN/LAUNCHER
 * intent, and loadFromResolveInfo or loadIconFromResolve then set the title and icon. Item type 33
 * takes its own branch throughout: a user-badged label and IconProcessUtils.getResolveInfoIcon.
 * Every other type goes through the theme check, which picks between getMaskedIcon and
 * createIconBitmap2.
 */
package com.vivo.smartmultiwindow.minilauncher2.spirit;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class ShortcutInfo2 extends ItemInfo {
    public Bitmap mIcon;
    public Intent launchIntent;
    public Intent.ShortcutIconResource iconResource;
    public boolean isCustomIcon;
    public boolean isHidden = false;
    public int mode = 0;
    public boolean isPinned = false;
    public boolean isDisabled = false;

    public ShortcutInfo2() {
        super();
        this.itemType = 31;
    }

    /**
     * The launch intent and icon resource are copied into new objects, but mIcon keeps the same
     * Bitmap reference as the source. isPinned and isDisabled are not copied, so they keep their
     * defaults of false.
     */
    public ShortcutInfo2(ShortcutInfo2 info) {
        super(info);
        title = info.title.toString();
        launchIntent = info.launchIntent == null ? null : new Intent(info.launchIntent);
        if (info.iconResource != null) {
            iconResource = new Intent.ShortcutIconResource();
            iconResource.packageName = info.iconResource.packageName;
            iconResource.resourceName = info.iconResource.resourceName;
        }

        mIcon = info.mIcon;
        isCustomIcon = info.isCustomIcon;
        mode = info.mode;
        isHidden = info.isHidden;
        this.gridSlot = info.gridSlot;
    }

    /**
     * Copies every field from the source, then replaces its itemType with the one given.
     */
    public ShortcutInfo2(ShortcutInfo2 info, int type) {
        this(info);
        this.itemType = type;
    }

    /**
     * Returns null when the package is not installed, and callers keep their current title in that
     * case. Otherwise it takes the application label and passes it through getUserBadgedLabel for
     * the user id from SmartMultWindowUtils.getDoubleAppUserId.
     */
    private String getBadgedAppLabel(Context context, String packageName) {
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("minilauncher2.ShortcutInfo", "pkg: " + packageName + " not found");
            return null;
        }
        String label = context.getPackageManager().getApplicationLabel(info).toString();
        UserHandle handle = new UserHandle(SmartMultWindowUtils.getDoubleAppUserId(context));
        label = context.getPackageManager().getUserBadgedLabel(label, handle).toString();
        return label;
    }

    /**
     * setFlags replaces any flags already on the intent. The item type becomes 30 for every type
     * except 33, so passing 31 still yields 30.
     */
    public final void setLauncherComponent(ComponentName component, int flags, int type) {
        this.launchIntent = new Intent(Intent.ACTION_MAIN);
        this.launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.launchIntent.setComponent(component);
        this.launchIntent.setFlags(flags);
        this.itemType = 30;
        if (type == 33) {
            this.itemType = type;
        }
    }

    @Override
    public void toContentValues(Context context, ContentValues values) {
        super.toContentValues(context, values);
    }

    /**
     * Does nothing when resolveInfo or manager is null, and then mIcon keeps its previous value.
     * Theme info is loaded first because getThemeId is read afterwards. The masked-icon path is
     * taken only when the theme id is 2 and the package starts with "com.google.android." or
     * equals "com.android.chrome".
     */
    public final void loadIconFromResolve(Context context, PackageManager manager, ResolveInfo resolveInfo, int type) {
        IconProcessUtils.loadThemeInfo();
        boolean mask = false;
        if (resolveInfo != null && manager != null) {
            if(33 == type) {
                mIcon = IconProcessUtils.getResolveInfoIcon(resolveInfo,context,mask);
            } else {
                String pkg = resolveInfo.activityInfo.packageName;
                if (IconProcessUtils.getThemeId() == 2 &&
                        (pkg.startsWith("com.google.android.") || pkg.equals("com.android.chrome"))) {
                    IconProcessUtils.setIsForTS(true);
                    mIcon = IconProcessUtils.getMaskedIcon(resolveInfo.loadIcon(manager),context);
                }else{
                    mIcon = IconProcessUtils.createIconBitmap2(context,resolveInfo.loadIcon(manager),pkg,mask);
                }

            }
        }
    }

    /**
     * The title is resolved in order: the activity label, then the cursor string at iconIndex,
     * then the component class name. For example, with no label and no cursor the title becomes
     * the activity's class name. The iconResourceIndex and usingFallbackIconIndex arguments are
     * not read here.
     */
    public final void loadFromResolveInfo(Context context, PackageManager manager,
                                     ResolveInfo resolveInfo, Cursor c, int iconIndex, int iconResourceIndex,
                                     int usingFallbackIconIndex, int type) {

        IconProcessUtils.loadThemeInfo();
        boolean mask = false;
        if (resolveInfo == null || manager == null) {
            return;
        }

        ComponentName componentname = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

        if (resolveInfo != null) {
            title = resolveInfo.activityInfo.loadLabel(manager);

        }

        if (title == null && c != null) {
            title = c.getString(iconIndex);
        }
        if (title == null) {
            title = componentname.getClassName();
        }

        // For type 33 the badged label replaces the title only when the package lookup succeeds.
        if (33 == type) {
            String badgedLabel = getBadgedAppLabel(context, componentname.getPackageName());
            if (badgedLabel != null) {
                title = badgedLabel;
            }
            mIcon = IconProcessUtils.getResolveInfoIcon(resolveInfo,context,mask);
        } else {
            Drawable icon = resolveInfo.loadIcon(manager);
            // A default-looking activity icon is swapped for the application icon. If that lookup
            // throws, the default icon is kept and still processed below.
            if (icon != null && manager.isDefaultApplicationIcon(icon)) {
                try {
                    LogUtils.logWarn("minilauncher2.ShortcutInfo", "package: " + resolveInfo.activityInfo.packageName + " get icon fail, try to get application icon.");
                    icon = manager.getApplicationIcon(resolveInfo.activityInfo.packageName);
                } catch (Exception e) {
                    LogUtils.logWarn("minilauncher2.ShortcutInfo", "package: " + resolveInfo.activityInfo.packageName + " error");
                }
            }
            String pkg = resolveInfo.activityInfo.packageName;
            if (IconProcessUtils.getThemeId() == 2 &&
                    (pkg.startsWith("com.google.android.") || pkg.equals("com.android.chrome"))) {
                IconProcessUtils.setIsForTS(true);
                mIcon = IconProcessUtils.getMaskedIcon(icon, context);
            }else{
                mIcon = IconProcessUtils.createIconBitmap2(context,icon,pkg,mask);
            }
        }
    }

    public void setIconBitmap(Bitmap bitmap) {
        mIcon = bitmap;
    }

    public void setShortcutIcon(ShortcutIcon shortcutIcon) {
        setBoundIcon((ItemIcon) shortcutIcon);
    }

    public ShortcutIcon getShortcutIcon() {
        return (ShortcutIcon)getBoundIcon();
    }

    public Bitmap getIconBitmap() {
        return mIcon;
    }

    /**
     * Hands the launch intent to ItemInfo.getPackageNameFromIntent and returns whatever it
     * produces.
     */
    public String getIntentUri() {
        return ItemInfo.getPackageNameFromIntent(launchIntent);
    }

    @Override
    public String toString() {
        return new StringBuilder().append("ShortcutInfo(title=").append(title.toString()).append("intent=")
                .append(launchIntent).append("id=").append(this.itemId).append(" type=").append(this.itemType)
                .append(" container=").append(this.container).append(" screen=").append(this.screen).append(" cellX=")
                .append(this.cellX).append(" cellY=").append(this.cellY).append(" spanX=").append(this.spanX)
                .append(" spanY=").append(this.spanY).append(" tPos = ").append(this.gridSlot)
                .append(" isGesture=").append(this.isGesture)
                .append(" dropPos=").append(this.dropPos == null ? "NULL" : this.dropPos.toString())
                .append(")").toString();
    }
}
