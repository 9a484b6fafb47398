// Stand-in for the RecyclerView divider library (the support-library era release is not served by
// Maven Central): a horizontal line under each row of a vertical list, with the called builder
// members only (colour, thickness, side inset, per-item visibility, no line after the last row).
package com.fondesa.recyclerviewdivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fondesa.recyclerviewdivider.manager.visibility.VisibilityManager;

public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    private final int size;
    private final int margin;
    private final boolean hideLast;
    private final VisibilityManager visibilityManager;
    private final Paint paint = new Paint();

    private RecyclerViewDivider(Builder builder) {
        size = builder.size;
        margin = builder.margin;
        hideLast = builder.hideLast;
        visibilityManager = builder.visibilityManager;
        paint.setColor(builder.color);
        paint.setStyle(Paint.Style.FILL);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void addTo(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(this);
        recyclerView.addItemDecoration(this);
    }

    private boolean isShown(RecyclerView parent, int position) {
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        if (position < 0 || position >= count) {
            return false;
        }
        if (hideLast && position == count - 1) {
            return false;
        }
        // Every value other than SHOW_NONE draws the whole line in this stub, so SHOW_ITEMS_ONLY
        // and SHOW_GROUP_ONLY act as SHOW_ALL here, unlike the library, which treats them as
        // separate choices.
        return visibilityManager == null
                || visibilityManager.itemVisibility(count, position) != VisibilityManager.SHOW_NONE;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, isShown(parent, parent.getChildAdapterPosition(view)) ? size : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + margin;
        int right = parent.getWidth() - parent.getPaddingRight() - margin;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isShown(parent, parent.getChildAdapterPosition(child))) {
                continue;
            }
            int top = child.getBottom() + (int) child.getTranslationY();
            c.drawRect(left, top, right, top + size, paint);
        }
    }

    public static class Builder {
        private int color = 0xFFCCCCCC;
        private int size = 1;
        private int margin = 0;
        private boolean hideLast = false;
        private VisibilityManager visibilityManager;

        Builder(Context context) {
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder marginSize(int margin) {
            this.margin = margin;
            return this;
        }

        public Builder visibilityManager(VisibilityManager visibilityManager) {
            this.visibilityManager = visibilityManager;
            return this;
        }

        public Builder hideLastDivider() {
            this.hideLast = true;
            return this;
        }

        public RecyclerViewDivider build() {
            return new RecyclerViewDivider(this);
        }
    }
}
