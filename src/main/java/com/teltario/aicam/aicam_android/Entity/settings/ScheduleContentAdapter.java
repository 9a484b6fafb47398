/*
 * Builds schedule rows for a RecyclerView, each with a title, a hint, a row click and a remove
 * icon. createViewHolder inflates the layout. bindItem reads the ScheduleContentItem, stamps the
 * current position into both of its PositionClickListeners, and attaches one to the row and the
 * other to the icon. Whichever one is tapped can then find its entry.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ScheduleContentItem;

import java.util.List;

public class ScheduleContentAdapter {
    private LayoutInflater inflater;

    public ScheduleContentAdapter(int viewType, Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be a ScheduleContentItem and the holder a ScheduleContentHolder, or a cast
     * throws ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        ScheduleContentHolder contentHolder = (ScheduleContentHolder) holder;
        ScheduleContentItem item = (ScheduleContentItem) items.get(position);

        contentHolder.titleText.setText(item.getTitle());
        contentHolder.hintText.setText(item.getHint());

        PositionClickListener p = item.getClickListener();
        // getClickListener must not return null, because setPosition is called without a check. If
        // several items share one listener, it keeps the last position bound.
        p.setPosition(position);
        contentHolder.root.setOnClickListener(p);

        PositionClickListener p2 = item.getRemoveClickListener();
        // getRemoveClickListener must also be non-null. This listener is attached to the icon, not
        // the row.
        p2.setPosition(position);
        contentHolder.actionIcon.setOnClickListener(p2);
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        return new ScheduleContentHolder(inflater.inflate(R.layout.settingcell_special_schedulecontent, parent, false));
    }

    static class ScheduleContentHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView   titleText;
        public TextView   hintText;
        public ImageView  actionIcon;

        public ScheduleContentHolder(View view) {
            super(view);
            // root is the whole row, so a tap anywhere outside the icon goes to the row listener.
            this.root = view;
            this.titleText   = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.hintText    = (TextView)view.findViewById(R.id.txt_advSettingHint);
            this.actionIcon  = (ImageView)view.findViewById(R.id.img_x);
        }
    }
}
