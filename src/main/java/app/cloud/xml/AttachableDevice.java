/*
 * Plain mutable holder for one device entry in a device listing. BrowseDevicesResponse.toXml reads
 * every getter to write one attachabledevice element per instance. No field has a default beyond
 * Java's, so unset strings stay null and state stays 0.
 */
package app.cloud.xml;

public class AttachableDevice {

    private String ownerUserId;

    private String deviceId;

    private String deviceName;

    private String managerHost;

    private String merchandiseType;

    /**
     * This is the only numeric field. BrowseDevicesResponse turns it into text with String.valueOf
     * before encoding, so an unset state appears as "0" in the XML rather than being absent.
     */
    private int state;

    /**
     * Times and lifetimes are kept as strings and never parsed here, so whatever format the caller
     * sets is what gets handed to TextCodec at serialization time.
     */
    private String expiredTime;

    private String fileLifetime;

    private String version;

    private String scheme;

    public String getDeviceId() {
        return deviceId;
    }

    public String getManagerHost() {
        return managerHost;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getFileLifetime() {
        return fileLifetime;
    }

    public String getMerchandiseType() {
        return merchandiseType;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getScheme() {
        return scheme;
    }

    public int getState() {
        return state;
    }

    public String getVersion() {
        return version;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setManagerHost(String managerHost) {
        this.managerHost = managerHost;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setFileLifetime(String fileLifetime) {
        this.fileLifetime = fileLifetime;
    }

    public void setMerchandiseType(String merchandiseType) {
        this.merchandiseType = merchandiseType;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
