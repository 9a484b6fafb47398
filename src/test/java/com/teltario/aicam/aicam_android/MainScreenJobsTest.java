/*
 * Tests the main screen the way a user works it: each test registers an account and cameras
 * through Stand, signs in, and then taps the navigation drawer or its pages. The tests check the
 * resulting titles, fragments, started intents, web view URLs and the mailed error report. The
 * private helpers at the end share one pattern. group opens the drawer, taps a group title, waits
 * for the drawer to close and returns the fragment now in the container. row and started read the
 * next intent the app started, and each read consumes it, so every click is followed by exactly
 * one read.
 */
package com.teltario.aicam.aicam_android;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.TunnelManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import stubs.cloud.CloudDrive;
import stubs.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen jobs from the app's start: the camera list, the drawer's entries, plan info. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * JUnit applies the rule from Stand.process around every test method in this class.
     */
    @Rule
    public final TestRule process = Stand.process();

    @Test
    public void cameraListShowsTheAccountsCamerasAndRefreshes() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("fay@example.com", "pw123456");
        // The account must exist in the cloud state before a camera is paired to it.
        Stand.camera("fay@example.com", "pw123456", "LST0001", "Front", "AiCam_2");
        Stand.camera("fay@example.com", "pw123456", "LST0002", "Back", "AiCam_2");
        MainActivity main = Stand.signedIn("fay@example.com", "pw123456");
        Stand.openDrawer(main);
        assertTrue(Stand.texts(main).containsAll(java.util.Arrays.asList("Front", "Back")));

        // The camera is added only after sign-in, so only the refresh tap below can bring it onto
        // the list.
        cloud.addCamera("fay@example.com", "LST0003", "Side");
        main.findViewById(R.id.layout_drawertab_camlist).performClick();
        Stand.until("the refreshed list", () -> Stand.texts(main).contains("Side"));
        // Group 0 of the drawer's expandable list holds the cameras; three children means Front,
        // Back and the new Side.
        assertEquals(3, main.menuItemsList.getExpandableListAdapter().getChildrenCount(0));

        // The camera on screen was removed at the cloud: the refresh restarts the screen on another one.
        String shown = main.getTitle().toString();
        // Which camera is on screen after sign-in is not fixed, so the title picks the device id
        // to remove: title Front removes LST0001, otherwise LST0002.
        cloud.removeCamera(shown.equals("Front") ? "LST0001" : "LST0002");
        main.findViewById(R.id.layout_drawertab_camlist).performClick();
        // The refresh does not update this activity in place; a new MainActivity is started and
        // the old one must be finishing.
        MainActivity restarted = (MainActivity) Stand.next("MainActivity on a remaining camera");
        assertTrue(main.isFinishing());
        Stand.openDrawer(restarted);
        assertFalse(Stand.texts(restarted).contains(shown));
        assertFalse(restarted.getTitle().toString().equals(shown));

        // The other cameras go too: the restarted screen asks for a first camera.
        for (String deviceId : new String[]{"LST0001", "LST0002", "LST0003"})
            cloud.removeCamera(deviceId);
        restarted.findViewById(R.id.layout_drawertab_camlist).performClick();
        MainActivity empty = (MainActivity) Stand.next("MainActivity with no camera");
        // With no camera left, the restarted screen shows the add-camera hint text instead of a
        // camera list.
        Stand.until("the empty state", () -> Stand.texts(empty).contains(empty.getString(R.string.addcamhint_description)));
    }

    @Test
    public void choosingACameraOpensItsLiveView() {
        Stand.cloud().putAccount("gus@example.com", "pw123456");
        Stand.camera("gus@example.com", "pw123456", "SEL0001", "Kitchen", "AiCam_2");
        Stand.camera("gus@example.com", "pw123456", "SEL0002", "Garden", "AiCam_2");
        MainActivity main = Stand.signedIn("gus@example.com", "pw123456");
        // The camera shown first is not fixed, so the one to choose is whichever the title does
        // not name.
        String other = main.getTitle().toString().equals("Kitchen") ? "Garden" : "Kitchen";
        Fragment before = page(main);
        Stand.openDrawer(main);
        ExpandableListView list = main.menuItemsList;
        // Finds where the other camera sits among the camera group's children, for example title
        // Kitchen, children [Kitchen, Garden] gives child 1.
        int child = main.childItems.get(main.getString(R.string.drawer_group_cameralist)).get(0).getTitle().equals(other) ? 0 : 1;
        // performItemClick needs a flat list position, so the group/child pair is packed and then
        // converted; this works because group 0 is expanded.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), child);
        Stand.until("the other camera's live view", () -> page(main) != before && page(main) instanceof LiveviewFragment);
        assertEquals(other, main.getTitle().toString());
        // Choosing a camera stores its device id in the manager's preferences, and the next start
        // reads that value.
        assertEquals(other.equals("Kitchen") ? "SEL0001" : "SEL0002", AiCamManager.getInstance().prefs.getString("pre_CamDeviceID", ""));
        assertTrue("the drawer closes", closed(main));
    }

    @Test
    public void drawerEntriesOpenTheirPages() {
        Stand.cloud().putAccount("hal@example.com", "pw123456");
        Stand.camera("hal@example.com", "pw123456", "DRW0001", "Shed", "AiCam_2");
        MainActivity main = Stand.signedIn("hal@example.com", "pw123456");

        // Each drawer group replaces the container's fragment and sets the title to the group's
        // name.
        assertTrue(group(main, R.string.drawer_group_generalsetting) instanceof SettingListFragment2);
        assertEquals(main.getString(R.string.drawer_group_generalsetting), main.getTitle().toString());

        assertTrue(group(main, R.string.drawer_group_help) instanceof HelpFragment);
        // The first help row starts the terms activity with the page to show in its urlStr extra.
        Intent faq = row(main, R.id.listview_help, 0);
        assertEquals(ShowTermsActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("https://www.vendor.example/camera/helpdesk/", faq.getStringExtra("urlStr"));

        assertTrue(group(main, R.string.drawer_group_about) instanceof AboutFragment);
        assertTrue(Stand.texts(main).contains("2.0.73"));
        // Position 5 of the about list is the sixth row, which starts the licence activity.
        assertEquals(eulaActivity.class.getName(), row(main, R.id.listview_about, 5).getComponent().getClassName());

        assertTrue(group(main, R.string.drawer_group_iotsetting) instanceof IftttFragment);
        // Tapping an applet loads it into the page's own web view rather than starting an
        // activity.
        main.findViewById(R.id.txt_applet_motionmail).performClick();
        WebView web = (WebView) main.findViewById(R.id.webview_ifttt);
        assertEquals("https://ifttt.com/applets/XnCZaQke", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.isShown());

        Stand.openDrawer(main);
        // The add-camera button sits in the drawer, so the drawer is opened first; the tap both
        // closes it and starts the wizard.
        main.findViewById(R.id.btn_addcamera).performClick();
        assertTrue("the drawer closes", closed(main));
        assertEquals(WizardNewAddAiCam.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void helpMailsAnErrorReportWithTheAppsLog() throws Exception {
        Stand.cloud().putAccount("joy@example.com", "pw123456");
        Stand.camera("joy@example.com", "pw123456", "HLP0001", "Hall", "AiCam_2");
        // External storage is marked mounted before sign-in, since the report zip read below comes
        // from a file path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Stand.signedIn("joy@example.com", "pw123456");
        // The user leaves the live view once it is up, so its tunnel is hung up and logged.
        Stand.until("the live view's tunnel", () -> TunnelManager.getInstance().hasTunnel("HLP0001"));
        group(main, R.string.drawer_group_help);
        ListView list = (ListView) main.findViewById(R.id.listview_help);
        // The second help row starts the error report by mail.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent[] chooser = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polls for, as a lambda can only
        // capture effectively final locals.
        Stand.until("the mail chooser", () -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual mail intent in its EXTRA_INTENT extra.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@vendor.example", mail.getDataString());
        try (ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            // A Scanner delimited by \A returns the whole zip entry as one token.
            String report = new java.util.Scanner(zip.getInputStream(zip.getEntry("AiCam_app_error_report.txt")), "UTF-8").useDelimiter("\\A").next();
            assertTrue("the app's log from its start", report.contains("I/AiCam_Debug: [HangupTask] hangup : 0\n"));
            assertTrue("the phone's and app's versions", report.contains(" ----- APP version ----- \n2.0.73"));
        }
    }

    @Test
    public void cameraPlansAndPlanInfoComeFromTheCloud() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("ida@example.com", "pw123456");
        CloudDrive.Plan plan = cloud.drive.plan(cloud.addCamera("ida@example.com", "PLN0001", "Porch"));
        // Lifetime is in hours: 168 / 24 = 7, which the plan list shows as "7 days".
        plan.fileLifetime = "168";
        // The expiry date is expected on screen in month/day/year order.
        plan.expiredTime = "2031-04-05T10:00:00Z";
        Stand.camera("ida@example.com", "pw123456", "PLN0001", "Porch", "AiCam_2");
        MainActivity main = Stand.signedIn("ida@example.com", "pw123456");
        Stand.openDrawer(main);
        main.findViewById(R.id.txt_drawertab_planlist).performClick();
        Stand.until("the camera's plan", () -> Stand.texts(main).contains("7 days"));
        assertTrue(Stand.texts(main).containsAll(java.util.Arrays.asList("Porch", "04/05/2031")));

        group(main, R.string.drawer_group_planinfo);
        // The plan info group starts its own activity, so the fragment that group returns is not
        // used here.
        ShowPlaninfoActivity info = (ShowPlaninfoActivity) Stand.next("the plan info screen");
        WebView web = (WebView) info.findViewById(R.id.webview);
        Stand.until("the account portal", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://portal\\.camcloud\\.example/account\\?v=\\w+"));
    }

    // ---- the drawer as a user works it

    /** Chooses a drawer group, as a tap on its title, and returns the page it opened. */
    private static Fragment group(MainActivity main, int titleId) {
        Stand.openDrawer(main);
        // A group's position in the list equals its index in groupTitles, so the group is found by
        // its title string.
        int group = main.groupTitles.indexOf(main.getString(titleId));
        ExpandableListView list = main.menuItemsList;
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        assertTrue("the drawer closes", closed(main));
        return page(main);
    }

    /** Taps a row of the page's list and returns the activity it starts. */
    private static Intent row(MainActivity main, int listId, int position) {
        ListView list = (ListView) main.findViewById(listId);
        // getChildAt(position) assumes the row is laid out at that child index, i.e. the list has
        // not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        return started();
    }

    /** Lets the drawer's closing slide run to its end (its frames step as the screen draws). */
    private static boolean closed(MainActivity main) {
        // Drawing the decor view onto an off-screen bitmap stands in for the screen drawing, which
        // is what steps the slide.
        android.view.View screen = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // At most 40 steps of 20 ms each, 800 ms of looper time, stopping early once the drawer
        // reports closed.
        for (int frame = 0; frame < 40 && main.drawerLayout.isDrawerOpen(Gravity.START); frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        return !main.drawerLayout.isDrawerOpen(Gravity.START);
    }

    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Intent started() {
        // The condition holds at once; the call is made only so Stand.until's run of pending work
        // lets the click finish before the started intent is read.
        Stand.until("the click", () -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
