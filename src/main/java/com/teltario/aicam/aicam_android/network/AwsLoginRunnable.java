package com.teltario.aicam.aicam_android.network;

import android.os.Handler;

import com.teltario.aicam.aicam_android.task.ProfileLoader;

/**
 * Logs in to the cloud storage service again (service gateway and token) through ProfileLoader;
 * the handler gets 1003 with 100333 on success or 100334 on failure.
 */
public class AwsLoginRunnable implements Runnable {
    private Handler handler;

    public AwsLoginRunnable(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        new ProfileLoader(handler).startLogin();
    }
}
