/*
 * Downloads a plain-text firmware list over HTTP on a worker thread and turns it into a map from
 * model key to dotted version, which is posted to resultHandler in a Bundle. The constructor
 * starts the worker, and start() posts fetchTask. fetchTask calls requestFwInfo, then sendSuccess
 * or sendError depending on the status code. requestFwInfo fills the fwVersions field, and
 * sendSuccess reads it on the same worker thread. Both senders stop the worker before posting, so
 * an instance handles one request.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class FirmwareInfoTask {
    private Handler resultHandler = null;
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private String fwUrl = "";
    private HashMap<String, String> fwVersions;

    private Runnable fetchTask = new Runnable() {
        public void run() {
            try {
                // Any status other than 200 posts an error, even when the body was parsed. An
                // exception posts an error as well.
                if (requestFwInfo(fwUrl) != HttpURLConnection.HTTP_OK) {
                    sendError();
                } else {
                    sendSuccess();
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                sendError();
            }
        }
    };

    public FirmwareInfoTask(Handler handle, String url) {

        resultHandler = handle;
        fwUrl = url;
        fwVersions = new HashMap<String, String>();

        workerThread = new HandlerThread("GetFWinfo");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /* Reads the firmware versions from the given url and returns the HTTP status */
    private int requestFwInfo(String apiUrl) throws IOException {

        URL url = new URL(apiUrl);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

        httpConn.setConnectTimeout(60000);
        httpConn.setReadTimeout(60000);
        httpConn.setDoInput(true);

        try {
            // A failed connect is only logged. getResponseCode below connects implicitly and
            // throws if the server is still unreachable, and run then turns that exception into an
            // error message.
            httpConn.connect();
        } catch (IOException ex) {
            Log.e("AiCam_Debug", "[" + FirmwareInfoTask.class.getSimpleName() + "] Get Connection Error:" + ex.getMessage(), ex);
        }

        int statusCode = httpConn.getResponseCode();

        try {
            final InputStream connIn;
            // For status 400 and above, the body is read from the error stream because
            // getInputStream throws for those codes.
            if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                connIn = httpConn.getErrorStream();
            } else {
                connIn = httpConn.getInputStream();
            }

            String resultStr = readLinesWithPrefix(connIn, "AiCam");

            // Each item looks like "<model>#FW<version with '_'>"
            for (String item : resultStr.split("&")) {
                String fwVer = item.split("#")[1].replace("FW", "").replace("_", ".");
                switch (item.split("#")[0]) {
                    case "AiCam":
                        fwVersions.put("AiCam", fwVer);
                        break;

                    case "AiCamNight":
                        fwVersions.put("AiCam_2", fwVer);
                        break;

                    // Any other model name also writes the "AiCam" key, so a later line overwrites
                    // an earlier one under that key.
                    default:
                        fwVersions.put("AiCam", fwVer);
                }
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
        } finally {
            httpConn.disconnect();
        }

        return statusCode;
    }

    private void sendError() {
        stopThread();

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();

        msg.what = 1002;
        msg.arg1 = 10025;

        bundle.putString("message", "Request_error");
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    private void sendSuccess() {
        stopThread();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10024;

        Bundle bundle = new Bundle();
        bundle.putString("message", "GetFWinfo_SUCC");

        // Each model key is copied into the Bundle next to "message", so the receiver reads
        // versions by the keys "AiCam" and "AiCam_2".
        for (String key : fwVersions.keySet()) {
            bundle.putString(key, fwVersions.get(key));
        }
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    /* Joins the lines that start with the prefix, separated by '&' */
    private static String readLinesWithPrefix(InputStream is, String prefix) {
        // Only lines that start with prefix are kept, and "AiCamNight" lines pass because they
        // share that prefix. A read error is printed, and whatever was collected up to that point
        // is returned. The reader is closed in every case.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try {
            try {
                reader = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(prefix)) {
                        if (sb.length() > 0) {
                            sb.append("&");
                        }
                        sb.append(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    public void stopThread() {
        if (workerHandler != null)
            workerHandler.removeCallbacksAndMessages(null);

        if (workerThread != null)
            workerThread.quit();
    }

    public void start() {
        workerHandler.post(fetchTask);
    }
}
