/*
 * Turns a ResolveInfo into an app icon Bitmap through IconProcessUtils, using the Context and
 * PackageManager given at construction, and returns null when either of them is missing.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;

public class ShortcutIconLoader {

    private Context mContext = null;
    private PackageManager mPackageManager = null;

    public ShortcutIconLoader(Context context, PackageManager pm) {
        mContext = context;
        mPackageManager = pm;
    }

    public final Bitmap getIcon(ResolveInfo resolveInfo) {
        // Same as getIconBitmap with the shadow turned on.
        return getIconBitmap(resolveInfo, true);
    }

    public final Bitmap getIconBitmap(ResolveInfo resolveInfo, boolean isUseShadow) {
        // A null ResolveInfo, context or package manager yields null instead of an exception.
        if (resolveInfo == null || mContext == null || mPackageManager == null) {
            return null;
        }
        // The drawable is loaded through the PackageManager and processed together with the
        // activity's package name.
        return IconProcessUtils.createIconBitmap2(
                mContext,
                resolveInfo.loadIcon(mPackageManager),
                resolveInfo.activityInfo.packageName, isUseShadow);
    }

    public final Bitmap getShortcutIcon(ResolveInfo resolveInfo) {
        // Uses a different IconProcessUtils path with its flag set to true; it logs and returns
        // null when the context or package manager is missing.
        if (mContext == null || mPackageManager == null) {
            LogUtils.error("ShortcutInfo", "mContext = " + mContext + "mPackageManager = " + mPackageManager);
            return null;
        }
        return IconProcessUtils.getResolveInfoIcon(resolveInfo, mContext, true);
    }
}
