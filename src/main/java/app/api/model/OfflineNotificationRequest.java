/*
 * Produces the set_offlinenotification request body: a root element holding customerid, deviceid
 * and deviceticket in that order. toXml emits the stored ticket, while toRedactedXml swaps in
 * Constants.PLACEHOLDER and leaves the other two values as given. Each call starts a new
 * serializer over its own StringWriter, so the methods can be called repeatedly and in any order.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

public class OfflineNotificationRequest {

	/**
	 * These initializers never reach the output, because the only constructor overwrites all three
	 * fields from its arguments.
	 */
	private String customerId = null;

	private String deviceId = "";

	private String deviceTicket = null;

	public OfflineNotificationRequest(String customerId, String deviceId, String deviceTicket) {
		super();
		this.customerId = customerId;
		this.deviceId = deviceId;
		this.deviceTicket = deviceTicket;
	}

	public String toRedactedXml() {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);

			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			s.startDocument("UTF-8", true);

			s.startTag("", "set_offlinenotification");
			{
				s.startTag("", "customerid").text(customerId).endTag("", "customerid");
				s.startTag("", "deviceid").text(deviceId).endTag("", "deviceid");
				s.startTag("", "deviceticket").text(Constants.PLACEHOLDER).endTag("", "deviceticket");
			}
			s.endTag("", "set_offlinenotification");

			s.endDocument();
		} catch (Exception e) {
			// Checked serializer exceptions are rethrown as RuntimeException with the original as
			// cause.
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

			s.startTag("", "set_offlinenotification");
			{
				s.startTag("", "customerid").text(customerId).endTag("", "customerid");
				s.startTag("", "deviceid").text(deviceId).endTag("", "deviceid");
				s.startTag("", "deviceticket").text(deviceTicket).endTag("", "deviceticket");
			}
			s.endTag("", "set_offlinenotification");

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}
}
