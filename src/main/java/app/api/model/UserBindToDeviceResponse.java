/*
 * Serializes the user ids bound to a device, together with the inherited status and a time, into a
 * userbindtodevice_list document.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.util.StringUtils;

public class UserBindToDeviceResponse extends XmlMessage {
	/**
	 * Callers fill this through the live list that getUserIds returns; its contents are read when
	 * toXml runs.
	 */
	private List<String> userIds = new ArrayList<String>();
	private String time;

	@Override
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
				s.startTag("", "status").text(String.valueOf(status)).endTag("", "status");
				s.startTag("", "time").text(StringUtils.nullToEmpty(time)).endTag("", "time");
				// One userid element per entry, in list order, after time. An empty list yields
				// only status and time.
				for (String userId : userIds) {
					s.startTag("", "userid").text(userId).endTag("", "userid");
				}
			}
			s.endTag("", "userbindtodevice_list");

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	public List<String> getUserIds() {
		return userIds;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
