package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are read and written on the main thread through FragmentHandler. monitorTask runs on
 * its own HandlerThread, where it reads generation and the load flags and calls buildMenuItems,
 * which hands new rows to the main thread to copy into menuItems.
 */
public class AdvancedSettingFragment2 extends Fragment {
    /**
     * Shared AiCamManager singleton that holds the device profiles, SSIDs, the current device key
     * and the tunnel port. onCreate sets it only on some paths, and onActivityCreated always reassigns it from
     * getInstance.
     */
    private AiCamManager cameraManager = null;
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;

    /**
     * The schedule listeners set this just before they flip another switch in code, so that
     * switch's listener updates the JSON without posting a request of its own; only the
     * post-success message 10022 in handleControlMessage clears it.
     */
    private boolean ignoreSwitchEvents = false; //switch event by user only
    /**
     * Set by handleSettingResult: true when the current device's profile SSID equals preferSsid,
     * so requests go straight to the profile's IP address; false means requests go through the
     * tunnel at 127.0.0.1.
     */
    private boolean remoteMode = false;
    /**
     * True from the start of a full load until handleMenuReady handles the first 10057. While it
     * is true, GET replies (10021) are stored, and a failed post is not retried.
     */
    private boolean loading;
    private boolean navigatingAway;  // Skip stopConnection when leaving this fragment for another one

    /**
     * Generation string, either from the arguments or from cameraManager.deviceInfoMap. Only the
     * one generation literal compared below yields URLs and menu rows.
     */
    private String generation;
    private Handler messageHandler;
    /**
     * A new thread is created for every loadAllSettings call and runs monitorTask; stopMonitor
     * quits it once the menu is built.
     */
    private HandlerThread monitorThread;
    private Handler monitorHandler;

    /**
     * Always ten entries when filled: rows 0 and 1 are labels, 2 and 5 are group headers, 3 and 4
     * hold the Record "type" and "schedule" values, 6 to 8 hold the Motion "md_enable",
     * "ad_enable" and "alschedule" values, and 9 is a trailing empty row.
     */
    private ArrayList<String> menuItems;
    private SettingListAdapter adapter;
    /**
     * Maps each of the seven category keys ("Device", "Motion", "Music", "Record", "DayNight",
     * "System", "Viewerinfo") to its parsed JSON. A null value means the category has not been
     * loaded yet, and onResume checks "Device" for null to decide whether to fetch.
     */
    private HashMap<String, JSONObject> settingsJson;
    private ListView listView;
    /**
     * Assigned by getView each time rows 3, 6 and 7 are inflated, so the schedule listeners can
     * turn these switches on from code. They stay null until those rows have been drawn.
     */
    private SwitchCompat recordSwitch;
    private SwitchCompat motionSwitch;
    private SwitchCompat audioSwitch;
    private CompoundButton.OnCheckedChangeListener recordListener;
    private CompoundButton.OnCheckedChangeListener recordScheduleListener;
    private CompoundButton.OnCheckedChangeListener motionListener;
    private CompoundButton.OnCheckedChangeListener audioListener;
    private CompoundButton.OnCheckedChangeListener monitorScheduleListener;

    /**
     * One flag per GET category. resetLoadFlags clears them all, handleGetResponse sets each one
     * after its JSON parses, and monitorTask waits until all seven are true.
     */
    private boolean deviceLoaded = false;
    private boolean motionLoaded = false;
    private boolean musicLoaded = false;
    private boolean recordLoaded = false;
    private boolean dayNightLoaded = false;
    private boolean systemLoaded = false;
    private boolean viewerinfoLoaded = false;

    /**
     * Set when retrySetting re-runs a failed post, so a second failure (10023) shows the error
     * dialog instead of retrying again. Cleared by 10022.
     */
    private boolean retrying = false;

    /**
     * The bundle holds only the section number, with none of the keys that newInstanceWithSettings
     * writes, so onCreate falls back to looking up the generation and leaves every category null.
     */
    public static AdvancedSettingFragment2 newInstance(int sectionNumber) {
        AdvancedSettingFragment2 fragment = new AdvancedSettingFragment2();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Entry point for every load or post. The task name ("GetSettingValue",
     * "NotToGetSettingValue", "Record" or "Motion") travels with the message and is later routed
     * by handleSettingResult.
     */
    private void runSettingTask(String taskName) {
        cameraManager.refreshCurrentSsid();
        //discover the device unless a profile exists and the current ssid is the preferred one
        if (cameraManager.profileMap == null || !cameraManager.preSsid.equals(cameraManager.preferSsid)) {
            // Discovery runs when no profiles exist or the current SSID differs from the preferred
            // one. The task is given messageHandler and the task name.
            DeviceDiscoverTask discoverTask = new DeviceDiscoverTask(messageHandler, taskName);
            discoverTask.start();
        } else {
            // Example: with profileMap present and preSsid equal to preferSsid, discovery is
            // skipped and what 1001 with arg1 10011 is queued at once; handleTaskMessage then
            // saves the preferred SSID and calls handleSettingResult with the task name.
            Message msgBus = Message.obtain();
            msgBus.what = 1001;
            msgBus.arg1 = 10011;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskName);
            msgBus.setData(bundle);
            messageHandler.sendMessage(msgBus);
        }
    }

