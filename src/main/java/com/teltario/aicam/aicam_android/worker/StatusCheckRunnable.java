package com.teltario.aicam.aicam_android.worker;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

/**
 * Waits for the current camera's status to arrive (the settings gathered from it land in
 * deviceCapabilityMap), checking up to 11 times 3 s apart, and then tells the handler with what
 * 1005, arg1 100513 that the status can be read.
 */
public class StatusCheckRunnable implements Runnable {
    private Handler handler;

    public StatusCheckRunnable(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        AiCamManager appState = AiCamManager.getInstance();
        int i = 0;
        while (i <= 10) {
            if (appState.deviceCapabilityMap != null
                    && appState.deviceCapabilityMap.containsKey(appState.currentDeviceKey)
                    && appState.deviceCapabilityMap.get(appState.currentDeviceKey).getTimestamp() > 0) {
                break;
            }
            i++;
            try {
                synchronized (this) {
                    wait(3000);
                }
            } catch (InterruptedException e) {
                Log.e("AiCam_Debug", "[" + StatusCheckRunnable.class.getSimpleName() + "] " + e.toString());
                break;
            }
        }
        Message msg = Message.obtain();
        msg.what = 1005;
        msg.arg1 = 100513;
        handler.sendMessage(msg);
    }
}
