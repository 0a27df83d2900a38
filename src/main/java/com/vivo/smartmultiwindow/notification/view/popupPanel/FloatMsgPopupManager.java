/*
 * Shows a small floating popup with two text actions beside an anchor view, in its own window, and
 * later removes it. The constructor reads sizes from resources, inflates the content and a
 * background container, and prepares the window layout params. showPopup then measures the anchor
 * on screen, places the popup above or below it with a matching arrow, adds the window and plays
 * an enter animation. Taps on either text reach the PopupActionListener. Key presses or release()
 * remove the popup, fading it out first when it is showing. popupShowing and animationFinished are
 * static, so every instance shares them.
 */
package com.vivo.smartmultiwindow.notification.view.popupPanel;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.util.Locale;

public class FloatMsgPopupManager {
    private Context context = null;
    private WindowManager windowManager = null;
    private FloatMsgPopupBGView popupBGView = null;
    private WindowManager.LayoutParams layoutParams = null;
    private int popupWidth = 0;
    private int popupHeight = 0;
    /**
     * Vertical distance kept between the anchor and the popup window.
     */
    private int gapSize = 0;
    /**
     * Height of the control bar alone, without the two arrow rows that popupHeight adds.
     */
    private int controlHeight = 0;
    private View popupView = null;
    private ImageView arrowUp = null;
    private ImageView arrowDown = null;
    private int arrowWidth = 0;
    private int arrowHeight = 0;
    private TextView clearTextView = null;
    private TextView blockTextView = null;
    private Animation showAnimation = null;
    private Animation hideAnimation = null;
    private Handler handler = null;
    /**
     * Set true at the end of showPopup and cleared by releaseInternal. release reads it to choose
     * between an animated and an immediate removal.
     */
    private static boolean popupShowing = false;
    /**
     * Cleared when the hide animation starts and set again by releaseAndReset, so the fallback
     * timer can tell whether a release has already run.
     */
    private static boolean animationFinished = true;
    private PopupActionListener actionListener = null;

    /**
     * FloatMsgPopupBGView calls this for each ACTION_OUTSIDE event it dispatches.
     */
    public interface OnTouchOutsideListener {
        void onTouchOutside();
    }

    /**
     * Receives the resource id of the tapped text view.
     */
    public interface PopupActionListener {
        void onActionClicked(int actionId);
    }

    /**
     * Both text views share this listener, so receivers tell the clear and block actions apart by
     * view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            actionListener.onActionClicked(view.getId());
        }

    };

    /**
     * All sizes are read before initViews, because createPopupBGView copies popupWidth and
     * popupHeight into the window params.
     */
    public FloatMsgPopupManager(Context ctx, Handler handler2) {
        LogUtils.logDebug("FloatMsgPopupManager", "FloatMsgPopupManager-constructor");
        context = ctx;
        handler = handler2;
        popupWidth = context.getResources().getDimensionPixelSize(R.dimen.float_msg_popup_controler_width);
        //popup height leaves room for an arrow above and below
        popupHeight = context.getResources().getDimensionPixelSize(R.dimen.float_msg_popup_controler_height) + context.getResources().getDimensionPixelSize(R.dimen.arrow_height) * 2;
        //the gap between icon and popup
        gapSize = context.getResources().getDimensionPixelSize(R.dimen.gap_popup_icon);
        arrowWidth = context.getResources().getDimensionPixelSize(R.dimen.arrow_width);
        arrowHeight = context.getResources().getDimensionPixelSize(R.dimen.arrow_height);

        // The country, not the language, picks the wider width. US and IN each replace popupWidth,
        // and every other country keeps the default. The height is never changed here.
        Locale lc = Locale.getDefault();
        if (lc != null) {
            LogUtils.logInfo("FloatMsgPopupManager", "lc.getCountry() = " + lc.getCountry());
            if("US".equals(lc.getCountry())) {
                LogUtils.logDebug("FloatMsgPopupManager", "Language : US");
                popupWidth = context.getResources()
                        .getDimensionPixelSize(R.dimen.float_msg_popup_controler_width_en);
            }
            if("IN".equals(lc.getCountry())) {
                LogUtils.logDebug("FloatMsgPopupManager", "Language : IN");
                popupWidth = context.getResources()
                        .getDimensionPixelSize(R.dimen.float_msg_popup_controler_width_in);
            }
        }

        controlHeight = context.getResources().getDimensionPixelSize(R.dimen.float_msg_popup_controler_height);

        initViews();
    }


