/*
 * Shows a camera snapshot and lets the user toggle vertical and horizontal flip flags, mirroring
 * the preview to show pending changes before the flip setting is handed back to the advanced
 * settings screen. onActivityCreated loads the stored flip option, then startLoading either posts
 * a message straight to MessageHandler or starts a DeviceDiscoverTask with that handler.
 * MessageHandler routes on msg.what and msg.arg1 into dispatchTask, which reaches the snapshot
 * directly over https or through TunnelManager and a local port. BitmapFetcher's result comes back
 * through the same handler. On leaving, showAdvSetting builds a flipControl request only if the
 * toggled state differs from the stored option.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.BitmapFetcher;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;
import com.teltario.aicam.aicam_android.support.TunnelManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Lets the user flip the camera image vertically or horizontally
 */

public class AdvSettingReflectFragment extends Fragment {

    // Singleton
    private AiCamManager settings = null;

    /*for the preview image*/
    private ImageView previewImage;

    /*for the option: reflect buttons*/
    private ImageButton verticalButton;
    private ImageButton horizontalButton;

    /**
     * Baseline flags, each 0 or 1, taken from the device capability option by loadFlipState; the
     * preview is rotated only while a toggle differs from its baseline.
     */
    private int vflipInitial;
    private int hflipInitial;
    /**
     * Current toggle values, each 0 or 1; getFlipControl turns their sum, and which one is set,
     * into the option string.
     */
    private int vflipState;
    private int hflipState;
    /**
     * The current device's getThumb() value from deviceInfoMap, sent as the "generation" parameter
     * with each snapshot request.
     */
    private String generation;

    // Handler
    private Handler handler;

    // Dialog
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;

    /**
     * Set by showAdvSetting and showLiveview and cleared in onResume, so the onStop caused by this
     * fragment's own navigation does not schedule a tunnel hangup.
     */
    private boolean navigating = false;

    private boolean secureConnection;

    /**
     * Back is consumed on key down so nothing else reacts to it, and the screen leaves on key up;
     * the key-up path still returns false, and other keys pass through untouched.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    showAdvSetting();
                }
            }
            return false;
        }
    };

    public AdvSettingReflectFragment() {
        // Required empty public constructor
    }

    /**
     * The profile path is used only when profileMap has the current device and its getThumb()
     * equals preferSsid. On that path only "getSnapshot" does anything, and any other task name is
     * silently ignored; every other case goes through sendTask and the tunnel.
     */
    private void dispatchTask(String taskName) {
        if (settings.profileMap.containsKey(settings.currentDeviceKey) && settings.profileMap.get(settings.currentDeviceKey).getThumb().equals(settings.preferSsid)) {
            secureConnection = true;
            switch (taskName) {
                case "getSnapshot":
                    fetchSnapshot();
                    break;
            }
        } else {
            secureConnection = false;
            sendTask(taskName);
        }
    }

