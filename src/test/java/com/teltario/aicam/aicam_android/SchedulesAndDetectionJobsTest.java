/*
 * Drives the app's camera settings screens under Robolectric against a simulated camera, and
 * checks both what reaches the camera's API and what the screens show when they are opened again.
 * Each test registers a camera, signs in and opens a row of the settings hub. It then changes
 * controls and waits with Stand.until for the request to land. Changes are sent by navigating up
 * or, on first generation screens, through the save menu item, and a few controls send at once.
 * The test then reads the stored form fields or .cgi JSON back from camera.api. Most tests then
 * reopen the screen to prove the values are read back. The private helpers at the end find list
 * rows, read dialogs, turn number pickers and test cell colours.
 */
package com.teltario.aicam.aicam_android;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.aicam.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNumberPicker;

import java.time.Duration;
import java.util.Arrays;

import stubs.camera.CameraStandIn;

import static com.teltario.aicam.aicam_android.Stand.shown;
import static com.teltario.aicam.aicam_android.Stand.tapRow;
import static com.teltario.aicam.aicam_android.Stand.up;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera's schedules, LED and night view, motion and audio detection, from the live view's
 * settings menu against the camera stand-in: the second generation's screens (task codes through
 * CameraCommand) and the first generation's (.cgi JSON through ApiRequest).
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesAndDetectionJobsTest {
    /**
     * The account is put into the simulated cloud before each test, and every Stand.camera and
     * Stand.signedIn call uses this same pair.
     */
    private static final String ACCOUNT = "schedules@example.com";
    private static final String PASSWORD = "Sched1234";
    /**
     * Schedule strings hold one character per hour, 24 in all, with '1' marking a chosen hour, so
     * ALL_DAY is a full day and NO_HOURS an empty one.
     */
    private static final String ALL_DAY = "111111111111111111111111";
    private static final String NO_HOURS = "000000000000000000000000";

    /**
     * JUnit applies this rule around every test in the class; what it sets up lives in Stand.
     */
    @Rule
    public final TestRule process = Stand.process();

    /**
     * Runs before each test, so the cloud always knows the account the tests sign in with.
     */
    @Before
    public void account() {
        Stand.cloud().putAccount(ACCOUNT, PASSWORD);
    }

    @Test
    public void recordScheduleIsDrawnOnTheWeekGridSentAndReadBack() {
        // In these tests the "AiCam_2" model is paired with AdvancedSettingFragment and "AiCam"
        // with AdvancedSettingFragment2.
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2001", "Porch", "AiCam_2");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        ListView hub = Stand.settings(main, AdvancedSettingFragment.class);
        // Row 8 of the hub opens the record schedule grid, and its value column reads "Off" before
        // anything is sent.
        assertEquals("Off", value(hub, 8));
        tapRow(hub, 8);
        View grid = shown(main, ScheduleFragment.class).getView();
        assertEquals(main.getString(R.string.advsetting_motion_record_actionbar_title), main.getTitle());

        // The switch turns the schedule on and the Monday label marks all 24 of Monday's hours.
        // Sunday's hour 2 is tapped twice, on and then off again, so only Sunday's hour 1 stays
        // chosen.
        grid.findViewById(R.id.switch_schedule).performClick();
        grid.findViewById(R.id.txt_mon).performClick();
        grid.findViewById(R.id.btn_sun_hour_1).performClick();
        grid.findViewById(R.id.btn_sun_hour_2).performClick();
        grid.findViewById(R.id.btn_sun_hour_2).performClick();
        // Leaving the grid is what sends the schedule, because this screen has no save button.
        up(main);
        ListView saved = shown(main, AdvancedSettingFragment.class).getView().findViewById(R.id.listView_listadvSetting);
        // The wait needs Stand.busy() to be false and the hub row to read "On", so the form reads
        // below see the finished request.
        Stand.until("the schedule confirmed", () -> !Stand.busy() && "On".equals(value(saved, 8)));
        assertEquals("on", camera.api.form("recordControl", "scheduleOnOff"));
        // schedule0 is Sunday and schedule1 is Monday. The Monday label gives 24 ones, Sunday's
        // single hour gives a '1' only in the first place, and Tuesday (schedule2) stays empty.
        assertEquals(ALL_DAY, camera.api.form("recordControl", "schedule1"));
        assertEquals("100000000000000000000000", camera.api.form("recordControl", "schedule0"));
        assertEquals(NO_HOURS, camera.api.form("recordControl", "schedule2"));

        // Read back from the camera when the settings are opened again from the live view.
        up(main);
        tapRow(Stand.settings(main, AdvancedSettingFragment.class), 8);
        grid = shown(main, ScheduleFragment.class).getView();
        // The grid is rebuilt from what the camera stored. Monday's hour 24 being marked proves
        // the whole day came back, and Sunday's hour 2 being unmarked proves the second tap undid
        // the first.
        assertTrue(((SwitchCompat) grid.findViewById(R.id.switch_schedule)).isChecked());
        assertTrue(marked(grid, R.id.btn_mon_hour_24));
        assertTrue(marked(grid, R.id.btn_sun_hour_1));
        assertFalse(marked(grid, R.id.btn_sun_hour_2));
        assertFalse(marked(grid, R.id.btn_tue_hour_1));
    }

    @Test
    public void firstGenerationRecordScheduleIsSentAsDayMasksAndReadBack() {
        // On the first generation hub, row 4 opens the record schedule grid, and saving goes
        // through the menu's save item.
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD1001", "Hall", "AiCam");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        tapRow(Stand.settings(main, AdvancedSettingFragment2.class), 4);
        View grid = shown(main, AdvSettingScheduleFragment.class).getView();
        assertFalse(marked(grid, R.id.btn_mon_hour_1));

        // Monday's hours 1 and 24 are tapped. The hour 12 label then marks hour 12 on every day,
        // and Sunday's own hour 12 tap takes it back off Sunday.
        grid.findViewById(R.id.btn_mon_hour_1).performClick();
        grid.findViewById(R.id.btn_mon_hour_24).performClick();
        grid.findViewById(R.id.txt_hour_12).performClick();
        grid.findViewById(R.id.btn_sun_hour_12).performClick();
        shadowOf(main).clickMenuItem(R.id.action_save);
        // Waits until nothing is pending and Monday's stored mask is something other than "0".
        Stand.until("the schedule saved", () -> !Stand.busy() && !"0".equals(day(camera, "MON")));
        // The first hour is the mask's highest bit: 2^23 + 2^12 + 1.
        assertEquals("8392705", day(camera, "MON"));
        // Hour 12 alone is bit 24 − 12 = 12, which is 4096. Tuesday got it only from the hour 12
        // label, and Sunday's own tap cleared it again, leaving 0.
        assertEquals("4096", day(camera, "TUE"));
        assertEquals("0", day(camera, "SUN"));

        up(main);
        ListView hub = shown(main, AdvancedSettingFragment2.class).getView().findViewById(R.id.listView_listadvSetting);
        // The hub list is waited on until it has more than two rows, so that row 4 exists to be
        // tapped.
        Stand.until("the settings shown", () -> !Stand.busy() && hub.getCount() > 2);
        tapRow(hub, 4);
        grid = shown(main, AdvSettingScheduleFragment.class).getView();
        assertTrue(marked(grid, R.id.btn_mon_hour_24));
        // Saturday's hour 12 came only from the column label, so seeing it marked shows that the
        // column tap reached days that were never tapped one by one.
        assertTrue(marked(grid, R.id.btn_sat_hour_12));
        assertFalse(marked(grid, R.id.btn_sun_hour_12));
        assertFalse(marked(grid, R.id.btn_mon_hour_2));
    }

    @Test
    public void ledScheduleIsAddedEditedAndDeletedAndRefusedWithoutADayOrWithOverlaps() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2002", "Porch", "AiCam_2");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        // The LED schedule list starts with one row, which holds the on/off switch. Once the
        // switch is on, row 1 exists and carries an add button.
        RecyclerView days = ledSchedule(main);
        assertEquals(1, days.getAdapter().getItemCount());
        Stand.find(row(days, 0), SwitchCompat.class).performClick();
        // Flipping the switch is sent at once, as nightModeControl scheduleOnOff, without leaving
        // the screen.
        Stand.until("the schedule on", () -> !Stand.busy() && "on".equals(camera.api.form("nightModeControl", "scheduleOnOff")));

        // Add: a day must be chosen, and overlapping slots are sent back to be modified.
        row(days, 1).findViewById(R.id.btn_add).performClick();
        // The add button opens the slot editor, and that editor's own row 0 add button creates the
        // first time slot.
        RecyclerView slots = list(main, LedScheduleSettingFragment.class);
        row(slots, 0).findViewById(R.id.btn_add).performClick();
        // Leaving with no day ticked is refused with a hint dialog. dismissed() reads the dialog
        // and closes it, and the editor stays shown.
        up(main);
        assertEquals(main.getString(R.string.advsetting_nightmode_schedule_noscheduledayhint), dismissed());
        View checks = Stand.current(main).getView();
        // checkbox_1 and checkbox_2 are Monday and Tuesday, as the later read back "Mon, Tue"
        // shows.
        checks.findViewById(R.id.checkbox_1).performClick();
        checks.findViewById(R.id.checkbox_2).performClick();
        // Slot 0 is set to 22–24 and a second slot to 23–24, so the two share the hour 23–24.
        hours(slots, 0, 22, 24);
        row(slots, 1).findViewById(R.id.btn_add).performClick();
        hours(slots, 1, 23, 24);
        up(main);
        assertEquals(main.getString(R.string.advsetting_nightmode_schedule_overlaphint), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The overlap dialog's negative button leaves the editor open, so slot 1 can be moved to
        // 0–6, which no longer touches 22–24.
        hours(slots, 1, 0, 6);
        up(main);
        days = list(main, ScheduleSettingFragment.class);
        // Hours 0–6 fill the first six characters and 22–24 the last two, giving
        // "111111000000000000000011" for Monday (schedule1) and Tuesday (schedule2), while Sunday
        // (schedule0) stays empty.
        Stand.until("the schedule added", () -> !Stand.busy() && "111111000000000000000011".equals(camera.api.form("nightModeControl", "schedule1")));
        assertEquals("111111000000000000000011", camera.api.form("nightModeControl", "schedule2"));
        assertEquals(NO_HOURS, camera.api.form("nightModeControl", "schedule0"));

        // Read back from the camera when the settings are opened again from the live view.
        up(main);
        // Navigating up goes one level per call: from the list to the LED screen, then the hub,
        // then the live view. Each shown call checks that the step landed where expected.
        shown(main, NightviewAdvLedFragment.class);
        up(main);
        shown(main, AdvancedSettingFragment.class);
        up(main);
        days = ledSchedule(main);
        // A group row joins its days and lists its slots by start time, so the 0–6 slot added
        // second comes before 22–24.
        assertEquals(Arrays.asList("Mon, Tue", "00:00 ~ 06:00, 22:00 ~ 24:00"), Stand.texts(row(days, 1)));

        // Edit: Tuesday off, the evening slot removed.
        row(days, 1).performClick();
        slots = list(main, LedScheduleSettingFragment.class);
        // The editor reopens with three rows for the group's two stored slots.
        assertEquals(3, slots.getAdapter().getItemCount());
        Stand.current(main).getView().findViewById(R.id.checkbox_2).performClick();
        // Row 1 is the 22–24 slot, because the slots come back sorted, and its remove button drops
        // it.
        row(slots, 1).findViewById(R.id.img_x).performClick();
        up(main);
        RecyclerView edited = list(main, ScheduleSettingFragment.class);
        Stand.until("the schedule edited", () -> !Stand.busy() && NO_HOURS.equals(camera.api.form("nightModeControl", "schedule2")));
        // Monday keeps only 0–6, which is "111111" followed by 18 zeros, and Tuesday, now
        // unticked, is cleared to NO_HOURS.
        assertEquals("111111000000000000000000", camera.api.form("nightModeControl", "schedule1"));
        assertEquals(Arrays.asList("Mon", "00:00 ~ 06:00"), Stand.texts(row(edited, 1)));

        // Delete; with the schedule on and none left, leaving is refused until it is turned off.
        row(edited, 1).findViewById(R.id.img_x).performClick();
        // Removing the last group asks for confirmation first. The positive button confirms, and
        // the delete is sent straight away.
        assertEquals(main.getString(R.string.advsetting_nightmode_schedule_deleteschedulehint), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.until("the schedule deleted", () -> !Stand.busy() && NO_HOURS.equals(camera.api.form("nightModeControl", "schedule1")));
        up(main);
        // With the switch still on and no group left, leaving shows a hint and the list stays on
        // screen. Only after the switch is turned off does going up reach the LED screen.
        assertEquals(main.getString(R.string.advsetting_nightmode_schedule_noschedulehint), dismissed());
        Stand.find(row(edited, 0), SwitchCompat.class).performClick();
        Stand.until("the schedule off", () -> !Stand.busy() && "off".equals(camera.api.form("nightModeControl", "scheduleOnOff")));
        up(main);
        // The LED screen's row 1 then shows the schedule title next to "off".
        assertEquals(Arrays.asList(main.getString(R.string.advsetting_nightmode_schedule), "off"),
                Stand.texts(row(list(main, NightviewAdvLedFragment.class), 1)));
    }

    @Test
    public void ledScheduleGroupsDaysWithTheSameHoursAndKeepsTheOtherDaysWhenOneGroupIsEdited() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2007", "Porch", "AiCam_2");
        // The masks are set before sign-in, so the app meets them on its first load. Sunday and
        // Saturday (days 0 and 6) hold hours 0–4, and the other five days hold hours 20–24.
        camera.api.put("nightModeControl", "scheduleOnOff", "on");
        for (int day = 0; day < 7; day++) {
            camera.api.put("nightModeControl", "schedule" + day, day == 0 || day == 6 ? "111100000000000000000000" : "000000000000000000001111");
        }
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        RecyclerView days = ledSchedule(main);
        // Every day is taken: no row to add one.
        assertEquals(3, days.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Sun, Sat", "00:00 ~ 04:00"), Stand.texts(row(days, 1)));
        // Days with equal masks form one group, and Monday to Friday is shown as "Weekdays" rather
        // than listed.
        assertEquals(Arrays.asList("Weekdays", "20:00 ~ 24:00"), Stand.texts(row(days, 2)));

        row(days, 1).performClick();
        RecyclerView slots = list(main, LedScheduleSettingFragment.class);
        View checks = Stand.current(main).getView();
        CheckBox sunday = checks.findViewById(R.id.checkbox_0);
        CheckBox monday = checks.findViewById(R.id.checkbox_1);
        // In the Sun, Sat group, Sunday is ticked and can be changed. Monday is ticked but locked,
        // because it belongs to the other group.
        assertTrue(sunday.isChecked() && sunday.isClickable());
        assertTrue(monday.isChecked() && !monday.isClickable());
        // A start after the end moves the end to the hour after it.
        turn(row(slots, 0).findViewById(R.id.btn_numpicker_from), 5);
        assertEquals(6, ((NumberPicker) row(slots, 0).findViewById(R.id.btn_numpicker_to)).getValue());
        up(main);
        list(main, ScheduleSettingFragment.class);
        // Hour 5–6 is the sixth character, "000001" followed by 18 zeros. It is written to both
        // group days, Saturday (schedule6) and Sunday (schedule0), while Wednesday (schedule3)
        // keeps the other group's 20–24.
        Stand.until("the group saved", () -> !Stand.busy() && "000001000000000000000000".equals(camera.api.form("nightModeControl", "schedule6")));
        assertEquals("000001000000000000000000", camera.api.form("nightModeControl", "schedule0"));
        assertEquals("000000000000000000001111", camera.api.form("nightModeControl", "schedule3"));
    }

    @Test
    public void nightViewModeAndBrightnessAreSentAndShownAgain() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2003", "Porch", "AiCam_2");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        // Row 2 of the second generation hub opens the LED screen. Its row 0 holds the mode
        // spinner and its row 1 the brightness bar.
        tapRow(Stand.settings(main, AdvancedSettingFragment.class), 2);
        RecyclerView led = list(main, NightviewAdvLedFragment.class);
        Spinner mode = Stand.find(row(led, 0), Spinner.class);
        assertEquals("Auto", mode.getSelectedItem());

        // Selecting position 0, which later shows as "On", sends nightModeOnOff "on" at once.
        // Level 2 is sent with it while the bar shows 1, so the level sent is the bar's progress
        // plus one.
        mode.setSelection(0);
        Stand.until("the LED on", () -> !Stand.busy() && "on".equals(camera.api.form("nightModeControl", "nightModeOnOff")));
        assertEquals("2", camera.api.form("nightModeControl", "nightModeLevel"));
        SeekBar level = Stand.find(row(led, 1), SeekBar.class);
        assertEquals(1, level.getProgress());
        // Progress 2 therefore goes out as level 3.
        level.setProgress(2);
        Stand.until("the LED brighter", () -> !Stand.busy() && "3".equals(camera.api.form("nightModeControl", "nightModeLevel")));

        up(main);
        // Reopening rebuilds both controls from the camera: the spinner shows "On" and the bar
        // shows 2.
        tapRow((ListView) shown(main, AdvancedSettingFragment.class).getView().findViewById(R.id.listView_listadvSetting), 2);
        led = list(main, NightviewAdvLedFragment.class);
        assertEquals("On", Stand.find(row(led, 0), Spinner.class).getSelectedItem());
        assertEquals(2, Stand.find(row(led, 1), SeekBar.class).getProgress());
    }

    @Test
    public void motionDetectionIsTurnedOnWithItsSensitivityAndZones() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2004", "Porch", "AiCam_2");
        // Motion detection is off on the camera, so the hub row reads "Off" and the switch starts
        // unchecked.
        camera.api.put("motionAlarm", "motionAlarmOnOff", "off");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        ListView hub = Stand.settings(main, AdvancedSettingFragment.class);
        assertEquals("Off", value(hub, 10));
        tapRow(hub, 10);
        View motion = shown(main, MotionSettingFragment.class).getView();
        SeekBar sensitivity = motion.findViewById(R.id.seekBar_sensitivity);
        assertEquals(2, sensitivity.getProgress());

        motion.findViewById(R.id.switch_motiondetect).performClick();
        // Each zone is a toggle. Tapping zones 0 and 15 takes those two out, leaving
        // "0111111111111110", with one character per zone in order.
        motion.findViewById(R.id.zone_0).performClick();
        motion.findViewById(R.id.zone_15).performClick();
        // The threshold sent is progress plus one, so 4 becomes "5".
        sensitivity.setProgress(4);
        up(main);
        ListView saved = shown(main, AdvancedSettingFragment.class).getView().findViewById(R.id.listView_listadvSetting);
        Stand.until("motion detection on", () -> !Stand.busy() && "On".equals(value(saved, 10)));
        assertEquals("on", camera.api.form("motionAlarm", "motionAlarmOnOff"));
        assertEquals("0111111111111110", camera.api.form("motionAlarm", "area"));
        assertEquals("5", camera.api.form("motionAlarm", "threshold"));

        tapRow(saved, 10);
        motion = shown(main, MotionSettingFragment.class).getView();
        assertTrue(((SwitchCompat) motion.findViewById(R.id.switch_motiondetect)).isChecked());
        // Zone state is read from the cell colour. Zone 0 unpainted and zone 1 painted show that
        // the area string came back.
        assertFalse(zoneOn(motion, R.id.zone_0));
        assertTrue(zoneOn(motion, R.id.zone_1));
        assertEquals(4, ((SeekBar) motion.findViewById(R.id.seekBar_sensitivity)).getProgress());

        // Left unchanged, nothing is sent.
        up(main);
        shown(main, AdvancedSettingFragment.class);
        Stand.until("the settings shown", () -> !Stand.busy());
        // The request log holds exactly one motionAlarm POST, the save above, so reopening and
        // leaving without a change sent nothing.
        assertEquals(1, camera.api.requestLog().stream().filter(r -> r.startsWith("POST /cgi-bin/motionAlarm")).count());
    }

    @Test
    public void alarmScheduleReachesBothMotionAndAudioDetection() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2006", "Porch", "AiCam_2");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        // Row 12 opens the same ScheduleFragment grid as row 8, and the title, which names motion
        // detection, tells them apart.
        tapRow(Stand.settings(main, AdvancedSettingFragment.class), 12);
        View grid = shown(main, ScheduleFragment.class).getView();
        assertEquals(main.getString(R.string.advsetting_motion_motion_actionbar_title), main.getTitle());
        grid.findViewById(R.id.switch_schedule).performClick();
        // Turning the schedule on and tapping the Saturday label marks all of Saturday.
        grid.findViewById(R.id.txt_sat).performClick();
        up(main);
        ListView saved = shown(main, AdvancedSettingFragment.class).getView().findViewById(R.id.listView_listadvSetting);
        Stand.until("the alarm schedule confirmed", () -> !Stand.busy() && "On".equals(value(saved, 12)));
        // The one alarm schedule is written to both motionAlarm and audioAlarm, each with Saturday
        // (schedule6) full and Sunday (schedule0) empty.
        for (String alarm : new String[]{"motionAlarm", "audioAlarm"}) {
            assertEquals("on", camera.api.form(alarm, "scheduleOnOff"));
            assertEquals(ALL_DAY, camera.api.form(alarm, "schedule6"));
            assertEquals(NO_HOURS, camera.api.form(alarm, "schedule0"));
        }
    }

    @Test
    public void firstGenerationMotionDetectionIsSavedAsAlarmJson() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD1002", "Hall", "AiCam");
        // First generation settings live in alarm.cgi JSON. md_enable "0" leaves the switch off,
        // while zone 5 starts marked, and row 6 of this hub opens the motion screen.
        camera.api.put("alarm.cgi", "md_enable", "0");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        tapRow(Stand.settings(main, AdvancedSettingFragment2.class), 6);
        View motion = shown(main, AdvSettingMotionFragment.class).getView();
        assertFalse(((SwitchCompat) motion.findViewById(R.id.switch_motiondetect)).isChecked());
        assertTrue(zoneOn(motion, R.id.zone_5));

        motion.findViewById(R.id.switch_motiondetect).performClick();
        // Tapping zone 5 unmarks it, and it is stored as area5 "0" while area6 keeps "1".
        motion.findViewById(R.id.zone_5).performClick();
        ((SeekBar) motion.findViewById(R.id.seekBar_sensitivity)).setProgress(0);
        ((SeekBar) motion.findViewById(R.id.seekBar_percentage)).setProgress(7);
        shadowOf(main).clickMenuItem(R.id.action_save);
        // Waits for md_enable to turn "1" after the save item is clicked, then reads the whole
        // alarm.cgi object once.
        Stand.until("motion saved", () -> !Stand.busy() && "1".equals(camera.api.cgi("alarm.cgi").optString("md_enable")));
        JSONObject alarm = camera.api.cgi("alarm.cgi");
        assertEquals("0", alarm.optString("area5"));
        assertEquals("1", alarm.optString("area6"));
        // A sensitivity of 0 is sent as 1.
        assertEquals("1", alarm.optString("md_threshold"));
        // The percentage bar is sent as trigger with no offset, so 7 stays 7.
        assertEquals("7", alarm.optString("trigger"));

        up(main);
        ListView hub = shown(main, AdvancedSettingFragment2.class).getView().findViewById(R.id.listView_listadvSetting);
        Stand.until("the settings shown", () -> !Stand.busy() && hub.getCount() > 2);
        tapRow(hub, 6);
        motion = shown(main, AdvSettingMotionFragment.class).getView();
        assertTrue(((SwitchCompat) motion.findViewById(R.id.switch_motiondetect)).isChecked());
        assertFalse(zoneOn(motion, R.id.zone_5));
        assertEquals(7, ((SeekBar) motion.findViewById(R.id.seekBar_percentage)).getProgress());
    }

    @Test
    public void audioDetectionIsTurnedOnAtTheChosenLevel() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2005", "Porch", "AiCam_2");
        // A stored threshold of 75 shows on the bar as progress 1.
        camera.api.put("audioAlarm", "threshold", "75");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        tapRow(Stand.settings(main, AdvancedSettingFragment.class), 11);
        View audio = shown(main, AudioSettingFragment.class).getView();
        SeekBar threshold = audio.findViewById(R.id.seekBar_mindb);
        assertFalse(((SwitchCompat) audio.findViewById(R.id.switch_audiodetect)).isChecked());
        assertEquals(1, threshold.getProgress());

        audio.findViewById(R.id.switch_audiodetect).performClick();
        // Progress 2 is sent as threshold "60" once the screen is left.
        threshold.setProgress(2);
        up(main);
        ListView saved = shown(main, AdvancedSettingFragment.class).getView().findViewById(R.id.listView_listadvSetting);
        Stand.until("audio detection on", () -> !Stand.busy() && "On".equals(value(saved, 11)));
        assertEquals("on", camera.api.form("audioAlarm", "audioAlarmOnOff"));
        assertEquals("60", camera.api.form("audioAlarm", "threshold"));

        // Reopening shows the switch on and progress 2 again, both read from what was sent.
        tapRow(saved, 11);
        audio = shown(main, AudioSettingFragment.class).getView();
        assertTrue(((SwitchCompat) audio.findViewById(R.id.switch_audiodetect)).isChecked());
        assertEquals(2, ((SeekBar) audio.findViewById(R.id.seekBar_mindb)).getProgress());
    }

    @Test
    public void speakerVolumeIsSetOnTheGeneralScreenAndShownAgain() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD2008", "Porch", "AiCam_2");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        // Row 0 of the hub opens the general screen, where the speaker volume reads "8" before any
        // change.
        tapRow(Stand.settings(main, AdvancedSettingFragment.class), 0);
        View general = shown(main, AdvSettingGeneralFragment.class).getView();
        TextView volume = general.findViewById(R.id.txt_advSettingValue_speakervolume);
        assertEquals("8", volume.getText().toString());

        // Tapping the volume row reveals the bar's layout. The value text follows the bar at once,
        // before anything is sent.
        general.findViewById(R.id.layout_speakervolume).performClick();
        SeekBar level = general.findViewById(R.id.seekBar_vol);
        assertEquals(View.VISIBLE, general.findViewById(R.id.layout_setspeakervolume).getVisibility());
        level.setProgress(12);
        assertEquals("12", volume.getText().toString());
        up(main);
        shown(main, AdvancedSettingFragment.class);
        // The volume goes out when the screen is left, in the basicCommand form, which also reads
        // cameraLedOnOff "on".
        Stand.until("the volume confirmed", () -> !Stand.busy() && "12".equals(camera.api.form("basicCommand", "speakerVolume")));
        assertEquals("on", camera.api.form("basicCommand", "cameraLedOnOff"));

        tapRow((ListView) shown(main, AdvancedSettingFragment.class).getView().findViewById(R.id.listView_listadvSetting), 0);
        general = shown(main, AdvSettingGeneralFragment.class).getView();
        assertEquals("12", ((TextView) general.findViewById(R.id.txt_advSettingValue_speakervolume)).getText().toString());
        assertEquals(12, ((SeekBar) general.findViewById(R.id.seekBar_vol)).getProgress());
    }

    @Test
    public void firstGenerationAudioShowsTheSoundHeardAndSavesItsThreshold() {
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "SCHD1003", "Hall", "AiCam");
        // The simulated camera reports a live sound level. The screen shows 47, and after the
        // level changes to 52 the text follows without the screen being reopened.
        camera.api.setAudioLevel("47");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        tapRow(Stand.settings(main, AdvancedSettingFragment2.class), 7);
        View audio = shown(main, AdvSettingAudioFragment.class).getView();
        TextView threshold = audio.findViewById(R.id.txt_audiodetect_mindb_value);
        TextView heard = audio.findViewById(R.id.txt_audiodetect_nowdb_value);
        assertEquals("60", threshold.getText().toString());
        // The threshold text is 60 at progress 30 and 70 at progress 40 further down, so the value
        // shown is progress plus 30.
        assertEquals(30, ((SeekBar) audio.findViewById(R.id.seekBar_mindb)).getProgress());
        // the threshold bar's ends: 30 and 120 dB
        assertEquals(main.getString(R.string.advsetting_audio_db_max, 120), ((TextView) audio.findViewById(R.id.txt_audiodetect_mindb_max_value)).getText().toString());
        Stand.until("the sound heard now", () -> "47".equals(heard.getText().toString()));
        camera.api.setAudioLevel("52");
        Stand.until("the sound heard next", () -> "52".equals(heard.getText().toString()));

        audio.findViewById(R.id.switch_audiodetect).performClick();
        ((SeekBar) audio.findViewById(R.id.seekBar_mindb)).setProgress(40);
        assertEquals("70", threshold.getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_save);
        Stand.until("audio saved", () -> !Stand.busy() && "1".equals(camera.api.cgi("alarm.cgi").optString("ad_enable")));
        assertEquals("70", camera.api.cgi("alarm.cgi").optString("ad_threshold"));

        up(main);
        ListView hub = shown(main, AdvancedSettingFragment2.class).getView().findViewById(R.id.listView_listadvSetting);
        Stand.until("the settings shown", () -> !Stand.busy() && hub.getCount() > 2);
        // Hub row 7 carries its own switch, built here through the adapter, and it shows detection
        // on after the save.
        assertTrue(Stand.find(hub.getAdapter().getView(7, null, hub), SwitchCompat.class).isChecked());
        tapRow(hub, 7);
        audio = shown(main, AdvSettingAudioFragment.class).getView();
        assertEquals("70", ((TextView) audio.findViewById(R.id.txt_audiodetect_mindb_value)).getText().toString());
    }

    // ---- helpers ----

    /** The LED screen's schedule list, from the live view's settings. */
    private static RecyclerView ledSchedule(MainActivity main) {
        // Opens hub row 2, the LED screen, then that screen's row 1, the schedule entry, and
        // returns the list, so each call starts from the live view.
        tapRow(Stand.settings(main, AdvancedSettingFragment.class), 2);
        row(list(main, NightviewAdvLedFragment.class), 1).performClick();
        return list(main, ScheduleSettingFragment.class);
    }

    /** A first generation record schedule day's mask on the camera. */
    private static String day(CameraStandIn camera, String name) {
        // surveillance.cgi holds a wtable array of day objects, each with a name such as "MON" and
        // a data mask. The loop returns the first matching mask, or null when no day matches.
        JSONArray week = camera.api.cgi("surveillance.cgi").optJSONArray("wtable");
        for (int i = 0; i < week.length(); i++) {
            if (name.equals(week.optJSONObject(i).optString("name"))) return week.optJSONObject(i).optString("data");
        }
        return null;
    }

    /** The settings list of a screen built of rows (RecyclerView). */
    private static RecyclerView list(MainActivity main, Class<? extends Fragment> screen) {
        // Every row-based screen here uses the same recycler_view_led id, so one helper serves the
        // LED, schedule and slot lists.
        return shown(main, screen).getView().findViewById(R.id.recycler_view_led);
    }

    /** A row of the list as drawn on the screen (after the next frames). */
    private static View row(RecyclerView list, int position) {
        // Advancing the main looper by 100 ms lets pending layout run, so a holder exists for rows
        // added by the last click. The assertion names the missing row instead of failing later on
        // a null holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " drawn", holder != null);
        return holder.itemView;
    }

    /** Turns a time slot's pickers as the user does: the start, then the end. */
    private static void hours(RecyclerView slots, int position, int from, int to) {
        // The start is turned first, because a start past the end moves the end, as the grouping
        // test shows; the end is then set over that.
        turn(row(slots, position).findViewById(R.id.btn_numpicker_from), from);
        turn(row(slots, position).findViewById(R.id.btn_numpicker_to), to);
    }

    /**
     * NumberPicker.setValue does not notify the change listener. The listener held by
     * Robolectric's shadow is therefore called by hand with the old and new values, as a user's
     * scroll would.
     */
    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        ((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** The latest dialog's message. */
    private static String message() {
        // Reads the standard android.R.id.message text view of the latest dialog shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The latest dialog's message, the dialog then closed with its button. */
    private static String dismissed() {
        // The message is read before the positive button closes the dialog.
        String text = message();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    /** A motion zone marked for detection. */
    private static boolean zoneOn(View screen, int zone) {
        // Any background other than a ColorDrawable returns false, so a zone without a colour
        // counts as off. Only the exact advsetting_motionzone colour counts as on.
        android.graphics.drawable.Drawable background = screen.findViewById(zone).getBackground();
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor()
                == android.support.v4.content.ContextCompat.getColor(screen.getContext(), R.color.advsetting_motionzone);
    }

    /** The value a hub row shows beside its title. */
    private static String value(ListView list, int position) {
        // Asks the adapter for a new row view rather than the one on screen, so the value reflects
        // the adapter's current data without the list being laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_advSettingValue)).getText().toString();
    }

    /** A schedule cell painted as chosen. */
    private static boolean marked(View grid, int cell) {
        // Unlike zoneOn, this expects a ColorDrawable background, and the cast fails the test for
        // any other kind.
        int chosen = android.support.v4.content.ContextCompat.getColor(grid.getContext(), R.color.advsetting_schedulezone);
        return ((ColorDrawable) grid.findViewById(cell).getBackground()).getColor() == chosen;
    }
}