    /**
     * Moves the popup left by the navigation bar height only when the display is rotated 270
     * degrees, the app is not restricted, gestures are not off and the bar is not on the right.
     * Without a proxy, x is returned unchanged. Example: x 500 with a 126 px bar gives 374.
     */
    private int adjustXForNavBar(int x) {
        int finalX = x;
        SystemServicesProxy proxy = SystemServicesProxy.getInstance(context);
        if (proxy == null) {
            return finalX;
        }

        if (Surface.ROTATION_270 == proxy.getRotation() && !AppConfig.isRestricted()) {
            if (!proxy.isNavigationGestureOff() && !proxy.isNavBarPositionRight(context)) {
                finalX -= SmartMultWindowUtils.get_navigation_bar_height(context);
            }
        }
        return finalX;
    }

    /**
     * Shows one arrow and hides the other with INVISIBLE, which keeps its space, since popupHeight
     * reserves rows for both arrows. xCenter is relative to the popup. Example: xCenter 150 with
     * arrowWidth 30 gives a left margin of 135.
     */
    private void showArrow(int whichTargetArrow, int xCenter) {
        LogUtils.logDebug("FloatMsgPopupManager", "showArrow-whichArrow = " + whichTargetArrow + ", requestedX = " + xCenter);
        View targetArrow, restArrow;
        targetArrow = whichTargetArrow == R.id.arrow_up ? arrowUp : arrowDown;
        restArrow = whichTargetArrow == R.id.arrow_up ? arrowDown : arrowUp;

        targetArrow.setVisibility(View.VISIBLE);
        ((ViewGroup.MarginLayoutParams) targetArrow.getLayoutParams()).leftMargin = xCenter - arrowWidth /2;
        restArrow.setVisibility(View.INVISIBLE);
    }


    /**
     * These are static, so they report the last state set by any instance.
     */
    public static boolean isPopupShowing() {
        return popupShowing;
    }

    public static boolean isAnimationFinished() {
        return animationFinished;
    }


    /**
     * The content is inflated without a parent, so it joins the background view only when
     * showPopup adds it. Night-mode handling is applied to the arrows only when both are found and
     * the layout feature is enabled.
     */
    private void initViews() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        createPopupBGView();

