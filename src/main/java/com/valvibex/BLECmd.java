/*
 * Wraps a native library that turns a command byte plus a content string into packed bytes, and
 * turns received bytes back into a string, for the model chosen at init. An instance holds a
 * native handle made by init. dataPack and dataUnpack hand that handle to native code, which
 * reports results by calling onDataPackComplete or onDataUnpackComplete by name. Those methods
 * forward to the static listeners together with the instance's user data. The listeners are shared
 * by all instances, so setting one through any instance replaces it for every instance. init must
 * succeed before the other instance calls, and a listener setter must succeed for callbacks to
 * reach that listener.
 */
package com.valvibex;

public class BLECmd {

	/**
	 * Native handle returned by Init; zero means none has been made yet or creation failed. Every
	 * instance method that reaches native code passes this value unchanged.
	 */
	private long hBLE = 0L;
	/**
	 * Opaque value owned by the caller; it never goes to native code and is handed back as the
	 * last argument of each listener call made through this instance.
	 */
	private Object userData = null;
	private int model = 0;

	/**
	 * Static, so a single pack listener serves every instance; the callbacks read it at call time,
	 * so replacing it changes where callbacks that have not yet run are delivered.
	 */
	static OnDataPackCompleteListener mOnDataPackCompleteListener = null;
	static OnDataUnpackCompleteListener mOnDataUnpackCompleteListener = null;
	///////////////////////////////////////////////////////////////////////// AsusBLE Model ID
	public static final int BLECMD_MODEL_NONE = 0;
	/**
	 * Values for init's model argument; the command bytes below are grouped under matching AICAM
	 * and HIVE headings.
	 */
	public static final int BLECMD_MODEL_HIVE = 1;
	public static final int BLECMD_MODEL_AICAM = 2;


	///////////////////////////////////////////////////////////////////////// Result
	public static final int BLECMD_RESULT_SUCCESS					=  0;
	public static final int BLECMD_RESULT_FAILED					= -1;
	public static final int BLECMD_RESULT_INVALID_ARGV				= -2;
	public static final int BLECMD_RESULT_INVALID_HANDLE			= -3;
	public static final int BLECMD_RESULT_UNABLE_PARSE_CONTENT		= -4;
	public static final int BLECMD_RESULT_INVALID_COMMAND			= -5;
	public static final int BLECMD_RESULT_MEMALLOC_FAILED			= -6;
	public static final int BLECMD_RESULT_CHECKSUM_INVALID			= -7;
	public static final int BLECMD_RESULT_KEY_INVALID				= -8;
	public static final int BLECMD_RESULT_DATA_INVALID				= -9;
	public static final int BLECMD_RESULT_RSA_ENCRYPT_FAILED		=-10;
	public static final int BLECMD_RESULT_RSA_DECRYPT_FAILED		=-11;
	public static final int BLECMD_RESULT_AES_ENCRYPT_FAILED		=-12;
	public static final int BLECMD_RESULT_AES_DECRYPT_FAILED		=-13;
	public static final int BLECMD_RESULT_GEN_KEY_FAILED			=-14;
	public static final int BLECMD_RESULT_JSON_UNABLE_TO_PARSE		=-15;
	public static final int BLECMD_RESULT_JSON_ALLOCATE_FAILED		=-16;
	public static final int BLECMD_RESULT_PUBLIC_KEY_EMPTY			=-17;
	public static final int BLECMD_RESULT_SESSION_KEY_EMPTY			=-18;
	public static final int BLECMD_RESULT_RESPONSE_INVALID			=-19;
	public static final int BLECMD_RESULT_RESPONSE_KEY_INVALID		=-20;
	public static final int BLECMD_RESULT_RESPONSE_CHECKSUM_INVALID	=-21;
	public static final int BLECMD_RESULT_RECEIVE_TIMEOUT			=-22;
	public static final int BLECMD_RESULT_INVALID_MODEL				=-23;
	public static final int BLECMD_RESULT_SIZE_TOO_SHORT            =-24;
	public static final int BLECMD_RESULT_SIZE_TOO_LONG             =-25;
	public static final int BLECMD_RESULT_INVALID_ARGV_LENGTH_64	=-26;
	public static final int BLECMD_RESULT_INVALID_ARGV_LENGTH_32	=-27;

