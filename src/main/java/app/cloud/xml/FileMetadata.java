/*
 * Plain mutable record of a file or folder entry: name, path, version, hash, visibility, share and
 * delete flags, MIME type, parent id and size. It does no validation: setters store what they are
 * given and getters return it unchanged.
 */
package app.cloud.xml;

public class FileMetadata {

    private String name;

    private String path;

    private int version;

    private String hash;

    private boolean hidden;

    private boolean shared;

    private boolean deleted;

    private String mimeType;

    /**
     * Read through isFolder and written through setFolder, so bean-style tools that derive
     * property names from accessors see a property called folder, not folderFlag.
     */
    private boolean folderFlag;

    private String parentId;

    /**
     * Size is a long, so values beyond the int range fit; version stays an int.
     */
    private long size;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getVersion() {
        return version;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isFolder() {
        return folderFlag;
    }

    public String getHash() {
        return hash;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setFolder(boolean folderFlag) {
        this.folderFlag = folderFlag;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
