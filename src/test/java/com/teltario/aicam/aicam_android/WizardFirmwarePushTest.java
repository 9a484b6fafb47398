/*
 * Drives the app's screens end to end under Robolectric: adding a camera through the Bluetooth
 * set-up wizard, firmware updates, push token registration and notifications, the offline
 * notification task and mailed error reports. Each test seeds accounts, cameras and firmware
 * through Stand, signs in, clicks real views and then polls until the expected screen, dialog or
 * cloud state appears. In the wizard tests, Radio moves each frame the wizard writes to the shadow
 * GATT on to a BleCameraPeer, and only while a wait is polling, so the Bluetooth exchange advances
 * step by step inside those waits. Firmware waits use a helper with its own wall-clock deadline,
 * because downloads and restarts take longer.
 */
package com.teltario.aicam.aicam_android;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.OfflineNotificationTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import stubs.ble.BleCameraPeer;
import stubs.camera.CameraStandIn;
import stubs.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a camera over Bluetooth, firmware updates, push notifications and error reports. */
@RunWith(RobolectricTestRunner.class)
public class WizardFirmwarePushTest {
    /**
     * JUnit builds a new instance of this class for every test, so each test gets its own rule
     * from Stand.process, applied around that test method.
     */
    @Rule
    public final TestRule process = Stand.process();

    @Before
    public void phoneWithPlayServices() {
        // Every test starts with Play services present; withoutPlayServicesNoTokenIsRegistered
        // removes the package only after this has run.
        Stand.playServices();
    }

    // ---- adding a camera (Bluetooth and Wi-Fi set-up)

    @Test
    public void addsACameraFoundOverBluetoothToTheAccount() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("wiz@example.com", "pw123456");
        MainActivity main = Stand.signedIn("wiz@example.com", "pw123456");
        // The peer is built from a display name, a Bluetooth address and a firmware version; the
        // address without colons, 001122334455, is the key the cloud files the camera under.
        BleCameraPeer peer = new BleCameraPeer("AiCam", "00:11:22:33:44:55", "1.0.0");
        // HomeNet carries the password the wizard must send; Cafe is added with none.
        peer.addNetwork("HomeNet", 80, 5, "secret123");
        peer.addNetwork("Cafe", 40, 0, null);
        bluetoothOn();
        Stand.openDrawer(main);
        main.findViewById(R.id.btn_addcamera).performClick();
        // connect feeds the peer to the scan, picks it and waits until the list shows Wi-Fi
        // networks instead of Bluetooth devices; the expected order is the order the networks were
        // added.
        Radio radio = connect((WizardNewAddAiCam) Stand.next("the set-up wizard"), peer);
        assertEquals(Arrays.asList("HomeNet", "Cafe"), radio.listed());

        radio.choose(0);
        radio.next();
        // With the password field still empty, Next stays on this step and sets the
        // required-password error on the field.
        assertEquals("an empty password is refused", radio.wizard.getString(R.string.newaddcamera_w2_password_required),
                String.valueOf(((EditText) radio.wizard.findViewById(R.id.edit_wifipassword)).getError()));
        ((EditText) radio.wizard.findViewById(R.id.edit_wifipassword)).setText("secret123");
        radio.next();
        ((EditText) radio.wizard.findViewById(R.id.edit_camname)).setText("Garage");
        radio.next();
        // radio.until carries frames on every poll, so the peer's replies keep arriving until a
        // MainActivity start appears; started() drains the queue of started activities, so intents
        // of other types are dropped.
        MainActivity again = (MainActivity) Stand.start(radio.until("the camera list", () -> started(MainActivity.class)));

