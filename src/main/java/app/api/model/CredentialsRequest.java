package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

/**
 * Service area lookup request: the account and its password.
 */
public class CredentialsRequest {
	private String userId;
	private String password;

	public CredentialsRequest(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	/**
	 * Same document as toXml() with the password replaced by Constants.MASK, for the log.
	 */
	public String toXmlMasked() {
		return toXml(Constants.MASK);
	}

	public String toXml() {
		return toXml(password);
	}

	private String toXml(String passwd) {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);
			s.startDocument("UTF-8", true);

			s.startTag("", "getservicearea");
			{
				s.startTag("", "userid").text(userId).endTag("", "userid");
				s.startTag("", "passwd").text(passwd).endTag("", "passwd");
			}
			s.endTag("", "getservicearea");

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}
}
