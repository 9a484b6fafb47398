/*
 * Remembers the latest scroll state a NumberPicker reports and exposes it through getScrollState.
 * The value-change and position callbacks have empty bodies here.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.widget.NumberPicker;

public class PickerScrollListener implements NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {
    /**
     * Starts at 0, the value of NumberPicker.OnScrollListener.SCROLL_STATE_IDLE.
     */
    private int scrollState = 0;

    public int getScrollState(){ return this.scrollState; }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {
        this.scrollState = scrollState;
    }

    public void setPosition(int position) {

    }
}
