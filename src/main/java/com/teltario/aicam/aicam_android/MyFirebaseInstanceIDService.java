/*
 * Keeps AiCamManager.serverRegion holding the Firebase messaging token: fetchToken reads it on
 * demand, and onNewToken stores each refreshed token and then starts RegistrationIntentService.
 */
package com.teltario.aicam.aicam_android;

import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    public MyFirebaseInstanceIDService() {
    }

    /**
     * Returns at once, so serverRegion is not yet updated when the call returns.
     */
    public static void fetchToken() {

        // Fetches the current token asynchronously and stores it in AiCamManager.serverRegion when
        // the callback fires.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult val) {
                    AiCamManager.serverRegion = val.getToken();

                    String tmp = "getToken >> token="+val.getToken();
            }
        });
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // Stored before the service starts, so the new value is already set when
        // RegistrationIntentService is launched.
        AiCamManager.serverRegion = refreshedToken;
        Intent it = new Intent(this, RegistrationIntentService.class);
        startService(it);
    }
}
