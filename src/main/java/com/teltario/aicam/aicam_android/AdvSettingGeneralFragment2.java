/*
 * Runs the camera's general settings screen. It parses the settings JSON passed in its argument
 * bundle and shows the name, LED, speaker volume and night-vision values for the "AiCam" or
 * "AiCam_2" generation, then writes edits back to the camera over HTTP. Save, error report and
 * firmware check all go through dispatchTask and onTaskResult, which either send the request
 * straight to the remote host or go through a loopback tunnel that connectAndRun opens first.
 * Every worker thread reports back by posting messages to MessageHandler, whose what/arg1 codes
 * drive the dialogs, the four done flags that monitorRunnable polls, and the FwUpgradeMonitor
 * steps. The JSON objects and settingValues are shared state: reading the UI fills the JSON,
 * sendSettings posts it, and goBack copies it into the map for the parent screen.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.FwUpgradeMonitor;
import com.teltario.aicam.aicam_android.support.LogUtil;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.task.ErrorReportUploader;
import com.teltario.aicam.aicam_android.task.FirmwareInfoTask;

public class AdvSettingGeneralFragment2 extends Fragment {

    /**
     * Shared by every long operation. Each step dismisses the current dialog before showing the
     * next, so at most one stays on screen.
     */
    protected ProgressDialog progressDialog;
    /**
     * First built in onActivityCreated. Later code calls isShowing on it before replacing it, so onActivityCreated must have run
     * before any menu or handler path shows a dialog.
     */
    protected AlertDialog alertDialog;
    private DialogInterface.OnClickListener dialogClickListener;
    /**
     * Singleton holding cameras, connections, names and firmware versions keyed by uid. onActivityCreated always
     * reassigns it; onCreate sets it only when the generation argument is missing.
     */
    private AiCamManager appState = null;
    private Spinner locationSpinner;
    private SwitchCompat ledSwitch;
    private SeekBar volumeSeekBar;
    private TextView fwVersionText;
    private TextView speakerVolumeText;
    private TextView minLumenText;
    private LinearLayout checkFwLayout;
    private LinearLayout speakerVolumeLayout;
    private LinearLayout reportErrorLayout;
    private LinearLayout setSpeakerVolumeLayout;
    private LinearLayout nightVisionModeLayout;
    private Spinner nightVisionModeSpinner;
    private LinearLayout minLumenLayout;
    private SeekBar minLumenSeekBar;
    private String deviceName;
    private ArrayList<String> locationList;
    /**
     * Every switch here handles only "AiCam" and "AiCam_2". Any other value falls through to the
     * default branches, so nothing is loaded, sent or navigated.
     */
    private String cameraGeneration;
    private Handler handler;
    /**
     * True when the current camera's connection type equals appState.preferSsid. Requests then
     * go straight to the camera host; otherwise they go through the local tunnel port.
     * onTaskResult recomputes it because the network can change after onActivityCreated.
     */
    private boolean remoteAccess;
    /**
     * onStop reads this flag and leaves the tunnel open while the screen is being replaced by one of
     * its neighbours.
     */
    private boolean navigating; //true if moving to another fragment
    /**
     * Created only when the user accepts the upgrade dialog. The firmware branches of
     * MessageHandler dereference it, so those messages expect an upgrade to have been started.
     */
    private FwUpgradeMonitor firmwareUpgrader;
    /**
     * Highest download percentage shown so far. Updates that are not larger are ignored, so the
     * dialog never moves backwards. Example: 40 followed by 35 leaves 40 on screen.
     */
    private double lastFwProgress = 0;

    /**
     * Name last read from the location spinner, URL-encoded with spaces written as %20.
     */
    private String encodedDeviceName;
    /**
     * First-generation sections, edited in place by readSettingsFromUi and posted whole by
     * sendSettings. Each stays null if onCreate could not parse it.
     */
    private JSONObject deviceJson;
    private JSONObject musicJson;
    private JSONObject dayNightJson;
    private JSONObject systemJson;
    /**
     * Second-generation settings: name, LED and volume travel together in one basicCommand object.
     */
    private JSONObject basicCommandJson;
    /**
     * Body of the AiCam debug-log capture request; onActivityCreated creates it fresh each time it runs.
     */
    private JSONObject captureDebugJson;
    /**
     * Raw JSON strings keyed like the argument bundle. saveSettingsToMap refreshes the edited
     * sections before the map is handed to another fragment.
     */
    private HashMap<String, String> settingValues;

    /**
     * MessageHandler sets each flag when its first-generation POST succeeds. monitorRunnable polls
     * them from its own thread, and the 1005/10059 branch uses them to pick the failure text.
     */
    private volatile boolean deviceDone = false;
    private volatile boolean musicDone = false;
    private volatile boolean systemDone = false;
    private volatile boolean dayNightDone = false;

    /*
  ****************************************
  * Override methods
  ****************************************
  */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the setting strings from getArguments() into settingValues and parses the sections the
        // current generation needs. Without an "AiCamGeneration" key, the generation comes from
        // the current camera. A missing key or malformed JSON throws and is logged, and the
        // remaining objects stay null; the loaders later fail on them and log too.
        if (getArguments() != null) {
            cameraGeneration = getArguments().getString("AiCamGeneration");
            if (cameraGeneration == null) {
                appState = AiCamManager.getInstance();
                cameraGeneration = appState.deviceInfoMap.get(appState.currentDeviceKey).getGeneration();
            }
            try {
                settingValues = new HashMap<>();
                // AiCam keeps seven sections but parses only Device, Music, DayNight and System,
                // the ones this screen edits. AiCam_2 parses only basicCommand.
                switch (cameraGeneration) {
                    case "AiCam":
                        settingValues.put("Device", getArguments().getString("Device"));
                        settingValues.put("Motion", getArguments().getString("Motion"));
                        settingValues.put("Music", getArguments().getString("Music"));
                        settingValues.put("Record", getArguments().getString("Record"));
                        settingValues.put("DayNight", getArguments().getString("DayNight"));
                        settingValues.put("System", getArguments().getString("System"));
                        settingValues.put("Viewerinfo", getArguments().getString("Viewerinfo"));
                        deviceJson = new JSONObject(settingValues.get("Device"));
                        musicJson = new JSONObject(settingValues.get("Music"));
                        dayNightJson = new JSONObject(settingValues.get("DayNight"));
                        systemJson = new JSONObject(settingValues.get("System"));
                        break;
                    case "AiCam_2":
                        settingValues.put("basicCommand", getArguments().getString("basicCommand"));
                        settingValues.put("recordControl", getArguments().getString("recordControl"));
                        settingValues.put("motionAlarm", getArguments().getString("motionAlarm"));
                        settingValues.put("audioAlarm", getArguments().getString("audioAlarm"));
                        settingValues.put("storage", getArguments().getString("storage"));
                        basicCommandJson = new JSONObject(settingValues.get("basicCommand"));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
            }
        }

        // Sets the arrow icon on MainActivity.drawerToggle and registers a click listener that
        // runs goBack. Leaving through the toolbar therefore also copies the edited JSON into
        // settingValues.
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

        // This fragment has menu items to contribute
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and caches every view that onActivityCreated and the loaders use. No values are
        // filled here; populateSettingsUi sets them later.
        View v = inflater.inflate(R.layout.fragment_advsetting_general, container, false);
        locationSpinner = (Spinner) v.findViewById(R.id.spinner_location);
        ledSwitch = (SwitchCompat) v.findViewById(R.id.switch_ledswitch);
        volumeSeekBar = (SeekBar) v.findViewById(R.id.seekBar_vol);
        speakerVolumeText = (TextView) v.findViewById(R.id.txt_advSettingValue_speakervolume);
        fwVersionText = (TextView) v.findViewById(R.id.txt_advSettingTitle_fwver_value);
        checkFwLayout = (LinearLayout) v.findViewById(R.id.layout_checkfw);
        speakerVolumeLayout = (LinearLayout) v.findViewById(R.id.layout_speakervolume);
        setSpeakerVolumeLayout = (LinearLayout) v.findViewById(R.id.layout_setspeakervolume);
        reportErrorLayout = (LinearLayout) v.findViewById(R.id.layout_reporterr);
        nightVisionModeLayout = (LinearLayout) v.findViewById(R.id.layout_nightvisionmode);
        nightVisionModeSpinner = (Spinner) v.findViewById(R.id.spinner_nightvisionmode);
        minLumenLayout = (LinearLayout) v.findViewById(R.id.layout_minlumen);
        minLumenSeekBar = (SeekBar) v.findViewById(R.id.seekBar_minlumen);
        minLumenText = (TextView) v.findViewById(R.id.txt_minlumen_value);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the save action that onOptionsItemSelected handles.
        getActivity().getMenuInflater().inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                try {
                    // Save is refused when another camera already uses the selected name.
                    // Otherwise the request goes through dispatchTask, whose path depends on
                    // remote or tunnel access.
                    if (isDuplicateName(locationSpinner.getSelectedItem().toString())) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getString(R.string.dialog_w2_samename_title));
                        alertDialog.setMessage(getString(R.string.dialog_w2_samename_description));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogClickListener);
                        alertDialog.show();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // This dialog stays up until a success or failure message reaches
                        // MessageHandler, which dismisses it.
                        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_settingdata), getString(R.string.progressdialog_msg_settingdata));
                        dispatchTask("saveSetting");
                    }
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
                }
                // Save always reports the item as handled, even when the duplicate check or the
                // dispatch throws and is only logged.
                return true;
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes getView() focusable and focused and attaches keyListener, so the back key reaches
        // goBack.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        // Re-reads the generation from the current camera, replacing the argument value that onCreate
        // used.
        appState = AiCamManager.getInstance();
        cameraGeneration = appState.deviceInfoMap.get(appState.currentDeviceKey).getGeneration();
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        captureDebugJson = new JSONObject();

        // Created here and passed to every worker, so replies are handled on this thread.
        // MessageHandler holds the fragment only weakly.
        handler = new MessageHandler(this);

        getActivity().setTitle(getString(R.string.advsetting_device_actionbar_title));

        // Example: with no connection entry for currentUid this is false, so requests use the
        // loopback tunnel.
        remoteAccess = appState.profileMap.containsKey(appState.currentDeviceKey)
                && appState.profileMap.get(appState.currentDeviceKey).getSsid().equals(appState.preferSsid);

        deviceName = "";
        try {
            switch (cameraGeneration) {
                case "AiCam":
                    // The JSON stores the name URL-encoded. It is decoded here for display and
                    // re-encoded by readSettingsFromUi or collectAiCam2Settings.
                    deviceName = URLDecoder.decode(deviceJson.getString("device_name"), "UTF-8");
                    break;
                case "AiCam_2":
                    deviceName = URLDecoder.decode(basicCommandJson.getString("deviceName"), "UTF-8");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }

        String[] locs = getResources().getStringArray(R.array.advsetting_device_locations);
        locationList = new ArrayList<>(locs.length);
        locationList.addAll(Arrays.asList(locs));
        // A name that is not a preset location is inserted just before the last entry. The last
        // entry must stay last because selecting it opens the custom-name screen. Example: presets
        // [L0, L1, L2] and name Den give [L0, L1, Den, L2].
        if (!locationList.contains(deviceName)) {
            locationList.add(locationList.size() - 1, deviceName);
        }

        ArrayAdapter<String> adapterLocation = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, locationList);
        adapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapterLocation);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the last entry navigates. navigating is set first so onStop keeps the tunnel
                // open. The AiCam_2 case sets the flag but replaces nothing.
                if (position == locationList.size() - 1) {
                    navigating = true;
                    FragmentManager fm = getFragmentManager();
                    switch (cameraGeneration) {
                        case "AiCam":
                            FragmentTransaction transaction = fm.beginTransaction();
                            // Passes the strings still held in settingValues rather than the
                            // edited JSON objects, so edits not yet copied by saveSettingsToMap do
                            // not reach the custom-name screen.
                            Fragment advSettingCustomNameFragment = AdvSettingCustomNameFragment.newInstance(cameraGeneration,
                                    settingValues.get("Device"),
                                    settingValues.get("Motion"),
                                    settingValues.get("Music"),
                                    settingValues.get("Record"),
                                    settingValues.get("DayNight"),
                                    settingValues.get("System"),
                                    settingValues.get("Viewerinfo"));
                            transaction.replace(R.id.container, advSettingCustomNameFragment, "AdvSettingDeviceCustomnameFragment");
                            transaction.commitAllowingStateLoss();
                            break;
                        case "AiCam_2":
                            break;
                        default:
                            break;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                //leave blank
            }
        });

        ledSwitch.setClickable(true);
        checkFwLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the firmware lookup. Its result arrives as 1002/10024, where the latest
                // version is compared with this camera's.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_checkfw), getString(R.string.progressdialog_msg_checkfw_wait));
                new FirmwareInfoTask(handler, "http://dl.example/pub/LiveUpdate/Release/Wireless/wlan_update_v2.zip").start();
            }
        });

        // Tapping the volume row toggles the slider row between visible and gone.
        speakerVolumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setSpeakerVolumeLayout.getVisibility() != View.VISIBLE) {
                    setSpeakerVolumeLayout.setVisibility(View.VISIBLE);
                } else {
                    setSpeakerVolumeLayout.setVisibility(View.GONE);
                }
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirrors the slider value as text. The value reaches the camera only when the
                // user saves.
                speakerVolumeText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        reportErrorLayout.setOnClickListener(new ReportErrorClickListener());

        // Spinner order must match the mode codes: entries 0, 1 and 2 stand for modes "1", "2" and
        // "3" in readSettingsFromUi and loadAiCamSettingsUi.
        ArrayAdapter<CharSequence> adapterNightVisionMode = ArrayAdapter.createFromResource(getActivity(), R.array.advsetting_daynight_mode_Spinner, android.R.layout.simple_spinner_item);
        adapterNightVisionMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nightVisionModeSpinner.setAdapter(adapterNightVisionMode);
        nightVisionModeSpinner.setOnItemSelectedListener(new NightVisionSpinnerListener());

        minLumenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                minLumenText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs last so all the listeners above are attached; the text labels follow as the loaders
        // set each slider.
        populateSettingsUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued worker results so none is handled after this point. MessageHandler also
        // returns early once getActivity() is null or finishing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the navigation flag each time, so a later onStop without navigation disconnects
        // again.
        navigating = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the local tunnel only when access is not remote and the user is not moving to
        // another screen of this flow.
        if (!remoteAccess && !navigating) {
            disconnectCamera();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Stops firmware polling so no status replies keep arriving for a screen that is gone.
        if (firmwareUpgrader != null) {
            firmwareUpgrader.stopMonitor();
        }
    }

    /*
    ****************************************
    * Public Methods
    ****************************************
    */

    public static AdvSettingGeneralFragment2 newInstance(String cameraGeneration,
                                                         String deviceSettings, String motionSettings,
                                                         String audioSettings, String recordSettings,
                                                         String daynightSettings, String systemSettings, String viewerSettings) {
        // Packs the eight setting strings under the keys that onCreate reads for the "AiCam" generation.
        // A null section is stored as null, and parsing it in onCreate then throws and is logged.
        AdvSettingGeneralFragment2 fragment = new AdvSettingGeneralFragment2();
        Bundle args = new Bundle();
        args.putString("AiCamGeneration", cameraGeneration);
        args.putString("Device", deviceSettings);
        args.putString("Motion", motionSettings);
        args.putString("Music", audioSettings);
        args.putString("Record", recordSettings);
        args.putString("DayNight", daynightSettings);
        args.putString("System", systemSettings);
        args.putString("Viewerinfo", viewerSettings);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets navigating, copies the edited JSON back into settingValues, and for "AiCam" replaces
     * this fragment with AdvancedSettingFragment2 built from those strings, so edits travel back
     * whether or not they were saved. For "AiCam_2" nothing is replaced. Always returns true, so
     * callers treat the event as consumed.
     */
    public boolean goBack() {
        navigating = true;
        saveSettingsToMap();
        FragmentManager fm = getFragmentManager();
        switch (cameraGeneration) {
            case "AiCam":
                FragmentTransaction transaction = fm.beginTransaction();
                Fragment advSettingFragment = AdvancedSettingFragment2.newInstanceWithSettings(cameraGeneration,
                        settingValues.get("Device"),
                        settingValues.get("Motion"),
                        settingValues.get("Music"),
                        settingValues.get("Record"),
                        settingValues.get("DayNight"),
                        settingValues.get("System"),
                        settingValues.get("Viewerinfo"));
                transaction.replace(R.id.container, advSettingFragment, "AdvSettingFragment");
                transaction.commitAllowingStateLoss();
                break;
            case "AiCam_2":
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Leaves the settings flow for the live view. It is used after connection or save failures and
     * after a firmware reboot, and setting navigating keeps onStop from closing the tunnel.
     */
    public boolean goToLiveview() {
        navigating = true;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment liveviewNightviewFragment = LiveviewFragment.newInstance(1);
        transaction.replace(R.id.container, liveviewNightviewFragment, "LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();
        return true;
    }


    /*
    ****************************************
    * Private Methods
    ****************************************
    */

    private boolean isDuplicateName(String name) {
        // Scans every known camera name and skips any entry equal to the current camera's name, so
        // keeping the name is not a clash. Example: names {u1: Den, u2: Hall} with current Den.
        // Choosing Hall returns true; choosing Den or any unused name returns false.
        for (String uid : appState.awsFoldernameMap.keySet()) {
            if (appState.awsFoldernameMap.get(uid).equals(appState.lastDeviceName))
                continue;
            if (appState.awsFoldernameMap.get(uid).equals(name))
                return true;
        }
        return false;
    }

    /**
     * Does nothing unless getView() is non-null. It selects the current name, shows the stored firmware
     * version, labels the volume maximum as 10 or 15, and hands off to the generation's loader.
     * Any exception, such as a null JSON object left by onCreate, is logged and leaves the remaining
     * views unset.
     */
    private void populateSettingsUi() {
        try {
            if (getView() != null) {
                TextView volumeMaxText = (TextView) getView().findViewById(R.id.advsetting_general_speakervolume_max);
                // The name is always found because onActivityCreated inserted it into locationList when it was
                // missing.
                locationSpinner.setSelection(locationList.indexOf(deviceName));
                fwVersionText.setText(appState.firmwareVersionMap.get(appState.currentDeviceKey));
                switch (cameraGeneration) {
                    case "AiCam":
                        volumeMaxText.setText(getString(R.string.advsetting_device_speakervolume_max, 10));
                        loadAiCamSettingsUi();
                        break;
                    case "AiCam_2":
                        volumeMaxText.setText(getString(R.string.advsetting_device_speakervolume_max, 15));
                        loadAiCam2Ui();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Writes the edited JSON objects back into settingValues so the next fragment receives current
     * values. Only the sections this screen edits are refreshed; the others keep their original
     * strings. A null object throws and skips the remaining copies for that generation.
     */
    private void saveSettingsToMap() {
        try {
            switch (cameraGeneration) {
                case "AiCam":
                    settingValues.put("Device", deviceJson.toString());
                    settingValues.put("Music", musicJson.toString());
                    settingValues.put("DayNight", dayNightJson.toString());
                    settingValues.put("System", systemJson.toString());
                    break;
                case "AiCam_2":
                    settingValues.put("basicCommand", basicCommandJson.toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Closes the TunnelManager connection; onStop calls this only for local access.
     */
    private void disconnectCamera() {
        TunnelManager.getInstance().scheduleHangup();
    }

    /**
     * Runs after the camera log upload succeeds (1002/10028). It appends phone model, SDK and app
     * versions to the report file that sendErrorReport wrote, zips the whole log directory into
     * the cache, and opens a mail chooser with that zip attached. Any failure before the chooser
     * is logged and no mail is offered.
     */
    private void sendFeedbackEmail() {
        try {
            LogUtil.appendLogFile("Phone model", LogUtil.getDeviceName(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
            LogUtil.appendLogFile("SDK version", LogUtil.getSdkVersion(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
            LogUtil.appendLogFile("APP version", LogUtil.getAppTag(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
            // Example: generation "AiCam_2" gives AiCam_2_log.zip in the cache directory.
            String targetFile = cameraGeneration + "_log.zip";
            LogUtil.zipDirectory(AiCamManager.logDir.getPath(), AiCamManager.cacheDir.getPath() + File.separator + targetFile);
            Uri uri = Uri.fromFile(new File(AiCamManager.cacheDir, targetFile));
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.setData(Uri.parse("mailto:feedback@support.example"));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Error report");
            // When no mail app can take the intent, the user sees a toast instead of a crash.
            try {
                startActivity(Intent.createChooser(intent, "Send Feedback:"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    private void sendErrorReport() {
        String targetURL;
        if (remoteAccess) {
            String camIp = "";
            try {
                // If the lookup throws, the host stays empty and the URL is built without one.
                camIp = appState.profileMap.get(appState.currentDeviceKey).getHost();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
            }
            String proto = (cameraGeneration.equals("AiCam_2")) ? "https://" : "http://";
            targetURL = proto + camIp;
        } else {
            targetURL = "http://127.0.0.1:" + appState.deviceStatus;
        }
        String params = null;
        switch (cameraGeneration) {
            case "AiCam":
                targetURL += "/capture_debug_log.tar";
                break;
            case "AiCam_2":
                targetURL += "/cgi-bin/gatherLog";
                params = "logType=all";
                break;
            default:
                break;
        }
        ErrorReportUploader worker = new ErrorReportUploader(buildRequestParams("GatherErrorReport", targetURL, params), handler);
        worker.start();
        // Writes the app's own log only after the upload has started. sendFeedbackEmail later
        // appends device details to this same file.
        LogUtil.dumpLogcat(LogUtil.getInstance().getLogFilter(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
    }

    /**
     * The second generation uses "on"/"off" for the LED and a volume from 0 to 15; any other LED
     * value leaves the switch unchanged. Night-vision rows are hidden because no DayNight section
     * is parsed for this generation.
     */
    private void loadAiCam2Ui() {
        try {
            switch (basicCommandJson.getString("cameraLedOnOff")) {
                case "on":
                    ledSwitch.setChecked(true);
                    break;
                case "off":
                    ledSwitch.setChecked(false);
                    break;
                default:
                    break;
            }
            speakerVolumeText.setText(basicCommandJson.getString("speakerVolume"));
            volumeSeekBar.setMax(15);
            // A non-numeric speakerVolume throws NumberFormatException, which this JSONException
            // catch does not take; populateSettingsUi's catch logs it instead.
            volumeSeekBar.setProgress(Integer.valueOf(basicCommandJson.getString("speakerVolume")));
            nightVisionModeLayout.setVisibility(View.INVISIBLE);
            minLumenLayout.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * The first generation uses "1"/"0" for the LED and a volume from 0 to 10. Night-vision mode
     * 1, 2 or 3 selects spinner position 0, 1 or 2. Only mode 1 shows the minimum-lumen slider,
     * and an unknown mode falls back to position 0 with the slider shown.
     */
    private void loadAiCamSettingsUi() {
        try {
            switch (systemJson.getString("solidGreenLed")) {
                case "1":
                    ledSwitch.setChecked(true);
                    break;
                case "0":
                    ledSwitch.setChecked(false);
                    break;
                default:
                    break;
            }
            speakerVolumeText.setText(musicJson.getString("vol"));
            volumeSeekBar.setMax(10);
            volumeSeekBar.setProgress(Integer.valueOf(musicJson.getString("vol")));

            nightVisionModeLayout.setVisibility(View.VISIBLE);
            // mode and low_threshold must be JSON strings. A numeric value fails the cast to
            // String and is caught only by populateSettingsUi.
            switch (Integer.valueOf((String) dayNightJson.get("mode"))) {
                case 1:
                    nightVisionModeSpinner.setSelection(0);
                    minLumenLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    nightVisionModeSpinner.setSelection(1);
                    minLumenLayout.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    nightVisionModeSpinner.setSelection(2);
                    minLumenLayout.setVisibility(View.INVISIBLE);
                    break;
                default:
                    nightVisionModeSpinner.setSelection(0);
                    minLumenLayout.setVisibility(View.VISIBLE);
            }
            // Example: low_threshold "35" puts the slider and its label at 35.
            int minLumen = Integer.valueOf((String) dayNightJson.get("low_threshold"));
            minLumenSeekBar.setProgress(minLumen);
            minLumenText.setText(String.valueOf(minLumen));
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Posts settings already collected from the UI. The base URL is the camera host when access is
     * remote (http for AiCam, https for AiCam_2), else the loopback tunnel port. AiCam sends four
     * JSON POSTs whose successes arrive separately as 1002/10022 and are joined by
     * monitorRunnable. AiCam_2 sends one form-encoded POST named saveSetting.
     */
    private void sendSettings() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_settingdata), getString(R.string.progressdialog_msg_settingdata));

        String proto;
        if (remoteAccess) {
            String camIp = "";
            try {
                camIp = appState.profileMap.get(appState.currentDeviceKey).getHost();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
            }
            switch (cameraGeneration) {
                case "AiCam":
                    proto = "http://";
                    break;
                case "AiCam_2":
                    proto = "https://";
                    break;
                default:
                    proto = "http://";
                    break;
            }
            proto = proto + camIp;
        } else {
            proto = "http://127.0.0.1:" + appState.deviceStatus;
        }

        switch (cameraGeneration) {
            case "AiCam":
                HashMap<String, String> postList = new HashMap<>();
                // Flags are cleared before any request starts, so a fast reply from this round
                // cannot be wiped out by a later reset.
                deviceDone = false; musicDone = false; systemDone = false; dayNightDone = false; //reset done flags
                postList.put("Device", proto + "/cgi-bin/device_name.cgi");
                postList.put("Music", proto + "/cgi-bin/player.cgi");
                postList.put("System", proto + "/cgi-bin/system.cgi");
                postList.put("DayNight", proto + "/cgi-bin/night_vision.cgi");
                ApiRequest workerDevice, workerAudio, workerSystem, workerDayNight;
                // Start order follows HashMap iteration and is not fixed. Completion is tracked
                // per task name, so the order does not matter.
                for (String postJobName : postList.keySet()) {
                    switch (postJobName) {
                        case "Device":
                            workerDevice = new ApiRequest(buildRequestParams(postJobName, postList.get(postJobName), deviceJson.toString()), handler);
                            workerDevice.startPost();
                            break;
                        case "Music":
                            workerAudio = new ApiRequest(buildRequestParams(postJobName, postList.get(postJobName), musicJson.toString()), handler);
                            workerAudio.startPost();
                            break;
                        case "System":
                            workerSystem = new ApiRequest(buildRequestParams(postJobName, postList.get(postJobName), systemJson.toString()), handler);
                            workerSystem.startPost();
                            break;
                        case "DayNight":
                            workerDayNight = new ApiRequest(buildRequestParams(postJobName, postList.get(postJobName), dayNightJson.toString()), handler);
                            workerDayNight.startPost();
                            break;
                        default:
                            break;
                    }
                }
                // The monitor polls on its own HandlerThread, so its pauses never block the thread
                // that sets the flags.
                HandlerThread ht = new HandlerThread("monitorPOST");
                ht.start();
                new Handler(ht.getLooper()).post(monitorRunnable);
                break;
            case "AiCam_2":
                // Outcomes for this request are handled in the "saveSetting" cases of the
                // handler's 10022 and 10023 branches.
                ApiRequest basicCmd = new ApiRequest(buildRequestParams("saveSetting",
                        proto + "/cgi-bin/basicCommand", buildBasicCommandQuery()), handler);
                basicCmd.startPost();
                break;
            default:
                break;
        }
    }

    /**
     * Packs the four values every worker here receives: generation, URL, the task name that routes
     * the reply, and the body or query. The last is null when there is none, as for AiCam error
     * reports.
     */
    private HashMap<String, String> buildRequestParams(String taskName, String requestUrl, String requestParams) {
        HashMap<String, String> params = new HashMap<>();
        params.put("generation", cameraGeneration);
        params.put("requestURL", requestUrl);
        params.put("taskname", taskName);
        params.put("requestParam", requestParams);
        return params;
    }

    /**
     * Joins the three basicCommand fields into a query string without further encoding; deviceName
     * is already encoded by collectAiCam2Settings. Example: on, Den%20Room and 7 give
     * cameraLedOnOff=on&deviceName=Den%20Room&speakerVolume=7. A missing key stops the string at
     * the fields appended so far.
     */
    private String buildBasicCommandQuery() {
        StringBuilder ret = new StringBuilder();
        try {
            ret.append("cameraLedOnOff").append("=").append(basicCommandJson.get("cameraLedOnOff")).append("&");
            ret.append("deviceName").append("=").append(basicCommandJson.get("deviceName")).append("&");
            ret.append("speakerVolume").append("=").append(basicCommandJson.get("speakerVolume"));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
        return ret.toString();
    }

    /**
     * Entry point for save, error report, and upgradeFWhint after a newer firmware is found. With
     * a remote connection it posts 1001/10011 to its own handler, so onTaskResult runs on the
     * handler's thread. Otherwise it passes the handler and task name to DeviceDiscoverTask.
     */
    private void dispatchTask(String taskToDo) {
        appState.refreshCurrentSsid();
        // currentConnType is read after updateNetworkState, so the choice reflects the present
        // network.
        if (appState.profileMap != null && appState.preSsid.equals(appState.preferSsid)) {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10011;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskToDo);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            DeviceDiscoverTask discoverTask = new DeviceDiscoverTask(handler, taskToDo);
            discoverTask.start();
        }
    }

    /**
     * With remote access it offers the upgrade: accepting shows progress and starts a new
     * FwUpgradeMonitor, whose steps report through the handler. Over the tunnel it shows only an
     * informational message with OK, so no upgrade can start from there.
     */
    private void showUpgradeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            if (remoteAccess) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(getString(R.string.alertdialog_msg_fwupgration));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_upgradefw),
                                getString(R.string.progressdialog_loading));
                        lastFwProgress = 0;
                        firmwareUpgrader = new FwUpgradeMonitor(cameraGeneration, handler);
                        // AiCam starts with OTA download step 1 (ota.cgi); AiCam_2 with liveUpdate.
                        if (cameraGeneration.equals("AiCam"))
                            firmwareUpgrader.notifyDownloadStep1();
                        else
                            firmwareUpgrader.startUpgrade();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_decline), dialogClickListener);
            } else {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(getString(R.string.alertdialog_msg_fwupgration_tunnel));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogClickListener);
            }
            alertDialog.show();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Shown when the lookup finds no newer firmware; it replaces any open dialog and closes the
     * progress dialog.
     */
    private void showLatestFirmwareDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        try {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.alertdialog_msg_latestfw));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogClickListener);
            alertDialog.show();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Copies spinner, switch and slider values into the first-generation JSON objects before
     * sendSettings posts them. Each field has its own try, so one failure does not stop the
     * others.
     */
    private void readSettingsFromUi() {
        //name and location
        try {
            // URLEncoder writes spaces as +, which is replaced by %20. Example: "Living Room"
            // becomes Living%20Room, and applyDeviceName decodes it back.
            encodedDeviceName = URLEncoder.encode(locationSpinner.getSelectedItem().toString(), "UTF-8").replace("+", "%20");
            deviceJson.put("device_name", encodedDeviceName);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }

        //led_mode
        try {
            if (ledSwitch.isChecked()) {
                systemJson.put("solidGreenLed", "1");
            } else {
                systemJson.put("solidGreenLed", "0");
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }

        //vol
        try {
            musicJson.put("vol", String.valueOf(volumeSeekBar.getProgress()));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }

        //daynight
        try {
            // Matches the selected label against the same resource array the adapter uses. A label
            // that matches none leaves mode unchanged. The threshold is always written, even when
            // its row is hidden.
            String[] modes = getResources().getStringArray(R.array.advsetting_daynight_mode_Spinner);
            String mode = nightVisionModeSpinner.getSelectedItem().toString();
            if (mode.equalsIgnoreCase(modes[0]))
                dayNightJson.put("mode", "1");
            else if (mode.equalsIgnoreCase(modes[1]))
                dayNightJson.put("mode", "2");
            else if (mode.equalsIgnoreCase(modes[2]))
                dayNightJson.put("mode", "3");
            dayNightJson.put("low_threshold", String.valueOf(minLumenSeekBar.getProgress()));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Second-generation counterpart of readSettingsFromUi: writes the encoded name, "on"/"off" and
     * the volume into basicCommandJson for buildBasicCommandQuery.
     */
    private void collectAiCam2Settings() {
        //name
        try {
            encodedDeviceName = URLEncoder.encode(locationSpinner.getSelectedItem().toString(), "UTF-8").replace("+", "%20");
            basicCommandJson.put("deviceName", encodedDeviceName);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }

        //led_mode
        try {
            if (ledSwitch.isChecked()) {
                basicCommandJson.put("cameraLedOnOff", "on");
            } else {
                basicCommandJson.put("cameraLedOnOff", "off");
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }

        //vol
        try {
            basicCommandJson.put("speakerVolume", String.valueOf(volumeSeekBar.getProgress()));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Sets capture_pic to 1 in the debug-log request body. onActivityCreated creates captureDebugJson fresh, so
     * repeated calls only overwrite the key.
     */
    private void setCapturePicParam() {
        try {
            captureDebugJson.put("capture_pic", 1);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Runs after a Device POST or a full save succeeds. It decodes the name stored in the JSON and
     * pushes it into currentName, the camera object and cameraNames, so isDuplicateName and the
     * lists refreshed by MainActivity.refreshAdapters see it. One AiCam save can call it twice,
     * and the second call writes the same name.
     */
    private void applyDeviceName() {
        try {
            String deviceName = "";
            switch (cameraGeneration) {
                case "AiCam":
                    deviceName = deviceJson.get("device_name").toString();
                    break;
                case "AiCam_2":
                    deviceName = basicCommandJson.get("deviceName").toString();
                    break;
                default:
                    break;
            }
            deviceName = URLDecoder.decode(deviceName, "UTF-8");
            appState.lastDeviceName = deviceName;
            appState.deviceInfoMap.get(appState.currentDeviceKey).setName(deviceName);
            appState.awsFoldernameMap.put(appState.currentDeviceKey, deviceName);
            MainActivity.refreshAdapters();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Tunnel path. If TunnelManager has no connection for cameraId, it shows a connecting dialog
     * and gives the handler and task name to setTask before connect. Otherwise it posts
     * 1001/10013, so runConnectedTask handles the task right away.
     */
    private void connectAndRun(String taskname) {
        TunnelManager tm = TunnelManager.getInstance();
        // Connect first if not connected yet
        if (!tm.hasTunnel(appState.lastDeviceId)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.progressdialog_title_conntocam),
                    getString(R.string.progressdialog_loading));
            tm.setup(handler, taskname, appState.lastDeviceId);
            tm.scheduleMakeCall();
        } else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskname);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Routes a task after the network checks. Remote: saveSetting reads the UI and then sends.
     * setReporterrorParam first asks an AiCam to capture a debug log, and that success later
     * triggers sendErrorReport; an AiCam_2 uploads directly. upgradeFWhint shows the dialog.
     * Local: upgradeFWhint still shows the dialog, which only informs; every other task goes
     * through connectAndRun.
     */
    private void onTaskResult(String taskname) {
        remoteAccess = appState.profileMap.containsKey(appState.currentDeviceKey) && appState.profileMap.get(appState.currentDeviceKey).getSsid().equals(appState.preferSsid);
        if (remoteAccess) {
            switch (taskname) {
                case "saveSetting":
                    switch (cameraGeneration) {
                        case "AiCam":
                            readSettingsFromUi();
                            break;
                        case "AiCam_2":
                            collectAiCam2Settings();
                            break;
                        default:
                            break;
                    }
                    sendSettings();
                    break;
                case "setReporterrorParam":
                    switch (cameraGeneration) {
                        case "AiCam":
                            sendDebugLogRequest();
                            break;
                        case "AiCam_2":
                            sendErrorReport();
                            break;
                        default:
                            break;
                    }
                    break;
                case "upgradeFWhint":
                    showUpgradeDialog();
                    break;
                default:
                    break;
            }
        } else {
            switch (taskname) {
                case "upgradeFWhint":
                    showUpgradeDialog();
                    break;
                default:
                    connectAndRun(taskname);
                    break;
            }
        }
    }

    /**
     * First step of the AiCam error report. It POSTs captureDebugJson under setReporterrorParam;
     * success in 10022 calls sendErrorReport, and failure in 10023 shows the connection-failure
     * dialog. Unlike sendErrorReport, it always uses http.
     */
    private void sendDebugLogRequest() {
        setCapturePicParam();
        String targetURL;
        if (remoteAccess) {
            String camIp = "";
            try {
                camIp = appState.profileMap.get(appState.currentDeviceKey).getHost();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingGeneralFragment2.class.getSimpleName() + "] " + e.toString());
            }
            targetURL = "http://" + camIp + "/cgi-bin/capture_debug_log.cgi";
        } else {
            targetURL = "http://127.0.0.1:" + appState.deviceStatus + "/cgi-bin/capture_debug_log.cgi";
        }
        ApiRequest worker = new ApiRequest(buildRequestParams("setReporterrorParam", targetURL, captureDebugJson.toString()), handler);
        worker.startPost();
    }

    /**
     * Clears the four flags so the 10059 handler sees none done and picks the general failure
     * text.
     */
    private void resetMonitorFlags() {
        deviceDone = false;
        musicDone = false;
        systemDone = false;
        dayNightDone = false;
    }

    // Waits until all four POST requests have succeeded, or reports a timeout
    private Runnable monitorRunnable = new Runnable() {

        // The count starts at 0 and pausing continues while it is at most 60. That allows up to 61
        // pauses of 500 ms, about 30.5 s, before the timeout message.
        private static final int MAX_RETRY_COUNT = 60;

        @Override
        public void run() {
            int retryCount = 0;
            while (true) {
                // Stop when the thread is interrupted
                if (Thread.currentThread().isInterrupted())
                    break;
                // Both outcomes post code 1005 with no data. arg1 10057 reaches the default
                // branch, which closes progress and applies the name; 10059 shows the failure
                // dialog.
                if (deviceDone && musicDone && systemDone && dayNightDone) {
                    try {
                        Message msg = Message.obtain();
                        msg.what = 1005;
                        msg.arg1 = 10057;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                    }
                } else if (retryCount <= MAX_RETRY_COUNT) {
                    try {
                        retryCount++;
                        // wait needs the runnable's own monitor, hence the synchronized block;
                        // here it works as a 500 ms pause between polls.
                        synchronized (this) {
                            wait(500);
                        }
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                    }
                    continue;
                } else {//setting_view time out
                    Message msg = Message.obtain();
                    msg.what = 1005;
                    msg.arg1 = 10059;
                    handler.sendMessage(msg);
                }
                // Interrupting its own thread and breaking ends the loop after one report, so each
                // save sends either success or timeout, never both.
                Thread.currentThread().interrupt();
                break;
            }
            // Ends the monitor's looper thread once the report has been sent.
            ((HandlerThread) Thread.currentThread()).quit();
        }
    };

    /**
     * Consumes the back key's down event and runs goBack on any other action of that key, so one
     * press navigates once. It then returns false, leaving that event unconsumed.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    return true;
                else {
                    goBack();
                }
            }
            return false;
        }
    };

    /*
  ****************************************
  * Inner Class
  ****************************************
  */

    private class NightVisionSpinnerListener implements AdapterView.OnItemSelectedListener {
        /**
         * Read when the listener is built in onActivityCreated. Entries are compared by label, ignoring case, in
         * the same order as the spinner adapter.
         */
        String[] modes = getResources().getStringArray(R.array.advsetting_daynight_mode_Spinner);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only the first mode shows the minimum-lumen slider, and only for AiCam; AiCam_2
            // keeps it hidden, matching the loaders.
            String mode = parent.getItemAtPosition(position).toString();
            if (mode.equalsIgnoreCase(modes[0])) {
                try {
                    switch (cameraGeneration) {
                        case "AiCam":
                            minLumenLayout.setVisibility(View.VISIBLE);
                            break;
                        case "AiCam_2":
                            minLumenLayout.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + NightVisionSpinnerListener.class.getSimpleName() + "] " + e.toString());
                }
            } else if (mode.equalsIgnoreCase(modes[1])) {
                try {
                    minLumenLayout.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + NightVisionSpinnerListener.class.getSimpleName() + "] " + e.toString());
                }
            } else if (mode.equalsIgnoreCase(modes[2])) {
                try {
                    minLumenLayout.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + NightVisionSpinnerListener.class.getSimpleName() + "] " + e.toString());
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * Starts the error report: shows a gathering dialog and dispatches setReporterrorParam, which
     * ends in a feedback email (1002/10028) or a connection-failure dialog.
     */
    private class ReportErrorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.progressdialog_title_gatheringdata),
                    getString(R.string.progressdialog_loading));
            try {
                dispatchTask("setReporterrorParam");
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + ReportErrorClickListener.class.getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * Routes every worker's replies on this handler's thread, keyed by msg.what and then msg.arg1.
     * It keeps only a WeakReference, so queued messages do not keep the fragment alive. Codes:
     * 1001 dispatch and connection results, 1002 HTTP request results, 1004 the post-upgrade
     * version check, and 1005 save and reboot outcomes.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<AdvSettingGeneralFragment2> activityRef;

        public MessageHandler(AdvSettingGeneralFragment2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdvSettingGeneralFragment2 activity = activityRef.get();
            // Late replies are dropped once the fragment is collected or getActivity() is null or finishing,
            // so no dialog is built for a screen that is gone.
            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1001:
                    switch (msg.arg1) {
                        case 10011: {
                            // Refreshes network state before onTaskResult, so its remoteAccess
                            // recomputation sees the current connection.
                            activity.appState.savePreferSsid();
                            Bundle data = msg.getData();
                            String taskname = data.getString("taskname", "");
                            activity.onTaskResult(taskname);
                            break;
                        }
                        case 10013:
                            runConnectedTask(msg.getData().getString("taskname", ""));
                            break;
                        case 10014:
                            // Connection failure: the dialog cannot be cancelled, and its only
                            // button leads to the live view.
                            if (activity.alertDialog.isShowing()){
                                activity.alertDialog.dismiss();
                            }
                            activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                            activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                            activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                            activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.goToLiveview();
                                }
                            });
                            activity.alertDialog.setCancelable(false);
                            activity.alertDialog.show();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1004:
                    // Saves the reported firmware info, then compares it with the latest known
                    // version. If the camera is not older, the upgrade counts as done and the
                    // stored version is set to the latest; otherwise the failure dialog appears.
                    // The version label changes only when OK is pressed.
                    if (msg.arg1 == 10049) {
                        boolean newVersion = false;
                        activity.appState.updateDeviceList(msg.getData());
                        activity.firmwareUpgrader.stopMonitor();
                        String latestFwVersion = "";
                        if (activity.appState.shareCodeMap.containsKey(activity.cameraGeneration)) {
                            latestFwVersion = activity.appState.shareCodeMap.get(activity.cameraGeneration);
                        }
                        newVersion = activity.appState.isNewerVersion(latestFwVersion, activity.appState.firmwareVersionMap.get(activity.appState.currentDeviceKey));
                        if(!newVersion) {
                            activity.appState.firmwareVersionMap.put(activity.appState.currentDeviceKey, activity.appState.shareCodeMap.get(activity.cameraGeneration));
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                            if (activity.alertDialog.isShowing()) {
                                activity.alertDialog.dismiss();
                            }
                            activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                            activity.alertDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw_succ));
                            activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_latestfw));
                            activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.fwVersionText.setText(activity.appState.shareCodeMap.get(activity.cameraGeneration));
                                }
                            });
                            activity.alertDialog.show();
                        }else{
                            String TAG = "[" + MessageHandler.class.getSimpleName() + "] upgrade fail";
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                            if (activity.alertDialog.isShowing()) {
                                activity.alertDialog.dismiss();
                            }
                            activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                            activity.alertDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw_fail));
                            activity.alertDialog.setMessage(activity.getString(R.string.progressdialog_msg_upgradefw_fail));
                            activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), activity.dialogClickListener);
                            activity.alertDialog.show();
                        }
                    }
                    break;
                case 1002:
                    switch (msg.arg1) {
                        case 10021: {
                            String taskName = msg.getData().getString("GETtaskname", "");
                            String status = "";
                            switch (taskName) {
                                case "FWdownloadProgress":
                                    // Handled only while the upgrader still reports progress; once
                                    // the camera enters "upgrading", reporting is off and these
                                    // updates are dropped. Example: "62.5%" parses to 62.5 and is
                                    // shown only if above lastFwProgress. An empty value stays 0.0
                                    // and is never shown.
                                    if (activity.firmwareUpgrader.isReportingProgress() && activity.progressDialog != null) {
                                        Double progress = 0.0;
                                        if (msg.getData().getString("progress", "").length() > 0) {
                                            progress = Double.valueOf(msg.getData().getString("progress", "").replace("%", ""));
                                            String TAG = "[" + MessageHandler.class.getSimpleName() + "] FWdownloadProgress: " + progress;
                                        }
                                        if (progress > activity.lastFwProgress) {
                                            activity.progressDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw_download));
                                            activity.progressDialog.setMessage(activity.getString(R.string.progressdialog_msg_upgradefw_downloading_status, msg.getData().getString("progress", "")));
                                            activity.lastFwProgress = progress;
                                        }
                                    }
                                    break;
                                case "FWupgradeStatus":
                                    try {
                                        JSONObject jsonObject = new JSONObject(msg.getData().getString("responseJSON", ""));
                                        if (jsonObject.has("status")) {
                                            status = jsonObject.get("status").toString();
                                        }
                                        // "downloading" needs no change. "upgrading" switches the
                                        // dialog text. "none" means the upgrade finished. Any
                                        // other status is a failure. The last two end the upgrade.
                                        if (status.equals("downloading")) {
                                            String TAG = "[" + getClass().getSimpleName() + "] Downloading firmware";
                                        } else if (status.equals("upgrading")) {
                                            activity.firmwareUpgrader.setReportProgress(false);
                                            activity.progressDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw));
                                            activity.progressDialog.setMessage(activity.getString(R.string.progressdialog_msg_upgradefw_upgrading));
                                        } else if (status.equals("none")) {
                                            // The isRunning check lets only the first terminal
                                            // reply show a dialog; repeated status replies after
                                            // that are ignored.
                                            if (!activity.firmwareUpgrader.isRunning())
                                                break;
                                            activity.firmwareUpgrader.setRunning(false);
                                            activity.firmwareUpgrader.stopMonitor();
                                            activity.appState.firmwareVersionMap.put(activity.appState.currentDeviceKey, activity.appState.shareCodeMap.get(activity.cameraGeneration));
                                            if (activity.progressDialog != null)
                                                activity.progressDialog.dismiss();
                                            if (activity.alertDialog.isShowing())
                                                activity.alertDialog.dismiss();
                                            activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                                            activity.alertDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw_succ));
                                            activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_latestfw));
                                            activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.fwVersionText.setText(activity.appState.shareCodeMap.get(activity.cameraGeneration));
                                                }
                                            });
                                            activity.alertDialog.show();
                                        } else {
                                            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Upgrade firmware fail: " + status);
                                            if (!activity.firmwareUpgrader.isRunning())
                                                break;
                                            activity.firmwareUpgrader.setRunning(false);
                                            activity.firmwareUpgrader.setReportProgress(false);
                                            if (activity.progressDialog != null) {
                                                activity.progressDialog.dismiss();
                                            }
                                            activity.firmwareUpgrader.stopMonitor();
                                            if (activity.alertDialog.isShowing())
                                                activity.alertDialog.dismiss();
                                            activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                                            activity.alertDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw_fail));
                                            activity.alertDialog.setMessage(activity.getString(R.string.progressdialog_msg_upgradefw_fail));
                                            activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), activity.dialogClickListener);
                                            activity.alertDialog.show();
                                        }
                                    } catch (Exception e) {
                                        Log.e("AiCam_Debug", "[" + MessageHandler.class.getSimpleName() + "] " + e.toString());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 10022: {
                            try {
                                Bundle data = msg.getData();
                                String taskname = data.getString("POSTtaskname", "");
                                switch (taskname) {
                                    // Successful POST, routed by task name. Each of the four AiCam
                                    // sections only sets its flag, and Device also applies the
                                    // name at once; monitorRunnable reports the combined result.
                                    case "Device":
                                        activity.deviceDone = true;
                                        activity.applyDeviceName();
                                        break;
                                    case "Music":
                                        activity.musicDone = true;
                                        break;
                                    case "System":
                                        activity.systemDone = true;
                                        break;
                                    case "DayNight":
                                        activity.dayNightDone = true;
                                        break;
                                    // AiCam_2 saves with one POST, so its success goes straight to
                                    // the default branch of 1005/10057.
                                    case "saveSetting":
                                        Message doneMsg = Message.obtain();
                                        doneMsg.what = 1005;
                                        doneMsg.arg1 = 10057;
                                        activity.handler.sendMessage(doneMsg);
                                        break;
                                    case "OTAdownload_step1":
                                        activity.firmwareUpgrader.notifyDownloadStep2();
                                        break;
                                    // Resets the retry count, then falls through to start
                                    // monitoring just as step 2 does.
                                    case "startUpgradeNightviewFW":
                                        activity.firmwareUpgrader.setRetryCount(0);
                                        // fall through
                                    case "OTAdownload_step2":
                                        activity.firmwareUpgrader.startMonitor();
                                        break;
                                    // Night-vision firmware poll reply. It cancels the pending
                                    // timer, then either shows download progress and keeps
                                    // polling, or counts a retry and polls again when the status
                                    // is not Downloading. Past 99 percent it calls notifyUi with
                                    // "wait_upgrade", the task name the 1005/10057 branch handles.
                                    case "NightviewFWupgradeStatus":
                                        activity.firmwareUpgrader.cancelTimer();
                                        JSONObject jsonObject = new JSONObject(msg.getData().getString("responseJSON", ""));
                                        String status = "";
                                        if (jsonObject.has("updateStatus")) {
                                            status = jsonObject.get("updateStatus").toString();
                                        }
                                        if (status.equals("Downloading")) {
                                            String progressStr = jsonObject.get("updatePercentage").toString();
                                            Double progress = Double.valueOf(progressStr.replace("%", ""));
                                            if(progress>activity.lastFwProgress){
                                                activity.progressDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw_download));
                                                activity.progressDialog.setMessage(activity.getString(R.string.progressdialog_msg_upgradefw_downloading_status, progressStr));
                                                activity.lastFwProgress = progress;
                                            }
                                            String TAG = "[" + getClass().getSimpleName() + "] fwUpdateprogress: " + activity.lastFwProgress;
                                            // Download finished
                                            if (activity.lastFwProgress > 99) {
                                                // Example: 99.5 moves on to the upgrade wait, while
                                                // 99 resets the retries and keeps polling.
                                                activity.firmwareUpgrader.notifyUi("wait_upgrade");
                                            } else {
                                                activity.firmwareUpgrader.setRetryCount(0);
                                                activity.firmwareUpgrader.scheduleNextCheck();
                                            }
                                        } else {
                                            activity.firmwareUpgrader.setRetryCount(activity.firmwareUpgrader.getRetryCount() + 1);
                                            activity.firmwareUpgrader.scheduleNextCheck();
                                        }
                                        break;
                                    // The AiCam debug-log capture succeeded; the logs can now be
                                    // uploaded.
                                    case "setReporterrorParam":
                                        activity.sendErrorReport();
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                Log.e("AiCam_Debug", "[" + MessageHandler.class.getSimpleName() + "] " + e.toString());
                                // A reply that can't be read counts as a retry, so polling goes on.
                                if ("NightviewFWupgradeStatus".equals(msg.getData().getString("POSTtaskname", ""))) {
                                    activity.firmwareUpgrader.setRetryCount(activity.firmwareUpgrader.getRetryCount() + 1);
                                    activity.firmwareUpgrader.scheduleNextCheck();
                                }
                            }
                            break;
                        }
                        // Failed request. The listed tasks show the connection-failure dialog.
                        // saveSetting clears the flags and posts 10059, so the general failure
                        // text is chosen. Unlisted task names, such as the four AiCam sections,
                        // are ignored here, and their save ends through monitorRunnable's timeout.
                        case 10023: {
                            Bundle data = msg.getData();
                            String taskname = data.getString("taskname", "");
                            switch (taskname) {
                                case "GatherErrorReport":
                                case "OTAdownload_step1":
                                case "OTAdownload_step2":
                                case "startUpgradeNightviewFW":
                                case "setReporterrorParam":
                                    if (activity.progressDialog != null) {
                                        activity.progressDialog.dismiss();
                                    }
                                    if (activity.alertDialog.isShowing()) {
                                        activity.alertDialog.dismiss();
                                    }
                                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                                    activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                                    activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), activity.dialogClickListener);
                                    activity.alertDialog.show();
                                    break;
                                case "saveSetting":
                                    if (activity.progressDialog != null) {
                                        activity.progressDialog.dismiss();
                                    }
                                    activity.resetMonitorFlags();
                                    Message m = Message.obtain();
                                    m.what = 1005;
                                    m.arg1 = 10059;
                                    activity.handler.sendMessage(m);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Firmware lookup result. It stores both generations' latest versions,
                        // then dispatches upgradeFWhint when isNewerVersion finds the latest newer
                        // than this camera's; otherwise it shows the up-to-date dialog. getString
                        // with a default of "" does not return null, so both entries are always
                        // written.
                        case 10024: {
                            if (msg.getData().getString("AiCam", "") != null) {
                                activity.appState.shareCodeMap.put("AiCam", msg.getData().getString("AiCam", ""));
                            }
                            if (msg.getData().getString("AiCam_2", "") != null) {
                                activity.appState.shareCodeMap.put("AiCam_2", msg.getData().getString("AiCam_2", ""));
                            }
                            String latestFwVersion = "";
                            if (activity.appState.shareCodeMap.containsKey(activity.cameraGeneration)) {
                                latestFwVersion = activity.appState.shareCodeMap.get(activity.cameraGeneration); // get latest fw version
                            }
                            if (activity.appState.isNewerVersion(latestFwVersion, activity.appState.firmwareVersionMap.get(activity.appState.currentDeviceKey))) {// Current fw version is not latest.
                                activity.dispatchTask("upgradeFWhint");
                            } else {// Current fw version is latest.
                                activity.showLatestFirmwareDialog();
                            }
                            break;
                        }
                        // Log upload finished; the next step is the feedback email.
                        case 10028:
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                            activity.sendFeedbackEmail();
                            break;
                        // Shows the caexception message in place of any open dialog and ends the
                        // progress dialog.
                        case 100213:
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                            if (activity.alertDialog.isShowing()) {
                                activity.alertDialog.dismiss();
                            }
                            activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                            activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_caexception));
                            activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), activity.dialogClickListener);
                            activity.alertDialog.show();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1005:
                    switch (msg.arg1) {
                        case 10057: {
                            Bundle data = msg.getData();
                            String taskname = data.getString("taskname", "");
                            switch (taskname) {
                                // Download done: switches to the upgrading text and starts waiting
                                // for the camera to reboot.
                                case "wait_upgrade":
                                    activity.progressDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw));
                                    activity.progressDialog.setMessage(activity.getString(R.string.progressdialog_msg_upgradefw_upgrading));
                                    activity.firmwareUpgrader.startRebootWait();
                                    break;
                                // The reboot wait is over: stops the monitor and reports
                                // completion, and OK leads to the live view.
                                case "wait_reboot":
                                    activity.firmwareUpgrader.stopMonitor();
                                    if (activity.progressDialog != null) {
                                        activity.progressDialog.dismiss();
                                    }
                                    if (activity.alertDialog.isShowing()) {
                                        activity.alertDialog.dismiss();
                                    }
                                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                                    activity.alertDialog.setTitle(activity.getString(R.string.progressdialog_title_upgradefw_finish));
                                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_fwupgradefinish));
                                    activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.goToLiveview();
                                        }
                                    });
                                    activity.alertDialog.show();
                                    break;
                                // Any other task name, including the empty one from
                                // monitorRunnable or the AiCam_2 save, means the save succeeded:
                                // close the progress dialog and apply the new name.
                                default:
                                    if (activity.progressDialog != null) {
                                        activity.progressDialog.dismiss();
                                    }
                                    activity.applyDeviceName();
                                    break;
                            }
                            break;
                        }
                        // Save failure or timeout. Example: with Device done and the others not,
                        // isAllDone is false and settingfail_2 is shown. With none done, or flags
                        // reset by the 10023 branch, settingfail is shown.
                        case 10059:
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                            if (activity.alertDialog.isShowing()) {
                                activity.alertDialog.dismiss();
                            }
                            activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                            activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                            activity.alertDialog.setMessage(activity.getString(isAllDone() ? R.string.alertdialog_msg_settingfail : R.string.alertdialog_msg_settingfail_2));
                            activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.goToLiveview();
                                }
                            });
                            activity.alertDialog.setCancelable(false);
                            activity.alertDialog.show();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs a task once the tunnel to the camera is connected
        private void runConnectedTask(String taskname) {
            AdvSettingGeneralFragment2 activity = activityRef.get();
            // Same routing as the remote branch of onTaskResult, without upgradeFWhint, which
            // onTaskResult handles before any connection is made.
            switch (taskname) {
                case "saveSetting":
                    switch (activity.cameraGeneration) {
                        case "AiCam":
                            activity.readSettingsFromUi();
                            break;
                        case "AiCam_2":
                            activity.collectAiCam2Settings();
                            break;
                        default:
                            break;
                    }
                    activity.sendSettings();
                    break;
                case "setReporterrorParam":
                    switch (activity.cameraGeneration) {
                        case "AiCam":
                            activity.sendDebugLogRequest();
                            break;
                        case "AiCam_2":
                            activity.sendErrorReport();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // True when none of the POST requests has succeeded
        private boolean isAllDone() {
            // Runs on the handler's thread after the monitor or a failure message has posted
            // 10059, so the flags hold their final state for this save.
            AdvSettingGeneralFragment2 activity = activityRef.get();
            return !activity.deviceDone && !activity.musicDone && !activity.systemDone && !activity.dayNightDone;
        }
    }

}
