/*
 * Wraps a native JNI library in one Java class. A static initializer loads the library, and init()
 * stores a native handle in hDUT. Most instance methods pass that handle and their arguments to a
 * matching static native method and return its int status. Getters that produce text take a
 * StringBuilder, append the String the native call returns, and return the int left in a fresh
 * Integer holder. Transfers and HTTP tracking store a listener in a static field and pass the name
 * of an instance method as a string, so the native side can find it by name; that method forwards
 * the progress values and this instance's userData. Static methods such as discovery, error text
 * and address conversion need no handle.
 */
package com.valvibex.DUTUtil;

import java.util.ArrayList;

/**
 * Suppresses every compiler warning for the class, including deprecation warnings for the
 * Integer(int) constructor that the holder pattern uses throughout. Removing the annotation only
 * brings those warnings back; behavior is the same.
 */
@SuppressWarnings("all")
public class DUTUtil {
	static {
		// Libraries load in array order, so a library that another depends on must come first.
		// System.loadLibrary turns each base name into the platform file name, for example
		// libDUTUtil-JNI.so on Linux and Android.
		String libs[] = new String[] {"DUTUtil-JNI"};
		for (String lib : libs) {
			try {
				// Runs once during class initialization, before any native method below can be
				// bound. Every native declaration in the class resolves against what this loads.
				System.loadLibrary(lib);
			} catch (UnsatisfiedLinkError e) {
				// An unchecked exception thrown from a static initializer makes class
				// initialization fail. The first use of DUTUtil throws ExceptionInInitializerError
				// and later uses throw NoClassDefFoundError, so a missing library fails at once
				// instead of at the first native call.
				throw new RuntimeException(e);
			}
		}
	}

	//
	// HTTP Tracking
	//
	public static final String HTTPTRACK_INFO_TEXT_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_TEXT";
	/**
	 * The private int codes run 0 through 7 in declaration order, and each pairs with the public
	 * ACTION string declared just above it. HTTPTRACK_INFO_MAP records those pairs.
	 */
	private static final int HTTPTRACK_INFO_TEXT = 0;
	public static final String HTTPTRACK_INFO_HEADER_IN_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_HEADER_IN";
	private static final int HTTPTRACK_INFO_HEADER_IN = 1;
	public static final String HTTPTRACK_INFO_HEADER_OUT_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_HEADER_OUT";
	private static final int HTTPTRACK_INFO_HEADER_OUT = 2;
	public static final String HTTPTRACK_INFO_DATA_IN_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_DATA_IN";
	private static final int HTTPTRACK_INFO_DATA_IN = 3;
	public static final String HTTPTRACK_INFO_DATA_OUT_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_DATA_OUT";
	private static final int HTTPTRACK_INFO_DATA_OUT = 4;
	public static final String HTTPTRACK_INFO_SSL_DATA_IN_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_SSL_DATA_IN";
	private static final int HTTPTRACK_INFO_SSL_DATA_IN = 5;
	public static final String HTTPTRACK_INFO_SSL_DATA_OUT_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_SSL_DATA_OUT";
	private static final int HTTPTRACK_INFO_SSL_DATA_OUT = 6;
	public static final String HTTPTRACK_INFO_END_ACTION = "com.valvibex.DUTUtil.HTTPTRACK_INFO_END";
	private static final int HTTPTRACK_INFO_END = 7;
	/**
	 * Each row is {code as decimal text, action string}, built with Integer.toString, so the
	 * HEADER_IN row is {"1", HTTPTRACK_INFO_HEADER_IN_ACTION}. Rows follow code order, so row i
	 * holds code i and a code can index the array directly. Adding a code needs a new constant
	 * pair and a new row in the same position.
	 */
	private static final String[][] HTTPTRACK_INFO_MAP = {
		{Integer.toString(HTTPTRACK_INFO_TEXT), HTTPTRACK_INFO_TEXT_ACTION},
		{Integer.toString(HTTPTRACK_INFO_HEADER_IN), HTTPTRACK_INFO_HEADER_IN_ACTION},
		{Integer.toString(HTTPTRACK_INFO_HEADER_OUT), HTTPTRACK_INFO_HEADER_OUT_ACTION},
		{Integer.toString(HTTPTRACK_INFO_DATA_IN), HTTPTRACK_INFO_DATA_IN_ACTION},
		{Integer.toString(HTTPTRACK_INFO_DATA_OUT), HTTPTRACK_INFO_DATA_OUT_ACTION},
		{Integer.toString(HTTPTRACK_INFO_SSL_DATA_IN), HTTPTRACK_INFO_SSL_DATA_IN_ACTION},
		{Integer.toString(HTTPTRACK_INFO_SSL_DATA_OUT), HTTPTRACK_INFO_SSL_DATA_OUT_ACTION},
		{Integer.toString(HTTPTRACK_INFO_END), HTTPTRACK_INFO_END_ACTION}
	};

	//
	// FW Upgrade Status
	//
	public static final int HIVE_FWUPGRADE_NONE = 0;
	/**
	 * Firmware upgrade states are enumerated values 0 through 8, with NONE at 0. They are not bit
	 * flags: 3 equals 1 | 2, for instance. Compare them with == and never with masks.
	 */
	public static final int HIVE_FWUPGRADE_START_UPGRADE = 1;
	public static final int HIVE_FWUPGRADE_FAIL_TO_RETRIEVE = 2;
	public static final int HIVE_FWUPGRADE_FAIL_TO_DOWNLOAD = 3;
	public static final int HIVE_FWUPGRADE_IS_WRONG = 4;
	public static final int HIVE_FWUPGRADE_DOWNLOADING = 5;
	public static final int HIVE_FWUPGRADE_DOWNLOAD_SUCCESSFUL = 6;
	public static final int HIVE_FWUPGRADE_NO_NEED_UPGRADE = 7;
	public static final int HIVE_FWUPGRADE_DO_UPGRADE = 8;

	//
	// WAN Status
	//
	public static final int HIVE_WAN_STATUS_ALL_DISCONN = 0;		// All disconnection
	/**
	 * The known WAN states form the contiguous block 0 through 7. The separate unknown marker sits
	 * at 255, so a range check of 0..7 alone would reject it.
	 */
	public static final int HIVE_WAN_STATUS_ALL_UNKNOWN = 1;		// All unknown
	public static final int HIVE_WAN_STATUS_PORT0_DHCP = 2;		// WAN plug into port 0 and IP is DHCP
	public static final int HIVE_WAN_STATUS_PORT0_PPPOE = 3;		// WAN plug into port 0 and IP is PPPoE
	public static final int HIVE_WAN_STATUS_PORT0_UNKNOWN = 4;	// WAN plug into port 0 and IP is unknown
	public static final int HIVE_WAN_STATUS_PORT1_DHCP = 5;		// WAN plug into port 1 and IP is DHCP
	public static final int HIVE_WAN_STATUS_PORT1_PPPOE = 6;		// WAN plug into port 1 and IP is PPPoE
	public static final int HIVE_WAN_STATUS_PORT1_UNKNOWN = 7;	// WAN plug into port 1 and IP is unknown
	/**
	 * 0xFF is 255. It stands apart from the 0 to 7 block, so treat it as its own case instead of
	 * the top of the range.
	 */
	public static final int HIVE_WAN_STATUS_UNKNOWN = 0xFF;		// Unknown

	//
	// SW Mode
	//
	public static final int HIVE_SW_MODE_ROUTER = 1;
	/**
	 * Software modes start at 1 here, but the OPERATION_TYPE_ set further down numbers router,
	 * repeater and AP as 0, 1, 2. The two sets cannot be swapped for each other without
	 * translating the values.
	 */
	public static final int HIVE_SW_MODE_REPEATER = 2;
	public static final int HIVE_SW_MODE_AP = 3;

	//
	// Hive LED Behavior
	//
	public static final int HIVE_LED_BEHAVIOR_DEFAULT = 0;
	/**
	 * LED behaviors use 300 through 303 and LED colors use 100 through 110, and both sets use 0
	 * for DEFAULT. Apart from 0, the value alone shows which set it belongs to.
	 */
	public static final int HIVE_LED_BEHAVIOR_FIXED = 300;
	public static final int HIVE_LED_BEHAVIOR_BLINK = 301;
	public static final int HIVE_LED_BEHAVIOR_3_ON_1_OFF = 302;
	public static final int HIVE_LED_BEHAVIOR_BREATHE = 303;

	//
	// Hive LED Color
	//
	public static final int HIVE_LED_COLOR_DEFAULT = 0;
	/**
	 * Colors run without gaps from 100 to 110, so subtracting 100 gives a 0-based position. For
	 * example, HIVE_LED_COLOR_RED is 103, which gives position 3.
	 */
	public static final int HIVE_LED_COLOR_BREATHE = 100;
	public static final int HIVE_LED_COLOR_ALL_OFF = 101;
	public static final int HIVE_LED_COLOR_WHITE = 102;
	public static final int HIVE_LED_COLOR_RED = 103;
	public static final int HIVE_LED_COLOR_LIGHT_CYAN = 104;
	public static final int HIVE_LED_COLOR_ORANGE = 105;
	public static final int HIVE_LED_COLOR_PURPLE = 106;
	public static final int HIVE_LED_COLOR_NIAGARA_BLUE = 107;
	public static final int HIVE_LED_COLOR_PALE_DOGWOOD = 108;
	public static final int HIVE_LED_COLOR_GREENERY = 109;
	public static final int HIVE_LED_COLOR_PRIMROSE_YELLOW = 110;

	//
	// Lyra AiMesh Mode Type
	//
	public static final int LYRA_AIMESH_MODE_TYPE_WIFI_SON = 0;
	public static final int LYRA_AIMESH_MODE_TYPE_AIMESH = 1;


	//
	// Max xxxx length
	//
	public static final int MAX_DNSNAME_LENGTH = 132;
	/**
	 * These maxima are plain numbers. No method in this class checks a name, password or user ID
	 * against them, so a caller that needs the limits must apply them before calling a setter.
	 */
	public static final int MAX_HOSTNAME_LENGTH = 132;
	public static final int MAX_MODELNAME_LENGTH = 33;
	public static final int MAX_PASSWD_LENGTH = 64;
	public static final int MAX_USERID_LENGTH = 64;

	//
	// Wireless Information
	//
	public static final int WLAN_MAX_WEPKEY_INDEX = 4;
	public static final int WLAN_MAX_WEPKEY_LENGTH = 26;
	public static final int WLAN_MAX_WPAKEY_LENGTH = 64;
	public static final int WLAN_MAX_SSID_LENGTH = 64;
	/**
	 * A BSSID is held as 6 bytes, the length of a MAC-format address. The other values in this
	 * group are maximum lengths for key and SSID text.
	 */
	public static final int WLAN_MAX_BSSID_BYTES = 6;
	// WLAN Band
	public static final int WLAN_BAND_2GHZ = 0;
	/**
	 * Bands 0, 1 and 2 are single selectors. WLAN_BAND_ALL is 8, not 0 | 1 | 2 (which is 3), so
	 * pass it as its own value and never build it by OR-ing bands.
	 */
	public static final int WLAN_BAND_5GHZ = 1;
	public static final int WLAN_BAND_5GHZ_2 = 2;
	public static final int WLAN_BAND_ALL = 8;
	// WLAN Mode
	public static final int WLAN_MODE_11A = 0;
	/**
	 * The numeric order does not rank capabilities: 11AC is 2 while 11B is 3 and 11N is 7. Compare
	 * modes only for equality. UNKNOWN comes last, at 8.
	 */
	public static final int WLAN_MODE_11AN = 1;
	public static final int WLAN_MODE_11AC = 2;
	public static final int WLAN_MODE_11B = 3;
	public static final int WLAN_MODE_11BG = 4;
	public static final int WLAN_MODE_11BGN = 5;
	public static final int WLAN_MODE_11G = 6;
	public static final int WLAN_MODE_11N = 7;
	public static final int WLAN_MODE_UNKNOWN = 8;
	// WLAN AuthMode
	public static final int WLAN_AUTH_OPEN = 0;
	/**
	 * Known auth modes run 0 through 9, but WLAN_AUTH_UNKNOWN is -1. Code that uses an auth mode
	 * as an array index, or stores it in an unsigned field, must test for -1 first.
	 */
	public static final int WLAN_AUTH_SHARED = 1;
	public static final int WLAN_AUTH_WPAPSK = 2;
	public static final int WLAN_AUTH_WPA_ENTERPRISE = 3;
	public static final int WLAN_AUTH_WPA2PSK = 4;
	public static final int WLAN_AUTH_WPA2_ENTERPRISE = 5;
	public static final int WLAN_AUTH_WPAWPA2PSK = 6;
	public static final int WLAN_AUTH_WPAWPA2_ENTERPRISE = 7;
	public static final int WLAN_AUTH_WPA3PSK = 8;
	public static final int WLAN_AUTH_WPA2WPA3PSK = 9;
	public static final int WLAN_AUTH_UNKNOWN = -1;
	// WLAN ENCRYPT
	public static final int WLAN_ENCRYPT_NONE = 0;
	/**
	 * Unlike auth mode, the unknown encryption value is positive: it is 5, the next number after
	 * the known values 0 through 4.
	 */
	public static final int WLAN_ENCRYPT_WEP = 1;
	public static final int WLAN_ENCRYPT_TKIP = 2;
	public static final int WLAN_ENCRYPT_AES = 3;
	public static final int WLAN_ENCRYPT_TKIP_AES = 4;
	public static final int WLAN_ENCRYPT_UNKNOWN = 5;

	// WLAN_IF_STATE
	public static final int WLAN_IF_STATE_DISCONNECTED = 0;
	public static final int WLAN_IF_STATE_CONNECTED = 1;

	public static final int WLAN_WEP_TYPE_NONE = 0;
	public static final int WLAN_WEP_TYPE_64BIT = 1;
	public static final int WLAN_WEP_TYPE_128BIT = 2;

	//
	// WPS Information
	//
	public static final int WPS_STATUS_NOT_ENABLED = 0;
	/**
	 * WPS states form the contiguous range 0 to 7, with UNKNOWN last, so any value above 7 is
	 * outside the known set.
	 */
	public static final int WPS_STATUS_PROCESS = 1;
	public static final int WPS_STATUS_SUCCESS = 2;
	public static final int WPS_STATUS_ERROR = 3;
	public static final int WPS_STATUS_TIMEOUT = 4;
	public static final int WPS_STATUS_PBCOVERLAP = 5;
	public static final int WPS_STATUS_IDLE = 6;
	public static final int WPS_STATUS_UNKNOWN = 7;

	public static final int WAN_PRIMARY_WAN0 = 0;
	public static final int WAN_PRIMARY_WAN1 = 1;

	/**
	 * PAP results start at 1, so a holder that still reads 0 matches none of these three values.
	 */
	public static final int PAP_AUTH_ERR_WEP = 1;
	public static final int PAP_AUTH_CORRECT = 2;
	public static final int PAP_AUTH_ERR_WPA = 3;

	public static final int LINK_INTERNET_STATE_QUERY = 0;
	public static final int LINK_INTERNET_STATE_FAIL = 1;
	public static final int LINK_INTERNET_STATE_SUCCESS = 2;

	public static final int REMOTE_CONNECT_IP_TYPE_UNKNOW = 0;
	public static final int REMOTE_CONNECT_IP_TYPE_QUERY = 1;
	public static final int REMOTE_CONNECT_IP_TYPE_PRIVATE = 2;
	public static final int REMOTE_CONNECT_IP_TYPE_PUBLIC = 3;

