package com.teltario.aicam.aicam_android.Entity;

import android.app.Activity;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.valvibex.BLECmd;

/**
 * The action of one row of AiCamManager.bleCommands: sends that command to the camera over the
 * given BLECmd, for the activity that runs the camera setup.
 */
public interface BleActionCallback {
    void perform(BLECmd cmd, AiCamManager.BleCommandEntry entry, Activity activity);
}
