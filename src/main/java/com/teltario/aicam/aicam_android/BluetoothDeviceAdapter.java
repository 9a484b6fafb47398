/*
 * Holds the Bluetooth devices passed to addDevice and shows each one's getName() as a list row.
 * Duplicates are skipped on add, clearDevices empties the list, and getDevice and getItem index
 * into the same ArrayList. Row views are recycled with a ViewHolder kept in the view tag. Ids are
 * plain positions, so they shift whenever the list is cleared or refilled.
 */
package com.teltario.aicam.aicam_android;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.aicam.R;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private ArrayList<BluetoothDevice> devices;

    public BluetoothDeviceAdapter(WizardNewAddAiCam wizPointer) {
        // The inflater keeps the wizard as its Context.
        inflater = LayoutInflater.from(wizPointer);
        devices = new ArrayList<BluetoothDevice>();
    }

    public void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice.equals, which compares hardware addresses, so a
        // device reported again shows as one row.
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    public void clearDevices() {
        devices.clear();
    }

    public BluetoothDevice getDevice(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id only names a row until the list next changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_row, null);
            holder = new ViewHolder((TextView) convertView.findViewById(R.id.textView_aicamrow));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = devices.get(position);
        holder.label.setText(device.getName());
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