	///////////////////////////////////////////////////////////////////////// WAN Type
	public static final int WAN_TYPE_DHCP	= 0;
	public static final int WAN_TYPE_STATIC	= 1;
	public static final int WAN_TYPE_PPPOE	= 2;

	///////////////////////////////////////////////////////////////////////// WiFi Status
	public static final int WIFI_STATUS_CONNECTED		= 0;
	public static final int WIFI_STATUS_PASSWOR			= 1;
	public static final int WIFI_STATUS_UNKNOWN_ERROR	= 2;

	///////////////////////////////////////////////////////////////////////// WAN Status
	public static final int WAN_STATUS_ALL_DISCONN		= 0x00;     // All Disconnection.
	public static final int WAN_STATUS_ALL_UNKNOWN		= 0x01;     // All Unknown.
	/**
	 * Codes 0x02 through 0x07 each stand for a pair of connection states, as their trailing
	 * comments show, rather than a single state.
	 */
	public static final int WAN_STATUS_PORT0_DHCP		= 0x02; // DHCP (Disconn), PPPOE(Disconn).
	public static final int WAN_STATUS_PORT0_PPPOE		= 0x03; // DHCP (Disconn), PPPOE(Conn).
	public static final int WAN_STATUS_PORT0_UNKNOWN	= 0x04; // DHCP (Disconn), PPPOE(Unknown).
	public static final int WAN_STATUS_PORT1_DHCP		= 0x05; // DHCP (Conn), PPPOE(Disconn).
	public static final int WAN_STATUS_PORT1_PPPOE		= 0x06; // DHCP (Conn), PPPOE(Conn).
	public static final int WAN_STATUS_PORT1_UNKNOWN	= 0x07; // DHCP (Conn), PPPOE(Unknown).
	public static final int WAN_STATUS_PORT0_DHCP_PPPOE = 0x08; // DHCPPPPOE (Disconn)
	public static final int WAN_STATUS_PORT1_DHCP_PPPOE = 0x09; // DHCPPPPOE (Conn)
	public static final int WAN_STATUS_UNKNOWN			= 0xFF;

	///////////////////////////////////////////////////////////////////////// AAEWS
	public static final byte AICAM_COMMAND_RESET								= 0x00;
	public static final byte AICAM_COMMAND_SET_PAP_SSID							= 0x01;
	public static final byte AICAM_COMMAND_SET_PAP_PASSWORD						= 0x02;
	public static final byte AICAM_COMMAND_SET_PAP_SECURITYMODE					= 0x03;
	public static final byte AICAM_COMMAND_SET_PAP_APPLY						= 0x04;
	public static final byte AICAM_COMMAND_SITESURVEY							= 0x05;
	public static final byte AICAM_COMMAND_BEEP									= 0x06;
	public static final byte AICAM_COMMAND_ENCRYPT_KEY_INIT						= 0x07;
	public static final byte AICAM_COMMAND_ENCRYPT_KEY_FINAL					= 0x08;
	public static final byte AICAM_COMMAND_SET_AAEWS_DEVICENAME					= 0x0A;
	public static final byte AICAM_COMMAND_SET_AAEWS_ACCOUNT					= 0x0B;
	public static final byte AICAM_COMMAND_SET_AAEWS_TOKEN						= 0x0C;
	public static final byte AICAM_COMMAND_SET_AAEWS_TIMEZONE					= 0x0D;
	public static final byte AICAM_COMMAND_SET_AAEWS_APPLY						= 0x0E;
	public static final byte AICAM_COMMAND_GET_WIFI_STATUS						= 0x0F;

	public static final int	LAN_DHCP										= 0x00;
	public static final int	LAN_STATIC										= 0x01;

