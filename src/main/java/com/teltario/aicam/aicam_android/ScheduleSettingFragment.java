/*
 * Shows and edits a camera's weekly night-mode schedule as a list of rows built from seven per-day
 * strings stored in the current device's capability entry. loadSchedule reads those strings,
 * buildDayGroups merges days with identical strings, and addOnItems or addOffItems turns them into
 * a switch row, one row per day group and an optional add row. Any change rebuilds a parameter
 * string and sends it through sendTask, which posts to ScheduleHandler and then to dispatchTask,
 * either directly or over a tunnel. PollTask then checks on a worker thread whether the capability
 * entry matches those parameters and posts success, failure or no-internet messages back to
 * ScheduleHandler, which rebuilds the list.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.fondesa.recyclerviewdivider.manager.visibility.VisibilityManager;
import com.squareup.leakcanary.RefWatcher;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ScheduleAdapter;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Schedule setting fragment for Night Mode
 */
public class ScheduleSettingFragment extends Fragment {

    private RecyclerView recyclerView;

    /**
     * Shared command sender that takes the pending taskId and params. onActivityCreated points its
     * replies at MainActivity.handler rather than at this fragment's handler.
     */
    private com.teltario.aicam.aicam_android.support.CameraCommand connectionManager;
    /**
     * Per day 0..6, true when that day's schedule string differs from emptySchedule; addOnItems
     * offers the add row only while some day is false.
     */
    private SparseBooleanArray dayEnabled;
    /**
     * Day index 0..6 mapped to its schedule string; formatDays treats 0 as Sunday and 6 as
     * Saturday. It holds local edits until they are sent through buildParams.
     */
    private SparseArray<String> dayScheduleMap;
    /**
     * Groups of days that share one schedule string, keyed 0, 1, 2 … in order of their first day;
     * group key k is shown at list position k + 1 because row 0 is the switch.
     */
    private SparseArray<List<Integer>> dayGroups;
    private List<com.teltario.aicam.aicam_android.Entity.ActionItem> items;
    /**
     * Twenty-four characters, one per hour index as read by formatTimeRanges; a day whose string
     * equals this counts as disabled and is left out of every group.
     */
    private static String emptySchedule = "000000000000000000000000";
    private HandlerThread handlerThread;
    private Handler workerHandler;

    /**
     * Mirrors the switch row; buildParams and hasScheduleChanged send and compare it as "on" or
     * "off".
     */
    private boolean scheduleOn;

    /**
     * Pending request body in key=value&key=value form, either taken from the arguments or made by
     * buildParams; isScheduleSynced compares it against the device.
     */
    private String params;
    /**
     * Pending task id; onResume sends it only when it is above zero, so the -1 or 0 default means
     * nothing to send.
     */
    private int taskId;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * Set just before moving to live view so onStop keeps the tunnel open; onResume clears it
     * again.
     */
    private boolean leaving;

    private Handler handler;
    protected AlertDialog alertDialog;
    protected ProgressDialog progressDialog;
    private AiCamManager state = null;
    /**
     * True when dispatchTask found the device's saved profile on the preferred SSID; onStop then
     * skips the tunnel hang-up because no tunnel was used.
     */
    private boolean stateMatched = false;

    private android.content.DialogInterface.OnClickListener cancelListener;

    /**
     * @param parentTaskId not used
     * @return A new instance of this fragment.
     */
    public static ScheduleSettingFragment newInstance(int parentTaskId) {
        return new ScheduleSettingFragment();
    }

