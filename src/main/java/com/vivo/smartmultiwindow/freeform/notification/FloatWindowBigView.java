/*
 * Shows a floating window that lists message app icons, either vertically or horizontally, from a
 * shared onApps list and an onAppsMap of counts keyed "package:unreadCount". AppsAdapter builds
 * each row. Tapping a row opens the app in freeform when the fullscreen-app check holds and then
 * drops the entry. Dragging a row hands mirror data to the background view through
 * FreeFormMyWindowManager and hides the row until the handler gets an up or abandon message. Every
 * list change ends in notifyListDataUpdate, which posts message 36 so the adapter refresh, height
 * recalculation and background layout update all run on the handler's thread. A minimized freeform
 * window appears as a special isSelected row tracked by miniIconInfo, and the cancel, tap and open
 * paths remove it together with its map key.
 */
package com.vivo.smartmultiwindow.freeform.notification;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.freeform.FreeFormIconManager;
import com.vivo.smartmultiwindow.notification.view.AppInfoItem;
import com.vivo.smartmultiwindow.notification.view.HorizontalListView;
import com.vivo.smartmultiwindow.notification.view.ItemIcon;
import com.vivo.smartmultiwindow.notification.view.ShortcutIconLoader;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FloatWindowBigView extends RelativeLayout {
    private static String TAG = "FreeFormFloatWindowBigView";
    /**
     * Static and shared by every instance; switchListLayout in horizontal mode and the list-update
     * message both overwrite it.
     */
    public static int listWindowHeight;
    /**
     * Static; recomputed only when switchListLayout enters vertical mode.
     */
    public static int listWindowWidth;
    /**
     * Holds a bitmap only while addCloneFlag runs, because that method recycles and clears it
     * before returning.
     */
    private static Bitmap cloneFlagBitmap;
    private ListView appsListView;
    private HorizontalListView horizontalListView;
    private ImageButton cancelButton;
    private AppsAdapter appsAdapter;
    private ActivityManager activityManager;
    /**
     * The same list instance is handed to AppsAdapter as its appInfos, so this list is exactly
     * what the rows show. The handler, getView and clearApps all synchronize on it.
     */
    private List<AppInfoItem> onApps;
    /**
     * Maps "packageName:unreadCount" to the notification number drawn on the matching row; entries
     * are removed alongside their onApps item.
     */
    private HashMap<String, Integer> onAppsMap;
    private WindowManager windowManager;
    private Context context;
    private Handler handler;
    private RelativeLayout listWindowLayout;
    private RelativeLayout horizontalLayout;
    private boolean isVerticalList;
    /**
     * Raw screen coordinates shared by every row's touch listener; only one gesture is tracked at
     * a time.
     */
    private PointF downPoint;
    private PointF movePoint;
    private PointF upPoint;
    private int miniIconState;
    private boolean isMiniIconShown;
    /**
     * Only 0 is ever assigned here, and the cancel listener acts only in that mode.
     */
    private int windowMode;
    private ScreenReceiver screenReceiver;
    private ShortcutIconLoader iconLoader;
    private PackageManager packageManager;
    private String lastPackageName;
    /**
     * The row being dragged: set on a drag start and consumed by message 28, with -1 and ""
     * meaning no drag is pending.
     */
    private String curHidePackageName;
    private int curHidePosition;
    private int lastHidePosition;
    /**
     * True while a drag is in progress. Every row listener ignores touches and the cancel button
     * stays disabled until setMessageListIconMoveable(false) clears it.
     */
    private boolean messageListIconMoveable;
    /**
     * Set when message 37 finds a password screen on top; message 38 shows the icon then and
     * clears it.
     */
    private boolean needShowLeftMessageIcon;
    private SystemServicesProxy recentsManager;
    /**
     * The row view hidden at drag start, made visible again by message 27.
     */
    private View movingView;
    private List<ResolveInfo> resolveInfos;
    private HashMap<String, ResolveInfo> resolveInfoMap;
    private ArrayList<String> packageNames;
    private View.OnClickListener cancelClickListener;
    private int messageIconWidth;
    /**
     * Filled by initDimens as the close button's drawable width plus its gaps and the list's left
     * margin.
     */
    private int closeButtonSpace;
    private int leftMarginOffset;
    private int closeButtonOffset;
    private int itemGap;

    public FloatWindowBigView(Context context, boolean flag) {
        super(context);
        this.isVerticalList = true;
        this.downPoint = new PointF();
        this.movePoint = new PointF();
        this.upPoint = new PointF();
        this.miniIconState = 0;
        this.isMiniIconShown = false;
        this.windowMode = 0;
        this.appsAdapter = null;
        this.iconLoader = null;
        this.packageManager = null;
        this.lastPackageName = null;
        this.lastHidePosition = -1;
        this.recentsManager = null;
        this.onApps = new ArrayList<>();
        this.onAppsMap = new HashMap<>();
        // Reacts only to the cancel button in window mode 0. If a mini icon entry was removed, it
        // also clears the freeform state before hiding the big window.
        this.cancelClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getId() == R.id.cancel) {
                    if (windowMode == 0) {
                        LogUtils.logDebug(TAG, "imageButtonListener--NORMAL_MODE");
                        FreeFormIconManager manager = FreeFormIconManager.getInstance(FloatWindowBigView.this.context);
                        if (manager != null && manager.isNotificationVisible()) {
                            manager.setNotificationVisible(false);
                        }

                        // True only when a bound mini icon entry was still in onApps, so freeform
                        // state is cleared only when a minimized window was actually shown in the
                        // list.
                        boolean miniIconCleared = appsAdapter.clearMiniIcon();
                        if (recentsManager != null && miniIconCleared) {
                            recentsManager.clearFreeformState();
                        }

                        FreeFormMyWindowManager.setBigWindowVisible(false, 0, true);
                    }

                }
            }
        };
        this.messageIconWidth = 0;
        this.closeButtonSpace = 0;
        this.leftMarginOffset = 0;
        this.closeButtonOffset = 0;
        this.itemGap = 0;
        this.context = context;
        // In a new instance these fields start null, so each guard fetches the service on first
        // construction.
        if (this.windowManager == null) {
            this.windowManager = (WindowManager) context.getSystemService("window");
        }

        if (this.activityManager == null) {
            this.activityManager = (ActivityManager) context.getSystemService("activity");
        }

        // The adapter must exist before switchListLayout, which calls setHorizontal and setAdapter
        // on it.
        this.appsAdapter = new AppsAdapter(context, this.onApps);
        // Mode 0 attaches the vertical layout and binds cancelButton, which initBigWindow and
        // releaseAllRes later dereference.
        this.switchListLayout(0, flag);
        this.setFocusableInTouchMode(true);
        if (this.packageManager == null) {
            this.packageManager = context.getPackageManager();
        }

        if (this.iconLoader == null) {
            this.iconLoader = new ShortcutIconLoader(context, this.packageManager);
        } else {
            this.iconLoader = null;
            this.iconLoader = new ShortcutIconLoader(context, this.packageManager);
        }

        this.setFocusable(true);
        // The handler is created here, bound to the looper of the thread constructing the view,
        // before anything can call notifyListDataUpdate.
        this.initHandler();
        this.initDimens();
        // Assigned after the cancel listener is created, but the listener reads it only at click
        // time.
        this.recentsManager = SystemServicesProxy.getInstance(context);
    }

    /**
     * Euclidean distance between two points; for example, (0,0) and (3,4) give 5.
     */
    private float pointDistance(PointF first, PointF second) {
        return (float) Math.sqrt(Math.pow((double) (first.x - second.x), 2.0D) + Math.pow((double) (first.y - second.y), 2.0D));
    }

    /**
     * Adds count icon heights, two item margins per icon, two list margins and two background
     * margins, then subtracts 20 px. With icon 100, item margin 4, list margin 8, background
     * margin 6 and count 3, that is 300+24+16+12-20 = 332. With count 0 only the margins minus 20
     * remain.
     */
    private int getListHeight(int count) {
        return this.context.getResources().getDimensionPixelSize(R.dimen.float_msg_mult_icon_height) * count + this.context.getResources().getDimensionPixelSize(R.dimen.float_msg_icon_list_margin) * 2 + this.context.getResources().getDimensionPixelSize(R.dimen.float_msg_item_margin) * 2 * count + this.context.getResources().getDimensionPixelSize(R.dimen.float_msg_bg_margin) * 2 - 20;
    }

    /**
     * Decodes the flag, scales it to the source's size and draws the source and then the flag at
     * the origin into a new ARGB_8888 bitmap. For a 48x48 flag on a 96x96 icon both scale factors
     * are 2.0. The source bitmap is only read and a new bitmap is returned.
     */
    public static Bitmap addCloneFlag(Bitmap source, Context context) {
        if (cloneFlagBitmap == null) {
            cloneFlagBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.clone_flag);
        }

        int flagWidth = cloneFlagBitmap.getWidth();
        int flagHeight = cloneFlagBitmap.getHeight();
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / (float) flagWidth, (float) height / (float) flagHeight);
        // The static now points at the scaled copy, which is the one recycled below.
        cloneFlagBitmap = Bitmap.createBitmap(cloneFlagBitmap, 0, 0, flagWidth, flagHeight, matrix, true);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        canvas.drawBitmap(cloneFlagBitmap, 0.0F, 0.0F, paint);
        canvas.save(31);
        canvas.restore();
        // Recycling and clearing the static means every call decodes the flag again, and no bitmap
        // is held between calls.
        cloneFlagBitmap.recycle();
        cloneFlagBitmap = null;
        return result;
    }

    /**
     * Used for rows whose mirror type is 1. It starts from the activity icon and prefers the
     * loader's shortcut icon; otherwise it overlays the clone flag on the loader's icon bitmap.
     * Returns null only for a null package name, and info must be non-null because it is
     * dereferenced directly.
     */
    private Drawable getMirrorDrawable(String packageName, ResolveInfo info) {
        if (packageName != null) {
            LogUtils.logDebug(TAG, "getMirrorDrawableByPkgName--packageName=" + packageName);
            Drawable mirrorDrawable = info.activityInfo.loadIcon(this.context.getPackageManager());
            if (this.iconLoader != null) {
                Bitmap iconBitmap = this.iconLoader.getShortcutIcon(info);
                if (iconBitmap != null) {
                    mirrorDrawable = new BitmapDrawable(this.context.getResources(), iconBitmap);
                } else {
                    iconBitmap = this.iconLoader.getIconBitmap(info, false);
                    if (iconBitmap != null) {
                        Bitmap flagged = addCloneFlag(iconBitmap, this.context);
                        mirrorDrawable = new BitmapDrawable(this.context.getResources(), flagged);
                    }
                }
            }
            return mirrorDrawable;
        } else {
            return null;
        }
    }

    /**
     * Creates the handler only once, so repeated calls keep the same instance and any pending
     * messages.
     */
    private void initHandler() {
        if (this.handler == null) {
            this.handler = new Handler() {
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case 27: // dragged icon released, show it again
                            LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_UP--RECEIVE");
                            if (movingView != null) {
                                movingView.setVisibility(0);
                            }
                            break;
                        case 28: // dragged icon abandoned, drop it from the list
                            // Holds the onApps lock shared with getView, so the removal cannot
                            // interleave with a row being bound.
                            synchronized (onApps) {
                                // Rejects -1, meaning no drag is pending, and positions left stale
                                // by the list shrinking since the drag began.
                                if (onApps != null && onApps.size() - 1 >= curHidePosition && curHidePosition >= 0) {
                                    // The item's unreadCount is used as the mirror-type part of
                                    // the map key.
                                    int mirrorType = onApps.get(curHidePosition).unreadCount;

                                    LogUtils.logDebug(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--mirrorType=" + mirrorType);
                                    LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--mCurHidePosition=" + curHidePosition);
                                    LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--onApps.LEN=" + onApps.size());
                                    LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_ABANDON--onAppsMap.LEN=" + onAppsMap.size());
                                    onApps.remove(curHidePosition);
                                    String pkgNameAndInstanceID = curHidePackageName + ":" + mirrorType;
                                    onAppsMap.remove(pkgNameAndInstanceID);

                                    // Clearing these makes a second 28 message for the same drag
                                    // do nothing.
                                    curHidePosition = -1;
                                    curHidePackageName = "";
                                    notifyListDataUpdate();

                                    // After the removal, an empty list hides the window with
                                    // argument -1 and exactly one remaining item uses argument 1.
                                    // With two or more the window is left as it is; for example,
                                    // dropping one of three items leaves two and nothing is
                                    // called.
                                    if (onApps.size() <= 0)
                                        FreeFormMyWindowManager.setBigWindowVisible(false, -1, true);
                                    else if (onApps.size() == 1)
                                        FreeFormMyWindowManager.setBigWindowVisible(false, 1, true);
                                }
                            }
                            break;
                        case 36: // list data changed
                            if (appsAdapter != null) {
                                appsAdapter.notifyDataSetChanged();
                                // The adapter is notified before the height is recomputed, and the
                                // background layout is updated last so it reads the new
                                // listWindowHeight.
                                int count = onApps.size();
                                listWindowHeight = getListHeight(count);
                                LogUtils.logInfo(TAG, "MESSAGE_MESSAGE_LIST_DATA_UPDATE--onApps.len=" + onApps.size());
                                FreeFormMyWindowManager.updateBgLayout();
                            }
                            break;

                        case 37: // show the message icon unless a password screen is on top
                            // A null activity name is treated like a password screen: the icon is
                            // held back instead of shown.
                            String currentActivityName = SmartMultWindowUtils.getCurrentRunningActivityName(context);
                            if (currentActivityName != null
                                    && !currentActivityName
                                            .equalsIgnoreCase("com.iqoo.secure.safeguard.PasswordActivity")
                                    && !SmartMultWindowUtils
                                            .isPasswordOrSoftwareVerifierActivity(currentActivityName)) {
                                FreeFormMyWindowManager.setBigWindowVisible(false, 2, true);
                            } else {
                                needShowLeftMessageIcon = true;
                            }
                            break;
                        case 38: // show the message icon that was held back
                            if (needShowLeftMessageIcon) {
                                FreeFormMyWindowManager.setBigWindowVisible(false, 2, true);
                                needShowLeftMessageIcon = false;
                            }
                            break;
                        case 39: // screen off or storage removed
                            FreeFormMyWindowManager.setBigWindowVisible(false, -1, true);
                            break;
                    }
                }
            };
        }

    }

    /**
     * closeButtonSpace is the left gap plus the drawable's intrinsic width plus the right gap plus
     * the left margin; with 8, 40, 8 and 12 px that is 68.
     */
    private void initDimens() {
        this.messageIconWidth = this.context.getResources().getDimensionPixelSize(R.dimen.message_icon_width);
        Drawable drawable = this.context.getResources().getDrawable(R.drawable.active_close_message_list);
        assert drawable != null;
        int width = drawable.getIntrinsicWidth();
        int marginLeft = this.context.getResources().getDimensionPixelSize(R.dimen.active_messageList_marginLeft);
        this.itemGap = this.context.getResources().getDimensionPixelSize(R.dimen.active_messageList_itemGap);
        this.closeButtonSpace = this.context.getResources().getDimensionPixelSize(R.dimen.active_messagelist_close_button_left_gap) + width + this.context.getResources().getDimensionPixelSize(R.dimen.active_messagelist_close_button_right_gap) + marginLeft;
    }

    /**
     * The null guard makes repeated calls harmless. The receiver is registered on the application
     * context, so it stays active after the view detaches until unregisterScreenReceiver clears
     * the field.
     */
    public void registerScreenReceiver() {
        if (screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            filter.addAction("android.intent.action.MEDIA_EJECT");
            filter.addAction("android.hardware.usb.action.USB_STATE");
            filter.addAction("com.android.systemui.notimultiwindow");
            this.screenReceiver = new ScreenReceiver();
            this.context.getApplicationContext().registerReceiver(this.screenReceiver, filter);

        }
    }

    /**
     * Inflates each layout once and then swaps which one is attached. removeView on a view that is
     * not a child does nothing, so both removals are harmless on the first call. A mode other than
     * 0 or 1 returns with neither layout attached and cancelButton not rebound.
     */
    public void switchListLayout(int mode, boolean flag) {

        LayoutInflater inflater;
        ViewGroup.LayoutParams layoutParams;
        if (this.horizontalLayout == null) {
            inflater = LayoutInflater.from(this.context);
            this.horizontalLayout = (RelativeLayout) inflater.inflate(R.layout.social_list_window_horizontal, (ViewGroup) null);
        }

        if (this.listWindowLayout == null) {
            inflater = LayoutInflater.from(this.context);
            this.listWindowLayout = (RelativeLayout) inflater.inflate(R.layout.social_list_window, (ViewGroup) null);
        }

        this.removeView(this.horizontalLayout);
        this.removeView(this.listWindowLayout);

        if (mode == 0) {
            this.addView(this.listWindowLayout);
            this.isVerticalList = true;
            this.appsAdapter.setHorizontal(true);
            // Only the layout just added is a child, so this lookup resolves inside the active
            // layout even though both layouts use the same id.
            layoutParams = ((LinearLayout) this.findViewById(R.id.list_window)).getLayoutParams();
            layoutParams.width = this.context.getResources().getDimensionPixelSize(R.dimen.full_screen_messagelist_width);

            // The window width is the list width plus a list margin on each side; for example, 200
            // + 2*8 = 216.
            listWindowWidth = layoutParams.width + this.context.getResources().getDimensionPixelSize(R.dimen.float_msg_icon_list_margin) * 2;
            // The vertical layout is inflated once and reused, so its ListView and adapter binding
            // only need setting up the first time.
            if (this.appsListView == null) {
                this.appsListView = (ListView) this.findViewById(R.id.apps_list);
                this.appsListView.setAdapter(this.appsAdapter);
            }

        } else if (mode == 1) {
            this.addView(this.horizontalLayout);
            this.isVerticalList = false;
            this.appsAdapter.setHorizontal(false);
            layoutParams = ((LinearLayout) this.findViewById(R.id.list_window)).getLayoutParams();
            // Horizontal mode sizes the list's height from the same dimension that vertical mode
            // uses for its width.
            layoutParams.height = this.context.getResources().getDimensionPixelSize(R.dimen.full_screen_messagelist_width);

            listWindowHeight = layoutParams.height + this.context.getResources().getDimensionPixelSize(R.dimen.float_msg_icon_list_margin) * 2;
            this.horizontalListView = null;
            // Looked up again on every switch to horizontal mode, and the adapter is set each
            // time.
            this.horizontalListView = (HorizontalListView) this.findViewById(R.id.apps_list);
            if (this.horizontalListView != null && this.appsAdapter != null) {
                this.horizontalListView.setAdapter(this.appsAdapter);
            }

        } else {
            return;
        }

        // Looked up in whichever layout is attached, so cancelButton always refers to the visible
        // layout's button and its listener is reattached on each switch.
        this.cancelButton = (ImageButton) this.findViewById(R.id.cancel);
        this.cancelButton.setOnClickListener(this.cancelClickListener);
    }

    /**
     * Resets the drag and deferred-icon flags, registers the screen receiver and records the
     * foreground package. It depends on cancelButton having been bound by an earlier
     * switchListLayout.
     */
    public void initBigWindow(Context context, boolean flag) {
        LogUtils.logDebug(TAG, "initBigWindow");
        this.messageListIconMoveable = false;
        this.needShowLeftMessageIcon = false;
        this.registerScreenReceiver();
        this.cancelButton.setEnabled(true);
        this.lastPackageName = SmartMultWindowUtils.getCurrentRunningPkgName(context);
        LogUtils.logInfo(TAG, "mLastPackageName:" + this.lastPackageName);
    }

    public void unregisterScreenReceiver() {
        if (this.screenReceiver != null) {
            this.context.getApplicationContext().unregisterReceiver(this.screenReceiver);
            this.screenReceiver = null;
        }

    }

    /**
     * Posts to the handler instead of refreshing directly, so touch listeners and other threads
     * can call it and the refresh, height and layout updates run together on the handler's thread.
     */
    public void notifyListDataUpdate() {
        this.handler.sendEmptyMessage(36);
    }

    public void requestHorizontalListLayout() {
        if (this.horizontalListView != null) {
            this.horizontalListView.requestLayout();
        }

    }

    /**
     * Empties the shared collections, resets the flags and unregisters the receiver. Message 33 is
     * sent to the background view's handler only when that view exists, has a handler and
     * registerScreenReceiverIfNeeded returns true.
     */
    public void releaseAllRes() {
        LogUtils.logDebug(TAG, "FloatWindowBigView--releaseAllRes");
        if (this.onApps != null) {
            this.onApps.clear();
        }

        if (this.onAppsMap != null) {
            this.onAppsMap.clear();
        }

        if (this.resolveInfos != null) {
            this.resolveInfos.clear();
            this.resolveInfos = null;
        }

        if (this.resolveInfoMap != null) {
            this.resolveInfoMap.clear();
        }

        if (this.packageNames != null) {
            this.packageNames.clear();
            this.packageNames = null;
        }

        this.messageListIconMoveable = false;
        this.needShowLeftMessageIcon = false;
        this.unregisterScreenReceiver();
        this.lastPackageName = null;
        this.cancelButton.setEnabled(true);
        if (FreeFormMyWindowManager.getBgView() != null && FreeFormMyWindowManager.getBgView().getHandler() != null) {
            if (FreeFormMyWindowManager.getBgView().registerScreenReceiverIfNeeded()) {
                FreeFormMyWindowManager.getBgView().getHandler().sendEmptyMessage(33);
            }
        }

    }

    /**
     * Empties only the list under its lock; onAppsMap keeps its counts, and the adapter is not
     * told until a later notifyListDataUpdate.
     */
    public void clearApps() {
        synchronized (this.onApps) {
            this.onApps.clear();
        }

    }

    /**
     * Returns the handler made in initHandler instead of the View default, so other code can send
     * it the message codes handled there.
     */
    @Override
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Returns the live list, not a copy; the rows reflect changes only after notifyListDataUpdate.
     */
    public List<AppInfoItem> getOnApps() {
        return this.onApps;
    }

    public HashMap<String, Integer> getOnAppsMap() {
        return this.onAppsMap;
    }

    /**
     * Consumes every touch so it does not pass through the window; action 0 (down) is also logged.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == 0) {
            LogUtils.logDebug(TAG, "FLOAT-WINDOW-BIG-VIEW-X=" + event.getRawX());
            LogUtils.logDebug(TAG, "FLOAT-WINDOW-BIG-VIEW-Y=" + event.getRawY());
        }

        return true;
    }

    /**
     * Applies to the list_window of whichever layout is currently attached.
     */
    public void setBGViewAlpha(float alpha) {
        ((LinearLayout) this.findViewById(R.id.list_window)).setAlpha(alpha);
    }

    /**
     * Setting true blocks every row listener and disables cancel; setting false re-enables both.
     */
    public void setMessageListIconMoveable(boolean moveable) {
        LogUtils.logDebug(TAG, "setMessageListIconMoveable--MOVE=" + moveable);
        this.messageListIconMoveable = moveable;
        this.cancelButton.setEnabled(!this.messageListIconMoveable);
    }

    public void setNeedShowLeftMessageIcon(boolean needShow) {
        this.needShowLeftMessageIcon = needShow;
    }

    /**
     * Only SCREEN_OFF, MEDIA_UNMOUNTED and MEDIA_EJECT change anything; the other registered
     * actions end in checks whose results are not used.
     */
    class ScreenReceiver extends BroadcastReceiver {
        ScreenReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "action = " + action);
            if (!"android.intent.action.SCREEN_OFF".equals(action) && !"android.intent.action.MEDIA_UNMOUNTED".equals(action) && !"android.intent.action.MEDIA_EJECT".equals(action)) {
                if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                    intent.getBooleanExtra("connected", false);
                } else {
                    "com.android.systemui.notimultiwindow".equals(action);
                }
            } else {
                LogUtils.logDebug(TAG, "check brdcast action = " + action);
                // Removing any queued 39 before sending collapses a burst of broadcasts into one
                // pending hide.
                handler.removeMessages(39);
                handler.sendEmptyMessage(39);
            }

        }
    }

    /**
     * Attached as the tag of each newly inflated ItemIcon and read back when that view is
     * recycled.
     */
    static class IconViewHolder {
        ImageView iconView;
        ImageView secondaryIconView;
        TextView titleView;
    }

    /**
     * appInfos is the view's onApps list itself, and rows come in two view types: the minimized
     * freeform icon and ordinary message icons.
     */
    public class AppsAdapter extends BaseAdapter {
        final LayoutInflater inflater;
        Context context;
        private boolean isHorizontal;
        private List<AppInfoItem> appInfos;
        /**
         * The mini icon item most recently bound by getView. The cancel, tap and open paths use it
         * to find and remove that entry.
         */
        AppInfoItem miniIconInfo;
        private SystemServicesProxy recentsManager;

        public AppsAdapter(Context context, List<AppInfoItem> appInfos) {
            this.appInfos = null;
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.appInfos = appInfos;
            this.recentsManager = SystemServicesProxy.getInstance(context);
        }

        public void setHorizontal(boolean horizontal) {
            this.isHorizontal = horizontal;
        }

        /**
         * Removes the bound mini icon entry from onApps, its map key and the message manager's
         * info, clears the field and hides the notification. Returns false, changing nothing, when
         * no mini icon is bound or its item has already left onApps. It does not notify the
         * adapter.
         */
        public boolean clearMiniIcon() {
            if (this.miniIconInfo != null && FloatWindowBigView.this.onApps.indexOf(this.miniIconInfo) >= 0) {
                LogUtils.logDebug(TAG, "clearMiniIconInfoIfNeeded miniIcon miniIconInfo=" + this.miniIconInfo);
                int miniIconPosition = FloatWindowBigView.this.onApps.indexOf(this.miniIconInfo);
                FloatWindowBigView.this.onApps.remove(miniIconPosition);
                // The key must match the "package:unreadCount" format used when entries were
                // added, or the map entry is left behind.
                String key = this.miniIconInfo.getPackageName() + ":" + this.miniIconInfo.unreadCount;
                FloatWindowBigView.this.onAppsMap.remove(key);
                FreeFormFloatMessageWindowManager.getInstance(this.context).removeMsgInfo(key);
                this.miniIconInfo = null;
                FreeFormIconManager.getInstance(this.context).setNotificationVisible(false);
                return true;
            } else {
                return false;
            }
        }

        public final int getCount() {
            return this.appInfos.size();
        }

        public final Object getItem(int position) {
            return this.appInfos.get(position);
        }

        public final long getItemId(int position) {
            return (long) position;
        }

        /**
         * Two types make ListView recycle mini icon rows and message rows separately, so a
         * convertView always matches the position's type, which the casts in getView rely on.
         */
        public int getViewTypeCount() {
            return 2;
        }

        // 1 for the minimized freeform icon, 0 for a normal message icon
        public int getItemViewType(int position) {
            return this.appInfos.get(position).isSelected ? 1 : 0;
        }

        @SuppressLint({"ClickableViewAccessibility"})
        public View getView(int position, View convertView, ViewGroup parent) {
            synchronized (onApps) {
                AppInfoItem item = this.appInfos.get(position);
                int viewType = this.getItemViewType(position);
                LogUtils.logInfo(TAG, "AppsAdapter-getView--mIsMiniIcon:" + item.isSelected + " pkg:" + item.getPackageName() + " mirrorType:" + item.unreadCount + " view type:" + viewType + " convertView:" + convertView);
                ItemIcon itemIcon = null;
                RelativeLayout layout = null;
                ImageView miniIconView;
                if (convertView != null) {
                    if (viewType == 1) {
                        layout = (RelativeLayout) convertView;
                    } else {
                        itemIcon = (ItemIcon) convertView;
                    }
                }

                LogUtils.logDebug(TAG, "AppsAdapter-getView--positionx=" + position);
                // A recycled type 1 row only gets its mini icon image and miniIconInfo rebound. The
                // touch listener set when the row was first built is kept, along with the position
                // it captured.
                if (convertView != null) {
                    if (viewType == 1) {
                        this.miniIconInfo = item;
                        miniIconView = (ImageView) layout.findViewById(R.id.mini_icon);
                        FreeFormIconManager.getInstance(this.context).setMiniIconForMultiIcon(miniIconView, item.getPackageName(), item.unreadCount);
                        return layout;
                    }

                    // The recycled ItemIcon already carries its holder; the binding below writes
                    // through the ItemIcon directly.
                    IconViewHolder holder = (IconViewHolder) itemIcon.getTag();
                } else {
                    if (item.isSelected) {
                        LogUtils.logDebug(TAG, "AppsAdapter is mini icon");
                        // miniIconInfo is set whenever a mini icon row is bound.
                        // clearMiniIcon and the tap and open paths below rely on it to find that
                        // entry in onApps.
                        this.miniIconInfo = item;
                        layout = (RelativeLayout) this.inflater.inflate(R.layout.social_list_freeform_miniicon, parent, false);
                        miniIconView = (ImageView) layout.findViewById(R.id.mini_icon);
                        FreeFormIconManager.getInstance(this.context).setMiniIconForMultiIcon(miniIconView, item.getPackageName(), item.unreadCount);
                        // Showing a mini row marks the notification visible; every path that
                        // removes the row sets it back to false.
                        FreeFormIconManager.getInstance(this.context).setNotificationVisible(true);
                        // Returns true for every event, including ignored ones, so the row keeps
                        // receiving the rest of the gesture. Touches do nothing while a drag is
                        // running or in children mode.
                        miniIconView.setOnTouchListener(new OnTouchListener() {
                            // Kept per listener, so each mini row measures its own tap duration.
                            long downTime;
                            public boolean onTouch(View touchedView, MotionEvent event) {
                                if (messageListIconMoveable) {
                                    return true;
                                } else if (SmartMultWindowUtils.isChildrenMode(context)) {
                                    return true;
                                } else {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            downPoint.x = event.getRawX();
                                            downPoint.y = event.getRawY();
                                            downTime = System.currentTimeMillis();
                                            LogUtils.logDebug(TAG, "minimizeIcon.setOnTouchListener--ACTION_DOWN");
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            upPoint.x = event.getRawX();
                                            upPoint.y = event.getRawY();
                                            float distance = pointDistance(downPoint, upPoint);
                                            LogUtils.logDebug(TAG, "minimizeIcon ontouch -> ACTION_UP distance = " + distance + ", System.currentTimeMillis() - actionDownTime" + (System.currentTimeMillis() - downTime));
                                            LogUtils.logDebug(TAG, "FreeFormIconManager.getInstance(mContext).getmTouchSlop():" + FreeFormIconManager.getInstance(FloatWindowBigView.this.context).getTouchSlop());
                                            // a short tap restores the minimized freeform window
                                            if (distance < (float) FreeFormIconManager.getInstance(FloatWindowBigView.this.context).getTouchSlop() && System.currentTimeMillis() - downTime < 1000L) {
                                                LogUtils.logDebug(TAG, "minimizeIcon ontouch -> ACTION_UP onclick...");
                                                FreeFormIconManager.getInstance(context).restoreFreeForm();
                                                // indexOf gives -1 when the entry is already gone,
                                                // and the guard skips the removal in that case.
                                                int miniIconPosition = onApps.indexOf(miniIconInfo);
                                                if (miniIconPosition >= 0) {
                                                    onApps.remove(miniIconPosition);
                                                }

                                                LogUtils.logDebug(TAG, "minimizeIcon--clicked--miniIconPosition=" + miniIconPosition);
                                                String key = miniIconInfo.getPackageName() + ":" + miniIconInfo.unreadCount;
                                                onAppsMap.remove(key);
                                                FreeFormFloatMessageWindowManager.getInstance(context).removeMsgInfo(key);
                                                miniIconInfo = null;
                                                FreeFormIconManager.getInstance(context).setNotificationVisible(false);
                                                notifyListDataUpdate();
                                                if (FreeFormMyWindowManager.getBgView() != null) {
                                                    LogUtils.logDebug(TAG, "SETINVISIABLE");
                                                    FreeFormMyWindowManager.hideBigWindow();
                                                }

                                                // The delay lets the hide above take effect before
                                                // message 37 decides whether to show the message
                                                // icon.
                                                handler.sendEmptyMessageDelayed(37, 100L);
                                            } else {
                                                LogUtils.logDebug(TAG, "minimizeIcon.setOnTouchListener--ACTION_UP");
                                                String currentPackageName = SmartMultWindowUtils.getCurrentRunningPkgName(context);
                                                LogUtils.logDebug(TAG, "ACTION_UP--currentPackageName:" + currentPackageName);
                                                if (FreeFormFloatMessageWindowManager.getInstance(context).isVivoFreeformFullscreenApp()) {
                                                    LogUtils.logDebug(TAG, "minimizeIcon.setOnTouchListener--ACTION_UP--isVivoFreeeformFullscreenApp");
                                                }

                                                if (FreeFormMyWindowManager.getBgView() != null) {
                                                    Handler bgHandler = FreeFormMyWindowManager.getBgView().getHandler();
                                                    if (bgHandler != null) {
                                                        bgHandler.sendEmptyMessage(33);
                                                    }
                                                }
                                            }
                                            break;
                                        case MotionEvent.ACTION_MOVE:
                                            // Bounds-checks the captured position against the
                                            // current list size before indexing, because the list
                                            // may have shrunk since the row was built.
                                            if (onApps != null && onApps.size() - 1 >= position && position >= 0) {
                                                movePoint.x = event.getRawX();
                                                movePoint.y = event.getRawY();
                                                LogUtils.logDebug(TAG, "minimizeIcon.setOnTouchListener--ACTION_MOVE");
                                                String packageName = "";
                                                // start dragging once moved farther than 5dp
                                                if (pointDistance(movePoint, downPoint) > SmartMultWindowUtils.dpToPx(context, 5.0F)) {
                                                    Handler bgHandler;
                                                    if (!isVerticalList) {
                                                        if (onApps.get(position).resolveInfo.activityInfo != null) {
                                                            packageName = onApps.get(position).resolveInfo.activityInfo.packageName;
                                                        }

                                                        FreeFormMyWindowManager.getBgView().setMirrorData(
                                                                FreeFormFloatMessageWindowManager.getInstance(context).getMsgAppIcon(packageName, onApps.get(position).unreadCount),
                                                                onApps.get(position).position, packageName, onApps.get(position).unreadCount);
                                                        if (FreeFormMyWindowManager.getBgView() != null) {
                                                            bgHandler = FreeFormMyWindowManager.getBgView().getHandler();
                                                            if (bgHandler != null) {
                                                                bgHandler.sendEmptyMessage(26);
                                                            }
                                                        }
                                                    } else {
                                                        LogUtils.logDebug(TAG, "mItemIcon.setOnTouchListener-move-positionx=" + position);
                                                        if (onApps.get(position).resolveInfo.activityInfo != null) {
                                                            packageName = onApps.get(position).resolveInfo.activityInfo.packageName;
                                                        }

                                                        FreeFormMyWindowManager.getBgView().setMirrorData(
                                                                FreeFormFloatMessageWindowManager.getInstance(context).getMsgAppIcon(packageName, onApps.get(position).unreadCount),
                                                                onApps.get(position).position, packageName, onApps.get(position).unreadCount);
                                                        if (FreeFormMyWindowManager.getBgView() != null) {
                                                            bgHandler = FreeFormMyWindowManager.getBgView().getHandler();
                                                            if (bgHandler != null) {
                                                                bgHandler.sendEmptyMessage(26);
                                                            }
                                                        }
                                                    }

                                                    // Records the dragged row so message 27 can show it
                                                    // again and message 28 can remove it. The moveable
                                                    // flag then blocks all rows and the cancel button
                                                    // until it is cleared.
                                                    movingView = touchedView;
                                                    curHidePosition = position;
                                                    curHidePackageName = packageName;
                                                    touchedView.setVisibility(View.INVISIBLE);
                                                    messageListIconMoveable = true;
                                                    cancelButton.setEnabled(!messageListIconMoveable);
                                                }
                                            }
                                            break;
                                    }

                                    return true;
                                }
                            }
                        });
                        layout.setVisibility(View.VISIBLE);
                        return layout;
                    }

                    // The row layout is chosen by the list orientation at inflate time, and
                    // recycled rows keep the one they were built with.
                    if (isVerticalList) {
                        itemIcon = (ItemIcon) this.inflater.inflate(R.layout.social_list_item, parent, false);
                    } else {
                        itemIcon = (ItemIcon) this.inflater.inflate(R.layout.social_list_item_horizontal, parent, false);
                    }

                    IconViewHolder holder = new IconViewHolder();
                    holder.iconView = itemIcon.iconView;
                    holder.secondaryIconView = itemIcon.secondaryIconView;
                    holder.titleView = itemIcon.titleView;
                    itemIcon.setTag(holder);
                }

                // Shared binding for both new and recycled message rows.
                Drawable drawable = null;
                ResolveInfo appResolveInfo = this.appInfos.get(position).resolveInfo;
                int appMirrorType = this.appInfos.get(position).unreadCount;
                String appPackageName;
                if (appResolveInfo != null && appResolveInfo.activityInfo != null) {
                    appPackageName = this.appInfos.get(position).resolveInfo.activityInfo.packageName;
                } else {
                    appPackageName = "";
                }

                Bitmap iconBitmap;
                // With a null resolveInfo the row gets no icon, head, listener or count, and is
                // only made visible.
                if (appResolveInfo != null) {
                    // A mirror type of 0 uses the loader's icon, falling back to the activity
                    // icon; 1 uses the mirror drawable. Any other value leaves drawable null, so
                    // setIcon is skipped and a recycled row keeps its previous image.
                    if (appMirrorType == 0) {
                        if (appResolveInfo.activityInfo != null) {
                            drawable = appResolveInfo.activityInfo.loadIcon(this.context.getPackageManager());
                        }

                        if (iconLoader != null && appResolveInfo.activityInfo != null) {
                            iconBitmap = iconLoader.getIcon(appResolveInfo);
                            if (iconBitmap != null) {
                                drawable = new BitmapDrawable(this.context.getResources(), iconBitmap);
                            }
                        }
                    } else if (appMirrorType == 1) {
                        drawable = getMirrorDrawable(appPackageName, appResolveInfo);
                    }

                    itemIcon.setAlpha(1.0F);
                    if (drawable != null) {
                        itemIcon.setIcon(drawable);
                    }

                    // Fixed items always show the locked head. Others show their own icon if set,
                    // or the default head.
                    if (this.appInfos.get(position).isFixed) {
                        itemIcon.setMsgHead(R.drawable.float_msg_head_locked);
                    } else {
                        Icon headIcon = this.appInfos.get(position).icon;
                        if (headIcon != null) {
                            itemIcon.setMsgHead(headIcon);
                        } else {
                            itemIcon.setMsgHead(R.drawable.float_msg_head_default);
                        }
                    }

                    // A new listener is set on every bind, so the position captured here is always
                    // the current one for message rows.
                    itemIcon.setOnTouchListener(new OnTouchListener() {

                        public boolean onTouch(View touchedView, MotionEvent event) {
                            if (messageListIconMoveable) {
                                return true;
                            } else if (SmartMultWindowUtils.isChildrenMode(context)) {
                                return true;
                            } else {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        downPoint.x = event.getRawX();
                                        downPoint.y = event.getRawY();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        LogUtils.logDebug(TAG, "mItemIcon.setOnTouchListener--ACTION_UP");
                                        String currentPackageName = SmartMultWindowUtils.getCurrentRunningPkgName(context);
                                        LogUtils.logDebug(TAG, "ACTION_UP--currentPackageName:" + currentPackageName);
                                        boolean fullscreenApp = FreeFormFloatMessageWindowManager.getInstance(context).isVivoFreeformFullscreenApp();
                                        if (fullscreenApp) {
                                            LogUtils.logDebug(TAG, "mItemIcon.setOnTouchListener--ACTION_UP--isVivoFreeeformFullscreenApp");
                                        }

                                        if (FreeFormMyWindowManager.getBgView() != null) {
                                            Handler bgHandler = FreeFormMyWindowManager.getBgView().getHandler();
                                            if (bgHandler != null) {
                                                bgHandler.sendEmptyMessage(33);
                                            }
                                        }

                                        // Reached only when no drag has started, because a drag
                                        // sets the moveable flag and ends the gesture at the check
                                        // above, so any such release opens the app.
                                        int size = onApps.size();
                                        if (size <= 0) {
                                            return true;
                                        }

                                        // Clamps the captured position into [0, size-1]; for
                                        // example, position 4 with 3 items uses index 2.
                                        int index = position;
                                        if (index >= size) {
                                            index = size - 1;
                                        }

                                        if (index < 0) {
                                            index = 0;
                                        }

                                        ResolveInfo resolveInfo = onApps.get(index).resolveInfo;
                                        PendingIntent contentIntent = onApps.get(index).contentIntent;
                                        String packageName;
                                        if (resolveInfo.activityInfo != null) {
                                            packageName = resolveInfo.activityInfo.packageName;
                                        } else {
                                            packageName = "";
                                        }

                                        // An uninstalled package removes the window with animation
                                        // and leaves its entry in the list.
                                        if (!SmartMultWindowUtils.isPackageInstalled(packageManager, packageName)) {
                                            LogUtils.logError(TAG, "App:" + packageName + " isn't installed, please check.");
                                            FreeFormMyWindowManager.removeBigWindowWithAnimation();
                                            return true;
                                        }

                                        String className;
                                        if (resolveInfo.activityInfo != null) {
                                            className = resolveInfo.activityInfo.name;
                                        } else {
                                            className = "";
                                        }

                                        int mirrorType = onApps.get(index).unreadCount;
                                        ComponentName componentName = new ComponentName(packageName, className);
                                        // The app is started in freeform only when the
                                        // fullscreen-app check holds, but the entry is removed
                                        // either way.
                                        if (fullscreenApp) {
                                            FreeFormFloatMessageWindowManager.getInstance(context).startAppInFreeform(contentIntent, packageName, componentName, mirrorType);
                                        }
                                        // The mirror type is read before the removal so the map
                                        // key can still be built from it.
                                        int removedMirrorType = onApps.get(index).unreadCount;
                                        onApps.remove(index);
                                        LogUtils.logDebug(TAG, "mItemIcon--ONTOUCHUP--positionx=" + index);
                                        String key = packageName + ":" + removedMirrorType;
                                        onAppsMap.remove(key);
                                        // Opening a message app also drops the mini icon entry,
                                        // the same way clearMiniIcon does, since the freeform slot
                                        // is being reused.
                                        if (miniIconInfo != null && onApps.indexOf(miniIconInfo) >= 0) {
                                            int miniIconPosition = onApps.indexOf(miniIconInfo);
                                            LogUtils.logDebug(TAG, "Normal ItemIcon clicked to freeform mode, need to remove miniIcon miniIconInfo=" + miniIconInfo + " miniIconPosition:" + miniIconPosition + " miniIconInfo:" + miniIconInfo + " onApps:" + onApps);
                                            onApps.remove(miniIconPosition);
                                            String miniKey = miniIconInfo.getPackageName() + ":" + miniIconInfo.unreadCount;
                                            onAppsMap.remove(miniKey);
                                            FreeFormFloatMessageWindowManager.getInstance(context).removeMsgInfo(miniKey);
                                            miniIconInfo = null;
                                            FreeFormIconManager.getInstance(context).setNotificationVisible(false);
                                        }

                                        notifyListDataUpdate();
                                        if (FreeFormMyWindowManager.getBgView() != null) {
                                            LogUtils.logDebug(TAG, "SETINVISIABLE");
                                            FreeFormMyWindowManager.hideBigWindow();
                                        }

                                        // Re-showing the message icon is scheduled only when
                                        // entries remain.
                                        if (onApps.size() >= 1) {
                                            handler.sendEmptyMessageDelayed(37, 100L);
                                        }
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        if (onApps != null && onApps.size() - 1 >= position && position >= 0) {
                                            movePoint.x = event.getRawX();
                                            movePoint.y = event.getRawY();
                                            // Uses the same 5 dp drag threshold as the mini icon
                                            // rows.
                                            if (pointDistance(movePoint, downPoint) > SmartMultWindowUtils.dpToPx(context, 5.0F)) {
                                                String dragPackageName;
                                                if (!isVerticalList) {
                                                    if (onApps.get(position).resolveInfo.activityInfo != null) {
                                                        dragPackageName = onApps.get(position).resolveInfo.activityInfo.packageName;
                                                    } else {
                                                        dragPackageName = "";
                                                    }

                                                    FreeFormMyWindowManager.getBgView().setMirrorData(
                                                            FreeFormFloatMessageWindowManager.getInstance(context).getMsgAppIcon(dragPackageName, onApps.get(position).unreadCount),
                                                            onApps.get(position).position, dragPackageName, onApps.get(position).unreadCount);
                                                    if (FreeFormMyWindowManager.getBgView() != null) {
                                                        Handler bgHandler = FreeFormMyWindowManager.getBgView().getHandler();
                                                        if (bgHandler != null) {
                                                            bgHandler.sendEmptyMessage(26);
                                                        }
                                                    }
                                                } else {
                                                    LogUtils.logDebug(TAG, "mItemIcon.setOnTouchListener-move-positionx=" + position);
                                                    if (onApps.get(position).resolveInfo.activityInfo != null) {
                                                        dragPackageName = onApps.get(position).resolveInfo.activityInfo.packageName;
                                                    } else {
                                                        dragPackageName = "";
                                                    }

                                                    FreeFormMyWindowManager.getBgView().setMirrorData(
                                                            FreeFormFloatMessageWindowManager.getInstance(context).getMsgAppIcon(dragPackageName, onApps.get(position).unreadCount),
                                                            onApps.get(position).position, dragPackageName, onApps.get(position).unreadCount);
                                                    if (FreeFormMyWindowManager.getBgView() != null) {
                                                        Handler bgHandler = FreeFormMyWindowManager.getBgView().getHandler();
                                                        if (bgHandler != null) {
                                                            bgHandler.sendEmptyMessage(26);
                                                        }
                                                    }
                                                }

                                                // Uses the same drag bookkeeping as the mini icon
                                                // rows, which messages 27 and 28 later read.
                                                movingView = touchedView;
                                                curHidePosition = position;
                                                curHidePackageName = dragPackageName;
                                                touchedView.setVisibility(View.INVISIBLE);
                                                messageListIconMoveable = true;
                                                cancelButton.setEnabled(!messageListIconMoveable);
                                            }
                                        }
                                }

                                return true;
                            }
                        }
                    });
                    if (this.appInfos.get(position).resolveInfo.activityInfo != null) {
                        appPackageName = this.appInfos.get(position).resolveInfo.activityInfo.packageName;
                    } else {
                        appPackageName = "";
                    }

                    LogUtils.logDebug(TAG, "AppsAdapter---mirrorType=" + appMirrorType);
                    // Uses the same "package:unreadCount" key as the map, so the count belongs to
                    // this package and mirror type.
                    String pkgNameAndInstanceID = appPackageName + ":" + appMirrorType;
                    Integer notificationNum = onAppsMap.get(pkgNameAndInstanceID);
                    // When no count is stored, setNotificationNum is skipped and a recycled row
                    // keeps its previous number.
                    if (notificationNum != null) {
                        itemIcon.setNotificationNum(notificationNum);
                    } else {
                        LogUtils.logDebug(TAG, "get notification number null, pkgNameAndInstanceID:" + pkgNameAndInstanceID);
                    }
                }

                // Both new and recycled message rows are forced visible, undoing the INVISIBLE set
                // when a drag starts.
                itemIcon.setVisibility(View.VISIBLE);
                return itemIcon;
            }
        }
    }
}
