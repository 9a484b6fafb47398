/*
 * Fills a RecyclerView settings row with a title, left and right labels and a SeekBar.
 * createViewHolder inflates the layout. bindItem reads the SeekBarItem and sets the bar's range
 * and progress before it attaches the item's change listener.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.SeekBarItem;

import java.util.List;

public class SeekBarAdapter {
    private LayoutInflater inflater;

    public SeekBarAdapter(int viewType, Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be a SeekBarItem and the holder a SeekBarHolder, or a cast throws
     * ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        SeekBarHolder seekHolder = (SeekBarHolder) holder;
        SeekBarItem item = (SeekBarItem) items.get(position);

        seekHolder.titleText.setText(item.getTitle());
        seekHolder.leftLabel.setText(item.getLeftLabel());
        seekHolder.rightLabel.setText(item.getRightLabel());
        // The listener is cleared first so that a recycled bar does not fire another row's listener.
        seekHolder.seekBar.setOnSeekBarChangeListener(null);
        // Max is set before progress because SeekBar clamps progress to the current max. If the
        // old max is 10 and the new one is 100, a progress of 50 set first would become 10.
        seekHolder.seekBar.setMax(item.getMax());
        seekHolder.seekBar.setProgress(item.getProgress());
        // The listener is attached after setProgress, so binding a row does not report a progress
        // change to it.
        seekHolder.seekBar.setOnSeekBarChangeListener(item.getSeekBarChangeListener());
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        // attachToRoot is false because RecyclerView attaches the returned row itself.
        return new SeekBarHolder(inflater.inflate(R.layout.settingcell_seekbar, parent, false));
    }

    /**
     * Views are looked up once and reused for each bind.
     */
    static class SeekBarHolder extends RecyclerView.ViewHolder{
        public TextView titleText;
        public TextView leftLabel;
        public TextView rightLabel;
        public SeekBar seekBar;

        public SeekBarHolder(View view)
        {
            super(view);
            this.titleText = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.leftLabel = (TextView)view.findViewById(R.id.txt_seekbar_lefttag);
            this.rightLabel = (TextView)view.findViewById(R.id.txt_seekbar_righttag);
            this.seekBar = (SeekBar)view.findViewById(R.id.settingCell_seekBar);
        }
    }

}
