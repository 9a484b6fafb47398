/*
 * Keeps one camera's settings as plain text values, in groups: basic settings, recording, motion
 * and audio alarm, night mode, SD card and sharing, plus the time of the last reply. The three
 * schedules are seven-slot arrays, and each slot has its own setter and one or two getters.
 * Accessor names mostly do not say which field they reach, so any change must go by each body:
 * getSsid, for example, reads osdOnOff. Nothing here validates or converts a value. Fields stay
 * null until a setter runs, except the booleans, which start false, and the member list, which
 * starts empty.
 */
package com.teltario.aicam.aicam_android.Entity;

import java.util.ArrayList;

/**
 * Cache of one camera's settings. CameraCommand.handleResponse fills it from the camera's replies
 * (and from the values it posted); the settings screens read it from deviceCapabilityMap. Each
 * field holds one camera key; the getters and setters are the names the callers use for it.
 */
public class DeviceInfo {
    /** Time of the last reply, in ms. */
    private long timestamp;

    // basic settings
    private String deviceName;
    /**
     * Values are stored exactly as given, so a null here means no setter has run for that key yet,
     * and a reader must allow for it.
     */
    private String cameraOnOff;
    private String cameraLedOnOff;
    private String speakerVolume;
    private String wdrOnOff;
    private String flipControl;
    private String osdOnOff;
    private String channelPlan;

    // record
    private String recordOnOff;
    private String recordScheduleOnOff;
    /**
     * All seven slots are null when the object is built, and each setter writes a single slot, so
     * one slot can be set while the others are still null.
     */
    private String[] recordSchedule = new String[7];

    // motion and audio alarm (they share one schedule)
    private String motionAlarmOnOff;
    private String area;
    private String percentage;
    private String motionThreshold;
    private String audioAlarmOnOff;
    private String audioThreshold;
    /**
     * The switch of the shared motion and audio schedule is read by getName and
     * getMotionScheduleOnOff and written only by setGroup.
     */
    private String alarmScheduleOnOff;
    private String[] alarmSchedule = new String[7];

    // night mode (LED)
    private String nightModeOnOff;
    private String nightModeLevel;
    private String nightModeAlert;
    private String nightModeAlertLevel;
    private String nightScheduleOnOff;
    private String[] nightSchedule = new String[7];

    // SD card
    private String storageStatus;
    private String storageSize;
    private String storageFreeSize;

    // sharing
    private boolean shareEnabled;
    private boolean awsShareAllowed;
    /**
     * getTags hands out this live list, so adding to it changes this object. setTags stores a
     * copy, so later changes to the caller's list do not reach it. A null argument to setTags
     * throws NullPointerException from the ArrayList copy constructor, so getTags never returns
     * null.
     */
    private ArrayList<CharSequence> members = new ArrayList<>();

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    // deviceName
    public String getKind() { return deviceName; }
    public void setKind(String v) { deviceName = v; }
    // cameraOnOff
    public String getCode() { return cameraOnOff; }
    public void setCode(String v) { cameraOnOff = v; }
    // cameraLedOnOff
    public String getExtra() { return cameraLedOnOff; }
    public void setExtra(String v) { cameraLedOnOff = v; }
    // speakerVolume
    public String getLabel() { return speakerVolume; }
    public void setLabel(String v) { speakerVolume = v; }
    // wdrOnOff
    public String getMusicState() { return wdrOnOff; }
    /**
     * wdrOnOff is read with getMusicState but written with setDetail, so search by the field
     * rather than by the accessor name.
     */
    public void setDetail(String v) { wdrOnOff = v; }
    // flipControl
    public String getOption() { return flipControl; }
    public void setOption(String v) { flipControl = v; }
    // osdOnOff
    public String getSsid() { return osdOnOff; }
    /**
     * getSsid returns the OSD switch, not a Wi-Fi network name.
     */
    public void setOsdOnOff(String v) { osdOnOff = v; }
    // channelPlan
    public String getLevel() { return channelPlan; }
    /**
     * getLevel and setLevel reach channelPlan, while nightModeLevel uses getHint and setHint.
     */
    public void setLevel(String v) { channelPlan = v; }

