/*
 * POSTs a JSON parameter object to a given URL on a background thread, sending the token from the
 * shared engine config as a header. postRequest returns the HTTP code and stores the parsed JSON
 * body in the response field, which the job then reads. When HTTP is 200 and apireturn is "0", the
 * job takes the id from the jobid object and sends a success reply. Any other apireturn sends an
 * error reply with apimessage; a non-200 code or an exception sends one with that code or the
 * exception text. Each reply stops the worker thread.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.util.StringUtils;

public class CutVideoClipsTask {
    private AiCamManager appState = null;
    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    private String taskName;
    private String url;
    private JSONObject params;
    private JSONObject response;
    private String jobId;

    public CutVideoClipsTask(Handler replyHandler, String taskName, String url, JSONObject params) {
        this.replyHandler = replyHandler;
        this.appState = AiCamManager.getInstance();

        this.url = url;

        // A null taskName or params leaves the field null. With null params, postRequest throws,
        // and the job turns that into an error reply.
        if(taskName != null) {
            this.taskName = taskName;
        }

        if(params != null) {
            this.params = params;
        }

        workerThread = new HandlerThread("CutVideoclips");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * HttpURLConnection Post request.
     * @param httpsURL request url
     * @param params post parameter
     * @return HTTP response code
     * @throws IOException connect exception
     */
    private int postRequest(String httpsURL, JSONObject params) throws IOException {
        URL url = new URL(httpsURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect and read each time out after 60000 ms, that is 60 seconds.
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("X-Omni-Token", appState.engineConfig.token);

        conn.setDoOutput(true);
        conn.setDoInput(true);
        try {
            // A connect failure is only logged; the getOutputStream call below connects again and
            // throws if it still cannot.
            conn.connect();
        } catch (IOException err) {
            Log.e("AiCam_Debug", "[" + CutVideoClipsTask.class.getSimpleName() + "] Get Connection Error:" + err.getMessage(), err);
        }

        // The request body is the params JSON text encoded as UTF-8 bytes.
        byte[] b = params.toString().getBytes("UTF-8");
        OutputStream os = conn.getOutputStream();
        try {
            os.write(b);
            os.close();
        } catch (IOException err) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
            conn.disconnect();
            // On a write failure the stream is closed and the connection dropped before the
            // exception is rethrown to the job.
            throw err;
        }

        int statusCode = conn.getResponseCode();
        try {
            InputStream is;
            // Codes of 400 and above carry their body on the error stream, so it is read from
            // there.
            if (statusCode >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }
            String resultStr = StringUtils.readStream(is);
            // A read or parse failure is only logged and leaves response unchanged, null on the
            // first run. The job's getString then throws, and that exception becomes an error
            // reply.
            response = new JSONObject(resultStr);
        } catch (Exception err) {
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() +"] Task:" + taskName + " " + err.toString());
        } finally {
            conn.disconnect();
        }
        // Returns the HTTP code even when the body could not be parsed.
        return statusCode;
    }

    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            try {
                int status = postRequest(url, params);
                // Only 200 counts as a good reply; a 201, for example, is reported as "connection
                // fail: 201".
                if (status == 200) {
                    String apiStatus = response.getString("apireturn");
                    switch (apiStatus) {
                        case"0":
                            JSONObject jobJson = response.getJSONObject("jobid");
                            // A body missing jobid or id throws JSONException, which the catch
                            // below turns into an error reply.
                            jobId = jobJson.getString("id");
                            sendSuccess();
                            break;
                        default:
                            String apimessage = response.getString("apimessage");
                            sendRequestError(apimessage);
                            break;
                    }
                } else {
                    sendRequestError("connection fail: " + status);
                }
            } catch (Exception err) {
                // The exception's text goes back as errmsg, and the worker thread is stopped
                // before logging.
                sendRequestError(err.toString());
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Task:" + taskName + " " + err.toString());
            }
        }
    };

    /**
     * Send failure message to the reply handler
     */
    private void sendRequestError(String errorMessage) {
        stop();
        Message reply = Message.obtain();
        // The error goes out as what 1002, the success as 1003 with the favourite replies.
        reply.what = 1002;
        // arg1 10023 marks this request error; success uses arg1 10029.
        reply.arg1 = 10023;
        Bundle reData = new Bundle();
        reData.putString("message", "Request_error");
        reData.putString("taskname", taskName);
        reData.putString("errmsg", errorMessage);
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    /**
     * Send success message to the reply handler
     */
    private void sendSuccess() {
        stop();
        Message reply = Message.obtain();
        reply.what = 1003;
        reply.arg1 = 10029;
        Bundle reData = new Bundle();
        reData.putString("message", "CutVideoclips_SUCC");
        reData.putString("taskname", taskName);
        reData.putString("jobid", jobId);
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    // ---------------------------
    // Public Methods
    // ---------------------------
    /**
     * Stop and clean up task related resources.
     */
    public void stop() {
        if(workerHandler != null) {
            // Drops the request job if it is still queued.
            workerHandler.removeCallbacks(requestTask);
        }
        if(workerThread != null) {
            workerThread.quit();
        }
    }

    public void start() {
        // Posts the request job to the worker thread; has effect only before stop() or any reply.
        workerHandler.post(requestTask);
    }
}
