package com.vivo.smartmultiwindow.notification.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import java.util.HashMap;

/**
 * Manages the float message window and keeps it in sync with system broadcasts, settings observers
 * and per-app notification counts. Per-app items are keyed as "package:instance".
 */
public class FloatMessageWindowManager {
    private static final String TAG = "FloatMessageWindowManager";
    private static final String ACTION_EMERGENCY_CALL = "com.android.Phone.onNewRingingConnection";
    private static final String ACTION_DEFALUT_ALARM = "com.cn.google.AlertClock.ALARM_ALERT";
    public static boolean DEBUG = SystemProperties.getBoolean("persist.vivo.multiwindow_debug_minilauncher_recent", true);
    // Highest badge source priority seen per package; updates from lower-priority sources are ignored
    private static HashMap<String, Integer> badgeCountMap = new HashMap<String, Integer>();
    private static final int MSG_DELETE_ENTRYANDDISMISS_CF = 16;
    private static final int MSG_NOTIFICATION_NUM_CHANGE = 41;
    private static final int MSG_ADD_ABANDON_FOR_SAVEEMERGENCY = 44;
    private Context mContext;
    private Handler mHandler;
    private WindowManager mWindowManager;
    private FloatMessageView mFloatMessageView;
    private boolean mFloatMessageViewAdded = false;
    private String mCurShowMessagePkgName = "";
    private HashMap<String, AppInfoItem> mItemInfoMap;
    private int mIndicator;
    private boolean mAlwaysFullDisplay = true;
    int mCount = 0;
    private boolean isAbandonPkgNameSet = false;

    /**
     * Broadcast actions that cause the emergency state to be saved or abandoned.
     */
    private interface EmergencyEvents {
        String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
        String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
        String ACTION_MEDIA_UNMOUNT_OR_EJECT = "android.intent.action.MEDIA_UNMOUNTED";
        String ACTION_MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";
        String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
        String FINGERPRINT_IDENTIFIED = "com.vivo.action.KEYGUARD_STATE_CHANGED";
    }