	/**
	 * 0 is success and every other result constant here is negative, so result < 0 catches all
	 * failures listed. General errors run from -1 to -66, the hook group from -201 to -210 with
	 * -299, the FRS group from -301 to -326 with -399, and -901 stands alone. strError gives the
	 * text for any of them.
	 */
	public static final int DUT_RESULT_SUCCESS = 0;
	public static final int DUT_RESULT_FAILED = -1;
	public static final int DUT_RESULT_INVALID_HANDLE = -2;
	public static final int DUT_RESULT_INVALID_VALUE = -3;
	public static final int DUT_RESULT_UNABLE_PARSE_CONTENT = -4;
	public static final int DUT_RESULT_CURL_FAILED_INIT = -5;
	public static final int DUT_RESULT_URL_MALFORMAT = -6;
	public static final int DUT_RESULT_COULDNT_RESOLVE_PROXY = -7;
	public static final int DUT_RESULT_COULDNT_RESOLVE_HOST = -8;
	public static final int DUT_RESULT_COULDNT_CONNECT = -9;
	public static final int DUT_RESULT_REMOTE_ACCESS_DENIED = -10;
	public static final int DUT_RESULT_HTTP_RETURNED_ERROR = -11;
	public static final int DUT_RESULT_CURLE_OUT_OF_MEMORY = -12;
	public static final int DUT_RESULT_OPERATION_TIMEDOUT = -13;
	public static final int DUT_RESULT_HTTP_POST_ERROR = -14;
	public static final int DUT_RESULT_SSL_CONNECT_ERROR = -15;
	/**
	 * Codes with LOGIN in their names sit at -16, -18, -19 and -40 through -48. A test for any
	 * login failure has to list them one by one; no single range covers them all.
	 */
	public static final int DUT_RESULT_LOGIN_DENIED = -16;
	public static final int DUT_RESULT_CURL_GOT_NOTHING = -17;
	public static final int DUT_RESULT_LOGIN_DUT_FAIL = -18;
	public static final int DUT_RESULT_LOGIN_DUT_EXECPTION = -19;
	public static final int DUT_RESULT_SOCKET_CREATE_ERROR = -20;
	public static final int DUT_RESULT_SOCKET_BIND_ERROR = -21;
	public static final int DUT_RESULT_SOCKET_SETOPT_ERROR = -22;
	public static final int DUT_RESULT_SOCKET_SENDTO_ERROR = -23;
	public static final int DUT_RESULT_INFOSV_INIT_FAILED = -24;
	public static final int DUT_RESULT_NOT_LOGGED = -25;
	public static final int DUT_RESULT_ASUSTOKEN_AUTH_FAILED = -26;
	public static final int DUT_RESULT_JSON_UNABLE_TO_PARSE = -27;
	public static final int DUT_RESULT_FILE_OPEN_FAILED = -28;
	public static final int DUT_RESULT_FILE_OPERATE_FAILED = -29;
	public static final int DUT_RESULT_FILE_TRANSFER_ABORTED = -30;
	public static final int DUT_RESULT_NOT_SUPPORT_APIMETHOD = -31;
	public static final int DUT_RESULT_NOT_FOUND_DATA = -32;
	public static final int DUT_RESULT_MEM_ALLOCATE_FAILED = -33;
	public static final int DUT_RESULT_SETUP_PARENT_AP_FAILED = -34;
	public static final int DUT_RESULT_JSON_C_ALLOCATE_FAILED = -35;
	public static final int DUT_RESULT_CURLE_ESCAPE_FAILED = -36;
	public static final int DUT_RESULT_INDEX_OUT_OF_RANGE = -37;
	public static final int DUT_RESULT_LIST_IS_EMPTY = -38;
	public static final int DUT_RESULT_LIST_IS_FULL = -39;
	public static final int DUT_RESULT_LOGIN_AUTH_NOTOKEN = -40;
	public static final int DUT_RESULT_LOGIN_AUTH_AUTHFAIL = -41;
	public static final int DUT_RESULT_LOGIN_AUTH_ACCOUNTFAIL = -42;
	public static final int DUT_RESULT_LOGIN_AUTH_NOREFERER = -43;
	public static final int DUT_RESULT_LOGIN_AUTH_WEB_NOREFERER = -44;
	public static final int DUT_RESULT_LOGIN_AUTH_REFERERFAIL = -45;
	public static final int DUT_RESULT_LOGIN_AUTH_LOGINLOCK = -46;
	public static final int DUT_RESULT_LOGIN_AUTH_ISLOGOUT = -47;
	public static final int DUT_RESULT_LOGIN_AUTH_NOLOGIN = -48;
	public static final int DUT_RESULT_APIMETHOD_NOT_SUPPORT = -49;
	public static final int DUT_RESULT_REGION_CODE_NOT_SUPPORT = -50;
	/**
	 * The Java getters here receive whole Strings and size no buffers themselves. The one
	 * caller-sized buffer in the class is the byte array the caller passes to
	 * RT_getClientListIcon.
	 */
	public static final int DUT_RESULT_BUFFER_TOO_SMALL = -51;
	public static final int DUT_RESULT_NO_DATA = -52;
	public static final int DUT_RESULT_NO_WAN_INTERFACE = -53;
	public static final int DUT_RESULT_NO_WIRELESS_INTERFACE = -54;
	public static final int DUT_RESULT_TIMEZONE_OFFSET_OUT_OF_RANGE = -55;
	public static final int DUT_RESULT_PROCESS_BUSY_NOT_READY = -56;
	public static final int DUT_RESULT_MODEL_NAME_NOT_MATCH = -57;
	public static final int DUT_RESULT_SET_AVS_AUTH_CODE_FAIL = -58;
	public static final int DUT_RESULT_API_DEPRECATED = -59;
	public static final int DUT_RESULT_UNSUPPORT_AMAS_RE_MODE_SETUP = -60;
	public static final int DUT_RESULT_CURLE_SSL_CACERT_BADFILE = -61;
	public static final int DUT_RESULT_CURLE_SSL_CACERT = -62;
	public static final int DUT_RESULT_RC_SUPPORT_UNSUPPORT = -63;
	public static final int DUT_RESULT_AVSLWA_API_ERROR = -64;
	public static final int DUT_RESULT_OPERATION_MODE_UNSUPPORT = -65;
	public static final int DUT_RESULT_FILE_READ_WRITE_ERROR = -66;

	/**
	 * -901 lies far below every other group, so code that classifies results by range must handle
	 * it as a separate case.
	 */
	public static final int DUT_RESULT_APP_OPERATION_TIMEOUT_BUT_SOCKET_SUCCESS = -901;

	/**
	 * FRS codes run from -301 to -326 and use -399 as the catch-all, so -327 to -398 are
	 * unassigned.
	 */
	public static final int DUT_RESULT_FRS_STATUS_MODEL_NAME_WRONG = -301;
	public static final int DUT_RESULT_FRS_STATUS_MODEL_NAME_NO_FIELD = -302;
	public static final int DUT_RESULT_FRS_STATUS_USEREMAIL_LEN_OVER_RANGE = -303;
	public static final int DUT_RESULT_FRS_STATUS_USEREMAIL_ILLEGAL_CAHR = -304;
	public static final int DUT_RESULT_FRS_STATUS_USEREMAIL_WRONG_FORMAT = -305;
	public static final int DUT_RESULT_FRS_STATUS_USEREMAIL_NO_FIELD = -306;
	public static final int DUT_RESULT_FRS_STATUS_SESSION_WRONG_FORMAT = -307;
	public static final int DUT_RESULT_FRS_STATUS_SESSION_DUPLICATED_IN_PROGRESS = -308;
	public static final int DUT_RESULT_FRS_STATUS_SERVER_INTERNAL1_ERROR = -309;
	public static final int DUT_RESULT_FRS_STATUS_SESSION_NO_FIELD = -310;
	public static final int DUT_RESULT_FRS_STATUS_USERNAME_NO_FIELD = -311;
	public static final int DUT_RESULT_FRS_STATUS_USERNAME_WRONG = -311;
	public static final int DUT_RESULT_FRS_STATUS_PASSWD_WRONG = -312;
	public static final int DUT_RESULT_FRS_STATUS_PASSWD_NO_FIELD = -313;
	public static final int DUT_RESULT_FRS_STATUS_DEBUG_EMAIL_WRONG_FORMAT = -314;
	public static final int DUT_RESULT_FRS_STATUS_DEBUG_EMAIL_LEN_OVER_RANGE = -315;
	public static final int DUT_RESULT_FRS_STATUS_DEBUG_EMAIL_ILLEGAL_CAHR = -316;
	public static final int DUT_RESULT_FRS_STATUS_LOG_FROM_WRONG = -317;
	public static final int DUT_RESULT_FRS_STATUS_LOG_FROM_NO_FIELD = -318;
	public static final int DUT_RESULT_FRS_STATUS_IDENT_WRONG = -319;
	public static final int DUT_RESULT_FRS_STATUS_IDENT_NO_FIELD = -320;
	public static final int DUT_RESULT_FRS_STATUS_FWVER_WRONG_FORMAT = -321;
	public static final int DUT_RESULT_FRS_STATUS_FWVER_NO_FIELD = -322;
	public static final int DUT_RESULT_FRS_STATUS_ALGOVERSION_WRONG_FORMAT = -323;
	public static final int DUT_RESULT_FRS_STATUS_ALGOVERSION_NO_FIELD = -324;
	public static final int DUT_RESULT_FRS_STATUS_SERVER_INTERNAL2_ERROR = -325;
	public static final int DUT_RESULT_FRS_STATUS_SERVER_INTERNAL3_ERROR = -326;
	public static final int DUT_RESULT_FRS_STATUS_UNKNOW = -399;

	/**
	 * Hook codes run from -201 to -210, and -299 is the unknown value, so -211 to -298 are
	 * unassigned.
	 */
	public static final int DUT_RESULT_HOOK_STATUS_OVER_MAX_LIMIT = -201;
	public static final int DUT_RESULT_HOOK_STATUS_AUTH_FAIL_SETUP = -202;
	public static final int DUT_RESULT_HOOK_STATUS_AUTH_FAIL_AND_LOGOUT = -203;
	public static final int DUT_RESULT_HOOK_STATUS_SEND_FEEDBACK_SVR_FAIL = -204;
	public static final int DUT_RESULT_HOOK_STATUS_FB_TRANSID_VALIDATE_FAIL = -205;
	public static final int DUT_RESULT_HOOK_STATUS_FB_EMAIL_VALIDATE_FAIL = -206;
	public static final int DUT_RESULT_HOOK_STATUS_PM_ATTACH_FILE_VALIDATE_FAIL = -207;
	public static final int DUT_RESULT_HOOK_STATUS_FB_SERVICENO_VALIDDATE_ISALPHA_FAIL = -208;
	public static final int DUT_RESULT_HOOK_STATUS_FB_SERVICENO_VALIDDATE_ISDIGIT_FAIL = -209;
	public static final int DUT_RESULT_HOOK_STATUS_SHMGET_FAIL = -210;
	public static final int DUT_RESULT_HOOK_STATUS_UNKNOWN = -299;

	//
	// OPERATION TYPE
	//
	public static final int OPERATION_TYPE_ROUTER = 0;
	/**
	 * Operation types run 0 to 6, with OPERATION_TYPE_UNKNOW last at 6. Router is 0 here but 1 in
	 * the HIVE_SW_MODE_ set above.
	 */
	public static final int OPERATION_TYPE_REPEATER = 1;
	public static final int OPERATION_TYPE_AP = 2;
	public static final int OPERATION_TYPE_MEDIA_BRIDGE = 3;
	public static final int OPERATION_TYPE_EXPRESS_WAY = 4;
	public static final int OPERATION_TYPE_HOTSPOT = 5;
	public static final int OPERATION_TYPE_UNKNOW = 6;

	/**
	 * JPG and JPEG have separate codes, 0 and 1, so a test for a JPEG image must accept both.
	 */
	public static final int IMAGE_TYPE_JPG = 0;
	public static final int IMAGE_TYPE_JPEG = 1;
	public static final int IMAGE_TYPE_GIF = 2;
	public static final int IMAGE_TYPE_PNG = 3;
	public static final int IMAGE_TYPE_BMP = 4;
	public static final int IMAGE_TYPE_ICO = 5;
	public static final int IMAGE_TYPE_UNKNOWN = 6;

	/**
	 * AUTO is 0 and NONE is 1, so a zero value selects AUTO, not NONE.
	 */
	public static final int MPPE_TYPE_AUTO = 0;
	public static final int MPPE_TYPE_NONE = 1;
	public static final int MPPE_TYPE_40 = 2;
	public static final int MPPE_TYPE_128 = 3;


	/**
	 * Detection types and detection statuses share their first three values: 0 detection, 1 IP
	 * conflict, 2 Ethernet not plugged. After that they differ: type 3 is DHCP but status 3 is
	 * PPPoE auth failure, so read each value against its own set.
	 */
	public static final int WANDET_TYPE_DETECTION = 0;
	public static final int WANDET_TYPE_IPCONFICT = 1;
	public static final int WANDET_TYPE_ETHERNET_NOPLUG = 2;
	public static final int WANDET_TYPE_DHCP = 3;
	public static final int WANDET_TYPE_PPPOE = 4;
	public static final int WANDET_TYPE_PPPOE_DHCP = 5;
	public static final int WANDET_TYPE_UNKNOWN = 6;

	public static final int WANDET_STATUS_DETECTION = 0;
	public static final int WANDET_STATUS_IPCONFICT = 1;
	public static final int WANDET_STATUS_ETHERNET_NOPLUG = 2;
	public static final int WANDET_STATUS_PPPOE_AUTH_FAIL = 3;
	public static final int WANDET_STATUS_CONNECTED = 4;
	public static final int WANDET_STATUS_DISCONNECTED = 5;

	/**
	 * WAN types number the same kinds differently from the WANDET_TYPE_ set. DHCP is 2 here but 3
	 * there, and PPPoE is 0 here but 4 there, so turning a detected type into a WAN type needs an
	 * explicit mapping.
	 */
	public static final int WAN_TYPE_PPPOE = 0;
	public static final int WAN_TYPE_STATIC = 1;
	public static final int WAN_TYPE_DHCP = 2;
	public static final int WAN_TYPE_PPTP = 3;
	public static final int WAN_TYPE_L2TP = 4;
	public static final int WAN_TYPE_UNKNOWN = 5;

	public static final int PROTOCOL_TYPE_HTTP = 0;
	public static final int PROTOCOL_TYPE_HTTPS = 1;

	/**
	 * BOTH is its own value, 2, not TCP | UDP, which would be 0 | 1 = 1. Test for it with ==
	 * rather than with masks.
	 */
	public static final int PORT_FORWARD_PROTOCOL_TCP = 0;
	public static final int PORT_FORWARD_PROTOCOL_UDP = 1;
	public static final int PORT_FORWARD_PROTOCOL_BOTH = 2;
	public static final int PORT_FORWARD_PROTOCOL_OTHER = 3;
	public static final int PORT_FORWARD_PROTOCOL_UNKNOWN = 4;

	/**
	 * As with port forwarding, BOTH is the separate value 2 and cannot be built from HTTP (0) and
	 * HTTPS (1).
	 */
	public static final int WEBDAV_PROTOCOLS_HTTP = 0;
	public static final int WEBDAV_PROTOCOLS_HTTPS = 1;
	public static final int WEBDAV_PROTOCOLS_BOTH = 2;

	//AVS - Wake Voice State
	public static final int AVS_WAKE_VOICE_TYPE_START = 0;
	public static final int AVS_WAKE_VOICE_TYPE_END = 1;

	//AVS - Active State
	public static final int AVS_CTRL_TYPE_BINDING = 0;
	public static final int AVS_CTRL_TYPE_NORMAL = 1;
	public static final int AVS_CTRL_TYPE_NIGHT_MODE = 2;

	public static final int AVS_CTRL_ACT_OFF = 0;
	public static final int AVS_CTRL_ACT_ON = 1;

	//AVS - 	DTS Situation Mode
	public static final int AVS_DTS_SITUATION_MODE_DEFAULT = 0;
	public static final int AVS_DTS_SITUATION_MODE_WIDE_SURROUND = 1;

	//AVS - Spotify
	public static final int AVS_SPOTIFY_PLAY_BACK_BUTTON_PLAY = 0;
	public static final int AVS_SPOTIFY_PLAY_BACK_BUTTON_PAUSE = 1;
	public static final int AVS_SPOTIFY_PLAY_BACK_BUTTON_NEXT = 2;
	public static final int AVS_SPOTIFY_PLAY_BACK_BUTTON_PREVIOUS = 3;

	//AVS - Language
	public static final int AVS_LANGUAGE_INIT = 0;
	public static final int AVS_LANGUAGE_CHANGE = 1;

	//AVS - Service State
	public static final int AVS_SERVICE_STATE_BUSY_DISCONNECT = 0;
	public static final int AVS_SERVICE_STATE_READY_TO_WORK = 1;

	//AVS - Voice Tips
	public static final int AVS_VOICE_TIPS_APP_CONNECT = 0;
	public static final int AVS_VOICE_TIPS_APPLY_SETTINGS = 1;
	public static final int AVS_VOICE_TIPS_WAN_CONNECT = 2;

	//AURA
	public static final int AURA_LED_STATE_EVENT = 0;
	/**
	 * AURA states are not contiguous: 7, 9 and 10 are unassigned, and the values go up to 13. Do
	 * not use a state as an array index or loop over 0 to 13 assuming every value is valid.
	 */
	public static final int AURA_LED_STATE_STATIC = 1;
	public static final int AURA_LED_STATE_BREATH = 2;
	public static final int AURA_LED_STATE_FLASH = 3;
	public static final int AURA_LED_STATE_COLOR_CYCLE = 4;
	public static final int AURA_LED_STATE_RAINBOW = 5;
	public static final int AURA_LED_STATE_STROBING = 6;
	public static final int AURA_LED_STATE_COMET = 8;
	public static final int AURA_LED_STATE_WAVE = 11;
	public static final int AURA_LED_STATE_GLOWING_YOYO = 12;
	public static final int AURA_LED_STATE_STARRY_NIGHT = 13;

	//Binding /Binding Status
	public static final int OAUTH_BINDING_STATUS_FAIL = 0;
	public static final int OAUTH_BINDING_STATUS_PROCESSING = 1;
	public static final int OAUTH_BINDING_STATUS_SUCCESS = 2;

	//LIVE_UPDATE
	public static final int LIVE_UPDATE_SQ_FW_PATH_OFFICIAL = 0;
	/**
	 * OFFICIAL is 0 and SQ is 1. Each BETAn constant equals its own n, from BETA2 = 2 up to BETA9
	 * = 9.
	 */
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ = 1;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA2 = 2;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA3 = 3;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA4 = 4;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA5 = 5;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA6 = 6;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA7 = 7;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA8 = 8;
	public static final int LIVE_UPDATE_SQ_FW_PATH_SQ_APPS_BETA9 = 9;

	public static final int LIVE_UPDATE_SECURITY_BUG_DISABLE = 0;
	public static final int LIVE_UPDATE_SECURITY_BUG_ENABLE = 1;
	public static final int LIVE_UPDATE_SECURITY_BUG_FIXED = 2;

	//IPTV LAN port type
	public static final int IPTV_LAN_PORT_TYPE_IPTV = 0;
	public static final int IPTV_LAN_PORT_TYPE_VOIP = 1;

	//Smart Connect
	public static final int SMART_CONNECT_DISABLE = 0;
	public static final int SMART_CONNECT_UNLIMITED = 1;
	public static final int SMART_CONNECT_5GONLY = 2;

	public static final int VPNC_TYPE_PPTP = 0;
	public static final int VPNC_TYPE_L2TP = 1;
	public static final int VPNC_TYPE_OPENVPN = 2;
	public static final int VPNC_TYPE_ALL = 3;

	//VPN Server IKEv2 certificate file type
	public static final int VPN_IKEV2_CERT_FILE_TYPE_ANDROID = 0;
	public static final int VPN_IKEV2_CERT_FILE_TYPE_WINDOWS = 1;

