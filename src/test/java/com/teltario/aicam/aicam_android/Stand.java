package com.teltario.aicam.aicam_android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.camera.CameraStandIn;
import stubs.cloud.CloudServer;
import stubs.cloud.CloudState;

import static org.robolectric.Shadows.shadowOf;

/** Test and start support: the stand-ins on 127.0.0.1, the app's launcher, waiting and reading screens. */
public final class Stand {
    private Stand() {
    }

    /** Starts the cloud stand-in (once) and empties its state. */
    public static CloudState cloud() {
        try {
            CloudServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("cloud stand-in", e);
        }
        CloudState.reset();
        return CloudState.get();
    }

    /**
     * A camera bound to the account at the cloud stand-in and running at the camera stand-in.
     * generation is "AiCam" or "AiCam_2" (the latter's profile carries a devicedesc with apilevel 2).
     */
    public static CameraStandIn camera(String account, String password, String deviceId, String name, String generation) {
        CloudState.Camera camera = CloudState.get().addCamera(account, deviceId, name);
        if ("AiCam_2".equals(generation)) {
            camera.desc = "{\"apilevel\":\"2\",\"tz\":\"+8:00\"}";
        }
        try {
            return CameraStandIn.start(deviceId, name, generation, account,
                    "AiCam_2".equals(generation) ? AiCamManager.getInstance().dmConfig.filePathRequestKey : password);
        } catch (Exception e) {
            throw new IllegalStateException("camera stand-in", e);
        }
    }

    /** The account as the app stores it after a sign-in with accepted terms. */
    public static void storedAccount(String account, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("AiCam", Context.MODE_PRIVATE).edit()
                .putString("account", account).putString("password", password).putString("acceptLegal", "accept").commit();
    }

    /** Starts the app with a stored account: it signs in by itself and opens MainActivity. */
    public static MainActivity signedIn(String account, String password) {
        storedAccount(account, password);
        launch();
        return (MainActivity) next("MainActivity after the automatic sign-in");
    }

    /** The manifest's launcher activity, started as the system starts it. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // A phone always has an ANDROID_ID; Robolectric's has none until one is given.
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d2c3b4a596877");
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return start(main.setClassName(context, found.get(0).activityInfo.name));
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background threads run meanwhile). */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, and starts it. */
    public static Activity next(String what) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        until(what, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    /** The texts shown on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown in the view and its children, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * What ends with the app's process, for a test's @After: tests share one JVM, where LeakCanary
     * installs once and the AiCamManager singleton keeps the last test's cameras.
     */
    public static void endProcess() {
        com.squareup.leakcanary.internal.LeakCanaryInternals.installedRefWatcher = null;
        if (AiCamManager.getInstance().appContext != null) {
            AiCamManager.getInstance().reset();
        }
    }

    /** Opens MainActivity's drawer, as the user does before choosing one of its entries. */
    public static void openDrawer(MainActivity main) {
        main.drawerLayout.openDrawer(android.view.Gravity.START, false);
        until("the drawer", () -> main.drawerLayout.isDrawerOpen(android.view.Gravity.START));
    }

    /** The Play Store and Play services packages as a phone has them: Google-signed, in the library's version. */
    public static void playServices() {
        try {
            java.lang.reflect.Field certs = Class.forName("com.google.android.gms.common.zzd").getDeclaredField("zzbg");
            certs.setAccessible(true);
            byte[] google = (byte[]) com.google.android.gms.dynamic.ObjectWrapper.unwrap(
                    ((com.google.android.gms.common.internal.ICertData) ((Object[]) certs.get(null))[0]).getBytesWrapped());
            for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
                android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                info.packageName = name;
                info.versionCode = com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(google)};
                info.applicationInfo = new android.content.pm.ApplicationInfo();
                info.applicationInfo.packageName = name;
                info.applicationInfo.enabled = true;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        } catch (ReflectiveOperationException | android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the RegistrationIntentService the app started, as the system does. */
    public static void runRegistration() {
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service == null) {
                throw new AssertionError("RegistrationIntentService not started");
            }
        } while (!RegistrationIntentService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
    }

    /**
     * A rule for a test class: each test runs as one process of an app that ran before (storage
     * granted) and ends as the process ends on a phone: the screens it
     * opened are finished, so replies that background work posts late find them gone (and not the
     * next test's state); its open requests are answered; then endProcess.
     */
    public static TestRule process() {
        return new ExternalResource() {
            private final List<Activity> opened = new ArrayList<>();

            @Override
            protected void before() {
                // Storage was granted at an earlier start (MainActivity asks for it otherwise).
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity activity, android.os.Bundle state) {
                        opened.add(activity);
                    }
                    public void onActivityStarted(Activity activity) { }
                    public void onActivityResumed(Activity activity) { }
                    public void onActivityPaused(Activity activity) { }
                    public void onActivityStopped(Activity activity) { }
                    public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
                    public void onActivityDestroyed(Activity activity) { }
                });
            }

