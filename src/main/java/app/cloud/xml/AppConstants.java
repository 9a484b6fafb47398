/*
 * Holds shared default values as public static strings that are not final, so any code in the
 * process can read or reassign them.
 */
package app.cloud.xml;

public class AppConstants {

    public static String defaultStatus = "0";

    public static String appVersion = "1.0.0";

    public static String emptyToken = "";

    public static String emptySessionId = "";

    public static String defaultPassword = "123456";

    public static String emptyName = "";

}
