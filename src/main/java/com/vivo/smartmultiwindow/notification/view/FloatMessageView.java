/*
 * Turns touch gestures on a floating icon view into calls on the FloatMessageWindowManager
 * singleton, which owns the window, the delete zone and the handler. onTouchEvent drops events in
 * children mode, in lock task mode or after releaseRes. Otherwise it sends each event to one of
 * two handlers, chosen by ROM version: one places the icon directly, the other uses a velocity
 * tracker and a spring scroller. Both handlers store the down position in fields and move the
 * window on each move. On release, a short, near-still touch counts as a click. A drag instead
 * ends in the delete zone, at a screen edge or across the split-screen divider, depending on the
 * freeform flag. Touch coordinates pass between events only through fields, so each gesture relies
 * on the DOWN, MOVE, UP order. The package name, mirror type and multi-icon flag must be set
 * before a freeform drag ends, because they are packed into the handler message sent then.
 */
package com.vivo.smartmultiwindow.notification.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.FtBuild;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.statistics.EventReporter;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.smartmultiwindow.utils.LockTaskModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.StatsReporter;
import com.vivo.springkit.callback.OnToggleListener;
import com.vivo.springkit.callback.OnScrollListener;
import com.vivo.springkit.scroll.ScrollMath;
import com.vivo.springkit.scroll.SpringScroller;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;
import java.util.UUID;

public class FloatMessageView extends RelativeLayout implements OnToggleListener, OnScrollListener {
    /**
     * True from ACTION_DOWN until ACTION_UP; releaseRes clears it and setTouchDownStatus can
     * overwrite it. Read through isTouchDown().
     */
    private boolean isTouchDown;
    /**
     * Finger offset inside the view at ACTION_DOWN. Subtracting it from the raw screen position
     * gives the window's top-left, so the icon does not jump under the finger; e.g. down at
     * (20,30) in the view and finger at raw (500,800) places the window at (480,770).
     */
    private float xInView;
    private float yInView;
    /**
     * Latest raw finger position, set on down and on every move; the release branches reuse the
     * last move value, not the ACTION_UP position.
     */
    private float xInScreen;
    private float yInScreen;
    /**
     * Raw position at ACTION_UP, compared against the divider in freeform mode.
     */
    private float rawX,rawY;
    /**
     * One Point reused by every calculateTouchPoint call, so each returned value is overwritten by
     * the next call.
     */
    private Point touchPoint;
    private WindowManager windowManager;
    /**
     * Raw position at ACTION_DOWN, used for the tap test and passed to setIconPosition.
     */
    private float downRawX, downRawY;
    private int rotation;
    private Context mContext;
    /**
     * Displacement from down to up; its length decides whether the gesture was a tap.
     */
    private float deltaX = 0.0f;
    private float deltaY = 0.0f;
    /**
     * Stays -1 until setMirrorType is called. It is joined with packageName as "package:type" in
     * the release message; with both defaults the string is "null:-1".
     */
    private int mirrorType = -1;
    /**
     * downPoint and movePoint feed distance() during moves, to test the 10 dp drag threshold.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    /**
     * Once releaseRes sets this, onTouchEvent swallows every event until resetReleased clears it.
     */
    private boolean isReleased = false;
    /**
     * Wall-clock time of ACTION_DOWN; a tap must end within 1000 ms of it.
     */
    private long downTime = 0L;
    private boolean isMultiIcon = false;
    private String packageName = null;
    private ViewConfiguration viewConfiguration = null;
    /**
     * Scaled system touch slop. It stays 0 if mContext is null, and then no release counts as a
     * tap, because a distance is never below 0.
     */
    private int touchSlop = 0;
    /**
     * Supplies the split-screen divider position read on a freeform release.
     */
    private SystemServicesProxy dividerManager = null;

    public FloatMessageView(Context context) {
        super(context);
        mContext = context;
        initView();
    }


