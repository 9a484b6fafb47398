package com.teltario.aicam.aicam_android.Entity;

import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;

/**
 * A row with an add button (type 12, AddButtonAdapter). The button runs the item's click listener.
 */
public class AddItem extends ActionItem {

    public AddItem(String title, int itemType) {
        super(title, itemType);
    }

    public PositionClickListener getAddClickListener() {
        return getClickListener();
    }
}
