package com.teltario.aicam.aicam_android.Entity;

/**
 * A camera found on the local network (DeviceDiscoverTask) or read back from CamInfoCache: its
 * device id, the Wi-Fi SSID it was found on and its IP address there.
 */
public class CamInfo {
    private String deviceId;
    private String ssid;
    private String ip;

    public String getCamName() { return deviceId; }
    public void setCamName(String deviceId) { this.deviceId = deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getSsid() { return ssid; }
    public String getThumb() { return ssid; }
    public String getValue() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }

    public String getIp() { return ip; }
    public String getIpAddress() { return ip; }
    public String getPrivateIp() { return ip; }
    public String getHost() { return ip; }
    public String getIcon() { return ip; }
    public String getAddress() { return ip; }
    public String getType() { return ip; }
    public void setIpAddress(String ip) { this.ip = ip; }
    public void setPrivateIp(String ip) { this.ip = ip; }
}
