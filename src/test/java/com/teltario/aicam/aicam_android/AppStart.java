package com.teltario.aicam.aicam_android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The app's start (README: mvn -B test -Dtest=AppStart): the stand-ins on 127.0.0.1, then the
 * manifest's launcher activity under Robolectric; prints the texts of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void startsAtTheLoginScreen() {
        Stand.cloud();
        Activity welcome = Stand.launch();
        Activity screen = welcome.isFinishing() ? Stand.next("the first screen") : welcome;
        System.out.println("[AiCam] " + screen.getClass().getSimpleName() + ": " + Stand.texts(screen));
        assertTrue(screen instanceof LoginActivity);
    }
}
