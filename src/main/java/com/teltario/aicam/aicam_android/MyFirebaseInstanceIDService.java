package com.teltario.aicam.aicam_android;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    public MyFirebaseInstanceIDService() {
    }

    public static void fetchToken() {

        // Fetches the current token asynchronously and stores it in AiCamManager.deviceModel when
        // the callback fires.
        FirebaseInstanceId.b().c()
            .c(new b.e.a.a.f.d_2<com.google.firebase.iid.a_2>() {
                @Override
                public void c(com.google.firebase.iid.a_2 val) {
                    AiCamManager.deviceModel = val.a();

                    String tmp = "getToken >> token="+val.a();
            }
        });
    }

    @Override
    public void i(String refreshedToken) {
        AiCamManager.deviceModel = refreshedToken;
        Intent it = new Intent(this, RegistrationIntentService.class);
        startService(it);
    }
}