	/**
	 * Each control value is one bit, from 0x1 to 0x10, so several can be combined in one int with
	 * | without overlap. For example, LYRA | BRIGHTNESS is 0x2 | 0x8 = 0xA. Test a single control
	 * with (value & flag) != 0.
	 */
	public static final int AIMESH_RE_LED_CTRL_BLUECAVE = 0x1 ;
	public static final int AIMESH_RE_LED_CTRL_LYRA = 0x2 ;
	public static final int AIMESH_RE_LED_CTRL_ON_OFF = 0x4 ;
	public static final int AIMESH_RE_LED_CTRL_BRIGHTNESS = 0x8 ;
	public static final int AIMESH_RE_LED_CTRL_AURA = 0x10 ;
	//AIMESH_RE_BINDING_BAND_INDEX === 2G : 1  5G : 2 5G2 : 4  ALL : 7
	public static final int AMAS_RE_BINDING_BAND_INDEX_DUAL_BAND = 0x03 ;
	public static final int AMAS_RE_BINDING_BAND_INDEX_TRI_BAND = 0x07 ;
	
	//ADAPTIVE QOS Type
	public final static int QOS_ADAPTIVE_TYPE_GAMEMODE = 0;
	public final static int QOS_ADAPTIVE_TYPE_MEDIASTREAMING = 1;
	public final static int QOS_ADAPTIVE_TYPE_VIDEO_CONFERENCING = 2;
	public final static int QOS_ADAPTIVE_TYPE_ONLINE_LEARNING = 3;
	public final static int QOS_ADAPTIVE_TYPE_WEBSURFING = 4;
	public final static int QOS_ADAPTIVE_TYPE_CUSTOMIZATION = 5;
	
	public final static int QOS_ADAPTIVE_CUSTOMIZE_GAME = 0;
	public final static int QOS_ADAPTIVE_CUSTOMIZE_MEDIASTREAMING = 1;
	public final static int QOS_ADAPTIVE_CUSTOMIZE_VIDEO_CONFERENCING = 2;
	public final static int QOS_ADAPTIVE_CUSTOMIZE_ONLINE_LEARNING = 3;
	public final static int QOS_ADAPTIVE_CUSTOMIZE_WEBSURF = 4;
	public final static int QOS_ADAPTIVE_CUSTOMIZE_FILETRANSFER = 5;
	public final static int QOS_ADAPTIVE_CUSTOMIZE_OTHERS = 6;

	//QoS Type
	public final static int QOS_TYPE_TRADITIONAL = 0;  //Traditional.
	/**
	 * QoS kinds are 0 to 2, with UNKNOWN at 3, the next value after the known ones.
	 */
	public final static int QOS_TYPE_ADAPTIVE = 1;  //Adaptive QoS.
	public final static int QOS_TYPE_BANDWIDTH_LIMITER = 2;   //Bandwidth limter.
	public final static int QOS_TYPE_UNKNOWN = 3;				//Unknown.

	//Start service flags (bit mask)
	public static final long START_SERVICE_NONE = 0L;
	/**
	 * The flags take bits 0 through 28, one bit each, from 0x1 to 0x10000000, and are declared
	 * long. Combine them with |; for example, WIRELESS | QOS is 0x1 | 0x10 = 0x11. The native
	 * start call takes its flag as a primitive long named service_flag.
	 */
	public static final long START_SERVICE_WIRELESS = 0x1L;
	public static final long START_SERVICE_TIME = 0x2L;
	public static final long START_SERVICE_FIREWALL = 0x4L;
	public static final long START_SERVICE_WRS = 0x8L;
	public static final long START_SERVICE_QOS = 0x10L;
	public static final long START_SERVICE_REBOOT = 0x20L;
	public static final long START_SERVICE_ECO_GUARD = 0x40L;
	public static final long START_SERVICE_WAN_IF_0 = 0x80L;
	public static final long START_SERVICE_WAN_IF_1 = 0x100L;
	public static final long START_SERVICE_RESTART_HTTPD = 0x200L;
	public static final long START_SERVICE_DDNS = 0x400L;
	public static final long START_SERVICE_VPNC = 0x800L;
	public static final long START_SERVICE_NETWORKMAP = 0x1000L;
	public static final long START_SERVICE_SUBNET = 0x2000L;
	public static final long START_SERVICE_LAN_IF = 0x4000L;
	public static final long START_SERVICE_RESTART_CFGSYNC = 0x8000L;
	public static final long START_SERVICE_SAMBA_FORCE = 0x10000L;
	public static final long START_SERVICE_SAMBA_STOP = 0x20000L;
	public static final long START_SERVICE_FTPD_FORCE = 0x40000L;
	public static final long START_SERVICE_FTPD_STOP = 0x80000L;
	public static final long START_SERVICE_UPNP = 0x100000L;
	public static final long START_SERVICE_CHG_SWMODE = 0x200000L;
	public static final long START_SERVICE_BHBLOCK = 0x400000L;
	public static final long START_SERVICE_RESTART_SENDMAIL = 0x800000L;
	public static final long START_SERVICE_STOPDBLOG = 0x1000000L;
	public static final long START_SERVICE_RESTART_AVS = 0x2000000L;
	public static final long START_SERVICE_VPND = 0x4000000L;
	public static final long START_SERVICE_ELINK_PROCESS = 0x8000000L;
	public static final long START_SERVICE_UPDATE_STA_BIND = 0x10000000L;


	/**
	 * Native handle for one device session. 0 means no handle: it is the initial value and also
	 * what a failed DUTUtil_init leaves here. Each wrapper that calls native code passes it first,
	 * so calls made before a successful init pass 0.
	 */
	private long hDUT = 0;
	/**
	 * An opaque value passed back as the last argument of every listener callback made through
	 * this instance. It belongs to each instance, even though the listener fields are static.
	 */
	private Object userData = null;

	/**
	 * JNI binds each native method by class, method name and parameter types, not parameter names.
	 * Renaming a method or changing a parameter type compiles fine but throws UnsatisfiedLinkError
	 * at its first call. Methods that act on one device take the handle first.
	 */
	static native long DUTUtil_init();
	static native void DUTUtil_debug(int flag);
	static native int DUTUtil_freeHandle(long hDUT);
	static native int DUTUtil_connectTimeout(long hDUT, int timeout);
	static native String DUTUtil_strError(int DUTStatusCode);
	static native int DUTUtil_setCAInfoPath(long hDUT, String path);
	/**
	 * Parameters typed Object get whatever the wrapper passes: an Integer or Long holder, an
	 * ArrayList, or an info object. The compiler checks none of these types, so a change to what a
	 * wrapper passes must be matched on the native side.
	 */
	static native int DUTUtil_getLastError(long hDUT, Object result);
	static native int DUTUtil_setMessageLogPath(String path);

	static native int DUTUtil_hostAddress(long hDUT, String host, int remotePort, int localPort);
	static native int DUTUtil_isJsonValid(String json);
	static native String DUTUtil_loginRemainingLockTime(long hDUT, Object result);

	static native long DUTUtil_inetAtoN(String asciiAddr);
	static native String DUTUtil_inetNtoA(long netAddr);
	static native String DUTUtil_libVersionText();

	static native int DUTUtil_authorizationExt(long hDUT, String account, String password, Object result);
	static native int DUTUtil_authorization(long hDUT, String account, String password);
	/**
	 * Discovery natives take no handle, so they work without init. They are reached through the
	 * static deviceDiscover, deviceDiscoverBySubnet and deviceDiscovers methods.
	 */
	static native int DUTUtil_deviceDiscover(int timeout, Object result);
	static native int DUTUtil_deviceDiscoverBySubnet(int timeout, int responses, String subnet, Object result);
	static native int DUTUtil_deviceDiscoverExt(int timeout, int responses, Object result);
	static native int DUTUtil_deviceDiscovers(int timeout, int responses, Object result);
	static native int DUTUtil_deviceDiscoversExt(int timeout, int responses, int flag, Object result);
	static native String DUTUtil_infosvDiscover(int timeout, Object result);
	static native String DUTUtil_infosvDiscoverBySubnet(int timeout, int responses, String subnet, Object result);
	static native String DUTUtil_infosvDiscovers(int timeout, int responses, Object result);

	/**
	 * The String callback parameter here and in the transfer natives carries a Java method name,
	 * not data. Wrappers pass "onHTTPTracking" or an on...Progress name, or null when no listener
	 * is given.
	 */
	static native int DUTUtil_httpTrack(long hDUT, int state, String callback);
	static native int DUT_getRadioOnOff(long hDUT, int band, Object result);
	static native int DUT_setRadioOnOff(long hDUT, int band, int state);
	/**
	 * The Object slots are labeled ssid and key, but setupClientMode fills them with two PAP_INFO
	 * objects; the native side sees them by position only.
	 */
	static native int DUT_setupClientMode(long hDUT, Object ssid, Object key, String account, String password);
	/**
	 * setupRepeater fills the four Object slots in order with oldAPInfo2G, oldAPInfo5G,
	 * newAPInfo2G and newAPInfo5G, whatever the slot labels say.
	 */
	static native int DUT_setupRepeater(long hDUT, Object ssid2G, Object key2G, Object ssid5G, Object key5G, String account, String password);
	/**
	 * checkPAPAuth passes its PAP_INFO object into the slot labeled ccode.
	 */
	static native int DUT_checkPAPAuth(long hDUT, int band, int waitTimeout, Object ccode);
	static native int DUT_checkPAPAuthResult(long hDUT, Object result);
	static native int DUT_linkQuality(long hDUT, Object result, Object dbm);
	static native int DUT_getRoamingAssist(long hDUT, int band, Object result);
	static native int DUT_setRoamingAssist(long hDUT, int on, int dbm);
	static native int DUT_detectPAPConnected(long hDUT, Object status, Object wanStatus);
	static native int DUT_getAPList(long hDUT, Object result);

	static native String DUT_RT_liveUpdate_GetReleaseNote(long hDUT, Object result);
	// AMAS
	static native int DUT_AMAS_getCapLEDOnOff(long hDUT, Object flag);
	static native String DUT_AMAS_getEthernetBackhaulConfig(long hDUT, Object result);
	static native String DUT_AMAS_getOnboardingInfo(long hDUT, Object result);
	static native String DUT_AMAS_getOnboardingList(long hDUT, Object result);
	static native String DUT_AMAS_getOnboardingStatus(long hDUT, Object result);
	static native String DUT_AMAS_getREBindingClientList(long hDUT, Object result);
	static native String DUT_AMAS_getReModeConfig(long hDUT, Object result);
	static native String DUT_AMAS_getReleaseNote(long hDUT, Object result);
	static native int DUT_AMAS_onboardingForNewRE(long hDUT, String nid);
	static native int DUT_AMAS_setCapLEDOnOff(long hDUT, int flag);
	static native int DUT_AMAS_setEthernetBackhaulConfig(long hDUT, String lanList);
	static native int DUT_AMAS_setGrabReleaseNote(long hDUT, String mac, String channel);
	static native int DUT_AMAS_setOnboardingRESelected(long hDUT, int option, String nid, int main);
	static native int DUT_AMAS_setREBindingClientList(long hDUT, String oList);
	static native int DUT_AMAS_setREForceRoamingClient(long hDUT, String mac, String bssidList, int action, String band);
	static native int DUT_AMAS_setREFuncConfig(long hDUT, String item, String status);
	static native int DUT_AMAS_setRELEDConfig(long hDUT, String item, int type, String value);
	static native int DUT_AMAS_setREReboot(long hDUT, String nid);
	static native int DUT_AMAS_setREReconnect(long hDUT, String nid);
	static native int DUT_AMAS_setReModeConfig(long hDUT, String reqJSON);
	static native int DUT_AMAS_slaveResetToDefault(long hDUT, String nid);
	static native int DUT_AMAS_triggerOnboarding(long hDUT);

	// AURA
	static native String DUT_AURA_getLEDRGBState(long hDUT, Object result);
	static native int DUT_AURA_setLEDEnable(long hDUT, int enable);
	static native int DUT_AURA_setLEDRGBState(long hDUT, String config);

	// Amazon WSS
	static native int DUT_AMAZON_getWSSEnable(long hDUT, Object flag);
	static native int DUT_AMAZON_setWSSEnable(long hDUT, int flag);

	// AVS
	static native int DUT_AVSLWA_getAVSServiceReady(long hDUT, Object result);
	static native int DUT_AVSLWA_setInitReStart(long hDUT);
	static native int DUT_AVSLWA_getDeviceRegisterStatus(long hDUT, Object result);
	static native String DUT_AVSLWA_getUserCode(long hDUT, Object result);
	static native int DUT_AVSLWA_setAuthCode(long hDUT, String authCode);
	static native int DUT_AVSLWA_setAccountDeRegister(long hDUT);
	static native String DUT_AVSLWA_getAVSLanguageList(long hDUT, Object result);
	static native String DUT_AVSLWA_getWakeVoiceState(long hDUT, Object result);
	static native int DUT_AVSLWA_setWakeVoiceState(long hDUT, int type, int state);
	static native String DUT_AVSLWA_setAVSLanguage(long hDUT, int type, String deviceMac, Object result);
	static native String DUT_AVSLWA_getMetadata(long hDUT, Object result);
	static native int DUT_AVSLWA_setPlayVoiceTips(long hDUT, int type, String language);
	static native String DUT_AVSLWA_getDTSMode(long hDUT, Object result);
	static native int DUT_AVSLWA_setDTSMode(long hDUT, int mode);
	static native int DUT_AVSLWA_setLEDStatus(long hDUT, int light, int bright, int mode);
	static native int DUT_AVSLWA_getLEDStatus(long hDUT, Object light, Object bright, Object mode);
	static native int DUT_AVSLWA_setSpotifyPlayback(long hDUT, int control);
	static native int DUT_AVSLWA_setSpotifyDisplayName(long hDUT, String displayName);
	static native String DUT_AVSLWA_getSpotifyState(long hDUT, Object result);

	// Hive
	static native int DUT_Hive_firmwareCheck(long hDUT);
	static native String DUT_Hive_firmwareCheckStatus(long hDUT, Object result);
	static native int DUT_Hive_firmwareUpgrade(long hDUT);
	static native String DUT_Hive_firmwareUpgradeStatus(long hDUT, Object result);
	static native int DUT_Hive_getAiMeshModeType(long hDUT, Object result);
	static native String DUT_Hive_getAllClientList(long hDUT, Object result);
	static native String DUT_Hive_getAth1Chan(long hDUT, Object result);
	static native String DUT_Hive_getCapBackhaulBlock(long hDUT, Object result);
	static native String DUT_Hive_getClientList(long hDUT, Object result);
	static native String DUT_Hive_getDeviceAlias(long hDUT, Object result);
	static native String DUT_Hive_getEthBackhaul(long hDUT, Object result);
	static native String DUT_Hive_getGroupId(long hDUT, Object result);
	/**
	 * The id slot receives the caller's Integer object as it is, not an int. The setters below
	 * take a primitive int id instead.
	 */
	static native String DUT_Hive_getLedSchedule(long hDUT, Object id, Object result);
	static native String DUT_Hive_getLedUserDefinition(long hDUT, Object id, Object result);
	static native String DUT_Hive_getNetworkTopology(long hDUT, Object result);
	static native String DUT_Hive_getUserPlace(long hDUT, Object result);
	static native String DUT_Hive_getWanPort(long hDUT, Object result);
	static native String DUT_Hive_getWanStatus(long hDUT, Object result);
	static native String DUT_Hive_getWirelessClientFromNode(long hDUT, Object result);
	static native int DUT_Hive_guiAccessMechanism(long hDUT, int permission);
	static native int DUT_Hive_removeSlave(long hDUT, String nid);
	static native int DUT_Hive_setAth1Chan(long hDUT, String channel);
	static native int DUT_Hive_setCapBackhaulBlock(long hDUT, String setting);
	static native int DUT_Hive_setDeviceAlias(long hDUT, String alias);
	static native int DUT_Hive_setGroupId(long hDUT, String groupid);
	static native int DUT_Hive_setLedSchedule(long hDUT, int id, String schedule);
	static native int DUT_Hive_setLedUserDefinition(long hDUT, int id, String value);
	static native int DUT_Hive_setUserPlace(long hDUT, String place);
	static native int DUT_Hive_setWanPort(long hDUT, String port);

	// BlueCave
	static native String DUT_BlueCave_getLEDBrightnessCtrl(long hDUT, Object result);
	static native String DUT_BlueCave_getWaveReady(long hDUT, Object result);
	static native int DUT_BlueCave_setLEDBrightnessCtrl(long hDUT, String level);
	static native int DUT_BlueCave_setWirelessConfig(long hDUT, String config);

	// RT PLC
	static native String DUT_RT_PLC_getPhyRate(long hDUT, Object result);

	// RT
	static native int DUT_RT_bwdpi_Status(long hDUT, Object result);
	static native int DUT_RT_changeLoginAccount(long hDUT, String newID, String newPwd);
	static native int DUT_RT_checkAsusModel(long hDUT, Object result);
	static native int DUT_RT_cleanAllOffLineClientList(long hDUT);
	static native int DUT_RT_cleanOAuthBinding(long hDUT);
	static native int DUT_RT_cleanSingleOffLineClientList(long hDUT, String mac);
	static native int DUT_RT_clearClientListIcon(long hDUT, String mac);
	static native int DUT_RT_clearVPNClientList(long hDUT, int type);
	static native String DUT_RT_clientList(long hDUT, Object result);
	static native String DUT_RT_dhcpLeaseList(long hDUT, Object result);
	static native int DUT_RT_enableClientList(long hDUT, int enable);
	static native int DUT_RT_enableDownloadMaster(long hDUT, int enable);
	static native int DUT_RT_enableXSetting(long hDUT);
	static native int DUT_RT_factoryDefault(long hDUT);
	static native String DUT_RT_firmwareExtNumber(long hDUT, Object result);
	static native String DUT_RT_firmwareInfo(long hDUT, Object result);
	static native int DUT_RT_firmwareUpgrade(long hDUT, String path, int mode, String callback);
	static native int DUT_RT_fixLanIPconfict(long hDUT);
	static native String DUT_RT_getAPList(long hDUT, Object result);
	static native String DUT_RT_getAiProtectionIPSReport(long hDUT, Object result);
	static native String DUT_RT_getAiProtectionFilter(long hDUT, Object type, Object result);
	static native int DUT_RT_getAiHomeAPILevelExt(long hDUT, Object result);