        popupView = LayoutInflater.from(context).inflate(R.layout.floatmsg_popup_ctrl_view, null);
        arrowDown = popupView.findViewById(R.id.arrow_down);
        arrowUp = popupView.findViewById(R.id.arrow_up);
        clearTextView = popupView.findViewById(R.id.tv_title_clear);
        blockTextView = popupView.findViewById(R.id.tv_title_block);
        clearTextView.setOnClickListener(clickListener);
        blockTextView.setOnClickListener(clickListener);
        if (arrowDown != null && arrowUp != null) {
            if (SmartMultWindowUtils.isLayoutFeatureEnabled()) {
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(arrowDown, 0);
                com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(arrowUp, 0);
            }
        }
    }

    /**
     * Making the background focusable in touch mode lets it receive key events through the
     * OnKeyListener below.
     */
    private void createPopupBGView() {
        popupBGView = (FloatMsgPopupBGView)LayoutInflater.from(context).inflate(R.layout.float_msg_pcontrol_bg_view, null);
        popupBGView.setFocusableInTouchMode(true);
        popupBGView.setFocusable(true);
        popupBGView.setOnKeyListener(new View.OnKeyListener() {
            // Counts events with action 0 over the listener's whole life; the count is never
            // reset.
            private int actDownCounter = 0;

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == 0) {
                    this.actDownCounter++;
                    LogUtils.logDebug("FloatMsgPopupManager", "createPopupBGView-actDownCounter = " + this.actDownCounter);
                }
                // Every event that is not action 1 is consumed without further handling, so the
                // popup reacts once per key, on action 1.
                if (event.getAction() != 1) {
                    return true;
                }
                // Key code 3 releases the popup only while fewer than two action-0 events have
                // been counted; after that it is consumed with no effect. Any other key releases
                // the popup.
                if (3 == keyCode) {
                    if (this.actDownCounter < 2) {
                        FloatMsgPopupManager.this.release();
                    }
                    return true;
                }
                LogUtils.logDebug("FloatMsgPopupManager", "mFloatMsgPopupBGView-onKey- KeyCode = " + keyCode + ", KeyEvent = " + event.toString());
                FloatMsgPopupManager.this.release();
                return true;
            }
        });
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // With top-left gravity, layoutParams.x and y are absolute screen offsets of the window's
        // corner.
        layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
        // Width and height already include the locale override and both arrow rows from the
        // constructor.
        layoutParams.width = popupWidth;
        layoutParams.height = popupHeight;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH reports those touches as ACTION_OUTSIDE to FloatMsgPopupBGView.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                           | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                           | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    }

    /**
     * Posts releaseAndReset 1000 ms ahead as a fallback. The animation's end callback cancels that
     * task and runs it at once. When the popup is showing, the task is swapped for a check at the
     * animation duration plus 100 ms. Example: a 300 ms fade is checked at 400 ms.
     */
    private void removePopupWithAnimation() {
        LogUtils.logDebug("FloatMsgPopupManager", "removePopupViewAnimationmAnimationOut: " + (hideAnimation == null ? "null" : "not null") + "isShowing: " + popupShowing);
        Runnable releaseTask = () -> releaseAndReset();
        handler.postDelayed(releaseTask, 1000);
        // The animation is loaded, its listener attached and the animation started only while
        // hideAnimation is null; otherwise only the 1000 ms task runs.
        if (hideAnimation == null) {
            hideAnimation = AnimationUtils.loadAnimation(context, R.anim.disappear);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    LogUtils.logDebug("FloatMsgPopupManager", "removePopupViewAnimation-onAnimationStart");
                    // Once this is false, the fallback check below runs the release unless
                    // releaseAndReset has already set it back.
                    animationFinished = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LogUtils.logDebug("FloatMsgPopupManager", "removePopupViewAnimation-onAnimationEnd");
                    // Cancels the pending 1000 ms task so the release runs only once, here.
                    handler.removeCallbacks(releaseTask);
                    releaseTask.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    LogUtils.logDebug("FloatMsgPopupManager", "removePopupViewAnimation-onAnimationRepeat");

                }
            });
            if (popupShowing) {
                popupView.startAnimation(hideAnimation);
                //onAnimationEnd may keep from calling back, so replace releaseTask with a fallback
                handler.removeCallbacks(releaseTask);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a completed release animationFinished is true again, so this check
                        // does not release a second time.
                        if (!animationFinished) {
                            LogUtils.logDebug("FloatMsgPopupManager",
                                    "onAnimationEnd recall didn't work...");
                            releaseTask.run();
                        }
                    }
                }, hideAnimation.getDuration() + 100);
            }
        }
    }

    /**
     * Does nothing when popupBGView is already null, so repeated calls are harmless. Otherwise it
     * removes the window, detaches the content, drops every view, context and listener reference
     * and clears popupShowing.
     */
    private void releaseInternal() {
        LogUtils.logDebug("FloatMsgPopupManager", "releaseInternal");
        if (popupBGView != null) {
            popupBGView.setVisibility(View.INVISIBLE);
            // WindowManager.removeView throws for a view that is not attached, so the window is
            // removed only when it has a parent.
            if (popupBGView.getParent() != null) {
                windowManager.removeView(popupBGView);
            }
            if (popupView != null) {
                popupView.setVisibility(View.INVISIBLE);
                popupBGView.removeView(popupView);
            }

            context = null;
            windowManager = null;
            popupBGView = null;
            layoutParams = null;
            popupView = null;
            popupShowing = false;
            arrowUp = null;
            arrowDown = null;
            clearTextView = null;
            blockTextView = null;
            showAnimation = null;
            hideAnimation = null;
            actionListener = null;
        }
    }

    /**
     * animationFinished turns true only after the views are gone, so isAnimationFinished reports a
     * completed teardown.
     */
    private void releaseAndReset() {
        releaseInternal();
        animationFinished = true;
    }

    /**
     * Requires an unreleased manager whose content is not yet attached, because it adds popupView
     * to the background and the background to the window manager.
     */
    public void showPopup(View anchor) {
        LogUtils.logDebug("FloatMsgPopupManager", "FloatMsgPopupManager-showPopup.");
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        LogUtils.logDebug("FloatMsgPopupManager", "FloatMsgPopupManager-location:" + location[0]
                + "," + location[1]);
        LogUtils.logDebug("FloatMsgPopupManager", "FloatMsgPopupManager-anchor:"
                + anchor.getWidth() + "," + anchor.getHeight());
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        int x = 0;
        int y = 0;
        int xCenterPoint = 0;
        Point realScreenSize = new Point();
        // getSize reports the app-usable display area, which can exclude system bars.
        windowManager.getDefaultDisplay().getSize(realScreenSize);
        int screenWidth = realScreenSize.x;
        int screenHeight = realScreenSize.y;

        // The content fills the popup size, with 10 px margins at the start and end.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(popupWidth,
                popupHeight);
        params.setMarginEnd(10);
        params.setMarginStart(10);
        popupBGView.addView(popupView, params);

        // For US and IN the tracks layout is resized to the widened popupWidth and to the bar
        // height without arrows. Other countries keep the layout's own size.
        Locale locale = Locale.getDefault();
        if (locale != null) {
            if("US".equals(locale.getCountry())) {
                LogUtils.logDebug("FloatMsgPopupManager", "Language : US , set Track width.");
                RelativeLayout rl = popupView.findViewById(R.id.tracks);
                RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) rl
                        .getLayoutParams();
                childParams.width = popupWidth;
                childParams.height = controlHeight;
                rl.setLayoutParams(childParams);
            }
            if("IN".equals(locale.getCountry())) {
                LogUtils.logDebug("FloatMsgPopupManager", "Language : IN , set Track width.");
                RelativeLayout rl = popupView.findViewById(R.id.tracks);
                RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) rl
                        .getLayoutParams();
                childParams.width = popupWidth;
                childParams.height = controlHeight;
                rl.setLayoutParams(childParams);
            }
        }

        // Picks the window's left edge x and the arrow centre within the popup. Example with
        // screenWidth 1080 and popupWidth 400: an anchor centre of 1000 overflows (1200 > 1080),
        // giving x 680 and the arrow at 320; a centre of 100 gives x 0 and the arrow at 100; a
        // centre of 500 gives x 300 and the arrow at 200.
        if (anchorRect.centerX() + popupWidth / 2 > screenWidth) {
            xCenterPoint = anchorRect.centerX() - (screenWidth - popupWidth);
            x = screenWidth - popupWidth;
        } else if (anchorRect.centerX() < popupWidth / 2) {
            xCenterPoint = anchorRect.centerX();
            x = 0;
        } else {
            xCenterPoint = popupWidth / 2;
            x = anchorRect.centerX() - xCenterPoint;
        }
        // x can go negative only in the first branch, when the popup is wider than the screen.
        if (x < 0 ) {
            x = 0;
        }
        // The popup goes above only when it and the gap fit strictly above the anchor top.
        // Example: top 600, popupHeight 250 and gap 20 give y 330 with a downward arrow. A top of
        // 200 puts the popup at bottom + 20 with an upward arrow.
        boolean onTop = anchorRect.top - (popupHeight + gapSize) > 0;
        LogUtils.logDebug("FloatMsgPopupManager", "onTop = " + onTop);
        if (onTop) {
            y = anchorRect.top - (popupHeight + gapSize);
            showAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
        } else {
            y = anchorRect.bottom + gapSize;
            showAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
        }

        showArrow(onTop ? R.id.arrow_down : R.id.arrow_up, xCenterPoint);

        // Applied after the arrow offset is fixed, so the whole window shifts while the arrow
        // keeps its place inside it.
        x = adjustXForNavBar(x);

        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.addView(popupBGView, layoutParams);
        popupView.startAnimation(showAnimation);
        // Set only after addView returns, so a failed add leaves release on the immediate,
        // non-animated path.
        popupShowing = true;
    }

    public void setPopupActionListener(PopupActionListener listener) {
        actionListener = listener;
    }

    /**
     * Forwards to the background view, which exists from construction until releaseInternal nulls
     * it.
     */
    public void setOnTouchOutsideListener(OnTouchOutsideListener listener) {
        popupBGView.setOnTouchOutsideListener(listener);
    }

    /**
     * Both paths end in releaseInternal: at once when nothing is showing, or after the fade-out or
     * its timers otherwise.
     */
    public void release() {
        LogUtils.logDebug("FloatMsgPopupManager", "release-isShowing= " + popupShowing);
        if (!popupShowing) {
            releaseInternal();
        } else {
            removePopupWithAnimation();
        }
    }

}
