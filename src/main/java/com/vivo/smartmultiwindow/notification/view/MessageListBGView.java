/*
 * Shows a translucent floating copy of a message icon, with an optional count badge, that follows
 * the finger while it is dragged across this background layout. The caller stores the icon, count,
 * tag and position with setMirrorData, then posts MSG_MIRROR_START_DRAG to the handler from
 * getHandler, which adds the copy to the WindowManager centered on the ACTION_DOWN point.
 * dispatchTouchEvent moves the copy on each ACTION_MOVE. On release it either drops the message
 * into the delete zone or sends a mode or list message to the message list view's handler,
 * depending on whether freeform is enabled. releaseRes then removes the copy and resets the stored
 * data.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.statistics.EventReporter;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;
import java.util.UUID;

public class MessageListBGView extends RelativeLayout {
    private static String TAG = "MessageListBGView";

    /**
     * MSG_MIRROR_START_DRAG and MSG_MIRROR_RELEASE are handled by this view's own handler; the
     * other three codes are only sent to the message list view's handler.
     */
    private static final int MSG_MIRROR_START_DRAG = 26;
    private static final int MSG_MODE_ACTIV = 27;
    private static final int MSG_DELETE_MSG = 28;
    private static final int MSG_LIST_ALLVIEW = 30;
    private static final int MSG_MIRROR_RELEASE = 33;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private Context context;
    private RelativeLayout dragView;
    private ImageView mirrorIcon; // Drag phantom
    private Drawable mirrorImage; // phantom icon
    private int notiNum; // Number of messages
    private String notiTag; // Message tag
    /**
     * Reset to -1 by releaseRes; passed with notiTag to markMessageShown when the icon is dropped
     * in the delete zone.
     */
    private int notiPosition = -1; // Message location
    private TextView notiNumView; // Number of message bubbles
    private Handler handler;
    /**
     * Finger position at ACTION_DOWN, left unchanged during moves so the start-drag message can
     * center the phantom where the touch began.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Latest finger position in screen coordinates, refreshed on down, on moves while the phantom
     * is shown, and on up.
     */
    private float xInScreen;
    private float yInScreen;
    private boolean isDragging = false;
    /**
     * True between addView and removeView; guards moving, adding and removing the phantom window.
     */
    private boolean isAddedToWindow;
    /**
     * Set only through setStartModeAsActive and read only for ACTION_OUTSIDE.
     */
    private boolean startModeActive;
    /**
     * Supplies the divider position that the release point is compared with when freeform is
     * enabled.
     */
    private SystemServicesProxy dividerController = null;

    /**
     * All three constructors run initViews, so the phantom view, its window parameters and the
     * handler exist before any touch arrives.
     */
    public MessageListBGView(Context context) {
        super(context, null);
        initViews(context);
    }

    public MessageListBGView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews(context);
    }

    public MessageListBGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Calculate the center point
     */
    private Point computeCenterPoint(View icon, int rawX, int rawY, int overLayOffset0, int overLayOffset1) {
        // Mirror image coordinates
        float left = icon.getX();
        float top = icon.getTop();

        // Mirror image width and height
        int iconW = icon.getWidth();
        int iconH = icon.getHeight();

        // With the offsets passed as half the icon size, the offset and iconW / 2 cancel, so the
        // result is the finger point: for a 101-pixel icon the offset is (int) 50.5 = 50 and 101 /
        // 2 = 50, so rawX 300 gives centerX 300.
        int centerX = rawX - overLayOffset0 + iconW / 2; // Finger X coordinate - offset + half the icon width
        int centerY = rawY - overLayOffset1 + iconH / 2;

        Point point = new Point();
        point.x = centerX;
        point.y = centerY;

        LogUtils.logVerbose(TAG, "rawX=" + rawX);
        LogUtils.logVerbose(TAG, "rawY=" + rawY);
        LogUtils.logVerbose(TAG, "x=" + overLayOffset0);
        LogUtils.logVerbose(TAG, "y=" + overLayOffset1);
        LogUtils.logVerbose(TAG, "vh=" + iconH);
        LogUtils.logVerbose(TAG, "vW=" + iconW);
        return point;
    }

    /**
     * Moves the phantom window to the given top-left screen offset; skipped until the view is
     * added, because updateViewLayout needs a view already attached to the WindowManager.
     */
    private void moveFloatView(int moveX, int moveY) {
        if (isAddedToWindow) {
            LogUtils.logVerbose(TAG, "onDragFloatMsgView-moveX=" + moveX);
            LogUtils.logVerbose(TAG, "onDragFloatMsgView-moveY=" + moveY);
            windowParams.x = moveX;
            windowParams.y = moveY;
            windowManager.updateViewLayout(dragView, windowParams);
        }
    }

    /**
     * Inflate the phantom view and set up its window parameters and handler
     */
    private void initViews(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        // Inflated without a parent so the phantom can be added as its own window rather than
        // inside this layout.
        dragView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.float_msg_mirror_image, null);
        notiNumView = (TextView) dragView.findViewById(R.id.mirror_notification_num);
        mirrorIcon = (ImageView) dragView.findViewById(R.id.mirror_icon);
        // Set the width and height of the mirror
        ViewGroup.LayoutParams layoutParams = mirrorIcon.getLayoutParams();
        // Forces a square icon, using the message icon width for both sides; the start-drag
        // positioning reads these layout sizes.
        layoutParams.width = this.context.getResources().getDimensionPixelSize(R.dimen.message_icon_width);
        layoutParams.height = layoutParams.width;
        mirrorIcon.setLayoutParams(layoutParams);

        initWindowParams();
        initHandler();
        // Fetched once, on first init.
        if (dividerController == null) {
            dividerController = SystemServicesProxy.getInstance(this.context);
        }
    }

    /**
     * Only stores the offset; it takes effect when the view is next added or its layout is
     * updated.
     */
    private void setWindowPosition(int x, int y) {
        if (windowParams != null) {
            windowParams.x = x;
            windowParams.y = y;
        }
    }

    /**
     * Create a new handler
     */
    private void initHandler() {
        if (handler == null) {
            // Created with the no-argument constructor, so its messages run on the looper of the
            // thread that builds this view.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_MIRROR_START_DRAG:
                            // Reads the data stored by setMirrorData, so that call must come
                            // before this message.
                            setMirrorImage();
                            ViewGroup.LayoutParams iconParams = mirrorIcon.getLayoutParams();
                            LogUtils.logVerbose(TAG,
                                    "initHandler--mMirrorIcon.getWidth()=" + iconParams.width);
                            LogUtils.logVerbose(TAG,
                                    "initHandler--mMirrorIcon.getHeight()=" + iconParams.height);
                            // Centers the phantom on the down point: for a 144-pixel icon and
                            // downRawX 500, x = 500 - 72 = 428. The position is set before addView
                            // so the window appears in place.
                            setWindowPosition((int) (downRawX - iconParams.width * 0.5), (int) (downRawY - iconParams.height * 0.5));
                            addDragImageToWindow();
                            dragView.setVisibility(View.VISIBLE);
                            break;
                        case MSG_MIRROR_RELEASE:
                            releaseRes();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Set the mirror image
     */
    private void setMirrorImage() {
        // A null drawable keeps whatever image the icon already shows.
        if (mirrorImage != null) {
            mirrorIcon.setImageDrawable(mirrorImage);
        }
        LogUtils.logDebug(TAG, "draw setMirrorImage--mNotiNum=" + notiNum);
        if (notiNumView == null) {
            LogUtils.logError(TAG,
                    "VivoMultiWindowAppException-setMirrorImage-mTextNotiNum is null , return.");
            return;
        }
        // A zero or negative count hides the badge. A positive count uses a generated bitmap as
        // the badge background, and the view is sized to match that bitmap.
        if (notiNum <= 0) {
            notiNumView.setText(null);
            notiNumView.setVisibility(View.GONE);
            return;
        }
        Bitmap backBmp = IconProcessUtils.createBadgeBitmap(notiNum, context);
        notiNumView.setWidth(backBmp.getWidth());
        notiNumView.setHeight(backBmp.getHeight());
        Drawable backDrawable = new BitmapDrawable(context.getResources(), backBmp);
        notiNumView.setBackground(backDrawable);
        notiNumView.setVisibility(View.VISIBLE);
    }

    private void addDragImageToWindow() {
        // The guard prevents a second addView of the same view, which the WindowManager rejects.
        if (!isAddedToWindow) {
            LogUtils.logVerbose(TAG, "addDragImageToWindowManager");
            windowManager.addView(dragView, windowParams);
            isAddedToWindow = true;
        }
    }

    /**
     * Rotations 0 and 180 count as portrait, which decides whether the release point's y or x is
     * compared with the divider.
     */
    private boolean isPortrait3() {
        return (windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0)
                || (windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180);
    }

    /**
     * Initialize the phantom view location
     */
    private void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = 2038;
        windowParams.format = PixelFormat.TRANSLUCENT;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which is
        // why every placement subtracts half the icon size from the finger point.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;

        windowParams.x = 0;
        windowParams.y = 0;

        windowParams.alpha = 0.55f;

        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The phantom neither takes focus nor receives touches, so the gesture keeps reaching this
        // layout beneath it while the copy follows the finger.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Hidden until the start-drag message makes it visible.
        dragView.setVisibility(View.GONE);
    }

    /**
     * Removes the phantom window if it is shown, clears the data from setMirrorData and tells the
     * float message manager the float message is not visible. Runs at every drag end, and a repeat
     * call only repeats the reset.
     */
    private void releaseRes() {
        LogUtils.logVerbose(TAG, "releaseRes");
        removeDragImageFromWindow();
        notiNum = 0;

        notiTag = "";
        mirrorImage = null;

        notiPosition = -1;
        clearPendingState();
    }

    private void removeDragImageFromWindow() {
        if (dragView != null && isAddedToWindow) {
            windowManager.removeView(dragView);
            isAddedToWindow = false;
        }
    }

    private void clearPendingState() {
        FloatMessageWindowManager.getInstance(context).setFloatMsgVisible(false);
    }

    /**
     * Update the MessageListBG value
     */
    public void setMirrorData(Drawable drawable, int count, String tag, int pos) {
        // Only stores the values; nothing is drawn until MSG_MIRROR_START_DRAG reaches the
        // handler.
        mirrorImage = drawable;
        notiNum = count;

        notiTag = tag;
        notiPosition = pos;
    }

    public boolean isAddedToWindow() {
        return isAddedToWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Sets the shared flag that later ACTION_MOVE events require, and records the down
            // point both for the start-drag message and as the current position.
            case MotionEvent.ACTION_DOWN:
                FloatMessageWindowManager.getInstance(context).isMiniLauncherVisible = true;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                LogUtils.logDebug(TAG, "ACTION_DOWN - point xInScreen=" + xInScreen + ", yInScreen=" + yInScreen);
                // In multi-display flip mode, a touch outside the on-screen rectangle of the
                // list_window view hides the big window.
                if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) {
                    View windowView = findViewById(R.id.list_window);
                    if (null != windowView) {
                        int[] location = new int[2];
                        windowView.getLocationOnScreen(location);
                        Rect bigWindowRect = new Rect(location[0], location[1], location[0] + windowView.getWidth(),
                                location[1] + windowView.getHeight());
                        if (!bigWindowRect.contains((int) xInScreen, (int) yInScreen)) {
                            MyWindowManager.setBigWindowVisible(
                                    false, 0, true);
                            LogUtils.logVerbose(TAG,
                                    "MSG_LIST_BG-dispatchTouchEvent-DOWN- not pointInView x=" + event.getX() + " y=" + event.getY() + " rect=" + bigWindowRect);
                        }
                    }
                }
                // Without freeform, the float message manager receives the touch point as the icon
                // position.
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    FloatMessageWindowManager.getInstance(context).setIconPosition((int) xInScreen, (int) yInScreen);
                }
                // Has effect only if the phantom is already in the window.
                moveFloatView(
                        (int) (xInScreen - ((double) mirrorIcon.getWidth() * 0.5)),
                        (int) (yInScreen - ((double) mirrorIcon.getHeight() * 0.5)));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                LogUtils.logDebug(TAG, "ACTION_POINTER_DOWN-");
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until an ACTION_DOWN sets the flag, and again after up,
                // pointer-up or cancel clears it.
                if (!FloatMessageWindowManager.getInstance(context).isMiniLauncherVisible) {
                    LogUtils.logDebug(TAG, "ACTION_MOVE-mIsViewOnTouch false, return");
                    break;
                }
                // In multi-display flip mode, moves go straight to normal dispatch without moving
                // the phantom.
                if (SmartMultWindowUtils.getMultiDisplayStateAfterInit() && MyWindowManager.isFlipMode()) {
                    break;
                }
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    if (isAddedToWindow) {
                        xInScreen = event.getRawX();
                        yInScreen = event.getRawY();
                        LogUtils.logVerbose(TAG, "MSG_LIST_BG-dispatchTouchEvent-xInScreen=" + xInScreen);
                        LogUtils.logVerbose(TAG, "MSG_LIST_BG-dispatchTouchEvent-yInScreen=" + yInScreen);
                        // The center point equals the finger point, as computeCenterPoint shows.
                        // It decides between the highlighted and the normal delete zone, which is
                        // then laid out and shown.
                        Point centerPoint = computeCenterPoint(mirrorIcon, (int) event.getRawX(), (int) event.getRawY(), (int) ((double) mirrorIcon.getWidth() * 0.5), (int) ((double) mirrorIcon.getHeight() * 0.5));
                        if (FloatMessageWindowManager.getInstance(context).isWithinDeleteZone(centerPoint.x, centerPoint.y)) {
                            FloatMessageWindowManager.getInstance(context).highlightDeleteZone();
                        } else {
                            FloatMessageWindowManager.getInstance(context).showDeleteZone();
                        }
                        FloatMessageWindowManager.getInstance(context).layoutDeleteZone();
                        FloatMessageWindowManager.getInstance(context).setFloatMsgVisible(true);
                    }
                } else if (isAddedToWindow) {
                    xInScreen = event.getRawX();
                    yInScreen = event.getRawY();
                }
                LogUtils.logDebug(TAG, "ACTION_MOVE-mMirrorIcon.getWidth()=" + mirrorIcon.getWidth() +
                        ", point xInScreen=" + xInScreen + ", yInScreen=" + yInScreen);
                moveFloatView(
                        (int) (xInScreen - ((double) mirrorIcon.getWidth() * 0.5)),
                        (int) (yInScreen - ((double) mirrorIcon.getHeight() * 0.5)));
                // Once the phantom is shown, the move is consumed here and child views never
                // receive it; otherwise it falls through to normal dispatch.
                if (isAddedToWindow()) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                LogUtils.logDebug(TAG, "ACTION_UP-mMirrorIcon.getWidth()=" + mirrorIcon.getWidth() +
                        ", point xInScreen=" + xInScreen + ", yInScreen=" + yInScreen);
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    if (isAddedToWindow) {
                        Point centerPoint = computeCenterPoint(mirrorIcon, (int) event.getRawX(), (int) event.getRawY(), (int) ((double) mirrorIcon.getWidth() * 0.5), (int) ((double) mirrorIcon.getHeight() * 0.5));
                        // Dropped in the delete zone: the float message is hidden, the tag and
                        // position are marked, and the list view is told to delete. Otherwise the
                        // list view gets the mode message.
                        if (FloatMessageWindowManager.getInstance(context).isWithinDeleteZone(centerPoint.x, centerPoint.y)) {
                            FloatMessageWindowManager.getInstance(context).setFloatMessageHide();
                            FloatMessageWindowManager.getInstance(context).markMessageShown(notiTag, notiPosition);
                            MyWindowManager.getMessageListView().getHandler().sendEmptyMessage(MSG_DELETE_MSG);
                            // The same map feeds both reports, and the uuid is added after the
                            // first, so only the second event carries it.
                            HashMap<String, String> data = new HashMap<>();
                            data.put("shield_message", "1");
                            if (StatsReporter.isUpload) {
                                LogUtils.logVerbose(TAG, "split_info:107246 -- shield icon : params = " + data);
                                EventReporter.getInstance(context).reportEvent("1072", "107246", System.currentTimeMillis(),
                                        System.currentTimeMillis(), 0L, 1, data);
                            }
                            LogUtils.logVerbose(TAG, "vcode_split_info:A330|10010 -- shield icon : params = " + data);
                            data.put("uuid", UUID.randomUUID().toString());
                            EventTransferProxy.singleEvent("A330", "A330|10010", System.currentTimeMillis(),
                                    0L, data);
                        } else {
                            LogUtils.logVerbose(TAG, "MESSAGE_MIRROR_MSG_ICON_UP--SEND");
                            MyWindowManager.getMessageListView().getHandler().sendEmptyMessage(MSG_MODE_ACTIV);
                        }
                        // Runs for either outcome, removing the phantom and clearing its data.
                        releaseRes();
                        FloatMessageWindowManager.getInstance(context).setFloatMsgVisible(false);
                    }
                } else if (isAddedToWindow) {
                    ViewGroup.LayoutParams layoutParams = mirrorIcon.getLayoutParams();
                    int value = dividerController.getDividerPosition();
                    LogUtils.logDebug(TAG, "ACTION_UP - divider value = " + value);
                    // Both thresholds are the icon's full layout size, not half of it.
                    int halfWidth = layoutParams.width;
                    int halfHeight = layoutParams.height;
                    LogUtils.logVerbose(TAG, "MessageListBG---isPortrait()=" + isPortrait3());
                    LogUtils.logVerbose(TAG, "MessageListBG---value=" + value);
                    LogUtils.logVerbose(TAG, "MessageListBG---W=" + halfWidth);
                    LogUtils.logVerbose(TAG, "MessageListBG---h=" + halfHeight);
                    // Stores the release point with the list view before its handler acts on the
                    // message sent below.
                    MyWindowManager.getMessageListView().setPendingPosition(1, xInScreen, yInScreen);
                    // A release farther from the divider than the icon size sends
                    // MSG_LIST_ALLVIEW, and a closer one sends MSG_MODE_ACTIV. The distance is
                    // measured along y in portrait and along x in landscape. Portrait example:
                    // divider 1200, icon 144, release y 1000 gives 200 > 144, so the list message
                    // is sent.
                    if (isPortrait3() ? (Math.abs(yInScreen - value) > halfHeight) : (Math.abs(xInScreen - value) > halfWidth)) {
                        MyWindowManager.getMessageListView().getHandler().sendEmptyMessage(MSG_LIST_ALLVIEW);
                    } else {
                        MyWindowManager.getMessageListView().getHandler().sendEmptyMessage(MSG_MODE_ACTIV);
                    }
                    releaseRes();
                }
                // Runs on every ACTION_UP, whether or not a phantom was shown, and the flag
                // cleared below makes later moves be ignored.
                if (MyWindowManager.getMessageListView() != null) {
                    MyWindowManager.getMessageListView().setMessageListIconMoveable(false);
                }
                FloatMessageWindowManager.getInstance(context).isMiniLauncherVisible = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                LogUtils.logDebug(TAG, "ACTION_POINTER_UP-");
                // A second finger lifting during the gesture ends it. The list view gets the mode
                // message, and the release is posted to this view's own handler, the one
                // getHandler returns.
                if (FloatMessageWindowManager.getInstance(context).isMiniLauncherVisible) {
                    FloatMessageWindowManager.getInstance(context).isMiniLauncherVisible = false;
                    LogUtils.logDebug(TAG, "ACTION_POINTER_UP-MESSAGE_MIRROR_MSG_ICON_UP");
                    MyWindowManager.getMessageListView().getHandler().sendEmptyMessage(MSG_MODE_ACTIV);
                    getHandler().sendEmptyMessage(MSG_MIRROR_RELEASE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Clears the flag, so later moves are ignored, and removes a shown phantom.
                FloatMessageWindowManager.getInstance(context).isMiniLauncherVisible = false;
                if (isAddedToWindow) {
                    releaseRes();
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
                // A touch outside removes the big full window with animation only while start mode
                // is set through setStartModeAsActive.
                if (startModeActive) {
                    MyWindowManager.removeBigFullWindowAsAnimate();
                }
                break;
            default:
                break;
        }
        // Every case except a consumed move ends in normal dispatch to children and onTouchEvent.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Get handler
     */
    @Override
    public Handler getHandler() {
        // Overrides View.getHandler so callers always get the handler built in initViews, whether
        // or not the view is attached, instead of the view's attach-time handler.
        if (handler != null) {
            return handler;
        } else {
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While isDragging is set, moves only update the position, up clears the flag, and every
        // event is consumed.
        if (isDragging && dragView != null) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    xInScreen = event.getRawX();
                    yInScreen = event.getRawY();
                    LogUtils.logVerbose(TAG, "MSG_LIST_BG-xInScreen=" + xInScreen);
                    LogUtils.logVerbose(TAG, "MSG_LIST_BG-yInScreen=" + yInScreen);
                    break;
                case MotionEvent.ACTION_UP:
                    isDragging = false;
                    break;
            }
            return true;
        }
        // An ACTION_UP that reaches this layout outside the bounds of the message list view hides
        // the big window and consumes the event. The second argument is 3 or -1, depending on
        // AppConfig.isFeatureEnabled().
        if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
            FloatWindowBigView windowBigView = MyWindowManager.getMessageListView();
            if (windowBigView != null && (event.getX() < windowBigView.getX() || event.getX() > windowBigView.getX() + windowBigView.getWidth()
                    || event.getY() < windowBigView.getY() || event.getY() > windowBigView.getY() + windowBigView.getHeight())) {
                MyWindowManager.setBigWindowVisible(
                        false, AppConfig.isFeatureEnabled() ? 3 : -1, true);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Read only when ACTION_OUTSIDE arrives in dispatchTouchEvent.
     */
    public void setStartModeAsActive(boolean value) {
        startModeActive = value;
    }
}
