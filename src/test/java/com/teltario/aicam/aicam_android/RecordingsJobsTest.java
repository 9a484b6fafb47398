/*
 * Tests the recordings views: each test adds alert or regular recordings for one camera to the
 * cloud drive, signs in, and compares what the screen shows with expected values. The expected row
 * texts come from the same date helpers, day and clock, so they follow the phone's time zone and
 * locale, while recording names are stamped in GMT+8 by stamp. Event list tests read rows straight
 * from the XListView adapter and page it with loadMore. Timeline tests run in landscape and follow
 * a fixed order: timelineRecordings, then timeline to open the view, moveTo to centre a minute,
 * and then download or cut through their dialogs. Every wait goes through Stand.until.
 */
package com.teltario.aicam.aicam_android;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.aicam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import me.maxwin.view.XListView;
import stubs.cloud.CloudDrive;
import stubs.cloud.CloudState;
import veg.mediaplayer.sdk.MediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recordings jobs from the camera list against the cloud stand-in: the event list by day and its
 * next pages, its empty state, playing and downloading an event, and the timeline: moving along
 * it, downloading and cutting clips of the kinds it offers.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsJobsTest {
    /**
     * Every account uses this password, and signedIn passes it, so recordings and
     * timelineRecordings must register with the same one.
     */
    private static final String PASSWORD = "pw123456";

    @Rule
    public final TestRule process = Stand.process();

    // ---- the event list under the live view

    @Test
    public void eventListShowsEachEventsDayAndLoadsTheNextPage() {
        // 20 events 3 hours apart, starting a minute ago; the first page shows 15 rows and one
        // load brings the other 5.
        List<String> expected = recordings("events@example.com", "REC0001", "AiCam", System.currentTimeMillis() - 60000L, 20, 3);
        XListView events = signedIn("events@example.com").findViewById(R.id.list_playback);
        Stand.until("the first page", () -> rows(events).size() == 15);
        assertEquals(expected.subList(0, 15), rows(events));
        loadMore(events);
        assertEquals(expected, rows(events));
    }

    @Test
    public void secondGenerationLoadsTheNextPageDayFolderByDay() {
        // every two hours from 23:00 yesterday back: twelve a day in the camera's day folders
        // (GMT+8; the phone is elsewhere)
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // Midnight of today in GMT+8, so an hour before it is 23:00 yesterday in the camera's
        // zone.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // 40 events two hours apart span 80 hours, which is twelve per GMT+8 day.
        List<String> expected = recordings("events2@example.com", "REC0002", "AiCam_2", midnight.getTimeInMillis() - 3600000L, 40, 2);
        XListView events = signedIn("events2@example.com").findViewById(R.id.list_playback);
        // From 23:00 back to 01:00 is twelve events a day, so two day folders give 24 rows.
        Stand.until("the first page: two days", () -> rows(events).size() == 24);
        // the third day, and three of the fourth; then the rest
        loadMore(events);
        // 24 + 12 for the third day + 3 of the fourth = 39 rows.
        assertEquals(expected.subList(0, 39), rows(events));
        loadMore(events);
        assertEquals(expected, rows(events));
    }

    @Test
    public void pullingTheListDownPutsNewEventsOnTop() {
        long now = System.currentTimeMillis();
        // Three events 3 hours apart, starting three hours ago.
        List<String> expected = recordings("fresh@example.com", "REC0010", "AiCam", now - 3 * 3600000L, 3, 1);
        XListView events = signedIn("fresh@example.com").findViewById(R.id.list_playback);
        Stand.until("the events", () -> rows(events).size() == 3);
        // i = 1 first adds the event 61 minutes ago, then i = 0 adds the one a minute ago; each
        // goes in at index 0, so the newest ends up on top.
        for (int i = 1; i >= 0; i--) {
            long at = now - 60000L - i * 3600000L;
            CloudState.get().drive.addRecording("REC0010", "alert", at, stamp(at) + "MD.mp4", new byte[64], null);
            expected.add(0, day(at, now) + " " + clock(at, "hh:mm:ss a"));
        }

        // A pull down from the top: down at y 10, a move to y 200 over 500 ms, then up, which
        // starts the list's refresh.
        long t = SystemClock.uptimeMillis();
        events.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        events.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, 200, 0));
        events.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 200, 0));
        Stand.until("the new events", () -> rows(events).size() == 5);
        assertEquals(expected, rows(events));
    }

    @Test
    public void aQuietCameraShowsTheEmptyEventList() {
        // A count of 0 adds no recording, but the account and camera are still set up.
        recordings("quiet@example.com", "REC0006", "AiCam", 0, 0, 0);
        MainActivity main = signedIn("quiet@example.com");
        XListView events = main.findViewById(R.id.list_playback);
        // The adapter check keeps the wait from passing on the empty-state views before the first
        // reply has been applied.
        Stand.until("the empty list", () -> events.getAdapter() != null && main.findViewById(R.id.txt_eventlist_noalert).isShown());
        assertTrue(main.findViewById(R.id.img_eventlist_noalert).isShown());
        assertTrue(Stand.texts(main).contains("No alert events yet."));
        assertEquals(0, rows(events).size());
    }

    @Test
    public void anEventPlaysFromTheCloudAndDownloadsToThePhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloudState cloud = Stand.cloud();
        cloud.putAccount("play@example.com", PASSWORD);
        Stand.camera("play@example.com", PASSWORD, "REC0007", "Hall", "AiCam");
        long at = System.currentTimeMillis() - 600000L;
        // The header says 60 seconds, which the player shows as 01:00.
        byte[] clip = mp4(60);
        // The returned entry's id and name are what the player URL and the saved file must carry.
        CloudDrive.Entry event = cloud.drive.addRecording("REC0007", "alert", at, stamp(at) + "MD.mp4", clip, null);

        PlaybackplayingActivity playing = open(signedIn("play@example.com"));
        MediaPlayer player = playing.findViewById(R.id.playerView);
        Stand.until("the event playing", () -> player.getState() == MediaPlayer.PlayerState.Started);
        // The player's half-second position refresh runs on the paused main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second after starting, the position is still in the first ten seconds.
        assertTrue(((TextView) playing.findViewById(R.id.vlc_duration)).getText().toString().matches("00:0\\d / 01:00"));
        // Playback goes through a local relay URL whose fi parameter is the entry id.
        assertTrue(player.getConfig().getConnectionUrl().matches("http://127\\.0\\.0\\.1/webrelay/directdownload/\\w+/\\?dis=.*&fi=" + event.id));

        playing.findViewById(R.id.btn_download).performClick();
        Stand.until("the download", () -> "Download complete.".equals(ShadowToast.getTextOfLatestToast()));
        // A download lands in AiCam_Videos on external storage under the recording's own name,
        // with identical bytes.
        File saved = new File(new File(Environment.getExternalStorageDirectory(), "AiCam_Videos"), event.name);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
        assertTrue(playing.findViewById(R.id.btn_download).isShown());
    }

    @Test
    public void aDownloadOfARecordingGoneFromTheCloudSaysItFailed() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("gone@example.com", PASSWORD);
        Stand.camera("gone@example.com", PASSWORD, "REC0008", "Hall", "AiCam");
        long at = System.currentTimeMillis() - 600000L;
        CloudDrive.Entry event = cloud.drive.addRecording("REC0008", "alert", at, stamp(at) + "MD.mp4", mp4(60), null);
        PlaybackplayingActivity playing = open(signedIn("gone@example.com"));
        // The recording is removed only after the player opened, so only the download meets the
        // missing entry.
        cloud.drive.remove(event);

        playing.findViewById(R.id.btn_download).performClick();
        Stand.until("the failure", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        List<String> shown = dialogTexts();
        assertTrue(shown.toString(), shown.contains("Connection Failed") && shown.contains("The download failed. Please try again."));
    }

    // ---- the timeline

    @Test
    @Config(qualifiers = "land")
    public void timelineMovesToARecordingAndPlaysIt() {
        List<CloudDrive.Entry> videos = new ArrayList<>();
        timelineRecordings("line@example.com", "REC0003", new ArrayList<>(), videos);
        MainActivity main = timeline("line@example.com", true);
        TextView time = main.findViewById(R.id.txt_center_time);
        // videos.get(0) is the newest regular recording, 15 minutes before the current minute.
        moveTo(main, videos.get(0).created);
        MediaPlayer player = main.findViewById(R.id.playerView);
        Stand.until("the recording playing", () -> player.getState() == MediaPlayer.PlayerState.Started);
        assertTrue(player.getConfig().getConnectionUrl(), player.getConfig().getConnectionUrl().endsWith("&fi=" + videos.get(0).id));
        // The centre shows the recording's minute in the phone's local time.
        assertEquals(clock(videos.get(0).created, "HH:mm"), time.getText().toString());
        assertTrue(main.findViewById(R.id.btn_download).isShown());
    }

    @Test
    @Config(qualifiers = "land")
    public void timelineDownloadsTheChosenKind() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<CloudDrive.Entry> alerts = new ArrayList<>();
        List<CloudDrive.Entry> videos = new ArrayList<>();
        timelineRecordings("fetch@example.com", "REC0004", alerts, videos);
        MainActivity main = timeline("fetch@example.com", true);
        // videos.get(2) starts 75 minutes back. From there, an hour reaches 15 minutes back, which
        // covers alerts 2 (70 min) and 1 (40 min) and videos 2, 1 and 0 (75, 45 and 15 min).
        moveTo(main, videos.get(2).created);
        File folder = new File(Environment.getExternalStorageDirectory(), "AiCam_Videos");

        // the hour from the centre on: its two alerts, then its three videos too
        // (the screen's "Download complete." may come as the last file is still being written)
        download(main, 1, 6);
        // Sets are compared, so the order in which files appear in the folder does not matter.
        TreeSet<String> expected = new TreeSet<>(Arrays.asList(alerts.get(1).name, alerts.get(2).name));
        Stand.until("the alerts on the phone", () -> folder.list() != null && expected.equals(new TreeSet<>(Arrays.asList(folder.list()))));
        download(main, 0, 6);
        expected.addAll(Arrays.asList(videos.get(0).name, videos.get(1).name, videos.get(2).name));
        Stand.until("the videos on the phone", () -> folder.list() != null && expected.equals(new TreeSet<>(Arrays.asList(folder.list()))));
    }

    @Test
    @Config(qualifiers = "land")
    public void timelineCutsAVideoOrATimelapseClipIntoFavourites() {
        CloudState cloud = Stand.cloud();
        List<CloudDrive.Entry> videos = new ArrayList<>();
        timelineRecordings("cut@example.com", "REC0005", new ArrayList<>(), videos);
        // The favourites folder exists under the account's root before the cut runs; the cut's
        // output appears in it.
        CloudDrive.Entry favourites = cloud.drive.folder(cloud.drive.root("cut@example.com"), "AicamFavorite");
        MainActivity main = timeline("cut@example.com", true);
        moveTo(main, videos.get(2).created);
        // The expected clip name is the camera key in upper case, an underscore, and the start
        // minute in the phone's local time.
        String clip = CloudDrive.cameraKey(cloud.camera("REC0005")).toUpperCase(Locale.ROOT) + "_" + clock(videos.get(2).created, "yyyyMMddHHmmss");

        // 35 minutes: two videos, joined in their order
        cut(main, 0, 6);
        // Video i holds the single byte 10 + i. From 75 minutes back, 35 minutes reaches 40
        // minutes back, so videos 2 and 1 are joined oldest first as {12, 11}.
        assertArrayEquals(new byte[]{12, 11}, cooked(favourites, clip + "CV.mp4").data);
        Stand.until("the cutting message", () -> dialogTexts().contains("The clip is being cut. It will appear in your favorites when it is ready."));
        // a time-lapse takes the day from there on
        cut(main, 1, 0);
        // To the day's end also reaches video 0 (byte 10); the CV and TV suffixes tell the two
        // kinds apart.
        assertArrayEquals(new byte[]{12, 11, 10}, cooked(favourites, clip + "TV.mp4").data);
    }

    @Test
    @Config(qualifiers = "land")
    public void timelineTellsWhenTheChosenRangeHoldsNoVideo() {
        List<CloudDrive.Entry> alerts = new ArrayList<>();
        // A null videos list makes timelineRecordings add alerts only.
        timelineRecordings("alerts@example.com", "REC0009", alerts, null);
        // false makes timeline wait for alert marks with no regular marks.
        MainActivity main = timeline("alerts@example.com", false);
        // Alert 1, 40 minutes back, where only alerts exist nearby.
        moveTo(main, alerts.get(1).created);

        // The download dialog is confirmed with its default choices.
        main.findViewById(R.id.btn_download).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.until("the empty download", () -> dialogTexts().contains("There are no videos to download in the selected time range."));
        cut(main, 0, 11);
        Stand.until("the empty cut", () -> dialogTexts().contains("There are no clips in the selected time range."));
    }

    // ---- helpers

    private static MainActivity signedIn(String account) {
        // Granting storage permissions before sign-in means the app's permission checks pass with
        // no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return Stand.signedIn(account, PASSWORD);
    }

    /**
     * A camera with count alerts, one each hours apart from the time from back (motion and sound
     * in turn); the rows the event list shows for them, newest first.
     */
    private static List<String> recordings(String account, String deviceId, String generation, long from, int count, int hours) {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(account, PASSWORD);
        Stand.camera(account, PASSWORD, deviceId, "Hall", generation);
        long now = System.currentTimeMillis();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each event is i * hours earlier; for example hours 3 and i 2 gives from minus six
            // hours.
            long at = from - i * hours * 3600000L;
            // Even indexes get MD and odd ones AD in the name, so motion and sound alternate.
            cloud.drive.addRecording(deviceId, "alert", at, stamp(at) + (i % 2 == 0 ? "MD" : "AD") + ".mp4", new byte[64], null);
            // Expected rows are built with the same date and time text that rows() reads back.
            rows.add(day(at, now) + " " + clock(at, "hh:mm:ss a"));
        }
        return rows;
    }

    /** The event list's rows as the user reads them: "<day> <time>". */
    private static List<String> rows(XListView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) {
            return out;
        }
        // Header and footer views are counted by the list, so they are skipped to keep only
        // events.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Each row is built fresh from the adapter, so rows that are not laid out on screen
            // are read too.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.txt_date)).getText() + " " + ((TextView) row.findViewById(R.id.txt_time)).getText());
        }
        return out;
    }

    /** Taps the list's "Load more" footer and waits until loading ends. */
    private static void loadMore(XListView list) {
        // The "Load more" footer is the adapter's last item and is a TextView itself.
        TextView footer = (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
        footer.performClick();
        // The footer text changes at the click itself, before any reply arrives.
        assertEquals("Loading...", footer.getText().toString());
        Stand.until("the next page", () -> footer.getText().toString().equals("Load more"));
    }

    /** Taps the event list's only event and follows it to the player. */
    private static PlaybackplayingActivity open(MainActivity main) {
        XListView events = main.findViewById(R.id.list_playback);
        Stand.until("the event", () -> rows(events).size() == 1);
        // Position 1 because the header sits at position 0.
        events.performItemClick(events.getAdapter().getView(1, null, events), 1, 1);
        return (PlaybackplayingActivity) Stand.next("the player");
    }

    /**
     * Six alerts half an hour apart, the newest ten minutes ago, and (unless videos is null) five
     * minutes before each a minute-long video; both newest first.
     */
    private static void timelineRecordings(String account, String deviceId, List<CloudDrive.Entry> alerts, List<CloudDrive.Entry> videos) {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(account, PASSWORD);
        Stand.camera(account, PASSWORD, deviceId, "Hall", "AiCam");
        // Truncates to a whole minute, for example 12:34:56.789 becomes 12:34:00.000.
        long minute = System.currentTimeMillis() / 60000L * 60000L;
        for (int i = 0; i < 6; i++) {
            // Alerts fall 10, 40, 70 ... minutes before that minute, and videos 5 minutes before
            // each alert.
            long at = minute - 600000L - i * 1800000L;
            alerts.add(cloud.drive.addRecording(deviceId, "alert", at, stamp(at) + "MD.mp4", new byte[]{(byte) i}, null));
            if (videos != null) {
                // Video i's one byte is 10 + i, so a joined clip shows which videos it holds and
                // in what order.
                videos.add(cloud.drive.addRecording(deviceId, "video", at - 300000L, stamp(at - 300000L) + "#VO_60.mp4", new byte[]{(byte) (10 + i)}, null));
            }
        }
    }

    /** Signs in and opens the timeline with the live view's timeline button; waits for its marks (of videos too, or not). */
    private static MainActivity timeline(String account, boolean videos) {
        MainActivity main = signedIn(account);
        View button = main.findViewById(R.id.imageButton_timeline);
        Stand.until("the timeline button", () -> button.isShown() && button.isClickable());
        // The start's folder sync and event list are done, as they are before a user turns to the timeline.
        Stand.until("the event list's first reply", Stand::eventListFetched);
        button.performClick();
        Stand.until("the timeline's marks", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LandscapeTimelineFragment2
                && marks(main, R.id.layout_landtimeline_alert_points) > 0 && marks(main, R.id.layout_landtimeline_regular_points) > 0 == videos);
        return main;
    }

    /** The marks the timeline shows in one of its rows (alerts or regular recordings). */
    private static int marks(MainActivity main, int row) {
        RecyclerView bar = main.findViewById(R.id.recycler_view);
        int count = 0;
        // The null check covers the time before the timeline fragment's view exists.
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            count += ((android.view.ViewGroup) bar.getChildAt(i).findViewById(row)).getChildCount();
        }
        return count;
    }

    /**
     * Drags the timeline back slowly, as the user does, until its centre shows the minute of the
     * time, two pixels (half a minute) into it, and lets go.
     */
    private static void moveTo(MainActivity main, long at) {
        RecyclerView bar = main.findViewById(R.id.recycler_view);
        TextView time = main.findViewById(R.id.txt_center_time);
        String target = clock(at, "HH:mm");
        long t = SystemClock.uptimeMillis();
        float x = 20;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // into stays -1 until the centre first shows the target minute, then rises on every move.
        // The loop ends two one-pixel moves after the minute appeared, each move one second later
        // to keep the drag slow.
        for (int into = -1; into < 2; x++) {
            t += 1000;
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            into += into >= 0 || time.getText().toString().equals(target) ? 1 : 0;
            // Fails if the drag reaches the bar's width without passing the target minute.
            assertTrue("passed " + target, x < bar.getWidth());
        }
        // After letting go, the timeline may still settle, so the test waits until the
        // RecyclerView is idle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        Stand.until("the timeline at rest", () -> bar.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    /** Downloads from the timeline's centre on: the kind (0 videos, 1 alerts) and length as chosen in the dialog. */
    private static void download(MainActivity main, int kind, int length) {
        main.findViewById(R.id.btn_download).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_downloadtype)).setSelection(kind);
        ((Spinner) dialog.findViewById(R.id.spinner_downloadlen)).setSelection(length);
        // Clearing toasts keeps an earlier "Download complete." from ending this wait.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.until("the downloads", () -> "Download complete.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Cuts a clip from the timeline's centre on: the kind (0 video, 1 time-lapse) and length or speed as chosen. */
    private static void cut(MainActivity main, int kind, int lengthOrSpeed) {
        main.findViewById(R.id.btn_cutvideoclip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_vtimelapse)).setSelection(kind);
        ((Spinner) dialog.findViewById(kind == 0 ? R.id.spinner_vlen : R.id.spinner_vspeed)).setSelection(lengthOrSpeed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The clip the cut job made in the favourites folder. */
    private static CloudDrive.Entry cooked(CloudDrive.Entry favourites, String name) {
        // The cut job's output appears some time later, so the test waits for the named child.
        Stand.until(name, () -> favourites.child(name) != null);
        return favourites.child(name);
    }

    /** The texts of the dialog on top. */
    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so one that was dismissed earlier yields no texts.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Only text views that are shown are collected, together with all their descendants.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** An MP4 header whose movie box tells the length. */
    private static byte[] mp4(int seconds) {
        // A 40-byte moov box holding a 32-byte mvhd: version and flags, two times, timescale 1000,
        // and a duration of seconds * 1000, so 60 gives 60000 / 1000 = 60 s.
        ByteBuffer box = ByteBuffer.allocate(8 + 32);
        box.putInt(40).put("moov".getBytes()).putInt(32).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000);
        return box.array();
    }

    /** A recording's name stamp: the first generation camera's local time, GMT+8. */
    private static String stamp(long at) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Names are stamped in GMT+8 whatever the phone's zone.
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.format(new Date(at));
    }

    private static String clock(long at, String format) {
        // Uses the phone's default zone and locale, as the screens do.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(at));
    }

    /** The day label of the event list: Today, Yesterday or yyyyMMdd. */
    private static String day(long at, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(c.getTime());
        // Rolls back to local midnight; for example an event at 23:00 yesterday, with now at 08:00
        // today, is 33 hours past midnight, so 1 day, "Yesterday".
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long days = (now - c.getTimeInMillis()) / 86400000L;
        return days == 0 ? "Today" : days == 1 ? "Yesterday" : date;
    }
}
