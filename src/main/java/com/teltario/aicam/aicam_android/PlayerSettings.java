package com.teltario.aicam.aicam_android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the video player (veg.mediaplayer.sdk.MediaPlayer), one set for the whole process.
 * The screens that open a player call getForContext(context).load() and then copy the values into
 * a MediaPlayerConfig. load() reads them from the app's "AiCam" preferences, where a saved value
 * overrides the default below.
 */
public class PlayerSettings {
    private static PlayerSettings instance = new PlayerSettings();

    private Context context;

    /** -1 lets the player pick the RTSP transport; 0 is UDP, 1 is TCP. */
    public int connectionNetworkProtocol = -1;
    /** Time in ms the player spends probing the stream before playing. */
    public int connectionDetectionTime = 5000;
    /** Time in ms of video buffered before playing. */
    public int connectionBufferingTime = 1000;
    /** 0 is software decoding, 1 is hardware decoding. */
    public int decodingType = 1;
    public int rendererType = 1;
    public int synchroEnable = 1;
    public int synchroNeedDropVideoFrames = 1;
    public int enableColorVideo = 1;
    /** Aspect ratio mode used in landscape; portrait always uses 1. */
    public int enableAspectRatio = 1;

    private PlayerSettings() {
    }

    public static PlayerSettings getInstance() {
        return instance;
    }

    public static PlayerSettings getForContext(Context context) {
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void load() {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("AiCam", Context.MODE_PRIVATE);
        connectionNetworkProtocol = prefs.getInt("connectionNetworkProtocol", connectionNetworkProtocol);
        connectionDetectionTime = prefs.getInt("connectionDetectionTime", connectionDetectionTime);
        connectionBufferingTime = prefs.getInt("connectionBufferingTime", connectionBufferingTime);
        decodingType = prefs.getInt("decodingType", decodingType);
        rendererType = prefs.getInt("rendererType", rendererType);
        synchroEnable = prefs.getInt("synchroEnable", synchroEnable);
        synchroNeedDropVideoFrames = prefs.getInt("synchroNeedDropVideoFrames", synchroNeedDropVideoFrames);
        enableColorVideo = prefs.getInt("enableColorVideo", enableColorVideo);
        enableAspectRatio = prefs.getInt("enableAspectRatio", enableAspectRatio);
    }
}
