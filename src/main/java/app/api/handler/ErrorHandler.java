/*
 * Parses an error reply into a StatusResponse holding status code, error description and time,
 * matched by local name ignoring case.
 */
package app.api.handler;

import app.api.model.StatusResponse;
import app.api.model.XmlMessage;

import org.xml.sax.SAXException;

public class ErrorHandler extends BaseXmlHandler {
    private StatusResponse model = new StatusResponse();

    @Override
    public XmlMessage getModel() {
        return model;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("status")) {
            // Empty or non-numeric status text makes parseInt throw NumberFormatException.
            model.setStatus(Integer.parseInt(buffer.toString().trim()));
        } else if (localName.equalsIgnoreCase("errdesc")) {
            model.setErrorDesc(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("time")) {
            model.setTime(buffer.toString().trim());
        }
        // Resetting on every end tag keeps one element's text out of the next.
        buffer.setLength(0);
    }
}