	static native String DUT_RT_getAllAPILevel(long hDUT, Object result);	
	static native String DUT_RT_getAllClientList(long hDUT, Object result);
	static native int DUT_RT_getAutoChannelSelDFS(long hDUT, Object result);
	static native String DUT_RT_getBandwidthMonitor(long hDUT, Object result);
	static native int DUT_RT_getBandwidthMonitorMode(long hDUT, Object result);
	static native int DUT_RT_getCNBoostModeEnable(long hDUT, Object result);
	static native int DUT_RT_getClientListONOFF(long hDUT, Object result);
	static native int DUT_RT_getConnDiagRemoteLog(long hDUT, Object flag, Object result);
	static native String DUT_RT_getCountryCode(long hDUT, Object result);
	static native String DUT_RT_getDDNSConfig(long hDUT, Object result);
	static native String DUT_RT_getDNSConfig(long hDUT, Object result);
	static native String DUT_RT_getDetectWanStatus(long hDUT, Object result, Object wanIndex);
	static native String DUT_RT_getDetectWanType(long hDUT, Object result, Object wanIndex);
	/**
	 * All five Object slots, including wanIndex, are filled with Long objects by
	 * RT_getDetectWanIPConfig.
	 */
	static native int DUT_RT_getDetectWanIPConfig(long hDUT, Object address, Object netmask, Object gateway, Object dynamicIP, Object wanIndex);
	static native String DUT_RT_getDeviceName(long hDUT, Object result);
	static native String DUT_RT_getEnableBandwidth160M(long hDUT, Object result);
	static native String DUT_RT_getEncryptWifiResult(long hDUT, Object result);
	static native String DUT_RT_getFTPService(long hDUT, Object result);
	static native int DUT_RT_getELinkModeStatus(long hDUT, Object mode, Object result);
	static native String DUT_RT_getGuestWireless(long hDUT, int unit, int subunit, Object result);
	static native String DUT_RT_getHighEfficiencyFrame(long hDUT, Object result);
	static native String DUT_RT_getHttpProtocol(long hDUT, Object result);
	static native String DUT_RT_getHttpWANAccess(long hDUT, Object result);
	static native String DUT_RT_getIFTTTPinCode(long hDUT, Object result);
	static native String DUT_RT_getLANIPTVMovistarConfig(long hDUT, int type, Object wanIndex, Object result);
	static native String DUT_RT_getLANIPTVConfig(long hDUT, Object result);
	static native String DUT_RT_getLANIPTVProfile(long hDUT, Object result);
	static native String DUT_RT_getLEDGScheme(long hDUT, Object result);
	static native String DUT_RT_getLabelMacAddr(long hDUT, Object result);
	static native String DUT_RT_getLanHwaddr(long hDUT, Object result);
	static native String DUT_RT_getLoginTokenInfo(long hDUT, Object result);
	static native String DUT_RT_getMacFilter(long hDUT, Object result);
	static native String DUT_RT_getMacFilterList(long hDUT, Object result);
	static native String DUT_RT_getMacFilterMode(long hDUT, Object result);
	static native String DUT_RT_getOAuthBindingStatus(long hDUT, Object type, Object result);
	static native String DUT_RT_getManuallyAssignIP(long hDUT, Object result, Object wanIndex);
	static native String DUT_RT_getModelname(long hDUT, Object result);
	static native String DUT_RT_getNVRAM(long hDUT, String key, Object result);
	static native String DUT_RT_getNotification(long hDUT, Object result);
	static native String DUT_RT_getOpenNATList(long hDUT, Object result, Object wanIndex);
	static native String DUT_RT_getOperationMode(long hDUT, Object mode, Object type);
	static native String DUT_RT_getParentalControl(long hDUT, Object result);
	static native String DUT_RT_getPortForward(long hDUT, Object result, Object wanIndex);
	static native int DUT_RT_getQoS(long hDUT, Object result, Object wanIndex);
	static native String DUT_RT_usbInfo(long hDUT, Object result);
	static native String DUT_RT_usbIsExist(long hDUT, Object result);
	static native String DUT_RT_getRCSupport(long hDUT, Object result);
	/**
	 * The last slot, labeled errMsg, gets the wrapper's length holder, and the String returned is
	 * what ends up in the caller's StringBuilder.
	 */
	static native String DUT_RT_getRemoteConnectionState(long hDUT, Object state, Object pmode, Object cmode, Object ipMatch, Object ipType, Object errMsg);
	static native String DUT_RT_getRepeaterConfig(long hDUT, Object result);
	static native String DUT_RT_getRoamingAssist(long hDUT, Object result);
	static native String DUT_RT_getSambaService(long hDUT, Object result);
	static native String DUT_RT_getSystemStatus(long hDUT, Object result);
	static native String DUT_RT_getTelnet(long hDUT, Object result);
	static native String DUT_RT_getTerritoryCode(long hDUT, Object result);
	static native String DUT_RT_getTimeZone(long hDUT, String authKey, Object result);
	static native String DUT_RT_getTimeZoneInfo(long hDUT, Object result);
	static native String DUT_RT_getUpTime(long hDUT, Object result);
	static native String DUT_RT_getVPNClientList(long hDUT, int type, Object result);
	static native String DUT_RT_getVPNIGConfig(long hDUT, Object segmentNo, Object result);
	static native String DUT_RT_getVPNIGPreShareKey(long hDUT, Object result);
	static native String DUT_RT_getVPNServ_IPSECClientList(long hDUT, Object result);	
	static native String DUT_RT_getVPNServ_IPSECProfile(long hDUT, Object result);
	static native String DUT_RT_getWakeOnLanList(long hDUT, Object result);
	static native String DUT_RT_getWanConfig(long hDUT, int wanIndex, Object result);
	static native int DUT_RT_getWanUpDown(long hDUT, int wanIndex, Object result);
	static native String DUT_RT_getWifiProbeStatus(long hDUT, Object result);

	static native String DUT_RT_getWirelessConfig(long hDUT, Object result);
	static native String DUT_RT_getWirelessCtrlChannel(long hDUT, Object result);
	static native int DUT_RT_getWirelessDFS(long hDUT, Object result);
	static native int DUT_RT_getWirelessGuardMode(long hDUT, Object result);
	static native String DUT_RT_getWirelessLinkRate(long hDUT, Object result);
	static native String DUT_RT_getWirelessLog(long hDUT, Object result);
	static native String DUT_RT_getWirelessOffSchedule(long hDUT, int unit, Object result);
	static native String DUT_RT_getWirelessTxPower(long hDUT, Object result);
	static native String DUT_RT_getWirelessWPS(long hDUT, Object result);
	static native int DUT_RT_getWirelessWPSStatus(long hDUT, Object result);
	static native String DUT_RT_getXSetting(long hDUT, Object result);
	static native String DUT_RT_linkInternetStatus(long hDUT, Object count);
	static native String DUT_RT_liveUpdate_CheckResult(long hDUT, Object result);
	static native int DUT_RT_liveUpdate_CheckSecurity(long hDUT, Object result);
	static native int DUT_RT_liveUpdate_CheckUpdate(long hDUT);
	static native int DUT_RT_liveUpdate_DoUpgrade(long hDUT);
	static native int DUT_RT_liveUpdate_SetFWPath(long hDUT, int type);
	static native String DUT_RT_securityAssessment(long hDUT, Object countMax);
	static native int DUT_RT_systemReboot(long hDUT);
	static native String DUT_RT_totalWanIf(long hDUT, Object result, Object index);
	static native String DUT_RT_totalWirelessIf(long hDUT, Object result, Object index);
	static native String DUT_RT_get_ASUS_EULA(long hDUT, Object result);
	static native String DUT_RT_get_TM_EULA(long hDUT, Object result);

	static native int DUT_RT_sendFeedbackMailToFRS(String mail);

	static native int DUT_RT_abortFileTransfer(long hDUT);
	static native int DUT_RT_activateVPNClient(long hDUT, int type, int index);
	/**
	 * pathID and enable are Java bytes, which are signed. A value above 127 has to be passed as
	 * its two's-complement negative, for example 200 as (byte) -56.
	 */
	static native int DUT_RT_addSmartSync(long hDUT, byte pathID, String filePath, String folderPath, byte enable, String listName);

	static native int DUT_RT_addVPNClient(long hDUT, String data);
	static native String DUT_RT_bwdpi_ClientList(long hDUT, Object result);
	static native String DUT_RT_checkAsusModel2Json(long hDUT, Object result);
	static native int DUT_RT_config_Download(long hDUT, String path, String callback);
	static native int DUT_RT_config_Upload(long hDUT, String path, String callback);
	static native int DUT_RT_deactivateVPNClient(long hDUT);	
	static native int DUT_RT_delNotification(long hDUT, String mac, String group);
	static native int DUT_RT_delSmartSync(long hDUT);
	static native int DUT_RT_delVPNClient(long hDUT, int type, int index);
	static native int DUT_RT_enableAiCloud(long hDUT, int api, int enable, String ntpServer, int timezone);	
	static native String DUT_RT_getChannelSpec(long hDUT, Object result);
	static native String DUT_RT_getChannelSpecListBCM(long hDUT, int unit, Object result);
	/**
	 * The byte array is the caller's own array, and the caller chooses its size. The width and
	 * height slots receive Long objects from RT_getClientListIcon.
	 */
	static native int DUT_RT_getClientListIcon(long hDUT, String mac, Object type, byte[] data, Object width, Object height);	
	static native String DUT_RT_getClientListName(long hDUT, Object result);
	static native int DUT_RT_getFeedbackLog_Download(long hDUT, String path, String callback);
	static native String DUT_RT_getMediaBridgeModeConfig(long hDUT, Object result);	
	static native String DUT_RT_getPPTPServer(long hDUT, Object state, Object mode, Object result);	
	static native String DUT_RT_getQOSMobileDevModeClientList(long hDUT, Object result);
	static native String DUT_RT_getQoSAdaptive(long hDUT, Object type, Object upload, Object download, Object result);	
	static native String DUT_RT_getQoSBandwidthLimiter(long hDUT, Object result);	
	static native String DUT_RT_getQoSROGFirstRuleList(long hDUT, Object result);
	static native String DUT_RT_getQoSTraditional(long hDUT, Object result);
	static native int DUT_RT_getQoSTraditionalBandwidth(long hDUT, Object upload, Object download);
	static native String DUT_RT_getRebootSchedule(long hDUT, Object result, Object mode);
	static native int DUT_RT_getServicePreSetQoS(long hDUT, String serviceName, Object qosType);
	static native int DUT_RT_getSmartSync(long hDUT, Object SMARTSYNC_INFO);
	static native String DUT_RT_getTrafficAnalyze(long hDUT, Object result);
	static native String DUT_RT_getTrafficStatistic(long hDUT, String mac, int type, int subIdx, Object result);
	static native int DUT_RT_getVPNServ_IKEV2CertFile(long hDUT, int certType, String path, String callback);
	static native String DUT_RT_getVPNServ_IPSECCertInfo(long hDUT, Object result);

	static native int DUT_RT_getVPNServ_ReNewIKEV2CertFile(long hDUT, int profile, String path, String callback);
	static native int DUT_RT_queryRestartServices(long hDUT, Object restartServices);
	static native int DUT_RT_restartService(long hDUT);

	static native int DUT_RT_setAiProtectionFilter(long hDUT, int type, String categories);
	static native int DUT_RT_setAuthChangeLoginAccount(long hDUT, String oldID, String oldPwd, String newID, String newPwd);
	static native int DUT_RT_setAutoChannelSelDFS(long hDUT, int enable);
	static native int DUT_RT_setBandwidthMonitorMode(long hDUT, int mode);

	static native int DUT_RT_setCNBoostModeEnable(long hDUT, int enable);
	static native int DUT_RT_setChangeLocationCode(long hDUT, String mac);
	static native int DUT_RT_setChannelSpec(long hDUT, int unit, String channelsJSON);
	static native int DUT_RT_setClientListIcon(long hDUT, String mac, int type, byte[] data, Object width);
	static native int DUT_RT_setClientListName(long hDUT, String mac);
	static native int DUT_RT_setConnDiagRemoteLog(long hDUT, int flag, int enable);
	static native int DUT_RT_setDDNSConfig(long hDUT, String path);
	static native int DUT_RT_setDNSConfig(long hDUT, String value);
	static native int DUT_RT_setDelClientData(long hDUT, String mac);
	static native int DUT_RT_setDiagnosticLog(long hDUT, String modelName);
	static native int DUT_RT_setDiagnosticLogOnce(long hDUT, String modelName);	
	static native int DUT_RT_setDDNSService(long hDUT, int enabled, String package_chksum);
	static native int DUT_RT_setELinkModeDisable(long hDUT);
	static native int DUT_RT_setEnableBandwidth160M(long hDUT, String status);
	static native int DUT_RT_setFTPService(long hDUT, String status);
	static native int DUT_RT_setFeedbackMail(long hDUT, String mac);
	static native int DUT_RT_setGuestWireless(long hDUT, int unit, int subunit, String profileJSON);

	static native int DUT_RT_setHighEfficiencyFrame(long hDUT, String frameJSON);
	static native int DUT_RT_setHttpProtocol(long hDUT, int flag, String pingTime);
	static native int DUT_RT_setHttpWANAccess(long hDUT, String enable);
	static native int DUT_RT_setLANIPTVMovistarConfig(long hDUT, int profile, int wanIndex, String enableJSON);
	static native int DUT_RT_setLANIPTVConfig(long hDUT, String enableJSON);
	static native int DUT_RT_setMacFilter(long hDUT, String policyJSON);
	static native int DUT_RT_setMacFilterList(long hDUT, String macJSON);
	static native int DUT_RT_setMacFilterMode(long hDUT, String modeJSON);
	static native int DUT_RT_setManuallyAssignIP(long hDUT, int wanIndex, String manualAssignIP);
	static native int DUT_RT_setMediaBridgeModeConfig(long hDUT, String wlanJSON);
	static native int DUT_RT_setNVRAM(long hDUT, String key, String value, long flag);
	static native int DUT_RT_setNotificationStatus(long hDUT, String mac, String group, int status);
	static native int DUT_RT_setOAuthBindingData(long hDUT, String code);
	static native int DUT_RT_setOpenNATList(long hDUT, int line, String appJSON);
	static native int DUT_RT_setOperationMode(long hDUT, int mode, String wlanJSON);
	static native int DUT_RT_setPPTPServer(long hDUT, int line, int mode, String sroot);
	static native int DUT_RT_setParentalControl(long hDUT, String wlanJSON);
	static native int DUT_RT_setPortForward(long hDUT, int wanIndex, String portForJSON);
	static native int DUT_RT_setQOSMobileDevModeClientList(long hDUT, String clientList);
	static native int DUT_RT_setQOSMobileGameModeClientList(long hDUT, String clientList);
	static native int DUT_RT_setQoS(long hDUT, int type, int wanIndex);
	static native int DUT_RT_setQoSAdaptive(long hDUT, int line, long upload, long download, String valueJSON);
	static native int DUT_RT_setQoSBandwidthLimiter(long hDUT, String upload_bandwidth);
	static native int DUT_RT_setQoSServiceROGFirst(long hDUT, String qosJSON, int mode);
	static native int DUT_RT_setQoSTraditional(long hDUT, String upload_bandwidth);
	static native int DUT_RT_setQoSTraditionalBandwidth(long hDUT, long upload, long download);
	static native int DUT_RT_setRebootSchedule(long hDUT, int line, String schedule);	
	static native int DUT_RT_setRoamingAssist(long hDUT, String policyJSON);
	static native int DUT_RT_setSambaService(long hDUT, String value);
	static native int DUT_RT_setSecurity(long hDUT, String signConf);
	static native int DUT_RT_setSmartConnect(long hDUT, int mode);
	static native int DUT_RT_setTelnet(long hDUT, String status);
	static native int DUT_RT_setTimeZoneInfo(long hDUT, String name);
	static native int DUT_RT_setTrafficAnalyze(long hDUT, String value);
	static native int DUT_RT_setVPNIGConfig(long hDUT, int line, String sroot);
	static native int DUT_RT_setVPNServ_IPSECClientList(long hDUT, String sroot);
	static native int DUT_RT_setWANRealIPReDetect(long hDUT);
	static native int DUT_RT_setWakeOnLanList(long hDUT, String sroot);
	static native int DUT_RT_setWanDHCP(long hDUT, int wanIndex, String hostName, String vendorId);
	static native int DUT_RT_setWanMACAddress(long hDUT, int wanIndex, String macAddress);
	static native int DUT_RT_setWanPPPoE(long hDUT, int wanIndex, String userName, String password);
	/**
	 * Eleven values follow the handle, matched by position only. RT_setWanPPTPL2TP forwards them
	 * in exactly this order, so any reordering must be made there and in the native code too.
	 */
	static native int DUT_RT_setWanPPTPL2TP(long hDUT, int wanIndex, String ipAddress, int type, String pptpOption, String hostName, String vpnServer, int dnsEnable, String dns1, String dns2, String userName, String password);
	static native int DUT_RT_setWanStaticIP(long hDUT, int wanIndex, String ipAddress, String mask, String gw, String dns1, String dns2);
	static native int DUT_RT_setWanType(long hDUT, int wanIndex, int type);
	static native int DUT_RT_setWanUpDown(long hDUT, int wanIndex, int enable);
	static native int DUT_RT_setWebdavService(long hDUT, int mode, int port, int cert);
	static native int DUT_RT_setWirelessConfig(long hDUT, String signConf); 
	static native int DUT_RT_setWirelessDFS(long hDUT, int enable);
	static native int DUT_RT_setWirelessGuardMode(long hDUT, int index);
	static native int DUT_RT_setWirelessOffSchedule(long hDUT, String schedule);
	static native int DUT_RT_setWirelessTxPower(long hDUT, String power);
	static native int DUT_RT_setWirelessWPS(long hDUT, String wpsMode);
	static native int DUT_RT_set_ASUS_EULA(long hDUT, String eulaJSON);
	static native int DUT_RT_set_TM_EULA(long hDUT, String eulaJSON);
	static native int DUT_RT_setupRepeater(long hDUT, String connSetup);
	static native int DUT_RT_startAPList(long hDUT);
	/**
	 * service_flag is a primitive long here, while RT_startSingleService accepts a Long and
	 * unboxes it.
	 */
	static native int DUT_RT_startSingleService(long hDUT, long service_flag);
	static native int DUT_RT_startWanDetect(long hDUT);
	static native int DUT_RT_startWirelessWPS(long hDUT, String wpsMode);

