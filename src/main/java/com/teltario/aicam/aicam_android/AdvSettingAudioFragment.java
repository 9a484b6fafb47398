/*
 * Shows and edits a camera's audio detection setting (an on/off switch and a minimum decibel
 * threshold) and a live reading of the current sound level. The code serves two generations,
 * "AiCam" and "AiCam_2". They differ in which JSON section is edited, its key names, the threshold
 * range and the request paths. Saving runs from the menu through submitSave and
 * AudioMessageHandler to dispatchTask, which posts either straight to the camera's LAN address or
 * through a TunnelManager tunnel on the loopback host; every request reports back to the same
 * resultHandler. While the screen is resumed, a background HandlerThread fetches the sound level
 * in a loop, and leaving stores the edited JSON back into the parameter map, which for AiCam is
 * handed to AdvancedSettingFragment2.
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
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

/**
 * Its state is shared between the UI thread and the polling thread, and it is filled in lifecycle
 * order: onCreate parses the arguments, onCreateView finds the widgets, onActivityCreated fills
 * them, and onResume starts polling.
 */
public class AdvSettingAudioFragment extends Fragment{
    // Audio Fragment
    private String generation;
    private AiCamManager appModel = null;

    private SwitchCompat audioSwitch;
    private TextView minDbValue;
    private SeekBar dbSeekBar;
    private TextView nowDbValue;
    private ProgressBar nowDbProgress;

    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    /**
     * Holds the raw JSON string of each settings section, keyed by section name; only the section
     * parsed into settingsJson is edited here, and the rest are carried along so goBack can pass
     * them on.
     */
    private HashMap<String, String> requestParams;
    /**
     * Parsed from the "Motion" section for AiCam or the "audioAlarm" section for AiCam_2; the load
     * methods copy it into the widgets and the save methods copy the widgets back into it.
     */
    private JSONObject settingsJson;
    /**
     * True when the current device's stored profile SSID equals preferSsid. Requests then go to
     * the profile address; otherwise they go through the tunnel, and onStop hangs the tunnel up
     * only when this is false.
     */
    private boolean useLocalAddress;
    /**
     * Set by goBack and showLiveview so that the onStop caused by replacing this screen keeps the
     * tunnel open; onResume clears it.
     */
    private boolean navigating;
    /**
     * Volatile because soundPoller compares it with its own thread on the polling thread, while
     * startSoundMonitor assigns a new thread on the UI thread.
     */
    private volatile HandlerThread soundThread;
    private Handler soundHandler;
    /**
     * Written on the UI thread and read on every pass of the poller loop, so it is volatile;
     * clearing it ends the loop at the next check.
     */
    private volatile boolean polling;
    /**
     * Receives the results of discovery, tunnel setup and HTTP requests; it is created on the UI
     * thread in onActivityCreated, so its messages are handled there.
     */
    private Handler resultHandler;
    /**
     * Passed as the OK action of the failure dialog shown for data message 10023.
     */
    private DialogInterface.OnClickListener retryListener;

    /**
     * Packs the generation and seven section strings into the arguments, under the keys that
     * onCreate reads back in its AiCam branch; fragment1 to fragment7 map to Device, Motion,
     * Music, Record, DayNight, System and Viewerinfo in that order.
     */
    public static AdvSettingAudioFragment newInstance(String generation, String fragment1, String fragment2, String fragment3, String fragment4, String fragment5, String fragment6, String fragment7){
        AdvSettingAudioFragment mfragment = new AdvSettingAudioFragment();
        Bundle args = new Bundle();
        args.putString("AiCamGeneration", generation);
        args.putString("Device", fragment1);
        args.putString("Motion", fragment2);
        args.putString("Music", fragment3);
        args.putString("Record", fragment4);
        args.putString("DayNight", fragment5);
        args.putString("System", fragment6);
        args.putString("Viewerinfo", fragment7);
        mfragment.setArguments(args);
        return mfragment;
    }

