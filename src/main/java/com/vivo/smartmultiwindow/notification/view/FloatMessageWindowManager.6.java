package com.vivo.smartmultiwindow.notification.view;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatMessageWindowManager {

    private ShortcutIconLoader iconLoader = null;
    /**
     * Both stay at -1 until updateScale computes them.
     */
    private float xScale = -1.0F, yScale = -1.0F;
    private SharedPreferences prefs;
    private TextView notiNumText;
    private Context context;
    private int inscribedTop = 0, floatTopOffset = 0;
    private boolean alwaysFullDisplay = true;
    int currentState = 0;

    private ArrayList<String> messageAppList, blackList,  hiddenList, cachedPkgList, activityFullScreenNotFloatList;
    private static String SPLIT_MODE_POSITION_X_KEY = "SplitModePositionX";
    private static String SPLIT_MODE_POSITION_Y_KEY = "SplitModePositionY";
    /**
     * Defaults to true when the property is unset.
     */
    public static boolean debugEnabled = SystemProperties.getBoolean(
            "persist.vivo.multiwindow_debug_minilauncher_recent", true);

    private IndicatorObserver indicatorObserver;
    private int indicator;
    private SystemServicesProxy recentsTaskManager;
    private List<ResolveInfo> resolveInfoList;
    private HashMap<String, ResolveInfo> resolveInfoMap;
    private AlwaysFullDisplayObserver alwaysFullDisplayObserver;

    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context param1Context, Intent param1Intent) {
            // Locale changes call initViewsWithText, and theme or icon-radius changes empty
            // appIconCache. Other actions are ignored.
            String str1 = param1Intent.getAction();
            String str2 = str1;
            if ("android.intent.action.LOCALE_CHANGED".equals(str2)) {
                LogUtils.logDebug("FloatMessageWindowManager", "ACTION_LOCALE_CHANGED initWhiteList");
                FloatMessageWindowManager.this.initViewsWithText();
            } else if ("intent.action.theme.changed"
                    .equals(str2) ||
                    "vivo.intent.action.ICON_RADUIS_CHANGE".equals(str2)) {
                if (appIconCache != null)
                    appIconCache.clear();
            }
        }
    }


    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver (Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Any change re-reads the gesture mode; the uri is not checked.
            indicator = SmartMultWindowUtils.getNavigationGestureMode(context);
            LogUtils.logInfo("FloatMessageWindowManager","IndicatorObserver mIndicator = " + indicator);
        }
    }

    class AlwaysFullDisplayObserver extends ContentObserver {
        public AlwaysFullDisplayObserver (Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only the value 1 means true, and an absent setting reads as 0. Until the first
            // change the field keeps its initial true.
            alwaysFullDisplay = 1 == Settings.System.getInt(context.getContentResolver(), "always_full_screen_display", 0);
            LogUtils.logInfo("FloatMessageWindowManager", "AlwaysFullDisplayObserver mAlwaysFullDisplay = " + alwaysFullDisplay);
        }
    }

    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }


    private HashMap<String,Integer> iconIndexMap;
    private HashMap<String, Integer> abandonAppMap;
    private ArrayList<AbandonAppInfo> tempMsgPkgList;
    private static String ABANDON_PKG_NAME_KEY = "mabandon_pkg_name";
    private static int STATE_NONE = 0;

    /**
     * The maps and the resolve list are emptied but kept. blackList, hiddenList and cachedPkgList
     * are also set to null, and initWhiteList recreates the first two. messageAppList and
     * activityFullScreenNotFloatList are left untouched.
     */
    private void clearAllContainers() {
        if (abandonAppMap != null) {
            abandonAppMap.clear();
        }

        LogUtils.logInfo("FloatMessageWindowManager","clearAllContainer--mTempleMsgPkgList=" + tempMsgPkgList);
        if (tempMsgPkgList != null) {
            tempMsgPkgList.clear();
        }

        if (iconIndexMap != null) {
            iconIndexMap.clear();
        }

        if (extraMap != null) {
            extraMap.clear();
        }

        if (itemInfoMap != null) {
            itemInfoMap.clear();
        }

        if (resolveInfoList != null) {
            resolveInfoList.clear();
        }

        if (resolveInfoMap != null) {
            resolveInfoMap.clear();
        }
        if (blackList != null) {
            blackList.clear();
            blackList = null;
        }
        if (hiddenList != null) {
            hiddenList.clear();
            hiddenList = null;
        }
        if (cachedPkgList != null) {
            cachedPkgList.clear();
            cachedPkgList = null;
        }
    }

    private WindowManager.LayoutParams deleteLayoutParams;
    private WindowManager windowManager;
    private RelativeLayout bgLayout;
    private boolean bgLayoutAdded = false;
    private boolean floatMessageViewAdded = false;
    private ContentResolver contentResolver;
    private FloatMessageView floatMessageView;

    private PackageManager packageManager;
    private WindowManager.LayoutParams layoutParams;

    private Rect earphoneRect = new Rect();
    private DisplayMetrics displayMetrics;
    private int screenWidth, screenHeight, iconPadding;
    private int[] locationOnScreen = new int[2];
    private HashMap<String, AppInfoItem> itemInfoMap;

    private HashMap extraMap;

    private void addRootView() {
        // bgLayoutAdded prevents a second addView of the same view, which WindowManager rejects
        // with an exception.
        if (this.windowManager != null && !bgLayoutAdded) {
            // Adds SYSTEM_UI_FLAG_HIDE_NAVIGATION, SYSTEM_UI_FLAG_FULLSCREEN and
            // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN (0x2 | 0x4 | 0x400) on top of the bits already set,
            // so existing flags are kept.
            int i = bgLayout.getSystemUiVisibility() | (0x6 | 0x400);
            bgLayout.setSystemUiVisibility(i);
            this.windowManager.addView(bgLayout, this.deleteLayoutParams);
            this.bgLayout.setVisibility(View.VISIBLE);
            bgLayoutAdded = true;
        }
    }

    /**
     * Sets the real display size to match the current rotation. In portrait the smaller side
     * becomes the width; in landscape the larger side does. For a 1080x2400 panel in landscape
     * this gives width 2400 and height 1080. With a null windowManager the previous sizes are
     * kept. iconPadding ends up as the longer side, which is 2400 in that example.
     */
    private void updateScreenSize() {
        if (this.displayMetrics == null) {
            this.displayMetrics = new DisplayMetrics();
        }
        if(this.windowManager != null) {
            this.windowManager.getDefaultDisplay().getRealMetrics(this.displayMetrics);
            this.screenWidth = this.displayMetrics.widthPixels;
            this.screenHeight = this.displayMetrics.heightPixels;
            boolean bool = isPortraitMode();
            if (bool) {
                int i = this.screenWidth;
                int j = this.screenHeight;
                if (i > j) {
                    this.screenWidth = j;
                    this.screenHeight = i;
                }
            } else {
                int i = this.screenWidth;
                int j = this.screenHeight;
                if (i < j) {
                    this.screenWidth = j;
                    this.screenHeight = i;
                }
            }
        }
        int i = this.screenWidth;
        int j = this.screenHeight;
        if (i > j)
            j = i;
        this.iconPadding = j;
    }

    /**
     * Stores the window position as a fraction of the screen. For example, x 540 on a 1080-wide
     * screen gives 0.5. Relies on updateScreenSize having set the sizes first.
     */
    private void updateScale() {
        this.xScale = (float) this.layoutParams.x / this.screenWidth;
        this.yScale = (float) this.layoutParams.y / this.screenHeight;
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mLayoutParams.x=" + this.layoutParams.x);
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mScreenW=" + this.screenWidth);
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mXscale=" + this.xScale);
        LogUtils.logVerbose("FloatMessageWindowManager", "updeateScale--mYscale=" + this.yScale);
    }

    /**
     * Copies apps and counts from the list view and refreshes it. Without a list view nothing
     * changes.
     */
    private void updateMessageList() {
            FloatWindowBigView messageListView = FloatMessageWindowManager2.getMessageListView();
            if (messageListView != null) {
                setMsgList(messageListView.getOnApps(), messageListView.getOnAppsMap());
                messageListView.refreshAdapter();
                return;
            }
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-updateMessageList-messageListView is NULL, RUTURN!!!");

    }

    private boolean isPortraitMode() {
            int i = StackDividerProvider.getInstance().getRotation2();
            return (i == 0 || i == 2);
    }

    /**
     * Returns the value reduced by the navigation bar height only when all of these hold: rotation
     * 3, not restricted, gesture navigation on, and the bar not on the right. Otherwise the value
     * is returned unchanged.
     */
    private int getAdjustedPosition(int paramInt) {
        int rotation = StackDividerProvider.getInstance().getRotation2();
        if (!AppConfig.isRestricted() && 3 == rotation && this.recentsTaskManager.isNavigationGestureOn() && !this.recentsTaskManager.isNavBarPositionRight(this.context))
            paramInt -= SmartMultWindowUtils.getNavigationBarHeight(this.context);
        return paramInt;
    }

    private void setFloatMsgViewParams() {
            LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgViewParam");
            if (layoutParams != null && this.context != null) {
                // 296 is FLAG_LAYOUT_IN_SCREEN | FLAG_NOT_TOUCH_MODAL | FLAG_NOT_FOCUSABLE (0x100
                // | 0x20 | 0x8). The window takes no key focus, and touches outside it go to the
                // windows behind. This assignment replaces any flags set before.
                layoutParams.flags = 296;
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-setFloatMsgViewParam-mLayoutParams = " + this.layoutParams + ", mContext = " + this.context);
            }
    }

    private void updateFloatMsgViewFlags() {
            LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgViewFlagInternal-mFloatMessageViewAdded = " + this.floatMessageViewAdded);
            if (this.windowManager != null && this.floatMessageView != null && this.layoutParams != null) {
                // updateViewLayout throws for a view that is not attached, so flags are only
                // pushed once the view has been added.
                if (this.floatMessageViewAdded) {
                    setFloatMsgViewParams();
                    this.windowManager.updateViewLayout(this.floatMessageView, this.layoutParams);
                }
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-setFloatMsgViewParam-mWindowManager = " + this.windowManager + ", mFloatMessageView = " + this.floatMessageView + ", mLayoutParams = " + this.layoutParams);
            }
    }

    /**
     * Makes sure every message app has two entries, keyed "<pkg>:0" and "<pkg>:1", and resets both
     * counts to 0. Existing items are reused, so only their count changes. When resolveInfoMap has
     * no entry for the package, the new item gets a null ResolveInfo.
     */
    private void initItemInfoListMap() {
            LogUtils.logInfo("FloatMessageWindowManager", "initMItemInfoListMap.");
            if (this.messageAppList != null && this.itemInfoMap != null) {
                for (String pkg : this.messageAppList) {
                    String key = pkg + ":0";
                    AppInfoItem info = this.itemInfoMap.get(key);
                    if (info == null) {
                        info = new AppInfoItem(this.resolveInfoMap.get(pkg), 1);
                        info.instanceId = 0;
                        key = pkg + ":" + info.instanceId;
                        this.itemInfoMap.put(key, info);

                    }
                    info.notificationNum = 0;

                    key = pkg + ":1";
                    info = this.itemInfoMap.get(key);
                    if (info == null) {
                        info = new AppInfoItem(this.resolveInfoMap.get(pkg), 1);
                        info.instanceId = 1;
                        key = pkg + ":" + info.instanceId;
                        this.itemInfoMap.put(key, info);
                    }
                    info.notificationNum = 0;
                }
                LogUtils.logInfo("FloatMessageWindowManager", "initMItemInfoListMap-mItemInfoListMap.size() = " + this.itemInfoMap.size());
                LogUtils.logInfo("FloatMessageWindowManager", "initMItemInfoListMap-mItemInfoListMap = " + this.itemInfoMap.toString());
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-initMItemInfoListMap-mMessageList = " + this.messageAppList + ", mItemInfoListMap = " + this.itemInfoMap);
            }
    }

    private String smartMultiWindowSwitch = "on";

    private void initSwitchSetting() {
        try {
            this.smartMultiWindowSwitch = Settings.System.getString(context.getContentResolver(), "com.vivo.smartmultiwindow.whitelist.switch");
        } catch (Exception e) {
            LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException-hasInitSwitchSetting-e = " + e);
        }

        // A missing setting reads as null and falls back to "on". If reading throws, the previous
        // value stays.
        if (this.smartMultiWindowSwitch == null)
            this.smartMultiWindowSwitch = "on";
    }

    private IActivityManager activityManager = null;

    /**
     * The service is looked up lazily and kept. Registration is skipped if either it or
     * processObserver is null.
     */
    private void registerProcessObserver() {
        if (this.activityManager == null)
            this.activityManager = ActivityManager.getService();
        try {
            if (this.activityManager != null
                    && processObserver != null)
                this.activityManager.registerProcessObserver(this.processObserver);
            return;
        } catch (RemoteException remoteException) {
            LogUtils.logError("FloatMessageWindowManager", "registerProcessObserver : " + remoteException);
            return;
        }
    }

    /**
     * activityManager is cleared only when no RemoteException occurs, so the next
     * registerProcessObserver looks the service up again.
     */
    private void unregisterProcessObserver() {
        try {
            if (this.activityManager != null
                    && this.processObserver != null)
                this.activityManager.unregisterProcessObserver(this.processObserver);
            this.activityManager = null;
            return;
        } catch (RemoteException remoteException) {
            LogUtils.logError("FloatMessageWindowManager", "unregisterProcessObserver : " + remoteException);
            return;
        }
    }

    /**
     * Uses the first ResolveInfo whose package matches, ignoring case. The preference order is the
     * shortcut icon, then the plain icon bitmap passed through addCloneFlag, then loadIcon from
     * PackageManager. A null name or no match returns null.
     */
    private Drawable getMirrorDrawable(String paramString, List<ResolveInfo> paramList) {
        LogUtils.logDebug("FloatMessageWindowManager", "getMirrorDrawableByPkgName-packageName=" + paramString);
        Drawable drawable = null;
        if (paramString != null)
            for (ResolveInfo resolveInfo : paramList) {
                if (paramString.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                    if (this.iconLoader != null) {
                        Bitmap bitmap = this.iconLoader.getShortcutIcon(resolveInfo);
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(this.context.getResources(), bitmap);
                        } else {
                            bitmap = this.iconLoader.getIconBitmap(resolveInfo, false);
                            if (bitmap != null) {
                                Bitmap bitmap1 = addCloneFlag(bitmap, this.context);
                                drawable = new BitmapDrawable(this.context.getResources(), bitmap1);
                            }
                        }
                    }

                    if (drawable == null && this.packageManager != null)
                        drawable = resolveInfo.loadIcon(this.packageManager);
                    return drawable;
                }
            }
        return drawable;
    }

    private void clearPkgList(ArrayList<String> paramArrayList) {
        // Intentionally does nothing.
    }

    /**
     * Walks the list from the end and stores each item in itemInfoMap under
     * "<package>:<instance>", replacing any earlier item. The count is overwritten only when
     * paramHashMap has that key; otherwise the item keeps its own count. All of this runs while
     * holding the lock on the list view's app list.
     */
    private void getMessageListInfo(List<AppInfoItem> paramList, HashMap<String, Integer> paramHashMap) {

        if (FloatMessageWindowManager2.getMessageListView().getOnApps() == null) {
            return;
        }

        synchronized (FloatMessageWindowManager2.getMessageListView().getOnApps()) {

            int j = paramList.size();
            for (int i = j - 1; i >= 0; i--) {
                AppInfoItem appInfoItem = paramList.get(i);
                String packageName = appInfoItem.resolveInfo.activityInfo.packageName;
                int instanceId = appInfoItem.instanceId;
                AbandonAppInfo abandonAppInfo = new AbandonAppInfo();
                abandonAppInfo.packageName = packageName;
                abandonAppInfo.instanceId = instanceId;
                // Items are keyed by "<package>:<instance>".
                String key = packageName + ":" + instanceId;
                if (paramHashMap != null) {
                    Integer tempNum = paramHashMap.get(key);
                    if (tempNum != null) {
                        appInfoItem.notificationNum = tempNum.intValue();
                    }
                    LogUtils.logInfo("FloatMessageWindowManager","getMessageListInfo-msgNum=" + paramHashMap.get(key));
                }

                this.itemInfoMap.put(key,appInfoItem);
            }

        }
    }


    /**
     * Returns true for a null entry or a null notiKey. In freeform mode it also returns true when
     * isAppInFront reports the app, using notiCount as the instance id. It returns false in every
     * other case, including when freeform is off.
     */
    private boolean canShowNotification(MessageEntry paramAppinfo) {
        LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgViewChecked.");
        if (paramAppinfo == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-updateFloatMsgViewChecked-mAppinfo is null, return.");
            return true;
        }

        if (paramAppinfo.notiKey == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-updateFloatMsgViewChecked-mAppinfo.mPackageName is null, return.");
            return true;
        }

        String str = paramAppinfo.notiKey + ":" + paramAppinfo.notiCount;
        boolean multiWindowMode = SmartMultWindowUtils.getFreeformEnabledFlag();
        if (multiWindowMode) {
            LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgViewChecked-Multi-Window mode.");
            if (isAppInFront(paramAppinfo.notiKey, paramAppinfo.notiCount)) {
                LogUtils.logInfo("FloatMessageWindowManager", "isAppInfront, return.");
                return true;
            }
        }
        return false;
    }

    /**
     * With several rows the last enable value wins. With no rows, a null cursor, or a failure
     * before any row is read, the result is false. Only the value 1 counts as enabled.
     */
    private boolean isAppOpenMultiWindow(String paramString) {
            LogUtils.logDebug("FloatMessageWindowManager", "isAppOpenMultiWindow pkgName =" + paramString);
            String str = "pkg = ?";
            String[] arrayOfString = { paramString };
            Cursor cursor = this.contentResolver.query(AppContract.AppsConfigContract.getAppsConfigUri(), null, str, arrayOfString, null);
            LogUtils.logVerbose("FloatMessageWindowManager", "cursor--xx=" + cursor);
            int i = 0;
            try {
                while (cursor != null && cursor.moveToNext()) {
                    i = cursor.getInt(cursor.getColumnIndex("enable"));
                }
            } catch (Exception e) {
                LogUtils.logError("FloatMessageWindowManager", "isAppOpenMultiWindow-e=" + e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            LogUtils.logInfo("FloatMessageWindowManager", "enable=" + i);
            return (i == 1);
    }

    /**
     * Axis 0 reads the X key and axis 1 the Y key. Any other axis, or a value never saved, gives
     * -2.
     */
    private int getSavedPosition(int paramInt) {
            int j = -2;
            if (paramInt == 0) {
                j = this.prefs.getInt(SPLIT_MODE_POSITION_X_KEY, -2);
            } else if (paramInt == 1) {
                j = this.prefs.getInt(SPLIT_MODE_POSITION_Y_KEY, -2);
            }
            return j;
    }

    /**
     * A null context reports portrait. Otherwise the context is not read, and rotation alone
     * decides: 0 or 2 is portrait.
     */
    public static boolean isPortrait(Context context) {
        if (context == null) {
            return true;
        }
        int rotation = StackDividerProvider.getInstance().getRotation2();
        return rotation == 0 || rotation == 2;
    }

    /**
     * paramString is the "<package>:<instance>" key, and the parsed notiCount serves as the
     * instance id. A null key, a missing item, a negative count or a null TextView stops here
     * before anything changes.
     */
    private void clearPackage(String paramString) {
        MessageEntry mMessageEntry = SmartMultWindowUtils.splitPkgNameAndInstanceId(paramString);
        if (paramString == null || mMessageEntry == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-setFloatMsgNotificationNumChecked-pkgAndInstance is NULL, RETURN, pkgAndInstance = " + paramString + ", notiNumAppInfo = " + mMessageEntry);
            return;
        }

        String packageName = mMessageEntry.notiKey;
        int instanceID = mMessageEntry.notiCount;

        AppInfoItem item = itemInfoMap.get(paramString);
        if (item == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-setFloatMsgNotificationNumChecked-item is NULL, RETURN.");
            return;
        }

        int notificationNum = item.notificationNum;

        if (packageName == null || notificationNum < 0 || notiNumText == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-setFloatMsgNotificationNumChecked-packageName = " + packageName + ", notificationNum = " + notificationNum + ", mFloatMessageNotiNum = " + notiNumText);
            return;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgNotificationNumChecked - packageName = " + packageName + ", notificationNum = " + notificationNum + ", instanceID = " + instanceID);

        if (FloatMessageWindowManager2.isBigWindowVisible() && FloatMessageWindowManager2.getMessageListView().getOnAppsMap() != null) {
            HashMap<String,Integer> mMessageListNotiNumMap = FloatMessageWindowManager2.getMessageListView().getOnAppsMap();
            // Only keys already present in the list view's map are updated; a new key is never
            // added. The adapter is refreshed either way.
            Integer notiNum = mMessageListNotiNumMap.get(paramString);
            if (notiNum != null)
                mMessageListNotiNumMap.put(paramString, notificationNum);
            FloatMessageWindowManager2.getMessageListView().refreshAdapter();
        }
        // Badge changes apply only when the floating view shows a single icon. Its package
        // (ignoring case) and mirror type must also match this entry.
        if (floatMessageViewAdded && !floatMessageView.getIsMultiIcon()) {
            LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgNotificationNumChecked-mFloatMessageViewAdded.");
            notiNumText.setVisibility(View.VISIBLE);
            String currentPackageName = floatMessageView.getPackageName();
            if (currentPackageName.equalsIgnoreCase(packageName) && floatMessageView.getMirrorType() == instanceID)
                setFloatMsgNotificationNum(notificationNum);
        }
    }

    /**
     * Only visibility changes here. The badge shows for a positive count on a single-icon view and
     * is hidden for 0 or less.
     */
    private void setFloatMsgNotificationNum(int paramInt) {
        LogUtils.logInfo("FloatMessageWindowManager", "draw setFloatMsgNotificationNum--notificationNum=" + paramInt);
        if (this.notiNumText == null) {
            LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException-setFloatMsgNotificationNum-mFloatMessageNotiNum is null , return.");
            return;
        }

        if (paramInt > 0 && !floatMessageView.getIsMultiIcon()) {
            this.notiNumText.setVisibility(View.VISIBLE);
        } else {
            this.notiNumText.setVisibility(View.GONE);
        }
    }

    /**
     * All four lists are created or emptied before any early return. After this call none of them
     * is null, even with a null context or resolver.
     */
    private void initWhiteList(Context param1Context) {
        LogUtils.logInfo("FloatMessageWindowManager", "initWhiteList");

        if (this.messageAppList == null) {
            this.messageAppList = new ArrayList();
        } else {
            this.messageAppList.clear();
        }
        if (this.blackList == null) {
            this.blackList = new ArrayList();
        } else {
            this.blackList.clear();
        }
        if (this.hiddenList == null) {
            this.hiddenList = new ArrayList();
        } else {
            this.hiddenList.clear();
        }

        if (this.activityFullScreenNotFloatList == null) {
            this.activityFullScreenNotFloatList = new ArrayList();
        } else {
            this.activityFullScreenNotFloatList.clear();
        }

        if (param1Context == null)
            return;

        ContentResolver contentResolver = param1Context.getContentResolver();
        if (contentResolver == null)
            return;

        // Rows come sorted by pkg, so each list is in package order.
        Cursor cursor = contentResolver.query(AppContract.AppsConfigContract.getAppsConfigUri(), null, null, null, "pkg ASC ");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mSoftScannUI = cursor.getString(cursor.getColumnIndexOrThrow("scanner_app_ui"));

                    String mPkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                    int mEnable = cursor.getInt(cursor.getColumnIndex("enable"));
                    int mType = cursor.getInt(cursor.getColumnIndex("type"));
                    int mSoftType = cursor.getInt(cursor.getColumnIndexOrThrow("soft_type"));
                    // Only enabled rows with a package name count. Type 1 goes to messageAppList.
                    // Type 0 goes to hiddenList when soft_type is 1 and to blackList otherwise.
                    // Other types add no package but still contribute their scanner activities.
                    if (mPkg != null && mEnable == 1) {
                        ArrayList<String> tempList;
                        if (mType == 1) {
                            tempList = this.messageAppList;
                            tempList.add(mPkg);
                        }else if (mType == 0) {
                            if (mSoftType != 1) {
                                tempList = this.blackList;
                            } else {
                                tempList = this.hiddenList;
                            }
                            tempList.add(mPkg);
                        }
                        // scanner_app_ui holds one name or several separated by '#', so "a#b" adds
                        // a and b. String.split drops trailing empty parts, so "a#" adds only a. A
                        // leading '#' adds an empty string.
                        if (mSoftScannUI != null && mSoftScannUI.length() > 0) {
                            if (mSoftScannUI.contains("#")) {
                                String[] mSoftScannUIString = mSoftScannUI.split("#");
                                if (mSoftScannUIString != null && mSoftScannUIString.length > 0) {
                                    for (int i = 0; i < mSoftScannUIString.length; i++) {
                                        this.activityFullScreenNotFloatList.add(mSoftScannUIString[i]);
                                    }
                                }
                            } else {
                                this.activityFullScreenNotFloatList.add(mSoftScannUI);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException-initWhiteList-e = " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

    }

    /**
     * Writes to device-protected storage, which is readable before the user unlocks. With false
     * the key is overwritten with an empty string. With true it holds abandonAppMap's keys joined
     * by '#', e.g. "a#b", in HashMap iteration order, which is unspecified. apply() writes
     * asynchronously.
     */
    private void saveEmergencyEvent(boolean paramBoolean) {
        Context deviceSharedPreferences = this.context.createDeviceProtectedStorageContext();
        // STATE_NONE is 0, the same value as MODE_PRIVATE.
        SharedPreferences.Editor editor = deviceSharedPreferences.getSharedPreferences("floatMessageShareData", STATE_NONE).edit();
        String temp = "";
        if (paramBoolean) {
            for (Map.Entry<String, Integer> entry: this.abandonAppMap.entrySet()) {
                String pkg = entry.getKey();
                LogUtils.logDebug("FloatMessageWindowManager", "saveEmergencyEvent-pkg=" + pkg);
                if (!temp.isEmpty())
                    temp = temp + "#";
                temp = temp + pkg;
            }
            LogUtils.logDebug("FloatMessageWindowManager", "saveEmergencyEvent-abandonPkgStr=" + temp);
        }

        editor.putString(ABANDON_PKG_NAME_KEY, temp);
        editor.apply();
    }

    private static final ArrayList<String> excludedPackages = new ArrayList<>(
            Arrays.asList("com.qingqi.dianbo",
                    "com.zenmen.palmchat"));

    /**
     * Exact, case-sensitive match against the fixed list.
     */
    private boolean isExcludedPackage(String paramString) {
        return excludedPackages.contains(paramString);
    }

    /**
     * Removes only the first entry whose package matches, ignoring case, and whose instance id is
     * equal. Returns false when the list is null or nothing matches.
     */
    private boolean removeTempMsgPkg(String paramString,int paramInt) {
        if (this.tempMsgPkgList != null) {
            for (AbandonAppInfo abandonAppInfo : this.tempMsgPkgList) {
                if (abandonAppInfo.packageName.equalsIgnoreCase(paramString) && abandonAppInfo.instanceId == paramInt) {
                    // Returning straight after remove matters. The for-each loop would otherwise
                    // advance its iterator over the changed list and throw
                    // ConcurrentModificationException.
                    this.tempMsgPkgList.remove(abandonAppInfo);
                    return true;
                }
            }
        }
        return false;
    }
}