    /**
     * Starts seven GET requests, one per category, and a monitor thread that waits for all of
     * them. The replies fill settingsJson through handleGetResponse, and the monitor then calls
     * buildMenuItems.
     */
    private void loadAllSettings() {
        if(progressDialog != null) progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_gatheringdata),
                getString(R.string.progressdialog_loading));

        ApiRequest httpGETRequest;
        HashMap<String, String> tempParams;
        HashMap<String, String> getRequestURLs = new HashMap<>();
        // Must be true before replies arrive, because handleControlMessage drops 10021 GET replies
        // while it is false.
        loading = true;
        //JSon object will be received again in this mode
        resetLoadFlags();

        // For any other generation the URL map stays empty, no request is sent, and monitorTask
        // times out after about 30 seconds with the 10059 failure dialog.
        if(generation.equals("AiCam")){
            if (remoteMode) {
                String deviceIP = "";
                // If the profile lookup throws, the exception is logged, deviceIP stays empty and
                // the URLs below carry no host.
                try {
                    deviceIP = cameraManager.profileMap.get(cameraManager.currentDeviceKey).getIpAddress();
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + AdvancedSettingFragment2.class.getSimpleName() + "] " + e.toString());
                }
                getRequestURLs.put("Device", "http://" + deviceIP + "/cgi-bin/device_name.cgi");
                getRequestURLs.put("Motion", "http://" + deviceIP + "/cgi-bin/alarm.cgi");
                getRequestURLs.put("Music", "http://" + deviceIP + "/cgi-bin/player.cgi");
                getRequestURLs.put("Record", "http://" + deviceIP + "/cgi-bin/surveillance.cgi");
                getRequestURLs.put("DayNight", "http://" + deviceIP + "/cgi-bin/night_vision.cgi");
                getRequestURLs.put("System", "http://" + deviceIP + "/cgi-bin/system.cgi");
                getRequestURLs.put("Viewerinfo", "http://" + deviceIP + "/cgi-bin/viewer_info.cgi");
            } else {
                // Tunnel mode: every request goes to the loopback address, on the port stored in
                // cameraManager.deviceStatus.
                getRequestURLs.put("Device", "http://127.0.0.1:" + cameraManager.deviceStatus + "/cgi-bin/device_name.cgi");
                getRequestURLs.put("Motion", "http://127.0.0.1:" + cameraManager.deviceStatus + "/cgi-bin/alarm.cgi");
                getRequestURLs.put("Music", "http://127.0.0.1:" + cameraManager.deviceStatus + "/cgi-bin/player.cgi");
                getRequestURLs.put("Record", "http://127.0.0.1:" + cameraManager.deviceStatus + "/cgi-bin/surveillance.cgi");
                getRequestURLs.put("DayNight", "http://127.0.0.1:" + cameraManager.deviceStatus + "/cgi-bin/night_vision.cgi");
                getRequestURLs.put("System", "http://127.0.0.1:" + cameraManager.deviceStatus + "/cgi-bin/system.cgi");
                getRequestURLs.put("Viewerinfo", "http://127.0.0.1:" + cameraManager.deviceStatus + "/cgi-bin/viewer_info.cgi");
            }
        }

        // Each GET carries its category key as the task name and a null request parameter. The
        // requests run independently, so replies may arrive in any order.
        for(String key: getRequestURLs.keySet()) {
            tempParams = buildRequestParams(key, getRequestURLs.get(key), null);
            httpGETRequest = new ApiRequest(tempParams, messageHandler);
            httpGETRequest.startGet();
        }

        // The poll runs on its own looper thread so that its 500 ms waits do not block the main
        // thread that handles the replies.
        monitorThread = new HandlerThread("monitorGET");
        monitorThread.start();
        monitorHandler = new Handler(monitorThread.getLooper());
        monitorHandler.post(monitorTask);
    }

    /**
     * Serialises the seven categories as JSON strings under the same keys that onCreate reads back and
     * that handleGetResponse uses, along with the generation under "AiCamGeneration".
     */
    public static AdvancedSettingFragment2 newInstanceWithSettings(String generation, String settingDevice, String settingMotion, String settingMusic,
                                                                   String settingRecord, String settingDaynightmode, String settingSystem, String settingViewerinfo) {
        AdvancedSettingFragment2 fragment = new AdvancedSettingFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("AiCamGeneration", generation);
        bundle.putString("Device", settingDevice);
        bundle.putString("Motion", settingMotion);
        bundle.putString("Music", settingMusic);
        bundle.putString("Record", settingRecord);
        bundle.putString("DayNight", settingDaynightmode);
        bundle.putString("System", settingSystem);
        bundle.putString("Viewerinfo", settingViewerinfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            generation = getArguments().getString("AiCamGeneration");
            // If the arguments lack a generation, it is looked up from the device info of the
            // current device key.
            if(generation == null) {
                cameraManager = AiCamManager.getInstance();
                generation = cameraManager.deviceInfoMap.get(cameraManager.currentDeviceKey).getGeneration();
            }
            // The "Device" string alone decides the path: when it is present, all seven are
            // parsed, and a JSONException is logged and leaves settingsJson partly filled.
            if(getArguments().getString("Device") != null) {
                try {
                    settingsJson = new HashMap<>();
                    settingsJson.put("Device", new JSONObject(getArguments().getString("Device")));
                    settingsJson.put("Motion", new JSONObject(getArguments().getString("Motion")));
                    settingsJson.put("Music", new JSONObject(getArguments().getString("Music")));
                    settingsJson.put("Record", new JSONObject(getArguments().getString("Record")));
                    settingsJson.put("DayNight", new JSONObject(getArguments().getString("DayNight")));
                    settingsJson.put("System", new JSONObject(getArguments().getString("System")));
                    settingsJson.put("Viewerinfo", new JSONObject(getArguments().getString("Viewerinfo")));
                } catch (JSONException e) {
                    Log.e("AiCam_Debug", "[" + AdvancedSettingFragment2.class.getSimpleName() + "] " + e.toString());
                }
            } else {
                // All-null categories make onResume choose "GetSettingValue" and fetch everything again.
                settingsJson = new HashMap<>();
                settingsJson.put("Device", null);
                settingsJson.put("Motion", null);
                settingsJson.put("Music", null);
                settingsJson.put("Record", null);
                settingsJson.put("DayNight", null);
                settingsJson.put("System", null);
                settingsJson.put("Viewerinfo", null);
            }
        } else {
            cameraManager = AiCamManager.getInstance();
            settingsJson = new HashMap<>();
            generation = cameraManager.deviceInfoMap.get(cameraManager.currentDeviceKey).getGeneration();
            settingsJson.put("Device", null);
            settingsJson.put("Motion", null);
            settingsJson.put("Music", null);
            settingsJson.put("Record", null);
            settingsJson.put("DayNight", null);
            settingsJson.put("System", null);
            settingsJson.put("Viewerinfo", null);
        }
        // drawerToggle is a static field of MainActivity and may be null; when it is set, its
        // click listener calls openLiveview.
        if(MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLiveview();
                }
            });
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the list view is looked up here; onActivityCreated later attaches the adapter to it, so listView
        // must be set before onActivityCreated runs.
        View rootView = inflater.inflate(R.layout.fragment_advancesetting, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView_listadvSetting);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The key listener lets the back key lead to openLiveview instead of the default handling.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        cameraManager = AiCamManager.getInstance();

        // An initial dialog is created so that the later alertDialog.isShowing() checks never run
        // on null.
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        // Messages from sub-threads will be sent to here.
        messageHandler = new FragmentHandler(this);
        getActivity().setTitle(getString(R.string.advsetting_actionbar_title));
        // Placeholder rows shown before any data arrives. getView reads only indexes 3, 4, 6, 7
        // and 8, so "0" shows those switches off and the other strings are never displayed.
        menuItems = new ArrayList<>();
        menuItems.add("unknown");
        menuItems.add("unknown");
        menuItems.add("group");
        menuItems.add("0");
        menuItems.add("0");
        menuItems.add("group");
        menuItems.add("0");
        menuItems.add("0");
        menuItems.add("0");
        menuItems.add("empty");

        // Writes the Record "type" into the cached JSON. Turning it on also sets "record_min" to
        // "2", turning it off leaves "record_min" as it was, and then the whole Record object is
        // posted unless the change came from code.
        recordListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    try {
                        settingsJson.get("Record").put("type", "1");
                        settingsJson.get("Record").put("record_min", "2");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                } else {
                    try {
                        settingsJson.get("Record").put("type", "0");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                }
                // When recordScheduleListener flips this switch in code, the flag is already true,
                // so only the JSON changes and the schedule listener makes the single post.
                if (ignoreSwitchEvents == false) {
                    postSettingChange("Record");
                }
            }
        };

        // Writes the Record "schedule" value. Turning the schedule on also forces the record
        // switch on, so both changes go out in one post of the whole Record object.
        recordScheduleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    //turn on the record switch as well
                    try {
                        settingsJson.get("Record").put("schedule", "1");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                    if(recordSwitch != null) {
                        // The flag must be set before setChecked, because setChecked calls
                        // recordListener at once when the state changes. If the switch is already
                        // on, no callback fires and the flag stays set until 10022.
                        ignoreSwitchEvents = true;
                        recordSwitch.setChecked(true);
                    }
                }
                else try {
                    settingsJson.get("Record").put("schedule", "0");
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
                // Not gated by ignoreSwitchEvents, so every toggle of the schedule switch posts,
                // in both directions.
                postSettingChange("Record");
            }
        };

        // Writes "md_enable" into the Motion JSON and posts the whole Motion object unless the
        // change came from code.
        motionListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    try {
                        settingsJson.get("Motion").put("md_enable", "1");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                } else {
                    try {
                        settingsJson.get("Motion").put("md_enable", "0");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                }
                if (ignoreSwitchEvents == false) {
                    postSettingChange("Motion");
                }
            }
        };

        // The audio switch also edits the Motion category, under the key "ad_enable", so it shares
        // both the endpoint and the post with the motion switch.
        audioListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    try {
                        settingsJson.get("Motion").put("ad_enable", "1");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                } else {
                    try {
                        settingsJson.get("Motion").put("ad_enable", "0");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                }
                if (ignoreSwitchEvents == false) {
                    postSettingChange("Motion");
                }
            }
        };

        // Writes "alschedule" into the Motion JSON. Turning it on forces both the motion and audio
        // switches on with the ignore flag set, so the three changes go out in one Motion post.
        monitorScheduleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    //turn on the motion and audio switches as well
                    try {
                        settingsJson.get("Motion").put("alschedule", "1");
                    }
                    catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                    if(motionSwitch != null) {
                        ignoreSwitchEvents = true;
                        motionSwitch.setChecked(true);
                    }
                    if(audioSwitch != null) {
                        ignoreSwitchEvents = true;
                        audioSwitch.setChecked(true);
                    }
                } else try {
                    settingsJson.get("Motion").put("alschedule", "0");
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
                postSettingChange("Motion");
            }
        };

        // The adapter keeps the same menuItems list object, so handleMenuReady refills it in place
        // and then calls notifyDataSetChanged.
        adapter = new SettingListAdapter(this, menuItems);
        listView.setAdapter(adapter);
    }

    /**
     * Posts the full cached JSON of one category back to the device and shows a progress dialog.
     * The reply is expected as 10022 on success or 10023 on failure in handleControlMessage.
     */
    private void postSettingChange(String apiCategory) {
        if(progressDialog != null) progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));

        String targetURL = "";
        String postParam = "";
        String deviceIP = "";
        // Same host choice as loadAllSettings: the profile IP in remoteMode, otherwise the
        // tunnel's loopback port.
        if (remoteMode) {
            try {
                deviceIP = cameraManager.profileMap.get(cameraManager.currentDeviceKey).getIpAddress();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvancedSettingFragment2.class.getSimpleName() + "] " + e.toString());
            }
            targetURL = "http://" + deviceIP;
        } else {
            targetURL = "http://127.0.0.1:" + cameraManager.deviceStatus;
        }
        // Only "Record" and "Motion" get an endpoint and a body. Any other category would post an
        // empty body to the bare host URL. A null category makes toString throw
        // NullPointerException here.
        switch(apiCategory) {
            case "Record":
                targetURL += "/cgi-bin/surveillance.cgi";
                postParam = settingsJson.get(apiCategory).toString();
                break;
            case "Motion":
                targetURL += "/cgi-bin/alarm.cgi";
                postParam = settingsJson.get(apiCategory).toString();
                break;
        }

        // The category becomes the task name, so a failure message can hand it back to
        // retrySetting.
        HashMap<String, String> tempParams = buildRequestParams(apiCategory, targetURL, postParam);
        ApiRequest postSettingTask = new ApiRequest(tempParams, messageHandler);
        postSettingTask.startPost();
    }

    /**
     * Build menu items from the collected settings
     */
    private void buildMenuItems() {
        // Rebuilds the ten rows from settingsJson and signals 1005/10057 so the list refreshes on
        // the main thread. It is called from the monitor thread after a load and from the main
        // thread after a post or a no-load entry.
        ArrayList<String> newItems = new ArrayList<>();
        try {
            // getString throws when a key is missing, and a null category throws
            // NullPointerException; both skip the message below, so the list keeps its old rows
            // and the progress dialog stays up.
            if(generation.equals("AiCam")) {
                newItems.add("general");
                newItems.add("image");
                newItems.add("group");
                newItems.add(settingsJson.get("Record").getString("type"));
                newItems.add(settingsJson.get("Record").getString("schedule"));
                newItems.add("group");
                newItems.add(settingsJson.get("Motion").getString("md_enable"));
                newItems.add(settingsJson.get("Motion").getString("ad_enable"));
                newItems.add(settingsJson.get("Motion").getString("alschedule"));
                newItems.add("empty");
            }
            // For another generation the list is cleared and the message is still sent, so the
            // list shows no rows.
            Message msgBus = Message.obtain();
            msgBus.what = 1005;
            msgBus.arg1 = 10057;
            msgBus.obj = newItems;
            messageHandler.sendMessage(msgBus);
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvancedSettingFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Sets navigatingAway before building the transaction, so that onStop does not call stopConnection
     * while this screen is left for the live view. onResume clears the flag again.
     */
    public boolean openLiveview() {
        navigatingAway = true;  // Prevent stopConnection in onPause

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace( R.id.container, LiveviewFragment.newInstance(1),"LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        //stop connection when pausing the fragment, unless navigating to another setting fragment
        if(remoteMode == false && !navigatingAway) stopConnection();
        if(progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        navigatingAway = false;
        try {
            String msgTaskName;
            // A full fetch happens only when no settings came in the arguments. Returning from a
            // child screen with newInstanceWithSettings skips the seven GETs and reuses the passed
            // JSON.
            if(generation.equals("AiCam") && settingsJson.get("Device") == null) {
                if(progressDialog != null) progressDialog.dismiss();
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.progressdialog_title_gatheringdata),
                        getString(R.string.progressdialog_loading));
                msgTaskName = "GetSettingValue";
            }
            else msgTaskName = "NotToGetSettingValue";
            runSettingTask(msgTaskName);

        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvancedSettingFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Maps the ten menuItems entries to fixed row layouts by position and opens a child screen
     * when an enabled row is clicked. It reads and writes the outer fragment's fields directly.
     */
    public class SettingListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater = null;
        /**
         * Held weakly; it is dereferenced only in the constructor.
         */
        private WeakReference<AdvancedSettingFragment2> fragmentRef;
        private ArrayList<String> items;

        private SettingListAdapter(AdvancedSettingFragment2 fragment, ArrayList<String> items) {

            this.fragmentRef = new WeakReference<>(fragment);
            inflater = LayoutInflater.from(this.fragmentRef.get().getActivity());
            this.items = items;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            if(position == 0 || position == 1 || position == 4 || position == 6 || position == 7 || position == 8)
                return true;
            else
                return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            TextView textView = null;
            if (i == 0) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText(getString(R.string.advsetting_general));
            } else if (i == 1) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText(getString(R.string.advsetting_image));
            } else if (i == 2) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_grouptitle, viewGroup, false);
                convertView.findViewById(R.id.group_divider_ontop).setVisibility(View.VISIBLE);
                textView = (TextView)convertView.findViewById(R.id.nav_grouptitle);
                textView.setText(getString(R.string.advsetting_group_record));
            } else if (i == 3) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_switch, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText(getString(R.string.advsetting_record));
                recordSwitch = (SwitchCompat)convertView.findViewById(R.id.switch_advSettingSwitch);
                recordSwitch.setFocusable(false);
                // The record switch is on for any value other than "0"; for example a "type" of
                // "2" shows it on. The other switches are on only for exactly "1".
                if(items.get(i).equals("0")) recordSwitch.setChecked(false);
                else recordSwitch.setChecked(true);
                recordSwitch.setClickable(true);
                // The listener is attached after setChecked, so setting the initial state from the
                // data never triggers a post.
                recordSwitch.setOnCheckedChangeListener(recordListener);
            } else if (i == 4) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_switch, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText(getString(R.string.advsetting_recordSchedule));
                // The schedule switches are not kept in fields; no other code needs to flip them.
                SwitchCompat recordScheduleSwitch = (SwitchCompat)convertView.findViewById(R.id.switch_advSettingSwitch);
                recordScheduleSwitch.setFocusable(false);
                if(items.get(i).equals("1")) recordScheduleSwitch.setChecked(true);
                else recordScheduleSwitch.setChecked(false);
                recordScheduleSwitch.setClickable(true);
                recordScheduleSwitch.setOnCheckedChangeListener(recordScheduleListener);
            } else if (i == 5) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_grouptitle, viewGroup, false);
                convertView.findViewById(R.id.group_divider_ontop).setVisibility(View.VISIBLE);
                textView = (TextView)convertView.findViewById(R.id.nav_grouptitle);
                textView.setText(getString(R.string.advsetting_group_monitor));
            } else if (i == 6) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_switch, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText(getString(R.string.advsetting_motion));
                motionSwitch = (SwitchCompat)convertView.findViewById(R.id.switch_advSettingSwitch);
                motionSwitch.setFocusable(false);
                if(items.get(i).equals("1")) motionSwitch.setChecked(true);
                else motionSwitch.setChecked(false);
                motionSwitch.setClickable(true);
                motionSwitch.setOnCheckedChangeListener(motionListener);
            } else if (i == 7) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_switch, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText(getString(R.string.advsetting_audio));
                audioSwitch = (SwitchCompat)convertView.findViewById(R.id.switch_advSettingSwitch);
                audioSwitch.setFocusable(false);
                if(items.get(i).equals("1")) audioSwitch.setChecked(true);
                else audioSwitch.setChecked(false);
                audioSwitch.setClickable(true);
                audioSwitch.setOnCheckedChangeListener(audioListener);
            } else if (i == 8) {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_switch, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText(getString(R.string.advsetting_monitorSchedule));
                SwitchCompat monitorScheduleSwitch = (SwitchCompat)convertView.findViewById(R.id.switch_advSettingSwitch);
                monitorScheduleSwitch.setFocusable(false);
                if(items.get(i).equals("1")) monitorScheduleSwitch.setChecked(true);
                else monitorScheduleSwitch.setChecked(false);
                monitorScheduleSwitch.setClickable(true);
                monitorScheduleSwitch.setOnCheckedChangeListener(monitorScheduleListener);
            } else {
                convertView = inflater.inflate(R.layout.fragment_advancesetting_listitem_empty, viewGroup, false);
                textView = (TextView)convertView.findViewById(R.id.txt_advSettingTitle);
                textView.setText("");
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position == 0){
                try {
                    navigatingAway = true;  // Navigating to child settings fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace( R.id.container, AdvSettingGeneralFragment2.newInstance(generation,
                            settingsJson.get("Device").toString(),
                            settingsJson.get("Motion").toString(),
                            settingsJson.get("Music").toString(),
                            settingsJson.get("Record").toString(),
                            settingsJson.get("DayNight").toString(),
                            settingsJson.get("System").toString(),
                            settingsJson.get("Viewerinfo").toString()),
                            "AdvSettingGeneralFragment");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
            } else if (position == 1){
                try {
                    navigatingAway = true;  // Navigating to child settings fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, AdvSettingsFragment.newInstance(generation,
                            settingsJson.get("Device").toString(),
                            settingsJson.get("Motion").toString(),
                            settingsJson.get("Music").toString(),
                            settingsJson.get("Record").toString(),
                            settingsJson.get("DayNight").toString(),
                            settingsJson.get("System").toString(),
                            settingsJson.get("Viewerinfo").toString()),
                            "AdvSettingImageFragment");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
            } else if (position == 4){
                try {
                    navigatingAway = true;  // Navigating to child settings fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The schedule screen is shared by both schedule rows; the last argument,
                    // "Record" here, picks which category it edits.
                    transaction.replace(R.id.container, AdvSettingScheduleFragment.newInstance(generation,
                            settingsJson.get("Device").toString(),
                            settingsJson.get("Motion").toString(),
                            settingsJson.get("Music").toString(),
                            settingsJson.get("Record").toString(),
                            settingsJson.get("DayNight").toString(),
                            settingsJson.get("System").toString(),
                            settingsJson.get("Viewerinfo").toString(),
                            "Record"
                            ),
                            "AdvSettingSettingScheduleFragment");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
            } else if (position == 6){
                try {
                    navigatingAway = true;  // Navigating to child settings fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace( R.id.container, AdvSettingMotionFragment.newInstance(generation,
                                                                              settingsJson.get("Device").toString(),
                                                                              settingsJson.get("Motion").toString(),
                                                                              settingsJson.get("Music").toString(),
                                                                              settingsJson.get("Record").toString(),
                                                                              settingsJson.get("DayNight").toString(),
                                                                              settingsJson.get("System").toString(),
                                                                              settingsJson.get("Viewerinfo").toString()),
                                                                              "AdvSettingMotionFragment");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
            } else if (position == 7) {
                try {
                    navigatingAway = true;  // Navigating to child settings fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace( R.id.container, AdvSettingAudioFragment.newInstance(generation,
                            settingsJson.get("Device").toString(),
                            settingsJson.get("Motion").toString(),
                            settingsJson.get("Music").toString(),
                            settingsJson.get("Record").toString(),
                            settingsJson.get("DayNight").toString(),
                            settingsJson.get("System").toString(),
                            settingsJson.get("Viewerinfo").toString()),
                            "AdvSettingAudioFragment");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
            } else if (position == 8){
                try {
                        navigatingAway = true;  // Navigating to child settings fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Same schedule screen as row 4, but opened with "Motion" so that it edits the
                    // alarm schedule.
                    transaction.replace(R.id.container, AdvSettingScheduleFragment.newInstance(generation,
                            settingsJson.get("Device").toString(),
                            settingsJson.get("Motion").toString(),
                            settingsJson.get("Music").toString(),
                            settingsJson.get("Record").toString(),
                                settingsJson.get("DayNight").toString(),
                                settingsJson.get("System").toString(),
                                settingsJson.get("Viewerinfo").toString(),
                                "Motion"),
                            "AdvSettingSettingScheduleFragment");
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                }
            }
        }
    }

    /**
     * Called at the start of every full load.
     */
    private void resetLoadFlags() {
        deviceLoaded = false;
        motionLoaded = false;
        musicLoaded = false;
        recordLoaded = false;
        dayNightLoaded = false;
        systemLoaded = false;
        viewerinfoLoaded = false;
    }

    /**
     * Only asks TunnelManager to schedule the hangup; it does not wait for the tunnel to close.
     */
    private void stopConnection() {
        TunnelManager tunnelManager =  TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }

    /**
     * Decides direct or tunnel mode for the task name, then starts a full load, a post, or a menu
     * rebuild from cached data. An unknown task name in direct mode returns without doing
     * anything.
     */
    private void handleSettingResult(String msgTaskName) {
        int operationStatus = -1;

        // Direct mode requires that a profile exists for the current key and that its SSID equals
        // preferSsid.
        if((cameraManager.profileMap.containsKey(cameraManager.currentDeviceKey)) && (cameraManager.profileMap.get(cameraManager.currentDeviceKey).getSsid().equals(cameraManager.preferSsid))){
            remoteMode = true;
            switch (msgTaskName) {
                case "GetSettingValue":
                    operationStatus = 0;
                    break;
                case "NotToGetSettingValue":
                    operationStatus = 1;
                    break;
                case "Record":
                    operationStatus = 2;
                    break;
                case "Motion":
                    operationStatus = 3;
                    break;
            }

            if (operationStatus == 0) {
                loadAllSettings();
                return;
            } else if(operationStatus == 2 || operationStatus == 3) {
                //post change
                postSettingChange(msgTaskName);
                return;
            } else if (operationStatus != 1) {
                return;
            }
            //if user click SETTING when this fragment load and should not load data
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            //no matching profile, go through the tunnel
            remoteMode = false;
            // Every task except "NotToGetSettingValue" first needs the tunnel; sendSettingRequest
            // sets it up or reuses it and then routes the task through dispatchTaskName.
            if (!msgTaskName.equals("NotToGetSettingValue")) {
                sendSettingRequest(msgTaskName);
                return;
            }
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        // Set so that the 10057 handling after buildMenuItems attaches the row click listener and
        // stops the monitor, even though no GET was made.
        loading = true;
        buildMenuItems();
    }

    /**
     * Polls the seven load flags every 500 ms and builds the menu once all are true, or reports
     * 1005/10059 after too many waits. The flags are written on the main thread and read here
     * without synchronisation.
     */
    private Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            int monitorRetry = 0;
            Message msgBus;
            Thread thisThread = Thread.currentThread();
            while(!thisThread.isInterrupted()) {
                if (generation.equals("AiCam") && deviceLoaded && motionLoaded && recordLoaded && dayNightLoaded && musicLoaded && systemLoaded && viewerinfoLoaded) {
                    buildMenuItems();
                    break;
                } else {
                    // monitorRetry counts 0 to 60 inclusive, so 61 waits of 500 ms give about 30.5
                    // seconds before failure. wait() on the Runnable's own monitor serves only as
                    // a sleep, since no code calls notify.
                    if (monitorRetry <= 60) {
                        monitorRetry++;
                        try {
                            synchronized (this) {
                                wait(500); //500ms
                            }
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                        }
                    } else {
                        //Show error message: failed to initial settings
                        msgBus = Message.obtain();
                        msgBus.what = 1005;
                        msgBus.arg1 = 10059;
                        messageHandler.sendMessage(msgBus);
                        break;
                    }
                }
            }
            // Marks the looper thread interrupted once the poll ends and quits it, whatever the
            // outcome.
            thisThread.interrupt();
            ((HandlerThread) thisThread).quit();
        }
    };

    /**
     * Removes a queued poll and quits the looper; it is called from handleMenuReady when a load
     * completes.
     */
    public void stopMonitor() {
        if (monitorHandler != null) {
            monitorHandler.removeCallbacks(monitorTask);
        }
        if (monitorThread != null) {
            monitorThread.quit();
        }
    }

    /**
     * Without a tunnel for lastDeviceId, the tunnel is set up with the handler and the task name
     * and a call is scheduled. With one already open, 1001/10013 is queued so dispatchTaskName
     * runs the task at once.
     */
    private void sendSettingRequest(String msgTaskName) {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        if (tunnelManager.hasTunnel(cameraManager.lastDeviceId) == false) {
            tunnelManager.setup(messageHandler, msgTaskName, cameraManager.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        } else {
            Message msgBus = Message.obtain();
            msgBus.what = 1001;
            msgBus.arg1 = 10013;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", msgTaskName);
            msgBus.setData(bundle);
            messageHandler.sendMessage(msgBus);
        }
    }

    /**
     * Handles 1005 messages: 10057 refreshes the list after buildMenuItems, and 10059 reports that
     * the monitor timed out.
     */
    private void handleMenuReady(Message msg) {
        int menuItemMsg = msg.arg1;
        switch(menuItemMsg) {
            case 10057:
                if(progressDialog != null) progressDialog.dismiss();
                menuItems.clear();
                menuItems.addAll((ArrayList<String>) msg.obj);
                adapter.notifyDataSetChanged();
                // Only the first refresh after a load attaches the click listener, so rows cannot
                // be opened before settingsJson is filled.
                if(loading) {
                    loading = false;
                    stopMonitor();
                    listView.setOnItemClickListener(adapter);
                }
                break;

            // The dialog cannot be cancelled; its only button leads back to the live view.
            case 10059:
                if (alertDialog.isShowing()) alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.alertdialog_title_connfail));
                // With no GET reply at all, the first message is shown; with some but not all
                // replies, the second.
                if(allResponsesReceived()) alertDialog.setMessage(getString(R.string.alertdialog_msg_settingfail));
                else alertDialog.setMessage(getString(R.string.alertdialog_msg_settingfail_2));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLiveview();
                            }
                        });
                alertDialog.setCancelable(false);
                alertDialog.show();
                break;
        }
    }

    /**
     * Handles 1001 messages: 10011 after the SSID check, 10013 when the tunnel is ready, and 10014
     * for a failure shown as a dialog.
     */
    private void handleTaskMessage(Message msg) {
        switch(msg.arg1) {
            case 10011:
                // The preferred SSID is saved before handleSettingResult compares the profile SSID
                // with it.
                cameraManager.savePreferSsid();
                handleSettingResult(msg.getData().getString("taskname", ""));
                break;
            case 10013:
                dispatchTaskName(msg.getData().getString("taskname", ""));
                break;
            // Same non-cancellable failure dialog as the other paths, always with the general
            // failure message.
            case 10014:
                if (alertDialog.isShowing()) alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.alertdialog_title_connfail));
                alertDialog.setMessage(getString(R.string.alertdialog_msg_settingfail));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLiveview();
                            }
                        });
                alertDialog.setCancelable(false);
                alertDialog.show();
                break;
        }
    }

    /**
     * Runs the task once a tunnel is in place. "NotToGetSettingValue" and unknown names fall to
     * the default branch and do nothing.
     */
    private void dispatchTaskName(String taskName) {
        switch (taskName) {
            case "GetSettingValue":
                loadAllSettings();
                break;
            case "Record":
            case "Motion":
                postSettingChange(taskName);
                break;
            default:
                //No task
                break;
        }
    }

    /**
     * Handles 1002 messages: 10021 is a GET reply, 10022 a successful post, and 10023 a failed
     * request.
     */
    private void handleControlMessage(Message msg) {
        switch (msg.arg1) {
            case 10021:
                // GET replies that arrive while loading is false are dropped.
                if(loading) handleGetResponse(msg);
                break;

            // Rebuilds the rows from the JSON the listeners already edited, so the switches match
            // what was posted.
            case 10022:
                if(progressDialog != null) progressDialog.dismiss();
                retrying = false;
                ignoreSwitchEvents = false;
                buildMenuItems();
                break;

            // A failed post outside a load is retried once through runSettingTask. A failure
            // during a load or during a retry shows the dialog instead.
            case 10023:
                if(!loading && !retrying) retrySetting(msg.getData().getString("taskname", ""));
                else {
                    if(progressDialog != null) progressDialog.dismiss();
                    if (alertDialog.isShowing()) alertDialog.dismiss();
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.alertdialog_title_connfail));
                    alertDialog.setMessage(getString(R.string.alertdialog_msg_settingfail));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openLiveview();
                                }
                            });
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stores one GET reply in settingsJson under the key given by "GETtaskname" and sets the
     * matching load flag. A reply that does not parse throws before its flag is set, so
     * monitorTask eventually times out.
     */
    private void handleGetResponse(Message msgBus) {
        try {
            switch (msgBus.getData().getString("GETtaskname", "")) {
                case "Device":
                    settingsJson.put("Device", new JSONObject(msgBus.getData().getString("responseJSON", "")));
                    deviceLoaded = true;
                    break;

                case "Motion":
                    settingsJson.put("Motion", new JSONObject(msgBus.getData().getString("responseJSON", "")));
                    motionLoaded = true;
                    break;

                case "Music":
                    settingsJson.put("Music", new JSONObject(msgBus.getData().getString("responseJSON", "")));
                    musicLoaded = true;
                    break;

                case "Record":
                    settingsJson.put("Record", new JSONObject(msgBus.getData().getString("responseJSON", "")));
                    recordLoaded = true;
                    break;

                case "DayNight":
                    settingsJson.put("DayNight", new JSONObject(msgBus.getData().getString("responseJSON", "")));
                    dayNightLoaded = true;
                    break;

                case "System":
                    settingsJson.put("System", new JSONObject(msgBus.getData().getString("responseJSON", "")));
                    systemLoaded = true;
                    break;

                case "Viewerinfo":
                    settingsJson.put("Viewerinfo", new JSONObject(msgBus.getData().getString("responseJSON", "")));
                    viewerinfoLoaded = true;
                    break;

                default:
                    //No task
                    break;
            }
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + FragmentHandler.class.getSimpleName() + "] " + e.toString());
        }
    }

    // True when none of the GET responses has arrived
    private boolean allResponsesReceived() {
        // handleMenuReady uses it only to choose between the two failure messages.
        return (!deviceLoaded && !motionLoaded && !recordLoaded && !dayNightLoaded && !musicLoaded && !systemLoaded && !viewerinfoLoaded);
    }

    /**
     * Only post tasks are retried. Retrying goes back through runSettingTask, so the SSID check
     * and connection setup run again before the post.
     */
    private void retrySetting(String msgTaskName) {
        switch (msgTaskName) {
            case "Motion":
            case "Record":
                retrying = true;
                runSettingTask(msgTaskName);
                break;
            default:
                //no task
                break;
        }
    }

    /**
     * Packs the request into the string map given to ApiRequest; targetValue is null for GETs and
     * holds the JSON body for posts.
     */
    private HashMap<String, String> buildRequestParams(String category, String targetURL, String targetValue) {
        HashMap<String, String> returnValue = new HashMap<>();
        returnValue.put("generation", generation);
        returnValue.put("requestURL", targetURL);
        returnValue.put("taskname", category);
        returnValue.put("requestParam", targetValue);
        return returnValue;
    }

    /**
     * Consumes the back key's ACTION_DOWN so that only the release calls openLiveview.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if( keyCode == KeyEvent.KEYCODE_BACK )
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    return true;
                openLiveview();
            }
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                return openLiveview();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes worker messages by what: 1001 to handleTaskMessage, 1002 to handleControlMessage and
     * 1005 to handleMenuReady.
     */
    private static class FragmentHandler extends Handler { //To avoid memory leak
        private WeakReference<AdvancedSettingFragment2> activityRef;
        public FragmentHandler(AdvancedSettingFragment2 activityInstance) {
            activityRef = new WeakReference<>(activityInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvancedSettingFragment2 fragment = activityRef.get();
            // Messages that arrive after the fragment has been collected, or while getActivity() is null or
            // finishing, are dropped, so no handler touches views that are gone.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) return;
            switch (msg.what) {
                case 1001:
                    fragment.handleTaskMessage(msg);
                    break;
                case 1002:
                    fragment.handleControlMessage(msg);
                    break;
                case 1005:
                    fragment.handleMenuReady(msg);
                    break;
            }
        }
    }

    /**
     * Bundle key used only by newInstance; nothing in this class reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
}
