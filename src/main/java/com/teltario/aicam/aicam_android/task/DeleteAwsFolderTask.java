/*
 * Deletes the cloud folder of the current device, identified by currentDeviceKey, on a background
 * thread. The folder id comes from one of two sources. For a device of type "1", it is the
 * folderid stored under that key in the profile's V2 object. Otherwise it is the pendingSsid value
 * for the key. A null or empty id is treated as nothing to delete and reported as success. A
 * delete status of 0 is success; anything else, or an exception, gives a failure reply, or a
 * certificate error reply when the exception text names CertPathValidatorException. Each reply
 * stops the worker thread.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.api.client.request.DeleteFolderRequest;
import app.cloud.xml.RemoveResponse;
import com.teltario.aicam.aicam_android.AiCamManager;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAwsFolderTask {
    private AiCamManager appState = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    protected ApiConstants apiConfig;

    public DeleteAwsFolderTask(Handler replyHandler) {
        this.replyHandler = replyHandler;
        this.appState = AiCamManager.getInstance();

        apiConfig = appState.engineConfig;

        workerThread = new HandlerThread("DeleteAWSfolder");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable deleteTask = new Runnable() {
        @Override
        public void run() {
            try {
                final String fid;
                String deviceKey = appState.currentDeviceKey;
                // Looked up before the type is known; it is used only for devices that are not of
                // type "1".
                String deviceId = appState.pendingSsid.get(deviceKey);
                // Type "1": the folder id is looked up in the V2 profile
                if (appState.deviceEntityMap.containsKey(deviceKey) && "1".equals(appState.deviceEntityMap.get(deviceKey).getDeviceType())) {
                    fid = findFolderId();
                } else {
                    String devType = "";
                    String entityKey;
                    // When the key is not an entity map key, every entity is scanned for one whose
                    // own device key matches.
                    Set<String> keys = appState.deviceEntityMap.keySet();
                    for(
                            Iterator<String> it = keys.iterator();
                            it.hasNext();)
                    {
                        entityKey = it.next();
                        if (appState.deviceEntityMap.get(entityKey).getDeviceKey().equals(deviceKey)) {
                            // The loop does not stop at a match, so the last matching entity
                            // decides the type; a null type counts as "0".
                            devType = appState.deviceEntityMap.get(entityKey).getDeviceType() == null ? "0" : appState.deviceEntityMap.get(entityKey).getDeviceType();
                        }
                    }

                    // With no matching entity devType stays "", so the pendingSsid value is used.
                    if (devType.equals("1")) {
                        fid = findFolderId();
                    } else {
                        fid = deviceId;
                    }
                }
                // For example, a type "1" device with no V2 entry yields "" and takes the success
                // branch without any request.
                if(fid != null && fid.length() > 0) {
                    DeleteFolderRequest req = new DeleteFolderRequest(fid, false);
                    RemoveResponse resp = (RemoveResponse) req.execute(apiConfig);
                    if(resp.getStatus() == 0) {
                        sendSuccess();
                    } else {
                        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] FolderRemoveHelper not succ: " + String.valueOf(resp.getStatus()));
                        sendFailure();
                    }
                } else {
                    //No folder id, nothing to delete
                    sendSuccess();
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
        // Under what 1003, arg1 100310 marks a failed delete and 10039 a successful one; neither
        // bundle carries a task name or status.
        reply.arg1 = 100310;
        Bundle reData = new Bundle();
        reData.putString("message", "FAIL_DeleteAWSfolder");
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    private void sendSuccess() {
        stop();
        Message reply = Message.obtain();
        reply.what = 1003;
        reply.arg1 = 10039;
        Bundle reData = new Bundle();
        reData.putString("message", "SUCC_DeleteAWSfolder");
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    // ---------------------------
    // Private Methods
    // ---------------------------
    private String findFolderId() {
        // Stays "" when V2 has no entry for the device or the JSON cannot be read, which the
        // caller treats as nothing to delete.
        String fid = "";
        String deviceId = appState.currentDeviceKey;
        try {
            // A profile without a V2 object throws JSONException here, which is caught below.
            JSONObject v2 = appState.profileJson.getJSONObject("V2");
            if(v2.has(deviceId)) {
                JSONObject device = v2.getJSONObject(deviceId);
                fid = device.getString("folderid");
            }
        } catch(JSONException err) {
            Log.e("AiCam_Debug", "[" + DeleteAwsFolderTask.class.getSimpleName() + "] " + err.toString());
        }
        return fid;
    }

    // ---------------------------
    // Public Methods
    // ---------------------------
    /**
     * Stop and clean up task related resources.
     */
    public void stop() {
        if(workerHandler != null) {
            // Removes the delete job if it is still queued.
            workerHandler.removeCallbacks(deleteTask);
        }
        if(workerThread != null) {
            workerThread.quit();
        }

    }

    /**
     * Start delete task.
     */
    public void start() {
        // Posts the delete job; has effect only before stop() or any reply.
        workerHandler.post(deleteTask);
    }
}