    /**
     * Stores the task id under the "taskname" key, which onCreate reads back into taskId so
     * onResume sends it with params.
     */
    public static ScheduleSettingFragment newInstanceWithParams(int taskId, String params) {
        ScheduleSettingFragment fragment = new ScheduleSettingFragment();
        Bundle args = new Bundle();
        args.putInt("taskname", taskId);
        args.putString("params", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                android.view.ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        android.view.View view = inflater.inflate(R.layout.fragment_settinglist, container, false);
        // The layout's list view is reused here for the schedule rows; onActivityCreated gives it
        // an adapter over items.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_led);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Taking focus lets keyListener see the hardware back key, so back goes through goBack
        // instead of the default pop.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        getActivity().setTitle(getString(R.string.advsetting_led));

        state = AiCamManager.getInstance();

        // Sets the device uid before any send; dispatchTask and handleRetry depend on it being set
        // for the current device.
        connectionManager = com.teltario.aicam.aicam_android.support.CameraCommand.getInstance();
        connectionManager.setHandler(MainActivity.handler);
        connectionManager.setUid(state.currentDeviceKey);

        alertDialog = new AlertDialog.Builder(getActivity())
                .create();

        items = new ArrayList<com.teltario.aicam.aicam_android.Entity.ActionItem>();

        // Toggling the switch rebuilds every row for the new state and sends the new on/off value
        // straight away through reloadSchedule.
        checkedListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                scheduleOn = isChecked;
                items.clear();

                if(isChecked) addOnItems();
                else addOffItems();

                recyclerView.getAdapter().notifyDataSetChanged();
                reloadSchedule();
            }
        };
        // Created before loadSchedule because rows built there can trigger sends that post to this
        // handler.
        handler = new ScheduleHandler(this);

