/*
 * Turns a customer, a device, a target device and a map from user ids to share codes into a
 * userbindtodevice_update document. toXml writes the device ticket, while toRedactedXml writes
 * Constants.PLACEHOLDER; both otherwise emit the same elements in the same order. The constructor
 * stores the map reference, so entries changed after construction still show up at serialization
 * time.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

/**
 * Builds the userbindtodevice_update request, listing each paired user with
 * its share code.
 */
public class UserBindToDeviceUpdateRequest {

	private String cusId;

	private String deviceId;

	private String deviceTicket;

	private String toDeviceId;

	/**
	 * The default empty map is replaced by the constructor's argument, which must not be null
	 * because both serializers call size() on it.
	 */
	private android.support.v4.util.ArrayMap<String, String> pairedUsers = new android.support.v4.util.ArrayMap<String, String>();

	public UserBindToDeviceUpdateRequest(String cusId, String deviceId, String deviceTicket, String toDeviceId, android.support.v4.util.ArrayMap<String, String> pairedUsers) {
		super();
		this.cusId = cusId;
		this.deviceId = deviceId;
		this.deviceTicket = deviceTicket;
		this.toDeviceId = toDeviceId;
		this.pairedUsers = pairedUsers;
	}

	public String toRedactedXml() {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);

			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			s.startDocument("UTF-8", true);

			s.startTag("", "userbindtodevice_update");
			{
				s.startTag("", "cusid").text(cusId).endTag("", "cusid");
				s.startTag("", "deviceid").text(deviceId).endTag("", "deviceid");
				s.startTag("", "deviceticket").text(Constants.PLACEHOLDER).endTag("", "deviceticket");
				s.startTag("", "todeviceid").text(toDeviceId).endTag("", "todeviceid");
				// A pairedusers wrapper appears only when the map has entries; with an empty map
				// the document ends after todeviceid. For example, two entries give one
				// pairedusers element holding two paireduser elements.
				if (pairedUsers.size() > 0) {
					s.startTag("", "pairedusers");

					Set<String> set = pairedUsers.keySet();
					// Keys come out in ArrayMap's iteration order, which follows its internal hash
					// ordering rather than insertion order.
					for (String key : set) {
						s.startTag("", "paireduser");
						{
							s.startTag("", "userid").text(key).endTag("", "userid");
							// The share code is looked up per key, so each paireduser pairs a user
							// id with its own map value.
							s.startTag("", "paired_share_code").text(pairedUsers.get(key)).endTag("", "paired_share_code");
						}
						s.endTag("", "paireduser");
					}

					s.endTag("", "pairedusers");
				}
			}
			s.endTag("", "userbindtodevice_update");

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

			s.startTag("", "userbindtodevice_update");
			{
				s.startTag("", "cusid").text(cusId).endTag("", "cusid");
				s.startTag("", "deviceid").text(deviceId).endTag("", "deviceid");
				s.startTag("", "deviceticket").text(deviceTicket).endTag("", "deviceticket");
				s.startTag("", "todeviceid").text(toDeviceId).endTag("", "todeviceid");
				if (pairedUsers.size() > 0) {
					s.startTag("", "pairedusers");

					Set<String> set = pairedUsers.keySet();
					for (String key : set) {
						s.startTag("", "paireduser");
						{
							s.startTag("", "userid").text(key).endTag("", "userid");
							s.startTag("", "paired_share_code").text(pairedUsers.get(key)).endTag("", "paired_share_code");
						}
						s.endTag("", "paireduser");
					}

					s.endTag("", "pairedusers");
				}
			}
			s.endTag("", "userbindtodevice_update");

			s.endDocument();
		} catch (Exception e) {
			// Any serializer failure is rethrown unchecked with the cause kept.
			throw new RuntimeException(e);
		}

		return writer.toString();
	}
}
