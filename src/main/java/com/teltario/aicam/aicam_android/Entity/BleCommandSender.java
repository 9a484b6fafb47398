package com.teltario.aicam.aicam_android.Entity;

import android.app.Activity;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.WizardNewAddAiCam;
import com.valvibex.BLECmd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON content of one BLE command and packs it with BLECmd.dataPack under the entry's
 * command code; param goes along as the command id. The packed frame reaches the camera through
 * the pack listener the wizard set on the BLECmd. The content sent is kept in entry.message.
 * Wi-Fi settings and the camera name come from the wizard; account, token and time zone from
 * AiCamManager.
 */
public class BleCommandSender {
    private BLECmd cmd;
    private AiCamManager.BleCommandEntry entry;
    private int param;
    private Activity activity;

    public BleCommandSender(BLECmd cmd, AiCamManager.BleCommandEntry entry, int param, Activity activity) {
        this.cmd = cmd;
        this.entry = entry;
        this.param = param;
        this.activity = activity;
    }

    private WizardNewAddAiCam wizard() {
        return (WizardNewAddAiCam) activity;
    }

    private void send(String key, String value) {
        JSONObject content = new JSONObject();
        try {
            if (key != null) {
                content.put(key, value);
            }
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + BleCommandSender.class.getSimpleName() + "] " + e.toString());
        }
        entry.message = content.toString();
        entry.setResult("");
        int result = cmd.dataPack(entry.code, entry.message, param);
        if (result != BLECmd.BLECMD_RESULT_SUCCESS) {
            Log.e("AiCam_Debug", "[" + BleCommandSender.class.getSimpleName() + "] " + entry.name + " pack failed: " + BLECmd.strError(result));
        } else {
            Log.i("AiCam_Debug", "[" + BleCommandSender.class.getSimpleName() + "] " + entry.name + " sent");
        }
    }

    public void sendReset() {
        send(null, null);
    }

    public void sendSSID() {
        send("ssid", wizard().getSsid());
    }

    public void sendSecurityMode() {
        send("securitymode", wizard().getSecurityMode());
    }

    public void sendPassword() {
        send("password", wizard().getWifiPassword());
    }

    public void sendApply() {
        send(null, null);
    }

    public void sendBeep() {
        send(null, null);
    }

    public void sendSiteSurvey() {
        send(null, null);
    }

    public void sendDeviceName() {
        send("devicename", wizard().getCamName());
    }

    public void sendAccount() {
        send("account", AiCamManager.getInstance().account);
    }

    public void sendToken() {
        send("token", AiCamManager.getInstance().dmConfig.deviceTicket);
    }

    public void sendTimezone() {
        send("timezone", AiCamManager.getInstance().timeZoneId);
    }

    public void sendAaewsApply() {
        send(null, null);
    }

    public void sendEncryptKeyInit() {
        send(null, null);
    }

    public void sendEncryptKeyFinal() {
        send(null, null);
    }

    public void sendWifiStanbyChannel() {
        send(null, null);
    }
}
