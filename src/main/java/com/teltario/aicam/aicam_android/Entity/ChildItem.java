package com.teltario.aicam.aicam_android.Entity;

/**
 * One row of the MainActivity drawer lists: type 11 is a camera (keyed by its folder name in
 * AiCamManager.deviceInfoMap), type 21 a camera's storage plan with its detail and expiry date.
 */
public class ChildItem {
    private String title;
    private int itemType;
    private boolean selectable;
    private String deviceKey;
    private String deviceName;
    private String planDetail;
    private String expiredDate;

    public ChildItem(String title, int itemType, boolean selectable, String deviceKey) {
        this.title = title;
        this.itemType = itemType;
        this.selectable = selectable;
        this.deviceKey = deviceKey;
    }

    public ChildItem(String title, int itemType, boolean selectable, String deviceKey,
                     String deviceName, String planDetail, String expiredDate) {
        this(title, itemType, selectable, deviceKey);
        this.deviceName = deviceName;
        this.planDetail = planDetail;
        this.expiredDate = expiredDate;
    }

    public String getTitle() {
        return title;
    }

    public int getItemType() {
        return itemType;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPlanDetail() {
        return planDetail;
    }

    public String getExpiredDate() {
        return expiredDate;
    }
}
