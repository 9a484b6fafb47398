package com.teltario.aicam.aicam_android;

import com.squareup.leakcanary.internal.LeakCanaryInternals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The app's MyApplication, as each test starts it. On a phone every start is a new process; here
 * all tests share one JVM, so what the last test's process left in static state (the app's
 * singletons, LeakCanary's once-per-process install) is made new first.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        newProcess();
        super.onCreate();
    }

    /** What a new process starts with; a test that starts the app again within itself calls it too. */
    static void newProcess() {
        LeakCanaryInternals.installedRefWatcher = null;
        renew(AiCamManager.class);
        renew(PlayerSettings.class);
        renew(ActivityCollector.class);
    }

    /**
     * Made new in place: the one instance takes a new instance's fields, so what holds it (the
     * TunnelManager singleton keeps the AiCamManager it was made with) sees the new state too.
     */
    private static void renew(Class<?> singleton) {
        try {
            Constructor<?> constructor = singleton.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field field : singleton.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(instance.get(null), field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(singleton.getName(), e);
        }
    }
}