    /**
     * Reads the current device's generation again from the manager, overwriting the value taken
     * from the arguments in onCreate, and sets the threshold range and initial values. It needs the view,
     * so it has to run after onCreateView.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Intercept the back key so it returns to the advanced settings.
        if (getView() != null) {
            // The view must be focusable and hold focus, otherwise key events never reach
            // keyListener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        appModel = AiCamManager.getInstance();
        generation = appModel.deviceInfoMap.get(appModel.currentDeviceKey).getGeneration();

        // Created here so the handler cases can call isShowing on it before they replace it with a
        // new dialog.
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        resultHandler = new AudioMessageHandler(this);
        getActivity().setTitle(getString(R.string.advsetting_audio_actionbar_title));

        // Example: a device whose profile SSID equals preferSsid gives true; a device with no
        // profile entry gives false without any SSID being read.
        useLocalAddress = (appModel.profileMap.containsKey(appModel.currentDeviceKey))? ((appModel.profileMap.get(appModel.currentDeviceKey).getSsid().equals(appModel.preferSsid))? true : false ): false;

        // For AiCam the label is progress plus 30, so progress 20 shows 50; for AiCam_2 progress
        // and threshold are equal. The switch reads generation each time the callback fires, and
        // it also fires when the load methods move the bar.
        dbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch(generation) {
                    case "AiCam":
                        minDbValue.setText(String.valueOf(progress + 30));
                        break;
                    case "AiCam_2":
                        minDbValue.setText(String.valueOf(progress));
                        break;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }

            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Must come after settingsJson is parsed in onCreate, because it fills the switch, bar and labels
        // from that JSON.
        setupDbRange();

    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            generation = getArguments().getString("AiCamGeneration");
            // Without an AiCamGeneration argument, the generation is taken from the current device
            // in AiCamManager.
            if(generation == null){
                appModel = AiCamManager.getInstance();
                generation = appModel.deviceInfoMap.get(appModel.currentDeviceKey).getGeneration();
            }
            // A failure here, such as an unparsable section string, is only logged and leaves
            // settingsJson null, so the load methods later log an error instead of filling the
            // widgets.
            try {
                requestParams = new HashMap<>();
                switch (generation) {
                    case "AiCam":
                        requestParams.put("Device", getArguments().getString("Device"));
                        requestParams.put("Motion", getArguments().getString("Motion"));
                        requestParams.put("Music", getArguments().getString("Music"));
                        requestParams.put("Record", getArguments().getString("Record"));
                        requestParams.put("DayNight", getArguments().getString("DayNight"));
                        requestParams.put("System", getArguments().getString("System"));
                        requestParams.put("Viewerinfo", getArguments().getString("Viewerinfo"));
                        settingsJson = new JSONObject(requestParams.get("Motion"));
                        break;
                    case "AiCam_2":
                        requestParams.put("basicCommand", getArguments().getString("basicCommand"));
                        requestParams.put("recordControl", getArguments().getString("recordControl"));
                        requestParams.put("motionAlarm", getArguments().getString("motionAlarm"));
                        requestParams.put("audioAlarm", getArguments().getString("audioAlarm"));
                        requestParams.put("storage", getArguments().getString("storage"));
                        settingsJson = new JSONObject(requestParams.get("audioAlarm"));
                        break;
                }
            }catch(Exception e){
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
            }
        }

        // Replaces the drawer icon with a back arrow, so the toolbar navigation button leads to
        // goBack instead of opening the drawer.
        if(MainActivity.drawerToggle != null){
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        android.view.MenuInflater inf = getActivity().getMenuInflater();
        // The save menu supplies action_save, which onOptionsItemSelected turns into submitSave.
        inf.inflate(R.menu.save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_advsetting_audio, container, false);

        // Only finds the widgets; their values are set later by setupDbRange in onActivityCreated.
        audioSwitch = (SwitchCompat)rootView.findViewById(R.id.switch_audiodetect);

        minDbValue = (TextView)rootView.findViewById(R.id.txt_audiodetect_mindb_value);
        dbSeekBar = (SeekBar)rootView.findViewById(R.id.seekBar_mindb);

        nowDbValue = (TextView)rootView.findViewById(R.id.txt_audiodetect_nowdb_value);
        nowDbProgress = (ProgressBar)rootView.findViewById(R.id.progress_audiodetect_nowdb);

        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();

        // Removes queued results, so no message reaches the handler cases after the fragment is
        // destroyed.
        if(resultHandler != null){
            resultHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        switch(id){
            // Starts the save chain; the widget values are copied into settingsJson only later, in
            // dispatchTask or message 10013.
            case R.id.action_save:
                submitSave("saveSetting");
                return true;
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A new monitor thread starts each time the fragment resumes, and onStop stops it on pause.
     * navigating is reset here so that a later pause can release the camera again.
     */
    public void onResume(){
        super.onResume();
        navigating = false;
        startSoundMonitor();
    }

