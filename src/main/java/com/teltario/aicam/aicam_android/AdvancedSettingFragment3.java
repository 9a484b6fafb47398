/*
 * Shows a two-row settings list whose second row removes the current camera, then drives the
 * removal as a chain of background tasks that report back through one Handler. Confirming the
 * removal dialog starts a share-code deletion task and deletes the camera's local files. Each
 * result message selects the next step by its what and arg1 codes: unregister, optional cloud
 * folder deletion, server requests, reloading the camera list, or retrying. The fragment's
 * dialogs, the removeAwsFiles flag and the AiCamManager singleton are shared by all these steps.
 * The views must exist before onActivityCreated builds the handler and adapter.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.leakcanary.RefWatcher;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;
import com.teltario.aicam.aicam_android.task.DeleteAwsFolderTask;
import com.teltario.aicam.aicam_android.task.DeleteAwsShareCodeTask;
import com.teltario.aicam.aicam_android.task.DmShareUserListTask;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.UnregisterDeviceTask;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AdvancedSettingFragment3 extends android.support.v4.app.Fragment {

    private ListView listView;
    private AdvancedSettingAdapter adapter;
    /**
     * Row labels keyed by list position; its size (two, from initItems) is the adapter's row
     * count.
     */
    private SparseArray<String> items;
    /**
     * Process-wide camera state from AiCamManager.getInstance(), read and changed by the removal
     * steps and by selectCameraAndExit.
     */
    private AiCamManager m = null;
    /**
     * Passed to every task this fragment starts, so all task results arrive on the main thread
     * through AdvancedSettingHandler.
     */
    private Handler handler;

    //view
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    /**
     * Set by the checkbox in the removal dialog and read when message 1004/10045 arrives, so it
     * decides whether the cloud folder is deleted before the device is unregistered.
     */
    private boolean removeAwsFiles = false;
    private DialogInterface.OnClickListener errorClickListener;

    /**
     * Static class holding only a weak reference, so pending messages do not keep a destroyed
     * fragment alive; handleMessage first drops messages once the fragment or its activity is gone
     * or finishing.
     */
    private static class AdvancedSettingHandler extends Handler {
        private WeakReference<AdvancedSettingFragment3> activityRef;

        public AdvancedSettingHandler(AdvancedSettingFragment3 activity) {
            activityRef = new WeakReference<AdvancedSettingFragment3>(activity);
        }

        /**
         * Messages with what 1003; arg1 picks between unregistering, reloading the camera list, or
         * showing the retry dialog for the two failure codes.
         */
        private void handleCameraMessage(Message msg) {
            AdvancedSettingFragment3 current = activityRef.get();
            switch (msg.arg1) {
                case 10039:
                    current.refreshCameraStatus();
                    break;

                case 100311:
                    current.loadCameraList();
                    break;

                case 100310:
                case 100312:
                    current.showRemoveFailedDialog();
                    break;

                default:
                    break;
            }
        }

        /**
         * Messages with what 1004; several arg1 codes are passed back unchanged as the command
         * string of a new server request, so each request's reply can start the next step.
         */
        private void handleSettingMessage(Message msg) {
            AdvancedSettingFragment3 current = activityRef.get();
            switch (msg.arg1) {
                case 100410:
                    current.runServerRequest(String.valueOf(msg.arg1));
                    break;

                // The flag from the confirmation dialog chooses the branch: ticked starts the
                // cloud folder deletion task, unticked goes straight to unregistering
                // m.lastDeviceId.
                case 10045:
                    if(current.removeAwsFiles) current.deleteCloudCamera();
                    else current.refreshCameraStatus();
                    break;

                case 10046:
                case 10048:
                    current.runServerRequest(String.valueOf(msg.arg1));
                    break;

                case 10047:
                    current.retryRemoveCamera();
                    break;

                // The message bundle refreshes the manager's device map before selectCameraAndExit
                // reads it to choose the next camera.
                case 10049:
                    current.m.updateDeviceList(msg.getData());
                    current.selectCameraAndExit();
                    break;

            }
        }

        /**
         * Messages with what 1002; only arg1 100213 is handled, by closing any progress or alert
         * dialog and showing the CA error message with errorClickListener as the OK action.
         */
        private void handleCaError(Message msg) {
            AdvancedSettingFragment3 current = activityRef.get();
            if(msg.arg1 == 100213){
                if (current.progressDialog != null)
                    current.progressDialog.dismiss();
                // alertDialog is never null here, because it is created in onActivityCreated before the handler
                // exists.
                if (current.alertDialog.isShowing())
                    current.alertDialog.dismiss();
                // A fresh dialog replaces the field, so later code that checks
                // alertDialog.isShowing() sees this error dialog.
                current.alertDialog = new AlertDialog.Builder(current.getActivity()).create();
                current.alertDialog.setMessage(current.getString(R.string.alertdialog_msg_caexception));
                current.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, current.getString(R.string.alertdialog_btn_ok), current.errorClickListener);
                current.alertDialog.show();
            }
        }

        /**
         * Messages with what 1005; only arg1 10057 is handled, and the bundle's
         * isInternetAvailable value picks between the retry dialog and a no-internet dialog.
         */
        private void handleInternetCheck(Message msg) {
            AdvancedSettingFragment3 current = activityRef.get();
            if(msg.arg1 == 10057){
                if(current.progressDialog != null && current.progressDialog.isShowing())
                    current.progressDialog.dismiss();
                if (current.alertDialog.isShowing())
                    current.alertDialog.dismiss();

                Bundle data = msg.getData();
                // With internet the failure came from elsewhere, so the user gets the retry dialog
                // that leads to retryRemoveCamera.
                if(data.getBoolean("isInternetAvailable")) {//hasInternet
                    current.showRemoveFailedDialog();
                } else {
                    // Not cancelable, so the only way out is OK, which replaces this fragment with
                    // a LiveviewFragment built by newInstanceWithInternet(false).
                    current.alertDialog = new AlertDialog.Builder(current.getActivity()).create();
                    current.alertDialog.setMessage(current.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                    current.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, current.getString(R.string.alertdialog_btn_ok),
                            (dialog, which) -> current.showLiveviewFragmentAlt());
                    current.alertDialog.setCancelable(false);
                    current.alertDialog.show();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // what selects one of four helper methods; any other what value is ignored.
            AdvancedSettingFragment3 fragment = (AdvancedSettingFragment3) activityRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())
                return;
            switch (msg.what) {
                case 1002:
                    handleCaError(msg);
                    break;

                case 1003:
                    handleCameraMessage(msg);
                    break;

                case 1004:
                    handleSettingMessage(msg);
                    break;

                case 1005:
                    handleInternetCheck(msg);
                    break;
            }
        }

    }

    /**
     * Starts the cloud folder deletion task; its reply comes back through handler.
     */
    private void deleteCloudCamera(){
        DeleteAwsFolderTask deleteAwsFolderTask = new DeleteAwsFolderTask(handler);
        deleteAwsFolderTask.start();
    }

    /**
     * Removes the cached files named after m.currentDeviceKey; for key "cam1" that is
     * AicamCovers/cam1.png, cam1_alert.xml in cacheDir, and every file in snapshotDir whose name
     * starts with "cam1_".
     */
    private void deleteLocalCameraFiles(){
        String coverFileName = m.currentDeviceKey + ".png";
        String coverDirName = AiCamManager.snapshotDir.getPath() + File.separator + "AicamCovers";
        File coverFile = new File(coverDirName, coverFileName);
        if (coverFile.exists())
            coverFile.delete();
        String alertFileName = m.currentDeviceKey + "_alert.xml";
        File alertFile = new File(AiCamManager.cacheDir, alertFileName);
        if (alertFile.exists()) {
            alertFile.delete();
        }
        // The trailing underscore in the prefix keeps key "cam1" from matching files of a key such
        // as "cam10".
        FilenameFilter fileNameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (name.startsWith(m.currentDeviceKey + "_"));
            }
        };
        // listFiles returns null when the directory is missing or cannot be read, hence the null
        // check before the loop.
        File[] snapshotList = new File(AiCamManager.snapshotDir.getPath()).listFiles(fileNameFilter);
        if (snapshotList != null && snapshotList.length > 0) {
            for (File file : snapshotList) {
                file.delete();
            }
        }
    }

    /**
     * First background step of a confirmed removal; the next step depends on the message this task
     * sends back.
     */
    private void deleteCameraRecord() {
        DeleteAwsShareCodeTask deleteAwsShareCodeTask = new DeleteAwsShareCodeTask(handler);
        deleteAwsShareCodeTask.start();
    }

    /**
     * Runs DmShareUserListTask with an empty string and an empty list; its result returns as a
     * handler message.
     */
    private void loadCameraList(){
        DmShareUserListTask dmShareUserListTask = new DmShareUserListTask(handler, "", new ArrayList<>());
        dmShareUserListTask.start();
    }

    /**
     * Runs the request on a new plain Thread; Cmd is the arg1 code of the message that triggered
     * it, as text.
     */
    private void runServerRequest(String Cmd) {
        Thread ServerRequestTask = new Thread(new ServerRequestRunnable(handler, Cmd));
        ServerRequestTask.start();
    }

    /**
     * Consumes the back key's ACTION_DOWN and opens the live view on any other action of that key,
     * so one press switches fragments once; other keys return false and pass through.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    showLiveviewFragment();
                }
            }
            return false;
        }
    };

    /**
     * Two empty entries at keys 0 and 1 give the list two rows; the labels come from getView, not
     * from these values.
     */
    private void initItems() {
        for (int i = 0; i < 2; i++)
            items.put(i, "");
    }

    /**
     * Stores section_number in the arguments; nothing shown in this fragment reads it back.
     */
    public static AdvancedSettingFragment3 newInstance(int sectionNumber) {
        AdvancedSettingFragment3 fragment = new AdvancedSettingFragment3();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public AdvancedSettingFragment3() {
    }

    /**
     * The last camera in map order becomes current, unless one matches preCamDeviceId, in which
     * case the loop stops on that one. With an empty map the selected camera name is cleared.
     * MainActivity is restarted either way.
     */
    private void selectCameraAndExit(){
        m.lastDeviceName = "";
        ArrayList<String> keyList = new ArrayList<>(m.deviceInfoMap.keySet());
        for(String key : keyList) {
            m.currentDeviceKey = key;
            m.lastDeviceName = m.deviceInfoMap.get(key).getDeviceName();
            m.lastDeviceId = m.deviceInfoMap.get(key).getDeviceId();
            if(m.lastDeviceId.equals(m.preCamDeviceId)){
                break;
            }
        }

        Intent changeCamActivity = new Intent();
        changeCamActivity.setClass(getActivity(), MainActivity.class);
        startActivity(changeCamActivity);
        // Finishing the host activity leaves the newly started MainActivity in its place.
        getActivity().finish();
    }

    /**
     * Clears the manager state and reloads profiles through ProfileLoader, whose reply continues
     * the chain through handler.
     */
    private void retryRemoveCamera() {
        // A loading dialog is shown only when one was created before and is now hidden; if
        // progressDialog is still null, none is shown.
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.progressdialog_loading));

        m.reset();
        ProfileLoader profileLoader = new ProfileLoader(handler);
        profileLoader.startListProfile();
    }

    /**
     * Not cancelable; OK starts retryRemoveCamera, so this dialog leads only to a retry.
     */
    private void showRemoveFailedDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.alertdialog_msg_removecam_fail_trylater));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                (dialog, which) -> retryRemoveCamera());
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Unregisters the device named by m.lastDeviceId; the task's reply arrives through handler.
     */
    private void refreshCameraStatus(){
        UnregisterDeviceTask removeCamTask = new UnregisterDeviceTask(handler, m.lastDeviceId);
        removeCamTask.start();
    }

    /**
     * Used by the back key, the toolbar arrow and the home menu item; it always returns true so
     * callers can report the event as handled.
     */
    public boolean showLiveviewFragment(){
        FragmentManager fragmentMgr = getFragmentManager();
        FragmentTransaction fragmentTransacction = fragmentMgr.beginTransaction();
        fragmentTransacction.replace(R.id.container, LiveviewFragment.newInstance(1),
                "LiveviewNightviewFragment");
        // commitAllowingStateLoss lets the switch happen even if the activity has already saved
        // its state.
        fragmentTransacction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Same switch as showLiveviewFragment, but the new LiveviewFragment is created by
     * newInstanceWithInternet(false).
     */
    public boolean showLiveviewFragmentAlt() {
        FragmentManager fragmentMgr = getFragmentManager();
        // This path runs from a dialog callback, where getFragmentManager() may already be null, so it is checked
        // here, unlike in showLiveviewFragment.
        if (fragmentMgr != null) {
            FragmentTransaction fragmentTransacction = fragmentMgr.beginTransaction();
            fragmentTransacction.replace(R.id.container, LiveviewFragment.newInstanceWithInternet(false),
                    "LiveviewNightviewFragment");
            fragmentTransacction.commitAllowingStateLoss();
        }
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
        m = AiCamManager.getInstance();
        // An empty dialog is created up front so the handler and onItemClick can call isShowing()
        // on alertDialog without a null check.
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        getActivity().setTitle(getString(R.string.advsetting_actionbar_title));

        items = new SparseArray(2);


        initItems();
        // The handler is created only here. Tasks started before onActivityCreated would get a null handler.
        handler = new AdvancedSettingHandler(this);
        adapter = new AdvancedSettingAdapter(this, items);

        // listView is set in onCreateView, which runs before onActivityCreated, so it is already assigned here.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // drawerToggle is static on MainActivity; while it exists, the drawer icon becomes a back
        // arrow that opens the live view.
        if(MainActivity.drawerToggle != null){
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

            MainActivity.drawerToggle.setToolbarNavigationClickListener(v -> {
                showLiveviewFragment();
            });
        }
        // Needed so the home (up) item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advancesetting, container, false);
        listView = rootView.findViewById(R.id.listView_listadvSetting);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages so no task reply reaches this fragment after it is destroyed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // When a LeakCanary RefWatcher is available, it watches this fragment and reports if the
        // fragment is still referenced later.
        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if(refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showLiveviewFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Inner class, so it reads the fragment's alertDialog, progressDialog and removeAwsFiles
     * fields directly, and it also handles row clicks.
     */
    public class AdvancedSettingAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private WeakReference<AdvancedSettingFragment3> activityRef;
        private LayoutInflater inflater = null;
        private SparseArray<String> items;

        /**
         * The inflater comes from the fragment's activity, so the fragment must be attached when
         * the adapter is built.
         */
        private AdvancedSettingAdapter(AdvancedSettingFragment3 activity, SparseArray<String> items) {
            this.activityRef = new WeakReference<>(activity);
            this.inflater = LayoutInflater.from(activityRef.get().getActivity());
            this.items = items;
        }

        /**
         * Inflates a new row on every call without reusing convertView; row 1 gets the centered
         * layout with the remove-camera label, and any other row gets the empty layout with blank
         * text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView settingTitle;
            String settingTitleText = "";

            if (position == 1) {
                view = inflater.inflate(R.layout.fragment_advancesetting_listitem_center, parent, false);
                settingTitle = view.findViewById(R.id.txt_advSettingTitle);
                settingTitleText = getString(R.string.advsetting_removecam);

            } else {
                view = inflater
                        .inflate(R.layout.fragment_advancesetting_listitem_empty, parent, false);
                settingTitle = view.findViewById(R.id.txt_advSettingTitle);
            }
            settingTitle.setText(settingTitleText);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Every row accepts clicks, but onItemClick acts only on position 1.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Two with the entries from initItems.
         */
        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row 1 replaces any showing dialog with the removal confirmation, whose checkbox sets
         * removeAwsFiles.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (position == 1) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogView = inflater.inflate(R.layout.dialog_deletecam, null);
                CheckBox removeAwsFile = dialogView.findViewById(R.id.checkbox_removeawsfiles);
                removeAwsFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        removeAwsFiles = isChecked;
                    }
                });

                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.alertdialog_title_removecam_confirm));
                alertDialog.setView(dialogView);
                // Yes replaces any loading dialog with a new one, then starts the share-code
                // deletion and deletes the local files at once without waiting for the task's
                // reply.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_yes),
                        (dialog, which) -> {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressDialog = ProgressDialog.show(
                            getActivity(), null, getString(R.string.progressdialog_loading));

                    deleteCameraRecord();
                    deleteLocalCameraFiles();//camera settings/covers
                });
                // No clears the flag so a later confirmation starts unticked in the handler's
                // logic.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_no),
                        (dialog, which) -> removeAwsFiles = false);
                alertDialog.show();
            }
        }
    }
}
