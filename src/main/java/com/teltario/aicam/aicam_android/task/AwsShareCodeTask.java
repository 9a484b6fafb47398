/*
 * Requests a share code for the current device on a dedicated background thread and reports the
 * outcome to the caller's Handler. The constructor copies the chosen user ids into plain strings
 * and starts the worker thread. start() posts the request Runnable, which picks the id to submit
 * (the pending SSID entry, or a V2 folder id read from the profile JSON), executes a SubmitRequest
 * with the shared engineConfig, and keeps the returned share code and rejected user ids. Every
 * notify method stops the worker thread before sending its Message, so start() only has an effect
 * while the thread is still running.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.xml.ShareCodeRequest2;

import com.teltario.aicam.aicam_android.AiCamManager;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.SubmitRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsShareCodeTask {
    private AiCamManager appContext = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    protected ApiConstants session;
    private List<String> userIds; // user ids that to be shared
    /**
     * Set only when a successful response lists rejected ids and stays null otherwise; both notify
     * methods then send an empty list under "invalidUserids".
     */
    private ArrayList<CharSequence> invalidUserIds;
    /**
     * Filled only on a status-0 response; a null share code from the server is stored as "" so the
     * Bundle never gets a null string.
     */
    private String shareCode;

    /* AwsShareCodeTask: requests a share code for the current device. */
    public AwsShareCodeTask(Handler handler, ArrayList<CharSequence> mMemberChosenList) {
        replyHandler = handler;
        appContext = AiCamManager.getInstance();
        session = appContext.engineConfig;
        // mMemberChosenList must be non-null. An empty list gives an empty userIds, which is
        // passed to SubmitRequest as it is.
        userIds = new ArrayList<>(mMemberChosenList.size());
        for (CharSequence userId : mMemberChosenList) {
            userIds.add(userId.toString());
        }
        // The thread is started before getLooper() is called, because getLooper() returns a looper
        // only for a running thread.
        workerThread = new HandlerThread("SetAWSsharecode");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable request = new Runnable() {
        @Override
        public void run() {
            try {
                // Default id: the pendingSsid value for the current device key, or null if there
                // is none. It is replaced only when a V2 flag of "1" is found.
                String deviceId = appContext.pendingSsid.get(appContext.currentDeviceKey);
                String error_flag = "";
                // There are two lookups. If there is a direct entry under currentDeviceKey, only
                // its flag is checked ("1".equals also handles a null flag). Otherwise every entry
                // is scanned for one whose getDeviceKey() matches.
                if (appContext.deviceEntityMap.containsKey(appContext.currentDeviceKey)
                        && "1".equals(appContext.deviceEntityMap.get(appContext.currentDeviceKey).getV2Flag())) {
                    deviceId = findFolderId();
                } else {
                    for (String k: appContext.deviceEntityMap.keySet()) {
                        if (appContext.deviceEntityMap.get(k).getDeviceKey()
                                .equals(appContext.currentDeviceKey)) {
                            // A null flag counts as "0". If several entries match, the last one in
                            // iteration order decides the flag.
                            error_flag = (appContext.deviceEntityMap.get(k).getV2Flag() == null) ? "0" : appContext.deviceEntityMap.get(k).getV2Flag();
                        }
                    }
                    // Example: no direct entry, a scanned entry matches with flag "1", so the
                    // folder id replaces the SSID. With a null flag, error_flag is "0" and the
                    // SSID is kept.
                    if (error_flag.equals("1")) {
                        deviceId = findFolderId();
                    }
                }

                String accessType = "1";
                String fileName = "AiCAM_Camera";

                SubmitRequest sRequest = new SubmitRequest(accessType, deviceId, fileName, "1", userIds );
                // If the response is not a ShareCodeRequest2, the cast throws. The catch below
                // reports that as an ordinary failure.
                ShareCodeRequest2 sResponse = (ShareCodeRequest2) sRequest.execute(session);
                if (sResponse.getStatus() == 0) {
                    // built but never logged
                    String shareCodeText = "SetAWSsharedcode Sharecode: " + sResponse.getShareCode();
                    String sharedSizeText = "SetAWSsharedcode Shareforuserid size: " + sResponse.getShareForUserIds().size();
                    String invalidSizeText = "SetAWSsharedcode getInvaliduseridList size: "+ ((sResponse.getInvalidUserIds() != null) ? sResponse.getInvalidUserIds().size() : 0);

                    shareCode = (sResponse.getShareCode() != null) ? sResponse.getShareCode() : "";
                    List<String> invalidIds = sResponse.getInvalidUserIds();
                    if (invalidIds != null) {
                        ArrayList<CharSequence> notSharedIds = new ArrayList<>(invalidIds.size());
                        // Copied into an ArrayList<CharSequence> because
                        // Bundle.putCharSequenceArrayList accepts only that type.
                        notSharedIds.addAll(invalidIds);
                        invalidUserIds = notSharedIds;
                    }
                    notifySuccess();
                } else {
                    Log.e("AiCam_Debug",
                            "[" + this.getClass().getSimpleName() + "] SetAWSsharedcode not succ: "
                                    + String.valueOf(sResponse.getStatus()));
                    notifyFailure();
                }
            } catch (Exception ex) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + ex.toString());
                // Certificate-path failures are recognised by the class name appearing in the
                // exception text. They get a separate message, 1002 with arg1 100213, and no
                // Bundle.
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
        msg.arg1 = 100330;
        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_SetAWSsharecode");
        // The empty-list fallback means receivers always find the "invalidUserids" key holding a
        // non-null list.
        bundle.putCharSequenceArrayList("invalidUserids", (invalidUserIds != null) ? invalidUserIds : new ArrayList<CharSequence>());
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    private void notifySuccess() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100329;
        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_SetAWSsharecode");
        bundle.putString("awsSharecode", shareCode);
        bundle.putCharSequenceArrayList("invalidUserids", (invalidUserIds != null) ? invalidUserIds : new ArrayList<CharSequence>());
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    /* Find the folderId of the current device in the V2 profile */
    private String findFolderId() {
        String deviceId = "";
        try {
            // If "V2" is missing, getJSONObject throws JSONException, which is logged here, and
            // the method returns "". If the device key is absent, it also returns "". A null
            // profileJson is not caught here; it reaches run()'s catch and is reported as a
            // failure.
            JSONObject jfilelist = appContext.profileJson.getJSONObject("V2");
            if (jfilelist.has(appContext.currentDeviceKey)) {
                deviceId = jfilelist.getJSONObject(appContext.currentDeviceKey).getString("folderid");
            }
        } catch (JSONException ex) {
            Log.e("AiCam_Debug",
                    "[" + AwsShareCodeTask.class.getSimpleName() + "] " + ex.toString());
        }
        return deviceId;
    }

    /**
     * Clears every pending callback on the worker handler, then quits the looper. When this is
     * called from inside the running request, the current run() still finishes and only queued
     * work is dropped.
     */
    public void stopThread() {
        if (workerHandler != null)
            workerHandler.removeCallbacksAndMessages(null);
        if (workerThread != null)
            workerThread.quit();
    }

    /**
     * Posts the single request; call it once, before any stopThread().
     */
    public void start() {
        workerHandler.post(request);
    }
}
