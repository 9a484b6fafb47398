package com.teltario.aicam.aicam_android.Entity;

import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;

/**
 * One row of a settings list shown by ScheduleAdapter. The item type picks the row's cell:
 * 0 general cell, 1 row that opens a sub-setting, and the subclasses' own types.
 */
public class ActionItem {
    private String title;
    private String value;
    private String hint = "";
    private int itemType;
    private PositionClickListener clickListener;

    public ActionItem(String title, String value, int itemType) {
        this.title = title;
        this.value = value;
        this.itemType = itemType;
    }

    public ActionItem(String title, int itemType) {
        this(title, "", itemType);
    }

    public String getTitle() {
        return this.title;
    }

    public String getValue() {
        return this.value;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getItemType() {
        return this.itemType;
    }

    public int getType() {
        return this.itemType;
    }

    public PositionClickListener getClickListener() {
        return this.clickListener;
    }

    public void setClickListener(PositionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnClickListener(PositionClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
