package com.vivo.smartmultiwindow.notification.view;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.utils.FreeFormController;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.RoundImageView;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages the floating message window.
 */
public class FloatMessageWindowManager {

    private static String FLOAT_MSG_VIEW_SCALE_X = "FloatMsgViewScaleX";

    /**
     * Read once when the class loads; defaults to true when the property is unset.
     */
    public static boolean DEBUG_MINI_LAUNCHER_RECENT = SystemProperties.getBoolean(
            "persist.vivo.multiwindow_debug_minilauncher_recent", true);

    private Context mContext;

    private WindowManager mWindowManager;

    private FloatMessageView mFloatMessageView; // 通知图标View

    private FloatMsgPopupManager mPopupPanel = null;

    private RoundImageView mAvatarView; // 头像

    private ImageView mAppIconView; // 应用图标

    private ImageView mMultiIconView;

    private TextView mNotiNumText; // 通知个数

    private boolean mIsFromMsgListBack; // 是否从气泡列表返回

    private boolean mIsFloatViewShowing;

    private int mDisplayMode;

    private boolean mIsFlipSplitGuideShowing = false;

    private boolean mIsFlipSplitGuideAdded = false;

    private boolean mIsFlipSplitGuideFirst = false;

    private RelativeLayout mRootLayout;

    private AnimationDrawable mAnimation;

    private RelativeLayout mBgLayout;

    private boolean mBgLayoutAdded = false;

    private boolean mFloatMessageViewAdded = false;

    private WindowManager.LayoutParams mLayoutParams;

    private WindowManager.LayoutParams mBgLayoutParams;

    private KeyguardManager mKeyguardManager = null;

    private String mCurShowMessagePkgName = "";

    private String mMessageKey;

    private int mLastX;

    private HashMap<String, AppInfoItem> mItemInfoMap;

    private List<ResolveInfo> mResolveInfoList;

    private HashMap<String, ResolveInfo> mResolveInfoMap;

    private HashMap mExtraMap;

    private HashMap<String, Integer> mIconIndexMap;

    private int mIconSize;

    private HashMap<String, Integer> mAbandonAppMap;

    // 待显示的消息列表
    private ArrayList<AbandonAppInfo> mTempMsgPkgList;

    private Handler mHandler;

    private IndicatorObserver mIndicatorObserver;

    private int mDnRound = 0;

    private int mDragStartX = 0;

    private int mDragStartY = 0;

    private int mDeviceHeight = 0;

    private int mDragOffset = 0;

    private Point mTouchPoint = new Point();

    private Rect mFtDeviceRect = new Rect();

    private int mFloatTopOffset = 0;

    /**
     * -1 means no position ratio is stored; any other value is a fraction of the screen size used
     * to restore the position.
     */
    private float mXscale = -1.0F;

    private float mYscale = -1.0F;

    private int mScreenWidth;

    private int mScreenHeight;

    private int mIconPadding = 0;

    private int mFloatMsgWidth;

    private int mFloatViewStartY;

    private int mEdgeMargin = 0;

    private boolean mIsSplitEnabled = false;

    int pendingCount = 0;

    private boolean mIsMessageSent = false;

    public boolean mIconSwitching = false;

    private Point mDefaultPos;

    private SharedPreferences mPrefs;

    public class AbandonAppInfo {
        public String packageName;
        public int instanceId;
    }

    class IndicatorObserver extends ContentObserver {

