/*
 * Builds the XML body of a deletesharecode request. Token, userid, entrytype and entryid are
 * always written, and a password element is added only when a non-blank password was supplied.
 * toXml gives the request as sent, and toRedactedXml gives the same structure with the secret
 * fields masked. Both methods apply the same blank-password test, so their outputs always have the
 * same elements.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class DeleteShareCodeRequest {
	private String token;
	private String userId;
	private String entryType;
	private String entryId;
	/**
	 * The constructor overwrites this null initializer and stores the password as given, including
	 * null.
	 */
	private String password=null;
	
	/**
	 * Unlike CopyFileRequest, token comes first here and userId second; the arguments are stored
	 * without checks.
	 */
	public DeleteShareCodeRequest(String token, String userId,
			String entryType, String entryId, String password) {
		super();
		this.token = token;
		this.userId = userId;
		this.entryType = entryType;
		this.entryId = entryId;
		this.password = password;
	}

	// Same request as toXml(), but token and password are written as ApiConstants.TOKEN
	public String toRedactedXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "deletesharecode");

            serializer.startTag("", "token");
            serializer.text(ApiConstants.TOKEN);
            serializer.endTag("", "token");

            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");

            serializer.startTag("", "entrytype");
            serializer.text(entryType);
            serializer.endTag("", "entrytype");

            serializer.startTag("", "entryid");
            serializer.text(entryId);
            serializer.endTag("", "entryid");
            
            // This test keeps the password element present exactly when toXml would write one, so
            // redacted and real output have the same shape; for example, a password of three
            // spaces trims to length 0 and is left out of both.
            if (password!=null && password.trim().length()>0) {
            	serializer.startTag("", "password");
                serializer.text(ApiConstants.TOKEN);
                serializer.endTag("", "password");
			}

            serializer.endTag("", "deletesharecode");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Returns the request with the real token and password text.
	 */
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "deletesharecode");

            serializer.startTag("", "token");
            serializer.text(token);
            serializer.endTag("", "token");

            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");

            serializer.startTag("", "entrytype");
            serializer.text(entryType);
            serializer.endTag("", "entrytype");

            serializer.startTag("", "entryid");
            serializer.text(entryId);
            serializer.endTag("", "entryid");
            
            // Trim is used only for the check, so a password such as " abc " passes and is written
            // with its spaces intact.
            if (password!=null && password.trim().length()>0) {
            	serializer.startTag("", "password");
                serializer.text(password);
                serializer.endTag("", "password");
			}
            
            serializer.endTag("", "deletesharecode");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
}
