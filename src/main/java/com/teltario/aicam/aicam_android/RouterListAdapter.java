/*
 * Adapts a list of router names for a ListView, showing each name with a Wi-Fi icon. The icon is
 * chosen from that router's JSON entry in a map keyed by name. The "security" field picks open or
 * locked artwork, and the "rssi" field, parsed as an int, picks one of five strength levels. Rows
 * are recycled through a tag holder.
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

public class RouterListAdapter extends BaseAdapter
{
    private LayoutInflater inflater = null;
    /**
     * Keyed by the same strings as routerNames; each entry needs a string "rssi" that parses as an
     * int and a "security" string.
     */
    private HashMap<String, JSONObject> routerInfo;
    private List<String> routerNames;

    public RouterListAdapter(Context context, List<String> routerNames, HashMap<String, JSONObject> routerInfo)
    {
        // The context is read once here; only the inflater is kept.
        WeakReference<Context> weakRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(weakRef.get());
        this.routerNames = routerNames;
        this.routerInfo = routerInfo;
    }

    @Override
    public int getCount()
    {
        return routerNames.size();
    }

    @Override
    public Object getItem(int position)
    {
        return routerNames.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        RouterViewHolder routerViewHolder;
        // New rows are inflated and tagged with a holder; recycled rows reuse that holder and skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_row_router, null);
            TextView routerName = (TextView) convertView.findViewById(R.id.textView_router);
            ImageView signalIcon = (ImageView) convertView.findViewById(R.id.image_wifilevel);
            routerViewHolder = new RouterViewHolder(routerName, signalIcon);
            convertView.setTag(routerViewHolder);
        } else {
            routerViewHolder = (RouterViewHolder) convertView.getTag();
        }
        routerViewHolder.routerName.setText(routerNames.get(position));

        try {
            // A name missing from the map, a missing key or a non-numeric rssi throws, and the
            // exception is caught and logged below. The icon is then left as it was, which on a
            // recycled row is the previous router's icon.
            int rssi = Integer.parseInt(routerInfo.get(routerNames.get(position)).getString("rssi"));
            // Only a security value of OPEN, in any letter case, gets the unlocked icons; every
            // other value uses the lock variants.
            if (routerInfo.get(routerNames.get(position)).getString("security").equalsIgnoreCase("OPEN")) {
                // Larger values give the fuller icon: 100 and up is level 01, 81–99 is 02, 66–80
                // is 03, 51–65 is 04 and 50 or less is 05. For example, rssi 72 falls in the 66–80
                // bucket and shows level 03.
                if (rssi >= 100) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_01);
                } else if (rssi > 80 && rssi <= 99) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_02);
                } else if (rssi > 65 && rssi <= 80) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_03);
                } else if (rssi > 50 && rssi <= 65) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_04);
                } else if (rssi <= 50) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_05);
                }
            } else {
                if (rssi >= 100) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_01_lock);
                } else if (rssi > 80 && rssi <= 99) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_02_lock);
                } else if (rssi > 65 && rssi <= 80) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_03_lock);
                } else if (rssi > 50 && rssi <= 65) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_04_lock);
                } else if (rssi <= 50) {
                    routerViewHolder.signalIcon.setImageResource(R.drawable.wifi_signal_05_lock);
                }
            }
        } catch (Exception e){
            Log.e("AiCam_Debug", "[" + RouterListAdapter.class.getSimpleName() + "] " + e.toString());
        }

        return convertView;
    }

    /**
     * Caches a row's two views so recycled rows need no lookups.
     */
    private class RouterViewHolder
    {
        TextView routerName;
        ImageView signalIcon;

        RouterViewHolder(TextView routerName, ImageView signalIcon)
        {
            this.routerName = routerName;
            this.signalIcon = signalIcon;
        }
    }
}
