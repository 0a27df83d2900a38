/*
 * Builds a settings screen listing installed packages that have at least one
 * picture-in-picture-capable activity, each as a checkable row that reads and writes that
 * package's AppOps picture-in-picture mode. onCreate scans packages once into installedApps and
 * allowedCount and reads a device-policy restriction list that disables matching rows. It then
 * shows either an empty view or the inflated preference hierarchy filled with rows. A filter
 * dialog sets filterMode and rebuilds the rows as all, allowed-only or forbidden-only, or shows an
 * empty-state view when that subset is empty. Layout and title-bar handling branch on the ROM
 * version read at creation.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.FtBuild;
import android.preference.PreferenceCategory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vivo.app.VivoPreferenceActivity;
import com.vivo.common.BbkTitleView;
import com.vivo.common.VivoCollectData;
import com.vivo.common.animation.HoldingLayout;
import com.vivo.content.IconRedrawManger;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.search.SearchIndexable;
import com.vivo.smartmultiwindow.search.SearchProviderBase;
import com.vivo.smartmultiwindow.search.SearchResult;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.smartmultiwindow.utils.NightModeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AboutPictureInPictureOverlay activity
 * <p>
 * This activity lists the installed applications that support picture-in-picture
 * and provides a switch for each one, allowing the user to toggle
 * picture-in-picture permission for the application.
 */
