/*
 * Immutable pair of a file id and a preview flag, both set once by the constructor. toString
 * renders it as, for example, "FileId:42, Preview:true".
 */
package app.cloud.xml;

public class PreviewFileId {

    private long fileId;

    private boolean preview;

    public PreviewFileId(long fileId, boolean preview) {
        this.fileId = fileId;
        this.preview = preview;
    }

    public long getFileId() {
        return fileId;
    }

    public boolean isPreview() {
        return preview;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FileId:").append(fileId).append(", Preview:").append(preview);
        return sb.toString();
    }
}
