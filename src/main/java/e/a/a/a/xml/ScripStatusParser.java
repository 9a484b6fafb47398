/*
 * Parses a scrip-status reply into a RemoveResponse. A status tag becomes an integer status, a
 * scrip tag becomes a trimmed string, and all other tags are ignored; names are matched ignoring
 * case.
 */
package e.a.a.a.xml;

import app.cloud.xml.RemoveResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析scripstatus的返回
 */
public class ScripStatusParser extends BaseXmlHandler {

    private RemoveResponse response = new RemoveResponse();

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
	}
	text.setLength(0);
    }

}
