/*
 * Fills a time-slot row that has a title, from and to labels, a remove icon and two NumberPickers,
 * for a RecyclerView. bindItem takes the ScheduleTimeItem and, for each picker in turn, sets the
 * range, the formatter, the value and the listener. It then uses reflection to reach the picker's
 * private mInputText EditText and clear its input filters. Position 0 keeps its remove icon
 * hidden. Every other row shows it, and its remove listener carries the row's position.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ScheduleTimeItem;

import java.lang.reflect.Field;
import java.util.List;

public class ScheduleTimeAdapter {
    private LayoutInflater inflater;

    public ScheduleTimeAdapter(int viewType, Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be a ScheduleTimeItem and the holder a ScheduleTimeHolder, or a cast throws
     * ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        ScheduleTimeHolder timeHolder = (ScheduleTimeHolder) holder;
        ScheduleTimeItem item = (ScheduleTimeItem) items.get(position);

        // set title
        timeHolder.titleText.setText(item.getTitle());
        // set hint
        timeHolder.fromLabel.setText(item.getFromLabel());
        timeHolder.toLabel.setText(item.getToLabel());
        // button removeIcon, it's invisible in first row
        PositionClickListener p = item.getRemoveClickListener();
        // With no remove listener, the icon keeps any handler a previous bind attached.
        if(p!=null){
            p.setPosition(position);
            timeHolder.removeIcon.setOnClickListener(p);
        }
        ImageView tmpIcon = timeHolder.removeIcon;
        if(position == 0){
            // INVISIBLE, not GONE, so the first row keeps the icon's space and lines up with the
            // rows below it.
            tmpIcon.setVisibility(View.INVISIBLE);
        }else{
            tmpIcon.setVisibility(View.VISIBLE);
        }
        // number picker start
        timeHolder.fromPicker.setMinValue(item.getFromMinValue());
        timeHolder.fromPicker.setMaxValue(item.getFromMaxValue());
        // The same formatter serves both pickers, so the from and to values are displayed the same
        // way.
        timeHolder.fromPicker.setFormatter(item.getFormatter());
        timeHolder.fromPicker.setValue(item.getFromValue());
        PickerScrollListener l = item.getFromPickerListener();
        // One PickerScrollListener receives both value changes and scroll-state changes for this
        // picker.
        if (l != null) {
            l.setPosition(position);
            timeHolder.fromPicker.setOnValueChangedListener(l);
            timeHolder.fromPicker.setOnScrollListener(l);
        }

        // clear the input filters of the picker's internal text field
        try {
            // Reads the private field mInputText by reflection. If any step throws, for example
            // because the field is absent, the exception is logged and binding goes on.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(timeHolder.fromPicker);
            // An empty filter array replaces the field's filters, so no InputFilter limits what is
            // typed into it.
            InputFilter[] filters = {};
            inputText.setFilters(filters);
        }catch(Exception ex){
            // Catching Exception covers reflection failures as well as a null or wrong-typed field
            // value. The row is still bound either way.
            Log.e("JTEST", ex.toString());
        }
        //number picker end

        // number picker start
        timeHolder.toPicker.setMinValue(item.getToMinValue());
        // This is the same order as for the from picker: min, then max, then formatter, then
        // value.
        timeHolder.toPicker.setMaxValue(item.getToMaxValue());
        timeHolder.toPicker.setFormatter(item.getFormatter());
        timeHolder.toPicker.setValue(item.getToValue());
        PickerScrollListener l2 = item.getToPickerListener();
        if (l2 != null) {
            l2.setPosition(position);
            timeHolder.toPicker.setOnValueChangedListener(l2);
            timeHolder.toPicker.setOnScrollListener(l2);
        }

        // Same reflection step as above, run on toPicker.
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(timeHolder.toPicker);
            InputFilter[] filters = {};
            inputText.setFilters(filters);
        }catch(Exception ex){
            Log.e("JTEST", ex.toString());
        }
        // number picker end
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent){
        return new ScheduleTimeHolder(inflater.inflate(R.layout.settingcell_special_scheduletime, parent, false));
    }

    /**
     * Holds all six views, so bindItem does no lookups.
     */
    static class ScheduleTimeHolder extends RecyclerView.ViewHolder{
        public TextView titleText;
        public TextView fromLabel;
        public TextView toLabel;
        public ImageView removeIcon;
        public NumberPicker fromPicker;
        public NumberPicker toPicker;

        public ScheduleTimeHolder(View view){
            super(view);
            this.titleText   = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.fromLabel   = (TextView)view.findViewById(R.id.txt_timeslot_from);
            this.toLabel     = (TextView)view.findViewById(R.id.txt_timeslot_to);
            this.removeIcon  = (ImageView)view.findViewById(R.id.img_x);
            this.fromPicker  = (NumberPicker)view.findViewById(R.id.btn_numpicker_from);
            this.toPicker    = (NumberPicker)view.findViewById(R.id.btn_numpicker_to);
        }
    }
}