    public FloatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();

    }

    public FloatMessageView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();

    }

    /**
     * Straight-line distance between two points; e.g. (0,0) and (3,4) give 5.
     */
    private float distance(PointF point1, PointF point2) {
        float result = 0f;
        result = (float) Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));
        return result;
    }

    /**
     * Returns the view's centre in screen coordinates: raw position minus in-view offset gives the
     * left and top, then half the width and height are added. E.g. raw (500,800), offset (20,30)
     * and size 100x60 give (530,800). Both handlers test this centre, not the finger, against the
     * delete zone.
     */
    private Point calculateTouchPoint(View v, int rawX, int rawY, int x,int y){
        int vx = (int) v.getX();
        int vy=v.getTop();
        int vW=v.getWidth();
        int vh=v.getHeight();
        int tx = rawX-x+vW/2;
        int ty = rawY-y+vh/2;

        touchPoint.x=tx;
        touchPoint.y=ty;

        LogUtils.logDebug("FloatMessageView", "rawX="+rawX);
        LogUtils.logDebug("FloatMessageView", "rawY="+rawY);
        LogUtils.logDebug("FloatMessageView", "x="+x);
        LogUtils.logDebug("FloatMessageView", "y="+y);

        LogUtils.logDebug("FloatMessageView", "vh="+vh);
        LogUtils.logDebug("FloatMessageView", "vW="+vW);

        return touchPoint;
    }
    /**
     * Called by every constructor. It creates the shared Point, gets the window manager, touch
     * slop and divider proxy, and clears the released flag so a new view accepts touches.
     */
    private void initView() {
        if (null == touchPoint) {
            touchPoint = new Point();
        } else {
            touchPoint = null;
            touchPoint = new Point();
        }
        if(windowManager==null) {
            windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }
        isReleased = false;
        setClickable(true);
        if(mContext!=null){
            viewConfiguration=ViewConfiguration.get(mContext);
            touchSlop = viewConfiguration.getScaledTouchSlop();
        }
        if(dividerManager==null){
            dividerManager = SystemServicesProxy.getInstance(mContext);
        }
    }


    private SpringScroller springAnimator;
    private VelocityTracker velocityTracker;
    /**
     * Creates the SpringScroller once, with this view as both update and state listener, so spring
     * frames reach onScrolled and state changes reach onChanged. stop() is called on every
     * ACTION_DOWN, before the new drag is tracked.
     */
    private void initSpringAnimator() {
        if (springAnimator == null) {
            springAnimator = new SpringScroller(mContext, 0, 0);
            springAnimator.addUpdateListener(this);
            springAnimator.addStateListener(this);
        }
        springAnimator.stop();
    }

    /**
     * Rotation 0 or 180 counts as portrait. If there is no window manager or display, the rotation
     * stays ROTATION_0, so the result is portrait.
     */
    private boolean isPortrait() {
        int rotation = Surface.ROTATION_0;
        LogUtils.logInfo("FloatMessageView", "FloatMessageView--isPortrait--mWindowManager="+windowManager);
        Display defaultDisplay;
        if(windowManager!=null&&(defaultDisplay = windowManager.getDefaultDisplay())!=null)
            rotation = defaultDisplay.getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Undoes releaseRes so touches are handled again.
     */
    public void resetReleased(){
        isReleased=false;
    }

    @Override
    public void onScrolled(int x, int y, int currentVelocity) {
        FloatMessageWindowManager.getInstance(mContext).updateParametersForWaterSlide(x,y);
    }

    @Override
    public void onChanged(boolean state) {
        FloatMessageWindowManager.getInstance(mContext).saveWindowPosition();
    }

    /**
     * Drag handling used when the ROM version is below 13; the icon is placed directly with no
     * animation. It returns true for every action so the view keeps receiving the whole gesture.
     */
    public boolean onTouchEventNormal(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.logInfo("FloatMessageView", "FloatMessageView-onTouchEvent-ACTION_DOWN.");
                downTime = System.currentTimeMillis();
                // The manager's flags and full-screen mode are set for the drag; ACTION_UP and
                // ACTION_CANCEL restore them.
                FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible = true;
                FloatMessageWindowManager.getInstance(mContext).isCollapsed = false;
                FloatMessageWindowManager.getInstance(mContext).setFullScreenMode(true);
                xInView = event.getX();
                yInView = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                downPoint.x = event.getRawX();
                downPoint.y = event.getRawY();
                isTouchDown = true;
                rotation = windowManager.getDefaultDisplay().getRotation();
                LogUtils.logInfo("FloatMessageView", "FloatMessageView-CUR-TOUCH-DOWN=" + rotation);
                // In freeform mode the icon position is recorded only when exactly one icon exists
                // and the split guide is due to be shown. Otherwise it is recorded on every down.
                if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    if (FloatMessageWindowManager.getInstance(mContext).getIconList() != null) {
                        LogUtils.logInfo("FloatMessageView", "onTouchEvent-FloatMessageWindowManager.getInstance(mContext).getTempleMsgPkgList().size=" + FloatMessageWindowManager.getInstance(mContext).getIconList().size());
                        // Holds only when the list size is exactly 1.
                        if (FloatMessageWindowManager.getInstance(mContext).getIconList().size() <= 1 && FloatMessageWindowManager.getInstance(mContext).getIconList().size() == 1) {
                            LogUtils.logInfo("FloatMessageView", "onTouchEvent-FloatMessageWindowManager.getInstance(mContext).getTempleMsgPkgList().size==1");
                            if (GuideWindowManager.getInstance().isFirstSplitMsg()) {
                                GuideWindowManager.getInstance().showSplitMsgGuide();
                                FloatMessageWindowManager.getInstance(mContext).setIconPosition((int) downRawX, (int) downRawY);
                            }
                        }
                    }
                } else {
                    FloatMessageWindowManager.getInstance(mContext).setIconPosition((int) downRawX, (int) downRawY);
                }
                FloatMessageWindowManager.getInstance(mContext).onTaskChanged(16);
                break;

            case MotionEvent.ACTION_MOVE:
                // Each move recomputes the window position from the newest raw point, so positions
                // do not drift from summed deltas.
                movePoint.x = event.getRawX();
                movePoint.y = event.getRawY();
                isMoving = true;
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                LogUtils.logInfo("FloatMessageView", "(xInScreen - xInView) = " + (xInScreen - xInView));
                LogUtils.logInfo("FloatMessageView", "(yInScreen - yInView) = " + (yInScreen - yInView));
                Point point = calculateTouchPoint(this, (int) event.getRawX(), (int) event.getRawY(), (int) event.getX(), (int) event.getY());
                // Outside freeform mode the delete zone is highlighted while the icon centre is
                // inside it and shown plainly otherwise, then laid out.
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {

                    if (FloatMessageWindowManager.getInstance(mContext).isWithinDeleteZone(point.x, point.y)) {
                        FloatMessageWindowManager.getInstance(mContext).highlightDeleteZone();
                    } else {
                        FloatMessageWindowManager.getInstance(mContext).showDeleteZone();
                    }
                    FloatMessageWindowManager.getInstance(mContext).layoutDeleteZone();
                    // The floating message is made visible only after the finger has moved more
                    // than 10 dp from the down point, so small jitters do not show it.
                    if (distance(movePoint, downPoint) > SmartMultWindowUtils.dpToPx(mContext, 10f)) {
                        if (FloatMessageWindowManager.getInstance(mContext).isFloatMessageViewAdded()) {
                            FloatMessageWindowManager.getInstance(mContext).setFloatMsgVisible(true);
                        }
                    }
                    FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (yInScreen - yInView));
                    FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                    FloatMessageWindowManager.getInstance(mContext).dismiss();
                    // An icon dragged partly off screen is drawn at quarter opacity.
                    if (FloatMessageWindowManager.getInstance(mContext).isFloatIconOutsideOfScreen()) {
                        FloatMessageWindowManager.getInstance(mContext).setFloatAlpha(0.25f);
                    } else {
                        FloatMessageWindowManager.getInstance(mContext).setFloatAlpha(1.0f);
                    }
                } else {
                    // Freeform mode has no delete zone; the icon just follows the finger and the
                    // popup panel is dismissed.
                    FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                    FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (yInScreen - yInView));
                    FloatMessageWindowManager.getInstance(mContext).dismiss();
                    FloatMessageWindowManager.getInstance(mContext).dismissPopupPanel();
                }
                break;

            case MotionEvent.ACTION_UP:
                LogUtils.logInfo("FloatMessageView", "FloatMessageView-onTouchEvent-ACTION_UP.");
                isTouchDown = false;
                FloatMessageWindowManager.getInstance(mContext).setFullScreenMode(false);
                rawX = event.getRawX();
                rawY = event.getRawY();
                deltaX = rawX - downRawX;
                deltaY = rawY - downRawY;
                // A tap needs a movement below the touch slop and a release within 1000 ms; e.g. a
                // 3,4 px move is 5 px, which with a slop of 8 within 400 ms counts as a click.
                if ((float)Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2)) < touchSlop && (System.currentTimeMillis() - downTime < 1000L)
                        && FloatMessageWindowManager.getInstance(getContext())!=null) {
                    FloatMessageWindowManager.getInstance(getContext()).onFloatMessageViewClicked();
                    FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible=false;
                } else {
                    // Non-freeform release: the icon centre at release decides between dropping
                    // into the delete zone and settling the icon.
                    if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                        Point point1 = calculateTouchPoint(this, (int) event.getRawX(), (int) event.getRawY(), (int) event.getX(), (int) event.getY());
                        if (FloatMessageWindowManager.getInstance(mContext).isWithinDeleteZone(point1.x, point1.y)) {
                            // Dropped in the delete zone: the icon and message are hidden, the
                            // window is moved to the drop point, and the drop is reported to both
                            // statistics channels.
                            FloatMessageWindowManager.getInstance(mContext).iconSwitching = true;
                            FloatMessageWindowManager.getInstance(mContext).setFloatMessageHide();
                            FloatMessageWindowManager.getInstance(mContext).hideFloatView();
                            FloatMessageWindowManager.getInstance(mContext).setFloatMsgVisible(false);
                            FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (yInScreen - yInView));
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("shield_message", "1");
                            if (StatsReporter.sEnabled) {
                                LogUtils.logVerbose("FloatMessageView", "split_info:107246 -- shield icon : params = " + map);
                                EventReporter.getInstance(mContext).reportEvent("1072", "107246", System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, map);
                            }
                            LogUtils.logVerbose("FloatMessageView", "vcode_split_info:A330|10010 -- shield icon : params = " + map);
                            // The uuid is added only after the verbose log, so the logged params
                            // show only shield_message.
                            map.put("uuid", UUID.randomUUID().toString());
                            EventTransferProxy.singleEvent("A330", "A330|10010", System.currentTimeMillis(), 0L, map);
                        } else {
                            // An icon left on screen is moved to its final spot, refreshed and
                            // repositioned; one partly off screen is left where it is.
                            if (!FloatMessageWindowManager.getInstance(mContext).isFloatIconOutsideOfScreen()) {
                                FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (yInScreen - yInView));
                                FloatMessageWindowManager.getInstance(mContext).refreshView();
                                FloatMessageWindowManager.getInstance(mContext).adjustIconPosition(true);
                                FloatMessageWindowManager.getInstance(mContext).dismiss();
                            }
                            // In both cases the message is hidden, message code 16 is scheduled
                            // after 7 seconds and the view may be removed.
                            FloatMessageWindowManager.getInstance(mContext).setFloatMsgVisible(false);
                            FloatMessageWindowManager.getInstance(mContext).sendMessageDelayed(16, 7000L);
                            FloatMessageWindowManager.getInstance(mContext).removeFloatMessageViewIfNeeded();
                        }
                    }else{
                        LogUtils.logInfo("FloatMessageView", "FloatMsgView-splitMode-ACTION_UP");
                        // Freeform release: dividerEx 0.5 makes the threshold half the view's size
                        // along the split axis.
                        int dividerPosition = dividerManager.getDividerPosition();
                        LogUtils.logInfo("FloatMessageView", "FloatMsgView-splitMode-ACTION_UP-divider value = " + dividerPosition);
                        double dividerEx = 0.5;
                        int vW = getWidth();
                        int vh = getHeight();
                        String mirrorPkg=null;
                        // Packed into the handler message together with the multi-icon flag.
                        mirrorPkg=packageName +":"+mirrorType;
                        Bundle bundle=new Bundle();
                        bundle.putBoolean("isMultiIcon",isMultiIcon);
                        if(isPortrait()){
                            // Portrait splits top and bottom, so rawY is compared with the
                            // divider. E.g. divider 1200 and view height 100 give a threshold of
                            // 50: release at 1230 snaps back, release at 1300 sends the message.
                            if(Math.abs((rawY-dividerPosition))>vh*dividerEx){
                                // Far enough from the divider: the view is hidden, the release
                                // point is stored, message 29 is posted on the manager's handler,
                                // then message code 16 is sent.
                                setVisibility(View.GONE);
                                FloatMessageWindowManager.getInstance(mContext).setTouchOrigin(rawX,rawY);
                                Message msg=FloatMessageWindowManager.getInstance(mContext).getHandler().obtainMessage();
                                msg.obj=mirrorPkg;
                                msg.what=29;
                                msg.setData(bundle);
                                FloatMessageWindowManager.getInstance(mContext).getHandler().sendMessage(msg);
                                FloatMessageWindowManager.getInstance(mContext).sendMessage(16);

                            }else{
                                // Near the divider: the top is placed half a height above it, so
                                // the icon is centred on the divider (divider 1200, height 100
                                // gives 1150).
                                FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (dividerPosition-vh*dividerEx));
                                FloatMessageWindowManager.getInstance(mContext).dismiss();
                                FloatMessageWindowManager.getInstance(mContext).sendMessageDelayed(16, 7000L);
                            }
                        }else{
                            // Landscape uses the x axis and the view width in the same way.
                            if(Math.abs((rawX-dividerPosition))>vW*dividerEx){
                                setVisibility(View.GONE);
                                FloatMessageWindowManager.getInstance(mContext).setTouchOrigin(rawX,rawY);
                                Message msg=FloatMessageWindowManager.getInstance(mContext).getHandler().obtainMessage();
                                msg.obj=mirrorPkg;
                                msg.what=29;
                                msg.setData(bundle);
                                FloatMessageWindowManager.getInstance(mContext).getHandler().sendMessage(msg);
                                FloatMessageWindowManager.getInstance(mContext).sendMessage(16);
                            }else{
                                FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (dividerPosition-vW*dividerEx), (int) (yInScreen - yInView));
                                FloatMessageWindowManager.getInstance(mContext).dismiss();
                                FloatMessageWindowManager.getInstance(mContext).sendMessageDelayed(16, 7000L);
                            }
                        }

                    }
                    // Runs after every non-tap release. A tap clears only isMiniLauncherVisible.
                    isMoving = false;
                    FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible = false;
                    FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                }
                break;
            // A cancelled gesture restores the manager's state but does not move the icon.
            case MotionEvent.ACTION_CANCEL:
                FloatMessageWindowManager.getInstance(mContext).setFullScreenMode(false);
                FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible = false;
                FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                break;
            default:
                break;
        }
        return true;
    }

    public void resetMoving(){
        isMoving =false;
    }

    /**
     * Drag handling used from ROM version 13. Down and move work as in onTouchEventNormal; on
     * release, spring animations replace the direct final placement.
     */
    public boolean onTouchEventWaterSlide(MotionEvent event) {
        // Obtained lazily on the first event of a gesture.
        if(velocityTracker==null){
            velocityTracker = VelocityTracker.obtain();
        }
        // Only single-pointer events are tracked. They are copied with raw coordinates, because
        // the window moves with the finger and so in-view coordinates would show almost no motion.
        if(event.getPointerCount()==1){
            MotionEvent motion = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getRawX(), event.getRawY(), event.getMetaState());
            velocityTracker.addMovement(motion);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.logInfo("FloatMessageView", "FloatMessageView-onTouchEventWaterSlide-ACTION_DOWN.");
                // Stops any running spring before the new drag is tracked.
                initSpringAnimator();
                downTime = System.currentTimeMillis();
                FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible = true;
                FloatMessageWindowManager.getInstance(mContext).isCollapsed = false;
                FloatMessageWindowManager.getInstance(mContext).setFullScreenMode(true);
                xInView = event.getX();
                yInView = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                downPoint.x = event.getRawX();
                downPoint.y = event.getRawY();
                isTouchDown = true;
                rotation = windowManager.getDefaultDisplay().getRotation();
                LogUtils.logInfo("FloatMessageView", "FloatMessageView-CUR-TOUCH-DOWN=" + rotation);
                if (SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    if (FloatMessageWindowManager.getInstance(mContext).getIconList() != null) {
                        LogUtils.logInfo("FloatMessageView", "onTouchEvent-FloatMessageWindowManager.getInstance(mContext).getTempleMsgPkgList().size=" + FloatMessageWindowManager.getInstance(mContext).getIconList().size());
                        if (FloatMessageWindowManager.getInstance(mContext).getIconList().size() <= 1 && FloatMessageWindowManager.getInstance(mContext).getIconList().size() == 1) {
                            LogUtils.logInfo("FloatMessageView", "onTouchEvent-FloatMessageWindowManager.getInstance(mContext).getTempleMsgPkgList().size==1");
                            if (GuideWindowManager.getInstance().isFirstSplitMsg()) {
                                GuideWindowManager.getInstance().showSplitMsgGuide();
                                FloatMessageWindowManager.getInstance(mContext).setIconPosition((int) downRawX, (int) downRawY);
                            }
                        }
                    }
                } else {
                    FloatMessageWindowManager.getInstance(mContext).setIconPosition((int) downRawX, (int) downRawY);
                }
                FloatMessageWindowManager.getInstance(mContext).onTaskChanged(16);
                break;

            case MotionEvent.ACTION_MOVE:
                movePoint.x = event.getRawX();
                movePoint.y = event.getRawY();
                isMoving = true;
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                LogUtils.logInfo("FloatMessageView", "(xInScreen - xInView) = " + (xInScreen - xInView));
                LogUtils.logInfo("FloatMessageView", "(yInScreen - yInView) = " + (yInScreen - yInView));
                Point point = calculateTouchPoint(this, (int) event.getRawX(), (int) event.getRawY(), (int) event.getX(), (int) event.getY());
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {

                    if (FloatMessageWindowManager.getInstance(mContext).isWithinDeleteZone(point.x, point.y)) {
                        FloatMessageWindowManager.getInstance(mContext).highlightDeleteZone();
                    } else {
                        FloatMessageWindowManager.getInstance(mContext).showDeleteZone();
                    }
                    FloatMessageWindowManager.getInstance(mContext).layoutDeleteZone();
                    if (distance(movePoint, downPoint) > SmartMultWindowUtils.dpToPx(mContext, 10f)) {
                        if (FloatMessageWindowManager.getInstance(mContext).isFloatMessageViewAdded()) {
                            FloatMessageWindowManager.getInstance(mContext).setFloatMsgVisible(true);
                        }
                    }
                    FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (yInScreen - yInView));
                    FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                    FloatMessageWindowManager.getInstance(mContext).dismiss();
                    if (FloatMessageWindowManager.getInstance(mContext).isFloatIconOutsideOfScreen()) {
                        FloatMessageWindowManager.getInstance(mContext).setFloatAlpha(0.25f);
                    } else {
                        FloatMessageWindowManager.getInstance(mContext).setFloatAlpha(1.0f);
                    }
                } else {
                    FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                    FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (yInScreen - yInView));
                    FloatMessageWindowManager.getInstance(mContext).dismiss();
                    FloatMessageWindowManager.getInstance(mContext).dismissPopupPanel();
                }
                break;

            case MotionEvent.ACTION_UP:
                LogUtils.logInfo("FloatMessageView", "FloatMessageView-onTouchEventWaterSlide-ACTION_UP.");
                isTouchDown = false;
                FloatMessageWindowManager.getInstance(mContext).setFullScreenMode(false);
                rawX = event.getRawX();
                rawY = event.getRawY();
                deltaX = rawX - downRawX;
                deltaY = rawY - downRawY;
                if ((float)Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2)) < touchSlop && (System.currentTimeMillis() - downTime < 1000L)
                        && FloatMessageWindowManager.getInstance(getContext())!=null) {
                    FloatMessageWindowManager.getInstance(getContext()).onFloatMessageViewClicked();
                    FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible=false;
                } else {
                    if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                        Point point1 = calculateTouchPoint(this, (int) event.getRawX(), (int) event.getRawY(), (int) event.getX(), (int) event.getY());
                        if (FloatMessageWindowManager.getInstance(mContext).isWithinDeleteZone(point1.x, point1.y)) {
                            FloatMessageWindowManager.getInstance(mContext).iconSwitching = true;
                            FloatMessageWindowManager.getInstance(mContext).setFloatMessageHide();
                            FloatMessageWindowManager.getInstance(mContext).hideFloatView();
                            FloatMessageWindowManager.getInstance(mContext).setFloatMsgVisible(false);
                            FloatMessageWindowManager.getInstance(mContext).moveFloatMessageView((int) (xInScreen - xInView), (int) (yInScreen - yInView));
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("shield_message", "1");
                            if (StatsReporter.sEnabled) {
                                LogUtils.logVerbose("FloatMessageView", "split_info:107246 -- shield icon : params = " + map);
                                EventReporter.getInstance(mContext).reportEvent("1072", "107246", System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, map);
                            }
                            LogUtils.logVerbose("FloatMessageView", "vcode_split_info:A330|10010 -- shield icon : params = " + map);
                            map.put("uuid", UUID.randomUUID().toString());
                            EventTransferProxy.singleEvent("A330", "A330|10010", System.currentTimeMillis(), 0L, map);
                        } else {
                            if (!FloatMessageWindowManager.getInstance(mContext).isFloatIconOutsideOfScreen()) {
                                // Velocity in pixels per second, passed through clampVelocity with
                                // bounds 1000 and 7500 on each axis. snapAfterFling then drives
                                // the spring, whose frames come back through onScrolled.
                                velocityTracker.computeCurrentVelocity(1000);
                                float xVelocity = ScrollMath.clampVelocity(velocityTracker.getXVelocity(), 1000f, 7500f);
                                float yVelocity = ScrollMath.clampVelocity(velocityTracker.getYVelocity(), 1000f, 7500f);
                                FloatMessageWindowManager.getInstance(mContext).snapAfterFling(springAnimator,xVelocity,yVelocity);
                            }
                            FloatMessageWindowManager.getInstance(mContext).setFloatMsgVisible(false);
                            FloatMessageWindowManager.getInstance(mContext).sendMessageDelayed(16, 7000L);
                            FloatMessageWindowManager.getInstance(mContext).removeFloatMessageViewIfNeeded();
                        }
                    }else{
                        LogUtils.logInfo("FloatMessageView", "FloatMsgView-splitMode-ACTION_UP");
                        int dividerPosition = dividerManager.getDividerPosition();
                        LogUtils.logInfo("FloatMessageView", "FloatMsgView-splitMode-ACTION_UP-divider value = " + dividerPosition);
                        double dividerEx = 0.5;
                        int vW = getWidth();
                        int vh = getHeight();
                        String mirrorPkg=null;
                        mirrorPkg=packageName +":"+mirrorType;
                        Bundle bundle=new Bundle();
                        bundle.putBoolean("isMultiIcon",isMultiIcon);
                        if(isPortrait()){
                            if(Math.abs((rawY-dividerPosition))>vh*dividerEx){
                                setVisibility(View.GONE);
                                FloatMessageWindowManager.getInstance(mContext).setTouchOrigin(rawX,rawY);
                                Message msg=FloatMessageWindowManager.getInstance(mContext).getHandler().obtainMessage();
                                msg.obj=mirrorPkg;
                                msg.what=29;
                                msg.setData(bundle);
                                FloatMessageWindowManager.getInstance(mContext).getHandler().sendMessage(msg);
                                FloatMessageWindowManager.getInstance(mContext).sendMessage(16);

                            }else{
                                // Near the divider, the spring snaps the icon to an edge instead
                                // of centring it on the divider.
                                FloatMessageWindowManager.getInstance(mContext).snapToEdge(springAnimator);
                                FloatMessageWindowManager.getInstance(mContext).sendMessageDelayed(16, 7000L);
                            }
                        }else{
                            if(Math.abs((rawX-dividerPosition))>vW*dividerEx){
                                setVisibility(View.GONE);
                                FloatMessageWindowManager.getInstance(mContext).setTouchOrigin(rawX,rawY);
                                Message msg=FloatMessageWindowManager.getInstance(mContext).getHandler().obtainMessage();
                                msg.obj=mirrorPkg;
                                msg.what=29;
                                msg.setData(bundle);
                                FloatMessageWindowManager.getInstance(mContext).getHandler().sendMessage(msg);
                                FloatMessageWindowManager.getInstance(mContext).sendMessage(16);
                            }else{
                                FloatMessageWindowManager.getInstance(mContext).snapToEdge(springAnimator);
                                FloatMessageWindowManager.getInstance(mContext).sendMessageDelayed(16, 7000L);
                            }
                        }

                    }
                    isMoving = false;
                    FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible = false;
                    FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                    // The tracker is released only on a non-tap release or a cancel. After a tap
                    // it is kept and reused by the next gesture.
                    if(velocityTracker!=null) {
                        velocityTracker.recycle();
                        velocityTracker.clear();
                        velocityTracker = null;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                FloatMessageWindowManager.getInstance(mContext).setFullScreenMode(false);
                FloatMessageWindowManager.getInstance(mContext).isMiniLauncherVisible = false;
                FloatMessageWindowManager.getInstance(mContext).isCollapsed = true;
                if(velocityTracker!=null) {
                    velocityTracker.recycle();
                    velocityTracker.clear();
                    velocityTracker = null;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public boolean isTouchDown() {
        return isTouchDown;
    }

    /**
     * From here on, onTouchEvent swallows every event until resetReleased is called.
     */
    public void releaseRes() {
        LogUtils.logInfo("FloatMessageView", "FloatMessageView-releaseRes.");
        isReleased = true;
        isTouchDown = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public boolean getIsMultiIcon(){
        return isMultiIcon;
    }

    public int getMirrorType(){
        return mirrorType;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Order matters: children mode swallows the event silently, and lock task mode shows a toast
     * and swallows it. Both return before super.onTouchEvent, so the base view never sees those
     * events. super runs before the released check, so a released view still gets base handling.
     * Finally the ROM version picks the handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(SmartMultWindowUtils.isChildrenMode(getContext())){
            return true;
        }
        if(LockTaskModeUtils.isInLockTaskMode(mContext.getApplicationContext())) {
            LockTaskModeUtils.showLockTaskModeToast(mContext.getApplicationContext());
            return true;
        }

        super.onTouchEvent(event);
        if(isReleased){
            LogUtils.logInfo("FloatMessageView", "FloatMessageView-onTouchEvent-mIsReleased.");
            return true;
        }
        if(FtBuild.getRomVersion() >= 13.0f){
            return onTouchEventWaterSlide(event);
        }else{
            return onTouchEventNormal(event);
        }

    }

    /**
     * The multi-icon flag, mirror type and package name are read on a freeform ACTION_UP, so they
     * must be set before a drag ends.
     */
    public void setIsMultiIcon(boolean isMultiIcon){
        this.isMultiIcon = isMultiIcon;
    }

    public void setMirrorType(int type){
        mirrorType = type;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Lets the manager overwrite the pressed state outside the touch stream.
     */
    public void setTouchDownStatus(boolean touch) {
        LogUtils.logInfo("FloatMessageView", "setTouchDownStatus-touch=" + touch);
        isTouchDown = touch;
    }
    /**
     * Set on each move and cleared when a drag ends or resetMoving is called.
     */
    private boolean isMoving ;
}
