/*
 * Builds the XML body of a userbindtodevice_list request from four strings set in the constructor.
 * toXml writes the real values. toRedactedXml writes the same document but puts
 * Constants.PLACEHOLDER in deviceticket, so its output can be shown without the ticket. Each call
 * makes a fresh serializer and writer and reads only the fields.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

public class BindDeviceListRequest {
	private String cusId;
	private String deviceId;
	/**
	 * Read only by toXml; toRedactedXml never uses it.
	 */
	private String deviceTicket;
	private String toDeviceId;

	public BindDeviceListRequest(String cusId, String deviceId, String deviceTicket, String toDeviceId) {
		super();
		this.cusId = cusId;
		this.deviceId = deviceId;
		this.deviceTicket = deviceTicket;
		this.toDeviceId = toDeviceId;
	}

	/**
	 * Must list the same elements in the same order as toXml, differing only in the ticket, or the
	 * redacted copy stops matching what is sent.
	 */
	public String toRedactedXml() {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);

			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			s.startDocument("UTF-8", true);

			s.startTag("", "userbindtodevice_list");
			{
				s.startTag("", "cusid").text(cusId).endTag("", "cusid");
				s.startTag("", "deviceid").text(deviceId).endTag("", "deviceid");
				s.startTag("", "deviceticket").text(Constants.PLACEHOLDER).endTag("", "deviceticket");
				s.startTag("", "todeviceid").text(toDeviceId).endTag("", "todeviceid");
			}
			s.endTag("", "userbindtodevice_list");

			s.endDocument();
		} catch (Exception e) {
			// Any serializer or writer failure is rethrown unchecked with the cause attached, so
			// callers get either the whole document or an exception.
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

			s.startTag("", "userbindtodevice_list");
			{
				s.startTag("", "cusid").text(cusId).endTag("", "cusid");
				s.startTag("", "deviceid").text(deviceId).endTag("", "deviceid");
				s.startTag("", "deviceticket").text(deviceTicket).endTag("", "deviceticket");
				s.startTag("", "todeviceid").text(toDeviceId).endTag("", "todeviceid");
			}
			s.endTag("", "userbindtodevice_list");

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}
}
