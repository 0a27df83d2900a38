/*
 * Shows an expanded floating list of app icons and launches the tapped app into split screen, flip
 * mode or freeform. Each icon stands for one notification item with its own pending intent. The
 * list of items and a count map keyed "package:instance" are shared with the inner adapter, which
 * builds one icon view per item and attaches its touch logic. Touches record positions in fields;
 * launches, removals, adapter refreshes and window visibility changes then run through messages to
 * this view's own Handler. The constructor must run initHandler and switchLayout before any other
 * call, and initBigWindow and releaseAllRes pair up to register and unregister the broadcast
 * receiver.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.split.SplitLaunchEvent;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.divider.StackDividerProvider;
import com.vivo.smartmultiwindow.events.ClearEvent;
import com.vivo.smartmultiwindow.events.StateToggleEvent;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.smartmultiwindow.notification.view.popupPanel.FloatMsgPopupManager;
import com.vivo.smartmultiwindow.services.ScreenObserverService;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Root view of the expanded window. It holds exactly one of two inflated child layouts at a time
 * and consumes every touch that reaches it.
 */
public class FloatWindowBigView extends RelativeLayout {
    /**
     * Static so other classes can read it. Only switchLayout writes it, in mode 1, as the list
     * height plus twice the list margin.
     */
    public static int listHeight;
    /**
     * Written by switchLayout in mode 0 as the list width plus twice the list margin; static like
     * listHeight.
     */
    public static int listWidth;
    public static boolean isEnabled;
    private Context context;
    private Handler handler;
    private WindowManager windowManager;
    private RelativeLayout horizontalLayout;
    private RelativeLayout verticalLayout;
    /**
     * Icon view hidden when a drag starts; message 27 makes it visible again.
     */
    private View draggedView;
    private ListView appsListView;
    private HorizontalListView horizontalAppsListView;
    private ImageButton cancelButton;
    /**
     * Index of the icon that received the latest touch event, written on every event the listener
     * does not swallow first. Message 28 removes the item at this index and then resets it to -1.
     */
    private int tappedPosition;
    /**
     * Index of the item being dragged or blocked. startSplitAction launches and removes the item
     * at this index, then resets it to -1. Any value outside the list makes that method only log.
     */
    private int hidePosition;
    /**
     * The cancel button closes the window only while this is 0.
     */
    private int windowMode = 0;
    private int lastMode = 0;
    private int stateFlag = 0;
    /**
     * While true, icon touches are consumed without action and the cancel button is disabled. A
     * drag sets it, and setMessageListIconMoveable sets it from outside.
     */
    private boolean isMessageListMoveable;
    /**
     * Deferred hide request. Message 37 sets it when the foreground screen is a password or
     * verifier screen, and message 38 performs the hide and clears it.
     */
    private boolean needShowLeftMessageIcon;
    /**
     * Package of the item being removed. It is joined with the instance id to build the map key to
     * delete; empty after a removal.
     */
    private String hiddenPackageName;
    /**
     * Stored by setPendingPosition and handed to startSplitAction by message 30.
     */
    private int pendingMode;

    // ListView object for holding application list and its adapter
    private AppsAdapter appsAdapter = null;
    private ShortcutIconLoader appListLoader = null;
    private PackageManager packageManager = null;

