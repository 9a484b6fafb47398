/*
 * Shows an image settings list for the current camera: an on/off switch, a video quality spinner
 * and a row that opens the reflect screen. When created with a task id, it also applies a pending
 * change to the device and polls until the cached device info reflects it. Task work runs as a
 * chain of messages through SettingHandler: runDiscovery leads to applyTaskResult, which either
 * calls postParams directly or goes through sendRequest to handleCallResult. A HandlerThread runs
 * CheckRunnable, which reports success or failure back through the same handler. On leaving,
 * goBack compares the edited values with the cached ones and opens the parent screen either with a
 * change task or plainly, while the handled and navigating flags decide whether onStop hangs up
 * the tunnel.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.squareup.leakcanary.RefWatcher;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ActionItem;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.Entity.ModeSpinnerItem;
import com.teltario.aicam.aicam_android.Entity.ScheduleAdapter;
import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;
import com.teltario.aicam.aicam_android.Entity.SwitchItem;
import com.teltario.aicam.aicam_android.support.CameraCommand;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the edited values in fields shared by the list callbacks, the message handler and the
 * worker thread. cameraSettings and cameraClient come from getInstance and are set up in
 * onActivityCreated.
 */
public class AdvSettingFragment extends Fragment {

    private AiCamManager cameraSettings = null;
    private CameraCommand cameraClient;

    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;

    private RecyclerView recyclerView;
    private List<ActionItem> items;
    private AdapterView.OnItemSelectedListener videoQualityListener;
    /**
     * Zero-based spinner position. The stored channel plan is one-based, so buildParams and
     * isSettingChanged add one and loadSettings subtracts one.
     */
    private int channelIndex;
    /**
     * Stored channel plan string from the cached device info, or "" when none is cached. The
     * spinner listener compares selections against it.
     */
    private String channelPlanValue;
    private boolean osdEnabled;

    /**
     * Zero for section instances and -1 when a task instance lacks the key. Otherwise it is the
     * task id whose change is applied and checked.
     */
    private int taskId;
    /**
     * Holds a "key=value&key=value" string for the task. parseParams splits it for the check, and
     * it is passed to postParams unchanged.
     */
    private String params;
    private Handler messageHandler;

    /**
     * Set when applyTaskResult finds the preferred SSID already matched. While it is true, onStop
     * skips the hangup, and its value is passed to postParams.
     */
    private boolean handled = false;
    private boolean navigating;

    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Creates a plain list screen. onCreate does not read section_number, so taskId stays 0 and
     * onResume starts no task.
     */
    public static AdvSettingFragment newSectionInstance(int sectionNumber) {
        AdvSettingFragment fragment = new AdvSettingFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a screen that applies the task on resume. taskname holds the id as an int here,
     * unlike the string task names carried in handler messages.
     */
    public static AdvSettingFragment newTaskInstance(int taskId, String params) {
        AdvSettingFragment fragment = new AdvSettingFragment();
        Bundle args = new Bundle();
        args.putInt("taskname", taskId);
        args.putString("params", params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Consumes the back key's down event (action 0, KeyEvent.ACTION_DOWN) and runs goBack on any
     * other action, then returns false. Other keys are not consumed.
     */
    private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == 0) {
                    return true;
                } else {
                    goBack();
                }
            }
            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The root view must be focusable and focused or it never receives key events, and the
        // back listener would not fire.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(backKeyListener);
        }
        getActivity().setTitle(getString(R.string.advsetting_image));

        cameraSettings = AiCamManager.getInstance();
        cameraClient = CameraCommand.getInstance();
        // Routes client results to the activity's handler and targets the device under the current
        // key.
        cameraClient.setHandler(MainActivity.handler);
        cameraClient.setUid(cameraSettings.currentDeviceKey);

        // Created up front so handler code can call isShowing and setButton on it without a null
        // check.
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        messageHandler = new SettingHandler(this);

