/*
 * Reads a server-time reply into a ServiceTimeResponse, taking an integer status and the
 * servicegateway and time values as trimmed strings; time is kept as text and not parsed.
 */
package e.a.a.a.xml;

import app.cloud.sdk.api.model.ServiceTimeResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析服务器时间返回值的内容
 */

public class ServiceTimeParser extends BaseXmlHandler {

    private ServiceTimeResponse response = new ServiceTimeResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);

	if (localName.equalsIgnoreCase("status")) {
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	} else if (localName.equalsIgnoreCase("servicegateway")) {
	    response.setServiceGateway(text.toString().trim());
	} else if (localName.equalsIgnoreCase("time")) {
	    response.setTime(text.toString().trim());
	}
	// Reset after each closing tag so nested text does not accumulate.
	text.setLength(0);
    }

}
