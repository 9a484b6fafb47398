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
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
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
}
