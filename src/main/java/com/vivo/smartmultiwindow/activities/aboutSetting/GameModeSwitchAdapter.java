/*
 * Binds a list of AppInfo items to rows with an icon, a title and an on/off switch, showing the
 * backing list in reverse so the last item appears first. Each row's switch remembers its display
 * position. When the switch is toggled, the handler converts that position back to a backing
 * index, writes the new state into the item's enable field and asks the hosting AboutFreeformMain
 * activity to save that index. The choice of switch widget is made once in the constructor and
 * applies to every row.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BbkMoveBoolButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.activities.aboutSetting.widget.GameSwitchView;
import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.utils.GameModeUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;

public class GameModeSwitchAdapter extends ArrayAdapter implements GameSwitchView.OnCheckedChangeListener {
    private int itemLayoutRes;
    /**
     * This is chosen once at construction, and each row fills only the matching switch field.
     */
    private boolean useMoveSwitch;

    class ItemViewHolder {
        ImageView iconView;
        TextView titleView;
        GameSwitchView switchView;
        BbkMoveBoolButton moveSwitch;

        ItemViewHolder() {
        }
    }

    public GameModeSwitchAdapter(Context context, int layoutRes, ArrayList<AppInfo> items) {
        super(context, layoutRes, items);
        this.useMoveSwitch = false;
        this.itemLayoutRes = layoutRes;
        this.useMoveSwitch = GameModeUtils.useMoveBoolButton(context);
    }

    // Items are shown in reverse order of the backing list
    public AppInfo getReversedItem(int index) {
        // Maps a display index to a backing index as count - index - 1; with 5 items, row 0 reads
        // element 4 and row 4 reads element 0.
        return (AppInfo) super.getItem((getCount() - index) - 1);
    }

    @Override
    public void onCheckedChanged2(GameSwitchView buttonView, boolean ischecked) {
        int index = buttonView.getmIndex();
        AppInfo item = getReversedItem(index);
        LogUtils.logDebug("GamemodeSwitchListItemAdapter", "click index:" + index + " item.title:" + item.title + " buttonview:" + buttonView + " ischecked:" + ischecked);
        // Applies the same reversal as getReversedItem, giving the backing index that the save
        // routine expects.
        int position = getCount() - index - 1;
        // The item is updated before saving, and the context must be an AboutFreeformMain, or the
        // cast in the save call throws ClassCastException.
        item.enable = ischecked;
        ((AboutFreeformMain) getContext()).saveItemPreference(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never selectable as a whole; state changes come only through the switch inside
        // each row.
        return false;
    }

    @Override
    public Object getItem(int index) {
        // Overridden so any caller of getItem sees the same reversed order as the rows.
        return getReversedItem(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        final AppInfo item = getReversedItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.itemLayoutRes, parent, false);
            holder = new ItemViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.custom_switch_item_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.custom_switch_title);
            if (this.useMoveSwitch) {
                holder.moveSwitch = (BbkMoveBoolButton) convertView.findViewById(R.id.custom_switch);
            } else {
                holder.switchView = (GameSwitchView) convertView.findViewById(R.id.custom_switch);
            }
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        LogUtils.logDebug("GamemodeSwitchListItemAdapter", "item title:" + item.title + " icon:" + item.icon + " enable:" + item.enable + " mirror type:" + item.mirror);
        if (item.icon != null) {
            holder.iconView.setImageBitmap(item.icon);
        }
        holder.titleView.setText(item.title);
        if (this.useMoveSwitch) {
            // The old listener is detached before setChecked, so restoring a recycled row's state
            // does not run the previous row's save handler.
            holder.moveSwitch.setOnBBKCheckedChangeListener(null);
            // The view id stores the display position; the listener reads it back and reverses it
            // to find the backing index to save.
            holder.moveSwitch.setId(position);
            holder.moveSwitch.setChecked(item.enable);
            final ItemViewHolder boundHolder = holder;
            holder.moveSwitch.setOnBBKCheckedChangeListener(new BbkMoveBoolButton.OnCheckedChangeListener() {
                public void onCheckedChanged(BbkMoveBoolButton buttonView, boolean isChecked) {
                    boundHolder.moveSwitch.setChecked(isChecked);
                    LogUtils.logDebug("GamemodeSwitchListItemAdapter", " item.title:" + item.title + " buttonview:" + buttonView + " ischecked:" + isChecked);
                    item.enable = isChecked;
                    ((AboutFreeformMain) GameModeSwitchAdapter.this.getContext()).saveItemPreference((GameModeSwitchAdapter.this.getCount() - boundHolder.moveSwitch.getId()) - 1);
                }
            });
        } else {
            // onCheckedChanged2 reads this stored index to locate the item, because this adapter
            // is the single listener for all rows.
            holder.switchView.setmIndex(position);
            holder.switchView.setChecked(item.enable);
            holder.switchView.setOnCheckedChangeListener(this);
        }
        return convertView;
    }
}
