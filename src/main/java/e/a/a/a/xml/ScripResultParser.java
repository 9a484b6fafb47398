package e.a.a.a.xml;

import app.cloud.sdk.api.model.ScripResultResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析包含scrip的返回值，结果为ScripResultResponse
 */
public class ScripResultParser extends BaseXmlHandler {

    private ScripResultResponse response = new ScripResultResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	// Same handling as the scrip status parser, but the result type is ScripResultResponse.
	if (localName.equalsIgnoreCase("status")) {
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	} else if (localName.equalsIgnoreCase("scrip")) {
	    // The scrip is stored after trimming and may be an empty string.
	    response.setScrip(text.toString().trim());
	}
	text.setLength(0);
    }

}
