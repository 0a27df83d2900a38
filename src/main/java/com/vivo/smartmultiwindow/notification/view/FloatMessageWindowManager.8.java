package com.vivo.smartmultiwindow.notification.view;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.systemui.recents.events.EventBus;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.ScreenCornerUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.VirtualButtonUtils;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Manages the floating message window: its position, the delete zone, its window
// parameters and the lookup of app icons.
public class FloatMessageWindowManager {
    private static String FLOAT_MSG_VIEW_X_KEY = "FloatMsgViewX";
    private static String FLOAT_MSG_VIEW_Y_KEY = "FloatMsgViewY";
    private static String FLOAT_MSG_VIEW_SCALE_Y_KEY = "FloatMsgViewScaleY";
    private static String FLOAT_MSG_VIEW_SCALE_X_KEY = "FloatMsgViewScaleX";
    private static String SPLIT_MODE_POSITION_X_KEY = "SplitModePositionX";
    private static String SPLIT_MODE_POSITION_Y_KEY = "SplitModePositionY";
    /**
     * Defaults to true when the property is absent.
     */
    public static boolean debugEnabled = SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);
    private Context context;
    private WindowManager windowManager;
    private FloatMessageView floatMessageView;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager.LayoutParams deleteLayoutParams;
    private FloatMsgPopupManager popupPanel = null;
    private SharedPreferences prefs;
    private int pendingMessageId = 0;
    private int dragStartX = 0;
    private int deviceHeight = 0;
    private Point dragOffset = new Point();
    private Rect ftDeviceRect = new Rect();
    private int screenWidth;
    private int screenHeight;
    private int inscribedTop = 0;
    private int floatTopOffset = 0;
    private boolean alwaysFullDisplay = true;
    private int[] locationOnScreen = new int[2];
    /**
     * -1 marks an unset scale, both here and in the saved preferences.
     */
    private float xScale = -1.0F;
    private float yScale = -1.0F;
    private int iconSize;
    private int iconPadding = 0;
    private int floatMsgWidth;
    private int edgeMargin = 0;
    private Point defaultPos;
    private Point defaultPoint;
    private int edgeGap;
    private com.android.systemui.recents.a.a_2 recentsTaskManager;
    private int lastX;
    private int indicator;
    int pendingCount = 0;
    private String currentPackageName;
    private HashMap<String, Drawable> appIconCache = null;
    private RelativeLayout rootLayout;
    private int deleteZoneWidth;
    private int deleteZoneHeight;
    private Point deleteZoneOrigin;
    private Rect boundsRect;
    private boolean firstRun;
    private boolean flipGuideAdded = false;
    private boolean bgLayoutAdded = false;
    private Handler handler;
    private KeyguardManager keyguardManager = null;
    private ArrayList<AbandonAppInfo> tempMsgPkgList;
    /**
     * Keys are "package:instanceId", and hideFloatView stores 1 for each entry.
     */
    private HashMap<String, Integer> abandonAppMap;
    private boolean isAbandonPkgNameSet = false;
    public boolean isCollapsed = true;
    /**
     * This value is passed as the preferences mode in refreshView.
     */
    private static int STATE_NONE = 0;
    private VisibleTaskMonitor multiWindowHelper = null;

    class AlwaysFullDisplayObserver extends ContentObserver {
        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // The setting counts as on only when it equals 1, and a missing value reads as 0. The
            // field starts as true until the first change arrives.
            FloatMessageWindowManager.this.alwaysFullDisplay = 1 == Settings.System.getInt(FloatMessageWindowManager.this.context.getContentResolver(), "always_full_screen_display", 0);
            LogUtils.logInfo("FloatMessageWindowManager", "AlwaysFullDisplayObserver mAlwaysFullDisplay = " + FloatMessageWindowManager.this.alwaysFullDisplay);
        }
    }

    class IndicatorObserver extends ContentObserver {
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            FloatMessageWindowManager.this.indicator = SmartMultWindowUtils.getNavigationGestureMode(FloatMessageWindowManager.this.context);
            LogUtils.logInfo("FloatMessageWindowManager", "IndicatorObserver mIndicator = " + FloatMessageWindowManager.this.indicator);
        }
    }

    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }

    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Locale changes rebuild the text views. Theme and icon-radius changes drop cached
            // icons so getAppIcon reloads them.
            if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                LogUtils.logDebug("FloatMessageWindowManager", "ACTION_LOCALE_CHANGED initWhiteList");
                FloatMessageWindowManager.this.initViewsWithText();
            } else if (("intent.action.theme.changed".equals(action) || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) && FloatMessageWindowManager.this.appIconCache != null) {
                FloatMessageWindowManager.this.appIconCache.clear();
            }
        }
    }

    public void adjustIconPosition(boolean inClient) {
        int width = getViewWidth();
        int height = getViewHeight();
        Rect rectOfIcon = new Rect();
        // With inClient, the view's actual on-screen location is used. Otherwise the position
        // comes from layoutParams, with x passed through getAdjustedPosition.
        if (inClient) {
            int[] icPos = new int[2];
            this.floatMessageView.getLocationOnScreen(icPos);
            rectOfIcon.left = icPos[0];
            rectOfIcon.top = icPos[1];
        } else {
            rectOfIcon.left = getAdjustedPosition(this.layoutParams.x);
            rectOfIcon.top = this.layoutParams.y;
        }
        rectOfIcon.right = rectOfIcon.left + width;
        rectOfIcon.bottom = rectOfIcon.top + height;
        LogUtils.logInfo("FloatMessageWindowManager", "adjustIconPos rectOfIcon = " + rectOfIcon);
        // An icon with zero width or height, or no window manager, leaves the position untouched.
        if (rectOfIcon.isEmpty() || this.windowManager == null) {
            LogUtils.logInfo("FloatMessageWindowManager", "adjustIconPos rectOfIcon.isEmpty() = " + rectOfIcon.isEmpty() + ", mWindowManager = " + this.windowManager);
            return;
        }
        Point size = SmartMultWindowUtils.getDisplaySize(this.context);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // The swap leaves screenHeight as the smaller display dimension in portrait and the larger
        // one otherwise. From here on, screenHeight serves as the right edge and screenWidth as
        // the bottom edge. ScreenRect and every check below use them that way.
        if (isPortraitMode() ? screenWidth <= screenHeight : screenHeight <= screenWidth) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        Rect ScreenRect = new Rect(0, 0, screenHeight, screenWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "isFloatIconOutsideOfScreen DisplayRect = " + ScreenRect + ", screenWidth = " + screenHeight + ", screenHeight = " + screenWidth);
        if (ScreenRect.isEmpty()) {
            LogUtils.logInfo("FloatMessageWindowManager", "isFloatIconOutsideOfScreen DisplayRect.isEmpty() = " + ScreenRect.isEmpty());
            return;
        }
        // Keep the icon at least edgeMargin away from every screen edge.
        if (rectOfIcon.left <= this.edgeMargin) {
            this.layoutParams.x = this.edgeMargin;
        }
        if (rectOfIcon.top <= this.edgeMargin) {
            this.layoutParams.y = this.edgeMargin;
        }
        // This shifts the icon so its right edge lands edgeMargin inside the screen. With a right
        // edge of 1100, a right limit of 1080 and a margin of 20, x moves left by 40 and the right
        // edge ends at 1060.
        if (rectOfIcon.right >= screenHeight - this.edgeMargin) {
            this.layoutParams.x -= (rectOfIcon.right - screenHeight) + this.edgeMargin;
        }
        // The bottom edge gets the same correction, measured against screenWidth, which holds the
        // vertical extent after the swap.
        if (rectOfIcon.bottom >= screenWidth - this.edgeMargin) {
            this.layoutParams.y -= (rectOfIcon.bottom - screenWidth) + this.edgeMargin;
        }
        if (VirtualButtonUtils.isVirtualButtonPhone(this.context) && !SmartMultWindowUtils.getFreeformEnabledFlag()) {
            VirtualButtonUtils.adjustForVirtualButton(this.layoutParams, this.floatMessageView.getHeight(), this.floatMessageView.getWidth(), this.windowManager.getDefaultDisplay().getRotation(), screenHeight, screenWidth);
        }
        // rectOfIcon still holds the position from before the clamping above, and none of the
        // moves in this method update it. So every later test judges the starting position, and a
        // later moveTo replaces the result of an earlier one.
        moveTo(this.layoutParams.x, this.layoutParams.y);
        dismiss();
        // Everything below runs only on devices with rounded screen corners.
        if (ScreenCornerUtils.supportRoundCorner) {
            if (this.alwaysFullDisplay) {
                // Move the icon out of the ftDeviceRect area, depending on the rotation.
                switch(this.recentsTaskManager.m()) {
                    case 0:
                        if (rectOfIcon.top < this.ftDeviceRect.height()) {
                            if (rectOfIcon.right < this.ftDeviceRect.left && rectOfIcon.right > this.dragOffset.x) {
                                moveTo(this.dragOffset.x - rectOfIcon.width(), this.layoutParams.y);
                            } else if (rectOfIcon.left > this.ftDeviceRect.right && rectOfIcon.left < this.dragOffset.x + this.dragStartX) {
                                moveTo(this.dragOffset.x + this.dragStartX, this.layoutParams.y);
                            }
                        } else if (rectOfIcon.top > this.ftDeviceRect.height() && rectOfIcon.top < this.deviceHeight && rectOfIcon.right > this.ftDeviceRect.left && rectOfIcon.left < this.ftDeviceRect.right) {
                            // An icon between the ftDeviceRect band and deviceHeight that overlaps
                            // the band horizontally is pushed down to y = deviceHeight.
                            moveTo(this.layoutParams.x, this.deviceHeight);
                        }
                        if (rectOfIcon.top < 0 && rectOfIcon.right > this.ftDeviceRect.left && rectOfIcon.left < this.ftDeviceRect.right) {
                            moveTo(this.layoutParams.x, this.deviceHeight);
                        }
                        if (rectOfIcon.top > 0 && rectOfIcon.top < this.deviceHeight && rectOfIcon.right > this.ftDeviceRect.left && rectOfIcon.left < this.ftDeviceRect.right) {
                            moveTo(this.layoutParams.x, this.deviceHeight);
                            break;
                        }
                        break;
                    case 1:
                        if (rectOfIcon.left < this.ftDeviceRect.height()) {
                            if (rectOfIcon.bottom < this.ftDeviceRect.left && rectOfIcon.bottom > this.dragOffset.x) {
                                moveTo(this.layoutParams.x, this.dragOffset.x - rectOfIcon.height());
                            } else if (rectOfIcon.top > this.ftDeviceRect.right && rectOfIcon.top < this.dragOffset.x + this.dragStartX) {
                                moveTo(this.layoutParams.x, this.dragOffset.x + this.dragStartX);
                            }
                        } else if (rectOfIcon.left > this.ftDeviceRect.height() && rectOfIcon.left < this.deviceHeight && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveTo(this.deviceHeight, this.layoutParams.y);
                        }
                        if (rectOfIcon.left < this.deviceHeight && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveTo(this.deviceHeight, this.layoutParams.y);
                            break;
                        }
                        break;
                    case 2:
                        break;
                    case 3:
                        if (rectOfIcon.right > screenHeight - this.ftDeviceRect.height()) {
                            if (rectOfIcon.bottom < this.ftDeviceRect.left && rectOfIcon.bottom > this.dragOffset.x) {
                                moveTo(this.layoutParams.x, this.dragOffset.x - rectOfIcon.height());
                            } else if (rectOfIcon.top > this.ftDeviceRect.right && rectOfIcon.top < this.dragOffset.x + this.dragStartX) {
                                moveTo(this.layoutParams.x, this.dragOffset.x + this.dragStartX);
                            }
                        } else if (rectOfIcon.right > screenHeight - this.deviceHeight && rectOfIcon.right < screenHeight - this.ftDeviceRect.height() && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveFloatMessageView(screenHeight - this.deviceHeight - rectOfIcon.width(), this.layoutParams.y);
                        }
                        if (rectOfIcon.right > screenHeight - this.ftDeviceRect.height() && rectOfIcon.bottom > this.ftDeviceRect.left && rectOfIcon.top < this.ftDeviceRect.right) {
                            moveTo(screenHeight - this.deviceHeight - rectOfIcon.width(), this.layoutParams.y);
                            break;
                        }
                        break;
                }
            } else if (isPortraitMode()) {
                // With alwaysFullDisplay off, a portrait icon above inscribedTop is pulled down to
                // it. This branch and the two rotation branches return right after the move, which
                // skips the indicator and corner steps below.
                if (rectOfIcon.top < this.inscribedTop) {
                    moveTo(this.layoutParams.x, this.inscribedTop);
                    dismiss();
                    return;
                }
            } else if (1 == this.windowManager.getDefaultDisplay().getRotation()) {
                if (rectOfIcon.left < this.floatTopOffset) {
                    moveTo(this.floatTopOffset, this.layoutParams.y);
                    dismiss();
                    return;
                }
            } else if (3 == this.windowManager.getDefaultDisplay().getRotation() && rectOfIcon.right > screenHeight - this.floatTopOffset) {
                moveFloatMessageView(screenHeight - this.floatTopOffset - rectOfIcon.width(), this.layoutParams.y);
                dismiss();
                return;
            }
            // Only an indicator value of 3 applies the edgeGap correction. It also applies only
            // while isFloatIconOutsideOfScreen is false.
            if (this.indicator == 3) {
                switch(this.recentsTaskManager.m()) {
                    case 0:
                        if (rectOfIcon.bottom > screenWidth - this.edgeGap && !isFloatIconOutsideOfScreen()) {
                            moveTo(this.layoutParams.x, (screenWidth - this.edgeGap) - height);
                            break;
                        }
                        break;
                    case 1:
                        if (rectOfIcon.right > screenHeight - this.edgeGap && !isFloatIconOutsideOfScreen()) {
                            moveTo((screenHeight - this.edgeGap) - width, this.layoutParams.y);
                            break;
                        }
                        break;
                    case 3:
                        if (rectOfIcon.left < this.edgeGap && !isFloatIconOutsideOfScreen()) {
                            moveTo(this.edgeGap, this.layoutParams.y);
                            break;
                        }
                        break;
                }
            }
            int cornerOffset = ScreenCornerUtils.getRoundCornerOffset(this.context);
            // The offsets used imply the corners: 1 top-left, 2 top-right, 3 bottom-right, 4
            // bottom-left, each placing the icon cornerOffset in from both edges. For case 2, a
            // right limit of 1080, an offset of 40 and a width of 150 give x = 890. The value 0 or
            // any other leaves the icon alone.
            switch(calcFloatPosition(rectOfIcon.left, rectOfIcon.top, screenHeight, screenWidth)) {
                case 0:
                default:
                    break;
                case 1:
                    moveFloatMessageView(cornerOffset, cornerOffset);
                    break;
                case 2:
                    moveFloatMessageView((screenHeight - cornerOffset) - width, cornerOffset);
                    break;
                case 3:
                    moveFloatMessageView((screenHeight - cornerOffset) - width, (screenWidth - cornerOffset) - height);
                    break;
                case 4:
                    moveFloatMessageView(cornerOffset, (screenWidth - cornerOffset) - height);
                    break;
            }
            dismiss();
        }
    }

    public void refreshView() {
        LogUtils.logDebug("FloatMessageWindowManager", "saveFloatMessageViewPosition-mCurrentPkgName=" + this.currentPackageName);
        // Nothing is saved in freeform mode.
        if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
            return;
        }
        // Saving also requires a current package name. Keys take the form <package>_FloatMsgViewX,
        // matching those read in restoreFloatMessagePosition.
        if ((this.currentPackageName == null || this.currentPackageName.equals("")) ? false : true) {
            SharedPreferences s = this.context.createDeviceProtectedStorageContext().getSharedPreferences("floatMessageShareData", STATE_NONE);
            SharedPreferences.Editor editor = s.edit();
            String keyX = this.currentPackageName + "_" + FLOAT_MSG_VIEW_X_KEY;
            String keyY = this.currentPackageName + "_" + FLOAT_MSG_VIEW_Y_KEY;
            String keyXscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_X_KEY;
            String keyYscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_Y_KEY;
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--X=" + this.layoutParams.x);
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--Y=" + this.layoutParams.y);
            if (this.defaultPos != null) {
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--FX=" + this.defaultPos.x);
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--FY=" + this.defaultPos.y);
            }
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--mXscale=" + this.xScale);
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--mYscale=" + this.yScale);
            LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition--curPkgName=" + this.currentPackageName);
            // Scales are saved even when defaultPos is null. In that case the earlier x and y for
            // this package stay as they were.
            if (this.defaultPos != null) {
                editor.putInt(keyX, this.defaultPos.x);
                editor.putInt(keyY, this.defaultPos.y);
            }
            editor.putFloat(keyXscale, this.xScale);
            editor.putFloat(keyYscale, this.yScale);
            // commit writes before returning, so a restore right after sees these values.
            editor.commit();
        }
    }

    public void onTaskChanged(int newTaskId) {
        if (this.handler != null) {
            // This drops queued messages whose what equals newTaskId.
            this.handler.removeMessages(newTaskId);
        }
    }

    public void moveFloatMessageView(int endX, int endY) {
        this.floatMessageView.getLocationOnScreen(this.locationOnScreen);
        // offset is the gap between where the view is drawn and layoutParams.x. A view drawn at
        // 150 with x = 100 gives 50.
        int offset = this.locationOnScreen[0] - this.layoutParams.x;
        LogUtils.logInfo("FloatMessageWindowManager", "mFloatMessageView-Location[0] = " + this.locationOnScreen[0] + " ,x = " + endX + " ,mLayoutParams.x = " + this.layoutParams.x + " ,offset = " + offset);
        int toX = endX;
        if (this.recentsTaskManager != null && this.recentsTaskManager.z() && !this.recentsTaskManager.b(this.context) && this.recentsTaskManager.m() == 3) {
            // When the condition holds, a collapsed or portrait view subtracts offset, so a target
            // of 900 becomes 850 in the example above. Otherwise the fixed
            // update_parameters_adjust_distance is subtracted.
            toX = endX - (this.isCollapsed || isPortraitMode() ? offset : this.context.getResources().getDimensionPixelSize(R.dimen.update_parameters_adjust_distance));
        }
        moveTo(toX, endY);
    }

    public void initAsync(Context context) {
        LogUtils.logInfo("FloatMessageWindowManager", "initManagerAsync init");
        // floatMessageView must already exist when this is called.
        this.floatMessageView.resetReleased();
        this.keyguardManager = (KeyguardManager) this.context.getSystemService("keyguard");
        this.recentsTaskManager = com.android.systemui.recents.a.a_2.a(this.context);
        EventBus.a().a(this);
        this.multiWindowHelper = VisibleTaskMonitor.getInstance(this.context);
        registerProcessObserver();
        registerStateReceivers();
        this.isAbandonPkgNameSet = false;
        if (isNeedResetAbandonPkgName()) {
            resetAbandonPkgName();
        }
        registerNotificationListener();
        if (ScreenCornerUtils.supportRoundCorner) {
            registerAlwaysFullDisplayObserver();
            // The default for navigation_gesture_on is 3 on round-corner devices and 0 otherwise.
            // 3 is the value adjustIconPosition checks for its edgeGap correction.
            this.indicator = Settings.Secure.getInt(this.context.getContentResolver(), "navigation_gesture_on", 3);
        } else {
            this.indicator = Settings.Secure.getInt(this.context.getContentResolver(), "navigation_gesture_on", 0);
        }
        if (SmartMultWindowUtils.hasNavigationBar2()) {
            registerIndicatorObserver();
        }
        if (this.handler != null) {
            // Removing before sending leaves at most one message 153 queued. With no handler,
            // initTask runs on the calling thread instead.
            this.handler.removeMessages(153);
            this.handler.sendEmptyMessage(153);
        } else {
            initTask();
        }
        LogUtils.logInfo("FloatMessageWindowManager", "initManagerAsync end");
    }

    public void removeAbandonedApp(String pkgName, int type) {
        if (this.abandonAppMap == null) {
            LogUtils.logError("FloatMessageWindowManager", "-enableAbandonMsgApp-mAbandonAppMsgMap is null , return.");
            return;
        }
        String key = pkgName + ":" + type;
        this.abandonAppMap.remove(key);
    }

    public void setFloatMsgVisible(boolean show) {
        if (show) {
            // The root view is added only once. Later show calls refresh the delete-zone
            // parameters instead.
            if (!this.bgLayoutAdded) {
                addRootView();
                return;
            } else {
                updateDeleteZoneParams();
                return;
            }
        }
        removeBgLayout();
    }

    public Drawable getAppIcon(String pkgName, int type) {
        LogUtils.logDebug("FloatMessageWindowManager", "getMsgAppIcon: package = " + pkgName + ", instanceID = " + type);
        // The cache is created lazily, which is why ConfigChangeReceiver checks it for null before
        // clearing.
        if (this.appIconCache == null) {
            this.appIconCache = new HashMap();
        }
        // Type 0 and every other type map to only two keys, so all non-zero types share one cached
        // mirror icon.
        String cacheKey = type == 0 ? pkgName + ":0" : pkgName + ":1";
        Drawable appIcon = this.appIconCache.get(cacheKey);
        if (appIcon == null) {
            List<ResolveInfo> activities = SmartMultWindowUtils.queryLauncherActivities(this.context, pkgName);
            if (activities.size() > 0) {
                if (type == 0) {
                    appIcon = getDrawableByPkgName(pkgName, activities);
                } else {
                    appIcon = getMirrorDrawable(pkgName, activities);
                }
                // A null drawable is stored but reads back as a miss, so the lookup repeats next
                // time. Packages without launcher activities are never cached.
                this.appIconCache.put(cacheKey, appIcon);
            } else {
                LogUtils.logWarn("FloatMessageWindowManager", "getMsgAppIcon: findActivitiesForPackage error.");
            }
        }
        return appIcon;
    }

    public void hideFloatView() {
        // With no pending messages nothing happens. abandonAppMap must also exist.
        if (this.tempMsgPkgList == null) {
            return;
        }
        if (this.abandonAppMap == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmartMultiWindowException-mAbandonAppMsgMap is NULL, RETURN");
            return;
        }
        List<String> normalAbandonPkgName = new ArrayList<>();
        List<String> floatAbandonPkgName = new ArrayList<>();
        String abandonPkgName = SmartMultWindowUtils.getCurrentRunningPkgName(this.context);
        for (AbandonAppInfo info : this.tempMsgPkgList) {
            LogUtils.logDebug("FloatMessageWindowManager", "setAbandonPkgName--PKG=" + info.packageName);
            LogUtils.logDebug("FloatMessageWindowManager", "setAbandonPkgName--TYPE=" + info.instanceId);
            if (info.instanceId == 0) {
                normalAbandonPkgName.add(info.packageName);
            } else {
                floatAbandonPkgName.add(info.packageName);
            }
            String key = info.packageName + ":" + info.instanceId;
            // Keys use the "package:instanceId" form that removeAbandonedApp removes.
            this.abandonAppMap.put(key, 1);
            String timeKey = info.packageName;
        }
        Map<String, String> map = new HashMap<>();
        map.put("uuid", UUID.randomUUID().toString());
        map.put("block_floatnews", "1");
        // List.toString gives "[a, b]", and cutting the first and last characters yields "a, b".
        // An empty list yields "".
        map.put("news_app", normalAbandonPkgName.toString().substring(1, normalAbandonPkgName.toString().length() - 1));
        map.put("news_appfs", floatAbandonPkgName.toString().substring(1, floatAbandonPkgName.toString().length() - 1));
        map.put("app", abandonPkgName);
        EventTransferProxy.singleEvent("A330", "A330|10046", System.currentTimeMillis(), 0L, map);
        // The event is sent before the temporary list is cleared. The icon goes back to
        // defaultPoint, which must be non-null, before its view is removed.
        clearTempleMsg();
        moveTo(this.defaultPoint.x, this.defaultPoint.y);
        removeFloatMessageViewFromWindowReally();
        dismiss();
    }

    public void moveTo(int toX, int toY) {
        boolean isSplitMode = SmartMultWindowUtils.getFreeformEnabledFlag();
        LogUtils.logInfo("FloatMessageWindowManager", "updateParameters split = " + isSplitMode + " ,x = " + toX + " ,y = " + toY);
        this.layoutParams.x = toX;
        this.layoutParams.y = toY;
        // This runs before defaultPos is copied, so defaultPos records layoutParams as left by it.
        // The delete-zone test below still uses the requested toX and toY.
        updateParametersToStickScreenEdge();
        if (!isSplitMode) {
            // defaultPos must be non-null here. Outside freeform mode every move overwrites it,
            // and refreshView persists it.
            this.defaultPos.x = this.layoutParams.x;
            this.defaultPos.y = this.layoutParams.y;
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters--NO-SPLIT--X=" + this.defaultPos.x);
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters--NO-SPLIT--Y=" + this.defaultPos.y);
            // A position inside the delete zone skips updateScale.
            if (isWithinDeleteZone(toX, toY)) {
                return;
            }
            updateScale();
            return;
        }
        // In freeform mode defaultPos stays untouched, and only lastX or iconSize records the
        // move.
        if (isMultiWindowSupported(this.context)) {
            this.lastX = this.layoutParams.x;
            LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.lastX);
            return;
        }
        // Without multi-window support, the y value is what gets kept here.
        this.iconSize = this.layoutParams.y;
        LogUtils.logInfo("FloatMessageWindowManager", "updateParameters-SPLIT-MODE-X=" + this.iconSize);
    }

    public void setFullScreenMode(boolean full) {
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgViewMoveParam");
        if (this.layoutParams == null || this.context == null) {
            LogUtils.logError("FloatMessageWindowManager", "vivoSmmartMultiWindowException-setFloatMsgViewMoveParam-mLayoutParams = " + this.layoutParams + ", mContext = " + this.context);
            return;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMsgViewMoveParam SmartMultWindowUtils.isSplitMode() = " + SmartMultWindowUtils.getFreeformEnabledFlag() + "   isScreenNoLimits = " + full);
        // The flags are 808 when full and 296 otherwise, and 296 is also the default from
        // createWindowLayoutParams. In freeform mode the flags stay as they are.
        if (!SmartMultWindowUtils.getFreeformEnabledFlag() && full) {
            this.layoutParams.flags = 808;
        } else if (!SmartMultWindowUtils.getFreeformEnabledFlag() && !full) {
            this.layoutParams.flags = 296;
        }
    }

    public void restoreFloatMessagePosition() {
        int savedX;
        int savedY;
        this.firstRun = this.prefs.getBoolean("FLOAT_MSG_FIRST", true);
        LogUtils.logInfo("FloatMessageWindowManager", "isFirst=" + this.firstRun);
        LogUtils.logInfo("FloatMessageWindowManager", "mScreenW=" + this.screenWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "mScreenH=" + this.screenHeight);
        // The first call only clears the flag and moves nothing.
        if (this.firstRun) {
            this.prefs.edit().putBoolean("FLOAT_MSG_FIRST", false).commit();
            return;
        }
        this.currentPackageName = SmartMultWindowUtils.getCurrentRunningPkgName(this.context);
        String keyX = this.currentPackageName + "_" + FLOAT_MSG_VIEW_X_KEY;
        String keyY = this.currentPackageName + "_" + FLOAT_MSG_VIEW_Y_KEY;
        String keyXscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_X_KEY;
        String keyYscale = this.currentPackageName + "_" + FLOAT_MSG_VIEW_SCALE_Y_KEY;
        isPortraitMode();
        int x = this.prefs.getInt(keyX, -1);
        int y = this.prefs.getInt(keyY, -1);
        float mXscale = this.prefs.getFloat(keyXscale, -1.0F);
        float mYscale = this.prefs.getFloat(keyYscale, -1.0F);
        if (mXscale == -1.0F || mYscale == -1.0F) {
            this.xScale = -1.0F;
            this.yScale = -1.0F;
        }
        // -1 marks a missing value. The stored x and y serve only as a presence check, and the
        // position itself is rebuilt from the scales.
        if (x == -1 || y == -1 || mXscale == -1.0F || mYscale == -1.0F) {
            LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-return");
            return;
        }
        try {
            LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-init-status");
            // In freeform mode nothing is restored.
            if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-no-nor-split-mode");
                updateScreenSize();
                // The scales are multiplied by the current screen size, so a scale of 0.5 on a
                // width of 1080 gives x = 540.
                savedX = (int) (this.screenWidth * mXscale);
                savedY = (int) (this.screenHeight * mYscale);
                LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-no-nor-split-mode-x_s=" + mXscale);
                LogUtils.logInfo("FloatMessageWindowManager", "initFloatMessageViewPosition-before-no-nor-split-mode-y_s=" + mYscale);
                moveTo(savedX, savedY);
                dismiss();
            }
        } catch (Exception e) {
            LogUtils.logDebug("FloatMessageWindowManager", "initFloatMessageViewPosition--EXCEPTION");
        }
    }

    public boolean isWithinDeleteZone(int x, int y) {
        // layoutDeleteZone runs first so the origin and size match the current layout. boundsRect
        // is reused and must already exist.
        layoutDeleteZone();
        this.boundsRect.left = this.deleteZoneOrigin.x;
        this.boundsRect.top = this.deleteZoneOrigin.y;
        this.boundsRect.right = this.deleteZoneOrigin.x + this.deleteZoneWidth;
        this.boundsRect.bottom = this.deleteZoneOrigin.y + this.deleteZoneHeight;
        LogUtils.logInfo("FloatMessageWindowManager", "isWithinDeleteZone mDeleteZoneRect = " + this.boundsRect + ", x = " + x + ", y = " + y);
        // A zone starting at x = 0 is open to the left and below: any point with x up to right and
        // y at or under top counts. Otherwise the test is the closed rectangle, edges included.
        if (this.boundsRect.left == 0) {
            if (x > this.boundsRect.right) {
                return false;
            }
            if (y >= this.boundsRect.top) {
                return true;
            }
            return false;
        }
        if (x < this.boundsRect.left || y < this.boundsRect.top || x > this.boundsRect.right || y > this.boundsRect.bottom) {
            return false;
        }
        return true;
    }

    public WindowManager.LayoutParams createWindowLayoutParams() {
        WindowManager.LayoutParams wmm = new WindowManager.LayoutParams();
        wmm.type = 2038;
        wmm.flags = 296;
        wmm.width = -2;
        wmm.height = -2;
        wmm.format = -2;
        wmm.gravity = 51;
        wmm.windowAnimations = R.style.anim_float_mult_view;
        wmm.setTitle("multiwindow_float_message");
        LogUtils.logInfo("FloatMessageWindowManager", "setWindowManagerParams--mScreenW=" + this.screenWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "setWindowManagerParams--mFloatMsgW=" + this.floatMsgWidth);
        LogUtils.logInfo("FloatMessageWindowManager", "setWindowManagerParams--=" + SmartMultWindowUtils.dpToPx(this.context, (float) SmartMultWindowUtils.pxToDp(this.context, 18.0F)));
        // The default spot puts the right edge message_icon_default_x_gap from the screen's right
        // side. A width of 1080, an icon of 150 and a gap of 30 give x = 900. screenWidth and
        // floatMsgWidth must be set before this runs.
        int x = (this.screenWidth - this.floatMsgWidth) - this.context.getResources().getDimensionPixelSize(R.dimen.message_icon_default_x_gap);
        int y = this.context.getResources().getDimensionPixelSize(R.dimen.message_icon_default_y_gap);
        wmm.x = x;
        wmm.y = y;
        return wmm;
    }
}
