/*
 * Runs a four-step wizard (scan, Wi-Fi choice, name, setup) whose stage is kept in step, so the
 * shared list view, the Next button and item clicks all act on it. Bluetooth callbacks run off the
 * main thread, so each outcome becomes a 1001 message on the handler made in onCreate, and the
 * main thread then calls runCommand or handleReply. Setup is a chain: runNextSetupCommand sends
 * the command at setupIndex, and each accepted reply sends the next, until SET_AAEWS_APPLY starts
 * a profile reload whose 1004 reply opens the main screen. Failures go through showFailDialog,
 * which usually restarts from scanning.
 */
package com.teltario.aicam.aicam_android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.valvibex.BLECmd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Adds a camera over Bluetooth LE: finds cameras nearby (BluetoothDeviceAdapter), asks the chosen
 * one for the Wi-Fi networks it sees (SITESURVEY, listed by WifiListAdapter or, for the second
 * generation, RouterListAdapter), takes a network, its password and a camera name (CamListAdapter
 * offers names), then runs the commands of AiCamManager.bleCommands that hand the camera its
 * Wi-Fi settings and the account it binds to. Commands are packed by BLECmd and written to the
 * camera's GATT characteristic; its replies come back as notifications, are unpacked by BLECmd
 * and answered one at a time through the handler. When the camera is bound, the profile list is
 * reloaded and MainActivity restarts on the new camera.
 */
public class WizardNewAddAiCam extends AppCompatActivity {

    /** GATT service of the camera's setup link: frames are written to WRITE_UUID and the
     *  camera's replies arrive as notifications of NOTIFY_UUID. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it on NOTIFY_UUID asks the camera to send notifications, while
     * setCharacteristicNotification alone only enables local delivery.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Wizard stages stored in step; the Next button and list clicks act on the current one, and
     * STEP_SETUP ignores both.
     */
    private static final int STEP_SCAN = 0;
    private static final int STEP_WIFI = 1;
    private static final int STEP_NAME = 2;
    private static final int STEP_SETUP = 3;

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult, each of which
     * calls startScan again when the user agrees.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION = 2;
    /**
     * Milliseconds a scan runs before scanTimeout stops it: 10000 ms is ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    // Commands that hand the camera its Wi-Fi and account settings, in the order they are sent.
    private static final byte[] SETUP_COMMANDS = new byte[]{
            BLECmd.AICAM_COMMAND_SET_PAP_SSID,
            BLECmd.AICAM_COMMAND_SET_PAP_SECURITYMODE,
            BLECmd.AICAM_COMMAND_SET_PAP_PASSWORD,
            BLECmd.AICAM_COMMAND_SET_AAEWS_DEVICENAME,
            BLECmd.AICAM_COMMAND_SET_AAEWS_ACCOUNT,
            BLECmd.AICAM_COMMAND_SET_AAEWS_TOKEN,
            BLECmd.AICAM_COMMAND_SET_AAEWS_TIMEZONE,
            BLECmd.AICAM_COMMAND_SET_PAP_APPLY,
            BLECmd.AICAM_COMMAND_GET_WIFI_STATUS,
            BLECmd.AICAM_COMMAND_SET_AAEWS_APPLY,
    };

    /**
     * Shared singleton holding the BLECmd instance, the command table searched by runCommand and
     * the device list rebuilt at the end.
     */
    private AiCamManager appState;
    /**
     * Created on the main thread in onCreate, so every message it handles, including those sent
     * from Bluetooth callbacks, is handled on the main thread.
     */
    private Handler handler;

    private TextView hintText;
    private ProgressBar progressBar;
    private ListView listView;
    private EditText passwordEdit;
    private TextInputLayout nameInputLayout;
    private EditText nameEdit;
    private Button nextButton;
    /**
     * Replaced by showFailDialog each time a failure is shown, so at most one failure dialog is on
     * screen.
     */
    private AlertDialog alertDialog;

