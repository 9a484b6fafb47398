/*
 * Shows a 24-hour by 7-day grid of buttons for a camera's motion or record schedule. The user can
 * flip single cells, whole days or whole hours, and the result is posted to the camera. The
 * schedule arrives as JSON text in the fragment arguments; its week table is parsed into weekData,
 * decoded bit by bit into scheduleGrid and painted onto the buttons. On save the grid is packed
 * back into one number per day, written into scheduleJson and sent with ApiRequest, either
 * straight to the profile's host or to the loopback address through TunnelManager. Each network
 * step reports back as a Message to ScheduleHandler, whose what and arg1 codes pick the next step
 * or a dialog.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.io.StringStreams;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;

public class AdvSettingScheduleFragment extends Fragment {

    /**
     * LOG_TAG and TAG are combined in every log line as "[AdvSettingScheduleFragment] message", so
     * one filter on LOG_TAG catches this class's errors.
     */
    private static final String LOG_TAG = "AiCam_Debug";
    private static final String TAG = AdvSettingScheduleFragment.class.getSimpleName();
    /**
     * Keys for the Bundle built by newInstance and read back in onCreate. ARG_MOTION and ARG_RECORD also
     * key the settings map, whose values for those two entries are schedule JSON object text.
     */
    private static final String ARG_GENERATION = "AiCamGeneration";
    private static final String ARG_DEV = "Device";
    private static final String ARG_MOTION = "Motion";
    private static final String ARG_MUT = "Music";
    private static final String ARG_RECORD = "Record";
    private static final String ARG_DAYNIGHT = "DayNight";
    private static final String ARG_SYS = "System";
    private static final String ARG_VIEW = "Viewerinfo";
    private static final String ARG_SCHEDULE_TYPE = "scheduleType";
    /**
     * The two values a grid cell can hold, which are also the bits of each day mask. 0 paints the
     * cell with appbackgroud and 1 paints it with advsetting_schedulezone.
     */
    private static final int DEFAULT_STATE = 0;
    private static final int PREVIEW_STATE = 1;
    /**
     * Holds all seven argument strings so returnToSettings can hand them back unchanged. The one
     * exception is the Motion or Record entry, which saveScheduleJson overwrites with the current
     * scheduleJson text.
     */
    private HashMap<String, String> settings;
    private Handler handler;
    /**
     * Shared AiCamManager instance, assigned in onActivityCreated and also in onCreate when the generation argument is
     * missing. SSIDs, profiles, device ids and the loopback port are all read from it.
     */
    private AiCamManager camState = null;
    private ScrollView scrollView;
    private DialogInterface.OnClickListener alertOkListener;
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    /**
     * Generation string, taken from the arguments or from AiCamManager. Only the value "AiCam" causes
     * onActivityCreated to load the week table, and it is sent as "generation" with every request.
     */
    private String generation;
    /**
     * Either "Motion" or "Record". It chooses the JSON array name ("alwtable" or "wtable"), the
     * settings key, the title and the CGI path. Any other value matches none of the switches.
     */
    private String scheduleType;
    private View.OnClickListener cellClickListener;
    /**
     * Parsed in onCreate from the settings string that matches scheduleType. Only encodeWeekTable
     * modifies it, so grid edits reach the camera or the settings screen only after Save.
     */
    private JSONObject scheduleJson;
    /**
     * Maps a day name to the decimal text of that day's 24-bit mask. For example, "MON" maps to
     * "8388608" when only the first hour is set.
     */
    private HashMap<String, String> weekData;
    /**
     * Indexed as [hour][day], with 24 rows by 7 columns and each cell 0 or 1. It is created in onActivityCreated
     * and filled by decodeWeekTable.
     */
    private int[][] scheduleGrid;
    /**
     * True when ensureConnected found that the current device's profile SSID equals preferSsid.
     * sendSchedule then addresses the profile host directly, and onStop skips releasing the tunnel.
     */
    private boolean remote;
    /**
     * Set true just before this fragment is replaced and set false again in onResume. While it is true,
     * onStop leaves the tunnel connected.
     */
    private boolean navigating;
    /**
     * Index order matters: dayLabelIds position equals grid column, hourLabelIds position equals
     * grid row, and buttonIds is [row][column]. All three must match scheduleGrid and the index
     * switches in cellClickListener.
     */
    private int[] dayLabelIds;
    private int[] hourLabelIds;
    private int[][] buttonIds;

    /**
     * Handles only the back key. Its ACTION_DOWN event is consumed so nothing else reacts to it;
     * the following event for the same key then calls returnToSettings. That event returns false,
     * so it is not reported as consumed. Every other key returns false untouched.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }

                returnToSettings();
            }
            return false;
        }
    };

    /**
     * Holds the fragment through a WeakReference so messages still in the queue do not keep it
     * reachable. Messages with what 1001 carry result codes and what 1002 carry load codes, each
     * told apart by arg1.
     */
    private static class ScheduleHandler extends Handler {

        private WeakReference<AdvSettingScheduleFragment> activityRef;

        public ScheduleHandler(AdvSettingScheduleFragment fragment) {
            activityRef = new WeakReference<AdvSettingScheduleFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvSettingScheduleFragment fragment = activityRef.get();

            // Drops the message when the fragment is gone, getActivity() is null or getActivity() is finishing. The
            // two handle methods call activityRef.get() again and use the result without a null
            // check, relying on this guard.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1001:
                    handleResultMessage(msg);
                    break;
                case 1002:
                    handleLoadMessage(msg);
                    break;
                default:
                    break;
            }
        }

        private void handleResultMessage(Message msg) {
            AdvSettingScheduleFragment fragment = activityRef.get();

            switch (msg.arg1) {
                // Posted by saveSchedule when the current SSID already equals the preferred one.
                // It stores the preferred SSID and then lets ensureConnected choose between the
                // direct path and the tunnel.
                case 10011:
                    fragment.camState.savePreferSsid();
                    fragment.ensureConnected();
                    break;
                // Posted by connectCamera when the tunnel to lastDeviceId is already connected, so
                // the request can be sent straight away.
                case 10013:
                    fragment.sendSchedule();
                    break;
                // Any dialog already showing is dismissed first, so only one alert is visible at a
                // time. This relies on onActivityCreated having created alertDialog. The new alert cannot be
                // cancelled, and its OK button leaves for the liveview screen.
                case 10014:
                    if (fragment.alertDialog.isShowing()) {
                        fragment.alertDialog.dismiss();
                    }

                    fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            fragment.showLiveviewNightview();
                        }
                    });
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;
                default:
                    break;
            }
        }

        private void handleLoadMessage(Message msg) {
            AdvSettingScheduleFragment fragment = activityRef.get();

            switch (msg.arg1) {
                // Only closes the progress dialog; the grid and the current screen stay as they
                // are.
                case 10022:
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                    }
                    break;
                // Closes the progress dialog and shows a connection-failure alert. Unlike 10014,
                // this path does not leave the schedule screen.
                case 10023:
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.dismiss();
                    }
                    if (fragment.alertDialog.isShowing()) {
                        fragment.alertDialog.dismiss();
                    }

                    fragment.alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setTitle(fragment.getString(R.string.alertdialog_title_connfail));
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_settingfail));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), fragment.alertOkListener);
                    fragment.alertDialog.show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores all nine strings under the ARG_ keys in a Bundle passed to setArguments; onCreate reads them back
     * under the same keys, so a key change must be made in both places. settingMotionItem or
     * settingRecordItem must be JSON object text, or scheduleJson is not set for that type.
     */
    public static AdvSettingScheduleFragment newInstance(String generation, String settingDevItem, String settingMotionItem, String settingMusicItem, String settingRecordItem, String settingDayNightItem, String settingSysItem, String settingViewer, String scheduleType) {
        AdvSettingScheduleFragment fragment = new AdvSettingScheduleFragment();
        Bundle b = new Bundle();
        b.putString(ARG_GENERATION, generation);
        b.putString(ARG_DEV, settingDevItem);
        b.putString(ARG_MOTION, settingMotionItem);
        b.putString(ARG_MUT, settingMusicItem);
        b.putString(ARG_RECORD, settingRecordItem);
        b.putString(ARG_DAYNIGHT, settingDayNightItem);
        b.putString(ARG_SYS, settingSysItem);
        b.putString(ARG_VIEW, settingViewer);
        b.putString(ARG_SCHEDULE_TYPE, scheduleType);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Chooses the direct path when AiCamManager has a profile for currentDeviceKey whose SSID equals
     * preferSsid. Otherwise it takes the tunnel path. In both cases remote is set here, before
     * sendSchedule reads it.
     */
    private void ensureConnected() {
        if (camState.profileMap.containsKey(camState.currentDeviceKey)) {
            if (camState.profileMap.get(camState.currentDeviceKey).getSsid().equals(camState.preferSsid)) {
                remote = true;
                sendSchedule();
                return;
            }
        }

        remote = false;
        connectCamera();
    }

    /**
     * Refreshes the current SSID first so the comparison below uses a fresh preSsid. If there is
     * no profile map or the SSIDs differ, it only starts DeviceDiscoverTask with this handler and
     * the "AdvSettingSchedule" tag, and this method posts nothing further. Otherwise it posts code
     * 10011, so the next step runs from the handler.
     */
    private void saveSchedule() {
        camState.refreshCurrentSsid();

        if (camState.profileMap == null || !camState.preSsid.equals(camState.preferSsid)) {
            new DeviceDiscoverTask(handler, "AdvSettingSchedule").start();
            return;
        }

        Message reMsg = Message.obtain();
        reMsg.what = 1001;
        reMsg.arg1 = 10011;
        handler.sendMessage(reMsg);
    }

    /**
     * Scans all 168 button ids in row order and returns {hour row, day column}. For example,
     * btn_tue_hour_3 gives {2, 1}. Any id not in the grid gives {-1, -1}, which cellClickListener
     * ignores.
     */
    private int[] findButtonPosition(int targetId) {
        for (int i = 0; i < buttonIds.length; i++) {
            for (int j = 0; j < buttonIds[i].length; j++) {
                if (buttonIds[i][j] == targetId) {
                    return new int[] {i, j};
                }
            }
        }

        return new int[] {-1, -1};
    }

    /**
     * weekStr is the JSON text of the day array. It is turned into a stream by StringStreams.toInputStream and
     * parsed by readWeekTable, whose result replaces weekData. A parse failure is only logged and
     * leaves weekData empty after the clear, so every cell decodes as 0 and encodeWeekTable
     * updates no day.
     */
    private void loadWeekTable(String weekStr) {
        InputStream jsonStream = StringStreams.toInputStream(weekStr);
        weekData.clear();

        try {
            weekData = readWeekTable(jsonStream);
        }

        catch (Exception e) {
            Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
        }
    }

    /**
     * All 7 day labels, 24 hour labels and 168 cell buttons share cellClickListener, which tells
     * them apart by view id. It does nothing when getView() is null and must run after cellClickListener
     * is assigned, as onActivityCreated does.
     */
    private void bindClickListeners() {
        if (getView() != null) {
            for (int id : dayLabelIds) {
                TextView label = (TextView) getView().findViewById(id);
                label.setOnClickListener(cellClickListener);
            }

            for (int id : hourLabelIds) {
                TextView label = (TextView) getView().findViewById(id);
                label.setOnClickListener(cellClickListener);
            }

            for (int i = 0; i < buttonIds.length; i++) {
                for (int j = 0; j < buttonIds[i].length; j++) {
                    Button cell = (Button) getView().findViewById(buttonIds[i][j]);
                    cell.setOnClickListener(cellClickListener);
                }
            }
        }
    }

    /**
     * Builds the parameter map handed to ApiRequest. taskname is the scheduleType, "Motion" or
     * "Record", and requestParam carries the whole JSON body.
     */
    private HashMap<String, String> buildRequestParams(String taskname, String requestURL, String requestParam) {
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("generation", generation);
        requestParams.put("requestURL", requestURL);
        requestParams.put("taskname", taskname);
        requestParams.put("requestParam", requestParam);
        return requestParams;
    }

    /**
     * Flips every hour in one day column and repaints each cell. Each cell is inverted on its own,
     * so a partly filled day becomes its complement rather than all on or all off.
     */
    private void toggleDay(int day) {
        if (getView() != null) {
            for (int i = 0; i < buttonIds.length; i++) {
                Button cell = (Button) getView().findViewById(buttonIds[i][day]);
                // (x - 1) * (-1) equals 1 - x. For 0 it gives (0 - 1) * (-1) = 1, and for 1 it
                // gives (1 - 1) * (-1) = 0.
                scheduleGrid[i][day] = (scheduleGrid[i][day] - 1) * (-1);

                switch (scheduleGrid[i][day]) {
                    case DEFAULT_STATE:
                        cell.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                        break;
                    case PREVIEW_STATE:
                        cell.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                        break;
                }
            }
        }
    }

    /**
     * Row counterpart of toggleDay: it inverts all seven days of one hour row with the same 1 - x
     * formula and repaints each button.
     */
    private void toggleHour(int hour) {
        if (getView() != null) {
            for (int i = 0; i < buttonIds[hour].length; i++) {
                Button cell = (Button) getView().findViewById(buttonIds[hour][i]);
                scheduleGrid[hour][i] = (scheduleGrid[hour][i] - 1) * (-1);

                switch (scheduleGrid[hour][i]) {
                    case DEFAULT_STATE:
                        cell.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                        break;
                    case PREVIEW_STATE:
                        cell.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                        break;
                }
            }
        }
    }

    /**
     * Copies the current scheduleJson text into settings under the key matching scheduleType, so
     * returnToSettings passes it on. Any other type leaves settings unchanged. Because only
     * encodeWeekTable changes scheduleJson, grid edits never saved are not carried back.
     */
    private void saveScheduleJson() {
        try {
            switch (scheduleType) {
                case "Motion":
                    settings.put(ARG_MOTION, scheduleJson.toString());
                    break;
                case "Record":
                    settings.put(ARG_RECORD, scheduleJson.toString());
                    break;
            }
        }

        catch (Exception e) {
            Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
        }
    }

    // Each day's value is a 24-bit mask; the first hour is the most significant bit.
    private void decodeWeekTable() {
        // Worked example: a data value of "1" becomes binary "1", padded to twenty-three zeros
        // followed by a 1, so only row 23 (txt_hour_24) is set in that day's column. A value of
        // "8388608" (2^23) sets only row 0. HashMap iteration order does not matter, because each
        // day writes only its own column.
        int index = 0;
        String bin = "";

        for (String key : weekData.keySet()) {
            bin = Integer.toBinaryString(Integer.parseInt(weekData.get(key)));

            while (bin.length() < 24) {
                bin = "0" + bin;
            }

            // Maps each day name to its grid column. The key spelled "THR" fills column 3, which
            // is the txt_thu and btn_thu column.
            switch (key) {
                case "MON":
                    index = 0;
                    break;
                case "TUE":
                    index = 1;
                    break;
                case "WED":
                    index = 2;
                    break;
                case "THR":
                    index = 3;
                    break;
                case "FRI":
                    index = 4;
                    break;
                case "SAT":
                    index = 5;
                    break;
                case "SUN":
                    index = 6;
                    break;
            }

            for (int i = 0; i < bin.length(); i++) {
                scheduleGrid[i][index] = Character.getNumericValue(bin.charAt(i));
            }
        }
    }

    // Packs each grid column back into a 24-bit mask and writes it into the schedule JSON.
    private void encodeWeekTable() {
        String monDec = "";
        String tueDec = "";
        String wedDec = "";
        String thrDec = "";
        String friDec = "";
        String satDec = "";
        String sunDec = "";
        int index = -1;
        int data = 0;

        // Builds one 24-character binary string per day column, hour 0 first. For example, Monday
        // with only rows 0 and 23 set gives "100000000000000000000001", which parseInt with radix
        // 2 turns into 8388609.
        for (int i = 0; i < scheduleGrid.length; i++) {
            monDec += String.valueOf(scheduleGrid[i][0]);
            tueDec += String.valueOf(scheduleGrid[i][1]);
            wedDec += String.valueOf(scheduleGrid[i][2]);
            thrDec += String.valueOf(scheduleGrid[i][3]);
            friDec += String.valueOf(scheduleGrid[i][4]);
            satDec += String.valueOf(scheduleGrid[i][5]);
            sunDec += String.valueOf(scheduleGrid[i][6]);
        }

        // Only day names already present in weekData are rewritten, so the set of days sent back
        // is exactly the set read in.
        for (String key : weekData.keySet()) {
            switch (key) {
                case "MON":
                    index = 0;
                    break;
                case "TUE":
                    index = 1;
                    break;
                case "WED":
                    index = 2;
                    break;
                case "THR":
                    index = 3;
                    break;
                case "FRI":
                    index = 4;
                    break;
                case "SAT":
                    index = 5;
                    break;
                case "SUN":
                    index = 6;
                    break;
            }

            switch (index) {
                case 0:
                    data = Integer.parseInt(monDec, 2);
                    break;
                case 1:
                    data = Integer.parseInt(tueDec, 2);
                    break;
                case 2:
                    data = Integer.parseInt(wedDec, 2);
                    break;
                case 3:
                    data = Integer.parseInt(thrDec, 2);
                    break;
                case 4:
                    data = Integer.parseInt(friDec, 2);
                    break;
                case 5:
                    data = Integer.parseInt(satDec, 2);
                    break;
                case 6:
                    data = Integer.parseInt(sunDec, 2);
                    break;
            }

            weekData.put(key, String.valueOf(data));
        }

        // Writes each new mask into the array object whose "name" matches, using the same array
        // name that was read when loading: "alwtable" for Motion and "wtable" for Record. An
        // exception part way through is only logged, and objects already updated keep their new
        // data.
        switch (scheduleType) {
            case "Motion":
                try {
                    JSONArray wtableArray = scheduleJson.getJSONArray("alwtable");

                    for (int k = 0; k < wtableArray.length(); k++) {
                        JSONObject obj = (JSONObject) wtableArray.get(k);
                        obj.put("data", weekData.get(obj.getString("name")));
                    }

                    scheduleJson.put("alwtable", wtableArray);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
                }

                break;
            case "Record":
                try {
                    JSONArray recWeekArray = scheduleJson.getJSONArray("wtable");

                    for (int k = 0; k < recWeekArray.length(); k++) {
                        JSONObject obj2 = (JSONObject) recWeekArray.get(k);
                        obj2.put("data", weekData.get(obj2.getString("name")));
                    }

                    scheduleJson.put("wtable", recWeekArray);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
                }

                break;
        }
    }

    /**
     * Disconnects the shared TunnelManager instance; onStop calls this when the direct path was not
     * used and no navigation is in progress.
     */
    private void releaseCamera() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        tunnelManager.scheduleHangup();
    }

    /**
     * When no tunnel to lastDeviceId is connected, it shows a progress dialog, registers this
     * handler under the "AdvSettingSchedule" tag and starts connecting; any further step then
     * comes through handler messages. When a tunnel is already up, it posts 10013 so sendSchedule
     * runs from the handler.
     */
    private void connectCamera() {
        TunnelManager tunnelManager = TunnelManager.getInstance();

        if (!tunnelManager.hasTunnel(camState.lastDeviceId)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntocam), getString(R.string.progressdialog_loading));
            tunnelManager.setup(handler, "AdvSettingSchedule", camState.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        }

        else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            handler.sendMessage(msg);
        }
    }

    private void sendSchedule() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_settingdata), getString(R.string.progressdialog_msg_settingdata));
        String requestURL;

        if (remote) {
            String host;

            try {
                host = camState.profileMap.get(camState.currentDeviceKey).getHost();
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
                host = "";
            }

            requestURL = "http://" + host;
        }
        else {
            requestURL = "http://127.0.0.1:" + camState.deviceStatus;
        }

        // Only "Motion" selects alarm.cgi; every other scheduleType goes to surveillance.cgi.
        requestURL += scheduleType.equals("Motion") ? "/cgi-bin/alarm.cgi" : "/cgi-bin/surveillance.cgi";
        String rawJSON = scheduleJson.toString();
        new ApiRequest(buildRequestParams(scheduleType, requestURL, rawJSON), handler).startPost();
    }

    /**
     * Decodes weekData into scheduleGrid, then repaints all 168 buttons from it. A cell value
     * other than 0 or 1 matches neither case and keeps its current color.
     */
    private void refreshGrid() {
        decodeWeekTable();

        if (getView() != null) {
            for (int i = 0; i < scheduleGrid.length; i++) {
                for (int j = 0; j < scheduleGrid[i].length; j++) {
                    Button cell = (Button) getView().findViewById(buttonIds[i][j]);

                    switch (scheduleGrid[i][j]) {
                        case DEFAULT_STATE:
                            cell.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                            break;
                        case PREVIEW_STATE:
                            cell.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets navigating before the transaction so a onStop call during the switch keeps the tunnel.
     * saveScheduleJson runs first so that AdvancedSettingFragment2 receives the latest schedule
     * JSON with the other six settings. It always returns true, for use as an event result.
     */
    public boolean returnToSettings() {
        navigating = true;
        saveScheduleJson();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        AdvancedSettingFragment2 adsetFragment = AdvancedSettingFragment2.newInstanceWithSettings(generation, settings.get(ARG_DEV), settings.get(ARG_MOTION), settings.get(ARG_MUT), settings.get(ARG_RECORD), settings.get(ARG_DAYNIGHT), settings.get(ARG_SYS), settings.get(ARG_VIEW));

        transaction.replace(R.id.container, adsetFragment, "AdvSettingFragment");
        transaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Also sets navigating so the tunnel is kept, then puts LiveviewFragment.newInstance(1) into
     * R.id.container under its tag. It is reached from the OK button of the 10014 failure alert.
     */
    public boolean showLiveviewNightview() {
        navigating = true;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        LiveviewFragment lifeviewNightviewFragment = LiveviewFragment.newInstance(1);

        transaction.replace(R.id.container, lifeviewNightviewFragment, "LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Wraps the stream in a UTF-8 JsonReader and closes it in finally even when parsing throws.
     * The IOException or parse error propagates to loadWeekTable, which logs it.
     */
    public HashMap<String, String> readWeekTable(InputStream jsonStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream, "UTF-8"));

        try {
            return readEntries(reader);
        }

        finally {
            reader.close();
        }
    }

    /**
     * Expects an array of objects such as [{"name":"MON","data":"1"}], which gives {MON=1}. Fields
     * other than name and data are skipped. A repeated name keeps the data of its last object.
     */
    public HashMap<String, String> readEntries(JsonReader reader) throws IOException {
        HashMap<String, String> retVal = new HashMap<>();
        String item_name = "";
        String item_data = "";

        reader.beginArray();

        while (reader.hasNext()) {
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("name")) {
                    item_name = reader.nextString();
                }

                else if (name.equals("data")) {
                    item_data = reader.nextString();
                }

                else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            retVal.put(item_name, item_data);
        }

        reader.endArray();
        return retVal;
    }

    /**
     * Sets up screen state once the view exists. It uses scrollView from onCreateView and scheduleType and
     * scheduleJson from onCreate, so it must run after both. The order inside matters: ids and the grid
     * come first, then the handler and listener, then bindClickListeners, then loadWeekTable, and
     * refreshGrid last so it decodes the loaded data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the root view focusable in touch mode and gives it focus so keyListener receives
        // the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }

        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        camState = AiCamManager.getInstance();
        if (generation == null) {
            generation = camState.deviceInfoMap.get(camState.currentDeviceKey).getGeneration();
        }
        // Created here so every isShowing check in ScheduleHandler has an object to test before
        // the first real alert exists.
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        weekData = new HashMap<>();
        // 24 hour rows by 7 day columns, all 0 until refreshGrid decodes weekData.
        scheduleGrid = new int[24][7];

        dayLabelIds = new int[] {
                R.id.txt_mon, R.id.txt_tue, R.id.txt_wed,
                R.id.txt_thu, R.id.txt_fri, R.id.txt_sat,
                R.id.txt_sun
        };

        hourLabelIds = new int[] {
                R.id.txt_hour_1, R.id.txt_hour_2, R.id.txt_hour_3,
                R.id.txt_hour_4, R.id.txt_hour_5, R.id.txt_hour_6,
                R.id.txt_hour_7, R.id.txt_hour_8, R.id.txt_hour_9,
                R.id.txt_hour_10, R.id.txt_hour_11, R.id.txt_hour_12,
                R.id.txt_hour_13, R.id.txt_hour_14, R.id.txt_hour_15,
                R.id.txt_hour_16, R.id.txt_hour_17, R.id.txt_hour_18,
                R.id.txt_hour_19, R.id.txt_hour_20, R.id.txt_hour_21,
                R.id.txt_hour_22, R.id.txt_hour_23, R.id.txt_hour_24
        };

        buttonIds = new int[][] {
                {
                        R.id.btn_mon_hour_1, R.id.btn_tue_hour_1, R.id.btn_wed_hour_1,
                        R.id.btn_thu_hour_1, R.id.btn_fri_hour_1, R.id.btn_sat_hour_1,
                        R.id.btn_sun_hour_1
                },
                {
                        R.id.btn_mon_hour_2, R.id.btn_tue_hour_2, R.id.btn_wed_hour_2,
                        R.id.btn_thu_hour_2, R.id.btn_fri_hour_2, R.id.btn_sat_hour_2,
                        R.id.btn_sun_hour_2
                },
                {
                        R.id.btn_mon_hour_3, R.id.btn_tue_hour_3, R.id.btn_wed_hour_3,
                        R.id.btn_thu_hour_3, R.id.btn_fri_hour_3, R.id.btn_sat_hour_3,
                        R.id.btn_sun_hour_3
                },
                {
                        R.id.btn_mon_hour_4, R.id.btn_tue_hour_4, R.id.btn_wed_hour_4,
                        R.id.btn_thu_hour_4, R.id.btn_fri_hour_4, R.id.btn_sat_hour_4,
                        R.id.btn_sun_hour_4
                },
                {
                        R.id.btn_mon_hour_5, R.id.btn_tue_hour_5, R.id.btn_wed_hour_5,
                        R.id.btn_thu_hour_5, R.id.btn_fri_hour_5, R.id.btn_sat_hour_5,
                        R.id.btn_sun_hour_5
                },
                {
                        R.id.btn_mon_hour_6, R.id.btn_tue_hour_6, R.id.btn_wed_hour_6,
                        R.id.btn_thu_hour_6, R.id.btn_fri_hour_6, R.id.btn_sat_hour_6,
                        R.id.btn_sun_hour_6
                },
                {
                        R.id.btn_mon_hour_7, R.id.btn_tue_hour_7, R.id.btn_wed_hour_7,
                        R.id.btn_thu_hour_7, R.id.btn_fri_hour_7, R.id.btn_sat_hour_7,
                        R.id.btn_sun_hour_7
                },
                {
                        R.id.btn_mon_hour_8, R.id.btn_tue_hour_8, R.id.btn_wed_hour_8,
                        R.id.btn_thu_hour_8, R.id.btn_fri_hour_8, R.id.btn_sat_hour_8,
                        R.id.btn_sun_hour_8
                },
                {
                        R.id.btn_mon_hour_9, R.id.btn_tue_hour_9, R.id.btn_wed_hour_9,
                        R.id.btn_thu_hour_9, R.id.btn_fri_hour_9, R.id.btn_sat_hour_9,
                        R.id.btn_sun_hour_9
                },
                {
                        R.id.btn_mon_hour_10, R.id.btn_tue_hour_10, R.id.btn_wed_hour_10,
                        R.id.btn_thu_hour_10, R.id.btn_fri_hour_10, R.id.btn_sat_hour_10,
                        R.id.btn_sun_hour_10
                },
                {
                        R.id.btn_mon_hour_11, R.id.btn_tue_hour_11, R.id.btn_wed_hour_11,
                        R.id.btn_thu_hour_11, R.id.btn_fri_hour_11, R.id.btn_sat_hour_11,
                        R.id.btn_sun_hour_11
                },
                {
                        R.id.btn_mon_hour_12, R.id.btn_tue_hour_12, R.id.btn_wed_hour_12,
                        R.id.btn_thu_hour_12, R.id.btn_fri_hour_12, R.id.btn_sat_hour_12,
                        R.id.btn_sun_hour_12
                },
                {
                        R.id.btn_mon_hour_13, R.id.btn_tue_hour_13, R.id.btn_wed_hour_13,
                        R.id.btn_thu_hour_13, R.id.btn_fri_hour_13, R.id.btn_sat_hour_13,
                        R.id.btn_sun_hour_13
                },
                {
                        R.id.btn_mon_hour_14, R.id.btn_tue_hour_14, R.id.btn_wed_hour_14,
                        R.id.btn_thu_hour_14, R.id.btn_fri_hour_14, R.id.btn_sat_hour_14,
                        R.id.btn_sun_hour_14
                },
                {
                        R.id.btn_mon_hour_15, R.id.btn_tue_hour_15, R.id.btn_wed_hour_15,
                        R.id.btn_thu_hour_15, R.id.btn_fri_hour_15, R.id.btn_sat_hour_15,
                        R.id.btn_sun_hour_15
                },
                {
                        R.id.btn_mon_hour_16, R.id.btn_tue_hour_16, R.id.btn_wed_hour_16,
                        R.id.btn_thu_hour_16, R.id.btn_fri_hour_16, R.id.btn_sat_hour_16,
                        R.id.btn_sun_hour_16
                },
                {
                        R.id.btn_mon_hour_17, R.id.btn_tue_hour_17, R.id.btn_wed_hour_17,
                        R.id.btn_thu_hour_17, R.id.btn_fri_hour_17, R.id.btn_sat_hour_17,
                        R.id.btn_sun_hour_17
                },
                {
                        R.id.btn_mon_hour_18, R.id.btn_tue_hour_18, R.id.btn_wed_hour_18,
                        R.id.btn_thu_hour_18, R.id.btn_fri_hour_18, R.id.btn_sat_hour_18,
                        R.id.btn_sun_hour_18
                },
                {
                        R.id.btn_mon_hour_19, R.id.btn_tue_hour_19, R.id.btn_wed_hour_19,
                        R.id.btn_thu_hour_19, R.id.btn_fri_hour_19, R.id.btn_sat_hour_19,
                        R.id.btn_sun_hour_19
                },
                {
                        R.id.btn_mon_hour_20, R.id.btn_tue_hour_20, R.id.btn_wed_hour_20,
                        R.id.btn_thu_hour_20, R.id.btn_fri_hour_20, R.id.btn_sat_hour_20,
                        R.id.btn_sun_hour_20
                },
                {
                        R.id.btn_mon_hour_21, R.id.btn_tue_hour_21, R.id.btn_wed_hour_21,
                        R.id.btn_thu_hour_21, R.id.btn_fri_hour_21, R.id.btn_sat_hour_21,
                        R.id.btn_sun_hour_21
                },
                {
                        R.id.btn_mon_hour_22, R.id.btn_tue_hour_22, R.id.btn_wed_hour_22,
                        R.id.btn_thu_hour_22, R.id.btn_fri_hour_22, R.id.btn_sat_hour_22,
                        R.id.btn_sun_hour_22
                },
                {
                        R.id.btn_mon_hour_23, R.id.btn_tue_hour_23, R.id.btn_wed_hour_23,
                        R.id.btn_thu_hour_23, R.id.btn_fri_hour_23, R.id.btn_sat_hour_23,
                        R.id.btn_sun_hour_23
                },
                {
                        R.id.btn_mon_hour_24, R.id.btn_tue_hour_24, R.id.btn_wed_hour_24,
                        R.id.btn_thu_hour_24, R.id.btn_fri_hour_24, R.id.btn_sat_hour_24,
                        R.id.btn_sun_hour_24
                }
        };

        handler = new ScheduleHandler(this);

        // Dispatches on the clicked view's id. A day label flips a whole column, an hour label
        // flips a whole row, and any other id is looked up in buttonIds and flipped as a single
        // cell.
        cellClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.txt_mon:
                    case R.id.txt_tue:
                    case R.id.txt_wed:
                    case R.id.txt_thu:
                    case R.id.txt_fri:
                    case R.id.txt_sat:
                    case R.id.txt_sun:
                        // The day index follows dayLabelIds order, Monday first; for example,
                        // txt_wed gives column 2.
                        int day = -1;

                        switch (v.getId()) {
                            case R.id.txt_mon:
                                day = 0;
                                break;
                            case R.id.txt_tue:
                                day = 1;
                                break;
                            case R.id.txt_wed:
                                day = 2;
                                break;
                            case R.id.txt_thu:
                                day = 3;
                                break;
                            case R.id.txt_fri:
                                day = 4;
                                break;
                            case R.id.txt_sat:
                                day = 5;
                                break;
                            case R.id.txt_sun:
                                day = 6;
                                break;
                        }

                        toggleDay(day);
                        break;
                    case R.id.txt_hour_1:
                    case R.id.txt_hour_2:
                    case R.id.txt_hour_3:
                    case R.id.txt_hour_4:
                    case R.id.txt_hour_5:
                    case R.id.txt_hour_6:
                    case R.id.txt_hour_7:
                    case R.id.txt_hour_8:
                    case R.id.txt_hour_9:
                    case R.id.txt_hour_10:
                    case R.id.txt_hour_11:
                    case R.id.txt_hour_12:
                    case R.id.txt_hour_13:
                    case R.id.txt_hour_14:
                    case R.id.txt_hour_15:
                    case R.id.txt_hour_16:
                    case R.id.txt_hour_17:
                    case R.id.txt_hour_18:
                    case R.id.txt_hour_19:
                    case R.id.txt_hour_20:
                    case R.id.txt_hour_21:
                    case R.id.txt_hour_22:
                    case R.id.txt_hour_23:
                    case R.id.txt_hour_24:
                        // txt_hour_N maps to row N - 1; for example, txt_hour_24 gives row 23, the
                        // last bit of each mask.
                        int hour = -1;

                        switch (v.getId()) {
                            case R.id.txt_hour_1:
                                hour = 0;
                                break;
                            case R.id.txt_hour_2:
                                hour = 1;
                                break;
                            case R.id.txt_hour_3:
                                hour = 2;
                                break;
                            case R.id.txt_hour_4:
                                hour = 3;
                                break;
                            case R.id.txt_hour_5:
                                hour = 4;
                                break;
                            case R.id.txt_hour_6:
                                hour = 5;
                                break;
                            case R.id.txt_hour_7:
                                hour = 6;
                                break;
                            case R.id.txt_hour_8:
                                hour = 7;
                                break;
                            case R.id.txt_hour_9:
                                hour = 8;
                                break;
                            case R.id.txt_hour_10:
                                hour = 9;
                                break;
                            case R.id.txt_hour_11:
                                hour = 10;
                                break;
                            case R.id.txt_hour_12:
                                hour = 11;
                                break;
                            case R.id.txt_hour_13:
                                hour = 12;
                                break;
                            case R.id.txt_hour_14:
                                hour = 13;
                                break;
                            case R.id.txt_hour_15:
                                hour = 14;
                                break;
                            case R.id.txt_hour_16:
                                hour = 15;
                                break;
                            case R.id.txt_hour_17:
                                hour = 16;
                                break;
                            case R.id.txt_hour_18:
                                hour = 17;
                                break;
                            case R.id.txt_hour_19:
                                hour = 18;
                                break;
                            case R.id.txt_hour_20:
                                hour = 19;
                                break;
                            case R.id.txt_hour_21:
                                hour = 20;
                                break;
                            case R.id.txt_hour_22:
                                hour = 21;
                                break;
                            case R.id.txt_hour_23:
                                hour = 22;
                                break;
                            case R.id.txt_hour_24:
                                hour = 23;
                                break;
                        }

                        toggleHour(hour);
                        break;
                    default:
                        // A single cell button uses the same 1 - x flip and repaints only the
                        // clicked view. Ids outside buttonIds return -1 and are ignored.
                        int[] position = findButtonPosition(v.getId());

                        if (position[0] >= 0 && position[1] >= 0) {
                            scheduleGrid[position[0]][position[1]] = (scheduleGrid[position[0]][position[1]] - 1) * (-1);

                            switch (scheduleGrid[position[0]][position[1]]) {
                                case DEFAULT_STATE:
                                    v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
                                    break;
                                case PREVIEW_STATE:
                                    v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.advsetting_schedulezone));
                                    break;
                            }
                        }

                        break;
                }
            }
        };

        bindClickListeners();

        // The week table is loaded only for the "AiCam" generation. For any other generation
        // weekData stays empty and every cell starts at 0.
        if (generation.equals("AiCam")) {
            switch (scheduleType) {
                case "Motion":
                    try {
                        // The value under "alwtable" is handed to loadWeekTable as text, which
                        // reparses it as the array of day objects. A missing field is only logged.
                        loadWeekTable(scheduleJson.getString("alwtable"));
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
                    }

                    break;
                case "Record":
                    try {
                        loadWeekTable(scheduleJson.getString("wtable"));
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
                    }

                    break;
            }
        }

        // Sets the title from scheduleType; any other type leaves the current title as it is.
        switch (scheduleType) {
            case "Motion":
                getActivity().setTitle(getString(R.string.advsetting_motion_motion_actionbar_title));
                break;
            case "Record":
                getActivity().setTitle(getString(R.string.advsetting_motion_record_actionbar_title));
                break;
        }

        refreshGrid();
    }

    /**
     * Reads the arguments written by newInstance. generation falls back to AiCamManager when that
     * argument is missing. Any exception while copying settings or parsing the schedule JSON is
     * only logged, leaving the later fields unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            generation = getArguments().getString(ARG_GENERATION);

            if (generation == null) {
                camState = AiCamManager.getInstance();
                generation = camState.deviceInfoMap.get(camState.currentDeviceKey).getGeneration();
            }

            try {
                scheduleType = getArguments().getString(ARG_SCHEDULE_TYPE);
                settings = new HashMap<>();
                settings.put(ARG_DEV, getArguments().getString(ARG_DEV));
                settings.put(ARG_MOTION, getArguments().getString(ARG_MOTION));
                settings.put(ARG_MUT, getArguments().getString(ARG_MUT));
                settings.put(ARG_RECORD, getArguments().getString(ARG_RECORD));
                settings.put(ARG_DAYNIGHT, getArguments().getString(ARG_DAYNIGHT));
                settings.put(ARG_SYS, getArguments().getString(ARG_SYS));
                settings.put(ARG_VIEW, getArguments().getString(ARG_VIEW));

                // Parses the settings string that matches scheduleType into scheduleJson; any
                // other type leaves scheduleJson null.
                switch (scheduleType) {
                    case "Motion":
                        scheduleJson = new JSONObject(settings.get(ARG_MOTION));
                        break;
                    case "Record":
                        scheduleJson = new JSONObject(settings.get(ARG_RECORD));
                        break;
                }
            }

            catch (Exception e) {
                Log.e(LOG_TAG, "[" + TAG + "] " + e.toString());
            }
        }

        // When the drawer toggle exists, it gets the back-arrow icon and a click that calls
        // returnToSettings, the same exit as the back key and the home menu item.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToSettings();
                }
            });
        }

        setHasOptionsMenu(true);
    }

    /**
     * Inflates R.menu.save into the menu; its action_save item is handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater Inflater) {
        super.onCreateOptionsMenu(menu, Inflater);
        getActivity().getMenuInflater().inflate(R.menu.save, menu);
    }

    /**
     * Inflates the schedule layout and keeps scrollView, which onActivityCreated configures later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advsetting_settingschedule, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView_schedule);
        return rootView;
    }

    /**
     * Removes every pending message and callback from the handler so no queued connection or
     * result step runs after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Save first encodes the grid into scheduleJson, then starts the SSID check and send chain.
     * The order matters because sendSchedule posts scheduleJson as it is at that moment. Unhandled
     * items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem Item) {
        switch (Item.getItemId()) {
            case android.R.id.home:
                returnToSettings();
                return true;
            case R.id.action_save:
                encodeWeekTable();
                saveSchedule();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(Item);
    }

    /**
     * Clears navigating so a later onStop can release the tunnel again.
     */
    @Override
    public void onResume() {
        super.onResume();
        navigating = false;
    }

    /**
     * The tunnel is released only when the last send did not go direct and no fragment switch is
     * in progress. The progress dialog is dismissed in every case.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (!remote && !navigating) {
            releaseCamera();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
