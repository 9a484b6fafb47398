/*
 * Shows and edits the general settings of the current camera: a location name spinner, LED and
 * camera switches, and a 0–15 speaker volume bar, all filled from the capability record in
 * appState. When the user leaves, any changed values go as a query string to
 * AdvancedSettingFragment. Side actions (firmware check and upgrade, the advControl request
 * unlocked by tapping the LED row, error report gathering, and re-running a posted settings task)
 * go through sendTask, then dispatchTask. dispatchTask sends requests over HTTPS to the profile
 * host or through a local tunnel. Worker tasks reply with Messages to the weakly held UiHandler,
 * which switches on what, then arg1, to show dialogs and start the next step. remoteMode,
 * progressDialog, alertDialog and the firmware monitor are fields shared by all these paths.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

import com.squareup.leakcanary.RefWatcher;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.support.CameraCommand;
import com.teltario.aicam.aicam_android.support.FwUpgradeMonitor;
import com.teltario.aicam.aicam_android.support.LogUtil;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.task.ErrorReportUploader;
import com.teltario.aicam.aicam_android.task.FirmwareInfoTask;

/**
 * Lifecycle order matters here: onCreate reads task arguments, onCreateView binds views,
 * onActivityCreated wires them to data and listeners, onResume starts a posted task, and onStop
 * hangs up a local tunnel.
 */
public class AdvSettingGeneralFragment extends Fragment{

    /**
     * Static so that repeated taps on the LED row update the text of one toast rather than
     * stacking new ones.
     */
    private static Toast toastInstance;

    /**
     * Thumb value of the current device's deviceInfoMap entry. It is the key into shareCodeMap for
     * the latest firmware version, the "generation" request field and the prefix of the zipped log
     * name.
     */
    private String deviceGeneration;
    private TextView speakerVolumeText;
    private TextView fwVersionText;
    private LinearLayout checkFwLayout;
    private LinearLayout ledLayout;
    private LinearLayout speakerVolumeLayout;
    private LinearLayout reportErrorLayout;
    private LinearLayout speakerVolumeSetLayout;
    private LinearLayout nightVisionModeLayout;
    private LinearLayout minLumenLayout;
    private SeekBar speakerVolumeSeekBar;
    private AiCamManager appState = null;
    /**
     * At most one progress dialog is kept: every place that shows a new one dismisses the previous
     * one first, and UiHandler rewrites its title and message during a firmware upgrade.
     */
    protected ProgressDialog progressDialog;
    /**
     * Created empty in onActivityCreated so that isShowing can be called before any real alert
     * exists. Each alert path dismisses and replaces it.
     */
    protected AlertDialog alertDialog;
    private Spinner locationSpinner;
    private SwitchCompat ledSwitch;
    private SwitchCompat cameraSwitch;
    private DialogInterface.OnClickListener dialogClickListener;
    private String selectedLocation;
    /**
     * Backing list of the spinner adapter. The adapter holds this same list, so refreshLocations
     * edits it in place and only has to notify. The last item always opens the custom name screen.
     */
    private ArrayList<String> locationList;
    /**
     * Created when the user accepts the upgrade. The POST-result and status handlers then drive it
     * through start, status checks, reboot wait and stop.
     */
    private FwUpgradeMonitor firmwareUpgrader;
    /**
     * Highest download percentage shown so far. Reset to 0 whenever an upgrade starts, so a new
     * run begins from a fresh dialog.
     */
    private double lastUpgradeProgress = 0;
    private int ledTapCount = 0;
    private CameraCommand cameraController;
    private Handler uiHandler;
    /**
     * Task id read from the "taskname" argument. It is -1 when the arguments lack that key and 0
     * when there are no arguments, so onResume runs a task only for fragments built by
     * newInstanceForTask with a positive id.
     */
    private int taskId;
    /**
     * Settings query handed in with the task; isDeviceMatched parses it, and
     * cameraController.postParams sends it as given.
     */
    private String taskParams;
    /**
     * While true, onStop leaves the tunnel up, because the user moved on to another screen of this
     * flow.
     */
    private boolean customNameOpened;
    /**
     * Worker looper that runs UpdateCheckTask off the UI thread. stopHandlers quits it but never
     * clears handlerThread, so onResume does not start polling a second time in the same instance.
     */
    private Handler workerHandler;
    private HandlerThread handlerThread;
    /**
     * Set by dispatchTask. When true, requests go over HTTPS to the host in the device profile;
     * when false, they go to the loopback address through the tunnel. onStop also reads it to
     * decide whether to hang up.
     */
    private boolean remoteMode = false;

