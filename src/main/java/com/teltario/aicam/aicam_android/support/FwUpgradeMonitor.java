/*
 * Tracks a camera's firmware upgrade by polling it over HTTP and posting status to a UI Handler.
 * startMonitor picks one of two schemes by generation. For "AiCam", a loop on its own
 * HandlerThread queries ota.cgi every 3 seconds and, while reportProgress is set, also starts a
 * fetch of the download progress log. For "AiCam_2", a java.util.Timer chain sends a liveUpdate
 * status command every 30 seconds and gives up after five checks by posting "wait_upgrade".
 * Requests go to ApiRequest or FirmwareProgressFetcher with uiHandler, and the camera IP is looked
 * up in AiCamManager's profileMap for the current device key on each request.
 */
package com.teltario.aicam.aicam_android.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.FirmwareProgressFetcher;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FwUpgradeMonitor {
    private String generation;
    private Handler uiHandler;

    private Handler monitorHandler;
    private HandlerThread monitorThread;
    private Timer timer;

    /**
     * running is the condition of the "AiCam" polling loop, so setRunning(false) ends it after its
     * current pass; remote chooses HTTPS to the profile IP over the loopback address in
     * sendLiveUpdate.
     */
    private boolean running=false, reportProgress=false, remote=true;
    /**
     * Counts finished "AiCam_2" timer checks; only UpgradeCheckTask raises it, and setRetryCount
     * can reset it from outside.
     */
    private int retryCount = 0;
    private AiCamManager appState = null;

    // Internal classes
    private class UpgradeCheckTask extends TimerTask{
        @Override
        public void run() {
            // From a fresh start the checks at retryCount 0 through 4 each query, and when the
            // fifth timer run raises it to 5 the chain ends with "wait_upgrade" about 150 seconds
            // in.
            retryCount++;
            if(retryCount<5) {
                scheduleNextCheck();
            }
            else{
                notifyUi("wait_upgrade");
            }
        }
    }

    private Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            int times = 0;
            while (running) {
                try {
                    queryUpgradeStatus();
                    if(reportProgress) reportOtaProgress();

                    // The loop stops once times exceeds 1800, that is after 1801 status queries,
                    // at least 90 minutes given the 3-second wait per pass.
                    times++;
                    if(times>1800){
                        running = false;
                    }
                    // The wait is on the Runnable's own monitor, which nothing in this class
                    // notifies, so it acts as a 3-second pause; an InterruptedException or any
                    // other error is only logged and the loop goes on.
                    synchronized (this) {
                        wait(3000);
                    }
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "["+this.getClass().getSimpleName()+"] "+e.toString());
                }
            }
        }
    };

    private Runnable rebootWaitTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on the monitor thread, so for "AiCam" it starts only after the polling loop
                // has ended; it then holds that thread for 60 seconds before posting
                // "wait_reboot".
                synchronized (this) {
                    wait(60000);
                }
                notifyUi("wait_reboot");
            } catch (Exception e) {
                Log.e("AiCam_Debug", "["+this.getClass().getSimpleName()+"] "+e.toString());
            }
        }
    };

    // Constructor
    public FwUpgradeMonitor(String generation, Handler handler) {
        this.generation = generation;
        this.uiHandler = handler;
        appState = AiCamManager.getInstance();
    }

    /**
     * If the profile lookup throws, the error is logged and the request still goes out with an
     * empty host.
     */
    private void sendLiveUpdate(String taskname, String requestParam){

        String requestURL;
        if(remote){
            String ip = "";
            try {
                ip = appState.profileMap.get(appState.currentDeviceKey).getIp();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + FwUpgradeMonitor.class.getSimpleName() + "] " + e.toString());
            }
            requestURL = "https://"+ip+ "/cgi-bin/liveUpdate";
        }else{
            requestURL = "http://127.0.0.1" + ":" + appState.deviceStatus + "/cgi-bin/liveUpdate";
        }
        ApiRequest apiRequest = new ApiRequest(buildParams(taskname, requestURL, requestParam), uiHandler);
        apiRequest.startPost();
    }

    private void sendOtaRequest(String taskname,JSONObject requestParamObject){
        String ip="";
        try {
            ip = appState.profileMap.get(appState.currentDeviceKey).getIp();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "["+ FwUpgradeMonitor.class.getSimpleName()+"] "+e.toString());
        }

        // ota.cgi is always reached over plain HTTP on the default port, whatever remote is set
        // to.
        String requestURL = "http://"+ip+"/cgi-bin/ota.cgi";

        ApiRequest apiRequest = new ApiRequest(buildParams(taskname, requestURL, requestParamObject.toString()), uiHandler);
        apiRequest.startPost();
    }

    private void reportOtaProgress(){
        String ip="";
        try {
            ip = appState.profileMap.get(appState.currentDeviceKey).getIp();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "["+ FwUpgradeMonitor.class.getSimpleName()+"] "+e.toString());
        }

        // A new fetcher is started on every call, so with reportProgress on, one fetch is launched
        // per 3-second pass.
        String fileuri = "http://"+ip+ "/ota_dl_progress.log";
        FirmwareProgressFetcher fetcher = new FirmwareProgressFetcher(uiHandler, fileuri);
        fetcher.start();
    }

    private void queryUpgradeStatus(){
        String ip="";
        try {
            ip = appState.profileMap.get(appState.currentDeviceKey).getIp();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "["+ FwUpgradeMonitor.class.getSimpleName()+"] "+e.toString());
        }

        String requestURL = "http://"+ip+"/cgi-bin/ota.cgi";
        // A GET with no request parameter, tagged with the task name "FWupgradeStatus".
        ApiRequest apiRequest = new ApiRequest(uiHandler, "FWupgradeStatus", requestURL, null);
        apiRequest.startGet();
    }

    private void queryNightviewStatus(){
        sendLiveUpdate("NightviewFWupgradeStatus", "updateCommand=status");
    }

    private HashMap<String, String> buildParams(String taskname, String url, String params){
        HashMap<String, String> map = new HashMap<>();
        map.put("generation", generation);
        map.put("requestURL", url);
        map.put("taskname", taskname);
        map.put("requestParam", params);

        return map;
    }

    public void setReportProgress(boolean reportProgress) {
        this.reportProgress = reportProgress;
    }

    public void startMonitor(){
        monitorThread = new HandlerThread("MonitorFWUpgrade");
        monitorThread.start();
        monitorHandler = new Handler(monitorThread.getLooper());

        // Any other generation still creates the thread but schedules nothing.
        switch (generation){
            case "AiCam":
                running = true;
                reportProgress = true;
                monitorHandler.post(monitorTask);
                break;
            case "AiCam_2":
                scheduleNextCheck();
                break;
        }
    }

    /**
     * Cancelling first keeps at most one check pending; when reached from UpgradeCheckTask,
     * cancelling lets the running task finish and the old timer thread end, and a fresh Timer
     * carries the next check.
     */
    public void scheduleRetry(long delay){
        cancelTimer();
        timer = new Timer();
        timer.schedule(new UpgradeCheckTask(), delay);
    }

    public void cancelTimer(){
        if(timer!=null) {
            timer.cancel();
            // A cancelled Timer cannot schedule again, which is why scheduleRetry always builds a
            // new one.
            timer.purge();
        }
    }

    public void notifyUi(String taskname){
        Message msg = Message.obtain();
        // Same what and arg1 values as PushtalkHelper's messages, so only obj and the Bundle tell
        // them apart.
        msg.what = 1005;
        msg.arg1 = 10057;
        msg.obj = taskname;
        Bundle data = new Bundle();
        data.putString("message", "updateUI");
        data.putString("taskname", taskname);
        msg.setData(data);

        uiHandler.sendMessage(msg);
    }

    public void stopHandlers(){
        // Drops every pending task on the monitor thread, including a queued rebootWaitTask,
        // whereas stopMonitor removes only monitorTask; neither clears running, cancels the timer
        // or interrupts a task already running.
        if(monitorHandler != null) monitorHandler.removeCallbacksAndMessages(null);

        if(monitorThread != null) monitorThread.quit();
    }

    public void startRebootWait(){
        // monitorHandler exists only after startMonitor, so this must follow it.
        monitorHandler.post(rebootWaitTask);
    }

    public void stopMonitor(){
        if(monitorHandler != null) monitorHandler.removeCallbacks(monitorTask);

        if(monitorThread != null) monitorThread.quit();
    }

    public void scheduleNextCheck() {
        long delay = 3000;
        // At retryCount 5 or more nothing is queried; the timer run 3 seconds later raises the
        // count and posts "wait_upgrade".
        if(retryCount<5) {
            queryNightviewStatus();
            delay = 30000;
        }
        scheduleRetry(delay);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isRunning() {        return running;    }

    public boolean isReportingProgress() {        return reportProgress;    }

    public void notifyDownloadStep1(){
        try {
            // JSONObject.put throws a checked JSONException, hence the catch; the two steps differ
            // only in live_status value and task name.
            JSONObject requestParamObject = new JSONObject();
            requestParamObject.put("live_status", "0");
            sendOtaRequest("OTAdownload_step1", requestParamObject);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "["+ FwUpgradeMonitor.class.getSimpleName()+"] "+e.toString());
        }
    }

    public void notifyDownloadStep2(){
        try {
            JSONObject requestParamObject = new JSONObject();
            requestParamObject.put("live_status", "4");
            sendOtaRequest("OTAdownload_step2", requestParamObject);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "["+ FwUpgradeMonitor.class.getSimpleName()+"] "+e.toString());
        }
    }

    public void startUpgrade(){
        sendLiveUpdate("startUpgradeNightviewFW", "updateCommand=start");
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
