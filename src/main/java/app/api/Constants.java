package app.api;

import java.util.HashSet;

/**
 * Settings of the device-management (DM) service: the hosts it is reached at (static), and one
 * signed-in phone's account, device and ticket values (an instance is AiCamManager.dmConfig).
 */
public class Constants {
    public static final String TAG = "AiCam_DM";

    /** Text written in place of a password or ticket in logged XML. */
    public static final String MASK = "********";
    public static final String PLACEHOLDER = "[hidden]";

    /**
     * The cloud's address: the system property aicam.cloud.host (a host, or host:port), read here
     * only. The start and the tests set it to 127.0.0.1, where the cloud stand-in listens.
     */
    public static final String CLOUD_HOST = System.getProperty("aicam.cloud.host", "dm.vendor.example");
    public static final String SERVICE_AREA_HOST = CLOUD_HOST;
    public static final String REGISTER_HOST = CLOUD_HOST;

    public String account = "";
    public String password = "";
    /** DM host to use after the service area lookup. */
    public String serviceArea = "";
    public String deviceId = "";
    public String deviceTicket = "";
    public String deviceTicketExpireTime = "";
    public String cusId = "";
    public String userTicket = "";
    public HashSet<String> relayInfoSet = new HashSet<String>();
    public HashSet<String> stunInfoSet = new HashSet<String>();
    public HashSet<String> turnInfoSet = new HashSet<String>();
    /** md5 of the phone's ANDROID_ID, sent as devicemd5mac. */
    public String androidId = "";
    /** The phone's model, sent as devicename. */
    public String deviceDescription = "";
    /** Key the camera's file paths are hashed with. */
    public String filePathRequestKey = "YOUR_FILE_PATH_KEY";
}
