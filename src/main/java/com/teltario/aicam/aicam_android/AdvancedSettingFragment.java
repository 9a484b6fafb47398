/*
 * Drives the advanced settings screen for the currently selected camera: it shows a fixed 15-row
 * list built from cached device values, reads fresh values from the camera when the cache is
 * incomplete or stale, and sends single setting changes, share and storage updates, and camera
 * removal. Work runs in one of two modes, chosen by the arguments read in onCreate: a task code above
 * zero sends that task when onResume runs, and otherwise the fragment gathers values. Requests go out
 * either straight to the camera on the preferred network or through a tunnel from TunnelManager,
 * and every result comes back as a Message to MainHandler. MainHandler then starts the next step.
 * Two background HandlerThreads poll the shared AiCamManager state until a write shows up or all
 * values are present, then post a UI update.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import android.support.v4.content.ContextCompat;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.AwsShareCodeTask;
import com.teltario.aicam.aicam_android.task.DeleteAwsFolderTask;
import com.teltario.aicam.aicam_android.task.DeleteAwsShareCodeTask;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.task.DmShareUserListTask;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.UnregisterDeviceTask;
import com.teltario.aicam.aicam_android.support.CameraCommand;
import com.teltario.aicam.aicam_android.support.TunnelManager;

/**
 * Holds per-screen state (task code, query parameters, share options, dialogs) that the static
 * inner adapter, runnables and handler reach through weak references. Because those helpers read
 * and write these fields directly, changing a field's meaning affects the whole request chain.
 */
public class AdvancedSettingFragment extends Fragment {

    private static final String TAG = "AiCam_Debug";

    /**
     * Task code for reading every setting instead of writing one. retryTask resends it with
     * requestValues rather than postParams, and showResultError answers it with the
     * connection-failure dialog instead of a toast.
     */
    private static final int CAM_WAIT_GATHER_SETTING = 110;
    /**
     * The Message.what that MainHandler.handleMessage routes to handleCameraTaskResult, where arg1
     * then says whether the request may go ahead.
     */
    private static final int CAM_TASK_REQUEST_RESULT = 1001;

    /**
     * Equal to MainHandler.TASK_REQUEST_OK (10011), so when dispatchTask posts it,
     * handleCameraTaskResult treats it as success and calls handleTaskResult.
     */
    private static final int CAM_TASK_REQUEST_OK = 10011;
    /**
     * Equal to MainHandler.TASK_REQUEST_FAIL (10013), so when sendTaskRequest posts it,
     * handleCameraTaskResult sends the task to retryTask.
     */
    private static final int CAM_TASK_REQUEST_FAIL = 10013;

    /**
     * Write task codes. They also travel as decimal strings in the "taskname" bundle entry, for
     * example 210 becomes "210", and are parsed back with Integer.valueOf in MainHandler.
     */
    private static final int CAM_SET_MOTION = 210;
    private static final int CAM_SET_AUDIO = 211;
    private static final int CAM_SET_CAMERA_STATUS = 212;
    private static final int CAM_SET_RECORD_SCHEDULE = 215;
    private static final int CAM_SET_MONITOR_SCHEDULE = 216;
    private static final int CAM_SETTING_RECORD = 219;
    /**
     * Marks both the explicit reset request and the remove-camera flow. handleSyncResult and
     * handleUpdateUi branch on it to continue removal or to reload profiles.
     */
    private static final int CAM_RESET = 310;
    /**
     * Share tasks form a chain in handleShareResult: 313 (camera share access) may lead to
     * share-code tasks, 314 (NVR access) is followed by 315 (storage provisioning), and 315 ends
     * the chain by dismissing the progress dialog.
     */
    private static final int CAM_SETTING_SHARE = 313;
    private static final int CAM_SETTING_NVRSHARE = 314;
    private static final int CAM_SETTING_STORAGEENGINE = 315;
    private static final int CAM_SET_OSD = 2110;
    private static final int CAM_SET_NIGHTMODE = 2115;


    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Bundle keys for the newXxxInstance factories. onCreate reads them back, and which keys it reads
     * depends on the task code stored under ARG_TASK_NAME.
     */
    private static final String ARG_TASK_NAME = "taskname";
    private static final String ARG_PARAMS = "params";
    private static final String ARG_NVR_SHARE = "nvrshare";
    private static final String ARG_NVR_PASSWD = "nvrsharePassword";
    private static final String ARG_SHARE_MEMBER_LIST = "sharememberlist";
    private static final String ARG_CAM_SHARE = "camshare";
    private static final String ARG_AWS_SHARE = "awsshare";

    /**
     * Shared application state, assigned in onActivityCreated. Nearly every method reads its maps and the
     * currentDeviceKey, so none of them may run before onActivityCreated has run.
     */
    private AiCamManager appState = null;

    private boolean isLocalConnection = false;

    /**
     * A new thread and handler are created on every startPostCheckThread call. stopPostThread
     * quits whichever pair was created last.
     */
    private HandlerThread postThread;
    private Handler postHandler;
    /**
     * Poller for gather mode, created by startSettingCheckThread and quit by stopSettingThread
     * from inside the task it runs.
     */
    private HandlerThread settingThread;
    private Handler settingHandler;
    /**
     * Holds exactly 15 entries keyed 0 to 14, one per list row. loadSettingValues rewrites it in
     * place and SettingsAdapter holds the same instance, so a notifyDataSetChanged call shows the
     * new values without handing the data over again.
     */
    private SparseArray<String> settingValues;

    private ListView listView;
    private String cameraModel;
    /**
     * A MainHandler bound to the thread that ran onActivityCreated. Every task, poller and tunnel callback shown
     * here reports through it.
     */
    private Handler messageHandler;

    /**
     * Singleton command sender. onActivityCreated points its handler at MainActivity.handler, so replies to
     * postParams and requestValues go there and not to messageHandler.
     */
    private CameraCommand cameraCommandSender;
    protected ProgressDialog progressDialog;
    /**
     * Created in onActivityCreated before anything can show a dialog, so the isShowing checks elsewhere do not
     * meet null. Several paths replace it with a new instance and some reuse the old one.
     */
    protected AlertDialog alertDialog;
    /**
     * Used as the OK button listener of the certificate-exception dialog built in
     * handleShareResult.
     */
    private DialogInterface.OnClickListener caExceptionListener;

    /**
     * Task mode when above zero. onCreate stores -1 when no task argument exists, and the field keeps 0
     * when there are no arguments at all; both values select gather mode in onResume. The remove flow,
     * the reset flow and the record switch overwrite it.
     */
    private int taskName;
    /**
     * Query string such as "recordOnOff=on". It is sent by postParams and parsed again by
     * isSettingApplied to check that the camera took the change.
     */
    private String taskParams;
    /**
     * NVR share flags from the arguments. Containing "+nvr" makes buildUpdateAccessParam ask for
     * admin permission, and the whole value is sent as alarmAppNotification.
     */
    private String nvrShare = "";
    private String nvrSharePassword = "";
    private SettingsAdapter settingsAdapter;
    private boolean cameraShare = false;
    private boolean awsShare = false;
    /**
     * Set by the checkbox in the remove dialog. When share-list sync finishes during removal, it
     * chooses the AWS folder delete task over the direct unregister.
     */
    private boolean removeAwsFiles = false;
    /**
     * Filled from the GET_AWS_CHECK_CODE result and passed to DmShareUserListTask when the share
     * member list is not empty.
     */
    private String awsShareCode = "";
    /**
     * Set just before moving to another fragment so that onStop keeps the tunnel open. onResume clears it
     * each time.
     */
    private boolean skipResumeRefresh;

    /**
     * Built in onActivityCreated and attached by the adapter to the record switch at row 7. Each toggle shows
     * progress, sends CAM_SETTING_RECORD and starts the post-check poller.
     */
    private CompoundButton.OnCheckedChangeListener recordSwitchListener;
    /**
     * Only assigned in share mode. The share branches of onResume and the handler read it, and it stays
     * null in every other mode.
     */
    private ArrayList<CharSequence> shareMemberList;

    /**
     * Unregisters the device stored in lastDeviceId. This is the last step of removal, reached
     * either when no AWS files are to be deleted or on TASK_REMOVE_DEVICE_FINISH_RELOAD.
     */
    private void startDataLoad() {
        UnregisterDeviceTask unregisterDeviceTask = new UnregisterDeviceTask(messageHandler,
                appState.lastDeviceId);

        unregisterDeviceTask.start();
    }

