/*
 * Shows a settings list of the apps in the game list from GameModeUtils, each with a switch that
 * stores whether the app is enabled under the "enabled_vivo_flip_open_social_app" key. onCreate
 * prepares the title bar for the ROM version, then runs loadAppsTask in the background, which
 * fills appInfos and enabledPackages. It then posts message 1 to handler, whose refreshContent
 * either adds an empty-state layout or builds one ListItemPreference per app below a hint
 * category. The background load and the UI share appInfos and enabledPackages, and the message
 * orders the writes before the reads.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.vivo.app.VivoPreferenceActivity;
import com.vivo.common.BbkTitleView;
import com.vivo.common.animation.HoldingLayout;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.GameModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The bound-listener role is only registered on each item; onItemBound does nothing.
 */
public class FlipOpenAppMain extends VivoPreferenceActivity implements ListItemPreference.OnItemActionListener{
    private HoldingLayout holdingLayout;
    private Map<String, Object> headerViews;
    private BbkTitleView titleBar;
    private PreferenceCategory hintCategory = null;
    private PackageManager packageManager = null;
    ArrayList<ApplicationInfo> appInfos = new ArrayList<ApplicationInfo>();
    ArrayList<String> enabledPackages = new ArrayList<String>();
    /**
     * Stays -1 until onCreate reads it; a value of 11 or above selects the HoldingLayout title bar
     * instead of the built-in one.
     */
    private float romVersion = -1;
    /**
     * Built without a Looper, so it runs on the thread that constructs the activity, and
     * refreshContent can touch views.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                refreshContent();
            }
        }
    };

    /**
     * Loading first and messaging second ensures refreshContent never sees a half-filled list.
     */
    private Runnable loadAppsTask = new Runnable(){
        @Override
        public void run() {
            loadAppList();
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * The drawable must report a positive intrinsic size, since the bitmap is sized from it; a
     * non-opaque drawable gets ARGB_8888 to keep alpha, and an opaque one gets RGB_565.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        bitmap = Bitmap.createBitmap(
            width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE
                ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private void addAppPreferences(ArrayList<ApplicationInfo> applicationInfos) {
        // hintCategory must already exist from setupPreferences; adding it first keeps it above
        // every app row.
        getPreferenceScreen().addPreference(hintCategory);
        for (ApplicationInfo applicationInfo : applicationInfos) {
            ListItemPreference listItemPref = new ListItemPreference(this);
            listItemPref.setCompactMode(true);
            String packageName = applicationInfo.packageName;
            CharSequence appName = applicationInfo.loadLabel(packageManager);
            Bitmap icon = drawableToBitmap(applicationInfo.loadIcon(packageManager));
            listItemPref.addBoundListener(this);
            listItemPref.setIconBitmap(icon);
            // The switch starts in the state read in loadAppList, so a package in enabledPackages
            // shows as on.
            listItemPref.setChecked(enabledPackages.contains(applicationInfo.packageName));
            listItemPref.setTitleText(appName.toString());
            listItemPref.setPackageName(packageName);
            // Each toggle saves immediately, using the packageName captured for this row rather
            // than the pkg argument.
            listItemPref.addCheckListener(new ListItemPreference.OnItemStateListener() {
                @Override
                public void onCheckboxClick(View view, String title, String pkg,
                        boolean isChecked) {
                    LogUtils.logInfo("FlipOpenAppMain", "click the checkbox");
                    GameModeUtils.setPackageEnabled(getApplicationContext(), packageName, isChecked,
                            "enabled_vivo_flip_open_social_app");
                }
            });
            // Every row gets the same position value, 1.
            listItemPref.setPosition(1);
            getPreferenceScreen().addPreference(listItemPref);
        }
    }

    private void refreshContent() {
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        // With no apps, the empty layout is attached to the decor view only when the decor already
        // has a first child.
        if (appInfos != null && appInfos.size() < 1) {
            LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyLayout = inflate.inflate(R.layout.empty_preference_flip_open, null);
            if (parent.getChildAt(0) != null) {
                parent.addView(emptyLayout);
            }
        }
        // The preference XML is inflated first, and the hint category and app rows are then
        // appended after its contents.
        if (appInfos != null && appInfos.size() > 0) {
            addPreferencesFromResource(R.xml.main_preference_pip_native);
            setupPreferences();
        }
    }

    private void loadAppList() {
        // A listed package that is not installed throws NameNotFoundException, is logged, and is
        // skipped.
        List<String> gameList = GameModeUtils.getGameList(getApplicationContext());
        for (String packageName : gameList) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logError("FlipOpenAppMain", "getGameList get null packageInfo for " + packageName);
            }
            if (packageInfo == null) {
                continue;
            }
            appInfos.add(packageInfo.applicationInfo);
        }
        // Rows appear in label order, not game-list order.
        Collections.sort(appInfos, new PackageItemInfo.DisplayNameComparator(packageManager));
        // This replaces the list object instead of updating it, so it must finish before any row
        // reads it.
        enabledPackages = GameModeUtils.getEnabledPackages(getApplicationContext(), "enabled_vivo_flip_open_social_app");
    }

    private void setupPreferences() {
        hintCategory = new PreferenceCategory(this);
        hintCategory.setKey("key_flip_open_enable_hint");
        String hint = getResources().getString(
                R.string.string_vivo_freeform_flip_open_social_app_explain);
        hintCategory.setTitle(hint);
        addAppPreferences(appInfos);
    }

    @Override
    public void onItemBound() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        romVersion = FtBuild.getRomVersion();
        // A window feature must be requested before the content is set, so this comes ahead of
        // super.onCreate and setContentView.
        if(romVersion >= 11f){
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        if(romVersion >= 11f){
            setContentView(R.layout.flip_open_app_main_layout);
            initTitleBar();
        }else{
            setTitleLeftButtonIcon(2);
        }
        showTitleLeftButton();
        // loadAppsTask runs on AsyncTask's serial executor, and its result comes back through
        // handler.
        AsyncTask.execute(loadAppsTask);
    }

    @Override
    protected void onDestroy() {
        // Clears the app rows and category while the screen still exists; an activity whose XML
        // was never inflated may have no screen.
        if(getPreferenceScreen() != null)
            getPreferenceScreen().removeAll();
        super.onDestroy();
    }

    @Override
    public void showTitleLeftButton() {
        // On ROM 11 and above, the custom titleBar replaces the activity's own button, and
        // titleBar may still be null if this is called before initTitleBar.
        if(romVersion >= 11f){
            if(titleBar != null){
                titleBar.showLeftButton();
            }
        }else{
            super.showTitleLeftButton();
        }
    }

    private void initTitleBar(){
        holdingLayout = (HoldingLayout)findViewById(R.id.flip_holding_layout);
        headerViews = holdingLayout.getHeaderSubViews();
        titleBar = (BbkTitleView)headerViews.get("BbkTitleView");
        // super.getTitle is the activity's own title, which is copied into the custom bar's center
        // text.
        CharSequence title = super.getTitle();
        if(title != null){
            titleBar.setCenterText(title);
        }
        titleBar.setLeftButtonIcon(BbkTitleView.TITLE_BTN_BACK);
        titleBar.setLeftButtonClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