    /**
     * Runs after onCreateView has bound every view field. uiHandler is assigned last; nothing in
     * this method sends a message before that, and the listeners only fire on later user actions.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The root view must be focusable and hold focus, or keyListener never receives the back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( keyListener );

        appState = AiCamManager.getInstance();
        deviceGeneration = appState.deviceInfoMap.get(appState.currentDeviceKey).getThumb();
        cameraController = CameraCommand.getInstance();
        // Points the shared CameraCommand at the main activity's handler and the current uid
        // before any posted task calls postParams.
        cameraController.setHandler(MainActivity.handler);
        cameraController.setUid(appState.currentDeviceKey);
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        getActivity().setTitle(getString(R.string.advsetting_device_actionbar_title));
        selectedLocation = "";
        try {
            // The stored kind is URL-encoded; decoding gives the name shown in the spinner. If
            // decoding fails, selectedLocation keeps its initial value.
            selectedLocation = URLDecoder.decode(appState.deviceCapabilityMap.get(appState.currentDeviceKey).getKind(),"UTF-8");
        }catch (Exception e){
            Log.e("AiCam_Debug", "["+AdvSettingGeneralFragment.class.getSimpleName()+"] "+e.toString());
        }

        String[] currentLocations = getResources().getStringArray(R.array.advsetting_device_locations);
        locationList = new ArrayList<>(currentLocations.length);
        locationList.addAll(Arrays.asList(currentLocations));
        // A stored name missing from the preset array is inserted just before the last item, so
        // the last position stays the custom-name entry. Example: presets [Kitchen, Garage,
        // Custom] with stored name "Attic" become [Kitchen, Garage, Attic, Custom].
        if (!locationList.contains(selectedLocation)) {
            locationList.add(locationList.size() - 1, selectedLocation);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, locationList);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        locationSpinner.setAdapter(adapter);

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int pos = position;
                // Picking the last item replaces this screen with CustomNameFragment.
                // customNameOpened keeps onStop from hanging up the tunnel while that screen is
                // open.
                if (pos == locationList.size()-1) {
                    customNameOpened = true;
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmTran = fragmentManager.beginTransaction();
                    fragmTran.replace(R.id.container, CustomNameFragment.newInstance(1),
                            "NightviewAdvSettingDeviceCustomnameFragment");
                    fragmTran.commit();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}});

        ledSwitch.setClickable(true);
        ledLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trace: taps 1 to 4 do nothing. Tap 5 shows "3 steps to turn on advControl", taps
                // 6 and 7 count down to 2 and 1, and tap 8 shows the plain text, sends
                // "openAdvcontrol" and makes the row unclickable.
                ledTapCount++;

                if (ledTapCount > 4) {
                    showAdvControlToast(8 - ledTapCount);
                    if (ledTapCount > 7) {
                        sendTask("openAdvcontrol");
                        ledLayout.setClickable(false);
                    }
                }
            }
        });

        checkFwLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opened next is closed by showLatestFwDialog or showUpgradeDialog once
                // the version comparison finishes.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.progressdialog_title_checkfw),
                        getString(R.string.progressdialog_msg_checkfw_wait));

                // The task gets uiHandler for its reply. The 10024 branch of handleResultEvent is
                // the one that stores the latest versions and compares them with the installed
                // firmware.
                new FirmwareInfoTask(uiHandler, "http://firmware.example/pub/LiveUpdate/Release/Wireless/wlan_update_v2.zip").start();
            }
        });

        speakerVolumeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the volume row shows or hides the seek bar row.
                if (speakerVolumeSetLayout.getVisibility()!= View.VISIBLE){
                    speakerVolumeSetLayout.setVisibility(View.VISIBLE);
                }else{
                    speakerVolumeSetLayout.setVisibility(View.GONE);
                }
            }
        });

        speakerVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the bar. The new volume is read when goBack checks for
                // changes and builds the settings query.
                speakerVolumeText.setText(String.valueOf(progress));
            }
        });

        // Shows a gathering-data dialog, then routes "setReporterrorParam" through sendTask. The
        // log request is made by sendErrorReportRequest once the route is known, and the email is
        // composed when the 10028 reply arrives.
        class ReportErrorClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.progressdialog_title_gatheringdata),
                        getString(R.string.progressdialog_loading));

                try {

                    sendTask("setReporterrorParam");

                }catch (Exception e){
                    Log.e("AiCam_Debug", "["+ReportErrorClickListener.class.getSimpleName()+"] "+e.toString());
                }
            }
        }

        reportErrorLayout.setOnClickListener(new ReportErrorClickListener());

        cameraSwitch.setClickable(true);
        // Sets the initial switch, bar, spinner and firmware label states from the stored
        // capability record.
        populateViews();

        uiHandler = new UiHandler(this);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed fragment
     * reachable. Messages are dropped unless the fragment and its activity exist and the activity
     * is not finishing. The helper methods below are reached only after that check, which is why
     * they read fragmentRef again without testing it.
     */
    private static class UiHandler extends Handler {
        private WeakReference<AdvSettingGeneralFragment> fragmentRef;

        public UiHandler(AdvSettingGeneralFragment f) {
            fragmentRef = new WeakReference<AdvSettingGeneralFragment>(f);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            Fragment f = fragmentRef.get();

            if (f != null && f.getActivity() != null && !f.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1001:
                        handleMainEvent(msg);
                        break;

                    case 1005:
                        handleUpdateEvent(msg);
                        break;

                    case 1002:
                        handleResultEvent(msg);
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * 10011 is posted by sendTask when the current SSID is already the preferred one: the SSID
         * is saved and the task dispatched. 10013 is posted by connectAndRun when a tunnel already
         * exists. 10014 shows a connection-failure alert.
         */
        private void handleMainEvent(android.os.Message msg) {
            AdvSettingGeneralFragment frag = fragmentRef.get();

            switch (msg.arg1) {
                case 10011:
                    frag.appState.savePreferSsid();
                    frag.dispatchTask(msg.getData().getString("taskname", ""));
                    break;

                case 10013:
                    runConnectedTask(msg.getData().getString("taskname", ""));
                    break;

                case 10014:
                    if (frag.alertDialog.isShowing()) {
                        frag.alertDialog.dismiss();
                    }
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setTitle(frag.getString(R.string.alertdialog_title_connfail));
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_settingfail));
                    frag.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            frag.getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    frag.goBack();
                                }
                            });
                    // The alert cannot be cancelled, so OK is the only way out. OK runs goBack,
                    // which saves or drops the changed settings.
                    frag.alertDialog.setCancelable(false);
                    frag.alertDialog.show();
                    break;

