/*
 * Shows a camera's motion or record schedule as a 24 by 7 grid of hour rows and day columns and
 * lets the user edit it. onCreate reads the schedule type from the arguments, onCreateView
 * inflates the layout, and onActivityCreated builds the id tables, binds one shared click
 * listener, sets the title and fills the grid from the current device's DeviceInfo held by
 * AiCamManager. Clicks flip 0/1 values in cellStates and recolour the matching buttons. The back
 * key, the toolbar arrow and the home item all call goBack, which uses isChanged to pick the
 * AdvancedSettingFragment that replaces this one.
 */
package com.teltario.aicam.aicam_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.squareup.leakcanary.RefWatcher;

public class ScheduleFragment extends Fragment {

    /// Definitions ///

    private AiCamManager settings = null;

    /**
     * Holds "Motion" or "Record" as passed to newInstance. It picks the title, which DeviceInfo
     * fields are read and compared, and the task code goBack sends.
     */
    private String scheduleType;

    /**
     * The checked state of this switch becomes the scheduleOnOff value, either "on" or "off", in
     * the query string.
     */
    private SwitchCompat scheduleSwitch;
    /**
     * Assigned in onCreateView; onActivityCreated then hides both of its scroll bars.
     */
    private ScrollView scrollView;

    // Matrix size: hours(24) x days(7)
    private int[] dayIds;
    /**
     * Hour label ids in row order, so index 0 is the first hour row and index 23 the last.
     */
    private int[] hourIds;
    /**
     * Indexed as [hour][day], with day 0 being the Monday column and day 6 the Sunday column.
     * findCell searches this table to turn a clicked view id into a grid position.
     */
    private int[][] cellIds;
    /**
     * Same [hour][day] shape as cellIds. A value of 1 means the hour is selected and 0 means it is
     * not; only these two values get a colour when the buttons are repainted.
     */
    private int[][] cellStates;

