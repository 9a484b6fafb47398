/*
 * Asks the device-management service to unregister a registration id on a background
 * HandlerThread. start() posts the request Runnable, which executes a QueryExecutor built from the
 * id with the shared dmConfig. It sends 1004 with arg1 10047 on status 0, or 10048 otherwise, each
 * with a "message" string. It sends 1002 with arg1 100213 when the exception text names
 * CertPathValidatorException. Each notify method stops the worker thread before sending.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.api.Constants;
import app.api.model.SyncTimeResponse;
import app.request.QueryExecutor;

import com.teltario.aicam.aicam_android.AiCamManager;

public class UnregisterDeviceTask {
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Taken from the singleton at field initialisation, so dmConfig must be set before this task
     * is constructed.
     */
    public Constants session = AiCamManager.getInstance().dmConfig;
    /**
     * Sent to the service as it is given; null or empty values are not checked here.
     */
    private String registrationId;


    public UnregisterDeviceTask(Handler handler, String id) {
        replyHandler = handler;
        registrationId = id;

        workerThread = new HandlerThread("Unregisterdevice");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable request = new Runnable() {
        @Override
        public void run() {
            try {
                QueryExecutor dmRequest = new QueryExecutor(registrationId);
                // A response of another type makes the cast throw, and the catch reports that as a
                // failure.
                SyncTimeResponse response = (SyncTimeResponse) dmRequest.execute(session);

                if (response.getStatus() == 0) {
                    notifySuccess();
                } else {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] Unregisterdevice not succ: " + String.valueOf(response.getStatus()));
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

    /**
     * Certificate-path errors get no Bundle, only what and arg1.
     */
    private void notifyCertError() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;
        replyHandler.sendMessage(msg);
    }


    /**
     * Sent both for a non-zero status and for any exception not matched as a certificate error;
     * the Bundle does not say which one occurred.
     */
    private void notifyFailure() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10048;
        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_Unregisterdevice");
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    private void notifySuccess() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10047;
        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_Unregisterdevice");
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    /**
     * Clears every queued callback, then quits the looper; a run() in progress finishes first.
     */
    public void stopThread() {
        if (workerHandler != null)
            workerHandler.removeCallbacksAndMessages(null);
        if (workerThread != null)
            workerThread.quit();
    }

    /**
     * Posts the request once; after stopThread() the post has no effect.
     */
    public void start() {
        workerHandler.post(request);
    }
}
