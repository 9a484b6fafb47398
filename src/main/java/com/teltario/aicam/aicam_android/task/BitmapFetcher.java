/*
 * Downloads one image over HTTP on a private worker thread and hands the result back to the
 * caller's Handler as a Message. The constructor reads the generation and URL from the request map
 * and starts the worker. start() posts fetchTask, which calls downloadBitmap and then
 * reportSuccess or reportFailure. downloadBitmap leaves the decoded image in the bitmap field, and
 * reportSuccess puts that field into the Bundle. Both report methods quit the worker first, so an
 * instance serves a single request.
 */
package com.teltario.aicam.aicam_android.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import app.util.Md5Util;
import com.teltario.aicam.aicam_android.AiCamManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class BitmapFetcher {
    /**
     * Caller's handler; result messages are sent to it, never to the worker handler.
     */
    private Handler handler;
    private AiCamManager config;

    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Set only by downloadBitmap and stays null when the body is not decoded, which fetchTask
     * treats as failure.
     */
    private Bitmap bitmap;
    private String requestUrl;
    private String generation;

    public BitmapFetcher(HashMap<String, String> requestParam, Handler handler) {
        bitmap = null;
        this.handler = handler;
        this.config = AiCamManager.getInstance();

        generation = requestParam.get("generation");
        requestUrl = requestParam.get("requestURL");

        // getLooper() waits until the started thread has prepared its looper, so the thread must
        // be started before the worker Handler is built on it.
        workerThread = new HandlerThread("GetBitmapFromURL");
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
                int status = downloadBitmap(requestUrl);
                // Success needs both a 200 reply and a decoded body. A 204, for example, passes
                // the under-400 check in downloadBitmap but is still reported as failure here.
                if (status != 200 || bitmap == null) {
                    reportFailure();
                } else {
                    reportSuccess();
                }
            } catch (Exception repE) {
                // An exception here, for example a malformed URL, is reported to the caller as a failure.
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + repE.toString());
                reportFailure();
            }
        }
    };

    private int downloadBitmap(String textUrl) throws IOException {
        URL url = new URL(textUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60 * 1000);
        conn.setReadTimeout(60 * 1000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        // A null generation makes this String switch throw NullPointerException, which fetchTask
        // reports as failure. A value matching neither case sends the request with no
        // Authorization header.
        switch (generation) {
            case "AiCam": {
                // Basic credentials are account:password as ASCII, Base64-encoded without line
                // breaks. Account "u" and password "p" give "u:p", which is sent as "Basic dTpw".
                byte[] userText = (this.config.account + ":" + this.config.password).getBytes("US-ASCII");
                String encodedString2 = Base64.encodeToString(userText, Base64.NO_WRAP);
                conn.addRequestProperty("Authorization", "Basic " + encodedString2);
                break;
            }
            case "AiCam_2": {
                // Hashed credential: md5(userId + md5(userId + key))
                String md5_salt = Md5Util.md5(this.config.account + this.config.dmConfig.filePathRequestKey);
                // The header then carries account:hash in place of the password itself.
                md5_salt = Md5Util.md5(this.config.account + md5_salt);

                byte[] userTextMD5 = (this.config.account + ":" + md5_salt).getBytes("US-ASCII");
                String encodedMD5String = Base64.encodeToString(userTextMD5, Base64.NO_WRAP);
                conn.addRequestProperty("Authorization", "Basic " + encodedMD5String);
                break;
            }
        }

        try {
            conn.connect();
        } catch (IOException connE) {
            Log.e("AiCam_Debug", "[" + BitmapFetcher.class.getSimpleName() + "] Get Connection Error:" + connE.getMessage(), connE);
            // A failed connect is rethrown, and fetchTask reports it to the caller's handler once.
            throw connE;
        }

        int responseCode = conn.getResponseCode();
        String statusLog = "[" + BitmapFetcher.class.getSimpleName() + "] conn status: " + responseCode;
        try {
            // Only replies below 400 are decoded, so error bodies are never read. A decode
            // exception is logged and leaves bitmap null.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            }
        } catch (Exception ex) {
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + ex.toString());
        } finally {
            // Disconnecting in finally releases the connection whether or not decoding succeeded.
            conn.disconnect();
        }
        return responseCode;
    }

    private void reportSuccess() {
        // This runs inside fetchTask, so quitting here lets the current Runnable finish. Later
        // posts to this instance's worker are not run.
        releaseWorker();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10026;

        Bundle bundle = new Bundle();
        bundle.putString("message", "GetBitmapFromURL_SUCC");
        bundle.putParcelable("snapshot", bitmap);

        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void reportFailure() {
        releaseWorker();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10027;

        Bundle bundle = new Bundle();
        bundle.putString("message", "GetBitmapFromURL_FAIL");

        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void releaseWorker() {
        if (workerHandler != null) {
            // A null token removes every pending callback and message on the worker.
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            workerThread.quit();
        }
    }
}