	public static final int PAP_SECURITY_MODE_OPEN								= 0x00;
	public static final int PAP_SECURITY_MODE_PSKTKIP							= 0x01;
	public static final int PAP_SECURITY_MODE_PSKAES							= 0x02;
	public static final int PAP_SECURITY_MODE_PSKPSK2AES						= 0x03;
	public static final int PAP_SECURITY_MODE_PSKPSK2TKIPAES					= 0x04;
	public static final int PAP_SECURITY_MODE_PSK2AES							= 0x05;
	public static final int PAP_SECURITY_MODE_WEP								= 0x06;

	// Encrypt Mode
	public static final int ENCRYPT_MODE_DEFAULT								= 0x00;
	public static final int ENCRYPT_MODE_DISABLE								= 0x01;
	public static final int ENCRYPT_MODE_ENABLED								= 0x02;

	// data max size
	public static final int MAX_PAP_SSID_LENGTH									= 32;
	public static final int MAX_PAP_PASSWORD_LENGTH								= 64;
	public static final int MAX_AAEWS_DEVICE_NAME_LENGTH						= 32;
	public static final int MAX_AAEWS_ACCOUNT_LENGTH							= 32;
	public static final int MAX_AAEWS_TOKEN_DATA_LENGTH							= 32;
	public static final int MAX_AAEWS_TIMEZONE_DATA_LENGTH						= 32;


