/*
 * Serializes a change-password request into a changepassword document holding the user id, current
 * password and new hashed password. toXml writes the real values. toMaskedXml writes the same
 * elements in the same order but puts ApiConstants.maskedPassword in both password elements and
 * keeps the user id. Unlike the response classes, values go straight to serializer.text without
 * TextCodec, and no status element is written.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class ChangePasswordRequest {

    private String userId;
    private String password;
    private String newHashPassword;


    /**
     * Values are stored exactly as given with no checks, so a null only shows up when the
     * serializer writes it.
     */
    public ChangePasswordRequest(String userId, String password, String newHashPassword) {
        this.userId = userId;
        this.password = password;
        this.newHashPassword = newHashPassword;
    }

    // Same document as toXml, but both passwords are replaced by the masked placeholder
    public String toMaskedXml() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "changepassword");
            // userId
            serializer.startTag("", "userid");
            // The user id stays real in the masked output, so only the two password texts differ
            // from toXml.
            serializer.text(userId);
            serializer.endTag("", "userid");
            // password
            serializer.startTag("", "password");
            serializer.text(ApiConstants.maskedPassword);
            serializer.endTag("", "password");
            // newHashPassword
            serializer.startTag("", "newhashpwd");
            serializer.text(ApiConstants.maskedPassword);
            serializer.endTag("", "newhashpwd");
            serializer.endTag("", "changepassword");
            serializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String toXml() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "changepassword");
            // userId
            serializer.startTag("", "userid");
            // Values are written directly: the serializer escapes XML specials such as & or <, but
            // no other encoding is applied.
            serializer.text(userId);
            serializer.endTag("", "userid");
            // password
            serializer.startTag("", "password");
            serializer.text(password);
            serializer.endTag("", "password");
            // newHashPassword
            serializer.startTag("", "newhashpwd");
            serializer.text(newHashPassword);
            serializer.endTag("", "newhashpwd");
            serializer.endTag("", "changepassword");
            serializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
