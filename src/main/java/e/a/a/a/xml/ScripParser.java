/*
 * Parses a delete-share-code reply into a DeleteShareCodeResponse, matching the status and scrip
 * tags case-sensitively.
 */
package e.a.a.a.xml;

import app.cloud.xml.DeleteShareCodeResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析删除口令的返回值
 */
public class ScripParser extends BaseXmlHandler {

    private DeleteShareCodeResponse response = new DeleteShareCodeResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	if (localName.equals("status")) {
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	} else if (localName.equals("scrip")) {
	    // The scrip text is stored as the response message rather than in a scrip field.
	    response.setMessage(text.toString().trim());
	}
	text.setLength(0);
    }
}
