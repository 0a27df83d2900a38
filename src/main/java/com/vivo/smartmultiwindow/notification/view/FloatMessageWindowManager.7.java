package com.vivo.smartmultiwindow.notification.view;

import android.app.ActivityTaskManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.springkit.scroll.SpringScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FloatMessageWindowManager {
    public static boolean debugMiniLauncherRecent = SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);
    private WindowManager windowManager;
    private DisplayMetrics displayMetrics;
    private WindowManager.LayoutParams layoutParams;
    private Context context;
    private boolean flipGuideAdded = false;
    private boolean bgLayoutAdded = false;
    private FloatMessageView floatMessageView;
    private boolean floatMessageViewAdded = false;
    private boolean isEnabled = true;
    private PackageManager packageManager = null;
    private List<ResolveInfo> resolveInfoList;
    private int displayMode;
    private ArrayList<String> messageAppList;
    private ArrayList<String> blackList;
    private ArrayList<String> hiddenList;
    private ArrayList<String> activityFullScreenNotFloatList;
    private ArrayList<AbandonAppInfo> tempMsgPkgList;
    private ShortcutIconLoader iconLoader = null;
    int pendingCount = 0;
    private HashMap<String, AppInfoItem> itemInfoMap;
    private ImageView multiIconView;
    private HashMap<String, Integer> iconIndexMap;
    private HashMap<String, Integer> abandonAppMap;
    private boolean isDestroyed = false;
    /**
     * -10000 is Android's null user id. It matches no task until initTask reads the double-app
     * user id.
     */
    private int currentUserId = -10000;
    private int iconSize;
    private FrameLayout deleteZoneFrame;
    private RelativeLayout rootLayout;
    private int deleteZoneHeight;
    private int screenHeight;
    private int retryCount = 0;
    private int pendingMessageId = 0;
    private Handler handler;
    private float xScale = -1, yScale = -1;
    private int edgeMargin = 0;
    private boolean alwaysFullDisplay = true;
    private float cachedX = -1, cachedY = -1;
    private int lastX;
    private boolean isInhibited;
    private SystemServicesProxy recentsTaskManager;
    private int screenWidth;
    private Point defaultPoint;
    private Point defaultPos;
    private Point dragOffset = new Point();

    private void addTemplateMessage(String str, int uid) {
        if (str == null || str.equals("")) {
            return;
        }
        if (this.iconIndexMap == null) {
            LogUtils.logError("FloatMessageWindowManager", "addTempleMsg-mTempleMsgPkgListMap is null ,RETURN.");
            return;
        }
        if (this.tempMsgPkgList == null) {
            LogUtils.logWarn("FloatMessageWindowManager", "addTempleMsg-mTempleMsgPkgList is null , init it.");
            this.tempMsgPkgList = new ArrayList<>();
        }
        // Entries are keyed by package and uid, so the same package under two users is tracked
        // separately.
        String packageIdentifier = str + ":" + uid;
        Object iconIndexMapValue = this.iconIndexMap.get(packageIdentifier);
        if (iconIndexMapValue == null) {
            AbandonAppInfo abandonAppInfo = new AbandonAppInfo();
            abandonAppInfo.packageName = str;
            abandonAppInfo.uid = uid;
            this.tempMsgPkgList.add(abandonAppInfo);
            this.iconIndexMap.put(packageIdentifier, 1);
            return;
        }
        // The key is already tracked, so move the entry to the end unless it is already last. The
        // list stays ordered by most recent, with each package:uid once. iconIndexMap acts as the
        // membership set, so it must hold a key only while the list holds that entry.
        int lastIndex = this.tempMsgPkgList.size() - 1;
        AbandonAppInfo lastAppInfo = this.tempMsgPkgList.get(lastIndex);
        boolean isLast = lastAppInfo.packageName.equalsIgnoreCase(str) && lastAppInfo.uid == uid;
        if (!isLast) {
            removeTempMsgPkg(str, uid);
            AbandonAppInfo abandonAppInfo2 = new AbandonAppInfo();
            abandonAppInfo2.packageName = str;
            abandonAppInfo2.uid = uid;
            this.tempMsgPkgList.add(abandonAppInfo2);
        }
        LogUtils.logInfo("FloatMessageWindowManager", "addTempleMsg-isAtLast = " + isLast);
    }

    /**
     * Returns 1 or 0 rather than a boolean.
     */
    private int isCurrentUserId(int userId) {
        return userId == this.currentUserId ? 1 : 0;
    }

    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // Not focusable, so key input stays with the app below. Not touch-modal, so touches
        // outside the icon pass through to other windows.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // 1 lets the window extend into the cutout on short edges.
        params.layoutInDisplayCutoutMode = 1;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // -2 is PixelFormat.TRANSPARENT, so areas the view does not draw show what is behind.
        params.format = -2;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the snapping code relies on.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        return params;
    }

    private boolean isAppInFront(String str, int mirrorType) {
        if (this.recentsTaskManager == null) {
            this.recentsTaskManager = SystemServicesProxy.getInstance(this.context);
        }
        List<ActivityTaskManager.RootTaskInfo> allRootTaskInfos = this.recentsTaskManager.getAllRootTaskInfos();
        if (allRootTaskInfos != null) {
            if (allRootTaskInfos.size() != 0) {
                FreeFormController controller = FreeFormController.getInstance(this.context);
                int topMirrorType = 0;
                int botMirrorType = 0;
                // A recorded user id of 999 marks the split half as the mirrored instance (mirror
                // type 1). Any other value is treated as mirror type 0.
                if (VisibleTaskMonitor.recentTopUserId == 999) {
                    topMirrorType = 1;
                }
                if (VisibleTaskMonitor.recentBotUserId == 999) {
                    botMirrorType = 1;
                }
                ActivityTaskManager.RootTaskInfo splitRootTaskInfo = SystemServicesProxy.getInstance(this.context).getSplitRootTaskInfo();
                for (ActivityTaskManager.RootTaskInfo taskInfo : allRootTaskInfos) {
                    // First pass: a visible password or verifier activity hides the real app
                    // underneath. Its position (split root task or secondary) tells whether to
                    // compare against the recorded top or bottom package.
                    if (taskInfo != null && taskInfo.topActivity != null && taskInfo.visible && SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(taskInfo.topActivity.flattenToShortString())) {
                        if (splitRootTaskInfo != null && taskInfo.taskId == splitRootTaskInfo.taskId) {
                            if (str.equals(VisibleTaskMonitor.recentTopPackageName) && mirrorType == topMirrorType) {
                                LogUtils.logInfo("FloatMessageWindowManager", str + " is running under PasswordActivity in dock task");
                                return true;
                            }
                        } else if (str.equals(VisibleTaskMonitor.recentBotPackageName) && mirrorType == botMirrorType) {
                            LogUtils.logInfo("FloatMessageWindowManager", str + " is running under PasswordActivity in secondary task");
                            return true;
                        }
                    }
                }
                for (ActivityTaskManager.RootTaskInfo taskInfo2 : allRootTaskInfos) {
                    boolean hidden = !taskInfo2.visible;
                    // On multi-display, tasks on a display other than the controller's current one
                    // count as hidden.
                    if (SmartMultWindowUtils.isMultiDisplayAfterInit() && controller != null && controller.getCurrentDisplayId() != taskInfo2.displayId) {
                        hidden = true;
                    }
                    if (!hidden) {
                        if (!SmartMultWindowUtils.isDoubleAppUserExist(this.context)) {
                            // A null task or top activity ends the whole scan, not just this
                            // entry, and the method then returns false.
                            if (taskInfo2 == null || taskInfo2.topActivity == null) {
                                break;
                            }
                            String topActivityName = taskInfo2.topActivity.getClassName();
                            String topPackageName = taskInfo2.topActivity.getPackageName();
                            if (AppConfig.debug) {
                                LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront-topActivityName = " + topActivityName + ", topPackageName = " + topPackageName);
                            }
                            // When the resize info activity is on top, the real app is the second
                            // child task. Its package is the part of the name before "/".
                            if ("com.android.systemui.stackdivider.ForcedResizableInfoActivity".equals(topActivityName)) {
                                if (taskInfo2.childTaskNames.length > 1) {
                                    String secondActivityName = taskInfo2.childTaskNames[1];
                                    topPackageName = secondActivityName.split("/")[0];
                                    LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront- get the second package name : secActivityName = " + secondActivityName + ", topPackageName = " + topPackageName);
                                } else {
                                    LogUtils.logDebug("FloatMessageWindowManager", "VivoMultiWindowAppException-isAppInfront-There is only one task at task which showing ForcedResizableInfoActivity.");
                                }
                            }
                            if (str.equals(topPackageName)) {
                                return true;
                            }
                        } else {
                            // Mirror type 0 must match user 0 and type 1 the double-app user. Any
                            // other type keeps -10000, which matches no task user.
                            int expectedUserId = -10000;
                            if (mirrorType == 0) {
                                expectedUserId = 0;
                            } else if (1 == mirrorType) {
                                expectedUserId = SmartMultWindowUtils.getDoubleAppUserId(this.context);
                            }
                            if (taskInfo2 == null || taskInfo2.topActivity == null) {
                                break;
                            }
                            String topActivityName2 = taskInfo2.topActivity.getClassName();
                            String topPackageName2 = taskInfo2.topActivity.getPackageName();
                            if (AppConfig.debug) {
                                LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront-doubleInstances-topActivityName = " + topActivityName2 + ", topPackageName = " + topPackageName2);
                            }
                            // The task's user is taken from its last child. With the resize info
                            // activity on top, the second-to-last child is used instead, when
                            // there is one.
                            int taskUserId = taskInfo2.childTaskUserIds[taskInfo2.childTaskUserIds.length - 1];
                            if ("com.android.systemui.stackdivider.ForcedResizableInfoActivity".equals(topActivityName2)) {
                                if (taskInfo2.childTaskNames.length > 1) {
                                    String secondActivityName2 = taskInfo2.childTaskNames[1];
                                    topPackageName2 = secondActivityName2.split("/")[0];
                                    LogUtils.logDebug("FloatMessageWindowManager", "isAppInfront-doubleInstances- get the second package name : secActivityName = " + secondActivityName2 + ", topPackageName = " + topPackageName2);
                                } else {
                                    LogUtils.logDebug("FloatMessageWindowManager", "VivoMultiWindowAppException-isAppInfront-doubleInstances-There is only one task at task which showing ForcedResizableInfoActivity.");
                                }
                                if (taskInfo2.childTaskUserIds.length >= 2) {
                                    taskUserId = taskInfo2.childTaskUserIds[taskInfo2.childTaskUserIds.length - 2];
                                } else {
                                    LogUtils.logDebug("FloatMessageWindowManager", "VivoMultiWindowAppException-isAppInfront-doubleInstances-There is less than 2 childTaskUserIds at task which showing ForcedResizableInfoActivity.");
                                }
                            }
                            if (str.equals(topPackageName2) && expectedUserId == taskUserId) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
        // Reached only for a null or empty task list. The app is then reported as not in front.
        LogUtils.logError("FloatMessageWindowManager", "VivoMultiWindowAppException - isAppInfront - list -> " + (allRootTaskInfos == null ? "null" : Integer.valueOf(allRootTaskInfos.size())));
        return false;
    }

    /**
     * Mirror type 0 always maps to index 0. Any other type maps to the double-app user id.
     */
    private int getDisplayIndex(int mirrorType) {
        if (mirrorType == 0) {
            return 0;
        }
        return this.currentUserId;
    }

    public void removeFloatMessageViewIfNeeded() {
        LogUtils.logInfo("FloatMessageWindowManager", "removeFloatMessageViewIfNeeded mFloatMessageViewAdded = " + this.floatMessageViewAdded + ", isFloatIconOutsideOfTheScreen() = " + isFloatIconOutsideOfScreen());
        // Removal happens only when the view is attached and the icon lies outside the screen.
        if (!this.floatMessageViewAdded || !isFloatIconOutsideOfScreen()) {
            return;
        }
        // Pending message 16 is dropped first so it is not handled after the view has been
        // removed.
        this.handler.removeMessages(16);
        removeFloatMessageViewFromWindowReally();
    }

    public void showDeleteZone() {
        this.deleteZoneFrame.setBackgroundResource(R.drawable.ic_new_deletezone_rectangle);
    }

    public void highlightDeleteZone() {
        this.deleteZoneFrame.setBackgroundResource(R.drawable.ic_new_deletezone_rectangle_in_zone);
    }

    public void saveWindowPosition() {
        boolean enabledFlag = SmartMultWindowUtils.getFreeformEnabledFlag();
        LogUtils.logInfo("FloatMessageWindowManager", "saveParametersForWaterSlide end, isSplit = " + enabledFlag);
        // With freeform off, the full position is saved. The scale is recomputed only when the
        // icon was not dropped in the delete zone.
        if (!enabledFlag) {
            this.defaultPos.x = this.layoutParams.x;
            this.defaultPos.y = this.layoutParams.y;
            LogUtils.logInfo("FloatMessageWindowManager", "saveParametersForWaterSlide--NO-SPLIT--X=" + this.defaultPos.x + ", Y=" + this.defaultPos.y);
            if (!isWithinDeleteZone(this.layoutParams.x, this.layoutParams.y)) {
                updateScale();
            }
            hideFloatView();
            return;
        }
        // In split mode only one axis is kept: x when multi-window is supported, y otherwise
        // (stored in iconSize).
        if (isMultiWindowSupported(this.context)) {
            this.lastX = this.layoutParams.x;
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.lastX);
            return;
        }
        this.iconSize = this.layoutParams.y;
        LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.iconSize);
    }

    public ComponentName getComponentName(String str) {
        ComponentName componentName;
        ResolveInfo resolveInfo = null;
        if (SmartMultWindowUtils.isPackageInstalled(this.packageManager, str)) {
            // The cached launcher list is checked first. A fresh MAIN/LAUNCHER query runs only on
            // a miss, so recently installed apps are still found.
            Iterator<ResolveInfo> it = this.resolveInfoList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ResolveInfo rInfo = it.next();
                if (rInfo.activityInfo.packageName.equals(str)) {
                    resolveInfo = rInfo;
                    break;
                }
            }
            if (resolveInfo == null) {
                Intent intent = new Intent("android.intent.action.MAIN", null);
                intent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> activities = this.packageManager.queryIntentActivities(intent, 0);
                if (activities != null) {
                    Iterator<ResolveInfo> it2 = activities.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            ResolveInfo rInfo2 = it2.next();
                            if (rInfo2.activityInfo.packageName.equals(str)) {
                                resolveInfo = rInfo2;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            // The result is null when the package is not installed or has no launcher activity.
            if (resolveInfo != null) {
                componentName = new ComponentName(str, resolveInfo.activityInfo != null ? resolveInfo.activityInfo.name : null);
            } else {
                LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-getComponentName-resolveInfo is null , RETURN!");
                return null;
            }
        } else {
            componentName = null;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "getComponentName:" + componentName);
        return componentName;
    }

    /**
     * Synchronized so two initializations cannot interleave their list clearing and map
     * rebuilding.
     */
    public synchronized void initTask() {
        LogUtils.logInfo("FloatMessageWindowManager", "initTask init");
        initSwitchSetting();
        initWhiteList(this.context);
        clearPkgList(this.messageAppList);
        clearPkgList(this.blackList);
        clearPkgList(this.hiddenList);
        clearPkgList(this.activityFullScreenNotFloatList);
        buildLauncherAppMap();
        restoreFloatMessagePosition();
        initSplitModePosition();
        initItemInfoListMap();
        // Read last: isDestroyed holds whether a double-app user exists, and currentUserId holds
        // that user's id. getDisplayIndex and isCurrentUserId compare against this id.
        this.isDestroyed = SmartMultWindowUtils.isDoubleAppUserExist(this.context);
        this.currentUserId = SmartMultWindowUtils.getDoubleAppUserId(this.context);
        LogUtils.logInfo("FloatMessageWindowManager", "initTask end");
    }

    /**
     * Applied only while the view is attached to the window.
     */
    public void setFloatAlpha(float alpha) {
        FloatMessageView floatView = this.floatMessageView;
        if (floatView != null && this.floatMessageViewAdded) {
            floatView.setAlpha(alpha);
        }
    }

    public void setTouchOrigin(float rawX, float rawY) {
        this.cachedX = rawX;
        this.cachedY = rawY;
    }

    public void startSplitAction(float x, float y, String packageName, int userId) {
        LogUtils.logDebug("FloatMessageWindowManager", "startSplitAction-(" + x + "," + y + ") package-" + packageName + " mirror-" + userId);
        // With at most one pending message the app opens directly. With more, the message list
        // window is shown instead so the user can choose.
        if (this.tempMsgPkgList == null || this.tempMsgPkgList.size() <= 1) {
            hideFloatView();
            String idf = packageName + ":" + userId;
            AppInfoItem item = this.itemInfoMap.get(idf);
            ComponentName component = getComponentName(packageName);
            // Flip mode on multi-display, or freeform off, takes the full-screen path. In
            // expansion style a missing item launches nothing.
            if ((SmartMultWindowUtils.isMultiDisplayAfterInit() && FloatMessageWindowManager2.isFlipMode()) || !SmartMultWindowUtils.getFreeformEnabledFlag()) {
                LogUtils.logInfo("FloatMessageWindowManager", "onClick startAppAsSplit");
                LogUtils.logInfo("FloatMessageWindowManager", "startSplitAction--fullscreen--packageName=" + packageName);
                if (SmartMultWindowUtils.isFreeformMessageExpansionStyle(this.context)) {
                    if (item != null) {
                        startToFreeformMode(item.contentIntent, packageName, component, userId);
                    }
                } else {
                    dispatchCommand(packageName, userId, null);
                }
            } else {
                LogUtils.logInfo("FloatMessageWindowManager", "startSplitAction--splitmode + VIVO_APPLICATION_ACTIVITY_TYPE");
                // The touch position goes with the command so the split can open at the drop
                // point.
                Bundle extra = new Bundle();
                extra.putFloat("positionX", x);
                extra.putFloat("positionY", y);
                dispatchCommand(packageName, userId, extra);
            }
            // Pending messages are cleared on both paths once the action has been dispatched.
            clearTempleMsg();
            return;
        }
        // isInhibited is raised only while the list window is built and filled.
        this.isInhibited = true;
        if (!SmartMultWindowUtils.isMultiDisplayAfterInit() || !FloatMessageWindowManager2.isFlipMode()) {
            if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                FloatMessageWindowManager2.setSplitMode(true);
            }
        }
        if (SmartMultWindowUtils.isMultiDisplayAfterInit()) {
            if (FloatMessageWindowManager2.isFlipMode()) {
                FloatMessageWindowManager2.setShowSecondary(true);
            } else {
                FloatMessageWindowManager2.setShowSecondary(false);
                FloatMessageWindowManager2.setForceShow(false);
            }
        }
        FloatMessageWindowManager2.createBigWindow(this.context);
        setMsgList(FloatMessageWindowManager2.getMessageListView().getOnApps(), FloatMessageWindowManager2.getMessageListView().getOnAppsMap());
        FloatMessageWindowManager2.getMessageListView().refreshAdapter();
        LogUtils.logInfo("FloatMessageWindowManager", "startSplitAction-TempleMsg--SIZE=" + this.tempMsgPkgList.size());
        this.isInhibited = false;
        clearTempleMsg();
    }

    /**
     * Does nothing until a handler is set.
     */
    public void sendMessage(int message) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessage((int) message);
        }
    }

    /**
     * Ignored until defaultPoint exists.
     */
    public void setIconPosition(int x, int y) {
        Point point = this.defaultPoint;
        if (point != null) {
            point.x = x;
            this.defaultPoint.y = y;
        }
    }

    public void sendMessageDelayed(int message, long delay) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed((int) message, delay);
        }
    }

    public void startToFreeformMode(PendingIntent pendingIntent, String packageName, ComponentName componentName, int type) {
        FreeFormController controller = FreeFormController.getInstance(this.context);
        LogUtils.logDebug("FloatMessageWindowManager", "startToFreeformMode:pendingIntent = " + pendingIntent + ", packageName = " + packageName + ", componentName = " + componentName + ", mirrorType = " + type);
        // Without a component nothing is started, even when a PendingIntent is present.
        if (componentName == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-startToFreeformMode-componentName is null , RETURN!");
            return;
        }
        if (controller != null) {
            // The notification's PendingIntent is used only when it targets an activity and the
            // package is not excluded. Otherwise the launcher component is started.
            if (pendingIntent != null && !isExcludedPackage(packageName) && pendingIntent.isActivity()) {
                controller.startFreeformWithPendingIntent(pendingIntent, packageName, type);
            } else {
                controller.startFreeformWithComponent(packageName, componentName, type);
            }
            StatsReporter.reportPackageEvent("6", packageName);
            return;
        }
        LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-startToFreeformMode-inputHook is null , RETURN!");
    }

    public void snapToEdge(SpringScroller springScroller) {
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        int halfWidth = viewWidth / 2;
        int centerX = this.layoutParams.x + halfWidth;
        int halfHeight = viewHeight / 2;
        int centerY = this.layoutParams.y + halfHeight;
        int dividerPosition = StackDividerProvider.getInstance().getCurrentPosition();
        springScroller.setEdgeInsets(getViewWidth(), getViewHeight());
        int width = this.screenWidth;
        int height = this.screenHeight;
        // swap width and height so the bounds follow the current mode
        if (isMultiWindowSupported(this.context) ? width > height : width < height) {
            int temp = height;
            height = width;
            width = temp;
        }
        springScroller.setBounds(0.0f, 0.0f, (float) width, (float) height);
        if (isMultiWindowSupported(this.context)) {
            // The side is picked against the unswapped screenWidth, not the swapped bounds.
            if (centerX < this.screenWidth / 2) {
                springScroller.startEdgeSpring((float) this.layoutParams.x, 0);
            } else {
                springScroller.startEdgeSpring((float) this.layoutParams.x, 1);
            }
            // The icon is pinned to the divider: its centre lands on dividerPosition on the axis
            // it does not snap along.
            this.layoutParams.y = dividerPosition - halfHeight;
        } else {
            if (centerY < this.screenHeight / 2) {
                springScroller.startEdgeSpring((float) this.layoutParams.y, 2);
            } else {
                springScroller.startEdgeSpring((float) this.layoutParams.y, 3);
            }
            this.layoutParams.x = dividerPosition - halfWidth;
        }
    }

    public void snapAfterFling(SpringScroller springScroller, float xVel, float yVel) {
        boolean flingEnabled;
        Point point;
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        springScroller.setEdgeInsets(getViewWidth(), getViewHeight());
        boolean supported = isMultiWindowSupported(this.context);
        int width = this.screenWidth;
        int height = this.screenHeight;
        // swap width and height so the bounds follow the current mode
        if (supported ? width > height : width < height) {
            int temp = height;
            height = width;
            width = temp;
        }
        Rect bounds = new Rect();
        if (ScreenCornerUtils.holeScreen || ScreenCornerUtils.supportRoundCorner) {
            // retryCount is used here as the status bar inset. It is fetched once and cached; 0
            // means not fetched yet.
            if (this.retryCount == 0) {
                this.retryCount = SmartMultWindowUtils.getStatusBarHeight(this.context);
            }
            // On hole-punch or rounded-corner screens the inset is applied to the top edge in
            // multi-window mode and to the left edge otherwise.
            if (supported) {
                bounds.set(0, this.retryCount, width, height);
                springScroller.setBounds(0.0f, (float) this.retryCount, (float) width, (float) height);
            } else {
                bounds.set(this.retryCount, 0, width, height);
                springScroller.setBounds((float) this.retryCount, 0.0f, (float) width, (float) height);
            }
        } else {
            bounds.set(0, 0, width, height);
            springScroller.setBounds(0.0f, 0.0f, (float) width, (float) height);
        }
        springScroller.setOverscrollDistance(this.edgeMargin);
        // Squared speed is compared, so no square root is needed. For example, 200 and 250 give
        // 40000 + 62500 = 102500, above 90000, so the speed is over 300 and counts as a fling.
        if ((xVel * xVel) + (yVel * yVel) > 90000.0f) {
            flingEnabled = true;
        } else {
            flingEnabled = false;
        }
        if (flingEnabled) {
            point = computeFlingPoint(springScroller, this.layoutParams.x, this.layoutParams.y, xVel, yVel);
        } else {
            point = new Point(this.layoutParams.x, this.layoutParams.y);
        }
        int centerX = point.x + (viewWidth / 2);
        int centerY = point.y + (viewHeight / 2);
        // Edge codes follow startEdgeSpring's arguments: 0 and 1 move along x (left and right), 2
        // and 3 along y (top and bottom). Bottom cases without a fling fall through to the final
        // startEdgeSpring call after the chain.
        if (!isMultiWindowSupported(this.context)) {
            // Bounds are landscape here, so the left band is a square half the height wide. The
            // left edge wins only when the centre is nearer the left side than the nearer of top
            // and bottom. The right-edge test mirrors this against bounds.right.
            if (centerX < bounds.centerY() && (((centerY < bounds.centerY() && centerY > centerX) || (centerY > bounds.centerY() && bounds.bottom - centerY > centerX)))) {
                if (!flingEnabled) {
                    springScroller.startEdgeSpring((float) this.layoutParams.x, 0);
                    return;
                } else {
                    springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 0);
                    return;
                }
            } else if (centerX > bounds.right - bounds.centerY() && ((centerY < bounds.centerY() && centerY > bounds.right - centerX) || (centerY > bounds.centerY() && bounds.bottom - centerY > bounds.right - centerX))) {
                if (!flingEnabled) {
                    springScroller.startEdgeSpring((float) this.layoutParams.x, 1);
                    return;
                } else {
                    springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 1);
                    return;
                }
            } else if (centerY < bounds.centerY()) {
                if (!flingEnabled) {
                    springScroller.startEdgeSpring((float) this.layoutParams.y, 2);
                    return;
                } else {
                    springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 2);
                    return;
                }
            } else if (flingEnabled) {
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 3);
                return;
            }
        } else if (centerY < bounds.centerX() && (((centerX < bounds.centerX() && centerX > centerY) || (centerX > bounds.centerX() && bounds.right - centerX > centerY)))) {
            if (!flingEnabled) {
                springScroller.startEdgeSpring((float) this.layoutParams.y, 2);
                return;
            } else {
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 2);
                return;
            }
        } else if (centerY > bounds.bottom - bounds.centerX() && ((centerX < bounds.centerX() && centerX > bounds.bottom - centerY) || (centerX > bounds.centerX() && bounds.right - centerX > bounds.bottom - centerY))) {
            if (flingEnabled) {
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 3);
                return;
            }
        } else if (centerX >= bounds.centerX()) {
            if (!flingEnabled) {
                springScroller.startEdgeSpring((float) this.layoutParams.x, 1);
                return;
            } else {
                springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 1);
                return;
            }
        } else if (!flingEnabled) {
            springScroller.startEdgeSpring((float) this.layoutParams.x, 0);
            return;
        } else {
            springScroller.startFling((float) this.layoutParams.x, (float) this.layoutParams.y, xVel, yVel, 0);
            return;
        }
        springScroller.startEdgeSpring((float) this.layoutParams.y, 3);
    }

    /**
     * Null or empty keys are ignored. Others are recorded under package:mirrorType.
     */
    public void markMessageShown(String key, int mirrorType) {
        if (key != null && !key.equals("")) {
            String packageIdentifier = key + ":" + mirrorType;
            this.abandonAppMap.put(packageIdentifier, 1);
        }
    }

    /**
     * The caller's list is kept, not copied, so later additions here also change it.
     */
    public void setTemplateMessages(ArrayList<AbandonAppInfo> tempMessages) {
        this.tempMsgPkgList = tempMessages;
    }

    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A locale change rebuilds texts. Theme or icon-radius changes clear the icon cache so
            // icons reload in the new style.
            if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                LogUtils.logDebug("FloatMessageWindowManager", "ACTION_LOCALE_CHANGED initWhiteList");
                initViewsWithText();
            } else if (("intent.action.theme.changed".equals(action) || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) && appIconCache != null) {
                appIconCache.clear();
            }
        }
    }

    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // The navigation gesture mode is re-read on every settings change so later layout uses
            // the current value.
            indicator = SmartMultWindowUtils.getNavigationGestureMode(context);
            LogUtils.logInfo("FloatMessageWindowManager", "IndicatorObserver mIndicator = " + indicator);
        }
    }

    /**
     * A pending message source, identified by package and uid together.
     */
    public class AbandonAppInfo {
        public String packageName;
        public int uid;
    }
}
