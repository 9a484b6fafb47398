/*
 * Runs one cloud file copy on its own background thread and reports the result to the caller's
 * Handler as a Message. The constructor takes the API config from the shared AiCamManager and
 * starts a HandlerThread. start() posts the copy job, which sends CopyFileRequest with sourcePath
 * and destPath. Status 0 gives a success reply carrying the new file id. Any other status, or an
 * exception, gives a failure reply, except exception text naming CertPathValidatorException, which
 * gives a certificate error reply. Every reply path calls stop() first, so the worker thread quits
 * after one reply.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.api.client.request.CopyFileRequest;
import app.cloud.xml.CopyFileResponse;
import com.teltario.aicam.aicam_android.AiCamManager;

public class CopyFileTask {
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    protected ApiConstants apiConfig;

    private String taskName;
    private String sourcePath;
    private String destPath;
    private String favFileId;
    /**
     * Stays 999 when the request throws before a response arrives, so that failure reply reports
     * "999".
     */
    private int status = 999;

    public CopyFileTask(Handler replyHandler, String taskName, String sourcePath, String favFolderId) {
        this.replyHandler = replyHandler;
        this.taskName = taskName;
        this.sourcePath = sourcePath;
        // The favFolderId argument becomes the copy destination.
        this.destPath = favFolderId;

        apiConfig = AiCamManager.getInstance().engineConfig;

        workerThread = new HandlerThread("CopyFile");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable copyTask = new Runnable() {
        @Override
        public void run() {
            try {
                CopyFileRequest req = new CopyFileRequest(sourcePath, destPath);
                CopyFileResponse resp = (CopyFileResponse) req.execute(apiConfig);
                status = resp.getStatus();
                if(status == 0) {
                    favFileId = resp.getFileId();
                    sendSuccess();
                } else {
                    sendFailure();
                }
            } catch (Exception err) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + err.toString());

                // The match is on the exception's toString text, so only an exception whose class
                // name or message contains this text takes the certificate path.
                if(err.toString().contains("CertPathValidatorException")) {
                    sendCertError();
                } else {
                    sendFailure();
                }
            }
        }
    };

    /**
     * Create failure reply message and send it to the reply handler.
     */
    private void sendCertError() {
        // This runs on the worker thread, so quitting its looper here lets the current job finish
        // and then ends the thread.
        stop();
        Message reply = Message.obtain();
        reply.what = 1002;
        reply.arg1 = 100213;
        replyHandler.sendMessage(reply);
    }
    private void sendFailure() {
        stop();
        Message reply = Message.obtain();
        reply.what = 1003;
        // Under what 1003, arg1 10036 marks a failed copy and 10035 a successful one; the failure
        // bundle carries status as text.
        reply.arg1 = 10036;
        Bundle reData = new Bundle();
        reData.putString("message", "FAIL_CopyFile");
        reData.putString("taskname", taskName);
        reData.putString("status", String.valueOf(status));
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    /**
     * Create success reply message and send it to the reply handler.
     */
    private void sendSuccess() {
        stop();
        Message reply = Message.obtain();
        reply.what = 1003;
        reply.arg1 = 10035;
        Bundle reData = new Bundle();
        reData.putString("message", "SUCC_CopyFile");
        reData.putString("taskname", taskName);
        reData.putString("fav_fileId", favFileId);
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    // ---------------------------
    // Public Methods
    // ---------------------------
    /**
     * Stop and clean up task related resources.
     */
    public void stop() {

        if(workerHandler != null) {
            // Removes the copy job if it is still queued, so stop() before the job runs cancels
            // it.
            workerHandler.removeCallbacks(copyTask);
        }

        if(workerThread != null) {
            workerThread.quit();
        }

    }

    /**
     * Start copy task.
     */
    public void start() {
        // Needs a live worker thread, so it has effect only before stop() or any reply.
        workerHandler.post(copyTask);
    }
}