	static native int DUT_RT_syslog_Download(long hDUT, String path, String callback);	
	static native int DUT_RT_updateClientList(long hDUT);
	static native int DUT_RT_updateVPNClient(long hDUT, int line, int type, String srroot);
	/**
	 * The path comes before vpnType here, the reverse of the public RT_uploadOpenVPNProfile
	 * parameter order; the wrapper swaps them back.
	 */
	static native int DUT_RT_uploadOpenVPNProfile(long hDUT, String path, int vpnType);
	static native int DUT_RT_usbEject(long hDUT, String asusDevice);
	static native int DUT_RT_wol(long hDUT, String value);
	/**
	 * This is a separate native from DUT_RT_changeLoginAccount, though both take only the new ID
	 * and password.
	 */
	static native int DUT_changeLoginAccount(long hDUT, String newID, String newPwd);

	/**
	 * Returns the int the native side leaves in the holder, or -1 if it leaves it untouched. The
	 * text is appended, not assigned, so anything already in jsonBuf stays in front of it, and a
	 * null return appends the four characters null. The holder is built with new Integer because
	 * Integer.valueOf(-1) returns a shared cached instance, which a native write would change for
	 * every other user of -1.
	 */
	public int loginRemainingLockTime(StringBuilder jsonBuf) {
        // The native side writes the result code into the Integer passed to it.
        Integer jsonLength = new Integer(-1);
        // jsonBuf is used only after the native call returns, so a null jsonBuf still lets the
        // native request run before the NullPointerException.
        jsonBuf.append(DUTUtil_loginRemainingLockTime(hDUT, jsonLength));
        // Auto-unboxing turns the holder into the return value. It cannot be null, because it was
        // constructed at the start of this method.
        return jsonLength;
	}

	// AMAS
	public int AMAS_getCapLEDOnOff(Integer flag) {
		// The caller's Integer is itself the out-slot. Pass a freshly constructed one, because an
		// autoboxed small value such as Integer.valueOf(0) may be a cached instance shared across
		// the program.
		return DUT_AMAS_getCapLEDOnOff(hDUT, flag);
	}

