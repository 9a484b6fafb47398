package com.teltario.aicam.aicam_android;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private b.f.a.b_2 component;

    /**
     * Assumes the application object is a MyApplication; any other Application type throws
     * ClassCastException.
     */
    public static b.f.a.b_2 componentOf(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.component;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per process, before any component asks for it through componentOf.
        this.component = b.f.a.a_2.a(this);
    }
}
