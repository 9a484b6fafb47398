package com.teltario.aicam.aicam_android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;

/**
 * Fragment for editing the motion detection settings of the current camera.
 */

public class MotionSettingFragment extends android.support.v4.app.Fragment {

    private ScrollView scrollView;
    private SwitchCompat motionSwitch;
    private LinearLayout percentageLayout;
    private ImageView cameraPicture;
    private SeekBar sensitivitySeekBar;

    private int[] zoneButtonIds;
    private int[] zoneStates;

    // shared camera state
    private AiCamManager registry = null;
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The press is consumed on ACTION_DOWN and the navigation happens on the release, so a
            // single back press leaves this screen only once.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    return true;
                }else{
                    returnToPrevious();
                }
            }
            return false;
        }
    };

    /**
     * Utility method for getting zone states in string.
     * @return zone states as a string of digits, one per zone
     */
    private String zoneStatesString(){
        StringBuilder sb = new StringBuilder();
        try {
            // One digit per zone in zoneButtonIds order, for example zones 0 and 3 checked give
            // "1001000000000000".
            for(int i = 0; i<zoneStates.length; i++){
                sb.append(String.valueOf(zoneStates[i]));
            }
        }
        catch (Exception e){
            Log.e("AiCam_Debug", "["+MotionSettingFragment.class.getSimpleName()+"] "+ e.toString());
        }
        return sb.toString();
    }

    /**
     * Utility method for building a query string in the form of
     * "param1=abc&param2=def&param3=ghi".
     * @return the built query string
     */
    private String buildQueryString(){
        StringBuilder sb = new StringBuilder();
        try {
            // The parameter order and the "on"/"off", digit-string and 1-based threshold formats
            // must stay in step with hasChanges and restoreSettings, which read the same values
            // back from storage.
            sb.append("motionAlarmOnOff").append("=").append((motionSwitch.isChecked())? "on" : "off");
            sb.append("&");
            sb.append("area").append("=").append(zoneStatesString());
            sb.append("&");
            sb.append("threshold").append("=").append((sensitivitySeekBar.getProgress()+1));
        }
        catch (Exception e){
            Log.e("AiCam_Debug", "["+MotionSettingFragment.class.getSimpleName()+"] "+ e.toString());
        }
        return sb.toString();
    }

    /**
     * Utility method for finding out changes between current storage and screen.
     * @return true if storage and screen are different from each other, false otherwise
     */
    private boolean hasChanges(){
        DeviceInfo cap = registry.deviceCapabilityMap.get(registry.currentDeviceKey);

        String storeState = (motionSwitch.isChecked())? "on" : "off",
                storeZone = zoneStatesString(),
                storeSen = String.valueOf(sensitivitySeekBar.getProgress()+1);

        // Compares the screen against the stored capability using the same encodings as
        // buildQueryString ("on"/"off", the digit string, and progress+1), so an unchanged screen
        // counts as no change. If the current device has no stored capability, the screen counts
        // as changed.
        if(cap == null){
            return true;
        }
        return !storeState.equals(cap.getNote()) ||
                !storeZone.equals(cap.getComment()) ||
                !storeSen.equals(cap.getExtraText());
    }

    /**
     * Utility method to find out which zone component id is within the list of zone ids. It is to establish
     * the mapping between 'which button' and 'which zone'.
     * @param id the id of zone in question
     * @return an integer represent which zone it is or -1 if it cannot be found
     */
    private int indexOfZoneId(int id){
        int ret = -1;
        // Linear search is enough for 16 buttons; -1 makes the click handler ignore views that are
        // not zone buttons.
        boolean same;
        for(int i = 0; i<zoneButtonIds.length; i++){
            same = zoneButtonIds[i] == id;
            if(same){
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static MotionSettingFragment newInstance(int sectionNumber) {
        MotionSettingFragment fragment = new MotionSettingFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public MotionSettingFragment() {
    }

    /**
     * Helper method for getting the cover (cam-pic) when fragment is just activated
     */
    private void loadCoverImage(){
        try {
            // The cover is read from a file named after the current device key, and nothing is
            // shown if that file does not exist.
            String coverDir = AiCamManager.snapshotDir.getPath() + File.separator + "AicamCovers";
            String coverFilename = registry.currentDeviceKey + ".png";
            File file = new File(coverDir, coverFilename);
            if(file.exists()) {

                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    Bitmap b = BitmapFactory.decodeStream(in);
                    cameraPicture.setImageBitmap(b);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The stream is closed even when decoding fails, and a failed close is logged
                    // rather than thrown.
                    if(in != null) {
                        try {
                            in.close();
                        } catch (Exception ex2) {
                            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + ex2.toString());
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.e("AiCam_Debug", "["+MotionSettingFragment.class.getSimpleName()+"] "+ e.toString());
        }
    }

    /**
     * Helper method for getting stored settings when fragment is just activated
     */
    private void restoreSettings(){
        // Without a stored capability the screen keeps its defaults: switch as laid out, all zones
        // off and the default seek bar range.
        if(registry.deviceCapabilityMap.containsKey(registry.currentDeviceKey)){

            DeviceInfo cap = registry.deviceCapabilityMap.get(registry.currentDeviceKey);
            // -------- restore switch settings
            motionSwitch.setChecked(cap.getNote().equals("on"));

            // restore zone settings
            String storeZone = cap.getComment();
            if(getView() != null) {
                int id;
                ImageButton ib;
                for (int i = 0; i < zoneButtonIds.length; i++) {
                    id = zoneButtonIds[i];
                    ib = (ImageButton) getView().findViewById(id);

                    // Assumes the stored zone string has at least one digit per zone button, 16 in
                    // all; a shorter string throws here. Any value other than 0 or 1 updates the
                    // state but leaves the button background as it was.
                    zoneStates[i] = Character.getNumericValue(storeZone.charAt(i));
                    switch (zoneStates[i]) {
                        case 1:
                            ib.setBackgroundResource(R.color.advsetting_motionzone);
                            break;
                        case 0:
                            ib.setBackgroundResource(android.R.color.transparent);
                            break;
                    }
                }
            }

            // restore sensitivity setting
            String storeSen = cap.getExtraText();
            // The stored sensitivity is 1-based and the seek bar is 0-based: max 5 gives progress
            // 0..5, so a stored "3" becomes progress 2 and buildQueryString sends progress+1,
            // keeping the range 1..6.
            int sen = Integer.valueOf(storeSen);
            sensitivitySeekBar.setMax(5);
            sensitivitySeekBar.setProgress(sen-1);

            // hide the sensitivity-percentage view
            percentageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // for handling back key
        if(getView()!=null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        // scrollView is set in onCreateView, which runs before this method, so it is already assigned here.
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        registry = AiCamManager.getInstance();

        // initialize, all zones unchecked
        zoneStates = new int[16];

        // The array position is the zone index used by zoneStates and by the digit order of the
        // area string, so this order must match the stored format.
        zoneButtonIds = new int[]{
                R.id.zone_0,
                R.id.zone_1,
                R.id.zone_2,
                R.id.zone_3,
                R.id.zone_4,
                R.id.zone_5,
                R.id.zone_6,
                R.id.zone_7,
                R.id.zone_8,
                R.id.zone_9,
                R.id.zone_10,
                R.id.zone_11,
                R.id.zone_12,
                R.id.zone_13,
                R.id.zone_14,
                R.id.zone_15
        };

        getActivity().setTitle(getString(R.string.advsetting_motion_actionbar_title));

        ImageButton b;
        for(int i = 0; i<zoneButtonIds.length; i++){
            // This assumes getView() is non-null; unlike the guarded calls above, a missing view throws
            // here.
            b = (ImageButton) getView().findViewById(zoneButtonIds[i]);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        int index = indexOfZoneId(v.getId());
                        if(index>=0){
                            // 1 -> 0, 0 -> 1, only allow two states
                            zoneStates[index] = (zoneStates[index] - 1)*-1;
                            ImageButton b = (ImageButton) v;
                            switch (zoneStates[index]){
                                case 1:
                                    // colored, detect motion in this zone
                                    b.setBackgroundResource(R.color.advsetting_motionzone);
                                    break;
                                case 0:
                                    // transparent, do not detect
                                    b.setBackgroundResource(android.R.color.transparent);
                                    break;
                            }
                        }
                    }
                    catch (Exception e){
                        Log.e("AiCam_Debug", "["+this.getClass().getSimpleName()+"] "+ e.toString());
                    }
                }
            });
        }

        // -------- load the cover image
        loadCoverImage();

        // -------- if there are previous stored settings....
        restoreSettings();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // The drawer toggle is static and may be null; only when it exists is the drawer icon
        // replaced by a back arrow that leaves this screen.
        if(MainActivity.drawerToggle !=null){
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);

            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToPrevious();
                }
            });
        }
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advsetting_motion, container, false);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollview_motion);
        motionSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_motiondetect);
        cameraPicture = (ImageView) rootView.findViewById(R.id.image_cam_pic);
        sensitivitySeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_sensitivity);
        percentageLayout = (LinearLayout) rootView.findViewById(R.id.layout_advsetting_motion_percentage);

        // partially color the string of the zone text view
        int verbStart = getString(R.string.advsetting_motion_zone).indexOf(getString(R.string.advsetting_motion_zone_verb));
        // This holds the verb's length, not its end, so the span covers verbStart up to verbStart
        // plus that length.
        int verbEnd = getString(R.string.advsetting_motion_zone_verb).length();

        // check if the zone detection verb is in the phrase....
        if(verbStart>-1){
            TextView txtZoneTitle = (TextView) rootView.findViewById(R.id.txt_zone_title);
            ForegroundColorSpan coloredSpan = new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.advsetting_motionzone));
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.advsetting_motion_zone));
            ssb.setSpan(coloredSpan, verbStart, verbStart+verbEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            txtZoneTitle.setText(ssb);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        com.squareup.leakcanary.RefWatcher watcher = MyApplication.componentOf(getActivity());
        if(watcher!=null) {
            watcher.watch(this);
        }
    }

    // click the back button on the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToPrevious();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Utility method for returning to the previous fragment
     * @return always true
     */
    public boolean returnToPrevious(){


        android.support.v4.app.FragmentManager fragmentManager = this.getFragmentManager();

        android.support.v4.app.Fragment fragment;


        // check if there are any changes to screen
        if(hasChanges()){
            fragment = AdvancedSettingFragment
                    .newTaskInstance(210, buildQueryString());
        }
        else{
            // if no settings were changed, just go back to the section
            fragment = AdvancedSettingFragment
                    .newSectionInstance(1);
        }

        android.support.v4.app.FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
        // Replaces whatever is in the container, so this screen is not left on the back stack.
        fragmentTrans.replace(R.id.container, fragment, "NightviewAdvSettingFragment");
        fragmentTrans.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
