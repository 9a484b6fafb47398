/*
 * Serializes the answer to a remove request as a remove element holding the inherited status and
 * the scrip set by the caller, with the scrip passed through TextCodec.encode.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class RemoveResponse extends XmlResponse {
	/**
	 * Set through setScrip; toXml writes whatever value was last set here.
	 */
	private  String scrip;
	
	@Override
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "remove");

            serializer.startTag("", "status");
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");
            
            serializer.startTag("", "scrip");
            serializer.text(TextCodec.encode(scrip));
            serializer.endTag("", "scrip");

            serializer.endTag("", "remove");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	public void setScrip(String scrip) {
		this.scrip = scrip;
	}
}
