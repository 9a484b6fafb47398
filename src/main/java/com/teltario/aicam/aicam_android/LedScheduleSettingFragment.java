/*
 * Lets the user edit an hourly LED schedule for seven days and passes the result to
 * ScheduleSettingFragment. Each day's schedule is a 24-digit string, one digit per hour, read into
 * schedules from the current device's DeviceInfo. The first selected day's string is split into
 * editable start/end slot entries, which ScheduleAdapter shows in a RecyclerView. On exit, by back
 * key or toolbar arrow, saveAndExit checks that an editable day is ticked, rebuilds one string
 * from the slots and writes it into the editable days. It then either warns about overlapping
 * slots or replaces this fragment.
 */
package com.teltario.aicam.aicam_android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.squareup.leakcanary.RefWatcher;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ActionItem;
import com.teltario.aicam.aicam_android.Entity.AddItem;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.Entity.ScheduleAdapter;
import com.teltario.aicam.aicam_android.Entity.ScheduleTimeItem;
import com.teltario.aicam.aicam_android.Entity.settings.PickerScrollListener;
import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;

import java.util.ArrayList;
import java.util.List;

public class LedScheduleSettingFragment extends Fragment
{
    private RecyclerView recyclerView;
    private List<ActionItem> entries;
    private AiCamManager settings = null;
    /**
     * Position i in this array is day index i in schedules, enabledFlags and selectedDays; it is
     * filled in onActivityCreated before initSchedules reads it.
     */
    private int[] checkBoxIds;
    /**
     * Day indexes passed through newInstance; only the first one's schedule seeds the slot
     * entries, and the list is empty when no arguments were given.
     */
    private ArrayList<Integer> selectedDays;
    /**
     * A string of 24 zeros, one per hour; it is written for an unticked editable day and compared
     * against to tell whether a day already has a schedule.
     */
    private static String emptyDaySchedule = "000000000000000000000000";
    /**
     * Maps day index 0–6 to its 24-digit string; it starts as the device's values and
     * applySlotsAndCheckOverlap overwrites the editable days.
     */
    private SparseArray<String> schedules;
    /**
     * True for a day whose stored string differs from emptyDaySchedule.
     */
    private SparseBooleanArray enabledFlags;
    /**
     * Maps each hour to the digit at that hour in the first selected day's string, or to 0 for
     * every hour when no day is selected; it is only read to decide whether an add entry is shown.
     */
    private SparseIntArray hourOwners;

