/*
 * Holds the plan details a login response reports, each as a string: id, display name, capacity,
 * bandwidth limits, transfer figures, session count, maximum file size, encryption, expiry and
 * backup limit. LoginResponse.toXml reads each getter to build its package element.
 */
package app.cloud.xml;

public class PackageInfo {

    private String id;

    private String displayName;

    private String capacity;

    private String uploadBandwidth;

    private String downloadBandwidth;

    private String upload;

    private String download;

    private String concurrentSession;

    /**
     * This and the other fields that look numeric are strings and never parsed here, so their
     * units and formats are whatever the caller sets, and any comparison on them is textual unless
     * the caller parses them first.
     */
    private String maxFileSize;

    /**
     * LoginResponse writes this under the element name hasencryption, so renaming the field or its
     * getter does not change the XML tag.
     */
    private String encryption;

    private String expire;

    private String maxBackupPc;

    public String getCapacity() {
        return capacity;
    }

    public String getConcurrentSession() {
        return concurrentSession;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDownload() {
        return download;
    }

    public String getDownloadBandwidth() {
        return downloadBandwidth;
    }

    public String getExpire() {
        return expire;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getId() {
        return id;
    }

    public String getMaxBackupPc() {
        return maxBackupPc;
    }

    public String getMaxFileSize() {
        return maxFileSize;
    }

    public String getUpload() {
        return upload;
    }

    public String getUploadBandwidth() {
        return uploadBandwidth;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setConcurrentSession(String concurrentSession) {
        this.concurrentSession = concurrentSession;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setDownloadBandwidth(String downloadBandwidth) {
        this.downloadBandwidth = downloadBandwidth;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaxBackupPc(String maxBackupPc) {
        this.maxBackupPc = maxBackupPc;
    }

    public void setMaxFileSize(String maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setReservedCount(int reservedCount) {
    }

    public void setReservedLimit(int reservedLimit) {
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public void setUploadBandwidth(String uploadBandwidth) {
        this.uploadBandwidth = uploadBandwidth;
    }

}