    /**
     * One listener shared by every day label, hour label, grid cell and the two select-all and
     * clear-all buttons. onClick tells them apart by view id.
     */
    private View.OnClickListener clickListener;
    /**
     * Attached to the fragment's root view in onActivityCreated. Only the back key is handled
     * here.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The press of the back key is consumed so the activity does not act on it. The
            // release then triggers goBack.
            if( keyCode == KeyEvent.KEYCODE_BACK ){
                if( event.getAction() == KeyEvent.ACTION_DOWN){
                    return true;
                }
                else{
                    // After goBack runs, the release falls through and returns false.
                    goBack();
                }
            }
            return false;
        }
    };

    /// Override Methods ///

    //region Override Methods

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Making the root view focusable and giving it focus lets key events reach keyListener
        // while this fragment is shown.
        if(getView() != null) {

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);

        }

        // scrollView was found in onCreateView, which runs before onActivityCreated, so it is
        // already set here.
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        settings = AiCamManager.getInstance();

        // Every cell starts at 0 (unselected). loadSchedule later overwrites the cells that the
        // device's stored strings cover.
        cellStates = new int[24][7];

        // Mapping the id of components
        // Initialize day ids
        dayIds = new int[]{
                R.id.txt_mon, R.id.txt_tue, R.id.txt_wed, R.id.txt_thu
                , R.id.txt_fri, R.id.txt_sat, R.id.txt_sun
        };

        // Initialize hour ids
        hourIds = new int[]{
                R.id.txt_hour_1, R.id.txt_hour_2, R.id.txt_hour_3, R.id.txt_hour_4
                , R.id.txt_hour_5, R.id.txt_hour_6, R.id.txt_hour_7, R.id.txt_hour_8
                , R.id.txt_hour_9, R.id.txt_hour_10, R.id.txt_hour_11, R.id.txt_hour_12
                , R.id.txt_hour_13, R.id.txt_hour_14, R.id.txt_hour_15, R.id.txt_hour_16
                , R.id.txt_hour_17, R.id.txt_hour_18, R.id.txt_hour_19, R.id.txt_hour_20
                , R.id.txt_hour_21, R.id.txt_hour_22, R.id.txt_hour_23, R.id.txt_hour_24
        };

        // Initialize cell ids
        cellIds = new int[][]{
                {R.id.btn_mon_hour_1, R.id.btn_tue_hour_1, R.id.btn_wed_hour_1, R.id.btn_thu_hour_1
                        , R.id.btn_fri_hour_1, R.id.btn_sat_hour_1, R.id.btn_sun_hour_1}
                , {R.id.btn_mon_hour_2, R.id.btn_tue_hour_2, R.id.btn_wed_hour_2, R.id.btn_thu_hour_2
                        , R.id.btn_fri_hour_2, R.id.btn_sat_hour_2, R.id.btn_sun_hour_2}
                , {R.id.btn_mon_hour_3, R.id.btn_tue_hour_3, R.id.btn_wed_hour_3, R.id.btn_thu_hour_3
                        , R.id.btn_fri_hour_3, R.id.btn_sat_hour_3, R.id.btn_sun_hour_3}
                , {R.id.btn_mon_hour_4, R.id.btn_tue_hour_4, R.id.btn_wed_hour_4, R.id.btn_thu_hour_4
                        , R.id.btn_fri_hour_4, R.id.btn_sat_hour_4, R.id.btn_sun_hour_4}
                , {R.id.btn_mon_hour_5, R.id.btn_tue_hour_5, R.id.btn_wed_hour_5, R.id.btn_thu_hour_5
                        , R.id.btn_fri_hour_5, R.id.btn_sat_hour_5, R.id.btn_sun_hour_5}
                , {R.id.btn_mon_hour_6, R.id.btn_tue_hour_6, R.id.btn_wed_hour_6, R.id.btn_thu_hour_6
                        , R.id.btn_fri_hour_6, R.id.btn_sat_hour_6, R.id.btn_sun_hour_6}
                , {R.id.btn_mon_hour_7, R.id.btn_tue_hour_7, R.id.btn_wed_hour_7, R.id.btn_thu_hour_7
                        , R.id.btn_fri_hour_7, R.id.btn_sat_hour_7, R.id.btn_sun_hour_7}
                , {R.id.btn_mon_hour_8, R.id.btn_tue_hour_8, R.id.btn_wed_hour_8, R.id.btn_thu_hour_8
                        , R.id.btn_fri_hour_8, R.id.btn_sat_hour_8, R.id.btn_sun_hour_8}
                , {R.id.btn_mon_hour_9, R.id.btn_tue_hour_9, R.id.btn_wed_hour_9, R.id.btn_thu_hour_9
                        , R.id.btn_fri_hour_9, R.id.btn_sat_hour_9, R.id.btn_sun_hour_9}
                , {R.id.btn_mon_hour_10, R.id.btn_tue_hour_10, R.id.btn_wed_hour_10, R.id.btn_thu_hour_10
                        , R.id.btn_fri_hour_10, R.id.btn_sat_hour_10, R.id.btn_sun_hour_10}
                , {R.id.btn_mon_hour_11, R.id.btn_tue_hour_11, R.id.btn_wed_hour_11, R.id.btn_thu_hour_11
                        , R.id.btn_fri_hour_11, R.id.btn_sat_hour_11, R.id.btn_sun_hour_11}
                , {R.id.btn_mon_hour_12, R.id.btn_tue_hour_12, R.id.btn_wed_hour_12, R.id.btn_thu_hour_12
                        , R.id.btn_fri_hour_12, R.id.btn_sat_hour_12, R.id.btn_sun_hour_12}
                , {R.id.btn_mon_hour_13, R.id.btn_tue_hour_13, R.id.btn_wed_hour_13, R.id.btn_thu_hour_13
                        , R.id.btn_fri_hour_13, R.id.btn_sat_hour_13, R.id.btn_sun_hour_13}
                , {R.id.btn_mon_hour_14, R.id.btn_tue_hour_14, R.id.btn_wed_hour_14, R.id.btn_thu_hour_14
                        , R.id.btn_fri_hour_14, R.id.btn_sat_hour_14, R.id.btn_sun_hour_14}
                , {R.id.btn_mon_hour_15, R.id.btn_tue_hour_15, R.id.btn_wed_hour_15, R.id.btn_thu_hour_15
                        , R.id.btn_fri_hour_15, R.id.btn_sat_hour_15, R.id.btn_sun_hour_15}
                , {R.id.btn_mon_hour_16, R.id.btn_tue_hour_16, R.id.btn_wed_hour_16, R.id.btn_thu_hour_16
                        , R.id.btn_fri_hour_16, R.id.btn_sat_hour_16, R.id.btn_sun_hour_16}
                , {R.id.btn_mon_hour_17, R.id.btn_tue_hour_17, R.id.btn_wed_hour_17, R.id.btn_thu_hour_17
                        , R.id.btn_fri_hour_17, R.id.btn_sat_hour_17, R.id.btn_sun_hour_17}
                , {R.id.btn_mon_hour_18, R.id.btn_tue_hour_18, R.id.btn_wed_hour_18, R.id.btn_thu_hour_18
                        , R.id.btn_fri_hour_18, R.id.btn_sat_hour_18, R.id.btn_sun_hour_18}
                , {R.id.btn_mon_hour_19, R.id.btn_tue_hour_19, R.id.btn_wed_hour_19, R.id.btn_thu_hour_19
                        , R.id.btn_fri_hour_19, R.id.btn_sat_hour_19, R.id.btn_sun_hour_19}
                , {R.id.btn_mon_hour_20, R.id.btn_tue_hour_20, R.id.btn_wed_hour_20, R.id.btn_thu_hour_20
                        , R.id.btn_fri_hour_20, R.id.btn_sat_hour_20, R.id.btn_sun_hour_20}
                , {R.id.btn_mon_hour_21, R.id.btn_tue_hour_21, R.id.btn_wed_hour_21, R.id.btn_thu_hour_21
                        , R.id.btn_fri_hour_21, R.id.btn_sat_hour_21, R.id.btn_sun_hour_21}
                , {R.id.btn_mon_hour_22, R.id.btn_tue_hour_22, R.id.btn_wed_hour_22, R.id.btn_thu_hour_22
                        , R.id.btn_fri_hour_22, R.id.btn_sat_hour_22, R.id.btn_sun_hour_22}
                , {R.id.btn_mon_hour_23, R.id.btn_tue_hour_23, R.id.btn_wed_hour_23, R.id.btn_thu_hour_23
                        , R.id.btn_fri_hour_23, R.id.btn_sat_hour_23, R.id.btn_sun_hour_23}
                , {R.id.btn_mon_hour_24, R.id.btn_tue_hour_24, R.id.btn_wed_hour_24, R.id.btn_thu_hour_24
                        , R.id.btn_fri_hour_24, R.id.btn_sat_hour_24, R.id.btn_sun_hour_24}
        };

        // Initialize on click listener
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each day label maps to a column index in the same order as dayIds, and each hour
                // label maps to a row index one below its label number. For example, txt_hour_24
                // maps to row 23.
                switch (v.getId()) {
                    case R.id.txt_mon:
                        toggleDay(0);
                        break;

                    case R.id.txt_tue:
                        toggleDay(1);
                        break;

                    case R.id.txt_wed:
                        toggleDay(2);
                        break;

                    case R.id.txt_thu:
                        toggleDay(3);
                        break;

                    case R.id.txt_fri:
                        toggleDay(4);
                        break;

                    case R.id.txt_sat:
                        toggleDay(5);
                        break;

                    case R.id.txt_sun:
                        toggleDay(6);
                        break;

                    case R.id.txt_hour_1:
                        toggleHour(0);
                        break;

                    case R.id.txt_hour_2:
                        toggleHour(1);
                        break;

                    case R.id.txt_hour_3:
                        toggleHour(2);
                        break;

                    case R.id.txt_hour_4:
                        toggleHour(3);
                        break;

                    case R.id.txt_hour_5:
                        toggleHour(4);
                        break;

                    case R.id.txt_hour_6:
                        toggleHour(5);
                        break;

                    case R.id.txt_hour_7:
                        toggleHour(6);
                        break;

                    case R.id.txt_hour_8:
                        toggleHour(7);
                        break;

                    case R.id.txt_hour_9:
                        toggleHour(8);
                        break;

                    case R.id.txt_hour_10:
                        toggleHour(9);
                        break;

                    case R.id.txt_hour_11:
                        toggleHour(10);
                        break;

                    case R.id.txt_hour_12:
                        toggleHour(11);
                        break;

                    case R.id.txt_hour_13:
                        toggleHour(12);
                        break;

                    case R.id.txt_hour_14:
                        toggleHour(13);
                        break;

                    case R.id.txt_hour_15:
                        toggleHour(14);
                        break;

                    case R.id.txt_hour_16:
                        toggleHour(15);
                        break;

                    case R.id.txt_hour_17:
                        toggleHour(16);
                        break;

                    case R.id.txt_hour_18:
                        toggleHour(17);
                        break;

                    case R.id.txt_hour_19:
                        toggleHour(18);
                        break;

                    case R.id.txt_hour_20:
                        toggleHour(19);
                        break;

                    case R.id.txt_hour_21:
                        toggleHour(20);
                        break;

                    case R.id.txt_hour_22:
                        toggleHour(21);
                        break;

                    case R.id.txt_hour_23:
                        toggleHour(22);
                        break;

                    case R.id.txt_hour_24:
                        toggleHour(23);
                        break;

                    // Select-all and clear-all set every one of the 168 cells, whatever their
                    // previous state.
                    case R.id.btn_selectall:
                        setAllCells(true);
                        break;

                    case R.id.btn_cleanall:
                        setAllCells(false);
                        break;

                    default:
                        // click on the cell of schedule
                        int[] position = findCell(v.getId());
                        if(position[0] >= 0 && position[1] >= 0) {
                            // (s - 1) * -1 turns 0 into 1 and 1 into 0. For example, an unselected
                            // cell gives (0 - 1) * -1 = 1.
                            cellStates[position[0]][position[1]] = (cellStates[position[0]][position[1]] - 1) * -1;

                            int cellState = cellStates[position[0]][position[1]];
                            // Only the clicked button is repainted: the zone colour for a selected
                            // cell and the app background for an unselected one.
                            switch(cellState){
                                case 1:
                                    v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                                    break;
                                case 0:
                                    v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                                    break;
                            }
                        }
                        break;
                }
            }
        };

        // This must run after clickListener and the id tables are assigned. Otherwise the views
        // would be bound to a null listener, or the loops would read null arrays.
        bindListeners();

        // scheduleType comes from the arguments read in onCreate. A null value would make this switch
        // throw, and an unknown value leaves the title as it was.
        switch (scheduleType){
            case "Motion":
                getActivity().setTitle(getString(R.string.advsetting_motion_motion_actionbar_title));
                break;

            case "Record":
                getActivity().setTitle(getString(R.string.advsetting_motion_record_actionbar_title));
                break;
        }

        // Runs last because it needs cellStates, cellIds and scheduleSwitch to be in place
        // already.
        loadSchedule();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, scheduleType stays null.
        if(getArguments() != null){
            scheduleType = getArguments().getString("scheduleType");// type of schedule: Motion/Record
        }

        // drawerToggle is a static field of MainActivity. Here the drawer icon is swapped for a
        // back arrow whose click also runs goBack.
        if(MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        // Needed so that onOptionsItemSelected is called for the action bar's home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_nadvsetting_schedule, container, false);

        scrollView = (ScrollView)view.findViewById(R.id.scrollView_schedule);
        scheduleSwitch = (SwitchCompat)view.findViewById(R.id.switch_schedule);

        String hint = getString(R.string.advsetting_schedule_hint);
        String verb = getString(R.string.advsetting_schedule_hint_verb);
        // indexOf returns -1 when the verb string does not occur in the hint. In that case the
        // hint view keeps the text it has in the layout.
        int beginIndex = hint.indexOf(verb);
        int verbLength = getString(R.string.advsetting_schedule_hint_verb).length();
        if(beginIndex > -1){
            TextView hintView = (TextView)view.findViewById(R.id.txt_zone_title);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.all_blue));
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(getString(R.string.advsetting_schedule_hint));
            // The span covers the verb's characters: a verb found at index 5 with length 4 colours
            // characters 5 to 8. EXCLUSIVE_INCLUSIVE means text inserted at the end of the span
            // would take the colour, but text inserted at its start would not.
            spannable.setSpan(colorSpan, beginIndex, beginIndex+verbLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            hintView.setText(spannable);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the application supplies a RefWatcher, it is asked to watch this destroyed fragment
        // so a lingering reference to it can be reported.
        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The home button leaves through the same goBack path as the back key. The event
                // is then reported as handled.
                goBack();
                return  true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //endregion

    //region Custom Methods

    private void toggleDay(int day){
        // With no view, nothing changes, not even cellStates. The whole column for the given day
        // is flipped.
        if(getView() != null) {
            for (int hour = 0; hour < cellIds.length; hour++) {
                Button b = (Button)getView().findViewById(cellIds[hour][day]);
                // Each cell is flipped on its own rather than set to one shared value. A column
                // with 3 selected hours therefore ends with the other 21 selected.
                cellStates[hour][day] = (cellStates[hour][day] - 1) * -1;
                int cellState = cellStates[hour][day];
                switch(cellState){
                    case 1:
                        b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                        break;
                    case 0:
                        b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                        break;
                }
            }
        }
    }

    /**
     * Unlike toggleDay and toggleHour, this writes one fixed value into all 24 by 7 cells and
     * repaints each one.
     */
    private void setAllCells(boolean allSelected){
        if(getView() != null) {
            for (int hour = 0; hour < cellIds.length; hour++) {
                for(int day = 0; day < cellIds[hour].length; day++) {
                    Button b = (Button)getView().findViewById(cellIds[hour][day]);
                    cellStates[hour][day] = allSelected ? 1 : 0;
                    int cellState = cellStates[hour][day];
                    switch(cellState){
                        case 1:
                            b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                            break;
                        case 0:
                            b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                            break;
                    }

                }
            }
        }
    }

