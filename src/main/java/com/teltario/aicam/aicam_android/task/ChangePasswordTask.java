/*
 * Changes the account password on a background HandlerThread and reports the result to the
 * caller's Handler. start() posts the request Runnable, which executes a ChangePasswordRequest
 * with the shared engineConfig and records the server status. It then sends 1003 with arg1 10031
 * on success, or 1003 with arg1 10032 on failure, with that status in the Bundle. When the
 * exception text names CertPathValidatorException it sends 1002 with arg1 100213 instead. Each
 * notify method stops the worker thread before sending.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.xml.ChangePasswordResponse;

import com.teltario.aicam.aicam_android.AiCamManager;

import cloud.client.sdk.api.request.ChangePasswordRequest;

public class ChangePasswordTask {
    private AiCamManager appContext = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Stays -1 when an exception occurs before a response arrives, so the failure Bundle then
     * reports -1.
     */
    private int status = -1;
    private String newPassword;

    public ChangePasswordTask(Handler handler, String password) {
        replyHandler = handler;
        appContext = AiCamManager.getInstance();
        newPassword = password;
        workerThread = new HandlerThread("Changepassword");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable request = new Runnable() {
        @Override
        public void run() {
            try {
                ChangePasswordRequest cp_request = new ChangePasswordRequest(newPassword);
                ChangePasswordResponse cp_response = (ChangePasswordResponse) cp_request.execute(appContext.engineConfig);
                // Stored before the status check so that notifyFailure can put the server's code
                // in the "status" entry.
                status = cp_response.getStatus();
                if (cp_response.getStatus() == 0) {
                    notifySuccess();
                } else {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] Changepassword not succ: " + String.valueOf(cp_response.getStatus()));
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
        msg.what = 1003;
        msg.arg1 = 10032;
        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_Changepassword");
        // The receiver tells a server rejection (its code) from an exception (-1) by this value.
        bundle.putInt("status", status);
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    private void notifySuccess() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 10031;
        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_Changepassword");
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    /**
     * Removes only the request Runnable, then quits the looper. If this is called from inside
     * run(), that run finishes first.
     */
    public void stopThread() {
        if (workerHandler != null)
            workerHandler.removeCallbacks(request);
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    /**
     * Posts the request once; after stopThread() the looper is gone and the post has no effect.
     */
    public void start() {
        workerHandler.post(request);
    }
}
