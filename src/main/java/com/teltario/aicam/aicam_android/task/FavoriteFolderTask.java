/*
 * Queries the cloud for entries matching a folder name and type, and records a match in the shared
 * AiCamManager.pendingDeviceId. The request Runnable executes a ScripRequest on a background
 * HandlerThread. On status 0 it clears pendingDeviceId, scans the entries for one whose folder id
 * equals folderName, stores that entry's file name and sends 1003 with arg1 10033. Otherwise it
 * sends 1003 with arg1 10034, or 1002 with arg1 100213 for certificate-path errors. The success
 * message carries no result; the value found exists only in pendingDeviceId.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.xml.FileEntry;
import app.cloud.xml.SqlQueryResponse;

import com.teltario.aicam.aicam_android.AiCamManager;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.ScripRequest;

import java.util.List;

public class FavoriteFolderTask {
    private AiCamManager appContext = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    protected ApiConstants session;
    private String folderName;
    /**
     * Passed straight to ScripRequest with folderName; it is not used anywhere else.
     */
    protected int folderType;

    public FavoriteFolderTask(Handler handler, String name, int type) {
        replyHandler = handler;
        appContext = AiCamManager.getInstance();
        folderName = name;
        folderType = type;
        session = appContext.engineConfig;
        workerThread = new HandlerThread("CheckFavoritefolder");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable request = new Runnable() {
        @Override
        public void run() {
            try {
                ScripRequest sRequest = new ScripRequest(folderName, folderType);
                SqlQueryResponse sResponse = (SqlQueryResponse) sRequest.execute(session);

                if (sResponse.getStatus() == 0) {
                    // With no matches pendingDeviceId is cleared, and the task still
                    // reports success.
                    appContext.pendingDeviceId = "";
                    // getEntries() must be non-null whenever the total is positive. If several
                    // entries match, the last one wins. Example: two entries with folder id equal
                    // to folderName leave the second one's file name.
                    if (sResponse.getTotal() > 0 ) {
                        List<FileEntry> entries = sResponse.getEntries();
                        for (FileEntry entry:entries) {
                            // A null folder id here throws. The catch then reports failure, but
                            // pendingDeviceId has already been cleared.
                            if (entry.getFolderId().equals(folderName)) {
                                appContext.pendingDeviceId = entry.getFileName();
                            }
                        }
                    }
                    notifySuccess();
                } else {
                    // The message is sent before the log line. Both steps use only the response
                    // status, so their order does not change what is reported.
                    notifyFailure();
                    Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] CheckFavoritefolder not succ: " + String.valueOf(sResponse.getStatus()));
                }
            } catch (Exception ex) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + ex.toString());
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

    /**
     * The failure Bundle holds only the message text; no status code is included.
     */
    private void notifyFailure() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 10034;
        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_CheckFavoritefolder");
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    private void notifySuccess() {
        stopThread();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 10033;
        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_CheckFavoritefolder");
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
    }

    /**
     * Removes only the request Runnable, then quits the looper; a run() already in progress
     * completes.
     */
    public void stopThread() {
        if (workerHandler != null)
            workerHandler.removeCallbacks(request);
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    /**
     * Posts the request once; call it before any stopThread().
     */
    public void start() {
        workerHandler.post(request);
    }
}