	///////////////////////////////////////////////////////////////////////// HIVE
	public static final byte HIVE_COMMAND_ENCRYPT_KEY_INIT                      = 0x00;
	public static final byte HIVE_COMMAND_ENCRYPT_KEY_FINAL                     = 0x01;
	public static final byte HIVE_COMMAND_APPLY                                 = 0x02;
	public static final byte HIVE_COMMAND_RESET                                 = 0x03;
	public static final byte HIVE_COMMAND_GET_WAN_STATUS                        = 0x04;
	public static final byte HIVE_COMMAND_GET_WIFI_STATUS                       = 0x05;
	public static final byte HIVE_COMMAND_SET_WAN_TYPE                          = 0x06;
	public static final byte HIVE_COMMAND_SET_WAN_PPPOE_NAME                    = 0x07;
	public static final byte HIVE_COMMAND_SET_WAN_PPPOE_PWD                     = 0x08;
	public static final byte HIVE_COMMAND_SET_WAN_IPADDR                        = 0x09;
	public static final byte HIVE_COMMAND_SET_WAN_SUBNET_MASK                   = 0x0A;
	public static final byte HIVE_COMMAND_SET_WAN_GATEWAY                       = 0x0B;
	public static final byte HIVE_COMMAND_SET_WAN_DNS1                          = 0x0C;
	public static final byte HIVE_COMMAND_SET_WAN_DNS2                          = 0x0D;
	public static final byte HIVE_COMMAND_SET_WAN_PORT                          = 0x0E;
	public static final byte HIVE_COMMAND_SET_WIFI_NAME                         = 0x0F;
	public static final byte HIVE_COMMAND_SET_WIFI_PWD                          = 0x10;
	public static final byte HIVE_COMMAND_SET_GROUP_ID                          = 0x11;
	public static final byte HIVE_COMMAND_SET_ADMIN_NAME                        = 0x12;
	public static final byte HIVE_COMMAND_SET_ADMIN_PWD                         = 0x13;
	public static final byte HIVE_COMMAND_SET_USER_LOCATION                     = 0x14;
	public static final byte HIVE_COMMAND_SET_USER_PLACE                        = 0x15;
	public static final byte HIVE_COMMAND_SET_SW_MODE                           = 0x16;
	public static final byte HIVE_COMMAND_SET_WAN_DNS_ENABLE                    = 0x17;
	public static final byte HIVE_COMMAND_GET_DEVICE_INFO                       = 0x18;
	public static final byte HIVE_COMMAND_GET_ATH1_CHAN                         = 0x19;
	public static final byte HIVE_COMMAND_SET_ATH1_CHAN                         = 0x1A;
	public static final byte HIVE_COMMAND_GET_NVRAM_VALUE                       = 0x1B;
	public static final byte HIVE_COMMAND_SET_RC_SERVICE                        = 0x1C;
	public static final byte HIVE_COMMAND_GET_WAN_CONN_STATE                    = 0x1D;
	public static final byte HIVE_COMMAND_SET_TIMEZONE                          = 0x1E;
	public static final byte HIVE_COMMAND_SET_TIMEZONE_DST                      = 0x1F;
	public static final byte HIVE_COMMAND_SET_TIMEZONE_DSTOFF                   = 0x20;
	/**
	 * 0x21 and 0x22 each carry two names, so code that dispatches on command bytes sees one
	 * command per value, and a Java switch listing both names of one value does not compile.
	 */
	public static final byte HIVE_COMMAND_REP_SET_SCAN_AP                       = 0x21;
	public static final byte HIVE_COMMAND_SET_REP_SCAN_AP                       = 0x21;
	public static final byte HIVE_COMMAND_REP_GET_SCAN_LIST                     = 0x22;
	public static final byte HIVE_COMMAND_GET_REP_SCAN_LIST                     = 0x22;
	public static final byte HIVE_COMMAND_SET_REP_WLCX_PSTA                     = 0x23;
	public static final byte HIVE_COMMAND_SET_REP_WLCX_BAND                     = 0x24;
	public static final byte HIVE_COMMAND_SET_REP_WLCX_SSID                     = 0x25;
	public static final byte HIVE_COMMAND_SET_REP_WLCX_AUTH_MODE                = 0x26;
	public static final byte HIVE_COMMAND_SET_REP_WLCX_CRYPTO                   = 0x27;
	public static final byte HIVE_COMMAND_SET_REP_WLCX_WPA_PSK                  = 0x28;
	public static final byte HIVE_COMMAND_SET_REP_WLX_SSID                      = 0x29;
	public static final byte HIVE_COMMAND_SET_REP_WLX_AUTH_MODE                 = 0x2A;
	public static final byte HIVE_COMMAND_SET_REP_WLX_CRYPTO                    = 0x2B;
	public static final byte HIVE_COMMAND_SET_REP_WLX_WPA_PSK                   = 0x2C;
	public static final byte HIVE_COMMAND_SET_LAN_PROTO                         = 0x2D;
	public static final byte HIVE_COMMAND_SET_LAN_IPADDR                        = 0x2E;
	public static final byte HIVE_COMMAND_SET_LAN_NETMASK                       = 0x2F;
	public static final byte HIVE_COMMAND_SET_LAN_GATEWAY                       = 0x30;
	public static final byte HIVE_COMMAND_SET_LAN_DNSENABLE_X                   = 0x31;
	public static final byte HIVE_COMMAND_SET_LAN_DNS1_X                        = 0x32;
	public static final byte HIVE_COMMAND_SET_LAN_DNS2_X                        = 0x33;
	public static final byte HIVE_COMMAND_SET_AIMESH_MODE                       = 0x34;
	public static final byte HIVE_COMMAND_SET_SWITCH_STB_X                      = 0x35;
	public static final byte HIVE_COMMAND_SET_SWITCH_WANTAG                     = 0x36;
	public static final byte HIVE_COMMAND_SET_SWITCH_WANXTAGID                  = 0x37;
	public static final byte HIVE_COMMAND_SET_SWITCH_WANXPRIO                   = 0x38;
	public static final byte HIVE_COMMAND_SET_JSON_NVRAM                        = 0x39;
	public static final byte HIVE_COMMAND_GET_RC_SUPPORT                        = 0x50;
	public static final byte HIVE_COMMAND_SET_LAN_IPTV_CONFIG                   = 0x51;

	/**
	 * Flag values for the LAN DNS enable setting: 0 off, 1 on.
	 */
	public static final int LAN_DNSEnable_X_DISABLE							= 0;
	public static final int LAN_DNSEnable_X_ENABLE							= 1;

