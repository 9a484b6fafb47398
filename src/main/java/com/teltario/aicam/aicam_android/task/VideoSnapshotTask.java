/*
 * Downloads a snapshot bitmap for one file id on a worker thread and posts it, together with the
 * id, to resultHandler. The constructor parses the id and starts the worker. start() posts
 * fetchTask, which loads the image through the shared engine config. Both the success and failure
 * paths stop the worker, so an instance handles one request.
 */
package com.teltario.aicam.aicam_android.task;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.ImageLoader;

public class VideoSnapshotTask {
    private long fileId;
    protected ApiConstants client = null;
    protected Bitmap snapshot = null;
    private Handler resultHandler = null;
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;

    private Runnable fetchTask = new Runnable() {
        public void run() {
            try {
                ImageLoader loader = new ImageLoader(fileId, true);
                // This sets extraQuery on the shared engineConfig, so it also applies to any
                // other request that uses that config.
                client.extraQuery = "&fss=3";
                snapshot = loader.loadBitmap(client);
                sendSuccess();
            } catch (Exception e) {
                onFailure();
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
            }
        }
    };

    public VideoSnapshotTask(Handler resultHandler, String fileId) {
        this.resultHandler = resultHandler;
        // A non-numeric id throws NumberFormatException here, before any worker thread is created.
        this.fileId = Long.parseLong(fileId);
        this.client = AiCamManager.getInstance().engineConfig;

        workerThread = new HandlerThread("GetVideoSnapshot");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private void onFailure() {
        stop();

    }

    private void sendSuccess() {
        stop();

        Message msg = Message.obtain();

        msg.what = 1002;
        msg.arg1 = 10021;

        Bundle bundle = new Bundle();
        bundle.putString("message", "GET_SUCC");
        // The id is echoed back as a string so the receiver can tell which request this bitmap
        // answers when several tasks share one handler.
        bundle.putString("fileId", String.valueOf(fileId));
        bundle.putParcelable("snapshot", snapshot);

        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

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
