// Stand-in for a camera's Bluetooth LE setup side: it takes the frames the app's BLECmd packs
// (the frame format of stubs/native/BLECmd.c), answers each command with a JSON reply frame, keeps
// what it is given in the DUTUtil formats (the Wi-Fi networks it sees as SCANRESULT_INFO, the
// Wi-Fi credentials as PAP_INFO, its identity as DUT_PKT_GET_INFO), joins a network when the
// password matches, and on SET_AAEWS_APPLY binds itself to the account at the cloud stand-in.
package stubs.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.valvibex.DUTUtil.DUT_PKT_GET_INFO;
import com.valvibex.DUTUtil.PAP_INFO;
import com.valvibex.DUTUtil.SCANRESULT_INFO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.cloud.CloudState;

public class BleCameraPeer {
    /** The setup link's GATT service: frames are written to WRITE_UUID, replies are notified on NOTIFY_UUID. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Command bytes and result codes as com.valvibex.BLECmd names them.
    static final byte RESET = 0x00, SET_PAP_SSID = 0x01, SET_PAP_PASSWORD = 0x02, SET_PAP_SECURITYMODE = 0x03,
            SET_PAP_APPLY = 0x04, SITESURVEY = 0x05, BEEP = 0x06, ENCRYPT_KEY_INIT = 0x07, ENCRYPT_KEY_FINAL = 0x08,
            SET_AAEWS_DEVICENAME = 0x0A, SET_AAEWS_ACCOUNT = 0x0B, SET_AAEWS_TOKEN = 0x0C,
            SET_AAEWS_TIMEZONE = 0x0D, SET_AAEWS_APPLY = 0x0E, GET_WIFI_STATUS = 0x0F;
    static final int OK = 0, FAILED = -1, INVALID_COMMAND = -5, CHECKSUM_INVALID = -7,
            JSON_UNABLE_TO_PARSE = -15, INVALID_ARGV_LENGTH_64 = -26, INVALID_ARGV_LENGTH_32 = -27;
    static final int WIFI_STATUS_CONNECTED = 0, WIFI_STATUS_PASSWORD = 1, WIFI_STATUS_UNKNOWN_ERROR = 2;

    private static final int FRAME_MAGIC = 0xAC;
    private static final int HEADER_SIZE = 8;

    /** "AiCam" or "AiCam_2" (ProductID "AiCam 2" or "AiCam NightView"). */
    public final String generation;
    /** Who it is: ProductID (also its Bluetooth name), MacAddress, FirmwareVersion, SSID joined. */
    public final DUT_PKT_GET_INFO info = new DUT_PKT_GET_INFO();
    /** The Wi-Fi settings it was given. */
    public final PAP_INFO pap = new PAP_INFO();
    private final List<SCANRESULT_INFO> networks = new ArrayList<>();
    private final Map<String, String> networkPasswords = new HashMap<>();

    public String deviceName = "";
    public String account = "";
    public String token = "";
    public String timezone = "";
    public int wifiStatus = WIFI_STATUS_UNKNOWN_ERROR;
    /** Its device id at the cloud once bound, else null. */
    public String deviceId;

    private byte[] pending = new byte[0];

    public BleCameraPeer(String productId, String macAddress, String firmwareVersion) {
        info.ProductID = productId;
        info.MacAddress = macAddress;
        info.FirmwareVersion = firmwareVersion;
        generation = productId.equals("AiCam 2") || productId.equals("AiCam NightView") ? "AiCam_2" : "AiCam";
    }

    /** Its Bluetooth name. */
    public String name() {
        return info.ProductID;
    }

    /** A Wi-Fi network the camera sees: signal 0-100, security as BLECmd.PAP_SECURITY_MODE_*. */
    public synchronized void addNetwork(String ssid, int signal, int securityMode, String password) {
        SCANRESULT_INFO ap = new SCANRESULT_INFO();
        ap.ssid = ssid;
        ap.singal = signal;
        ap.auth = securityMode;
        ap.channel = 1 + networks.size() % 11;
        ap.bssid = String.format(Locale.ROOT, "02:00:00:00:00:%02X", networks.size() + 1);
        networks.add(ap);
        networkPasswords.put(ssid, password == null ? "" : password);
    }

