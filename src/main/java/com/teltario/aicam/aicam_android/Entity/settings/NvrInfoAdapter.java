/*
 * Fills a RecyclerView row with three text fields: account, password and IP, each with its own
 * optional click handler. createViewHolder inflates the layout and looks up the three TextViews
 * once. bindItem copies the NvrInfoItem's strings into them and then sets or clears each field's
 * listener separately. Every field is fully reset on each bind, so a recycled row shows only the
 * current item.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.NvrInfoItem;

import java.util.List;

public class NvrInfoAdapter {
    private LayoutInflater inflater;

    public NvrInfoAdapter(int viewType, Context context){
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be an NvrInfoItem and the holder an NvrInfoHolder, or a cast throws
     * ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        NvrInfoHolder infoHolder = (NvrInfoHolder) holder;
        NvrInfoItem item = (NvrInfoItem) items.get(position);

        // The three strings are set as they are. A null from a getter puts empty text in that
        // field.
        infoHolder.accountText.setText(item.getAccount());
        infoHolder.passwordText.setText(item.getPassword());
        infoHolder.ipText.setText(item.getIp());

        // Each field drops its old click handler when the item gives none.
        if(item.getAccountClickListener()!=null){
            // Each listener is attached to its own TextView, not to the whole row, so a tap calls
            // the handler for the field that was touched.
            infoHolder.accountText.setOnClickListener(item.getAccountClickListener());
        }else{
            infoHolder.accountText.setOnClickListener(null);
        }
        if(item.getPasswordClickListener()!=null){
            infoHolder.passwordText.setOnClickListener(item.getPasswordClickListener());
        }else{
            infoHolder.passwordText.setOnClickListener(null);
        }
        if(item.getIpClickListener()!=null){
            infoHolder.ipText.setOnClickListener(item.getIpClickListener());
        }else{
            infoHolder.ipText.setOnClickListener(null);
        }
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        // attachToRoot is false so that RecyclerView, not the inflater, adds the row to the list.
        return new NvrInfoHolder(inflater.inflate(R.layout.settingcell_special_nvrinfo, parent, false));
    }

    /**
     * The views are looked up once per holder and reused on every bind.
     */
    static class NvrInfoHolder extends RecyclerView.ViewHolder{
        public TextView accountText;
        public TextView passwordText;
        public TextView ipText;

        public NvrInfoHolder(View view)
        {
            super(view);
            this.accountText = (TextView)view.findViewById(R.id.value_account);
            this.passwordText = (TextView)view.findViewById(R.id.value_password);
            this.ipText = (TextView)view.findViewById(R.id.value_ip);
        }
    }
}
