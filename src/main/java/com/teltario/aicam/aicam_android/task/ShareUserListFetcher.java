/*
 * Asks the device-management service, on a worker thread, which users a device is shared with, and
 * passes their ids to the caller's Handler. start() posts fetchTask, which runs an AuthExecutor
 * built from the configured device id and the manager's last device id. A zero status sends the id
 * list. A non-zero status, or any other exception, sends a failure Message. A certificate-path
 * error sends a separate Message with no Bundle. Every path quits the worker first, so an instance
 * serves one request.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.api.Constants;
import app.api.model.UserBindToDeviceResponse;
import app.request.AuthExecutor;
import com.teltario.aicam.aicam_android.AiCamManager;

import java.util.ArrayList;
import java.util.List;

public class ShareUserListFetcher {
    private AiCamManager config = null;

    private Handler handler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    public Constants constants;

    private ArrayList<CharSequence> shareUsers;

    public ShareUserListFetcher(Handler handler) {
        this.handler = handler;

        this.config = AiCamManager.getInstance();
        this.constants = this.config.dmConfig;

        workerThread = new HandlerThread("GetDMshareduserlist");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public void release() {
        if(workerHandler != null) {
            // Only fetchTask posts are removed, not other callbacks or messages; quit() then stops
            // the looper.
            workerHandler.removeCallbacks(fetchTask);
        }
        if(workerThread != null) {
            workerThread.quit();
        }
    }

    private void reportSuccess() {
        String resultLog = "[" + ShareUserListFetcher.class.getSimpleName() + "] GetDMshareduserlist SUCC_response";
        release();

        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10041;
        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_GetDMshareduserlist");
        bundle.putCharSequenceArrayList("useridList",shareUsers);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    private void reportFailure() {
        String resultLog = "[" + ShareUserListFetcher.class.getSimpleName() + "] GetDMshareduserlist FAIL_response";

        release();

        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10042;
        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_GetDMshareduserlist");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void abortOnCertError() {
        release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;
        handler.sendMessage(msg);
    }

    public void start() { workerHandler.post(fetchTask); }

    private Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                UserBindToDeviceResponse response = (UserBindToDeviceResponse) new AuthExecutor(constants.deviceId, config.lastDeviceId)
                    .execute(constants);

                if(response.getStatus() == 0) {
                    List<String> userIds = response.getUserIds();
                    // The ids are copied into an ArrayList<CharSequence> because
                    // putCharSequenceArrayList takes that type, not List<String>. An empty id list
                    // still sends success, with an empty list.
                    shareUsers = new ArrayList<CharSequence>(userIds.size());
                    shareUsers.addAll(userIds);

                    reportSuccess();
                } else {
                    int statusCode = response.getStatus();
                    Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] GetDMshareduserlist not succ: " + String.valueOf(statusCode));

                    reportFailure();
                }
            } catch(Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());

                // Detected by the exception text. This path sends what 1002 with arg1 100213,
                // unlike the 1004 pair used for the list results.
                if (e.toString().contains("CertPathValidatorException")) {
                    abortOnCertError();
                } else {
                    reportFailure();
                }
            }
        }
    };
}
