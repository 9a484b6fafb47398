/*
 * Reads the status and scrip tags, ignoring case, into a RemoveResponse; status text must be an
 * integer, or parsing fails with NumberFormatException.
 */
package e.a.a.a.xml;

import app.cloud.xml.RemoveResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析包含scrip的返回值，结果为RemoveResponse
 */
public class ScripResultParser extends BaseXmlHandler {

    private RemoveResponse response = new RemoveResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	// Same handling as the scrip status parser; both fill a RemoveResponse (status, scrip).
	if (localName.equalsIgnoreCase("status")) {
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	} else if (localName.equalsIgnoreCase("scrip")) {
	    response.setScrip(text.toString().trim());
	}
	// Clears the buffer so each tag's value holds only its own text.
	text.setLength(0);
    }

}
