package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;
import com.teltario.aicam.aicam_android.support.TunnelManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AdvSettingSdFragment extends Fragment  {
    /**
     * Created at the end of onActivityCreated on the main thread and passed to every request,
     * discovery, tunnel and worker helper. It stays null until then.
     */
    private Handler handler;
    private AiCamManager camera = null;
    /**
     * Set by runTaskOnCamera. It is true when requests go to the remote HTTPS host and false when
     * they use the tunnel. sendFormatRequest picks its URL from it, and onStop skips the hangup
     * when it is true.
     */
    private boolean useRemoteUrl;
    /**
     * True while an open* method is replacing this fragment, so onStop leaves the tunnel up;
     * onResume clears it.
     */
    private boolean navigating;

    /**
     * One progress dialog is reused across all steps: each new one is shown after the previous is
     * dismissed, and onStop dismisses whatever remains.
     */
    protected ProgressDialog progressDialog;
    /**
     * Starts as an empty dialog in onActivityCreated, so the isShowing checks done before each
     * replacement never see null.
     */
    protected AlertDialog alertDialog;
    /**
     * Attached to the cancel button of the format confirmation and to the OK button of the
     * connection-failure dialog shown when internet is available.
     */
    private DialogInterface.OnClickListener errorClickListener;

    /**
     * Found in onCreateView; its click listener is attached in onActivityCreated, which therefore
     * depends on onCreateView having run first.
     */
    private LinearLayout formatSdLayout;
    /**
     * Thumb of the current device's DeviceInfo, sent as "generation" in every request map.
     */
    private String generation;


    /**
     * Serial holds used space and model holds available space, both as integer strings divided by
     * 1024 for display. For example, "2048" and "6144" give 2.0 used, 6.0 available, 8.0 total and
     * a bar at 25. Any exception, such as a missing map entry or non-numeric text, stops the
     * update part-way and is only logged.
     */
    private void updateSdStorageInfo(){
        try {
            DeviceInfo info = camera.deviceCapabilityMap.get(camera.currentDeviceKey);
            View view = getView();
            // Nothing is touched when the view has not been created or is already gone.
            if (view == null) return;
            TextView txtTotal     = (TextView) view.findViewById(R.id.txt_sd_storage_total);
            TextView txtAvailable = (TextView) view.findViewById(R.id.txt_sd_storage_available);
            ProgressBar progress  = (ProgressBar) view.findViewById(R.id.progress_sd_storage);
            TextView txtStatus    = (TextView) view.findViewById(R.id.txt_advSettingValue_sdstatus);

            String used  = info.getSerial();
            String av    = info.getModel();

            if (used.length() > 0 && av.length() > 0) {
                double usedSd    = Integer.valueOf(used) / 1024d;
                double available = Integer.valueOf(av)   / 1024d;
                double totalSd   = usedSd + available;

                txtAvailable.setText(getString(R.string.advsetting_sd_storage_available, available));
                txtTotal.setText(getString(R.string.advsetting_sd_storage_total, totalSd));
                // If both strings are "0", the total is zero, 0/0 gives NaN, and intValue of NaN
                // is 0, so the bar shows empty.
                progress.setProgress(Double.valueOf(((usedSd / totalSd) * 100)).intValue());
            } else {
                txtAvailable.setText(getString(R.string.advsetting_sd_storage_available, 0d));
                txtTotal.setText(getString(R.string.advsetting_sd_storage_total, 0d));
                progress.setProgress(0);
            }
            // Only the exact text "Normal" counts as healthy; any other vendor value, including
            // the empty one left after a successful format, shows the abnormal hint.
            if (info.getVendor().equals("Normal")) {
                txtStatus.setText(getString(R.string.advsetting_sd_status_normal));
                txtStatus.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.advsetting_sd_status_normal));
            } else {
                txtStatus.setText(getString(R.string.advsetting_sd_status_abnormal_hint));
                txtStatus.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.advsetting_sd_status_abnormal));
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "["+ AdvSettingSdFragment.class.getSimpleName()+"] "+e.toString());
        }

    }

    /**
     * Holds the fragment only through a weak reference, so queued messages do not keep a destroyed
     * fragment alive. "what" selects the group (1002 format result, 1001 task progress, 1005
     * network check) and arg1 selects the step.
     */
    private static class SdSettingsHandler extends Handler {
        private WeakReference<AdvSettingSdFragment> activityRef;

        public SdSettingsHandler(AdvSettingSdFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvSettingSdFragment activity = activityRef.get();
            // Messages are dropped when the fragment has been collected or its activity is missing
            // or finishing. The three helpers re-read the reference without null checks and rely
            // on this guard.
            if(activity != null && activity.getActivity() != null && !activity.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1002:
                        handleFormatResult(msg);
                        break;
                    case 1001:
                        handleTaskMessage(msg);
                        break;
                    case 1005:
                        handleNetworkResult(msg);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Only arg1 10057 is handled; it closes any open dialogs and ends the flow with an error
         * dialog.
         */
        private void handleNetworkResult(Message msg){
            AdvSettingSdFragment activity = activityRef.get();
            switch (msg.arg1) {
                case 10057:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    if (activity.alertDialog.isShowing())
                        activity.alertDialog.dismiss();
                    // With internet, this is a plain connection-failure dialog; without it, a
                    // non-cancelable one whose OK opens the live view.
                    boolean isInternetAvailable = msg.getData().getBoolean("isInternetAvailable");
                    if (isInternetAvailable) {
                        activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                        activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                        activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                        activity.alertDialog.setButton(-1, activity.getString(R.string.alertdialog_btn_ok), activity.errorClickListener);
                    } else {
                        activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                        activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                        activity.alertDialog.setButton(-1, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.openLiveviewFragment();
                            }
                        });
                        activity.alertDialog.setCancelable(false);
                    }
                    activity.alertDialog.show();


                    break;
                default:
                    break;
            }
        }

        /**
         * 10023 starts a worker thread for "formatSD", and 10022 is the success path; other arg1
         * values are ignored.
         */
        private void handleFormatResult(Message msg){
            AdvSettingSdFragment activity = activityRef.get();
            switch (msg.arg1) {
                case 10023:
                    activity.startWorkerThread("formatSD");

                    break;
                case 10022:
                    DeviceInfo deviceInfo = activity.camera.deviceCapabilityMap.get(activity.camera.currentDeviceKey);
                    // Clearing vendor, model and serial means the next updateSdStorageInfo shows
                    // zero storage and the abnormal status.
                    deviceInfo.setVendor("");
                    deviceInfo.setModel("");
                    deviceInfo.setSerial("");
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    if (activity.alertDialog.isShowing())
                        activity.alertDialog.dismiss();
                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                    activity.alertDialog.setTitle(activity.getString(R.string.advsetting_sd_alertdialog_succ_title));
                    activity.alertDialog.setMessage(activity.getString(R.string.advsetting_sd_alertdialog_succ_msg));
                    // OK on the success dialog moves to the night view (LiveviewFragment section
                    // 1).
                    activity.alertDialog.setButton(-1, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.openNightviewFragment();
                        }
                    });
                    activity.alertDialog.show();
                    break;
                default:
                    break;
            }
        }

        /**
         * 10011 saves the preferred SSID and routes the task through runTaskOnCamera. 10012 starts
         * a worker thread whose task name is the text "10012". 10013 sends the format request for
         * "formatSD". 10014 shows a non-cancelable failure dialog that returns to advanced
         * settings.
         */
        private void handleTaskMessage(Message msg){
            AdvSettingSdFragment activity = activityRef.get();
            switch (msg.arg1) {
                case 10011:
                    activity.camera.savePreferSsid();
                    activity.runTaskOnCamera(msg.getData().getString("taskname",""));
                    break;
                case 10012:
                    activity.startWorkerThread(String.valueOf(10012));

                    break;
                case 10013:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    if (msg.getData().getString("taskname", "").equals("formatSD")) {
                        if (activity.progressDialog != null)
                            activity.progressDialog.dismiss();
                        // Replaces the connecting dialog with the formatting dialog just before
                        // the request goes out.
                        activity.progressDialog = ProgressDialog.show(activity.getActivity(), activity.getString(R.string.advsetting_sd_title_format), activity.getString(R.string.advsetting_sd_progressdialog_msg));
                        activity.sendFormatRequest(msg.getData().getString("taskname", ""));
                    }
                    break;
                case 10014:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    if (activity.alertDialog.isShowing())
                        activity.alertDialog.dismiss();
                    activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                    activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_connfail));
                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_settingfail));
                    activity.alertDialog.setButton(-1, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.openAdvSettings();
                        }
                    });
                    activity.alertDialog.setCancelable(false);
                    activity.alertDialog.show();
                    break;
                default:
                    break;
            }
        }
    }


    public static AdvSettingSdFragment newInstance(int sectionNumber) {
        AdvSettingSdFragment fragment = new AdvSettingSdFragment();
        Bundle args = new Bundle();
        // The section number is kept in the arguments bundle under "section_number".
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Packs the request for ApiRequest under fixed keys; the task name travels with it as
     * "taskname" and the form body as "requestParam".
     */
    private HashMap<String, String> buildRequestParams(String aiKind, String requestUrl, String postData) {
        HashMap<String, String> params = new HashMap<>();
        params.put("generation",  generation);
        params.put("requestURL",  requestUrl);
        params.put("taskname",  aiKind);
        params.put("requestParam",  postData);
        return params;
    }

    private void sendFormatRequest(String aiKind) {
        String aiCamURL;
        if (useRemoteUrl) {
            String iceServer = "";
            try {
                iceServer     = camera.profileMap.get(camera.currentDeviceKey).getIcon();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "["+ AdvSettingSdFragment.class.getSimpleName()+"] "+e.toString());
            }
            aiCamURL = "https://" + iceServer;
        } else {
            aiCamURL = "http://127.0.0.1:" + camera.deviceStatus;
        }
        String sdcardCgi = "/cgi-bin/storage";
        String postData  = buildActionParam();
        aiCamURL += sdcardCgi;
        // The fragment's handler is passed to ApiRequest together with the parameters.
        ApiRequest api = new ApiRequest(buildRequestParams(aiKind, aiCamURL, postData), handler);
        api.startPost();
    }

    private void stopRequests(){
        // Called only from onStop; the TunnelManager singleton schedules the hangup rather than
        // doing it inline.
        TunnelManager.getInstance().scheduleHangup();
    }

    /**
     * Without a tunnel for lastDeviceId, it shows the connecting dialog unless one is already
     * showing, hands the handler and task to TunnelManager and schedules the call. When a tunnel
     * already exists, it posts 1001/10013 itself, so handleTaskMessage sends the request at once.
     */
    private void connectAndRunTask(String task) {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        if (!tunnelManager.hasTunnel(camera.lastDeviceId)) {
            if (progressDialog==null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.progressdialog_title_conntocam),
                        getString(R.string.progressdialog_loading));
            }
            tunnelManager.setup(handler, task, camera.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        } else {
            Message sMessage = Message.obtain();
            sMessage.what = 1001;
            sMessage.arg1 = 10013;
            Bundle b = new Bundle();
            b.putString("taskname", task);
            sMessage.setData(b);
            handler.sendMessage(sMessage);
        }
    }

    /**
     * Always yields "action=format", the form body of the storage request.
     */
    private String buildActionParam() {
        StringBuilder postData = new StringBuilder();
        try{
            postData.append("action")
                    .append("=")
                    .append("format");
        } catch (Exception e) {
            Log.e("AiCam_Debug", "["+ AdvSettingSdFragment.class.getSimpleName()+"] "+e.toString());
        }
        return postData.toString();
    }


    /**
     * Remote access is used only when the current profile's thumb equals the preferred SSID.
     * Otherwise the task goes through the tunnel path and returns early. useRemoteUrl also
     * controls whether onStop hangs up the tunnel.
     */
    private void runTaskOnCamera(String task) {
        // The containsKey check sends a device with no profile entry down the tunnel path instead
        // of throwing on the lookup.
        if (camera.profileMap.containsKey(camera.currentDeviceKey) && camera.profileMap.get(camera.currentDeviceKey).getThumb().equals(camera.preferSsid)) {
            useRemoteUrl = true;
        } else {
            useRemoteUrl = false;
            connectAndRunTask(task);
            return;
        }

        // Only "formatSD" has a remote action; any other name just sets useRemoteUrl and returns.
        switch (task) {
            case "formatSD":
                if (progressDialog != null)
                    progressDialog.dismiss();
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.advsetting_sd_title_format), getString(R.string.advsetting_sd_progressdialog_msg));
                sendFormatRequest(task);
                break;
            default:
                break;
        }

    }

    /**
     * Entry point once the user confirms. If the previous SSID matches the preferred one,
     * discovery is skipped and 1001/10011 is posted, so handleTaskMessage continues. Otherwise
     * DeviceDiscoverTask starts with the handler and the task name. The connecting dialog is shown
     * first in both cases.
     */
    private void startFormatTask(String task) {
        camera.refreshCurrentSsid();
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam), getString(R.string.progressdialog_loading));

        if (camera.profileMap != null && camera.preSsid.equals(camera.preferSsid)) {
            Message sMessage = Message.obtain();
            sMessage.what = 1001;
            sMessage.arg1 = 10011;
            Bundle b = new Bundle();
            b.putString("taskname", task);
            sMessage.setData(b);
            handler.sendMessage(sMessage);
        } else {
            DeviceDiscoverTask aicamDiscoverTask = new DeviceDiscoverTask(handler, task);
            aicamDiscoverTask.start();
        }
    }
    private void startWorkerThread(String task) {
        // Runs ServerRequestRunnable on a new thread, giving it the handler and the task name; the
        // thread is not kept or cancelled here.
        ServerRequestRunnable runnable = new ServerRequestRunnable(handler, task);
        new Thread(runnable).start();
    }


    /**
     * These navigation methods set navigating before replacing the fragment, so onStop does not hang
     * up the tunnel during an in-app move.
     */
    public boolean openLiveviewFragment() {
        navigating = true;
        FragmentManager activity = getFragmentManager();
        if (activity != null) {
            FragmentTransaction transaction = activity.beginTransaction();
            // Opens the live view created with newInstanceWithInternet(false).
            // commitAllowingStateLoss lets this run from dialog callbacks even after the activity
            // has saved its state.
            transaction.replace(R.id.container, LiveviewFragment.newInstanceWithInternet(false), "LiveviewNightviewFragment");
            transaction.commitAllowingStateLoss();
        }
        return true;
    }
    public boolean openNightviewFragment() {
        navigating = true;
        // getFragmentManager is not null-checked here, so this must only run while the fragment is
        // attached.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, LiveviewFragment.newInstance(1), "LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is made focusable and focused so backKeyListener receives the back key.
        if ( getView() != null ) {
            getView().setFocusableInTouchMode( true );
            getView().requestFocus();
            getView().setOnKeyListener(backKeyListener);
        }
        camera          = AiCamManager.getInstance();
        // Throws if deviceInfoMap has no entry for the current key, since getThumb is called on
        // the lookup result directly.
        generation      = camera.deviceInfoMap.get(camera.currentDeviceKey).getThumb();
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        getActivity().setTitle(getString(R.string.advsetting_sd_actionbar_title));
        formatSdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any dialog already showing is dismissed before a new confirmation replaces it.
                // -1 and -2 are the positive and negative button slots.
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.advsetting_sd_title_format));
                alertDialog.setMessage(getString(R.string.advsetting_sd_alertdialog_confirm_msg));
                alertDialog.setButton(-1, getString(R.string.alertdialog_btn_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue starts the format flow; nothing is sent to the camera before
                        // this tap.
                        startFormatTask("formatSD");
                    }
                });
                alertDialog.setButton(-2, getString(R.string.alertdialog_btn_cancel), errorClickListener);
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });
        updateSdStorageInfo();
        // Created last; the click listener only uses it after a later tap, by which time it is
        // set.
        handler = new SdSettingsHandler(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // drawerToggle is a static on MainActivity and may be null. When set, its drawer icon
        // becomes a back arrow that returns to advanced settings.
        if ( MainActivity.drawerToggle != null ){
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAdvSettings();
                }
            });
        }
        // Needed so onOptionsItemSelected receives the home tap.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root          = inflater.inflate(com.teltario.aicam.R.layout.fragment_advsetting_sd, container, false);
        formatSdLayout     = (LinearLayout) root.findViewById(R.id.layout_formatsd);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all callbacks and messages keeps queued replies from reaching handleMessage
        // after destruction.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        // When a RefWatcher is available, it is asked to watch that this fragment gets collected.
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home returns to advanced settings, as do the toolbar arrow and the back key.
                openAdvSettings();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // navigating is reset whenever this method runs, so a later onStop call that is not part of
        // navigation can hang up the tunnel.
        navigating = false;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Before any task has run, useRemoteUrl is false, so a plain stop such as leaving the app
        // schedules a hangup. In remote mode no tunnel was set up, so none is hung up.
        if (!useRemoteUrl && !navigating) {
            stopRequests();
        }
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public boolean openAdvSettings() {
        // Sets navigating before the transaction, like the other open* methods. It is used by the
        // back key, the toolbar arrow, the home item and the failure dialog.
        navigating = true;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, AdvancedSettingFragment.newSectionInstance(1), "NightviewAdvSettingFragment");
        transaction.commitAllowingStateLoss();
        return true;
    }

    // Back key: consume the press, navigate back on any other action
    private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if( keyCode == KeyEvent.KEYCODE_BACK ){
                if( event.getAction() == KeyEvent.ACTION_DOWN ){
                    return true;
                }
                // Reached on the back key's release; returning false afterwards leaves that event
                // unconsumed.
                openAdvSettings();
            }
            return false;
        }
    };

}
