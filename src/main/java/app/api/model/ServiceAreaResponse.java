/*
 * Holds a service-area response and renders it as a getservicearea document: the inherited status,
 * then the area and time strings, each passed through StringUtils.nullToEmpty. Only serviceArea
 * can be read back; time has a setter but only toXml reads it.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.util.StringUtils;

public class ServiceAreaResponse extends XmlMessage {
	private String serviceArea;
	private String time;

	@Override
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "getservicearea");
            
            serializer.startTag("", "status");
            // String.valueOf turns the int status into text, so 3 is written as
            // <status>3</status>.
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");
            
            serializer.startTag("", "servicearea");
            serializer.text(StringUtils.nullToEmpty(serviceArea));
            serializer.endTag("", "servicearea");
            
            serializer.startTag("", "time");
            serializer.text(StringUtils.nullToEmpty(time));
            serializer.endTag("", "time");
            
            serializer.endTag("", "getservicearea");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Failures surface as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
	}

	public String getServiceArea() {
		return serviceArea;
	}

	public void setServiceArea(String serviceArea) {
		this.serviceArea = serviceArea;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
