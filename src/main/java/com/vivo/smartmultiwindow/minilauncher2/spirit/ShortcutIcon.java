/*
 * ItemIcon for a shortcut whose data comes from a ShortcutInfo2. bind links view and data both
 * ways and fills the icon, title and tag, and refreshContent pulls icon and title again.
 * drawableStateChanged darkens the icon while it is pressed, either by touch or by the
 * pressedState flag, and notifies the shared press listener.
 */
package com.vivo.smartmultiwindow.minilauncher2.spirit;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.utils.LogUtils;

public class ShortcutIcon extends ItemIcon implements View.OnClickListener {
    private ShortcutInfo2 itemInfo2;
    private ColorFilter pressedFilter;
    public ShortcutIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pressedFilter = null;
        this.pressedFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The layout's root must be a ShortcutIcon or the cast throws. With attachToRoot false, the
     * caller still has to add it to a parent.
     */
    public static ShortcutIcon inflateIcon(int resId, Context context, ViewGroup viewGroup) {
        return (ShortcutIcon) LayoutInflater.from(context).inflate(resId, viewGroup, false);
    }

    public static ShortcutIcon inflateAndBind(int resId, Launcher launcher, ViewGroup viewGroup, ShortcutInfo2 info) {
        ShortcutIcon icon = (ShortcutIcon) LayoutInflater.from(launcher).inflate(resId, viewGroup, false);
        icon.bind(launcher, info);
        return icon;
    }

    /**
     * Inflation has already run onFinishInflate, so iconView and titleView exist when setIcon and
     * setTitle are called.
     */
    public void bind(Launcher launcher, ShortcutInfo2 info) {
        this.itemInfo2 = info;
        this.itemInfo2.setShortcutIcon(this);
        setIcon(this.itemInfo2.getIconBitmap());
        setTitle(this.itemInfo2.title);
        launcher.updateTitleColor((ItemInfo) info);
        setTag(this.itemInfo2);
        bindItem(launcher, (ItemInfo) info);
    }

    @Override
    protected void refreshContent() {
        if (this.itemInfo2 == null) {
            // Does nothing until bind has supplied the shortcut data.
            return;
        }
        setIcon(this.itemInfo2.getIconBitmap());
        setTitle(this.itemInfo2.title);
        // A new bitmap brings a fresh drawable without the filter, so the press tint is reapplied
        // to it.
        drawableStateChanged();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable background = this.iconView.getDrawable();
        // Either source of press counts. The static listener is called on every drawable-state
        // refresh while the icon is pressed.
        if (isPressed() || pressedState) {
            background.setColorFilter(pressedFilter);
            background.setAlpha(180);
            if (pressListener != null) {
                pressListener.onIconPressed(this);
            }
            if (itemInfo2 != null) {
                LogUtils.logInfo("miniLauncher.ShortcutIcon", "drawableStateChanged shortcut = " + itemInfo2.title);
            }
            return;
        }
        background.setAlpha(255);
        background.setColorFilter(null);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.clickable = false;
    }

    /**
     * Only stores the flag, which takes effect on the next drawableStateChanged or refreshContent.
     * The icon must already be bound because the log reads its item, and a null argument throws on
     * unboxing.
     */
    public void setPressedState(Boolean pressed) {
        LogUtils.logDebug("miniLauncher.ShortcutIcon", "setPressedState packageName = " + getItemInfo().title + " pressed = " + pressed);
        this.pressedState = pressed;
    }
}
