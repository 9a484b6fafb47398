/*
 * Creates a folder in the cloud under parentFolderId on a background thread and reports the result
 * to the caller's Handler. When no folder name is given, the job first fetches the sync folder id
 * and uses that id as the name. It also writes the id into the shared engine config. On success
 * the created folder's id is stored in AiCamManager.pendingDeviceId, where other code can read it
 * after the success reply. Failures, including exceptions, send a failure reply, or a certificate
 * error reply when the exception text names CertPathValidatorException. Each reply stops the
 * worker thread.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.exception.ApiException;
import app.cloud.api.client.request.CreateFolderRequest;
import app.cloud.api.client.request.GetSyncFolderRequest;
import app.cloud.sdk.api.model.IdResponse;
import com.teltario.aicam.aicam_android.AiCamManager;

public class CreateFavoriteFolderTask {
    /**
     * Shared app state, read for the API config and written with the new folder id.
     */
    private AiCamManager appState = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    protected ApiConstants apiConfig;

    private String taskName;
    private String folderName;
    private String folderPrefix;
    protected String parentFolderId;
    private int status = 999;

    public CreateFavoriteFolderTask(Handler replyHandler, String taskName, String folderName, String folderPrefix, String parentFolderId) {
        this.replyHandler = replyHandler;
        this.appState = AiCamManager.getInstance();
        this.taskName = taskName;

        apiConfig = appState.engineConfig;

        this.folderName = folderName;
        this.folderPrefix = folderPrefix;
        this.parentFolderId = parentFolderId;

        workerThread = new HandlerThread("CreateFavoritefolder");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable createTask = new Runnable() {
        @Override
        public void run() {
            try {
                //If the folder name is empty, fetch the sync folder and use it as folder name
                if((folderName == null || folderName.length() == 0)) {
                    // This local status shadows the field, so a failed sync folder fetch never
                    // reaches the failure reply's status value.
                    int status = fetchSyncFolder();
                    if(status == 0) {
                        // If the fetch fails, folderName stays null or empty and the create
                        // request is still sent with it.
                        folderName = apiConfig.mySyncFolderId;
                    }
                }
                CreateFolderRequest req = new CreateFolderRequest(folderName, folderPrefix, parentFolderId);
                IdResponse resp = (IdResponse) req.execute(apiConfig);
                // A failure reply reports this status; it stays 999 if an exception came first.
                status = resp.getStatus();
                if(status == 0) {
                    // Written before the success reply is sent, so the receiver can read the new
                    // id when the reply arrives.
                    appState.pendingDeviceId = String.valueOf(resp.getId());
                    sendSuccess();
                } else {
                    sendFailure();
                }
            } catch (Exception err) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + err.toString());

                if(err.toString().contains("CertPathValidatorException")) {
                    sendCertError();
                } else {
                    sendFailure();
                }
            }
        }
    };

    /**
     * Fetches the sync folder.
     * 需要在 Create Folder Api 之前先取得一個 root folder name
     */
    private Integer fetchSyncFolder() {
        // Collects the log text for the failing paths only.
        StringBuilder msg = new StringBuilder();
        try {
            GetSyncFolderRequest req = new GetSyncFolderRequest();
            IdResponse resp = (IdResponse) req.execute(apiConfig);

            if(resp.getStatus() == 0) {
                // Writes into the shared engine config, so any code using the same config object
                // sees this sync folder id.
                apiConfig.mySyncFolderId = String.valueOf(resp.getId());
            } else {
                msg.append("Get sync folder fail, status:").append(resp.getStatus());
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + msg.toString());
            }
            // Returns the API status, with 0 meaning success, for the caller to compare.
            return resp.getStatus();
        } catch (ApiException err) {
            msg.append("Get sync folder error:").append((err.getMessage()==null?"":err.getMessage()));
            Log.e("AiCam_Debug", "[" + CreateFavoriteFolderTask.class.getSimpleName() + "] " + msg.toString(), err);
            // An ApiException gives its own status. Other exceptions propagate to the job's catch
            // block and end in a failure or certificate reply.
            return err.status;
        }
    }

    // ---------------------------
    // Private Methods
    // ---------------------------
    /**
     * Create failure reply message and send it to the reply handler.
     */
    private void sendCertError() {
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
        // Under what 1003, arg1 10038 marks a failed create and 10037 a successful one.
        reply.arg1 = 10038;
        Bundle reData = new Bundle();
        reData.putString("message", "FAIL_CreateFavoritefolder");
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
        reply.arg1 = 10037;
        Bundle reData = new Bundle();
        reData.putString("message", "SUCC_CreateFavoritefolder");
        reData.putString("taskname", taskName);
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
            // Drops the create job if it has not started yet.
            workerHandler.removeCallbacks(createTask);
        }

        if(workerThread != null) {
            workerThread.quit();
        }
    }

    /**
     * Start create folder task.
     */
    public void start() {
        // Posts the job to the worker thread; has effect only before stop() or any reply.
        workerHandler.post(createTask);
    }
}
