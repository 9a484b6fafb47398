/*
 * Builds the XML body of a login call under a root element named aaa: user id, password, a
 * timestamp, a switch flag and an optional auxiliary password. The timestamp is taken at
 * construction, so every serialization of one instance carries the same time. toXml writes the
 * real secrets, while toXmlWithDefaultPassword writes ApiConstants.defaultValue in both password
 * slots and keeps everything else identical.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class LoginRequest {

    private String userId;

    private String password;

    private String time;

    private String isSwitchAssigned;

    private String auxPassword;

    public LoginRequest(String userId, String password) {
        this.userId = userId;
        this.password = password;
        // Captured once here as the decimal form of System.currentTimeMillis; for example, a clock
        // value of 1234 ms becomes the string "1234".
        this.time = String.valueOf(System.currentTimeMillis());
        // Both constructors set isSwitchAssigned to "0".
        this.isSwitchAssigned = "0";
    }

    /**
     * This form also stores the auxiliary password. The two-argument form leaves it null, which
     * makes both builders skip the auxpassword element.
     */
    public LoginRequest(String userId, String password, String auxPassword) {
        this.userId = userId;
        this.password = password;
        this.auxPassword = auxPassword;
        this.time = String.valueOf(System.currentTimeMillis());
        this.isSwitchAssigned = "0";
    }

    // Same as toXml(), but both password fields carry ApiConstants.defaultValue instead of the real values
    public String toXmlWithDefaultPassword() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "aaa");

            // userId
            s.startTag("", "userid");
            // Request values go to the serializer without TextCodec, so the serializer's own text
            // escaping is the only transformation applied.
            s.text(this.userId);
            s.endTag("", "userid");

            // password
            s.startTag("", "password");
            s.text(ApiConstants.defaultValue);
            s.endTag("", "password");

            // time
            s.startTag("", "time");
            s.text(this.time);
            s.endTag("", "time");

            // isSwitchAssigned
            s.startTag("", "isswitchassigned");
            s.text(this.isSwitchAssigned);
            s.endTag("", "isswitchassigned");

            // auxPassword
            if (this.auxPassword != null && this.auxPassword.trim().length() > 0) {
                s.startTag("", "auxpassword");
                s.text(ApiConstants.defaultValue);
                s.endTag("", "auxpassword");
            }

            s.endTag("", "aaa");
            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String toXml() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "aaa");

            // userId
            s.startTag("", "userid");
            s.text(this.userId);
            s.endTag("", "userid");

            // password
            s.startTag("", "password");
            s.text(this.password);
            s.endTag("", "password");

            // time
            s.startTag("", "time");
            s.text(this.time);
            s.endTag("", "time");

            // isSwitchAssigned
            s.startTag("", "isswitchassigned");
            s.text(this.isSwitchAssigned);
            s.endTag("", "isswitchassigned");

            // auxPassword
            if (this.auxPassword != null && this.auxPassword.trim().length() > 0) {
                s.startTag("", "auxpassword");
                s.text(this.auxPassword);
                s.endTag("", "auxpassword");
            }

            s.endTag("", "aaa");
            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
