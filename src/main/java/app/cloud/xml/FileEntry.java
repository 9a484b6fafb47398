/*
 * Plain mutable holder for one file record: name, folder and owner ids, path, creation time, mark
 * id, version, size and the backup and infected flags. Each of these fields has a getter and
 * setter pair with no validation and no derived values, so a fresh object reports null strings,
 * zero numbers and false flags.
 */
package app.cloud.xml;

public class FileEntry {
    private String fileName;
    private String folderId;
    private String ownerId;
    private String path;
    /**
     * The creation time is kept as an unparsed string, so whatever format the source supplies
     * passes through unchanged.
     */
    private String createdTime;
    private String markId;
    private int version;
    /**
     * size is a long, so byte counts beyond the int range fit.
     */
    private long size;

    private boolean backup;
    private boolean infected;

    public String getFileName() {
        return fileName;
    }

    public boolean isBackup() {
        return backup;
    }

    public boolean isInfected() {
        return infected;
    }

    public int getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getFolderId() {
        return folderId;
    }

    public long getSize() {
        return size;
    }

    public String getMarkId() {
        return markId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public void setPlaceholder(boolean placeholder) {
    }

    public void setInfected(boolean infected) {
        this.infected = infected;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }
}
