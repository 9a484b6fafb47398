package app.cloud.sdk.api;

import app.api.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the cloud-storage service: the hosts the login hands out and one signed-in user's
 * account, password hash and token (an instance is AiCamManager.engineConfig).
 */
public class ApiConstants {
    public static final String TAG = "AiCam_Cloud";

    public static final String EMPTY = "";

    /** Written in place of a token in logged XML. */
    public static final String TOKEN = "[token]";

    /** Written in place of a password or token in logged XML. */
    public static final String defaultValue = "[hidden]";

    /** Written in place of a password in logged XML. */
    public static final String maskedPassword = "[password]";

    /** Host of the service gateway lookup: the cloud's address, as app.api.Constants reads it. */
    public static String profileEndpoint = Constants.CLOUD_HOST;

    /** The cloud user id (the account's e-mail address, lower case). */
    public String account = "";
    /** md5 hex of the lower-cased password. */
    public String passwordHash = "";

    /** Hosts: gateway (sign-in), search server (queries), info relays (file API), web relay (downloads, previews), coral facade (jobs). */
    public String serviceGateway = "";
    public String token = "";
    public String searchServer = "";
    public String infoRelay = "";
    public List<String> infoRelays = new ArrayList<String>();
    public String webRelay = "";
    public String coralFacade = "";

    /** The storage plan of the account, as the token reply gives it. */
    public String packageDisplay = "";
    public String capacity = "";
    public String expireDate = "";

    /** Id of the account's own root folder (get sync folder). */
    public String mySyncFolderId = "";

    /** Extra query text appended to preview image URLs, e.g. "&fss=3". */
    public String extraQuery = "";
}
