/*
 * Sets up a cloud account with one bound camera, puts files into the account's favourites folder
 * or recordings under the camera, signs in, drives the drawer, favourites list and player, then
 * checks both the screen and the drive. The names the app reads are built as key() + "_" + stamp()
 * + a suffix, so these two helpers must match the names the app parses. Stand.until polls work
 * that finishes off the main thread. rows() reads every adapter row by building fresh views, while
 * snapshot() reads only children the list has laid out. Every test starts with camera(), which
 * takes the cloud from Stand.cloud().
 */
package com.teltario.aicam.aicam_android;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.RenameFileTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import me.maxwin.view.XListView;
import stubs.cloud.CloudDrive;
import stubs.cloud.CloudState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Favourites from the app's start against the cloud stand-in: the favourites page with its
 * snapshots, the event list's snapshots through Glide, adding a recording from the player (the
 * favourites folder made on the way, the copy renamed) and removing one. Folder rename and delete
 * have no screen and no task in the app; a rename to an empty name is refused by the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest {
    @Rule
    public final TestRule process = Stand.process();

    /**
     * Used for every account here, both when the camera is bound in camera() and at sign-in.
     */
    private static final String PW = "pw123456";
    /** 2023-11-14 22:13:20 UTC: 2023-11-15 06:13:20 at the camera (GMT+8). */
    private static final long T0 = 1700000000000L;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), so T0 + DAY falls under a separate day header
     * from T0.
     */
    private static final long DAY = 86400000L;

    // ---- the jobs

    @Test
    public void favouritesShowTheFilesByDayNewestFirstWithTheirSnapshots() throws Exception {
        CloudState cloud = camera("fav1@example.com", "FAV0001");
        CloudDrive.Entry folder = favourites(cloud, "fav1@example.com");
        String key = key(cloud, "FAV0001");
        List<CloudDrive.Entry> files = new ArrayList<>();
        // Three files, put in on purpose out of order: T0, a day later and a minute later. Each
        // gets a 60×20 JPEG, the exact 3:1 shape that snapshot() looks for.
        for (long at : new long[]{T0, T0 + DAY, T0 + 60000L}) {
            files.add(cloud.drive.putFile(folder, key + "_" + stamp(at) + "MD.mp4", at, new byte[]{1}, jpeg(60, 20)));
        }
        ListView list = openFavourites(Stand.signedIn("fav1@example.com", PW));

        // Five rows: two day headers and three files.
        Stand.until("the favourites", () -> rows(list).size() == 5);
        // The day of T0 + DAY comes first. Within the T0 day, T0 + 60000 (one minute later) comes
        // before T0, with times shown at GMT+8 as stamp() writes them.
        assertEquals(Arrays.asList("16th NOV, 2023", "2023-11-16 06:13:20", "15th NOV, 2023", "2023-11-15 06:14:20", "2023-11-15 06:13:20"), rows(list));
        // Rows 0 and 2 are day headers, so only rows 1, 3 and 4 can carry a snapshot.
        Stand.until("the snapshots", () -> snapshot(list, 1) && snapshot(list, 3) && snapshot(list, 4));
        for (CloudDrive.Entry file : files) {
            // Each shown snapshot is also kept on the phone under "Favorite_" plus the drive
            // entry's id.
            assertTrue(new File(AiCamManager.snapshotDir, "Favorite_" + file.id).isFile());
        }
    }

    @Test
    public void eventListSnapshotsComeThroughGlide() throws Exception {
        CloudState cloud = camera("fav2@example.com", "FAV0002");
        // 600000 ms puts the recording ten minutes before now.
        long at = System.currentTimeMillis() - 600000L;
        cloud.drive.addRecording("FAV0002", "alert", at, stamp(at) + "MD.mp4", new byte[]{1}, jpeg(60, 20));
        XListView events = Stand.signedIn("fav2@example.com", PW).findViewById(R.id.list_playback);
        Stand.until("the event's snapshot", () -> {
            for (int i = 0; i < events.getChildCount(); i++) {
                ImageView image = events.getChildAt(i).findViewById(R.id.img_video_snapshot);
                // Glide crops the snapshot to the view (the placeholder keeps its own size).
                if (image != null && image.getDrawable() instanceof BitmapDrawable && image.getWidth() > 0
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == image.getWidth()
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == image.getHeight()) return true;
            }
            return false;
        });
    }

    @Test
    public void aRecordingIsAddedToANewFavouritesFolderFromThePlayer() {
        CloudState cloud = camera("fav3@example.com", "FAV0003");
        long at = System.currentTimeMillis() - 600000L;
        // No snapshot is given. The bytes {5, 6} are checked later to show that the favourite
        // copies the recording's data.
        cloud.drive.addRecording("FAV0003", "alert", at, stamp(at) + "MD.mp4", new byte[]{5, 6}, null);
        PlaybackplayingActivity player = playEvent(Stand.signedIn("fav3@example.com", PW));

        player.findViewById(R.id.btn_favorite).performClick();
        Stand.until("added", () -> "Added to favorites.".equals(ShadowToast.getTextOfLatestToast()));
        // Once the add succeeds, the favourite button gives way to the unfavourite one.
        assertTrue(player.findViewById(R.id.btn_unfavorite).isShown());
        // The folder did not exist before the tap, so the add had to create it under this name.
        CloudDrive.Entry folder = cloud.drive.root("fav3@example.com").child("AicamFavorite");
        // The copy is renamed from the recording's name to one that starts with the camera's key.
        String name = key(cloud, "FAV0003") + "_" + stamp(at) + "MD.mp4";
        assertEquals(Arrays.asList(name), names(folder));
        assertArrayEquals(new byte[]{5, 6}, folder.child(name).data);
    }

    @Test
    public void aFavouriteIsRemovedFromThePlayerAndLeavesTheList() {
        CloudState cloud = camera("fav4@example.com", "FAV0004");
        CloudDrive.Entry folder = favourites(cloud, "fav4@example.com");
        String key = key(cloud, "FAV0004");
        // Both files have the same drive time (T0), so their order in the list can only come from
        // the stamps in their names.
        String kept = key + "_" + stamp(T0) + "MD.mp4";
        cloud.drive.putFile(folder, kept, T0, new byte[]{1}, null);
        // One minute later than the kept file, so it sorts first and becomes row 1, the row tapped
        // below.
        cloud.drive.putFile(folder, key + "_" + stamp(T0 + 60000L) + "AD.mp4", T0, new byte[]{2}, null);
        MainActivity main = Stand.signedIn("fav4@example.com", PW);
        ListView list = openFavourites(main);
        // One day header and two files.
        Stand.until("the favourites", () -> rows(list).size() == 3);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The started intent is kept so that the player's result can be handed back to main below.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        PlaybackplayingActivity player = (PlaybackplayingActivity) Stand.next("the player");
        assertTrue(player.findViewById(R.id.btn_unfavorite).isShown());
        player.findViewById(R.id.btn_unfavorite).performClick();
        confirm("Remove this video from your favorites?");
        // Opened from the favourites list, the player closes itself after a removal.
        Stand.until("the player closed", player::isFinishing);
        assertEquals("Removed from favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(kept), names(folder));
        ShadowActivity shadow = shadowOf(player);
        // Robolectric does not deliver activity results by itself. Passing the player's result
        // code and intent to main is what makes the list read the folder again.
        shadowOf(main).receiveResult(asked, shadow.getResultCode(), shadow.getResultIntent());
        // Only the kept file remains, under its own day header.
        assertEquals(Arrays.asList("15th NOV, 2023", "2023-11-15 06:13:20"), rows(list));
    }

    @Test
    public void aFileIsNotRenamedToAnEmptyName() {
        CloudState cloud = camera("fav5@example.com", "FAV0005");
        // The file sits in the favourites folder under a name the app would not give.
        CloudDrive.Entry file = cloud.drive.putFile(favourites(cloud, "fav5@example.com"), "clip.mp4", T0, new byte[]{1}, null);
        // Signing in first gives the task a session with the cloud.
        Stand.signedIn("fav5@example.com", PW);
        List<Message> got = new ArrayList<>();
        // As the player renames its copy: the task, the copy's id, the new name.
        new RenameFileTask(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is stored
                // instead.
                got.add(Message.obtain(msg));
            }
        }, "AddFavorite", String.valueOf(file.id), "").start();
        Stand.until("the reply", () -> !got.isEmpty());
        // The reply must carry exactly this code in arg1.
        assertEquals(100328, got.get(0).arg1);
        // The drive entry keeps its name.
        assertEquals("clip.mp4", file.name);
    }

    // ---- the rules the jobs rest on

    @Test
    public void addingMakesTheFavouritesFolderAnewWhenItWasRemoved() {
        CloudState cloud = camera("fav6@example.com", "FAV0006");
        // The folder exists at sign-in, so the app finds it at start.
        CloudDrive.Entry old = favourites(cloud, "fav6@example.com");
        long at = System.currentTimeMillis() - 600000L;
        cloud.drive.addRecording("FAV0006", "alert", at, stamp(at) + "MD.mp4", new byte[]{1}, null);
        MainActivity main = Stand.signedIn("fav6@example.com", PW);
        // The app keeps the folder's id in pendingDeviceId once its start-up lookup is done.
        // Waiting for this makes the removal below come after the id is held.
        Stand.until("the folder found at the start", () -> String.valueOf(old.id).equals(AiCamManager.getInstance().pendingDeviceId));
        PlaybackplayingActivity player = playEvent(main);
        // Removing the folder behind the app's back means the add must notice and make a new one.
        cloud.drive.remove(old);

        player.findViewById(R.id.btn_favorite).performClick();
        Stand.until("added", () -> "Added to favorites.".equals(ShadowToast.getTextOfLatestToast()));
        // The new folder holds only the renamed copy.
        assertEquals(Arrays.asList(key(cloud, "FAV0006") + "_" + stamp(at) + "MD.mp4"),
                names(cloud.drive.root("fav6@example.com").child("AicamFavorite")));
    }

    @Test
    public void addingARecordingGoneFromTheCloudFails() {
        CloudState cloud = camera("fav7@example.com", "FAV0007");
        long at = System.currentTimeMillis() - 600000L;
        CloudDrive.Entry event = cloud.drive.addRecording("FAV0007", "alert", at, stamp(at) + "MD.mp4", new byte[]{1}, null);
        PlaybackplayingActivity player = playEvent(Stand.signedIn("fav7@example.com", PW));
        // The recording is removed after the player opened it, so the copy on the drive fails.
        cloud.drive.remove(event);

        player.findViewById(R.id.btn_favorite).performClick();
        Stand.until("the failure", () -> "Could not add to favorites.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the favourite button stays.
        assertTrue(player.findViewById(R.id.btn_favorite).isShown());
        // No copy is left in the favourites folder.
        assertTrue(names(cloud.drive.root("fav7@example.com").child("AicamFavorite")).isEmpty());
    }

    @Test
    public void aRecordingAlreadyInFavouritesIsRemovedAndThePlayerStaysOpen() {
        CloudState cloud = camera("fav8@example.com", "FAV0008");
        long at = System.currentTimeMillis() - 600000L;
        cloud.drive.addRecording("FAV0008", "alert", at, stamp(at) + "MD.mp4", new byte[]{1}, null);
        // The same name the app would give its own copy, so the recording already counts as a
        // favourite.
        String copy = key(cloud, "FAV0008") + "_" + stamp(at) + "MD.mp4";
        CloudDrive.Entry folder = favourites(cloud, "fav8@example.com");
        cloud.drive.putFile(folder, copy, at, new byte[]{1}, null);
        MainActivity main = Stand.signedIn("fav8@example.com", PW);
        // deviceNatMap holds the favourite names read at start. The player can only show the
        // recording as a favourite once this name is in it.
        Stand.until("the favourites read at the start", () -> AiCamManager.getInstance().deviceNatMap != null
                && AiCamManager.getInstance().deviceNatMap.containsKey(copy));
        PlaybackplayingActivity player = playEvent(main);
        assertTrue(player.findViewById(R.id.btn_unfavorite).isShown());

        player.findViewById(R.id.btn_unfavorite).performClick();
        confirm("Remove this video from your favorites?");
        Stand.until("removed", () -> "Removed from favorites.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(names(folder).isEmpty());
        // Opened from the event list, the player stays open after a removal, unlike when it is
        // opened from the favourites list.
        assertFalse(player.isFinishing());
        assertTrue(player.findViewById(R.id.btn_favorite).isShown());
    }

    @Test
    public void unfinishedClipsShowAsProcessingAndLeftoversAreDeleted() {
        CloudState cloud = camera("fav9@example.com", "FAV0009");
        CloudDrive.Entry folder = favourites(cloud, "fav9@example.com");
        String key = key(cloud, "FAV0009");
        long now = System.currentTimeMillis();
        // A finished clip and, below, its "temp" twin, both an hour old (3600000 ms).
        String done = key + "_" + stamp(T0) + "CV.mp4";
        // A clip still being cut: ten minutes old, with no finished twin.
        String cutting = key + "_" + stamp(T0 + 60000L) + "TV.mp4temp";
        cloud.drive.putFile(folder, done, now - 3600000L, new byte[]{1}, null);
        cloud.drive.putFile(folder, done + "temp", now - 3600000L, new byte[]{1}, null);
        cloud.drive.putFile(folder, cutting, now - 600000L, new byte[]{1}, null);
        // A "temp" from three days before T0 with a drive time two days old. Like the twin of the
        // finished clip, it is expected to be deleted.
        cloud.drive.putFile(folder, key + "_" + stamp(T0 - 3 * DAY) + "CV.mp4temp", now - 2 * DAY, new byte[]{1}, null);
        ListView list = openFavourites(Stand.signedIn("fav9@example.com", PW));

        Stand.until("the favourites", () -> rows(list).size() == 3);
        // The finished clip shows once, not twice. The clip still being cut shows as processing
        // and sorts first by its later name stamp.
        assertEquals(Arrays.asList("15th NOV, 2023", "2023-11-15 06:14:20 (processing)", "2023-11-15 06:13:20"), rows(list));
        // A processing row cannot be tapped, while a finished one can.
        assertFalse(list.getAdapter().isEnabled(1));
        assertTrue(list.getAdapter().isEnabled(2));
        // Deleting happens after the list shows, so the test polls until two entries remain.
        Stand.until("the leftovers deleted", () -> names(folder).size() == 2);
        assertEquals(Arrays.asList(done, cutting), names(folder));
    }

    @Test
    public void anExpiredSignInIsRenewedBeforeTheFavouritesShow() {
        CloudState cloud = camera("fava@example.com", "FAV0010");
        CloudDrive.Entry folder = favourites(cloud, "fava@example.com");
        cloud.drive.putFile(folder, key(cloud, "FAV0010") + "_" + stamp(T0) + "MD.mp4", T0, new byte[]{1}, null);
        MainActivity main = Stand.signedIn("fava@example.com", PW);
        // The folder must be found before the tokens expire, so that the favourites' own fetch is
        // what meets the expired sign-in.
        Stand.until("the folder found at the start", () -> String.valueOf(folder.id).equals(AiCamManager.getInstance().pendingDeviceId));
        // The event list's failure would sign in again by itself, beside the favourites' own renewal.
        Stand.until("the event list's first reply", Stand::eventListFetched);
        // Expires the session that the sign-in above obtained.
        cloud.drive.expireTokens();

        ListView list = openFavourites(main);
        // The list still fills, so the app renewed the sign-in and asked again.
        Stand.until("the favourites", () -> rows(list).size() == 2);
        assertEquals(Arrays.asList("15th NOV, 2023", "2023-11-15 06:13:20"), rows(list));
    }

    @Test
    public void aSnapshotKeptOnThePhoneIsShownUnlessItIsUpright() throws Exception {
        CloudState cloud = camera("favb@example.com", "FAV0011");
        CloudDrive.Entry folder = favourites(cloud, "favb@example.com");
        String key = key(cloud, "FAV0011");
        // The cloud has no snapshots of these: only the phone's copies can show.
        CloudDrive.Entry wide = cloud.drive.putFile(folder, key + "_" + stamp(T0 + 60000L) + "MD.mp4", T0, new byte[]{1}, null);
        CloudDrive.Entry upright = cloud.drive.putFile(folder, key + "_" + stamp(T0) + "MD.mp4", T0, new byte[]{1}, null);
        MainActivity main = Stand.signedIn("favb@example.com", PW);
        // The phone copies are written after sign-in and before the list opens, so the list finds
        // them when it builds its rows.
        Files.write(new File(AiCamManager.snapshotDir, "Favorite_" + wide.id).toPath(), jpeg(60, 20));
        Files.write(new File(AiCamManager.snapshotDir, "Favorite_" + upright.id).toPath(), jpeg(20, 60));
        ListView list = openFavourites(main);

        // snapshot() reads laid-out children, so this also waits until all three rows are on
        // screen.
        Stand.until("the favourites", () -> rows(list).size() == 3 && list.getChildCount() == 3);
        assertTrue(snapshot(list, 1));
        // the placeholder: wide, but not the snapshot's 3:1
        android.graphics.Bitmap shown = ((BitmapDrawable) ((ImageView) list.getChildAt(2).findViewById(R.id.image_fav_snapshot)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > shown.getHeight() && shown.getWidth() != 3 * shown.getHeight());
    }

    // ---- helpers

    private static CloudState camera(String account, String deviceId) {
        // Adds the account with PW and binds a camera named "Porch" of the "AiCam" kind to it.
        CloudState cloud = Stand.cloud();
        cloud.putAccount(account, PW);
        Stand.camera(account, PW, deviceId, "Porch", "AiCam");
        return cloud;
    }

    /** The account's favourites folder, as the app names it. */
    private static CloudDrive.Entry favourites(CloudState cloud, String account) {
        return cloud.drive.folder(cloud.drive.root(account), "AicamFavorite");
    }

    /** The camera's key as the app's favourite names begin: AICAM_ and the end of its MAC. */
    private static String key(CloudState cloud, String deviceId) {
        // Locale.ROOT keeps the upper-casing independent of the device's default locale.
        return CloudDrive.cameraKey(cloud.camera(deviceId)).toUpperCase(Locale.ROOT);
    }

    private static List<String> names(CloudDrive.Entry folder) {
        List<String> out = new ArrayList<>();
        // Keeps the drive's order, which the tests compare against lists in a fixed order.
        for (CloudDrive.Entry e : folder.children()) out.add(e.name);
        return out;
    }

    /** Chooses Favorites in the drawer; the favourites list. */
    private static ListView openFavourites(MainActivity main) {
        Stand.openDrawer(main);
        // Walks every drawer group and taps the one titled Favorites. The tap needs a flat
        // position, which comes from the group's packed position.
        ExpandableListAdapter groups = main.menuItemsList.getExpandableListAdapter();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            if ("Favorites".equals(groups.getGroup(g))) {
                main.menuItemsList.performItemClick(null, main.menuItemsList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
            }
        }
        // Waits until FavoriteFragment is shown and returns its list.
        return Stand.shown(main, FavoriteFragment.class).getView().findViewById(R.id.list_favorite);
    }

    /** The favourites list as the user reads it: day headers and the rows' times. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list, so until() can poll before the fragment sets one.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row for each position, which covers rows not laid
            // out on screen.
            View row = list.getAdapter().getView(i, null, list);
            // Header rows show layout_section and read txt_fav_section; file rows read
            // txt_fav_datetime.
            boolean day = row.findViewById(R.id.layout_section).getVisibility() == View.VISIBLE;
            out.add(((TextView) row.findViewById(day ? R.id.txt_fav_section : R.id.txt_fav_datetime)).getText().toString());
        }
        return out;
    }

    /** True when the list's shown row holds the recording's snapshot (3:1, the placeholder is 16:9). */
    private static boolean snapshot(ListView list, int row) {
        // getChildAt takes the index among laid-out children. This equals the adapter position
        // only while the first visible row is row 0.
        View child = list.getChildAt(row);
        return child != null && wide(((ImageView) child.findViewById(R.id.image_fav_snapshot)).getDrawable());
    }

    private static boolean wide(Drawable d) {
        // Needs an exact 3:1 shape: a 60×20 image passes, and a 20×60 one does not.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 3 * ((BitmapDrawable) d).getBitmap().getHeight();
    }

    /** Taps the event list's only event and follows it to the player. */
    private static PlaybackplayingActivity playEvent(MainActivity main) {
        XListView events = main.findViewById(R.id.list_playback);
        // Waits for three adapter entries. Position 1 is the one tapped as the event.
        Stand.until("the event", () -> events.getAdapter() != null && events.getCount() == 3);
        events.performItemClick(events.getAdapter().getView(1, null, events), 1, 1);
        PlaybackplayingActivity player = (PlaybackplayingActivity) Stand.next("the player");
        // Clears earlier toasts, so the later toast checks only see the player's.
        ShadowToast.reset();
        return player;
    }

    /** Answers Yes in the dialog that asks the question. */
    private static void confirm(String question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the question first, so that Yes is pressed in the intended dialog.
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black w×h JPEG. Only its size matters to the tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A recording's name stamp: the first generation camera's local time, GMT+8. */
    private static String stamp(long at) {
        // Fourteen digits, from year to second, at a fixed GMT+8 whatever the test machine's zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.format(new Date(at));
    }
}
