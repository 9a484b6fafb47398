// Stand-in for Crashlytics (no served version fits the support library): writes the log lines to
// the Android log; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.i("Crashlytics", String.valueOf(message));
    }
}
