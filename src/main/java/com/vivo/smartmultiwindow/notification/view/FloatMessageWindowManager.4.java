package com.vivo.smartmultiwindow.notification.view;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.systemui.recents.events.EventBus;
import com.vivo.analytics.EventReporter;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.b.ClearEvent;
import com.vivo.smartmultiwindow.b.StateToggleEvent;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.ScreenSplitHelper;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.springkit.scroll.ScrollMath;
import com.vivo.springkit.scroll.SpringScroller;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class FloatMessageWindowManager {
    private static String splitModePositionXKey = "SplitModePositionX";
    private static FloatMessageWindowManager instance;
    public static boolean debugEnabled = SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);
    private WindowManager windowManager;
    private Context context;
    private int displayMode;
    private int floatWidth;
    private int floatHeight;
    private Point defaultPos;
    private FloatMsgPopupManager popupPanel = null;
    private boolean isPanelShowing = false;
    private PackageManager packageManager = null;
    private HashMap<String, AppInfoItem> itemInfoMap;
    private List<ResolveInfo> resolveInfoList;
    private ShortcutIconLoader iconLoader = null;
    private HashMap<String, Integer> iconIndexMap;
    private KeyguardManager keyguardManager = null;
    private com.android.systemui.recents.a.a_2 recentsTaskManager;
    private RelativeLayout rootLayout;
    private AnimationDrawable animation;
    int pendingCount = 0;
    private boolean exitPending = false;
    private Handler handler;

        class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            mIndicator = SmartMultWindowUtils.getNavigationGestureMode(context);
            LogUtils.logInfo("FloatMessageWindowManager","IndicatorObserver mIndicator = " + mIndicator);
        }
    }

    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtils.logDebug("FloatMessageWindowManager","ACTION_LOCALE_CHANGED initWhiteList");
                // A locale change rebuilds the text views.
                FloatMessageWindowManager.this.initViewsWithText();
            } else if ("intent.action.theme.changed".equals(action)
                    || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) {
                // Theme or icon-radius changes clear cached icons so they are loaded again.
                if (appIconCache != null) {
                    appIconCache.clear();
                }
            }
        }
    }

    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }

    class AlwaysFullDisplayObserver extends ContentObserver {

        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A missing setting reads as 0, so alwaysFullDisplay is true only when the value is
            // exactly 1.
            alwaysFullDisplay = 1 == Settings.System.getInt(context.getContentResolver(),
                    "always_full_screen_display", 0);
            LogUtils.logInfo("FloatMessageWindowManager","AlwaysFullDisplayObserver mAlwaysFullDisplay = " + alwaysFullDisplay);
        }
    }

    private void showGuideView() {
        // The guide is built only when multi-display is active.
        if (!SmartMultWindowUtils.isMultiDisplayAfterInit()) {
            return;
        }
        rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.flip_split_first_guide, null);
        animation = (AnimationDrawable) ((ImageView) rootLayout.findViewById(R.id.flip_split_guide))
                .getBackground();
        animation.start();
        rootLayout.setBackgroundColor(0xFF000000);
        // 80% opacity
        rootLayout.getBackground().setAlpha(204);
        rootLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // HOME and BACK are consumed only on ACTION_UP. They close the guide and restart
                // the 7000 ms timer for message 16. Removing first keeps a single pending 16.
                // Other keys are not consumed.
                switch (event.getAction()) {
                    case KeyEvent.ACTION_UP:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_HOME:
                                LogUtils.logInfo("FloatMessageWindowManager","KEYCODE_HOME");
                                removeFlipSplitGuideView();
                                handler.removeMessages(16);
                                handler.sendEmptyMessageDelayed(16, 7000);
                                return true;
                            case KeyEvent.KEYCODE_BACK:
                                LogUtils.logInfo("FloatMessageWindowManager","KEYCODE_BACK");
                                removeFlipSplitGuideView();
                                handler.removeMessages(16);
                                handler.sendEmptyMessageDelayed(16, 7000);
                                return true;
                            default:
                                LogUtils.logInfo("FloatMessageWindowManager","keyCode=" + keyCode);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // A tap anywhere on the guide acts like HOME or BACK.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logInfo("FloatMessageWindowManager","mFlipSplitGuideView onClick=" + v);
                removeFlipSplitGuideView();
                handler.removeMessages(16);
                handler.sendEmptyMessageDelayed(16, 7000);
            }
        });
    }

    // Returns the screen corner the float window reaches: 1 top-left, 2 top-right,
    // 3 bottom-right, 4 bottom-left, 0 none.
    private int calcFloatPosition(int x, int y, int screenWidth, int screenHeight) {
        int roundCornerOffset = ScreenCornerUtils.getRoundCornerOffset(this.context);
        if (x < roundCornerOffset && y < roundCornerOffset) {
            return 1;
        }
        // Checks run in order, so a window touching both top corners is reported as 1. Example
        // with offset 40, floatWidth 200, screen 1080x2340: x=900, y=10 gives 900+200=1100 > 1040
        // and 10 < 40, so 2.
        if (x < roundCornerOffset && this.floatHeight + y > screenHeight - roundCornerOffset) {
            return 4;
        }
        if (x + this.floatWidth > screenWidth - roundCornerOffset && y < roundCornerOffset) {
            return 2;
        }
        // The bottom-right corner (3) needs both the right edge and the bottom edge inside the
        // offset band. A window near only one edge, e.g. the left edge at mid-height, returns 0.
        if (x + this.floatWidth <= screenWidth - roundCornerOffset
                || y + this.floatHeight <= screenHeight - roundCornerOffset) {
            return 0;
        }
        return 3;
    }

    private static Bitmap cachedBitmap;

    /**
     * Scales the clone flag to the icon's size and draws it over the whole icon from the top-left
     * corner. For example, a 48x48 flag on a 144x144 icon is scaled by 3.0 on both axes. The
     * returned bitmap is always a new ARGB_8888 bitmap, and the original is not modified.
     */
    public static Bitmap addCloneFlag(Bitmap original, Context context) {
        if (cachedBitmap == null) {
            cachedBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.clone_flag);
        }
        int width = cachedBitmap.getWidth();
        int height = cachedBitmap.getHeight();
        int oWidth = original.getWidth();
        int oHeight = original.getHeight();
        Matrix matrix = new Matrix();
        float w = (float) oWidth / width;
        float h = (float) oHeight / height;
        matrix.postScale(w, h);

        cachedBitmap = Bitmap.createBitmap(cachedBitmap, 0, 0, width, height, matrix, true);

        Bitmap mutableBitmap = Bitmap.createBitmap(oWidth, oHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(original, 0, 0, paint);
        canvas.drawBitmap(cachedBitmap, 0.0f, 0.0f, paint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        // cachedBitmap is recycled and reset to null, so every call decodes the resource again.
        cachedBitmap.recycle();
        cachedBitmap = null;

        return mutableBitmap;
    }

    private Point computeFlingPoint(SpringScroller scroller, int x, int y, float vx, float vy) {
        // Both axes use the scroller's single current velocity together with their own vx and vy.
        float velocity = scroller.getCurrentVelocity();
        return new Point((int) ScrollMath.computeFlingPosition(x, vx, 16L, velocity),
                (int) ScrollMath.computeFlingPosition(y, vy, 16L, velocity));
    }

    /**
     * Matches the package name case-insensitively and uses the first match only. The loader's
     * bitmap is preferred, with ResolveInfo.loadIcon as the fallback. Returns null for a null
     * package, when there is no match, or when neither source gives an icon. resolveList must not
     * be null.
     */
    private Drawable getDrawableByPkgName(String packageName, List<ResolveInfo> resolveList) {
        Drawable dr = null;
        LogUtils.logDebug("FloatMessageWindowManager","getDrawableByPkgName--packageName=" + packageName);
        if (packageName == null) {
            return null;
        }
        for (ResolveInfo resolve : resolveList) {
            if (packageName.equalsIgnoreCase(resolve.activityInfo.packageName)) {
                if (this.iconLoader != null) {
                    Bitmap bmp = this.iconLoader.getIconBitmap(resolve, false);
                    if (bmp != null) {
                        dr = new BitmapDrawable(this.context.getResources(), bmp);
                    }
                }
                if (dr == null && this.packageManager != null) {
                    dr = resolve.loadIcon(this.packageManager);
                }
                break;
            }
        }
        return dr;
    }

    /**
     * The context is used only by the call that creates the instance; later contexts are ignored.
     */
    public static FloatMessageWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatMessageWindowManager.class) {
                if (instance == null) {
                    instance = new FloatMessageWindowManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The view is disabled at once and handed to message 24, which runs 500 ms later.
     */
    private void attachView(View view) {
        view.setEnabled(false);
        Message msg = handler.obtainMessage(24, view);
        handler.sendMessageDelayed(msg, 500);
    }

    private void dispatchCommand(final String packageName, final int mirror, final Bundle extras) {
        LogUtils.logDebug("FloatMessageWindowManager","startAppAsSplit-package:" + packageName + " mirror:" + mirror);
        // When freeform mode is active, this exits it, shows a toast, and calls itself again 100
        // ms later with exitPending set. On that second call the whole block is skipped, so it
        // proceeds even if freeform is still active. exitPending is then cleared, so there is at
        // most one retry per request.
        if (!exitPending) {
            if (packageName == null) {
                LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-pkgname is null, RETURN.");
                return;
            }
            if (ScreenObserverService.isFreeFormMode() && recentsTaskManager != null) {
                recentsTaskManager.A();
                Toast.makeText(context, R.string.freeform_toast_exit_when_split_os_eleven, Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dispatchCommand(packageName, mirror, extras);
                    }
                }, 100);
                exitPending = true;
                return;
            }
        }
        exitPending = false;
        // Items are keyed by package and mirror, e.g. "com.example.app" with mirror 1 gives
        // "com.example.app:1".
        String key = packageName + ":" + mirror;
        AppInfoItem itemInfo = this.itemInfoMap.get(key);
        ComponentName cn = null;
        // cn stays null when the package isn't installed, and that null is passed to every later
        // launch call. The cached resolveInfoList is searched first. A fresh launcher query is
        // used only when it has no match.
        if (SmartMultWindowUtils.isPackageInstalled(this.packageManager, packageName)) {
            ResolveInfo resolveInfo = null;
            for (ResolveInfo r : this.resolveInfoList) {
                if (r.activityInfo.packageName.equals(packageName)) {
                    resolveInfo = r;
                    break;
                }
            }
            if (null == resolveInfo) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
                if (apps != null) {
                    for (ResolveInfo r : apps) {
                        if (r.activityInfo.packageName.equals(packageName)) {
                            resolveInfo = r;
                            break;
                        }
                    }
                }
            }
            if (resolveInfo == null) {
                LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-resolveInfo is null , RETURN!");
                return;
            }
            String className = resolveInfo.activityInfo != null ? resolveInfo.activityInfo.name : null;
            cn = new ComponentName(packageName, className);
        }
        if (itemInfo != null) {
            PendingIntent pendingIntent = itemInfo.contentIntent;
            if (pendingIntent != null) {
                // extras == null is the tap path, which splits around the current top task.
                // Non-null extras is the drag path and carries the drop position.
                if (extras == null) {
                    ActivityManager.RunningTaskInfo topTask = recentsTaskManager.g();
                    if (topTask == null) {
                        LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-runningTask is null , RETURN!");
                        return;
                    }
                    // Set before the launch attempt, so it stays true even if the launch below
                    // fails.
                    isPanelShowing = true;
                    if (SmartMultWindowUtils.isMultiDisplayAfterInit() && FloatMessageWindowManager2.isFlipMode()) {
                        try {
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit--pkg_normal=" + packageName);
                            ActivityOptions op = ActivityOptions.makeBasic();
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit-pi.isActivity() = " + pendingIntent.isActivity());
                            op.setLaunchDisplayId(4096);
                            // Excluded packages, and PendingIntents that don't start an activity,
                            // are launched by component. This way the launch options are applied
                            // to an activity start.
                            if (isExcludedPackage(packageName) || !pendingIntent.isActivity()) {
                                SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                            } else {
                                pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                            }
                        } catch (Exception e) {
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception :" + e + ", so start Activity by package name.");
                            SmartMultWindowUtils.startLauncherActivity(context, cn, mirror);
                        }
                        HashMap<String, String> datamap = new HashMap<String, String>();
                        String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                        datamap.put("back_sreen_muti_sreen_show", "1");
                        if (StatsReporter.sEnabled) {
                            LogUtils.logVerbose("FloatMessageWindowManager","split_info:107247 -- icon mult-screen flip : params = " + datamap);
                            EventReporter.getInstance(context).report("1072", "107247",
                                    System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, datamap);
                        }
                        LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10011 -- icon mult-screen flip : params = " + datamap);
                        // uuid is added after the EventReporter call, so only the
                        // EventTransferProxy event carries it.
                        datamap.put("uuid", UUID.randomUUID().toString());
                        EventTransferProxy.singleEvent("A330", "A330|10011", System.currentTimeMillis(), 0L, datamap);
                    } else {
                        String pkg_normal;
                        if (topTask.topActivity == null) {
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit topActivity is NULL , RETURN.");
                            return;
                        }
                        pkg_normal = topTask.topActivity.flattenToShortString();
                        // Returns without splitting unless the top task supports split screen and
                        // is resizeable, and also when isSecureOrAllowedActivity is true for it.
                        if (!topTask.supportsSplitScreenMultiWindow || !SmartMultWindowUtils.isVivoResizeableActivity(pkg_normal) || SmartMultWindowUtils.isSecureOrAllowedActivity(pkg_normal)) {
                            LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-runningTask is not allowed , RETURN!");
                            return;
                        }
                        // Only one message 45 is queued at a time. It is posted again 350 ms after
                        // the split attempt, including when the attempt throws. If
                        // fullRootTaskInfo is null, the method returns after this removal, so the
                        // pending 45 is dropped and not re-posted.
                        handler.removeMessages(45);
                        com.android.systemui.recents.a.a_2.a(context).g(1000);
                        com.android.systemui.recents.a.a_2 systemServices = com.android.systemui.recents.a.a_2.a(context);
                        ActivityTaskManager.RootTaskInfo fullRootTaskInfo = systemServices.v();
                        if (fullRootTaskInfo == null) {
                            LogUtils.logError("FloatMessageWindowManager","fullRootTaskInfo is NULL, return");
                            return;
                        }
                        // Takes the user id of the last entry in childTaskUserIds; the array must
                        // be non-empty, and this line sits outside the try below.
                        int uid = fullRootTaskInfo.childTaskUserIds[fullRootTaskInfo.childTaskUserIds.length - 1];
                        VisibleTaskMonitor.setRecentTop(topTask.topActivity.getPackageName(), uid);
                        VisibleTaskMonitor.setRecentBot(packageName, getDisplayIndex(mirror));
                        try {
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit--pkg_normal=" + packageName);
                            ScreenSplitHelper splitHelper = ScreenSplitHelper.getInstance();
                            if (splitHelper != null) {
                                splitHelper.reset();
                            }
                            systemServices.a("specifyTime", 600);
                            recentsTaskManager.a(true);
                            recentsTaskManager.b(true);
                            // The tapped app is launched into windowing mode 4 only when the
                            // current top task was moved. Otherwise systemServices.G() runs and
                            // nothing is launched.
                            boolean hasMoved = StackDividerProvider.getInstance().splitPrimaryTask(2, topTask);
                            LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit-hasMoved = " + hasMoved);
                            if (hasMoved) {
                                recentsTaskManager.b(packageName);
                                // debugEnabled defaults to true when the property is unset.
                                // setAvoidMoveToFront starts the launcher without bringing it to
                                // the front.
                                if (debugEnabled) {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.vivo.smartmultiwindow",
                                            "com.vivo.smartmultiwindow.minilauncher2.Launcher");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ActivityOptions op = ActivityOptions.makeBasic();
                                    op.setAvoidMoveToFront();
                                    context.startActivityAsUser(intent, op.toBundle(), UserHandle.CURRENT);
                                }
                                EventBus.a().a(new com.android.systemui.recents.events.a.a_2());
                                ActivityOptions op = ActivityOptions.makeCustomAnimation(
                                        context, 0, 0);
                                op.setLaunchWindowingMode(4);
                                LogUtils.logInfo("FloatMessageWindowManager","startAppAsSplit-pi.isActivity() = " + pendingIntent.isActivity());
                                // Same rule as the flip branch. Excluded or non-activity
                                // PendingIntents are started by component with the split options.
                                // Any package whose name contains the Facebook package string gets
                                // its immersive activity instead.
                                if (isExcludedPackage(packageName) || !pendingIntent.isActivity()) {
                                    if (packageName.contains("com.facebook.katana")) {
                                        Intent facebookIntent = new Intent();
                                        facebookIntent.setClassName(packageName, "com.facebook.katana.activity.ImmersiveActivity");
                                        // Request code 0 with FLAG_CANCEL_CURRENT replaces any
                                        // earlier PendingIntent for the same intent before this
                                        // one is sent.
                                        PendingIntent startImmersiveActivity = PendingIntent.getActivity(context, 0,
                                                facebookIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        startImmersiveActivity.send(context, 0, null, null, null, null, op.toBundle());
                                    } else {
                                        SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                                    }
                                } else {
                                    pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                                }
                                EventBus.a().a(new StateToggleEvent());
                                EventBus.a().b(new ClearEvent());
                            } else {
                                systemServices.G();
                            }
                        } catch (Exception e) {
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception :" + e + ", so start Activity by package name.");
                            SmartMultWindowUtils.startLauncherActivity(context, cn, mirror);
                        }
                        handler.sendEmptyMessageDelayed(45, 350);
                        HashMap<String, String> datamap = new HashMap<>();
                        String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                        datamap.put("message_muti_sreen_in", "1");
                        datamap.put("app", app_name);
                        datamap.put("type", StatsReporter.getLayoutOrientation(context));
                        datamap.put("way", "1");
                        datamap.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                        if (StatsReporter.sEnabled) {
                            LogUtils.logVerbose("FloatMessageWindowManager","split_info:107242 -- fullscreen dockTopTask start : params = " + datamap);
                            EventReporter.getInstance(context).report("1072", "107242",
                                    System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, datamap);
                        }
                        LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10007 -- fullscreen dockTopTask start : params = " + datamap);
                        datamap.put("uuid", UUID.randomUUID().toString());
                        EventTransferProxy.singleEvent("A330", "A330|10007", System.currentTimeMillis(), 0L, datamap);
                        // Reuses datamap from the 10007 event, so it still holds
                        // message_muti_sreen_in. app, type, way and time_stp are overwritten, and
                        // uuid is replaced with a new value.
                        if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                            datamap.put("muti_sreen_in_start", "1");
                            datamap.put("app", app_name);
                            String s = com.android.systemui.recents.a.a_2.a(context.getApplicationContext()).l() ? "vertical" : "horizontal";
                            datamap.put("type", s);
                            datamap.put("way", "6");
                            datamap.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                            LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10005 -- dockTopTask start : params = " + datamap);
                            datamap.put("uuid", UUID.randomUUID().toString());
                            EventTransferProxy.singleEvent("A330", "A330|10005", System.currentTimeMillis(), 0L, datamap);
                        }
                    }
                } else {
                    // Bundle.getFloat returns 0 for a missing key, so an absent position is read
                    // as (0, 0).
                    float positionX = extras.getFloat("positionX");
                    float positionY = extras.getFloat("positionY");
                    ActivityOptions op = ActivityOptions.makeBasic();
                    LogUtils.logInfo("FloatMessageWindowManager","drag startAppAsSplit-pi.isActivity() = " + pendingIntent.isActivity());
                    if (SmartMultWindowUtils.isMultiDisplayAfterInit() && FloatMessageWindowManager2.isFlipMode()) {
                        op.setLaunchDisplayId(4096);
                        try {
                            if (pendingIntent.isActivity()) {
                                pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                            } else {
                                SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                            }
                        } catch (Exception e) {
                            LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception at multi-window mode :" + e + ", so start Activity by package name.");
                        }
                        HashMap<String, String> dataMap = new HashMap();
                        String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                        dataMap.put("back_sreen_muti_sreen_show", "1");
                        if (StatsReporter.sEnabled) {
                            LogUtils.logVerbose("FloatMessageWindowManager","split_info:" + "107247" + " -- split mult-screen flip : params = " + dataMap);
                            EventReporter.getInstance(context).report("1072", "107247", System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, dataMap);
                        }
                        LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10011 -- split mult-screen flip : params = " + dataMap);
                        dataMap.put("uuid", UUID.randomUUID().toString());
                        EventTransferProxy.singleEvent("A330", "A330|10011", System.currentTimeMillis(), 0L, dataMap);
                        return;
                    }
                    // recentsTaskManager.a decides from the drop point which side the app goes to.
                    // True sends it to the docked side with windowing mode 3. False sends it to
                    // the secondary side with mode 4. The matching recent-top or recent-bot entry
                    // is recorded before launch.
                    if (this.recentsTaskManager.a(positionX, positionY)) {
                        LogUtils.logInfo("FloatMessageWindowManager","icon drag to dock task");
                        op.setLaunchWindowingMode(3);
                        VisibleTaskMonitor.setRecentTop(packageName, getDisplayIndex(mirror));
                    } else {
                        LogUtils.logInfo("FloatMessageWindowManager","icon drag to secondary task");
                        op.setLaunchWindowingMode(4);
                        VisibleTaskMonitor.setRecentBot(packageName, getDisplayIndex(mirror));
                    }
                    try {
                        if (pendingIntent.isActivity()) {
                            pendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                        } else if (packageName.contains("com.facebook.katana")) {
                            Intent facebookIntent = new Intent();
                            facebookIntent.setClassName(packageName, "com.facebook.katana.activity.ImmersiveActivity");
                            PendingIntent facebookPendingIntent = PendingIntent.getActivity(context, 0, facebookIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            facebookPendingIntent.send(context, 0, null, null, null, null, op.toBundle());
                        } else {
                            SmartMultWindowUtils.startActivityWithOptions(context, cn, mirror, op);
                        }
                    } catch (Exception e2) {
                        LogUtils.logError("FloatMessageWindowManager","startAppAsSplit-catch exception at multi-window mode :" + e2 + ", so start Activity by package name.");
                    }

                    HashMap<String, String> datamap = new HashMap<String, String>();
                    String app_name = VisibleTaskMonitor.getRecentTopPackageName() + "," + VisibleTaskMonitor.getRecentBotPackageName();
                    datamap.put("message_muti_sreen_in", "1");
                    datamap.put("app", app_name);
                    datamap.put("type", StatsReporter.getLayoutOrientation(context));
                    datamap.put("way", "2");
                    datamap.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                    if (StatsReporter.sEnabled) {
                        LogUtils.logVerbose("FloatMessageWindowManager","split_info:107242 -- drag icon split start : params = " + datamap);
                        EventReporter.getInstance(context).report("1072", "107242",
                                System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, datamap);
                    }
                    LogUtils.logVerbose("FloatMessageWindowManager","vcode_split_info:A330|10007 -- drag icon split start : params = " + datamap);
                    datamap.put("uuid", UUID.randomUUID().toString());
                    EventTransferProxy.singleEvent("A330", "A330|10007", System.currentTimeMillis(), 0L, datamap);
                }
            } else {
                // Without a content intent the app is started by component. The check 500 ms later
                // only logs.
                LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-pi = null,startActivity.");
                SmartMultWindowUtils.startLauncherActivity(context, cn, mirror);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SmartMultWindowUtils.isFeatureDisabled()) {
                            LogUtils.logError("FloatMessageWindowManager",
                                    "vivoSmartMultiWindowException-FloatMessageWindowManager-startAppAsSplit-" +
                                            "Multi screen status is abnormal, exitMultiScreen!");

                        }
                    }
                }, 500);
            }
        } else {
            // Nothing is launched when the key has no item, even if a component was resolved
            // above.
            LogUtils.logError("FloatMessageWindowManager","vivoSmartMultiWindowException-startAppAsSplit-itemInfo is null , DO NOTHING!");
        }
    }

}
