/*
 * Fetches one page of the favorite list on a private worker thread and, when the response status
 * is 0, replaces the shared path-to-parent-id map on the application singleton. The constructor
 * captures the shared engine config and starts the worker thread. start() posts the fetch, and
 * every outcome ends in stop(), which quits that thread. On success the worker is stopped first
 * and then a message is posted to resultHandler, so the caller can drop the task once it arrives.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.FavoriteListRequest;
import app.cloud.xml.BrowseResult;
import app.cloud.xml.FileMetadata;

import java.util.Iterator;

public class FavoriteListTask {
    private Handler resultHandler = null;
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;

    private AiCamManager appState = null;
    protected ApiConstants client = null;
    protected String token = null;
    private int page;
    private int pageSize;
    private int sortOrder;
    protected int filter;

    public FavoriteListTask(Handler resultHandler, String token, int page, int pageSize, int sortOrder, int filter) {
        this.resultHandler = resultHandler;
        this.appState = AiCamManager.getInstance();
        this.client = appState.engineConfig;
        this.token = token;
        this.page = page;
        this.pageSize = pageSize;
        this.sortOrder = sortOrder;
        this.filter = filter;

        workerThread = new HandlerThread("GetFavoritelist");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Runs on the worker looper, so the blocking request holds only that thread. An exception
     * whose text contains CertPathValidatorException is routed to onCertError and any other
     * exception to onError; both of them just stop the worker.
     */
    private Runnable fetchTask = new Runnable() {
        public void run() {
            try {
                FavoriteListRequest favoriteRequest = new FavoriteListRequest(token, page, pageSize, sortOrder, filter);
                BrowseResult result = (BrowseResult) favoriteRequest.execute(client);
                if (result.getStatus() == 0) {
                    Iterator<FileMetadata> iterator = result.getFiles().iterator();

                    // A fresh map replaces the old one instead of being filled in place. A page
                    // with no files therefore leaves an empty map, and a path listed twice keeps
                    // the last parent id.
                    appState.deviceNatMap = new android.support.v4.util.ArrayMap<String, String>();
                    while (iterator.hasNext()) {
                        FileMetadata fileMetadata = iterator.next();
                        appState.deviceNatMap.put(fileMetadata.getPath(), fileMetadata.getParentId());
                    }
                    sendSuccess();
                } else {
                    onError();
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                if (e.toString().contains("CertPathValidatorException")) {
                    onCertError();
                } else {
                    onError();
                }
           }
        }
    };

    private void onCertError() {
        stop();
    }

    private void onError() {
        stop();
    }

    private void sendSuccess() {
        stop();

        Message msg = Message.obtain();

        msg.what = 1003;
        msg.arg1 = 100323;

        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_GetFavoritelist");

        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    /**
     * Drops any fetch still queued and quits the looper. A quit looper no longer runs posted work,
     * so each instance serves a single request.
     */
    public void stop() {
        if (workerHandler != null)
            workerHandler.removeCallbacksAndMessages(null);

        if (workerThread != null)
            workerThread.quit();
    }

    public void start() {
        workerHandler.post(fetchTask);
    }
}
