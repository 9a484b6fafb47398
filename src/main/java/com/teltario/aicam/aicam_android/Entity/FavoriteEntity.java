package com.teltario.aicam.aicam_android.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One cloud recording (alert, video or favorite file) as the browse tasks list it and the event
 * list, timeline and favorites show it. The record time, date and kind come from the raw file
 * name, which carries a yyyyMMddHHmmss stamp followed by the kind ("MD", "AD", "VO", "TL"...).
 */
public class FavoriteEntity {
    private static final Pattern NAME_STAMP = Pattern.compile("(\\d{14})#?([A-Za-z]*)");

    private String fileId;
    private String rawFileName = "";
    private long timestamp;
    private long createdTime;
    private String videoType = "";
    private String odFileId;
    private String date = "";
    private String time = "";
    /** yyyyMMdd of the record, the favorites list's section key. */
    public String dateKey = "";

    public FavoriteEntity() {
    }

    /**
     * A browsed file: its raw name, the server's created time (milliseconds), the folder kind it
     * was listed under ("alert", "video", "favorite") and its file id.
     */
    public FavoriteEntity(String rawFileName, String createdTime, String folder, String fileId) {
        this.fileId = fileId;
        try {
            this.createdTime = Long.parseLong(createdTime.trim());
        } catch (Exception e) {
            this.createdTime = 0L;
        }
        this.timestamp = this.createdTime;
        this.videoType = folder == null ? "" : folder;
        setRawFileName(rawFileName);
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getRawFileName() {
        return rawFileName;
    }

    public String getRawName() {
        return rawFileName;
    }

    public String getFileName() {
        return rawFileName;
    }

    public void setRawName(String rawName) {
        setRawFileName(rawName);
    }

    public void setRawFileName(String rawFileName) {
        this.rawFileName = rawFileName == null ? "" : rawFileName;
        Matcher m = NAME_STAMP.matcher(this.rawFileName);
        if (m.find()) {
            String stamp = m.group(1);
            date = stamp.substring(0, 8);
            time = stamp.substring(8, 10) + ":" + stamp.substring(10, 12) + ":" + stamp.substring(12, 14);
            dateKey = date;
            if (m.group(2).length() > 0) {
                videoType = m.group(2);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getOdFileId() {
        return odFileId;
    }

    public void setOdFileId(String odFileId) {
        this.odFileId = odFileId;
    }

    /** yyyyMMdd taken from the file name. */
    public String getDate() {
        return date;
    }

    /** HH:mm:ss taken from the file name. */
    public String getTime() {
        return time;
    }
}