    class EmergencyEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                LogUtils.logWarn(TAG, "EmergencyEventsReceiver-onReceive-action null, return");
                return;
            }

            LogUtils.logDebug(TAG, "EmergencyEventsReceiver-onReceive-action=" + action);
            if (action.equals(EmergencyEvents.ACTION_SCREEN_OFF) || action.equals(EmergencyEvents.ACTION_SCREEN_ON)
            		|| action.equals(EmergencyEvents.ACTION_MEDIA_UNMOUNT_OR_EJECT) || action.equals(EmergencyEvents.ACTION_MEDIA_EJECT)
                    || action.equals(EmergencyEvents.ACTION_USER_PRESENT)
                    || action.equals(ACTION_DEFALUT_ALARM) || action.equals(ACTION_EMERGENCY_CALL)
                    || action.equals(EmergencyEvents.FINGERPRINT_IDENTIFIED)) {
            	// Collapses repeated events so that only one MSG_ADD_ABANDON_FOR_SAVEEMERGENCY
            	// stays queued.
            	if(mHandler.hasMessages(MSG_ADD_ABANDON_FOR_SAVEEMERGENCY)){
                    mHandler.removeMessages(MSG_ADD_ABANDON_FOR_SAVEEMERGENCY);
                }
            	mHandler.sendEmptyMessage(MSG_ADD_ABANDON_FOR_SAVEEMERGENCY);
            	// Only calls, alarms, screen off and keyguard changes save the emergency state,
            	// and only while the freeform flag is off. The other actions only queue the
            	// message above.
            	if((action.equals(ACTION_EMERGENCY_CALL) || action.equals(ACTION_DEFALUT_ALARM)
                        || action.equals(EmergencyEvents.ACTION_SCREEN_OFF) || action.equals(EmergencyEvents.FINGERPRINT_IDENTIFIED))
                        && !SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    saveEmergencyEvent(true);
                    isAbandonPkgNameSet = true;
                }
            } else if (action.equals("com.android.systemui.notimultiwindow")) {
                String notificationKey = intent.getStringExtra("notificationKey");
                LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-notificationKey=" + notificationKey);
                LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-mCurShowMessageAppPkgName=" + mCurShowMessagePkgName);
                if(mFloatMessageViewAdded && !mCurShowMessagePkgName.isEmpty() && notificationKey != null){
                    // The notification key is split on '|'. The package is the second field and
                    // the instance id is the last field. For example, "0|pkg|x|7" gives package
                    // "pkg" and instance 7.
                    String[] notificationKeyArr = notificationKey.split("\\|");
                    if (notificationKeyArr.length < 2) {
                        LogUtils.logWarn(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-unexpected notificationKey, return");
                        return;
                    }
                    String pkgName = notificationKeyArr[1];
                    LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-pkgName=" + pkgName);
                    if(mCurShowMessagePkgName.equals(pkgName)){
                        int arrLength = notificationKeyArr.length;
                        String instanceIdStr = arrLength >= 1 ? notificationKeyArr[arrLength - 1] : "";
                        int instanceId;
                        try {
                            instanceId = Integer.valueOf(instanceIdStr);
                        } catch (NumberFormatException e) {
                            LogUtils.logWarn(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-invalid instanceId, return");
                            return;
                        }
                        LogUtils.logDebug(TAG, "ACTION_STATUS_BAR_MESSAGE_CLICK-instanceId=" + instanceId);
                        // The float window is dismissed only when the clicked notification belongs
                        // to the shown package and the same instance.
                        if(mFloatMessageView.getMirrorType() == instanceId){
                            mHandler.sendEmptyMessage(MSG_DELETE_ENTRYANDDISMISS_CF);
                        }
                    }
                }
            }
        }
    }

    class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A locale change means the view texts must be rebuilt in the new language.
            if(Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                LogUtils.logDebug(TAG, "ACTION_LOCALE_CHANGED initWhiteList");
                initViewsWithText();
            } else if ("intent.action.theme.changed".equals(action)
                    || "vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) {
                // Theme or icon radius changes make the cached icons stale, so they are cleared
                // and loaded again.
                if (appIconCache != null)
                    appIconCache.clear();
            }
        }
    }

    class IndicatorObserver extends ContentObserver{
        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Updated only on change notifications, so mIndicator stays at its previous value
            // until the observed setting changes.
            mIndicator = SmartMultWindowUtils.getNavigationGestureMode(mContext);
            LogUtils.logInfo(TAG, "IndicatorObserver mIndicator = " + mIndicator);
        }
    }

    class AlwaysFullDisplayObserver extends ContentObserver{
        public AlwaysFullDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // The setting is true only when its value is 1. A missing setting reads as 0 and gives
            // false. Until the first change arrives, the field keeps its initial true.
            mAlwaysFullDisplay = 1 == Settings.System.getInt(mContext.getContentResolver(), "always_full_screen_display", 0);
            LogUtils.logInfo(TAG, "AlwaysFullDisplayObserver mAlwaysFullDisplay = " + mAlwaysFullDisplay);
        }
    }

    /**
     * Identifies an app together with its instance id, 0 for the primary instance and 1 for the
     * double instance, as in the ":0" and ":1" keys.
     */
    public class AbandonAppInfo{
        public String packageName;
        public int instanceId;
    }

    class NotificationNumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiver action = " + action);
            String pkgName = null;
            String className = null;
            int notificationNum = 0;
            int notificationType = -1;
            // Each action carries the package, class and count under different extra names. A
            // missing count reads as 0.
            boolean isChangeAppNum = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(action);
            if (isChangeAppNum) {
                pkgName = intent.getStringExtra("packageName");
                className = intent.getStringExtra("className");
                notificationNum = intent.getIntExtra("notificationNum", 0);
                notificationType = 3;
            } else if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("badge_count_package_name");
                className = intent.getStringExtra("badge_count_class_name");
                notificationNum = intent.getIntExtra("badge_count", 0);
                notificationType = 2;
            } else if ("launcher.action.NOTIFICATION_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("package_name");
                className = intent.getStringExtra("class_name");
                notificationNum = intent.getIntExtra("notification_count", 0);
                notificationType = 1;
            }

            // Names that are null or empty are rejected here. Whitespace-only names pass this
            // check but are rejected after the trim. An unrecognised action never sets the names,
            // so it also stops here.
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(className)) {
                return;
            }

            pkgName = pkgName.trim();
            className = className.trim();
            if (pkgName.length() == 0 || className.length() == 0) {
                return;
            }

            // Types rank 3 for CHANGE_APPLICATION_NOTIFICATION_NUM, 2 for BADGE_COUNT_UPDATE and 1
            // for NOTIFICATION_COUNT_UPDATE. Once a package has sent a type 3 update, its later
            // type 2 or 1 updates are dropped. The stored rank only rises, and the map is static,
            // so the rank persists across instances.
            if (badgeCountMap.get(pkgName) == null ||
                    badgeCountMap.get(pkgName) < notificationType) {
                badgeCountMap.put(pkgName, notificationType);
            }
            // The block above always leaves an entry for pkgName, so this get cannot return null.
            if (notificationType < badgeCountMap.get(pkgName)) {
                return;
            }

            // The ":0" suffix selects the primary instance in mItemInfoMap. The double-instance
            // receiver uses ":1" for the same package.
            String pkgAndInstanceID = pkgName + ":0";
            AppInfoItem appInfoItem = mItemInfoMap.get(pkgAndInstanceID);
            if(appInfoItem == null){
                LogUtils.logWarn(TAG, "NotificationNumChangeReceiver-NOT at mItemInfoListMap, RETURN , pkgAndInstanceID = " + pkgAndInstanceID);
                return;
            }
            appInfoItem.notificationNum = notificationNum;
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiver-pkgAndInstanceID = " + pkgAndInstanceID);
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiver-notificationNum = " + notificationNum);
            Message message = Message.obtain();
            message.obj = pkgAndInstanceID;
            message.what = MSG_NOTIFICATION_NUM_CHANGE;
            // Only the newest pending count change is kept. A queued message for another
            // pkgAndInstanceID is removed too, so a burst across packages delivers only the last
            // key.
            mHandler.removeMessages(MSG_NOTIFICATION_NUM_CHANGE);
            mHandler.sendMessage(message);
        }
    }

    class NotificationNumDoubleInstanceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiverDoubleInstance action = " + action);
            String pkgName = null;
            String className = null;
            int notificationNum = 0;
            int notificationType = -1;
            boolean isChangeAppNum = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(action);
            if (isChangeAppNum) {
                pkgName = intent.getStringExtra("packageName");
                className = intent.getStringExtra("className");
                notificationNum = intent.getIntExtra("notificationNum", 0);
                notificationType = 3;
            } else if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("badge_count_package_name");
                className = intent.getStringExtra("badge_count_class_name");
                notificationNum = intent.getIntExtra("badge_count", 0);
                notificationType = 2;
            } else if ("launcher.action.NOTIFICATION_COUNT_UPDATE".equals(action)) {
                pkgName = intent.getStringExtra("package_name");
                className = intent.getStringExtra("class_name");
                notificationNum = intent.getIntExtra("notification_count", 0);
                notificationType = 1;
            }

            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(className)) {
                return;
            }

            pkgName = pkgName.trim();
            className = className.trim();
            if (pkgName.length() == 0 || className.length() == 0) {
                return;
            }

            if (badgeCountMap.get(pkgName) == null ||
                    badgeCountMap.get(pkgName) < notificationType) {
                badgeCountMap.put(pkgName, notificationType);
            }
            if (notificationType < badgeCountMap.get(pkgName)) {
                return;
            }
            // Same filtering as the primary receiver, but the count is written to the second
            // instance. The badgeCountMap ranking is still keyed by package only and is shared
            // between both receivers.
            String pkgAndInstanceID = pkgName + ":1";
            AppInfoItem appInfoItem = mItemInfoMap.get(pkgAndInstanceID);
            if(appInfoItem == null){
                LogUtils.logError(TAG, "NotificationNumChangeReceiverDoubleInstance-NOT at mItemInfoListMap, RETURN , pkgAndInstanceID = " + pkgAndInstanceID);
                return;
            }
            appInfoItem.notificationNum = notificationNum;
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiverDoubleInstance-pkgAndInstanceID = " + pkgAndInstanceID);
            LogUtils.logInfo(TAG, "NotificationNumChangeReceiverDoubleInstance-notificationNum = " + notificationNum);
            Message message = Message.obtain();
            message.obj = pkgAndInstanceID;
            message.what = MSG_NOTIFICATION_NUM_CHANGE;
            mHandler.removeMessages(MSG_NOTIFICATION_NUM_CHANGE);
            mHandler.sendMessage(message);
        }
    }
}