    public void onStop() {
        // Polling stops every time the screen leaves the foreground; onResume starts a fresh
        // monitor.
        super.onStop();
        stopSoundMonitor();
        // The tunnel is hung up only when it was in use and this screen is not being replaced by
        // goBack or showLiveview, which keep it for the next fragment.
        if (!useLocalAddress && !navigating) {
            releaseCamera();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Chooses between local and tunnel access on every call, so useLocalAddress reflects the
     * network at the last dispatch. Locally, saveSetting copies the widgets into settingsJson and
     * posts it, and getCurSound posts soundPoller to soundHandler, which startSoundMonitor must
     * already have created. Otherwise the same task name goes to sendTaskRequest, and its message
     * 10013 ends in the same two actions.
     */
    private void dispatchTask(final String taskName) {
        if (appModel.profileMap.containsKey(appModel.currentDeviceKey)
                && appModel.profileMap.get(appModel.currentDeviceKey).getSsid().equals(appModel.preferSsid)) {
            useLocalAddress = true;
            switch (taskName) {
                case "saveSetting":
                    switch (generation) {
                        case "AiCam":
                            saveAdSettings();
                            break;
                        case "AiCam_2":
                            saveAlarmSettings();
                            break;
                    }
                    sendSettings();
                    break;

                case "getCurSound":
                    polling = true;
                    soundHandler.post(soundPoller);
                    break;
            }
        } else {
            useLocalAddress = false;
            sendTaskRequest(taskName);
        }
    }

    /**
     * storeParams runs first, so the previous screen receives settingsJson as last written by the
     * save methods; widget changes that were never saved are not included. navigating is set
     * before the replacement so the resulting onStop keeps the tunnel. For AiCam_2 the parameters
     * are stored but no fragment is replaced.
     */
    public boolean goBack() {
        navigating = true;
        storeParams();
        android.support.v4.app.FragmentManager fm = getFragmentManager();
        switch (generation) {
            case "AiCam":
                android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container, AdvancedSettingFragment2.newInstanceWithSettings(
                        generation,
                        requestParams.get("Device"),
                        requestParams.get("Motion"),
                        requestParams.get("Music"),
                        requestParams.get("Record"),
                        requestParams.get("DayNight"),
                        requestParams.get("System"),
                        requestParams.get("Viewerinfo")), "AdvSettingFragment");
                // Unlike commit, this does not throw if the activity has already saved its state;
                // the transaction may then be lost if the activity is restored.
                ft.commitAllowingStateLoss();
                break;
            case "AiCam_2":
                break;
        }
        return true;
    }

    /**
     * Reached from the OK button of the dialog for message 10014; like goBack, it sets navigating
     * so the tunnel stays up for the live view.
     */
    public boolean showLiveview(){
        navigating = true;
        android.support.v4.app.FragmentManager fm = getFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, LiveviewFragment.newInstance(1), "LiveviewNightviewFragment");
        ft.commitAllowingStateLoss();
        return true;
    }

    /**
     * Bundles the four values ApiRequest is given: generation, URL, a task name and the request
     * body or query, which the poller passes as null.
     */
    private HashMap<String, String> buildRequestMap(String taskname, String requestURL, String requestParam){
        HashMap<String, String> map = new HashMap<>();
        map.put("generation", generation);
        map.put("requestURL", requestURL);
        map.put("taskname", taskname);
        map.put("requestParam", requestParam);
        return map;
    }

