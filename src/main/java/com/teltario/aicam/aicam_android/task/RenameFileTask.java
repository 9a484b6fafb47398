/*
 * Renames a remote file through the cloud client taken from AiCamManager's engineConfig, and runs
 * the request on its own HandlerThread. The constructor stores the old and new names and starts
 * the worker. start then posts renameTask, which executes a RenameRequest and reports success,
 * failure or a certificate error to resultHandler. Each result calls release before sending its
 * message, which clears the worker's queue and quits its looper.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.request.RenameRequest;
import app.cloud.xml.XmlResponse;
import com.teltario.aicam.aicam_android.AiCamManager;

public class RenameFileTask {
    private Handler resultHandler;
    private String taskName;
    protected String oldName, newName;
    /**
     * The client is read once when the task is built, so a later change to engineConfig does not
     * reach this task.
     */
    protected ApiConstants client;
    private HandlerThread workThread;
    private Handler workHandler;

    public RenameFileTask(Handler resultHandler, String strTaskName, String strOldName, String strNewName) {
        this.resultHandler = resultHandler;
        taskName = strTaskName;
        client = AiCamManager.getInstance().engineConfig;
        oldName = strOldName;
        newName = strNewName;

        workThread = new HandlerThread("RenameFile");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());

    }

    /**
     * A response status of 0 is success, and any other status is a failure. An exception whose
     * text contains CertPathValidatorException, the exception that reports a failed
     * certificate-chain check, is sent as a certificate error; every other exception is sent as a
     * rename failure.
     */
    private Runnable renameTask = new Runnable() {
        @Override
        public void run() {

            try {
                RenameRequest reqRenameFile = new RenameRequest(oldName, false, false, newName);
                XmlResponse renameResult = reqRenameFile.execute(client);
                if (renameResult.getStatus() == 0)
                    notifyRenameSucceeded();
                else {
                    notifyRenameFailed();
                }
            }catch(Exception e){
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() +"] " + e.toString());
                if (e.toString().contains("CertPathValidatorException")){
                    notifyCertError();
                }else{
                    notifyRenameFailed();
                }
            }
        }
    };

    /**
     * Posts renameTask to the worker. After release has quit the looper, the post is not run.
     */
    public void start(){
        workHandler.post(renameTask);
    }

    private void notifyRenameFailed() {
        release();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100328;
        Bundle data = new Bundle();
        data.putString("message", "FAIL_RenameFile");
        data.putString("taskname", taskName);
        msg.setData(data);
        resultHandler.sendMessage(msg);
    }

    private void notifyRenameSucceeded() {
        release();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100327;
        Bundle data = new Bundle();
        data.putString("message", "SUCC_RenameFile");
        data.putString("taskname", taskName);
        msg.setData(data);
        resultHandler.sendMessage(msg);
    }

    /**
     * Uses what 1002 with arg1 100213 and sends no data bundle, unlike the rename results, which
     * use what 1003 and carry the task name.
     */
    private void notifyCertError() {
        release();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;
        resultHandler.sendMessage(msg);
    }

    public void release() {
        // Passing null removes every pending callback and message on the worker, not only
        // renameTask.
        if (workHandler != null)
            workHandler.removeCallbacksAndMessages(null);

        if (workThread != null){
            workThread.quit();
        }
    }

}