	/**
	 * Uses the same holder-and-append steps as loginRemainingLockTime. A StringBuilder reused
	 * across calls keeps every earlier result in front of the new one, so call setLength(0) first
	 * when only the latest text is wanted.
	 */
	public int AMAS_getEthernetBackhaulConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AMAS_getEthernetBackhaulConfig(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Check the returned int against DUT_RESULT_SUCCESS before parsing what was appended; on
	 * failure the appended text may be empty or the word null.
	 */
	public int AMAS_getOnboardingInfo(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AMAS_getOnboardingInfo(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Same holder pattern; the only input is the handle, so a call before init passes 0.
	 */
	public int AMAS_getOnboardingList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AMAS_getOnboardingList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Same holder pattern. Polling this getter in a loop appends each reply to the same builder
	 * unless the caller clears it between calls.
	 */
	public int AMAS_getOnboardingStatus(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AMAS_getOnboardingStatus(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Same holder pattern; AMAS_setREBindingClientList is the matching setter and takes the list
	 * back as one String.
	 */
	public int AMAS_getREBindingClientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AMAS_getREBindingClientList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Same holder pattern; AMAS_setReModeConfig is the matching setter and takes a request String.
	 */
	public int AMAS_getReModeConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AMAS_getReModeConfig(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Same holder pattern; AMAS_setGrabReleaseNote is a separate call that takes a mac and a
	 * channel string.
	 */
	public int AMAS_getReleaseNote(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AMAS_getReleaseNote(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * No check is made in Java; nid, including null, reaches the native call exactly as passed.
	 */
	public int AMAS_onboardingForNewRE(String nid) {
		return DUT_AMAS_onboardingForNewRE(hDUT, nid);
	}

	/**
	 * Takes a primitive int, while the matching getter AMAS_getCapLEDOnOff takes an Integer
	 * holder.
	 */
	public int AMAS_setCapLEDOnOff(int flag) {
		return DUT_AMAS_setCapLEDOnOff(hDUT, flag);
	}

	public int AMAS_setEthernetBackhaulConfig(String lanList) {
		return DUT_AMAS_setEthernetBackhaulConfig(hDUT, lanList);
	}

	/**
	 * Both strings are forwarded unchanged; their format is whatever the native side parses.
	 */
	public int AMAS_setGrabReleaseNote(String mac, String channel) {
		return DUT_AMAS_setGrabReleaseNote(hDUT, mac, channel);
	}

	/**
	 * option, nid and main are forwarded in declared order, two ints around the node id.
	 */
	public int AMAS_setOnboardingRESelected(int option, String nid, int main) {
		return DUT_AMAS_setOnboardingRESelected(hDUT, option, nid, main);
	}

	public int AMAS_setREBindingClientList(String oList) {
		return DUT_AMAS_setREBindingClientList(hDUT, oList);
	}

	/**
	 * action is the only int among four values; mac, bssidList and band stay Strings and are
	 * forwarded in this order.
	 */
	public int AMAS_setREForceRoamingClient(String mac, String bssidList, int action, String band) {
		return DUT_AMAS_setREForceRoamingClient(hDUT, mac, bssidList, action, band);
	}

	public int AMAS_setREFuncConfig(String item, String status) {
		return DUT_AMAS_setREFuncConfig(hDUT, item, status);
	}

	/**
	 * type is an int between the two Strings item and value.
	 */
	public int AMAS_setRELEDConfig(String item, int type, String value) {
		return DUT_AMAS_setRELEDConfig(hDUT, item, type, value);
	}

	/**
	 * Identifies the node only by the nid string; this and the next two node calls share that
	 * form.
	 */
	public int AMAS_setREReboot(String nid) {
		return DUT_AMAS_setREReboot(hDUT, nid);
	}

	public int AMAS_setREReconnect(String nid) {
		return DUT_AMAS_setREReconnect(hDUT, nid);
	}

	/**
	 * The request String is forwarded unchanged; nothing here checks it.
	 */
	public int AMAS_setReModeConfig(String reqJSON) {
		return DUT_AMAS_setReModeConfig(hDUT, reqJSON);
	}

	public int AMAS_slaveResetToDefault(String nid) {
		return DUT_AMAS_slaveResetToDefault(hDUT, nid);
	}

	/**
	 * Sends nothing but the handle.
	 */
	public int AMAS_triggerOnboarding() {
		return DUT_AMAS_triggerOnboarding(hDUT);
	}

	// Amazon WSS
	public int AMAZON_getWSSEnable(Integer flag) {
		// Holder out-slot again; use a fresh Integer for each call.
		return DUT_AMAZON_getWSSEnable(hDUT, flag);
	}

	public int AMAZON_setWSSEnable(int flag) {
		// The primitive flag is forwarded unchanged.
		return DUT_AMAZON_setWSSEnable(hDUT, flag);
	}

	// AURA
	public int AURA_getLEDRGBState(StringBuilder jsonBuf) {
		// Same holder-and-append pattern as the AMAS getters.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AURA_getLEDRGBState(hDUT, jsonLength));
		return jsonLength;
	}

	public int AURA_setLEDEnable(int enable) {
		// An int switch, while the RGB state setter below takes a String.
		return DUT_AURA_setLEDEnable(hDUT, enable);
	}

	public int AURA_setLEDRGBState(String config) {
		// config goes through unchanged; AURA_getLEDRGBState gives back text in the same family.
		return DUT_AURA_setLEDRGBState(hDUT, config);
	}

	// AVS
	public int AVSLWA_getDeviceRegisterStatus(Integer result) {
		// The caller's Integer is the out-slot; the int returned is the native status, not the
		// registration status.
		return DUT_AVSLWA_getDeviceRegisterStatus(hDUT, result);
	}

	public int AVSLWA_setInitReStart() {
		// Sends only the handle.
		return DUT_AVSLWA_setInitReStart(hDUT);
	}

	public int AVSLWA_getAVSServiceReady(Integer result) {
		// Like the register-status getter: status in the return value, result in the caller's
		// holder.
		return DUT_AVSLWA_getAVSServiceReady(hDUT, result);
	}

	public int AVSLWA_getUserCode(StringBuilder jsonBuf) {
		// Holder-and-append; the returned int comes from the holder, not from the text's length.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AVSLWA_getUserCode(hDUT, jsonLength));
		return jsonLength;
	}

	public int AVSLWA_setAuthCode(String authCode) {
		// authCode is forwarded as given.
		return DUT_AVSLWA_setAuthCode(hDUT, authCode);
	}

	public int AVSLWA_setAccountDeRegister() {
		// Sends only the handle.
		return DUT_AVSLWA_setAccountDeRegister(hDUT);
	}

	public int AVSLWA_getAVSLanguageList(StringBuilder jsonBuf) {
		// Holder-and-append pattern.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AVSLWA_getAVSLanguageList(hDUT, jsonLength));
		return jsonLength;
	}

	public int AVSLWA_getWakeVoiceState(StringBuilder jsonBuf) {
		// Holder-and-append pattern; AVSLWA_setWakeVoiceState takes two ints instead.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AVSLWA_getWakeVoiceState(hDUT, jsonLength));
		return jsonLength;
	}

	public int AVSLWA_setWakeVoiceState(int type, int state) {
		// type and state are forwarded as two ints.
		return DUT_AVSLWA_setWakeVoiceState(hDUT, type, state);
	}

	/**
	 * Although named as a setter, it returns text too. language goes into the native slot labeled
	 * deviceMac, the reply is appended to jsonBuf, and the int comes from the holder.
	 */
	public int AVSLWA_setAVSLanguage(int type, String language, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AVSLWA_setAVSLanguage(hDUT, type, language, jsonLength));
		return jsonLength;
	}

	public int AVSLWA_getMetadata(StringBuilder jsonBuf) {
		// Holder-and-append pattern.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AVSLWA_getMetadata(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * control and clientMac fill the native slots labeled type and language, matched by position.
	 */
	public int AVSLWA_setPlayVoiceTips(int control, String clientMac) {
		return DUT_AVSLWA_setPlayVoiceTips(hDUT, control, clientMac);
	}

	public int AVSLWA_getDTSMode(StringBuilder jsonBuf) {
		// Holder-and-append pattern; AVSLWA_setDTSMode takes the mode back as an int.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AVSLWA_getDTSMode(hDUT, jsonLength));
		return jsonLength;
	}

	public int AVSLWA_setDTSMode(int mode) {
		return DUT_AVSLWA_setDTSMode(hDUT, mode);
	}

	public int AVSLWA_setLEDStatus(int light, int bright, int mode) {
		// Three ints forwarded in the order light, bright, mode, the same order the getter below
		// uses.
		return DUT_AVSLWA_setLEDStatus(hDUT, light, bright, mode);
	}

	/**
	 * Three separate out-slots. Passing one Integer object for two of them would make those slots
	 * share storage, so pass three distinct new objects.
	 */
	public int AVSLWA_getLEDStatus(Integer light, Integer bright, Integer mode) {
		return DUT_AVSLWA_getLEDStatus(hDUT, light, bright, mode);
	}

	public int AVSLWA_setSpotifyPlayback(int control) {
		// control is forwarded as an int.
		return DUT_AVSLWA_setSpotifyPlayback(hDUT, control);
	}

	public int AVSLWA_setSpotifyDisplayName(String value) {
		return DUT_AVSLWA_setSpotifyDisplayName(hDUT, value);
	}

	/**
	 * Holder-and-append pattern.
	 */
	public int AVSLWA_getSpotifyState(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_AVSLWA_getSpotifyState(hDUT, jsonLength));
		return jsonLength;
	}

	// Hive
	public int Hive_firmwareCheck() {
		// Returns only the native int and writes no text, unlike Hive_firmwareCheckStatus.
		return DUT_Hive_firmwareCheck(hDUT);
	}

	/**
	 * Holder-and-append pattern.
	 */
	public int Hive_firmwareCheckStatus(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_firmwareCheckStatus(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_firmwareUpgrade() {
		// Sends only the handle and returns the native int.
		return DUT_Hive_firmwareUpgrade(hDUT);
	}

	/**
	 * Holder-and-append pattern.
	 */
	public int Hive_firmwareUpgradeStatus(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_firmwareUpgradeStatus(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getAiMeshModeType(Integer result) {
		// result is the caller's out-slot; the return value is the native status.
		return DUT_Hive_getAiMeshModeType(hDUT, result);
	}

	/**
	 * Holder-and-append pattern, also used by each Hive getter that follows with only a builder
	 * parameter.
	 */
	public int Hive_getAllClientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getAllClientList(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getAth1Chan(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getAth1Chan(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getCapBackhaulBlock(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getCapBackhaulBlock(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getClientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getClientList(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getDeviceAlias(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getDeviceAlias(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getEthBackhaul(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getEthBackhaul(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getGroupId(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getGroupId(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * ledId is passed as an Integer object into an Object slot, so null reaches the native side.
	 * Hive_setLedSchedule takes a primitive int id instead.
	 */
	public int Hive_getLedSchedule(Integer ledId, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getLedSchedule(hDUT, ledId, jsonLength));
		return jsonLength;
	}

	/**
	 * Same split as the schedule getter: an Integer object here, a primitive int in the matching
	 * setter.
	 */
	public int Hive_getLedUserDefinition(Integer ledId, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getLedUserDefinition(hDUT, ledId, jsonLength));
		return jsonLength;
	}

	public int Hive_getNetworkTopology(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getNetworkTopology(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getUserPlace(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getUserPlace(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getWanPort(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getWanPort(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getWanStatus(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getWanStatus(hDUT, jsonLength));
		return jsonLength;
	}

	public int Hive_getWirelessClientFromNode(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_Hive_getWirelessClientFromNode(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * permission is forwarded as an int.
	 */
	public int Hive_guiAccessMechanism(int permission) {
		return DUT_Hive_guiAccessMechanism(hDUT, permission);
	}

	/**
	 * The String is passed into the native slot labeled nid.
	 */
	public int Hive_removeSlave(String mac) {
		return DUT_Hive_removeSlave(hDUT, mac);
	}

	public int Hive_setAth1Chan(String channel) {
		return DUT_Hive_setAth1Chan(hDUT, channel);
	}

	/**
	 * The String is forwarded into the native slot labeled setting.
	 */
	public int Hive_setCapBackhaulBlock(String json) {
		return DUT_Hive_setCapBackhaulBlock(hDUT, json);
	}

	public int Hive_setDeviceAlias(String alias) {
		return DUT_Hive_setDeviceAlias(hDUT, alias);
	}

	/**
	 * The String is passed into the native slot labeled groupid.
	 */
	public int Hive_setGroupId(String mac) {
		return DUT_Hive_setGroupId(hDUT, mac);
	}

	/**
	 * Takes a primitive int ledId, so unlike the getter it cannot pass null.
	 */
	public int Hive_setLedSchedule(int ledId, String json) {
		return DUT_Hive_setLedSchedule(hDUT, ledId, json);
	}

	public int Hive_setLedUserDefinition(int ledId, String json) {
		return DUT_Hive_setLedUserDefinition(hDUT, ledId, json);
	}

	public int Hive_setUserPlace(String place) {
		return DUT_Hive_setUserPlace(hDUT, place);
	}

	public int Hive_setWanPort(String json) {
		return DUT_Hive_setWanPort(hDUT, json);
	}

	// BlueCave
	public int BlueCave_getLEDBrightnessCtrl(StringBuilder jsonBuf) {
		// Holder-and-append pattern.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_BlueCave_getLEDBrightnessCtrl(hDUT, jsonLength));
		return jsonLength;
	}

	public int BlueCave_getWaveReady(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_BlueCave_getWaveReady(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * levelJSON goes into the native slot labeled level.
	 */
	public int BlueCave_setLEDBrightnessCtrl(String levelJSON) {
		return DUT_BlueCave_setLEDBrightnessCtrl(hDUT, levelJSON);
	}

	/**
	 * Forwarded unchanged, in the same form as RT_setWirelessConfig but to a different native.
	 */
	public int BlueCave_setWirelessConfig(String signConf) {
		return DUT_BlueCave_setWirelessConfig(hDUT, signConf);
	}

	// RT PLC
	public int RT_PLC_getPhyRate(StringBuilder jsonBuf) {
		// Holder-and-append pattern.
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_PLC_getPhyRate(hDUT, jsonLength));
		return jsonLength;
	}

	// RT
	public int RT_abortFileTransfer() {
		// Sends only the handle and returns the native status.
		return DUT_RT_abortFileTransfer(hDUT);
	}

	public int RT_activateVPNClient(int type, int index) {
		// type and index are the same pair that RT_delVPNClient takes.
		return DUT_RT_activateVPNClient(hDUT, type, index);
	}

	public int RT_addSmartSync(byte pathID, String filePath, String folderPath, byte enable, String listName) {
		// The byte arguments are signed in Java and are forwarded without conversion.
		return DUT_RT_addSmartSync(hDUT, pathID, filePath, folderPath, enable, listName);
	}

	public int RT_addVPNClient(String data) {
		return DUT_RT_addVPNClient(hDUT, data);
	}

	/**
	 * Holder-and-append pattern.
	 */
	public int RT_bwdpi_ClientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_bwdpi_ClientList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * The return value is the native status; the caller's Integer holds the result.
	 */
	public int RT_bwdpi_Status(Integer result) {
		return DUT_RT_bwdpi_Status(hDUT, result);
	}

	public int RT_changeLoginAccount(String newID, String newPwd) {
		return DUT_RT_changeLoginAccount(hDUT, newID, newPwd);
	}

	/**
	 * An int-holder form; RT_checkAsusModel2Json gives the same check back as appended text.
	 */
	public int RT_checkAsusModel(Integer result) {
		return DUT_RT_checkAsusModel(hDUT, result);
	}

	public int RT_checkAsusModel2Json(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_checkAsusModel2Json(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_cleanAllOffLineClientList() {
		return DUT_RT_cleanAllOffLineClientList(hDUT);
	}

	public int RT_cleanOAuthBinding() {
		return DUT_RT_cleanOAuthBinding(hDUT);
	}

	/**
	 * mac is forwarded unchanged; no format check is made in Java.
	 */
	public int RT_cleanSingleOffLineClientList(String mac) {
		return DUT_RT_cleanSingleOffLineClientList(hDUT, mac);
	}

	public int RT_clearClientListIcon(String mac) {
		return DUT_RT_clearClientListIcon(hDUT, mac);
	}

	public int RT_clearVPNClientList(int type) {
		return DUT_RT_clearVPNClientList(hDUT, type);
	}

	/**
	 * Holder-and-append pattern.
	 */
	public int RT_clientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_clientList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * The listener is stored in a static field before the native call, so it is in place if the
	 * native side reports progress during the transfer. It replaces any listener any instance
	 * stored before. A null listener clears the field and sends a null method name. The name sent
	 * points to the private bridge onConfigDownloadProgress, which forwards to the public
	 * onConfigDownloadPorgress.
	 */
	public int RT_config_Download(String path, OnConfigDownloadProgressListener l) {
		mOnConfigDownloadProgressListener = l;
		return DUT_RT_config_Download(hDUT, path, l == null ? null : "onConfigDownloadProgress");
	}

	/**
	 * Same static-field steps as the download wrapper, but the name sent matches the public
	 * onConfigUploadProgress directly, with no bridge.
	 */
	public int RT_config_Upload(String path, OnConfigUploadProgressListener l) {
		mOnConfigUploadProgressListener = l;
		return DUT_RT_config_Upload(hDUT, path, l == null ? null : "onConfigUploadProgress");
	}

	public int RT_deactivateVPNClient() {
		return DUT_RT_deactivateVPNClient(hDUT);
	}

	public int RT_delNotification(String mac, String group) {
		return DUT_RT_delNotification(hDUT, mac, group);
	}

	public int RT_delSmartSync() {
		return DUT_RT_delSmartSync(hDUT);
	}

	/**
	 * The same type and index pair as RT_activateVPNClient.
	 */
	public int RT_delVPNClient(int type, int index) {
		return DUT_RT_delVPNClient(hDUT, type, index);
	}

	/**
	 * Holder-and-append pattern.
	 */
	public int RT_dhcpLeaseList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_dhcpLeaseList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Four values forwarded in order; timezone is a plain int and ntpServer a String, neither
	 * checked.
	 */
	public int RT_enableAiCloud(int api, int enable, String ntpServer, int timezone) {
		return DUT_RT_enableAiCloud(hDUT, api, enable, ntpServer, timezone);
	}

	/**
	 * The int goes into the native slot labeled enable.
	 */
	public int RT_enableClientList(int mode) {
		return DUT_RT_enableClientList(hDUT, mode);
	}

	/**
	 * The int goes into the native slot labeled enable.
	 */
	public int RT_enableDownloadMaster(int set) {
		return DUT_RT_enableDownloadMaster(hDUT, set);
	}
	
	public int RT_enableXSetting() {
		return DUT_RT_enableXSetting(hDUT);
	}

	/**
	 * Sends only the handle.
	 */
	public int RT_factoryDefault() {
		return DUT_RT_factoryDefault(hDUT);
	}

	public int RT_firmwareExtNumber(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_firmwareExtNumber(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_firmwareInfo(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_firmwareInfo(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Stores the listener in the static firmware field before the native call and sends
	 * "onFirmwareUploadProgress", the name of the public forwarder, or null when l is null. mode
	 * is forwarded between path and name.
	 */
	public int RT_firmwareUpgrade(String path, int mode, OnFirmwareUploadProgressListener l) {
		mOnFirmwareUploadProgressListener = l;
		return DUT_RT_firmwareUpgrade(hDUT, path, mode, l == null ? null : "onFirmwareUploadProgress");
	}
	
	public int RT_fixLanIPconfict() {
		return DUT_RT_fixLanIPconfict(hDUT);
	}

	/**
	 * Holder-and-append pattern, separate from getAPList, which fills an ArrayList.
	 */
	public int RT_getAPList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getAPList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Instance form using the handle; the static RT_getAiHomeAPILevel takes name, state, idx and
	 * flag instead.
	 */
	public int RT_getAiHomeAPILevelExt(Integer apiLevel) {
		return DUT_RT_getAiHomeAPILevelExt(hDUT, apiLevel);
	}

	/**
	 * Two holders go in, the caller's type and the length holder, in that order.
	 */
	public int RT_getAiProtectionFilter(Integer type, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getAiProtectionFilter(hDUT, type, jsonLength));
		return jsonLength;
	}

	public int RT_getAiProtectionIPSReport(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getAiProtectionIPSReport(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getAllAPILevel(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getAllAPILevel(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getAllClientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getAllClientList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * result is an out-slot; use a fresh Integer.
	 */
	public int RT_getAutoChannelSelDFS(Integer result) {
		return DUT_RT_getAutoChannelSelDFS(hDUT, result);
	}

	public int RT_getBandwidthMonitor(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getBandwidthMonitor(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * mode is an Integer out-slot; RT_setBandwidthMonitorMode takes a plain int.
	 */
	public int RT_getBandwidthMonitorMode(Integer mode) {
		return DUT_RT_getBandwidthMonitorMode(hDUT, mode);
	}

	public int RT_getCNBoostModeEnable(Integer enable) {
		return DUT_RT_getCNBoostModeEnable(hDUT, enable);
	}

	public int RT_getChannelSpec(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getChannelSpec(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * unit is a primitive int forwarded before the length holder.
	 */
	public int RT_getChannelSpecListBCM(int unit, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getChannelSpecListBCM(hDUT, unit, jsonLength));
		return jsonLength;
	}

	/**
	 * type, width and height are out-slot objects, and data is the caller's array with a size the
	 * caller chooses. Pass distinct new Integer and Long objects so no two slots share one cached
	 * instance.
	 */
	public int RT_getClientListIcon(String mac, Integer type, byte[] data, Long width, Long height) {
		return DUT_RT_getClientListIcon(hDUT, mac, type, data, width, height);
	}

	public int RT_getClientListName(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getClientListName(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * result is an out-slot; RT_enableClientList is the matching setter.
	 */
	public int RT_getClientListONOFF(Integer result) {
		return DUT_RT_getClientListONOFF(hDUT, result);
	}

	/**
	 * tarTime fills the native slot labeled result, and flag the slot labeled flag.
	 */
	public int RT_getConnDiagRemoteLog(Integer flag, Integer tarTime) {
		return DUT_RT_getConnDiagRemoteLog(hDUT, flag, tarTime);
	}

	public int RT_getCountryCode(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getCountryCode(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getDDNSConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getDDNSConfig(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getDNSConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getDNSConfig(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Five Long holders, with wanIndex among them. Here wanIndex is a Long, while most other
	 * wanIndex parameters are Integer or int.
	 */
	public int RT_getDetectWanIPConfig(Long address, Long netmask, Long gateway, Long dynamicIP, Long wanIndex) {
		return DUT_RT_getDetectWanIPConfig(hDUT, address, netmask, gateway, dynamicIP, wanIndex);
	}

	/**
	 * status fills the native slot labeled result, and the length holder fills the slot labeled
	 * wanIndex. The int returned is read from that second holder.
	 */
	public int RT_getDetectWanStatus(Integer status, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getDetectWanStatus(hDUT, status, jsonLength));
		return jsonLength;
	}

	/**
	 * Same slot mapping as RT_getDetectWanStatus: type goes to result, the holder to wanIndex.
	 */
	public int RT_getDetectWanType(Integer type, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getDetectWanType(hDUT, type, jsonLength));
		return jsonLength;
	}

	public int RT_getDeviceName(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getDeviceName(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Two Integer out-slots, mode then result.
	 */
	public int RT_getELinkModeStatus(Integer mode, Integer result) {
		return DUT_RT_getELinkModeStatus(hDUT, mode, result);
	}

	public int RT_getEnableBandwidth160M(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getEnableBandwidth160M(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getEncryptWifiResult(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getEncryptWifiResult(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getFTPService(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getFTPService(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Stores the listener in the static feedback-log field before the call and sends the name of
	 * the public forwarder, or null when l is null.
	 */
	public int RT_getFeedbackLog_Download(String path, OnFeedbackLogDownloadProgressListener l) {
		mOnFeedbackLogDownloadProgressListener = l;
		return DUT_RT_getFeedbackLog_Download(hDUT, path, l == null ? null : "onFeedbackLogDownloadProgress");
	}

	/**
	 * unit and subunit are primitives; RT_setGuestWireless takes the same pair plus a JSON String.
	 */
	public int RT_getGuestWireless(int unit, int subunit, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getGuestWireless(hDUT, unit, subunit, jsonLength));
		return jsonLength;
	}

	public int RT_getHighEfficiencyFrame(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getHighEfficiencyFrame(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getHttpProtocol(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getHttpProtocol(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getHttpWANAccess(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getHttpWANAccess(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getIFTTTPinCode(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getIFTTTPinCode(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getLANIPTVConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getLANIPTVConfig(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * wanIndex is passed as an Integer object here, so null is allowed.
	 * RT_setLANIPTVMovistarConfig unboxes its Integer wanIndex, so null there throws
	 * NullPointerException before any native call.
	 */
	public int RT_getLANIPTVMovistarConfig(int type, Integer wanIndex, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getLANIPTVMovistarConfig(hDUT, type, wanIndex, jsonLength));
		return jsonLength;
	}

	public int RT_getLANIPTVProfile(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getLANIPTVProfile(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getLEDGScheme(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getLEDGScheme(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getLabelMacAddr(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getLabelMacAddr(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getLanHwaddr(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getLanHwaddr(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getLoginTokenInfo(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getLoginTokenInfo(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getMacFilter(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getMacFilter(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getMacFilterList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getMacFilterList(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getMacFilterMode(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getMacFilterMode(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * The caller's wanIndex fills the native slot labeled result, and the length holder fills the
	 * slot labeled wanIndex.
	 */
	public int RT_getManuallyAssignIP(Integer wanIndex, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getManuallyAssignIP(hDUT, wanIndex, jsonLength));
		return jsonLength;
	}

	public int RT_getMediaBridgeModeConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getMediaBridgeModeConfig(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getModelname(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getModelname(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * key is forwarded as it is; RT_setNVRAM takes the same key plus a value and a long flag.
	 */
	public int RT_getNVRAM(String key, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getNVRAM(hDUT, key, jsonLength));
		return jsonLength;
	}

	public int RT_getNotification(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getNotification(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * status goes into the native slot labeled type, and the length holder into the slot labeled
	 * result.
	 */
	public int RT_getOAuthBindingStatus(Integer status, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getOAuthBindingStatus(hDUT, status, jsonLength));
		return jsonLength;
	}

	/**
	 * Same mapping as RT_getManuallyAssignIP: wanIndex goes to the result slot, the holder to the
	 * wanIndex slot.
	 */
	public int RT_getOpenNATList(Integer wanIndex, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getOpenNATList(hDUT, wanIndex, jsonLength));
		return jsonLength;
	}

	/**
	 * mode goes into the mode slot, and the length holder into the slot labeled type.
	 */
	public int RT_getOperationMode(Integer mode, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getOperationMode(hDUT, mode, jsonLength));
		return jsonLength;
	}

	/**
	 * state and mode are out-slots ahead of the length holder.
	 */
	public int RT_getPPTPServer(Integer state, Integer mode, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getPPTPServer(hDUT, state, mode, jsonLength));
		return jsonLength;
	}

	public int RT_getParentalControl(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getParentalControl(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Same slot mapping as RT_getOpenNATList.
	 */
	public int RT_getPortForward(Integer wanIndex, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getPortForward(hDUT, wanIndex, jsonLength));
		return jsonLength;
	}

	public int RT_getQOSMobileDevModeClientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getQOSMobileDevModeClientList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * No text is returned; both arguments are out-slots and should be distinct Integer objects.
	 * RT_setQoS takes the same pair as ints.
	 */
	public int RT_getQoS(Integer type, Integer wanIndex) {
		return DUT_RT_getQoS(hDUT, type, wanIndex);
	}

	/**
	 * An Integer and two Long holders come before the length holder. RT_setQoSAdaptive takes
	 * upload and download as primitive longs.
	 */
	public int RT_getQoSAdaptive(Integer type, Long upload, Long download, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getQoSAdaptive(hDUT, type, upload, download, jsonLength));
		return jsonLength;
	}

	public int RT_getQoSBandwidthLimiter(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getQoSBandwidthLimiter(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getQoSROGFirstRuleList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getQoSROGFirstRuleList(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getQoSTraditional(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getQoSTraditional(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Two Long out-slots; the matching setter takes primitive longs.
	 */
	public int RT_getQoSTraditionalBandwidth(Long upload, Long download) {
		return DUT_RT_getQoSTraditionalBandwidth(hDUT, upload, download);
	}

	public int RT_getRCSupport(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getRCSupport(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * enable fills the native slot labeled result, and the length holder fills the slot labeled
	 * mode.
	 */
	public int RT_getRebootSchedule(Integer enable, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getRebootSchedule(hDUT, enable, jsonLength));
		return jsonLength;
	}

	/**
	 * Five Integer out-slots, each of which should be a separate new object. The length holder
	 * fills the last slot, labeled errMsg.
	 */
	public int RT_getRemoteConnectionState(Integer state, Integer pmode, Integer cmode, Integer ipMatch, Integer ipType, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getRemoteConnectionState(hDUT, state, pmode, cmode, ipMatch, ipType, jsonLength));
		return jsonLength;
	}

	public int RT_getRepeaterConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getRepeaterConfig(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getRoamingAssist(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getRoamingAssist(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getSambaService(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getSambaService(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * serviceName is forwarded; qosType is the caller's out-slot.
	 */
	public int RT_getServicePreSetQoS(String serviceName, Integer qosType) {
		return DUT_RT_getServicePreSetQoS(hDUT, serviceName, qosType);
	}

	/**
	 * The info object is passed as it is into the Object slot.
	 */
	public int RT_getSmartSync(SMARTSYNC_INFO info) {
		return DUT_RT_getSmartSync(hDUT, info);
	}

	public int RT_getSystemStatus(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getSystemStatus(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getTelnet(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getTelnet(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getTerritoryCode(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getTerritoryCode(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * authKey is forwarded ahead of the length holder.
	 */
	public int RT_getTimeZone(String authKey, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getTimeZone(hDUT, authKey, jsonLength));
		return jsonLength;
	}

	public int RT_getTimeZoneInfo(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getTimeZoneInfo(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getTrafficAnalyze(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getTrafficAnalyze(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * mac, type and subIdx are forwarded in order before the length holder.
	 */
	public int RT_getTrafficStatistic(String mac, int type, int subIdx, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getTrafficStatistic(hDUT, mac, type, subIdx, jsonLength));
		return jsonLength;
	}

	public int RT_getUpTime(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getUpTime(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * type is a primitive; RT_clearVPNClientList takes the same int.
	 */
	public int RT_getVPNClientList(int type, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getVPNClientList(hDUT, type, jsonLength));
		return jsonLength;
	}

	/**
	 * segmentNo is an Integer object passed into an Object slot.
	 */
	public int RT_getVPNIGConfig(Integer segmentNo, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getVPNIGConfig(hDUT, segmentNo, jsonLength));
		return jsonLength;
	}

	public int RT_getVPNIGPreShareKey(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getVPNIGPreShareKey(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Reuses the config-download listener field and the bridge name "onConfigDownloadProgress". It
	 * replaces whatever RT_config_Download stored, and its progress reaches an
	 * OnConfigDownloadProgressListener.
	 */
	public int RT_getVPNServ_IKEV2CertFile(int certType, String path, OnConfigDownloadProgressListener l) {
		mOnConfigDownloadProgressListener = l;
		return DUT_RT_getVPNServ_IKEV2CertFile(hDUT, certType, path, l == null ? null : "onConfigDownloadProgress");
	}

	public int RT_getVPNServ_IPSECCertInfo(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getVPNServ_IPSECCertInfo(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getVPNServ_IPSECClientList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getVPNServ_IPSECClientList(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getVPNServ_IPSECProfile(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getVPNServ_IPSECProfile(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * Shares the same listener field and bridge name as the other config and certificate
	 * downloads; profile is an int.
	 */
	public int RT_getVPNServ_ReNewIKEV2CertFile(int profile, String path, OnConfigDownloadProgressListener l) {
		mOnConfigDownloadProgressListener = l;
		return DUT_RT_getVPNServ_ReNewIKEV2CertFile(hDUT, profile, path, l == null ? null : "onConfigDownloadProgress");
	}

	public int RT_getWakeOnLanList(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWakeOnLanList(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * wanIndex is a primitive here, unlike the Integer wanIndex of several getters above.
	 */
	public int RT_getWanConfig(int wanIndex, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWanConfig(hDUT, wanIndex, jsonLength));
		return jsonLength;
	}

	/**
	 * wanIndex is a primitive and result is the out-slot; RT_setWanUpDown takes an int enable.
	 */
	public int RT_getWanUpDown(int wanIndex, Integer result) {
		return DUT_RT_getWanUpDown(hDUT, wanIndex, result);
	}

	public int RT_getWifiProbeStatus(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWifiProbeStatus(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getWirelessConfig(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWirelessConfig(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getWirelessCtrlChannel(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWirelessCtrlChannel(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * result is an out-slot; RT_setWirelessDFS is the matching setter.
	 */
	public int RT_getWirelessDFS(Integer result) {
		return DUT_RT_getWirelessDFS(hDUT, result);
	}

	public int RT_getWirelessGuardMode(Integer result) {
		return DUT_RT_getWirelessGuardMode(hDUT, result);
	}

	public int RT_getWirelessLinkRate(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWirelessLinkRate(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getWirelessLog(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWirelessLog(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * unit appears only in the getter; RT_setWirelessOffSchedule takes just a schedule String.
	 */
	public int RT_getWirelessOffSchedule(int unit, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWirelessOffSchedule(hDUT, unit, jsonLength));
		return jsonLength;
	}

	public int RT_getWirelessTxPower(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWirelessTxPower(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_getWirelessWPS(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getWirelessWPS(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * result is an out-slot; the return value is the native status.
	 */
	public int RT_getWirelessWPSStatus(Integer result) {
		return DUT_RT_getWirelessWPSStatus(hDUT, result);
	}

	public int RT_getXSetting(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_getXSetting(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_get_ASUS_EULA(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_get_ASUS_EULA(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_get_TM_EULA(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_get_TM_EULA(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * The length holder goes into the native slot labeled count.
	 */
	public int RT_linkInternetStatus(StringBuilder jsonBuf) {
        Integer jsonLength = new Integer(-1);
        jsonBuf.append(DUT_RT_linkInternetStatus(hDUT, jsonLength));
        return jsonLength;
	}

	public int RT_liveUpdate_CheckResult(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_liveUpdate_CheckResult(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * result is an out-slot.
	 */
	public int RT_liveUpdate_CheckSecurity(Integer result) {
		return DUT_RT_liveUpdate_CheckSecurity(hDUT, result);
	}

	/**
	 * Sends only the handle and returns the native status.
	 */
	public int RT_liveUpdate_CheckUpdate() {
		return DUT_RT_liveUpdate_CheckUpdate(hDUT);
	}

	public int RT_liveUpdate_DoUpgrade() {
		return DUT_RT_liveUpdate_DoUpgrade(hDUT);
	}

	public int RT_liveUpdate_GetReleaseNote(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_liveUpdate_GetReleaseNote(hDUT, jsonLength));
		return jsonLength;
	}

	/**
	 * type is forwarded as an int.
	 */
	public int RT_liveUpdate_SetFWPath(int type) {
		return DUT_RT_liveUpdate_SetFWPath(hDUT, type);
	}

	/**
	 * A Long out-slot; use a fresh Long so no cached instance is shared.
	 */
	public int RT_queryRestartServices(Long restartServices) {
		return DUT_RT_queryRestartServices(hDUT, restartServices);
	}

	public int RT_restartService() {
		return DUT_RT_restartService(hDUT);
	}

	/**
	 * The length holder goes into the native slot labeled countMax.
	 */
	public int RT_securityAssessment(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_securityAssessment(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_setAiProtectionFilter(int type, String categories) {
		return DUT_RT_setAiProtectionFilter(hDUT, type, categories);
	}

	/**
	 * Takes the old and the new credentials in that order. RT_changeLoginAccount and
	 * changeLoginAccount take only the new pair and call different natives.
	 */
	public int RT_setAuthChangeLoginAccount(String oldID, String oldPwd, String newID, String newPwd) {
		return DUT_RT_setAuthChangeLoginAccount(hDUT, oldID, oldPwd, newID, newPwd);
	}

	public int RT_setAutoChannelSelDFS(int enable) {
		return DUT_RT_setAutoChannelSelDFS(hDUT, enable);
	}

	public int RT_setBandwidthMonitorMode(int mode) {
		return DUT_RT_setBandwidthMonitorMode(hDUT, mode);
	}

	public int RT_setCNBoostModeEnable(int enable) {
		return DUT_RT_setCNBoostModeEnable(hDUT, enable);
	}

	/**
	 * code goes into the native slot labeled mac.
	 */
	public int RT_setChangeLocationCode(String code) {
		return DUT_RT_setChangeLocationCode(hDUT, code);
	}

	public int RT_setChannelSpec(int unit, String channelsJSON) {
		return DUT_RT_setChannelSpec(hDUT, unit, channelsJSON);
	}

	/**
	 * length is a Long object passed into the native Object slot labeled width, so no unboxing
	 * happens and null gets through.
	 */
	public int RT_setClientListIcon(String mac, int type, byte[] data, Long length) {
		return DUT_RT_setClientListIcon(hDUT, mac, type, data, length);
	}

	/**
	 * The String goes into the native slot labeled mac.
	 */
	public int RT_setClientListName(String json) {
		return DUT_RT_setClientListName(hDUT, json);
	}

	public int RT_setConnDiagRemoteLog(int flag, int enable) {
		return DUT_RT_setConnDiagRemoteLog(hDUT, flag, enable);
	}

	/**
	 * The String goes into the native slot labeled path.
	 */
	public int RT_setDDNSConfig(String json) {
		return DUT_RT_setDDNSConfig(hDUT, json);
	}

	/**
	 * true becomes 1 and false becomes 0, and config goes into the native slot labeled
	 * package_chksum.
	 */
	public int RT_setDDNSService(boolean enable, String config) {
		return DUT_RT_setDDNSService(hDUT, enable ? 1 : 0, config);
	}

	public int RT_setDNSConfig(String json) {
		return DUT_RT_setDNSConfig(hDUT, json);
	}

	public int RT_setDelClientData(String mac) {
		return DUT_RT_setDelClientData(hDUT, mac);
	}

	/**
	 * The String goes into the native slot labeled modelName; RT_setDiagnosticLogOnce calls a
	 * separate native in the same way.
	 */
	public int RT_setDiagnosticLog(String json) {
		return DUT_RT_setDiagnosticLog(hDUT, json);
	}

	public int RT_setDiagnosticLogOnce(String json) {
		return DUT_RT_setDiagnosticLogOnce(hDUT, json);
	}

	public int RT_setELinkModeDisable() {
		return DUT_RT_setELinkModeDisable(hDUT);
	}

	public int RT_setEnableBandwidth160M(String status) {
		return DUT_RT_setEnableBandwidth160M(hDUT, status);
	}

	public int RT_setFTPService(String status) {
		return DUT_RT_setFTPService(hDUT, status);
	}

	/**
	 * The String goes into the native slot labeled mac.
	 */
	public int RT_setFeedbackMail(String json) {
		return DUT_RT_setFeedbackMail(hDUT, json);
	}

	public int RT_setGuestWireless(int unit, int subunit, String profileJSON) {
		return DUT_RT_setGuestWireless(hDUT, unit, subunit, profileJSON);
	}

	public int RT_setHighEfficiencyFrame(String frameJSON) {
		return DUT_RT_setHighEfficiencyFrame(hDUT, frameJSON);
	}
	
	/**
	 * loginExt and authKey fill the native slots labeled flag and pingTime, matched by position.
	 */
	public int RT_setHttpProtocol(int loginExt, String authKey) {
		return DUT_RT_setHttpProtocol(hDUT, loginExt, authKey);
	}

	public int RT_setHttpWANAccess(String enable) {
		return DUT_RT_setHttpWANAccess(hDUT, enable);
	}

	public int RT_setLANIPTVConfig(String enableJSON) {
		return DUT_RT_setLANIPTVConfig(hDUT, enableJSON);
	}

	/**
	 * wanIndex is unboxed to int for the native call, so a null Integer throws
	 * NullPointerException before anything is sent.
	 */
	public int RT_setLANIPTVMovistarConfig(int profile, Integer wanIndex, String enableJSON) {
		return DUT_RT_setLANIPTVMovistarConfig(hDUT, profile, wanIndex, enableJSON);
	}

	public int RT_setMacFilter(String policyJSON) {
		return DUT_RT_setMacFilter(hDUT, policyJSON);
	}

	public int RT_setMacFilterList(String macJSON) {
		return DUT_RT_setMacFilterList(hDUT, macJSON);
	}

	public int RT_setMacFilterMode(String modeJSON) {
		return DUT_RT_setMacFilterMode(hDUT, modeJSON);
	}

	public int RT_setManuallyAssignIP(int wanIndex, String manualAssignIP) {
		return DUT_RT_setManuallyAssignIP(hDUT, wanIndex, manualAssignIP);
	}

	public int RT_setMediaBridgeModeConfig(String wlanJSON) {
		return DUT_RT_setMediaBridgeModeConfig(hDUT, wlanJSON);
	}

	/**
	 * flag is a long and is forwarded unchanged alongside the key and value.
	 */
	public int RT_setNVRAM(String key, String value, long flag) {
		return DUT_RT_setNVRAM(hDUT, key, value, flag);
	}

	public int RT_setNotificationStatus(String mac, String group, int status) {
		return DUT_RT_setNotificationStatus(hDUT, mac, group, status);
	}

	public int RT_setOAuthBindingData(String code) {
		return DUT_RT_setOAuthBindingData(hDUT, code);
	}

	/**
	 * line is the int that comes first; the getter takes an Integer wanIndex instead.
	 */
	public int RT_setOpenNATList(int line, String appJSON) {
		return DUT_RT_setOpenNATList(hDUT, line, appJSON);
	}

	public int RT_setOperationMode(int mode, String wlanJSON) {
		return DUT_RT_setOperationMode(hDUT, mode, wlanJSON);
	}

	/**
	 * json goes into the native slot labeled sroot.
	 */
	public int RT_setPPTPServer(int line, int mode, String json) {
		return DUT_RT_setPPTPServer(hDUT, line, mode, json);
	}

	public int RT_setParentalControl(String json) {
		return DUT_RT_setParentalControl(hDUT, json);
	}

	public int RT_setPortForward(int wanIndex, String portForJSON) {
		return DUT_RT_setPortForward(hDUT, wanIndex, portForJSON);
	}

	public int RT_setQOSMobileDevModeClientList(String clientList) {
		return DUT_RT_setQOSMobileDevModeClientList(hDUT, clientList);
	}

	public int RT_setQOSMobileGameModeClientList(String clientList) {
		return DUT_RT_setQOSMobileGameModeClientList(hDUT, clientList);
	}

	public int RT_setQoS(int type, int wanIndex) {
		return DUT_RT_setQoS(hDUT, type, wanIndex);
	}

	/**
	 * upload and download are primitive longs here, while the getter uses Long holders.
	 */
	public int RT_setQoSAdaptive(int line, long upload, long download, String valueJSON) {
		return DUT_RT_setQoSAdaptive(hDUT, line, upload, download, valueJSON);
	}

	public int RT_setQoSBandwidthLimiter(String json) {
		return DUT_RT_setQoSBandwidthLimiter(hDUT, json);
	}

	public int RT_setQoSServiceROGFirst(String qosJSON, int mode) {
		return DUT_RT_setQoSServiceROGFirst(hDUT, qosJSON, mode);
	}

	public int RT_setQoSTraditional(String json) {
		return DUT_RT_setQoSTraditional(hDUT, json);
	}

	/**
	 * Primitive longs are forwarded as given.
	 */
	public int RT_setQoSTraditionalBandwidth(long upload, long download) {
		return DUT_RT_setQoSTraditionalBandwidth(hDUT, upload, download);
	}

	/**
	 * line comes before the schedule String.
	 */
	public int RT_setRebootSchedule(int line, String schedule) {
		return DUT_RT_setRebootSchedule(hDUT, line, schedule);
	}

	public int RT_setRoamingAssist(String policyJSON) {
		return DUT_RT_setRoamingAssist(hDUT, policyJSON);
	}

	public int RT_setSambaService(String value) {
		return DUT_RT_setSambaService(hDUT, value);
	}

	public int RT_setSecurity(String signConf) {
		return DUT_RT_setSecurity(hDUT, signConf);
	}

	public int RT_setSmartConnect(int mode) {
		return DUT_RT_setSmartConnect(hDUT, mode);
	}

	public int RT_setTelnet(String status) {
		return DUT_RT_setTelnet(hDUT, status);
	}

	public int RT_setTimeZoneInfo(String name) {
		return DUT_RT_setTimeZoneInfo(hDUT, name);
	}

	public int RT_setTrafficAnalyze(String value) {
		return DUT_RT_setTrafficAnalyze(hDUT, value);
	}

	public int RT_setVPNIGConfig(int line, String json) {
		return DUT_RT_setVPNIGConfig(hDUT, line, json);
	}

	public int RT_setVPNServ_IPSECClientList(String json) {
		return DUT_RT_setVPNServ_IPSECClientList(hDUT, json);
	}

	/**
	 * Sends only the handle.
	 */
	public int RT_setWANRealIPReDetect() {
		return DUT_RT_setWANRealIPReDetect(hDUT);
	}

	public int RT_setWakeOnLanList(String json) {
		return DUT_RT_setWakeOnLanList(hDUT, json);
	}

	/**
	 * hostName and vendorId are forwarded after the WAN index.
	 */
	public int RT_setWanDHCP(int wanIndex, String hostName, String vendorId) {
		return DUT_RT_setWanDHCP(hDUT, wanIndex, hostName, vendorId);
	}

	public int RT_setWanMACAddress(int wanIndex, String macAddress) {
		return DUT_RT_setWanMACAddress(hDUT, wanIndex, macAddress);
	}

	public int RT_setWanPPPoE(int wanIndex, String userName, String password) {
		return DUT_RT_setWanPPPoE(hDUT, wanIndex, userName, password);
	}

	/**
	 * Eleven values are forwarded in the same order as the native declaration; type and dnsEnable
	 * are the only ints after wanIndex.
	 */
	public int RT_setWanPPTPL2TP(int wanIndex, String ipAddress, int type, String pptpOption, String hostName, String vpnServer, int dnsEnable, String dns1, String dns2, String userName, String password) {
		return DUT_RT_setWanPPTPL2TP(hDUT, wanIndex, ipAddress, type, pptpOption, hostName, vpnServer, dnsEnable, dns1, dns2, userName, password);
	}

	/**
	 * Every address is a String; no parsing or validation happens in Java.
	 */
	public int RT_setWanStaticIP(int wanIndex, String ipAddress, String mask, String gw, String dns1, String dns2) {
		return DUT_RT_setWanStaticIP(hDUT, wanIndex, ipAddress, mask, gw, dns1, dns2);
	}

	public int RT_setWanType(int wanIndex, int type) {
		return DUT_RT_setWanType(hDUT, wanIndex, type);
	}

	public int RT_setWanUpDown(int wanIndex, int enable) {
		return DUT_RT_setWanUpDown(hDUT, wanIndex, enable);
	}

	/**
	 * mode, port and cert are ints forwarded in that order.
	 */
	public int RT_setWebdavService(int mode, int port, int cert) {
		return DUT_RT_setWebdavService(hDUT, mode, port, cert);
	}

	public int RT_setWirelessConfig(String signConf) {
		return DUT_RT_setWirelessConfig(hDUT, signConf);
	}

	public int RT_setWirelessDFS(int enable) {
		return DUT_RT_setWirelessDFS(hDUT, enable);
	}

	public int RT_setWirelessGuardMode(int index) {
		return DUT_RT_setWirelessGuardMode(hDUT, index);
	}

	public int RT_setWirelessOffSchedule(String schedule) {
		return DUT_RT_setWirelessOffSchedule(hDUT, schedule);
	}

	public int RT_setWirelessTxPower(String power) {
		return DUT_RT_setWirelessTxPower(hDUT, power);
	}

	public int RT_setWirelessWPS(String wpsMode) {
		return DUT_RT_setWirelessWPS(hDUT, wpsMode);
	}

	public int RT_set_ASUS_EULA(String eulaJSON) {
		return DUT_RT_set_ASUS_EULA(hDUT, eulaJSON);
	}

	public int RT_set_TM_EULA(String eulaJSON) {
		return DUT_RT_set_TM_EULA(hDUT, eulaJSON);
	}

	public int RT_setupRepeater(String connSetup) {
		return DUT_RT_setupRepeater(hDUT, connSetup);
	}

	public int RT_startAPList() {
		return DUT_RT_startAPList(hDUT);
	}

	/**
	 * serviceFlag is unboxed into the native long, so null throws NullPointerException before any
	 * native call.
	 */
	public int RT_startSingleService(Long serviceFlag) {
		return DUT_RT_startSingleService(hDUT, serviceFlag);
	}

	public int RT_startWanDetect() {
		return DUT_RT_startWanDetect(hDUT);
	}

	public int RT_startWirelessWPS(String wpsMode) {
		return DUT_RT_startWirelessWPS(hDUT, wpsMode);
	}

	/**
	 * Stores the listener in the static syslog field first and sends the name of the public
	 * forwarder, or null when l is null.
	 */
	public int RT_syslog_Download(String path, OnSyslogDownloadProgressListener l) {
		mOnSyslogDownloadProgressListener = l;
		return DUT_RT_syslog_Download(hDUT, path, l == null ? null : "onSyslogDownloadProgress");
	}

	public int RT_systemReboot() {
		return DUT_RT_systemReboot(hDUT);
	}

	/**
	 * The length holder fills the native slot labeled result, and the caller's index fills the
	 * slot labeled index.
	 */
	public int RT_totalWanIf(StringBuilder jsonBuf, Integer index) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_totalWanIf(hDUT, jsonLength, index));
		return jsonLength;
	}

	/**
	 * Same slot mapping as RT_totalWanIf.
	 */
	public int RT_totalWirelessIf(StringBuilder jsonBuf, Integer index) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_totalWirelessIf(hDUT, jsonLength, index));
		return jsonLength;
	}
	
	public int RT_updateClientList() {
		return DUT_RT_updateClientList(hDUT);
	}

	/**
	 * json goes into the native slot labeled srroot.
	 */
	public int RT_updateVPNClient(int line, int type, String json) {
		return DUT_RT_updateVPNClient(hDUT, line, type, json);
	}

	/**
	 * Swaps the public parameter order back to the native's: path comes before vpnType.
	 */
	public int RT_uploadOpenVPNProfile(int vpnType, String path) {
		return DUT_RT_uploadOpenVPNProfile(hDUT, path, vpnType);
	}

	public int RT_usbEject(String asusDevice) {
		return DUT_RT_usbEject(hDUT, asusDevice);
	}

	public int RT_usbInfo(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_usbInfo(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_usbIsExist(StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUT_RT_usbIsExist(hDUT, jsonLength));
		return jsonLength;
	}

	public int RT_wol(String value) {
		return DUT_RT_wol(hDUT, value);
	}
	
	//
	// Handle management and library utilities
	//
	public int init() {
		// The handle is assigned before it is tested, so a failure leaves hDUT at 0. The method
		// then returns DUT_RESULT_INVALID_HANDLE, which is -2; success returns 0.
		if ((hDUT = DUTUtil_init()) == 0) {
			return DUTUtil.DUT_RESULT_INVALID_HANDLE;
		}

		return DUTUtil.DUT_RESULT_SUCCESS;
	}

	/**
	 * Static and handle-free, so it applies to the native library as a whole, not to one instance.
	 * true becomes 1 and false becomes 0.
	 */
	public static void debug(boolean state) {
		DUTUtil.DUTUtil_debug(state ? 1 : 0);
	}

	/**
	 * Ties the native handle's lifetime to garbage collection. It runs on the collector's
	 * schedule, possibly long after last use, and passes whatever hDUT holds, including 0.
	 */
	protected void finalize () {
		DUTUtil_freeHandle(hDUT);
	}

	/**
	 * seconds is forwarded without any range check.
	 */
	public int connectTimeout(int seconds) {
		return DUTUtil_connectTimeout(hDUT, seconds);
	}

	/**
	 * Static and handle-free, so it can describe codes from any instance or from the static
	 * methods.
	 */
	public static String strError(int DUTStatusCode) {
		return DUTUtil_strError(DUTStatusCode);
	}

	public int setCAInfoPath(String path) {
		return DUTUtil_setCAInfoPath(hDUT, path);
	}

	/**
	 * errorCode is the out-slot; the return value is the native status.
	 */
	public int getLastError(Integer errorCode) {
		return DUTUtil_getLastError(hDUT, errorCode);
	}

	/**
	 * Static and handle-free, so the path applies to the library as a whole.
	 */
	public static int setMessageLogPath(String path) {
		return DUTUtil_setMessageLogPath(path);
	}

	/**
	 * Both ports are forwarded as given, with no check against the 0 to 65535 range.
	 */
	public int hostAddress(String host, int remotePort, int localPort) {
		return DUTUtil_hostAddress(hDUT, host, remotePort, localPort);
	}

	/**
	 * Static; returns the native int without change.
	 */
	public static int isJsonValid(String json) {
		return DUTUtil_isJsonValid(json);
	}

	/**
	 * Static and handle-free.
	 */
	public static long inetAtoN(String asciiAddr) {
		return DUTUtil_inetAtoN(asciiAddr);
	}

	public static String inetNtoA(long netAddr) {
		return DUTUtil_inetNtoA(netAddr);
	}

	/**
	 * Static and handle-free.
	 */
	public static String libVersionText() {
		return DUTUtil_libVersionText();
	}

	//
	// Authorization
	//
	public int authorization(String username, String password) {
		// The two-argument form calls DUTUtil_authorization; the overload below calls a different
		// native.
		return DUTUtil_authorization(hDUT, username, password);
	}

	/**
	 * Adds an Integer out-slot and calls DUTUtil_authorizationExt instead.
	 */
	public int authorization(String username, String password, Integer bindingType) {
		return DUTUtil_authorizationExt(hDUT, username, password, bindingType);
	}

	/**
	 * Calls DUT_changeLoginAccount, a different native from the one behind RT_changeLoginAccount.
	 */
	public int changeLoginAccount(String newID, String newPwd) {
		return DUT_changeLoginAccount(hDUT, newID, newPwd);
	}

	//
	// Device Discover
	//
	public static int deviceDiscover(int timeout, int flag, ArrayList<DUT_PKT_GET_INFO> infoList) {
		// The public flag fills the native slot labeled responses, matched by position.
		return DUTUtil_deviceDiscoverExt(timeout, flag, infoList);
	}

	/**
	 * The two-argument form calls the plain discovery native, which has no responses slot.
	 */
	public static int deviceDiscover(int timeout, ArrayList<DUT_PKT_GET_INFO> infoList) {
		return DUTUtil_deviceDiscover(timeout, infoList);
	}

	/**
	 * flag goes into the responses slot, ahead of the subnet String.
	 */
	public static int deviceDiscoverBySubnet(int timeout, int flag, String subnet, ArrayList<DUT_PKT_GET_INFO> infoList) {
		return DUTUtil_deviceDiscoverBySubnet(timeout, flag, subnet, infoList);
	}

	/**
	 * flag fills the native slot labeled responses.
	 */
	public static int deviceDiscovers(int timeout, int flag, ArrayList<DUT_PKT_GET_INFO> infoList) {
		return DUTUtil_deviceDiscovers(timeout, flag, infoList);
	}

	/**
	 * The labels cross: the public flag fills the native responses slot, and resp fills the native
	 * flag slot.
	 */
	public static int deviceDiscovers(int timeout, int flag, int resp, ArrayList<DUT_PKT_GET_INFO> infoList) {
		return DUTUtil_deviceDiscoversExt(timeout, flag, resp, infoList);
	}

	//
	// Infosv 
	//
	public interface OnInfosvDiscoverListener {
		/**
		 * Callback type taking one discovered DUT_PKT_GET_INFO and an opaque object.
		 */
		void onInfosvDiscover(DUT_PKT_GET_INFO info, Object userData);
	}

	/**
	 * The public responses value fills the native slot labeled timeout, matched by position. The
	 * holder pattern otherwise matches the instance getters.
	 */
	public static int infosvDiscover(int responses, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUTUtil_infosvDiscover(responses, jsonLength));
		return jsonLength;
	}

	/**
	 * timeoute, responses and subnet are forwarded in order, then the length holder.
	 */
	public static int infosvDiscoverBySubnet(int timeoute, int responses, String subnet, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUTUtil_infosvDiscoverBySubnet(timeoute, responses, subnet, jsonLength));
		return jsonLength;
	}

	/**
	 * The public responses fills the native timeout slot, and flag fills the responses slot.
	 */
	public static int infosvDiscovers(int responses, int flag, StringBuilder jsonBuf) {
		Integer jsonLength = new Integer(-1);
		jsonBuf.append(DUTUtil_infosvDiscovers(responses, flag, jsonLength));
		return jsonLength;
	}

	//
	// Radio, client mode and repeater
	//
	public int getRadioOnOff(int band, Integer result) {
		// band is a primitive; result is the out-slot.
		return DUT_getRadioOnOff(hDUT, band, result);
	}

	/**
	 * Same native as the four-argument overload, with null passed for both login strings.
	 */
	public int setupClientMode(PAP_INFO oldRepeaterInfo, PAP_INFO newAPInfo) {
		return DUT_setupClientMode(hDUT, oldRepeaterInfo, newAPInfo, null, null);
	}

	/**
	 * PAP_INFO objects go into the slots labeled ssid and key; the login strings follow.
	 */
	public int setupClientMode(PAP_INFO oldRepeaterInfo, PAP_INFO newAPInfo, String loginUsr, String loginPsw) {
		return DUT_setupClientMode(hDUT, oldRepeaterInfo, newAPInfo, loginUsr, loginPsw);
	}

	/**
	 * Mixes two PAP_INFO and two AP_INFO objects; null is passed for both login strings.
	 */
	public int setupRepeater(PAP_INFO oldAPInfo2G, PAP_INFO oldAPInfo5G, AP_INFO newAPInfo2G, AP_INFO newAPInfo5G) {
		return DUT_setupRepeater(hDUT, oldAPInfo2G, oldAPInfo5G, newAPInfo2G, newAPInfo5G, null, null);
	}

	/**
	 * Same four objects in the same order, plus the login strings.
	 */
	public int setupRepeater(PAP_INFO oldAPInfo2G, PAP_INFO oldAPInfo5G, AP_INFO newAPInfo2G, AP_INFO newAPInfo5G, String loginUsr, String loginPsw) {
		return DUT_setupRepeater(hDUT, oldAPInfo2G, oldAPInfo5G, newAPInfo2G, newAPInfo5G, loginUsr, loginPsw);
	}

	/**
	 * papBand and waitPAPTimeout are forwarded as ints; papApInfo goes into the slot labeled
	 * ccode.
	 */
	public int checkPAPAuth(int papBand, int waitPAPTimeout, PAP_INFO papApInfo) {
		return DUT_checkPAPAuth(hDUT, papBand, waitPAPTimeout, papApInfo);
	}

	/**
	 * papResult is the out-slot.
	 */
	public int checkPAPAuthResult(Integer papResult) {
		return DUT_checkPAPAuthResult(hDUT, papResult);
	}

	/**
	 * qualityPercentage fills the native slot labeled result, and signalStrength the slot labeled
	 * dbm.
	 */
	public int linkQuality(Integer qualityPercentage, Integer signalStrength) {
		return DUT_linkQuality(hDUT, qualityPercentage, signalStrength);
	}

	/**
	 * band is a primitive; result is the out-slot.
	 */
	public int getRoamingAssist(int band, Integer result) {
		return DUT_getRoamingAssist(hDUT, band, result);
	}

	/**
	 * band and OnOff fill the native slots labeled on and dbm, matched by position.
	 */
	public int setRoamingAssist(int band, int OnOff) {
		return DUT_setRoamingAssist(hDUT, band, OnOff);
	}

	/**
	 * resultCode and papStatus fill the native slots labeled status and wanStatus.
	 */
	public int detectPAPConnected(Integer resultCode, Integer papStatus) {
		return DUT_detectPAPConnected(hDUT, resultCode, papStatus);
	}

	/**
	 * The caller's list is passed as it is into the Object slot.
	 */
	public int getAPList(ArrayList<SCANRESULT_INFO> aplist) {
		return DUT_getAPList(hDUT, aplist);
	}

	//
	// HTTP Tracking
	//
	public interface OnHTTPTrackListener {
		/**
		 * Receives an action string, a value string and this instance's userData.
		 */
		void onHTTPTracking(String action, String value, Object obj);
	}

	/**
	 * The field is static, so all instances share it, and the last setOnHTTPTrackListener call
	 * from any instance wins.
	 */
	static OnHTTPTrackListener mOnHTTPTrackListener = null;
	/**
	 * Only stores the listener; httpTrack must still be called for tracking to start.
	 */
	public void setOnHTTPTrackListener(OnHTTPTrackListener l) {
		mOnHTTPTrackListener = l;
	}

	/**
	 * Always sends the method name, even when turning tracking off. true becomes 1 and false
	 * becomes 0.
	 */
	public int httpTrack(boolean track) {
		return DUTUtil_httpTrack(hDUT, track ? 1 : 0, "onHTTPTracking");
	}

	/**
	 * Reads the static field at each call, so replacing the listener takes effect at the next
	 * event; with no listener it does nothing.
	 */
	public void onHTTPTracking(String action, String value) {
		if (mOnHTTPTrackListener != null) {
			mOnHTTPTrackListener.onHTTPTracking(action, value, userData);
		}
	}

	//
	// Config Upload Progress
	//
	public interface OnConfigUploadProgressListener {
		/**
		 * For example, a listener that computes _new / total gets 0.25 for 512 of 2048. Because
		 * these are doubles, 0 of 0 gives NaN rather than an exception.
		 */
		void onConfigUploadProgress(double _new, double total, Object obj);
	}

	/**
	 * Shared by all instances, so two uploads running at once both report to whichever listener
	 * was stored last.
	 */
	static OnConfigUploadProgressListener mOnConfigUploadProgressListener = null;
	/**
	 * Named exactly as the string RT_config_Upload sends, so renaming it breaks progress delivery
	 * without a compile error.
	 */
	public void onConfigUploadProgress(double _new, double total) {
		if (mOnConfigUploadProgressListener != null) {
			mOnConfigUploadProgressListener.onConfigUploadProgress(_new, total, userData);
		}
	}

	//
	// Config Download Progress
	//
	public interface OnConfigDownloadProgressListener {
		/**
		 * Implementers must override onConfigDownloadPorgress with exactly this spelling, or the
		 * class will not compile against the interface.
		 */
		void onConfigDownloadPorgress(double _new, double total, Object obj);
	}

	/**
	 * Shared by config download and both IKEv2 certificate downloads; each of those wrappers
	 * overwrites it.
	 */
	static OnConfigDownloadProgressListener mOnConfigDownloadProgressListener = null;
	/**
	 * Public forwarder, reached through the private bridge below.
	 */
	public void onConfigDownloadPorgress(double _new, double total) {
		if (mOnConfigDownloadProgressListener != null) {
			mOnConfigDownloadProgressListener.onConfigDownloadPorgress(_new, total, userData);
		}
	}

	/**
	 * The name that the config and certificate download wrappers send. It is private, so nothing
	 * outside the class can call it, and renaming it breaks progress for all three transfers
	 * without a compile error.
	 */
	private void onConfigDownloadProgress(double _new, double total) {
		onConfigDownloadPorgress(_new, total);
	}
	//
	// Firmware Upload Progress
	//
	public interface OnFirmwareUploadProgressListener {
		/**
		 * Receives firmware upload progress plus userData.
		 */
		void onFirmwareUploadProgress(double _new, double total, Object obj);
	}

	/**
	 * Static and shared; stored by RT_firmwareUpgrade.
	 */
	static OnFirmwareUploadProgressListener mOnFirmwareUploadProgressListener = null;
	/**
	 * Named exactly as the string RT_firmwareUpgrade sends.
	 */
	public void onFirmwareUploadProgress(double _new, double total) {
		if (mOnFirmwareUploadProgressListener != null) {
			mOnFirmwareUploadProgressListener.onFirmwareUploadProgress(_new, total, userData);
		}
	}

	//
	// Syslog Download Progress
	//
	public interface OnSyslogDownloadProgressListener {
		/**
		 * Receives syslog download progress plus userData.
		 */
		void onSyslogDownloadProgress(double _new, double total, Object obj);
	}

	/**
	 * Static and shared; stored by RT_syslog_Download.
	 */
	static OnSyslogDownloadProgressListener mOnSyslogDownloadProgressListener = null;
	/**
	 * Named exactly as the string RT_syslog_Download sends.
	 */
	public void onSyslogDownloadProgress(double _new, double total) {
		if (mOnSyslogDownloadProgressListener != null) {
			mOnSyslogDownloadProgressListener.onSyslogDownloadProgress(_new, total, userData);
		}
	}

	//
	// Feedback Log Download Progress
	//
	public interface OnFeedbackLogDownloadProgressListener {
		/**
		 * Receives feedback log download progress plus userData.
		 */
		void onFeedbackLogDownloadProgress(double _new, double total, Object obj);
	}

	/**
	 * Static and shared; stored by RT_getFeedbackLog_Download.
	 */
	static OnFeedbackLogDownloadProgressListener mOnFeedbackLogDownloadProgressListener = null;
	/**
	 * Named exactly as the string RT_getFeedbackLog_Download sends.
	 */
	public void onFeedbackLogDownloadProgress(double _new, double total) {
		if (mOnFeedbackLogDownloadProgressListener != null) {
			mOnFeedbackLogDownloadProgressListener.onFeedbackLogDownloadProgress(_new, total, userData);
		}
	}

	//
	// Set or get user data
	//
	public void setUserData(Object obj) {
		// A plain assignment with no synchronization; callbacks read the field at the moment they
		// run.
		userData = obj;
	}

	/**
	 * Returns the current value, or null until setUserData is called.
	 */
	public Object getSetUserData() {
		return userData;
	}

	//
	// Static router queries
	//
	static native int DUTUtil_RT_getInfo(String vendor_id, int product_id, int modem_idx, int idx, Object data);

	/**
	 * These static natives take no handle; they are given name, state, idx and flag values or a
	 * vendor and product pair directly.
	 */
	static native int DUTUtil_RT_getAiHomeAPILevel(String name, int state, int idx, int flag, Object data);

	static native int DUTUtil_RT_getHttpdAiHomeVer(String name, int state, int idx, int flag, Object data);

	static native String DUTUtil_RT_getImagePath(String name, int state, int idx, int flag, Object data);

	/**
	 * The APP_GET_INFO object is passed as it is into the Object slot.
	 */
	public static int RT_getInfo(String vendor_id, int product_id, int modem_idx, int idx, APP_GET_INFO data) {
		return DUTUtil_RT_getInfo(vendor_id, product_id, modem_idx, idx, data);
	}

	/**
	 * Static, so no init is needed; apiLevel is the out-slot.
	 */
	public static int RT_getAiHomeAPILevel(String name, int state, int idx, int flag, Integer apiLevel) {
		return DUTUtil_RT_getAiHomeAPILevel(name, state, idx, flag, apiLevel);
	}

	/**
	 * Static; the holder is again named apiLevel.
	 */
	public static int RT_getHttpdAiHomeVer(String name, int state, int idx, int flag, Integer apiLevel) {
		return DUTUtil_RT_getHttpdAiHomeVer(name, state, idx, flag, apiLevel);
	}

	/**
	 * Static variant of the holder pattern: returns -1 if the native side leaves the holder
	 * untouched, and appends the returned path text to the caller's builder.
	 */
	public static int RT_getImagePath(String name, int state, int idx, int flag, StringBuilder imagePath) {
        Integer imagePathType = new Integer(-1);
        imagePath.append(DUTUtil_RT_getImagePath(name, state, idx, flag, imagePathType));
        return imagePathType;
	}

	//
	// Feedback mail to FRS
	//
	public static int RT_sendFeedbackMailToFRS(String email) {
		// Static and handle-free; only the email string is forwarded.
		return DUT_RT_sendFeedbackMailToFRS(email);
	}
}
