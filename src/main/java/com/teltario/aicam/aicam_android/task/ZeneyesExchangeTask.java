/*
 * Posts the account id and password as a form to a fixed HTTPS endpoint on a worker thread and
 * hands the response body to resultHandler. fetchTask calls postExchange, which writes the form
 * built by buildCredentials, records the status and, for codes below 400, reads the body into
 * exchangeResult. run posts sendExchange only for status 200 with a body. A certificate failure,
 * detected from the exception text, posts sendCertError, and every other failure posts sendError.
 * Each sender stops the worker first, so an instance performs one exchange.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

import app.cloud.sdk.api.ApiConstants;
import app.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class ZeneyesExchangeTask {
    private Handler resultHandler = null;
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private AiCamManager appState = null;
    protected ApiConstants client = null;
    private String exchangeResult;

    private Runnable fetchTask = new Runnable() {
        public void run() {
            try {
                int statusCode = postExchange("https://service.example/aaa/exchange");
                if (statusCode == HttpURLConnection.HTTP_OK && exchangeResult != null) {
                    sendExchange();
                } else {
                    sendError();
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                if (e.toString().contains("CertPathValidatorException")) {
                    sendCertError();
                } else {
                    sendError();
                }
            }
        }
    };

    private void sendCertError() {
        stop();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;
        resultHandler.sendMessage(msg);
    }

    private void sendError() {
        stop();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100332;
        resultHandler.sendMessage(msg);
    }

    public ZeneyesExchangeTask(Handler resultHandler) {
        this.resultHandler = resultHandler;
        this.appState = AiCamManager.getInstance();
        this.client = appState.engineConfig;

        workerThread = new HandlerThread("GetZeneyesExchangeTask");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private int postExchange(String apiUrl) throws IOException {

        URL url = new URL(apiUrl);
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

        httpConn.setConnectTimeout(60000);
        httpConn.setReadTimeout(60000);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);

        try {
            // A failed connect is only logged. getOutputStream below connects again and throws if
            // it still fails, which leads to the catch that disconnects and rethrows.
            httpConn.connect();
        } catch (IOException ex) {
            Log.e("AiCam_Debug", "[" + ZeneyesExchangeTask.class.getSimpleName() + "] Get Connection Error:" + ex.getMessage(), ex);
        }

        OutputStream os = null;
        int statusCode;
        try {
            os = httpConn.getOutputStream();
            os.write(buildCredentials().getBytes("UTF8"));
            os.flush();
            os.close();

            statusCode = httpConn.getResponseCode();
        } catch (IOException e) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            httpConn.disconnect();
            throw e;
        }
        // Statuses below 400 are read, so a 3xx body also lands in exchangeResult, but run still
        // sends an error for any code other than 200. If reading fails, exchangeResult keeps its
        // previous value, which is null on a fresh task.
        if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            try{
               exchangeResult = StringUtils.readStream(httpConn.getInputStream());
            } catch (Exception e){
               Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
            } finally {
               httpConn.disconnect();
            }
        } else {
            httpConn.disconnect();
        }

        return statusCode;
    }

    private void sendExchange() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100331;

        Bundle bundle = new Bundle();
        bundle.putString("exchange", exchangeResult);
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    /**
     * Builds "uid=…&pwd=…" with both values URL-encoded as UTF-8. For example, an account "a b"
     * becomes "uid=a+b".
     */
    private String buildCredentials() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("uid=");
        sb.append(URLEncoder.encode(String.valueOf(client.account), "UTF-8"));
        sb.append("&pwd=");
        sb.append(URLEncoder.encode(String.valueOf(appState.dmConfig.password), "UTF-8"));
        return sb.toString();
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
