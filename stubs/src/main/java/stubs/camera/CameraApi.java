// Stand-in for the camera's own firmware: the settings and answers of its HTTP API, both the
// first generation's ".cgi" JSON API ("AiCam") and the second generation's form API under
// /cgi-bin/ ("AiCam_2"). It keeps every setting it is sent and answers with the stored values.
package stubs.camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CameraApi {

    /** One answer: HTTP status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(String text) {
            return new Reply(200, "application/json", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final String[] FORM_ENDPOINTS = {
            "basicCommand", "recordControl", "motionAlarm", "audioAlarm", "nightModeControl",
            "storageProvision", "advControl"};
    private static final String[] CGI_ENDPOINTS = {
            "device_name.cgi", "alarm.cgi", "player.cgi", "surveillance.cgi", "night_vision.cgi",
            "system.cgi", "viewer_info.cgi"};
    private static final String[] WEEK_DAYS = {"MON", "TUE", "WED", "THR", "FRI", "SAT", "SUN"};
    private static final String NO_HOURS = "000000000000000000000000";

    private final String deviceName;
    private final Map<String, Map<String, String>> forms = new LinkedHashMap<>();
    private final Map<String, JSONObject> cgi = new LinkedHashMap<>();
    private final Map<String, String[]> accessAccounts = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    // SD card, Wi-Fi and microphone readings the camera reports.
    private String sdState = "Normal";
    private long sdUsedMb = 2048;
    private long sdFreeMb = 30720;
    private String wifiRate = "72";
    // The sound level (dB) the microphone hears now.
    private String audioLevel = "35";

    // Firmware: the version running and the one a live update installs.
    private String firmwareVersion;
    private String latestFirmware;
    // First generation OTA: "none", "downloading" or "upgrading"; second generation live update:
    // "Idle", "Downloading" or "Upgrading".
    private String otaStatus = "none";
    private String liveUpdateStatus = "Idle";
    private int downloadPercent = 0;
    private boolean debugCaptured = false;

    CameraApi(String deviceName, String firmwareVersion) {
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
        this.latestFirmware = firmwareVersion;
        loadDefaults();
    }

    private void loadDefaults() {
        forms.clear();
        cgi.clear();
        accessAccounts.clear();
        String encodedName = urlEncode(deviceName);

        Map<String, String> basic = new LinkedHashMap<>();
        basic.put("cameraOnOff", "on");
        basic.put("cameraLedOnOff", "on");
        basic.put("deviceName", encodedName);
        basic.put("speakerVolume", "8"); // the speaker runs 0..15
        basic.put("wdrOnOff", "off");
        basic.put("ldcOnOff", "off");
        basic.put("nightModeOnOff", "auto");
        basic.put("osdOnOff", "on");
        basic.put("channelPlan", "1");
        basic.put("flipControl", "off");
        forms.put("basicCommand", basic);

        Map<String, String> record = new LinkedHashMap<>();
        record.put("recordOnOff", "on");
        putSchedule(record);
        forms.put("recordControl", record);

        Map<String, String> motion = new LinkedHashMap<>();
        motion.put("motionAlarmOnOff", "on");
        motion.put("area", "1111111111111111");
        motion.put("percentage", "0");
        motion.put("threshold", "3");
        putSchedule(motion);
        forms.put("motionAlarm", motion);

        Map<String, String> audio = new LinkedHashMap<>();
        audio.put("audioAlarmOnOff", "off");
        audio.put("threshold", "3");
        putSchedule(audio);
        forms.put("audioAlarm", audio);

        Map<String, String> night = new LinkedHashMap<>();
        night.put("nightModeOnOff", "auto");
        night.put("nightModeLevel", "2");
        night.put("nightModeAlert", "off");
        night.put("nightModeAlertLevel", "2");
        putSchedule(night);
        forms.put("nightModeControl", night);

        Map<String, String> provision = new LinkedHashMap<>();
        provision.put("recordRefreshToken", "");
        provision.put("alarmAppNotification", "");
        forms.put("storageProvision", provision);

        Map<String, String> adv = new LinkedHashMap<>();
        adv.put("debugOnOff", "off");
        forms.put("advControl", adv);

        try {
            cgi.put("device_name.cgi", new JSONObject().put("device_name", encodedName));
            JSONObject alarm = new JSONObject()
                    .put("md_enable", "1").put("md_threshold", "3").put("trigger", "3")
                    .put("ad_enable", "0").put("ad_threshold", "60").put("alschedule", "0")
                    .put("alwtable", weekTable());
            for (int i = 0; i < 16; i++) alarm.put("area" + i, "1");
            cgi.put("alarm.cgi", alarm);
            cgi.put("player.cgi", new JSONObject().put("vol", "5")); // 0..10 on the first generation
            cgi.put("surveillance.cgi", new JSONObject()
                    .put("type", "1").put("record_min", "2").put("schedule", "0")
                    .put("wtable", weekTable()));
            cgi.put("night_vision.cgi", new JSONObject().put("mode", "3").put("low_threshold", "50"));
            cgi.put("system.cgi", new JSONObject().put("solidGreenLed", "1"));
            cgi.put("viewer_info.cgi", new JSONObject()
                    .put("vFlipEnable", "0").put("hFlipEnable", "0").put("musicEnable", "0"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putSchedule(Map<String, String> group) {
        group.put("scheduleOnOff", "off");
        for (int day = 0; day < 7; day++) group.put("schedule" + day, NO_HOURS);
    }

    private static JSONArray weekTable() throws JSONException {
        JSONArray table = new JSONArray();
        for (String day : WEEK_DAYS) table.put(new JSONObject().put("name", day).put("data", "0"));
        return table;
    }

    // ---- answering requests ----

    /**
     * Answers one request. path is without the query; query is the raw text after "?" (or null);
     * body is the raw request body.
     */
    synchronized Reply handle(String method, String path, String query, byte[] body) {
        String bodyText = new String(body, StandardCharsets.UTF_8);
        requestLog.add(method + " " + path + (query != null ? "?" + query : "")
                + (bodyText.length() > 0 ? " " + bodyText : ""));
        try {
            if (files.containsKey(path)) {
                return new Reply(200, path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", files.get(path));
            }
            switch (path) {
                case "/snapshot.jpg":
                case "/images/snapshot/gui_vga_snapshot.jpg":
                    return new Reply(200, "image/jpeg", snapshotJpeg());
                case "/ota_dl_progress.log":
                    return Reply.text(200, "ota_dl#" + otaStatus + "#" + downloadPercent + "%");
                case "/capture_debug_log.tar":
                    if (!debugCaptured) return Reply.text(404, "no capture");
                    return new Reply(200, "application/x-tar", tar("capture_debug_log.txt", logText()));
            }
            if (!path.startsWith("/cgi-bin/")) {
                return Reply.text(404, "not found");
            }
            String name = path.substring("/cgi-bin/".length());
            if (name.endsWith(".cgi")) {
                return handleCgi(method, name, bodyText);
            }
            return handleForm(method, name, query, bodyText);
        } catch (JSONException e) {
            return Reply.text(500, e.toString());
        }
    }

    private Reply handleCgi(String method, String name, String bodyText) throws JSONException {
        if (cgi.containsKey(name)) {
            // alarm.cgi also reports the sound level heard now ("level"), a reading, not a setting.
            if (method.equals("GET")) {
                JSONObject reply = new JSONObject(cgi.get(name).toString());
                if (name.equals("alarm.cgi")) reply.put("level", audioLevel);
                return Reply.json(reply.toString());
            }
            JSONObject posted = parseJson(bodyText);
            if (posted == null) return Reply.json("{\"code\":\"1\"}");
            JSONObject stored = cgi.get(name);
            for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!(name.equals("alarm.cgi") && key.equals("level"))) stored.put(key, posted.get(key));
            }
            return Reply.json("{\"code\":\"0\"}");
        }
        switch (name) {
            case "wireless_status.cgi":
                return Reply.json(new JSONObject().put("code", "0").put("bitrate", wifiRate + " Mbps").toString());
            case "ota.cgi":
                if (method.equals("GET")) {
                    stepFirstGenerationOta();
                    return Reply.json(new JSONObject().put("code", "0").put("status", otaStatus).toString());
                }
                JSONObject ota = parseJson(bodyText);
                if (ota == null) return Reply.json("{\"code\":\"1\"}");
                switch (ota.optString("live_status")) {
                    case "0":
                        // Check: a download can start only when a newer firmware is known.
                        return Reply.json(latestFirmware.equals(firmwareVersion) ? "{\"code\":\"2\"}" : "{\"code\":\"0\"}");
                    case "4":
                        otaStatus = "downloading";
                        downloadPercent = 0;
                        return Reply.json("{\"code\":\"0\"}");
                    default:
                        return Reply.json("{\"code\":\"1\"}");
                }
            case "capture_debug_log.cgi":
                JSONObject capture = parseJson(bodyText);
                debugCaptured = capture != null && capture.optInt("capture_pic", 0) == 1;
                return Reply.json(debugCaptured ? "{\"code\":\"0\"}" : "{\"code\":\"1\"}");
            default:
                return Reply.text(404, "not found");
        }
    }

    /** Each status read moves a running download on by a quarter, then through the upgrade. */
    private void stepFirstGenerationOta() {
        switch (otaStatus) {
            case "downloading":
                downloadPercent = Math.min(100, downloadPercent + 25);
                if (downloadPercent >= 100) otaStatus = "upgrading";
                break;
            case "upgrading":
                firmwareVersion = latestFirmware;
                otaStatus = "none";
                break;
        }
    }

    private Reply handleForm(String method, String name, String query, String bodyText) throws JSONException {
        Map<String, String> group = forms.get(name);
        if (group != null && method.equals("GET")) {
            JSONObject reply = new JSONObject();
            List<String> keys = query == null || query.isEmpty()
                    ? new ArrayList<>(group.keySet()) : splitKeys(query);
            for (String key : keys) {
                if (group.containsKey(key)) reply.put(key, group.get(key));
            }
            return Reply.json(reply.toString());
        }
        Map<String, String> params = parseForm(bodyText);
        if (group != null) {
            group.putAll(params);
            if (name.equals("basicCommand") && params.containsKey("nightModeOnOff")) {
                forms.get("nightModeControl").put("nightModeOnOff", params.get("nightModeOnOff"));
            } else if (name.equals("nightModeControl") && params.containsKey("nightModeOnOff")) {
                forms.get("basicCommand").put("nightModeOnOff", params.get("nightModeOnOff"));
            }
            return ok();
        }
        switch (name) {
            case "storage":
                switch (String.valueOf(params.get("action"))) {
                    case "folder":
                        return Reply.json(new JSONObject().put("status", "OK").put("error", sdState)
                                .put("size", String.valueOf(sdUsedMb)).put("freesize", String.valueOf(sdFreeMb))
                                .put("folder", String.valueOf(params.get("folder"))).toString());
                    case "format":
                        sdFreeMb += sdUsedMb;
                        sdUsedMb = 0;
                        files.clear();
                        return ok();
                    default:
                        return fail("unknown action");
                }
            case "factoryDefault":
                if (!"reset".equals(params.get("action"))) return fail("unknown action");
                loadDefaults();
                return ok();
            case "accessControl":
                if (!"update".equals(params.get("action")) || !params.containsKey("account")) return fail("bad request");
                if ("disable".equals(params.get("permission"))) {
                    accessAccounts.remove(params.get("account"));
                } else {
                    accessAccounts.put(params.get("account"), new String[]{params.get("permission"), params.get("prekey")});
                }
                return ok();
            case "gatherLog":
                return new Reply(200, "application/x-tar", tar("camera_log.txt", logText()));
            case "liveUpdate":
                switch (String.valueOf(params.get("updateCommand"))) {
                    case "start":
                        if (latestFirmware.equals(firmwareVersion)) return fail("no update");
                        liveUpdateStatus = "Downloading";
                        downloadPercent = 0;
                        return ok();
                    case "status":
                        JSONObject status = new JSONObject().put("status", "OK").put("updateStatus", liveUpdateStatus);
                        if (liveUpdateStatus.equals("Downloading")) {
                            downloadPercent = Math.min(100, downloadPercent + 25);
                            status.put("updatePercentage", downloadPercent + "%");
                            // The whole image is in: the camera installs it as it restarts.
                            if (downloadPercent >= 100) {
                                liveUpdateStatus = "Upgrading";
                                firmwareVersion = latestFirmware;
                            }
                        } else if (liveUpdateStatus.equals("Upgrading")) {
                            firmwareVersion = latestFirmware;
                            liveUpdateStatus = "Idle";
                        }
                        return Reply.json(status.toString());
                    default:
                        return fail("unknown command");
                }
            case "avStatus":
                return Reply.json(new JSONObject().put("status", "OK").put("level", audioLevel).toString());
            case "wifiStatus":
                return Reply.json(new JSONObject().put("status", "OK").put("wifirate", wifiRate).toString());
            default:
                return Reply.text(404, "not found");
        }
    }

    private static Reply ok() {
        return Reply.json("{\"status\":\"OK\"}");
    }

    private static Reply fail(String why) throws JSONException {
        return Reply.json(new JSONObject().put("status", "FAIL").put("error", why).toString());
    }

    private static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** "a=1&b=2" to {a=1, b=2}; values are kept as sent (still URL-encoded). */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) params.put(pair, "");
            else params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    private static List<String> splitKeys(String query) {
        List<String> keys = new ArrayList<>();
        for (String key : query.split("&")) {
            int eq = key.indexOf('=');
            keys.add(eq < 0 ? key : key.substring(0, eq));
        }
        return keys;
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String logText() {
        StringBuilder sb = new StringBuilder();
        sb.append("firmware ").append(firmwareVersion).append('\n');
        for (String line : requestLog) sb.append(line).append('\n');
        return sb.toString();
    }

    /** A ustar archive holding one file. */
    private static byte[] tar(String fileName, String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        byte[] header = new byte[512];
        putAscii(header, 0, fileName);
        putAscii(header, 100, "0000644");
        putAscii(header, 108, "0000000");
        putAscii(header, 116, "0000000");
        putAscii(header, 124, String.format("%011o", data.length));
        putAscii(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
        for (int i = 148; i < 156; i++) header[i] = ' ';
        header[156] = '0';
        putAscii(header, 257, "ustar");
        putAscii(header, 263, "00");
        int sum = 0;
        for (byte b : header) sum += b & 0xff;
        putAscii(header, 148, String.format("%06o", sum));
        header[155] = ' ';
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 512);
        out.write(data, 0, data.length);
        int pad = (512 - data.length % 512) % 512;
        out.write(new byte[pad + 1024], 0, pad + 1024);
        return out.toByteArray();
    }

    private static byte[] snapshot;

    /** A 640x360 JPEG frame (made once) standing for what the lens sees. */
    private static synchronized byte[] snapshotJpeg() {
        if (snapshot == null) {
            java.awt.image.BufferedImage image =
                    new java.awt.image.BufferedImage(640, 360, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 360; y++) {
                for (int x = 0; x < 640; x++) {
                    image.setRGB(x, y, y < 240 ? 0x6f8fbf : 0x4f7f4f);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(image, "jpg", out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            snapshot = out.toByteArray();
        }
        return snapshot;
    }

    private static void putAscii(byte[] target, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    // ---- state seen and set by tests ----

    /** A second generation value, e.g. form("basicCommand", "deviceName"); null if unknown. */
    public synchronized String form(String endpoint, String key) {
        Map<String, String> group = forms.get(endpoint);
        return group == null ? null : group.get(key);
    }

    /** A copy of one first generation ".cgi" object, e.g. cgi("alarm.cgi"). */
    public synchronized JSONObject cgi(String endpoint) {
        try {
            return cgi.containsKey(endpoint) ? new JSONObject(cgi.get(endpoint).toString()) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes one setting as if on the camera itself: a second generation form value, e.g.
     * put("recordControl", "recordOnOff", "off"), or a first generation ".cgi" key.
     */
    public synchronized void put(String endpoint, String key, String value) {
        try {
            if (forms.containsKey(endpoint)) forms.get(endpoint).put(key, value);
            else cgi.get(endpoint).put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accounts written through /cgi-bin/accessControl: account to {permission, prekey}. */
    public synchronized Map<String, String[]> accessAccounts() {
        return new LinkedHashMap<>(accessAccounts);
    }

    /** Every request answered, as "METHOD path[?query] [body]". */
    public synchronized List<String> requestLog() {
        return Collections.unmodifiableList(new ArrayList<>(requestLog));
    }

    /** Puts a file on the camera's SD card, served at path (e.g. "/2024010112/rec1.mp4"). */
    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
        long mb = Math.max(1, content.length / (1024 * 1024));
        sdUsedMb += mb;
        sdFreeMb = Math.max(0, sdFreeMb - mb);
    }

    public synchronized void setSdCard(String state, long usedMb, long freeMb) {
        sdState = state;
        sdUsedMb = usedMb;
        sdFreeMb = freeMb;
    }

    public synchronized void setWifiRate(String mbps) {
        wifiRate = mbps;
    }

    public synchronized void setAudioLevel(String level) {
        audioLevel = level;
    }

    /** The firmware a live update installs; equal to the running one means "no update". */
    public synchronized void setLatestFirmware(String version) {
        latestFirmware = version;
    }

    public synchronized String firmwareVersion() {
        return firmwareVersion;
    }
}
