/*
 * Shows and edits the account-sharing settings of the current device: two switches, a list of
 * member e-mail addresses that can each be removed, and a row for adding a member. On activity
 * creation it shows a progress dialog and starts SharedCodeFetcher. ShareAccountHandler receives
 * that result, records the sharing code and the allow switch, then starts ShareUserListFetcher,
 * whose result fills memberList and rebuilds the rows. Switch listeners, dialogs and handler
 * callbacks all change the shared fields and settingItems, then rebuild the rows and notify the
 * adapter. Leaving compares the state with the DeviceInfo stored under
 * dataManager.currentDeviceKey and opens AdvancedSettingFragment with or without the edited list.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.fondesa.recyclerviewdivider.manager.visibility.VisibilityManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.ActionItem;
import com.teltario.aicam.aicam_android.Entity.AddItem;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.Entity.settings.PositionClickListener;
import com.teltario.aicam.aicam_android.Entity.MemberEntity;
import com.teltario.aicam.aicam_android.Entity.ScheduleAdapter;
import com.teltario.aicam.aicam_android.Entity.SwitchItem;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;
import com.teltario.aicam.aicam_android.task.ShareUserListFetcher;
import com.teltario.aicam.aicam_android.task.SharedCodeFetcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class ShareAccountFragment extends android.support.v4.app.Fragment
{
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Reused by showSettingFailDialog; the handler's no-internet and certificate-error paths
     * replace it with a freshly built dialog.
     */
    protected android.support.v7.app.AlertDialog alertDialog;
    protected ProgressDialog progressDialog;
    /**
     * Backing list of the RecyclerView adapter; every rebuild clears it and fills it again in
     * place, so the adapter keeps the same list reference and only needs notifyDataSetChanged.
     */
    private List<ActionItem> settingItems;
    private Handler messageHandler;

    private RecyclerView recyclerView;
    /**
     * Set true when the sharing-code request succeeds and false when it fails.
     */
    private boolean awsShareReady;
    private AiCamManager dataManager = null;

    // enable member list.
    private boolean shareAccountEnabled = false;
    /**
     * Starts false; handleAwsShareCode overwrites it with the outcome of the sharing-code request
     * before the member list is fetched.
     */
    private boolean allowAwsEnabled = false;
    /**
     * Recorded in onMemberListLoaded before device tags are merged in, and passed on to
     * AdvancedSettingFragment when leaving with changes.
     */
    private boolean memberListInitiallyEmpty = true;
    /**
     * E-mail addresses of the members being edited; filled from the server list, from device tags
     * when sharing is off, and by the add dialog.
     */
    private ArrayList<CharSequence> memberList = new ArrayList<>();

    private String awsShareCode = "";

    /**
     * Stores the section number in the fragment arguments, so it survives when the framework
     * recreates the fragment.
     */
    public static ShareAccountFragment newInstance(int sectionNumber) {
        ShareAccountFragment fragment = new ShareAccountFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Swallows the back key's ACTION_DOWN and calls goBack on the matching release, so one press
     * leads to one navigation. The release itself is still reported as unhandled.
     */
    private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if(keyCode == KeyEvent.KEYCODE_BACK){
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    return true;  // Capture Event
                }else{
                    goBack();
                }
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer toggle is a static on MainActivity and may not exist yet. Here the drawer
        // icon is replaced by a back arrow that leads through goBack.
        if(MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        // Without this, onOptionsItemSelected would not receive the toolbar home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settinglist, container, false);

        recyclerView = view.findViewById(R.id.recycler_view_led);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root view must be focusable and focused to receive key events for backKeyListener.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(backKeyListener);
        }

        dataManager=AiCamManager.getInstance();

        alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();

        // The handler holds only a weak reference, so queued network results do not keep this
        // fragment alive.
        messageHandler = new ShareAccountHandler(this);

        // Prepare settings items for recycler-view.
        settingItems = new ArrayList<>();
        buildSettingItems();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(new ScheduleAdapter(getActivity(), settingItems));

        RecyclerViewDivider.Builder itemDecoration = RecyclerViewDivider.with(getActivity());
        // Divider thickness is half a dp and the margin is 16 dp; the int cast drops any
        // fractional pixel result.
        itemDecoration.size((int)AiCamManager.dpToPx(Float.valueOf("0.5"), getActivity()));
        itemDecoration.marginSize((int)AiCamManager.dpToPx(16f, getActivity()));
        // View types 0 and 1 get one visibility value and every other view type gets a different
        // one, so dividers differ between those rows and the rest.
        itemDecoration.visibilityManager(new VisibilityManager() {
            @Override
            public int itemVisibility(int position, int viewType) {
                switch (viewType){
                    case 0:
                    case 1:
                        return 3;

                    default:
                        return 1;
                }
            }
        });

        itemDecoration.hideLastDivider();
        itemDecoration.build().addTo(recyclerView);

        // The dialog stays up until the member list arrives or a failure path dismisses it.
        showProgressDialog();
        // Fetch Aws sharing code.
        new SharedCodeFetcher(messageHandler).start();
    }

    /**
     * Row order is fixed: share-account switch, allow switch, member-list header, one row per
     * member, then the add row. It reads memberList directly, while buildSettingItemsFrom takes
     * the list as a parameter and produces the same rows.
     */
    private void buildSettingItems(){
        SwitchItem shareAccountItem = new SwitchItem(getString(R.string.advsetting_shareaccount), 2, shareAccountEnabled);
        shareAccountItem.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shareAccountEnabled = isChecked;
                // Switching sharing off writes the current members into the device tags at once,
                // so they are kept while the list is hidden.
                if(!shareAccountEnabled) {
                    saveMemberList();
                }
            }
        });

        settingItems.add(shareAccountItem);

        SwitchItem allowAwsShareItem = new SwitchItem(getString(R.string.advsetting_shareaccount_allowaws), 2, allowAwsEnabled);
        allowAwsShareItem.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowAwsEnabled = isChecked;
            }
        });
        settingItems.add(allowAwsShareItem);

        ActionItem memberListItem = new ActionItem(  getString(R.string.advsetting_shareaccount_memberlist), "", 0) ;
        settingItems.add(memberListItem);

        // Each member row's click removes its own address, then rebuilds every row and refreshes
        // the adapter. Removing shifts the positions of the later members, which is why the rows
        // are rebuilt instead of edited in place.
        for (CharSequence c : memberList) {
            MemberEntity item = new MemberEntity(c.toString(), 13);
            item.setClickListener(new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    memberList.remove(memberList.indexOf(c));
                    settingItems.clear();
                    buildSettingItemsFrom(memberList);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
            settingItems.add(item);
        }

        AddItem addItem = new AddItem(getString(R.string.advsetting_shareaccount_addmember), 12);
        addItem.setClickListener(new PositionClickListener() {
            @Override
            public void onClick(View v) {
                showAddMemberDialog();
            }
        });

        settingItems.add(addItem);
    }

    /**
     * Produces exactly the same rows as buildSettingItems; only the local names of the two
     * switches are swapped. The caller must clear settingItems first, because rows are appended.
     */
    private void buildSettingItemsFrom(ArrayList<CharSequence> members){
        SwitchItem allowAwsShareItem = new SwitchItem(getString(R.string.advsetting_shareaccount), 2, shareAccountEnabled);
        allowAwsShareItem.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shareAccountEnabled = isChecked;
                if(!shareAccountEnabled) {
                    saveMemberList();
                }
            }
        });

        settingItems.add(allowAwsShareItem);

        SwitchItem shareAccountItem = new SwitchItem(getString(R.string.advsetting_shareaccount_allowaws), 2, allowAwsEnabled);
        shareAccountItem.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowAwsEnabled = isChecked;
            }
        });

        settingItems.add(shareAccountItem);

        ActionItem memberListItem = new ActionItem(  getString(R.string.advsetting_shareaccount_memberlist), "", 0) ;
        settingItems.add(memberListItem);

        for (CharSequence c : members) {
            MemberEntity item = new MemberEntity(c.toString(), 13);
            item.setClickListener(new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    memberList.remove(memberList.indexOf(c));
                    settingItems.clear();
                    buildSettingItemsFrom(memberList);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
            settingItems.add(item);
        }

        AddItem addItem = new AddItem(getString(R.string.advsetting_shareaccount_addmember), 12);
        addItem.setClickListener(new PositionClickListener() {
            @Override
            public void onClick(View v) {
                showAddMemberDialog();
            }
        });

        settingItems.add(addItem);

    }

    /**
     * Each call starts a new thread that runs ServerRequestRunnable with the handler and the given
     * error code; its result comes back to the handler.
     */
    private void runInBackground(String errorCode){
        Runnable zeroUrlRunnable = new ServerRequestRunnable(messageHandler, errorCode);
        Thread thread = new Thread(zeroUrlRunnable);
        thread.start();
    }

    /**
     * A non-empty server list turns sharing on. The empty flag is taken before any merge, and
     * saveSettings runs first, so an empty list leaves the stored tags untouched. When sharing is
     * off, those stored device tags are then appended for display while the switch stays off.
     * Example: server returns nothing and the device tags hold two addresses; the switch shows off
     * and two member rows appear.
     */
    private void onMemberListLoaded(){
        shareAccountEnabled = !memberList.isEmpty();
        memberListInitiallyEmpty = memberList.isEmpty();

        saveSettings();

        if(!shareAccountEnabled){ // Load member list by default, but turn off as default value.
            DeviceInfo device = dataManager.deviceCapabilityMap.get(dataManager.currentDeviceKey);
            memberList.addAll(device.getTags());
        }

        settingItems.clear();
        buildSettingItems();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Writes the current switch states into the device record; tags are replaced only when
     * memberList has at least one entry.
     */
    private void saveSettings(){
        DeviceInfo device = dataManager.deviceCapabilityMap.get(dataManager.currentDeviceKey);
        device.setEnabled(shareAccountEnabled);
        device.setActive(allowAwsEnabled);

        if(memberList.size() > 0)
            device.setTags(memberList);

    }

    /**
     * A value counts as changed when it differs from the device record, because !x == y holds
     * exactly when x != y. Example: switch on and device enabled gives !true == true, which is
     * false, so no change. The member list is compared only while sharing is on.
     */
    private boolean hasChanges(){
        DeviceInfo device = dataManager.deviceCapabilityMap.get(dataManager.currentDeviceKey);
        boolean shareEnabled = shareAccountEnabled;
        boolean allowAws = allowAwsEnabled;
        boolean listChanged = false;

        if(shareAccountEnabled)
            listChanged = membersChanged(device.getTags());

        return !shareEnabled == device.isEnabled()
                || !allowAws == device.isActive()
                || listChanged;
    }

    /**
     * Compares the lists as sets ignoring order. Example: tags [a, b] against members [b, a] have
     * equal sizes and every member is found, so the result is false.
     */
    private boolean membersChanged(ArrayList<CharSequence> tags){
        if( tags.size() != memberList.size())
            return true;

        for(CharSequence c: memberList){
            if(!tags.contains(c))
                return true;
        }

        return false;
    }

    private void addMember(String email){
        memberList.add(email);
    }

    /**
     * Validates through JavaMail: the InternetAddress constructor and validate() both throw
     * AddressException for a malformed address, which maps to false.
     */
    public static boolean isValidEmail(String email)
    {
        boolean result = false;

        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
            result = true;
        } catch (AddressException e) {
            result = false;
        }
        return result;
    }

    /**
     * Dismisses any earlier progress dialog first, so at most one is shown.
     */
    private void showProgressDialog(){
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.progressdialog_title_gatheringdata),
                getString(R.string.progressdialog_loading));
    }

    /**
     * Not cancelable, so the user must press OK, which leaves through goBack.
     */
    private void showSettingFailDialog(){
        if(alertDialog.isShowing())
            alertDialog.dismiss();

        alertDialog.setTitle(getString(R.string.alertdialog_title_connfail));
        alertDialog.setMessage(getString(R.string.alertdialog_msg_settingfail));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBack();
                    }
                });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Passed as the OK-button listener of the certificate-error dialog in ShareAccountHandler.
     */
    private DialogInterface.OnClickListener alertOkListener;

    /**
     * Builds a new dialog on each call. OK first clears the previous error, then rejects a
     * malformed address or one already listed, matched as an exact string; otherwise it adds the
     * member, rebuilds the rows and closes the dialog.
     */
    private void showAddMemberDialog(){
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogContentView = inflater.inflate(R.layout.dialog_addsharemember, null, false);

        final TextInputLayout inputLayout = dialogContentView.findViewById(R.id.input_layout_shareuserid);
        final EditText emailEditText = dialogContentView.findViewById(R.id.edt_shareuserid);
        final ImageButton btnClose = dialogContentView.findViewById(R.id.img_close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnOk = dialogContentView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputLayout.setError(null);
                inputLayout.setErrorEnabled(false);

                if (!isValidEmail(emailEditText.getText().toString())) {
                    inputLayout.setErrorEnabled(true);
                    inputLayout.setError(ShareAccountFragment.this.getString(R.string.advsetting_shareaccount_addmember_dialog_error_email));
                } else if(memberList.contains(emailEditText.getText().toString())){
                    inputLayout.setErrorEnabled(true);
                    inputLayout.setError(ShareAccountFragment.this.getString(R.string.advsetting_shareaccount_addmember_dialog_error_exist));
                } else {

                    addMember(emailEditText.getText().toString());
                    settingItems.clear();
                    buildSettingItemsFrom(memberList);
                    recyclerView.getAdapter().notifyDataSetChanged();

                    // Reuses the close button's listener to dismiss the dialog.
                    btnClose.performClick();
                }
            }
        });

        dialog.setView(dialogContentView);

        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Unlike saveSettings, this stores the list even when it is empty.
     */
    private void saveMemberList(){
        DeviceInfo device = dataManager.deviceCapabilityMap.get(dataManager.currentDeviceKey);
        device.setTags(memberList);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // The toolbar home item leaves through the same goBack path as the back key.
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops any queued network results so no handler code runs against a destroyed fragment.
        if(messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Registers the destroyed fragment with LeakCanary when a watcher is available.
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if(refWatcher != null)
            refWatcher.watch(this);
    }

    /**
     * With changes and sharing off, it stores the members on the device, clears the list, and
     * sends the flags with allow forced to false. With changes and sharing on, it sends the
     * current list and flags. Without changes it opens the plain section screen, saving the list
     * first if sharing is off.
     */
    public boolean goBack(){

        android.support.v4.app.FragmentManager fm = getFragmentManager();
        android.support.v4.app.FragmentTransaction ft;

        boolean allowAwsShare = allowAwsEnabled;
        ft = fm.beginTransaction();

        if(hasChanges()){
            if (!shareAccountEnabled) {
                memberListInitiallyEmpty = false;
                saveMemberList();
                memberList.clear();
                allowAwsShare = false;
            }

            ft.replace(R.id.container, AdvancedSettingFragment
                    .newShareMemberInstance(313, memberList, memberListInitiallyEmpty, allowAwsShare), "NightviewAdvSettingFragment");
        }else{

            if (!shareAccountEnabled) {
                saveMemberList();
            }

            ft.replace(R.id.container, AdvancedSettingFragment
                    .newSectionInstance(1), "NightviewAdvSettingFragment");
        }
        // commitAllowingStateLoss lets the transaction run even after the activity state was
        // saved, at the cost of losing it if that state is restored.
        ft.commitAllowingStateLoss();

        return true;
    }

    /**
     * Opens the live view without internet; a missing fragment manager skips the transaction.
     */
    public boolean goToLiveviewNightview(){
        android.support.v4.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, LiveviewFragment.newInstanceWithInternet(false), "LiveviewNightviewFragment");
            ft.commitAllowingStateLoss();
        }

        return true;
    }

    // Handler zone
    private static class ShareAccountHandler extends Handler
    {
        private WeakReference<ShareAccountFragment> fragmentRef;

        public ShareAccountHandler(ShareAccountFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg){
            ShareAccountFragment fragment = fragmentRef.get();
            // Messages are ignored once the fragment is collected or its activity is missing or
            // finishing. Each message code selects one helper, and any other code is ignored.
            if(fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()){
                switch (msg.what){
                    case 1005:
                        handleInternetCheck(msg);
                        break;

                    case 1002:
                        handleCaError(msg);
                        break;

                    case 1004:
                        handleMemberList(msg);
                        break;

                    case 1003:
                        handleAwsShareCode(msg);
                        break;

                }
            }
        }

        private void handleInternetCheck(Message msg){
            final ShareAccountFragment fragment = fragmentRef.get();
            // Only this result code is handled. Both dialogs are dismissed first; with internet
            // available the generic failure dialog shows, otherwise a new dialog leads to the live
            // view.
            if (msg.arg1 == 10057) {

                if (fragment.progressDialog != null && fragment.progressDialog.isShowing())
                    fragment.progressDialog.dismiss();

                if (fragment.alertDialog.isShowing())
                    fragment.alertDialog.dismiss();

                if(msg.getData().getBoolean("isInternetAvailable")){
                    fragment.showSettingFailDialog();
                }else {
                    fragment.alertDialog = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment.goToLiveviewNightview();
                                }
                            });

                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                }
            }
        }

        private void handleCaError(Message msg){
            final ShareAccountFragment fragment = fragmentRef.get();
            // Any progress dialog is dismissed, then a fresh alert replaces the field and shows
            // the certificate-error message.
            if (msg.arg1 == 100213) {
                if (fragment.progressDialog != null)
                    fragment.progressDialog.dismiss();

                if (fragment.alertDialog.isShowing())
                    fragment.alertDialog.dismiss();

                fragment.alertDialog = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity()).create();
                fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_caexception));
                fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok),
                        fragment.alertOkListener);
                fragment.alertDialog.show();
            }
        }

        private void handleMemberList(Message msg){
            final ShareAccountFragment fragment = fragmentRef.get();
            switch (msg.arg1)
            {
                // On success any received addresses are appended before onMemberListLoaded decides
                // the switch state, and only then is the progress dialog closed. On failure the
                // error code is handed to runInBackground and the progress dialog stays up.
                case 10041:

                    Log.i("AiCam_Debug", "[" + fragment.getClass().getSimpleName() + "] " + "SUCC_GetDMshareduserlist");
                    if(msg.getData().getCharSequenceArrayList("useridList") != null)
                        fragment.memberList.addAll(msg.getData().getCharSequenceArrayList("useridList"));

                    fragment.onMemberListLoaded();

                    if (fragment.progressDialog != null && fragment.progressDialog.isShowing())
                        fragment.progressDialog.dismiss();

                    break;
                case 10042:
                    Log.i("AiCam_Debug", "[" + fragment.getClass().getSimpleName() + "] " + "FAIL_GetDMshareduserlist");
                    fragment.runInBackground(String.valueOf(10042));

                    break;
            }
        }

        private void handleAwsShareCode(Message msg){
            final ShareAccountFragment fragment = fragmentRef.get();
            switch (msg.arg1)
            {
                // Either outcome sets the allow switch and ready flag, then fetches the member
                // list, so loading continues even without a sharing code. A missing code is stored
                // as an empty string.
                case 100319:
                    fragment.allowAwsEnabled = true;
                    fragment.awsShareReady = true;

                    fragment.awsShareCode = msg.getData().getString("awsSharecode", "");
                    Log.i("AiCam_Debug", "[" + fragment.getClass().getSimpleName() + "] " + "SUCC_GetAWSsharedcode");
                    new ShareUserListFetcher(fragment.messageHandler).start();

                    break;

                case 100320:

                    fragment.allowAwsEnabled = false;
                    fragment.awsShareReady = false;

                    Log.i("AiCam_Debug", "[" + fragment.getClass().getSimpleName() + "] " + "FAIL_GetAWSsharedcode");
                    new ShareUserListFetcher(fragment.messageHandler).start();


                    break;
            }
        }
    }
}
