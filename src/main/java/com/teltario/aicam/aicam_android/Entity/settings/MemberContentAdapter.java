/*
 * Builds member rows for a RecyclerView, each with a title, an optional row click and a remove
 * icon. createViewHolder inflates the member layout. bindItem takes the MemberEntity at the given
 * position, stamps the row position into each PositionClickListener it attaches, and wires one
 * listener to the row and the other to the icon. The listeners can then tell which entry was
 * tapped.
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
import com.teltario.aicam.aicam_android.Entity.MemberEntity;

import java.util.List;

public class MemberContentAdapter {
    private LayoutInflater inflater;

    public MemberContentAdapter(int viewType, Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be a MemberEntity and the holder a MemberContentHolder, or a cast throws
     * ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        MemberContentHolder memHolder = (MemberContentHolder) holder;
        MemberEntity item = (MemberEntity) items.get(position);

        memHolder.titleText.setText(item.getTitle());

        PositionClickListener clickListener = item.getClickListener();
        if(clickListener != null){
            // A listener object shared by several items keeps only the position of the last row
            // bound.
            clickListener.setPosition(position);
            memHolder.root.setOnClickListener(clickListener);
        }

        // getRemoveClickListener must not return null, because setPosition is called on it without
        // a check.
        PositionClickListener p = item.getRemoveClickListener();
        p.setPosition(position);
        memHolder.icon.setOnClickListener(p);
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        return new MemberContentHolder(inflater.inflate(R.layout.settingcell_special_membercontent, parent, false));
    }

    static class MemberContentHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView titleText;
        public ImageView icon;

        public MemberContentHolder(View view) {
            super(view);
            root = view;
            titleText = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            // icon is the remove control, and the remove listener is attached to it.
            icon = (ImageView)view.findViewById(R.id.img_x);
        }
    }
}