        // items must exist and the listener must be assigned before loadSettings, because
        // buildItems adds to this list and hands the listener to the spinner row.
        items = new ArrayList<>();
        videoQualityListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                channelIndex = position;
                // The hint shows when a pick moves between the first quality option and any other,
                // relative to the stored plan. Example: stored "1" gives curPlan 0, so picking
                // position 2 shows it. Stored "3" gives curPlan 2, so picking 0 shows it and
                // picking 1 does not. With no stored plan, only position 0 shows it.
                String hint = "";
                if (channelPlanValue.length() > 0) {
                    int curPlan = Integer.valueOf(channelPlanValue) - 1;
                    if ((curPlan == 0 && position != 0) || (curPlan != 0 && position == 0)) {
                        hint = getString(R.string.advsetting_image_videoquality_hint);
                    }
                } else if (position == 0) {
                    hint = getString(R.string.advsetting_image_videoquality_hint);
                }

                // items.get(1) is the spinner row because both build methods add switch, spinner
                // and reflect in that order. The list is rebuilt only when the hint text changes,
                // so picks that keep the same hint leave the rows alone.
                if (!((ModeSpinnerItem) items.get(1)).getHint().equals(hint)) {
                    items.clear();
                    buildItemsWithHint(hint);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // Fills items before the adapter below is created on it.
        loadSettings();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ScheduleAdapter(getActivity(), items));
        RecyclerViewDivider.Builder dividerBuilder = RecyclerViewDivider.with(getActivity());
        // The divider is 0.5 dp thick with 16 dp margins, converted to pixels for this activity.
        dividerBuilder.size((int) AiCamManager.dpToPx(0.5f, getActivity()));
        dividerBuilder.marginSize((int) AiCamManager.dpToPx(16, getActivity()));
        dividerBuilder.build().addTo(recyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing taskname yields -1 and missing params yield "", so the resume check and
            // parseParams work on defined values.
            taskId = getArguments().getInt("taskname", -1);
            params = getArguments().getString("params", "");
        }

