/*
 * Builds the XML body of a copy request: a copy element holding token, userid, parent and fileid
 * children, filled from four strings fixed at construction. toXml writes the real token.
 * toRedactedXml writes ApiConstants.TOKEN in its place and otherwise matches toXml element for
 * element. Each call builds a fresh serializer and writer, so one object can be serialized any
 * number of times.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class CopyFileRequest {
	
    private String token;
    private String userId;
    private String parentId;
    private String fileId;
	
    /**
     * The argument order is userId, token, fileId, parentId, which differs from the order the XML
     * writes them (token, userid, parent, fileid), so callers must pass values by this position.
     */
    public CopyFileRequest(String userId, String token, String fileId,
			String parentId) {
		super();
		this.userId = userId;
		this.parentId = parentId;
		this.token = token;
		this.fileId = fileId;
	}
	
	/**
	 * Output matches toXml except that the token element carries ApiConstants.TOKEN instead of the
	 * token field; keep both methods' element order in step when editing either.
	 */
	public String toRedactedXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set to yes before the
            // root element.
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "copy");

            serializer.startTag("", "token");
            serializer.text(ApiConstants.TOKEN);
            serializer.endTag("", "token");
            
            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");
            
            serializer.startTag("", "parent");
            serializer.text(parentId);
            serializer.endTag("", "parent");
            
            serializer.startTag("", "fileid");
            serializer.text(fileId);
            serializer.endTag("", "fileid");

            serializer.endTag("", "copy");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Any serializer failure, including an IOException from the writer, is rethrown
            // unchecked, so callers never handle a checked exception.
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Produces the request as sent, with the real token in the token element.
	 */
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "copy");

            serializer.startTag("", "token");
            serializer.text(token);
            serializer.endTag("", "token");
            
            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");
            
            serializer.startTag("", "parent");
            serializer.text(parentId);
            serializer.endTag("", "parent");

            serializer.startTag("", "fileid");
            serializer.text(fileId);
            serializer.endTag("", "fileid");

            serializer.endTag("", "copy");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
}
