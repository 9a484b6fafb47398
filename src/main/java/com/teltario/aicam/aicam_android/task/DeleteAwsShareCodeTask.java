/*
 * Deletes the share code of the current device, identified by currentDeviceKey, on a background
 * thread. The folder id is chosen the same way as for folder deletion. For a device of type "1",
 * it is the folderid under the device's key in the profile's V2 object. Otherwise it is the
 * pendingSsid value for the key. A null or empty id is reported as success without any request.
 * Otherwise a status of 0 from DeleteShareCodeRequest is success; anything else, or an exception,
 * gives a failure reply, or a certificate error reply when the exception text names
 * CertPathValidatorException. Each reply stops the worker thread.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.api.client.request.DeleteShareCodeRequest;
import app.cloud.xml.DeleteShareCodeResponse;
import com.teltario.aicam.aicam_android.AiCamManager;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAwsShareCodeTask {
    private AiCamManager appState = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    protected ApiConstants apiConfig;

    public DeleteAwsShareCodeTask(Handler replyHandler) {
        this.replyHandler = replyHandler;
        this.appState = AiCamManager.getInstance();

        apiConfig = appState.engineConfig;

        workerThread = new HandlerThread("DeleteAWSsharecode");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable deleteTask = new Runnable() {
        @Override
        public void run() {
            try {
                final String fid;
                String deviceKey = appState.currentDeviceKey;
                // Fetched before the type is known; used only when the device is not of type "1".
                String deviceId = appState.pendingSsid.get(deviceKey);
                // Type "1": the folder id is looked up in the V2 profile
                if (appState.deviceEntityMap.containsKey(deviceKey) && "1".equals(appState.deviceEntityMap.get(deviceKey).getDeviceType())) {
                    fid = findFolderId();
                } else {
                    String devType = "";
                    String entityKey;
                    // Fallback when currentDeviceKey is not a map key: each entity whose own
                    // device key matches sets the type.
                    Set<String> keys = appState.deviceEntityMap.keySet();
                    for(
                            Iterator<String> it = keys.iterator();
                            it.hasNext();)
                    {
                        entityKey = it.next();
                        if (appState.deviceEntityMap.get(entityKey).getDeviceKey().equals(deviceKey)) {
                            // With several matches the last one wins, because the loop never
                            // breaks; a null type becomes "0".
                            devType = appState.deviceEntityMap.get(entityKey).getDeviceType() == null ? "0" : appState.deviceEntityMap.get(entityKey).getDeviceType();
                        }
                    }

                    // No match leaves devType as "", so the pendingSsid value becomes the id.
                    if (devType.equals("1")) {
                        fid = findFolderId();
                    } else {
                        fid = deviceId;
                    }
                }
                // Covers a null pendingSsid value and the "" from findFolderId alike, both
                // reported as success.
                if(fid != null && fid.length() > 0) {
                    DeleteShareCodeRequest req = new DeleteShareCodeRequest("0", fid);
                    DeleteShareCodeResponse resp = (DeleteShareCodeResponse) req.execute(apiConfig);
                    if(resp.getStatus() == 0) {
                        sendSuccess();
                    } else {
                        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] DeleteShareCodeHelper not succ: " + String.valueOf(resp.getStatus()));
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
        // Under what 1003, arg1 100312 marks a failed share code delete and 100311 a successful
        // one.
        reply.arg1 = 100312;
        Bundle reData = new Bundle();
        reData.putString("message", "FAIL_DeleteAWSsharecode");
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    private void sendSuccess() {
        stop();
        Message reply = Message.obtain();
        reply.what = 1003;
        reply.arg1 = 100311;
        Bundle reData = new Bundle();
        reData.putString("message", "SUCC_DeleteAWSsharecode");
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    // ---------------------------
    // Private Methods
    // ---------------------------
    private String findFolderId() {
        // Returned as "" when the profile holds no V2 entry for the device or its JSON fails to
        // parse.
        String fid = "";
        String deviceId = appState.currentDeviceKey;
        try {
            // A profile without V2 makes this throw JSONException, which is logged and caught.
            JSONObject v2 = appState.profileJson.getJSONObject("V2");
            if(v2.has(deviceId)) {
                JSONObject device = v2.getJSONObject(deviceId);
                fid = device.getString("folderid");
            }
        } catch(JSONException err) {
            Log.e("AiCam_Debug", "[" + DeleteAwsShareCodeTask.class.getSimpleName() + "] " + err.toString());
        }
        return fid;
    }

    /**
     * Stop and clean up task related resources.
     */
    public void stop() {
        if(workerHandler != null) {
            // Drop every pending job of the worker thread
            workerHandler.removeCallbacksAndMessages(null);
        }
        if(workerThread != null) {
            // Called from each reply path on the worker thread itself, so the thread ends once the
            // current job returns.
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