    /** The GATT service the camera offers (write and notify characteristics). */
    public BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        return service;
    }

    /**
     * Takes bytes written to the write characteristic and notifies each reply on the notify
     * characteristic of the given connection.
     */
    public void deliver(BluetoothGatt gatt, BluetoothGattCallback callback, byte[] written) {
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID);
        for (byte[] reply : receive(written)) {
            notify.setValue(reply);
            // The callback runs here, on the writer's thread, before deliver returns, and whether
            // or not notifications were enabled through the CLIENT_CONFIG_UUID descriptor; on
            // Android the Bluetooth stack calls onCharacteristicChanged later on its own thread,
            // and a peripheral notifies only after the client has enabled notifications in that
            // descriptor.
            callback.onCharacteristicChanged(gatt, notify);
        }
    }

    /** Takes written bytes (whole or partial frames) and returns the reply frames. */
    public synchronized List<byte[]> receive(byte[] data) {
        List<byte[]> replies = new ArrayList<>();
        byte[] buf = Arrays.copyOf(pending, pending.length + data.length);
        System.arraycopy(data, 0, buf, pending.length, data.length);
        int pos = 0;
        while (buf.length - pos >= HEADER_SIZE) {
            if ((buf[pos] & 0xFF) != FRAME_MAGIC) {
                pos = buf.length;
                break;
            }
            int length = (buf[pos + 6] & 0xFF) | ((buf[pos + 7] & 0xFF) << 8);
            int total = HEADER_SIZE + length + 1;
            if (buf.length - pos < total) {
                break;
            }
            byte command = buf[pos + 1];
            int id = (buf[pos + 2] & 0xFF) | ((buf[pos + 3] & 0xFF) << 8) | ((buf[pos + 4] & 0xFF) << 16) | ((buf[pos + 5] & 0xFF) << 24);
            JSONObject reply;
            if (checksum(buf, pos, total - 1) != buf[pos + total - 1]) {
                reply = status(CHECKSUM_INVALID);
            } else {
                reply = answer(command, new String(buf, pos + HEADER_SIZE, length, StandardCharsets.UTF_8));
            }
            replies.add(frame(command, id, reply.toString()));
            pos += total;
        }
        pending = Arrays.copyOfRange(buf, Math.min(pos, buf.length), buf.length);
        return replies;
    }

    private JSONObject answer(byte command, String json) {
        JSONObject content;
        try {
            content = new JSONObject(json);
        } catch (JSONException e) {
            return status(JSON_UNABLE_TO_PARSE);
        }
        switch (command) {
            case RESET:
                pap.ssid = "";
                pap.wpakey = "";
                pap.auth = 0;
                info.SSID = "";
                deviceName = "";
                account = "";
                token = "";
                timezone = "";
                wifiStatus = WIFI_STATUS_UNKNOWN_ERROR;
                return status(OK);
            case SET_PAP_SSID: {
                String value = content.optString("ssid");
                if (value.getBytes(StandardCharsets.UTF_8).length > 32) return status(INVALID_ARGV_LENGTH_32);
                pap.ssid = value;
                return status(OK);
            }
            case SET_PAP_SECURITYMODE:
                try {
                    pap.auth = Integer.parseInt(content.optString("securitymode", "0"));
                } catch (NumberFormatException e) {
                    return status(FAILED);
                }
                return status(OK);
            case SET_PAP_PASSWORD: {
                String value = content.optString("password");
                if (value.getBytes(StandardCharsets.UTF_8).length > 64) return status(INVALID_ARGV_LENGTH_64);
                pap.wpakey = value;
                return status(OK);
            }
            case SET_PAP_APPLY:
                wifiStatus = join();
                info.SSID = wifiStatus == WIFI_STATUS_CONNECTED ? pap.ssid : "";
                return status(OK);
            case SITESURVEY:
                return siteSurvey();
            case BEEP:
            case ENCRYPT_KEY_INIT:
            case ENCRYPT_KEY_FINAL:
                return status(OK);
            case SET_AAEWS_DEVICENAME:
            case SET_AAEWS_ACCOUNT:
            case SET_AAEWS_TOKEN:
            case SET_AAEWS_TIMEZONE: {
                String key = command == SET_AAEWS_DEVICENAME ? "devicename" : command == SET_AAEWS_ACCOUNT ? "account"
                        : command == SET_AAEWS_TOKEN ? "token" : "timezone";
                String value = content.optString(key);
                if (value.getBytes(StandardCharsets.UTF_8).length > 32) return status(INVALID_ARGV_LENGTH_32);
                if (command == SET_AAEWS_DEVICENAME) deviceName = value;
                else if (command == SET_AAEWS_ACCOUNT) account = value;
                else if (command == SET_AAEWS_TOKEN) token = value;
                else timezone = value;
                return status(OK);
            }
            case SET_AAEWS_APPLY:
                return bind();
            case GET_WIFI_STATUS:
                return status(wifiStatus);
            default:
                return status(INVALID_COMMAND);
        }
    }

    /** Joins the network it was given: the password must match unless the network is open. */
    private int join() {
        for (SCANRESULT_INFO ap : networks) {
            if (ap.ssid.equals(pap.ssid)) {
                if (ap.auth == 0 || networkPasswords.get(ap.ssid).equals(pap.wpakey)) {
                    return WIFI_STATUS_CONNECTED;
                }
                return WIFI_STATUS_PASSWORD;
            }
        }
        return WIFI_STATUS_UNKNOWN_ERROR;
    }

    private JSONObject siteSurvey() {
        JSONObject reply = status(OK);
        JSONArray list = new JSONArray();
        try {
            for (SCANRESULT_INFO ap : networks) {
                JSONObject entry = new JSONObject();
                entry.put("ssid", ap.ssid);
                entry.put("bssid", ap.bssid);
                entry.put("channel", String.valueOf(ap.channel));
                entry.put("rssi", String.valueOf(ap.singal));
                entry.put("securitymode", String.valueOf(ap.auth));
                if (generation.equals("AiCam_2")) {
                    entry.put("security", securityName(ap.auth));
                }
                list.put(entry);
            }
            reply.put("aplist", list);
        } catch (JSONException e) {
            return status(FAILED);
        }
        return reply;
    }

    private static String securityName(int mode) {
        switch (mode) {
            case 0: return "OPEN";
            case 1: return "WPA-PSK TKIP";
            case 2: return "WPA-PSK AES";
            case 3: return "WPA/WPA2-PSK AES";
            case 4: return "WPA/WPA2-PSK TKIP+AES";
            case 5: return "WPA2-PSK AES";
            case 6: return "WEP";
            default: return "UNKNOWN";
        }
    }

    /**
     * Binds itself to the account at the cloud stand-in: needs a joined network and, as its
     * token, a live device ticket of that account.
     */
    private JSONObject bind() {
        if (wifiStatus != WIFI_STATUS_CONNECTED) {
            return status(FAILED);
        }
        CloudState cloud = CloudState.get();
        CloudState.Session session = cloud.session(token);
        if (session == null || !session.account.equalsIgnoreCase(account)) {
            return status(FAILED);
        }
        String mac = info.MacAddress.replace(":", "").toUpperCase(Locale.ROOT);
        CloudState.Camera camera = cloud.addCamera(account, mac, deviceName);
        camera.nat = "{\"privateip\":\"127.0.0.1\",\"macaddr\":\"" + info.MacAddress + "\",\"fwver\":\"" + info.FirmwareVersion + "\"}";
        if (generation.equals("AiCam_2")) {
            camera.desc = "{\"apilevel\":\"2\",\"tz\":\"" + timezone.replace("\"", "") + "\"}";
        }
        deviceId = camera.deviceId;
        JSONObject reply = status(OK);
        try {
            reply.put("deviceid", deviceId);
        } catch (JSONException e) {
            return status(FAILED);
        }
        return reply;
    }

    private static JSONObject status(int status) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static byte[] frame(byte command, int id, String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRAME_MAGIC);
        out.write(command);
        out.write(id & 0xFF);
        out.write((id >> 8) & 0xFF);
        out.write((id >> 16) & 0xFF);
        out.write((id >> 24) & 0xFF);
        out.write(payload.length & 0xFF);
        out.write((payload.length >> 8) & 0xFF);
        out.write(payload, 0, payload.length);
        byte[] body = out.toByteArray();
        byte[] framed = Arrays.copyOf(body, body.length + 1);
        framed[body.length] = checksum(body, 0, body.length);
        return framed;
    }

    private static byte checksum(byte[] b, int from, int n) {
        int sum = 0;
        for (int i = from; i < from + n; i++) {
            sum += b[i] & 0xFF;
        }
        return (byte) sum;
    }
}
