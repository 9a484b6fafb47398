/*
 * Renders a status reply as XML holding the status inherited from XmlMessage, an error description
 * and a time. The error text and time pass through StringUtils.nullToEmpty before they are
 * written.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.util.StringUtils;

public class StatusResponse extends XmlMessage {
	private String errorDesc;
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

			s.startTag("", "registration");
			{
				// status is declared in XmlMessage; String.valueOf turns it into element text
				// whatever its declared type.
				s.startTag("", "status").text(String.valueOf(status)).endTag("", "status");
				s.startTag("", "errdesc").text(StringUtils.nullToEmpty(errorDesc)).endTag("", "errdesc");
				s.startTag("", "time").text(StringUtils.nullToEmpty(time)).endTag("", "time");
			}
			s.endTag("", "registration");

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

	/**
	 * Only the time has a setter here, and nothing in this class reads it back except toXml.
	 */
	public void setTime(String time) {
		this.time = time;
	}
}
