/*
 * Fills a settings row with a title, a hint, an optional spinner and a description area whose
 * layout comes from the item. createViewHolder inflates the row. bindItem reads the
 * PicDescriptionItem, makes a new ArrayAdapter for the spinner on each bind, and inflates the
 * item's description layout into the holder's ConstraintLayout. One maxWidth is shared by every
 * spinner adapter this instance creates, so each closed spinner view is made as wide as the widest
 * item measured so far.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.PicDescriptionItem;

import java.util.List;

public class PicDescriptionAdapter {
    private LayoutInflater inflater;
    /**
     * Shared across all rows and binds of this adapter instance. It only ever grows and is never
     * reset.
     */
    private int maxWidth = 0;

    public PicDescriptionAdapter(int viewType, Context context) {
        this.inflater = LayoutInflater.from(context);

    }

    /**
     * The element must be a PicDescriptionItem and the holder a PicDescriptionHolder, or a cast
     * throws ClassCastException.
     */
    public void bindItem(List items, int position, RecyclerView.ViewHolder holder) {
        PicDescriptionHolder cellHolder = (PicDescriptionHolder) holder;
        PicDescriptionItem item = (PicDescriptionItem) items.get(position);

        cellHolder.titleText.setText(item.getTitle());
        cellHolder.hintText.setText(item.getHint());

        String[] spinnerItems = item.getSpinnerItems();
        // With no spinner data, the recycled spinner is hidden and the description area cleared.
        if ((spinnerItems != null) && (spinnerItems.length > 0)) //only display when there is spinner data
        {
            cellHolder.spinner.setVisibility(View.VISIBLE);
            // A new ArrayAdapter is built on every bind. Its getView override reads and writes the
            // outer maxWidth.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(inflater.getContext(), R.layout.spinner_item, R.id.txt_spinner_item, spinnerItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    ViewGroup.LayoutParams params = v.getLayoutParams();

                    // With UNSPECIFIED the size given does not limit the view, so the measured
                    // width is the width its content asks for.
                    v.measure(View.MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), View.MeasureSpec.UNSPECIFIED));

                    if (v.getMeasuredWidth() > maxWidth) {
                        maxWidth = v.getMeasuredWidth();
                    }
                    // For example, items that measure 120, 200 and then 150 pixels get widths of
                    // 120, 200 and 200. A later narrow item takes the widest width seen so far.
                    params.width = maxWidth; //widest item measured so far
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    v.setLayoutParams(params);

                    return v;
                }
            };

            // The drop-down rows use the same layout. getDropDownView is not overridden, so the
            // width rule applies only to the closed spinner.
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            cellHolder.spinner.setAdapter(spinnerArrayAdapter);
            // The selection is an index into spinnerItems, so it is set after the adapter that
            // holds those items.
            cellHolder.spinner.setSelection(item.getSelection());
            cellHolder.spinner.setOnItemSelectedListener(item.getItemSelectedListener());

            //description set
            cellHolder.descriptionLayout.removeAllViews();
            // The container is passed so layout params suit the ConstraintLayout. With
            // attachToRoot false, addView does the one attach.
            cellHolder.descriptionLayout.addView(inflater.inflate(item.getDescriptionLayoutId(), cellHolder.descriptionLayout, false));
        }
        else
        {
            // The listener is removed before the adapter, so clearing the adapter cannot reach the
            // previous row's listener.
            cellHolder.spinner.setOnItemSelectedListener(null);
            cellHolder.spinner.setAdapter(null);
            cellHolder.spinner.setVisibility(View.GONE);
            cellHolder.descriptionLayout.removeAllViews();
        }
    }

    static class PicDescriptionHolder extends RecyclerView.ViewHolder {
        public TextView   titleText;
        public TextView   hintText;
        public Spinner spinner;
        public ConstraintLayout descriptionLayout;

        public PicDescriptionHolder(View view) {
            super(view);
            this.titleText   = (TextView)view.findViewById(R.id.txt_advSettingTitle);
            this.hintText    = (TextView)view.findViewById(R.id.txt_advSettingHint);
            this.spinner     = (Spinner)view.findViewById(R.id.spinner_advSettingSpinner);
            this.descriptionLayout = (ConstraintLayout)view.findViewById(R.id.picdescription_layout);
        }
    }
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        return new PicDescriptionHolder(inflater.inflate(R.layout.settingcell_special_picdescription, parent, false));
    }

}
