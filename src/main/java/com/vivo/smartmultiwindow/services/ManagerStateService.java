/*
 * Routes multi-window requests from two entry points to the freeform and split-screen helpers.
 * Bound clients call the binder stub. Each stub method packs its arguments into a Message, drops
 * any pending message of the same kind and posts it to messageHandler. handleMessage then runs the
 * request on the handler's thread through FreeFormController, FreeFormResizeManager,
 * FloatLauncherManager or the event bus. Started clients send an Intent whose
 * "source_package_name" extra selects how onStartCommand reads component, mirror type and position
 * extras before it launches an app in freeform. Both paths use the context set in onCreate, so
 * onCreate must run before any request is served.
 */
package com.vivo.smartmultiwindow.services;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.IRemoteAnimationRunner;
import android.view.WindowManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.activity.UndockingTaskEvent;
import com.vivo.smartmultiwindow.IVivoSmartMultiWindow;
import com.vivo.smartmultiwindow.floatlauncher.FloatLauncherManager;
import com.vivo.smartmultiwindow.freeform.FreeFormResizeManager;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;

public class ManagerStateService extends Service {
    private static final String TAG = "ManagerStateService";

    /**
     * Each constant is the what value for one request kind. The stub passes it to removeMessages
     * before sending, so only the newest request of each kind stays queued; the values must stay
     * distinct.
     */
    private static final int MESSAGE_TOGGLE_APP_SPLIT_SCREEN = 1;
    private static final int MESSAGE_DIRECT_START_TO_FREEFORM = 2;
    private static final int MESSAGE_RECORD_FREEFORM_WINDOW_INFO = 3;
    private static final int MESSAGE_TOGGLE_APP_SPLIT_SCREEN_BY_REASON = 4;
    private static final int MESSAGE_SHOW_FREEFORM_FULLSCREEN_GUIDE = 5;
    private static final int MESSAGE_DISMISS_FREEFORM_FULLSCREEN_GUIDE = 6;
    private static final int MESSAGE_SHOW_FREEFORM_MINIMIZE_GUIDE = 7;
    private static final int MESSAGE_DISMISS_FREEFORM_MINIMIZE_GUIDE = 8;
    private static final int MESSAGE_ENTER_SPLIT_SCREEN = 9;
    private static final int MESSAGE_START_APP_IN_SPLIT = 10;
    private static final int MESSAGE_ENTER_FREEFORM_FROM_SPLIT = 11;
    private static final int MESSAGE_START_ACTIVITY_FROM_DOCKBAR_TO_FREEFORM = 12;
    private static final int MESSAGE_DISMISS_FREEFORM_DRAG_RESIZE_GUIDE = 13;
    private static final int MESSAGE_RECOVER_SPLIT_SCREEN = 14;
    private static final int MESSAGE_SHOW_FREEFORM_DRAG_RESIZE_GUIDE = 15;

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * builds the service, which for a Service is the main thread. Binder calls arrive on binder
     * threads and are handed over to that looper here.
     */
    final MessageHandler messageHandler = new MessageHandler();
    /**
     * Overwritten by each start command that carries a mirror type. handleMessage never reads this
     * field, because its own local of the same name shadows it.
     */
    private int mirrorType;
    /**
     * Holds the component from the latest start command, or the float launcher component after a
     * game request; the same local-name shadowing applies inside handleMessage.
     */
    private ComponentName componentName;
    /**
     * Reassigned every time a record-window message is handled; it is only read right after that
     * assignment.
     */
    private WindowManager windowManager = null;
    /**
     * The application context, assigned in onCreate; every helper lookup below depends on it being
     * non-null.
     */
    private Context context;
    private ManagerStateService instance;

