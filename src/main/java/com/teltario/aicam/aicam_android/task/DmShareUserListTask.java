/*
 * Sends a shared-user list to the device-management service on a background HandlerThread. The
 * constructor builds memberMap, which maps each chosen user id to the logged-in account name, with
 * ":" and intereid appended when intereid is non-empty. The request Runnable sends that map,
 * together with session.deviceId and appContext.lastDeviceId, through a CacheExecutor. It reports
 * 1004 with arg1 10045 on success or 10046 on failure, both with the map size, or 1002 with arg1
 * 100213 for certificate-path errors. Each notify method stops the worker thread first.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.api.Constants;
import app.api.model.StatusTimeResponse;
import app.request.CacheExecutor;

import com.teltario.aicam.aicam_android.AiCamManager;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;

public class DmShareUserListTask {
    private AiCamManager appContext = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    public Constants session;
    /**
     * Keyed by user id, so repeated chosen ids collapse into one entry, and memberlistSize counts
     * distinct ids.
     */
    private ArrayMap<String, String> memberMap = new ArrayMap<>();

    public DmShareUserListTask(Handler handler, String intereid, ArrayList<CharSequence> mMemberChosenList) {
        replyHandler = handler;
        appContext = AiCamManager.getInstance();
        session = appContext.dmConfig;

        // Example: account "acct" with intereid "7" gives the value "acct:7"; an empty intereid
        // gives "acct". intereid must be non-null.
        StringBuilder suffix = new StringBuilder();
        if (intereid.length() > 0) {
            suffix.append(":").append(intereid);
        }

        for (CharSequence userId:mMemberChosenList) {
            // Every member gets the same value; only the key differs.
            memberMap.put(userId.toString(), appContext.account + suffix);
        }

        workerThread = new HandlerThread("SetDMshareduserlist");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable request = new Runnable() {
        @Override
        public void run() {
            try {
                CacheExecutor cRequest = new CacheExecutor(session.deviceId, appContext.lastDeviceId, memberMap);
                // A response of another type makes the cast throw, and the catch reports that as a
                // failure.
                StatusTimeResponse response = (StatusTimeResponse) cRequest.execute(session);

                if (response.getStatus() == 0) {
                    notifySuccess();
                } else {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] SetDMshareduserlist not succ: " + String.valueOf(response.getStatus()));
                    notifyFailure();
                }
            } catch (Exception ex) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + ex.toString());
                if (ex.toString().contains("CertPathValidatorException")) {
                    notifyCertError();
                } else {
                    notifyFailure();
                }
            }
        }
    };

    private void notifyCertError() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;
        replyHandler.sendMessage(msg);
    }

    private void notifyFailure() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10046;
        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_SetDMshareduserlist");
        // Both outcomes report the number of entries that were sent, not a count returned by the
        // server.
        bundle.putInt("memberlistSize", memberMap.size());
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    private void notifySuccess() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10045;
        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_SetDMshareduserlist");
        bundle.putInt("memberlistSize", memberMap.size());
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    /**
     * Drops all queued work on the worker handler, then quits its looper.
     */
    public void stopThread() {
        if (workerHandler != null)
            workerHandler.removeCallbacksAndMessages(null);
        if (workerThread != null)
            workerThread.quit();
    }

    /**
     * Posts the single request; start() is effective only before stopThread().
     */
    public void start() {
        workerHandler.post(request);
    }
}
