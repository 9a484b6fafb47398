/*
 * Drives the app's cloud-storage task classes against the test cloud (`CloudState`) and checks
 * both the replies they post and the cloud's resulting state. Each test builds a cloud with one
 * account and camera, signs the app in, and waits for the startup sync to settle before starting
 * any task. `reply` runs handler-based tasks and returns a copy of the first message they post.
 * `browse` and `olderThan` run the callback-based browsers and return their first result. Reply
 * codes are compared as the tasks post them.
 */
package com.teltario.aicam.aicam_android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.aicam.aicam_android.Entity.FavoriteEntity;
import com.teltario.aicam.aicam_android.task.AwsShareCodeTask;
import com.teltario.aicam.aicam_android.task.ChangePasswordTask;
import com.teltario.aicam.aicam_android.task.CopyFileTask;
import com.teltario.aicam.aicam_android.task.CreateFavoriteFolderTask;
import com.teltario.aicam.aicam_android.task.DeleteAwsFolderTask;
import com.teltario.aicam.aicam_android.task.DeleteAwsShareCodeTask;
import com.teltario.aicam.aicam_android.task.FavoriteFolderTask;
import com.teltario.aicam.aicam_android.task.FolderListFetcher;
import com.teltario.aicam.aicam_android.task.RemoveFileTask;
import com.teltario.aicam.aicam_android.task.RenameFileTask;
import com.teltario.aicam.aicam_android.task.ShareCodeInfoFetcher;
import com.teltario.aicam.aicam_android.task.SharedCodeFetcher;
import com.teltario.aicam.aicam_android.task2.FileBrowseTask;
import com.teltario.aicam.aicam_android.task2.RecordRangeLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import stubs.cloud.CloudDrive;
import stubs.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cloud-storage jobs through the app's own task classes, after the app's own sign-in, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageJobsTest {
    @Rule
    public final TestRule process = Stand.process();

    /**
     * The account every test signs in with; `changePassword` relies on `PW` being the password the
     * cloud starts with.
     */
    private static final String USER = "store@example.com";
    private static final String PW = "pw123456";
    /** 2023-11-14 22:13:20 UTC. */
    private static final long T0 = 1700000000000L;

    /**
     * Seven recordings are spread over several folders, so paging has to cross folder boundaries:
     * a first page, then repeated older-than loads until a round adds nothing new.
     */
    @Test
    public void recordingsBrowsePageByPage() {
        CloudState cloud = cloud("CS0001");
        // Filled by inserting at index 0, so it ends newest first, the order the app's list is
        // expected to show.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // 40 minutes apart: three two-hour folders
            String name = stamp(T0 + i * 2400000L) + "MD.mp4";
            cloud.drive.addRecording("CS0001", "alert", T0 + i * 2400000L, name, new byte[]{1, 2, 3}, null);
            // `expected` holds the same names given to the cloud, so the comparisons test order
            // and completeness, not formatting.
            expected.add(0, name);
        }
        AiCamManager app = signedIn("CS0001");
        // The alert folder's id is read from the cloud, so the wait can check that the app learned
        // the same id.
        String alerts = String.valueOf(cloud.drive.cameraFolder(cloud.camera("CS0001"), "alert").id);
        Stand.until("the camera's folders", () -> app.awsFolderName != null && alerts.equals(app.awsFolderName.get("alert")));

        // The event list: a first page from the newest folders, then "load more" from the last one shown.
        List<FavoriteEntity> shown = browse("alert", 3);
        // The first page must be the four newest recordings, in newest-first order.
        assertEquals(expected.subList(0, 4), names(shown));
        // `added` starts at 1 only to enter the loop; each round resets it and the loop ends after
        // a round that adds no new name.
        for (int added = 1; added > 0; ) {
            added = 0;
            // The loader returns records at or before the oldest shown timestamp, so the boundary
            // record comes back each round and must not count as new.
            for (FavoriteEntity e : olderThan(alerts, shown.get(shown.size() - 1).getTimestamp(), 3)) {
                // Duplicates are detected by raw file name, and each new record is appended after
                // the older ones already shown.
                if (!names(shown).contains(e.getRawFileName())) {
                    shown.add(e);
                    added++;
                }
            }
        }
        // All seven must appear exactly once and in newest-first order, so a gap or reordering at
        // a folder boundary fails here.
        assertEquals(expected, names(shown));
    }

    @Test
    public void favouriteCopyRenameRemove() {
        CloudState cloud = cloud("CS0002");
        // The original clip is kept so the test can later check that copying and renaming left it
        // untouched.
        CloudDrive.Entry clip = cloud.drive.addRecording("CS0002", "video", T0, stamp(T0) + "#VO_60.mp4", new byte[]{7, 7}, null);
        AiCamManager app = signedIn("CS0002");

        // No favourites folder yet: the keyword query finds none, the app makes one.
        assertEquals(10033, reply(h -> new FavoriteFolderTask(h, "AicamFavorite", 1).start()).arg1);
        // The new folder is made under the sync folder id the app learned at sign-in, and its id
        // ends up in `pendingDeviceId`.
        assertEquals(10037, reply(h -> new CreateFavoriteFolderTask(h, "Favorite", app.engineConfig.mySyncFolderId, "AicamFavorite", "").start()).arg1);
        CloudDrive.Entry favourites = cloud.drive.root(USER).child("AicamFavorite");
        assertEquals(String.valueOf(favourites.id), app.pendingDeviceId);
        // Clearing the id first proves the repeated query below, not the create step, is what
        // writes it this time.
        app.pendingDeviceId = "";
        reply(h -> new FavoriteFolderTask(h, "AicamFavorite", 1).start());
        assertEquals(String.valueOf(favourites.id), app.pendingDeviceId);

        // The copy goes into the favourites folder whose id is held in `pendingDeviceId`; the
        // reply carries the new file's id as `fav_fileId`.
        Message copied = reply(h -> new CopyFileTask(h, "Favorite", String.valueOf(clip.id), app.pendingDeviceId).start());
        assertEquals(10035, copied.arg1);
        String copy = copied.getData().getString("fav_fileId");
        // Only the copy is renamed; its name keeps the stamped suffix after a prefix.
        assertEquals(100327, reply(h -> new RenameFileTask(h, "Favorite", copy, "Porch " + stamp(T0) + "#VO_60.mp4").start()).arg1);
        // A page size of 0 is used here, and the favourites listing must show only the renamed
        // copy.
        assertEquals(Arrays.asList("Porch " + stamp(T0) + "#VO_60.mp4"), names(browse("favorite", 0)));
        // The source keeps its name, so the copy is a separate file, not a moved one.
        assertEquals(stamp(T0) + "#VO_60.mp4", clip.name);

        assertEquals(100325, reply(h -> new RemoveFileTask(h, copy, "Unfavorite").start()).arg1);
        assertTrue(favourites.children().isEmpty());
        // A removed file: the second removal fails, and so does copying it.
        Message again = reply(h -> new RemoveFileTask(h, copy, "Unfavorite").start());
        assertEquals(100326, again.arg1);
        assertEquals("Unfavorite", again.getData().getString("taskname"));
        Message gone = reply(h -> new CopyFileTask(h, "Favorite", copy, app.pendingDeviceId).start());
        assertEquals(10036, gone.arg1);
        // For this failure the status arrives as a string in the bundle, unlike the integer status
        // `browse` reports.
        assertEquals("218", gone.getData().getString("status"));
    }

    @Test
    public void deleteCameraFolder() {
        CloudState cloud = cloud("CS0003");
        CloudDrive.Entry camera = cloud.drive.cameraFolder(cloud.camera("CS0003"));
        AiCamManager app = signedIn("CS0003");
        // After sign-in the app maps the current device key to the camera folder's id.
        assertEquals(String.valueOf(camera.id), app.pendingSsid.get(app.currentDeviceKey));
        String alerts = String.valueOf(cloud.drive.cameraFolder(cloud.camera("CS0003"), "alert").id);
        // Waits for the app to map the alert kind to its folder id before deleting, so the later
        // browse asks for a folder the app already knew.
        Stand.until("the camera's folders", () -> app.awsFolderName != null && alerts.equals(app.awsFolderName.get("alert")));

        // The delete task takes no folder argument and acts on the current camera's folder.
        assertEquals(10039, reply(h -> new DeleteAwsFolderTask(h).start()).arg1);
        assertNull(cloud.drive.entry(camera.id));
        // Its recordings folder is gone with it.
        assertEquals(Integer.valueOf(218), browse("alert", 15));
    }

    @Test
    public void shareCodeCreateReadDelete() {
        CloudState cloud = cloud("CS0004");
        // A second account exists so one of the two members can be accepted and the other reported
        // as invalid.
        cloud.putAccount("friend@example.com", "friendpw1");
        CloudDrive.Entry camera = cloud.drive.cameraFolder(cloud.camera("CS0004"));
        signedIn("CS0004");

        ArrayList<CharSequence> members = new ArrayList<>(Arrays.asList("friend@example.com", "nobody@example.com"));
        Message set = reply(h -> new AwsShareCodeTask(h, members).start());
        assertEquals(100329, set.arg1);
        String code = set.getData().getString("awsSharecode");
        // The address with no account comes back in `invalidUserids`, and only the known one is
        // stored on the share code.
        assertEquals(Arrays.asList("nobody@example.com"), set.getData().getCharSequenceArrayList("invalidUserids"));
        assertEquals(Arrays.asList("friend@example.com"), new ArrayList<>(cloud.drive.shareCodeByCode(code).users));

        // The code fetched for the signed-in user must equal the one just created.
        Message got = reply(h -> new SharedCodeFetcher(h).start());
        assertEquals(100319, got.arg1);
        assertEquals(code, got.getData().getString("awsSharecode"));
        Message info = reply(h -> new ShareCodeInfoFetcher(h, code).start());
        assertEquals(100317, info.arg1);
        // The share code's info names the camera folder as the shared folder.
        assertEquals(String.valueOf(camera.id), info.getData().getString("shareFolderid"));

        assertEquals(100311, reply(h -> new DeleteAwsShareCodeTask(h).start()).arg1);
        assertNull(cloud.drive.shareCodeOf(camera));
        // After deletion the old code is no longer found, so its info lookup gets a different
        // reply code.
        assertEquals(100318, reply(h -> new ShareCodeInfoFetcher(h, code).start()).arg1);
    }

    @Test
    public void changePassword() {
        CloudState cloud = cloud("CS0005");
        signedIn("CS0005");

        assertEquals(10031, reply(h -> new ChangePasswordTask(h, "NewPass987").start()).arg1);
        assertTrue(cloud.checkPassword(USER, "NewPass987"));
        assertFalse(cloud.checkPassword(USER, PW));
        // The app still sends the old password's hash: a second change is refused (wrong old password).
        Message refused = reply(h -> new ChangePasswordTask(h, "Other9876").start());
        assertEquals(10032, refused.arg1);
        // The refusal carries an integer status in its bundle.
        assertEquals(2, refused.getData().getInt("status"));
        assertTrue(cloud.checkPassword(USER, "NewPass987"));
    }

    /** FolderListFetcher tries the other info relays only when a relay can't be reached, not on a refusal. */
    @Test
    public void folderListFailover() {
        CloudState cloud = cloud("CS0006");
        // Nothing listens on ports 1 and 2 of this machine.
        cloud.drive.infoRelays.addAll(Arrays.asList("127.0.0.1:1", "127.0.0.1", "127.0.0.1:2"));
        AiCamManager app = signedIn("CS0006");
        // After sign-in the app has settled on the only reachable relay.
        assertEquals("127.0.0.1", app.engineConfig.infoRelay);
        String key = app.currentDeviceKey;

        // An unknown folder id is refused by a reachable relay; the reply code and message show
        // the refusal.
        Message unknown = reply(h -> new FolderListFetcher(h, "987654321", key).startAddFolderEntries());
        assertEquals(100316, unknown.arg1);
        assertEquals("FAIL_GetcurCamfolderlist", unknown.getData().getString("message"));

        // Expired tokens make the next requests need fresh credentials; the folder sync still
        // succeeds on the same relay.
        cloud.drive.expireTokens();
        assertEquals(100314, reply(h -> new FolderListFetcher(h).startFolderSync()).arg1);
        assertEquals("127.0.0.1", app.engineConfig.infoRelay);
        // The camera folder id recorded by that sync is reused to add its entries successfully.
        String cameraFolder = app.pendingSsid.get(key);
        assertEquals(100314, reply(h -> new FolderListFetcher(h, cameraFolder, key).startAddFolderEntries()).arg1);
    }

    // ---- helpers

    /** The cloud stand-in with the user and one first-generation camera of that id. */
    private static CloudState cloud(String deviceId) {
        // Each call to `Stand.cloud()` provides the cloud this test works on.
        CloudState cloud = Stand.cloud();
        cloud.putAccount(USER, PW);
        Stand.camera(USER, PW, deviceId, "Porch", "AiCam");
        return cloud;
    }

    /**
     * Starts the app with the stored account, and waits for its own folder sync at the start to find the camera's folder
     * and for its event list's first reply, so that no request of the start is left to fail (a failure there signs in again).
     */
    private static AiCamManager signedIn(String deviceId) {
        Stand.signedIn(USER, PW);
        AiCamManager app = AiCamManager.getInstance();
        CloudState cloud = CloudState.get();
        // The camera folder id is read from the cloud, so the wait below checks the app found
        // exactly that folder.
        String folder = String.valueOf(cloud.drive.cameraFolder(cloud.camera(deviceId)).id);
        // The null check is needed because the map may not exist until the first sync has run.
        Stand.until("the folder sync", () -> app.pendingSsid != null && app.pendingSsid.containsValue(folder));
        Stand.until("the event list's first reply", Stand::eventListFetched);
        return app;
    }

    /** Starts a task with a handler on the main looper; a copy of its first reply. */
    private static Message reply(Consumer<Handler> start) {
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Android recycles a message after `handleMessage` returns, so a copy is kept;
                // only the first reply is returned and later ones are ignored.
                got.add(Message.obtain(msg));
            }
        };
        start.accept(handler);
        // The task replies asynchronously on the main looper, so the caller waits until at least
        // one message has arrived.
        Stand.until("the task's reply", () -> !got.isEmpty());
        return got.get(0);
    }

    /** FileBrowseTask's first page of a kind: the files, or the error status. */
    @SuppressWarnings("unchecked")
    private static <T> T browse(String kind, int pageSize) {
        // Holds either the file list or a boxed error status, whichever callback fires first.
        List<Object> out = new ArrayList<>();
        new FileBrowseTask(kind, pageSize) {
            @Override
            protected void onBrowseComplete(List<FavoriteEntity> files, HashMap<String, String> folders, List<FavoriteEntity> od) {
                out.add(files);
            }

            @Override
            protected void onError(int status) {
                out.add(status);
            }
        }.execute();
        Stand.until("the browse", () -> !out.isEmpty());
        // The unchecked cast lets each caller choose the result type; if an error status arrives
        // where a list is expected, the `ClassCastException` is raised at the caller's use.
        return (T) out.get(0);
    }

    /** RecordRangeLoader's count form: up to count records of the folder at or before the time. */
    private static List<FavoriteEntity> olderThan(String folderId, long timestamp, int count) {
        List<List<FavoriteEntity>> out = new ArrayList<>();
        // The timestamp is passed as a string of epoch milliseconds.
        new RecordRangeLoader(folderId, String.valueOf(timestamp), count, 0) {
            @Override
            protected void onRecordsLoaded(List<FavoriteEntity> records, List<FavoriteEntity> odFiles) {
                out.add(records);
            }
        }.execute();
        // Only the first callback's records are returned.
        Stand.until("the sliding browse", () -> !out.isEmpty());
        return out.get(0);
    }

    /**
     * Maps entries to their raw file names, keeping list order so that ordering can be asserted.
     */
    private static List<String> names(List<FavoriteEntity> list) {
        List<String> names = new ArrayList<>();
        for (FavoriteEntity e : list) {
            names.add(e.getRawFileName());
        }
        return names;
    }

    private static String stamp(long millis) {
        // `Locale.ROOT` and UTC keep the 14-digit stamp independent of the machine's locale and
        // time zone, so the names built here match the ones the cloud stores.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
