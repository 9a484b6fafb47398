/*
 * Keeps app-wide state for a camera companion app in one eagerly created singleton. init(Context)
 * must run first, because it sets appContext, prefs, the maps and the bitmap cache that the other
 * methods use. It loads saved settings from the "AiCam" SharedPreferences into fields and into the
 * engineConfig and dmConfig objects, creates the cache directories, loads the native NAT library
 * and fills profileMap from CamInfoCache. updateDeviceList turns a Bundle of parallel device lists
 * into maps keyed by a folder name derived from each camera's MAC address, parsing profile text
 * through parseProfileString. The save methods write single settings back in the string form init
 * reads, and reset clears per-session state.
 */
package com.teltario.aicam.aicam_android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.util.JsonReader;
import android.util.Log;
import android.util.LruCache;

import com.teltario.aicam.R;
import com.teltario.natapi.NatNativeAPI;
import com.valvibex.BLECmd;

import com.teltario.aicam.aicam_android.Entity.BleActionCallback;
import com.teltario.aicam.aicam_android.Entity.BleCommandSender;
import com.teltario.aicam.aicam_android.Entity.CamInfo;
import com.teltario.aicam.aicam_android.Entity.ConfigInfo;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;
import com.teltario.aicam.aicam_android.Entity.KeyValueItem;
import com.teltario.aicam.aicam_android.Entity.config.NatSettings;
import com.teltario.aicam.aicam_android.task2.NetworkCheckTask;
import com.teltario.aicam.aicam_android.support.LogUtil;
import com.teltario.aicam.aicam_android.task.CamInfoCache;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.xml.AppConstants;
import app.util2.Md5;
import app.io.StringStreams;
import app.api.Constants;
import app.api.model.AppVersion;
import app.util.Md5Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class AiCamManager {
    /**
     * Multiplies by the display density, so 16 dp on a density of 2.0 gives 32 px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * getDensity(context);
    }
    public static float getDensity(Context context){
        return  context.getResources().getDisplayMetrics().density;
    }

    /**
     * Starts from the default zone's short standard-time name; TimeZone.SHORT is 0 and DST is
     * ignored. If that name has no "GMT" in it, scans the zone IDs that share the raw offset and
     * returns the long display name of the first "Etc/GMT" ID. With no such ID, or when the short
     * name already contains "GMT", the short name is returned.
     */
    private String getTimezoneName() {
        TimeZone tz = TimeZone.getDefault();
        String key = tz.getDisplayName(false, 0);
        if(!key.contains("GMT")){
            String[] ids = TimeZone.getAvailableIDs(TimeZone.getDefault().getRawOffset());
            for (String id : ids) {
                if (id.startsWith("Etc/GMT"))
                    return TimeZone.getTimeZone(id).getDisplayName();
            }
        }

        return key;
    }

    /**
     * These static fields are shared process-wide and set by init; appVersion is reset to ""
     * before the package lookup, so a failed lookup leaves it empty.
     */
    public static String appVersion;
    public static String serverHost;
    public static String serverRegion;
    public static File cacheDir;
    public static File snapshotDir;
    public static File audioDir;
    public static File logDir;
    public static NatNativeAPI natApi;
    public static NatSettings entityStore;

    /**
     * Built when the class loads; the private constructor does nothing, so fields stay at their
     * defaults until init runs.
     */
    private static AiCamManager instance = new AiCamManager();

    public static AiCamManager getInstance() {
        return instance;
    }

    /**
     * Reads ANDROID_ID and, when it equals that one fixed value, uses the Wi-Fi MAC address
     * instead; the chosen string is returned as an MD5 digest. It needs appContext, so it can only
     * be called after init has assigned it.
     */
    private String getAndroidDeviceId() {
        String deviceId = Settings.Secure.getString(appContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId.equals("9774d56d682e549c")) {
            WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            deviceId = wm.getConnectionInfo().getMacAddress();
        }
        return Md5Util.md5(deviceId);
    }

    private String getDeviceInfo() {
        // Joins the model and the OS release, for example "ModelX_Android11".
        return Build.MODEL + "_" + "Android" + Build.VERSION.RELEASE;
    }

    /**
     * Replaced in init by CamInfoCache.load() and emptied, not nulled, by reset.
     */
    public ArrayMap<String, CamInfo> profileMap;
    public CamInfoCache profileLoader;

    public BLECmd bleCmd;
    public boolean isLegalAccepted= false;

    /**
     * Pairs a command name and byte code with the callback that performs it. Because the class is
     * inner rather than static, each entry holds its AiCamManager, which lets the callbacks in
     * bleCommands read commandParamA and commandParamB. message and result start empty, and the
     * withData argument is not stored.
     */
    public class BleCommandEntry {
        public String name;
        public byte code;
        public String message = "";
        public BleActionCallback handler;

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String result = "";

        public BleCommandEntry(String name, boolean withData, byte code, BleActionCallback handler) {
            this.name = name;
            this.code = code;
            this.handler = handler;
        }
    }

    /**
     * Keyed by the path string passed to loadBitmap; it is created in init, so any lookup before
     * then fails.
     */
    public LruCache<String, Bitmap> bitmapCache;
    /**
     * Filled from preferences in init; passwordHash is also updated by setPassword.
     */
    public ApiConstants engineConfig = new ApiConstants();
    public String currentCamId = "";
    public String currentDeviceKey = "";
    public String pendingDeviceId = "";
    /**
     * reset sets these three maps to null instead of clearing them, and init re-creates only
     * deviceNatMap, so callers must handle null here.
     */
    public ArrayMap<String, String> pendingSsid;
    public ArrayMap<String, String> awsFolderName;
    public ArrayMap<String, String> deviceNatMap;

    /**
     * Gets account, password, DM_* ticket values and relay/stun/turn sets in init, plus androidId
     * and deviceDescription.
     */
    public Constants dmConfig = new Constants();
    public String timeZoneId;
    public String lastDeviceId = "";
    public String lastDeviceName = "";
    public String lastDeviceStatus = "";
    public String preCamDeviceId = "";
    public Context appContext = null;
    public SharedPreferences prefs = null;
    public String preferSsid = "";
    public String preSsid = "";

    public ArrayMap<String, Integer> deviceRssiMap;
    public ArrayMap<String, String> deviceNameMap;
    public boolean appNotificationEnabled = true;
    public boolean feUpgradeNotificationEnabled = true;
    public boolean liveAudioEnabled = true;
    public int liveQuality = 1;
    public boolean ledOffReminderEnabled = true;
    public boolean objectDetectionEnabled = true;

    private AiCamManager() {
    }

    /**
     * Returns the "apilevel" entry of the parsed profile. parseProfile always stores that key, so
     * an absent field gives "", and a failed parse makes parseProfileString return null, which
     * also leaves "".
     */
    public String getApiLevel(CharSequence profileResult) {
        String apiLevel = "";
        ArrayMap<String, String> camInfo = parseProfileString(profileResult.toString());
        try {
            if (camInfo != null) {
                apiLevel = camInfo.get("apilevel");
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "getAPIlevel: " + e.toString());
            return "";
        }
        return apiLevel;
    }

    /**
     * Same flow as getApiLevel but for the "fwver" entry.
     */
    public String getFwVersion(CharSequence profileResult) {
        String fwVersion = "";
        ArrayMap<String, String> camInfo = parseProfileString(profileResult.toString());
        try {
            if (camInfo != null) {
                fwVersion = camInfo.get("fwver");
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "getFWver: " + e.toString());
            return "";
        }
        return fwVersion;
    }

    /**
     * Same flow as getApiLevel but for the "tz" entry; updateDeviceList stores it as the entity's
     * text.
     */
    public String getTimezone(CharSequence profileResult) {
        String timeZone = "";
        ArrayMap<String, String> camInfo = parseProfileString(profileResult.toString());
        try {
            if (camInfo != null) {
                timeZone = camInfo.get("tz");
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "getTimezone: " + e.toString());
            return "";
        }
        return timeZone;
    }

    // Folder name is built from the camera's MAC address; "AiCam_2" uses the full address, others the last 6 digits.
    public String getAwsFolderName(CharSequence profileResult, String awsModelName) {
        String folderName = "";
        ArrayMap<String, String> camInfo = parseProfileString(profileResult.toString());
        try {
            if (camInfo != null) {
                // Colons are removed first, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", "AiCam"
                // and any other model give "AiCAM_DDEEFF", and "AiCam_2" gives
                // "AiCAM_AABBCCDDEEFF". A MAC shorter than six characters makes substring throw,
                // which is caught below and returns "". An empty MAC under "AiCam_2" yields just
                // "AiCAM_".
                String macaddr = camInfo.get("macaddr").replace(":", "");
                switch (awsModelName) {
                    case "AiCam":
                        folderName = "AiCAM_" + macaddr.substring(macaddr.length() - 6, macaddr.length()).toUpperCase();
                        break;
                    case "AiCam_2":
                        folderName = "AiCAM_" + macaddr.toUpperCase();
                        break;
                    default:
                        folderName = "AiCAM_" + macaddr.substring(macaddr.length() - 6, macaddr.length()).toUpperCase();
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "getAWSfoldername: " + e.toString());
            return "";
        }
        return folderName;
    }

    public ArrayMap<String, String> awsFoldernameMap;
    public ArrayMap<String, String> shareCodeMap;
    public ArrayMap<String, String> firmwareVersionMap;

    /**
     * Wraps the text so it reads as a one-element JSON array. Text starting with "{" only gets
     * brackets; bare members such as "fwver":"1.2" become [{"fwver":"1.2"}]. Any parse exception
     * is logged and null is returned, so callers check for null.
     */
    public ArrayMap<String, String> parseProfileString(String profileResult) {
        ArrayMap<String, String> profileMap = null;
        InputStream in;
        if (profileResult.startsWith("{")) {
            in = StringStreams.toInputStream("[" + profileResult + "]");
        } else {
            in = StringStreams.toInputStream("[{" + profileResult + "}]");
        }
        try {
            profileMap = parseProfileStream(in);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "parseListprofileResult: " + e.toString());
        }
        return profileMap;
    }

    private ArrayMap<String, String> parseProfileStream(InputStream in) throws IOException {
        // The reader is closed in the finally block whether parsing succeeds or throws.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return parseProfile(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Reads only the first object of the array; a second element makes endArray throw, so the
     * whole parse returns null. Of the keys, only the five known ones are read as strings and the
     * rest are skipped. A repeated key keeps its last value, and each of the five keys is put in
     * the result, defaulting to "".
     */
    private ArrayMap<String, String> parseProfile(JsonReader reader) throws IOException {
        String privateip = "";
        String macaddr = "";
        String fwver = "";
        String apilevel = "";
        String tz = "";
        ArrayMap<String, String> profileMap = new ArrayMap<String, String>();

        reader.beginArray();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "privateip":
                    privateip = reader.nextString();
                    break;
                case "macaddr":
                    macaddr = reader.nextString();
                    break;
                case "fwver":
                    fwver = reader.nextString();
                    break;
                case "apilevel":
                    apilevel = reader.nextString();
                    break;
                case "tz":
                    tz = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        reader.endArray();

        profileMap.put("privateip", privateip);
        profileMap.put("macaddr", macaddr);
        profileMap.put("fwver", fwver);
        profileMap.put("apilevel", apilevel);
        profileMap.put("tz", tz);
        return profileMap;
    }

    public Bitmap getCachedBitmap(String httpUrl) {
        // Returns null when the key is absent; a hit also marks the entry as recently used in the
        // LRU order.
        return bitmapCache.get(httpUrl);
    }

    public ArrayMap<String, KeyValueItem> deviceEntityMap;
    public JSONObject profileJson;
    /**
     * Passed to BleCommandSender as its third argument: commandParamB for the password, account
     * and token commands, commandParamA for the rest. Callbacks read them when they run, so
     * changing them later changes later sends.
     */
    int commandParamA = 0;
    int commandParamB = 2;
    public ArrayMap<String, ConfigInfo> deviceInfoMap;
    public ArrayMap<String, DeviceInfo> deviceCapabilityMap;
    public String currentDeviceId;
    public String deviceStatus;
    public String deviceNat;
    public String account;

    /**
     * Needs a Context only to reach the application context; every later step depends on
     * appContext and prefs being set first. Fields and maps are assigned fresh on each call, so
     * calling it again drops earlier in-memory state.
     */
    public boolean init(Context c) {
        appContext = c.getApplicationContext();
        // Writes logcat output that passes the LogUtil filter to AiCam_app_error_report.txt, in
        // the same external cache path that cacheDir is set to further down.
        LogUtil.dumpLogcat(LogUtil.getInstance().getLogFilter(), new File(Environment.getExternalStorageDirectory().getPath(), File.separator + "Android" + File.separator + "data" + File.separator + appContext.getApplicationInfo().packageName + File.separator + "cache" + File.separator).getPath(), "AiCam_app_error_report.txt");
        prefs = appContext.getSharedPreferences("AiCam", Context.MODE_PRIVATE);
        float scale = appContext.getResources().getDisplayMetrics().density;
        timeZoneId = getTimezoneName();
        appVersion = "";
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("AiCam_Debug", "getAppVersionName: " + e.toString());
        }
        // Only the exact stored value "accept" sets the flag; an empty or any other value leaves
        // it false.
        String accept = prefs.getString("acceptLegal", "");
        switch (accept) {
            case "accept":
                isLegalAccepted = true;
                break;
            case "":
            default:
                isLegalAccepted = false;
                break;
        }
        preSsid = prefs.getString("pre_preferSSID", "");
        preCamDeviceId = prefs.getString("pre_CamDeviceID", "");

        account = prefs.getString("account", "");
        // password is read before it is hashed on the next lines; passwordHash is the MD5 hex of
        // the lower-cased text, so "Abc" and "abc" give the same hash.
        password = prefs.getString("password", "");

        engineConfig.account = account;
        engineConfig.passwordHash = Md5.md5Hex(password.toLowerCase());

        engineConfig.serviceGateway = prefs.getString("ServiceGateway", "");
        engineConfig.token = prefs.getString("token", "");
        engineConfig.searchServer = prefs.getString("searchserver", "");
        engineConfig.infoRelay = prefs.getString("infoRelay", "");
        engineConfig.webRelay = prefs.getString("webRelay", "");
        engineConfig.coralFacade = prefs.getString("coralfacade", "");
        engineConfig.packageDisplay = prefs.getString("packageDisplay", "");
        engineConfig.capacity = prefs.getString("capacity", "");
        engineConfig.expireDate = prefs.getString("expireDate", "");

        String mySyncFolderId = prefs.getString("mySyncFolderId", "");

        engineConfig.mySyncFolderId = mySyncFolderId;

        String message = "searchserver:[" + engineConfig.searchServer + "]\n" + "InfoRelay:[" + engineConfig.infoRelay + "]\n" + "WebRelay:[" + engineConfig.webRelay + "]\n"
                + "Coralfacade:[" + engineConfig.coralFacade + "]\n" + "Package:[" + engineConfig.packageDisplay + "]\n" + "Capacity:[" + engineConfig.capacity + "]\n"
                + "ExpireDate:[" + engineConfig.expireDate + "]";

        Log.i("AiCam_Debug", "AicamEngine: " + message);

        // These assignments overwrite static AppConstants fields on every init call.
        AppConstants.defaultPassword = "YOUR_SERVICE_ID";
        AppConstants.emptyName = "YOUR_SERVICE_KEY";
        AppConstants.appVersion = "2.0.73.0";
        AppConstants.emptyToken = Build.BRAND;
        AppConstants.emptySessionId = Build.PRODUCT;
        profileJson = new JSONObject();

        dmConfig.account = account;
        dmConfig.password = password;
        dmConfig.serviceArea = prefs.getString("DM_ServiceArea", "");
        dmConfig.deviceId = prefs.getString("DM_Deviceid", "");
        dmConfig.deviceTicket = prefs.getString("DM_Deviceticket", "");
        dmConfig.deviceTicketExpireTime = prefs.getString("DM_DeviceticketExpiretime", "");
        dmConfig.cusId = prefs.getString("DM_cusid", "");
        dmConfig.userTicket = prefs.getString("DM_userticket", "");
        // The stored sets are cast to HashSet and used directly; the default is a new empty set
        // when the key is missing.
        dmConfig.relayInfoSet = (HashSet<String>) prefs.getStringSet("DM_relayinfoSet", new HashSet<String>());
        dmConfig.stunInfoSet = (HashSet<String>) prefs.getStringSet("DM_stuninfoSet", new HashSet<String>());
        dmConfig.turnInfoSet = (HashSet<String>) prefs.getStringSet("DM_turninfoSet", new HashSet<String>());

        // Migrate the old single-value entries into the sets
        if (prefs.contains("DM_relayinfo")) {
            if (prefs.getString("DM_relayinfo", "").length() > 0) {
                dmConfig.relayInfoSet.add(prefs.getString("DM_relayinfo", ""));
            }
            if (prefs.getString("DM_stuninfo", "").length() > 0) {
                dmConfig.stunInfoSet.add(prefs.getString("DM_stuninfo", ""));
            }
            if (prefs.getString("DM_turninfo", "").length() > 0) {
                dmConfig.turnInfoSet.add(prefs.getString("DM_turninfo", ""));
            }
            // Only the presence of the old "DM_relayinfo" key triggers this. Copies of the merged
            // sets are saved and all three old keys are removed, so the migration runs once; a
            // non-empty old value is added to its set, where a duplicate has no effect.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("DM_relayinfoSet", new HashSet<String>(dmConfig.relayInfoSet));
            editor.putStringSet("DM_stuninfoSet", new HashSet<String>(dmConfig.stunInfoSet));
            editor.putStringSet("DM_turninfoSet", new HashSet<String>(dmConfig.turnInfoSet));
            editor.remove("DM_relayinfo");
            editor.remove("DM_stuninfo");
            editor.remove("DM_turninfo");
            editor.apply();
        }

        // Runs after appContext is set, since getAndroidDeviceId reads the secure settings and
        // Wi-Fi service through it.
        dmConfig.androidId = this.getAndroidDeviceId();
        dmConfig.deviceDescription = this.getDeviceInfo();

        AppVersion.sdkVersion = "2.0.73.0";

        // Each flag keeps its field default unless a non-empty value is stored; "1" means true and
        // any other text false, matching the "1"/"0" the save methods write.
        if (prefs.getString("receiveAppNotification", "").length() > 0) {
            appNotificationEnabled = prefs.getString("receiveAppNotification", "").equals("1");
        }
        if (prefs.getString("receiveFEupgradeNotification", "").length() > 0) {
            feUpgradeNotificationEnabled = prefs.getString("receiveFEupgradeNotification", "").equals("1");
        }
        if (prefs.getString("enableLiveaudio", "").length() > 0) {
            liveAudioEnabled = prefs.getString("enableLiveaudio", "").equals("1");
        }
        if (prefs.getString("preferLiveQuality", "").length() > 0) {
            // saveLiveQuality stores String.valueOf(liveQuality), so a value it wrote, such as
            // "1", parses back to the same int.
            liveQuality = Integer.valueOf(prefs.getString("preferLiveQuality", ""));
        }
        if (prefs.getString("enableRemindLedScheduleOff", "").length() > 0) {
            ledOffReminderEnabled = prefs.getString("enableRemindLedScheduleOff", "").equals("1");
        }
        if (prefs.getString("enableObjectDetection", "").length() > 0) {
            objectDetectionEnabled = prefs.getString("enableObjectDetection", "").equals("1");
        }

        // Load the native NAT library
        natApi = new NatNativeAPI();
        // Loads the native library through the new natApi before entityStore and the rest are set
        // up; the method name is used as it stands.
        natApi.LoaAndroidNatLib();
        entityStore = new NatSettings();
        deviceRssiMap = new ArrayMap<String, Integer>();
        deviceNameMap = new ArrayMap<String, String>();
        // Resolves to <external storage>/Android/data/<package>/cache/. The snapshot, audio and
        // log folders below are created inside it, and any exception from mkdirs is swallowed, so
        // a folder may still be missing afterwards.
        cacheDir = new File(Environment.getExternalStorageDirectory().getPath(), File.separator + "Android" + File.separator + "data" + File.separator + appContext.getApplicationInfo().packageName + File.separator + "cache" + File.separator);
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } catch (Exception ignore) {
        }
        // Subfolder of cacheDir named "sanpshot", exactly as written here.
        snapshotDir = new File(cacheDir.getPath(), File.separator + "sanpshot" + File.separator);
        try {
            if (!snapshotDir.exists()) {
                snapshotDir.mkdirs();
            }
        } catch (Exception ignore) {
        }
        audioDir = new File(cacheDir.getPath(), File.separator + "audio" + File.separator);
        try {
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
        } catch (Exception ignore) {

        }
        logDir = new File(cacheDir.getPath(), File.separator + "log" + File.separator);
        try {
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
        } catch (Exception ignore) {
        }
        profileLoader = new CamInfoCache();
        // Replaces profileMap with whatever CamInfoCache.load() returns; reset only clears it when
        // it is non-null.
        profileMap = profileLoader.load();

        // Every call re-creates these maps empty, which discards entries from an earlier session.
        deviceInfoMap = new ArrayMap<String, ConfigInfo>();
        deviceCapabilityMap = new ArrayMap<String, DeviceInfo>();
        deviceEntityMap = new ArrayMap<String, KeyValueItem>();
        awsFoldernameMap = new ArrayMap<String, String>();
        shareCodeMap = new ArrayMap<String, String>();
        firmwareVersionMap = new ArrayMap<String, String>();
        deviceNatMap = new ArrayMap<String, String>();

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // Capacity and sizes are both in kilobytes. With a 256 MB heap, maxMemory is 262144 KB and
        // cacheSize is 32768 KB. A bitmap of 4,000,000 bytes counts 3906 KB, so about eight of
        // them fit before the least recently used ones are evicted.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
        // Returns true on every path; failures in the steps above are either logged or thrown.
        return true;
    }

    public String password;

    /**
     * Keeps the three copies of the password in step: the field, engineConfig's lower-cased MD5
     * hex and dmConfig's plain value. It then saves it under "password" for init to reload. prefs
     * must already be set by init.
     */
    public void setPassword(String password) {
        this.password = password;

        engineConfig.passwordHash = Md5.md5Hex(password.toLowerCase());

        dmConfig.password = password;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Clears session state but keeps prefs, engineConfig and dmConfig. deviceRssiMap and the other
     * maps cleared here must exist, so this needs init first. shareCodeMap is left untouched, and
     * the method always returns true.
     */
    public boolean reset() {
        pendingSsid = null;
        awsFolderName = null;
        pendingDeviceId = "";
        deviceNatMap = null;
        profileJson = new JSONObject();
        preferSsid = "";
        preSsid = "";
        currentCamId = "";
        lastDeviceId = "";
        lastDeviceName = "";
        lastDeviceStatus = "";
        deviceRssiMap.clear();
        deviceNameMap.clear();
        deviceInfoMap.clear();
        deviceCapabilityMap.clear();
        deviceEntityMap.clear();
        awsFoldernameMap.clear();
        firmwareVersionMap.clear();
        if (profileMap != null) {
            profileMap.clear();
        }
        return true;
    }

    /**
     * Reads six parallel lists from the Bundle, indexed together. If any list is missing, it
     * returns right after the three maps have been cleared, leaving them empty. Each list must be
     * at least as long as devicenameList, or get throws.
     */
    public void updateDeviceList(Bundle bundleData) {
        deviceInfoMap.clear();
        awsFoldernameMap.clear();
        firmwareVersionMap.clear();
        ArrayList<CharSequence> devicenameList = bundleData.getCharSequenceArrayList("devicenameList");
        ArrayList<CharSequence> deviceidList = bundleData.getCharSequenceArrayList("deviceidList");
        ArrayList<CharSequence> devicestatusList = bundleData.getCharSequenceArrayList("devicestatusList");
        ArrayList<CharSequence> devicenatList = bundleData.getCharSequenceArrayList("devicenatList");
        ArrayList<CharSequence> devicedescList = bundleData.getCharSequenceArrayList("devicedescList");
        ArrayList<CharSequence> paired_share_codeList = bundleData.getCharSequenceArrayList("paired_share_codeList");
        if ((devicenameList == null) ||
                (deviceidList == null) ||
                (devicestatusList == null) ||
                (devicenatList == null) ||
                (devicedescList == null) ||
                (paired_share_codeList == null)) {
            return;
        }
        for (int index = 0; index < devicenameList.size(); index++) {
            ConfigInfo entity = new ConfigInfo();
            // Field mapping: code is the device ID, label the status, type the NAT profile text,
            // reservedA the description, status the paired share code, and state the decoded name.
            entity.setCode(deviceidList.get(index).toString());
            entity.setLabel(devicestatusList.get(index).toString());
            entity.setType(devicenatList.get(index).toString());
            entity.setReservedA(devicedescList.get(index).toString());
            entity.setStatus(paired_share_codeList.get(index).toString());
            final String camName = devicenameList.get(index).toString();
            String temp = camName;
            try {
                // "+" is escaped before URL decoding so a literal plus survives instead of
                // becoming a space, for example "Cam+1%20A" becomes "Cam+1 A". If decoding throws,
                // temp keeps the escaped text with "%2B".
                temp = temp.replace("+", "%2B");
                temp = URLDecoder.decode(temp, "UTF-8");
            } catch (Exception e) {
                Log.e("AiCam_Debug", "updateDeviceStatusInfo: " + e.toString());
            }
            entity.setState(temp);
            String text = "";
            // A description of "empty" marks an older camera with mode "AiCam" and a fixed "+8:00"
            // offset. Every other description gets mode "AiCam_2" whatever its API level, plus the
            // "tz" value parsed from the description.
            if (devicedescList.get(index).toString().equals("empty")) {
                entity.setMode("AiCam");
                text = "+8:00";
            } else {
               switch(getApiLevel(devicedescList.get(index))){
                    case "2":
                        entity.setMode("AiCam_2");
                        text = getTimezone(devicedescList.get(index));
                        break;
                    default:
                        entity.setMode("AiCam_2");
                        text =  getTimezone(devicedescList.get(index));
                        break;
                }
            }

            entity.setText(text);
            // The folder name and firmware version come from the NAT profile text, not the
            // description. An entry with an empty folder name is skipped, and a later entry with
            // the same folder name replaces an earlier one in all three maps.
            String folderName = getAwsFolderName(devicenatList.get(index), entity.getMode());
            if (folderName.length() > 0) {
                deviceInfoMap.put(folderName, entity);
                awsFoldernameMap.put(folderName, temp);
                firmwareVersionMap.put(folderName, getFwVersion(devicenatList.get(index)));
            }
        }
    }

    public String deviceDesc;

    /**
     * Table of BLE commands; array order is not code order, so look entries up by name or code
     * rather than by index. Each callback builds a new BleCommandSender with the command, the
     * entry, the chosen parameter and the activity, and calls one send method. "Disconnect" (code
     * -1) does nothing when performed.
     */
    public BleCommandEntry[] bleCommands = new BleCommandEntry[]{
            new BleCommandEntry("Disconnect", false, (byte) -1, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                }
            }),
            new BleCommandEntry("RESET", false, (byte) 0, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendReset();
                }
            }),
            new BleCommandEntry("SET_PAP_SSID", false, (byte) 1, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendSSID();
                }
            }),
            new BleCommandEntry("SET_PAP_SECURITYMODE", false, (byte) 3, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendSecurityMode();
                }
            }),
            new BleCommandEntry("SET_PAP_PASSWORD", false, (byte) 2, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamB, activity).sendPassword();
                }
            }),
            new BleCommandEntry("SET_PAP_APPLY", false, (byte) 4, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendApply();
                }
            }),
            new BleCommandEntry("BEEP", false, (byte) 6, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendBeep();
                }
            }),
            new BleCommandEntry("SITESURVEY", false, (byte) 5, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendSiteSurvey();
                }
            }),
            new BleCommandEntry("SET_AAEWS_DEVICENAME", false, (byte) 10, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendDeviceName();
                }
            }),
            new BleCommandEntry("SET_AAEWS_ACCOUNT", false, (byte) 11, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamB, activity).sendAccount();
                }
            }),
            new BleCommandEntry("SET_AAEWS_TOKEN", false, (byte) 12, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamB, activity).sendToken();
                }
            }),
            new BleCommandEntry("SET_AAEWS_TIMEZONE", false, (byte) 13, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendTimezone();
                }
            }),
            new BleCommandEntry("SET_AAEWS_APPLY", false, (byte) 14, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendAaewsApply();
                }
            }),
            new BleCommandEntry("ENCRYPT_KEY_INIT", false, (byte) 7, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendEncryptKeyInit();
                }
            }),
            new BleCommandEntry("ENCRYPT_KEY_FINAL", false, (byte) 8, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendEncryptKeyFinal();
                }
            }),
            new BleCommandEntry("GET_WIFI_STATUS", false, (byte) 15, new BleActionCallback() {
                @Override
                public void perform(BLECmd cmd, BleCommandEntry entry, Activity activity) {
                    new BleCommandSender(cmd, entry, commandParamA, activity).sendWifiStanbyChannel();
                }
            }),
    };

    /**
     * First requires an active network that is connected or connecting. Only then runs
     * NetworkCheckTask and waits on get(), which blocks the calling thread until the check
     * finishes. Interruption or an execution failure is logged and reported as offline.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        Boolean isConnect = true;
        if (!(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
            isConnect = false;
        }
        if (isConnect) {
            isConnect = false;
            try {
                isConnect = new NetworkCheckTask().execute().get();
            } catch (InterruptedException e) {
                Log.e("AiCam_Debug", "checkOnlineState InterruptedException: " + e.toString());
            } catch (ExecutionException e) {
                Log.e("AiCam_Debug", "checkOnlineState ExecutionException: " + e.toString());
            }
        }
        return isConnect;
    }

    public Integer compareVersions(String version1, String version2) {
        String[] vals1 = version1.split("\\."); //"2.0.6.2"
        String[] vals2 = version2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * True only when compareVersions returns 1, so equal versions are not newer; "2.0.74" vs
     * "2.0.73" gives true.
     */
    public boolean isNewerVersion(String version1, String version2) {
        boolean result = true;
        switch (compareVersions(version1, version2)) {
            case -1:
                result = false;
                break;
            case 0:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Copies preferSsid into preSsid and saves it under "pre_preferSSID", the key init reads back
     * into preSsid.
     */
    public void savePreferSsid() {
        preSsid = preferSsid;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pre_preferSSID", preferSsid);
        editor.apply();
    }

    /**
     * Written as decimal text because init reads "preferLiveQuality" with getString and
     * Integer.valueOf.
     */
    public void saveLiveQuality() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preferLiveQuality", String.valueOf(liveQuality));
        editor.apply();
    }

    /**
     * Both flags are stored as "1" or "0", the form init compares against.
     */
    public void saveNotificationPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("receiveAppNotification", appNotificationEnabled ? "1" : "0");
        editor.putString("receiveFEupgradeNotification", feUpgradeNotificationEnabled ? "1" : "0");
        editor.apply();
    }

    public void saveLiveAudio() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("enableLiveaudio", liveAudioEnabled ? "1" : "0");
        editor.apply();
    }

    public void saveLedOffReminder() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("enableRemindLedScheduleOff", ledOffReminderEnabled ? "1" : "0");
        editor.apply();
    }

    public void saveObjectDetection() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("enableObjectDetection", objectDetectionEnabled ? "1" : "0");
        editor.apply();
    }

    /**
     * WifiInfo reports the SSID in double quotes, which are stripped, so "\"HomeNet\"" becomes
     * HomeNet. A null SSID, the "<unknown ssid>" marker or any exception leaves preferSsid empty.
     */
    public void refreshCurrentSsid() {
        try {
            WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info.getSSID() != null && !info.getSSID().contains("<unknown ssid>")) {
                preferSsid = info.getSSID().replace("\"", "");
            } else {
                preferSsid = "";
            }
        } catch (Exception e) {
            preferSsid = "";
        }
    }

    /**
     * Linear scan of awsFoldernameMap for the first folder whose decoded device name equals the
     * argument; returns "" if none matches. Among duplicate names, map iteration order decides.
     */
    public String reverseLookupFolder(String devicename) {
        String result = "";
        for (String awsFoldername : awsFoldernameMap.keySet()) {
            if (awsFoldernameMap.get(awsFoldername).equals(devicename)) {
                result = awsFoldername;
                break;
            }
        }
        return result;
    }

    public void cacheBitmap(String httpUrl, Bitmap bitmap) {
        // Only adds when no entry exists, so an existing bitmap for the same key is never
        // replaced; the lookup also refreshes its recency.
        if (this.getCachedBitmap(httpUrl) == null) {
            bitmapCache.put(httpUrl, bitmap);
        }
    }

    /**
     * Checks the memory cache first, then treats the string as a local file path rather than
     * fetching over HTTP. A missing file shows the loading_page drawable, and decode errors are
     * logged without changing the view.
     */
    public void loadBitmap(String httpUrl, CircleImageView imageView) {
        // Check the memory cache first
        Bitmap bitmap = this.getCachedBitmap(httpUrl);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        try {
            File file = new File(httpUrl);
            if (file.exists()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Sample size 4 decodes a quarter of the width and height, so a 1920×1080
                    // image is loaded as 480×270 with one sixteenth of the memory.
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    // If decodeStream returns null, the cache put throws, the catch skips
                    // setImageBitmap, and the finally block still closes the stream.
                    this.cacheBitmap(httpUrl, bitmap);
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e2) {
                            Log.e("AiCam_Debug", "loadBitmap: " + e2.toString());
                        }
                    }
                }
            } else {
                imageView.setImageResource(R.drawable.loading_page);
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "Camcover: " + e.toString());
        }
    }

}
