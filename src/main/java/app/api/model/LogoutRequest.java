/*
 * Builds the logout request document from a customer id, device id and device ticket fixed at
 * construction, with no setters afterwards. toXml writes all three values; toXmlMasked writes the
 * same three elements in the same order with the ticket replaced by the mask text. Each call
 * creates its own serializer and writer and turns any serializer failure into a RuntimeException.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

public class LogoutRequest {
	private String cusId;
	private String deviceId;
	private String deviceTicket;
	
	/**
	 * Arguments are stored as given; none is checked for null or empty.
	 */
	public LogoutRequest(String cusId,
			String deviceId,
			String deviceTicket){
		
		this.cusId = cusId;
		this.deviceId = deviceId;
		this.deviceTicket = deviceTicket;
	}
	
	/**
	 * generate the request xml with the device ticket replaced by the mask text.
	 * @return the masked request xml
	 */
	public String toXmlMasked() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "logout");
            
            serializer.startTag("", "cusid");
            // Values go to text unchanged, with no null substitution.
            serializer.text(cusId);
            serializer.endTag("", "cusid");
            
            serializer.startTag("", "deviceid");
            serializer.text(deviceId);
            serializer.endTag("", "deviceid");
            
            serializer.startTag("", "deviceticket");
            serializer.text(Constants.MASK);
            serializer.endTag("", "deviceticket");
            
            serializer.endTag("", "logout");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Element names and order mirror toXmlMasked, so the two outputs differ only in deviceticket.
	 */
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "logout");
            
            serializer.startTag("", "cusid");
            serializer.text(cusId);
            serializer.endTag("", "cusid");
            
            serializer.startTag("", "deviceid");
            serializer.text(deviceId);
            serializer.endTag("", "deviceid");
            
            serializer.startTag("", "deviceticket");
            serializer.text(deviceTicket);
            serializer.endTag("", "deviceticket");
            
            serializer.endTag("", "logout");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Wraps any serializer exception, checked or not, in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
	}
}
