/*
 * Shows the night-view LED settings as a list of setting rows, sends the user's changes to the
 * camera and waits until the device confirms them. Current values are read from AiCamManager's
 * deviceCapabilityMap into nightModeIndex, nightModeLevel and scheduleOnOff, and those fields
 * decide which rows are built. Each edit updates the fields, turns them into a query string held
 * in taskParams and starts a save. A save first checks the stored Wi-Fi profile and the camera
 * connection (dispatchTask, checkAndApply, connectAndRun), then posts through
 * CameraCommand. Meanwhile PostRunnable, on a worker thread, polls the device state until
 * it matches the query, and reports back to UiHandler, which rebuilds the list or shows a failure.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.Entity.PicDescriptionItem;
import com.teltario.aicam.aicam_android.Entity.SeekBarItem;
import com.teltario.aicam.aicam_android.Entity.ActionItem;
import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;
import com.teltario.aicam.aicam_android.Entity.ScheduleAdapter;
import com.teltario.aicam.aicam_android.Entity.ModeSpinnerItem;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.support.CameraCommand;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NightviewAdvLedFragment extends Fragment {
    /**
     * Shared AiCamManager instance; its profileMap, deviceCapabilityMap and currentDeviceKey are
     * read by every load and save step.
     */
    private AiCamManager deviceSettings = null;

    /**
     * Set true only when checkAndApply posts the parameters directly. It is passed to postParams,
     * and when it is false and navigatedAway is also false, onStop disconnects the camera.
     */
    private boolean settingsUpdated = false;

    /**
     * Rows shared with the adapter. The first entry is always the mode spinner, because each
     * add*Items method adds it first, and ledModeListener relies on that.
     */
    private List<ActionItem> itemList;
    private RecyclerView ledRecyclerView;

    private PositionClickListener scheduleClickListener;
    private OnItemSelectedListener ledModeListener;
    private OnSeekBarChangeListener levelSeekListener;

    private String scheduleOnOff;
    /**
     * nightModeIndex is 0 for on, 1 for off and 2 for auto. nightModeLevel is zero-based, one
     * below the level the device reports and the level that gets sent.
     */
    private int nightModeIndex, nightModeLevel;

    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;

    /**
     * The pending save. taskId picks which fields settingsMatch compares, and taskParams is the
     * query being posted. Both are read later by the handler and the worker thread, so they must
     * be set before a save starts.
     */
    private int taskId;
    private String taskParams;

    private CameraCommand cameraSettingsManager;
    private Handler taskHandler;

    /**
     * Thread and handler that run PostRunnable; each startPostThread call creates a new pair.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Set when leaving for live view and in onResume; it keeps onStop from disconnecting the camera.
     */
    private boolean navigatedAway;

    /**
     * Handles result messages, dispatching first on msg.what and then on msg.arg1. It holds the
     * fragment only weakly, so a message that arrives after the fragment is gone, or that fails
     * the other two checks, is dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference<NightviewAdvLedFragment> activityRef;

        public UiHandler(NightviewAdvLedFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final NightviewAdvLedFragment fragment = activityRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1001:
                        handleSettingsMessage(msg);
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
         * Handles the 1001 group. Code 10011 comes from dispatchTask when the saved Wi-Fi profile
         * is still current, 10013 comes from connectAndRun when the camera is already connected,
         * and 10014 shows a blocking connection-failure dialog.
         */
        private void handleSettingsMessage(Message msg) {
            NightviewAdvLedFragment fragment = activityRef.get();

            switch (msg.arg1) {
                case 10011:
                    // Records the preferred SSID before checkAndApply compares a profile's thumb
                    // against it.
                    fragment.deviceSettings.savePreferSsid();
                    fragment.checkAndApply(msg.getData().getString("taskname", ""));
                    break;

                case 10013:
                    retrySave(msg.getData().getString("taskname", ""));
                    break;

                case 10014:
                    // Only one alert exists at a time: a showing one is closed before alertDialog
                    // is replaced. The new alert cannot be cancelled, so OK is the only way out,
                    // and it leaves for the advanced settings.
                    if (fragment.alertDialog.isShowing()) {
                        fragment.alertDialog.dismiss();
                    }
                    fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();

                    fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                    fragment.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.showNightviewSettings();
                        }
                    });
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;
            }
        }

        /**
         * Handles the 1002 group; PostRunnable sends 10023 when the device stayed out of sync
         * while it was still online.
         */
        private void handleTaskMessage(Message msg) {
            NightviewAdvLedFragment fragment = activityRef.get();

            switch (msg.arg1) {
                case 10023:
                    handleConnectFailure(msg.getData().getString("taskname", ""));
                    break;

                case 10022:
                    handlePostResult(msg);
                    break;
            }
        }

        /**
         * Ends a timed-out online save with a long toast and leaves the list as it was.
         */
        private void handleConnectFailure(String taskName) {
            NightviewAdvLedFragment fragment = activityRef.get();

            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
            fragment.showSaveFailed();
        }

        /**
         * Rebuilds the rows from the values deviceCapabilityMap holds now, not from the values
         * that were requested.
         */
        private void handlePostResult(Message msg) {
            NightviewAdvLedFragment fragment = activityRef.get();

            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
            fragment.itemList.clear();
            fragment.ledRecyclerView.getAdapter().notifyDataSetChanged();
            fragment.loadSettingsState();
            fragment.ledRecyclerView.getAdapter().notifyDataSetChanged();
        }

        /**
         * Handles the 1005 group. 10057 is PostRunnable's success signal. 100512 is its timeout
         * while offline, which leads to live view with internet turned off.
         */
        private void handleNoInternet(Message msg) {
            NightviewAdvLedFragment fragment = activityRef.get();

            switch (msg.arg1) {
                case 10057:
                    handleTaskDone(msg.getData().getString("taskname", ""));
                    break;

                case 100512:
                    if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    if (fragment.alertDialog.isShowing()) {
                        fragment.alertDialog.dismiss();
                    }
                    fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();

                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                    fragment.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.showLiveviewNightview();
                        }
                    });
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;
            }
        }

        /**
         * progressDialog is dereferenced without a null check. This holds because both paths that
         * start PostRunnable, submitSettings and onResume, show the dialog first.
         */
        private void handleTaskDone(String taskName) {
            NightviewAdvLedFragment fragment = activityRef.get();

            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            fragment.taskId = 0;
            fragment.itemList.clear();
            fragment.ledRecyclerView.getAdapter().notifyDataSetChanged();
            fragment.loadSettingsState();
            fragment.ledRecyclerView.getAdapter().notifyDataSetChanged();
        }

        /**
         * Reached only through connectAndRun's already-connected branch, which checkAndApply
         * enters after setting settingsUpdated to false, so false is what gets posted here.
         */
        private void retrySave(String taskName) {
            NightviewAdvLedFragment fragment = activityRef.get();

            fragment.cameraSettingsManager.postParams(fragment.settingsUpdated, fragment.taskId, fragment.taskParams);
        }
    }

    /**
     * Polls the device settings until they match the posted parameters, giving up after several tries.
     */
    private static class PostRunnable implements Runnable {
        private WeakReference<NightviewAdvLedFragment> activityRef;

        private PostRunnable(NightviewAdvLedFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            NightviewAdvLedFragment fragment = activityRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                // Up to six checks are made. Each mismatch adds one to retryCount and then waits
                // three seconds on this runnable's monitor. A device that never matches therefore
                // ends with retryCount 6 after about 18 seconds of waiting, and the loop exits. A
                // match sends 1005/10057 and breaks out of the loop.
                int retryCount = 0;
                while (retryCount <= 5) {
                    try {
                        if (!fragment.settingsMatch(fragment.taskId)) {
                            retryCount++;
                            synchronized (this) {
                                wait(3000);
                            }
                            continue;
                        }
                        Message msg = Message.obtain();
                        msg.what = 1005;
                        msg.arg1 = 10057;
                        Bundle data = new Bundle();
                        data.putString("message", "updateUI");
                        data.putString("taskname", String.valueOf(fragment.taskId));
                        msg.setData(data);
                        fragment.taskHandler.sendMessage(msg);
                        // The worker thread is quit from inside itself; run still finishes through
                        // the break below.
                        fragment.stopWorkerThread();
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + PostRunnable.class.getSimpleName() + "] " + e.toString());
                        retryCount++;
                        continue;
                    }
                    break;
                }
                // How a timeout is reported depends on isOnline. Online leads to the toast in
                // handleConnectFailure; offline leads to the no-internet dialog.
                if (retryCount > 5) {
                    Message msg = Message.obtain();

                    if (fragment.deviceSettings.isOnline()) {
                        msg.what = 1002;
                        msg.arg1 = 10023;
                        Bundle data = new Bundle();
                        data.putString("taskname", String.valueOf(fragment.taskId));
                        msg.setData(data);
                    } else {
                        msg.what = 1005;
                        msg.arg1 = 100512;
                    }
                    fragment.taskHandler.sendMessage(msg);
                    fragment.stopWorkerThread();
                }
            }
        }
    }

    /**
     * Posts directly only when the stored profile for the current device has a thumb equal to
     * preferSsid. Otherwise the camera connection is checked first, and the post then happens
     * through retrySave.
     */
    private void checkAndApply(String taskName) {
        if (deviceSettings.profileMap.containsKey(deviceSettings.currentDeviceKey) &&
                deviceSettings.profileMap.get(deviceSettings.currentDeviceKey).getThumb().equals(deviceSettings.preferSsid)) {
            settingsUpdated = true;
            cameraSettingsManager.postParams(settingsUpdated, taskId, taskParams);
        } else {
            settingsUpdated = false;
            connectAndRun(taskName);
        }
    }

    /**
     * Entry point of every save. DeviceDiscoverTask reports to taskHandler when there is no
     * profile map or when preSsid differs from preferSsid. Otherwise the 10011 message sends the
     * flow straight to checkAndApply.
     */
    private void dispatchTask(String taskName) {
        deviceSettings.refreshCurrentSsid();
        if (deviceSettings.profileMap == null || !deviceSettings.preSsid.equals(deviceSettings.preferSsid)) {
            new DeviceDiscoverTask(taskHandler, taskName).start();
        } else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10011;
            Bundle data = new Bundle();
            data.putString("taskname", taskName);
            msg.setData(data);
            taskHandler.sendMessage(msg);
        }
    }

    /**
     * Task 2114 needs the schedule switch and all seven day schedules to match; task 2115 needs
     * the mode and the level to match. Any other id returns false, so PostRunnable keeps retrying
     * until it times out. The parameter shadows the field, and PostRunnable passes the field.
     */
    private boolean settingsMatch(int taskId) {
        android.support.v4.util.ArrayMap<String, String> queries = parseQuery(taskParams);
        DeviceInfo deviceInfo = deviceSettings.deviceCapabilityMap.get(deviceSettings.currentDeviceKey);

        boolean isMatched = false;
        switch (taskId) {
            case 2114:
                isMatched = queries.get("scheduleOnOff").equals(deviceInfo.getAddress()) &&
                        queries.get("schedule0").equals(deviceInfo.getSchedule0()) &&
                        queries.get("schedule1").equals(deviceInfo.getSchedule1()) &&
                        queries.get("schedule2").equals(deviceInfo.getSchedule2()) &&
                        queries.get("schedule3").equals(deviceInfo.getSchedule3()) &&
                        queries.get("schedule4").equals(deviceInfo.getSchedule4()) &&
                        queries.get("schedule5").equals(deviceInfo.getSchedule5()) &&
                        queries.get("schedule6").equals(deviceInfo.getSchedule6());
                break;

            case 2115:
                isMatched = queries.get("nightModeOnOff").equals(deviceInfo.getCaption()) &&
                        queries.get("nightModeLevel").equals(deviceInfo.getHint());
                break;
        }

        return isMatched;
    }

    /**
     * Builds the same values buildQueryString would send and compares them with the device. For
     * example, nightModeIndex 2 and nightModeLevel 1 give auto and 2; a device reporting caption
     * auto and hint 2 counts as unchanged.
     */
    private boolean hasChanges() {
        DeviceInfo deviceInfo = deviceSettings.deviceCapabilityMap.get(deviceSettings.currentDeviceKey);

        String settingOnOff = "";
        switch (nightModeIndex) {
            case 0:
                settingOnOff = "on";
                break;

            case 1:
                settingOnOff = "off";
                break;

            case 2:
                settingOnOff = "auto";
                break;
        }
        String settingLevel = String.valueOf(nightModeLevel + 1);

        return !(settingOnOff.equals(deviceInfo.getCaption()) &&
                settingLevel.equals(deviceInfo.getHint()));
    }

    /**
     * getAddress supplies the schedule switch, getHint the level and getCaption the mode. A hint
     * of 3 becomes level 2, and a hint of 0 stays 0. A caption other than on, off or auto leaves
     * nightModeIndex as it was. Integer.valueOf throws on a non-numeric hint.
     */
    private void loadSettingsState() {
        DeviceInfo deviceInfo = deviceSettings.deviceCapabilityMap.get(deviceSettings.currentDeviceKey);

        scheduleOnOff = deviceInfo.getAddress();
        nightModeLevel = Integer.valueOf(deviceInfo.getHint());
        nightModeLevel = nightModeLevel > 0 ? nightModeLevel - 1 : nightModeLevel;

        switch (deviceInfo.getCaption()) {
            case "on":
                nightModeIndex = 0;
                break;

            case "off":
                nightModeIndex = 1;
                break;

            case "auto":
                nightModeIndex = 2;
                break;
        }
        buildItemsForMode(nightModeIndex);
    }

    /**
     * Mode 0 gets the spinner, the brightness bar and the schedule row; mode 1 gets only the
     * spinner; mode 2 gets a picture spinner plus the schedule row. Any other index adds nothing.
     * Rows are appended, so callers clear itemList first.
     */
    private void buildItemsForMode(int modeIndex) {
        switch (modeIndex) {
            case 0:
                addOnModeItems();
                break;

            case 1:
                addOffModeItems();
                break;

            case 2:
                addAutoModeItems();
                break;
        }
    }

    private void addOnModeItems() {
        String[] spinnerItems = getResources().getStringArray(R.array.advsetting_nightmode_ledmode_Spinner);

        ModeSpinnerItem spinner = new ModeSpinnerItem(getString(R.string.advsetting_nightmode_ledmode),
                7,
                spinnerItems,
                0);
        spinner.setHint(getString(R.string.advsetting_nightmode_ledmode_hint_on));
        spinner.setItemSelectedListener(ledModeListener);
        itemList.add(spinner);

        // The bar starts at the zero-based nightModeLevel, so its position is one below the value
        // that gets sent.
        SeekBarItem seekbar = new SeekBarItem(getString(R.string.advsetting_nightmode_ledlevel),
                5,
                2,
                getString(R.string.advsetting_nightmode_ledlevel_dimmer),
                getString(R.string.advsetting_nightmode_ledlevel_brighter),
                nightModeLevel);
        seekbar.setSeekBarListener(levelSeekListener);
        itemList.add(seekbar);

        ActionItem scheduleItem = new ActionItem(getString(R.string.advsetting_nightmode_schedule),
                scheduleOnOff,
                1);
        scheduleItem.setClickListener(scheduleClickListener);
        itemList.add(scheduleItem);
    }

    private void addOffModeItems() {
        String[] spinnerItems = getResources().getStringArray(R.array.advsetting_nightmode_ledmode_Spinner);

        ModeSpinnerItem spinner = new ModeSpinnerItem(getString(R.string.advsetting_nightmode_ledmode),
                7,
                spinnerItems,
                1);
        spinner.setHint(getString(R.string.advsetting_nightmode_ledmode_hint_off));
        spinner.setItemSelectedListener(ledModeListener);
        itemList.add(spinner);
    }

    private void addAutoModeItems() {
        String[] spinnerItems = getResources().getStringArray(R.array.advsetting_nightmode_ledmode_Spinner);

        PicDescriptionItem spinner = new PicDescriptionItem(getString(R.string.advsetting_nightmode_ledmode),
                9,
                spinnerItems,
                2,
                R.layout.picdescription_ledmode);
        spinner.setHint(getString(R.string.advsetting_nightmode_ledmode_hint_auto));
        spinner.setItemSelectedListener(ledModeListener);
        itemList.add(spinner);

        ActionItem scheduleItem = new ActionItem(getString(R.string.advsetting_nightmode_schedule),
                scheduleOnOff,
                1);
        scheduleItem.setClickListener(scheduleClickListener);
        itemList.add(scheduleItem);
    }

    /**
     * sectionNumber is ignored. Without arguments taskId stays 0, so onResume starts no save.
     */
    public static NightviewAdvLedFragment newInstance(int sectionNumber) {
        return new NightviewAdvLedFragment();
    }

    /**
     * taskName is an int task id. onCreate reads it back with -1 as the default, and a positive id makes
     * onResume replay the save with these params.
     */
    public static NightviewAdvLedFragment newInstanceWithParams(int taskName, String taskParams) {
        NightviewAdvLedFragment fragment = new NightviewAdvLedFragment();
        Bundle args = new Bundle();
        args.putInt("taskname", taskName);
        args.putString("params", taskParams);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Back is consumed on key down and acted on when the other action arrives, so one press
     * navigates once; returning false lets that second event continue.
     */
    private OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    showNightviewSettings();
                }
            }
            return false;
        }
    };

    /**
     * When there are unsaved differences, AdvancedSettingFragment receives task 2115 with the
     * current query, so the save carries over there. Otherwise it returns to section 1. Always
     * returns true.
     */
    public boolean showNightviewSettings() {
        android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
        Fragment settingName;

        boolean isChanged = hasChanges();

        android.support.v4.app.FragmentTransaction trans = fragmentManager.beginTransaction();
        settingName = isChanged ?
                AdvancedSettingFragment.newTaskInstance(2115, buildQueryString()) : AdvancedSettingFragment.newSectionInstance(1);
        trans.replace(R.id.container, settingName, "NightviewAdvSettingFragment");
        trans.commitAllowingStateLoss();

        return true;
    }

    /**
     * Marks navigatedAway first so onStop keeps the camera connected; nothing else happens when getFragmentManager()
     * yields null.
     */
    public boolean showLiveviewNightview() {
        navigatedAway = true;
        android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
        android.support.v4.app.FragmentTransaction trans;
        if (fragmentManager != null) {
            trans = fragmentManager.beginTransaction();
            trans.replace(R.id.container, LiveviewFragment.newInstanceWithInternet(false), "LiveviewNightviewFragment");
            trans.commitAllowingStateLoss();
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        getActivity().setTitle(getString(R.string.advsetting_led));

        deviceSettings = AiCamManager.getInstance();

        cameraSettingsManager = CameraCommand.getInstance();
        // Results of posting go to MainActivity.handler, not to taskHandler.
        cameraSettingsManager.setHandler(MainActivity.handler);
        cameraSettingsManager.setUid(deviceSettings.currentDeviceKey);

        alertDialog = new AlertDialog.Builder(getActivity()).create();

        itemList = new ArrayList<>();

        ledModeListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the position it was built with. Comparing against the
                // first row's selected index skips that report, so only a real mode change
                // rebuilds rows and saves. A new mode resets nightModeLevel to 1, which is sent as
                // level 2.
                if (((ModeSpinnerItem) itemList.get(0)).getSelectedIndex() != position) {
                    nightModeIndex = position;
                    nightModeLevel = 1;
                    itemList.clear();
                    buildItemsForMode(position);

                    ledRecyclerView.getAdapter().notifyDataSetChanged();

                    submitSettings();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        levelSeekListener = new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so every progress change starts a save with the new
                // zero-based level.
                nightModeLevel = progress;
                submitSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };

        scheduleClickListener = new PositionClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
                android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, ScheduleSettingFragment.newInstance(1), "NightviewAdvSettingNightmodeScheduleFragment");
                transaction.commitAllowingStateLoss();
            }
        };

        // Created before loadSettingsState and before any save can run, because every save path
        // sends messages to it.
        taskHandler = new UiHandler(this);

        loadSettingsState();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        ledRecyclerView.setLayoutManager(llm);
        // The adapter shares itemList, so the handlers change that list in place rather than
        // replacing it.
        ledRecyclerView.setAdapter(new ScheduleAdapter(getActivity(), itemList));

        com.fondesa.recyclerviewdivider.RecyclerViewDivider.Builder list = com.fondesa.recyclerviewdivider.RecyclerViewDivider.with(getActivity());
        list.size((int) AiCamManager.dpToPx(Float.valueOf("0.5"), getActivity()));
        list.marginSize((int) AiCamManager.dpToPx(16, getActivity()));

        list.build().addTo(ledRecyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A default of -1 keeps onResume from saving when no task arguments were given; params
            // default to an empty string.
            taskId = getArguments().getInt("taskname", -1);
            taskParams = getArguments().getString("params", "");
        }

        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNightviewSettings();
                }
            });
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settinglist, container, false);

        ledRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_led);

        return rootView;
    }

    /**
     * taskId and taskParams are set before dispatching because the handler paths and PostRunnable
     * read them later. The progress dialog is shown before the worker starts, which handleTaskDone
     * relies on.
     */
    private void submitSettings() {
        taskId = 2115;
        taskParams = buildQueryString();
        showSavingDialog();
        dispatchTask(String.valueOf(taskId));
        startPostThread();
    }

    /**
     * Keeps at most one progress dialog by dismissing the previous one before showing a new one.
     */
    private void showSavingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));
    }

    private void showSaveFailed() {
        Toast toast = Toast.makeText(getActivity(), getString(R.string.alertdialog_msg_settingfail), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * PostRunnable runs here so its three-second waits stay off the thread that runs taskHandler.
     */
    private void startPostThread() {
        stopWorkerThread();
        workerThread = new HandlerThread("CheckAicamPOST");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new PostRunnable(this));
    }

    /**
     * Called by PostRunnable on the worker thread itself, and before a new worker starts; quitting the looper ends the thread once
     * run returns.
     */
    private void stopWorkerThread() {
        if (workerHandler != null) {
            workerHandler.removeCallbacks(null);
        }
        if (workerThread != null) {
            workerThread.quit();
            if (workerThread.getLooper() != null) {
                workerThread.getLooper().quit();
            }
        }
    }

    /**
     * Splits on & and then on =, so nightModeOnOff=on&nightModeLevel=3 gives two entries. A pair
     * with no = throws; the error is logged and the entries read so far are returned. An empty
     * query yields no entries.
     */
    private android.support.v4.util.ArrayMap<String, String> parseQuery(String query) {
        android.support.v4.util.ArrayMap<String, String> repList = new android.support.v4.util.ArrayMap<>();
        try {
            String[] param = query.split("&");

            for (String p : param) {
                String[] keyValue = p.split("=");
                repList.put(keyValue[0], keyValue[1]);
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + NightviewAdvLedFragment.class.getSimpleName() + "] " + e.toString());
        }

        return repList;
    }

    @Override
    public void onResume() {
        super.onResume();

        navigatedAway = false;

        try {
            // Only a positive task id, set through newInstanceWithParams, replays the save here.
            if (taskId > 0) {
                showSavingDialog();
                dispatchTask(String.valueOf(taskId));
                startPostThread();
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + NightviewAdvLedFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    private void disconnectCamera() {
        TunnelManager.getInstance().scheduleHangup();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The camera stays connected when a direct post happened or the user deliberately went
        // elsewhere.
        if (!settingsUpdated && !navigatedAway) {
            disconnectCamera();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * If the camera for lastDeviceId is not connected, a connecting dialog replaces the progress
     * dialog and TunnelManager is set up to report to taskHandler with taskName. If it
     * is connected, 10013 goes straight to retrySave.
     */
    private void connectAndRun(String taskName) {
        TunnelManager cameraManager = TunnelManager.getInstance();
        if (!cameraManager.hasTunnel(deviceSettings.lastDeviceId)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam),
                    getString(R.string.progressdialog_loading));
            cameraManager.setup(taskHandler, taskName, deviceSettings.lastDeviceId);
            cameraManager.scheduleMakeCall();
        } else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            Bundle data = new Bundle();
            data.putString("taskname", taskName);
            msg.setData(data);
            taskHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages so none reach the handler after this point.
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
        }

        com.squareup.leakcanary.RefWatcher watcher;
        watcher = MyApplication.componentOf(getActivity());
        if (watcher != null) {
            watcher.watch(this);
        }
    }

    /**
     * nightModeIndex 0 with nightModeLevel 2 gives nightModeOnOff=on&nightModeLevel=3. An index
     * outside 0 to 2 sends an empty mode value.
     */
    private String buildQueryString() {
        StringBuilder query = new StringBuilder();
        try {
            String onOffSetting = "";
            switch (nightModeIndex) {
                case 0:
                    onOffSetting = "on";
                    break;

                case 1:
                    onOffSetting = "off";
                    break;

                case 2:
                    onOffSetting = "auto";
                    break;
            }
            query.append("nightModeOnOff=")
                    .append(onOffSetting)
                    .append("&")
                    .append("nightModeLevel=")
                    .append(String.valueOf(nightModeLevel + 1));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + NightviewAdvLedFragment.class.getSimpleName() + "] " + e.toString());
        }

        return query.toString();
    }
}
