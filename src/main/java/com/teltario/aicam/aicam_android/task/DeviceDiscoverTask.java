/*
 * Finds AiCam devices on the local network with DUTUtil on a background thread. Each found product
 * whose ProductID starts with "AiCam" becomes a CamInfo keyed by an id derived from its MAC
 * address. On success the found map replaces the shared profileMap, is saved through CamInfoCache,
 * and a reply with what 1001 and arg1 10011 is sent. A failed init or discovery sends what 1001
 * with arg1 10012 and the reason "fail". Each reply stops the worker thread.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.Entity.CamInfo;
import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUT_PKT_GET_INFO;

import java.util.ArrayList;

/**
 * Discovers local network devices in a worker thread.
 */
public class DeviceDiscoverTask {

    private Handler replyHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    private AiCamManager appState = null;
    private String taskName;

    // Devices found by the discovery.
    android.support.v4.util.ArrayMap<String, CamInfo>  devices;


    /**
     *
     * @param replyHandler handler that receives the result
     * @param taskName name reported back with the result
     */
    public DeviceDiscoverTask(Handler replyHandler, String taskName) {
        this.replyHandler = replyHandler;
        this.appState = AiCamManager.getInstance();
        this.taskName = taskName;

        // Create and start the worker thread for network job.
        workerThread = new HandlerThread("deviceDiscovers");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable discoverTask = new Runnable() {

        @Override
        public void run() {
            devices = new android.support.v4.util.ArrayMap<>();
            DUTUtil dutUtil = new DUTUtil();
            // Any non-zero init result skips discovery and ends in the failure reply.
            int initResult = dutUtil.init();
            if(initResult == 0) {
                ArrayList<DUT_PKT_GET_INFO> list = new ArrayList<>();
                // Fills list with the answering devices; a result of 0 means discovery succeeded.
                int discoverResult = DUTUtil.deviceDiscovers(5000, 5, list);
                if (discoverResult == 0) {
                    for(DUT_PKT_GET_INFO info : list){
                        if(info.ProductID.startsWith("AiCam")){
                            // Uses MAC characters 9 to 16, so "AA:BB:CC:DD:EE:FF" gives
                            // "AiCAM_DDEEFF"; MacAddress needs at least 17 characters.
                            String deviceId = "AiCAM_" + info.MacAddress.substring(9, 17).replace(":", "");
                            if(info.ProductID.equals("AiCam NightView") || info.ProductID.equals("AiCam 2")) {
                                // These two products use the whole MAC instead, so the example
                                // above gives "AiCAM_AABBCCDDEEFF".
                                deviceId = "AiCAM_" + info.MacAddress.substring(0, 17).replace(":", "");
                            }
                            CamInfo device = new CamInfo();
                            device.setDeviceId(deviceId);
                            // Every found device gets the app's preferred SSID, not one reported
                            // by the device.
                            device.setSsid(appState.preferSsid);
                            device.setIpAddress(DUTUtil.inetNtoA(info.IPAddress));
                            // A repeated id replaces the earlier entry, so each id appears once.
                            devices.put(deviceId, device);
                        }
                    }
                    // Success is sent even when no AiCam device was found, which leaves profileMap
                    // empty.
                    sendSuccess();
                    return;
                }
            } else {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] init Fail");
            }
            // Reached on a failed init and on a non-zero discovery result.
            sendFailure("fail");
        }
    };

    private void sendFailure(String reason) {
        stop();
        Message reply = Message.obtain();
        reply.what = 1001;
        reply.arg1 = 10012;
        Bundle reData = new Bundle();
        reData.putString("message", reason);
        reData.putString("taskname", taskName);
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    // Save devices to the app state and to the cache.
    private void sendSuccess() {
        stop();
        // The new map replaces the shared map rather than merging into it.
        appState.profileMap = devices;
        CamInfoCache cache = new CamInfoCache(appState.profileMap);
        try {
            cache.save();
        } catch (Exception err) {
            // A failed save still reports the discovery as done.
        }
        // Reply with the result
        Message reply = Message.obtain();
        reply.what = 1001;
        // arg1 10011 marks a finished discovery; 10012 marks failure.
        reply.arg1 = 10011;
        Bundle reData = new Bundle();
        reData.putString("message", "discovery_SUCC");
        reData.putString("taskname", taskName);
        reply.setData(reData);
        replyHandler.sendMessage(reply);
    }

    /**
     * Stop and clean up task related resources.
     */
    public void stop() {
        // Drop every pending job of the worker thread
        if(workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if(workerThread != null) {
            workerThread.quit();
        }
    }

    /**
     * Start scan task.
     */
    public void start() {
        // Posts the discovery job; has effect only before stop() or any reply.
        workerHandler.post(discoverTask);
    }
}
