/*
 * Decides at launch where the user goes next. After init of AiCamManager it checks for a stored
 * non-empty account and password and for accepted legal terms. Only when all hold does it start
 * ProfileLoader's auto-login; otherwise it opens LoginActivity and finishes. ProfileLoader reports
 * back through WelcomeHandler. A device-list message updates AiCamManager, picks the current
 * camera and opens MainActivity, and a login-expired message shows a dialog that sends the user to
 * LoginActivity.
 */
package com.teltario.aicam.aicam_android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.ProfileLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WelcomeActivity extends AppCompatActivity {
    // Extras passed with the launching intent
    private Bundle extras;

    private AiCamManager dataEngine = null;
    /**
     * Created once in onCreate and reconfigured each time a login-expired message arrives.
     */
    protected AlertDialog connectDialog;

    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // May be null; handleDeviceList checks for that before reading "aicamName".
        extras = getIntent().getExtras();
        dataEngine = AiCamManager.getInstance();
        connectDialog = new AlertDialog.Builder(this).create();
        dataEngine.init(this);

        boolean autoLogin = false;

        WelcomeHandler myThreadHandler = new WelcomeHandler(this);
        // Account and password must both be non-null and non-empty for auto-login; if either is
        // missing, the user goes to the login page.
        if ((dataEngine.account != null) && (dataEngine.account.length() != 0) && (dataEngine.password != null) && (dataEngine.password.length() != 0))
            // Auto log into AiCamera account
            autoLogin = true;

        if (autoLogin) {
            if (dataEngine.isLegalAccepted) {
                // The activity stays open while auto-login runs and is finished only after one of
                // the handler's messages.
                ProfileLoader DataLoader = new ProfileLoader(myThreadHandler, true);
                DataLoader.startAutoLogin();
                Log.i("AiCam_Debug", "[" + WelcomeActivity.class.getSimpleName() + "] " + "autoLogin");
            } else {
                Intent intent = new Intent();
                intent.setClass(this.context, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            // Auto login is not available, so go back to the LogIn page
            Intent intent = new Intent();
            intent.setClass(this.context, LoginActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(this);
        if (refWatcher != null) refWatcher.watch(this);
    }

    /**
     * Static, holding the activity through a WeakReference so a pending message does not keep a
     * destroyed activity alive; handleMessage drops messages once the activity is gone or
     * finishing.
     */
    private static class WelcomeHandler extends Handler {
        private WeakReference<Context> activityRef;

        public WelcomeHandler(Context context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = (WelcomeActivity)activityRef.get();

            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }

                // Each message type acts only on one arg1 value, 10049 for the device list and
                // 10053 for the login state; other values are ignored.
                switch (msg.what) {
                    case 1004:
                        handleDeviceList(msg);
                        break;

                    // Log-in status notification
                    case 1005:
                        handleConnectionDue(msg);
                        break;
                    default:
                        break;
                }
            }
        }

        private void handleDeviceList(Message msg) {
            final WelcomeActivity activity = (WelcomeActivity)activityRef.get();

            if (msg.arg1 == 10049) {
                // The camera named in the "aicamName" extra is used only if it is present,
                // non-empty and maps through reverseLookupFolder to a non-empty key; otherwise a
                // camera is picked from deviceInfoMap.
                ArrayList<String> deviceListSnapshot;
                String logMsg;
                activity.dataEngine.updateDeviceList(msg.getData());

                // Select the cam to be shown
                if ((activity.extras == null) || (activity.extras.getString("aicamName", null) == null)
                        || !(activity.extras.getString("aicamName", null).length() > 0) || !(activity.dataEngine.reverseLookupFolder(activity.extras.getString("aicamName", null)).length() > 0)) {

                    // Use the cam used before, or else the last one in the list
                    deviceListSnapshot = new ArrayList<>(activity.dataEngine.deviceInfoMap.keySet());

                    // Each visited key becomes current, so the loop stops on the first entry whose
                    // id equals preCamDeviceId or else ends on the last key in the map's iteration
                    // order. For keys A, B and C with B matching, it stops at B. An empty map
                    // leaves the previous selection untouched.
                    for (String deviceKey : deviceListSnapshot) {
                        activity.dataEngine.currentDeviceKey = deviceKey;

                        activity.dataEngine.lastDeviceName = activity.dataEngine.deviceInfoMap.get(deviceKey).getCover();
                        activity.dataEngine.lastDeviceId = activity.dataEngine.deviceInfoMap.get(deviceKey).getIcon();

                        if (activity.dataEngine.lastDeviceId.equals(activity.dataEngine.preCamDeviceId)) {
                            break;
                        }
                    }
                } else {
                    // Set up the current device key folder
                    activity.dataEngine.currentDeviceKey = activity.dataEngine.reverseLookupFolder(activity.extras.getString("aicamName", null));
                    logMsg = "[" + activity.getClass().getSimpleName() + "] dataEngine.curDeviceFolderName: " + activity.dataEngine.currentDeviceKey;

                    activity.dataEngine.lastDeviceName = activity.extras.getString("aicamName", null);
                    logMsg = "[" + activity.getClass().getSimpleName() + "] aicamname: " + activity.dataEngine.lastDeviceName;

                    // Requires deviceInfoMap to hold the looked-up key; lastDeviceName comes from
                    // the extra, not from the map entry.
                    activity.dataEngine.lastDeviceId = activity.dataEngine.deviceInfoMap.get(activity.dataEngine.currentDeviceKey).getIcon();
                }

                // Go to the main page
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                activity.startActivity(intent);
                // Finishing removes the welcome screen, so going back from MainActivity does not
                // return here.
                activity.finish();
            }
        }

        private void handleConnectionDue(Message msg) {
            final WelcomeActivity activity = (WelcomeActivity)activityRef.get();

            // Log-in status is no longer valid
            if (msg.arg1 == 10053) {
                // The shared dialog is dismissed before being reconfigured, so a repeated message
                // replaces it rather than stacking another; setCancelable(false) makes OK the only
                // way on, to LoginActivity.
                if (activity.connectDialog.isShowing()) {
                    activity.connectDialog.dismiss();
                }

                activity.connectDialog.setTitle(activity.getString(R.string.alertdialog_title_conndue));
                activity.connectDialog.setMessage(activity.getString(R.string.alertdialog_msg_conndue));
                activity.connectDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setClass(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                activity.connectDialog.setCancelable(false);
                activity.connectDialog.show();
            }

            return;
        }
    }
}
