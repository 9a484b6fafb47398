/*
 * Adapts two structures for an expandable list: groupTitles gives the group order, and childItems
 * maps each title to its rows. A group view shows its title with an action icon, which is hidden
 * for the two header groups. A child view picks one of two layouts by item type. A row with a
 * device key reads AiCamManager's shared state each time it is drawn, so redrawing the list shows
 * a rename in deviceInfoMap or a change of currentDeviceKey.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.AiCamManager;

import java.util.HashMap;
import java.util.List;

/**
 * Feeds a drawer list of MainActivity: group titles, each with its list of ChildItem rows. The
 * camera list and plan groups are headers only; the other groups open a page when clicked.
 */
public class DrawerListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> groupTitles;
    /**
     * Keyed by group title, and each title in groupTitles needs an entry here, because
     * getChildrenCount and getChild use the looked-up list without a null check. Both collections
     * are the caller's own objects, held by reference.
     */
    private HashMap<String, List<ChildItem>> childItems;

    public DrawerListAdapter(Context context, Handler handler, List<String> groupTitles,
                             HashMap<String, List<ChildItem>> childItems) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groupTitles = groupTitles;
        this.childItems = childItems;
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childItems.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childItems.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just the positions, and hasStableIds returns false, so an id does not follow a
        // row when the lists change.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupTitle = groupTitles.get(groupPosition);
        View view = inflater.inflate(R.layout.drawer_custom_grouptitle, parent, false);
        ((TextView) view.findViewById(R.id.nav_grouptitle)).setText(groupTitle);
        // Header groups carry no action mark
        boolean isHeader = groupTitle.equals(context.getString(R.string.drawer_group_cameralist))
                || groupTitle.equals(context.getString(R.string.drawer_group_cameraplan));
        ((ImageView) view.findViewById(R.id.nav_grouptitle_action)).setVisibility(isHeader ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildItem item = (ChildItem) getChild(groupPosition, childPosition);
        View view;
        if (item.getItemType() == 21) {
            // Storage plan of one camera
            view = inflater.inflate(R.layout.drawer_custom_planitem, parent, false);
            ((TextView) view.findViewById(R.id.txt_plan_camname)).setText(item.getDeviceName());
            ((TextView) view.findViewById(R.id.txt_plan_detail)).setText(item.getPlanDetail());
            ((TextView) view.findViewById(R.id.txt_plan_expiredate)).setText(item.getExpiredDate());
        } else {
            view = inflater.inflate(R.layout.drawer_custom_itemtitle, parent, false);
            TextView titleText = (TextView) view.findViewById(R.id.nav_itemtitle);
            // A camera row shows the camera's name as it is now: the settings rename a camera in
            // deviceInfoMap and then only refresh the adapters.
            ConfigInfo camera = item.getItemType() == 11 && item.getDeviceKey() != null
                    ? AiCamManager.getInstance().deviceInfoMap.get(item.getDeviceKey()) : null;
            // Falls back to the stored title when the row is not type 11, has no key, or has a key
            // missing from deviceInfoMap. For example, a type 11 row whose key was removed from
            // the map shows the title it was built with.
            titleText.setText(camera != null ? camera.getName() : item.getTitle());
            // The camera being shown is marked in the list
            boolean isCurrent = item.getDeviceKey() != null
                    && item.getDeviceKey().equals(AiCamManager.getInstance().currentDeviceKey);
            // Only a non-null key equal to currentDeviceKey turns the text blue; rows without a
            // key are always gray, and plan rows (type 21) take the other branch.
            titleText.setTextColor(ContextCompat.getColor(context, isCurrent ? R.color.all_blue : R.color.newaddcamera_wizard_resetpage_textcolor_gray));
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Selectability comes from each ChildItem itself, so header-like rows can opt out of
        // clicks.
        return ((ChildItem) getChild(groupPosition, childPosition)).isSelectable();
    }
}
