/*
 * Runs one RemoveFileRequest for a target path against AiCamManager's engineConfig, on its own
 * HandlerThread, and reports the result to the caller's Handler. The constructor starts the
 * thread, and start() queues the runnable. The runnable's outcome chooses a success, failure or
 * certificate-error message. Each sender calls stop() first, so an instance handles a single
 * request.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.sdk.api.ApiConstants;
import storage.sdk.cloud.api.request.RemoveFileRequest;
import app.cloud.xml.RemoveResponse;

import com.teltario.aicam.aicam_android.AiCamManager;

public class RemoveFileTask {
    private Handler handler;
    protected String target;
    private String taskName;
    private HandlerThread thread;
    private Handler workerHandler;
    protected ApiConstants api;
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                RemoveFileRequest request = new RemoveFileRequest(RemoveFileTask.this.target);
                RemoveResponse response = (RemoveResponse) request.execute(RemoveFileTask.this.api);
                // Status 0 sends what 1003 with arg1 100325, and any other status sends arg1
                // 100326. Both messages carry the task name under taskname.
                if (response.getStatus() == 0) {
                    RemoveFileTask.this.sendSuccess();
                } else {
                    RemoveFileTask.this.sendFailure();
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "["+getClass().getSimpleName()+"] " + e.toString());
                // Matched on the exception text. The resulting what 1002, arg1 100213 message is
                // the same as RegpnsTask's and carries no task name.
                if (e.toString().contains("CertPathValidatorException")) {
                    RemoveFileTask.this.sendCertError();
                } else {
                    RemoveFileTask.this.sendFailure();
                }
            }
        }
    };

    public RemoveFileTask(Handler h, String path, String taskName) {
        this.handler = h;
        this.api = AiCamManager.getInstance().engineConfig;
        this.target = path;
        this.taskName = taskName;
        this.thread = new HandlerThread("RemoveFile");
        this.thread.start();
        this.workerHandler = new Handler(this.thread.getLooper());
    }

    private void sendSuccess() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100325;
        Bundle data = new Bundle();
        data.putString("message", "SUCC_RemoveFile");
        data.putString("taskname", this.taskName);
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    private void sendFailure() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100326;
        Bundle data = new Bundle();
        data.putString("message", "FAIL_RemoveFile");
        data.putString("taskname", this.taskName);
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
     * removeCallbacksAndMessages(null) drops the runnable along with anything else queued before
     * the looper quits.
     */
    public void stop() {
        if (this.workerHandler != null) {
            this.workerHandler.removeCallbacksAndMessages(null);
        }
        if (this.thread != null) {
            this.thread.quit();
        }
    }

}
