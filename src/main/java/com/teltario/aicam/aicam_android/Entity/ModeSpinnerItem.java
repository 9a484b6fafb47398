/*
 * Row model for a spinner setting: the choices, the index chosen first and the listener that
 * reports changes.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.widget.AdapterView;

/**
 * A row with a spinner and a hint (type 7, SpinnerDescriptionAdapter).
 */
public class ModeSpinnerItem extends ActionItem {
    /**
     * Labels shown by the spinner; selection is an index into this array.
     */
    private String[] spinnerItems;
    /**
     * Set only by the constructor, so a later pick is known only through the selection listener.
     */
    private int selection;
    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public ModeSpinnerItem(String title, int itemType, String[] spinnerItems, int selection) {
        super(title, itemType);
        this.spinnerItems = spinnerItems;
        this.selection = selection;
    }

    public String[] getSpinnerItems() {
        return this.spinnerItems;
    }

    public int getSelection() {
        return this.selection;
    }

    public int getSelectedIndex() {
        return this.selection;
    }

    public AdapterView.OnItemSelectedListener getItemSelectedListener() {
        return this.itemSelectedListener;
    }

    public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * Same field as setItemSelectedListener; whichever setter runs last wins, and the getter
     * returns null until one runs.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }
}
