package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.util.StringUtils;

/**
 * Reply holding only a status and the server time (userbindtodevice_update); the other
 * status-and-time replies extend it under their own root element.
 */
public class StatusTimeResponse extends XmlMessage {
	private String time;

	protected String rootTag() {
		return "userbindtodevice_update";
	}

	@Override
	public String toXml() {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);
			s.startDocument("UTF-8", true);

			s.startTag("", rootTag());
			{
				s.startTag("", "status").text(String.valueOf(status)).endTag("", "status");
				s.startTag("", "time").text(StringUtils.nullToEmpty(time)).endTag("", "time");
			}
			s.endTag("", rootTag());

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	public void setTime(String time) {
		this.time = time;
	}
}