    private BluetoothDeviceAdapter deviceAdapter;
    private BluetoothLeScanner scanner;
    /**
     * True only between scanner.startScan and stopScan, so stopScan never calls stopScan on a
     * scanner that was not started.
     */
    private boolean scanning = false;
    /**
     * Current link, or null when none; closeGatt nulls it, and the 10015 case in the handler uses
     * that to ignore a drop caused by closing the link on purpose.
     */
    private BluetoothGatt gatt;
    /**
     * Set once services are discovered; the pack listener writes frames only while both this and
     * gatt are non-null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    private int step = STEP_SCAN;
    /**
     * Either "AiCam" or "AiCam_2", set by connectDevice from the device name; it picks the Wi-Fi
     * list adapter and the security rule in chooseWifi, and is passed to the reset help screen.
     */
    private String generation = "AiCam";
    /**
     * SSIDs in list order, each at most once, so a row position maps straight to its SSID.
     */
    private List<String> ssidList = new ArrayList<String>();
    /**
     * Maps each SSID to the first access point entry that named it.
     */
    private HashMap<String, JSONObject> routerInfos = new HashMap<String, JSONObject>();
    /**
     * Whether the chosen network needs a password; decides whether passwordEdit is shown and
     * whether an empty password is refused.
     */
    private boolean wifiSecured = false;
    private String ssid = "";
    /**
     * For first-generation cameras, "0" marks an open network in chooseWifi.
     */
    private String securityMode = "0";
    private String wifiPassword = "";
    private String camName = "";
    /**
     * Taken from the deviceid field of the SET_AAEWS_APPLY reply and matched against the reloaded
     * device list in onCameraListLoaded.
     */
    private String newDeviceId = "";
    /**
     * Index of the next SETUP_COMMANDS entry to send; advanced as each command is started.
     */
    private int setupIndex = 0;
    /**
     * Entry whose reply is awaited; handleReply drops any reply carrying another command code.
     */
    private AiCamManager.BleCommandEntry currentEntry;

    /**
     * The chosen settings are readable from outside the activity; runCommand hands this activity
     * to each command entry's handler.
     */
    public String getSsid() {
        return ssid;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String getCamName() {
        return camName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wizard_addaicam);
        setTitle(getString(R.string.newaddcamera_actionbar_title));

        appState = AiCamManager.getInstance();
        // Must exist before startScan and the Bluetooth callbacks, which all post to it.
        handler = new WizardHandler(this);
        // An empty dialog so showFailDialog can call isShowing on the first failure.
        alertDialog = new AlertDialog.Builder(this).create();

        hintText = (TextView) findViewById(R.id.txt_wizard_hint);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_wizard);
        listView = (ListView) findViewById(R.id.listview_wizard);
        passwordEdit = (EditText) findViewById(R.id.edit_wifipassword);
        nameInputLayout = (TextInputLayout) findViewById(R.id.inputlayout_camname);
        nameEdit = (EditText) findViewById(R.id.edit_camname);
        nextButton = (Button) findViewById(R.id.btn_wizard_next);