	public static final int MAX_WIFI_NAME_LENGTH							= 64;
	public static final int MAX_WIFI_PASSWORD_LENGTH						= 64;
	public static final int MAX_ADMIN_NAME_LENGTH							= 32;
	public static final int MAX_ADMIN_PASSWORD_LENGTH						= 32;
	public static final int MAX_USER_LOCATION_LENGTH						= 32;
	public static final int MAX_USER_PLACE_LENGTH							= 32;
	public static final int MAX_VERSION_TEXT_LENGTH							= 512;
	public static final int MAX_GROUP_ID_LENGTH								= 32;
	public static final int MAX_PPPOE_NAME_LENGTH							= 64;
	public static final int MAX_PPPOE_PASSWORD_LENGTH						= 64;

	/**
	 * Port indexes start at 0, so the first port is 0 and the second is 1.
	 */
	public static final int HIVE_LAN_PORT_1 								= 0;
	public static final int HIVE_LAN_PORT_2 								= 1;

	public static final int AIMESH_MODE_LYRA_DEFULT			 				= 0x00;
	public static final int AIMESH_MODE_AIMESH 								= 0x01;

	public static final int REP_BAND_2G 						            = 0x00;
	public static final int REP_BAND_5G 					                = 0x01;
	public static final int REP_BAND_5G_2			 						= 0x02;

	/**
	 * Guest indexes start at 1, not 0; 0 has no name here.
	 */
	public static final int REP_GUEST_INDEX_1 								= 0x01;
	public static final int REP_GUEST_INDEX_2								= 0x02;
	public static final int REP_GUEST_INDEX_3			 					= 0x03;
	public static final int REP_GUEST_INDEX_4								= 0x04;

	public static final int REP_CRYPTO_NONE                                 = 0x00;
	public static final int REP_CRYPTO_AES                                  = 0x01;
	public static final int REP_CRYPTO_TKIP_AES                             = 0x02;

	public static final int REP_AUTH_MODE_OPEN                              = 0x00;
	public static final int REP_AUTH_MODE_PSK2                              = 0x01;
	public static final int REP_AUTH_MODE_PSKPSK2                           = 0x02;

	public static final int REP_PSTA_DEFAULT                                = 0x00;
	public static final int REP_PSTA_MEDIA_BRIDGE                           = 0x01;

	// SW mode
	public static final int SW_MODE_ROUTER = 0x01;
	public static final int SW_MODE_REPEATER = 0x02;
	public static final int SW_MODE_AP = 0x03;
	public static final int SW_MODE_MEDIA_BRIDGE = 0x04;

	/**
	 * 0x05 and 0x06 each name two ports at once, unlike the single-port values 0x01 to 0x04.
	 */
	public static final int SWITCH_LAN_PORT_NONE = 0x00;
	public static final int SWITCH_LAN_PORT_LAN1 = 0x01;
	public static final int SWITCH_LAN_PORT_LAN2 = 0x02;
	public static final int SWITCH_LAN_PORT_LAN3 = 0x03;
	public static final int SWITCH_LAN_PORT_LAN4 = 0x04;
	public static final int SWITCH_LAN_PORT_LAN1_LAN2 = 0x05;
	public static final int SWITCH_LAN_PORT_LAN3_LAN4 = 0x06;
	public static final int SWITCH_LAN_PORT_NOT_USE = 0x07;
	public static final int SWITCH_LAN_PORT_MOVISTAR = 0x08;

	public static final int SWITCH_WAN_INDEX_0 = 0x00;
	public static final int SWITCH_WAN_INDEX_1 = 0x01;
	public static final int SWITCH_WAN_INDEX_2 = 0x02;

	public static final int SWITCH_WAN_TAG_NONE = 0x00;
	public static final int SWITCH_WAN_TAG_UNIFI_HOME = 0x01;
	public static final int SWITCH_WAN_TAG_UNIFI_BIZ = 0x02;
	public static final int SWITCH_WAN_TAG_SINGTEL_MIO = 0x03;
	public static final int SWITCH_WAN_TAG_SINGTEL_OTHERS = 0x04;
	public static final int SWITCH_WAN_TAG_M1_FIBER = 0x05;
	public static final int SWITCH_WAN_TAG_MAXIS_FIBER = 0x06;
	public static final int SWITCH_WAN_TAG_MAXIS_FIBER_SP = 0x07;
	public static final int SWITCH_WAN_TAG_HINET = 0x08;
	public static final int SWITCH_WAN_TAG_STUFF_FIBRE = 0x09;
	public static final int SWITCH_WAN_TAG_MANUAL = 0x0A; //just for SetSwitchWanTag. Not for GetIptvWanTagTable