    /**
     * The synchronized blocks in this stub lock the stub object itself, so the locked methods
     * exclude one another across binder threads. Several methods take no lock and simply enqueue.
     */
    private IVivoSmartMultiWindow.SmartMultiWindowStub binder = new IVivoSmartMultiWindow.SmartMultiWindowStub() {
        @Override
        public void directStartToFreeFormStack(ComponentName pComponentName, int pMirrorType) {
            synchronized (this) {
                LogUtils.logInfo(TAG, "directStartToFreeFormStack");
                // Dropping the queued start first means a burst of calls launches only the last
                // component. The mirror type travels in arg1 and the component in obj.
                messageHandler.removeMessages(MESSAGE_DIRECT_START_TO_FREEFORM);
                messageHandler.obtainMessage(MESSAGE_DIRECT_START_TO_FREEFORM, pMirrorType, 0, pComponentName).sendToTarget();
            }
        }

        @Override
        public void recordFreeformWindowInfo(Rect freeformTaskRect, float scale) {
            synchronized (this) {
                LogUtils.logInfo(TAG, "recordFreeformWindowInfo");
                messageHandler.removeMessages(MESSAGE_RECORD_FREEFORM_WINDOW_INFO);
                Message msg = messageHandler.obtainMessage();
                msg.what = MESSAGE_RECORD_FREEFORM_WINDOW_INFO;
                Bundle bundle = new Bundle();
                // These bundle keys must match the ones read by the
                // MESSAGE_RECORD_FREEFORM_WINDOW_INFO case in handleMessage.
                bundle.putParcelable("freeformTaskRect", freeformTaskRect);
                bundle.putFloat("freeformScale", scale);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }

        @Override
        public void toggleSplitScreen() {
            synchronized (this) {
                messageHandler.removeMessages(MESSAGE_TOGGLE_APP_SPLIT_SCREEN);
                // No arguments travel with the message; the handler supplies the fixed reason
                // "reas_us" itself.
                messageHandler.obtainMessage(MESSAGE_TOGGLE_APP_SPLIT_SCREEN, 0, 0, null).sendToTarget();
            }
        }

        @Override
        public void toggleSplitScreenByReason(String reason) {
            // Unlike its neighbours, this method takes no lock. The reason string travels as
            // msg.obj, and the handler compares it with "reas_tf" to choose a branch.
            messageHandler.removeMessages(MESSAGE_TOGGLE_APP_SPLIT_SCREEN_BY_REASON);
            messageHandler.obtainMessage(MESSAGE_TOGGLE_APP_SPLIT_SCREEN_BY_REASON, 0, 0, reason).sendToTarget();
        }

        @Override
        public Rect getFreeFormRecordBounds() {
            synchronized (this) {
                LogUtils.logInfo(TAG, "getFreeFormRecordBounds");
                // A non-empty mFreeFormBounds on the controller takes priority over the recorded
                // bounds and is handed out only once.
                if (!FreeFormController.getInstance(context.getApplicationContext()).mFreeFormBounds.isEmpty()) {
                    // The copy must be taken before setEmpty, because setEmpty zeroes the shared
                    // Rect in place.
                    Rect last = new Rect(FreeFormController.getInstance(context.getApplicationContext()).mFreeFormBounds);
                    // Clearing the field makes the override one-shot: the next call falls through
                    // to the recorded bounds.
                    FreeFormController.getInstance(context.getApplicationContext()).mFreeFormBounds.setEmpty();
                    return last;
                } else {
                    Rect bounds = FreeFormController.getInstance(context.getApplicationContext()).getFreeFormRecordBounds();
                    boolean isLandscape =
                            SystemServicesProxy.getInstance(context.getApplicationContext()).isPortrait();
                    // This is float division, so a zero height throws nothing. A 800x0 rect gives
                    // Infinity, which passes the 0.75 test, while 0x0 gives NaN, which fails every
                    // comparison. Example: 600x1000 gives 0.6 and is kept; 800x1000 gives 0.8 and
                    // is replaced.
                    float ratio = (float) bounds.width() / (float) bounds.height();
                    // Fall back to the default bounds when the recorded ones are unusable or too wide
                    if (FreeFormController.getInstance(context.getApplicationContext()).isInvalidRecordBounds(
                            bounds, isLandscape, FreeFormController.minScreenSize, FreeFormController.maxScreenSize)
                            || FreeFormController.getInstance(context.getApplicationContext()).isSmallWindow(
                            bounds, isLandscape) || ratio >= 0.75F) {
                        // Overwrites the returned Rect in place with the controller's default
                        // freeform bounds.
                        bounds.set(FreeFormController.getInstance(context.getApplicationContext()).getFreeFormDefaultBounds());
                    }
                    return bounds;
                }
            }
        }

        @Override
        public Rect getFreeformDefaultBounds() {
            synchronized (this) {
                LogUtils.logInfo(TAG, "getFreeformDefaultBounds");
                // Answered synchronously, with no queueing or coalescing.
                return FreeFormController.getInstance(context.getApplicationContext()).getFreeFormDefaultBounds();
            }
        }

        @Override
        public Rect getFreeformBoundsForNotification() {
            synchronized (this) {
                LogUtils.logInfo(TAG, "getFreeformBoundsForNotification");
                // Also synchronous; it returns the controller's centred freeform bounds for the
                // caller to use.
                return FreeFormController.getInstance(context.getApplicationContext()).getFreeFormCenterBounds();
            }
        }

        @Override
        public void enterSplitScreenFormDockBar(String packageName, boolean isPrimary, int mirrorType) {
            // The keys "primary", "packageName" and "mirrorType" are read back by the
            // MESSAGE_START_APP_IN_SPLIT case.
            Bundle data = new Bundle();
            data.putBoolean("primary", isPrimary);
            data.putString("packageName", packageName);
            data.putInt("mirrorType", mirrorType);

            Message msg = messageHandler.obtainMessage();
            msg.what = MESSAGE_START_APP_IN_SPLIT;
            msg.setData(data);

            // obtainMessage does not enqueue, so removing pending messages after building this one
            // cannot remove it; only older queued requests are dropped.
            messageHandler.removeMessages(MESSAGE_START_APP_IN_SPLIT);
            messageHandler.sendMessage(msg);
        }

        @Override
        public void startActivityFromDockBarToFreeformTask(ComponentName componentName, Rect cardViewPosition,
                                                           IBinder remoteAnimationRunner, int mirrorType) {
            synchronized (this) {
                LogUtils.logInfo(TAG, "startActivityFromDockBarToFreeFormTask");
                messageHandler.removeMessages(MESSAGE_START_ACTIVITY_FROM_DOCKBAR_TO_FREEFORM);
                Bundle data = new Bundle();
                data.putParcelable("component", componentName);
                // The remote animation runner crosses as a raw IBinder; the handler rebuilds the
                // interface with IRemoteAnimationRunner.Stub.asInterface.
                data.putBinder("remoteAnimRunner", remoteAnimationRunner);
                data.putParcelable("cardRect", cardViewPosition);
                data.putInt("mirrorType", mirrorType);

                Message msg = messageHandler.obtainMessage(MESSAGE_START_ACTIVITY_FROM_DOCKBAR_TO_FREEFORM);
                msg.setData(data);
                msg.sendToTarget();
            }
        }

        @Override
        public void enterSplitScreenFromFreeform(ActivityManager.RunningTaskInfo primary,
                ActivityManager.RunningTaskInfo secondary) {
            Bundle data = new Bundle();
            // Both task infos travel as parcelables and may be null when the handler reads them.
            data.putParcelable("primary", primary);
            data.putParcelable("secondary", secondary);

            messageHandler.removeMessages(MESSAGE_ENTER_SPLIT_SCREEN);
            Message msg = messageHandler.obtainMessage(MESSAGE_ENTER_SPLIT_SCREEN);
            msg.setData(data);
            msg.sendToTarget();
        }

        @Override
        public void enterFreeformFromSplitScreen(ComponentName componentName, Rect freeformWindowPosition,
                                                 int mirrorType, IBinder remoteAnimationRunner) {
            synchronized (this) {
                // Follows the same path as the dock-bar start, but it stores the target rect under
                // "freeformRect" instead of "cardRect", and the handler reports a different stats
                // event code.
                LogUtils.logInfo(TAG, "enterFreeFormFromSplitScreen");
                messageHandler.removeMessages(MESSAGE_ENTER_FREEFORM_FROM_SPLIT);
                Bundle data = new Bundle();
                data.putParcelable("component", componentName);
                data.putBinder("remoteAnimRunner", remoteAnimationRunner);
                data.putParcelable("freeformRect", freeformWindowPosition);
                data.putInt("mirrorType", mirrorType);
                Message msg = messageHandler.obtainMessage(MESSAGE_ENTER_FREEFORM_FROM_SPLIT);
                msg.setData(data);
                msg.sendToTarget();
            }
        }

        @Override
        public void showFreeformDragResizeGuide(Rect startFreeformTaskRect, boolean appearFullscreenGuide) {
            synchronized (this) {
                LogUtils.logInfo(TAG, "showFreeformDragResizeGuide");
                // The guide is queued only while SystemServicesProxy reports it has not been
                // shown. Repeated calls after that do nothing.
                if (!SystemServicesProxy.getInstance(context).isFreeformDragResizeGuideShown()) {
                    messageHandler.removeMessages(MESSAGE_SHOW_FREEFORM_DRAG_RESIZE_GUIDE);
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MESSAGE_SHOW_FREEFORM_DRAG_RESIZE_GUIDE;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("freeformTaskRect", startFreeformTaskRect);
                    // The caller's appearFullscreenGuide flag is stored as "playAnim" and passed
                    // to showDragResizeGuide.
                    bundle.putBoolean("playAnim", appearFullscreenGuide);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        }

        @Override
        public void dismissFreeformDragResizeGuide() {
            synchronized (this) {
                LogUtils.logInfo(TAG, "dismissFreeformDragResizeGuide");
                // This is the mirror of the show check: a dismiss is queued only while the guide
                // is marked as shown.
                if (SystemServicesProxy.getInstance(context).isFreeformDragResizeGuideShown()) {
                    messageHandler.removeMessages(MESSAGE_DISMISS_FREEFORM_DRAG_RESIZE_GUIDE);
                    messageHandler.obtainMessage(MESSAGE_DISMISS_FREEFORM_DRAG_RESIZE_GUIDE, 0, 0, null).sendToTarget();
                }
            }
        }

        @Override
        public void showFreeformFullscreenGuide() {
            synchronized (this) {
                LogUtils.logInfo(TAG, "showFreeformFullscreenGuide");
                messageHandler.removeMessages(MESSAGE_SHOW_FREEFORM_FULLSCREEN_GUIDE);
                // No payload is needed; FreeFormResizeManager works out the fullscreen guide by
                // itself.
                messageHandler.sendEmptyMessage(MESSAGE_SHOW_FREEFORM_FULLSCREEN_GUIDE);
            }
        }

        @Override
        public void dismissFreeformFullscreenGuide() {
            synchronized (this) {
                LogUtils.logInfo(TAG, "dismissFreeformFullscreenGuide");
                messageHandler.removeMessages(MESSAGE_DISMISS_FREEFORM_FULLSCREEN_GUIDE);
                messageHandler.sendEmptyMessage(MESSAGE_DISMISS_FREEFORM_FULLSCREEN_GUIDE);
            }
        }

        @Override
        public void showFreeformMinimizeGuide(Rect startFreeformTaskRect) {
            synchronized (this) {
                LogUtils.logInfo(TAG, "showFreeformMinimizeGuide");
                messageHandler.removeMessages(MESSAGE_SHOW_FREEFORM_MINIMIZE_GUIDE);
                // The starting task rect travels as msg.obj, not in a bundle, and it reaches
                // showResizeToMinimizeGuide unchecked.
                messageHandler.obtainMessage(MESSAGE_SHOW_FREEFORM_MINIMIZE_GUIDE, 0, 0,
                        startFreeformTaskRect).sendToTarget();
            }
        }

        @Override
        public void dismissFreeformMinimizeGuide() {
            synchronized (this) {
                LogUtils.logInfo(TAG, "dismissFreeformMinimizeGuide");
                messageHandler.removeMessages(MESSAGE_DISMISS_FREEFORM_MINIMIZE_GUIDE);
                messageHandler.sendEmptyMessage(MESSAGE_DISMISS_FREEFORM_MINIMIZE_GUIDE);
            }
        }

        @Override
        public void dismissSplitScreen(String reason) {
            // Handled as MESSAGE_RECOVER_SPLIT_SCREEN, which posts an UndockingTaskEvent that
            // carries this reason on the event bus.
            Bundle data = new Bundle();
            data.putString("reason", reason);

            Message msg = messageHandler.obtainMessage();
            msg.what = MESSAGE_RECOVER_SPLIT_SCREEN;
            msg.setData(data);

            messageHandler.removeMessages(MESSAGE_RECOVER_SPLIT_SCREEN);
            messageHandler.sendMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance, whatever the intent.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The application context is stored so that every singleton helper is keyed on one
        // long-lived context rather than on the service.
        context = getApplicationContext();
        LogUtils.logInfo(TAG, " onCreate ");
    }

    @Override
    public void onDestroy() {
        if (instance != null) {
            instance = null;
        }
        super.onDestroy();
        LogUtils.logInfo(TAG, " onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(TAG, " onStartCommand ");
        Bundle extras = null;
        // The intent can be null, as when the system restarts a sticky service. extras then stays
        // null and nothing is launched.
        if (intent != null) {
            extras = intent.getExtras();
        }
        if (extras != null) {
            String sourcePackage = extras.getString("source_package_name");
            LogUtils.logInfo(TAG, "onStartCommand sourcePackage:" + sourcePackage);
            // This null check is required, because a switch on a null String throws
            // NullPointerException. Source values with no matching case are ignored.
            if (sourcePackage != null) {
                String pkgName;
                switch (sourcePackage) {
                    // A game request may launch two windows: the named game first, then the float
                    // launcher, if a gameType extra was supplied.
                    case "com.vivo.gamecube": {
                        componentName = extras.getParcelable("component_name");
                        mirrorType = extras.getInt("mirror_type");
                        // The -1 default marks an absent gameType, and only an absent value skips
                        // the float launcher.
                        int gameType = extras.getInt("gameType", -1);
                        LogUtils.logInfo(TAG, "onStartCommand com.vivo.gamecube componentName:" + componentName
                                + " mirrorType:" + mirrorType + ",gameType:" + gameType);
                        if (componentName != null) {
                            pkgName = componentName.getPackageName();
                            FreeFormController.getInstance(context).startGameActivityInFreeForm(pkgName, componentName, mirrorType);
                        }
                        // A game type also brings up the float launcher
                        if (gameType != -1) {
                            // This replaces the componentName field with the launcher component of
                            // this app, which is started with mirror type 0.
                            componentName = new ComponentName("com.vivo.smartmultiwindow",
                                    "com.vivo.smartmultiwindow.floatlauncher.FreeFormFloatLauncherMain");
                            FreeFormController.getInstance(context).startFloatLauncherInFreeForm(
                                    componentName.getPackageName(), componentName, 0);
                        }
                        break;
                    }
                    case "com.vivo.supercard": {
                        LogUtils.logDebug(TAG, "onStartCommand form upslide");
                        FreeFormController controller = FreeFormController.getInstance(context);
                        componentName = extras.getParcelable("component_name");
                        mirrorType = extras.getInt("mirror_type");
                        // When the extras give no deeplink, an empty string is passed to
                        // startActivityWithDeeplink.
                        String deeplink = extras.getString("deeplink", "");
                        // Bounds extras default to 0, so a missing set of values yields Rect(0, 0,
                        // 0, 0).
                        int left = extras.getInt("left");
                        int right = extras.getInt("right");
                        int top = extras.getInt("top");
                        int bottom = extras.getInt("bottom");
                        boolean startWechat = extras.getBoolean("start_wechat", false);
                        boolean exitFreeform = extras.getBoolean("exit_multiwindow", false);
                        if (exitFreeform) {
                            // The exit runs immediately, before any launch is scheduled.
                            controller.exitFreeFormMode(sourcePackage);
                        }
                        LogUtils.logInfo(TAG, "onStartCommand com.vivo.supercard componentName:" +
                                componentName + " mirrorType:" + mirrorType + ", exit = " + exitFreeform + ", deeplink = " + deeplink);
                        if (componentName != null) {
                            // Give the exit from multi-window time to finish before starting
                            long delayTime = exitFreeform ? 500L : 0L;
                            // Final local copies are needed because the Runnable can capture only
                            // effectively final values, and a later start command may overwrite
                            // the fields before it runs.
                            final ComponentName targetComponent = componentName;
                            final int targetMirrorType = mirrorType;
                            messageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String pkgName = targetComponent.getPackageName();
                                    controller.startActivityWithDeeplink(pkgName, targetComponent,
                                            deeplink, targetMirrorType, startWechat, new Rect(left, top, right, bottom));
                                }
                            }, delayTime);
                        }
                        break;
                    }
                    // This label is a command value carried in the same extra, not a package name;
                    // "from_package_name" tells the controller who asked for the exit.
                    case "exitFreeFormMode": {
                        String fromPackage = extras.getString("from_package_name");
                        FreeFormController.getInstance(context).exitFreeFormMode(fromPackage);
                        break;
                    }
                    // These three sources share one rule: the launch happens only when the
                    // component belongs to the sending package itself. A component from any other
                    // package is silently ignored.
                    case "com.vivo.calculator":
                    case "com.vivo.accessibility":
                    case "com.android.bbkcalculator": {
                        componentName = extras.getParcelable("component_name");
                        mirrorType = extras.getInt("mirror_type");
                        if (componentName != null) {
                            pkgName = componentName.getPackageName();
                            if (sourcePackage.equals(pkgName)) {
                                FreeFormController.getInstance(context).startActivityInFreeForm(
                                        pkgName, componentName, mirrorType);
                            }
                        }
                        break;
                    }
                    case "com.vivo.upslide": {
                        componentName = extras.getParcelable("component_name");
                        mirrorType = extras.getInt("mirror_type");
                        LogUtils.logInfo(TAG, "onStartCommand com.vivo.upslide componentName:" + componentName + " mirrorType:" + mirrorType);
                        if (componentName != null) {
                            pkgName = componentName.getPackageName();
                            FreeFormController.getInstance(context).startActivityInFreeForm(pkgName, componentName, mirrorType);
                            // Each entry path reports its own stats event code together with the
                            // launched package name.
                            StatsReporter.reportPackageEvent("7", pkgName);
                        }
                        break;
                    }
                    case "com.vivo.healthcode": {
                        // No component extra is read here. The target package name and the whole
                        // extras bundle go to startActivityWithExtras, with a null component.
                        mirrorType = extras.getInt("mirror_type");
                        String targetPackage = extras.getString("target_package_name");
                        LogUtils.logInfo(TAG, "onStartCommand com.vivo.healthcode componentName:  mirrorType: " + mirrorType
                                + " pkgName : " + targetPackage);
                        FreeFormController.getInstance(context).startActivityWithExtras(targetPackage, null, mirrorType, extras);
                        break;
                    }
                    case "com.bbk.launcher2": {
                        // A missing module value defaults to "launchUI", so only an explicit
                        // "recent_task" takes the recent-task path.
                        String launchFormModule =
                                extras.getString("start_from_module", "launchUI");
                        LogUtils.logInfo(TAG, "onStartCommand launchFormModule:" + launchFormModule);
                        if ("recent_task"
                                .equals(launchFormModule)) {
                            LogUtils.logDebug(TAG, "onStartCommand freeform form recent task");
                            componentName = extras.getParcelable("component_name");
                            mirrorType = extras.getInt("mirror_type");
                            LogUtils.logInfo(TAG, "onStartCommand com.bbk.launcher2" + " componentName:" + componentName + " mirrorType:" +
                                    mirrorType);

                            if (componentName != null) {
                                pkgName = componentName.getPackageName();
                                FreeFormController.getInstance(context).startActivityFromRecentTask(pkgName, componentName, mirrorType);
                                StatsReporter.reportPackageEvent("1", pkgName);
                            }

                        } else {
                            LogUtils.logDebug(TAG, "onStartCommand freeform form launchUI");
                            componentName = extras.getParcelable("component_name");
                            mirrorType = extras.getInt("mirror_type");
                            // Icon coordinates default to 0 when absent and are passed on, so the
                            // controller can start the window from the tapped icon.
                            int iconPositionX = extras.getInt("icon_position_x");
                            int iconPositionY = extras.getInt("icon_position_y");
                            LogUtils.logInfo(TAG, "onStartCommand com.bbk.launcher2--iconPositionX:" + iconPositionX +
                                    " , iconPositionY:" + iconPositionY);
                            LogUtils.logInfo(TAG, "onStartCommand com.bbk.launcher2" + " componentName:" + componentName + " mirrorType:" +
                                    mirrorType);
                            if (componentName != null) {
                                pkgName = componentName.getPackageName();
                                FreeFormController.getInstance(context).startActivityFromLauncherIcon(pkgName, componentName, mirrorType,
                                        iconPositionX,
                                        iconPositionY);
                                StatsReporter.reportPackageEvent("2", pkgName);
                            }
                        }
                        break;
                    }
                    case "com.android.systemui": {
                        componentName = extras.getParcelable("component_name");
                        mirrorType = extras.getInt("mirror_type");
                        PendingIntent pendingIntent = extras.getParcelable("pending_intent");
                        LogUtils.logInfo(TAG, "onStartCommand com.android.systemui componentName:" + componentName + " mirrorType:" + mirrorType +
                                ", pendingIntent:" + pendingIntent);
                        // Nothing starts without a PendingIntent, even when a component is
                        // supplied.
                        if (pendingIntent != null) {
                            if (componentName != null) {
                                pkgName = componentName.getPackageName();
                            } else {
                                // With no component, the package is taken from the PendingIntent's
                                // creator.
                                pkgName = pendingIntent.getCreatorPackage();
                            }
                            LogUtils.logDebug(TAG, "pkg:" + pkgName + " isActivity:" + pendingIntent.isActivity() +
                                    " create pkg:" + pendingIntent.getCreatorPackage());
                            FreeFormController.getInstance(context).startActivityFromPendingIntent(pendingIntent, pkgName, mirrorType);
                        }
                        break;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs every queued binder request in order on the looper this handler was bound to. In the
     * switch, later cases reuse the mirrorType and data locals declared in earlier cases; each
     * case assigns them before it reads them.
     */
    final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            FreeFormController controller;
            String reason;
            switch (msg.what) {
                case MESSAGE_TOGGLE_APP_SPLIT_SCREEN:
                    LogUtils.logInfo(TAG, "MSG_TOGGLE_APP_SPLIT_SCREEN");
                    controller = FreeFormController.getInstance(context);
                    reason = "reas_us";
                    // This is the same controller call as the by-reason path, but its reason is
                    // fixed to "reas_us".
                    controller.toggleSplitScreenMode(-1, -1, reason);
                    break;
                case MESSAGE_TOGGLE_APP_SPLIT_SCREEN_BY_REASON:
                    LogUtils.logInfo(TAG, "MSG_TOGGLE_APP_SPLIT_SCREEN_BY_REASON");
                    reason = (String) msg.obj;
                    controller = FreeFormController.getInstance(context);
                    // Calling equals on the literal means a null reason safely takes the else
                    // branch and is passed through unchanged.
                    if ("reas_tf".equals(reason)) {
                        controller.toggleSplitScreenByFling();
                    } else {
                        controller.toggleSplitScreenMode(-1, -1, reason);
                    }
                    break;
                case MESSAGE_DIRECT_START_TO_FREEFORM:
                    LogUtils.logInfo(TAG, "MSG_DIRECT_START_TO_FREEFORM");
                    // This declares the switch-wide local mirrorType that shadows the service
                    // field for all later cases.
                    int mirrorType = msg.arg1;
                    ComponentName pComponentName = (ComponentName) msg.obj;
                    String pkgName;
                    if (pComponentName != null) {
                        pkgName = pComponentName.getPackageName();
                        FreeFormController.getInstance(context).startActivityInFreeForm(pkgName, pComponentName, mirrorType);
                        StatsReporter.reportPackageEvent("3", pkgName);
                    }
                    break;
                case MESSAGE_RECORD_FREEFORM_WINDOW_INFO:
                    LogUtils.logInfo(TAG, "MSG_RECORD_FREEFORM_WINDOW_INFO");
                    boolean isLandscape =
                            SystemServicesProxy.getInstance(context).isPortrait();
                    // The default display is looked up again on every record message, so the
                    // rotation saved below reflects the moment of handling.
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    Bundle data = msg.getData();
                    if (data != null) {
                        Rect freeformTaskRect = data.getParcelable("freeformTaskRect");
                        // getFloat yields 0 when the key is absent; the value is boxed only for
                        // logging and for the static assignment.
                        Float freeformScale = data.getFloat("freeformScale");
                        // getInt returns 0 when "mirrorType" is absent; here the value goes only
                        // to the log.
                        mirrorType = data.getInt("mirrorType");
                        if (freeformTaskRect != null) {
                            LogUtils.logDebug(TAG, "freeformTaskRect = " + freeformTaskRect + ", freeformScale = " +
                                    freeformScale + ", mirrorType = " + mirrorType);
                            // The order is kept: the scale goes into the shared static field,
                            // scaleFreeformBack is called on the rect, and only then is the rect
                            // saved.
                            SmartMultWindowUtils.freeformScale = freeformScale;
                            SmartMultWindowUtils.scaleFreeformBack(freeformTaskRect);
                            // Only taller-than-wide rects are saved. Example: a 500x900 rect is
                            // stored, while a 900x500 or a square rect is skipped; the rotation is
                            // saved in either case.
                            if (freeformTaskRect.width() < freeformTaskRect.height()) {
                                FloatLauncherManager.saveWindowRect(freeformTaskRect.left, freeformTaskRect.top,
                                        freeformTaskRect.right, freeformTaskRect.bottom, isLandscape, context);
                                LogUtils.logDebug(TAG, "Record portrait scaled task bounds");
                            }
                            FloatLauncherManager.saveRotationDegree(display.getRotation(), context);
                        }
                    }
                    break;
                case MESSAGE_ENTER_SPLIT_SCREEN:
                    LogUtils.logInfo(TAG, "MSG_ENTER_SPLIT_SCREEN");
                    data = msg.getData();
                    if (data != null) {
                        // Either task info may be null if its key is missing; both are passed on
                        // unchecked.
                        ActivityManager.RunningTaskInfo primaryInfo = data.getParcelable("primary");
                        ActivityManager.RunningTaskInfo secondaryInfo = data.getParcelable("secondary");
                        FreeFormController.getInstance(context).enterSplitScreenFromFreeformTasks(primaryInfo, secondaryInfo);
                    }
                    break;
                case MESSAGE_START_APP_IN_SPLIT:
                    data = msg.getData();
                    if (data != null) {
                        boolean primary = data.getBoolean("primary");
                        String packageName = data.getString("packageName");
                        mirrorType = data.getInt("mirrorType");
                        FreeFormController.getInstance(context).startActivityInSplit(packageName, primary, mirrorType);
                    }
                    break;
                case MESSAGE_START_ACTIVITY_FROM_DOCKBAR_TO_FREEFORM:
                    data = msg.getData();
                    if (data != null) {
                        ComponentName componentName = data.getParcelable("component");
                        // asInterface returns null for a null binder, so a missing runner reaches
                        // the controller as null.
                        IRemoteAnimationRunner remoteAnimationRunner = IRemoteAnimationRunner.Stub.asInterface(
                                data.getBinder("remoteAnimRunner"));
                        // The card rect is passed on even when it is null; only a missing
                        // component stops the launch.
                        Rect cardViewPosition = data.getParcelable("cardRect");
                        if (componentName != null) {
                            String packageName = componentName.getPackageName();
                            mirrorType = data.getInt("mirrorType");
                            FreeFormController.getInstance(context).startFreeformWithRemoteAnim(componentName, cardViewPosition,
                                    mirrorType, remoteAnimationRunner);
                            StatsReporter.reportPackageEvent("8",
                                    packageName);
                        }
                    }
                    break;
                case MESSAGE_ENTER_FREEFORM_FROM_SPLIT:
                    LogUtils.logInfo(TAG, "MSG_ENTER_FREEFORM_FROM_SPLIT");
                    data = msg.getData();
                    mirrorType = data.getInt("mirrorType");
                    // This declaration sits at switch scope and shadows the componentName field;
                    // the earlier case declares its own inside an if block, so the two do not
                    // clash.
                    ComponentName componentName = data.getParcelable("component");
                    IRemoteAnimationRunner remoteAnimationRunner = IRemoteAnimationRunner.Stub.asInterface(
                            data.getBinder("remoteAnimRunner"));
                    Rect freeformWindowPosition = data.getParcelable("freeformRect");
                    if (componentName != null) {
                        FreeFormController.getInstance(context).startFreeformWithRemoteAnim(componentName, freeformWindowPosition,
                                mirrorType, remoteAnimationRunner);
                        StatsReporter.reportPackageEvent("11",
                                componentName.getPackageName());
                    }
                    break;
                case MESSAGE_SHOW_FREEFORM_DRAG_RESIZE_GUIDE:
                    LogUtils.logInfo(TAG, "MSG_SHOW_FREEFORM_DRAG_RESIZE_GUIDE");
                    data = msg.getData();
                    if (data != null) {
                        Rect freeformTaskRect = data.getParcelable("freeformTaskRect");
                        // getBoolean defaults to false when "playAnim" is absent.
                        boolean playAnim = data.getBoolean("playAnim");
                        if (freeformTaskRect != null) {
                            LogUtils.logDebug(TAG, "freeformTaskRect = " + freeformTaskRect);
                            FreeFormResizeManager.getInstance(context).showDragResizeGuide(freeformTaskRect, playAnim);
                        }
                    }
                    break;
                case MESSAGE_DISMISS_FREEFORM_DRAG_RESIZE_GUIDE:
                    LogUtils.logInfo(TAG, "MSG_DISMISS_FREEFORM_DRAG_RESIZE_GUIDE");
                    FreeFormResizeManager.getInstance(context).dismissDragResizeGuide(false);
                    break;
                case MESSAGE_SHOW_FREEFORM_FULLSCREEN_GUIDE:
                    LogUtils.logInfo(TAG, "MSG_SHOW_FREEFORM_FULLSCREEN_GUIDE");
                    FreeFormResizeManager.getInstance(context).showResizeToFullscreenGuide();
                    break;
                case MESSAGE_DISMISS_FREEFORM_FULLSCREEN_GUIDE:
                    LogUtils.logInfo(TAG, "MSG_DISMISS_FREEFORM_FULLSCREEN_GUIDE");
                    FreeFormResizeManager.getInstance(context).dismissResizeToFullscreenGuide();
                    break;
                case MESSAGE_SHOW_FREEFORM_MINIMIZE_GUIDE:
                    LogUtils.logInfo(TAG, "MSG_SHOW_FREEFORM_MINIMIZE_GUIDE");
                    // The rect comes from msg.obj and can be null; it is passed on without a
                    // check.
                    Rect rect = (Rect) msg.obj;
                    FreeFormResizeManager.getInstance(context).showResizeToMinimizeGuide(rect);
                    break;
                case MESSAGE_DISMISS_FREEFORM_MINIMIZE_GUIDE:
                    LogUtils.logInfo(TAG, "MSG_DISMISS_FREEFORM_MINIMIZE_GUIDE");
                    FreeFormResizeManager.getInstance(context).dismissResizeToMinimizeGuide();
                    break;
                case MESSAGE_RECOVER_SPLIT_SCREEN:
                    data = msg.getData();
                    if (data != null) {
                        String reasonText = data.getString("reason");
                        // The reason string may be null if the bundle lacks it; it is posted as is
                        // in the UndockingTaskEvent.
                        EventBus.getDefault().send(new UndockingTaskEvent(reasonText));
                    }
                    break;
            }
        }
    }
}