    // some variables for Drag and Drop
    private float startX = -1;
    private float startY = -1;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared against movePoint to detect a drag.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    /**
     * Chooses which item layout getView inflates. switchLayout sets it true for mode 0 and false
     * for mode 1.
     */
    private boolean isVertical = true;
    /**
     * Foreground package captured by initBigWindow and cleared by releaseAllRes.
     */
    private String lastPackageName = null;
    private int lastSelectedIndex = -1;
    private SystemServicesProxy recentsController = null;
    /**
     * The same list object is given to AppsAdapter, so changes become visible once
     * notifyDataSetChanged runs. It is also the lock object for the handler, getView and
     * clearAppItems.
     */
    private List<AppInfoItem> appItems = new ArrayList<AppInfoItem>();
    /**
     * Looked up by getView to badge each icon. Every removal path deletes the matching key, built
     * as package, a colon and the item's unreadCount.
     */
    private HashMap<String, Integer> onAppsMap = new HashMap<String, Integer>();
    private boolean isDragging = false;
    private HashMap<String, ResolveInfo> resolveInfoMap;
    private List<ResolveInfo> resolveInfos;
    private ArrayList<String> packageNames;
    private int messageIconWidth;
    /**
     * Horizontal space taken by the close button, computed in initDimensions.
     */
    private int closeButtonGap;
    private static String TAG = "FloatWindowBigView";
    private FloatMsgPopupManager popupPanel;
    private int extraGapLeft;
    private int reservedSize;
    private int itemGap;
    /**
     * A click on the cancel button hides the expanded window only in mode 0. It passes 0 as the
     * second argument to setBigWindowVisible.
     */
    private final OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel) {
                if (windowMode == 0) {
                    LogUtils.logVerbose(TAG, "imageButtonListener--NORMAL_MODE");
                    MyWindowManager.setBigWindowVisible(false, 0, true);
                }
            }
        }
    };
    /**
     * Non-null exactly while registered; registerReceiver2 and unregisterReceiver2 use this to
     * avoid registering twice.
     */
    private SystemEventReceiver systemEventReceiver;
    private ActivityManager activityManager;

    /**
     * The adapter is created before switchLayout because switchLayout binds it to the list view.
     * The constructor passes mode 0 to switchLayout, so the vertical layout is the one attached
     * first.
     */
    public FloatWindowBigView(Context context, boolean isHorizontal) {
        super(context);
        this.context = context;
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        // create and initialize application list adapter
        appsAdapter = new AppsAdapter(context, appItems);
        // load layout accordingly
        switchLayout(0, isHorizontal);
        setFocusableInTouchMode(true);

        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        // The icon loader is created for the same package manager fetched just above.
        if (appListLoader == null) {
            appListLoader = new ShortcutIconLoader(context, this.packageManager);
        } else {
            appListLoader = null;
            appListLoader = new ShortcutIconLoader(context, this.packageManager);
        }

        // set focusability to true
        setFocusable(true);
        // Must run before anything calls refreshAdapter or sends a message, because those use the
        // handler field directly.
        initHandler();
        initDimensions();
        // Used by startSplitAction to test whether the drop point lies in the docked task.
        this.recentsController = SystemServicesProxy.getInstance(context);
    }

    /**
     * Euclidean distance in pixels. For example, points (0,0) and (3,4) give sqrt(9+16) = 5.
     */
    private float distanceBetween(PointF a, PointF b) {
        return (float) Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    /**
     * Removes the first item whose package and unreadCount both match, then deletes the map key
     * even if no item matched. The window then reacts to the remaining size. Example: items a:0,
     * a:1, b:0 and removeAppItem("a", 1) remove index 1 and key "a:1". Two items remain, so only
     * the adapter is refreshed.
     */
    private void removeAppItem(String pkgName, int instanceID) {
        if (pkgName != null && appItems != null && onAppsMap != null) {
            // The loop stops at the first match, so removing inside the loop never skips an
            // element.
            int i = 0;
            while (i < appItems.size()) {
                AppInfoItem appInfoItem = appItems.get(i);
                if (appInfoItem != null) {
                    String curPkgName = appInfoItem.packageName;

                    if (pkgName.equals(curPkgName)) {
                        if (appItems.get(i).unreadCount == instanceID) {
                            appItems.remove(i);
                            break;
                        }
                    }
                }
                i++;
            }

            String pkgNameAndInstanceID = pkgName + ":" + instanceID;
            onAppsMap.remove(pkgNameAndInstanceID);

            // With no items left the whole window is hidden, and with exactly one it is hidden
            // with mode 1. In both cases the adapter is not refreshed here.
            if (appItems.size() <= 0) {
                MyWindowManager.setBigWindowVisible(false, -1, true);
            } else if (appItems.size() == 1) {
                MyWindowManager.setBigWindowVisible(false, 1, true);
            } else {
                refreshAdapter();
            }
        }
    }

    /**
     * start split screen
     */
    private void startSplitAction(final int curMode, final float positionX, final float positionY) {
        LogUtils.logDebug(TAG, "startSplitAciton-x = " + positionX + ", y = " + positionY);
        Bundle bundle = new Bundle();
        bundle.putFloat("positionX", positionX);
        bundle.putFloat("positionY", positionY);
        PendingIntent pi = null;
        String className = null, pkgname = null;
        int instanceId = 0;

        final ActivityOptions options = ActivityOptions.makeBasic();
        // Picks windowing mode 3 when the drop point lies inside the docked task and 4 otherwise.
        // The same options go to every launch route below.
        options.setLaunchWindowingMode(recentsController.isPointInDockTask(positionX, positionY) ? 3 : 4);

        List<AppInfoItem> applist = appItems;
        // Guards the index: with 3 items, hidePosition must be 0 to 2, otherwise the method only
        // logs.
        if (applist != null && applist.size() - 1 >= hidePosition && hidePosition >= 0) {
            ResolveInfo ri = applist.get(hidePosition).resolveInfo;
            pi = applist.get(hidePosition).contentIntent;
            // Without a pending intent the method returns before anything is removed, so the item
            // stays in the list.
            if (pi == null) {
                LogUtils.logError(TAG, "VivoMultiWindowAppExceptionstartSplitAction-pi is NULL , RETURN.");
                return;
            }
            instanceId = applist.get(hidePosition).unreadCount;
            // className and pkgname stay null when the item has no activity info.
            if (ri != null && ri.activityInfo != null) {
                className = ri.activityInfo.name;
                pkgname = ri.activityInfo.packageName;
            }
            LogUtils.logInfo(TAG, "startSplitAction-className = " + className + ",pkgname = " + pkgname);
            ComponentName componet = new ComponentName(pkgname, className);

            try {

                // Three launch routes. A pending intent that targets an activity is sent with the
                // options. A package whose name contains one fixed string gets a new explicit
                // intent for a named activity. Any other item starts its component with the
                // instance id.
                if (pi.isActivity()) {
                    pi.send(context, 0, null, null, null, null, options.toBundle());
                } else if (pkgname != null && pkgname.contains("com.facebook.katana")) {
                    Intent facebook = new Intent();
                    facebook.setClassName(pkgname, "com.facebook.katana.activity.ImmersiveActivity");
                    // FLAG_CANCEL_CURRENT cancels any matching existing PendingIntent before
                    // creating this one, and FLAG_IMMUTABLE stops the sender from filling in the
                    // intent.
                    pi = PendingIntent.getActivity(context, 0, facebook, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    pi.send(context, 0, null, null, null, null, options.toBundle());
                } else {
                    SmartMultWindowUtils.startActivityWithOptions(context, componet, instanceId, options);
                }
            } catch (Exception e) {
                LogUtils.logError(TAG, "VivoMultiWindowAppExceptionstartSplitAction-catch exception:" + e);
            } finally {
                // Runs whether or not the launch threw. It checks the feature state 500 ms later
                // and only logs if it is disabled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SmartMultWindowUtils.isFeatureDisabled()) {
                            LogUtils.logError(TAG, "vivoSmartMultiWindowException-FloatWindowBigView-startSplitAction-Multi screen status is abnormal, exitMultiScreen!");
                        }
                    }
                }, 500);
            }

            // Cleanup runs after any launch outcome. It removes the key and the item and resets
            // the hide fields. It then sends message 42 to the manager's handler.
            int arrayIndex = applist.get(hidePosition).unreadCount;
            String pkgNameAndInstanceID = hiddenPackageName + ":" + arrayIndex;
            onAppsMap.remove(pkgNameAndInstanceID);
            applist.remove(hidePosition);
            hidePosition = -1;
            hiddenPackageName = "";
            refreshAdapter();
            FloatMessageWindowManager.getInstance(context).getHandler().sendEmptyMessage(42);
        } else {
            LogUtils.logError(TAG, "VivoMultiWindowAppExceptionstartSplitAction-applist = " + applist + "applist.size() = " + (applist == null ? "null" : applist.size())
                    + "mCurHidePosition = " + hidePosition);
        }
    }

    /**
     * Builds the handler once. The no-argument Handler constructor binds it to the looper of the
     * thread that builds this view, so every case below runs on that thread in send order. Other
     * classes reach it through getHandler.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Message 36 is the only place the adapter is told to redraw;
                        // refreshAdapter posts it.
                        case 36:
                            if (appsAdapter != null) {
                                appsAdapter.notifyDataSetChanged();
                            }
                            break;
                        // Removes the item at tappedPosition and its map key under the list lock,
                        // then hides the window when zero or one items remain. An out-of-range
                        // tappedPosition makes this case do nothing.
                        case 28:
                            synchronized (appItems) {
                                if (appItems != null && appItems.size() - 1 >= tappedPosition && tappedPosition >= 0) {
                                    int arrayIndex = appItems.get(tappedPosition).unreadCount;
                                    LogUtils.logDebug(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--mirrorType=" + arrayIndex);

                                    LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--mCurHidePosition=" + hidePosition);
                                    LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--onApps.LEN=" + appItems.size());
                                    LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--onAppsMap.LEN=" + onAppsMap.size());

                                    // The instance id was read just above, before the item is
                                    // removed, because the key needs it.
                                    appItems.remove(tappedPosition);

                                    String pkgNameAndInstanceID = hiddenPackageName + ":" + arrayIndex;
                                    onAppsMap.remove(pkgNameAndInstanceID);

                                    tappedPosition = -1;
                                    hiddenPackageName = "";

                                    refreshAdapter();
                                    if (appItems.size() <= 0) {
                                        MyWindowManager.setBigWindowVisible(false, -1, true);
                                    } else if (appItems.size() == 1) {
                                        MyWindowManager.setBigWindowVisible(false, 1, true);
                                    }
                                }
                            }
                            break;
                        // Undoes the INVISIBLE state a drag put on the dragged icon.
                        case 27:
                            LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_UP--RECEIVE");
                            if (draggedView != null) {
                                draggedView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Acts only when message 37 earlier deferred the hide.
                        case 38:
                            if (needShowLeftMessageIcon) {
                                MyWindowManager.setBigWindowVisible(false, 2, true);
                                needShowLeftMessageIcon = false;
                            }
                            break;
                        // Sent by SystemEventReceiver on screen off and media events; hides the
                        // window entirely.
                        case 39:
                            MyWindowManager.setBigWindowVisible(false, -1, true);
                            break;
                        // Uses the mode and drop point stored by setPendingPosition, so that call
                        // must come first.
                        case 30:
                            startSplitAction(pendingMode, startX, startY);
                            break;
                        // Restores the navigation bar color that ACTION_UP disabled before a split
                        // launch.
                        case 45:
                            SystemServicesProxy ssp = SystemServicesProxy.getInstance(getContext());
                            ssp.enableNavColorState();
                            break;
                        // Sent 150 ms after a tap launch to decide the window's visibility. A null
                        // foreground name, or one fixed activity name, only sets the deferred
                        // flag.
                        case 37:
                            String topPkgName = SmartMultWindowUtils.getCurrentRunningActivityName(context);
                            if (topPkgName != null && !topPkgName.equalsIgnoreCase("com.iqoo.secure.safeguard.PasswordActivity")) {
                                // Password or verifier screens defer the hide to message 38
                                // instead of acting now.
                                if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(topPkgName)) {
                                    needShowLeftMessageIcon = true;
                                    break;
                                }


                                // In the multi-display state, the window is shown again only if
                                // the multi-window UI is not showing and items remain; otherwise
                                // it is hidden with mode 2.
                                if (SmartMultWindowUtils.getMultiDisplayStateAfterInit()) {
                                    if (!SmartMultWindowUtils.isMultiWindowShowing) {
                                        if (getOnApps().size() > 0) {
                                            MyWindowManager.setBigWindowVisible(true, 2, true);
                                        } else {
                                            MyWindowManager.setBigWindowVisible(false, 2, true);
                                        }
                                    } else {
                                        MyWindowManager.setBigWindowVisible(false, 2, true);
                                    }
                                    break;
                                }
                                MyWindowManager.setBigWindowVisible(false, 2, true);
                            } else {
                                needShowLeftMessageIcon = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Reads sizes from resources once per view. closeButtonGap is left gap + close drawable width
     * + right gap + left margin. For example 8 + 24 + 8 + 12 gives 52 px.
     */
    private void initDimensions(){
        messageIconWidth = context.getResources().getDimensionPixelSize(R.dimen.message_icon_width);
        Drawable cancelDrawable =
                context.getResources().getDrawable(R.drawable.active_close_message_list);
        assert cancelDrawable != null;
        int cancelDrawableWidth = cancelDrawable.getIntrinsicWidth();
        int leftMargin =
                context.getResources().getDimensionPixelSize(R.dimen.active_messageList_marginLeft);
        itemGap = context.getResources().getDimensionPixelSize(R.dimen.active_messageList_itemGap);
        closeButtonGap =
                context.getResources().getDimensionPixelSize(R.dimen.active_messagelist_close_button_left_gap)
                        + cancelDrawableWidth
                        + context.getResources().getDimensionPixelSize(R.dimen.active_messagelist_close_button_right_gap)
                        + leftMargin;
    }

    /**
     * Registers on the application context, not on the view's context. The null check keeps a
     * second call from registering twice; unregisterReceiver2 must be called to pair it.
     */
    public void registerReceiver2() {
        if (systemEventReceiver == null) {
            IntentFilter eventFilter = new IntentFilter();
            eventFilter.addAction(Intent.ACTION_SCREEN_OFF);
            eventFilter.addAction(Intent.ACTION_SCREEN_ON);
            eventFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            eventFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            eventFilter.addAction("android.hardware.usb.action.USB_STATE");
            eventFilter.addAction("com.android.systemui.notimultiwindow");

            this.systemEventReceiver = new SystemEventReceiver();
            this.context.getApplicationContext().registerReceiver(this.systemEventReceiver, eventFilter);
        }
    }

    /**
     * Stores the input that message 30 later passes to startSplitAction; call before sending that
     * message.
     */
    public void setPendingPosition(int id, float x, float y) {
        pendingMode = id;
        startX = x;
        startY = y;
    }

    // to switch between vertical and horizontal layouts
    public void switchLayout(int windowMode, boolean orientation) {

        // Populate both vertical and horizontal layouts
        if (horizontalLayout == null) {
            // Both layouts are inflated once and cached, so switching back and forth reuses the
            // same views and their lists.
            horizontalLayout = (RelativeLayout) LayoutInflater.from(context)
                    .inflate(R.layout.social_list_window_horizontal, null);
        }
        if (verticalLayout == null) {
            verticalLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.social_list_window, null);
        }
        // Both layouts are removed before one is added, so at most one is attached at a time.
        removeView(horizontalLayout);
        removeView(verticalLayout);

        // setup according to layout
        switch (windowMode) {
            // Mode 0 uses the vertical layout. If the width resource is 200 px and the margin 10
            // px, listWidth becomes 200 + 2 * 10 = 220.
            case 0:
                addView(verticalLayout);
                isVertical = true;
                // findViewById searches the children of this view, so it finds list_window inside
                // whichever layout was just added.
                LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.list_window);
                ViewGroup.LayoutParams layoutParams1 = linearLayout1
                        .getLayoutParams();

                layoutParams1.width = context.getResources().getDimensionPixelSize(
                        R.dimen.full_screen_messagelist_width);
                listWidth = layoutParams1.width + context.getResources().getDimensionPixelSize(
                        R.dimen.float_msg_icon_list_margin) * 2;

                // find list and populate with new adapter
                if (appsListView == null) {
                    // Looked up and bound only once; later switches keep this ListView.
                    appsListView = (ListView) findViewById(R.id.apps_list);
                    appsListView.setAdapter(appsAdapter);
                }
                break;

            // Mode 1 uses the horizontal layout and sets the height from the same resource that
            // mode 0 uses for the width.
            case 1:

                addView(horizontalLayout);
                isVertical = false;
                LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.list_window);

                ViewGroup.LayoutParams layoutParams2 = linearLayout2
                        .getLayoutParams();

                layoutParams2.height = context.getResources()
                        .getDimensionPixelSize(R.dimen.full_screen_messagelist_width);
                listHeight = layoutParams2.height + context.getResources()
                        .getDimensionPixelSize(R.dimen.float_msg_icon_list_margin) * 2;

                // Unlike the vertical list, the horizontal list is looked up and bound again on
                // every switch to mode 1.
                horizontalAppsListView = null;
                horizontalAppsListView = (HorizontalListView) findViewById(R.id.apps_list);
                if (horizontalAppsListView != null && appsAdapter != null) {
                    horizontalAppsListView.setAdapter(appsAdapter);
                }
                break;

            // Any other mode returns before the cancel button is looked up, so cancelButton keeps
            // its earlier value.
            default:
                return;
        }

        // initialize image button on view
        cancelButton = (ImageButton) findViewById(R.id.cancel);
        // Looked up after addView so the button belongs to the layout now attached.
        cancelButton.setOnClickListener(cancelClickListener);
    }

    /**
     * Resets the drag and deferred-hide flags, registers the receiver, re-enables the cancel
     * button and records the foreground package. It needs switchLayout to have set cancelButton.
     */
    public void initBigWindow(Context context, boolean orientation) {
        LogUtils.logDebug(TAG, "initBigWindow");
        isMessageListMoveable = false;
        needShowLeftMessageIcon = false;
        registerReceiver2();
        cancelButton.setEnabled(true);
        lastPackageName = SmartMultWindowUtils.getCurrentRunningPkgName(context);
        LogUtils.logInfo(TAG, "mLastPackageName:" + lastPackageName);
    }


    /**
     * Toggles a popup on an icon. If one is showing, the tap closes it and returns. While a popup
     * animation is running the tap is ignored. Otherwise a new popup is built with this view's
     * handler and shown.
     */
    public void showPopupPanel(View anchor, final int position) {
        if (anchor instanceof ItemIcon) {
            final ItemIcon icon = (ItemIcon) anchor;
            if (popupPanel != null && FloatMsgPopupManager.isPopupShowing()) {
                popupPanel.release();
                popupPanel = null;
                return;
            } else if (!FloatMsgPopupManager.isAnimationFinished()) {
                return;
            }

            popupPanel = new FloatMsgPopupManager(context, handler);
            popupPanel.setPopupActionListener(new FloatMsgPopupManager.PopupActionListener() {
                @Override
                public void onActionClicked(int id) {
                    switch (id) {
                        case R.id.tv_title_block:
                            // The 150 ms delay lets dismissPopupPanel, which runs right after this
                            // is posted, release the popup first. The runnable then marks the
                            // message shown, records the position and package, and sends message
                            // 28.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FloatMessageWindowManager.getInstance(context).markMessageShown
                                            (icon.getPackageName(), icon.getMirrorType());
                                    hidePosition = position;
                                    hiddenPackageName = icon.getPackageName();
                                    handler.sendEmptyMessage(28);

                                }
                            }, 150);
                            dismissPopupPanel();
                            break;
                        case R.id.tv_title_clear:
                            // Also delayed 150 ms so the popup is dismissed before the item with
                            // this package and instance id is removed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    removeAppItem(icon.getPackageName(), icon.getMirrorType());
                                }
                            }, 150);
                            dismissPopupPanel();
                            // The telemetry event is sent only on ROM version 13.0 and above. The
                            // uuid is added after the log line, so it does not appear in the log.
                            if (FtBuild.getRomVersion() >= 13.0f) {
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("clear", "1");
                                LogUtils.logVerbose(TAG, "vcode_split_info:A330|10068 -- clear message icon : params = " + param);
                                param.put("uuid", UUID.randomUUID().toString());
                                EventTransferProxy.singleEvent("A330", "A330|10068", System.currentTimeMillis(), 0, param);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // A touch outside the popup just dismisses it.
            popupPanel.setOnTouchOutsideListener(new FloatMsgPopupManager.OnTouchOutsideListener() {
                @Override
                public void onTouchOutside() {
                    LogUtils.logInfo(TAG, "FloatMessageWindowManager-OnBGViewTouchOutsideListener-onTouchOutside");
                    dismissPopupPanel();
                }
            });
            popupPanel.showPopup(icon);
        }
    }

    /**
     * Safe to call twice: the field is nulled after unregistering.
     */
    public void unregisterReceiver2() {
        if (systemEventReceiver != null) {
            this.context.getApplicationContext().unregisterReceiver(systemEventReceiver);
            systemEventReceiver = null;
        }
    }

    /**
     * Queues message 36 instead of notifying directly, so the adapter redraws on the handler's
     * thread after the current work ends.
     */
    public void refreshAdapter() {
        handler.sendEmptyMessage(36);

    }

    /**
     * Only the horizontal list gets the relayout request.
     */
    public void requestLayoutList() {
        if (horizontalAppsListView != null) {
            horizontalAppsListView.requestLayout();
        }
    }

    /**
     * Empties the shared list and map, so the adapter shows nothing after its next redraw. It
     * drops cached package data, unregisters the receiver and resets the flags. The background
     * view gets message 33 only if it is attached to the window.
     */
    public void releaseAllRes() {
        LogUtils.logDebug(TAG, "FloatWindowBigView--releaseAllRes");
        if (appItems != null) {
            appItems.clear();
        }
        if (onAppsMap != null) {
            onAppsMap.clear();
        }
        if (resolveInfos != null) {
            resolveInfos.clear();
            resolveInfos = null;
        }
        if (resolveInfoMap != null) {
            resolveInfoMap.clear();
        }
        if (packageNames != null) {
            packageNames.clear();
            packageNames = null;
        }

        isMessageListMoveable = false;
        needShowLeftMessageIcon = false;
        unregisterReceiver2();
        lastPackageName = null;

        // Needs cancelButton to have been set by a switchLayout call with mode 0 or 1.
        cancelButton.setEnabled(true);
        if (MyWindowManager.getBgView() != null && MyWindowManager.getBgView().getHandler() != null && MyWindowManager.getBgView().isAddedToWindow()) {
            MyWindowManager.getBgView().getHandler().sendEmptyMessage(33);
        }
    }

    public void clearAppItems() {
        // Holds the same lock as the handler and getView, so clearing cannot interleave with their
        // reads.
        synchronized (appItems) {
            appItems.clear();
        }
    }

    public void dismissPopupPanel() {
        LogUtils.logInfo(TAG, "dismissFloatMsgPopupManager");
        if (popupPanel != null) {
            popupPanel.release();
            popupPanel = null;
        }
    }

    /**
     * Overrides View.getHandler, so code that calls getHandler on this view posts into the message
     * switch in initHandler.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns the live list, so callers see and cause the same changes the adapter shows.
     */
    public List<AppInfoItem> getOnApps() {
        return appItems;
    }

    // maps "package:mirrorType" of each small icon to its notification number
    public HashMap<String, Integer> getOnAppsMap() {
        return onAppsMap;
    }


    /**
     * Returning true consumes every touch that reaches this view, including taps on empty space,
     * so none pass on from here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            LogUtils.logVerbose(TAG, "FLOAT-WINDOW-BIG-VIEW-X=" + event.getRawX());
            LogUtils.logVerbose(TAG, "FLOAT-WINDOW-BIG-VIEW-Y=" + event.getRawY());
        }
        return true;
    }

    /**
     * Fades only the list container, not the whole root view.
     */
    public void setBGViewAlpha(float alpha) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.list_window);
        linearLayout.setAlpha(alpha);
    }

    /**
     * The cancel button is disabled exactly while the list is movable.
     */
    public void setMessageListIconMoveable(boolean moveable) {
        LogUtils.logDebug(TAG, "setMessageListIconMoveable--MOVE=" + moveable);
        isMessageListMoveable = moveable;
        cancelButton.setEnabled(!isMessageListMoveable);
    }

    public void setNeedShowLeftMessageIcon(boolean need) {
        needShowLeftMessageIcon = need;
    }

    /**
     * Adapter over the shared item list. It builds ItemIcon views and attaches the touch logic
     * that drags, taps and launches items.
     */
    public class AppsAdapter extends BaseAdapter {
        final LayoutInflater inflater;
        Context context;
        private List<AppInfoItem> items = null;
        private SystemServicesProxy recentsController;

        public AppsAdapter(Context context, List<AppInfoItem> items) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
            this.recentsController = SystemServicesProxy.getInstance(context);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id is the position, so after a removal the ids of the following items shift down
            // by one.
            return position;
        }

        /**
         * Reuses the recycled view when one is given and inflates the vertical or horizontal item
         * layout otherwise. It then binds package, instance id, icon, head image, touch listener
         * and badge.
         */
        @Override
        public View getView(int positionx, View view, ViewGroup parent) {

            // Locks the outer list, which is the same object as items, so handler removals cannot
            // change it during a bind.
            synchronized (appItems) {

                ItemIcon mItemIcon = (ItemIcon) view;
                LogUtils.logDebug(TAG, "AppsAdapter-getView--positionx=" + positionx);
                if (view == null) {
                    if (FloatWindowBigView.this.isVertical) {
                        mItemIcon = (ItemIcon) inflater.inflate(R.layout.social_list_item,
                                parent, false);
                    } else {
                        mItemIcon = (ItemIcon) inflater.inflate(R.layout.social_list_item_horizontal,
                                parent, false);
                    }
                }
                ResolveInfo ri = items.get(positionx).resolveInfo;
                // unreadCount is used as the instance id here, and the same value goes into the
                // map key below.
                int instanceId = (items.get(positionx).unreadCount);
                String pkgname = "";
                if (items.get(positionx).resolveInfo.activityInfo != null) {
                    pkgname = items.get(positionx).resolveInfo.activityInfo.packageName;
                }
                mItemIcon.setPackageName(pkgname);
                mItemIcon.setMirrorType(instanceId);
                if (ri != null) {
                    Drawable ico = items.get(positionx).iconDrawable;
                    // Each item's icon is fetched once and stored in the item, so later binds
                    // reuse it.
                    if (ico == null) {
                        ico = FloatMessageWindowManager.getInstance(context).getAppIcon(pkgname, instanceId);
                        items.get(positionx).iconDrawable = ico;
                    }
                    mItemIcon.setAlpha(1.0f);
                    mItemIcon.setIcon(ico);
                    // Fixed items always show the locked head. Others show their own icon or fall
                    // back to the default.
                    if (items.get(positionx).isFixed) {
                        mItemIcon.setMsgHead(R.drawable.float_msg_head_locked);
                    } else {
                        Icon msgHead = items.get(positionx).icon;
                        if (msgHead != null) {
                            mItemIcon.setMsgHead(msgHead);
                        } else {
                            mItemIcon.setMsgHead(R.drawable.float_msg_head_default);

                        }
                    }

                    // A new listener is set on every bind and captures this bind's position.
                    // touchDown belongs to this listener only.
                    mItemIcon.setOnTouchListener(new OnTouchListener() {
                        private boolean touchDown = false;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            final int position = positionx;
                            // During a drag every icon swallows its touches.
                            if (isMessageListMoveable) {
                                return true;
                            }
                            // Recorded before the children-mode check, so even a swallowed touch
                            // still updates tappedPosition.
                            tappedPosition = position;
                            if (SmartMultWindowUtils.isChildrenMode(context)) {
                                return true;
                            }
                            String pkgName = "";
                            switch (event.getAction()) {
                                // Stores the raw start point. When the freeform flag is set and
                                // the split guide has not yet appeared, the guide is shown.
                                case MotionEvent.ACTION_DOWN:
                                    touchDown = true;
                                    downPoint.x = event.getRawX();
                                    downPoint.y = event.getRawY();
                                    if (SmartMultWindowUtils.getFreeformEnabledFlag() && GuideWindowManager.getInstance().isFirstSplitMsg()) {
                                        GuideWindowManager.getInstance().showSplitMsgGuide();
                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // multi-display estimation
                                    if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) {
                                        // In flip mode while multi-display is active, moves never
                                        // start a drag.
                                        break;
                                    }
                                    // Drags are considered only while the captured position is
                                    // still inside the list.
                                    if (appItems != null && appItems.size() - 1 >= position && position >= 0) {
                                        movePoint.x = event.getRawX();
                                        movePoint.y = event.getRawY();
                                        LogUtils.logDebug(TAG, "mItemIcon.setOnTouchListener--ACTION_MOVE");
                                        float dis2O = distanceBetween(movePoint, downPoint);
                                        // The drag threshold is 5 dp. At density 3 that is 15 px,
                                        // so a move of (10,10), about 14.1 px, does not start a
                                        // drag.
                                        if (dis2O > SmartMultWindowUtils.dpToPx(context, 5)) {
                                            // Both orientations hand the icon, notification
                                            // number, package and instance id to the background
                                            // view and send it message 26.
                                            if (!isVertical) {
                                                if (appItems.get(position).resolveInfo.activityInfo != null) {
                                                    pkgName = appItems.get(position).resolveInfo.activityInfo.packageName;
                                                }
                                                Drawable appIcon = FloatMessageWindowManager.getInstance(context).getAppIcon(pkgName, appItems.get(position).unreadCount);
                                                MyWindowManager.getBgView().setMirrorData(appIcon, appItems.get
                                                        (position).notificationNum, pkgName, appItems.get(position).unreadCount);
                                                if (MyWindowManager.getBgView() != null) {
                                                    Handler handler = MyWindowManager.getBgView().getHandler();
                                                    if (handler != null) {
                                                        handler.sendEmptyMessage(26);
                                                    }
                                                }
                                            } else {
                                                LogUtils.logDebug(TAG, "mItemIcon.setOnTouchListener-move-positionx=" + position);
                                                if (appItems.get(position).resolveInfo.activityInfo != null) {
                                                    pkgName = appItems.get(position).resolveInfo.activityInfo.packageName;
                                                }
                                                Drawable appIcon = FloatMessageWindowManager.getInstance(context).getAppIcon(pkgName, appItems.get(position).unreadCount);
                                                MyWindowManager.getBgView().setMirrorData(appIcon,
                                                        appItems.get(position).notificationNum, pkgName, appItems.get(position).unreadCount);
                                                if (MyWindowManager.getBgView() != null) {
                                                    Handler handler = MyWindowManager.getBgView().getHandler();
                                                    if (handler != null) {
                                                        handler.sendEmptyMessage(26);
                                                    }
                                                }
                                            }
                                            // Starting a drag records the view, position and
                                            // package for later removal. It hides the icon, marks
                                            // the list movable and disables cancel.
                                            draggedView = v;
                                            hidePosition = position;
                                            hiddenPackageName = pkgName;
                                            v.setVisibility(View.INVISIBLE);
                                            isMessageListMoveable = true;
                                            cancelButton.setEnabled(false);
                                        }
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // An up only acts if this listener saw the down; otherwise it
                                    // is consumed silently.
                                    if (touchDown) {
                                        touchDown = false;
                                    } else {
                                        return true;
                                    }
                                    // If freeform mode is on, its state is cleared and a toast is
                                    // shown before any launch.
                                    if (ScreenObserverService.isFreeFormModeOn() && recentsController != null) {
                                        recentsController.clearFreeformState();
                                        Toast.makeText(getContext(), R.string.freeform_toast_exit_when_split_os_eleven, Toast.LENGTH_SHORT).show();
                                    }
                                    LogUtils.logVerbose(TAG, "mItemIcon.setOnTouchListener--ACTION_UP");
                                    String curPackageName = SmartMultWindowUtils.getCurrentRunningPkgName(context);
                                    LogUtils.logInfo(TAG, "ACTION_UP--currentPackageName:" + curPackageName);
                                    // multi-display estimation
                                    if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) {
                                        // In flip mode this branch only logs and control falls
                                        // through to the launch code below.
                                        LogUtils.logVerbose(TAG, "mItemIcon.setOnTouchListener--ACTION_UP--flipmode");
                                    } else if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                                        // With the freeform flag set, an up never launches. It
                                        // tells the background view (33), restores the dragged
                                        // icon (27) and may open the popup, then returns.
                                        LogUtils.logVerbose(TAG, "mItemIcon.setOnTouchListener--ACTION_UP--nofloatemode");
                                        if (MyWindowManager.getBgView() != null) {
                                            Handler handler = MyWindowManager.getBgView().getHandler();
                                            if (handler != null) {
                                                handler.sendEmptyMessage(33);
                                                FloatWindowBigView.this.handler.sendEmptyMessage(27);
                                            }
                                        }
                                        // The popup opens only when the feature is enabled, no
                                        // drag is running and no guide is showing.
                                        if (AppConfig.isFeatureEnabled() && !isMessageListMoveable && !GuideWindowManager.getInstance().hasGuideView()) {
                                            showPopupPanel(v, position);
                                        }
                                        return true;
                                    }
                                    if (MyWindowManager.getBgView() != null) {
                                        Handler handler = MyWindowManager.getBgView().getHandler();
                                        if (handler != null) {
                                            handler.sendEmptyMessage(33);
                                        }
                                    }
                                    // Clamps the stale position into range. With 3 items, position
                                    // 4 becomes 2, and a negative position becomes 0. An empty
                                    // list stops here.
                                    int appSize = appItems.size();
                                    if (appSize <= 0) {
                                        return true;
                                    } else {
                                        int curPosition;
                                        if (position >= appSize) {
                                            curPosition = appSize - 1;
                                        } else {
                                            curPosition = position;
                                        }
                                        if (curPosition < 0) {
                                            curPosition = 0;
                                        }

                                        ResolveInfo ri = appItems.get(curPosition).resolveInfo;
                                        PendingIntent pi = appItems.get(curPosition).contentIntent;
                                        if (ri.activityInfo != null) {
                                            pkgName = ri.activityInfo.packageName;
                                        }
                                        // check the app is installed
                                        if (!SmartMultWindowUtils.isPackageInstalled(packageManager, pkgName)) {
                                            // If the package is not installed, the whole window is
                                            // removed with animation and the item stays in the
                                            // list.
                                            LogUtils.logError(TAG, "App:" + pkgName + " isn't installed, please check.");
                                            MyWindowManager.removeBigFullWindowAsAnimate();
                                            return true;
                                        }

                                        // className falls back to the package name when there is
                                        // no activity info.
                                        String className = pkgName;
                                        if (ri.activityInfo != null) {
                                            className = ri.activityInfo.name;
                                        }
                                        boolean hasMoved = false;
                                        int curInstanceId = appItems.get(curPosition).unreadCount;

                                        // for multiple window
                                        ComponentName componet = new ComponentName(pkgName, className);
                                        // Three launch routes follow: flip mode, split screen
                                        // (unless expansion style applies with the freeform flag
                                        // off), and freeform.
                                        if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) {
                                            try {

                                                // Set before launching in both the flip and the
                                                // split route.
                                                MyWindowManager.setNeedToKeepData(true);
                                                ActivityOptions options = ActivityOptions.makeBasic();
                                                LogUtils.logDebug(TAG, "startAppAsFlip-componet = " + componet);
                                                if (pi.isActivity()) {
                                                    pi.send(context, 0, null, null, null, null, options.toBundle());
                                                } else {
                                                    SmartMultWindowUtils.startActivityWithOptions(context, componet, curInstanceId, options);
                                                }
                                            } catch (Exception e) {
                                                // If sending or starting fails, the app's launcher
                                                // activity is started for the same component and
                                                // instance.
                                                LogUtils.logError(TAG, "startAppAsFlip-catch exception :" + e + ", so start Activity by package name.");
                                                SmartMultWindowUtils.startLauncherActivity(context, componet, curInstanceId);
                                            }
                                        } else if (!SmartMultWindowUtils.isFreeformMessageExpansionStyle(context) || SmartMultWindowUtils.getFreeformEnabledFlag()) {
                                            // Drops any pending message 45 from an earlier tap
                                            // before disabling the navigation color. Otherwise an
                                            // old re-enable could fire during this launch; the new
                                            // one is queued at 350 ms.
                                            handler.removeMessages(45);
                                            // disable mini launcher navbar color
                                            SystemServicesProxy ssp = SystemServicesProxy.getInstance(getContext());
                                            ssp.disableMiniLauncherNavColor(1000);

                                            // The running task is read before multi-window is
                                            // frozen. Without it, hasMoved stays false and the
                                            // split is abandoned.
                                            ActivityManager.RunningTaskInfo runningTaskInfo = recentsController.getRunningTask();
                                            try {
                                                MyWindowManager.setNeedToKeepData(true);

                                                // Freezes multi-window changes with a value of 600,
                                                // pauses rotation and sets the float message flag,
                                                // then splits the current task as primary.
                                                recentsController.freezeSpecialMultiWindow("specifyTime", 600);
                                                recentsController.updatePauseRotationFlag(true);
                                                recentsController.setFloatMessageFlag(true);
                                                if (runningTaskInfo != null) {
                                                    hasMoved = StackDividerProvider.getInstance().splitPrimaryTask(2, runningTaskInfo);
                                                }
                                                LogUtils.logDebug(TAG, "startAppAsSplit-hasMoved = " + hasMoved);

                                                // On success, the package is marked pending, the
                                                // split events are sent and the item is launched in
                                                // windowing mode 4. The launch uses the same three
                                                // routes as startSplitAction.
                                                if (hasMoved) {
                                                    recentsController.setPendingPackageInSplit(pkgName);
                                                    if (FloatMessageWindowManager.debugEnabled) {
                                                        Intent intent = new Intent();
                                                        intent.setClassName("com.vivo.smartmultiwindow", "com.vivo.smartmultiwindow.minilauncher2.Launcher");
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        ActivityOptions options = ActivityOptions.makeBasic();
                                                        options.setAvoidMoveToFront();
                                                        context.startActivityAsUser(intent, options.toBundle(), UserHandle.CURRENT);
                                                    }
                                                    SmartMultWindowUtils.showFloatMessage(context);
                                                    EventBus.getDefault().send(new SplitLaunchEvent());
                                                    final ActivityOptions options = ActivityOptions.makeBasic();
                                                    options.setLaunchWindowingMode(4);

                                                    boolean isAct = pi.isActivity();
                                                    if (isAct) {
                                                        pi.send(context, 0, null, null, null, null, options.toBundle());
                                                    } else {
                                                        if (pkgName != null && pkgName.contains("com.facebook.katana")) {
                                                            Intent facebook = new Intent();
                                                            facebook.setClassName(pkgName, "com.facebook.katana.activity.ImmersiveActivity");
                                                            pi = PendingIntent.getActivity(context, 0, facebook, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                                            pi.send(context, 0, null, null, null, null, options.toBundle());
                                                        } else {
                                                            SmartMultWindowUtils.startActivityWithOptions(context, componet, curInstanceId, options);
                                                        }
                                                    }
                                                    EventBus.getDefault().send(
                                                            new StateToggleEvent());
                                                    EventBus.getDefault().post(new ClearEvent());
                                                } else {
                                                    // If the current task could not be moved,
                                                    // multi-window is finished instead of launching.
                                                    recentsController.finishMultiWindow();
                                                }

                                            } catch (Exception e) {
                                                LogUtils.logError(TAG, "startAppAsSplit-catch exception :" + e + ", so start Activity by package name.");
                                                SmartMultWindowUtils.startLauncherActivity(context, componet, curInstanceId);
                                            } finally {
                                                // Runs after every split attempt and, 500 ms later,
                                                // only logs if the feature is disabled.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (SmartMultWindowUtils.isFeatureDisabled()) {
                                                            LogUtils.logError(TAG, "vivoSmartMultiWindowException-FloatMessageWindowManager-startAppAsSplit-Multi screen status is abnormal, exitMultiScreen!");
                                                        }
                                                    }
                                                }, 500);
                                            }
                                            // Re-enables the navigation color 350 ms later through
                                            // message 45.
                                            FloatWindowBigView.this.handler.sendEmptyMessageDelayed(45, 350);
                                        } else {
                                            FloatMessageWindowManager minm = FloatMessageWindowManager.getInstance(context);
                                            if (minm != null) {
                                                // The freeform route passes the instance id bound
                                                // when this view was built, not curInstanceId.
                                                minm.startToFreeformMode(pi, pkgName, minm.getComponentName(pkgName), instanceId);
                                            }
                                        }

                                        // A telemetry event with package, orientation and elapsed
                                        // time is sent when the restricted config applies or the
                                        // ROM version is at least 13.0.
                                        if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                                            HashMap<String, String> param = new HashMap<String, String>();
                                            param.put("muti_sreen_in_start", "1");
                                            param.put("app", pkgName);
                                            param.put("type", recentsController.isPortrait() ? "vertical" : "horizontal");
                                            param.put("way", "6");
                                            param.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                                            LogUtils.logVerbose(TAG, "vcode_split_info:A330|10005 -- dockTopTask start : params = " + param);
                                            param.put("uuid", UUID.randomUUID().toString());
                                            EventTransferProxy.singleEvent("A330", "A330|10005", System.currentTimeMillis(), 0, param);
                                        }

                                        if (AppConfig.isRestricted() || FtBuild.getRomVersion() >= 13.0f) {
                                            HashMap<String, String> param = new HashMap<String, String>();
                                            param.put("muti_sreen_in_start", "1");
                                            param.put("app", pkgName);
                                            param.put("type", recentsController.isPortrait() ? "vertical" : "horizontal");
                                            param.put("way", "6");
                                            param.put("time_stp", String.valueOf(SystemClock.elapsedRealtime()));
                                            LogUtils.logVerbose(TAG, "vcode_split_info:A330|10005 -- dockTopTask start : params = " + param);
                                            param.put("uuid", UUID.randomUUID().toString());
                                            EventTransferProxy.singleEvent("A330", "A330|10005", System.currentTimeMillis(), 0, param);
                                        }
                                        // Runs after any launch route, including caught failures.
                                        // It removes the item and its key, refreshes, and hides
                                        // the big window.
                                        int arrayIndex = appItems.get(curPosition).unreadCount;

                                        appItems.remove(curPosition);
                                        LogUtils.logDebug(TAG, "mItemIcon--ONTOUCHUP--positionx=" + curPosition);
                                        String pkgNameAndInstanceID = pkgName + ":" + arrayIndex;
                                        onAppsMap.remove(pkgNameAndInstanceID);

                                        refreshAdapter();

                                        if (MyWindowManager.getBgView() != null) {
                                            LogUtils.logDebug(TAG, "SETINVISIABLE");
                                            MyWindowManager.hideBigWindow();
                                        }
                                        // Message 37 runs 150 ms later so the visibility decision
                                        // sees the newly launched foreground activity.
                                        FloatWindowBigView.this.handler.sendEmptyMessageDelayed(37, 150);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                    // Fills the badge from the map. A missing key only logs and leaves the badge
                    // as it was.
                    String pkgName = "";
                    if (items.get(positionx).resolveInfo.activityInfo != null) {
                        pkgName = items.get(positionx).resolveInfo.activityInfo.packageName;
                    }

                    LogUtils.logDebug(TAG, "AppsAdapter---mirrorType=" + instanceId);
                    String pkgNameAndInstanceID = pkgName + ":" + instanceId;
                    Integer notificationNum = onAppsMap.get(pkgNameAndInstanceID);
                    if (notificationNum != null) {
                        mItemIcon.setNotificationNum(notificationNum);
                    } else {
                        LogUtils.logDebug(TAG, "get notification number null, pkgNameAndInstanceID:" + pkgNameAndInstanceID);
                    }
                }

                // Every bind makes the icon visible, so an icon hidden by a drag reappears when it
                // is rebound.
                mItemIcon.setVisibility(View.VISIBLE);
                return mItemIcon;
            }
        }

    }

    /**
     * Listens for the actions registered in registerReceiver2 and reacts only to screen off and
     * the two media actions.
     */
    class SystemEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            LogUtils.logDebug(TAG, "action = " + str);

            if (Intent.ACTION_SCREEN_OFF.equals(str) || Intent.ACTION_MEDIA_UNMOUNTED.equals(str)
                    || Intent.ACTION_MEDIA_EJECT.equals(str)) {
                LogUtils.logInfo(TAG, "check brdcast action = " + str);
                // Removing pending message 39 first means one hide runs however many of these
                // broadcasts arrive together.
                handler.removeMessages(39);
                handler.sendEmptyMessage(39);
            } else if ("android.hardware.usb.action.USB_STATE".equals(str)) {
                final boolean connected = intent.getBooleanExtra("connected", false);
            } else if ("com.android.systemui.notimultiwindow".equals(str)) {
            }
        }
    }

}
