/*
 * Builds HTTP requests that read and change one camera's settings, and caches the returned values
 * in the shared per-device capability map. A caller takes an instance from getInstance, then calls
 * setUid and setHandler before anything else, because the URL scheme and target folder depend on
 * the uid and results go to the handler. requestValues sends GET requests and postParams sends
 * POST requests, each as an ApiRequest tagged with a numeric task name. Later, handleResponse
 * reads that task name back from a Message and copies the matching fields into the DeviceInfo for
 * this uid. Each request goes either to the camera's remote host or to a local loopback port.
 */
package com.teltario.aicam.aicam_android.support;

import android.support.v4.util.Pools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.task.ApiRequest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraCommand {
    /**
     * Shared singleton state. profileMap supplies remote hosts, deviceInfoMap supplies the
     * generation, deviceCapabilityMap holds the cached settings, and deviceStatus is used as the
     * loopback port.
     */
    private AiCamManager appState = AiCamManager.getInstance();
    /**
     * generation is only set by setUid, which reads it from deviceInfoMap; it stays null until
     * then.
     */
    private String uid,
        generation;
    /**
     * Passed to every ApiRequest this instance creates, so responses arrive wherever the last
     * setHandler call pointed.
     */
    private Handler handler;

    /**
     * Holds up to three idle instances for reuse by getInstance.
     */
    private static final Pools.SimplePool<CameraCommand> instancePool = new Pools.SimplePool<>(3);

    /**
     * Private so that instances come only from getInstance.
     */
    private CameraCommand(){}

    /**
     * Turns "k1=v1&k2=v2" into a JSONObject of string values without URL-decoding them. For
     * example, "osdOnOff=1&channelPlan=2" gives {"osdOnOff":"1","channelPlan":"2"}. If a pair has
     * no "=", indexing entry[1] throws; the error is logged and the pairs already added are kept.
     */
    private JSONObject parseQuery(String query) {
        JSONObject responseJSON = new JSONObject();
        try {
            String[] kvs = query.split("&");
            for (String kv : kvs) {
                // The -1 limit keeps a trailing empty value, so "area=" maps area to "". For
                // "a=b=c" only "b" is stored as the value of "a".
                String[] entry = kv.split("=", -1);
                responseJSON.put(entry[0], entry[1]);
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
        return responseJSON;
    }

    /**
     * Each build*Query method returns "?" followed by bare field names joined by "&", with no
     * values. The camera endpoint is expected to answer with those fields, and handleResponse
     * reads the same names back.
     */
    private String buildAudioAlarmQuery() {
        return "?" +
                "audioAlarmOnOff" + "&" +
                "threshold" + "&" +
                "scheduleOnOff" + "&" +
                "schedule0" + "&" +
                "schedule1" + "&" +
                "schedule2" + "&" +
                "schedule3" + "&" +
                "schedule4" + "&" +
                "schedule5" + "&" +
                "schedule6";
    }

    /**
     * These field names must match the keys that handleResponse reads for task 112; that case
     * reads eight of the ten listed here.
     */
    private String buildBasicQuery() {
        return "?" +
                "cameraOnOff" + "&" +
                "cameraLedOnOff" + "&" +
                "deviceName" + "&" +
                "speakerVolume" + "&" +
                "wdrOnOff" + "&" +
                "ldcOnOff" + "&" +
                "nightModeOnOff" + "&" +
                "osdOnOff" + "&" +
                "channelPlan" + "&" +
                "flipControl";
    }

    /**
     * Read back by handleResponse case 116.
     */
    private String buildNightModeQuery() {
        return "?" +
                "nightModeOnOff" + "&" +
                "nightModeLevel" + "&" +
                "nightModeAlert" + "&" +
                "nightModeAlertLevel" + "&" +
                "scheduleOnOff" + "&" +
                "schedule0" + "&" +
                "schedule1" + "&" +
                "schedule2" + "&" +
                "schedule3" + "&" +
                "schedule4" + "&" +
                "schedule5" + "&" +
                "schedule6";
    }

    /**
     * Read back by handleResponse case 114.
     */
    private String buildMotionAlarmQuery() {
        return "?" +
                "motionAlarmOnOff" + "&" +
                "area" + "&" +
                "percentage" + "&" +
                "threshold" + "&" +
                "scheduleOnOff" + "&" +
                "schedule0" + "&" +
                "schedule1" + "&" +
                "schedule2" + "&" +
                "schedule3" + "&" +
                "schedule4" + "&" +
                "schedule5" + "&" +
                "schedule6";
    }

    /**
     * Read back by handleResponse case 113.
     */
    private String buildRecordQuery() {
        return "?" +
                "recordOnOff" + "&" +
                "scheduleOnOff" + "&" +
                "schedule0" + "&" +
                "schedule1" + "&" +
                "schedule2" + "&" +
                "schedule3" + "&" +
                "schedule4" + "&" +
                "schedule5" + "&" +
                "schedule6";
    }

    /**
     * Returns a pooled instance when one is free, otherwise a new one. A reused instance still
     * holds its earlier uid, generation and handler, so callers must set them again.
     */
    public static CameraCommand getInstance(){
        CameraCommand c = instancePool.acquire();
        return (c != null) ? c : new CameraCommand();
    }

    /**
     * Builds a base URL, adds a cgi-bin path plus a field-list query chosen by type, and starts
     * one GET. Type 110 is different: it calls itself for 112 through 116, posts a storage query
     * as task 213, and sends no request of its own.
     */
    public void requestValues(boolean isRemote, int type){
        String url_to_post = "";
        if(isRemote) {

            String ip = "";
            try {
                ip = appState.profileMap.get(uid).getHost();
            }catch (Exception e){
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
            }
            // Switching on a null String throws, so setUid must run first. Only "AiCam_2" gets
            // https; every other generation uses http.
            switch (generation){
                case "AiCam":
                    url_to_post = "http://" + ip;
                    break;
                case "AiCam_2":
                    url_to_post = "https://" + ip;
                    break;
                default:
                    url_to_post = "http://" + ip;
                    break;
            }
        }else{
            url_to_post = "http://127.0.0.1:" + appState.deviceStatus;
        }

        switch (type){
            case 115:
                url_to_post += "/cgi-bin/" + "audioAlarm" + buildAudioAlarmQuery();
                break;
            case 112:
                url_to_post += "/cgi-bin/" + "basicCommand" + buildBasicQuery();
                break;
            case 114:
                url_to_post += "/cgi-bin/" + "motionAlarm" + buildMotionAlarmQuery();
                break;
            case 113:
                url_to_post += "/cgi-bin/" + "recordControl" + buildRecordQuery();
                break;
            case 116:
                url_to_post += "/cgi-bin/" + "nightModeControl" + buildNightModeQuery();
                break;
            // Each recursive call starts its own independent GET, so the five responses can reach
            // handleResponse in any order.
            case 110:
                requestValues(isRemote, 112);
                requestValues(isRemote, 113);
                requestValues(isRemote, 114);
                requestValues(isRemote, 115);
                requestValues(isRemote, 116);
                //get memory info
                String params = buildStorageQuery("/sd/");
                // The storage query goes through postParams rather than a GET; its result is
                // handled as task 213.
                postParams(isRemote, 213, params);
                break;
        }

        // Skipped for 110 because the fan-out above has already sent its requests.
        if(type != 110){
            HashMap<String , String> values = new HashMap<>();
            values.put("generation", generation);
            values.put("requestURL", url_to_post);
            // The type is stored as a decimal string; handleResponse later parses it back with
            // Integer.valueOf to choose how to store the reply.
            values.put("taskname", type + "");
            // A GET carries no body; the field list is already in the URL query.
            values.put("requestParam", null);
            ApiRequest apiRequest = new ApiRequest(values, handler);
            // Requests are tagged with this instance's uid as the target folder name.
            apiRequest.setTargetCamFolderName(getUid());
            apiRequest.startGet();
        }

    }

    /**
     * Builds the same kind of base URL as requestValues, adds an endpoint path chosen by type, and
     * posts params as the request body. Several type codes share one endpoint. The type travels as
     * the task name, so handleResponse can tell which fields were sent.
     */
    public void postParams(boolean isRemote, int type, String params){
        String url_to_post = "";
        if(isRemote) {
            String ip = "";
            try {
                ip = appState.profileMap.get(uid).getHost();
            }catch (Exception e){
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
            }
            switch (generation){
                case "AiCam":
                    url_to_post = "http://" + ip;
                    break;
                case "AiCam_2":
                    url_to_post = "https://" + ip;
                    break;
                default:
                    url_to_post = "http://" + ip;
                    break;
            }
        } else {
            url_to_post = "http://127.0.0.1:" + appState.deviceStatus;
        }

        switch (type){
            case 212:
            case 214:
            case 2112:
                url_to_post += "/cgi-bin/" + "basicCommand";
                break;
            case 213:
                url_to_post += "/cgi-bin/" + "storage";
                break;
            case 216:
                // posts the same parameters to both the motion and the audio alarm
                postParams(isRemote, 217, params);
                postParams(isRemote, 218, params);
                break;
            case 211:
            case 218:
                url_to_post += "/cgi-bin/" + "audioAlarm";
                break;
            case 210:
            case 217:
                url_to_post += "/cgi-bin/" + "motionAlarm";
                break;
            case 215:
            case 219:
                url_to_post += "/cgi-bin/" + "recordControl";
                break;
            case 2110:
                url_to_post += "/cgi-bin/" + "basicCommand";
                break;
            case 2113:
            case 2114:
            case 2115:
                url_to_post += "/cgi-bin/" + "nightModeControl";
                break;
            case 2111:
                url_to_post += "/cgi-bin/" + "basicCommand";
                break;
            case 310:
                url_to_post += "/cgi-bin/factoryDefault";
                break;
        }

        // Type 216 has already been split into two posts above, so no third request is sent.
        if(type != 216){
            HashMap<String , String> values = new HashMap<>();
            values.put("generation", generation);
            values.put("requestURL", url_to_post);
            values.put("taskname", type + "");
            // handleResponse reads these same params back from "POSTvalue" for most POST task
            // names and stores them as the new cached values.
            values.put("requestParam", params);
            ApiRequest apiRequest = new ApiRequest(values, handler);
            apiRequest.setTargetCamFolderName(getUid());
            apiRequest.startPost();
        }
    }

    /**
     * For example, "/sd/" gives "action=folder&folder=/sd/". The argument is used as the folder
     * value, and "action" is always "folder".
     */
    public String buildStorageQuery(String action) {
        StringBuilder params = new StringBuilder();
        try {
            params.append("action=").append("folder").append("&");
            params.append("folder=").append(action);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
        return params.toString();
    }

    public String getUid() {
        return uid;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Also caches the device's generation. The uid must already be in deviceInfoMap; otherwise the
     * get returns null and calling getGeneration on it throws.
     */
    public void setUid(String uid) {
        this.uid = uid;
        generation = appState.deviceInfoMap.get(uid).getGeneration();
    }

    /**
     * Applies the result of one finished request to this uid's DeviceInfo. GET tasks (1xx) take
     * their values from the response JSON. Most POST tasks (2xx and 21xx) instead re-parse the
     * params that were sent. Task 213 reads the storage response itself, and task 310 removes the
     * cache entry.
     */
    public void handleResponse(Message msg) {
        // Creates an empty DeviceInfo on the first response, so the map lookup below is never null
        // for this uid.
        if (!appState.deviceCapabilityMap.containsKey(uid))
            appState.deviceCapabilityMap.put(uid, new DeviceInfo());
        String taskName = "";
        // arg1 says whether the task name was stored under the GET key or the POST key. Any other
        // arg1 leaves taskName as "".
        switch (msg.arg1) {

            case 10021:
                taskName = msg.getData().getString("GETtaskname", "");
                break;
            case 10022:
                taskName = msg.getData().getString("POSTtaskname", "");
                break;
        }
        int task = Integer.valueOf(taskName);
        try {
            // Parsed before the switch even for POST tasks that replace it with parseQuery. A
            // missing or non-JSON body therefore throws JSONException here, and nothing is
            // updated.
            JSONObject parsedJSON = new JSONObject(msg.getData().getString("responseJSON", ""));
            DeviceInfo deviceInfo = appState.deviceCapabilityMap.get(uid);
            // Stamped on every parsed response before the task switch, including responses whose
            // fields then fail to parse.
            deviceInfo.setTimestamp(Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
            switch (task) {
                case 310:
                    // Removes this uid's cache after a factory reset; the next response for this
                    // uid creates a fresh, empty DeviceInfo.
                    appState.deviceCapabilityMap.remove(uid);
                    break;
                // Each getString throws if a key is missing. The setters called before the failing
                // key keep their new values and the rest stay unchanged.
                case 112:
                    deviceInfo.setKind(parsedJSON.getString("deviceName"));
                    deviceInfo.setCode(parsedJSON.getString("cameraOnOff"));
                    deviceInfo.setExtra(parsedJSON.getString("cameraLedOnOff"));
                    deviceInfo.setLabel(parsedJSON.getString("speakerVolume"));
                    deviceInfo.setDetail(parsedJSON.getString("wdrOnOff"));
                    deviceInfo.setOption(parsedJSON.getString("flipControl"));
                    deviceInfo.setOsdOnOff(parsedJSON.getString("osdOnOff"));
                    deviceInfo.setLevel(parsedJSON.getString("channelPlan"));
                    break;
                case 113:
                    deviceInfo.setPassword(parsedJSON.getString("recordOnOff"));
                    deviceInfo.setVersion(parsedJSON.getString("scheduleOnOff"));
                    // An empty schedule string is replaced by a fixed 24-character zero-filled
                    // default. A non-empty value such as "abc" is stored as is. This substitution
                    // happens only for GET responses.
                    deviceInfo.setMac(parsedJSON.getString("schedule0").length() > 0 ? parsedJSON.getString("schedule0") : "000000000000000000000000");
                    deviceInfo.setIp(parsedJSON.getString("schedule1").length() > 0 ? parsedJSON.getString("schedule1") : "000000000000000000000000");
                    deviceInfo.setPort(parsedJSON.getString("schedule2").length() > 0 ? parsedJSON.getString("schedule2") : "000000000000000000000000");
                    deviceInfo.setUid(parsedJSON.getString("schedule3").length() > 0 ? parsedJSON.getString("schedule3") : "000000000000000000000000");
                    deviceInfo.setToken(parsedJSON.getString("schedule4").length() > 0 ? parsedJSON.getString("schedule4") : "000000000000000000000000");
                    deviceInfo.setRegion(parsedJSON.getString("schedule5").length() > 0 ? parsedJSON.getString("schedule5") : "000000000000000000000000");
                    deviceInfo.setFirmware(parsedJSON.getString("schedule6").length() > 0 ? parsedJSON.getString("schedule6") : "000000000000000000000000");
                    break;
                // Tasks 114 and 115 write the same schedule setters (group, cover, thumb, icon,
                // banner, logo, badge, avatar). After a 110 fan-out, those fields hold whichever
                // of the two responses arrived last.
                case 114:
                    deviceInfo.setNote(parsedJSON.getString("motionAlarmOnOff"));
                    deviceInfo.setComment(parsedJSON.getString("area"));
                    deviceInfo.setReservedA(parsedJSON.getString("percentage"));
                    deviceInfo.setExtraText(parsedJSON.getString("threshold"));
                    deviceInfo.setGroup(parsedJSON.getString("scheduleOnOff"));
                    deviceInfo.setCover(parsedJSON.getString("schedule0").length() > 0 ? parsedJSON.getString("schedule0") : "000000000000000000000000");
                    deviceInfo.setThumb(parsedJSON.getString("schedule1").length() > 0 ? parsedJSON.getString("schedule1") : "000000000000000000000000");
                    deviceInfo.setIcon(parsedJSON.getString("schedule2").length() > 0 ? parsedJSON.getString("schedule2") : "000000000000000000000000");
                    deviceInfo.setBanner(parsedJSON.getString("schedule3").length() > 0 ? parsedJSON.getString("schedule3") : "000000000000000000000000");
                    deviceInfo.setLogo(parsedJSON.getString("schedule4").length() > 0 ? parsedJSON.getString("schedule4") : "000000000000000000000000");
                    deviceInfo.setBadge(parsedJSON.getString("schedule5").length() > 0 ? parsedJSON.getString("schedule5") : "000000000000000000000000");
                    deviceInfo.setAvatar(parsedJSON.getString("schedule6").length() > 0 ? parsedJSON.getString("schedule6") : "000000000000000000000000");
                    break;
                case 115:
                    deviceInfo.setAudioAlarmOnOff(parsedJSON.getString("audioAlarmOnOff"));
                    deviceInfo.setCategory(parsedJSON.getString("threshold"));
                    deviceInfo.setGroup(parsedJSON.getString("scheduleOnOff"));
                    deviceInfo.setCover(parsedJSON.getString("schedule0").length() > 0 ? parsedJSON.getString("schedule0") : "000000000000000000000000");
                    deviceInfo.setThumb(parsedJSON.getString("schedule1").length() > 0 ? parsedJSON.getString("schedule1") : "000000000000000000000000");
                    deviceInfo.setIcon(parsedJSON.getString("schedule2").length() > 0 ? parsedJSON.getString("schedule2") : "000000000000000000000000");
                    deviceInfo.setBanner(parsedJSON.getString("schedule3").length() > 0 ? parsedJSON.getString("schedule3") : "000000000000000000000000");
                    deviceInfo.setLogo(parsedJSON.getString("schedule4").length() > 0 ? parsedJSON.getString("schedule4") : "000000000000000000000000");
                    deviceInfo.setBadge(parsedJSON.getString("schedule5").length() > 0 ? parsedJSON.getString("schedule5") : "000000000000000000000000");
                    deviceInfo.setAvatar(parsedJSON.getString("schedule6").length() > 0 ? parsedJSON.getString("schedule6") : "000000000000000000000000");
                    break;
                case 116:
                    deviceInfo.setCaption(parsedJSON.getString("nightModeOnOff"));
                    deviceInfo.setHint(parsedJSON.getString("nightModeLevel"));
                    deviceInfo.setNotice(parsedJSON.getString("nightModeAlert"));
                    deviceInfo.setReservedB(parsedJSON.getString("nightModeAlertLevel"));
                    deviceInfo.setNightScheduleOnOff(parsedJSON.getString("scheduleOnOff"));
                    deviceInfo.setUrl(parsedJSON.getString("schedule0").length() > 0 ? parsedJSON.getString("schedule0") : "000000000000000000000000");
                    deviceInfo.setLink(parsedJSON.getString("schedule1").length() > 0 ? parsedJSON.getString("schedule1") : "000000000000000000000000");
                    deviceInfo.setHeader(parsedJSON.getString("schedule2").length() > 0 ? parsedJSON.getString("schedule2") : "000000000000000000000000");
                    deviceInfo.setFooter(parsedJSON.getString("schedule3").length() > 0 ? parsedJSON.getString("schedule3") : "000000000000000000000000");
                    deviceInfo.setTitle(parsedJSON.getString("schedule4").length() > 0 ? parsedJSON.getString("schedule4") : "000000000000000000000000");
                    deviceInfo.setNightSchedule5(parsedJSON.getString("schedule5").length() > 0 ? parsedJSON.getString("schedule5") : "000000000000000000000000");
                    deviceInfo.setNightSchedule6(parsedJSON.getString("schedule6").length() > 0 ? parsedJSON.getString("schedule6") : "000000000000000000000000");
                    break;
                // From here on, the POST cases except 213 discard the response body and re-parse
                // the request's own "POSTvalue". The cache then shows what was sent, e.g. posting
                // "flipControl=1" caches "1" for the option field.
                case 2111:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setOption( parsedJSON.getString("flipControl"));
                    break;
                case 2110:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setOsdOnOff(parsedJSON.getString("osdOnOff"));
                    deviceInfo.setLevel(parsedJSON.getString("channelPlan"));
                    break;
                case 2112:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setKind(parsedJSON.getString("deviceName"));
                    break;
                case 211:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setAudioAlarmOnOff(parsedJSON.getString("audioAlarmOnOff"));
                    deviceInfo.setCategory(parsedJSON.getString("threshold"));
                    break;
                case 210:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setNote(parsedJSON.getString("motionAlarmOnOff"));
                    deviceInfo.setExtraText(parsedJSON.getString("threshold"));
                    deviceInfo.setComment(parsedJSON.getString("area"));
                    break;
                case 212:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setKind(parsedJSON.getString("deviceName"));
                    deviceInfo.setExtra(parsedJSON.getString("cameraLedOnOff"));
                    deviceInfo.setCode(parsedJSON.getString("cameraOnOff"));
                    deviceInfo.setLabel(parsedJSON.getString("speakerVolume"));
                    break;
                // With {"status":"ok","size":"32","freesize":"8"} and no "error" key, the status
                // becomes "Normal", the size "32" and the free size "8". Missing size keys become
                // "".
                case 213:
                    // without a "status" entry the storage is reported as "error"
                    String errorText = "Normal";
                    if (parsedJSON.has("error"))
                        errorText = parsedJSON.getString("error");
                    String msgError =  "error";
                    if (parsedJSON.has("status"))
                        msgError = errorText;
                    String size = "";
                    if (parsedJSON.has("size"))
                        size = parsedJSON.getString("size");
                    String freeSize = "";
                    if (parsedJSON.has("freesize"))
                        freeSize = parsedJSON.getString("freesize");
                    deviceInfo.setStorageStatus(msgError);
                    deviceInfo.setStorageSize(size);
                    deviceInfo.setStorageFreeSize(freeSize);
                    break;
                case 214:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setDetail(parsedJSON.getString("wdrOnOff"));
                    break;
                case 215:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setVersion(parsedJSON.getString("scheduleOnOff"));
                    // Unlike task 113, posted schedule values are stored without the zero-filled
                    // default, so an empty "schedule0=" stores "".
                    deviceInfo.setMac(parsedJSON.getString("schedule0"));
                    deviceInfo.setIp(parsedJSON.getString("schedule1"));
                    deviceInfo.setPort(parsedJSON.getString("schedule2"));
                    deviceInfo.setUid(parsedJSON.getString("schedule3"));
                    deviceInfo.setToken(parsedJSON.getString("schedule4"));
                    deviceInfo.setRegion(parsedJSON.getString("schedule5"));
                    deviceInfo.setFirmware(parsedJSON.getString("schedule6"));
                    break;
                // Both halves of a 216 post land here with the same params and write the same
                // shared schedule fields, so the second arrival repeats the first's values.
                case 217:
                case 218:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setGroup(parsedJSON.getString("scheduleOnOff"));
                    deviceInfo.setCover(parsedJSON.getString("schedule0"));
                    deviceInfo.setThumb(parsedJSON.getString("schedule1"));
                    deviceInfo.setIcon(parsedJSON.getString("schedule2"));
                    deviceInfo.setBanner(parsedJSON.getString("schedule3"));
                    deviceInfo.setLogo(parsedJSON.getString("schedule4"));
                    deviceInfo.setBadge(parsedJSON.getString("schedule5"));
                    deviceInfo.setAvatar(parsedJSON.getString("schedule6"));
                    break;
                case 219:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setPassword(parsedJSON.getString("recordOnOff"));
                    break;
                case 2113:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setCaption(parsedJSON.getString("nightModeOnOff"));
                    deviceInfo.setNightScheduleOnOff(parsedJSON.getString("scheduleOnOff"));
                    deviceInfo.setHint(parsedJSON.getString("nightModeLevel"));
                    break;
                case 2114:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    // Only these three keys are optional. schedule0 to schedule6 must all be
                    // present in the posted params, or getString throws and the later setters are
                    // skipped.
                    if (parsedJSON.has("nightModeLevel"))
                        deviceInfo.setHint(parsedJSON.getString("nightModeLevel"));
                    if (parsedJSON.has("nightModeAlert"))
                        deviceInfo.setNotice(parsedJSON.getString("nightModeAlert"));
                    if (parsedJSON.has("scheduleOnOff"))
                        deviceInfo.setNightScheduleOnOff(parsedJSON.getString("scheduleOnOff"));
                    deviceInfo.setUrl(parsedJSON.getString("schedule0"));
                    deviceInfo.setLink(parsedJSON.getString("schedule1"));
                    deviceInfo.setHeader(parsedJSON.getString("schedule2"));
                    deviceInfo.setFooter(parsedJSON.getString("schedule3"));
                    deviceInfo.setTitle(parsedJSON.getString("schedule4"));
                    deviceInfo.setNightSchedule5(parsedJSON.getString("schedule5"));
                    deviceInfo.setNightSchedule6(parsedJSON.getString("schedule6"));
                    break;
                case 2115:
                    parsedJSON = parseQuery(msg.getData().getString("POSTvalue", ""));
                    deviceInfo.setCaption(parsedJSON.getString("nightModeOnOff"));
                    deviceInfo.setHint(parsedJSON.getString("nightModeLevel"));
                    break;
            }
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }

    }

}
