/*
 * Runs one authenticated HTTP GET or JSON POST on its own HandlerThread and reports the outcome to
 * the caller's Handler as a Message with what 1002. The constructor reads the URL, credentials,
 * body and generation from the argument map and starts the worker thread. startGet or startPost
 * then queues fetchRunnable or postRunnable on that thread. The runnables call httpGet, httpPost
 * or httpsPost, which return the status code and leave the parsed body in the shared response
 * field, and then choose success, status error or request error. Every outcome sender first calls
 * stop(), which quits the thread, so an instance serves a single request, re-queuing itself up to
 * three times on a 401.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.util.StringUtils;

public class AddCamTask {
    private String taskName;
    private Handler handler;
    private Handler workerHandler;
    private HandlerThread thread;
    private String requestUrl;
    private String requestParam;
    private String generation;
    private String account;
    private String password;
    /**
     * Parsed body of the latest reply. The http methods write it on the worker thread, and the
     * runnables and success senders read it. It may be null when no body has parsed yet, or after
     * httpGet fails to parse one.
     */
    private JSONObject response;
    /**
     * Counts 401 re-queues. One counter serves both GET and POST and is never reset, so an
     * instance gets at most three retries in total.
     */
    private int retryCount = 0;
    /**
     * Last HTTP status, sent back as connstatus in the error bundles. If a request throws before a
     * status is read, it keeps its earlier value, which is 0 on a first attempt.
     */
    private int statusCode;
    private Runnable fetchRunnable = new Runnable() {
        public void run() {
            try {
                AddCamTask.this.statusCode = AddCamTask.this.httpGet(AddCamTask.this.requestUrl);
                switch (AddCamTask.this.statusCode) {
                    case 200:
                        // If httpGet could not parse the body, response is null and sendGetSuccess
                        // throws after stop(); the catch below then reports a request error
                        // instead.
                        AddCamTask.this.sendGetSuccess();
                        return;
                    case 401:
                        Log.e("AiCam_Debug", "case 401: " + AddCamTask.this.taskName);
                        // With retryCount at 0, 1 or 2, the same runnable is re-queued and runs
                        // after this pass returns. The fourth 401 in a row, with retryCount at 3,
                        // falls through to the request error.
                        if (AddCamTask.this.retryCount < 3) {
                            AddCamTask.this.startGet();
                            AddCamTask.this.retryCount = AddCamTask.this.retryCount + 1;
                            return;
                        }
                        //no break
                    default:
                        AddCamTask.this.sendRequestError();
                        return;
                }
            } catch (Exception e) {
                AddCamTask.this.sendRequestError();
                Log.e("AiCam_Debug", "["+getClass().getSimpleName()+"] " + e.toString());
            }
        }
    };
    private Runnable postRunnable = new Runnable() {
        public void run() {
            try {
                // Task names containing "retry" wait one second before sending. The wait is on
                // this runnable's own monitor, which the synchronized block must hold, or
                // Object.wait throws IllegalMonitorStateException.
                if (AddCamTask.this.taskName != null && AddCamTask.this.taskName.contains("retry")) {
                    synchronized (this) {
                        wait(1000);
                    }
                }
                // Any URL starting with "https:" uses the HttpsURLConnection path, which has longer
                // timeouts and rethrows connect failures.
                if (AddCamTask.this.requestUrl.startsWith("https:")) {
                    AddCamTask.this.statusCode = AddCamTask.this.httpsPost(AddCamTask.this.requestUrl, AddCamTask.this.requestParam);
                } else {
                    // Plain HTTP path. A failed connect is only logged in httpPost, so the error
                    // surfaces when the output stream is opened.
                    AddCamTask.this.statusCode = AddCamTask.this.httpPost(AddCamTask.this.requestUrl, AddCamTask.this.requestParam);
                }
                if (AddCamTask.this.statusCode == 200) {
                    // Success is judged per generation from the parsed body: "AiCam" replies carry
                    // a code field and "AiCam_2" replies a status field. A null response or a
                    // missing field makes getString throw, which the catch turns into a request
                    // error.
                    switch (AddCamTask.this.generation) {
                        case "AiCam":
                            // The fallback {"code":"999"} from extractJson lands here and yields a
                            // request error.
                            if (AddCamTask.this.response.getString("code").equals("0")) {
                                AddCamTask.this.sendPostSuccess();
                                return;
                            } else {
                                AddCamTask.this.sendRequestError();
                                return;
                            }
                        case "AiCam_2":
                            // Any other status text is passed on under "status" in the error
                            // bundle, so the caller can see the server's own reason.
                            if (AddCamTask.this.response.getString("status").equalsIgnoreCase("OK")) {
                                AddCamTask.this.sendPostSuccess();
                                return;
                            } else {
                                AddCamTask.this.sendStatusError(AddCamTask.this.response.getString("status"));
                                return;
                            }
                        default:
                            return;

                    }
                } else if (AddCamTask.this.statusCode == 401) {
                    Log.e("AiCam_Debug", "case 401: " + AddCamTask.this.taskName+" account: "+AddCamTask.this.account);
                    // Same three-retry rule as the GET path, re-queuing postRunnable on this
                    // worker thread.
                    if (AddCamTask.this.retryCount < 3) {
                        AddCamTask.this.startPost();
                        AddCamTask.this.retryCount = AddCamTask.this.retryCount + 1;
                        return;
                    } else {
                        AddCamTask.this.sendRequestError();
                        FirebaseCrash.log("[" + getClass().getSimpleName() + "]  connStatus: " + AddCamTask.this.statusCode + " ExceedRetryCount");
                        return;
                    }
                } else {
                    AddCamTask.this.sendRequestError();
                    FirebaseCrash.log("[" + getClass().getSimpleName() + "]  connStatus: " + AddCamTask.this.statusCode);
                    return;
                }
            } catch (Exception e) {
                AddCamTask.this.sendRequestError();
                Log.e("AiCam_Debug", "taskname: " + AddCamTask.this.taskName+ " connStatus: " + AddCamTask.this.statusCode + " , Exception: " + e.toString());
                FirebaseCrash.log("["+getClass().getSimpleName()+"] " + e.toString());
                return;
            }
        }
    };

    /**
     * Reads generation, account, password and requestURL as given, so missing keys become null,
     * and takes taskname and requestParam only when present. The worker thread starts here and
     * runs until a result is sent or stop() is called.
     */
    public AddCamTask(HashMap<String, String> args, Handler handler) {
        this.handler = handler;
        this.generation = (String) args.get("generation");
        this.account = (String) args.get("account");
        this.password = (String) args.get("password");
        this.requestUrl = (String) args.get("requestURL");
        if (args.get("taskname") != null) {
            this.taskName = (String) args.get("taskname");
        }
//requestParam
        if (args.get("requestParam") != null) {
            this.requestParam = (String) args.get("requestParam");
        }
        this.thread = new HandlerThread("AddCam");
        this.thread.start();
        this.workerHandler = new Handler(this.thread.getLooper());
    }

    /**
     * Sends a GET with Basic credentials and 15-second timeouts, stores the parsed reply in
     * response and returns the status code.
     */
    private int httpGet(String requestURL) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Flag 2 is Base64.NO_WRAP, so the encoded "account:password" has no line break inside the
        // header value. A null account or password is concatenated as the text "null".
        conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.account + ":" + this.password).getBytes("US-ASCII"), 2));
        try {
            // A connect failure is only logged; getResponseCode then connects implicitly and
            // throws if the host is still unreachable, which the runnable reports as a request
            // error.
            conn.connect();
        } catch (IOException e) {
            Log.e("AiCam_Debug", "[" + AddCamTask.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
        }
        int connStatus = conn.getResponseCode();

        String statusMessage = "[" + AddCamTask.class.getSimpleName() + "] conn status: " + connStatus;
        try {
            // Status 400 and above is read from the error stream, because getInputStream throws
            // for those codes. If the body fails to parse, response is cleared.
            this.response = new JSONObject(StringUtils.readStream(connStatus >= 400 ? conn.getErrorStream() : conn.getInputStream()));
        } catch (Exception e2) {
            this.response = null;
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e2.toString());
        } finally {
            // Disconnect runs whether or not parsing worked, so the connection is released before
            // the status is returned.
            conn.disconnect();
        }

        return connStatus;
    }

    /**
     * Works like httpGet but sends bodyString as a UTF-8 JSON body, and trims the reply with
     * extractJson before parsing it.
     */
    private int httpPost(String requestURL, String bodyString) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.account + ":" + this.password).getBytes("US-ASCII"), 2));
        try {
            conn.connect();
        } catch (IOException e) {
            Log.e("AiCam_Debug", "[" + AddCamTask.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
        }
        // With no requestParam given, bodyString is null and this throws NullPointerException,
        // which the runnable reports as a request error.
        byte[] bytes = bodyString.getBytes("UTF-8");
        OutputStream os = conn.getOutputStream();
        try {
            os.write(bytes);
            os.close();
        } catch (IOException err) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
            conn.disconnect();
            throw err;
        }
        int connStatus = conn.getResponseCode();

        String statusMessage = "[" + AddCamTask.class.getSimpleName() + "] conn status: " + connStatus;

        try {
            // A reply with text around the JSON object is first trimmed to that object; a parse
            // failure is only logged.
            this.response = new JSONObject(extractJson(StringUtils.readStream(connStatus >= 400 ? conn.getErrorStream() : conn.getInputStream())));
        } catch (Exception e2) {
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e2.toString());
        } finally {
           conn.disconnect();
        }

        return connStatus;
    }

    /**
     * HTTPS version of httpPost with 60-second timeouts; unlike httpPost, it rethrows a connect
     * failure at once.
     */
    private int httpsPost(String requestURL, String bodyString) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(requestURL).openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.account + ":" + this.password).getBytes("US-ASCII"), 2));
        try {
            conn.connect();
        } catch (IOException e) {
            Log.e("AiCam_Debug", "[" + AddCamTask.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
            throw e;
        }
        byte[] bytes = bodyString.getBytes("UTF-8");
        OutputStream os = conn.getOutputStream();
        try {
            os.write(bytes);
            os.close();
        } catch (IOException err) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
            conn.disconnect();
            throw err;
        }
        int connStatus = conn.getResponseCode();

        try {
            String resultStr = StringUtils.readStream(connStatus >= 400 ? conn.getErrorStream() : conn.getInputStream());
            String resultMessage = "[" + getClass().getSimpleName() + "] resultStr of " + this.taskName + " : " + resultStr;
            this.response = new JSONObject(extractJson(resultStr));
        } catch (Exception e2) {
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Task:" + this.taskName + " " + e2.toString());
        } finally {
            conn.disconnect();
        }
        return connStatus;
    }

    /**
     * Stops the worker first so no queued retry runs. It then sends arg1 10023 with the message,
     * status code and task name in its bundle.
     */
    private void sendRequestError() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10023;
        Bundle data = new Bundle();
        data.putString("message", "Request_error");
        data.putInt("connstatus", this.statusCode);
        data.putString("taskname", this.taskName);
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    /**
     * Sends the same error as sendRequestError, plus the server's status text under "status"; it
     * is used when an AiCam_2 reply is not OK.
     */
    private void sendStatusError(String status) {
        stop();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10023;
        Bundle data = new Bundle();
        data.putString("message", "Request_error");
        data.putInt("connstatus", this.statusCode);
        data.putString("taskname", this.taskName);
        data.putString("status", status);
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    /**
     * Sends arg1 10021, with the reply JSON as text under responseJSON and the task name under
     * GETtaskname.
     */
    private void sendGetSuccess() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10021;
        Bundle data = new Bundle();
        data.putString("message", "GET_SUCC");
        data.putString("GETtaskname", this.taskName);
        data.putString("responseJSON", this.response.toString());
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    /**
     * POST counterpart with arg1 10022, sending the task name under POSTtaskname. A null response
     * throws here and becomes a request error.
     */
    private void sendPostSuccess() {
        stop();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10022;
        Bundle data = new Bundle();
        data.putString("message", "POST_SUCC");
        data.putString("POSTtaskname", this.taskName);
        data.putString("responseJSON", this.response.toString());
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    // Cuts the text from the first '{' to the last '}'; without any '{' a fallback error code is returned.
    private String extractJson(String jstr) {
        // For example, "xx{\"a\":1}yy" gives ssj 2 and lsj 9, so substring(2, 9) returns {"a":1}.
        // A '{' with no '}' after it makes substring throw or return empty text, and the caller's
        // catch logs the parse failure.
        int len = jstr.length();
        int ssj = jstr.indexOf("{");
        int lsj = jstr.lastIndexOf("}") + 1;
        if (lsj > len) {
            return jstr.substring(ssj, len);
        } else {
            if (ssj < 0) {
                // Text with no '{' at all becomes a reply whose code is 999, which the AiCam check
                // treats as failure.
                return "{\"code\":\"999\"}";
            }
            return jstr.substring(ssj, lsj);
        }
    }

    /**
     * Queues the GET on the worker thread. Once stop() has quit the thread, the post is dropped
     * and nothing is sent, so each request needs a new instance.
     */
    public void startGet() {
        this.workerHandler.post(this.fetchRunnable);
    }

    public void startPost() {
        this.workerHandler.post(this.postRunnable);
    }

    /**
     * Removes both queued runnables and quits the looper. Every result sender calls it, including
     * from the worker thread itself, where quit lets the current runnable finish.
     */
    public void stop() {
        if (this.workerHandler != null) {
            this.workerHandler.removeCallbacks(this.fetchRunnable);
            this.workerHandler.removeCallbacks(this.postRunnable);
        }
        if (this.thread != null) {
            this.thread.quit();
        }
    }

}
