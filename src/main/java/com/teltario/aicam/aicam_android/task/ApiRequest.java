/*
 * Runs one HTTP or HTTPS request on its own HandlerThread and reports the result to the caller's
 * resultHandler as a Message. A constructor fills the shared fields (URL, body, task name,
 * generation) and starts the worker thread. startGet or startPost then posts getTask or postTask,
 * which pick the plain or TLS executor by the URL's "https" prefix. The executors store the parsed
 * reply in responseJson and return the status, and the task chooses between success, retry and
 * error. Every success and error path calls release before sending its message, so an instance
 * reports one final result.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import app.util.Md5Util;
import app.util.StringUtils;
import com.teltario.aicam.aicam_android.AiCamManager;

import org.json.JSONObject;

/**
 * Fields are written by the worker thread during a request and read by the notify methods on that
 * same thread. retryCount is shared by GET and POST, so retries of both kinds count toward one
 * limit.
 */
public class ApiRequest {
    private Handler resultHandler;
    /**
     * targetCamFolderName stays at its initial value unless setTargetCamFolderName is called, and
     * it is only echoed back in result messages.
     */
    private String taskName, generation, requestURL, requestParam, targetCamFolderName = "";
    /**
     * responseCode keeps the status of the last attempt that got as far as reading a status, and
     * starts at 0.
     */
    private int responseCode, retryCount = 0;
    private JSONObject responseJson;
    private AiCamManager settings = null;
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Builds a request from a string map with the keys "generation", "requestURL", "taskname" and
     * "requestParam". A missing key leaves its field null.
     */
    public ApiRequest(HashMap<String, String> result, Handler resultHandler){
        settings = AiCamManager.getInstance();
        this.resultHandler = resultHandler;

        this.generation = result.get("generation");

        requestURL = result.get("requestURL");

        if (result.get("taskname")!=null){
            taskName = result.get("taskname");
            Log.i("AiCam_Debug", "taskName: " + taskName);
            Log.i("AiCam_Debug", "requestURL: " + requestURL);
        }

        if (result.get("requestParam")!=null){
            requestParam = result.get("requestParam");
        }

        // The worker is started here, not in startGet or startPost, so it runs from construction
        // until release quits it, even if no request is ever started.
        workThread = new HandlerThread("AdvSetting");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());

    }

    /**
     * Builds a first-generation ("AiCam") request, so it always uses account:password Basic auth.
     * The JSONObject is converted to a string once here, and later sent as UTF-8 by a POST.
     */
    public ApiRequest(Handler resultHandler, String taskName, String requestUrl, JSONObject requestParam){
        this.generation = "AiCam";
        this.resultHandler = resultHandler;
        settings = AiCamManager.getInstance();

        requestURL = requestUrl;

        if (taskName != null){
            this.taskName = taskName;
            Log.i("AiCam_Debug", "taskName: " + this.taskName);
            Log.i("AiCam_Debug", "requestURL: " + requestURL);
        }
        if (requestParam != null){
            this.requestParam = requestParam.toString();
        }

        workThread = new HandlerThread("AdvSetting");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * Runs on the worker thread. 401 and 500 are posted again while retryCount is below 3: at 0, 1
     * and 2 the request is posted again, so there are at most four attempts. On the fourth failure
     * the case falls through into default and reports an error. 200 goes to doInGetSuccess, and
     * any other status is an error.
     */
    private Runnable getTask = new Runnable() {
        @Override
        public void run() {

            try{
                // The prefix check is case-sensitive and decides which connection class the
                // executor casts to.
                if(requestURL.startsWith("https")){
                    responseCode = executeGetHttps(requestURL);
                }else {
                    responseCode = executeGet(requestURL);
                }
                switch(responseCode){
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] case 401/500: " + taskName);
                        if (retryCount < 3){
                            // Posting to the same looper queues a new run that starts only after
                            // this one returns, so retryCount is incremented before the retry
                            // executes. release is skipped so the thread stays alive for it.
                            startGet();
                            retryCount++;
                            return;
                        }
                    // Reached directly for other status codes, or by fall-through once the retries
                    // are used up.
                    default:
                        notifyRequestError();
                        break;
                    case HttpURLConnection.HTTP_OK:
                        doInGetSuccess();
                }
            }catch(Exception e){
                // Exceptions from URL parsing, connecting or reading land here. responseCode is
                // not updated by a throwing executor, so the error message reports the previous
                // attempt's status, or 0.
                notifyRequestError();
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() +"] Task:" + taskName + " " + e.toString());
            }
        }
    };

    /**
     * Queues the GET on the worker and is also the retry path. Once release has quit the looper, a
     * post is no longer run.
     */
    public void startGet(){
        workHandler.post(getTask);
    }

    /**
     * Only echoed back in result bundles, so it must be set before the request finishes to show
     * up.
     */
    public void setTargetCamFolderName(String name){targetCamFolderName = name;}

    /**
     * Releases the worker before messaging, so the receiver sees the thread already quitting. The
     * reply travels as a string under "responseJSON", which needs the executor to have parsed the
     * body.
     */
    private void doInGetSuccess() {
        release();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10021;
        Bundle data = new Bundle();
        data.putString("message", "GET_SUCC");
        data.putString("GETtaskname", taskName);
        data.putString("targetCamFolderName", targetCamFolderName);
        data.putString("responseJSON", responseJson.toString());
        msg.setData(data);
        resultHandler.sendMessage(msg);
    }
    /**
     * Sends a GET over plain HTTP and returns the status. The parsed body is left in responseJson,
     * or null when the body is not a JSON object. Errors from connecting and from reading the
     * status are rethrown to getTask.
     */
    private int executeGet(String apiUrl) throws IOException {
        HttpURLConnection urlConn = null;
        URL requestedUrl = null;

        requestedUrl = new URL(apiUrl);

        urlConn = (HttpURLConnection) requestedUrl.openConnection();
        // Both timeouts are 30000 ms, so a silent server fails the attempt after 30 seconds
        // instead of blocking the worker indefinitely.
        urlConn.setConnectTimeout(30000); //set the timeout to 30 seconds/30000ms
        urlConn.setReadTimeout(30000);
        urlConn.setRequestMethod("GET"); //set the connection method to GET
        urlConn.setDoInput(true);

        // Picks the Authorization header: the first generation sends account:password, and the
        // second sends account:HA2, where HA1 = md5(account + filePathRequestKey) and HA2 =
        // md5(account + HA1). Any other generation value adds no Authorization header.
        switch (generation) {
            case "AiCam": {
                String auth_out = settings.account + ":" + settings.password;
                // NO_WRAP keeps the Base64 text on one line, because a line break inside a header
                // value would break the header.
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);

                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);
                break;
            }
            case "AiCam_2": {
                // second generation expects a double MD5 hash instead of the plain password
                String HA1 = Md5Util.md5(settings.account+settings.dmConfig.filePathRequestKey);
                String HA2 = Md5Util.md5(settings.account+HA1);
                String auth_out = settings.account + ":" + HA2;
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);
                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);
                break;
            }
        }

        try{
            // Headers must all be set before this call, because HttpURLConnection rejects
            // setRequestProperty once connected.
            urlConn.connect();
        }catch (IOException e){
            Log.e("AiCam_Debug", "[" + ApiRequest.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
            throw e;
        }

        int responseCode;
        try {
            // getResponseCode waits for the server's reply. On failure the connection is closed
            // before the exception is rethrown.
            responseCode = urlConn.getResponseCode();
        } catch (IOException e) {
            urlConn.disconnect();
            throw e;
        }
        try {
            String resultString;

            // For statuses of 400 and above the body comes from the error stream, because
            // getInputStream throws for them.
            if (responseCode >= 400) {
                resultString = StringUtils.readStream(urlConn.getErrorStream());
            } else {
                resultString = StringUtils.readStream(urlConn.getInputStream());
            }

            Log.i("AiCam_Debug", "[" + getClass().getSimpleName() + "] resultStr of " + taskName + " : " + resultString);
            // GET bodies are parsed as they are, without extractJson, so any text around the JSON
            // object makes parsing fail and leaves responseJson null.
            responseJson = new JSONObject(resultString);
        } catch(Exception e) {
            responseJson = null;
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Task:" + taskName + " " + e.toString());
        } finally {
            urlConn.disconnect(); //disconnect the connection
        }

        // Returned even when parsing failed, so the caller decides first on the status.
        return responseCode;
    }

    /**
     * Same steps as executeGet, but the connection is cast to HttpsURLConnection, so the URL must
     * use the https scheme. TLS handshake failures come out of connect as an IOException.
     */
    private int executeGetHttps(String apiUrl) throws IOException {
        HttpsURLConnection urlConn = null;
        URL requestedUrl = null;
        requestedUrl = new URL(apiUrl);
        urlConn = (HttpsURLConnection) requestedUrl.openConnection();
        urlConn.setConnectTimeout(30000); //set the timeout to 30 seconds/30000ms
        urlConn.setReadTimeout(30000);
        urlConn.setRequestMethod("GET"); //set the connection method to GET
        urlConn.setDoInput(true);


        // Same Authorization choice as in executeGet.
        switch (generation) {
            case "AiCam": {
                String auth_out = settings.account + ":" + settings.password;
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);

                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);

                break;
            }
            case "AiCam_2": {
                String HA1 = Md5Util.md5(settings.account+settings.dmConfig.filePathRequestKey);
                String HA2 = Md5Util.md5(settings.account+HA1);
                String auth_out = settings.account + ":" + HA2;
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);
                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);

                break;
            }

        }

        try{
            urlConn.connect();
        }catch (IOException e){
            Log.e("AiCam_Debug", "[" + ApiRequest.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
            throw e;
        }

        int responseCode;
        try {
            responseCode = urlConn.getResponseCode();
        } catch (IOException e) {
            urlConn.disconnect();
            throw e;
        }
        try {
            String resultString;

            if (responseCode >= 400) {
                resultString = StringUtils.readStream(urlConn.getErrorStream());
            } else {
                resultString = StringUtils.readStream(urlConn.getInputStream());
            }

            Log.i("AiCam_Debug", "[" + getClass().getSimpleName() + "] resultStr of " + taskName + " : " + resultString);
            // A parse failure here only nulls responseJson, and the status is still returned.
            responseJson = new JSONObject(resultString);
        } catch(Exception e) {
            responseJson = null;
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Task:" + taskName + " " + e.toString());
        } finally {
            urlConn.disconnect(); //disconnect the connection
        }

        return responseCode;
    }

    /**
     * Only a 200 can succeed, and then the body decides. The first generation needs "code" equal
     * to "0". The second needs "status" equal to OK, ignoring case, except for the task
     * NightviewFWupgradeStatus, which succeeds on any 200. Only 401 is retried here, with the same
     * three-retry limit as GET, and a 500 is reported as an error at once.
     */
    private Runnable postTask = new Runnable() {
        @Override
        public void run() {
            try{
                if(requestURL.startsWith("https")){
                    responseCode = executePostHttps(requestURL, requestParam);
                }else {
                    responseCode = executePost(requestURL, requestParam);
                }
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    switch (generation) {
                        case "AiCam": {
                            // The fallback object from extractJson has code "999", so a reply with
                            // no braces is reported as an error. A null responseJson throws here,
                            // and the catch reports an error.
                            if (responseJson.getString("code").equals("0")) {
                                notifyPostSuccess();
                            } else {
                                notifyRequestError();
                            }
                            break;
                        }
                        case "AiCam_2": {
                            switch (taskName) {
                                case "NightviewFWupgradeStatus": {
                                    notifyPostSuccess();
                                    break;
                                }
                                default: {
                                    // getString throws a JSONException when "status" is missing,
                                    // as in the "999" fallback object, and the catch turns that
                                    // into an error.
                                    if (responseJson.getString("status").equalsIgnoreCase("OK"))
                                        notifyPostSuccess();
                                    else
                                        notifyRequestError();
                                    break;
                                }
                            }
                            break;
                        }
                        // A generation other than the two above can never report success.
                        default: {
                            notifyRequestError();
                            break;
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Same re-post order as in getTask: the retry runs only after this run
                    // returns, so the count is already raised.
                    if (retryCount < 3) {
                        startPost();
                        retryCount++;
                    } else {
                        notifyRequestError();
                    }
                } else {
                    notifyRequestError();
                }
            }catch(Exception e){
                notifyRequestError();
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Task: " + taskName + " " + e.toString());
            }
        }
    };

    /**
     * requestParam must be set before this is called, because it becomes the request body.
     */
    public void startPost(){
        workHandler.post(postTask);
    }

    /**
     * Sends the JSON body over plain HTTP. The connection is opened first, then the body is
     * written in one piece and the stream closed, and only then is the status read. Unlike GET,
     * the reply passes through extractJson before parsing.
     */
    private int executePost(String apiUrl, String params) throws IOException {
        HttpURLConnection urlConn = null;
        URL requestedUrl = null;

        requestedUrl = new URL(apiUrl);
        urlConn = (HttpURLConnection) requestedUrl.openConnection();
        urlConn.setConnectTimeout(30000); //set the timeout to 30 seconds/30000ms
        urlConn.setReadTimeout(30000);
        urlConn.setRequestMethod("POST");
        // Content-Type and Accept tell the server the body is JSON and ask for a JSON reply. They
        // are set before connect, as header changes are refused afterwards.
        urlConn.setRequestProperty("Content-Type", "application/json");
        urlConn.setRequestProperty("Accept", "application/json");
        urlConn.setDoOutput(true); //set both input and output properties to true
        urlConn.setDoInput(true);

        switch (generation) {
            case "AiCam": {
                String auth_out = settings.account + ":" + settings.password;
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);

                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);

                break;
            }
            case "AiCam_2": {
                String HA1 = Md5Util.md5(settings.account+settings.dmConfig.filePathRequestKey);
                String HA2 = Md5Util.md5(settings.account+HA1);
                String auth_out = settings.account + ":" + HA2;
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);
                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);

                break;
            }


        }

        try{
            urlConn.connect();
        }catch (IOException e){
            Log.e("AiCam_Debug", "[" + ApiRequest.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
            throw e;
        }

        // The body is encoded as UTF-8 so non-ASCII characters in the JSON reach the server
        // intact.
        byte[] outputInBytes = params.getBytes("UTF-8");
        try {
            OutputStream os = urlConn.getOutputStream();
            try {
                os.write( outputInBytes );
            } finally {
                // Closing the output stream ends the body before the response is requested.
                os.close();
            }
        } catch (IOException e) {
            // A failed write closes the connection and rethrows, so postTask reports an error.
            urlConn.disconnect();
            throw e;
        }

        int responseCode;
        try {
            responseCode = urlConn.getResponseCode();
        } catch (IOException e) {
            urlConn.disconnect();
            throw e;
        }
        try {
            String resultString;

            if (responseCode >= 400) {
                resultString = StringUtils.readStream(urlConn.getErrorStream());
            } else {
                resultString = StringUtils.readStream(urlConn.getInputStream());
            }

            Log.i("AiCam_Debug", "[" + getClass().getSimpleName() + "] resultStr of " + taskName + " : " + resultString);
            // Keeps only the JSON object from the reply, so text before the first brace or after
            // the last one does not break parsing.
            String newString = extractJson(resultString);
            responseJson = new  JSONObject(newString);
        } catch(Exception e) {
            responseJson = null;
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Task:" + taskName + " " + e.toString());
        } finally {
            urlConn.disconnect(); //disconnect the connection
        }

        return responseCode;
    }

    /**
     * HTTPS version of executePost, with the same headers, write order and reply handling.
     */
    private int executePostHttps(String apiUrl, String params) throws IOException {
        HttpsURLConnection urlConn = null;
        URL requestedUrl = null;

        requestedUrl = new URL(apiUrl);
        urlConn = (HttpsURLConnection) requestedUrl.openConnection();
        urlConn.setConnectTimeout(30000); //set the timeout to 30 seconds/30000ms
        urlConn.setReadTimeout(30000);
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Content-Type", "application/json");
        urlConn.setRequestProperty("Accept", "application/json");
        urlConn.setDoOutput(true); //set both input and output properties to true
        urlConn.setDoInput(true);

        switch (generation) {
            case "AiCam": {
                String auth_out = settings.account + ":" + settings.password;
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);

                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);

                break;
            }
            case "AiCam_2": {
                String HA1 = Md5Util.md5(settings.account+settings.dmConfig.filePathRequestKey);
                String HA2 = Md5Util.md5(settings.account+HA1);
                String auth_out = settings.account + ":" + HA2;
                String authBase64 = Base64.encodeToString(auth_out.getBytes("US-ASCII"), Base64.NO_WRAP);
                urlConn.addRequestProperty("Authorization", "Basic " + authBase64);

                break;
            }
        }

        try{
            urlConn.connect();
        }catch (IOException e){
            Log.e("AiCam_Debug", "[" + ApiRequest.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
            throw e;
        }

        // The same UTF-8 body as in executePost, written after connect and before the status is
        // read.
        byte[] outputInBytes = params.getBytes("UTF-8");
        try {
            OutputStream os = urlConn.getOutputStream();
            try {
                os.write( outputInBytes );
            } finally {
                os.close();
            }
        } catch (IOException e) {
            urlConn.disconnect();
            throw e;
        }

        int responseCode;
        try {
            responseCode = urlConn.getResponseCode();
        } catch (IOException e) {
            urlConn.disconnect();
            throw e;
        }
        try {
            String resultString;

            if (responseCode >= 400) {
                resultString = StringUtils.readStream(urlConn.getErrorStream());
            } else {
                resultString = StringUtils.readStream(urlConn.getInputStream());
            }
            Log.i("AiCam_Debug", "[" + getClass().getSimpleName() + "] resultStr of " + taskName + " : " + resultString);
            String newString = extractJson(resultString);
            responseJson = new  JSONObject(newString);
        } catch(Exception e) {
            responseJson = null;
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Task:" + taskName + " " + e.toString());
        } finally {
            urlConn.disconnect(); //disconnect the connection
        }

        return responseCode;
    }

    /**
     * Removes any queued getTask or postTask and quits the worker looper, so later posts are not
     * run and the instance cannot be reused. A second call has no further effect, since quitting a
     * stopped HandlerThread just returns false.
     */
    public void release() {
        if (workHandler != null){
            workHandler.removeCallbacks(getTask);
            workHandler.removeCallbacks(postTask);
        }

        if (workThread != null)
            workThread.quit();
    }

    /**
     * Sends what 1002 with arg1 10022. It adds the original body under "POSTvalue", so the
     * receiver can match the reply to what was posted.
     */
    private void notifyPostSuccess() {
        release();
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        msg.what = 1002;
        msg.arg1 = 10022;
        data.putString("message", "POST_SUCC");
        data.putString("POSTtaskname", taskName);
        data.putString("targetCamFolderName", targetCamFolderName);
        data.putString("responseJSON", responseJson.toString());
        data.putString("POSTvalue", requestParam);
        msg.setData(data);
        resultHandler.sendMessage(msg);
    }

    /**
     * Sends what 1002 with arg1 10023. It carries no reply body, only the last read status under
     * "connstatus", which is 0 if no status was ever read.
     */
    private void notifyRequestError() {
        release();
        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 10023;
        Bundle data = new Bundle();
        data.putString("message", "Request_error");
        data.putInt("connstatus", responseCode);
        data.putString("taskname", taskName);
        data.putString("targetCamFolderName", targetCamFolderName);
        msg.setData(data);
        resultHandler.sendMessage(msg);
    }

    // keeps the text from the first '{' to the last '}', or a fallback error code when there is none
    private String extractJson(String rawString){
        int len = rawString.length();
        // For "abc{"code":"0"}xyz", index1 is 3 and the last '}' is at 14, so index2 is 15, and
        // substring(3, 15) keeps just the object and drops "abc" and "xyz".
        int index1 = rawString.indexOf("{");
        int index2 = rawString.lastIndexOf("}")+1;

        if (index2 > len)
            return rawString.substring(index1, len);
        else{
            // With no '{', the fallback object is returned even if the text contains a '}'.
            if (index1 < 0)
                return "{\"code\":\"999\"}";
            else
                return rawString.substring(index1, index2);
        }
    }
}