    /**
     * Cached values count as fresh when the device's capability entry was stamped less than one
     * hour ago. For example, an entry stamped 30 minutes earlier gives 1,800,000 ms, which is
     * below 3,600,000, so the result is true; a missing entry always gives false.
     */
    private boolean isDataFresh() {
        if (appState.deviceCapabilityMap.containsKey(appState.currentDeviceKey)) {
            Calendar currDate = Calendar.getInstance(Locale.getDefault());
            long currTimeStamp = currDate.getTimeInMillis();
            long preTimeStamp = appState.deviceCapabilityMap.get(appState.currentDeviceKey).getTimestamp();

            // one hour = 60 * 60 * 1000
            if ((currTimeStamp - preTimeStamp) < (60 * 60 * 1000)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the AWS folder deletion used by removal when the user ticked the remove-files
     * checkbox. Its result arrives later through messageHandler.
     */
    private void startCameraCheck() {
        DeleteAwsFolderTask deleteFolderTask = new DeleteAwsFolderTask(messageHandler);
        deleteFolderTask.start();
    }

    /**
     * Deletes this device's local files: the cover image, the cached alert XML, and every snapshot
     * whose name starts with the device key followed by an underscore. It runs on the UI thread
     * right after the remote removal task is started.
     */
    private void deleteCameraFiles() {
        String fileName = appState.currentDeviceKey + ".png";

        String installDirPath = AiCamManager.snapshotDir.getPath();
        String filePath = installDirPath + File.separator + "AicamCovers";

        File imageFile = new File(filePath, fileName);
        if (imageFile.exists()) {
            imageFile.delete();
        }

        fileName = appState.currentDeviceKey + "_alert.xml";
        imageFile = new File(AiCamManager.cacheDir, fileName);
        if (imageFile.exists()) {
            imageFile.delete();
        }

        // The trailing underscore keeps other devices' files out. For key "abc", "abc_1.jpg"
        // matches but "abcd_1.jpg" does not.
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(appState.currentDeviceKey + "_");
            }
        };

        File snapshotFolder = new File(AiCamManager.snapshotDir.getPath());
        File[] snapshotFiles = snapshotFolder.listFiles(fileNameFilter);
        // listFiles returns null when the folder is missing or cannot be read, so that case and an
        // empty result both delete nothing.
        if (snapshotFiles != null && snapshotFiles.length > 0) {
            for (File oldFile : snapshotFiles) {
                oldFile.delete();
            }
        }
    }

    /**
     * Starts the first step of camera removal by deleting the AWS share code. Later steps are
     * chained by handler messages that depend on taskName being CAM_RESET.
     */
    private void startRemoveCamera() {
        DeleteAwsShareCodeTask deleteShareTask = new DeleteAwsShareCodeTask(messageHandler);
        deleteShareTask.start();
    }

    /**
     * Resyncs the share member list with an empty code and empty list. handleSettingResult calls
     * it on TASK_SHARE_STOP_REFRESH during removal.
     */
    private void startShareMemberSync() {
        DmShareUserListTask dmShareUserListTask = new DmShareUserListTask(
                messageHandler, "", new ArrayList<CharSequence>());

        dmShareUserListTask.start();
    }

    /**
     * Copies the cached DeviceInfo into the 15 row slots, turning null fields into "". onActivityCreated calls it
     * on the UI thread, and the two pollers call it from their own threads.
     */
    private void loadSettingValues() {
        if (appState.deviceCapabilityMap.containsKey(appState.currentDeviceKey)) {
            String temp = "";
            DeviceInfo deviceInfo
                    = appState.deviceCapabilityMap.get(appState.currentDeviceKey);
            // Row mapping: 5 SD status (vendor), 7 record switch (password), 8 record schedule
            // (version), 10 motion (note), 11 audio (group), 12 monitor schedule (name).
            // isSettingApplied compares against the same getters, for example recordOnOff against
            // getPassword.
            settingValues.put(5, (deviceInfo.getVendor()==null)? "" : deviceInfo.getVendor());
            settingValues.put(7, (deviceInfo.getPassword()==null)? "" : deviceInfo.getPassword());
            settingValues.put(8, (deviceInfo.getVersion()==null)? "" : deviceInfo.getVersion());
            settingValues.put(10, (deviceInfo.getNote()==null)? "" : deviceInfo.getNote());
            settingValues.put(11, (deviceInfo.getGroup()==null)? "" : deviceInfo.getGroup());
            settingValues.put(12, (deviceInfo.getName()==null)? "" : deviceInfo.getName());
            // Section headers, navigation rows and row 13 keep no value, but they still need an
            // entry so the list count stays 15.
            settingValues.put(0, temp);
            settingValues.put(1, temp);
            settingValues.put(2, temp);
            settingValues.put(3, temp);
            settingValues.put(4, temp);
            settingValues.put(6, temp);
            settingValues.put(9, temp);
            settingValues.put(13, temp);
            settingValues.put(14, temp);
        } else {
            // With no capability entry every row is blank, so hasAllSettingValues fails and onResume
            // goes on to gather values.
            for (int i = 0; i < 15; i++) {
                settingValues.put(i, "");
            }
        }
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static AdvancedSettingFragment newSectionInstance(int sectionNumber) {
        AdvancedSettingFragment fragment = new AdvancedSettingFragment();
        Bundle args = new Bundle();
        // onCreate never reads this key. Such an instance has no ARG_TASK_NAME, so taskName becomes -1
        // and the fragment runs in gather mode.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment for the given task and its parameters.
     */
    public static AdvancedSettingFragment newTaskInstance(int taskName, String params) {
        AdvancedSettingFragment fragment = new AdvancedSettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TASK_NAME, taskName);
        // onCreate only reads params when the task code is neither CAM_SETTING_SHARE nor
        // CAM_SETTING_NVRSHARE. onResume then dispatches the task and starts the post-check poller.
        args.putString(ARG_PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment for the given task and NVR share settings.
     */
    public static AdvancedSettingFragment newNvrShareInstance(
            int taskName, String nvrShare, String nvrPassword){
        AdvancedSettingFragment fragment = new AdvancedSettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TASK_NAME, taskName);
        // onCreate reads these two strings only when taskName is CAM_SETTING_NVRSHARE. A missing key
        // leaves null where the field defaults were "".
        args.putString(ARG_NVR_SHARE, nvrShare);
        args.putString(ARG_NVR_PASSWD, nvrPassword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment for the given task and share member list.
     */
    public static AdvancedSettingFragment newShareMemberInstance(
            int taskName, ArrayList<CharSequence> shareMemberList,
            boolean camShare, boolean awsShare){

        AdvancedSettingFragment fragment = new AdvancedSettingFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_TASK_NAME, taskName);
        // onCreate reads the list and both flags only when taskName is CAM_SETTING_SHARE. onResume uses
        // camShare to pick the access-control request over the AWS share-code tasks.
        args.putCharSequenceArrayList(ARG_SHARE_MEMBER_LIST, shareMemberList);
        args.putBoolean(ARG_CAM_SHARE, camShare);
        args.putBoolean(ARG_AWS_SHARE, awsShare);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     *
     * @param cameraGenerationName -- task name, sent as "taskname"
     * @param requestCommand -- request URL
     * @param requestValues -- request parameters
     * @return The HashMap with the camera generation and the given values.
     */
    private HashMap<String, String> buildRequestParams(String cameraGenerationName,
                                                      String requestCommand, String requestValues) {

        // The generation value is cameraModel, which onActivityCreated sets, so requests built before onActivityCreated would
        // carry null. ApiRequest receives this map together with messageHandler.
        HashMap<String, String> params = new HashMap<>();
        params.put("generation", cameraModel);
        params.put("requestURL", requestCommand);
        params.put("taskname", cameraGenerationName);
        params.put("requestParam", requestValues);

        return params;
    }

    /**
     * Rebuilds reset state and dispatches it again. handleSyncResult calls this on
     * TASK_RESET_REGET_DATA and starts the post-check poller straight afterwards.
     */
    private void resetTaskState() {
        taskName = CAM_RESET;
        taskParams = buildResetParam();
        dispatchTask(String.valueOf(CAM_RESET));
    }

    /**
     * After a device is removed, selects another device and returns to MainActivity. It prefers
     * the entry whose icon id equals preCamDeviceId; if none matches, the last key iterated stays
     * selected, and an empty map clears the selected camera name.
     */
    private void finishAndReturnToMain() {
        appState.lastDeviceName = "";

        // Iterates over a copy of the key set, so changes to deviceInfoMap during the loop cannot
        // break the iteration.
        for (String key : new ArrayList<>(appState.deviceInfoMap.keySet())) {
            appState.currentDeviceKey = key;
            appState.lastDeviceName = appState.deviceInfoMap.get(key).getCover();
            appState.lastDeviceId = appState.deviceInfoMap.get(key).getIcon();
            if (appState.lastDeviceId.equals(appState.preCamDeviceId)) {
                break;
            }
        }

        // Starts MainActivity, clears the static drawer state, then finishes the hosting activity
        // so this screen does not stay behind it.
        Intent intentDashboard = new Intent();
        intentDashboard.setClass(getActivity(), MainActivity.class);
        startActivity(intentDashboard);
        MainActivity.drawerToggleActive = false;
        MainActivity.drawerToggle.setToolbarNavigationClickListener(null);
        getActivity().finish();
    }

    private void restartRequestFlow() {
        // Only replaces a progress dialog that exists but is hidden; a null or visible dialog is
        // left as it is.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.progressdialog_loading));
        }

        // Clears shared state and reloads profiles. It follows a completed reset (handleUpdateUi)
        // or the OK button of the remove-failure dialog.
        appState.reset();
        new ProfileLoader(messageHandler).startListProfile();
    }

    private void showConnectFailDialog() {
        // Reuses the alertDialog field after dismissing any visible instance. OK moves to the live
        // view, and the dialog cannot be cancelled, so OK is the only way out.
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // The dialog is only rebuilt while the fragment still returns a non-null value from getActivity();
        // otherwise nothing is shown.
        if (getActivity() != null) {
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.alertdialog_title_connfail));
            alertDialog.setMessage(getString(R.string.alertdialog_msg_settingfail));
            alertDialog.setButton(-1, getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLiveviewFragment();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Replaces any existing progress dialog, so only one is tracked in the field at a time.
     */
    private void showGatheringProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_gatheringdata),
                getString(R.string.progressdialog_loading));
    }

    /**
     * Dismisses progress and shows a non-cancelable message. OK leads to restartRequestFlow, which
     * reloads profiles.
     */
    private void showRemoveFailDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.alertdialog_msg_removecam_fail_trylater));
        alertDialog.setButton(-1, getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restartRequestFlow();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Dismisses any earlier progress dialog before showing the setting-in-progress one.
     */
    private void showSettingProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));
    }

    private void showSettingFailToast() {
        Toast.makeText(getActivity(),
                getString(R.string.alertdialog_msg_settingfail),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Posts PostCheckTask onto a new background looper so its 3-second waits do not block the UI
     * thread.
     */
    private void startPostCheckThread() {
        postThread = new HandlerThread("CheckAicamPOST");
        postThread.start();
        postHandler = new Handler(postThread.getLooper());
        postHandler.post(new PostCheckTask(this));
    }

    /**
     * Same pattern as startPostCheckThread, with SettingCheckTask for gather mode.
     */
    private void startSettingCheckThread() {
        settingThread = new HandlerThread("CheckAicamSetting");
        settingThread.start();
        settingHandler = new Handler(settingThread.getLooper());
        settingHandler.post(new SettingCheckTask(this));
    }

    /**
     * Runs after a CAM_SET_CAMERA_STATUS update succeeds. It URL-decodes the device name stored in
     * the capability entry's kind field and writes it to lastDeviceName, the device info entry and
     * awsFoldernameMap, then refreshes MainActivity's adapters. For example, "Front%20Door"
     * becomes "Front Door". Any failure, such as a missing entry, is only logged.
     */
    private void applyAwsShareCode() {
        try {
            String lastDeviceName = URLDecoder.decode(
                    appState.deviceCapabilityMap.get(appState.currentDeviceKey).getKind()
                    , "UTF-8");

            appState.lastDeviceName = lastDeviceName;
            appState.deviceInfoMap.get(appState.currentDeviceKey).setName(lastDeviceName);
            appState.awsFoldernameMap.put(appState.currentDeviceKey, lastDeviceName);

            MainActivity.refreshAdapters();
        } catch (Exception e) {
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Called from inside PostCheckTask while it is running on this thread. quit stops the looper
     * once the current task returns.
     */
    private void stopPostThread() {
        if (postHandler != null) {
            postHandler.removeCallbacks(null);
        }

        if (postThread != null) {
            postThread.quit();
            if (postThread.getLooper() != null) {
                postThread.getLooper().quit();
            }
        }
    }

    /**
     * Mirror of stopPostThread for the settings poller.
     */
    private void stopSettingThread() {
        if (settingHandler != null) {
            settingHandler.removeCallbacks(null);
        }

        if (settingThread != null) {
            settingThread.quit();
            if (settingThread.getLooper() != null) {
                settingThread.getLooper().quit();
            }
        }
    }

    /**
     * Splits "k1=v1&k2=v2" on '&' and then '='. An item without '=' throws and stops parsing, but
     * pairs parsed before it are kept. Only the text between the first and second '=' is stored,
     * so "a=b=c" gives a to b.
     */
    private ArrayMap<String, String> parseQueryString(String queryString) {
        ArrayMap<String, String> tempMap = new ArrayMap<>();
        try {
            String[] querySplit = queryString.split("&");
            for(String query : querySplit) {
                String[] queryItemSplit = query.split("=");
                // For example, "nightModeOnOff=on&nightModeLevel=2" gives nightModeOnOff to on and
                // nightModeLevel to 2.
                tempMap.put(queryItemSplit[0], queryItemSplit[1]);
            }
        } catch (Exception e) {
            Log.i(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] postValue: " + queryString);
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }

        return tempMap;
    }

    /**
     * Asks the shared TunnelManager to schedule a hangup. onStop calls it only for remote sessions
     * that are not moving to another fragment.
     */
    private void releaseCameraController() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }

    /**
     * Remote path. Without a tunnel for lastDeviceId it sets one up with this task name and
     * schedules the call. With a tunnel already present it posts code 10013, which MainHandler
     * sends to retryTask to send the task again over that tunnel.
     */
    private void sendTaskRequest(String taskName) {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        if (!tunnelManager.hasTunnel(appState.lastDeviceId)) {
            tunnelManager.setup(messageHandler, taskName, appState.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        }
        else {
            Message message = Message.obtain();
            message.what = CAM_TASK_REQUEST_RESULT;
            message.arg1 = CAM_TASK_REQUEST_FAIL;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskName);
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Gives "recordOnOff=on" or "recordOnOff=off". isSettingApplied later compares that value with
     * DeviceInfo.getPassword.
     */
    private String buildRecordParam(final boolean isRecord) {
        StringBuilder str = new StringBuilder();
        try {
            str.append("recordOnOff=");
            str.append(isRecord ? "on" : "off");
        } catch (Exception e) {
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }

        return str.toString();
    }

    /**
     * Always gives "action=reset". For CAM_RESET, isSettingApplied does not parse it.
     */
    private String buildResetParam() {
        StringBuilder str = new StringBuilder();
        try {
            str.append("action=");
            str.append("reset");
        } catch (Exception e) {
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }

        return str.toString();
    }

    /**
     * For example, nvrShare "x+nvr" with password "p" gives
     * "action=update&permission=admin&account=aicam&prekey=p". Without "+nvr" the permission is
     * disable.
     */
    private String buildUpdateAccessParam() {
        StringBuilder str = new StringBuilder();
        try {
            str.append("action=");
            str.append("update");
            str.append("&");
            str.append("permission=");
            str.append(nvrShare.contains("+nvr") ? "admin" : "disable");
            str.append("&");
            str.append("account=");
            str.append("aicam");

            // An empty password leaves out the prekey pair entirely instead of sending an empty
            // value.
            if (nvrSharePassword.length() > 0) {
                str.append("&");
                str.append("prekey=");
                str.append(nvrSharePassword);
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }

        return str.toString();
    }

    /**
     * Builds the body sent to storageProvision as step 315 of the NVR share chain.
     */
    private String buildStorageParam() {
        StringBuilder str = new StringBuilder();
        try {
            String appNotification = nvrShare;
            // With a non-empty password, the default-account string followed by the password is
            // passed through Md5.md5Hex and the result is sent. An empty password sends an empty
            // token.
            String password = nvrSharePassword.length()>0 ?
                    app.util2.Md5.md5Hex(getString(R.string.advsetting_personalcloud_defaultaccount) + nvrSharePassword) : "";

            str.append("alarmAppNotification=");
            str.append(appNotification);
            str.append("&");
            str.append("recordRefreshToken=");
            str.append(password);
        } catch (Exception e) {
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }

        return str.toString();
    }

    /**
     * Builds the access-control body for CAM_SETTING_SHARE: update action, a fixed account, viewer
     * permission, and a prekey computed from the account and lastDeviceId.
     */
    private String buildShareParam() {
        String imei = app.util2.Md5.md5Hex(appState.account + appState.lastDeviceId);

        StringBuilder str = new StringBuilder();
        try {
            str.append("action=");
            str.append("update");
            str.append("&");
            str.append("account=");
            str.append("shareviewer@example.com");
            str.append("&");
            str.append("permission=");
            str.append("viewer");
            str.append("&");
            str.append("prekey=");
            str.append(imei);
        } catch (Exception e) {
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }
        return str.toString();
    }

    /**
     * Runs when dispatchTask reports success. If the camera's profile matches the preferred
     * network, the task goes out directly: share codes use their own request, other write codes
     * use postParams, and gather mode requests all values. Otherwise sendTaskRequest sends it
     * through a tunnel.
     */
    private void handleTaskResult(String POSTtaskName) {
        if(appState.profileMap.containsKey(appState.currentDeviceKey) &&
                appState.profileMap.get(appState.currentDeviceKey).getValue()
                        .equals(appState.preferSsid)) {

            isLocalConnection = true;

            // This branches on the field taskName, not on the POSTtaskName argument. So in task
            // mode the stored task is sent whatever name came back in the message.
            if (taskName > 0) {
                switch (taskName) {
                    case CAM_SETTING_SHARE:
                        sendAccessControlRequest(taskName);
                        break;
                    case CAM_SETTING_NVRSHARE:
                        sendShareAccessRequest(taskName);
                        break;
                    default:
                        cameraCommandSender
                                .postParams(isLocalConnection, taskName, taskParams);
                        break;
                }

            } else if(String.valueOf(CAM_WAIT_GATHER_SETTING).equals(POSTtaskName)) {
                // Gather mode only acts when the returned name is "110"; any other name in gather
                // mode is dropped.
                cameraCommandSender.requestValues(isLocalConnection, CAM_WAIT_GATHER_SETTING);
            }
        }
        else {
            // Marking the session remote also means that onStop will schedule a tunnel hangup later.
            isLocalConnection = false;
            sendTaskRequest(POSTtaskName);
        }
    }

    /**
     * Despite the name, this sends buildUpdateAccessParam to accessControl and is used for
     * CAM_SETTING_NVRSHARE. handleShareResult then follows it with the storage request.
     */
    private void sendShareAccessRequest(int taskName) {
        String requestURL;
        if(isLocalConnection){
            String localDomain = "";
            try{
                localDomain = appState.profileMap.get(appState.currentDeviceKey).getType();
            } catch (Exception e) {
                Log.e(TAG,
                        "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
            }

            // Locally the host comes from the profile's type field over https. A failed lookup is
            // logged and leaves the host empty.
            String url = "https://" + localDomain;
            requestURL = url + "/cgi-bin/accessControl";
        }
        else {
            // Remotely the request goes to loopback, with appState.deviceStatus appended as the
            // port.
            String url = "http://127.0.0.1:" +
                    appState.deviceStatus;
            requestURL = url + "/cgi-bin/accessControl";
        }

        HashMap<String, String> params
                = buildRequestParams(String.valueOf(taskName), requestURL, buildUpdateAccessParam());

        ApiRequest request = new ApiRequest(params, messageHandler);
        request.startPost();

    }

    /**
     * Sends buildShareParam to accessControl for CAM_SETTING_SHARE, choosing the URL the same way
     * as sendShareAccessRequest.
     */
    private void sendAccessControlRequest(int taskName) {
        String requestURL;
        if(isLocalConnection){
            String localDomain = "";
            try{
                localDomain = appState.profileMap.get(appState.currentDeviceKey).getType();
            } catch (Exception e) {
                Log.e(TAG,
                        "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
            }

            String url = "https://" + localDomain;
            requestURL = url + "/cgi-bin/accessControl";
        }
        else {
            String url = "http://127.0.0.1:" +
                    appState.deviceStatus;
            requestURL = url + "/cgi-bin/accessControl";
        }

        HashMap<String, String> params
                = buildRequestParams(String.valueOf(taskName), requestURL, buildShareParam());
        ApiRequest request = new ApiRequest(params, messageHandler);
        request.startPost();
    }

    /**
     * Refreshes the current SSID first. When profiles exist and the previous SSID equals the
     * preferred one, it posts success code 10011 right away. Otherwise it starts
     * DeviceDiscoverTask with the task name, and that task's reply arrives through messageHandler.
     */
    private void dispatchTask(String taskName) {
        appState.refreshCurrentSsid();

        if (appState.profileMap != null &&
                appState.preSsid.equals(appState.preferSsid)) {

            Message message = Message.obtain();
            message.what = CAM_TASK_REQUEST_RESULT;
            message.arg1 = CAM_TASK_REQUEST_OK;
            Bundle bundle = new Bundle();
            bundle.putString("taskname", taskName);
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
        else {
            DeviceDiscoverTask deviceDiscoverTask
                    = new DeviceDiscoverTask(messageHandler, taskName);

            deviceDiscoverTask.start();
        }
    }

    /**
     * Step 315 of the NVR share chain: posts buildStorageParam to storageProvision. Its reply ends
     * the chain in handleShareResult.
     */
    private void sendStorageRequest(int taskName) {
        String requestURL;
        if(isLocalConnection){
            String localDomain = "";
            try{
                localDomain = appState.profileMap.get(appState.currentDeviceKey).getType();
            } catch (Exception e) {
                Log.e(TAG,
                        "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
            }

            String url = "https://" + localDomain;
            requestURL = url + "/cgi-bin/storageProvision";
        }
        else {
            String url = "http://127.0.0.1:" +
                    appState.deviceStatus;
            requestURL = url + "/cgi-bin/storageProvision";
        }

        HashMap<String, String> params
                = buildRequestParams(String.valueOf(taskName), requestURL, buildStorageParam());
        ApiRequest request = new ApiRequest(params, messageHandler);
        request.startPost();

    }

    /**
     * Used by PostCheckTask. It parses taskParams and checks that every sent value now equals the
     * matching cached DeviceInfo field. A key missing from taskParams makes get return null and
     * throws, so the caller's catch handles it. For CAM_RESET it returns true only once the device
     * has no capability entry; while one exists, no case matches and the result is false.
     */
    private boolean isSettingApplied(int task) {

        ArrayMap<String, String> settingParams = parseQueryString(taskParams);
        boolean resultCode = false;

        if (appState.deviceCapabilityMap.containsKey(appState.currentDeviceKey)) {
            DeviceInfo deviceInfo = appState.deviceCapabilityMap.get(appState.currentDeviceKey);
            switch (task) {
                case CAM_SET_RECORD_SCHEDULE:
                    // Record schedule: the on/off value and seven per-day slots, schedule0 to
                    // schedule6, must all match.
                    resultCode = (settingParams.get("scheduleOnOff").equals
                            (deviceInfo.getVersion())
                            && settingParams.get("schedule0").equals(deviceInfo.getMac())
                            && settingParams.get("schedule1").equals(deviceInfo.getIp())
                            && settingParams.get("schedule2").equals(deviceInfo.getPort())
                            && settingParams.get("schedule3").equals(deviceInfo.getUid())
                            && settingParams.get("schedule4").equals(deviceInfo.getToken())
                            && settingParams.get("schedule5").equals(deviceInfo.getRegion())
                            && settingParams.get("schedule6").equals(deviceInfo.getFirmware())
                    );

                    return resultCode;
                case CAM_SET_MONITOR_SCHEDULE:
                    // Monitor schedule uses the same keys as the record schedule, compared against
                    // a different set of DeviceInfo getters.
                    resultCode = (settingParams.get("scheduleOnOff").equals
                            (deviceInfo.getName())
                            && settingParams.get("schedule0").equals(deviceInfo.getMotionSchedule0())
                            && settingParams.get("schedule1").equals(deviceInfo.getThumb())
                            && settingParams.get("schedule2").equals(deviceInfo.getIcon())
                            && settingParams.get("schedule3").equals(deviceInfo.getBanner())
                            && settingParams.get("schedule4").equals(deviceInfo.getLogo())
                            && settingParams.get("schedule5").equals(deviceInfo.getBadge())
                            && settingParams.get("schedule6").equals(deviceInfo.getAvatar())
                    );

                    return resultCode;
                // Every case returns straight away. Task codes with no case fall through to the
                // false at the end.
                case CAM_SET_OSD:
                    resultCode = (settingParams.get("osdOnOff").equals(deviceInfo.getSsid())
                            && settingParams.get("channelPlan").equals(deviceInfo.getLevel())
                    );

                    return resultCode;
                case CAM_SET_NIGHTMODE:
                    resultCode = (settingParams.get("nightModeOnOff").equals(deviceInfo.getCaption())
                            && settingParams.get("nightModeLevel").equals(deviceInfo.getHint())
                    );

                    return resultCode;
                case CAM_SET_MOTION:
                    resultCode = (settingParams.get("motionAlarmOnOff").equals(deviceInfo.getNote())
                            && settingParams.get("area").equals(deviceInfo.getComment())
                            && settingParams.get("threshold").equals(deviceInfo.getExtraText())
                    );

                    return resultCode;
                case CAM_SET_AUDIO:
                    resultCode = (settingParams.get("audioAlarmOnOff").equals(deviceInfo.getGroup())
                            && settingParams.get("threshold").equals(deviceInfo.getCategory())
                    );

                    return resultCode;
                case CAM_SET_CAMERA_STATUS:
                    resultCode = (settingParams.get("deviceName").equals(deviceInfo.getKind())
                            && settingParams.get("cameraLedOnOff").equals(deviceInfo.getExtra())
                            && settingParams.get("cameraOnOff").equals(deviceInfo.getCode())
                            && settingParams.get("speakerVolume").equals(deviceInfo.getLabel())
                    );

                    return resultCode;
                case CAM_SETTING_RECORD:
                    // For example, taskParams "recordOnOff=on" passes once getPassword returns
                    // "on".
                    resultCode = settingParams.get("recordOnOff").equals(deviceInfo.getPassword());
                    return resultCode;

            }

        } else if (task == CAM_RESET) {
            // Without a capability entry only a reset counts as applied; every write task is
            // reported as not applied.
            return true;
        }

        return false;
    }


    /**
     * loadSettingValues always stores keys 0 to 14, and SparseArray keeps keys sorted, so
     * valueAt(i) here reads key i. All six camera-backed rows must be non-empty; header rows are
     * never checked.
     */
    private boolean hasAllSettingValues() {

        boolean isValid = false;
        if (settingValues.valueAt(5).length() > 0
                && settingValues.valueAt(7).length() > 0
                && settingValues.valueAt(8).length() > 0

                && settingValues.valueAt(10).length() > 0
                && settingValues.valueAt(11).length() > 0
                && settingValues.valueAt(12).length() > 0) {

            isValid = true;
        }

        return isValid;
    }

    /**
     * Sets skipResumeRefresh first so that onStop keeps the tunnel. It builds a LiveviewFragment and
     * hands it, with the container id and tag, to a new transaction. Always returns true, so it
     * can serve as the menu result.
     */
    public boolean showLiveviewFragment() {
        skipResumeRefresh = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container,
                LiveviewFragment.newInstance(1), "LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();

        return true;
    }

    /**
     * Same as showLiveviewFragment, but checks the getFragmentManager() result for null and uses the live view
     * variant built with newInstanceWithInternet(false). The offline failure dialog calls it.
     */
    public boolean showLiveviewFragmentFromNotify() {
        skipResumeRefresh = true;

        FragmentManager activity = getFragmentManager();
        if (activity != null) {
            FragmentTransaction transaction = activity.beginTransaction();
            transaction.replace(R.id.container,
                    LiveviewFragment.newInstanceWithInternet(false), "LiveviewNightviewFragment");
            transaction.commitAllowingStateLoss();
        }

        return true;
    }

    /**
     * Consumes the back key on press and navigates to the live view on release, so a single back
     * press moves once. Other keys pass through.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey( View v, int keyCode, KeyEvent event )
        {
            if( keyCode == KeyEvent.KEYCODE_BACK )
            {
                // Returning true on ACTION_DOWN stops default back handling. The release event
                // then triggers the navigation and returns false.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    return true;
                }
                else{
                    showLiveviewFragment();
                }
            }

            return false;
        }
    };

    /**
     * Wires the screen together. It needs the device key to exist in deviceInfoMap and needs
     * listView from onCreateView. The order matters: settingValues must be loaded before the adapter reads
     * its size, and recordSwitchListener must exist before the adapter binds row 7.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The root view takes focus so keyListener receives the back key.
        final View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(keyListener);
        }

        appState = AiCamManager.getInstance();
        // Throws if the current device has no deviceInfoMap entry. The thumb field is used as the
        // model string for request generation and for per-model rows.
        cameraModel = appState.deviceInfoMap.get(appState.currentDeviceKey).getThumb();
        cameraCommandSender = CameraCommand.getInstance();
        cameraCommandSender.setHandler(MainActivity.handler);
        cameraCommandSender.setUid(appState.currentDeviceKey);
        // A placeholder dialog so that later isShowing checks have an object to work with.
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        getActivity().setTitle(getString(R.string.advsetting_actionbar_title));

        // Starts with capacity 12, and loadSettingValues then grows it to 15 entries.
        settingValues = new SparseArray<>(12);
        loadSettingValues();
        messageHandler = new MainHandler(this);

        // Row 7's switch. It decides locally or remotely the same way as handleTaskResult, and
        // then starts polling whether the camera took the change.
        recordSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showSettingProgress();

                taskName = CAM_SETTING_RECORD;
                taskParams = buildRecordParam(isChecked);

                // On the preferred network the command is sent at once. Otherwise dispatchTask
                // first checks reachability, and the task is sent later from the handler.
                if (isAdminConnection()) {
                    isLocalConnection = true;
                    cameraCommandSender.postParams(isLocalConnection, CAM_SETTING_RECORD, taskParams);
                } else {
                    dispatchTask(String.valueOf(CAM_SETTING_RECORD));
                }

                startPostCheckThread();
            }
        };

        // Adapter and item click listener are the same object, so row enablement and click routing
        // share the flags set in getView.
        settingsAdapter = new SettingsAdapter(this, settingValues);
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(settingsAdapter);
    }

    /**
     * Reads the arguments and decides the mode that onResume acts on. It also points the static drawer
     * toggle, when present, at a back-arrow action that returns to the live view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            // -1 when the task key is missing. With no arguments at all, taskName stays 0. Both
            // values mean gather mode.
            taskName = getArguments().getInt(ARG_TASK_NAME, -1);

            if (taskName == CAM_SETTING_SHARE) {
                shareMemberList = getArguments().getCharSequenceArrayList(ARG_SHARE_MEMBER_LIST);
                cameraShare = getArguments().getBoolean(ARG_CAM_SHARE);
                awsShare = getArguments().getBoolean(ARG_AWS_SHARE);
            } else if (taskName == CAM_SETTING_NVRSHARE) {
                nvrShare = getArguments().getString(ARG_NVR_SHARE);
                nvrSharePassword = getArguments().getString(ARG_NVR_PASSWD);
            } else {
                // Any task other than the two share codes carries its query string in params. A
                // missing key gives "".
                taskParams = getArguments().getString(ARG_PARAMS, "");
            }
        }

        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLiveviewFragment();
                }
            });
        }

        setHasOptionsMenu(true);
    }

    /**
     * Only inflates the layout and captures the list. onActivityCreated later calls listView.setAdapter, so it
     * depends on this assignment having happened first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advancesetting, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView_listadvSetting);

        return rootView;
    }
    /**
     * Renders 15 fixed rows by position and opens a child fragment for each clickable row. It
     * keeps only a weak reference to the fragment and calls get() without null checks, so it must
     * not outlive the fragment.
     */
    private static class SettingsAdapter extends BaseAdapter
            implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater = null;
        private WeakReference<AdvancedSettingFragment> fragmentRef;
        private SparseArray<String> settingValues;
        /**
         * These three flags are set while rows 5, 8 and 14 are bound and read by isEnabled, so a
         * row's clickability reflects how it was last drawn.
         */
        private boolean sdItemEnabled = true;
        private boolean removeItemEnabled = true;
        private boolean recordScheduleEnabled = true;
        /**
         * Device scheme string from the entity map. The value "1" together with NOSD makes rows 7
         * and 8 show the no-recording hint instead of the controls.
         */
        private String deviceScheme;

        /**
         * Resolves deviceScheme in three steps: the entity stored under the current key, then the
         * one under lastDeviceName, then a scan for an entity whose own key equals the current
         * key.
         */
        private SettingsAdapter(AdvancedSettingFragment fragment,
                                SparseArray<String> settingValues) {

            fragmentRef = new WeakReference<>(fragment);
            inflater = LayoutInflater.from(fragmentRef.get().getActivity());
            this.settingValues = settingValues;

            if (fragmentRef.get().appState.deviceEntityMap.containsKey(
                    fragmentRef.get().appState.currentDeviceKey)) {
                deviceScheme = fragmentRef.get().appState
                        .deviceEntityMap.get(fragmentRef.get().appState.currentDeviceKey).getExtra();
            } else if (fragmentRef.get().appState.deviceEntityMap
                    .containsKey(fragmentRef.get().appState.lastDeviceName)) {
                deviceScheme = fragmentRef.get().appState
                        .deviceEntityMap.get(fragmentRef.get().appState.lastDeviceName).getExtra();
            } else {
                // -1 stays only if the scan finds no match. A match with a null extra gives "0",
                // and when several entries match, the last one wins.
                deviceScheme = String.valueOf(-1);
                for (String key : fragmentRef.get().appState.deviceEntityMap.keySet()) {
                    if (fragmentRef.get().appState.deviceEntityMap
                            .get(key).getKey()
                            .equals(fragmentRef.get().appState.currentDeviceKey)) {
                        deviceScheme = fragmentRef.get().appState.deviceEntityMap
                                .get(key).getExtra() == null ?
                                String.valueOf(0) :
                                fragmentRef.get().appState.deviceEntityMap
                                        .get(key).getExtra();
                    }
                }
            }

            Log.i(TAG,
                    "[" + SettingsAdapter.class.getSimpleName() + "] AdvSettingAdapter scheme: " + deviceScheme);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Always 15 after loadSettingValues, so the list shows rows 0 to 14.
         */
        @Override
        public int getCount() {
            return settingValues.size();
        }

        @Override
        public Object getItem(int position) {
            return settingValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new view for every call and ignores convertView, so nothing from an earlier
         * row's state carries over. Rows 6 and 9 are group headers, 0 to 4 open sub-screens, and
         * 13 and any unmatched position show an empty row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (position == 0) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_general));
            } else if (position == 1) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_image));
            } else if (position == 2) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_led));
            } else if (position == 3){
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_shareaccount));
            } else if (position == 4){
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_personalcloud));

            } else if (position == 5) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_text,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_sd));

                TextView textView1 = (TextView) view.findViewById(R.id.txt_advSettingValue);
                // For the plain model string, the SD row is always greyed and disabled. For the
                // suffixed one, status follows the stored value. Any other model leaves the row
                // unstyled and sdItemEnabled unchanged.
                switch (fragmentRef.get().cameraModel) {
                    case "AiCam":
                        textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                R.color.advsetting_sd_status_nosd));
                        sdItemEnabled = false;
                        break;
                    case "AiCam_2":
                        // "Normal" shows normal status, "NOSD" or an empty value shows no card and
                        // disables the row, and any other text shows abnormal status but stays
                        // clickable.
                        if (settingValues.get(position).length() > 0) {
                            if (settingValues.get(position).equals("Normal")) {
                                textView1.setText(fragmentRef.get().getString(R.string.advsetting_sd_status_normal));
                                textView1.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                        R.color.advsetting_sd_status_normal));
                                textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                        R.color.alertdialog_title));
                                sdItemEnabled = true;
                            } else if (settingValues.get(position).equals("NOSD")) {
                                textView1.setText(fragmentRef.get().getString(R.string.advsetting_sd_status_nosd));
                                textView1.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                        R.color.advsetting_sd_status_nosd));
                                textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                        R.color.advsetting_sd_status_nosd));
                                sdItemEnabled = false;
                            } else {
                                textView1.setText(fragmentRef.get().getString(R.string.advsetting_sd_status_abnormal));
                                textView1.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                        R.color.advsetting_sd_status_abnormal));
                                textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                        R.color.alertdialog_title));
                                sdItemEnabled = true;
                            }
                        } else {
                            textView1.setText(fragmentRef.get().getString(R.string.advsetting_sd_status_nosd));
                            textView1.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                    R.color.advsetting_sd_status_nosd));
                            textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(),
                                    R.color.advsetting_sd_status_nosd));
                            sdItemEnabled = false;
                        }
                        break;
                    default:
                        break;
                }

            } else if (position == 6) {
                view = inflater.inflate(R.layout.fragment_advancesetting_grouptitle,
                        parent, false);
                View viewLocal = view.findViewById(R.id.group_divider_ontop);
                TextView textView = (TextView) view.findViewById(R.id.nav_grouptitle);
                viewLocal.setVisibility(View.VISIBLE);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_group_record));
            } else if (position == 7) {
                // Reads the SD status at key 5, not row 7's own value. It shows the hint cell only
                // when that value is "NOSD" and the scheme is "1".
                if (settingValues.get(5).equals("NOSD")
                        && deviceScheme.equals(String.valueOf(1))) {
                    view = inflater.inflate(R.layout.fragment_advancesetting_listitem_doublecell,
                            parent, false);
                    TextView textView1 = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                    textView1.setText(fragmentRef.get().getString(R.string.advsetting_record_hint));
                } else {
                    view = inflater.inflate(R.layout.fragment_advancesetting_listitem_switch,
                            parent, false);

                    TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                    textView.setText(fragmentRef.get().getString(R.string.advsetting_record));

                    SwitchCompat swCompat = (SwitchCompat) view
                            .findViewById(R.id.switch_advSettingSwitch);
                    // A focusable switch inside a list row would take the row's focus, so it is
                    // turned off to keep item clicks reaching the list.
                    swCompat.setFocusable(false);
                    // The checked state is set before the listener is attached, so drawing the row
                    // does not send a record command. Only case-insensitive "on" turns it on.
                    swCompat.setChecked(settingValues.get(position)
                            .equalsIgnoreCase("on"));
                    swCompat.setClickable(true);
                    swCompat.setOnCheckedChangeListener(fragmentRef.get().recordSwitchListener);
                }
            } else if (position == 8) {

                if (settingValues.get(5).equals("NOSD")
                        && deviceScheme.equals(String.valueOf(1))) {
                    view = inflater.inflate(R.layout.fragment_advancesetting_listitem_doublecell, parent, false);
                    // Height zero hides the schedule row without changing the row count, and
                    // recordScheduleEnabled makes it unclickable.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    view.setLayoutParams(params);
                    recordScheduleEnabled = false;

                } else {
                    view = inflater.inflate(R.layout.fragment_advancesetting_listitem_textwithicon, parent, false);

                    TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                    textView.setText(fragmentRef.get().getString(R.string.advsetting_recordSchedule));

                    TextView textView1 = (TextView) view.findViewById(R.id.txt_advSettingValue);
                    textView1.setText(settingValues.get(position).equalsIgnoreCase("on") ?
                            fragmentRef.get().getString(R.string.advsetting_settingvalue_on) :
                            fragmentRef.get().getString(R.string.advsetting_settingvalue_off));

                    recordScheduleEnabled = true;
                }

            } else if (position == 9) {
                view = inflater.inflate(R.layout.fragment_advancesetting_grouptitle,
                        parent, false);
                View viewLocal = view.findViewById(R.id.group_divider_ontop);
                TextView textView = (TextView) view.findViewById(R.id.nav_grouptitle);
                viewLocal.setVisibility(View.VISIBLE);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_group_monitor));
            } else if (position == 10) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_textwithicon,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_motion));

                TextView textView1 = (TextView) view.findViewById(R.id.txt_advSettingValue);
                textView1.setText(settingValues.get(position).equalsIgnoreCase("on") ?
                        fragmentRef.get().getString(R.string.advsetting_settingvalue_on) :
                        fragmentRef.get().getString(R.string.advsetting_settingvalue_off));
            } else if (position == 11) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_textwithicon,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_audio));

                TextView textView1 = (TextView) view.findViewById(R.id.txt_advSettingValue);
                textView1.setText(settingValues.get(position).equalsIgnoreCase("on") ?
                        fragmentRef.get().getString(R.string.advsetting_settingvalue_on) :
                        fragmentRef.get().getString(R.string.advsetting_settingvalue_off));
            } else if (position == 12) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_textwithicon,
                        parent, false);

                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_monitorSchedule));

                TextView textView1 = (TextView) view.findViewById(R.id.txt_advSettingValue);
                textView1.setText(settingValues.get(position).equalsIgnoreCase("on") ?
                        fragmentRef.get().getString(R.string.advsetting_settingvalue_on) :
                        fragmentRef.get().getString(R.string.advsetting_settingvalue_off));
            }
             else if (position == 14) {
                // The remove row is greyed and disabled for the plain model string. Every other
                // model keeps it active.
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_center,
                        parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText(fragmentRef.get().getString(R.string.advsetting_removecam));

                switch (fragmentRef.get().cameraModel) {
                    case "AiCam":
                        textView.setTextColor(ContextCompat.getColor(fragmentRef
                                .get().getActivity(), R.color.advsetting_sd_status_nosd));
                        textView.setBackground(ContextCompat.getDrawable(fragmentRef
                                .get().getActivity(), R.drawable.btn_boder_gray));
                        removeItemEnabled = false;
                        break;
                    default:
                        break;
                }

            } else {
                // Row 13 and any unexpected position end up here as blank rows.
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_empty, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.txt_advSettingTitle);
                textView.setText("");
            }

            return view;
        }

        /**
         * Header rows 6 and 9, row 7 (which uses its own switch), row 13 and conditionally
         * disabled rows are not clickable; rows 8, 5 and 14 depend on the flags set while drawing
         * them.
         */
        @Override
        public boolean isEnabled(int position) {
            return (position == 0 || position == 1 || position == 2 || position == 3 || position == 4
                    || (position == 8 && recordScheduleEnabled)
                    || position == 10 || position == 11
                    || position == 12 || (position == 5 && sdItemEnabled)
                    || (position == 14 && removeItemEnabled));
        }

        /**
         * Rows 0 to 5, 8, 10, 11 and 12 each replace the container with a sub-screen. Row 14 opens
         * the removal confirmation. Setting skipResumeRefresh before each move keeps onStop from
         * hanging up the tunnel; failures are only logged.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position == 0) {
                try{
                    // Rows 8 and 12 both open ScheduleFragment, with "Record" and "Motion"
                    // respectively.
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, AdvSettingGeneralFragment.newInstanceForSection(
                            1), "NightviewAdvSettingGeneralFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 1) {
                try {
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, AdvSettingFragment.newSectionInstance(
                            1), "NightviewAdvSettingImageFragment");

                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 2) {
                try{
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, NightviewAdvLedFragment.newInstance(
                            1), "NightviewAdvSettingNightmodeFragment");

                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 3) {
                try{
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, ShareAccountFragment.newInstance(
                            1), "NightviewAdvSettingShareFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 4) {
                try {
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, SettingListFragment.newInstance(
                            1), "NightviewAdvSettingNVRFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 5) {
                try{
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, AdvSettingSdFragment.newInstance(
                            1), "NightviewAdvSettingSDFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 8) {
                try{
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, ScheduleFragment.newInstance("Record"),
                            "AdvSettingSettingScheduleFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 10) {
                try{
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, MotionSettingFragment.newInstance(
                            1), "NightviewAdvSettingMotionFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 11) {
                try{
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, AudioSettingFragment.newInstance(
                            1), "NightviewAdvSettingAudioFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }

            else if(position == 12) {
                try{
                    fragmentRef.get().skipResumeRefresh = true;

                    FragmentTransaction transaction = fragmentRef.get().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, ScheduleFragment.newInstance("Motion"),
                            "AdvSettingSettingScheduleFragment");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e){
                    Log.e(TAG,
                            "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            } else if (position == 14) {
                // Any visible dialog is closed before the confirmation is built, so only one alert
                // is tracked.
                if (fragmentRef.get().alertDialog.isShowing()) {
                    fragmentRef.get().alertDialog.dismiss();
                }

                View dialogView = LayoutInflater
                        .from(fragmentRef.get().getActivity()).inflate(R.layout.dialog_deletecam, null);

                CheckBox removeAwsBox = (CheckBox) dialogView.findViewById(R.id.checkbox_removeawsfiles);

                // Records the checkbox state live. The No button resets it, so a cancelled removal
                // does not carry it into a later one.
                removeAwsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        fragmentRef.get().removeAwsFiles = isChecked;
                    }
                });

                fragmentRef.get().alertDialog = new AlertDialog.Builder(fragmentRef.get().getActivity()).create();
                fragmentRef.get().alertDialog
                        .setTitle(fragmentRef.get().getString(R.string.alertdialog_title_removecam_confirm));
                fragmentRef.get().alertDialog.setView(dialogView);

                fragmentRef.get().alertDialog.setButton(-1,
                        fragmentRef.get().getString(R.string.alertdialog_btn_yes),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fragmentRef.get().progressDialog != null && fragmentRef.get().progressDialog.isShowing()) {
                            fragmentRef.get().progressDialog.dismiss();
                        }

                        fragmentRef.get().progressDialog = ProgressDialog
                                .show(fragmentRef.get().getActivity(), null,
                                        fragmentRef.get().getString(R.string.progressdialog_loading));

                        // taskName must be CAM_RESET before the remote task starts, because the
                        // handler's removal steps branch on it. Local files are deleted right
                        // after the remote deletion starts, without waiting for its result.
                        fragmentRef.get().taskName = CAM_RESET;
                        fragmentRef.get().startRemoveCamera();
                        fragmentRef.get().deleteCameraFiles();
                    }
                });

                fragmentRef.get().alertDialog.setButton(-2,
                        fragmentRef.get().getString(R.string.alertdialog_btn_no),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragmentRef.get().removeAwsFiles = false;
                    }
                });

                fragmentRef.get().alertDialog.show();
            }
        }

    }

    /**
     * Drops every queued message and callback on messageHandler so no result arrives after this
     * point. Then, when MyApplication.componentOf returns an object, passes this fragment to it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }

        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    /**
     * The toolbar home item returns to the live view; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return showLiveviewFragment();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts work for the current mode each time it runs, clearing skipResumeRefresh first. Task
     * mode sends the stored task, and gather mode reloads values unless the cache is complete and
     * under an hour old. All exceptions are logged.
     */
    @Override
    public void onResume() {
        super.onResume();

        skipResumeRefresh = false;
        try {
            if (taskName > 0) {
                showSettingProgress();
                // Camera share goes through dispatchTask to the access-control request. Otherwise
                // a non-empty member list with awsShare on creates an AWS share code, and any
                // other combination deletes it.
                if (taskName == CAM_SETTING_SHARE) {

                    if (cameraShare) {
                        dispatchTask(String.valueOf(taskName));
                    } else {
                        if (shareMemberList.size() > 0 && awsShare) {
                            AwsShareCodeTask shareCodeTask
                                    = new AwsShareCodeTask(messageHandler, shareMemberList);
                            shareCodeTask.start();

                        } else {
                            DeleteAwsShareCodeTask deleteShareTask
                                    = new DeleteAwsShareCodeTask(messageHandler);
                            deleteShareTask.start();
                        }
                    }
                } else if (taskName == CAM_SETTING_NVRSHARE) {
                    // The NVR chain's progress ends in handleShareResult, so no poller is started
                    // here.
                    dispatchTask(String.valueOf(taskName));
                } else {
                    // Write tasks are confirmed by polling the cache instead of by the request
                    // reply.
                    dispatchTask(String.valueOf(taskName));
                    startPostCheckThread();
                }
            } else {
                // For example, values cached 10 minutes ago with all six rows filled skip the
                // request; a blank row or an older stamp starts gathering.
                if (hasAllSettingValues() && isDataFresh()) {
                    Log.i(TAG,
                            "["+ getClass().getSimpleName()+"] not need get data");
                } else {
                    showGatheringProgress();
                    dispatchTask(String.valueOf(CAM_WAIT_GATHER_SETTING));
                    startSettingCheckThread();
                }
            }

        } catch (Exception e) {
            Log.e(TAG,
                    "[" + AdvancedSettingFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Remote sessions schedule a tunnel hangup unless the user is moving to a sub-screen or the
     * live view. Any progress dialog is always dismissed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (!isLocalConnection && !skipResumeRefresh) {
            releaseCameraController();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    /**
     * Applies the same preferred-network test as handleTaskResult, used by the record switch to
     * decide whether to send at once.
     */
    private boolean isAdminConnection() {
        boolean result = false;
        if(appState.profileMap.containsKey(appState.currentDeviceKey) &&
                appState.profileMap.get(appState.currentDeviceKey).getValue()
                        .equals(appState.preferSsid)) {

            result = true;
        }

        return result;
    }

    /**
     * Polls until the stored task's change shows up in the cache. Each failed check waits 3
     * seconds and counts one; counts 0 to 5 allow six failed checks, about 18 seconds, before
     * failure is reported. On success it reloads values and posts a UI update carrying the task
     * name.
     */
    private static class PostCheckTask implements Runnable {
        private WeakReference<AdvancedSettingFragment> fragmentRef;

        private PostCheckTask(AdvancedSettingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null &&
                    !fragmentRef.get().getActivity().isFinishing()) {

                int taskCount = 0;
                boolean successBreak = false;

                while(taskCount <= 5) {
                    try {
                        if (!fragmentRef.get().isSettingApplied(fragmentRef.get().taskName)) {
                            taskCount ++;

                            // Object.wait needs this object's monitor. Nothing calls notify, so it
                            // works as a 3-second pause.
                            synchronized (this) {
                                wait(3000);
                            }

                            continue;
                        }

                        // Reloads values before posting, so the adapter sees the new state when
                        // handleUpdateUi calls notifyDataSetChanged.
                        fragmentRef.get().loadSettingValues();
                        Message message = Message.obtain();
                        message.what = MainHandler.DISMISS_PROGRESS_AND_UPDATE_UI;
                        message.arg1 = MainHandler.TASK_SET_UPDATE_UI;
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "updateUI");
                        bundle.putString("taskname", String.valueOf(fragmentRef.get().taskName));
                        message.setData(bundle);
                        fragmentRef.get().messageHandler.sendMessage(message);

                        fragmentRef.get().stopPostThread();
                        successBreak = true;
                        break;

                    } catch (Exception e) {
                        Log.e(TAG,
                                "[" + PostCheckTask.class.getSimpleName() + "] " + e.toString());
                        taskCount ++;
                    }
                }

                // Online failure goes to handleShareResult as a timeout, which dismisses progress
                // and shows the error for the task code; offline failure shows the no-internet
                // dialog.
                if (!successBreak) {
                    Message message = Message.obtain();
                    if(fragmentRef.get().appState.isOnline()) {
                        message.what = MainHandler.DISMISS_PROGRESS_OR_SHOW_SNACKBAR;
                        message.arg1 = MainHandler.SNACKBAR_TIMEOUT;
                        Bundle bundle = new Bundle();
                        bundle.putString("taskname", String.valueOf(fragmentRef.get().taskName));
                        message.setData(bundle);
                    }
                    else {
                        message.what = MainHandler.DISMISS_PROGRESS_AND_UPDATE_UI;
                        message.arg1 = MainHandler.TASK_SHOW_DLG_SETTING_FAIL_OFFLINE;
                    }
                    fragmentRef.get().messageHandler.sendMessage(message);

                    fragmentRef.get().stopPostThread();
                }
            }
        }
    }

    /**
     * Gather-mode poller. It reloads the cache into the rows until all six camera-backed values
     * are present, checking up to 11 times (counts 0 to 10) with 3-second pauses, about 33 seconds
     * in all. Success posts the same UI update as PostCheckTask, without a task name.
     */
    private static class SettingCheckTask implements Runnable {
        private WeakReference<AdvancedSettingFragment> fragmentRef;

        private SettingCheckTask(AdvancedSettingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null &&
                    !fragmentRef.get().getActivity().isFinishing()) {

                boolean successBreak = false;
                int checkCount = 0;

                // Values are reloaded before each check, because the cache is filled by replies
                // handled outside this class.
                while(checkCount <= 10) {
                    try {
                        String checkCountLog = "["+ getClass().getSimpleName()+"] settingGetCheck: " + checkCount;
                        fragmentRef.get().loadSettingValues();
                        if (!fragmentRef.get().hasAllSettingValues()) {
                            checkCount ++;

                            synchronized (this) {
                                wait(3000);
                            }

                            continue;
                        }

                        Message message = Message.obtain();
                        message.what = MainHandler.DISMISS_PROGRESS_AND_UPDATE_UI;
                        message.arg1 = MainHandler.TASK_SET_UPDATE_UI;
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "updateUI");
                        message.setData(bundle);
                        fragmentRef.get().messageHandler.sendMessage(message);

                        fragmentRef.get().stopSettingThread();
                        successBreak = true;
                        break;

                    } catch (Exception e) {
                        Log.e(TAG,
                                "[" + SettingCheckTask.class.getSimpleName() + "] " + e.toString());
                        checkCount ++;
                    }
                }

                // After the last failed check, the poller sends a final message and then quits its
                // own thread.
                if (!successBreak) {
                    Message message = Message.obtain();
                    if(fragmentRef.get().appState.isOnline()) {
                        message.what = MainHandler.DISMISS_PROGRESS_OR_SHOW_SNACKBAR;
                        message.arg1 = MainHandler.SNACKBAR_TIMEOUT;
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "Request_error");
                        bundle.putString("taskname", String.valueOf(CAM_WAIT_GATHER_SETTING));
                        message.setData(bundle);
                    }
                    else {
                        message.what = MainHandler.DISMISS_PROGRESS_AND_UPDATE_UI;
                        message.arg1 = MainHandler.TASK_SHOW_DLG_SETTING_FAIL_OFFLINE;
                    }
                    fragmentRef.get().messageHandler.sendMessage(message);

                    fragmentRef.get().stopSettingThread();
                }
            }
        }
    }

    /**
     * Runs on the thread that created it in onActivityCreated and receives every result in this screen.
     * handleMessage sends work by what to one of five helpers, which then branch on arg1. Each
     * helper reads the fragment through the weak reference, which handleMessage has checked just
     * before.
     */
    private static class MainHandler extends Handler {
        private WeakReference<AdvancedSettingFragment> fragmentRef;
        /**
         * The arg1 values share one number space with the outer CAM_ codes, which is why
         * dispatchTask's 10011 means OK and sendTaskRequest's 10013 means FAIL.
         */
        private static final int TASK_REQUEST_OK                            = 10011;
        private static final int TASK_REQUEST_FAIL                          = 10013;
        private static final int TASK_REQUEST_FAIL_OFFLINE                  = 10014;

        private static final int TASK_REQUEST_FAIL_AND_CA_EXCEPTION         = 100213;

        private static final int DISMISS_PROGRESS_OR_SHOW_SNACKBAR                  = 1002;
        private static final int SNACKBAR_UPDATE_SCHEDULE_FAIL              = 10022;
        private static final int SNACKBAR_TIMEOUT                           = 10023;

        private static final int SYNC_PROGRESS_DISMISS_AND_SHOW_TOAST       = 1004;
        private static final int PENDING_MESSAGE_CHECK_FINISH               = 10045;
        private static final int PENDING_MESSAGE_CHECK_UNFINISH             = 10046;
        private static final int TASK_RESET_REGET_DATA                      = 10047;
        private static final int TASK_RESET_REGET_DATA_FAIL                 = 10048;
        private static final int TASK_REMOVE_DEVICE_FINISH                  = 10049;
        private static final int PENDING_MESSAGE_DISMISS_PROGRESS           = 100410;

        private static final int DISMISS_PROGRESS_AND_UPDATE_UI             = 1005;
        private static final int TASK_SET_UPDATE_UI                         = 10057;
        private static final int TASK_SHOW_DLG_SETTING_FAIL_OFFLINE         = 100512;

        private static final int DELETE_PROGRESS_DISMISS_AND_SHOW_TOAST     = 1003;
        private static final int TASK_REMOVE_DEVICE_FINISH_RELOAD           = 10039;
        private static final int SET_PROGRESS_DISMISS_AND_SHOW_REMOVE_ALERT_DIALOG = 100310;
        private static final int TASK_SHARE_STOP_REFRESH                    = 100311;
        private static final int ALERT_SHOW_REMOVE_GET_FAIL                 = 100312;
        private static final int GET_AWS_CHECK_CODE                         = 100329;
        private static final int SNACKBAR_UPDATE_SCHEDULE_FAIL_REMOVE               = 100330;


        public MainHandler(AdvancedSettingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * OK saves the preferred SSID and continues with handleTaskResult. FAIL parses the task
         * name and retries it. OFFLINE reuses the current alertDialog object for a
         * connection-failure notice that leads back to the live view.
         */
        private void handleCameraTaskResult(Message message) {
            int requestCode = message.arg1;
            Bundle bundle;
            String taskName;
            switch (requestCode) {
                case TASK_REQUEST_OK:
                    fragmentRef.get().appState.savePreferSsid();
                    bundle = message.getData();
                    taskName = bundle.getString("taskname", "");
                    fragmentRef.get().handleTaskResult(taskName);
                    break;
                case TASK_REQUEST_FAIL:
                    // A missing or non-numeric name keeps -1, which matches no case in retryTask,
                    // so nothing is resent.
                    int postCameTaskName = -1;
                    bundle = message.getData();
                    taskName = bundle.getString("taskname", "");
                    try {
                        postCameTaskName = Integer.valueOf(taskName);
                    }
                    catch (NumberFormatException e) {
                    }

                    retryTask(postCameTaskName);

                    break;
                case TASK_REQUEST_FAIL_OFFLINE:
                    // Unlike other paths, this one does not create a new dialog. It dismisses the
                    // current one, changes its text and buttons, and shows it again.
                    if (fragmentRef.get().alertDialog.isShowing()) {
                        fragmentRef.get().alertDialog.dismiss();
                    }

                    fragmentRef.get().alertDialog
                            .setTitle(fragmentRef.get().getString(R.string.alertdialog_title_connfail));
                    fragmentRef.get().alertDialog.setMessage(fragmentRef.get().getString(R.string.alertdialog_msg_settingfail));
                    fragmentRef.get().alertDialog.setButton(-1,
                            fragmentRef.get().getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragmentRef.get().showLiveviewFragment();
                        }
                    });
                    fragmentRef.get().alertDialog.setCancelable(false);
                    fragmentRef.get().alertDialog.show();

                        break;
            }
        }

        /**
         * Resends over the existing connection type. Gather uses requestValues, listed write codes
         * reuse taskParams, and share codes rebuild their request from the field taskName. Any
         * other code, such as -1, is ignored.
         */
        private void retryTask(int postCameTaskName) {
            switch (postCameTaskName) {
                case CAM_WAIT_GATHER_SETTING:
                    fragmentRef.get().cameraCommandSender
                            .requestValues(fragmentRef.get().isLocalConnection, CAM_WAIT_GATHER_SETTING);
                    break;
                case CAM_SET_MOTION:
                case CAM_SET_AUDIO:
                case CAM_SET_CAMERA_STATUS:
                case CAM_SET_RECORD_SCHEDULE:
                case CAM_SET_MONITOR_SCHEDULE:
                case CAM_SETTING_RECORD:
                case CAM_RESET:
                case CAM_SET_OSD:
                case CAM_SET_NIGHTMODE:
                    fragmentRef.get().cameraCommandSender
                            .postParams(fragmentRef.get().isLocalConnection,
                                    postCameTaskName, fragmentRef.get().taskParams);
                    break;
                case CAM_SETTING_SHARE:
                    fragmentRef.get().sendAccessControlRequest(fragmentRef.get().taskName);
                    break;
                case CAM_SETTING_NVRSHARE:
                    fragmentRef.get().sendShareAccessRequest(fragmentRef.get().taskName);
                    break;
            }
        }

        /**
         * Failed gathering shows the blocking connection dialog that returns to the live view;
         * failed writes only show a toast, so the user stays here.
         */
        private void showResultError(int postCameTaskName) {
            switch (postCameTaskName) {
                case CAM_WAIT_GATHER_SETTING:
                    fragmentRef.get().showConnectFailDialog();
                    break;
                default:
                    fragmentRef.get().showSettingFailToast();
            }
        }

        /**
         * Moves the share chains forward. After 313 the AWS share code is created or deleted,
         * after 314 the storage request (315) is sent, and after 315 progress is dismissed. It
         * also handles poller timeouts and certificate-exception replies.
         */
        private void handleShareResult(Message message) {
            int statusCode = message.arg1;
            Bundle bundle;
            switch(statusCode) {
                case SNACKBAR_UPDATE_SCHEDULE_FAIL:
                    String taskName = message.getData().getString("POSTtaskname", "");

                    // The task name is read from "POSTtaskname" here, not "taskname", so the
                    // sender must use that key.
                    if (taskName.equals(String.valueOf(CAM_SETTING_SHARE))) {
                        if ((fragmentRef.get().shareMemberList.size() > 0 && fragmentRef.get().awsShare)) {
                            AwsShareCodeTask shareCodeTask = new AwsShareCodeTask(fragmentRef.get().messageHandler, fragmentRef.get().shareMemberList);
                            shareCodeTask.start();

                        } else {
                            DeleteAwsShareCodeTask deleteShareTask = new DeleteAwsShareCodeTask(fragmentRef.get().messageHandler);
                            deleteShareTask.start();
                        }

                    }
                    else if (taskName.equals(String.valueOf(CAM_SETTING_NVRSHARE))) {
                        fragmentRef.get().sendStorageRequest(CAM_SETTING_STORAGEENGINE);
                    }
                    else if (taskName.equals(String.valueOf(CAM_SETTING_STORAGEENGINE))) {
                        if (fragmentRef.get().progressDialog != null && fragmentRef.get().progressDialog.isShowing()) {
                            fragmentRef.get().progressDialog.dismiss();
                        }
                    }
                    break;

                case SNACKBAR_TIMEOUT:
                    if (fragmentRef.get().progressDialog != null) {
                        fragmentRef.get().progressDialog.dismiss();
                    }

                    bundle = message.getData();
                    // PostCheckTask always adds "taskname", so the parse succeeds for its
                    // timeouts; a message without it would throw here.
                    int postCameTaskName = Integer.valueOf(bundle.getString("taskname", ""));
                    showResultError(postCameTaskName);
                    break;

                case TASK_REQUEST_FAIL_AND_CA_EXCEPTION:
                    if (fragmentRef.get().progressDialog != null) {
                        fragmentRef.get().progressDialog.dismiss();
                    }

                    if (fragmentRef.get().alertDialog.isShowing()) {
                        fragmentRef.get().alertDialog.dismiss();
                    }

                    fragmentRef.get().alertDialog = new AlertDialog.Builder(fragmentRef.get().getActivity()).create();

                    fragmentRef.get().alertDialog.setMessage(fragmentRef.get().getString(R.string.alertdialog_msg_caexception));
                    fragmentRef.get().alertDialog.setButton(-1, fragmentRef.get().getString(R.string.alertdialog_btn_ok),
                            fragmentRef.get().caExceptionListener);
                    fragmentRef.get().alertDialog.show();
                    break;

            }
        }

        /**
         * Handles removal and share-code results. Removal failures show the retry dialog, share
         * failures show a toast, and share-code success fetches the code and then resyncs the
         * member list.
         */
        private void handleSettingResult(Message message) {
            int pScanning = message.arg1;
            switch (pScanning) {
                case SET_PROGRESS_DISMISS_AND_SHOW_REMOVE_ALERT_DIALOG:
                    fragmentRef.get().showRemoveFailDialog();
                    break;

                case ALERT_SHOW_REMOVE_GET_FAIL:
                    if (fragmentRef.get().taskName == CAM_SETTING_SHARE) {
                        if (fragmentRef.get().progressDialog != null
                                && fragmentRef.get().progressDialog.isShowing()) {

                            fragmentRef.get().progressDialog.dismiss();
                            fragmentRef.get().showSettingFailToast();

                        } else {
                            fragmentRef.get().showSettingFailToast();
                        }
                    } else {
                        fragmentRef.get().showRemoveFailDialog();
                    }
                    break;

                // Both branches start the same empty member-list sync; other task codes do
                // nothing.
                case TASK_SHARE_STOP_REFRESH:
                    if (fragmentRef.get().taskName == CAM_SETTING_SHARE) {
                        DmShareUserListTask dmShareUserListTask = new DmShareUserListTask(
                                fragmentRef.get().messageHandler, "", new ArrayList<CharSequence>());
                        dmShareUserListTask.start();
                    }
                    else if (fragmentRef.get().taskName == CAM_RESET) {
                        fragmentRef.get().startShareMemberSync();
                    }
                    break;

                // Stores the new share code so that the later DmShareUserListTask in
                // PENDING_MESSAGE_CHECK_FINISH can send it with the member list.
                case GET_AWS_CHECK_CODE:
                    Bundle bundle = message.getData();
                    fragmentRef.get().awsShareCode = bundle.getString("awsSharecode", "");
                    DmShareUserListTask dmShareUserListTask = new DmShareUserListTask(
                            fragmentRef.get().messageHandler, "", new ArrayList<CharSequence>());
                    dmShareUserListTask.start();
                    break;

                case SNACKBAR_UPDATE_SCHEDULE_FAIL_REMOVE:
                    if (fragmentRef.get().progressDialog != null
                            && fragmentRef.get().progressDialog.isShowing()) {

                        fragmentRef.get().progressDialog.dismiss();
                        fragmentRef.get().showSettingFailToast();

                    } else {
                        fragmentRef.get().showSettingFailToast();
                    }
                    break;

                case TASK_REMOVE_DEVICE_FINISH_RELOAD:
                    fragmentRef.get().startDataLoad();
                    break;

            }
        }

        /**
         * Handles member-list sync and removal results. Removal ends in TASK_REMOVE_DEVICE_FINISH,
         * which updates the device list from the bundle and leaves for MainActivity.
         */
        private void handleSyncResult(Message message) {
            int statusCode = message.arg1;

            switch (statusCode) {
                case PENDING_MESSAGE_DISMISS_PROGRESS:
                    if (fragmentRef.get().progressDialog != null) {
                        fragmentRef.get().progressDialog.dismiss();
                    }
                    break;

                case TASK_REMOVE_DEVICE_FINISH:
                    fragmentRef.get().appState.updateDeviceList(message.getData());
                    fragmentRef.get().finishAndReturnToMain();
                    break;

                case PENDING_MESSAGE_CHECK_UNFINISH:
                    if (fragmentRef.get().progressDialog != null
                            && fragmentRef.get().progressDialog.isShowing()) {

                        fragmentRef.get().progressDialog.dismiss();
                    }

                    fragmentRef.get().showSettingFailToast();
                    break;

                // A reset is sent again and confirmed by polling. isSettingApplied passes for
                // CAM_RESET once the capability entry is gone.
                case TASK_RESET_REGET_DATA:
                    fragmentRef.get().resetTaskState();
                    fragmentRef.get().startPostCheckThread();
                    break;

                case TASK_RESET_REGET_DATA_FAIL:
                    fragmentRef.get().showRemoveFailDialog();
                    break;

                // A non-empty member list ends the step. With none, removal goes on (AWS folder
                // delete or direct unregister, chosen by the checkbox), and sharing either pushes
                // the member list with the stored code or dismisses progress.
                case PENDING_MESSAGE_CHECK_FINISH:
                    Bundle bundle = message.getData();
                    int memberListSize = bundle.getInt("memberlistSize", 0);
                    if (memberListSize > 0) {
                        if (fragmentRef.get().progressDialog != null) {
                            fragmentRef.get().progressDialog.dismiss();
                        }
                    }

                    else {
                        if (fragmentRef.get().taskName == CAM_RESET) {
                            if (fragmentRef.get().removeAwsFiles) {
                                fragmentRef.get().startCameraCheck();
                            } else {
                                fragmentRef.get().startDataLoad();
                            }
                        } else {
                            if (fragmentRef.get().shareMemberList.size() > 0) {
                                DmShareUserListTask dmShareUserListTask = new DmShareUserListTask(
                                        fragmentRef.get().messageHandler, fragmentRef.get().awsShareCode, fragmentRef.get().shareMemberList);
                                dmShareUserListTask.start();
                            } else {
                                if (fragmentRef.get().progressDialog != null) {
                                    fragmentRef.get().progressDialog.dismiss();
                                }
                            }
                        }
                    }
                    break;
            }

        }

        /**
         * Shows the offline failure dialog, or refreshes the list after a confirmed change. A
         * confirmed camera-status change then updates the stored device name, and a confirmed
         * reset reloads all profiles.
         */
        private void handleUpdateUi(Message message) {
            int statusCode = message.arg1;
            switch (statusCode) {

                case TASK_SHOW_DLG_SETTING_FAIL_OFFLINE:
                    if (fragmentRef.get().progressDialog != null
                            && fragmentRef.get().progressDialog.isShowing()) {
                        fragmentRef.get().progressDialog.dismiss();
                    }

                    if (fragmentRef.get().alertDialog.isShowing()) {
                        fragmentRef.get().alertDialog.dismiss();
                    }

                    fragmentRef.get().alertDialog = new AlertDialog.Builder(fragmentRef.get().getActivity()).create();

                    fragmentRef.get().alertDialog.setMessage(fragmentRef.get()
                            .getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                    fragmentRef.get().alertDialog.setButton(-1,
                            fragmentRef.get().getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragmentRef.get().showLiveviewFragmentFromNotify();
                        }
                    });
                    fragmentRef.get().alertDialog.setCancelable(false);
                    fragmentRef.get().alertDialog.show();

                    break;

                case TASK_SET_UPDATE_UI:
                    if (fragmentRef.get().progressDialog != null
                            && fragmentRef.get().progressDialog.isShowing()) {
                        fragmentRef.get().progressDialog.dismiss();
                    }

                    // The adapter shares settingValues, so this redraw shows the values the poller
                    // just reloaded.
                    fragmentRef.get().settingsAdapter.notifyDataSetChanged();

                    String taskname = message.getData().getString("taskname", "");
                    if (taskname.equals(String.valueOf(CAM_SET_CAMERA_STATUS))) {
                        fragmentRef.get().applyAwsShareCode();
                    }
                    else if (taskname.equals(String.valueOf(CAM_RESET))) {
                        fragmentRef.get().restartRequestFlow();
                    }
                    break;
            }

        }

        /**
         * Drops every message once the fragment is gone or its host is finishing. After that
         * check, the helpers may call fragmentRef.get() without null checks.
         */
        @Override
        public void handleMessage(Message message) {
            AdvancedSettingFragment fragment = fragmentRef.get();

            // This check runs again for each message, so a late reply from a background task
            // cannot touch dialogs of a finished screen.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            switch (message.what) {
                case CAM_TASK_REQUEST_RESULT:
                    handleCameraTaskResult(message);
                    break;

                case SYNC_PROGRESS_DISMISS_AND_SHOW_TOAST:
                    handleSyncResult(message);
                    break;

                case DELETE_PROGRESS_DISMISS_AND_SHOW_TOAST:
                    handleSettingResult(message);
                    break;

                case DISMISS_PROGRESS_OR_SHOW_SNACKBAR:
                    handleShareResult(message);
                    break;

                case DISMISS_PROGRESS_AND_UPDATE_UI:
                    handleUpdateUi(message);
                    break;
            }
        }
    }

}
