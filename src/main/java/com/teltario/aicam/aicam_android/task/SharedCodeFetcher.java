/*
 * Requests a share code for the current device's folder on a private worker thread. The task takes
 * the folder id from session.pendingSsid by currentDeviceKey, or from profileJson's "V2" section
 * when the device's flag is "1", and sends a LoginRequest with it. The share code goes to the
 * caller's Handler with what 1003 and arg1 100319. Failure uses 100320, and a certificate error
 * uses what 1002 with 100213. Every report releases the worker first, so an instance runs once.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.aicam.aicam_android.AiCamManager;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.LoginRequest;
import app.cloud.xml.ShareCodeResponse;

public class SharedCodeFetcher {
    private Handler handler;
    private HandlerThread thread;
    private Handler workerHandler;

    protected ApiConstants apiClient;
    private AiCamManager session = null;
    private String awsSharecode;

    public SharedCodeFetcher(Handler handler){
        this.handler = handler;
        this.session = AiCamManager.getInstance();
        this.apiClient = session.engineConfig;

        thread = new HandlerThread("GetAWSsharedcode");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private Runnable fetchSharecodeTask = new Runnable() {
        @Override
        public void run() {
            try {
                // pendingSsid is filled by FolderListFetcher's sync task. ArrayMap.get gives null
                // when the key is absent.
                String folderId = session.pendingSsid.get(session.currentDeviceKey);
                // Devices flagged "1" take their folder id from the "V2" profile section.
                if (session.deviceEntityMap.containsKey(session.currentDeviceKey) && "1".equals(session.deviceEntityMap.get(session.currentDeviceKey).getV2Flag())) {
                    folderId = resolveFolderId();
                }
                else {
                    // When the device isn't a direct key, or its flag isn't "1", entries are
                    // scanned by their own device key instead. A null flag counts as "0", and the
                    // last match wins.
                    Iterator<String> it = session.deviceEntityMap.keySet().iterator();
                    String dvizsel = "";
                    while (it.hasNext()) {
                        String key = it.next();
                        if (session.deviceEntityMap.get(key).getDeviceKey().equals(session.currentDeviceKey)) {
                            dvizsel = session.deviceEntityMap.get(key).getV2Flag()==null ? "0" : session.deviceEntityMap.get(key).getV2Flag();
                        }
                    }

                    if (dvizsel.equals("1")) {
                        folderId = resolveFolderId();
                    }
                }

                // The chosen folder id goes in as is, so it may be null, or empty when
                // resolveFolderId finds nothing.
                LoginRequest req = new LoginRequest("1", folderId, "AiCAM_Camera");
                ShareCodeResponse resp = (ShareCodeResponse) req.execute(apiClient);

                if (resp.getStatus() == 0) {
                    String shareCodeMessage = "[" + this.getClass().getSimpleName() + "] " +  "GetAWSsharedcode Sharecode: " + resp.getShareCode();
                    String userIdsMessage = "[" + this.getClass().getSimpleName() + "] " +  "GetAWSsharedcode Shareforuserid size: " + resp.getShareForUserIds().size();
                    // A null share code becomes "", so the success bundle always holds a string.
                    SharedCodeFetcher.this.awsSharecode = resp.getShareCode() != null ? resp.getShareCode() : "";
                    SharedCodeFetcher.this.sendSuccess();
                }
                else {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " +  "GetAWSsharedcode not succ: " + String.valueOf(resp.getStatus()));
                    SharedCodeFetcher.this.sendFailure();
                }
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                if (e.toString().contains("CertPathValidatorException")) {
                    SharedCodeFetcher.this.sendCertError();
                }
                else {
                    SharedCodeFetcher.this.sendFailure();
                }
            }
        }
    };

    private void sendCertError(){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;

        this.handler.sendMessage(msg);
    }

    private void sendSuccess(){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100319;

        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_GetAWSsharedcode");
        bundle.putString("awsSharecode", awsSharecode);
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    private void sendFailure(){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100320;

        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_GetAWSsharedcode");
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    /**
     * Returns "" when "V2" is missing, when it has no entry for currentDeviceKey, or when that
     * entry lacks "folderid".
     */
    private String resolveFolderId(){
        String fid = "";

        try {
            JSONObject v2Obj = session.profileJson.getJSONObject("V2");
            if (v2Obj.has(session.currentDeviceKey)) {
                fid = v2Obj.getJSONObject(session.currentDeviceKey).getString("folderid");
            }
        } catch (JSONException exception) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + exception.toString());
        }

        return fid;
    }

    /**
     * Removes queued runnables and quits the looper; the send methods call this before posting a
     * result.
     */
    public void release(){
        if(workerHandler != null){
            workerHandler.removeCallbacksAndMessages(null);
        }

        if(thread != null){
            thread.quit();
        }
    }

    public void start(){
        workerHandler.post(fetchSharecodeTask);
    }
}