	/**
	 * The static helpers below need no handle; each forwards straight to its native counterpart,
	 * made available by the static initializer.
	 */
	public static String libVersionText() {
		return LibVersionText();
	}

	public static String strError(int errorCode) {
		return StrError(errorCode);
	}

	public static int setMessageLogPath(String logPath) {
		return SetMessageLogPath( logPath );
	}

	public static void debug(boolean show) {
		// The native side takes an int flag: true becomes 1, false becomes 0.
		Debug(true == show ? 1 : 0);
	}

	/**
	 * Returns a string built by native code from the prefix and the current mode, for example
	 * SW_MODE_ROUTER (0x01).
	 */
	public static String get_SWMode_Table(String lan_prefix,int current_swMode) {
		return Get_SWMode_Table(lan_prefix,current_swMode);
	}

	public static String get_IPTV_WanTag_Table(String wan_prefix) {
		return Get_IPTV_WanTag_Table(wan_prefix);
	}

	/**
	 * Creates a native handle for the given model, such as BLECMD_MODEL_HIVE or
	 * BLECMD_MODEL_AICAM. A zero handle means creation failed; the other instance methods pass
	 * hBLE straight to native code, so they should run only after a successful init. Calling init
	 * again frees the earlier handle before creating a new one.
	 */
	public int init(int model) {
		// A zero handle is skipped, so the first init frees nothing.
		if ( hBLE != 0 ) {
			BLECmd.FreeHandle(hBLE);
		}
		hBLE = BLECmd.Init( model );
		// On failure hBLE stays zero, so a later init frees nothing before trying again.
		if ( hBLE == 0 ) {
			return BLECMD_RESULT_INVALID_HANDLE;
		}
		return BLECMD_RESULT_SUCCESS;
	}

	/**
	 * Returns only the native status; the packed bytes arrive through onDataPackComplete, which
	 * also receives this commandID so a caller can pair a result with its request.
	 */
	public int dataPack(byte command, String contentJson, int commandID) {
		return BLECmd.DataPack(hBLE, command, contentJson, commandID);
	}

	/**
	 * The unpacked text likewise arrives through onDataUnpackComplete; the return value is only a
	 * status code.
	 */
	public int dataUnpack(byte[] dataBytes) {
		return BLECmd.DataUnpack(hBLE, dataBytes);
	}

	public Object getUserData() {
		return userData;
	}

	/**
	 * Stored only on this instance, while the listeners are shared, so two instances using one
	 * listener can still be told apart by their user data.
	 */
	public void setUserData(Object object) {
		this.userData = object;
	}

	public void setOnDataPackCompleteListener(OnDataPackCompleteListener listener) {
		// Native registration comes first: the listener field changes only when native code
		// accepts the setting, so a failed call leaves the previous listener in place. A null
		// listener clears the native callback name.
		if ( null == listener ) {
			if ( BLECMD_RESULT_SUCCESS != SetDataPackCompleteEvent(hBLE, null) ) {
				return;
			}
		} else {
			// This string must stay equal to the instance method's name below; renaming
			// onDataPackComplete without changing it breaks the link native code relies on.
			if ( BLECMD_RESULT_SUCCESS != SetDataPackCompleteEvent(hBLE, "onDataPackComplete") ) {
				return;
			}
		}
		mOnDataPackCompleteListener = listener;
	}

