/*
 * Shows a camera snapshot, lets the user mirror it on two axes, and posts the chosen flip state to
 * the camera's viewer-info CGI. Each job ("getSnapshot" or "saveSetting") starts in sendTask,
 * which either posts a 1001/10011 message at once or starts a DeviceDiscoverTask; dispatchTask
 * then reaches the camera directly by its profile host, or through a local tunnel port via
 * connectCamera. Fetchers, API requests and the tunnel report back as Messages to
 * ReflectionHandler, which runs on the main thread and updates dialogs and the preview. The
 * settings strings from the arguments are kept in settingsMap and handed back, with the updated
 * viewer info, when returning to the advanced settings page.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.BitmapFetcher;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

public class AdvSettingReflectionFragment extends Fragment {

    /**
     * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment alive.
     * handleMessage drops messages once the fragment is collected or its activity is gone or
     * finishing, so the helper methods below can dereference the fragment without their own null
     * checks.
     */
    private static class ReflectionHandler extends Handler {

        private WeakReference<AdvSettingReflectionFragment> activityRef;

        public ReflectionHandler(AdvSettingReflectionFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void handleSettingMessage(Message message) {
            // No null check here: handleMessage only calls this after confirming the fragment is
            // still reachable.
            final AdvSettingReflectionFragment activity = activityRef.get();
            // 10014 shows a failure alert that leads to live view, 10011 means the discovery step
            // is done, and 10013 means a call to the camera is up and the task can run.
            switch (message.arg1) {
                case 10014:
                    // The previous dialog is dismissed before it is replaced, so at most one alert
                    // is shown at a time. This relies on alertDialog being created in onActivityCreated before any
                    // message can arrive.
                    if (activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                    }
                    // A new dialog is built each time instead of reusing the old one, so the
                    // title, message and button never carry over from an earlier alert.
                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                    activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                    activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            activity.showLiveview();
                        }
                    });
                    // Not cancelable, so the only way out is OK, which always replaces this page
                    // with the live view.
                    activity.alertDialog.setCancelable(false);
                    activity.alertDialog.show();
                    break;
                case 10011:
                    // The preferred SSID is saved before dispatchTask compares the profile's SSID
                    // with it.
                    activity.model.savePreferSsid();
                    Bundle data1 = message.getData();
                    String taskname = data1.getString("taskname", "");
                    activity.dispatchTask(taskname);
                    break;
                case 10013:
                    // the call to the camera is established
                    Bundle data2 = message.getData();
                    String tasknameCall = data2.getString("taskname", "");
                    // When 10013 follows connectCamera, dispatchTask has already set isRemote to
                    // false, so the request built by handleTask uses the local tunnel port.
                    handleTask(tasknameCall);
                    break;
            }
        }

        /**
         * 10023 and 10027 both show a failure alert: 10023 uses the alertClickListener field and
         * stays cancelable, while 10027 forces the user to live view. 10026 delivers the snapshot
         * bitmap and 10022 only closes the progress dialog.
         */
        private void handleSnapshotMessage(Message message) {
            final AdvSettingReflectionFragment activity = activityRef.get();
            switch (message.arg1) {
                case 10023:
                    // Each case closes the progress dialog first, because requestSnapshot,
                    // sendFlipControl and connectCamera all leave one showing while they wait.
                    if (activity.progressDialog != null) activity.progressDialog.dismiss();
                    if (activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                    }
                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                    activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                    activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), activity.alertClickListener);
                    activity.alertDialog.show();
                    break;
                case 10027:
                    if (activity.progressDialog != null) activity.progressDialog.dismiss();
                    if (activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                    }
                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                    activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                    activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            activity.showLiveview();
                        }
                    });
                    activity.alertDialog.setCancelable(false);
                    activity.alertDialog.show();
                    break;
                case 10026:
                    if (activity.progressDialog != null) activity.progressDialog.dismiss();
                    Bundle data2 = message.getData();
                    Bitmap snapshotBitmap = data2.getParcelable("snapshot");
                    // Any rotation already set by the flip buttons stays on the ImageView, so a
                    // fresh snapshot appears with the current preview mirroring.
                    activity.reflectPreview.setImageBitmap(snapshotBitmap);
                    break;
                case 10022:
                    if (activity.progressDialog != null) activity.progressDialog.dismiss();
                    break;
            }
        }

        /**
         * Runs the same two tasks as dispatchTask but leaves isRemote untouched; any other name is
         * ignored.
         */
        private void handleTask(String taskname) {
            AdvSettingReflectionFragment activity = activityRef.get();

            // taskname is read with a default of empty string, so the switch never sees null and
            // an empty name falls to default.
            switch (taskname) {
                case "getSnapshot":
                    activity.requestSnapshot();
                    break;
                case "saveSetting":
                    activity.putFlipState();
                    activity.sendFlipControl();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void handleMessage(Message message) {
            AdvSettingReflectionFragment activity = activityRef.get();

            if (activity != null) {

                // Dialogs must not be shown on a finishing activity, so messages arriving while
                // the activity closes are dropped.
                if (activity.getActivity() != null && !activity.getActivity().isFinishing()) {

                    switch (message.what) {
                        case 1001:
                            handleSettingMessage(message);
                            break;
                        case 1002:
                            handleSnapshotMessage(message);
                            break;
                    }

                }

            }
        }
    }

    /**
     * Shared by every request; each new progress dialog is shown only after the previous one is
     * dismissed, so at most one is visible.
     */
    protected ProgressDialog progressDialog;
    /**
     * Created in onActivityCreated and never set to null afterwards; the handler replaces it
     * rather than reusing it.
     */
    protected AlertDialog alertDialog;

    private static final String ARG_MOTION = "Motion";
    private static final String ARG_DAYNIGHT = "DayNight";  // need to record only, send to Advanced Setting
    private static final String ARG_RECORD = "Record";
    private static final String ARG_MUSIC = "Music";
    private static final String ARG_DEVICE = "Device";
    private static final String ARG_SYSTEM = "System";
    private static final String ARG_VIEWER = "Viewerinfo";
    private static final String ARG_GENERATION = "AiCamGeneration";

    /**
     * True while this fragment is replacing itself with another page; read by onStop and cleared
     * by onResume.
     */
    private boolean leavingPage = false;

    /**
     * Keyed by the ARG_ constants; every value is passed on unchanged except Viewerinfo, which
     * saveViewerInfo overwrites.
     */
    private HashMap<String, String> settingsMap;

    private AiCamManager model = null;
    private String aiCamGeneration;
    private boolean isRemote = false;
    private JSONObject viewerInfo;
    private Handler mHandler;

    /**
     * The flip values read from viewerInfo when the page opened, each expected to be 0 or 1; the
     * preview's rotation is relative to these.
     */
    private int originalVFlip;
    private int originalHFlip;
    /**
     * The values the user has toggled to, written into viewerInfo only on save.
     */
    private int vFlipEnabled;
    private int hFlipEnabled;

    private ImageView reflectPreview;
    private ImageButton verticalReflectButton;
    private ImageButton horizontalReflectButton;

    private DialogInterface.OnClickListener alertClickListener;

    /**
     * ACTION_DOWN of Back is consumed so that only the release navigates, once per press; the
     * release and all other keys return false.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    showAdvSettings();
                }
            }
            return false;
        }
    };

    private void dispatchTask(String taskname) {

        // containsKey guards the get. A matching SSID means the camera is reachable without the
        // tunnel, so the task runs at once with isRemote set.
        if (model.profileMap.containsKey(model.currentDeviceKey) && model.profileMap.get(model.currentDeviceKey).getSsid().equals(model.preferSsid)) {
            this.isRemote = true;
            switch (taskname) {
                case "getSnapshot":
                    this.requestSnapshot();
                    break;
                case "saveSetting":
                    this.putFlipState();
                    this.sendFlipControl();
                    break;
            }
            return;
        }

        // Any other case, including a device with no profile, goes through the tunnel.
        this.isRemote = false;
        this.connectCamera(taskname);
    }

    private void sendTask(String task) {
        model.refreshCurrentSsid();
        // The null check on profileMap is evaluated first, so preSsid is only compared when
        // profiles exist.
        if (model.profileMap != null && model.preSsid.equals(model.preferSsid)) {
            Message discoveredMsg = Message.obtain();
            discoveredMsg.what = 1001;
            discoveredMsg.arg1 = 10011;
            Bundle data = new Bundle();
            data.putString("taskname", task);
            discoveredMsg.setData(data);
            mHandler.sendMessage(discoveredMsg);
        } else {
            // Otherwise discovery is started with the same handler and task name, so its result
            // also arrives through mHandler.
            new DeviceDiscoverTask(mHandler, task).start();
        }
    }

    /**
     * The snapshot string is stored under ARG_RECORD ("Record"); showAdvSettings passes the stored
     * values back in the same order.
     */
    public static AdvSettingReflectionFragment newInstance(String aiCamGeneration, String deviceStr, String motionStr, String musicStr, String snapshotStr, String daynightStr, String systemStr, String viewerinfoStr) {
        AdvSettingReflectionFragment fragment = new AdvSettingReflectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GENERATION, aiCamGeneration);
        args.putString(ARG_DEVICE, deviceStr);
        args.putString(ARG_MOTION, motionStr);
        args.putString(ARG_MUSIC, musicStr);
        args.putString(ARG_RECORD, snapshotStr);
        args.putString(ARG_DAYNIGHT, daynightStr);
        args.putString(ARG_SYSTEM, systemStr);
        args.putString(ARG_VIEWER, viewerinfoStr);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Packs a request for BitmapFetcher or ApiRequest; requestParam may be null, as it is for the
     * snapshot fetch.
     */
    private HashMap<String, String> buildParams(String taskname, String url, String param) {
        HashMap<String, String> params = new HashMap<>();
        params.put("generation", this.aiCamGeneration);
        params.put("requestURL", url);
        params.put("taskname", taskname);
        params.put("requestParam", param);
        return params;
    }

    private void requestSnapshot() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_gatheringdata), getString(R.string.progressdialog_loading));

        String snapshotUrl = "";
        if (isRemote) {
            String cameraIP = "";
            try {
                cameraIP = model.profileMap.get(model.currentDeviceKey).getHost();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingReflectionFragment.class.getSimpleName() + "] " + e.toString());
            }
            snapshotUrl = "http://" + cameraIP + "/images/snapshot/gui_vga_snapshot.jpg";
        } else {
            snapshotUrl = "http://127.0.0.1:" + model.deviceStatus + "/images/snapshot/gui_vga_snapshot.jpg";
        }
        // The bitmap and any failure come back to mHandler as 1002 messages, which also dismiss
        // the progress dialog shown above.
        BitmapFetcher t = new BitmapFetcher(this.buildParams("GetCamerasnapshot", snapshotUrl, null), mHandler);
        t.start();
        return;
    }

    /**
     * Copies the current viewerInfo JSON into settingsMap, so the advanced settings page receives
     * any flip values that putFlipState has written.
     */
    private void saveViewerInfo() {
        try {
            // If viewerInfo failed to parse in onCreate it is null, so this throws. The error is logged
            // and the Viewerinfo setting is left unchanged.
            settingsMap.put("Viewerinfo", viewerInfo.toString());
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingReflectionFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    private void putFlipState() {
        try {
            // Stored as the strings "0" or "1", the same form onActivityCreated reads back with
            // getString and Integer.valueOf.
            viewerInfo.put("vFlipEnable", String.valueOf(vFlipEnabled));
            viewerInfo.put("hFlipEnable", String.valueOf(hFlipEnabled));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingReflectionFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * The hangup is scheduled through the shared TunnelManager rather than done inline here.
     */
    private void disconnectCamera() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }

    /**
     * With a live tunnel for lastDeviceId, posts 10013 at once, taking the same path as a newly
     * made call. Otherwise a progress dialog is shown and the call is scheduled with the handler
     * and task name, so the outcome also arrives as a message.
     */
    private void connectCamera(String task) {
        Message msg;
        Bundle data;
        TunnelManager tunnelManager = TunnelManager.getInstance();
        boolean isTunnelAlive = tunnelManager.hasTunnel(model.lastDeviceId);
        if (!isTunnelAlive) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam), getString(R.string.progressdialog_loading));
            tunnelManager.setup(mHandler, task, model.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        } else {
            msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            data = new Bundle();
            data.putString("message", "makecallSUCC");
            data.putString("taskname", task);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the whole viewerInfo JSON, including the flip values from putFlipState, to the
     * viewer-info CGI on the direct host or through the tunnel port.
     */
    private void sendFlipControl() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_settingdata), getString(R.string.progressdialog_msg_settingdata));

        String controlUrl = "";
        if (isRemote) {
            String cameraIP = "";
            try {
                cameraIP = model.profileMap.get(model.currentDeviceKey).getHost();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingReflectionFragment.class.getSimpleName() + "] " + e.toString());
            }
            controlUrl = "http://" + cameraIP + "/cgi-bin/viewer_info.cgi";
        } else {
            controlUrl = "http://127.0.0.1:" + model.deviceStatus + "/cgi-bin/viewer_info.cgi";
        }
        // putFlipState must run first so the body carries the user's choice; handleTask and
        // dispatchTask both call it just before this method.
        String controlParam = viewerInfo.toString();

        ApiRequest flipControlTask = new ApiRequest(this.buildParams("FlipControl", controlUrl, controlParam), mHandler);
        flipControlTask.startPost();
        return;
    }


    /**
     * Returns true so callers such as onOptionsItemSelected can report the event as handled.
     */
    public boolean showAdvSettings() {
        // Set before the transaction so that onStop, which runs as this fragment is replaced, does not
        // tear down the tunnel.
        leavingPage = true;

        this.saveViewerInfo();
        FragmentTransaction transaction;
        transaction = getFragmentManager().beginTransaction();
        // Only putFlipState writes flip values into viewerInfo, so toggles that were never saved
        // do not reach the advanced settings page.
        transaction.replace(R.id.container, AdvSettingsFragment.newInstance(aiCamGeneration, settingsMap.get(ARG_DEVICE), settingsMap.get(ARG_MOTION), settingsMap.get(ARG_MUSIC), settingsMap.get(ARG_RECORD), settingsMap.get(ARG_DAYNIGHT), settingsMap.get(ARG_SYSTEM), settingsMap.get(ARG_VIEWER)), "AdvSettingImageFragment");
        // Allowing state loss lets this run from handler and dialog callbacks that may arrive
        // after the activity has saved its state.
        transaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Leaves for live view, used by the OK button of the non-cancelable failure alerts.
     */
    public boolean showLiveview() {
        leavingPage = true;

        FragmentTransaction transaction;
        transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, LiveviewFragment.newInstance(1), "LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();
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

        // The model, alert dialog and handler are set up before sendTask, because sendTask posts
        // to mHandler and the handler's cases use alertDialog and model.
        model = AiCamManager.getInstance();
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        mHandler = new ReflectionHandler(this);

        getActivity().setTitle(getString(R.string.advsetting_reflectimg_actionbar_title));

        // Handler messages are handled on the main thread after this method returns, so the flip
        // fields below are set before any reply is processed.
        sendTask("getSnapshot");

        // If viewerInfo is null or lacks a key, the exception is logged and the originals keep
        // their field default of 0.
        try {
            originalVFlip = Integer.valueOf(viewerInfo.getString("vFlipEnable"));
            originalHFlip = Integer.valueOf(viewerInfo.getString("hFlipEnable"));
        } catch (JSONException | NullPointerException e) {
            Log.e("AiCam_Debug", "[" + AdvSettingReflectionFragment.class.getSimpleName() + "] " + e.toString());
        }
        vFlipEnabled = originalVFlip;
        hFlipEnabled = originalHFlip;

        horizontalReflectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // (v - 1) * -1 maps 0 to 1 and 1 to 0. The preview is rotated 180 degrees about X
                // only while the value differs from the original, because the snapshot already
                // shows the camera's original state.
                vFlipEnabled = (vFlipEnabled - 1) * -1;
                if (vFlipEnabled == originalVFlip) {
                    reflectPreview.setRotationX(0);
                } else {
                    reflectPreview.setRotationX(180);
                }
            }
        });

        verticalReflectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for the other flag: 1 becomes 0 and 0 becomes 1, and the preview is
                // rotated about Y only while it differs from the original.
                hFlipEnabled = (hFlipEnabled - 1) * -1;
                if (hFlipEnabled == originalHFlip) {
                    reflectPreview.setRotationY(0);
                } else {
                    reflectPreview.setRotationY(180);
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            aiCamGeneration = getArguments().getString(ARG_GENERATION);
            // Without a generation argument, the generation is taken from the current device's
            // entry in the model.
            if (aiCamGeneration == null) {
                model = AiCamManager.getInstance();
                aiCamGeneration = model.deviceInfoMap.get(model.currentDeviceKey).getGeneration();
            }
            try {
                settingsMap = new HashMap<>();
                settingsMap.put(ARG_DEVICE, getArguments().getString(ARG_DEVICE));
                settingsMap.put(ARG_MOTION, getArguments().getString(ARG_MOTION));
                settingsMap.put(ARG_MUSIC, getArguments().getString(ARG_MUSIC));
                settingsMap.put(ARG_RECORD, getArguments().getString(ARG_RECORD));
                settingsMap.put(ARG_DAYNIGHT, getArguments().getString(ARG_DAYNIGHT));
                settingsMap.put(ARG_SYSTEM, getArguments().getString(ARG_SYSTEM));
                settingsMap.put(ARG_VIEWER, getArguments().getString(ARG_VIEWER));
                // A parse failure is logged and leaves viewerInfo null, which the later steps must
                // tolerate.
                viewerInfo = new JSONObject(settingsMap.get(ARG_VIEWER));
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingReflectionFragment.class.getSimpleName() + "] " + e.toString());
            }
        }

        // Swaps the drawer icon for a back arrow, and a tap on it returns to the advanced settings
        // page, as Back does.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdvSettings();
                }
            });
        }

        // Needed for onCreateOptionsMenu to be called, which adds the save action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached here; the container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_advsetting_reflection, container, false);

        // These view references are used in onActivityCreated to attach the flip listeners, so the
        // layout must provide all three ids.
        reflectPreview = (ImageView) view.findViewById(R.id.img_reflectpreview);
        verticalReflectButton = (ImageButton) view.findViewById(R.id.btn_vertical_reflect);
        horizontalReflectButton = (ImageButton) view.findViewById(R.id.btn_horizontal_reflect);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Clears queued messages so no reply is handled after the fragment is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                // Save goes through the same discovery and connection path as the snapshot, ending
                // in putFlipState and sendFlipControl.
                sendTask("saveSetting");
                result = true;
                break;
            case android.R.id.home:
                showAdvSettings();
                result = true;
                break;
            default:
                break;
        }

        // Items this fragment does not handle fall through to the default handling.
        return (result ? result : super.onOptionsItemSelected(item));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag, since a resumed page is no longer leaving.
        this.leavingPage = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The tunnel is closed only when the camera was reached through it and the page is not
        // moving to another fragment. leavingPage keeps the connection open for the next page, and
        // onResume clears the flag again when this page resumes.
        if (this.isRemote == false && this.leavingPage == false) {
            this.disconnectCamera();
        }
        // Closes any progress dialog so it does not outlive the visible page.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
