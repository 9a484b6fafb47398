package com.teltario.aicam.aicam_android;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.aicam.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import stubs.camera.CameraStandIn;
import stubs.cloud.CloudDrive;
import stubs.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a camera with other accounts, removing a camera, and the app's own preferences. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    /**
     * Per test, the rule records every activity created, finishes them all at the end, waits up to
     * 10 s for open HTTP requests, then resets AiCamManager.
     */
    @Rule
    public final TestRule process = Stand.process();

    private static final String OWNER = "own@example.com";
    private static final String FRIEND = "friend@example.com";
    private static final String PW = "pw123456";

    /** The phone lets the live view use the microphone and storage without asking. */
    @Before
    public void permissions() {
        // The process rule grants only external-storage write; the live view also needs the
        // microphone and storage read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // ---- sharing

    @Test
    public void sharesTheCameraWithAnAccountByEmail() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        cloud.putAccount(FRIEND, PW);
        // The "AiCam_2" generation gives the cloud camera a devicedesc with apilevel 2.
        CameraStandIn camera = Stand.camera(OWNER, PW, "SHR0001", "Porch", "AiCam_2");
        MainActivity main = shareScreen(OWNER);
        // On the share screen, switch 0 turns sharing on and switch 1 controls the share code;
        // both start off for a camera nobody shares.
        assertFalse("not shared yet", toggle(main, 0).isChecked());
        assertFalse("no share code yet", toggle(main, 1).isChecked());
        toggle(main, 0).performClick();
        toggle(main, 1).performClick();

        // An address with no @ is refused: the dialog stays open and its input layout shows the
        // email error.
        Dialog add = addMember(main, "friend.example.com");
        assertTrue(add.isShowing());
        assertEquals(main.getString(R.string.advsetting_shareaccount_addmember_dialog_error_email),
                String.valueOf(((TextInputLayout) add.findViewById(R.id.input_layout_shareuserid)).getError()));
        ((EditText) add.findViewById(R.id.edt_shareuserid)).setText(FRIEND);
        add.findViewById(R.id.btn_ok).performClick();
        assertFalse(add.isShowing());
        // A valid address closes the dialog, and the member appears as a row once the app has
        // added it.
        Stand.until("the new member's row", () -> Stand.texts(main).contains(FRIEND));
        // Adding the same address a second time keeps the dialog open with the already-exists
        // error.
        add = addMember(main, FRIEND);
        assertEquals(main.getString(R.string.advsetting_shareaccount_addmember_dialog_error_exist),
                String.valueOf(((TextInputLayout) add.findViewById(R.id.input_layout_shareuserid)).getError()));
        add.findViewById(R.id.img_close).performClick();

        // Nothing is asserted at the cloud before this point; leaving the share screen through the
        // toolbar arrow is what the following wait depends on.
        back(main);
        CloudDrive.Entry folder = cloud.drive.cameraFolder(cloud.camera("SHR0001"));
        Stand.until("the member bound with the share code", () -> cloud.drive.shareCodeOf(folder) != null
                && (OWNER + ":" + cloud.drive.shareCodeOf(folder).code).equals(cloud.camera("SHR0001").boundUsers.get(FRIEND)));
        // Only the accepted address joins the share code; the refused one is never added.
        assertEquals(Collections.singleton(FRIEND), cloud.drive.shareCodeOf(folder).users);
        assertEquals("viewer", camera.api.accessAccounts().get("shareviewer@example.com")[0]);
        assertTrue(Stand.current(main) instanceof AdvancedSettingFragment);
    }

    @Test
    public void listsTheMembersAndRemovesOneWithTheShareCode() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        cloud.putAccount(FRIEND, PW);
        Stand.camera(OWNER, PW, "SHR0002", "Porch", "AiCam_2");
        // Seeds the share before sign-in, so the screen should open with both switches on and both
        // members listed.
        CloudDrive.ShareCode code = sharedWith(cloud, "SHR0002", FRIEND, "old@example.com");
        MainActivity main = shareScreen(OWNER);
        List<String> texts = Stand.texts(main);
        // The member rows are the texts after the member-list heading, minus the final text on
        // screen; with texts [..., heading, friend, old, last] this gives [friend, old].
        assertEquals(Arrays.asList(FRIEND, "old@example.com"),
                texts.subList(texts.indexOf(main.getString(R.string.advsetting_shareaccount_memberlist)) + 1, texts.size() - 1));
        assertTrue(toggle(main, 0).isChecked());
        assertTrue("the share code is there", toggle(main, 1).isChecked());

        // Each member row has its own remove mark (img_x); row finds the row by its title text.
        row(main, FRIEND).findViewById(R.id.img_x).performClick();
        Stand.until("the row gone", () -> !Stand.texts(main).contains(FRIEND));
        toggle(main, 1).performClick();
        back(main);
        Map<String, String> left = Collections.singletonMap("old@example.com", OWNER);
        // Turning the share code off must delete it at the cloud, and the member left behind stays
        // bound to the owner alone, without the share code part.
        Stand.until("the share code deleted and the member left alone", () -> cloud.drive.shareCodeByCode(code.code) == null
                && left.equals(cloud.camera("SHR0002").boundUsers));
    }

    @Test
    public void aFriendOpensTheSharedRecordingsByTheShareCode() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        cloud.putAccount(FRIEND, PW);
        Stand.camera(OWNER, PW, "SHR0003", "Porch", "AiCam_2");
        // A recording ten minutes old (600000 ms), named from its own timestamp plus "MD.mp4", as
        // one alert event in the owner's folder.
        long time = System.currentTimeMillis() - 600000;
        CloudDrive.Entry clip = cloud.drive.addRecording("SHR0003", "alert", time,
                new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(time)) + "MD.mp4", new byte[]{1, 2, 3}, null);
        sharedWith(cloud, "SHR0003", FRIEND);

        // The friend owns no camera, so the live view that opens can only be showing the shared
        // one.
        MainActivity main = Stand.signedIn(FRIEND, PW);
        Stand.until("the shared camera's view", () -> Stand.current(main) instanceof LiveViewFragment);
        XListView events = main.findViewById(R.id.list_playback);
        // Waits for exactly one event row, counting neither header nor footer views.
        Stand.until("the owner's event", () -> events.getAdapter() != null
                && events.getCount() - events.getHeaderViewsCount() - events.getFooterViewsCount() == 1);
        events.performItemClick(events.getAdapter().getView(1, null, events), 1, 1);
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlaybackplayingActivity.class.getName(), player.getComponent().getClassName());
        // Tapping the event must start the player activity with the cloud entry's id in the "fi"
        // extra.
        assertEquals(String.valueOf(clip.id), player.getStringExtra("fi"));
    }

    @Test
    public void aShareCodeTheCloudRefusesLeavesTheMembersUnboundWithANotice() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        cloud.putAccount(FRIEND, PW);
        Stand.camera(OWNER, PW, "SHR0004", "Porch", "AiCam_2");
        MainActivity main = shareScreen(OWNER);
        toggle(main, 0).performClick();
        toggle(main, 1).performClick();
        addMember(main, FRIEND);
        // Deletes the camera's cloud folder after the members are set but before leaving, so the
        // share-code step on leaving cannot succeed.
        cloud.drive.remove(cloud.drive.cameraFolder(cloud.camera("SHR0004")));
        back(main);
        Stand.until("the notice", () -> main.getString(R.string.alertdialog_msg_settingfail).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure no member is bound at the cloud.
        assertTrue(cloud.camera("SHR0004").boundUsers.isEmpty());
    }

    // ---- removing a camera

    @Test
    public void removesTheCameraWithItsCloudFilesAndGoesOnWithAnother() throws Exception {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        cloud.putAccount(FRIEND, PW);
        CameraStandIn camera = Stand.camera(OWNER, PW, "RMV0001", "Porch", "AiCam_2");
        Stand.camera(OWNER, PW, "RMV0002", "Garden", "AiCam_2");
        // Only RMV0001 is shared, so removing it must also delete its share code while RMV0002
        // stays.
        CloudDrive.ShareCode code = sharedWith(cloud, "RMV0001", FRIEND);
        long folder = cloud.drive.cameraFolder(cloud.camera("RMV0001")).id;
        // Written before sign-in so the app opens RMV0001 rather than RMV0002.
        RuntimeEnvironment.getApplication().getSharedPreferences("AiCam", 0).edit().putString("pre_CamDeviceID", "RMV0001").commit();
        MainActivity main = liveView(OWNER);
        String key = AiCamManager.getInstance().currentDeviceKey;
        // The cover and the snapshot are named by the removed camera's key and should be deleted;
        // the third file has an unrelated name and must survive.
        File cover = file(new File(AiCamManager.snapshotDir, "AicamCovers"), key + ".png");
        File snapshot = file(AiCamManager.snapshotDir, key + "_20240101.jpg");
        File otherSnapshot = file(AiCamManager.snapshotDir, "AiCAM_OTHER_20240101.jpg");

        // Row 14 of the online settings hub is the remove-camera row.
        settingsRow(main, 14);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking this box in the confirm dialog asks for the cloud files to go too, which the
        // folder assertion below checks.
        confirm.findViewById(R.id.checkbox_removeawsfiles).performClick();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal ends by starting MainActivity anew, which Stand.next starts.
        MainActivity next = (MainActivity) Stand.next("the main screen again");

        assertNull("unregistered", cloud.camera("RMV0001"));
        assertNull("cloud folder deleted", cloud.drive.entry(folder));
        assertNull(cloud.drive.shareCodeByCode(code.code));
        // The removed camera also gets a factory reset request.
        assertTrue(camera.api.requestLog().contains("POST /cgi-bin/factoryDefault action=reset"));
        assertFalse(cover.exists() || snapshot.exists());
        assertTrue(otherSnapshot.exists());
        // With RMV0001 gone the restarted app falls back to the remaining camera, "Garden".
        Stand.until("the other camera's view", () -> Stand.current(next) instanceof LiveviewFragment);
        assertTrue(Stand.texts(next).contains("Garden"));
    }

    @Test
    public void removesAnOfflineCameraKeepingItsCloudFiles() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        Stand.camera(OWNER, PW, "RMV0003", "Porch", "AiCam_2");
        // Status "0" puts the camera offline, so the menu opens the offline hub,
        // AdvancedSettingFragment3, where remove-camera is row 1.
        cloud.camera("RMV0003").status = "0";
        long folder = cloud.drive.cameraFolder(cloud.camera("RMV0003")).id;
        MainActivity main = liveView(OWNER);
        cloudFolderFound();
        shadowOf(main).clickMenuItem(R.id.action_setting);
        Stand.until("the offline settings", () -> Stand.current(main) instanceof AdvancedSettingFragment3);
        ListView rows = main.findViewById(R.id.listView_listadvSetting);
        assertEquals(main.getString(R.string.advsetting_removecam),
                ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.txt_advSettingTitle)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity next = (MainActivity) Stand.next("the main screen again");

        assertNull("unregistered", cloud.camera("RMV0003"));
        // The offline path has no cloud-files box, so the folder is kept.
        assertNotNull("cloud files kept", cloud.drive.entry(folder));
        // No camera is left, so the restarted app shows the add-camera hint.
        Stand.until("the empty state", () -> Stand.current(next) instanceof AddCamHintFragment);
    }

    @Test
    public void aRemovalTheCloudRefusesOffersToTryLater() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        Stand.camera(OWNER, PW, "RMV0004", "Porch", "AiCam_2");
        cloud.camera("RMV0004").status = "0";
        MainActivity main = liveView(OWNER);
        cloudFolderFound();
        shadowOf(main).clickMenuItem(R.id.action_setting);
        Stand.until("the offline settings", () -> Stand.current(main) instanceof AdvancedSettingFragment3);
        // Registers the same device id to another account after the hub opens; the test expects
        // this to make the owner's removal fail.
        cloud.addCamera("other@example.com", "RMV0004", "Porch");
        ListView rows = main.findViewById(R.id.listView_listadvSetting);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.until("the try-later notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && main.getString(R.string.alertdialog_msg_removecam_fail_trylater)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The failed removal leaves the camera registered.
        assertNotNull("still registered", cloud.camera("RMV0004"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity next = (MainActivity) Stand.next("the main screen again");
        Stand.until("the cameras as the cloud lists them", () -> Stand.current(next) instanceof AddCamHintFragment);
    }

    // ---- app preferences

    @Test
    public void appPreferencesAreReadBackAtTheNextStart() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        Stand.camera(OWNER, PW, "PRF0001", "Porch", "AiCam_2");
        // Installs Play packages the Play services library accepts, so the app starts its push
        // registration service.
        Stand.playServices();
        MainActivity main = liveView(OWNER);
        String phone = AiCamManager.getInstance().dmConfig.deviceId;
        Stand.runRegistration();
        // The push token is filed at the cloud under the phone's device id, read from dmConfig
        // above.
        Stand.until("the push token at the cloud", () -> cloud.pushToken(phone) != null);
        veg.mediaplayer.sdk.MediaPlayer player = playing(main, "/CH1");
        // Switching quality moves the stream from the /CH1 URL to /CH3, and the label then reads
        // "SD", as checked after the restart.
        main.findViewById(R.id.quality_swich_now).performClick();
        main.findViewById(R.id.quality_swich_right).performClick();
        playing(main, "/CH3");
        main.findViewById(R.id.liveview_mute).performClick();
        // Muting turns audio off in the player's config (0).
        assertEquals(0, player.getConfig().getEnableAudio());

        generalSettings(main);
        // All four general-settings switches start on; each is checked and then turned off.
        for (int i = 0; i < 4; i++) {
            assertTrue(toggle(main, i).isChecked());
            toggle(main, i).performClick();
        }
        // Turning the push switch off removes the token at the cloud.
        Stand.until("push unregistered", () -> cloud.pushToken(phone) == null);

        main.finish();
        // Finishing the activity and starting a new process makes everything below come from
        // stored preferences only.
        TestApplication.newProcess();
        MainActivity again = liveView(OWNER);
        Stand.runRegistration();
        assertEquals("live audio off", 0, playing(again, "/CH3").getConfig().getEnableAudio());
        assertEquals("SD", ((TextView) again.findViewById(R.id.quality_swich_now)).getText().toString());
        generalSettings(again);
        for (int i = 0; i < 4; i++) {
            assertFalse(toggle(again, i).isChecked());
        }
        // With push off in the stored preferences, the new registration must not file a token
        // again.
        assertNull("push stays off", cloud.pushToken(phone));
    }

    @Test
    public void aPushSwitchTheCloudRefusesTurnsBack() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PW);
        Stand.playServices();
        MainActivity main = Stand.signedIn(OWNER, PW);
        Stand.runRegistration();
        generalSettings(main);
        // Signing the device ticket out at the cloud makes the next push change fail.
        cloud.logout(AiCamManager.getInstance().dmConfig.deviceTicket);
        toggle(main, 0).performClick();
        Stand.until("the notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && main.getString(R.string.alertdialog_msg_pnsregfail)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // After the refusal notice the switch is turned back on and the manager's flag stays true.
        assertTrue("switched back on", toggle(main, 0).isChecked());
        assertTrue(AiCamManager.getInstance().appNotificationEnabled);
    }

    // ---- helpers

    private static MainActivity liveView(String account) {
        MainActivity main = Stand.signedIn(account, PW);
        Stand.until("the live view", () -> Stand.current(main) instanceof LiveviewFragment);
        return main;
    }

    /** Signs in, opens the online camera's settings and its share row, and waits for the members. */
    private static MainActivity shareScreen(String account) {
        MainActivity main = liveView(account);
        // Row 3 of the online hub opens the share-account screen.
        settingsRow(main, 3);
        // Waits until the add-member text shows and no progress dialog is up, so the member rows
        // and switches have been read.
        Stand.until("the members", () -> Stand.current(main) instanceof ShareAccountFragment
                && Stand.texts(main).contains(main.getString(R.string.advsetting_shareaccount_addmember)) && !Stand.busy());
        return main;
    }

    /** Opens the settings hub from the live view's menu and taps a row of it. */
    private static void settingsRow(MainActivity main, int position) {
        // The hub needs the camera's cloud folder from the sign-in's sync, so that is awaited
        // first.
        cloudFolderFound();
        ListView rows = Stand.settings(main, AdvancedSettingFragment.class);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // The condition already holds, so until idles the main looper once, letting the tapped
        // row's screen come up.
        Stand.until("the row's screen", () -> true);
    }

    /** The sign-in's folder sync has found the camera's cloud folder, as it has before a user gets to the settings. */
    private static void cloudFolderFound() {
        Stand.until("the camera's cloud folder", () -> {
            // The sync records folders in profileJson under "V2", keyed by device key.
            org.json.JSONObject v2 = AiCamManager.getInstance().profileJson.optJSONObject("V2");
            return v2 != null && v2.has(AiCamManager.getInstance().currentDeviceKey);
        });
    }

    /** The live view's player once it plays the stream whose URL ends so. */
    private static veg.mediaplayer.sdk.MediaPlayer playing(MainActivity main, String channel) {
        veg.mediaplayer.sdk.MediaPlayer player = main.findViewById(R.id.playerView);
        // Waits for both the URL ending and the Started state, so a player still connecting to an
        // earlier channel is not taken.
        Stand.until("the stream " + channel, () -> player.getConfig().getConnectionUrl() != null
                && player.getConfig().getConnectionUrl().endsWith(channel)
                && player.getState() == veg.mediaplayer.sdk.MediaPlayer.PlayerState.Started);
        return player;
    }

    private static void generalSettings(MainActivity main) {
        Stand.openDrawer(main);
        ExpandableListView drawer = main.menuItemsList;
        // Clicks every group whose title is the general-settings string; a packed group position
        // is turned into the flat list position the click takes.
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            if (main.getString(R.string.drawer_group_generalsetting).equals(drawer.getExpandableListAdapter().getGroup(g))) {
                drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
            }
        }
        // At least four rows must be drawn, because the preferences test reads switches 0 to 3.
        Stand.until("the general settings", () -> Stand.current(main) instanceof SettingListFragment2
                && ((RecyclerView) main.findViewById(R.id.recycler_view_led)).getChildCount() >= 4);
    }

    /** The camera's folder shared by a share code with the users, who are bound to the camera with it. */
    private static CloudDrive.ShareCode sharedWith(CloudState cloud, String deviceId, String... users) {
        // Creates a share code on the camera's folder; each user joins the code and is bound as
        // owner:code.
        CloudDrive.ShareCode code = cloud.drive.shareCode(cloud.drive.cameraFolder(cloud.camera(deviceId)));
        // A LinkedHashMap keeps the users in the order they were passed.
        Map<String, String> bound = new LinkedHashMap<>();
        for (String user : users) {
            code.users.add(user);
            bound.put(user, cloud.camera(deviceId).owner + ":" + code.code);
        }
        cloud.setBoundUsers(deviceId, bound);
        return code;
    }

    private static Dialog addMember(MainActivity main, String address) {
        main.findViewById(R.id.btn_add).performClick();
        // The dialog is returned whether OK closed it or it stays open with an error.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_shareuserid)).setText(address);
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    private static SwitchCompat toggle(MainActivity main, int position) {
        RecyclerView rows = main.findViewById(R.id.recycler_view_led);
        // getChildAt counts only the rows laid out, so position is a child index, and a row not
        // drawn yields null.
        return rows.getChildAt(position).findViewById(R.id.switch_advSettingSwitch);
    }

    private static View row(MainActivity main, String title) {
        RecyclerView rows = main.findViewById(R.id.recycler_view_led);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.txt_advSettingTitle);
            // Compares the row's whole title text, not a prefix; rows without a title view are
            // skipped.
            if (text != null && title.contentEquals(text.getText())) {
                return rows.getChildAt(i);
            }
        }
        // Fails the test at once instead of returning null.
        throw new AssertionError("no row " + title);
    }

    /** The toolbar's back arrow. */
    private static void back(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is the toolbar's navigation arrow.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no back arrow");
    }

    private static File file(File dir, String name) throws java.io.IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        // createNewFile returns false if the file already exists, so each file must be new for the
        // test.
        assertTrue(file.createNewFile());
        return file;
    }
}
