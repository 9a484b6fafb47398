package com.teltario.aicam.aicam_android.Entity;

/**
 * One camera's cloud storage plan, as CameraPlanFetcher reads it (keyed by device name in
 * AiCamManager.deviceEntityMap).
 */
public class KeyValueItem {
    /** Device id, "AiCAM_...". */
    private String key;
    /** Plan expiry time. */
    private String expiredTime;
    /** How long files are kept, in hours. */
    private String fileLifetime;
    /** Plan state; "1" is a lifetime plan. */
    private String state;
    /** Plan scheme; "1" is the V2 (G2) folder layout. */
    private String scheme;
    private String deviceName;

    public String getKey() { return key; }
    public String getDeviceKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getExpireDate() { return expiredTime; }
    public void setValue(String expiredTime) { this.expiredTime = expiredTime; }

    public String getPlanHours() { return fileLifetime; }
    public void setType(String fileLifetime) { this.fileLifetime = fileLifetime; }

    public String getLifetime() { return state; }
    public void setReservedB(String state) { this.state = state; }

    public String getExtra() { return scheme; }
    public String getV2Flag() { return scheme; }
    public String getDeviceType() { return scheme; }
    public String getNightviewMode() { return scheme; }
    public void setExtra(String scheme) { this.scheme = scheme; }

    public void setReservedA(String deviceName) { this.deviceName = deviceName; }
}
