/*
 * Row model for a switch setting: its checked state, an optional description kept as the hint, and
 * a change listener.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.widget.CompoundButton;

/**
 * A row with a switch: type 2 (SwitchAdapter) or, with a description, type 6
 * (SwitchSettingAdapter).
 */
public class SwitchItem extends ActionItem {
    private boolean checked;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public SwitchItem(String title, int itemType, boolean checked) {
        super(title, itemType);
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Lets the owner record a new state in the item so that later reads of isChecked see it.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The description is stored as the item's hint.
     */
    public void setDescription(String description) {
        setHint(description);
    }

    public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        return this.checkedChangeListener;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return this.checkedChangeListener;
    }

    /**
     * setCheckedListener and setOnCheckedChangeListener share one field; whichever runs last wins,
     * and both getters return it.
     */
    public void setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }
}
