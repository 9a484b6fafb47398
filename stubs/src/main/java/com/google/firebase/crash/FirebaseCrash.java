// Stand-in for Firebase Crash Reporting (no served Firebase fits the support library): writes the
// log lines and reported errors to the Android log; nothing is sent.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", String.valueOf(message));
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
