/*
 * Polls a firmware-download progress URL with password credentials on a worker thread and reports
 * the progress text to the caller's Handler. start() posts fetchTask, which calls fetchProgress.
 * fetchProgress stores the last field of the body in the progress field and returns the HTTP
 * status. A 200 status sends progress in a success Message. Any other status, or an exception,
 * sends a Request_error Message tagged with the task name. Either report quits the worker, so each
 * poll needs a new instance.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import app.util.StringUtils;
import com.teltario.aicam.aicam_android.AiCamManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FirmwareProgressFetcher {
    private AiCamManager config = null;

    private Handler handler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    private String url;
    /**
     * Stays null if the body could not be read or parsed, and a 200 status still reports success
     * with that null value.
     */
    private String progress;
    /**
     * fetchProgress declares a local of the same name, so only fetchTask writes this field.
     */
    private int responseCode;

    public FirmwareProgressFetcher(Handler handler, String fwUrl) {
        this.handler = handler;
        this.url = fwUrl;

        this.config = AiCamManager.getInstance();

        workerThread = new HandlerThread("GetFWdownloadprogress");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public void start() {
        workerHandler.post(fetchTask);
    }

    private Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                responseCode = fetchProgress(url);
                if (responseCode != 200) {
                    reportError();
                } else {
                    reportSuccess();
                }
            } catch (Exception repE) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + repE.toString());
                reportError();
            }
        }
    };

    /**
     * Returns the HTTP status; setting progress is a side effect on the field.
     */
    private int fetchProgress(String textUrl) throws IOException {
        URL url = new URL(textUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60 * 1000);
        conn.setReadTimeout(60 * 1000);
        conn.setRequestMethod("GET");

        byte[] userText = (this.config.account + ":" + this.config.password).getBytes("US-ASCII");
        String encodedString = Base64.encodeToString(userText, Base64.NO_WRAP);
        conn.addRequestProperty("Authorization", "Basic " + encodedString);

        conn.setDoInput(true);

        // A failed connect is only logged. getResponseCode then tries again, and its IOException
        // reaches fetchTask, which reports an error.
        try {
            conn.connect();
        } catch (IOException connE) {
            Log.e("AiCam_Debug", "[" + FirmwareProgressFetcher.class.getSimpleName() + "] Get Connection Error:" + connE.getMessage(), connE);
        }

        int responseCode = conn.getResponseCode();
        String statusLog = "[" + FirmwareProgressFetcher.class.getSimpleName() + "] conn status: " + responseCode;
        try {
            InputStream is = (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream());
            String resultStr = StringUtils.readStream(is);
            String resultLog = "[" + getClass().getSimpleName() + "] resultStr: " + resultStr;
            // The progress value is the last '#'-separated field of the response
            String[] tmp = resultStr.split("#");
            // split drops trailing empty fields, so "a#42#" and "a#b#42" both yield "42". A body
            // with no '#' becomes the progress as a whole.
            progress = tmp[tmp.length - 1];
            String progressLog = "[" + getClass().getSimpleName() + "] progress: " + progress;
        } catch (Exception ex) {
            // Read or parse failures are only logged, so the status code alone decides between
            // success and error.
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + ex.toString());
        } finally {
            conn.disconnect();
        }
        return responseCode;
    }

    private void reportSuccess() {
        release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10021;
        Bundle bundle = new Bundle();
        bundle.putString("message", "GET_SUCC");
        // On success the request is named under GETtaskname; reportError uses the taskname key
        // instead.
        bundle.putString("GETtaskname", "FWdownloadProgress");
        bundle.putString("progress", progress);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void reportError() {
        release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10023;
        Bundle bundle = new Bundle();
        bundle.putString("message", "Request_error");
        bundle.putString("taskname", "FWdownloadProgress");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void release() {
        if(workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if(workerThread != null) {
            workerThread.quit();
        }
    }
}
