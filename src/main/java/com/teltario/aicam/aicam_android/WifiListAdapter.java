/*
 * Feeds a list of SSIDs into list rows that show each network's name and a signal icon. The icon
 * comes from the JSON object stored in routerInfos under that SSID: its rssi value chooses one of
 * five strength levels and its security mode chooses between plain and lock icons. Rows are reused
 * through a ViewHolder kept in each view's tag.
 */
package com.teltario.aicam.aicam_android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.aicam.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WifiListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * Sets the row count and order; each string also serves as the key into routerInfos.
     */
    private List<String> ssids;
    private HashMap<String, JSONObject> routerInfos;
    /**
     * Kept in the row's tag so that a reused row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView nameView;
        ImageView signalView;
        ViewHolder(TextView name, ImageView signal) {
            nameView = name;
            signalView = signal;
        }
    }

    public WifiListAdapter(Context c, List<String> d, HashMap<String, JSONObject> routerInfos) {
        WeakReference<Context> weakContext = new WeakReference<Context>(c);
        inflater = LayoutInflater.from(weakContext.get());
        ssids = d;
        this.routerInfos = routerInfos;
    }

    @Override
    public int getCount() {
        return ssids.size();
    }

    @Override
    public Object getItem(int position) {
        return ssids.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay the same when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_row_router, null);

            // textView to show ssid.
            TextView textView = (TextView) convertView.findViewById(R.id.textView_router);
            // imageView to show wifi signal level.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_wifilevel);

            viewHolder = new ViewHolder(textView, imageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(ssids.get(position));

        // get and set image by wifi signal level.
        try {
            // rssi is stored as a string and parsed here; a missing map entry, missing key or
            // non-numeric value throws and lands in the catch below.
            int result = Integer.parseInt(routerInfos.get(ssids.get(position)).getString("rssi"));

            String strSecurityTag = "securitymode";
            // Both spellings of the key are accepted, and the camel-case one wins when both are
            // present.
            if (routerInfos.get(ssids.get(position)).has("securityMode"))
                strSecurityTag = "securityMode";

            // Only the string "0" selects the plain icons; any other value selects the lock icons.
            if (routerInfos.get(ssids.get(position)).getString(strSecurityTag).equals("0")) {
                // Levels are above 70, 41 to 70, 21 to 40, 1 to 20, and 0 or below; an rssi of
                // "55" gives wifi_signal_02, or wifi_signal_02_lock when secured.
                if (result > 70) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_01);
                } else if (result > 40 && result <= 70) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_02);
                } else if (result > 20 && result <= 40) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_03);
                } else if (result > 0 && result <= 20) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_04);
                } else if (result <= 0) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_05);
                }
            } else {
                if (result > 70) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_01_lock);
                } else if (result > 40 && result <= 70) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_02_lock);
                } else if (result > 20 && result <= 40) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_03_lock);
                } else if (result > 0 && result <= 20) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_04_lock);
                } else if (result <= 0) {
                    viewHolder.signalView.setImageResource(R.drawable.wifi_signal_05_lock);
                }
            }
        } catch (Exception e) {
            // The failure is logged and the icon is cleared, so a reused row does not keep the
            // icon it showed before.
            viewHolder.signalView.setImageDrawable(null);
            Log.e("AiCam_Debug", "[" + WifiListAdapter.class.getSimpleName() + "] " + e.toString());
        }

        return convertView;
    }
}