    /**
     * After refreshCurrentSsid updates preSsid, a phone that is not on preferSsid, or an empty
     * profile set, leads to a DeviceDiscoverTask carrying the task name and resultHandler.
     * Otherwise message 1001/10011 is sent at once, and handleUiMessage saves preferSsid and calls
     * dispatchTask.
     */
    private void submitSave(final String taskName) {
        // Refresh preSsid
        appModel.refreshCurrentSsid();

        // The null test comes first, and because dispatchTask reads profileMap, a null map never
        // takes the direct path.
        if (appModel.profileMap == null || !appModel.preSsid.equals(appModel.preferSsid)) {
            // start device discover task
            new DeviceDiscoverTask(resultHandler, taskName).start();
        } else {
            // Same message shape the handler expects from other senders: what selects
            // handleUiMessage, arg1 the step, and the bundle the task name.
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10011;
            Bundle b = new Bundle();
            b.putString("taskname", taskName);
            msg.setData(b);
            resultHandler.sendMessage(msg);
        }
    }

    /**
     * Sets the range labels and the seek bar maximum for the generation, then loads the values, so
     * setProgress is clamped to this range. Example: an AiCam threshold of 130 asks for progress
     * 100, which is clamped to 90, and the listener then shows 120.
     */
    private void setupDbRange() {
        try {
            View rootView = getView();
            // getView is null before onCreateView or after the view is destroyed, and then nothing
            // is set.
            if (rootView != null) {
                TextView mindbMin = (TextView) rootView.findViewById(R.id.txt_audiodetect_mindb_min_value);
                TextView mindbMax = (TextView) rootView.findViewById(R.id.txt_audiodetect_mindb_max_value);
                TextView nowdbMin = (TextView) rootView.findViewById(R.id.txt_audiodetect_nowdb_min_value);
                TextView nowdbMax = (TextView) rootView.findViewById(R.id.txt_audiodetect_nowdb_max_value);
                switch (generation) {
                    case "AiCam":
                        mindbMin.setText(getString(R.string.advsetting_audio_db_min, 30));
                        mindbMax.setText(getString(R.string.advsetting_audio_db_max, 120));
                        nowdbMin.setText(getString(R.string.advsetting_audio_db_min, 30));
                        nowdbMax.setText(getString(R.string.advsetting_audio_db_max, 90));
                        // With the offset of 30 used for this generation, a maximum of 90 lets the
                        // threshold reach 120 dB, matching the threshold labels of 30 and 120.
                        dbSeekBar.setMax(90);
                        loadAdSettings();
                        break;
                    case "AiCam_2":
                        mindbMin.setText(getString(R.string.advsetting_audio_db_min, 0));
                        mindbMax.setText(getString(R.string.advsetting_audio_db_max, 100));
                        nowdbMin.setText(getString(R.string.advsetting_audio_db_min, 0));
                        nowdbMax.setText(getString(R.string.advsetting_audio_db_max, 100));
                        dbSeekBar.setMax(100);
                        loadAlarmSettings();
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Stops the previous monitor first; its loop ends at its next check because its thread is no
     * longer soundThread. The new handler has to exist before dispatchTask, since both the local
     * path and message 10013 post soundPoller to it.
     */
    private void startSoundMonitor() {
        stopSoundMonitor();
        soundThread = new HandlerThread("monitorCurSound");
        soundThread.start();
        soundHandler = new Handler(soundThread.getLooper());
        dispatchTask("getCurSound");
    }

    /**
     * Also called from onStop; it only clears flags and wakes the loop, so it does not wait for a
     * request in progress to end.
     */
    public void stopSoundMonitor() {
        polling = false;
        if (soundHandler != null) {
            soundHandler.removeCallbacks(soundThread);
        }
        if (soundThread != null) {
            // quit() drops queued work but does not interrupt a poll in progress; a waiting loop
            // is woken below so it checks polling again at once.
            soundThread.quit();
        }
        // notifyAll must hold the soundPoller monitor, the same object the poller's wait uses.
        synchronized (soundPoller) {
            soundPoller.notifyAll();
        }
    }

    /**
     * Serializes the whole section back under its own key, leaving the other sections in the map
     * untouched.
     */
    private void storeParams() {
        try {
            switch (generation) {
                case "AiCam":
                    requestParams.put("Motion", settingsJson.toString());
                    break;
                case "AiCam_2":
                    requestParams.put("audioAlarm", settingsJson.toString());
                    break;
            }
        }catch(Exception e){
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * For AiCam, ad_enable "1" turns the switch on and any other value turns it off; ad_threshold
     * "50" sets the label to 50 and progress to 20; level fills the current reading. The first
     * missing or non-numeric value skips the remaining lines, which keep their layout defaults.
     */
    private void loadAdSettings() {
        try {
            audioSwitch.setChecked(settingsJson.getString("ad_enable").equals("1") ? true : false);
            minDbValue.setText(settingsJson.getString("ad_threshold"));
            dbSeekBar.setProgress(Integer.parseInt(settingsJson.getString("ad_threshold")) - 30);
            nowDbValue.setText(settingsJson.getString("level"));
            nowDbProgress.setProgress(Integer.parseInt(settingsJson.getString("level")));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Each put has its own try, so a failure in one does not skip the other. The threshold is
     * progress plus 30, so progress 20 stores "50"; values are stored as strings, the form
     * loadAdSettings reads back.
     */
    private void saveAdSettings() {
        try {
            settingsJson.put("ad_enable", audioSwitch.isChecked() ? "1" : "0" );
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
        try {
            settingsJson.put("ad_threshold", String.valueOf(dbSeekBar.getProgress() + 30));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * audioAlarmOnOff "on" checks the switch, and threshold is used as progress with no offset, so
     * "45" gives progress 45. The current level is not read here; it comes only from poll replies.
     */
    private void loadAlarmSettings() {
        try {
            audioSwitch.setChecked(settingsJson.getString("audioAlarmOnOff").equals("on") ? true : false);
            minDbValue.setText(settingsJson.getString("threshold"));
            dbSeekBar.setProgress(Integer.parseInt(settingsJson.getString("threshold")));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Stores "on" or "off" and the raw progress, the same forms loadAlarmSettings reads.
     */
    private void saveAlarmSettings() {
        try {
            settingsJson.put("audioAlarmOnOff", audioSwitch.isChecked() ? "on" : "off" );
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
        try {
            settingsJson.put("threshold", String.valueOf(dbSeekBar.getProgress()));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Only schedules the hang-up; when it happens is up to TunnelManager.
     */
    private void releaseCamera() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }

    /**
     * With no tunnel to lastDeviceId, a progress dialog is shown and TunnelManager is set up with
     * resultHandler and the task name, then scheduleMakeCall is called; the task continues from
     * the messages TunnelManager sends to resultHandler. With a tunnel already open, message
     * 1001/10013 runs the task at once.
     */
    private void sendTaskRequest(final String taskName) {
        // get TunnelManager instance
        TunnelManager tunnelManager = TunnelManager.getInstance();
        if(!tunnelManager.hasTunnel(appModel.lastDeviceId)) {
            // The old dialog is dismissed before the field is overwritten, so it is not left on
            // screen with no reference.
            if(progressDialog != null ) progressDialog.dismiss();
            progressDialog = ProgressDialog.show(
                    getActivity(),
                    getString(R.string.progressdialog_title_conntocam),
                    getString(R.string.progressdialog_loading));
            tunnelManager.setup(resultHandler, taskName, appModel.lastDeviceId);
            // schedule call check
            tunnelManager.scheduleMakeCall();
        }
        else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            Bundle b = new Bundle();
            b.putString("taskname", taskName);
            msg.setData(b);
            resultHandler.sendMessage(msg);
        }
    }

    /**
     * Example: audioAlarmOnOff "on", threshold "45" and scheduleOnOff "off" give
     * audioAlarmOnOff=on&threshold=45&scheduleOnOff=off. A missing key throws at its get, and what
     * was appended before it is still returned.
     */
    private String buildAlarmQuery() {
        StringBuilder param = new StringBuilder();
        try {
            param.append("audioAlarmOnOff=").append(settingsJson.get("audioAlarmOnOff")).append("&");
            param.append("threshold=").append(settingsJson.get("threshold")).append("&");
            param.append("scheduleOnOff=").append(settingsJson.get("scheduleOnOff"));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
        }
        return param.toString();
    }

    /**
     * Posts settingsJson, which both callers fill from the widgets first. The base is the profile
     * address when useLocalAddress is true (https only for AiCam_2), otherwise the loopback host
     * with deviceStatus as the port. AiCam posts the whole JSON to alarm.cgi; AiCam_2 posts the
     * buildAlarmQuery string to audioAlarm.
     */
    private void sendSettings() {
        if(progressDialog != null ) progressDialog.dismiss();
        progressDialog = ProgressDialog.show(
                getActivity(),
                getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));

        String cameraUrl = "";
        String param = "";
        if(useLocalAddress) {
            String addr = "";
            // A missing profile is logged and leaves addr empty, so the URL has no host part.
            try {
                addr = appModel.profileMap.get(appModel.currentDeviceKey).getAddress();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingAudioFragment.class.getSimpleName() + "] " + e.toString());
            }
            switch(generation) {
                case "AiCam":
                    cameraUrl = "http://" + addr;
                    break;
                case "AiCam_2":
                    cameraUrl = "https://" + addr;
                    break;
                default:
                    cameraUrl = "http://" + addr;
                    break;
            }
        } else {
            cameraUrl = "http://127.0.0.1:" + appModel.deviceStatus;
        }

        switch(generation) {
            case "AiCam":
                cameraUrl = cameraUrl + "/cgi-bin/alarm.cgi";
                param = settingsJson.toString();
                break;
            case "AiCam_2":
                cameraUrl = cameraUrl + "/cgi-bin/audioAlarm";
                param = buildAlarmQuery();
                break;
        }
        // The request is tagged with the task name "Motion" for both generations; its reply
        // arrives at resultHandler.
        ApiRequest setSettingsRequest = new ApiRequest(buildRequestMap("Motion", cameraUrl, param), resultHandler);
        setSettingsRequest.startPost();
    }


    // Polls the camera's current sound level every 3 seconds while polling is set.
    private Runnable soundPoller = new Runnable() {
        public void run() {
            // Runs on soundThread, not the UI thread, so it loops until polling is cleared by
            // stopSoundMonitor, by the activity going away or by a newer monitor thread replacing
            // this one; the result of each fetch comes back through resultHandler as message 1002/10021.
            while (polling && Thread.currentThread() == soundThread) {
                // getActivity is null once the fragment is detached; the loop then clears polling
                // and stops.
                android.support.v4.app.FragmentActivity activity = getActivity();
                if (activity == null) {
                    polling = false;
                    break;
                }
                try {
                    String httpRootStr = "";
                    // Same base choice as sendSettings, made again on each pass, so a change of
                    // useLocalAddress applies to the next poll.
                    if (useLocalAddress) {
                        String cameraAddr = "";
                        try {
                            cameraAddr = appModel.profileMap.get(appModel.currentDeviceKey).getAddress();
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                        }
                        switch (generation) {
                            case "AiCam":
                                httpRootStr = "http://" + cameraAddr;
                                break;
                            case "AiCam_2":
                                httpRootStr = "https://" + cameraAddr;
                                break;
                            default:
                                httpRootStr = "http://" + cameraAddr;
                                break;
                        }
                    } else
                        httpRootStr = "http://127.0.0.1:" + appModel.deviceStatus;
                    switch(generation) {
                        case "AiCam":
                            httpRootStr = httpRootStr + "/cgi-bin/alarm.cgi";
                            break;
                        case "AiCam_2":
                            httpRootStr = httpRootStr + "/cgi-bin/avStatus?audioLevel";
                            break;
                    }
                    // The reply is handled by resultHandler on the UI thread, not in this loop;
                    // AiCam reads alarm.cgi and AiCam_2 reads avStatus with audioLevel.
                    new ApiRequest(buildRequestMap("getCurSound", httpRootStr, null), resultHandler).startGet();
                    // The lock is the soundPoller object itself, the one stopSoundMonitor
                    // notifies, so a stop ends the 3000 ms wait early.
                    synchronized (this) {
                        this.wait(3000);
                    }
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
            }
        }
    };

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * fragment alive. handleMessage passes messages on only while the fragment exists and its
     * activity is present and not finishing, which is why the helpers use the reference without
     * null checks; what 1002 goes to handleDataMessage, 1001 to handleUiMessage, and other values
     * are ignored.
     */
    private static class AudioMessageHandler extends Handler {

        private WeakReference<AdvSettingAudioFragment> fragmentRef;

        public AudioMessageHandler(AdvSettingAudioFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            Fragment f = fragmentRef.get();
            if (f != null && f.getActivity() != null && !f.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1002:
                        handleDataMessage(msg);
                        break;
                    case 1001:
                        handleUiMessage(msg);
                        break;
                }
            }
        }

        private void handleDataMessage(Message msg) {
            AdvSettingAudioFragment f = fragmentRef.get();
            switch (msg.arg1) {
                // Only dismisses the progress dialog.
                case 10022:
                    if (f.progressDialog != null) f.progressDialog.dismiss();
                    break;
                // Replaces any visible alert with a new connection-failure dialog, so at most one
                // is shown by this fragment.
                case 10023:
                    if (f.progressDialog != null) f.progressDialog.dismiss();
                    if (f.alertDialog.isShowing()) f.alertDialog.dismiss();
                    f.alertDialog = new AlertDialog.Builder(f.getActivity()).create();
                    f.alertDialog.setTitle(f.getString(R.string.alertdialog_title_connfail));
                    f.alertDialog.setMessage(f.getString(R.string.alertdialog_msg_settingfail));
                    f.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, f.getString(R.string.alertdialog_btn_ok), f.retryListener);
                    f.alertDialog.show();
                    break;
                case 10021:
                    try {
                        // Each poll reply is read only for the current level; settingsJson keeps
                        // the settings that are saved later.
                        JSONObject reply = new JSONObject(msg.getData().getString("responseJSON", ""));
                        // Example: a reply of {"level":"62"} sets both the label and the bar to
                        // 62; a non-numeric level still sets the label and then fails in parseInt.
                        f.nowDbValue.setText(reply.getString("level"));
                        f.nowDbProgress.setProgress(Integer.parseInt(reply.getString("level")));
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + f.getClass().getSimpleName() + "] " + e.toString());
                    }
                    break;
            }
        }

        private void handleUiMessage(Message msg) {
            AdvSettingAudioFragment f = fragmentRef.get();
            switch (msg.arg1) {
                // Sent by submitSave when the phone is already on the preferred network. The task
                // name defaults to an empty string, which matches no case in dispatchTask.
                case 10011:
                    f.appModel.savePreferSsid();
                    f.dispatchTask(msg.getData().getString("taskname", ""));
                    break;
                // Only reached through sendTaskRequest, after dispatchTask has set useLocalAddress
                // to false, so the actions below use the tunnel's loopback address.
                case 10013:
                    if (f.progressDialog != null) f.progressDialog.dismiss();
                    String taskName = msg.getData().getString("taskname", "");
                    switch (taskName) {
                        case "saveSetting":
                            switch (f.generation) {
                                case "AiCam":
                                    f.saveAdSettings();
                                    break;
                                case "AiCam_2":
                                    f.saveAlarmSettings();
                                    break;
                            }
                            f.sendSettings();
                            break;

                        case "getCurSound":
                            f.polling = true;
                            f.soundHandler.post(f.soundPoller);
                            break;
                    }
                    break;
                // The dialog cannot be cancelled, so its only way out is OK, which opens the live
                // view.
                case 10014:
                    if (f.progressDialog != null) { f.progressDialog.dismiss(); }
                    if (f.alertDialog.isShowing()) { f.alertDialog.dismiss(); }
                    f.alertDialog = new AlertDialog.Builder(f.getActivity()).create();
                    f.alertDialog.setTitle(f.getString(R.string.alertdialog_title_connfail));
                    f.alertDialog.setMessage(f.getString(R.string.alertdialog_msg_settingfail));
                    f.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, f.getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    f.showLiveview();
                                }
                            });
                    f.alertDialog.setCancelable(false);
                    f.alertDialog.show();
                    break;
            }
        }
    }

    /**
     * Consumes the back key's ACTION_DOWN and calls goBack on the other action (ACTION_UP for a
     * normal press), so one press navigates once; the up event returns false.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }else{
                    goBack();
                }
            }
            return false;
        }
    };
}
