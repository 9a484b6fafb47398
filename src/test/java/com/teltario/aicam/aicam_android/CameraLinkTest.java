/*
 * Runs the app against camera and cloud test doubles to check how a camera is reached:
 * TunnelManager's NAT calls, ApiRequest's HTTP GET and POST to the camera, and CameraCommand's
 * posting and caching of settings. TunnelManager and ApiRequest post their replies to the
 * collector Handler, which copies each Message into results. makeCall and request clear results
 * before starting, and next waits for the oldest entry and removes it, so each check reads the
 * reply to its own call. AiCamManager, TunnelManager and CameraCommand are singletons that outlive
 * a test, so endTunnels hangs up after every test.
 */
package com.teltario.aicam.aicam_android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.support.CameraCommand;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.natapi.NatNativeAPI;
import com.teltario.natapi.NatStatusCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.camera.CameraStandIn;
import stubs.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reaching a camera: the NAT tunnel, the camera's HTTP API through ApiRequest, and CameraCommand. */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    @Rule
    public final TestRule process = Stand.process();

    /**
     * Each schedule string has 24 characters, one per hour. HOURS has ones at positions 8 to 15,
     * and NO_HOURS is all zeros, which is how a camera's empty schedule is read back.
     */
    private static final String ACCOUNT = "link@example.com";
    private static final String PASSWORD = "Link12345";
    private static final String HOURS = "000000001111111100000000";
    private static final String NO_HOURS = "000000000000000000000000";

    /**
     * Filled on the main looper in arrival order, so a late reply to an earlier call can sit ahead
     * of the one a test waits for.
     */
    private final List<Message> results = new ArrayList<>();
    private final Handler collector = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is stored because the Looper recycles the Message once handleMessage returns,
            // which would clear arg1 and the data bundle.
            results.add(Message.obtain(msg));
        }
    };

    /** Tests share one process: the tunnels made (and their monitor) end with the test. */
    @After
    public void endTunnels() {
        // Waiting for deviceRssiMap to empty is taken as the sign that the hangup is done. The
        // next test in the same process then starts with no tunnel or monitor left from this one.
        TunnelManager.getInstance().scheduleHangup();
        Stand.until("the tunnels hung up", () -> AiCamManager.getInstance().deviceRssiMap.isEmpty());
    }

    @Test
    public void liveViewTunnelsToTheCameraAndAChangedSettingIsReadBack() throws Exception {
        Stand.cloud().putAccount(ACCOUNT, PASSWORD);
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "LINK0001", "Yard", "AiCam_2");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        ImageView hdr = main.findViewById(R.id.imageButton_optional);
        // The button is checked only once it is clickable and shows the off icon. The request log
        // then shows the state came from a cameraOnOff query to the camera.
        Stand.until("the HDR button, off as the camera reports it", () -> hdr.isClickable() && icon(hdr) == R.drawable.ic_hdr_off);
        assertTrue(camera.api.requestLog().stream().anyMatch(r -> r.startsWith("GET /cgi-bin/basicCommand?cameraOnOff")));

        hdr.performClick();
        Stand.until("the HDR change confirmed", () -> hdr.isClickable() && icon(hdr) == R.drawable.ic_hdr_on);
        // The click toggles HDR, and the camera stores it as wdrOnOff in its basicCommand form.
        assertEquals("on", camera.api.form("basicCommand", "wdrOnOff"));

        // Read back from the camera into an empty cache, as the live view's settings gathering does.
        String key = AiCamManager.getInstance().currentDeviceKey;
        // With the entry removed, cached(key) stays null until the read-back lands, so the wait
        // below cannot pass on values that were already cached.
        AiCamManager.getInstance().deviceCapabilityMap.remove(key);
        command(key).requestValues(false, 112);
        Stand.until("the camera's settings read back", () -> cached(key) != null && cached(key).getKind() != null);
        // The read-back puts the HDR state in getMusicState and the camera name in getKind.
        assertEquals("on", cached(key).getMusicState());
        assertEquals("Yard", cached(key).getKind());
    }

    @Test
    public void anOfflineCameraShowsOfflineUntilItIsBackAndDroppedShowsNotAvailable() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(ACCOUNT, PASSWORD);
        // The camera is started and then stopped, and the cloud lists it with status "0", so the
        // live view shows it offline without trying a tunnel.
        Stand.camera(ACCOUNT, PASSWORD, "LINK0002", "Shed", "AiCam_2").stop();
        cloud.camera("LINK0002").status = "0";
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        TextView status = main.findViewById(R.id.txt_camStatus);
        Stand.until("the offline text", () -> "The camera is offline.".equals(status.getText().toString()));
        assertFalse(TunnelManager.getInstance().hasTunnel("LINK0002"));

        // Back on the network: a tap on the text lists the cameras again and tunnels to it.
        cloud.camera("LINK0002").status = "2";
        // After status "2" and a restart on the same id, the camera answers again, but the app
        // only notices after the tap below.
        CameraStandIn camera = restart("LINK0002", "Shed");
        assertTrue(status.isClickable());
        status.performClick();
        veg.mediaplayer.sdk.MediaPlayer player = main.findViewById(R.id.playerView);
        Stand.until("the stream through the tunnel", () -> player.getConfig().getConnectionUrl().contains("@127.0.0.1:" + camera.rtspPort() + "/CH"));
        // Six logged requests are taken as the settings gathering having finished before the
        // camera is stopped.
        Stand.until("the settings gathered", () -> camera.api.requestLog().size() >= 6);

        // Off the network while watching: the stream and the tunnel end.
        camera.stop();
        // Stopping the camera mid-stream ends the stream and changes the status text, and the
        // tunnel is then dropped.
        Stand.until("the not-available text", () -> "The camera status is not available.".equals(status.getText().toString()));
        Stand.until("the tunnel given up", () -> !TunnelManager.getInstance().hasTunnel("LINK0002"));
    }

    @Test
    public void tunnelManagerRetriesPassingFailuresOnlyAndRemakesALostTunnel() {
        // The offline camera keeps the live view from starting tunnels of its own, so only the
        // calls made here reach LINK0003.
        signedInWithAnOfflineCamera("LINK0013");
        CameraStandIn camera = restart("LINK0003", "Den");
        TunnelManager tunnels = TunnelManager.getInstance();

        // Three timeouts are absorbed by retries, and the call still ends with 10013, the outcome
        // also reported for a remade tunnel.
        NatNativeAPI.failCalls("LINK0003", NatStatusCode.NATNL_SC_MAKE_CALL_TIMEOUT, 3);
        assertEquals(10013, makeCall(tunnels, "LINK0003").arg1);
        // A made tunnel leaves the camera's local HTTP port in deviceStatus and its RTSP port in
        // currentDeviceId.
        assertEquals(String.valueOf(camera.httpPort()), AiCamManager.getInstance().deviceStatus);
        assertEquals(String.valueOf(camera.rtspPort()), AiCamManager.getInstance().currentDeviceId);
        // The retry budget starts afresh after each outcome.
        NatNativeAPI.failCalls("LINK0003", NatStatusCode.PJNATH_EICEFAILED, 3);
        // Three more failures of another passing kind are absorbed too, so the retry count did not
        // carry over from the call before.
        assertEquals(10013, makeCall(tunnels, "LINK0003").arg1);

        // Four failures in a row exceed what the retries absorb.
        NatNativeAPI.failCalls("LINK0003", NatStatusCode.NATNL_SC_UDT_CONNECT_FAILED, 4);
        results.clear();
        tunnels.setup(collector, "probe", "LINK0003");
        // setup names the reply handler, the task name and the camera id. It has to come before
        // scheduleMakeCall, which runs the call with them.
        tunnels.scheduleMakeCall();
        // A late reply of the call before may come first: wait for this call's giving up.
        Stand.until("the tunnel given up", () -> results.stream().anyMatch(m -> m.arg1 == 10014));
        Message failed = results.stream().filter(m -> m.arg1 == 10014).findFirst().get();
        // The 10014 message carries the last NAT status in its errcode extra.
        assertEquals(NatStatusCode.NATNL_SC_UDT_CONNECT_FAILED, failed.getData().getInt("errcode"));
        assertFalse(tunnels.hasTunnel("LINK0003"));
        NatNativeAPI.failCalls("LINK0003", NatStatusCode.PJ_SC_NOT_FOUND, 1);
        // A single PJ_SC_NOT_FOUND is reported straight away, because it is not a failure the
        // manager retries.
        assertEquals(NatStatusCode.PJ_SC_NOT_FOUND, makeCall(tunnels, "LINK0003").getData().getInt("errcode"));

        assertEquals(10013, makeCall(tunnels, "LINK0003").arg1);
        results.clear();
        // Dropping the tunnel from the NAT side makes the manager call again by itself. It replies
        // to the same handler with task name "remakecall".
        NatNativeAPI.dropTunnels("LINK0003");
        Message remade = next("the tunnel made again");
        assertEquals(10013, remade.arg1);
        assertEquals("remakecall", remade.getData().getString("taskname"));
        assertTrue(tunnels.hasTunnel("LINK0003"));
    }

    @Test
    public void apiRequestRetriesRefusedRequestsAndJudgesRepliesByGeneration() throws Exception {
        // The offline camera keeps the live view idle, so the request logs counted below hold only
        // these requests.
        signedInWithAnOfflineCamera("LINK0014");
        CameraStandIn first = CameraStandIn.start("LINK0004", "Attic", "AiCam", ACCOUNT, PASSWORD);
        CameraStandIn second = restart("LINK0005", "Porch");
        // This camera holds other credentials, so every request the app signs is answered 401.
        CameraStandIn stranger = CameraStandIn.start("LINK0006", "Gate", "AiCam", "other@example.com", "Other123");

        Message refused = request(false, "AiCam", stranger, "/cgi-bin/alarm.cgi", null);
        assertEquals(10023, refused.arg1);
        assertEquals(401, refused.getData().getInt("connstatus"));
        // One refused GET reaches the camera four times before 10023 is reported. The POST adds
        // four more, making eight.
        assertEquals(4, stranger.refusedRequests());
        assertEquals(10023, request(true, "AiCam", stranger, "/cgi-bin/alarm.cgi", "{\"md_enable\":\"0\"}").arg1);
        assertEquals(8, stranger.refusedRequests());
        Message missing = request(false, "AiCam", first, "/cgi-bin/nothing.cgi", null);
        assertEquals(404, missing.getData().getInt("connstatus"));
        // A 404 is not retried: the camera logged exactly one request.
        assertEquals(1, first.api.requestLog().size());

        // First generation: the reply's code "0"; second: its status "OK", except for the firmware status.
        assertEquals(10022, request(true, "AiCam", first, "/cgi-bin/alarm.cgi", "{\"md_enable\":\"0\"}").arg1);
        // A first-generation reply counts as success (10022) when its code is "0", and the posted
        // field is then stored in the camera's alarm.cgi.
        assertEquals("0", first.api.cgi("alarm.cgi").getString("md_enable"));
        assertEquals(10023, request(true, "AiCam", first, "/cgi-bin/ota.cgi", "{\"live_status\":\"0\"}").arg1);
        Message stored = request(true, "AiCam_2", second, "/cgi-bin/storage", "action=folder&folder=/sd/");
        assertEquals(10022, stored.arg1);
        // On success the camera's JSON reply is handed back whole under responseJSON.
        assertEquals("30720", new JSONObject(stored.getData().getString("responseJSON")).getString("freesize"));
        assertEquals(10023, request(true, "AiCam_2", second, "/cgi-bin/liveUpdate", "updateCommand=start").arg1);
        results.clear();
        // The same liveUpdate post that failed under the task name "probe" succeeds under
        // NatNativeAPI's firmware status task name. That shows the status rule is chosen by
        // taskname.
        HashMap<String, String> values = values("AiCam_2", "http://" + second.localAddress() + "/cgi-bin/liveUpdate", "NightviewFWupgradeStatus", "updateCommand=start");
        new ApiRequest(values, collector).startPost();
        assertEquals(10022, next("the firmware status reply").arg1);
    }

    @Test
    public void cameraCommandCachesWhatItPostsAndWhatTheCameraAnswers() {
        Stand.cloud().putAccount(ACCOUNT, PASSWORD);
        CameraStandIn camera = Stand.camera(ACCOUNT, PASSWORD, "LINK0007", "Gate", "AiCam_2");
        MainActivity main = Stand.signedIn(ACCOUNT, PASSWORD);
        ImageView hdr = main.findViewById(R.id.imageButton_optional);
        // Waiting for the settled HDR button means the live view has set up the tunnel and the
        // cache entry that CameraCommand reads and fills.
        Stand.until("the live view settled", () -> hdr.isClickable() && icon(hdr) == R.drawable.ic_hdr_off);
        String key = AiCamManager.getInstance().currentDeviceKey;
        CameraCommand command = command(key);

        // One schedule post (216) goes to both the motion and the audio alarm.
        command.postParams(false, 216, week("on"));
        // One post fills schedule6 of both the motionAlarm and audioAlarm forms, and fills the
        // cached motion schedule.
        Stand.until("both alarms scheduled", () -> HOURS.equals(camera.api.form("motionAlarm", "schedule6"))
                && HOURS.equals(camera.api.form("audioAlarm", "schedule6")) && HOURS.equals(cached(key).getMotionSchedule6()));
        assertEquals("on", cached(key).getMotionScheduleOnOff());

        // A schedule the camera holds empty is read as 24 hours off.
        command.postParams(false, 215, week("off"));
        // A post with scheduleOnOff=off still stores the hours in the cache.
        Stand.until("the record schedule posted", () -> HOURS.equals(cached(key).getRecordSchedule1()));
        command.postParams(false, 215, "scheduleOnOff=on&schedule0=" + HOURS + "&schedule1=");
        Stand.until("the record schedule posted again", () -> "on".equals(cached(key).getRecordScheduleOnOff()));
        // The camera keeps schedule1 as the empty string it was sent.
        assertEquals("", camera.api.form("recordControl", "schedule1"));
        command.requestValues(false, 113);
        // Reading back with 113 turns that empty schedule into NO_HOURS in the cache, while
        // schedule0 keeps its hours.
        Stand.until("the record schedule read", () -> NO_HOURS.equals(cached(key).getRecordSchedule1()));
        assertEquals(HOURS, cached(key).getRecordSchedule0());

        // A factory reset drops what was cached for the camera.
        command.postParams(false, 310, "action=reset");
        // After the reset post the cache entry for the key is removed, and the camera's own
        // schedules go back to all zeros.
        Stand.until("the cache dropped", () -> cached(key) == null);
        assertEquals(NO_HOURS, camera.api.form("motionAlarm", "schedule6"));
    }

    // ---- helpers ----

    /** A week's schedule post: every day the same hours. */
    private static String week(String onOff) {
        // For "on" the result is "scheduleOnOff=on&schedule0=HOURS" and so on through schedule6,
        // seven days in all, each with the same 24-character string.
        StringBuilder post = new StringBuilder("scheduleOnOff=" + onOff);
        for (int day = 0; day < 7; day++) {
            post.append("&schedule").append(day).append('=').append(HOURS);
        }
        return post.toString();
    }

    private static int icon(ImageView view) {
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.drawable ids. It returns 0 when the view shows nothing.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static DeviceInfo cached(String key) {
        // Returns null when nothing is cached for the key, which the waits in the tests rely on.
        return AiCamManager.getInstance().deviceCapabilityMap.get(key);
    }

    /** Signed in, the live view showing an offline camera: nothing else reaches a tunnel or a camera. */
    private static void signedInWithAnOfflineCamera(String id) {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(ACCOUNT, PASSWORD);
        // Status "0" makes the cloud report the camera as offline.
        cloud.addCamera(ACCOUNT, id, "Loft").status = "0";
        Stand.signedIn(ACCOUNT, PASSWORD);
    }

    /** A CameraCommand as the live view sets it up: replies go through MainActivity's handler. */
    private static CameraCommand command(String key) {
        // The instance is shared, so each call re-points it at the handler and uid given,
        // replacing what any earlier caller set.
        CameraCommand command = CameraCommand.getInstance();
        command.setHandler(MainActivity.handler);
        command.setUid(key);
        return command;
    }

    /** A second generation camera (re)started under id, with the key the app signs requests with. */
    private static CameraStandIn restart(String id, String name) {
        try {
            // The camera accepts dmConfig.filePathRequestKey as its password. The checked
            // exception from start is wrapped so callers need no throws clause.
            return CameraStandIn.start(id, name, "AiCam_2", ACCOUNT, AiCamManager.getInstance().dmConfig.filePathRequestKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Message makeCall(TunnelManager tunnels, String id) {
        // Clearing results first drops any replies left over from earlier calls.
        results.clear();
        tunnels.setup(collector, "probe", id);
        tunnels.scheduleMakeCall();
        return next("the tunnel result");
    }

    /**
     * A null body is passed as is, and the choice between startPost and startGet decides the HTTP
     * method.
     */
    private Message request(boolean post, String generation, CameraStandIn camera, String path, String body) {
        results.clear();
        ApiRequest request = new ApiRequest(values(generation, "http://" + camera.localAddress() + path, "probe", body), collector);
        if (post) {
            request.startPost();
        } else {
            request.startGet();
        }
        return next("the camera's reply");
    }

    /**
     * These are the four keys ApiRequest is given: the generation selects how the reply is judged,
     * and taskname comes back in the reply's data.
     */
    private static HashMap<String, String> values(String generation, String url, String task, String body) {
        HashMap<String, String> values = new HashMap<>();
        values.put("generation", generation);
        values.put("requestURL", url);
        values.put("taskname", task);
        values.put("requestParam", body);
        return values;
    }

    private Message next(String what) {
        // Returns replies in the order they arrived, one per call.
        Stand.until(what, () -> !results.isEmpty());
        return results.remove(0);
    }
}
