/*
 * Drives the live view from sign-in: each test registers an account and starts a camera through
 * camera(), then signs in through watching() or sharedViewer(). Both wait until the player reports
 * Started. The tests then press the live-view controls and check the MediaPlayer config, saved
 * preferences, files on external storage and the camera's counters for talk bytes, sessions and
 * peak level. The generation argument ("AiCam" or "AiCam_2") selects which kind of camera runs,
 * and the tests show that the two kinds differ in stream path and talk path. Microphone and codec
 * shadows are static, so removeAudioSources resets them after every test.
 */
package com.teltario.aicam.aicam_android;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.aicam.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import stubs.camera.CameraStandIn;
import stubs.cloud.CloudDrive;
import stubs.cloud.CloudState;
import veg.mediaplayer.sdk.MediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view jobs from the camera list: watch, quality and sound, talk, snapshot, record, zoom, shared camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobsTest {
    @Rule
    public final TestRule process = Stand.process();

    /**
     * The password of each camera owner's account, used both to bind the camera and to sign in.
     */
    private static final String PASSWORD = "pw123456";

    @After
    public void removeAudioSources() {
        // These shadows hold static state that would otherwise carry over into the next test.
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    @Test
    public void ownCameraPlaysThroughTheTunnelWithTheAccountCredentials() {
        CameraStandIn cam = camera("watch@example.com", "LV00001", "AiCam");
        MainActivity main = watching("watch@example.com");
        // The account name's "@" is percent-encoded as %40 in the user part. The stream goes to a
        // local port, cam.rtspPort(), on 127.0.0.1.
        assertEquals("rtsp://watch%40example.com:" + PASSWORD + "@127.0.0.1:" + cam.rtspPort()
                + "/ChannelID=1&ChannelName=Channel1", player(main).getConfig().getConnectionUrl());
        // The status text stays hidden while the stream plays.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txt_camStatus).getVisibility());
        // The quality label starts at FHD for this kind of camera.
        assertTrue(Stand.texts(main).contains("FHD"));
        assertTrue(main.findViewById(R.id.imageButton_snapshot).isClickable());
    }

    @Test
    public void switchingQualityReopensTheStreamAndMuteIsSaved() {
        CameraStandIn cam = camera("quality@example.com", "LV00002", "AiCam_2");
        MainActivity main = watching("quality@example.com");
        MediaPlayer player = player(main);
        // On the second-generation camera the first stream path ends in /CH1.
        assertTrue(player.getConfig().getConnectionUrl().endsWith("@127.0.0.1:" + cam.rtspPort() + "/CH1"));

        main.findViewById(R.id.quality_swich_now).performClick();
        // Opens the quality choice, then picks the right-hand option, which is SD.
        main.findViewById(R.id.quality_swich_right).performClick();
        Stand.until("the SD stream", () -> player.getConfig().getConnectionUrl().endsWith("/CH3")
                && player.getState() == MediaPlayer.PlayerState.Started);
        assertEquals("SD", ((TextView) main.findViewById(R.id.quality_swich_now)).getText().toString());

        assertEquals(1, player.getConfig().getEnableAudio());
        main.findViewById(R.id.liveview_mute).performClick();
        assertEquals(0, player.getConfig().getEnableAudio());
        assertEquals("0", Stand.prefs().getString("enableLiveaudio", ""));
        // The mute and the SD choice are both saved as strings, "0" and "3", the latter matching
        // the /CH3 path.
        assertEquals("3", Stand.prefs().getString("preferLiveQuality", ""));

        main.findViewById(R.id.imageButton_record).performClick();
        // At SD the record button is refused with a dialog, and no video folder is made.
        assertEquals("Recording is not available right now.", shownMessage());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AiCam_Videos").exists());
    }

    @Test
    public void pushToTalkSendsCodedMicrophoneAudioToTheCamera() throws Exception {
        CameraStandIn cam = camera("talk@example.com", "LV00003", "AiCam");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // Writes 16-bit samples low byte first, following a sine of amplitude 8000. t
                // persists across reads, so the wave continues from one buffer to the next.
                for (int i = 0; i + 1 < size; i += 2, t++) {
                    short sample = (short) (8000 * Math.sin(t / 5.0));
                    audio[offset + i] = (byte) sample;
                    audio[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Sleeping 30 ms per read paces the source roughly like a real microphone.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        MainActivity main = watching("talk@example.com");
        View speak = main.findViewById(R.id.imageButton_speak);
        speak.performClick();
        Stand.until("talking", () -> main.findViewById(R.id.speakinglabel).getVisibility() == View.VISIBLE
                && cam.talkBytes() > 4800);
        assertEquals(1, cam.talkSessions());
        // The camera decodes a peak near the source's 8000, so the coded audio kept its level.
        assertTrue("peak " + cam.talkPeakLevel(), cam.talkPeakLevel() > 7000 && cam.talkPeakLevel() < 9000);

        speak.performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.speakinglabel).getVisibility());
        // Two reads 300 ms apart that agree show that nothing is sent after the second tap.
        Thread.sleep(300);
        long sent = cam.talkBytes();
        Thread.sleep(300);
        assertEquals(sent, cam.talkBytes());
    }

    @Test
    public void talkToACameraThatStoppedAnsweringShowsTheFailure() {
        CameraStandIn cam = camera("hush@example.com", "LV00010", "AiCam");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = watching("hush@example.com");
        // Stops the camera after the stream started, so it is talk that fails.
        cam.stop();
        main.findViewById(R.id.imageButton_speak).performClick();
        Stand.until("the failure", () -> "Push to talk failed. Please try again.".equals(shownMessage()));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.until("talk to end", () -> main.findViewById(R.id.speakinglabel).getVisibility() == View.INVISIBLE
                && main.findViewById(R.id.progressBar_speaking).getVisibility() == View.INVISIBLE);
        // No talk session ever reached the camera.
        assertEquals(0, cam.talkSessions());
    }

    @Test
    public void secondGenerationTalkStreamsAacToTheCameraWithTheHashedPassword() {
        CameraStandIn cam = camera("talk2@example.com", "LV00008", "AiCam_2");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone's AAC encoder: each PCM buffer comes out as a frame an eighth of its size.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // Both buffers are 65536 bytes (1 << 16). The encoder consumes all input and emits zeros
        // of one eighth its size, capped at 1024: a 4096-byte buffer gives a 512-byte frame.
        ShadowMediaCodec.addEncoder("OMX.google.aac.encoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> {
                    int frame = Math.min(in.remaining() / 8, 1024);
                    in.position(in.position() + in.remaining());
                    out.put(new byte[frame]);
                }));
        MainActivity main = watching("talk2@example.com");
        main.findViewById(R.id.imageButton_speak).performClick();
        Stand.until("talking", () -> main.findViewById(R.id.speakinglabel).getVisibility() == View.VISIBLE
                && cam.talkBytes() > 0);
        main.findViewById(R.id.imageButton_speak).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.speakinglabel).getVisibility());
        assertEquals(1, cam.talkSessions());
    }

    @Test
    public void snapshotAndRecordingAreSavedOnThePhone() throws Exception {
        camera("save@example.com", "LV00004", "AiCam");
        // Without a mounted state, nothing can be written to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = watching("save@example.com");

        main.findViewById(R.id.imageButton_snapshot).performClick();
        assertEquals("Get Snapshot!", ShadowToast.getTextOfLatestToast());
        File[] shots = new File(Environment.getExternalStorageDirectory(), "AiCam_Snapshot").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith("_snapshot.png"));
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertNotNull(shot);
        // 1280 is the snapshot width this test expects from the stream.
        assertEquals(1280, shot.getWidth());

        View record = main.findViewById(R.id.imageButton_record);
        record.performClick();
        Stand.until("the recording hint", () -> main.findViewById(R.id.img_recording_hint).getVisibility() == View.VISIBLE);
        // Moves the main looper's clock on one second, so the length timer ticks to 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Stand.until("a second recorded", () -> "00:01".equals(((TextView) main.findViewById(R.id.txt_record_length)).getText().toString()));
        File videos = new File(Environment.getExternalStorageDirectory(), "AiCam_Videos");
        File[] files = videos.listFiles();
        assertEquals(1, files.length);
        // "AiCAM_", six word characters, fourteen digits, then ".mp4".
        assertTrue(files[0].getName(), files[0].getName().matches("AiCAM_\\w{6}_\\d{14}\\.mp4"));
        record.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.img_recording_hint).getVisibility());
        // Bytes 4 to 8 of an MP4 file hold the first box type, "ftyp", after its four-byte size.
        assertEquals("ftyp", new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").substring(4, 8));

        // a recording running as the quality goes to SD (which can't record) is stopped and saved
        record.performClick();
        Stand.until("the recording hint again", () -> main.findViewById(R.id.img_recording_hint).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.quality_swich_now).performClick();
        main.findViewById(R.id.quality_swich_right).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.img_recording_hint).getVisibility());
        // Switching to SD while recording stops the recording without the refusal dialog.
        assertFalse("Recording is not available right now.".equals(shownMessage()));
        // Every video, including the one stopped by the switch, starts as an MP4.
        for (File video : videos.listFiles())
            assertEquals("ftyp", new String(Files.readAllBytes(video.toPath()), "ISO-8859-1").substring(4, 8));
    }

    @Test
    public void doubleTapZoomsInAndOut() {
        camera("zoom@example.com", "LV00005", "AiCam");
        MainActivity main = watching("zoom@example.com");
        MediaPlayer player = player(main);
        doubleTap(player);
        // The zoom percent after the first double tap, compared below.
        int zoomedIn = player.getConfig().getAspectRatioZoomModePercent();
        assertEquals(5, player.getConfig().getAspectRatioMode());
        doubleTap(player);
        // The second double tap halves it: 200 would become 100.
        assertEquals(zoomedIn / 2, player.getConfig().getAspectRatioZoomModePercent());
    }

    @Test
    public void cameraThatDoesNotAnswerShowsStatusNotAvailableAndATapRetries() throws Exception {
        CameraStandIn cam = camera("gone@example.com", "LV00006", "AiCam");
        // The camera is stopped before sign-in, so the first connection fails.
        cam.stop();
        MainActivity main = Stand.signedIn("gone@example.com", PASSWORD);
        TextView status = main.findViewById(R.id.txt_camStatus);
        Stand.until("the camera's status", () -> status.getText().toString().equals("The camera status is not available."));
        assertTrue(status.isShown());
        // The player stays closed while the camera cannot be reached.
        assertEquals(MediaPlayer.PlayerState.Closed, player(main).getState());

        // Restarts the camera under the same id and account, so the retry can reach it.
        CameraStandIn.start("LV00006", "Hall", "AiCam", "gone@example.com", PASSWORD);
        status.performClick();
        // A tap on the status text retries, and the text hides once the stream starts.
        Stand.until("the stream", () -> player(main).getState() == MediaPlayer.PlayerState.Started && !status.isShown());
    }

    @Test
    public void sharedCameraPlaysAsStreamViewerWithTheOwnersEventsAndNoTalk() {
        CameraStandIn cam = camera("owner@example.com", "LV00007", "AiCam");
        MainActivity main = sharedViewer("LV00007", true);
        // A shared camera plays under a stream user, not under the friend's account.
        assertTrue(player(main).getConfig().getConnectionUrl().startsWith("rtsp://streamuser%40vendor.example:"));
        assertTrue(player(main).getConfig().getConnectionUrl().contains("@127.0.0.1:" + cam.rtspPort() + "/"));
        // The owner's alert shows in the friend's event list with a 12-hour time.
        Stand.until("the owner's alert event", () -> Stand.texts(main).stream().anyMatch(s -> s.matches("\\d\\d:\\d\\d:\\d\\d [AP]M")));
        assertFalse(Stand.texts(main).contains("No alert events yet."));
        // Talk is not offered to a friend.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageButton_speak).getVisibility());
    }

    @Test
    public void sharedCameraSnapshotGoesToPicturesAndRecordingToDcim() {
        camera("owner@example.com", "LV00009", "AiCam_2");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = sharedViewer("LV00009", false);
        Stand.until("the buttons", () -> main.findViewById(R.id.imageButton_snapshot).isClickable());

        main.findViewById(R.id.imageButton_snapshot).performClick();
        assertEquals("Get Snapshot!", ShadowToast.getTextOfLatestToast());
        // For a shared second-generation camera, snapshots go under Pictures/AicamSnapshots
        // instead of AiCam_Snapshot.
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AicamSnapshots").listFiles();
        assertEquals(1, shots.length);
        assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));

        View record = main.findViewById(R.id.imageButton_record);
        record.performClick();
        Stand.until("the recording hint", () -> main.findViewById(R.id.img_recording_hint).getVisibility() == View.VISIBLE);
        record.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.img_recording_hint).getVisibility());
        // The recording lands under DCIM/RecordsMediaPlayer.
        assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RecordsMediaPlayer").list().length);
    }

    // ---- helpers

    private static CameraStandIn camera(String account, String deviceId, String generation) {
        Stand.cloud().putAccount(account, PASSWORD);
        // Binds a camera of the given kind, named "Hall", to the account.
        return Stand.camera(account, PASSWORD, deviceId, "Hall", generation);
    }

    /**
     * Signs in with the camera's account (storage allowed, as MainActivity asks at its start) and
     * waits for the stream to play.
     */
    private static MainActivity watching(String account) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Stand.signedIn(account, PASSWORD);
        // Waits for three things: LiveviewFragment is in the container, the player has started,
        // and the snapshot button takes taps.
        Stand.until("the live stream", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LiveviewFragment
                && player(main).getState() == MediaPlayer.PlayerState.Started
                && main.findViewById(R.id.imageButton_snapshot).isClickable());
        return main;
    }

    /**
     * The owner (with the camera) shares its camera folder with a friend, as the share
     * screen does at the cloud, with one alert recorded an hour ago; the friend signs in and
     * watches it.
     */
    private static MainActivity sharedViewer(String deviceId, boolean withAlert) {
        CloudState cloud = CloudState.get();
        cloud.putAccount("friend@example.com", "pw654321");
        CloudState.Camera camera = cloud.camera(deviceId);
        // The share code covers the camera's folder on the drive.
        CloudDrive.ShareCode code = cloud.drive.shareCode(cloud.drive.cameraFolder(camera));
        code.users.add("friend@example.com");
        // The camera lists the friend as bound, with the owner's account and the share code joined
        // by ":".
        cloud.setBoundUsers(deviceId, Collections.singletonMap("friend@example.com", "owner@example.com:" + code.code));
        // 3600000 ms is one hour before now.
        long at = System.currentTimeMillis() - 3600000;
        if (withAlert) {
            cloud.drive.addRecording(deviceId, "alert", at,
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(at)) + "MD.mp4", new byte[64], null);
        }
        MainActivity main = Stand.signedIn("friend@example.com", "pw654321");
        // Checks LiveViewFragment, a different class from the LiveviewFragment that watching()
        // waits for.
        Stand.until("the shared stream", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LiveViewFragment
                && player(main).getState() == MediaPlayer.PlayerState.Started);
        return main;
    }

    /** The message of the dialog on screen, or null. */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, when it is not showing, or when it has no message
        // view.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static MediaPlayer player(MainActivity main) {
        return main.findViewById(R.id.playerView);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each lifted 40 ms after it went down at (100, 80). This keeps
        // both taps inside Android's usual double-tap window.
        for (long down : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 80, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 100, 80, 0));
        }
    }
}
