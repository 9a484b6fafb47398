package com.teltario.aicam.aicam_android.support;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the screen on once a stream plays; the live views clear the flag again when the player is
 * reset.
 */
public class ScreenHelper {

    public static void apply(Activity activity) {
        if (activity == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
