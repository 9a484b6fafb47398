/*
 * IntentService that, for each handled intent, takes AiCamManager.serverRegion as a token, reports
 * it through a RegpnsTask when app notifications are enabled, and copies it into
 * AiCamManager.serverHost. It records in default shared preferences, under "sentTokenToServer",
 * whether those steps finished without an exception. The task's outcome comes back through
 * TokenHandler, keyed by arg1 10043 or 10044.
 */
package com.teltario.aicam.aicam_android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.teltario.aicam.aicam_android.task.RegpnsTask;

import java.lang.ref.WeakReference;

public class RegistrationIntentService extends IntentService {

    private AiCamManager config = null;

    private Handler handler;

    /**
     * Names the worker thread that IntentService uses to run onHandleIntent.
     */
    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Relies on onHandleIntent having set config and handler first. Nothing is sent when
     * notifications are disabled.
     */
    private void reportToken(String token) {
        if (config.appNotificationEnabled) {
            RegpnsTask notifTask = new RegpnsTask(handler, token);
            notifTask.start();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both fields are assigned here on every intent, before reportToken reads them.
        config = AiCamManager.getInstance();

        handler = new TokenHandler(RegistrationIntentService.this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            String token = AiCamManager.serverRegion;
            String tokenMessage = "[" + this.getClass().getSimpleName() + "] FirebaseInstanceId Token: " + token;

            reportToken(token); //Report Token to Server
            AiCamManager.serverHost = token;

            // Store whether the token has been sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            String failMessage = "[" + RegistrationIntentService.class.getSimpleName() + "] Failed to complete token refresh";
            // Any exception from the try block, including one from starting the task, records the
            // token as not sent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        String doneMessage = "[" + RegistrationIntentService.class.getSimpleName() + "] GCM Registration Success";
    }

    /**
     * Holds the service weakly so pending task results do not keep it alive, and ignores messages
     * once it has been collected.
     */
    private static class TokenHandler extends Handler {

        private WeakReference<RegistrationIntentService> serviceRef;

        public TokenHandler(RegistrationIntentService service) {
            this.serviceRef = new WeakReference<RegistrationIntentService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final RegistrationIntentService service = serviceRef.get();
            if (service == null) {
                return;
            }

            switch (msg.arg1) {
                case 10043: {
                    String result = "[" + service.getClass().getSimpleName() + "] SUCC_Regpns";
                    break;
                }
                case 10044: {
                    String result = "[" + service.getClass().getSimpleName() + "] FAIL_Regpns";
                    break;
                }
            }
        }
    }
}
