/*
 * Page indicator that lets the user drag across it to jump between pages. It holds two children
 * found at inflation: a dot indicator shown at rest and a scrolling indicator shown only while a
 * drag is in progress. Pressing on the dot indicator swaps the two and opens a popup with the
 * one-based page number. Movement past a 10 px threshold maps the finger's X onto the full width
 * and passes it to the workspace as scroll progress, and release or cancel ends the scroll and
 * restores the rest state. Level and total updates go to both children and to the popup text;
 * onFinishInflate must run before any setter or touch, and setWorkspace before a drag, since they
 * dereference those fields.
 */
package com.vivo.smartmultiwindow.minilauncher2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.allapps.AllAppsLayer;
import com.vivo.smartmultiwindow.utils.LogUtils;

/**
 * Slide the indicator for launcher to deal with the scroll event
 */

public class SliderIndicator extends FrameLayout implements LevelIndicator {
    private static final String TAG = "minilauncher2.SliderIndicator";

    private Context context = null;
    private Resources resources = null;
    /**
     * Shown at rest; its hit rect decides whether a press starts a drag.
     */
    private BBKAnimIndicator animIndicator = null;
    /**
     * Visible only between an accepted press and its release, following the finger.
     */
    private ScrollingIndicator scrollingIndicator = null;
    private AllAppsLayer workspace = null;

    /**
     * Recreated on every accepted press and dismissed on release.
     */
    private PopupWindow popupWindow = null;
    private Drawable popupBackground = null;
    private TextView popupText = null;
    private int popupWidth = 0;
    private int popupHeight = 0;
    private int popupX = 0;
    private int popupY = 0;

    /**
     * X of the accepted press, used for the 10 px drag threshold.
     */
    private float touchStartX = 0;
    private Rect hitRect = new Rect();
    /**
     * NOMAL until a press lands on the dot indicator, PRESS until the finger moves more than 10 px
     * from it, then SCROLL until release or cancel.
     */
    private TouchState touchState = TouchState.NOMAL;

    private int totalCount = 0;
    /**
     * Zero-based; the popup shows it plus one.
     */
    private int currentLevel = 0;

    private Launcher launcher = null;

