/*
 * Holds public, non-final static version strings and a device type code.
 */
package app.api.model;

public class AppVersion {
	
	public static String appVersion = "1002.01";		//app版本
	public static String sdkVersion = "1.0.0";
	public static String deviceType = "13";
}
