/*
 * Android fragment screen that edits a camera's motion-detection settings: an on/off switch, 16
 * selectable zones, a sensitivity bar and a trigger-percentage bar. The settings arrive as JSON
 * strings in the fragment arguments. onCreate parses the Motion section into motionJson,
 * onActivityCreated shows it on screen, and collectMotionSettings writes the screen state back
 * just before sending. Saving runs as a chain of messages through MotionHandler: profiles are
 * refreshed or confirmed, then the JSON is posted either straight to the camera's IP on the same
 * network or through a tunnel on the loopback address. Leaving the screen hands every section
 * string back to AdvancedSettingFragment2, and onPause schedules a tunnel hangup only for the
 * tunnel route and only when the pause is not caused by this screen's own navigation.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

/**
 * Lifecycle order matters: onCreate parses the arguments, onCreateView binds the views, and
 * onActivityCreated builds the zone tables and the handler and fills the UI. Fields set in a later
 * step are still null in an earlier one.
 */
public class AdvSettingMotionFragment extends Fragment {

    // log tag
    private static final String TAG = "AiCam_Debug";
    /**
     * Shared model from AiCamManager.getInstance(), read for the device key, profiles, SSIDs and
     * tunnel port. It is set in onActivityCreated, or earlier in onCreate only when the arguments
     * carry no generation.
     */
    private AiCamManager cameraModel = null;

    // UI references
    private ScrollView scrollView;              // scroll view
    private SwitchCompat motionSwitch;          // motion switch
    private int[] zoneStates;                   // selection state of each motion zone
    /**
     * zoneStates, zoneIds and zoneKeys are parallel 16-entry arrays: index 5 means view
     * R.id.zone_5, JSON key area5 and that zone's 0/1 state.
     */
    private int[] zoneIds;                      // zone index and id map of motion zone
    private String[] zoneKeys;                  // zone index and JSON key map of motion zone
    private ImageView camImage;                 // Bitmap of camera
    private SeekBar sensitivitySeekBar;         // sensitivity SeekBar
    private SeekBar percentageSeekBar;          // percentage SeekBar

    // handler references
    private Handler handler;                    // handler of this fragment

    /**
     * At most one progress dialog is kept. Each show first dismisses the previous one, and both
     * onPause and the handler's result messages dismiss it.
     */
    protected ProgressDialog progressDialog;    // progress dialog
    protected AlertDialog alertDialog;          // alert dialog
    private DialogInterface.OnClickListener alertClickListener; // dialog's click listener

    private String generation;                  // camera generation

