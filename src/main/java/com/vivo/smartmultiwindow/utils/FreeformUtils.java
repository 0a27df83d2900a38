/*
 * Builds the app lists for a freeform-window edit page and supplies the window size limits used
 * elsewhere. Static helpers load launcher icons and labels, using a badged variant for clone apps
 * (mirror type 1). They turn package-name lists into AppEntry lists, keeping only packages in the
 * list that MultiWindowConfig.getList(11) returns. Instance methods store an added list and a
 * not-added list, each as two parallel Gson JSON arrays of package names and mirror types, in
 * device-protected SharedPreferences. That preferences object is held in a static field that only
 * the Context constructor sets, so getInstance(ctx) must run before any list read or write.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.FtBuild;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vivo.content.IconRedrawManger;
import com.vivo.content.ImageUtil;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;
import com.vivo.smartmultiwindow.configs.MultiWindowConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Mixes static helpers with a lazily created singleton. The static sSharedPrefs and
 * sFirstEditAddedAppList are shared by every instance. The size fields and the remove/restore
 * bookkeeping belong to one instance, so removeAppFromEditList and restoreAppInEditList must be
 * called on the same one.
 */
public class FreeformUtils {
    private static final String TAG = "FreeformUtils";

    /**
     * Created once by getInstance; later calls return this same object whatever Context they pass.
     */
    private static FreeformUtils sInstance;
    /**
     * Assigned only in the Context constructor. readStringList, readIntList, saveStringList and
     * saveIntList dereference it without a null check, so they throw until such an instance
     * exists. clearAppListData checks for null and does nothing in that case.
     */
    private static SharedPreferences sSharedPrefs;
    private static int sPrefsMode = Context.MODE_PRIVATE;

    /**
     * Name of the preferences file that holds every list key declared below.
     */
    private static final String FREEFORM_EDIT_APP_LIST_SP_KEY = "FreeformEditAppListShareData";
    // Shared preference key list start
    // Save added app packageName list key
    private static final String KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME = "KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME";
    // Save added app mirror type
    private static final String KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE = "KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE";
    // Save not added app packageName list key
    private static final String KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME = "KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME";
    // Save not added app mirror type
    private static final String KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE = "KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE";
    // Save default added app packageName list key
    private static final String KEY_DEFAULT_ADDED_EDIT_APP_LIST = "KEY_DEFAULT_ADDED_EDIT_APP_LIST";
    // Shared preference key list end

    private static final String IS_FREE_FORM_FIRST_EDIT_ADDED_APP_LIST = "is_free_frorm_first_edit_added_list";

    /**
     * True when the float launcher's wallpaper is light (its app titles are then drawn black).
     */
    public static boolean sFreeformEnabled;

    /**
     * Cached answer of isFirstEditAddedAppList. It starts true and is refreshed on each successful
     * Settings read. setFirstEditAddedAppListFlag sets it to false whatever flag value it writes.
     */
    private static boolean sFirstEditAddedAppList = true;

    // Freeform max/min size
    private int portraitDefaultWidth;
    /**
     * Pixel sizes read once in the Context constructor; the no-argument constructor leaves all of
     * them at 0.
     */
    private int portraitDefaultHeight;
    private int fullDefaultWidth;
    private int fullDefaultHeight;
    private int fullMaxWidth;
    private int fullMaxHeight;
    private int fullMinWidth;
    private int fullMinHeight;
    private int portraitMaxWidth;
    private int portraitMaxHeight;
    private int portraitMinWidth;
    private int portraitMinHeight;
    private int landscapeMaxWidth;
    private int landscapeMaxHeight;
    private int landscapeMinWidth;
    private int landscapeMinHeight;

    /**
     * Set by removeAppFromEditList when an entry of mirror type 0 or 1 leaves the added list,
     * together with the position it had. restoreAppInEditList reinserts at that position and
     * clears the flag only when it also finds the pair in the not-added list. An index of -1 means
     * no removal has been recorded.
     */
    private boolean removedMirrorType0 = false;
    private boolean removedMirrorType1 = false;
    private int removedIndex0 = -1;
    private int removedIndex1 = -1;

    /**
     * Kept from the constructor only; the list methods take their own Context argument instead.
     */
    private Context context;

    /**
     * Sets nothing: context, the size fields and sSharedPrefs stay as they were. Size getters on
     * such an instance return 0, and list methods depend on an earlier Context construction.
     */
    public FreeformUtils(){

    }