    // recordOnOff
    public String getPassword() { return recordOnOff; }
    /**
     * recordOnOff is read and written through getPassword and setPassword.
     */
    public void setPassword(String v) { recordOnOff = v; }
    // record scheduleOnOff
    public String getVersion() { return recordScheduleOnOff; }
    public String getRecordScheduleOnOff() { return recordScheduleOnOff; }
    public void setVersion(String v) { recordScheduleOnOff = v; }
    // record schedule0..6
    public String getMac() { return recordSchedule[0]; }
    public String getRecordSchedule0() { return recordSchedule[0]; }
    public void setMac(String v) { recordSchedule[0] = v; }
    public String getIp() { return recordSchedule[1]; }
    public String getRecordSchedule1() { return recordSchedule[1]; }
    public void setIp(String v) { recordSchedule[1] = v; }
    public String getPort() { return recordSchedule[2]; }
    public String getRecordSchedule2() { return recordSchedule[2]; }
    public void setPort(String v) { recordSchedule[2] = v; }
    public String getUid() { return recordSchedule[3]; }
    public String getRecordSchedule3() { return recordSchedule[3]; }
    public void setUid(String v) { recordSchedule[3] = v; }
    public String getToken() { return recordSchedule[4]; }
    public String getRecordSchedule4() { return recordSchedule[4]; }
    public void setToken(String v) { recordSchedule[4] = v; }
    public String getRegion() { return recordSchedule[5]; }
    public String getRecordSchedule5() { return recordSchedule[5]; }
    public void setRegion(String v) { recordSchedule[5] = v; }
    public String getFirmware() { return recordSchedule[6]; }
    public String getRecordSchedule6() { return recordSchedule[6]; }
    public void setFirmware(String v) { recordSchedule[6] = v; }

    // motionAlarmOnOff
    public String getNote() { return motionAlarmOnOff; }
    public void setNote(String v) { motionAlarmOnOff = v; }
    // area
    public String getComment() { return area; }
    public void setComment(String v) { area = v; }
    // percentage
    public void setReservedA(String v) { percentage = v; }
    // motion threshold
    public String getExtraText() { return motionThreshold; }
    public void setExtraText(String v) { motionThreshold = v; }
    // audioAlarmOnOff
    public String getGroup() { return audioAlarmOnOff; }
    public void setAudioAlarmOnOff(String v) { audioAlarmOnOff = v; }
    // audio threshold
    public String getCategory() { return audioThreshold; }
    public void setCategory(String v) { audioThreshold = v; }
    // motion/audio scheduleOnOff
    public String getName() { return alarmScheduleOnOff; }
    public String getMotionScheduleOnOff() { return alarmScheduleOnOff; }
    public void setGroup(String v) { alarmScheduleOnOff = v; }
    // motion/audio schedule0..6
    public String getMotionSchedule0() { return alarmSchedule[0]; }
    /**
     * setCover writes alarm slot 0, and getMotionSchedule0 is its only getter. Slots 1 to 6 each
     * have a short getter (getThumb through getAvatar), a getMotionScheduleN getter and a setter
     * with the short name.
     */
    public void setCover(String v) { alarmSchedule[0] = v; }
    public String getThumb() { return alarmSchedule[1]; }
    public String getMotionSchedule1() { return alarmSchedule[1]; }
    public void setThumb(String v) { alarmSchedule[1] = v; }
    public String getIcon() { return alarmSchedule[2]; }
    public String getMotionSchedule2() { return alarmSchedule[2]; }
    public void setIcon(String v) { alarmSchedule[2] = v; }
    public String getBanner() { return alarmSchedule[3]; }
    public String getMotionSchedule3() { return alarmSchedule[3]; }
    public void setBanner(String v) { alarmSchedule[3] = v; }
    public String getLogo() { return alarmSchedule[4]; }
    public String getMotionSchedule4() { return alarmSchedule[4]; }
    public void setLogo(String v) { alarmSchedule[4] = v; }
    public String getBadge() { return alarmSchedule[5]; }
    public String getMotionSchedule5() { return alarmSchedule[5]; }
    public void setBadge(String v) { alarmSchedule[5] = v; }
    public String getAvatar() { return alarmSchedule[6]; }
    public String getMotionSchedule6() { return alarmSchedule[6]; }
    public void setAvatar(String v) { alarmSchedule[6] = v; }

