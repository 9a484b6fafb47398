/*
 * Fills a RemoveResponse from a reply that carries status and scrip. Status is parsed as an
 * integer and scrip is stored trimmed; both tags are matched ignoring case, and the buffer is
 * reset after every closing tag.
 */
package e.a.a.a.xml;

import app.cloud.xml.RemoveResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析包含scrip的返回值
 */
public class ScripInfoParser extends BaseXmlHandler {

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