    public FreeformUtils(Context context){
        this.context = context;
        // Device-protected storage lets the lists be read before the user unlocks the device. The
        // result is stored statically, so building any further instance replaces it for all
        // callers.
        sSharedPrefs = this.context.createDeviceProtectedStorageContext().getSharedPreferences(FREEFORM_EDIT_APP_LIST_SP_KEY, sPrefsMode);

        // for os11
        portraitDefaultWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_width);
        // Each dimension resource is converted to whole pixels for the current density. Full
        // values feed the getFull* getters; portrait and landscape values feed the
        // orientation-keyed getters.
        portraitDefaultHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_default_height);
        fullDefaultWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_width);
        fullDefaultHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_default_height);
        fullMaxWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_max_width);
        fullMaxHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_max_height);
        fullMinWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_min_width);
        fullMinHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_full_screeen_window_os11_min_height);
       portraitMaxWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_max_width);
       portraitMaxHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_max_height);
       portraitMinWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_min_width);
       portraitMinHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_portrait_screen_portrait_window_os11_min_height);
       landscapeMaxWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_width);
       landscapeMaxHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_max_height);
       landscapeMinWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_min_width);
       landscapeMinHeight = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_landscape_screen_portrait_window_os11_min_height);
    }

    /**
     * get DoubleAppIcon
     * @param ctx
     * @param info
     * @param pm
     * @param userId
     * @param isForDisplay
     * @return
     */
    public static Bitmap getDoubleInstanceAppIcon(Context ctx, ResolveInfo info, PackageManager pm, int userId,boolean isForDisplay){
        // Returns null only when an argument is null; otherwise it returns a redrawn bitmap or the
        // badged icon's own bitmap.
        Bitmap appBitmap = null;
        if (ctx == null || info == null || pm == null) {
            LogUtils.logDebug(TAG, "Method getDoubleInstanceAppDrawableIcon param--context or resolveInfo or packageManager is null");
            return null;
        }
        // The unbadged icon goes to the redraw path on ROM 9.0 and later. The badged one from
        // getUserBadgedIcon is used only on older ROMs and as the fallback.
        Drawable appDrawable = info.loadIcon(pm);
        // The UserHandle wraps the clone-app user id passed in, so the platform applies that
        // user's badge.
        Drawable doubleAppIcon = pm.getUserBadgedIcon(appDrawable, new UserHandle(userId));
        LogUtils.logDebug(TAG, " doubleAppIcon:" + doubleAppIcon);

        // The ROM version is compared as a number, so 9.0 or 11.0 take the IconRedrawManger path
        // and 8.x takes ImageUtil.
        if (FtBuild.getRomVersion() >= 9.0) {
            appBitmap = IconRedrawManger.getInstance(ctx).createDoubleAppBitmap(ctx,
                    appDrawable, info.activityInfo.packageName, null, isForDisplay);
        } else {
            appBitmap = ImageUtil.getInstance(ctx).createRedrawIconBitmap(doubleAppIcon);
        }

        // The fallback casts the badged icon to BitmapDrawable; a drawable of any other type there
        // ends in a ClassCastException.
        if (appBitmap == null) {
            //makes the icon drawable as bitmap effectively.
            appBitmap = ((BitmapDrawable) doubleAppIcon).getBitmap();
        }

        LogUtils.logDebug(TAG, " doubleAppIcon 2:" + appBitmap);
        return appBitmap;
    }

    /**
     * get AppIcon
     * @param ctx
     * @param info
     * @param pm
     * @param isForDisplay
     * @return
     */
    public static Bitmap getAppIcon(Context ctx, ResolveInfo info, PackageManager pm, boolean isForDisplay){
        // Same flow as getDoubleInstanceAppIcon, but with no user badge and createIconBitmap
        // instead of createDoubleAppBitmap.
        Bitmap appBitmap = null;
        if (ctx == null || info == null || pm == null) {
            LogUtils.logDebug(TAG, "Method getAppDrawableIcon param--context or resolveInfo or packageManager is null");
            return null;
        }
        Drawable appDrawable = info.loadIcon(pm);

        if (FtBuild.getRomVersion() >= 9.0) {
            appBitmap = IconRedrawManger.getInstance(ctx).createIconBitmap(ctx,
                    appDrawable, info.activityInfo.packageName, null, isForDisplay);
        } else {
            appBitmap = ImageUtil.getInstance(ctx).createRedrawIconBitmap(appDrawable);
        }

        // Unlike the clone variant, this fallback is skipped when the loaded drawable is null, so
        // null can be returned.
        if (appBitmap == null && appDrawable != null) {
            // makes the icon drawable as bitmap effectively.
            appBitmap = ((BitmapDrawable) appDrawable).getBitmap();
        }

        LogUtils.logDebug(TAG, " loadAppIcon:" + appBitmap);
        return appBitmap;
    }

    /**
     * get AppIcon
     * @param ctx
     * @param pkgname
     * @param isForDisplay
     * @return
     */
    public static Bitmap getAppIconByPkgName(Context ctx, String pkgname, boolean isForDisplay){
        // Same as getAppIcon, but the icon comes from the package's ApplicationInfo rather than
        // from a launcher ResolveInfo.
        Bitmap appBitmap = null;
        Drawable appDrawable = null;
        if (ctx == null) {
            LogUtils.logDebug(TAG, "Method getAppDrawableIcon param--context is null");
            return null;
        }
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) {
            LogUtils.logDebug(TAG, "Method getAppDrawableIcon packageManager is null");
            return null;
        }

        // If getApplicationInfo throws, for example for a package that is not installed, the
        // freshly built ApplicationInfo is kept. loadIcon then still runs on it instead of on
        // null.
        ApplicationInfo info = new ApplicationInfo();
        try{
            info = pm.getApplicationInfo(pkgname, 0);
        }catch(Exception e){
            LogUtils.logInfo(TAG, "getApplicatonLabel e = "+e);
        }

        appDrawable = info.loadIcon(pm);

        // On ROM 9.0 and later the package name passed on is taken from info, so it is null when
        // the lookup failed.
        if (FtBuild.getRomVersion() >= 9.0) {
            appBitmap = IconRedrawManger.getInstance(ctx).createIconBitmap(ctx, appDrawable,
                    info.packageName, null, isForDisplay);
        } else {
            appBitmap = ImageUtil.getInstance(ctx).createRedrawIconBitmap(appDrawable);
        }

        if (appBitmap == null && appDrawable != null) {
            // makes the icon drawable as bitmap effectively.
            appBitmap = ((BitmapDrawable) appDrawable).getBitmap();
        }

        LogUtils.logDebug(TAG, " loadAppIcon:" + appBitmap);
        return appBitmap;
    }

    /**
     * get DoubleApp Icon
     * @param ctx
     * @param pkgname
     * @param isForDisplay
     * @param userId
     * @return
     */
    public static Bitmap getDoubleInstanceAppIconByPkgName(Context ctx, String pkgname, boolean isForDisplay, int userId){
        // Clone-app counterpart of getAppIconByPkgName; userId picks the badge as in
        // getDoubleInstanceAppIcon.
        Bitmap appBitmap = null;
        Drawable appDrawable = null;
        if (ctx == null) {
            LogUtils.logDebug(TAG, "Method getDoubleInstanceAppDrawableIcon param--context is null");
            return null;
        }

        PackageManager pm = ctx.getPackageManager();
        if (pm == null) {
            LogUtils.logDebug(TAG, "Method getDoubleInstanceAppDrawableIcon packageManager is null");
            return null;
        }
        ApplicationInfo info = new ApplicationInfo();
        try{
            info = pm.getApplicationInfo(pkgname, 0);
        }catch(Exception e){
            LogUtils.logInfo(TAG, "getApplicatonLabel e = "+e);
        }
        appDrawable = info.loadIcon(pm);
        // The badged copy is used only by the ImageUtil branch and by the fallback.
        Drawable doubleAppIcon = pm.getUserBadgedIcon(appDrawable, new UserHandle(userId));
        LogUtils.logDebug(TAG, " doubleAppIcon:" + doubleAppIcon);

        if (FtBuild.getRomVersion() >= 9.0) {
            appBitmap = IconRedrawManger.getInstance(ctx).createDoubleAppBitmap(ctx, appDrawable,
                    info.packageName, null, isForDisplay);
        } else {
            appBitmap = ImageUtil.getInstance(ctx).createRedrawIconBitmap( doubleAppIcon );
        }

        // No null check on doubleAppIcon here, so the cast runs whenever redraw gives null.
        if (appBitmap == null) {
            //makes the icon drawable as bitmap effectively.
            appBitmap = ((BitmapDrawable) doubleAppIcon).getBitmap();
        }

        LogUtils.logDebug(TAG, " doubleAppIcon 2:" + appBitmap);
        return appBitmap;
    }

    /**
     * Double-checked creation: the outer test avoids locking once the instance exists, and the
     * inner test stops two racing callers from both constructing it. ctx is used only on the first
     * call.
     */
    public static FreeformUtils getInstance(Context ctx){
        if(sInstance == null){
            synchronized (FreeformUtils.class){
                if(sInstance == null){
                    sInstance = new FreeformUtils(ctx);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the first reading of a character, in lowercase and without its tone, with ü written
     * as v, so lü becomes lv.
     */
    public static String getCharacterPinYin(char src){
        HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
        f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        f.setVCharType(HanyuPinyinVCharType.WITH_V);

        // Stays null if the format combination is rejected, which sends the character to the
        // fallback below.
        String[] t1 = null;
        try{
            t1 = PinyinHelper.toHanyuPinyinStringArray(src, f);
        }catch(BadHanyuPinyinOutputFormatCombination e){
            LogUtils.logInfo(TAG, "getCharacterPinYin e = "+e);
        }

        // The served pinyin4j gives an empty array, not null, for a character that is not Chinese.
        if(t1 == null || t1.length == 0){
            // Characters with no reading pass through lowercased: 'A' gives "a" and '3' gives "3".
            return Character.valueOf(src).toString().toLowerCase();
        }
        // For a character with several readings, only the first one is kept.
        return t1[0];
    }

    /**
     * Returns null when the package is not found or the lookup throws. A label that is a
     * CharSequence but not a String also fails the cast, is caught, and gives null.
     */
    public static String getApplicationLabel(Context ctx, String pkgname, int mirrorType, int userId, boolean shouldShowBadge){
        String appLabel = null;
        PackageManager pm = ctx.getPackageManager();
        try{
            appLabel = (String) pm.getApplicationLabel(pm.getApplicationInfo(pkgname, 0));
            // The badge is added only when the caller asks for it and the entry is a clone (mirror
            // type 1).
            if (shouldShowBadge && (mirrorType == 1)) {
                appLabel = (String) pm.getUserBadgedLabel(appLabel, new UserHandle(userId));
            }
        }catch(Exception e){
            LogUtils.logInfo(TAG, "getApplicatonLabel e = "+e);
        }
        return appLabel;
    }

    /**
     * 获取汉字的拼音
     * @param str
     * @return
     */
    public static String getPinYin(String str){
        // Appends each character's reading with no separator, so the readings of a Chinese word
        // followed by "A1" end in "a1". str must not be null; an empty string gives "".
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < str.length(); i++){
            String tt = getCharacterPinYin(str.charAt(i));
            result.append(tt);
        }
        return result.toString();
    }

    /**
     * get enable list by pkgnames
     * @param ctx
     * @param packageNameList
     * @return
     */
    public static List<AppEntry> getEnableListByPkgName(Context ctx, ArrayList<String> packageNameList){
        // emptyAppList is the list returned: empty on bad input, filled by the second loop
        // otherwise.
        List<AppEntry> emptyAppList = new ArrayList<AppEntry>();
        List<AppEntry> freeformEnableList = new ArrayList<AppEntry>(); // 默认启动的列表
        List<AppEntry> freeformEnableListTemp = new ArrayList<AppEntry>(); // 基本列表启动的临时列表

        if (ctx == null) {
            LogUtils.logDebug(TAG, "Method getEnableListByPkgName param--context is null");
            return emptyAppList;
        }
        if (packageNameList == null) {
            LogUtils.logDebug(TAG, "Method getEnableListByPkgName param--packageNameList is null");
            return emptyAppList;
        }

        // Only packages that have a launcher activity and are in the MultiWindowConfig list are in
        // this map, so other names are skipped below.
        HashMap<String, ResolveInfo> allInstalledAppInfoMap = getAllInstalledResolveInfo(ctx);
        PackageManager pm = ctx.getPackageManager();
        // The binder interface is used because isPackageAvailable takes a user id, which lets the
        // code ask whether the clone user has the package.
        IPackageManager ipm = IPackageManager.Stub.asInterface(ServiceManager
                .getService("package"));
        int userId = SmartMultWindowUtils.getDoubleAppUserId(ctx);
        boolean isExistDoubleApp = SmartMultWindowUtils.isDoubleAppUserExist(ctx);
        // 默认启动的列表
        int mirrorType = 0;
        for(String packageName : packageNameList){
            ResolveInfo resolve = allInstalledAppInfoMap.get(packageName);
            // Names with no entry in the map are dropped, so the result can be shorter than the
            // input.
            if(packageName == null || resolve == null){
                continue;
            }
            AppEntry applicationInfo = new AppEntry(resolve, mirrorType, packageName);
            applicationInfo.mirror = mirrorType;
            freeformEnableList.add(applicationInfo);
            // 若存在 双应用，这些data都要双份
            if(isExistDoubleApp){
                // A failing binder call only loses the clone entry for this package; the normal
                // entry has already been added.
                try{
                    if(ipm.isPackageAvailable(resolve.activityInfo.packageName, userId)){
                        LogUtils.logDebug(TAG, "Application:" + resolve.activityInfo.packageName + " , has clone app.");
                        //double app data
                        AppEntry doubleAppInfo = new AppEntry(resolve, mirrorType, packageName);
                        // The constructor was given mirror type 0, so the clone flag is set
                        // afterwards.
                        doubleAppInfo.mirror = 1;
                        freeformEnableListTemp.add(doubleAppInfo);
                    }
                }catch(Exception e){
                    LogUtils.logError(TAG, "getInstalledFreeformEnableList-e = "+e);
                }
            }
        }
        // 在两个列表全部添加完毕后的data的插入顺序
        if (!freeformEnableListTemp.isEmpty()) {
            // Clone entries go after every normal entry. For example, inputs [a, b] where both
            // have clones give a, b, a clone, b clone.
            freeformEnableList.addAll(freeformEnableListTemp);
            freeformEnableListTemp.clear();
        }
        // The second pass fills in icon and title. Entries whose ResolveInfo lacks an activity are
        // left out of the result.
        for (AppEntry entry : freeformEnableList) {
            ResolveInfo info = entry.resolveInfo;
            if (info == null || info.activityInfo == null) {
                continue;
            }
            mirrorType = entry.mirror;
            String packageName = info.activityInfo.packageName;
            if (mirrorType == 0) {
                Bitmap appIcon = FreeformUtils.getAppIcon(ctx, info, pm, true);
                entry.icon2 = appIcon;
            } else if (mirrorType == 1) {
                Bitmap appIcon = FreeformUtils.getDoubleInstanceAppIcon(ctx, info, pm, userId, true);
                entry.icon2 = appIcon;
            }
            // Passing isExistDoubleApp as the badge flag means clone labels are badged whenever
            // the clone user exists. Normal entries are never badged, because getApplicationLabel
            // also requires mirror type 1.
            String applicationLabel = FreeformUtils.getApplicationLabel(ctx, packageName, mirrorType, userId, isExistDoubleApp);
            entry.title = applicationLabel;
            emptyAppList.add(entry);
        }

        return emptyAppList;
    }

    /**
     * get enable list by pkgnames & mirror type
     * @param ctx
     * @param packageNameList
     * @param mirrorTypeList
     * @return
     */
    public static List<AppEntry> getEnableListByPkgNameAndMirrorType(Context ctx, ArrayList<String> packageNameList, ArrayList<Integer> mirrorTypeList){
        // Pairs each package name with the mirror type at the same index, then loads icons and
        // titles, unlike getEnableListByPkgName, which finds clones itself.
        List<AppEntry> emptyAppList = new ArrayList<AppEntry>();
        List<AppEntry> freeformEnableList = new ArrayList<AppEntry>();

        if (ctx == null) {
            LogUtils.logDebug(TAG, "Method getEnableListByPkgNameAndMirrorType param--context is null");
            return emptyAppList;
        }

        if (packageNameList == null || mirrorTypeList == null) {
            LogUtils.logDebug(TAG, "Method getEnableListByPkgNameAndMirrorType param--packageNameList or mirrorTypeList is null");
            return emptyAppList;
        }

        HashMap<String, ResolveInfo> allInstalledAppInfoMap = getAllInstalledResolveInfo(ctx);
        PackageManager pm = ctx.getPackageManager();
        int userId = SmartMultWindowUtils.getDoubleAppUserId(ctx);

        // The lists are read in parallel: index i of mirrorTypeList belongs to index i of
        // packageNameList. A shorter mirror list throws IndexOutOfBoundsException.
        if (allInstalledAppInfoMap != null) {
            for (int i = 0; i < packageNameList.size(); i++) {
                // An AppEntry is built even when the map has no entry for the name. Its
                // resolveInfo is then null, and the next loop filters it out.
                freeformEnableList.add(i, new AppEntry(
                        allInstalledAppInfoMap.get(packageNameList.get(i)), packageNameList.get(i), mirrorTypeList.get(i)));
            }
        } else {
            LogUtils.logDebug(TAG, "Method getEnableListByPkgNameAndMirrorType --allInstalledAppInfoMap is null");
            return emptyAppList;
        }

        for (AppEntry entry : freeformEnableList) {
            ResolveInfo info = entry.resolveInfo;
            if (info == null || info.activityInfo == null) {
                continue;
            }
            int mirrorType = entry.mirror;
            String packageName = info.activityInfo.packageName;
            // Here the badge flag follows the entry's own mirror type, not whether the clone user
            // exists.
            if (mirrorType == 0) {
                Bitmap appIcon = FreeformUtils.getAppIcon(ctx, info, pm, true);
                entry.icon2 = appIcon;
                String applicationLabel = FreeformUtils.getApplicationLabel(ctx, packageName, mirrorType, userId, false);
                entry.title = applicationLabel;
            } else if (mirrorType == 1) {
                Bitmap appIcon = FreeformUtils.getDoubleInstanceAppIcon(ctx, info, pm, userId, true);
                entry.icon2 = appIcon;
                String applicationLabel = FreeformUtils.getApplicationLabel(ctx, packageName, mirrorType, userId, true);
                entry.title = applicationLabel;
            }
            // Entries with a mirror type other than 0 or 1 are kept but get no icon or title.
            emptyAppList.add(entry);
        }

        return emptyAppList;
    }

    /**
     * Removes the four added and not-added keys but keeps the saved default-added list. commit
     * writes synchronously.
     */
    public static void clearAppListData() {
        if (null != sSharedPrefs) {
            sSharedPrefs.edit().remove(KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME)
                .remove(KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE)
                .remove(KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME)
                .remove(KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE)
                .commit();
        }
    }

    /**
     * Writes to Settings.System, so the flag outlives this app's preferences.
     * isFirstEditAddedAppList reads 1 as true, so after writing 1 the next successful read again
     * reports a first edit, even though the cache is set to false here.
     */
    public static void setFirstEditAddedAppListFlag(Context ctx, int flag) {
        try{
            Settings.System.putInt(ctx.getContentResolver(),
                    IS_FREE_FORM_FIRST_EDIT_ADDED_APP_LIST, flag);
            sFirstEditAddedAppList = false;
        }catch(Exception e){
            LogUtils.logError(TAG, "write IS_FREE_FORM_FIRST_EDIT_ADDED_APP_LIST fail!");
        }
    }

    /**
     * Any failure to start, such as no activity matching the intent, is only logged.
     */
    public static void startActivityByIntent(Context ctx, Intent intent) {
        try{
            ctx.startActivity(intent);
        }catch(Exception e){
            LogUtils.logError(TAG, "Try to start activity by intent fail! The intent is "
                    + intent);
        }
    }

    /**
     * 进行list数据排序
     * @param list
     */
    public static void sortByPinYin(ArrayList<AppEntry> list){
        // A null list is ignored. Otherwise the list is sorted in place with
        // AppEntry.SORT_COMPARATOR, and Collections.sort keeps equal entries in their existing
        // order.
        if(list == null){
            LogUtils.logDebug(TAG, "Method sortByPinYin param--list is null");
            return;
        }
        Collections.sort(list, AppEntry.SORT_COMPARATOR);
    }

    /**
     * 默认已添加的应用列表
     * 
     * @return
     */
    public static ArrayList<String> getDefaultAddedAppList() {
        // A new list is built on every call, so callers may change it. Which names it holds
        // depends only on AppConfig.isOverseas.
        final ArrayList<String> defaultList = new ArrayList<String>();
        if (!AppConfig.isOverseas) {
            defaultList.add("com.tencent.mm");
            defaultList.add("com.tencent.mobileqq");
            defaultList.add("com.taobao.taobao");
            defaultList.add("cmb.pb");
            defaultList.add("com.chinamworld.main");
        } else {
            defaultList.add("com.tencent.mm");
            defaultList.add("com.whatsapp");
            defaultList.add("com.bbm");
            defaultList.add("com.viber.voip");
            defaultList.add("com.facebook.katana");
            defaultList.add("com.instagram.android");
            defaultList.add("org.telegram.messenger");
            defaultList.add("com.snapchat.android");
            defaultList.add("com.facebook.orca");
        }
        return defaultList;
    }

    //根据pkgName获取ResolveInfo
    public static HashMap<String, ResolveInfo> getAllInstalledResolveInfo(Context ctx){
        // Returns null only for a null context. A missing package manager or an empty query gives
        // an empty map.
        if(ctx == null){
            LogUtils.logDebug(TAG, "Method getAllInstalledResolveInfo param--context is null");
            return null;
        }
        HashMap<String, ResolveInfo> installedAppMap = new HashMap<String, ResolveInfo>();
        List<ResolveInfo> installedApps = null;
        PackageManager pm = ctx.getPackageManager();
        if(pm != null){
            // An ACTION_MAIN query with CATEGORY_LAUNCHER returns one ResolveInfo per launcher
            // activity, so only apps with a home-screen icon are included.
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            installedApps = pm.queryIntentActivities(main, 0);
        }
        if(installedApps == null){

            return installedAppMap;
        }
        // package whitelist
        ArrayList<String> whiteList = MultiWindowConfig.getInstance().getList(11);

        String packageName;
        // If a package has several launcher activities, the later one replaces the earlier one in
        // the map. A null list from MultiWindowConfig leaves the map empty.
        for (ResolveInfo info : installedApps) {
            packageName = info.activityInfo.packageName;
            if (packageName != null) {
                if (whiteList != null && whiteList.contains(packageName)) {
                    installedAppMap.put(packageName, info);
                }
            }
        }

        return installedAppMap;
    }

    /**
     * 根据两个list获取，添加列表，根据mirrotType
     *
     * @param ctx
     * @param packageNameList
     * @param mirrorTypeList
     * @return
     */
    public static List<AppEntry> getToShowListByPkgNameAndMirrorType(Context ctx,
            ArrayList<String> packageNameList, ArrayList<Integer> mirrorTypeList) {
        // Pairs names with mirror types like getEnableListByPkgNameAndMirrorType, but loads no
        // icons or titles. It only drops names with no launcher entry.
        List<AppEntry> emptyAppList = new ArrayList<AppEntry>();
        List<AppEntry> freeformEnableList = new ArrayList<AppEntry>();

        if (ctx == null) {
            LogUtils.logDebug(TAG,
                    "Method getToShowListByPkgNameAndMirrorType param--context is null");
            return emptyAppList;
        }

        if (packageNameList == null || mirrorTypeList == null) {
            LogUtils.logDebug(
                    TAG,
                    "Method getToShowListByPkgNameAndMirrorType param--packageNameList or mirrorTypeList is null");
            return emptyAppList;
        }

        HashMap<String, ResolveInfo> allInstalledAppInfoMap = getAllInstalledResolveInfo(ctx);
        if (allInstalledAppInfoMap != null) {
            for (int i = 0; i < packageNameList.size(); i++) {
                freeformEnableList.add(i, new AppEntry(allInstalledAppInfoMap.get(packageNameList
                        .get(i)), packageNameList.get(i), mirrorTypeList.get(i)));
            }
        } else {
            LogUtils.logDebug(TAG,
                    "Method getToShowListByPkgNameAndMirrorType --allInstalledAppInfoMap is null");
            return emptyAppList;
        }

        for (AppEntry entry : freeformEnableList) {
            ResolveInfo info = entry.resolveInfo;
            if (info == null || info.activityInfo == null) {
                continue;
            } else {
                emptyAppList.add(entry);
            }
        }

        return emptyAppList;
    }



    /**
     * 获取增加的所有已安装应用list
     * @param ctx
     * @return
     */
    public static List<AppEntry> getInstalledFreeformEnableList(Context ctx){
        // Lists every supported, launchable package as a normal entry, plus clone entries.
        // Packages in the saved default-added list are skipped.
        List<AppEntry> allInstalledList = new ArrayList<AppEntry>();
        List<AppEntry> freeformEnableListTemp = new ArrayList<AppEntry>(); // 基本列表启动的临时列表
        ArrayList<String> packageNameList; // 列表为：freeform建格式的包名
        if(ctx == null){
            LogUtils.logDebug(TAG, "Method getInstalledFreeformEnableList param--context is null");
            return allInstalledList;
        }
        // package whitelist
        packageNameList = new ArrayList<String>(MultiWindowConfig.getInstance().getList(11));

        HashMap<String, ResolveInfo> allInstalledAppInfoMap = getAllInstalledResolveInfo(ctx);
        PackageManager pm = ctx.getPackageManager();
        IPackageManager ipm = IPackageManager.Stub.asInterface(ServiceManager
                .getService("package"));
        int userId = SmartMultWindowUtils.getDoubleAppUserId(ctx);
        boolean isExistDoubleApp = SmartMultWindowUtils.isDoubleAppUserExist(ctx);
        // 默认启动的列表
        // 在配置的菜单列表中进行列举
        // 双应用在这些应用中存在，那么这些data 要双数
        // 跳过默认已添加列表中的应用
        ArrayList<String> defaultAddList = FreeformUtils.getInstance(ctx).readStringList(KEY_DEFAULT_ADDED_EDIT_APP_LIST);
        int mirrorType = 0;
        // Iteration follows the MultiWindowConfig list order, not install order. The default-added
        // list must have been saved through setDefaultAddedAppList, because a missing key makes
        // readStringList return null and contains is then called on it.
        for(String packageName : packageNameList){
            ResolveInfo resolve = allInstalledAppInfoMap.get(packageName);
            if(packageName == null || resolve == null ||
                    defaultAddList.contains(packageName)){
                continue;
            }
            AppEntry applicationInfo = new AppEntry(resolve, mirrorType, packageName);
            applicationInfo.mirror = mirrorType;
            allInstalledList.add(applicationInfo);
            // 若存在 双应用，这些data都要双份
            if(isExistDoubleApp){
                try{
                    if(ipm.isPackageAvailable(resolve.activityInfo.packageName, userId)){
                        LogUtils.logDebug(TAG, "Application:" + resolve.activityInfo.packageName + " , has clone app.");
                        //double app data
                        AppEntry doubleAppInfo = new AppEntry(resolve, mirrorType, packageName);
                        doubleAppInfo.mirror = 1;
                        freeformEnableListTemp.add(doubleAppInfo);
                    }
                }catch(Exception e){
                    LogUtils.logError(TAG, "getInstalledFreeformEnableList-e = "+e);
                }
            }
        }
        // 在两个列表全部添加完毕后的data的插入顺序
        if (!freeformEnableListTemp.isEmpty()) {
            allInstalledList.addAll(freeformEnableListTemp);
            freeformEnableListTemp.clear();
        }
        // Unlike the other builders, this loop keeps every entry and does not null-check info.
        // Entries are built only from map hits, so resolveInfo is set.
        for (AppEntry entry : allInstalledList) {
            ResolveInfo info = entry.resolveInfo;
            int mirrorType1 = entry.mirror;
            String packageName = null;
            // An empty package name makes getApplicationLabel's lookup fail, giving a null title.
            if (info.activityInfo != null) {
                packageName = info.activityInfo.packageName;
            } else {
                packageName = "";
            }
            if (mirrorType1 == 0) {
                Bitmap appIcon = FreeformUtils.getAppIcon(ctx, info, pm, true);
                entry.icon2 = appIcon;
            } else if (mirrorType1 == 1) {
                Bitmap appIcon = FreeformUtils.getDoubleInstanceAppIcon(ctx, info, pm, userId, true);
                entry.icon2 = appIcon;
            }
            // Clone titles are badged whenever the clone user exists, as in
            // getEnableListByPkgName.
            String applicationLabel = FreeformUtils.getApplicationLabel(ctx, packageName, mirrorType1, userId, isExistDoubleApp);
            entry.title = applicationLabel;
        }

        return allInstalledList;
    }

    /**
     * Checks against the built-in names from getDefaultAddedAppList, not against the list saved
     * under KEY_DEFAULT_ADDED_EDIT_APP_LIST.
     */
    public static boolean isDefaultAddedApp(String packageName){
        boolean isDefaultApp = false;

        ArrayList<String> defaultList = new ArrayList<>(getDefaultAddedAppList());
        if(defaultList.contains(packageName)){
            isDefaultApp = true;
        }

        return isDefaultApp;
    }

    /**
     * A missing setting reads as 1, so a device that never stored the flag counts as a first edit.
     * If the read throws, the last cached value is returned.
     */
    public static boolean isFirstEditAddedAppList(Context ctx) {
        try {
            int value = Settings.System.getInt(ctx.getContentResolver(),
                    IS_FREE_FORM_FIRST_EDIT_ADDED_APP_LIST, 1);
            sFirstEditAddedAppList = (value == 1);
        } catch (Exception e) {
            LogUtils.logError(TAG, "read IS_FREE_FORM_FIRST_EDIT_ADDED_APP_LIST fail!");
        }
        return sFirstEditAddedAppList;
    }

    /** 获取app的最大宽需要区分是全面屏、非全面屏和竖屏、横屏
     *
     *  orientation: 0为背景竖屏，1为背景横屏，2为全面屏竖屏，3为全面屏横屏
     **/
    public int getMaxWidth(int orientation) {
        // Background and full-screen modes share the same portrait or landscape limit, so 0 and 2
        // give the same result. Any orientation outside 0 to 3 returns -1.
        int maxWidth = -1;
        if (0 == orientation || 2 == orientation) {
            maxWidth = portraitMaxWidth;
        } else if (1 == orientation || 3 == orientation) {
            maxWidth = landscapeMaxWidth;
        }
        return maxWidth;
    }

    /** 将app从已添加列表移到未添加列表
     *
     *  pkg: 添加的app包名
     *  mirrorType: 0为正常app，1为双开app
     **/
    public void addAppToEditList(Context ctx, String pkg, int mirrorType) {
        // Moves the pair (pkg, mirrorType) from the added list to the not-added list. Packages
        // outside the MultiWindowConfig list are left untouched.
        if(!FreeformUtils.getInstance(ctx).isFreeformSupported(pkg)){
            LogUtils.logError(TAG, "the installed app does not support freeform, pkg:" + pkg);
            return;
        }
        // The four reads are in pairs: each package list is indexed in step with its mirror-type
        // list.
        ArrayList<String> packageNameList = FreeformUtils.getInstance(ctx).readStringList(KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> mirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE);
        ArrayList<String> notAddPackageNameList = FreeformUtils.getInstance(ctx).readStringList(KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> notAddMirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE);
        // remove useless data from AddAppList.
        if (packageNameList != null && packageNameList.contains(pkg)) {
            int removeAddIndex = -1;
            for(int index = 0; index < packageNameList.size(); index++) {
                // Matches need both name and mirror type. If the pair appears more than once, the
                // last match wins, so only that copy is removed.
                if (packageNameList.get(index).equals(pkg) && mirrorTypeList.get(index) == mirrorType) {
                    removeAddIndex = index;
                }
            }
            if (removeAddIndex >= 0) {
                packageNameList.remove(removeAddIndex);
                mirrorTypeList.remove(removeAddIndex);
                // Both lists are rewritten together so they stay the same length.
                FreeformUtils.getInstance(ctx).setAddedAppList(packageNameList);
                FreeformUtils.getInstance(ctx).setAddedMirrorTypeList(mirrorTypeList);
            }
        }
        // add app data to NotAddAppList.
        if (notAddPackageNameList != null) {
            // A pair already present is not added twice. Adding (x, 1) when only (x, 0) exists
            // still appends, because the mirror type differs.
            int addNotAddIndex = -1;
            for (int notIndex = 0; notIndex < notAddPackageNameList.size(); notIndex++) {
                if (notAddPackageNameList.get(notIndex).equals(pkg) &&
                        notAddMirrorTypeList.get(notIndex) == mirrorType) {
                    addNotAddIndex = notIndex;
                }
            }
            if (addNotAddIndex < 0) {
                notAddPackageNameList.add(pkg);
                notAddMirrorTypeList.add(mirrorType);
                FreeformUtils.getInstance(ctx).setNotAddedAppList(notAddPackageNameList);
                FreeformUtils.getInstance(ctx).setNotAddedMirrorTypeList(notAddMirrorTypeList);
            } else {
                LogUtils.logDebug(TAG, "The installed app is already exist in NotAddAppList.");
            }
        }
    }


    /**
     * A null list is ignored, so a key cannot be cleared this way. The list is stored as a JSON
     * array string, e.g. ["a","b"], and commit blocks until it is written.
     */
    public void saveStringList(String key, ArrayList<String> stringList) {
        if (stringList == null) return;
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sSharedPrefs.edit();
        String data = gson.toJson(stringList);
        editor.putString(key, data);
        editor.commit();
    }

    /** 获取app的最大高需要区分是全面屏、非全面屏和竖屏、横屏
     *
     *  orientation: 0为背景竖屏，1为背景横屏，2为全面屏竖屏，3为全面屏横屏
     **/
    public int getMaxHeight(int orientation) {
        // Same orientation rule as getMaxWidth: 0 and 2 give the portrait limit, 1 and 3 the
        // landscape limit, anything else -1.
        int maxHeight = -1;
        if (0 == orientation || 2 == orientation) {
            maxHeight = portraitMaxHeight;
        } else if (1 == orientation || 3 == orientation) {
            maxHeight = landscapeMaxHeight;
        }
        return maxHeight;
    }

    /** 用于在编辑页面给已添加列表里面remove Intent指定的app
     *
     *  pkgNameOfIntent: Intent指定的需要被删除的app的包名
     *  mirrorTypeOfIntent: Intent指定的需要被删除的app类型
     **/
    public void removeAppFromEditList(Context ctx, String pkgNameOfIntent,
                                      int mirrorTypeOfIntent) {
        // Records where the pair sat for restoreAppInEditList, then drops it from the added list.
        // The bookkeeping fields live on this instance, while the lists go through getInstance.
        if(!isFreeformSupported(pkgNameOfIntent)){
            LogUtils.logError(TAG, "the removed app does not support freeform, pkg:" + pkgNameOfIntent);
            return;
        }
        ArrayList<String> packageNameList = FreeformUtils.getInstance(ctx).readStringList(KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> mirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE);
        ArrayList<String> notAddPackageNameList = FreeformUtils.getInstance(ctx).readStringList(KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> notAddMirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE);

        // remove the removed app from add list.
        if (packageNameList != null && packageNameList.contains(pkgNameOfIntent)) {
            int removeIndex = -1;
            for(int index = 0; index < packageNameList.size(); index++) {
                if (packageNameList.get(index).equals(pkgNameOfIntent) &&
                        mirrorTypeList.get(index) == mirrorTypeOfIntent) {
                    removeIndex = index;
                }
            }
            if (removeIndex >= 0) {
                // Only one position per mirror type is remembered; a second removal of the same
                // type overwrites the first.
                if (mirrorTypeOfIntent == 0) {
                    removedMirrorType0 = true;
                    removedIndex0 = removeIndex;
                } else if (mirrorTypeOfIntent == 1) {
                    removedMirrorType1 = true;
                    removedIndex1 = removeIndex;
                }
                packageNameList.remove(removeIndex);
                mirrorTypeList.remove(removeIndex);
                FreeformUtils.getInstance(ctx).setAddedAppList(packageNameList);
                FreeformUtils.getInstance(ctx).setAddedMirrorTypeList(mirrorTypeList);
            }
        }
        // remove the app from NotAddAppList if it is there.
        if (notAddPackageNameList != null) {
            // The pair is also taken out of the not-added list, so after this call it is in
            // neither list.
            int addIndex = -1;
            for (int index = 0; index < notAddPackageNameList.size(); index++) {
                if (notAddPackageNameList.get(index).equals(pkgNameOfIntent) &&
                        notAddMirrorTypeList.get(index) == mirrorTypeOfIntent) {
                    addIndex = index;
                }
            }
            if (addIndex >= 0) {
                notAddPackageNameList.remove(addIndex);
                notAddMirrorTypeList.remove(addIndex);
                FreeformUtils.getInstance(ctx).setNotAddedAppList(notAddPackageNameList);
                FreeformUtils.getInstance(ctx).setNotAddedMirrorTypeList(notAddMirrorTypeList);
            } else {
                LogUtils.logDebug(TAG, "The installed app is already exist in NotAddAppList.");
            }
        }
    }

    /**
     * Same storage rule as saveStringList; an int list is stored as e.g. [0,1].
     */
    public void saveIntList(String key, ArrayList<Integer> intList) {
        if (intList == null) return;
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sSharedPrefs.edit();
        String data = gson.toJson(intList);
        editor.putString(key, data);
        editor.commit();
    }

    /**
     * Read back by getInstalledFreeformEnableList to skip these packages.
     */
    public void setDefaultAddedAppList(ArrayList<String> list) {
        saveStringList(KEY_DEFAULT_ADDED_EDIT_APP_LIST, list);
    }

    /**
     * getList(11) must not be null here, because contains is called on it directly.
     */
    public boolean isFreeformSupported(String packageName) {
        boolean freeFormSupported = false;

        ArrayList<String> supportedList = MultiWindowConfig.getInstance().getList(11);
        if (supportedList.contains(packageName)) {
            freeFormSupported = true;
        }

        return freeFormSupported;
    }

    public int getFullDefaultWidth() {
        return fullDefaultWidth;
    }

    /**
     * Same orientation rule as getMaxWidth, but with the minimum widths.
     */
    public int getMinWidth(int orientation) {
        int minWidth = -1;
        if (0 == orientation || 2 == orientation) {
            minWidth = portraitMinWidth;
        } else if (1 == orientation || 3 == orientation) {
            minWidth = landscapeMinWidth;
        }
        return minWidth;
    }

    /** 还原删除的app
     *
     *  pkg: 需要还原的app包名
     *  mirrorType: 0为正常app，1为双开app
     **/
    public void restoreAppInEditList(Context ctx, String pkg, int mirrorType) {
        // Undoes removeAppFromEditList for one mirror type. It relies on the position and flag
        // that call stored on this same instance.
        if(!isFreeformSupported(pkg)){
            LogUtils.logError(TAG, "the removed app does not support freeform, pkg:" + pkg);
            return;
        }
        ArrayList<String> packageNameList = FreeformUtils.getInstance(ctx).readStringList(KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> mirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE);
        ArrayList<String> notAddPackageNameList = FreeformUtils.getInstance(ctx).readStringList(KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> notAddMirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE);
        // add the app to AddAppList.
        if (packageNameList != null) {
            // Reinsertion happens only if a removal of the same mirror type was recorded. The
            // bounds check allows index == size, which appends: removedIndex0 of 2 with list [a,
            // b] gives [a, b, pkg].
            if (mirrorType == 0 && removedMirrorType0) {
                if (removedIndex0 >= 0 && removedIndex0 <= packageNameList.size()) {
                    packageNameList.add(removedIndex0, pkg);
                    mirrorTypeList.add(removedIndex0, mirrorType);
                }
            } else if (mirrorType == 1 && removedMirrorType1) {
                if (removedIndex1 >= 0 && removedIndex1 <= packageNameList.size()) {
                    packageNameList.add(removedIndex1, pkg);
                    mirrorTypeList.add(removedIndex1, mirrorType);
                }
            }
            // The added lists are saved even when nothing was inserted.
            FreeformUtils.getInstance(ctx).setAddedAppList(packageNameList);
            FreeformUtils.getInstance(ctx).setAddedMirrorTypeList(mirrorTypeList);
        }
        // remove useless data from NotAddAppList.
        if (notAddPackageNameList != null) {
            int removeNotIndex = -1;
            for (int notIndex = 0; notIndex < notAddPackageNameList.size(); notIndex++) {
                if (notAddPackageNameList.get(notIndex).equals(pkg) &&
                        notAddMirrorTypeList.get(notIndex) == mirrorType) {
                    removeNotIndex = notIndex;
                }
            }
            if (removeNotIndex >= 0) {
                // Clearing the flag here ends the restore. Without a recorded removal, the
                // not-added pair is left in place.
                if (mirrorType == 0 && removedMirrorType0) {
                    notAddPackageNameList.remove(removeNotIndex);
                    notAddMirrorTypeList.remove(removeNotIndex);
                    removedMirrorType0 = false;
                } else if (mirrorType == 1 && removedMirrorType1) {
                    notAddPackageNameList.remove(removeNotIndex);
                    notAddMirrorTypeList.remove(removeNotIndex);
                    removedMirrorType1 = false;
                }
                FreeformUtils.getInstance(ctx).setNotAddedAppList(notAddPackageNameList);
                FreeformUtils.getInstance(ctx).setNotAddedMirrorTypeList(notAddMirrorTypeList);
            } else {
                LogUtils.logDebug(TAG, "The update app is not found in NotAddAppList.");
            }
        }
        // Writes the not-added lists again. saveStringList and saveIntList ignore null, so a
        // missing list writes nothing.
        FreeformUtils.getInstance(ctx).setNotAddedAppList(notAddPackageNameList);
        FreeformUtils.getInstance(ctx).setNotAddedMirrorTypeList(notAddMirrorTypeList);
    }

    public void setAddedAppList(ArrayList<String> list) {
        saveStringList(KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME, list);
    }

    public int getFullDefaultHeight() {
        return fullDefaultHeight;
    }

    /**
     * Same orientation rule as getMaxWidth, but with the minimum heights.
     */
    public int getMinHeight(int orientation) {
        int minHeight = -1;
        if (0 == orientation || 2 == orientation) {
            minHeight = portraitMinHeight;
        } else if (1 == orientation || 3 == orientation) {
            minHeight = landscapeMinHeight;
        }
        return minHeight;
    }

    /**
     * 读具体顺序的数组
     *
     * @param key
     * @return
     */
    public ArrayList<String> readStringList(String key) {
        ArrayList<String> stringList = null;
        // Returns null when the key was never saved. Otherwise the stored JSON array is parsed
        // into a new ArrayList.
        String jsonData = sSharedPrefs.getString(key, null);
        if (jsonData == null) {
            LogUtils.logDebug(TAG, "readStringListFormSharedPref return null");
            return stringList;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise drop.
        stringList = gson.fromJson(jsonData, new TypeToken<ArrayList<String>>() {
        }.getType());
        return stringList;
    }

    public void setAddedMirrorTypeList(ArrayList<Integer> list) {
        saveIntList(KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE, list);
    }

    public int getFullMaxWidth() {
        return fullMaxWidth;
    }

    /**
     * 读具体顺序的数组
     *
     * @param key
     * @return
     */
    public ArrayList<Integer> readIntList(String key) {
        ArrayList<Integer> intList = null;
        String jsonData = sSharedPrefs.getString(key, null);
        if (jsonData == null) {
            LogUtils.logDebug(TAG, "readIntListFromSharedPref return null");
            return intList;
        }
        Gson gson = new Gson();
        // Naming Integer as the element type makes Gson build Integer values instead of its
        // default Double.
        intList = gson.fromJson(jsonData, new TypeToken<ArrayList<Integer>>() {
        }.getType());
        return intList;
    }

    /**
     * Reconciles the saved added and not-added lists with the current MultiWindowConfig list. New
     * supported packages are appended to the added list, and saved packages that are no longer
     * supported are dropped from both lists.
     */
    public void dealWithWhiteListUpdate(Context ctx) {
        if (ctx == null) {
            LogUtils.logDebug(TAG, "Method dealWithWhiteListUpdate param--context is null");
            return;
        }
        // This check only logs; processing continues whatever it returns.
        if (isFirstEditAddedAppList(ctx)) {
            LogUtils.logDebug(TAG,
                    "Method dealWithWhiteListUpdate return, because isFirstEditAddedAppList is true");
        }
        // freeform supported package list
        ArrayList<String> packageNameList = MultiWindowConfig.getInstance().getList(11);
        HashMap<String, ResolveInfo> allInstalledAppInfoMap = getAllInstalledResolveInfo(ctx);
        // add package list
        ArrayList<String> addedPkgNameList = FreeformUtils.getInstance(ctx).readStringList(
                KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> addedMirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(
                KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE);
        // not-add package list
        ArrayList<String> notAddedPkgNameList = FreeformUtils.getInstance(ctx).readStringList(
                KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME);
        ArrayList<Integer> notAddedMirrorTypeList = FreeformUtils.getInstance(ctx).readIntList(
                KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE);

        IPackageManager ipm = IPackageManager.Stub.asInterface(ServiceManager
                .getService("package"));
        int userId = SmartMultWindowUtils.getDoubleAppUserId(ctx);
        boolean isExistDoubleApp = SmartMultWindowUtils.isDoubleAppUserExist(ctx);

        // if any list is null, return.
        if (addedPkgNameList == null || addedMirrorTypeList == null ||
                notAddedPkgNameList == null || notAddedMirrorTypeList == null ||
                packageNameList == null || allInstalledAppInfoMap == null) {
            // Nothing is written unless all six lists exist, so a device that never saved the
            // lists is left as it is.
            return;
        }
        // add new whitelist packages to the added list
        for (String packageName : packageNameList) {
            // A supported package with no launcher activity leaves oldPackageName null.
            ResolveInfo resolveInfo = allInstalledAppInfoMap.get(packageName);
            String oldPackageName = null;
            if (resolveInfo != null) {
                oldPackageName = resolveInfo.activityInfo.packageName;
            }
            // skip packages already in either list.
            if (addedPkgNameList.contains(oldPackageName) ||
                    notAddedPkgNameList.contains(oldPackageName)) {
                continue;
            } else {
                // package not in default added app list.
                if (!isDefaultAddedApp(oldPackageName)) {
                    // Supported packages outside the built-in defaults join the added list as
                    // normal apps (mirror type 0).
                    addedPkgNameList.add(oldPackageName);
                    addedMirrorTypeList.add(0);
                    // default added app list have a clone app, we add the clone app to edit page.
                } else {
                    // Default packages are added only as their clone (mirror type 1), and only
                    // when the clone user exists and has the package.
                    try {
                        if (isExistDoubleApp
                                && ipm.isPackageAvailable(resolveInfo.activityInfo.packageName,
                                        userId)) {
                            LogUtils.logDebug(
                                    TAG,
                                    "New added app of freeform whitelist:"
                                            + resolveInfo.activityInfo.packageName
                                            + " , has clone app.");
                            // double app data
                            addedPkgNameList.add(oldPackageName);
                            addedMirrorTypeList.add(1);
                        }

                    } catch (Exception e) {
                        LogUtils.logError(TAG, "dealWithWhiteListUpdate-e = " + e);
                    }
                }
            }
        }
        // remove packages no longer in the whitelist from the added list
        ArrayList<Integer> coldRemoveIndexList = new ArrayList<Integer>();
        // Indexes are collected first, in ascending order, because removing while scanning forward
        // would shift later positions.
        for (int addIndex = 0; addIndex < addedPkgNameList.size(); addIndex++) {
            if (!packageNameList.contains(addedPkgNameList.get(addIndex))) {
                coldRemoveIndexList.add(addIndex);
            }
        }
        // Removal runs only if the paired lists have the same length; otherwise the stale entries
        // stay and an error is logged.
        if (addedPkgNameList.size() == addedMirrorTypeList.size()) {
            // remove from the end so earlier indexes stay valid
            for (int i = coldRemoveIndexList.size() - 1; i >= 0; i--) {
                // Unboxing into an int makes remove take its index overload; passing the Integer
                // would remove by value. Stale indexes [1, 3] are removed as 3 then 1, so 1 still
                // names the original second entry.
                int removeAddIndex = coldRemoveIndexList.get(i);
                addedPkgNameList.remove(removeAddIndex);
                addedMirrorTypeList.remove(removeAddIndex);
            }
        } else {
            LogUtils.logError(TAG, "addedPkgNameList.size() != addedMirrorTypeList.size()");
        }

        // remove packages no longer in the whitelist from the not-added list
        ArrayList<Integer> unsupportedRemoveIndexList = new ArrayList<Integer>();
        // Same two-step removal as above, applied to the not-added lists.
        for (int notAddIndex = 0; notAddIndex < notAddedPkgNameList.size(); notAddIndex++) {
            if (!packageNameList.contains(notAddedPkgNameList.get(notAddIndex))) {
                unsupportedRemoveIndexList.add(notAddIndex);
            }
        }
        if (notAddedPkgNameList.size() == notAddedMirrorTypeList.size()) {
            // remove from the end so earlier indexes stay valid
            for (int i = unsupportedRemoveIndexList.size() - 1; i >= 0; i--) {
                int removeNotAddIndex = unsupportedRemoveIndexList.get(i);
                notAddedPkgNameList.remove(removeNotAddIndex);
                notAddedMirrorTypeList.remove(removeNotAddIndex);
            }
        } else {
            LogUtils.logError(TAG, "notAddedPkgNameList.size() != notAddedMirrorTypeList.size()");
        }
        // All four lists are written back, even when nothing changed.
        FreeformUtils.getInstance(ctx).setAddedAppList(addedPkgNameList);
        FreeformUtils.getInstance(ctx).setAddedMirrorTypeList(addedMirrorTypeList);
        FreeformUtils.getInstance(ctx).setNotAddedAppList(notAddedPkgNameList);
        FreeformUtils.getInstance(ctx).setNotAddedMirrorTypeList(notAddedMirrorTypeList);
    }

    public void setNotAddedAppList(ArrayList<String> list) {
        saveStringList(KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME, list);
    }

    public int getFullMaxHeight() {
        return fullMaxHeight;
    }

    public void setNotAddedMirrorTypeList(ArrayList<Integer> list) {
        saveIntList(KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE, list);
    }

    public int getFullMinWidth() {
        return fullMinWidth;
    }

    /**
     * Splits entries into the two parallel lists in entry order. For example, entries (a, 0) and
     * (a, 1) store ["a","a"] and [0,1].
     */
    public void saveAddedAppList(ArrayList<AppEntry> addedEntryList) {
        ArrayList<String> addedStringList = new ArrayList<String>();
        ArrayList<Integer> addedIntList = new ArrayList<Integer>();
        for (int addedIndex = 0; addedIndex < addedEntryList.size(); addedIndex++) {
            addedStringList.add(addedIndex, addedEntryList.get(addedIndex).pkg);
            addedIntList.add(addedIndex, addedEntryList.get(addedIndex).mirror);
        }
        setAddedAppList(addedStringList);
        setAddedMirrorTypeList(addedIntList);
    }

    public int getFullMinHeight() {
        return fullMinHeight;
    }

    /**
     * Same split as saveAddedAppList, written to the not-added keys.
     */
    public void saveNotAddedAppList(ArrayList<AppEntry> notAddedEntryList) {
        ArrayList<String> notAddedStringList = new ArrayList<String>();
        ArrayList<Integer> notAddedIntList = new ArrayList<Integer>();
        for (int notAddIndex = 0; notAddIndex < notAddedEntryList.size(); notAddIndex++) {
            notAddedStringList.add(notAddIndex, notAddedEntryList.get(notAddIndex).pkg);
            notAddedIntList.add(notAddIndex, notAddedEntryList.get(notAddIndex).mirror);
        }
        setNotAddedAppList(notAddedStringList);
        setNotAddedMirrorTypeList(notAddedIntList);
    }

    /**
     * The minimize guide covers the smallest window the user can resize to: the fullscreen-mode
     * minimum here, the per-rotation minimum in getGuideWidth/Height.
     */
    public int getFullscreenModeGuideWidth() {
        return getFullMinWidth();
    }

    public int getFullscreenModeGuideHeight() {
        return getFullMinHeight();
    }

    /**
     * rotation uses the same 0 to 3 coding as getMinWidth and gives -1 outside it.
     */
    public int getGuideWidth(int rotation) {
        return getMinWidth(rotation);
    }

    /**
     * Same as getGuideWidth, with the minimum height for that rotation.
     */
    public int getGuideHeight(int rotation) {
        return getMinHeight(rotation);
    }

    public int getPortraitDefaultWidth() {
        return portraitDefaultWidth;
    }

    public int getPortraitDefaultHeight() {
        return portraitDefaultHeight;
    }
}
