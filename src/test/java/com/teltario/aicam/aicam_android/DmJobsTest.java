/*
 * Exercises the app's account and device-management calls against the test cloud. Some checks call
 * the executors directly with the app's shared `dmConfig`, reading a response object or a thrown
 * exception. Others start task classes that post messages to a `Replies` handler and read those
 * messages in order. Each test builds its cloud, signs in where needed, then checks both the
 * replies and the cloud's account, session, camera and push state.
 */
package com.teltario.aicam.aicam_android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.aicam.aicam_android.task.DmShareUserListTask;
import com.teltario.aicam.aicam_android.task.OfflineNotificationTask;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.RegpnsTask;
import com.teltario.aicam.aicam_android.task.ShareUserListFetcher;
import com.teltario.aicam.aicam_android.task.UnregisterDeviceTask;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.Constants;
import app.api.model.ServiceAreaResponse;
import app.api.model.StatusResponse;
import app.exception.AccessDeniedException;
import app.exception.UnavailableException;
import app.request.PollingExecutor;
import app.request.ServiceCallExecutor;
import app.request.UploadExecutor;
import stubs.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The account and device-management (DM) jobs, through the app's own executors and tasks, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DmJobsTest {
    @Rule
    public final TestRule process = Stand.process();

    private static final String OWNER = "owner@example.com";
    private static final String PASSWORD = "Secret123";

    /** Each test stands for a new start of the app's process (a class before this one may not have ended its own). */
    @BeforeClass
    public static void endEarlierProcess() {
        // Ends any process a previous class left running, so this class starts from a fresh app.
        Stand.endProcess();
    }

    @Test
    public void registersAnAccountOnceAndLooksUpItsServiceArea() throws Exception {
        CloudState cloud = Stand.cloud();
        Stand.launch();
        // The executors read the account and password from this shared config, so the test sets
        // them before each call.
        Constants dm = AiCamManager.getInstance().dmConfig;
        dm.account = "new@example.com";
        dm.password = PASSWORD;

        // A status of 0 from the first registration, plus the password check below, shows the
        // account was created with that password.
        assertEquals(0, ((StatusResponse) new PollingExecutor().execute(dm)).getStatus());
        assertTrue(cloud.checkPassword("new@example.com", PASSWORD));
        assertEquals("127.0.0.1", ((ServiceAreaResponse) new ServiceCallExecutor().execute(dm)).getServiceArea());
        try {
            // The same config is sent again, and the duplicate must fail with an
            // `UnavailableException` naming the account.
            new PollingExecutor().execute(dm);
            fail("a second registration of the account was taken");
        } catch (UnavailableException e) {
            assertEquals("The account new@example.com already exists.", e.getMessage());
        }
    }

    @Test
    public void signsInAndListsTheCamerasOfTheAccount() throws Exception {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PASSWORD);
        Stand.signedIn(OWNER, PASSWORD);
        Constants dm = AiCamManager.getInstance().dmConfig;
        // The ticket saved at sign-in must map to a session of this account.
        assertEquals(OWNER, cloud.session(dm.deviceTicket).account);
        cloud.addCamera(OWNER, "DMLIST01", "Hall");
        // The second camera is owned by the account but has its service set to "77"; the list
        // below must leave it out.
        cloud.addCamera(OWNER, "DMLIST02", "Doorbell").service = "77";
        // A camera owned by someone else and bound to this account with a value of the form
        // owner:code.
        cloud.addCamera("friend@example.com", "DMLIST03", "Shed").boundUsers.put(OWNER, "friend@example.com:SC3");
        Replies replies = new Replies();

        new ProfileLoader(replies).startListProfile();
        Message m = replies.next("the camera list");
        assertEquals(10049, m.arg1);
        // Cameras are added after sign-in, so the list reflects the cloud at request time: the
        // owned camera and the shared one.
        assertEquals(Arrays.asList("DMLIST01", "DMLIST03"), strings(m.getData().getCharSequenceArrayList("deviceidList")));
        // This list runs parallel to the device ids: "empty" for the owned camera, and the binding
        // value for the shared one.
        assertEquals(Arrays.asList("empty", "friend@example.com:SC3"), strings(m.getData().getCharSequenceArrayList("paired_share_codeList")));
        // Changing only the config's password is enough to make the next sign-in call fail with
        // error code 1.
        dm.password = "wrong-password";
        try {
            new UploadExecutor().execute(dm);
            fail("signed in with a wrong password");
        } catch (AccessDeniedException e) {
            assertEquals(1, e.errorCode);
        }
    }

    @Test
    public void anUnknownSessionFailsTheListAndTheAutomaticSignInStartsANewOne() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PASSWORD);
        Stand.signedIn(OWNER, PASSWORD);
        Constants dm = AiCamManager.getInstance().dmConfig;
        String ticket = dm.deviceTicket;
        // Ending the session on the cloud side leaves the app holding a ticket the cloud no longer
        // knows.
        cloud.logout(ticket);
        Replies replies = new Replies();

        new ProfileLoader(replies).startListProfile();
        Message m = replies.next("the failed list");
        // The failed list comes back with a different `what` and its own `arg1`.
        assertEquals(1004, m.what);
        assertEquals(100410, m.arg1);

        // Automatic sign-in obtains a new ticket and then posts a successful camera list.
        new ProfileLoader(replies, true).startAutoLogin();
        assertEquals(10049, replies.next("the list after a new sign-in").arg1);
        assertNotEquals(ticket, dm.deviceTicket);
        assertEquals(OWNER, cloud.session(dm.deviceTicket).account);
    }

    @Test
    public void signsOut() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PASSWORD);
        Stand.signedIn(OWNER, PASSWORD);
        String ticket = AiCamManager.getInstance().dmConfig.deviceTicket;
        Replies replies = new Replies();

        new ProfileLoader(replies).startLogout();
        Message m = replies.next("the sign-out");
        assertEquals(100411, m.arg1);
        assertNull(cloud.session(ticket));
        // Sign-out clears the ticket in memory and the stored account in preferences, each to an
        // empty string.
        assertEquals("", AiCamManager.getInstance().dmConfig.deviceTicket);
        assertEquals("", AiCamManager.getInstance().prefs.getString("account", null));
    }

    @Test
    public void registersForPushAndOfflineNotification() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PASSWORD);
        Stand.signedIn(OWNER, PASSWORD);
        // Push tokens are stored against the phone's device id from the config.
        String phone = AiCamManager.getInstance().dmConfig.deviceId;
        Replies replies = new Replies();

        new RegpnsTask(replies, "push-token-1").start();
        assertEquals(10043, replies.next("push registration").arg1);
        assertEquals("push-token-1", cloud.pushToken(phone));
        // An empty token unregisters, and the cloud then has no token for the phone.
        new RegpnsTask(replies, "").start();
        assertEquals(10043, replies.next("push unregistration").arg1);
        assertNull(cloud.pushToken(phone));
        // The camera id is not registered in this cloud; the test checks only that the cloud
        // records the offline-notification request for it.
        new OfflineNotificationTask(replies, "DMCAM77").start();
        assertEquals(100414, replies.next("offline notification").arg1);
        assertTrue(cloud.offlineNotification("DMCAM77"));

        cloud.logout(AiCamManager.getInstance().dmConfig.deviceTicket);
        new RegpnsTask(replies, "token-after-expiry").start();
        // With the session ended, registration is refused and no token is stored.
        assertEquals(10044, replies.next("push registration with an unknown session").arg1);
        assertNull(cloud.pushToken(phone));
    }

    @Test
    public void listsAndUpdatesTheUsersACameraIsSharedWith() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PASSWORD);
        Stand.camera(OWNER, PASSWORD, "DMSHARE1", "Porch", "AiCam_2");
        cloud.addCamera("other@example.com", "DMSHARE2", "Shop");
        Stand.signedIn(OWNER, PASSWORD);
        AiCamManager app = AiCamManager.getInstance();
        // The camera set up by `Stand.camera` becomes the app's last device, and the share tasks
        // act on that device.
        assertEquals("DMSHARE1", app.lastDeviceId);
        Replies replies = new Replies();

        new DmShareUserListTask(replies, "SC7", new ArrayList<CharSequence>(Arrays.asList("a@example.com", "b@example.com"))).start();
        Message m = replies.next("the share update");
        assertEquals(10045, m.arg1);
        assertEquals(2, m.getData().getInt("memberlistSize"));
        // Each shared user is bound to the camera with the value owner:code.
        assertEquals(OWNER + ":SC7", cloud.camera("DMSHARE1").boundUsers.get("a@example.com"));
        new ShareUserListFetcher(replies).start();
        m = replies.next("the share list");
        assertEquals(10041, m.arg1);
        List<String> users = strings(m.getData().getCharSequenceArrayList("useridList"));
        // Sorting makes the check independent of the order the cloud returns users in.
        Collections.sort(users);
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), users);

        // An empty code with an empty member list ends the share and removes every binding.
        new DmShareUserListTask(replies, "", new ArrayList<CharSequence>()).start();
        assertEquals(0, replies.next("the share ended").getData().getInt("memberlistSize"));
        assertTrue(cloud.camera("DMSHARE1").boundUsers.isEmpty());

        // Pointing the app at another account's camera makes the share-list fetch fail.
        app.lastDeviceId = "DMSHARE2";
        new ShareUserListFetcher(replies).start();
        assertEquals(10042, replies.next("the share list of another account's camera").arg1);
    }

    @Test
    public void unregistersACamera() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount(OWNER, PASSWORD);
        Stand.camera(OWNER, PASSWORD, "DMUNREG1", "Garage", "AiCam");
        Stand.signedIn(OWNER, PASSWORD);
        Replies replies = new Replies();

        new UnregisterDeviceTask(replies, AiCamManager.getInstance().lastDeviceId).start();
        assertEquals(10047, replies.next("the unregistration").arg1);
        assertNull(cloud.camera("DMUNREG1"));
        // Unregistering a camera that no longer exists gets a different reply code.
        new UnregisterDeviceTask(replies, "DMUNREG1").start();
        assertEquals(10048, replies.next("a second unregistration").arg1);
    }

    /**
     * Converts the bundle's `CharSequence` lists to strings so they compare equal to `String`
     * lists.
     */
    private static List<String> strings(List<CharSequence> list) {
        List<String> out = new ArrayList<>();
        for (CharSequence s : list) {
            out.add(s.toString());
        }
        return out;
    }

    /** The replies a task posts to its caller's handler, in order. */
    private static final class Replies extends Handler {
        private final List<Message> got = new ArrayList<>();

        Replies() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The original message is recycled after dispatch, so its contents are copied into a
            // fresh one.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            got.add(copy);
        }

        Message next(String what) {
            Stand.until(what, () -> !got.isEmpty());
            // Removing from the front returns replies in arrival order.
            return got.remove(0);
        }
    }
}