	/**
	 * Same order and rules as the pack setter, using the unpack callback name.
	 */
	public void setOnDataUnpackCompleteListener(OnDataUnpackCompleteListener listener) {
		if ( null == listener ) {
			if ( BLECMD_RESULT_SUCCESS != SetDataUnpackCompleteEvent(hBLE, null) ) {
				return;
			}
		} else {
			if ( BLECMD_RESULT_SUCCESS != SetDataUnpackCompleteEvent(hBLE, "onDataUnpackComplete") ) {
				return;
			}
		}
		mOnDataUnpackCompleteListener = listener;
	}

	/**
	 * Called through the name registered above; it reorders the native arguments for the listener
	 * and appends this instance's user data. For example native (7, 0, bytes, 0x05) reaches the
	 * listener as (bytes, 0x05, 0, 7, userData).
	 */
	public void onDataPackComplete(int commandID, int result, byte[] outDataPack, byte outCommand) {
		// Reads the shared field once into a local, so a listener cleared by another thread
		// between the check and the call cannot cause a null dereference.
		OnDataPackCompleteListener listener = mOnDataPackCompleteListener;
		if (null != listener) {
			listener.onDataPackComplete(outDataPack, outCommand, result, commandID, this.userData);
		}
	}

	/**
	 * Unpack counterpart with the same reordering and a string payload; if no listener is set, the
	 * result is dropped.
	 */
	public void onDataUnpackComplete(int commandID, int result, String outDataUnpack, byte outCommand) {
		OnDataUnpackCompleteListener listener = mOnDataUnpackCompleteListener;
		if (null != listener) {
			listener.onDataUnpackComplete(outDataUnpack, outCommand, result, commandID, this.userData);
		}
	}

	/**
	 * Passes the handle and errorNum, as a plain Object, to native code and returns its status.
	 */
	public int lastError(Integer errorNum) {
		return BLECmd.LastError(hBLE, errorNum);
	}

	/**
	 * Asks native code for the handle's model instead of reading any Java field.
	 */
	public int getModel(Integer model) {
		return BLECmd.GetModel(hBLE, model);
	}

	@Override
	protected void finalize() {
		BLECmd.FreeHandle(hBLE);
	}
	/////////////////////////////////////////////////////////////////////////
	// JNI Interface
	static native String LibVersionText();
	static native int SetMessageLogPath( String logPath );
	static native String StrError(int errorCode);
	static native void Debug(int show);
	static native String Get_SWMode_Table(String lan_prefix,int swMode);
	static native String Get_IPTV_WanTag_Table(String wan_prefix);
	static native long Init(int model);
	static native int DataPack(long hBLE, byte command, String contentJson, int commandID);
	static native int DataUnpack(long hBLE, byte[] dataBytes);
	/**
	 * Takes the name of the Java method native code should call back, or null to clear it.
	 */
	static native int SetDataPackCompleteEvent(long hBLE, String method);
	static native int SetDataUnpackCompleteEvent(long hBLE, String method);
	static native int LastError(long hBLE, Object errorNum);
	static native int GetModel(long hBLE, Object model);
	static native int FreeHandle(long hBLE);

	static {
		// Library names loaded in order when the class is first initialized, before any native
		// method can run.
		final String jniLibs[] = {
				"BLECmd",
		};
		try {
			for (String libName : jniLibs) {
				System.loadLibrary(libName);
			}
		} catch (UnsatisfiedLinkError e) {
			// Wrapping the error in an unchecked exception makes class initialization fail, so any
			// later use of BLECmd throws at once.
			throw new RuntimeException(e);
		}
		mOnDataPackCompleteListener = null;
		mOnDataUnpackCompleteListener = null;
	}
	/////////////////////////////////////////////////////////////////////////
	// Listener Interface
	public interface OnDataPackCompleteListener {
		void onDataPackComplete(byte[] outDataPack, byte outCommand, int result, int commandID, Object userData);
	}
	/**
	 * Same argument order for unpack, with the payload as a string.
	 */
	public interface OnDataUnpackCompleteListener {
		void onDataUnpackComplete(String outDataUnpack, byte outCommand, int result, int commandID, Object userData);
	}
	/////////////////////////////////////////////////////////////////////////
}
