/*
 * Drives a settings RecyclerView from a list of ActionItem rows. Each row's item type picks one of
 * twelve cell helpers made in the constructor; the same helper creates the view holder and binds
 * it, and it gets the whole list and the position to read its row. Types 1, 2, 5, 6, 7, 9 to 14
 * each have their own helper, and any other type falls to the general cell. The list is held by
 * reference, so callers change it in place and then notify.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.teltario.aicam.aicam_android.Entity.settings.AddButtonAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.GeneralCellAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.MemberContentAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.NvrInfoAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.PicDescriptionAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.ScheduleContentAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.ScheduleTimeAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.SeekBarAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.SpinnerDescriptionAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.SubSettingAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.SwitchAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.SwitchSettingAdapter;

import java.util.List;

/**
 * RecyclerView adapter for the settings lists. Each row's item type picks the cell adapter in
 * Entity.settings that makes and binds its view. The list is kept by reference, so callers change
 * it in place and then notify.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied; size and types are read from it on every call.
     */
    private List<? extends ActionItem> items;

    /**
     * One helper per row type; the number given to each constructor is the type it serves.
     */
    private GeneralCellAdapter generalCellAdapter;
    private SubSettingAdapter subSettingAdapter;
    private SwitchAdapter switchAdapter;
    private SeekBarAdapter seekBarAdapter;
    private SwitchSettingAdapter switchSettingAdapter;
    private SpinnerDescriptionAdapter spinnerDescriptionAdapter;
    private PicDescriptionAdapter picDescriptionAdapter;
    private ScheduleContentAdapter scheduleContentAdapter;
    private ScheduleTimeAdapter scheduleTimeAdapter;
    private AddButtonAdapter addButtonAdapter;
    private MemberContentAdapter memberContentAdapter;
    private NvrInfoAdapter nvrInfoAdapter;

    public ScheduleAdapter(Context context, List<? extends ActionItem> items) {
        this.items = items;
        // The general cell helper, built for type 0, is also the fallback for any type without its
        // own case (e.g. 3, 4 or 8).
        this.generalCellAdapter = new GeneralCellAdapter(0, context);
        this.subSettingAdapter = new SubSettingAdapter(1, context);
        this.switchAdapter = new SwitchAdapter(2, context);
        this.seekBarAdapter = new SeekBarAdapter(5, context);
        this.switchSettingAdapter = new SwitchSettingAdapter(6, context);
        this.spinnerDescriptionAdapter = new SpinnerDescriptionAdapter(7, context);
        this.picDescriptionAdapter = new PicDescriptionAdapter(9, context);
        this.scheduleContentAdapter = new ScheduleContentAdapter(10, context);
        this.scheduleTimeAdapter = new ScheduleTimeAdapter(11, context);
        this.addButtonAdapter = new AddButtonAdapter(12, context);
        this.memberContentAdapter = new MemberContentAdapter(13, context);
        this.nvrInfoAdapter = new NvrInfoAdapter(14, context);
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item, so a row's class and its type number must agree: a
        // SwitchItem needs 2 or 6, a SeekBarItem 5.
        return items.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        // Read live, so rows added or removed in place show after the caller notifies the adapter.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView reuses a holder only for the same view type, so each case here must match
        // the bind case below for that type.
        switch (viewType) {
            case 1:
                return subSettingAdapter.createViewHolder(parent);
            case 2:
                return switchAdapter.createViewHolder(parent);
            case 5:
                return seekBarAdapter.createViewHolder(parent);
            case 6:
                return switchSettingAdapter.createViewHolder(parent);
            case 7:
                return spinnerDescriptionAdapter.createViewHolder(parent);
            case 9:
                return picDescriptionAdapter.createViewHolder(parent);
            case 10:
                return scheduleContentAdapter.createViewHolder(parent);
            case 11:
                return scheduleTimeAdapter.createViewHolder(parent);
            case 12:
                return addButtonAdapter.createViewHolder(parent);
            case 13:
                return memberContentAdapter.createViewHolder(parent);
            case 14:
                return nvrInfoAdapter.createViewHolder(parent);
            default:
                // Unknown types get a general cell rather than an error.
                return generalCellAdapter.createViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is looked up again from the item at this position, so a holder is bound by the
        // helper that created it as long as the item's type has not changed since.
        switch (getItemViewType(position)) {
            case 1:
                // Helpers get the whole list and the position, so each reads its own row and its
                // listeners.
                subSettingAdapter.bindItem(items, position, holder);
                break;
            case 2:
                switchAdapter.bindItem(items, position, holder);
                break;
            case 5:
                seekBarAdapter.bindItem(items, position, holder);
                break;
            case 6:
                // The type 6 helper is bound through bind rather than bindItem.
                switchSettingAdapter.bind(items, position, holder);
                break;
            case 7:
                spinnerDescriptionAdapter.bindItem(items, position, holder);
                break;
            case 9:
                picDescriptionAdapter.bindItem(items, position, holder);
                break;
            case 10:
                scheduleContentAdapter.bindItem(items, position, holder);
                break;
            case 11:
                scheduleTimeAdapter.bindItem(items, position, holder);
                break;
            case 12:
                addButtonAdapter.bindItem(items, position, holder);
                break;
            case 13:
                memberContentAdapter.bindItem(items, position, holder);
                break;
            case 14:
                nvrInfoAdapter.bindItem(items, position, holder);
                break;
            default:
                generalCellAdapter.bindItem(items, position, holder);
                break;
        }
    }
}
