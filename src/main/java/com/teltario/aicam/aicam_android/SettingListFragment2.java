/*
 * Builds a settings list of four switch rows, each bound to a flag on the shared AiCamManager
 * instance and saved through the manager whenever it is toggled. The push-notification switch also
 * starts a RegpnsTask and shows a progress dialog; the task reports back through SettingHandler,
 * which dismisses the dialog and, on two of its result codes, flips the switch back with
 * refreshNotificationItem and shows an alert or retries push registration. onActivityCreated uses recyclerView,
 * which only onCreateView assigns, so onCreateView must have run before onActivityCreated. onDestroy drops any queued
 * handler messages so late task results are not delivered.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ActionItem;
import com.teltario.aicam.aicam_android.Entity.ScheduleAdapter;
import com.teltario.aicam.aicam_android.Entity.SwitchItem;
import com.teltario.aicam.aicam_android.task.RegpnsTask;
import com.google.android.gms.common.ConnectionResult;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.squareup.leakcanary.RefWatcher;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SettingListFragment2 extends Fragment {

    /**
     * Shared AiCamManager instance; every switch reads its starting state from this object's flags
     * and writes changes back to it.
     */
    private AiCamManager settings = null;
    private RecyclerView recyclerView;
    private List<ActionItem> settingItems;
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    /**
     * Set by refreshNotificationItem so that the next run of the push switch listener only clears
     * it instead of starting another RegpnsTask.
     */
    private boolean ignoreNextToggle;
    /**
     * SettingHandler instance handed to every RegpnsTask; its queued messages are removed in onDestroy.
     */
    private Handler handler;

    private DialogInterface.OnClickListener dialogClickListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        settings = AiCamManager.getInstance();
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        ignoreNextToggle = false;
        handler = new SettingHandler(this);

        final String host = AiCamManager.serverHost;
        // With no host, push is marked off before initSettingItems runs, so the push switch is
        // built unchecked; registration is then requested so a host can be obtained.
        if (host == null || host.length() == 0) {
            settings.appNotificationEnabled = false;
            registerPush();
        }

        settingItems = new ArrayList<>();

        initSettingItems();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same list object, so refreshNotificationItem's changes to its items
        // appear after notifyDataSetChanged.
        recyclerView.setAdapter(new ScheduleAdapter(getActivity(), settingItems));

        // Divider between the setting rows
        RecyclerViewDivider.Builder dividerBuilder = RecyclerViewDivider.with(getActivity());
        dividerBuilder.color(getResources().getColor(R.color.login_text_color));
        dividerBuilder.marginSize((int) AiCamManager.dpToPx(16, getActivity()));
        dividerBuilder.build().addTo(recyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // drawerToggle is a static field and may be null, so the calls are skipped in that case.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
            MainActivity.drawerToggle.syncState();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_settinglist, container, false);
        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view_led);

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending callback and message, so no RegpnsTask result is
        // handled after onDestroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        // With no watcher returned, the check for this fragment is skipped.
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive; all state it
     * changes lives in the fragment's fields.
     */
    private static class SettingHandler extends Handler {
        private WeakReference<SettingListFragment2> activityRef;

        public SettingHandler(SettingListFragment2 activitiy) {
            activityRef = new WeakReference<>(activitiy);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingListFragment2 fragment = activityRef.get();

            // Messages are dropped when the fragment is gone, detached or its activity is
            // finishing, so no dialog is shown on a closing window.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // The result code arrives in arg1, not in what.
            switch (msg.arg1) {
                // Code 10043 only dismisses the progress dialog and leaves the switch as the user
                // set it.
                case 10043:
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                    }
                    break;

                // Code 10044 reverts the switch; with no host it retries push registration,
                // otherwise it replaces any visible alert with a new one.
                case 10044:
                    fragment.refreshNotificationItem();
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                    }

                    final String host = AiCamManager.serverHost;
                    if (host == null || host.length() == 0) {
                        fragment.registerPush();
                    } else {
                        if (fragment.alertDialog.isShowing()) {
                            fragment.alertDialog.dismiss();
                        }
                        // A new dialog is built each time, after the old one is dismissed, so
                        // alertDialog always refers to the one currently shown.
                        fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                        fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                        fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_pnsregfail));
                        fragment.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                fragment.getString(R.string.alertdialog_btn_ok),
                                fragment.dialogClickListener);
                        fragment.alertDialog.show();
                    }
                    break;

                // Code 100213 reverts the switch and shows an alert that has a message but no
                // title.
                case 100213:
                    fragment.refreshNotificationItem();
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                    }
                    if (fragment.alertDialog.isShowing()) {
                        fragment.alertDialog.dismiss();
                    }
                    fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_caexception));
                    fragment.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            fragment.getString(R.string.alertdialog_btn_ok),
                            fragment.dialogClickListener);
                    fragment.alertDialog.show();
                    break;
            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; a user-resolvable error shows Google's error
     * dialog with request code 9000, and any other error returns false with nothing shown.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(getActivity(), resultCode, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing when Play Services is unavailable; otherwise fetches the token and then starts
     * RegistrationIntentService.
     */
    private void registerPush() {

        if (checkPlayServices()) {
            MyFirebaseInstanceIDService.fetchToken();
            Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
            getActivity().startService(intent);
        }
    }

    /**
     * The push item must be added first, because refreshNotificationItem reads it back with
     * settingItems.get(0); the other three rows only update and save their own flag.
     */
    private void initSettingItems() {
        final SwitchItem pushNotificationItem = new SwitchItem(getString(R.string.generalsetting_title_appnotification),
                6, settings.appNotificationEnabled);
        pushNotificationItem.setDescription(getString(R.string.generalsetting_description_appnotification));
        pushNotificationItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved before the flag is checked, so a toggle that is ignored
                // is still stored.
                pushNotificationItem.setChecked(isChecked);
                settings.appNotificationEnabled = isChecked;
                settings.saveNotificationPrefs();

                if (!ignoreNextToggle) {
                    showProgressDialog();
                    final RegpnsTask task;
                    // Turning push on registers with AiCamManager.serverHost; turning it off sends an
                    // empty string instead.
                    if (isChecked) {
                        task = new RegpnsTask(handler, AiCamManager.serverHost);
                    } else {
                        task = new RegpnsTask(handler, "");
                    }
                    task.start();
                } else {
                    // The flag is cleared after one use, so only a single toggle is ignored.
                    ignoreNextToggle = false;
                }
            }
        });
        settingItems.add(pushNotificationItem);

        final SwitchItem fwNotificationItem = new SwitchItem(getString(R.string.generalsetting_title_fwnotification),
                6, settings.feUpgradeNotificationEnabled);
        fwNotificationItem.setDescription(getString(R.string.generalsetting_description_fwnotification));
        fwNotificationItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.feUpgradeNotificationEnabled = isChecked;
                settings.saveNotificationPrefs();
            }
        });
        settingItems.add(fwNotificationItem);

        final SwitchItem lightNotificationItem = new SwitchItem(getString(R.string.generalsetting_title_ledmodenotification),
                6, settings.ledOffReminderEnabled);
        lightNotificationItem.setDescription(getString(R.string.generalsetting_description_ledmodenotification));
        lightNotificationItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.ledOffReminderEnabled = isChecked;
                settings.saveLedOffReminder();
            }
        });
        settingItems.add(lightNotificationItem);

        final SwitchItem objectDetectionItem = new SwitchItem(getString(R.string.generalsetting_title_odfunction),
                6, settings.objectDetectionEnabled);
        objectDetectionItem.setDescription(getString(R.string.generalsetting_description_odfunction));
        objectDetectionItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.objectDetectionEnabled = isChecked;
                settings.saveObjectDetection();
            }
        });
        settingItems.add(objectDetectionItem);
    }

    /**
     * Inverts the current state instead of setting a known value: if the user just turned push on
     * and the task failed, the switch goes from checked to unchecked and false is saved.
     * ignoreNextToggle is set first so that a listener call caused by this change does not start
     * another task.
     */
    private void refreshNotificationItem() {
        ignoreNextToggle = true;
        SwitchItem pushNotificationItem = (SwitchItem) settingItems.get(0);
        boolean enabled = pushNotificationItem.isChecked();
        pushNotificationItem.setChecked(!enabled);
        settings.appNotificationEnabled = !enabled;
        settings.saveNotificationPrefs();

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void showProgressDialog() {

        // Any earlier dialog is dismissed first, so only the one held in progressDialog can be on
        // screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_settingdata),
                getString(R.string.progressdialog_msg_settingdata));
    }
}
