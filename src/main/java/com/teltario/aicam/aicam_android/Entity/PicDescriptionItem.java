package com.teltario.aicam.aicam_android.Entity;

/**
 * A spinner row with a picture description under it (type 9, PicDescriptionAdapter). The
 * description is the layout given by its id.
 */
public class PicDescriptionItem extends ModeSpinnerItem {
    private int descriptionLayoutId;

    public PicDescriptionItem(String title, int itemType, String[] spinnerItems, int selection, int descriptionLayoutId) {
        super(title, itemType, spinnerItems, selection);
        this.descriptionLayoutId = descriptionLayoutId;
    }

    public int getDescriptionLayoutId() {
        return this.descriptionLayoutId;
    }
}
