/*
 * Builds and fills the list row that shows a title next to an add button, for a RecyclerView.
 * createViewHolder inflates the row layout and wraps it in AddButtonHolder. bindItem then takes
 * the AddItem at the given position and sets its title and its add-button click listener. Before
 * attaching that listener, bindItem stamps it with the row position.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.AddItem;

import java.util.List;

public class AddButtonAdapter {
    private LayoutInflater inflater;

    /**
     * viewType is not stored. Only the context is used, to get the inflater.
     */
    public AddButtonAdapter(int viewType, Context context){
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The holder must come from createViewHolder and the element must be an AddItem. Otherwise a
     * cast throws ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        AddButtonHolder addHolder = (AddButtonHolder) holder;
        AddItem item = (AddItem)items.get(position);

        // set title
        addHolder.title.setText(item.getTitle());
        // bound onClick function
        PositionClickListener p = item.getAddClickListener();
        // getAddClickListener must not return null. The position is overwritten on every bind, so
        // a listener shared by several items holds the last position bound.
        p.setPosition(position);
        addHolder.addButton.setOnClickListener(p);
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        // attachToRoot is false because the RecyclerView adds the view itself. The parent is
        // passed only so the layout params are built for it.
        return new AddButtonHolder(inflater.inflate(R.layout.settingcell_special_addbutton, parent, false));
    }

    static class AddButtonHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public ImageButton addButton;

        public AddButtonHolder(View view)
        {
            super(view);
            this.title = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.addButton = (ImageButton)view.findViewById(R.id.btn_add);
        }
    }

}
