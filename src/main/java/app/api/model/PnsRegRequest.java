/*
 * Builds the pns_reg request document carrying a customer id, device id, device ticket and a PNS
 * token, all fixed at construction. toXml writes the four values in that order; toXmlMasked writes
 * the same elements but replaces only the device ticket with the mask text, leaving the PNS token
 * visible. Each call uses a fresh serializer and StringWriter and rethrows any failure as a
 * RuntimeException.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

public class PnsRegRequest {
	private String cusId;
	private String deviceId;
	private String deviceTicket;
	private String pnsToken;
	
	/**
	 * Stores all four arguments as given, with no null or empty checks.
	 */
	public PnsRegRequest(String cusId,
			String deviceId,
			String deviceTicket,
			String pnsToken){
		
		this.cusId = cusId;
		this.deviceId = deviceId;
		this.deviceTicket = deviceTicket;
		this.pnsToken = pnsToken;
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
            
            // The root element name contains an underscore, unlike the login and logout request
            // roots.
            serializer.startTag("", "pns_reg");
            
            serializer.startTag("", "cusid");
            serializer.text(cusId);
            serializer.endTag("", "cusid");
            
            serializer.startTag("", "deviceid");
            serializer.text(deviceId);
            serializer.endTag("", "deviceid");
            
            serializer.startTag("", "deviceticket");
            serializer.text(Constants.MASK);
            serializer.endTag("", "deviceticket");
            
            serializer.startTag("", "pnstoken");
            // The token appears unmasked in both methods.
            serializer.text(pnsToken);
            serializer.endTag("", "pnstoken");
            
            serializer.endTag("", "pns_reg");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Mirrors toXmlMasked element for element; a new element must be added to both to keep the two
	 * documents aligned.
	 */
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "pns_reg");
            
            serializer.startTag("", "cusid");
            serializer.text(cusId);
            serializer.endTag("", "cusid");
            
            serializer.startTag("", "deviceid");
            serializer.text(deviceId);
            serializer.endTag("", "deviceid");
            
            serializer.startTag("", "deviceticket");
            serializer.text(deviceTicket);
            serializer.endTag("", "deviceticket");
            
            serializer.startTag("", "pnstoken");
            serializer.text(pnsToken);
            serializer.endTag("", "pnstoken");
            
            serializer.endTag("", "pns_reg");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