    /**
     * Chooses the request route in sendMotionSettings and decides whether onPause hangs up the
     * tunnel. It is computed in onActivityCreated and again in saveOrConnect.
     */
    private boolean isCurrentCamera;            // current SSID has a matching camera profile
    /**
     * Set before this fragment replaces itself, so the resulting onPause keeps the tunnel open. It
     * is cleared again in onResume.
     */
    private boolean navigating;                 // navigate to other fragment

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_JSON_START]
    private JSONObject motionJson;                  // JSONObject for Motion
    /**
     * Holds the seven section JSON strings from the arguments under their bundle keys, so they can
     * be handed back to the settings screen with only Motion refreshed.
     */
    private HashMap<String, String> params;         // compose json string
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_JSON_END]

    /**
     * AdvSettingMotionFragment constructor
     */
    public AdvSettingMotionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment with parameters.
     *
     * @param param1    generation
     * @param param2    Device
     * @param param3    Motion
     * @param param4    Music
     * @param param5    Record
     * @param param6    DayNight
     * @param param7    System
     * @param param8    Viewerinfo
     * @return A new instance of fragment AdvSettingMotionFragment.
     */
    //[PUBLIC_ADVSETTINGMOTIONFRAGMENT_INSTANCE_START]
    public static AdvSettingMotionFragment newInstance(String param1, String param2, String param3, String param4,
                                                       String param5, String param6, String param7, String param8) {
        // Each parameter is stored under a fixed bundle key that onCreate reads back. param1 goes
        // under AiCamGeneration and the others under their section names.
        AdvSettingMotionFragment fragment = new AdvSettingMotionFragment();
        Bundle args = new Bundle();
        args.putString("AiCamGeneration", param1);
        args.putString("Device", param2);
        args.putString("Motion", param3);
        args.putString("Music", param4);
        args.putString("Record", param5);
        args.putString("DayNight", param6);
        args.putString("System", param7);
        args.putString("Viewerinfo", param8);
        fragment.setArguments(args);
        return fragment;
    }
    //[PUBLIC_ADVSETTINGMOTIONFRAGMENT_INSTANCE_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_BUILDREQUEST_START]
    private HashMap<String, String> buildRequest(String taskname, String requestUrl,
                                                 String requestParam) {
        // Packs the request description that ApiRequest consumes. generation must already be set,
        // otherwise a null value is stored under that key.
        HashMap<String, String> request = new HashMap<>();

        request.put("generation", generation);

        request.put("requestURL", requestUrl);
        request.put("taskname", taskname);
        request.put("requestParam", requestParam);

        return request;
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_BUILDREQUEST_END]

    /**
     * Loads the cached cover image of the current camera, then applies the motion settings to the UI.
     */
    private void loadCoverImage() {
        // Looks for <snapshotDir>/AicamCovers/<currentDeviceKey>.png and shows it in camImage when
        // it exists.
        try {
            // check snapshot dir
            String path = AiCamManager.snapshotDir.getPath()
                            + File.separator + "AicamCovers";
            String fileName = cameraModel.currentDeviceKey + ".png";
            File file = new File(path, fileName);
            // If the file is missing, camImage is left as inflated and control falls straight
            // through to applyMotionSettings.
            if (file.exists()) {
                // read snapshot from file
                FileInputStream fis = null;
                // Decode errors are only printed, and the stream is still closed in finally.
                try {
                    fis = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    camImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                }
            }
            // apply Motion parameters and update UI
            applyMotionSettings();
        } catch (Exception e) {
            Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_PUTJSON_START]
    private void putMotionJson() {
        try {
            // Copies motionJson into params under Motion, so backToSettings hands on whatever
            // motionJson holds at that moment. On-screen edits are in it only after
            // collectMotionSettings has run during a save.
            params.put("Motion", motionJson.toString());
        } catch (Exception e) {
            Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
        }
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_PUTJSON_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_INITIALIZE_START]
    private void applyMotionSettings() {
        try {
            // md_enable must be the string "1" to check the switch; any other value, including the
            // number 1, unchecks it. A missing key throws JSONException, which skips every later
            // step here.
            if (motionJson.get("md_enable").equals("1")) {
                motionSwitch.setChecked(true);
            } else {
                motionSwitch.setChecked(false);
            }
            // Zone buttons are found through the root view, so this block is skipped while no view
            // exists, and zoneStates then stay all 0.
            if (getView() != null) {
                for (int i = 0; i < zoneIds.length; i++) {
                    final ImageButton button = (ImageButton) getView().findViewById(zoneIds[i]);
                    // Each zone value is read as a string and parsed. For example, "1" gives state
                    // 1 and the tinted background, "0" gives a transparent one, and any other
                    // number changes only zoneStates.
                    zoneStates[i] = Integer.valueOf((String) motionJson.get(zoneKeys[i]));
                    switch (zoneStates[i]) {
                        case 0:
                            button.setBackgroundResource(android.R.color.transparent);
                            break;
                        case 1:
                            button.setBackgroundResource(R.color.advsetting_motionzone);
                            break;
                    }
                }
            }
            // The threshold and trigger strings are parsed and set directly as seek bar progress;
            // for example, "60" gives progress 60.
            int sensitivity = Integer.valueOf((String) motionJson.get("md_threshold"));
            sensitivitySeekBar.setProgress(sensitivity);
            int trigger = Integer.valueOf((String) motionJson.get("trigger"));
            percentageSeekBar.setProgress(trigger);
        } catch (JSONException e) {
            Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
        }
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_INITIALIZE_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_COLLECT_START]
    private void collectMotionSettings() {
        // Each field is written in its own try block, so a failure on one key still lets the later
        // keys be written.
        try {
            if (motionSwitch.isChecked()) {
                motionJson.put("md_enable", "1");
            } else {
                motionJson.put("md_enable", "0");
            }
        } catch (Exception e) {
            Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
        }
        try {
            for (int i = 0; i < zoneStates.length; i++) {
                // Zone states go back as strings under the same areaN keys, mirroring how
                // applyMotionSettings reads them.
                motionJson.put(zoneKeys[i], String.valueOf(zoneStates[i]));
            }
        } catch (Exception e) {
            Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
        }
        try {
            // Progress 0 is stored as "1", so the value sent is never below 1: progress 0 gives
            // "1" and progress 35 gives "35".
            if (sensitivitySeekBar.getProgress() > 0) {
                motionJson.put("md_threshold", String.valueOf(sensitivitySeekBar.getProgress()));
            } else {
                motionJson.put("md_threshold", String.valueOf(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
        }
        try {
            // The same floor of 1 applies to the trigger percentage.
            if (percentageSeekBar.getProgress() > 0) {
                motionJson.put("trigger", String.valueOf(percentageSeekBar.getProgress()));
            } else {
                motionJson.put("trigger", String.valueOf(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
        }
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_COLLECT_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_STOPCAMCONNECTION_START]
    private void stopCamConnection() {
        // Asks the shared TunnelManager singleton to schedule a hangup. onPause calls it only for
        // the tunnel route.
        TunnelManager tunnelManager = TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_STOPCAMCONNECTION_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_CONNECTCAMERA_START]
    private void connectCamera() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        // With no tunnel yet for lastDeviceId, a connecting dialog is shown. TunnelManager is then
        // given this fragment's handler and tag, and a call is scheduled.
        if (!tunnelManager.hasTunnel(cameraModel.lastDeviceId)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.progressdialog_title_conntocam),
                    getString(R.string.progressdialog_loading));
            tunnelManager.setup(handler, "AdvSettingMotionFrag", cameraModel.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        } else {
            // An existing tunnel skips setup: message 1001/10013 makes the handler collect and
            // send the settings right away.
            Message message = Message.obtain();
            message.what = 1001;
            message.arg1 = 10013;
            handler.sendMessage(message);
        }
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_CONNECTCAMERA_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_SENDMOTIONSETTINGS_START]
    private void sendMotionSettings() {
        // Replaces any open progress dialog with the setting-data one. It is dismissed by handler
        // messages 10022 or 10023, or by onPause.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));
        // compose API URL
        String requestUrl;
        // For a camera on the same network, the POST goes to the profile's IP. Otherwise it goes
        // to the loopback address, with cameraModel.deviceStatus appended as the port.
        if (isCurrentCamera) {
            String ip = "";
            try {
                // If the profile or IP lookup throws, ip stays empty and the request is still
                // sent.
                ip = cameraModel.profileMap.get(
                        cameraModel.currentDeviceKey).getIp();
            } catch (Exception e) {
                Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
            }
            requestUrl = "http://" + ip;
        } else {
            requestUrl = "http://127.0.0.1:" + cameraModel.deviceStatus;
        }
        requestUrl += "/cgi-bin/alarm.cgi";
        // The whole motionJson is sent as the POST body to /cgi-bin/alarm.cgi, and ApiRequest is
        // given the handler for its reply.
        String requestParam = motionJson.toString();
        new ApiRequest(buildRequest("Motion",
                requestUrl, requestParam), handler).startPost();
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_SENDMOTIONSETTINGS_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_SAVEORCONNECT_START]
    private void saveOrConnect() {
        // A profile for the current device whose SSID equals preferSsid means the direct route is
        // used. Otherwise isCurrentCamera becomes false and the tunnel path runs first.
        if (cameraModel.profileMap.containsKey(cameraModel.currentDeviceKey)
                && cameraModel.profileMap.get(cameraModel.currentDeviceKey)
                .getSsid().equals(cameraModel.preferSsid)) {
            isCurrentCamera = true;
            // collectMotionSettings must run before sendMotionSettings, because the send
            // serializes motionJson exactly as it stands.
            collectMotionSettings();
            sendMotionSettings();
        } else {
            isCurrentCamera = false;
            connectCamera();
        }
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_SAVEORCONNECT_END]

    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_SAVESETTINGS_START]
    private void saveSettings() {
        // The SSID is refreshed first so that the preSsid/preferSsid comparison uses current data.
        // A missing profile map or a changed SSID starts device discovery with this handler.
        // Otherwise 1001/10011 is posted, so the handler saves the SSID and continues in
        // saveOrConnect.
        cameraModel.refreshCurrentSsid();
        if (cameraModel.profileMap == null
                || !cameraModel.preSsid.equals(cameraModel.preferSsid)) {
            // launch discover device task to keep profiles up-to-date
            new DeviceDiscoverTask(handler, "AdvSettingMotionFrag").start();
        } else {
            // current SSID already has matching profile
            Message message = Message.obtain();
            message.what = 1001;
            message.arg1 = 10011;
            handler.sendMessage(message);
        }
    }
    //[PRIVATE_ADVSETTINGMOTIONFRAGMENT_SAVESETTINGS_END]

    //[BACKFUNCTION_ADVSETTINGMOTIONFRAGMENT_BACKTOSETTINGS_START]
    public boolean backToSettings() {
        // navigating is set before the transaction, so the onPause that follows keeps the tunnel.
        navigating = true;
        putMotionJson();
        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTx = fragMgr.beginTransaction();
        // The settings screen is rebuilt from params, so every section string received in the
        // arguments travels back, with Motion updated by putMotionJson just above.
        fragTx.replace(R.id.container,
                AdvancedSettingFragment2.newInstanceWithSettings(generation,params.get("Device"),
                        params.get("Motion"), params.get("Music"),
                        params.get("Record"), params.get("DayNight"),
                        params.get("System"), params.get("Viewerinfo")),
                "AdvSettingFragment");
        fragTx.commit();
        return true;
    }
    //[BACKFUNCTION_ADVSETTINGMOTIONFRAGMENT_BACKTOSETTINGS_END]

    //[BACKFUNCTION_ADVSETTINGMOTIONFRAGMENT_GOTONIGHTVIEW_START]
    public boolean goToNightview() {
        // Marks this as internal navigation so onPause does not hang up the tunnel while switching
        // to the night view.
        navigating = true;
        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(R.id.container,
                LiveviewFragment.newInstance(1),
                "LiveviewNightviewFragment");
        fragTx.commit();
        return true;
    }
    //[BACKFUNCTION_ADVSETTINGMOTIONFRAGMENT_GOTONIGHTVIEW_END]

    /////////////// EVENTS ///////////////
    //[EVENT_ADVSETTINGMOTIONFRAGMENT_ACTIVITYCREATED_START]
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views from onCreateView exist by now, and the focus setup and findViewById calls
        // below rely on that order.
        super.onActivityCreated(savedInstanceState);
        // handle hardware back key
        if (getView() != null) {
            // Force the view to request the focus so that it receives key events.
            getView().setFocusableInTouchMode(true);
            // The root view must hold focus for keyListener to receive the hardware back key.
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }
        // hide scrollbar
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        cameraModel = AiCamManager.getInstance();
        // generation is read again from the device info map here, replacing the value taken from
        // the arguments in onCreate.
        generation = cameraModel.deviceInfoMap.get(cameraModel.currentDeviceKey).getGeneration();

        // A blank dialog is created so the handler's isShowing checks never run on null.
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        // 16 slots, all 0 until applyMotionSettings fills them.
        zoneStates = new int[16];
        zoneIds = new int[]{
                R.id.zone_0, R.id.zone_1, R.id.zone_2, R.id.zone_3,
                R.id.zone_4, R.id.zone_5, R.id.zone_6, R.id.zone_7,
                R.id.zone_8, R.id.zone_9, R.id.zone_10, R.id.zone_11,
                R.id.zone_12, R.id.zone_13, R.id.zone_14, R.id.zone_15
        };
        zoneKeys = new String[]{
                "area0", "area1", "area2", "area3",
                "area4", "area5", "area6", "area7",
                "area8", "area9", "area10", "area11",
                "area12", "area13", "area14", "area15",
        };

        // set handler
        handler = new MotionHandler(AdvSettingMotionFragment.this);

        // set actionbar's title
        getActivity().setTitle(getString(R.string.advsetting_motion_actionbar_title));

        // check if current Ssid has a matching profile
        isCurrentCamera = (cameraModel.profileMap.containsKey(cameraModel.currentDeviceKey)
                && cameraModel.profileMap.get(cameraModel.currentDeviceKey)
                .getSsid().equals(cameraModel.preferSsid)) ? true : false;

        // One listener per zone button, each mapping the clicked view's id back to its array index
        // through indexOfZone. The zone tables must exist before loadCoverImage, at the end, calls
        // applyMotionSettings.
        for (int i = 0; i < zoneIds.length; i++) {
            final ImageButton button = (ImageButton) getView().findViewById(zoneIds[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int index = indexOfZone(view.getId());
                        if (index >= 0) {
                            // toggle the zone between 0 and 1
                            zoneStates[index] = (zoneStates[index] - 1) * -1;
                            switch (zoneStates[index]) {
                                case 0:
                                    button.setBackgroundResource(android.R.color.transparent);
                                    break;
                                case 1:
                                    button.setBackgroundResource(R.color.advsetting_motionzone);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                }
            });
        }

        // load cover image
        loadCoverImage();
    }
    //[EVENT_ADVSETTINGMOTIONFRAGMENT_ACTIVITYCREATED_END]

    //[EVENT_ADVSETTINGMOTIONFRAGMENT_CREATE_START]
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the arguments carry no generation, it falls back to the current device's generation
        // from AiCamManager.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            generation = getArguments().getString("AiCamGeneration");
            if(generation == null) {
                cameraModel = AiCamManager.getInstance();
                generation = cameraModel.deviceInfoMap.get(cameraModel.currentDeviceKey).getGeneration();
           }
            try {
                // Any failure here, such as a null or malformed Motion string, is only logged, and
                // motionJson then stays null.
                params = new HashMap<>();
                params.put("Device", getArguments().getString("Device"));
                params.put("Motion", getArguments().getString("Motion"));
                params.put("Music", getArguments().getString("Music"));
                params.put("Record", getArguments().getString("Record"));
                params.put("DayNight", getArguments().getString("DayNight"));
                params.put("System", getArguments().getString("System"));
                params.put("Viewerinfo", getArguments().getString("Viewerinfo"));
                //[EVENT_ADVSETTINGMOTIONFRAGMENT_JSONCREATION_START]
                motionJson = new JSONObject(params.get("Motion"));
                //[EVENT_ADVSETTINGMOTIONFRAGMENT_JSONCREATION_END]
            } catch (Exception e) {
                Log.e(TAG, "[" + AdvSettingMotionFragment.class.getSimpleName() + "] " + e.toString());
            }
        }
        // Turns the drawer icon into a back arrow whose tap runs backToSettings, the same as the
        // home menu item.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToSettings();
                }
            });
        }
        setHasOptionsMenu(true);
    }
    //[EVENT_ADVSETTINGMOTIONFRAGMENT_CREATE_END]

    //[EVENT_ADVSETTINGMOTIONFRAGMENT_CREATEVIEW2_START]
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the save menu, whose action_save item starts saveSettings.
        getActivity().getMenuInflater().inflate(R.menu.save, menu);
    }
    //[EVENT_ADVSETTINGMOTIONFRAGMENT_CREATEVIEW2_END]

    //[EVENT_ADVSETTINGMOTIONFRAGMENT_CREATEVIEW1_START]
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_advsetting_motion, container, false);
        // get references to the views
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview_motion);
        motionSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_motiondetect);
        camImage = (ImageView) rootView.findViewById(R.id.image_cam_pic);
        sensitivitySeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_sensitivity);
        percentageSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_percentage);

        return rootView;
    }
    //[EVENT_ADVSETTINGMOTIONFRAGMENT_CREATEVIEW1_END]

    //[EVENT_ADVSETTINGMOTIONFRAGMENT_DESTROYVIEW_START]
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops queued handler messages so none arrive after this view is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    //[EVENT_ADVSETTINGMOTIONFRAGMENT_DESTROYVIEW_END]

    //[EVENT_ADVSETTINGMOTIONFRAGMENT_ITEMSELECTED_START]
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home returns through backToSettings, and action_save starts the save chain and consumes
        // the event.
        switch (id) {
            case android.R.id.home:
                return backToSettings();
            case R.id.action_save:
                saveSettings();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //[EVENT_ADVSETTINGMOTIONFRAGMENT_ITEMSELECTED_END]

    //[ONRESUME_ADVSETTINGMOTIONFRAGMENT_START]
    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that a pause not caused by this fragment's own navigation can hang up the
        // tunnel.
        navigating = false;
    }
    //[ONRESUME_ADVSETTINGMOTIONFRAGMENT_END]

    //[ONPAUSE_ADVSETTINGMOTIONFRAGMENT_START]
    @Override
    public void onPause() {
        super.onPause();
        // The tunnel is released only on the remote route and only when the pause does not come
        // from backToSettings or goToNightview. The progress dialog is dismissed in every case.
        if (!isCurrentCamera && !navigating) {
            // close tunnel
            stopCamConnection();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    //[ONPAUSE_ADVSETTINGMOTIONFRAGMENT_END]

    /////////////// LISTENERS ///////////////
    //[LISTENER_ADVSETTINGMOTIONFRAGMENT_KEYLISTENER_START]
    // handle key event
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The down event is consumed and the up event runs backToSettings, so one press
            // navigates once. Other keys fall through with false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    backToSettings();
                }
            }
            return false;
        }
    };
    //[LISTENER_ADVSETTINGMOTIONFRAGMENT_KEYLISTENER_END]

    //[FUNCTION_ADVSETTINGMOTIONFRAGMENT_INDEXZONE_START]
    private int indexOfZone(int id) {
        // Linear search over the 16 ids. It returns -1 for an unknown id, which the click listener
        // ignores.
        for (int i = 0; i < zoneIds.length; i++) {
            if (zoneIds[i] == id) {
                return i;
            }
        }
        return -1;
    }
    //[FUNCTION_ADVSETTINGMOTIONFRAGMENT_INDEXZONE_END]

    ///////////////////// Handler ////////////////////////
    private static class MotionHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the fragment alive after it is gone.
         */
        private WeakReference<AdvSettingMotionFragment> fragmentRef;

        public MotionHandler(AdvSettingMotionFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        //[MESSAGE_ADVSETTINGMOTIONFRAGMENT_SAVERESULT_HANDLER_START]
        @Override
        public void handleMessage(Message msg) {
            final AdvSettingMotionFragment fragment = fragmentRef.get();
            // Messages are dropped when the fragment has been collected or its activity is missing
            // or finishing, since dialogs and views need a live activity.
            if (fragment != null && fragment.getActivity() != null
                    && !fragment.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1001:
                        switch (msg.arg1) {
                            // 10011: profiles are current, so the preferred SSID is saved and
                            // saving continues in saveOrConnect.
                            case 10011:
                                // profiles are up-to-date
                                fragment.cameraModel.savePreferSsid();
                                fragment.saveOrConnect();
                                break;
                            // 10013 is sent by connectCamera when a tunnel already exists.
                            case 10013:
                                // send request via http
                                fragment.collectMotionSettings();
                                fragment.sendMotionSettings();
                                break;
                            // 10014 shows a non-cancelable failure dialog whose OK button leaves
                            // for the night view.
                            case 10014:
                                if (fragment.alertDialog.isShowing()) {
                                    fragment.alertDialog.dismiss();
                                }
                                // A fresh dialog is built each time so its button listener belongs
                                // to this failure.
                                fragment.alertDialog = new AlertDialog.Builder(
                                        fragment.getActivity()).create();
                                fragment.alertDialog.setTitle(fragment.getString(
                                        R.string.alertdialog_title_connfail));
                                fragment.alertDialog.setMessage(fragment.getString(
                                        R.string.alertdialog_msg_settingfail));
                                fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                        fragment.getString(R.string.alertdialog_btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                fragment.goToNightview();
                                            }
                                        });
                                fragment.alertDialog.setCancelable(false);
                                fragment.alertDialog.show();
                                break;
                        }
                        break;
                    case 1002:
                        switch (msg.arg1) {
                            // 10022 only closes the progress dialog.
                            case 10022:
                                if (fragment.progressDialog != null) {
                                    fragment.progressDialog.dismiss();
                                }
                                break;
                            // 10023 closes the progress dialog and shows the setting-failure alert
                            // in place of any alert already showing.
                            case 10023:
                                if (fragment.progressDialog != null) {
                                    fragment.progressDialog.dismiss();
                                }
                                // show fail dialog
                                if (fragment.alertDialog.isShowing()) {
                                    fragment.alertDialog.dismiss();
                                }
                                fragment.alertDialog = new AlertDialog.Builder(
                                            fragment.getActivity()).create();
                                fragment.alertDialog.setTitle(fragment.getString(
                                            R.string.alertdialog_title_connfail));
                                fragment.alertDialog.setMessage(fragment.getString(
                                            R.string.alertdialog_msg_settingfail));
                                fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                        fragment.getString(R.string.alertdialog_btn_ok), fragment.alertClickListener);
                                fragment.alertDialog.show();
                                break;
                        }
                        break;
                }
            }
        }

        //[MESSAGE_ADVSETTINGMOTIONFRAGMENT_SAVERESULT_HANDLER_END]
    }
}
//[END_ADVSETTINGMOTIONFRAGMENT]
