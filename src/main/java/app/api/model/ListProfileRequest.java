/*
 * Builds the listprofile request document for a customer from the customer id and two tickets
 * given at construction. toXml writes every value as given, while toXmlMasked writes the same five
 * elements in the same order but puts the mask text in place of both tickets. Each call makes a
 * fresh serializer and StringWriter, so the object holds no serialization state and either method
 * may be called any number of times.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

public class ListProfileRequest {
	private String cusId;
	private String userTicket;
	private String deviceTicket;
	/**
	 * friendId and deviceId start as empty strings and have no setters, so both methods always
	 * emit empty friendid and deviceid elements.
	 */
	private String friendId = "";
	private String deviceId = "";
	
	public ListProfileRequest(String cusId,
			String userTicket,
			String deviceTicket) {
		this.cusId = cusId;
		this.userTicket = userTicket;
		this.deviceTicket = deviceTicket;
	}
	
	/**
	 * generate the request xml with the tickets replaced by the mask text.
	 * @return the masked request xml
	 */
	public String toXmlMasked() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // setOutput must come before startDocument, since the serializer has nowhere to write
            // until then; the second argument marks the document standalone.
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "listprofile");
            
            serializer.startTag("", "cusid");
            serializer.text(cusId);
            serializer.endTag("", "cusid");
            
            serializer.startTag("", "userticket");
            serializer.text(Constants.MASK);
            serializer.endTag("", "userticket");
            
            serializer.startTag("", "deviceticket");
            serializer.text(Constants.MASK);
            serializer.endTag("", "deviceticket");
            
            serializer.startTag("", "friendid");
            serializer.text(friendId);
            serializer.endTag("", "friendid");
            
            serializer.startTag("", "deviceid");
            serializer.text(deviceId);
            serializer.endTag("", "deviceid");
            
            serializer.endTag("", "listprofile");

            serializer.endDocument();

            // endDocument has already closed any open tags and flushed the serializer, so the
            // writer now holds the complete document.
            return writer.toString();
        } catch (Exception e) {
            // Serializer failures, checked or not, reach the caller as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Uses the same element names and order as toXmlMasked; only the two ticket elements differ
	 * between them.
	 */
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "listprofile");
            
            serializer.startTag("", "cusid");
            serializer.text(cusId);
            serializer.endTag("", "cusid");
            
            serializer.startTag("", "userticket");
            serializer.text(userTicket);
            serializer.endTag("", "userticket");
            
            serializer.startTag("", "deviceticket");
            serializer.text(deviceTicket);
            serializer.endTag("", "deviceticket");
            
            serializer.startTag("", "friendid");
            serializer.text(friendId);
            serializer.endTag("", "friendid");
            
            serializer.startTag("", "deviceid");
            serializer.text(deviceId);
            serializer.endTag("", "deviceid");
            
            serializer.endTag("", "listprofile");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
}
