package com.teltario.aicam.aicam_android.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

/**
 * Checks whether the internet can be reached and tells the handler, so a screen can tell a failed
 * request (taskname) apart from a lost connection. The reply is what 1005, arg1 10057, obj
 * "checkInternet", with "isInternetAvailable" and the "taskname" it was started with.
 */
public class ServerRequestRunnable implements Runnable {
    private Handler handler;
    private String taskname;

    public ServerRequestRunnable(Handler handler, String taskname) {
        this.handler = handler;
        this.taskname = taskname;
    }

    @Override
    public void run() {
        boolean isInternetAvailable = false;
        try {
            isInternetAvailable = AiCamManager.getInstance().isOnline();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + ServerRequestRunnable.class.getSimpleName() + "] " + e.toString());
        }
        Log.i("AiCam_Debug", "[" + ServerRequestRunnable.class.getSimpleName() + "] " + taskname + " isInternetAvailable: " + isInternetAvailable);
        Message msg = Message.obtain();
        msg.what = 1005;
        msg.arg1 = 10057;
        msg.obj = "checkInternet";
        Bundle data = new Bundle();
        data.putBoolean("isInternetAvailable", isInternetAvailable);
        data.putString("taskname", taskname);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
