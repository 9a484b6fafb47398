/*
 * Builds the unregister request body: a root unregister element containing cusid, deviceticket and
 * unregisterdeviceid. The constructor sets all three values. toXml and toRedactedXml differ only
 * in whether deviceticket holds the real ticket or Constants.PLACEHOLDER. Each call uses its own
 * serializer and writer.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

public class UnregisterRequest {
	
	private String cusId = null;

	private String deviceTicket = null;
	
	/**
	 * The null and empty-string initializers never survive construction, because the only
	 * constructor assigns every field.
	 */
	private String unregisterDeviceId = "";

	public UnregisterRequest(String cusId, String deviceTicket, String unregisterDeviceId) {
		super();
		this.cusId = cusId;
		this.deviceTicket = deviceTicket;
		this.unregisterDeviceId = unregisterDeviceId;
	}

	public String toRedactedXml() {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);

			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			s.startDocument("UTF-8", true);

			s.startTag("", "unregister");
			{
				s.startTag("", "cusid").text(cusId).endTag("", "cusid");
				// The ticket is masked for display; the element order must stay identical to
				// toXml.
				s.startTag("", "deviceticket").text(Constants.PLACEHOLDER).endTag("", "deviceticket");
				s.startTag("", "unregisterdeviceid").text(unregisterDeviceId).endTag("", "unregisterdeviceid");
			}
			s.endTag("", "unregister");

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	public String toXml() {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);

			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			s.startDocument("UTF-8", true);

			s.startTag("", "unregister");
			{
				s.startTag("", "cusid").text(cusId).endTag("", "cusid");
				s.startTag("", "deviceticket").text(deviceTicket).endTag("", "deviceticket");
				s.startTag("", "unregisterdeviceid").text(unregisterDeviceId).endTag("", "unregisterdeviceid");
			}
			s.endTag("", "unregister");

			s.endDocument();
		} catch (Exception e) {
			// Serializer errors become a RuntimeException with the cause attached.
			throw new RuntimeException(e);
		}

		return writer.toString();
	}
}
