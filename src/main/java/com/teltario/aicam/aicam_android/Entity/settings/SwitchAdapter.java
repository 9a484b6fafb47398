/*
 * Fills a RecyclerView settings row with a title and a SwitchCompat. createViewHolder inflates the
 * switch layout. bindItem sets the title and the checked state from the SwitchItem, then attaches
 * the item's change listener when the item has one.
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

public class SwitchAdapter {
    private LayoutInflater inflater;

    public SwitchAdapter(int viewType, Context context){
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be a SwitchItem and the holder a SwitchHolder, or a cast throws
     * ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        SwitchHolder switchHolder = (SwitchHolder) holder;
        SwitchItem item = (SwitchItem) items.get(position);

        switchHolder.titleText.setText(item.getTitle());
        // The listener is cleared before setChecked so that a recycled view does not
        // fire a listener from another row.
        switchHolder.switchView.setOnCheckedChangeListener(null);
        // Because no listener is attached yet, setting the state during a bind reaches no handler.
        switchHolder.switchView.setChecked(item.isChecked());
        // With no listener on the item, the switch is left without one.
        if(item.getCheckedChangeListener()!=null) {
            switchHolder.switchView.setOnCheckedChangeListener(item.getCheckedChangeListener());
        }
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new SwitchHolder(inflater.inflate(R.layout.settingcell_switch, parent, false));
    }

    /**
     * Views are looked up once and reused on every bind.
     */
    static  class SwitchHolder extends RecyclerView.ViewHolder
    {
        public TextView   titleText;
        public SwitchCompat switchView;

        public SwitchHolder(View view)
        {
            super(view);
            this.titleText = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.switchView = (SwitchCompat)view.findViewById(R.id.switch_advSettingSwitch);
        }
    }

}