public class AboutPipNativeMain extends VivoPreferenceActivity implements
        ListItemPreference.OnItemActionListener {

    private static final String TAG = "AboutPipNativeMain";

    /**
     * Packages in this list are never shown, whatever their activities declare, because
     * matchesFilters rejects them before looking at activities.
     */
    static final List<String> whitelistPackages = new ArrayList<String>();

    static {
        whitelistPackages.add("com.android.systemui");
    }

    /**
     * Looked up in initPreferences, so it stays null when no eligible package exists. Each
     * populate method re-adds it after the screen is cleared, and its title carries the allowed or
     * forbidden count.
     */
    private PreferenceCategory hintCategory = null;
    private PackageManager packageManager = null;
    /**
     * Yields exactly one search entry, which opens this screen through the given intent action and
     * target package. Title and summary use the same string, and the recovery flag does not change
     * the result.
     */
    public static final SearchIndexable.SearchProvider searchProvider = new SearchProviderBase() {
        @Override
        public List<SearchResult> getRawDataToIndex(Context context, boolean recovery) {
            List<SearchResult> result = new ArrayList<>();
            Resources res = context.getResources();
            {
                SearchResult r = new SearchResult(context);
                r.title = res.getString(R.string.string_vivo_smartmultiwindow_about_pip_enter);
                r.summary = res.getString(R.string.string_vivo_smartmultiwindow_about_pip_enter);
                r.className = "key_about_pipnative_preference";
                r.intentAction = "com.vivo.smartmultiwindow.aboutpipnative_activity";
                r.intentTargetPackage = "com.vivo.smartmultiwindow";
                result.add(r);
            }
            
            return result;
        }
    };

    /**
     * Filled only in onCreate and sorted by display label, so every filter pass and count works on
     * that one snapshot of installed packages.
     */
    final ArrayList<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();
    /**
     * Starts as the number of listed packages whose mode was allowed at scan time, then moves by
     * one on each checkbox click. The forbidden count is derived as installedApps.size() -
     * allowedCount; for example, 10 listed and 3 allowed gives 7 forbidden.
     */
    private int allowedCount = 0;
    // 0 - show all installed apps
    // 1 - show installed apps which allow picture-in-picture mode
    // 2 - show installed apps which forbid picture-in-picture mode
    private int filterMode = 0;
    /**
     * True while showEmptyInfo's view is attached; removeEmptyView clears it, and the populate
     * methods call removeEmptyView when it is set.
     */
    private boolean emptyViewShown = false;
    /**
     * Last empty-state view attached by showEmptyInfo. On ROM 13+ removeEmptyView keeps this
     * reference so the next showEmptyInfo reuses the same view; otherwise the reference is
     * dropped.
     */
    private View emptyView = null;
    /**
     * Holds -1 until onCreate reads the ROM version, so any branch evaluated before then takes the
     * legacy path.
     */
    private float romVersion = -1;
    private BbkTitleView titleView;
    private Map<String,Object> headerViews;
    /**
     * True while listView is GONE because an empty view took its place; both populate methods make
     * the list visible again and reset this flag.
     */
    private boolean listHidden = false;
    private HoldingLayout holdingLayout;
    private ListView listView;
    /**
     * Doubles as a "dialog already built" flag: once set, showFilterDialog only re-shows
     * alertDialog.
     */
    private AlertDialog.Builder alertDialogBuilder = null;
    private AlertDialog alertDialog = null;
    /**
     * Makes sure the ROM 13+ empty image is assigned and its animation started only once;
     * onDestroy resets it.
     */
    private boolean isInitIcon = false;
    /**
     * Package names whose rows are disabled. It stays empty unless the device-policy lookup in
     * loadRestrictions returns a list.
     */
    private ArrayList<String> restrictionList = new ArrayList<String>();

    //apply filter mode
    private void applyFilterMode(int filterMode) {
        // Each branch clears every preference, including hintCategory, before rebuilding. Mode 0
        // lists all packages, mode 1 only allowed ones and mode 2 only forbidden ones; any other
        // value leaves the screen unchanged.
        if (filterMode == 0) {
            getPreferenceScreen().removeAll();
            populateApps(installedApps);
        } else if (filterMode == 1) {
            getPreferenceScreen().removeAll();
            populateFilteredApps(installedApps, true);
        } else if (filterMode == 2) {
            getPreferenceScreen().removeAll();
            populateFilteredApps(installedApps, false);
        }
    }

    /**
     * Used only on the ROM 11+ path after setContentView, since it finds the holding layout in the
     * inflated content and takes the title view from its header sub-views under the "BbkTitleView"
     * key. The left button finishes the activity; the right button opens the filter dialog.
     */
    private void initTitleBar(){
        holdingLayout = (HoldingLayout) findViewById(R.id.holding_layout);
        headerViews = holdingLayout.getHeaderSubViews();
        titleView = (BbkTitleView) headerViews.get("BbkTitleView");
        CharSequence title = super.getTitle();        
        if(title!=null){            
            titleView.setCenterText(title);        
        }
        titleView.setLeftButtonIcon(BbkTitleView.TITLE_BTN_BACK);
        titleView.setLeftButtonClickListener(new View.OnClickListener(){
            @Override            
            public void onClick(View v) {                
                finish();            
            }        
        });
        // ROM 13+ uses a separate filter icon resource.
        titleView.setRightButtonIcon(romVersion >= 13.0f ? R.drawable.filter_icon_os_thirteen: R.drawable.filter_icon);
        titleView.setRightButtonClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //增加数据埋点收集。
                if (StatsReporter.isLogEnabled) {
                    // When StatsReporter logging is on, one data record tagged with the page key
                    // is written first; the dialog opens whether or not logging is on.
                    VivoCollectData mVivoCollectData = VivoCollectData.getInstance(getApplicationContext());
                    HashMap<String, String> map = new HashMap<>();
                    map.put("filter_page", "24");
                    mVivoCollectData.writeData("1023", "1023268",
                            System.currentTimeMillis(), System.currentTimeMillis(), 0, 1, map);
                }
                showFilterDialog();
            }
        });
    }

    //loads the installed applications
    private void loadInstalledApps() {
        // GET_ACTIVITIES is needed so PackageInfo.activities is filled in; without it the array is
        // null and isPackageEligible rejects every package.
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        for (PackageInfo pi : packages) {
            if (isPackageEligible(pi.packageName, pi.activities)) {
                installedApps.add(pi.applicationInfo);
                // Only eligible packages are counted, so allowedCount and installedApps.size()
                // share the same base for the forbidden-count subtraction.
                if (hasPipPermission(this, pi.applicationInfo.uid, pi.packageName))
                    allowedCount++;
            }
        }
        // Rows follow this label order, because every populate pass walks installedApps as sorted
        // here.
        Collections.sort(installedApps, new PackageItemInfo.DisplayNameComparator(
                packageManager));
    }

    //loads the packages restricted by the device policy
    private void loadRestrictions() {
        // Cleared first so that a failed lookup leaves no stale entries.
        restrictionList.clear();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            // Both device-policy methods are called by reflection. If either is missing or throws,
            // the exception is caught and logged, and the list stays empty.
            Class cDevicePolicyManager = Class.forName("android.app.admin.DevicePolicyManager");
            int customType = (int) cDevicePolicyManager.getMethod("getCustomType").invoke(devicePolicyManager);
            if (customType > 0) {
                // The returned list replaces the field, so it may become null; both populate
                // methods check restrictionList for null before using it.
                restrictionList = (ArrayList)cDevicePolicyManager.getMethod("getRestrictionInfoList"
                        , ComponentName.class, int.class)
                        .invoke(devicePolicyManager, null, 1509);
            }
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable(TAG, "getRestrictionList error", e);
        }
        LogUtils.logDebug(TAG, "restrictionList = " + restrictionList);
    }

    /**
     * Rows register this activity through addBoundListener, but binding a row triggers no action
     * here.
     */
    @Override
    public void onItemBound() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The ROM version is read before super.onCreate because requestWindowFeature must be
        // called before any content is set.
        romVersion = FtBuild.getRomVersion();
        if (romVersion >= 11.0f) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        // Packages and restrictions are loaded before the preferences are filled, because
        // populateApps reads allowedCount and restrictionList.
        loadInstalledApps();
        loadRestrictions();
        if (romVersion >= 11.0f) {
            setContentView(R.layout.about_pip_layout);
            listView = (ListView)findViewById(android.R.id.list);
            initTitleBar();
        } else {
            // Before ROM 11 the activity's own title bar is used and its right button opens the
            // same filter dialog.
            setTitleLeftButtonIcon(2);
            setTitleRightButtonIcon(R.drawable.filter_icon);
            setTitleRightButtonClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (StatsReporter.isLogEnabled) {
                        VivoCollectData mVivoCollectData = VivoCollectData.getInstance(getApplicationContext());
                        HashMap<String, String> map = new HashMap<>();
                        map.put("filter_page", "24");
                        mVivoCollectData.writeData("1023", "1023268",
                                System.currentTimeMillis(), System.currentTimeMillis(), 0, 1, map);
                    }
                    showFilterDialog();
                }
            });
        }
        showTitleLeftButton();
        // The filter button is shown only on ROM 9.2 and later.
        if (FtBuild.getRomVersion() >= 9.2f) {
            showTitleRightButton();
        }

        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

        // With no eligible package the filter button is disabled and an empty layout is attached
        // instead of the list. On ROM 11+ it goes into the holding layout with the list hidden;
        // older versions append it to the decor view only when the decor view already has a child.
        if (installedApps != null && installedApps.size() < 1) {
            setTitleRightButtonEnable(false);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (romVersion >= 11.0f) {
                view = inflater.inflate(R.layout.empty_preference_pip_native_jovi_os, null);
            } else {
                view = inflater.inflate(R.layout.empty_preference_pip_native, null);
            }

            if (romVersion >= 11.0f) {
                addEmptyView(view);
            } else {
                if (null != decorView.getChildAt(0)) {
                    decorView.addView(view);
                }
            }
        }

        // The preference XML is inflated only when rows exist, which is why hintCategory can be
        // null on the empty path.
        if (installedApps != null && installedApps.size() > 0) {
            // Load the preference hierachy
            addPreferencesFromResource(R.xml.main_preference_pip_native);
            initPreferences();
        }
    }

    @Override
    protected void onDestroy() {
        // All rows are removed before the base teardown runs; the fields after super.onDestroy
        // drop the empty-view reference and reset the icon flag.
        if (null != getPreferenceScreen()) {
            getPreferenceScreen().removeAll();
        }
        super.onDestroy();
        emptyView = null;
        isInitIcon = false;
    }

    @Override
    public void setTitleRightButtonEnable(boolean enable){
        if(romVersion >= 11.0f){
            if(null != titleView){
                titleView.setRightButtonEnable(false);
            }
        }else{
            super.setTitleRightButtonEnable(enable);
        }
    }

    public void showTitleLeftButton(){
        if(romVersion >= 11.0f){
            if(null != titleView){
                titleView.showLeftButton();
            }
        }else{
            super.showTitleLeftButton();
        }
    }
    public void showTitleRightButton(){
        if(romVersion >= 11.0f){
            if(null != titleView){
                titleView.showRightButton();
            }
        }else{
            super.showTitleRightButton();
        }
    }

    /**
     *  get the app pip permission
     * @param packageName
     */
    static boolean hasPipPermission(Context context, int uid, String packageName) {
        // Only MODE_ALLOWED counts as permitted; every other mode counts as forbidden.
        // checkOpNoThrow returns a mode instead of throwing for a uid/package mismatch.
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
        return appOpsManager.checkOpNoThrow(AppOpsManager.OP_PICTURE_IN_PICTURE, uid, packageName)
                == AppOpsManager.MODE_ALLOWED;
    }

    static void setPipPermission(Context context, int uid, String packageName, boolean allow) {
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
        // Allow maps to MODE_ALLOWED and deny to MODE_ERRORED, so a denied package then reads as
        // forbidden in hasPipPermission.
        appOpsManager.setMode(AppOpsManager.OP_PICTURE_IN_PICTURE, uid, packageName,
                allow == true ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Wraps each ActivityInfo in ActivityPipSupport so matchesFilters can test the
     * PictureInPictureSupport interface. Null activities give a null array, and therefore false.
     */
    static boolean isPackageEligible(String packageName, ActivityInfo[] activities) {
        PictureInPictureSupport[] pipActivityList = null;
        if (activities != null) {
            pipActivityList = new PictureInPictureSupport[activities.length];
            for (int activityNdx = 0; activityNdx < activities.length; ++activityNdx) {
                pipActivityList[activityNdx] = new ActivityPipSupport(activities[activityNdx]);
            }
        }
        return matchesFilters(packageName, pipActivityList);
    }

    /**
     * Listed packages return false first. Otherwise it returns true as soon as any activity
     * supports picture-in-picture; with three activities where only the first qualifies, the
     * backward loop reaches index 0 and returns true. Scan order does not change the result.
     */
    static boolean matchesFilters(String packageName, PictureInPictureSupport[] pipActivityList) {
        if (whitelistPackages.contains(packageName)) {
            return false;
        }

        if (pipActivityList != null) {
            for (int activityNdx = pipActivityList.length - 1; activityNdx >= 0; --activityNdx) {
                if (pipActivityList[activityNdx].isPictureInPictureSupported()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Centers the empty view over the whole holding layout and hides the list once. It does
     * nothing when holdingLayout is null, as on the pre-11 layout.
     */
    private void addEmptyView(View emptyView) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        p.gravity = Gravity.CENTER;

        if (holdingLayout != null) {
            if (!listHidden && listView != null) {
                listView.setVisibility(View.GONE);
                listHidden = true;
            }

            holdingLayout.addView(emptyView, p);
        }

    }

    /**
     * Expects a cleared screen and a non-null hintCategory. Each row's checked state is read live
     * from AppOps, and a row is disabled when its package is in restrictionList.
     */
    private void populateApps(ArrayList<ApplicationInfo> appInfoList) {
        if (emptyViewShown) {
            removeEmptyView();
        }
        if ((romVersion >= 11.0f) && (holdingLayout != null) && (listView != null) && listHidden) {
            listView.setVisibility(View.VISIBLE);
            listHidden = false;
        }
        getPreferenceScreen().addPreference(hintCategory);
        for (final ApplicationInfo appInfo : appInfoList) {
            ListItemPreference cbp = new ListItemPreference(this);
            cbp.setClickable(true);
            final String packageName = appInfo.packageName;
            CharSequence appLabel = appInfo.loadLabel(packageManager);
            Drawable appIcon = appInfo.loadIcon(packageManager);
            // The icon bitmap can be null when the ROM 9+ redraw fails; the row receives it as is.
            Bitmap icon = createAppIcon(appIcon, this, packageName);
            cbp.addBoundListener(this);
            cbp.setIconBitmap(icon);
            cbp.setChecked(hasPipPermission(AboutPipNativeMain.this, appInfo.uid, packageName));
            if (restrictionList != null) {
                cbp.setEnabled(!restrictionList.contains(packageName));
            }
            cbp.setTitleText(appLabel.toString());
            cbp.setPackageName(packageName);
            // A click writes the new mode to AppOps at once and then updates the count and header.
            // The row stays on screen even if it no longer matches the active filter, until the
            // filter is applied again.
            cbp.addCheckListener(new ListItemPreference.OnItemStateListener() {
                @Override
                public void onCheckboxClick(View view, String title, String packageName, boolean isChecked) {
                    LogUtils.logInfo(TAG, "PIP permission:click the checkbox");
                    setPipPermission(AboutPipNativeMain.this,
                            appInfo.uid, packageName, isChecked);
                    // For example, with allowedCount at 4, unchecking a row makes it 3.
                    if (isChecked) {
                        allowedCount++;
                    } else {
                        allowedCount--;
                    }

                    // Modes 0 and 1 show the allowed count; mode 2 shows the forbidden count. The
                    // quantity argument 1 or 2 only picks the singular or plural form, and the
                    // number shown is the formatted count. For example, 5 listed with 3 allowed
                    // gives forbidden 2 and the plural form.
                    if (filterMode == 0 || filterMode == 1) {
                        if (allowedCount == 1) {
                            hintCategory.setTitle(getResources().getQuantityString(
                                    R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 1,
                                    String.format(Locale.getDefault(), "%d", allowedCount)));
                        } else {
                            hintCategory.setTitle(getResources().getQuantityString(
                                    R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 2,
                                    String.format(Locale.getDefault(), "%d", allowedCount)));
                        }
                    } else if (filterMode == 2) {
                        int forbiddenCount = installedApps.size() - allowedCount;
                        if (forbiddenCount == 1) {
                            hintCategory.setTitle(getResources().getQuantityString(
                                    R.plurals.string_vivo_smartmultiwindow_pip_main_hint_forbid, 1,
                                    String.format(Locale.getDefault(), "%d", forbiddenCount)));
                        } else {
                            hintCategory.setTitle(getResources().getQuantityString(
                                    R.plurals.string_vivo_smartmultiwindow_pip_main_hint_forbid, 2,
                                    String.format(Locale.getDefault(), "%d", forbiddenCount)));
                        }
                    }
                }
            });
            // Every row gets the same position value.
            cbp.setPosition(1);

            getPreferenceScreen().addPreference(cbp);
        }
    }

    /**
     * Returns early with the empty-state view when the chosen subset is empty by allowedCount:
     * allowed-only with a count of 0 or less, or forbidden-only when every listed package is
     * allowed. For example, 6 of 6 allowed with filterValue false shows the "forbid" empty text.
     */
    private void populateFilteredApps(ArrayList<ApplicationInfo> appInfoList, boolean filterValue) {
        if (filterValue == true && allowedCount <= 0) {
            showEmptyInfo(filterValue);
            return;
        } else if (filterValue == false && allowedCount == appInfoList.size()) {
            showEmptyInfo(filterValue);
            return;
        }

        if (emptyViewShown) {
            removeEmptyView();
        }
        if ((romVersion >= 11.0f) && (holdingLayout != null) && (listView != null) && listHidden) {
            listView.setVisibility(View.VISIBLE);
            listHidden = false;
        }
        getPreferenceScreen().addPreference(hintCategory);
        for (final ApplicationInfo appInfo : appInfoList) {
            // Membership is decided by the live AppOps mode, not by allowedCount.
            if (hasPipPermission(AboutPipNativeMain.this, appInfo.uid, appInfo.packageName) ==
                    filterValue) {
                ListItemPreference cbp = new ListItemPreference(this);
                cbp.setClickable(true);
                final String packageName = appInfo.packageName;
                CharSequence appLabel = appInfo.loadLabel(packageManager);
                Drawable appIcon = appInfo.loadIcon(packageManager);
                Bitmap icon = createAppIcon(appIcon, this, packageName);
                cbp.addBoundListener(this);
                cbp.setIconBitmap(icon);
                // Every row in this pass matched filterValue, so its checked state equals
                // filterValue.
                cbp.setChecked(filterValue);
                if (restrictionList != null) {
                    cbp.setEnabled(!restrictionList.contains(packageName));
                }
                cbp.setTitleText(appLabel.toString());
                cbp.setPackageName(packageName);
                // Same update as in populateApps: write the mode, adjust allowedCount, then
                // retitle the header for the active filterMode.
                cbp.addCheckListener(new ListItemPreference.OnItemStateListener() {
                    @Override
                    public void onCheckboxClick(View view, String title, String packageName, boolean isChecked) {
                        LogUtils.logInfo(TAG, "PIP permission:click the checkbox");
                        setPipPermission(AboutPipNativeMain.this,
                                appInfo.uid, packageName, isChecked);
                        if (isChecked) {
                            allowedCount++;
                        } else {
                            allowedCount--;
                        }

                        if (filterMode == 0 || filterMode == 1) {
                            if (allowedCount == 1) {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 1,
                                        String.format(Locale.getDefault(), "%d", allowedCount)));
                            } else {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 2,
                                        String.format(Locale.getDefault(), "%d", allowedCount)));
                            }
                        } else if (filterMode == 2) {
                            int forbiddenCount = installedApps.size() - allowedCount;
                            if (forbiddenCount == 1) {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint_forbid, 1,
                                        String.format(Locale.getDefault(), "%d", forbiddenCount)));
                            } else {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint_forbid, 2,
                                        String.format(Locale.getDefault(), "%d", forbiddenCount)));
                            }
                        }
                    }
                });
                cbp.setPosition(1);

                getPreferenceScreen().addPreference(cbp);
            }
        }
    }

    /**
     * On ROM 11+ the view is removed from the holding layout, and on ROM 13+ the reference is kept
     * for reuse. On older versions it is removed from the decor view and the reference is dropped.
     * It returns early without changing state when there is nothing to remove.
     */
    private void removeEmptyView() {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        if (romVersion >= 11.0f) {
            if (emptyView == null || holdingLayout == null) {
                return;
            }
            emptyViewShown = false;
            holdingLayout.removeView(emptyView);
            // on OS 13 the empty view is kept for reuse
            if (romVersion >= 13.0f) {
                return;
            }
        } else {
            if (null == decorView.getChildAt(0)) {
                return;
            }
            if (emptyView == null) {
                return;
            }
            emptyViewShown = false;
            decorView.removeView(emptyView);
        }
        emptyView = null;
    }

    private void showEmptyInfo(boolean allow) {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // A fresh ROM 13+ layout is inflated only when no earlier emptyView exists; otherwise the
        // kept view is used below.
        if (romVersion >= 13.0f && emptyView == null) {
            view = inflater.inflate(R.layout.empty_preference_pip_native_os_thirteen, null);
        } else if (romVersion >= 11.0f) {
            view = inflater.inflate(R.layout.empty_preference_pip_native_jovi_os, null);
        } else {
            view = inflater.inflate(R.layout.empty_preference_pip_native, null);
        }

        // On ROM 13+ the kept emptyView, if any, becomes the view whose text is updated and which
        // is re-attached.
        if (romVersion >= 13.0f) {
            View osthirteenView = null;
            if (emptyView != null) {
                osthirteenView = emptyView;
            } else {
                osthirteenView = view;
            }
            view = osthirteenView;

            if (osthirteenView != null) {
                TextView emptyInfo = (TextView) osthirteenView.findViewById(R.id.empty_info_os_thirteen);
                ImageView emptyImg = (ImageView) osthirteenView.findViewById(R.id.empty_preference_os_thirteen);
                // The night-mode helper is applied to the image on every call.
                NightModeHelper.setNightMode(emptyImg, 0);
                if (true == allow) {
                    emptyInfo.setText(R.string.string_vivo_smartmultiwindow_pip_no_app_allow);
                } else {
                    emptyInfo.setText(R.string.string_vivo_smartmultiwindow_pip_no_app_forbid);
                }

                // The animated image is assigned and started only on the first call; later calls
                // change only the text.
                if (!isInitIcon) {
                    emptyImg.setImageDrawable(getDrawable(R.drawable.empty_preference_os_thirteen));
                    AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) emptyImg.getDrawable();
                    drawable.start();
                    isInitIcon = true;
                }
            }
        } else {
            TextView emptyInfo = (TextView) view.findViewById(R.id.emptyInfo);
            if (true == allow) {
                emptyInfo.setText(R.string.string_vivo_smartmultiwindow_pip_no_app_allow);
            } else {
                emptyInfo.setText(R.string.string_vivo_smartmultiwindow_pip_no_app_forbid);
            }
        }

        // Any attached empty view is detached before the new one is added. On ROM 13+ that is
        // often the same view, which is removed and then added back.
        if (emptyViewShown) {
            removeEmptyView();
        }
        if (romVersion >= 11.0f) {
            addEmptyView(view);
            emptyViewShown = true;
            emptyView = view;
        } else {
            // Before ROM 11 the view is added only when the decor view has a child; otherwise
            // emptyViewShown and emptyView are left unchanged.
            if (null != decorView.getChildAt(0)) {
                emptyViewShown = true;
                emptyView = view;
                decorView.addView(view);
            }
        }
    }

    /**
     * Must run after addPreferencesFromResource, since it finds the header by key. It titles the
     * header from the allowedCount found at load, then fills the unfiltered list.
     */
    private void initPreferences() {
        hintCategory = (PreferenceCategory) getPreferenceScreen().findPreference(
                "key_smartmultiwindow_pipnormal_enable_hint");
        int allowedNum = allowedCount;
        if (allowedNum == 1) {
            hintCategory.setTitle(getResources().getQuantityString(
                    R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 1,
                    String.format(Locale.getDefault(), "%d", allowedNum)));
        } else {
            hintCategory.setTitle(getResources().getQuantityString(
                    R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 2,
                    String.format(Locale.getDefault(), "%d", allowedNum)));
        }
        populateApps(installedApps);
    }

    /**
     * On ROM 9+ it delegates to IconRedrawManger and returns null if that throws. Older versions
     * draw the drawable at its intrinsic size, using ARGB_8888 when it is not opaque and RGB_565
     * otherwise.
     */
    public Bitmap createAppIcon(Drawable originIcon, Context context, String pkgName) {
        Bitmap icon = null;
        if (romVersion >= 9.0f) {
            try {
                icon = IconRedrawManger.getInstance(context).createIconBitmap(context, originIcon, pkgName, null, true);
            } catch (Exception e) {
                LogUtils.logWarnWithThrowable(TAG, "createIconBitmap fail", e);
            }
            return icon;
        }
        final int width = originIcon.getIntrinsicWidth();
        final int height = originIcon.getIntrinsicHeight();
        final Bitmap.Config config = originIcon.getOpacity() != PixelFormat.OPAQUE ?
                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        final Canvas canvas = new Canvas(bitmap);
        originIcon.setBounds(0, 0, width, height);
        originIcon.draw(canvas);
        return bitmap;
    }

    /**
     * The dialog is built on the first call only. Its initial checked item is the filterMode at
     * build time, and later calls re-show that same dialog.
     */
    private void showFilterDialog() {
        //case2: 当alertDialog已经存在时，直接show
        if (alertDialogBuilder != null) {
            LogUtils.logDebug(TAG, "mAlertDialogBuilder is existed");
            if (alertDialog != null) {
                alertDialog.show();
            } else {
                LogUtils.logError(TAG, "mAlertDialog is null");
            }
            return;
        }
        //只在第一次弹出dialog时进入
        alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder
                .setTitle(R.string.string_vivo_smartmultiwindow_about_pip_enter)
                .setSingleChoiceItems(R.array.pip_filter_choices, filterMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index becomes filterMode directly, so the order of
                        // pip_filter_choices must match modes 0, 1 and 2. The data record stores
                        // the index plus one.
                        filterMode = which;
                        if (StatsReporter.isLogEnabled) {
                            VivoCollectData mVivoCollectData = VivoCollectData.getInstance(getApplicationContext());
                            HashMap<String, String> map = new HashMap<>();
                            map.put("filter_type", Integer.toString(filterMode + 1));
                            map.put("filter_page", "24");
                            mVivoCollectData.writeData("1023", "1023269",
                                    System.currentTimeMillis(), System.currentTimeMillis(), 0, 1, map);
                        }
                        // The header is retitled before applyFilterMode rebuilds the rows.
                        if (filterMode == 0 || filterMode == 1) {
                            if (allowedCount == 1) {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 1,
                                        String.format(Locale.getDefault(), "%d", allowedCount)));
                            } else {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint, 2,
                                        String.format(Locale.getDefault(), "%d", allowedCount)));
                            }
                        } else if (filterMode == 2) {
                            int forbiddenCount = installedApps.size() - allowedCount;
                            if (forbiddenCount == 1) {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint_forbid, 1,
                                        String.format(Locale.getDefault(), "%d", forbiddenCount)));
                            } else {
                                hintCategory.setTitle(getResources().getQuantityString(
                                        R.plurals.string_vivo_smartmultiwindow_pip_main_hint_forbid, 2,
                                        String.format(Locale.getDefault(), "%d", forbiddenCount)));                            }
                        }
                        applyFilterMode(filterMode);
                        dialog.dismiss();
                    }
                });
        // On ROM 12+ the dialog gets a finishing button that only dismisses it, and touches
        // outside the dialog do not cancel it.
        if (romVersion >= 12.0f) {
            alertDialogBuilder.setNegativeButton(R.string.string_recommend_finish,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(romVersion >= 12.0f ? false : true);
        alertDialog.show();
    }
}