    public static LedScheduleSettingFragment newInstance(ArrayList<Integer> setting_days)
    {
        LedScheduleSettingFragment fragment = new LedScheduleSettingFragment();
        Bundle bundle = new Bundle();
        // Stored under "setting_days", the key onCreate reads back.
        bundle.putIntegerArrayList("setting_days", setting_days);
        fragment.setArguments(bundle);
        return fragment;
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // The down event is consumed with true so nothing else acts on it; the up event falls
            // through to saveAndExit, which may show a dialog or replace this fragment, and then
            // false is returned.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    return true;
                }
                //back to AdvSetting
                saveAndExit();
            }
            return false;
        }
    };

    /**
     * SHOW UI
     */

    private void showNoScheduleDayDialog()
    {
        // Shown by saveAndExit when no editable day is ticked; the OK button has no listener, so
        // the dialog only closes and editing continues.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage(getString(R.string.advsetting_nightmode_schedule_noscheduledayhint));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    private void showOverlapDialog()
    {
        // By the time this shows, applySlotsAndCheckOverlap has already written the merged string
        // into schedules. OK therefore proceeds with that merged result, and the modify button has
        // no listener, so it just closes the dialog for further editing.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage(getString(R.string.advsetting_nightmode_schedule_overlaphint));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container,
                        ScheduleSettingFragment.newInstanceWithParams(2114, buildScheduleQuery()),
                        "NightviewAdvSettingNightmodeScheduleFragment");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.advsetting_nightmode_schedule_overlaphint_btnmodify), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    /**
     * FUNCTION
     */

    private boolean applySlotsAndCheckOverlap()
    {
        // Rebuilds one day string from every slot entry, which all have type 11, by marking their
        // hours. It reports whether any hour was claimed twice.
        boolean isOverlap = false;
        SparseIntArray newSchedule = new SparseIntArray();

        for (int i = 0; i < 24; i++)
        {
            newSchedule.put(i, 0);
        }

        for (ActionItem entry : entries)
        {
            if (entry.getType() == 11)
            {
                ScheduleTimeItem entryWNS = (ScheduleTimeItem) entry;
                int start = entryWNS.getStartHour();
                int end = entryWNS.getEndHour();

                // Slots are half-open, covering start up to end minus one. Example: slots 8–12 and
                // 10–14 mark hours 8 to 13; hours 10 and 11 are already 1 when reached, so
                // isOverlap is true, and the string has 1 at hours 8–13.
                for (int index = start; index < end; index++)
                {
                    if (newSchedule.get(index) == 1)
                    {
                        isOverlap = true;
                    }
                    newSchedule.put(index, 1);
                }
            }
        }

        String scheduleStr = "";
        for (int i = 0; i < 24; i++)
        {
            scheduleStr += String.valueOf(newSchedule.get(i));
        }

        if (getView() != null)
        {
            for (int i = 0; i < checkBoxIds.length; i++)
            {
                CheckBox checkBox = (CheckBox) getView().findViewById(checkBoxIds[i]);

                // Only clickable boxes are written, so locked gray days keep their stored strings.
                // Ticked days get the new string and unticked ones get emptyDaySchedule, even when
                // an overlap was found.
                if (checkBox.isClickable())
                {
                    if (checkBox.isChecked())
                    {
                        schedules.put(i, scheduleStr);
                    }
                    else
                    {
                        schedules.put(i, emptyDaySchedule);
                    }
                }
            }
        }

        return isOverlap;
    }

    private String buildScheduleQuery()
    {
        // Joins the seven day strings as schedule0 to schedule6 with "&", for example
        // "schedule0=<24 digits>&schedule1=<24 digits>..." through schedule6.
        return "schedule0=" + schedules.get(0) +
                "&schedule1=" + schedules.get(1) +
                "&schedule2=" + schedules.get(2) +
                "&schedule3=" + schedules.get(3) +
                "&schedule4=" + schedules.get(4) +
                "&schedule5=" + schedules.get(5) +
                "&schedule6=" + schedules.get(6);
    }

    private boolean hasCheckedDay()
    {
        boolean hasCheckedDay = false;

        if (getView() != null)
        {
            for (int index = 0; index < checkBoxIds.length; index++)
            {
                CheckBox checkBox = (CheckBox) getView().findViewById(checkBoxIds[index]);
                // Locked gray boxes are always checked, so they are skipped; only boxes the user
                // can toggle decide the result.
                if (enabledFlags.get(index) && !selectedDays.contains(index))
                {
                    continue;
                }

                if (checkBox.isChecked())
                {
                    hasCheckedDay = true;
                }
            }
        }

        return hasCheckedDay;
    }

    private boolean isScheduleChanged()
    {
        // Compares all seven current strings with the device's stored ones and returns true on any
        // difference. saveAndExit calls it after applySlotsAndCheckOverlap, so the edits are
        // included.
        DeviceInfo NS_appSettings = settings.deviceCapabilityMap.get(settings.currentDeviceKey);

        return !(schedules.get(0).equals(NS_appSettings.getSchedule0())
                && schedules.get(1).equals(NS_appSettings.getSchedule1())
                && schedules.get(2).equals(NS_appSettings.getSchedule2())
                && schedules.get(3).equals(NS_appSettings.getSchedule3())
                && schedules.get(4).equals(NS_appSettings.getSchedule4())
                && schedules.get(5).equals(NS_appSettings.getSchedule5())
                && schedules.get(6).equals(NS_appSettings.getSchedule6()));
    }

    private void setupCheckBoxes()
    {
        if (getView() != null)
        {
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Only swaps the drawable; the ticked state is read later through isChecked.
                    buttonView.setButtonDrawable(isChecked ? R.drawable.check_box_select : R.drawable.check_box);
                }
            };

            // Each box ends in one of three states, chosen from enabledFlags and selectedDays,
            // which must already be set.
            for (int index = 0; index < checkBoxIds.length; index++)
            {
                CheckBox checkBox = (CheckBox) getView().findViewById(checkBoxIds[index]);

                // A day with no stored schedule is editable and starts unticked.
                if (!enabledFlags.get(index))
                {
                    checkBox.setClickable(true);
                    checkBox.setChecked(false);
                    checkBox.setButtonDrawable(R.drawable.check_box);
                }
                else if (selectedDays.contains(index))
                {
                    // A scheduled day that was selected is editable and starts ticked.
                    checkBox.setClickable(true);
                    checkBox.setChecked(true);
                    checkBox.setButtonDrawable(R.drawable.check_box_select);
                }
                else
                {
                    // A scheduled day that was not selected is locked, ticked and gray. The
                    // continue skips the listener, so its drawable never changes.
                    checkBox.setClickable(false);
                    checkBox.setChecked(true);
                    checkBox.setButtonDrawable(R.drawable.check_box_selected_gray);
                    continue;
                }

                checkBox.setOnCheckedChangeListener(listener);
            }
        }
    }

    /**
     * INIT
     */

    private void loadSlotsFromSchedule(String daySchedule)
    {
        int value = 0;
        // Every character is stored as a digit per hour, so hourOwners gets one entry per
        // character, normally 24.
        for (int hour = 0; hour < daySchedule.length(); hour++)
        {
            hourOwners.put(hour, Character.getNumericValue(daySchedule.charAt(hour)));
        }

        List<Integer> timePoints = new ArrayList<>();
        int sign = 0;

        // Records each hour whose digit differs from the previous one, starting from 0. Example:
        // "000000001111000011000000" gives [8, 12, 16, 18], which becomes slots 8–12 and 16–18.
        for (int hour = 0; hour < daySchedule.length(); hour++)
        {
            value = Character.getNumericValue(daySchedule.charAt(hour));

            if (value != sign)
            {
                timePoints.add(hour);
                sign = value;
            }
        }

        int sz = timePoints.size();
        // An odd count means the schedule is still on at hour 23, so 24 closes the last slot. For
        // example, only hours 22–23 on gives [22], which becomes [22, 24].
        if ((sz & 1) != 0)
        {
            timePoints.add(24);
        }

        for (int point : timePoints)
        {
            String title;

            // Even-indexed points open a slot and the next point closes it, while odd-indexed
            // points are skipped. The number index/2+1 gives titles 1, 2, 3 and so on.
            if (timePoints.indexOf(point) % 2 == 0 && timePoints.indexOf(point) + 1 < timePoints.size())
            {
                title = getString(R.string.advsetting_nightmode_schedule_timeslot) + " " + (timePoints.indexOf(point) / 2 + 1);
                final ScheduleTimeItem item = new ScheduleTimeItem(title, 11);
                item.setStartHour(point);
                item.setEndHour(timePoints.get(timePoints.indexOf(point) + 1));
                item.setStartListener(new PickerScrollListener()
                {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                    {
                        item.setStartHour(newVal);

                        // Once the picker has settled (scroll state 0), an end not after the new
                        // start is pushed to start+1, keeping a slot at least one hour long. For
                        // example, start 5 with end 5 becomes end 6.
                        if (item.getStartListener().getScrollState() == 0 && item.getEndHour() <= newVal)
                        {
                            item.setEndHour(newVal + 1);
                        }

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });

                item.setEndListener(new PickerScrollListener()
                {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                    {
                        item.setEndHour(newVal);

                        // Same rule from the end picker: choosing end 3 while start is 5 sets end
                        // to 6.
                        if (item.getEndListener().getScrollState() == 0 && newVal <= item.getStartHour())
                        {
                            item.setEndHour(item.getStartHour() + 1);
                        }

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });

                item.setClickListener(new PositionClickListener()
                {
                    public void onClick(View view)
                    {
                        // Removes the entry at this listener's adapter position and redraws the
                        // list.
                        int position = getPosition();
                        entries.remove(position);
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });

                entries.add(item);
            }
        }
    }

    private void initSchedules()
    {
        // Needs settings, which onActivityCreated assigns before calling this method.
        DeviceInfo NS_appSettings = settings.deviceCapabilityMap.get(settings.currentDeviceKey);

        schedules = new SparseArray<>();
        schedules.put(0, NS_appSettings.getSchedule0());
        schedules.put(1, NS_appSettings.getSchedule1());
        schedules.put(2, NS_appSettings.getSchedule2());
        schedules.put(3, NS_appSettings.getSchedule3());
        schedules.put(4, NS_appSettings.getSchedule4());
        schedules.put(5, NS_appSettings.getSchedule5());
        schedules.put(6, NS_appSettings.getSchedule6());

        enabledFlags = new SparseBooleanArray();
        // enabledFlags is built before setupCheckBoxes, which reads it.
        for (int index = 0; index < schedules.size(); index++)
        {
            enabledFlags.put(index, !schedules.get(index).equals(emptyDaySchedule));
        }
        setupCheckBoxes();

        //init time slots
        hourOwners = new SparseIntArray();
        // Only the first selected day seeds the slots; on save, every ticked editable day receives
        // the same rebuilt string.
        if (selectedDays.size() > 0)
        {
            loadSlotsFromSchedule(schedules.get(selectedDays.get(0)));
        }
        else
        {
            for (int i = 0; i < 24; i++)
            {
                hourOwners.put(i, 0);
            }
        }

        //init add btn
        for (int i = 0; i < hourOwners.size(); i++)
        {
            // An add entry is appended after the slots when any hour is 0. The return stops at the
            // first free hour, so at most one appears, and none appears when every hour is on.
            if (hourOwners.get(i) == 0)
            {
                final AddItem item = new AddItem(getString
                        (R.string.advsetting_nightmode_add_timeslot), 12);
                item.setClickListener(new PositionClickListener()
                {
                    public void onClick(View view)
                    {
                        int position = getPosition();
                        // The new slot goes in at the add entry's position, which moves the add
                        // entry down by one; the title number is that position plus one.
                        entries.add(position, createTimeSlot(position));
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });

                entries.add(item);
                return;
            }
        }
    }

    private ScheduleTimeItem createTimeSlot(int position)
    {
        // New slots start as hour 0 to 1 and get the same picker and delete behaviour as slots
        // loaded from a schedule.
        String title = getString(R.string.advsetting_nightmode_schedule_timeslot) + " " + (position + 1);

        final ScheduleTimeItem item = new ScheduleTimeItem(title, 11);
        item.setStartHour(0);
        item.setEndHour(1);
        item.setStartListener(new PickerScrollListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                item.setStartHour(newVal);

                if (item.getStartListener().getScrollState() == 0 && item.getEndHour() <= newVal)
                {
                    item.setEndHour(newVal + 1);
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        item.setEndListener(new PickerScrollListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                item.setEndHour(newVal);

                if (item.getEndListener().getScrollState() == 0 && newVal <= item.getStartHour())
                {
                    item.setEndHour(item.getStartHour() + 1);
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        item.setClickListener(new PositionClickListener()
        {
            public void onClick(View view)
            {
                int position = getPosition();
                entries.remove(position);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        return item;
    }

    public static LedScheduleSettingFragment newInstanceWithIndex(int index)
    {
        return new LedScheduleSettingFragment();
    }

    /**
     * Override
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null)
        {
            // Focus lets keyListener receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        getActivity().setTitle(getString(R.string.advsetting_led));
        // settings, checkBoxIds and entries must all exist before initSchedules, which reads the
        // first two and appends to the third.
        settings = AiCamManager.getInstance();
        checkBoxIds = new int[]{
                R.id.checkbox_0, R.id.checkbox_1, R.id.checkbox_2,
                R.id.checkbox_3, R.id.checkbox_4, R.id.checkbox_5,
                R.id.checkbox_6
        };
        entries = new ArrayList<>();
        initSchedules();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is attached after entries is filled; the listeners' getAdapter calls only
        // run on later user input.
        recyclerView.setAdapter(new ScheduleAdapter(getActivity(), entries));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            // selectedDays falls back to an empty list below when arguments are missing or hold no
            // list under this key.
            selectedDays = getArguments().getIntegerArrayList("setting_days");
        }

        if (selectedDays == null)
        {
            selectedDays = new ArrayList<>();
        }

        // Swaps the drawer icon for a back arrow whose click runs saveAndExit, the same path as
        // the back key.
        if (MainActivity.drawerToggle != null)
        {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    saveAndExit();
                }
            });
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_advancesetting_led_schdule_time, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_led);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // let the application's watcher track this fragment
        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        // The watch is skipped when the application provides no watcher.
        if (refWatcher != null)
        {
            refWatcher.watch(this);
        }
    }

    /**
     * Always returns true. The checks run in a fixed order: ticked day, then rebuild with overlap
     * check, then change check. isScheduleChanged compares the strings the rebuild just wrote.
     */
    public boolean saveAndExit()
    {
        FragmentManager fragmentManager = getFragmentManager();
        if (!hasCheckedDay())
        {
            showNoScheduleDayDialog();
        }
        else
        {
            boolean isOverlap = applySlotsAndCheckOverlap();

            if (isOverlap)
            {
                showOverlapDialog();
            }
            else
            {
                // An unchanged schedule navigates with newInstance(1) and no query; a changed one
                // passes the query built from schedules.
                boolean isScheduleChanged = isScheduleChanged();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container,
                        isScheduleChanged ?
                                ScheduleSettingFragment.newInstanceWithParams(2114, buildScheduleQuery()) :
                                ScheduleSettingFragment.newInstance(1),
                        "NightviewAdvSettingNightmodeScheduleFragment");
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        return true;
    }
}
