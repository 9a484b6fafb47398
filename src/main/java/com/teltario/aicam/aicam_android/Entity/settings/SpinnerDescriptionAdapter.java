/*
 * Fills a RecyclerView settings row that has a title, a hint that hides when empty, and an
 * optional spinner of mode choices. bindItem reads a ModeSpinnerItem and builds a new ArrayAdapter
 * on each bind. That adapter's getView sets every closed spinner view to the widest item width
 * seen so far. The width is kept in a field shared by all rows of this adapter instance.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ModeSpinnerItem;

import java.util.List;

public class SpinnerDescriptionAdapter {
    private LayoutInflater inflater;
    /**
     * Shared by every spinner adapter this instance creates. It only grows and is never reset.
     */
    private int maxWidth = 0;

    public SpinnerDescriptionAdapter(int viewType, Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The element must be a ModeSpinnerItem and the holder a SpinnerDescriptionHolder, or a cast
     * throws ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        SpinnerDescriptionHolder cellHolder = (SpinnerDescriptionHolder) holder;
        ModeSpinnerItem item = (ModeSpinnerItem) items.get(position);

        cellHolder.titleText.setText(item.getTitle());
        cellHolder.hintText.setText(item.getHint());
        // getHint must not return null. An empty hint is GONE, so it takes no space in the row.
        cellHolder.hintText.setVisibility(item.getHint().length() > 0 ? View.VISIBLE : View.GONE);

        String[] spinnerItems = item.getSpinnerItems();
        // With no spinner data, the recycled spinner is hidden and its listener is cleared.
        if ((spinnerItems != null) && (spinnerItems.length > 0)) //only display when there is spinner data
        {
            cellHolder.spinner.setVisibility(View.VISIBLE);
            // A new ArrayAdapter is made on each bind. Its getView override updates the outer
            // maxWidth.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(inflater.getContext(), R.layout.spinner_item, R.id.txt_spinner_item, spinnerItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    ViewGroup.LayoutParams params = v.getLayoutParams();

                    // UNSPECIFIED lets the view report the width its content needs, without limit.
                    v.measure(View.MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), View.MeasureSpec.UNSPECIFIED));

                    if (v.getMeasuredWidth() > maxWidth) {
                        maxWidth = v.getMeasuredWidth();
                    }
                    // For example, measured widths of 90, 160 and then 130 pixels produce widths
                    // of 90, 160 and 160.
                    params.width = maxWidth; //widest item measured so far
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    v.setLayoutParams(params);

                    return v;
                }
            };

            // Only getView is overridden, so the drop-down rows are not held to maxWidth.
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            cellHolder.spinner.setAdapter(spinnerArrayAdapter);
            // The selection indexes spinnerItems, so it is applied after the adapter that holds
            // them.
            cellHolder.spinner.setSelection(item.getSelection());
            cellHolder.spinner.setOnItemSelectedListener(item.getItemSelectedListener());
        }
        else
        {
            // The listener is removed so later selection events on the hidden spinner reach no
            // handler.
            cellHolder.spinner.setOnItemSelectedListener(null);
            cellHolder.spinner.setVisibility(View.GONE);
        }
    }

    static class SpinnerDescriptionHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView hintText;
        public Spinner spinner;

        public SpinnerDescriptionHolder(View view) {
            super(view);
            this.titleText   = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.hintText    = (TextView)view.findViewById(R.id.txt_advSettingHint);
            this.spinner     = (Spinner)view.findViewById(R.id.spinner_advSettingSpinner);
        }
    }
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        return new SpinnerDescriptionHolder(inflater.inflate(R.layout.settingcell_spinner_description, parent, false));
    }
}
