/*
 * Shows the personal cloud (NVR) setting as a list: a switch alone, or, when enabled, the switch
 * plus an account row with the password and the device's private IP. When the activity is created
 * it fetches the current setting through the "getNVRpasswd" task: over HTTPS to the profile IP for
 * a remote device, or through a tunnel to a loopback port for a local one. Every step reports back
 * through the shared TaskHandler, whose message codes decide the next call. The parsed
 * recordRefreshToken and alarmAppNotification drive the list contents, and leaving the screen
 * hands advanced settings an updated notification string when the switch differs from what the
 * device reported.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SimpleArrayMap;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ActionItem;
import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;
import com.teltario.aicam.aicam_android.Entity.ScheduleAdapter;
import com.teltario.aicam.aicam_android.Entity.NvrInfoItem;
import com.teltario.aicam.aicam_android.Entity.SwitchItem;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;

public class SettingListFragment extends android.support.v4.app.Fragment {
    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive; messages are routed
     * first by what and then by arg1.
     */
    private static class TaskHandler extends Handler {
        private WeakReference<SettingListFragment> activityRef;

        public TaskHandler(SettingListFragment h) {
            this.activityRef = new WeakReference(h);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingListFragment activity = this.activityRef.get();
            // Drops the message once the fragment is gone or its activity is missing or finishing,
            // because every branch below touches dialogs, strings or views.
            if (activity == null
                    || activity.getActivity() == null
                    || activity.getActivity().isFinishing())
                return;

            switch (msg.what) {
                case 1001: // task events
                    handleTaskMessage(msg);
                    break;
                case 1002: // server request results
                    handleLoginResult(msg);
                    break;
                case 1005: // internet connectivity result
                    handleNoInternet(msg);
                    break;
            }
        }

        private void handleTaskMessage(Message msg) {
            SettingListFragment activity = this.activityRef.get();
            switch (msg.arg1) {
                // Device reachable: saves the preferred SSID, then continues with the task name
                // carried in the bundle.
                case 10011:
                    activity.manager.savePreferSsid();
                    String taskname_start = msg.getData().getString("taskname", "");
                    activity.dispatchTask(taskname_start);
                    break;
                case 10012:
                    // The code itself, as text, becomes the task name of the background server
                    // request.
                    activity.startBackgroundTask(String.valueOf(10012));
                    break;
                // Tunnel ready: only "getNVRpasswd" leads to a request; any other task name is
                // ignored here.
                case 10013:
                    String taskname = msg.getData().getString("taskname", "");
                    switch (taskname) {
                        case "getNVRpasswd":
                            activity.requestNvrPassword();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                    break;
                // Connection failure: closes the progress dialog and shows the failure dialog.
                case 10014:
                    if(activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    activity.showConnectFailed();
                    break;
            }
        }

        private void handleLoginResult(Message msg) {
            SettingListFragment activity = this.activityRef.get();
            switch (msg.arg1) {
                // Success carries the JSON under "responseJSON" and the task name under
                // "GETtaskname", not under "taskname".
                case 10021:
                    if(activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    if(msg.getData().getString("GETtaskname", "").equals("getNVRpasswd")) {
                        // Reset first so that a failed parse leaves an empty token rather than a
                        // stale one.
                        activity.recordRefreshToken = "";
                        try {
                            // getString throws when either key is missing, so both fields must be
                            // present for the result to be applied.
                            JSONObject json = new JSONObject(msg.getData().getString("responseJSON",""));
                            activity.recordRefreshToken = json.getString("recordRefreshToken");
                            activity.alarmAppNotification = json.getString("alarmAppNotification");
                        } catch (JSONException e) {
                            Log.e("AiCam_Debug", "[" + TaskHandler.class.getSimpleName() + "] " + e.toString());
                            activity.recordRefreshToken = "";
                            activity.showConnectFailed();
                            // Leaves the switch early, so applyLoginResult is skipped after a
                            // parse failure.
                            break;
                        }
                        activity.applyLoginResult();
                    }
                    break;

                // Retries the password fetch as a background server request.
                case 10023:
                    if(activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    if(msg.getData().getString("taskname", "").equals("getNVRpasswd")) {
                        activity.startBackgroundTask("getNVRpasswd");
                    }
                    break;
            }
        }

        private void handleNoInternet(Message msg){
            SettingListFragment activity = this.activityRef.get();
            switch(msg.arg1){
                // Reports whether the failure came with working internet: true gives the generic
                // failure dialog, false a dedicated one.
                case 10057:
                    if(activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    if (activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                    }
                    if(msg.getData().getBoolean("isInternetAvailable")) {
                        activity.showConnectFailed();
                    }else{
                        // Replaces the shared alertDialog with a new one, so later calls to
                        // showConnectFailed reuse this instance; OK goes to live view, and since
                        // the dialog cannot be cancelled, OK is the only way out.
                        activity.alertDialog = new android.support.v7.app.AlertDialog.Builder(activity.getActivity())
                                .create();
                        activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                        activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.openLiveviewNightview();
                            }
                        });
                        activity.alertDialog.setCancelable(false);
                        activity.alertDialog.show();
                    }

                    break;
            }
        }
    }

    // Fields
    private boolean isRemote;
    /**
     * Device mode, sent as "generation" with every API request.
     */
    private String generation;
    /**
     * Set by both exit methods so that onStop does not hang up the tunnel while moving to another
     * screen.
     */
    private boolean navigatedAway;
    /**
     * Backing list shared with the adapter; it is cleared and rebuilt, never replaced.
     */
    private List<ActionItem> items;
    private Handler handler;
    protected android.support.v7.app.AlertDialog alertDialog;
    protected ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * Password shown and copied in the account row; taken from the token or derived by
     * buildAccountCode.
     */
    private String password;
    private String alarmAppNotification;
    /**
     * Null until a response is parsed, empty when the device reported no token; hasNvrChanged
     * relies on both states.
     */
    private String recordRefreshToken;
    private boolean isNvrEnabled = false;    // NVR enable setting
    /**
     * Filled only by buildAccountCode and cleared when NVR is switched off; passed on to advanced
     * settings.
     */
    private String macAddress="";
    private AiCamManager manager = null;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    // Copy key
    private ClipboardManager clipboardManager;

    //Key listener
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    return true;
                else {
                    // Back to Advanced Setting
                    openNightviewAdvSettings();
                }
            }
            return false;
        }
    } ;

    /**
     * Focuses the root view so that keyListener receives the back key.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        this.manager = AiCamManager.getInstance();
        generation = manager.deviceInfoMap.get(manager.currentDeviceKey).getMode();
        // A single dialog, created before any message can arrive, because the handler and
        // showConnectFailed call isShowing on it.
        alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .create();
        clipboardManager = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
        handler = new TaskHandler(this);
        items = new ArrayList<>();
        addPersonalCloudSwitch();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // recyclerView comes from onCreateView, which runs before this method.
        recyclerView.setLayoutManager(mLayoutManager);
        //Providing adapter to RecyclerView
        RecyclerView.Adapter mAdapter = new ScheduleAdapter(getActivity(), items);
        recyclerView.setAdapter(mAdapter);

        // Use helper class to add horizontal divider
        RecyclerViewDivider.Builder builder = RecyclerViewDivider.with(getActivity());
        // The divider is 0.5 dp thick, with a 16 dp margin.
        builder.size((int)AiCamManager.dpToPx(Float.valueOf("0.5"), getActivity()));
        builder.marginSize((int)AiCamManager.dpToPx(16.0F, getActivity()));
        RecyclerViewDivider dividerItemDecoration = builder.build();
        dividerItemDecoration.addTo(recyclerView);


        // Each toggle rebuilds the list: on keeps an existing non-empty password or derives one,
        // then adds the account row; off shows the switch alone.
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isNvrEnabled = isChecked;
                    items.clear();
                    if(isNvrEnabled){
                        password = password != null && password.length()>0 ? password : buildAccountCode();
                        addPersonalCloudAccount();
                    }else{
                        addPersonalCloudSwitch();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
            }
        };
        // Starts the fetch; its result reaches applyLoginResult through the handler.
        runTask("getNVRpasswd");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swaps the drawer icon for a back arrow whose click leaves to advanced settings, the same
        // as the back key.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openNightviewAdvSettings();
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
        if (handler != null) {
            // Clears pending messages so none are delivered after destruction.
            handler.removeCallbacksAndMessages(null);   // Remove all callbacks and messages
        }
        // Hands the fragment to the leak watcher, when the application provides one.
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null)
            refWatcher.watch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            openNightviewAdvSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Hangs up the tunnel only for a local connection, and only when the fragment stops
        // without using its own exits.
        if(!isRemote && !this.navigatedAway)
            stopCamera();
        super.onStop();
    }

    /**
     * Refreshes the current SSID and shows a progress dialog before checking for reachability.
     */
    private void runTask(String taskname) {
        this.manager.refreshCurrentSsid();
        if(progressDialog != null)
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam),
                getString(R.string.progressdialog_loading));

        // With profiles loaded and the current SSID equal to the preferred one, it posts the
        // 1001/10011 message that the handler treats as reachability success, skipping discovery.
        if(this.manager.profileMap != null && this.manager.preSsid.equals(this.manager.preferSsid)) {
            // Skip device discovery and report success directly
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10011;
            Bundle b = new Bundle();
            b.putString("taskname", taskname);
            msg.setData(b);
            handler.sendMessage(msg);
        }
        else {
            // Otherwise discovery runs with the handler, which receives its result.
            new DeviceDiscoverTask(handler, taskname).start();
        }
    }

    private void dispatchTask(String taskname){
        // Remote is decided by comparing the current device's profile SSID with the preferred
        // SSID.
        if(this.manager.profileMap.containsKey(this.manager.currentDeviceKey) &&
                this.manager.profileMap.get(this.manager.currentDeviceKey).getSsid().equals(this.manager.preferSsid))
            isRemote = true;
        else
            isRemote = false;

        switch (taskname){
            case "getNVRpasswd":
                // Remote devices are queried directly over HTTPS; local ones first need a tunnel.
                if(isRemote) {
                    requestNvrPassword();
                    break;
                }
                else {
                    runCameraTask("getNVRpasswd");
                    break;
                }
            // Other task names run only for local devices; remote ones drop them.
            default:
                // Remote devices only handle the NVR password request
                if(!isRemote)
                    runCameraTask(taskname);
        }
    }

    /**
     * Stores the section number in the arguments; this class does not read it back.
     */
    public static SettingListFragment newInstance(int sectionNumber) {
        SettingListFragment fragment = new SettingListFragment();
        android.os.Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    // Builds the parameters for an ApiRequest
    private HashMap<String, String> buildRequestParams(String taskName, String apiUrl, String content){
        // Keys read by ApiRequest; content may be null, as in the password request.
        HashMap<String, String> params = new HashMap<>();
        params.put("generation", generation);
        params.put("requestURL", apiUrl);
        params.put("taskname", taskName);
        params.put("requestParam", content);
        return params;
    }

    private void requestNvrPassword() {
        // Replaces any visible progress dialog so that only one is shown.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_gatheringdata),
                getString(R.string.progressdialog_loading));

        String hostname = "";
        if(isRemote) {
            try {
                hostname = manager.profileMap.get(manager.currentDeviceKey).getIp();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + SettingListFragment.class.getSimpleName() + "] " + e.toString());
            }
        }
        String apiHost = isRemote ? "https://" + hostname : "http://127.0.0.1:" + manager.deviceStatus;

        // The query asks for exactly the two fields that the success handler parses.
        String url = apiHost + "/cgi-bin/storageProvision?recordRefreshToken&alarmAppNotification";

        // Establish connection
        new ApiRequest(buildRequestParams("getNVRpasswd", url, null), handler).startGet();
    }

    private void showConnectFailed() {
        // Reuses the shared dialog, resetting its title, message and button each time; OK returns
        // to advanced settings.
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog.setTitle(getString(R.string.alertdialog_title_connfail));
        alertDialog.setMessage(getString(R.string.alertdialog_msg_settingfail));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openNightviewAdvSettings();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void stopCamera(){
        TunnelManager.getInstance().scheduleHangup();
    }

    /**
     * Without a tunnel for lastDeviceId, it keeps or shows a progress dialog and sets up a tunnel
     * with the handler and task name; with one, it posts 1001/10013 directly so the handler sends
     * the request.
     */
    private void runCameraTask(String taskname){
        TunnelManager tunnelManager = TunnelManager.getInstance();
        if(!tunnelManager.hasTunnel(manager.lastDeviceId)) {     //No tunnel exist. Need to re-setup tunnel
            if(progressDialog == null || !progressDialog.isShowing())
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam), getString(R.string.progressdialog_loading));
            tunnelManager.setup(handler,taskname, manager.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        }else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            Bundle b = new Bundle();
            b.putString("taskname", taskname);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    private void addPersonalCloudSwitch() {
        // The switch shows isNvrEnabled, and toggling it runs checkedChangeListener.
        SwitchItem pswitch = new SwitchItem(getString(R.string.advsetting_personalcloud), 6, isNvrEnabled);
        pswitch.setDescription(getString(R.string.advsetting_personalcloud_description));
        pswitch.setOnCheckedChangeListener(checkedChangeListener);

        items.add(pswitch);
    }

    private void addPersonalCloudAccount() {
        // The switch row comes first, followed by the account row with the default account label,
        // the password and the private IP.
        SwitchItem pswitch = new SwitchItem(getString(R.string.advsetting_personalcloud), 6, isNvrEnabled);
        pswitch.setDescription(getString(R.string.advsetting_personalcloud_description));
        pswitch.setOnCheckedChangeListener(checkedChangeListener);

        items.add(pswitch);

        NvrInfoItem account = new NvrInfoItem("", 14
            , getString(R.string.advsetting_personalcloud_defaultaccount)
            ,password
            , getPrivateIp());
        // Copies the password field as it is at click time, then confirms with a toast.
        account.setPasswordClickListener(new PositionClickListener() {      // Click to copy password
            @Override
            public void onClick(View v) {
                // creates a new clip data
                ClipData myClip = ClipData.newPlainText("password",password);
                // Set clip data
                clipboardManager.setPrimaryClip(myClip);
                Toast.makeText(getActivity(), getString(R.string.advsetting_personalcloud_copied), Toast.LENGTH_SHORT).show();
            }
        });

        items.add(account);
    }

    /**
     * Returns the MD5 of the default account label followed by the colon-free MAC, and records
     * that MAC for the later handoff to advanced settings.
     */
    private String buildAccountCode() {
        macAddress = getMacAddress();
        String md5 = app.util.Md5Util.md5(getString(R.string.advsetting_personalcloud_defaultaccount) + macAddress);

        return md5;
    }

    // Runs the server request on a background thread
    private void startBackgroundTask(String taskname) {
        // Runs on a new thread; results come back only through the handler.
        ServerRequestRunnable logServerTask = new ServerRequestRunnable(handler, taskname);
        new Thread(logServerTask).start();
    }

    private String getPrivateIp() {
        // Parses the current device's type string as a profile; returns "" when the map is null or
        // has no "privateip".
        SimpleArrayMap devInfo = this.manager.parseProfileString(
                this.manager.deviceInfoMap.get(this.manager.currentDeviceKey).getType());
        return devInfo != null && devInfo.containsKey("privateip") ? (String) devInfo.get("privateip") : "";
    }

    private String getMacAddress() {
        SimpleArrayMap devInfo = this.manager.parseProfileString(
                this.manager.deviceInfoMap.get(this.manager.currentDeviceKey).getType());
        // Strips colons, so "aa:bb:cc" becomes "aabbcc"; returns "" when the key is absent.
        return devInfo != null && devInfo.containsKey("macaddr") ? ((String) devInfo.get("macaddr")).replace(":", "") : "";
    }

    private void applyLoginResult() {
        // A null alarmAppNotification throws, which is caught and logged, keeping the earlier
        // switch state and password.
        try {
            // Example: for "email+nvr" with token "abc", NVR is enabled and the password is "abc".
            this.isNvrEnabled = this.alarmAppNotification.contains("+nvr");
            this.password = this.recordRefreshToken;
        }
        catch(Exception e) {
            Log.e("AiCam_Debug", "[" + SettingListFragment.class.getSimpleName() + "] " + e.toString());
        }

        this.items.clear();
        if(this.isNvrEnabled) {
            // An empty token is replaced by the derived account code.
            this.password = this.password.length() > 0 ? this.password : this.buildAccountCode();
            this.addPersonalCloudAccount();
        }
        else
            this.addPersonalCloudSwitch();
        // The adapter shares items, so a notify is enough to redraw.
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Reports a change when the device's state (token non-empty) differs from the switch; a null
     * token means no response yet, and so no change.
     */
    private boolean hasNvrChanged() {
        if(this.recordRefreshToken == null) return false;
        // Example: token "" with the switch on gives true; token "abc" with the switch on gives
        // false.
        return !Boolean.valueOf(this.recordRefreshToken.length() > 0).equals(this.isNvrEnabled);
    }

    public boolean openNightviewAdvSettings(){
        // Set first so that onStop keeps the tunnel during the transition.
        this.navigatedAway = true;
        final android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
            android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        android.support.v4.app.Fragment fragment;
        if(this.hasNvrChanged()) {
            // Switching off strips "+nvr" and clears the MAC; switching on appends "+nvr" only if
            // missing, so "email" becomes "email+nvr".
            if(!this.isNvrEnabled){
                this.macAddress = "";
                this.alarmAppNotification = this.alarmAppNotification.replace("+nvr", "");
            }
            else if(this.isNvrEnabled && !this.alarmAppNotification.contains("+nvr")) {
                this.alarmAppNotification += "+nvr";
            }
            // Only a changed setting opens the NVR-share variant with the new notification string
            // and MAC; otherwise the plain section 1 screen opens.
            fragment = AdvancedSettingFragment.newNvrShareInstance(314, this.alarmAppNotification, this.macAddress);
        }
        else
            fragment = AdvancedSettingFragment.newSectionInstance(1);
        fragmentTransaction.replace(R.id.container, fragment, "NightviewAdvSettingFragment");
        // Allows the commit even after the activity state is saved, since the dialog and key
        // callbacks can fire late.
        fragmentTransaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Leaves for live view with the no-internet flag, skipping navigation when no fragment manager
     * is attached.
     */
    public boolean openLiveviewNightview() {
        this.navigatedAway = true;
        final android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, LiveviewFragment.newInstanceWithInternet(false), "LiveviewNightviewFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
        return true;
    }
}
