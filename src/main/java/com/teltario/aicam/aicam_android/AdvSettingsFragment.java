/*
 * Shows an advanced-settings subscreen whose list holds a single image-reflection row, and passes
 * a bundle of settings strings on to the neighbouring settings fragments. newInstance packs a
 * generation string and seven section strings into the arguments, and onCreate copies them into
 * generation and settingsMap. onCreateView inflates the list, and onActivityCreated attaches the
 * back-key listener and the SettingsAdapter. The back key, the toolbar arrow and a tap on the row
 * each replace the container with another fragment and hand it the same strings unchanged, so
 * onCreate must have filled settingsMap before any of them fires.
 */
package com.teltario.aicam.aicam_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.aicam.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AdvSettingsFragment extends Fragment {

    private AiCamManager settingsManager = null;
    /**
     * Passed on unchanged to both target fragments; it comes from the arguments, or from the
     * current device when the arguments lack it.
     */
    private String generation;
    /**
     * Keyed by the same seven section names used in newInstance; a section missing from the
     * arguments maps to null and is handed on as null.
     */
    private HashMap<String, String> settingsMap;

    private ListView listView;

    /**
     * Swallows the back key's ACTION_DOWN and acts on the matching release, so one press navigates
     * only once; every other key returns false and keeps its default handling.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Consuming the down event stops the default back handling from popping the
                    // fragment before the release arrives.
                    return true;
                }
                // Reached for the back key's ACTION_UP; afterwards the method still returns false.
                showAdvSettingFragment();
            }
            return false;
        }
    };

    /**
     * The eight strings are stored under the same keys that onCreate reads back into settingsMap, so the
     * key names here and there must match.
     */
    public static AdvSettingsFragment newInstance(String genInfo, String deviceInfoString, String motionInfoString, String musicInfoString, String recordInfoString, String dayNightInfoString, String systemInfoString, String viewerInfoString) {
        AdvSettingsFragment fragment = new AdvSettingsFragment();
        Bundle args = new Bundle();
        args.putString("AiCamGeneration",genInfo);

        args.putString("Device", deviceInfoString);
        args.putString("Motion", motionInfoString);
        args.putString("Music", musicInfoString);
        args.putString("Record", recordInfoString);
        args.putString("DayNight", dayNightInfoString);
        args.putString("System", systemInfoString);
        args.putString("Viewerinfo", viewerInfoString);

        fragment.setArguments(args);
        return fragment;
    }

    public AdvSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            generation = getArguments().getString("AiCamGeneration");
            // Fallback when no generation was passed: the generation is read from the device info
            // stored in AiCamManager under currentDeviceKey.
            if(generation == null){
                settingsManager = AiCamManager.getInstance();
                generation = settingsManager.deviceInfoMap.get(settingsManager.currentDeviceKey).getGeneration();
            }
            // A missing key gives null from getString rather than an exception; if anything here
            // does throw, it is logged and the map keeps only the entries put before the failure.
            try {
                settingsMap = new HashMap();
                settingsMap.put("Device", getArguments().getString("Device"));
                settingsMap.put("Motion", getArguments().getString("Motion"));
                settingsMap.put("Music", getArguments().getString("Music"));
                settingsMap.put("Record", getArguments().getString("Record"));
                settingsMap.put("DayNight", getArguments().getString("DayNight"));
                settingsMap.put("System", getArguments().getString("System"));
                settingsMap.put("Viewerinfo", getArguments().getString("Viewerinfo"));

            } catch (Exception e){
                Log.e("AiCam_Debug", "[" + AdvSettingsFragment.class.getSimpleName() + "] " + e.toString());
            }
        }
        // drawerToggle is a static field on MainActivity; the drawer icon is swapped for a back
        // arrow whose click does the same as the back key.
        if(MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdvSettingFragment();
                }
            });
        }
        // setHasOptionsMenu(true) follows the fragment options-menu setting pattern; the menu contributions live
        // in unshown overrides.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_advancesetting, container, false);
        // Kept in a field because onActivityCreated, which runs after this method, attaches the
        // adapter to it.
        listView = (ListView) view.findViewById(R.id.listView_listadvSetting);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Navigates back to the advanced settings fragment
    public boolean showAdvSettingFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The seven sections are passed in the same order newInstance takes them, so the settings
        // screen gets back exactly what this fragment received.
        AdvancedSettingFragment2 newFragment = AdvancedSettingFragment2.newInstanceWithSettings(generation,settingsMap.get("Device"),settingsMap.get("Motion"),settingsMap.get("Music"),settingsMap.get("Record"),settingsMap.get("DayNight"),settingsMap.get("System"),settingsMap.get("Viewerinfo"));
        fragmentTransaction.replace(R.id.container, newFragment, "AdvSettingFragment");
        // commitAllowingStateLoss lets the replace go ahead even after the activity has saved its
        // state, at the cost of the transaction not being restored if that state is later
        // reloaded.
        fragmentTransaction.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root view must be focusable and hold focus, otherwise keyListener never receives the
        // back key events.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        settingsManager = AiCamManager.getInstance();
        getActivity().setTitle( getString(R.string.advsetting_image));

        // Only the size of this list matters: getView ignores the stored string and fills row 0
        // from a string resource.
        ArrayList<String> datas = new ArrayList();
        datas.add("reflection");
        // One object serves as both the adapter and the click listener, so its row layout and its
        // click handling share position numbering.
        SettingsAdapter settingsAdapter = new SettingsAdapter(AdvSettingsFragment.this, datas);
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(settingsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class SettingsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = null;
        /**
         * Used only in the constructor, to get the activity for the inflater.
         */
        private WeakReference<AdvSettingsFragment> activityRef;
        private ArrayList<String> items;

        private SettingsAdapter(AdvSettingsFragment activity, ArrayList<String> itemsNew) {

            activityRef = new WeakReference<>(activity);
            inflater = LayoutInflater.from(activityRef.get().getActivity());
            items = itemsNew;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only row 0 can be clicked, while areAllItemsEnabled reports true for the whole list.
            if (position == 0)
                return true;
            else
                return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row 0 is inflated afresh on every call and its title set from a resource; every
            // other position gets convertView back unchanged.
            View layoutView = convertView;

            if (position == 0) {
                layoutView = inflater.inflate(R.layout.fragment_advancesetting_listitem_withicon, parent, false);
                TextView title = (TextView) layoutView.findViewById(R.id.txt_advSettingTitle);
                title.setText( getString(R.string.advsetting_image_reflectimg));
            }
            return layoutView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row 0 opens the reflection screen with the generation and all seven section strings,
            // in the same order as newInstance, under the tag "AdvSettingReflectionFragment".
            if (position == 0) {
                try {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    AdvSettingReflectionFragment newFragment = AdvSettingReflectionFragment.newInstance(generation, settingsMap.get("Device"), settingsMap.get("Motion"), settingsMap.get("Music")
                            , settingsMap.get("Record"), settingsMap.get("DayNight"), settingsMap.get("System"), settingsMap.get("Viewerinfo"));

                    fragmentTransaction.replace(R.id.container, newFragment, "AdvSettingReflectionFragment");
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + SettingsAdapter.class.getSimpleName() + "] " + e.toString());
                }
            }
        }
    }
}
