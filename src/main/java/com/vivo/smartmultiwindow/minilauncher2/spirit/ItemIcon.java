/*
 * Base view for launcher icons built from an image and a title. It detects long presses and drags
 * itself and reports them to an ItemInfo.TouchCallback. A gesture starts when
 * onInterceptTouchEvent sees a down event and resets pressState. onTouchEvent then arms a delayed
 * task, and either that task firing or a late small move calls triggerLongPress. triggerLongPress
 * asks the callback at most once per gesture. Touches outside the icon-plus-title area are turned
 * into cancels before normal dispatch. Title size, color and shadow are set from XML attributes
 * and the font scale in onFinishInflate, so iconView and titleView exist only after inflation.
 */
package com.vivo.smartmultiwindow.minilauncher2.spirit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.minilauncher2.DelayedTask;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.minilauncher2.allapps.AllAppsScreen;
import com.vivo.smartmultiwindow.utils.LogUtils;

public abstract class ItemIcon extends RelativeLayout implements View.OnClickListener, ItemInfo.TouchCallbackHost {
    private float downX;
    private float downY;
    protected boolean interactive;
    /**
     * Static, so one listener is shared by every icon instance.
     */
    protected static PressListener pressListener;
    boolean pressedState = false;
    private DelayedTask longPressTimer;
    DelayedTask.DelayedTaskCallback longPressListener = new DelayedTask.DelayedTaskCallback() {
        @Override
        public void onTaskFired(DelayedTask task) {
            ItemIcon.this.triggerLongPress();
        }
    };
    /**
     * Milliseconds a finger must stay down before a long press fires. Both the timer and the move
     * check in onTouchEvent use it.
     */
    protected int longPressTimeout = 500;
    /**
     * Static and rewritten by every constructor. It holds 15 dp in pixels, e.g. density 3.0 gives
     * 45.
     */
    private static int titleGapPx;
    private int titleColor = -1;
    private int titleFontSize;

    public ImageView iconView = null;
    public TextView titleView = null;
    public ItemInfo itemInfo = null;
    protected Launcher launcher = null;
    private ItemInfo.TouchCallback touchCallback = null;

    private long downTime = 0;
    /**
     * -1 before any gesture and 0 from a down event until a long press is accepted. It then
     * becomes 1, so triggerLongPress does nothing more in that gesture.
     */
    private int pressState = -1;
    protected boolean sortMode = false;
    protected boolean clickable = true;
    private Rect hitRect = new Rect();

    private int titleTextureWidth = -1;
    int titleBgStyle = 0;
    boolean showTitleShadow = true;

    public interface PressListener {
        void onIconPressed(ItemIcon itemIcon);
    }

    private boolean isTouchInside(MotionEvent motionEvent) {
        // The test area is the icon's hit rect stretched down to the title's bottom edge, so
        // touches on the title count as inside.
        Rect rect = this.hitRect;
        this.iconView.getHitRect(rect);
        rect.bottom = this.titleView.getBottom();
        return rect.contains((int) motionEvent.getX(), (int) motionEvent.getY());
    }

    public final void refresh() {
        refreshContent();
    }