    // nightModeOnOff
    public String getCaption() { return nightModeOnOff; }
    public void setCaption(String v) { nightModeOnOff = v; }
    // nightModeLevel
    public String getHint() { return nightModeLevel; }
    public void setHint(String v) { nightModeLevel = v; }
    // nightModeAlert
    public String getNotice() { return nightModeAlert; }
    public void setNotice(String v) { nightModeAlert = v; }
    // nightModeAlertLevel
    public void setReservedB(String v) { nightModeAlertLevel = v; }
    // night scheduleOnOff
    public String getAddress() { return nightScheduleOnOff; }
    /**
     * The night schedule switch is read with getAddress and written with setNightScheduleOnOff.
     */
    public void setNightScheduleOnOff(String v) { nightScheduleOnOff = v; }
    // night schedule0..6
    public String getUrl() { return nightSchedule[0]; }
    public String getSchedule0() { return nightSchedule[0]; }
    public void setUrl(String v) { nightSchedule[0] = v; }
    public String getLink() { return nightSchedule[1]; }
    public String getSchedule1() { return nightSchedule[1]; }
    public void setLink(String v) { nightSchedule[1] = v; }
    public String getHeader() { return nightSchedule[2]; }
    public String getSchedule2() { return nightSchedule[2]; }
    public void setHeader(String v) { nightSchedule[2] = v; }
    public String getFooter() { return nightSchedule[3]; }
    public String getSchedule3() { return nightSchedule[3]; }
    public void setFooter(String v) { nightSchedule[3] = v; }
    public String getTitle() { return nightSchedule[4]; }
    public String getSchedule4() { return nightSchedule[4]; }
    public void setTitle(String v) { nightSchedule[4] = v; }
    public String getSubtitle() { return nightSchedule[5]; }
    public String getSchedule5() { return nightSchedule[5]; }
    public void setNightSchedule5(String v) { nightSchedule[5] = v; }
    public String getSummary() { return nightSchedule[6]; }
    public String getSchedule6() { return nightSchedule[6]; }
    public void setNightSchedule6(String v) { nightSchedule[6] = v; }

    // SD card status ("Normal" or the camera's error text)
    public String getVendor() { return storageStatus; }
    /**
     * getMode and getVendor both return the SD card status, and setVendor and setStorageStatus
     * both write it.
     */
    public String getMode() { return storageStatus; }
    public void setVendor(String v) { storageStatus = v; }
    public void setStorageStatus(String v) { storageStatus = v; }
    // SD card used size
    public String getSerial() { return storageSize; }
    /**
     * The used size is read with getSerial and the free size with getModel; both stay text.
     */
    public void setSerial(String v) { storageSize = v; }
    public void setStorageSize(String v) { storageSize = v; }
    // SD card free size
    public String getModel() { return storageFreeSize; }
    public void setModel(String v) { storageFreeSize = v; }
    public void setStorageFreeSize(String v) { storageFreeSize = v; }

    // account sharing on
    public boolean isEnabled() { return shareEnabled; }
    public void setEnabled(boolean v) { shareEnabled = v; }
    // members may see the cloud recordings
    public boolean isActive() { return awsShareAllowed; }
    public void setActive(boolean v) { awsShareAllowed = v; }
    // share members
    public ArrayList<CharSequence> getTags() { return members; }
    public void setTags(ArrayList<CharSequence> members) { this.members = new ArrayList<>(members); }
}