    private enum TouchState {
        NOMAL,
        PRESS,
        SCROLL,
    }
    public SliderIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = this.context.getResources();
    }

    /**
     * The child's hit rect is in this view's coordinates, the same space as the event's X and Y,
     * so the two compare directly.
     */
    private boolean isTouchOnIndicator(MotionEvent event) {
        boolean onIndicator = false;
        int ex = (int) event.getX();
        int ey = (int) event.getY();
        animIndicator.getHitRect(hitRect);
        if (hitRect.contains(ex, ey)) {
            onIndicator = true;
        }
        return onIndicator;
    }

    /**
     * Sets the total count and current level of the indicators.
     */
    @Override
    public boolean setLevelAndTotal(int total, int level) {
        LogUtils.logDebug(TAG, "set level: total count = " + total + ", current = " + level);
        // Skips the update when nothing changed, unless no total has been set yet; returns true
        // either way.
        if (totalCount != 0 && currentLevel == level && totalCount == total) {
            return true;
        }
        totalCount = total;
        currentLevel = level;
        animIndicator.setLevelAndTotal(total, level);
        scrollingIndicator.setLevels(total, level);
        if (popupText != null) {
            popupText.setText(String.valueOf(level + 1));
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, int positionOffsetPixels) {
        animIndicator.onPageScrolled(position, positionOffsetPixels);
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children and popup metrics are resolved once here; the setters and touch handling
        // dereference them afterwards.
        animIndicator = (BBKAnimIndicator) this.findViewById(R.id.slider_anim_indicator);
        scrollingIndicator = (ScrollingIndicator) this.findViewById(R.id.slider_scrolling_indicator);
        popupBackground = resources.getDrawable(R.drawable.indicator_pop);
        popupWidth = popupBackground.getIntrinsicWidth();
        popupHeight = popupBackground.getIntrinsicHeight();
        popupX = resources.getDimensionPixelSize(R.dimen.workspace_indicator_pop_x);
        popupY = resources.getDimensionPixelSize(R.dimen.workspace_indicator_pop_y);
    }

    /**
     * Intercepts every touch event of the indicator.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes every event, including those aimed at the children, to
        // onTouchEvent below.
        return true;
    }

    /**
     * Handles pressing, sliding and releasing on the indicator; sliding scrolls the workspace.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.logInfo(TAG, "SliderIndicator onTouchEvent " + event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A press outside the dot indicator leaves the state at NOMAL and falls through to
                // the superclass handler.
                if (touchState == TouchState.NOMAL && isTouchOnIndicator(event)) {
                    animIndicator.setVisibility(View.GONE);
                    scrollingIndicator.setVisibility(View.VISIBLE);
                    scrollingIndicator.updateIndicator();
                    float tx = event.getX();
                    popupText = new TextView(context);
                    popupText.setTextColor(Color.WHITE);
                    popupText.getPaint().setTextSize(resources
                            .getDimensionPixelSize(R.dimen.workspace_indicator_pop_textSize));
                    popupText.setGravity(Gravity.CENTER);
                    popupText.setShadowLayer(1.0F, 0.0F, 1.0F,
                            resources.getColor(R.color.icon_title_shadow_color));
                    popupText.setBackground(popupBackground);
                    popupText.setText(String.valueOf(currentLevel + 1));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    popupText.setLayoutParams(layoutParams);
                    // A fresh popup for each press, shown at bottom centre shifted by popupX and
                    // popupY; update then forces its size to the background drawable's intrinsic
                    // size.
                    popupWindow = new PopupWindow(popupText);
                    popupWindow.setLayoutInsetDecor(true);
                    popupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    popupWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, popupX, popupY);
                    popupWindow.update(popupX, popupY, popupWidth, popupHeight);
                    touchStartX = tx;
                    touchState = TouchState.PRESS;
                    // Keeps ancestors from intercepting the rest of this gesture.
                    requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Ends the gesture from either PRESS or SCROLL: the workspace gets the release
                // point, the scrolling indicator its final position, and the dot indicator comes
                // back.
                if (touchState != TouchState.NOMAL) {
                    float tx = event.getX();
                    float ty = event.getY();
                    workspace.onScrollEnded(tx, ty);
                    scrollingIndicator.onScroll(tx, ty);
                    animIndicator.setVisibility(View.VISIBLE);
                    scrollingIndicator.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    touchState = TouchState.NOMAL;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchState == TouchState.NOMAL) {
                    break;
                }
                float tx = event.getX();
                float ty = event.getY();
                // The scrolling indicator is centred, so its left edge is half the leftover width.
                // Example: this view 1000 px, indicator 400 px gives left 300 and right 700; a
                // finger at 500 maps to (200 / 400) × 1000 = 500.
                float viewLeft = (getMeasuredWidth() - scrollingIndicator.getMeasuredWidth()) / 2.0F;
                float viewRight = viewLeft + scrollingIndicator.getMeasuredWidth();
                float relativeX = 0;
                if (tx > viewLeft && tx < viewRight) {
                    relativeX = (tx - viewLeft) / scrollingIndicator.getMeasuredWidth()
                        * getMeasuredWidth();
                }
                // At or past the right edge maps to the full width; from the left edge down to 0
                // and below, relativeX stays 0.
                if (tx <= 0) {
                    relativeX = 0;
                } else if (tx >= viewRight) {
                    relativeX = getMeasuredWidth();
                }
                // The first move beyond 10 px from the press switches to SCROLL and makes an
                // unconditional scroll; later moves use the if-changed variant.
                if (Math.abs(tx - touchStartX) > 10.0F
                        && touchState == TouchState.PRESS) {
                    workspace.scrollToProgress(relativeX, ty);
                    touchState = TouchState.SCROLL;
                }
                if (touchState == TouchState.SCROLL) {
                    workspace.scrollToProgressIfChanged(relativeX, ty);
                    scrollingIndicator.moveIndicator(tx, ty);
                }
                // Every move during a gesture is consumed, even below the threshold.
                return true;
            }
            default:
                break;
        }
        // Reached for a press outside the dot indicator, for up or cancel with no gesture running,
        // and for other actions.
        return super.onTouchEvent(event);
    }

    public void setActiveIndicator(Drawable active) {
        animIndicator.setActiveIndicator(active);
    }

    public void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void setLevel(int level) {
        if (level != currentLevel) {
            LogUtils.logDebug(TAG, "set level: " + level);
        }
        // The debug log above fires on any change, but the update is skipped only once a total is
        // known.
        if (totalCount != 0 && currentLevel == level) {
            return;
        }
        currentLevel = level;
        animIndicator.setLevel(level);
        scrollingIndicator.setLevel(level);
        if (popupText != null) {
            popupText.setText(String.valueOf(level + 1));
        }
    }

    public void setMaxAnalogCount(int count) {
        animIndicator.setMaxAnalogCount(count);
    }

    public void setNomalIndicator(Drawable nomal) {
        animIndicator.setNomalIndicator(nomal);
    }

    /**
     * Sets the total without changing the current level.
     */
    public void setTotalLevel(int total) {
        totalCount = total;
        animIndicator.setTotalLevel(total);
        scrollingIndicator.setTotalLevel(total);
    }

    public void setWorkspace(AllAppsLayer workspace) {
        this.workspace = workspace;
    }

}