        public IndicatorObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Re-reads the gesture mode on every change, delivered on the handler given to the
            // constructor.
            mIndicator = SmartMultWindowUtils.getNavigationGestureMode(mContext);
            LogUtils.logInfo("FloatMessageWindowManager", "IndicatorObserver mIndicator = " + mIndicator);
        }
    }

    /*
     * Method: sendFloatMessage Desc: 发送floatMessage类消息
     */
    private void sendFloatMessage(String sbnName, Bundle notificationinfoBundle) {

        // Both messages go to the same handler in order, so message 29 with the name and bundle is
        // handled before message 16.
        Message msg = mHandler.obtainMessage();
        msg.obj = sbnName;
        msg.what = 29;
        msg.setData(notificationinfoBundle);
        mHandler.sendMessage(msg);
        mHandler.sendEmptyMessage(16);
        mIsMessageSent = true;
    }

    /**
     * 给appinfo数组赋值
     *
     * @param list
     */
    private void setMsgList(List<AppInfoItem> list, HashMap<String, Integer> mListMap) {
        AppInfoItem info;
        // Nothing runs unless both the list view's app collection and the pending list exist.
        if ((FloatMessageWindowManager2.getMessageListView().getOnApps() != null)
                && (mTempMsgPkgList != null)) {
            LogUtils.logDebug("FloatMessageWindowManager",
                    "setMsgList--mTempleMsgPkgList.size()=" + mTempMsgPkgList.size());
            // Locks on the same collection object as any other code that synchronizes on it, so
            // the merge is not interleaved with those users.
            synchronized (FloatMessageWindowManager2.getMessageListView().getOnApps()) {
                for (int pos = 0; pos < mTempMsgPkgList.size(); pos++) {

                    final int instanceID = mTempMsgPkgList.get(pos).instanceId;
                    final String packageName = mTempMsgPkgList.get(pos).packageName;

                    // Entries are keyed "package:instanceId", so "a.b:10" and "a.b:0" are separate
                    // items.
                    final String pkgNameAndInstanceID = packageName + ":" + instanceID;
                    info = mItemInfoMap.get(pkgNameAndInstanceID);

                    LogUtils.logInfo("FloatMessageWindowManager",
                            "setMsgList-pkgNameAndInstanceID = " + pkgNameAndInstanceID);
                    LogUtils.logDebug("FloatMessageWindowManager",
                            "setMsgList-mItemInfoListMap = " + mItemInfoMap.toString());
                    LogUtils.logInfo("FloatMessageWindowManager", "setMsgList-info = " + info);

                    // Pending entries with no item info are skipped, not removed one by one; the
                    // whole pending list is cleared after the loop.
                    if (info == null) {
                        LogUtils.logError("FloatMessageWindowManager", "setMsgList-info is null, CONTINUE.");
                        continue;
                    }
                    // Known key: only its position is refreshed and the content intent copied to
                    // the first list item with the same package name, whatever its instance.
                    if (mListMap.get(pkgNameAndInstanceID) != null) {
                        mListMap.put(pkgNameAndInstanceID, info.position);
                        for (int j = 0; j < list.size(); j++) {
                            if (list.get(j).getPackageName().equals(packageName)) {
                                list.get(j).contentIntent = info.contentIntent;
                                break;
                            }
                        }
                    } else {
                        info.unreadCount = instanceID;
                        // New key: the item goes to the front of the list.
                        list.add(0, info);
                        mListMap.put(pkgNameAndInstanceID, info.position);

                    }
                    LogUtils.logInfo("FloatMessageWindowManager", "setMsgList-list.size() = " + list.size());
                }
                // Runs inside the lock, so pending entries are dropped only after they were
                // merged.
                clearTempleMsg();
            }
        }
    }

    /**
     * 检测是否需要过滤这个通知，返回true：忽略，false:不忽略
     *
     * @param sbn
     * @return
     */
    private boolean shouldIgnoreNotification(StatusBarNotification sbn) {
        boolean isIgnored = false;
        if (sbn != null) {
            // Ignored only when the notification has any of the 0x700 flag bits set and its
            // override group key equals its tag. Both conditions must hold; a null override group
            // key never ignores.
            if (((sbn.getNotification().flags & 0x700) != 0)
                    && sbn.getOverrideGroupKey() != null
                    && sbn.getOverrideGroupKey().equals(sbn.getTag())) {
                isIgnored = true;
                LogUtils.logInfo("FloatMessageWindowManager", "ignore sbn = " + sbn
                        + "   sbn.getOverrideGroupKey() = " + sbn.getOverrideGroupKey());
            }
        } else {
            // A null notification is logged and treated as not ignored.
            isIgnored = false;
            LogUtils.logError("FloatMessageWindowManager", "sbn is null.");
        }
        return isIgnored;
    }

    /*
     * Method: addTempleMsgChecked Desc: 检查后添加待发送消息到待发送列表
     * true为中断，false为继续
     */
    private boolean addTempleMsgChecked(MessageEntry mAppinfo) {
        LogUtils.logInfo("FloatMessageWindowManager", "addTempleMsgChecked.");
        // true means stop: a null entry, a null key, or an app already in front all stop without
        // queuing.
        if (mAppinfo == null) {
            LogUtils.logError("FloatMessageWindowManager", "addTempleMsgChecked-mAppinfo is null, return.");
            return true;
        }
        if (mAppinfo.notiKey == null) {
            LogUtils.logError("FloatMessageWindowManager",
                    "addTempleMsgChecked-mAppinfo.mPackageName is null, return.");
            return true;
        }
        if (isAppInFront(mAppinfo.notiKey, mAppinfo.notiCount)) {
            LogUtils.logInfo("FloatMessageWindowManager", "addTempleMsgChecked-"
                    + "Normal MultiWindow Mode-Don't show float message view.");
            return true;
        }
        addTemplateMessage(mAppinfo.notiKey, mAppinfo.notiCount);
        return false;
    }

    /*
     * Method: updateParametersToStickScreenEdge Desc: 更新到屏幕边沿
     */
    private void updateParametersToStickScreenEdge() {
        // No snapping while a finger is down, so the view stays where it is dragged until release.
        if (mFloatMessageView.isTouchDown()) {
            return;
        }

        final int floatMsgW = getViewWidth();
        final int floatMsgH = getViewHeight();
        int mCenterx = 0;
        int mCenterY = 0;

        // Decisions use the view center, so a view overlapping two zones goes to the one its
        // middle is in.
        mCenterx = mLayoutParams.x + (floatMsgW / 2);
        mCenterY = mLayoutParams.y + (floatMsgH / 2);

        if (!isMultiWindowSupported(mContext)) {
            // Center not bigger than half the height from the left side and nearer the left than
            // the top or bottom snaps x left; the mirror test on the right snaps x right;
            // otherwise y snaps to the top or bottom. For example, with a 2400x1080 screen, center
            // (300, 400) has 300 < 540 and 400 > 300, so x becomes mEdgeMargin; center (1200, 300)
            // matches no side, so y becomes mEdgeMargin.
            if (mCenterx < (mScreenHeight / 2)
                    && ((mCenterY < (mScreenHeight / 2) && (mCenterY > mCenterx))
                    || (mCenterY > (mScreenHeight / 2)
                    && (mScreenHeight - mCenterY > mCenterx)))) {
                mLayoutParams.x = mEdgeMargin;
            } else if (mCenterx > (mScreenWidth - mScreenHeight / 2)
                    && ((mCenterY < (mScreenHeight / 2)
                    && (mCenterY > mScreenWidth - mCenterx))
                    || (mCenterY > (mScreenHeight / 2)
                    && (mScreenHeight - mCenterY > mScreenWidth - mCenterx)))) {
                mLayoutParams.x = mScreenWidth - floatMsgW - mEdgeMargin;
            } else if (mCenterY < mScreenHeight / 2) {
                mLayoutParams.y = mEdgeMargin;
            } else {
                mLayoutParams.y = mScreenHeight - floatMsgH - mEdgeMargin;
            }
        } else {
            // Same test with the axes swapped: a center close to the top or bottom snaps y there,
            // otherwise x goes to the nearer side. The top and bottom squares use half the width
            // as their depth.
            if (mCenterY < (mScreenWidth / 2)
                    && ((mCenterx < (mScreenWidth / 2) && (mCenterx > mCenterY))
                    || (mCenterx > (mScreenWidth / 2)
                    && (mScreenWidth - mCenterx > mCenterY)))) {
                mLayoutParams.y = mEdgeMargin;
            } else if (mCenterY > (mScreenHeight - (mScreenWidth / 2))
                    && ((mCenterx < (mScreenWidth / 2)
                    && (mCenterx > mScreenHeight - mCenterY))
                    || (mCenterx > (mScreenWidth / 2)
                    && (mScreenWidth - mCenterx > mScreenHeight - mCenterY)))) {
                mLayoutParams.y = mScreenHeight - floatMsgH - mEdgeMargin;
            } else if (mCenterx >= mScreenWidth / 2) {
                mLayoutParams.x = mScreenWidth - floatMsgW - mEdgeMargin;
            } else {
                mLayoutParams.x = mEdgeMargin;
            }
        }
        LogUtils.logDebug("FloatMessageWindowManager", "updateParametersToStickScreenEdge- mLayoutParams.x="
                + mLayoutParams.x + " mLayoutParams.y=" + mLayoutParams.y);
    }

    /*
     * Method: getViewWidth Desc: 获取view的宽度
     */
    private int getViewWidth() {
        return mFloatMsgWidth;
    }

    /*
     * Method: getViewHeight Desc: 获取view的高度
     */
    private int getViewHeight() {
        // Height is kept in mFloatViewStartY, which the single and multi icon layouts set from
        // their height dimensions.
        return mFloatViewStartY;
    }

    /*
     * Method: addFlipSplitGuideView()
     * Desc: 添加flip分屏引导视图到界面
     */
    private void addFlipSplitGuideView() {
        // Any guide already in the window is removed first, so the root layout is never added
        // twice.
        if (SmartMultWindowUtils.isMultiDisplayAfterInit()) {
            removeFlipSplitGuideView();

            // Removal nulls the root layout, so it is rebuilt here before each add.
            if (mRootLayout == null) {
                showGuideView();
            }

            WindowManager.LayoutParams layoutParams = createLayoutParams2();

            if (mWindowManager != null) {
                mWindowManager.addView(mRootLayout, layoutParams);
                mIsFlipSplitGuideAdded = true;
            }
        }
    }

    /*
     * Method: removeFlipSplitGuideView()
     * Desc: 从界面中删除flip分屏引导视图
     */
    private void removeFlipSplitGuideView() {
        if (SmartMultWindowUtils.isMultiDisplayAfterInit()) {
            LogUtils.logInfo("FloatMessageWindowManager", "removeFlipSplitGuideView");
            if ((mWindowManager != null) && (mIsFlipSplitGuideAdded)) {
                // The animation and root layout are dropped along with the window, so the next add
                // starts from a new guide.
                mAnimation.stop();
                mAnimation = null;
                mWindowManager.removeView(mRootLayout);
                mRootLayout = null;
                mIsFlipSplitGuideAdded = false;
            }
        }
    }

    /**
     * updateFloatMsgZone
     */
    private void updateFloatMsgZone() {
        // float view position show divider

        if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
            int value = StackDividerProvider.getInstance().getCurrentPosition();
            LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone - divider value = " + value);

            int w = getViewWidth();
            int h = getViewHeight();
            LogUtils.logInfo("FloatMessageWindowManager", "SPLIT--ICON---value=" + value);
            LogUtils.logInfo("FloatMessageWindowManager", "SPLIT--ICON---W=" + w);
            LogUtils.logInfo("FloatMessageWindowManager", "SPLIT--ICON---H=" + h);
            if (isMultiWindowSupported(mContext)) {
                // Orders the screen sizes so width <= height when multi window is supported and
                // width >= height otherwise; the layout math below assumes that order.
                if(mScreenWidth > mScreenHeight){
                    int temp = mScreenWidth;
                    mScreenWidth = mScreenHeight;
                    mScreenHeight = temp;
                }
            } else {
                if(mScreenWidth < mScreenHeight){
                    int temp = mScreenWidth;
                    mScreenWidth = mScreenHeight;
                    mScreenHeight = temp;
                }
            }

            if (isMultiWindowSupported(mContext)) { // vertical
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--0.X=" + mLayoutParams.x);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--0.Y=" + mLayoutParams.y);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--0.mScreenW=" + mScreenWidth);
                // Maps the old y into x for the rotated frame, then centers the view on the
                // divider. For example, divider value 1200 and height 150 give y = 1200 - 75 =
                // 1125.
                mLayoutParams.x = mScreenWidth - mLayoutParams.y;

                mLayoutParams.y = (int) (value - h * 0.5);
                mLastX = mLayoutParams.x;
                mIconSize = mLayoutParams.y;
            } else { //horizontal
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--1.X=" + mLayoutParams.x);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--1.Y=" + mLayoutParams.y);
                LogUtils.logInfo("FloatMessageWindowManager", "updateFloatMsgZone--1.mScreenH=" + mScreenHeight);
                // This is y-axis in current window.
                mLayoutParams.y = mScreenHeight - mLayoutParams.x;

                mLayoutParams.x = (int) (value - w * 0.5);
                // Correct final restore position.
                mLayoutParams.x = getAdjustedPosition(mLayoutParams.x);
                mLastX = mLayoutParams.x;
                mIconSize = mLayoutParams.y;
            }
        } else {
            if(isMultiWindowSupported(mContext)){
                if(mScreenWidth > mScreenHeight){
                    int temp = mScreenWidth;
                    mScreenWidth = mScreenHeight;
                    mScreenHeight = temp;
                }
            } else {
                if(mScreenWidth < mScreenHeight){
                    int temp = mScreenWidth;
                    mScreenWidth = mScreenHeight;
                    mScreenHeight = temp;
                }
            }

            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mScreenW=" + mScreenWidth);
            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mScreenH=" + mScreenHeight);
            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mXscale=" + mXscale);
            LogUtils.logVerbose("FloatMessageWindowManager", "updateFloatMsgZone--mYscale=" + mYscale);

            // Stored ratios take priority; each coordinate is screen size times its ratio. For
            // example, mXscale 0.5 on a 1080 wide screen gives x = 540.
            if (mXscale != -1 && mYscale != -1) {
                mLayoutParams.x = (int) (mScreenWidth * mXscale);
                mLayoutParams.y = (int) (mScreenHeight * mYscale);

                if (mDefaultPos != null) {
                    mDefaultPos.x = (int) (mScreenWidth * mXscale);
                    mDefaultPos.y = (int) (mScreenHeight * mYscale);
                }
            } else if (mDefaultPos != null) {
                int dragoffset = mContext.getResources().getDimensionPixelSize(
                        com.vivo.smartmultiwindow.R.dimen.message_icon_default_x_gap);
                int yoffset = mContext.getResources().getDimensionPixelSize(
                        com.vivo.smartmultiwindow.R.dimen.message_icon_default_y_gap);

                // Default spot is near the right edge, below the top by the y gap. For example,
                // width 1080, view width 150 and gap 30 give x = 900.
                mDefaultPos.x = (int) (mScreenWidth - mFloatMsgWidth - dragoffset);
                mDefaultPos.y = (int) (yoffset);
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                        + "cur-mScreenW=" + mScreenWidth);
                LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                        + "cur-mScreenH=" + mScreenHeight);

                mLayoutParams.x = mDefaultPos.x;
                mLayoutParams.y = mDefaultPos.y;
            }
        }
        // Every zone update ends with dismiss().
        dismiss();
    }

    /*
     * Method: addFloatMessageViewToWindow
     * Desc: 添加floatMessageView到界面
     */
    private void addFloatMessageViewToWindow() {
        LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-mFloatMessageViewAdded="
                + mFloatMessageViewAdded + " mLayoutParams.x=" + mLayoutParams.x
                + " mLayoutParams.y=" + mLayoutParams.y);
        // Read before any add or remove, so the branch taken below follows the icon mode at entry.
        final boolean isMultIconView = mFloatMessageView != null
                && mFloatMessageView.getIsMultiIcon();
        if ((mWindowManager != null) && (!mFloatMessageViewAdded)) {
            updateScreenSize();
            LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-"
                    + "mFloatMessageView=" + mFloatMessageView);
            if (mFloatMessageView != null) {
                mFloatMessageView.setVisibility(View.VISIBLE);
                if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isSplitMode");
                    if (!mIsSplitEnabled) {
                        // A negative saved value means nothing was saved; pos_x is tried before
                        // pos_y.
                        int pos_x = getSavedPosition(0);
                        int pos_y = getSavedPosition(1);
                        LogUtils.logInfo("FloatMessageWindowManager",
                                "addFloatMessageViewToWindow-split-pos_x=" + pos_x);
                        LogUtils.logInfo("FloatMessageWindowManager",
                                "addFloatMessageViewToWindow-split-pos_y=" + pos_y);
                        if (isMultiWindowSupported(mContext)) {
                            // In multi window mode pos_x is used as x directly, while pos_y is
                            // turned into x as width - pos_y.
                            if (pos_x >= 0) {
                                mLayoutParams.x = pos_x;
                            } else if (pos_y >= 0) {
                                mLayoutParams.x = mScreenWidth - pos_y;
                            }
                        } else {
                            // Otherwise pos_x is turned into y as height - pos_x and pos_y is used
                            // as y directly.
                            if (pos_x >= 0) {
                                mLayoutParams.y = mScreenHeight - pos_x;
                            } else if (pos_y >= 0) {
                                mLayoutParams.y = pos_y;
                            }
                        }
                        // The saved restore runs only while mIsSplitEnabled is false, and this
                        // sets it, so later adds keep the current position.
                        mIsSplitEnabled = true;
                    }
                } else {
                    if ((mXscale != -1) && (mYscale != -1)) {
                        mLayoutParams.x = (int) (mScreenWidth * mXscale);
                        mLayoutParams.y = (int) (mScreenHeight * mYscale);

                        if (mDefaultPos != null) {
                            mDefaultPos.x = (int) (mScreenWidth * mXscale);
                            mDefaultPos.y = (int) (mScreenHeight * mYscale);
                        }
                    } else if (mDefaultPos != null) {
                        int dragoffset = mContext.getResources().getDimensionPixelSize(
                                com.vivo.smartmultiwindow.R.dimen.message_icon_default_x_gap);
                        int yoffset = mContext.getResources().getDimensionPixelSize(
                                com.vivo.smartmultiwindow.R.dimen.message_icon_default_y_gap);

                        mDefaultPos.x = (int) (mScreenWidth - mFloatMsgWidth - dragoffset);
                        mDefaultPos.y = (int) (yoffset);
                        LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                                + "cur-mScreenW=" + mScreenWidth);
                        LogUtils.logVerbose("FloatMessageWindowManager", "saveFloatMessageViewPosition-"
                                + "cur-mScreenH=" + mScreenHeight);

                        mLayoutParams.x = mDefaultPos.x;
                        mLayoutParams.y = mDefaultPos.y;
                    }
                }
                // Correct final restore position.
                mLayoutParams.x = getAdjustedPosition(mLayoutParams.x);
                // Params are set and snapped before the single or multi icon call sets
                // mFloatMsgWidth and mFloatViewStartY, so both steps use the sizes held at this
                // point.
                setFloatMsgViewParams();
                // 气泡显示到屏幕边沿
                updateParametersToStickScreenEdge();

                if (SmartMultWindowUtils.isMultiDisplayAfterInit()) {
                    SystemServicesProxy.getInstance(mContext).setPreferredDisplayByFlag(mLayoutParams, true);
                }
                if (isMultIconView) {
                    LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isMultiIcon");
                    addMultIconViewToWindow();
                } else {
                    LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isNormalIcon");
                    addSingleIconViewToWindow();
                }
                SmartMultWindowUtils.setFloatMessageShowing(true);
            }
        } else if ((mWindowManager != null) && isMultIconView) {
            // Already added and in multi icon mode: the multi icon layout is applied again, which
            // removes and re-adds the view.
            LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-isMultiIcon-2");
            addMultIconViewToWindow();
            SmartMultWindowUtils.setFloatMessageShowing(true);
        } else {
            // Already added in single icon mode, or no window manager: only x and the window
            // animation change; nothing is added.
            LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-NormalIcon");
            // Correct final restore position.
            mLayoutParams.x = getAdjustedPosition(mLayoutParams.x);
            mLayoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view_with_delay;
        }
        LogUtils.logInfo("FloatMessageWindowManager", "addFloatMessageViewToWindow-"
                 + "mIsFlipSplitGuideFirst=" + mIsFlipSplitGuideFirst
                 + " IS_MULTI_DISPLAY_PHONE=" + SmartMultWindowUtils.isMultiDisplayAfterInit());
        // The flip guide shows only on the first call after the flag is set; the flag is cleared
        // in memory and in preferences.
        if ((SmartMultWindowUtils.isMultiDisplayAfterInit()) && (mIsFlipSplitGuideFirst)) {
            LogUtils.logInfo("FloatMessageWindowManager", "Flip GUIDE to show here.");
            // 添加flip guide相关的view
            mIsFlipSplitGuideShowing = true;
            addFlipSplitGuideView();
            mIsFlipSplitGuideFirst = false;
            // commit() writes synchronously, so the cleared flag is on disk when this returns.
            mPrefs.edit().putBoolean("FLIP_SPLIT_GUIDE_FIRST", false).commit();
        } else {
            mIsFlipSplitGuideShowing = false;
        }
    }

    /*
     * Method: addSingleIconViewToWindow
     * Desc: 添加单个应用气泡视图到界面
     */
    private void addSingleIconViewToWindow() {
        LogUtils.logInfo("FloatMessageWindowManager", "addSingleIconViewToWindow-"
                + "mFloatMessageViewAdded=" + mFloatMessageViewAdded);
        mAvatarView.setVisibility(View.VISIBLE);
        mAppIconView.setVisibility(View.VISIBLE);
        mMultiIconView.setVisibility(View.GONE);
        mFloatMsgWidth = mContext.getResources().getDimensionPixelSize(
                com.vivo.smartmultiwindow.R.dimen.float_msg_bg_width);
        mFloatViewStartY = mContext.getResources().getDimensionPixelSize(com.vivo.smartmultiwindow.R.dimen.float_msg_bg_height);
        // A view already in the window is removed and added again so the new size and animation
        // apply; replacement uses the delayed animation, a first add the plain one.
        if (mFloatMessageViewAdded) {
            mLayoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view_with_delay;
            mWindowManager.removeView(mFloatMessageView);
            mFloatMessageViewAdded = false;
        } else {
            mLayoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view;
        }
        mWindowManager.addView(mFloatMessageView, mLayoutParams);
        mFloatMessageViewAdded = true;
        mIconSwitching = false;
    }

    /*
     * Method: addMultIconViewToWindow
     * Desc: 添加应用分组到界面
     */
    private void addMultIconViewToWindow() {
        LogUtils.logInfo("FloatMessageWindowManager", "addMultIconViewToWindow-"
                + "mFloatMessageViewAdded=" + mFloatMessageViewAdded);
        changeToMultIconWindow();
    }

    /*
     * Method: changeToMultIconWindow
     * Desc: 将气泡调整为多个一组的视图
     */
    private void changeToMultIconWindow() {
        LogUtils.logInfo("FloatMessageWindowManager", "changeToMultIconWindow");
        mAvatarView.setVisibility(View.GONE);
        mAppIconView.setVisibility(View.GONE);
        mMultiIconView.setVisibility(View.VISIBLE);
        mMultiIconView.setBackground(mContext.getResources().getDrawable(
                com.vivo.smartmultiwindow.R.drawable.float_msg_icon));
        mNotiNumText.setVisibility(View.GONE);
        mFloatMsgWidth = mContext.getResources().getDimensionPixelSize(com.vivo.smartmultiwindow.R.dimen.float_msg_mult_icon_width);
        mFloatViewStartY = mContext.getResources().getDimensionPixelSize(com.vivo.smartmultiwindow.R.dimen.float_msg_mult_icon_height);
        if (mFloatMessageViewAdded) {
            mLayoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view_with_delay;
            mWindowManager.removeView(mFloatMessageView);
            mFloatMessageViewAdded = false;
        } else {
            mLayoutParams.windowAnimations = com.vivo.smartmultiwindow.R.style.anim_float_mult_view;
        }

        // Correct final restore position.
        mLayoutParams.x = getAdjustedPosition(mLayoutParams.x);
        mWindowManager.addView(mFloatMessageView, mLayoutParams);
        mFloatMessageViewAdded = true;

        // The view was just replaced, so the pressed state and background overlay a touch left
        // behind are cleared.
        if (mFloatMessageView.isTouchDown()) {
            mFloatMessageView.setTouchDownStatus(false);
            removeBgLayout();
        }

        dismiss();
    }

    /*
     * Method: removeFloatMessageViewFromWindowReally
     * Desc: 从界面中删除floatMsg View
     */
    private void removeFloatMessageViewFromWindowReally() {
        // Does nothing unless the view is in the window, so repeated calls are no-ops; it also
        // resets the shown package and the shared showing flag.
        if ((mWindowManager != null) && (mFloatMessageViewAdded)) {
            LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageWindowManager-"
                    + "removeFloatMessageViewFromWindowReally.");
            mFloatMessageView.setVisibility(View.GONE);
            mFloatMessageView.resetMoving();
            mWindowManager.removeView(mFloatMessageView);
            mFloatMessageViewAdded = false;
            mCurShowMessagePkgName = "";
            mIconSwitching = false;
            SmartMultWindowUtils.setFloatMessageShowing(false);
        }
    }

    /*
     * Method: releaseFloatMessageView
     * Desc: 释放float消息资源
     */
    private void releaseFloatMessageView() {
        LogUtils.logInfo("FloatMessageWindowManager", "FloatMessageWindowManager-releaseFloatMessageView.");
        // Taken out of the window before its resources are released.
        removeFloatMessageViewFromWindowReally();
        mFloatMessageView.releaseRes();
    }

    /*
     * Method: removeBgLayout
     * Desc: 从界面中删除背景
     */
    private void removeBgLayout() {
        if ((mWindowManager != null) && (mBgLayoutAdded)) {
            mBgLayout.setVisibility(View.GONE);
            mWindowManager.removeView(mBgLayout);
            mBgLayoutAdded = false;
        }
    }

    private void clearBgLayout() {
        removeBgLayout();
    }

    /*
     * Method: setFloatMessageHide
     * Desc: 隐藏消息气泡
     */
    private void setFloatMessageHide() {
        LogUtils.logInfo("FloatMessageWindowManager", "setFloatMessageHide");
        // Windows come off first, then pending messages and state are reset, the split position
        // saved, the popup dismissed and flip state cleared.
        removeFloatMessageViewFromWindowReally();
        removeBgLayout();

        clearTempleMsg();
        mIsFromMsgListBack = false;
        mIsFloatViewShowing = false;
        mDisplayMode = 0;
        refreshView();
        saveSplitModePosition();
        dismissPopupPanel();
        FreeFormController.getInstance(mContext).setFlipped(false);
    }

    /*
     * Method: clearTempleMsg()
     * Desc: 清空待显示的消息列表
     */
    private void clearTempleMsg() {
        // Clears the pending list and the icon index map together, so one is never left without
        // the other.
        if (mTempMsgPkgList != null) {
            mTempMsgPkgList.clear();
            LogUtils.logInfo("FloatMessageWindowManager", "clearTempleMsg-mTempleMsgPkgList=" + mTempMsgPkgList);
        }
        if (mIconIndexMap != null) {
            mIconIndexMap.clear();
        }
    }

    /**
     * 各个容器初始化
     */
    private void initAllContainer() {
        if (mAbandonAppMap == null) {
            mAbandonAppMap = new HashMap<>();
        } else {
            // clear() runs before each replacement, so any other holder of the old container also
            // sees it empty.
            mAbandonAppMap.clear();
            mAbandonAppMap = null;
            mAbandonAppMap = new HashMap<>();
        }

        if (mResolveInfoMap == null) {
            mResolveInfoMap = new HashMap<>();
        } else {
            mResolveInfoMap.clear();
            mResolveInfoMap = null;
            mResolveInfoMap = new HashMap<>();
        }

        if (mTempMsgPkgList == null) {
            mTempMsgPkgList = new ArrayList<>();
            LogUtils.logInfo("FloatMessageWindowManager", "initAllContainer--"
                    + "mTempleMsgPkgList=" + mTempMsgPkgList);
        } else {
            mTempMsgPkgList.clear();
            mTempMsgPkgList = null;
            mTempMsgPkgList = new ArrayList<>();
        }

        if (mItemInfoMap == null) {
            mItemInfoMap = new HashMap<>();
            LogUtils.logInfo("FloatMessageWindowManager", "initAllContainer--"
                    + "mItemInfoListMap=" + mItemInfoMap);
        } else {
            mItemInfoMap.clear();
            mItemInfoMap = null;
            mItemInfoMap = new HashMap<>();
        }

        if (mIconIndexMap == null) {
            mIconIndexMap = new HashMap<>();
        } else {
            mIconIndexMap.clear();
            mIconIndexMap = null;
            mIconIndexMap = new HashMap<>();
        }

        if (mExtraMap == null) {
            mExtraMap = new HashMap();
        } else {
            mExtraMap.clear();
            mExtraMap = null;
            mExtraMap = new HashMap();
        }
    }
}
