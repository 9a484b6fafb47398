/*
 * Sends one request built from a token through the executor, against AiCamManager's dmConfig, on
 * its own HandlerThread, and reports the result to the caller's Handler. The constructor starts
 * the thread, and start() queues the runnable. The runnable's outcome chooses a success, failure
 * or certificate-error message. Each sender calls stop() first, which quits the thread, so an
 * instance serves one request.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.api.Constants;
import app.api.model.RegisterPnsResponse;
import app.api.model.XmlMessage;
import app.request.DeleteExecutor;

import com.teltario.aicam.aicam_android.AiCamManager;

public class RegpnsTask {
    private Handler handler;
    private String token;
    private HandlerThread thread;
    private Handler workerHandler;
    public Constants api;
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                XmlMessage response = (RegisterPnsResponse) new DeleteExecutor(token).execute(api);
                // Status 0 sends what 1004 with arg1 10043. Any other status is logged and sent as
                // a failure with arg1 10044.
                if (response.getStatus() == 0) {
                    sendSuccess();
                } else {
                    Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Regpns not succ: " + response.getStatus());
                    sendFailure();
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                // A certificate-path failure is recognised only from the exception text and sent
                // as what 1002, arg1 100213, with no bundle. Every other exception is reported as
                // a failure.
                if (e.toString().contains("CertPathValidatorException")) {
                    sendCertError();
                } else {
                    sendFailure();
                }
            }
        }
    };

    public RegpnsTask(Handler h, String id) {
        this.api = AiCamManager.getInstance().dmConfig;
        this.handler = h;
        this.token = id;
        this.thread = new HandlerThread("Regpns");
        this.thread.start();
        this.workerHandler = new Handler(this.thread.getLooper());
    }

    private void sendSuccess() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10043;
        Bundle data = new Bundle();
        data.putString("message", "SUCC_Regpns");
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    private void sendFailure() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1004;
        msg.arg1 = 10044;
        Bundle data = new Bundle();
        data.putString("message", "FAIL_Regpns");
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    private void sendCertError() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;
        this.handler.sendMessage(msg);
    }

    public void start() {
        this.workerHandler.post(this.runnable);
    }

    /**
     * Clears the runnable and any other pending messages, then quits the thread; start() after
     * this has no effect.
     */
    public void stop() {
        if (this.workerHandler != null) {
            this.workerHandler.removeCallbacks(this.runnable);
            this.workerHandler.removeCallbacksAndMessages(null);
        }
        if (this.thread != null) {
            this.thread.quit();
        }
    }

}
