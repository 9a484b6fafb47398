/*
 * Fetches the account's device list through the cloud API client on a worker thread. Each device
 * whose id has the checked prefix is recorded in the manager's shared deviceEntityMap, keyed by
 * device name. start() posts fetchTask. A zero status fills the map and sends a success Message to
 * the caller's Handler. A non-zero status or any exception only releases the worker, so in those
 * cases the caller receives no message.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.Entity.KeyValueItem;
import app.cloud.sdk.api.ApiConstants;
import engine.cloud.api.core.request.BrowseDevicesRequest;
import app.cloud.xml.AttachableDevice;
import app.cloud.xml.BrowseDevicesResponse;

public class CameraPlanFetcher {
    private AiCamManager config = null;
    protected ApiConstants apiClient = null;

    private Handler handler;
    private HandlerThread workerThread;
    private Handler workerHandler;

    public CameraPlanFetcher(Handler handler) {
        this.handler = handler;
        this.config = AiCamManager.getInstance();
        // The client reference is copied once at construction, so a later reassignment of the
        // manager's field does not reach this instance.
        this.apiClient = this.config.engineConfig;

        workerThread = new HandlerThread("GetCameraPlan");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public void release() {
        if(workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if(workerThread != null) {
            workerThread.quit();
        }
    }

    private void reportSuccess() {
        release();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = 100321;
        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_GetCameraPlan");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void abortOnError() {
        release();
    }

    private void abortOnCertError() {
        release();
    }

    /**
     * Each exit path of fetchTask calls release(), which quits the worker looper, so an instance
     * runs once.
     */
    public void start() { workerHandler.post(fetchTask); }

    private Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                BrowseDevicesRequest service = new BrowseDevicesRequest();
                BrowseDevicesResponse response = (BrowseDevicesResponse) service.execute(apiClient);
                if(response.getStatus() == 0) {
                    for (AttachableDevice device : response.getAttachableDevices()) {
                        // Devices whose id lacks this prefix are skipped and leave the map
                        // untouched.
                        if (device.getDeviceId().startsWith("AiCAM")) {
                            KeyValueItem it = new KeyValueItem();
                            it.setKey(device.getDeviceId());
                            it.setValue(device.getExpiredTime());
                            it.setType(device.getFileLifetime());
                            it.setReservedB(String.valueOf(device.getState()));
                            // A missing scheme is stored as "0", so readers of the extra field get
                            // a value instead of null.
                            it.setExtra((device.getScheme() == null) ? "0" : device.getScheme());
                            it.setReservedA(device.getDeviceName());

                            // Entries are added or replaced by name. The map is not cleared here,
                            // so entries from earlier fetches stay in it.
                            config.deviceEntityMap.put(device.getDeviceName(), it);
                            String msg = "deviceName - " + device.getDeviceName() + " - scheme: " + device.getScheme();

                            msg = "deviceName - " + device.getDeviceName() + " - deviceid: " + device.getDeviceId();
                        }
                    }
                    reportSuccess();
                } else {
                    int statusCode = response.getStatus();
                    Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] GetCameraPlan not succ: " + String.valueOf(statusCode));
                    abortOnError();
                }
            } catch(Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                // The certificate case is picked by matching the exception text, which holds the
                // class name and the message. Both branches only release the worker.
                if (e.toString().contains("CertPathValidatorException")) {
                    abortOnCertError();
                } else {
                    abortOnError();
                }
            }
        }
    };

}
