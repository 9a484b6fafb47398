/*
 * Sends a SetOfflineNotification request carrying a token to the device-management service on a
 * background HandlerThread. start() posts the request Runnable, which executes a ReportExecutor
 * built from the token. It answers with 1004 and arg1 100414 on status 0, or 100415 otherwise. It
 * sends 1002 with arg1 100213 when the exception text names CertPathValidatorException. Each
 * notify method stops the worker thread before sending.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.api.Constants;
import app.api.model.SetOfflineNotificationResponse;
import app.request.ReportExecutor;

import com.teltario.aicam.aicam_android.AiCamManager;

public class OfflineNotificationTask {
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Read from the singleton during field initialisation, before the constructor body runs, so
     * dmConfig must already be set when the task is created.
     */
    public Constants session = AiCamManager.getInstance().dmConfig;
    /**
     * Passed as it is to ReportExecutor; this class neither checks nor changes it.
     */
    private String token;


    public OfflineNotificationTask(Handler handler, String token) {
        replyHandler = handler;
        this.token = token;

        workerThread = new HandlerThread("SetOfflineNotification");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /* SetOfflineNotification request with the given token */
    private Runnable request = new Runnable() {
        @Override
        public void run() {
            try {
                ReportExecutor rOfflineNotification = new ReportExecutor(token);

                // A response of another type makes the cast throw, and that is reported as a
                // failure.
                SetOfflineNotificationResponse lResponse = (SetOfflineNotificationResponse) rOfflineNotification.execute(session);
                if (lResponse.getStatus() == 0) {
                    notifySuccess();
                } else {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] SetOfflineNotification not succ: " + String.valueOf(lResponse.getStatus()));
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

    /**
     * No Bundle is attached, so arg1 (100415 here, 100414 on success) is the only thing that tells
     * the outcomes apart.
     */
    private void notifyFailure() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 100415;
        replyHandler.sendMessage(msg);
    }

    private void notifySuccess() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 100414;
        replyHandler.sendMessage(msg);
    }

    /**
     * Clears everything queued on the worker handler, then quits the looper.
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
