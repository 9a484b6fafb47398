/*
 * Fills a plain settings row with a title, a value text and an optional row click handler, for a
 * RecyclerView. createViewHolder inflates the general cell layout. bindItem reads the ActionItem
 * at the given position and resets every part of the view, so a recycled holder shows no leftover
 * state from the row it showed before.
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

public class GeneralCellAdapter {
    private LayoutInflater inflater;

    public GeneralCellAdapter(int viewType, Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element at position must be an ActionItem and the holder a GeneralCellHolder. Otherwise
     * a ClassCastException is thrown.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        GeneralCellHolder cellHolder = (GeneralCellHolder) holder;
        ActionItem item = (ActionItem) items.get(position);

        cellHolder.titleText.setText(item.getTitle());

        // getValue must not return null. An empty value clears the text, so a
        // recycled holder does not show another row's value.
        if( item.getValue().length() > 0 ) {
            cellHolder.valueText.setText(item.getValue());
        } else {
            cellHolder.valueText.setText("");
        }

        // With no listener, any click handler left on the recycled view is removed.
        if(item.getClickListener()!=null){
            // The listener is attached as it is. This adapter never calls setPosition, so a
            // PositionClickListener keeps whatever position it was given elsewhere.
            cellHolder.root.setOnClickListener(item.getClickListener());
        } else {
            cellHolder.root.setOnClickListener(null);
        }
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        // attachToRoot is false because RecyclerView attaches the inflated row itself.
        return new GeneralCellHolder(inflater.inflate(R.layout.settingcell_general, parent, false));
    }

    /**
     * root is the whole row view. Clicks anywhere in the row go to the item's listener.
     */
    static class GeneralCellHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView titleText;
        public TextView valueText;

        public GeneralCellHolder(View view) {
            super(view);
            this.root = view;
            this.titleText = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.valueText = (TextView)view.findViewById(R.id.txt_advSettingValue);
        }
    }
}