                default:
                    break;
            }
        }

        // Runs a task once the tunnel to the camera is connected
        private void runConnectedTask(String taskname) {
            // Counterpart of dispatchTask's remote branch for the tunnel path. The upgrade hint
            // never arrives here because dispatchTask shows that dialog without a connection. Any
            // other name, except the string "2112", is ignored.
            AdvSettingGeneralFragment frag = fragmentRef.get();

            switch (taskname) {
                case "setReporterrorParam":
                    frag.sendErrorReportRequest();
                    break;

                case "openAdvcontrol":
                    frag.showSettingProgress();
                    frag.sendAdvControlRequest();
                    break;

                default:
                    if (taskname.equals(String.valueOf(2112))) {
                        frag.cameraController.postParams(frag.remoteMode, frag.taskId, frag.taskParams);
                    }
                    break;
            }
        }

        private void handleResultEvent(android.os.Message msg) {
            AdvSettingGeneralFragment frag = fragmentRef.get();

            switch (msg.arg1) {
                case 10022:
                    handlePostResult(msg);
                    break;

                case 10024:
                    // Stores the latest versions under "AiCam" and "AiCam_2", then picks the one
                    // for this device's generation. A generation with no entry is compared as an
                    // empty version.
                    Bundle b = msg.getData();
                    if (b.getString("AiCam", "") != null) {
                        frag.appState.shareCodeMap.put("AiCam", b.getString("AiCam", ""));
                    }

                    if (b.getString("AiCam_2", "") != null) {
                        frag.appState.shareCodeMap.put("AiCam_2", b.getString("AiCam_2", ""));
                    }

                    String currentVer = frag.appState.shareCodeMap.containsKey(frag.deviceGeneration) ?
                            frag.appState.shareCodeMap.get(frag.deviceGeneration) : "";

                    // isNewerVersion gets the latest version first and the installed one second.
                    // When it reports newer, the hint goes back through sendTask so it is routed
                    // like any other task, and it ends in showUpgradeDialog.
                    if (frag.appState.isNewerVersion(currentVer, frag.appState.firmwareVersionMap.get(frag.appState.currentDeviceKey))) {
                        frag.sendTask("upgradeFWhint");
                    } else {
                        frag.showLatestFwDialog();
                    }

                    break;

                case 10023:
                    handleTaskError(msg.getData().getString("taskname", ""));
                    break;

                case 10028:
                    // 10028 ends error-report gathering: the dialog is closed and the zipped logs
                    // are offered by email.
                    if (frag.progressDialog != null) {
                        frag.progressDialog.dismiss();
                    }
                    frag.sendErrorReportEmail();
                    break;

                default:
                    break;
            }
        }

        /**
         * 10057 carries either an upgrade stage or a polled task id as its task name. 100512 is
         * sent by UpdateCheckTask when polling timed out while offline; its alert's OK moves to
         * the live view screen.
         */
        private void handleUpdateEvent(android.os.Message msg) {
            AdvSettingGeneralFragment frag = fragmentRef.get();

            switch (msg.arg1) {
                case 10057:
                    handleUpgradeStatus(msg.getData().getString("taskname", ""));
                    break;

                case 100512:
                    if (frag.progressDialog != null && frag.progressDialog.isShowing()) {
                        frag.progressDialog.dismiss();
                    }

                    if (frag.alertDialog.isShowing()) {
                        frag.alertDialog.dismiss();
                    }
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                    frag.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, frag.getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    frag.showLiveviewNightview();
                                }
                            });
                    frag.alertDialog.setCancelable(false);
                    frag.alertDialog.show();
                    break;

                default:
                    break;
            }
        }

        /**
         * The POST task name is first mapped to a small index, then a second switch acts on it.
         * Unknown names map to -1 and do nothing.
         */
        private void handlePostResult(android.os.Message msg) {
            AdvSettingGeneralFragment frag = fragmentRef.get();
            String taskname = msg.getData().getString("POSTtaskname", "");
            int idx = -1;

            switch (taskname) {
                case "startUpgradeNightviewFW":
                    idx = 0;
                    break;

                case "NightviewFWupgradeStatus":
                    idx = 1;
                    break;

                case "setReporterrorParam":
                    idx = 2;
                    break;

                case "openAdvcontrol":
                    idx = 3;
                    break;

                default:
                    break;
            }

            switch (idx) {
                case 0:
                    // The device accepted the upgrade start, so the retry count is cleared before
                    // status polling begins.
                    frag.firmwareUpgrader.setRetryCount(0);
                    frag.firmwareUpgrader.startMonitor();
                    break;

                case 1:
                    try {
                        // Every status reply cancels the pending timer before deciding whether to
                        // schedule another check.
                        frag.firmwareUpgrader.cancelTimer();
                        JSONObject fwStatus = new JSONObject(msg.getData().getString("responseJSON", ""));
                        String updateStatus = fwStatus.has("updateStatus") ?
                                fwStatus.get("updateStatus").toString() : "";

                        if (updateStatus.equals("Downloading")) {
                            String fwUpdateprogressStr = fwStatus.get("updatePercentage").toString();
                            // The percentage arrives as text such as "45%"; stripping the sign
                            // gives 45.0. A missing or unparsable updatePercentage throws and is
                            // counted as a retry in the catch branch.
                            Double fwUpdateprogress = Double.valueOf(fwUpdateprogressStr.replace("%", ""));

                            // Only a higher progress value updates the dialog
                            if (fwUpdateprogress > frag.lastUpgradeProgress) {
                                frag.progressDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw_download));
                                frag.progressDialog.setMessage(frag.getString(R.string.progressdialog_msg_upgradefw_downloading_status,
                                        fwUpdateprogressStr));
                                frag.lastUpgradeProgress = fwUpdateprogress;
                            }

                            Log.i("AiCam_Debug", "[" + frag.getClass().getSimpleName() + "] " + "fwUpdateprogress: " + frag.lastUpgradeProgress);

                            // Above 99 (for example 99.5 or 100) the download counts as finished,
                            // and the monitor is given "wait_upgrade", the stage
                            // handleUpgradeStatus acts on. Otherwise real progress clears the
                            // retry count and another check is scheduled.
                            if (frag.lastUpgradeProgress > 99) {
                                frag.firmwareUpgrader.notifyUi( "wait_upgrade" );
                            } else {
                                frag.firmwareUpgrader.setRetryCount(0);
                                frag.firmwareUpgrader.scheduleNextCheck();
                            }
                        } else {
                            // Any status other than Downloading counts as one more retry before
                            // the next check. The monitor decides how many retries are allowed.
                            frag.firmwareUpgrader.setRetryCount(frag.firmwareUpgrader.getRetryCount()+1);
                            frag.firmwareUpgrader.scheduleNextCheck();
                        }
                    } catch (Exception ex) {
                        Log.e("AiCam_Debug", "[" + frag.getClass().getSimpleName() + "] " + ex.toString());
                        frag.firmwareUpgrader.setRetryCount(frag.firmwareUpgrader.getRetryCount()+1);
                        frag.firmwareUpgrader.scheduleNextCheck();
                    }
                    break;

                case 2:
                    // After the POST for "setReporterrorParam" succeeds, the log gathering request
                    // follows.
                    frag.sendErrorReportRequest();
                    break;

                case 3:
                    if (frag.progressDialog != null) {
                        frag.progressDialog.dismiss();
                    }
                    // -1 selects the "success" wording of the advControl toast.
                    frag.showAdvControlToast(-1);
                    break;

                default:
                    break;
            }
        }

        /**
         * Handles the two later upgrade stages and the completion of a polled settings task, whose
         * id arrives as a decimal string in place of a stage name.
         */
        private void handleUpgradeStatus(String taskname) {
            AdvSettingGeneralFragment frag = fragmentRef.get();
            int idx = -1;

            switch (taskname) {
                case "wait_upgrade":
                    idx = 0;
                    break;

                case "wait_reboot":
                    idx = 1;
                    break;

                default:
                    break;
            }

            switch (idx) {
                case 0:
                    // Download done: the same progress dialog switches to the upgrading text, and
                    // the monitor waits for the device to reboot.
                    frag.progressDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw));
                    frag.progressDialog.setMessage(frag.getString(R.string.progressdialog_msg_upgradefw_upgrading));
                    frag.firmwareUpgrader.startRebootWait();
                    break;

                case 1:
                    // Device rebooted: monitoring stops. The finish alert's OK records the latest
                    // version from shareCodeMap as the device's firmware, then opens the live
                    // view.
                    frag.firmwareUpgrader.stopMonitor();

                    if (frag.progressDialog != null) {
                        frag.progressDialog.dismiss();
                    }
                    if (frag.alertDialog.isShowing()) {
                        frag.alertDialog.dismiss();
                    }
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw_finish));
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_fwupgradefinish));
                    frag.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            frag.getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    frag.appState.firmwareVersionMap.put(frag.appState.currentDeviceKey,
                                            frag.appState.shareCodeMap.get(frag.deviceGeneration));
                                    frag.showLiveviewNightviewAfterUpgrade();
                                }});
                    frag.alertDialog.show();
                    break;

                default:
                    // Sent by UpdateCheckTask after the device name matched. The spinner list, all
                    // views and the stored device names are rebuilt from the new capability
                    // record.
                    if (String.valueOf(2112).equals(taskname)) {
                        if (frag.progressDialog.isShowing()) {
                            frag.progressDialog.dismiss();
                        }

                        frag.refreshLocations();
                        frag.populateViews();
                        frag.refreshDeviceName();
                    }
                    break;
            }
        }

        /**
         * Failures of error reporting or of the upgrade start get a connection-failure alert.
         * advControl and polled-task failures close the progress dialog and show a toast. Any
         * other name does nothing.
         */
        private void handleTaskError(String taskname) {
            AdvSettingGeneralFragment frag = fragmentRef.get();
            int idx = -1;

            switch (taskname) {
                case "setReporterrorParam":
                case "GatherErrorReport":
                case "startUpgradeNightviewFW":
                    idx = 0;
                    break;

                case "openAdvcontrol":
                    idx = 1;
                    break;

                default:
                    break;
            }

            switch (idx) {
                case 0:
                    if (frag.progressDialog != null) {
                        frag.progressDialog.dismiss();
                    }
                    if (frag.alertDialog.isShowing()) {
                        frag.alertDialog.dismiss();
                    }
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setTitle(frag.getString(R.string.alertdialog_title_connfail));
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_settingfail));
                    frag.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            frag.getString(R.string.alertdialog_btn_ok),
                            frag.dialogClickListener);
                    frag.alertDialog.show();

                    break;

                case 1:
                    if (frag.progressDialog != null) {
                        frag.progressDialog.dismiss();
                    }
                    frag.showSettingFailToast();
                    break;

                default:
                    if (taskname.equals(String.valueOf(2112))) {
                        if (frag.progressDialog != null) {
                            frag.progressDialog.dismiss();
                        }
                        frag.showSettingFailToast();
                    }
                    break;
            }
        }
    }

    /**
     * Stores no "taskname" argument, so onCreate reads taskId as -1 and onResume starts no task.
     */
    public static AdvSettingGeneralFragment newInstanceForSection(int sectionNumber) {
        AdvSettingGeneralFragment fragment = new AdvSettingGeneralFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The resulting fragment's onResume shows a progress dialog, sends this id through sendTask
     * and starts polling. For id 2112 the poll looks for a deviceName pair in taskParams.
     */
    public static AdvSettingGeneralFragment newInstanceForTask(int taskName, String taskParams) {
        AdvSettingGeneralFragment fragment = new AdvSettingGeneralFragment();
        Bundle args = new Bundle();
        args.putInt("taskname", taskName);
        args.putString("params", taskParams);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Packs the four fields that ApiRequest and ErrorReportUploader are given.
     */
    private HashMap<String, String> buildRequestMap(String taskName, String requestURL, String params){
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("generation", deviceGeneration);
        paramsMap.put("requestURL", requestURL);
        paramsMap.put("taskname", taskName);
        paramsMap.put("requestParam", params);

        return paramsMap;
    }

    /***** Task sending section Start *****/
    private void sendTask(String taskname) {
        // Refreshes preSsid before the comparison below. When the current SSID equals the
        // preferred one and profiles are loaded, the task is posted straight to uiHandler as
        // 1001/10011; otherwise DeviceDiscoverTask gets the task name and uiHandler.
        appState.refreshCurrentSsid();

        if (appState.profileMap != null && appState.preSsid.equals(appState.preferSsid)) {
            android.os.Message msgUI = android.os.Message.obtain();
            msgUI.what = 1001;
            msgUI.arg1 = 10011;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskname);
            msgUI.setData(bundle);
            uiHandler.sendMessage(msgUI);
        } else {
            new DeviceDiscoverTask(uiHandler, taskname).start();
        }
    }

    /**
     * remoteMode is set here and every later request reads it, so the URL form always matches the
     * route chosen by the last dispatch. In local mode the upgrade hint is shown at once, since
     * showing it needs no camera connection, while every other task waits for a tunnel.
     */
    private void dispatchTask(String taskName) {
        int idx = -1;

        if (appState.profileMap.containsKey(appState.currentDeviceKey) && appState.profileMap.get(appState.currentDeviceKey).getThumb().equals(appState.preferSsid)) {
            remoteMode = true;

            switch (taskName) {
                case "upgradeFWhint":
                    idx = 0;
                    break;

                case "openAdvcontrol":
                    idx = 1;
                    break;

                case "setReporterrorParam":
                    idx = 2;
                    break;

                default:
                    break;
            }

            switch (idx) {
                case 0:
                    showUpgradeDialog();
                    break;

                case 1:
                    showSettingProgress();
                    sendAdvControlRequest();
                    break;

                case 2:
                    sendErrorReportRequest();
                    break;

                default:
                    // A polled task id arrives as its decimal string. Only 2112 is posted; other
                    // ids are ignored here.
                    if (taskName.equals(String.valueOf(2112))) {
                        cameraController.postParams(remoteMode, taskId, taskParams);
                    }
                    break;
            }
        } else {
            remoteMode = false;

            switch (taskName) {
                case "upgradeFWhint":
                    showUpgradeDialog();
                    break;

                default:
                    connectAndRun(taskName);
                    break;
            }
        }
    }

    /**
     * Compares what the screen shows with the capability record: extra holds the LED state, code
     * the camera state, label the volume and kind the encoded name. Example: LED switch on while
     * extra is "off" gives true; all four equal gives false, and goBack then leaves without a
     * task.
     */
    private boolean hasSettingsChanged() {
        DeviceInfo newInfo_from_request = appState.deviceCapabilityMap.get(appState.currentDeviceKey);

        String ledSwitchTargetState = ledSwitch.isChecked() ? "on" : "off";
        String cameraSwitchTargetState = cameraSwitch.isChecked() ? "on" : "off";
        String volumeLevel = String.valueOf(speakerVolumeSeekBar.getProgress());
        String deviceName = locationSpinner.getSelectedItem().toString();
        String currentDeviceName = newInfo_from_request.getKind();

        try {
            currentDeviceName = URLDecoder.decode(currentDeviceName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
            // The name that the screen shows for an undecodable one.
            currentDeviceName = selectedLocation;
        }

        return !ledSwitchTargetState.equals(newInfo_from_request.getExtra()) ||
                !cameraSwitchTargetState.equals(newInfo_from_request.getCode()) ||
                !volumeLevel.equals(newInfo_from_request.getLabel()) ||
                !deviceName.equals(currentDeviceName);
    }

    /**
     * Example: LED on, camera off, name "Living Room", volume 7 give
     * cameraLedOnOff=on&cameraOnOff=off&deviceName=Living%20Room&speakerVolume=7. If anything
     * throws, the part built so far is returned.
     */
    private String buildSettingsQuery() {
        StringBuilder query = new StringBuilder();

        try {
            query.append("cameraLedOnOff" + "=" + (ledSwitch.isChecked() ? "on" : "off") + "&");

            String cameraSwitchTargetState = cameraSwitch.isChecked() ? "on" : "off";
            query.append("cameraOnOff" + "="
                    + cameraSwitchTargetState + "&");

            Object deviceName = locationSpinner.getSelectedItem();
            query.append("deviceName" + "=" + urlEncode(deviceName.toString()) + "&");

            query.append("speakerVolume" + "="
                    + String.valueOf(speakerVolumeSeekBar.getProgress()));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
        }

        return query.toString();
    }

    /**
     * The deviceName value is taken exactly as it appears in taskParams and compared with the
     * stored kind; neither side is decoded, so both are compared in encoded form. Any task id
     * other than 2112 never matches, so polling for it runs until the timeout.
     */
    private boolean isDeviceMatched(int taskName) {
        SimpleArrayMap<String, String> queryMap = parseQuery(taskParams);
        DeviceInfo newCapability = appState.deviceCapabilityMap.get(appState.currentDeviceKey);

        switch (taskName) {
            case 2112:
                String targetDeviceName = queryMap.get("deviceName");
                // queryMap.get returns null when the query lacked deviceName. The resulting
                // exception is caught by the polling loop and counts as a failed check.
                return targetDeviceName.equals(newCapability.getKind());

            default:
                return false;
        }
    }

    /**
     * Runs once on the worker looper and does nothing if the fragment or its activity is gone.
     * Trace: count starts at 0 and each miss adds 1 and pauses 3 s. After the sixth miss count is
     * 6, above max, and the failure message goes out: 1002/10023 with the task id when online,
     * else 1005/100512. A match sends 1005/10057 instead. Both outcomes stop the worker thread.
     */
    private static class UpdateCheckTask implements Runnable {
        private WeakReference<AdvSettingGeneralFragment> fragmentRef;

        private UpdateCheckTask(AdvSettingGeneralFragment frag) {
            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void run() {
            AdvSettingGeneralFragment frag = fragmentRef.get();

            if (frag != null && frag.getActivity() != null && !frag.getActivity().isFinishing()) {
                int max = 5;
                int count = 0;

                while (count <= max) {
                    try {
                        if (frag.isDeviceMatched(frag.taskId)) {
                            android.os.Message msgUpdateUI = android.os.Message.obtain();
                            msgUpdateUI.what = 1005;
                            msgUpdateUI.arg1 = 10057;
                            Bundle bundle = new Bundle();
                            bundle.putString("message", "updateUI");
                            bundle.putString("taskname", String.valueOf(frag.taskId));
                            msgUpdateUI.setData(bundle);

                            frag.uiHandler.sendMessage(msgUpdateUI);
                            frag.stopHandlers();
                            break;
                        } else {
                            count++;
                            synchronized (this) {
                                // A timed wait on the task's own monitor, used as a pause between
                                // checks; it blocks only the worker thread. Exceptions in a check
                                // add to count without this pause.
                                wait(3000);
                            }
                        }
                    } catch (Exception e) {
                        count++;
                        Log.e("AiCam_Debug", "[" + UpdateCheckTask.class.getSimpleName() + "] " + e.toString());
                    }
                }

                if (count > max) {
                    android.os.Message msg = android.os.Message.obtain();

                    if (frag.appState.isOnline()) {
                        msg.what = 1002;
                        msg.arg1 = 10023;
                        Bundle bundle = new Bundle();
                        bundle.putString("taskname", String.valueOf(frag.taskId));
                        msg.setData(bundle);
                    } else {
                        msg.what = 1005;
                        msg.arg1 = 100512;
                    }

                    frag.uiHandler.sendMessage(msg);
                    frag.stopHandlers();
                }
            }
        }
    }

    /**
     * Copies the decoded new name into lastDeviceName, the deviceInfoMap entry and
     * awsFoldernameMap, then refreshes the main activity's adapters. Any failure, such as a
     * missing entry, is logged and skips the remaining steps.
     */
    private void refreshDeviceName() {
        try {
            DeviceInfo newCapability = appState.deviceCapabilityMap.get(appState.currentDeviceKey);
            String newLocationName = URLDecoder.decode(newCapability.getKind(), "UTF-8");
            appState.lastDeviceName = newLocationName;
            appState.deviceInfoMap.get(appState.currentDeviceKey).setDeviceName(newLocationName);
            appState.awsFoldernameMap.put(appState.currentDeviceKey, newLocationName);

            MainActivity.refreshAdapters();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Example: [Kitchen, Attic, Custom] with new name "Porch" drops Attic, the first non-preset
     * entry, then inserts Porch before the last item, giving [Kitchen, Porch, Custom]. An entry at
     * index 0 is not removed. If decoding fails, the encoded name is inserted.
     */
    private void refreshLocations() {
        String[] locations = getResources().getStringArray(R.array.advsetting_device_locations);
        int removeIdx = -1;

        // If user chooses new device name, the list should be updated
        for (String loc : locationList) {
            if (!Arrays.asList(locations).contains(loc)) {
                removeIdx = locationList.indexOf(loc);
                break;
            }
        }

        if (removeIdx > 0) {
            locationList.remove(removeIdx);
        }

        DeviceInfo newCapability = appState.deviceCapabilityMap.get(appState.currentDeviceKey);
        selectedLocation = newCapability.getKind();

        try {
            selectedLocation = URLDecoder.decode(selectedLocation, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
        }

        if (!locationList.contains(selectedLocation)) {
            locationList.add(locationList.size() - 1, selectedLocation);
        }

        // The adapter wraps locationList itself, so notifying it is enough to show the edits.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) locationSpinner.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a new HandlerThread and posts one UpdateCheckTask. onResume calls this only while
     * handlerThread is null.
     */
    private void startCheckPost() {
        handlerThread = new HandlerThread("CheckAicamPOST");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

        workerHandler.post(new UpdateCheckTask(this));
    }

    /**
     * Example: "deviceName=Porch&speakerVolume=7" gives deviceName→Porch and speakerVolume→7, with
     * values kept undecoded. A pair without "=" throws, so it and every pair after it are dropped
     * while earlier pairs stay. A null query yields an empty map.
     */
    private ArrayMap<String, String> parseQuery(String query) {
        ArrayMap<String, String> queryMap = new ArrayMap<String, String>();

        try {
            // Split by ampersand
            String[] kv_pairs = query.split("&");
            for (String kv : kv_pairs) {
                String[] param = kv.split("=");
                queryMap.put(param[0], param[1]);
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
        }

        return queryMap;
    }
    /***** Task sending section End *****/

    /***** Request sending section Start *****/
    private void sendAdvControlRequest() {
        // Remote mode targets HTTPS on the profile's icon host; local mode targets the loopback
        // address at the port held in appState.deviceStatus. The advControl CGI path is appended,
        // with debugOnOff=on. handlePostResult's "openAdvcontrol" case shows the success toast.
        String requestURL;

        if (remoteMode) {
            String host;
            try {
                host = appState.profileMap.get(appState.currentDeviceKey).getIcon();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
                host = "";
            }
            requestURL = "https://" + host;
        } else {
            requestURL = "http://127.0.0.1:" + appState.deviceStatus;
        }
        requestURL = requestURL + "/cgi-bin/advControl";

        HashMap<String, String> paramsMap = buildRequestMap("openAdvcontrol", requestURL, "debugOnOff=on");

        new ApiRequest(paramsMap, uiHandler).startPost();
    }

    /**
     * Builds the URL the same way as sendAdvControlRequest, with the gatherLog path. It starts the
     * uploader and also dumps the app's filtered logcat into the report text file in the cache
     * directory, which sendErrorReportEmail later extends.
     */
    private void sendErrorReportRequest() {
        String requestURL;

        if (remoteMode) {
            String host;
            try {
                host = appState.profileMap.get(appState.currentDeviceKey).getIcon();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
                host = "";
            }
            requestURL = "https://" + host;
        } else {
            requestURL = "http://127.0.0.1:" + appState.deviceStatus;
        }
        requestURL = requestURL + "/cgi-bin/gatherLog";

        HashMap<String, String> paramsMap = buildRequestMap("GatherErrorReport", requestURL, "logType=all");

        new ErrorReportUploader(paramsMap, uiHandler).start();
        LogUtil.dumpLogcat(LogUtil.getInstance().getLogFilter(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
    }
    /***** Request sending section End *****/

    /***** Device control section Start *****/
    private void connectAndRun(String taskName) {
        // Without a tunnel for lastDeviceId, shows a connecting dialog and has TunnelManager set
        // one up, carrying this task name and uiHandler. With a tunnel, posts 1001/10013 at once
        // so runConnectedTask runs the task over it.
        TunnelManager tm = TunnelManager.getInstance();

        if (!tm.hasTunnel(appState.lastDeviceId)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.progressdialog_title_conntocam),
                    getString(R.string.progressdialog_loading));

            tm.setup(uiHandler, taskName, appState.lastDeviceId);
            tm.scheduleMakeCall();
        } else {
            Message message = Message.obtain();
            message.what = 1001;
            message.arg1 = 10013;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskName);
            message.setData(bundle);

            uiHandler.sendMessage(message);
        }
    }

    /**
     * Called only from onStop, in local mode and only when no follow-on screen was opened.
     */
    private void disconnectCamera() {
        TunnelManager tm = TunnelManager.getInstance();
        tm.scheduleHangup();
    }
    /***** Device control section End *****/

    /***** Dialog & Toast control section Start *****/
    private void showLatestFwDialog() {
        // Ends the firmware check when the installed version is current. The OK button uses
        // dialogClickListener.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.alertdialog_msg_latestfw));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogClickListener);
            alertDialog.show();
        } catch (Exception ex) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + ex.toString());
        }
    }

    /**
     * Shown by goBack, which then stays on this screen, when the chosen name already belongs to
     * another entry in awsFoldernameMap.
     */
    private void showSameNameDialog() {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.dialog_w2_samename_title));
        alertDialog.setMessage(getString(R.string.dialog_w2_samename_description));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogClickListener);
        alertDialog.show();
    }

    /**
     * Used for advControl and for posted tasks. It stays up until a result or error handler
     * dismisses it.
     */
    private void showSettingProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));
    }

    /**
     * Accepting shows a new progress dialog, clears lastUpgradeProgress and builds a fresh
     * FwUpgradeMonitor with the current remoteMode before starting. POST results and status
     * messages in UiHandler then carry the upgrade forward.
     */
    private void showUpgradeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.alertdialog_msg_fwupgration));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_upgrade),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = ProgressDialog.show(getActivity(),
                                    getString(R.string.progressdialog_title_upgradefw), getString(R.string.progressdialog_loading));

                            lastUpgradeProgress = 0;
                            firmwareUpgrader = new FwUpgradeMonitor(deviceGeneration, uiHandler);
                            firmwareUpgrader.setRemote(remoteMode);
                            firmwareUpgrader.startUpgrade();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_decline), dialogClickListener);
            alertDialog.show();
        } catch (Exception ex) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + ex.toString());
        }
    }

    private void showSettingFailToast() {
        Toast.makeText(getActivity(), getString(R.string.alertdialog_msg_settingfail), Toast.LENGTH_LONG).show();
    }

    /**
     * Positive counts give "N steps to turn on advControl", 0 gives the plain text, and negative
     * values append " success". The static toast is reused with new text.
     */
    private void showAdvControlToast(int remainingClickCount) {
        String toastText = "turn on advControl";

        if (remainingClickCount > 0) {
            toastText = remainingClickCount + " steps to " + toastText;
        } else if (remainingClickCount < 0) {
            toastText += " success";
        }

        if (toastInstance == null) {
            toastInstance = Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
        } else {
            toastInstance.setText(toastText);
            toastInstance.setDuration(Toast.LENGTH_SHORT);
        }

        toastInstance.show();
    }
    /***** Dialog & Toast control section End *****/

    private String urlEncode(String originalText) {
        // URLEncoder turns a space into "+" and a literal "+" into "%2B", so replacing "+"
        // afterwards changes only spaces: "A B+C" becomes "A%20B%2BC". On failure the text is
        // returned unencoded.
        String encodedText = originalText;

        try {
            encodedText = URLEncoder.encode(originalText, "UTF-8")
                    .replace("+", "%20");    // URLEncoder encode SPACE to "+"
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
        }

        return encodedText;
    }

    /**
     * Reads extra into the LED switch, code into the camera switch and label into both the volume
     * text and the 0–15 bar, then selects selectedLocation in the spinner. Called at setup and
     * again after a polled task succeeds.
     */
    private void populateViews() {
        if (getView() != null) {
            TextView maxLevelView = ((TextView) getView().findViewById(R.id.advsetting_general_speakervolume_max));
            maxLevelView.setText(getString(R.string.advsetting_device_speakervolume_max, 15));
        }

        fwVersionText.setText(appState.firmwareVersionMap.get(appState.currentDeviceKey));
        locationSpinner.setSelection(locationList.indexOf(selectedLocation));

        DeviceInfo newInfo_from_request = appState.deviceCapabilityMap.get(appState.currentDeviceKey);
        ledSwitch.setChecked(newInfo_from_request.getExtra().equals(("on")));
        cameraSwitch.setChecked(newInfo_from_request.getCode().equals(("on")));
        speakerVolumeText.setText(newInfo_from_request.getLabel());
        speakerVolumeSeekBar.setMax(15);
        int seekBarPro = Integer.valueOf(newInfo_from_request.getLabel());
        speakerVolumeSeekBar.setProgress(seekBarPro);

        // Night vision mode and minimum lumen settings are hidden
        nightVisionModeLayout.setVisibility(View.INVISIBLE);
        minLumenLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends phone model, SDK version and app version to the report file, zips the whole log
     * directory into <generation>_log.zip in the cache directory, and attaches it to an email
     * offered through a chooser. With no mail app a toast is shown; other failures are only
     * logged.
     */
    private void sendErrorReportEmail() {

        try {
            LogUtil.appendLogFile("Phone model", LogUtil.getDeviceName(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
            LogUtil.appendLogFile("SDK version", LogUtil.getSdkVersion(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
            LogUtil.appendLogFile("APP version", LogUtil.getAppTag(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");

            String outputName = deviceGeneration + "_log.zip";
            LogUtil.zipDirectory(AiCamManager.logDir.getPath(), AiCamManager.cacheDir.getPath()+ File.separator + outputName);

            Uri uriToLog = Uri.fromFile(new File(AiCamManager.cacheDir, outputName));
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setType("text/plain");
            sendIntent.setData(Uri.parse("mailto:feedback@mail.example"));
            sendIntent.putExtra(Intent.EXTRA_STREAM, uriToLog);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Error report");

            try {
                startActivity(Intent.createChooser(sendIntent, "Send Feedback:"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Log.e("AiCam_Debug", "["+AdvSettingGeneralFragment.class.getSimpleName()+"] "+e.toString());
        }
    }

    /**
     * Entries whose stored name equals lastDeviceName are skipped, so keeping the current name
     * never counts as a duplicate; any other entry equal to targetName does. Example: names {A, B}
     * with lastDeviceName A: target A gives false, target B gives true.
     */
    private boolean hasDuplicateName(String targetName) {
        boolean isDup = false;

        for (String uid : appState.awsFoldernameMap.keySet()) {
            String oldName = appState.awsFoldernameMap.get(uid);

            if (oldName.equals(appState.lastDeviceName)) {
                continue;
            } else if (oldName.equals(targetName)) {
                isDup = true;
                break;
            }
        }

        return isDup;
    }

    /**
     * Called by UpdateCheckTask on the worker thread itself, after its final message, so the
     * looper ends once the task's run returns.
     */
    private void stopHandlers() {
        if (workerHandler != null) {
            workerHandler.removeCallbacks(null);
        }

        if (handlerThread != null) {
            handlerThread.quit();

            if (handlerThread.getLooper() != null) {
                handlerThread.getLooper().quit();
            }
        }
    }

    /**
     * Reads the task arguments, then turns the drawer icon into a back arrow that runs goBack, the
     * same as the back key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            taskId = getArguments().getInt("taskname", -1);
            taskParams = getArguments().getString("params", "");
        }

        if(MainActivity.drawerToggle != null){
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume, so the onStop check hangs up the tunnel unless another screen
        // has been opened.
        customNameOpened = false;

        try {
            // handlerThread stays set after the first poll, so coming back to this screen does not
            // resend the task.
            if (taskId > 0 && handlerThread == null) {
                showSettingProgress();
                sendTask(String.valueOf(taskId));
                startCheckPost();
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Only binds views; onActivityCreated, which runs afterwards, attaches data and listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advsetting_general_nightview, container, false);

        locationSpinner = (Spinner) rootView.findViewById(R.id.spinner_location);
        ledSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_ledswitch);
        cameraSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_cameraonoff);
        speakerVolumeSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_vol);
        speakerVolumeText = (TextView) rootView.findViewById(R.id.txt_advSettingValue_speakervolume);
        fwVersionText = (TextView) rootView.findViewById(R.id.txt_advSettingTitle_fwver_value);
        checkFwLayout = (LinearLayout) rootView.findViewById(R.id.layout_checkfw);
        ledLayout = (LinearLayout) rootView.findViewById(R.id.layout_led);
        speakerVolumeLayout = (LinearLayout) rootView.findViewById(R.id.layout_speakervolume);
        speakerVolumeSetLayout = (LinearLayout) rootView.findViewById(R.id.layout_setspeakervolume);
        reportErrorLayout = (LinearLayout) rootView.findViewById(R.id.layout_reporterr);
        nightVisionModeLayout = (LinearLayout) rootView.findViewById(R.id.layout_nightvisionmode);
        minLumenLayout = (LinearLayout) rootView.findViewById(R.id.layout_minlumen);

        return rootView;
    }

    /**
     * In local mode the tunnel is hung up unless a follow-on screen was opened. Remote mode sends
     * requests directly and never sets up a tunnel here.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (!remoteMode && !customNameOpened) {
            disconnectCamera();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Clears queued UI messages so none reach the fragment after destroy, then, when a LeakCanary
     * RefWatcher exists, asks it to check that this fragment is collected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    /**
     * Three outcomes. A changed name that duplicates another device shows a dialog and stays.
     * Other changes open AdvancedSettingFragment with task 212 and the built query. No change
     * opens section 1. It always returns true.
     */
    public boolean goBack() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmTran = null;
        AdvancedSettingFragment target = null;

        if (hasSettingsChanged()) {
            Object deviceName = locationSpinner.getSelectedItem();
            if (hasDuplicateName(deviceName.toString())) {
                showSameNameDialog();
                return true;
            }
            fragmTran = fragmentManager.beginTransaction();
            target = AdvancedSettingFragment.newTaskInstance(212, buildSettingsQuery());
        } else {
            fragmTran = fragmentManager.beginTransaction();
            target = AdvancedSettingFragment.newSectionInstance(1);
        }

        fragmTran.replace(R.id.container, target,
                "NightviewAdvSettingFragment");
        fragmTran.commit();

        return true;
    }

    /**
     * customNameOpened is set so onStop keeps the tunnel while the live view takes over. The
     * transaction is skipped when the fragment manager is null.
     */
    public boolean showLiveviewNightview() {
        customNameOpened = true;

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmTran = fragmentManager.beginTransaction();
            fragmTran.replace(R.id.container, LiveviewFragment.newInstanceWithInternet(false), "LiveviewNightviewFragment");
            fragmTran.commit();
        }

        return true;
    }

    /**
     * Opened from the upgrade-finish alert. The same customNameOpened rule applies, but there is
     * no null check on the fragment manager.
     */
    public boolean showLiveviewNightviewAfterUpgrade() {
        customNameOpened = true;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmTran = fragmentManager.beginTransaction();
        fragmTran.replace(R.id.container, LiveviewFragment.newInstance(1), "LiveviewNightviewFragment");
        fragmTran.commit();

        return true;
    }

    /**
     * Consumes the back key's down event so the default back handling does not run, then calls
     * goBack on the following up event.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey( View view, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    goBack();
                }
            }

            return false;
        }
    };
}