    /**
     * If preSsid already equals preferSsid, discovery is skipped by posting 1001/10011 with the
     * task name straight to the handler, which leads to dispatchTask. Otherwise a
     * DeviceDiscoverTask is started with the same handler and task name.
     */
    private void startLoading(String taskName) {
        settings.refreshCurrentSsid();
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam), getString(R.string.progressdialog_loading));
        if (settings.profileMap != null && settings.preSsid.equals(settings.preferSsid)) {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10011;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskName);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            DeviceDiscoverTask deviceDiscoverTask = new DeviceDiscoverTask(handler, taskName);
            deviceDiscoverTask.start();
        }
    }

    /**
     * Example: the stored option is "vflip" and the user toggles the other flag once, so both
     * states are 1, getFlipControl gives "both", "both" differs from "vflip", and the method
     * returns true.
     */
    private boolean isFlipChanged(){
        // Without a capability entry the states started at 0, which corresponds to "off".
        String s = settings.deviceCapabilityMap.containsKey(settings.currentDeviceKey)
                ? settings.deviceCapabilityMap.get(settings.currentDeviceKey).getOption() : "off";

        if(getFlipControl().equals(s))
            return false;
        else
            return true;
    }

    /**
     * Runs a ServerRequestRunnable on a new thread with the handler and a command string;
     * MessageHandler calls this for arg1 10012 and 10027, passing the code itself as the command.
     */
    private void startWorker(String command) {
        Thread t = new Thread(new ServerRequestRunnable(handler, command));
        t.start();
    }

    /**
     *
     * @return A new instance of this fragment for the given section.
     */
    public static AdvSettingReflectFragment newInstance(int sectionNumber) {
        // The section number is stored under "section_number" in the argument bundle, which the
        // fragment manager restores when it re-creates the fragment.
        AdvSettingReflectFragment fragment = new AdvSettingReflectFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself; the
        // captured views are later used by the click listeners and the handler.
        View rootView = inflater.inflate(R.layout.fragment_advsetting_reflection, container, false);

        previewImage = rootView.findViewById(R.id.img_reflectpreview);

        verticalButton = (ImageButton) rootView.findViewById(R.id.btn_vertical_reflect);
        horizontalButton = (ImageButton) rootView.findViewById(R.id.btn_horizontal_reflect);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view must be focusable and focused, or keyListener never receives the Back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        // The singleton must be set before loadFlipState and startLoading, which both read it;
        // generation is read here once for every later snapshot request.
        settings = AiCamManager.getInstance();
        generation = settings.deviceInfoMap.get(settings.currentDeviceKey).getThumb();

        // An empty dialog is created so the handler can call isShowing() on alertDialog before any
        // real alert has been built.
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        getActivity().setTitle(getString(R.string.advsetting_reflectimg_actionbar_title));

        // The handler must exist before startLoading, which posts to it or passes it to discovery.
        handler = new AdvSettingReflectFragment.MessageHandler(this);

        // Loaded before the listeners are attached, so toggles start from the device's stored
        // option.
        loadFlipState();

        startLoading("getSnapshot");

        horizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // (x - 1) * -1 swaps between 0 and 1: 0 gives 1 and 1 gives 0. The preview is
                // turned 180 degrees around X only while the value differs from its baseline.
                vflipState = (vflipState - 1) * -1;
                if(vflipState == vflipInitial)
                    previewImage.setRotationX(0.0f);
                else
                    previewImage.setRotationX(180.0f);
            }
        });

        verticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same swap for hflipState; a mismatch with the baseline turns the preview 180
                // degrees around Y.
                hflipState = (hflipState - 1) * -1;
                if(hflipState == hflipInitial)
                    previewImage.setRotationY(0.0f);
                else
                    previewImage.setRotationY(180.0f);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // drawerToggle is a static shared through MainActivity. Here the drawer icon becomes a
        // back arrow whose click leaves through showAdvSetting, the same exit as the Back key.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdvSetting();
                }
            });
        }
        // Needed so onOptionsItemSelected receives android.R.id.home.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages so no snapshot, dialog or navigation step runs after destruction;
        // passing null removes every pending message and callback.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Registers the destroyed fragment with LeakCanary's RefWatcher, when the application
        // supplies one, so that a retained instance is reported.
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null)
            refWatcher.watch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showAdvSetting();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset here so that a later stop not caused by this fragment's navigation closes the
        // session again.
        navigating = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the tunnel path schedules a hangup, and not while this fragment is navigating to
        // another screen; the progress dialog is dismissed so it does not outlive the visible
        // fragment.
        if(!secureConnection && !navigating)
            closeSession();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Static, holding the fragment through a WeakReference, so queued messages do not keep a
     * destroyed fragment alive.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<AdvSettingReflectFragment> fragmentRef;

        public MessageHandler(AdvSettingReflectFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdvSettingReflectFragment fragment = fragmentRef.get();
            // Drops the message when the fragment has been collected, is detached, or its activity
            // is finishing. The strong local reference keeps the fragment reachable, so the helper
            // methods' own fragmentRef.get() calls return this same object.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // msg.what selects the message group, msg.arg1 the event inside it
            switch (msg.what) {
                case 1002:
                    handleSnapshotMessage(msg);
                    break;
                case 1001:
                    handleCommand(msg);
                    break;
                case 1005:
                    handleErrorMessage(msg);
                    break;
            }
        }

        /**
         * Traces: 10012 starts a worker with "10012"; 10011 saves preferSsid and dispatches the
         * bundled task name, which is "" if missing; 10014 shows a connection-failure alert; 10013
         * fetches the snapshot only for "getSnapshot".
         */
        private void handleCommand(Message msg) {
            final AdvSettingReflectFragment fragment = fragmentRef.get();
            switch (msg.arg1) {
                case 10012:
                    fragment.startWorker(String.valueOf(10012));
                    break;
                case 10011:
                    fragment.settings.savePreferSsid();
                    Bundle bundle = msg.getData();
                    String taskname = bundle.getString("taskname", "");
                    fragment.dispatchTask(taskname);
                    break;
                case 10014:
                    // The old dialog is dismissed before the field is replaced, so it is not left
                    // on screen with no reference to close it.
                    if (fragment.alertDialog.isShowing())
                        fragment.alertDialog.dismiss();
                    fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment.showAdvSetting();
                                }
                            });
                    // Not cancelable, so the only way out is OK, which returns to the advanced
                    // settings screen.
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;
                case 10013:
                    Bundle bundle2 = msg.getData();
                    String taskName = bundle2.getString("taskname", "");
                    if (taskName.equals("getSnapshot"))
                        fragment.fetchSnapshot();
                    break;
                default:
                    break;
            }
        }

        /**
         * 10026 carries the decoded Bitmap under "snapshot" and ends the loading dialog; 10027 is
         * passed on to startWorker with "10027".
         */
        private void handleSnapshotMessage(Message msg){
            final AdvSettingReflectFragment fragment = fragmentRef.get();
            switch (msg.arg1) {
                case 10026:
                    if (fragment.progressDialog != null)
                        fragment.progressDialog.dismiss();
                    Bitmap bitmap = msg.getData().getParcelable("snapshot");
                    fragment.previewImage.setImageBitmap(bitmap);
                    break;
                case 10027:
                    fragment.startWorker(String.valueOf(10027));
                    break;
            }
        }

        /**
         * For 10057, the "isInternetAvailable" flag chooses the alert: true gives the titled
         * setting-failure alert leading back to advanced settings; false, or a missing key, since
         * getBoolean defaults to false, gives the no-internet message leading to live view. Both
         * alerts are non-cancelable.
         */
        private void handleErrorMessage(Message msg){
            final AdvSettingReflectFragment fragment = fragmentRef.get();
            switch (msg.arg1) {
                case 10057:
                    if (fragment.progressDialog != null)
                        fragment.progressDialog.dismiss();
                    if (fragment.alertDialog.isShowing())
                        fragment.alertDialog.dismiss();
                    if(msg.getData().getBoolean("isInternetAvailable")) {
                        fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                        fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                        fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                        fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fragment.showAdvSetting();
                                    }
                                });
                    }else{
                        fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                        fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                        fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fragment.showLiveview();
                                    }
                                });
                    }
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;
            }
        }

    }

    /**
     * Builds the request map given to BitmapFetcher; fetchSnapshot passes null for requestParam,
     * so that entry holds null.
     */
    private HashMap<String, String> buildParams(String key, String url, String param) {
        HashMap<String, String> params = new HashMap<>();
        params.put("generation", this.generation);
        params.put("requestURL", url);
        params.put("taskname", key);
        params.put("requestParam", param);
        return params;

    }

    private void fetchSnapshot() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_gatheringdata), getString(R.string.progressdialog_loading));
        String base;
        if(secureConnection) {
            String iceIP;
            try {
                iceIP = settings.profileMap.get(settings.currentDeviceKey).getIcon();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + AdvSettingReflectFragment.class.getSimpleName() + "] " + e.toString());
                iceIP = "";
            }
            base = "https://" + iceIP;
        } else
            base = "http://127.0.0.1:" + settings.deviceStatus;
        String url = base + "/snapshot.jpg";

        // The fetcher gets this fragment's handler, and MessageHandler shows its result for arg1
        // 10026.
        BitmapFetcher fetcher = new BitmapFetcher(buildParams("GetCamerasnapshot", url, null), this.handler);
        fetcher.start();
    }

    private void loadFlipState(){
        // Maps "off", "vflip", "hflip" and "both" to the two baseline bits; an unknown string
        // leaves the baselines unchanged, 0 on first use, and the states are then copied from
        // them.
        if(settings.deviceCapabilityMap.containsKey(settings.currentDeviceKey)) {
            String s = settings.deviceCapabilityMap.get(settings.currentDeviceKey).getOption();
            switch(s){
                case "off":
                    vflipInitial = 0;
                    hflipInitial = 0;
                    break;
                case "vflip":
                    vflipInitial = 1;
                    hflipInitial = 0;
                    break;
                case "hflip":
                    vflipInitial = 0;
                    hflipInitial = 1;
                    break;
                case "both":
                    vflipInitial = 1;
                    hflipInitial = 1;
                    break;
            }

            vflipState = vflipInitial;
            hflipState = hflipInitial;
        }
    }

    private String getFlipControl(){
        String s = "";
        // This reverses loadFlipState: a sum of 0 gives "off", 2 gives "both", and 1 gives "vflip"
        // or "hflip" depending on which flag is set, so v=0 and h=1 give "hflip".
        switch(vflipState + hflipState){
            case 0:
                s = "off";
                break;
            case 1:
                if(vflipState == 1)
                    s = "vflip";
                else
                    s = "hflip";
                break;
            case 2:
                s = "both";
                break;
        }
        return s;
    }

    private void closeSession() {
        // Asks the shared TunnelManager to schedule a hangup instead of ending the tunnel inline.
        TunnelManager tunnelManager = TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }

    private void sendTask(String taskname) {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        // Without a tunnel for lastDeviceId, a loading dialog is ensured and TunnelManager is
        // given the handler, task name and device id before the call is scheduled. With a tunnel,
        // 1001/10013 is posted so handleCommand fetches the snapshot at once.
        boolean hasTunnel = tunnelManager.hasTunnel(settings.lastDeviceId);

        if (!hasTunnel) {
            if (progressDialog == null || !progressDialog.isShowing())
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam), getString(R.string.progressdialog_loading));
            tunnelManager.setup(this.handler, taskname, settings.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        }
        else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskname);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    private String buildFlipRequest(){
        StringBuilder request = new StringBuilder();
        try {
            String control = getFlipControl();
            // With both states at 1, the request is "flipControl=both".
            request.append("flipControl=");
            request.append(control);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AdvSettingReflectFragment.class.getSimpleName() + "] " + e.toString());
        }
        return request.toString();
    }

    public boolean showAdvSetting() {
        // Set first so the onStop caused by the replacement below does not schedule a hangup.
        navigating = true;
        FragmentManager fragmentManager = getFragmentManager();
        boolean changed = isFlipChanged();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // SetAdvanceSetting
        if(changed) {
            Fragment fragment = AdvSettingFragment.newTaskInstance(2111, buildFlipRequest());
            fragmentTransaction.replace(R.id.container, fragment, "NightviewAdvSettingImageFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
        else{
            Fragment fragment = AdvSettingFragment.newSectionInstance(1);
            fragmentTransaction.replace(R.id.container, fragment, "NightviewAdvSettingImageFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }

        return true;
    }

    public boolean showLiveview() {
        navigating = true;
        boolean firstTimeLaunch = false;
        FragmentManager fragmentManager = getFragmentManager();
        // The fragment manager can be null when the fragment is no longer attached; then nothing
        // is replaced, yet navigating stays true.
        if(fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = LiveviewFragment.newInstanceWithInternet(firstTimeLaunch);
            fragmentTransaction.replace(R.id.container, fragment, "LiveviewNightviewFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
        return true;
    }
}
