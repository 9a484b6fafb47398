/*
 * Parses a status-and-time reply into a RegisterPnsResponse that getModel() returns once the SAX
 * parse ends.
 */
package app.api.handler;

import app.api.model.RegisterPnsResponse;
import app.api.model.XmlMessage;

import org.xml.sax.SAXException;

public class ClockHandler extends BaseXmlHandler {
    private RegisterPnsResponse model = new RegisterPnsResponse();

    @Override
    public XmlMessage getModel() {
        return model;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("status")) {
            // parseInt throws NumberFormatException on empty or non-numeric status text.
            model.setStatus(Integer.parseInt(buffer.toString().trim()));
        }else if (localName.equalsIgnoreCase("time")) {
            model.setTime(buffer.toString().trim());
        }
        // Start tags don't clear the buffer, so trim() is what drops whitespace between elements.
        buffer.setLength(0);
    }
}
