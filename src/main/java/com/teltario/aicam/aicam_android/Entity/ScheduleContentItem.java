package com.teltario.aicam.aicam_android.Entity;

import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;

/**
 * A schedule row (type 10, ScheduleContentAdapter): the days as title, the time ranges as hint.
 * A row click edits the schedule, the remove icon deletes it.
 */
public class ScheduleContentItem extends ActionItem {
    private PositionClickListener removeClickListener;

    public ScheduleContentItem(String title, int itemType, String hint) {
        super(title, itemType);
        setHint(hint);
    }

    public void setEditListener(PositionClickListener editListener) {
        setClickListener(editListener);
    }

    public PositionClickListener getRemoveClickListener() {
        return this.removeClickListener;
    }

    public void setDeleteListener(PositionClickListener deleteListener) {
        this.removeClickListener = deleteListener;
    }
}
