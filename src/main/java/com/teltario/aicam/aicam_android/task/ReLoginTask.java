package com.teltario.aicam.aicam_android.task;

import android.os.Handler;

/**
 * Signs in to the cloud storage again after a folder list failed (LandscapeTimelineFragment2,
 * 100314): prepare() drops the stored gateway and token, start() runs the login; the handler gets
 * 1003 with 100333 on success.
 */
public class ReLoginTask extends ProfileLoader {

    public ReLoginTask(Handler callbackHandler) {
        super(callbackHandler);
    }

    public void prepare() {
        clearServiceConfig();
    }

    public void start() {
        startLogin();
    }
}