        // How to reset a camera that does not show up.
        TextView howToReset = (TextView) findViewById(R.id.txt_howtoreset);
        howToReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WizardNewAddAiCam.this, Wizard_resetcam.class);
                // Tells the reset screen which generation was last picked; before any connection
                // it is the default "AiCam".
                intent.putExtra("generation", generation);
                startActivity(intent);
            }
        });

        // Packed frames go to the camera; unpacked replies come back to the handler.
        if (appState.bleCmd == null) {
            // The BLECmd lives in the singleton and is created once per process; later wizard runs
            // reuse it and only replace the listeners.
            appState.bleCmd = new BLECmd();
            appState.bleCmd.init(BLECmd.BLECMD_MODEL_AICAM);
        }
        appState.bleCmd.setOnDataPackCompleteListener(new BLECmd.OnDataPackCompleteListener() {
            @Override
            public void onDataPackComplete(byte[] outDataPack, byte outCommand, int result, int commandID, Object userData) {
                // A packed frame is sent only while a link and write characteristic exist;
                // otherwise, or if packing failed, 10017 makes the handler show the failure
                // dialog.
                if (result == BLECmd.BLECMD_RESULT_SUCCESS && gatt != null && writeCharacteristic != null) {
                    writeCharacteristic.setValue(outDataPack);
                    gatt.writeCharacteristic(writeCharacteristic);
                } else {
                    Log.e("AiCam_Debug", "[" + WizardNewAddAiCam.class.getSimpleName() + "] pack " + outCommand + ": " + BLECmd.strError(result));
                    handler.sendMessage(handler.obtainMessage(1001, 10017, result));
                }
            }
        });
        appState.bleCmd.setOnDataUnpackCompleteListener(new BLECmd.OnDataUnpackCompleteListener() {
            @Override
            public void onDataUnpackComplete(String outDataUnpack, byte outCommand, int result, int commandID, Object userData) {
                // The unpack result travels in arg2 and the JSON and command code in the bundle,
                // so handleReply can match the reply to currentEntry on the main thread.
                Message msg = handler.obtainMessage(1001, 10016, result);
                Bundle data = new Bundle();
                data.putString("json", outDataUnpack);
                data.putByte("command", outCommand);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        });

        deviceAdapter = new BluetoothDeviceAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // During STEP_SETUP the list has no adapter, so clicks do nothing there.
                switch (step) {
                    case STEP_SCAN:
                        connectDevice(deviceAdapter.getDevice(position));
                        break;
                    case STEP_WIFI:
                        // ssidList holds the rows in the same order the Wi-Fi adapter was given
                        // them.
                        chooseWifi(ssidList.get(position));
                        break;
                    case STEP_NAME:
                        // Tapping a suggested name copies it into the box; the user may still edit
                        // it before pressing Next.
                        nameEdit.setText(((TextValue) parent.getItemAtPosition(position)).getText());
                        break;
                    default:
                        break;
                }
            }
        });

        // The camera keeps at most 32 bytes of name.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts bytes, not characters, in the platform default charset, which is UTF-8 on
                // Android, so an accented letter such as é counts as two. A count equal to the
                // limit is already an error, so the longest accepted name is one byte under it.
                if (editable.toString().getBytes().length >= BLECmd.MAX_AAEWS_DEVICE_NAME_LENGTH) {
                    nameInputLayout.setErrorEnabled(true);
                    nameInputLayout.setError(getString(R.string.newaddcamera_w3_listview_inputlayout_error));
                } else {
                    nameInputLayout.setError(null);
                    nameInputLayout.setErrorEnabled(false);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next means search again, accept the network or accept the name; it is hidden
                // while connecting and during setup.
                switch (step) {
                    case STEP_SCAN:
                        startScan();
                        break;
                    case STEP_WIFI:
                        confirmWifi();
                        break;
                    case STEP_NAME:
                        confirmName();
                        break;
                    default:
                        break;
                }
            }
        });

        // The wizard scans at once; the button repeats the scan later.
        showScanStep();
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan, its timeout and queued messages are removed before the link closes, so nothing
        // queued runs against a destroyed activity.
        stopScan();
        handler.removeCallbacksAndMessages(null);
        closeGatt();
        // bleCmd outlives this activity in the singleton; clearing the listeners stops its
        // callbacks from reaching this activity's handler.
        appState.bleCmd.setOnDataPackCompleteListener(null);
        appState.bleCmd.setOnDataUnpackCompleteListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                startScan();
            } else {
                // Bluetooth stays off: the hint says so, and the search button can ask again.
                hintText.setText(R.string.newaddcamera_w1_hint_bluetoothoff);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // An empty grantResults means the request was cancelled and counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                hintText.setText(R.string.newaddcamera_w1_hint_nopermission);
            }
        }
    }

    // ---- step 1: find a camera

    private void showScanStep() {
        step = STEP_SCAN;
        // Puts the device list back; also used when a failure restarts the wizard.
        listView.setAdapter(deviceAdapter);
        passwordEdit.setVisibility(View.GONE);
        nameInputLayout.setVisibility(View.GONE);
        nextButton.setText(R.string.newaddcamera_w1_btn_search);
        nextButton.setVisibility(View.VISIBLE);
    }

    private void startScan() {
        // Checks run in order: no adapter, adapter off, no location permission; the last two ask
        // the user and return, and the matching result callback calls startScan again.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            hintText.setText(R.string.newaddcamera_w1_hint_nobluetooth);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            hintText.setText(R.string.newaddcamera_w1_hint_bluetoothoff);
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        // Scan results need location access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        // Stopping first removes the pending timeout and any running scan, so pressing Search
        // twice leaves one scan and one ten-second timer.
        stopScan();
        // Old results are cleared so only devices seen in this scan are offered.
        deviceAdapter.clearDevices();
        deviceAdapter.notifyDataSetChanged();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        scanning = true;
        hintText.setText(R.string.newaddcamera_w1_hint_searching);
        progressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    private void stopScan() {
        // Removing the timeout here lets connectDevice end the scan early without scanTimeout
        // later overwriting the connecting hint.
        handler.removeCallbacks(scanTimeout);
        if (scanning && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
        progressBar.setVisibility(View.GONE);
    }

    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // The final hint depends on whether any camera was found during the scan.
            hintText.setText(deviceAdapter.getCount() > 0 ? R.string.newaddcamera_w1_hint_choose : R.string.newaddcamera_w1_hint_nothing);
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Only cameras are listed.
            if (device.getName() != null && device.getName().startsWith("AiCam")) {
                deviceAdapter.addDevice(device);
                deviceAdapter.notifyDataSetChanged();
                hintText.setText(R.string.newaddcamera_w1_hint_choose);
            }
        }
    };

    private void connectDevice(BluetoothDevice device) {
        stopScan();
        // "AiCam 2" and "AiCam NightView" are the second generation.
        if (device.getName().startsWith("AiCam 2") || device.getName().startsWith("AiCam NightView")) {
            generation = "AiCam_2";
        } else {
            generation = "AiCam";
        }
        hintText.setText(R.string.newaddcamera_w1_hint_connecting);
        progressBar.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        // Any previous link is closed first so only one GATT connection is open; autoConnect false
        // asks for a direct connection.
        closeGatt();
        gatt = device.connectGatt(this, false, gattCallback);
    }

    private void closeGatt() {
        if (gatt != null) {
            // gatt is nulled right after closing, so a later drop message for it is ignored by the
            // 10015 check.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before the characteristics can be looked up.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // arg2 carries the status, but the handler only uses the message as a signal and
                // decides from gatt whether the drop matters.
                handler.sendMessage(handler.obtainMessage(1001, 10015, status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A failed discovery or a device without the setup service is treated the same as a
            // dropped link.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                handler.sendMessage(handler.obtainMessage(1001, 10015, status));
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
            // Enables local delivery of NOTIFY_UUID changes to onCharacteristicChanged; the
            // descriptor write below asks the camera to send them.
            g.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (g.writeDescriptor(descriptor)) {
                    // The first command waits until the descriptor write has finished.
                    return;
                }
            }
            // Without a descriptor, or if its write could not be started, the first command is
            // sent at once without waiting for onDescriptorWrite.
            handler.sendMessage(handler.obtainMessage(1001, 10014, 0));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only the client configuration write starts the first command; Android runs one GATT
            // operation at a time, so writing SITESURVEY before it finished could fail.
            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                handler.sendMessage(handler.obtainMessage(1001, 10014, 0));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                // Raw notification bytes go to BLECmd; the unpack listener set in onCreate
                // forwards the result to the handler.
                appState.bleCmd.dataUnpack(characteristic.getValue());
            }
        }
    };

    // ---- the commands of AiCamManager.bleCommands

    private void runCommand(byte code) {
        // Uses the first table entry with this code; an unknown code sends nothing and leaves
        // currentEntry as it was.
        for (AiCamManager.BleCommandEntry entry : appState.bleCommands) {
            if (entry.code == code) {
                currentEntry = entry;
                // The entry's handler gets the shared BLECmd, the entry and this activity;
                // anything it packs reaches the camera through the pack listener set in onCreate.
                entry.handler.perform(appState.bleCmd, entry, this);
                return;
            }
        }
    }

    private void handleReply(byte command, int result, String json) {
        // Only a reply to the command last started is accepted; replies to other or earlier
        // commands are dropped.
        if (currentEntry == null || currentEntry.code != command) {
            return;
        }
        // A null JSON becomes an empty string, which JSONObject cannot parse, so it counts as a
        // failure below.
        currentEntry.setResult(json == null ? "" : json);
        JSONObject reply = null;
        try {
            reply = new JSONObject(currentEntry.getResult());
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + WizardNewAddAiCam.class.getSimpleName() + "] " + e.toString());
        }
        // A failed unpack or unreadable reply ends setup and restarts from scanning.
        if (result != BLECmd.BLECMD_RESULT_SUCCESS || reply == null) {
            showFailDialog(getString(R.string.newaddcamera_msg_setupfail), true);
            return;
        }
        // -1 when the reply has no status, which the SET_AAEWS_APPLY and default branches treat as
        // failure.
        int status = reply.optInt("status", -1);
        switch (command) {
            case BLECmd.AICAM_COMMAND_SITESURVEY:
                // A missing aplist gives null, and showWifiStep then keeps the list it already
                // held.
                showWifiStep(reply.optJSONArray("aplist"));
                break;
            case BLECmd.AICAM_COMMAND_GET_WIFI_STATUS:
                if (status == BLECmd.WIFI_STATUS_PASSWOR) {
                    // A wrong password does not restart: the link stays open and the list returns
                    // so another network or password can be tried; startSetup resets setupIndex on
                    // the next attempt.
                    showFailDialog(getString(R.string.newaddcamera_w2_wrong_password, ssid), false);
                    showWifiStep(null);
                } else if (status != BLECmd.WIFI_STATUS_CONNECTED) {
                    showFailDialog(getString(R.string.newaddcamera_msg_setupfail), true);
                } else {
                    // Connected: moves on to SET_AAEWS_APPLY, the last entry of SETUP_COMMANDS.
                    runNextSetupCommand();
                }
                break;
            case BLECmd.AICAM_COMMAND_SET_AAEWS_APPLY:
                if (status != 0) {
                    showFailDialog(getString(R.string.newaddcamera_msg_setupfail), true);
                } else {
                    // The camera is bound to the account: reload the camera list.
                    newDeviceId = reply.optString("deviceid", "");
                    // The link is no longer needed; with gatt nulled, the resulting drop message
                    // shows no dialog.
                    closeGatt();
                    // ProfileLoader answers through the same handler with a 1002 to 1005 message.
                    new ProfileLoader(handler).startListProfile();
                }
                break;
            default:
                // Each SET reply must carry status 0 to go on; for example, after SET_PAP_SSID
                // succeeds, setupIndex is 1 and SET_PAP_SECURITYMODE is sent.
                if (status != 0) {
                    showFailDialog(getString(R.string.newaddcamera_msg_setupfail), true);
                } else {
                    runNextSetupCommand();
                }
                break;
        }
    }

    // ---- step 2: the Wi-Fi network

    private void showWifiStep(JSONArray aplist) {
        // Entered from the SITESURVEY reply, or with null after a wrong password.
        step = STEP_WIFI;
        progressBar.setVisibility(View.GONE);
        if (aplist != null) {
            ssidList.clear();
            routerInfos.clear();
            for (int i = 0; i < aplist.length(); i++) {
                JSONObject ap = aplist.optJSONObject(i);
                // Entries with no ssid and repeats are skipped: for aplist [{ssid:Home},{no
                // ssid},{ssid:Home}] the list is [Home] and routerInfos keeps the first Home
                // entry.
                if (ap != null && ap.optString("ssid").length() > 0 && !routerInfos.containsKey(ap.optString("ssid"))) {
                    ssidList.add(ap.optString("ssid"));
                    routerInfos.put(ap.optString("ssid"), ap);
                }
            }
        }
        BaseAdapter wifiAdapter;
        // Second-generation cameras get RouterListAdapter; both adapters receive the same list and
        // map.
        if (generation.equals("AiCam_2")) {
            wifiAdapter = new RouterListAdapter(this, ssidList, routerInfos);
        } else {
            wifiAdapter = new WifiListAdapter(this, ssidList, routerInfos);
        }
        listView.setAdapter(wifiAdapter);
        hintText.setText(R.string.newaddcamera_w2_hint_choosewifi);
        passwordEdit.setVisibility(View.GONE);
        nameInputLayout.setVisibility(View.GONE);
        // Next appears only once chooseWifi has a network.
        nextButton.setVisibility(View.GONE);
    }

    private void chooseWifi(String chosenSsid) {
        ssid = chosenSsid;
        JSONObject info = routerInfos.get(chosenSsid);
        // Reads securitymode, then securityMode, and falls back to "0", so either spelling is
        // accepted.
        securityMode = info.optString("securitymode", info.optString("securityMode", "0"));
        // The same rule the list's lock icons follow.
        if (generation.equals("AiCam_2")) {
            // Example: AiCam_2 with security "WPA2" is secured, while a missing security field
            // counts as OPEN.
            wifiSecured = !info.optString("security", "OPEN").equalsIgnoreCase("OPEN");
        } else {
            wifiSecured = !securityMode.equals("0");
        }
        hintText.setText(getString(R.string.newaddcamera_w2_hint_password, chosenSsid));
        // Clears any password and error left from an earlier choice.
        passwordEdit.setText("");
        passwordEdit.setError(null);
        passwordEdit.setVisibility(wifiSecured ? View.VISIBLE : View.GONE);
        nextButton.setText(R.string.newaddcamera_btn_next);
        nextButton.setVisibility(View.VISIBLE);
    }

    private void confirmWifi() {
        // An open network always sends an empty password, whatever was typed earlier.
        wifiPassword = wifiSecured ? passwordEdit.getText().toString() : "";
        // A network that needs a password does not take an empty one.
        if (wifiSecured && wifiPassword.isEmpty()) {
            passwordEdit.setError(getString(R.string.newaddcamera_w2_password_required));
            return;
        }
        showNameStep();
    }

    // ---- step 3: the camera's name

    private void showNameStep() {
        step = STEP_NAME;
        // Example: a locations array of five entries offers the first four as suggestions.
        List<TextValue> names = new ArrayList<TextValue>();
        String[] locations = getResources().getStringArray(R.array.advsetting_device_locations);
        // The last entry opens the custom name screen in the settings; here the name box is shown.
        for (int i = 0; i < locations.length - 1; i++) {
            names.add(new TextValue(locations[i]));
        }
        listView.setAdapter(new CamListAdapter(this, names));
        hintText.setText(R.string.newaddcamera_w3_hint_name);
        passwordEdit.setVisibility(View.GONE);
        nameInputLayout.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.newaddcamera_btn_next);
        nextButton.setVisibility(View.VISIBLE);
    }

    private void confirmName() {
        // Trimmed before both checks, so a name of only spaces counts as empty.
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            nameInputLayout.setErrorEnabled(true);
            nameInputLayout.setError(getString(R.string.newaddcamera_w3_name_required));
            return;
        }
        // An over-long name is refused without a new message because the TextWatcher already shows
        // the error under the box.
        if (name.getBytes().length >= BLECmd.MAX_AAEWS_DEVICE_NAME_LENGTH) {
            return;
        }
        camName = name;
        startSetup();
    }

    // ---- step 4: hand the settings to the camera

    private void startSetup() {
        step = STEP_SETUP;
        // Removing the adapter leaves no rows to click during setup.
        listView.setAdapter(null);
        nameInputLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        hintText.setText(R.string.newaddcamera_w4_hint_setup);
        progressBar.setVisibility(View.VISIBLE);
        // Restarts the chain at SET_PAP_SSID, also after a wrong-password retry.
        setupIndex = 0;
        runNextSetupCommand();
    }

    private void runNextSetupCommand() {
        // Reads the entry, then advances; once all ten commands are started it does nothing.
        if (setupIndex < SETUP_COMMANDS.length) {
            runCommand(SETUP_COMMANDS[setupIndex++]);
        }
    }

    private void onCameraListLoaded(Bundle data) {
        // Rebuilds the device list from the reload reply before searching it.
        appState.updateDeviceList(data);
        // Open the main screen on the new camera.
        for (String key : new ArrayList<String>(appState.deviceInfoMap.keySet())) {
            // Picks the entry whose device id matches the one the camera reported; if none match,
            // currentDeviceKey stays as it was, and if several match the last one wins.
            if (appState.deviceInfoMap.get(key).getDeviceId().equals(newDeviceId)) {
                appState.currentDeviceKey = key;
                appState.lastDeviceName = appState.deviceInfoMap.get(key).getName();
                appState.lastDeviceId = newDeviceId;
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // The MainActivity that opened the wizard closes; the new one keeps the drawer toggle.
        MainActivity.drawerToggleActive = false;
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setToolbarNavigationClickListener(null);
        }
        // Runs after startActivity, so the new MainActivity is already started before the others
        // and this wizard finish.
        ActivityCollector.getInstance().finishAll();
        finish();
    }

    private void showFailDialog(String message, final boolean restart) {
        progressBar.setVisibility(View.GONE);
        // Dismissing the previous dialog means two failures in a row still show a single dialog.
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.alertdialog_title_connfail));
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A wrong Wi-Fi password goes back to the network list; anything else starts over.
                if (restart) {
                    // With restart, the link is dropped and scanning starts over; without it, link
                    // and screen stay as they are.
                    closeGatt();
                    showScanStep();
                    startScan();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive.
     */
    private static class WizardHandler extends Handler {
        private WeakReference<WizardNewAddAiCam> activityRef;

        WizardHandler(WizardNewAddAiCam activity) {
            activityRef = new WeakReference<WizardNewAddAiCam>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WizardNewAddAiCam activity = activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1001:
                    switch (msg.arg1) {
                        case 10014:
                            // Linked: ask the camera for the networks it sees.
                            activity.runCommand(BLECmd.AICAM_COMMAND_SITESURVEY);
                            break;
                        case 10015:
                            // The link dropped before the camera was bound.
                            if (activity.gatt != null) {
                                activity.showFailDialog(activity.getString(R.string.newaddcamera_msg_setupfail), true);
                            }
                            break;
                        case 10016:
                            // arg2 is the BLECmd unpack result, checked in handleReply.
                            activity.handleReply(msg.getData().getByte("command"), msg.arg2, msg.getData().getString("json"));
                            break;
                        case 10017:
                            // Packing failed, or no link existed to write the frame to.
                            activity.showFailDialog(activity.getString(R.string.newaddcamera_msg_setupfail), true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                    // Replies of the profile list reload.
                    if (msg.what == 1004 && msg.arg1 == 10049) {
                        activity.onCameraListLoaded(msg.getData());
                    } else {
                        Log.i("AiCam_Debug", "[" + activity.getClass().getSimpleName() + "] handleDMAPI: " + msg.arg1);
                        activity.showFailDialog(activity.getString(R.string.newaddcamera_msg_setupfail), true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
