/*
 * Builds the XML body of a remove request: a remove element holding token, scrip, userid, id and
 * isgroupaware. The scrip value is fixed once in the constructor from the current clock, so toXml
 * and toRedactedXml on the same object emit the same scrip. toRedactedXml differs only in writing
 * ApiConstants.TOKEN instead of the token.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class RemoveRequest {
	
    private String token;
    /**
     * Holds a decimal string of milliseconds since the epoch, taken at construction time; two
     * requests built in the same millisecond share it.
     */
    private String scrip;
    private String userId;
    private String id;
    private String isGroupAware;

	
    /**
     * isGroupAware is a string written verbatim, so the caller decides its textual form.
     */
    public RemoveRequest(String userId, String token,
			String id, String isGroupAware) {
		super();
		this.userId = userId;
		this.token = token;
		this.id = id;
		this.isGroupAware = isGroupAware;
		// Taking the time here, rather than in the serializers, keeps repeated serializations of
		// one request identical.
		scrip = String.valueOf(System.currentTimeMillis());
	}



	/**
	 * Same elements and order as toXml, with ApiConstants.TOKEN in the token element.
	 */
	public String toRedactedXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "remove");

            serializer.startTag("", "token");
            serializer.text(ApiConstants.TOKEN);
            serializer.endTag("", "token");
            
            serializer.startTag("", "scrip");
            serializer.text(scrip);
            serializer.endTag("", "scrip");

            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");
            
            serializer.startTag("", "id");
            serializer.text(id);
            serializer.endTag("", "id");

            serializer.startTag("", "isgroupaware");
            serializer.text(isGroupAware);
            serializer.endTag("", "isgroupaware");
            
            serializer.endTag("", "remove");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "remove");

            serializer.startTag("", "token");
            serializer.text(token);
            serializer.endTag("", "token");
            
            serializer.startTag("", "scrip");
            serializer.text(scrip);
            serializer.endTag("", "scrip");

            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");
            
            serializer.startTag("", "id");
            serializer.text(id);
            serializer.endTag("", "id");

            serializer.startTag("", "isgroupaware");
            serializer.text(isGroupAware);
            serializer.endTag("", "isgroupaware");
            
            serializer.endTag("", "remove");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Serializer failures surface as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
	}
}
