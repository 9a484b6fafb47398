/*
 * Asks the server for an error-log archive, saves the reply body in the manager's log directory,
 * and tells the caller's Handler whether the request returned 200. The constructor reads the
 * generation, URL, optional JSON body and optional task name from the request map, then starts a
 * worker thread. start() posts uploadTask, which picks sendGetLog (a GET with password
 * credentials) or postLog (a POST of the JSON body with hashed credentials) by generation. Both
 * write the body to <generation>_log.tar and turn a write failure into status -1. reportSuccess or
 * reportFailure then quits the worker, so an instance serves one request.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import app.util.Md5Util;
import com.teltario.aicam.aicam_android.AiCamManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ErrorReportUploader {
    private AiCamManager config = null;

    private Handler handler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    private String requestUrl;
    /**
     * Sent as the POST body. It stays null when the map has no such key, and a null body makes
     * postLog throw, which uploadTask reports as failure.
     */
    private String requestParam;
    /**
     * Echoed in the failure Message so the receiver can tell which request failed; null when not
     * supplied.
     */
    private String taskName;
    private String generation;

    public ErrorReportUploader(HashMap<String, String> requestParam, Handler handler) {
        this.handler = handler;

        this.config = AiCamManager.getInstance();
        generation = requestParam.get("generation");
        requestUrl = requestParam.get("requestURL");

        if (requestParam.get("requestParam") != null) {
            this.requestParam = requestParam.get("requestParam");
            String paramLog = "[" + ErrorReportUploader.class.getSimpleName() + "] params: " + this.requestParam;
        }
        if (requestParam.get("taskname") != null) {
            taskName = requestParam.get("taskname");
            String taskLog = "[" + ErrorReportUploader.class.getSimpleName() + "] taskName: " + taskName;
        }

        workerThread = new HandlerThread("GatherErrreport_SUCC");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Returns the HTTP status, or -1 when the reply arrived but could not be copied into the log
     * file.
     */
    private int sendGetLog(String textUrl) throws IOException {
        URL url = new URL(textUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60 * 1000);
        conn.setReadTimeout(60 * 1000);
        conn.setRequestMethod("GET");

        byte[] userText = (this.config.account + ":" + this.config.password).getBytes("US-ASCII");
        String encodedString2 = Base64.encodeToString(userText, Base64.NO_WRAP);

        conn.addRequestProperty("Authorization", "Basic " + encodedString2);

        conn.setDoInput(true);

        // A failed connect is only logged. getResponseCode below then tries again, and any
        // IOException it throws propagates to uploadTask, which reports failure.
        try {
            conn.connect();
        } catch (IOException connE) {
            Log.e("AiCam_Debug", "[" + ErrorReportUploader.class.getSimpleName() + "] Get Connection Error:" + connE.getMessage(), connE);
        }

        int responseCode = conn.getResponseCode();
        String statusLog = "[" + ErrorReportUploader.class.getSimpleName() + "] conn status: " + responseCode;
        try {
            // Replies of 400 and above are read from the error stream, so an error page is saved
            // to the file as well.
            InputStream is = (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream());
            try {
                // The name depends only on the generation, so each run overwrites the previous
                // archive for that generation.
                String fullLogString = generation + "_log.tar";
                File fullFile = new File(AiCamManager.logDir, fullLogString);
                FileOutputStream fullStream = new FileOutputStream(fullFile);
                // Failures while writing the log file are printed and reported as a failed request
                try {
                    try {
                        // Copies in 4096-byte chunks until read returns -1 at end of stream. A
                        // 10000-byte body takes three reads: 4096, 4096 and 1808.
                        byte[] largerBuf = new byte[4096];
                        for (;;) {
                            int retLen = is.read(largerBuf);
                            if (retLen == -1) break;

                            fullStream.write(largerBuf, 0, retLen);
                        }
                        fullStream.flush();
                    } finally {
                        fullStream.close();
                    }
                } catch (Exception pe) {
                    pe.printStackTrace();
                    // Forcing -1 makes uploadTask report failure even when the server answered
                    // 200.
                    responseCode = -1;
                }
            } finally {
                is.close();
            }
        } catch (Exception ex) {
            // Errors opening the reply stream or creating the file end up here. They are only
            // logged and the server's status is kept, unlike copy errors, which return -1.
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + ex.toString());
        } finally {
            conn.disconnect();
        }
        return responseCode;
    }

    /**
     * Same flow as sendGetLog, except that the JSON body is written first. HttpURLConnection
     * accepts no output once the response code has been read.
     */
    private int postLog(String textUrl, String jsonData) throws IOException {
        URL url = new URL(textUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60 * 1000);
        conn.setReadTimeout(60 * 1000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Hashed credential: md5(userId + md5(userId + key))
        String md5_salt = Md5Util.md5(this.config.account + this.config.dmConfig.filePathRequestKey);
        md5_salt = Md5Util.md5(this.config.account + md5_salt);

        byte[] userTextMD5 = (this.config.account + ":" + md5_salt).getBytes("US-ASCII");
        String encodedMD5String = Base64.encodeToString(userTextMD5, Base64.NO_WRAP);
        conn.addRequestProperty("Authorization", "Basic " + encodedMD5String);

        try {
            conn.connect();
        } catch (IOException connE) {
            Log.e("AiCam_Debug", "[" + ErrorReportUploader.class.getSimpleName() + "] Get Connection Error:" + connE.getMessage(), connE);
        }

        //send data
        OutputStream os = null;
        // The body uses UTF-8 while the credentials use US-ASCII. A null jsonData throws here
        // before anything is sent.
        byte[] jsonByte = jsonData.getBytes("UTF-8");

        os = conn.getOutputStream();
        // On a write failure the stream is closed quietly, the connection is dropped and the error
        // is rethrown, so uploadTask reports failure without reading a reply.
        try {
            os.write(jsonByte);
            os.close();
        } catch (IOException err) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
            conn.disconnect();
            throw err;
        }

        int responseCode = conn.getResponseCode();
        try {
            // From here the code mirrors sendGetLog: the reply, even an error page, replaces the
            // same <generation>_log.tar file.
            InputStream is = (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream());
            try {
                String fullLogString = generation + "_log.tar";
                File fullFile = new File(AiCamManager.logDir, fullLogString);
                FileOutputStream fullStream = new FileOutputStream(fullFile);
                // Failures while writing the log file are printed and reported as a failed request
                try {
                    try {
                        byte[] largerBuf = new byte[4096];
                        for (;;) {
                            int retLen = is.read(largerBuf);
                            if (retLen == -1) break;

                            fullStream.write(largerBuf, 0, retLen);
                        }
                        fullStream.flush();
                    } finally {
                        fullStream.close();
                    }
                } catch (Exception pe) {
                    pe.printStackTrace();
                    responseCode = -1;
                }
            } finally {
                is.close();
            }
        } catch (Exception ex) {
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
        msg.arg1 = 10028;
        Bundle bundle = new Bundle();
        bundle.putString("message", "GatherErrreport_SUCC");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void reportFailure() {
        release();

        Message msg = Message.obtain();
        msg.what = 1002;
        // FirmwareProgressFetcher's error report uses the same what/arg1 pair, and the taskname
        // entry tells the two apart.
        msg.arg1 = 10023;
        Bundle bundle = new Bundle();
        bundle.putString("message", "Request_error");
        bundle.putString("taskname", taskName);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void start() {
        workerHandler.post(uploadTask);
    }

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                int status;
                // Any generation other than the hashed one, including an unknown value, takes the
                // GET path. A null generation throws NullPointerException in this switch and is
                // reported as failure.
                switch (generation) {
                    case "AiCam":
                    default:
                        status = sendGetLog(requestUrl);
                        break;
                    case "AiCam_2":
                        status = postLog(requestUrl, requestParam);
                        break;
                }
                // Only 200 counts as success. Other 2xx codes, and -1 from a failed file write,
                // both report failure.
                if (status != 200) {
                    reportFailure();
                } else {
                    reportSuccess();
                }
            } catch (Exception repE) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + repE.toString());
                reportFailure();
            }
        }
    };

    /**
     * Public so the owner can stop the worker early; a pending uploadTask post is dropped along
     * with everything else.
     */
    public void release() {
        if(workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if(workerThread != null) {
            workerThread.quit();
        }
    }

}