            @Override
            protected void after() {
                for (Activity activity : opened) {
                    activity.finish();
                }
                shadowOf(Looper.getMainLooper()).idle();
                // A process that ends takes its open requests with it; here their replies would
                // come in after the next test has renewed the app's state, and land in it.
                long end = System.currentTimeMillis() + 10000;
                while (requestOpen() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                endProcess();
            }
        };
    }

    /** True while one of the app's threads waits on an HTTP request. */
    private static boolean requestOpen() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean http = false, app = false;
            for (StackTraceElement frame : stack) {
                http |= frame.getClassName().startsWith("sun.net.www.protocol.http.");
                app |= frame.getClassName().startsWith("com.teltario.") || frame.getClassName().startsWith("app.");
            }
            if (http && app) {
                return true;
            }
        }
        return false;
    }

    // ---- the camera's settings, as the user reaches them from the live view ----

    /** The screen in MainActivity's container. */
    public static android.support.v4.app.Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(com.teltario.aicam.R.id.container);
    }

    /** Waits until the container shows the screen, and returns it. */
    public static <T> T shown(MainActivity main, Class<T> screen) {
        until(screen.getSimpleName(), () -> screen.isInstance(current(main)));
        return screen.cast(current(main));
    }

    /** True once the event list of the current first-generation camera has had its first reply from the cloud. */
    public static boolean eventListFetched() {
        AiCamManager app = AiCamManager.getInstance();
        org.json.JSONObject camera = app.profileJson == null ? null : app.profileJson.optJSONObject(app.currentDeviceKey);
        return camera != null && camera.has("alarmchild");
    }

    /** The app's own preferences file. */
    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AiCam", Context.MODE_PRIVATE);
    }

    /** A dialog's message, or null when it has none. */
    public static String message(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the alert dialog's button, and lets the main looper run what it posted. */
    public static void press(android.app.Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        until("the dialog's button", () -> true);
    }

    /** True while a progress dialog is up. */
    public static boolean busy() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** The first view of the type in the tree, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view in the tree that shows the text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The toolbar's back arrow. */
    public static void up(MainActivity main) {
        find(main.toolbar, android.widget.ImageButton.class).performClick();
    }

    /**
     * Opens the settings from the live view's menu, once the live view has settled (its event
     * list drawn), and waits until the hub has read the camera: returns the hub's list.
     */
    public static android.widget.ListView settings(MainActivity main, Class<? extends android.support.v4.app.Fragment> hub) {
        shown(main, LiveviewFragment.class);
        until("the live view's event list", () -> {
            android.support.v4.app.Fragment events = main.getSupportFragmentManager().findFragmentByTag("PlaybackAlertFragment");
            return events != null && events.getView() != null
                    && find(events.getView(), android.widget.ListView.class).getAdapter() != null;
        });
        // The sign-in's camera plans have come, as they have before a user gets here (the hub reads the camera's scheme from them).
        until("the camera plans", () -> AiCamManager.getInstance().deviceEntityMap.containsKey(AiCamManager.getInstance().currentDeviceKey));
        shadowOf(main).clickMenuItem(com.teltario.aicam.R.id.action_setting);
        android.widget.ListView list = shown(main, hub).getView().findViewById(com.teltario.aicam.R.id.listView_listadvSetting);
        until("the settings read from the camera", () -> !busy() && list.getCount() > 2);
        return list;
    }

    /** Taps a list row the list enables (drawn first: some rows are enabled as they are drawn). */
    public static void tapRow(android.widget.ListView list, int position) {
        list.getAdapter().getView(position, null, list);
        if (!list.getAdapter().isEnabled(position)) throw new AssertionError("row " + position + " is disabled");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
