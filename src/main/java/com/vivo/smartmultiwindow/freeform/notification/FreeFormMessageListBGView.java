/*
 * Drives a translucent overlay icon, with an optional count badge, that follows the finger while a
 * message icon is dragged. The drag runs in steps. A caller hands over the image data through
 * setMirrorData. ACTION_DOWN records the touch point. Handler message 26 then fills the icon,
 * places it centred on that point and adds it to the window manager. Each later move shifts the
 * overlay window, and on release the drop point decides which message the big view's handler gets,
 * before releaseRes removes the overlay and clears the data. Moves are gated by the shared
 * isFullScreen flag on FreeFormFloatMessageWindowManager, which ACTION_DOWN sets and every end
 * path clears.
 */
package com.vivo.smartmultiwindow.freeform.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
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

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class FreeFormMessageListBGView extends RelativeLayout {
    private static String logTag = "FreeFormMessageListBGView";
    private Context context;
    private WindowManager windowManager;
    private TextView mirrorNotiNumView;
    private ImageView mirrorIcon;
    private RelativeLayout mirrorContainer;
    private WindowManager.LayoutParams windowLayoutParams;
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    /**
     * True only while mirrorContainer is in the window manager; addToWindow and removeFromWindow
     * check it so neither runs twice.
     */
    private boolean isAddedToWindow;
    /**
     * Starts false and is only reset to false here, so onTouchEvent takes its first branch unless
     * other code sets it.
     */
    private boolean isTouchOnView = false;
    private Handler messageHandler;
    private Drawable mirrorDrawable;
    private int notiNum;
    private String mirrorText;
    /**
     * -1 is the value with no drag data, restored by releaseRes.
     */
    private int mirrorFlag = -1;
    private boolean startModeAsActive;
    private SystemServicesProxy systemServices = null;
    private BroadcastReceiver screenReceiver;
    private boolean screenReceiverRegistered;

    public FreeFormMessageListBGView(Context context) {
        super(context, null);
        initView(context);
    }

    public FreeFormMessageListBGView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        initView(context);
    }

    public FreeFormMessageListBGView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView(context);
    }

    public boolean isAddedToWindow() {
        return this.isAddedToWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {


        // Every case falls through to super.dispatchTouchEvent at the end, so child views still
        // see the event.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture clears the move gate and drops the overlay, so no stale icon
                // stays on screen.
                FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = false;
                if (this.isAddedToWindow) {
                    this.releaseRes();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                LogUtils.logDebug(logTag, "ACTION_POINTER_DOWN-");
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Opens the gate that ACTION_MOVE checks, and stores the down point that message
                // 26 later uses to place the new overlay.
                FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = true;

                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                moveX = motionEvent.getRawX();
                moveY = motionEvent.getRawY();
                LogUtils.logDebug(logTag, "ACTION_DOWN - point xInScreen=" + moveX + ", yInScreen=" + moveY);
                FreeFormFloatMessageWindowManager.getInstance(context).setDefaultPosition((int) moveX, (int) moveY);
                // Subtracting half the icon size centres the icon on the finger: with a 100px icon
                // and rawX 400 the window x is 350. Before message 26 has added the overlay,
                // moveWindow does nothing.
                this.moveWindow((int) (this.moveX - (double) this.mirrorIcon.getWidth() * 0.5D),
                        (int) (this.moveY - (double) this.mirrorIcon.getHeight() * 0.5D));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves arriving when the gate is closed pass straight to the superclass without
                // moving anything.
                if (!FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen) {
                    LogUtils.logDebug(logTag, "ACTION_MOVE-mIsViewOnTouch false, return");
                    return super.dispatchTouchEvent(motionEvent);
                }

                // With freeform off, a drag can end on the delete zone, so each move checks the
                // icon centre against it and highlights or resets the zone.
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    if (isAddedToWindow) {
                        moveX = motionEvent.getRawX();
                        moveY = motionEvent.getRawY();

                        LogUtils.logVerbose(logTag, "MSG_LIST_BG-dispatchTouchEvent-xInScreen=" + moveX);
                        LogUtils.logVerbose(logTag, "MSG_LIST_BG-dispatchTouchEvent-yInScreen=" + moveY);
                        // Passing half the icon size as the offset makes computeCenterPoint return
                        // the raw touch point itself. For example, a 100px icon at rawX 400 gives
                        // 400 - 50 + 50 = 400.
                        Point point = this.computeCenterPoint(mirrorIcon, (int) motionEvent.getRawX(),
                                (int) motionEvent.getRawY(), (int) (((double) mirrorIcon.getWidth()) * 0.5D),
                                (int) (((double) mirrorIcon.getHeight()) * 0.5D));
                        if (FreeFormFloatMessageWindowManager.getInstance(context).isWithinDeleteZone(point.x, point.y)) {
                            FreeFormFloatMessageWindowManager.getInstance(context).highlightDeleteZone();
                        } else {
                            FreeFormFloatMessageWindowManager.getInstance(context).resetDeleteZone();
                        }
                        FreeFormFloatMessageWindowManager.getInstance(context).initDeleteZonePosition();
                        FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(true);
                    }
                } else {
                    if (isAddedToWindow) {
                        this.moveX = motionEvent.getRawX();
                        this.moveY = motionEvent.getRawY();
                    }
                }

                LogUtils.logDebug(logTag, "ACTION_MOVE-mMirrorIcon.getWidth()=" + this.mirrorIcon.getWidth()
                        + ", point xInScreen=" + this.moveX + ", yInScreen=" + this.moveY);
                this.moveWindow((int) (this.moveX - (double) this.mirrorIcon.getWidth() * 0.5D),
                        (int) (this.moveY - (double) this.mirrorIcon.getHeight() * 0.5D));
                break;
            }
            case MotionEvent.ACTION_UP: {
                this.moveX = motionEvent.getRawX();
                this.moveY = motionEvent.getRawY();

                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    if (this.isAddedToWindow) {
                        Point point = this.computeCenterPoint(this.mirrorIcon,
                                (int) motionEvent.getRawX(), (int) motionEvent.getRawY(),
                                (int) (((double) this.mirrorIcon.getWidth()) * 0.5D), (int) (((double) this.mirrorIcon.getHeight()) * 0.5D));
                        // markAbandoned must run before releaseRes, which clears mirrorText and
                        // mirrorFlag. Message 28 follows a drop in the delete zone and message 27
                        // follows any other drop.
                        if (FreeFormFloatMessageWindowManager.getInstance(context).isWithinDeleteZone(point.x, point.y)) {
                            FreeFormFloatMessageWindowManager.getInstance(context).setHideByHandler();
                            FreeFormFloatMessageWindowManager.getInstance(context).markAbandoned(this.mirrorText, this.mirrorFlag);
                            FreeFormMyWindowManager.getBigView().getHandler().sendEmptyMessage(28);
                        } else {
                            LogUtils.logVerbose(logTag, "MESSAGE_MIRROR_MSG_ICON_UP--SEND");
                            FreeFormMyWindowManager.getBigView().getHandler().sendEmptyMessage(27);
                        }

                        this.releaseRes();
                        FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(false);
                    }
                } else {
                    if (this.isAddedToWindow) {
                        // Uses the layout size set in initView, not the measured size, so the
                        // threshold stays at the configured icon width.
                        ViewGroup.LayoutParams layoutParam = this.mirrorIcon.getLayoutParams();
                        int dividerValue = systemServices.getDividerPosition();
                        LogUtils.logDebug(logTag, "ACTION_UP - divider value = " + dividerValue);
                        int width = layoutParam.width;
                        int height = layoutParam.height;

                        LogUtils.logVerbose(logTag, "MessageListBG---isPortrait()=" + this.isPortrait2());
                        LogUtils.logVerbose(logTag, "MessageListBG---value=" + dividerValue);
                        LogUtils.logVerbose(logTag, "MessageListBG---W=" + width);
                        LogUtils.logVerbose(logTag, "MessageListBG---h=" + height);

                        // Released farther than one icon size from the divider
                        if (this.isPortrait2()) {
                            // In portrait, with the divider at 1200 and a 150px icon, releasing at
                            // y 1300 (distance 100) sends message 27, while releasing at y 1400
                            // (distance 200) sends message 30.
                            if (Math.abs(this.moveY - dividerValue) > height) {
                                FreeFormMyWindowManager.getBigView().getHandler().sendEmptyMessage(30);
                            } else {
                                FreeFormMyWindowManager.getBigView().getHandler().sendEmptyMessage(27);
                            }
                        } else if (Math.abs(this.moveX - dividerValue) <= width) {
                            FreeFormMyWindowManager.getBigView().getHandler().sendEmptyMessage(27);
                        } else {
                            FreeFormMyWindowManager.getBigView().getHandler().sendEmptyMessage(30);
                        }
                        this.releaseRes();
                    }
                }

                // Runs on every ACTION_UP, whether or not an overlay was shown, so the big view
                // stops treating its icon as moveable.
                if (FreeFormMyWindowManager.getBigView() != null) {
                    FreeFormMyWindowManager.getBigView().setMessageListIconMoveable(false);
                }
                FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                LogUtils.logDebug(logTag, "ACTION_POINTER_UP-");
                // A second finger lifting ends the drag only while the gate is open. The overlay
                // is then released through message 33 on this view's own handler rather than
                // directly.
                if (!FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen) {
                } else {
                    FreeFormFloatMessageWindowManager.getInstance(context).isFullScreen = false;
                    LogUtils.logDebug(logTag, "ACTION_POINTER_UP-MESSAGE_MIRROR_MSG_ICON_UP");
                    FreeFormMyWindowManager.getBigView().getHandler().sendEmptyMessage(27);
                    this.getHandler().sendEmptyMessage(33);
                }
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                // Outside touches close the big window only when the view was started in active
                // mode.
                if (startModeAsActive) {
                    FreeFormMyWindowManager.removeBigWindowWithAnimation();
                }
                break;
            }
        }

        return super.dispatchTouchEvent(motionEvent);
    }


    /**
     * Returns the private message handler instead of the one View supplies, so callers such as
     * ACTION_POINTER_UP reach messages 26 and 33 even before the view is attached. The
     * constructors create it through initHandler, so it is non-null after construction.
     */
    @Override
    public Handler getHandler() {
        Handler returnHandler;
        if (this.messageHandler != null) {
            returnHandler = this.messageHandler;
        } else {
            returnHandler = null;
        }

        return returnHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Outside a tracked drag, an ACTION_UP whose coordinates fall outside the big view's
        // bounds calls setBigWindowVisible and consumes the event; every other event goes to the
        // superclass.
        if (!this.isTouchOnView || this.mirrorContainer == null) {
            if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                FloatWindowBigView bigView = FreeFormMyWindowManager.getBigView();
                if (bigView != null && (motionEvent.getX() < bigView.getX()
                        || motionEvent.getX() > (bigView.getX() + (float) bigView.getWidth())
                        || motionEvent.getY() < bigView.getY()
                        || motionEvent.getY() > (bigView.getY() + (float) bigView.getHeight()))) {
                    FreeFormMyWindowManager.setBigWindowVisible(true, 3, true);
                    return true;
                }
            }

            return super.onTouchEvent(motionEvent);
        } else {
            // While a drag is tracked here, events are always consumed. A move only records the
            // position without moving the overlay, and an up only clears the tracking flag.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP: {
                    this.isTouchOnView = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    this.moveX = motionEvent.getRawX();
                    this.moveY = motionEvent.getRawY();
                    LogUtils.logVerbose(logTag, "MSG_LIST_BG-xInScreen=" + this.moveX);
                    LogUtils.logVerbose(logTag, "MSG_LIST_BG-yInScreen=" + this.moveY);
                }
            }

            return true;
        }
    }

    /**
     * Returns the centre of a view of this size whose top-left corner sits at (x - sx, y - sy).
     * The view's own position does not enter the result.
     */
    private Point computeCenterPoint(View view, int x, int y, int sx, int sy) {
        view.getX();
        view.getTop();
        int width = view.getWidth();
        int height = view.getHeight();
        int centerX = x - sx + width / 2;
        int centerY = y - sy + height / 2;
        Point point = new Point(centerX, centerY);
        LogUtils.logVerbose(logTag, "rawX=" + x);
        LogUtils.logVerbose(logTag, "rawY=" + y);
        LogUtils.logVerbose(logTag, "x=" + sx);
        LogUtils.logVerbose(logTag, "y=" + sy);
        LogUtils.logVerbose(logTag, "vh=" + height);
        LogUtils.logVerbose(logTag, "vW=" + width);
        return point;
    }

    /**
     * Both upright rotations count as portrait, and both 90 and 270 count as landscape. This picks
     * which axis ACTION_UP compares with the divider.
     */
    private boolean isPortrait2() {
        return this.windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0
                || this.windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180;
    }

    /**
     * Only the overlay container's window is moved; this view itself is not repositioned.
     */
    private void moveWindow(int x, int y) {
        if (this.isAddedToWindow) {
            LogUtils.logVerbose(logTag, "onDragFloatMsgView-moveX=" + x);
            LogUtils.logVerbose(logTag, "onDragFloatMsgView-moveY=" + y);
            this.windowLayoutParams.x = x;
            this.windowLayoutParams.y = y;
            this.windowManager.updateViewLayout(this.mirrorContainer, this.windowLayoutParams);
        }
    }

    /**
     * The mirror layout is inflated without a parent, because it is hosted in its own overlay
     * window rather than inside this view.
     */
    private void initView(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        RelativeLayout mMirrorContainer = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.float_msg_mirror_image, null);
        this.mirrorContainer = mMirrorContainer;
        TextView notiNumView = (TextView) mMirrorContainer.findViewById(R.id.mirror_notification_num);
        this.mirrorNotiNumView = notiNumView;

        ImageView icon = (ImageView) mirrorContainer.findViewById(R.id.mirror_icon);
        this.mirrorIcon = icon;
        ViewGroup.LayoutParams layoutParam = this.mirrorIcon.getLayoutParams();
        // The icon is forced square, with both sides set to message_icon_width. ACTION_UP's
        // divider test and message 26's placement both read these sizes.
        layoutParam.width = context.getResources().getDimensionPixelSize(R.dimen.message_icon_width);
        layoutParam.height = layoutParam.width;
        this.mirrorIcon.setLayoutParams(layoutParam);
        this.initLayoutParams();
        this.initHandler();
        // The handler and layout params are built here, so every constructor leaves the view ready
        // for message 26.
        if (systemServices == null)
            systemServices = SystemServicesProxy.getInstance(context);
    }

    /**
     * Changes only the stored params. They take effect when addToWindow or moveWindow passes them
     * to the window manager.
     */
    private void updateLayoutPosition(int x, int y) {
        if (this.windowLayoutParams != null) {
            this.windowLayoutParams.x = x;
            this.windowLayoutParams.y = y;
        }
    }

    private void initHandler() {
        if (this.messageHandler == null) {
            // The no-argument Handler binds to the looper of the thread that builds the view, so
            // messages 26 and 33 run there, including those sent from the screen-off receiver.
            this.messageHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case 26: {
                            FreeFormMessageListBGView.this.setMirrorImage();
                            ViewGroup.LayoutParams layoutParam = mirrorIcon.getLayoutParams();
                            LogUtils.logVerbose(logTag, "initHandler--mMirrorIcon.getWidth()=" + layoutParam.width);
                            LogUtils.logVerbose(logTag, "initHandler--mMirrorIcon.getHeight()=" + layoutParam.height);
                            // Places the overlay so the icon centre sits on the ACTION_DOWN point,
                            // matching what moveWindow later does for each move.
                            updateLayoutPosition((int) ((double) downX - (double) layoutParam.width * 0.5D),
                                    (int) ((double) downY - (double) layoutParam.height * 0.5D));
                            addToWindow();
                            // The container was hidden in initLayoutParams, so it has to be made
                            // visible once it is in the window.
                            mirrorContainer.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 33: {
                            releaseRes();
                            break;
                        }
                    }

                }
            };
        }

    }

    private void setMirrorImage() {
        // A null drawable leaves whatever image the icon already shows.
        if (this.mirrorDrawable != null) {
            this.mirrorIcon.setImageDrawable(this.mirrorDrawable);
        }

        LogUtils.logDebug(logTag, "draw setMirrorImage--mNotiNum=" + this.notiNum);
        if (this.mirrorNotiNumView == null) {
            LogUtils.logError(logTag, "VivoMultiWindowAppException-setMirrorImage-mTextNotiNum is null , return.");

            return;
        }

        // A count of zero or less hides the badge. A positive count gets a generated badge bitmap,
        // and the text view is sized to match it.
        if (this.notiNum <= 0) {
            this.mirrorNotiNumView.setText(null);
            this.mirrorNotiNumView.setVisibility(View.GONE);
        } else {
            Bitmap badgeBitmap = IconProcessUtils.createBadgeBitmap(this.notiNum, this.context);
            this.mirrorNotiNumView.setWidth(badgeBitmap.getWidth());
            this.mirrorNotiNumView.setHeight(badgeBitmap.getHeight());
            this.mirrorNotiNumView.setBackground(new BitmapDrawable(this.context.getResources(), badgeBitmap));
            this.mirrorNotiNumView.setVisibility(View.VISIBLE);
        }
    }

    private void addToWindow() {
        if (!this.isAddedToWindow) {
            LogUtils.logVerbose(logTag, "addDragImageToWindowManager");
            // Adds the container with the params already positioned by updateLayoutPosition. The
            // flag is set only after addView returns.
            this.windowManager.addView(this.mirrorContainer, this.windowLayoutParams);
            this.isAddedToWindow = true;
        }

    }

    private void initLayoutParams() {
        this.windowLayoutParams = new WindowManager.LayoutParams();
        // An application overlay with top-left gravity makes x and y absolute screen offsets. The
        // 0.55 alpha makes the dragged icon see-through.
        this.windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        this.windowLayoutParams.format = PixelFormat.TRANSLUCENT;
        this.windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        this.windowLayoutParams.x = 0;
        this.windowLayoutParams.y = 0;
        this.windowLayoutParams.alpha = 0.55F;
        this.windowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.windowLayoutParams.flags = 24;
        this.mirrorContainer.setVisibility(View.GONE);
    }

    /**
     * Ends a drag. It removes the overlay, restores the mirror fields to their empty values so the
     * next drag needs a new setMirrorData, and hides the block button. A second call is harmless
     * because removeFromWindow checks isAddedToWindow.
     */
    private void releaseRes() {
        LogUtils.logVerbose(logTag, "releaseRes");
        this.removeFromWindow();
        this.notiNum = 0;
        this.mirrorText = "";
        this.mirrorDrawable = null;
        this.mirrorFlag = -1;
        this.resetTouchState();
    }

    private void removeFromWindow() {
        if (this.mirrorContainer != null && this.isAddedToWindow) {
            this.windowManager.removeView(this.mirrorContainer);
            this.isAddedToWindow = false;
        }
    }

    private void resetTouchState() {
        // Only hides the block button; the touch coordinates are kept until the next ACTION_DOWN
        // overwrites them.
        FreeFormFloatMessageWindowManager.getInstance(context).updateBlockButton(false);
    }

    /**
     * Must be called before message 26 is sent, since that message draws from these fields.
     * releaseRes clears them again after each drag.
     */
    public void setMirrorData(Drawable drawable, int notiNum, String mirrorText, int mirrorFlag) {
        this.mirrorDrawable = drawable;
        this.notiNum = notiNum;
        this.mirrorText = mirrorText;
        this.mirrorFlag = mirrorFlag;
    }

    /**
     * Registers, once, a receiver that releases the drag mirror when the screen turns off, since a
     * drag cannot finish then. Returns true when the receiver is registered, so the caller may also
     * release the mirror right away through message 33.
     */
    public boolean registerScreenReceiverIfNeeded() {
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && messageHandler != null) {
                        messageHandler.sendEmptyMessage(33);
                    }
                }
            };
            try {
                // Registered on the application context, so the registration does not depend on
                // this view being attached.
                context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                screenReceiverRegistered = true;
            } catch (Exception e) {
                LogUtils.logError(logTag, "registerScreenReceiverIfNeeded e = " + e);
                // Dropping the receiver after a failure lets a later call try again and makes the
                // method return false.
                screenReceiver = null;
            }
        }
        return screenReceiver != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach and reattach, because onDetachedFromWindow unregisters
        // but keeps the receiver object.
        if (screenReceiver != null && !screenReceiverRegistered) {
            try {
                context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                screenReceiverRegistered = true;
            } catch (Exception e) {
                LogUtils.logError(logTag, "onAttachedToWindow e = " + e);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag guard makes sure a receiver is unregistered only when it is actually
        // registered.
        if (screenReceiverRegistered) {
            context.getApplicationContext().unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Read by the ACTION_OUTSIDE case to decide whether an outside touch closes the big window.
     */
    public void setStartModeAsActive(boolean startModeAsActive) {
        this.startModeAsActive = startModeAsActive;
    }


}
