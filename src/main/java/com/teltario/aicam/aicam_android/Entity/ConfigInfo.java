package com.teltario.aicam.aicam_android.Entity;

/**
 * One camera of the account, as the device list (listprofile) gives it. AiCamManager.updateDeviceList
 * fills it and keeps it in deviceInfoMap, keyed by the camera's cloud folder name.
 */
public class ConfigInfo {
    private String deviceId;
    /** Device status from the list; "2" is online. */
    private String status;
    /** devicenat JSON (privateip, macaddr, fwver). */
    private String nat;
    /** devicedesc JSON (apilevel, tz), or "empty". */
    private String desc;
    /** Paired share code, or "empty"; set through setStatus. */
    private String shareCode;
    private String name;
    /** Generation, "AiCam" or "AiCam_2". */
    private String mode;
    /** Time zone offset, for example "+8:00". */
    private String timeZone;

    public String getDeviceId() { return deviceId; }
    public String getIcon() { return deviceId; }
    public void setCode(String deviceId) { this.deviceId = deviceId; }

    public String getStatus() { return status; }
    public void setLabel(String status) { this.status = status; }

    public String getType() { return nat; }
    public void setType(String nat) { this.nat = nat; }

    public void setReservedA(String desc) { this.desc = desc; }

    public String getAwsStatus() { return shareCode; }
    public String getAddress() { return shareCode; }
    public void setStatus(String shareCode) { this.shareCode = shareCode; }

    public String getName() { return name; }
    public String getDeviceName() { return name; }
    public String getCover() { return name; }
    public void setName(String name) { this.name = name; }
    public void setDeviceName(String name) { this.name = name; }
    public void setState(String name) { this.name = name; }

    public String getMode() { return mode; }
    public String getGeneration() { return mode; }
    public String getModel() { return mode; }
    public String getModelName() { return mode; }
    public String getThumb() { return mode; }
    public void setMode(String mode) { this.mode = mode; }

    public String getTimeZoneOffset() { return timeZone; }
    public void setText(String timeZone) { this.timeZone = timeZone; }
}
