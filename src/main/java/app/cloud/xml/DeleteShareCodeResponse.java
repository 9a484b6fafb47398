/*
 * Serializes the result of a share-code deletion as a deletesharecode element. It holds the
 * inherited status and then a second element whose text is the message passed through
 * TextCodec.encode. The message must be set through setMessage before toXml is called.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class DeleteShareCodeResponse extends XmlResponse {
	private String message;

	@Override
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "deletesharecode");

            serializer.startTag("", "status");
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");

            serializer.startTag("", "");
            serializer.text(TextCodec.encode(message));
            serializer.endTag("", "");
            
            serializer.endTag("", "deletesharecode");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	/**
	 * Stored as given; encoding happens only when toXml writes it.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
