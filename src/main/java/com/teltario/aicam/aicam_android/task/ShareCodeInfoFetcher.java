/*
 * Resolves a share code to its entry id on a private worker thread and reports the result to the
 * caller's Handler. Success carries "shareFolderid" with what 1003 and arg1 100317. Failure uses
 * arg1 100318, and a certificate error uses what 1002 with arg1 100213. The constructor captures
 * the session's engineConfig and starts the thread, and start() posts the one task. Each report
 * releases the thread first, so an instance runs once.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import app.cloud.sdk.api.ApiConstants;
import cloud.storage.client.api.request.ShareCodeInfoRequest;
import app.cloud.xml.ShareCodeInfoResponse;

public class ShareCodeInfoFetcher {

    private Handler handler;
    private HandlerThread thread;
    private Handler workerHandler;

    protected ApiConstants apiClient;
    private String shareCode;
    private String shareFolderId;

    public ShareCodeInfoFetcher(Handler handler, String code){
        this.handler = handler;
        apiClient = AiCamManager.getInstance().engineConfig;

        this.shareCode = code;

        thread = new HandlerThread("GetAWSinfobySharecode");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private Runnable fetchInfoTask = new Runnable() {
        @Override
        public void run() {
            try {
                ShareCodeInfoRequest req = new ShareCodeInfoRequest(ShareCodeInfoFetcher.this.shareCode);
                ShareCodeInfoResponse resp = (ShareCodeInfoResponse) req.execute(ShareCodeInfoFetcher.this.apiClient);
                // A response status of 0 means success; any other status is logged and reported as
                // failure.
                if (resp.getStatus() == 0) {
                    String infoMessage = "[" + this.getClass().getSimpleName() + "] " +  "GetAWSinfobySharecode shareFolderid: " + resp.getEntryId();
                    ShareCodeInfoFetcher.this.shareFolderId = resp.getEntryId();
                    ShareCodeInfoFetcher.this.sendSuccess();
                }
                else {
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " +  "GetAWSsharedcode not succ: " + String.valueOf(resp.getStatus()));
                    ShareCodeInfoFetcher.this.sendFailure();
                }
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                // The certificate failure is detected by text, so it matches a
                // CertPathValidatorException anywhere in the exception's string form.
                if (e.toString().contains("CertPathValidatorException")) {
                    ShareCodeInfoFetcher.this.sendCertError();
                }
                else {
                    ShareCodeInfoFetcher.this.sendFailure();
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
        // Quitting the worker before posting makes this instance single-use.
        this.release();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100317;

        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_GetAWSinfobySharecode");
        bundle.putString("shareFolderid", shareFolderId);
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    private void sendFailure(){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100318;

        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_GetAWSinfobySharecode");
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }


    /**
     * Drops queued runnables and quits the worker looper. After this, start() no longer runs
     * anything.
     */
    public void release(){
        if(workerHandler != null){
            workerHandler.removeCallbacksAndMessages(null);
        }

        if(thread != null){
            thread.quit();
        }
    }

    /**
     * Posts the lookup once; the request runs on the worker looper, not on the caller's thread.
     */
    public void start(){
        workerHandler.post(fetchInfoTask);
    }
}
