/*
 * Edits a camera's audio alarm with an on/off switch and a three-step seek bar for the detection
 * threshold. onActivityCreated fetches the AiCamManager singleton and fills the widgets from the
 * DeviceInfo stored under currentDeviceKey. In that DeviceInfo, group holds "on" or "off" and
 * category holds the threshold number. The back key, the toolbar arrow and the home item all lead
 * to returnToAdvSettings. It compares the widgets with the stored values and swaps in
 * AdvancedSettingFragment, passing a query string only when something changed. Seek bar steps map
 * to thresholds as 0→85, 1→75 and 2→60.
 */
package com.teltario.aicam.aicam_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;

public class AudioSettingFragment extends Fragment {
    private AiCamManager dataEngine = null;
    private SwitchCompat audioSwitch;
    private SeekBar thresholdSeekBar;

    // Compose the query string by user's selection
    private String buildQueryString() {
        // Produces, for example, "audioAlarmOnOff=on&threshold=75" for a checked switch at step 1.
        // A progress outside 0 to 2 keeps its raw number as the threshold. If a widget access
        // throws, the error is logged and whatever was appended, normally nothing, is returned.
        StringBuilder cmd = new StringBuilder();

        try {
            String threshold = String.valueOf(thresholdSeekBar.getProgress());

            // Mapping the threshold values to lowest, medium and highest value
            switch (thresholdSeekBar.getProgress()) {
                // Lowest level
                case 0:
                    threshold = "85";

                    break;

                // Medium level
                case 1:
                    threshold = "75";

                    break;

                // Highest level
                case 2:
                    threshold = "60";
                    break;
            }

            cmd.append("audioAlarmOnOff=")
                    .append(audioSwitch.isChecked() ? "on" : "off")
                    .append("&")
                    .append("threshold=")
                    .append(threshold);
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + AudioSettingFragment.class.getSimpleName() + "] " + e.toString());
        }

        return cmd.toString();
    }

    // Check whether the user has changed settings
    private boolean hasChangedSettings() {
        // Get the data from last time
        DeviceInfo deviceInfo = dataEngine.deviceCapabilityMap.get(dataEngine.currentDeviceKey);
        // With no stored entry for the current key, nothing counts as changed, so
        // returnToAdvSettings goes back without a task.
        if (deviceInfo == null) {
            return false;
        }

        // Get the data from user interacting
        String audioDetection = audioSwitch.isChecked() ? "on" : "off";
        // The threshold is rebuilt with the same step mapping as buildQueryString. For example,
        // stored "on"/"75" with the switch left on and the bar moved to step 2 gives "60", so the
        // comparison below reports a change.
        String threshold = String.valueOf(thresholdSeekBar.getProgress());

        // Mapping the threshold values to lowest, medium and highest value
        switch (thresholdSeekBar.getProgress()) {
            // Lowest level
            case 0:
                threshold = "85";

                break;

            // Medium level
            case 1:
                threshold = "75";

                break;

            // Highest level
            case 2:
                threshold = "60";
                break;
        }

        // Compare the data
        return !(audioDetection.equals(deviceInfo.getGroup()) && threshold.equals(deviceInfo.getCategory()));
    }

    public static AudioSettingFragment newInstance(int sectionNumber) {
        AudioSettingFragment fragment = new AudioSettingFragment();
        Bundle bundle = new Bundle();

        // Stores sectionNumber in the fragment arguments under "section_number".
        bundle.putInt("section_number", sectionNumber);
        fragment.setArguments(bundle);

        return fragment;
    }

    // Load audio settings
    private void loadSettings() {
        // Does nothing if the current key has no stored entry, and setMax(2) is then never
        // applied. Otherwise the category must parse as an integer or Integer.parseInt throws; a
        // stored 70, for example, lies between 60 and 85 and selects step 1.
        if (dataEngine.deviceCapabilityMap.containsKey(dataEngine.currentDeviceKey)) {
            // Retrieve local setting data map
            DeviceInfo deviceInfo = dataEngine.deviceCapabilityMap.get(dataEngine.currentDeviceKey);

            // Set the maximum levels (lowest, medium, highest)
            thresholdSeekBar.setMax(2);

            // Show the settings read from local
            audioSwitch.setChecked(deviceInfo.getGroup().equals("on"));

            int threshold = Integer.parseInt(deviceInfo.getCategory());

            // Mapping the threshold values to lowest, medium and highest value
            if (threshold >= 85) {
                // Lowest level
                thresholdSeekBar.setProgress(0);
            } else if (threshold <= 60) {
                // Highest level
                thresholdSeekBar.setProgress(2);
            } else  {
                // Medium level
                thresholdSeekBar.setProgress(1);
            }
        }
    }

    /**
     * Consumes the back key's ACTION_DOWN so nothing else handles it; on the following non-down
     * event it calls returnToAdvSettings and returns false.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    returnToAdvSettings();
                }
                else {
                    return true;
                }
            }

            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listen to the back button of Android
        if (getView() != null) {
            // Making the root view focusable in touch mode and giving it focus is what lets
            // keyListener receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        // dataEngine is first assigned here; loadSettings, hasChangedSettings and therefore
        // returnToAdvSettings all depend on it.
        dataEngine = AiCamManager.getInstance();

        // Show the audio section title
        getActivity().setTitle(getString(R.string.advsetting_audio_actionbar_title));

        // Load audio settings
        this.loadSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update drawer toggle indicator icon
        if (MainActivity.drawerToggle != null) {
            // Swaps the drawer indicator for a back arrow whose tap leaves through
            // returnToAdvSettings, the same path as the back key and the home item.
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToAdvSettings();
                }
            });
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nadvsetting_audio, container, false);

        // Link to object on page
        audioSwitch = (SwitchCompat)rootView.findViewById(R.id.switch_audiodetect);
        thresholdSeekBar = (SeekBar)rootView.findViewById(R.id.seekBar_mindb);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null) refWatcher.watch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                returnToAdvSettings();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Always returns true. A change builds a task instance with code 211 and the query string;
     * otherwise section 1 of the advanced settings is shown. commitAllowingStateLoss lets the
     * replace go through even after the activity's state has been saved.
     */
    public boolean returnToAdvSettings() {
        FragmentManager fmManager = getFragmentManager();
        Fragment frag;
        boolean changed_settings = this.hasChangedSettings(); // Anything changed or not?

        FragmentTransaction ftTransaction = fmManager.beginTransaction();
        if (changed_settings == true) {
            frag = AdvancedSettingFragment.newTaskInstance(211, this.buildQueryString());
        } else {
            frag = AdvancedSettingFragment.newSectionInstance(1);
        }

        ftTransaction.replace(R.id.container, frag, "NightviewAdvSettingFragment");
        ftTransaction.commitAllowingStateLoss();

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
