/*
 * Serializes an account registration into a registration document of 23 child elements. Only the
 * user id and password come from the constructor, and the user id doubles as the email. Every
 * other field keeps its initializer, since the class has no setters. toXml sends the password in
 * passwd, and toRedactedXml emits the same document with Constants.PLACEHOLDER there instead.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;

public class RegistrationRequest {
	private String userId;
	private String password;
	/**
	 * Fixed defaults sent with every registration. The empty strings still produce their element,
	 * just with no text.
	 */
	private String firstName = "Lumen";
	private String lastName = "Acme";
	private String nickname = "";
	private String gender = "";
	private String birthday = "";
	private String address1 = "";
	private String address2 = "";
	private String city = "";
	private String state = "";
	private String zipcode = "";
	private String countryCode = "TWN";
	private String homePhone = "";
	private String education = "";
	private String profession = "";
	private String email;
	private String mobile = "";
	/**
	 * Kept as an int and turned into text with String.valueOf, so the default 0 goes out as "0".
	 */
	private int subscribeNews = 0;
	private String ssoFlag = "0";
	private String language = "zh-TW";
	private String experienceValue = "";
	private String cashValue = "";

	public RegistrationRequest(String userId, String password) {
		super();
		this.userId = userId;
		this.password = password;
		// The email element always repeats the user id; for example, a user id of "u1" also yields
		// an email of "u1".
		this.email = userId;
	}

	public String toRedactedXml() {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			s.setOutput(writer);

			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			s.startDocument("UTF-8", true);

			s.startTag("", "registration");
			{
				s.startTag("", "userid").text(userId).endTag("", "userid");
				// Only the password is redacted; every other element, the user id included,
				// appears exactly as in toXml.
				s.startTag("", "passwd").text(Constants.PLACEHOLDER).endTag("", "passwd");
				s.startTag("", "firstname").text(firstName).endTag("", "firstname");
				s.startTag("", "lastname").text(lastName).endTag("", "lastname");
				s.startTag("", "nickname").text(nickname).endTag("", "nickname");
				s.startTag("", "gender").text(gender).endTag("", "gender");
				s.startTag("", "birthday").text(birthday).endTag("", "birthday");
				s.startTag("", "address1").text(address1).endTag("", "address1");
				s.startTag("", "address2").text(address2).endTag("", "address2");
				s.startTag("", "city").text(city).endTag("", "city");
				s.startTag("", "state").text(state).endTag("", "state");
				s.startTag("", "zipcode").text(zipcode).endTag("", "zipcode");
				s.startTag("", "countrycode").text(countryCode).endTag("", "countrycode");
				// Element names do not always match field names: homePhone goes out as homevoice,
				// profession as professional and password as passwd, so a rename must touch both
				// methods.
				s.startTag("", "homevoice").text(homePhone).endTag("", "homevoice");
				s.startTag("", "education").text(education).endTag("", "education");
				s.startTag("", "professional").text(profession).endTag("", "professional");
				s.startTag("", "email").text(email).endTag("", "email");
				s.startTag("", "mobile").text(mobile).endTag("", "mobile");
				s.startTag("", "subscribenews").text(String.valueOf(subscribeNews)).endTag("", "subscribenews");
				s.startTag("", "ssoflag").text(ssoFlag).endTag("", "ssoflag");
				s.startTag("", "language").text(language).endTag("", "language");
				s.startTag("", "experiencevalue").text(experienceValue).endTag("", "experiencevalue");
				s.startTag("", "cashvalue").text(cashValue).endTag("", "cashvalue");
			}
			s.endTag("", "registration");

			s.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Must keep the same element order as toRedactedXml; the two differ only in the passwd text.
	 */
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
				s.startTag("", "userid").text(userId).endTag("", "userid");
				// The password is written verbatim here, so this output, unlike toRedactedXml,
				// carries the secret.
				s.startTag("", "passwd").text(password).endTag("", "passwd");
				s.startTag("", "firstname").text(firstName).endTag("", "firstname");
				s.startTag("", "lastname").text(lastName).endTag("", "lastname");
				s.startTag("", "nickname").text(nickname).endTag("", "nickname");
				s.startTag("", "gender").text(gender).endTag("", "gender");
				s.startTag("", "birthday").text(birthday).endTag("", "birthday");
				s.startTag("", "address1").text(address1).endTag("", "address1");
				s.startTag("", "address2").text(address2).endTag("", "address2");
				s.startTag("", "city").text(city).endTag("", "city");
				s.startTag("", "state").text(state).endTag("", "state");
				s.startTag("", "zipcode").text(zipcode).endTag("", "zipcode");
				s.startTag("", "countrycode").text(countryCode).endTag("", "countrycode");
				s.startTag("", "homevoice").text(homePhone).endTag("", "homevoice");
				s.startTag("", "education").text(education).endTag("", "education");
				s.startTag("", "professional").text(profession).endTag("", "professional");
				s.startTag("", "email").text(email).endTag("", "email");
				s.startTag("", "mobile").text(mobile).endTag("", "mobile");
				s.startTag("", "subscribenews").text(String.valueOf(subscribeNews)).endTag("", "subscribenews");
				s.startTag("", "ssoflag").text(ssoFlag).endTag("", "ssoflag");
				s.startTag("", "language").text(language).endTag("", "language");
				s.startTag("", "experiencevalue").text(experienceValue).endTag("", "experiencevalue");
				s.startTag("", "cashvalue").text(cashValue).endTag("", "cashvalue");
			}
			s.endTag("", "registration");

			s.endDocument();
		} catch (Exception e) {
			// Any failure while serializing surfaces as an unchecked exception wrapping the cause.
			throw new RuntimeException(e);
		}

		return writer.toString();
	}
}