        // drawerToggle is a static field on the activity and may be null. When present, the
        // toolbar shows a back arrow whose click runs goBack, like the back key.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settinglist, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_led);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages so no pending handler step acts for this fragment after it is
        // destroyed.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        // LeakCanary watches this fragment after destroy and reports it if it stays reachable.
        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before any work so that onStop hangs up the tunnel unless a task was handled or a
        // move to another screen began.
        navigating = false;
        try {
            // taskId stays at its default 0 for section instances, and onCreate sets it to -1 when the
            // key is missing. Only a real task id starts the apply-and-verify flow.
            if (taskId > 0) {
                showProgress();
                runDiscovery(String.valueOf(taskId));
                startCheckThread();
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hangs up the tunnel unless a task was handled here or a move to another screen is under
        // way; see releaseCamera.
        if (!handled && !navigating) {
            releaseCamera();
        }

        // Closes the progress dialog on every stop so it does not stay over another screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. It ignores messages once
     * the activity is gone or finishing. It routes by what: 1001 to handleTaskMessage, 1002 to
     * handleFailMessage and 1005 to handleUiUpdate, and each of these then switches on arg1.
     */
    private static class SettingHandler extends Handler {
        private WeakReference<AdvSettingFragment> outerRef;

        public SettingHandler(AdvSettingFragment fragment) {
            outerRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdvSettingFragment fragment = outerRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1001:
                        handleTaskMessage(msg);
                        break;

                    case 1002:
                        handleFailMessage(msg);
                        break;

                    case 1005:
                        handleUiUpdate(msg);
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * In the shown code, both cases here are posted only by CheckRunnable. 10057 follows a
         * successful check, so the list is cleared and rebuilt from the updated device info.
         * progressDialog is not null-checked because showProgress runs before the check thread
         * starts.
         */
        private void handleUiUpdate(Message ms) {
            final AdvSettingFragment fragment = outerRef.get();
            switch (ms.arg1) {
                case 10057:
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    fragment.items.clear();
                    fragment.recyclerView.getAdapter().notifyDataSetChanged();
                    fragment.loadSettings();
                    fragment.recyclerView.getAdapter().notifyDataSetChanged();
                    break;

                case 100512:
                    if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }

                    if (fragment.alertDialog.isShowing()) {
                        fragment.alertDialog.dismiss();
                    }

                    // Replaced with a new dialog, so a title set earlier by the 10014 case does
                    // not carry over. It cannot be cancelled, so OK and its move to the live view
                    // is the only way out.
                    fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity())
                            .create();
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.goToLiveview();
                        }
                    });
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;

                default:
                    break;
            }
        }

        /**
         * Only tasks 2111 and 2114 are sent here, and other ids are ignored. The taskId parameter
         * comes from the message and shadows the fragment field.
         */
        private void handleCallResult(int taskId) {
            final AdvSettingFragment fragment = outerRef.get();
            switch (taskId) {
                case 2111:
                case 2114:
                    fragment.cameraClient.postParams(fragment.handled, taskId, fragment.params);
                    break;

                default:
                    break;
            }
        }

        private void handleTaskMessage(Message ms) {
            final AdvSettingFragment fragment = outerRef.get();
            switch (ms.arg1) {
                case 10013:
                    // The task name is the decimal id as a string, as put by runDiscovery and
                    // sendRequest. A non-numeric name throws NumberFormatException here.
                    int taskId = Integer.valueOf(ms.getData().getString("taskname", ""));
                    handleCallResult(taskId);
                    break;

                case 10011:
                    // Runs before applyTaskResult, which reads preferSsid.
                    fragment.cameraSettings.savePreferSsid();
                    String name = ms.getData().getString("taskname", "");
                    fragment.applyTaskResult(name);
                    break;

                case 10014:
                    // Reuses the existing dialog, closing it first if it is open, and returns to
                    // the parent screen on OK.
                    if (fragment.alertDialog.isShowing()) {
                        fragment.alertDialog.dismiss();
                    }
                    fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.goBack();
                        }
                    });
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;

                default:
                    break;
            }
        }

        private void handleFailMessage(Message ms) {
            final AdvSettingFragment fragment = outerRef.get();
            switch (ms.arg1) {
                case 10023:
                    // Closes progress and reports the failure with a toast, leaving the screen
                    // open.
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                    }
                    fragment.showSettingFailToast();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Compares the thumb of the cached profile for the current device with the preferred SSID. On
     * a match, handled is set, which also keeps onStop from hanging up, and the parameters go
     * straight to postParams. Otherwise handled is cleared and sendRequest uses or opens the
     * tunnel first. Example: name "2111" posts task 2111 when the fragment's own taskId is
     * positive.
     */
    private void applyTaskResult(String name) {
        if (cameraSettings.profileMap.containsKey(cameraSettings.currentDeviceKey) &&
                cameraSettings.profileMap.get(cameraSettings.currentDeviceKey).getThumb().equals(cameraSettings.preferSsid)) {
            handled = true;
            int taskId = Integer.valueOf(name);
            if (this.taskId > 0) {
                cameraClient.postParams(handled, taskId, params);
            }
        } else {
            handled = false;
            sendRequest(name);
        }
    }

    /**
     * refreshCurrentSsid runs first so preSsid is current. Discovery runs in the background only
     * when no profile map exists or the current SSID differs from the preferred one. Otherwise a
     * 1001/10011 success message is queued directly, so the flow goes on to applyTaskResult
     * without discovery.
     */
    private void runDiscovery(String name) {
        cameraSettings.refreshCurrentSsid();
        if (cameraSettings.profileMap == null || !cameraSettings.preSsid.equals(cameraSettings.preferSsid)) {
            new DeviceDiscoverTask(messageHandler, name).start();
        } else {
            Message message = Message.obtain();
            message.what = 1001;
            message.arg1 = 10011;
            Bundle bundle = new Bundle();
            bundle.putString("message", "discovery_SUCC");
            bundle.putString("taskname", name);
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Both paths carry the same task name. With a tunnel already open for lastDeviceId, a
     * 1001/10013 message is queued at once and handled by handleCallResult. Otherwise
     * TunnelManager is given the handler and name, and a call is scheduled.
     */
    private void sendRequest(String name) {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        // Create Connection if it is not existed
        if (tunnelManager.hasTunnel(cameraSettings.lastDeviceId)) {
            Message message = Message.obtain();
            message.what = 1001;
            message.arg1 = 10013;
            Bundle bundle = new Bundle();
            bundle.putString("message", "makecallSUCC");
            bundle.putString("taskname", name);
            message.setData(bundle);
            messageHandler.sendMessage(message);
        } else {
            tunnelManager.setup(messageHandler, name, cameraSettings.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        }
    }

    /**
     * Reads OSD and the channel plan from the cached device info. Its ssid "on" enables OSD, and
     * its level is the one-based plan, so level "2" gives channelIndex 1. With no cached info, OSD
     * is off, the plan string is "" and the index is 0. level must be a decimal string here. The
     * local index is copied into the field before buildItems, which reads the field.
     */
    private void loadSettings() {
        int channelIndex = 0;
        if (cameraSettings.deviceCapabilityMap.containsKey(cameraSettings.currentDeviceKey)) {
            DeviceInfo deviceInfo = cameraSettings.deviceCapabilityMap.get(cameraSettings.currentDeviceKey);
            osdEnabled = deviceInfo.getSsid().equals("on");
            channelPlanValue = deviceInfo.getLevel();
            channelIndex = Integer.valueOf(deviceInfo.getLevel()) - 1;
        } else {
            osdEnabled = false;
            channelPlanValue = "";
        }
        this.channelIndex = channelIndex;
        buildItems();
    }

    /**
     * Adds exactly three rows in a fixed order: OSD switch, quality spinner, reflect action. The
     * spinner listener relies on the spinner being at index 1.
     */
    private void buildItems() {
        final SwitchItem item = new SwitchItem(getString(R.string.advsetting_image_osd), 2, osdEnabled);
        // Keeps both the row and osdEnabled in step, so a rebuild and goBack see the current
        // switch state.
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean b) {
                item.setChecked(b);
                osdEnabled = b;
            }
        });
        items.add(item);

        String[] value = getResources().getStringArray(R.array.advsetting_image_videoquality);
        ModeSpinnerItem spinnerItem = new ModeSpinnerItem(getString(R.string.advsetting_image_videoquality), 7, value, channelIndex);
        // Empty hint on the first build. buildItemsWithHint is used when the spinner listener
        // picks a hint.
        spinnerItem.setHint("");
        spinnerItem.setOnItemSelectedListener(videoQualityListener);
        items.add(spinnerItem);

        ActionItem reflectItem = new ActionItem(getString(R.string.advsetting_image_reflectimg), "", 1);
        reflectItem.setOnClickListener(new PositionClickListener() {
            @Override
            public void onClick(View view) {
                // Marks navigation so that leaving for the reflect screen does not hang up the
                // tunnel in onStop.
                navigating = true;
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transcation = fm.beginTransaction();
                AdvSettingReflectFragment fragment = AdvSettingReflectFragment.newInstance(1);
                transcation.replace(R.id.container, fragment, "NightviewAdvSettingReflectionFragment");
                // commitAllowingStateLoss lets the replace go ahead even after state was saved,
                // but then it may be lost on restore.
                transcation.commitAllowingStateLoss();
            }
        });
        items.add(reflectItem);
    }

    /**
     * Builds the same three rows in the same order as buildItems, with vqHint on the spinner. The
     * spinner is created at the field channelIndex, which the listener has just set to the picked
     * position.
     */
    private void buildItemsWithHint(String vqHint) {
        final SwitchItem item = new SwitchItem(getString(R.string.advsetting_image_osd), 2, osdEnabled);
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean b) {
                item.setChecked(b);
                osdEnabled = b;
            }
        });
        items.add(item);

        String[] value = getResources().getStringArray(R.array.advsetting_image_videoquality);
        ModeSpinnerItem spinnerItem = new ModeSpinnerItem(getString(R.string.advsetting_image_videoquality), 7, value, channelIndex);
        spinnerItem.setHint(vqHint);
        spinnerItem.setOnItemSelectedListener(videoQualityListener);
        items.add(spinnerItem);

        ActionItem reflectItem = new ActionItem(getString(R.string.advsetting_image_reflectimg), "", 1);
        reflectItem.setOnClickListener(new PositionClickListener() {
            @Override
            public void onClick(View view) {
                navigating = true;
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transcation = fm.beginTransaction();
                AdvSettingReflectFragment fragment = AdvSettingReflectFragment.newInstance(1);
                transcation.replace(R.id.container, fragment, "NightviewAdvSettingReflectionFragment");
                transcation.commitAllowingStateLoss();
            }
        });
        items.add(reflectItem);
    }

    /**
     * Dismisses any earlier dialog first, so only one progress dialog is open and the field refers
     * to the one now shown.
     */
    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_settingdata), getString(R.string.progressdialog_msg_settingdata));
    }

    private void showSettingFailToast() {
        Toast.makeText(getActivity(), getString(R.string.alertdialog_msg_settingfail), Toast.LENGTH_LONG).show();
    }

    // Polls the stored device settings until the requested change shows up or the retries run out.
    private static class CheckRunnable implements Runnable {
        private WeakReference<AdvSettingFragment> fragmentRef;

        private CheckRunnable(AdvSettingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs on the worker thread and holds the fragment strongly for the whole loop once the
         * weak reference has been read. Results go back through messageHandler, which was created
         * on the main thread in onActivityCreated, so UI work happens there.
         */
        @Override
        public void run() {
            final AdvSettingFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // Runs up to six checks with a 3 second wait after each miss, so giving up takes about
            // 18 seconds. Any exception in a check is logged and counted as a miss, without the wait.
            int count = 0;
            // Trace: each miss raises count, so after misses at counts 0 through 5 it reaches 6
            // and the loop ends. A success breaks with count at most 5, which skips the failure
            // block below.
            while (count <= 5) {
                try {
                    if (fragment.isSettingApplied(fragment.taskId)) {
                        // Update UI and close thread
                        Message message = Message.obtain();
                        message.what = 1005;
                        message.arg1 = 10057;
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "updateUI");
                        message.setData(bundle);
                        fragment.messageHandler.sendMessage(message);
                        fragment.stopWorkerThread();
                        break;
                    } else {
                        // Wait for updated
                        count++;
                        // wait needs this runnable's monitor, hence the synchronized block. It
                        // returns after 3000 ms unless notified.
                        synchronized (this) {
                            wait(3000);
                        }
                    }
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + CheckRunnable.class.getSimpleName() + "] " + e.toString());
                    count++;
                }
            }

            // An online camera gets 1002/10023, which shows a toast. An offline one gets
            // 1005/100512, which shows a dialog leading to the live view. In both cases, as on
            // success, the worker thread is stopped.
            if (count > 5) {
                Message message = Message.obtain();
                int errorCode;
                if (fragment.cameraSettings.isOnline()) {
                    message.what = 1002;
                    errorCode = 10023;
                } else {
                    message.what = 1005;
                    errorCode = 100512;
                }
                message.arg1 = errorCode;
                fragment.messageHandler.sendMessage(message);
                fragment.stopWorkerThread();
            }
        }
    }

    /**
     * Compares the values in params with the cached device info for the current device. Task 2111
     * checks flipControl against the option. Task 2114 needs all nine keys (nightModeLevel,
     * nightModeAlert, schedule0 to schedule6) to match their fields. Any other id returns false,
     * so its polling only ends by running out. Example: params "flipControl=1" count as applied
     * once getOption returns "1". A missing key or missing device info throws
     * NullPointerException, which CheckRunnable counts as a miss.
     */
    private boolean isSettingApplied(int taskId) {
        boolean result = false;
        SimpleArrayMap<String, String> dic = parseParams(params);
        DeviceInfo info = cameraSettings.deviceCapabilityMap.get(cameraSettings.currentDeviceKey);
        switch (taskId) {
            case 2111:
                String key = "flipControl";
                if (dic.get(key).equals(info.getOption())) {
                    result = true;
                }
                break;

            case 2114:
                if (dic.get("nightModeLevel").equals(info.getHint())
                        && dic.get("nightModeAlert").equals(info.getNotice())
                        && dic.get("schedule0").equals(info.getUrl())
                        && dic.get("schedule1").equals(info.getLink())
                        && dic.get("schedule2").equals(info.getHeader())
                        && dic.get("schedule3").equals(info.getFooter())
                        && dic.get("schedule4").equals(info.getTitle())
                        && dic.get("schedule5").equals(info.getSubtitle())
                        && dic.get("schedule6").equals(info.getSummary())) {
                    result = true;
                }
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Compares the edited switch and spinner with the cached device info. Without info, the
     * defaults from loadSettings (OSD off, index 0) count as unchanged. Example: cached ssid "on"
     * and level "2", with OSD on and index 2, gives "3" rather than "2", so a change is reported.
     */
    private boolean isSettingChanged() {
        boolean result = false;
        DeviceInfo info = cameraSettings.deviceCapabilityMap.get(cameraSettings.currentDeviceKey);
        final String osdStr = osdEnabled ? "on" : "off";
        final String channelPlanStr = String.valueOf(channelIndex + 1);

        if (info == null) {
            result = osdEnabled || channelIndex != 0;
        } else if (osdStr.equals(info.getSsid())
                && channelPlanStr.equals(info.getLevel())) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Each call starts a fresh thread named CheckAicamPOST and posts one CheckRunnable to its
     * looper. stopWorkerThread ends it.
     */
    private void startCheckThread() {
        workerThread = new HandlerThread("CheckAicamPOST");
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new CheckRunnable(this));
    }

    /**
     * Called from the worker thread after the final message is sent. Quitting the looper lets the
     * thread finish once run returns.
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

    // Splits a "key=value&key=value" string into a map.
    private ArrayMap<String, String> parseParams(String param) {
        // Example: "a=1&b=2" maps a to 1 and b to 2, and "a=b=c" keeps a to b and drops the rest.
        // A part without '=' throws, which stops parsing and returns the entries read so far. ""
        // gives an empty map, since its single empty part has no value, and a null string also
        // ends with an empty map.
        ArrayMap<String, String> dic = new ArrayMap<>();
        try {
            String[] params = param.split("&");
            for (String p : params) {
                String[] fields = p.split("=");
                dic.put(fields[0], fields[1]);
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingFragment.class.getSimpleName() + "] " + e.toString());
        }
        return dic;
    }

    /**
     * Asks TunnelManager to schedule a hangup. Only onStop calls this, when neither handled nor
     * navigating is set.
     */
    private void releaseCamera() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }

    /**
     * Builds the same key=value&key=value form that parseParams reads. Example: OSD on and index 1
     * give "osdOnOff=on&channelPlan=2".
     */
    private String buildParams() {
        StringBuilder param = new StringBuilder();
        try {
            param.append("osdOnOff=");
            String osdStr = osdEnabled ? "on" : "off";
            param.append(osdStr);
            param.append("&");
            param.append("channelPlan=");
            param.append(String.valueOf(channelIndex + 1));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingFragment.class.getSimpleName() + "] " + e.toString());
        }
        return param.toString();
    }

    /**
     * Opens the parent settings screen with task 2110 and the built params when the edits differ
     * from the cached info, or as a plain section otherwise. navigating is left unchanged, so the
     * following onStop hangs up the tunnel unless handled is set. Always returns true.
     */
    public boolean goBack() {
        FragmentManager fm = this.getFragmentManager();
        boolean result = this.isSettingChanged();
        FragmentTransaction transcation = fm.beginTransaction();
        Fragment fragment = null;
        if (result) {
            fragment = AdvancedSettingFragment.newTaskInstance(2110, this.buildParams());
        } else {
            fragment = AdvancedSettingFragment.newSectionInstance(1);
        }
        transcation.replace(R.id.container, fragment, "NightviewAdvSettingFragment");
        transcation.commitAllowingStateLoss();
        return true;
    }

    /**
     * Opens the live view marked as having no internet. The null check covers a fragment that is
     * no longer attached to a manager.
     */
    public boolean goToLiveview() {
        // Keeps onStop from hanging up the tunnel as this screen is replaced.
        navigating = true;
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction transcation = fm.beginTransaction();
            Fragment fragment =
                    LiveviewFragment.newInstanceWithInternet(false);
            transcation.replace(R.id.container, fragment, "LiveviewNightviewFragment");
            transcation.commitAllowingStateLoss();
        }
        return true;
    }
}
