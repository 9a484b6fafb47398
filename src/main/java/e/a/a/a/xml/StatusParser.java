/*
 * Reads only the status tag, ignoring case, into a ChangePasswordResponse; text from every other
 * tag is discarded when the buffer is cleared after each closing tag.
 */
package e.a.a.a.xml;

import app.cloud.xml.ChangePasswordResponse;
import app.cloud.xml.XmlResponse;

/**
 * 用于解析返回值的状态值
 */
public class StatusParser extends BaseXmlHandler {

    private ChangePasswordResponse response = new ChangePasswordResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
	if (localName.equalsIgnoreCase("status")) {
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	}
	text.setLength(0);
    }
}
