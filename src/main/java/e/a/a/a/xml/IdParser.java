/*
 * Fills an IdResponse with status, scrip and a numeric id from a reply, matching tag names
 * ignoring case.
 */
package e.a.a.a.xml;

import app.cloud.sdk.api.model.IdResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析包含scrip和id的返回值
 */
public class IdParser extends BaseXmlHandler {

    private IdResponse response = new IdResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	if (localName.equalsIgnoreCase("status")) {
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	} else if (localName.equalsIgnoreCase("scrip")) {
	    response.setScrip(text.toString().trim());
	} else if (localName.equalsIgnoreCase("id")) {
	    // Text equal to null, empty, or undefine, in any case, leaves the id unset; for example,
	    // "undefine" is skipped, while " 42 " is trimmed and stored as 42, and other non-numeric
	    // text still throws.
	    if (!text.toString().trim().equalsIgnoreCase("null") && !text.toString().trim().equalsIgnoreCase("")
		    && !text.toString().trim().equalsIgnoreCase("undefine"))
		response.setId(Long.parseLong(text.toString().trim()));
	}
	text.setLength(0);
    }
}
