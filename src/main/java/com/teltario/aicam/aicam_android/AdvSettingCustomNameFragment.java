/*
 * Renames the camera currently selected in the shared AiCamManager, inside the advanced settings
 * flow. The user edits a name that is capped at 32 bytes. It is URL-encoded into the device JSON
 * and checked against the other cameras' names. The camera is then reached either directly on the
 * preferred Wi-Fi or through a TunnelManager tunnel, and the JSON is posted to it. Every
 * asynchronous step reports back through CustomNameHandler, keyed by the message's what and arg1
 * codes. A success updates the manager's name maps, and leaving the screen rebuilds the general
 * settings fragment from bundleParams with the last confirmed name.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AdvSettingCustomNameFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AdvSettingCustomNameFragment extends android.support.v4.app.Fragment {

    /**
     * Picks the JSON key and the request path used throughout. It comes from the arguments or,
     * when they lack it, from the manager's entry for the current device.
     */
    private String generation;
    /**
     * Raw JSON string of each settings section, handed back unchanged to the general settings
     * screen except for "Device", which saveDeviceParams rewrites.
     */
    private HashMap<String, String> bundleParams;

    // Alert Dailog & Continuity Connect
    protected android.support.v7.app.AlertDialog alertDialog;
    protected ProgressDialog progressDialog;
    /**
     * Set by resolveConnection: true means the camera is reached on the local network by its
     * profile address, false means through the loopback tunnel port. onStop only releases the
     * tunnel when this is false.
     */
    private boolean connected;
    /**
     * URL-encoded form of the edit text, with spaces written as %20 rather than '+'.
     */
    private String encodedName;
    // Encoded name last accepted by the camera.
    private String confirmedName;

    //Handler for data synchronization and exception handling (network down)
    private Handler handler;

    //UI objects
    private LinearLayout customNameContainer;
    private EditText camNameEdit;
    private TextInputLayout nameInputLayout;
    private Button applyButton;

    /**
     * Parsed "Device" section. Its name key is overwritten with the new name on apply, then reset
     * to confirmedName when leaving the screen.
     */
    private JSONObject deviceJson;
    /**
     * Assigned in onCreate only when the generation must be looked up, and always again in
     * onActivityCreated.
     */
    private AiCamManager manager = null;

    // Set while navigating to another fragment.
    private boolean navigating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            generation = getArguments().getString("AiCamGeneration");
            // With no generation in the arguments, the current device's own generation is used.
            if(generation == null) {
                manager = AiCamManager.getInstance();
                generation = manager.deviceInfoMap.get(manager.currentDeviceKey).getGeneration();
            }
            try {
                bundleParams = new HashMap<String, String>();

                // Only "AiCam" copies the sections and parses deviceJson; any other generation
                // leaves the map empty and deviceJson unset.
                switch (generation) {
                    case "AiCam":
                        bundleParams.put("Device", getArguments().getString("Device"));
                        bundleParams.put("Motion", getArguments().getString("Motion"));
                        bundleParams.put("Music", getArguments().getString("Music"));
                        bundleParams.put("Record", getArguments().getString("Record"));
                        bundleParams.put("DayNight", getArguments().getString("DayNight"));
                        bundleParams.put("System", getArguments().getString("System"));
                        bundleParams.put("Viewerinfo", getArguments().getString("Viewerinfo"));

                        deviceJson = new JSONObject(bundleParams.get("Device"));
                        break;
                }
            }catch (Exception e) {
                // Parse failures are only logged, so deviceJson may stay null.
                Log.e("AiCam_Debug", "[" + AdvSettingCustomNameFragment.class.getSimpleName() + "] " + e.toString());
            }
        }

        //Render Actionbar
        if(MainActivity.drawerToggle != null) {
            // Swaps the drawer icon for a back arrow whose tap goes through GeneralListener to
            // returnToGeneral.
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new AdvSettingCustomNameFragment.GeneralListener());
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root view must be focusable and focused for keyListener to receive the back key.
        if(getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener );
        }

        this.manager = AiCamManager.getInstance();
        this.alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        // Created before any network step, because applyCustomName, connectCamera and
        // sendDeviceName all post to or pass this handler.
        this.handler = new AdvSettingCustomNameFragment.CustomNameHandler(this);
        getActivity().setTitle(getString(R.string.advsetting_customname_actionbar_title));

        String editName = "";
        try {
            switch (generation) {
                case "AiCam":
                    editName = deviceJson.getString("device_name");
                    // confirmedName keeps the encoded form as stored on the camera, while the box
                    // shows the decoded text, e.g. "Front%20Door" appears as "Front Door".
                    confirmedName = editName;
                    editName = URLDecoder.decode(editName, "UTF-8");
                    break;
                case "AiCam_2":
                    editName = deviceJson.getString("deviceName");
                    editName = URLDecoder.decode(editName, "UTF-8");
                    break;
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingCustomNameFragment.class.getSimpleName() + "] " + e.toString());
        }
        camNameEdit.setText(editName);

        // Losing focus hides the keyboard; the container and apply clicks clear focus to trigger
        // this.
        camNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            /**
             * Used to hide keyboard
             */
            @Override
            public void onFocusChange(View v, boolean focused) {
                if( ! focused) {
                    hideKeyboard(v);
                }
            }
        });

        camNameEdit.addTextChangedListener(new TextWatcher() {
            /**
             * String maximum byte
             */
           int MAX_BYTE =32;
            /**
             * Record the current cursor
             */
            int editStart =0;

            /**
             * Before text changes call
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /**
             * When text changes call
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Marks the end of the inserted text, e.g. pasting 3 characters at offset 5 gives
                // 8, which is where afterTextChanged trims from.
                editStart = start+count;
            }

            /**
             * After the text is changed call
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Length is measured in bytes of the platform default charset, not characters. The
                // error shows at 32 bytes or more, so a name of exactly 32 bytes is kept but
                // flagged.
                if (s.toString().getBytes().length >= MAX_BYTE){
                    nameInputLayout.setErrorEnabled(true);
                    nameInputLayout.setError(getString(R.string.newaddcamera_w3_listview_inputlayout_error));
                }else{
                    nameInputLayout.setError(null);
                    nameInputLayout.setErrorEnabled(false);
                }
                // Removes one character at a time just before the cursor until the text fits.
                // Example: 31 ASCII bytes plus a 3-byte character typed at the end makes 34 bytes;
                // one deletion removes that character and leaves 31.
                while (s.toString().getBytes().length > MAX_BYTE) {
                    s.delete(editStart-1, editStart);
                    editStart--;
                }
            }
        });

        customNameContainer.setOnClickListener(new CustomNameClickListener());

        applyButton.setOnClickListener(new CustomNameApplyListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_advsetting_customname, container, false);
        // The views are looked up here because onCreateView runs before onActivityCreated, which
        // sets their text and listeners.
        customNameContainer = (LinearLayout) v.findViewById(R.id.layout_customname_container);
        camNameEdit =(EditText) v.findViewById(R.id.edt_camName);
        applyButton = (Button) v.findViewById(R.id.btn_apply);
        nameInputLayout = (TextInputLayout) v.findViewById(R.id.input_layout_customizeName);
        return v;
    }

    /**
     * Routes results of the rename flow: what 1001 carries connection steps and 1002 carries the
     * outcome of the name request, each subdivided by arg1.
     */
    private static class CustomNameHandler extends Handler{

        /**
         * A weak reference, so queued messages do not keep a destroyed fragment alive.
         */
        private WeakReference<AdvSettingCustomNameFragment> activityRef;

        public CustomNameHandler(AdvSettingCustomNameFragment customNameFragment) {
            activityRef = new WeakReference<>(customNameFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdvSettingCustomNameFragment fragment = activityRef.get();
            // Messages are dropped once the fragment is gone, detached, or its activity is
            // finishing, so the handlers below can use fragment without null checks.
            if(fragment != null && (fragment.getActivity() != null) && !fragment.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1001:
                        handleMainMessage(msg);
                    break;

                    case 1002:
                        handleSecondaryMessage(msg);
                    break;
                }
            }
        }

        /**
         * arg1 10011 means the camera search is settled and the route should be chosen. 10013
         * means a channel to the camera is ready. 10014 is a connection failure.
         */
        private void handleMainMessage(Message msg) {
            final AdvSettingCustomNameFragment fragment = activityRef.get();
            switch (msg.arg1) {
                case 10011:
                    // Refresh URI and K_Mng.
                    fragment.manager.savePreferSsid();

                    // Decides between the direct address and the tunnel; both paths end in
                    // sendDeviceName.
                    fragment.resolveConnection();
                    break;
                case 10013:
                    // Tunnel is ready, send the new device name to the camera.
                    fragment.sendDeviceName();
                    break;
                case 10014:
                    if(fragment.alertDialog.isShowing())
                        fragment.alertDialog.dismiss();
                    // A fresh dialog replaces any one still showing, so only one alert is ever on
                    // screen.
                    fragment.alertDialog = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Return to night view
                            fragment.showNightview();
                        }
                    });
                    // The dialog is not cancelable, so OK, which opens the live view, is the only
                    // way out.
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;
            }
        }

        /**
         * arg1 10022 means the camera accepted the name and 10023 means the request failed; both
         * first close the progress dialog opened by sendDeviceName.
         */
        private void handleSecondaryMessage(Message msg) {
            final AdvSettingCustomNameFragment fragment = activityRef.get();
            switch (msg.arg1) {
                case 10022:

                    if(fragment.progressDialog != null)
                        fragment.progressDialog.dismiss();

                    // Commits the accepted name to confirmedName and to the manager's shared maps.
                    fragment.updateDeviceName();

                    break;
                case 10023:
                    if(fragment.progressDialog != null)
                        fragment.progressDialog.dismiss();
                    if(fragment.alertDialog.isShowing())
                        fragment.alertDialog.dismiss();
                    fragment.alertDialog = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                    // The failure dialog stays cancelable and leaves the user on this screen to
                    // retry.
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), fragment.okClickListener);
                    fragment.alertDialog.show();
                    break;
            }
        }
    }

    /**
     * Create a factory instance of fragment.
     * @return A new instance of fragment AdvSettingCustomNameFragment.
     */
    public static AdvSettingCustomNameFragment newInstance(String aiCamGeneration, String deviceJson, String motionJson,
                                                           String musicJson, String recordJson, String dayNightJson,
                                                           String systemJson, String viewerInfoJson)
    {
        //Pass the generation and parameters into the fragment.
        AdvSettingCustomNameFragment fragment = new AdvSettingCustomNameFragment();
        // These keys must match the ones onCreate reads back.
        Bundle args = new Bundle();
        args.putString("AiCamGeneration", aiCamGeneration);
        args.putString("Device", deviceJson);
        args.putString("Motion", motionJson);
        args.putString("Music", musicJson);
        args.putString("Record", recordJson);
        args.putString("DayNight", dayNightJson);
        args.putString("System", systemJson);
        args.putString("Viewerinfo", viewerInfoJson);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving through returnToGeneral or showNightview sets navigating, and a direct
        // connection sets connected; both keep the tunnel. Any other stop schedules a hangup.
        if(!connected && !navigating) {
            releaseConnection();
        }

        // Keeps no progress dialog on screen after the fragment stops.
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on return so a later plain stop releases the tunnel again.
        navigating = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // The toolbar up arrow behaves like the back key.
                returnToGeneral();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued results so none are delivered after destroy.
        if ( handler != null ) {
            // Remove all pending messages from queue
            handler.removeCallbacksAndMessages(null);
        }
    }

    private class CustomNameClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            camNameEdit.clearFocus();
        }
    }

    // ===============================================================================================

    private class CustomNameApplyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            camNameEdit.clearFocus();

            // If encoding throws, the raw text is what gets stored and sent.
            encodedName = camNameEdit.getText().toString();

            try {
                // URLEncoder turns spaces into '+', which is then rewritten, e.g. "My Cam" becomes
                // "My+Cam" and then "My%20Cam". A typed '+' is already "%2B" and is unaffected.
                encodedName = URLEncoder.encode(camNameEdit.getText().toString(), "UTF-8").replace("+", "%20");
            }catch (Exception e) {
                Log.e("AiCam_Debug", "[" + CustomNameApplyListener.class.getSimpleName() + "] " + e.toString());
            }

            try{
                switch (generation) {
                    case "AiCam":
                        // The new name goes into deviceJson before the request. If the request
                        // fails, confirmedName is unchanged, and saveDeviceParams restores the old
                        // name on leaving.
                        deviceJson.put("device_name", encodedName);
                        break;
                    case "AiCam_2":
                        deviceJson.put("deviceName", encodedName);
                        break;
                }
            }catch(Exception e){
                Log.e("AiCam_Debug", "[" + CustomNameApplyListener.class.getSimpleName() + "] " + e.toString());
            }

            // if the device name is already existed, then show alert dialog. Otherwise connect to camera
            if( isNameTaken(camNameEdit.getText().toString()) ) {
                if(alertDialog.isShowing())
                    alertDialog.dismiss();

                alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.dialog_w2_samename_title));
                alertDialog.setMessage(getString(R.string.dialog_w2_samename_description));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), okClickListener);
                alertDialog.show();
            } else {
                // Starts the connection sequence that ends in sendDeviceName.
                applyCustomName();
            }
        }
    }

    // ===============================================================================================

    /**
     * Listen to the back key, when it is released return to the general settings
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The press is consumed and the action runs on release, so one back press navigates
            // exactly once.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    return true;
                else {
                    returnToGeneral();
                    return false;
                }
            }
            return false;
        }
    };

    private class GeneralListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            returnToGeneral();
        }
    }

    public void hideKeyboard(View v) {
        // Hides the soft keyboard attached to the given view's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public boolean returnToGeneral() {
        // Set navigating true.
        navigating = true;

        FragmentManager manager = getFragmentManager();

        // Puts confirmedName back into the "Device" JSON first, so the general screen never shows
        // a name the camera did not accept.
        saveDeviceParams();
        switch (generation) {
            case "AiCam":
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.container, AdvSettingGeneralFragment2.newInstance(generation, bundleParams.get("Device"),
                        bundleParams.get("Motion"), bundleParams.get("Music"), bundleParams.get("Record"),
                        bundleParams.get("DayNight"), bundleParams.get("System"), bundleParams.get("Viewerinfo")), "AdvSettingGeneralFragment");
                // Allowing state loss lets the switch happen even when it is triggered from a
                // handler or dialog callback after state was saved.
                transaction.commitAllowingStateLoss();
                break;
        }
        return true;
    }

    public boolean showNightview() {
        // Set navigating true.
        navigating = true;

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // Replaces this screen with the live view; navigating was set above so onStop keeps the
        // tunnel.
        transaction.replace(R.id.container, LiveviewFragment.newInstance(1), "LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Only "AiCam" writes back; for other generations bundleParams is left as it is.
     */
    private void saveDeviceParams() {
        try {
            switch (generation) {
                case "AiCam":
                    // Writes the JSON with the last name the camera accepted back into the bundle
                    // map so the general settings screen receives the current name.
                    deviceJson.put("device_name", confirmedName);
                    bundleParams.put("Device", deviceJson.toString());
                    break;
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingCustomNameFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Reads back the name just sent from deviceJson. It keeps the encoded form as confirmedName
     * and spreads the decoded form to the manager's current device entry, name fields and
     * folder-name map, then refreshes the lists.
     */
    private void updateDeviceName() {
        try {
            String deviceName = "";
            switch (generation) {
                case "AiCam":
                    deviceName = deviceJson.get("device_name").toString();
                    break;
                case "AiCam_2":
                    deviceName = deviceJson.get("deviceName").toString();
                    break;
            }

            confirmedName = deviceName;
            deviceName = URLDecoder.decode( deviceName, "UTF-8");
            manager.lastDeviceName = deviceName;
            manager.deviceInfoMap.get(manager.currentDeviceKey).setName(deviceName);
            // Keeping this map decoded is what isNameTaken compares typed names against.
            manager.awsFoldernameMap.put(manager.currentDeviceKey, deviceName);

            MainActivity.refreshAdapters();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingCustomNameFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    private DialogInterface.OnClickListener okClickListener;

    /**
     * Entries equal to the current device's name are skipped, so keeping one's own name passes.
     * Example: map {A:"Door", B:"Yard"} with lastDeviceName "Door": input "Door" returns false and
     * "Yard" returns true.
     */
    private boolean isNameTaken(String inputName) {
        for (String key : manager.awsFoldernameMap.keySet()) {
            if(manager.awsFoldernameMap.get(key).equals(manager.lastDeviceName)) {
                continue;
            }

            if(manager.awsFoldernameMap.get(key).equals(inputName)) {
                return true;
            }
        }

        return false;
    }

    private void releaseConnection() {
        // Used by onStop when this screen relied on a tunnel and is not handing over to another
        // screen.
        TunnelManager.getInstance().scheduleHangup();
    }

    private void applyCustomName() {
        // Refreshes the current SSID before it is compared with the preferred one.
        manager.refreshCurrentSsid();

        // Skip discovery if ssid is same as prefer ssid and AiCam hash map isn't null
        if( manager.profileMap == null || !manager.preSsid.equals(manager.preferSsid) ) {
            new DeviceDiscoverTask(handler, "AdvSettingCustomname" ).start();
        } else {
            Message resultMsg = Message.obtain();
            resultMsg.what = 1001;
            resultMsg.arg1 = 10011;
            handler.sendMessage(resultMsg);
        }
    }

    /**
     * Resolve whether aicam is connected
     * If connected then send the device name to the camera
     * Otherwise connect to aicam
     */
    private void resolveConnection() {
        // Direct access needs a profile for this device whose SSID equals the preferred one;
        // otherwise the tunnel path is taken.
        if( manager.profileMap.containsKey( manager.currentDeviceKey ) &&
                manager.profileMap.get( manager.currentDeviceKey ).getSsid().equals(manager.preferSsid)) {
            connected = true;
            sendDeviceName();
        } else {
            connected = false;
            connectCamera();
        }
    }

    /**
     * If the tunnel is not connected then connect to aicam
     * Otherwise send the device name to the camera
     */
    private void connectCamera() {
        TunnelManager tunnelMng = TunnelManager.getInstance();
        // A new tunnel is set up only when none exists for lastDeviceId; an existing one posts
        // 10013 at once.
        if( !tunnelMng.hasTunnel(manager.lastDeviceId)) {
            //If progress bar exists
            if (progressDialog != null)
                progressDialog.dismiss();

            // Start connecting
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam),
                    getString(R.string.progressdialog_loading));

            //Sign in for connecting to connect the aicam for obtaining a tunnel service
            tunnelMng.setup(handler, "AdvSettingCustomname", manager.lastDeviceId);
            // The call is scheduled after setup, which gives the tunnel manager this handler, the
            // task tag and the device id.
            tunnelMng.scheduleMakeCall();
        } else {
            Message resultMsg = Message.obtain();
            resultMsg.what = 1001;
            resultMsg.arg1 = 10013;
            handler.sendMessage(resultMsg);
        }
    }

    /**
     * Camera address when connected in the same network, otherwise the local tunnel port
     */
    private String getServerURI() {
        String uri = "";
        if (connected) {
            String wlan;
            try {
                wlan = manager.profileMap.get(manager.currentDeviceKey).getAddress();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingCustomNameFragment.class.getSimpleName() + "] " + e.toString());
                wlan = "";
            }
            switch (generation) {
                case "AiCam_2":
                    uri = "https://" + wlan;
                    break;
                default:
                    uri = "http://" + wlan;
                    break;
            }
        } else {
            uri = "http://127.0.0.1:" + manager.deviceStatus;
        }
        return uri;
    }

    private HashMap<String, String> buildRequestParams( final String fragmentTag,
                                                        final  String serverUni,
                                                        final String uriPath) {
        // Map of request settings given to ApiRequest: generation, target URL, task name and body.
        HashMap<String, String> url = new HashMap<>();
        url.put("generation", generation);
        url.put("requestURL", serverUni);
        url.put("taskname", fragmentTag);
        url.put("requestParam", uriPath);
        return url;
    }

    /**
     * According to generation send new device name to server
     */
    private void sendDeviceName() {
        // Display progress bar for first time
        if (progressDialog != null)
            progressDialog.dismiss();
        // The progress dialog stays until handleSecondaryMessage or onStop dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));

        //Get IP address according to wlan
        String serverURI = getServerURI();

        String uriPath="";
        switch (generation) {
            case "AiCam":
                // Only "AiCam" gets the CGI path and the JSON body; any other generation posts to
                // the bare address with an empty body.
                serverURI = serverURI + "/cgi-bin/device_name.cgi";
                uriPath = deviceJson.toString();
                break;
        }

        //Start async task for sending the device name to cameras
        ApiRequest apiRequest = new ApiRequest( buildRequestParams("Device", serverURI, uriPath), handler );
        // Tagged "Device"; the handler receives the request result.
        apiRequest.startPost();
    }

    // ===============================================================================================
}
