/*
 * Binds SwitchItem rows to a RecyclerView cell that shows a title, a hint and a switch. The caller
 * creates holders through createViewHolder and then fills each one by position through bind.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.SwitchItem;

import java.util.List;

public class SwitchSettingAdapter {

    private LayoutInflater inflater;

    public SwitchSettingAdapter(int direction, Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * data must hold a SwitchItem at position, and holder must come from createViewHolder, or the
     * casts below throw ClassCastException.
     */
    public void bind(List data, int position, RecyclerView.ViewHolder holder) {
        SwitchViewHolder viewHolder = (SwitchViewHolder) holder;
        SwitchItem item = (SwitchItem) data.get(position);

        viewHolder.title.setText(item.getTitle());
        viewHolder.hint.setText(item.getHint());
        // The listener is cleared before setChecked so that setting a recycled switch to this
        // item's state does not fire the previous item's listener.
        viewHolder.switchView.setOnCheckedChangeListener(null);
        viewHolder.switchView.setChecked(item.isChecked());

        // A recycled holder has no listener when the item has none, because the old listener is
        // cleared above.
        if (item.getOnCheckedChangeListener() != null) {
            viewHolder.switchView.setOnCheckedChangeListener(item.getOnCheckedChangeListener());
        }

    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the view itself; parent only supplies
        // the layout params.
        return new SwitchViewHolder(inflater.inflate(R.layout.settingcell_switch_description, parent, false));
    }

    static class SwitchViewHolder extends RecyclerView.ViewHolder {

        public TextView title, hint;
        public SwitchCompat switchView;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txt_advSettingTitle);
            hint = (TextView) itemView.findViewById(R.id.txt_advSettingHint);
            switchView = (SwitchCompat) itemView.findViewById(R.id.switch_advSettingSwitch);
        }

    }

}
