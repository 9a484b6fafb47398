/*
 * Builds the login request document from a user id, password, MD5 MAC string and device name
 * supplied at construction, plus three fixed values: device type, device service and permission.
 * toXml writes all seven elements with their real values; toXmlMasked writes the same elements in
 * the same order but with the mask text in place of password and MAC. Both methods build a new
 * serializer per call and wrap any failure in a RuntimeException.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

/**
 * this class provides all the attributes a login request should need.
 */
public class LoginRequest {
	private String userId;
	private String password;
	private String deviceMd5Mac;
	private String deviceName;
	private String deviceType;
	private String deviceService;
	/**
	 * No setter exists, so every login request sends permission 0.
	 */
	private String permission = "0";

	public LoginRequest(String userId, String password, String deviceMd5Mac, String deviceName) {
		this.userId = userId;
		this.password = password;
		this.deviceMd5Mac = deviceMd5Mac;
		this.deviceName = deviceName;
		// The device type is the literal 13 here; it matches the initial value of
		// AppVersion.deviceType but does not read that field, so changing one leaves the other as
		// it is.
		this.deviceType = "13";
		// Device service is always sent as an empty deviceservice element.
		this.deviceService = "";
	}
	
	/**
	 * generate the request xml with the password and mac replaced by the mask text.
	 * @return the masked request xml
	 */
	public String toXmlMasked() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // setOutput is called before startDocument so the XML declaration, with UTF-8 encoding
            // and standalone set, lands in the writer.
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "login");
            
            serializer.startTag("", "userid");
            serializer.text(this.userId);
            serializer.endTag("", "userid");
            
            serializer.startTag("", "passwd");
            // Password and MAC are the only masked values; userid, devicename and the fixed values
            // appear exactly as in toXml.
            serializer.text(Constants.MASK);
            serializer.endTag("", "passwd");
            
            serializer.startTag("", "devicemd5mac");
            serializer.text(Constants.MASK);
            serializer.endTag("", "devicemd5mac");
            
            serializer.startTag("", "devicename");
            serializer.text(this.deviceName);
            serializer.endTag("", "devicename");
            
            serializer.startTag("", "deviceservice");
            serializer.text(this.deviceService);
            serializer.endTag("", "deviceservice");
            
            serializer.startTag("", "devicetype");
            serializer.text(this.deviceType);
            serializer.endTag("", "devicetype");
            
            serializer.startTag("", "permission");
            serializer.text(this.permission);
            serializer.endTag("", "permission");
            
            serializer.endTag("", "login");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * generate request xml with the attributes of this class.
	 * @return the whole request xml
	 */
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "login");
            
            serializer.startTag("", "userid");
            // Fields go to text unchanged with no null substitution, unlike the response classes
            // that use StringUtils.nullToEmpty, so constructor arguments are written as passed.
            serializer.text(this.userId);
            serializer.endTag("", "userid");
            
            serializer.startTag("", "passwd");
            serializer.text(this.password);
            serializer.endTag("", "passwd");
            
            serializer.startTag("", "devicemd5mac");
            serializer.text(this.deviceMd5Mac);
            serializer.endTag("", "devicemd5mac");
            
            serializer.startTag("", "devicename");
            serializer.text(this.deviceName);
            serializer.endTag("", "devicename");
            
            serializer.startTag("", "deviceservice");
            serializer.text(this.deviceService);
            serializer.endTag("", "deviceservice");
            
            serializer.startTag("", "devicetype");
            serializer.text(this.deviceType);
            serializer.endTag("", "devicetype");
            
            serializer.startTag("", "permission");
            serializer.text(this.permission);
            serializer.endTag("", "permission");
            
            // Element order matches toXmlMasked exactly; changing one without the other makes the
            // two documents differ in more than the masked values.
            serializer.endTag("", "login");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
}
