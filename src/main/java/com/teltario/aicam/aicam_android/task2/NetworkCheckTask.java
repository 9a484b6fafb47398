/*
 * Checks for internet access off the main thread by resolving a public host name; the result is
 * true when a non-empty host name comes back and false on any exception.
 */
package com.teltario.aicam.aicam_android.task2;

import android.os.AsyncTask;

import java.net.InetAddress;

public class NetworkCheckTask extends AsyncTask<Void, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean hasInternet;
        try {
            InetAddress ipAddress = InetAddress.getByName("www.google.com");
            hasInternet = !ipAddress.getHostName().equals("");
        } catch (Exception e) {
            hasInternet = false;
        }
        return hasInternet;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
}