    /**
     * Style 0 gives white text (-1 is 0xFFFFFFFF), and other styles the dark-style color. A 1 px
     * drop shadow appears only when orientation is -1 and style is 0; radius 0 removes it in every
     * other case.
     */
    public void updateTitleStyle(int orientation) {
        if (titleView == null) {
            return;
        }
        if (titleBgStyle == 0) {
            titleView.setTextColor(-1);
        } else {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_title_color_black_style));
        }

        if (orientation != -1 || titleBgStyle != 0) {
            titleView.setShadowLayer(0.0f, 0.0f, 0.0f, getContext().getResources().getColor(R.color.icon_title_shadow_color));
        } else {
            titleView.setShadowLayer(1.0f, 0.0f, 1.0f, getContext().getResources().getColor(R.color.icon_title_shadow_color));
        }
    }

    public ItemIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Resources res = context.getResources();

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ItemIcon);
        // Attribute index 1 gives the title color, defaulting to white (-1). Index 0 says whether
        // to draw the shadow.
        titleColor = a.getColor(1, -1);
        titleFontSize = res.getInteger(R.integer.app_title_font_size);
        showTitleShadow = a.getBoolean(0, true);
        a.recycle();

        float density = res.getDisplayMetrics().density;
        titleGapPx = (int) (15 * density);

        // Adding 0.5 before the int cast rounds the dimension to the nearest pixel, e.g. 71.6
        // becomes 72.
        titleTextureWidth = (int) (res.getDimension(R.dimen.title_texture_width) + 0.5f);

        // When the timer fires it calls longPressListener, which routes to triggerLongPress.
        this.longPressTimer = new DelayedTask();
        this.longPressTimer.setCallback(this.longPressListener);
    }

    public void bindItem(Launcher l, ItemInfo item) {
        this.launcher = l;
        this.itemInfo = item;
        // Links both ways, so the item can reach the view that shows it.
        item.setBoundIcon(this);
    }

    @Override
    public void setTouchCallback(ItemInfo.TouchCallback cb) {
        this.touchCallback = cb;
    }

    protected void refreshContent() {
    }

    public void triggerLongPress() {
        // Acts only while a gesture is active (pressState 0), a callback and item exist, and the
        // callback accepts the long press. Acceptance moves pressState to 1, so a timer firing
        // after a move-triggered long press does not repeat it.
        if (this.pressState == 0 && this.touchCallback != null && getItemInfo() != null && this.touchCallback.onLongPress(this, getItemInfo())) {
            this.pressState = 1;
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Adds paint flag 2 (Paint.FILTER_BITMAP_FLAG) to every child draw, so scaled icon bitmaps
        // are drawn with filtering.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 2));
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Any event outside the icon-and-title area becomes ACTION_CANCEL (3). Sliding off the
        // icon then ends the press and stops the long-press timer.
        if (!isTouchInside(motionEvent)) {
            motionEvent.setAction(3);
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void getHitRect(Rect rect) {
        super.getHitRect(rect);
    }

    public ItemInfo getItemInfo() {
        return this.itemInfo;
    }

    public int getTitleBgStyle() {
        return this.titleBgStyle;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        float density = SmartMultiWindowLauncher.getDensityScale();
        float scale = SmartMultiWindowLauncher.getFontScale();
        LogUtils.logInfo("minilauncher2.ItemIcon", "onFinishInflate" + " density=" + density + ", scale=" + scale);

        // Clamps the system font scale to the range 0.9 to 1.07. For example, scale 1.3 with font
        // size 12 and density 3 gives 12 * 3 * 1.07 = 38.52 px.
        if (scale - 0.9d < 0.0d) {
            scale = 0.9f;
        } else if (scale - 1.07d > 0.0d) {
            scale = 1.07f;
        }
        float size = titleFontSize * density * scale;
        this.iconView = (ImageView) findViewById(R.id.item_icon);
        this.titleView = (TextView) findViewById(R.id.item_title);
        // Unit 0 is COMPLEX_UNIT_PX, because size is already in pixels.
        this.titleView.setTextSize(0, size);
        this.titleView.setTextColor(titleColor);
        if (showTitleShadow) {
            // Opaque black shadow (-16777216 is 0xFF000000), offset slightly left and down.
            this.titleView.setShadowLayer(2.0f, -0.5f, 2.0f, -16777216);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // This runs before onTouchEvent. On a down event it records where and when the gesture
        // began, which the move case in onTouchEvent measures against.
        boolean dragable = this.touchCallback != null && this.touchCallback.canDrag();
        if (motionEvent.getActionMasked() == 0) {
            if (dragable) {
                this.longPressTimer.cancel();
                this.downX = motionEvent.getX();
                this.downY = motionEvent.getY();
                this.downTime = System.currentTimeMillis();
            }
            // Reset even when dragging is off, so every new gesture can accept one long press.
            this.pressState = 0;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        LogUtils.logInfo("minilauncher2.ItemIcon", "ItemIcon onTouchEvent action = " + motionEvent.getAction() + " mSortMode is " + sortMode + " icon is " + this.toString());
        LogUtils.logInfo("minilauncher2.ItemIcon", "ItemIcon onTouchEvent, item title is " + this.getItemInfo().getTitleText());
        int action = motionEvent.getAction();
        boolean dragable = this.touchCallback != null && this.touchCallback.canDrag();
        if (dragable) {
            // Masked action codes are 0 down, 1 up, 2 move and 3 cancel.
            switch (action & 255) {
                case 0:
                    this.longPressTimer.cancel();
                    // Restarts the timer, so only the latest down event can fire a long press.
                    this.longPressTimer.schedule(this.longPressTimeout);
                    break;
                case 1:
                    this.longPressTimer.cancel();
                    break;
                case 2:
                    // A move that comes after the timeout and stays within 60 px of the down point
                    // on both axes counts as a long press. Down at (100,100) then a move to
                    // (140,150) after 600 ms fires; a move to (170,100) does not.
                    if (System.currentTimeMillis() - this.downTime > ((long) this.longPressTimeout)) {
                        float eventX = motionEvent.getX();
                        float eventY = motionEvent.getY();
                        int distX = (int) Math.abs(eventX - downX);
                        int distY = (int) Math.abs(eventY - downY);
                        if (distX < 60 && distY < 60) {
                            ViewParent parent = getParent();
                            // An all-apps parent is told which icon may be removed by drag before
                            // the long press is raised.
                            if (parent instanceof AllAppsScreen) {
                                ((AllAppsScreen) parent).setDragRemoveItem(this);
                            }
                            this.longPressTimer.cancel();
                            triggerLongPress();
                        }
                    }
                    break;
                case 3:
                    this.longPressTimer.cancel();
                    break;
            }
        } else if ((action & 255) == 3) {
            // Without drag support, a cancel still clears the pressed look.
            this.setPressed(false);
        }
        return super.onTouchEvent(motionEvent);
    }

    public void setIcon(Bitmap bitmap) {
        this.iconView.setImageBitmap(bitmap);
    }

    public void setIcon(Drawable drawable) {
        this.iconView.setImageDrawable(drawable);
    }

    public void setIconBackground(Drawable drawable) {
        this.iconView.setBackground(drawable);
    }

    public void setItemInfo(ItemInfo item) {
        this.itemInfo = item;
    }

    public void setTitle(CharSequence title) {
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    public void setTitleBgStyle(int style) {
        this.titleBgStyle = style;
    }

    public void setTitleColor(int color) {
        if (this.titleColor != color && this.titleView != null) {
            this.titleView.setTextColor(color);
        }
    }
}
