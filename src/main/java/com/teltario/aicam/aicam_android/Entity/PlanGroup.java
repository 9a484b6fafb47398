package com.teltario.aicam.aicam_android.Entity;

import java.util.ArrayList;

/**
 * One OD entry of the player's OD pipeline: its time ("yyyy/MM/dd HH:mm:ss.SSS"), the number of
 * boxes, the boxes, and its priority (0 general scene, 1 tracking, 2 steady ramp).
 */
public class PlanGroup {
    private String title;
    private int count;
    private ArrayList<OdItem> items;
    private int priority;

    public PlanGroup(String title, int count, ArrayList<OdItem> items, int priority) {
        this.title = title;
        this.count = count;
        this.items = items;
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<OdItem> getItems() {
        return items;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
