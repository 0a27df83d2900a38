/*
 * Data record for one launcher item: its id, type, container, screen, grid cell and span, package
 * and class, title and UI flags. It links to the ItemIcon that displays it and mirrors drag
 * activity into the selected flag. It can also write its stored columns into ContentValues. The
 * TouchCallback and TouchCallbackHost interfaces let an icon hand long-press and drag checks to
 * the code that owns it.
 */
package com.vivo.smartmultiwindow.minilauncher2.spirit;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;

import com.vivo.smartmultiwindow.minilauncher2.DragController;

public class ItemInfo implements DragController.DragStateListener {
    public int itemType;
    /**
     * -1 means not yet assigned, as it does for screen, cell and slot below.
     */
    public long itemId = -1;
    public long container = -102;
    public long screen = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int gridSlot = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int minSpanX = 1;
    public int minSpanY = 1;
    public boolean locked = false;
    boolean isGesture = false;
    public int[] dropPos = null;
    Bitmap icon = null;
    public String packageName = null;
    public String className = null;
    public CharSequence title;
    public Animation animation = null;
    public boolean selected = false;
    public boolean pendingUpdate = false;
    public int sortOrder = -1;
    private ItemIcon boundIcon = null;

    public interface TouchCallback {
        boolean canDrag();

        boolean onLongPress(View view, ItemInfo itemInfo);
    }

    public interface TouchCallbackHost {
        void setTouchCallback(TouchCallback touchCallback);
    }

    /**
     * Prefers the intent's explicit package, then its component's package. It never returns null
     * and falls back to an empty string when the intent or both sources are missing.
     */
    static String getPackageNameFromIntent(Intent intent) {
        String str = null;
        if (intent != null) {
            str = intent.getPackage();
            if (str == null) {
                ComponentName componentName = intent.getComponent();
                if (componentName != null) {
                    str = componentName.getPackageName();
                }
            }
        }
        if (str == null) {
            return "";
        }
        return str;
    }

    public String getTitleText() {
        // Requires title to be set, since a null title throws here.
        return this.title.toString();
    }

    /**
     * Writes the type, the title as a String or null, and the package and class. cellX and cellY
     * are written only when isGesture is false, so gesture items leave those columns out.
     */
    public void toContentValues(Context context, ContentValues values) {
        String getTitle;
        values.put("itemType", Integer.valueOf(this.itemType));
        if (this.title != null) {
            getTitle = this.title.toString();
        } else {
            getTitle = null;
        }
        values.put("title", getTitle);
        values.put("packageName", this.packageName);
        values.put("className", this.className);
        if (!this.isGesture) {
            values.put("cellX", Integer.valueOf(this.cellX));
            values.put("cellY", Integer.valueOf(this.cellY));
        }
    }

    public void setBoundIcon(ItemIcon icon) {
        this.boundIcon = icon;
    }

    @Override
    public void onDragActiveChanged(boolean newState) {
        // Mirrors the drag controller's active state into selected.
        this.selected = newState;
    }

    public ItemIcon getBoundIcon() {
        return this.boundIcon;
    }

    /**
     * Copies only identity, placement, span, type, container and component names. Title, icon, min
     * spans, flags and sortOrder keep their defaults.
     */
    ItemInfo(ItemInfo info) {
        this.itemId = info.itemId;
        this.cellX = info.cellX;
        this.cellY = info.cellY;
        this.spanX = info.spanX;
        this.spanY = info.spanY;
        this.screen = info.screen;
        this.itemType = info.itemType;
        this.container = info.container;
        this.packageName = info.packageName;
        this.className = info.className;
    }

    public ItemInfo() {
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Item(");
        stringBuilder.append("id=").append(this.itemId);
        stringBuilder.append(" type=").append(this.itemType);
        stringBuilder.append(" container=").append(this.container);
        stringBuilder.append(" screen=").append(this.screen);
        stringBuilder.append(" cellX=").append(this.cellX);
        stringBuilder.append(" cellY=").append(this.cellY);
        stringBuilder.append(" spanX=").append(this.spanX);
        stringBuilder.append(" spanY=").append(this.spanY);
        stringBuilder.append(" isGesture=").append(this.isGesture);
        // A missing dropPos prints as NULL.
        stringBuilder.append(" dropPos=").append(this.dropPos == null ? "NULL" : this.dropPos.toString());
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
