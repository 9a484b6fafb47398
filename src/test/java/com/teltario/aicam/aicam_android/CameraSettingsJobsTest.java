/*
 * Opens the camera settings from the live view's menu and checks each screen against the camera
 * and cloud test doubles: the values shown, the changes sent to the camera's forms or cgi files,
 * and the values read back when a screen opens again. Each test adds the account in account(),
 * starts its cameras with camera(), signs in with start(), then moves between screens with
 * settings, tapRow, shown and up. Replies arrive asynchronously, so checks on the camera wait
 * until busy() is false. The settings screen that opens depends on the camera's generation string
 * and on whether the cloud reports it offline.
 */
package com.teltario.aicam.aicam_android;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.aicam.R;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.camera.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.teltario.aicam.aicam_android.Stand.busy;
import static com.teltario.aicam.aicam_android.Stand.current;
import static com.teltario.aicam.aicam_android.Stand.find;
import static com.teltario.aicam.aicam_android.Stand.settings;
import static com.teltario.aicam.aicam_android.Stand.shown;
import static com.teltario.aicam.aicam_android.Stand.tapRow;
import static com.teltario.aicam.aicam_android.Stand.up;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera settings, from the live view's settings menu against the camera and cloud stand-ins:
 * the screens of the second generation ("AiCam_2": AdvancedSettingFragment and its sub-screens)
 * and of the first ("AiCam": AdvancedSettingFragment2 and its sub-screens).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsJobsTest {
    private static final String ACCOUNT = "settings@example.com";
    private static final String PASSWORD = "Set12345";

    @Before
    public void account() {
        // Runs before every test, so each one signs in to an account the cloud already knows.
        Stand.cloud().putAccount(ACCOUNT, PASSWORD);
    }

    @Rule
    public final TestRule process = Stand.process();

    /**
     * The rows are checked by position. Row 7's switch follows recordOnOff, row 8 follows the
     * record scheduleOnOff, row 10 follows motionAlarmOnOff and row 11 follows audioAlarmOnOff. So
     * off, on, off, on read as unchecked, "On", "Off", "On".
     */
    @Test
    public void settingsShowTheValuesTheCameraReports() {
        CameraStandIn camera = camera("SETA2001", "Porch", "AiCam_2");
        camera.api.put("recordControl", "recordOnOff", "off");
        camera.api.put("recordControl", "scheduleOnOff", "on");
        camera.api.put("motionAlarm", "motionAlarmOnOff", "off");
        camera.api.put("audioAlarm", "audioAlarmOnOff", "on");
        ListView list = settings(start(), AdvancedSettingFragment.class);

        assertEquals(Arrays.asList("SD Card", "Normal"), row(list, 5));
        assertFalse(switchOf(list, 7).isChecked());
        assertEquals("On", value(list, 8));
        assertEquals("Off", value(list, 10));
        assertEquals("On", value(list, 11));
    }

    @Test
    public void renameTheCameraAndAnEmptyNameIsRefused() {
        CameraStandIn camera = camera("SETA2002", "Porch", "AiCam_2");
        MainActivity main = start();
        tapRow(settings(main, AdvancedSettingFragment.class), 0);
        Spinner names = shown(main, AdvSettingGeneralFragment.class).getView().findViewById(R.id.spinner_location);
        assertEquals("Porch", names.getSelectedItem());

        // The last name in the list opens the custom name screen, which cuts a name at 32 bytes.
        names.setSelection(names.getCount() - 1);
        // Choosing the last entry of the name list opens CustomNameFragment, filled with the
        // current name.
        CustomNameFragment custom = shown(main, CustomNameFragment.class);
        TextView name = custom.getView().findViewById(R.id.edt_camName);
        assertEquals("Porch", name.getText().toString());
        name.setText("Garden Gate Garden Gate Garden Gate");
        // The 35-character ASCII text is cut to its first 32 characters, one byte each.
        assertEquals("Garden Gate Garden Gate Garden G", name.getText().toString());
        name.setText("Garden Gate");
        // Leaving the custom name screen sends the name. The camera stores it percent-encoded,
        // with "%20" for the space, and the drawer's camera list shows it unencoded.
        up(main);
        Spinner renamed = shown(main, AdvSettingGeneralFragment.class).getView().findViewById(R.id.spinner_location);
        Stand.until("the new name confirmed", () -> !busy() && "Garden Gate".equals(renamed.getSelectedItem()));
        assertEquals("Garden%20Gate", camera.api.form("basicCommand", "deviceName"));
        assertEquals(Arrays.asList("Garden Gate"), cameraList(main));

        // An empty name goes to the camera, but the screen never sees it applied: it reports failure.
        renamed.setSelection(renamed.getCount() - 1);
        // An empty name is sent like any other.
        name = shown(main, CustomNameFragment.class).getView().findViewById(R.id.edt_camName);
        name.setText("");
        up(main);
        shown(main, AdvSettingGeneralFragment.class);
        Stand.until("the failure", () -> !busy() && ShadowToast.getTextOfLatestToast() != null);
        // The failure toast is the only outcome, and the drawer keeps the last confirmed name.
        assertEquals(main.getString(R.string.alertdialog_msg_settingfail), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Garden Gate"), cameraList(main));
    }

    @Test
    public void aSwitchAndAChoiceAreSentAndReadBack() {
        CameraStandIn camera = camera("SETA2003", "Porch", "AiCam_2");
        MainActivity main = start();
        // Row 1 opens the image screen, with the OSD switch and the video quality spinner.
        tapRow(settings(main, AdvancedSettingFragment.class), 1);
        View image = shown(main, AdvSettingFragment.class).getView();
        SwitchCompat osd = find(image, SwitchCompat.class);
        Spinner quality = find(image, Spinner.class);
        assertTrue(osd.isChecked());
        assertEquals("Full HD (1080p)", quality.getSelectedItem());

        osd.performClick();
        quality.setSelection(1);
        // The quality hint shows as soon as the choice changes, before anything is sent.
        Stand.until("the quality hint", () -> Stand.texts(main).contains(main.getString(R.string.advsetting_image_videoquality_hint)));
        up(main);
        shown(main, AdvancedSettingFragment.class);
        // The changes are sent on leaving the screen. Quality entry 1 is stored as channelPlan
        // "2", and the switched-off OSD as osdOnOff "off".
        Stand.until("the change confirmed", () -> !busy() && "2".equals(camera.api.form("basicCommand", "channelPlan")));
        assertEquals("off", camera.api.form("basicCommand", "osdOnOff"));

        // The screen opens again with the values the camera now holds.
        tapRow((listOf(current(main))), 1);
        image = shown(main, AdvSettingFragment.class).getView();
        assertFalse(find(image, SwitchCompat.class).isChecked());
        assertEquals("HD (720p)", find(image, Spinner.class).getSelectedItem());
    }

    @Test
    public void theSdCardShowsItsSpaceAndIsFormatted() {
        CameraStandIn camera = camera("SETA2004", "Porch", "AiCam_2");
        // The SD card figures shown match 18432 / 1024 = 18.0 GB available and (12288 + 18432) /
        // 1024 = 30.0 GB total.
        camera.api.setSdCard("Normal", 12288, 18432);
        MainActivity main = start();
        tapRow(settings(main, AdvancedSettingFragment.class), 5);
        View sd = shown(main, AdvSettingSdFragment.class).getView();
        assertEquals(Arrays.asList("SD Card", "Normal", "Available: 18.0 GB", "Total: 30.0 GB", "Format SD Card"), Stand.texts(main).subList(0, 5));

        sd.findViewById(R.id.layout_formatsd).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.advsetting_sd_alertdialog_confirm_msg), Stand.message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only when a different AlertDialog replaces the confirmation, which is the
        // result of the format.
        Stand.until("the format done", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != confirm);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(camera.api.requestLog().contains("POST /cgi-bin/storage action=format"));
        assertEquals(main.getString(R.string.advsetting_sd_alertdialog_succ_msg), Stand.message(done));
    }

    @Test
    public void withoutAnSdCardItsRowIsOffAndRecordingShowsAHint() {
        CameraStandIn camera = camera("SETA2005", "Porch", "AiCam_2");
        camera.api.setSdCard("NOSD", 0, 0);
        ListView list = settings(start(), AdvancedSettingFragment.class);
        // With "NOSD", row 5 shows "No SD Card" and cannot be tapped. Row 7 holds a hint instead
        // of the recording switch, and row 8 cannot be tapped either.
        assertEquals(Arrays.asList("SD Card", "No SD Card"), row(list, 5));
        assertFalse(list.getAdapter().isEnabled(5));
        assertEquals(Arrays.asList("Insert an SD card to record on the camera."), row(list, 7));
        assertFalse(list.getAdapter().isEnabled(8));
    }

    @Test
    public void theImageIsFlipped() {
        CameraStandIn camera = camera("SETA2006", "Porch", "AiCam_2");
        MainActivity main = start();
        tapRow(settings(main, AdvancedSettingFragment.class), 1);
        tap(shown(main, AdvSettingFragment.class).getView(), "Flip Image");
        AdvSettingReflectFragment flip = shown(main, AdvSettingReflectFragment.class);
        android.widget.ImageView preview = flip.getView().findViewById(R.id.img_reflectpreview);
        // The preview must show the camera's picture before the flip buttons are used.
        Stand.until("the camera's picture", () -> !busy() && preview.getDrawable() != null);

        flip.getView().findViewById(R.id.btn_horizontal_reflect).performClick();
        // The horizontal button turns the preview 180 degrees about the X axis.
        assertEquals(180f, preview.getRotationX(), 0f);
        up(main);
        shown(main, AdvSettingFragment.class);
        // The flip is sent on leaving the screen and stored as flipControl "vflip", both on the
        // camera and in the cached DeviceInfo's option.
        Stand.until("the flip confirmed", () -> !busy() && "vflip".equals(camera.api.form("basicCommand", "flipControl")));
        assertEquals("vflip", AiCamManager.getInstance().deviceCapabilityMap.get(AiCamManager.getInstance().currentDeviceKey).getOption());
    }

    @Test
    public void firstGenerationSettingsShowTheCameraValuesAndReadBackASwitchAndAChoice() {
        CameraStandIn camera = camera("SETA1001", "Hall", "AiCam");
        // The value is set before start() so the settings first read it from the camera.
        camera.api.put("alarm.cgi", "ad_enable", "1");
        MainActivity main = start();
        ListView list = settings(main, AdvancedSettingFragment2.class);
        assertTrue(switchOf(list, 3).isChecked());
        assertTrue(switchOf(list, 6).isChecked());
        assertTrue(switchOf(list, 7).isChecked());
        assertFalse(switchOf(list, 8).isChecked());

        switchOf(list, 3).performClick();
        // Switch row 3 writes the recording type to surveillance.cgi. Turning it off stores "0".
        Stand.until("recording off", () -> !busy() && "0".equals(camera.api.cgi("surveillance.cgi").optString("type")));
        tapRow(list, 0);
        Spinner night = shown(main, AdvSettingGeneralFragment2.class).getView().findViewById(R.id.spinner_nightvisionmode);
        assertEquals("Night (black and white)", night.getSelectedItem());
        night.setSelection(0);
        // First-generation screens send their values only when Save is chosen from the menu. Night
        // vision entry 0, "Auto", is stored as mode "1".
        shadowOf(main).clickMenuItem(R.id.action_save);
        Stand.until("night vision saved", () -> !busy() && "1".equals(camera.api.cgi("night_vision.cgi").optString("mode")));

        // Read back from the camera when the settings open again.
        up(main);
        shown(main, AdvancedSettingFragment2.class);
        up(main);
        list = settings(main, AdvancedSettingFragment2.class);
        assertFalse(switchOf(list, 3).isChecked());
        tapRow(list, 0);
        night = shown(main, AdvSettingGeneralFragment2.class).getView().findViewById(R.id.spinner_nightvisionmode);
        assertEquals("Auto", night.getSelectedItem());
    }

    @Test
    public void firstGenerationCameraIsRenamedAndItsImageFlipped() {
        CameraStandIn camera = camera("SETA1003", "Hall", "AiCam");
        MainActivity main = start();
        tapRow(settings(main, AdvancedSettingFragment2.class), 0);
        Spinner names = shown(main, AdvSettingGeneralFragment2.class).getView().findViewById(R.id.spinner_location);
        names.setSelection(names.getCount() - 1);
        View custom = shown(main, AdvSettingCustomNameFragment.class).getView();
        ((TextView) custom.findViewById(R.id.edt_camName)).setText("Front Hall");
        // On this generation the name is sent with the Apply button, and device_name.cgi stores it
        // percent-encoded.
        custom.findViewById(R.id.btn_apply).performClick();
        Stand.until("the name applied", () -> !busy() && "Front%20Hall".equals(camera.api.cgi("device_name.cgi").optString("device_name")));
        assertEquals(Arrays.asList("Front Hall"), cameraList(main));
        up(main);
        assertEquals("Front Hall", ((Spinner) shown(main, AdvSettingGeneralFragment2.class).getView().findViewById(R.id.spinner_location)).getSelectedItem());

        up(main);
        // Row 1 of the settings and then row 0 of AdvSettingsFragment lead to the flip screen.
        tapRow(listOf(shown(main, AdvancedSettingFragment2.class)), 1);
        tapRow(listOf(shown(main, AdvSettingsFragment.class)), 0);
        View flip = shown(main, AdvSettingReflectionFragment.class).getView();
        android.widget.ImageView preview = flip.findViewById(R.id.img_reflectpreview);
        Stand.until("the camera's picture", () -> !busy() && preview.getDrawable() != null);
        flip.findViewById(R.id.btn_vertical_reflect).performClick();
        // The vertical button turns the preview about the Y axis. Saving stores hFlipEnable "1"
        // and vFlipEnable "0".
        assertEquals(180f, preview.getRotationY(), 0f);
        shadowOf(main).clickMenuItem(R.id.action_save);
        Stand.until("the flip saved", () -> !busy() && "1".equals(camera.api.cgi("viewer_info.cgi").optString("hFlipEnable")));
        assertEquals("0", camera.api.cgi("viewer_info.cgi").optString("vFlipEnable"));
    }

    @Test
    public void personalCloudGivesTheRecorderAnAccountOnTheCamera() {
        CameraStandIn camera = camera("SETA2007", "Porch", "AiCam_2");
        MainActivity main = start();
        // Row 4 opens the personal cloud list. Its switch appears only after the camera's recorder
        // account has been read.
        tapRow(settings(main, AdvancedSettingFragment.class), 4);
        View cloud = shown(main, SettingListFragment.class).getView();
        Stand.until("the camera's recorder account read", () -> !busy() && find(cloud, SwitchCompat.class) != null);
        SwitchCompat on = find(cloud, SwitchCompat.class);
        assertFalse(on.isChecked());

        on.performClick();
        String recorder = main.getString(R.string.advsetting_personalcloud_defaultaccount);
        Stand.until("the recorder's account shown", () -> Stand.texts(main).contains(recorder));
        List<String> shownTexts = Stand.texts(main);
        int account = shownTexts.indexOf(recorder);
        // The password is the text shown right after the default account name.
        String recorderPassword = shownTexts.get(account + 1);
        up(main);
        shown(main, AdvancedSettingFragment.class);
        // Leaving the screen writes "+nvr" into alarmAppNotification and the shown password into
        // recordRefreshToken. It also creates an "aicam" access account whose first entry is
        // "admin".
        Stand.until("the recorder account on the camera", () -> !busy() && camera.api.form("storageProvision", "alarmAppNotification").contains("+nvr"));
        assertEquals(recorderPassword, camera.api.form("storageProvision", "recordRefreshToken"));
        assertEquals("admin", camera.api.accessAccounts().get("aicam")[0]);

        // Opened again, it shows the account the camera holds.
        tapRow(listOf(current(main)), 4);
        View again = shown(main, SettingListFragment.class).getView();
        Stand.until("the camera's recorder account read", () -> !busy() && Stand.texts(main).contains(recorderPassword));
        assertTrue(find(again, SwitchCompat.class).isChecked());
    }

    @Test
    public void aSettingTheCameraCannotTakeEndsInAConnectionFailure() {
        CameraStandIn camera = camera("SETA1002", "Hall", "AiCam");
        MainActivity main = start();
        ListView list = settings(main, AdvancedSettingFragment2.class);
        // The camera is stopped after the list is drawn, so the switch change has no camera to
        // reach.
        camera.stop();
        switchOf(list, 3).performClick();
        Stand.until("the failure", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alertdialog_msg_settingfail), Stand.message(failed));
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the failure dialog returns to the live view.
        shown(main, LiveviewFragment.class);
    }

    @Test
    public void eachModelOpensTheSettingsMadeForIt() {
        camera("SETV1001", "Hall", "AiCam");
        camera("SETV2001", "Porch", "AiCam_2");
        CameraStandIn shed = camera("SETV2002", "Shed", "AiCam_2");
        // This camera is both offline in the cloud and stopped.
        stubs.cloud.CloudState.get().camera("SETV2002").status = "0";
        shed.stop();
        MainActivity main = start();
        for (String name : new String[]{"Hall", "Porch", "Shed"}) {
            // Each camera is picked and its menu opened only after the live view has settled.
            settled(main);
            pick(main, name);
            settled(main);
            shadowOf(main).clickMenuItem(R.id.action_setting);
            // The first-generation camera opens AdvancedSettingFragment2 and the online
            // second-generation camera opens AdvancedSettingFragment. The offline camera opens
            // AdvancedSettingFragment3.
            Class<?> expected = name.equals("Hall") ? AdvancedSettingFragment2.class
                    : name.equals("Porch") ? AdvancedSettingFragment.class : AdvancedSettingFragment3.class;
            shown(main, expected);
            up(main);
        }
    }

    // ---- helpers (the screens' own in Stand: settings, shown, tapRow, up, busy, find) ----

    private static CameraStandIn camera(String deviceId, String name, String generation) {
        // Every camera belongs to the test account, so it is listed after sign-in.
        return Stand.camera(ACCOUNT, PASSWORD, deviceId, name, generation);
    }

    /** The app started with the account stored: it signs in by itself and opens the live view. */
    private static MainActivity start() {
        return Stand.signedIn(ACCOUNT, PASSWORD);
    }

    /** The live view settled (its event list drawn), as it is before the user taps it. */
    private static void settled(MainActivity main) {
        // The event list's adapter is set once the live view has finished drawing.
        shown(main, LiveviewFragment.class);
        Stand.until("the live view's event list", () -> {
            Fragment events = main.getSupportFragmentManager().findFragmentByTag("PlaybackAlertFragment");
            return events != null && events.getView() != null && find(events.getView(), ListView.class).getAdapter() != null;
        });
    }

    /** The texts of one list row, as drawn when the user scrolls to it. */
    private static List<String> row(ListView list, int position) {
        // getView with no view to reuse builds a fresh row, so a row can be read even when it is
        // scrolled out of the list.
        return Stand.texts(list.getAdapter().getView(position, null, list));
    }

    /** The value a row shows beside its title. */
    private static String value(ListView list, int position) {
        // Index 1 is the second text of the row; index 0 is its title.
        return row(list, position).get(1);
    }

    private static SwitchCompat switchOf(ListView list, int position) {
        // Like row, this works on a freshly built row, so a click reaches the row's own listener
        // whether or not the row is on screen.
        return find(list.getAdapter().getView(position, null, list), SwitchCompat.class);
    }

    private static ListView listOf(Fragment screen) {
        // Each settings screen checked here shows its rows in a view with this id.
        return screen.getView().findViewById(R.id.listView_listadvSetting);
    }

    /** The names in the drawer's camera list. */
    private static List<String> cameraList(MainActivity main) {
        // Only group 0 of the drawer is read, which is where the cameras are listed.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < main.menuItemsList.getExpandableListAdapter().getChildrenCount(0); i++) {
            out.addAll(Stand.texts(main.menuItemsList.getExpandableListAdapter().getChildView(0, i, false, null, main.menuItemsList)));
        }
        return out;
    }

    /** Chooses a camera in the drawer's camera list. */
    private static void pick(MainActivity main, String name) {
        // The child index inside group 0 is turned into a packed position and then into the list's
        // flat position, which performItemClick needs.
        int child = cameraList(main).indexOf(name);
        assertTrue(name + " in the drawer", child >= 0);
        long position = android.widget.ExpandableListView.getPackedPositionForChild(0, child);
        main.menuItemsList.performItemClick(null, main.menuItemsList.getFlatListPosition(position), 0);
    }

    /** Taps the view showing the text, or the row holding it. */
    private static void tap(View root, String text) {
        // Starts at the view holding the text and climbs its parents to the first one that is
        // clickable, then clicks it.
        View view = Stand.withText(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