        // Fills items before the adapter is attached below, so the first layout already shows the
        // schedule.
        loadSchedule();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);

        RecyclerViewDivider.Builder builder = RecyclerViewDivider.with(getActivity());
        builder.size((int) AiCamManager.dpToPx(Float.valueOf("0.5"), getActivity()));
        builder.marginSize((int) AiCamManager.dpToPx(16.0F, getActivity()));
        // The first row, which is always the switch, gets a different visibility value from all
        // schedule and add rows.
        builder.visibilityManager(new VisibilityManager() {
            @Override
            public int itemVisibility(int section, int position) {
                if (position == 0)
                    return 3;
                return 1;
            }
        });
        builder.hideLastDivider();
        RecyclerViewDivider dividerItemDecoration = builder.build();
        dividerItemDecoration.addTo(recyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Missing arguments leave taskId at -1 here, or at 0 if there is no bundle, and both
            // stop onResume from sending.
            taskId = getArguments().getInt("taskname", -1);
            params = getArguments().getString("params", "");
        }

        // Swaps the drawer icon for a back arrow that runs goBack, so the toolbar arrow and the
        // hardware back key take the same path.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    goBack();
                }
            });
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages so ScheduleHandler does not touch this fragment's views after it
        // is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if(refWatcher != null) refWatcher.watch(this);
    }

    private android.view.View.OnKeyListener keyListener = new android.view.View.OnKeyListener() {
        @Override
        public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
            // The key-down event is consumed and only the key-up runs goBack, so one press
            // navigates once.
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                if ((event.getAction()) == android.view.KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    goBack();
                    return false;
                }
            }
            return false;
        }
    };

    /**
     * Leaves for the LED settings screen, passing task 2114 and the current params only when
     * hasScheduleChanged finds a difference. With the schedule on and no day rows (only the
     * switch, or row 1 being the type-12 add row), it shows a hint and stays. Always returns true.
     */
    public boolean goBack() {

        FragmentManager fragmentManager = getFragmentManager();

        // Row 1 is the first group row when any day group exists; otherwise it is the add row or
        // missing, so the size check guards the get.
        if(scheduleOn && (items.size() == 1 || items.get(1).getItemType() == 12)) {
            showNoScheduleHint();
        }
        else {
            boolean changed = hasScheduleChanged();

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.container,
                    changed ? NightviewAdvLedFragment.newInstanceWithParams(2114, buildParams())
                            : NightviewAdvLedFragment.newInstance(1),
                    "NightviewAdvSettingNightmodeFragment");
            transaction.commitAllowingStateLoss();
        }

        return true;
    }

    public boolean openLiveview() {

        // Set before the transaction so the onStop that follows skips disconnectCamera.
        leaving = true;

        FragmentTransaction fragmentTransaction;

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, LiveviewFragment.newInstanceWithInternet(false), "LiveviewNightviewFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }

        return true;
    }

    /**
     * Pending work from the arguments is sent as the fragment resumes. leaving is cleared so that
     * onStop hangs up the tunnel unless the user is moving to another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        leaving = false;

        try {
            // Only pending work set by newInstanceWithParams or an earlier reloadSchedule is sent;
            // the spinner, send and poll start together so PollTask's result can dismiss the
            // spinner.
            if (taskId > 0) {
                showProgress();
                sendTask(String.valueOf(taskId));
                startPolling();
            }
        }
        catch (Exception ex){
            Log.e("AiCam_Debug", "[" + ScheduleSettingFragment.class.getSimpleName() + "] " + ex.toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hangs up only when the last send went through the tunnel and the user is not moving on
        // to live view.
        if(!stateMatched && !leaving) disconnectCamera();

        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Turns the current switch state and dayScheduleMap into a pending 2114 task and sends it. Its
     * callers change local state first, so buildParams sees the edit.
     */
    private void reloadSchedule() {

        taskId = 2114;
        params = buildParams();

        showProgress();
        sendTask(String.valueOf(taskId));
        startPolling();
    }


    /**
     * Picks the send route: when the saved profile for the current device is on the preferred
     * SSID, params go directly with stateMatched true; otherwise connectAndSend uses or opens a
     * tunnel. stateMatched is set here so onStop and handleRetry act on the route actually used.
     */
    private void dispatchTask(String taskname) {

        if (state.profileMap.containsKey(state.currentDeviceKey) &&
                state.profileMap.get(state.currentDeviceKey).getSsid().equals(state.preferSsid)) {
            stateMatched = true;

            connectionManager.postParams(stateMatched, taskId, params);
        }
        else {
            stateMatched = false;

            connectAndSend(taskname);
        }
    }

    /**
     * When the phone's SSID already equals the preferred SSID, a 1001/10011 message goes straight
     * to ScheduleHandler. Otherwise DeviceDiscoverTask gets the same handler and task name, and
     * its reply ends up in the same handler.
     */
    private void sendTask(String task) {

        state.refreshCurrentSsid();

        if (state.profileMap != null &&
                state.preSsid.equals(state.preferSsid)) {
            Message mShow = Message.obtain();
            mShow.what = 1001;
            mShow.arg1 = 10011;
            Bundle bundleShow = new Bundle();
            bundleShow.putString("taskname", task);
            mShow.setData(bundleShow);
            handler.sendMessage(mShow);
        }
        else {
            DeviceDiscoverTask scan = new DeviceDiscoverTask(handler, task);
            scan.start();
        }
    }

    /**
     * Routes messages by what (1001, 1002, 1005) and then by arg1 to the fragment methods. A
     * WeakReference keeps queued messages from holding the fragment. handleMessage returns early
     * if the fragment or its activity is gone, so the helpers below read activityRef without null
     * checks.
     */
    private static class ScheduleHandler extends Handler {

        private WeakReference<ScheduleSettingFragment> activityRef;

        public ScheduleHandler(ScheduleSettingFragment activity) {

            activityRef = new WeakReference<ScheduleSettingFragment>(activity);
        }

        private void handleUiMessage(android.os.Message inputMessage) {

            ScheduleSettingFragment activity = activityRef.get();
            int infoCode = inputMessage.arg1;
            final String taskname = inputMessage.getData().getString("taskname", "");
            switch (infoCode) {
                // Saving the preferred SSID before dispatchTask lets its SSID comparison see the
                // network just confirmed.
                case 10011:
                    activity.state.savePreferSsid();
                    activity.dispatchTask(taskname);
                    break;

                // Reached when connectAndSend finds a tunnel already open, so the params are
                // posted again without a new call.
                case 10013:
                    handleRetry(taskname);
                    break;

                // A connection-failure dialog that cannot be cancelled; its only button runs
                // goBack, leaving the screen with any unsent changes.
                case 10014:
                    if (activity.alertDialog.isShowing())
                        activity.alertDialog.dismiss();
                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity())
                            .create();
                    activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                    activity.alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    activity.goBack();
                                }
                            });
                    activity.alertDialog.setCancelable(false);
                    activity.alertDialog.show();
                    break;

            }
        }

        private void handleTaskMessage(android.os.Message inputMessage) {

            ScheduleSettingFragment activity = activityRef.get();
            final int respCode = inputMessage.arg1;
            switch (respCode) {
                case 10023:
                    final String taskname = inputMessage.getData().getString("taskname", "");
                    handleFailure(taskname);
                    break;

                case 10022:
                    handleRefresh(inputMessage);
                    break;
            }
        }

        /**
         * loadSchedule appends rows, so items is cleared first or every row would appear twice;
         * the list is rebuilt from the capability entry, not from local edits.
         */
        private void handleRefresh(android.os.Message inputMessage) {

            ScheduleSettingFragment activity = activityRef.get();

            if (activity.progressDialog != null) activity.progressDialog.dismiss();

            activity.items.clear();
            activity.recyclerView.getAdapter().notifyDataSetChanged();

            activity.loadSchedule();
            activity.recyclerView.getAdapter().notifyDataSetChanged();
        }

        private void handleFailure(String taskname) {

            ScheduleSettingFragment activity = activityRef.get();

            if(activity.progressDialog != null) activity.progressDialog.dismiss();

            activity.showSettingFailed();
        }

        private void handleRetry(String taskname) {

            ScheduleSettingFragment activity = activityRef.get();

            // Reuses the pending taskId and params with the route flag from the last dispatchTask.
            activity.connectionManager.postParams(activity.stateMatched, activity.taskId, activity.params);
        }

        private void handleNoInternet(android.os.Message inputMessage) {

            ScheduleSettingFragment activity = activityRef.get();
            int infoCode = inputMessage.arg1;
            switch (infoCode) {

                case 10057:
                    String taskname = inputMessage.getData().getString("taskname", "");
                    handleSuccess(taskname);
                    break;

                // PollTask posts this when all checks failed while the phone is offline; the
                // dialog's only exit is live view, through openLiveview.
                case 100512:
                    if(activity.progressDialog != null && activity.progressDialog.isShowing())
                        activity.progressDialog.dismiss();

                    if (activity.alertDialog.isShowing())
                        activity.alertDialog.dismiss();
                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity())
                            .create();
                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                    activity.alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    activity.openLiveview();
                                }
                            });
                    activity.alertDialog.setCancelable(false);
                    activity.alertDialog.show();

                    break;
            }
        }

        private void handleSuccess(String taskname) {

            ScheduleSettingFragment activity = activityRef.get();

            // Same rebuild as handleRefresh; it runs after PollTask sees the device report the
            // params that were sent, so loadSchedule shows the confirmed values.
            if (activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
            activity.items.clear();

            activity.recyclerView.getAdapter().notifyDataSetChanged();

            activity.loadSchedule();
            activity.recyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            ScheduleSettingFragment activity = activityRef.get();
            if (activity == null || activity.getActivity() == null ||
                    activity.getActivity().isFinishing()) {
                return;
            }

            int im = msg.what;
            switch (im) {
                case 1001:
                    handleUiMessage(msg);
                    break;

                case 1002:
                    handleTaskMessage(msg);
                    break;

                case 1005:
                    handleNoInternet(msg);
                    break;
            }
        }
    }

    /**
     * Returns true when every scheduleN value in params equals the matching capability getter, and
     * scheduleOnOff as well when present. A missing key makes get return null and equals throw,
     * which PollTask counts as a failed check.
     */
    private boolean isScheduleSynced(int infoCode) {

        SimpleArrayMap<String, String> paramMap = parseParams(params);

        com.teltario.aicam.aicam_android.Entity.DeviceInfo capability = state.deviceCapabilityMap.get(state.currentDeviceKey);

        if(paramMap.containsKey("scheduleOnOff")) {
            return paramMap.get("scheduleOnOff").equals(capability.getAddress()) &&
                    paramMap.get("schedule0").equals(capability.getUrl()) &&
                    paramMap.get("schedule1").equals(capability.getLink()) &&
                    paramMap.get("schedule2").equals(capability.getHeader()) &&
                    paramMap.get("schedule3").equals(capability.getFooter()) &&
                    paramMap.get("schedule4").equals(capability.getTitle()) &&
                    paramMap.get("schedule5").equals(capability.getSubtitle()) &&
                    paramMap.get("schedule6").equals(capability.getSummary());
        }
        else {
            return paramMap.get("schedule0").equals(capability.getUrl()) &&
                    paramMap.get("schedule1").equals(capability.getLink()) &&
                    paramMap.get("schedule2").equals(capability.getHeader()) &&
                    paramMap.get("schedule3").equals(capability.getFooter()) &&
                    paramMap.get("schedule4").equals(capability.getTitle()) &&
                    paramMap.get("schedule5").equals(capability.getSubtitle()) &&
                    paramMap.get("schedule6").equals(capability.getSummary());
        }
    }

    /**
     * Checks isScheduleSynced up to six times, waiting 3 s after each mismatch, then posts one
     * result to the fragment's handler and stops its own thread. Example: six mismatches take
     * count from 0 to 6 with six waits, about 18 s, then report failure. An exception adds to
     * count without waiting.
     */
    private static class PollTask implements Runnable {

        private WeakReference<ScheduleSettingFragment> activityRef;

        private PollTask(ScheduleSettingFragment activity) {

            activityRef = new WeakReference<ScheduleSettingFragment>(activity);
        }

        @Override
        public void run() {
            ScheduleSettingFragment activity = activityRef.get();
            if (activity == null || activity.getActivity() == null ||
                    activity.getActivity().isFinishing()) {
                return;
            }

            int count = 0;

            // count <= 5 allows checks at count 0 through 5, six in all.
            while(count <= 5) {
                try {
                    if(activity.isScheduleSynced(activity.taskId)) {
                        Message pMessage = Message.obtain();

                        pMessage.what = 1005;
                        pMessage.arg1 = 10057;

                        Bundle bundle = new Bundle();
                        bundle.putString("message", "updateUI");
                        bundle.putString("taskname", String.valueOf(activity.taskId));

                        pMessage.setData(bundle);

                        activity.handler.sendMessage(pMessage);

                        // Called from the worker thread itself; the loop exits through break right
                        // after.
                        activity.stopPolling();

                        break;
                    }
                    else {
                        count++;

                        // wait needs this object's monitor; nothing here calls notify, so each
                        // wait runs the full 3000 ms.
                        synchronized (this) {
                            wait(3000);
                        }
                    }
                }
                catch (Exception ex) {
                    count++;
                    Log.e("AiCam_Debug", "[" + PollTask.class.getSimpleName() + "] " + ex.toString());
                }
            }

            // count passes 5 only when every check failed, because a match leaves the loop by
            // break with count at most 5.
            if(count > 5) {
                Message pMessage = Message.obtain();

                // Online failures go to handleFailure as a toast, offline ones to the no-internet
                // dialog that leads to live view.
                if(activity.state.isOnline()) {
                    pMessage.what = 1002;
                    pMessage.arg1 = 10023;

                    Bundle bundle = new Bundle();
                    bundle.putString("taskname", String.valueOf(activity.taskId));
                    pMessage.setData(bundle);
                }
                else {
                    pMessage.what = 1005;
                    pMessage.arg1 = 100512;
                }

                activity.handler.sendMessage(pMessage);

                activity.stopPolling();
            }
        }
    }

    /**
     * True when the switch state or any of the seven day strings differs from the capability
     * entry, that is, when local edits have not reached the device.
     */
    private boolean hasScheduleChanged() {

        com.teltario.aicam.aicam_android.Entity.DeviceInfo capability = state.deviceCapabilityMap.get(state.currentDeviceKey);

        if(!((scheduleOn ? "on" : "off").equals(capability.getAddress())) ||
                !dayScheduleMap.get(0).equals(capability.getUrl()) ||
                !dayScheduleMap.get(1).equals(capability.getLink()) ||
                !dayScheduleMap.get(2).equals(capability.getHeader()) ||
                !dayScheduleMap.get(3).equals(capability.getFooter()) ||
                !dayScheduleMap.get(4).equals(capability.getTitle()) ||
                !dayScheduleMap.get(5).equals(capability.getSubtitle()) ||
                !dayScheduleMap.get(6).equals(capability.getSummary())) {

            return true;
        }

        return false;
    }

    /**
     * Returns a label for a day list: seven days give the everyday string, five days without 0 and
     * 6 give the workday string, and anything else gives the day names joined by ", " in list
     * order. Example: [1, 3] gives Monday's and Wednesday's names; an empty list gives "".
     */
    private String formatDays(List<Integer> days) {
        int res;
        if(days.size() == 7) {
            res = R.string.advsetting_nightmode_schedule_day_everyday;
        }
        else if(days.size() == 5 && !days.contains(0) && !days.contains(6)) {
            res = R.string.advsetting_nightmode_schedule_day_workday;
        }
        else {
            String dayText = "";

            for(int day : days) {

                if(dayText.length() > 0) {
                    dayText = dayText.concat(", ");
                }

                switch(day) {
                    case 0:
                        dayText = dayText.concat(getString(R.string.advsetting_nightmode_schedule_day_sun));
                        break;

                    case 1:
                        dayText = dayText.concat(getString(R.string.advsetting_nightmode_schedule_day_mon));
                        break;

                    case 2:
                        dayText = dayText.concat(getString(R.string.advsetting_nightmode_schedule_day_tue));
                        break;

                    case 3:
                        dayText = dayText.concat(getString(R.string.advsetting_nightmode_schedule_day_wed));
                        break;

                    case 4:
                        dayText = dayText.concat(getString(R.string.advsetting_nightmode_schedule_day_thu));
                        break;

                    case 5:
                        dayText = dayText.concat(getString(R.string.advsetting_nightmode_schedule_day_fri));
                        break;

                    case 6:
                        dayText = dayText.concat(getString(R.string.advsetting_nightmode_schedule_day_sat));
                        break;
                }
            }

            return dayText;
        }

        return getString(res);
    }

    /**
     * Builds dayEnabled, then groups enabled days whose strings are equal. Example: days 1–5 share
     * one string and days 0 and 6 equal emptySchedule, so dayGroups becomes {0: [1,2,3,4,5]}.
     * Disabled days start as checked, so they are never a group's first day. Equal strings share
     * an emptiness state, so they never join one either.
     */
    private void buildDayGroups() {

        dayEnabled = new SparseBooleanArray();
        for(int i = 0; i < dayScheduleMap.size(); i++) {
            dayEnabled.put(i, !dayScheduleMap.get(i).equals(emptySchedule));
        }

        SparseBooleanArray dayGroupChecked = new SparseBooleanArray();
        for(int i = 0; i < dayEnabled.size(); i++) {
            dayGroupChecked.put(i, !dayEnabled.get(i));
        }

        dayGroups = new SparseArray<List<Integer>>();

        for(int i = 0; i < dayGroupChecked.size(); i++) {
            if(!dayGroupChecked.get(i)) {

                List<Integer> dayGroup = new ArrayList<Integer>();
                dayGroup.add(i);
                dayGroupChecked.put(i, true);

                // The inner scan starts after i: any equal earlier day would already have taken i
                // into its group.
                for(int j = i+1; j < dayGroupChecked.size(); j++) {

                    if(dayScheduleMap.get(i).equals(dayScheduleMap.get(j))) {
                        dayGroup.add(j);
                        dayGroupChecked.put(j, true);
                    }
                }

                // Using the current size as the key keeps group keys consecutive from 0, which
                // addOnItems and removeSchedule rely on to map a row position to a group.
                dayGroups.put(dayGroups.size(), dayGroup);
            }
        }
    }

    /**
     * Turns a per-hour string into "HH:00 ~ HH:00" ranges by recording each index where the digit
     * value changes from the last one, starting from 0. Example: "000011100000000000000011"
     * changes at 4, 7 and 22. The odd count is closed with 24, giving "04:00 ~ 07:00, 22:00 ~
     * 24:00".
     */
    private String formatTimeRanges(String dayScheduleString) {

        List<Integer> divisions = new ArrayList<Integer>();
        String timeText = "";
        int lastValue = 0;

        for(int i = 0; i < dayScheduleString.length(); i++) {
            if(Character.getNumericValue(dayScheduleString.charAt(i)) != lastValue) {
                divisions.add(i);
                lastValue = Character.getNumericValue(dayScheduleString.charAt(i));
            }
        }

        // An odd number of boundaries means the last range runs to the end of the day, so 24
        // closes it.
        if(divisions.size() % 2 != 0)
            divisions.add(24);

        for(int hour : divisions) {
            // Boundaries are strictly increasing and unique, so indexOf gives each one's position:
            // even positions start a range and odd positions end it.
            if(divisions.indexOf(hour) % 2 ==  0) {
                if(timeText.length() > 0)
                    timeText = timeText.concat(", ");

                timeText = timeText.concat(String.format(Locale.getDefault(), "%02d:00 ~", hour));
            }
            else {
                timeText = timeText.concat(String.format(Locale.getDefault(), " %02d:00", hour));
            }
        }

        return timeText;
    }

    /**
     * With the schedule off, only the switch row is shown; day groups stay in memory so turning it
     * back on can list them again.
     */
    private void addOffItems() {

        com.teltario.aicam.aicam_android.Entity.SwitchItem scheduleSwitchItem = new com.teltario.aicam.aicam_android.Entity.SwitchItem(getString(R.string.advsetting_nightmode_scheduleStatus),
                2, false);
        scheduleOn = false;
        scheduleSwitchItem.setCheckedListener(checkedListener);

        items.add(scheduleSwitchItem);
    }

    private void addOnItems() {

        com.teltario.aicam.aicam_android.Entity.SwitchItem scheduleSwitchItem = new com.teltario.aicam.aicam_android.Entity.SwitchItem(getString(R.string.advsetting_nightmode_scheduleStatus),
                2, true);
        scheduleOn = true;
        scheduleSwitchItem.setCheckedListener(checkedListener);

        items.add(scheduleSwitchItem);

        // Each group row shows the first day's string, which every day in the group shares.
        for(int i = 0; i < dayGroups.size(); i++) {
            String dayText = formatDays(dayGroups.get(i));
            String timeText = formatTimeRanges(dayScheduleMap.get(dayGroups.get(i).get(0)));

            com.teltario.aicam.aicam_android.Entity.ScheduleContentItem scheduleItem = new com.teltario.aicam.aicam_android.Entity.ScheduleContentItem(dayText, 10, timeText);
            scheduleItem.setDeleteListener(new com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener() {
                @Override
                public void onClick(final View v) {
                    // getPosition is the adapter row; confirmDelete and removeSchedule subtract
                    // one to skip the switch row.
                    confirmDelete(getPosition());
                }
            });
            scheduleItem.setEditListener(new com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getPosition();
                    // Position 1 is group 0, because row 0 is the switch.
                    ArrayList<Integer> dayGroup = (ArrayList<Integer>) dayGroups.get(position - 1);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, LedScheduleSettingFragment.newInstance(dayGroup),
                            "NightviewAdvSettingNightmodeScheduleTimeFragment");
                    fragmentTransaction.commitAllowingStateLoss();
                }
            });

            items.add(scheduleItem);
        }

        boolean addItem = false;
        // The add row appears only while some day is still empty; with all seven days set there is
        // nothing to add.
        for(int i = 0; i < dayEnabled.size(); i++) {
            if(!dayEnabled.get(i)) {
                addItem = true;
                break;
            }
        }

        if(addItem) {
            com.teltario.aicam.aicam_android.Entity.AddItem addItem1 = new com.teltario.aicam.aicam_android.Entity.AddItem(getString(R.string.advsetting_nightmode_add_schedule), 12);
            addItem1.setClickListener(new com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, LedScheduleSettingFragment.newInstanceWithIndex(1),
                            "NightviewAdvSettingNightmodeScheduleTimeFragment");
                    fragmentTransaction.commitAllowingStateLoss();
                }
            });

            items.add(addItem1);
        }
    }

    /**
     * Rebuilds dayScheduleMap and the rows from the device's capability entry, so any local edit
     * not yet confirmed is replaced. getAddress selects the rows: "on" or "off" build them, and
     * any other value adds none, leaving items empty.
     */
    private void loadSchedule() {

        com.teltario.aicam.aicam_android.Entity.DeviceInfo capability = state.deviceCapabilityMap.get(state.currentDeviceKey);
        dayScheduleMap = new SparseArray<String>();
        dayScheduleMap.put(0, capability.getUrl());
        dayScheduleMap.put(1, capability.getLink());
        dayScheduleMap.put(2, capability.getHeader());
        dayScheduleMap.put(3, capability.getFooter());
        dayScheduleMap.put(4, capability.getTitle());
        dayScheduleMap.put(5, capability.getSubtitle());
        dayScheduleMap.put(6, capability.getSummary());

        buildDayGroups();

        switch(capability.getAddress()) {
            case "on":
                addOnItems();
                break;

            case "off":
                addOffItems();
                break;
        }
    }

    /**
     * On OK the group's days are emptied and the new schedule is sent at once; the cancel button
     * gets cancelListener.
     */
    private void confirmDelete(final int position) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .create();
        dialog.setMessage(getString(R.string.advsetting_nightmode_schedule_deleteschedulehint));
        dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeSchedule(position);
                        reloadSchedule();
                    }
                });
        dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_cancel),
                cancelListener);
        dialog.show();
    }

    private void showNoScheduleHint() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .create();
        dialog.setMessage(getString(R.string.advsetting_nightmode_schedule_noschedulehint));
        dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                cancelListener);
        dialog.show();
    }

    private void showProgress() {

        if(progressDialog != null) progressDialog.dismiss();

        // The previous spinner is dismissed first so repeated sends show one spinner, which
        // handleRefresh, handleFailure or handleSuccess later dismisses.
        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));
    }
    private void showSettingFailed() {
        Toast.makeText(getActivity(), getString(R.string.alertdialog_msg_settingfail),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Each send starts a fresh HandlerThread; PollTask quits it through stopPolling when it posts
     * its result.
     */
    private void startPolling() {
        handlerThread = new HandlerThread("CheckAicamPOST");
        handlerThread.start();

        workerHandler = new Handler(handlerThread.getLooper());
        workerHandler.post(new PollTask(this));
    }

    private void stopPolling() {
        if(workerHandler != null)
            workerHandler.removeCallbacks(null);

        if(handlerThread != null) {
            handlerThread.quit();

            if (handlerThread.getLooper() != null)
                handlerThread.getLooper().quit();
        }
    }

    /**
     * Blanks every day of the group at position − 1 and removes the row. dayGroups and dayEnabled
     * are not rebuilt here, but reloadSchedule sends the blanked days and a later loadSchedule
     * rebuilds both.
     */
    private void removeSchedule(int position) {
        List<Integer> daysToBeRemoved = dayGroups.get(position - 1);

        if(daysToBeRemoved != null) {
            for(int day : daysToBeRemoved) {

                dayScheduleMap.put(day, emptySchedule);

            }
        }

        items.remove(position);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Splits on "&" and then on "=", keeping the first two parts of each pair. A piece without "="
     * throws, is logged, and stops the parse, so only the pairs before it are returned; "" gives
     * an empty map.
     */
    private ArrayMap<String, String> parseParams(String params) {

        ArrayMap<String, String> results = new ArrayMap<>();

        try {
            String[] paramsArrays = params.split("&");

            for (String p : paramsArrays) {
                String[] pair = p.split("=");

                results.put(pair[0], pair[1]);
            }
        }
        catch (Exception ex) {
            Log.e("AiCam_Debug", "[" + ScheduleSettingFragment.class.getSimpleName() + "] " + ex.toString());
        }

        return results;
    }

    private void disconnectCamera() {
        TunnelManager.getInstance().scheduleHangup();
    }

    /**
     * Opens a tunnel to lastDeviceId when none exists; the tunnel manager is given handler and the
     * task name for its replies. With a tunnel already open it posts 1001/10013, so handleRetry
     * sends the params at once.
     */
    private void connectAndSend(String taskname) {

        TunnelManager tunnelManager = TunnelManager.getInstance();

        if(!tunnelManager.hasTunnel(state.lastDeviceId)) {
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.progressdialog_title_conntocam),
                    getString(R.string.progressdialog_loading));

            tunnelManager.setup(handler, taskname, state.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        }
        else {
            Message mShow = Message.obtain();
            mShow.what = 1001;
            mShow.arg1 = 10013;
            Bundle bundleShow = new Bundle();
            bundleShow.putString("taskname", taskname);
            mShow.setData(bundleShow);
            handler.sendMessage(mShow);
        }
    }

    /**
     * Serialises the switch state and all seven day strings in the key order isScheduleSynced
     * reads back. Day strings go in unencoded, so they must not contain "&" or "=" for parseParams
     * to split them.
     */
    private String buildParams() {

        return "scheduleOnOff=" + (scheduleOn ? "on" : "off") + "&" +
                "schedule0=" + dayScheduleMap.get(0) + "&" +
                "schedule1=" + dayScheduleMap.get(1) + "&" +
                "schedule2=" + dayScheduleMap.get(2) + "&" +
                "schedule3=" + dayScheduleMap.get(3) + "&" +
                "schedule4=" + dayScheduleMap.get(4) + "&" +
                "schedule5=" + dayScheduleMap.get(5) + "&" +
                "schedule6=" + dayScheduleMap.get(6);
    }
}
