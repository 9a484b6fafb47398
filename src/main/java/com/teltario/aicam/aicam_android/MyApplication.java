/*
 * Installs LeakCanary when the application starts and keeps the returned RefWatcher, which
 * componentOf retrieves from any Context through its application context.
 */
package com.teltario.aicam.aicam_android;

import android.app.Application;
import android.content.Context;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class MyApplication extends Application {

    private RefWatcher component;

    /**
     * The cast fails unless MyApplication is the app's Application class; the result is null if
     * this is called before onCreate.
     */
    public static RefWatcher componentOf(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.component;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.component = LeakCanary.install(this);
    }
}