    /**
     * Flips the 7 cells of one hour row, one by one, in the same way toggleDay does for a column.
     */
    private void toggleHour(int hour){
        if(getView() != null) {
            for (int day = 0; day < cellIds[hour].length; day++) {
                Button b = (Button)getView().findViewById(cellIds[hour][day]);
                cellStates[hour][day] = (cellStates[hour][day] - 1) * -1;
                int cellState = cellStates[hour][day];
                switch(cellState){
                    case 1:
                        b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                        break;
                    case 0:
                        b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                        break;
                }
            }
        }
    }

    /**
     * When the map has no entry for the current device key, nothing is loaded. The grid then stays
     * all 0 and the switch keeps its layout state.
     */
    private void loadSchedule(){
        DeviceInfo info;
        if(settings.deviceCapabilityMap.containsKey(settings.currentDeviceKey)){
            info = settings.deviceCapabilityMap.get(settings.currentDeviceKey);

            switch (scheduleType){
                case "Motion":
                    // Only the exact string "on" checks the switch; any other value leaves it
                    // unchecked.
                    scheduleSwitch.setChecked(info.getMotionScheduleOnOff().equals("on"));
                    break;
                case "Record":
                    scheduleSwitch.setChecked(info.getRecordScheduleOnOff().equals("on"));
                    break;
            }

            String schedule = "";
            // Stored schedules are numbered from Sunday as 0. So grid column 0 (Monday) reads
            // schedule1, and so on up to column 5 (Saturday), which reads schedule6, while column
            // 6 (Sunday) reads schedule0. A type other than "Record" reads the motion strings.
            for(int day=0; day<7; day++) {
                switch (day) {
                    case 0:
                        if(scheduleType.equals("Record")){
                            schedule = info.getRecordSchedule1();
                        }
                        else {
                            schedule = info.getMotionSchedule1();
                        }
                        break;

                    case 1:
                        if(scheduleType.equals("Record")){
                            schedule = info.getRecordSchedule2();
                        }
                        else {
                            schedule = info.getMotionSchedule2();
                        }
                        break;

                    case 2:
                        if(scheduleType.equals("Record")){
                            schedule = info.getRecordSchedule3();
                        }
                        else {
                            schedule = info.getMotionSchedule3();
                        }
                        break;

                    case 3:
                        if(scheduleType.equals("Record")){
                            schedule = info.getRecordSchedule4();
                        }
                        else {
                            schedule = info.getMotionSchedule4();
                        }
                        break;

                    case 4:
                        if(scheduleType.equals("Record")){
                            schedule = info.getRecordSchedule5();
                        }
                        else {
                            schedule = info.getMotionSchedule5();
                        }
                        break;

                    case 5:
                        if(scheduleType.equals("Record")){
                            schedule = info.getRecordSchedule6();
                        }
                        else {
                            schedule = info.getMotionSchedule6();
                        }
                        break;

                    case 6:
                        if(scheduleType.equals("Record")){
                            schedule = info.getRecordSchedule0();
                        }
                        else {
                            schedule = info.getMotionSchedule0();
                        }
                        break;
                }

                // Character position equals hour row, and getNumericValue turns '1' into 1 and '0'
                // into 0. A string shorter than 24 leaves the later rows at their current value. A
                // string longer than 24 would index past the last row and throw.
                for(int hour=0; hour<schedule.length(); hour++){
                    cellStates[hour][day] = Character.getNumericValue(schedule.charAt(hour));
                }
            }

            // Repainting waits until all 7 columns are parsed. Then each of the 168 buttons is
            // coloured from its cell value.
            if(getView() != null) {
                for (int hour = 0; hour < cellStates.length; hour++) {
                    for (int day = 0; day < cellStates[hour].length; day++) {
                        Button b = (Button)getView().findViewById(cellIds[hour][day]);
                        int cellState = cellStates[hour][day];
                        switch(cellState){
                            case 1:
                                b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                                break;
                            case 0:
                                b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits a query on "&" and then each field on "=". For example, "a=1&b=2" gives {a=1, b=2},
     * and a repeated key keeps its last value. A field without "=", such as "a=", leaves attrs
     * with one element and throws; the exception is logged, and the pairs put before that field
     * are still returned.
     */
    private ArrayMap<String, String> parseQuery(String query){
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        try{
            String[] fields = query.split("&");

            for(int i=0; i<fields.length; i++){
                String[] attrs = fields[i].split("=");
                params.put(attrs[0], attrs[1]);
            }
        }
        catch(Exception ex){
            android.util.Log.e("AiCam_Debug", "["+ScheduleFragment.class.getSimpleName()+"] "+ex.toString());
        }

        return  params;
    }

    /**
     * Reads each day column top to bottom into a 24-character string of 0s and 1s. For example, a
     * Monday with only the first hour selected becomes "1" followed by 23 "0" characters.
     */
    private String buildScheduleString(){
        StringBuilder schedule = new StringBuilder();

        try {
            String mon = "", tue = "", wed = "", thu = "", fri = "", sat = "", sun = "";
            for (int hour = 0; hour < cellStates.length; hour++) {
                mon += String.valueOf(cellStates[hour][0]);// Monday
                tue += String.valueOf(cellStates[hour][1]);// Tuesday
                wed += String.valueOf(cellStates[hour][2]);// Wednesday
                thu += String.valueOf(cellStates[hour][3]);// Thursday
                fri += String.valueOf(cellStates[hour][4]);// Friday
                sat += String.valueOf(cellStates[hour][5]);// Saturday
                sun += String.valueOf(cellStates[hour][6]);// Sunday
            }

            // Key numbers follow the same Sunday-first order loadSchedule reads: schedule0 holds
            // Sunday, schedule1 holds Monday, and schedule6 holds Saturday.
            schedule.append("schedule")
                    .append("0")
                    .append("=")
                    .append(sun)
                    .append("&")
                    .append("schedule")
                    .append("1")
                    .append("=")
                    .append(mon)
                    .append("&")
                    .append("schedule")
                    .append("2")
                    .append("=")
                    .append(tue)
                    .append("&")
                    .append("schedule")
                    .append("3")
                    .append("=")
                    .append(wed)
                    .append("&")
                    .append("schedule")
                    .append("4")
                    .append("=")
                    .append(thu)
                    .append("&")
                    .append("schedule")
                    .append("5")
                    .append("=")
                    .append(fri)
                    .append("&")
                    .append("schedule")
                    .append("6")
                    .append("=")
                    .append(sat);
        }
        catch(Exception ex){
            android.util.Log.e("AiCam_Debug", "["+ScheduleFragment.class.getSimpleName()+"] "+ex.toString());
        }

        return  schedule.toString();
    }

    /**
     * Produces eight fields: scheduleOnOff=on or off, followed by schedule0 through schedule6.
     * goBack passes this string on when something changed, and isChanged parses it back.
     */
    private String buildQueryString(){
        StringBuilder query = new StringBuilder();

        try{
            query.append("scheduleOnOff")
                    .append("=")
                    .append(scheduleSwitch.isChecked() ? "on" : "off")
                    .append("&")
                    .append(buildScheduleString());
        }
        catch(Exception ex){
            android.util.Log.e("AiCam_Debug", "["+ScheduleFragment.class.getSimpleName()+"] "+ex.toString());
        }

        return  query.toString();
    }

    /**
     * Returns true when the switch or any of the seven day strings differs from the stored
     * DeviceInfo values for the current type. For a type that is neither "Motion" nor "Record", it
     * returns false.
     */
    private boolean isChanged(){
        boolean result = false;
        // This reads the map without the containsKey check done in loadSchedule. If the current
        // device key has no entry, info is null and the old values below stay empty.
        DeviceInfo info = settings.deviceCapabilityMap.get(settings.currentDeviceKey);

        // The new on/off value is taken straight from the switch. The seven schedule values below
        // come from parsing the built query.
        String onoffOfNew = scheduleSwitch.isChecked() ? "on" : "off";

        // Building the query and parsing it back yields the same schedule0..schedule6 keys and
        // values that goBack would send.
        ArrayMap<String, String> newParams = parseQuery(buildQueryString());

        String newSchedule0 = newParams.get("schedule" + "0");
        String newSchedule1 = newParams.get("schedule" + "1");
        String newSchedule2 = newParams.get("schedule" + "2");
        String newSchedule3 = newParams.get("schedule" + "3");
        String newSchedule4 = newParams.get("schedule" + "4");
        String newSchedule5 = newParams.get("schedule" + "5");
        String newSchedule6 = newParams.get("schedule" + "6");

        String oldOnOff = "";
        String oldSchedule0 = "";// sunday
        String oldSchedule1 = "";// monday
        String oldSchedule2 = "";// tuesday
        String oldSchedule3 = "";// wednesday
        String oldSchedule4 = "";// thursday
        String oldSchedule5 = "";// friday
        String oldSchedule6 = "";// Saturday
        // A null info switches on "", which matches no case. The old values then stay "", so the
        // 24-character new strings differ and the result is true.
        switch (info == null ? "" : scheduleType){
            case "Motion":
                oldOnOff = info.getMotionScheduleOnOff();
                oldSchedule0 = info.getMotionSchedule0();
                oldSchedule1 = info.getMotionSchedule1();
                oldSchedule2 = info.getMotionSchedule2();
                oldSchedule3 = info.getMotionSchedule3();
                oldSchedule4 = info.getMotionSchedule4();
                oldSchedule5 = info.getMotionSchedule5();
                oldSchedule6 = info.getMotionSchedule6();
                break;
            case "Record":
                oldOnOff = info.getRecordScheduleOnOff();
                oldSchedule0 = info.getRecordSchedule0();
                oldSchedule1 = info.getRecordSchedule1();
                oldSchedule2 = info.getRecordSchedule2();
                oldSchedule3 = info.getRecordSchedule3();
                oldSchedule4 = info.getRecordSchedule4();
                oldSchedule5 = info.getRecordSchedule5();
                oldSchedule6 = info.getRecordSchedule6();
                break;
        }

        switch (scheduleType){
            case "Motion":
                result = !onoffOfNew.equals(oldOnOff)
                        || !newSchedule0.equals(oldSchedule0)
                        || !newSchedule1.equals(oldSchedule1)
                        || !newSchedule2.equals(oldSchedule2)
                        || !newSchedule3.equals(oldSchedule3)
                        || !newSchedule4.equals(oldSchedule4)
                        || !newSchedule5.equals(oldSchedule5)
                        || !newSchedule6.equals(oldSchedule6);
                break;
            case "Record":
                result = !onoffOfNew.equals(oldOnOff)
                        || !newSchedule0.equals(oldSchedule0)
                        || !newSchedule1.equals(oldSchedule1)
                        || !newSchedule2.equals(oldSchedule2)
                        || !newSchedule3.equals(oldSchedule3)
                        || !newSchedule4.equals(oldSchedule4)
                        || !newSchedule5.equals(oldSchedule5)
                        || !newSchedule6.equals(oldSchedule6);
                break;
        }

        return result;
    }

    /**
     * Returns {hour, day} for the first cell whose id equals resId, or {-1, -1} when none does.
     * The search is linear over all 168 ids.
     */
    private int[] findCell(int resId){
        int[] pos = {-1, -1};

        for(int i=0; i<cellIds.length; i++){
            for(int j=0; j<cellIds[i].length; j++){
                if(cellIds[i][j] == resId){
                    pos[0] = i;
                    pos[1] = j;
                    return pos;
                }
            }
        }

        return pos;
    }

    private void bindListeners(){
        // Every id in dayIds, hourIds and cellIds, plus the two button ids, must exist in the
        // inflated layout. A missing one would give a null view and throw when its listener is
        // set.
        if(getView() != null) {
            // bind listeners of days
            for (int i = 0; i < dayIds.length; i++) {
                TextView t = (TextView)getView().findViewById(dayIds[i]);
                t.setOnClickListener(clickListener);
            }

            // bind listeners of hours
            for (int i = 0; i < hourIds.length; i++) {
                TextView t = (TextView)getView().findViewById(hourIds[i]);
                t.setOnClickListener(clickListener);
            }

            // bind listeners of cells
            if(getView() != null) {
                for (int i = 0; i < cellIds.length; i++) {
                    for (int j = 0; j < cellIds[i].length; j++) {
                        Button b = (Button)getView().findViewById(cellIds[i][j]);
                        b.setOnClickListener(clickListener);
                    }
                }
            }

            // bind listeners of buttons
            ((Button)getView().findViewById(R.id.btn_selectall)).setOnClickListener(clickListener);
            ((Button)getView().findViewById(R.id.btn_cleanall)).setOnClickListener(clickListener);
        }
    }

    /**
     * The type is stored in the fragment's arguments rather than in a field, so onCreate reads it
     * back there, including when the fragment is recreated from saved state.
     */
    public static ScheduleFragment newInstance(String scheduleType) {
        ScheduleFragment fragment = new ScheduleFragment();

        Bundle args = new Bundle();
        args.putString("scheduleType", scheduleType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Always returns true. When isChanged reports a change, the container is replaced with an
     * AdvancedSettingFragment task built from task code 216 (Motion) or 215 (Record) and the
     * current query string. When nothing changed, it gets newSectionInstance(1) instead.
     */
    public boolean goBack(){
        Fragment targetFragment = null;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // isChanged builds the query string once for its comparison, and the branches below build
        // it again for the new fragment. Both builds read the same cellStates and switch state.
        if(isChanged()){
            switch (scheduleType) {
                case "Motion":
                    targetFragment = AdvancedSettingFragment.newTaskInstance(216, buildQueryString());
                    break;
                case "Record":
                    targetFragment = AdvancedSettingFragment.newTaskInstance(215, buildQueryString());
                    break;
                default:
                    // For a type that is neither "Motion" nor "Record", the transaction is never
                    // committed, so this fragment stays on screen.
                    return true;
            }
            // commitAllowingStateLoss lets the replacement go ahead even after the activity has
            // saved its state, at the cost of that change possibly not being restored. Both
            // branches use the same tag.
            fragmentTransaction.replace(R.id.container, targetFragment, "NightviewAdvSettingFragment").commitAllowingStateLoss();
        }
        else {
            targetFragment = AdvancedSettingFragment.newSectionInstance(1);//Not changed
            fragmentTransaction.replace(R.id.container, targetFragment, "NightviewAdvSettingFragment").commitAllowingStateLoss();
        }

        return true;
    }

    //endregion
}
