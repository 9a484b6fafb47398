/*
 * Keeps one app-wide, eagerly created list of registered activities so finishAll can close them at
 * once; entries leave the list only through finishAll, which finishes each one and then clears it.
 */
package com.teltario.aicam.aicam_android;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityCollector {
    private static ActivityCollector instance = new ActivityCollector();
    private List<Activity> activities = new LinkedList<Activity>();

    private ActivityCollector() { }

    public static ActivityCollector getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }

        activities.clear();
    }
}
