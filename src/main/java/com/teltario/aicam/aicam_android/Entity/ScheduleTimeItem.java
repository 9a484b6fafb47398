/*
 * Row model for one schedule time slot: two hour pickers with fixed bounds, a shared hour
 * formatter, the chosen hours and a listener for each picker. Start and end hours are plain ints
 * that the owner sets and reads back, and the remove action reuses the item's click listener.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.widget.NumberPicker;

import com.teltario.aicam.aicam_android.Entity.settings.PickerScrollListener;
import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;

import java.util.Locale;

/**
 * A time slot row (type 11, ScheduleTimeAdapter): from and to hour pickers, shown as "hh:00".
 * The start runs 0 to 23 and the end 1 to 24; the remove icon runs the item's click listener.
 */
public class ScheduleTimeItem extends ActionItem {
    /**
     * Fixed labels; no setter changes them.
     */
    private String fromLabel = "From";
    private String toLabel = "To";
    /**
     * Both hours stay 0 until set; the setters store any int as given, with no check against the
     * picker bounds.
     */
    private int fromValue;
    private int toValue;
    private PickerScrollListener fromPickerListener;
    private PickerScrollListener toPickerListener;

    /**
     * Shared by every item; 7 shows "07:00" and 24 shows "24:00", so the last slot reads 23:00 to
     * 24:00.
     */
    private static final NumberPicker.Formatter hourFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format(Locale.US, "%02d:00", value);
        }
    };

    public ScheduleTimeItem(String title, int itemType) {
        super(title, itemType);
    }

    public String getFromLabel() {
        return this.fromLabel;
    }

    public String getToLabel() {
        return this.toLabel;
    }

    /**
     * Bounds are constants: the start runs 0 to 23, the end 1 to 24.
     */
    public int getFromMinValue() {
        return 0;
    }

    public int getFromMaxValue() {
        return 23;
    }

    public int getToMinValue() {
        return 1;
    }

    public int getToMaxValue() {
        return 24;
    }

    public NumberPicker.Formatter getFormatter() {
        return hourFormatter;
    }

    public int getFromValue() {
        return this.fromValue;
    }

    /**
     * Alias of getFromValue; both read the same field.
     */
    public int getStartHour() {
        return this.fromValue;
    }

    public void setStartHour(int hour) {
        this.fromValue = hour;
    }

    public int getToValue() {
        return this.toValue;
    }

    public int getEndHour() {
        return this.toValue;
    }

    public void setEndHour(int hour) {
        this.toValue = hour;
    }

    /**
     * getFromPickerListener and getStartListener return the same listener, set only by
     * setStartListener.
     */
    public PickerScrollListener getFromPickerListener() {
        return this.fromPickerListener;
    }

    public PickerScrollListener getStartListener() {
        return this.fromPickerListener;
    }

    public void setStartListener(PickerScrollListener listener) {
        this.fromPickerListener = listener;
    }

    public PickerScrollListener getToPickerListener() {
        return this.toPickerListener;
    }

    public PickerScrollListener getEndListener() {
        return this.toPickerListener;
    }

    public void setEndListener(PickerScrollListener listener) {
        this.toPickerListener = listener;
    }

    /**
     * The remove action is the item's click listener, so setClickListener sets what the remove
     * icon does.
     */
    public PositionClickListener getRemoveClickListener() {
        return getClickListener();
    }
}
