package com.teltario.aicam.aicam_android.Entity;

import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;

/**
 * A share member's row (type 13, MemberContentAdapter). The listener given to setClickListener
 * removes the member; it is bound to the row's remove icon.
 */
public class MemberEntity extends ActionItem {
    private PositionClickListener removeClickListener;

    public MemberEntity(String title, int itemType) {
        super(title, itemType);
    }

    public PositionClickListener getRemoveClickListener() {
        return this.removeClickListener;
    }

    @Override
    public void setClickListener(PositionClickListener removeClickListener) {
        this.removeClickListener = removeClickListener;
    }
}
