/*
 * Fills a RecyclerView row that opens a sub-setting, with a title, a value and a row click.
 * createViewHolder inflates the sub-setting layout. bindItem reads the ActionItem, writes the
 * value or clears it, and attaches the click listener after stamping it with the row position.
 * Every part is reset on each bind.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ActionItem;

import java.util.List;

public class SubSettingAdapter {
    private LayoutInflater inflater;

    public SubSettingAdapter(int viewType, Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be an ActionItem and the holder a SubSettingHolder, or a cast throws
     * ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        SubSettingHolder cellHolder = (SubSettingHolder) holder;
        ActionItem item = (ActionItem) items.get(position);

        cellHolder.titleText.setText(item.getTitle());

        // An empty value clears the previous text from the recycled view.
        if( item.getValue().length() > 0 ) {
            cellHolder.valueText.setText(item.getValue());
        } else {
            cellHolder.valueText.setText("");
        }

        // Only this branch records the row position. Items without a listener remove any handler
        // left on the recycled view.
        if(item.getClickListener()!=null){
            PositionClickListener p = item.getClickListener();
            // A listener shared by several items keeps the position of the last row bound.
            p.setPosition(position);
            cellHolder.root.setOnClickListener(p);
        } else {
            cellHolder.root.setOnClickListener(null);
        }
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        return new SubSettingHolder(inflater.inflate(R.layout.settingcell_hassubsetting, parent, false));
    }

    /**
     * root is the whole row, so a tap anywhere on it reaches the listener.
     */
    static class SubSettingHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView titleText;
        public TextView valueText;

        public SubSettingHolder(View view) {
            super(view);
            this.root = view;
            this.titleText = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.valueText = (TextView)view.findViewById(R.id.txt_advSettingValue);
        }
    }
}