        // peer.pap holds what the wizard wrote to the camera over Bluetooth, so these checks prove
        // the chosen network and typed password reached the camera.
        assertEquals("HomeNet", peer.pap.ssid);
        assertEquals("secret123", peer.pap.wpakey);
        assertEquals("Garage", cloud.camera("001122334455").name);
        assertEquals(Arrays.asList("Garage"), drawerCameras(again));
    }

    @Test
    public void aWrongWifiPasswordLeadsBackToTheNetworkList() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("wiz2@example.com", "pw123456");
        MainActivity main = Stand.signedIn("wiz2@example.com", "pw123456");
        BleCameraPeer peer = new BleCameraPeer("AiCam 2", "00:11:22:33:44:66", "1.0.0");
        peer.addNetwork("HomeNet", 80, 5, "secret123");
        bluetoothOn();
        // This path enters the wizard through btn_setupcam, without opening the drawer.
        main.findViewById(R.id.btn_setupcam).performClick();
        Radio radio = connect((WizardNewAddAiCam) Stand.next("the set-up wizard"), peer);
        assertTrue(((ListView) radio.wizard.findViewById(R.id.listview_wizard)).getAdapter() instanceof RouterListAdapter);

        radio.choose(0);
        ((EditText) radio.wizard.findViewById(R.id.edit_wifipassword)).setText("wrong");
        radio.next();
        ((EditText) radio.wizard.findViewById(R.id.edit_camname)).setText("Porch");
        radio.next();
        // The wrong-password notice appears only after the name step; the wait returns whichever
        // AlertDialog is showing at that point.
        Dialog told = radio.until("the wrong password notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        assertEquals(radio.wizard.getString(R.string.newaddcamera_w2_wrong_password, "HomeNet"), Stand.message(told));
        Stand.press(told, DialogInterface.BUTTON_POSITIVE);
        // Confirming the notice takes the wizard back to the network list the peer offered.
        assertEquals(Arrays.asList("HomeNet"), radio.listed());
        // No camera may be bound to the account after a failed join.
        assertTrue("not bound", cloud.camerasOf("wiz2@example.com").isEmpty());
    }

    @Test
    public void theResetWizardShowsTheChosenCamerasInstructions() {
        Stand.cloud().putAccount("wiz3@example.com", "pw123456");
        MainActivity main = Stand.signedIn("wiz3@example.com", "pw123456");
        bluetoothOn();
        main.findViewById(R.id.btn_setupcam).performClick();
        // No networks are added to this peer; the test needs only the device list and the reset
        // link.
        Radio radio = connect((WizardNewAddAiCam) Stand.next("the set-up wizard"), new BleCameraPeer("AiCam NightView", "00:11:22:33:44:77", "1.0.0"));
        radio.wizard.findViewById(R.id.txt_howtoreset).performClick();
        Activity reset = Stand.next("the reset instructions");
        // The expected title is built from the model string addcamera_model_aicam2, which the app
        // picks for this peer.
        assertEquals(reset.getString(R.string.addcamera_reset_actionbar_title, reset.getString(R.string.addcamera_model_aicam2)), reset.getTitle().toString());
        reset.findViewById(R.id.btn_ok).performClick();
        assertTrue(reset.isFinishing());
    }

    // ---- firmware update

    @Test
    public void updatesFirstGenerationFirmwareOnTheLanFromItsSettings() throws Exception {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("fw1@example.com", "pw123456");
        // The cloud's latest firmware is keyed by model name, here the first-generation model.
        cloud.firmware.put("AiCam", "1.1.0");
        CameraStandIn camera = Stand.camera("fw1@example.com", "pw123456", "FW0001", "Hall", "AiCam");
        camera.api.setLatestFirmware("1.1.0");
        // The regex puts a colon after every pair of characters except the last pair, because
        // (?!$) skips the pair at the end: 001122334455 becomes 00:11:22:33:44:55.
        camera.joinLan(cloud.camera("FW0001").mac().replaceAll("(..)(?!$)", "$1:"));
        MainActivity main = Stand.signedIn("fw1@example.com", "pw123456");
        // First-generation cameras use the settings fragments ending in 2.
        AdvSettingGeneralFragment2 general = generalSettings(main, AdvancedSettingFragment2.class, AdvSettingGeneralFragment2.class);
        TextView version = general.getView().findViewById(R.id.txt_advSettingTitle_fwver_value);
        // The version shown before the update is the camera's own.
        assertEquals("1.0.0", version.getText().toString());

        general.getView().findViewById(R.id.layout_checkfw).performClick();
        // The update prompt must appear within 20 seconds of the check.
        Stand.press(alert(main.getString(R.string.alertdialog_msg_fwupgration), 20), DialogInterface.BUTTON_POSITIVE);
        // The progress file is read apart from the status, so any step of the download may show.
        progress(main.getString(R.string.progressdialog_msg_upgradefw_downloading_status, ""));
        // The latest-firmware notice confirms the finished update, and the version text is then
        // refreshed to 1.1.0.
        Stand.press(alert(main.getString(R.string.alertdialog_msg_latestfw), 30), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.1.0", version.getText().toString());
        assertEquals("1.1.0", camera.api.firmwareVersion());
        // The camera's request log must include this exact OTA status post.
        assertTrue(camera.api.requestLog().contains("POST /cgi-bin/ota.cgi {\"live_status\":\"4\"}"));
    }

    @Test
    public void updatesSecondGenerationFirmwareFromItsSettingsAfterTheLiveViewHint() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("fw2@example.com", "pw123456");
        cloud.firmware.put("AiCam", "1.1.0");
        cloud.firmware.put("AiCamNight", "1.2.0");
        CameraStandIn camera = Stand.camera("fw2@example.com", "pw123456", "FW0002", "Porch", "AiCam_2");
        camera.api.setLatestFirmware("1.2.0");
        MainActivity main = Stand.signedIn("fw2@example.com", "pw123456");
        // Opening the live view of a second-generation camera with newer firmware raises the
        // update prompt; declining it here leaves the update for the settings screen.
        open(main, LiveviewFragment.class);
        Stand.press(alert(main.getString(R.string.alertdialog_msg_fwupgration), 30), DialogInterface.BUTTON_NEGATIVE);
        AdvSettingGeneralFragment general = generalSettings(main, AdvancedSettingFragment.class, AdvSettingGeneralFragment.class);

        general.getView().findViewById(R.id.layout_checkfw).performClick();
        Stand.press(alert(main.getString(R.string.alertdialog_msg_fwupgration), 20), DialogInterface.BUTTON_POSITIVE);
        // The download progress must reach 50% and then switch to the upgrading message.
        progress(main.getString(R.string.progressdialog_msg_upgradefw_downloading_status, "50%"));
        progress(main.getString(R.string.progressdialog_msg_upgradefw_upgrading));
        assertEquals("1.2.0", camera.api.firmwareVersion());
        // The camera restarts; the app waits a minute before it says the update is done.
        Stand.press(alert(main.getString(R.string.alertdialog_msg_fwupgradefinish), 90), DialogInterface.BUTTON_POSITIVE);
        // After the finish notice, the manager's version map holds the new version under the
        // current device key.
        assertEquals("1.2.0", AiCamManager.getInstance().firmwareVersionMap.get(AiCamManager.getInstance().currentDeviceKey));
    }

    @Test
    public void updatesSecondGenerationFirmwareFromTheLiveViewHint() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("fw4@example.com", "pw123456");
        cloud.firmware.put("AiCamNight", "1.2.0");
        CameraStandIn camera = Stand.camera("fw4@example.com", "pw123456", "FW0004", "Gate", "AiCam_2");
        camera.api.setLatestFirmware("1.2.0");
        MainActivity main = Stand.signedIn("fw4@example.com", "pw123456");
        open(main, LiveviewFragment.class);
        // Accepting the live view prompt starts the upgrade directly, with no further prompt.
        Stand.press(alert(main.getString(R.string.alertdialog_msg_fwupgration), 30), DialogInterface.BUTTON_POSITIVE);
        progress(main.getString(R.string.progressdialog_msg_upgradefw_upgrading));
        // The camera restarts; the app waits a minute before it says the update is done.
        alert(main.getString(R.string.alertdialog_msg_fwupgradefinish), 90);
        assertEquals("1.2.0", camera.api.firmwareVersion());
    }

    @Test
    public void saysSoWhenTheNewestFirmwareIsInstalled() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("fw3@example.com", "pw123456");
        Stand.camera("fw3@example.com", "pw123456", "FW0003", "Shed", "AiCam_2");
        MainActivity main = Stand.signedIn("fw3@example.com", "pw123456");
        AdvSettingGeneralFragment general = generalSettings(main, AdvancedSettingFragment.class, AdvSettingGeneralFragment.class);
        // The cloud version is put only after the settings are open; with the cloud offering
        // 1.0.0, the check ends in the latest-firmware notice within 20 seconds.
        cloud.firmware.put("AiCamNight", "1.0.0");
        general.getView().findViewById(R.id.layout_checkfw).performClick();
        alert(main.getString(R.string.alertdialog_msg_latestfw), 20);
    }

    @Test
    public void firmwareVersionsCompareNumberByNumber() {
        AiCamManager versions = AiCamManager.getInstance();
        // Versions compare part by part as numbers: 10 > 9 makes 1.10.0 newer than 1.9.3, although
        // 1.10.0 is smaller as text.
        assertTrue(versions.isNewerVersion("1.10.0", "1.9.3"));
        assertTrue(versions.isNewerVersion("2.0", "1.9.9"));
        // With equal leading parts, the longer version is newer; an equal version is not newer.
        assertTrue(versions.isNewerVersion("1.2.0.1", "1.2.0"));
        assertFalse(versions.isNewerVersion("1.2.0", "1.2.0"));
        assertFalse(versions.isNewerVersion("1.2.0", "1.10.0"));
    }

    // ---- push notifications, offline notice, error reports

    @Test
    public void registersThePushTokenAndANewOneAtTheCloud() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("pns@example.com", "pw123456");
        Stand.signedIn("pns@example.com", "pw123456");
        // The phone's device id is the key the cloud stores its push token under.
        String phone = AiCamManager.getInstance().dmConfig.deviceId;
        Stand.runRegistration();
        // The token the app must register is whatever the Firebase instance reports.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Stand.until("the token at the cloud", () -> token.equals(cloud.pushToken(phone)));

        // A new token arrives as an ACTION_NEW_TOKEN start with the token in the extra;
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fresh-token-2")).create().startCommand(0, 1);
        // Registration must run again before the new token reaches the cloud.
        Stand.runRegistration();
        Stand.until("the new token at the cloud", () -> "fresh-token-2".equals(cloud.pushToken(phone)));
    }

    @Test
    public void withoutPlayServicesNoTokenIsRegistered() {
        Stand.cloud().putAccount("pns2@example.com", "pw123456");
        // Taking the package away after the @Before setup leaves this test's phone without Play
        // services.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        Stand.signedIn("pns2@example.com", "pw123456");
        // This test expects a platform AlertDialog, where the alert helper below expects the
        // support library's.
        assertTrue("Google's notice", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog && d.isShowing()));
        // Every queued service start is drained; the test passes if none of them is
        // RegistrationIntentService, including when none was started.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse(RegistrationIntentService.class.getName().equals(service.getComponent().getClassName()));
        }
    }

    @Test
    public void aPushMessageOpensTheAppAtTheCameraItNames() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("pns3@example.com", "pw123456");
        Stand.camera("pns3@example.com", "pw123456", "PNS0001", "Garden", "AiCam_2");
        Stand.camera("pns3@example.com", "pw123456", "PNS0002", "Front Door", "AiCam_2");
        // The saved preference preselects PNS0001, so the push must switch the app away from it.
        Stand.prefs().edit().putString("pre_CamDeviceID", "PNS0001").commit();
        MainActivity before = Stand.signedIn("pns3@example.com", "pw123456");
        assertEquals("PNS0001", AiCamManager.getInstance().lastDeviceId);

        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "Motion alert").putExtra("body", "Motion detected by Front Door in Living Room"))
                .create().startCommand(0, 1);
        // The notification is looked up under id 0.
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Motion alert", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Motion detected by Front Door in Living Room", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent names Front Door, the camera the message body mentions, not the
        // preselected one.
        assertEquals("Front Door", tap.getStringExtra("aicamName"));

        // The tap clears the task: the screens open before it end first.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The earlier main screen is finished by hand, as the clear-task flag would do on a phone.
        before.finish();
        Stand.start(tap);
        MainActivity main = (MainActivity) Stand.next("the main screen");
        // Opening the tap intent makes the named camera current.
        assertEquals("PNS0002", AiCamManager.getInstance().lastDeviceId);
        assertTrue(Stand.texts(main).contains("Front Door"));
    }

    @Test
    public void signingOutUnregistersThePhoneFromPush() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("pns4@example.com", "pw123456");
        MainActivity main = Stand.signedIn("pns4@example.com", "pw123456");
        String phone = AiCamManager.getInstance().dmConfig.deviceId;
        // The token is put at the cloud directly, so the test covers only its removal.
        cloud.setPushToken(phone, "token-4");
        Stand.openDrawer(main);
        main.findViewById(R.id.txt_logout).performClick();
        // The sign-out confirmation must appear within 5 seconds.
        Stand.press(alert(main.getString(R.string.alertdialog_msg_logout_confirm), 5), DialogInterface.BUTTON_POSITIVE);
        Stand.until("the push token gone", () -> cloud.pushToken(phone) == null);
    }

    @Test
    public void offlineNotificationIsSetForACameraWhileSignedIn() {
        // No screen starts OfflineNotificationTask; it runs here as the code offers it.
        CloudState cloud = Stand.cloud();
        cloud.putAccount("off@example.com", "pw123456");
        Stand.camera("off@example.com", "pw123456", "OFF0001", "Gate", "AiCam_2");
        Stand.signedIn("off@example.com", "pw123456");
        // A one-element array lets the anonymous Handler write the reply; 0 means no reply yet.
        int[] reply = new int[1];
        Handler replies = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                reply[0] = msg.arg1;
            }
        };
        // Each task is started with the reply Handler and the id of the camera to set.
        new OfflineNotificationTask(replies, "OFF0001").start();
        Stand.until("the reply", () -> reply[0] != 0);
        // 100414 is the reply expected for an accepted request.
        assertEquals(100414, reply[0]);
        assertTrue(cloud.offlineNotification("OFF0001"));

        // Logging out the app's ticket at the cloud ends the session the next task runs under.
        cloud.logout(AiCamManager.getInstance().dmConfig.deviceTicket);
        // The reply is cleared so the next wait stops only on the second task's answer.
        reply[0] = 0;
        new OfflineNotificationTask(replies, "OFF0002").start();
        Stand.until("the reply", () -> reply[0] != 0);
        assertEquals("refused without a session", 100415, reply[0]);
        assertFalse(cloud.offlineNotification("OFF0002"));
    }

    @Test
    public void mailsAnErrorReportWithTheCamerasLogs() throws Exception {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("err@example.com", "pw123456");
        CameraStandIn camera = Stand.camera("err@example.com", "pw123456", "ERR0001", "Cellar", "AiCam_2");
        MainActivity main = Stand.signedIn("err@example.com", "pw123456");
        AdvSettingGeneralFragment general = generalSettings(main, AdvancedSettingFragment.class, AdvSettingGeneralFragment.class);
        general.getView().findViewById(R.id.layout_reporterr).performClick();
        // started(null) matches the chooser intent, which may take up to 20 seconds because the
        // camera's logs are gathered first.
        Intent chooser = until("the mail chooser", 20, () -> started(null));
        // The mail intent sits inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertTrue(camera.api.requestLog().contains("POST /cgi-bin/gatherLog logType=all"));
        // The attached file must be a zip that holds the camera's log under a name built from its
        // model.
        try (ZipFile zip = new ZipFile(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()))) {
            assertNotNull("the camera's log is in the report", zip.getEntry("AiCam_2_log.tar"));
        }
    }

    // ---- Bluetooth: the camera's radio as the phone's Bluetooth shadows present it

    /** The wizard linked to a camera peer: written frames go to the peer, its replies come back. */
    private static final class Radio {
        /**
         * The wizard whose views are driven and read.
         */
        final WizardNewAddAiCam wizard;
        /**
         * The camera peer that answers written frames.
         */
        final BleCameraPeer peer;
        /**
         * Null in the Radio that only picks the device row, since no connection exists yet.
         */
        final BluetoothGatt gatt;
        /**
         * The last array handed to the peer, compared by reference: the same array is never
         * resent, but equal bytes in a new array are carried again.
         */
        private byte[] delivered;

        Radio(WizardNewAddAiCam wizard, BleCameraPeer peer, BluetoothGatt gatt) {
            this.wizard = wizard;
            this.peer = peer;
            this.gatt = gatt;
        }

        void carry() {
            // Only the latest write is seen, so any earlier write not carried before a newer one
            // is lost.
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            // Null means nothing was written; the notification-enable value is a descriptor write,
            // matched by identity to the platform constant, and is not sent to the peer.
            if (written != null && written != delivered && written != BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                delivered = written;
                // The peer answers through the GATT callback the app registered.
                peer.deliver(gatt, shadowOf(gatt).getGattCallback(), written);
            }
        }

        <T> T until(String what, java.util.function.Supplier<T> result) {
            // The last value from the supplier is kept here, since the lambda can only write
            // through an effectively final array.
            Object[] got = new Object[1];
            Stand.until(what, () -> {
                carry();
                // A frame is carried before each check; null and Boolean.FALSE both keep waiting,
                // so a boolean supplier ends the wait only on true.
                return (got[0] = result.get()) != null && !Boolean.FALSE.equals(got[0]);
            });
            // The unchecked cast is fine because got holds what the supplier of T returned.
            @SuppressWarnings("unchecked") T value = (T) got[0];
            return value;
        }

        List<String> listed() {
            ListView list = wizard.findViewById(R.id.listview_wizard);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // String.valueOf gives each adapter item's toString, which is what the tests
                // compare names against.
                out.add(String.valueOf(list.getAdapter().getItem(i)));
            }
            return out;
        }

        void choose(int position) {
            ListView list = wizard.findViewById(R.id.listview_wizard);
            // A fresh row view is passed, with position also used as the id.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }

        void next() {
            wizard.findViewById(R.id.btn_wizard_next).performClick();
            // The condition is true on its first check, so this chiefly carries one pending write
            // to the peer after the click.
            until("the wizard's next step", () -> true);
        }
    }

    /** A phone with Bluetooth on, whose user let the app scan and connect. */
    private static void bluetoothOn() {
        // Both the older location permission and the newer Bluetooth permissions are granted, so
        // the same grant covers the scan on either kind of platform.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The camera shows up in the scan, the user picks it, it links and lists its networks. */
    private static Radio connect(WizardNewAddAiCam wizard, BleCameraPeer peer) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device comes from the peer's MAC address and carries the peer's name, as a real scan
        // would report it.
        BluetoothDevice device = adapter.getRemoteDevice(peer.info.MacAddress);
        shadowOf(device).setName(peer.name());
        // This uses the first scan callback the wizard registered, so the wizard must already be
        // scanning, or iterator().next() throws.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(device, null, -50, 0));
        // This Radio has no GATT; it only clicks the first device row, and choose never carries
        // frames.
        Radio chooser = new Radio(wizard, peer, null);
        chooser.choose(0);
        // The click makes the app connect; its first GATT is the link to the camera.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so discovery after connecting
        // finds it.
        shadowOf(gatt).addDiscoverableService(peer.gattService());
        shadowOf(gatt).notifyConnection(device.getAddress());
        Radio radio = new Radio(wizard, peer, gatt);
        // The wait ends once the list no longer uses the Bluetooth device adapter.
        radio.until("the camera's Wi-Fi networks", () -> !(((ListView) wizard.findViewById(R.id.listview_wizard)).getAdapter() instanceof BluetoothDeviceAdapter));
        return radio;
    }

    // ---- screens and dialogs

    private static <T extends Fragment> T generalSettings(MainActivity main, Class<? extends Fragment> hubType, Class<T> generalType) {
        // Settings are reached through the live view, which must be shown first.
        open(main, LiveviewFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_setting);
        Fragment hub = open(main, hubType);
        ListView rows = hub.getView().findViewById(R.id.listView_listadvSetting);
        // More than two rows, with no dialog showing, means the camera's settings have loaded and
        // no loading dialog would swallow the click.
        Stand.until("the camera's settings", () -> rows.getCount() > 2
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        // Row 0 opens the general settings.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        T general = open(main, generalType);
        // A single pass lets the new fragment finish setting up its views.
        Stand.until("the general settings", () -> true);
        return general;
    }

    private static <T> T open(MainActivity main, Class<T> type) {
        // Polls the fragment in the container until it has the wanted type.
        Stand.until(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private static List<String> drawerCameras(MainActivity main) {
        android.widget.ExpandableListView list = main.findViewById(R.id.lst_menu_items);
        ExpandableListAdapter drawer = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // Cameras are the children of drawer group 0; each row is inflated fresh to read its
        // title.
        for (int i = 0; i < drawer.getChildrenCount(0); i++) {
            names.add(((TextView) drawer.getChildView(0, i, false, null, list).findViewById(R.id.nav_itemtitle)).getText().toString());
        }
        return names;
    }

    /** The next started activity of the type (a chooser for null), else null. */
    private static Intent started(Class<?> type) {
        // Started-activity intents are consumed as they are read, so non-matching intents are
        // dropped for later callers.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (type == null ? Intent.ACTION_CHOOSER.equals(intent.getAction())
                    : intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Dialog alert(String text, int seconds) {
        // The message must match exactly and the dialog must be the support library's AlertDialog,
        // still showing.
        return until("a dialog saying " + text, seconds, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && text.equals(Stand.message(d)) ? d : null;
        });
    }

    private static void progress(String text) {
        // The progress message only has to start with the text, so a percentage after it still
        // matches; true or null fits until's null-means-wait rule.
        until("progress " + text, 30, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith(text) ? true : null);
    }

    /** Like Stand.until, for the longer waits of a firmware update. */
    private static <T> T until(String what, int seconds, java.util.function.Supplier<T> result) {
        // The deadline is wall-clock time, separate from any limit inside Stand.until.
        long end = System.currentTimeMillis() + seconds * 1000L;
        T got;
        // The supplier is checked before the deadline, so a result already present returns at
        // once.
        while ((got = result.get()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // One pass of Stand.until between checks, then a 50 ms sleep, lets pending work
            // advance.
            Stand.until(what, () -> true);
            sleep(50);
        }
        return got;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
