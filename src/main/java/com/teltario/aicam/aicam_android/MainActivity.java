/*
 * Runs the main screen: a navigation drawer with two switchable expandable lists (cameras and
 * storage plans) plus fixed menu groups, and a content area where fragments replace one another in
 * R.id.container. onCreate sends the user to WelcomeActivity when AiCamManager has no account;
 * otherwise it starts the folder, favorite, firmware and plan background tasks, builds the drawer,
 * fills the camera list and shows the first fragment. The tasks reply with Messages to the static
 * handler, which sorts them by what and arg1 into state updates on the shared AiCamManager, list
 * and adapter refreshes, error dialogs or the sign-out chain. Sign-out runs in order: RegpnsTask
 * with an empty token, its reply starts ProfileLoader.startLogout, and that reply resets the state
 * and opens LoginActivity. The static handler, adapters and drawer toggle are reassigned by each
 * new instance, so the latest MainActivity owns them.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ChildItem;
import com.teltario.aicam.aicam_android.Entity.DrawerListAdapter;
import com.teltario.aicam.aicam_android.task.CameraPlanFetcher;
import com.teltario.aicam.aicam_android.task.FavoriteFolderTask;
import com.teltario.aicam.aicam_android.task.FavoriteListTask;
import com.teltario.aicam.aicam_android.task.FirmwareInfoTask;
import com.teltario.aicam.aicam_android.task.FolderListFetcher;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.RegpnsTask;
import com.teltario.aicam.aicam_android.support.CameraCommand;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private final Context context = this;
    private Bundle arguments;
    /**
     * Shared app state singleton, assigned in onCreate; every handler case and drawer action reads
     * and writes the device maps and selection through it.
     */
    private AiCamManager appState = null;

    /**
     * Holds the activity only weakly, so a message still queued from a background task does not
     * keep a finished activity in memory.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<Context> activityRef;

        public MessageHandler(Context context) {
            activityRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The local variable keeps the activity strongly reachable for the rest of this call,
            // so the helper methods can fetch it again from the weak reference and get the same
            // object.
            MainActivity activity = (MainActivity) activityRef.get();
            // A finishing activity drops every reply, because the no-account path in onCreate
            // finishes without binding the drawer views that the helpers use.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // what picks the reply family and arg1 picks the case inside it; unknown what values
            // are ignored without logging.
            switch (msg.what) {
                case 1002:
                    handleCameraMessage(msg);
                    break;
                case 1003:
                    handleAwsMessage(msg);
                    break;
                case 1004:
                    handleDmMessage(msg);
                    break;
                case 1005:
                    handleLoadingMessage(msg);
                    break;
                default:
                    break;
            }
        }

        private void handleCameraMessage(Message msg) {
            MainActivity activity = (MainActivity) activityRef.get();
            switch (msg.arg1) {
                // Both codes go to the CameraCommand singleton; setUid runs first, so the camera
                // folder name (empty when the key is absent) is already in place when
                // handleResponse reads the message.
                case 10021:
                case 10022:
                    CameraCommand command = CameraCommand.getInstance();
                    command.setUid(msg.getData().getString("targetCamFolderName", ""));
                    command.handleResponse(msg);
                    break;
                case 10024:
                    // Both share codes are copied into shareCodeMap under their own keys; a key
                    // missing from the bundle is stored as the empty string default.
                    if (msg.getData().getString("AiCam", "") != null)
                        activity.appState.shareCodeMap.put("AiCam", msg.getData().getString("AiCam", ""));
                    if (msg.getData().getString("AiCam_2", "") != null)
                        activity.appState.shareCodeMap.put("AiCam_2", msg.getData().getString("AiCam_2", ""));
                    break;
                case 100213:
                    // The drawer is unlocked only when a camera-list refresh is in progress, which
                    // isProgressVisible detects from the spinner.
                    if (activity.isProgressVisible()) {
                        // Revert UI to enabled.
                        activity.setMenuClickable(true);
                        activity.firstMenuItem.setVisibility(View.VISIBLE);
                        activity.refreshProgressBar.setVisibility(View.INVISIBLE);
                    }

                    if (activity.progressDialog != null)
                        activity.progressDialog.dismiss();

                    // alertDialog is created in onCreate before the handler exists, so it is never
                    // null here; a dialog already on screen is closed before its replacement is
                    // shown.
                    if (activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                    }

                    activity.alertDialog = new AlertDialog.Builder(activity).create();
                    activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_caexception));
                    activity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alertdialog_btn_ok),
                            activity.dialogClickListener);
                    activity.alertDialog.show();
                default:
                    break;
            }
        }

        private void handleAwsMessage(Message msg) {
            MainActivity activity = (MainActivity) activityRef.get();
            switch (msg.arg1) {
                case 10033:
                    // Favorite-list fetch runs only when a device is pending; this handler object
                    // is passed in, so its reply comes back through handleMessage.
                    if (activity.appState.pendingDeviceId != null)
                        (new FavoriteListTask(this, activity.appState.pendingDeviceId,
                                2, 1, 0, 0)).start();
                    break;
                case 100321:
                    // loadPlanList appends rows to the plan group, and only runs when at least one
                    // plan entity exists.
                    if (activity.appState.deviceEntityMap.size() > 0) {
                        activity.loadPlanList();
                    }
                    // The event list reads its camera's folder kind from these plans.
                    Fragment events = activity.getSupportFragmentManager().findFragmentByTag("PlaybackAlertFragment");
                    // The cast runs only when the tagged fragment exists and has the expected
                    // type, so a missing event list is skipped.
                    if (events instanceof PlaybackAlertFragment)
                        ((PlaybackAlertFragment) events).onPlansLoaded();
                    break;
                default:
                    // Any other AWS reply is only logged, with the activity's class name as
                    // prefix.
                    Log.i("AiCam_Debug", "[" + activity.getClass().getSimpleName() + "] handleAWSAPI: " + msg.arg1);
                    break;
            }
        }

        private void handleDmMessage(Message msg) {
            MainActivity activity = (MainActivity) activityRef.get();
            // Cases that break fall through to the UI unlock after the switch; cases that return
            // skip it, either because the activity is leaving or because nothing was pending.
            switch (msg.arg1) {
                case 100410:
                    break;
                // The sign-out's push unregistration replied (done or refused): end the session.
                case 10043:
                case 10044:
                    (new ProfileLoader(handler)).startLogout();
                    return;
                case 100411:
                    if (activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    // State is reset before LoginActivity starts, and finishing takes this
                    // activity off the back stack.
                    activity.appState.reset();
                    Intent intent = new Intent();
                    intent.setClass(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                case 10049:
                    // The device maps are rebuilt from the bundle first, so the check below sees
                    // the refreshed camera set.
                    activity.appState.updateDeviceList(msg.getData());
                    // Check if the current camera has been removed.
                    if (!activity.appState.deviceInfoMap.containsKey(activity.appState.currentDeviceKey)) {
                        // restartActivity picks another camera and relaunches, so the unlock below
                        // is skipped for this closing instance.
                        activity.restartActivity();
                        return;
                    } else {
                        // The camera group is rebuilt from the new device map, then both adapters
                        // redraw.
                        activity.loadCameraList();
                        refreshAdapters();
                    }
                    break;
                default:
                    Log.i("AiCam_Debug", "[" + activity.getClass().getSimpleName() + "] handleDMAPI: " + msg.arg1);
                    return;
            }
            // Revert UI to enabled.
            activity.setMenuClickable(true);
            activity.firstMenuItem.setVisibility(View.VISIBLE);
            // secondMenuItem stays hidden: a refresh starts only from the camera tab, so that tab
            // is the one shown again.
            activity.refreshProgressBar.setVisibility(View.INVISIBLE);
        }

        private void handleLoadingMessage(Message msg) {
            MainActivity activity = (MainActivity) activityRef.get();
            // Posted by the camera tab just before ProfileLoader.startListProfile, so the tabs
            // cannot switch while the list is reloading; the spinner shown here is the flag
            // isProgressVisible reads.
            if (msg.arg1 == 10056) {
                // Disable UI before refreshing camera list.
                activity.setMenuClickable(false);
                activity.firstMenuItem.setVisibility(View.INVISIBLE);
                activity.secondMenuItem.setVisibility(View.INVISIBLE);
                activity.refreshProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Container of the camera list; the tab handlers show it or secondMenuItem, the plan list
     * container, never both.
     */
    public LinearLayout firstMenuItem;
    public LinearLayout secondMenuItem;
    private ProgressBar refreshProgressBar;

    public ExpandableListView menuItemsList;
    /**
     * Group header strings in display order; childItems is keyed by these same strings, and the
     * adapter gets these same collections, so editing a child list and notifying the adapter
     * updates the drawer.
     */
    public List<String> groupTitles;
    public HashMap<String, List<ChildItem>> childItems;
    // Storage plan list components
    public ExpandableListView storagePlanList;
    public List<String> planGroupTitles;
    public HashMap<String, List<ChildItem>> planChildItems;
    /**
     * Static so refreshAdapters can be called without an instance; both are null until
     * setupDrawerGroups and setupStoragePlanGroups have run.
     */
    public static DrawerListAdapter cameraListAdapter;
    public static DrawerListAdapter planListAdapter;

    // Dialogs
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    private DialogInterface.OnClickListener dialogClickListener;

    public DrawerLayout drawerLayout;
    public static ActionBarDrawerToggle drawerToggle;
    /**
     * restartActivity clears this so the finishing instance's onDestroy leaves alone the static
     * drawerToggle, which the new instance has reassigned.
     */
    public static boolean drawerToggleActive = true;

    public Toolbar toolbar;
    public NavigationView navigationView;

    public TextView planListTab;
    public ConstraintLayout camListTab;
    public TextView camListTextTab;
    public ImageView camListRefreshIcon;
    public TextView userAccountText;

    private ExpandableListView.OnGroupClickListener groupClickListener;
    /**
     * Replaced by each onCreate; background tasks and adapters keep the reference they were built
     * with.
     */
    public static Handler handler;

    private boolean isProgressVisible() {
        return refreshProgressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Any progress dialog is closed first so the confirmation is not hidden behind it; Yes starts
     * logout, No uses the shared listener.
     */
    private void showLogoutDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.alertdialog_msg_logout_confirm));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_no),
                dialogClickListener);
        alertDialog.show();
    }

    /**
     * A result of 0 is the library's success code; for other codes a dialog is shown only when the
     * user can resolve the error, and false is returned either way.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                // onActivityResult acts only on request code 0, so the return from this dialog,
                // code 9000, triggers nothing here.
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    private void logout() {
        // The progress dialog stays up through the sign-out chain and is dismissed when reply
        // 100411 arrives.
        progressDialog = ProgressDialog.show(this,
                getString(R.string.progressdialog_title_logout),
                getString(R.string.progressdialog_msg_logout));
        // Make the final logout request.
        appState.serverHost = null;
        // The push token is dropped first: the session it needs ends once that reply comes.
        RegpnsTask reg = new RegpnsTask(handler, "");
        reg.start();
    }

    private void restartActivity() {
        // Select the previously used camera, or else the last one in the list.
        ArrayList<String> deviceIdList = new ArrayList<>(appState.deviceInfoMap.keySet());
        // Walks the devices and stops at the one that matches preCamDeviceId. With no match, the
        // last key in iteration order stays selected. HashMap order is not stable, so "last" is
        // arbitrary. An empty map clears the selected camera name.
        appState.lastDeviceName = "";
        // Example: keys a, b, c with preCamDeviceId equal to b's device id stop the loop at b;
        // with no match c is left selected.
        for (String deviceId : deviceIdList) {
            appState.currentDeviceKey = deviceId;
            appState.lastDeviceName = appState.deviceInfoMap.get(deviceId).getName();
            appState.lastDeviceId = appState.deviceInfoMap.get(deviceId).getDeviceId();
            if (appState.lastDeviceId.equals(appState.preCamDeviceId))
                break;
        }

        // The new instance reads currentDeviceKey and lastDeviceName in its own loadFragment, so
        // those fields must be set before it starts.
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // Finish the current activity.
        drawerToggleActive = false;
        // The static toggle still points at this instance's toolbar, so its navigation click
        // listener is cleared before finishing.
        drawerToggle.setToolbarNavigationClickListener(null);
        finish();
    }

    /**
     * Camera-list refresh locks all three tab views so the drawer cannot switch lists mid-load.
     */
    private void setMenuClickable(boolean Clickable){
        planListTab.setClickable(Clickable);
        camListTextTab.setClickable(Clickable);
        camListTab.setClickable(Clickable);
    }

    // Load the default fragment at the start of the activity.
    private void loadFragment() {
        Fragment fragment = null;
        Class fragmentClass = null;
        String fragmentTitle = "";

        // Special case: An explicit fragment is specified.
        if (arguments != null && arguments.getString("fragmentClass", null) != null) {
            String fragmentName = arguments.getString("fragmentClass", null);
            switch (fragmentName) {
                case "AdvSettingFragment":
                    fragmentClass = AdvancedSettingFragment2.class;
                    fragmentTitle = appState.lastDeviceName;
                    saveCameraId(appState.lastDeviceId);
                    break;
                default:
                    break;
            }
        }
        else {
            // If the user has no camera in his/her account, load "Add your first camera" page.
            if (appState.lastDeviceName.length() <= 0) {
                fragmentClass = AddCamHintFragment.class;
            } else {
                // Requires currentDeviceKey to be a key of deviceInfoMap whenever a camera name is
                // set.
                String currentCamMode = appState.deviceInfoMap.get(appState.currentDeviceKey).getAwsStatus();
                // No paired share code ("empty", an own camera) chooses LiveviewFragment and a share
                // code chooses LiveViewFragment. The two class names differ only in letter case.
                fragmentClass = currentCamMode.equals("empty") ? LiveviewFragment.class :
                        LiveViewFragment.class;
                fragmentTitle = appState.lastDeviceName;
                saveCameraId(appState.lastDeviceId);
            }
        }

        try {
            // newInstance needs a public no-argument constructor; any failure is printed and
            // leaves fragment null.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fragment != null) {
            // For the add-camera hint the title stays the empty string set above.
            setTitle(fragmentTitle);
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.container, fragment);
            fragmentManager.commit();
        }
    }

    /**
     * Stores the id under "pre_CamDeviceID"; apply writes to disk in the background and does not
     * report failure.
     */
    private void saveCameraId(String deviceId) {
        SharedPreferences.Editor prefEditor = appState.prefs.edit();
        prefEditor.putString("pre_CamDeviceID", deviceId);
        prefEditor.apply();
    }

    /**
     * Both adapters must exist, so callers run only after the drawer setup in onCreate.
     */
    public static void refreshAdapters() {
        cameraListAdapter.notifyDataSetChanged();
        planListAdapter.notifyDataSetChanged();
    }

    public boolean onChildMenuSelected(int itemType, String childTitle, int groupPosition, int childPosition) {
        Fragment fragment = null;
        Class fragmentClass = null;

        // Camera rows are built with type 11 and plan rows with 21; types other than 11, 12 and 13
        // leave fragmentClass null, newInstance throws and is caught, and only the drawer close
        // and refresh below still run.
        switch (itemType) {
            case 11:
                appState.lastDeviceName = childTitle;
                // The row is found through the group title and then the child position, and its
                // device key becomes the selected camera.
                String groupTitle = groupTitles.get(groupPosition);
                ChildItem childItem = childItems.get(groupTitle).get(childPosition);
                appState.currentDeviceKey = childItem.getDeviceKey();
                appState.lastDeviceId = appState.deviceInfoMap.get(appState.currentDeviceKey).getDeviceId();
                String currentCamMode = appState.deviceInfoMap.get(appState.currentDeviceKey).getAwsStatus();
                fragmentClass = currentCamMode.equals("empty") ? LiveviewFragment.class : LiveViewFragment.class;
                // Remembers the chosen camera under the same key loadFragment uses.
                saveCameraId(appState.lastDeviceId);
                break;
            case 12:
                fragmentClass = SettingListFragment2.class;
                break;
            case 13:
                fragmentClass = FavoriteFragment.class;
                break;
            default:
                break;
        }

        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fragment != null) {
            // The title is the row text passed in, which for a camera row is its name.
            setTitle(childTitle);
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.container, fragment);
            fragmentManager.commit();
        }

        // Closes the drawer and redraws both lists whether or not a fragment was swapped in;
        // always reports the click as handled.
        drawerLayout.closeDrawer(Gravity.START);
        refreshAdapters();
        return true;
    }

    // Load the storage plans into the plan list.
    public void loadPlanList() {
        ArrayList<String> planIdList = new ArrayList<>(appState.deviceEntityMap.keySet());
        List<ChildItem> list;
        ChildItem child;
        String planDetail = "";
        int planDays = 0;
        String expiredDate = "";
        for (Iterator<String> iterator = planIdList.iterator(); iterator.hasNext(); ) {
            String plan = iterator.next();
            // Plans whose key has no camera in deviceInfoMap are skipped, so only plans for known
            // cameras are listed.
            if (!appState.deviceInfoMap.containsKey(plan)) continue;
            try {
                // Plan length is shown in whole days by integer division: "100" hours gives 4 and
                // "23" gives 0; a value that does not parse also gives 0.
                planDays = Integer.parseInt(appState.deviceEntityMap.get(plan).getPlanHours()) / 24;
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + MainActivity.class.getSimpleName() + "] " + e.toString());
                planDays = 0;
            }
            planDetail = String.valueOf(planDays) + getString(R.string.drawer_cameraplan_planunit);
            // A lifetime flag of "1" shows the lifetime label instead of a date.
            if (appState.deviceEntityMap.get(plan).getLifetime().equals("1"))
                expiredDate = getString(R.string.drawer_cameraplan_lifetime);
            else {
                expiredDate = "--";
                // Only values longer than ten characters are reformatted; "YYYY-MM-DDxxx" becomes
                // "MM/DD/YYYY", while ten characters or fewer keep "--".
                if (appState.deviceEntityMap.get(plan).getExpireDate().length() > 10) {
                    try {
                        expiredDate = appState.deviceEntityMap.get(plan).getExpireDate().substring(0, 10);
                        // If the split finds too few parts, the exception is logged and
                        // expiredDate keeps the ten-character substring assigned just above.
                        expiredDate = expiredDate.split("-")[1] + "/" + expiredDate.split("-")[2] + "/" + expiredDate.split("-")[0];
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + MainActivity.class.getSimpleName() + "] " + e.toString());
                    }
                }
            }
            // Every plan goes into the camera-plan group; that list is not cleared here, so each
            // call adds to what is already there.
            list = this.planChildItems.get(getString(R.string.drawer_group_cameraplan));
            // Plan rows carry item type 21 and the camera's folder name from awsFoldernameMap.
            child = new ChildItem(plan, 21, true, plan, this.appState.awsFoldernameMap.get(plan), planDetail, expiredDate);
            list.add(child);
        }
        planListAdapter.notifyDataSetChanged();
    }

    // Load the cameras into the camera list.
    public void loadCameraList() {
        // One row per device, in the key order of the map, each holding its device key for later
        // lookups.
        ArrayList<String> deviceIdList = new ArrayList<>(appState.deviceInfoMap.keySet());

        List<ChildItem> list;
        ChildItem child;

        list = this.childItems.get(getString(R.string.drawer_group_cameralist));
        // Clearing first makes a second call rebuild the group rather than duplicate rows.
        list.clear(); // clear items
        for (String deviceId : deviceIdList) {
            String camName = appState.deviceInfoMap.get(deviceId).getName();

            child = new ChildItem(camName, 11, true, deviceId);
            list.add(child);
        }
        cameraListAdapter.notifyDataSetChanged();
        // Re-expands the camera group after the data change so new rows stay visible.
        menuItemsList.expandGroup(0);
    }

    // Method to display the section headers and list items.
    public void setupDrawerGroups() {
        // New maps and lists replace the old ones, and a new adapter is built on them, so the
        // drawer is rebuilt from scratch.
        childItems = new HashMap<>();

        // Setup group headers
        groupTitles = new ArrayList<>();
        groupTitles.add(getString(R.string.drawer_group_cameralist));
        groupTitles.add(getString(R.string.drawer_group_generalsetting));
        groupTitles.add(getString(R.string.drawer_group_favorite));
        groupTitles.add(getString(R.string.drawer_group_help));
        groupTitles.add(getString(R.string.drawer_group_about));
        groupTitles.add(getString(R.string.drawer_group_planinfo));
        // Seven groups; only indices 0 to 5 are expanded below, so the last one starts collapsed.
        groupTitles.add(getString(R.string.drawer_group_iotsetting));

        // Setup child items
        childItems.put(getString(R.string.drawer_group_cameralist), new ArrayList<ChildItem>());
        childItems.put(getString(R.string.drawer_group_generalsetting), new ArrayList<ChildItem>());
        childItems.put(getString(R.string.drawer_group_favorite), new ArrayList<ChildItem>());
        childItems.put(getString(R.string.drawer_group_help), new ArrayList<ChildItem>());
        childItems.put(getString(R.string.drawer_group_about), new ArrayList<ChildItem>());
        childItems.put(getString(R.string.drawer_group_planinfo), new ArrayList<ChildItem>());
        childItems.put(getString(R.string.drawer_group_iotsetting), new ArrayList<ChildItem>());

        // The adapter gets the static handler and the same title and child collections this
        // activity edits later.
        cameraListAdapter = new DrawerListAdapter(this, handler, groupTitles, childItems);
        menuItemsList.setAdapter(cameraListAdapter);
        // groupClickListener must already be assigned, which onCreate does before calling this
        // method.
        this.menuItemsList.setOnGroupClickListener(groupClickListener);
        menuItemsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                MainActivity activity = MainActivity.this;
                String groupTitle = activity.groupTitles.get(groupPosition);
                // The row text is looked up from deviceInfoMap through the row's device key, not
                // taken from the row itself, so it follows renames.
                ChildItem item = activity.childItems.get(groupTitle).get(childPosition);
                String childTitle = activity.appState.deviceInfoMap.get(item.getDeviceKey()).getName();
                activity.onChildMenuSelected(item.getItemType(), childTitle, groupPosition, childPosition);
                // Returning false leaves the list's own click handling in place after the fragment
                // swap.
                return false;
            }
        });

        this.menuItemsList.expandGroup(0);
        this.menuItemsList.expandGroup(1);
        this.menuItemsList.expandGroup(2);
        this.menuItemsList.expandGroup(3);
        this.menuItemsList.expandGroup(4);
        this.menuItemsList.expandGroup(5);
    }

    public void setupStoragePlanGroups() {
        // Same layout as the camera drawer, with the plan group at index 0 and no sixth group
        // after the plan info entry.
        planChildItems = new HashMap<>();

        // Setup group headers
        planGroupTitles = new ArrayList<>();
        planGroupTitles.add(getString(R.string.drawer_group_cameraplan));
        planGroupTitles.add(getString(R.string.drawer_group_generalsetting));
        planGroupTitles.add(getString(R.string.drawer_group_favorite));
        planGroupTitles.add(getString(R.string.drawer_group_help));
        planGroupTitles.add(getString(R.string.drawer_group_about));
        planGroupTitles.add(getString(R.string.drawer_group_planinfo));

        // Setup child items
        planChildItems.put(getString(R.string.drawer_group_cameraplan), new ArrayList<ChildItem>());
        planChildItems.put(getString(R.string.drawer_group_generalsetting), new ArrayList<ChildItem>());
        planChildItems.put(getString(R.string.drawer_group_favorite), new ArrayList<ChildItem>());
        planChildItems.put(getString(R.string.drawer_group_help), new ArrayList<ChildItem>());
        planChildItems.put(getString(R.string.drawer_group_about), new ArrayList<ChildItem>());
        planChildItems.put(getString(R.string.drawer_group_planinfo), new ArrayList<ChildItem>());

        planListAdapter = new DrawerListAdapter(this, handler, planGroupTitles, planChildItems);
        storagePlanList.setAdapter(planListAdapter);
        // The shared listener reads titles from menuItemsList's adapter; groups 1 to 5 hold the
        // same titles in both lists, and both index-0 groups are ignored by the listener, so
        // plan-list clicks resolve to the right entry.
        this.storagePlanList.setOnGroupClickListener(groupClickListener);

        this.storagePlanList.expandGroup(0);
        this.storagePlanList.expandGroup(1);
        this.storagePlanList.expandGroup(2);
        this.storagePlanList.expandGroup(3);
        this.storagePlanList.expandGroup(4);
        this.storagePlanList.expandGroup(5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 starts sign-out; other codes, including the Play services dialog's 9000,
        // are ignored.
        if (requestCode == 0) {
            logout();
        }
    }

    @Override
    public void onBackPressed() {
        // Closing the drawer takes priority; the add-camera and change-password buttons call this
        // to close it, since they are only reachable with the drawer open.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Setup ToolBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup the navigation drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is stored in a static field, so onOptionsItemSelected and restartActivity
        // reach the toggle of the latest instance.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        arguments = getIntent().getExtras();
        appState = AiCamManager.getInstance();
        // Created before any message can arrive, so every handler case and the permission callback
        // can call isShowing without a null check.
        alertDialog = new AlertDialog.Builder(this).create();
        refreshProgressBar = (ProgressBar) findViewById(R.id.progressBar_regreshdrawer);

        // The handler must exist before the tasks and adapters below, since each of them captures
        // the static field when constructed.
        handler = new MessageHandler(this);

        // Without an account the rest of setup is skipped; the drawer views stay unbound and the
        // finishing check in handleMessage drops any replies.
        if (appState.account == null) {
            Intent intent = new Intent();
            intent.setClass(context, WelcomeActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        else {
            // Request storage access.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            // Fetch folder list.
            FolderListFetcher folder = new FolderListFetcher(handler);
            // Each task below receives the handler and delivers its result as a Message to
            // MessageHandler.
            folder.startFolderSync();

            // Fetch favorite list.
            FavoriteFolderTask favoriteTask = new FavoriteFolderTask(handler, "AicamFavorite", 1);
            favoriteTask.start();

            // Get Firmware version
            FirmwareInfoTask FirmwareTask = new FirmwareInfoTask(handler,
                    "http://download.example/pub/LiveUpdate/Release/Wireless/wlan_update_v2.zip");
            FirmwareTask.start();

            // Fetch wizard camera list.
            CameraPlanFetcher wizard = new CameraPlanFetcher(handler);
            wizard.start();

            firstMenuItem = (LinearLayout) findViewById(R.id.first_menu_item);
            secondMenuItem = (LinearLayout)findViewById(R.id.second_menu_item);
            planListTab = (TextView) findViewById(R.id.txt_drawertab_planlist);
            camListTextTab = (TextView) findViewById(R.id.txt_drawertab_camlist);
            camListTab = (ConstraintLayout) findViewById(R.id.layout_drawertab_camlist);
            camListRefreshIcon = (ImageView) findViewById(R.id.img_drawertab_camlist_refresh);

            planListTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only acts when the plan list is hidden, so tapping the active plan tab does
                    // nothing.
                    if (secondMenuItem.getVisibility() != View.VISIBLE) {
                        firstMenuItem.setVisibility(View.INVISIBLE);
                        secondMenuItem.setVisibility(View.VISIBLE);
                        planListTab.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.all_blue));
                        planListTab.setBackgroundColor(Color.TRANSPARENT);
                        camListTextTab.setTextColor(Color.WHITE);
                        camListRefreshIcon.setVisibility(View.INVISIBLE);
                        camListTab.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.newaddcamera_wizard_resetpage_textcolor_gray));
                    }
                }
            });


            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the already active camera tab refreshes instead of switching: the
                    // lock message goes out first, then the profile list request.
                    if (firstMenuItem.getVisibility() == View.VISIBLE) {
                        Message msg = Message.obtain();
                        msg.what = 1005;
                        msg.arg1 = 10056;
                        handler.sendMessage(msg);
                        // Refresh the camera list.
                        ProfileLoader profile = new ProfileLoader(handler);
                        profile.startListProfile();
                    } else {
                        // Otherwise switches back to the camera list and restores its tab styling
                        // and refresh icon.
                        firstMenuItem.setVisibility(View.VISIBLE);
                        secondMenuItem.setVisibility(View.INVISIBLE);
                        camListTextTab.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.all_blue));
                        camListRefreshIcon.setVisibility(View.VISIBLE);
                        camListTab.setBackgroundColor(Color.TRANSPARENT);
                        planListTab.setTextColor(Color.WHITE);
                        planListTab.setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.newaddcamera_wizard_resetpage_textcolor_gray));
                    }
                }
            };

            //Toggle camera list/plan list
            camListTab.setOnClickListener(ocl);
            camListTextTab.setOnClickListener(ocl);

            userAccountText = (TextView) findViewById(R.id.header_userAccount);
            // Shows the signed-in account in the drawer header.
            userAccountText.setText(appState.account);

            // Add camera.
            ImageButton addCameraBtn = (ImageButton) findViewById(R.id.btn_addcamera);
            addCameraBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCollector.getInstance().addActivity(MainActivity.this);
                    // Go to camera setup wizard.
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, WizardNewAddAiCam.class);
                    startActivity(intent);
                    // Closes the drawer behind the wizard.
                    onBackPressed();
                }
            });

            // Change password.
            TextView changePwd = (TextView) findViewById(R.id.txt_changepwd);
            changePwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = null;
                    Class fragmentClazz = ChangePasswordFragment.class;
                    try {
                        // A failed instantiation is printed and only the drawer close below runs.
                        fragment = (Fragment)fragmentClazz.newInstance();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (fragment != null) {
                        String title = getString(R.string.drawer_btn_changepassword);
                        setTitle(title);
                        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                        fragmentManager.replace(R.id.container, fragment);
                        fragmentManager.commit();
                    }
                    // Closes the drawer after the swap.
                    onBackPressed();
                }
            });

            // Logout.
            TextView logoutBtn = (TextView) findViewById(R.id.txt_logout);
            logoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogoutDialog();
                }
            });

            groupClickListener = new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    // Titles always come from the camera drawer's adapter, even when the click
                    // came from the plan list; see setupStoragePlanGroups.
                    ExpandableListAdapter adapter = menuItemsList.getExpandableListAdapter();
                    String groupTitle = (String) adapter.getGroup(groupPosition);
                    // Camera-list and camera-plan headers do nothing, and the drawer stays open
                    // for them.
                    if (!groupTitle.equals(getResources().getString(R.string.drawer_group_cameralist))
                            && !groupTitle.equals(getResources().getString(R.string.drawer_group_cameraplan))) {
                        // Plan info opens a separate activity rather than a fragment.
                        if(groupTitle.equals(getResources().getString(R.string.drawer_group_planinfo))) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, ShowPlaninfoActivity.class);
                            startActivity(intent);
                        }
                        else{
                            try {
                                Fragment fragment = null;
                                Class fragmentClazz = null;
                                if (groupTitle.equals(getResources().getString(R.string.drawer_group_generalsetting))) {
                                    fragmentClazz = SettingListFragment2.class;
                                } else if (groupTitle.equals(getResources().getString(R.string.drawer_group_iotsetting))) {
                                    fragmentClazz = IftttFragment.class;
                                } else if (groupTitle.equals(getResources().getString(R.string.drawer_group_favorite))) {
                                    fragmentClazz = FavoriteFragment.class;
                                } else if (groupTitle.equals(getResources().getString(R.string.drawer_group_help))) {
                                    fragmentClazz = HelpFragment.class;
                                } else if (groupTitle.equals(getResources().getString(R.string.drawer_group_about))) {
                                    fragmentClazz = AboutFragment.class;
                                }

                                // A title with no match leaves fragmentClazz null and nothing is
                                // swapped, but the drawer still closes.
                                if (fragmentClazz != null) {
                                    fragment = (Fragment) fragmentClazz.newInstance();
                                }

                                if (fragment != null) {
                                    setTitle(groupTitle);
                                    FragmentManager FM = getSupportFragmentManager();
                                    FragmentTransaction FT = FM.beginTransaction();
                                    FT.replace(R.id.container, fragment);

                                    FT.commit();
                                    // After the new fragment is queued, any tagged event list is
                                    // removed in a second transaction, which is allowed to commit
                                    // after state is saved.
                                    Fragment fg = FM.findFragmentByTag("PlaybackAlertFragment");
                                    if (fg != null) {
                                        FT = FM.beginTransaction();
                                        FT.remove(fg);
                                        FT.commitAllowingStateLoss();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        drawerLayout.closeDrawer(Gravity.START);
                        refreshAdapters();
                    }
                    // Returning true consumes the click, so tapping a header never expands or
                    // collapses it.
                    return true;
                }
            };

            // Register camera list.
            menuItemsList = (ExpandableListView) findViewById(R.id.lst_menu_items);
            menuItemsList.setVerticalScrollBarEnabled(false);
            menuItemsList.setHorizontalScrollBarEnabled(false);

            // Register storage plan list.
            storagePlanList = (ExpandableListView) findViewById(R.id.lst_menu_storageplan);
            storagePlanList.setVerticalScrollBarEnabled(false);
            storagePlanList.setHorizontalScrollBarEnabled(false);

            // Both drawers are set up before loadCameraList, which needs the camera group list and
            // cameraListAdapter.
            setupDrawerGroups();
            setupStoragePlanGroups();

            loadCameraList();
            // The first fragment is chosen from appState, so it does not depend on the rows just
            // built.
            loadFragment();

            // Token fetch and push registration start only when Play services are available.
            if (checkPlayServices()) {
                // Firebase initialization.
                MyFirebaseInstanceIDService.fetchToken();
                startService(new Intent(this, RegistrationIntentService.class));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean-up if needed.
        if (drawerToggleActive) {
            drawerLayout.removeDrawerListener(drawerToggle);
            drawerLayout = null;
            drawerToggle = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is null after onDestroy, and then the call falls through to the default
        // handling.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handle storage access request result.
        if (requestCode == 2) {
            // An empty result array, as when the request is cancelled, shows nothing; only a
            // denial shows the storage warning.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setMessage(getString(R.string.alertdialog_msg_request_storage_cache_fail));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                        dialogClickListener);
                alertDialog.show();
            }
        }
    }
}
