/*
 * Feeds a list view from a caller-owned List<TextValue>, showing each item's getText() in the
 * listview_row layout. The list is kept by reference, so changes the caller makes appear on the
 * next redraw. Rows are recycled: a new row stores a ViewHolder in its tag, and a reused row takes
 * it back.
 */
package com.teltario.aicam.aicam_android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.aicam.R;

import java.util.List;

class CamListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<TextValue> items;

    CamListAdapter(WizardNewAddAiCam wizPointer, List<TextValue> items) {
        // The wizard serves as the inflater's Context.
        inflater = LayoutInflater.from(wizPointer);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so items that are equal share the id of the
        // first occurrence.
        return items.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A null parent inflates the row without layout params from the list.
            convertView = inflater.inflate(R.layout.listview_row, null);
            holder = new ViewHolder((TextView) convertView.findViewById(R.id.textView_aicamrow));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TextValue text = (TextValue) getItem(position);

        holder.label.setText(text.getText());
        return convertView;
    }

    /**
     * Holds the row's text view.
     */
    private class ViewHolder {
        TextView label;

        ViewHolder(TextView label) {
            this.label = label;
        }
    }

}
